// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import standin.StandInConfiguration;
import standin.StandInServer;

/** Base class of a plug-in's main class. The stand-in server calls standInInit right after constructing it. */
public abstract class JavaPlugin implements Plugin {
    private StandInServer server;
    private String name;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private volatile FileConfiguration config;

    /**
     * This constructor checks nothing, so a plug-in can be constructed directly. Bukkit's
     * JavaPlugin throws IllegalStateException when its class was not loaded by the server's
     * plug-in class loader.
     */
    public JavaPlugin() {
    }

    /** Host-only: wires the plug-in to the server; called once, before onEnable. */
    public final void standInInit(StandInServer server, String name, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
        if (this.server != null) {
            throw new IllegalStateException("Plugin " + name + " is already initialised");
        }
        this.server = server;
        this.name = name;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = server.createLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String commandName) {
        return server.getPluginCommand(this, commandName);
    }

    public InputStream getResource(String filename) {
        if (filename == null) {
            throw new IllegalArgumentException("Filename cannot be null");
        }
        URL url = classLoader instanceof URLClassLoader own ? own.findResource(filename) : null;
        if (url == null) {
            url = classLoader.getResource(filename);
        }
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getResource("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found in " + name);
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + file, e);
        }
    }

    public FileConfiguration getConfig() {
        FileConfiguration current = config;
        if (current == null) {
            // The lock makes concurrent first calls load the file only once. Bukkit's getConfig
            // takes no lock and simply calls reloadConfig while its field is null.
            synchronized (this) {
                if (config == null) {
                    reloadConfig();
                }
                current = config;
            }
        }
        return current;
    }

    public void reloadConfig() {
        MemoryConfiguration defaults = null;
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                defaults = StandInConfiguration.read(in, null);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot load the bundled config.yml", e);
        }
        File file = new File(dataFolder, "config.yml");
        FileConfiguration loaded;
        try {
            loaded = StandInConfiguration.read(file, defaults);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Cannot load " + file, e);
            loaded = StandInConfiguration.empty(defaults);
        }
        config = loaded;
    }

    @Override
    public String toString() {
        return name + (description == null ? "" : " v" + description.getVersion());
    }
}
