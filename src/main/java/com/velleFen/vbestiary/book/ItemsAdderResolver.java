/*
 * Replaces ItemsAdder image placeholders in a string with the strings that ItemsAdder's
 * FontImageWrapper returns for them, using reflection throughout. On first use, resolve builds a
 * map from short image ids to namespaced ids and a set of candidate namespaces. It then rewrites
 * ":id:" and "%img_id%" placeholders through resolveUnicode and finally passes the whole string to
 * replaceFontImages. Lookups are memoized per placeholder, misses included. clearCache, which also
 * runs on each ItemsAdder data load event, drops the map, namespaces, memo and reflective handles
 * and rechecks whether ItemsAdder is enabled, so the next resolve rebuilds everything.
 */
package com.velleFen.vbestiary.book;

import com.velleFen.vbestiary.VBestiaryPlugin;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;

public final class ItemsAdderResolver {
    /**
     * Matches ":id:" or ":namespace:id:". For example, ":heart:" gives group "heart" and
     * ":pack:heart:" gives "pack:heart". The characters _, # and - are allowed.
     */
    private static final Pattern IA_GLYPH_PATTERN = Pattern.compile(":([a-zA-Z0-9_#\\-]+(?::[a-zA-Z0-9_#\\-]+)?):");
    /**
     * The id may already contain a colon. For example, "%img_pack:heart%" gives "pack:heart".
     */
    private static final Pattern IA_IMG_PATTERN = Pattern.compile("%img_([a-zA-Z0-9_#\\-:]+)%");

    private final VBestiaryPlugin plugin;
    /**
     * Guards building and resetting the id map, the namespace set and the reflective handles.
     * resolvedUnicodeCache is a concurrent map and is read without this lock.
     */
    private final Object cacheLock = new Object();
    /**
     * Maps placeholder text to its resolved string. An empty value marks a placeholder that could
     * not be resolved.
     */
    private final Map<String, String> resolvedUnicodeCache = new ConcurrentHashMap<>();

    /**
     * null means not built yet, and checkAndLoadCache uses this as its only built flag.
     */
    private Map<String, String> shortNameToNamespacedId = null;
    private Set<String> discoveredNamespaces = null;
    /**
     * clearCache does not reset this flag, so the load-event listener is registered successfully
     * at most once per instance.
     */
    private boolean listenerRegistered = false;
    private boolean hasItemsAdder;

    private Class<?> iaWrapperClass = null;
    private Constructor<?> iaWrapperConstructor = null;
    private Method iaReplaceFontImagesMethod = null;
    private Method iaGetStringMethod = null;
    private Method iaExistsMethod = null;
    /**
     * A null iaExistsMethod alone cannot distinguish an absent method from one not yet looked up,
     * so this flag records that the lookup ran.
     */
    private boolean iaExistsMethodLookupDone = false;

    public ItemsAdderResolver(VBestiaryPlugin plugin) {
        this.plugin = plugin;
        // ItemsAdder presence is sampled here and on each clearCache, not on every resolve.
        refreshItemsAdderPresence();
    }

    public void clearCache() {
        synchronized (cacheLock) {
            resolvedUnicodeCache.clear();
            shortNameToNamespacedId = null;
            discoveredNamespaces = null;
            iaWrapperClass = null;
            iaWrapperConstructor = null;
            iaReplaceFontImagesMethod = null;
            iaGetStringMethod = null;
            iaExistsMethod = null;
            iaExistsMethodLookupDone = false;
            refreshItemsAdderPresence();
        }
    }

    /**
     * Returns the input unchanged when it is null or empty, when ItemsAdder is disabled, or when
     * the wrapper class is missing. Glyph placeholders are replaced before "%img_" ones. An
     * exception returns the text as far as it had been rewritten.
     */
    public String resolve(String text) {
        if (text == null || text.isEmpty())
            return text;
        if (!hasItemsAdder)
            return text;

        try {
            checkAndLoadCache();
            if (iaWrapperClass == null)
                return text;
            text = replaceGlyphPlaceholders(text);
            text = replaceImgPlaceholders(text);
            if (iaReplaceFontImagesMethod == null)
                return text;
            return (String) iaReplaceFontImagesMethod.invoke(null, text);
        } catch (Exception ignored) {
            return text;
        }
    }

    private String replaceGlyphPlaceholders(String text) {
        Matcher matcher = IA_GLYPH_PATTERN.matcher(text);
        StringBuilder builder = new StringBuilder();
        while (matcher.find()) {
            String placeholder = matcher.group(1);
            String replacement = resolveUnicode(placeholder);
            // An unresolved placeholder is written back exactly as matched. quoteReplacement keeps
            // any $ or \ in the resolved string literal.
            matcher.appendReplacement(builder,
                    Matcher.quoteReplacement(replacement != null ? replacement : matcher.group(0)));
        }
        matcher.appendTail(builder);
        return builder.toString();
    }

    private String replaceImgPlaceholders(String text) {
        Matcher matcher = IA_IMG_PATTERN.matcher(text);
        StringBuilder builder = new StringBuilder();
        while (matcher.find()) {
            String placeholder = matcher.group(1);
            String replacement = resolveUnicode(placeholder);
            matcher.appendReplacement(builder,
                    Matcher.quoteReplacement(replacement != null ? replacement : matcher.group(0)));
        }
        matcher.appendTail(builder);
        return builder.toString();
    }

    /**
     * Builds the map and namespace set once under cacheLock, and later calls return at the
     * non-null check. The listener is registered here, so registration waits until ItemsAdder is
     * present.
     */
    private void checkAndLoadCache() {
        synchronized (cacheLock) {
            if (shortNameToNamespacedId != null)
                return;
            if (!hasItemsAdder)
                return;
            if (!listenerRegistered)
                registerItemsAdderListener();

            Map<String, String> map = new HashMap<>();
            Set<String> namespaces = new HashSet<>();
            // "itemsadder" and "minecraft" are always candidates. Folder names and registry
            // namespaces are added to them.
            namespaces.add("itemsadder");
            namespaces.add("minecraft");
            discoverNamespacesFromContentsFolder(namespaces);

            loadWrapperReflection();
            try {
                if (iaWrapperClass == null) {
                    // An empty map and set are still stored, so the build is not repeated while
                    // the wrapper class is missing.
                    shortNameToNamespacedId = map;
                    discoveredNamespaces = namespaces;
                    return;
                }
                Method getRegistryMethod = iaWrapperClass.getMethod("getNamespacedIdsInRegistry");
                Collection<String> imageIds = (Collection<String>) getRegistryMethod.invoke(null);
                if (imageIds != null) {
                    for (String namespacedId : imageIds) {
                        // Ids are split at the first colon. For example, "pack:icons:heart" gives
                        // namespace "pack" and short id "icons:heart". putIfAbsent keeps the first
                        // namespaced id seen for each short id.
                        int colonIndex = namespacedId.indexOf(':');
                        if (colonIndex == -1)
                            continue;
                        String namespace = namespacedId.substring(0, colonIndex).toLowerCase(Locale.ROOT);
                        String idOnly = namespacedId.substring(colonIndex + 1);
                        namespaces.add(namespace);
                        map.putIfAbsent(idOnly, namespacedId);
                    }
                }
            } catch (Exception ignored) {
            }

            // Also reached after a failure while reading the registry, which stores whatever was
            // collected up to that point.
            shortNameToNamespacedId = map;
            discoveredNamespaces = namespaces;
        }
    }

    private void discoverNamespacesFromContentsFolder(Set<String> namespaces) {
        try {
            // A relative path, resolved against the process working directory. Each subdirectory
            // name is lowercased and added as a namespace.
            File itemsAdderDir = new File("plugins/ItemsAdder/contents");
            if (!itemsAdderDir.exists() || !itemsAdderDir.isDirectory())
                return;

            File[] files = itemsAdderDir.listFiles();
            if (files == null)
                return;
            for (File file : files) {
                if (file.isDirectory())
                    namespaces.add(file.getName().toLowerCase(Locale.ROOT));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Each handle is looked up only while it is null, so after a partial failure a later call
     * fills in only what is missing.
     */
    private void loadWrapperReflection() {
        if (iaWrapperClass == null) {
            try {
                iaWrapperClass = Class.forName("dev.lone.itemsadder.api.FontImages.FontImageWrapper");
            } catch (ClassNotFoundException ignored) {
                iaWrapperClass = null;
            }
        }
        if (iaWrapperClass != null && iaReplaceFontImagesMethod == null) {
            try {
                iaReplaceFontImagesMethod = iaWrapperClass.getMethod("replaceFontImages", String.class);
            } catch (NoSuchMethodException ignored) {
            }
        }
        if (iaWrapperClass != null && iaWrapperConstructor == null) {
            try {
                iaWrapperConstructor = iaWrapperClass.getConstructor(String.class);
            } catch (NoSuchMethodException ignored) {
            }
        }
        if (iaWrapperClass != null && iaGetStringMethod == null) {
            try {
                iaGetStringMethod = iaWrapperClass.getMethod("getString");
            } catch (NoSuchMethodException ignored) {
            }
        }
        if (iaWrapperClass != null && !iaExistsMethodLookupDone) {
            iaExistsMethodLookupDone = true;
            try {
                iaExistsMethod = iaWrapperClass.getMethod("exists");
            } catch (NoSuchMethodException ignored) {
            }
        }
    }

    private void registerItemsAdderListener() {
        try {
            Class<?> eventClass = Class.forName("dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent");
            if (!Event.class.isAssignableFrom(eventClass))
                return;

            @SuppressWarnings("unchecked")
            Class<? extends Event> bukkitEventClass = (Class<? extends Event>) eventClass;
            Listener listener = new Listener() {
            };
            // Each ItemsAdder data load clears every cache and rechecks presence, so new images
            // are picked up on the next resolve.
            EventExecutor executor = (listenerInstance, event) -> clearCache();
            Bukkit.getPluginManager().registerEvent(
                    bukkitEventClass, listener, EventPriority.NORMAL, executor, plugin);
            listenerRegistered = true;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null for a miss. The empty-string marker is turned back into null, so a repeated
     * miss costs only one map read until clearCache.
     */
    private String resolveUnicode(String placeholder) {
        String cached = resolvedUnicodeCache.get(placeholder);
        if (cached != null)
            return cached.isEmpty() ? null : cached;

        String resolved = resolveUnicodeUncached(placeholder);
        // Misses are cached too, stored as an empty string.
        resolvedUnicodeCache.put(placeholder, resolved == null ? "" : resolved);
        return resolved;
    }

    /**
     * A placeholder with a colon is treated as a full id and checked once. Otherwise the lookup
     * tries the short-id map, then each discovered namespace, then "itemsadder:". For "heart"
     * mapped to "pack:heart", that wrapper is used whenever its string is non-empty, without
     * checkExists.
     */
    private String resolveUnicodeUncached(String placeholder) {
        if (placeholder.contains(":")) {
            try {
                Object wrapper = newWrapper(placeholder);
                if (wrapper == null || !checkExists(wrapper))
                    return null;
                return getWrapperString(wrapper);
            } catch (Exception ignored) {
                return null;
            }
        }

        if (shortNameToNamespacedId != null) {
            String namespacedId = shortNameToNamespacedId.get(placeholder);
            if (namespacedId != null) {
                try {
                    Object wrapper = newWrapper(namespacedId);
                    String value = wrapper == null ? null : getWrapperString(wrapper);
                    if (value != null && !value.isEmpty())
                        return value;
                } catch (Exception ignored) {
                }
            }
        }

        if (discoveredNamespaces != null) {
            // HashSet iteration order decides which namespace wins when several of them define the
            // same short id.
            for (String namespace : discoveredNamespaces) {
                String namespacedId = namespace + ":" + placeholder;
                try {
                    Object wrapper = newWrapper(namespacedId);
                    if (wrapper == null || !checkExists(wrapper))
                        continue;
                    return getWrapperString(wrapper);
                } catch (Exception ignored) {
                }
            }
        }

        // This is the only attempt left when discoveredNamespaces is null.
        try {
            Object wrapper = newWrapper("itemsadder:" + placeholder);
            if (wrapper == null || !checkExists(wrapper))
                return null;
            return getWrapperString(wrapper);
        } catch (Exception ignored) {
            return null;
        }
    }

    private Object newWrapper(String namespacedId) throws Exception {
        // Returns null when no String constructor was found, and callers treat null as not found.
        return iaWrapperConstructor == null ? null : iaWrapperConstructor.newInstance(namespacedId);
    }

    private String getWrapperString(Object wrapper) throws Exception {
        return iaGetStringMethod == null ? null : (String) iaGetStringMethod.invoke(wrapper);
    }

    /**
     * Prefers the wrapper's exists method. Without it, or if calling it throws, an image counts as
     * existing when getString returns a non-empty string. A null from exists fails on unboxing and
     * takes that fallback.
     */
    private boolean checkExists(Object wrapper) {
        try {
            if (iaExistsMethod != null)
                return (Boolean) iaExistsMethod.invoke(wrapper);
            String value = getWrapperString(wrapper);
            return value != null && !value.isEmpty();
        } catch (Exception ignored) {
            try {
                String value = getWrapperString(wrapper);
                return value != null && !value.isEmpty();
            } catch (Exception ignoredAgain) {
                return false;
            }
        }
    }

    private void refreshItemsAdderPresence() {
        hasItemsAdder = plugin.getServer().getPluginManager().isPluginEnabled("ItemsAdder");
    }
}
