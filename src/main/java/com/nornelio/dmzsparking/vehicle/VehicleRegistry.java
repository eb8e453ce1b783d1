/*
 * Keeps an in-memory index of placed ships per side and dimension, so block code can find which
 * ship covers a position and ask that cell's shape or climbability. add, remove and update
 * maintain each level's list by anchor position. shipAt first rejects a ship by its grown bounding
 * box and then checks the exact cell through VehicleCells, and shapeAt and climbAt build on it. A
 * level's list is discarded when the level unloads, so it stays empty until add is called again.
 */
package com.nornelio.dmzsparking.vehicle;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * What is parked where, per dimension and per side. Entries are dropped when their level
 * unloads.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class VehicleRegistry {

    /** One placed ship, identified by its anchor position. */
    public static final class Placed {
        final BlockPos anchor;
        final VehicleKind kind;
        final Direction facing;
        final AABB bounds;
        /**
         * volatile so a new mask written by update or openMask is seen by threads that read the
         * same entry without locking.
         */
        volatile int openMask;

        Placed(BlockPos anchor, VehicleKind kind, Direction facing, int openMask) {
            this.anchor = anchor.m_7949_();
            this.kind = kind;
            this.facing = facing;
            this.openMask = openMask;
            VehicleSpec spec = VehicleSpec.of(kind);
            // Kinds without a VehicleSpec get a single-block box. For an anchor at (0,64,0) that
            // box grows to -1..2 on x and z and 63..66 on y, so only positions within one block of
            // the anchor can pass the bounds test.
            AABB box = spec != null
                    ? VehicleSpec.toWorld(anchor, facing, spec.extent())
                    : new AABB(anchor);
            // Grown by one block on every side.
            this.bounds = box.m_82400_(1.0);
        }

        public BlockPos anchor() { return anchor; }
        public VehicleKind kind() { return kind; }
        public Direction facing() { return facing; }
        public AABB bounds() { return bounds; }
    }

    private VehicleRegistry() {}

    /**
     * CopyOnWriteArrayList lets shipAt iterate while another thread adds or removes, and the
     * iteration sees a fixed copy. The cost is that every add or remove copies the whole list.
     */
    private static final Map<String, List<Placed>> SIDES = new ConcurrentHashMap<>();

    private static String key(boolean client, ResourceKey<Level> dimension) {
        // The client and server copies of one dimension differ only in the "c:" or "s:" prefix, so
        // they never share entries.
        return (client ? "c:" : "s:") + dimension.m_135782_();
    }

    private static List<Placed> of(Level level) {
        // Creates an empty list on first lookup, even for queries. That entry stays until the
        // level unloads.
        return SIDES.computeIfAbsent(key(level.m_5776_(), level.m_46472_()),
                k -> new CopyOnWriteArrayList<>());
    }

    static void add(Level level, BlockPos anchor, VehicleKind kind, Direction facing, int openMask) {
        List<Placed> list = of(level);
        // Dropping any entry at the same anchor first keeps at most one Placed per anchor, so
        // adding again with a new kind or facing replaces the old entry.
        list.removeIf(p -> p.anchor.equals(anchor));
        list.add(new Placed(anchor, kind, facing, openMask));
    }

    static void remove(Level level, BlockPos anchor) {
        of(level).removeIf(p -> p.anchor.equals(anchor));
    }

    static void update(Level level, BlockPos anchor, int openMask) {
        for (Placed p : of(level)) {
            if (p.anchor.equals(anchor)) {
                // Only the cached mask changes. If no entry has this anchor the call does nothing.
                p.openMask = openMask;
            }
        }
    }

    /** The placed ship one of whose cells is at this position, or null. */
    public static Placed shipAt(Level level, BlockPos pos) {
        for (Placed p : of(level)) {
            // Tests the cell's centre against the grown box before the exact cell lookup. If ships
            // overlap, the first one in list order that has the cell wins.
            if (!p.bounds.m_82393_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5)) {
                continue;
            }
            BlockPos offset = VehicleCells.offsetOf(p.anchor, p.facing, pos);
            if (VehicleCells.of(p.kind).has(offset.m_123341_(), offset.m_123342_(), offset.m_123343_())) {
                return p;
            }
        }
        return null;
    }

    /** A snapshot of every ship in the level. */
    public static List<Placed> near(Level level) {
        // The copy is unmodifiable and is not changed by later add or remove calls, so callers can
        // keep it while iterating.
        return List.copyOf(of(level));
    }

    static VoxelShape shapeAt(BlockGetter getter, BlockPos pos) {
        // Only a Level, or a LevelChunk through its level, reaches the index. Any other getter,
        // and any position outside every ship, gets the Shapes.m_83144_() shape.
        Level level = getter instanceof Level l ? l
                : getter instanceof LevelChunk c ? c.m_62953_() : null;
        if (level == null) {
            return Shapes.m_83144_();
        }
        Placed p = shipAt(level, pos);
        if (p == null) {
            return Shapes.m_83144_();
        }
        BlockPos o = VehicleCells.offsetOf(p.anchor, p.facing, pos);
        // The mask goes through openMask, so each shape query also refreshes the cached value from
        // the anchor block.
        return VehicleCells.of(p.kind).shape(o.m_123341_(), o.m_123342_(), o.m_123343_(),
                p.facing, openMask(level, p));
    }

    static boolean climbAt(LevelReader reader, BlockPos pos) {
        if (!(reader instanceof Level level)) {
            return false;
        }
        Placed p = shipAt(level, pos);
        VehicleSpec spec = p == null ? null : VehicleSpec.of(p.kind);
        // Both the case with no ship here and the case of a kind without a VehicleSpec end up
        // false.
        if (spec == null) {
            return false;
        }
        BlockPos o = VehicleCells.offsetOf(p.anchor, p.facing, pos);
        return spec.climbable(o.m_123341_(), o.m_123342_(), o.m_123343_());
    }

    /**
     * Reads the walkable mask from the anchor block while its chunk is loaded and caches it;
     * otherwise the cached mask is returned.
     */
    static int openMask(Level level, Placed p) {
        if (level.m_46749_(p.anchor)) {
            BlockState state = level.m_8055_(p.anchor);
            // If the anchor position now holds another block, the cached mask is left as it is and
            // returned.
            if (state.m_60734_() instanceof VehicleAnchorBlock) {
                int mask = VehicleAnchorBlock.walkableMask(state);
                p.openMask = mask;
                return mask;
            }
        }
        return p.openMask;
    }

    @SubscribeEvent
    public static void onUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof Level level) {
            // Only the list for this side and dimension is dropped. Other dimensions, and the
            // other side of the same dimension, keep theirs.
            SIDES.remove(key(level.m_5776_(), level.m_46472_()));
        }
    }
}
