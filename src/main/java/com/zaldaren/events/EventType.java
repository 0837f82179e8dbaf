/*
 * Defines the fixed set of server events the plugin tracks, each with a lowercase config key, a
 * readable display name and a short description. Settings text is mapped back to a constant by
 * fromConfigKey, which does a case-insensitive scan, and getAllConfigKeys lists every key in
 * declaration order.
 */
package com.zaldaren.events;

/**
 * Enum representing all tracked Minecraft events.
 * Each event has a config key, display name, and description.
 */
public enum EventType {
    PLAYER_DEATH("player_death", "Player Death", "When a player dies"),
    PLAYER_ACHIEVEMENT("player_achievement", "Player Achievement", "When a player gets an achievement"),
    PLAYER_ADVANCEMENT("player_advancement", "Player Advancement", "When a player completes an advancement"),
    PLAYER_LEVEL_UP("player_level_up", "Player Level Up", "When a player levels up"),

    PLAYER_FIRST_JOIN("player_first_join", "Player First Join", "When a player joins the server for the first time"),
    PLAYER_JOIN("player_join", "Player Join", "When a player joins the server"),
    PLAYER_QUIT("player_quit", "Player Quit", "When a player leaves the server"),
    PLAYER_KILL_PLAYER("player_kill_player", "Player Kill Player", "When a player kills another player (PvP)"),
    PLAYER_KILL_ENTITY("player_kill_entity", "Player Kill Entity", "When a player kills any entity"),

    // Fishing Events
    FISHING_RARE_CATCH("fishing_rare_catch", "Fishing Rare Catch", "When a player catches treasure or rare fish"),

    // Raid Events
    RAID_TRIGGERED("raid_triggered", "Raid Triggered", "When a raid starts"),
    RAID_COMPLETED("raid_completed", "Raid Completed", "When a raid is completed"),

    // Boss Events
    BOSS_SPAWNED("boss_spawned", "Boss Spawned", "When Ender Dragon or Wither spawns"),
    BOSS_KILLED("boss_killed", "Boss Killed", "When Ender Dragon or Wither is killed"),

    // Other Events
    BLOCK_BREAK_RARE("block_break_rare", "Rare Block Break", "When valuable ore is mined");

    /**
     * Lowercase snake_case key used in configuration and matched case-insensitively by
     * fromConfigKey.
     */
    private final String configKey;
    private final String displayName;
    private final String description;

    EventType(String configKey, String displayName, String description) {
        this.configKey = configKey;
        this.displayName = displayName;
        this.description = description;
    }

    public String getConfigKey() {
        return configKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Find EventType by config key
     */
    public static EventType fromConfigKey(String configKey) {
        // Returns the first constant whose key matches while ignoring case, so "PLAYER_DEATH" and
        // "Player_Death" both give PLAYER_DEATH. A null or unknown key matches nothing and gives
        // null rather than an exception, so callers must check the result.
        for (EventType type : values()) {
            if (type.configKey.equalsIgnoreCase(configKey)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Get all config keys
     */
    public static String[] getAllConfigKeys() {
        // values() returns a fresh array, and the keys array mirrors its declaration order, so
        // index 0 is "player_death" and the last entry is "block_break_rare".
        EventType[] types = values();
        String[] keys = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            keys[i] = types[i].configKey;
        }
        return keys;
    }
}
