/*
 * Checks the migration of book.yml. A book file with old *-label keys under stats is written
 * before the first start. Opening a mob page then shows which labels were used, and the rewritten
 * file on disk is compared to the expected text.
 */
package com.velleFen.vbestiary;

import static com.velleFen.vbestiary.ServerConsole.assertInOrder;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BookConfigIT {

    @Test
    void legacyStatLabelKeysAreRewrittenOnLoadAndADuplicateDropped(@TempDir Path server) throws Exception {
        Path book = server.resolve("plugins/vBestiary/book.yml");
        // damage-label duplicates the damage key that is already present, so the migration keeps
        // damage and drops the Old: value. The comment line and the author key must survive the
        // rewrite.
        ServerConsole.write(book, "stats:\n  # kept\n  health-label: \"Vida: {value}\"\n  damage: \"Dano: {value}\"\n"
                + "  damage-label: \"Old: {value}\"\n  abilities-label: \"Hab: {value}\"\nauthor: me\n");

        String out = ServerConsole.run(server, "join Steve op", "vbestiary open Steve exemple_image zombie");

        assertInOrder(out, "Migrated legacy STATS label keys in book.yml.", "[Steve] | Vida: 20", "[Steve] | Dano: 3",
                "[Steve] | Hab: 0");
        assertFalse(out.contains("Level:") || out.contains("Old:"), out);
        String migrated = Files.readString(book);
        // The whole expected file as one string: keys are renamed in place, and the order and the
        // comment are kept.
        assertInOrder(migrated, "stats:\n  # kept\n  health: \"Vida: {value}\"\n  damage: \"Dano: {value}\"\n  abilities: \"Hab: {value}\"\nauthor: me\n");
        assertFalse(migrated.contains("-label"), migrated);
    }
}
