// Stands in for the Minecraft server (Bukkit API).
package org.bukkit.plugin;

public interface Plugin {
    void onEnable();

    void onDisable();
}
