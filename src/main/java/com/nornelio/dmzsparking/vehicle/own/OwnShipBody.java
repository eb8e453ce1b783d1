package com.nornelio.dmzsparking.vehicle.own;

import com.nornelio.dmzsparking.travel.TravelPod;
import com.nornelio.dmzsparking.vehicle.HullDeck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.object.PlayState;

public class OwnShipBody extends TravelPod implements HullDeck.Walkable {

    /**
     * One cell of the interior as drawn: offset from the body plus the state
     * to show.
     */
    public record Drawn(BlockPos offset, BlockState state) {}


    // The stowed ship's id; empty for a shell not yet dressed.
    private static final EntityDataAccessor<Optional<UUID>> SHIP = SynchedEntityData.m_135353_(OwnShipBody.class, EntityDataSerializers.f_135041_);
    // The interior in the packed form built by pack().
    private static final EntityDataAccessor<CompoundTag> BLOCKS = SynchedEntityData.m_135353_(OwnShipBody.class, EntityDataSerializers.f_135042_);
    /**
     * Each rider's body-local offset as x, y, z, keyed by the rider's id as a string.
     */
    private static final EntityDataAccessor<CompoundTag> CREW = SynchedEntityData.m_135353_(OwnShipBody.class, EntityDataSerializers.f_135042_);
    /**
     * Read back by handScale(); defaults to 1.
     */
    private static final EntityDataAccessor<Float> TEMPO = SynchedEntityData.m_135353_(OwnShipBody.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Boolean> HIDDEN = SynchedEntityData.m_135353_(OwnShipBody.class, EntityDataSerializers.f_135035_);
    // Riders who are walking, each with a walk mark.
    private static final EntityDataAccessor<CompoundTag> WALK = SynchedEntityData.m_135353_(OwnShipBody.class, EntityDataSerializers.f_135042_);

    // The local rider's own walk offset, kept off the wire; others use walkAt().
    private Vec3 ownWalk;
    // Deck cells keyed by packed position, derived from the synced tag in deckFor.
    private Map<Long, BlockState> deckCells = Map.of();
    private CompoundTag deckFor;


    public OwnShipBody(EntityType<? extends OwnShipBody> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Before dress() the tags are empty, so lo and hi are missing, deck() returns null and the
        // default render box is used.
        this.f_19804_.m_135372_(SHIP, Optional.empty());
        this.f_19804_.m_135372_(BLOCKS, new CompoundTag());
        this.f_19804_.m_135372_(CREW, new CompoundTag());
        this.f_19804_.m_135372_(TEMPO, 1.0f);
        this.f_19804_.m_135372_(HIDDEN, false);
        this.f_19804_.m_135372_(WALK, new CompoundTag());
    }


    /**
     * Fills every synced value from a book entry: the ship id, the packed
     * interior, the crew offsets, the tempo, the hidden flag and the walkers.
     */
    void dress(OwnShipBook.Entry e, double tempo, boolean hidden, Set<UUID> walkers) {
        this.f_19804_.m_135381_(SHIP, Optional.of(e.id));
        this.f_19804_.m_135381_(BLOCKS, pack(e.pieces));
        CompoundTag c = new CompoundTag();
        for (Map.Entry<UUID, Vec3> m : e.crew.entrySet()) {
            CompoundTag at = new CompoundTag();
            at.m_128347_("x", m.getValue().f_82479_);
            at.m_128347_("y", m.getValue().f_82480_);
            at.m_128347_("z", m.getValue().f_82481_);
            c.m_128365_(m.getKey().toString(), at);
        }
        this.f_19804_.m_135381_(CREW, c);
        // Narrowed to float for syncing.
        this.f_19804_.m_135381_(TEMPO, (float) tempo);
        this.f_19804_.m_135381_(HIDDEN, hidden);
        CompoundTag w = new CompoundTag();
        // Every walker starts with walk mark 0.
        walkers.forEach(id -> w.m_128405_(id.toString(), 0));
        this.f_19804_.m_135381_(WALK, w);
    }


    /** Marks the interior blocks as hidden. */
    void hide() {
        this.f_19804_.m_135381_(HIDDEN, true);
    }


    public UUID ship() {
        return this.f_19804_.m_135370_(SHIP).orElse(null);
    }


    public boolean blocksHidden() {
        return this.f_19804_.m_135370_(HIDDEN);
    }


    /**
     * The synced shape of the interior:
     *   - "palette": the distinct block tags, each stored once;
     *   - "p": each cell offset packed into one int, base 128 per axis;
     *   - "s": the palette index of each cell;
     *   - "lo" / "hi": the corners of the pieces' box.
     * Pieces without a three-int offset are skipped.
     */
    static CompoundTag pack(ListTag pieces) {
        ListTag palette = new ListTag();
        Map<CompoundTag, Integer> index = new HashMap<>();
        int n = pieces.size();
        int[] cells = new int[n];
        int[] kinds = new int[n];
        int k = 0;
        BlockPos[] box = OwnShips.box(pieces);
        for (int i = 0; i < n; i++) {
            CompoundTag t = pieces.m_128728_(i);
            int[] o = t.m_128465_("o");
            // Skipped pieces leave no cell, so k counts only kept cells and the arrays are trimmed
            // to k below.
            if (o.length != 3) continue;
            CompoundTag block = t.m_128469_("block");
            // CompoundTag compares by content, so equal block tags share one palette entry.
            Integer at = index.get(block);
            if (at == null) {
                at = palette.size();
                index.put(block, at);
                palette.add(block);
            }
            // Each axis takes one byte after adding 128, so offsets must lie in -128..127. For
            // example, (1, -2, 3) packs as 129<<16 | 126<<8 | 131 = 8486531.
            cells[k] = (o[0] + 128) << 16 | (o[1] + 128) << 8 | (o[2] + 128);
            kinds[k] = at;
            k++;
        }
        CompoundTag out = new CompoundTag();
        out.m_128365_("palette", palette);
        out.m_128385_("p", java.util.Arrays.copyOf(cells, k));
        out.m_128385_("s", java.util.Arrays.copyOf(kinds, k));
        out.m_128385_("lo", new int[]{box[0].m_123341_(), box[0].m_123342_(), box[0].m_123343_()});
        out.m_128385_("hi", new int[]{box[1].m_123341_(), box[1].m_123342_(), box[1].m_123343_()});
        return out;
    }


    /** Reverse of the packing in {@link #pack}. */
    static BlockPos unpack(int cell) {
        // Masking each byte and subtracting 128 restores the signed range -128..127 per axis.
        return new BlockPos(((cell >> 16) & 0xFF) - 128, ((cell >> 8) & 0xFF) - 128, (cell & 0xFF) - 128);
    }


    // The unpacked interior, cached against the synced tag it came from.
    private List<Drawn> drawn = List.of();
    private CompoundTag drawnFor;
    private int drawnMost;

    /**
     * The interior to draw: only cells with at least one empty neighbour of
     * the six, at most {@code most} of them, skipping air.
     */
    public List<Drawn> drawn(int most) {
        CompoundTag t = this.f_19804_.m_135370_(BLOCKS);
        // Compared by identity: every writer sets a new tag object rather than changing the synced
        // one, so a new tag means the interior changed.
        if (t == this.drawnFor && most == this.drawnMost) return this.drawn;
        this.drawnFor = t;
        this.drawnMost = most;
        ListTag palette = t.m_128437_("palette", 10);
        BlockState[] states = new BlockState[palette.size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), palette.m_128728_(i));
        }
        int[] cells = t.m_128465_("p");
        int[] kinds = t.m_128465_("s");
        // Packed offsets of non-air cells for neighbour lookups.
        Set<Integer> all = new HashSet<>();
        for (int i = 0; i < cells.length; i++) {
            if (i >= kinds.length || kinds[i] < 0 || kinds[i] >= states.length || !states[kinds[i]].m_60795_()) all.add(cells[i]);
        }
        List<Drawn> out = new ArrayList<>();
        // Steps of one cell along x, y and z in the packed form used by pack().
        int[] steps = {1 << 16, -(1 << 16), 1 << 8, -(1 << 8), 1, -1};
        // Cells are taken in packed order until most have been collected.
        for (int i = 0; i < cells.length && i < kinds.length && out.size() < most; i++) {
            boolean open = false;
            for (int s : steps) {
                // A cell is open when any of its six neighbours is missing; fully enclosed cells
                // are not drawn.
                open |= !all.contains(cells[i] + s);
            }
            BlockState st = (kinds[i] >= 0 && kinds[i] < states.length) ? states[kinds[i]] : null;
            // Skip palette indices out of range and air.
            if (open && st != null && !st.m_60795_()) {
                out.add(new Drawn(unpack(cells[i]), st));
            }
        }
        this.drawn = out;
        return out;
    }


    /** The draw budget, read from the config. */
    public static int mostDrawn() {
        return OwnShipConfig.read(OwnShipConfig.MAX_DRAWN);
    }


    /**
     * A rider's body-local offset. On the client, the local walking rider
     * uses its own walk offset instead of the synced one.
     */
    Vec3 offsetOf(Entity rider) {
        // Only the client's own walking rider gets the local offset, so its movement is not pulled
        // back to the synced value. The client check comes first, so ownRider() is only called on
        // the client.
        if (this.ownWalk != null && this.m_9236_().f_46443_
                && this.walking(rider.m_20148_()) && rider == ownRider()) {
            return this.ownWalk;
        }
        return this.walkAt(rider.m_20148_());
    }

    /** The local client player; only evaluated on the client. */
    private Entity ownRider() {
        // On the server this yields null, and the nested lambda keeps the client class from
        // loading there.
        return DistExecutor.<Entity>unsafeCallWhenOn(Dist.CLIENT, () -> () -> net.minecraft.client.Minecraft.m_91087_().f_91074_);
    }


    @Override
    public boolean walking(UUID rider) {
        return rider != null && this.f_19804_.m_135370_(WALK).m_128441_(rider.toString());
    }


    @Override
    public Vec3 walkAt(UUID rider) {
        CompoundTag t = this.f_19804_.m_135370_(CREW).m_128469_(rider.toString());
        // A rider with no stored offset gets an empty tag and so null, and callers then fall back
        // to the default seat.
        return t.m_128456_() ? null : new Vec3(t.m_128459_("x"), t.m_128459_("y"), t.m_128459_("z"));
    }


    @Override
    public int walkMark(UUID rider) {
        // A rider not walking reads as 0.
        return this.f_19804_.m_135370_(WALK).m_128451_(rider.toString());
    }


    /** Stores a rider's offset and, when {@code set}, bumps their walk mark. */
    void walk(UUID rider, Vec3 at, boolean set) {
        // Copied before changing, so that setting it stores a new object. Changing the synced tag
        // in place would leave the identity caches in drawn() and deck() stale.
        CompoundTag crew = this.f_19804_.m_135370_(CREW).m_6426_();
        CompoundTag t = new CompoundTag();
        t.m_128347_("x", at.f_82479_);
        t.m_128347_("y", at.f_82480_);
        t.m_128347_("z", at.f_82481_);
        crew.m_128365_(rider.toString(), t);
        this.f_19804_.m_135381_(CREW, crew);
        CompoundTag w = this.f_19804_.m_135370_(WALK).m_6426_();
        // Even with set false, this adds the rider to WALK with mark 0 if absent, so storing an
        // offset always makes the rider walking.
        w.m_128405_(rider.toString(), w.m_128451_(rider.toString()) + (set ? 1 : 0));
        this.f_19804_.m_135381_(WALK, w);
    }


    void standStill(UUID rider) {
        CompoundTag w = this.f_19804_.m_135370_(WALK).m_6426_();
        // Only the walk entry is removed; the rider's offset in CREW stays.
        w.m_128473_(rider.toString());
        this.f_19804_.m_135381_(WALK, w);
    }


    @Override
    public HullDeck.Deck deck() {
        CompoundTag t = this.f_19804_.m_135370_(BLOCKS);
        int[] lo = t.m_128465_("lo");
        int[] hi = t.m_128465_("hi");
        if (lo.length != 3 || hi.length != 3) return null;
        // Derive the cell map only when the synced tag changes.
        if (t != this.deckFor) {
            this.deckFor = t;
            ListTag palette = t.m_128437_("palette", 10);
            BlockState[] states = new BlockState[palette.size()];
            for (int i = 0; i < states.length; i++) {
                states[i] = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), palette.m_128728_(i));
            }
            int[] cells = t.m_128465_("p");
            int[] kinds = t.m_128465_("s");
            Map<Long, BlockState> m = new HashMap<>();
            for (int i = 0; i < cells.length && i < kinds.length; i++) {
                if (kinds[i] >= 0 && kinds[i] < states.length) {
                    // Keyed by the same packed long that near() builds from x, y and z, so the two
                    // must stay in step.
                    m.put(unpack(cells[i]).m_121878_(), states[kinds[i]]);
                }
            }
            this.deckCells = m;
        }
        // Captured in a local, so a deck already handed out keeps its cells when the map is later
        // rebuilt.
        Map<Long, BlockState> cells = this.deckCells;
        // Cells are centred on their x and z offsets and start at their y, hence ±0.5 on x and z
        // and +1 on top.
        final AABB extent = new AABB(lo[0] - 0.5, lo[1], lo[2] - 0.5, hi[0] + 0.5, hi[1] + 1.0, hi[2] + 0.5);
        return new HullDeck.Deck() {
            @Override public List<VoxelShape> near(AABB box) {
                return OwnShipBody.near(k -> {
                    BlockState s = cells.get(k);
                    return s == null ? null : HullDeck.flightShape(s);
                }, box);
            }
            @Override public AABB extent() { return extent; }
        };
    }


    /**
     * The non-empty shapes of every cell the box touches, each moved to its
     * cell's place.
     */
    static List<VoxelShape> near(java.util.function.LongFunction<VoxelShape> shapeAt, AABB box) {
        List<VoxelShape> out = new ArrayList<>();
        // Adding 0.5 before flooring finds the centred cell. For example, x from 0.4 to 0.6 covers
        // cells 0 and 1, and cell 1 spans 0.5 to 1.5.
        for (int x = (int) Math.floor(box.f_82288_ + 0.5); x <= (int) Math.floor(box.f_82291_ + 0.5); x++) {
            for (int y = (int) Math.floor(box.f_82289_); y <= (int) Math.floor(box.f_82292_); y++) {
                for (int z = (int) Math.floor(box.f_82290_ + 0.5); z <= (int) Math.floor(box.f_82293_ + 0.5); z++) {
                    VoxelShape s = shapeAt.apply(BlockPos.m_121882_(x, y, z));
                    // Shifted so cells are centred on x and z.
                    if (s != null && !s.m_83281_()) out.add(s.m_83216_(x - 0.5, y, z - 0.5));
                }
            }
        }
        return out;
    }


    /**
     * The deck is always turned 180 degrees.
     */
    @Override public float deckYaw() { return 180.0f; }


    @Override
    public void ownWalk(Vec3 feet) {
        this.ownWalk = feet;
    }


    /** A rider is at the helm while not walking. */
    @Override
    public boolean atHelm(Entity rider) {
        return !this.walking(rider.m_20148_());
    }


    /** No controlling passenger while that passenger is walking. */
    @Override
    public LivingEntity m_6688_() {
        LivingEntity c = super.m_6688_();
        // A walking rider does not steer the body.
        return c != null && this.walking(c.m_20148_()) ? null : c;
    }


    /** The synced tempo. */
    @Override
    protected double handScale() {
        return this.f_19804_.m_135370_(TEMPO);
    }


    @Override
    protected boolean m_7310_(Entity passenger) {
        // Players only.
        return passenger instanceof Player;
    }


    /** Each rider stands at their own offset; without one, the default seat. */
    @Override
    public Vec3 seatFor(Entity rider) {
        Vec3 off = this.offsetOf(rider);
        return off == null ? super.seatFor(rider) : this.m_20182_().m_82549_(off);
    }


    /** Places each rider at their own offset; without one, the default position. */
    @Override
    protected void m_19956_(Entity passenger, MoveFunction callback) {
        Vec3 off = this.offsetOf(passenger);
        if (off == null) {
            super.m_19956_(passenger, callback);
            return;
        }
        // The offset is added to the body position without any turning.
        callback.m_20372_(passenger, this.m_20185_() + off.f_82479_, this.m_20186_() + off.f_82480_, this.m_20189_() + off.f_82481_);
    }


    @Override
    public boolean shouldRiderSit() {
        return false;
    }


    @Override
    public double m_6048_() {
        return 0.0;
    }


    /** The render box: the packed extent with a margin, or the default before dressing. */
    @Override
    public AABB m_6921_() {
        int[] lo = this.f_19804_.m_135370_(BLOCKS).m_128465_("lo");
        int[] hi = this.f_19804_.m_135370_(BLOCKS).m_128465_("hi");
        if (lo.length != 3 || hi.length != 3) return super.m_6921_();
        // One block of margin on every side; the top adds one more because hi is the lowest corner
        // of its cell.
        return new AABB(this.m_20185_() + lo[0] - 1, this.m_20186_() + lo[1] - 1, this.m_20189_() + lo[2] - 1,
                this.m_20185_() + hi[0] + 1, this.m_20186_() + hi[1] + 2, this.m_20189_() + hi[2] + 1);
    }


    /** Rendered within 256 blocks. */
    public boolean m_6783_(double distance) {
        // The argument is compared as a squared distance: 256 × 256 = 65536.
        return distance < 256d * 256d;
    }


    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // This controller always returns STOP, so no animation plays.
        controllers.add(new AnimationController<OwnShipBody>(this, "controller", 0, state -> PlayState.STOP));
    }
}
