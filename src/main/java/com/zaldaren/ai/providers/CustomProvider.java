package com.zaldaren.ai.providers;

import com.zaldaren.Zaldaren;

import java.util.Map;

/**
 * Any OpenAI-compatible Chat Completions server (LM Studio, vLLM, OpenRouter, a proxy, ...),
 * given by its base URL and optional extra headers.
 */
public class CustomProvider extends OpenAICompatibleProvider {

    private static final String DEFAULT_NAME = "Custom";
    /** Sent when no model is configured; many single-model servers ignore the name. */
    private static final String DEFAULT_MODEL = "gpt-4o-mini";

    /**
     * @param name    display name, null or blank gives "Custom"
     * @param headers extra request headers, may be null
     */
    public CustomProvider(Zaldaren plugin, String name, String baseUrl, String apiKey, String model,
                          Map<String, String> headers) {
        super(plugin, name != null && !name.isBlank() ? name.trim() : DEFAULT_NAME, baseUrl, apiKey, model,
                DEFAULT_MODEL, headers);
    }

    /**
     * Custom servers use any key format, and some need none.
     */
    @Override
    public boolean validateApiKey(String apiKey) {
        return true;
    }
}
