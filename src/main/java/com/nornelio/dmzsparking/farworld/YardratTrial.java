/*
 * Runs a server-side trial in the Yardrat world: a command checks the player's state and, if
 * nothing refuses, records a Trial and grants a DragonMineZ precision minigame session. Each
 * server tick, tick() polls DragonMineZ's session map, binds the session once it appears, and
 * judges the run once that session is gone or replaced. Passing raises the skill to the target
 * level and writes a pass time that the rest countdown is measured from. State shared across calls
 * is the TRIALS map, keyed by player UUID, and a set of reflective Field handles resolved once by
 * fields(). start() must put the Trial before the session is granted, so the next tick can find
 * and bind it.
 */
package com.nornelio.dmzsparking.farworld;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.training.MinigameLogic;
import com.dragonminez.common.training.MinigameOrigin;
import com.dragonminez.common.training.MinigameSessionManager;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.choice.ChoiceCard;
import com.nornelio.dmzsparking.form.TrainingConfig;
import com.nornelio.dmzsparking.meditation.Meditation;
import com.nornelio.dmzsparking.story.Present;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * How instant transmission is learned away from the masters.
 *
 * <p>Pybara on Yardrat offers a trial per level: the DragonMineZ precision minigame, started
 * with MinigameOrigin.COMMAND, must reach {@code 2·L+1} cleared levels for instant
 * transmission level L. Passing raises the skill one level and starts a rest before the next
 * trial. Buying instant transmission at a master is refused.</p>
 *
 * <p>Everything that decides is a pure function, held by guard tests without a running server.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class YardratTrial {

    /**
     * Used both for DragonMineZ skill lookups and by the purchase guard, where it is compared
     * case-insensitively.
     */
    static final String SKILL = "instant_transmission";
    /**
     * Minigame id passed to grantCommandSession and compared against the session's minigameId
     * field in ours().
     */
    static final String GAME = "precision";
    /**
     * Record key for the older fixed rest end, in seconds; a pass writes 0 here so only the pass
     * time counts from then on.
     */
    static final String REST = "sprung_pause";
    /**
     * Record key for the pass time in seconds; restCheck's cases show that a stored pass switches
     * restLeft to counting against the configured length.
     */
    static final String PASSED = "sprung_bestanden";
    /** How close to Pybara the trial can be asked for. */
    static final double REACH = 10D;
    /** A granted session not started within this many ticks is dropped; nothing is given. */
    static final int WAIT_TICKS = 1400;
    /** Upper bound for the level count read from the skills config. */
    static final int DMZ_CAP = 50;
    /**
     * Id handed to ChoiceCard.of for Pybara's offer card.
     */
    static final String CARD = "yardrat trial";

    /** A running Yardrat trial: target level, required Precision levels, grant time and the session once seen. */
    static final class Trial {
        /**
         * The instant transmission level this run would grant, one above the level when asked.
         */
        final int level;
        final int needed;
        /**
         * Server tick at grant time, compared against WAIT_TICKS while no session has been bound
         * yet.
         */
        final long grantedAt;
        /**
         * Null until tick() sees a matching session; afterwards compared by identity to detect the
         * end of the run.
         */
        Object session;

        Trial(int level, int needed, long grantedAt) {
            this.level = level;
            this.needed = needed;
            this.grantedAt = grantedAt;
        }
    }

    /**
     * A concurrent map, so tick() can remove entries while iterating and logout can remove entries
     * too; one entry per player, and a new start overwrites the old one.
     */
    private static final Map<UUID, Trial> TRIALS = new ConcurrentHashMap<>();
    /**
     * The four fields are resolved once by fields(); logicField being null is the single signal
     * that resolution failed.
     */
    private static Field logicField;
    private static Field invalidField;
    private static Field originField;
    private static Field gameField;
    /**
     * Set before the reflective lookup is attempted, so a failure is neither retried nor logged
     * more than once.
     */
    private static boolean fieldsTried;

    private YardratTrial() {
    }

    // ---- the rules (held by guard tests) ---------------------------------------------------

    /** Precision levels required for a target level: 3 for level 1, two more per level after (2·L+1). */
    static int needed(int level) {
        // Levels below 1 are clamped to 1, so needed(0) = 3 like needed(1); needed(10) = 2·10+1 =
        // 21.
        return 2 * Math.max(1, level) + 1;
    }

    /** Every reason to refuse the trial; null when it is to be given. */
    static String refusal(boolean character, boolean fused, boolean onYardrat, boolean near,
                          int lessons, boolean raceAllowed, int level, int max, long restLeft,
                          boolean playing) {
        // The first failing check wins, so the order decides the reason: max <= 0 is tested before
        // race and level, so an unreadable config reports "unreadable" instead of "max"; start()
        // appends the returned word to the "refuse_" message key.
        if (!character) return "character";
        if (!onYardrat || !near) return "far";
        if (lessons < 3) return "lessons";
        if (max <= 0) return "unreadable";
        if (!raceAllowed) return "race";
        if (level >= max) return "max";
        if (fused) return "fused";
        if (restLeft > 0L) return "rest";
        return playing ? "busy" : null;
    }

    /** An invalidated run never passes; otherwise the cleared levels decide. */
    static boolean passed(int levelsCleared, boolean invalid, int needed) {
        // Invalidation overrides the count: passed(30, true, 3) is false.
        return !invalid && levelsCleared >= needed;
    }

    /** Seconds left until a fixed end, as older records store it. */
    static long restLeft(long nowSeconds, int until) {
        // Example: now 100, until 160 gives 60; now 200 gives 0, never negative.
        return Math.max(0L, until - nowSeconds);
    }

    /**
     * Rest left in seconds: with a stored pass time it is counted against the current length,
     * without one the older fixed end runs out unchanged.
     */
    static long restLeft(long nowSeconds, boolean passed, int passedAt, int minutes, int legacyUntil) {
        // Example: passedAt 900, 20 minutes, now 1000 gives 900+1200−1000 = 1100; 5 minutes gives
        // 200; negative minutes are clamped to 0 and 0 minutes ends the rest at once; without a
        // pass, legacy 1600 at now 1000 gives 600.
        return passed ? Math.max(0L, passedAt + Math.max(0, minutes) * 60L - nowSeconds)
                : restLeft(nowSeconds, legacyUntil);
    }

    static long restLeft(ServerPlayer player) {
        // Feeds the stored pass time, the currently configured rest minutes and the older fixed
        // end into the five-argument restLeft, so a changed config length applies to a rest
        // already running.
        CompoundTag record = FarWorlds.record(player);
        return restLeft(nowSeconds(player.f_8924_), record.m_128441_(PASSED), record.m_128451_(PASSED),
                TrainingConfig.yardratRestMinutes(), record.m_128451_(REST));
    }

    /**
     * How far instant transmission may rise on this install: the number of levels in
     * DragonMineZ' skills config, capped. Unreadable = no trial at all (fail closed).
     */
    static int maxLevel() {
        try {
            // The number of cost entries for the skill is taken as its level count, capped at
            // DMZ_CAP; a missing entry or list gives 0, which refusal reports as "unreadable".
            SkillsConfig.SkillCosts costs = ConfigManager.getSkillsConfig().getSkillCosts(SKILL);
            return costs == null || costs.getCosts() == null ? 0
                    : Math.min(DMZ_CAP, costs.getCosts().size());
        } catch (RuntimeException | LinkageError unreadable) {
            return 0;
        }
    }

    private static StatsData data(ServerPlayer player) {
        // Null when the capability is absent; callers read null as no character and level 0.
        return StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    private static long nowSeconds(MinecraftServer server) {
        // Division by 20 turns the tick count into seconds, the unit the PASSED and REST records
        // are stored in.
        return server.m_129783_().m_46467_() / 20L;
    }

    // ---- DragonMineZ guard: a master instant transmission stays a master's ------------------

    /**
     * A refusal for a purchase or upgrade request of instant transmission (null in all other cases).
     *
     * <p>Toggling an already owned skill stays untouched.</p>
     */
    public static Component purchaseRefusal(UpdateSkillC2S.SkillAction action, String skill) {
        // Only PURCHASE and UPGRADE are refused; TOGGLE and any other action pass through with
        // null.
        if (action != UpdateSkillC2S.SkillAction.PURCHASE && action != UpdateSkillC2S.SkillAction.UPGRADE) {
            return null;
        }
        // Case-insensitive, so "Instant_Transmission" is refused as well, as check() expects.
        if (!SKILL.equalsIgnoreCase(skill)) return null;
        return Component.m_237115_("message.dmzsparking.yardrat_trial.refuse_master")
                .m_130940_(net.minecraft.ChatFormatting.AQUA);
    }

    // ---- the offer & its start -----------------------------------------------------------------

    /** Pybara's offer of the trial, or why there is none right now. */
    static void offer(ServerPlayer player, FarFigure pybara) {
        StatsData stats = data(player);
        int level = stats == null ? 0 : stats.getSkills().getSkillLevel(SKILL);
        int max = maxLevel();
        Component speaker = Component.m_237115_("figure.dmzsparking.pybara");

        // The max > 0 guard keeps an unreadable config (max 0) from claiming mastery; that case
        // falls through, and start() later refuses it as "unreadable".
        if (max > 0 && level >= max) {
            Present.line(player, pybara, speaker,
                    Component.m_237115_("message.dmzsparking.yardrat_trial.mastered"));
            return;
        }
        // The rest is checked before the card is built, so no trial is offered while one is
        // pending.
        long rest = restLeft(player);
        if (rest > 0L) {
            Present.line(player, pybara, speaker,
                    Component.m_237110_("message.dmzsparking.yardrat_trial.rest", (rest + 59L) / 60L));
            return;
        }

        // Lessons, race, fusion and distance are not checked here; the card's button runs the
        // command, and start() checks all of them.
        int target = level + 1;
        // The goal shows needed(target) + 1, one above the cleared count, matching the "cleared +
        // 1 of needed + 1" numbers in the result messages; for target 1 it shows 4.
        ChoiceCard.of(player, CARD)
                .title(Component.m_237110_("message.dmzsparking.yardrat_trial.title", target))
                .speaker(speaker)
                .entity(pybara)
                .say(Component.m_237115_("message.dmzsparking.yardrat_trial.what"))
                .value(Component.m_237115_("message.dmzsparking.yardrat_trial.goal"),
                        Component.m_237110_("message.dmzsparking.yardrat_trial.goal_value",
                                needed(target) + 1),
                        Component.m_237115_("gui.dragonminez.minigame.precision"))
                .value(Component.m_237115_("message.dmzsparking.yardrat_trial.reward"),
                        Component.m_237110_("message.dmzsparking.yardrat_trial.reward_value", target, max),
                        Component.m_237115_("message.dmzsparking.yardrat_trial.reward_sub"))
                .value(Component.m_237115_("message.dmzsparking.yardrat_trial.after"),
                        Component.m_237110_("message.dmzsparking.yardrat_trial.after_value",
                                TrainingConfig.yardratRestMinutes()),
                        Component.m_237115_("message.dmzsparking.yardrat_trial.after_sub"))
                .option(Component.m_237115_("message.dmzsparking.yardrat_trial.begin"),
                        Component.m_237115_("message.dmzsparking.yardrat_trial.begin_preview"),
                        "/dmzsparking yardrat trial")
                .ask();
    }

    static int start(CommandSourceStack source) {
        // A source that is not a player gets nothing and returns 0.
        ServerPlayer player = source.m_230896_();
        if (player == null) return 0;
        StatsData stats = data(player);
        boolean character = stats != null && stats.getStatus().isHasCreatedCharacter();
        int level = character ? stats.getSkills().getSkillLevel(SKILL) : 0;
        // max is forced to 0 when the session fields or the session map cannot be read, so a trial
        // that could not be judged or followed is refused as "unreadable".
        int max = fields() && Meditation.dmzMinigames() != null ? maxLevel() : 0;
        boolean raceAllowed;
        try {
            // The character check short-circuits before stats is used; any config failure counts
            // as a forbidden race.
            raceAllowed = character && ConfigManager.getSkillsConfig()
                    .isSkillAllowedForRace(SKILL, stats.getCharacter().getRaceName(),
                            stats.getStatus().isAndroidUpgraded());
        } catch (RuntimeException | LinkageError unreadable) {
            // Failing to read the race rule refuses rather than allows.
            raceAllowed = false;
        }

        // Only a bound session counts as busy; a granted but unstarted trial does not block, so
        // asking again replaces its entry and grants again.
        Trial running = TRIALS.get(player.m_20148_());
        String why = refusal(character,
                character && (stats.getStatus().isFused() || stats.getStatus().getFusionPartnerUUID() != null),
                player.m_9236_().m_46472_() == FarWorlds.YARDRAT,
                player.m_20182_().m_82554_(YardratTraining.pybaraSpot()) <= REACH,
                FarWorlds.lessons(player), raceAllowed, level, max, restLeft(player),
                (running != null && running.session != null)
                        || Meditation.inDmzMinigame(player));
        if (why != null) {
            // The reason word from refusal selects the message, for example "refuse_rest".
            source.m_81352_(Component.m_237115_("message.dmzsparking.yardrat_trial.refuse_" + why));
            DMZSparking.LOGGER.info("[FarWorlds] {} asked for the instant transmission trial - refused: {}.",
                    player.m_36316_().getName(), why);
            return 0;
        }

        int target = level + 1;
        // Recorded before the grant, so the next tick finds the Trial when the session appears;
        // grantedAt is in ticks, like WAIT_TICKS.
        TRIALS.put(player.m_20148_(), new Trial(target, needed(target), player.f_8924_.m_129921_()));
        MinigameSessionManager.grantCommandSession(player, GAME, false);
        DMZSparking.LOGGER.info("[FarWorlds] {} begins the instant transmission trial for level {} "
                        + "(needs {} Precision levels).",
                player.m_36316_().getName(), target, needed(target));
        return 1;
    }

    // ---- the request -----------------------------------------------------------------------

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Builds only "yardrat trial"; the offer's button runs it under the "dmzsparking" root.
        return Commands.m_82127_("yardrat")
                .then(Commands.m_82127_("trial")
                        .executes(context -> start(context.getSource())));
    }

    // ---- the judgement ---------------------------------------------------------------------

    static void tick(MinecraftServer server) {
        // With no trials running, the session map is not read at all.
        if (TRIALS.isEmpty()) return;
        // Read once per tick; a null map drops every trial unjudged.
        Map<?, ?> sessions = Meditation.dmzMinigames();
        for (Map.Entry<UUID, Trial> entry : TRIALS.entrySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
            Trial trial = entry.getValue();
            // An offline player or an unreadable map ends the trial with nothing given and no rest
            // written.
            if (player == null || sessions == null) {
                TRIALS.remove(entry.getKey());
                continue;
            }
            // DragonMineZ's sessions are looked up by the player's UUID.
            Object now = sessions.get(entry.getKey());
            if (trial.session == null) {
                // Only a COMMAND session of the precision game is bound; any other session is
                // ignored, and after 1400 ticks without a match the trial is dropped.
                if (now != null && ours(now)) {
                    trial.session = now;
                } else if (server.m_129921_() - trial.grantedAt > WAIT_TICKS) {
                    // the session was granted but never started: nothing counts for it.
                    TRIALS.remove(entry.getKey());
                }
            } else if (now != trial.session) {
                // the session has let the player go: the replayed levels of this run are now the facts.
                TRIALS.remove(entry.getKey());
                // Removing first makes the judgement run once per trial, even if ended() throws.
                ended(player, trial);
            }
        }
    }

    /** A COMMAND session of our game. */
    private static boolean ours(Object session) {
        // fields() runs first so gameField and originField are resolved; the origin is compared by
        // reference to the enum constant.
        return fields() && GAME.equals(read(gameField, session))
                && read(originField, session) == MinigameOrigin.COMMAND;
    }

    private static void ended(ServerPlayer player, Trial trial) {
        // Read from the bound session object after the manager has let it go, so these are the
        // run's final values.
        MinigameLogic logic = (MinigameLogic) read(logicField, trial.session);
        boolean invalid = Boolean.TRUE.equals(read(invalidField, trial.session));
        int cleared = logic == null ? 0 : logic.levelsCleared();
        StatsData stats = data(player);
        Component speaker = Component.m_237115_("figure.dmzsparking.pybara");

        // Any of these ends the run with nothing given; the message shows cleared + 1 of needed +
        // 1, for example cleared 2 of needed 3 shows "3 of 4"; missing logic without the invalid
        // flag shows "failed".
        if (!passed(cleared, invalid || logic == null, trial.needed) || stats == null
                || !player.m_6084_() || player.m_9236_().m_46472_() != FarWorlds.YARDRAT) {
            Present.line(player, speaker,
                    Component.m_237110_(invalid
                                    ? "message.dmzsparking.yardrat_trial.broken"
                                    : "message.dmzsparking.yardrat_trial.failed",
                            cleared + 1, trial.needed + 1));
            DMZSparking.LOGGER.info("[FarWorlds] {}'s instant transmission trial ended at Precision level {} "
                            + "of {}{} - nothing given.",
                    player.m_36316_().getName(), cleared + 1, trial.needed + 1,
                    invalid ? " (invalidated by DragonMineZ)" : "");
            return;
        }
        // Fusion is checked again because it can begin during the run; nothing is written, so no
        // rest starts.
        if (stats.getStatus().isFused() || stats.getStatus().getFusionPartnerUUID() != null) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.yardrat_trial.refuse_fused"), false);
            return;
        }
        // The level is only ever raised; if it is already at or above the target, nothing changes
        // and no sync is sent.
        if (stats.getSkills().getSkillLevel(SKILL) < trial.level) {
            stats.getSkills().setSkillLevel(SKILL, trial.level);
            // Sends the changed stats to the player's client.
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        }
        // The pass time is clamped to 1…Integer.MAX_VALUE so it fits the int record.
        FarWorlds.put(player, PASSED, (int) Math.max(1L,
                Math.min(Integer.MAX_VALUE, nowSeconds(player.f_8924_))));
        // Zeroes the older fixed end so it cannot stretch the new rest.
        FarWorlds.put(player, REST, 0);
        Present.line(player, speaker,
                Component.m_237110_("message.dmzsparking.yardrat_trial.passed", trial.level));
        DMZSparking.LOGGER.info("[FarWorlds] {} passed the instant transmission trial (Precision level {}) - "
                        + "instant transmission level {} given, rest written.",
                player.m_36316_().getName(), cleared + 1, trial.level);
    }

    // ---- DragonMineZ reflection (loose coupling) ----------------------------------------

    private static boolean fields() {
        if (!fieldsTried) {
            fieldsTried = true;
            try {
                // Loads DragonMineZ's nested Session class by name, keeping the coupling loose.
                Class<?> session = Class.forName(
                        "com.dragonminez.common.training.MinigameSessionManager$Session");
                logicField = session.getDeclaredField("logic");
                invalidField = session.getDeclaredField("invalid");
                originField = session.getDeclaredField("origin");
                gameField = session.getDeclaredField("minigameId");
                for (Field field : new Field[]{logicField, invalidField, originField, gameField}) {
                    // Needed because getDeclaredField returns private fields that cannot otherwise
                    // be read.
                    field.setAccessible(true);
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError missing) {
                // Only logicField is cleared; every caller checks fields(), which reports failure
                // through it.
                logicField = null;
                DMZSparking.LOGGER.warn("[FarWorlds] DragonMineZ' minigame session is not readable - "
                        + "the Yardrat trial cannot be judged.");
            }
        }
        return logicField != null;
    }

    private static Object read(Field field, Object target) {
        try {
            // A null field or any read failure yields null; callers treat null as missing, so a
            // broken read fails the run.
            return field == null ? null : field.get(target);
        } catch (ReflectiveOperationException | RuntimeException unreadable) {
            return null;
        }
    }

    // ---- hygiene & test hooks --------------------------------------------------------------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // remove returns non-null only for a tracked trial; no record is touched, so no rest
        // starts.
        if (TRIALS.remove(event.getEntity().m_20148_()) != null) {
            // nothing written down and nothing taken: the offer may simply be taken again.
            DMZSparking.LOGGER.info("[FarWorlds] {} logged out during the instant transmission trial - "
                    + "nothing given, it may be taken again.", event.getEntity().m_36316_().getName());
        }
    }

    static void clear() {
        // Drops every running trial without judging or logging them.
        TRIALS.clear();
    }

    /**
     * Guard for a rest rule: a running rest follows a changed length, a length of 0 ends it,
     * and an old record with a fixed end runs out unchanged.
     */
    static List<String> restCheck(Rest rest) {
        // Takes the rule as a Rest so the same expectations can test the real restLeft and a
        // deliberately wrong one.
        List<String> wrong = new ArrayList<>();
        // 900 + 20·60 − 1000 = 1100 and 900 + 5·60 − 1000 = 200, so the same pass yields different
        // rests when the length changes.
        if (rest.left(1000L, true, 900, 20, 0) != 1100L
                || rest.left(1000L, true, 900, 5, 0) != 200L) {
            wrong.add("a changed rest in training.toml does not change a running rest");
        }
        if (rest.left(1000L, true, 900, 0, 0) != 0L) {
            wrong.add("restMinutes 0 does not end a running rest");
        }
        if (rest.left(1000L, false, 0, 0, 1600) != 600L) {
            wrong.add("an old record (a fixed end) does not run out unchanged");
        }
        return wrong;
    }

    /**
     * Same shape as the five-argument restLeft, so YardratTrial::restLeft fits it.
     */
    interface Rest {
        long left(long now, boolean passed, int passedAt, int minutes, int legacy);
    }

    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // needed(0) expecting 3 holds the clamp to level 1.
        if (needed(1) != 3 || needed(2) != 5 || needed(10) != 21 || needed(0) != 3) {
            wrong.add("the trial does not ask 3 Precision levels for instant transmission 1 "
                    + "and two more for each level after");
        }
        // An all-good baseline must return null; each call below changes one input and expects its
        // reason.
        if (refusal(true, false, true, true, 3, true, 0, 10, 0L, false) != null) {
            wrong.add("a player who passed the three lessons cannot take the first trial");
        }
        if (!"lessons".equals(refusal(true, false, true, true, 2, true, 0, 10, 0L, false))
                || !"far".equals(refusal(true, false, false, true, 3, true, 0, 10, 0L, false))
                || !"far".equals(refusal(true, false, true, false, 3, true, 0, 10, 0L, false))
                || !"max".equals(refusal(true, false, true, true, 3, true, 10, 10, 0L, false))
                || !"rest".equals(refusal(true, false, true, true, 3, true, 1, 10, 30L, false))
                || !"busy".equals(refusal(true, false, true, true, 3, true, 1, 10, 0L, true))
                || !"fused".equals(refusal(true, true, true, true, 3, true, 1, 10, 0L, false))
                || !"race".equals(refusal(true, false, true, true, 3, false, 0, 10, 0L, false))
                || !"unreadable".equals(refusal(true, false, true, true, 3, true, 0, 0, 0L, false))
                || !"character".equals(refusal(false, false, true, true, 3, true, 0, 10, 0L, false))) {
            wrong.add("a trial is offered without the lessons, away from Pybara, past the maximum, "
                    + "in the rest, twice, fused or for a race DragonMineZ forbids");
        }
        if (!passed(3, false, 3) || passed(2, false, 3) || passed(30, true, 3)) {
            wrong.add("a run is judged other than by DragonMineZ' replayed levels and its own invalidation");
        }
        if (restLeft(100L, 160) != 60L || restLeft(200L, 160) != 0L) {
            wrong.add("the rest after a passed trial is not counted down");
        }
        wrong.addAll(restCheck(YardratTrial::restLeft));
        // This rule fixes the rest at 20 minutes; at 5 minutes it gives 1100, not 200, so
        // restCheck must find it wrong, otherwise the check itself is too weak.
        if (restCheck((now, p, at, min, legacy) -> p
                ? Math.max(0L, at + 1200L - now)
                : restLeft(now, legacy)).isEmpty()) {
            wrong.add("mutant 'rest fixed at the pass' passes the check");
        }
        if (purchaseRefusal(UpdateSkillC2S.SkillAction.PURCHASE, SKILL) == null
                || purchaseRefusal(UpdateSkillC2S.SkillAction.UPGRADE, "Instant_Transmission") == null
                || purchaseRefusal(UpdateSkillC2S.SkillAction.TOGGLE, SKILL) != null
                || purchaseRefusal(UpdateSkillC2S.SkillAction.PURCHASE, "kamehameha") != null) {
            wrong.add("buying instant transmission at a master is not refused, or another purchase or a toggle is");
        }
        // Reflective readability is reported as a failure too, since without it no trial can be
        // judged.
        if (!fields()) {
            wrong.add("DragonMineZ' minigame session (logic, invalid, origin, minigameId) is not readable - "
                    + "a trial cannot be judged");
        }
        // Without the session map, tick() drops every trial and start() refuses them all as
        // "unreadable".
        if (Meditation.dmzMinigames() == null) {
            wrong.add("DragonMineZ' minigame sessions are not readable - a trial cannot be followed");
        }
        return wrong;
    }
}
