package com.nornelio.dmzsparking.meditation;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.TpSource;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.network.S2C.TriggerAnimationS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.training.MinigameSessionManager;
import com.dragonminez.server.util.GravityLogic;
import com.dragonminez.server.world.dimension.HTCDimension;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.v2.Return;
import com.nornelio.dmzsparking.fighter.Fighters;
import com.nornelio.dmzsparking.form.GodKiTraining;
import com.nornelio.dmzsparking.form.WhisStaff;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.origin.KamiLookout;
import com.nornelio.dmzsparking.sparring.SparringService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The meditation itself - everything the module does in the world.
 *
 * <p>The rules live in {@link MeditationRules}; this class is the wiring - commands, the pose packet,
 * the levitation, the status line and the events that end a session.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Meditation {

    private Meditation() {
    }

    /** DragonMineZ's meditation pose. */
    static final String POSE = "base.meditation";

    /** A hit keeps the meditator out of the session for this long. */
    static final int HURT_LOCK_TICKS = 8 * 20;
    /** The levitation lift, in blocks, and how long it takes. */
    static final double LIFT = 0.3;
    static final int LIFT_TICKS = 2 * 20;
    /** How far a meditator may drift before the session is forfeit. */
    static final double DRIFT = 0.25;

    /**
     * Both maps are keyed by player UUID and emptied when the server stops.
     */
    private static final Map<UUID, Session> ACTIVE = new HashMap<>();
    /**
     * Game time of each player's last damaging hit. Entries stay until logout or server stop.
     */
    private static final Map<UUID, Long> LAST_HURT = new HashMap<>();

    /** Everything one running session counts, shown back in the summary when it ends. */
    static final class Session {
        final ResourceKey<Level> level;
        final Vec3 anchor;
        final String forms;
        int ticks;
        int topStage;
        int tp;
        double mastery;
        int members = 1;
        boolean floating;
        int liftTicks;
        boolean limitShown;
        /** Why the last credited check earned nothing, or null - "day"/"session"/"training". */
        String unpaid;
        /** The budget as of the last check. */
        int todayLeft;
        int sessionLeft;
        /** Which training ground is under the meditator, refreshed every cycle. */
        MeditationRules.Place place = MeditationRules.Place.NONE;

        Session(ServerPlayer player, String forms) {
            this.level = player.m_9236_().m_46472_();
            this.anchor = player.m_20182_();
            this.forms = forms;
        }
    }

    // ---------------------------------------------------- command

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("meditate").executes(c -> toggle(c.getSource().m_81375_()))
                        .then(Commands.m_82127_("status").executes(c -> status(c.getSource().m_81375_())));
    }

    // ---------------------------------------------------- public surface

    /** True while {@code player} is meditating. */
    public static boolean meditating(UUID player) {
        return ACTIVE.containsKey(player);
    }

    /** Where a meditator is sitting, or null. */
    public static Vec3 anchor(UUID player) {
        Session s = ACTIVE.get(player);
        return s == null ? null : s.anchor;
    }

    /** The radius within which meditators count as one group. */
    public static double groupRadius() {
        return MeditationConfig.get(MeditationConfig.GROUP_RADIUS);
    }

    // ---------------------------------------------------- command

    static int toggle(ServerPlayer player) {
        if (ACTIVE.containsKey(player.m_20148_())) {
            stop(player, "stopped", true);
            return 1;
        }
        return start(player);
    }

    static int start(ServerPlayer player) {
        String refusal = refusal(player);
        if (refusal != null) {
            // Only the hurt refusal carries an argument: the seconds left on the lock.
            MutableComponent line = refusal.equals("hurt")
                            ? Component.m_237110_("message.dmzsparking.meditation.refused.hurt",
                            seconds(hurtLockLeft(player)))
                            : Component.m_237115_("message.dmzsparking.meditation.refused." + refusal);
            player.m_5661_(line.m_130940_(ChatFormatting.GRAY), true);
            return 0;
        }

        Session session = new Session(player, formsKey(player));
        MeditationRules.Budget budget = budget(player);
        // A budget snapshot, so the status line has figures before the first cycle five seconds
        // in.
        session.todayLeft = budget.todayLeft(dailySeconds());
        session.sessionLeft = budget.sessionLeft(sessionSeconds());
        ACTIVE.put(player.m_20148_(), session);

        // The pose goes to the meditator and everyone tracking them.
        NetworkHandler.sendToTrackingEntityAndSelf(pose(player), player);
        showLine(player, session);
        return 1;
    }

    /** Why the start must be refused, or null while the body allows it. */
    static String refusal(ServerPlayer player) {
        // The checks run in this order and the first match names the refusal message key, so a
        // player who is both riding and hurt is told "riding".
        if (!MeditationConfig.enabled()) return "off";
        if (!player.m_6084_() || player.m_5833_() || player.m_5803_()) return "unable";
        if (player.m_20159_()) return "riding";
        if (player.m_20069_() || player.m_20077_()) return "water";
        if (!player.m_20096_() || player.m_150110_().f_35935_ || player.m_21255_()) return "airborne";
        if (hurtLockLeft(player) > 0) return "hurt";
        if (fighting(player)) return "fight";
        if (inDmzMinigame(player)) return "training";
        return null;
    }

    static int status(ServerPlayer player) {
        MeditationRules.Budget budget = budget(player);
        player.m_5661_(Component.m_237110_("message.dmzsparking.meditation.status",
                        clock(budget.todayLeft(dailySeconds())),
                        clock(budget.sessionLeft(sessionSeconds())),
                        clock(MeditationConfig.get(MeditationConfig.SESSION_COOLDOWN_MINUTES) * 60))
                        .m_130940_(ChatFormatting.AQUA), false);
        return 1;
    }

    // ---------------------------------------------------- per-player tick

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent incoming) {
        // Only the END phase of a server player's tick runs a session, so each session advances
        // once per game tick.
        if (incoming.phase != TickEvent.Phase.END) return;
        if (!(incoming.player instanceof ServerPlayer player)) return;

        Session session = ACTIVE.get(player.m_20148_());
        if (session == null) {
            // Every 200 ticks, ten seconds, and only while not meditating. hintOnce stores a flag,
            // so the message appears once per player.
            if (player.f_19797_ % 200 == 0) hintOnce(player);
            return;
        }

        String reason = interruption(player, session);
        if (reason != null) {
            stop(player, reason, true);
            return;
        }

        session.ticks++;
        // The stage follows whole seconds; topStage keeps the highest stage reached for the
        // summary.
        session.topStage = Math.max(session.topStage, MeditationRules.stage(session.ticks / 20));

        if (session.floating && session.liftTicks < LIFT_TICKS) {
            session.liftTicks++;
            // Rise with a smooth ease in and out; the rotation is sent as relative, so the look is kept.
            double t = session.liftTicks / (double) LIFT_TICKS;
            // Smoothstep over LIFT_TICKS. At liftTicks 20 of 40, t is 0.5 and rise is 0.3 * 0.25 *
            // 2 = 0.15 blocks; at 40 it reaches the full 0.3. The position is set from the anchor
            // each tick, not added to the current one.
            double rise = LIFT * t * t * (3.0 - 2.0 * t);
            player.f_8906_.m_9780_(session.anchor.f_82479_, session.anchor.f_82480_ + rise, session.anchor.f_82481_,
                            0.0F, 0.0F, EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT));
        }

        // Cycles fall every 100 ticks, five seconds, which is exactly what budget.spend(CYCLE_SECONDS)
        // charges. At tick 100 the cycle runs before the members refresh below, so it pays with
        // the group count taken at tick 80.
        if (session.ticks % MeditationRules.CYCLE_TICKS == 0) cycle(player, session);
        if (session.ticks % 20 == 0) {
            session.members = members(player, session);
            showLine(player, session);
            link(player, session);
        }
    }

    /** Why the session ends this tick, or null while it may run on. */
    static String interruption(ServerPlayer player, Session session) {
        if (player.m_9236_().m_46472_() != session.level) return "dimension";
        Vec3 at = player.m_20182_();
        double dx = at.f_82479_ - session.anchor.f_82479_;
        double dz = at.f_82481_ - session.anchor.f_82481_;
        double dy = at.f_82480_ - session.anchor.f_82480_;
        // Drift is horizontal only and compared squared: 0.25 blocks gives a limit of 0.0625, so
        // no square root is taken.
        if (dx * dx + dz * dz > DRIFT * DRIFT || player.m_20159_()
                        || player.m_150110_().f_35935_ || player.m_21255_()) {
            return "moved";
        }
        // On the ground the player must stay grounded at the anchor's height; lifted off, only a drop
        // below the anchor or a climb past the lift interrupts.
        if (session.floating ? dy < -0.1 || dy > 0.5 : !player.m_20096_() || Math.abs(dy) > 0.15) {
            return "moved";
        }
        // ticks is raised after this check, so these checks also run on the very first tick, while
        // ticks is still 0.
        if (session.ticks % 10 == 0) {   // the slower checks only every ten ticks
            if (fighting(player)) return "fight";
            if (!formsKey(player).equals(session.forms)) return "form";
            if (inDmzMinigame(player)) return "training";
        }
        return null;
    }

    // ---------------------------------------------------- the cycle (every five seconds)

    static void cycle(ServerPlayer player, Session session) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return;
        long now = player.f_8924_.m_129783_().m_46467_();

        // The budget is rolled to now before pays decides. It is then written back under the same
        // key, so the next read sees this cycle's spend.
        CompoundTag root = player.getPersistentData().m_128469_("dmzsparking_meditation");
        MeditationRules.Budget budget = MeditationRules.Budget.read(root);
        budget.roll(now, MeditationConfig.get(MeditationConfig.DAY_TICKS), cooldownTicks());

        int stage = MeditationRules.stage(session.ticks / 20);
        // Under raised gravity, in the HTC or in Whis' dimension another training is already running,
        // so meditation pays nothing there.
        double gravity = GravityLogic.getGravityMultiplier(player);
        // Only a multiplier above 1.0 counts, so normal gravity still pays.
        boolean otherTraining = gravity > 1.0
                        || player.m_9236_().m_46472_() == HTCDimension.HTC_KEY
                        || player.m_9236_().m_46472_() == WhisStaff.DIMENSION;
        int daily = dailySeconds();
        int session_cap = sessionSeconds();
        session.place = place(player);
        // The place factor applies to the stat-point rule and to mastery; the TP-share rule takes
        // none.
        double place = MeditationRules.placeFactor(session.place, MeditationConfig.get(MeditationConfig.PLACE_BONUS));

        if (MeditationRules.pays(budget, daily, session_cap, otherTraining)) {
            double bonus = MeditationRules.groupBonus(session.members,
                            MeditationConfig.get(MeditationConfig.GROUP_PER_MEMBER),
                            MeditationConfig.get(MeditationConfig.GROUP_MAX));
            int points = MeditationConfig.statPointRule()
                            ? MeditationRules.statPoints(costPerPoint(data), MeditationConfig.get(MeditationConfig.STAT_POINTS),
                            stage, MeditationConfig.get(MeditationConfig.TOP_FACTOR), bonus, place)
                            : MeditationRules.points(tpPerMinute(data), MeditationConfig.get(MeditationConfig.TP_SHARE),
                            stage, MeditationConfig.get(MeditationConfig.TOP_FACTOR), bonus);
            double before = data.getResources().getTrainingPointsExact();
            if (points > 0) data.getResources().addTrainingPoints(points, false);
            // Counts what actually landed in the resources, not the requested points; a drop is
            // clamped to 0. session.tp rounds each cycle separately.
            double gained = Math.max(0.0, data.getResources().getTrainingPointsExact() - before);
            session.tp += (int) Math.round(gained);

            // Every active form gains the mastery.
            double mastery = MeditationRules.mastery(stage,
                            MeditationConfig.get(MeditationConfig.MASTERY_DEEP),
                            MeditationConfig.get(MeditationConfig.MASTERY_TRANSCENDENT), bonus) * place;
            instinct(data, stage, bonus, place, session);
            if (mastery > 0.0) {
                com.dragonminez.common.stats.character.Character character = data.getCharacter();
                List<String[]> forms = MeditationRules.activeForms(character.getActiveFormGroup(),
                                character.getActiveForm(), character.getActiveStackFormGroup(), character.getActiveStackForm());
                for (String[] form : forms) character.gainMastery(form[0], form[1], mastery);
                // Added once per cycle however many forms were credited, and not at all when no
                // form is active.
                if (!forms.isEmpty()) session.mastery += mastery;
            }
            // Each paid cycle spends its five seconds of the budget.
            budget.spend(MeditationRules.CYCLE_SECONDS);
            NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
            session.unpaid = null;
        } else {
            // Other training is reported first. Otherwise an empty day is reported before an empty
            // session.
            session.unpaid = otherTraining ? "training" : budget.todayLeft(daily) <= 0 ? "day" : "session";
        }
        // Stamped every cycle, paid or not, and again in stop.
        budget.last = now;
        budget.write(root);
        player.getPersistentData().m_128365_("dmzsparking_meditation", root);
        session.todayLeft = budget.todayLeft(daily);
        session.sessionLeft = budget.sessionLeft(session_cap);

        // One line the first time the day or the session runs out.
        if (!session.limitShown && ("day".equals(session.unpaid) || "session".equals(session.unpaid))) {
            session.limitShown = true;
            player.m_5661_(Component.m_237110_("message.dmzsparking.meditation.limit." + session.unpaid,
                            clock(cooldownTicks() / 20)).m_130940_(ChatFormatting.YELLOW), false);
        }

        // Levitation is only considered once per cycle. Once floating, it is not re-checked until
        // the session ends.
        if (!session.floating && MeditationRules.mayFloat(stage,
                        data.getSkills().getSkillLevel("meditation"),
                        MeditationConfig.get(MeditationConfig.LEVITATION_SKILL), gravity)) {
            beginFloat(player, session);
        }
    }

    static double tpPerMinute(StatsData data) {
        return ConfigManager.getTrainingConfig().computeTpsPerMinute(costPerPoint(data), null)
                        * data.getTpSourceMultiplier(TpSource.TRAINING);
    }

    /** What one stat point costs today - the real curve where it sells, the hard floor where it does not. */
    static int costPerPoint(StatsData data) {
        int cost = data.getSingleStatCost(data.getTpCostTotalStats());
        // Integer.MAX_VALUE from the cost curve is read as no price, and the configured minimum
        // cost takes its place.
        return cost == Integer.MAX_VALUE
                        ? ConfigManager.getServerConfig().getGameplay().getMinTPCost().intValue() : cost;
    }

    // ---------------------------------------------------- place and Ultra Instinct

    /** Which training ground the meditator is on; the look-out counts only in the overworld. */
    static MeditationRules.Place place(ServerPlayer player) {
        boolean lookout = false;
        if (player.m_9236_().m_46472_() == Level.f_46428_) {
            KamiLookout.Site site = KamiLookout.site();
            lookout = site != null
                            && MeditationRules.onLookout(player.m_20185_() - site.centre().f_82479_,
                            player.m_20189_() - site.centre().f_82481_, player.m_20186_(), site.platform());
        }
        return MeditationRules.place(player.m_9236_().m_46472_().m_135782_().toString(), lookout);
    }

    /**
     * Ultra Instinct mastery from one cycle, credited to the ultrainstinct stack form that unlocks at
     * the player's current ultrainstinct skill level.
     */
    private static void instinct(StatsData data, int stage, double bonus, double place, Session session) {
        com.dragonminez.common.stats.character.Character c = data.getCharacter();
        int level = data.getSkills().getSkillLevel("ultrainstinct");
        String owned = "ultrainstinct";
        double add = MeditationRules.uiMastery(stage,
                        MeditationConfig.get(MeditationConfig.UI_MASTERY), bonus, place,
                        level >= 1, owned.equals(c.getActiveStackFormGroup()));
        FormConfig group = add > 0.0 ? ConfigManager.getStackFormGroup(owned) : null;
        if (group == null || group.getForms() == null) return;
        group.getForms().values().stream()
                        .filter(f -> f.getUnlockOnSkillLevel() != null && f.getUnlockOnSkillLevel().intValue() == level)
                        .findFirst()
                        .ifPresent(f -> {
                            c.gainMastery(owned, f.getName(), add);
                            session.mastery += add;
                        });
    }

    // ---------------------------------------------------- levitation

    private static void beginFloat(ServerPlayer player, Session session) {
        // Returning here leaves floating false, so every later cycle calls beginFloat again; the
        // same holds when room is false.
        if (player.m_20068_()) return;   // already weightless - leave it alone
        // Only rise if the raised hitbox is free.
        ServerLevel level = player.m_284548_();
        BlockPos feet = BlockPos.m_274446_(session.anchor);
        // The box is tested 0.35 up, a little more than the 0.3 lift.
        boolean room = level.m_45756_(player, player.m_20191_().m_82386_(0.0, 0.35, 0.0));
        DMZSparking.LOGGER.debug(
                "[Meditation] float {}: anchor {}, below {}, feet {}, above head {}, target y {}, onGround {}, room {}",
                player.m_36316_().getName(), session.anchor,
                level.m_8055_(feet.m_7495_()).m_60734_(),
                level.m_8055_(feet).m_60734_(),
                level.m_8055_(BlockPos.m_274561_(
                                session.anchor.f_82479_, session.anchor.f_82480_ + player.m_20206_() + LIFT,
                                session.anchor.f_82481_)).m_60734_(),
                session.anchor.f_82480_ + LIFT,
                player.m_20096_(), room);
        if (!room) return;

        CompoundTag root = player.getPersistentData().m_128469_("dmzsparking_meditation");
        // This flag marks gravity as switched off by meditation. endFloat restores gravity only
        // when it finds the flag, so weightlessness from elsewhere is left alone.
        root.m_128379_("schwebt", true);
        player.getPersistentData().m_128365_("dmzsparking_meditation", root);
        player.m_20242_(true);
        session.floating = true;
        session.liftTicks = 0;
    }

    private static void endFloat(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // Without the flag this does nothing, so the call at every login leaves gravity set by
        // others untouched.
        if (!data.m_128469_("dmzsparking_meditation").m_128471_("schwebt")) return;
        CompoundTag root = data.m_128469_("dmzsparking_meditation");
        root.m_128473_("schwebt");
        data.m_128365_("dmzsparking_meditation", root);
        player.m_20242_(false);
        player.f_19789_ = 0.0F;
    }

    // ---------------------------------------------------- ending

    /** Ends the session - called for every reason. */
    static void stop(ServerPlayer player, String reason, boolean tell) {
        StatusBoard.clear(player, false);
        // Removing first makes a second stop for the same player return at once, as when a hurt
        // and then a death both call in. StatusBoard is cleared above even for players with no
        // session.
        Session session = ACTIVE.remove(player.m_20148_());
        if (session == null) return;   // not meditating
        NetworkHandler.sendToTrackingEntityAndSelf(new TriggerAnimationS2C(
                        player.m_20148_(), TriggerAnimationS2C.AnimationType.KI_ANIMATION_STOP, 0, -1, ""), player);
        endFloat(player);

        CompoundTag root = player.getPersistentData().m_128469_("dmzsparking_meditation");
        MeditationRules.Budget budget = MeditationRules.Budget.read(root);
        budget.last = player.f_8924_.m_129783_().m_46467_();   // the cooldown counts from the end of the sitting
        budget.write(root);
        player.getPersistentData().m_128365_("dmzsparking_meditation", root);

        if (tell) {
            player.m_5661_(Component.m_237110_("message.dmzsparking.meditation.summary",
                            Component.m_237115_("message.dmzsparking.meditation.reason." + reason),
                            clock(session.ticks / 20), stageName(session.topStage),
                            session.tp, String.format(Locale.ROOT, "%.2f", session.mastery),
                            clock(session.todayLeft), clock(session.sessionLeft))
                            .m_130940_(ChatFormatting.AQUA), false);
        }
    }

    // ---------------------------------------------------- the HUD line

    /**
     * The status line of a meditating player: stage and clock, then the earnings, the place, the group
     * and the budget left, shown through {@link StatusBoard}.
     */
    private static void showLine(ServerPlayer player, Session session) {
        int stage = MeditationRules.stage(session.ticks / 20);
        MutableComponent line = Component.m_237110_("message.dmzsparking.meditation.line.head",
                        stageName(stage), clock(session.ticks / 20));
        java.util.List<Component> parts = new java.util.ArrayList<>();
        parts.add(Component.m_237110_("message.dmzsparking.meditation.line.tp", session.tp));
        if (session.mastery > 0.0) {
            parts.add(Component.m_237110_("message.dmzsparking.meditation.line.mastery",
                            String.format(Locale.ROOT, "%.2f", session.mastery)));
        }
        if (session.place != MeditationRules.Place.NONE) {
            parts.add(Component.m_237110_("message.dmzsparking.meditation.line.place",
                            Component.m_237115_("message.dmzsparking.meditation.place."
                                            + session.place.name().toLowerCase(Locale.ROOT)),
                            MeditationConfig.get(MeditationConfig.PLACE_BONUS)));
        }
        if (session.members > 1) {
            int bonus = (int) Math.round(100.0 * MeditationRules.groupBonus(session.members,
                            MeditationConfig.get(MeditationConfig.GROUP_PER_MEMBER),
                            MeditationConfig.get(MeditationConfig.GROUP_MAX)));
            parts.add(Component.m_237110_("message.dmzsparking.meditation.line.group", session.members, bonus));
        }
        if (session.unpaid != null) {
            parts.add(Component.m_237115_("message.dmzsparking.meditation.line.unpaid." + session.unpaid));
        } else {
            parts.add(Component.m_237110_("message.dmzsparking.meditation.line.today", clock(session.todayLeft)));
            parts.add(Component.m_237110_("message.dmzsparking.meditation.line.session", clock(session.sessionLeft)));
        }
        for (Component part : parts) line.m_130946_(" \u00b7 ").m_7220_(part);
        StatusBoard.show(player, StatusBoard.steps(StatusBoard.title("meditation"), line, "", 0, 0));
    }

    /** Meditators within reach, this module's sessions and the meditating fighters counted together. */
    private static int members(ServerPlayer player, Session session) {
        double r = MeditationConfig.get(MeditationConfig.GROUP_RADIUS);
        int n = 0;
        // Includes this player's own session at distance 0, so a lone meditator counts as 1 and a
        // group needs at least 2.
        for (Session other : ACTIVE.values()) {
            if (other.level == session.level && other.anchor.m_82557_(session.anchor) <= r * r) n++;
        }
        return n + Fighters.meditatingWith(player, session.anchor, r);
    }

    // ---------------------------------------------------- group link (particles)

    private static void link(ServerPlayer player, Session session) {
        if (session.members < 2) return;
        double r = MeditationConfig.get(MeditationConfig.GROUP_RADIUS);
        for (Map.Entry<UUID, Session> entry : ACTIVE.entrySet()) {
            Session other = entry.getValue();
            // One line per pair: only the player with the smaller id draws it.
            if (entry.getKey().compareTo(player.m_20148_()) <= 0) continue;
            if (other.level != session.level) continue;
            if (other.anchor.m_82557_(session.anchor) > r * r) continue;
            // Both ends sit 0.8 above the anchors.
            Vec3 a = session.anchor.m_82520_(0.0, 0.8, 0.0);
            Vec3 b = other.anchor.m_82520_(0.0, 0.8, 0.0);
            // Roughly 1.5 particles per block, with both ends left out. 4 blocks gives 6 steps and
            // 5 particles at i = 1 to 5. At least 2 steps, so a very close pair still gets one
            // particle.
            int steps = Math.max(2, (int) (a.m_82554_(b) * 1.5));
            for (int i = 1; i < steps; i++) {
                Vec3 p = a.m_165921_(b, i / (double) steps);
                player.m_284548_().m_8767_(MainParticles.STARDUST.get(),
                                p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    // ---------------------------------------------------- the pose packet

    private static TriggerAnimationS2C pose(ServerPlayer player) {
        return new TriggerAnimationS2C(player.m_20148_(),
                        TriggerAnimationS2C.AnimationType.KI_ANIMATION, 1, -1, POSE);
    }

    /** A meditator seen by a player who just started tracking them. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getTarget() instanceof ServerPlayer target)) return;
        if (!(event.getEntity() instanceof ServerPlayer watcher)) return;
        // The pose packet sent at start reaches only those tracking at that moment; anyone who
        // comes into range later gets it here.
        if (ACTIVE.containsKey(target.m_20148_())) {
            NetworkHandler.sendToPlayer(pose(target), watcher);
        }
    }

    // ---------------------------------------------------- interruptions that are events, not polls

    /** Any damage ends the session and starts the hurt lock. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Written as a negation, so a NaN amount is ignored along with zero and negative amounts.
        if (!(event.getAmount() > 0.0F)) return;
        // Recorded even when not meditating, so any hit also blocks a start for HURT_LOCK_TICKS.
        LAST_HURT.put(player.m_20148_(), player.f_8924_.m_129783_().m_46467_());
        stop(player, "hurt", true);
    }

    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) stop(player, "fight", true);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) stop(player, "death", false);
    }

    @SubscribeEvent
    public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) stop(player, "dimension", true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player, "logout", false);
            // The hurt lock does not outlast a logout.
            LAST_HURT.remove(player.m_20148_());
        }
    }

    /** Clears a levitation left over from a session that ended without a proper stop. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) endFloat(player);
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        MinecraftServer server = event.getServer();
        // Iterate over a copy, because stop removes from ACTIVE and would break a live key
        // iteration.
        for (UUID id : new java.util.ArrayList<>(ACTIVE.keySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null) stop(player, "stop", false);
        }
        // Sessions of players no longer on the player list are dropped here without a stop.
        ACTIVE.clear();
        LAST_HURT.clear();
    }

    // ---------------------------------------------------- wiring reads

    /** True while the player is sparring, in a Return or charging ki, an action or a technique. */
    static boolean fighting(ServerPlayer player) {
        if (SparringService.isSparring(player.m_20148_())
                        || Return.has(player)) {
            return true;
        }
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        boolean lesson = GodKiTraining.releaseSitting(player.m_20148_());   // a ki charge during this lesson does not count
        return data != null && ((data.getStatus().isChargingKi() && !lesson)
                        || data.getStatus().isActionCharging() || data.getTechniques().isTechniqueCharging());
    }

    /** What a form change looks like - only ever compared, never parsed. */
    static String formsKey(ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return "";
        com.dragonminez.common.stats.character.Character c = data.getCharacter();
        return c.getActiveFormGroup() + "/" + c.getActiveForm()
                        + "|" + c.getActiveStackFormGroup() + "/" + c.getActiveStackForm();
    }

    /** True while the player is in a running DragonMineZ minigame. */
    public static boolean inDmzMinigame(ServerPlayer player) {
        Map<?, ?> sessions = dmzMinigames();
        return sessions != null && sessions.containsKey(player.m_20148_());
    }

    /** DragonMineZ' minigame session field, opened on first use. */
    private static Field dmzSessions;
    /** Whether the field lookup was already tried, so a missing field is not looked up again. */
    private static boolean dmzSessionsTried;

    /** DragonMineZ's live minigame table, read reflectively, or null if it cannot be read. */
    public static Map<?, ?> dmzMinigames() {
        // The lookup runs once. After a failure dmzSessions stays null, and every call returns
        // null without logging again.
        if (!dmzSessionsTried) {
            dmzSessionsTried = true;
            try {
                dmzSessions = MinigameSessionManager.class.getDeclaredField("SESSIONS");
                dmzSessions.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException missing) {
                DMZSparking.LOGGER.warn(
                                "[Meditation] DragonMineZ' minigame sessions are not readable; meditation cannot see a running minigame.");
            }
        }
        try {
            // The field is static, so it is read with a null instance. Any read failure is treated
            // like a missing table.
            return dmzSessions == null ? null : (Map<?, ?>) dmzSessions.get(null);
        } catch (ReflectiveOperationException | RuntimeException unreadable) {
            return null;
        }
    }

    // ---------------------------------------------------- discovery

    static final String HINTED = "hinweis";

    /** Once, for players who have the meditation skill. */
    static void hintOnce(ServerPlayer player) {
        CompoundTag root = player.getPersistentData().m_128469_("dmzsparking_meditation");
        if (root.m_128471_(HINTED) || !MeditationConfig.enabled()) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || data.getSkills() == null
                        || data.getSkills().getSkillLevel("meditation") <= 0) {
            return;
        }
        root.m_128379_(HINTED, true);
        player.getPersistentData().m_128365_("dmzsparking_meditation", root);
        player.m_213846_(Component.m_237110_("message.dmzsparking.meditation.hint",
                        Component.m_237117_("key.dmzsparking.meditate")).m_130940_(ChatFormatting.AQUA));
    }

    // ---------------------------------------------------- budget and time

    private static MeditationRules.Budget budget(ServerPlayer player) {
        MeditationRules.Budget budget = MeditationRules.Budget.read(
                        player.getPersistentData().m_128469_("dmzsparking_meditation"));
        budget.roll(player.f_8924_.m_129783_().m_46467_(),
                        MeditationConfig.get(MeditationConfig.DAY_TICKS), cooldownTicks());
        return budget;
    }

    private static long hurtLockLeft(ServerPlayer player) {
        Long hurt = LAST_HURT.get(player.m_20148_());
        // Ticks left of the lock. A hit at 1000 with 160 lock ticks gives 60 at 1100; never below
        // 0.
        return hurt == null ? 0 : Math.max(0, hurt + HURT_LOCK_TICKS - player.f_8924_.m_129783_().m_46467_());
    }

    private static int dailySeconds() {
        return MeditationConfig.get(MeditationConfig.DAILY_MINUTES) * 60;
    }

    private static int sessionSeconds() {
        return MeditationConfig.get(MeditationConfig.SESSION_MINUTES) * 60;
    }

    private static int cooldownTicks() {
        // Minutes to ticks at 20 per second, so 10 minutes is 12000.
        return MeditationConfig.get(MeditationConfig.SESSION_COOLDOWN_MINUTES) * 60 * 20;
    }

    private static Component stageName(int stage) {
        return Component.m_237115_("message.dmzsparking.meditation.stage."
                        + MeditationRules.STAGE_NAMES[stage]);
    }

    private static String seconds(long ticks) {
        // Rounds up to whole seconds: 1 tick shows 1, 20 shows 1 and 21 shows 2, so the refusal
        // never says 0 while locked.
        return Long.toString((ticks + 19) / 20);
    }

    static String clock(int seconds) {
        // Minutes and zero-padded seconds: 65 gives 1:05 and 1800 gives 30:00. Minutes are not
        // wrapped into hours.
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    // ---------------------------------------------------- sanity (module test)

    /** The module's self-check: a list of problems, empty when all is well. */
    public static List<String> check() {
        // Starts from the rules' own problems and adds the ones this class can see.
        List<String> bad = new ArrayList<>(MeditationRules.check());
        if (dmzMinigames() == null) {
            bad.add("DragonMineZ' minigame sessions are not readable"
                            + " - a minigame and meditation could pay at once");
        }
        if (!clock(65).equals("1:05") || !clock(1800).equals("30:00")) {
            bad.add("the clock reads " + clock(65) + " / " + clock(1800));
        }
        return bad;
    }
}
