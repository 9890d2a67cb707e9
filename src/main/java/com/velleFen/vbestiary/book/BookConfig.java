/*
 * Loads the bestiary book's texts, button sounds and layout flags from book.yml in the plugin data
 * folder into fields that the getters return. Before parsing, load() renames old "*-label" stat
 * keys in the file on disk. If the file is missing, it installs localized defaults and falls back
 * to the bundled resource. Each value is read with a hard-coded default, and a newer key wins over
 * its older spelling. The layout flags come from the main plugin config. Fields stay null, and
 * statLabels empty, until load() succeeds; calling load() again overwrites them.
 */
package com.velleFen.vbestiary.book;

import com.velleFen.vbestiary.VBestiaryPlugin;
import com.velleFen.vbestiary.lang.LocalizedDefaultsManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class BookConfig {

    /**
     * Maps old stat label keys to their current stat keys. It is used both to rewrite the file and
     * to build statLabels, and lookups always use the lowercased key.
     */
    private static final Map<String, String> LEGACY_STAT_LABEL_KEYS = Map.of(
            "health-label", "health",
            "damage-label", "damage",
            "abilities-label", "abilities"
    );

    private final VBestiaryPlugin plugin;

    private String title;
    private String author;
    private String separator;
    private String tabStatsSelected;
    private String tabStatsUnselected;
    private String tabDescriptionSelected;
    private String tabDescriptionUnselected;
    private String tabLootSelected;
    private String tabLootUnselected;
    private String tabSeparator;
    private String indexNoCategories;
    private String indexCategoryLine;
    private String indexProgressFormat;
    private String mobListNoMobs;
    private String statsMobNameFormat;
    private String statsHealthLabel;
    private String statsDamageLabel;
    private String statsAbilitiesLabel;
    private String statsLevelLabel;
    /**
     * Stat key to label template, in the order the keys first appear under stats. It is empty
     * until load() runs and unmodifiable once built.
     */
    private Map<String, String> statLabels = Map.of();
    private String lootLineFormat;
    private String lootNoLoot;
    private String lootPreviousPageHover;
    private String lootNextPageHover;
    private String descriptionNoDescription;
    private String navigationBackLabel;
    private String navigationBackIndexHover;
    private String navigationBackListHover;
    private String navigationBackMobHover;
    private String navigationPreviousLabel;
    private String navigationNextLabel;
    private String navigationPreviousHover;
    private String navigationNextHover;
    private String navigationHomeLabel;
    private String navigationHomeHover;
    /**
     * These four flags are read from the plugin's main config, not from book.yml.
     */
    private boolean categoryMobListEnabled;
    private boolean homeButtonEnabled;
    private boolean infiniteMobNavigationEnabled;
    private boolean mobDetailsLayoutEnabled;
    private ButtonSound tabStatsSound;
    private ButtonSound tabDescriptionSound;
    private ButtonSound tabLootSound;
    private ButtonSound navigationBackSound;
    private ButtonSound navigationPreviousSound;
    private ButtonSound navigationNextSound;
    private ButtonSound navigationHomeSound;
    private ButtonSound categorySound;
    private ButtonSound mobListSound;
    private ButtonSound lootPreviousPageSound;
    private ButtonSound lootNextPageSound;

    public BookConfig(VBestiaryPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        File file = new File(plugin.getDataFolder(), "book.yml");
        YamlConfiguration yml;
        // Migration runs before parsing, so the parsed YAML already carries the renamed keys.
        if (file.exists()) {
            migrateLegacyStatLabelKeys(file);
            yml = YamlConfiguration.loadConfiguration(file);
        } else {
            // If this install did not create the file, the bundled book.yml resource is parsed
            // directly and nothing is written to disk or migrated.
            LocalizedDefaultsManager.installBook(plugin, plugin.getActiveLanguage(), false);
            if (file.exists()) {
                migrateLegacyStatLabelKeys(file);
                yml = YamlConfiguration.loadConfiguration(file);
            } else {
                InputStream is = plugin.getResource("book.yml");
                // Without a bundled resource, load() returns before assigning anything, so values
                // from an earlier load, or nulls on the first one, are kept.
                if (is == null) return;
                yml = YamlConfiguration.loadConfiguration(new InputStreamReader(is, StandardCharsets.UTF_8));
            }
        }

        title = yml.getString("title", "&l&0      • BESTIARY •");
        author = yml.getString("author", "vBestiary");
        separator = yml.getString("separator", "&8-------------------");

        // A plain string at tabs.stats or tabs.loot seeds both variants when neither the nested
        // nor the hyphenated keys exist; e.g. tabs.loot: DROPS gives selected "&lDROPS" and
        // unselected "DROPS".
        String legacyStats = yml.getString("tabs.stats", "STATS");
        String legacyLoot = yml.getString("tabs.loot", "LOOT");
        // Lookup order is tabs.stats.selected, then tabs.stats-selected, then the value derived
        // from tabs.stats; the other tab variants follow the same chain.
        tabStatsSelected = yml.getString("tabs.stats.selected", yml.getString("tabs.stats-selected", "&l" + legacyStats));
        tabStatsUnselected = yml.getString("tabs.stats.unselected", yml.getString("tabs.stats-unselected", legacyStats));
        tabDescriptionSelected = yml.getString("tabs.description.selected", "&lDESCRIPTION");
        tabDescriptionUnselected = yml.getString("tabs.description.unselected", "DESCRIPTION");
        tabLootSelected = yml.getString("tabs.loot.selected", yml.getString("tabs.loot-selected", "&l" + legacyLoot));
        tabLootUnselected = yml.getString("tabs.loot.unselected", yml.getString("tabs.loot-unselected", legacyLoot));
        tabSeparator = yml.getString("tabs.separator", " &8✦");

        indexNoCategories = yml.getString("index.no-categories", "&7No available chapters.");
        indexCategoryLine = yml.getString("index.category-line", "{category} {progress}");
        indexProgressFormat = yml.getString("index.progress-format", "&7({current}/{total})");

        mobListNoMobs = yml.getString("mob-list.no-mobs", "&7No discovered mobs.");

        statsMobNameFormat = yml.getString("stats.mob-name-format", "&l{name}");
        // The short key (stats.health) wins over the "-label" spelling; stats.level has no second
        // spelling.
        statsHealthLabel = yml.getString("stats.health", yml.getString("stats.health-label", "HP: {value}&c♥"));
        statsDamageLabel = yml.getString("stats.damage", yml.getString("stats.damage-label", "Damage: {value}&4✦"));
        statsAbilitiesLabel = yml.getString("stats.abilities", yml.getString("stats.abilities-label", "Abilities: {value}&5✸"));
        statsLevelLabel = yml.getString("stats.level", "Level: {value}");
        // Must come after the four stats fields above, because loadStatLabels falls back to them
        // when there is no stats section.
        statLabels = loadStatLabels(yml);

        lootLineFormat = yml.getString("loot.line-format", "{item} {amount} {chance}");
        lootNoLoot = yml.getString("loot.no-loot", "&7No registered drops.");
        lootPreviousPageHover = yml.getString("loot.previous-page-hover", "&7Previous loot page");
        lootNextPageHover = yml.getString("loot.next-page-hover", "&7Next loot page");

        descriptionNoDescription = yml.getString("description.no-description", "&7No description registered.");

        navigationBackLabel = yml.getString("navigation.back-label", "&c« Back");
        navigationBackIndexHover = yml.getString("navigation.back-index-hover", "Back to index");
        navigationBackListHover = yml.getString("navigation.back-list-hover", "Back to mob list");
        navigationBackMobHover = yml.getString("navigation.back-mob-hover", "Back to mob");
        navigationPreviousLabel = yml.getString("navigation.previous-label", "&8<<");
        navigationNextLabel = yml.getString("navigation.next-label", "&8>>");
        navigationPreviousHover = yml.getString("navigation.previous-hover", "&7Previous mob");
        navigationNextHover = yml.getString("navigation.next-hover", "&7Next mob");
        navigationHomeLabel = yml.getString("navigation.home-label", "&9⌂");
        navigationHomeHover = yml.getString("navigation.home-hover", "&7Back to categories");

        // Each button takes its sound from the given section; readButtonSound explains the
        // fallback chain and shows that volume and pitch are shared per section.
        tabStatsSound = readButtonSound(yml, "sounds.tabs", "stats_sound");
        tabDescriptionSound = readButtonSound(yml, "sounds.tabs", "description_sound");
        tabLootSound = readButtonSound(yml, "sounds.tabs", "loot_sound");
        navigationBackSound = readButtonSound(yml, "sounds.navigation", "back_sound");
        navigationPreviousSound = readButtonSound(yml, "sounds.navigation", "previous_sound");
        navigationNextSound = readButtonSound(yml, "sounds.navigation", "next_sound");
        navigationHomeSound = readButtonSound(yml, "sounds.navigation", "home_sound");
        categorySound = readButtonSound(yml, "sounds.categories", "category_sound");
        mobListSound = readButtonSound(yml, "sounds.mob-list", "mob_sound");
        // Loot page buttons fall back to the shared sounds.navigation.sound when sounds.loot names
        // no sound.
        lootPreviousPageSound = readButtonSound(yml, "sounds.loot", "previous_page_sound", "sounds.navigation");
        lootNextPageSound = readButtonSound(yml, "sounds.loot", "next_page_sound", "sounds.navigation");

        categoryMobListEnabled = plugin.getConfig().getBoolean("category-mob-list-enabled", true);
        homeButtonEnabled = plugin.getConfig().getBoolean("home-button-enabled", true);
        infiniteMobNavigationEnabled = plugin.getConfig().getBoolean("infinite-mob-navigation-enabled", true);
        mobDetailsLayoutEnabled = plugin.getConfig().getBoolean("mob-details-layout-enabled", false);
    }

    /**
     * Passing the same path as the fallback path turns off the cross-section fallback.
     */
    private ButtonSound readButtonSound(YamlConfiguration yml, String path, String key) {
        return readButtonSound(yml, path, key, path);
    }

    /**
     * Without a stats section, the map holds only the four fixed labels. With one, it holds every
     * scalar key found there, lowercased and with old names mapped, so a stat missing from the
     * file gets no entry at all. E.g. health-label: "Life" and health: "HP" in either order both
     * yield health = "HP".
     */
    private Map<String, String> loadStatLabels(YamlConfiguration yml) {
        ConfigurationSection section = yml.getConfigurationSection("stats");
        LinkedHashMap<String, String> labels = new LinkedHashMap<>();
        if (section == null) {
            labels.put("health", statsHealthLabel);
            labels.put("damage", statsDamageLabel);
            labels.put("abilities", statsAbilitiesLabel);
            labels.put("level", statsLevelLabel);
            return Collections.unmodifiableMap(labels);
        }

        for (String labelKey : section.getKeys(false)) {
            // mob-name-format is a name template, not a stat label, and nested sections hold no
            // label text, so both are skipped.
            if ("mob-name-format".equalsIgnoreCase(labelKey) || section.isConfigurationSection(labelKey)) continue;

            String label = section.getString(labelKey);
            if (label == null) continue;

            // Matching is case-insensitive: "Damage-Label" becomes "damage-label" and then maps to
            // "damage".
            String normalizedLabelKey = labelKey.toLowerCase(Locale.ROOT);
            String statKey = LEGACY_STAT_LABEL_KEYS.getOrDefault(normalizedLabelKey, normalizedLabelKey);
            // Legacy keys never override a label already set under the new key
            if (LEGACY_STAT_LABEL_KEYS.containsKey(normalizedLabelKey)) {
                labels.putIfAbsent(statKey, label);
            } else {
                labels.put(statKey, label);
            }
        }
        return Collections.unmodifiableMap(labels);
    }

    /**
     * Rewrites legacy "*-label" keys inside the top-level stats section of the file;
     * a legacy line is dropped when its new key is already present.
     */
    private void migrateLegacyStatLabelKeys(File file) {
        try {
            // The edit works on raw lines, not parsed YAML, so only key names change and every
            // other line is written back as it was.
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            int statsStart = findStatsSectionStart(lines);
            // With no top-level block header named stats, there is nothing to migrate and the file
            // is left alone.
            if (statsStart < 0) return;

            int statsEnd = findSectionEnd(lines, statsStart + 1);
            // The first pass records every indented key in the section, nested ones included, so
            // the second pass knows whether the new name is already taken.
            Set<String> existingKeys = new HashSet<>();
            for (int i = statsStart + 1; i < statsEnd; i++) {
                String key = extractIndentedKey(lines.get(i));
                if (key != null) {
                    existingKeys.add(key.toLowerCase(Locale.ROOT));
                }
            }

            boolean changed = false;
            List<String> migrated = new ArrayList<>(lines.size());
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                // Only lines strictly between the header and the section end are candidates; all
                // other lines are copied unchanged.
                if (i > statsStart && i < statsEnd) {
                    String key = extractIndentedKey(line);
                    String normalizedKey = key == null ? "" : key.toLowerCase(Locale.ROOT);
                    String replacement = LEGACY_STAT_LABEL_KEYS.get(normalizedKey);
                    if (replacement != null) {
                        // changed is set even when the line is only dropped, so a file holding
                        // both health and health-label is rewritten without the health-label line.
                        changed = true;
                        if (existingKeys.contains(replacement)) continue;

                        line = replaceYamlKey(line, key, replacement);
                        // Recording the new name means a second old line for the same stat is
                        // dropped rather than producing a duplicate key.
                        existingKeys.add(replacement);
                    }
                }
                migrated.add(line);
            }

            // The file is written only when a key was renamed or dropped.
            if (changed) {
                Files.write(file.toPath(), migrated, StandardCharsets.UTF_8);
                plugin.getLogger().info("Migrated legacy STATS label keys in book.yml.");
            }
        } catch (IOException e) {
            // On an I/O failure, loading continues with the unmigrated file; the fallback reads in
            // load() still honor the old keys.
            plugin.getLogger().warning("Could not migrate legacy STATS label keys in book.yml: " + e.getMessage());
        }
    }

    /**
     * Returns the index of the first unindented line that opens a block, either "stats:" alone or
     * followed by a comment, or -1 if there is none. "stats: x" is an inline value, not a section,
     * and is skipped.
     */
    private int findStatsSectionStart(List<String> lines) {
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.isEmpty() || Character.isWhitespace(line.charAt(0))) continue;

            String trimmed = line.trim();
            if (!trimmed.startsWith("stats:")) continue;

            String remainder = trimmed.substring("stats:".length()).trim();
            if (remainder.isEmpty() || remainder.startsWith("#")) return i;
        }
        return -1;
    }

    /**
     * Returns the index of the next unindented line that is neither blank nor a comment, or
     * lines.size() when the section runs to the end of the file. Blank and comment lines never end
     * the section, even at column 0.
     */
    private int findSectionEnd(List<String> lines, int start) {
        for (int i = start; i < lines.size(); i++) {
            String line = lines.get(i);
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            // charAt(0) cannot fail here, because a non-empty trimmed line implies a non-empty
            // line.
            if (!Character.isWhitespace(line.charAt(0))) return i;
        }
        return lines.size();
    }

    /**
     * Returns the text before the first colon of an indented line, e.g. "  health-label: 'HP'"
     * gives "health-label". It returns null for unindented, blank or comment lines, and for lines
     * where nothing precedes a colon.
     */
    private String extractIndentedKey(String line) {
        if (line == null || line.isEmpty() || !Character.isWhitespace(line.charAt(0))) return null;

        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) return null;

        int separator = trimmed.indexOf(':');
        if (separator <= 0) return null;

        return trimmed.substring(0, separator).trim();
    }

    private String replaceYamlKey(String line, String oldKey, String newKey) {
        // The first occurrence is always the key itself, since the key begins at the first
        // non-space character, so indentation and value stay untouched; e.g. "  damage-label: X"
        // becomes "  damage: X".
        int keyStart = line.indexOf(oldKey);
        return line.substring(0, keyStart) + newKey + line.substring(keyStart + oldKey.length());
    }

    /**
     * The sound is resolved in this order: path.key, then path.key with hyphens, then path.sound,
     * then legacyPath.sound when it differs from path, else "". Volume and pitch always come from
     * path and default to 1.0. E.g. with an empty sounds.loot and sounds.navigation.sound: S, the
     * loot page sound is S at volume 1.0.
     */
    private ButtonSound readButtonSound(YamlConfiguration yml, String path, String key, String legacyPath) {
        String legacySound = path.equals(legacyPath) ? "" : yml.getString(legacyPath + ".sound", "");
        String sound = yml.getString(path + "." + key,
                yml.getString(path + "." + key.replace("_", "-"),
                        yml.getString(path + ".sound", legacySound)));
        return new ButtonSound(
                sound,
                (float) yml.getDouble(path + ".volume", 1.0D),
                (float) yml.getDouble(path + ".pitch", 1.0D)
        );
    }

    public String getTitle() { return title; }
    public String getAuthor() { return author; }
    public String getSeparator() { return separator; }
    public String getTabStatsSelected() { return tabStatsSelected; }
    public String getTabStatsUnselected() { return tabStatsUnselected; }
    public String getTabDescriptionSelected() { return tabDescriptionSelected; }
    public String getTabDescriptionUnselected() { return tabDescriptionUnselected; }
    public String getTabLootSelected() { return tabLootSelected; }
    public String getTabLootUnselected() { return tabLootUnselected; }
    public String getTabSeparator() { return tabSeparator; }
    public String getIndexNoCategories() { return indexNoCategories; }
    public String getIndexCategoryLine() { return indexCategoryLine; }
    public String getIndexProgressFormat() { return indexProgressFormat; }
    public String getMobListNoMobs() { return mobListNoMobs; }
    public String getStatsMobNameFormat() { return statsMobNameFormat; }
    public String getStatsHealthLabel() { return statsHealthLabel; }
    public String getStatsDamageLabel() { return statsDamageLabel; }
    public String getStatsAbilitiesLabel() { return statsAbilitiesLabel; }
    public String getStatsLevelLabel() { return statsLevelLabel; }
    public Map<String, String> getStatLabels() { return statLabels; }
    public String getLootLineFormat() { return lootLineFormat; }
    public String getLootNoLoot() { return lootNoLoot; }
    public String getLootPreviousPageHover() { return lootPreviousPageHover; }
    public String getLootNextPageHover() { return lootNextPageHover; }
    public String getDescriptionNoDescription() { return descriptionNoDescription; }
    public String getNavigationBackLabel() { return navigationBackLabel; }
    public String getNavigationBackIndexHover() { return navigationBackIndexHover; }
    public String getNavigationBackListHover() { return navigationBackListHover; }
    public String getNavigationBackMobHover() { return navigationBackMobHover; }
    public String getNavigationPreviousLabel() { return navigationPreviousLabel; }
    public String getNavigationNextLabel() { return navigationNextLabel; }
    public String getNavigationPreviousHover() { return navigationPreviousHover; }
    public String getNavigationNextHover() { return navigationNextHover; }
    public String getNavigationHomeLabel() { return navigationHomeLabel; }
    public String getNavigationHomeHover() { return navigationHomeHover; }
    public ButtonSound getTabStatsSound() { return tabStatsSound; }
    public ButtonSound getTabDescriptionSound() { return tabDescriptionSound; }
    public ButtonSound getTabLootSound() { return tabLootSound; }
    public ButtonSound getNavigationBackSound() { return navigationBackSound; }
    public ButtonSound getNavigationPreviousSound() { return navigationPreviousSound; }
    public ButtonSound getNavigationNextSound() { return navigationNextSound; }
    public ButtonSound getNavigationHomeSound() { return navigationHomeSound; }
    public ButtonSound getCategorySound() { return categorySound; }
    public ButtonSound getMobListSound() { return mobListSound; }
    public ButtonSound getLootPreviousPageSound() { return lootPreviousPageSound; }
    public ButtonSound getLootNextPageSound() { return lootNextPageSound; }
    public boolean isCategoryMobListEnabled() { return categoryMobListEnabled; }
    public boolean isHomeButtonEnabled() { return homeButtonEnabled; }
    public boolean isInfiniteMobNavigationEnabled() { return infiniteMobNavigationEnabled; }
    /**
     * The details layout counts as enabled only while the category mob list is also enabled.
     */
    public boolean isMobDetailsLayoutEnabled() { return mobDetailsLayoutEnabled && categoryMobListEnabled; }

    public record ButtonSound(String sound, float volume, float pitch) {
        public boolean canPlay() {
            // A blank sound, such as the "" default when nothing is configured, means the button
            // plays nothing.
            return sound != null && !sound.isBlank();
        }
    }
}
