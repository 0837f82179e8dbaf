/*
 * Builds a set of named chat bots from the bots.personalities config list, each with its own AI
 * provider, system prompt and rate limits. It also tracks each player's chosen bot through the
 * database manager. initialize must be called after construction; until it loads at least one bot
 * the map stays empty, isEnabled is false and getDefaultBot returns null. Entries that fail
 * validation are skipped with a warning instead of aborting the rest. Per-player lookups fall back
 * to the default bot when the stored name is no longer loaded.
 */
package com.zaldaren.features.max;

import com.zaldaren.Zaldaren;
import com.zaldaren.ai.AIProvider;
import com.zaldaren.ai.ProviderManager;
import com.zaldaren.ai.providers.CustomProvider;
import com.zaldaren.ai.providers.GroqProvider;
import com.zaldaren.ai.providers.OpenAIProvider;
import com.zaldaren.core.ZaldarenLogger;
import com.zaldaren.core.PluginTier;
import com.zaldaren.features.max.models.BotPersonality;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Manages multiple bot personalities for MAX tier.
 * Each bot can have its own name, personality, system prompt, and AI provider configuration.
 */
public class BotPersonalityManager {

    private final Zaldaren plugin;
    private final ZaldarenLogger logger;
    /**
     * Keyed by exact, case-sensitive bot name. HashMap iteration order is not config order.
     */
    private final Map<String, BotPersonality> bots;
    private String defaultBotName;

    public BotPersonalityManager(Zaldaren plugin) {
        this.plugin = plugin;
        this.logger = plugin.getZaldarenLogger();
        this.bots = new HashMap<>();
    }

    /**
     * Initialize bot personalities from config
     */
    public void initialize() {
        // Returning here leaves bots empty and defaultBotName unset, which disables every lookup.
        if (!plugin.hasTier(PluginTier.MAX)) {
            logger.info("Multi-Bot Support requires MAX tier license");
            return;
        }

        // Check if feature is enabled
        if (!plugin.getConfig().getBoolean("bots.enabled", false)) {
            logger.info("Multi-Bot Support is disabled in config");
            return;
        }

        // The default falls back to the name "default" when none is configured.
        this.defaultBotName = plugin.getConfig().getString("bots.default_bot", "default");

        // Load bot personalities
        List<Map<?, ?>> personalitiesList = plugin.getConfig().getMapList("bots.personalities");
        if (personalitiesList.isEmpty()) {
            logger.warn("No bot personalities configured! Add at least one in config.yml");
            return;
        }

        for (Map<?, ?> botConfig : personalitiesList) {
            try {
                // Exceptions such as a ClassCastException from a non-string field are caught per
                // entry, so one bad bot does not stop the others from loading.
                loadBotPersonality(botConfig);
            } catch (Exception e) {
                logger.severe("Failed to load bot personality: " + e.getMessage());
            }
        }

        if (bots.isEmpty()) {
            logger.severe("No bot personalities loaded! Multi-bot support disabled.");
            return;
        }

        // Verify default bot exists
        if (!bots.containsKey(defaultBotName)) {
            logger.warn("Default bot '" + defaultBotName + "' not found, using first bot");
            // HashMap order is undefined, so the replacement default is whichever key the map
            // yields first, not necessarily the first bot in the config.
            defaultBotName = bots.keySet().iterator().next();
        }

        logger.info("Loaded " + bots.size() + " bot personalities (default: " + defaultBotName + ")");
    }

    /**
     * Load a single bot personality from config
     */
    private void loadBotPersonality(Map<?, ?> config) {
        // A non-string value here throws ClassCastException, which initialize catches.
        String name = (String) config.get("name");
        if (name == null || name.isEmpty()) {
            logger.warn("Bot personality missing 'name' field, skipping");
            return;
        }

        String personality = (String) config.get("personality");
        if (personality == null) {
            // A missing personality falls back to "helper", which also selects that default prompt
            // below.
            personality = "helper";
        }

        String systemPrompt = (String) config.get("system_prompt");
        // Both a missing and an empty prompt are replaced by the built-in prompt for the
        // personality type.
        if (systemPrompt == null || systemPrompt.isEmpty()) {
            systemPrompt = getDefaultSystemPrompt(personality);
        }

        // Get provider config
        Map<?, ?> providerConfig = (Map<?, ?>) config.get("provider");
        if (providerConfig == null) {
            logger.warn("Bot '" + name + "' missing 'provider' config, skipping");
            return;
        }

        String providerType = (String) providerConfig.get("type");
        String apiKey = (String) providerConfig.get("api_key");
        String model = (String) providerConfig.get("model");

        // All three fields are required. The custom branch additionally needs base_url.
        if (providerType == null || apiKey == null || model == null) {
            logger.warn("Bot '" + name + "' has incomplete provider config, skipping");
            return;
        }

        // Create AI provider
        AIProvider provider = null;
        // "custom" is compared case-sensitively, unlike the switch below. "Custom" therefore goes
        // to the switch, is lowercased to "custom", hits no case, and the bot is skipped as
        // unsupported.
        if (providerType.equals("custom")) {
            String providerName = (String) providerConfig.get("name");
            String baseUrl = (String) providerConfig.get("base_url");
            // The name and headers are read without checks and may be null when absent.
            Map<String, String> headers = (Map<String, String>) providerConfig.get("headers");

            if (baseUrl == null || baseUrl.isEmpty()) {
                logger.warn("Bot '" + name + "' has custom provider but missing base_url");
                return;
            }

            provider = new CustomProvider(plugin, providerName, baseUrl, apiKey, model, headers);
        } else {
            provider = switch (providerType.toLowerCase()) {
                case "groq" -> new GroqProvider(plugin, apiKey, model);
                case "openai" -> new OpenAIProvider(plugin, apiKey, model);
                default -> {
                    logger.warn("Bot '" + name + "' has unsupported provider type: " + providerType);
                    yield null;
                }
            };
        }

        // This also skips bots whose provider reports it is not configured.
        if (provider == null || !provider.isConfigured()) {
            logger.warn("Failed to create provider for bot '" + name + "'");
            return;
        }

        // Create provider manager for this bot
        ProviderManager providerManager = new ProviderManager(plugin, provider);

        // Get rate limit config
        Map<?, ?> rateLimitConfig = (Map<?, ?>) config.get("rate_limit");
        // The defaults are 3 seconds and 10 per minute. A value that is not a Number, such as the
        // text "5", is ignored silently, and intValue truncates, so 2.7 becomes 2.
        int cooldownSeconds = 3;
        int maxPerMinute = 10;

        if (rateLimitConfig != null) {
            Object cooldownObj = rateLimitConfig.get("cooldown_seconds");
            if (cooldownObj instanceof Number) {
                cooldownSeconds = ((Number) cooldownObj).intValue();
            }

            Object maxPerMinuteObj = rateLimitConfig.get("max_per_minute");
            if (maxPerMinuteObj instanceof Number) {
                maxPerMinute = ((Number) maxPerMinuteObj).intValue();
            }
        }

        // Create bot personality
        BotPersonality bot = new BotPersonality(name, personality, providerManager, systemPrompt, cooldownSeconds, maxPerMinute);
        // A later entry with the same name replaces an earlier one.
        bots.put(name, bot);

        logger.info("Loaded bot personality: " + name + " (" + personality + ")");
    }

    /**
     * Get default system prompt based on personality type
     */
    private String getDefaultSystemPrompt(String personality) {
        // Lowercasing makes "Helper" pick the helper prompt. Any unrecognised type gets the
        // generic short-answer prompt.
        return switch (personality.toLowerCase()) {
            case "helper" -> "You are a concise Minecraft server AI. Keep ALL responses under 15 words. " +
                           "For events/achievements: acknowledge briefly (e.g., 'Nice job!' or 'Congrats!'). " +
                           "No explanations unless asked.";
            case "roleplay" -> "You are a mystical character in a Minecraft fantasy realm. " +
                              "Stay in character, be creative, and enhance the roleplay experience.";
            case "moderator" -> "You are a server moderator assistant. " +
                               "Help enforce rules, answer policy questions, and maintain a positive community.";
            case "companion" -> "You are a friendly companion AI. " +
                               "Be conversational, supportive, and engage in casual chat with players.";
            default -> "You are a concise AI assistant on a Minecraft server. Keep responses under 15 words.";
        };
    }

    /**
     * Get a bot personality by name
     */
    public BotPersonality getBot(String name) {
        return bots.get(name);
    }

    /**
     * Get the default bot personality
     */
    public BotPersonality getDefaultBot() {
        return bots.get(defaultBotName);
    }

    /**
     * Get all loaded bot personalities
     */
    public Collection<BotPersonality> getAllBots() {
        // This is a live view backed by the map, not a copy.
        return bots.values();
    }

    /**
     * Get bot names
     */
    public Set<String> getBotNames() {
        // This live key view is backed by the map, so removing a name from it removes that bot.
        return bots.keySet();
    }

    /**
     * Get the active bot for a specific player
     */
    public BotPersonality getPlayerActiveBot(UUID playerUuid) {
        String botName = plugin.getDatabaseManager().getPlayerActiveBot(playerUuid);
        // A null or unloaded stored name gives null here and triggers the fallback.
        BotPersonality bot = bots.get(botName);

        // If the player's bot doesn't exist anymore, fall back to default
        if (bot == null) {
            bot = getDefaultBot();
        }

        return bot;
    }

    /**
     * Set the active bot for a player
     */
    public boolean setPlayerActiveBot(UUID playerUuid, String botName) {
        // Only currently loaded names are accepted, matched case-sensitively, so the stored choice
        // always names a real bot at the time it is set.
        if (!bots.containsKey(botName)) {
            return false;
        }

        plugin.getDatabaseManager().setPlayerActiveBot(playerUuid, botName);
        return true;
    }

    /**
     * Check if multi-bot support is enabled
     */
    public boolean isEnabled() {
        // This is true only after initialize has stored at least one bot.
        return !bots.isEmpty();
    }

    /**
     * Get the configured default bot name
     */
    public String getDefaultBotName() {
        return defaultBotName;
    }
}
