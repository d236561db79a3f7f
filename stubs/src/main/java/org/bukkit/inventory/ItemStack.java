// Stands in for the Minecraft server (Bukkit API).
package org.bukkit.inventory;

import org.bukkit.Material;

public class ItemStack {
    private final Material type;
    private int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    // Every material this server knows stacks to 64.
    public int getMaxStackSize() {
        return 64;
    }

    // Items here carry nothing but a material, so that alone decides.
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type;
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(type, amount);
    }
}
