package stan;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.group.GroupManager;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;

import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;
import standin.StandinPlugin;

class LuckPermsTest extends PluginTestBase {

    static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    static User user(String primaryGroup) {
        User user = mock(User.class);
        when(user.getPrimaryGroup()).thenReturn(primaryGroup);
        return user;
    }

    /** LuckPerms (enabled first, a soft dependency) registers its API: Alice is in "vip", Bob in "member". */
    @Override
    void beforeEnable() {
        LuckPerms luckPerms = mock(LuckPerms.class);
        UserManager users = mock(UserManager.class);
        GroupManager groups = mock(GroupManager.class);
        when(luckPerms.getUserManager()).thenReturn(users);
        when(luckPerms.getGroupManager()).thenReturn(groups);
        User alice = user("vip");
        User bob = user("member");
        when(users.getUser(uuid("Alice"))).thenReturn(alice);
        when(users.getUser(uuid("Bob"))).thenReturn(bob);
        Group vip = mock(Group.class);
        when(vip.getDisplayName()).thenReturn("&b[VIP]");
        when(groups.getGroup("vip")).thenReturn(vip);
        when(groups.getGroup("member")).thenReturn(mock(Group.class));
        StandinPlugin plugin = server.addPlugin("LuckPerms");
        server.enablePlugin(plugin);
        server.getServicesManager().register(LuckPerms.class, luckPerms, plugin, ServicePriority.Normal);
    }

    @Test
    void j16_groupLabelShownBeforeNamesOnLeaderboard() {
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 1);
        admin.moveTo(-5.5, 64, 0.5);
        admin.chat("/parkour addleaderboard demo");
        admin.chat("/parkour setleaderboardsize demo 2");
        String aliceTime = time(run(server.join("Alice"), 0));
        // Bob's group has no display name: its name, capitalised, in brackets
        String bobTime = time(run(server.join("Bob"), 20));
        List<String> expected = List.of("#1 » [VIP]Alice - " + aliceTime, "#2 » [Member]Bob - " + bobTime);
        assertTrue(server.await(() -> entries().equals(expected)), entries().toString());
    }
}
