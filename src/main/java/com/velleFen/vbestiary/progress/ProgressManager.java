/*
 * Keeps each player's unlocked mob ids per category in memory and persists them through
 * DataManager. Loading runs in an async task and merges stored data into anything added meanwhile.
 * Each new entry is saved at once on its own, and full snapshots rewrite a player's stored data on
 * unload or bulk save. dirtySet marks players whose stored data may lag the cache, loadingSet and
 * loadedSet track load state, and the pending counters and failure set decide when incremental
 * saves have caught up.
 */
package com.velleFen.vbestiary.progress;

import com.velleFen.vbestiary.VBestiaryPlugin;
import com.velleFen.vbestiary.progress.storage.DataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ProgressManager {
    private final VBestiaryPlugin plugin;
    private final DataManager dataManager;
    /**
     * Player, then category id, then mob ids; inner maps and sets are concurrent because async
     * loads and merges touch them alongside addProgress callers.
     */
    private final Map<UUID, Map<String, Set<String>>> cache = new ConcurrentHashMap<>();
    private final Set<UUID> dirtySet = ConcurrentHashMap.newKeySet();
    private final Set<UUID> loadingSet = ConcurrentHashMap.newKeySet();
    private final Set<UUID> loadedSet = ConcurrentHashMap.newKeySet();
    /**
     * Number of incremental saves still running per player; dirty state is cleared only when it
     * reaches zero with no failure.
     */
    private final Map<UUID, AtomicInteger> pendingIncrementalSaves = new ConcurrentHashMap<>();
    private final Set<UUID> failedIncrementalSaves = ConcurrentHashMap.newKeySet();

    public ProgressManager(VBestiaryPlugin plugin, DataManager dataManager) {
        this.plugin = plugin;
        this.dataManager = dataManager;
    }

    public void loadPlayerAsync(UUID uuid) {
        // A false result from loadingSet.add means a load is already in flight, so a repeated call
        // schedules nothing.
        if (loadedSet.contains(uuid) || !loadingSet.add(uuid)) {
            return;
        }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                Map<String, Set<String>> loaded = dataManager.loadPlayer(uuid);
                // A quit while this load ran removed the player from loadingSet. The result is then
                // stale and dropped, so a rejoin loads again.
                if (!loadingSet.contains(uuid)) {
                    return;
                }
                // Kills recorded before the load finished already created a map; stored entries
                // are merged into it instead of replacing it, so those kills survive.
                Map<String, Set<String>> existing = cache.putIfAbsent(uuid, loaded);
                if (existing != null) {
                    mergeProgress(existing, loaded);
                }
                loadedSet.add(uuid);
                if (plugin.getBookBuilder() != null) {
                    plugin.getBookBuilder().invalidatePlayerCache(uuid);
                }
            } catch (RuntimeException e) {
                plugin.getLogger().severe("Failed to load progress for " + uuid + ": " + e.getMessage());
                cache.putIfAbsent(uuid, new ConcurrentHashMap<>());
                loadedSet.add(uuid);
            } finally {
                loadingSet.remove(uuid);
            }
        });
    }

    /**
     * Blocking variant that runs on the calling thread; it ignores loadingSet and lets exceptions
     * from DataManager propagate.
     */
    public void loadPlayer(UUID uuid) {
        Map<String, Set<String>> loaded = dataManager.loadPlayer(uuid);
        Map<String, Set<String>> existing = cache.putIfAbsent(uuid, loaded);
        if (existing != null) {
            mergeProgress(existing, loaded);
        }
        loadedSet.add(uuid);
    }

    /**
     * Drops all in-memory state first, then writes one final snapshot asynchronously if the load
     * had finished; otherwise only the flags are dropped, and entries added before the load ended
     * stay stored through their incremental saves.
     */
    public void unloadPlayer(UUID uuid) {
        if (plugin.getBookBuilder() != null) {
            plugin.getBookBuilder().invalidatePlayerCache(uuid);
        }
        Map<String, Set<String>> playerData = cache.remove(uuid);
        boolean loaded = loadedSet.remove(uuid);
        loadingSet.remove(uuid);
        Map<String, List<String>> snapshot = loaded ? snapshotPlayerData(playerData) : null;
        if (snapshot == null) {
            dirtySet.remove(uuid);
            failedIncrementalSaves.remove(uuid);
            return;
        }
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            saveSnapshot(uuid, snapshot);
            failedIncrementalSaves.remove(uuid);
        });
    }

    /**
     * Returns the live set from the cache, not a copy, or an empty immutable set for an unknown
     * player or category.
     */
    public Set<String> getProgress(UUID uuid, String categoryId) {
        Map<String, Set<String>> playerData = cache.get(uuid);
        if (playerData == null) {
            return Collections.emptySet();
        }
        return playerData.getOrDefault(categoryId, Collections.emptySet());
    }

    public boolean addProgress(UUID uuid, String categoryId, String mobId) {
        // Works before the load ends too: entries go into a fresh map that the load later merges
        // into.
        Map<String, Set<String>> playerData = cache.computeIfAbsent(uuid, k -> new ConcurrentHashMap<>());
        Set<String> mobs = playerData.computeIfAbsent(categoryId, k -> ConcurrentHashMap.newKeySet());
        boolean added = mobs.add(mobId);
        if (added) {
            // The counter rises before the async save is scheduled, so that task's decrement
            // cannot reach zero first and clear dirty state early.
            markPendingIncrementalSave(uuid);
            dirtySet.add(uuid);
            saveSingleProgressAsync(uuid, categoryId, mobId);
            if (plugin.getBookBuilder() != null) {
                plugin.getBookBuilder().invalidatePlayerCache(uuid);
            }
        }
        return added;
    }

    public void savePlayer(UUID uuid) {
        Map<String, List<String>> snapshot = snapshotPlayerData(uuid);
        if (snapshot == null) {
            return;
        }
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> saveSnapshot(uuid, snapshot));
    }

    public void saveAllSync() {
        saveDirtyPlayersInCurrentThread();
    }

    public void saveAllDirtyDirect() {
        saveDirtyPlayersInCurrentThread();
    }

    private void saveDirtyPlayersInCurrentThread() {
        // Iterates a copy because each successful save removes its player from dirtySet during the
        // loop.
        for (UUID uuid : new HashSet<>(dirtySet)) {
            Map<String, List<String>> snapshot = snapshotPlayerData(uuid);
            if (snapshot == null) {
                continue;
            }
            saveSnapshot(uuid, snapshot);
        }
    }

    @Deprecated
    public void saveAll() {
        saveAllSync();
    }

    /**
     * Schedules one async full save per dirty player; players not yet loaded are skipped inside
     * savePlayer.
     */
    public void saveAllDirty() {
        for (UUID uuid : new HashSet<>(dirtySet)) {
            savePlayer(uuid);
        }
    }

    private Map<String, List<String>> snapshotPlayerData(UUID uuid) {
        // Until the load ends, the cache holds only entries that were each saved on their own. A
        // full save would replace the stored rows with them, so none is taken before that.
        return loadedSet.contains(uuid) ? snapshotPlayerData(cache.get(uuid)) : null;
    }

    /**
     * Copies each set into a list so the snapshot stays fixed while later kills change the cache;
     * order follows the cache map's iteration.
     */
    private Map<String, List<String>> snapshotPlayerData(Map<String, Set<String>> playerData) {
        if (playerData == null) {
            return null;
        }
        Map<String, List<String>> snapshot = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : playerData.entrySet()) {
            snapshot.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return snapshot;
    }

    private void mergeProgress(Map<String, Set<String>> target, Map<String, Set<String>> source) {
        for (Map.Entry<String, Set<String>> entry : source.entrySet()) {
            target.computeIfAbsent(entry.getKey(), ignored -> ConcurrentHashMap.newKeySet())
                    .addAll(entry.getValue());
        }
    }

    private void markPendingIncrementalSave(UUID uuid) {
        // Example: two kills give a count of 2; the first finished save leaves 1, and the second
        // reaches 0, removes the counter and clears dirty unless a save failed.
        pendingIncrementalSaves.computeIfAbsent(uuid, ignored -> new AtomicInteger()).incrementAndGet();
    }

    private void saveSingleProgressAsync(UUID uuid, String categoryId, String mobId) {
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                dataManager.saveSingleProgress(uuid, categoryId, mobId);
            } catch (RuntimeException e) {
                // The failure flag keeps the player dirty after the counter reaches zero, until a
                // full snapshot saves successfully.
                failedIncrementalSaves.add(uuid);
                dirtySet.add(uuid);
                plugin.getLogger().severe("Failed to save progress entry for " + uuid + ": " + e.getMessage());
            } finally {
                AtomicInteger pending = pendingIncrementalSaves.get(uuid);
                if (pending != null && pending.decrementAndGet() <= 0) {
                    pendingIncrementalSaves.remove(uuid, pending);
                    if (!failedIncrementalSaves.contains(uuid)) {
                        dirtySet.remove(uuid);
                    }
                }
            }
        });
    }

    /**
     * A successful full save covers every earlier incremental one, so both flags are cleared; on
     * failure the player stays dirty for the next bulk save.
     */
    private void saveSnapshot(UUID uuid, Map<String, List<String>> snapshot) {
        try {
            dataManager.savePlayer(uuid, snapshot);
            dirtySet.remove(uuid);
            failedIncrementalSaves.remove(uuid);
        } catch (RuntimeException e) {
            dirtySet.add(uuid);
            plugin.getLogger().severe("Failed to save progress for " + uuid + ": " + e.getMessage());
        }
    }
}
