package com.nornelio.dmzsparking.galaxy;

import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * <b>The little exile camp</b> - a fire, two wool tents, some hay and DragonMineZ' own
 * <em>cc_villager</em> dome house behind them.
 *
 * <p>Every part is set block by block and each block is recorded in the galaxy's save, so the
 * camp can later be taken down again. A part is only set where there is room: never on an
 * exile's spot, never near player-built blocks, only on level, solid, open ground outside oceans
 * and rivers, and only into air or plants that give way. A refused part is looked at again
 * after a while; the rest of the camp stays.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class ExileCamp {

    private ExileCamp() {}

    static final String KEY = "exileCampBuilt";

    record Piece(int dx, int dy, int dz, BlockState state) {}

    /** DragonMineZ' own dome house structure file. */
    static final ResourceLocation HOUSE =
            ResourceLocation.m_135820_("dragonminez:structures/cc_villager.nbt");

    /** Palette entries of the house that are never set into the world. */
    static final Set<String> NEVER = Set.of("minecraft:jigsaw", "minecraft:chest", "dragonminez:fuel_generator",
            "minecraft:oak_wall_hanging_sign", "minecraft:air", "minecraft:structure_void");

    // The house as approved: this many blocks, 11 columns wide on X and 10 deep on Z.
    static final int HOUSE_BLOCKS = 349;
    static final int HOUSE_WIDE = 11;
    static final int HOUSE_DEEP = 10;
    static final int HOUSE_COLUMNS = 342;
    /** The number of exile spots that are always kept free of the camp. */
    static final int RESERVED_SPOTS = 16;
    /** Five minutes of game time before a refused part is looked at again. */
    static final long RETRY_TICKS = 6000L;
    /** Block flags for setting and removing the camp's blocks, without neighbour updates. */
    static final int SET = 18;

    /** The camp's own blocks by packed position, read from the save; null until asked. */
    private static Map<Long, Block> ours;

    /**
     * The camp's parts by name, in a fixed order. A part keeps its name in the save once it
     * stands. The house is only among them when it could be read.
     */
    static Map<String, List<Piece>> parts(MinecraftServer server) {
        Map<String, List<Piece>> out = new LinkedHashMap<>();
        // Insertion order is the build order. The names are stored in the save, so renaming one
        // makes a standing part look unbuilt and it is set again.
        out.put("feuerstelle", fire());
        out.put("zelt_west", tent(-8, -1, Blocks.f_50041_));
        out.put("zelt_ost", tent(8, 1, Blocks.f_50102_));
        out.put("vorrat", hay());
        List<Piece> h = house(server);
        // Without a readable house, the camp is built without it.
        if (h != null) out.put("kuppelhaus", h);
        return out;
    }

    /** A lit campfire with four bottom slabs around it. */
    static List<Piece> fire() {
        List<Piece> out = new ArrayList<>();
        out.add(new Piece(0, 0, 0, Blocks.f_50683_.m_49966_().m_61124_(CampfireBlock.f_51227_, true)));
        BlockState slab = Blocks.f_50409_.m_49966_().m_61124_(SlabBlock.f_56353_, SlabType.BOTTOM);
        // There is one slab on each of the four sides of the fire.
        for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) out.add(new Piece(d[0], 0, d[1], slab));
        return out;
    }

    /** A peaked two-block tent, four deep from its open end. */
    static List<Piece> tent(int open, int towards, Block wool) {
        List<Piece> out = new ArrayList<>();
        BlockState w = wool.m_49966_();
        for (int i = 0; i < 4; i++) {
            int x = open + towards * i;
            for (int dz : new int[]{-1, 1}) {
                out.add(new Piece(x, 0, dz, w));
                out.add(new Piece(x, 1, dz, w));
            }
            out.add(new Piece(x, 2, 0, w));
        }
        // For tent(-8, -1), the slices run from x = -8 to x = -11 and this is -11. Each slice has
        // 5 blocks, so a tent has 4 x 5 + 2 = 22.
        int back = open + towards * 3; // the closed far end
        out.add(new Piece(back, 0, 0, w));
        out.add(new Piece(back, 1, 0, w));
        return out;
    }

    static List<Piece> hay() {
        BlockState hay = Blocks.f_50335_.m_49966_();
        return List.of(new Piece(7, 0, -6, hay), new Piece(8, 0, -6, hay), new Piece(7, 0, -5, hay));
    }

    /** The house once read in this server run; an empty list means it cannot be used. */
    private static List<Piece> house;

    /**
     * The dome house - read from DragonMineZ' own structure file, turned half round and laid
     * behind the fire. {@code null}, and not read again in this server run, when the file is
     * missing, unreadable or does not give exactly the approved number of blocks.
     */
    static List<Piece> house(MinecraftServer server) {
        // A null field means the file was not read yet. An empty list means it was read and
        // refused, so it is not read again.
        if (house != null) return house.isEmpty() ? null : house;
        List<Piece> out = new ArrayList<>();
        try {
            Optional<Resource> resource = server.m_177941_().m_213713_(HOUSE);
            if (resource.isEmpty()) {
                DMZSparking.LOGGER.warn("[Galaxy] DragonMineZ' {} is missing - the exile camp has no house.", HOUSE);
                house = List.of();
                return null;
            }
            CompoundTag root;
            try (InputStream flow = resource.get().m_215507_()) {
                root = NbtIo.m_128939_(flow);
            }
            ListTag size = root.m_128437_("size", 3);
            int sx = size.m_128763_(0);
            int sz = size.m_128763_(2);
            ListTag palette = root.m_128437_("palette", 10);
            List<BlockState> states = new ArrayList<>();
            for (int i = 0; i < palette.size(); i++) {
                CompoundTag p = palette.m_128728_(i);
                states.add(NEVER.contains(p.m_128461_("Name")) ? null
                        : NbtUtils.m_247651_(server.m_129783_().m_246945_(Registries.f_256747_), p)
                        // the positions below are mirrored on both axes, so every state turns half round
                        .m_60717_(Rotation.CLOCKWISE_180));
            }
            ListTag blocks = root.m_128437_("blocks", 10);
            for (int i = 0; i < blocks.size(); i++) {
                CompoundTag b = blocks.m_128728_(i);
                ListTag pos = b.m_128437_("pos", 3);
                int x = pos.m_128763_(0), y = pos.m_128763_(1), z = pos.m_128763_(2);
                int index = b.m_128451_("state");
                // A state index outside the palette is treated like a left-out entry.
                BlockState state = index >= 0 && index < states.size() ? states.get(index) : null;
                // The bottom layer, left-out palette entries and air are skipped.
                if (y < 1 || state == null || state.m_60795_()) continue; // the structure's bottom layer is left out
                // The structure is mirrored on both axes and lifted down one layer. With sx = 11,
                // x = 0 becomes dx 5 and x = 10 becomes dx -5. The z term reduces to -z - 7, so z
                // = 0..9 becomes dz -7..-16, behind the fire. Structure layer y = 1 lands at camp
                // height.
                out.add(new Piece(sx - 1 - x - 5, y - 1, sz - 1 - z - (sz - 1) - 7, state));
            }
        } catch (Exception unreadable) {
            DMZSparking.LOGGER.warn("[Galaxy] DragonMineZ' {} could not be read - the exile camp has no house: {}",
                    HOUSE, unreadable.toString());
            house = List.of();
            return null;
        }
        // The count must match exactly. Changing NEVER, the bottom-layer skip or the air filter
        // changes it and drops the house.
        if (out.size() != HOUSE_BLOCKS) {
            DMZSparking.LOGGER.warn("[Galaxy] DragonMineZ' {} has {} blocks, not the approved {} - the exile camp has no house.",
                    HOUSE, out.size(), HOUSE_BLOCKS);
            house = List.of();
            return null;
        }
        house = List.copyOf(out);
        return house;
    }

    /** The house together with its whole 11 x 10 floor at ground level. */
    static List<Piece> houseFloor(List<Piece> part) {
        List<Piece> out = new ArrayList<>(part);
        for (int dx = -5; dx <= 5; dx++) {
            // These air pieces are only checked, never set. They make refusal look at the whole 11
            // x 10 ground and its cells at camp level.
            for (int dz = -16; dz <= -7; dz++) out.add(new Piece(dx, 0, dz, Blocks.f_50016_.m_49966_()));
        }
        return out;
    }

    /**
     * Why a part may not be set at the camp, or {@code null} if it may: it would cover an
     * exile's spot, a column is not loaded, player-built blocks lie near it, its ground is not
     * level, solid and open to the sky, a hazard is there, the camp lies in an ocean or river,
     * a cell is occupied or - if {@code people} - somebody stands in the way.
     */
    static String refusal(MinecraftServer server, ServerLevel earth, BlockPos camp, List<Piece> part, boolean people) {
        Set<Long> columns = new HashSet<>();
        Set<Long> margin = new HashSet<>();
        int m = 4; // columns around each piece that are checked for player-built blocks
        for (Piece p : part) {
            columns.add(Exile.column(camp.m_7918_(p.dx(), 0, p.dz())));
            for (int x = -m; x <= m; x++) for (int z = -m; z <= m; z++) {
                margin.add(Exile.column(camp.m_7918_(p.dx() + x, 0, p.dz() + z)));
            }
        }
        Set<Long> spots = spots(server, camp);
        for (long c : columns) if (spots.contains(c)) return "exile_spot";

        // Every margin column must be loaded. A piece checks 9 x 9 columns around itself (m = 4)
        // for player-built blocks.
        for (long c : margin) {
            BlockPos column = new BlockPos(ChunkPos.m_45592_(c), camp.m_123342_(), ChunkPos.m_45602_(c));
            if (!earth.m_46749_(column)) return "not_loaded";
            // The heightmap top is walked down through the camp's own blocks. Checking a camp that
            // already stands then judges the natural ground beneath it.
            BlockPos top = ground(earth, earth.m_5452_(Heightmap.Types.MOTION_BLOCKING, column));
            for (int dy = -2; dy <= 1; dy++) {
                BlockPos q = top.m_6630_(dy);
                BlockState s = earth.m_8055_(q);
                if (Exile.playerBuilt(earth, q, s) && !ours(earth, q, s)) return "player_built";
            }
            if (!columns.contains(c)) continue; // the margin is only checked for player-built blocks
            BlockState under = earth.m_8055_(top.m_7495_());
            // Every column of the part must have its ground at exactly the camp's Y.
            if (top.m_123342_() != camp.m_123342_()) return "not_level";
            if (!under.m_60783_(earth, top.m_7495_(), Direction.UP) || under.m_204336_(BlockTags.f_13035_)) return "no_ground";
            for (BlockPos q : new BlockPos[]{top.m_7495_(), top, top.m_7494_()}) {
                BlockState s = earth.m_8055_(q);
                if (Exile.hazardous(s) && !ours(earth, q, s)) return "hazard";
            }
            // Sky access is taken at the heightmap top, not the walked-down ground, so the camp's
            // own roof counts here.
            if (!earth.m_45527_(earth.m_5452_(Heightmap.Types.MOTION_BLOCKING, column))) return "roofed";
        }
        // Only the biome at the camp's origin is checked, not each column.
        if (earth.m_204166_(camp).m_203656_(BiomeTags.f_207603_) || earth.m_204166_(camp).m_203656_(BiomeTags.f_207605_)) {
            return "ocean_or_river";
        }
        AABB box = null;
        for (Piece p : part) {
            BlockPos q = camp.m_7918_(p.dx(), p.dy(), p.dz());
            BlockState s = earth.m_8055_(q);
            if (!fits(s.m_60795_(), s.m_247087_(), s.m_155947_(), s.m_60819_().m_76178_()))
                return "occupied";
            // The box grows to cover all pieces, and living entities are looked for inside it.
            box = box == null ? new AABB(q) : box.m_82367_(new AABB(q));
        }
        // With people set to false, as for the house ground, nobody standing there blocks the
        // part.
        return people && box != null && !earth.m_45976_(LivingEntity.class, box).isEmpty() ? "somebody_there" : null;
    }

    /** What the camp may set a block into - air, or a replaceable block without a block entity
     *  and without fluid in it. */
    static boolean fits(boolean air, boolean replaceable, boolean blockEntity, boolean dry) {
        // The && binds tighter than ||. Air always fits; anything else must be replaceable, have
        // no block entity and hold no fluid.
        return air || replaceable && !blockEntity && dry;
    }

    /** The columns reserved for exiles: the spot list and every exile's recorded spot. */
    static Set<Long> spots(MinecraftServer server, BlockPos camp) {
        Set<Long> out = new HashSet<>();
        List<String> keys = Exile.keys(server);
        // At least 16 spots are reserved, and one more for every exile beyond that.
        for (int i = 0; i < Math.max(RESERVED_SPOTS, keys.size()); i++) out.add(Exile.column(Exile.spot(camp, i)));
        CompoundTag exile = GalaxyState.of(server).data().m_128469_("exile");
        for (String key : exile.m_128431_()) {
            CompoundTag e = exile.m_128469_(key);
            // A recorded spot is reserved by its x and z column only; its y is not read.
            if (e.m_128441_("spot")) out.add(Exile.column(new BlockPos(e.m_128469_("spot").m_128451_("x"), 0, e.m_128469_("spot").m_128451_("z"))));
        }
        return out;
    }

    /** Per part: the game time before which a refused part is not looked at again, and the last
     *  refusal logged, so the same one is not logged again. */
    private static final Map<String, Long> RETRY = new HashMap<>();
    private static final Map<String, String> REFUSED = new HashMap<>();

    /** Whether the block at {@code pos} in the overworld is one the camp set and still is. */
    public static boolean ours(ServerLevel level, BlockPos pos, BlockState state) {
        // The index is read lazily from the save and cleared whenever the save's block list
        // changes.
        if (ours == null) ours = index(GalaxyState.of(level.m_7654_()).data().m_128469_(KEY));
        Block b = ours.get(pos.m_121878_());
        // Stored positions carry no dimension, so only overworld blocks can count as the camp's.
        return b != null && state.m_60713_(b) && level.m_46472_() == Level.f_46428_;
    }

    /** The ground beneath the camp's own blocks: walks down from {@code top} through them. */
    static BlockPos ground(ServerLevel level, BlockPos top) {
        BlockPos at = top;
        while (ours(level, at.m_7495_(), level.m_8055_(at.m_7495_())) && at.m_123342_() > level.m_141937_()) at = at.m_7495_();
        return at;
    }

    static Map<Long, Block> index(CompoundTag built) {
        Map<Long, Block> out = new HashMap<>();
        ListTag list = built.m_128437_("bloecke", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            Block b = ForgeRegistries.BLOCKS.getValue(ResourceLocation.m_135820_(e.m_128461_("block")));
            // Air entries are never indexed.
            if (b != null && b != Blocks.f_50016_) out.put(BlockPos.m_121882_(e.m_128451_("x"), e.m_128451_("y"), e.m_128451_("z")), b);
        }
        return out;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The camp is looked after once every 20 game ticks, after the tick's work is done.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null || event.getServer().m_129921_() % 20 != 13) return;
        MinecraftServer server = event.getServer();
        try {
            GalaxyState galaxy = GalaxyState.of(server);
            if (galaxy.readOnly()) return;
            CompoundTag built = galaxy.data().m_128469_(KEY);
            BlockPos camp = Exile.camp(server);
            boolean fallback = galaxy.data().m_128469_("exilePlace").m_128471_("fallback");
            // A fallback place, a missing camp position or no exiles at all means no camp.
            boolean needed = camp != null && !fallback && !Exile.keys(server).isEmpty();
            BlockPos at = built.m_128441_("y") ? new BlockPos(built.m_128451_("x"), built.m_128451_("y"), built.m_128451_("z")) : null;
            // When the camp is no longer needed, has moved or is partly taken down, only taking
            // down happens on this check. The new camp is built only once the save no longer holds the old one, so this
            // repeats while blocks still wait for their chunk.
            if (at != null && (!needed || !at.equals(camp) || !built.m_128441_("teile"))) { takeDown(server, built, at); return; }
            if (!needed) return;
            build(server, server.m_129783_(), camp, built);
        } catch (RuntimeException failure) {
            DMZSparking.LOGGER.error("[Galaxy] the exile camp's buildings could not be looked after: {}", failure.toString());
        }
    }

    private static void build(MinecraftServer server, ServerLevel earth, BlockPos camp, CompoundTag built) {
        // Tag type 8 is string, and type 10 elsewhere is compound.
        ListTag done = built.m_128437_("teile", 8); // the parts that already stand, by name
        Set<String> set = new HashSet<>();
        for (int i = 0; i < done.size(); i++) set.add(done.m_128778_(i));
        long now = earth.m_46467_();

        for (Map.Entry<String, List<Piece>> part : parts(server).entrySet()) {
            String name = part.getKey();
            // Parts that already stand are skipped, and so are refused parts whose retry time has
            // not come.
            if (set.contains(name) || now < RETRY.getOrDefault(name, 0L)) continue;
            String why = refusal(server, earth, camp, part.getValue(), true);
            // an unloaded column is asked again at the next check, without waiting
            if ("not_loaded".equals(why)) continue;
            if (why != null) {
                RETRY.put(name, now + RETRY_TICKS);
                // put returns the previous reason, so a refusal is logged again only when its
                // reason changes.
                if (!why.equals(REFUSED.put(name, why)))
                    DMZSparking.LOGGER.info("[Galaxy] exile camp: the {} is not set at {} ({}) - looked at again in five minutes; the camp itself stays.",
                            name, camp.m_123344_(), why);
                continue;
            }
            place(server, earth, camp, name, part.getValue());
        }
    }

    /** Why the house's ground at the camp is refused, or {@code null}; {@code null} too when
     *  there is no house. */
    static String houseGround(MinecraftServer server, ServerLevel earth, BlockPos camp) {
        List<Piece> h = house(server);
        return h == null ? null : refusal(server, earth, camp, houseFloor(h), false);
    }

    /** Records the part's blocks in the save, then sets them into the world. */
    private static void place(MinecraftServer server, ServerLevel earth, BlockPos camp, String name, List<Piece> part) {
        boolean written = GalaxyEvents.write(server, "exile camp " + name, d -> {
            CompoundTag built = d.m_128469_(KEY);
            // The camp's origin is written with the first part only. Later parts add to the same
            // lists.
            if (!built.m_128441_("y")) {
                built.m_128405_("x", camp.m_123341_());
                built.m_128405_("y", camp.m_123342_());
                built.m_128405_("z", camp.m_123343_());
            }
            ListTag list = built.m_128437_("bloecke", 10);
            for (Piece p : part) {
                CompoundTag e = new CompoundTag();
                e.m_128405_("x", camp.m_123341_() + p.dx());
                e.m_128405_("y", camp.m_123342_() + p.dy());
                e.m_128405_("z", camp.m_123343_() + p.dz());
                e.m_128359_("block", ForgeRegistries.BLOCKS.getKey(p.state().m_60734_()).toString());
                list.add(e);
            }
            // The list is put back explicitly in case the read returned a new list not yet held by
            // the compound.
            built.m_128365_("bloecke", list);
            ListTag done = built.m_128437_("teile", 8);
            done.add(StringTag.m_129297_(name));
            built.m_128365_("teile", done);
            d.m_128365_(KEY, built);
            return true;
        });
        // The save is written before the world is changed. If writing fails, no block stands that
        // a later take-down would not know of.
        if (!written) return; // nothing is set that the save does not know of
        // The index is rebuilt from the save at the next ours() call, so it includes the new
        // blocks.
        ours = null;
        for (Piece p : part) earth.m_7731_(camp.m_7918_(p.dx(), p.dy(), p.dz()), p.state(), SET);
        REFUSED.remove(name);
        BlockPos first = camp.m_7918_(part.get(0).dx(), 0, part.get(0).dz());
        DMZSparking.LOGGER.info("[Galaxy] exile camp: the {} stands ({} blocks) round {} - marker {} | below {} | feet {} | head {} | target Y {} | rule part check -> yes",
                name, part.size(), camp.m_123344_(), first.m_123344_(), earth.m_8055_(first.m_7495_()).m_60734_(),
                earth.m_8055_(first).m_60734_(), earth.m_8055_(first.m_7494_()).m_60734_(), camp.m_123342_());
    }

    /** Removes the camp's blocks that are still unchanged. Blocks in unloaded chunks stay in the
     *  save until their chunk is loaded; changed blocks and campfires with items on them stay. */
    private static void takeDown(MinecraftServer server, CompoundTag built, BlockPos at) {
        ServerLevel earth = server.m_129783_();
        ListTag list = built.m_128437_("bloecke", 10);
        ListTag waiting = new ListTag();
        List<BlockPos> gone = new ArrayList<>();
        int left = 0;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.m_128728_(i);
            BlockPos q = new BlockPos(e.m_128451_("x"), e.m_128451_("y"), e.m_128451_("z"));
            // Blocks in unloaded chunks are kept for a later take-down rather than judged now.
            if (!earth.m_46749_(q)) { waiting.add(e); continue; }
            Block b = ForgeRegistries.BLOCKS.getValue(ResourceLocation.m_135820_(e.m_128461_("block")));
            BlockState now = earth.m_8055_(q);
            boolean full = earth.m_7702_(q) instanceof CampfireBlockEntity fire
                    && fire.m_59065_().stream().anyMatch(s -> !s.m_41619_());
            // An entry is left in the world when its block is unknown, changed or a campfire
            // holding items. A left block is counted only if it is not air now.
            if (b == null || b == Blocks.f_50016_ || !now.m_60713_(b) || full) {
                if (!now.m_60795_()) {
                    left++;
                    DMZSparking.LOGGER.info("[Galaxy] exile camp block at {} was {} - changed by a player - left.", q.m_123344_(), e.m_128461_("block"));
                }
                continue;
            }
            gone.add(q);
        }
        boolean written = GalaxyEvents.write(server, "exile camp taken down", d -> {
            // Dropping the whole key clears the stored position, so a later check may build
            // afresh.
            if (waiting.isEmpty()) d.m_128473_(KEY);
            else { CompoundTag rest = d.m_128469_(KEY); rest.m_128365_("bloecke", waiting); rest.m_128473_("teile"); d.m_128365_(KEY, rest); }
            return true;
        });
        // As in placing, the save is written first. If the write fails, no listed block is
        // removed.
        if (!written) return; // nothing is removed that the save still lists
        ours = null;
        for (BlockPos q : gone) earth.m_7731_(q, Blocks.f_50016_.m_49966_(), SET);
        if (!gone.isEmpty() || left > 0) {
            DMZSparking.LOGGER.info("[Galaxy] exile camp at {} taken down: {} blocks removed, {} changed by players left, {} wait for their chunk.",
                    at.m_123344_(), gone.size(), left, waiting.size());
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // These fields are static and would otherwise carry over into the next server run.
        ours = null;
        house = null;
        RETRY.clear();
        REFUSED.clear();
    }

    /** Checks of the camp's layout and rules; returns what is wrong. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        BlockPos c = new BlockPos(0, 64, 0);
        Set<Long> spots = new HashSet<>();
        for (int i = 0; i < RESERVED_SPOTS; i++) spots.add(Exile.column(Exile.spot(c, i)));
        Set<Long> seen = new HashSet<>();
        int count = 0;
        for (List<Piece> part : List.of(fire(), tent(-8, -1, Blocks.f_50041_), tent(8, 1, Blocks.f_50102_), hay())) {
            for (Piece p : part) {
                count++;
                if (!seen.add(BlockPos.m_121882_(p.dx(), p.dy(), p.dz())) || spots.contains(Exile.column(c.m_7918_(p.dx(), 0, p.dz())))) {
                    wrong.add("the exile camp sets two blocks on one place, or one on an exile's spot (" + p + ")");
                    break;
                }
            }
        }
        // The total is 52: the fire has 5 blocks, each tent has 22 and the hay has 3.
        if (count != 52) wrong.add("the exile camp's fire, tents and hay are not the approved 52 blocks (" + count + ")");
        // The house's floor must be the whole 11 x 10 ground at camp level, off every exile's spot.
        Set<Long> floor = new HashSet<>();
        for (Piece p : houseFloor(List.of())) {
            // HOUSE_WIDE / 2 is 5, so dx runs from -5 to 5.
            if (p.dx() < -(HOUSE_WIDE / 2) || p.dx() > HOUSE_WIDE / 2 || p.dz() < -16 || p.dz() > -7
                    || p.dy() != 0 || spots.contains(Exile.column(c.m_7918_(p.dx(), 0, p.dz())))) { floor.clear(); break; }
            floor.add(Exile.column(c.m_7918_(p.dx(), 0, p.dz())));
        }
        // 11 x 10 = 110 distinct columns are expected.
        if (floor.size() != 110) wrong.add("the exile camp's search does not ask for the dome house's whole level 11 x 10 floor, or asks for it on an exile's spot");
        if (!(fits(true, true, false, true) && fits(false, true, false, true)) || fits(false, false, false, true)
                || fits(false, true, true, true) || fits(false, true, false, false))
            wrong.add("the exile camp may set a block into something but air or a plant that gives way");
        CompoundTag built = new CompoundTag();
        ListTag list = new ListTag();
        CompoundTag e = new CompoundTag();
        e.m_128405_("x", 3);
        e.m_128405_("y", 64);
        e.m_128405_("z", -2);
        e.m_128359_("block", "minecraft:white_wool");
        list.add(e);
        built.m_128365_("bloecke", list);
        if (index(built).get(BlockPos.m_121882_(3, 64, -2)) != Blocks.f_50041_
                || !index(new CompoundTag()).isEmpty())
            wrong.add("the exile camp's own blocks are not read back from the save, or a missing list is not 'nothing built'");
        return wrong;
    }
}
