// Stands in for the Minecraft server (Bukkit API): a console that plays the server, one line a tick.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.block.Crafter;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.CrafterCraftEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class Console {
    private final Server server = new Server();
    private final World world = new World("world");
    private final Player player = new Player(new Location(world, 0, 64, 0));
    private final File root;
    private JavaPlugin plugin;

    public Console(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws Exception {
        new Console(new File(".")).run(System.in);
    }

    public void run(InputStream input) throws Exception {
        enable();
        BufferedReader in = new BufferedReader(new InputStreamReader(input));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            try {
                perform(line.trim());
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            // One tick per input line rather than twenty a second, so a task queued during a
            // command runs before the next line is read.
            server.getScheduler().tick();
        }
        server.getPluginManager().disablePlugin(plugin);
    }

    private void enable() throws Exception {
        plugin = JavaPlugin.load(server, root);
        plugin.onEnable();
    }

    private void perform(String line) throws Exception {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "setblock" -> block(w, 1).setType(Material.valueOf(w[4]));
            case "item" -> block(w, 1).getInventory().setItem(number(w[4]),
                    number(w[6]) == 0 ? null : new ItemStack(Material.valueOf(w[5]), number(w[6])));
            case "toggle" -> {
                Crafter crafter = crafter(block(w, 1));
                crafter.setSlotDisabled(number(w[4]), !crafter.isSlotDisabled(number(w[4])));
                crafter.update(true, false);
            }
            case "look" -> player.lookAt(block(w, 1));
            case "op", "deop" -> player.setOp(w[0].equals("op"));
            case "power" -> power(block(w, 1));
            case "hopper" -> hopper(block(w, 1).getInventory(), block(w, 4).getInventory());
            case "break" -> {
                Block block = block(w, 1);
                boolean broken = call(new BlockBreakEvent(block));
                if (broken) {
                    block.setType(Material.AIR);
                }
                System.out.println(broken ? "broken" : "break cancelled");
            }
            case "show" -> show(block(w, 1));
            case "reload" -> {
                server.getPluginManager().disablePlugin(plugin);
                enable();
            }
            default -> {
                boolean typed = line.startsWith("/");
                // Slash lines run as the player; other lines run as a console sender that only
                // prints replies and is no Player.
                if (!plugin.dispatch(typed ? player : (CommandSender) System.out::println, typed ? line.substring(1) : line)) {
                    System.out.println("Unknown command: " + line);
                }
            }
        }
    }

    private void power(Block block) throws Exception {
        Inventory inv = crafter(block).getInventory();
        // Any contents craft once the event goes uncancelled: no recipe is matched and no result
        // is made, and each filled slot just loses one item.
        boolean crafted = call(new CrafterCraftEvent(block));
        for (int i = 0; crafted && i < inv.getSize(); i++) {
            takeOne(inv, i);
        }
        System.out.println(crafted ? "crafted" : "craft cancelled");
    }

    // Like a hopper, the item lands on a similar stack with room before an empty slot.
    private void hopper(Inventory source, Inventory destination) throws Exception {
        // Moves one item between any two inventories, with no hopper block or transfer cooldown
        // involved; the event gets a new one-item stack.
        int from = first(source, item -> item != null);
        ItemStack one = from < 0 ? null : new ItemStack(source.getItem(from).getType(), 1);
        int to = first(destination, item -> item != null && item.isSimilar(one) && item.getAmount() < item.getMaxStackSize());
        to = to < 0 ? first(destination, item -> item == null) : to;
        if (from < 0 || to < 0) {
            System.out.println("nothing to move");
        } else if (!call(new InventoryMoveItemEvent(source, one, destination))) {
            System.out.println("move cancelled");
        } else {
            takeOne(source, from);
            ItemStack there = destination.getItem(to);
            one.setAmount(there == null ? 1 : there.getAmount() + 1);
            destination.setItem(to, one);
            System.out.println("moved");
        }
    }

    private static int first(Inventory inv, Predicate<ItemStack> test) {
        for (int i = 0; i < inv.getSize(); i++) {
            if (test.test(inv.getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    private static void takeOne(Inventory inv, int slot) {
        ItemStack item = inv.getItem(slot);
        if (item != null) {
            item.setAmount(item.getAmount() - 1);
            inv.setItem(slot, item.getAmount() == 0 ? null : item);
        }
    }

    private void show(Block block) {
        System.out.println(block.getType());
        Inventory inv = block.getInventory();
        for (int i = 0; inv != null && i < inv.getSize(); i++) {
            if (inv.getItem(i) != null) {
                System.out.println("slot " + i + ": " + inv.getItem(i).getType() + " x" + inv.getItem(i).getAmount());
            }
        }
        if (block.getState() instanceof Crafter crafter) {
            String disabled = "";
            for (int i = 0; i < 9; i++) {
                disabled += crafter.isSlotDisabled(i) ? (disabled.isEmpty() ? "" : ", ") + i : "";
            }
            System.out.println("disabled: " + disabled);
        }
    }

    private boolean call(Event event) throws Exception {
        server.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    private Block block(String[] w, int i) {
        return world.getBlockAt(number(w[i]), number(w[i + 1]), number(w[i + 2]));
    }

    private static Crafter crafter(Block block) {
        if (block.getState() instanceof Crafter crafter) {
            return crafter;
        }
        throw new IllegalArgumentException(block.getType() + " is not a Crafter");
    }

    private static int number(String word) {
        return Integer.parseInt(word);
    }
}
