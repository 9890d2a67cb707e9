/*
 * Writes one extra category mixing legacy & codes, an &#rrggbb hex code and MiniMessage tags,
 * starts the server with --styled so it prints styled text as MiniMessage, walks the book, and
 * checks the rendered forms in order.
 */
package com.velleFen.vbestiary;

import static com.velleFen.vbestiary.ServerConsole.assertInOrder;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextIT {

    @Test
    void legacyCodesHexColoursAndMiniMessageTagsAreRendered(@TempDir Path server) throws Exception {
        // The cow gives only a health stat, and the asserted Damage line reads 0.
        ServerConsole.write(server.resolve("plugins/vBestiary/categories/colours.yml"),
                "display-name: \"&#ff8800Hex <italic>Tags</italic> &cRed\"\nmobs:\n  cow:\n"
                        + "    display-name: \"<gradient:red:blue>Cow</gradient>\"\n    stats: {health: 10}\n");

        String out = ServerConsole.start(server, "--styled").send("join Steve op", "as Steve vbestiary help",
                "as Steve vbestiary", "click Steve 1", "click Steve 1").stop();

        assertInOrder(out, "[Steve] <bold><gold>vBestiary <gray>- commands", "[Steve] book: <bold><black>      • BESTIARY •",
                "Hex <italic>Tags</italic> <red>Red", "[Steve] | <#FF8800>Hex <italic>Tags</italic> <red>Red</red></#FF8800>",
                "<gradient:red:blue>Cow</gradient>", "[Steve] | HP: 10<red>♥</red>", "[Steve] | Damage: 0<dark_red>✦</dark_red>");
    }
}
