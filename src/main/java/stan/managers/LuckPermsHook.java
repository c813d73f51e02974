package stan.managers;

import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.query.QueryOptions;

import org.bukkit.Bukkit;

/**
 * Optional LuckPerms integration without hard dependency.
 */
public class LuckPermsHook {
    private static LuckPermsHook instance;
    private final LuckPerms api;

    private LuckPermsHook(LuckPerms api) {
        this.api = api;
    }

    /**
     * The instance is set only when LuckPerms has registered its service, so getInstance returns
     * null otherwise.
     */
    public static void initialize() {
        // Look up the LuckPerms API from the services manager
        LuckPerms service = Bukkit.getServicesManager().load(LuckPerms.class);
        if (service != null) {
            instance = new LuckPermsHook(service);
        }
    }

    public static LuckPermsHook getInstance() {
        return instance;
    }

    /**
     * Always true for a created instance, because it is only built with a non-null service.
     */
    public boolean isAvailable() {
        return api != null;
    }

    // Best-matching prefix for a player via LuckPerms MetaData
    public String getPrefix(UUID uuid) {
        // Every failure path returns an empty string rather than null.
        if (api == null) return "";
        try {
            User user = api.getUserManager().getUser(uuid);
            if (user == null) {
                // Try to load if not loaded
                user = api.getUserManager().loadUser(uuid).join();
            }
            if (user == null) return "";
            String prefix = user.getCachedData().getMetaData(QueryOptions.defaultContextualOptions()).getPrefix();
            if (prefix == null || prefix.isEmpty()) {
                // Fallback to non-contextual
                prefix = user.getCachedData().getMetaData(QueryOptions.nonContextual()).getPrefix();
            }
            return (prefix != null && !prefix.isEmpty()) ? prefix : "";
        } catch (Exception e) {
            return "";
        }
    }

    // Best-matching group label for a player (Display Name > capitalized group name)
    public String getBestLabelColored(UUID uuid) {
        // 1) Try prefix for richer formatting (keeps LP color codes)
        String prefix = getPrefix(uuid);
        if (prefix != null && !prefix.isEmpty()) {
            return prefix; // already includes color codes like &e[VIP]
        }
        // 2) Fallback to group displayname
        try {
            User user = api.getUserManager().getUser(uuid);
            if (user == null) {
                user = api.getUserManager().loadUser(uuid).join();
            }
            if (user == null) return "";
            String primary = user.getPrimaryGroup();
            if (primary == null || primary.isEmpty()) return "";
            Group group = api.getGroupManager().getGroup(primary);
            if (group != null) {
                String dn = group.getDisplayName();
                if (dn != null && !dn.isEmpty()) return dn; // may be like &b[Diamond]
            }
            return "[" + capitalize(primary) + "]";
        } catch (Exception e) {
            return "";
        }
    }

    public String getBestLabelPlain(UUID uuid) {
        String label = getBestLabelColored(uuid);
        if (label == null) return "";
        // Strip both § and & color codes for plain output
        return label.replaceAll("(?i)\u00a7[0-9A-FK-OR]", "").replace("\u00a7", "").replaceAll("(?i)&[0-9A-FK-OR]", "").trim();
    }

    /**
     * For "dIAMOND" this gives "Diamond"; null and empty input are returned unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.isEmpty()) return s;
        return s.substring(0,1).toUpperCase() + s.substring(1).toLowerCase();
    }
}
