/*
 * Stores named chat groups, their members and their message history in three tables, and reads
 * them back as GroupConversation objects. createGroup writes the group row and the owner's
 * membership row in one transaction. The read methods build each group from its row plus a member
 * list fetched by getGroupMembers. getGroupContext returns the newest stored messages in the order
 * they were written. Every method takes its connection from the DatabaseManager on each call, and
 * SQL errors are logged and turned into null, false or an empty list rather than thrown.
 */
package com.zaldaren.memory;

import com.zaldaren.Zaldaren;
import com.zaldaren.ai.models.ChatMessage;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Manages group conversations stored in the database
 */
public class GroupConversationManager {

    /**
     * Used here only for its logger.
     */
    private final Zaldaren plugin;
    /**
     * Source of the connection for every query; it is fetched again on each call rather than held.
     */
    private final DatabaseManager databaseManager;

    public GroupConversationManager(Zaldaren plugin, DatabaseManager databaseManager) {
        this.plugin = plugin;
        this.databaseManager = databaseManager;
    }

    // ============= GROUP MANAGEMENT =============

    /**
     * Create a new group conversation
     */
    public GroupConversation createGroup(String groupName, UUID ownerUuid) {
        // A random UUID string is the group key, so callers never choose group IDs.
        String groupId = UUID.randomUUID().toString();
        // One timestamp serves as both the group's creation time and the owner's join time.
        long now = System.currentTimeMillis();

        String insertGroup = "INSERT INTO conversation_groups (group_id, group_name, owner_uuid, created_at, active) VALUES (?, ?, ?, ?, 1)";
        String insertMember = "INSERT INTO group_members (group_id, player_uuid, joined_at) VALUES (?, ?, ?)";

        Connection conn = databaseManager.getConnection();
        try {
            // Auto-commit is turned off so the group row and the owner's membership row are stored
            // together or not at all; a failure on the second insert leaves no ownerless group
            // behind.
            conn.setAutoCommit(false);

            try (PreparedStatement stmt = conn.prepareStatement(insertGroup)) {
                stmt.setString(1, groupId);
                stmt.setString(2, groupName);
                // A null owner throws NullPointerException here, which is not caught, but the
                // finally block still restores auto-commit before it propagates.
                stmt.setString(3, ownerUuid.toString());
                stmt.setLong(4, now);
                stmt.executeUpdate();
            }

            // Add owner as first member
            try (PreparedStatement stmt = conn.prepareStatement(insertMember)) {
                stmt.setString(1, groupId);
                stmt.setString(2, ownerUuid.toString());
                stmt.setLong(3, now);
                stmt.executeUpdate();
            }

            // After commit the connection is still in manual mode, so the finally block's rollback
            // finds nothing to undo and only switches auto-commit back on.
            conn.commit();
            plugin.getZaldarenLogger().info("Group created: " + groupName + " (ID: " + groupId + ")");
            // The returned object is built from the arguments, not reread from the database.
            return new GroupConversation(groupId, groupName, ownerUuid);

        } catch (SQLException e) {
            plugin.getZaldarenLogger().error("Failed to create group: " + groupName, e);
            // Null signals failure; nothing was committed, and the finally block rolls back
            // whatever was written.
            return null;
        } finally {
            // The connection is shared: a failed transaction is undone, and it goes back in
            // auto-commit mode.
            try {
                // Checking the mode first skips the rollback when auto-commit was never switched
                // off, for example when setAutoCommit(false) itself failed.
                if (!conn.getAutoCommit()) {
                    conn.rollback();
                    conn.setAutoCommit(true);
                }
            } catch (SQLException e) {
                plugin.getZaldarenLogger().error("Failed to restore auto-commit", e);
            }
        }
    }

    /**
     * Get a group by ID
     */
    public GroupConversation getGroup(String groupId) {
        // Returns null both when no row has this ID and when the query fails; a disbanded group is
        // still returned, with active set to false.
        String query = "SELECT group_id, group_name, owner_uuid, created_at, active FROM conversation_groups WHERE group_id = ?";

        try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(query)) {

            stmt.setString(1, groupId);
            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                // UUID.fromString throws IllegalArgumentException for a malformed stored value,
                // and only SQLException is caught, so that exception leaves the method.
                UUID ownerUuid = UUID.fromString(rs.getString("owner_uuid"));
                // Members are read through a separate query, so every returned
                // group costs one extra round trip.
                List<UUID> members = getGroupMembers(groupId);

                // The active column holds an integer flag; only the value 1 counts as true.
                return new GroupConversation(
                        rs.getString("group_id"),
                        rs.getString("group_name"),
                        ownerUuid,
                        members,
                        rs.getLong("created_at"),
                        rs.getInt("active") == 1);
            }

        } catch (SQLException e) {
            plugin.getZaldarenLogger().error("Failed to get group: " + groupId, e);
        }

        return null;
    }

    /**
     * Get all active groups
     */
    public List<GroupConversation> getAllActiveGroups() {
        List<GroupConversation> groups = new ArrayList<>();
        // Only rows with active = 1 match, so the flag is passed as true below without reading the
        // column.
        String query = "SELECT group_id, group_name, owner_uuid, created_at, active FROM conversation_groups WHERE active = 1";

        try (Statement stmt = databaseManager.getConnection().createStatement();
                ResultSet rs = stmt.executeQuery(query)) {

            while (rs.next()) {
                UUID ownerUuid = UUID.fromString(rs.getString("owner_uuid"));
                String groupId = rs.getString("group_id");
                // If the member query fails it logs and yields an empty list, so the group is
                // returned with no members instead of being skipped.
                List<UUID> members = getGroupMembers(groupId);

                groups.add(new GroupConversation(
                        groupId,
                        rs.getString("group_name"),
                        ownerUuid,
                        members,
                        rs.getLong("created_at"),
                        true));
            }

        } catch (SQLException e) {
            plugin.getZaldarenLogger().error("Failed to get active groups", e);
        }

        // If an error occurs partway through, the groups read before it are still returned.
        return groups;
    }

    /**
     * Get groups that a player belongs to
     */
    public List<GroupConversation> getPlayerGroups(UUID playerUuid) {
        List<GroupConversation> groups = new ArrayList<>();
        // DISTINCT keeps one row per group even if the player has several membership rows for it,
        // and g.active = 1 leaves out disbanded groups.
        String query = """
                SELECT DISTINCT g.group_id, g.group_name, g.owner_uuid, g.created_at, g.active
                FROM conversation_groups g
                JOIN group_members m ON g.group_id = m.group_id
                WHERE m.player_uuid = ? AND g.active = 1
                """;

        try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(query)) {

            stmt.setString(1, playerUuid.toString());
            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                UUID ownerUuid = UUID.fromString(rs.getString("owner_uuid"));
                String groupId = rs.getString("group_id");
                List<UUID> members = getGroupMembers(groupId);

                groups.add(new GroupConversation(
                        groupId,
                        rs.getString("group_name"),
                        ownerUuid,
                        members,
                        rs.getLong("created_at"),
                        rs.getInt("active") == 1));
            }

        } catch (SQLException e) {
            plugin.getZaldarenLogger().error("Failed to get player groups", e);
        }

        return groups;
    }

    // ============= MEMBER MANAGEMENT =============

    /**
     * Get all members of a group
     */
    private List<UUID> getGroupMembers(String groupId) {
        List<UUID> members = new ArrayList<>();
        // There is no ORDER BY, so members come back in whatever order the database returns them,
        // and the owner is not guaranteed to be first.
        String query = "SELECT player_uuid FROM group_members WHERE group_id = ?";

        try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(query)) {

            stmt.setString(1, groupId);
            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                members.add(UUID.fromString(rs.getString("player_uuid")));
            }

        } catch (SQLException e) {
            plugin.getZaldarenLogger().error("Failed to get group members", e);
        }

        return members;
    }

    /**
     * Add a member to a group
     */
    public boolean addMember(String groupId, UUID playerUuid) {
        // INSERT OR IGNORE skips a row that breaks a table constraint instead of failing, so a
        // rejected add reports zero rows and returns false rather than throwing. The group ID is
        // not checked for existence or active state.
        String insert = "INSERT OR IGNORE INTO group_members (group_id, player_uuid, joined_at) VALUES (?, ?, ?)";

        try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(insert)) {

            stmt.setString(1, groupId);
            stmt.setString(2, playerUuid.toString());
            stmt.setLong(3, System.currentTimeMillis());

            int rows = stmt.executeUpdate();
            return rows > 0;

        } catch (SQLException e) {
            plugin.getZaldarenLogger().error("Failed to add member to group", e);
            return false;
        }
    }

    /**
     * Remove a member from a group
     */
    public boolean removeMember(String groupId, UUID playerUuid) {
        // Removing the owner is allowed; the group's owner_uuid column is left unchanged.
        String delete = "DELETE FROM group_members WHERE group_id = ? AND player_uuid = ?";

        try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(delete)) {

            stmt.setString(1, groupId);
            stmt.setString(2, playerUuid.toString());

            int rows = stmt.executeUpdate();
            // False means there was no matching membership row, or an error was logged.
            return rows > 0;

        } catch (SQLException e) {
            plugin.getZaldarenLogger().error("Failed to remove member from group", e);
            return false;
        }
    }

    // ============= MESSAGE MANAGEMENT =============

    /**
     * Save a group message
     */
    public void saveGroupMessage(String groupId, UUID playerUuid, String role, String content) {
        String insert = "INSERT INTO group_messages (group_id, player_uuid, role, content, timestamp) VALUES (?, ?, ?, ?, ?)";

        try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(insert)) {

            stmt.setString(1, groupId);
            // A null player is written as SQL NULL instead of throwing, so messages without a
            // player can be stored.
            stmt.setString(2, playerUuid != null ? playerUuid.toString() : null);
            stmt.setString(3, role);
            stmt.setString(4, content);
            stmt.setLong(5, System.currentTimeMillis());
            // Failures are only logged; the caller gets no signal that the message was not saved.
            stmt.executeUpdate();

        } catch (SQLException e) {
            plugin.getZaldarenLogger().error("Failed to save group message", e);
        }
    }

    /**
     * Get conversation context for a group (shared history)
     */
    public List<ChatMessage> getGroupContext(String groupId, int maxMessages) {
        List<ChatMessage> messages = new ArrayList<>();
        // Sorting newest first with LIMIT picks the latest maxMessages rows. For example, messages
        // at times 1 to 5 with maxMessages 3 come back as 5, 4, 3, and the reverse below turns
        // them into 3, 4, 5.
        String query = """
                SELECT role, content FROM group_messages
                WHERE group_id = ?
                ORDER BY timestamp DESC
                LIMIT ?
                """;

        try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(query)) {

            stmt.setString(1, groupId);
            // A maxMessages of 0 gives an empty list.
            stmt.setInt(2, maxMessages);
            ResultSet rs = stmt.executeQuery();

            while (rs.next()) {
                messages.add(new ChatMessage(rs.getString("role"), rs.getString("content")));
            }

            // Reverse to get chronological order
            Collections.reverse(messages);

        } catch (SQLException e) {
            plugin.getZaldarenLogger().error("Failed to get group context", e);
        }

        return messages;
    }

    /**
     * Disband a group (soft delete)
     */
    public boolean disbandGroup(String groupId) {
        // Soft delete: the group row, its members and its messages stay in place. Only the flag
        // changes, which hides the group from getAllActiveGroups and getPlayerGroups but not from
        // getGroup.
        String update = "UPDATE conversation_groups SET active = 0 WHERE group_id = ?";

        try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(update)) {

            stmt.setString(1, groupId);
            int rows = stmt.executeUpdate();

            // Zero rows means no group has this ID, which is reported as false; an already
            // disbanded group still matches the WHERE clause and returns true.
            if (rows > 0) {
                plugin.getZaldarenLogger().info("Group disbanded: " + groupId);
                return true;
            }

        } catch (SQLException e) {
            plugin.getZaldarenLogger().error("Failed to disband group", e);
        }

        return false;
    }

    /**
     * Clear all messages from a group
     */
    public boolean clearGroupHistory(String groupId) {
        // Deletes only the messages; the group row and its members stay.
        String delete = "DELETE FROM group_messages WHERE group_id = ?";

        try (PreparedStatement stmt = databaseManager.getConnection().prepareStatement(delete)) {

            stmt.setString(1, groupId);
            int rows = stmt.executeUpdate();
            plugin.getZaldarenLogger().info("Cleared " + rows + " messages from group " + groupId);
            // Returns true even when no rows were deleted, such as for an unknown group ID; only a
            // SQL error yields false.
            return true;

        } catch (SQLException e) {
            plugin.getZaldarenLogger().error("Failed to clear group history", e);
            return false;
        }
    }
}
