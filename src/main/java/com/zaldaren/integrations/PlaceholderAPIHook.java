/*
 * Registers PlaceholderAPI placeholders that expose the active plugin tier, the configured AI
 * provider and, for a given player, their message count and opt-out state. Values are read live
 * from the plugin on each request, and an unknown placeholder returns null.
 */
package com.zaldaren.integrations;

import com.zaldaren.Zaldaren;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

/**
 * PlaceholderAPI expansion for Zaldaren
 */
public class PlaceholderAPIHook extends PlaceholderExpansion {
    
    private final Zaldaren plugin;
    
    public PlaceholderAPIHook(Zaldaren plugin) {
        this.plugin = plugin;
    }
    
    @Override
    @NotNull
    public String getIdentifier() {
        // Placeholders take the form %zaldaren_<param>%.
        return "zaldaren";
    }
    
    @Override
    @NotNull
    public String getAuthor() {
        // Converts the authors list with List.toString, so the result is bracketed and
        // comma-separated, for example "[A, B]".
        return plugin.getDescription().getAuthors().toString();
    }
    
    @Override
    @NotNull
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }
    
    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }
    
    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // %zaldaren_tier%
        if (params.equalsIgnoreCase("tier")) {
            // Player-independent, so it resolves even when no player is given.
            return plugin.getActiveTier().getDisplayName();
        }
        
        // %zaldaren_messages%
        if (params.equalsIgnoreCase("messages") && player != null) {
            // The player-specific placeholders need a non-null player; without one they fall
            // through to the null result.
            return String.valueOf(plugin.getConversationManager().getMessageCount(player.getUniqueId()));
        }
        
        // %zaldaren_opted_out%
        if (params.equalsIgnoreCase("opted_out") && player != null) {
            return plugin.getConversationManager().isOptedOut(player.getUniqueId()) ? "true" : "false";
        }
        
        // %zaldaren_provider%
        if (params.equalsIgnoreCase("provider")) {
            return plugin.getConfigManager().getApiProvider();
        }
        
        // Null tells PlaceholderAPI that the parameter is not recognized by this expansion.
        return null;
    }
}
