/*
 * A minimal plug-in loaded beside vBestiary for ApiIT. Its apiprobe command looks up vBestiary
 * through the plugin manager and resolves the named online player. It then prints the count,
 * total, has, completed, list and exists answers for one category and mob on a single line, which
 * the test matches as text.
 */
package com.velleFen.vbestiary;

import com.velleFen.vbestiary.api.VBestiaryApi;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** Test helper: another plug-in, in a jar of its own, that reports what vBestiary's API answers. */
public class ApiProbe extends JavaPlugin {

    /**
     * depend makes the server enable vBestiary first, so getPlugin finds it. The empty apiprobe
     * entry is what lets getCommand return the command.
     */
    static final String PLUGIN_YML = "name: ApiProbe\nversion: '1'\nmain: " + ApiProbe.class.getName()
            + "\ndepend: [vBestiary]\ncommands:\n  apiprobe: {}\n";

    @Override
    public void onEnable() {
        // apiprobe <player> <category> <mob>
        getCommand("apiprobe").setExecutor((sender, command, label, args) -> {
            // The command expects exactly three arguments and an online player. The test always
            // sends both.
            VBestiaryApi api = ((VBestiaryPlugin) Bukkit.getPluginManager().getPlugin("vBestiary")).getApi();
            UUID player = Bukkit.getPlayer(args[0]).getUniqueId();
            sender.sendMessage("api: " + api.getDiscoveredCount(player, args[1]) + "/" + api.getTotalMobs(args[1])
                    + " has=" + api.hasDiscoveredMob(player, args[1], args[2]) + " completed=" + api.isCompleted(player, args[1])
                    + " mobs=" + api.getDiscoveredMobs(player, args[1]) + " exists=" + api.categoryExists(args[1]));
            return true;
        });
    }
}
