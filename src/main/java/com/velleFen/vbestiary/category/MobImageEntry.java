/*
 * Pairs one mob image with its optional sound; null values are stored as empty strings, so the
 * getters never return null.
 */
package com.velleFen.vbestiary.category;

public class MobImageEntry {

    private final String image;
    private final String sound;

    public MobImageEntry(String image, String sound) {
        this.image = image == null ? "" : image;
        this.sound = sound == null ? "" : sound;
    }

    public String getImage() { return image; }
    public String getSound() { return sound; }
}
