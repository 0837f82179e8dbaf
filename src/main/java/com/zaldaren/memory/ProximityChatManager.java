package com.zaldaren.memory;

import com.zaldaren.Zaldaren;
import com.zaldaren.ai.models.ChatMessage;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Manages proximity chat - automatically groups nearby players for AI
 * interaction
 */
public class ProximityChatManager {

    private final Zaldaren plugin;
    private final DatabaseManager databaseManager;

    // Track active proximity groups (groupId -> ProximityGroup)
    private final Map<String, ProximityGroup> activeGroups;

    // Track which group each player is in (playerUuid -> groupId)
    private final Map<UUID, String> playerToGroup;

    // Configuration
    private final double proximityRadius;
    private final boolean autoManage;
    private final int minPlayers;
    private final boolean includePlayerNames;

    public ProximityChatManager(Zaldaren plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
        // Concurrent maps are used because the update task runs on an async scheduler thread while
        // other callers read group assignments.
        this.activeGroups = new ConcurrentHashMap<>();
        this.playerToGroup = new ConcurrentHashMap<>();

        // Load config
        this.proximityRadius = plugin.getConfigManager().getProximityChatRadius();
        this.autoManage = plugin.getConfigManager().isProximityChatAutoManage();
        this.minPlayers = plugin.getConfigManager().getProximityChatMinPlayers();
        this.includePlayerNames = plugin.getConfigManager().isProximityChatIncludePlayerNames();
    }

    /**
     * Start the proximity update task
     */
    public void startUpdateTask() {
        // With auto-management off no task runs, so no groups are ever formed and
        // savePlayerMessage always returns false.
        if (!autoManage) {
            return;
        }

        // The interval is in ticks and serves as both the initial delay and the period.
        int updateInterval = plugin.getConfigManager().getProximityChatUpdateInterval();

        // Schedule async updates
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(
                plugin,
                this::updateProximityGroups,
                updateInterval,
                updateInterval);

        plugin.getZaldarenLogger().info("Proximity chat update task started (interval: " + updateInterval + " ticks)");
    }

    /**
     * Update proximity groups based on player locations
     */
    private void updateProximityGroups() {
        Collection<? extends Player> onlinePlayers = Bukkit.getOnlinePlayers();

        // Nearby players per player (playerUuid -> players within radius, including itself)
        Map<UUID, Set<UUID>> nearbyPlayers = new HashMap<>();

        // Every pair of online players is compared, so 50 players cost 50 × 49 = 2450 distance
        // checks per run.
        for (Player player : onlinePlayers) {
            Set<UUID> nearby = new HashSet<>();
            nearby.add(player.getUniqueId());

            for (Player other : onlinePlayers) {
                if (player.equals(other))
                    continue;
                // Location.distance throws IllegalArgumentException for locations in different
                // worlds, so this check must come first.
                if (!player.getWorld().equals(other.getWorld()))
                    continue;

                Location playerLocation = player.getLocation();
                Location otherLocation = other.getLocation();
                // The radius is inclusive: a player exactly at the radius counts as nearby.
                if (playerLocation.distance(otherLocation) <= proximityRadius) {
                    nearby.add(other.getUniqueId());
                }
            }

            // Only create group if enough players nearby
            if (nearby.size() >= minPlayers) {
                // The set includes the player, so minPlayers counts them. With minPlayers 2, one
                // other player within range is enough.
                nearbyPlayers.put(player.getUniqueId(), nearby);
            }
        }

        // Update or create groups
        updateGroups(nearbyPlayers);
    }

    /**
     * Update active groups based on nearby players
     */
    private void updateGroups(Map<UUID, Set<UUID>> nearbyPlayers) {
        Set<UUID> playersInGroups = new HashSet<>();

        // Collect all players that should be in groups
        nearbyPlayers.values().forEach(playersInGroups::addAll);

        // Remove players from old groups
        playerToGroup.keySet().removeIf(uuid -> !playersInGroups.contains(uuid));

        // Process each cluster
        Set<Set<UUID>> processedClusters = new HashSet<>();

        // Clusters are per player and not transitive. If A is near B and B is near C, but A is not
        // near C, the sets are {A,B}, {A,B,C} and {B,C}. Only identical sets are skipped, so a
        // player in several sets ends up mapped to the group of whichever set is processed last,
        // and HashMap order decides which.
        for (Set<UUID> cluster : nearbyPlayers.values()) {
            if (processedClusters.contains(cluster))
                continue;
            processedClusters.add(cluster);

            // Find or create group for this cluster
            String groupId = findOrCreateGroupForCluster(cluster);

            // Update player-to-group mapping
            for (UUID uuid : cluster) {
                playerToGroup.put(uuid, groupId);
            }
        }

        // Dissolve empty or invalid groups, and those no player is mapped to any more
        activeGroups.values().removeIf(group -> {
            if (group.isEmpty() || group.getMemberCount() < minPlayers || !playerToGroup.containsValue(group.getGroupId())) {
                plugin.getZaldarenLogger().debug("Dissolved proximity group: " + group.getGroupId());
                return true;
            }
            return false;
        });
    }

    /**
     * Find existing group for cluster or create new one
     */
    private String findOrCreateGroupForCluster(Set<UUID> cluster) {
        // Check if any existing group is a superset or subset of these players
        for (ProximityGroup group : activeGroups.values()) {
            // The first group, in map iteration order, whose members are a subset or superset of
            // the cluster is reused. Its membership is then replaced by exactly the cluster.
            Set<UUID> groupMembers = group.getMembers();

            // If either set contains the other, reuse the group
            if (groupMembers.containsAll(cluster) || cluster.containsAll(groupMembers)) {
                // Update membership
                for (UUID uuid : cluster) {
                    group.addMember(uuid);
                }
                // Copy first: getMembers returns a live view, and removing members while streaming
                // it would throw ConcurrentModificationException.
                new ArrayList<>(groupMembers).stream()
                        .filter(uuid -> !cluster.contains(uuid))
                        .forEach(group::removeMember);
                group.updateActivity();
                return group.getGroupId();
            }
        }

        // Create new group
        String groupId = "proximity-" + UUID.randomUUID().toString().substring(0, 8);
        ProximityGroup newGroup = new ProximityGroup(groupId);
        cluster.forEach(newGroup::addMember);

        activeGroups.put(groupId, newGroup);
        plugin.getZaldarenLogger().debug("Created proximity group: " + groupId + " with " + cluster.size() + " members");

        return groupId;
    }

    /**
     * Get the proximity group for a player
     */
    public String getPlayerGroup(UUID playerUuid) {
        // Null when the player is in no group.
        return playerToGroup.get(playerUuid);
    }

    /**
     * Get a proximity group by ID
     */
    public ProximityGroup getGroup(String groupId) {
        return activeGroups.get(groupId);
    }

    /**
     * Save a message from a player in proximity chat
     */
    public boolean savePlayerMessage(UUID playerUuid, String playerName, String message) {
        String groupId = getPlayerGroup(playerUuid);
        if (groupId == null) {
            return false;
        }

        // With player names on, "p1" saying "hi" is stored as "[p1] hi".
        String content = includePlayerNames ? "[" + playerName + "] " + message : message;
        saveMessage(groupId, playerUuid, "user", content);
        return true;
    }

    /**
     * Save an AI response to proximity chat
     */
    public void saveAIResponse(String groupId, String response) {
        saveMessage(groupId, null, "assistant", response);
    }

    /**
     * Save message to database
     */
    private void saveMessage(String groupId, UUID playerUuid, String role, String content) {
        String insert = "INSERT INTO proximity_messages (group_id, player_uuid, role, content, timestamp) VALUES (?, ?, ?, ?, ?)";

        try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(insert)) {

            stmt.setString(1, groupId);
            stmt.setString(2, playerUuid != null ? playerUuid.toString() : null);
            stmt.setString(3, role);
            stmt.setString(4, content);
            stmt.setLong(5, System.currentTimeMillis());
            stmt.executeUpdate();

        } catch (SQLException e) {
            plugin.getZaldarenLogger().error("Failed to save proximity message", e);
        }
    }

    /**
     * Get recent messages from a proximity group
     */
    public List<ChatMessage> getGroupContext(String groupId, int maxMessages) {
        List<ChatMessage> messages = new ArrayList<>();
        String query = """
                SELECT role, content FROM proximity_messages
                WHERE group_id = ?
                ORDER BY timestamp DESC
                LIMIT ?
                """;

        try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(query)) {

            stmt.setString(1, groupId);
            stmt.setInt(2, maxMessages);
            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                messages.add(new ChatMessage(rs.getString("role"), rs.getString("content")));
            }

            // Reverse to chronological order
            Collections.reverse(messages);

        } catch (SQLException e) {
            plugin.getZaldarenLogger().error("Failed to get proximity context", e);
        }

        return messages;
    }

    /**
     * Get count of active proximity groups
     */
    public int getActiveGroupCount() {
        return activeGroups.size();
    }

    /**
     * Clear all proximity history from database
     */
    public void clearAllHistory() {
        // Deletes history for every group; the in-memory groups and player mappings stay as they
        // are.
        String delete = "DELETE FROM proximity_messages";

        try (Statement stmt = databaseManager.getConnection().createStatement()) {
            int rows = stmt.executeUpdate(delete);
            plugin.getZaldarenLogger().info("Cleared " + rows + " proximity messages");
        } catch (SQLException e) {
            plugin.getZaldarenLogger().error("Failed to clear proximity history", e);
        }
    }
}
