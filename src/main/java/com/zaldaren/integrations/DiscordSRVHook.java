/*
 * Answers Discord guild messages with AI replies through DiscordSRV's JDA connection. A message is
 * classified by trigger (bot mention, bot name, or command prefix), checked against that trigger's
 * channel rules, and stripped of its mention or prefix. It then gets either a fixed casual reply,
 * or a rate-limit check followed by an AI provider call on a Bukkit async task. Replies, reactions
 * and DMs are built by the formatter, and each user and assistant turn is stored per Discord user
 * ID. DiscordSRV account link events keep Minecraft and Discord identities paired in the same
 * conversation manager.
 */
package com.zaldaren.integrations;

import com.zaldaren.Zaldaren;
import com.zaldaren.ai.models.ChatMessage;
import com.zaldaren.ai.models.ChatRequest;
import com.zaldaren.ai.models.ChatResponse;
import com.zaldaren.core.ZaldarenLogger;
import com.zaldaren.memory.DiscordConversationManager;
import com.zaldaren.ratelimit.RateLimitResult;

import github.scarsz.discordsrv.DiscordSRV;
import github.scarsz.discordsrv.api.Subscribe;
import github.scarsz.discordsrv.api.events.AccountLinkedEvent;
import github.scarsz.discordsrv.api.events.AccountUnlinkedEvent;
import github.scarsz.discordsrv.dependencies.jda.api.entities.Message;
import github.scarsz.discordsrv.dependencies.jda.api.entities.MessageEmbed;
import github.scarsz.discordsrv.dependencies.jda.api.entities.TextChannel;
import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import github.scarsz.discordsrv.dependencies.jda.api.events.message.guild.GuildMessageReceivedEvent;
import github.scarsz.discordsrv.dependencies.jda.api.hooks.ListenerAdapter;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;

/**
 * DiscordSRV integration for Zaldaren
 * Enables AI interactions directly in Discord
 */
public class DiscordSRVHook extends ListenerAdapter {
    
    private final Zaldaren plugin;
    private final ZaldarenLogger logger;
    private final DiscordConversationManager conversationManager;
    private final DiscordMessageFormatter formatter;
    private final DiscordRateLimitManager rateLimitManager;
    /**
     * The bot's own Discord user, captured once in register; while it is null, direct mentions are
     * never detected and mention tags are not stripped from the prompt.
     */
    private User selfUser;
    
    public DiscordSRVHook(Zaldaren plugin) {
        this.plugin = plugin;
        this.logger = plugin.getZaldarenLogger();
        // Each hook instance owns its own conversation, formatter and rate-limit helpers, so any
        // history or usage they hold lasts only as long as this hook.
        this.conversationManager = new DiscordConversationManager(plugin);
        this.formatter = new DiscordMessageFormatter(plugin);
        this.rateLimitManager = new DiscordRateLimitManager(plugin);
    }
    
    /**
     * Register with DiscordSRV
     * Call this during plugin initialization if DiscordSRV is detected
     */
    public boolean register() {
        // The API subscription delivers the @Subscribe account-link events, while the JDA listener
        // delivers guild messages; the two are registered separately.
        try {
            // Register with DiscordSRV API for account linking
            DiscordSRV.api.subscribe(this);
            
            // Register for Discord events
            if (DiscordSRV.getPlugin().getJda() != null) {
                DiscordSRV.getPlugin().getJda().addEventListener(this);
                // Read here because JDA is only known to be ready at this point; the classifier
                // and the extractor both compare against this user.
                selfUser = DiscordSRV.getPlugin().getJda().getSelfUser();
            }
            
            logger.info("DiscordSRV hook registered successfully");
            // Returns true even when JDA was null, in which case only the account-link events are
            // wired up and no guild messages arrive.
            return true;
        } catch (Exception e) {
            logger.error("Failed to register DiscordSRV hook", e);
            return false;
        }
    }
    
    /**
     * Unregister from DiscordSRV
     */
    public void unregister() {
        try {
            // Errors are logged and swallowed so that shutdown can continue.
            DiscordSRV.api.unsubscribe(this);
            if (DiscordSRV.getPlugin().getJda() != null) {
                DiscordSRV.getPlugin().getJda().removeEventListener(this);
            }
            logger.info("DiscordSRV hook unregistered");
        } catch (Exception e) {
            logger.error("Error unregistering DiscordSRV hook", e);
        }
    }
    
    /**
     * Handle Discord message events
     */
    @Override
    public void onGuildMessageReceived(GuildMessageReceivedEvent event) {
        // Ignore bot messages (including our own)
        if (event.getAuthor().isBot()) {
            // Skipping every bot author also stops this hook from reacting to its own AI replies,
            // which could otherwise contain the bot name and trigger again.
            return;
        }
        
        Message message = event.getMessage();
        User author = event.getAuthor();
        TextChannel channel = event.getChannel();
        
        // Check if this message should trigger AI
        MessageTriggerType triggerType = classifyMessage(message);
        // Classification comes before the channel check because the allowed channel list depends
        // on which trigger matched.
        if (triggerType == MessageTriggerType.NONE) {
            return; // No trigger
        }
        
        // Check channel permissions
        if (!isChannelAllowed(channel, triggerType)) {
            return; // Channel not allowed for this trigger type
        }
        
        // Process based on trigger type
        processMessage(message, author, channel, triggerType);
    }
    
    /**
     * Classify message and determine trigger type
     */
    private MessageTriggerType classifyMessage(Message message) {
        // Checks run in a fixed order: direct mention, then bot name, then command prefix, and the
        // first enabled match wins. For example, with the default name and prefix, "!ai zaldaren
        // what is this?" becomes NAME_MENTION_QUESTION, not COMMAND_PREFIX. Content and bot name
        // are both lowercased, so name matching ignores case and also matches the name inside a
        // longer word.
        String content = message.getContentRaw().toLowerCase();
        String botName = plugin.getConfig().getString("bot.name", "zaldaren").toLowerCase();
        
        // Check for direct mention (@bot)
        if (selfUser != null && message.getMentionedUsers().contains(selfUser)) {
            // If direct mentions are disabled, the message is not rejected; it falls through to
            // the name and prefix checks.
            if (plugin.getConfig().getBoolean("discord.discordsrv.direct_mention.enabled", true)) {
                return MessageTriggerType.DIRECT_MENTION;
            }
        }
        
        // Check for name mention with question
        if (content.contains(botName)) {
            if (plugin.getConfig().getBoolean("discord.discordsrv.name_mention.enabled", true)) {
                // A name mention whose question or casual response is disabled also falls through
                // to the prefix check rather than returning NONE.
                if (isQuestion(content)) {
                    if (plugin.getConfig().getBoolean("discord.discordsrv.name_mention.respond_to_questions", true)) {
                        return MessageTriggerType.NAME_MENTION_QUESTION;
                    }
                } else {
                    // Name mention without question - just acknowledge
                    if (plugin.getConfig().getBoolean("discord.discordsrv.name_mention.respond_to_casual", true)) {
                        return MessageTriggerType.NAME_MENTION_CASUAL;
                    }
                }
            }
        }
        
        // Check for command prefix
        String prefix = plugin.getConfig().getString("discord.discordsrv.command_prefix.prefix", "!ai");
        // The prefix must be followed by a space, so a bare "!ai" with nothing after it is not a
        // trigger.
        if (plugin.getConfig().getBoolean("discord.discordsrv.command_prefix.enabled", false)) {
            if (content.startsWith(prefix.toLowerCase() + " ")) {
                return MessageTriggerType.COMMAND_PREFIX;
            }
        }
        
        return MessageTriggerType.NONE;
    }
    
    /**
     * Check if message is a question
     */
    private boolean isQuestion(String message) {
        // The content arrives already lowercased, but it is trimmed here so that a trailing space
        // does not hide a final question mark.
        message = message.trim().toLowerCase();
        
        // Check for question mark at end
        if (message.endsWith("?")) {
            return true;
        }
        
        // Check for question words at the start (followed by space)
        String[] questionWords = {"what", "how", "why", "when", "where", "who", "which",
                                  "can you", "could you", "would you", "will you", "do you",
                                  "does", "is"};
        
        for (String word : questionWords) {
            // The appended space keeps whole words only: "is it up" matches, while "island" does
            // not.
            if (message.startsWith(word + " ")) {
                return true;
            }
        }
        
        // Check for help-related phrases
        String[] helpWords = {"help", "tell me", "explain", "show me"};
        for (String word : helpWords) {
            // These phrases match anywhere in the text, not only at the start; "zaldaren, tell me
            // a joke" counts as a question.
            if (message.contains(word)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Check if channel is allowed for this trigger type
     */
    private boolean isChannelAllowed(TextChannel channel, MessageTriggerType triggerType) {
        String configPath;
        
        // Both name-mention kinds share one config section; NONE and any other value are refused.
        switch (triggerType) {
            case DIRECT_MENTION:
                configPath = "discord.discordsrv.direct_mention";
                break;
            case NAME_MENTION_QUESTION:
            case NAME_MENTION_CASUAL:
                configPath = "discord.discordsrv.name_mention";
                break;
            case COMMAND_PREFIX:
                configPath = "discord.discordsrv.command_prefix";
                break;
            default:
                return false;
        }
        
        // Check allow_all_channels
        boolean allowAll = plugin.getConfig().getBoolean(configPath + ".allow_all_channels", false);
        // allow_all_channels overrides the list entirely; its default is false.
        if (allowAll) {
            return true;
        }
        
        // Check allowed_channels list
        List<String> allowedChannels = plugin.getConfig().getStringList(configPath + ".allowed_channels");
        // Entries are compared with the channel's snowflake ID as a string, so an empty or missing
        // list refuses every channel.
        return !allowedChannels.isEmpty() && allowedChannels.contains(channel.getId());
    }
    
    /**
     * Process a message that should trigger AI
     */
    private void processMessage(Message message, User author, TextChannel channel, MessageTriggerType triggerType) {
        // Extract the actual message content (remove mentions/prefix)
        String extractedMessage = extractMessageContent(message, triggerType);
        
        // Covers a bare mention or a prefix with only spaces after it; the prompt is sent without
        // any rate-limit check or AI call.
        if (extractedMessage.trim().isEmpty()) {
            channel.sendMessage("How can I help you? Ask me a question!").queue();
            return;
        }
        
        // Handle based on trigger type
        switch (triggerType) {
            // Only the casual name mention skips the AI; the three other triggers share one path.
            case DIRECT_MENTION:
            case NAME_MENTION_QUESTION:
            case COMMAND_PREFIX:
                processAIRequest(message, author, channel, extractedMessage, false);
                break;
            case NAME_MENTION_CASUAL:
                processCasualMention(message, author, channel);
                break;
        }
    }
    
    /**
     * Extract message content by removing mentions and prefixes
     */
    private String extractMessageContent(Message message, MessageTriggerType triggerType) {
        String content = message.getContentRaw();
        
        switch (triggerType) {
            case DIRECT_MENTION:
                // Remove the bot's mention
                if (selfUser != null) {
                    // Both the nickname mention form "<@!id>" and the plain form "<@id>" are
                    // removed, wherever they appear in the text.
                    content = content.replace("<@!" + selfUser.getId() + ">", "");
                    content = content.replace("<@" + selfUser.getId() + ">", "");
                }
                break;
                
            case COMMAND_PREFIX:
                // Remove prefix
                String prefix = plugin.getConfig().getString("discord.discordsrv.command_prefix.prefix", "!ai");
                if (content.toLowerCase().startsWith(prefix.toLowerCase() + " ")) {
                    // The prefix was matched on a lowercased copy but is cut from the original
                    // text, so case is kept in the prompt: with prefix "!ai", "!AI Hello There"
                    // becomes "Hello There".
                    content = content.substring(prefix.length() + 1);
                }
                break;
                
            case NAME_MENTION_QUESTION:
            case NAME_MENTION_CASUAL:
                // Keep full message for context
                break;
        }
        
        return content.trim();
    }
    
    /**
     * Process casual mention (just acknowledge, don't call AI)
     */
    private void processCasualMention(Message message, User author, TextChannel channel) {
        // Sends a configured fixed reply and never calls the AI, so it neither checks nor uses the
        // rate limit.
        String casualResponse = plugin.getConfig().getString("discord.discordsrv.name_mention.casual_response", 
            "I heard my name? How can I help?");
        
        // Add reaction if enabled
        if (plugin.getConfig().getBoolean("discord.discordsrv.reactions.enabled", true)) {
            String emoji = plugin.getConfig().getString("discord.discordsrv.reactions.success", "✅");
            message.addReaction(emoji).queue();
        }
        
        // Send embed or plain text
        boolean useEmbeds = plugin.getConfig().getBoolean("discord.discordsrv.response_style.use_embeds", true);
        
        if (useEmbeds) {
            channel.sendMessageEmbeds(formatter.buildCasualMentionEmbed(author, casualResponse)).queue();
        } else {
            channel.sendMessage(formatter.formatCasualMentionPlainText(casualResponse)).queue();
        }
    }
    
    /**
     * Process AI request
     */
    private void processAIRequest(Message message, User author, TextChannel channel, String userMessage, boolean isCasualMention) {
        // The numeric Discord ID keys the rate limiter; its string form keys the conversation
        // history.
        long discordUserId = author.getIdLong();
        
        // Check rate limits
        RateLimitResult rateLimitResult = rateLimitManager.checkAllowed(discordUserId);
        // A refused request gets a reaction and DM only; nothing is posted in the channel.
        if (!rateLimitResult.isAllowed()) {
            handleRateLimit(message, channel, rateLimitResult);
            return;
        }
        
        // Record usage as the request is made, so messages sent before a reply count too
        rateLimitManager.recordRequest(discordUserId);
        
        // Add processing reaction
        if (plugin.getConfig().getBoolean("discord.discordsrv.reactions.enabled", true)) {
            String processingEmoji = plugin.getConfig().getString("discord.discordsrv.reactions.processing", "⏳");
            // This processing reaction is swapped for a success or error reaction once the request
            // finishes.
            message.addReaction(processingEmoji).queue();
        }
        
        // Process async
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // History loading, request building and the provider call run off the server main
            // thread. Steps before the future is returned that throw are sent to the outer catch.
            try {
                // Get conversation context
                List<ChatMessage> conversationHistory = conversationManager.getConversationContext(String.valueOf(discordUserId));
                
                // Build request
                ChatRequest.Builder requestBuilder = ChatRequest.builder()
                        .model(plugin.getProviderManager().getPrimaryProvider().getDefaultModel())
                        .addSystemMessage(plugin.getConfigManager().getSystemPrompt())
                        .temperature(0.7)
                        .maxTokens(500); // Keep responses concise for Discord
                
                // Add conversation history
                for (ChatMessage historyMessage : conversationHistory) {
                    // Only "user" and "assistant" turns are replayed; any other role stored in
                    // history is dropped from the request.
                    if (historyMessage.getRole().equals("user")) {
                        requestBuilder.addUserMessage(historyMessage.getContent());
                    } else if (historyMessage.getRole().equals("assistant")) {
                        requestBuilder.addAssistantMessage(historyMessage.getContent());
                    }
                }
                
                // Add current message
                requestBuilder.addUserMessage(userMessage);
                
                // History is read before the current message is saved, so the new message appears
                // in the request once, as the final user turn, and not twice.
                ChatRequest request = requestBuilder.build();
                
                // Save user message
                conversationManager.saveUserMessage(String.valueOf(discordUserId), userMessage);
                
                // Send to provider
                plugin.getProviderManager().sendRequest(request)
                        .thenAccept(response -> handleAIResponse(message, author, channel, userMessage, response, discordUserId))
                        .exceptionally(throwable -> {
                            // Because exceptionally is chained after thenAccept, it handles both a
                            // failed provider call and an exception thrown inside
                            // handleAIResponse.
                            handleAIError(message, channel, throwable);
                            return null;
                        });
                
            } catch (Exception e) {
                // Catches failures while building the request, for example a missing provider or
                // system prompt, before any future exists.
                handleAIError(message, channel, e);
            }
        });
    }
    
    /**
     * Handle AI response
     */
    private void handleAIResponse(Message originalMessage, User author, TextChannel channel, 
                                  String userMessage, ChatResponse response, long discordUserId) {
        // A completed response can still report failure; its error message is wrapped so it goes
        // through the same error path as an exception.
        if (!response.isSuccess()) {
            handleAIError(originalMessage, channel, new Exception(response.getErrorMessage()));
            return;
        }
        
        // The reply is saved to history before sending, so it becomes context for the next turn
        // even if the Discord send later fails.
        String aiResponse = response.getContent();
        
        // Save AI response
        conversationManager.saveAssistantMessage(String.valueOf(discordUserId), aiResponse);
        
        // Remove processing reaction, add success
        if (plugin.getConfig().getBoolean("discord.discordsrv.reactions.enabled", true)) {
            String processingEmoji = plugin.getConfig().getString("discord.discordsrv.reactions.processing", "⏳");
            String successEmoji = plugin.getConfig().getString("discord.discordsrv.reactions.success", "✅");
            // Only the processing reaction is removed here, and then the success reaction is
            // added.
            originalMessage.removeReaction(processingEmoji).queue();
            originalMessage.addReaction(successEmoji).queue();
        }
        
        // Send response
        sendDiscordResponse(channel, author, userMessage, aiResponse);
    }
    
    /**
     * Send Discord response (embed or plain text)
     */
    private void sendDiscordResponse(TextChannel channel, User author, String userMessage, String aiResponse) {
        boolean useEmbeds = plugin.getConfig().getBoolean("discord.discordsrv.response_style.use_embeds", true);
        boolean useFallback = plugin.getConfig().getBoolean("discord.discordsrv.response_style.use_plain_text_fallback", true);
        // Default 4000 characters; longer replies are split by the formatter into several embeds.
        int splitThreshold = plugin.getConfig().getInt("discord.discordsrv.long_messages.split_threshold", 4000);
        
        if (useEmbeds) {
            try {
                // Example: with the default threshold, a 3500-character reply goes out as one
                // embed, while a 9000-character one is split.
                if (aiResponse.length() <= splitThreshold) {
                    // Send as single embed
                    channel.sendMessageEmbeds(formatter.buildResponseEmbed(author, userMessage, aiResponse)).queue();
                } else {
                    // Split into multiple embeds
                    List<MessageEmbed> embeds = formatter.buildSplitResponseEmbeds(author, userMessage, aiResponse);
                    // Each part is queued as a separate message, so each is sent on its own.
                    for (MessageEmbed embed : embeds) {
                        channel.sendMessageEmbeds(embed).queue();
                    }
                }
            } catch (Exception e) {
                // Fallback to plain text
                if (useFallback) {
                    // Only exceptions thrown while building or queueing reach this catch; a send
                    // that Discord rejects later is reported through JDA's queue, not here. The
                    // fallback is one plain-text message holding the whole reply, with no
                    // splitting.
                    channel.sendMessage(formatter.formatPlainText(author.getName(), aiResponse)).queue();
                } else {
                    logger.error("Failed to send Discord embed and fallback disabled", e);
                }
            }
        } else {
            // Send as plain text
            channel.sendMessage(formatter.formatPlainText(author.getName(), aiResponse)).queue();
        }
    }
    
    /**
     * Handle rate limit
     */
    private void handleRateLimit(Message message, TextChannel channel, RateLimitResult result) {
        // Called before any work is queued, so the rate-limit reaction is the only reaction on the
        // message.
        if (plugin.getConfig().getBoolean("discord.discordsrv.reactions.enabled", true)) {
            String emoji = plugin.getConfig().getString("discord.discordsrv.reactions.rate_limit", "⏰");
            message.addReaction(emoji).queue();
        }
        
        // Send DM if enabled
        if (plugin.getConfig().getBoolean("discord.discordsrv.dm_notifications.send_rate_limit_dm", true)) {
            message.getAuthor().openPrivateChannel().queue(dm -> {
                // A positive wait time gets a countdown embed; otherwise the limiter's own message
                // text is sent as-is.
                if (result.getWaitTimeSeconds() > 0) {
                    dm.sendMessageEmbeds(formatter.buildRateLimitEmbed(result.getWaitTimeSeconds())).queue();
                } else {
                    dm.sendMessage(result.getMessage()).queue();
                }
            });
        }
    }
    
    /**
     * Handle AI error
     */
    private void handleAIError(Message message, TextChannel channel, Throwable error) {
        // Reached from the async task, the future's exceptionally handler, or an unsuccessful
        // response, so the channel send and reactions can run on a non-main thread.
        logger.error("Discord AI request failed", error);
        
        // Add error reaction
        if (plugin.getConfig().getBoolean("discord.discordsrv.reactions.enabled", true)) {
            String processingEmoji = plugin.getConfig().getString("discord.discordsrv.reactions.processing", "⏳");
            String errorEmoji = plugin.getConfig().getString("discord.discordsrv.reactions.error", "❌");
            message.removeReaction(processingEmoji).queue();
            message.addReaction(errorEmoji).queue();
        }
        
        // Send error message
        channel.sendMessageEmbeds(formatter.buildErrorEmbed("Sorry, I encountered an error processing your request. Please try again later.")).queue();
        
        // Send DM if enabled
        if (plugin.getConfig().getBoolean("discord.discordsrv.dm_notifications.send_error_dm", false)) {
            // Off by default; when enabled, the raw exception message is sent to the author in a
            // private channel.
            message.getAuthor().openPrivateChannel().queue(dm -> {
                dm.sendMessage("An error occurred: " + error.getMessage()).queue();
            });
        }
    }
    
    /**
     * DiscordSRV Event - Account Linked
     */
    @Subscribe
    public void onAccountLinked(AccountLinkedEvent event) {
        // Pairs the Minecraft UUID with the Discord ID string in the conversation manager.
        UUID minecraftUuid = event.getPlayer().getUniqueId();
        String discordId = event.getUser().getId();
        
        conversationManager.linkAccount(minecraftUuid, discordId);
        
        logger.info("Account linked: Discord " + discordId + " ↔ Minecraft " + minecraftUuid);
    }
    
    /**
     * DiscordSRV Event - Account Unlinked
     */
    @Subscribe
    public void onAccountUnlinked(AccountUnlinkedEvent event) {
        // Unlinking is keyed only by the Minecraft UUID; the Discord ID is not read.
        UUID minecraftUuid = event.getPlayer().getUniqueId();
        
        conversationManager.unlinkAccount(minecraftUuid);
        
        logger.info("Account unlinked: Minecraft " + minecraftUuid);
    }
    
    /**
     * Message trigger type enum
     */
    private enum MessageTriggerType {
        /**
         * NONE marks a message that triggers nothing; the four other values decide channel config,
         * content extraction and whether the AI is called.
         */
        NONE,
        DIRECT_MENTION,
        NAME_MENTION_QUESTION,
        NAME_MENTION_CASUAL,
        COMMAND_PREFIX
    }
    
    /**
     * Get conversation manager (for external access)
     */
    public DiscordConversationManager getConversationManager() {
        return conversationManager;
    }
    
    /**
     * Get rate limit manager
     */
    public DiscordRateLimitManager getRateLimitManager() {
        return rateLimitManager;
    }
    
    /**
     * Clean up rate limit data
     */
    public void cleanup() {
        // Called every five minutes by the repeating task that IntegrationManager starts after a
        // successful register.
        rateLimitManager.cleanup();
    }
}
