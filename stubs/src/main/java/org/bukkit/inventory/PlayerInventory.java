// Stand-in for the Bukkit API (org.bukkit.inventory.PlayerInventory): 36 slots (0-8 hotbar) and the held slot.
package org.bukkit.inventory;

import java.util.Arrays;
import org.bukkit.Material;

public class PlayerInventory {
    private final ItemStack[] items = new ItemStack[36];
    private int held;

    /** The held item; an AIR stack when the slot is empty. */
    public synchronized ItemStack getItemInMainHand() {
        return items[held] == null ? new ItemStack(Material.AIR) : items[held];
    }

    public synchronized ItemStack[] getContents() { return items.clone(); }

    public synchronized void setContents(ItemStack[] contents) {
        clear();
        System.arraycopy(contents, 0, items, 0, Math.min(contents.length, items.length));
    }

    public synchronized void clear() { Arrays.fill(items, null); }
    public synchronized void setItem(int slot, ItemStack item) { items[slot] = item; }
    public synchronized ItemStack getItem(int slot) { return items[slot]; }
    public synchronized int getHeldItemSlot() { return held; }
    public synchronized void setHeldItemSlot(int slot) { held = slot; }
}
