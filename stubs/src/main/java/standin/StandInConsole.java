// Stand-in host (console server side) for this project's build and tests; not a real Minecraft server.
package standin;

import org.bukkit.command.ConsoleCommandSender;

/** The console: named CONSOLE, operator, every permission. */
public final class StandInConsole extends StandInSender implements ConsoleCommandSender {
    StandInConsole(StandInServer server) {
        super(server, "CONSOLE");
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }
}
