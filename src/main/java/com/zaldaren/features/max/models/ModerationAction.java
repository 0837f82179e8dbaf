package com.zaldaren.features.max.models;

/**
 * ModerationAction - Represents an action to take against a message violation
 * 
 * Defines what moderation action should be performed based on severity.
 */
public class ModerationAction {
    
    public enum ActionType {
        NONE,           // No action
        WARN,           // Send warning message to player
        BLOCK,          // Block message from being sent
        MUTE,           // Mute player temporarily
        KICK,           // Kick player from server
        NOTIFY_ADMINS   // Alert server admins
    }
    
    private final ActionType type;
    private final String reason;
    /**
     * Nonzero only when built through mute(); every other factory passes 0.
     */
    private final int duration; // For MUTE: duration in seconds
    
    private ModerationAction(ActionType type, String reason, int duration) {
        this.type = type;
        this.reason = reason;
        this.duration = duration;
    }
    
    /**
     * Create a NONE action (no moderation required)
     */
    public static ModerationAction none() {
        // NONE carries a null reason, so callers printing getReason() should check the type first.
        return new ModerationAction(ActionType.NONE, null, 0);
    }
    
    /**
     * Create a WARN action
     */
    public static ModerationAction warn(String reason) {
        return new ModerationAction(ActionType.WARN, reason, 0);
    }
    
    /**
     * Create a BLOCK action
     */
    public static ModerationAction block(String reason) {
        return new ModerationAction(ActionType.BLOCK, reason, 0);
    }
    
    /**
     * Create a MUTE action
     * 
     * @param reason Reason for muting
     * @param durationSeconds Duration in seconds
     */
    public static ModerationAction mute(String reason, int durationSeconds) {
        return new ModerationAction(ActionType.MUTE, reason, durationSeconds);
    }
    
    /**
     * Create a KICK action
     */
    public static ModerationAction kick(String reason) {
        return new ModerationAction(ActionType.KICK, reason, 0);
    }
    
    /**
     * Create a NOTIFY_ADMINS action
     */
    public static ModerationAction notifyAdmins(String reason) {
        return new ModerationAction(ActionType.NOTIFY_ADMINS, reason, 0);
    }
    
    // Getters
    
    public ActionType getType() {
        return type;
    }
    
    public String getReason() {
        return reason;
    }
    
    public int getDuration() {
        return duration;
    }
    
    /**
     * Check if this action should block the message
     */
    public boolean shouldBlock() {
        // Only BLOCK and KICK stop the message. WARN, MUTE and NOTIFY_ADMINS let it through.
        return type == ActionType.BLOCK || type == ActionType.KICK;
    }
    
    @Override
    public String toString() {
        return "ModerationAction{" +
               "type=" + type +
               ", reason='" + reason + '\'' +
               ", duration=" + duration +
               '}';
    }
}
