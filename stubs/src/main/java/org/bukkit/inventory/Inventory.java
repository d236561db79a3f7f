// Stands in for the Minecraft server (Bukkit API).
package org.bukkit.inventory;

import org.bukkit.Location;

/**
 * Bukkit's Inventory is an interface; here it is a bare array.
 */
public class Inventory {
    private final ItemStack[] items;
    private final Location location;

    public Inventory(int size, Location location) {
        items = new ItemStack[size];
        this.location = location;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    public int getSize() {
        return items.length;
    }

    public Location getLocation() {
        return location;
    }
}
