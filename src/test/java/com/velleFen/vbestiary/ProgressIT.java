/*
 * Integration tests that start the server in a fresh @TempDir folder through ServerConsole, type
 * console commands such as join, kill, click and as, and check the printed output in order with
 * assertInOrder. They cover how kills become bestiary entries, chapter unlocks and book pages, how
 * progress persists in SQLite and MySQL, the fallback to SQLite, and the migrate command. MySQL
 * tests first write plugins/vBestiary/config.yml from the test.mysql.* properties, then read and
 * clear the stored rows directly over JDBC.
 */
package com.velleFen.vbestiary;

import static com.velleFen.vbestiary.ServerConsole.assertInOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProgressIT {

    /**
     * Both the generated config.yml and the direct JDBC check in takeMySQLRows use these values,
     * so the plugin and the test look at the same database.
     */
    private static final String HOST = System.getProperty("test.mysql.host");
    private static final String PORT = System.getProperty("test.mysql.port");
    private static final String DATABASE = System.getProperty("test.mysql.database");
    private static final String USER = System.getProperty("test.mysql.username");
    private static final String PASSWORD = System.getProperty("test.mysql.password", "");

    /** A player new to the shared test database on every run. */
    private static final String PLAYER = "P" + Long.toString(System.nanoTime(), 36);

    /**
     * Builds the database section of config.yml as YAML, with the port passed in so a test can aim
     * at an unreachable port while the other settings stay the same: database("mysql", "1") gives
     * "type: mysql" and "port: 1".
     */
    private static String database(String type, String port) {
        return "database:\n  type: " + type + "\n  host: " + HOST + "\n  port: " + port + "\n  database: " + DATABASE
                + "\n  username: " + USER + "\n  password: '" + PASSWORD + "'\n";
    }

    /** Rows of the player in the test database, removing them. */
    private static int takeMySQLRows(String player) throws Exception {
        // Rows are keyed by UUID, and this derives the name-based UUID of "OfflinePlayer:"
        // followed by the name, the form the rows are expected to carry for a player joined by
        // name.
        String uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8)).toString();
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://" + HOST + ":" + PORT + "/" + DATABASE, USER, PASSWORD);
             PreparedStatement count = connection.prepareStatement("SELECT COUNT(*) FROM vbestiary_progress WHERE uuid = ?");
             PreparedStatement delete = connection.prepareStatement("DELETE FROM vbestiary_progress WHERE uuid = ?")) {
            count.setString(1, uuid);
            delete.setString(1, uuid);
            // The count is read before the delete, so it reports the rows the run stored, and the
            // delete keeps the shared table from collecting test players.
            try (ResultSet result = count.executeQuery()) {
                result.next();
                delete.executeUpdate();
                return result.getInt(1);
            }
        }
    }

    @Test
    void killingAListedMobRecordsItOnceUnlocksItsCategoryAndShowsIt(@TempDir Path server) throws Exception {
        // Zombie is killed but must give no entry, Blaze is killed twice, and the last kill uses
        // the namespaced minecraft: form, which must still give an entry.
        String out = ServerConsole.run(server, "join Steve op", "kill Steve zombie", "kill Steve blaze", "kill Steve blaze",
                "as Steve vbestiary", "click Steve 3", "kill Steve ghast", "kill Steve minecraft:wither_skeleton");

        assertInOrder(out, "[Steve] New bestiary entry: Blaze", "[Steve] New bestiary chapter unlocked: Nether",
                "[Steve] | [3]Nether {Nether / Discover these by killing them.}", "[Steve] | [1]Blaze {Blaze /",
                "[Steve] | [2]« Back", "[Steve] New bestiary entry: Ghast", "[Steve] New bestiary entry: Wither Skeleton");
        // Splitting on a text and subtracting one counts its occurrences, as long as the text is
        // not at the very end of the output: two Blaze entries would give three parts and fail
        // this check.
        assertEquals(1, out.split("New bestiary entry: Blaze").length - 1, out);
        assertEquals(1, out.split("chapter unlocked").length - 1, out);
        assertFalse(out.contains("entry: Zombie"), out);
    }

    @Test
    void sqliteProgressSurvivesQuitJoinAndARestart(@TempDir Path server) throws Exception {
        // Both runs share one folder, so the second is a restart on the same SQLite file, and its
        // blaze kill must announce nothing because Blaze is already stored.
        String first = ServerConsole.run(server, "join Steve op", "kill Steve blaze", "quit Steve", "join Steve op", "as Steve vbestiary");
        String second = ServerConsole.run(server, "join Steve op", "as Steve vbestiary", "kill Steve blaze");

        assertInOrder(first, "vBestiary-SQLite - Start completed.", "New bestiary entry: Blaze", "[Steve] | [3]Nether");
        assertInOrder(second, "[Steve] | [3]Nether");
        assertFalse(second.contains("New bestiary entry"), second);
    }

    @Test
    void mysqlProgressSurvivesARestart(@TempDir Path server) throws Exception {
        ServerConsole.write(server.resolve("plugins/vBestiary/config.yml"), database("mysql", PORT));

        String first = ServerConsole.run(server, "join " + PLAYER + " op", "kill " + PLAYER + " blaze", "kill " + PLAYER + " ghast");
        String second = ServerConsole.run(server, "join " + PLAYER + " op", "as " + PLAYER + " vbestiary");

        assertInOrder(first, "vBestiary-MySQL - Start completed.", "New bestiary entry: Blaze", "New bestiary entry: Ghast");
        assertInOrder(second, "[" + PLAYER + "] | [3]Nether");
        // Two rows, one for each mob killed in the first run.
        assertEquals(2, takeMySQLRows(PLAYER));
    }

    @Test
    void anUnknownTypeWarnsAndAnUnreachableMySQLFallsBackToSQLite(@TempDir Path server, @TempDir Path other) throws Exception {
        ServerConsole.write(server.resolve("plugins/vBestiary/config.yml"), database("mongo", PORT));
        // Two separate folders give each run its own config: one with a type the plugin does not
        // know, one with MySQL on port 1, where the connection fails.
        ServerConsole.write(other.resolve("plugins/vBestiary/config.yml"), database("mysql", "1"));

        assertInOrder(ServerConsole.run(server, "join Steve", "kill Steve blaze"), "Unknown database type 'mongo'. Using SQLite.",
                "vBestiary-SQLite - Start completed.", "New bestiary entry: Blaze");
        assertInOrder(ServerConsole.run(other, "join Steve", "kill Steve blaze"), "Could not initialize configured progress storage",
                "Falling back to SQLite progress storage.", "vBestiary-SQLite - Start completed.", "New bestiary entry: Blaze");
    }

    @Test
    void migrateCopiesSQLiteProgressIntoMySQLAndRefusesWhatItCannotDo(@TempDir Path server) throws Exception {
        Path config = server.resolve("plugins/vBestiary/config.yml");
        ServerConsole.write(config, database("sqlite", PORT));
        try (ServerConsole console = ServerConsole.start(server)) {
            // The first migrate runs before any kill and finds nothing to copy, and Alex, joined
            // without op, is refused. await holds the test until the copy finishes, so the config
            // is not rewritten during it.
            console.send("join " + PLAYER + " op", "join Alex", "vbestiary migrate", "kill " + PLAYER + " blaze",
                    "vbestiary progress exemple_image all " + PLAYER, "as Alex vbestiary migrar", "as " + PLAYER + " vbestiary migrate")
                    .await("Migrated 3 discoveries of 1 player(s) into MySQL.");
            // Each rewritten config is followed by vbestiary reload before migrate, so the command
            // runs on the new settings.
            Files.writeString(config, database("sqlite", "1"));
            console.send("vbestiary reload", "vbestiary migrate").await("Could not connect to MySQL.");
            Files.writeString(config, database("mysql", PORT));
            String out = console.send("vbestiary reload", "vbestiary migrate").stop();

            assertInOrder(out, "Copying SQLite progress into MySQL...", "There is no SQLite progress to migrate.",
                    "[Alex] You don't have permission to do that.", "Copying SQLite progress into MySQL...",
                    "Migrated 3 discoveries of 1 player(s) into MySQL.", "Could not connect to MySQL.",
                    "Migration copies SQLite progress, but database.type is mysql.");
            assertTrue(out.contains("[" + PLAYER + "] Migrated"), out);
        }
        // Runs after the server has stopped: the three migrated discoveries must be three MySQL
        // rows for the player.
        assertEquals(3, takeMySQLRows(PLAYER));
    }
}
