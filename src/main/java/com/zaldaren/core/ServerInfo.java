package com.zaldaren.core;

import com.zaldaren.Zaldaren;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.UUID;

import org.bukkit.Bukkit;

/**
 * Collects and manages server identification information.
 * Used for license activation.
 */
public class ServerInfo {

    private final Zaldaren plugin;
    private final File serverIdFile;
    private String serverUuid;

    public ServerInfo(Zaldaren plugin) {
        this.plugin = plugin;
        // This file lives in the plugin's data folder, not the server root, despite its name.
        this.serverIdFile = new File(plugin.getDataFolder(), "server.properties");
    }

    /**
     * Initialize server information and load/generate UUID.
     */
    public void initialize() {
        loadOrGenerateUuid();
    }

    /**
     * Load existing server UUID or generate a new one.
     */
    private void loadOrGenerateUuid() {
        if (serverIdFile.exists()) {
            try {
                Properties props = new Properties();
                try (FileReader reader = new FileReader(serverIdFile)) {
                    props.load(reader);
                }

                // A missing, empty or malformed "server-uuid" value falls through to generating a
                // new UUID, which overwrites this file.
                this.serverUuid = props.getProperty("server-uuid");

                if (serverUuid != null && !serverUuid.isEmpty()) {
                    // Validate UUID format
                    try {
                        // The parse only checks the format; the string is kept exactly as read.
                        UUID.fromString(serverUuid);
                        plugin.getZaldarenLogger().debug("Loaded server UUID: " + serverUuid);
                        return;
                    } catch (IllegalArgumentException e) {
                        plugin.getZaldarenLogger().warn("Invalid server UUID format, generating new one");
                    }
                }
            } catch (IOException e) {
                // A read failure also falls through to generation, which replaces the existing
                // file.
                plugin.getZaldarenLogger().warn("Failed to load server UUID: " + e.getMessage());
            }
        }

        // Generate new UUID
        generateAndSaveUuid();
    }

    /**
     * Generate a new server UUID and save it.
     */
    private void generateAndSaveUuid() {
        // The UUID is assigned before saving, so this run keeps an ID even if the write fails. The
        // next start will then generate a different one.
        this.serverUuid = UUID.randomUUID().toString();

        try {
            // Ensure data folder exists
            if (!plugin.getDataFolder().exists()) {
                // The result of mkdirs is not checked. A failed write is caught below.
                plugin.getDataFolder().mkdirs();
            }

            Properties props = new Properties();
            props.setProperty("server-uuid", serverUuid);
            // This timestamp is written for reference only and is never read back.
            props.setProperty("generated-at", String.valueOf(System.currentTimeMillis()));

            try (FileWriter writer = new FileWriter(serverIdFile)) {
                props.store(writer, "Zaldaren Server Identification - DO NOT DELETE");
            }

            plugin.getZaldarenLogger().info("Generated new server UUID: " + serverUuid);
        } catch (IOException e) {
            plugin.getZaldarenLogger().error("Failed to save server UUID", e);
        }
    }

    /**
     * Get the server's unique UUID.
     *
     * @return Server UUID
     */
    public String getServerUuid() {
        // Null until initialize() has run.
        return serverUuid;
    }

    /**
     * Get the server name from Bukkit.
     *
     * @return Server name or "Unknown Server" if not available
     */
    public String getServerName() {
        try {
            String name = Bukkit.getServer().getName();
            return (name != null && !name.isEmpty()) ? name : "Unknown Server";
        } catch (Exception e) {
            plugin.getZaldarenLogger().debug("Failed to get server name: " + e.getMessage());
            return "Unknown Server";
        }
    }

    /**
     * Get the server IP and port from Bukkit.
     *
     * @return Server IP:PORT or null if not available
     */
    public String getServerIp() {
        try {
            String ip = Bukkit.getServer().getIp();
            int port = Bukkit.getServer().getPort();

            // The result has the form host:port. An empty or null host returns null, and the port
            // is dropped as well.
            if (ip != null && !ip.isEmpty()) {
                return ip + ":" + port;
            }

            return null;
        } catch (Exception e) {
            plugin.getZaldarenLogger().debug("Failed to get server IP: " + e.getMessage());
            return null;
        }
    }

    /**
     * Get the Minecraft version from Bukkit.
     *
     * @return Minecraft version string or null if not available
     */
    public String getMinecraftVersion() {
        try {
            return Bukkit.getServer().getVersion();
        } catch (Exception e) {
            plugin.getZaldarenLogger().debug("Failed to get Minecraft version: " + e.getMessage());
            return null;
        }
    }

    /**
     * Get the Bukkit/Spigot version.
     *
     * @return Bukkit version string or null if not available
     */
    public String getBukkitVersion() {
        try {
            return Bukkit.getServer().getBukkitVersion();
        } catch (Exception e) {
            plugin.getZaldarenLogger().debug("Failed to get Bukkit version: " + e.getMessage());
            return null;
        }
    }
}
