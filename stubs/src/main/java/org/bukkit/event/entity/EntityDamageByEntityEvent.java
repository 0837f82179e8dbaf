// Stand-in for the Paper API (org.bukkit), written for this project's build and tests; not the real server.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityDamageByEntityEvent extends Event {
    private final Entity damager;
    private final Entity entity;
    private final double finalDamage;

    /** Host-side constructor. */
    public EntityDamageByEntityEvent(Entity damager, Entity entity, double finalDamage) {
        this.damager = damager;
        this.entity = entity;
        this.finalDamage = finalDamage;
    }

    public Entity getEntity() {
        return entity;
    }

    public Entity getDamager() {
        return damager;
    }

    public double getFinalDamage() {
        return finalDamage;
    }
}
