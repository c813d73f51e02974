package stan.utils;

import org.bukkit.entity.Player;

import stan.managers.ConfigManager;

/**
 * Plays the sounds named under "sounds" in config.yml.
 */
public class SoundUtil {

    /**
     * Plays the configured sound for the type (start, checkpoint, finish, teleport-back, reset,
     * success); an empty setting plays nothing. The sound is passed by key, so the same jar works
     * on servers whose Sound constants differ.
     */
    public static void playSound(Player player, String type) {
        String sound = ConfigManager.getInstance().getSound(type);
        // A missing entry and an empty one both mean silence.
        if (sound == null || sound.isEmpty()) return;
        // Player.playSound is heard only by this player, at volume 1 and normal pitch.
        player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
    }
}
