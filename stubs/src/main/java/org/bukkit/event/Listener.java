// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit.event;

/** Marker for classes whose @EventHandler methods are registered with the plug-in manager. */
public interface Listener {
}
