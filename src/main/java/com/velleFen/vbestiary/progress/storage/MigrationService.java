/*
 * Copies all progress from the active SQLite store into a newly built MySQL store when a command
 * sender asks for it. The checks run on the calling thread, the copy runs in an async scheduler
 * task, and replies go back through the main-thread send helper. An atomic flag allows at most one
 * migration at a time, and every path that claims the flag releases it.
 */
package com.velleFen.vbestiary.progress.storage;

import com.velleFen.vbestiary.VBestiaryPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;

public final class MigrationService {

    private final VBestiaryPlugin plugin;
    private final AtomicBoolean running = new AtomicBoolean(false);

    public MigrationService(VBestiaryPlugin plugin) {
        this.plugin = plugin;
    }

    public void migrate(CommandSender sender) {
        // compareAndSet claims the flag in one step, so a second call while a copy is running only
        // gets the busy message.
        if (!running.compareAndSet(false, true)) {
            sender.sendMessage(plugin.getLangManager().getComponent("cmd-migrate-running"));
            return;
        }
        // Migration only starts from SQLite, and the flag must be cleared before this return or
        // every later call would be refused.
        String currentType = plugin.getConfig().getString("database.type", "sqlite").trim().toLowerCase(Locale.ROOT);
        if (!"sqlite".equals(currentType)) {
            sender.sendMessage(plugin.getLangManager().getComponent("cmd-migrate-fail-source", "type", currentType));
            running.set(false);
            return;
        }
        sender.sendMessage(plugin.getLangManager().getComponent("cmd-migrate-start"));

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            DataManager mysqlTarget = null;
            try {
                mysqlTarget = DataManagerFactory.createMySQL(plugin);
                mysqlTarget.initialize();

                Map<String, Map<String, Set<String>>> allData = plugin.getDataManager().readAll();
                // When the source is empty, only the no-data message is sent, and the finally
                // block still shuts the target down and clears the flag.
                if (allData.isEmpty()) {
                    send(sender, plugin.getLangManager().getComponent("cmd-migrate-no-data"));
                    return;
                }

                int players = 0;
                int entries = 0;
                for (var playerEntry : allData.entrySet()) {
                    // Each set is copied into a list to match savePlayer's signature, and entries
                    // counts mob ids, so a player with 2 categories of 3 mobs adds 6.
                    Map<String, List<String>> snapshot = new LinkedHashMap<>();
                    for (var categoryEntry : playerEntry.getValue().entrySet()) {
                        List<String> mobs = new ArrayList<>(categoryEntry.getValue());
                        snapshot.put(categoryEntry.getKey(), mobs);
                        entries += mobs.size();
                    }
                    // savePlayer replaces whatever rows the target already holds for this UUID, so
                    // running the migration again overwrites them and adds no duplicates.
                    mysqlTarget.savePlayer(UUID.fromString(playerEntry.getKey()), snapshot);
                    players++;
                }

                send(sender, plugin.getLangManager().getComponent("cmd-migrate-success", "players", String.valueOf(players), "entries", String.valueOf(entries)));
            } catch (Exception e) {
                send(sender, plugin.getLangManager().getComponent("cmd-migrate-fail-connect"));
                plugin.getLogger().severe("Migration failed: " + e.getMessage());
            } finally {
                if (mysqlTarget != null) {
                    mysqlTarget.shutdown();
                }
                running.set(false);
            }
        });
    }

    // Messages are delivered on the main server thread.
    private void send(CommandSender sender, Component message) {
        plugin.getServer().getScheduler().runTask(plugin, () -> sender.sendMessage(message));
    }

}
