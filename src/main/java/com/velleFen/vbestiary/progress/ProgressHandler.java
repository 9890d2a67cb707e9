/*
 * Turns a player's mob kill into bestiary progress and chat notifications. The kill is ignored
 * unless the mob maps to a category, that category exists and is a progression one, and the mob
 * has a canonical id. The canonical id, not the raw mob type, is what gets stored and looked up.
 */
package com.velleFen.vbestiary.progress;

import com.velleFen.vbestiary.VBestiaryPlugin;
import com.velleFen.vbestiary.category.Category;
import com.velleFen.vbestiary.category.MobEntry;

import org.bukkit.entity.Player;

public final class ProgressHandler {
    private ProgressHandler() {
    }

    public static void handleKill(VBestiaryPlugin plugin, Player player, String mobType) {
        String categoryId = plugin.getCategoryManager().getCategoryForMob(mobType);
        if (categoryId == null) {
            return;
        }

        Category category = plugin.getCategoryManager().getCategory(categoryId);
        if (category == null || !category.isProgression()) {
            return;
        }

        String configuredMobId = plugin.getCategoryManager().getCanonicalMobId(mobType);
        if (configuredMobId == null) {
            return;
        }
        // Must be read before addProgress: an empty set here means this kill is the category's
        // first entry, so the unlock message follows the mob message.
        boolean unlocksCategory = plugin.getProgressManager()
                .getProgress(player.getUniqueId(), categoryId).isEmpty();
        boolean isNew = plugin.getProgressManager().addProgress(player.getUniqueId(), categoryId, configuredMobId);

        if (isNew) {
            MobEntry mob = category.getMob(configuredMobId);
            // Falls back to the id when the category has no entry for it.
            String displayName = mob != null ? mob.getDisplayName() : configuredMobId;
            plugin.getProgressNotifier().sendNotification(player, displayName);
            if (unlocksCategory) {
                plugin.getProgressNotifier().sendCategoryUnlocked(player, category.getDisplayName());
            }
        }
    }
}
