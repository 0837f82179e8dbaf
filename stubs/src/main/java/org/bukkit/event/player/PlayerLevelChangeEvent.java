// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerLevelChangeEvent extends Event {
    private final Player player;
    private final int oldLevel;
    private final int newLevel;

    /** Host-side constructor. */
    public PlayerLevelChangeEvent(Player player, int oldLevel, int newLevel) {
        this.player = player;
        this.oldLevel = oldLevel;
        this.newLevel = newLevel;
    }

    public Player getPlayer() {
        return player;
    }

    public int getOldLevel() {
        return oldLevel;
    }

    public int getNewLevel() {
        return newLevel;
    }
}
