/*
 * Gives each parked vehicle whose spec has a storage box a two-row chest container, lazily
 * attached to its book entry and saved as a list of slot-tagged item tags. `open` resolves the
 * clicked anchor to its entry, asks `refusal` whether the player may use it, gets or creates the
 * `Hold` through `of`, and opens a chest menu on it. The container re-runs `refusal` each time the
 * menu asks whether the player may still use it, so closing the hatch, walking away or the vehicle
 * leaving ends access. `save` and `load` are the persistence pair, and `check` is a self-test that
 * returns failure messages, with an empty list meaning everything held.
 */
package com.nornelio.dmzsparking.vehicle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Der Laderaum eines Fahrzeugs - am {@link VehicleBook.Entry} gehalten und im Buch gespeichert.
 */
public final class VehicleStowage {

    static final int ROWS = 2;
    /**
     * Two chest rows of nine give 18 slots, indexes 0 to 17.
     */
    static final int SLOTS = 9 * ROWS;
    /** Name der Gruppe, deren Klappe den Laderaum freigibt. */
    static final String HATCH = "hatch_storage";

    private VehicleStowage() {}

    /** Der Behaelter eines Eintrags; jede Aenderung markiert das Buch als geaendert. */
    static final class Hold extends SimpleContainer {
        private final VehicleBook book;
        private final VehicleBook.Entry entry;

        Hold(VehicleBook book, VehicleBook.Entry entry) {
            super(SLOTS);
            this.book = book;
            this.entry = entry;
        }

        @Override
        public void m_6596_() {
            super.m_6596_();
            book.m_77762_();
        }

        @Override
        public boolean m_6542_(Player player) {
            // Validity is tied to the same rules as opening, so the open menu stops being usable
            // as soon as any of them fails; non-server players are always refused.
            return player instanceof ServerPlayer sp && refusal(sp, entry) == null;
        }
    }

    /**
     * Returns `null` when the entry is missing, the kind has no spec or its spec has no storage
     * box. Otherwise it creates the container once and reuses the one stored on the entry.
     */
    static Hold of(VehicleBook book, VehicleBook.Entry entry) {
        if (entry == null) return null;
        VehicleSpec spec = VehicleSpec.of(entry.kind());
        if (spec == null || spec.storage() == null) return null;
        if (entry.stowage == null) entry.stowage = new Hold(book, entry);
        return entry.stowage;
    }

    /** Oeffnet den Laderaum; liefert {@code null} oder den Schluessel der Ablehnung. */
    static String open(ServerLevel level, BlockPos clicked, ServerPlayer player) {
        // Only a click on the anchor block counts. Its block entity names the entry, and the
        // entry's own position must equal the clicked position, so a stale anchor elsewhere is
        // refused.
        if (!(level.m_7702_(clicked) instanceof VehicleAnchorBlockEntity be)) return "message.dmzsparking.vehicle.gone";
        VehicleBook book = VehicleBook.of(level.m_7654_());
        VehicleBook.Entry entry = book.get(be.ship());
        if (entry == null || entry.pos() == null || !clicked.equals(entry.pos()))
            return "message.dmzsparking.vehicle.no_stowage";
        String no = refusal(player, entry);
        if (no != null) return no;
        Hold stowage = of(book, entry);
        if (stowage == null) return "message.dmzsparking.vehicle.no_stowage";
        // The menu uses the vanilla chest layout with `ROWS` rows over the same `Hold` object, so
        // every viewer sees and edits one shared inventory.
        player.m_5893_(new SimpleMenuProvider(
                (id, inv, p) -> new ChestMenu(MenuType.f_39958_, id, inv, stowage, ROWS),
                Component.m_237110_("message.dmzsparking.vehicle.stowage_title",
                        Component.m_237115_("ship.dmzsparking." + entry.kind().id()))));
        return null;
    }

    /** {@code null}, wenn der Spieler den Laderaum greifen darf, sonst der Schluessel der Ablehnung. */
    static String refusal(ServerPlayer player, VehicleBook.Entry entry) {
        // Checks run cheapest first and the first failure decides the message key. Spectators and
        // dead players are turned away before the world is touched.
        if (player.m_5833_() || !player.m_6084_()) return "message.dmzsparking.vehicle.cannot_sit";
        // The vehicle must be parked with a known position in the player's current dimension,
        // compared by the dimension key's string form.
        if (entry.where() != VehicleBook.Where.PARKED
                || entry.pos() == null || entry.dimension() == null
                || !entry.dimension().equals(player.m_9236_().m_46472_().m_135782_().toString()))
            return "message.dmzsparking.vehicle.gone";
        ServerLevel level = (ServerLevel) player.m_9236_();
        // The chunk is checked before the block is read, so an unloaded anchor never forces a
        // load.
        if (!level.m_46749_(entry.pos())) return "message.dmzsparking.vehicle.gone"; // nicht geladen
        BlockState a = level.m_8055_(entry.pos());
        if (!(a.m_60734_() instanceof VehicleAnchorBlock) || a.m_61143_(VehicleAnchorBlock.KIND) != entry.kind())
            return "message.dmzsparking.vehicle.gone"; // Anker weg oder andere Art
        VehicleSpec spec = VehicleSpec.of(entry.kind());
        // `hatchGroup` accepts `null`, which is why it can run before `spec` is checked.
        int hatch = hatchGroup(spec);
        if (spec == null || spec.storage() == null || hatch < 0) return "message.dmzsparking.vehicle.no_stowage";
        // The anchor block state keeps one access property per group index; only OPEN counts, so a
        // hatch that is still moving is refused.
        if (a.m_61143_(VehicleAnchorBlock.access(hatch)) != AccessState.OPEN)
            return "message.dmzsparking.vehicle.stowage_shut";
        if (!VehiclePolicy.mayBoard(entry, player))
            return "message.dmzsparking.vehicle.not_aboard";
        // The storage box is moved to world space with the anchor's stored facing before the reach
        // test.
        AABB world = VehicleSpec.toWorld(
                entry.pos(), a.m_61143_(VehicleAnchorBlock.f_54117_), spec.storage());
        // Measured from the eye to the nearest point of the box, not to its centre, with a limit
        // of 6 blocks.
        if (reachDistance(world, player.m_146892_()) > 6.0D)
            return "message.dmzsparking.vehicle.too_far";
        return null;
    }

    /** Index der Gruppe {@link #HATCH} unter den ersten zwei Gruppen, sonst {@code -1}. */
    static int hatchGroup(VehicleSpec spec) {
        if (spec == null) return -1;
        for (int i = 0; i < Math.min(2, spec.groups().size()); i++)
            if (HATCH.equals(spec.groups().get(i).name())) return i;
        return -1;
    }

    /** Abstand vom Auge zur naechsten Stelle der Box, 0 innerhalb. */
    static double reachDistance(AABB box, Vec3 eye) {
        // On each axis the gap is how far the eye lies below the minimum or above the maximum, and
        // 0 when it is inside. For box 0..1 and eye x = 4 the gap is 4 - 1 = 3.
        double dx = Math.max(Math.max(box.f_82288_ - eye.f_82479_, 0.0D), eye.f_82479_ - box.f_82291_);
        double dy = Math.max(Math.max(box.f_82289_ - eye.f_82480_, 0.0D), eye.f_82480_ - box.f_82292_);
        double dz = Math.max(Math.max(box.f_82290_ - eye.f_82481_, 0.0D), eye.f_82481_ - box.f_82293_);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    // --- Persistenz ---

    static ListTag save(Hold hold) {
        ListTag out = new ListTag();
        for (int i = 0; i < hold.m_6643_(); i++) {
            ItemStack stack = hold.m_8020_(i);
            if (stack.m_41619_()) continue;
            CompoundTag tag = stack.m_41739_(new CompoundTag());
            tag.m_128344_("platz", (byte) i);
            out.add(tag);
        }
        return out;
    }

    /** Traegt die Stacks in ihre gespeicherten Plaetze ein; Plaetze ausserhalb des Behaelters werden uebergangen. */
    static void load(Hold hold, ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            // Masking reads the byte as 0..255, so a negative stored byte becomes a large index
            // and is skipped below.
            int slot = tag.m_128445_("platz") & 255;
            if (slot >= hold.m_6643_()) continue; // Platz ausserhalb des Behaelters
            hold.m_6836_(slot, ItemStack.m_41712_(tag));
        }
    }

    // --- Selbstprobe ---

    static List<String> check() {
        List<String> out = new ArrayList<>();
        VehicleBook book = new VehicleBook();
        VehicleBook.Entry entry = book.create(VehicleKind.TRANSPORTER, null, null);
        Hold hold = new Hold(book, entry);
        // Uses the first and last slot so that both ends of the index range are exercised.
        hold.m_6836_(0, new ItemStack(Items.f_42406_, 5));
        hold.m_6836_(17, new ItemStack(Items.f_42416_, 3));

        ListTag saved = save(hold);
        Hold fresh = new Hold(book, entry);
        load(fresh, saved);
        // Exactly two tags are expected because empty slots are not saved, and slot 5 must stay
        // empty after loading.
        if (saved.size() != 2 || fresh.m_8020_(0).m_41613_() != 5
                || !fresh.m_8020_(17).m_150930_(Items.f_42416_) || !fresh.m_8020_(5).m_41619_())
            out.add("the stowage does not come back slot by slot");

        // Ein Platzindex ausserhalb des Behaelters darf die uebrigen nicht stoeren
        CompoundTag stale = new ItemStack(Items.f_41905_).m_41739_(new CompoundTag());
        // Slot 40 is beyond the 18 slots, so `load` must skip it without disturbing slots 0 and
        // 17.
        stale.m_128344_("platz", (byte) 40);
        ListTag mixed = save(hold);
        mixed.add(stale);
        Hold afterMarket = new Hold(book, entry);
        load(afterMarket, mixed);
        if (afterMarket.m_8020_(0).m_41613_() != 5 || afterMarket.m_8020_(17).m_41613_() != 3)
            out.add("a slot outside the stowage spoils the rest");

        // Expects the worked values: 3 for an eye 3 blocks outside the unit box, and 0 for an eye
        // at its centre.
        if (Math.abs(reachDistance(new AABB(0, 0, 0, 1, 1, 1), new Vec3(4, 0.5, 0.5)) - 3.0) > 1e-9
                || reachDistance(new AABB(0, 0, 0, 1, 1, 1), new Vec3(0.5, 0.5, 0.5)) != 0.0)
            out.add("the reach to the stowage is measured wrong");

        VehicleSpec spec = VehicleSpec.of(VehicleKind.TRANSPORTER);
        if (spec == null || spec.storage() == null || hatchGroup(spec) < 0)
            out.add("the transporter has no stowage behind a hatch");
        // A kind without a hatch group must get no container from `of`.
        if (hatchGroup(VehicleSpec.of(VehicleKind.CC_NAMEK)) >= 0
                || of(book, book.create(VehicleKind.CC_NAMEK, null, null)) != null)
            out.add("a ship without a stowage got one");

        // Ein Klick auf die Heckklappe trifft geschlossen die Klappe, offen den Laderaum
        if (spec != null && spec.storage() != null) {
            BlockPos base = new BlockPos(0, 64, 0);
            // The eye sits at model (0, 2, 1.3) over base (0, 64, 0) facing north, so in world
            // space it is (0.5, 66, 1.8), looking down and toward +z.
            Vec3 eye = VehicleSpec.toWorld(base, Direction.NORTH, new Vec3(0, 2, 1.3));
            Vec3 look = new Vec3(0, -0.5, 1).m_82541_();
            int gate = hatchGroup(spec);
            // The last argument is 0 for the first aim and the hatch group's bit for the second;
            // the same ray must then hit the hatch and the storage respectively.
            VehicleInteraction.Hit closed = VehicleInteraction.aim(spec, base, Direction.NORTH, eye, look, 0);
            VehicleInteraction.Hit open = VehicleInteraction.aim(spec, base, Direction.NORTH, eye, look, 1 << gate);
            if (closed == null || closed.target() != VehicleInteraction.Target.ACCESS || closed.index() != gate)
                out.add("a click at the shut tail hatch does not reach the hatch");
            if (open == null || open.target() != VehicleInteraction.Target.STORAGE)
                out.add("a click into the open tail hatch does not reach the stowage");
        }

        // An empty list means every check passed.
        return out;
    }
}
