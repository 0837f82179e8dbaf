package com.zaldaren.features.max.models;

import com.zaldaren.ai.ProviderManager;

/**
 * BotPersonality - Represents a single AI bot personality with its own provider and settings
 * 
 * Each personality maintains its own:
 * - AI Provider (GROQ/OpenAI/Anthropic/etc.)
 * - System Prompt (personality instructions)
 * - Cooldown settings
 * - Rate limits
 */
public class BotPersonality {
    
    private final String name;
    private final String personality;
    private final ProviderManager providerManager;
    private final String systemPrompt;
    /**
     * Stored as given, with no check on zero or negative values.
     */
    private final int cooldownSeconds;
    private final int maxPerMinute;
    
    public BotPersonality(String name, String personality, ProviderManager providerManager, 
                         String systemPrompt, int cooldownSeconds, int maxPerMinute) {
        this.name = name;
        this.personality = personality;
        this.providerManager = providerManager;
        this.systemPrompt = systemPrompt;
        this.cooldownSeconds = cooldownSeconds;
        this.maxPerMinute = maxPerMinute;
    }
    
    /**
     * Get the bot's display name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Get the personality type
     */
    public String getPersonality() {
        return personality;
    }
    
    /**
     * Get the AI provider manager for this personality
     */
    public ProviderManager getProviderManager() {
        return providerManager;
    }
    
    /**
     * Get the system prompt for this personality
     */
    public String getSystemPrompt() {
        return systemPrompt;
    }
    
    /**
     * Get the cooldown in seconds
     */
    public int getCooldownSeconds() {
        return cooldownSeconds;
    }
    
    /**
     * Get the maximum messages per minute
     */
    public int getMaxPerMinute() {
        return maxPerMinute;
    }
    
    /**
     * Get a short description of the provider and model
     */
    public String getDescription() {
        // Needs a non-null providerManager with a primary provider; otherwise this throws.
        // toString() has the same requirement.
        String providerInfo = providerManager.getPrimaryProvider().getProviderName();
        String model = providerManager.getPrimaryProvider().getDefaultModel();
        return personality + " personality using " + providerInfo + " (" + model + ")";
    }
    
    @Override
    public String toString() {
        return "BotPersonality{" +
                "name='" + name + '\'' +
                ", personality='" + personality + '\'' +
                ", provider=" + providerManager.getPrimaryProvider().getProviderName() +
                '}';
    }
}
