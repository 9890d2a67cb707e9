/*
 * Runs each storage test twice through the DataManager interface: against SQLiteDataManager on a
 * file in a class-wide temp folder, and against MySQLDataManager on the server named by the
 * test.mysql.* properties. Every test gets a new manager from open, uses random player UUIDs so
 * rows of different runs do not mix in the shared MySQL database, and in finally deletes its
 * players and shuts the manager down. Together they check duplicate single saves, savePlayer
 * replacing one player's rows, and readAll after deletePlayer.
 */
package com.velleFen.vbestiary.progress.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** The storage rules, on SQLite and on the MariaDB (or MySQL) server that the test.mysql.* properties name. */
class SqlDataManagerTest {

    @TempDir
    static Path folder;

    static Stream<Arguments> backends() {
        Supplier<DataManager> sqlite = () -> new SQLiteDataManager(folder.resolve("data").toFile(), "database.db");
        Supplier<DataManager> mysql = () -> new MySQLDataManager(System.getProperty("test.mysql.host"),
                Integer.parseInt(System.getProperty("test.mysql.port")), System.getProperty("test.mysql.database"),
                System.getProperty("test.mysql.username"), System.getProperty("test.mysql.password", ""), 2);
        // The first argument is the name that @ParameterizedTest(name = "{0}") shows for each run.
        return Stream.of(Arguments.of("sqlite", sqlite), Arguments.of("mysql", mysql));
    }

    /**
     * Each test gets its manager here, so initialize has run before any save or load.
     */
    private static DataManager open(Supplier<DataManager> backend) throws Exception {
        DataManager manager = backend.get();
        manager.initialize();
        return manager;
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("backends")
    void aSingleEntrySkipsARowThatExists(String name, Supplier<DataManager> backend) throws Exception {
        DataManager manager = open(backend);
        UUID player = UUID.randomUUID();
        try {
            // Saving cow twice and then pig must load back as farm mapped to {cow, pig}: the
            // repeated row is skipped, not added.
            manager.saveSingleProgress(player, "farm", "cow");
            manager.saveSingleProgress(player, "farm", "cow");
            manager.saveSingleProgress(player, "farm", "pig");

            assertEquals(Map.of("farm", Set.of("cow", "pig")), manager.loadPlayer(player));
        } finally {
            manager.deletePlayer(player);
            manager.shutdown();
        }
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("backends")
    void savePlayerReplacesOnlyThatPlayersRows(String name, Supplier<DataManager> backend) throws Exception {
        DataManager manager = open(backend);
        UUID player = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        try {
            manager.saveSingleProgress(player, "old", "bat");
            manager.saveSingleProgress(other, "old", "bat");
            // savePlayer drops this player's old/bat row and writes the two categories from lists,
            // while the other player's identical old/bat row must stay.
            manager.savePlayer(player, Map.of("farm", List.of("cow", "pig"), "nether", List.of("blaze")));

            assertEquals(Map.of("farm", Set.of("cow", "pig"), "nether", Set.of("blaze")), manager.loadPlayer(player));
            assertEquals(Map.of("old", Set.of("bat")), manager.loadPlayer(other));
        } finally {
            manager.deletePlayer(player);
            manager.deletePlayer(other);
            manager.shutdown();
        }
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("backends")
    void readAllHoldsEveryPlayerUntilDeleted(String name, Supplier<DataManager> backend) throws Exception {
        DataManager manager = open(backend);
        UUID player = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        try {
            manager.saveSingleProgress(player, "farm", "cow");
            manager.saveSingleProgress(other, "nether", "blaze");
            manager.deletePlayer(player);

            // readAll is keyed by the UUID as a string; on MySQL it may hold other rows, so only
            // these two keys are checked, and a deleted player loads as an empty map.
            Map<String, Map<String, Set<String>>> all = manager.readAll();
            assertFalse(all.containsKey(player.toString()));
            assertEquals(Map.of("nether", Set.of("blaze")), all.get(other.toString()));
            assertEquals(Map.of(), manager.loadPlayer(player));
        } finally {
            manager.deletePlayer(other);
            manager.shutdown();
        }
    }
}
