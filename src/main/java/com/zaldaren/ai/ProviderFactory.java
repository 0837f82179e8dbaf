package com.zaldaren.ai;

import com.zaldaren.Zaldaren;
import com.zaldaren.ai.providers.CustomProvider;
import com.zaldaren.ai.providers.GroqProvider;
import com.zaldaren.ai.providers.OpenAIProvider;
import com.zaldaren.config.ConfigManager;
import com.zaldaren.core.PluginTier;

import java.util.Map;

/**
 * Factory class for creating AI providers based on configuration.
 *
 * This factory reads the api_provider setting from config.yml
 * and creates the appropriate provider implementation.
 * Supports both legacy single-provider and new multi-provider configs.
 */
public class ProviderFactory {

    private final Zaldaren plugin;

    /**
     * Constructs a new ProviderFactory.
     *
     * @param plugin The plugin instance
     */
    public ProviderFactory(Zaldaren plugin) {
        this.plugin = plugin;
    }

    /**
     * Creates a ProviderManager with primary and optional fallback provider.
     *
     * @return Configured ProviderManager instance
     */
    public ProviderManager createProviderManager() {
        // Only the new primary/fallback format enables fallback. Without a usable primary, even a
        // valid fallback section is ignored and the legacy single-provider path is used.
        ConfigManager config = plugin.getConfigManager();

        // Multi-provider support requires Medium tier
        if (plugin.hasTier(PluginTier.MEDIUM)) {
            plugin.getZaldarenLogger().info("Loading Medium tier providers (multi-provider support)");

            // Try new config format first (primary/fallback)
            AIProvider primary = createProviderFromConfig("primary");
            // Built whatever fallbackEnabled says. The flag goes to ProviderManager, which decides
            // whether this provider is ever called.
            AIProvider fallback = createProviderFromConfig("fallback");
            boolean fallbackEnabled = config.isFallbackEnabled();

            if (primary != null) {
                if (fallback != null) {
                    plugin.getZaldarenLogger().info("Initialized with fallback: " + fallback.getProviderName());
                }
                // fallback may be null here; ProviderManager leaves nulls out of its provider
                // list.
                return new ProviderManager(plugin, primary, fallback, fallbackEnabled);
            }

            // If no primary in new format, fall through to legacy config
            plugin.getZaldarenLogger().warn("Medium tier detected but no providers configured in new format");
            plugin.getZaldarenLogger().warn("Falling back to legacy single provider config");
        }

        // Legacy format or Free tier: single provider from api.* section
        AIProvider provider = createProvider();
        // provider may be null (missing key, unknown type or failed isConfigured). ProviderManager
        // accepts that and answers every request with an error response.
        return new ProviderManager(plugin, provider);
    }

    /**
     * Creates a provider from the primary or fallback config section.
     *
     * @param section "primary" or "fallback"
     * @return The configured AIProvider, or null if not configured
     */
    private AIProvider createProviderFromConfig(String section) {
        ConfigManager config = plugin.getConfigManager();

        // An empty or missing type means the section is absent, so it returns null without
        // logging, unlike the missing-key case below.
        String providerType = config.getProviderType(section);
        if (providerType == null || providerType.isEmpty()) {
            return null;
        }

        String apiKey = config.getProviderApiKey(section);
        String model = config.getProviderModel(section);

        // The config placeholder text counts as no key at all.
        if (apiKey == null || apiKey.isEmpty() || apiKey.equals("your-api-key-here")) {
            plugin.getZaldarenLogger().warn(section + " provider: No API key configured");
            return null;
        }

        AIProvider provider;

        // Handle custom providers with explicit base URL
        if (providerType.equalsIgnoreCase("custom")) {
            String name = config.getProviderName(section);
            String baseUrl = config.getProviderBaseUrl(section);
            Map<String, String> headers = config.getProviderHeaders(section);

            // A custom provider cannot work without base_url, so the whole section is rejected.
            // The name and headers are passed on as read.
            if (baseUrl == null || baseUrl.isEmpty()) {
                plugin.getZaldarenLogger().warn(section + " custom provider: No base_url configured");
                return null;
            }

            provider = new CustomProvider(plugin, name, baseUrl, apiKey, model, headers);
        } else {
            // Create standard provider by type
            provider = createProviderByType(providerType, apiKey, model);
        }

        // A null provider here comes from an unknown type. Like one that fails isConfigured, it
        // makes this section count as not configured.
        if (provider != null && provider.isConfigured()) {
            plugin.getZaldarenLogger().info(section + " provider: " + provider.getProviderName() +
                    " (model: " + provider.getDefaultModel() + ")");
            return provider;
        }

        return null;
    }

    /**
     * Creates the appropriate AI provider based on the api_provider setting
     * in config.yml.
     *
     * @return The configured AIProvider instance, or null if not configured or unsupported
     */
    public AIProvider createProvider() {
        ConfigManager config = plugin.getConfigManager();
        // Lower-cased so that "Groq" or "OPENAI" match the switch below.
        String providerName = config.getApiProvider().toLowerCase();
        String apiKey = config.getApiKey();
        String model = config.getApiModel();

        // Check if API key is configured
        if (apiKey == null || apiKey.isEmpty() || apiKey.equals("your-api-key-here")) {
            plugin.getZaldarenLogger().severe("API key not configured! Please set api.api_key in config.yml");
            return null;
        }

        AIProvider provider;

        switch (providerName) {
            case "groq":
                provider = new GroqProvider(plugin, apiKey, model);
                break;

            case "openai":
                provider = new OpenAIProvider(plugin, apiKey, model);
                break;

            default:
                plugin.getZaldarenLogger().severe("Unknown AI provider: " + providerName);
                plugin.getZaldarenLogger().severe("Supported providers: groq, openai");
                provider = null;
                break;
        }

        // A false isConfigured is reported to the admin as a key-format problem.
        if (provider != null && !provider.isConfigured()) {
            plugin.getZaldarenLogger().severe("Provider " + providerName + " is not properly configured!");
            plugin.getZaldarenLogger().severe("Please check your API key format in config.yml");
            return null;
        }

        if (provider != null) {
            plugin.getZaldarenLogger().info("AI Provider initialized: " + provider.getProviderName() +
                    " (model: " + provider.getDefaultModel() + ")");
        }

        return provider;
    }

    /**
     * Creates a provider by type with explicit parameters.
     *
     * @param providerType Provider type (groq, openai)
     * @param apiKey API key
     * @param model Model name
     * @return The configured AIProvider instance, or null if unsupported
     */
    private AIProvider createProviderByType(String providerType, String apiKey, String model) {
        // Case-insensitive, so "Groq" and "groq" both match.
        switch (providerType.toLowerCase()) {
            case "groq":
                return new GroqProvider(plugin, apiKey, model);
            case "openai":
                return new OpenAIProvider(plugin, apiKey, model);
            default:
                plugin.getZaldarenLogger().warn("Unknown provider type: " + providerType);
                return null;
        }
    }

    /**
     * Gets the supported provider names.
     *
     * @return Comma-separated list of supported provider names (includes "custom")
     */
    public static String getSupportedProviders() {
        // Lists "custom", but the legacy api.* path in createProvider accepts only groq and
        // openai. Custom works only from a primary/fallback section.
        return "groq, openai, custom";
    }

    /**
     * Checks if a provider is supported.
     *
     * @param providerName Provider name to check
     * @return true if supported
     */
    public static boolean isProviderSupported(String providerName) {
        if (providerName == null)
            return false;

        String name = providerName.toLowerCase();
        return name.equals("groq") || name.equals("openai") || name.equals("custom");
    }
}
