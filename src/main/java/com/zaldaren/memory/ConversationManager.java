package com.zaldaren.memory;

import com.zaldaren.Zaldaren;
import com.zaldaren.ai.models.ChatMessage;
import com.zaldaren.core.ZaldarenLogger;
import com.zaldaren.memory.models.Conversation;
import com.zaldaren.memory.models.PlayerData;
import com.zaldaren.utils.TokenEstimator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Manages conversation history for players
 * Provides context-aware conversations that remember past interactions
 *
 * Per-player history for the in-game bot. Rows come from DatabaseManager and are trimmed to a
 * token budget before being sent.
 */
public class ConversationManager {

    private final Zaldaren plugin;
    private final ZaldarenLogger logger;
    private final DatabaseManager database;

    // Configuration
    private final int maxContextTokens;
    private final int maxMessages;

    /**
     * Creates a new conversation manager
     * @param plugin The plugin instance
     * @param database The database manager
     */
    public ConversationManager(Zaldaren plugin, DatabaseManager database) {
        this.plugin = plugin;
        this.logger = plugin.getZaldarenLogger();
        this.database = database;

        // Read configuration (token-based context limit)
        this.maxContextTokens = plugin.getConfig().getInt("memory.max_context_tokens", 2048);
        // Two separate limits apply. maxMessages caps how many rows are read, and maxContextTokens
        // caps how much of them is sent. Both are read once here, so a config reload does not
        // change them for this instance.
        this.maxMessages = plugin.getConfig().getInt("memory.max_messages", 50);

        logger.info("Conversation manager initialized: max " + maxContextTokens + " tokens, " + maxMessages + " messages");
    }

    /**
     * Gets conversation context messages for AI request (token-aware)
     *
     * This converts the player's conversation history into ChatMessage format
     * that can be sent to the AI provider. It includes both user questions and AI responses
     * to provide context.
     *
     * Uses a sliding window: takes as many recent messages as fit within token budget.
     *
     * @param playerUuid The player's UUID
     * @param playerName The player's name
     * @return List of chat messages (oldest first) within token budget
     */
    public List<ChatMessage> getConversationContext(UUID playerUuid, String playerName) {
        // Ensure player exists in database
        database.getOrCreatePlayer(playerUuid, playerName);

        // Get conversation history
        List<Conversation> allMessages = database.getConversationHistory(playerUuid, maxMessages);

        // A new mutable list is returned so callers can append to it.
        if (allMessages.isEmpty()) {
            logger.debug("No conversation history for player " + playerName);
            return new ArrayList<>();
        }

        // Build ChatMessage list with token budgeting
        List<ChatMessage> messages = new ArrayList<>();
        int totalTokens = 0;

        // Iterate from newest to oldest, adding messages until we hit token limit
        for (int i = allMessages.size() - 1; i >= 0; i--) {
            // The loop treats the last element as the newest, so the history list is expected
            // oldest first.
            Conversation conv = allMessages.get(i);
            int messageTokens = TokenEstimator.estimateTokens(conv.getContent());

            // Stop if this message would exceed the token limit
            if (totalTokens + messageTokens > maxContextTokens) {
                logger.debug("Hit token limit (" + maxContextTokens + ") after " +
                           messages.size() + " messages (~" + totalTokens + " tokens)");
                break;
            }

            // Add message to the front of the list to maintain chronological order
            messages.add(0, new ChatMessage(conv.getRole(), conv.getContent()));
            totalTokens += messageTokens;
        }

        logger.debug("Loaded " + messages.size() + " messages (~" + totalTokens +
                   " tokens) for player " + playerName);
        return messages;
    }

    /**
     * Saves a user message to the conversation history
     *
     * @param playerUuid The player's UUID
     * @param playerName The player's name
     * @param message The user's message
     */
    public void saveUserMessage(UUID playerUuid, String playerName, String message) {
        // Ensure player exists in database
        database.getOrCreatePlayer(playerUuid, playerName);

        // Save message
        database.saveMessage(playerUuid, "user", message);
        logger.debug("Saved user message for " + playerName);
    }

    /**
     * Saves an assistant (AI) response to the conversation history
     *
     * @param playerUuid The player's UUID
     * @param playerName The player's name
     * @param response The AI's response
     */
    public void saveAssistantMessage(UUID playerUuid, String playerName, String response) {
        // Ensure player exists in database
        database.getOrCreatePlayer(playerUuid, playerName);

        // Save response
        database.saveMessage(playerUuid, "assistant", response);
        logger.debug("Saved assistant message for " + playerName);
    }

    /**
     * Clears a player's conversation history
     *
     * @param playerUuid Player's UUID
     * @return Number of messages cleared
     */
    public int clearHistory(UUID playerUuid) {
        // The count is read before the delete, so the returned number is the size just before
        // clearing.
        int count = database.getMessageCount(playerUuid);
        database.clearConversationHistory(playerUuid);
        logger.info("Cleared conversation history for player " + playerUuid + " (" + count + " messages)");
        return count;
    }

    /**
     * Gets the number of messages in a player's conversation history
     *
     * @param playerUuid Player's UUID
     * @return Message count
     */
    public int getMessageCount(UUID playerUuid) {
        return database.getMessageCount(playerUuid);
    }

    /**
     * Checks if a player has conversation history
     *
     * @param playerUuid Player's UUID
     * @return true if player has history
     */
    public boolean hasHistory(UUID playerUuid) {
        return getMessageCount(playerUuid) > 0;
    }

    /**
     * Gets a player's data from the database
     *
     * @param playerUuid Player's UUID
     * @param playerName Player's name
     * @return PlayerData object
     */
    public PlayerData getPlayerData(UUID playerUuid, String playerName) {
        return database.getOrCreatePlayer(playerUuid, playerName);
    }

    /**
     * Sets a player's opt-out status
     *
     * @param playerUuid Player's UUID
     * @param optedOut true to opt out, false to opt in
     */
    public void setOptOut(UUID playerUuid, boolean optedOut) {
        database.setOptOut(playerUuid, optedOut);
        logger.info("Player " + playerUuid + " opt-out status set to: " + optedOut);
    }

    /**
     * Checks if a player has opted out of AI interactions
     *
     * @param playerUuid Player's UUID
     * @return true if opted out
     */
    public boolean isOptedOut(UUID playerUuid) {
        return database.isOptedOut(playerUuid);
    }

    /**
     * Gets the configured maximum token limit
     *
     * @return Max context tokens
     */
    public int getMaxContextTokens() {
        return maxContextTokens;
    }

    /**
     * Gets the configured maximum message limit
     *
     * @return Max messages
     */
    public int getMaxMessages() {
        return maxMessages;
    }

    /**
     * Gets estimated token usage for a player's conversation context
     *
     * @param playerUuid Player's UUID
     * @return Estimated token count that would be sent to AI
     */
    public int estimateTokenUsage(UUID playerUuid) {
        List<Conversation> messages = database.getConversationHistory(playerUuid, maxMessages);
        int total = 0;

        // Calculate tokens starting from newest messages within limits
        for (int i = messages.size() - 1; i >= 0 && total < maxContextTokens; i--) {
            int tokens = TokenEstimator.estimateTokens(messages.get(i).getContent());
            if (total + tokens <= maxContextTokens) {
                total += tokens;
            } else {
                break;
            }
        }

        return total;
    }

    // ========== Multi-Bot Support Methods ==========

    /**
     * Gets conversation context for a specific bot (multi-bot support)
     *
     * @param playerUuid The player's UUID
     * @param playerName The player's name
     * @param botName The bot's name
     * @return List of chat messages (oldest first) within token budget
     */
    public List<ChatMessage> getConversationContextForBot(UUID playerUuid, String playerName, String botName) {
        // Ensure player exists in database
        database.getOrCreatePlayer(playerUuid, playerName);

        // Get conversation history for this bot
        List<Conversation> allMessages = database.getConversationHistoryForBot(playerUuid, botName, maxMessages);

        if (allMessages.isEmpty()) {
            logger.debug("No conversation history for player " + playerName + " with bot " + botName);
            return new ArrayList<>();
        }

        // Build ChatMessage list with token budgeting
        List<ChatMessage> messages = new ArrayList<>();
        // The budgeting is the same as in getConversationContext but covers only this bot's
        // history.
        int totalTokens = 0;

        // Iterate from newest to oldest, adding messages until we hit token limit
        for (int i = allMessages.size() - 1; i >= 0; i--) {
            Conversation conv = allMessages.get(i);
            int messageTokens = TokenEstimator.estimateTokens(conv.getContent());

            // Stop if this message would exceed the token limit
            if (totalTokens + messageTokens > maxContextTokens) {
                logger.debug("Hit token limit (" + maxContextTokens + ") after " +
                           messages.size() + " messages (~" + totalTokens + " tokens)");
                break;
            }

            // Add message to the front of the list to maintain chronological order
            messages.add(0, new ChatMessage(conv.getRole(), conv.getContent()));
            totalTokens += messageTokens;
        }

        logger.debug("Loaded " + messages.size() + " messages (~" + totalTokens +
                   " tokens) for player " + playerName + " with bot " + botName);
        return messages;
    }

    /**
     * Saves a user message to conversation history for a specific bot
     *
     * @param playerUuid The player's UUID
     * @param playerName The player's name
     * @param botName The bot's name
     * @param message The user's message
     */
    public void saveUserMessageForBot(UUID playerUuid, String playerName, String botName, String message) {
        // Ensure player exists in database
        database.getOrCreatePlayer(playerUuid, playerName);

        // Save message
        database.saveMessageForBot(playerUuid, botName, "user", message);
        logger.debug("Saved user message for " + playerName + " with bot " + botName);
    }

    /**
     * Saves an assistant (AI) response to conversation history for a specific bot
     *
     * @param playerUuid The player's UUID
     * @param playerName The player's name
     * @param botName The bot's name
     * @param response The AI's response
     */
    public void saveAssistantMessageForBot(UUID playerUuid, String playerName, String botName, String response) {
        // Ensure player exists in database
        database.getOrCreatePlayer(playerUuid, playerName);

        // Save response
        database.saveMessageForBot(playerUuid, botName, "assistant", response);
        logger.debug("Saved assistant message for " + playerName + " with bot " + botName);
    }
}
