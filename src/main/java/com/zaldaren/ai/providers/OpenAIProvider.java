/*
 * Sets up the shared OpenAI-compatible client for OpenAI. It uses api.base_url or OpenAI's
 * endpoint, gpt-4o-mini when no model is configured, and an "sk-" prefix check on the key.
 */
package com.zaldaren.ai.providers;

import com.zaldaren.Zaldaren;

/**
 * OpenAI's Chat Completions API. Keys start with "sk-" (this includes "sk-proj-" keys).
 */
public class OpenAIProvider extends OpenAICompatibleProvider {

    private static final String DEFAULT_BASE_URL = "https://api.openai.com/v1";
    private static final String DEFAULT_MODEL = "gpt-4o-mini";

    public OpenAIProvider(Zaldaren plugin, String apiKey, String model) {
        super(plugin, "OpenAI", configuredBaseUrl(plugin, DEFAULT_BASE_URL), apiKey, model, DEFAULT_MODEL, null);
    }

    @Override
    public boolean validateApiKey(String apiKey) {
        // A null key, a bare "sk-" or a key holding whitespace fails this check, which makes
        // isConfigured false.
        return hasKeyFormat(apiKey, "sk-");
    }
}
