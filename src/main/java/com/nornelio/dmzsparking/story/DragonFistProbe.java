/*
 * Registers a /dragonfist test command and follows each Dragon Fist rush in the shared RUSHES map,
 * keyed by the caster's UUID. The command spawns a figure and a target, records the surroundings,
 * stores a measured rush and then casts technique 23. onJoin binds a flagged projectile to its
 * caster's rush, opening an unmeasured one if none exists, and onAttack cancels blows by a caster
 * whose projectile is bound. onServerTick moves the caster each tick until it is blocked or within
 * STOP of its target, and ends the rush once the projectile is gone. Logging happens only for
 * measured rushes.
 */
package com.nornelio.dmzsparking.story;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Test-world probe for the Dragon Fist rush of a scene figure: {@code /dragonfist} spawns a
 * figure and a target, casts the technique and logs the rush, its surroundings and its end.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class DragonFistProbe {

    private DragonFistProbe() {}

    /** Marker the Dragon Fist projectile is expected to carry once its guard is applied. */
    public interface PictureGuard {}

    /** Technique id of the Dragon Fist. */
    static final int DRAGON_FIST = 23;
    /** Longest move of the figure per tick. */
    static final double STEP = 2.5;
    /** How far short of its target the rush stops. */
    static final double STOP = 1.5;
    /** Radius in which living entities are watched. */
    static final double WATCH = 10.0;
    /** Half edge of the cube whose blocks are counted. */
    static final int CUBE = 6;

    /**
     * One live rush, keyed by the caster. {@code projectile} stays null until the
     * projectile has joined the level.
     */
    private static final class Rush {
        final UUID caster;
        final ResourceKey<Level> dimension;
        final Vec3 target;
        final Vec3 start;
        final boolean measured;
        /**
         * Positions and health of living entities near the figure at cast time, filled only by
         * probe; watch compares each tick against them.
         */
        final Map<UUID, Vec3> where = new HashMap<>();
        final Map<UUID, Float> health = new HashMap<>();
        /**
         * Stays -1 for an unmeasured rush, which never logs it.
         */
        int blocksBefore = -1;
        /**
         * Counts the ticks spent waiting for the projectile as well as the moving ticks, so logged
         * tick numbers include the wait.
         */
        int ticks;
        UUID projectile;
        /** Why the rush ended; null while it still moves. */
        String rule;

        Rush(UUID caster, ResourceKey<Level> dimension, Vec3 target, Vec3 start, boolean measured) {
            this.caster = caster;
            this.dimension = dimension;
            this.target = target;
            this.start = start;
            this.measured = measured;
        }
    }

    /**
     * Holds at most one rush per caster; a new rush for the same caster replaces the old one.
     */
    private static final Map<UUID, Rush> RUSHES = new ConcurrentHashMap<>();

    /**
     * One tick of the figure's rush: at most {@link #STEP} towards the target, stopping
     * {@link #STOP} short of it.
     */
    static Vec3 step(Vec3 at, Vec3 target) {
        // The move is the vector to the target, shortened so the figure halts STOP short. From 0
        // to 8 on x: distance 8, left 6.5, step 2.5. From 5: left 1.5, step 1.5. From 6.5: left 0,
        // so a zero vector.
        Vec3 to = target.m_82546_(at);
        double left = to.m_82553_() - STOP;
        if (left <= 1e-3) return Vec3.f_82478_;
        return to.m_82541_().m_82490_(Math.min(STEP, left));
    }

    /**
     * Whether the projectile belongs to a scene picture. For a measured rush it also logs
     * the living entities its hit would have reached.
     */
    public static boolean picture(net.minecraft.world.entity.Entity projectile) {
        // A missing flag reads as false, so only tagged projectiles count as pictures.
        if (!projectile.getPersistentData().m_128471_("dmzsparking.scenePicture")) return false; // not a scene picture
        // Only an SPDragonFistEntity yields a caster; any other flagged projectile is still
        // reported as a picture, without logging.
        net.minecraft.world.entity.Entity caster = projectile instanceof com.dragonminez.common.init.entities.ki.SPDragonFistEntity f ? f.m_19749_() : null;
        Rush rush = caster == null ? null : RUSHES.get(caster.m_20148_());
        if (rush == null || !rush.measured) return true; // unmeasured picture: guarded, nothing logged
        // Logs on ticks 0 and 1 and then on every fifth tick, such as 5, 10 and 15.
        if (projectile.f_19797_ <= 1 || projectile.f_19797_ % 5 == 0) {
            java.util.List<String> skipped = new java.util.ArrayList<>();
            // Collects living entities within 5 blocks of the projectile's box, leaving out the
            // caster.
            for (net.minecraft.world.entity.Entity e : projectile.m_9236_().m_6249_(projectile, projectile.m_20191_().m_82400_(5.0),
                    x -> x instanceof net.minecraft.world.entity.LivingEntity && x != caster))
                skipped.add(SaiyanScenes.typeId(e) + ":" + e.m_7755_().getString() + ":" + round(e.m_20270_(projectile)));
            DMZSparking.LOGGER.info("[DragonFist] guard: devastateEnemies skipped for picture {}, tick {} - {} within reach untouched: {}",
                    projectile.m_20148_(), projectile.f_19797_, skipped.size(), skipped);
        }
        return true;
    }

    /**
     * HIGHEST priority lets the cancel land before lower-priority listeners handle the attack.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        // A blow by a caster whose rush projectile is live got past the guard.
        net.minecraft.world.entity.Entity by = event.getSource().m_7639_();
        Rush rush = by == null ? null : RUSHES.get(by.m_20148_());
        // Only a rush with a bound projectile cancels; a caster still waiting for its projectile
        // hits normally.
        if (rush == null || rush.projectile == null) return;
        event.setCanceled(true);
        DMZSparking.LOGGER.warn("[DragonFist] GUARD MISSED: {}'s blow on {} ({}) caught at LivingAttackEvent",
                by.m_7755_().getString(), event.getEntity().m_7755_().getString(), event.getSource().m_19385_());
    }

    /**
     * LOW priority lets earlier listeners see the projectile first. Projectiles loaded from disk,
     * unflagged or without an owner are ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onJoin(net.minecraftforge.event.entity.EntityJoinLevelEvent event) {
        // Binds a freshly spawned picture projectile to its caster's rush, opening one if none is known.
        if (event.getEntity() instanceof com.dragonminez.common.init.entities.ki.SPDragonFistEntity fist
                && event.getLevel() instanceof ServerLevel level
                && !event.loadedFromDisk() && fist.getPersistentData().m_128471_("dmzsparking.scenePicture")
                && fist.m_19749_() != null) {
            net.minecraft.world.entity.Entity caster = fist.m_19749_();
            Rush rush = RUSHES.get(caster.m_20148_());
            // With no probe rush, an unmeasured one opens. A mob aims at its attack target;
            // otherwise the target is the caster's own spot, where step gives zero (left is -1.5)
            // and the first tick ends the rush as reached.
            if (rush == null) {
                LivingEntity target = caster instanceof net.minecraft.world.entity.Mob m ? m.m_5448_() : null;
                rush = new Rush(caster.m_20148_(), level.m_46472_(),
                        target == null ? caster.m_20182_() : target.m_20182_(), caster.m_20182_(), false);
                RUSHES.put(caster.m_20148_(), rush);
            }
            // For a probe rush only the projectile id is filled in.
            rush.projectile = fist.m_20148_();
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Works once per server tick, in the END phase.
        if (event.phase != TickEvent.Phase.END || RUSHES.isEmpty() || event.getServer() == null) return;
        // Iterates over a copy so rushes can be removed during the loop.
        for (Rush rush : java.util.List.copyOf(RUSHES.values())) {
            ServerLevel level = event.getServer().m_129880_(rush.dimension);
            net.minecraft.world.entity.Entity caster = level == null ? null : level.m_8791_(rush.caster);
            // A missing or dead caster drops the rush without calling over.
            if (caster == null || !caster.m_6084_()) { RUSHES.remove(rush.caster); continue; }
            if (rush.projectile == null) {
                // The projectile has not joined yet: wait for it, but not forever.
                if (++rush.ticks > 80L) RUSHES.remove(rush.caster);
                continue;
            }
            net.minecraft.world.entity.Entity projectile = level.m_8791_(rush.projectile);
            // The rush ends only when its projectile leaves. over logs the stored rule, or
            // "projectile gone" if the figure was still moving.
            if (projectile == null || projectile.m_213877_()) { over(level, caster, rush, rush.rule != null ? rush.rule : "projectile gone"); RUSHES.remove(rush.caster); continue; }
            rush.ticks++;
            if (rush.rule == null) {
                // The figure is moved here until its end is found once; after that only the surroundings are logged.
                Vec3 step = step(caster.m_20182_(), rush.target);
                // The velocity from before the move is kept for the log line.
                Vec3 velocity = caster.m_20184_();
                // The figure moves as its own motion, so collisions apply, and its velocity is
                // then zeroed so no other motion carries it on.
                if (step.m_82556_() > 0) caster.m_6478_(MoverType.SELF, step);
                caster.m_20256_(Vec3.f_82478_);
                boolean blocked = caster.f_19862_;
                if (rush.measured)
                    DMZSparking.LOGGER.info("[DragonFist] t{} step {} -> figure {} onGround {} left {} collided {}; delta set by DragonMineZ {}",
                            rush.ticks, vec(step), vec(caster.m_20182_()), caster.m_20096_(),
                            round(caster.m_20182_().m_82554_(rush.target)), blocked, vec(velocity));
                // The rule is set once. After that the figure is no longer moved, and measured
                // rushes keep logging their surroundings until the projectile goes.
                if (step.m_82556_() == 0 || blocked) rush.rule = blocked ? "blocked" : "reached";
            }
            if (rush.measured) watch(level, caster, rush);
        }
    }

    /**
     * Entities that entered the watch radius after the cast have no snapshot, so they default to
     * their current position and health and show moved 0.
     */
    private static void watch(ServerLevel level, net.minecraft.world.entity.Entity caster, Rush rush) {
        for (net.minecraft.world.entity.Entity e : level.m_6249_(caster, caster.m_20191_().m_82400_(WATCH),
                x -> x instanceof net.minecraft.world.entity.LivingEntity)) {
            net.minecraft.world.entity.LivingEntity l = (net.minecraft.world.entity.LivingEntity) e;
            Vec3 was = rush.where.getOrDefault(e.m_20148_(), e.m_20182_());
            DMZSparking.LOGGER.info("[DragonFist] t{} near {} dist {} moved {} since cast health {}->{}",
                    rush.ticks, e.m_7755_().getString(), round(e.m_20270_(caster)),
                    round(e.m_20182_().m_82554_(was)), rush.health.getOrDefault(e.m_20148_(), l.m_21223_()), l.m_21223_());
        }
    }

    private static void over(ServerLevel level, net.minecraft.world.entity.Entity caster, Rush rush, String rule) {
        // Velocity is cleared for every rush; only measured ones log.
        caster.m_20256_(Vec3.f_82478_);
        if (!rush.measured) return;
        BlockPos feet = caster.m_20183_();
        DMZSparking.LOGGER.info("[DragonFist] rush over after {} ticks: figure {} travelled {} rule {}; below/feet/head {}/{}/{}; residual delta {}",
                rush.ticks, vec(caster.m_20182_()), round(caster.m_20182_().m_82554_(rush.start)), rule,
                level.m_8055_(feet.m_7495_()).m_60734_(), level.m_8055_(feet).m_60734_(),
                level.m_8055_(feet.m_7494_()).m_60734_(), vec(caster.m_20184_()));
        // Compares the cube count around the start position now with the count taken at cast time.
        DMZSparking.LOGGER.info("[DragonFist] blocks around {}: {} before, {} after",
                BlockPos.m_274446_(rush.start).m_123344_(), rush.blocksBefore, blocks(level, BlockPos.m_274446_(rush.start)));
    }

    /**
     * Counts non-air positions in a cube of edge 2*CUBE+1, which is 13, so 2197 positions.
     */
    private static int blocks(ServerLevel level, BlockPos at) {
        int solid = 0;
        for (BlockPos p : BlockPos.m_121940_(at.m_7918_(-CUBE, -CUBE, -CUBE), at.m_7918_(CUBE, CUBE, CUBE)))
            if (!level.m_8055_(p).m_60795_()) solid++;
        return solid;
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) { RUSHES.clear(); }

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // distance must be 3 to 24. Without a mode the probe runs "flat"; a typed mode is
        // lowercased before it is checked.
        return Commands.m_82127_("dragonfist")
                .then(Commands.m_82129_("distance", IntegerArgumentType.integer(3, 24))
                        .executes(c -> probe(c.getSource(), IntegerArgumentType.getInteger(c, "distance"), "flat"))
                        .then(Commands.m_82129_("mode", StringArgumentType.word())
                                .suggests((c, b) -> net.minecraft.commands.SharedSuggestionProvider.m_82970_(java.util.List.of("flat", "air", "vanish"), b))
                                .executes(c -> probe(c.getSource(), IntegerArgumentType.getInteger(c, "distance"), StringArgumentType.getString(c, "mode").toLowerCase(java.util.Locale.ROOT)))));
    }

    private static int probe(CommandSourceStack source, int distance, String mode) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        ServerLevel level = player.m_284548_();
        String world = level.m_7654_().m_129910_().m_5462_();
        // Runs only in worlds whose name starts with "test" in any case.
        if (world == null || !world.toLowerCase(java.util.Locale.ROOT).startsWith("test")) {
            source.m_81352_(Component.m_237113_("Only in a world whose name begins with 'Test'."));
            return 0;
        }
        if (!java.util.List.of("flat", "air", "vanish").contains(mode)) {
            source.m_81352_(Component.m_237113_("Mode: flat, air or vanish."));
            return 0;
        }
        // The figure stands 3 blocks ahead of the player, the target a further distance along the same look.
        Vec3 look = Vec3.m_82498_(0.0f, player.m_146908_());
        Vec3 at = player.m_20182_().m_82549_(look.m_82490_(3.0)).m_82520_(0.0, "air".equals(mode) ? 3.0 : 0.0, 0.0);
        Vec3 aimAt = at.m_82549_(look.m_82490_(distance));
        // Figure keys are per player, so a new probe first removes that player's previous figure
        // and target.
        String o = player.m_20148_() + ":probe.dragonfist.";
        ClassicScenes.removeFigure(level, o + "goku", false);
        ClassicScenes.removeFigure(level, o + "target", false);
        net.minecraft.world.entity.Entity goku = ClassicScenes.spawnFigure(level, "dragonminez:saga_goku_end_ssj3", at, aimAt, -1, o + "goku", false);
        net.minecraft.world.entity.Entity target = ClassicScenes.spawnFigure(level, "dragonminez:saga_super_hirudegarn", aimAt, at, -1, o + "target", false);
        if (!(goku instanceof LivingEntity) || !(target instanceof LivingEntity aim)) {
            source.m_81352_(Component.m_237113_("Figure or target could not be set (ground not loaded?)."));
            return 0;
        }
        // In air mode the figure is set to the exact point again and made weightless.
        if ("air".equals(mode)) { goku.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_); goku.m_20242_(true); }
        // The target point is fixed at the target's position at cast time.
        Rush rush = new Rush(goku.m_20148_(), level.m_46472_(), aim.m_20182_(), goku.m_20182_(), true);
        // The snapshot radius WATCH+distance reaches past the target.
        for (net.minecraft.world.entity.Entity e : level.m_6249_(goku, goku.m_20191_().m_82400_(WATCH + distance), x -> x instanceof net.minecraft.world.entity.LivingEntity)) {
            rush.where.put(e.m_20148_(), e.m_20182_());
            rush.health.put(e.m_20148_(), ((net.minecraft.world.entity.LivingEntity) e).m_21223_());
        }
        rush.blocksBefore = blocks(level, BlockPos.m_274446_(goku.m_20182_()));
        // The rush is stored before the cast so onJoin finds it and only binds the projectile.
        RUSHES.put(goku.m_20148_(), rush);
        BlockPos feet = goku.m_20183_();
        DMZSparking.LOGGER.info("[DragonFist] cast by {} {} at {} - figure {} noAi {} onGround {}, below {} feet {} head {}; target {} dist {}; stop rule: halt at {}",
                goku.m_7755_().getString(), goku.m_20148_(), aim.m_7755_().getString(), vec(goku.m_20182_()),
                goku instanceof net.minecraft.world.entity.Mob m && m.m_21525_(), goku.m_20096_(),
                level.m_8055_(feet.m_7495_()).m_60734_(), level.m_8055_(feet).m_60734_(), level.m_8055_(feet.m_7494_()).m_60734_(),
                vec(aim.m_20182_()), round(goku.m_20270_(aim)), round(goku.m_20270_(aim) - STOP));
        boolean cast = SceneTechnique.cast(goku, aim, DRAGON_FIST, -1, 0, 0, null);
        if ("vanish".equals(mode))
            ClassicScenes.beat(o + "vanish", level.m_46467_() + 1L, () -> ClassicScenes.removeFigure(level, o + "target", false));
        source.m_288197_(() -> Component.m_237113_("Dragon Fist probe " + mode + " at " + distance + " blocks: cast "
                + (cast ? "started" : "refused") + " - see [DragonFist] in the log."), false);
        // Returns 1 when the cast started and 0 when it was refused.
        return cast ? 1 : 0;
    }

    private static String vec(Vec3 v) { return round(v.f_82479_) + " " + round(v.f_82480_) + " " + round(v.f_82481_); }

    /**
     * Uses the ROOT locale so every number is written with a decimal point.
     */
    private static String round(double d) { return String.format(java.util.Locale.ROOT, "%.2f", d); }

    /** Checks that the guard is applied and that the rush step keeps its bounds. */
    public static java.util.List<String> selfTest() {
        java.util.List<String> out = new java.util.ArrayList<>();
        // Reports when SPDragonFistEntity does not implement PictureGuard.
        if (!DragonFistProbe.PictureGuard.class.isAssignableFrom(com.dragonminez.common.init.entities.ki.SPDragonFistEntity.class))
            out.add("dragon fist guard not applied to SPDragonFistEntity - a picture's rush would hit and pull everybody near");
        // The step is 2.5 along the way and nothing once the figure is within 1.5 of its point.
        Vec3 a = step(Vec3.f_82478_, new Vec3(8, 0, 0));
        Vec3 b = step(new Vec3(5, 0, 0), new Vec3(8, 0, 0));
        Vec3 c = step(new Vec3(6.5, 0, 0), new Vec3(8, 0, 0));
        if (Math.abs(a.f_82479_ - 2.5) > 1e-9 || Math.abs(b.f_82479_ - 1.5) > 1e-9
                || c.m_82556_() != 0 || step(new Vec3(7, 0, 0), new Vec3(8, 0, 0)).m_82556_() != 0)
            out.add("dragon fist: the rush step is not 2.5, does not stop 1.5 short of its point, or goes past it");
        return out;
    }
}
