/*
 * Starts the server once in an empty folder, with only the stop command typed, and checks its
 * startup and shutdown lines and that the plugin wrote its default config, language, book and
 * category files and the SQLite database under plugins/vBestiary.
 */
package com.velleFen.vbestiary;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartIT {

    @Test
    void firstStartWritesTheDefaultsLoadsTheCategoriesAndStopDisables(@TempDir Path server) throws Exception {
        String out = ServerConsole.run(server);

        assertTrue(out.contains("Plugin desenvolvido por DevExemplo"), out);
        assertTrue(out.contains("Loaded 3 categories"), out);
        // (?s) lets . match line breaks, so "enabled" must come before "disabled"; \S+ accepts any
        // version text.
        assertTrue(out.matches("(?s).*vBestiary v\\S+ enabled\\..*vBestiary disabled\\..*"), out);
        for (String file : List.of("config.yml", "lang/en_US.yml", "lang/pt_BR.yml", "book.yml", "categories/exemple_image.yml",
                "categories/exemple_image_nexo.yml", "categories/exemple_no_image.yml", "data/database.db")) {
            assertTrue(Files.isRegularFile(server.resolve("plugins/vBestiary/" + file)), file);
        }
    }
}
