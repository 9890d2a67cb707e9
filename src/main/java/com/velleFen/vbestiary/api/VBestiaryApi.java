/*
 * Answers discovery questions from other plugins by combining loaded categories with per-category
 * player progress from ProgressManager. Each query either resolves one category through
 * findCategory, or, for a blank or "any" ID, sums or merges results over every category. Mob IDs
 * are matched loosely by matchesMobId: trimmed, case-insensitive, and falling back to the part
 * after the first colon. As a result, "zombie" matches "vanilla:zombie". The class keeps no state
 * besides the plugin reference.
 */
package com.velleFen.vbestiary.api;

import com.velleFen.vbestiary.VBestiaryPlugin;
import com.velleFen.vbestiary.category.Category;
import com.velleFen.vbestiary.category.MobEntry;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Public API for checking vBestiary discoveries from other plugins.
 *
 * Category IDs are case-insensitive when possible. Mob IDs use the
 * {@code plugin:internalId} format used in category YAMLs, but bare internal
 * IDs are also matched as a convenience.
 */
public final class VBestiaryApi {

    /**
     * Compared case-insensitively after trimming; a null or blank category ID is also treated as
     * "any".
     */
    public static final String ANY_CATEGORY = "any";

    private final VBestiaryPlugin plugin;

    public VBestiaryApi(VBestiaryPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * With "any", counts are summed per category, so a mob discovered in two categories counts
     * twice. An unknown category or a null player gives 0.
     */
    public int getDiscoveredCount(UUID playerId, String categoryId) {
        if (playerId == null) return 0;

        if (isAnyCategory(categoryId)) {
            int total = 0;
            for (Category category : plugin.getCategoryManager().getAll().values()) {
                total += getDiscoveredCountInCategory(playerId, category);
            }
            return total;
        }

        Category category = findCategory(categoryId);
        if (category == null) return 0;
        return getDiscoveredCountInCategory(playerId, category);
    }

    /**
     * Counts configured mob entries; with "any", a mob listed in several categories is counted
     * once per category.
     */
    public int getTotalMobs(String categoryId) {
        if (isAnyCategory(categoryId)) {
            int total = 0;
            for (Category category : plugin.getCategoryManager().getAll().values()) {
                total += category.getMobs().size();
            }
            return total;
        }

        Category category = findCategory(categoryId);
        return category == null ? 0 : category.getMobs().size();
    }

    /**
     * Returns whether a player discovered a mob.
     *
     * Examples:
     * - hasDiscoveredMob(uuid, "FARM#SURVIVAL", "vanilla:zombie")
     * - hasDiscoveredMob(uuid, "WITHER#INFERNO", "mythicmobs:Wither")
     * - hasDiscoveredMob(uuid, "any", "vanilla:zombie")
     */
    public boolean hasDiscoveredMob(UUID playerId, String categoryId, String mobId) {
        // A null player or blank mob ID is never a discovery.
        if (playerId == null || isBlank(mobId)) return false;

        if (isAnyCategory(categoryId)) {
            for (Category category : plugin.getCategoryManager().getAll().values()) {
                if (hasDiscoveredMobInCategory(playerId, category, mobId)) return true;
            }
            return false;
        }

        Category category = findCategory(categoryId);
        if (category == null) return false;
        return hasDiscoveredMobInCategory(playerId, category, mobId);
    }

    /**
     * Requires a positive total, so an unknown or empty category is never completed. Example: a
     * category with 3 mobs and 3 matched discoveries returns true.
     */
    public boolean isCompleted(UUID playerId, String categoryId) {
        if (playerId == null) return false;
        int total = getTotalMobs(categoryId);
        return total > 0 && getDiscoveredCount(playerId, categoryId) >= total;
    }

    /**
     * Returns the discovered mob IDs that exist in the requested category/categories.
     */
    public Set<String> getDiscoveredMobs(UUID playerId, String categoryId) {
        // The set removes duplicates across categories, so under "any" its size can be smaller
        // than getDiscoveredCount. Entries are the configured internal IDs, in category then mob
        // order.
        Set<String> discovered = new LinkedHashSet<>();
        if (playerId == null) return discovered;

        if (isAnyCategory(categoryId)) {
            for (Category category : plugin.getCategoryManager().getAll().values()) {
                discovered.addAll(getDiscoveredMobsInCategory(playerId, category));
            }
            return discovered;
        }

        Category category = findCategory(categoryId);
        if (category != null) {
            discovered.addAll(getDiscoveredMobsInCategory(playerId, category));
        }
        return discovered;
    }

    public boolean categoryExists(String categoryId) {
        return isAnyCategory(categoryId) || findCategory(categoryId) != null;
    }

    /**
     * Also true for null, so callers passing no category get the all-categories behaviour.
     */
    public boolean isAnyCategory(String categoryId) {
        return isBlank(categoryId) || ANY_CATEGORY.equalsIgnoreCase(categoryId.trim());
    }

    private int getDiscoveredCountInCategory(UUID playerId, Category category) {
        return getDiscoveredMobsInCategory(playerId, category).size();
    }

    /**
     * Iterates the configured mobs rather than the progress set, so progress entries for mobs no
     * longer in the category are ignored.
     */
    private Set<String> getDiscoveredMobsInCategory(UUID playerId, Category category) {
        Set<String> discovered = new LinkedHashSet<>();
        Set<String> progress = plugin.getProgressManager().getProgress(playerId, category.getId());

        for (MobEntry mob : category.getMobs().values()) {
            if (containsMob(progress, mob.getInternalId())) {
                discovered.add(mob.getInternalId());
            }
        }
        return discovered;
    }

    private boolean hasDiscoveredMobInCategory(UUID playerId, Category category, String mobId) {
        // The requested ID is first resolved to a mob configured in this category. A mob absent
        // from the category is therefore false even if the progress set holds a matching string.
        String configuredMobId = findConfiguredMobId(category, mobId);
        if (configuredMobId == null) return false;

        Set<String> progress = plugin.getProgressManager().getProgress(playerId, category.getId());
        return containsMob(progress, configuredMobId);
    }

    /**
     * Returns the first key that matches in the map's iteration order. A bare ID like "zombie"
     * resolves to whichever configured "plugin:zombie" key comes first.
     */
    private String findConfiguredMobId(Category category, String requestedMobId) {
        for (String configuredMobId : category.getMobs().keySet()) {
            if (matchesMobId(configuredMobId, requestedMobId)) {
                return configuredMobId;
            }
        }
        return null;
    }

    /**
     * Linear scan, because stored progress IDs must be compared with the same loose matching, not
     * by exact set lookup.
     */
    private boolean containsMob(Set<String> discoveredMobs, String mobId) {
        for (String discoveredMob : discoveredMobs) {
            if (matchesMobId(discoveredMob, mobId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries an exact lookup first, then a trimmed, case-insensitive scan. Example: "farm#survival
     * " finds "FARM#SURVIVAL".
     */
    private Category findCategory(String categoryId) {
        if (isBlank(categoryId)) return null;

        Category direct = plugin.getCategoryManager().getCategory(categoryId);
        if (direct != null) return direct;

        String normalized = normalize(categoryId);
        for (Category category : plugin.getCategoryManager().getAll().values()) {
            if (normalize(category.getId()).equals(normalized)) {
                return category;
            }
        }
        return null;
    }

    /**
     * Example: "Vanilla:Zombie" against "zombie" normalizes to "vanilla:zombie" and "zombie",
     * which differ, but both local IDs are "zombie", so it matches. "vanilla:zombie" against
     * "mythicmobs:zombie" matches the same way.
     */
    private boolean matchesMobId(String configuredMobId, String requestedMobId) {
        String configured = normalize(configuredMobId);
        String requested = normalize(requestedMobId);
        if (configured.isEmpty() || requested.isEmpty()) return false;
        if (configured.equals(requested)) return true;

        return localId(configured).equals(localId(requested));
    }

    private String localId(String mobId) {
        // Cuts at the first colon only: "a:b:c" gives "b:c", and an ID without a colon is returned
        // whole.
        int separator = mobId.indexOf(':');
        return separator >= 0 ? mobId.substring(separator + 1) : mobId;
    }

    private String normalize(String value) {
        // Null becomes empty, which matchesMobId treats as never matching.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
