/*
 * Runs the plug-in against a MariaDB/MySQL database that is configured through a config.yml
 * written in beforeEnable, and checks the stored rows directly over JDBC. The plug-in's table is
 * named prefix + "records", and dropTable removes it after each test. awaitRows re-counts through
 * server.await because a row need not exist yet when the finish message arrives. The second test
 * stops the server, changes the prefix and starts it again, so the new prefix is written to
 * config.yml before the plug-in reads it.
 */
package stan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandinPlayer;

/**
 * Records in a real MariaDB/MySQL server (see README): the test fails when it is not there.
 */
class MySqlRecordsTest extends PluginTestBase {
    /**
     * The host comes from the system property parkour.test.mysql.host and defaults to localhost.
     * Port 3306 and the database parkour_test are fixed both in URL and in the config written
     * below.
     */
    private static final String HOST = System.getProperty("parkour.test.mysql.host", "localhost");
    private static final String URL = "jdbc:mysql://" + HOST + ":3306/parkour_test?useSSL=false&allowPublicKeyRetrieval=true";
    /** A fresh table per run, so rows of an earlier run cannot answer. */
    private final String table = "t" + Long.toHexString(System.nanoTime()) + "_";
    /**
     * Not final, because the invalid-prefix test replaces it before restarting the server. table
     * keeps the original value.
     */
    private String prefix = table;

    @Override
    void beforeEnable() throws IOException {
        writeFile("config.yml", "mysql:\n  enabled: true\n  host: " + HOST + "\n  port: 3306\n"
                + "  database: parkour_test\n  username: parkour\n  password: parkour\n"
                + "  table-prefix: " + prefix + "\n");
    }

    @AfterEach
    void dropTable() throws SQLException {
        try (Connection c = connect()) {
            // This uses table, not prefix, so after the invalid-prefix test it targets a table
            // that was never created; IF EXISTS lets that pass.
            c.createStatement().executeUpdate("DROP TABLE IF EXISTS " + table + "records");
        }
    }

    private static Connection connect() throws SQLException {
        return DriverManager.getConnection(URL, "parkour", "parkour");
    }

    /**
     * Counts the rows matching a WHERE fragment. values bind in order to its ? marks, and JDBC
     * numbers them from 1, so rows("player_uuid = ?", id) binds id to parameter 1.
     */
    private long rows(String where, Object... values) throws SQLException {
        try (Connection c = connect();
                PreparedStatement s = c.prepareStatement("SELECT COUNT(*) FROM " + prefix + "records WHERE " + where)) {
            for (int i = 0; i < values.length; i++) {
                s.setObject(i + 1, values[i]);
            }
            try (ResultSet rs = s.executeQuery()) {
                // COUNT(*) always yields one row, so the result of next() is not checked.
                rs.next();
                return rs.getLong(1);
            }
        }
    }

    /** Waits until exactly that many rows match. */
    private boolean awaitRows(long count, String where, Object... values) {
        return server.await(() -> {
            try {
                return rows(where, values) == count;
            } catch (SQLException e) {
                // Rethrown unchecked because the await lambda cannot throw SQLException.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void j12_recordsLiveInTheDatabase() throws SQLException {
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 1);
        // Building a course alone must already have created the table.
        assertEquals(0, rows("1 = 1"), "table " + prefix + "records created and empty");

        StandinPlayer alex = server.join("Alex");
        String alexId = alex.getUniqueId().toString();
        assertTrue(run(alex, 40).contains("NEW RECORD!"));
        assertTrue(awaitRows(1, "player_uuid = ?", alexId));
        // Taken before the second run, so a timestamp at or after it shows the row was written by
        // that run.
        long fasterRunStart = System.currentTimeMillis();
        assertTrue(run(alex, 0).contains("NEW RECORD!"));
        // The first run paused 40 ticks on the start plate and the second none. The row count
        // stays at 1, so the faster run updated Alex's row rather than adding one.
        assertTrue(awaitRows(1, "player_uuid = ? AND time < 1500 AND timestamp >= ?", alexId, fasterRunStart),
                "one row, holding the faster time and when it was set");
        assertEquals(1, rows("1 = 1"));

        // A row only the database holds orders the top list and is read back
        try (Connection c = connect();
                PreparedStatement s = c.prepareStatement("INSERT INTO " + prefix + "records "
                        + "(player_uuid, player_name, parkour_name, time, timestamp) VALUES (?, 'Carol', 'demo', 42, 0)")) {
            // A random uuid, so Carol is known only to the database. Her time of 42 shows as
            // 00.042 and puts her ahead of Alex.
            s.setString(1, UUID.randomUUID().toString());
            s.executeUpdate();
        }
        assertEquals("Carol 00.042 Alex",
                PlaceholderAPI.setPlaceholders(alex, "%parkour_top_demo_1_player% %parkour_top_demo_1_time% %parkour_top_demo_2_player%"));
        // Alex is now second, behind Carol.
        assertEquals("2", PlaceholderAPI.setPlaceholders(alex, "%parkour_personal_demo_rank%"));

        admin.chat("/parkour delete demo");
        // Deleting the course must also delete its rows.
        assertTrue(awaitRows(0, "parkour_name = 'demo'"));
    }

    @Test
    void j12_invalidPrefixCreatesNoTableAndKeepsRecordsInFile() throws IOException, SQLException {
        server.stop();
        // The test's name treats this prefix as invalid: no table may appear, and the record must
        // land in records.yml instead.
        prefix = "bad-prefix_";
        startServer();
        StandinPlayer admin = op("Admin");
        buildCourse(admin, "demo", 1);
        StandinPlayer alex = server.join("Alex");
        assertTrue(run(alex, 0).contains("NEW RECORD!"));
        assertTrue(server.await(() -> yaml("records.yml").contains("records.demo." + alex.getUniqueId() + ".time")));
        // The pattern "bad%" matches any table in parkour_test whose name starts with "bad".
        try (Connection c = connect(); ResultSet rs = c.getMetaData().getTables("parkour_test", null, "bad%", null)) {
            assertFalse(rs.next(), "no table for an invalid prefix");
        }
    }
}
