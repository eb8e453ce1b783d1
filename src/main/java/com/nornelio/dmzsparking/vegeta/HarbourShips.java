/*
 * Turns finished harbour domes from the palace slices into parked pods once, and keeps two scenery
 * ships present near the harbour. On ticks divisible by EVERY, pass reads each site's dome cells
 * from the bundled slice templates (cached per site), waits until every chunk they touch is both
 * placed by the builder and loaded, then lets decide compare the world with the template. SETTLED
 * makes each site be decided at most once until forget clears it. check runs the same decide logic
 * on template data alone, so the site table can be validated without a world.
 */
package com.nornelio.dmzsparking.vegeta;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.testbau.ParkedPodBlock;
import com.nornelio.dmzsparking.testbau.TestbauBlocks;
import com.nornelio.dmzsparking.vehicle.SceneryShip;
import com.nornelio.dmzsparking.vehicle.VehicleKind;
import com.nornelio.dmzsparking.vehicle.VehicleSpec;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class HarbourShips {

    /**
     * Period in ticks between passes; ship deadlines are pushed KEEP ticks ahead on each pass.
     */
    private static final int EVERY = 40;
    private static final long KEEP = 100L;

    static final String DOME = "minecraft:light_gray_concrete";
    static final String LANTERN = "minecraft:lantern";
    static final String POD = "dmzsparking:parked_pod";
    static final String AIR = "minecraft:air";

    /**
     * reach is a horizontal radius for dome cells around pod, hatch is the facing given to the
     * placed pod, and cells is the dome size check expects: 27 for port sites, 63 for bay sites.
     */
    record Site(String id, BlockPos pod, double reach, Direction hatch, int cells) {}

    static final List<Site> SITES = List.of(
            new Site("hafen_pod_port_1", new BlockPos(220, 147, -197), 2.5, Direction.WEST, 27),
            new Site("hafen_pod_port_2", new BlockPos(207, 147, -146), 2.5, Direction.NORTH, 27),
            new Site("hafen_pod_port_3", new BlockPos(153, 147, -165), 2.5, Direction.EAST, 27),
            new Site("hafen_pod_port_4", new BlockPos(156, 147, -197), 2.5, Direction.EAST, 27),
            new Site("hafen_pod_bucht_1", new BlockPos(252, 154, -245), 3.2, Direction.SOUTH, 63),
            new Site("hafen_pod_bucht_2", new BlockPos(252, 154, -219), 3.2, Direction.NORTH, 63),
            new Site("hafen_pod_bucht_3", new BlockPos(265, 154, -232), 3.2, Direction.WEST, 63),
            new Site("hafen_pod_bucht_4", new BlockPos(239, 154, -232), 3.2, Direction.EAST, 63)
    );

    record Ship(String holder, String look, Vec3 at, Vec3 lookAt) {
        // Yaw in degrees that turns the ship from its spot towards lookAt.
        float yaw() {
            // Example for bardock_1: dx = 188.5 - 176.5 = 12, dz = -177.5 - (-165.5) = -12, so
            // atan2(-12, -12) gives -135 degrees.
            return (float) Math.toDegrees(Math.atan2(
                    -(lookAt.f_82479_ - at.f_82479_),
                    lookAt.f_82481_ - at.f_82481_));
        }
    }

    static final Vec3 PORT_MIDDLE = new Vec3(188.5, 147, -177.5);

    static final List<Ship> SHIPS = List.of(
            new Ship("hafen:bardock_1", "bardock_leek", new Vec3(176.5, 147, -165.5), PORT_MIDDLE),
            new Ship("hafen:bardock_2", "bardock_leek", new Vec3(198.5, 147, -162.5), PORT_MIDDLE)
    );

    /**
     * Cache of each site's template dome keyed by site id; forget does not clear it, so it is read
     * from the slices only once.
     */
    private static final Map<String, Map<BlockPos, String>> DOMES = new ConcurrentHashMap<>();

    /**
     * Sites already decided; a site is added before its step runs, so a failing replace is not
     * retried every pass.
     */
    private static final Set<String> SETTLED = ConcurrentHashMap.newKeySet();

    enum Step { DONE, REPLACE, LEAVE }

    private HarbourShips() {}

    static void pass(ServerLevel level, VegetaPalaceBuilder.Index index,
                     VegetaPalaceBuilder.Progress progress) {
        long now = level.m_46467_();
        // A null index means nothing can be matched yet, so the whole pass waits.
        if (now % EVERY != 0 || index == null) return;

        for (Site s : SITES) {
            if (SETTLED.contains(s.id())) continue;
            Map<BlockPos, String> dome = dome(index, s);
            Set<ChunkPos> chunks = chunks(s, dome);
            // Both checks must hold: the builder must have finished every slice under the dome and
            // room, and the chunks must be available, or decide would read half-built or missing
            // blocks.
            if (!placed(index, progress, chunks) || !loaded(level, chunks)) continue;
            Step step = decide(p -> name(level, p), s, dome);
            SETTLED.add(s.id());
            switch (step) {
                case REPLACE -> replace(level, s, dome);
                case LEAVE -> DMZSparking.LOGGER.info(
                        "[Vegeta] harbour dome {} left as it is: at {} below {}, at feet {}, "
                                + "over head {}; rule 'dome as the slice set it, room free' = false.",
                        s.id(), s.pod().m_123344_(),
                        name(level, s.pod().m_7495_()), name(level, s.pod()),
                        name(level, s.pod().m_7494_()));
                case DONE -> { }
            }
        }

        // Ships only need the one chunk they stand in to be placed; loading is left to
        // SceneryShip.ensure.
        for (Ship ship : SHIPS) {
            BlockPos at = BlockPos.m_274446_(ship.at());
            if (!placed(index, progress, Set.of(new ChunkPos(at)))) continue;
            boolean[] made = {false};
            SceneryShip s = SceneryShip.ensure(level, ship.holder(), ship.look(),
                    ship.at(), ship.yaw(), made);
            // The deadline is now plus 100 while passes come every 40 ticks, so each pass sets it
            // again well before it runs out.
            if (s != null) s.keep(now + KEEP);
        }
    }

    static void forget() {
        SETTLED.clear();
    }

    /**
     * world maps a position to a block name, which lets check feed template data instead of live
     * blocks. Order matters: an existing pod wins first, then any dome cell that differs from the
     * template, then any room cell that is neither dome nor air, each giving LEAVE; only an
     * untouched dome over a free room gives REPLACE. An empty dome is never replaced.
     */
    static Step decide(Function<BlockPos, String> world, Site s, Map<BlockPos, String> dome) {
        if (POD.equals(world.apply(s.pod()))) return Step.DONE;
        if (dome.isEmpty()) return Step.LEAVE;
        for (Map.Entry<BlockPos, String> e : dome.entrySet()) {
            if (!e.getValue().equals(world.apply(e.getKey()))) return Step.LEAVE;
        }
        for (BlockPos p : room(s)) {
            if (!dome.containsKey(p) && !AIR.equals(world.apply(p))) return Step.LEAVE;
        }
        return Step.REPLACE;
    }

    // The 3x3x3 space a parked pod needs, starting at the pod's feet.
    static List<BlockPos> room(Site s) {
        List<BlockPos> out = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = 0; dy <= 2; dy++) {
                for (int dz = -1; dz <= 1; dz++) out.add(s.pod().m_7918_(dx, dy, dz));
            }
        }
        return out;
    }

    private static void replace(ServerLevel level, Site s, Map<BlockPos, String> dome) {
        List<BlockPos> order = new ArrayList<>(dome.keySet());
        // Cells are cleared from the greatest height down.
        order.sort(Comparator.<BlockPos>comparingInt(p -> p.m_123342_()).reversed());
        for (BlockPos p : order) {
            level.m_7731_(p, Blocks.f_50016_.m_49966_(), 3);
        }
        // Flag 3 is the usual block update plus client notification; the pod's facing comes from
        // the site's hatch.
        level.m_7731_(s.pod(),
                TestbauBlocks.PARKED_POD.get().m_49966_()
                        .m_61124_(ParkedPodBlock.f_54117_, s.hatch()),
                3);
        DMZSparking.LOGGER.info(
                "[Vegeta] harbour dome {} replaced by a parked pod at {} hatch {}: "
                        + "{} dome cells cleared; below {}, at feet {}, over head {}; "
                        + "rule 'dome as the slice set it, room free' = true.",
                s.id(), s.pod().m_123344_(), s.hatch().m_122433_(), dome.size(),
                name(level, s.pod().m_7495_()), name(level, s.pod()),
                name(level, s.pod().m_7494_()));
    }

    private static boolean placed(VegetaPalaceBuilder.Index index,
                                  VegetaPalaceBuilder.Progress progress, Set<ChunkPos> chunks) {
        // Until the builder has checked and not refused, no chunk counts as placed.
        if (progress.refused || !progress.checked) return false;
        for (ChunkPos c : chunks) {
            VegetaPalaceBuilder.Slice slice = slice(index, c);
            // A chunk counts only if it has a "weg" slice whose key is in progress.done; a chunk
            // with no slice blocks the site for good.
            if (slice != null && progress.done.contains(slice.key())) continue;
            return false;
        }
        return true;
    }

    private static boolean loaded(ServerLevel level, Set<ChunkPos> chunks) {
        for (ChunkPos c : chunks) {
            // A null answer from the chunk source is taken as not ready, so the site is tried
            // again on a later pass.
            if (level.m_7726_().m_7131_(c.f_45578_, c.f_45579_) == null) return false;
        }
        return true;
    }

    /**
     * Union of the chunks holding the pod room and the dome cells; it is never empty because room
     * always has 27 cells.
     */
    static Set<ChunkPos> chunks(Site s, Map<BlockPos, String> dome) {
        Set<ChunkPos> out = new HashSet<>();
        for (BlockPos p : room(s)) out.add(new ChunkPos(p));
        for (BlockPos p : dome.keySet()) out.add(new ChunkPos(p));
        return out;
    }

    /**
     * Linear search over all slices; only the "weg" set is considered, and the first match wins.
     */
    private static VegetaPalaceBuilder.Slice slice(VegetaPalaceBuilder.Index index, ChunkPos c) {
        for (VegetaPalaceBuilder.Slice s : index.slices()) {
            if ("weg".equals(s.set()) && s.chunkX() == c.f_45578_ && s.chunkZ() == c.f_45579_) {
                return s;
            }
        }
        return null;
    }

    static Map<BlockPos, String> dome(VegetaPalaceBuilder.Index index, Site s) {
        return DOMES.computeIfAbsent(s.id(), key -> {
            Map<BlockPos, String> out = new HashMap<>();
            // The box is the ceiling of reach on each side and 0..3 above the pod; e.g. reach 2.5
            // gives r = 3, a 7x4x7 box, and only dome concrete or lanterns within 2.5 horizontally
            // are kept.
            int r = (int) Math.ceil(s.reach());
            BlockPos pod = s.pod();
            template(index, pod.m_7918_(-r, 0, -r), pod.m_7918_(r, 3, r)).forEach((p, n) -> {
                double d = Math.hypot(p.m_123341_() - pod.m_123341_(),
                        p.m_123343_() - pod.m_123343_());
                if (d <= s.reach() && (DOME.equals(n) || LANTERN.equals(n))) out.put(p, n);
            });
            // Stored as an immutable copy so callers cannot change the cached cells.
            return Map.copyOf(out);
        });
    }

    static Map<BlockPos, String> template(VegetaPalaceBuilder.Index index,
                                          BlockPos min, BlockPos max) {
        Map<BlockPos, String> out = new HashMap<>();
        // Chunk coordinates come from shifting block coordinates right by 4, so every chunk column
        // the box overlaps is visited.
        for (int cx = min.m_123341_() >> 4; cx <= max.m_123341_() >> 4; cx++) {
            for (int cz = min.m_123343_() >> 4; cz <= max.m_123343_() >> 4; cz++) {
                VegetaPalaceBuilder.Slice s = slice(index, new ChunkPos(cx, cz));
                if (s == null) continue;
                String path = "/data/dmzsparking/structures/vegeta_" + s.set() + "/" + s.name() + ".nbt";
                try (InputStream in = HarbourShips.class.getResourceAsStream(path)) {
                    // A slice without a bundled template is skipped silently; a broken one is
                    // logged below and skipped too.
                    if (in == null) continue;
                    CompoundTag tag = NbtIo.m_128939_(in);
                    ListTag palette = tag.m_128437_("palette", 10);
                    ListTag blocks = tag.m_128437_("blocks", 10);
                    for (int k = 0; k < blocks.size(); k++) {
                        CompoundTag b = blocks.m_128728_(k);
                        ListTag pos = b.m_128437_("pos", 3);
                        // Template positions are relative to the slice origin s.at(), and cells
                        // outside the requested box are dropped.
                        BlockPos p = s.at().m_7918_(pos.m_128763_(0), pos.m_128763_(1), pos.m_128763_(2));
                        if (p.m_123341_() < min.m_123341_() || p.m_123341_() > max.m_123341_()
                                || p.m_123342_() < min.m_123342_() || p.m_123342_() > max.m_123342_()
                                || p.m_123343_() < min.m_123343_() || p.m_123343_() > max.m_123343_()) {
                            continue;
                        }
                        String blockName = palette.m_128728_(b.m_128451_("state")).m_128461_("Name");
                        // cave_air is stored as AIR so comparisons with the world and with
                        // decide's room rule treat both alike.
                        out.put(p, "minecraft:cave_air".equals(blockName) ? AIR : blockName);
                    }
                } catch (IOException broken) {
                    DMZSparking.LOGGER.warn("[Vegeta] harbour slice {} unreadable: {}",
                            path, broken.toString());
                }
            }
        }
        return out;
    }

    private static String name(ServerLevel level, BlockPos at) {
        BlockState state = level.m_8055_(at);
        // Any air state is reported as AIR; other blocks by their registry key.
        return state.m_60795_() ? AIR
                : String.valueOf(ForgeRegistries.BLOCKS.getKey(state.m_60734_()));
    }

    /**
     * Returns one message per problem, an empty list when all sites and ships fit the slices or
     * when no index exists yet.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        VegetaPalaceBuilder.Index index = VegetaPalaceBuilder.index();
        if (index == null) return wrong;

        Set<BlockPos> rooms = new HashSet<>();
        for (Site s : SITES) {
            Map<BlockPos, String> dome = dome(index, s);
            if (dome.size() != s.cells()) {
                wrong.add("harbour dome " + s.id() + ": " + dome.size()
                        + " cells in the slices, expected " + s.cells());
            }
            // Positions missing from this template read as air through fresh below.
            Map<BlockPos, String> slice = template(index, s.pod().m_7918_(-3, 0, -3),
                    s.pod().m_7918_(3, 3, 3));
            Function<BlockPos, String> fresh = p -> slice.getOrDefault(p, AIR);
            if (decide(fresh, s, dome) != Step.REPLACE) {
                wrong.add("harbour dome " + s.id()
                        + ": the slices as they are do not decide 'replace'");
            }
            if (!dome.isEmpty()) {
                BlockPos one = dome.keySet().iterator().next();
                // Counter-check: dropping the first dome cell must turn REPLACE into LEAVE.
                if (decide(p -> p.equals(one) ? AIR : fresh.apply(p), s, dome) != Step.LEAVE) {
                    wrong.add("counter-check: a dome with a cell missing is replaced at " + s.id());
                }
            }
            // Counter-check: the first room cell that is not part of the dome is filled with
            // stone, which must also give LEAVE.
            BlockPos built = room(s).stream().filter(p -> !dome.containsKey(p)).findFirst().orElse(null);
            if (built != null && decide(p -> p.equals(built) ? "minecraft:stone" : fresh.apply(p),
                    s, dome) != Step.LEAVE) {
                wrong.add("counter-check: a pod room built on is still replaced at " + s.id());
            }
            if (decide(p -> p.equals(s.pod()) ? POD : fresh.apply(p), s, dome) != Step.DONE) {
                wrong.add("counter-check: a pod already there is not 'done' at " + s.id());
            }
            for (BlockPos p : room(s)) {
                // Room cells are collected over all sites, so any overlap between two pods' rooms
                // is reported.
                if (!rooms.add(p)) wrong.add("two harbour pods share the cell " + p.m_123344_());
            }
        }

        VehicleSpec bardock = VehicleSpec.of(VehicleKind.BARDOCK_LEEK);
        // Without a spec for the ship kind, a 3-block radius and height are assumed.
        int reach = bardock == null ? 3 : (int) Math.ceil(bardock.radius());
        int high = bardock == null ? 3 : (int) Math.ceil(bardock.extent().f_82292_);
        for (Ship ship : SHIPS) {
            BlockPos c = BlockPos.m_274446_(ship.at());
            template(index, c.m_7918_(-reach, 0, -reach), c.m_7918_(reach, high, reach))
                    .forEach((p, n) -> {
                        // Light blocks are allowed inside the ship's box; anything else but air is
                        // reported as an obstruction.
                        if (!AIR.equals(n) && !"minecraft:light".equals(n)) {
                            wrong.add("harbour ship " + ship.holder() + " stands in " + n
                                    + " at " + p.m_123344_());
                        }
                    });
            // The block directly under the ship's spot must be terracotta in the slice.
            if (!"minecraft:terracotta".equals(
                    template(index, c.m_7495_(), c.m_7495_()).get(c.m_7495_()))) {
                wrong.add("harbour ship " + ship.holder() + " does not stand on the landing circle");
            }
        }
        return wrong;
    }
}
