/*
 * Sends the license key and this server's identity as a JSON POST to the activation endpoint and
 * reports the outcome as a Boolean future. activateAsync builds the body from ServerInfo and the
 * plugin version, sends it with its own HttpClient, and maps the status code and the JSON success
 * flag to true or false. Every path, including request-building and network failures, completes
 * the future with a value rather than exceptionally. A successful activation stamps
 * lastActivationTime, so later calls within 24 hours return true without a request until
 * resetCooldown clears it.
 */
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
 * Handles server activation with the Zaldaren license server.
 * Sends this server's details and reports activation limit errors.
 */
public class ServerActivator {

    private final Zaldaren plugin;
    private final HttpClient httpClient;
    private final Gson gson;
    private final String activationUrl;
    private final ServerInfo serverInfo;
    /**
     * Zero until the first successful activation, so the first call always passes the cooldown
     * check; it is written from the HTTP response callback.
     */
    private long lastActivationTime = 0;
    /**
     * 24*60*60*1000 = 86,400,000 ms, small enough to be computed in int arithmetic before widening
     * to long.
     */
    private static final long ACTIVATION_COOLDOWN_MS = 24 * 60 * 60 * 1000; // 24 hours

    public ServerActivator(Zaldaren plugin, String activationUrl, ServerInfo serverInfo) {
        this.plugin = plugin;
        this.activationUrl = activationUrl;
        this.serverInfo = serverInfo;
        this.gson = new Gson();
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    /**
     * Activate this server with the license key.
     *
     * @param licenseKey The license key to activate
     * @return CompletableFuture that completes when activation is done
     */
    public CompletableFuture<Boolean> activateAsync(String licenseKey) {
        // Check cooldown
        long currentTime = System.currentTimeMillis();
        // With lastActivationTime at 0 the difference is the whole epoch time, far above
        // 86,400,000, so the request goes out; one hour after a success it is 3,600,000, so the
        // call returns early with true as if activation were still valid.
        if (currentTime - lastActivationTime < ACTIVATION_COOLDOWN_MS) {
            plugin.getZaldarenLogger().debug("Server activation on cooldown, skipping");
            return CompletableFuture.completedFuture(true);
        }

        try {
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("licenseKey", licenseKey);
            requestBody.addProperty("serverUuid", serverInfo.getServerUuid());
            requestBody.addProperty("serverName", serverInfo.getServerName());
            requestBody.addProperty("serverIp", serverInfo.getServerIp());
            // The minecraftVersion field is filled from getBukkitVersion, not getMinecraftVersion.
            requestBody.addProperty("minecraftVersion", serverInfo.getBukkitVersion());
            requestBody.addProperty("pluginVersion", plugin.getDescription().getVersion());

            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(activationUrl))
                    .header("Content-Type", "application/json")
                    .header("User-Agent", "Zaldaren/" + plugin.getDescription().getVersion())
                    .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(requestBody)))
                    .timeout(Duration.ofSeconds(15))
                    .build();

            // The mapping below runs when the response arrives, after activateAsync has returned;
            // LicenseManager attaches a callback and does not block on it.
            return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .thenApply(response -> {
                        if (response.statusCode() == 200) {
                            try {
                                JsonObject responseBody = gson.fromJson(response.body(), JsonObject.class);
                                // A missing success field counts as failure.
                                boolean success = responseBody.has("success") && responseBody.get("success").getAsBoolean();

                                if (success) {
                                    // Stores the time captured before sending, so the 24-hour
                                    // window starts when the call began, not when the reply came.
                                    lastActivationTime = currentTime;
                                    plugin.getZaldarenLogger().info("Server activated successfully");

                                    if (responseBody.has("serverId")) {
                                        int serverId = responseBody.get("serverId").getAsInt();
                                        plugin.getZaldarenLogger().debug("Server ID: " + serverId);
                                    }

                                    return true;
                                } else {
                                    String message = responseBody.has("message") ?
                                            responseBody.get("message").getAsString() : "Unknown error";
                                    plugin.getZaldarenLogger().warn("Server activation failed: " + message);
                                    return false;
                                }
                            } catch (Exception e) {
                                plugin.getZaldarenLogger().warn("Failed to parse activation response: " + e.getMessage());
                                return false;
                            }
                        } else if (response.statusCode() == 403) {
                            // Any 403 is reported as the activation limit being reached, whatever
                            // the body says.
                            plugin.getZaldarenLogger().warn("Server activation failed: License activation limit reached");
                            return false;
                        } else {
                            plugin.getZaldarenLogger().warn("Server activation failed with status code: " + response.statusCode());
                            return false;
                        }
                    })
                    .exceptionally(throwable -> {
                        // Connection and timeout failures end here and are logged only at debug
                        // level, unlike the warnings above.
                        plugin.getZaldarenLogger().debug("Server activation request failed: " + throwable.getMessage());
                        return false;
                    });

        } catch (Exception e) {
            // Reached when building the request throws before anything is sent, for example when
            // URI.create rejects a malformed activationUrl.
            plugin.getZaldarenLogger().warn("Failed to create activation request: " + e.getMessage());
            return CompletableFuture.completedFuture(false);
        }
    }

    /**
     * Reset the activation cooldown.
     */
    public void resetCooldown() {
        // Zero makes the next activateAsync pass the cooldown check; LicenseManager.revalidate
        // calls this before validating again.
        this.lastActivationTime = 0;
    }

    /**
     * Shutdown and cleanup resources.
     */
    public void shutdown() {
    }
}
