package com.velleFen.vbestiary.color;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/**
 * Turns configured texts into components. A text may mix legacy "&" (or "§") codes, "&#rrggbb" hex
 * colours and MiniMessage tags: the first two become MiniMessage tags, and MiniMessage parses the
 * whole. A code only adds its colour or decoration, so "&l&0Title" is bold and black.
 */
public final class TextParser {
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final Pattern HEX_CODE = Pattern.compile("[&§]#([0-9a-fA-F]{6})");
    private static final Pattern LEGACY_CODE = Pattern.compile("[&§]([0-9a-fA-Fk-oK-OrR])");
    private static final Map<Character, String> LEGACY_TAGS = Map.ofEntries(
            Map.entry('0', "black"), Map.entry('1', "dark_blue"), Map.entry('2', "dark_green"),
            Map.entry('3', "dark_aqua"), Map.entry('4', "dark_red"), Map.entry('5', "dark_purple"),
            Map.entry('6', "gold"), Map.entry('7', "gray"), Map.entry('8', "dark_gray"),
            Map.entry('9', "blue"), Map.entry('a', "green"), Map.entry('b', "aqua"), Map.entry('c', "red"),
            Map.entry('d', "light_purple"), Map.entry('e', "yellow"), Map.entry('f', "white"),
            Map.entry('k', "obfuscated"), Map.entry('l', "bold"), Map.entry('m', "strikethrough"),
            Map.entry('n', "underlined"), Map.entry('o', "italic"), Map.entry('r', "reset"));

    private TextParser() {
    }

    public static Component parse(String text) {
        if (text == null || text.isEmpty()) return Component.empty();
        return MINI_MESSAGE.deserialize(toMiniMessage(text));
    }

    /**
     * The text in MiniMessage form. Example: "&l&0Title &#ff0000x" gives "<bold><black>Title <#ff0000>x".
     */
    public static String toMiniMessage(String text) {
        if (text == null) return "";
        Matcher matcher = LEGACY_CODE.matcher(HEX_CODE.matcher(text).replaceAll("<#$1>"));
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            char code = matcher.group(1).toLowerCase(Locale.ROOT).charAt(0);
            matcher.appendReplacement(result, "<" + LEGACY_TAGS.get(code) + ">");
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
