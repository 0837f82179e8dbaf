// Stand-in host (console server side) for this project's build and tests; not a real Minecraft server.
package standin;

import java.util.UUID;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/** A mob (or, as the base of StandInPlayer, a player) with health 20 and an optional killer. */
public class StandInLivingEntity extends StandInEntity implements LivingEntity {
    private volatile double health = 20.0;
    private volatile Player killer;

    public StandInLivingEntity(StandInServer server, EntityType type, String world, double x, double y, double z) {
        this(server, type == null ? "Entity" : type.name(), null, type, world, x, y, z);
    }

    protected StandInLivingEntity(StandInServer server, String name, UUID id, EntityType type, String world, double x, double y, double z) {
        super(server, name, id, type, world, x, y, z);
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }
}
