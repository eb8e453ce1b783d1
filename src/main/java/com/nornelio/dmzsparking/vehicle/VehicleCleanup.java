package com.nornelio.dmzsparking.vehicle;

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
 * Räumt nach dem Abbau eines Ankers die verwaisten Zellen seines Rumpfs.
 *
 * <p>Grundregel: <b>der Anker räumt nur Zellen SEINES EIGENEN Rumpfs</b> — nur Rumpfblöcke, die
 * seine Art an dieser Stelle erwartet, nur solange der Anker nicht wieder steht und nur, wenn kein
 * anderes Schiff die Zelle beansprucht. Fremde Blöcke bleiben stehen.</p>
 *
 * <p>Liegt eine Zelle beim Abbau in einem nicht geladenen Chunk, bleibt eine Notiz gespeichert;
 * sobald ein betroffener Chunk lädt, wird der Rest nachgeholt.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class VehicleCleanup {

    /**
     * Holds only static helpers and event handlers, so it is never instantiated.
     */
    private VehicleCleanup() {}

    /** Ein abgebauter Anker: Position, Art und Bauausrichtung seines Rumpfs. */
    record Removal(BlockPos anchor, VehicleKind kind, Direction facing) {}

    /** Die noch offenen Abbau-Notizen einer Welt. */
    static final class Record extends SavedData {

        static final String NAME = "dmzsparking_fahrzeug_abbau";

        /**
         * Removal is a record, so equal anchor, kind and facing count as one note, and the set
         * keeps at most one note per removed anchor, in insertion order.
         */
        final Set<Removal> removals = new LinkedHashSet<>();

        static Record of(ServerLevel level) {
            // Loads the notes saved under NAME, or starts an empty set when the level has none
            // yet.
            return level.m_8895_().m_164861_(Record::load, Record::new, NAME);
        }

        static Record load(CompoundTag tag) {
            Record record = new Record();
            // 10 = Liste aus Compound-Tags
            ListTag list = tag.m_128437_("abgebaut", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                // A direction name that matches no Direction gives null and is filtered out below
                // together with vertical facings.
                Direction facing = Direction.m_122402_(entry.m_128461_("richtung"));
                VehicleKind kind = VehicleKind.byId(entry.m_128461_("art"));
                // Nur bekannte Arten mit Anker und waagerechter Richtung; alles andere wird verworfen.
                if (facing != null && facing.m_122434_() != Direction.Axis.Y
                        && kind != null && kind.carrier() == VehicleKind.Carrier.ANCHOR) {
                    // Only entries that pass the filter are kept, so a broken or foreign entry is
                    // dropped for good on the next save.
                    record.removals.add(new Removal(
                            new BlockPos(entry.m_128451_("x"), entry.m_128451_("y"), entry.m_128451_("z")),
                            kind, facing));
                }
            }
            return record;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag t) {
            ListTag list = new ListTag();
            for (Removal r : this.removals) {
                CompoundTag e = new CompoundTag();
                e.m_128405_("x", r.anchor().m_123341_());
                e.m_128405_("y", r.anchor().m_123342_());
                e.m_128405_("z", r.anchor().m_123343_());
                e.m_128359_("art", r.kind().id());
                e.m_128359_("richtung", r.facing().m_122433_());
                list.add(e);
            }
            t.m_128365_("abgebaut", list);
            return t;
        }
    }

    /** Anker gesetzt: eine offene Abbau-Notiz für genau diesen Anker entfällt. */
    static void anchorPlaced(ServerLevel level, BlockPos anchor, VehicleKind kind, Direction facing) {
        Record r = Record.of(level);
        // Equal position, kind and facing are needed; a note for the same spot with another kind
        // or facing stays open.
        if (r.removals.remove(new Removal(anchor.m_7949_(), kind, facing))) {
            // Marked dirty only when a note was actually dropped, so an unchanged set is not
            // written again.
            r.m_77762_();
        }
    }

    /**
     * Anker abgebaut: räumt die verwaisten Zellen seines eigenen Rumpfs in geladenen Chunks. Liegt
     * eine Zelle in einem nicht geladenen Chunk, wird eine Notiz für später gespeichert.
     */
    static void anchorRemoved(ServerLevel level, BlockPos anchor, VehicleKind kind, Direction facing) {
        // Becomes false as soon as one cell lies in an unloaded chunk; only then is a note needed.
        boolean all = true;
        for (BlockPos o : VehicleCells.of(kind).offsets()) {
            // The zero offset is the anchor's own position, which this cleanup never clears.
            if (o.equals(BlockPos.f_121853_)) continue; // der Anker selbst
            BlockPos at = VehicleCells.cellAt(anchor, facing, o);
            if (level.m_46749_(at)) {
                removeIfOrphan(level, at, anchor, kind, facing);
            } else {
                // Chunk gerade nicht geladen: wird beim Laden des Chunks nachgeholt.
                all = false;
            }
        }
        // All cells were loaded and handled now, so nothing is left to catch up on.
        if (all) return;
        Record r = Record.of(level);
        // add returns false for a note that is already open, so a repeat removal does not mark the
        // data dirty again.
        if (r.removals.add(new Removal(anchor.m_7949_(), kind, facing))) r.m_77762_();
    }

    /**
     * Räumt die Zelle {@code at} des Ankers {@code anchor} (Art {@code kind}, Ausrichtung
     * {@code facing}), wenn sie nach {@link #removable} verwaist ist. {@code true}, wenn geräumt
     * wurde.
     */
    static boolean removeIfOrphan(ServerLevel level, BlockPos at, BlockPos anchor, VehicleKind kind,
            Direction facing) {
        // Without the anchor's chunk it is unknown whether the anchor stands, so nothing is
        // cleared until both chunks are loaded.
        if (!level.m_46749_(at) || !level.m_46749_(anchor)) return false;
        BlockState cell = level.m_8055_(at);
        BlockState anchorState = level.m_8055_(anchor);
        // An anchor counts as standing only with the same kind and facing; another anchor at the
        // same spot does not protect these cells.
        boolean stands = anchorState.m_60734_() instanceof VehicleAnchorBlock
                && anchorState.m_61143_(VehicleAnchorBlock.KIND) == kind
                && anchorState.m_61143_(VehicleAnchorBlock.f_54117_) == facing;
        // Eine Zelle, die ein anderes Schiff beansprucht, bleibt stehen.
        VehicleRegistry.Placed other = VehicleRegistry.shipAt(level, at);
        // A registry entry whose anchor is this same position does not block clearing; only a ship
        // anchored elsewhere does.
        boolean claimed = other != null && !other.anchor().equals(anchor);
        BlockPos o = VehicleCells.offsetOf(anchor, facing, at);
        // Die Zellen der eigenen Art entscheiden, ob an dieser Stelle ein Rumpfblock erwartet wird.
        if (!removable(cell.m_60734_() instanceof VehicleHullBlock, VehicleCells.of(kind).has(o.m_123341_(), o.m_123342_(), o.m_123343_()), stands, claimed)) return false;
        // Replaced with air; flag 2 sends the change to clients without neighbour block updates.
        level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
        return true;
    }

    /**
     * Die Grundregel als reine Rechnung: geräumt wird nur ein eigener Rumpfblock an einer erwarteten
     * Stelle, solange der Anker nicht steht und kein anderes Schiff die Zelle beansprucht.
     */
    static boolean removable(boolean ourCell, boolean expectedHere, boolean anchorStands,
            boolean otherShipClaims) {
        // Kept free of world access so check() can test the rule without a level.
        return ourCell && expectedHere && !anchorStands && !otherShipClaims;
    }

    /**
     * Chunk geladen: offene Notizen, die diesen Chunk berühren, werden nachgeholt — geplant auf dem
     * Server-Thread, nicht mitten im Laden.
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Client-side levels carry no notes.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        ChunkPos chunk = event.getChunk().m_7697_();
        // Only the ChunkPos is captured; if the chunk unloads again before the task runs, sweep's
        // loaded checks skip its cells.
        level.m_7654_().m_6937_(new TickTask(level.m_7654_().m_129921_(), () -> sweep(level, chunk)));
    }

    /**
     * Räumt für jede Notiz, die {@code chunk} berührt, die geladenen Zellen. Die Notiz entfällt,
     * sobald alle ihre Zellen geladen und damit bearbeitet waren.
     */
    static void sweep(ServerLevel level, ChunkPos chunk) {
        Record r = Record.of(level);
        if (r.removals.isEmpty()) return;
        // Iterates over a copy because notes are removed from the set inside the loop.
        for (Removal removal : List.copyOf(r.removals)) {
            VehicleCells cells = VehicleCells.of(removal.kind());
            // Notes whose cells touch no part of this chunk are left for another chunk's load.
            if (!cells.chunks(removal.anchor(), removal.facing()).contains(chunk)) continue;
            boolean all = true;
            for (BlockPos o : cells.offsets()) {
                BlockPos at = VehicleCells.cellAt(removal.anchor(), removal.facing(), o);
                // The zero offset also passes this check, so a note stays open until the anchor's
                // chunk is loaded too.
                if (!level.m_46749_(at)) { all = false; continue; }
                if (!o.equals(BlockPos.f_121853_)) removeIfOrphan(level, at, removal.anchor(), removal.kind(), removal.facing());
            }
            // Once every cell was loaded, the note ends even if some cells were kept because the
            // anchor stood again or another ship claimed them.
            if (all) {
                r.removals.remove(removal);
                r.m_77762_();
            }
        }
    }

    /** Selbstprobe: die Grundregel und das Speichern und Laden der Notizen. */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // ein eigener verwaister Rumpfblock wird geräumt
        if (!removable(true, true, false, false)) {
            wrong.add("cleanup keeps an orphaned hull cell of its own");
        }
        // fremde Blöcke bleiben stehen
        if (removable(false, true, false, false)) {
            wrong.add("cleanup removes a stranger's block at a cell's place");
        }
        // der Anker darf nur seine eigenen Zellen räumen
        if (removable(true, false, false, false)) {
            wrong.add("cleanup removes a hull cell the table does not expect there");
        }
        // solange der Anker noch steht, wird nichts geräumt, und fremde Rümpfe bleiben ebenso stehen.
        if (removable(true, true, true, false)) {
            wrong.add("cleanup removes a cell whose anchor stands");
        }
        if (removable(true, true, false, true)) {
            wrong.add("cleanup removes a cell another ship claims");
        }

        Record r = new Record();
        // A round trip must give an equal set; record equality compares the removals by value.
        r.removals.add(new Removal(new BlockPos(5, 64, -7), VehicleKind.KING_COLD, Direction.WEST));
        Record back = Record.load(r.m_7176_(new CompoundTag()));
        if (!back.removals.equals(r.removals)) {
            wrong.add("a removal note does not survive saving and loading");
        }
        CompoundTag broken = new CompoundTag();
        ListTag list = new ListTag();
        CompoundTag e = new CompoundTag();
        // An entry without coordinates whose kind must not pass the load filter; load has to drop
        // it.
        e.m_128359_("art", "bardock_leek");
        e.m_128359_("richtung", "north");
        list.add(e);
        broken.m_128365_("abgebaut", list);
        if (!Record.load(broken).removals.isEmpty()) {
            wrong.add("a removal note for a ship without cells (or broken) is kept");
        }
        return wrong;
    }
}
