package stan.utils;

import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Text helpers shared by messages, items and holograms.
 */
public class Utils {

    /** ItemsAdder's font-image replacer, looked up once; null when ItemsAdder is absent. */
    private static Method fontImageReplacer;
    /**
     * Set even when nothing was found, so a server without ItemsAdder is not searched on every
     * colorize.
     */
    private static boolean fontImageLookupDone;

    /**
     * Turns '&' codes into colour codes and, when ItemsAdder is enabled, lets it replace its
     * font-image tags. ItemsAdder is reached by reflection through its own class loader, so the
     * plugin has no compile-time dependency on it.
     */
    public static String colorize(String text) {
        if (text == null) return null;
        String colored = ChatColor.translateAlternateColorCodes('&', text);
        // The lookup is synchronized, but the invoke below runs outside the lock.
        Method replacer = getFontImageReplacer();
        if (replacer != null) {
            try {
                // replaceFontImages is static, so the receiver is null.
                return (String) replacer.invoke(null, colored);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // ItemsAdder not ready: the plain coloured text is still usable
            }
        }
        return colored;
    }

    /**
     * Forgets the lookup, so the next colorize asks ItemsAdder again (it may have loaded since).
     */
    public static synchronized void resetItemsAdderCache() {
        fontImageReplacer = null;
        fontImageLookupDone = false;
    }

    private static synchronized Method getFontImageReplacer() {
        if (!fontImageLookupDone) {
            // Marked as done before the lookup. A failed or skipped lookup is not retried until
            // resetItemsAdderCache runs.
            fontImageLookupDone = true;
            Plugin itemsAdder = Bukkit.getPluginManager().getPlugin("ItemsAdder");
            // If ItemsAdder is installed but not yet enabled, null is cached until the next reset.
            if (itemsAdder != null && itemsAdder.isEnabled()) {
                try {
                    Class<?> wrapper = Class.forName("dev.lone.itemsadder.api.FontImages.FontImageWrapper",
                            true, itemsAdder.getClass().getClassLoader());
                    fontImageReplacer = wrapper.getMethod("replaceFontImages", String.class);
                } catch (Throwable t) {
                    fontImageReplacer = null;
                }
            }
        }
        return fontImageReplacer;
    }

    /**
     * Sends the text exactly as given. Nothing is colorized here.
     */
    public static void sendMessage(Player player, String message) {
        player.sendMessage(message);
    }
}
