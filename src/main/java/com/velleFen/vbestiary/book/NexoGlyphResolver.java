/*
 * Renders Nexo glyph and shift tags into Adventure components by passing them to MiniMessage
 * together with the tag resolvers Nexo exposes, which are found through reflection on first use.
 * deserializeText parses the whole string with those resolvers after converting it with
 * TextParser. deserializeVisual parses only the tag spans and sends every other span through a
 * legacy serializer. Both return the fallback's result when no such tag is present, when Nexo is
 * not enabled, when setup failed or when the call throws, and clearCache makes the next call load
 * again.
 */
package com.velleFen.vbestiary.book;

import com.velleFen.vbestiary.VBestiaryPlugin;
import com.velleFen.vbestiary.color.TextParser;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class NexoGlyphResolver {
    private static final Pattern NEXO_TAG_PATTERN = Pattern.compile("<(?:glyph|shift):[^>]+>", Pattern.CASE_INSENSITIVE);
    private final VBestiaryPlugin plugin;

    /**
     * Set once load has run, even if it failed, so setup is attempted once per clearCache.
     */
    private boolean initialized;
    private boolean available;
    private Object miniMessage;
    private Method deserializeMethod;
    private Object resolverArray;

    public NexoGlyphResolver(VBestiaryPlugin plugin) {
        this.plugin = plugin;
    }

    public void clearCache() {
        initialized = false;
        available = false;
        miniMessage = null;
        deserializeMethod = null;
        resolverArray = null;
    }

    public Component deserializeText(String text, Function<String, Component> fallback) {
        if (text == null || text.isEmpty())
            return Component.empty();
        if (!NEXO_TAG_PATTERN.matcher(text).find() || !isAvailable())
            return fallback.apply(text);
        try {
            // MiniMessage is looked up by name through this class's loader, so the result is cast
            // directly to Component.
            return (Component) deserializeMethod.invoke(miniMessage, TextParser.toMiniMessage(text), resolverArray);
        } catch (Exception ignored) {
            return fallback.apply(text);
        }
    }

    public Component deserializeVisual(String text, LegacyComponentSerializer fallback) {
        if (text == null || text.isEmpty())
            return Component.empty();
        if (!NEXO_TAG_PATTERN.matcher(text).find() || !isAvailable())
            return fallback.deserialize(text);

        Matcher matcher = NEXO_TAG_PATTERN.matcher(text);
        Component result = Component.empty();
        int last = 0;
        // For "HP <glyph:heart>!", "HP " and "!" go through the legacy serializer and
        // "<glyph:heart>" goes through MiniMessage. Empty gaps between adjacent tags are skipped.
        while (matcher.find()) {
            if (matcher.start() > last)
                result = result.append(fallback.deserialize(text.substring(last, matcher.start())));
            result = result.append(deserializeNexoTag(matcher.group(), fallback));
            last = matcher.end();
        }
        if (last < text.length())
            result = result.append(fallback.deserialize(text.substring(last)));
        return result;
    }

    private Component deserializeNexoTag(String tag, LegacyComponentSerializer fallback) {
        try {
            // The raw tag text is parsed without TextParser conversion. On failure, the legacy
            // fallback parses the tag text instead.
            return (Component) deserializeMethod.invoke(miniMessage, tag, resolverArray);
        } catch (Exception ignored) {
            return fallback.deserialize(tag);
        }
    }

    private boolean isAvailable() {
        if (!initialized)
            load();
        return available;
    }

    // Loads Nexo's glyph and shift tag resolvers reflectively.
    private void load() {
        initialized = true;
        available = false;
        if (!plugin.getServer().getPluginManager().isPluginEnabled("Nexo"))
            return;
        try {
            // Each resolver is added independently, so a missing tag class leaves the other
            // resolver usable. With neither present, available stays false.
            List<Object> resolvers = new ArrayList<>();
            addNexoResolver(resolvers, "com.nexomc.nexo.glyphs.GlyphTag");
            addNexoResolver(resolvers, "com.nexomc.nexo.glyphs.ShiftTag");
            if (resolvers.isEmpty())
                return;

            Class<?> miniMessageClass = Class.forName("net.kyori.adventure.text.minimessage.MiniMessage");
            miniMessage = miniMessageClass.getMethod("miniMessage").invoke(null);
            Class<?> resolverClass = Class.forName("net.kyori.adventure.text.minimessage.tag.resolver.TagResolver");
            // Sized to the resolvers found, and typed as TagResolver[] so that getMethod matches
            // the deserialize(String, TagResolver[]) overload.
            resolverArray = Array.newInstance(resolverClass, resolvers.size());
            for (int i = 0; i < resolvers.size(); i++) {
                Array.set(resolverArray, i, resolvers.get(i));
            }
            deserializeMethod = miniMessage.getClass().getMethod(
                    "deserialize", String.class, resolverArray.getClass());
            available = true;
        } catch (ReflectiveOperationException | LinkageError ignored) {
            available = false;
        }
    }

    private void addNexoResolver(List<Object> resolvers, String className) {
        try {
            Class<?> tagClass = Class.forName(className);
            Object tag = tagClass.getField("INSTANCE").get(null);
            // The resolver comes from the singleton's getRESOLVER getter. A null result is
            // skipped.
            Object resolver = tagClass.getMethod("getRESOLVER").invoke(tag);
            if (resolver != null)
                resolvers.add(resolver);
        } catch (ReflectiveOperationException | LinkageError ignored) {
        }
    }
}
