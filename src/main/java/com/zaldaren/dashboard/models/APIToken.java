/*
 * Holds an API token's owner, purpose, scope set and usage state, with scopes kept as a set in
 * memory and as a comma-separated string for storage. The first constructor makes a fresh token
 * stamped with the current time, and the second restores a stored one with its last-use time and
 * revoked flag. A token grants a scope when it holds that scope or the catch-all "admin" scope,
 * and it stays valid until revoke is called.
 */
package com.zaldaren.dashboard.models;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents an API token for programmatic access
 */
public class APIToken {
    
    private final String token;
    private final String playerUuid;
    private final String playerName;
    private final String purpose;
    private final Set<String> scopes;
    private final long createdAt;
    /**
     * Null means the token has never been used; markUsed sets it to the current epoch
     * milliseconds.
     */
    private Long lastUsed;
    private boolean revoked;
    
    public APIToken(String token, String playerUuid, String playerName, String purpose, Set<String> scopes) {
        this.token = token;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.purpose = purpose;
        // A null set becomes an empty one; a non-null set is kept as given, so later changes by
        // the caller show through.
        this.scopes = scopes != null ? scopes : new HashSet<>();
        this.createdAt = System.currentTimeMillis();
        this.lastUsed = null;
        this.revoked = false;
    }
    
    public APIToken(String token, String playerUuid, String playerName, String purpose, String scopesString, long createdAt, Long lastUsed, boolean revoked) {
        this.token = token;
        this.playerUuid = playerUuid;
        this.playerName = playerName;
        this.purpose = purpose;
        this.scopes = parseScopesString(scopesString);
        this.createdAt = createdAt;
        this.lastUsed = lastUsed;
        this.revoked = revoked;
    }
    
    public String getToken() {
        return token;
    }
    
    public String getPlayerUuid() {
        return playerUuid;
    }
    
    public String getPlayerName() {
        return playerName;
    }
    
    public String getPurpose() {
        return purpose;
    }
    
    public Set<String> getScopes() {
        // Returns a copy, so callers cannot change the token's scopes through it.
        return new HashSet<>(scopes);
    }
    
    public String getScopesString() {
        // The order follows the HashSet; an empty set gives an empty string, which
        // parseScopesString turns back into an empty set.
        return String.join(",", scopes);
    }
    
    public long getCreatedAt() {
        return createdAt;
    }
    
    public Long getLastUsed() {
        return lastUsed;
    }
    
    public boolean isRevoked() {
        return revoked;
    }
    
    public void markUsed() {
        this.lastUsed = System.currentTimeMillis();
    }
    
    public void revoke() {
        this.revoked = true;
    }
    
    /**
     * Check if the token has a specific scope
     */
    public boolean hasScope(String scope) {
        // Example: a token with only "admin" passes hasScope("write"), while one with only "read"
        // fails it.
        return scopes.contains(scope) || scopes.contains("admin");
    }
    
    /**
     * Check if the token is valid (not revoked)
     */
    public boolean isValid() {
        // Validity ignores age and lastUsed; only revoke ends it.
        return !revoked;
    }
    
    /**
     * Parse scopes from comma-separated string
     */
    private static Set<String> parseScopesString(String scopesString) {
        if (scopesString == null || scopesString.isEmpty()) {
            return new HashSet<>();
        }
        // Parts are not trimmed, so "read, write" yields "read" and " write", and
        // hasScope("write") is then false.
        return new HashSet<>(Arrays.asList(scopesString.split(",")));
    }
}
