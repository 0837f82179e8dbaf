// Stand-in host (console server side) for this project's build and tests; not a real Minecraft server.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/**
 * A player. Made by StandInServer.join (online) or StandInServer.offlinePlayer; the same object is reused when the
 * name joins again. Starts in world "world" at 0, 64, 0 with 20 health and an empty hand.
 */
public final class StandInPlayer extends StandInLivingEntity implements Player {
    private final StandInInventory inventory = new StandInInventory();
    private volatile boolean online;
    private volatile boolean playedBefore;
    private volatile String kickMessage;

    StandInPlayer(StandInServer server, String name) {
        super(server, name, offlineUuid(name), EntityType.PLAYER, "world", 0, 64, 0);
    }

    /** The UUID an offline-mode server gives this name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void setOnline(boolean online) {
        this.online = online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public void setPlayedBefore(boolean playedBefore) {
        this.playedBefore = playedBefore;
    }

    @Override
    public StandInInventory getInventory() {
        return inventory;
    }

    @Override
    public void kickPlayer(String message) {
        kickMessage = message;
        server.out("[kick " + getName() + "] " + message);
        server.quit(getName());
    }

    /** The message of the last kick, or null. */
    public String getKickMessage() {
        return kickMessage;
    }
}
