/*
 * Immutable record of one loot line for a mob, with material, image, amount and chance kept as the
 * strings read from the category file and defaults supplied by CategoryManager.
 */
package com.velleFen.vbestiary.category;

public class LootEntry {

    private final String material;
    private final String image;
    private final String amount;
    private final String chance;

    public LootEntry(String material, String image, String amount, String chance) {
        this.material = material;
        this.image = image;
        this.amount = amount;
        this.chance = chance;
    }

    public String getMaterial() { return material; }
    public String getImage() { return image; }
    public String getAmount() { return amount; }
    public String getChance() { return chance; }
}
