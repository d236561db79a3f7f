// Stands in for the Minecraft server (Bukkit API).
package org.bukkit;

public enum Material {
    AIR(0), CRAFTER(9), HOPPER(5), CHEST(27), STICK(0), OAK_PLANKS(0), IRON_INGOT(0);

    // Inventory slots of such a block.
    public final int slots;

    Material(int slots) {
        this.slots = slots;
    }
}
