// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit.command;

/** A command; only used as a parameter type by the plug-in. */
public abstract class Command {
    protected Command(String name) {
    }
}
