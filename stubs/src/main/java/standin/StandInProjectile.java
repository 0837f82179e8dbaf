// Stand-in host (console server side) for this project's build and tests; not a real Minecraft server.
package standin;

import org.bukkit.entity.Projectile;
import org.bukkit.projectiles.ProjectileSource;

/** A projectile (an arrow, say) and who shot it; it has no EntityType. */
public class StandInProjectile extends StandInEntity implements Projectile {
    private final ProjectileSource shooter;

    public StandInProjectile(StandInServer server, ProjectileSource shooter, String world, double x, double y, double z) {
        super(server, "Projectile", null, null, world, x, y, z);
        this.shooter = shooter;
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }
}
