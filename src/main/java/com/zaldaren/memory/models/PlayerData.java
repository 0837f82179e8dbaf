package com.zaldaren.memory.models;

import java.util.UUID;

/**
 * Represents a player in the Zaldaren system
 *
 * All fields are final and set only in the constructor, so an instance never changes. A new
 * last-seen time or opt-out choice needs a new PlayerData.
 */
public class PlayerData {
    
    private final UUID uuid;
    private final String username;
    private final long firstSeen;
    private final long lastSeen;
    private final boolean optedOut;
    
    /**
     * No argument is checked. A null uuid or username is stored as given and prints as "null" in
     * toString.
     */
    public PlayerData(UUID uuid, String username, long firstSeen, long lastSeen, boolean optedOut) {
        this.uuid = uuid;
        this.username = username;
        this.firstSeen = firstSeen;
        this.lastSeen = lastSeen;
        this.optedOut = optedOut;
    }
    
    public UUID getUuid() {
        return uuid;
    }
    
    public String getUsername() {
        return username;
    }
    
    public long getFirstSeen() {
        return firstSeen;
    }
    
    public long getLastSeen() {
        return lastSeen;
    }
    
    public boolean isOptedOut() {
        return optedOut;
    }
    
    @Override
    public String toString() {
        return "PlayerData{" +
               "uuid=" + uuid +
               ", username='" + username + '\'' +
               ", firstSeen=" + firstSeen +
               ", lastSeen=" + lastSeen +
               ", optedOut=" + optedOut +
               '}';
    }
}
