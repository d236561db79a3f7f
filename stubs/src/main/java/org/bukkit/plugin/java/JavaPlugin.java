// Stands in for the Minecraft server (Bukkit API): a plug-in base, and the loader that reads plugin.yml.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;
    private Logger logger;
    private Map<?, ?> commands;

    /**
     * Abstract here, whereas Bukkit's JavaPlugin returns false by default.
     */
    public abstract boolean onCommand(CommandSender sender, Command command, String label, String[] args);

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public static JavaPlugin load(Server server, File root) throws IOException, ReflectiveOperationException {
        Map<?, ?> description;
        try (InputStream in = JavaPlugin.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.server = server;
        plugin.dataFolder = new File(root, "plugins/" + name);
        plugin.commands = (Map<?, ?>) description.get("commands");
        plugin.logger = Logger.getAnonymousLogger();
        plugin.logger.setUseParentHandlers(false);
        plugin.logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return plugin;
    }

    // Only commands that plugin.yml declares reach onCommand.
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        // No aliases are resolved, and unlike Bukkit a false result shows no usage text; Console
        // then prints Unknown command.
        return commands.containsKey(words[0])
                && onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
