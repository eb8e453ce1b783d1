package com.nornelio.dmzsparking.galaxy;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.living.PlanetFolk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Exile of the people of a destroyed planet. Their camp is searched for in rings round the spawn
 * of Earth, and each living exile keeps one body on a safe spot of that camp.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Exile {

    private Exile() {}

    public enum CampState { NOT_NEEDED, SEARCHING, FOUND, EMERGENCY, FALLBACK, NOT_FOUND }

    public record Place(ResourceKey<Level> dimension, BlockPos pos) {}

    /** The earth position of an exile (their saved spot, else the camp), or {@code null} if they are not in exile. */
    public static Place placeOf(MinecraftServer server, String personKey) {
        // Null when the person is not a living exile, or when they have no saved spot and no camp
        // has been found yet.
        if (server == null || !living(server, personKey)) return null;
        var entry = entry(server, personKey);
        if (entry != null && entry.m_128441_("spot")) {
            var at = entry.m_128469_("spot");
            return new Place(Level.f_46428_, new BlockPos(at.m_128451_("x"), at.m_128451_("y"), at.m_128451_("z")));
        }
        var camp = camp(server);
        return camp == null ? null : new Place(Level.f_46428_, camp);
    }

    /** The live body of an exile in the camp, or {@code null} -- loaded entities only. */
    public static Entity bodyOf(MinecraftServer server, String personKey) {
        if (server == null || !living(server, personKey)) return null;
        var entry = entry(server, personKey);
        if (entry == null || !entry.m_128403_("body")) return null;
        // Only loaded entities are found, so a body in an unloaded chunk reads as null here.
        var body = server.m_129783_().m_8791_(entry.m_128342_("body"));
        return body == null || !body.m_6084_() ? null : body;
    }

    /** Where the camp search stands (for the planetfate display). */
    public static CampState campState(MinecraftServer server) {
        // With no living exile there is nothing to report, whatever camp or search is still
        // stored.
        if (server == null || keys(server).isEmpty()) return CampState.NOT_NEEDED;
        var c = GalaxyState.of(server).data().m_128469_(PLACE);
        // A stored y marks a found camp. Fallback is tested before emergency because a fallback
        // camp has both flags set.
        if (c.m_128441_("y")) {
            return c.m_128471_("fallback") ? CampState.FALLBACK
                    : c.m_128471_(EMERGENCY) ? CampState.EMERGENCY : CampState.FOUND;
        }
        return GalaxyState.of(server).data().m_128469_(SEARCH).m_128471_("exhausted")
                ? CampState.NOT_FOUND : CampState.SEARCHING;
    }

    /** The saved record of one exile, or {@code null}. */
    static CompoundTag entry(MinecraftServer server, String key) {
        var exile = GalaxyState.of(server).data().m_128469_("exile");
        return exile.m_128441_(key) ? exile.m_128469_(key) : null;
    }

    /** Whether the person is an exile of a destroyed planet and still alive. */
    static boolean living(MinecraftServer server, String key) {
        var entry = key == null ? null : entry(server, key);
        if (entry == null) return false;
        var planet = Planets.byId(entry.m_128461_("planet"));
        // A saved record alone is not enough: the person counts only while their planet stays
        // destroyed and they are alive.
        return planet != null && PlanetFate.state(server, planet) == GalaxyState.PlanetState.DESTROYED
                && CompanionPeople.alive(server, key);
    }

    /** The living exiles, sorted. */
    static List<String> keys(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        for (String key : GalaxyState.of(server).data().m_128469_("exile").m_128431_()) {
            if (living(server, key)) out.add(key);
        }
        // Sorted so that each exile keeps the same index, and therefore the same ring spot, from
        // one second to the next.
        out.sort(String::compareTo);
        return out;
    }

    static final String PLACE = "exilePlace";
    static final String SEARCH = "exileSearch";
    static final String BODY = "body";
    /** Columns judged per search call (once a second). */
    static final int COLUMNS_PER_SECOND = 4000;
    static final int BUILT_MARGIN = 4;
    /** 30 minutes. */
    static final long RETRY_TICKS = 36_000L;

    /**
     * A search stage: rings of radius {@code in} to {@code out} at the stride {@code step}, judged as
     * sites of {@code size}; radii from {@code skipIn} to {@code skipOut} are left out.
     * {@code house} marks the stages the dome house must fit in.
     */
    record Stage(int in, int out, int step, int size, int skipIn, int skipOut, boolean house) {}
    /**
     * The first stage covers radii 48 to 96. The second fills in 8 to 44 and 100 to 160 around it.
     * The last tries smaller 3x3 sites from the centre out to 160 and does not ask for the house.
     */
    static final List<Stage> STAGES = List.of(
            new Stage(48, 96, 4, 7, 0, -1, true),
            new Stage(8, 160, 4, 7, 48, 96, true),
            new Stage(0, 160, 4, 3, -1, -2, false));
    /** The cursor key of the first site that fit the camp but not the house's ground. */
    static final String SPARE = "ersatz";
    /** The cursor key counting house-sized sites refused for want of the house's ground. */
    static final String HOUSE_MISSES = "hausFehlt";
    /** After this many house misses the spare site is taken as an emergency camp. */
    static final int HOUSE_TRIES = 200;
    static final double RELOCATE = 12.0;
    /** The camp flag of an emergency camp. */
    static final String EMERGENCY = "notlager";

    /**
     * Every second: bring home the exiles of planets that stand again, find the camp if there is
     * none yet, and keep every living exile's body on its spot (see {@link #ensureBody}).
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once a second, at the end of the tick whose count leaves 7 when divided by 20.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null
                || event.getServer().m_129921_() % 20 != 7) return;
        MinecraftServer server = event.getServer();
        try {
            var galaxy = GalaxyState.of(server);
            if (galaxy.readOnly() || galaxy.data().m_128469_("exile").m_128456_()) return;
            // Homecoming runs before the keys are read, so exiles sent home this second get no
            // camp body.
            homecoming(server);
            var keys = keys(server);
            if (keys.isEmpty()) return;
            var earth = server.m_129783_();

            var camp = camp(server);
            if (camp == null) {
                // The search spreads over many seconds. Null means the cursor was saved and the
                // work goes on next second.
                camp = search(server, earth);
                if (camp == null) return;                       // still looking
            }
            for (int i = 0; i < keys.size(); i++) {
                // ensureBody returns false only when the camp was just given up. The remaining
                // exiles then wait until a new camp is found.
                if (!ensureBody(server, earth, keys.get(i), camp, i, takenBesides(server, keys, keys.get(i)))) return;
            }
        } catch (RuntimeException failure) {
            DMZSparking.LOGGER.error("[Galaxy] the exile camp could not be looked after: {}", failure.toString());
        }
    }

    /**
     * Keep one exile in the camp: one live body on a safe spot near the camp. A body that strayed
     * from its spot or stands in water, lava, fire or a wall is put back (on another safe spot if
     * its own is no longer safe). Never two exiles on one column. Returns {@code false} when the
     * camp was given up.
     */
    private static boolean ensureBody(MinecraftServer server, ServerLevel earth, String key,
                                      BlockPos camp, int index, Set<Long> taken) {
        var entry = entry(server, key);
        if (entry == null) return true;
        BlockPos kept = entry.m_128441_("spot")
                ? new BlockPos(entry.m_128469_("spot").m_128451_("x"), entry.m_128469_("spot").m_128451_("y"),
                        entry.m_128469_("spot").m_128451_("z")) : null;

        if (entry.m_128403_(BODY)) {
            Entity body = earth.m_8791_(entry.m_128342_(BODY));
            // 144 is 12 squared. A spot more than 12 blocks from the current camp belongs to an
            // old camp, so its body is removed and a new one is placed further down.
            if (body != null && body.m_6084_() && kept != null && kept.m_123331_(camp) > 144.0) {
                // the spot lies at an old camp: the body moves to the new one
                body.m_146870_();
                DMZSparking.LOGGER.info("[Galaxy] {} moves from the old exile camp at {} to the new one at {}.",
                        key, kept.m_123344_(), camp.m_123344_());
                body = null;
            }
            if (body != null && body.m_6084_()) {
                if (kept != null && (strayed(body.m_20185_() - (kept.m_123341_() + 0.5), body.m_20186_() - kept.m_123342_(),
                                body.m_20189_() - (kept.m_123343_() + 0.5))
                        || body.m_20072_() || body.m_20077_() || body.m_6060_()
                        || body.m_5830_())) {
                    // an unsafe spot is replaced, at most once a minute when no other is found
                    BlockPos back = kept;
                    // A new spot is looked for only when the kept spot itself fails a 1x1 judgment
                    // and this exile's retry time has passed. Otherwise the body just goes back to
                    // the kept spot.
                    if (judge(earth, kept, 1, new int[1], new int[1]) != null
                            && earth.m_46467_() >= SPOT_RETRY.getOrDefault(key, 0L)) {
                        var other = safeSpot(earth, kept, taken);
                        if (other != null) {
                            back = other;
                            writeSpot(server, key, body.m_20148_(), other);
                            DMZSparking.LOGGER.info("[Galaxy] {}'s camp spot {} is no longer safe - moved to {}"
                                    + " | below {} | feet {} | head {} | target Y {} | rule campRefusal(1x1) -> yes", key,
                                    kept.m_123344_(), other.m_123344_(),
                                    earth.m_8055_(other.m_7495_()).m_60734_(),
                                    earth.m_8055_(other).m_60734_(),
                                    earth.m_8055_(other.m_7494_()).m_60734_(), other.m_123342_());
                        } else {
                            // With no safe spot within six blocks, the next look waits 1200 ticks,
                            // one minute. SPOT_RETRY is held in memory only, so a restart clears
                            // it.
                            SPOT_RETRY.put(key, earth.m_46467_() + 1200L);
                        }
                    }
                    body.m_20095_();
                    // Motion is set to zero before the move so the body does not carry its old
                    // speed onto the spot.
                    body.m_20256_(Vec3.f_82478_);
                    // Half a block is added to x and z so the body stands on the middle of the
                    // block.
                    body.m_6021_(back.m_123341_() + 0.5, back.m_123342_(), back.m_123343_() + 0.5);
                    DMZSparking.LOGGER.info("[Galaxy] {} was moved off his camp spot - put back at {}.", key,
                            back.m_123344_());
                }
                return true;
            }
        }
        if (kept != null && kept.m_123331_(camp) > 144.0) kept = null;   // a spot of an old camp is forgotten
        BlockPos aim = kept != null ? kept : spot(camp, index);
        // Nothing is judged or spawned until the aim's chunk is loaded and ticking. Returning true
        // lets the other exiles carry on.
        if (!earth.m_46749_(aim) || !earth.m_143319_(ChunkPos.m_151388_(aim))) {
            return true;                                         // not loaded and ticking: wait
        }
        // The camp is judged again only when a new body must be placed. False stops this second's
        // loop, since the camp record has just been cleared.
        if (!campStillFit(server, earth, camp)) return false;
        // the kept spot only while no one else holds its column and it is still safe
        if (kept == null || taken.contains(column(kept)) || judge(earth, kept, 1,
                new int[1], new int[1]) != null) {
            // The search starts from the kept spot if there is one, else from the index's ring
            // spot. It never takes a column another exile holds.
            kept = safeSpot(earth, aim, taken);
        }
        if (kept == null) return true;                           // no safe spot nearby: wait
        var at = kept;
        Entity body = PlanetFolk.exileBody(earth, key, at);
        if (body == null) return true;
        var id = body.m_20148_();
        // The id is recorded before the body is added, because onJoin refuses any exile body whose
        // id is not the recorded one.
        writeSpot(server, key, id, at);
        // If adding fails, the record already names the new id and spot. The next second finds no
        // live body and tries again.
        if (!earth.m_7967_(body)) return true;
        DMZSparking.LOGGER.info("[Galaxy] {} lives in the exile camp - marker {} | below {} | feet {} | head {}"
                + " | target Y {} | onGround {} | rule campRefusal(1x1) -> yes", key, aim.m_123344_(),
                earth.m_8055_(at.m_7495_()).m_60734_(), earth.m_8055_(at).m_60734_(),
                earth.m_8055_(at.m_7494_()).m_60734_(), at.m_123342_(), body.m_20096_());
        return true;
    }

    /**
     * Whether the recorded camp still passes its judgment. An unfit camp (not merely unloaded) is
     * forgotten together with the search cursor, so the search looks for a new one.
     */
    private static boolean campStillFit(MinecraftServer server, ServerLevel earth, BlockPos camp) {
        var c = GalaxyState.of(server).data().m_128469_(PLACE);
        // A camp saved without a size is judged as 1x1 if it is a fallback, else as 7x7.
        int size = c.m_128441_("size") ? c.m_128451_("size") : c.m_128471_("fallback") ? 1 : 7;
        var why = judge(earth, new BlockPos(camp.m_123341_(), camp.m_123342_(), camp.m_123343_()), size,
                new int[1], new int[1]);
        // An unloaded camp counts as fit, so a camp is never given up only because its chunks are
        // not loaded.
        if (why == null || "not_loaded".equals(why)) return true;
        GalaxyEvents.write(server, "exile camp given up", state -> {
            state.m_128473_(PLACE);
            state.m_128473_(SEARCH);
            return true;
        });
        DMZSparking.LOGGER.warn("[Galaxy] the exile camp at {} is no longer fit ({}) - looked for"
                + " anew; its people move once a new one is found.", camp.m_123344_(), why);
        return false;
    }

    /** A body has strayed when it is more than 2.5 blocks off its spot across or up and down. */
    static final double STRAY = 2.5;
    static boolean strayed(double dx, double dy, double dz) {
        // Across, the limit is a circle; up and down, it is a band. Example: dx 2.6 strays, 1.0 on
        // every axis does not, and dy -3.0 strays.
        return dx * dx + dz * dz > STRAY * STRAY || Math.abs(dy) > STRAY;
    }

    /** Remember the exile's body and spot. */
    private static void writeSpot(MinecraftServer server, String key, UUID id, BlockPos at) {
        GalaxyEvents.write(server, "exile body of " + key, state -> {
            var exile = state.m_128469_("exile");
            // Returning false leaves the state unwritten when the exile came home between the
            // check and the write.
            if (!exile.m_128441_(key)) return false;          // came home meanwhile
            exile.m_128469_(key).m_128362_(BODY, id);
            var where = new CompoundTag();
            where.m_128405_("x", at.m_123341_());
            where.m_128405_("y", at.m_123342_());
            where.m_128405_("z", at.m_123343_());
            exile.m_128469_(key).m_128365_("spot", where);
            state.m_128365_("exile", exile);
            return true;
        });
    }

    /** Per exile, the game time before which no new safe spot is looked for again. */
    private static final Map<String, Long> SPOT_RETRY = new HashMap<>();

    /** The key of a block column (x and z packed into one long). */
    static long column(BlockPos p) {
        // y is left out, so two spots on one column at different heights count as the same column.
        return ChunkPos.m_45589_(p.m_123341_(), p.m_123343_());
    }

    /** The camp columns the others hold -- moving a spot must not stand two on one column. */
    private static Set<Long> takenBesides(MinecraftServer server, List<String> keys, String self) {
        Set<Long> out = new HashSet<>();
        for (var other : keys) {
            // The exile's own spot is not counted, so it may keep its own column.
            var e = other.equals(self) ? null : entry(server, other);
            if (e != null && e.m_128441_("spot")) {
                var s = e.m_128469_("spot");
                out.add(column(new BlockPos(s.m_128451_("x"), 0, s.m_128451_("z"))));
            }
        }
        return out;
    }

    /** The nearest column round a spot (up to six blocks out) that passes a 1x1 judgment and is
     *  not held by another exile. */
    private static BlockPos safeSpot(ServerLevel earth, BlockPos near, Set<Long> taken) {
        // Square rings by the larger of the two offsets, with r 0 being the spot itself. That is
        // at most 13 by 13, 169 columns, each judged at 1x1.
        for (int r = 0; r <= 6; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    var column = near.m_7918_(dx, 0, dz);
                    if (taken.contains(column(column))) continue;     // another exile's column
                    if (judge(earth, column, 1, new int[1], new int[1]) == null) {
                        // The returned spot is the top of the column's MOTION_BLOCKING heightmap,
                        // not the height of near.
                        return earth.m_5452_(Heightmap.Types.MOTION_BLOCKING, column);
                    }
                }
            }
        }
        return null;
    }

    /**
     * The camp spot of the exile at an index: eight spots per ring round the camp's centre, each
     * ring two blocks further out. A negative index takes the first spot.
     */
    static BlockPos spot(BlockPos camp, int index) {
        // Example: index 9 gives angle pi/4 and radius 4, so the offset is (3, 0, 3). Index 0
        // gives (2, 0, 0). Indices 16 to 23 lie on radius 6, and 24 onward go further out.
        int i = Math.max(0, index);
        double angle = (i % 8) * Math.PI / 4.0;
        double radius = 2.0 + 2.0 * (i / 8);
        return camp.m_7918_((int) Math.round(Math.cos(angle) * radius), 0,
                (int) Math.round(Math.sin(angle) * radius));
    }

    /**
     * Judges a site of {@code size} round a column, returning the reason it is refused or
     * {@code null}. Player-built work is looked for four blocks past the site, hazards one block
     * past it; flatness, ground, headroom and open sky within the site. Counts the judged columns
     * into {@code columns[0]} and leaves the site's relief in {@code spread[0]}.
     */
    private static String judge(ServerLevel level, BlockPos at, int size, int[] columns, int[] spread) {
        // Sizes are odd: half is 3 for size 7 and 0 for size 1. Built work is looked for out to
        // half + 4, so a size-7 site reads 15 by 15 = 225 columns and a 1x1 site reads 9 by 9 =
        // 81.
        final int half = size / 2;
        boolean sturdy = true, sky = true;
        int hazards = 0, built = 0, headroom = Integer.MAX_VALUE;
        int low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
        final int reach = half + 4;
        for (int x = -reach; x <= reach; x++) {
            for (int z = -reach; z <= reach; z++) {
                var column = at.m_7918_(x, 0, z);
                columns[0]++;
                // Returning here leaves columns[0] counting only the columns read so far, and
                // spread[0] untouched.
                if (!level.m_46749_(column)) return "not_loaded";
                var raw = level.m_5452_(Heightmap.Types.MOTION_BLOCKING, column);
                var top = ExileCamp.ground(level, raw);
                // player-built work from two blocks below the floor to one above it
                for (int dy = -2; dy <= 1; dy++) {
                    var p = top.m_6630_(dy);
                    var s = level.m_8055_(p);
                    if (playerBuilt(level, p, s) && !ExileCamp.ours(level, p, s)) {
                        built++;
                        break;
                    }
                }
                // Columns beyond half + 1 count only toward built work. Hazards are looked for
                // over 9 by 9 columns for a size-7 site.
                if (Math.max(Math.abs(x), Math.abs(z)) > half + 1) continue;
                boolean inside = Math.abs(x) <= half && Math.abs(z) <= half;
                if (harms(level, top) || harms(level, top.m_7495_()) || harms(level, top.m_7494_())) hazards++;
                if (inside) {
                    // A one-column site is refused when the heightmap top and the found ground
                    // differ.
                    if (size == 1 && !raw.equals(top)) return "camp_block";
                    low = Math.min(low, top.m_123342_());
                    high = Math.max(high, top.m_123342_());
                    var ground = level.m_8055_(top.m_7495_());
                    sturdy &= ground.m_60783_(level, top.m_7495_(), Direction.UP)
                            && !ground.m_204336_(BlockTags.f_13035_);
                    sky &= level.m_45527_(raw);
                    int air = 0;
                    // Headroom counts up to three air or camp blocks upward from the ground. The
                    // least over the site is kept, and fewer than three refuses it.
                    for (; air < 3 && (level.m_8055_(top.m_6630_(air)).m_60795_()
                            || ExileCamp.ours(level, top.m_6630_(air), level.m_8055_(top.m_6630_(air)))); air++);
                    headroom = Math.min(headroom, air);
                }
            }
        }
        spread[0] = high - low;
        // The water biome is judged at the centre column alone.
        boolean water = level.m_204166_(at).m_203656_(BiomeTags.f_207603_)
                || level.m_204166_(at).m_203656_(BiomeTags.f_207602_)
                || level.m_204166_(at).m_203656_(BiomeTags.f_207605_);
        // loaded is always true here, since an unloaded column returned earlier.
        return siteRefusal(true, high - low, sturdy, hazards, headroom, sky, water, built);
    }

    /** Why ground is refused as a camp, or {@code null} when it will do. */
    static String campRefusal(boolean loaded, int spread, boolean sturdy, int hazards,
                              int headroom, boolean openSky, boolean waterBiome) {
        // The order decides which reason is reported when several apply. check expects each single
        // fault to give its own reason.
        if (!loaded) return "not_loaded";
        if (waterBiome) return "ocean_or_river";
        // Spread is the highest ground minus the lowest in the site, so a step of one block is
        // allowed.
        if (spread > 1) return "not_flat";
        if (!sturdy) return "no_ground";
        if (hazards > 0) return "hazard";
        if (headroom < 3) return "no_headroom";
        return openSky ? null : "roofed";
    }

    /** {@link #campRefusal}, and then player-built work round the site. */
    static String siteRefusal(boolean loaded, int spread, boolean sturdy, int hazards, int headroom,
                              boolean openSky, boolean waterBiome, int built) {
        String ground = campRefusal(loaded, spread, sturdy, hazards, headroom, openSky, waterBiome);
        // Ground reasons come first, so a site with both hazards and built work reports hazard.
        if (ground != null) return ground;
        return built > 0 ? "player_built" : null;
    }

    /** Whether a block looks like a player's work: block entities, fences, walls, doors, beds,
     *  glass, torches, lanterns and the like. */
    static boolean playerBuilt(ServerLevel level, BlockPos p, BlockState s) {
        if (s.m_60795_()) return false;
        return s.m_155947_() || s.m_60713_(Blocks.f_50093_) || s.m_60713_(Blocks.f_152481_)
                || s.m_204336_(BlockTags.f_13073_) || s.m_204336_(BlockTags.f_13039_)
                || s.m_204336_(BlockTags.f_13055_) || s.m_204336_(BlockTags.f_13032_)
                || s.m_204336_(BlockTags.f_13090_) || s.m_204336_(BlockTags.f_13030_)
                || s.m_204336_(BlockTags.f_13031_) || s.m_204336_(Tags.Blocks.GLASS)
                || s.m_204336_(Tags.Blocks.GLASS_PANES) || s.m_204336_(BlockTags.f_13038_)
                || s.m_204336_(BlockTags.f_13089_) || s.m_204336_(BlockTags.f_215838_)
                || s.m_60734_() instanceof TorchBlock || s.m_60734_() instanceof LanternBlock;
    }

    /** Fluids and blocks that hurt a body standing in or on them. */
    static boolean hazardous(BlockState s) {
        return !s.m_60819_().m_76178_()
                || s.m_204336_(BlockTags.f_13076_)
                || s.m_204336_(BlockTags.f_13087_)
                || s.m_60713_(Blocks.f_50128_)
                || s.m_60713_(Blocks.f_50450_)
                || s.m_60713_(Blocks.f_50685_)
                || s.m_60713_(Blocks.f_152499_)
                || s.m_60713_(Blocks.f_50070_)
                || s.m_60713_(Blocks.f_152588_)
                || s.m_60713_(Blocks.f_152477_);
    }

    /** A hazardous block that the camp did not lay itself. */
    private static boolean harms(ServerLevel level, BlockPos p) {
        var s = level.m_8055_(p);
        return hazardous(s) && !ExileCamp.ours(level, p, s);
    }

    /**
     * The candidate columns of one stage, in search order: the square rings from {@code in} to
     * {@code out} at the stage's stride, leaving out the radii from {@code skipIn} to
     * {@code skipOut}; radius 0 is the centre alone.
     */
    static List<BlockPos> candidates(BlockPos centre, Stage s) {
        List<BlockPos> out = new ArrayList<>();
        // Rings are square, and both the radius and the offsets move by the stride. A ring of
        // radius r at stride 4 holds 2r columns, for example 96 at radius 48.
        for (int r = s.in(); r <= s.out(); r += s.step()) {
            // A stage whose skipIn lies above its skipOut, as the last one does, skips nothing.
            if (r >= s.skipIn() && r <= s.skipOut()) continue;
            if (r == 0) { out.add(centre); continue; }
            for (int dx = -r; dx <= r; dx += s.step()) {
                for (int dz = -r; dz <= r; dz += s.step()) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == r) out.add(centre.m_7918_(dx, 0, dz));
                }
            }
        }
        return out;
    }

    /** Whether the spare site is taken as an emergency camp: the house stages are done, the next
     *  stage does not ask for the house, and a spare was recorded. */
    static boolean spareNext(boolean doneWantedHouse, boolean nextWantsHouse, boolean spare) {
        // True only once the second stage is done. After the first stage the next one still wants
        // the house, so the search just goes outward.
        return doneWantedHouse && !nextWantsHouse && spare;
    }

    /** The camp's place, or null while the search has not found it. */
    static BlockPos camp(MinecraftServer server) {
        var c = GalaxyState.of(server).data().m_128469_(PLACE);
        return c.m_128441_("y") ? new BlockPos(c.m_128451_("x"), c.m_128451_("y"), c.m_128451_("z")) : null;
    }

    /**
     * Searches the camp round the Earth spawn, stage by stage, judging at most
     * {@link #COLUMNS_PER_SECOND} columns per call and keeping a cursor to go on the next second.
     * House stages come first; a site that fits the camp but not the house is kept as a spare for an
     * emergency camp. When every stage is done, the spawn's own column is the fallback; failing that,
     * the search rests for {@link #RETRY_TICKS}. Returns the camp once found, else {@code null}.
     */
    private static BlockPos search(MinecraftServer server, ServerLevel earth) {
        long now = earth.m_46467_();
        var centre = earth.m_220360_();
        var cur = GalaxyState.of(server).data().m_128469_(SEARCH).m_6426_();
        if (cur.m_128471_("exhausted")) {
            // An exhausted search stays idle until retryAt, 36 000 ticks after it gave up, which
            // is 30 minutes at 20 ticks a second.
            if (now < cur.m_128454_("retryAt")) return null;
            cur = new CompoundTag();
            DMZSparking.LOGGER.info("[Galaxy] the exile camp is looked for again round the spawn {}.",
                    centre.m_123344_());
        }
        // The cursor keeps the centre it was built for. After the spawn moves, its stage and index
        // would point at other columns, so it starts over.
        if (cur.m_128441_("cx")
                && (cur.m_128451_("cx") != centre.m_123341_() || cur.m_128451_("cz") != centre.m_123343_())) {
            DMZSparking.LOGGER.info("[Galaxy] the world's spawn moved to {} - the exile camp's search"
                    + " begins again round it.", centre.m_123344_());
            cur = new CompoundTag();
        }
        cur.m_128405_("cx", centre.m_123341_());
        cur.m_128405_("cz", centre.m_123343_());

        int[] columns = {0};
        int[] spread = {0};
        Map<String, Integer> refused = new HashMap<>();   // why this call passed over sites
        BlockPos found = null;
        int foundSize = 0;
        boolean emergency = false;
        // The budget is checked only between sites, so one call can pass 4000 by up to one site's
        // reads.
        while (columns[0] < COLUMNS_PER_SECOND) {
            int stage = cur.m_128451_("stage");
            if (stage >= STAGES.size()) break;
            var s = STAGES.get(stage);
            var list = candidates(centre, s);
            int index = cur.m_128451_("index");
            if (index >= list.size()) {          // stage done without a camp: outward
                cur.m_128405_("stage", stage + 1);
                cur.m_128405_("index", 0);
                DMZSparking.LOGGER.info("[Galaxy] exile camp search: stage {} done round {} ({} candidates, {} not loaded so far).",
                        stage + 1, centre.m_123344_(), list.size(), cur.m_128451_("skipped"));
                if (!spareNext(s.house(), stage + 1 < STAGES.size() && STAGES.get(stage + 1).house(),
                        cur.m_128441_(SPARE))) continue;
                var spare = cur.m_128469_(SPARE);
                found = new BlockPos(spare.m_128451_("x"), spare.m_128451_("y"), spare.m_128451_("z"));
                // The emergency camp takes the size of the stage just finished, which is 7 for
                // both house stages.
                foundSize = s.size();
                emergency = true;
                break;
            }
            var at = list.get(index);
            cur.m_128405_("index", index + 1);
            var why = judge(earth, at, s.size(), columns, spread);
            // a house stage's site also needs ground for the dome house
            if (why == null && s.house()) {
                // The house ground's reads are charged to the budget as a fixed 342 columns.
                columns[0] += 342;                // the house ground's reads
                String house = ExileCamp.houseGround(server, earth,
                        earth.m_5452_(Heightmap.Types.MOTION_BLOCKING, at));
                if (house != null) {
                    // Only the first such site is kept as the spare. Later ones only raise the
                    // miss count.
                    if (!cur.m_128441_(SPARE)) {
                        var spare = new CompoundTag();
                        spare.m_128405_("x", at.m_123341_());
                        spare.m_128405_("y", at.m_123342_());
                        spare.m_128405_("z", at.m_123343_());
                        cur.m_128365_(SPARE, spare);
                    }
                    why = "house_" + house;
                    cur.m_128405_(HOUSE_MISSES, cur.m_128451_(HOUSE_MISSES) + 1);
                    // Misses add up across stages for the whole search, until the cursor is reset.
                    if (cur.m_128451_(HOUSE_MISSES) >= HOUSE_TRIES) {
                        // too many misses: the spare becomes an emergency camp
                        var spare = cur.m_128469_(SPARE);
                        found = new BlockPos(spare.m_128451_("x"), spare.m_128451_("y"), spare.m_128451_("z"));
                        foundSize = s.size();
                        emergency = true;
                        break;
                    }
                }
            }
            if (why != null) {
                if ("not_loaded".equals(why)) cur.m_128405_("skipped", cur.m_128451_("skipped") + 1);
                refused.merge(why, 1, Integer::sum);
                continue;
            }
            found = at;
            foundSize = s.size();
            // A site from the stage without the house is an emergency camp, since the dome house
            // will not fit there.
            emergency = !s.house();
            break;
        }
        boolean fallback = false;
        if (found == null && cur.m_128451_("stage") >= STAGES.size()) {
            // every stage is done: the spawn's own column, else rest and look again later
            int[] c = {0};
            // The spawn column is judged at 1x1 with its own counter, outside this call's budget.
            if (judge(earth, centre, 1, c, spread) == null) {
                found = centre;
                foundSize = 1;
                fallback = true;
            } else {
                cur.m_128379_("exhausted", true);
                cur.m_128356_("retryAt", now + RETRY_TICKS);
                DMZSparking.LOGGER.warn("[Galaxy] no safe exile camp round the spawn {} in any stage"
                        + " ({} candidates not loaded), nor the spawn's own column - the exiles live"
                        + " on without a body; looked for again in 30 minutes.", centre.m_123344_(),
                        cur.m_128451_("skipped"));
            }
        }
        var cursor = cur;
        // The cursor is saved on every call, including the exhausted flag and retry time.
        if (found == null) {                     // not found yet: carry on next time
            GalaxyEvents.write(server, "exile camp search", state -> {
                state.m_128365_(SEARCH, cursor);
                return true;
            });
            return null;
        }
        // The camp's y comes from the heightmap at the found column, not from the candidate, whose
        // y is the spawn's.
        BlockPos camp = earth.m_5452_(Heightmap.Types.MOTION_BLOCKING, found);
        boolean wasFallback = fallback;
        // A fallback camp always counts as an emergency camp as well.
        boolean wasEmergency = emergency || fallback;
        int sizeFound = foundSize;
        GalaxyEvents.write(server, "exile camp", state -> {
            var place = new CompoundTag();
            place.m_128405_("x", camp.m_123341_());
            place.m_128405_("y", camp.m_123342_());
            place.m_128405_("z", camp.m_123343_());
            place.m_128379_("fallback", wasFallback);
            place.m_128379_(EMERGENCY, wasEmergency);
            place.m_128405_("size", sizeFound);
            state.m_128365_(PLACE, place);
            // The cursor is removed in the same write that stores the camp, so a found camp and a
            // running search are never both recorded.
            state.m_128473_(SEARCH);
            return true;
        });
        if (wasEmergency) {
            DMZSparking.LOGGER.warn("[Galaxy] the exile camp at {} is an incomplete emergency camp:"
                            + " no level natural ground for the dome house ({}x{} at its feet) round the spawn {}"
                            + "{} - nothing is levelled and no player's work is touched; /dmzsparking planetfate"
                            + " says so.", camp.m_123344_(), 11, 10, centre.m_123344_(),
                    wasFallback ? " (the spawn's own column, no buildings)" : "");
        }
        DMZSparking.LOGGER.info("[Galaxy] exile camp on Earth ({}{}) - marker {}"
                        + " | below {} | feet {} | head {} | target Y {} | spread {} | rule campRefusal({}x{}) -> yes"
                        + " (refused this second: {})",
                wasFallback ? "the spawn's own column" : "stage " + (cursor.m_128451_("stage") + 1),
                wasFallback ? ", fallback" : "", centre.m_123344_(),
                earth.m_8055_(camp.m_7495_()).m_60734_(), earth.m_8055_(camp).m_60734_(),
                earth.m_8055_(camp.m_7494_()).m_60734_(), camp.m_123342_(), spread[0],
                foundSize, foundSize, refused);
        return camp;
    }

    /** Whether exiles of a planet in this state are left over: it stands again and no event is open. */
    static boolean leftOver(GalaxyState.PlanetState state, boolean eventOpen) {
        return !eventOpen
                && (state == GalaxyState.PlanetState.INTACT || state == GalaxyState.PlanetState.SURVIVED
                || state == GalaxyState.PlanetState.RESTORED);
    }

    /** While no event is open, sends home the exiles of every planet that stands again and whose
     *  dimension is loaded. */
    private static void homecoming(MinecraftServer server) {
        var data = GalaxyState.of(server).data();
        // While any event is open nobody is sent home, so a planet whose outcome is still pending
        // keeps its exiles.
        if (!GalaxyState.openEvents(data).isEmpty()) return;
        // The TreeSet lists each planet once and in a fixed order.
        Set<String> planets = new TreeSet<>();
        var exile = data.m_128469_("exile");
        for (String key : exile.m_128431_()) planets.add(exile.m_128469_(key).m_128461_("planet"));
        for (String id : planets) {
            var p = Planets.byId(id);
            if (p == null || !leftOver(PlanetFate.state(server, p), false)
                    || server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, p.dimension())) == null) continue;
            DMZSparking.LOGGER.warn("[Galaxy] {} stands ({}) but {} of its people were still"
                    + " in exile - their homecoming is made good now.", id, PlanetFate.state(server, p),
                    PlanetFate.exiled(data, id).size());
            PlanetFate.afterStanding(server, p);
        }
    }

    /** Takes the camp bodies of the given exiles away as they go home. */
    static void leave(MinecraftServer server, List<String> keys) {
        var earth = server.m_129783_();
        for (String key : keys) {
            var entry = entry(server, key);
            // Only the body is removed here. The exile's record is left as it is.
            if (entry == null || !entry.m_128403_(BODY)) continue;
            Entity body = earth.m_8791_(entry.m_128342_(BODY));
            if (body != null) {
                body.m_146870_();
                DMZSparking.LOGGER.info("[Galaxy] {} leaves the exile camp - going home.", key);
            }
        }
    }

    /** Only the one recorded body of a living exile may join a level; any other exile body is refused. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(EntityJoinLevelEvent event) {
        // High priority, so the body is refused before normal-priority listeners see it join.
        Entity entity = event.getEntity();
        String key = PlanetFolk.exilePerson(entity);
        // Only server levels are policed, and entities that are not exile bodies pass untouched.
        if (key == null || !(event.getLevel() instanceof ServerLevel level)) return;
        MinecraftServer server = level.m_7654_();
        // A person who is not a living exile gets no entry here, so every body of theirs is
        // refused.
        var entry = living(server, key) ? entry(server, key) : null;
        if (entry == null || !entry.m_128403_(BODY) || !entry.m_128342_(BODY).equals(entity.m_20148_())) {
            event.setCanceled(true);
            DMZSparking.LOGGER.info("[Galaxy] an exile body of {} was taken away - it is not the one body of a person living in the camp.",
                    key);
        }
    }

    /** Self-check of the pure rules; returns what is wrong. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        var c = new BlockPos(100, 64, 100);
        Set<BlockPos> seen = new HashSet<>();
        // 24 indices cover three rings, at radii 2, 4 and 6.
        for (int i = 0; i < 24; i++) {
            var s = spot(c, i);
            if (!seen.add(s) || s.equals(c) || s.m_123342_() != 64 || Math.abs(s.m_123341_() - 100) > 6
                    || Math.abs(s.m_123343_() - 100) > 6) {
                wrong.add("two exiles share a spot, or a spot lies on the camp's centre or too far from it (" + i + ")");
                break;
            }
        }
        if (!spot(c, -3).equals(spot(c, 0))) {
            wrong.add("an unknown index does not take the first spot");
        }
        if (campRefusal(true, 1, true, 0, 3, true, false) != null
                || !"not_loaded".equals(campRefusal(false, 0, true, 0, 3, true, false))
                || !"ocean_or_river".equals(campRefusal(true, 0, true, 0, 3, true, true))
                || !"not_flat".equals(campRefusal(true, 2, true, 0, 3, true, false))
                || !"no_ground".equals(campRefusal(true, 0, false, 0, 3, true, false))
                || !"hazard".equals(campRefusal(true, 0, true, 1, 3, true, false))
                || !"no_headroom".equals(campRefusal(true, 0, true, 0, 2, true, false))
                || !"roofed".equals(campRefusal(true, 0, true, 0, 3, false, false))) {
            wrong.add("the exile camp may lie on water, fire, a slope, under a roof or without room for a head");
        }
        var o = new BlockPos(0, 64, 0);
        var s1 = candidates(o, STAGES.get(0));
        var s2 = candidates(o, STAGES.get(1));
        var s3 = candidates(o, STAGES.get(2));
        boolean bounds = s1.stream()
                .allMatch(p -> Math.max(Math.abs(p.m_123341_()), Math.abs(p.m_123343_())) >= 48
                        && Math.max(Math.abs(p.m_123341_()), Math.abs(p.m_123343_())) <= 96)
                && s2.stream().noneMatch(p -> Math.max(Math.abs(p.m_123341_()), Math.abs(p.m_123343_())) >= 48
                        && Math.max(Math.abs(p.m_123341_()), Math.abs(p.m_123343_())) <= 96)
                && s2.stream().allMatch(p -> Math.max(Math.abs(p.m_123341_()), Math.abs(p.m_123343_())) <= 160)
                && s3.get(0).equals(o) && new HashSet<>(s2).size() == s2.size()
                && new HashSet<>(s3).size() == s3.size();
        if (siteRefusal(true, 0, true, 0, 3, true, false, 0) != null
                || !"player_built".equals(siteRefusal(true, 0, true, 0, 3, true, false, 1))
                || !"hazard".equals(siteRefusal(true, 0, true, 2, 3, true, false, 3))) {
            wrong.add("an exile camp may be laid in a player's garden (a fence, a field, a chest round it), or a meadow is refused");
        }
        int m = 8;
        // Each candidate reads (size + 8) squared columns: 225 for size 7 and 121 for size 3.
        // Divided by the budget of 4000 per second this gives seconds, which must stay at or below
        // 900, that is 15 minutes.
        int largest = s1.size() * (7 + m) * (7 + m) + s2.size() * (7 + m) * (7 + m) + s3.size() * (3 + m) * (3 + m)
                + 68400;
        if (!STAGES.get(0).house() || !STAGES.get(1).house() || STAGES.get(2).house() || !spareNext(true, false, true)
                || spareNext(true, true, true) || spareNext(true, false, false) || spareNext(false, false, true)) {
            wrong.add("the exile camp's search does not look for room for the dome house first, or never falls back to an emergency camp");
        }
        if (!bounds || s1.isEmpty() || s2.isEmpty() || largest / COLUMNS_PER_SECOND > 900) {
            wrong.add("the exile camp's search stages leave their rings, look twice, or would take more than 15 minutes ("
                    + largest / COLUMNS_PER_SECOND + " s)");
        }
        if (!leftOver(GalaxyState.PlanetState.INTACT, false) || !leftOver(GalaxyState.PlanetState.SURVIVED, false)
                || !leftOver(GalaxyState.PlanetState.RESTORED, false)
                || leftOver(GalaxyState.PlanetState.DESTROYED, false)
                || leftOver(GalaxyState.PlanetState.UNDER_ATTACK, false)
                || leftOver(GalaxyState.PlanetState.UNKNOWN, false) || leftOver(GalaxyState.PlanetState.SURVIVED, true)
                || leftOver(GalaxyState.PlanetState.RESTORED, true)) {
            wrong.add("exiles of a planet that stands again are kept away from home, or a run's own exiles are sent home before its outcome");
        }
        // The column key must ignore y and must tell (1, 2) from (2, 1).
        if (column(new BlockPos(1, 64, 2)) != column(new BlockPos(1, 70, 2))
                || column(new BlockPos(1, 64, 2)) == column(new BlockPos(2, 64, 1))) {
            wrong.add("two exiles may be given the same camp column");
        }
        if (!strayed(2.6, 0.0, 0.0) || strayed(1.0, 1.0, 1.0) || !strayed(0.0, -3.0, 0.0)) {
            wrong.add("a camp body is not put back when it is moved off its spot, or is put back while standing on it");
        }
        wrong.addAll(ExileCamp.check());
        return wrong;
    }
}
