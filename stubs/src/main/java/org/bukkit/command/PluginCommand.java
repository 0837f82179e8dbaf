// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command declared in a plug-in's plugin.yml. The host dispatches to its executor and tab completer. */
public final class PluginCommand extends Command {
    private volatile CommandExecutor executor;
    private volatile TabCompleter completer;

    /** Host-only: made by the stand-in server for each command in plugin.yml. */
    public PluginCommand(String name, Plugin owner) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Host-only. */
    public CommandExecutor getExecutor() {
        return executor;
    }

    /** Host-only. */
    public TabCompleter getTabCompleter() {
        return completer;
    }
}
