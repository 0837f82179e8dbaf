// Stand-in for the PlaceholderAPI API, written for this project's build and tests; not the real PlaceholderAPI.
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;

/** Answers placeholder requests; null means "unknown placeholder". */
public abstract class PlaceholderHook {
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }
}
