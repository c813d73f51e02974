// Stand-in for the LuckPerms plug-in (its API is the real net.luckperms:api): not the real plug-in, see README.
package standin;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.query.QueryOptions;
import net.luckperms.api.query.QueryOptionsRegistry;

import org.bukkit.plugin.ServicePriority;

/**
 * The LuckPerms plug-in: holds each player's prefix and primary group ("default" until set) and,
 * while enabled, offers them through the real LuckPerms API, registered in the services manager
 * and with LuckPermsProvider as the real plug-in does. The API's interfaces are answered by
 * proxies that handle only the members the parkour plug-in calls.
 */
public class StandinLuckPerms extends StandinPlugin {
    private final Map<UUID, String> prefixes = new ConcurrentHashMap<>();
    private final Map<UUID, String> primaryGroups = new ConcurrentHashMap<>();
    private final StandinServer server;
    private final LuckPerms api;

    StandinLuckPerms(StandinServer server, File dataFolder) {
        super(server, "LuckPerms", dataFolder);
        this.server = server;
        QueryOptions options = proxy(QueryOptions.class, Map.of());
        // In this stub, loadUser's future is already complete. The real plug-in's future completes
        // once storage has loaded the user.
        UserManager users = proxy(UserManager.class, Map.of(
                // Loaded users are the online players; others are loaded from storage
                "getUser", a -> server.getPlayer((UUID) a[0]) != null ? user((UUID) a[0]) : null,
                "loadUser", a -> CompletableFuture.completedFuture(user((UUID) a[0]))));
        GroupManager groups = proxy(GroupManager.class, Map.of(
                "getGroup", a -> groupExists((String) a[0]) ? group() : null));
        QueryOptionsRegistry registry = proxy(QueryOptionsRegistry.class, Map.of(
                "defaultContextualOptions", a -> options,
                "defaultNonContextualOptions", a -> options));
        api = proxy(LuckPerms.class, Map.of(
                "getUserManager", a -> users,
                "getGroupManager", a -> groups,
                "getQueryOptionsRegistry", a -> registry));
    }

    /** Sets a player's prefix, as "lp user <player> meta setprefix <text>" does. */
    public void setPrefix(UUID player, String prefix) {
        prefixes.put(player, prefix);
    }

    /** Sets a player's primary group, as "lp user <player> parent set <group>" does. */
    public void setPrimaryGroup(UUID player, String group) {
        primaryGroups.put(player, group);
    }

    /** Enabling offers the API (services manager and LuckPermsProvider); disabling withdraws it. */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        try {
            // The provider's register and unregister are package-private: the real plug-in calls them by reflection
            Method provide = enabled ? LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class)
                    : LuckPermsProvider.class.getDeclaredMethod("unregister");
            provide.setAccessible(true);
            provide.invoke(null, enabled ? new Object[] {api} : new Object[0]);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot reach LuckPermsProvider", e);
        }
        if (enabled) {
            server.getServicesManager().register(LuckPerms.class, api, this, ServicePriority.Normal);
        }
    }

    private User user(UUID id) {
        CachedMetaData meta = proxy(CachedMetaData.class, Map.of("getPrefix", a -> prefixes.get(id)));
        CachedDataManager cached = proxy(CachedDataManager.class, Map.of("getMetaData", a -> meta));
        return proxy(User.class, Map.of(
                "getCachedData", a -> cached,
                "getPrimaryGroup", a -> primaryGroups.getOrDefault(id, "default")));
    }

    /**
     * A group exists here only as "default" or as some player's primary group. Real LuckPerms
     * groups exist once created, with or without members.
     */
    private boolean groupExists(String name) {
        return "default".equals(name) || primaryGroups.containsValue(name);
    }

    /** A group with no display name set. */
    private Group group() {
        return proxy(Group.class, Map.of("getDisplayName", a -> null));
    }

    /** An instance of the API interface that answers the named members and nothing else. */
    private static <T> T proxy(Class<T> type, Map<String, Function<Object[], Object>> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            Function<Object[], Object> answer = answers.get(method.getName());
            if (answer != null) {
                return answer.apply(args);
            }
            switch (method.getName()) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return type.getSimpleName() + " of the LuckPerms stand-in";
                default:
                    throw new UnsupportedOperationException(type.getSimpleName() + "." + method.getName()
                            + " is not in the LuckPerms stand-in");
            }
        }));
    }
}
