package com.zaldaren.core;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zaldaren.Zaldaren;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/**
 * Validates license keys online against the Zaldaren license server.
 * Features async operation, response caching, and error handling.
 */
public class LicenseValidator {

    private final Zaldaren plugin;
    private final HttpClient httpClient;
    private final Gson gson;
    private final String validationUrl;
    /**
     * The cache holds one response for one key. Only HTTP 200 responses with a parseable body are
     * cached, including those with valid=false, so error responses are retried on the next call.
     */
    private LicenseResponse cachedResponse;
    private String cachedLicenseKey;
    private long cacheTimestamp;
    /**
     * 3,600,000 ms.
     */
    private static final long CACHE_DURATION_MS = 60 * 60 * 1000; // 1 hour

    public LicenseValidator(Zaldaren plugin, String validationUrl) {
        this.plugin = plugin;
        this.validationUrl = validationUrl;
        this.gson = new Gson();
        // The 10-second connect timeout applies per connection, and each request also has its own
        // 15-second timeout. LicenseManager additionally bounds its wait to 15 seconds.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    /**
     * Validates a license key asynchronously.
     *
     * @param licenseKey The license key to validate
     * @return CompletableFuture containing the validation response
     */
    public CompletableFuture<LicenseResponse> validateAsync(String licenseKey) {
        // Check cache first
        if (isCacheValid(licenseKey)) {
            plugin.getZaldarenLogger().info("Using cached license validation result");
            // The same cached instance is handed out on every hit within the hour.
            return CompletableFuture.completedFuture(cachedResponse);
        }

        try {
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("licenseKey", licenseKey);

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(validationUrl))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "Zaldaren/" + plugin.getDescription().getVersion())
                    .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(requestBody)))
                    .timeout(Duration.ofSeconds(15))
                    .build();

            // Non-200 status codes, parse errors and network failures all become an invalid BASIC
            // response. This future therefore completes normally in every one of these cases.
            return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenApply(response -> {
                        if (response.statusCode() == 200) {
                            try {
                                LicenseResponse licenseResponse = gson.fromJson(response.body(), LicenseResponse.class);

                                // Cache the response
                                cacheResponse(licenseKey, licenseResponse);

                                return licenseResponse;
                            } catch (Exception e) {
                                plugin.getZaldarenLogger().warn("Failed to parse license validation response: " + e.getMessage());
                                return createErrorResponse("Invalid response format");
                            }
                        } else {
                            plugin.getZaldarenLogger().warn("License validation failed with status code: " + response.statusCode());
                            return createErrorResponse("Server returned error: " + response.statusCode());
                        }
                    })
                    .exceptionally(throwable -> {
                        plugin.getZaldarenLogger().warn("License validation request failed: " + throwable.getMessage());
                        return createErrorResponse("Network error: " + throwable.getMessage());
                    });

        } catch (Exception e) {
            // A malformed validation URL fails here, before any request is sent, and is returned
            // as an already completed error response.
            plugin.getZaldarenLogger().warn("Failed to create license validation request: " + e.getMessage());
            return CompletableFuture.completedFuture(createErrorResponse("Failed to create request"));
        }
    }

    /**
     * Validates a license key synchronously (blocks until complete).
     * Use sparingly, prefer async validation.
     *
     * @param licenseKey The license key to validate
     * @return The validation response
     */
    public LicenseResponse validateSync(String licenseKey) {
        try {
            // There is no explicit wait limit here. The wait is bounded only by the connect and
            // request timeouts of the client.
            return validateAsync(licenseKey).get();
        } catch (Exception e) {
            plugin.getZaldarenLogger().warn("Synchronous license validation failed: " + e.getMessage());
            return createErrorResponse("Validation timeout");
        }
    }

    /**
     * Check if the cached response is still valid.
     *
     * @param licenseKey The license key to check
     * @return true if cache is valid
     */
    private boolean isCacheValid(String licenseKey) {
        if (cachedResponse == null || cachedLicenseKey == null) {
            return false;
        }

        // A different key is a cache miss, so one validator never returns another key's result.
        if (!cachedLicenseKey.equals(licenseKey)) {
            return false;
        }

        long currentTime = System.currentTimeMillis();
        // The entry expires after exactly one hour. For example, an entry cached at time t is
        // still a hit at t + 3,599,999 ms and a miss at t + 3,600,000 ms.
        return (currentTime - cacheTimestamp) < CACHE_DURATION_MS;
    }

    /**
     * Cache a validation response.
     *
     * @param licenseKey The license key
     * @param response The validation response
     */
    private void cacheResponse(String licenseKey, LicenseResponse response) {
        this.cachedLicenseKey = licenseKey;
        this.cachedResponse = response;
        this.cacheTimestamp = System.currentTimeMillis();
    }

    /**
     * Clear the cached validation response.
     */
    public void clearCache() {
        this.cachedLicenseKey = null;
        this.cachedResponse = null;
        this.cacheTimestamp = 0;
    }

    /**
     * Create an error response for fallback purposes.
     *
     * @param message Error message
     * @return LicenseResponse with invalid state
     */
    private LicenseResponse createErrorResponse(String message) {
        // Error responses always carry valid=false and the tier string "BASIC".
        LicenseResponse response = new LicenseResponse();
        response.setValid(false);
        response.setTier("BASIC");
        response.setMessage(message);
        return response;
    }

    /**
     * Shutdown and cleanup resources.
     */
    public void shutdown() {
        clearCache();
    }
}
