// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit.plugin;

/** A plug-in; the plug-in manager knows it by the name it was loaded under. */
public interface Plugin {
}
