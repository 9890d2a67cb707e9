/*
 * Ties each player's bestiary progress to their session by asking the progress manager to load it
 * on join and unload it on quit. It also trims the command list sent to the client so that only
 * the bestiary alias for the active language is suggested.
 */
package com.velleFen.vbestiary.commands;

import com.velleFen.vbestiary.VBestiaryPlugin;

import java.util.Locale;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandSendEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {

    private final VBestiaryPlugin plugin;

    public PlayerListener(VBestiaryPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.getProgressManager().loadPlayerAsync(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        plugin.getProgressManager().unloadPlayer(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onCommandSend(PlayerCommandSendEvent event) {
        // Hide the command alias that does not match the active language
        if (isPortuguese()) {
            // Bukkit lists both the plain and the plugin-namespaced label, so both are removed to
            // hide the alias completely.
            event.getCommands().remove("bestiary");
            event.getCommands().remove("vbestiary:bestiary");
        } else {
            event.getCommands().remove("bestiario");
            event.getCommands().remove("vbestiary:bestiario");
        }
    }

    private boolean isPortuguese() {
        // The language code is matched by prefix, ignoring case, so "pt", "pt_BR" and "PT-pt" all
        // count as Portuguese and any other code counts as English.
        return plugin.getActiveLanguage().toLowerCase(Locale.ROOT).startsWith("pt");
    }
}
