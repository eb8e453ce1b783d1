package com.nornelio.dmzsparking.story.classic;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.server.world.structure.helper.StructureLocator;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.story.ClassicEnds;
import com.nornelio.dmzsparking.story.ClassicScenes;
import com.nornelio.dmzsparking.story.Stages;
import com.nornelio.dmzsparking.story.StoryController;
import com.nornelio.dmzsparking.story.StoryStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Story places found in the real world around each player: the Red Ribbon towers (Muscle
 * Tower and the headquarters) and the cave. Each place is searched a little per call in a
 * square spiral around the player and stored on the player once found.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class ClassicPlaces {

    private ClassicPlaces() {
    }

    /** Bounded: a miss parks the quest instead of stalling the server. */
    static final int TOWER_RINGS = 12;
    /**
     * With CAVE_STEP 32, 48 rings reach 1536 blocks each way, which is 97 × 97 = 9409 columns, or
     * about 19 calls at 512 cells each.
     */
    static final int CAVE_RINGS = 48;

    /** Blocks between cave candidates. */
    static final int CAVE_STEP = 32;

    /** Candidates examined per call; the search spreads over several calls. */
    static final int CELLS_PER_STEP = 64;
    /**
     * Each check is a structure-manager presence query, which is the costly step of the tower
     * search.
     */
    static final int CHECKS_PER_STEP = 2;
    static final int CAVE_CELLS_PER_STEP = 512;

    /** Keys of the places stored on the player. */
    static final String MUSCLE_TOWER = "muscleTower";
    static final String HEADQUARTERS = "redRibbonHq";
    static final String CAVE = "blueCave";

    /** How far the player must move before an exhausted search starts over. */
    private static final double SEARCH_MOVE = 768.0D;

    static final ResourceLocation RRTOWER = new ResourceLocation("dragonminez", "rrtower");

    /** A structure start is present here, or may be once the chunk is loaded. */
    public static boolean candidate(StructureCheckResult result) {
        return result == StructureCheckResult.START_PRESENT
                || result == StructureCheckResult.CHUNK_LOAD_NEEDED;
    }

    /** The search spiral, in rings: {@code ring 0} is the origin itself, every ring after it
     * is the square border one cell further out. */
    static List<int[]> ring(int radius) {
        List<int[]> out = new ArrayList<>();
        if (radius == 0) {
            out.add(new int[]{0, 0});
            return out;
        }
        // For radius r > 0 the border has 8r cells: two full rows of 2r+1 and two side columns of
        // 2r-1. For example, r = 2 gives 10 + 6 = 16.
        for (int i = -radius; i <= radius; i++) {
            out.add(new int[]{i, -radius});
            out.add(new int[]{i, radius});
        }
        for (int i = -radius + 1; i <= radius - 1; i++) {
            out.add(new int[]{-radius, i});
            out.add(new int[]{radius, i});
        }
        return out;
    }

    public static double horizontal(Vec3 at, BlockPos to) {
        // Distances are measured to the block's centre column, not its corner.
        double dx = at.x - (to.getX() + 0.5);
        double dz = at.z - (to.getZ() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** NOW's answer in words: {@code "120 blocks to the NE - the Muscle Tower"}. */
    public static String way(long rounded, String compass, String what) {
        return rounded + " blocks to the " + compass + " - " + what;
    }

    /** An exhausted search starts over once the player has moved far enough from its origin. */
    public static boolean restartSearch(boolean exhausted, double movedHorizontally) {
        // A NaN or infinite distance never restarts a search.
        return exhausted && Double.isFinite(movedHorizontally) && movedHorizontally >= SEARCH_MOVE;
    }

    /** A waiting fight is kept in place, except over a manual re-summon. */
    public static boolean preserveFight(boolean fightWaits, StoryStatus.Reason reason) {
        return fightWaits && reason != StoryStatus.Reason.MANUAL_RESUMMON;
    }

    static BlockPos stored(ServerPlayer player, String key) {
        CompoundTag tag = ClassicScenes.classic(player);
        // A missing key reads as null, which means no place has been found yet.
        return tag.contains(key) ? BlockPos.of(tag.getLong(key)) : null;
    }

    static void store(ServerPlayer player, String key, BlockPos pos) {
        ClassicScenes.classic(player).putLong(key, pos.asLong());
    }

    /** Aims the player at a place not reached yet and holds the quest with the way there. */
    static StoryStatus.Status far(ServerPlayer player, BlockPos place, String what, String placeName, String who) {
        ClassicScenes.aim(player, Vec3.atBottomCenterOf(place), placeName, who);
        double d = horizontal(player.position(), place);
        return new StoryStatus.Status(
                StoryStatus.Reason.MANUAL_BLOCKED,
                way(Stages.roundedDistance(d), StoryController.compass(player.position(), place), what));
    }

    /** Structure ids the locator has already been asked about. */
    private static final Set<String> ASKED = ConcurrentHashMap.newKeySet();

    /** What the locator answered, per structure id. */
    private static final Map<String, BlockPos> LOCATED = new ConcurrentHashMap<>();

    /** Structure ids whose locator threw, with the game tick to ask again. */
    private static final Map<String, Long> RETRY_AT = new ConcurrentHashMap<>();

    /** One minute. */
    private static final long RETRY_TICKS = 1_200L;

    /**
     * DragonMineZ' structure locator, asked once per structure id; a locator that throws is
     * asked again after {@link #RETRY_TICKS}.
     */
    public static BlockPos located(ServerLevel level, ResourceKey<Structure> structure, BlockPos from) {
        String id = structure.location().toString();
        Long retry = RETRY_AT.get(id);
        // The retry is released before ASKED.add, so an expired retry is asked again within this
        // same call.
        if (retry != null && level.getGameTime() >= retry) {
            RETRY_AT.remove(id);
            ASKED.remove(id);
        }
        // ASKED.add makes the locator run once per id. A null answer is not stored and is not
        // asked again. Only a throw schedules a retry.
        if (ASKED.add(id)) {
            try {
                BlockPos found = StructureLocator.locateStructure(level, structure, from);
                if (found != null) LOCATED.put(id, found);
                DMZSparking.LOGGER.info("[Story] Classic: DragonMineZ' locator for {} answered {}.",
                        id, found == null ? "nothing" : found.toShortString());
            } catch (RuntimeException threwAnyway) {
                RETRY_AT.put(id, level.getGameTime() + RETRY_TICKS);
                DMZSparking.LOGGER.info("[Story] Classic: DragonMineZ' locator for {} is not available ({}) - asked again in a minute.", id, threwAnyway.toString());
            }
        }
        return LOCATED.get(id);
    }

    private static final class Cursor {
        final BlockPos from;
        int r;
        int i;
        int checks;
        List<int[]> ring;

        Cursor(BlockPos from) {
            this.from = from;
            // A cursor starts on ring 0, the origin cell itself, with r and i at zero.
            this.ring = ring(0);
        }
    }

    private static final Map<String, Cursor> SEARCHES = new ConcurrentHashMap<>();

    /**
     * One search, advanced rather than restarted: the stored place makes every later call
     * return first, so the cursor only runs until a cell is found.
     */
    private static BlockPos step(
            ServerPlayer player, String key, int rings, int perStep,
            BiPredicate<Cursor, int[]> eligible,
            BiFunction<Cursor, int[], BlockPos> place) {
        BlockPos known = stored(player, key);
        if (known != null) return known;

        // One cursor per player and place, for example "<uuid>:muscleTower". onLogout removes
        // cursors by this prefix.
        String id = player.getUUID() + ":" + key;
        Cursor c = SEARCHES.computeIfAbsent(id, ignored -> new Cursor(player.blockPosition()));
        // A new spiral starts only when this one is exhausted and the player is at least
        // SEARCH_MOVE blocks from its origin. A search still in progress keeps its old origin even
        // if the player moves.
        if (restartSearch(c.r > rings, horizontal(player.position(), c.from))) {
            c = new Cursor(player.blockPosition());
            SEARCHES.put(id, c);
        }
        if (c.r > rings) return null;

        // The check budget is per call, not per search, so it resets on every call.
        c.checks = 0;
        // Each call examines at most perStep cells and at most CHECKS_PER_STEP structure-presence
        // checks. Only the tower rule counts checks, so a cave call can scan all 512 cells, while
        // a tower call stops after two regions reach the structure-manager query.
        for (int n = 0; n < perStep && c.checks < CHECKS_PER_STEP; n++) {
            if (c.i >= c.ring.size()) {
                // The exhaustion message is logged once. After it, c.r stays above rings, so later
                // calls return early until restartSearch allows a new origin.
                if (++c.r > rings) {
                    DMZSparking.LOGGER.info("[Story] Classic: no {} within reach of {} for {} - search exhausted at this origin.", key, c.from.toShortString(), player.getGameProfile().getName());
                    return null;
                }
                c.ring = ring(c.r);
                c.i = 0;
            }
            // The index advances before the cell is tested, so a rejected cell is never tested
            // again by this cursor.
            int[] d = c.ring.get(c.i++);
            if (!eligible.test(c, d)) continue;
            BlockPos found = place.apply(c, d);
            // The place is stored before the cursor is dropped. Every later call then returns at
            // the stored-place check and never builds a new cursor for this key.
            store(player, key, found);
            SEARCHES.remove(id);
            DMZSparking.LOGGER.info("[Story] Classic: {} for {} at {} (searched from {}, ring {}).",
                    key, player.getGameProfile().getName(), found.toShortString(), c.from.toShortString(), c.r);
            return found;
        }
        return null;
    }

    /** The Muscle Tower: a tower in a snowy biome. */
    static BlockPos muscleTower(ServerPlayer player) {
        return tower(player, MUSCLE_TOWER, true, null);
    }

    /** Red Ribbon HQ: another tower, outside snowy biomes and away from the first. */
    static BlockPos headquarters(ServerPlayer player) {
        return tower(player, HEADQUARTERS, false, stored(player, MUSCLE_TOWER));
    }

    private static BlockPos tower(ServerPlayer player, String key, boolean snowy, BlockPos not) {
        ServerLevel world = player.serverLevel();

        Structure structure = world.registryAccess().registryOrThrow(Registries.STRUCTURE).get(RRTOWER);
        if (structure == null) return null;

        // A stored place may rest on CHUNK_LOAD_NEEDED, which is only a prediction. It is
        // confirmed or dropped once its chunk has entities loaded.
        BlockPos kept = stored(player, key);
        if (kept != null) {
            ChunkPos kc = new ChunkPos(kept);
            // Only a loaded place is checked again; an unloaded one is kept as it is.
            if (!world.areEntitiesLoaded(kc.toLong())
                    || candidate(world.structureManager().checkStructurePresence(kc, structure, false))) {
                return kept;
            }
            // Clearing the key and the cursor together makes the next step start a fresh spiral at
            // the player.
            ClassicScenes.classic(player).remove(key);
            SEARCHES.remove(player.getUUID() + ":" + key);
            DMZSparking.LOGGER.info("[Story] Classic: predicted {} at {} has no native tower after loading; searching again for {}.", key, kept.toShortString(), player.getGameProfile().getName());
        }
        if (!world.structureManager().shouldGenerateStructures()) return null;

        Registry<StructureSet> sets = world.registryAccess().registryOrThrow(Registries.STRUCTURE_SET);
        StructureSet set = sets.get(RRTOWER);
        // Only random-spread placement is handled, because the region arithmetic needs spacing.
        if (set == null || !(set.placement() instanceof RandomSpreadStructurePlacement spread)) return null;
        ChunkGeneratorStructureState gen = world.getChunkSource().getGeneratorState();
        long salt = gen.getLevelSeed();
        int spacing = spread.spacing();

        // Each cell is one placement region of the tower's structure set.
        return step(player, key, TOWER_RINGS, CELLS_PER_STEP,
                (c, d) -> {
                    // Cells are counted in placement regions: a cell offset of (1, 0) moves the
                    // probe spacing chunks east of the origin chunk, and
                    // getPotentialStructureChunk picks the one chunk in that region where a tower
                    // may start.
                    ChunkPos miss = new ChunkPos(c.from);
                    ChunkPos chunk = spread.getPotentialStructureChunk(
                            salt, miss.x + d[0] * spacing, miss.z + d[1] * spacing);
                    // The cheap filters run first: the placement test, then the 64-block distance,
                    // then the biome. Only a region that passes them all spends one of the call's
                    // structure checks.
                    if (!spread.isStructureChunk(gen, chunk.x, chunk.z)) return false;
                    BlockPos spot = surface(world, chunk);
                    // A headquarters closer than 64 blocks to the stored Muscle Tower is rejected.
                    // While no Muscle Tower is stored, not is null and any tower qualifies.
                    if (not != null && horizontal(Vec3.atCenterOf(spot), not) < 64.0) return false;
                    if (snowy(generatedBiome(world, spot)) != snowy) return false;
                    c.checks++;
                    return candidate(world.structureManager().checkStructurePresence(chunk, structure, false));
                },
                (c, d) -> {
                    ChunkPos miss = new ChunkPos(c.from);
                    // This recomputes the same chunk the eligibility test accepted, so the stored
                    // place is that chunk's middle and surface height.
                    ChunkPos chunk = spread.getPotentialStructureChunk(
                            salt, miss.x + d[0] * spacing, miss.z + d[1] * spacing);
                    return surface(world, chunk);
                });
    }

    /** True when the player stands in the tower structure that starts at the stored place. */
    static boolean insideTower(ServerPlayer player, String quest) {
        BlockPos tower = stored(player, quest);
        ServerLevel world = player.serverLevel();
        Structure structure = world.registryAccess().registryOrThrow(Registries.STRUCTURE).get(RRTOWER);
        // Both chunks must be loaded so that the structure lookup reads real data rather than a
        // prediction.
        if (tower == null || structure == null || !world.hasChunkAt(player.blockPosition())
                || !world.areEntitiesLoaded(new ChunkPos(tower).toLong())) return false;
        StructureStart start = world.structureManager()
                .getStructureWithPieceAt(player.blockPosition(), structure);
        // The stored place is the middle of the start chunk, so its ChunkPos matches the start's
        // chunk only for the tower found for this quest. Any other rrtower does not count.
        return start.isValid() && start.getChunkPos().equals(new ChunkPos(tower));
    }

    /** Why a tower quest is still waiting. */
    static StoryStatus.Status searchingTower(ServerPlayer player, String key, String name) {
        Cursor c = SEARCHES.get(player.getUUID() + ":" + key);
        // The ternaries are checked in order: disabled generation first, then no cursor, then an
        // exhausted cursor. Only a live cursor still within its rings reports that it is still
        // searching.
        String why = !player.serverLevel().structureManager().shouldGenerateStructures()
                ? "Structure generation is disabled in this world. The tower quest remains open."
                : c == null
                ? "The " + name + " is unavailable in this world's structure data. The quest remains open."
                : c.r > TOWER_RINGS
                ? "No " + name + " found in this search area. Explore farther away to search again; the quest remains open."
                : "Locating the " + name + ". The fight starts at the tower, not in an arbitrary biome.";
        return new StoryStatus.Status(StoryStatus.Reason.STRUCTURE_MISSING, why);
    }

    /** Why a tower quest may not start here, or null when it may. */
    public static String towerStartRefusal(ServerPlayer player, String quest) {
        // A null answer lets the quest start. Refusal applies only to a driven dynamic story with
        // scenes on.
        if (player == null || !StoryController.dynamic() || !ClassicScenes.scenesOn()
                || !ClassicEnds.drivenOwner(PrologueState.record(player))) return null;
        boolean tower = ClassicRedRibbon.atTowerQuest(quest);
        if (!tower && !ClassicTaoKorin.atHeadquartersQuest(quest)) return null;
        if (player.level().dimension() != Level.OVERWORLD) {
            return "This fight belongs at the Red Ribbon tower on Earth.";
        }
        return tower
                ? ClassicRedRibbon.holdsStart(player, quest)
                : ClassicTaoKorin.holdsStart(player, quest);
    }

    @SubscribeEvent
    public static void onQuestStart(DMZEvent.QuestStartEvent event) {
        String why = towerStartRefusal(event.getPlayer(), event.getQuestKey());
        if (why != null) {
            // The cancelled start is explained to the player in chat, so the refusal is not
            // silent.
            event.setCanceled(true);
            event.getPlayer().sendSystemMessage(Component.literal(why));
        }
    }

    static BlockPos cave(ServerPlayer player) {
        ServerLevel world = player.serverLevel();
        // A cave place is never rechecked. Once stored it is returned as is.
        return step(player, CAVE, CAVE_RINGS, CAVE_CELLS_PER_STEP,
                (c, d) -> caveDepth(world, c.from.getX() + d[0] * CAVE_STEP, c.from.getZ() + d[1] * CAVE_STEP) != Integer.MIN_VALUE,
                (c, d) -> {
                    int x = c.from.getX() + d[0] * CAVE_STEP;
                    int z = c.from.getZ() + d[1] * CAVE_STEP;
                    // caveDepth reads only the biome source, so it repeats the depth the
                    // eligibility test found.
                    return new BlockPos(x, caveDepth(world, x, z), z);
                });
    }

    /** Depths probed for a cave biome, top down. */
    static final int CAVE_DEPTHS[] = {40, 24, 8, -8, -24, -40};

    /** The first depth of {@link #CAVE_DEPTHS} with a cave biome in this column, or
     * {@link Integer#MIN_VALUE} if there is none. */
    static int caveDepth(ServerLevel world, int x, int z) {
        // Depths are probed top down, so the shallowest cave biome wins. A column with caves only
        // between the probed depths is missed.
        for (int y : CAVE_DEPTHS) {
            Holder<Biome> biome = generatedBiome(world, new BlockPos(x, y, z));
            if (biome.is(Biomes.DRIPSTONE_CAVES) || biome.is(Biomes.LUSH_CAVES)) return y;
        }
        return Integer.MIN_VALUE;
    }

    static boolean snowy(Holder<Biome> biome) {
        return biome.is(Tags.Biomes.IS_SNOWY);
    }

    /** The generated surface at a chunk's middle, read from the generator without loading the chunk. */
    static BlockPos surface(ServerLevel world, ChunkPos chunk) {
        int x = chunk.getMiddleBlockX();
        int z = chunk.getMiddleBlockZ();
        // WORLD_SURFACE_WG is the generator's own heightmap, so no chunk is loaded or generated.
        int y = world.getChunkSource().getGenerator().getBaseHeight(
                x, z, Heightmap.Types.WORLD_SURFACE_WG, world, world.getChunkSource().randomState());
        return new BlockPos(x, y, z);
    }

    /** The biome the generator places at a position, read from the biome source without
     * loading the chunk. */
    static Holder<Biome> generatedBiome(ServerLevel world, BlockPos pos) {
        // The biome source works in 4-block quarters, so block y 8 and y 11 both read quart 2.
        return world.getChunkSource().getGenerator().getBiomeSource().getNoiseBiome(
                QuartPos.fromBlock(pos.getX()),
                QuartPos.fromBlock(pos.getY()),
                QuartPos.fromBlock(pos.getZ()),
                world.getChunkSource().randomState().sampler());
    }

    /** Logs the player's surroundings and a place rule's verdict. */
    static void logPlaceRule(ServerLevel world, ServerPlayer player, String quest, BlockPos where, String named, boolean passes, double distance) {
        BlockPos origin = player.blockPosition();
        DMZSparking.LOGGER.info(
                "[Story] Tor-3 {} for {}: place {}, player at {} - below {}, at feet {}, above head {}; on ground {}, flying {}, biome {}; rule '{}' = {} at {} blocks.",
                quest, player.getGameProfile().getName(), where != null ? where.toShortString() : "none", origin.toShortString(),
                world.getBlockState(origin.below()).getBlock(), world.getBlockState(origin).getBlock(),
                world.getBlockState(origin.above(2)).getBlock(), player.onGround(),
                player.getAbilities().flying || player.isFallFlying(),
                world.getBiome(origin).unwrapKey().map(ResourceKey::location).map(ResourceLocation::toString).orElse("?"),
                named, passes, Math.round(distance));
    }

    /** Drop a disconnected player's searches; a new login starts its own spiral. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SEARCHES.keySet().removeIf(k -> k.startsWith(event.getEntity().getUUID() + ":"));
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent ignored) {
        // These maps are static, so they outlive a stopped server inside the same JVM. Clearing
        // them keeps a later world from reusing cursors or locator answers.
        SEARCHES.clear();
        LOCATED.clear();
        ASKED.clear();
    }

    static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        // Every cell of the first rings is visited once and lies on its own ring.
        Set<String> seen = new HashSet<>();
        int visited = 0;
        for (int r = 0; r <= 3; r++) {
            for (int[] c : ring(r)) {
                visited++;
                if (Math.max(Math.abs(c[0]), Math.abs(c[1])) != r || !seen.add(c[0] + "," + c[1])) {
                    out.add("places: the search spiral visits a cell twice or out of its ring");
                    return out;
                }
            }
        }
        // Rings 0 through 3 hold 1 + 8 + 16 + 24 = 49 cells, which is the full 7-by-7 square.
        if (visited != 49) out.add("places: the search spiral misses cells (" + visited + " of 49 within three rings)");
        // Horizontal, not 3D: the height difference must not count.
        if (Math.round(horizontal(new Vec3(0.5, 70, 0.5), new BlockPos(30, 10, 40))) != 50)
            out.add("places: the distance to a place is not horizontal");
        if (!way(120, "NE", "the Muscle Tower").equals("120 blocks to the NE - the Muscle Tower"))
            out.add("places: NOW's way to a place reads wrong");
        return out;
    }
}
