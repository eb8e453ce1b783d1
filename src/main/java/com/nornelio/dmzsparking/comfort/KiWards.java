package com.nornelio.dmzsparking.comfort;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Where the ki wards stand in one level, as packed positions, so that
 * {@link #covers(Level, BlockPos)} can answer whether a block is under a ward
 * without scanning the world.
 */
public final class KiWards extends SavedData {

    /**
     * NAME and KEY are what load and save use; renaming either leaves the wards of existing worlds
     * unread, so they stop shielding until placed again.
     */
    static final String NAME = "dmzsparking_ki_wards";
    static final String KEY = "waechter";

    private final LongArrayList wards = new LongArrayList();

    private KiWards() {}

    /**
     * Each ServerLevel gets its own list.
     */
    static KiWards of(ServerLevel level) {
        return level.m_8895_().m_164861_(KiWards::load, KiWards::new, NAME);
    }

    private static KiWards load(CompoundTag tag) {
        KiWards out = new KiWards();
        for (long pos : tag.m_128467_(KEY)) {
            out.wards.add(pos);
        }
        return out;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128388_(KEY, wards.toLongArray());
        return tag;
    }

    static void add(ServerLevel level, BlockPos pos) {
        KiWards data = of(level);
        long at = pos.m_121878_();
        // The contains check keeps each position listed once, so the single rem in remove() clears
        // it.
        if (!data.wards.contains(at)) {
            data.wards.add(at);
            // Reached only when the list actually changed.
            data.m_77762_();
        }
    }

    static void remove(ServerLevel level, BlockPos pos) {
        KiWards data = of(level);
        if (data.wards.rem(pos.m_121878_())) {
            data.m_77762_();
        }
    }

    /** Whether {@code pos} is under a ward and the wards shield at all. */
    public static boolean covers(Level level, BlockPos pos) {
        // Client levels always answer false, since the record lives only on the server.
        if (!(level instanceof ServerLevel server) || pos == null
                || !ComfortConfig.wardOn()) return false;
        int radius = ComfortConfig.wardRadius();
        if (radius <= 0) return false;
        LongArrayList list = of(server).wards;
        // One box test per ward, so the cost grows with the number of wards in the level, not with
        // the radius.
        for (int i = 0; i < list.size(); i++) {
            if (covers(list.getLong(i), pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), radius)) {
                return true;
            }
        }
        return false;
    }

    /** Box test on the packed position, not on {@code BlockPos}: no allocation per probe. */
    static boolean covers(long ward, int x, int y, int z, int radius) {
        // Inclusive bounds: radius 16 around x = 100 covers x from 84 to 116.
        return radius > 0
                && Math.abs(BlockPos.m_121983_(ward) - x) <= radius
                && Math.abs(BlockPos.m_122008_(ward) - y) <= radius
                && Math.abs(BlockPos.m_122015_(ward) - z) <= radius;
    }

    /**
     * Self-test: a ward shields a cube of exactly radius blocks in every
     * direction, nothing at radius 0, negative coordinates survive the
     * packing, and the saved list comes back as it was.
     */
    public static List<String> check() {
        List<String> out = new ArrayList<>();
        long ward = new BlockPos(100, 64, -40).m_121878_();

        // the corners of the cube stand, the planes directly beyond do not
        if (!covers(ward, 100, 64, -40, 16) || !covers(ward, 116, 48, -24, 16)
                || covers(ward, 117, 64, -40, 16) || covers(ward, 100, 81, -40, 16)
                || covers(ward, 100, 64, -57, 16)) {
            out.add("ki ward: the shielded cube is not exactly radius blocks in every direction");
        }
        // radius 0 shields nothing, not even the ward's own block
        if (covers(ward, 100, 64, -40, 0)) {
            out.add("ki ward: radius 0 still shields its own block");
        }
        // negative coordinates survive the packing
        if (covers(new BlockPos(-5, -60, 7).m_121878_(), 5, -60, 7, 9)
                || !covers(new BlockPos(-5, -60, 7).m_121878_(), 4, -60, 7, 9)) {
            out.add("ki ward: negative coordinates are not read back from the packed position");
        }

        // the whole list survives the saving, the emptiness included
        KiWards saved = new KiWards();
        saved.wards.add(ward);
        // Saves into a fresh tag and loads it back, the same path a world save and reload takes.
        KiWards back = load(saved.m_7176_(new CompoundTag()));
        if (back.wards.size() != 1 || back.wards.getLong(0) != ward
                || !load(new CompoundTag()).wards.isEmpty()) {
            out.add("ki ward: the saved list does not come back as it was, or a missing list is not empty");
        }
        return out;
    }
}
