package com.velleFen.vbestiary.progress;

import com.velleFen.vbestiary.VBestiaryPlugin;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

/**
 * Counts a vanilla mob killed by a player, by its bare lower-case type key, such as "zombie".
 */
public class VanillaMobKillListener implements Listener {

    private final VBestiaryPlugin plugin;

    public VanillaMobKillListener(VBestiaryPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        Player killer = event.getEntity().getKiller();
        if (killer == null) return;
        ProgressHandler.handleKill(plugin, killer, event.getEntityType().name().toLowerCase(Locale.ROOT));
    }
}
