package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.quest.rewards.TPSReward;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.KiSurgeService;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.PrologueState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * First contact with DragonMineZ - one small lesson per prologue step, each checked against the
 * mod's own values (power release, ki, surge charge, flight) and shown on the lesson tracker.
 *
 * <p>Lessons that need a partner hand their progress to the dojo spar while a partner is there.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
final class FirstClearance {

    record Lesson(String name, String key, int total, DojoSpar.Phase phase) {
        /**
         * Texts are looked up by name. check() reports any of these keys without text.
         */
        String title()   { return "gui.dmzsparking.lesson.title." + name; }
        String action()  { return "gui.dmzsparking.lesson.action." + name; }
        String success() { return "gui.dmzsparking.lesson.success." + name; }
    }

    static final String KEY_CHARGE     = "key.dragonminez.ki_charge";
    static final String KEY_SECOND     = "key.dragonminez.second_function_key";
    static final String KEY_BLOCK      = "key.dragonminez.block_key";
    static final String KEY_DASH       = "key.dragonminez.dash_key";
    static final String KEY_LOCK       = "key.dragonminez.lock_on";
    static final String KEY_FLY        = "key.dragonminez.fly_key";
    static final String KEY_STATS      = "key.dragonminez.stats_menu";
    static final String KEY_USE        = "key.use";

    /**
     * The release lesson's goal, in percent of power release. It is also the number of the
     * lesson's segments.
     */
    static final int RELEASE_GOAL = 10;

    /** Power release needed before the landing lesson counts. */
    static final int FLIGHT_RELEASE = 5;

    /** Surge charge (in %) at a full bar from which the let-go hint is given. */
    static final float SURGE_HINT = 50f;

    /** Surge charge (in %) at a full bar at which the charge is cut before it bursts. */
    static final float SURGE_CUT = 85f;

    /** How long (in game ticks) a lesson's success line keeps the tracker. */
    static final long SUCCESS_TICKS = 30;

    static Lesson of(SaiyanPrologue.Step step) {
        // A null step, and any step not listed, has no lesson. tick then clears the tracker.
        if (step == null) return null;
        return switch (step) {
            // A total of 0 means the lesson has no progress segments.
            case AUSBILDER       -> new Lesson("report", "", 0, null);
            case FREISETZEN      -> new Lesson("release", KEY_CHARGE, RELEASE_GOAL, null);
            // Two keys joined by "|" stand for a pair of inputs shown together.
            case KISCHUSS        -> new Lesson("shot", KEY_SECOND + "|" + KEY_USE, 1, DojoSpar.Phase.BLAST);
            case AUFLADEN        -> new Lesson("recharge", KEY_CHARGE, 1, DojoSpar.Phase.WAIT);
            case TREFFER         -> new Lesson("strike", KEY_LOCK, 3, DojoSpar.Phase.STRIKE);
            case BLOCKEN         -> new Lesson("guard", KEY_BLOCK, 2, DojoSpar.Phase.BLOCK);
            case AUSWEICHEN      -> new Lesson("dodge", KEY_DASH, 1, DojoSpar.Phase.EVADE);
            case DISTANZ         -> new Lesson("blast", KEY_SECOND + "|" + KEY_USE, 1, DojoSpar.Phase.BLAST);
            case LANDUNG         -> new Lesson("landing", KEY_FLY, 1, DojoSpar.Phase.WAIT);
            // Six segments: four hits, one block and one dodge, matching missing().
            case UEBUNGSKAMPF    -> new Lesson("spar", "", 6, DojoSpar.Phase.FREE);
            case FORTSCHRITT     -> new Lesson("progress", KEY_STATS, 0, null);
            default              -> null;
        };
    }

    /** Whether this lesson needs a sparring partner. */
    static boolean needsPartner(Lesson lesson) {
        // WAIT lessons, recharge and landing, carry a phase but need no partner. A null lesson or
        // phase never needs one either.
        return lesson != null && lesson.phase() != null && lesson.phase() != DojoSpar.Phase.WAIT;
    }

    /** The instructor's fitting line, built from the keys' own names. */
    static Component line(Lesson lesson) {
        return Component.m_237110_("prologue.dmzsparking.vegeta.lesson." + lesson.name(), keys(lesson));
    }

    static Object[] keys(Lesson lesson) {
        return switch (lesson.name()) {
            case "release", "recharge" -> new Object[] { Component.m_237117_(KEY_CHARGE) };
            case "shot"                -> new Object[] { Component.m_237117_(KEY_SECOND), Component.m_237117_(KEY_USE) };
            case "strike"              -> new Object[] { Component.m_237117_(KEY_LOCK) };
            case "guard"               -> new Object[] { Component.m_237117_(KEY_BLOCK) };
            case "dodge"               -> new Object[] { Component.m_237117_(KEY_DASH) };
            // The blast line names the lock-on key first. This order must match the arguments its
            // translation expects.
            case "blast"               -> new Object[] { Component.m_237117_(KEY_LOCK),
                                                         Component.m_237117_(KEY_SECOND),
                                                         Component.m_237117_(KEY_USE) };
            case "report"              -> new Object[0];
            case "landing"             -> new Object[] { Component.m_237117_(KEY_FLY) };
            case "spar"                -> new Object[0];
            case "progress"            -> new Object[] { Component.m_237117_(KEY_STATS) };
            default                    -> new Object[0];
        };
    }

    /**
     * What one shot costs: 2% of the maximum ki plus a tenth of the configured baseline form drain.
     */
    static int shotCost(float maxKi, int baselineFormDrain) {
        // The result is truncated toward zero. With 20 max ki and a drain of 80: 0.4 + 8 = 8.4, so
        // 8. With 100 max ki: 2 + 8 = 10.
        return (int) (maxKi * 0.02f + baselineFormDrain * 0.1f);
    }

    enum Recharge { CHARGE, FULL, HINT, CUT, DONE }

    /**
     * Where this moment of the recharge stands. Full means the whole units of the maximum are
     * reached.
     *
     * <ol>
     *   <li>charging at a full bar: FULL</li>
     *   <li>the surge at {@link #SURGE_HINT}: HINT, he is told to let go</li>
     *   <li>the surge at {@link #SURGE_CUT}: CUT, the charge is interrupted</li>
     *   <li>let go after a full bar: DONE</li>
     * </ol>
     */
    static Recharge recharge(boolean charging, float current, float max, float surge, boolean sawFull) {
        // A maximum below one unit is never full. Otherwise full means the current ki has reached
        // the whole units of the maximum: with a maximum of 28.9, 28 counts as full and 27.75 does
        // not.
        boolean full = max >= 1f && current >= (float) Math.floor(max);
        if (charging && full) {
            // CUT is tested before HINT because its threshold is higher. Swapping the tests would
            // make every surge from 50 % upward return HINT, so the charge would never be cut.
            return surge >= SURGE_CUT ? Recharge.CUT : surge >= SURGE_HINT ? Recharge.HINT : Recharge.FULL;
        }
        // Letting go only passes after a full bar was seen. Letting go earlier, or not charging at
        // all, stays CHARGE.
        return (!charging && sawFull) ? Recharge.DONE : Recharge.CHARGE;
    }

    /**
     * Landed: he has flown, is back on the ground, no longer flying, and stands on the flight mark.
     */
    static boolean landed(net.minecraft.core.BlockPos mark, double x, double y, double z,
                          boolean onGround, boolean flying, boolean flew) {
        // Requiring a past flight keeps a player who simply walks onto the mark from passing.
        return flew && onGround && !flying && ClearanceGround.onFlightMark(mark, x, y, z);
    }

    /** Landed on the default flight mark. */
    static boolean landed(double x, double y, double z, boolean onGround, boolean flying, boolean flew) {
        return landed(ClearanceGround.FLIGHT_MARK, x, y, z, onGround, flying, flew);
    }

    /**
     * Whether a blow was a ki blow: caused by the player, delivered directly by a ki projectile.
     */
    static boolean kiHit(net.minecraft.world.entity.Entity cause,
                         net.minecraft.world.entity.Entity direct, ServerPlayer player) {
        // The player must be the cause itself, and the direct entity a ki projectile.
        return cause == player && direct instanceof com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
    }

    private static final Map<UUID, Boolean> SAW_FULL = new ConcurrentHashMap<>();
    private static final Map<UUID, Boolean> HINTED = new ConcurrentHashMap<>();
    private static final Map<UUID, LessonHud.State> SENT = new ConcurrentHashMap<>();
    /** Game time until which a lesson's success line stays on the tracker. */
    private static final Map<UUID, Long> SUCCESS_UNTIL = new ConcurrentHashMap<>();
    private static final Map<UUID, LessonHud.State> MISSED = new ConcurrentHashMap<>();
    /** Who has flown during the landing lesson: only then does touching down count. */
    private static final java.util.Set<UUID> FLEW = ConcurrentHashMap.newKeySet();

    /** Dimensions whose old ki target was already retired. */
    private static final java.util.Set<String> TARGET_GONE = ConcurrentHashMap.newKeySet();

    /** Tag of the old ki target figure. */
    static final String TARGET_TAG = "dmzsparking.saiyan_prologue.target";

    /**
     * Once per dimension, as soon as its chunk is loaded: remove the old ki target figures around
     * {@link ClearanceGround#TARGET_AT}.
     */
    static void retireTarget(net.minecraft.server.level.ServerLevel level) {
        String dimension = level.m_46472_().m_135782_().toString();
        net.minecraft.world.phys.Vec3 foot = ClearanceGround.TARGET_AT;
        // The chunk is taken from the target's block coordinates with floor division. This keeps
        // negative coordinates in the right chunk: -370.5 becomes -371, which is chunk -24.
        long chunk = net.minecraft.world.level.ChunkPos.m_45589_(
                Math.floorDiv((int) Math.floor(foot.f_82479_), 16),
                Math.floorDiv((int) Math.floor(foot.f_82481_), 16));
        // The dimension is only marked once the target's chunk is loaded. Until then this retries
        // on every tick; after that it returns at once for that dimension.
        if (TARGET_GONE.contains(dimension) || !level.m_143319_(chunk)) return;
        // The dimension is marked before the figures are removed, so the removal runs at most once
        // per dimension for as long as the server runs.
        TARGET_GONE.add(dimension);

        for (SchoolFigure old : level.m_6443_(
                SchoolFigure.class,
                new net.minecraft.world.phys.AABB(foot, foot).m_82400_(8),
                f -> f.m_19880_().contains(TARGET_TAG))) {
            old.m_146870_();
            DMZSparking.LOGGER.info("[Prologue] the old ki target at {} was taken away (the partner takes the shot now).",
                    old.m_20183_().m_123344_());
        }
    }

    /** Grant the configured TP per hit (2 if unset) through the mod's own reward and sync the stats. */
    static void hitTp(net.minecraft.server.level.ServerPlayer player) {
        int tp;
        try {
            Integer per = com.dragonminez.common.config.ConfigManager
                    .getServerConfig().getGameplay().getTpPerHit();
            // A missing setting falls back to 2 TP. A value of zero or less grants nothing.
            tp = per == null ? 2 : per;
        } catch (RuntimeException ignored) {
            // A config that cannot be read also falls back to 2 TP.
            tp = 2;
        }
        if (tp > 0) {
            TPSReward tps = new TPSReward(tp);
            tps.giveReward(player);
            com.dragonminez.common.network.NetworkHandler.sendToTrackingEntityAndSelf(
                    new com.dragonminez.common.network.S2C.StatsSyncS2C(player), player);
        }
    }

    /**
     * Attacks on the prologue's figures by a player whose prologue still runs are cancelled.
     */
    @net.minecraftforge.eventbus.api.SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGH)
    public static void onFigureAttacked(net.minecraftforge.event.entity.living.LivingAttackEvent event) {
        if (!event.getEntity().m_19880_().contains("dmzsparking.saiyan_prologue")) return;
        // The attack is only cancelled when the source entity is a server player whose prologue
        // still runs. Everything else hitting the figure passes through.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || !SaiyanPrologue.runs(player)) return;
        event.setCanceled(true);
    }

    private FirstClearance() {}

    /**
     * Recompute where this player stands in the current lesson and update the tracker.
     */
    static void tick(ServerPlayer player, SaiyanPrologue.Step step) {
        Lesson lesson = of(step);
        // A step without a lesson clears the tracker.
        if (lesson == null) { clear(player); return; }

        retireTarget(player.m_284548_());

        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        String action = lesson.action();
        int done = 0;
        switch (step) {
            case FREISETZEN -> {
                // Without stats the release counts as 0. The bar is capped at the goal.
                int release = stats == null ? 0 : stats.getResources().getPowerRelease();
                done = Math.min(release, RELEASE_GOAL);
                if (release >= RELEASE_GOAL) { pass(player, step, lesson, "power release at " + release + " %"); return; }
            }
            case KISCHUSS -> {
                // A break leaves the switch and shows the current action. The checks go in order:
                // partner, empty main hand, enough ki for one shot.
                if (!DojoSpar.inSpar(player)) { action = "gui.dmzsparking.lesson.action.partner"; break; }
                if (!player.m_21120_(InteractionHand.MAIN_HAND).m_41619_()) {
                    action = "gui.dmzsparking.lesson.action.shot_hand"; break;
                }
                // Without stats the ki check is skipped.
                if (stats != null && stats.getResources().getCurrentEnergy() < shotCost(stats.getMaxEnergy(), formDrain())) {
                    action = "gui.dmzsparking.lesson.action.shot_charge"; break;
                }
            }
            case AUFLADEN -> {
                // once hinted, the tracker asks him to let go
                if (HINTED.containsKey(player.m_20148_())) action = "gui.dmzsparking.lesson.action.recharge_letgo";
            }
            case LANDUNG -> {
                // this player's flight mark
                net.minecraft.core.BlockPos mark = com.nornelio.dmzsparking.origin.ClearanceGround
                        .markOf(PrologueState.record(player));
                com.nornelio.dmzsparking.origin.ClearanceGround.reportFlightMark(player.m_284548_(), mark);
                // Flying is read from the mod's fly skill being active.
                boolean flying = stats != null && stats.getSkills().isSkillActive("fly");
                // A flight is remembered before the power-release check. A player who flew with
                // too little release still counts as having flown.
                if (flying) FLEW.add(player.m_20148_());
                // flying needs some power release first
                if (stats != null && stats.getResources().getPowerRelease() < FLIGHT_RELEASE) {
                    action = "gui.dmzsparking.lesson.action.landing_charge"; break;
                }
                if (landed(mark, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        player.m_20096_(), flying, FLEW.contains(player.m_20148_()))) {
                    pass(player, step, lesson, "landed on the flight mark at " + player.m_20183_().m_123344_());
                    return;
                }
            }
            default -> {
                // Lessons without a partner phase, and those with WAIT, show their own action
                // unchanged.
                if (!needsPartner(lesson)) break;
                // While sparring, progress belongs to the dojo spar and nothing is shown from
                // here. A stale missed-spar state is dropped so it cannot return after this spar.
                if (DojoSpar.inSpar(player)) {
                    MISSED.remove(player.m_20148_());
                    DojoSpar.progress(player);
                    return;
                }
                // without a partner the tracker asks for one, or shows what the last free spar missed
                LessonHud.State missed = step == SaiyanPrologue.Step.UEBUNGSKAMPF
                        ? MISSED.get(player.m_20148_()) : null;
                // Only the free spar keeps what was missed; every other partner lesson simply asks
                // for a partner.
                if (missed != null) { show(player, missed); return; }
                action = "gui.dmzsparking.lesson.action.partner";
            }
        }
        // Where the action sends him to the instructor, the use key takes the place of the
        // lesson's key.
        show(player, new LessonHud.State(true, lesson.title(), action,
                talksToInstructor(action) ? KEY_USE : lesson.key(),
                done, lesson.total(), false));
    }

    /**
     * Actions that send him to the instructor show the use key instead of the lesson's key.
     */
    static boolean talksToInstructor(String action) {
        // This covers the partner request and every free-spar missing part.
        return action.endsWith(".partner") || action.startsWith("gui.dmzsparking.lesson.action.spar_");
    }

    /**
     * Watches the recharge lesson: a full bar held too long first gets a hint, then the charge is
     * cut; letting go after a full bar passes the lesson.
     */
    @SubscribeEvent
    public static void onRechargeTick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        // This runs once per tick, at its end, and only on the server side.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        // Only the recharge step on this prologue is watched. Any other step leaves the recharge
        // maps untouched.
        if (!SaiyanPrologue.onVegeta(player) || SaiyanPrologue.step(player) != SaiyanPrologue.Step.AUFLADEN) return;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) return;

        UUID id = player.m_20148_();
        float current = stats.getResources().getCurrentEnergy();
        float max = stats.getMaxEnergy();
        float surge = stats.getResources().getSurgeCharge();
        switch (recharge(stats.getStatus().isChargingKi(), current, max, surge, SAW_FULL.getOrDefault(id, false))) {
            // Reaching a full bar is remembered, so that letting go afterwards counts as DONE even
            // when the bar has dropped since.
            case FULL -> SAW_FULL.put(id, true);
            case HINT -> {
                // A hint implies a full bar, so it is remembered here too.
                SAW_FULL.put(id, true);
                // putIfAbsent lets the hint be spoken once. It stays given until the lesson passes
                // or the player logs out.
                if (HINTED.putIfAbsent(id, true) == null) {
                    SaiyanPrologue.say(player, "lesson.recharge_letgo");
                    DMZSparking.LOGGER.info("[Prologue] {}: held at a full bar - surge at {} %, the hint is given.",
                            SaiyanPrologue.name(player), Math.round(surge));
                }
            }
            case CUT -> {
                // interrupt the charge before the surge bursts
                KiSurgeService.interruptCharge(player, stats);
                DMZSparking.LOGGER.info("[Prologue] {}: the charge was cut at surge {} % - no burst.",
                        SaiyanPrologue.name(player), Math.round(surge));
                pass(player, SaiyanPrologue.Step.AUFLADEN, of(SaiyanPrologue.Step.AUFLADEN),
                        "the bar full, the charge cut before the surge");
            }
            case DONE -> pass(player, SaiyanPrologue.Step.AUFLADEN, of(SaiyanPrologue.Step.AUFLADEN),
                    "the bar full and let go");
            default -> {}
        }
    }

    /** The baseline form drain from the combat config - 80 if unset or not loaded. */
    static int formDrain() {
        try {
            Integer d = com.dragonminez.common.config.ConfigManager.getCombatConfig().getBaselineFormDrain();
            // A missing setting falls back to a drain of 80.
            return d == null ? 80 : d;
        } catch (RuntimeException notLoaded) {
            return 80;
        }
    }

    static void pass(ServerPlayer player, SaiyanPrologue.Step step, Lesson lesson, String why) {
        // Only the current step can be passed. A late or repeated trigger for a step already left
        // does nothing, so it cannot advance the prologue a second time.
        if (SaiyanPrologue.step(player) != step) return; // not the current step any more
        // The per-lesson state is dropped so the next lesson starts with no full bar, hint, missed
        // spar or flight carried over.
        SAW_FULL.remove(player.m_20148_());
        HINTED.remove(player.m_20148_());
        MISSED.remove(player.m_20148_());
        FLEW.remove(player.m_20148_());
        // The success line is flashed before advancing. The hold it sets keeps whatever the next
        // step shows from replacing it at once.
        if (lesson != null) flash(player, lesson);
        SaiyanPrologue.advance(player, step, why);
    }

    /** Flash the lesson's success line with a full bar. */
    static void flash(ServerPlayer player, Lesson lesson) {
        flash(player, new LessonHud.State(true, lesson.title(), lesson.success(),
                lesson.key(), lesson.total(), lesson.total(), true));
    }

    static void flash(ServerPlayer player, LessonHud.State state) {
        // SENT is written here as well, so a later show with the same state is not sent again.
        SENT.put(player.m_20148_(), state);
        LessonHud.show(player, state);
        // The tracker is held for SUCCESS_TICKS after now. Flashed at game time 1000, other states
        // are dropped until 1030.
        SUCCESS_UNTIL.put(player.m_20148_(), player.m_284548_().m_46467_() + SUCCESS_TICKS);
    }

    /**
     * The first part of the free spar that is still missing, read off the numbers.
     *
     * @return {@code {action suffix, key}}, or null when nothing is missing
     */
    static String[] missing(int hits, int blockedHits, int evadedHits) {
        // The parts are checked in a fixed order; only the first one missing is returned.
        if (hits < 4) return new String[] { "spar_hits", KEY_LOCK };
        if (blockedHits < 1) return new String[] { "spar_block", KEY_BLOCK };
        if (evadedHits < 1) return new String[] { "spar_dodge", KEY_DASH };
        return null;
    }

    /**
     * Tell him what the free spar still lacked when it ran out, and keep it on the tracker.
     */
    static void missed(ServerPlayer player, int hits, int blockedHits, int evadedHits) {
        String[] first = missing(hits, blockedHits, evadedHits);
        // When nothing is missing, no message is sent and the stored missed state is left
        // unchanged.
        if (first == null) return;
        // name every missing part
        net.minecraft.network.chat.MutableComponent parts = Component.m_237119_();
        if (hits < 4) {
            parts.m_7220_(Component.m_237110_("prologue.dmzsparking.vegeta.lesson.missed.hits",
                    hits, 4)).m_130946_(" ");
        }
        if (blockedHits < 1) {
            parts.m_7220_(Component.m_237110_("prologue.dmzsparking.vegeta.lesson.missed.block",
                    Component.m_237117_(KEY_BLOCK))).m_130946_(" ");
        }
        if (evadedHits < 1) {
            parts.m_7220_(Component.m_237110_("prologue.dmzsparking.vegeta.lesson.missed.dodge",
                    Component.m_237117_(KEY_DASH))).m_130946_(" ");
        }
        SaiyanPrologue.show(player, Component.m_237110_("prologue.dmzsparking.vegeta.lesson.missed", parts));

        // kept so the tracker shows it until the next spar starts
        Lesson lesson = of(SaiyanPrologue.Step.UEBUNGSKAMPF);
        // Each part is capped, so surplus hits cannot fill another part's segments. With 2 hits, 1
        // block and 0 dodges the bar shows 3 of 6.
        int done = Math.min(hits, 4) + Math.min(blockedHits, 1) + Math.min(evadedHits, 1);
        LessonHud.State state = new LessonHud.State(true, lesson.title(),
                "gui.dmzsparking.lesson.action." + first[0], KEY_USE, done, lesson.total(), false);
        // The state is stored so that tick keeps showing it while no partner is there.
        MISSED.put(player.m_20148_(), state);
        show(player, state);
    }

    /**
     * Show the partner lesson's progress on the tracker; "done" is the part that is done.
     */
    static void partnerProgress(ServerPlayer player, SaiyanPrologue.Step step, int done) {
        Lesson lesson = of(step);
        if (lesson == null) return;
        show(player, new LessonHud.State(true, lesson.title(), lesson.action(),
                lesson.key(), Math.min(done, lesson.total()), lesson.total(), false));
    }

    /**
     * Show a tracker state - unless a success line is still showing. Only a changed state is sent.
     */
    static void show(ServerPlayer player, LessonHud.State state) {
        UUID id = player.m_20148_();
        Long until = SUCCESS_UNTIL.get(id);
        if (until != null) {
            // While the success line's hold has not yet run out, every other state is dropped, not
            // queued.
            if (player.m_284548_().m_46467_() < until) return;
            SUCCESS_UNTIL.remove(id);
        }
        // States are compared by value; only a state that differs from the last one sent goes out.
        if (!state.equals(SENT.get(id))) {
            SENT.put(id, state);
            LessonHud.show(player, state);
        }
    }

    static void clear(ServerPlayer player) {
        // Only a tracker that was actually sent is cleared on the client. The per-lesson maps are
        // left as they are.
        if (SENT.remove(player.m_20148_()) != null) {
            SUCCESS_UNTIL.remove(player.m_20148_());
            LessonHud.clear(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // All per-player state is dropped on logout. The set of retired target dimensions is not
        // per player and stays.
        UUID id = event.getEntity().m_20148_();
        SAW_FULL.remove(id);
        HINTED.remove(id);
        SENT.remove(id);
        SUCCESS_UNTIL.remove(id);
        MISSED.remove(id);
        FLEW.remove(id);
    }

    /**
     * Self-check of the lessons' numbers and texts.
     *
     * @param keys every translation key the mod itself defines
     */
    static List<String> check(Set<String> keys) {
        List<String> wrong = new ArrayList<>(ClearanceGround.check());

        // The shot's cost with DragonMineZ' default form drain.
        if (shotCost(20f, 80) != 8 || shotCost(20f, 80) > 20 || shotCost(100f, 80) != 10) {
            wrong.add("the ki shot's cost is not DragonMineZ' (8 of a new character's 20)");
        }
        // The recharge: fills, passes when let go, hints and cuts on the surge. Full = the whole
        // units that fit.
        if (recharge(true, 10f, 20f, 0f, false) != Recharge.CHARGE
                || recharge(true, 20f, 20f, 0f, false) != Recharge.FULL
                || recharge(false, 20f, 20f, 0f, true) != Recharge.DONE
                || recharge(false, 20f, 20f, 0f, false) != Recharge.CHARGE
                || recharge(true, 20f, 20f, SURGE_HINT, true) != Recharge.HINT
                || recharge(true, 20f, 20f, SURGE_CUT, true) != Recharge.CUT
                || recharge(false, 12f, 20f, 0f, true) != Recharge.DONE
                || recharge(true, 5f, 0f, 0f, false) != Recharge.CHARGE
                // a fractional maximum counts as full at its whole units
                || recharge(true, 28f, 28.9f, 0f, false) != Recharge.FULL
                || recharge(true, 27.75f, 28.9f, 0f, false) != Recharge.CHARGE
                // a maximum below one unit never counts as full
                || recharge(true, 0f, 0.5f, 0f, false) != Recharge.CHARGE) {
            wrong.add("the recharge does not end at a full bar let go, or lets DragonMineZ' surge reach its burst");
        }
        // Landed = on the ground, on the mark, not in flight, and only after a flight.
        net.minecraft.core.BlockPos m = ClearanceGround.FLIGHT_MARK;
        // The centre of the mark's block, at its top face.
        double mx = m.m_123341_() + 0.5, my = m.m_123342_(), mz = m.m_123343_() + 0.5;
        if (!landed(mx, my, mz, true, false, /*flew*/true)
                || landed(mx, my, mz, false, false, true)      // in the air
                || landed(mx, my, mz, true, true, true)        // flight still active
                || landed(mx, my, mz, true, false, false)      // never flew
                || landed(-370.5, 79, 252.5, true, false, true)) { // off the mark
            wrong.add("the landing counts in flight, in the air, on foot or off the mark");
        }

        for (SaiyanPrologue.Step step : SaiyanPrologue.Step.values()) {
            Lesson l = of(step);
            if (l == null) continue;
            for (String key : new String[] { l.title(), l.action(), l.success(), "prologue.dmzsparking.vegeta.lesson." + l.name() }) {
                if (!keys.contains(key)) wrong.add("no text for " + key);
            }
            // The tracker has only so many segments.
            if (l.total() > 16) wrong.add("lesson " + l.name() + " has more segments than the tracker shows");
        }
        for (String key : new String[] {
                "gui.dmzsparking.lesson.action.shot_hand", "gui.dmzsparking.lesson.action.shot_charge",
                "gui.dmzsparking.lesson.action.recharge_letgo", "gui.dmzsparking.lesson.action.landing_charge",
                "gui.dmzsparking.lesson.action.partner", "prologue.dmzsparking.vegeta.lesson.recharge_letgo",
                "prologue.dmzsparking.vegeta.target" }) {
            if (!keys.contains(key)) wrong.add("no text for " + key);
        }
        // The missing part is named in order: hits, block, dodge.
        if (missing(4, 1, 1) != null
                || !"spar_hits".equals(missing(0, 0, 0)[0])
                || !"spar_block".equals(missing(4, 0, 0)[0])
                || !"spar_dodge".equals(missing(4, 1, 0)[0])) {
            wrong.add("the free spar's missing part is not named when it ran out");
        }
        for (String key : new String[] { "gui.dmzsparking.lesson.action.spar_hits",
                "gui.dmzsparking.lesson.action.spar_block", "gui.dmzsparking.lesson.action.spar_dodge" }) {
            if (!keys.contains(key)) wrong.add("no text for " + key);
        }
        // Where he is to talk to the instructor, the tracker shows no lesson key.
        if (!talksToInstructor("gui.dmzsparking.lesson.action.partner")
                || !talksToInstructor("gui.dmzsparking.lesson.action.spar_block")
                || talksToInstructor("gui.dmzsparking.lesson.action.shot_hand")) {
            wrong.add("the tracker would show a lesson's key where he is to talk to the instructor");
        }
        // The partner is asked for - and only where a partner lesson runs, not where one does not.
        if (needsPartner(of(SaiyanPrologue.Step.LANDUNG))
                || !needsPartner(of(SaiyanPrologue.Step.UEBUNGSKAMPF))
                || !needsPartner(of(SaiyanPrologue.Step.KISCHUSS))) {
            wrong.add("the partner is asked for where no partner lesson runs, or not where one does");
        }

        wrong.addAll(StartTraining.check(keys));
        return wrong;
    }
}
