// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit;

/** The materials this project names; AIR is what an empty hand holds. */
public enum Material {
    AIR,
    DIAMOND_ORE,
    DEEPSLATE_DIAMOND_ORE,
    ANCIENT_DEBRIS,
    EMERALD_ORE,
    DEEPSLATE_EMERALD_ORE,
    BOW,
    ENCHANTED_BOOK,
    NAME_TAG,
    NAUTILUS_SHELL,
    SADDLE
}
