// Stands in for the Minecraft server (Bukkit API).
package org.bukkit.event.block;

import org.bukkit.block.Block;

public class CrafterCraftEvent extends BlockEvent {
    public CrafterCraftEvent(Block block) {
        super(block);
    }
}
