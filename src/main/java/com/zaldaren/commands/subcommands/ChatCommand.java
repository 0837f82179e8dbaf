package com.zaldaren.commands.subcommands;

import com.zaldaren.Zaldaren;
import com.zaldaren.ai.ProviderManager;
import com.zaldaren.ai.models.ChatMessage;
import com.zaldaren.ai.models.ChatRequest;
import com.zaldaren.commands.BaseCommand;
import com.zaldaren.core.PluginTier;
import com.zaldaren.features.max.AICommandExecutor;
import com.zaldaren.features.max.BotPersonalityManager;
import com.zaldaren.features.max.ModerationManager;
import com.zaldaren.features.max.models.BotPersonality;
import com.zaldaren.features.max.models.CommandExecutionResult;
import com.zaldaren.features.max.models.ModerationAction;
import com.zaldaren.features.max.models.ToxicityResult;
import com.zaldaren.filter.FilterResult;
import com.zaldaren.filter.LanguageFilter;
import com.zaldaren.memory.ConversationManager;
import com.zaldaren.ratelimit.RateLimitManager;
import com.zaldaren.ratelimit.RateLimitResult;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Handles "/zaldaren chat <message>". Checks run from cheapest to costliest (provider, history
 * store, rate limit, opt-out, word filter, moderation) before any AI request is sent, and the
 * reply is handled on the server thread.
 */
public class ChatCommand extends BaseCommand {

    public ChatCommand(Zaldaren plugin) {
        super(plugin);
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        if (args.length == 0) {
            // No message means nothing to send; false lets the caller show the usage line.
            return false; // Show usage
        }

        if (!(sender instanceof Player)) {
            sendError(sender, "This command can only be used by players!");
            return true;
        }

        Player player = (Player) sender;
        UUID playerUuid = player.getUniqueId();
        String playerName = player.getName();

        // Determine which bot/provider to use based on tier
        ProviderManager providerManager;
        String systemPrompt;
        // "default" marks the case where no bot personality is used. It selects the shared history
        // methods and the configured bot name, so a bot literally named "default" would be treated
        // the same way.
        String botName = "default";

        // All three fallback branches use the plugin-wide provider and the configured system
        // prompt.
        if (plugin.hasTier(com.zaldaren.core.PluginTier.MAX)) {
            // MAX: Get player's active bot personality
            BotPersonalityManager botManager = plugin.getBotPersonalityManager();
            if (botManager != null && botManager.isEnabled()) {
                BotPersonality activeBot = botManager.getPlayerActiveBot(playerUuid);
                if (activeBot != null) {
                    providerManager = activeBot.getProviderManager();
                    systemPrompt = activeBot.getSystemPrompt();
                    botName = activeBot.getName();
                } else {
                    // Fallback to default
                    providerManager = plugin.getProviderManager();
                    systemPrompt = plugin.getConfigManager().getSystemPrompt();
                }
            } else {
                // Fallback to default
                providerManager = plugin.getProviderManager();
                systemPrompt = plugin.getConfigManager().getSystemPrompt();
            }
        } else {
            // Below MAX: Use default provider
            providerManager = plugin.getProviderManager();
            systemPrompt = plugin.getConfigManager().getSystemPrompt();
        }

        // Checked after selection so that a bot's own provider is validated as well as the
        // plugin-wide one.
        if (providerManager == null || !providerManager.hasProvider()) {
            sendError(sender, "AI provider not initialized! Check server logs for errors.");
            return true;
        }

        // Check if conversation manager is initialized
        ConversationManager conversationManager = plugin.getConversationManager();
        if (conversationManager == null) {
            sendError(sender, "Conversation manager not initialized! Check server logs.");
            return true;
        }

        // Check rate limits
        RateLimitManager rateLimitManager = plugin.getRateLimitManager();
        // Here the limit is only checked; the request is recorded below, when it is sent, so a
        // request sent before an earlier reply arrives is checked against that one too.
        if (rateLimitManager != null) {
            RateLimitResult rateLimitCheck = rateLimitManager.checkAllowed(player);
            if (!rateLimitCheck.isAllowed()) {
                sendMessage(sender, rateLimitCheck.getMessage());
                return true;
            }
        }

        // Check opt-out status
        if (conversationManager.isOptedOut(playerUuid)) {
            sendError(sender, "You have opted out of using the AI chatbot.");
            sendMessage(sender, "§7Use /zaldaren privacy to manage your privacy settings.");
            return true;
        }

        // Join all arguments as the message
        String message = String.join(" ", args);

        // Check language filter
        LanguageFilter languageFilter = plugin.getLanguageFilter();
        // The filter sees the full joined message, and it runs after the opt-out check, so
        // opted-out players are never filtered or logged.
        if (languageFilter != null && languageFilter.isEnabled()) {
            FilterResult filterResult = languageFilter.check(message);
            if (!filterResult.isAllowed()) {
                sendError(sender, "Your message contains inappropriate language.");
                sendMessage(sender, "§7Please rephrase your message without offensive words.");

                plugin.getZaldarenLogger().info("Blocked message from " + playerName +
                    " (language filter): " + filterResult.getMatchCount() + " words");
                return true;
            }
        }

        // AI Moderation check (MAX tier only)
        if (plugin.hasTier(PluginTier.MAX)) {
            ModerationManager moderationManager = plugin.getModerationManager();
            // Moderation needs both MAX tier and the config flag, which defaults to false. A toxic
            // but whitelisted result passes. takeAction runs even when the message is not blocked.
            if (moderationManager != null && plugin.getConfig().getBoolean("moderation.enabled", false)) {
                ToxicityResult toxicityResult = moderationManager.analyzeToxicity(message, null);

                if (toxicityResult.isToxic() && !toxicityResult.isWhitelisted()) {
                    ModerationAction action = moderationManager.determineAction(toxicityResult);
                    moderationManager.takeAction(player, toxicityResult, action);

                    // Block message if action says to block
                    if (action.shouldBlock()) {
                        plugin.getZaldarenLogger().info("Blocked message from " + playerName +
                            " (moderation): " + toxicityResult.getSeverity());
                        return true;
                    }
                }
            }
        }

        // Show thinking message
        sendMessage(sender, "§7" + plugin.getConfigManager().getBotName() + " is thinking...");

        // Get conversation history for context
        List<ChatMessage> conversationHistory;
        // History is read before the current message is saved, so the new message appears only
        // once: as the final user message added below.
        if (!botName.equals("default")) {
            conversationHistory = conversationManager.getConversationContextForBot(playerUuid, playerName, botName);
        } else {
            conversationHistory = conversationManager.getConversationContext(playerUuid, playerName);
        }

        // Enhance system prompt with RAG context if available
        CompletableFuture<String> ragSearch = CompletableFuture.completedFuture("");
        // The knowledge-base search runs off the server thread; the request below is built and
        // sent once it has finished.
        if (plugin.hasTier(PluginTier.MAX) && plugin.getRAGSearcher() != null && plugin.getRAGSearcher().isEnabled()) {
            // Search for relevant context from knowledge base
            ragSearch = plugin.getRAGSearcher().searchContext(message);
        }

        // Save user message to history (bot-specific if applicable)
        String finalBotName = botName;
        // The user message is saved before the request goes out, so it stays in history even when
        // no reply arrives.
        if (!botName.equals("default")) {
            conversationManager.saveUserMessageForBot(playerUuid, playerName, botName, message);
        } else {
            conversationManager.saveUserMessage(playerUuid, playerName, message);
        }

        // Count the request against the rate limit as it is sent
        if (rateLimitManager != null) {
            rateLimitManager.recordRequest(player);
        }

        // Send to AI
        ragSearch.thenCompose(ragContext -> {
                String enhancedSystemPrompt = systemPrompt;
                // A null or empty result leaves the base system prompt unchanged.
                if (ragContext != null && !ragContext.isEmpty()) {
                    // Inject RAG context into system prompt
                    enhancedSystemPrompt = plugin.getRAGSearcher().injectContext(systemPrompt, ragContext);
                }

                // MAX tier: tell the AI the [COMMAND] syntax and the commands it may use
                if (plugin.getAICommandExecutor() != null) {
                    enhancedSystemPrompt += plugin.getAICommandExecutor().getSystemPromptAddition();
                }

                // Build chat request with history
                ChatRequest.Builder requestBuilder = ChatRequest.builder()
                    .model(providerManager.getPrimaryProvider().getDefaultModel())
                    .addSystemMessage(enhancedSystemPrompt)
                    .temperature(0.7)
                    .maxTokens(500);

                // Add conversation history
                for (ChatMessage historyMessage : conversationHistory) {
                    // Only user and assistant entries are copied. Any other role in the stored history is
                    // dropped, and the system prompt appears once at the top.
                    if (historyMessage.getRole().equals("user")) {
                        requestBuilder.addUserMessage(historyMessage.getContent());
                    } else if (historyMessage.getRole().equals("assistant")) {
                        requestBuilder.addAssistantMessage(historyMessage.getContent());
                    }
                }

                // Add current message
                requestBuilder.addUserMessage(message);
                return providerManager.sendRequest(requestBuilder.build());
            })
            .thenAccept(response -> {
                // Schedule on main thread
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // This runs on the server thread via runTask. An unsuccessful response skips
                    // saving and command execution.
                    if (!response.isSuccess()) {
                        sendError(sender, "Failed to get response: " + response.getErrorMessage());
                        plugin.getZaldarenLogger().severe("Chat error for " + playerName + ": " + response.getErrorMessage());
                        return;
                    }

                    String aiResponse = response.getContent();

                    // Save assistant response to history (bot-specific if applicable)
                    if (!finalBotName.equals("default")) {
                        // Saved under the bot name captured before the async call, so the reply
                        // lands with the bot the question was asked of, even if the player
                        // switched meanwhile.
                        conversationManager.saveAssistantMessageForBot(playerUuid, playerName, finalBotName, aiResponse);
                    } else {
                        conversationManager.saveAssistantMessage(playerUuid, playerName, aiResponse);
                    }

                    // MAX tier: Execute any commands in AI response
                    if (plugin.hasTier(PluginTier.MAX)) {
                        // Commands are taken from the raw response; [COMMAND] lines are stripped
                        // from the text only after this step.
                        AICommandExecutor commandExecutor = plugin.getAICommandExecutor();
                        if (commandExecutor != null) {
                            CommandExecutionResult cmdResult = commandExecutor.execute(player, aiResponse);

                            // Show execution feedback
                            if (cmdResult.hasCommand()) {
                                // Only these result types produce feedback. The switch has no
                                // default branch, so any other type shows nothing.
                                switch (cmdResult.getType()) {
                                    case SUCCESS:
                                        sendMessage(sender, "§a✓ Command executed: §7" + cmdResult.getCommand());
                                        break;
                                    case FAILED:
                                        sendError(sender, "Command failed: " + cmdResult.getMessage());
                                        break;
                                    case DRY_RUN:
                                        sendMessage(sender, "§e[DRY RUN] §7Would execute: " + cmdResult.getCommand());
                                        break;
                                    case REJECTED:
                                        sendError(sender, "Command rejected: " + cmdResult.getMessage());
                                        break;
                                    case RATE_LIMITED:
                                        sendError(sender, cmdResult.getMessage());
                                        break;
                                    case NO_PERMISSION:
                                        sendError(sender, "You don't have permission to execute AI commands");
                                        break;
                                }
                            }
                        }
                    }

                    // Remove [COMMAND] lines from visible response
                    String visibleResponse = aiResponse.replaceAll("\\[COMMAND\\]\\s*.+?(?:\\n|$)", "").trim();

                    // Determine bot display name based on bot name
                    String displayName = finalBotName.equals("default") ?
                        plugin.getConfigManager().getBotName() : finalBotName;

                    // Send response based on public_responses config
                    String prefix = plugin.getConfigManager().getPrefix();
                    // Public mode broadcasts the reply and logs both question and answer to the
                    // console under displayName. Private mode sends the reply to the sender only
                    // and logs nothing.
                    if (plugin.getConfigManager().isPublicResponses()) {
                        // Broadcast to all players
                        Bukkit.broadcastMessage(prefix + " §f" + visibleResponse);

                        // Also send to console
                        plugin.getLogger().info("[" + displayName + "] " + player.getName() + " asked: " + String.join(" ", args));
                        plugin.getLogger().info("[" + displayName + "] Response: " + visibleResponse);
                    } else {
                        // Send only to player
                        sender.sendMessage(prefix + " §f" + visibleResponse);
                    }

                    // Log token usage
                    plugin.getZaldarenLogger().debug("Chat response for " + playerName +
                        " - Tokens: " + response.getTotalTokens() +
                        " (prompt: " + response.getPromptTokens() +
                        ", completion: " + response.getCompletionTokens() + ")" +
                        " - History size: " + conversationManager.getMessageCount(playerUuid));
                });
            })
            .exceptionally(throwable -> {
                // Failures reported here, including exceptions thrown inside thenAccept before the
                // task is scheduled, are also moved to the server thread. Returning null completes
                // the chain.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    sendError(sender, "An error occurred while contacting the AI.");
                    plugin.getZaldarenLogger().error("Chat exception for " + playerName, throwable);
                });
                return null;
            });

        // Returns at once; the reply arrives later through the callbacks above.
        return true;
    }

    @Override
    public String getName() {
        return "chat";
    }

    @Override
    public String getDescription() {
        return "Chat with the AI bot";
    }

    @Override
    public String getUsage() {
        return "/zaldaren chat <message>";
    }

    @Override
    public String getPermission() {
        return "zaldaren.chat";
    }
}
