// Stand-in host (console server side) for this project's build and tests; not a real Minecraft server.
package standin;

import org.bukkit.World;

/** A world known by name; the server hands out one instance per name (StandInServer.getWorld). */
public final class StandInWorld implements World {
    private final String name;

    StandInWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
