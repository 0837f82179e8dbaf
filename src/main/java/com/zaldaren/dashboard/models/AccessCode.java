/*
 * Holds a temporary dashboard login code tied to one player, with an absolute expiry time and a
 * one-shot used flag. The short constructor creates a new code stamped with the current time, and
 * the long one restores a stored code. A code counts as valid only while it is both unused and not
 * past its expiry.
 */
package com.zaldaren.dashboard.models;

/**
 * Represents a temporary access code for dashboard login
 */
public class AccessCode {
    
    private final String code;
    private final String playerUuid;
    private final String playerName;
    private final long createdAt;
    /**
     * Absolute epoch milliseconds, not a duration, so callers add the lifetime themselves.
     */
    private final long expiresAt;
    private boolean used;
    
    /**
     * createdAt is taken from the clock here, while expiresAt comes from the caller.
     */
    public AccessCode(String code, String playerUuid, String playerName, long expiresAt) {
        this.code = code;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.createdAt = System.currentTimeMillis();
        this.expiresAt = expiresAt;
        this.used = false;
    }
    
    public AccessCode(String code, String playerUuid, String playerName, long createdAt, long expiresAt, boolean used) {
        this.code = code;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.used = used;
    }
    
    public String getCode() {
        return code;
    }
    
    public String getPlayerUuid() {
        return playerUuid;
    }
    
    public String getPlayerName() {
        return playerName;
    }
    
    public long getCreatedAt() {
        return createdAt;
    }
    
    public long getExpiresAt() {
        return expiresAt;
    }
    
    public boolean isUsed() {
        return used;
    }
    
    public void markUsed() {
        this.used = true;
    }
    
    /**
     * Check if the access code has expired
     */
    public boolean isExpired() {
        // Strictly greater-than, so a code is still unexpired at the exact millisecond of
        // expiresAt.
        return System.currentTimeMillis() > expiresAt;
    }
    
    /**
     * Check if the access code is valid (not used and not expired)
     */
    public boolean isValid() {
        // Both conditions must hold; markUsed alone makes a code invalid even before it expires.
        return !used && !isExpired();
    }
}
