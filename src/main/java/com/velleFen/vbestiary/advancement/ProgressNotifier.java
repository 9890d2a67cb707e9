package com.velleFen.vbestiary.advancement;

import com.velleFen.vbestiary.VBestiaryPlugin;

import org.bukkit.entity.Player;

/**
 * Envia uma mensagem no chat quando um jogador descobre uma mob.
 */
public class ProgressNotifier {

    private final VBestiaryPlugin plugin;
    /**
     * The notification flag is read from config in the constructor and again on each reload().
     */
    private boolean notificationEnabled;

    public ProgressNotifier(VBestiaryPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // Defaults to true when the key is absent. The flag gates both the discovery and the
        // category-unlocked messages.
        notificationEnabled = plugin.getConfig().getBoolean("discover-notification-enabled", true);
    }

    /**
     * Exibe uma notificação para o jogador.
     *
     * @param player      o jogador
     * @param mobDisplayName nome de exibição da mob descoberta
     */
    public void sendNotification(Player player, String mobDisplayName) {
        // When notifications are disabled, nothing is sent and the caller is not told.
        if (!notificationEnabled) return;

        player.sendMessage(plugin.getLangManager().getComponent(
                "mob-discovered", "mob", mobDisplayName));
    }

    public void sendCategoryUnlocked(Player player, String categoryDisplayName) {
        if (!notificationEnabled) return;

        player.sendMessage(plugin.getLangManager().getComponent(
                "category-unlocked", "category", categoryDisplayName));
    }
}
