/*
 * Checks that the harbour slice templates among the palace's slices carry exactly the transporter
 * blocks of the five parked transporters listed in HARBOUR. check collects the shape and cleanup
 * selftest failures, reads every "weg" slice whose chunk a harbour transporter touches, and merges
 * each template's transporter blocks into one map from world position to block state string via
 * cells. faults compares that map with the cells computed from TransporterShapes.partAt. Two
 * counter-checks then damage a copy of the map to confirm that faults notices.
 */
package com.nornelio.dmzsparking.vegeta;

import com.nornelio.dmzsparking.testbau.TransporterCleanup;
import com.nornelio.dmzsparking.testbau.TransporterShapes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Rotation;

public final class TransporterFixtures {

    // Block ids of a transporter's anchor and of its other cells.
    static final String ANCHOR = "dmzsparking:parked_transporter";
    static final String PART = "dmzsparking:transporter_part";

    // Anchor and facing of each transporter parked in the harbour slices,
    // all of them sealed (open=false).
    static final List<Object[]> HARBOUR = List.of(
            new Object[]{new BlockPos(205, 147, -204), Direction.EAST},
            new Object[]{new BlockPos(195, 147, -208), Direction.EAST},
            new Object[]{new BlockPos(185, 147, -208), Direction.EAST},
            new Object[]{new BlockPos(161, 147, -162), Direction.SOUTH},
            new Object[]{new BlockPos(158, 147, -172), Direction.SOUTH});

    private TransporterFixtures() {}

    public static List<String> check() {
        List<String> wrong = new ArrayList<>(TransporterShapes.check());
        wrong.addAll(TransporterCleanup.check());
        VegetaPalaceBuilder.Index index = VegetaPalaceBuilder.index();
        // Without a palace index, only the two selftests' failures are reported.
        if (index == null) return wrong;
        Set<ChunkPos> chunks = new HashSet<>();
        // A slice is read only if its chunk holds a cell of some harbour transporter.
        for (Object[] h : HARBOUR) chunks.addAll(TransporterShapes.chunks((BlockPos) h[0], (Direction) h[1]));
        Map<BlockPos, String> found = new HashMap<>();
        for (VegetaPalaceBuilder.Slice s : index.slices()) {
            if (!"weg".equals(s.set())
                    || !chunks.contains(new ChunkPos(s.chunkX(), s.chunkZ()))) continue;
            String path = "/data/dmzsparking/structures/vegeta_" + s.set() + "/" + s.name() + ".nbt";
            try (InputStream in = TransporterFixtures.class.getResourceAsStream(path)) {
                // A missing resource is reported and skipped rather than ending the whole check.
                if (in == null) {
                    wrong.add("harbour slice missing: " + path);
                    continue;
                }
                // A turned slice is still read, but its stored facing properties would not match
                // the turned world, so it is reported.
                if (s.rotation() != Rotation.NONE)
                    wrong.add("harbour slice " + s.name() + " is turned (" + s.rotation()
                            + "): its cells' facings would turn too");
                // Later slices overwrite earlier entries at the same world position.
                found.putAll(cells(NbtIo.m_128939_(in), s.at()));
            } catch (IOException broken) {
                wrong.add("harbour slice " + s.name() + " unreadable: " + broken);
            }
        }
        wrong.addAll(faults(found));

        // Counter-checks: wrong states the comparison must not let pass.
        if (!found.isEmpty()) {
            Map<BlockPos, String> less = new HashMap<>(found);
            // Cell 7 of the first transporter: removing it must raise a fault, and so must
            // relabelling it part 8.
            BlockPos first = TransporterShapes.partAt((BlockPos) HARBOUR.get(0)[0],
                    (Direction) HARBOUR.get(0)[1], 7);
            less.remove(first);
            if (faults(less).isEmpty())
                wrong.add("counter-check: a transporter with a missing cell passes");
            Map<BlockPos, String> renumbered = new HashMap<>(found);
            renumbered.put(first, "dmzsparking:transporter_part[facing=east,open=false,part=8]");
            if (faults(renumbered).isEmpty())
                wrong.add("counter-check: a cell with another number passes");
        }
        return wrong;
    }

    /** The transporter blocks of a slice template by world position, each
     *  named as a block state string, so two sets can be compared one by one. */
    static Map<BlockPos, String> cells(CompoundTag template, BlockPos at) {
        Map<BlockPos, String> out = new HashMap<>();
        // Type 10 is the NBT compound tag, and 3 at pos is the int tag.
        ListTag palette = template.m_128437_("palette", 10);
        // Indexed like the palette; entries stay null for blocks that are not ours, and those
        // blocks are skipped below.
        String[] names = new String[palette.size()];
        for (int k = 0; k < palette.size(); k++) {
            CompoundTag entry = palette.m_128728_(k);
            String name = entry.m_128461_("Name");
            if (!name.equals(ANCHOR) && !name.equals(PART)) continue;
            CompoundTag props = entry.m_128469_("Properties");
            // Builds strings such as
            // "dmzsparking:transporter_part[facing=east,open=false,part=8]", in the exact property
            // order faults expects, since the comparison is by string.
            names[k] = name + "[facing=" + props.m_128461_("facing") + ",open="
                    + props.m_128461_("open")
                    + (name.equals(PART) ? ",part=" + props.m_128461_("part") : "") + "]";
        }
        ListTag blocks = template.m_128437_("blocks", 10);
        for (int k = 0; k < blocks.size(); k++) {
            CompoundTag block = blocks.m_128728_(k);
            int state = block.m_128451_("state");
            if (state < 0 || state >= names.length || names[state] == null) continue;
            ListTag pos = block.m_128437_("pos", 3);
            // Template positions are relative, so at shifts them to world positions.
            out.put(at.m_7918_(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2)), names[state]);
        }
        return out;
    }

    /** Compares the found cells with those the harbour transporters should have; needs no level. */
    static List<String> faults(Map<BlockPos, String> found) {
        List<String> faults = new ArrayList<>();
        Map<BlockPos, String> expected = new HashMap<>();
        for (Object[] h : HARBOUR) {
            BlockPos anchor = (BlockPos) h[0];
            Direction facing = (Direction) h[1];
            // The anchor gets no part property; parts are numbered from 1 up to cellCount - 1.
            expected.put(anchor, ANCHOR + "[facing=" + facing.m_122433_() + ",open=false]");
            for (int n = 1; n < TransporterShapes.cellCount(); n++) {
                BlockPos at = TransporterShapes.partAt(anchor, facing, n);
                // put returns the earlier value when another transporter already claimed this
                // position; the later one's string stays.
                if (expected.put(at, PART + "[facing=" + facing.m_122433_() + ",open=false,part=" + n + "]") != null)
                    faults.add("two transporters share the cell " + at.m_123344_());
            }
        }
        // The "[" after the id keeps other block ids that merely begin with the anchor's id out of
        // the count.
        long anchors = found.values().stream().filter(v -> v.startsWith(ANCHOR + "[")).count();
        if (anchors != HARBOUR.size())
            faults.add("the harbour slices carry " + anchors + " transporter anchors, expected " + HARBOUR.size());
        // Each expected position must carry exactly the expected string; an absent entry reads as
        // "nothing of ours".
        for (var e : expected.entrySet()) {
            String there = found.get(e.getKey());
            if (!e.getValue().equals(there))
                faults.add("at " + e.getKey().m_123344_() + " expected " + e.getValue()
                        + ", the slice has " + (there == null ? "nothing of ours" : there));
        }
        // Anything found outside the expected positions counts as stray.
        for (var at : found.keySet())
            if (!expected.containsKey(at))
                faults.add("stray transporter block at " + at.m_123344_() + ": " + found.get(at));
        return faults;
    }
}
