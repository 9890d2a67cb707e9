/*
 * Runs the plugin's root command and its tab completion. onCommand passes the first argument
 * through normalizeSubcommand, so Portuguese and English subcommand words reach the same branch.
 * Each branch handler checks permissions, resolves the target player and category, and then calls
 * a plugin service: the book builder, the MythicMobs importer, the progress manager or the
 * migration service. Every reply is looked up by key in the language manager. Every path returns
 * true, so Bukkit never prints its own usage text. Tab completion suggests words in the active
 * language only and filters them by what has been typed so far.
 */
package com.velleFen.vbestiary.commands;

import com.velleFen.vbestiary.VBestiaryPlugin;
import com.velleFen.vbestiary.book.BookOpener;
import com.velleFen.vbestiary.category.Category;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class VBestiaryCommand implements CommandExecutor, TabCompleter {

    private final VBestiaryPlugin plugin;

    public VBestiaryCommand(VBestiaryPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // With no arguments, a player holding vbestiary.open gets the master book, and the console
        // is told that only players can use it.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                if (!player.hasPermission("vbestiary.open")) {
                    player.sendMessage(plugin.getLangManager().getComponent("cmd-no-permission"));
                    return true;
                }
                openBestiary(player);
            } else {
                sender.sendMessage(plugin.getLangManager().getComponent("cmd-only-players"));
            }
            return true;
        }

        // Only the first argument is lowercased and translated. For example "Abrir" becomes
        // "open", while an unknown word such as "xyz" passes through as "xyz" and falls into the
        // default branch.
        String sub = normalizeSubcommand(args[0]);
        switch (sub) {
            case "help" -> {
                sender.sendMessage(plugin.getLangManager().getComponent("cmd-help"));
                return true;
            }
            case "reload" -> {
                if (!sender.hasPermission("vbestiary.admin")) {
                    sender.sendMessage(plugin.getLangManager().getComponent("cmd-no-permission"));
                    return true;
                }
                // The success message is looked up after the reload call returns.
                plugin.reload();
                sender.sendMessage(plugin.getLangManager().getComponent("cmd-reload-success"));
                return true;
            }
            case "import" -> {
                return handleImport(sender, args);
            }
            case "open" -> {
                return handleOpen(sender, args);
            }
            case "progress" -> {
                return handleProgress(sender, args);
            }
            case "migrate" -> {
                return handleMigrate(sender);
            }
            default -> {
                // An unrecognised subcommand still opens the book for a permitted player. A
                // console sender, or a player without vbestiary.open, receives the help text
                // instead.
                if (sender instanceof Player player && player.hasPermission("vbestiary.open")) {
                    // Unknown subcommand: open the bestiary
                    openBestiary(player);
                } else {
                    sender.sendMessage(plugin.getLangManager().getComponent("cmd-help"));
                }
                return true;
            }
        }
    }

    private void openBestiary(Player player) {
        // The title and author come from the book config, and the pages come from the book
        // builder's master book built for this player.
        BookOpener.open(
                player,
                plugin.getBookConfig().getTitle(),
                plugin.getBookConfig().getAuthor(),
                plugin.getBookBuilder().getMasterBook(player)
        );
    }

    private boolean handleOpen(CommandSender sender, String[] args) {
        // /vbestiary open <player> [categoria] [mob]
        if (args.length < 2) {
            sender.sendMessage(plugin.getLangManager().getComponent("cmd-help"));
            return true;
        }

        // This check applies only to player senders, so the console can open the book for anyone.
        // For a player, either vbestiary.open.others or vbestiary.admin is enough.
        if (sender instanceof Player && !sender.hasPermission("vbestiary.open.others") && !sender.hasPermission("vbestiary.admin")) {
            sender.sendMessage(plugin.getLangManager().getComponent("cmd-no-permission"));
            return true;
        }

        // Only online players can be found this way. A null result stops the command with a
        // not-found message that echoes the name as typed.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            sender.sendMessage(plugin.getLangManager().getComponent(
                    "cmd-player-not-found", "player", args[1]));
            return true;
        }

        // The argument count picks the depth. Four or more arguments open a mob page, exactly
        // three open a category, and two open the whole book. Arguments beyond the fourth are
        // ignored. A failed open returns early, so the success message at the end is sent only
        // when opening went through.
        if (args.length >= 4) {
            // Abrir mob especifico: /vbestiary open <player> <categoria> <mob>
            if (!plugin.getBookBuilder().openMob(target, args[2], args[3])) {
                sender.sendMessage(plugin.getLangManager().getComponent(
                        "cmd-open-fail-mob",
                        "player", target.getName(),
                        "category", args[2],
                        "mob", args[3]));
                return true;
            }
        } else if (args.length >= 3) {
            // Abrir categoria especifica: /vbestiary open <player> <categoria>
            if (!plugin.getBookBuilder().openCategory(target, args[2])) {
                sender.sendMessage(plugin.getLangManager().getComponent(
                        "cmd-open-fail-category",
                        "player", target.getName(),
                        "category", args[2]));
                return true;
            }
        } else {
            // Abrir bestiary completo: /vbestiary open <player>
            openBestiary(target);
        }
        sender.sendMessage(plugin.getLangManager().getComponent(
                "cmd-open-success", "player", target.getName()));
        return true;
    }

    private boolean handleImport(CommandSender sender, String[] args) {
        // /vbestiary import arquivo mythicmob <nome_arquivo>
        // /vbestiary import mob mythicmob <nome_do_mob> <nome_arquivo> <categoria>
        if (!sender.hasPermission("vbestiary.admin")) {
            sender.sendMessage(plugin.getLangManager().getComponent("cmd-no-permission"));
            return true;
        }

        // Example: "/vbestiary import arquivo mythicmob bosses" imports the file. A negative count
        // means failure, and the failure message shows the name with ".yml" appended. A count of
        // zero is still reported as a success.
        if (args.length >= 4 && isFileArgument(args[1]) && args[2].equalsIgnoreCase("mythicmob")) {
            String fileName = args[3];
            int count = plugin.getMythicMobsImporter().importFile(fileName);
            if (count < 0) {
                sender.sendMessage(plugin.getLangManager().getComponent(
                        "cmd-import-fail-file", "file", fileName + ".yml"));
            } else {
                sender.sendMessage(plugin.getLangManager().getComponent(
                        "cmd-import-success", "count", String.valueOf(count)));
            }
            return true;
        }

        // Mob import needs all six arguments. "mob" is the same word in both languages. Any
        // shorter or unmatched form falls through to the help text below.
        if (args.length >= 6 && isMobArgument(args[1]) && args[2].equalsIgnoreCase("mythicmob")) {
            String mobName = args[3];
            String fileName = args[4];
            String categoryId = args[5];
            boolean success = plugin.getMythicMobsImporter().importMob(mobName, fileName, categoryId);
            if (success) {
                sender.sendMessage(plugin.getLangManager().getComponent(
                        "cmd-import-success", "count", "1"));
            } else {
                sender.sendMessage(plugin.getLangManager().getComponent(
                        "cmd-import-fail-mob", "mob", mobName));
            }
            return true;
        }

        sender.sendMessage(plugin.getLangManager().getComponent("cmd-help"));
        return true;
    }

    private boolean handleProgress(CommandSender sender, String[] args) {
        // /vbestiary progress <categoria> <all|mob1,mob2> [player]
        if (args.length < 3) {
            sender.sendMessage(plugin.getLangManager().getComponent("cmd-help"));
            return true;
        }

        String categoryId = args[1];
        String mobArgument = args[2];

        Player target;
        // A fourth argument targets another online player and requires vbestiary.progress.others.
        // This path works from the console too. Without it, the sender must be a player holding
        // vbestiary.progress.self and is its own target.
        if (args.length >= 4) {
            if (!sender.hasPermission("vbestiary.progress.others")) {
                sender.sendMessage(plugin.getLangManager().getComponent("cmd-no-permission"));
                return true;
            }
            target = Bukkit.getPlayer(args[3]);
            if (target == null) {
                sender.sendMessage(plugin.getLangManager().getComponent(
                        "cmd-player-not-found", "player", args[3]));
                return true;
            }
        } else {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(plugin.getLangManager().getComponent("cmd-specify-player"));
                return true;
            }
            if (!player.hasPermission("vbestiary.progress.self")) {
                sender.sendMessage(plugin.getLangManager().getComponent("cmd-no-permission"));
                return true;
            }
            target = player;
        }

        Category cat = plugin.getCategoryManager().getCategory(categoryId);
        if (cat == null) {
            sender.sendMessage(plugin.getLangManager().getComponent("cmd-progress-fail-cat", "category", categoryId));
            return true;
        }

        // The count holds how many mobs were newly recorded. For example, "zombie,skeleton" is
        // split into two names. When the count is zero, no success message is sent, although
        // unknown mob names will already have been reported.
        int count = 0;
        if (isAllArgument(mobArgument)) {
            count = addAllProgress(target, categoryId, cat);
        } else {
            count = addSelectedProgress(sender, target, categoryId, cat, mobArgument.split(","));
        }

        if (count > 0) {
            sender.sendMessage(plugin.getLangManager().getComponent(
                    "cmd-progress-success", "count", String.valueOf(count)));
        }
        return true;
    }

    private boolean handleMigrate(CommandSender sender) {
        if (!sender.hasPermission("vbestiary.admin")) {
            sender.sendMessage(plugin.getLangManager().getComponent("cmd-no-permission"));
            return true;
        }
        plugin.getMigrationService().migrate(sender);
        return true;
    }

    private int addAllProgress(Player target, String categoryId, Category cat) {
        int count = 0;
        // The unlock check runs before any progress is added, because the first addProgress makes
        // the target's progress non-empty and the check would then return false.
        boolean unlocksCategory = shouldSendCategoryUnlock(target, categoryId, cat);
        for (String mobId : cat.getMobs().keySet()) {
            boolean added = plugin.getProgressManager().addProgress(target.getUniqueId(), categoryId, mobId);
            if (added) {
                count++;
                // A notification goes to the target only for mobs whose addProgress returned true.
                plugin.getProgressNotifier().sendNotification(target, cat.getMob(mobId).getDisplayName());
            }
        }
        if (count > 0 && unlocksCategory) {
            plugin.getProgressNotifier().sendCategoryUnlocked(target, cat.getDisplayName());
        }
        return count;
    }

    /**
     * Works like addAllProgress but only for the listed names. For example, "zombie, skeleton" is
     * trimmed to "zombie" and "skeleton". Names missing from the category are reported to the
     * sender, not the target, and are not counted.
     */
    private int addSelectedProgress(CommandSender sender, Player target, String categoryId, Category cat, String[] mobNames) {
        int count = 0;
        boolean unlocksCategory = shouldSendCategoryUnlock(target, categoryId, cat);
        for (String mobName : mobNames) {
            String trimmed = mobName.trim();
            if (cat.getMob(trimmed) == null) {
                sender.sendMessage(plugin.getLangManager().getComponent(
                        "cmd-progress-fail-mob", "mob", trimmed));
            } else {
                boolean added = plugin.getProgressManager().addProgress(target.getUniqueId(), categoryId, trimmed);
                if (added) {
                    count++;
                    plugin.getProgressNotifier().sendNotification(target, cat.getMob(trimmed).getDisplayName());
                }
            }
        }
        if (count > 0 && unlocksCategory) {
            plugin.getProgressNotifier().sendCategoryUnlocked(target, cat.getDisplayName());
        }
        return count;
    }

    private boolean shouldSendCategoryUnlock(Player target, String categoryId, Category cat) {
        // This is true only for progression categories in which the target has no recorded
        // progress yet. The category-unlocked notice is then sent once, after at least one mob was
        // added.
        return cat.isProgression() && plugin.getProgressManager().getProgress(target.getUniqueId(), categoryId).isEmpty();
    }

    private String normalizeSubcommand(String value) {
        String normalized = value.toLowerCase(Locale.ROOT);
        return switch (normalized) {
            case "ajuda" -> "help";
            case "recarregar" -> "reload";
            case "importar" -> "import";
            case "abrir" -> "open";
            case "progresso" -> "progress";
            case "migrar" -> "migrate";
            default -> normalized;
        };
    }

    private boolean isFileArgument(String value) {
        // "file" and "arquivo" are accepted regardless of the active language, and case is
        // ignored.
        return value.equalsIgnoreCase("file") || value.equalsIgnoreCase("arquivo");
    }

    private boolean isMobArgument(String value) {
        return value.equalsIgnoreCase("mob");
    }

    private boolean isAllArgument(String value) {
        return value.equalsIgnoreCase("all") || value.equalsIgnoreCase("todos");
    }

    private boolean isPortuguese() {
        return plugin.getActiveLanguage().toLowerCase(Locale.ROOT).startsWith("pt");
    }

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();
        boolean pt = isPortuguese();

        // Suggestions use the active language's words only, even though normalizeSubcommand
        // accepts both languages when the command runs.
        if (args.length == 1) {
            completions.addAll(pt ? Arrays.asList("ajuda", "abrir", "recarregar", "importar", "progresso", "migrar")
                    : Arrays.asList("help", "open", "reload", "import", "progress", "migrate"));
        } else if (args.length == 2) {
            String sub = normalizeSubcommand(args[0]);
            if (sub.equals("import")) {
                completions.addAll(pt ? Arrays.asList("arquivo", "mob")
                        : Arrays.asList("file", "mob"));
            } else if (sub.equals("open")) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    completions.add(player.getName());
                }
            } else if (sub.equals("progress")) {
                // The second argument of progress is a category id, so the ids of all known
                // categories are offered.
                completions.addAll(plugin.getCategoryManager().getAll().keySet());
            }
        } else if (args.length == 3) {
            String sub = normalizeSubcommand(args[0]);
            if (sub.equals("import")) {
                completions.add("mythicmob");
            } else if (sub.equals("open")) {
                completions.addAll(plugin.getCategoryManager().getAll().keySet());
            } else if (sub.equals("progress")) {
                completions.add(pt ? "todos" : "all");
                Category cat = plugin.getCategoryManager().getCategory(args[1]);
                if (cat != null) {
                    completions.addAll(cat.getMobs().keySet());
                }
            }
        } else if (args.length == 4) {
            String sub = normalizeSubcommand(args[0]);
            if (sub.equals("open")) {
                // For open, the category sits in the third argument, so mob suggestions are looked
                // up from args[2].
                Category cat = plugin.getCategoryManager().getCategory(args[2]);
                if (cat != null) {
                    completions.addAll(cat.getMobs().keySet());
                }
            }
        }

        // Matching ignores case, so typing "Op" keeps "open". An empty last argument keeps every
        // suggestion.
        String lastArg = args[args.length - 1].toLowerCase(Locale.ROOT);
        completions.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith(lastArg));
        return completions;
    }
}
