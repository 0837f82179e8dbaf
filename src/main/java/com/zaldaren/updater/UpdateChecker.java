/*
 * Fetches a JSON version record from the configured URL, caches the parsed result and the time of
 * the check, can download the newer jar into an "updates" folder beside the plugin's data folder,
 * and tells operators about it when they join. checkForUpdatesAsync is the single fetch path:
 * checkForUpdatesSync blocks on it, and performPeriodicCheck gates it behind the config flag and
 * the 24-hour interval, then chains an optional download. The field latestUpdate, written by the
 * fetch callback, is the shared state that downloadUpdateAsync, isUpdateAvailable and the join
 * handler read, so download and notification do nothing until a fetch has succeeded. Failures are
 * logged and turned into a fallback response rather than thrown.
 */
package com.zaldaren.updater;

import com.google.gson.Gson;
import com.zaldaren.Zaldaren;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Update Checker
 * 
 * Checks the configured update URL for plugin updates,
 * at most once a day, and notifies operators on join
 */
public class UpdateChecker implements Listener {
    
    private final Zaldaren plugin;
    private final HttpClient httpClient;
    private final Gson gson;
    private final String updateUrl;
    private final String currentVersion;
    
    /**
     * Stays null until a 200 response parses. While it is null, isUpdateAvailable returns false
     * and downloadUpdateAsync returns false at once.
     */
    private UpdateResponse latestUpdate;
    /**
     * Starts at zero, so the first shouldCheck call passes. It is set only after a successful
     * parse, so a failed check leaves it unchanged and the next periodic call tries again.
     */
    private long lastCheckTime = 0;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long CHECK_INTERVAL_MS = 86400000; // 24 hours
    
    /**
     * Create update checker
     * 
     * @param plugin Plugin instance
     * @param updateUrl URL to check for updates
     */
    public UpdateChecker(Zaldaren plugin, String updateUrl) {
        this.plugin = plugin;
        this.updateUrl = updateUrl;
        this.currentVersion = plugin.getDescription().getVersion();
        this.gson = new Gson();
        // The 10-second connect timeout applies to both the version request and the download. Each
        // request also sets its own overall timeout.
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();
        
        // Register listener for operator join notifications
        if (plugin.getConfigManager().isUpdateNotifyOps()) {
            // Registered only if notification is on at construction. onPlayerJoin still re-reads
            // the flag on every join.
            Bukkit.getPluginManager().registerEvents(this, plugin);
        }
    }
    
    /**
     * Check for updates asynchronously
     * 
     * @return CompletableFuture with update response
     */
    public CompletableFuture<UpdateResponse> checkForUpdatesAsync() {
        try {
            // A malformed updateUrl makes URI.create throw here, before any future exists. The
            // outer catch turns that into an already-completed fallback future.
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(updateUrl))
                .header("User-Agent", "Zaldaren/" + currentVersion)
                .GET()
                .timeout(Duration.ofSeconds(10))
                .build();
            
            return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> {
                    // The client is built without a redirect policy, so a 3xx answer lands in the
                    // non-200 branch along with every other status.
                    if (response.statusCode() == 200) {
                        try {
                            UpdateResponse updateResponse = gson.fromJson(response.body(), UpdateResponse.class);
                            
                            // Store latest update
                            this.latestUpdate = updateResponse;
                            // This is the only place the check time advances. Non-200 statuses,
                            // parse errors and transport failures never reach it.
                            this.lastCheckTime = System.currentTimeMillis();
                            
                            // Log if update available
                            if (updateResponse.isUpdateAvailable(currentVersion)) {
                                plugin.getZaldarenLogger().warn("Update available: v" + updateResponse.getLatestVersion() + 
                                    " (current: v" + currentVersion + ")");
                                
                                if (updateResponse.isCritical()) {
                                    plugin.getZaldarenLogger().warn("This is a CRITICAL update! Please update as soon as possible.");
                                }
                            } else {
                                plugin.getZaldarenLogger().info("Plugin is up to date (v" + currentVersion + ")");
                            }
                            
                            return updateResponse;
                            
                        } catch (Exception e) {
                            plugin.getZaldarenLogger().warn("Failed to parse update response: " + e.getMessage());
                            return createErrorResponse();
                        }
                    } else {
                        plugin.getZaldarenLogger().warn("Update check failed with status code: " + response.statusCode());
                        return createErrorResponse();
                    }
                })
                .exceptionally(throwable -> {
                    plugin.getZaldarenLogger().warn("Update check failed: " + throwable.getMessage());
                    return createErrorResponse();
                });
                
        } catch (Exception e) {
            plugin.getZaldarenLogger().warn("Failed to create update check request: " + e.getMessage());
            return CompletableFuture.completedFuture(createErrorResponse());
        }
    }
    
    /**
     * Check for updates synchronously (blocks thread)
     * 
     * @return Update response
     */
    public UpdateResponse checkForUpdatesSync() {
        try {
            // Fetch errors already resolve to a fallback inside the future, so this catch mainly
            // sees interruption of the waiting thread.
            return checkForUpdatesAsync().get();
        } catch (Exception e) {
            plugin.getZaldarenLogger().warn("Synchronous update check failed: " + e.getMessage());
            return createErrorResponse();
        }
    }
    
    /**
     * Download update file
     * 
     * @return CompletableFuture with download success status
     */
    public CompletableFuture<Boolean> downloadUpdateAsync() {
        // Works only from the cached latestUpdate and never fetches on its own, so a successful
        // checkForUpdatesAsync must come first.
        if (latestUpdate == null || !latestUpdate.isUpdateAvailable(currentVersion)) {
            return CompletableFuture.completedFuture(false);
        }
        
        String downloadUrl = latestUpdate.getDownloadUrl();
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            plugin.getZaldarenLogger().warn("No download URL available for update");
            return CompletableFuture.completedFuture(false);
        }
        
        // supplyAsync without an executor runs on the common ForkJoinPool, which keeps the
        // blocking send and file copy below off the caller's thread.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // Create updates directory
                File updatesFolder = new File(plugin.getDataFolder().getParentFile(), "updates");
                if (!updatesFolder.exists()) {
                    updatesFolder.mkdirs();
                }
                
                // Download file
                String fileName = "zaldaren-" + latestUpdate.getLatestVersion() + ".jar";
                File outputFile = new File(updatesFolder, fileName);
                // Canonical paths resolve "..", so a version containing path separators can move
                // the file out of the folder. For version 1.2.0 the file zaldaren-1.2.0.jar has
                // updates as its parent and passes. A version that climbs out with ".." resolves
                // elsewhere and is rejected.
                if (!isDirectChildOf(updatesFolder, outputFile)) {
                    plugin.getZaldarenLogger().warn("Invalid update version for file name: " + latestUpdate.getLatestVersion());
                    return false;
                }
                
                plugin.getZaldarenLogger().info("Downloading update to: " + outputFile.getPath());
                
                HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(downloadUrl))
                    .GET()
                    .timeout(Duration.ofMinutes(5))
                    .build();
                
                // Blocks this pool thread for the synchronous send, with a request timeout of up
                // to 5 minutes.
                HttpResponse<InputStream> response = httpClient.send(
                    request,
                    HttpResponse.BodyHandlers.ofInputStream()
                );
                
                if (response.statusCode() == 200) {
                    // Try-with-resources closes all three streams in reverse order, even when the
                    // transfer throws. FileOutputStream truncates any existing file of the same
                    // name.
                    try (InputStream in = response.body();
                         ReadableByteChannel rbc = Channels.newChannel(in);
                         FileOutputStream fos = new FileOutputStream(outputFile)) {
                        
                        // The source channel is blocking, so a count of Long.MAX_VALUE copies
                        // until the download stream ends.
                        fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
                    }
                    
                    plugin.getZaldarenLogger().info("Update downloaded successfully!");
                    plugin.getZaldarenLogger().info("Restart your server to apply the update.");
                    return true;
                } else {
                    plugin.getZaldarenLogger().warn("Download failed with status code: " + response.statusCode());
                    return false;
                }
                
            } catch (Exception e) {
                plugin.getZaldarenLogger().warn("Failed to download update: " + e.getMessage());
                return false;
            }
        });
    }
    
    /**
     * Get latest update information
     * 
     * @return Latest update response or null
     */
    public UpdateResponse getLatestUpdate() {
        return latestUpdate;
    }
    
    /**
     * Check if update is available
     * 
     * @return True if newer version available
     */
    public boolean isUpdateAvailable() {
        // The null check keeps this false before any successful fetch.
        return latestUpdate != null && latestUpdate.isUpdateAvailable(currentVersion);
    }
    
    /**
     * Get current version
     * 
     * @return Current plugin version
     */
    public String getCurrentVersion() {
        return currentVersion;
    }
    
    /**
     * Check if enough time has passed since last check
     * 
     * @return True if should check for updates
     */
    public boolean shouldCheck() {
        long now = System.currentTimeMillis();
        // Example: with lastCheckTime at 0, the difference is far above 86,400,000, so the result
        // is true. After a success at time T, the result is false until T + 86,400,000.
        return (now - lastCheckTime) >= CHECK_INTERVAL_MS;
    }
    
    /**
     * Periodic update check task
     */
    public void performPeriodicCheck() {
        if (!plugin.getConfigManager().isUpdateCheckEnabled()) {
            return;
        }
        
        if (!shouldCheck()) {
            return;
        }
        
        // Never sees an exception, because checkForUpdatesAsync already maps failures to a
        // fallback. The download's future is discarded, so its outcome shows only in the log.
        checkForUpdatesAsync().thenAccept(response -> {
            if (response.isUpdateAvailable(currentVersion)) {
                // Auto-download if enabled
                if (plugin.getConfigManager().isUpdateAutoDownload()) {
                    downloadUpdateAsync();
                }
            }
        });
    }
    
    /**
     * Notify operators on join if update available
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // Only notify operators
        if (!player.isOp()) {
            return;
        }
        
        // Check if notifications enabled
        if (!plugin.getConfigManager().isUpdateNotifyOps()) {
            return;
        }
        
        // Check if update available
        if (!isUpdateAvailable()) {
            return;
        }
        
        // Send notification after short delay
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            String prefix = plugin.getConfigManager().getPrefix();
            
            player.sendMessage(prefix + " §aUpdate available: §fv" + latestUpdate.getLatestVersion() + 
                " §7(current: v" + currentVersion + ")");
            
            if (latestUpdate.isCritical()) {
                player.sendMessage(prefix + " §c⚠ This is a CRITICAL update!");
            }
            
            player.sendMessage(prefix + " §7Use §f/zaldaren update info §7for details");
            
        }, 60L); // 3 seconds delay
    }
    
    /**
     * Check that a file resolves to a direct child of the given folder
     */
    private static boolean isDirectChildOf(File folder, File file) throws IOException {
        // getCanonicalFile can throw IOException. The exception propagates to the download's
        // catch, which returns false.
        Path base = folder.getCanonicalFile().toPath();
        Path target = file.getCanonicalFile().toPath();
        return base.equals(target.getParent());
    }
    
    /**
     * Create error response
     */
    private UpdateResponse createErrorResponse() {
        // Fallback for every failure path. It is never stored in latestUpdate, so a failed check
        // leaves the previous cached result in place. It carries the running version as its latest
        // version.
        UpdateResponse response = new UpdateResponse();
        response.setLatestVersion(currentVersion);
        return response;
    }
    
    /**
     * Shutdown update checker
     */
    public void shutdown() {
        // HttpClient doesn't need explicit shutdown
    }
}
