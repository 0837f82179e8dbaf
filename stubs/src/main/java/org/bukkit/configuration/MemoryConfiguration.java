// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit.configuration;

import java.util.Map;

/** A root section with an optional defaults tree. */
public class MemoryConfiguration extends MemorySection {
    private final MemoryConfiguration defaults;

    /** Host-side: values as loaded from YAML, and the defaults (may be null). */
    protected MemoryConfiguration(Map<?, ?> values, MemoryConfiguration defaults) {
        this.defaults = defaults;
        fill(values);
    }

    MemoryConfiguration defaultsRoot() {
        return defaults;
    }
}
