// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit.event.player;

import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerAdvancementDoneEvent extends Event {
    private final Player player;
    private final Advancement advancement;

    /** Host-side constructor; an Advancement can be a lambda: {@code () -> new NamespacedKey("minecraft", "story/mine_stone")}. */
    public PlayerAdvancementDoneEvent(Player player, Advancement advancement) {
        this.player = player;
        this.advancement = advancement;
    }

    public Player getPlayer() {
        return player;
    }

    public Advancement getAdvancement() {
        return advancement;
    }
}
