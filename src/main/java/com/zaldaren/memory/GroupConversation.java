package com.zaldaren.memory;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Represents a group conversation with shared context
 */
public class GroupConversation {

    private final String groupId;
    private String groupName;
    private final UUID ownerUuid;
    /**
     * Members are kept in a list. addMember prevents duplicates, and removeMember never removes
     * the owner.
     */
    private final List<UUID> members;
    private final long createdAt;
    private boolean active;

    /**
     * Creates a new group conversation
     *
     * @param groupId Unique group identifier
     * @param groupName Display name for the group
     * @param ownerUuid Creator/owner of the group
     */
    public GroupConversation(String groupId, String groupName, UUID ownerUuid) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.ownerUuid = ownerUuid;
        this.members = new ArrayList<>();
        // The owner is a member from the start, so isMember(owner) is true for new groups.
        this.members.add(ownerUuid); // Owner is automatically a member
        this.createdAt = System.currentTimeMillis();
        this.active = true;
    }

    /**
     * Loads an existing group conversation from storage
     */
    public GroupConversation(String groupId, String groupName, UUID ownerUuid,
                             List<UUID> members, long createdAt, boolean active) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.ownerUuid = ownerUuid;
        // The given list is copied, so later changes to the caller's list do not affect the group.
        // Unlike the other constructor, this one does not add the owner or remove duplicates.
        this.members = new ArrayList<>(members);
        this.createdAt = createdAt;
        this.active = active;
    }

    /**
     * Adds a member to the group
     *
     * @param playerUuid Player UUID to add
     * @return true if added, false if already exists
     */
    public boolean addMember(UUID playerUuid) {
        // contains is a linear scan, which keeps the list free of duplicates.
        if (members.contains(playerUuid)) {
            return false;
        }
        return members.add(playerUuid);
    }

    /**
     * Removes a member from the group
     *
     * @param playerUuid Player UUID to remove
     * @return true if removed, false if not found or is owner
     */
    public boolean removeMember(UUID playerUuid) {
        // Can't remove owner
        if (playerUuid.equals(ownerUuid)) {
            // The owner cannot be removed, so a group built by the first constructor always keeps
            // its owner as a member.
            return false;
        }
        // The UUID argument selects remove(Object), which removes by value, not by index.
        return members.remove(playerUuid);
    }

    /**
     * Checks if player is a member
     */
    public boolean isMember(UUID playerUuid) {
        return members.contains(playerUuid);
    }

    /**
     * Checks if player is the owner
     */
    public boolean isOwner(UUID playerUuid) {
        // A null argument gives false rather than throwing.
        return ownerUuid.equals(playerUuid);
    }

    /**
     * Gets the group ID
     */
    public String getGroupId() {
        return groupId;
    }

    /**
     * Gets the group name
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * Sets the group name
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Gets the owner's UUID
     */
    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    /**
     * Gets the list of member UUIDs
     */
    public List<UUID> getMembers() {
        // A copy is returned, so callers cannot change membership without addMember and
        // removeMember.
        return new ArrayList<>(members);
    }

    /**
     * Gets the number of members
     */
    public int getMemberCount() {
        return members.size();
    }

    /**
     * Gets the creation timestamp
     */
    public long getCreatedAt() {
        return createdAt;
    }

    /**
     * Checks if group is active
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Sets group active status
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Disbands the group
     */
    public void disband() {
        // Disbanding only clears the active flag. Members are kept, and setActive(true) brings the
        // group back.
        this.active = false;
    }

    @Override
    public String toString() {
        return "GroupConversation{" +
                "id='" + groupId + '\'' +
                ", name='" + groupName + '\'' +
                ", owner=" + ownerUuid +
                ", members=" + members.size() +
                ", active=" + active +
                '}';
    }
}
