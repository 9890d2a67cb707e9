package com.velleFen.vbestiary.item;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class ItemResolver {

    /**
     * Replaced by init; until then warnings go to the server logger.
     */
    private static Logger logger = Bukkit.getLogger();

    private static boolean hasNexo;
    private static boolean hasItemsAdder;
    private static boolean hasMythicMobs;

    /**
     * Concurrent set, so resolve can run on several threads; add returns true only for the first
     * call with an id.
     */
    private static final Set<String> warnedIds = ConcurrentHashMap.newKeySet();

    private ItemResolver() {
    }

    /**
     * Must run before resolve; until then every plugin flag is false and only vanilla materials
     * resolve.
     */
    public static void init() {
        init(Bukkit.getLogger());
    }

    public static void init(Logger pluginLogger) {
        // A null logger falls back to the server logger.
        logger = pluginLogger == null ? Bukkit.getLogger() : pluginLogger;
        hasNexo = Bukkit.getPluginManager().getPlugin("Nexo") != null;
        hasItemsAdder = Bukkit.getPluginManager().getPlugin("ItemsAdder") != null;
        hasMythicMobs = Bukkit.getPluginManager().getPlugin("MythicMobs") != null;
        // Clearing lets each unresolved id warn once more after a re-init.
        warnedIds.clear();
    }

    /**
     * Resolve an item identifier to an {@link ItemStack}.
     *
     * <p>Supports vanilla materials as well as external item plugins via
     * explicit prefixes:</p>
     * <ul>
     *   <li>{@code nexo:<id>} &mdash; resolved exclusively against Nexo</li>
     *   <li>{@code crucible:<id>} &mdash; resolved against MythicMobs Crucible</li>
     *   <li>anything containing {@code ':'} without those prefixes &mdash;
     *       resolved against ItemsAdder</li>
     *   <li>otherwise &mdash; resolved as a vanilla {@link Material}</li>
     * </ul>
     *
     * Never throws; returns {@code null} when the item cannot be resolved.
     */
    public static ItemStack resolve(String materialId) {
        if (materialId == null || materialId.isBlank()) {
            return null;
        }

        // 1) Vanilla Material first
        Material mat = Material.matchMaterial(materialId);
        if (mat != null) {
            return new ItemStack(mat);
        }

        // 2) Explicit nexo: prefix, if Nexo is installed
        String nexoId = normalizeNexoId(materialId);
        if (hasNexo && nexoId != null) {
            try {
                // Lookup errors, including Nexo classes not being present, land in the catch below
                // and are logged.
                ItemStack nexo = resolveNexo(nexoId);
                if (nexo != null) {
                    return nexo;
                }
            } catch (Exception e) {
                logger.warning("Nexo item resolution failed for '" + materialId + "': " + e.getMessage());
            }
        }

        // Unlike Nexo and ItemsAdder, errors in the Crucible lookup are usually swallowed inside
        // resolveMythicMobs and return null without a warning.
        String crucibleId = normalizeCrucibleId(materialId);
        if (hasMythicMobs && crucibleId != null) {
            try {
                ItemStack mm = resolveMythicMobs(crucibleId);
                if (mm != null) {
                    return mm;
                }
            } catch (Exception e) {
                logger.warning("MythicMobs/Crucible item resolution failed for '"
                        + materialId + "': " + e.getMessage());
            }
        }

        // 3) ItemsAdder fallback for namespaced ids, if the id doesn't
        //    carry an explicitly supported external-plugin prefix
        if (hasItemsAdder && materialId.contains(":")
                && !isNexoId(materialId) && !isCrucibleId(materialId)) {
            try {
                ItemStack ia = resolveItemsAdder(materialId);
                if (ia != null) {
                    return ia;
                }
            } catch (Exception e) {
                logger.warning("ItemsAdder resolution failed for '" + materialId + "': " + e.getMessage());
            }
        }

        // 4) Nothing resolved. Warn only once per unique id to avoid spam.
        if (warnedIds.add(materialId)) {
            logger.warning("Could not resolve item: '" + materialId
                    + "'. It will be displayed as plain text.");
        }
        return null;
    }

    /**
     * Extracts the pure Nexo item id from an {@code nexo:<id>} string, or
     * {@code null} when the prefix does not match.
     */
    private static String normalizeNexoId(String id) {
        String trimmed = id.trim();
        if (isNexoId(trimmed)) {
            // For example, "nexo: sword" gives "sword"; a bare "nexo:" gives null and the id ends
            // up unresolved.
            String value = trimmed.substring(trimmed.indexOf(':') + 1).trim();
            return value.isEmpty() ? null : value;
        }
        return null;
    }

    /**
     * Returns {@code true} when the id carries the {@code nexo:} prefix.
     */
    private static boolean isNexoId(String id) {
        // The prefix is matched ignoring case, so "NEXO:sword" also counts.
        return id.regionMatches(true, 0, "nexo:", 0, "nexo:".length());
    }

    private static String normalizeCrucibleId(String id) {
        String trimmed = id.trim();
        if (!isCrucibleId(trimmed)) {
            return null;
        }

        String value = trimmed.substring(trimmed.indexOf(':') + 1).trim();
        return value.isEmpty() ? null : value;
    }

    private static boolean isCrucibleId(String id) {
        return id.regionMatches(true, 0, "crucible:", 0, "crucible:".length());
    }

    /**
     * Resolve an item via the Nexo API using reflection so that Nexo is
     * never a hard compile/runtime dependency.
     *
     * @param id Nexo item id (without prefix)
     */
    private static ItemStack resolveNexo(String id) throws Exception {
        Class<?> nexoItemsClass = Class.forName("com.nexomc.nexo.api.NexoItems");
        // An id Nexo does not know returns null without calling itemFromId.
        boolean exists = (boolean) nexoItemsClass.getMethod("exists", String.class)
                .invoke(null, id);
        if (!exists) {
            return null;
        }
        Object builder = nexoItemsClass.getMethod("itemFromId", String.class)
                .invoke(null, id);
        if (builder == null) {
            return null;
        }
        return (ItemStack) builder.getClass().getMethod("build").invoke(builder);
    }

    /**
     * Resolve an item via ItemsAdder using reflection so that the plugin
     * is never a hard compile/runtime dependency.
     */
    private static ItemStack resolveItemsAdder(String id) throws Exception {
        Class<?> customStackClass = Class.forName("dev.lone.itemsadder.api.CustomStack");
        Object stack = customStackClass.getMethod("getInstance", String.class)
                .invoke(null, id);
        if (stack == null) {
            return null;
        }
        return (ItemStack) customStackClass.getMethod("getItemStack").invoke(stack);
    }

    /**
     * Resolve an item via MythicMobs Crucible using reflection so that the
     * plugin is never a hard compile/runtime dependency.
     */
    private static ItemStack resolveMythicMobs(String id) {
        // Reflection and linkage failures return null here, so resolve logs no warning for them.
        try {
            Class<?> mythicBukkitClass = Class.forName("io.lumine.mythic.bukkit.MythicBukkit");
            Object mythic = mythicBukkitClass.getMethod("inst").invoke(null);
            Object itemManager = mythic.getClass().getMethod("getItemManager").invoke(mythic);
            return (ItemStack) itemManager.getClass().getMethod("getItemStack", String.class)
                    .invoke(itemManager, id);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }

}
