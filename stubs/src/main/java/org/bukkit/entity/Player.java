// Stands in for the Minecraft server (Bukkit API).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final Location location;
    private Block target;
    private boolean op;

    public Player(Location location) {
        this.location = location;
    }

    @Override
    public void sendMessage(String message) {
        System.out.println(message);
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    // Every permission here defaults to op.
    public boolean hasPermission(String permission) {
        return op;
    }

    public void lookAt(Block block) {
        target = block;
    }

    /**
     * Unlike Bukkit's ray trace, this returns the lookAt block whenever it isn't air and lies
     * within straight-line range.
     */
    public Block getTargetBlockExact(int maxDistance) {
        if (target == null || target.getType() == Material.AIR) {
            return null;
        }
        Block at = location.getBlock();
        double dx = target.getX() - at.getX(), dy = target.getY() - at.getY(), dz = target.getZ() - at.getZ();
        return Math.sqrt(dx * dx + dy * dy + dz * dz) <= maxDistance ? target : null;
    }
}
