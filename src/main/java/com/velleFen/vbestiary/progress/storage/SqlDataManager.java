/*
 * Implements the progress store on a HikariCP pool over one table, vbestiary_progress, where each
 * discovery is a row keyed by uuid, category and mob. Subclasses supply the pool config, the
 * insert statement and optional connection setup. initialize must run first, because every other
 * data method borrows a connection from the pool it creates. Reads rebuild nested concurrent maps
 * from the rows, and SQL failures are rethrown as IllegalStateException.
 */
package com.velleFen.vbestiary.progress.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public abstract class SqlDataManager implements DataManager {

    /**
     * Stays null until initialize runs, and shutdown checks for that case.
     */
    private HikariDataSource dataSource;

    @Override
    public final void initialize() throws Exception {
        // The pool is assigned before setup, so if setup throws, shutdown can still close it.
        dataSource = new HikariDataSource(createConfig());
        try (Connection connection = dataSource.getConnection()) {
            // Subclass setup runs before table creation on the same borrowed connection, and the
            // try-with-resources block then returns that connection to the pool.
            configureDatabase(connection);
            createTables(connection);
        }
    }

    @Override
    public final void shutdown() {
        if (dataSource != null && !dataSource.isClosed()) dataSource.close();
    }

    @Override
    public final Map<String, Set<String>> loadPlayer(UUID uuid) {
        // A player with no rows gets an empty map, not null.
        Map<String, Set<String>> progress = new ConcurrentHashMap<>();
        String sql = "SELECT category_id, mob_id FROM vbestiary_progress WHERE uuid = ?";
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    String categoryId = result.getString("category_id");
                    String mobId = result.getString("mob_id");
                    // Rows are grouped by category, so rows (c1, m1) and (c1, m2) become one c1
                    // entry holding a two-mob set.
                    progress.computeIfAbsent(categoryId, ignored -> ConcurrentHashMap.newKeySet()).add(mobId);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to load progress for " + uuid + ": " + e.getMessage(), e);
        }
        return progress;
    }

    @Override
    public final void saveSingleProgress(UUID uuid, String categoryId, String mobId) {
        // insertSql must take four parameters in the order uuid, category, mob, timestamp, and
        // that statement decides what happens when a key already exists.
        String sql = insertSql();
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.setString(2, categoryId);
            statement.setString(3, mobId);
            statement.setLong(4, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to save progress entry for " + uuid + ": " + e.getMessage(), e);
        }
    }

    @Override
    public final void savePlayer(UUID uuid, Map<String, List<String>> data) {
        String delete = "DELETE FROM vbestiary_progress WHERE uuid = ?";
        String insert = insertSql();
        try (Connection connection = dataSource.getConnection()) {
            // Auto-commit is off so the delete and the inserts commit together, and a failure
            // partway through rolls back and leaves the old rows in place.
            connection.setAutoCommit(false);
            try {
                try (PreparedStatement deleteStatement = connection.prepareStatement(delete)) {
                    deleteStatement.setString(1, uuid.toString());
                    deleteStatement.executeUpdate();
                }
                try (PreparedStatement insertStatement = connection.prepareStatement(insert)) {
                    long now = System.currentTimeMillis();
                    // All new rows share one timestamp, and an empty map simply clears the
                    // player's rows.
                    for (Map.Entry<String, List<String>> entry : data.entrySet()) {
                        for (String mobId : entry.getValue()) {
                            insertStatement.setString(1, uuid.toString());
                            insertStatement.setString(2, entry.getKey());
                            insertStatement.setString(3, mobId);
                            insertStatement.setLong(4, now);
                            insertStatement.addBatch();
                        }
                    }
                    insertStatement.executeBatch();
                }
                connection.commit();
            } catch (SQLException e) {
                // After rollback, the original exception is rethrown and the outer catch wraps it.
                connection.rollback();
                throw e;
            } finally {
                // Auto-commit is restored so the connection goes back to the pool in its default
                // mode.
                connection.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to save progress for " + uuid + ": " + e.getMessage(), e);
        }
    }

    @Override
    public final void deletePlayer(UUID uuid) {
        String sql = "DELETE FROM vbestiary_progress WHERE uuid = ?";
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, uuid.toString());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to delete progress for " + uuid + ": " + e.getMessage(), e);
        }
    }

    @Override
    public final Map<String, Map<String, Set<String>>> readAll() {
        // Builds a map from uuid string to category to mob set for every row, and an empty table
        // gives an empty map, which the migration treats as no data.
        Map<String, Map<String, Set<String>>> result = new ConcurrentHashMap<>();
        String sql = "SELECT uuid, category_id, mob_id FROM vbestiary_progress";
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql); ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                String uuid = rs.getString("uuid");
                String categoryId = rs.getString("category_id");
                String mobId = rs.getString("mob_id");
                result.computeIfAbsent(uuid, ignored -> new ConcurrentHashMap<>()).computeIfAbsent(categoryId, ignored -> ConcurrentHashMap.newKeySet()).add(mobId);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to read all progress: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Called on each initialize to build the pool settings.
     */
    protected abstract HikariConfig createConfig();

    /**
     * Supplies the row insert that both save methods use.
     */
    protected abstract String insertSql();

    /**
     * Hook for dialect-specific setup that does nothing by default.
     */
    protected void configureDatabase(Connection connection) throws SQLException {
    }

    private void createTables(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // IF NOT EXISTS makes repeated startups harmless, the composite key allows each (uuid,
            // category, mob) only once, and discovered_at receives epoch milliseconds from the
            // save methods.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS vbestiary_progress (
                        uuid VARCHAR(36) NOT NULL,
                        category_id VARCHAR(128) NOT NULL,
                        mob_id VARCHAR(128) NOT NULL,
                        discovered_at BIGINT NOT NULL DEFAULT 0,
                        PRIMARY KEY (uuid, category_id, mob_id)
                    )
                    """);
        }
    }

}
