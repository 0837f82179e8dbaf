// Stand-in host (console server side) for this project's build and tests; not a real Minecraft server.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/** An entity at a position in a world; the host moves it with setLocation. */
public class StandInEntity extends StandInSender implements Entity {
    private final UUID id;
    private final EntityType type;
    private volatile StandInWorld world;
    private volatile double x;
    private volatile double y;
    private volatile double z;

    public StandInEntity(StandInServer server, String name, UUID id, EntityType type, String world, double x, double y, double z) {
        super(server, name);
        this.id = id == null ? UUID.randomUUID() : id;
        this.type = type;
        setLocation(world, x, y, z);
    }

    public final void setLocation(String worldName, double x, double y, double z) {
        this.world = server.getWorld(worldName);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    /** The online players (the only entities the host tracks) inside the box around this entity. */
    @Override
    public List<Entity> getNearbyEntities(double dx, double dy, double dz) {
        List<Entity> result = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) {
            if (p != this && p instanceof StandInEntity e && e.world == world
                    && Math.abs(e.x - x) <= dx && Math.abs(e.y - y) <= dy && Math.abs(e.z - z) <= dz) {
                result.add(p);
            }
        }
        return result;
    }
}
