// Stand-in for the Bukkit server API (org.bukkit.Material): not the real server, see README.
package org.bukkit;

import java.util.Locale;

/** Block and item types (a small subset of the real list, modern names only). */
public enum Material {
    AIR(true),
    STONE(true),
    GRASS_BLOCK(true),
    DIRT(true),
    COBBLESTONE(true),
    OAK_PLANKS(true),
    OAK_LOG(true),
    SAND(true),
    GRAVEL(true),
    GLASS(true),
    WHITE_WOOL(true),
    GOLD_ORE(true),
    IRON_ORE(true),
    COAL_ORE(true),
    GOLD_BLOCK(true),
    IRON_BLOCK(true),
    DIAMOND_BLOCK(true),
    EMERALD_BLOCK(true),
    BEDROCK(true),
    BARRIER(true),
    WATER(true),
    LAVA(true),
    OAK_DOOR(true),
    RED_BED(true),
    OAK_SIGN(true),
    LIGHT_WEIGHTED_PRESSURE_PLATE(true),
    HEAVY_WEIGHTED_PRESSURE_PLATE(true),
    STONE_PRESSURE_PLATE(true),
    OAK_PRESSURE_PLATE(true),
    IRON_INGOT(false),
    GOLD_INGOT(false),
    DIAMOND(false),
    EMERALD(false),
    COMPASS(false),
    CLOCK(false),
    PAPER(false),
    BOOK(false),
    FEATHER(false),
    STICK(false),
    ARROW(false),
    SLIME_BALL(false),
    ENDER_PEARL(false),
    BLAZE_ROD(false),
    NETHER_STAR(false),
    ELYTRA(false);

    private final boolean block;

    Material(boolean block) {
        this.block = block;
    }

    /** @return whether this material can be placed as a block */
    public boolean isBlock() {
        return block;
    }

    /** @return whether this is air */
    public boolean isAir() {
        return this == AIR;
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
