// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit.entity;

/** The entity types this project names; PLAYER lets the host give players a type. */
public enum EntityType {
    ENDER_DRAGON,
    WITHER,
    PLAYER
}
