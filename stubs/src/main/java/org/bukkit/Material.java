// Stand-in for the Paper API: a part of the vanilla item list (mob drops and common items), enough for loot.
package org.bukkit;

import java.util.Locale;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.key.Keyed;

public enum Material implements Keyed {
    AIR, AMETHYST_SHARD, APPLE, ARROW, BAMBOO, BEEF, BLAZE_POWDER, BLAZE_ROD, BONE, BONE_MEAL, BOOK, BOW, BREAD,
    BREEZE_ROD, BUCKET, CARROT, CHAINMAIL_CHESTPLATE, CHICKEN, COAL, COBBLESTONE, COD, COOKED_BEEF, COOKED_CHICKEN,
    COOKED_MUTTON, COOKED_PORKCHOP, COPPER_INGOT, CROSSBOW, DIAMOND, DIAMOND_SWORD, DIRT, DRAGON_BREATH, DRAGON_EGG,
    ECHO_SHARD, EGG, ELYTRA, EMERALD, ENCHANTED_BOOK, ENDER_EYE, ENDER_PEARL, EXPERIENCE_BOTTLE, FEATHER,
    FERMENTED_SPIDER_EYE, FISHING_ROD, FLINT, GHAST_TEAR, GLASS_BOTTLE, GLOW_INK_SAC, GLOWSTONE_DUST, GOLD_INGOT,
    GOLD_NUGGET, GOLDEN_APPLE, GOLDEN_SWORD, GUNPOWDER, HEART_OF_THE_SEA, HONEYCOMB, INK_SAC, IRON_AXE, IRON_INGOT,
    IRON_NUGGET, IRON_SWORD, LAPIS_LAZULI, LEATHER, MAGMA_CREAM, MUSIC_DISC_13, MUTTON, NAME_TAG, NAUTILUS_SHELL,
    NETHER_STAR, NETHERITE_INGOT, OAK_LOG, PAPER, PHANTOM_MEMBRANE, PLAYER_HEAD, POISONOUS_POTATO, PORKCHOP, POTATO,
    POTION, PRISMARINE_CRYSTALS, PRISMARINE_SHARD, PUFFERFISH, RABBIT, RABBIT_FOOT, RABBIT_HIDE, REDSTONE,
    ROTTEN_FLESH, SADDLE, SALMON, SCUTE, SHIELD, SHULKER_SHELL, SKELETON_SKULL, SLIME_BALL, SNOWBALL, SPIDER_EYE,
    STICK, STONE, STRING, SUGAR, TOTEM_OF_UNDYING, TRIDENT, TROPICAL_FISH, TURTLE_SCUTE, WHEAT, WHITE_WOOL,
    WITHER_ROSE, WITHER_SKELETON_SKULL, ZOMBIE_HEAD;

    /**
     * As documented: the "minecraft:" namespace is stripped, the rest is upper-cased, then stripped
     * of special characters; null when no constant matches.
     */
    public static Material matchMaterial(String name) {
        String key = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        key = key.toUpperCase(Locale.ENGLISH).replaceAll("\\s+", "_").replaceAll("\\W", "");
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public Key key() {
        return Key.key(Key.MINECRAFT_NAMESPACE, name().toLowerCase(Locale.ROOT));
    }
}
