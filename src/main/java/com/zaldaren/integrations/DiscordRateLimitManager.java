package com.zaldaren.integrations;

import com.zaldaren.Zaldaren;
import com.zaldaren.core.ZaldarenLogger;
import com.zaldaren.ratelimit.RateLimitReason;
import com.zaldaren.ratelimit.RateLimitResult;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rate limit manager for Discord users
 * Prevents spam from Discord users using AI
 * 
 */
public class DiscordRateLimitManager {
    
    private final Zaldaren plugin;
    private final ZaldarenLogger logger;
    
    // Tracking maps
    private final Map<Long, Long> lastRequestTime;    // Discord ID -> last message timestamp (ms)
    /**
     * Each queue holds timestamps in the order they were recorded. Both maps are keyed by the
     * Discord user ID.
     */
    private final Map<Long, Queue<Long>> requestHistory; // Discord ID -> request timestamps
    
    // Config
    private final boolean enabled;
    private final int cooldownSeconds;
    private final int maxRequestsPerMinute;
    
    public DiscordRateLimitManager(Zaldaren plugin) {
        this.plugin = plugin;
        this.logger = plugin.getZaldarenLogger();
        this.lastRequestTime = new ConcurrentHashMap<>();
        this.requestHistory = new ConcurrentHashMap<>();
        
        // Load config
        this.enabled = plugin.getConfig().getBoolean(
            "discord.discordsrv.rate_limiting.enabled", true);
        this.cooldownSeconds = plugin.getConfig().getInt(
            "discord.discordsrv.rate_limiting.cooldown_seconds", 5);
        this.maxRequestsPerMinute = plugin.getConfig().getInt(
            "discord.discordsrv.rate_limiting.max_requests_per_minute", 6);
        
        logger.info("Discord rate limiting: " + (enabled ? "enabled" : "disabled"));
        if (enabled) {
            logger.info("Discord cooldown: " + cooldownSeconds + "s, max requests: " + maxRequestsPerMinute + "/min");
        }
    }
    
    /**
     * Check if Discord user is allowed to make a request
     * 
     * @param discordUserId Discord user ID
     * @return RateLimitResult
     */
    public RateLimitResult checkAllowed(long discordUserId) {
        if (!enabled) {
            return RateLimitResult.allowed();
        }
        
        long now = System.currentTimeMillis();
        
        // Check cooldown between requests
        RateLimitResult cooldownResult = checkCooldown(discordUserId, now);
        if (!cooldownResult.isAllowed()) {
            return cooldownResult;
        }
        
        // Check sliding window limit
        RateLimitResult windowResult = checkSlidingWindow(discordUserId, now);
        if (!windowResult.isAllowed()) {
            return windowResult;
        }
        
        // Allowed
        return RateLimitResult.allowed();
    }
    
    /**
     * Check if user is on cooldown between requests
     */
    private RateLimitResult checkCooldown(long discordUserId, long now) {
        if (!lastRequestTime.containsKey(discordUserId)) {
            return RateLimitResult.allowed();
        }
        
        long lastTime = lastRequestTime.get(discordUserId);
        // Integer division floors the elapsed time. For example, with a 5 s cooldown and 4.9 s
        // elapsed, elapsed is 4 and remaining is 1. Remaining is always between 1 and
        // cooldownSeconds.
        long elapsedSeconds = (now - lastTime) / 1000;
        
        if (elapsedSeconds < cooldownSeconds) {
            long remainingSeconds = cooldownSeconds - elapsedSeconds;
            
            String message = "Please wait **" + remainingSeconds + " second" + 
                (remainingSeconds == 1 ? "" : "s") + "** before sending another message.";
            
            return RateLimitResult.denied(message, RateLimitReason.COOLDOWN, remainingSeconds);
        }
        
        return RateLimitResult.allowed();
    }
    
    /**
     * Check sliding window rate limit
     */
    private RateLimitResult checkSlidingWindow(long discordUserId, long now) {
        // A first-time user gets an empty queue here. cleanup removes it once it is empty.
        Queue<Long> history = requestHistory.computeIfAbsent(
            discordUserId, k -> new LinkedList<>());
        
        // Remove requests older than 1 minute
        long oneMinuteAgo = now - 60000;
        // The comparison is strict, so a timestamp exactly 60000 ms old still counts toward the
        // window.
        history.removeIf(time -> time < oneMinuteAgo);
        
        // Check if over limit
        if (history.size() >= maxRequestsPerMinute) {
            String message = "You've sent **" + maxRequestsPerMinute + 
                " messages** in the last minute. Please slow down.";
            
            // Unlike the cooldown denial, this one carries no wait time.
            return RateLimitResult.denied(message, RateLimitReason.RATE_LIMIT);
        }
        
        return RateLimitResult.allowed();
    }
    
    /**
     * Record that user made a request
     * 
     * @param discordUserId Discord user ID
     */
    public void recordRequest(long discordUserId) {
        long now = System.currentTimeMillis();
        
        // Update last request time
        lastRequestTime.put(discordUserId, now);
        
        // Add to request history
        Queue<Long> history = requestHistory.computeIfAbsent(
            discordUserId, k -> new LinkedList<>());
        // The request is recorded even when rate limiting is disabled, so stats keep counting.
        history.add(now);
        
        // Clean old entries (over 1 minute)
        long oneMinuteAgo = now - 60000;
        history.removeIf(time -> time < oneMinuteAgo);
    }
    
    /**
     * Get usage stats for a Discord user
     * 
     * @param discordUserId Discord user ID
     * @return Usage stats string
     */
    public String getUsageStats(long discordUserId) {
        long now = System.currentTimeMillis();
        Queue<Long> history = requestHistory.get(discordUserId);
        
        int requestsThisMinute = 0;
        if (history != null) {
            long oneMinuteAgo = now - 60000;
            // Counting here only filters and leaves the queue as it is, so reading stats never
            // changes limiter state.
            requestsThisMinute = (int) history.stream()
                .filter(time -> time >= oneMinuteAgo)
                .count();
        }
        
        Long lastTime = lastRequestTime.get(discordUserId);
        String lastRequestStr = "never";
        if (lastTime != null) {
            // For example, 125 s gives "2m ago" and 7300 s gives "2h ago".
            long secondsAgo = (now - lastTime) / 1000;
            if (secondsAgo < 60) {
                lastRequestStr = secondsAgo + "s ago";
            } else if (secondsAgo < 3600) {
                lastRequestStr = (secondsAgo / 60) + "m ago";
            } else {
                lastRequestStr = (secondsAgo / 3600) + "h ago";
            }
        }
        
        return "Usage: " + requestsThisMinute + "/" + maxRequestsPerMinute + 
            " requests this minute | Last request: " + lastRequestStr;
    }
    
    /**
     * Cleanup old tracking data
     * Removes stale entries so the tracking maps don't keep growing
     */
    public void cleanup() {
        long now = System.currentTimeMillis();
        // Last-request times are kept for five minutes, while request histories only keep the last
        // minute.
        long fiveMinutesAgo = now - 300000;
        
        // Remove old last request times
        lastRequestTime.entrySet().removeIf(entry -> 
            entry.getValue() < fiveMinutesAgo);
        
        // Clean request histories
        requestHistory.entrySet().removeIf(entry -> {
            Queue<Long> history = entry.getValue();
            long oneMinuteAgo = now - 60000;
            history.removeIf(time -> time < oneMinuteAgo);
            return history.isEmpty();
        });
        
        // Only users with a last-request time kept in the map are counted here.
        logger.debug("Discord rate limit cleanup: " + lastRequestTime.size() + " active users");
    }
    
    /**
     * Clear rate limit for a specific Discord user
     * 
     * @param discordUserId Discord user ID
     */
    public void clearUser(long discordUserId) {
        // Clearing both maps resets the cooldown and the per-minute window together.
        lastRequestTime.remove(discordUserId);
        requestHistory.remove(discordUserId);
    }
    
    /**
     * Check if rate limiting is enabled
     * 
     * @return true if enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
}
