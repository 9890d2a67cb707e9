/*
 * Holds one mob's display data, loot and stats. The stats map mirrors the typed fields health,
 * damage, abilities and level: their setters write both, and setStat writes the map and parses
 * those keys back into the fields, so either path keeps them in step. Stat keys are trimmed and
 * lowercased on write and on read.
 */
package com.velleFen.vbestiary.category;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MobEntry {

    private final String internalId;
    private String displayName;
    private String image;
    private List<MobImageEntry> images;
    private double health;
    private double damage;
    private int abilities;
    private int level;
    /**
     * Maps lowercase stat keys to raw values in insertion order, so the four seeded keys come
     * first.
     */
    private final Map<String, Object> stats = new LinkedHashMap<>();
    private List<LootEntry> loot;
    private List<String> lore;

    public MobEntry(String internalId) {
        this.internalId = internalId;
        setHealth(0);
        setDamage(0);
        setAbilities(0);
        // Seeding through the setters puts all four keys into the map before any other stat is
        // added.
        setLevel(0);
    }

    public String getInternalId() { return internalId; }
    public String getDisplayName() { return displayName; }
    public String getImage() { return image; }
    /**
     * Null images read as an empty list; loot and lore have no such guard and stay null until set.
     */
    public List<MobImageEntry> getImages() { return images == null ? List.of() : images; }
    public double getHealth() { return health; }
    public double getDamage() { return damage; }
    public int getAbilities() { return abilities; }
    public int getLevel() { return level; }
    /**
     * Read-only view; writes must go through the setters so the typed fields stay in sync.
     */
    public Map<String, Object> getStats() { return Collections.unmodifiableMap(stats); }
    public Object getStat(String key) { return stats.get(normalizeStatKey(key)); }
    public List<LootEntry> getLoot() { return loot; }
    public List<String> getLore() { return lore; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public void setImage(String image) { this.image = image; }
    public void setImages(List<MobImageEntry> images) { this.images = images; }

    public void setHealth(double health) {
        this.health = health;
        stats.put("health", health);
    }

    public void setDamage(double damage) {
        this.damage = damage;
        stats.put("damage", damage);
    }

    public void setAbilities(int abilities) {
        this.abilities = abilities;
        stats.put("abilities", abilities);
    }

    public void setLevel(int level) {
        this.level = level;
        stats.put("level", level);
    }

    public void setStat(String key, Object value) {
        String normalizedKey = normalizeStatKey(key);
        // Empty keys and null values are ignored, leaving both the map and the fields unchanged.
        if (normalizedKey.isEmpty() || value == null) return;

        stats.put(normalizedKey, value);
        // Keep the typed fields in sync with the well-known stat keys
        switch (normalizedKey) {
            // Example: setStat(" Level ", "7") stores "7" under level and sets the field to 7; a
            // value like abc keeps the previous number in the field while the map holds abc.
            case "health" -> health = asDouble(value, health);
            case "damage" -> damage = asDouble(value, damage);
            case "abilities" -> abilities = asInt(value, abilities);
            case "level" -> level = asInt(value, level);
            default -> {}
        }
    }

    public void setLoot(List<LootEntry> loot) { this.loot = loot; }
    public void setLore(List<String> lore) { this.lore = lore; }

    private String normalizeStatKey(String key) {
        return key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
    }

    private double asDouble(Object value, double fallback) {
        if (value instanceof Number number) return number.doubleValue();
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private int asInt(Object value, int fallback) {
        // Numbers are truncated, so 3.9 gives 3, but the string 3.9 fails parseInt and keeps the
        // fallback.
        if (value instanceof Number number) return number.intValue();
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }
}
