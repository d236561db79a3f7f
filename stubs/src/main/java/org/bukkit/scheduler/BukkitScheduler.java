// Stands in for the Minecraft server (Bukkit API): runs queued tasks on the next server tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private List<Runnable> queued = new ArrayList<>();

    public void runTask(Plugin plugin, Runnable task) {
        queued.add(task);
    }

    // Tasks queued while a tick runs wait for the next one.
    public void tick() {
        List<Runnable> due = queued;
        queued = new ArrayList<>();
        due.forEach(Runnable::run);
    }
}
