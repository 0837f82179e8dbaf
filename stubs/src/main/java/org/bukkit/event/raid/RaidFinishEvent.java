// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit.event.raid;

import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class RaidFinishEvent extends Event {
    private final List<Player> winners;

    /** Host-side constructor. */
    public RaidFinishEvent(List<Player> winners) {
        this.winners = List.copyOf(winners);
    }

    public List<Player> getWinners() {
        return winners;
    }
}
