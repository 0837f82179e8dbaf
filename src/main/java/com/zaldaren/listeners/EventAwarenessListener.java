/*
 * Turns selected gameplay events into prompts for an AI provider and delivers the reply in chat.
 * Each handler filters its event and asks shouldProcessEvent whether to continue; that check
 * covers license tier, the global and per-event config switches, the player's stored opt-out and a
 * per-event-type cooldown. The handler then builds a text context with buildEventContext and
 * passes it to triggerAIResponse. That method applies a per-player cooldown and stamps both
 * cooldown maps. Off the main thread it sends the context with the player's conversation history,
 * then hands a successful reply back to the main thread for sendResponse and saves the exchange.
 */
package com.zaldaren.listeners;

import com.zaldaren.Zaldaren;
import com.zaldaren.ai.models.ChatMessage;
import com.zaldaren.ai.models.ChatRequest;
import com.zaldaren.core.PluginTier;
import com.zaldaren.events.EventType;
import com.zaldaren.memory.GroupConversation;
import com.zaldaren.memory.ProximityGroup;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLevelChangeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.raid.RaidFinishEvent;
import org.bukkit.event.raid.RaidTriggerEvent;

/**
 * Listens for various Minecraft events and triggers AI responses
 * Requires MEDIUM tier or higher
 */
public class EventAwarenessListener implements Listener {
    
    /**
     * Source of config, license, database, provider and chat-group managers; every check and send
     * goes through it.
     */
    private final Zaldaren plugin;
    
    // Cooldown tracking to prevent spam
    private final Map<EventType, Long> lastEventTrigger = new ConcurrentHashMap<>();
    /**
     * Keyed by "<player UUID>:<EVENT_NAME>" with the time of the last triggered response; entries
     * are overwritten on each trigger and never removed by this class, while lastEventTrigger
     * holds one timestamp per event type for all players.
     */
    private final Map<String, Long> playerEventCooldown = new ConcurrentHashMap<>();
    
    /**
     * Fixed 10 s window, applied in triggerAIResponse on top of the configurable per-type cooldown
     * checked in isOnCooldown.
     */
    private static final long PLAYER_EVENT_COOLDOWN_MS = 10000; // 10 seconds per player per event

    
    // Rare materials worth mentioning
    private static final Set<Material> RARE_MATERIALS = Set.of(
            Material.DIAMOND_ORE,
            Material.DEEPSLATE_DIAMOND_ORE,
            Material.ANCIENT_DEBRIS,
            Material.EMERALD_ORE,
            Material.DEEPSLATE_EMERALD_ORE
    );
    
    // Entities worth commenting on
    private static final Set<EntityType> BOSS_TYPES = Set.of(
            EntityType.ENDER_DRAGON,
            EntityType.WITHER
    );
    
    /**
     * Only stores the plugin; the listener must still be registered with Bukkit for the handlers
     * to fire.
     */
    public EventAwarenessListener(Zaldaren plugin) {
        this.plugin = plugin;
    }
    
    // ==================== PLAYER EVENTS ====================
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        
        if (!shouldProcessEvent(EventType.PLAYER_DEATH, player)) {
            return;
        }
        
        // Get death message
        String deathMessage = event.getDeathMessage();
        // Bukkit gives a null death message when the message is hidden or cleared, so a plain
        // "<name> died" line keeps the context non-empty.
        if (deathMessage == null) {
            deathMessage = player.getName() + " died";
        }
        
        String context = buildEventContext(
                EventType.PLAYER_DEATH,
                player,
                "Death Message: " + deathMessage
        );
        
        triggerAIResponse(EventType.PLAYER_DEATH, player, context);
    }
    
    /**
     * Handles both PLAYER_ADVANCEMENT and PLAYER_ACHIEVEMENT (same underlying event)
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerAdvancement(PlayerAdvancementDoneEvent event) {
        Player player = event.getPlayer();
        
        // Use PLAYER_ACHIEVEMENT if enabled, otherwise PLAYER_ADVANCEMENT
        EventType eventType = isEventEnabled("player_achievement") 
                ? EventType.PLAYER_ACHIEVEMENT 
                : EventType.PLAYER_ADVANCEMENT;
        
        // The chosen type decides which per-event switch, player preference and cooldown apply, so
        // with achievements off the advancement switch must be on for anything to happen.
        if (!shouldProcessEvent(eventType, player)) {
            return;
        }
        
        // Get advancement name
        String advancementKey = event.getAdvancement().getKey().getKey();
        // Splits the key's path on underscores and capitalises each word, e.g. "mine_diamond"
        // becomes "Mine Diamond"; the raw key is still included in the context.
        String advancementName = formatAdvancementName(advancementKey);
        
        String context = buildEventContext(
                eventType,
                player,
                "Achievement: " + advancementName + "\nKey: " + advancementKey
        );
        
        triggerAIResponse(eventType, player, context);
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerLevelChange(PlayerLevelChangeEvent event) {
        Player player = event.getPlayer();
        int newLevel = event.getNewLevel();
        // The check below passes only on upward changes that land on a multiple of 5: 4→5 and 3→10
        // pass, 5→6 does not, and a drop from 10 to 5 does not.
        int oldLevel = event.getOldLevel();
        
        // Only for level ups
        if (newLevel > oldLevel && newLevel % 5 == 0) { // Every 5 levels
            if (!shouldProcessEvent(EventType.PLAYER_LEVEL_UP, player)) {
                return;
            }
            
            String context = buildEventContext(
                    EventType.PLAYER_LEVEL_UP,
                    player,
                    "New Level: " + newLevel + "\nPrevious Level: " + oldLevel
            );
            
            triggerAIResponse(EventType.PLAYER_LEVEL_UP, player, context);
        }
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        
        // hasPlayedBefore is false only when the server has no saved data for this player, which
        // selects the first-join event type.
        boolean isFirstJoin = !player.hasPlayedBefore();
        EventType eventType = isFirstJoin 
                ? EventType.PLAYER_FIRST_JOIN 
                : EventType.PLAYER_JOIN;
        
        if (!shouldProcessEvent(eventType, player)) {
            return;
        }
        
        // Delay response slightly
        String context = buildEventContext(
                eventType,
                player,
                isFirstJoin 
                    ? "First time joining the server!" 
                    : "Rejoined the server"
        );
        
        // 40 ticks is 2 seconds at 20 ticks per second. The context, including location, is
        // captured at join time, but the per-player cooldown in triggerAIResponse is checked only
        // when the task runs.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            triggerAIResponse(eventType, player, context);
        }, 40L); // 2 seconds delay
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        
        if (!shouldProcessEvent(EventType.PLAYER_QUIT, player)) {
            return;
        }
        
        // A private reply (any mode but public or group) could not reach a player who has left
        String responseMode = plugin.getConfig().getString("event_awareness.response_mode", "private").toLowerCase();
        // Any other configured mode, including the default "private", ends here before any
        // cooldown is stamped.
        if (!responseMode.equals("public") && !responseMode.equals("group")) {
            return;
        }
        
        String context = buildEventContext(
                EventType.PLAYER_QUIT,
                player,
                "Player has left the server"
        );
        
        triggerAIResponse(EventType.PLAYER_QUIT, player, context);
    }
    
    // ==================== COMBAT EVENTS ====================
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // Only care about player kills
        if (!(event.getEntity() instanceof Player victim)) {
            // Only damage dealt to players matters; the pattern binding gives the victim as a
            // Player.
            return;
        }
        
        // Check if victim died
        if (victim.getHealth() - event.getFinalDamage() > 0) {
            // Predicts a lethal hit before the death happens, e.g. health 4 and final damage 6
            // gives -2, so the handler continues; health 10 and damage 6 leaves 4 and returns.
            return;
        }
        
        // Determine killer
        Player killer = null;
        // A player is the killer either by a direct hit or by shooting the projectile; damage from
        // mobs or from projectiles without a player shooter gives no killer.
        if (event.getDamager() instanceof Player) {
            killer = (Player) event.getDamager();
        } else if (event.getDamager() instanceof Projectile projectile) {
            if (projectile.getShooter() instanceof Player) {
                killer = (Player) projectile.getShooter();
            }
        }
        
        if (killer == null) {
            return;
        }
        
        if (!shouldProcessEvent(EventType.PLAYER_KILL_PLAYER, killer)) {
            return;
        }
        
        // The context is built for the killer, so world and location are the killer's. The weapon
        // is whatever the killer holds in the main hand at this moment, which for a projectile hit
        // can differ from what fired it.
        String context = buildEventContext(
                EventType.PLAYER_KILL_PLAYER,
                killer,
                "Victim: " + victim.getName() + 
                "\nWeapon: " + killer.getInventory().getItemInMainHand().getType()
        );
        
        triggerAIResponse(EventType.PLAYER_KILL_PLAYER, killer, context);
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // getKiller is null unless a player is credited with the death, so deaths from the
        // environment or from mobs are ignored.
        Player killer = entity.getKiller();
        
        if (killer == null) {
            return;
        }
        
        // Boss kills
        if (BOSS_TYPES.contains(entity.getType())) {
            // Bosses take their own event type, and the return below keeps a boss kill from also
            // counting as a regular entity kill.
            if (!shouldProcessEvent(EventType.BOSS_KILLED, killer)) {
                return;
            }
            
            String context = buildEventContext(
                    EventType.BOSS_KILLED,
                    killer,
                    "Boss Type: " + entity.getType().name() + 
                    "\nLocation: " + formatLocation(entity.getLocation())
            );
            
            triggerAIResponse(EventType.BOSS_KILLED, killer, context);
            return;
        }
        
        // Regular mob kills (configurable)
        if (!shouldProcessEvent(EventType.PLAYER_KILL_ENTITY, killer)) {
            return;
        }
        
        String context = buildEventContext(
                EventType.PLAYER_KILL_ENTITY,
                killer,
                "Entity Type: " + entity.getType().name()
        );
        
        triggerAIResponse(EventType.PLAYER_KILL_ENTITY, killer, context);
    }
    
    // ==================== WORLD EVENTS ====================
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerFish(PlayerFishEvent event) {
        // Ignores casting, reeling in nothing, bites and other states; only a completed catch goes
        // on.
        if (event.getState() != PlayerFishEvent.State.CAUGHT_FISH) {
            return;
        }
        
        Player player = event.getPlayer();
        
        if (!shouldProcessEvent(EventType.FISHING_RARE_CATCH, player)) {
            return;
        }
        
        // Only notify for rare catches
        if (!(event.getCaught() instanceof Item item)) {
            // A catch that is not a dropped item entity, such as a hooked mob, is ignored.
            return;
        }
        
        Material caughtType = item.getItemStack().getType();
        // Only these five materials count as treasure; any other item, fish included, ends the
        // handler.
        boolean isTreasure = caughtType == Material.BOW || 
                caughtType == Material.ENCHANTED_BOOK ||
                caughtType == Material.NAME_TAG ||
                caughtType == Material.NAUTILUS_SHELL ||
                caughtType == Material.SADDLE;
        
        if (!isTreasure) {
            return;
        }
        
        String context = buildEventContext(
                EventType.FISHING_RARE_CATCH,
                player,
                "Caught: " + caughtType.name()
        );
        
        triggerAIResponse(EventType.FISHING_RARE_CATCH, player, context);
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRaidTrigger(RaidTriggerEvent event) {
        // The raid is attributed to the player who triggered it, with the raid's own location
        // added to the player's location.
        Player player = event.getPlayer();
        
        if (!shouldProcessEvent(EventType.RAID_TRIGGERED, player)) {
            return;
        }
        
        String context = buildEventContext(
                EventType.RAID_TRIGGERED,
                player,
                "Raid Location: " + formatLocation(event.getRaid().getLocation())
        );
        
        triggerAIResponse(EventType.RAID_TRIGGERED, player, context);
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onRaidFinish(RaidFinishEvent event) {
        // Each winner is checked in turn, but once one winner's response is triggered the per-type
        // cooldown is stamped at once, so later winners in the same loop fail isOnCooldown within
        // the configured window.
        event.getWinners().forEach(player -> {
            if (!shouldProcessEvent(EventType.RAID_COMPLETED, player)) {
                return;
            }
            
            String context = buildEventContext(
                    EventType.RAID_COMPLETED,
                    player,
                    "Raid Status: " + (event.getWinners().contains(player) ? "Victory!" : "Completed")
            );
            
            triggerAIResponse(EventType.RAID_COMPLETED, player, context);
        });
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // Reacts to ender dragon and wither spawns only, whatever the spawn reason.
        if (!BOSS_TYPES.contains(event.getEntityType())) {
            return;
        }
        
        // Notify nearby players
        event.getEntity().getNearbyEntities(50, 50, 50).stream()
                .filter(e -> e instanceof Player)
                .map(e -> (Player) e)
                .forEach(player -> {
                    // Players within a 50-block box around the new boss are handled one by one. As
                    // with raid winners, the shared per-type cooldown normally lets only the first
                    // eligible player produce a response.
                    if (!shouldProcessEvent(EventType.BOSS_SPAWNED, player)) {
                        return;
                    }
                    
                    String context = buildEventContext(
                            EventType.BOSS_SPAWNED,
                            player,
                            "Boss Type: " + event.getEntityType().name() + 
                            "\nSpawn Reason: " + event.getSpawnReason().name() +
                            "\nLocation: " + formatLocation(event.getLocation())
                    );
                    
                    triggerAIResponse(EventType.BOSS_SPAWNED, player, context);
                });
    }
    
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        // Only diamond, emerald and ancient debris ore blocks pass; the block type is read from
        // the event's block.
        if (!RARE_MATERIALS.contains(event.getBlock().getType())) {
            return;
        }
        
        Player player = event.getPlayer();
        
        if (!shouldProcessEvent(EventType.BLOCK_BREAK_RARE, player)) {
            return;
        }
        
        String context = buildEventContext(
                EventType.BLOCK_BREAK_RARE,
                player,
                "Block Type: " + event.getBlock().getType().name() + 
                "\nLocation: " + formatLocation(event.getBlock().getLocation())
        );
        
        triggerAIResponse(EventType.BLOCK_BREAK_RARE, player, context);
    }
    
    // ==================== HELPER METHODS ====================
    
    private boolean shouldProcessEvent(EventType eventType, Player player) {
        // Check tier - requires MEDIUM
        if (!plugin.getLicenseManager().hasTier(PluginTier.MEDIUM)) {
            // License gate: below MEDIUM tier no event is processed, whatever the config says.
            return false;
        }
        
        // Check if feature is enabled globally
        if (!plugin.getConfig().getBoolean("event_awareness.enabled", true)) {
            // The master switch defaults to on, unlike the per-event switches.
            return false;
        }
        
        // Check if specific event is enabled
        if (!isEventEnabled(eventType.getConfigKey())) {
            return false;
        }
        
        // Check player preference (an explicit opt-out disables the event)
        Boolean playerPreference = plugin.getDatabaseManager().getEventPreference(player.getUniqueId(), eventType);
        // A missing preference (null) counts as consent; only a stored false opts the player out.
        if (playerPreference != null && !playerPreference) {
            return false;
        }
        
        // Check cooldown
        if (isOnCooldown(eventType)) {
            // Runs last, after the cheaper config checks and the database lookup.
            return false;
        }
        
        return true;
    }
    
    /**
     * Reads "event_awareness.events.<configKey>"; an absent entry disables the event.
     */
    private boolean isEventEnabled(String eventKey) {
        // Default to false so users must explicitly enable each event
        return plugin.getConfig().getBoolean("event_awareness.events." + eventKey, false);
    }
    
    private boolean isOnCooldown(EventType eventType) {
        // Re-read on each call; the default 30 seconds gives 30000 ms. The cooldown is per event
        // type across all players.
        long cooldownMs = plugin.getConfig().getLong("event_awareness.cooldown_seconds", 30) * 1000;
        Long lastTrigger = lastEventTrigger.get(eventType);
        
        if (lastTrigger == null) {
            return false;
        }
        
        // E.g. last trigger at t and now t+20000 with a 30000 ms window gives true, so the event
        // is skipped; at t+31000 it gives false.
        return (System.currentTimeMillis() - lastTrigger) < cooldownMs;
    }
    
    private void updateCooldown(EventType eventType) {
        // Called only from triggerAIResponse, so events that return early leave the cooldown
        // untouched.
        lastEventTrigger.put(eventType, System.currentTimeMillis());
    }
    
    private String buildEventContext(EventType eventType, Player player, String details) {
        StringBuilder context = new StringBuilder();
        // The context is a fixed header (event name, player, world, block location), a blank line,
        // the handler's details, then optional guidance.
        context.append("[EVENT] ").append(eventType.getDisplayName()).append("\n");
        context.append("Player: ").append(player.getName()).append("\n");
        context.append("World: ").append(player.getWorld().getName()).append("\n");
        context.append("Location: ").append(formatLocation(player.getLocation())).append("\n");
        context.append("\n").append(details).append("\n\n");
        
        // Add custom prompt if configured
        String customPrompt = plugin.getConfig().getString(
                "event_awareness.prompts." + eventType.getConfigKey()
        );
        
        // The guidance comes from "event_awareness.prompts.<configKey>"; a null or empty value
        // adds nothing.
        if (customPrompt != null && !customPrompt.isEmpty()) {
            context.append("Response guidance: ").append(customPrompt);
        }
        
        return context.toString();
    }
    
    private void triggerAIResponse(EventType eventType, Player player, String context) {
        // Check player-specific cooldown
        String playerEventKey = player.getUniqueId() + ":" + eventType.name();
        Long lastPlayerEvent = playerEventCooldown.get(playerEventKey);
        
        if (lastPlayerEvent != null) {
            long timeSince = System.currentTimeMillis() - lastPlayerEvent;
            // E.g. previous trigger at t: a second at t+4000 returns here, one at t+12000 goes on.
            if (timeSince < PLAYER_EVENT_COOLDOWN_MS) {
                return; // Player is on cooldown for this event type (10 seconds)
            }
        }
        
        // Update both cooldowns
        playerEventCooldown.put(playerEventKey, System.currentTimeMillis());
        // Both stamps are set before the request is sent, so a failed or erroring request still
        // uses up both cooldowns.
        updateCooldown(eventType);
        
        // Read once on the main thread and captured, so a config change during the request does
        // not alter where this reply goes.
        final String responseMode = plugin.getConfig().getString("event_awareness.response_mode", "private");
        
        // Send to AI in background for async processing
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            // Catches failures while building and sending the request; exceptions thrown later
            // inside the thenAccept callback are not caught here.
            try {
                // Get conversation context
                List<ChatMessage> conversationHistory = plugin.getConversationManager()
                        .getConversationContext(player.getUniqueId(), player.getName());
                
                // Build request with conversation history
                ChatRequest.Builder requestBuilder = ChatRequest.builder()
                        .model(plugin.getProviderManager().getPrimaryProvider().getDefaultModel())
                        .addSystemMessage(plugin.getConfigManager().getSystemPrompt())
                        .temperature(0.7)
                        .maxTokens(300);
                
                // Add conversation history
                for (ChatMessage historyMessage : conversationHistory) {
                    // Only user and assistant turns are copied; messages with any other role are
                    // dropped, and the system prompt comes from config instead.
                    if (historyMessage.getRole().equals("user")) {
                        requestBuilder.addUserMessage(historyMessage.getContent());
                    } else if (historyMessage.getRole().equals("assistant")) {
                        requestBuilder.addAssistantMessage(historyMessage.getContent());
                    }
                }
                
                // Add current event as user message
                requestBuilder.addUserMessage(context);
                
                ChatRequest request = requestBuilder.build();
                
                plugin.getProviderManager().sendRequest(request)
                        .thenAccept(response -> {
                            if (response.isSuccess()) {
                                // Delivery is moved back to the main server thread, since the
                                // callback runs off it and Bukkit messaging APIs are meant for the
                                // main thread.
                                Bukkit.getScheduler().runTask(plugin, () -> {
                                    sendResponse(responseMode, player, response.getContent(), eventType);
                                });
                                
                                // Save the exchange to conversation history
                                plugin.getConversationManager().saveUserMessage(player.getUniqueId(), player.getName(), context);
                                // The event context is stored as the user's turn, so later
                                // requests for this player include past events and replies in
                                // their history.
                                plugin.getConversationManager().saveAssistantMessage(player.getUniqueId(), player.getName(), response.getContent());
                            } else {
                                // A failed response is only logged; the player gets no message.
                                plugin.getZaldarenLogger().error("Failed to get AI response for event: " + response.getErrorMessage(), null);
                            }
                        });
            } catch (Exception e) {
                plugin.getZaldarenLogger().error("Failed to get AI response for event: " + e.getMessage(), e);
            }
        });
    }
    
    private void sendResponse(String mode, Player player, String response, EventType eventType) {
        String prefix = plugin.getConfigManager().getPrefix();
        
        // Modes are matched case-insensitively; any value other than public or group falls to a
        // private message.
        switch (mode.toLowerCase()) {
            case "public" -> {
                // Broadcasts to all online players and mirrors the reply to the console under the
                // bot name.
                Bukkit.broadcastMessage(prefix + " §f" + response);
                plugin.getLogger().info("[" + plugin.getConfigManager().getBotName() + "] " + response);
            }
            // Tries targets in a fixed order: the player's proximity group, then everyone if a
            // global chat manager exists, then the player's first group conversation, then the
            // player alone.
            case "group" -> {
                // Try to determine which group the player is in and send to all members
                boolean sentToGroup = false;
                
                // Check proximity groups first
                if (plugin.getProximityChatManager() != null) {
                    // Holds the player's group id, or null when the player is in no proximity
                    // group.
                    String proximityGroupId = plugin.getProximityChatManager().getPlayerGroup(player.getUniqueId());
                    if (proximityGroupId != null) {
                        ProximityGroup proximityGroup = plugin.getProximityChatManager().getGroup(proximityGroupId);
                        if (proximityGroup != null) {
                            proximityGroup.getMembers().forEach(uuid -> {
                                Player member = Bukkit.getPlayer(uuid);
                                if (member != null && member.isOnline()) {
                                    member.sendMessage(prefix + " §f" + response);
                                }
                            });
                            // Set even when no member is online, so no fallback happens in that
                            // case.
                            sentToGroup = true;
                        }
                    }
                }
                
                // If not in proximity group, try global chat group (send to all)
                if (!sentToGroup && plugin.getGlobalChatManager() != null) {
                    // Any non-null global chat manager sends to all online players, so the
                    // group-conversation branch below is reached only when that manager is null.
                    Bukkit.getOnlinePlayers().forEach(p -> {
                        p.sendMessage(prefix + " §f" + response);
                    });
                    sentToGroup = true;
                }
                
                // If not in any active group, check group conversations
                if (!sentToGroup && plugin.getGroupConversationManager() != null) {
                    List<GroupConversation> playerGroups = plugin.getGroupConversationManager().getPlayerGroups(player.getUniqueId());
                    if (!playerGroups.isEmpty()) {
                        // A player in several group conversations gets the reply only in the first
                        // one returned.
                        GroupConversation group = playerGroups.get(0);
                        group.getMembers().forEach(uuid -> {
                            Player member = Bukkit.getPlayer(uuid);
                            if (member != null && member.isOnline()) {
                                member.sendMessage(prefix + " §f" + response);
                            }
                        });
                        sentToGroup = true;
                    }
                }
                
                // Fallback to private if player not in any group
                if (!sentToGroup) {
                    // Reached only when none of the group routes applied.
                    player.sendMessage(prefix + " §f" + response);
                }
            }
            default -> {
                player.sendMessage(prefix + " §f" + response);
            }
        }
    }
    
    private String formatLocation(Location location) {
        // Uses block coordinates, which floor the exact position, e.g. x = -0.5 prints as -1.
        return String.format("(%d, %d, %d)", 
                location.getBlockX(), 
                location.getBlockY(), 
                location.getBlockZ());
    }
    
    private String formatAdvancementName(String key) {
        // Each underscore-separated word gets an upper-case first letter and a lower-case rest,
        // joined by spaces; if splitting yields no words at all (a key of only underscores), the
        // key is returned unchanged.
        return Arrays.stream(key.split("_"))
                .map(word -> word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase())
                .reduce((a, b) -> a + " " + b)
                .orElse(key);
    }
}
