package com.nornelio.dmzsparking.living;

import com.dragonminez.common.init.entities.demon.DemonVillagersEntity;
import com.dragonminez.common.init.entities.namek.NamekWarriorEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.SagaSaiyanInvadersEntity;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.dev.DevMode;
import com.nornelio.dmzsparking.entity.SparkingSagaEntity;
import com.nornelio.dmzsparking.entity.VegetaFigure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.DistExecutor;

/**
 * Dev measurement of how residents, test figures and DragonMineZ walkers move: once per second and
 * figure it logs the real speed, whether the legs, a push or a set position moved the body, the
 * synced velocity that GeckoLib judges the animation by, the walk animation and what the body is doing.
 *
 * <pre>
 *   /glide                → measures the nearest figures within 16 blocks for 30 seconds
 *   /glide off            → stops the run
 *   /glide 32 45          → radius and seconds of the run
 * </pre>
 */
public final class GlideProbe {
    private GlideProbe() {}

    /** The figures a run watches, shared with the client side of the measurement. */
    public record Selection(Map<Integer, String> kinds, ResourceKey<Level> dimension, long untilMillis) {
        /**
         * Measured in wall-clock milliseconds, not in ticks, so the run also expires while the
         * server does not tick.
         */
        boolean running() { return System.currentTimeMillis() < untilMillis; }
    }

    /**
     * volatile so that a reader on another thread sees the latest run. It is read without holding
     * the TRACKS lock.
     */
    private static volatile Selection selection;

    /** The running measurement, or null when none runs. */
    public static Selection selection() {
        Selection s = selection;
        // An expired run reads as null even before the tick listener has cleared it.
        return s != null && s.running() ? s : null;
    }

    /** Velocity average (blocks per tick) below which the moving body is counted as "under". */
    static final double GECKO_THRESHOLD = 0.015; // b/t

    /** At most this many of the nearest figures are measured in one run. */
    static final int MAX_FIGURES = 6;

    /** The kind of a measurable figure, or null if the entity is none. */
    static String kind(Entity e) {
        // The first matching check decides the kind, so the order of these checks matters.
        if (e instanceof SaiyanResident) return "saiyan_resident";
        if (e instanceof ResidentWarrior) return "namek_resident";
        if (e instanceof VegetaFigure) return "figure";
        if (e instanceof NamekWarriorEntity) return "dmz_namek_warrior";
        if (e instanceof DemonVillagersEntity.Resident) return "dmz_demon_villager";
        if (e instanceof SagaSaiyanInvadersEntity.Invader) return "dmz_saiyan_invader";
        if (e instanceof SparkingSagaEntity) return "sparking_saga";
        // Checked after the sparking saga entity so that it keeps its own kind.
        if (e instanceof DBSagasEntity) return "dmz_saga";
        return null;
    }

    private static final class Track {
        private final Mob mob;
        private final String kind;
        // Position of the last sample and the sums of the current second.
        private double lastX = Double.NaN, lastZ;
        /**
         * ticks is not private because flushAll reads it to skip empty seconds.
         */
        int ticks; private double distance, maxStep;

        // Tick counters: moved by its own legs, pushed, position set, following a path, on ground.
        private int own, pushed, set, path, ground;

        // Ticks the body moved, and of those the ticks the synced velocity average stayed under the threshold.
        private int moving, underThreshold;
        private double deltaAverage;
        // Summed walk animation speed.
        private double walkSpeed;

        Track(Mob mob, String kind) {
            this.mob = mob;
            this.kind = kind;
        }

        /** Samples one tick; answers whether the figure is still there (a removed one is logged and dropped). */
        boolean sample(long now) {
            if (mob.m_213877_()) {
                if (ticks > 0) emit(now, ""); // the open second
                DMZSparking.LOGGER.info("[Glide] server {} #{} is gone ({}).",
                        kind, mob.m_19879_(), mob.m_146911_());
                return false;
            }
            double x = mob.m_20185_(), z = mob.m_20189_();
            if (Double.isNaN(lastX)) {
                // First tick: only the start position is taken.
                lastX = x; lastZ = z;
                return true;
            }
            // Horizontal distance since the last sample.
            double step = Math.hypot(x - lastX, z - lastZ);
            // Horizontal distance the entity itself counts for this tick; a larger step means the position was set.
            double ticked = Math.hypot(x - mob.f_19854_, z - mob.f_19856_);
            lastX = x; lastZ = z;

            ticks++;
            distance += step;
            maxStep = Math.max(maxStep, step);
            // Own legs: forward or sideways movement input.
            boolean own1 = Math.abs(mob.f_20902_) > 0.001F || Math.abs(mob.f_20900_) > 0.001F;
            // A push is counted only in ticks without own movement input. set is counted
            // independently of both.
            boolean pushed1 = step > 0.003;
            if (own1) own++; else if (pushed1) pushed++;
            if (step - ticked > 0.01) set++;
            if (mob.m_21573_().m_26572_()) path++; // navigation is following a path
            if (mob.m_20096_()) ground++;
            Vec3 v = mob.m_20184_();
            // Mean of the absolute x and z velocity. For example (0.02, 0, -0.01) gives 0.015,
            // which is not under the threshold.
            double average = (Math.abs(v.f_82479_) + Math.abs(v.f_82481_)) / 2;
            deltaAverage += average;
            // Only ticks in which the body really moves count towards the threshold.
            if (step > 0.01) {
                moving++;
                if (average < GECKO_THRESHOLD) underThreshold++;
            }
            walkSpeed += mob.f_267362_.m_267731_();

            // 20 sampled ticks make one second at 20 ticks per second. emit then logs the line and
            // resets all sums.
            if (ticks >= 20) emit(now, "");
            return true;
        }

        void emit(long now, String note) {
            // Never divides by zero ticks.
            int n = Math.max(1, ticks);
            DMZSparking.LOGGER.info(String.format(Locale.ROOT,
                    "[Glide] server t=%d %s #%d \"%s\" at %.1f %.1f %.1f | %.2f b/s (largest step %.3f)"
                    + " | own legs %d/%d, pushed %d, set %d, path %d, ground %d"
                    + " | velocity avg %.4f, under %.3f while moving %d/%d | walk %.2f | speed %.3f x %.2f | %s%s",
                    now, kind, mob.m_19879_(), mob.m_7755_().getString(),
                    mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                    distance * 20 / n, maxStep,
                    own, n, pushed, set, path, ground,
                    deltaAverage / n, GECKO_THRESHOLD, underThreshold, moving, walkSpeed / n,
                    mob.m_21133_(Attributes.f_22279_), mob.m_21566_().m_24999_(),
                    doing(), note.isEmpty() ? "" : " (" + note + ")"));
            ticks = 0; distance = 0; maxStep = 0;
            own = pushed = set = path = ground = 0;
            moving = underThreshold = 0;
            deltaAverage = 0;
            walkSpeed = 0;
        }

        /** What the body is doing: a resident's life, otherwise the names of its running goals. */
        private String doing() {
            if (mob instanceof ResidentBody body && body.life() != null) return body.life().doing();
            StringBuilder out = new StringBuilder();
            for (WrappedGoal g : mob.f_21345_.m_148105_())
                if (g.m_7620_()) {
                    // An anonymous goal class has an empty simple name, so the name of its
                    // superclass is shown instead.
                    var c = g.m_26015_().getClass();
                    out.append(out.isEmpty() ? "" : ", ").append(c.isAnonymousClass()
                            ? c.getSuperclass().getSimpleName() : c.getSimpleName());
                }
            return out.isEmpty() ? "no goal running" : out.toString();
        }
    }

    /**
     * Insertion order keeps the nearest figure first. Every access holds the lock on this map.
     */
    private static final Map<Integer, Track> TRACKS = new LinkedHashMap<>();
    /**
     * One shared instance, so that the listener added in start is the same one that is
     * unregistered.
     */
    private static final Consumer<TickEvent.LevelTickEvent> LISTENER = GlideProbe::onLevelTick;
    /**
     * Prevents the listener from being registered a second time when a run starts while another is
     * active.
     */
    private static boolean listening;

    private static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Runs once per server level and tick. The dimension check below keeps other levels out.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        Selection s = selection;
        synchronized (TRACKS) {
            // Stopped or expired: flush the open seconds and unregister.
            if (s == null || !s.running()) {
                // Open seconds are logged before the tracks are dropped, so no partial second is
                // lost.
                flushAll("run over");
                TRACKS.clear();
                selection = null;
                MinecraftForge.EVENT_BUS.unregister(LISTENER);
                listening = false;
                DMZSparking.LOGGER.info("[Glide] run over.");
                return;
            }
            // Only the dimension the run was started in is sampled.
            if (!level.m_46472_().equals(s.dimension())) return;
            long now = level.m_46467_();
            // Removed figures log their last line and leave the run. The run itself goes on until
            // it expires or is stopped.
            TRACKS.values().removeIf(t -> !t.sample(now));
        }
    }

    /** Logs every track's open second before the tracks are dropped. */
    private static void flushAll(String why) {
        for (Track t : TRACKS.values())
            if (t.ticks > 0) t.emit(-1, why);
    }

    /** {@code /glide [radius [seconds]]} starts a run, {@code /glide off} stops it. */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("glide")
                .requires(s -> DevMode.on())
                .executes(c -> start(c.getSource(), 16, 30))
                .then(Commands.m_82127_("off").executes(c -> stop(c.getSource())))
                .then(Commands.m_82129_("radius", IntegerArgumentType.integer(4, 64))
                        .executes(c -> start(c.getSource(),
                                IntegerArgumentType.getInteger(c, "radius"), 30))
                        .then(Commands.m_82129_("seconds", IntegerArgumentType.integer(5, 300))
                                .executes(c -> start(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "radius"),
                                        IntegerArgumentType.getInteger(c, "seconds")))));
    }

    private static int start(CommandSourceStack source, int radius, int seconds) {
        ServerPlayer player;
        // Fails when the command does not come from a player, for example from the console or a
        // command block.
        try { player = source.m_81375_(); } catch (Exception e) {
            source.m_81352_(Component.m_237113_("Only a player can start a glide measurement: it takes the figures near them."));
            return 0;
        }
        ServerLevel level = player.m_284548_();
        net.minecraft.world.phys.Vec3 at = player.m_20182_();
        // Nearest first, so that the cap keeps the figures closest to the player.
        List<Mob> near = new ArrayList<Mob>(level.m_6443_(Mob.class, player.m_20191_().m_82400_(radius),
                m -> m.m_6084_() && kind(m) != null));
        near.sort(Comparator.comparingDouble(m -> m.m_20238_(at)));
        if (near.isEmpty()) {
            source.m_81352_(Component.m_237113_("No resident, test figure or DragonMineZ walker within " + radius + " blocks."));
            return 0;
        }
        Map<Integer, String> kinds = new LinkedHashMap<>();
        // A new run replaces a running one.
        synchronized (TRACKS) {
            flushAll("replaced by a new run");
            TRACKS.clear();
            // At most MAX_FIGURES, taken from the nearest end of the sorted list.
            for (Mob m : near.subList(0, Math.min(MAX_FIGURES, near.size()))) {
                kinds.put(m.m_19879_(), kind(m));
                TRACKS.put(m.m_19879_(), new Track(m, kind(m)));
            }
        }
        // Immutable copy for the shared selection. The end time is computed in long milliseconds.
        selection = new Selection(Map.copyOf(kinds),
                level.m_46472_(), System.currentTimeMillis() + seconds * 1000L);
        // The flag keeps the listener from being added twice across runs. The listener clears the
        // flag when it unregisters.
        if (!listening) { MinecraftForge.EVENT_BUS.addListener(LISTENER); listening = true; }
        // The client side of the measurement runs only where a client exists.
        DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> GlideProbeClient::arm);
        DMZSparking.LOGGER.info("[Glide] run started for {} s, {} figure(s): {}. Columns - "
                + "server: real speed, own-legs/pushed/set ticks, path ticks, synced-velocity average (GeckoLib's "
                + "measure) and the ticks it stayed under {} while the body moved, walk-animation speed, "
                + "speed attribute x modifier, what the body does. Client: "
                + "see GlideProbeClient.",
                seconds, kinds.size(), kinds, GECKO_THRESHOLD);
        // Names the measured figures in chat.
        StringBuilder chat = new StringBuilder("Glide measurement for " + seconds + " s (log, one line per figure and second):");
        // The same subList as for the tracks, so the chat names exactly the measured figures.
        for (Mob m : near.subList(0, Math.min(MAX_FIGURES, near.size())))
            chat.append("\n #").append(m.m_19879_()).append(' ').append(kind(m))
                .append(' ').append(m.m_7755_().getString()).append(String.format(Locale.ROOT,
                        " (%.0f blocks)", Math.sqrt(m.m_20238_(at))));
        final String text = chat.toString();
        source.m_288197_(() -> Component.m_237113_(text).m_130940_(ChatFormatting.GOLD), false);
        // The command result is the number of measured figures.
        return kinds.size();
    }

    private static int stop(CommandSourceStack source) {
        // The tracks are not touched here. The next level tick sees no selection, flushes the open
        // seconds and unregisters.
        selection = null; // the listener shuts down on the next tick
        source.m_288197_(() -> Component.m_237113_("Glide measurement stopped.").m_130940_(ChatFormatting.GOLD), false);
        return 1;
    }
}
