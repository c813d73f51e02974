// Stand-in for the Bukkit server API (org.bukkit.entity.ArmorStand): not the real server, see README.
package org.bukkit.entity;

/** An armor stand (used for holograms). */
public interface ArmorStand extends LivingEntity {

    /** @return whether the stand is visible */
    boolean isVisible();

    /** Sets whether the stand is visible. */
    void setVisible(boolean visible);

    /** @return whether the stand is a marker (no hitbox) */
    boolean isMarker();

    /** Sets whether the stand is a marker. */
    void setMarker(boolean marker);

    /** @return whether the stand has a base plate */
    boolean hasBasePlate();

    /** Sets whether the stand has a base plate. */
    void setBasePlate(boolean basePlate);

    /** Sets whether the stand has arms. */
    void setArms(boolean arms);
}
