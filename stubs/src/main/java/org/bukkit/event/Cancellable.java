// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
}
