/*
 * Sets up the shared OpenAI-compatible client for Groq. It uses api.base_url or Groq's own
 * endpoint, a small Llama model when none is configured, and a "gsk_" key check.
 */
package com.zaldaren.ai.providers;

import com.zaldaren.Zaldaren;

/**
 * Groq's OpenAI-compatible API. Keys start with "gsk_".
 */
public class GroqProvider extends OpenAICompatibleProvider {

    private static final String DEFAULT_BASE_URL = "https://api.groq.com/openai/v1";
    private static final String DEFAULT_MODEL = "llama-3.1-8b-instant";

    public GroqProvider(Zaldaren plugin, String apiKey, String model) {
        super(plugin, "Groq", configuredBaseUrl(plugin, DEFAULT_BASE_URL), apiKey, model, DEFAULT_MODEL, null);
    }

    @Override
    public boolean validateApiKey(String apiKey) {
        // A null key, a bare "gsk_" or a key holding whitespace fails this check, which leaves
        // isConfigured false.
        return hasKeyFormat(apiKey, "gsk_");
    }
}
