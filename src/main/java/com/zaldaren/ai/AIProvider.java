package com.zaldaren.ai;

import com.zaldaren.ai.models.ChatRequest;
import com.zaldaren.ai.models.ChatResponse;

import java.util.concurrent.CompletableFuture;

/**
 * Interface for AI providers (Groq, OpenAI, etc.).
 * Each provider must implement this interface.
 */
public interface AIProvider {

    /**
     * Sends a chat completion request to the AI provider.
     *
     * @param request The chat request containing messages and parameters
     * @return CompletableFuture with the AI response
     */
    CompletableFuture<ChatResponse> sendRequest(ChatRequest request);

    /**
     * Gets the name of this provider.
     *
     * @return Provider name (e.g., "Groq", "OpenAI")
     */
    String getProviderName();

    /**
     * Checks if the provider is properly configured.
     *
     * @return true if configured correctly
     */
    boolean isConfigured();

    /**
     * Gets the default model for this provider.
     *
     * @return Default model name
     */
    String getDefaultModel();

    /**
     * Validates the API key format for this provider.
     *
     * @param apiKey The API key to validate
     * @return true if the format is valid
     */
    boolean validateApiKey(String apiKey);
}
