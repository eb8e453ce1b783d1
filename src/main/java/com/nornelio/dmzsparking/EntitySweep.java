package com.nornelio.dmzsparking;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;

/**
 * Sammelt Entitaeten und entfernt sie.
 *
 * <p>
 * Sammeln und Entfernen sind getrennt, damit nicht dieselbe Quelle gleichzeitig iteriert und veraendert wird.
 */
public final class EntitySweep {

    private EntitySweep() {
    }

    /**
     * Alle noch vorhandenen Entitaeten, deren Test zutrifft. Entfernt nichts.
     *
     * @param entities zu durchsuchende Entitaeten.
     * @param test     Auswahlbedingung.
     */
    public static List<Entity> collect(Iterable<Entity> entities, Predicate<Entity> test) {
        // Matches go into a new list, so the caller may modify the source afterwards without
        // disturbing this result.
        List<Entity> matches = new ArrayList<>();
        for (Entity entity : entities) {
            // Null entries and entities for which m_213877_ is true are skipped before the test,
            // so the predicate never sees them.
            if (entity == null || entity.m_213877_()) {
                continue;
            }
            if (test.test(entity)) {
                matches.add(entity);
            }
        }
        return matches;
    }

    /**
     * Entfernt alle noch vorhandenen Entitaeten der Liste. Bereits entfernte werden uebersprungen. Meldet, wie viele Entitaeten wirklich entfernt wurden.
     *
     * @param entities alle zu entfernenden Entitaeten.
     */
    public static int discard(List<Entity> entities) {
        int removed = 0;
        for (Entity entity : entities) {
            // This check runs again because an entity can change state between collect and
            // discard. Skipped entries do not count towards the returned number.
            if (entity == null || entity.m_213877_()) {
                continue;
            }
            entity.m_146870_();
            removed++;
        }
        return removed;
    }

    /**
     * Findet die Entitaeten und entfernt sie in einem Rutsch.
     */
    public static int sweep(Iterable<Entity> entities, Predicate<Entity> test) {
        return discard(collect(entities, test));
    }
}
