// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit;

import java.util.Objects;

/** A namespace:key pair, such as minecraft:story/mine_stone; only the key is kept. */
public final class NamespacedKey {
    private final String key;

    public NamespacedKey(String namespace, String key) {
        this.key = Objects.requireNonNull(key, "key");
    }

    public String getKey() {
        return key;
    }
}
