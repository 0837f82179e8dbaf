// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit.plugin;

import java.util.List;

/** What plugin.yml says about a plug-in (the host keeps name, main, commands and permissions itself). */
public final class PluginDescriptionFile {
    private final String version;
    private final List<String> authors;

    /** Host-side constructor. */
    public PluginDescriptionFile(String version, List<String> authors) {
        this.version = version;
        this.authors = authors == null ? List.of() : List.copyOf(authors);
    }

    public String getVersion() {
        return version;
    }

    public List<String> getAuthors() {
        return authors;
    }
}
