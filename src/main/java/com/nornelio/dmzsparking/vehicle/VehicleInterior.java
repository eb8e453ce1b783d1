package com.nornelio.dmzsparking.vehicle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class VehicleInterior {

    private VehicleInterior() {}

    static final class Template {
        final String sha;
        final Map<Long, BlockState> blocks;
        /** The template's cells in setting order. */
        final List<Long> order;
        /**
         * Each stand is x, y, z and an angle in degrees, in template coordinates.
         */
        final List<double[]> stands;
        /**
         * Cells dropped because their palette block was unknown.
         */
        final int unknown;
        /**
         * Blocks earlier template versions set, by cell; fitting may replace them and finish takes
         * away those at cells the current template leaves empty.
         */
        final Map<Long, Set<Block>> former;

        Template(String sha, Map<Long, BlockState> blocks, List<double[]> stands, int unknown,
                 Map<Long, Set<Block>> former) {
            this.sha = sha;
            this.blocks = blocks;
            this.order = VehicleInterior.order(blocks.keySet());
            this.stands = stands;
            this.unknown = unknown;
            this.former = former;
        }

        /** Does this cell hold a block that an earlier version of the template set there - so that
         *  fitting may take it? */
        boolean formerAt(long cell, BlockState now) {
            Set<Block> kinds = former.get(cell);
            // Matching is by block kind at the exact cell, whatever the properties; a kind listed
            // for another cell does not count.
            return kinds != null && kinds.contains(now.m_60734_());
        }

        /** No interior: template missing or unreadable. */
        static final Template NONE = new Template(null, Map.of(), List.of(), 0, Map.of());
    }

    /** Sorts cells into setting order: bottom up, then by x, then by z. */
    static List<Long> order(Set<Long> cells) {
        List<Long> out = new ArrayList<>(cells);
        // Bottom up, then by x, then by z. Example: (3,2,0), (0,1,5), (0,1,-2), (-4,2,9) sort to
        // (0,1,-2), (0,1,5), (-4,2,9), (3,2,0).
        out.sort(Comparator.<Long>comparingInt(BlockPos::m_122008_)
                .thenComparingInt(BlockPos::m_121983_)
                .thenComparingInt(BlockPos::m_122015_));
        // Immutable, so a Template's order cannot change after it is built.
        return List.copyOf(out);
    }

    /** Cells in the template, for the progress. */
    static int size(VehicleKind kind) {
        return of(kind).order.size();
    }

    // ----------------------------------------------------------------
    //  The template, read once, then kept.
    // ----------------------------------------------------------------

    private static final Map<VehicleKind, Template> LOADED = new EnumMap<>(VehicleKind.class);

    static String path(VehicleKind kind) {
        return "/data/dmzsparking/vehicle/" + kind.id() + "_innen.json";
    }

    static synchronized Template of(VehicleKind kind) {
        if (kind == null) return Template.NONE;
        // Whatever load returns is cached, NONE included, so a missing or broken file is not read
        // again while the server runs. A null kind never reaches the EnumMap, which would reject
        // it.
        return LOADED.computeIfAbsent(kind, VehicleInterior::load);
    }

    private static Template load(VehicleKind kind) {
        try (InputStream in = VehicleInterior.class.getResourceAsStream(path(kind))) {
            if (in == null) return Template.NONE;
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Resolve the palette once; an unknown block leaves its cells empty instead of failing
            // the whole template.
            JsonArray pal = root.getAsJsonArray("palette");
            List<BlockState> states = new ArrayList<>();
            int unknown = 0;
            for (int k = 0; k < pal.size(); k++) {
                BlockState state = null;
                try {
                    state = BlockStateParser.m_245437_(
                            BuiltInRegistries.f_256975_.m_255303_(),
                            pal.get(k).getAsString(), false).f_234748_();
                } catch (Exception missing) {
                    // A block from an absent mod only empties its cells. The count lands in
                    // unknown, which the self-test reports.
                    DMZSparking.LOGGER.error(
                            "[Vehicle] interior of {}: block {} unknown - its cells stay empty.",
                            kind.id(), pal.get(k).getAsString());
                }
                states.add(state);
            }
            Map<Long, BlockState> blocks = new LinkedHashMap<>();
            JsonArray cells = root.getAsJsonArray("blocks");
            // Cells come as flat quadruples x, y, z, palette index. An incomplete trailing group
            // is ignored. A palette index out of range throws, and the whole template becomes NONE
            // through the catch below.
            for (int k = 0; k + 3 < cells.size(); k += 4) {
                BlockState state = states.get(cells.get(k + 3).getAsInt());
                if (state == null) {
                    unknown++;
                    continue;
                }
                // The key is the cell packed into one long. A duplicate position in the file keeps
                // the last entry.
                blocks.put(BlockPos.m_121882_(
                        cells.get(k).getAsInt(), cells.get(k + 1).getAsInt(), cells.get(k + 2).getAsInt()), state);
            }
            List<double[]> stands = new ArrayList<>();
            for (JsonElement e : root.getAsJsonArray("stands")) {
                JsonArray row = e.getAsJsonArray();
                stands.add(new double[] {row.get(0).getAsDouble(), row.get(1).getAsDouble(),
                        row.get(2).getAsDouble(), row.get(3).getAsDouble()});
            }
            Map<Long, Set<Block>> former = new HashMap<>();
            if (root.has("frueher")) for (JsonElement e : root.getAsJsonArray("frueher")) {
                JsonArray row = e.getAsJsonArray();
                ResourceLocation id = ResourceLocation.m_135820_(row.get(3).getAsString());
                // A row whose id comes back null is skipped, and so is one naming no registered
                // block.
                if (id == null) continue;
                BuiltInRegistries.f_256975_.m_6612_(id).ifPresent(block ->
                        former.computeIfAbsent(BlockPos.m_121882_(row.get(0).getAsInt(), row.get(1).getAsInt(),
                                row.get(2).getAsInt()), key -> new HashSet<>()).add(block));
            }
            // Map.copyOf drops the LinkedHashMap's insertion order. That is harmless only because
            // the Template constructor derives the setting order from the key set by sorting, not
            // from iteration.
            return new Template(root.get("sha256").getAsString(), Map.copyOf(blocks),
                    List.copyOf(stands), unknown, Map.copyOf(former));
        } catch (Exception broken) {
            // Any failure here, such as a missing key, a bad index or malformed JSON, leaves the
            // kind with no interior until restart.
            DMZSparking.LOGGER.error("[Vehicle] {} unreadable - {} stands without its interior.",
                    path(kind), kind.id(), broken);
            return Template.NONE;
        }
    }

    // ----------------------------------------------------------------
    //  Which template is in.
    // ----------------------------------------------------------------

    /** The fingerprint of the current template, null when there is none. */
    static String present(VehicleKind kind) {
        return of(kind).sha;
    }

    /** Does the template set a block of this kind at this offset? */
    static boolean fitted(VehicleKind kind, BlockPos offset, BlockState state) {
        BlockState t = of(kind).blocks.get(offset.m_121878_());
        // Comparison is by block kind only. fitSome sets each state turned to the ship's facing,
        // so the placed state's facing properties differ from the stored one; a full-state
        // comparison would miss every rotated block.
        return t != null && t.m_60734_() == state.m_60734_();
    }

    /** Is this block part of a nearby ship's interior - so that nobody takes it apart: neither crew nor
     *  an explosion. */
    static boolean fittedAt(Level level, BlockPos pos, BlockState state) {
        // Air is never fitted, so placing into an emptied template cell is not blocked.
        if (state.m_60795_()) return false;
        for (VehicleRegistry.Placed p : VehicleRegistry.near(level))
            if (p.bounds().m_82393_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5) &&
                    fitted(p.kind(), VehicleCells.offsetOf(p.anchor(), p.facing(), pos), state)) return true;
        return false;
    }

    // ----------------------------------------------------------------
    //  Where a template block may go.
    // ----------------------------------------------------------------

    /** What to do with a template cell, given what stands there now. */
    enum Place {
        /** Furnishing returns to this cell - it is left to it. */
        FOR_FURNISHING,
        /** The template's block stands already - nothing to do. */
        THERE,
        /** Free, or a block of an earlier template - set the template block. */
        SET,
        /** Another block stands there - it stays. */
        TAKEN
    }

    /** Furnishing takes precedence, then a block already there, then a free cell; anything else is
     *  taken. Pure decision, testable without a level. */
    static Place placeRule(boolean furnishingComes, boolean sameBlock, boolean free) {
        // Order matters: a cell kept for furnishing is left even if the template block already
        // stands there or the cell is free.
        if (furnishingComes) return Place.FOR_FURNISHING;
        if (sameBlock) return Place.THERE;
        return free ? Place.SET : Place.TAKEN;
    }

    /** Is a ship "due" a template with fingerprint {@code present} while bearing fingerprint
     * {@code stand}? Due <=> a template exists and it is not the one it wears. */
    static boolean due(String stand, String present) {
        // No template means never due. A ship with no fingerprint yet is due as soon as a template
        // exists.
        return present != null && !present.equals(stand);
    }

    /** A cell the builder may overwrite silently: empty, fire or liquid. */
    static boolean free(BlockState s) {
        return s.m_60795_() || s.m_60734_() instanceof BaseFireBlock || s.m_60734_() instanceof LiquidBlock;
    }

    /** What a cell inside the ship becomes: air instead of water or lava, a waterlogged block drained;
     *  null where nothing has to be done. */
    static BlockState dried(BlockState s) {
        // Only water and lava liquid blocks turn to air. Any other liquid block falls through to
        // the waterlogged test and is left as it is.
        if (s.m_60734_() instanceof LiquidBlock && (s.m_60819_().m_76152_().m_6212_(Fluids.f_76193_)
                || s.m_60819_().m_76152_().m_6212_(Fluids.f_76195_))) return Blocks.f_50016_.m_49966_();
        // A waterlogged block keeps its kind and other properties and only loses the water.
        if (s.m_61138_(BlockStateProperties.f_61362_) && s.m_61143_(BlockStateProperties.f_61362_))
            return s.m_61124_(BlockStateProperties.f_61362_, false);
        return null;
    }

    // ----------------------------------------------------------------
    //  Setting - chunk-gated, flat on the tick, re-entrant by position.
    // ----------------------------------------------------------------

    /** The state of a fitting run over the template's cells in setting order. */
    static final class Fit {
        /** The cells furnishing returns to - left to it. */
        final Set<Long> furnished;
        /** Where this run started in the setting order. */
        final int from;

        int next;
        int set;
        int there;
        int taken;
        /** Cells that could not be set yet: chunk not loaded or a player in the way. */
        int later;
        /** Ticks spent, time over all of them and the most in one tick. */
        int ticks;
        long nanos;
        long maxNanos;
        /** First taken cell, so the log is helpful. */
        BlockPos firstTaken;

        Fit(Set<Long> furnished, int from) {
            this.furnished = furnished;
            this.from = from;
            this.next = from;
        }
    }

    /** A fitting run from cell {@code from}, leaving the cells of the entry's furnishing to it. */
    static Fit fit(VehicleBook.Entry e, int from) {
        Set<Long> furnished = new HashSet<>();
        if (e != null) for (int k = 0; k < e.furnishing.size(); k++) {
            int[] o = e.furnishing.m_128728_(k).m_128465_("o");
            if (o.length == 3) furnished.add(BlockPos.m_121882_(o[0], o[1], o[2]));
        }
        // A negative start is clamped to cell 0.
        return new Fit(furnished, Math.max(0, from));
    }

    /** One tick's fitting, up to the budget. Returns whether every cell has been gone through. */
    static boolean fitSome(ServerLevel level, BlockPos anchor, Direction facing, VehicleKind kind, Fit f,
                           VehicleBuild.Budget budget) {
        Template t = of(kind);
        long start = System.nanoTime();
        Rotation turn = VehicleFurnishing.rotationOf(facing);
        // Players in the ship: a cell that would hold one of them is left for later.
        AABB box = VehicleSpec.of(kind) == null ? new AABB(anchor) :
                VehicleSpec.toWorld(anchor, facing, VehicleSpec.of(kind).extent());
        List<AABB> bodies = new ArrayList<>();
        // Spectators are ignored. The search box is grown by one so players at the hull's edge are
        // seen, and each body by 0.1 so one merely touching a cell blocks it.
        for (Player p : level.m_6443_(Player.class, box.m_82400_(1.0), pl -> !pl.m_5833_()))
            bodies.add(p.m_20191_().m_82400_(0.1));
        while (f.next < t.order.size() && !budget.spent()) {
            // next moves past the cell before it is handled, so a budget cut always resumes at the
            // first unvisited cell. A cell left for later is not revisited in this run.
            long key = t.order.get(f.next++);
            // Every visited cell costs budget, including those skipped as there, taken or
            // unloaded.
            budget.use();
            BlockState want = t.blocks.get(key);
            BlockPos at = VehicleCells.cellAt(anchor, facing, BlockPos.m_122022_(key));
            // Chunk not loaded: leave the cell for later.
            if (!level.m_46749_(at)) {
                f.later++;
                continue;
            }
            BlockState now = level.m_8055_(at);
            // Being free includes holding a block an earlier template version set, so old blocks
            // are replaced rather than counted as taken.
            Place p = placeRule(f.furnished.contains(key), now.m_60734_() == want.m_60734_(),
                    free(now) || t.formerAt(key, now));
            if (p == Place.THERE || p == Place.FOR_FURNISHING) {
                f.there++;
                continue;
            }
            if (p == Place.TAKEN) {
                f.taken++;                                       // another block stands there; it stays
                f.firstTaken = f.firstTaken == null ? at : f.firstTaken;
                continue;
            }
            // A player stands in the cell: leave it for later.
            AABB cell = new AABB(at);
            if (bodies.stream().anyMatch(cell::m_82381_)) {
                f.later++;
                continue;
            }
            // The template state is turned by the ship's facing before it is set. In Minecraft's
            // update flags, 18 is client update plus known shape. remove and clearFormer use 50,
            // which also suppresses drops, so taking blocks away yields no items.
            level.m_7731_(at, want.m_60717_(turn), 18);
            f.set++;
        }
        long took = System.nanoTime() - start;
        f.ticks++;
        f.nanos += took;
        f.maxNanos = Math.max(f.maxNanos, took);
        // True once every cell has been visited, even if some were left for later or taken; the
        // caller learns about those only from finish.
        return f.next >= t.order.size();
    }

    /** Completes the fitting: takes away blocks of earlier templates, dries the interior, places the
     *  stands once, marks this version when no cell is left for later, logs. Returns the cells left
     *  for later. */
    static int finish(ServerLevel level, BlockPos anchor, Direction facing, VehicleKind kind,
                      VehicleBook.Entry e, Fit f) {
        Template t = of(kind);
        // No template: nothing is cleared, dried or marked, and 0 is returned.
        if (t.sha == null) return 0;
        // Without a run, the fit starts at the end: all counters are zero, later is 0, and the
        // version gets marked.
        if (f == null) f = fit(e, t.order.size());
        int former = clearFormer(level, anchor, facing, t);
        int dry = dry(level, anchor, facing, kind, t);
        if (former > 0 || dry > 0)
            DMZSparking.LOGGER.info("[Vehicle] interior of {} at {}: {} blocks of earlier templates taken away, "
                    + "{} cells inside the hull dried.", kind.id(), anchor.m_123344_(), former, dry);
        // Stands only for a ship with a book entry that has not had them yet.
        int stands = e != null && !e.standsGiven ? placeStands(level, anchor, facing, t, e) : 0;
        // Mark this version only when no cell is left for later.
        if (f.later == 0 && level.m_7702_(anchor) instanceof VehicleAnchorBlockEntity be) {
            be.interiorStand = t.sha;
            be.m_6596_();
        }
        DMZSparking.LOGGER.info("[Vehicle] interior of {} {} at {}: {} cells set, {} standing already or kept for "
                + "furnishing, {} taken by other blocks (they stay{}), {} left for later, {} empty armour stands; "
                + "template {} ({} ms over {} ticks, at most {} ms in one tick{}).",
                kind.id(), e == null ? "-" : e.id(), anchor.m_123344_(), f.set, f.there, f.taken,
                f.firstTaken == null ? "" : ", first at " + f.firstTaken.m_123344_(), f.later, stands,
                t.sha.substring(0, 8), f.nanos / 1_000_000, f.ticks, f.maxNanos / 1_000_000,
                f.from > 0 ? "; resumed at cell " + f.from : "");
        return f.later;
    }

    /** Takes away blocks of earlier templates at cells the current template does not set. */
    private static int clearFormer(ServerLevel level, BlockPos anchor, Direction facing, Template t) {
        int n = 0;
        for (Map.Entry<Long, Set<Block>> c : t.former.entrySet()) {
            // Cells of the current template belong to it.
            if (t.blocks.containsKey(c.getKey())) continue;
            BlockPos at = VehicleCells.cellAt(anchor, facing, BlockPos.m_122022_(c.getKey()));
            if (!level.m_46749_(at) || !c.getValue().contains(level.m_8055_(at).m_60734_())) continue;
            level.m_7731_(at, Blocks.f_50016_.m_49966_(), 50);
            n++;
        }
        return n;
    }

    /** Drains water, lava and waterlogged blocks in the ship's room outside the template's cells. */
    private static int dry(ServerLevel level, BlockPos anchor, Direction facing, VehicleKind kind, Template t) {
        int[] n = {0};
        VehicleFurnishing.volume(kind).forEachInside(o -> {
            // Keys are template offsets before rotation, matching the template's keys. Template
            // cells are skipped, so a liquid or waterlogged block the template sets is not dried.
            if (t.blocks.containsKey(o.m_121878_())) return;
            BlockPos at = VehicleCells.cellAt(anchor, facing, o);
            if (!level.m_46749_(at)) return;
            BlockState replacement = dried(level.m_8055_(at));
            if (replacement != null) {
                level.m_7731_(at, replacement, 2);
                n[0]++;
            }
        });
        return n[0];
    }

    /** Places the template's armour stands that do not yet stand - once. */
    private static int placeStands(ServerLevel level, BlockPos anchor, Direction facing, Template t,
                                   VehicleBook.Entry e) {
        int n = 0;
        for (double[] s : t.stands) {
            Vec3 world = VehicleSpec.toWorld(anchor, facing, new Vec3(s[0], s[1], s[2]));
            // Chunk not loaded: the stands are not marked as given and come at a later fitting.
            if (!level.m_46749_(BlockPos.m_274446_(world))) return n;
            // Any armour stand within half a block counts, including one put there by a player;
            // the template stand is then skipped.
            if (!level.m_45976_(ArmorStand.class, new AABB(world, world).m_82400_(0.5)).isEmpty()) continue;
            double angle = Math.toRadians(s[3]);
            // Turns the template angle into a yaw for the ship's facing.
            float yaw = VehicleSpec.yawOf(-Math.sin(angle), Math.cos(angle), facing);
            ArmorStand stand = new ArmorStand(level, world.f_82479_, world.f_82480_, world.f_82481_);
            stand.m_7678_(world.f_82479_, world.f_82480_, world.f_82481_, yaw, 0.0F);
            stand.m_5618_(yaw);
            stand.m_5616_(yaw);
            if (level.m_7967_(stand)) n++;
        }
        // Given once, not again and again.
        e.standsGiven = true;
        VehicleBook.of(level.m_7654_()).m_77762_();
        return n;
    }

    /** Takes the interior out again: every cell still holding a block of its template block's kind
     *  becomes air. */
    static int remove(ServerLevel level, BlockPos anchor, Direction facing, VehicleKind kind) {
        Template t = of(kind);
        int n = 0;
        for (Map.Entry<Long, BlockState> c : t.blocks.entrySet()) {
            BlockPos at = VehicleCells.cellAt(anchor, facing, BlockPos.m_122022_(c.getKey()));
            // Only blocks of the template block's kind go, so a crew block of that same kind in a
            // template cell goes too.
            if (!level.m_46749_(at) || level.m_8055_(at).m_60734_() != c.getValue().m_60734_()) continue;
            level.m_7731_(at, Blocks.f_50016_.m_49966_(), 50);
            n++;
        }
        if (n > 0) DMZSparking.LOGGER.info("[Vehicle] interior of {} at {} taken away: {} cells.",
                kind.id(), anchor.m_123344_(), n);
        return n;
    }

    // ----------------------------------------------------------------
    //  Refitting ships whose template changed.
    // ----------------------------------------------------------------

    /** Anchors of ships whose interior is due, per dimension. */
    private static final Map<ResourceKey<Level>, Set<BlockPos>> WAITING = new ConcurrentHashMap<>();

    /** Ticks between looks at waiting ships that are not being refitted yet. */
    static final int EVERY = 20;

    /** Notes an anchor whose interior is due, for the refit to pick up. */
    static void note(ServerLevel level, BlockPos anchor, VehicleKind kind, String stand) {
        if (kind != null && due(stand, present(kind)))
            WAITING.computeIfAbsent(level.m_46472_(), k -> ConcurrentHashMap.newKeySet()).add(anchor.m_7949_());
    }

    /** A ship's running refit: where its anchor stands and how far the fitting got. */
    private record Refit(ResourceKey<Level> dimension, BlockPos anchor, Fit fit) {}

    private static final Map<UUID, Refit> REFITTING = new ConcurrentHashMap<>();

    /** Is the interior of this ship being refitted right now? */
    static boolean refitting(UUID ship) {
        return ship != null && REFITTING.containsKey(ship);
    }

    /** Ends any refit at this anchor in this dimension. */
    private static void drop(ResourceKey<Level> dimension, BlockPos anchor) {
        REFITTING.values().removeIf(r -> r.dimension() == dimension && r.anchor().equals(anchor));
    }

    static void refit(MinecraftServer server, VehicleBuild.Budget budget) {
        if (WAITING.isEmpty()) {
            // Nothing waits, so no run can continue; any leftover progress is discarded.
            REFITTING.clear();
            return;
        }
        // Ships not being refitted yet are looked at only every EVERY ticks.
        boolean look = server.m_129921_() % EVERY == 0;
        for (Map.Entry<ResourceKey<Level>, Set<BlockPos>> waiting : WAITING.entrySet()) {
            ServerLevel level = server.m_129880_(waiting.getKey());
            if (level == null) {
                waiting.getValue().clear();
                REFITTING.values().removeIf(r -> r.dimension() == waiting.getKey());
                continue;
            }
            // Iterates a copy because anchors are removed from the set inside the loop.
            for (BlockPos anchor : List.copyOf(waiting.getValue())) {
                // Returning stops this tick; remaining anchors and dimensions wait for the next
                // tick.
                if (budget.spent()) return;           // out of budget for this tick
                if (!level.m_46749_(anchor) ||
                        !(level.m_7702_(anchor) instanceof VehicleAnchorBlockEntity be) || be.kind() == null) {
                    waiting.getValue().remove(anchor);
                    drop(waiting.getKey(), anchor);
                    continue;
                }
                Refit r = be.ship() == null ? null : REFITTING.get(be.ship());
                if (r == null && !look) continue;
                VehicleKind kind = be.kind();
                // Fitted already, or no template: nothing to do.
                if (!due(be.interiorStand, present(kind))) {
                    waiting.getValue().remove(anchor);
                    drop(waiting.getKey(), anchor);
                    continue;
                }
                VehicleBook.Entry e = be.ship() == null ? null : VehicleBook.of(server).get(be.ship());
                if (e == null) {
                    // No book entry: nothing to fit for.
                    waiting.getValue().remove(anchor);
                    drop(waiting.getKey(), anchor);
                    continue;
                }
                // Wait while the hull is resized, built, underway or torn down.
                if (VehicleResize.due(be.cellStand, VehicleResize.present(kind))
                        || VehicleBuild.building(server, e.id())
                        || VehicleVoyage.underway(server, e.id())
                        || VehicleTeardown.at(level, anchor)) {
                    // The anchor keeps waiting, but the run's progress is thrown away, and a later
                    // refit starts again from cell 0.
                    drop(waiting.getKey(), anchor);
                    continue;
                }
                // Wait until all the ship's chunks are loaded.
                if (!loaded(level, be)) {
                    drop(waiting.getKey(), anchor);
                    continue;
                }
                // A new run also starts when the ship's id now stands at another anchor.
                if (r == null || !r.anchor().equals(anchor)) {
                    r = new Refit(waiting.getKey(), anchor.m_7949_(), fit(e, 0));
                    REFITTING.put(e.id(), r);
                }
                boolean end = fitSome(level, anchor, be.facing(), kind, r.fit(), budget);
                // Progress for those on board, every ten ticks and at the end.
                if (level.m_46467_() % 10 == 0 || end)
                    tellAboard(level, anchor, be.facing(), kind,
                            end ? 100 : Math.min(99, r.fit().next * 100 / Math.max(1, size(kind))));
                if (!end) continue;
                REFITTING.remove(e.id());
                // A nonzero result keeps the anchor waiting. The run is already removed, so the
                // next look starts a new one.
                if (finish(level, anchor, be.facing(), kind, e, r.fit()) == 0) waiting.getValue().remove(anchor);
                // otherwise cells are left for later and the anchor keeps waiting
            }
        }
    }

    /** Shows the progress on the action bar of every player in the ship's build room. */
    private static void tellAboard(ServerLevel level, BlockPos anchor, Direction facing, VehicleKind kind,
                                   int percent) {
        VehicleSpec spec = VehicleSpec.of(kind);
        if (spec == null) return;
        net.minecraft.world.phys.AABB box = VehicleSpec.toWorld(anchor, facing, spec.extent()).m_82400_(2.0);
        for (net.minecraft.server.level.ServerPlayer p : level.m_45976_(
                net.minecraft.server.level.ServerPlayer.class, box))
            p.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                    "message.dmzsparking.vehicle.building",
                    net.minecraft.network.chat.Component.m_237115_("ship.dmzsparking." + kind.id()), percent), true);
    }

    private static boolean loaded(ServerLevel level, VehicleAnchorBlockEntity be) {
        for (ChunkPos c : VehicleCells.of(be.kind()).chunks(be.m_58899_(), be.facing()))
            if (!level.m_7232_(c.f_45578_, c.f_45579_)) return false;
        return true;
    }

    // ----------------------------------------------------------------
    //  Against taking the interior apart by hand.
    // ----------------------------------------------------------------

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        // Operators may take fitted cells apart.
        if (!VehiclePolicy.operator(player) && fittedAt(level, event.getPos(), event.getState())) {
            event.setCanceled(true);
            player.m_5661_(Component.m_237115_("message.dmzsparking.vehicle.furnish_fixed"), true);
        }
    }

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        ServerPlayer player = event.getEntity() instanceof ServerPlayer sp ? sp : null;
        // The block being replaced decides, and placements by non-players are refused too.
        if ((player == null || !VehiclePolicy.operator(player)) &&
                fittedAt(level, event.getPos(), event.getBlockSnapshot().getReplacedBlock())) {
            event.setCanceled(true);
            if (player != null) player.m_5661_(Component.m_237115_("message.dmzsparking.vehicle.furnish_fixed"), true);
        }
    }

    @SubscribeEvent
    public static void onBucket(FillBucketEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getEmptyBucket().m_41720_() instanceof BucketItem bucket)
                || bucket.getFluid() != Fluids.f_76191_) return;
        if (!(event.getTarget() instanceof BlockHitResult hit)) return;
        // Filling a bucket from a fitted cell is refused like breaking it.
        if (fittedAt(level, hit.m_82425_(), level.m_8055_(hit.m_82425_()))) {
            event.setCanceled(true);
            event.getEntity().m_5661_(Component.m_237115_("message.dmzsparking.vehicle.furnish_fixed"), true);
        }
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Only near ships, to keep the check cheap otherwise.
        if (VehicleRegistry.near(level).isEmpty()) return;
        // Fitted blocks are dropped from the blast list, so they survive while the rest is
        // destroyed.
        event.getAffectedBlocks().removeIf(p -> fittedAt(level, p, level.m_8055_(p)));
    }

    // ----------------------------------------------------------------
    //  Self-test.
    // ----------------------------------------------------------------

    static List<String> check() {
        List<String> wrong = new ArrayList<>();

        // The order of the place rule.
        if (placeRule(true, false, true) != Place.FOR_FURNISHING ||
                placeRule(false, true, false) != Place.THERE ||       // template block stands already
                placeRule(false, false, true) != Place.SET ||         // free cell
                placeRule(false, false, false) != Place.TAKEN)        // another block
            wrong.add("interior: a template cell overwrites a block, takes the place of returning "
                    + "furnishing, or stays empty in air");

        // A ship without or with another fingerprint is due; a fitted one is not, nor any without a template.
        if (!due(null, "a") || !due("b", "a") || due("a", "a") || due(null, null))
            wrong.add("interior: a ship without or with another fitting is not fitted, or a fitted one again");

        // Every kind needs a consistent template.
        for (VehicleKind k : new VehicleKind[] {VehicleKind.FRIEZA_DBZ, VehicleKind.FRIEZA_DBS, VehicleKind.KING_COLD}) {
            Template t = of(k);
            VehicleSpec spec = VehicleSpec.of(k);
            // A valid fingerprint has 64 characters.
            if (t.sha == null || t.sha.length() != 64 || t.blocks.isEmpty()) {
                wrong.add("interior: " + k.id() + " has no template");
                continue;
            }
            // Setting walks down the order; a cell missing from it would leave the ship half fitted.
            if (t.order.size() != t.blocks.size() || !t.blocks.keySet().containsAll(t.order))
                wrong.add("interior: " + k.id() + " sets " + t.order.size() + " of its " + t.blocks.size()
                        + " cells - a build would end half fitted");
            // Bottom deck first, then up.
            for (int n = 1; n < t.order.size(); n++)
                if (BlockPos.m_122008_(t.order.get(n)) < BlockPos.m_122008_(t.order.get(n - 1))) {
                    wrong.add("interior: " + k.id() + " is not set bottom deck first");
                    break;
                }
            if (t.unknown > 0)
                wrong.add("interior: " + k.id() + " names " + t.unknown
                        + " cells of unknown blocks (DragonMineZ' healing liquid missing?)");
            if (spec == null || spec.ways().isEmpty()) {
                wrong.add("interior: " + k.id() + " has no ways in its spec (run Tools/schiff_innen.py after "
                        + "Tools/fahrzeug_kollision.py)");
                continue;
            }
            // Template cells lie inside the room and off ways, doors, seats and tanks.
            VehicleFurnishing.Volume v = VehicleFurnishing.volume(k);
            int outside = 0, kept = 0, withData = 0;
            for (Map.Entry<Long, BlockState> c : t.blocks.entrySet()) {
                BlockPos o = BlockPos.m_122022_(c.getKey());
                outside += v.inside(o) ? 0 : 1;
                kept += v.keptFree(o) ? 1 : 0;
                // Blocks with data would lose their contents when set anew.
                withData += c.getValue().m_155947_() ? 1 : 0;
            }
            if (outside > 0 || kept > 0)
                wrong.add("interior: " + k.id() + " sets " + outside + " cells outside its room and "
                        + kept + " on ways, doors, seats or tanks");
            if (withData > 0)
                wrong.add("interior: " + k.id() + " fits " + withData
                        + " blocks with data - set anew at every build, their contents would go");
            // Seats and armour stands must not be built over.
            for (VehicleSpec.Seat s : spec.seats())
                if (t.blocks.containsKey(VehicleFurnishing.cellOf(s.center()).m_121878_()))
                    wrong.add("interior: " + k.id() + " seat " + s.index() + " is built over");
            for (double[] s : t.stands) {
                BlockPos o = BlockPos.m_274561_(s[0], s[1], s[2]);
                // A stand needs its cell and the one above free of template blocks, and must lie
                // in the room.
                if (t.blocks.containsKey(o.m_121878_()) || t.blocks.containsKey(o.m_7494_().m_121878_())
                        || !v.inside(o))
                    wrong.add("interior: " + k.id() + " has an armour stand inside a block or outside its room "
                            + "at " + o.m_123344_());
            }

            // Fitted is decided by block kind and position.
            BlockPos any = BlockPos.m_122022_(t.blocks.keySet().iterator().next());
            BlockState own = t.blocks.get(any.m_121878_());
            // The template block must count as fitted; another kind at the same cell, or the same
            // kind 1000 blocks up, must not.
            if (!fitted(k, any, own) || fitted(k, any, Blocks.f_50087_.m_49966_())
                    || fitted(k, any.m_6630_(1000), own))
                wrong.add("interior: " + k.id() + " tells fitted cells from the crew's blocks wrongly");
        }

        // Setting order, stated independently: bottom up, then by x, then by z - for cells in disarray.
        Set<Long> shuffled = new HashSet<>(List.of(BlockPos.m_121882_(3, 2, 0), BlockPos.m_121882_(0, 1, 5),
                BlockPos.m_121882_(0, 1, -2), BlockPos.m_121882_(-4, 2, 9)));
        if (!order(shuffled).equals(List.of(BlockPos.m_121882_(0, 1, -2), BlockPos.m_121882_(0, 1, 5),
                BlockPos.m_121882_(-4, 2, 9), BlockPos.m_121882_(3, 2, 0))))
            wrong.add("interior: the setting order is not bottom up, then by x and z");

        // Water is free, stone is not; water and lava dry to air, waterlogged blocks are drained.
        if (!free(Blocks.f_49990_.m_49966_()) || free(Blocks.f_50069_.m_49966_())
                || dried(Blocks.f_50069_.m_49966_()) != null || dried(Blocks.f_49991_.m_49966_()) == null
                || dried(Blocks.f_49990_.m_49966_()) == null
                || !dried(Blocks.f_49990_.m_49966_()).m_60795_()
                || dried(Blocks.f_50398_.m_49966_().m_61124_(BlockStateProperties.f_61362_, true)) == null
                || dried(Blocks.f_50398_.m_49966_().m_61124_(BlockStateProperties.f_61362_, true))
                        .m_61143_(BlockStateProperties.f_61362_))
            wrong.add("interior: water in a ship's cell is kept, or a block of the crew counts as water");

        // Blocks of an earlier template are told by kind and cell.
        Template formerTest = new Template("x", Map.of(), List.of(), 0,
                Map.of(BlockPos.m_121882_(1, 2, 3), Set.of(Blocks.f_50492_)));
        if (!formerTest.formerAt(BlockPos.m_121882_(1, 2, 3), Blocks.f_50492_.m_49966_())
                || formerTest.formerAt(BlockPos.m_121882_(1, 2, 3), Blocks.f_50087_.m_49966_())
                || formerTest.formerAt(BlockPos.m_121882_(1, 3, 3), Blocks.f_50492_.m_49966_()))
            wrong.add("interior: a block of an earlier template is told from the crew's blocks wrongly");

        // Book entries without the field count as not given their stands yet.
        CompoundTag none = new CompoundTag();
        // A missing field reads as false, so an old book entry still gets its stands.
        if (none.m_128471_("ausbau_staender"))
            wrong.add("interior: a book entry without 'ausbau_staender' counts as already given its stands");

        return wrong;
    }
}
