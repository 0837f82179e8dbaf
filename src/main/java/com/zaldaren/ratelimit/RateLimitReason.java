package com.zaldaren.ratelimit;

/**
 * Reasons for rate limit denial
 */
public enum RateLimitReason {
    /**
     * Player sent message too soon after previous message
     */
    COOLDOWN,
    
    /**
     * Player exceeded maximum messages per minute
     */
    RATE_LIMIT,
    
    /**
     * Unknown or custom reason
     */
    CUSTOM
}
