/*
 * Reads every .yml file in the plugin's categories folder into Category objects and builds two
 * lookup maps over their mob ids. loadAll rebuilds everything from disk, and loadCategory turns
 * one file into a Category with its mobs, images, stats and loot. registerMobAlias indexes each
 * mob id under its lowercase form plus a namespaced or bare variant. Lookups normalize the id
 * first, so callers may pass any case or surrounding spaces; putCategory swaps one category in and
 * re-indexes only its mobs.
 */
package com.velleFen.vbestiary.category;

import com.velleFen.vbestiary.VBestiaryPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class CategoryManager {

    private final VBestiaryPlugin plugin;
    /**
     * Category id to Category, in the order files were listed or categories were put.
     */
    private final Map<String, Category> categories = new LinkedHashMap<>();
    /**
     * Normalized mob id or alias to the owning category id; its size is the alias count that gets
     * logged, not the mob count.
     */
    private final Map<String, String> mobToCategoryIndex = new ConcurrentHashMap<>();
    /**
     * Has the same keys as mobToCategoryIndex, mapped to the mob id as written in the category
     * file.
     */
    private final Map<String, String> mobAliasToCanonicalId = new ConcurrentHashMap<>();

    public CategoryManager(VBestiaryPlugin plugin) {
        this.plugin = plugin;
    }

    public void loadAll() {
        long start = System.currentTimeMillis();
        // All three maps are cleared first, so categories whose files are gone do not survive a
        // reload.
        categories.clear();
        mobToCategoryIndex.clear();
        mobAliasToCanonicalId.clear();

        File dir = new File(plugin.getDataFolder(), "categories");
        if (!dir.exists()) {
            // A missing folder is created, and the load ends with zero categories.
            dir.mkdirs();
            logLoadSummary(start);
            return;
        }

        // listFiles returns null when the path is not a readable directory; that case also ends
        // with zero categories.
        File[] files = dir.listFiles((d, name) -> name.endsWith(".yml"));
        if (files == null) {
            logLoadSummary(start);
            return;
        }

        for (File file : files) {
            // The id is the file name with .yml removed, for example bosses.yml gives bosses;
            // replace removes every occurrence of .yml in the name.
            String categoryId = file.getName().replace(".yml", "");
            Category cat = loadCategory(categoryId, file);
            if (cat != null) {
                categories.put(categoryId, cat);
                for (String mobId : cat.getMobs().keySet()) {
                    // Exact ids are overwritten by later files, while the added variants use
                    // putIfAbsent, so for a shared variant the first file listed wins.
                    registerMobAlias(categoryId, mobId);
                }
            }
        }

        logLoadSummary(start);
    }

    private void logLoadSummary(long start) {
        plugin.getLogger().info("Loaded " + categories.size() + " categories with "
                + mobToCategoryIndex.size() + " mob aliases in "
                + (System.currentTimeMillis() - start) + "ms.");
    }

    private Category loadCategory(String id, File file) {
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(file);
        Category cat = new Category(id);
        cat.setDisplayName(yml.getString("display-name", id));
        cat.setLore(yml.getStringList("lore"));
        cat.setTooltip(yml.getBoolean("tooltip", true));
        cat.setLine(yml.getInt("line", 0));
        cat.setPermission(yml.getString("permission"));
        cat.setProgression(yml.getBoolean("progression", false));

        ConfigurationSection mobsSection = yml.getConfigurationSection("mobs");
        if (mobsSection == null) return cat;

        for (String mobKey : mobsSection.getKeys(false)) {
            ConfigurationSection mobSec = mobsSection.getConfigurationSection(mobKey);
            // Mob keys whose value is not a section are skipped.
            if (mobSec == null) continue;

            MobEntry mob = new MobEntry(mobKey);
            mob.setDisplayName(mobSec.getString("display-name", mobKey));
            mob.setImage(mobSec.getString("image"));
            mob.setImages(loadMobImages(mobSec));
            mob.setLore(mobSec.getStringList("lore"));

            ConfigurationSection stats = mobSec.getConfigurationSection("stats");
            if (stats != null) {
                mob.setHealth(stats.getDouble("health", 0));
                mob.setDamage(stats.getDouble("damage", 0));
                mob.setAbilities(stats.getInt("abilities", 0));
                // Level defaults to 1 when a stats section exists without a level key; a mob with
                // no stats section keeps the constructor's 0.
                mob.setLevel(stats.getInt("level", 1));
                // Keep every scalar stat; nested sections and lists are skipped
                for (String statKey : stats.getKeys(false)) {
                    Object value = stats.get(statKey);
                    // Numbers, strings and booleans pass this check; setStat lowercases the key,
                    // so Health and health land on the same entry.
                    if (value != null && !(value instanceof ConfigurationSection)
                            && !(value instanceof Map) && !(value instanceof Collection)) {
                        mob.setStat(statKey, value);
                    }
                }
            }

            ConfigurationSection lootSec = mobSec.getConfigurationSection("loot");
            // Every mob gets a loot list, which is empty rather than null when there is no loot
            // section.
            List<LootEntry> lootList = new ArrayList<>();
            if (lootSec != null) {
                for (String lootKey : lootSec.getKeys(false)) {
                    ConfigurationSection entry = lootSec.getConfigurationSection(lootKey);
                    if (entry == null) continue;
                    // Defaults are material stone, image from the image key or else emoji or else
                    // empty, empty amount and chance 100%; all values stay unparsed strings.
                    lootList.add(new LootEntry(
                            entry.getString("material", "stone"),
                            entry.getString("image", entry.getString("emoji", "")),
                            entry.getString("amount", ""),
                            entry.getString("chance", "100%")
                    ));
                }
            }
            mob.setLoot(lootList);

            cat.addMob(mob);
        }

        return cat;
    }

    private List<MobImageEntry> loadMobImages(ConfigurationSection mobSec) {
        List<MobImageEntry> images = new ArrayList<>();
        ConfigurationSection imagesSec = mobSec.getConfigurationSection("images");
        if (imagesSec != null) {
            // The keys are copied into a list so they can be sorted with compareImageKeys instead
            // of kept in file order.
            List<String> keys = new ArrayList<>(imagesSec.getKeys(false));
            keys.sort(this::compareImageKeys);
            for (String imageKey : keys) {
                ConfigurationSection imageSec = imagesSec.getConfigurationSection(imageKey);
                if (imageSec == null) continue;
                String image = imageSec.getString("image", "");
                String sound = imageSec.getString("sound", "");
                // Entries with a blank image are dropped; a missing sound becomes an empty string.
                if (image != null && !image.isBlank()) {
                    images.add(new MobImageEntry(image, sound));
                }
            }
        }

        // Fall back to the single "image" key when no image list is configured
        if (images.isEmpty()) {
            String legacyImage = mobSec.getString("image", "");
            if (legacyImage != null && !legacyImage.isBlank()) {
                images.add(new MobImageEntry(legacyImage, ""));
            }
        }
        return images;
    }

    // Numeric keys sort numerically and before non-numeric ones
    private int compareImageKeys(String first, String second) {
        Integer firstNumber = parseImageOrder(first);
        Integer secondNumber = parseImageOrder(second);
        // Example: the keys 10, 2, b and A sort as 2, 10, A, b.
        if (firstNumber != null && secondNumber != null) {
            return Integer.compare(firstNumber, secondNumber);
        }
        if (firstNumber != null) return -1;
        if (secondNumber != null) return 1;
        return first.compareToIgnoreCase(second);
    }

    private Integer parseImageOrder(String key) {
        try {
            // A key that is not a plain integer, such as front, yields null and sorts after all
            // numeric keys.
            return Integer.parseInt(key);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    public Map<String, Category> getAll() {
        // Read-only view that still reflects later loads and puts.
        return Collections.unmodifiableMap(categories);
    }

    public Category getCategory(String id) {
        return categories.get(id);
    }

    public String getCategoryForMob(String mobInternalId) {
        // Returns null for unknown ids; null input becomes an empty string, which registerMobAlias
        // never indexes.
        return mobToCategoryIndex.get(normalizeMobId(mobInternalId));
    }

    public String getCanonicalMobId(String mobInternalId) {
        // Gives the mob id as spelled in the file; for a key Zombie, both zombie and
        // MINECRAFT:ZOMBIE map back to Zombie.
        return mobAliasToCanonicalId.get(normalizeMobId(mobInternalId));
    }

    public void putCategory(Category cat) {
        // If the id already exists, the category is replaced in place and keeps its position in
        // the ordered map.
        categories.put(cat.getId(), cat);
        // Entries of this category's earlier mobs go first, so a removed mob is not found here.
        mobToCategoryIndex.values().removeIf(cat.getId()::equals);
        // Removes aliases whose index entry was just deleted, so both maps keep the same key set.
        mobAliasToCanonicalId.keySet().retainAll(mobToCategoryIndex.keySet());
        for (String mobId : cat.getMobs().keySet()) {
            registerMobAlias(cat.getId(), mobId);
        }
    }

    // Registers the id itself plus its namespaced or un-namespaced variant
    private void registerMobAlias(String categoryId, String mobId) {
        // Example: custom:Ghoul is stored as custom:ghoul and adds ghoul only if no other mob
        // claimed it; a bare Zombie adds zombie and minecraft:zombie.
        String normalized = normalizeMobId(mobId);
        if (normalized.isEmpty()) return;

        // The exact form uses put, so it overrides a variant that another mob registered earlier.
        mobToCategoryIndex.put(normalized, categoryId);
        mobAliasToCanonicalId.put(normalized, mobId);

        if (normalized.contains(":")) {
            // Only the text after the first colon is kept, so a:b:c gives b:c.
            String localId = normalized.substring(normalized.indexOf(':') + 1);
            mobToCategoryIndex.putIfAbsent(localId, categoryId);
            mobAliasToCanonicalId.putIfAbsent(localId, mobId);
        } else {
            String vanillaId = "minecraft:" + normalized;
            mobToCategoryIndex.putIfAbsent(vanillaId, categoryId);
            mobAliasToCanonicalId.putIfAbsent(vanillaId, mobId);
        }
    }

    private String normalizeMobId(String mobId) {
        // Locale.ROOT keeps the lowercasing independent of the server's default locale.
        return mobId == null ? "" : mobId.trim().toLowerCase(Locale.ROOT);
    }
}
