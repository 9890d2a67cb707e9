/*
 * Supplies the MySQL parts that SqlDataManager asks for: a Hikari pool configuration built from
 * the connection settings, and the insert statement for progress rows. The constructor only stores
 * the settings. They are read each time createConfig is called, so a pool built later uses the
 * same host, credentials and size.
 */
package com.velleFen.vbestiary.progress.storage;

import com.zaxxer.hikari.HikariConfig;

/**
 * Progress in a MySQL (or MariaDB) database.
 */
public class MySQLDataManager extends SqlDataManager {

    private final String host;
    private final int port;
    private final String database;
    private final String username;
    private final String password;
    private final int poolSize;

    public MySQLDataManager(String host, int port, String database, String username, String password, int poolSize) {
        this.host = host;
        this.port = port;
        this.database = database;
        this.username = username;
        this.password = password;
        this.poolSize = poolSize;
    }

    @Override
    protected HikariConfig createConfig() {
        HikariConfig config = new HikariConfig();
        // The URL is plain concatenation with no query parameters, so host and database must
        // already be valid URL parts.
        config.setJdbcUrl("jdbc:mysql://" + host + ":" + port + "/" + database);
        config.setUsername(username);
        config.setPassword(password);
        config.setMaximumPoolSize(poolSize);
        config.setPoolName("vBestiary-MySQL");
        return config;
    }

    @Override
    protected String insertSql() {
        // With INSERT IGNORE, a row that clashes with a unique or primary key of the table is
        // skipped instead of raising an error.
        return "INSERT IGNORE INTO vbestiary_progress (uuid, category_id, mob_id, discovered_at) VALUES (?, ?, ?, ?)";
    }
}
