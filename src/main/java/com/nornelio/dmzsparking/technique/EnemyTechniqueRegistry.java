package com.nornelio.dmzsparking.technique;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps integer enemy technique keys onto DragonMineZ' own
 * {@link DBSagasEntity.KiSkillType} values, with a size factor per key.
 * <p>
 * The type names are resolved once at class load; keys whose type no longer
 * exists are logged and listed by {@link #unresolved()}.
 */
public final class EnemyTechniqueRegistry {

    /**
     * Keys run from 22 to 32 with no 29. A key that has no mapping is ignored by give.
     */
    public static final int DODONPA = 22;

    public static final int KAMEHAMEHA_10X = 23;

    public static final int REVENGE_DEATH_BALL = 24;

    public static final int SUPER_GALICK_GUN = 25;

    public static final int BIG_BANG_CRASH = 26;

    public static final int GOLDEN_DEATH_BALL = 27;

    public static final int EXPLOSIVE_DEMON_WAVE = 28;

    public static final int KAMEHAMEHA_BLACK_SUPER = 30;

    public static final int ERASER_CANNON = 31;

    public static final int OMEGA_BLASTER = 32;

    /**
     * Name of the DragonMineZ technique type and the size factor applied to it.
     */
    private record Mapping(String typeName, float sizeFactor) {
    }

    /**
     * Insertion order is kept, so report and unresolved list the keys in the order they are put
     * below.
     */
    private static final Map<Integer, Mapping> MAPPINGS = new LinkedHashMap<>();

    /**
     * This holds only those MAPPINGS keys whose type name resolved.
     */
    private static final Map<Integer, DBSagasEntity.KiSkillType> RESOLVED = new LinkedHashMap<>();

    static {
        MAPPINGS.put(DODONPA, new Mapping("DODONPA", 1.0f));
        MAPPINGS.put(KAMEHAMEHA_10X, new Mapping("KAMEHAMEHA_X10", 2.5f));
        // Several keys share DEATH_BALL; they then differ only by their size factor, if at all.
        MAPPINGS.put(REVENGE_DEATH_BALL, new Mapping("DEATH_BALL", 1.0f));
        MAPPINGS.put(SUPER_GALICK_GUN, new Mapping("GALICK_GUN", 2.0f));
        MAPPINGS.put(BIG_BANG_CRASH, new Mapping("BIG_BANG", 1.8f));
        MAPPINGS.put(GOLDEN_DEATH_BALL, new Mapping("DEATH_BALL", 1.0f));
        MAPPINGS.put(EXPLOSIVE_DEMON_WAVE, new Mapping("GENERIC_KI_WAVE", 2.2f));
        MAPPINGS.put(KAMEHAMEHA_BLACK_SUPER, new Mapping("KAMEHAMEHA", 2.5f));
        MAPPINGS.put(ERASER_CANNON, new Mapping("BIG_BANG", 2.2f));
        MAPPINGS.put(OMEGA_BLASTER, new Mapping("DEATH_BALL", 1.0f));

        // valueOf throws for an unknown name. Each entry is caught on its own, so one bad name
        // neither stops the others nor the class load.
        for (var entry : MAPPINGS.entrySet()) {
            try {
                RESOLVED.put(entry.getKey(),
                        DBSagasEntity.KiSkillType.valueOf(entry.getValue().typeName()));
            } catch (IllegalArgumentException missing) {
                // the type name no longer exists in DragonMineZ
                DMZSparking.LOGGER.error("[Technique] DragonMineZ has no technique type {} any more - enemy technique {} is left out.",
                        entry.getValue().typeName(), entry.getKey());
            }
        }
    }

    private EnemyTechniqueRegistry() {
    }

    /**
     * Adds the technique for the given key to the enemy, scaling the size by the
     * key's size factor. Unknown or unresolved keys are ignored.
     *
     * @param subject  the enemy that gets the technique
     * @param key      the enemy technique key
     * @param cooldown the cooldown
     * @param size     the base size
     * @param core     the core colour
     * @param border   the border colour
     * @param outline  the outline colour
     */
    public static void give(DBSagasEntity subject, int key, int cooldown, float size,
                            int core, int border, int outline) {
        DBSagasEntity.KiSkillType type = RESOLVED.get(key);
        Mapping mapping = MAPPINGS.get(key);
        // Both lookups must succeed. An unresolved key still has a Mapping, so the type check is
        // what drops it.
        if (type == null || mapping == null) return;
        // Base size 4 with KAMEHAMEHA_10X gives 4 × 2.5 = 10.
        subject.addKiSkill(type, cooldown, size * mapping.sizeFactor(), core, border, outline);
    }

    /**
     * Lists the keys whose type could not be resolved, as "key=TYPE_NAME".
     */
    public static List<String> unresolved() {
        List<String> out = new ArrayList<>();
        for (var entry : MAPPINGS.entrySet()) {
            // An entry looks like "30=KAMEHAMEHA".
            if (!RESOLVED.containsKey(entry.getKey())) out.add(entry.getKey() + "=" + entry.getValue().typeName());
        }
        return out;
    }

    /**
     * Logs how many keys were resolved and to which types.
     */
    public static void report() {
        StringBuilder sb = new StringBuilder();
        for (var entry : RESOLVED.entrySet()) {
            // A separator goes before every entry except the first.
            if (!sb.isEmpty()) sb.append(", ");
            sb.append(entry.getKey()).append("->").append(entry.getValue().name())
                    .append('(').append(entry.getValue().getId()).append(')');
        }
        // This logs, for example, "9 of 10" when one type name failed to resolve.
        DMZSparking.LOGGER.info("[Technique] {} of {} enemy techniques play DragonMineZ' own types: {}",
                RESOLVED.size(), MAPPINGS.size(), sb);
    }
}
