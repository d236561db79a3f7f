// Stands in for the Minecraft server (Bukkit API): a Crafter's snapshot; its disabled slots reach the block on update.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public class Crafter extends BlockState implements InventoryHolder {
    private final boolean[] disabled;

    Crafter(Block block) {
        super(block);
        disabled = block.disabled.clone();
    }

    public boolean isSlotDisabled(int slot) {
        return disabled[slot];
    }

    public void setSlotDisabled(int slot, boolean value) {
        disabled[slot] = value;
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        block.disabled = disabled.clone();
        return true;
    }

    // The inventory is the block's live one, not part of the snapshot.
    @Override
    public Inventory getInventory() {
        return block.getInventory();
    }
}
