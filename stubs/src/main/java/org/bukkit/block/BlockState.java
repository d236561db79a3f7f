// Stands in for the Minecraft server (Bukkit API).
package org.bukkit.block;

public class BlockState {
    protected final Block block;

    BlockState(Block block) {
        this.block = block;
    }

    // A plain block keeps no state to write back.
    public boolean update(boolean force, boolean applyPhysics) {
        return true;
    }
}
