// Stand-in for the Bukkit API (org.bukkit.inventory.meta.ItemMeta): display name and lore.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

/**
 * A concrete class here, whereas Bukkit's ItemMeta is an interface.
 */
public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;

    public String getDisplayName() { return displayName == null ? "" : displayName; }
    public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }
    public void setDisplayName(String name) { displayName = name; }
    public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta m = (ItemMeta) super.clone();
            m.setLore(lore);
            return m;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
