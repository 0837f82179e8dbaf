package com.zaldaren.ratelimit;

/**
 * Result of rate limit check
 */
public class RateLimitResult {
    
    private final boolean allowed;
    private final String message;
    private final RateLimitReason reason;
    private final long waitTimeSeconds;
    
    private RateLimitResult(boolean allowed, String message, RateLimitReason reason, long waitTimeSeconds) {
        this.allowed = allowed;
        this.message = message;
        this.reason = reason;
        this.waitTimeSeconds = waitTimeSeconds;
    }
    
    /**
     * Create allowed result
     */
    public static RateLimitResult allowed() {
        return new RateLimitResult(true, null, null, 0);
    }
    
    /**
     * Create denied result
     */
    public static RateLimitResult denied(String message, RateLimitReason reason) {
        return new RateLimitResult(false, message, reason, 0);
    }
    
    /**
     * Create denied result with wait time
     */
    public static RateLimitResult denied(String message, RateLimitReason reason, long waitTimeSeconds) {
        return new RateLimitResult(false, message, reason, waitTimeSeconds);
    }
    
    /**
     * Check if request is allowed
     */
    public boolean isAllowed() {
        return allowed;
    }
    
    /**
     * Get denial message (null if allowed)
     */
    public String getMessage() {
        return message;
    }
    
    /**
     * Get denial reason
     */
    public RateLimitReason getReason() {
        return reason;
    }
    
    /**
     * Get seconds until rate limit expires (0 if allowed)
     */
    public long getWaitTimeSeconds() {
        return waitTimeSeconds;
    }
    
    @Override
    public String toString() {
        if (allowed) {
            return "RateLimitResult{allowed=true}";
        } else {
            return "RateLimitResult{allowed=false, reason=" + reason + ", message='" + message + "'}";
        }
    }
}
