// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit.event.raid;

import org.bukkit.Raid;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class RaidTriggerEvent extends Event {
    private final Raid raid;
    private final Player player;

    /** Host-side constructor; a Raid can be a lambda returning its Location. */
    public RaidTriggerEvent(Raid raid, Player player) {
        this.raid = raid;
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    public Raid getRaid() {
        return raid;
    }
}
