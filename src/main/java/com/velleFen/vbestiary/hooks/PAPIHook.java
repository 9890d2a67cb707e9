/*
 * Exposes bestiary counts to PlaceholderAPI under the identifier vbestiary. A request whose
 * parameter starts with discovered_, total_ or progress_ has that prefix stripped to get a
 * category id. The plugin's API then supplies the player's discovered count, the category's mob
 * total, or both joined as discovered/total.
 */
package com.velleFen.vbestiary.hooks;

import com.velleFen.vbestiary.VBestiaryPlugin;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PAPIHook extends PlaceholderExpansion {

    private final VBestiaryPlugin plugin;

    public PAPIHook(VBestiaryPlugin plugin) {
        this.plugin = plugin;
    }

    @NotNull
    @Override
    public String getIdentifier() {
        return "vbestiary";
    }

    @NotNull
    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @NotNull
    @Override
    public String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    /**
     * Returning true asks PlaceholderAPI to keep this expansion registered across its own reloads.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Nullable
    @Override
    public String onPlaceholderRequest(Player player, @NotNull String params) {
        // A null player yields an empty string for every parameter, including total_, which does
        // not itself use the player.
        if (player == null) return "";

        // Check for category-specific placeholders
        if (params.startsWith("discovered_")) {
            String categoryId = params.substring("discovered_".length());
            return String.valueOf(plugin.getApi().getDiscoveredCount(player.getUniqueId(), categoryId));
        }

        // Prefixes are tried in order and cannot overlap. For example, total_undead with 10 mobs
        // returns "10".
        if (params.startsWith("total_")) {
            String categoryId = params.substring("total_".length());
            return String.valueOf(plugin.getApi().getTotalMobs(categoryId));
        }

        if (params.startsWith("progress_")) {
            String categoryId = params.substring("progress_".length());
            int discovered = plugin.getApi().getDiscoveredCount(player.getUniqueId(), categoryId);
            int total = plugin.getApi().getTotalMobs(categoryId);
            // For example, 3 of 10 undead mobs discovered gives "3/10"; no percentage is computed,
            // so a total of zero needs no guard.
            return discovered + "/" + total;
        }

        // Null marks the parameter as unknown, so PlaceholderAPI leaves the placeholder text
        // unchanged.
        return null;
    }
}
