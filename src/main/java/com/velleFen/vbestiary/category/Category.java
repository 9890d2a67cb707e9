/*
 * Holds one category's settings and its mobs, which are keyed by internal id and kept in insertion
 * order; CategoryManager fills it from one YAML file.
 */
package com.velleFen.vbestiary.category;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Category {

    private final String id;
    private String displayName;
    private List<String> lore = List.of();
    private boolean tooltip = true;
    private int line;
    private String permission;
    private boolean progression;
    /**
     * Keyed by MobEntry internal id exactly as given, so lookups through getMob are
     * case-sensitive; re-adding an id replaces the entry but keeps its position.
     */
    private final Map<String, MobEntry> mobs = new LinkedHashMap<>();

    public Category(String id) {
        this.id = id;
    }

    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public List<String> getLore() { return lore; }
    public boolean isTooltip() { return tooltip; }
    public int getLine() { return line; }
    public String getPermission() { return permission; }
    public boolean isProgression() { return progression; }
    /**
     * Returns the live map, so changes made through it bypass addMob but still show up in this
     * category.
     */
    public Map<String, MobEntry> getMobs() { return mobs; }

    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public void setLore(List<String> lore) {
        // Copies into an immutable list and turns null into an empty one, so later edits to the
        // caller's list never reach this category.
        this.lore = lore == null ? List.of() : List.copyOf(lore);
    }
    public void setTooltip(boolean tooltip) { this.tooltip = tooltip; }
    public void setLine(int line) { this.line = Math.max(0, line); }
    public void setPermission(String permission) { this.permission = permission; }
    public void setProgression(boolean progression) { this.progression = progression; }

    public void addMob(MobEntry mob) {
        mobs.put(mob.getInternalId(), mob);
    }

    public MobEntry getMob(String internalId) {
        return mobs.get(internalId);
    }
}
