package com.zaldaren.listeners;

import com.zaldaren.Zaldaren;
import com.zaldaren.ai.models.ChatMessage;
import com.zaldaren.ai.models.ChatRequest;

import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Listens for player chat messages containing the bot's name.
 * When a player mentions the bot in chat, the message is processed by the AI
 * and the response is sent to the player or broadcast to all players.
 */
public class MentionChatListener implements Listener {

    private final Zaldaren plugin;
    /**
     * Rebuilt by updateMentionPattern, so after a reload it follows the configured bot name
     * without a new listener.
     */
    private Pattern mentionPattern;

    /**
     * Creates a new MentionChatListener
     *
     * @param plugin The main plugin instance
     */
    public MentionChatListener(Zaldaren plugin) {
        this.plugin = plugin;
        updateMentionPattern();
    }

    /**
     * Updates the mention pattern based on current bot name config
     * Should be called on reload
     */
    public void updateMentionPattern() {
        // Lowercasing does not narrow the match. Both the inline (?i) and the CASE_INSENSITIVE
        // flag ignore case, so "ZALDAREN", "Zaldaren" and "zaldaren" all match.
        String botName = plugin.getConfigManager().getBotName().toLowerCase();

        // Build regex pattern that matches the bot name as a word
        // Matches: "@BotName", "BotName", "@botname", etc.
        // Doesn't match: "NotBotName", "BotNameExtended" (unless followed by space/punct)
        String pattern = "(?i)(^|\\s|@)" + Pattern.quote(botName) + "($|[\\s,!?.:;])";
        // With the name "Zaldaren": "hey zaldaren, help" and "@Zaldaren" match, while "xnexvor" and
        // "Zaldaren's" do not. The name must be followed by the end of the message, whitespace or
        // one of , ! ? . : ;.
        this.mentionPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
    }

    /**
     * Handles player chat messages
     * Checks for bot mentions and processes them with AI
     *
     * @param event The chat event
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // Check if the bot is enabled
        if (!plugin.getConfigManager().isBotEnabled()) {
            return;
        }

        // Check if mention trigger is enabled
        if (!plugin.getConfigManager().isMentionTriggerEnabled()) {
            return;
        }

        // In global and proximity mode ChatEventListener answers the bot's name, once
        if (plugin.getGlobalChatManager() != null || plugin.getProximityChatManager() != null) {
            return;
        }

        Player player = event.getPlayer();
        // The handler runs at MONITOR with ignoreCancelled, so it sees the text after every other
        // listener has changed it and never sees cancelled chat. The event itself is left
        // untouched, so the original message still reaches chat.
        String message = event.getMessage();

        // Check if message mentions the bot
        if (!mentionPattern.matcher(message).find()) {
            return;
        }

        // Extract the actual question (remove bot name mentions)
        String cleanMessage = extractMessage(message);
        // A message that is only a mention, such as "@Zaldaren", cleans to "" and is dropped without
        // any reply.
        if (cleanMessage.isEmpty()) {
            return;
        }

        // Process with AI
        processAIRequest(player, cleanMessage);
    }

    /**
     * Extracts the actual question from a message by removing bot name mentions
     *
     * @param message Original message
     * @return Cleaned message without bot name
     */
    private String extractMessage(String message) {
        // The configured name is used as typed here, but every pattern below is (?i) and
        // Pattern.quote makes the name's characters literal.
        String botName = plugin.getConfigManager().getBotName();

        // Remove different forms of bot mentions:
        // 1. At the start: "NexVoro: question" -> "question"
        // 2. After greeting: "Hey NexVoro, question" -> "question"
        // 3. In middle: "Can NexVoro help?" -> "Can help?"
        // 4. At the end: "Help me NexVoro" -> "Help me"

        // Remove "BotName:" at the start (with optional @ and comma)
        String cleaned = message.replaceFirst("(?i)^@?" + Pattern.quote(botName) + "[,:]?\\s*", "");

        // Remove greeting + bot name pattern (a greeting with nothing after the name is kept, so it is
        // still sent)
        cleaned = cleaned.replaceFirst("(?i)^(hey|hi|hello|yo)\\s+@?" + Pattern.quote(botName) + "(?!\\W*$)[,:]?\\s*", "");

        // Remove standalone bot mentions (surrounded by spaces)
        cleaned = cleaned.replaceFirst("(?i)\\s*@?" + Pattern.quote(botName) + "[,!?.:;]*\\s*", " ");

        // Each replaceFirst removes at most one mention. For example, "Hey Zaldaren, what time is
        // it?" passes step one unchanged, and the greeting step turns it into "what time is it?".
        return cleaned.trim();
    }

    /**
     * Processes the AI request asynchronously and sends or broadcasts the response
     *
     * @param player The player who sent the message
     * @param message The cleaned message to send to AI
     */
    private void processAIRequest(Player player, String message) {
        // These values are captured now because the lambdas below run later on other threads.
        UUID playerUuid = player.getUniqueId();
        String playerName = player.getName();
        String botName = plugin.getConfigManager().getBotName();
        String prefix = plugin.getConfigManager().getPrefix();

        // Check if provider manager is available
        var providerManager = plugin.getProviderManager();
        // If no provider is configured, nothing is sent to the player.
        if (providerManager == null || !providerManager.hasProvider()) {
            // Silent fail - don't spam chat if AI isn't configured
            return;
        }

        // Check if conversation manager is available
        var conversationManager = plugin.getConversationManager();
        if (conversationManager == null) {
            return;
        }

        // Check rate limit (the request is recorded when it is sent, below)
        var rateLimitManager = plugin.getRateLimitManager();
        if (rateLimitManager != null) {
            var rateLimitResult = rateLimitManager.checkAllowed(player);
            if (!rateLimitResult.isAllowed()) {
                // This is reached from the chat event, which Bukkit usually fires off the main
                // thread, so every player message here is queued onto the main thread with
                // runTask.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    player.sendMessage(prefix + " " + rateLimitResult.getMessage());
                });
                return;
            }
        }

        // Check if player opted out
        if (conversationManager.isOptedOut(playerUuid)) {
            // Silent fail - don't spam chat with opt-out messages for mention responses
            return;
        }

        // Check message against language filter
        var languageFilter = plugin.getLanguageFilter();
        if (languageFilter != null && languageFilter.isEnabled()) {
            var filterResult = languageFilter.check(message);
            if (!filterResult.isAllowed()) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    player.sendMessage(prefix + " §cYour message contains inappropriate language.");
                });
                return;
            }
        }

        // Send typing indicator
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The notice is queued before history is read and the request is sent, so the player
            // sees it before any reply.
            player.sendMessage(prefix + " §7" + botName + " is thinking...");
        });

        // Load conversation history
        List<ChatMessage> conversationHistory =
            conversationManager.getConversationContext(playerUuid, playerName);

        // Build chat request with system prompt and history
        ChatRequest.Builder requestBuilder = ChatRequest.builder()
            .model(providerManager.getPrimaryProvider().getDefaultModel())
            .addSystemMessage(plugin.getConfigManager().getSystemPrompt())
            .temperature(0.7)
            .maxTokens(500);

        // Add conversation history
        for (var historyMessage : conversationHistory) {
            // History entries whose role is neither "user" nor "assistant" are left out of the
            // request.
            if (historyMessage.getRole().equals("user")) {
                requestBuilder.addUserMessage(historyMessage.getContent());
            } else if (historyMessage.getRole().equals("assistant")) {
                requestBuilder.addAssistantMessage(historyMessage.getContent());
            }
        }

        // Add current message
        requestBuilder.addUserMessage(message);

        // History was read before the current message is saved just below. The message therefore
        // appears once, as the final user turn, and is not repeated from history.
        ChatRequest request = requestBuilder.build();

        // Save user message to conversation history
        conversationManager.saveUserMessage(playerUuid, playerName, message);

        // Record request for rate limiting as it is sent, so mentions sent before a reply count too
        if (rateLimitManager != null) {
            rateLimitManager.recordRequest(player);
        }

        // Send request to AI provider
        providerManager.sendRequest(request).thenAccept(response -> {
            // Switch back to main thread for broadcast
            Bukkit.getScheduler().runTask(plugin, () -> {
                // This runs on the main thread, so history writes and chat output for one reply
                // happen together there.
                if (response.isSuccess()) {
                    String aiResponse = response.getContent();

                    // Save AI response to conversation history
                    conversationManager.saveAssistantMessage(playerUuid, playerName, aiResponse);

                    // Check if public responses are enabled
                    if (plugin.getConfigManager().isPublicResponses()) {
                        // Broadcast to all players
                        String publicMessage = prefix + " §f" + aiResponse;
                        // In public mode every online player sees the answer, and both the
                        // question and the answer go to the server log.
                        Bukkit.broadcastMessage(publicMessage);

                        // Log for records
                        plugin.getLogger().info("[" + botName + "] " + playerName + " asked: " + message);
                        plugin.getLogger().info("[" + botName + "] Response: " + aiResponse);
                    } else {
                        // Only send to the player who asked
                        player.sendMessage(prefix + " §f" + aiResponse);
                    }
                } else {
                    // Send error to player only
                    player.sendMessage(prefix + " §cFailed to get response: " + response.getErrorMessage());
                }
            });
        }).exceptionally(throwable -> {
            // Handle errors
            Bukkit.getScheduler().runTask(plugin, () -> {
                // exceptionally covers the stage returned by thenAccept, so it handles a failed
                // sendRequest or a throw inside that callback. A throw inside the scheduled task
                // is not covered.
                player.sendMessage(prefix + " §cAn error occurred while contacting the AI.");
                plugin.getZaldarenLogger().error("Chat exception for " + playerName, throwable);
            });
            // null completes the Void stage, since there is no value to recover with.
            return null;
        });
    }
}
