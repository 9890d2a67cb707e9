/*
 * Imports mobs from a MythicMobs YAML file into bestiary categories. A whole file can become one
 * category named after the file, or a single mob can be appended to an existing or new category.
 * The file is located under the MythicMobs data folder, first by direct paths and then by
 * searching mobs folders. Each top-level section becomes a mob entry with display name, health,
 * damage and parsed drops. The resulting category is written to categories/<id>.yml off the main
 * thread and registered with the category manager.
 */
package com.velleFen.vbestiary.importer;

import com.velleFen.vbestiary.VBestiaryPlugin;
import com.velleFen.vbestiary.category.Category;
import com.velleFen.vbestiary.category.LootEntry;
import com.velleFen.vbestiary.category.MobEntry;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class MythicMobsImporter {

    private final VBestiaryPlugin plugin;

    public MythicMobsImporter(VBestiaryPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns -1 when the file cannot be found; otherwise it returns the number of mob sections
     * imported. For example, "mobs/Bosses.yml" fills a category with id Bosses.
     */
    public int importFile(String fileName) {
        File mmFile = getMythicMobsFile(fileName);
        if (mmFile == null || !mmFile.exists()) return -1;

        YamlConfiguration yml = YamlConfiguration.loadConfiguration(mmFile);
        String categoryId = getCategoryIdFromFileName(fileName);

        // The category is always built from scratch with fixed defaults, and saving it overwrites
        // any existing categories/<id>.yml.
        Category cat = new Category(categoryId);
        cat.setDisplayName(categoryId);
        cat.setLore(List.of());
        cat.setTooltip(true);
        cat.setLine(0);
        cat.setPermission("");
        cat.setProgression(false);

        int count = 0;
        // Only top-level keys are read; keys whose value is not a section are skipped and not
        // counted.
        for (String key : yml.getKeys(false)) {
            ConfigurationSection sec = yml.getConfigurationSection(key);
            if (sec == null) continue;

            cat.addMob(parseMythicMob(key, sec));
            count++;
        }

        // A file with no mob sections returns 0 without writing or registering anything.
        if (count > 0) {
            saveCategory(cat);
            plugin.getCategoryManager().putCategory(cat);
        }

        return count;
    }

    /**
     * Returns false when the file is missing or mobName is not a section in it. Bukkit reads a
     * dotted name as a nested path.
     */
    public boolean importMob(String mobName, String fileName, String categoryId) {
        File mmFile = getMythicMobsFile(fileName);
        if (mmFile == null || !mmFile.exists()) return false;

        YamlConfiguration yml = YamlConfiguration.loadConfiguration(mmFile);
        ConfigurationSection sec = yml.getConfigurationSection(mobName);
        if (sec == null) return false;

        MobEntry mob = parseMythicMob(mobName, sec);

        // An existing category keeps its settings and other mobs; a new one gets the same defaults
        // that importFile uses.
        Category cat = plugin.getCategoryManager().getCategory(categoryId);
        if (cat == null) {
            cat = new Category(categoryId);
            cat.setDisplayName(categoryId);
            cat.setLore(List.of());
            cat.setTooltip(true);
            cat.setLine(0);
            cat.setPermission("");
            cat.setProgression(false);
        }

        cat.addMob(mob);
        // The whole category is saved again, so earlier mobs stay in its file.
        saveCategory(cat);
        plugin.getCategoryManager().putCategory(cat);
        return true;
    }

    /**
     * A missing Display falls back to the section key, and missing Health or Damage become 0. A
     * missing Drops list reaches the parser as an empty list.
     */
    private MobEntry parseMythicMob(String key, ConfigurationSection sec) {
        MobEntry mob = new MobEntry(key);

        String display = sec.getString("Display");
        mob.setDisplayName(display != null ? display : key);

        mob.setLore(List.of());
        mob.setImage("");

        mob.setHealth(sec.getDouble("Health", 0));
        mob.setDamage(sec.getDouble("Damage", 0));

        mob.setAbilities(0);
        mob.setLevel(0);

        mob.setLoot(DropParser.parse(sec.getStringList("Drops"), plugin.getLogger()));

        return mob;
    }

    private File getMythicMobsFile(String fileName) {
        Plugin mmPlugin = Bukkit.getPluginManager().getPlugin("MythicMobs");
        // Returns null when MythicMobs is not installed or the name is blank, so callers treat
        // both cases as "file not found".
        if (mmPlugin == null || fileName == null || fileName.isBlank()) return null;

        File mmFolder = mmPlugin.getDataFolder();
        // For example, "Bosses" is looked up as "Bosses.yml".
        String requested = ensureYamlExtension(fileName.trim());

        // The name may carry subfolders, such as "mobs/undead/Bosses.yml", which is tried relative
        // to the data folder first and then to packs.
        File explicitPath = new File(mmFolder, requested);
        if (explicitPath.isFile()) {
            return explicitPath;
        }

        File packsFolder = findChildDirectory(mmFolder, "packs");
        if (packsFolder != null) {
            File explicitPackPath = new File(packsFolder, requested);
            if (explicitPackPath.isFile()) {
                return explicitPackPath;
            }
        }

        File mobsFolder = findChildDirectory(mmFolder, "mobs");
        // Searching the mobs folder matches by file name only and ignores case; a missing folder
        // simply gives null.
        File found = findYamlFile(mobsFolder, requested);
        if (found != null) {
            return found;
        }

        if (packsFolder == null) {
            return null;
        }

        File[] packs = packsFolder.listFiles(File::isDirectory);
        if (packs == null) return null;

        // Packs are visited in case-insensitive name order, so when two packs hold the same file
        // name the alphabetically first one wins.
        Arrays.sort(packs, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        for (File pack : packs) {
            File packMobsFolder = findChildDirectory(pack, "mobs");
            found = findYamlFile(packMobsFolder, requested);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    private String ensureYamlExtension(String fileName) {
        String lower = fileName.toLowerCase();
        // The check ignores case, so "Boss.YML" is kept as is rather than becoming "Boss.YML.yml".
        if (lower.endsWith(".yml") || lower.endsWith(".yaml")) {
            return fileName;
        }
        return fileName + ".yml";
    }

    private File findChildDirectory(File parent, String directoryName) {
        // A missing or unreadable parent gives null; names are compared ignoring case.
        if (parent == null || !parent.isDirectory()) return null;

        File[] children = parent.listFiles(File::isDirectory);
        if (children == null) return null;

        for (File child : children) {
            if (child.getName().equalsIgnoreCase(directoryName)) {
                return child;
            }
        }

        return null;
    }

    private File findYamlFile(File directory, String requested) {
        if (directory == null || !directory.isDirectory()) return null;

        // Only the last path segment is compared, so any folders given in the request are ignored
        // during this search.
        String requestedName = getSimpleFileName(requested);
        File[] children = directory.listFiles();
        if (children == null) return null;

        // Sorting makes the result stable across platforms, since listFiles returns entries in no
        // guaranteed order.
        Arrays.sort(children, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));

        // Files directly in this folder are checked before any subfolder is entered, so a shallow
        // match beats a deeper one.
        for (File child : children) {
            if (child.isFile() && child.getName().equalsIgnoreCase(requestedName)) {
                return child;
            }
        }

        for (File child : children) {
            if (child.isDirectory()) {
                File found = findYamlFile(child, requestedName);
                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }

    private String getSimpleFileName(String path) {
        // Backslashes are normalised first, so "sub\boss.yml" and "sub/boss.yml" both give
        // "boss.yml".
        String normalized = path.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        return slash >= 0 ? normalized.substring(slash + 1) : normalized;
    }

    private String getCategoryIdFromFileName(String fileName) {
        String simpleName = getSimpleFileName(fileName.trim());
        // The extension check ignores case but keeps the name's case. For example,
        // "mobs/Undead.YAML" gives "Undead".
        String lower = simpleName.toLowerCase();
        if (lower.endsWith(".yml")) {
            return simpleName.substring(0, simpleName.length() - 4);
        }
        if (lower.endsWith(".yaml")) {
            return simpleName.substring(0, simpleName.length() - 5);
        }
        return simpleName;
    }

    private void saveCategory(Category cat) {
        // The YAML is built on the calling thread, so the snapshot reflects the category at call
        // time; only the disk write runs asynchronously.
        YamlConfiguration yml = buildCategoryYml(cat);
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            File dir = new File(plugin.getDataFolder(), "categories");
            if (!dir.exists()) dir.mkdirs();
            File file = new File(dir, cat.getId() + ".yml");
            try {
                yml.save(file);
            } catch (IOException e) {
                // A failed write is only logged; the category stays registered in memory.
                plugin.getLogger().severe("Failed to save category file: " + e.getMessage());
            }
        });
    }

    private YamlConfiguration buildCategoryYml(Category cat) {
        YamlConfiguration yml = new YamlConfiguration();
        yml.set("display-name", cat.getDisplayName());
        yml.set("lore", cat.getLore() == null ? List.of() : cat.getLore());
        yml.set("tooltip", cat.isTooltip());
        yml.set("line", cat.getLine());
        yml.set("permission", cat.getPermission() == null ? "" : cat.getPermission());
        yml.set("progression", cat.isProgression());

        for (Map.Entry<String, MobEntry> entry : cat.getMobs().entrySet()) {
            String prefix = "mobs." + entry.getKey();
            MobEntry mob = entry.getValue();
            yml.set(prefix + ".display-name", mob.getDisplayName());
            yml.set(prefix + ".lore", mob.getLore() == null ? List.of() : mob.getLore());
            yml.set(prefix + ".image", mob.getImage() == null ? "" : mob.getImage());

            // Stats go under mobs.<id>.stats.<name> with their values written as they are.
            for (Map.Entry<String, Object> stat : mob.getStats().entrySet()) {
                yml.set(prefix + ".stats." + stat.getKey(), stat.getValue());
            }

            // Loot is keyed by a 1-based position. For example, a mob's first drop lands at
            // mobs.<id>.loot.1.material.
            int lootIndex = 1;
            if (mob.getLoot() != null) {
                for (LootEntry loot : mob.getLoot()) {
                    yml.set(prefix + ".loot." + lootIndex + ".material", loot.getMaterial());
                    yml.set(prefix + ".loot." + lootIndex + ".image", loot.getImage() == null ? "" : loot.getImage());
                    // A null amount is written as an empty string; the chance is written as it is.
                    yml.set(prefix + ".loot." + lootIndex + ".amount", loot.getAmount() == null ? "" : loot.getAmount());
                    yml.set(prefix + ".loot." + lootIndex + ".chance", loot.getChance());
                    lootIndex++;
                }
            }
        }

        return yml;
    }
}
