// Stand-in host (console server side) for this project's build and tests; not a real Minecraft server.
package standin;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;

/** A block of some material at a position. */
public final class StandInBlock implements Block {
    private final Material type;
    private final Location location;

    public StandInBlock(StandInServer server, Material type, String world, int x, int y, int z) {
        this.type = type;
        this.location = new Location(server.getWorld(world), x, y, z);
    }

    @Override
    public Material getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return location;
    }
}
