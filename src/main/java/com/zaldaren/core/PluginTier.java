package com.zaldaren.core;

/**
 * Enum representing the different plugin tiers with hierarchical access.
 */
public enum PluginTier {
    /**
     * Access checks use level, not declaration order, so a new tier needs its own level value.
     */
    BASIC(0, "Basic", true),
    MEDIUM(1, "Medium", false),
    MAX(2, "Max", false);

    private final int level;
    private final String displayName;
    private final boolean free;

    PluginTier(int level, String displayName, boolean free) {
        this.level = level;
        this.displayName = displayName;
        this.free = free;
    }

    public int getLevel() {
        return level;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isFree() {
        return free;
    }

    /**
     * Check if this tier includes access to another tier's features.
     *
     * @param otherTier The tier to check against
     * @return true if this tier has access to otherTier's features
     */
    public boolean includes(PluginTier otherTier) {
        // For example, MAX includes MEDIUM (2 >= 1), while BASIC does not include MEDIUM (0 < 1).
        return this.level >= otherTier.level;
    }

    /**
     * Check if this tier is higher than another tier.
     *
     * @param otherTier The tier to compare against
     * @return true if this tier is higher
     */
    public boolean isHigherThan(PluginTier otherTier) {
        return this.level > otherTier.level;
    }

    /**
     * Parse a tier from string (case-insensitive).
     *
     * @param tierString String representation of tier
     * @return Corresponding PluginTier, defaults to BASIC if not found
     */
    public static PluginTier fromString(String tierString) {
        if (tierString == null) {
            return BASIC;
        }

        for (PluginTier tier : values()) {
            // This matches the constant name, not the display name, ignoring case. Null or unknown
            // strings give BASIC.
            if (tier.name().equalsIgnoreCase(tierString)) {
                return tier;
            }
        }

        return BASIC;
    }
}
