package com.nornelio.dmzsparking.testbau;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Removes the part blocks of a removed transporter. Parts in unloaded chunks are noted in
 * a saved record and cleared when their chunk is loaded.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class TransporterCleanup {

    private TransporterCleanup() {
    }

    /** One transporter, given by its anchor position and facing. */
    record Removal(BlockPos anchor, Direction facing) {
    }

    /** Saved set of removed transporters whose parts may still be left in the world. */
    static final class Record extends SavedData {

        /**
         * Stored notes are found under this name; with another name they no longer load.
         */
        static final String NAME = "dmzsparking_transporter_abbau";

        /**
         * Removal is a record, so the same anchor and facing give a single entry. The linked set
         * keeps the order notes were added, which is also the saved order.
         */
        final Set<Removal> removals = new LinkedHashSet<>();

        static Record of(ServerLevel level) {
            // Record::load reads a stored record; Record::new starts an empty one.
            return level.m_8895_().m_164861_(Record::load, Record::new, NAME);
        }

        static Record load(CompoundTag tag) {
            Record record = new Record();
            ListTag list = tag.m_128437_("abgebaut", 10); // 10 = compound tags
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                Direction facing = Direction.m_122402_(entry.m_128461_("richtung"));
                if (facing == null || facing.m_122434_() == Direction.Axis.Y)
                    continue; // skip entries without a readable horizontal facing
                record.removals.add(new Removal(new BlockPos(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z")), facing));
            }
            return record;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // These key names must match the ones load reads: abgebaut, x, y, z and richtung.
            ListTag list = new ListTag();
            for (Removal removal : removals) {
                CompoundTag entry = new CompoundTag();
                entry.m_128405_("x", removal.anchor().m_123341_());
                entry.m_128405_("y", removal.anchor().m_123342_());
                entry.m_128405_("z", removal.anchor().m_123343_());
                entry.m_128359_("richtung", removal.facing().m_122433_());
                list.add(entry);
            }
            tag.m_128365_("abgebaut", list);
            return tag;
        }
    }

    /** Whether the transporter at this anchor and facing is noted as removed. */
    static boolean removed(ServerLevel level, BlockPos anchor, Direction facing) {
        // A null anchor never counts as removed.
        return anchor != null && Record.of(level).removals.contains(new Removal(anchor, facing));
    }

    /** An anchor has been placed here: drop any removal note for it. */
    static void anchorPlaced(ServerLevel level, BlockPos anchor, Direction facing) {
        Record record = Record.of(level);
        // Keyed by m_7949_ of the anchor as in anchorRemoved, so the same position finds its note.
        // The record is marked only when a note was actually dropped.
        if (record.removals.remove(new Removal(anchor.m_7949_(), facing)))
            record.m_77762_();
    }

    /** An anchor is gone: clear its loaded parts and note the removal if some part was not loaded. */
    static void anchorRemoved(ServerLevel level, BlockPos anchor, Direction facing) {
        // One unloaded part is enough to note the removal. When every part was loaded and handled,
        // nothing is noted. Part 0 is skipped.
        boolean loaded = true;
        for (TransporterShapes.Part part : TransporterShapes.parts()) {
            if (part.number() == 0)
                continue;
            BlockPos pos = TransporterShapes.partAt(anchor, facing, part.number());
            if (level.m_46749_(pos))
                removeIfOrphan(level, pos, part.number(), facing, anchor);
            else
                loaded = false;
        }
        if (loaded)
            return;
        Record record = Record.of(level);
        if (record.removals.add(new Removal(anchor.m_7949_(), facing)))
            record.m_77762_();
    }

    /**
     * Replaces the block at {@code pos} with air when {@link TransporterShapes#removable}
     * allows it; both the position and the anchor must be loaded.
     *
     * @return whether the block was removed
     */
    static boolean removeIfOrphan(ServerLevel level, BlockPos pos, int number, Direction facing, BlockPos anchor) {
        // A null anchor, or an unloaded position or anchor, leaves the block as it is and returns
        // false.
        if (anchor == null || !level.m_46749_(pos) || !level.m_46749_(anchor))
            return false;
        BlockState state = level.m_8055_(pos);
        boolean ourPart = state.m_60734_() instanceof TransporterPartBlock;
        // For any other block, -1 and a null facing go to removable, which decides.
        int standing = ourPart ? state.m_61143_(TransporterPartBlock.PART) : -1;
        Direction standingFacing = ourPart ? state.m_61143_(TransporterPartBlock.f_54117_) : null;
        boolean lifted = ParkedTransporterBlock.stands(level.m_8055_(anchor), facing);
        if (!TransporterShapes.removable(ourPart, standing, standingFacing,
            pos, number, facing, anchor, lifted))
            return false;
        // Flags 3 both update the block and send the change to clients.
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        return true;
    }

    /** A loaded server chunk schedules a sweep for noted removals that reach into it. */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level))
            return;
        // The chunk position is taken while the event runs; the later sweep uses only that
        // position.
        ChunkPos chunk = event.getChunk().m_7697_();
        // run later on the server executor instead of inside the load event
        level.m_7654_().m_6937_(new TickTask(level.m_7654_().m_129921_(), () -> sweep(level, chunk)));
    }

    /** Clears the leftover parts of every noted transporter whose chunks include the given one. */
    static void sweep(ServerLevel level, ChunkPos taken) {
        Record record = Record.of(level);
        // Every chunk load reaches here, so an empty record returns before any chunk test.
        if (record.removals.isEmpty())
            return;
        // The loop runs over a copy, so notes added or dropped while parts are cleared do not
        // disturb it. sweep never drops a note, so each later load of one of these chunks sweeps
        // again and removeIfOrphan decides anew.
        for (Removal removal : List.copyOf(record.removals)) {
            if (!TransporterShapes.chunks(removal.anchor(), removal.facing()).contains(taken))
                continue;
            for (TransporterShapes.Part part : TransporterShapes.parts()) {
                if (part.number() <= 0)
                    continue; // only parts after the anchor
                removeIfOrphan(level, TransporterShapes.partAt(removal.anchor(), removal.facing(), part.number()),
                    part.number(), removal.facing(), removal.anchor());
            }
        }
    }

    // ===== self-test =====

    /** Self-test of the removal record; empty = no findings. */
    public static List<String> check() {
        List<String> findings = new ArrayList<>();

        // A tag without the list must load as an empty record.
        if (!Record.load(new CompoundTag()).removals.isEmpty())
            findings.add("an empty transporter record does not read as 'nothing removed'");

        Record record = new Record();
        record.removals.add(new Removal(new BlockPos(205, 147, -204), Direction.EAST));
        record.removals.add(new Removal(new BlockPos(161, 147, -162), Direction.SOUTH));
        // A save and load round trip must give the same set.
        Record back = Record.load(record.m_7176_(new CompoundTag()));
        if (!back.removals.equals(record.removals))
            findings.add("a transporter record does not survive saving and loading: " + back.removals);

        // One entry has a vertical facing and one an unknown facing name; load must drop both.
        CompoundTag garbage = new CompoundTag();
        ListTag list = new ListTag();
        CompoundTag broken = new CompoundTag();
        broken.m_128405_("x", 1);
        broken.m_128359_("richtung", "up");
        list.add(broken);
        CompoundTag other = new CompoundTag();
        other.m_128359_("richtung", "sideways");
        list.add(other);
        garbage.m_128365_("abgebaut", list);
        if (!Record.load(garbage).removals.isEmpty())
            findings.add("a transporter note with an unreadable facing is kept");

        return findings;
    }
}
