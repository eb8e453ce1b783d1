// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.village.poi.PoiManager (Minecraft can't be had here).
package net.minecraft.world.entity.ai.village.poi;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;

/** The points of interest of a level, by position. */
public class PoiManager {
    public enum Occupancy {
        HAS_SPACE,
        IS_OCCUPIED,
        ANY
    }

    private final Map<BlockPos, ResourceKey<PoiType>> records = new LinkedHashMap<>();

    /** Records a point of interest (as placing its block does). */
    public void m_217919_(BlockPos pos, ResourceKey<PoiType> type) {
        records.put(pos.m_7949_(), type);
    }

    public void m_27079_(BlockPos pos) {
        records.remove(pos);
    }

    /** The closest recorded point within the radius whose type passes the test. */
    public Optional<BlockPos> m_27192_(Predicate<Holder<PoiType>> test, BlockPos center, int radius, Occupancy occupancy) {
        BlockPos best = null;
        double bestDistance = (double) radius * radius;
        for (Map.Entry<BlockPos, ResourceKey<PoiType>> e : records.entrySet()) {
            ResourceKey<PoiType> key = e.getValue();
            Holder<PoiType> holder = new Holder.Reference<>(key, PoiTypes.TYPES.get(key));
            if (!test.test(holder)) {
                continue;
            }
            double d = e.getKey().m_123331_(center);
            if (d <= bestDistance) {
                bestDistance = d;
                best = e.getKey();
            }
        }
        return Optional.ofNullable(best);
    }
}
