/*
 * Checks the command and its aliases: help, reload with a language switch, open, progress and tab
 * completion, in English and Portuguese. Each test drives a server through ServerConsole and
 * checks messages in order. The Portuguese runs use a second server folder whose config.yml is
 * written with language pt_BR before its first start.
 */
package com.velleFen.vbestiary;

import static com.velleFen.vbestiary.ServerConsole.assertInOrder;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandIT {

    /**
     * The whole config.yml of a fresh server folder, written before that server first starts.
     */
    private static final String PORTUGUESE = "language: pt_BR\n";

    @Test
    void helpListsTheSubcommandsAndAKeyMissingFromTheLanguageFileComesFromTheBundledOne(@TempDir Path server) throws Exception {
        // This language file holds only cmd-reload-success, so every help line has to come from
        // the bundled en_US file.
        ServerConsole.write(server.resolve("plugins/vBestiary/lang/en_US.yml"), "cmd-reload-success: Done.\n");

        // Help is reached three ways: vbestiary help from the console, the Portuguese subcommand
        // ajuda from a player, and an unknown subcommand.
        String out = ServerConsole.run(server, "vbestiary help", "join Steve", "as Steve vbestiary ajuda", "vbestiary whatever");

        for (int i = 0; i < 3; i++) {
            // Each pass cuts the transcript just past the next help header, so the three help
            // outputs are checked one after another.
            out = out.substring(out.indexOf("vBestiary - commands") + 1);
            assertInOrder(out, "/vbestiary open <player> [category] [mob] - open the bestiary for a player",
                    "/vbestiary import mob mythicmob <mob> <file> <category>", "/vbestiary reload - reload the configuration");
        }
    }

    @Test
    void reloadRereadsTheFilesAndSwitchingToPortugueseInstallsItsTemplates(@TempDir Path server) throws Exception {
        Path folder = server.resolve("plugins/vBestiary");
        // The console stays open so files can be edited between commands.
        try (ServerConsole console = ServerConsole.start(server)) {
            // A non-operator is refused reload before any file changes.
            console.send("join Steve op", "join Alex", "as Alex vbestiary reload").await("[Alex] You don't have permission to do that.");
            // After book.yml is edited, a reload must change the index title without a restart.
            Files.writeString(folder.resolve("book.yml"), Files.readString(folder.resolve("book.yml")).replace("• BESTIARY •", "• MONSTERS •"));
            console.send("vbestiary reload", "as Steve vbestiary").await("[Steve] |       • MONSTERS •");
            // Once config.yml says pt_BR, the Portuguese name recarregar is sent. The transcript
            // expects its reply in Portuguese.
            Files.writeString(folder.resolve("config.yml"), Files.readString(folder.resolve("config.yml")).replace("en_US", "pt_BR"));
            String out = console.send("vbestiary recarregar", "vbestiary help", "commands Steve", "as Steve bestiario").stop();

            // After the switch, help and the player's command list use bestiario instead of
            // bestiary, and the index uses the Portuguese texts.
            assertInOrder(out, "vBestiary reloaded.", "vBestiary recarregado.", "/bestiario ajuda - mostra esta ajuda",
                    "commands: bestiario, vbestiary, vbestiary:bestiario, vbestiary:vbestiary",
                    "[Steve] |       • BESTIÁRIO •", "[Steve] | [1]Superfície");
            // The Portuguese config.yml and category templates are installed on disk, as the
            // Portuguese config text and the name Zumbi show.
            assertTrue(Files.readString(folder.resolve("config.yml")).contains("Idioma das mensagens"));
            assertTrue(Files.readString(folder.resolve("categories/exemple_image.yml")).contains("Zumbi"));
        }
    }

    @Test
    void openForAnotherPlayerWithItsFailuresAndPermissions(@TempDir Path server) throws Exception {
        // Steve, an operator, opens for Alex the index, then a category through the Portuguese
        // alias abrir, then a mob. He then tries an offline player, an unknown category and an
        // unknown mob. Bob is refused until he gets vbestiary.open.others.
        String out = ServerConsole.run(server, "join Steve op", "join Alex op", "join Bob",
                "as Steve vbestiary open Alex", "as Steve vbestiary abrir Alex exemple_image",
                "as Steve vbestiary open Alex exemple_image skeleton", "as Steve vbestiary open Carl",
                "as Steve vbestiary open Alex nope", "as Steve vbestiary open Alex exemple_image nope",
                "as Bob vbestiary open Alex", "perm Bob vbestiary.open.others true", "as Bob vbestiary open Alex exemple_image_nexo");

        // Each success shows Alex's page before Steve's confirmation.
        assertInOrder(out, "[Alex] | [1]Overworld", "[Steve] Bestiary opened for Alex.",
                "[Alex] | [1]Zombie", "[Steve] Bestiary opened for Alex.",
                "[Alex] | %img_skeleton% {Skeleton", "[Steve] Bestiary opened for Alex.",
                "[Steve] Player Carl is not online.", "[Steve] Could not open category nope for Alex.",
                "[Steve] Could not open nope of exemple_image for Alex.", "[Bob] You don't have permission to do that.",
                "[Alex] | [1]Enderman", "[Bob] Bestiary opened for Alex.");
    }

    @Test
    void progressGrantsDiscoveriesWithNotificationsAndRefusesWhatItCannotGrant(@TempDir Path server) throws Exception {
        String out = ServerConsole.run(server, "join Steve op", "join Alex",
                "as Steve vbestiary progress exemple_no_image blaze,minecraft:ghast",
                "as Steve vbestiary progresso exemple_no_image todos Alex",
                "as Steve vbestiary progress exemple_no_image blaze", "as Steve vbestiary progress nope all",
                "as Steve vbestiary progress exemple_no_image nope", "vbestiary progress exemple_no_image all",
                "as Alex vbestiary progress exemple_no_image all", "as Alex vbestiary progress exemple_no_image all Steve",
                "as Steve vbestiary progress exemple_no_image all Carl");

        // Granting two new mobs completes the Nether chapter, so its unlock message follows the
        // entries.
        assertInOrder(out, "[Steve] New bestiary entry: Blaze", "[Steve] New bestiary entry: Ghast",
                "[Steve] New bestiary chapter unlocked: Nether", "[Steve] Added 2 discovery(ies).",
                "[Alex] New bestiary entry: Wither Skeleton", "[Alex] New bestiary chapter unlocked: Nether",
                "[Steve] Added 3 discovery(ies).", "[Steve] Category nope does not exist.",
                "[Steve] Mob nope is not in that category.", "Name a player: /vbestiary progress",
                "[Alex] You don't have permission to do that.", "[Alex] You don't have permission to do that.",
                "[Steve] Player Carl is not online.");
        // Granting an already discovered mob must not report one added discovery.
        assertFalse(out.contains("Added 1 discovery"), out);
    }

    @Test
    void tabCompletesInTheActiveLanguage(@TempDir Path server, @TempDir Path portuguese) throws Exception {
        // Each tab line prints the suggestions for the text typed so far. A trailing space asks
        // for the next argument.
        String out = ServerConsole.run(server, "join Steve", "tab Steve vbestiary ", "tab Steve bestiary pro",
                "tab Steve vbestiary import ", "tab Steve vbestiary open ", "tab console vbestiary open Steve exemple_image ",
                "tab console vbestiary progress exemple_no_image ");
        ServerConsole.write(portuguese.resolve("plugins/vBestiary/config.yml"), PORTUGUESE);
        String pt = ServerConsole.run(portuguese, "tab console bestiario ", "tab console bestiario importar ",
                "tab console bestiario progresso exemple_no_image t");

        // For open, completion offers online players and then the category's mob ids. For
        // progress, all comes first, followed by the category's mob ids with their prefixes.
        assertInOrder(out, "tab: help, open, reload, import, progress, migrate", "tab: progress", "tab: file, mob",
                "tab: Steve", "tab: zombie, skeleton", "tab: all, blaze, minecraft:ghast, vanilla:wither_skeleton");
        // In pt_BR, the subcommands, file and all are offered under their Portuguese names.
        assertInOrder(pt, "tab: ajuda, abrir, recarregar, importar, progresso, migrar", "tab: arquivo, mob", "tab: todos");
    }

    @Test
    void theCommandListHidesTheOtherLanguagesAlias(@TempDir Path server, @TempDir Path portuguese) throws Exception {
        ServerConsole.write(portuguese.resolve("plugins/vBestiary/config.yml"), PORTUGUESE);

        // A player's command list shows only the alias of the active language, next to vbestiary
        // and their namespaced forms.
        assertTrue(ServerConsole.run(server, "join Steve", "commands Steve")
                .contains("commands: bestiary, vbestiary, vbestiary:bestiary, vbestiary:vbestiary\n"));
        assertTrue(ServerConsole.run(portuguese, "join Steve", "commands Steve")
                .contains("commands: bestiario, vbestiary, vbestiary:bestiario, vbestiary:vbestiary\n"));
    }
}
