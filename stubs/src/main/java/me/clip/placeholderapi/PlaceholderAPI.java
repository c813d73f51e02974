// Stand-in for PlaceholderAPI (me.clip.placeholderapi.PlaceholderAPI): not the real plug-in, see README.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * Replaces {@code %identifier_params%} placeholders through the registered expansions. The
 * stand-in keeps the registry here; registrations belong to the server that was running when
 * they were made and vanish when another server runs.
 */
public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^_%]+)_([^%]+)%");
    private static final Map<String, Registration> REGISTRY = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    /** @return the text with each known placeholder replaced (unknown ones left as they are) */
    public static String setPlaceholders(Player player, String text) {
        if (text == null || text.indexOf('%') < 0) {
            return text;
        }
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = lookup(m.group(1));
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Stand-in only (called by {@link PlaceholderExpansion#register()}): false when taken. */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        purge();
        String id = expansion.getIdentifier().toLowerCase(Locale.ROOT);
        return REGISTRY.putIfAbsent(id, new Registration(expansion, Bukkit.getServer())) == null;
    }

    private static PlaceholderExpansion lookup(String identifier) {
        purge();
        Registration r = REGISTRY.get(identifier.toLowerCase(Locale.ROOT));
        return r == null ? null : r.expansion;
    }

    private static void purge() {
        Server current = Bukkit.getServer();
        REGISTRY.values().removeIf(r -> r.server != current);
    }

    private static final class Registration {
        final PlaceholderExpansion expansion;
        final Server server;

        Registration(PlaceholderExpansion expansion, Server server) {
            this.expansion = expansion;
            this.server = server;
        }
    }
}
