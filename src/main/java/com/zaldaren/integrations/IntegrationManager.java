/*
 * Detects optional companion plugins at startup and wires up hooks for them. PlaceholderAPI is
 * hooked whenever that plugin is present. DiscordSRV is hooked only when discord.mode is
 * "discordsrv", DiscordSRV is installed, the MEDIUM tier is active and the integration is enabled
 * in config, and a repeating cleanup task is then scheduled. The enabled flags record which hooks
 * registered, and shutdown unregisters the Discord hook.
 */
package com.zaldaren.integrations;

import com.zaldaren.Zaldaren;
import com.zaldaren.core.ZaldarenLogger;
import com.zaldaren.core.PluginTier;

import org.bukkit.Bukkit;

/**
 * Manages integrations with other plugins
 */
public class IntegrationManager {
    
    private final Zaldaren plugin;
    private final ZaldarenLogger logger;
    /**
     * Set only when register returns true; a failed attempt leaves it false.
     */
    private boolean placeholderAPIEnabled = false;
    private boolean discordSRVEnabled = false;
    /**
     * Assigned before register runs, so a hook whose registration returned false is still kept
     * here, and shutdown still unregisters it.
     */
    private DiscordSRVHook discordSRVHook;
    
    public IntegrationManager(Zaldaren plugin) {
        this.plugin = plugin;
        this.logger = plugin.getZaldarenLogger();
    }
    
    /**
     * Initialize all integrations
     */
    public void initialize() {
        // Check for PlaceholderAPI
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                PlaceholderAPIHook hook = new PlaceholderAPIHook(plugin);
                // The PlaceholderAPI hook is not stored in a field; after registration only the
                // enabled flag is kept.
                if (hook.register()) {
                    placeholderAPIEnabled = true;
                    logger.info("PlaceholderAPI integration enabled");
                }
            } catch (Exception e) {
                logger.warn("Failed to hook into PlaceholderAPI: " + e.getMessage());
            }
        }
        
        // Check Discord mode configuration
        String discordMode = plugin.getConfig().getString("discord.mode", "disabled");
        
        // Mode names are compared ignoring case; the default "disabled", or any unknown value,
        // hooks nothing and logs nothing.
        if (discordMode.equalsIgnoreCase("discordsrv")) {
            // Check for DiscordSRV
            if (Bukkit.getPluginManager().getPlugin("DiscordSRV") != null) {
                boolean enabled = plugin.getConfig().getBoolean("discord.discordsrv.enabled", true);
                
                // The tier check comes before the config flag, so a server below MEDIUM tier gets
                // the tier message even if the integration is disabled.
                if (!plugin.hasTier(PluginTier.MEDIUM)) {
                    logger.info("DiscordSRV detected but requires Medium tier or higher");
                } else if (!enabled) {
                    logger.info("DiscordSRV detected but disabled in config");
                } else {
                    try {
                        discordSRVHook = new DiscordSRVHook(plugin);
                        if (discordSRVHook.register()) {
                            discordSRVEnabled = true;
                            logger.info("DiscordSRV integration enabled - natural AI interactions active");
                            
                            // Schedule cleanup task
                            Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
                                // The null check guards the task, which keeps reading the field
                                // after it is scheduled.
                                if (discordSRVHook != null) {
                                    discordSRVHook.cleanup();
                                }
                            }, 6000L, 6000L); // Every 5 minutes
                        }
                    } catch (Exception e) {
                        logger.warn("Failed to hook into DiscordSRV: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            } else {
                logger.warn("Discord mode set to 'discordsrv' but DiscordSRV plugin not found");
            }
        } else if (discordMode.equalsIgnoreCase("standalone")) {
            logger.warn("Standalone Discord bot mode is not yet available");
            logger.warn("Please use 'discordsrv' mode or wait for the Zaldaren-Discord addon");
        }
        
        // Also logged when a plugin was present but its hook failed, since only the enabled flags
        // are checked.
        if (!placeholderAPIEnabled && !discordSRVEnabled) {
            logger.info("No optional integrations detected");
        }
    }
    
    /**
     * Shutdown integrations
     */
    public void shutdown() {
        if (discordSRVHook != null) {
            discordSRVHook.unregister();
        }
    }
    
    public boolean isPlaceholderAPIEnabled() {
        return placeholderAPIEnabled;
    }
    
    public boolean isDiscordSRVEnabled() {
        return discordSRVEnabled;
    }
    
    public DiscordSRVHook getDiscordSRVHook() {
        return discordSRVHook;
    }
}
