/*
 * Stores per-player parkour best times in one MySQL table over a single shared JDBC connection.
 * initialize builds the singleton and reads the table prefix, connect opens the connection and
 * creates the table when MySQL is enabled, and disconnect closes it and sets it back to null. Each
 * query method runs on CompletableFuture's default async pool and first copies the volatile
 * connection into a local. With no connection it returns null, an empty list or nothing, so
 * callers work unchanged with MySQL disabled. SQL errors are logged, not rethrown, and the futures
 * complete normally with the empty result.
 */
package stan.managers;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import stan.ParkourPro;
import stan.models.ParkourRecord;

public class DatabaseManager {
    
    private static DatabaseManager instance;
    private final ParkourPro plugin;
    /**
     * Written by connect and disconnect on the calling thread and read by async tasks; volatile
     * makes each new value, including null, visible to those tasks.
     */
    private volatile Connection connection;
    /**
     * Read once when the singleton is built, so a later config change to the prefix takes effect
     * only after initialize is called again.
     */
    private final String tablePrefix;
    
    private DatabaseManager(ParkourPro plugin) {
        this.plugin = plugin;
        this.tablePrefix = ConfigManager.getInstance().getMySQLTablePrefix();
    }
    
    public static void initialize(ParkourPro plugin) {
        instance = new DatabaseManager(plugin);
    }
    
    public static DatabaseManager getInstance() {
        return instance;
    }
    
    public void connect() {
        // With MySQL disabled the connection stays null, which is what every query method checks
        // to skip its work.
        if (!ConfigManager.getInstance().isMySQLEnabled()) {
            plugin.getLogger().info("MySQL is disabled in config.");
            return;
        }
        
        try {
            String host = ConfigManager.getInstance().getMySQLHost();
            int port = ConfigManager.getInstance().getMySQLPort();
            String database = ConfigManager.getInstance().getMySQLDatabase();
            String username = ConfigManager.getInstance().getMySQLUsername();
            String password = ConfigManager.getInstance().getMySQLPassword();
            
            String url = "jdbc:mysql://" + host + ":" + port + "/" + database + "?autoReconnect=true&useSSL=false";
            
            // Assigned before createTables runs, since createTables uses this field; an
            // SQLException from either step is logged below instead of stopping plugin startup.
            connection = DriverManager.getConnection(url, username, password);
            
            createTables();
            
            plugin.getLogger().info("Successfully connected to MySQL database!");
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not connect to MySQL database", e);
        }
    }
    
    public void disconnect() {
        // Tasks that copied the reference before this point may still run against the closed
        // connection; their SQLException is caught and logged.
        if (connection != null) {
            try {
                if (!connection.isClosed()) {
                    connection.close();
                    plugin.getLogger().info("Disconnected from MySQL database.");
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Error disconnecting from MySQL: " + e.getMessage());
            } finally {
                // Always clear the connection, even if closing failed
                connection = null;
            }
        }
    }
    
    /**
     * The prefix is concatenated into the SQL text of every statement, so only letters, digits and
     * underscores are accepted; a rejected prefix throws here, and connect logs it.
     */
    private void createTables() throws SQLException {
        // Validate table prefix to prevent SQL injection
        if (!tablePrefix.matches("^[a-zA-Z0-9_]*$")) {
            throw new SQLException("Invalid table prefix: " + tablePrefix);
        }
        
        // With prefix pk_ the table is pk_records. The unique key on (player_uuid, parkour_name)
        // keeps one row per player and parkour, and the upsert in saveRecord depends on it to find
        // the existing row.
        String recordsTable = "CREATE TABLE IF NOT EXISTS " + tablePrefix + "records (" +
                "id INT AUTO_INCREMENT PRIMARY KEY," +
                "player_uuid VARCHAR(36) NOT NULL," +
                "player_name VARCHAR(16) NOT NULL," +
                "parkour_name VARCHAR(64) NOT NULL," +
                "time BIGINT NOT NULL," +
                "timestamp BIGINT NOT NULL," +
                "UNIQUE KEY unique_player_parkour (player_uuid, parkour_name)" +
                ")";
        
        try (Statement stmt = connection.createStatement()) {
            stmt.executeUpdate(recordsTable);
        }
    }
    
    /**
     * The returned future completes once the write finishes or fails; a failure is only logged, so
     * callers cannot detect it through the future.
     */
    public CompletableFuture<Void> saveRecord(UUID playerUUID, String playerName, String parkourName, long time) {
        return CompletableFuture.runAsync(() -> {
            Connection conn = connection;
            if (conn == null) {
                return;
            }
            
            try {
                // Only replace the stored time if the new time is lower (better). MySQL applies the
                // assignments left to right, so timestamp is compared before time changes.
                String query = "INSERT INTO " + tablePrefix + "records " +
                        "(player_uuid, player_name, parkour_name, time, timestamp) " +
                        "VALUES (?, ?, ?, ?, ?) " +
                        "ON DUPLICATE KEY UPDATE " +
                        "timestamp = IF(VALUES(time) < time, VALUES(timestamp), timestamp), " +
                        "time = IF(VALUES(time) < time, VALUES(time), time), " +
                        "player_name = VALUES(player_name)";
                
                // Worked example: a stored time of 50000 and a new time of 42000 replace both time
                // and timestamp; a new time of 60000 keeps both and only refreshes player_name, so
                // a renamed player shows up even without a better run.
                try (PreparedStatement stmt = conn.prepareStatement(query)) {
                    stmt.setString(1, playerUUID.toString());
                    stmt.setString(2, playerName);
                    stmt.setString(3, parkourName);
                    stmt.setLong(4, time);
                    // The timestamp is the save moment in epoch milliseconds, not a value from the
                    // caller.
                    stmt.setLong(5, System.currentTimeMillis());
                    stmt.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error saving record", e);
            }
        });
    }
    
    /**
     * Returns null when the player has no row for this parkour, when the query fails and when
     * there is no connection, so callers see all three cases alike.
     */
    public CompletableFuture<ParkourRecord> getRecord(UUID playerUUID, String parkourName) {
        return CompletableFuture.supplyAsync(() -> {
            Connection conn = connection;
            if (conn == null) {
                return null;
            }
            
            try {
                String query = "SELECT * FROM " + tablePrefix + "records WHERE player_uuid = ? AND parkour_name = ?";
                
                try (PreparedStatement stmt = conn.prepareStatement(query)) {
                    stmt.setString(1, playerUUID.toString());
                    stmt.setString(2, parkourName);
                    
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            // The unique key allows at most one matching row, so only the first is
                            // read.
                            return new ParkourRecord(
                                    UUID.fromString(rs.getString("player_uuid")),
                                    rs.getString("player_name"),
                                    rs.getString("parkour_name"),
                                    rs.getLong("time"),
                                    rs.getLong("timestamp")
                            );
                        }
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Error getting record: " + e.getMessage());
            }
            
            return null;
        });
    }
    
    /**
     * Null when the parkour has no records, no connection exists or the query fails.
     */
    public CompletableFuture<ParkourRecord> getBestRecord(String parkourName) {
        return CompletableFuture.supplyAsync(() -> {
            Connection conn = connection;
            if (conn == null) {
                return null;
            }
            
            try {
                // ORDER BY time ASC to get the fastest time (lowest)
                String query = "SELECT * FROM " + tablePrefix + "records WHERE parkour_name = ? " +
                        "ORDER BY time ASC LIMIT 1";
                
                // When several players share the lowest time, ORDER BY does not fix which of them
                // is returned.
                try (PreparedStatement stmt = conn.prepareStatement(query)) {
                    stmt.setString(1, parkourName);
                    
                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            return new ParkourRecord(
                                    UUID.fromString(rs.getString("player_uuid")),
                                    rs.getString("player_name"),
                                    rs.getString("parkour_name"),
                                    rs.getLong("time"),
                                    rs.getLong("timestamp")
                            );
                        }
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Error getting best record: " + e.getMessage());
            }
            
            return null;
        });
    }
    
    /**
     * Yields a list rather than null: empty when there is no connection or an error occurs,
     * otherwise up to limit rows sorted fastest first.
     */
    public CompletableFuture<List<ParkourRecord>> getTopRecords(String parkourName, int limit) {
        return CompletableFuture.supplyAsync(() -> {
            List<ParkourRecord> records = new ArrayList<>();
            
            Connection conn = connection;
            if (conn == null) {
                return records;
            }
            
            try {
                // ORDER BY time ASC to get the fastest times (lowest)
                String query = "SELECT * FROM " + tablePrefix + "records WHERE parkour_name = ? " +
                        "ORDER BY time ASC LIMIT ?";
                
                try (PreparedStatement stmt = conn.prepareStatement(query)) {
                    stmt.setString(1, parkourName);
                    // If rows were added before an SQLException, that partial list is returned,
                    // because records is created outside the try.
                    stmt.setInt(2, limit);
                    
                    try (ResultSet rs = stmt.executeQuery()) {
                        while (rs.next()) {
                            records.add(new ParkourRecord(
                                    UUID.fromString(rs.getString("player_uuid")),
                                    rs.getString("player_name"),
                                    rs.getString("parkour_name"),
                                    rs.getLong("time"),
                                    rs.getLong("timestamp")
                            ));
                        }
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Error getting top records: " + e.getMessage());
            }
            
            return records;
        });
    }
    
    /**
     * No future is returned, so a caller cannot wait for the delete to finish before, for example,
     * saving new records under the same parkour name.
     */
    public void deleteRecords(String parkourName) {
        CompletableFuture.runAsync(() -> {
            Connection conn = connection;
            if (conn == null) {
                return;
            }
            try {
                String query = "DELETE FROM " + tablePrefix + "records WHERE parkour_name = ?";
                try (PreparedStatement statement = conn.prepareStatement(query)) {
                    statement.setString(1, parkourName);
                    statement.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to delete records for parkour " + parkourName, e);
            }
        });
    }
    
    /**
     * Checks only the local state of the connection object, not whether the server is still
     * reachable; an SQLException from isClosed counts as disconnected.
     */
    public boolean isConnected() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }
}
