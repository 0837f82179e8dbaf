/*
 * Wraps the plugin's loaded Bukkit configuration and exposes each setting through a getter that
 * reads its key with a built-in default every time it is called. Because nothing is cached, every
 * getter reflects whichever configuration object the manager currently holds, and reload swaps
 * that object for a freshly loaded one. The constructor runs a one-time validation that only logs
 * warnings and errors about missing or unusable values; it does not change any value. Per-provider
 * settings are read from keys under "api.providers.<section>", where the caller supplies the
 * section name.
 */
package com.zaldaren.config;

import com.zaldaren.Zaldaren;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Manages plugin configuration access and validation.
 */
public class ConfigManager {

    private final Zaldaren plugin;
    /**
     * Not final because reload replaces it with the object Bukkit creates after reading the file
     * again.
     */
    private FileConfiguration config;

    public ConfigManager(Zaldaren plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
        // Validation runs only here, once per construction, and its result is logging alone; the
        // getters keep returning whatever the file holds.
        validateConfig();
    }

    /**
     * Validate the loaded configuration.
     */
    private void validateConfig() {
        if (getBotName().isEmpty()) {
            plugin.getZaldarenLogger().warn("Bot name is empty, using default: Zaldaren");
        }

        if (getApiProvider().isEmpty()) {
            plugin.getZaldarenLogger().severe("API provider not set in config.yml!");
        }

        // An empty key and the fixed sample literal are both reported as missing, since neither
        // can authenticate a request.
        if (getApiKey().isEmpty() || getApiKey().equals("your-api-key-here")) {
            plugin.getZaldarenLogger().severe("API key not set in config.yml! The bot will not work without a valid API key.");
        }

        if (getApiModel().isEmpty()) {
            plugin.getZaldarenLogger().warn("API model not set, provider default will be used");
        }

        if (getRateLimitCooldown() < 0) {
            plugin.getZaldarenLogger().warn("Rate limit cooldown cannot be negative, using 3 seconds");
        }

        if (getRateLimitMaxPerMinute() < 1) {
            plugin.getZaldarenLogger().warn("Max requests per minute must be at least 1, using 10");
        }
    }

    // License Configuration

    public String getLicenseKey() {
        return config.getString("license.key", "none");
    }

    public String getLicenseValidationUrl() {
        // The validation URL can be overridden in the config, with a default used when the key is
        // absent.
        return config.getString("license.validation_url", "https://plugin-vendor.example/api/validate");
    }

    public String getLicenseActivationUrl() {
        // Unlike the validation URL, this value is fixed and never read from the config.
        return "https://plugin-vendor.example/api/activate";
    }

    // Bot Configuration

    public String getBotName() {
        return config.getString("bot.name", "Zaldaren");
    }

    /**
     * Built from the current bot name on every call. For example, the name "Zaldaren" gives
     * "§7[§bZaldaren§7]": gray brackets around an aqua name.
     */
    public String getPrefix() {
        // Because the name is read each time, a changed bot name shows up in the prefix right
        // after a reload.
        return "§7[§b" + getBotName() + "§7]";
    }

    public boolean isBotEnabled() {
        return config.getBoolean("bot.enabled", true);
    }

    public boolean isMentionTriggerEnabled() {
        return config.getBoolean("chat.mention_trigger", true);
    }

    public boolean isPublicResponses() {
        return config.getBoolean("chat.public_responses", true);
    }

    public String getPersonalityPreset() {
        return config.getString("bot.preset", "helper");
    }

    public String getSystemPrompt() {
        return config.getString("bot.system_prompt",
                "You are Zaldaren, a helpful AI assistant in this Minecraft server. Be friendly, concise, and helpful.");
    }

    // API Configuration

    public String getApiProvider() {
        return config.getString("api.provider", "groq");
    }

    public String getApiKey() {
        return config.getString("api.api_key", "");
    }

    public String getApiModel() {
        return config.getString("api.model", "");
    }

    public String getProviderType(String section) {
        // Returns null instead of a default when the key is absent, so a caller can tell an unset
        // type from a set one.
        return config.getString("api.providers." + section + ".type", null);
    }

    public String getProviderName(String section) {
        // A missing name falls back to "Custom", whereas a missing type or base URL gives null.
        return config.getString("api.providers." + section + ".name", "Custom");
    }

    public String getProviderApiKey(String section) {
        return config.getString("api.providers." + section + ".api_key", "");
    }

    public String getProviderModel(String section) {
        return config.getString("api.providers." + section + ".model", "");
    }

    public String getProviderBaseUrl(String section) {
        // Null when absent, like the type, so callers must handle a missing base URL themselves.
        return config.getString("api.providers." + section + ".base_url", null);
    }

    /**
     * Builds a fresh map on every call from the direct children of the section's headers block; a
     * provider with no headers block yields an empty map rather than null.
     */
    public Map<String, String> getProviderHeaders(String section) {
        Map<String, String> headers = new HashMap<>();
        // Both checks are needed: contains confirms the path exists, and the null check covers a
        // path whose value is not a section.
        if (config.contains("api.providers." + section + ".headers")) {
            ConfigurationSection headersSection = config.getConfigurationSection("api.providers." + section + ".headers");
            if (headersSection != null) {
                // getKeys(false) lists only the immediate keys, so headers {Authorization: abc}
                // become one map entry "Authorization" to "abc".
                for (String key : headersSection.getKeys(false)) {
                    headers.put(key, headersSection.getString(key));
                }
            }
        }
        return headers;
    }

    public boolean isFallbackEnabled() {
        return config.getBoolean("api.fallback_enabled", true);
    }

    // Memory Configuration

    public boolean isMemoryEnabled() {
        return config.getBoolean("memory.enabled", true);
    }

    public int getMaxMessages() {
        return config.getInt("memory.max_messages", 50);
    }

    public int getMaxContextTokens() {
        return config.getInt("memory.max_context_tokens", 2048);
    }

    // Rate Limiting Configuration

    public boolean isRateLimitingEnabled() {
        return config.getBoolean("rate_limiting.enabled", true);
    }

    public int getRateLimitCooldown() {
        // Values are clamped after reading, so callers never see a negative cooldown.
        int cooldown = config.getInt("rate_limiting.cooldown_seconds", 3);
        // For example a configured value of -5 is returned as 0, which means no cooldown.
        return Math.max(0, cooldown); // Prevent negative values
    }

    public int getRateLimitMaxPerMinute() {
        int max = config.getInt("rate_limiting.max_requests_per_minute", 10);
        // For example a configured 0 or -3 is returned as 1.
        return Math.max(1, max); // At least 1 request per minute allowed
    }

    public boolean isRateLimitIgnoreOps() {
        return config.getBoolean("rate_limiting.ignore_ops", true);
    }

    // Anti-Spam Configuration

    public boolean isIgnoreBots() {
        return config.getBoolean("anti_spam.ignore_bots", true);
    }

    // Language Filter Configuration

    public boolean isLanguageFilterEnabled() {
        return config.getBoolean("language_filter.enabled", true);
    }

    public String getLanguageFilterPreset() {
        return config.getString("language_filter.preset", "moderate");
    }

    // Player Preferences Configuration

    public boolean isPlayerOptOutAllowed() {
        // Always allowed; not read from the config
        return true;
    }

    // Telemetry Configuration

    public boolean isTelemetryEnabled() {
        return config.getBoolean("telemetry.enabled", true);
    }

    public boolean isSendToDeveloper() {
        return config.getBoolean("telemetry.send_to_developer", false);
    }

    // Discord Configuration

    public String getDiscordMode() {
        return config.getString("discord.mode", "discordsrv");
    }

    // Integration Configuration

    public boolean isPlaceholderApiEnabled() {
        return config.getBoolean("integrations.placeholder_api", true);
    }

    public boolean isVaultEnabled() {
        return config.getBoolean("integrations.vault", true);
    }

    // Update Configuration

    public boolean isUpdateCheckEnabled() {
        return config.getBoolean("updates.check_for_updates", true);
    }

    public String getUpdateUrl() {
        return config.getString("updates.update_url", "https://plugin-vendor.example/api/version");
    }

    public boolean isUpdateAutoDownload() {
        return config.getBoolean("updates.auto_download", false);
    }

    public boolean isUpdateNotifyOps() {
        return config.getBoolean("updates.notify_ops", true);
    }

    // Group Conversation Configuration

    public boolean isGroupConversationsEnabled() {
        return config.getBoolean("group_conversations.enabled", true);
    }

    public String getGroupConversationMode() {
        // The mode is lowercased so callers can compare against lowercase names; "Global" in the
        // file is returned as "global".
        return config.getString("group_conversations.mode", "private").toLowerCase();
    }

    public int getGlobalChatMaxMessages() {
        return config.getInt("group_conversations.global.max_context_messages", 50);
    }

    public boolean isGlobalChatIncludePlayerNames() {
        return config.getBoolean("group_conversations.global.include_player_names", true);
    }

    public double getProximityChatRadius() {
        // Read as a double, so fractional radii such as 32.5 are kept.
        return config.getDouble("group_conversations.proximity.radius", 150.0);
    }

    public boolean isProximityChatAutoManage() {
        return config.getBoolean("group_conversations.proximity.auto_manage_groups", true);
    }

    public int getProximityChatUpdateInterval() {
        return config.getInt("group_conversations.proximity.update_interval", 100);
    }

    public int getProximityChatMinPlayers() {
        return config.getInt("group_conversations.proximity.min_players", 2);
    }

    public boolean isProximityChatIncludePlayerNames() {
        return config.getBoolean("group_conversations.proximity.include_player_names", true);
    }

    /**
     * Reload configuration from disk.
     */
    public void reload() {
        // Validation is not run again after a reload, so values changed in the file are not
        // checked or logged here.
        plugin.reloadConfig();
        // reloadConfig replaces Bukkit's config object, so the new one is taken.
        this.config = plugin.getConfig();
    }
}
