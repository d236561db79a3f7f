/*
 * Lets a player lock a Crafter block so that its filled visible slots become a fixed template that
 * always keeps at least one item, and so that the slot-disabled pattern captured at lock time is
 * restored after crafts and item moves. Locks live in one Properties map keyed by world and block
 * coordinates: the bare key holds the template-slot bitmask and the key plus ".disabled" holds the
 * disabled-slot bitmask. The command toggles a lock, the craft handler cancels crafts that would
 * empty a template slot, and the move handler diverts hopper input and blocks extraction. Breaking
 * the block drops its lock, and several handlers defer re-enforcement to the next server tick.
 */
package com.selvatra;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Crafter;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.CrafterCraftEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class SelvaTraPlugin extends JavaPlugin implements Listener {

    /**
     * Shared lock state read by every handler; values are decimal int strings, and a missing or
     * zero template mask means the Crafter is unlocked.
     */
    private final Properties locks = new Properties();
    private File lockFile;

    @Override
    public void onEnable() {
        // Must be assigned before loadLocks and any saveLocks call, since both read this field.
        lockFile = new File(getDataFolder(), "locks.properties");
        loadLocks();
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("SelvaTra v1.0.3 enabled - template and disabled-slot locking active.");
    }

    @Override
    public void onDisable() {
        saveLocks();
    }

    /**
     * Command logic:
     * Look directly at a Crafter and run /selvatra.
     *
     * - If the Crafter is not locked, the nine visible template slots are used as the template.
     *   The amount in each filled slot is ignored. Disabled Crafter slots are also stored and enforced.
     * - Use /selvatra status to see whether the targeted Crafter is locked.
     * - If it is already locked, running /selvatra again unlocks it.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Only players have a line of sight to target a block, so other senders stop here.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("This command can only be used by a player.");
            return true;
        }

        if (!player.hasPermission("selvatra.use")) {
            player.sendMessage("§cYou don't have permission to use SelvaTra.");
            return true;
        }

        // Returns the first block hit within 6 blocks or null; isCrafter treats null as not a
        // Crafter.
        Block block = player.getTargetBlockExact(6);
        if (!isCrafter(block)) {
            player.sendMessage("§cLook directly at a Crafter within 6 blocks.");
            return true;
        }

        String id = blockId(block);
        // A malformed stored value also reads as 0 here, and getMask drops that entry from the
        // map.
        int existingMask = getMask(id);

        if (args.length > 0 && args[0].equalsIgnoreCase("status")) {
            if (existingMask == 0) {
                player.sendMessage("§eThis Crafter is not locked.");
            } else {
                player.sendMessage("§aThis Crafter is locked. Template slots: " + formatSlots(existingMask));
                int disabledMask = getDisabledMask(id);
                if (disabledMask != 0) {
                    player.sendMessage("§7Disabled slots: " + formatSlots(disabledMask));
                }
            }
            return true;
        }

        // Running the command on a locked Crafter unlocks it, removing both keys.
        if (existingMask != 0) {
            locks.remove(id);
            locks.remove(id + ".disabled");
            saveLocks();
            player.sendMessage("§eCrafter unlocked.");
            return true;
        }

        Inventory inv = getInventory(block);
        if (inv == null) {
            player.sendMessage("§cCould not read this Crafter's inventory.");
            return true;
        }

        int mask = 0;
        // Only the first nine slots form the template; the min guards an inventory smaller than
        // nine.
        int usableSlots = Math.min(9, inv.getSize());
        for (int i = 0; i < usableSlots; i++) {
            ItemStack item = inv.getItem(i);
            // Slot i sets bit i, so items in slots 0, 4 and 8 give 1 + 16 + 256 = 273, shown to
            // the player as "1, 5, 9".
            if (item != null && item.getAmount() > 0) {
                mask |= 1 << i;
            }
        }

        // An empty template would store mask 0, which every reader treats as unlocked.
        if (mask == 0) {
            player.sendMessage("§cPut the recipe/template items in the Crafter before locking it.");
            return true;
        }

        // The disabled pattern is taken from the block's current state at lock time.
        int disabledMask = readDisabledMask(block);

        locks.setProperty(id, Integer.toString(mask));
        locks.setProperty(id + ".disabled", Integer.toString(disabledMask));
        saveLocks();
        // Applied now and again on the next tick in case the block state changes in between.
        enforceDisabledSlots(block, disabledMask);
        scheduleEnforce(block);
        player.sendMessage("§aCrafter locked! One item will remain in template slots: " + formatSlots(mask));
        if (disabledMask != 0) {
            player.sendMessage("§7Disabled slots locked too: " + formatSlots(disabledMask));
        }
        return true;
    }

    @EventHandler
    public void onCrafterCraft(CrafterCraftEvent event) {
        Block block = event.getBlock();
        String id = blockId(block);
        int mask = getMask(id);
        if (mask == 0) {
            return;
        }

        // Disabled slots are reapplied before the template check so the stored pattern holds
        // whether or not the craft goes ahead.
        int disabledMask = getDisabledMask(id);
        enforceDisabledSlots(block, disabledMask);

        Inventory inv = getInventory(block);
        if (inv == null) {
            event.setCancelled(true);
            scheduleEnforce(block);
            return;
        }

        // A craft goes ahead only if every template slot holds at least two items, so one remains
        // after consumption; a template slot holding exactly 1 cancels it.
        int usableSlots = Math.min(9, inv.getSize());
        for (int i = 0; i < usableSlots; i++) {
            if ((mask & (1 << i)) != 0) {
                ItemStack item = inv.getItem(i);
                if (item == null || item.getAmount() <= 1) {
                    event.setCancelled(true);
                    scheduleEnforce(block);
                    return;
                }
            }
        }
        // Even an allowed craft triggers a next-tick re-enforcement.
        scheduleEnforce(block);
    }

    @EventHandler
    public void onInventoryMove(InventoryMoveItemEvent event) {
        // Inventories without a location return null and skip straight to the extraction check.
        Location destLoc = event.getDestination().getLocation();
        if (destLoc != null) {
            Block destBlock = destLoc.getBlock();
            if (isCrafter(destBlock)) {
                String id = blockId(destBlock);
                if (getMask(id) != 0) {
                    int disabledMask = getDisabledMask(id);
                    enforceDisabledSlots(destBlock, disabledMask);

                    // Hopper protection: incoming items into a locked Crafter are never allowed to
                    // occupy unlocked visible slots. Any accepted input is routed only into a locked
                    // template slot containing the exact item already in that slot. Different items
                    // always stay in the source inventory.
                    event.setCancelled(true);

                    // The real transfer happens next tick in routeOneIntoTemplate, which pulls one
                    // matching item from the source itself, so each event moves at most one item.
                    Inventory source = event.getSource();
                    ItemStack accepted = event.getItem().clone();
                    accepted.setAmount(1);
                    getServer().getScheduler().runTask(this, () -> {
                        routeOneIntoTemplate(source, destBlock, accepted);
                        enforceDisabledSlots(destBlock, getDisabledMask(id));
                    });
                    return;
                }
            }
        }

        // Moves out of a locked Crafter, such as a hopper pulling from below, are cancelled
        // outright.
        Location sourceLoc = event.getSource().getLocation();
        if (sourceLoc == null) {
            return;
        }
        Block sourceBlock = sourceLoc.getBlock();
        if (!isCrafter(sourceBlock)) {
            return;
        }
        if (getMask(blockId(sourceBlock)) == 0) {
            return;
        }
        event.setCancelled(true);
        scheduleEnforce(sourceBlock);
    }

    /**
     * Runs a tick after the move event, so it re-checks that the block is still a locked Crafter.
     * It picks the first template slot, in slot order, whose item is similar to the accepted item
     * and below its max stack size, then the first similar stack in the source. It then moves
     * exactly one item, and if any step finds nothing, neither inventory changes.
     */
    private void routeOneIntoTemplate(Inventory sourceInventory, Block block, ItemStack accepted) {
        if (!isCrafter(block)) {
            return;
        }

        int mask = getMask(blockId(block));
        if (mask == 0) {
            return;
        }

        Inventory inv = getInventory(block);
        if (inv == null) {
            return;
        }

        int templateSlot = -1;
        int usableSlots = Math.min(9, inv.getSize());
        for (int i = 0; i < usableSlots; i++) {
            if ((mask & (1 << i)) != 0) {
                ItemStack template = inv.getItem(i);
                if (template != null && template.isSimilar(accepted) && template.getAmount() < template.getMaxStackSize()) {
                    templateSlot = i;
                    break;
                }
            }
        }

        if (templateSlot < 0) {
            return;
        }

        int sourceSlot = findMatchingSourceSlot(sourceInventory, accepted);
        if (sourceSlot < 0) {
            return;
        }

        ItemStack sourceStack = sourceInventory.getItem(sourceSlot);
        if (sourceStack == null || sourceStack.getAmount() <= 0) {
            return;
        }

        ItemStack template = inv.getItem(templateSlot);
        if (template == null) {
            return;
        }

        // The source slot is cleared rather than left at amount 0.
        if (sourceStack.getAmount() == 1) {
            sourceInventory.setItem(sourceSlot, null);
        } else {
            sourceStack.setAmount(sourceStack.getAmount() - 1);
            sourceInventory.setItem(sourceSlot, sourceStack);
        }

        template.setAmount(template.getAmount() + 1);
        inv.setItem(templateSlot, template);
    }

    /**
     * Scans every source slot in order and returns the first non-empty stack similar to the
     * accepted item, or -1; isSimilar ignores the amount, so the one-item copy matches full
     * stacks.
     */
    private int findMatchingSourceSlot(Inventory sourceInventory, ItemStack accepted) {
        for (int i = 0; i < sourceInventory.getSize(); i++) {
            ItemStack stack = sourceInventory.getItem(i);
            if (stack != null && stack.getAmount() > 0 && stack.isSimilar(accepted)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns 0 when the block state is not a Crafter, which stores "no disabled slots".
     */
    private int readDisabledMask(Block block) {
        BlockState state = block.getState();
        if (!(state instanceof Crafter crafter)) {
            return 0;
        }
        int mask = 0;
        for (int i = 0; i < 9; i++) {
            if (crafter.isSlotDisabled(i)) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    /**
     * Like getMask, a missing or malformed value reads as 0, but this one leaves the bad entry in
     * the map.
     */
    private int getDisabledMask(String id) {
        String raw = locks.getProperty(id + ".disabled");
        if (raw == null) {
            return 0;
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Compares each of the nine slots with the desired bits and writes the block state only when
     * at least one differs; update(true, false) forces the state onto the block without a physics
     * update.
     */
    private void enforceDisabledSlots(Block block, int desiredDisabledMask) {
        if (!isCrafter(block)) {
            return;
        }

        BlockState state = block.getState();
        if (!(state instanceof Crafter crafter)) {
            return;
        }

        boolean changed = false;
        for (int i = 0; i < 9; i++) {
            boolean shouldDisable = (desiredDisabledMask & (1 << i)) != 0;
            if (crafter.isSlotDisabled(i) != shouldDisable) {
                crafter.setSlotDisabled(i, shouldDisable);
                changed = true;
            }
        }

        if (changed) {
            crafter.update(true, false);
        }
    }

    /**
     * The disabled mask is captured now, but the lock is re-checked when the task runs, so a lock
     * removed before the next tick is not re-enforced.
     */
    private void scheduleEnforce(Block block) {
        String id = blockId(block);
        int disabledMask = getDisabledMask(id);
        getServer().getScheduler().runTask(this, () -> {
            if (getMask(id) != 0) {
                enforceDisabledSlots(block, disabledMask);
            }
        });
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        if (!isCrafter(block)) {
            return;
        }
        String id = blockId(block);
        // The non-short-circuit | makes both removals run even when the first key was present.
        boolean removedLock = locks.remove(id) != null | locks.remove(id + ".disabled") != null;
        if (removedLock) {
            saveLocks();
        }
    }

    private boolean isCrafter(Block block) {
        // Matches by the material's enum name string.
        return block != null && "CRAFTER".equals(block.getType().name());
    }

    private Inventory getInventory(Block block) {
        if (block == null) {
            return null;
        }
        BlockState state = block.getState();
        if (state instanceof InventoryHolder holder) {
            return holder.getInventory();
        }
        return null;
    }

    /**
     * Produces keys like "world:10:64:-3"; the disabled mask is stored under that key plus
     * ".disabled".
     */
    private String blockId(Block block) {
        return block.getWorld().getName() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
    }

    private int getMask(String id) {
        String raw = locks.getProperty(id);
        if (raw == null) {
            return 0;
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ignored) {
            locks.remove(id);
            return 0;
        }
    }

    /**
     * Lists set bits as one-based slot numbers separated by commas, or an empty string for mask 0.
     */
    private String formatSlots(int mask) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            if ((mask & (1 << i)) == 0) {
                continue;
            }
            if (out.length() > 0) {
                out.append(", ");
            }
            out.append(i + 1);
        }
        return out.toString();
    }

    /**
     * A missing file leaves the map empty; a read failure is logged and the plugin continues with
     * whatever was loaded.
     */
    private void loadLocks() {
        if (!lockFile.exists()) {
            return;
        }
        try (FileInputStream input = new FileInputStream(lockFile)) {
            locks.load(input);
        } catch (IOException e) {
            getLogger().warning("Could not load SelvaTra data: " + e.getMessage());
        }
    }

    /**
     * Creates the data folder on demand and rewrites the whole file from the map each time.
     */
    private void saveLocks() {
        File folder = getDataFolder();
        if (!folder.exists() && !folder.mkdirs()) {
            getLogger().warning("Could not create SelvaTra data folder.");
            return;
        }
        try (FileOutputStream output = new FileOutputStream(lockFile)) {
            locks.store(output, "SelvaTra persistent locks");
        } catch (IOException e) {
            getLogger().warning("Could not save SelvaTra data: " + e.getMessage());
        }
    }
}
