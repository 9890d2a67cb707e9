package com.velleFen.vbestiary.progress;

import com.velleFen.vbestiary.VBestiaryPlugin;

import io.lumine.mythic.bukkit.events.MythicMobDeathEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/**
 * Counts a MythicMobs mob killed by a player, by its internal name. Registered only when MythicMobs
 * is enabled.
 */
public class MobKillListener implements Listener {

    private final VBestiaryPlugin plugin;

    public MobKillListener(VBestiaryPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onMythicMobDeath(MythicMobDeathEvent event) {
        if (event.getKiller() instanceof Player killer) {
            ProgressHandler.handleKill(plugin, killer, event.getMobType().getInternalName());
        }
    }
}
