/*
 * Holds one in-memory group of player UUIDs along with its creation time and the time of its last
 * change. addMember and removeMember update lastActivity only when the set actually changes, while
 * updateActivity updates it unconditionally. Two groups are equal when their IDs match, whatever
 * their members.
 */
package com.zaldaren.memory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Represents a proximity-based temporary group
 */
public class ProximityGroup {

    private final String groupId;
    /**
     * A plain HashSet; this class adds no locking around it.
     */
    private final Set<UUID> members;
    private final long createdAt;
    /**
     * Starts equal to createdAt; apart from the member set, it is the only field that changes.
     */
    private long lastActivity;

    public ProximityGroup(String groupId) {
        this.groupId = groupId;
        this.members = new HashSet<>();
        this.createdAt = System.currentTimeMillis();
        this.lastActivity = createdAt;
    }

    /**
     * Add a member to the group
     */
    public boolean addMember(UUID playerUuid) {
        // Set.add returns false for a UUID already present, so a repeated add leaves lastActivity
        // unchanged.
        boolean added = members.add(playerUuid);
        if (added) {
            lastActivity = System.currentTimeMillis();
        }
        return added;
    }

    /**
     * Remove a member from the group
     */
    public boolean removeMember(UUID playerUuid) {
        boolean removed = members.remove(playerUuid);
        if (removed) {
            lastActivity = System.currentTimeMillis();
        }
        return removed;
    }

    /**
     * Check if a player is in this group
     */
    public boolean isMember(UUID playerUuid) {
        return members.contains(playerUuid);
    }

    /**
     * Get all members
     */
    public Set<UUID> getMembers() {
        // This is a read-only view, not a copy: it reflects later adds and removes, so callers
        // changing membership while iterating should iterate over a copy.
        return Collections.unmodifiableSet(members);
    }

    /**
     * Get member count
     */
    public int getMemberCount() {
        return members.size();
    }

    /**
     * Check if group is empty
     */
    public boolean isEmpty() {
        return members.isEmpty();
    }

    /**
     * Update last activity timestamp
     */
    public void updateActivity() {
        this.lastActivity = System.currentTimeMillis();
    }

    // Getters
    public String getGroupId() {
        return groupId;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        ProximityGroup that = (ProximityGroup) o;
        // Identity rests on the ID alone, so a group's hash and equality stay stable while its
        // members change.
        return Objects.equals(groupId, that.groupId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(groupId);
    }

    @Override
    public String toString() {
        // Shows the member count, not the member UUIDs.
        return "ProximityGroup{" +
                "groupId='" + groupId + '\'' +
                ", members=" + members.size() +
                '}';
    }
}
