// Stand-in for the DiscordSRV API and its relocated JDA 4, written for this project's build and tests; not the real DiscordSRV/JDA.
package github.scarsz.discordsrv.api.events;

import org.bukkit.OfflinePlayer;

/** A Discord account was unlinked from a Minecraft player. */
public class AccountUnlinkedEvent extends Event {
    private final OfflinePlayer player;

    /** Host-side constructor. */
    public AccountUnlinkedEvent(OfflinePlayer player) {
        this.player = player;
    }

    public OfflinePlayer getPlayer() {
        return player;
    }
}
