// Stand-in for the Bukkit server API (org.bukkit.entity.EntityType): not the real server, see README.
package org.bukkit.entity;

/** The kinds of entities. */
public enum EntityType {
    /**
     * Only armor stands here, while Bukkit lists every entity kind.
     */
    ARMOR_STAND
}
