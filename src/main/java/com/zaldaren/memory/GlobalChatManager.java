package com.zaldaren.memory;

import com.zaldaren.Zaldaren;
import com.zaldaren.ai.models.ChatMessage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Global Chat Manager
 * Manages a single shared conversation history for the AI
 * All players interact with the same AI with shared context
 */
public class GlobalChatManager {

    private final Zaldaren plugin;
    private final DatabaseManager databaseManager;
    /**
     * Every row is written and read under this one id, so all players share a single history.
     */
    private final String GLOBAL_CONVERSATION_ID = "global";
    private final boolean includePlayerNames;
    private final int maxContextMessages;

    public GlobalChatManager(Zaldaren plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        // Both settings are read once, so changing them needs a new instance. Old rows keep
        // whatever name prefix they were saved with.
        this.includePlayerNames = plugin.getConfigManager().isGlobalChatIncludePlayerNames();
        this.maxContextMessages = plugin.getConfigManager().getGlobalChatMaxMessages();
    }

    /**
     * Saves a player's message to global conversation
     * Optionally includes the player's name for context
     */
    public void savePlayerMessage(UUID playerUuid, String playerName, String message) {
        String content = message;

        // Optionally prepend player name for better AI context
        if (includePlayerNames) {
            // For example, "where is spawn?" is stored as "[Player1] where is spawn?", so the
            // model can tell speakers apart.
            content = "[" + playerName + "] " + message;
        }

        saveMessage(playerUuid, "user", content);
    }

    /**
     * Saves AI response to global conversation
     */
    public void saveAIResponse(String response) {
        // AI replies belong to no player and are stored with a null player_uuid.
        saveMessage(null, "assistant", response);
    }

    /**
     * Saves a message to the global conversation
     */
    private void saveMessage(UUID playerUuid, String role, String content) {
        String insert = "INSERT INTO global_messages (conversation_id, player_uuid, role, content, timestamp) VALUES (?, ?, ?, ?, ?)";

        try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(insert)) {

            stmt.setString(1, GLOBAL_CONVERSATION_ID);
            stmt.setString(2, playerUuid != null ? playerUuid.toString() : null);
            stmt.setString(3, role);
            stmt.setString(4, content);
            // Millisecond timestamps order the rows in getContext.
            stmt.setLong(5, System.currentTimeMillis());

            stmt.executeUpdate();

        } catch (SQLException e) {
            // Failures are only logged, and the caller is not told whether the save happened.
            plugin.getZaldarenLogger().error("Failed to save global message", e);
        }
    }

    /**
     * Gets the global conversation context for AI requests
     * Returns recent messages from all players and AI
     */
    public List<ChatMessage> getContext() {
        List<ChatMessage> messages = new ArrayList<>();

        String query = """
            SELECT role, content FROM global_messages
            WHERE conversation_id = ?
            ORDER BY timestamp DESC
            LIMIT ?
            """;

        try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(query)) {

            stmt.setString(1, GLOBAL_CONVERSATION_ID);
            // Only the newest maxContextMessages rows are read, with no token budget. With a limit
            // of 20 and 100 stored rows, the 20 newest come back, then are reversed to oldest
            // first.
            stmt.setInt(2, maxContextMessages);

            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                messages.add(new ChatMessage(
                    rs.getString("role"),
                    rs.getString("content")
                ));
            }

            // Reverse to get chronological order (oldest first)
            Collections.reverse(messages);

        } catch (SQLException e) {
            plugin.getZaldarenLogger().error("Failed to get global context", e);
        }

        return messages;
    }

    /**
     * Clears the global conversation history
     */
    public boolean clearHistory() {
        String delete = "DELETE FROM global_messages WHERE conversation_id = ?";

        try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(delete)) {

            stmt.setString(1, GLOBAL_CONVERSATION_ID);
            int rows = stmt.executeUpdate();

            plugin.getZaldarenLogger().info("Cleared " + rows + " messages from global conversation");
            // This returns true even when no rows were deleted. It returns false only on an SQL
            // error.
            return true;

        } catch (SQLException e) {
            plugin.getZaldarenLogger().error("Failed to clear global history", e);
            return false;
        }
    }

    /**
     * Gets the total message count in global conversation
     */
    public int getMessageCount() {
        String query = "SELECT COUNT(*) as count FROM global_messages WHERE conversation_id = ?";

        try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(query)) {

            stmt.setString(1, GLOBAL_CONVERSATION_ID);
            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                return rs.getInt("count");
            }

        } catch (SQLException e) {
            plugin.getZaldarenLogger().error("Failed to get message count", e);
        }

        // 0 is returned both for an empty history and after an SQL error.
        return 0;
    }
}
