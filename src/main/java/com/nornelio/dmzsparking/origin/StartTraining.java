package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.KiSurgeService;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.living.SaiyanLook;
import com.nornelio.dmzsparking.story.Present;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The start training: the first clearance's lessons run one after another as
 * drills, with a training partner stepping in for the sparring lessons. The
 * count of passed drills is kept in the host's tag.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class StartTraining {

    /** The tag field holding the number of passed drills. */
    static final String FIELD = "grundtraining";

    /** The drills in their order &#8212; the first clearance's lessons. */
    static final List<SaiyanPrologue.Step> DRILLS = List.of(
            SaiyanPrologue.Step.FREISETZEN, SaiyanPrologue.Step.KISCHUSS,
            SaiyanPrologue.Step.AUFLADEN, SaiyanPrologue.Step.TREFFER,
            SaiyanPrologue.Step.BLOCKEN, SaiyanPrologue.Step.AUSWEICHEN,
            SaiyanPrologue.Step.DISTANZ, SaiyanPrologue.Step.LANDUNG,
            SaiyanPrologue.Step.UEBUNGSKAMPF);

    // five seconds between two attempts to bring in a partner.
    static final long RETRY_TICKS = 100L;

    // how far (horizontally) from the host's place a partner may still appear.
    static final double PLACE_REACH = 20.0;

    /** Who runs the training: the tag with the count, the teacher, the partner's race, the place and the speaker. */
    record Host(CompoundTag holder, Component teacher, String race, Vec3 place, Entity speaker) {}

    /**
     * A player has an entry here only while a drill is running. run() puts it on every call and
     * removes it once when the training's part ends. The tick handler skips all work while this is
     * empty.
     */
    private static final Map<UUID, Host> HOSTS = new ConcurrentHashMap<>();
    /** The drill count last announced, so each drill is entered only once. */
    private static final Map<UUID, Integer> SAID = new ConcurrentHashMap<>();
    /** The earliest world tick at which the next partner may step in. */
    private static final Map<UUID, Long> NEXT_PARTNER = new ConcurrentHashMap<>();
    /** Who has seen the bar full in the recharge drill. */
    private static final Set<UUID> HINTED = ConcurrentHashMap.newKeySet();
    /** Who saw the full bar, as reported to the recharge check. */
    private static final Map<UUID, Boolean> SAW_FULL = new ConcurrentHashMap<>();
    /** Who has flown during the landing drill. */
    private static final Set<UUID> FLEW = ConcurrentHashMap.newKeySet();

    /**
     * Who has just passed a drill, and when (world ticks): the end of the
     * training is held back for 30 ticks so the pass can still be shown.
     */
    private static final Map<UUID, Long> PASSED_AT = new ConcurrentHashMap<>();

    private StartTraining() {}

    /** How many drills are passed; a missing or negative count is 0. */
    static int passed(CompoundTag holder) {
        // A null holder reads as 0 too.
        return holder == null ? 0 : Math.max(0, holder.m_128451_(FIELD));
    }

    /** The current drill, or {@code null} once the training is clear. */
    static SaiyanPrologue.Step drill(int passed) {
        // A negative count reads as the first drill: drill(-3) is FREISETZEN. A count of
        // DRILLS.size() (9) or more gives null.
        return passed < DRILLS.size() ? DRILLS.get(Math.max(0, passed)) : null;
    }

    /** Whether every drill up to and including {@code last} is passed. */
    static boolean doneUpTo(int passed, SaiyanPrologue.Step last) {
        // The count is compared with the index of the last drill. For FREISETZEN (index 0), a
        // count of 1 is done and 0 is not. A step missing from DRILLS has index -1, so any
        // non-negative count reads as done.
        return passed > DRILLS.indexOf(last);
    }

    /** Whether the whole start training is passed. */
    public static boolean done(CompoundTag holder) {
        return passed(holder) >= DRILLS.size();
    }

    /** The landing counts once the player has flown and now stands on the ground without flying. */
    static boolean landed(boolean onGround, boolean flying, boolean flew) {
        return flew && onGround && !flying;
    }

    /** The HUD title key of a lesson. */
    static String title(FirstClearance.Lesson lesson) {
        return "gui.dmzsparking.lesson.drill.title." + lesson.name();
    }

    /** The HUD action key: the shot and landing have their own, the rest reuse the lesson's. */
    static String action(FirstClearance.Lesson lesson) {
        // Only the shot and landing have keys of their own. Every other lesson falls back to
        // lesson.action().
        return switch (lesson.name()) {
            case "shot", "landing" -> "gui.dmzsparking.lesson.drill.action." + lesson.name();
            default -> lesson.action();
        };
    }

    /** Runs the current drill; returns {@code true} once every drill up to {@code last} is passed. */
    static boolean run(ServerPlayer player, Host host, SaiyanPrologue.Step last) {
        UUID id = player.m_20148_();
        int passed = passed(host.holder());
        // From here on, every call returns true.
        if (doneUpTo(passed, last)) {
            // hold the end back briefly after the last pass so it can be shown.
            Long cleared = PASSED_AT.get(id);
            // Example: a pass at world tick 1000 keeps returning false until tick 1030.
            if (cleared != null && player.m_284548_().m_46467_() < cleared + 30L) {
                return false;
            }
            PASSED_AT.remove(id);
            // remove() returns non-null only the first time, so the spar is ended and the
            // clearance cleared once, even though later calls return true again.
            if (HOSTS.remove(id) != null) {
                DojoSpar.end(player.m_20194_(), id, "the start training's part is done");
                FirstClearance.clear(player);
            }
            return true;
        }
        // This must be stored before the switch, because pass() and current() find the host only
        // through HOSTS.
        HOSTS.put(id, host);
        SaiyanPrologue.Step step = drill(passed);
        FirstClearance.Lesson lesson = FirstClearance.of(step);
        // a new drill count: enter the drill once.
        if (!Integer.valueOf(passed).equals(SAID.put(id, passed))) {
            enter(player, host, step, lesson);
        }
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        String action = action(lesson);
        int done = 0;
        boolean sparring = DojoSpar.inSpar(player);
        // The spar's phase is set again on every call while sparring, to match the current lesson.
        if (sparring && lesson.phase() != null) {
            DojoSpar.setPhase(player, lesson.phase());
        }
        switch (step) {
            case FREISETZEN -> {
                int release = stats == null ? 0 : stats.getResources().getPowerRelease();
                // The HUD progress is capped at 10, matching the pass threshold.
                done = Math.min(release, 10);
                if (release >= 10) {
                    pass(player, step, "power release at " + release + " %");
                    // Returning here skips the ordinary HUD update below, so this tick's success
                    // flash from pass() is not overwritten.
                    return false;
                }
            }
            case KISCHUSS -> {
                // Outside a spar, this drill needs a partner first. break still reaches the HUD
                // update.
                if (!sparring) { action = partner(player, host, lesson); break; }
                // the shot needs an empty main hand and enough energy.
                if (!player.m_21120_(InteractionHand.MAIN_HAND).m_41619_()) {
                    action = "gui.dmzsparking.lesson.action.shot_hand";
                    break;
                }
                if (stats != null && stats.getResources().getCurrentEnergy()
                        < FirstClearance.shotCost(stats.getMaxEnergy(), FirstClearance.formDrain())) {
                    action = "gui.dmzsparking.lesson.action.shot_charge";
                }
            }
            // the pass itself is detected in onRechargeTick.
            case AUFLADEN -> {
                // After the full-bar hint has been given, the HUD asks the player to let go.
                if (HINTED.contains(id)) action = "gui.dmzsparking.lesson.action.recharge_letgo";
            }
            case LANDUNG -> {
                // A flight is remembered in FLEW until the drill passes, so a landing on any later
                // tick still counts.
                boolean flying = stats != null && stats.getSkills().isSkillActive("fly");
                if (flying) FLEW.add(id);
                // flying needs a power release of at least 5 %.
                if (stats != null && stats.getResources().getPowerRelease() < 5) {
                    action = "gui.dmzsparking.lesson.action.landing_charge";
                    break;
                }
                // A landing without an earlier flight does not count, because landed() requires
                // FLEW.
                if (landed(player.m_20096_(), flying, FLEW.contains(id))) {
                    pass(player, step, "flew and landed at " + player.m_20183_().m_123344_());
                    return false;
                }
            }
            default -> {
                // The remaining drills (TREFFER, BLOCKEN, AUSWEICHEN, DISTANZ, UEBUNGSKAMPF) all
                // need a partner. While sparring they return before the HUD update.
                if (!sparring) { action = partner(player, host, lesson); break; }
                // the spar's own detectors report the pass.
                DojoSpar.progress(player);
                return false;
            }
        }
        // Only the release drill fills `done`. The other drills that reach this point show 0.
        FirstClearance.show(player, new LessonHud.State(true, title(lesson), action, lesson.key(),
                done, lesson.total(), false));
        return false;
    }

    /** A fresh drill begins: the skills it needs are granted and the teacher announces it. */
    private static void enter(ServerPlayer player, Host host, SaiyanPrologue.Step step,
                FirstClearance.Lesson lesson) {
        // Skills are granted when a drill is entered, not when it is passed.
        if (step == SaiyanPrologue.Step.FREISETZEN) {
            SaiyanPrologue.earn(player, "kicontrol", 1, "the start training begins");
        }
        // This compares enum declaration order, so TREFFER and every step declared after it grant
        // kisense. Reordering Step changes which drills do.
        if (step.ordinal() >= SaiyanPrologue.Step.TREFFER.ordinal()) {
            SaiyanPrologue.earn(player, "kisense", 1, "the start training's lock-on lessons");
        }
        if (step == SaiyanPrologue.Step.LANDUNG) {
            SaiyanPrologue.earn(player, "fly", 1, "the start training's flight lesson");
        }
        Present.line(player, host.speaker(), host.teacher(), Component.m_237110_(
                "prologue.dmzsparking.training.lesson." + lesson.name(), FirstClearance.keys(lesson)));
        DMZSparking.LOGGER.info("[Prologue] {}: start training lesson {} ({} of {}) begins.",
                name(player), lesson.name(), DRILLS.indexOf(step) + 1, DRILLS.size());
    }

    /**
     * Brings in a training partner when the player is near the host's place,
     * on the ground and not held by a dialogue; returns the HUD action key.
     */
    private static String partner(ServerPlayer player, Host host, FirstClearance.Lesson lesson) {
        UUID id = player.m_20148_();
        long now = player.m_284548_().m_46467_();
        // horizontal() returns the squared distance, so it is compared with the squared reach: 20
        // blocks gives 400. A null place skips this check.
        if (host.place() != null && horizontal(player.m_20182_(), host.place()) > PLACE_REACH * PLACE_REACH) {
            return "gui.dmzsparking.lesson.drill.action.back";
        }
        // A player with no entry waits 0 ticks, so the first partner can come at once. A running
        // dialogue or being airborne only delays the attempt; it starts no cooldown.
        if (now < NEXT_PARTNER.getOrDefault(id, 0L) || Present.holding(id) || !player.m_20096_()) {
            return "gui.dmzsparking.lesson.drill.action.partner";
        }
        // The cooldown is set before the start attempt, so a refused attempt also waits
        // RETRY_TICKS (100 ticks) before the next one.
        NEXT_PARTNER.put(id, now + RETRY_TICKS);
        BlockPos spot = spot(player);
        String refused = DojoSpar.startDrill(player, spot, host.race(), look(host.race()), Component.m_237115_(
                "entity.dmzsparking.training.partner"), lesson.phase());
        if (refused != null) {
            DMZSparking.LOGGER.info("[Prologue] {}: the start training's partner could not step up ({}).",
                    name(player), refused);
        }
        return "gui.dmzsparking.lesson.drill.action.partner";
    }

    /** The squared horizontal distance. */
    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return dx * dx + dz * dz;
    }

    /**
     * A block at which the partner can stand: searched at distances 3, 2 and 4
     * in front, to the sides and behind the player, one block up or down.
     */
    static BlockPos spot(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        BlockPos feet = player.m_20183_();
        Direction facing = player.m_6350_();
        Direction right = facing.m_122427_();
        Direction left = facing.m_122428_();
        Direction back = facing.m_122424_();
        // The search tries 36 spots in this order: distance 3, then 2, then 4. At each distance
        // the directions are front, right, left, back, and at each direction the heights are
        // level, one up, one down. The first candidate is 3 blocks straight ahead at foot height.
        for (int distance : new int[] { 3, 2, 4 }) {
            for (Direction dir : new Direction[] { facing, right, left, back }) {
                for (int dy : new int[] { 0, 1, -1 }) {
                    BlockPos at = feet.m_5484_(dir, distance).m_6630_(dy);
                    if (stands(level, at)) {
                        logSpot(player, at, true);
                        return at;
                    }
                }
            }
        }
        // no free spot found: fall back to the player's own block.
        logSpot(player, feet, stands(level, feet));
        return feet;
    }

    /** Loaded, a sturdy top face below, and no collision at feet and head height. */
    private static boolean stands(ServerLevel level, BlockPos at) {
        // Unloaded positions are rejected before any block state is read.
        if (!level.m_46805_(at)) return false;
        if (!level.m_8055_(at.m_7495_()).m_60783_(level, at.m_7495_(), Direction.UP)) return false;
        return level.m_8055_(at).m_60812_(level, at).m_83281_()
                && level.m_8055_(at.m_7494_()).m_60812_(level, at.m_7494_()).m_83281_();
    }

    /** Logs the chosen partner spot and the blocks around it. */
    private static void logSpot(ServerPlayer player, BlockPos at, boolean stands) {
        ServerLevel level = player.m_284548_();
        DMZSparking.LOGGER.info("[Prologue] {}: start training partner spot {} in {} | below {}, feet {},"
                + " head {} | y {} player onGround {} | rule stands -> {}", name(player),
                at.m_123344_(), level.m_46472_().m_135782_(),
                level.m_8055_(at.m_7495_()).m_60734_(), level.m_8055_(at).m_60734_(),
                level.m_8055_(at.m_7494_()).m_60734_(), at.m_123342_(), player.m_20096_(), stands);
    }

    /**
     * The partner's look: the race's default character config where it is
     * loaded, otherwise the school's spar look.
     */
    static SaiyanLook look(String race) {
        // The fallback look is fetched first, so it can fill any null field and serve as the
        // result when the config lookup throws.
        SaiyanLook gi = SchoolFigure.lookOf("spar");
        try {
            RaceCharacterConfig character = ConfigManager.getRaceCharacter(race);
            if (character == null) {
                return gi;
            }
            return new SaiyanLook(
                    character.getDefaultHairType() == null ? gi.hairId() : character.getDefaultHairType(),
                    hex(character.getDefaultHairColor(), gi.hairColor()),
                    hex(character.getDefaultBodyColor(), gi.skinColor()),
                    character.getDefaultBodyType() == null ? gi.bodyType() : character.getDefaultBodyType(),
                    false, gi.armor(), "", 1.0F);
        } catch (RuntimeException notLoaded) {
            return gi;
        }
    }

    /** A hex colour ("#RRGGBB" or "RRGGBB") as a number, or the fallback if missing or malformed. */
    static int hex(String colour, int fallback) {
        if (colour == null) {
            return fallback;
        }
        // Only a single leading '#' is removed.
        String digits = colour.startsWith("#") ? colour.substring(1) : colour;
        try {
            // Anything other than six digits after the prefix gives the fallback. For example,
            // "#12" yields the fallback, while "1a2b3c" yields 0x1A2B3C.
            return digits.length() == 6 ? Integer.parseInt(digits, 16) : fallback;
        } catch (NumberFormatException broken) {
            return fallback;
        }
    }

    /** Passes the given drill if it is the current one: counts it up and flashes the success on the HUD. */
    static void pass(ServerPlayer player, SaiyanPrologue.Step step, String why) {
        UUID id = player.m_20148_();
        Host host = HOSTS.get(id);
        int passed = host == null ? -1 : passed(host.holder());
        // Only the drill that is current can be passed. A repeated report for a drill that is
        // already passed finds the count moved on and is ignored, so the count goes up by exactly
        // one. For example, a count of 2 (AUFLADEN) becomes 3.
        if (host == null || drill(passed) != step) {
            return;
        }
        host.holder().m_128405_(FIELD, passed + 1);
        // This time stamp drives the 30-tick hold at the end of run().
        PASSED_AT.put(id, player.m_284548_().m_46467_());
        // The per-drill flags are cleared so that the next drill starts without the previous
        // drill's full bar, hint or flight.
        SAW_FULL.remove(id);
        HINTED.remove(id);
        FLEW.remove(id);
        FirstClearance.Lesson lesson = FirstClearance.of(step);
        FirstClearance.flash(player, new LessonHud.State(true, title(lesson),
                lesson.success(), lesson.key(), lesson.total(), lesson.total(), true));
        DMZSparking.LOGGER.info("[Prologue] {}: start training lesson {} passed ({}) - {} of {}.",
                name(player), lesson.name(), why, passed + 1, DRILLS.size());
    }

    /** The drill the player is currently in, or {@code null}. */
    private static SaiyanPrologue.Step current(ServerPlayer player) {
        Host host = HOSTS.get(player.m_20148_());
        return host == null ? null : drill(passed(host.holder()));
    }

    /** A partner lesson of the given phase was passed; passes the drill if it is that phase. */
    static void partnerLessonPassed(ServerPlayer player, DojoSpar.Phase phase) {
        SaiyanPrologue.Step step = current(player);
        FirstClearance.Lesson lesson = step == null ? null : FirstClearance.of(step);
        if (lesson != null && lesson.phase() == phase) {
            pass(player, step, "the partner lesson " + phase + " passed");
        }
    }

    /** Shows the partner lesson's progress if the current drill is of that phase. */
    static void partnerProgress(ServerPlayer player, DojoSpar.Phase phase, int done) {
        SaiyanPrologue.Step step = current(player);
        FirstClearance.Lesson lesson = step == null ? null : FirstClearance.of(step);
        if (lesson != null && lesson.phase() == phase) {
            FirstClearance.show(player, new LessonHud.State(true, title(lesson),
                    action(lesson), lesson.key(), Math.min(done, lesson.total()), lesson.total(), false));
        }
    }

    /** The spar has ended: the next partner may come after the retry delay. */
    static void sparOff(ServerPlayer player, String why) {
        // Every ended spar, for whatever reason, delays the next partner by RETRY_TICKS.
        NEXT_PARTNER.put(player.m_20148_(), player.m_284548_().m_46467_() + RETRY_TICKS);
        DMZSparking.LOGGER.info("[Prologue] {}: the start training's spar is {} - the partner comes again.",
                name(player), why);
    }

    /**
     * The free spar ran out of time during the last drill: the teacher names
     * what was missing &#8212; too few hits, no block, no dodge.
     */
    static void freeSparRanOut(ServerPlayer player, int hits, int blocks, int evades) {
        Host host = HOSTS.get(player.m_20148_());
        if (host == null || current(player) != SaiyanPrologue.Step.UEBUNGSKAMPF) {
            return;
        }
        sparOff(player, "ran out of time");
        MutableComponent parts = Component.m_237119_();
        // The thresholds are 4 hits, 1 block and 1 dodge. Each missed part is followed by a space
        // before the parts are joined into the teacher's line.
        if (hits < 4) {
            parts.m_7220_(Component.m_237110_("prologue.dmzsparking.vegeta.lesson.missed.hits", hits, 4)).m_130946_(" ");
        }
        if (blocks < 1) {
            parts.m_7220_(Component.m_237110_("prologue.dmzsparking.vegeta.lesson.missed.block",
                    Component.m_237117_("key.dragonminez.block_key"))).m_130946_(" ");
        }
        if (evades < 1) {
            parts.m_7220_(Component.m_237110_("prologue.dmzsparking.vegeta.lesson.missed.dodge",
                    Component.m_237117_("key.dragonminez.dash_key"))).m_130946_(" ");
        }
        Present.line(player, host.speaker(), host.teacher(),
                Component.m_237110_("prologue.dmzsparking.training.lesson.missed", parts));
    }

    /**
     * Watches the recharge drill every tick: a full bar is noted and hinted
     * once; cutting the charge before the surge or letting go passes the drill.
     */
    @SubscribeEvent
    public static void onRechargeTick(TickEvent.PlayerTickEvent event) {
        // The handler acts only at the end of the tick, only for server players, and does nothing
        // while no training runs.
        if (event.phase != TickEvent.Phase.END || HOSTS.isEmpty()
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // current() is non-null only with a host present, so the HOSTS.get(id) calls below find an
        // entry.
        if (current(player) != SaiyanPrologue.Step.AUFLADEN) {
            return;
        }
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) {
            return;
        }
        UUID id = player.m_20148_();
        float surge = stats.getResources().getSurgeCharge();
        switch (FirstClearance.recharge(stats.getStatus().isChargingKi(),
                stats.getResources().getCurrentEnergy(), stats.getMaxEnergy(), surge,
                SAW_FULL.getOrDefault(id, false))) {
            case FULL -> SAW_FULL.put(id, true);
            case HINT -> {
                SAW_FULL.put(id, true);
                // add() is true only for the first full bar in this drill, so the teacher speaks
                // the hint once.
                if (HINTED.add(id)) {
                    Present.line(player, HOSTS.get(id).speaker(), HOSTS.get(id).teacher(),
                            Component.m_237115_("prologue.dmzsparking.training.lesson.recharge_letgo"));
                }
            }
            case CUT -> {
                // The charge is interrupted before the pass is counted.
                KiSurgeService.interruptCharge(player, stats);
                pass(player, SaiyanPrologue.Step.AUFLADEN, "the bar full, the charge cut before the surge at "
                        + Math.round(surge) + " %");
            }
            case DONE -> pass(player, SaiyanPrologue.Step.AUFLADEN, "the bar full and let go");
            default -> {
            }
        }
    }

    /** Drops everything held for a player's running training. */
    private static void forget(UUID id) {
        // The passed count lives in the host's tag, so it survives this. On the next run() the
        // current drill is entered again from that count.
        HOSTS.remove(id);
        SAID.remove(id);
        NEXT_PARTNER.remove(id);
        SAW_FULL.remove(id);
        HINTED.remove(id);
        FLEW.remove(id);
        PASSED_AT.remove(id);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        forget(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        forget(event.getEntity().m_20148_());
    }

    private static String name(ServerPlayer player) {
        return player.m_36316_().getName();
    }

    /**
     * Self-check of the start training: drill order, counting, landing rule,
     * partner setup, colour parsing and the needed text keys.
     *
     * @param keys the keys the language file defines
     * @return the problems found; empty if none
     */
    static List<String> check(Set<String> keys) {
        // The expected drills are every step with a lesson other than "report" and "progress", in
        // Step declaration order. DRILLS must match this list exactly.
        List<String> wrong = new ArrayList<>();
        List<SaiyanPrologue.Step> vegeta = new ArrayList<>();
        for (SaiyanPrologue.Step s : SaiyanPrologue.Step.values()) {
            FirstClearance.Lesson l = FirstClearance.of(s);
            if (l != null && !"report".equals(l.name()) && !"progress".equals(l.name())) {
                vegeta.add(s);
            }
        }
        if (!DRILLS.equals(vegeta)) {
            wrong.add("the start training's lessons are not Vegeta's first clearance in its order");
        }
        // This checks the clamp for negative counts and the null for a count one past the last
        // drill.
        if (drill(0) != SaiyanPrologue.Step.FREISETZEN || drill(-3) != SaiyanPrologue.Step.FREISETZEN
                || drill(DRILLS.size()) != null || drill(DRILLS.size() - 1) != SaiyanPrologue.Step.UEBUNGSKAMPF) {
            wrong.add("the start training's count does not name its lesson, or names one past the last");
        }
        if (doneUpTo(0, SaiyanPrologue.Step.FREISETZEN) || !doneUpTo(1, SaiyanPrologue.Step.FREISETZEN)
                || doneUpTo(1, SaiyanPrologue.Step.UEBUNGSKAMPF)
                || !doneUpTo(DRILLS.size(), SaiyanPrologue.Step.UEBUNGSKAMPF)
                || done(null) || !done(counted(DRILLS.size())) || done(counted(DRILLS.size() - 1))
                || passed(new CompoundTag()) != 0) {
            wrong.add("the start training's parts do not end where their last lesson is passed, or a missing count is not 0");
        }
        if (!landed(true, false, true) || landed(true, true, true)
                || landed(false, false, true) || landed(true, false, false)) {
            wrong.add("the start training's landing counts in flight, in the air or without a flight");
        }
        if (!DojoSpar.Ground.DRILL.clearance || !DojoSpar.Ground.VEGETA.clearance
                || DojoSpar.Ground.SCHOOL.clearance
                || !"prologue.dmzsparking.training.spar.off".equals(
                DojoSpar.Ground.DRILL.key("off"))) {
            wrong.add("the start training's partner does not run the first clearance's lessons, or the school's bout would");
        }
        if (hex("#1A2B3C", 7) != 0x1A2B3C || hex("1a2b3c", 7) != 0x1A2B3C
                || hex("#12", 7) != 7 || hex("zzzzzz", 7) != 7 || hex(null, 7) != 7) {
            wrong.add("a DragonMineZ race colour is misread for the start training's partner");
        }
        List<String> needed = new ArrayList<>(List.of(
                "gui.dmzsparking.lesson.drill.action.shot",
                "gui.dmzsparking.lesson.drill.action.landing",
                "gui.dmzsparking.lesson.drill.action.partner",
                "gui.dmzsparking.lesson.drill.action.back",
                "entity.dmzsparking.training.partner",
                "prologue.dmzsparking.training.lesson.missed",
                "prologue.dmzsparking.training.lesson.recharge_letgo"));
        // The partner's spar ground needs a text for each of these tails.
        for (String tail : new String[] { "guard", "windup", "blast_stance", "lost", "off" }) {
            needed.add(DojoSpar.Ground.DRILL.key(tail));
        }
        for (SaiyanPrologue.Step s : DRILLS) {
            FirstClearance.Lesson l = FirstClearance.of(s);
            needed.addAll(List.of(title(l), action(l), l.success(),
                    "prologue.dmzsparking.training.lesson." + l.name()));
        }
        for (String key : needed) {
            if (!keys.contains(key)) {
                wrong.add("no text for " + key);
            }
        }
        return wrong;
    }

    /**
     * Builds a tag holding the given count, for the checks above.
     */
    private static CompoundTag counted(int passed) {
        CompoundTag t = new CompoundTag();
        t.m_128405_(FIELD, passed);
        return t;
    }
}
