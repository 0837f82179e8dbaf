// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit.event;

/** Base of every event the host fires through the plug-in manager. */
public abstract class Event {
    protected Event() {
    }
}
