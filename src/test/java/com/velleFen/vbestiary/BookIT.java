/*
 * Checks the book menus through ServerConsole. A player's book lines print as "[name] | text",
 * with clickable parts shown as "[n]" and hovers in braces. Sounds print as "[name] sound key
 * volume pitch". "click Steve n" follows the link marked [n] on the page last shown, so the click
 * numbers in each script match the numbers in the expected transcript.
 */
package com.velleFen.vbestiary;

import static com.velleFen.vbestiary.ServerConsole.assertInOrder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BookIT {

    @Test
    void eachAliasOpensTheIndexAndTheRefusalsAreSent(@TempDir Path server) throws Exception {
        // Steve opens the index through four commands: vbestiary, bestiary, bestiario, and a slash
        // form with an extra argument. The bare console command must be refused. Alex, not an
        // operator, first sees an index with no chapters, and is refused once vbestiary.open is
        // set false.
        String out = ServerConsole.run(server, "join Steve op", "join Alex",
                "as Steve vbestiary", "as Steve bestiary", "as Steve bestiario", "as Steve /vbestiary anything",
                "vbestiary", "as Alex vbestiary", "perm Alex vbestiary.open false", "as Alex vbestiary");

        // Splitting on the two-line index heading and subtracting one counts how often it occurs.
        // Four openings give five pieces, so the count is 4.
        assertEquals(4, out.split("\\[Steve] \\| \\[1]Overworld \\{Overworld / Creatures of the surface.}\n"
                + "\\[Steve] \\| \\[2]The End").length - 1, out);
        // Nether shows up only after a discovery, and Steve has discovered nothing.
        assertFalse(out.contains("Nether"), out);
        assertInOrder(out, "Only players can open the bestiary.", "[Alex] |       • BESTIARY •",
                "[Alex] | No available chapters.", "[Alex] You don't have permission to do that.");
    }

    @Test
    void clicksLeadFromCategoryToMobsTabsImagesAndBackWithTheirSounds(@TempDir Path server) throws Exception {
        // The clicks go in this order: Overworld, Zombie, and the zombie image, which plays the
        // mob's sound and shows its head glyph. Then come the LOOT tab, next mob (Skeleton), and
        // previous mob. The skeleton's image has no link, so there previous is [2]. Last come
        // home, Overworld, and back to the index.
        String out = ServerConsole.run(server, "join Steve op", "as Steve vbestiary",
                "click Steve 1", "click Steve 1", "click Steve 1", "click Steve 2", "click Steve 5", "click Steve 2",
                "click Steve 4", "click Steve 1", "click Steve 3");

        // Only the order is checked, so each expected line marks one step of the clicks above.
        assertInOrder(out, "[Steve] sound item.book.page_turn 1.0 1.0", "[Steve] | Overworld",
                "[Steve] | [1]Zombie {Zombie / A slow undead that burns in daylight.}", "[Steve] | [3]« Back {Back to index}",
                "[Steve] sound ui.button.click 1.0 1.0", "[Steve] | [1]%img_zombie% {Zombie /", "[Steve] | STATS ✦ [2]LOOT {Open loot}",
                "[Steve] | HP: 20♥", "[Steve] | Level: 1",
                "[Steve] | [3]<< {Previous mob}          [4]⌂ {Back to categories}          [5]>> {Next mob}",
                "[Steve] sound entity.zombie.ambient 1.0 1.0", "[Steve] | [1]:vbestiary:zombie_head: {Zombie /",
                "[Steve] sound ui.button.click 1.0 1.0", "[Steve] | [2]STATS {Open stats} ✦ LOOT",
                "[Steve] | 1: {item minecraft:rotten_flesh} 0-2 100%       2: {item minecraft:iron_ingot} 1 2.5%",
                "[Steve] sound item.book.page_turn 1.0 1.0", "[Steve] | %img_skeleton% {Skeleton /", "[Steve] | Damage: 4✦",
                "[Steve] sound item.book.page_turn 1.0 1.0", "[Steve] | [1]%img_zombie%",
                "[Steve] sound item.book.page_turn 1.0 1.0", "[Steve] | [1]Overworld",
                "[Steve] | [1]Zombie", "[Steve] sound item.book.page_turn 1.0 1.0", "[Steve] | [1]Overworld");
    }

    @Test
    void detailsLayoutPagesTheListTheDescriptionAndTheLoot(@TempDir Path server) throws Exception {
        // Turns on the details layout, where a mob opens on a menu of DESCRIPTION, STATS and LOOT
        // links.
        ServerConsole.write(server.resolve("plugins/vBestiary/config.yml"), "mob-details-layout-enabled: true\n");
        // Eleven mobs, mob0 to mob10, are written. The lore and loot lines are appended after the
        // loop, so only mob10 gets four long lore lines and nine bone drops.
        StringBuilder category = new StringBuilder("display-name: Many\nmobs:\n");
        for (int i = 0; i < 11; i++) category.append("  mob").append(i).append(":\n    display-name: Mob ").append(i).append('\n');
        category.append("    lore:\n").append("      - Line of a rather long description text that wraps\n".repeat(4)).append("    loot:\n");
        for (int i = 1; i <= 9; i++) category.append("      ").append(i).append(":\n        material: bone\n");
        ServerConsole.write(server.resolve("plugins/vBestiary/categories/many.yml"), category.toString());

        // The clicks go in this order: next list page, Mob 10, DESCRIPTION, its second page, back,
        // LOOT, next loot page, back, STATS, back, and back to the mob list.
        String out = ServerConsole.run(server, "join Steve op", "vbestiary open Steve many", "click Steve 11", "click Steve 2",
                "click Steve 1", "click Steve 1", "click Steve 2", "click Steve 3", "click Steve 1", "click Steve 2",
                "click Steve 2", "click Steve 1", "click Steve 4");

        // List page one holds Mob 0 to Mob 8 as [1] to [9], with Back as [10] and next as [11].
        // The nine drops page as eight and then one. A mob with no health set shows HP: 0.
        assertInOrder(out, "[Steve] | [9]Mob 8 {Mob 8}", "[Steve] | [10]« Back {Back to index}                  [11]>> {Next mob}",
                "[Steve] | [2]Mob 10 {Mob 10 /", "[Steve] | [3]« Back {Back to index}      [4]<< {Previous mob}",
                "[Steve] | Mob 10", "[Steve] |   [1]DESCRIPTION {Open description}",
                "[Steve] | [2]STATS {Open stats} ✦ [3]LOOT {Open loot}", "[Steve] | [4]« Back {Back to mob list}",
                "[Steve] | DESCRIPTION:", "[1]>> {Next mob}\n[Steve] | [2]« Back {Back to mob}",
                "[Steve] | [1]<< {Previous mob}", "[Steve] | [2]« Back {Back to mob}", "[Steve] |   [1]DESCRIPTION",
                "[Steve] | LOOT:", "[Steve] | 8: {item minecraft:bone} 100%", "[1]>> {Next loot page}",
                "[Steve] | 9: {item minecraft:bone} 100%", "[Steve] | [1]<< {Previous loot page}",
                "[Steve] | STATS:", "[Steve] | HP: 0♥", "[Steve] |   [1]DESCRIPTION", "[Steve] | [2]Mob 10");
    }

    @Test
    void categoriesShowByPermissionOrTheDefaultAndProgressionOnesAfterADiscovery(@TempDir Path server) throws Exception {
        // An empty first run lets the plug-in install its default files. config.yml and a new
        // secret category are then written over them before the scripted run.
        ServerConsole.run(server);
        ServerConsole.write(server.resolve("plugins/vBestiary/config.yml"), "default-category-permission: ALL\n");
        ServerConsole.write(server.resolve("plugins/vBestiary/categories/secret.yml"),
                "display-name: Secret\npermission: vbestiary.category.secret\nmobs:\n  bat: {}\n");

        // Alex is not an operator, so access comes only from the ALL default and the secret
        // permission given here. Killing a blaze is the first discovery.
        String out = ServerConsole.run(server, "join Alex", "as Alex vbestiary",
                "perm Alex vbestiary.category.secret true", "kill Alex blaze", "as Alex vbestiary");

        // The transcript is split at the discovery message so the two index openings can be
        // checked apart.
        String before = out.substring(0, out.indexOf("[Alex] New bestiary entry: Blaze"));
        String after = out.substring(out.indexOf("[Alex] New bestiary entry: Blaze"));
        assertTrue(before.contains("[Alex] | [1]Overworld") && before.contains("[Alex] | [2]The End"), before);
        assertFalse(before.contains("Secret") || before.contains("Nether"), before);
        // After the discovery, Nether appears as [3], and Secret, allowed by its permission, as
        // [4].
        assertTrue(after.contains("[Alex] | [3]Nether") && after.contains("[Alex] | [4]Secret"), after);
    }

    @Test
    void togglesOpenTheFirstMobAndDropTheWrapAndTheHomeButton(@TempDir Path server) throws Exception {
        // Switches off three features: the category mob list, wrap-around between the first and
        // last mob, and the home button.
        ServerConsole.write(server.resolve("plugins/vBestiary/config.yml"), "category-mob-list-enabled: false\n"
                + "infinite-mob-navigation-enabled: false\nhome-button-enabled: false\n");
        // This category has no display-name, so it shows its file name, two. Its mobs have no
        // settings, so they show their ids.
        ServerConsole.write(server.resolve("plugins/vBestiary/categories/two.yml"), "mobs:\n  cow: {}\n  pig: {}\n");

        // Index link [1] opens the first mob, cow, straight away. Cow offers only next, and pig
        // only previous, since navigation no longer wraps.
        String out = ServerConsole.run(server, "join Steve op", "as Steve vbestiary", "click Steve 1", "click Steve 2");

        assertInOrder(out, "[Steve] | [1]two {two}", "[Steve] | cow {cow}",
                "[Steve] |                         [2]>> {Next mob}", "[Steve] | pig {pig}", "[Steve] | [2]<< {Previous mob}");
        // No ⌂ anywhere confirms that the home button is gone.
        assertFalse(out.contains("⌂"), out);
    }

    @Test
    void theIndexPagesPastTenCategoriesAndAPinnedLineKeepsItsPlace(@TempDir Path server) throws Exception {
        // Ten categories all named Cat plus one pinned category make eleven entries, one more than
        // an index page lists.
        for (int i = 1; i <= 10; i++) {
            ServerConsole.write(server.resolve("plugins/vBestiary/categories/c" + i + ".yml"), "display-name: Cat\n");
        }
        // line: 3 pins this category to the third index line, and the others fill the lines around
        // it.
        ServerConsole.write(server.resolve("plugins/vBestiary/categories/pinned.yml"), "display-name: Pinned\nline: 3\n");

        // Click 11 turns to the second index page, and click 2 is its previous button.
        String out = ServerConsole.run(server, "join Steve op", "as Steve vbestiary", "click Steve 11", "click Steve 2");

        // Page two holds the one remaining Cat followed by a blank line. Back on page one, Pinned
        // is again [3].
        assertInOrder(out, "[Steve] | [2]Cat {Cat}\n[Steve] | [3]Pinned {Pinned}\n[Steve] | [4]Cat", "[Steve] | [10]Cat",
                "[Steve] |                          [11]>> {Next mob}", "[Steve] sound item.book.page_turn 1.0 1.0",
                "[Steve] | [1]Cat {Cat}\n[Steve] | \n", "[Steve] | [2]<< {Previous mob}",
                "[Steve] | [3]Pinned");
    }
}
