// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;

public class CreatureSpawnEvent extends Event {
    private final LivingEntity entity;
    private final SpawnReason reason;

    /** Host-side constructor. */
    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) {
        this.entity = entity;
        this.reason = reason;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public EntityType getEntityType() {
        return entity.getType();
    }

    public SpawnReason getSpawnReason() {
        return reason;
    }

    public Location getLocation() {
        return entity.getLocation();
    }

    /** Only .name() is used by the plug-in; these two constants let the host say why a boss appeared. */
    public enum SpawnReason {
        DEFAULT,
        BUILD_WITHER
    }
}
