// Stand-in for the PlaceholderAPI API, written for this project's build and tests; not the real PlaceholderAPI.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderHook;
import standin.StandInPlaceholders;

/** A placeholder expansion for %identifier_params%. register() records it in the host's StandInPlaceholders. */
public abstract class PlaceholderExpansion extends PlaceholderHook {
    public PlaceholderExpansion() {
    }

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    /** True when registered; false when an expansion with this identifier is already registered. */
    public boolean register() {
        return StandInPlaceholders.add(this);
    }
}
