package com.zaldaren.listeners;

import com.zaldaren.Zaldaren;
import com.zaldaren.ai.ProviderManager;
import com.zaldaren.ai.models.ChatMessage;
import com.zaldaren.ai.models.ChatRequest;
import com.zaldaren.core.PluginTier;
import com.zaldaren.memory.GlobalChatManager;
import com.zaldaren.memory.ProximityChatManager;
import com.zaldaren.memory.ProximityGroup;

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
 * Listens to chat events and routes messages to the appropriate AI chat system.
 */
public class ChatEventListener implements Listener {
    
    private final Zaldaren plugin;
    /**
     * Read once at construction, so a changed mode takes effect only with a new listener. The
     * enabled flag and tier are re-read on each message.
     */
    private final String mode;
    
    public ChatEventListener(Zaldaren plugin) {
        this.plugin = plugin;
        this.mode = plugin.getConfigManager().getGroupConversationMode();
    }
    
    /**
     * MONITOR runs after every other handler and ignoreCancelled skips messages another plugin
     * blocked. The event is never changed, so the player's chat still goes out. The event fires
     * off the main thread, so every Bukkit call below is handed to the scheduler.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // Check if group conversations are enabled
        if (!plugin.getConfigManager().isGroupConversationsEnabled()) {
            return;
        }
        
        // Check plugin tier (MEDIUM required)
        if (!plugin.hasTier(PluginTier.MEDIUM)) {
            return;
        }
        
        // Check if mode is "private" (group conversations disabled)
        if (mode.equals("private")) {
            return;
        }
        
        Player player = event.getPlayer();
        String message = event.getMessage();
        
        // Check if message contains AI trigger
        if (!isDirectedAtAI(message)) {
            return;
        }
        
        // Remove trigger from message
        message = removeTrigger(message);
        
        // Route to appropriate mode
        if (mode.equals("global")) {
            handleGlobalChat(player, message);
        } else if (mode.equals("proximity")) {
            handleProximityChat(player, message);
        }
    }
    
    /**
     * Check if message is directed at the AI.
     * @param message The chat message
     * @return True if message should be processed
     */
    private boolean isDirectedAtAI(String message) {
        String botName = plugin.getConfigManager().getBotName().toLowerCase();
        String lowerMessage = message.toLowerCase();
        
        // Check if message starts with or mentions the bot name
        if (lowerMessage.startsWith(botName) || 
            lowerMessage.startsWith("@" + botName) ||
            lowerMessage.contains(" " + botName + " ") ||
            lowerMessage.contains(" " + botName + ",") ||
            lowerMessage.contains(" " + botName + "!") ||
            lowerMessage.contains(" " + botName + "?")) {
            return true;
        }
        
        // Check for common triggers
        String[] triggers = {"ai", "bot", "hey ai", "hey bot"};
        for (String trigger : triggers) {
            if (lowerMessage.startsWith(trigger + " ") || 
                lowerMessage.startsWith(trigger + ",")) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Remove trigger from message.
     * @param message The original message
     * @return Cleaned message
     */
    private String removeTrigger(String message) {
        String botName = plugin.getConfigManager().getBotName();
        
        // Remove bot name variations
        message = message.replaceFirst("(?i)^@?" + Pattern.quote(botName) + "[,:]?\\s*", "");
        message = message.replaceFirst("(?i)^(ai|bot|hey ai|hey bot)[,:]?\\s*", "");
        
        // A message that was only the trigger leaves an empty string, which is still saved and
        // sent.
        return message.trim();
    }
    
    /**
     * Handle global chat mode.
     * @param player Player who sent the message
     * @param message The message content
     */
    private void handleGlobalChat(Player player, String message) {
        GlobalChatManager globalManager = plugin.getGlobalChatManager();
        if (globalManager == null) {
            return;
        }
        
        // Get conversation context before the message is saved, so it is sent once
        List<ChatMessage> context = globalManager.getContext();
        
        // Save player message
        globalManager.savePlayerMessage(player.getUniqueId(), player.getName(), message);
        
        // Send to AI
        sendToAI(player, message, context, response -> {
            // Save AI response
            globalManager.saveAIResponse(response);
            
            // Broadcast to all players
            String prefix = plugin.getConfigManager().getPrefix();
            // §f resets the colour to white after the configured prefix.
            String formattedResponse = prefix + " §f" + response;
            
            Bukkit.getScheduler().runTask(plugin, () -> {
                Bukkit.broadcastMessage(formattedResponse);
                plugin.getLogger().info("[" + plugin.getConfigManager().getBotName() + "] " + response);
            });
        });
    }
    
    /**
     * Handle proximity chat mode.
     * @param player Player who sent the message
     * @param message The message content
     */
    private void handleProximityChat(Player player, String message) {
        ProximityChatManager proximityManager = plugin.getProximityChatManager();
        if (proximityManager == null) {
            return;
        }
        
        // Get player's group and its context before the message is saved, so it is sent once
        String groupId = proximityManager.getPlayerGroup(player.getUniqueId());
        List<ChatMessage> context = groupId != null ? proximityManager.getGroupContext(groupId, 50) : List.of();
        
        // Save player message; the result tells whether the player is in a group
        boolean inGroup = proximityManager.savePlayerMessage(
                player.getUniqueId(), player.getName(), message);
        
        // The player's message is already saved even when they are not in a group.
        if (!inGroup) {
            String prefix = plugin.getConfigManager().getPrefix();
            Bukkit.getScheduler().runTask(plugin, () -> 
                    player.sendMessage(prefix + " §cYou need at least " + 
                            plugin.getConfigManager().getProximityChatMinPlayers() + 
                            " players nearby to use proximity chat!"));
            return;
        }
        
        if (groupId == null) {
            return;
        }
        
        // Send to AI
        sendToAI(player, message, context, response -> {
            // Save AI response
            proximityManager.saveAIResponse(groupId, response);
            
            // Send to all group members
            String prefix = plugin.getConfigManager().getPrefix();
            String formattedResponse = prefix + " §f" + response;
            
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The group is looked up again at delivery time, so current membership is used. If
                // the group no longer exists, nobody receives the reply, but it is still logged.
                ProximityGroup group = proximityManager.getGroup(groupId);
                if (group != null) {
                    for (UUID memberUuid : group.getMembers()) {
                        Player member = Bukkit.getPlayer(memberUuid);
                        // Members who went offline since the request are skipped.
                        if (member != null && member.isOnline()) {
                            member.sendMessage(formattedResponse);
                        }
                    }
                }
                plugin.getLogger().info("[" + plugin.getConfigManager().getBotName() + "] " + response);
            });
        });
    }
    
    /**
     * Send request to AI provider.
     * @param player Player who initiated the request
     * @param message User's message
     * @param context Conversation context
     * @param callback Callback for AI response
     */
    private void sendToAI(Player player, String message, List<ChatMessage> context, ResponseCallback callback) {
        ProviderManager providerManager = plugin.getProviderManager();
        String prefix = plugin.getConfigManager().getPrefix();
        
        if (providerManager == null || !providerManager.hasProvider()) {
            Bukkit.getScheduler().runTask(plugin, () -> 
                    player.sendMessage(prefix + " §cAI provider not configured!"));
            return;
        }
        
        // Build chat request
        ChatRequest.Builder requestBuilder = ChatRequest.builder()
                .model(providerManager.getPrimaryProvider().getDefaultModel())
                .addSystemMessage(plugin.getConfigManager().getSystemPrompt())
                .temperature(0.7)
                .maxTokens(500);
        
        // Add conversation context
        for (ChatMessage historyMessage : context) {
            requestBuilder.addMessage(historyMessage);
        }
        
        // Add user message
        requestBuilder.addUserMessage(message);
        
        ChatRequest request = requestBuilder.build();
        
        // Send request asynchronously
        providerManager.sendRequest(request)
                .thenAccept(response -> {
                    if (response.isSuccess()) {
                        callback.onResponse(response.getContent());
                    } else {
                        Bukkit.getScheduler().runTask(plugin, () -> 
                                player.sendMessage(prefix + " §cAI request failed: " + response.getErrorMessage()));
                    }
                })
                .exceptionally(ex -> {
                    plugin.getZaldarenLogger().error("AI request failed", ex);
                    Bukkit.getScheduler().runTask(plugin, () -> 
                            player.sendMessage(prefix + " §cAn error occurred while processing your request."));
                    return null;
                });
    }
    
    /**
     * Receives only the content of successful responses. Failures are reported to the player
     * inside sendToAI.
     */
    @FunctionalInterface
    private interface ResponseCallback {
        void onResponse(String response);
    }
}
