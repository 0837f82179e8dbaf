// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit.event;

/** Handlers run from NORMAL to MONITOR. */
public enum EventPriority {
    NORMAL,
    MONITOR
}
