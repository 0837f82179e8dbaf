package com.zaldaren.ai;

import com.zaldaren.Zaldaren;
import com.zaldaren.ai.models.ChatRequest;
import com.zaldaren.ai.models.ChatResponse;
import com.zaldaren.ai.providers.CustomProvider;
import com.zaldaren.ai.providers.GroqProvider;
import com.zaldaren.ai.providers.OpenAIProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Manages multiple AI providers with fallback support.
 * 
 * Medium tier feature that allows primary and backup providers.
 * If the primary fails, automatically falls back to the secondary.
 */
public class ProviderManager {

    private final Zaldaren plugin;
    /**
     * Holds only the non-null providers, primary first and then fallback. It drives the count, the
     * listing and shutdown.
     */
    private final List<AIProvider> providers;
    private AIProvider primaryProvider;
    private AIProvider fallbackProvider;
    private final boolean fallbackEnabled;

    /**
     * Constructs a ProviderManager with a single provider (Free tier).
     *
     * @param plugin   Plugin instance
     * @param provider The single AI provider
     */
    public ProviderManager(Zaldaren plugin, AIProvider provider) {
        this.plugin = plugin;
        this.providers = new ArrayList<>();
        this.primaryProvider = provider;
        // The single-provider form never falls back.
        this.fallbackEnabled = false;
        if (provider != null) {
            this.providers.add(provider);
        }
    }

    /**
     * Constructs a ProviderManager with primary and fallback (Medium tier).
     *
     * @param plugin          Plugin instance
     * @param primary         Primary AI provider
     * @param fallback        Fallback AI provider
     * @param fallbackEnabled Whether fallback is enabled
     */
    public ProviderManager(Zaldaren plugin, AIProvider primary, AIProvider fallback, boolean fallbackEnabled) {
        this.plugin = plugin;
        this.providers = new ArrayList<>();
        this.primaryProvider = primary;
        this.fallbackProvider = fallback;
        this.fallbackEnabled = fallbackEnabled;

        if (primary != null)
            this.providers.add(primary);
        if (fallback != null)
            this.providers.add(fallback);
    }

    /**
     * Sends a chat request using the primary provider.
     * If primary fails and fallback is enabled, tries the fallback.
     *
     * @param request The chat request
     * @return CompletableFuture with the response
     */
    public CompletableFuture<ChatResponse> sendRequest(ChatRequest request) {
        // Returns a completed error response instead of throwing, so callers always receive a
        // ChatResponse.
        if (primaryProvider == null) {
            return CompletableFuture.completedFuture(
                    ChatResponse.error("No AI provider configured. Please check your config.yml"));
        }

        // Try primary provider first
        return primaryProvider.sendRequest(request)
                .thenCompose(response -> {
                    // If successful, return the response
                    if (response.isSuccess()) {
                        return CompletableFuture.completedFuture(response);
                    }

                    // If fallback is enabled and primary failed, try fallback
                    if (fallbackEnabled && fallbackProvider != null) {
                        // Only a normally completed, unsuccessful response reaches this point. If
                        // the primary's future completes exceptionally, thenCompose is skipped and
                        // exceptionally() handles it without trying the fallback.
                        plugin.getZaldarenLogger().warn("Primary provider (" +
                                primaryProvider.getProviderName() + ") failed, trying fallback (" +
                                fallbackProvider.getProviderName() + ")");
                        // The same messages and settings are sent to the fallback, with its own
                        // default model in place of the primary's.
                        return fallbackProvider.sendRequest(ChatRequest.builder()
                                        .model(fallbackProvider.getDefaultModel())
                                        .messages(request.getMessages())
                                        .temperature(request.getTemperature())
                                        .maxTokens(request.getMaxTokens())
                                        .build())
                                .thenApply(fallbackResponse -> {
                                    if (fallbackResponse.isSuccess()) {
                                        plugin.getZaldarenLogger().info("Fallback provider succeeded");
                                    } else {
                                        plugin.getZaldarenLogger().warn("Both primary and fallback providers failed!");
                                    }
                                    // The fallback's response replaces the primary's error whether
                                    // it succeeded or not.
                                    return fallbackResponse;
                                });
                    }

                    // No fallback or fallback not enabled, return original error
                    return CompletableFuture.completedFuture(response);
                })
                .exceptionally(throwable -> {
                    // This also catches failures of the fallback future and of the lambda above.
                    // The throwable is usually a CompletionException wrapping the cause, so its
                    // message can include the cause's class name.
                    plugin.getZaldarenLogger().warn("Provider request failed: " + throwable.getMessage());
                    return ChatResponse.error("AI provider error: " + throwable.getMessage());
                });
    }

    /**
     * Gets the primary provider.
     *
     * @return Primary AI provider
     */
    public AIProvider getPrimaryProvider() {
        return primaryProvider;
    }

    /**
     * Gets the fallback provider.
     *
     * @return Fallback AI provider, or null if not configured
     */
    public AIProvider getFallbackProvider() {
        return fallbackProvider;
    }

    /**
     * Checks if fallback is enabled.
     *
     * @return true if fallback is enabled and configured
     */
    public boolean isFallbackEnabled() {
        // Unlike the raw field, this is true only when the flag is set and a fallback actually
        // exists.
        return fallbackEnabled && fallbackProvider != null;
    }

    /**
     * Gets all configured providers.
     *
     * @return List of AI providers
     */
    public List<AIProvider> getAllProviders() {
        // Returns a copy, so callers cannot change the internal list.
        return new ArrayList<>(providers);
    }

    /**
     * Gets the number of configured providers.
     *
     * @return Count of providers
     */
    public int getProviderCount() {
        return providers.size();
    }

    /**
     * Checks if any provider is properly configured.
     *
     * @return true if the primary provider is configured
     */
    public boolean hasProvider() {
        // Only the primary is checked; a configured fallback alone gives false.
        return primaryProvider != null && primaryProvider.isConfigured();
    }

    /**
     * Shuts down all providers.
     */
    public void shutdown() {
        // Only the three known classes get shutdown() called; other AIProvider implementations are
        // skipped. Each call has its own try, so one failure does not stop the rest.
        for (AIProvider provider : providers) {
            try {
                // Call shutdown on the known provider implementations
                if (provider instanceof GroqProvider) {
                    ((GroqProvider) provider).shutdown();
                } else if (provider instanceof OpenAIProvider) {
                    ((OpenAIProvider) provider).shutdown();
                } else if (provider instanceof CustomProvider) {
                    ((CustomProvider) provider).shutdown();
                }
            } catch (Exception e) {
                plugin.getZaldarenLogger().warn("Error shutting down provider " +
                        provider.getProviderName() + ": " + e.getMessage());
            }
        }
        // After this the count is 0, but primaryProvider is still set and sendRequest keeps using
        // it.
        providers.clear();
    }

    /**
     * Gets a summary of configured providers for debugging.
     *
     * @return Summary string
     */
    public String getSummary() {
        if (primaryProvider == null) {
            return "No providers configured";
        }

        StringBuilder summary = new StringBuilder();
        summary.append("Primary: ").append(primaryProvider.getProviderName())
               .append(" (").append(primaryProvider.getDefaultModel()).append(")");

        // A configured fallback is always listed, with a marker showing whether it is enabled.
        if (fallbackProvider != null) {
            summary.append(", Fallback: ").append(fallbackProvider.getProviderName())
                   .append(" (").append(fallbackProvider.getDefaultModel()).append(")");
            if (fallbackEnabled) {
                summary.append(" [ENABLED]");
            } else {
                summary.append(" [DISABLED]");
            }
        }

        return summary.toString();
    }
}
