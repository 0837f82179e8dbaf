/*
 * Stores a role string and text without change or checks, null included. The three factories
 * supply the fixed role names so callers need not spell them out. The public constructor accepts
 * any role, and OpenAICompatibleProvider sends it as the request's "role" field.
 */
package com.zaldaren.ai.models;

/**
 * One message of a chat conversation: a role ("system", "user" or "assistant") and its text.
 */
public class ChatMessage {

    private static final String ROLE_SYSTEM = "system";
    private static final String ROLE_USER = "user";
    private static final String ROLE_ASSISTANT = "assistant";

    private final String role;
    private final String content;

    public ChatMessage(String role, String content) {
        this.role = role;
        this.content = content;
    }

    public static ChatMessage system(String content) {
        return new ChatMessage(ROLE_SYSTEM, content);
    }

    public static ChatMessage user(String content) {
        return new ChatMessage(ROLE_USER, content);
    }

    public static ChatMessage assistant(String content) {
        return new ChatMessage(ROLE_ASSISTANT, content);
    }

    public String getRole() {
        return role;
    }

    public String getContent() {
        return content;
    }
}
