/*
 * Checks the features that rely on other plug-ins: MythicMobs imports and kills, PlaceholderAPI
 * placeholders, glyphs of ItemsAdder, Nexo and CraftEngine, and those plug-ins' items in loot
 * hovers. Servers started with --with and a comma list load the named plug-ins. The glyph and loot
 * tests run one script with and without them on the same folder and compare what the player sees.
 */
package com.velleFen.vbestiary;

import static com.velleFen.vbestiary.ServerConsole.assertInOrder;
import static com.velleFen.vbestiary.ServerConsole.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs that need another plug-in, each run with that plug-in's stand-in. */
class IntegrationsIT {

    /**
     * Every other plug-in in one comma list, passed after --with.
     */
    private static final String ALL = "PlaceholderAPI,MythicMobs,ItemsAdder,Nexo,CraftEngine";

    /** The other plug-ins' data: MythicMobs mob and item files, glyphs, images and custom items. */
    private static void thirdPartyData(Path server) throws Exception {
        // An empty first run lets vBestiary install its defaults before the other plug-ins' data
        // files are written.
        ServerConsole.run(server);
        // SkeletonKing's drops mix a MythicMobs item, a vanilla drop with an amount range and
        // chance 0.5, and a drop with inline options.
        write(server.resolve("plugins/MythicMobs/mobs/bosses/Undead.yml"), """
                SkeletonKing:
                  Type: WITHER_SKELETON
                  Display: '&6Skeleton King'
                  Health: 400
                  Damage: 12
                  Drops:
                  - crucible:king_crown 1 1
                  - bone 1-3 0.5
                  - diamond{amount=2} 1 1
                AngryZombie:
                  Type: ZOMBIE
                  Health: 40
                """);
        write(server.resolve("plugins/MythicMobs/packs/Dragons/mobs/Dragons.yml"), "RedDragon:\n  Display: Red Dragon\n  Health: 1000\n");
        // Maps king_crown to a golden apple, which the loot hover is expected to show for
        // crucible:king_crown.
        write(server.resolve("plugins/MythicMobs/items.yml"), "king_crown: golden_apple\n");
        // The Nexo, ItemsAdder and CraftEngine tables each map a name to a glyph character or to a
        // vanilla material.
        write(server.resolve("plugins/Nexo/glyphs.yml"), "enderman: \"\\uE100\"\n");
        write(server.resolve("plugins/Nexo/items.yml"), "ruby: emerald\n");
        write(server.resolve("plugins/ItemsAdder/contents/vbestiary/font_images.yml"), "zombie: \"\\uE200\"\n");
        write(server.resolve("plugins/ItemsAdder/contents/vbestiary/items.yml"), "sapphire: heart_of_the_sea\n");
        write(server.resolve("plugins/CraftEngine/images.yml"), "\"vbestiary:creeper\": \"\\uE300\"\n");
        // craft.yml puts a CraftEngine image tag in its name and lists one loot item from each
        // source: vanilla, Nexo, MythicMobs and ItemsAdder.
        write(server.resolve("plugins/vBestiary/categories/craft.yml"), """
                display-name: "<image:vbestiary:creeper> Creepers"
                mobs:
                  creeper:
                    loot:
                      1: {material: "minecraft:gunpowder"}
                      2: {material: "nexo:ruby"}
                      3: {material: "crucible:king_crown"}
                      4: {material: "vbestiary:sapphire"}
                """);
    }

    @Test
    void importFileTurnsAMythicMobsFileIntoACategory(@TempDir Path server) throws Exception {
        // A smaller Undead.yml without the MythicMobs item drop, so only the inline-options drop
        // is skipped.
        write(server.resolve("plugins/MythicMobs/mobs/bosses/Undead.yml"),
                "SkeletonKing:\n  Display: '&6Skeleton King'\n  Health: 400\n  Damage: 12\n  Drops:\n  - bone 1-3 0.5\n"
                        + "  - diamond{amount=2} 1 1\nAngryZombie:\n  Health: 40\n");
        write(server.resolve("plugins/MythicMobs/packs/Dragons/mobs/Dragons.yml"), "RedDragon:\n  Health: 1000\n");

        // Imports by file name without and with .yml, the second time through the Portuguese
        // aliases importar arquivo. A missing file comes last.
        String out = ServerConsole.start(server, "--with", "MythicMobs").send("join Steve op",
                "vbestiary import file mythicmob Undead", "vbestiary importar arquivo mythicmob Dragons.yml",
                "vbestiary import file mythicmob Nope", "as Steve vbestiary").stop();

        // The complex diamond drop is logged and left out. The two files add two categories,
        // listed after the defaults.
        assertInOrder(out, "Drop complexo ignorado: 'diamond{amount=2} 1 1'", "Imported 2 mob(s).", "Imported 1 mob(s).",
                "MythicMobs file Nope.yml was not found.", "[Steve] | [3]Undead", "[Steve] | [4]Dragons");
        String undead = Files.readString(server.resolve("plugins/vBestiary/categories/Undead.yml"));
        // bone 1-3 0.5 becomes amount 1-3 and chance 50%, and health and damage are written as
        // decimals.
        assertInOrder(undead, "SkeletonKing:", "display-name: '&6Skeleton King'", "health: 400.0", "damage: 12.0",
                "material: bone", "amount: 1-3", "chance: 50%", "AngryZombie:", "health: 40.0");
        assertFalse(undead.contains("diamond"), undead);
    }

    @Test
    void importMobAddsOneMobToAnExistingOrNewCategory(@TempDir Path server) throws Exception {
        thirdPartyData(server);

        // The arguments are mob, MythicMobs file and category. RedDragon is added to the existing
        // exemple_image_nexo, SkeletonKing creates Bosses, and an unknown mob is refused.
        String out = ServerConsole.start(server, "--with", "MythicMobs").send("join Steve op",
                "vbestiary import mob mythicmob RedDragon Dragons exemple_image_nexo",
                "vbestiary import mob mythicmob SkeletonKing Undead Bosses", "vbestiary import mob mythicmob Nope Undead Bosses",
                "vbestiary open Steve exemple_image_nexo").stop();

        // The imported mob shows under its Display name, after the category's two existing mobs.
        assertInOrder(out, "Imported 1 mob(s).", "Imported 1 mob(s).", "MythicMobs mob Nope was not found.",
                "[Steve] | [1]Enderman", "[Steve] | [3]Red Dragon");
        // The new entry is appended after the existing enderman and shulker entries in the file.
        assertInOrder(Files.readString(server.resolve("plugins/vBestiary/categories/exemple_image_nexo.yml")),
                "enderman:", "shulker:", "RedDragon:", "health: 1000.0");
        assertTrue(Files.readString(server.resolve("plugins/vBestiary/categories/Bosses.yml")).contains("SkeletonKing:"));
    }

    @Test
    void aMythicMobsKillOfAMobInAProgressionCategoryIsRecorded(@TempDir Path server) throws Exception {
        thirdPartyData(server);

        // RedDragon is imported into exemple_no_image, and then AngryZombie and RedDragon twice
        // are killed.
        String out = ServerConsole.start(server, "--with", "MythicMobs").send("join Steve op",
                "vbestiary import mob mythicmob RedDragon Dragons exemple_no_image", "mythickill Steve AngryZombie",
                "mythickill Steve RedDragon", "mythickill Steve RedDragon").stop();

        assertInOrder(out, "Imported 1 mob(s).", "[Steve] New bestiary entry: Red Dragon", "[Steve] New bestiary chapter unlocked: Nether");
        // Exactly one new entry: the AngryZombie kill and the repeat RedDragon kill add none.
        assertEquals(1, out.split("New bestiary entry").length - 1, out);
    }

    @Test
    void placeholdersCountDiscoveriesPerCategoryAndForAny(@TempDir Path server) throws Exception {
        String out = ServerConsole.start(server, "--with", "PlaceholderAPI").send("join Steve op", "kill Steve blaze",
                "papi Steve %vbestiary_discovered_exemple_no_image% of %vbestiary_total_exemple_no_image%"
                        + " = %vbestiary_progress_exemple_no_image%, all %vbestiary_progress_any%, %vbestiary_level_any%").stop();

        // One blaze gives 1 of the category's 3 mobs and 1 of 7 in all. The level placeholder is
        // expected to stay as typed.
        assertInOrder(out, "PlaceholderAPI integrado.", "papi: 1 of 3 = 1/3, all 1/7, %vbestiary_level_any%");
    }

    @Test
    void glyphsShowAsTheirCharactersWithTheirPlugInsAndAsTextWithout(@TempDir Path server) throws Exception {
        thirdPartyData(server);
        // The same script runs twice on the same folder, with every other plug-in and with none.
        String[] lines = {"join Steve op", "as Steve vbestiary", "vbestiary open Steve exemple_image zombie",
                "vbestiary open Steve exemple_image_nexo enderman"};

        String with = ServerConsole.start(server, "--with", ALL).send(lines).stop();
        String without = ServerConsole.run(server, lines);

        // With the plug-ins, the CraftEngine image tag, the %img_zombie% placeholder and the Nexo
        // glyph tag become their characters. Without them, each stays as written.
        assertInOrder(with, "[Steve] | [3]\\uE300 Creepers", "[Steve] | [1]\\uE200 {Zombie", "[Steve] | \\uE100 {Enderman");
        assertInOrder(without, "[Steve] | [3]<image:vbestiary:creeper> Creepers", "[Steve] | [1]%img_zombie% {Zombie",
                "[Steve] | <glyph:enderman> {Enderman");
    }

    @Test
    void lootHoversNameVanillaAndOtherPlugInsItems(@TempDir Path server) throws Exception {
        thirdPartyData(server);
        String[] lines = {"join Steve op", "vbestiary open Steve craft creeper", "click Steve 1"};

        String with = ServerConsole.start(server, "--with", ALL).send(lines).stop();
        String without = ServerConsole.run(server, lines);

        // With the plug-ins, each custom id resolves to the vanilla material mapped above. Without
        // them, nexo:ruby is logged as unresolved, and the custom items lose their item hover,
        // leaving only the chance.
        assertInOrder(with, "[Steve] | 1: {item minecraft:gunpowder} 100%       2: {item minecraft:emerald} 100%",
                "[Steve] | 3: {item minecraft:golden_apple} 100%       4: {item minecraft:heart_of_the_sea} 100%");
        assertInOrder(without, "Could not resolve item: 'nexo:ruby'",
                "[Steve] | 1: {item minecraft:gunpowder} 100%       2: 100%", "[Steve] | 3: 100%       4: 100%");
    }
}
