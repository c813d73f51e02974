// Stand-in for the Bukkit server API (org.bukkit.entity.LivingEntity): not the real server, see README.
package org.bukkit.entity;

/** An entity that lives. */
public interface LivingEntity extends Entity {

    /** Sets whether other entities collide with this one. */
    void setCollidable(boolean collidable);

    /** @return whether the entity is gliding with elytra */
    boolean isGliding();
}
