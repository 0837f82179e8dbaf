package com.zaldaren.memory;

import com.zaldaren.Zaldaren;
import com.zaldaren.ai.models.ChatMessage;
import com.zaldaren.core.ZaldarenLogger;
import com.zaldaren.memory.models.Conversation;
import com.zaldaren.utils.TokenEstimator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Manages conversation history for Discord users
 * Handles Discord-specific conversation tracking and account linking
 */
public class DiscordConversationManager {

    private final Zaldaren plugin;
    private final DatabaseManager databaseManager;
    private final ConversationManager conversationManager;
    private final ZaldarenLogger logger;

    private final int maxContextTokens;
    private final int maxMessages;

    /**
     * Creates a new Discord conversation manager
     *
     * @param plugin The plugin instance
     */
    public DiscordConversationManager(Zaldaren plugin) {
        this.plugin = plugin;
        this.databaseManager = plugin.getDatabaseManager();
        this.conversationManager = plugin.getConversationManager();
        this.logger = plugin.getZaldarenLogger();

        // These are the same keys and defaults as in ConversationManager, so Discord and in-game
        // context share one budget. They are read once at construction.
        this.maxContextTokens = plugin.getConfig().getInt("memory.max_context_tokens", 2048);
        this.maxMessages = plugin.getConfig().getInt("memory.max_messages", 50);
    }

    /**
     * Gets conversation context for a Discord user
     *
     * If the Discord user is linked to a Minecraft account and context sync is enabled,
     * combines both Discord and Minecraft conversations.
     *
     * @param discordUserId The Discord user ID
     * @return List of chat messages within token budget
     */
    public List<ChatMessage> getConversationContext(String discordUserId) {
        // Both settings default to true when absent.
        boolean syncEnabled = plugin.getConfig().getBoolean("discord.discordsrv.sync_context.enabled", true);
        boolean allowUnlinked = plugin.getConfig().getBoolean("discord.discordsrv.sync_context.allow_unlinked_users", true);

        // Check if user is linked to Minecraft
        UUID minecraftUuid = databaseManager.getLinkedMinecraftAccount(discordUserId);

        // Linked with sync gives merged history. Linked without sync, or unlinked when allowed,
        // gives Discord history only. Unlinked when not allowed gives an empty list, which looks
        // the same as a user with no history.
        if (minecraftUuid != null && syncEnabled) {
            // User is linked, merge both conversations
            return getMergedContext(discordUserId, minecraftUuid);
        } else if (allowUnlinked || minecraftUuid != null) {
            // User is linked without sync, or allowed to chat without linking
            return getDiscordOnlyContext(discordUserId);
        } else {
            // User not linked and not allowed to chat
            logger.debug("Discord user " + discordUserId + " not linked and linking is required");
            return new ArrayList<>();
        }
    }

    /**
     * Gets conversation context from Discord only (no merging)
     */
    private List<ChatMessage> getDiscordOnlyContext(String discordUserId) {
        List<Conversation> history = databaseManager.getDiscordConversationHistory(discordUserId, maxMessages);
        return applyTokenLimit(history);
    }

    /**
     * Gets merged conversation context from both Discord and Minecraft
     */
    private List<ChatMessage> getMergedContext(String discordUserId, UUID minecraftUuid) {
        // Get both Discord and Minecraft history
        List<Conversation> discordHistory = databaseManager.getDiscordConversationHistory(discordUserId, maxMessages);
        // Each source is capped at maxMessages separately, so before token trimming the merged
        // list can hold up to twice that, for example 100 with the default of 50.
        List<Conversation> minecraftHistory = databaseManager.getConversationHistory(minecraftUuid, maxMessages);

        // Merge by timestamp
        List<Conversation> merged = new ArrayList<>();
        merged.addAll(discordHistory);
        // The combined list is sorted by timestamp next. The sort is stable, so on equal
        // timestamps Discord messages stay ahead of Minecraft ones.
        merged.addAll(minecraftHistory);

        // Sort by timestamp
        merged.sort(Comparator.comparingLong(Conversation::getTimestamp));

        // Apply token limit
        return applyTokenLimit(merged);
    }

    /**
     * Converts conversations to ChatMessages with token limit
     */
    private List<ChatMessage> applyTokenLimit(List<Conversation> conversations) {
        List<ChatMessage> result = new ArrayList<>();
        int totalTokens = 0;

        // Take from most recent backwards
        for (int i = conversations.size() - 1; i >= 0; i--) {
            Conversation conv = conversations.get(i);
            int msgTokens = TokenEstimator.estimateTokens(conv.getContent());

            // This stops at the first message that does not fit, keeping only an unbroken run of
            // the newest messages.
            if (totalTokens + msgTokens > maxContextTokens) {
                break;
            }

            // Any role other than "user" is sent as an assistant message.
            ChatMessage msg = conv.getRole().equals("user") ?
                    ChatMessage.user(conv.getContent()) :
                    ChatMessage.assistant(conv.getContent());

            result.add(0, msg);
            totalTokens += msgTokens;
        }

        logger.debug("Discord context: " + result.size() + " messages, ~" + totalTokens + " tokens");
        return result;
    }

    /**
     * Saves a user message to Discord conversation history
     *
     * @param discordUserId Discord user ID
     * @param message User's message
     */
    public void saveUserMessage(String discordUserId, String message) {
        databaseManager.saveDiscordMessage(discordUserId, "user", message);
    }

    /**
     * Saves an assistant message to Discord conversation history
     *
     * @param discordUserId Discord user ID
     * @param response AI's response
     */
    public void saveAssistantMessage(String discordUserId, String response) {
        databaseManager.saveDiscordMessage(discordUserId, "assistant", response);
    }

    /**
     * Deletes Discord conversation history
     *
     * @param discordUserId Discord user ID
     */
    public void deleteConversationHistory(String discordUserId) {
        databaseManager.deleteDiscordConversationHistory(discordUserId);
        logger.info("Deleted Discord conversation history for user: " + discordUserId);
    }

    /**
     * Gets Discord message count for a user
     *
     * @param discordUserId Discord user ID
     * @return Number of messages
     */
    public int getMessageCount(String discordUserId) {
        return databaseManager.getDiscordMessageCount(discordUserId);
    }

    /**
     * Checks if Discord user is linked to Minecraft account
     *
     * @param discordUserId Discord user ID
     * @return true if linked
     */
    public boolean isLinked(String discordUserId) {
        return databaseManager.getLinkedMinecraftAccount(discordUserId) != null;
    }

    /**
     * Gets linked Minecraft UUID for Discord user
     *
     * @param discordUserId Discord user ID
     * @return Minecraft UUID or null
     */
    public UUID getLinkedMinecraftAccount(String discordUserId) {
        return databaseManager.getLinkedMinecraftAccount(discordUserId);
    }

    /**
     * Links a Discord account to a Minecraft account
     *
     * @param minecraftUuid Minecraft player UUID
     * @param discordUserId Discord user ID
     */
    public void linkAccount(UUID minecraftUuid, String discordUserId) {
        databaseManager.linkDiscordAccount(minecraftUuid, discordUserId);
        logger.info("Linked Discord " + discordUserId + " to Minecraft " + minecraftUuid);
    }

    /**
     * Unlinks a Discord account from Minecraft
     *
     * @param minecraftUuid Minecraft player UUID
     */
    public void unlinkAccount(UUID minecraftUuid) {
        databaseManager.unlinkDiscordAccount(minecraftUuid);
        logger.info("Unlinked Discord account for Minecraft " + minecraftUuid);
    }
}
