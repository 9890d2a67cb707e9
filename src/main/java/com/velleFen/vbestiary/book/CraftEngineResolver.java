/*
 * Turns text that contains CraftEngine image or shift tags into Adventure components by calling
 * CraftEngine's own MiniMessage class through reflection, and hands all other text to a parser the
 * caller supplies. deserialize decides on each call whether CraftEngine is needed. The first call
 * that needs it triggers load, which finds the two tag singletons, the MiniMessage instance, its
 * deserialize overload and a component-to-MiniMessage converter, and stores them in fields.
 * CraftEngine's component is serialized back to a MiniMessage string and reparsed with TextParser,
 * so callers always receive a Component built by TextParser. clearCache resets this state so that
 * the next call loads again.
 */
package com.velleFen.vbestiary.book;

import com.velleFen.vbestiary.VBestiaryPlugin;
import com.velleFen.vbestiary.color.TextParser;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;

public final class CraftEngineResolver {
    private static final Pattern IMAGE_TAG_PATTERN = Pattern.compile("<image:[^>]+>", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHIFT_TAG_PATTERN = Pattern.compile("<shift:[^>]+>", Pattern.CASE_INSENSITIVE);
    private static final Pattern SPRITE_TAG_PATTERN = Pattern.compile("<sprite:[^>]+>", Pattern.CASE_INSENSITIVE);
    /**
     * Matches both tag kinds resolved here. It splits mixed text so that only these spans reach
     * CraftEngine, and shift tags are split out even when Nexo is enabled.
     */
    private static final Pattern CRAFT_ENGINE_TAG_PATTERN = Pattern.compile("<(?:image|shift):[^>]+>",
            Pattern.CASE_INSENSITIVE);
    /**
     * Glyph tags, like sprite tags, are left to the fallback. Their presence sends deserialize
     * down the splitting path.
     */
    private static final Pattern NEXO_GLYPH_TAG_PATTERN = Pattern.compile("<glyph:[^>]+>", Pattern.CASE_INSENSITIVE);

    private final VBestiaryPlugin plugin;
    /**
     * Keyed by the exact matched tag text with its case, so "<image:a>" and "<IMAGE:a>" are cached
     * separately. It is filled only on the mixed-text path and is emptied on each CraftEngine
     * reload.
     */
    private final Map<String, Component> resolvedTagCache = new ConcurrentHashMap<>();
    /**
     * Records that load has run, whether or not it succeeded, so a failed setup is not retried
     * until clearCache.
     */
    private boolean initialized;
    private boolean available;
    /**
     * clearCache does not reset this flag, so reloading never registers a second reload listener.
     */
    private boolean reloadListenerRegistered;
    private Object miniMessage;
    /**
     * A TagResolver[] of CraftEngine's own interface type, holding the image and shift tag
     * instances. It is passed as the vararg array to deserializeMethod.
     */
    private Object resolverArray;
    private Method deserializeMethod;
    private Method componentToMiniMessageMethod;

    public CraftEngineResolver(VBestiaryPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * reloadListenerRegistered is kept. Every other field is reset, so the next deserialize call
     * that needs CraftEngine runs load again.
     */
    public void clearCache() {
        resolvedTagCache.clear();
        initialized = false;
        available = false;
        miniMessage = null;
        resolverArray = null;
        deserializeMethod = null;
        componentToMiniMessageMethod = null;
    }

    /**
     * Returns an empty component for null or empty text. Any reflective or runtime failure falls
     * back to parsing the whole text, or on the split path only the failing tag.
     */
    public Component deserialize(String text, Function<String, Component> fallback) {
        if (text == null || text.isEmpty())
            return Component.empty();

        // Route through CraftEngine only for image tags, or for shift tags when Nexo
        // is not enabled to handle them.
        boolean hasImage = IMAGE_TAG_PATTERN.matcher(text).find();
        // With Nexo enabled, shift tags alone do not route here. For example, "<shift:5>" then
        // goes straight to the fallback.
        boolean hasCraftEngineOnlyShift = SHIFT_TAG_PATTERN.matcher(text).find()
                && !plugin.getServer().getPluginManager().isPluginEnabled("Nexo");
        // isAvailable is reached only when a tag needs CraftEngine, so plain text never triggers
        // load.
        if ((!hasImage && !hasCraftEngineOnlyShift) || !isAvailable()) {
            return fallback.apply(text);
        }
        // If glyph or sprite tags are present, the whole-string parse is replaced by the
        // span-by-span loop below.
        boolean hasExternalVisualTag = NEXO_GLYPH_TAG_PATTERN.matcher(text).find()
                || SPRITE_TAG_PATTERN.matcher(text).find();
        if (!hasExternalVisualTag) {
            try {
                return deserializeCraftEngineText(text);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                return fallback.apply(text);
            }
        }

        // Mixed with other visual tags: resolve only CraftEngine tags, the rest goes to the fallback.
        Matcher matcher = CRAFT_ENGINE_TAG_PATTERN.matcher(text);
        Component result = Component.empty();
        int last = 0;
        // For "a<image:x>b<glyph:y>", the loop appends fallback("a") and resolveTag("<image:x>"),
        // and the tail appends fallback("b<glyph:y>"). The start > last check skips empty gaps
        // between adjacent tags.
        while (matcher.find()) {
            if (matcher.start() > last)
                result = result.append(fallback.apply(text.substring(last, matcher.start())));
            result = result.append(resolveTag(matcher.group(), fallback));
            last = matcher.end();
        }
        if (last < text.length())
            result = result.append(fallback.apply(text.substring(last)));
        return result;
    }

    /**
     * Requires a successful load. With null handles the invoke throws NullPointerException, which
     * callers catch as a RuntimeException. The converter is static, hence the null receiver.
     */
    private Component deserializeCraftEngineText(String text) throws ReflectiveOperationException {
        Object craftEngineComponent = deserializeMethod.invoke(miniMessage, TextParser.toMiniMessage(text),
                resolverArray);
        String miniMessageText = (String) componentToMiniMessageMethod.invoke(null, craftEngineComponent);
        return TextParser.parse(miniMessageText);
    }

    /**
     * Only successful resolutions are cached. A tag that fails goes to the fallback and is retried
     * on the next call.
     */
    private Component resolveTag(String tag, Function<String, Component> fallback) {
        Component cached = resolvedTagCache.get(tag);
        if (cached != null)
            return cached;

        try {
            Component resolved = deserializeCraftEngineText(tag);
            resolvedTagCache.put(tag, resolved);
            return resolved;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return fallback.apply(tag);
        }
    }

    private boolean isAvailable() {
        if (!initialized)
            load();
        return available;
    }

    private void load() {
        // Set first, so that a failure anywhere below leaves available false and stops further
        // attempts.
        initialized = true;
        available = false;

        Plugin craftEngine = plugin.getServer().getPluginManager().getPlugin("CraftEngine");
        if (craftEngine == null || !craftEngine.isEnabled())
            return;

        try {
            // Every CraftEngine class is resolved through CraftEngine's class loader rather than
            // this class's loader.
            ClassLoader loader = craftEngine.getClass().getClassLoader();
            Class<?> imageTagClass = Class.forName(
                    "net.momirealms.craftengine.core.plugin.text.minimessage.ImageTag", true, loader);
            Class<?> shiftTagClass = Class.forName(
                    "net.momirealms.craftengine.core.plugin.text.minimessage.ShiftTag", true, loader);
            Object imageTag = getInstance(imageTagClass);
            Object shiftTag = getInstance(shiftTagClass);
            // The interface is taken from ImageTag rather than named directly, so its actual
            // package is used. For example, "p.minimessage.tag.resolver.TagResolver" gives
            // "p.minimessage.MiniMessage". Only directly implemented interfaces are searched.
            Class<?> resolverClass = findTagResolverInterface(imageTagClass);

            // The array's component type must be that TagResolver class, because its array class
            // selects the deserialize(String, TagResolver[]) overload.
            resolverArray = Array.newInstance(resolverClass, 2);
            Array.set(resolverArray, 0, imageTag);
            Array.set(resolverArray, 1, shiftTag);

            String miniMessageClassName = resolverClass.getName()
                    .replace(".tag.resolver.TagResolver", ".MiniMessage");
            Class<?> miniMessageClass = Class.forName(miniMessageClassName, true, loader);
            // miniMessage() is static, so it is invoked with a null receiver.
            miniMessage = miniMessageClass.getMethod("miniMessage").invoke(null);
            deserializeMethod = miniMessageClass.getMethod("deserialize", String.class, resolverArray.getClass());

            Class<?> adventureHelperClass = Class.forName(
                    "net.momirealms.craftengine.core.util.AdventureHelper", true, loader);
            // Matched by name and parameter count only. The first public single-argument method
            // with that name is used, and its result is cast to String.
            componentToMiniMessageMethod = findSingleArgumentMethod(
                    adventureHelperClass, "componentToMiniMessage");
            // Runs only after every lookup has succeeded. Failures inside it are swallowed and do
            // not change available.
            registerReloadListener(loader);
            available = true;
        } catch (ReflectiveOperationException
                | LinkageError
                | RuntimeException ignored) {
            available = false;
        }
    }

    private Object getInstance(Class<?> type) throws ReflectiveOperationException {
        // Reads the public static INSTANCE field of each tag class.
        return type.getField("INSTANCE").get(null);
    }

    private Method findSingleArgumentMethod(Class<?> type, String name) throws NoSuchMethodException {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 1)
                return method;
        }
        throw new NoSuchMethodException(type.getName() + "#" + name);
    }

    private Class<?> findTagResolverInterface(Class<?> type) throws ClassNotFoundException {
        // Returns the first direct interface whose name ends in ".TagResolver". If none matches,
        // load fails through the exception.
        for (Class<?> interfaceType : type.getInterfaces()) {
            if (interfaceType.getName().endsWith(".TagResolver"))
                return interfaceType;
        }
        throw new ClassNotFoundException("CraftEngine TagResolver interface");
    }

    private void registerReloadListener(ClassLoader loader) {
        if (reloadListenerRegistered)
            return;
        try {
            // initialize=false avoids running the event class's static initializer just for the
            // type check.
            Class<?> eventClass = Class.forName(
                    "net.momirealms.craftengine.bukkit.api.event.CraftEngineReloadEvent", false, loader);
            if (!Event.class.isAssignableFrom(eventClass))
                return;
            @SuppressWarnings("unchecked")
            Class<? extends Event> bukkitEventClass = (Class<? extends Event>) eventClass;
            // An empty Listener suffices because the executor does the work. On each reload it
            // clears only resolvedTagCache and keeps the loaded reflective handles.
            Listener listener = new Listener() {
            };
            EventExecutor executor = (listenerInstance, event) -> resolvedTagCache.clear();
            plugin.getServer().getPluginManager().registerEvent(
                    bukkitEventClass, listener, EventPriority.MONITOR, executor, plugin);
            reloadListenerRegistered = true;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
        }
    }
}
