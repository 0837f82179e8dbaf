/*
 * Posts Discord webhook embeds for AI command runs, moderation actions and critical errors. Each
 * public send method returns at once when disabled. Otherwise it schedules an asynchronous Bukkit
 * task that escapes the text, picks a color and calls sendEmbed, which builds the JSON by hand and
 * POSTs it with one shared HttpClient. Configuration is read at construction and again by reload.
 */
package com.zaldaren.features.max;

import com.zaldaren.Zaldaren;
import com.zaldaren.core.ZaldarenLogger;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;

import org.bukkit.Bukkit;

/**
 * Sends webhook notifications to Discord for important MAX tier events.
 * Supports rich embeds with colors and formatting.
 */
public class DiscordWebhookSender {

    private final Zaldaren plugin;
    private final ZaldarenLogger logger;
    private final HttpClient httpClient;
    private String webhookUrl;
    private boolean enabled;

    public DiscordWebhookSender(Zaldaren plugin) {
        this.plugin = plugin;
        this.logger = plugin.getZaldarenLogger();
        this.httpClient = HttpClient.newHttpClient();
        loadConfiguration();
    }

    /**
     * Load webhook configuration from config.yml
     */
    private void loadConfiguration() {
        this.webhookUrl = plugin.getConfig().getString("webhooks.discord.url", "");
        this.enabled = plugin.getConfig().getBoolean("webhooks.discord.enabled", false);

        // A blank URL forces the sender off, so isEnabled stays false even when the flag is true.
        if (enabled && (webhookUrl == null || webhookUrl.isEmpty())) {
            logger.warn("Discord webhooks enabled but no URL configured");
            enabled = false;
        }

        if (enabled) {
            logger.info("Discord webhooks enabled");
        }
    }

    /**
     * Send a webhook notification for an AI command execution
     */
    public void sendCommandAlert(String playerName, String command, boolean success, boolean dryRun) {
        if (!enabled) {
            return;
        }

        // Run async to avoid blocking server
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // Text is escaped before it goes into the hand-built payload. The timestamp is not
                // escaped because Instant's ISO-8601 form has no quotes or backslashes.
                String title = escapeJson(dryRun ? "🔍 AI Command (Dry Run)" : "⚠️ AI Command Executed");
                String description = escapeJson(String.format(
                        "**Player:** %s\n**Command:** `%s`\n**Status:** %s",
                        playerName,
                        command,
                        success ? "✅ Success" : "❌ Failed"
                ));

                // Dry run takes priority over success, giving orange for a dry run, green for a
                // live success and red for a live failure.
                int color = dryRun ? 0xFFA500 : (success ? 0x00FF00 : 0xFF0000); // Orange, Green, Red
                String timestamp = Instant.now().toString();

                sendEmbed(title, description, color, timestamp);
            } catch (Exception e) {
                logger.error("Failed to send command webhook", e);
            }
        });
    }

    /**
     * Send a webhook notification for a moderation event
     */
    public void sendModerationAlert(String playerName, String severity, String action, String reason) {
        if (!enabled) {
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String title = escapeJson("🚨 Moderation Action");
                String description = escapeJson(String.format(
                        "**Player:** %s\n**Severity:** %s\n**Action:** %s\n**Reason:** %s",
                        playerName,
                        severity,
                        action,
                        reason
                ));

                // A null severity makes toUpperCase throw inside the task, which the catch below
                // logs.
                int color = getColorForSeverity(severity);
                String timestamp = Instant.now().toString();

                sendEmbed(title, description, color, timestamp);
            } catch (Exception e) {
                logger.error("Failed to send moderation webhook", e);
            }
        });
    }

    /**
     * Send a webhook notification for a critical error
     */
    public void sendErrorAlert(String errorTitle, String errorMessage) {
        if (!enabled) {
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                String title = escapeJson("❌ Critical Error");
                String description = escapeJson(String.format(
                        "**Error:** %s\n**Message:** %s",
                        errorTitle,
                        errorMessage
                ));

                // Errors always use red, whatever the message says.
                int color = 0xFF0000; // Red
                String timestamp = Instant.now().toString();

                sendEmbed(title, description, color, timestamp);
            } catch (Exception e) {
                logger.error("Failed to send error webhook", e);
            }
        });
    }

    /**
     * Send an embed to Discord webhook
     */
    private void sendEmbed(String title, String description, int color, String timestamp) throws IOException, InterruptedException {
        // Build simple JSON payload manually
        String payload = String.format(
                "{\"embeds\":[{\"title\":\"%s\",\"description\":\"%s\",\"color\":%d,\"timestamp\":\"%s\"}]}",
                title,
                description,
                color,
                timestamp
        );

        // A malformed URL makes URI.create throw IllegalArgumentException, which each caller's
        // catch-all logs.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(webhookUrl))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload))
                .build();

        // send blocks until Discord answers, which is why every caller runs this inside an
        // asynchronous task.
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        // Both 204 and 200 count as success. Any other status is only logged with the response
        // body and never thrown.
        if (response.statusCode() != 204 && response.statusCode() != 200) {
            logger.warn("Discord webhook returned status " + response.statusCode() + ": " + response.body());
        }
    }

    /**
     * Escape special characters in JSON strings
     */
    private String escapeJson(String str) {
        // Backslashes are replaced first so the backslashes added by later replacements are not
        // doubled. For example, a"b becomes a\"b. Other control characters pass through unchanged.
        return str.replace("\\", "\\\\")
                  .replace("\"", "\\\"")
                  .replace("\n", "\\n")
                  .replace("\r", "\\r")
                  .replace("\t", "\\t");
    }

    /**
     * Get color for severity level
     */
    private int getColorForSeverity(String severity) {
        // Matching ignores case, so "high" maps to orange red. Unknown levels get gray.
        return switch (severity.toUpperCase()) {
            case "LOW" -> 0xFFFF00; // Yellow
            case "MEDIUM" -> 0xFFA500; // Orange
            case "HIGH" -> 0xFF4500; // Orange red
            case "CRITICAL" -> 0xFF0000; // Red
            default -> 0x808080; // Gray
        };
    }

    /**
     * Reload configuration
     */
    public void reload() {
        // Rereads the URL and flag, so webhooks can be switched on or off without recreating the
        // sender.
        loadConfiguration();
    }

    /**
     * Check if webhooks are enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
}
