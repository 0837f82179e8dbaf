package com.zaldaren.ratelimit;

import com.zaldaren.Zaldaren;
import com.zaldaren.core.ZaldarenLogger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Rate Limiting Manager - Prevents message spam and abuse
 * 
 * Protection Layers:
 * 1. Cooldown - Minimum time between messages (anti-spam)
 * 2. Sliding Window - Maximum messages per time period (anti-abuse)
 * 3. Operator Bypass - Optional exemption for trusted player
 * 
 * What Rate Limiting Protects Against:
 * - Players spamming messages
 * - Accidental rapid-fire messages
 */
public class RateLimitManager {
    
    private final Zaldaren plugin;
    private final ZaldarenLogger logger;
    
    // Configuration
    private final boolean enabled;
    private final int cooldownSeconds;
    private final int maxRequestsPerMinute;
    private final boolean ignoreOps;
    
    // State tracking
    private final Map<UUID, Long> lastRequestTime;           // Last request time per player
    private final Map<UUID, Queue<Long>> requestHistory;     // Request history per player (sliding window)
    
    /**
     * Create rate limit manager
     */
    public RateLimitManager(Zaldaren plugin) {
        this.plugin = plugin;
        this.logger = plugin.getZaldarenLogger();
        
        // Load configuration
        this.enabled = plugin.getConfig().getBoolean("rate_limiting.enabled", true);
        this.cooldownSeconds = plugin.getConfig().getInt("rate_limiting.cooldown_seconds", 3);
        this.maxRequestsPerMinute = plugin.getConfig().getInt("rate_limiting.max_requests_per_minute", 10);
        this.ignoreOps = plugin.getConfig().getBoolean("rate_limiting.ignore_ops", true);
        
        // Initialize state storage
        this.lastRequestTime = new ConcurrentHashMap<>();
        this.requestHistory = new ConcurrentHashMap<>();
        
        logger.info("Rate limiting initialized: " + 
            (enabled ? "ENABLED" : "DISABLED") + 
            " (cooldown: " + cooldownSeconds + "s, max: " + maxRequestsPerMinute + "/min)");
    }
    
    /**
     * Check if player is allowed to send a request
     * 
     * Does not record the request; call recordRequest for that
     * 
     * @param player Player making the request
     * @return RateLimitResult indicating if allowed and why
     */
    public RateLimitResult checkAllowed(Player player) {
        // If rate limiting disabled, always allow
        if (!enabled) {
            return RateLimitResult.allowed();
        }
        
        // If player is op and ignore_ops is true, always allow
        if (ignoreOps && player.isOp()) {
            logger.debug("Rate limit bypassed for operator: " + player.getName());
            return RateLimitResult.allowed();
        }
        
        UUID playerUuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        
        // Check cooldown (anti-spam)
        RateLimitResult cooldownResult = checkCooldown(playerUuid, now);
        if (!cooldownResult.isAllowed()) {
            logger.debug("Player " + player.getName() + " rate limited (cooldown): " + 
                cooldownResult.getWaitTimeSeconds() + "s remaining");
            return cooldownResult;
        }
        
        // Check sliding window (anti-abuse)
        RateLimitResult windowResult = checkSlidingWindow(playerUuid, now);
        if (!windowResult.isAllowed()) {
            logger.debug("Player " + player.getName() + " rate limited (too many requests)");
            return windowResult;
        }
        
        // All checks passed - allow request
        return RateLimitResult.allowed();
    }
    
    /**
     * Check cooldown (anti-spam protection)
     * 
     * Ensures minimum time between messages
     */
    private RateLimitResult checkCooldown(UUID playerUuid, long now) {
        // Check if player has made previous request
        if (!lastRequestTime.containsKey(playerUuid)) {
            // First request - always allow
            return RateLimitResult.allowed();
        }
        
        long lastTime = lastRequestTime.get(playerUuid);
        long elapsedSeconds = (now - lastTime) / 1000;
        
        if (elapsedSeconds < cooldownSeconds) {
            // Still in cooldown period
            long remainingSeconds = cooldownSeconds - elapsedSeconds;
            String message = "§cPlease wait §e" + remainingSeconds + "§c second" + 
                (remainingSeconds == 1 ? "" : "s") + " before sending another message.";
            
            return RateLimitResult.denied(
                message,
                RateLimitReason.COOLDOWN,
                remainingSeconds
            );
        }
        
        // Cooldown expired - allow
        return RateLimitResult.allowed();
    }
    
    /**
     * Check sliding window (anti-abuse protection)
     * 
     * Prevents sustained high-rate messaging
     */
    private RateLimitResult checkSlidingWindow(UUID playerUuid, long now) {
        // Get or create request history for player
        Queue<Long> history = requestHistory.computeIfAbsent(
            playerUuid,
            k -> new LinkedList<>()
        );
        
        // Remove requests older than 1 minute (sliding window)
        long oneMinuteAgo = now - 60000;
        history.removeIf(time -> time < oneMinuteAgo);
        
        // Check if under limit
        if (history.size() >= maxRequestsPerMinute) {
            // Over limit - deny request
            String message = "§cSlow down! You've sent §e" + maxRequestsPerMinute + 
                "§c messages in the last minute.\n" +
                "§7Please wait a moment before trying again.";
            
            return RateLimitResult.denied(
                message,
                RateLimitReason.RATE_LIMIT
            );
        }
        
        // Under limit - allow
        return RateLimitResult.allowed();
    }
    
    /**
     * Record a request
     * 
     * Call this when a request is sent, so requests still awaiting a reply count
     */
    public void recordRequest(Player player) {
        UUID playerUuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        
        // Update last request time (for cooldown)
        lastRequestTime.put(playerUuid, now);
        
        // Add to request history (for sliding window)
        Queue<Long> history = requestHistory.computeIfAbsent(
            playerUuid,
            k -> new LinkedList<>()
        );
        
        history.add(now);
        
        // Clean up old entries
        long oneMinuteAgo = now - 60000;
        history.removeIf(time -> time < oneMinuteAgo);
        
        logger.debug("Recorded request for " + player.getName() + 
            " (" + history.size() + "/" + maxRequestsPerMinute + " this minute)");
    }
    
    /**
     * Get current usage for player
     * 
     * @return String describing current usage
     */
    public String getUsageStats(Player player) {
        UUID playerUuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        
        Queue<Long> history = requestHistory.get(playerUuid);
        int requestsThisMinute = 0;
        
        if (history != null) {
            long oneMinuteAgo = now - 60000;
            requestsThisMinute = (int) history.stream()
                .filter(time -> time > oneMinuteAgo)
                .count();
        }
        
        Long lastTime = lastRequestTime.get(playerUuid);
        long secondsSinceLastRequest = lastTime != null ? 
            (now - lastTime) / 1000 : 999;
        
        return "§7Usage: §b" + requestsThisMinute + "§7/§b" + maxRequestsPerMinute + 
            "§7 requests this minute | Last request: §b" + secondsSinceLastRequest + "§7s ago";
    }
    
    /**
     * Clean up old data (called periodically)
     * 
     * Prevents memory leaks from long-running server
     */
    public void cleanup() {
        long now = System.currentTimeMillis();
        long fiveMinutesAgo = now - 300000;
        
        // Clean up old lastRequestTime entries
        int removedCooldowns = 0;
        Iterator<Map.Entry<UUID, Long>> cooldownIterator = lastRequestTime.entrySet().iterator();
        while (cooldownIterator.hasNext()) {
            Map.Entry<UUID, Long> entry = cooldownIterator.next();
            if (entry.getValue() < fiveMinutesAgo) {
                cooldownIterator.remove();
                removedCooldowns++;
            }
        }
        
        // Clean up old request history entries
        int removedHistories = 0;
        Iterator<Map.Entry<UUID, Queue<Long>>> historyIterator = requestHistory.entrySet().iterator();
        while (historyIterator.hasNext()) {
            Map.Entry<UUID, Queue<Long>> entry = historyIterator.next();
            Queue<Long> history = entry.getValue();
            
            // Remove old requests
            long oneMinuteAgo = now - 60000;
            history.removeIf(time -> time < oneMinuteAgo);
            
            // If completely empty, remove entry
            if (history.isEmpty()) {
                historyIterator.remove();
                removedHistories++;
            }
        }
        
        if (removedCooldowns > 0 || removedHistories > 0) {
            logger.debug("Cleaned up rate limit data: " + removedCooldowns + 
                " cooldowns, " + removedHistories + " histories");
        }
    }
    
    /**
     * Reset rate limit for player
     */
    public void clearPlayer(UUID playerUuid) {
        lastRequestTime.remove(playerUuid);
        requestHistory.remove(playerUuid);
        
        logger.debug("Cleared rate limit data for player: " + playerUuid);
    }
    
    /**
     * Reset all rate limit data
     * 
     * Use with caution - resets all players
     */
    public void clearAll() {
        int cooldowns = lastRequestTime.size();
        int histories = requestHistory.size();
        
        lastRequestTime.clear();
        requestHistory.clear();
        
        logger.info("Cleared all rate limit data (" + 
            cooldowns + " cooldowns, " + histories + " histories)");
    }
    
    /**
     * Get rate limiting statistics
     */
    public String getStats() {
        return "Rate Limiting Stats:\n" +
               "  Enabled: " + enabled + "\n" +
               "  Cooldown: " + cooldownSeconds + "s\n" +
               "  Max requests: " + maxRequestsPerMinute + "/min\n" +
               "  Ignore ops: " + ignoreOps + "\n" +
               "  Tracked players (cooldown): " + lastRequestTime.size() + "\n" +
               "  Tracked players (history): " + requestHistory.size();
    }
    
    /**
     * Check if rate limiting is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Get cooldown in seconds
     */
    public int getCooldownSeconds() {
        return cooldownSeconds;
    }
    
    /**
     * Get max requests per minute
     */
    public int getMaxRequestsPerMinute() {
        return maxRequestsPerMinute;
    }
    
    /**
     * Check if operators are exempted
     */
    public boolean isIgnoreOps() {
        return ignoreOps;
    }
}
