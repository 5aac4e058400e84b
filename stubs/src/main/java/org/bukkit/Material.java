// Stand-in for the Bukkit API (org.bukkit.Material): only the materials WidAC uses.
package org.bukkit;

public enum Material {
    AIR, RED_DYE, EMERALD, BARRIER, BLUE_DYE, CYAN_DYE, LIGHT_BLUE_DYE, RED_CONCRETE, ORANGE_DYE, YELLOW_DYE
}
