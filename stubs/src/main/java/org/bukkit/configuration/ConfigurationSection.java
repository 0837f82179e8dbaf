// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit.configuration;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** A tree of values addressed by dotted paths ("a.b.c"). */
public interface ConfigurationSection {
    String getString(String path);

    String getString(String path, String def);

    boolean getBoolean(String path);

    boolean getBoolean(String path, boolean def);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    List<String> getStringList(String path);

    List<Map<?, ?>> getMapList(String path);

    boolean contains(String path);

    ConfigurationSection getConfigurationSection(String path);

    Set<String> getKeys(boolean deep);
}
