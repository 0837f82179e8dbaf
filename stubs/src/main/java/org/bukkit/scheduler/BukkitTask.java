// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit.scheduler;

/** A scheduled task; the plug-in never uses the returned value. */
public interface BukkitTask {
}
