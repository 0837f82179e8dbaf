package com.zaldaren.ai.providers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zaldaren.Zaldaren;
import com.zaldaren.ai.AIProvider;
import com.zaldaren.ai.models.ChatMessage;
import com.zaldaren.ai.models.ChatRequest;
import com.zaldaren.ai.models.ChatResponse;

import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

/**
 * Shared code of the providers that speak the OpenAI Chat Completions API
 * ({@code POST <base>/chat/completions}). Subclasses only supply their name, base URL, default model
 * and key format.
 *
 * Requests run asynchronously on the HTTP client's own threads. The returned future always
 * completes normally: any HTTP, network or parse failure becomes {@link ChatResponse#error}, which
 * is what ProviderManager needs to try its fallback.
 */
abstract class OpenAICompatibleProvider implements AIProvider {

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(60);
    private static final String CHAT_COMPLETIONS_PATH = "/chat/completions";
    /** Headers java.net.http refuses to set; a configured one would fail every request. */
    private static final Set<String> RESTRICTED_HEADERS = Set.of("connection", "content-length", "expect", "host", "upgrade");

    protected final Zaldaren plugin;
    private final String providerName;
    private final String apiKey;
    private final String model;
    private final String fallbackModel;
    private final URI endpoint;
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
        this.extraHeaders = filterHeaders(extraHeaders);
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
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
     * Configured when the endpoint is a valid http(s) URL and the key passes validateApiKey.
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
        if (endpoint == null) {
            return CompletableFuture.completedFuture(ChatResponse.error(providerName + " provider has no valid base URL"));
        }

        final String requestModel;
        final HttpRequest httpRequest;
        try {
            requestModel = request.getModel() != null && !request.getModel().isBlank()
                    ? request.getModel() : getDefaultModel();
            httpRequest = buildHttpRequest(request, requestModel);
        } catch (RuntimeException e) {
            return CompletableFuture.completedFuture(
                    ChatResponse.error("Could not build " + providerName + " request: " + e.getMessage()));
        }

        try {
            return client.sendAsync(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                    .handle((response, failure) -> {
                        if (failure != null) {
                            return failureResponse(failure);
                        }
                        return readResponse(response, requestModel);
                    });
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

        HttpRequest.Builder builder = HttpRequest.newBuilder(endpoint)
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
        try {
            int status = response.statusCode();
            String body = response.body();
            if (status < 200 || status >= 300) {
                String message = errorMessage(body);
                plugin.getZaldarenLogger().debug(providerName + " API returned HTTP " + status);
                return ChatResponse.error(providerName + " API error " + status
                        + (message != null ? ": " + message : ""));
            }

            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            JsonArray choices = json.has("choices") && json.get("choices").isJsonArray()
                    ? json.getAsJsonArray("choices") : null;
            if (choices == null || choices.isEmpty()) {
                return ChatResponse.error(providerName + " returned no choices");
            }
            JsonObject message = choices.get(0).getAsJsonObject().getAsJsonObject("message");
            String content = message != null ? stringOrNull(message.get("content")) : null;
            if (content == null || content.isBlank()) {
                return ChatResponse.error(providerName + " returned an empty answer");
            }

            String answerModel = stringOrNull(json.get("model"));
            int promptTokens = 0;
            int completionTokens = 0;
            int totalTokens = 0;
            JsonElement usageElement = json.get("usage");
            if (usageElement != null && usageElement.isJsonObject()) {
                JsonObject usage = usageElement.getAsJsonObject();
                promptTokens = intOrZero(usage.get("prompt_tokens"));
                completionTokens = intOrZero(usage.get("completion_tokens"));
                totalTokens = usage.has("total_tokens")
                        ? intOrZero(usage.get("total_tokens")) : promptTokens + completionTokens;
            }

            return ChatResponse.success(content.strip(), answerModel != null ? answerModel : requestModel,
                    promptTokens, completionTokens, totalTokens);
        } catch (JsonParseException e) {
            return ChatResponse.error(providerName + " returned a response that is not valid JSON");
        } catch (RuntimeException e) {
            return ChatResponse.error("Could not read " + providerName + " response: " + e.getMessage());
        }
    }

    /**
     * The message of an OpenAI-style error body ({"error": {"message": ...}}, or "error" as a
     * plain string), or null when the body has none.
     */
    private static String errorMessage(String body) {
        try {
            JsonElement parsed = JsonParser.parseString(body);
            if (!parsed.isJsonObject()) {
                return null;
            }
            JsonElement error = parsed.getAsJsonObject().get("error");
            if (error == null || error.isJsonNull()) {
                return stringOrNull(parsed.getAsJsonObject().get("message"));
            }
            if (error.isJsonObject()) {
                return stringOrNull(error.getAsJsonObject().get("message"));
            }
            return stringOrNull(error);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private ChatResponse failureResponse(Throwable failure) {
        Throwable cause = failure;
        while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null) {
            cause = cause.getCause();
        }
        plugin.getZaldarenLogger().debug(providerName + " request failed: " + cause);
        if (cause instanceof HttpTimeoutException) {
            return ChatResponse.error(providerName + " request timed out");
        }
        if (cause instanceof ConnectException) {
            return ChatResponse.error("Could not connect to " + providerName + " API"
                    + (cause.getMessage() != null ? ": " + cause.getMessage() : ""));
        }
        return ChatResponse.error(providerName + " request failed: "
                + (cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName()));
    }

    private static String stringOrNull(JsonElement element) {
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static int intOrZero(JsonElement element) {
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()
                ? element.getAsInt() : 0;
    }

    /**
     * The chat completions URL for baseUrl, or null (with a warning) when it is not an absolute
     * http(s) URL.
     */
    private URI toEndpoint(String baseUrl) {
        if (baseUrl == null || baseUrl.isBlank()) {
            return null;
        }
        String url = baseUrl.trim();
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (!url.endsWith(CHAT_COMPLETIONS_PATH)) {
            url = url + CHAT_COMPLETIONS_PATH;
        }
        try {
            URI uri = URI.create(url);
            String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase(Locale.ROOT) : "";
            if ((scheme.equals("http") || scheme.equals("https")) && uri.getHost() != null) {
                return uri;
            }
        } catch (IllegalArgumentException ignored) {
            // reported below
        }
        plugin.getZaldarenLogger().warn(providerName + " provider: invalid base URL '" + baseUrl
                + "' (expected http(s)://host/...)");
        return null;
    }

    /**
     * Copies the configured headers, leaving out null entries and headers HttpClient cannot set.
     */
    private Map<String, String> filterHeaders(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // Maps read from YAML are unchecked, so a value may not really be a String.
            Object name = header.getKey();
            Object value = header.getValue();
            if (name == null || value == null || name.toString().isBlank()) {
                continue;
            }
            if (RESTRICTED_HEADERS.contains(name.toString().trim().toLowerCase(Locale.ROOT))) {
                plugin.getZaldarenLogger().warn(providerName + " provider: header '" + name + "' cannot be set, ignored");
                continue;
            }
            result.put(name.toString().trim(), value.toString());
        }
        return result;
    }
}
