/*
 * Declares storage for per-player bestiary progress, where each player UUID maps category ids to
 * discovered mob ids, with lifecycle, load, save, delete and bulk-read operations.
 */
package com.velleFen.vbestiary.progress.storage;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface DataManager {

    void initialize() throws Exception;
    void shutdown();
    Map<String, Set<String>> loadPlayer(UUID uuid);
    void saveSingleProgress(UUID uuid, String categoryId, String mobId);
    void savePlayer(UUID uuid, Map<String, List<String>> data);
    void deletePlayer(UUID uuid);
    Map<String, Map<String, Set<String>>> readAll();

}
