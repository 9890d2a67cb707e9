/*
 * Supplies the SQLite parts that SqlDataManager asks for: a Hikari pool on a database file under
 * the given directory, and the insert statement for progress rows.
 */
package com.velleFen.vbestiary.progress.storage;

import com.zaxxer.hikari.HikariConfig;

import java.io.File;

/**
 * Progress in a SQLite file, <dataDir>/<fileName>. One pooled connection, so writes never contend.
 */
public class SQLiteDataManager extends SqlDataManager {

    private final File dataDir;
    private final String fileName;

    public SQLiteDataManager(File dataDir, String fileName) {
        this.dataDir = dataDir;
        this.fileName = fileName;
    }

    @Override
    protected HikariConfig createConfig() {
        // The directory has to exist before the driver can create the file there. mkdirs just
        // returns false when it is already present.
        dataDir.mkdirs();
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl("jdbc:sqlite:" + new File(dataDir, fileName).getAbsolutePath());
        config.setMaximumPoolSize(1);
        config.setPoolName("vBestiary-SQLite");
        return config;
    }

    @Override
    protected String insertSql() {
        // INSERT OR IGNORE is SQLite's form of INSERT IGNORE: a row that clashes with a unique
        // constraint is skipped.
        return "INSERT OR IGNORE INTO vbestiary_progress (uuid, category_id, mob_id, discovered_at) VALUES (?, ?, ?, ?)";
    }
}
