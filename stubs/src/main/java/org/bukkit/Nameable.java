// Stand-in for the Bukkit server API (org.bukkit.Nameable): not the real server, see README.
package org.bukkit;

/** Something that can carry a custom name. */
public interface Nameable {

    /** @return the custom name, or null */
    String getCustomName();

    /** Sets the custom name (null clears it). */
    void setCustomName(String name);
}
