package com.zaldaren.memory.models;

import java.util.UUID;

/**
 * One stored conversation message. playerUuid is null for Discord conversations, and id is 0
 * there. Only role, content and timestamp are read back by callers.
 */
public class Conversation {

    private final int id;
    private final UUID playerUuid;
    private final String role;
    private final String content;
    private final long timestamp;

    public Conversation(int id, UUID playerUuid, String role, String content, long timestamp) {
        this.id = id;
        this.playerUuid = playerUuid;
        this.role = role;
        this.content = content;
        this.timestamp = timestamp;
    }

    public String getRole() {
        return role;
    }

    public String getContent() {
        return content;
    }

    /**
     * Epoch milliseconds.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
