// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import standin.StandInServer;

/** Static access to the running server. The calls that the Server interface does not carry go to the stand-in host. */
public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Host-only: installs the running server (StandInServer does this itself). A later server replaces an earlier one. */
    public static void setServer(Server newServer) {
        server = newServer;
    }

    private static StandInServer host() {
        Server s = server;
        if (s instanceof StandInServer h) {
            return h;
        }
        throw new IllegalStateException("No stand-in server is running");
    }

    public static PluginManager getPluginManager() {
        return host().getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return host().getScheduler();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return host().getOnlinePlayers();
    }

    public static Player getPlayer(String name) {
        return host().getPlayer(name);
    }

    public static Player getPlayer(UUID id) {
        return host().getPlayer(id);
    }

    public static int broadcastMessage(String message) {
        return host().broadcastMessage(message);
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return host().dispatchCommand(sender, commandLine);
    }

    public static ConsoleCommandSender getConsoleSender() {
        return host().getConsoleSender();
    }

    public static int getMaxPlayers() {
        return host().getMaxPlayers();
    }

    public static double[] getTPS() {
        return host().getTPS();
    }

    public static String getVersion() {
        return host().getVersion();
    }

    public static String getBukkitVersion() {
        return host().getBukkitVersion();
    }

    public static String getMotd() {
        return host().getMotd();
    }
}
