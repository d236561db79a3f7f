// Stands in for the Minecraft server (Bukkit API).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;

public class Block {
    private final World world;
    private final int x, y, z;
    private Material type = Material.AIR;
    private Inventory inventory;
    // A Crafter's disabled slots, written through Crafter.update.
    boolean[] disabled = new boolean[9];

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Material getType() {
        return type;
    }

    public void setType(Material type) {
        this.type = type;
        inventory = type.slots == 0 ? null : new Inventory(type.slots, new Location(world, x, y, z));
        disabled = new boolean[9];
    }

    // For the server's own hoppers and clicks.
    public Inventory getInventory() {
        // Bukkit's Block has no getInventory; plug-ins reach inventories through block states.
        return inventory;
    }

    public BlockState getState() {
        return type == Material.CRAFTER ? new Crafter(this) : new BlockState(this);
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
