package com.nornelio.dmzsparking.place;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.CityBuilder;
import com.nornelio.dmzsparking.divine.MirroredTags;
import com.nornelio.dmzsparking.story.ClassicScenes;
import com.nornelio.dmzsparking.story.Stages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Broly's plot field - one dimension, every party on a plot of its own. A plot is built chunk by
 * chunk from the stage templates while players walk it, the stage follows the story's quests,
 * and the three worlds between are built high above it once.
 *  • The jump carries the party through the three worlds between - violet, cyan, orange - and
 *    back to the spot each member left.
 *  • The sky follows the plot's stage: from e3 on it darkens, from e4 on it glows as well. The
 *    server sets the tags and MirroredTags sends them to the client.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class BrolyField {
    private BrolyField() {}

    public static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "broly_field"));

    /** The plot's stages, in order. */
    public static final List<String> STAGES = List.of("e0", "e1", "e2", "e3", "e4", "e5");

    /** The three worlds between, in the order the jump visits them. */
    public static final List<String> BETWEEN = List.of("w_violett", "w_cyan", "w_orange");
    static final String FOLDER = "broly_field/";
    static final int PLOT_CHUNKS = 48; // width of one plot in chunks along x
    /**
     * Plot.built holds (2 * HALF)² = 256 entries, so changing HALF changes the layout of saved
     * bytes.
     */
    static final int HALF = 8; // the stage reaches ±8 chunks around the plot's centre
    static final int CLEAR_FROM = 64;
    static final int CLEAR_TO = 255;

    /** Where each world between lies along z on the plot. */
    static final int[] BETWEEN_Z = {400, 512, 640};
    static final int BETWEEN_UP = 112;
    // Chunks built per level tick.
    static final int PER_TICK = 3;

    /** Where the players meet Broly on the plot. */
    static final Vec3 FIGHT = new Vec3(0.5, 65.0, 24.5);
    static final Vec3 ARRIVAL = new Vec3(0.5, 65.0, 48.5);

    /** The landing spot in each world between, relative to its row. */
    static final Vec3 BETWEEN_SPOT = new Vec3(0.5, 64.0, 0.5);

    /** One world per 60 ticks, and home to the spot left after the third. */
    static final int JUMP_TICKS = 60;
    /** The party that goes on the jump: within this many blocks of the jump's spot. */
    static final int JUMP_REACH = 48;

    /** Players on a jump, with the spot each one left from. */
    private static final Map<UUID, Vec3> JUMPING = new ConcurrentHashMap<>();

    /** The sky's override tags, mirrored to the client. */
    public static final String DARK = "dmzsparking.broly_sky_dunkel";
    public static final String EMBER = "dmzsparking.broly_sky_glut";

    /** Which sky the player sees. */
    public static String sky(boolean dark, boolean ember, double y, double z) {
        // A y above 156 counts as the worlds between, whose spots stand at y 176. The rows are
        // split at the midpoints between them: z below 456 is violet, below 576 cyan, and the rest
        // orange.
        if (y > CLEAR_TO - 99) { // high up = the three worlds
            return z < (BETWEEN_Z[0] + BETWEEN_Z[1]) / 2.0 ? "broly_violett"
                    : z < (BETWEEN_Z[1] + BETWEEN_Z[2]) / 2.0 ? "broly_cyan" : "broly_orange";
        }
        if (ember) return "broly_glut";
        return dark ? "broly_dunkel" : "broly_blau";
    }

    /** Which overrides a player falls under - e3 darkens the sky, e4 and later add the glow.
     *  Outside the field there are none. */
    static Set<String> skyTags(boolean onBrolyField, String stage) {
        if (!onBrolyField) return Set.of();
        int step = STAGES.indexOf(stage);
        // A stage not in STAGES gives index -1 and no tags.
        return step >= 4 ? Set.of(DARK, EMBER) : step == 3 ? Set.of(DARK) : Set.of();
    }

    /** Once a second per player: takes a player stranded on a world between back to the arrival,
     *  and keeps the sky tags in step with the plot's stage. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Runs once every 20 ticks. Adding the entity id spreads players over different ticks
        // instead of running them all on the same one.
        if (player.m_20194_() == null || (player.f_19797_ + player.m_19879_()) % 20 != 0) return;
        boolean in = player.m_9236_().m_46472_() == DIMENSION;
        // Plot centres lie at z 0, so this is the player's z relative to the plot.
        if (stranded(in, player.m_20186_(), player.m_20189_() - middle(plotAt(player.m_20185_())).f_82481_,
                JUMPING.containsKey(player.m_20148_()))) {
            BlockPos to = arrival(player);
            player.m_8999_(player.m_284548_(), to.m_123341_() + 0.5, to.m_123342_(), to.m_123343_() + 0.5,
                    player.m_146908_(), player.m_146909_());
            DMZSparking.LOGGER.info("[Broly] {} stood on a world between with no jump running - back to the arrival at {}.",
                    player.m_36316_().getName(), to.m_123344_());
        }
        // Outside the field with no tags there is nothing to do. Outside with a tag left over, the
        // code goes on so the tags are removed.
        if (!in && !player.m_19880_().contains(DARK) && !player.m_19880_().contains(EMBER)) return;
        Set<String> want = skyTags(in, in ? stageAt(player.m_284548_(), player.m_20185_()) : "e0");
        boolean changed = false;
        for (String tag : List.of(DARK, EMBER)) {
            if (want.contains(tag) != player.m_19880_().contains(tag)) {
                changed = true;
                if (want.contains(tag)) player.m_20049_(tag);
                else player.m_20137_(tag);
            }
        }
        // The client is told only when a tag actually changed, not every second.
        if (changed) MirroredTags.send(player);
    }

    /** The stages a quest stands for; quests without a moment change nothing. */
    static List<String> stagesOf(int quest) {
        return switch (quest) {
            case 1 -> List.of("e0");
            case 2 -> List.of("e1", "e2");
            case 3 -> List.of("e3");
            case 4 -> List.of("e4");
            case 5 -> List.of("e5");
            default -> List.of();
        };
    }

    static String forQuest(int quest, String current) {
        List<String> stages = stagesOf(quest);
        // Null means the current stage is kept, either because the quest has no stages or because
        // the plot already stands on one of them. Otherwise the quest's first stage is set, even
        // when it is earlier: quest 1 on e5 goes to e0, quest 2 on e0 goes to e1, and quest 2 on
        // e2 stays.
        return stages.isEmpty() || stages.contains(current) ? null : stages.get(0);
    }

    /** Where a plot-relative chunk goes in the built-stage map, -1 outside the stage. */
    static int index(int chunkX, int chunkZ) {
        if (chunkX < -HALF || chunkX >= HALF || chunkZ < -HALF || chunkZ >= HALF) return -1;
        // Rows of 16 along z: index(-8, -8) = 0, index(0, 0) = 8 * 16 + 8 = 136, and index(7, 7) =
        // 255, matching the 256 entries of Plot.built.
        return (chunkX + HALF) * HALF * 2 + (chunkZ + HALF);
    }

    /** The plot's centre. */
    static Vec3 middle(int number) {
        return new Vec3(number * PLOT_CHUNKS * 16.0, 0.0, 0.0);
    }

    /** Which plot an x on the field belongs to. */
    static int plotAt(double x) {
        // Plots lie 768 blocks apart along x, and each reaches to the halfway point: x = 383
        // belongs to plot 0, x = 384 rounds to plot 1. Any negative x counts to plot 0.
        return (int) Math.max(0, Math.round(x / (PLOT_CHUNKS * 16.0)));
    }

    static final class Plot {
        final UUID owner;
        final int number;
        String stage = "e0";
        /**
         * Holds, per stage chunk, the index in STAGES of the stage last pasted there; -1 means
         * never built. A chunk whose byte differs from the plot's current stage index is built
         * again, so changing the stage rebuilds the whole stage area as players walk it.
         * Reordering STAGES changes what saved bytes mean.
         */
        final byte[] built = new byte[HALF * 2 * HALF * 2];
        boolean between;

        Plot(UUID owner, int number) {
            this.owner = owner;
            this.number = number;
            Arrays.fill(built, (byte) -1);
        }
    }

    /** The plot map, saved with the overworld. */
    public static final class Record extends SavedData {
        final List<Plot> plots = new ArrayList<>();

        static Record load(CompoundTag tag) {
            Record record = new Record();
            ListTag list = tag.m_128437_("parzellen", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                // Entries without an owner or a number are dropped on load, so they are gone after
                // the next save.
                if (!entry.m_128403_("besitzer") || !entry.m_128441_("nummer")) {
                    DMZSparking.LOGGER.warn(
                            "[Broly] plot entry {} without owner or number - skipped, kept out of use.", i);
                    continue;
                }
                Plot plot = new Plot(entry.m_128342_("besitzer"), entry.m_128451_("nummer"));
                // An unknown or missing stage falls back to e0.
                plot.stage = STAGES.contains(entry.m_128461_("stufe")) ? entry.m_128461_("stufe") : "e0";
                byte[] built = entry.m_128463_("gebaut");
                // A shorter array leaves the rest at -1, so those chunks are built again; extra
                // bytes are dropped.
                System.arraycopy(built, 0, plot.built, 0, Math.min(built.length, plot.built.length));
                plot.between = entry.m_128471_("zwischen");
                record.plots.add(plot);
            }
            return record;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (Plot plot : plots) {
                CompoundTag entry = new CompoundTag();
                entry.m_128362_("besitzer", plot.owner);
                entry.m_128405_("nummer", plot.number);
                entry.m_128359_("stufe", plot.stage);
                // The clone keeps the saved tag from sharing the live array.
                entry.m_128382_("gebaut", plot.built.clone());
                entry.m_128379_("zwischen", plot.between);
                list.add(entry);
            }
            tag.m_128365_("parzellen", list);
            return tag;
        }

        synchronized Plot of(UUID owner) {
            for (Plot plot : plots) if (plot.owner.equals(owner)) return plot;
            // A new owner gets one more than the highest number in use, or 0 for the first. A
            // skipped broken entry reserves nothing, so its number can be handed out again. The
            // record is marked dirty so the new plot is saved.
            Plot plot = new Plot(owner, plots.stream().mapToInt(p -> p.number + 1).max().orElse(0));
            plots.add(plot);
            m_77762_();
            return plot;
        }

        Plot at(int number) {
            for (Plot plot : plots) if (plot.number == number) return plot;
            return null;
        }
    }

    static Record record(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        // Kept in the overworld's data storage, so one map serves every level.
        return overworld.m_8895_()
                .m_164861_(Record::load, Record::new, "dmzsparking_broly_field");
    }

    /** Moves the plot to the quest's stage where needed and gives the fight spot. */
    public static Vec3 fightFor(ServerPlayer player, int quest) {
        Plot plot = plot(player);
        String stage = forQuest(quest, plot.stage);
        if (stage != null) stage(player, stage);
        return middle(plot.number).m_82549_(FIGHT);
    }

    /** Builds the chunks around the arrival spot and gives the spot. */
    public static BlockPos arrival(ServerPlayer player) {
        Plot plot = plot(player);
        ServerLevel level = player.f_8924_.m_129880_(DIMENSION);
        Vec3 spot = middle(plot.number).m_82549_(ARRIVAL);
        // With the field not loaded, nothing is built or logged and only the spot is returned.
        if (level != null) {
            ChunkPos center = new ChunkPos(BlockPos.m_274446_(spot));
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                // Turns the world chunk x back into a plot-relative one, as buildChunk expects.
                // The arrival spot at z 48.5 lies in chunk z 3, so chunk rows 2 to 4 are built.
                buildChunk(level, plot, center.f_45578_ + dx - plot.number * PLOT_CHUNKS, center.f_45579_ + dz);
            }
            log(player, plot, "arrival", spot, level);
        }
        return BlockPos.m_274446_(spot);
    }

    public static void stage(ServerPlayer player, String stage) {
        // Rejects unknown names, so plot.stage is always one of STAGES.
        if (!STAGES.contains(stage)) {
            DMZSparking.LOGGER.warn("[Broly] no stage {} - the plot stays as it is.", stage);
            return;
        }
        Record record = record(player.f_8924_);
        Plot plot = record.of(Stages.controllerOf(player).m_20148_());
        // Only a real change marks the record dirty. After it the built bytes no longer match, and
        // onLevelTick rebuilds the chunks.
        if (!stage.equals(plot.stage)) {
            plot.stage = stage;
            record.m_77762_();
            DMZSparking.LOGGER.info("[Broly] {}: plot {} goes to stage {}.",
                    player.m_36316_().getName(), plot.number, stage);
        }
    }

    /** The landing spot of a world between on the player's plot. */
    public static Vec3 between(ServerPlayer player, String world) {
        int index = BETWEEN.indexOf(world);
        Plot plot = plot(player);
        // An unknown world gives index -1 and falls back to the violet row. For example, cyan on
        // plot 1 lands at (768.5, 176, 512.5).
        return middle(plot.number).m_82520_(BETWEEN_SPOT.f_82479_,
                BETWEEN_UP + BETWEEN_SPOT.f_82480_, BETWEEN_SPOT.f_82481_ + BETWEEN_Z[Math.max(0, index)]);
    }

    /** The jump: everyone alive and not spectating within reach of the spot goes along, one world
     *  between per JUMP_TICKS, then back to where each one stood. Nothing starts while one of them
     *  is still on a jump. */
    public static void jumps(ServerLevel level, ServerPlayer player, Vec3 spot) {
        if (level.m_46472_() != DIMENSION) return;
        List<ServerPlayer> party = new ArrayList<>();
        for (ServerPlayer member : level.m_6907_()) {
            if (!member.m_5833_() && member.m_6084_()
                    && member.m_20182_().m_82554_(spot) <= JUMP_REACH) {
                party.add(member);
            }
        }
        // One member still on a jump blocks the whole party, so no one is ever on two jumps at
        // once.
        if (party.isEmpty() || party.stream().anyMatch(member -> JUMPING.containsKey(member.m_20148_()))) return;
        // The spot each member stands on now is where the last step brings them back.
        party.forEach(member -> JUMPING.put(member.m_20148_(), member.m_20182_()));
        long start = level.m_46467_();
        String show = player.m_20148_() + ":broly.jump";
        // Four steps, at start, +60, +120 and +180 ticks: the three worlds, then home.
        for (int step = 0; step <= BETWEEN.size(); step++) {
            final int worldStep = step;
            ClassicScenes.beat(show, start + step * (long) JUMP_TICKS, () -> {
                // The index i sets each member's place in the row. For three members the x offsets
                // are -2.25, -0.75 and 0.75 blocks, and every member lands on the plot of the
                // player who started the jump.
                for (int i = 0; i < party.size(); i++) {
                    ServerPlayer member = party.get(i);
                    Vec3 back = JUMPING.get(member.m_20148_());
                    // Members who have left, who are on another level, or who are no longer in
                    // JUMPING are passed over for this step.
                    if (back == null || member.m_9232_() || member.m_9236_() != level) {
                        if (worldStep == BETWEEN.size()) JUMPING.remove(member.m_20148_());
                        continue;
                    }
                    // One world per step, then home; in the worlds between the members stand
                    // side by side instead of in one block.
                    Vec3 to = jumpTo(worldStep, back, between(player, worldStep < BETWEEN.size()
                            ? BETWEEN.get(worldStep) : BETWEEN.get(0))
                            .m_82520_(i * 1.5 - party.size() * 0.75, 0.0, 0.0));
                    // The sound plays where the member stands before the move. At the last step
                    // the world between handed to jumpTo goes unused.
                    level.m_6263_(null, member.m_20185_(), member.m_20186_(), member.m_20189_(),
                            SoundEvents.f_11983_, SoundSource.AMBIENT, 1.5f, 0.6f);
                    member.m_8999_(level, to.f_82479_, to.f_82480_, to.f_82481_, member.m_146908_(), member.m_146909_());
                    // Only the last step frees a member for a new jump; until then stranded()
                    // leaves them where they are.
                    if (worldStep == BETWEEN.size()) JUMPING.remove(member.m_20148_());
                    BlockPos foot = BlockPos.m_274446_(to);
                    DMZSparking.LOGGER.info("[Broly] {}: jump {} to {} at {} - below {}, feet {}, head {}.",
                            member.m_36316_().getName(), worldStep + 1,
                            worldStep < BETWEEN.size() ? BETWEEN.get(worldStep) : "the fight",
                            foot.m_123344_(),
                            level.m_8055_(foot.m_7495_()).m_60734_(),
                            level.m_8055_(foot).m_60734_(),
                            level.m_8055_(foot.m_7494_()).m_60734_());
                }
            });
        }
    }

    /** Where a jump step goes: the world between, and after the third the spot left. */
    static Vec3 jumpTo(int worldStep, Vec3 back, Vec3 between) {
        return worldStep >= BETWEEN.size() ? back : between;
    }

    /** Whether a player stands on a world between with no jump running - high up, within the rows'
     *  z-span (relative to the plot). */
    static boolean stranded(boolean brolyLevel, double y, double z, boolean jumping) {
        // Covers y from 160 up and z from 336 to 704, relative to the plot. A player whose id is
        // still in JUMPING is never taken away.
        return brolyLevel && !jumping && y >= CLEAR_TO - 95
                && z >= BETWEEN_Z[0] - 64 && z <= BETWEEN_Z[BETWEEN_Z.length - 1] + 64;
    }

    /** Which stage the plot at this x stands on, e0 where there is no plot. */
    public static String stageAt(ServerLevel level, double worldX) {
        Plot plot = record(level.m_7654_()).at(plotAt(worldX));
        return plot == null ? "e0" : plot.stage;
    }

    private static Plot plot(ServerPlayer player) {
        // Plots are keyed by the UUID of Stages.controllerOf(player), not by the player's own id.
        return record(player.f_8924_).of(Stages.controllerOf(player).m_20148_());
    }

    /** Builds up to PER_TICK chunks per tick around the players on the field, then the worlds
     *  between once per plot. */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        if (level.m_46472_() != DIMENSION || level.m_6907_().isEmpty()) return;
        Record record = record(level.m_7654_());
        int budget = PER_TICK;
        for (ServerPlayer player : level.m_6907_()) {
            Plot plot = record.at(plotAt(player.m_20185_()));
            if (plot == null) continue;
            ChunkPos center = player.m_146902_();
            // Fanning out from the player: first the player's own chunk, then ring by ring.
            int offsetX = plot.number * PLOT_CHUNKS;
            // The budget is shared by every player in the level this tick, not given to each one.
            // The radius goes up to 16 chunks so a player at one edge of the stage still reaches
            // the far edge.
            for (int radius = 0; radius <= HALF * 2 && budget > 0; radius++) {
                for (int dx = -radius; dx <= radius && budget > 0; dx++)
                    for (int dz = -radius; dz <= radius && budget > 0; dz++) {
                        // Keeps only the ring's border, because the inner cells were visited at a
                        // smaller radius.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                        int cx = center.f_45578_ + dx - offsetX, cz = center.f_45579_ + dz;
                        int i = index(cx, cz);
                        if (i >= 0 && plot.built[i] != STAGES.indexOf(plot.stage)) {
                            buildChunk(level, plot, cx, cz);
                            record.m_77762_();
                            budget--;
                        }
                    }
            }
            // The worlds between are built only when chunk building left some budget. They then
            // use up the rest of the tick for all remaining players.
            if (!plot.between && budget > 0) {
                buildBetween(level, plot);
                record.m_77762_();
                budget = 0; // the three worlds are one batch - nothing else this tick
            }
        }
    }

    private static void buildChunk(ServerLevel level, Plot plot, int cx, int cz) {
        int i = index(cx, cz);
        int current = STAGES.indexOf(plot.stage);
        if (i < 0 || plot.built[i] == current) return;
        // Read from the shared template, paste relative to the owner's own plot.
        ChunkPos to = new ChunkPos(cx + plot.number * PLOT_CHUNKS, cz);
        // Loads the target chunk before pasting into it.
        level.m_6325_(to.f_45578_, to.f_45579_);
        CityBuilder.placeChunk(level, FOLDER + plot.stage, new ChunkPos(cx, cz), to, CLEAR_FROM, CLEAR_TO);
        // Stored only after pasting, so this chunk is not pasted again until the stage changes.
        plot.built[i] = (byte) current;
    }

    private static void buildBetween(ServerLevel level, Plot plot) {
        // Rows start at chunk z 25, 32 and 40, each less 3, so violet covers z 352 to 447, cyan
        // 464 to 559 and orange 592 to 687.
        for (int world = 0; world < BETWEEN.size(); world++)
            for (int cx = -3; cx <= 2; cx++)
                for (int cz = -3; cz <= 2; cz++) {
                    // Each world's row lies BETWEEN_Z blocks along z from the plot.
                    ChunkPos to = new ChunkPos(cx + plot.number * PLOT_CHUNKS, cz + BETWEEN_Z[world] / 16);
                    level.m_6325_(to.f_45578_, to.f_45579_);
                    CityBuilder.placeChunk(level, FOLDER + BETWEEN.get(world), new ChunkPos(cx, cz), to, 0, -1, BETWEEN_UP);
                }
        // Set once, after all three worlds are built in the same tick. The flag is saved, so a
        // plot never builds them again.
        plot.between = true;
        DMZSparking.LOGGER.info("[Broly] plot {}: the three worlds between set {} over it.", plot.number, BETWEEN_UP);
    }

    /** Logs a spot on the plot with the blocks below, at and above it. */
    private static void log(ServerPlayer player, Plot plot, String moment, Vec3 spot, ServerLevel level) {
        BlockPos foot = BlockPos.m_274446_(spot);
        DMZSparking.LOGGER.info("[Broly] {}: {} on plot {} (stage {}) at {} - below {}, feet {}, head {}.",
                player.m_36316_().getName(), moment, plot.number, plot.stage, foot.m_123344_(),
                level.m_8055_(foot.m_7495_()), level.m_8055_(foot),
                level.m_8055_(foot.m_7494_()));
    }

    public static List<String> selfTest() {
        List<String> problems = new ArrayList<>();
        if (forQuest(1, "e0") != null || !"e0".equals(forQuest(1, "e5"))
                || forQuest(2, "e2") != null || !"e1".equals(forQuest(2, "e0"))
                || !"e5".equals(forQuest(5, "e2")) || forQuest(9, "e0") != null)
            problems.add("broly: a quest's stage is not set, or a moment's later stage would be set back");
        if (index(-HALF, -8) != 0 || index(HALF - 1, HALF - 1) != 255
                || index(HALF, 0) != -1 || index(0, -HALF - 1) != -1)
            problems.add("broly: a stage chunk is counted outside the plot, or one inside is missed");
        if (plotAt(middle(3).f_82479_ + 200.0) != 3 || plotAt(middle(0).f_82479_ - 300.0) != 0
                || plotAt(middle(1).f_82479_ - 200.0) != 1)
            problems.add("broly: a player on a plot is counted to another");
        Record record = new Record();
        // Two owners must get different numbers. The broken entry carries number 7 but no owner,
        // so it is skipped and a third owner gets 2.
        UUID a = new UUID(0, 1), b = new UUID(0, 2);
        Plot pa = record.of(a), pb = record.of(b);
        pa.stage = "e3";
        pa.built[5] = 3;
        CompoundTag saved = record.m_7176_(new CompoundTag());
        CompoundTag broken = new CompoundTag();
        broken.m_128405_("nummer", 7);
        saved.m_128437_("parzellen", 10).add(broken);
        Record back = Record.load(saved);
        if (pa.number == pb.number || record.of(a) != pa
                || back.plots.size() != 2 || !"e3".equals(back.of(a).stage)
                || back.of(a).built[5] != 3 || back.of(b).number != pb.number
                || back.of(new UUID(0, 3)).number != 2)
            problems.add("broly: plots are shared, lost on saving, or a broken entry is used");
        if (!"broly_blau".equals(sky(false, false, 70, 24)) || !"broly_dunkel".equals(sky(true, false, 70, 24))
                || !"broly_glut".equals(sky(true, true, 70, 24))
                || !"broly_violett".equals(sky(false, false, 176, 400))
                || !"broly_cyan".equals(sky(false, false, 176, 512))
                || !"broly_orange".equals(sky(false, false, 176, 640))
                || !skyTags(false, "e5").isEmpty() || !skyTags(true, "e2").isEmpty()
                || !skyTags(true, "e3").equals(Set.of(DARK))
                || !skyTags(true, "e5").contains(EMBER))
            problems.add("broly: the sky does not follow the plot's stage or the world between, or a player outside keeps it");
        if (!MirroredTags.LISTED.containsAll(List.of(DARK, EMBER)))
            problems.add("broly: the client never learns the stage's sky");
        Vec3 left = new Vec3(1, 65, 24), world = new Vec3(0, 176, 400);
        if (jumpTo(0, left, world) != world || jumpTo(2, left, world) != world
                || jumpTo(BETWEEN.size(), left, world) != left)
            problems.add("broly: a jump does not go through the three worlds between and back to the spot left");
        if (!stranded(true, 176, 400, false) || !stranded(true, 170, 640, false)
                || stranded(true, 176, 400, true)
                || stranded(false, 176, 400, false)
                || stranded(true, 176, 24, false) || stranded(true, 65, 400, false))
            problems.add("broly: a player left on a world between stays there, or a jumping or high-flying one is taken away");
        // The violet row's z, less 40, must lie past the stage edge at 128 blocks: 400 - 40 = 360.
        if (BETWEEN_Z[0] - 40 <= 128)
            problems.add("broly: the worlds between touch the stage or leave the world");
        return problems;
    }
}
