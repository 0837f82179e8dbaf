/*
 * Holds one dashboard login session: who it belongs to, its lookup token, its timestamps and
 * whether it has admin rights. The short constructor starts a new session at the current time, and
 * the long one rebuilds a stored session with its saved timestamps. A session stays valid until
 * its fixed expiresAt passes.
 */
package com.zaldaren.dashboard.models;

/**
 * Represents an active dashboard session
 */
public class DashboardSession {
    
    private final String id;
    private final String userUuid;
    private final String userName;
    private final String sessionToken;
    private final long createdAt;
    private final long expiresAt;
    /**
     * The only mutable timestamp; expiresAt does not move when activity is recorded.
     */
    private long lastActive;
    private final boolean isAdmin;
    
    public DashboardSession(String id, String userUuid, String userName, String sessionToken, long expiresAt, boolean isAdmin) {
        this.id = id;
        this.userUuid = userUuid;
        this.userName = userName;
        this.sessionToken = sessionToken;
        this.createdAt = System.currentTimeMillis();
        this.expiresAt = expiresAt;
        // A new session starts with lastActive equal to createdAt, so both columns hold the same
        // value on insert.
        this.lastActive = createdAt;
        this.isAdmin = isAdmin;
    }
    
    public DashboardSession(String id, String userUuid, String userName, String sessionToken, long createdAt, long expiresAt, long lastActive, boolean isAdmin) {
        this.id = id;
        this.userUuid = userUuid;
        this.userName = userName;
        this.sessionToken = sessionToken;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.lastActive = lastActive;
        this.isAdmin = isAdmin;
    }
    
    public String getId() {
        return id;
    }
    
    public String getUserUuid() {
        return userUuid;
    }
    
    public String getUserName() {
        return userName;
    }
    
    public String getSessionToken() {
        return sessionToken;
    }
    
    public long getCreatedAt() {
        return createdAt;
    }
    
    public long getExpiresAt() {
        return expiresAt;
    }
    
    public long getLastActive() {
        return lastActive;
    }
    
    public boolean isAdmin() {
        return isAdmin;
    }
    
    /**
     * Changes only this object; the stored last_active must be updated separately.
     */
    public void updateLastActive() {
        this.lastActive = System.currentTimeMillis();
    }
    
    /**
     * Check if the session has expired
     */
    public boolean isExpired() {
        // Strictly greater-than, matching the expires_at < now rule used for bulk cleanup.
        return System.currentTimeMillis() > expiresAt;
    }
    
    /**
     * Check if the session is valid
     */
    public boolean isValid() {
        // Validity depends on expiry alone, so neither lastActive nor isAdmin affects it.
        return !isExpired();
    }
}
