// Stand-in for the DiscordSRV API and its relocated JDA 4, written for this project's build and tests; not the real DiscordSRV/JDA.
package github.scarsz.discordsrv.api.events;

import github.scarsz.discordsrv.dependencies.jda.api.entities.User;
import org.bukkit.OfflinePlayer;

/** A Discord account was linked to a Minecraft player. */
public class AccountLinkedEvent extends Event {
    private final User user;
    private final OfflinePlayer player;

    /** Host-side constructor. */
    public AccountLinkedEvent(User user, OfflinePlayer player) {
        this.user = user;
        this.player = player;
    }

    public User getUser() {
        return user;
    }

    public OfflinePlayer getPlayer() {
        return player;
    }
}
