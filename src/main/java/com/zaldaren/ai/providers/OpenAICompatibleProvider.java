package com.zaldaren.ai.providers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zaldaren.Zaldaren;
import com.zaldaren.ai.AIProvider;
import com.zaldaren.ai.models.ChatMessage;
import com.zaldaren.ai.models.ChatRequest;
import com.zaldaren.ai.models.ChatResponse;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Shared code of the providers that speak the OpenAI Chat Completions API
 * ({@code POST <base>/chat/completions}). Subclasses only supply their name, base URL, default model
 * and key format.
 *
 * Requests run asynchronously on the HTTP client's own threads. The returned future always
 * completes normally: an HTTP status outside 2xx, a network failure or an unreadable body becomes
 * {@link ChatResponse#error}, which is what ProviderManager needs to try its fallback.
 */
abstract class OpenAICompatibleProvider implements AIProvider {

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(60);
    private static final String CHAT_COMPLETIONS_PATH = "/chat/completions";

    protected final Zaldaren plugin;
    private final String providerName;
    private final String apiKey;
    private final String model;
    private final String fallbackModel;
    private final String endpoint;
    private final Map<String, String> extraHeaders;
    private final Gson gson = new Gson();
    /** Null once shut down. */
    private volatile HttpClient httpClient;

    /**
     * @param baseUrl       API base, e.g. "https://api.openai.com/v1"; a URL that already ends in
     *                      "/chat/completions" is used as it is
     * @param model         configured model; null or blank means fallbackModel
     * @param extraHeaders  headers added to every request, may be null; they replace the
     *                      default ones of the same name (so "Authorization" can be overridden)
     */
    OpenAICompatibleProvider(Zaldaren plugin, String providerName, String baseUrl, String apiKey,
                             String model, String fallbackModel, Map<String, String> extraHeaders) {
        this.plugin = plugin;
        this.providerName = providerName;
        this.apiKey = apiKey != null ? apiKey.trim() : null;
        this.model = model != null && !model.isBlank() ? model.trim() : null;
        this.fallbackModel = fallbackModel;
        this.endpoint = toEndpoint(baseUrl);
        this.extraHeaders = extraHeaders != null ? extraHeaders : Map.of();
        this.httpClient = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();
    }

    /**
     * The base URL from {@code api.base_url} in config.yml, or defaultUrl when the key is unset or
     * empty. It lets Groq and OpenAI be pointed at a proxy or a local stand-in.
     */
    static String configuredBaseUrl(Zaldaren plugin, String defaultUrl) {
        String configured = plugin.getConfig().getString("api.base_url", defaultUrl);
        return configured == null || configured.isBlank() ? defaultUrl : configured.trim();
    }

    /**
     * True when the key starts with prefix, has something after it and holds no whitespace.
     */
    static boolean hasKeyFormat(String apiKey, String prefix) {
        return apiKey != null
                && apiKey.startsWith(prefix)
                && apiKey.length() > prefix.length()
                && apiKey.chars().noneMatch(Character::isWhitespace);
    }

    @Override
    public String getProviderName() {
        return providerName;
    }

    /**
     * Configured when there is a base URL and the key passes validateApiKey.
     */
    @Override
    public boolean isConfigured() {
        return endpoint != null && validateApiKey(apiKey);
    }

    @Override
    public String getDefaultModel() {
        return model != null ? model : fallbackModel;
    }

    @Override
    public CompletableFuture<ChatResponse> sendRequest(ChatRequest request) {
        HttpClient client = httpClient;
        if (client == null) {
            return CompletableFuture.completedFuture(ChatResponse.error(providerName + " provider has been shut down"));
        }
        String requestModel = request.getModel() != null && !request.getModel().isBlank()
                ? request.getModel() : getDefaultModel();
        try {
            return client.sendAsync(buildHttpRequest(request, requestModel),
                            HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                    .handle((response, failure) -> failure != null
                            ? failureResponse(failure) : readResponse(response, requestModel));
        } catch (RuntimeException e) {
            return CompletableFuture.completedFuture(failureResponse(e));
        }
    }

    /**
     * Stops new requests; they are answered with an error response. Requests already sent finish
     * normally. (Java 17's HttpClient has no close(); its threads end once it is unreachable.)
     */
    public void shutdown() {
        httpClient = null;
    }

    private HttpRequest buildHttpRequest(ChatRequest request, String requestModel) {
        JsonArray messages = new JsonArray();
        for (ChatMessage message : request.getMessages()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("role", message.getRole());
            entry.addProperty("content", message.getContent());
            messages.add(entry);
        }

        JsonObject body = new JsonObject();
        body.addProperty("model", requestModel);
        body.add("messages", messages);
        body.addProperty("temperature", request.getTemperature());
        body.addProperty("max_tokens", request.getMaxTokens());

        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(endpoint))
                .timeout(REQUEST_TIMEOUT)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .header("User-Agent", "Zaldaren/" + plugin.getDescription().getVersion());
        if (apiKey != null && !apiKey.isEmpty()) {
            builder.header("Authorization", "Bearer " + apiKey);
        }
        for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
            builder.setHeader(header.getKey(), header.getValue());
        }
        return builder.POST(HttpRequest.BodyPublishers.ofString(gson.toJson(body), StandardCharsets.UTF_8)).build();
    }

    private ChatResponse readResponse(HttpResponse<String> response, String requestModel) {
        int status = response.statusCode();
        if (status < 200 || status >= 300) {
            plugin.getZaldarenLogger().debug(providerName + " API returned HTTP " + status);
            return ChatResponse.error(providerName + " API error " + status);
        }
        try {
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            String content = json.getAsJsonArray("choices").get(0).getAsJsonObject()
                    .getAsJsonObject("message").get("content").getAsString();
            JsonObject usage = json.getAsJsonObject("usage");
            int promptTokens = usage != null ? usage.get("prompt_tokens").getAsInt() : 0;
            int completionTokens = usage != null ? usage.get("completion_tokens").getAsInt() : 0;
            int totalTokens = usage != null ? usage.get("total_tokens").getAsInt() : 0;
            String answerModel = json.has("model") ? json.get("model").getAsString() : requestModel;
            return ChatResponse.success(content.strip(), answerModel, promptTokens, completionTokens, totalTokens);
        } catch (RuntimeException e) {
            return ChatResponse.error("Could not read " + providerName + " response: " + e.getMessage());
        }
    }

    private ChatResponse failureResponse(Throwable failure) {
        Throwable cause = failure instanceof CompletionException && failure.getCause() != null ? failure.getCause() : failure;
        plugin.getZaldarenLogger().debug(providerName + " request failed: " + cause);
        return ChatResponse.error(providerName + " request failed: " + cause);
    }

    /**
     * The chat completions URL for baseUrl, or null when there is none.
     */
    private static String toEndpoint(String baseUrl) {
        if (baseUrl == null || baseUrl.isBlank()) {
            return null;
        }
        String url = baseUrl.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url.endsWith(CHAT_COMPLETIONS_PATH) ? url : url + CHAT_COMPLETIONS_PATH;
    }
}
