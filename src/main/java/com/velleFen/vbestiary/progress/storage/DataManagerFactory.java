/*
 * Builds the progress store named in the plugin config: the database.type setting selects the
 * MySQL or SQLite implementation, and each builder reads its own settings with defaults.
 */
package com.velleFen.vbestiary.progress.storage;

import com.velleFen.vbestiary.VBestiaryPlugin;

import java.io.File;
import java.util.Locale;

public final class DataManagerFactory {

    private DataManagerFactory() {
    }

    public static DataManager create(VBestiaryPlugin plugin) {
        // The value is trimmed and lower-cased, so " MySQL " still selects MySQL, and a missing
        // key falls back to sqlite.
        String type = plugin.getConfig().getString("database.type", "sqlite").trim().toLowerCase(Locale.ROOT);

        return switch (type) {
            case "mysql" -> createMySQL(plugin);
            case "sqlite" -> createSQLite(plugin);
            // Any other value logs a warning and still returns SQLite instead of failing.
            default -> {
                plugin.getLogger().warning("Unknown database type '" + type + "'. Using SQLite.");
                yield createSQLite(plugin);
            }
        };
    }

    public static DataManager createSQLite(VBestiaryPlugin plugin) {
        File dataDir = new File(plugin.getDataFolder(), "data");
        return new SQLiteDataManager(dataDir, "database.db");
    }

    public static DataManager createMySQL(VBestiaryPlugin plugin) {
        return new MySQLDataManager(plugin.getConfig().getString("database.host", "localhost"), plugin.getConfig().getInt("database.port", 3306), plugin.getConfig().getString("database.database", "vbestiary"), plugin.getConfig().getString("database.username", "root"), plugin.getConfig().getString("database.password", ""), plugin.getConfig().getInt("database.pool-size", 10));
    }

}
