// Stand-in for the Bukkit server API (org.bukkit.Material): not the real server, see README.
package org.bukkit;

import java.util.Locale;

/** Block and item types (a small subset of the real list, modern names only). */
public enum Material {
    AIR(true),
    STONE(true),
    GOLD_ORE(true),
    COAL_ORE(true),
    OAK_DOOR(true),
    RED_BED(true),
    LIGHT_WEIGHTED_PRESSURE_PLATE(true),
    HEAVY_WEIGHTED_PRESSURE_PLATE(true),
    IRON_INGOT(false),
    DIAMOND(false),
    ELYTRA(false);

    private final boolean block;

    Material(boolean block) {
        this.block = block;
    }

    /** @return whether this material can be placed as a block */
    public boolean isBlock() {
        return block;
    }

    /**
     * Looks a material up by name: case-insensitive, an optional "minecraft:" prefix, spaces
     * (runs of whitespace) read as underscores.
     *
     * @return the material, or null if unknown
     */
    public static Material matchMaterial(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Name cannot be null");
        }
        // Bukkit neither trims nor reads "MINECRAFT:" as the prefix, so " stone" gives null there.
        String key = name.trim();
        if (key.toLowerCase(Locale.ROOT).startsWith("minecraft:")) {
            key = key.substring("minecraft:".length());
        }
        key = key.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", "");
        for (Material m : values()) {
            if (m.name().equals(key)) {
                return m;
            }
        }
        return null;
    }
}
