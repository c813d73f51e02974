// Stand-in for PlaceholderAPI (me.clip.placeholderapi.expansion.PlaceholderExpansion): not the real plug-in, see README.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;

/** A provider of {@code %identifier_...%} placeholders. */
public abstract class PlaceholderExpansion {

    /** @return the identifier (the part before the first underscore) */
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** @return whether the expansion stays registered across PlaceholderAPI reloads */
    public boolean persist() {
        return false;
    }

    /** @return whether the expansion may register (its requirements are met) */
    public boolean canRegister() {
        return true;
    }

    /** Registers the expansion; false when it cannot or its identifier is taken. */
    public boolean register() {
        return canRegister() && PlaceholderAPI.registerExpansion(this);
    }

    /** @return the value of the placeholder's params for the player, or null when unknown */
    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }
}
