// Stand-in for DragonMineZ's com.dragonminez.server.world.structure.helper.QuestStructureHints (DragonMineZ can't be had here).
package com.dragonminez.server.world.structure.helper;

import com.dragonminez.common.quest.QuestPrerequisites;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Cached structure hints (where a quest's structure was found), by structure id. */
public class QuestStructureHints {
    private static final Map<String, QuestPrerequisites.StructureHint> CACHE = new ConcurrentHashMap<>();

    public static QuestPrerequisites.StructureHint getCached(String structureId) {
        return structureId == null ? null : CACHE.get(structureId);
    }

    public static void putCached(String structureId, QuestPrerequisites.StructureHint hint) {
        if (hint == null) CACHE.remove(structureId); else CACHE.put(structureId, hint);
    }

    public static void clear() {
        CACHE.clear();
    }
}
