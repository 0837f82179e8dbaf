// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit.configuration.file;

import java.util.Map;
import org.bukkit.configuration.MemoryConfiguration;

/** A configuration read from a file (the stand-in host's StandInConfiguration reads YAML). */
public abstract class FileConfiguration extends MemoryConfiguration {
    /** Host-side: values as loaded from YAML, and the defaults (may be null). */
    protected FileConfiguration(Map<?, ?> values, MemoryConfiguration defaults) {
        super(values, defaults);
    }
}
