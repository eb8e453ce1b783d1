/*
 * Moves quests future_saga:1 through future_saga:7 into the future_earth dimension and guides the
 * player there. Quest keys are parsed to a section number. For relocated keys, an overworld
 * dimension requirement is met in future_earth instead, the page texts name the future world, and
 * biome conditions are lifted there. On each status tick, a driven player whose relocated quest is
 * blocked outside the future is aimed at Trunks' ship through StoryTracker and given a TRAVEL
 * status with distance and compass wording. GtPlanets is consulted after the future rule in the
 * dimension, page and biome checks, and selfTest runs these rules against fixed cases and
 * deliberately broken Rules variants.
 */
package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.QuestLocationHelper;
import com.dragonminez.common.quest.QuestPrerequisites;
import com.dragonminez.common.quest.QuestTextFormatter;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.quest.TimeMachine;
import com.nornelio.dmzsparking.quest.TravelDestinations;
import com.nornelio.dmzsparking.story.classic.ClassicPlaces;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FutureScenes {
    /**
     * Prefix shared by every future saga key; Q1 to Q7 append the section number, so Q3 is
     * "future_saga:3".
     */
    static final String SAGA = "future_saga:";
    static final String Q1 = SAGA + "1";
    static final String Q2 = SAGA + "2";
    static final String Q3 = SAGA + "3";
    static final String Q4 = SAGA + "4";
    static final String Q5 = SAGA + "5";
    static final String Q6 = SAGA + "6";
    static final String Q7 = SAGA + "7";

    static final String OVERWORLD_ID = "minecraft:overworld";
    static final String FUTURE_ID = "dmzsparking:future_earth";

    /**
     * Per-player phase key kept by ClassicScenes; bit TOLD_WAY marks that the way-to-machine log
     * line was already written.
     */
    static final String TOLD = "futureTold";
    static final int TOLD_WAY = 1;

    /**
     * Horizontal distance in blocks up to which machineWay leaves out the distance; at 24 or
     * closer the player is treated as standing at the machine.
     */
    static final double MACHINE_NEAR = 24.0;

    private FutureScenes() {
    }

    /**
     * Returns the number after the prefix, or 0 for null, a foreign key or a non-numeric tail:
     * "future_saga:3" gives 3, while "future_saga:x" and "android_saga:3" both give 0.
     */
    static int number(String questKey) {
        if (questKey == null || !questKey.startsWith(SAGA)) {
            return 0;
        }
        try {
            return Integer.parseInt(questKey.substring(SAGA.length()));
        } catch (NumberFormatException notFuture) {
            return 0;
        }
    }

    public static boolean relocated(String questKey) {
        int n = number(questKey);
        // Only sections 1 to 7 count; future_saga:0 and future_saga:8 parse but fall outside the
        // range.
        return n >= 1 && n <= 7;
    }

    // A relocated quest that asks for the overworld is met in future_earth instead.
    static boolean dimensionMet(boolean relocatedHere, String levelId, String wanted, boolean dmzAnswer) {
        // Only an overworld requirement is redirected; relocated quests that ask for another
        // dimension, and all other quests, keep DragonMineZ' answer. For example, relocatedHere
        // true, levelId "dragonminez:namek" and wanted overworld give false even when dmzAnswer is
        // true.
        if (relocatedHere && OVERWORLD_ID.equals(wanted)) {
            return FUTURE_ID.equals(levelId);
        }
        return dmzAnswer;
    }

    /**
     * Combines three answers in order: DragonMineZ' own check, then the future redirect, then
     * GtPlanets, which gets the future answer as its fallback.
     */
    public static boolean dimensionMet(Object context, final Level level, String wanted) {
        boolean dmz = QuestLocationHelper.isInDimension(level, wanted);
        // A null level skips both redirects and returns DragonMineZ' answer unchanged; the quest
        // key is read only after this guard.
        if (level == null) {
            return dmz;
        }
        String questKey = questKeyOf(context);
        // The redirect applies only while StoryModules.story() is on; with it off, a future quest
        // falls back to DragonMineZ' overworld check.
        boolean future = dimensionMet(relocated(questKey) && StoryModules.story(),
                level.m_46472_().m_135782_().toString(), wanted, dmz);
        // GtPlanets receives the quest key only while the story module is on, and null otherwise.
        return GtPlanets.dimensionMet(StoryModules.story() ? questKey : null,
                level.m_46472_().m_135782_().toString(), wanted, future);
    }

    public static Component pageCondition(QuestPrerequisites.Condition condition,
                                          QuestTextFormatter.RequirementContext context) {
        // For a relocated quest under the story module, an overworld dimension condition is shown
        // with the future world's translated name, built from "gui.dmzsparking.tracker.world."
        // plus FUTURE_ID with the colon turned into a dot.
        if (context != null && relocated(context.questKey()) && StoryModules.story()
                && condition.getType() == QuestPrerequisites.ConditionType.DIMENSION
                && OVERWORLD_ID.equals(condition.getDimensionId())) {
            return net.minecraft.network.chat.Component.m_237110_("gui.dragonminez.quests.requirement.dimension",
                    net.minecraft.network.chat.Component.m_237115_(
                            "gui.dmzsparking.tracker.world." + FUTURE_ID.replace(':', '.')));
        }
        // A quest bound to a GtPlanets world gets the same substitution when the condition asks
        // for the dimension that GtPlanets.asks returns for that world; every other condition goes
        // to DragonMineZ' formatter.
        String gtWorld = context == null || !StoryModules.story()
                ? null : GtPlanets.worldOf(context.questKey());
        if (gtWorld != null
                && condition.getType() == QuestPrerequisites.ConditionType.DIMENSION
                && GtPlanets.asks(gtWorld).equals(condition.getDimensionId())) {
            return net.minecraft.network.chat.Component.m_237110_(
                    "gui.dragonminez.quests.requirement.dimension",
                    net.minecraft.network.chat.Component.m_237115_(
                            "gui.dmzsparking.tracker.world." + gtWorld.replace(':', '.')));
        }
        return QuestTextFormatter.describeRequirement(condition, context);
    }

    /**
     * Returns the reason a quest cannot be worked on where the player stands, or null when nothing
     * blocks it; a null player never blocks.
     */
    public static net.minecraft.network.chat.Component pageBlocker(String questKey, net.minecraft.world.entity.player.Player player) {
        // The relocation check runs first, so a future quest outside future_earth shows the
        // future_way line before any planet rule is tried.
        if (relocated(questKey) && StoryModules.story() && player != null
                && !FUTURE_ID.equals(player.m_9236_().m_46472_().m_135782_().toString())) {
            return net.minecraft.network.chat.Component.m_237115_("gui.dmzsparking.quest.future_way");
        }
        // A quest bound to a GtPlanets world blocks anywhere but that world and names the world in
        // the message.
        String gtWorld = StoryModules.story() ? GtPlanets.worldOf(questKey) : null;
        if (gtWorld != null && player != null
                && !gtWorld.equals(player.m_9236_().m_46472_().m_135782_().toString())) {
            return net.minecraft.network.chat.Component.m_237110_(
                    "gui.dmzsparking.quest.planet_way",
                    net.minecraft.network.chat.Component.m_237115_(
                            "gui.dmzsparking.tracker.world." + gtWorld.replace(':', '.')));
        }
        return null;
    }

    /**
     * Pure form of the biome lift, kept separate so selfTest can call it: true only for a
     * relocated quest in future_earth.
     */
    static boolean biomeLifted(boolean relocatedHere, String levelId) {
        return relocatedHere && FUTURE_ID.equals(levelId);
    }

    public static boolean biomeLifted(Object context, Level level) {
        // GtPlanets may lift the biome condition for its own worlds first; otherwise the level
        // must be future_earth and the quest relocated with the story module on.
        if (level != null && StoryModules.story()
                && GtPlanets.biomeLifted(questKeyOf(context), level.m_46472_().m_135782_().toString())) {
            return true;
        }
        // Because the level is checked against FUTURE_ID here, the helper is always called with
        // FUTURE_ID and its own level test always passes.
        return level != null && level.m_46472_().m_135782_().toString().equals(FUTURE_ID)
                && biomeLifted(relocated(questKeyOf(context)) && StoryModules.story(), FUTURE_ID);
    }

    /**
     * One accessor is cached for all threads; volatile makes the latest one written by any thread
     * visible to the others.
     */
    private static volatile java.lang.reflect.Method questKeyAccessor;

    // Reads questKey() from an evaluation context by reflection, caching the accessor per class.
    static String questKeyOf(Object context) {
        if (context == null) {
            return null;
        }
        try {
            var accessor = questKeyAccessor;
            // Only one class is cached at a time, so contexts of alternating classes repeat the
            // lookup on each switch; getDeclaredMethod finds only methods declared on the
            // context's own class, not inherited ones.
            if (accessor == null || accessor.getDeclaringClass() != context.getClass()) {
                accessor = context.getClass().getDeclaredMethod("questKey");
                accessor.setAccessible(true);
                questKeyAccessor = accessor;
            }
            // A non-String result, a missing method or any failure while invoking yields null, so
            // a plain string such as "not a context" is read as no quest.
            return accessor.invoke(context) instanceof String key ? key : null;
        } catch (ReflectiveOperationException | RuntimeException unreadable) {
            return null;
        }
    }

    /**
     * Maps each future fight to how it ends: sections 2 and 4 concede, 3 and 5 retreat, and 6 is
     * felled by someone else; 1, 7 and every other key get null.
     */
    public static ClassicEnds.End endFor(String questKey) {
        // Null is returned here because a switch on a null String throws NullPointerException.
        if (questKey == null) {
            return null;
        }
        return switch (questKey) {
            case Q2, Q4 -> ClassicEnds.End.CONCEDES;
            case Q3, Q5 -> ClassicEnds.End.RETREATS;
            case Q6 -> ClassicEnds.End.FELLED_BY_OTHER;
            default -> null;
        };
    }

    public static boolean ends(String questKey, String typeId) {
        return endFor(questKey) != null;
    }

    /**
     * Sections 1 and 7 are the talks with Trunks, so only they point the tracker at his machine
     * while the player is in the future.
     */
    static boolean aimsAtMachine(String questKey) {
        return Q1.equals(questKey) || Q7.equals(questKey);
    }

    /**
     * True only for a relocated quest blocked in the present with reason REQUIREMENTS or
     * MANUAL_BLOCKED, so an ACTIVE quest or a player already in the future is left alone.
     */
    static boolean leadsToMachine(String questKey, boolean inFuture, StoryStatus.Reason reason) {
        return relocated(questKey) && !inFuture
                && (reason == StoryStatus.Reason.REQUIREMENTS
                || reason == StoryStatus.Reason.MANUAL_BLOCKED);
    }

    static StoryStatus.Status tick(net.minecraft.server.level.ServerPlayer player, StoryStatus.Status status) {
        // With scenes off, a null status or a player that ClassicEnds does not drive, the status
        // is returned unchanged.
        if (!ClassicScenes.scenesOn() || status == null || !ClassicEnds.driven(player)) {
            return status;
        }
        return switch (status.reason()) {
            // These reasons block the story for causes that have nothing to do with place, so they
            // pass through untouched.
            case NO_CHARACTER, PROLOGUE_PENDING, PARTY_MEMBER,
                 NOT_TAKEN_OVER, CLASSIC_MODE, DIFFICULTY -> status;
            default -> {
                // Any runtime failure in the lookup or the aiming is logged at debug level, and
                // the original status is kept.
                try {
                    String quest = StorySnapshot.currentQuest(player);
                    net.minecraft.server.level.ServerLevel level = player.m_284548_();
            // A relocated quest blocked in the present has its status replaced by the way to the
            // machine; the future branch below needs the opposite dimension, so the two never both
            // apply.
            if (leadsToMachine(quest,
                            level.m_46472_() == TimeMachine.FUTURE, status.reason())) {
                        yield toMachine(player, status);
                    }
                    // In the future, sections 1 and 7 aim the tracker at the machine spot but keep
                    // the status as it is.
                    if (aimsAtMachine(quest) && level.m_46472_() == TimeMachine.FUTURE) {
                        StoryTracker.aimPlace(player, new StoryTracker.Target(
                                TimeMachine.FUTURE.m_135782_(),
                                net.minecraft.world.phys.Vec3.m_82539_(TimeMachine.machineSpot()),
                                net.minecraft.network.chat.Component.m_237113_("Trunks' time machine"),
                                net.minecraft.network.chat.Component.m_237113_("Trunks"), 0));
                    }
                } catch (RuntimeException broken) {
                    DMZSparking.LOGGER.debug("[Story] Future step for {} skipped: {}",
                            player.m_36316_().getName(), broken.toString());
                }
                yield status;
            }
        };
    }

    static StoryStatus.Status toMachine(net.minecraft.server.level.ServerPlayer player,
                                         StoryStatus.Status status) {
        // True only when the player is in the overworld, where the ship is searched for.
        boolean here = player.m_9236_().m_46472_() == Level.f_46428_;
        BlockPos ship = Guidance.trunksShip(player);
        // The tracker is aimed only when Guidance finds a ship; without one the status gives only
        // a line of text.
        if (ship != null) {
            StoryTracker.aimPlace(player, new StoryTracker.Target(Level.f_46428_.m_135782_(),
                    net.minecraft.world.phys.Vec3.m_82539_(ship),
                    net.minecraft.network.chat.Component.m_237113_("Trunks' time machine"),
                    net.minecraft.network.chat.Component.m_237113_("Trunks"), 0));
        }
        // Distance is -1 when the ship is unknown or the player is outside the overworld, where a
        // horizontal distance to an overworld spot would mean nothing; -1 makes machineWay point
        // to the Overworld without numbers.
        double away = ship == null || !here
                ? -1 : ClassicPlaces.horizontal(player.m_20182_(), ship);
        int told = ClassicScenes.phase(player, TOLD);
        // The bit is set before logging, so the info line is written once per player for as long
        // as the phase keeps the bit.
        if ((told & TOLD_WAY) == 0) {
            ClassicScenes.setPhase(player, TOLD, told | TOLD_WAY);
            DMZSparking.LOGGER.info("[Story] {}: {} plays in Trunks' future - led to "
                            + "his machine ({}); he stands at {} in {}, {} blocks away.",
                    player.m_36316_().getName(),
                    StorySnapshot.currentQuest(player),
                    ship == null
                            ? "neither DragonMineZ' hint nor its locator knows a trunks_ship "
                            + "- line only"
                            : "trunks_ship at " + ship.m_123344_(),
                    player.m_20183_().m_123344_(),
                    player.m_9236_().m_46472_().m_135782_(), Math.round(away));
        }
        // The compass is computed only for a located ship at a known distance; otherwise an empty
        // string is passed.
        return new StoryStatus.Status(StoryStatus.Reason.TRAVEL,
                machineWay(ship != null, away, ship == null || away < 0
                ? "" : StoryController.compass(player.m_20182_(), ship)));
    }

    /**
     * There are three wordings: an unknown ship names the cause, a negative or near distance gives
     * no numbers, and anything farther gives the distance and the compass. The self test expects
     * (true, 340.4, "north-east") to contain "340 blocks to the north-east" and (true, 20, "east")
     * to contain no "blocks".
     */
    static String machineWay(boolean known, double away, String compass) {
        String click = "right-click Trunks at his time machine and ride there";
        if (!known) {
            return "in Trunks' future - " + click
                    + " (DragonMineZ cannot locate his ship in this world)";
        }
        // A distance of -1 adds the hint to follow the tracker to the Overworld; a near positive
        // distance adds nothing.
        if (away < 0 || away <= MACHINE_NEAR) {
            return "in Trunks' future - " + click
                    + (away < 0 ? " (follow the tracker to the Overworld)" : "");
        }
        return "in Trunks' future: " + ClassicPlaces.way(Stages.roundedDistance(away), compass,
                "Trunks at his time machine, right-click him and ride there");
    }

    static void onDown(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.LivingEntity enemy,
                       net.minecraft.server.level.ServerPlayer owner, String questKey) {
        // Downed and ended enemies are passed to CellFuture with the same arguments.
        CellFuture.onDown(level, enemy, owner, questKey);
    }

    static void onEnded(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.LivingEntity enemy,
                        net.minecraft.server.level.ServerPlayer owner, String questKey) {
        CellFuture.onEnded(level, enemy, owner, questKey);
    }

    static void onCompleted(net.minecraft.server.level.ServerLevel level, net.minecraft.server.level.ServerPlayer member,
                            String questKey, boolean leads) {
    }

    @SubscribeEvent
    public static void onLogin(net.minecraftforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        // Runs only for server players who log in while in the future dimension, telling them
        // where the machine stands.
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player
                && player.m_9236_().m_46472_() == TimeMachine.FUTURE) {
            net.minecraft.core.BlockPos spot = TimeMachine.machineSpot();
            player.m_5661_(net.minecraft.network.chat.Component.m_264642_(
                    "message.dmzsparking.future.way_home",
                    "Trunks' time machine stands at %s %s - it takes you back to your own time.",
                    spot.m_123341_(), spot.m_123343_()).m_130940_(net.minecraft.ChatFormatting.AQUA), false);
        }
    }

    /**
     * Bundles the three decisions that judge tests, so selfTest can swap in broken variants while
     * REAL uses the live methods.
     */
    record Rules(java.util.function.Predicate<String> relocated, Machine machine,
                 java.util.function.Function<String, ClassicEnds.End> ends) {
    }

    interface Machine {
        /**
         * Called by judge with the three flags in the order future, logout, black.
         */
        boolean open(boolean future, boolean logout, boolean black);
    }

    static final Rules REAL = new Rules(FutureScenes::relocated,
            TravelDestinations::machineOpen, FutureScenes::endFor);

    /**
     * Returns one complaint per broken rule and an empty list when all of them hold.
     */
    static java.util.List<String> judge(Rules r) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (int n = 1; n <= 7; n++) {
            if (!r.relocated().test(SAGA + n)) {
                out.add("future: " + SAGA + n + " is set in Trunks' future but stays in the present");
            }
        }
        // The present keys include null and malformed future keys, to test both the range and the
        // parsing in number.
        for (String present : new String[]{"android_saga:16", "android_saga:3",
                "android_saga:15", "android_saga:1", "black_saga:1", "black_saga:12",
                "buu_saga:1", "future_saga:0", "future_saga:8", "future_saga:x", null}) {
            if (r.relocated().test(present)) {
                out.add("future: a present section (" + present + ") is moved into the future");
            }
        }
        // Expected machine table: open for (false,true,false), (true,false,false),
        // (true,true,true), (false,false,true) and (false,true,true); closed when all three are
        // false.
        if (!r.machine().open(false, true, false)) {
            out.add("future: the time machine opens only through Black - the "
                    + "future saga after the androids cannot reach the future");
        }
        if (!r.machine().open(true, false, false)
                || !r.machine().open(true, true, true)) {
            out.add("future: in the future (after a logout there) the time "
                    + "machine does not take him back");
        }
        if (!r.machine().open(false, false, true)
                || !r.machine().open(false, true, true)) {
            out.add("future: a character past Black's arrival loses the time "
                    + "machine he had");
        }
        if (r.machine().open(false, false, false)) {
            out.add("future: the time machine opens before the android saga is over");
        }
        // Every ending must match endFor exactly, and an android saga key must have none.
        if (r.ends().apply(Q3) != ClassicEnds.End.RETREATS
                || r.ends().apply(Q5) != ClassicEnds.End.RETREATS
                || r.ends().apply(Q2) != ClassicEnds.End.CONCEDES
                || r.ends().apply(Q4) != ClassicEnds.End.CONCEDES
                || r.ends().apply(Q6) != ClassicEnds.End.FELLED_BY_OTHER
                || r.ends().apply(Q1) != null || r.ends().apply(Q7) != null
                || r.ends().apply("android_saga:8") != null) {
            out.add("future: an ally or an android dies by the player's hand, "
                    + "or Cell ends other than by Trunks");
        }
        return out;
    }

    public static java.util.List<String> selfTest() {
        // Gathers complaints from judge on REAL, the resume and civilian checks, and fixed cases
        // for each helper; an empty list means every rule held.
        java.util.List<String> complaints = new java.util.ArrayList<>(judge(REAL));
        complaints.addAll(SceneResume.selfTest());
        complaints.addAll(SceneCivilian.Rules.problems());
        if (!aimsAtMachine(Q1) || !aimsAtMachine(Q7) || aimsAtMachine(Q3)
                || aimsAtMachine("android_saga:3")) {
            complaints.add("future: NOW does not lead to the time machine for the "
                    + "talks with Trunks, or leads there for a fight");
        }
        if (!leadsToMachine(Q1, false, StoryStatus.Reason.REQUIREMENTS)
                || !leadsToMachine(Q2, false, StoryStatus.Reason.MANUAL_BLOCKED)
                || leadsToMachine(Q1, true, StoryStatus.Reason.REQUIREMENTS)
                || leadsToMachine("android_saga:15", false, StoryStatus.Reason.REQUIREMENTS)
                || leadsToMachine(Q1, false, StoryStatus.Reason.ACTIVE)) {
            complaints.add("future: the present does not lead to Trunks' machine, "
                    + "or leads there from the future, an active quest or the present's saga");
        }
        if (!machineWay(true, 340.4, "north-east").contains("340 blocks to the north-east")
                || machineWay(true, 20, "east").contains("blocks")
                || machineWay(true, -1, "").contains("blocks")
                || !machineWay(false, -1, "").contains("cannot locate")
                || !machineWay(true, 340.4, "north-east").startsWith("in Trunks' future")) {
            complaints.add("future: NOW's way to Trunks' machine gives no distance "
                    + "while far, one while near, or no reason when unknown");
        }
        // Each mutant breaks one rule; if judge finds nothing wrong with one, the check itself is
        // too weak and that is reported.
        java.util.Map<String, Rules> mutants = java.util.Map.of(
                "present moved", new Rules(k -> relocated(k)
                        || "android_saga:16".equals(k), REAL.machine(), REAL.ends()),
                "future only through Black", new Rules(REAL.relocated(),
                        (f, o, b) -> f || b, REAL.ends()),
                "logout in the future without a way back", new Rules(REAL.relocated(),
                        (f, o, b) -> o || b, REAL.ends()),
                "Black progress lost", new Rules(REAL.relocated(),
                        (f, o, b) -> f || o, REAL.ends()),
                "androids killed", new Rules(REAL.relocated(), REAL.machine(),
                        k -> Q3.equals(k) ? ClassicEnds.End.FELLED_BY_OTHER : endFor(k)));
        mutants.forEach((name, m) -> {
            if (judge(m).isEmpty()) {
                complaints.add("future: the check does not catch the mutant '" + name + "'");
            }
        });
        // A relocated overworld requirement must hold in future_earth and fail in the overworld
        // and on Namek.
        if (!dimensionMet(true, FUTURE_ID, OVERWORLD_ID, false)
                || dimensionMet(true, OVERWORLD_ID, OVERWORLD_ID, true)
                || dimensionMet(true, "dragonminez:namek", OVERWORLD_ID, false)) {
            complaints.add("future: a future quest does not start in future_earth, "
                    + "or still starts in the present");
        }
        // Non-relocated quests and non-overworld requirements must keep DragonMineZ' answer
        // whatever it is.
        if (dimensionMet(false, FUTURE_ID, OVERWORLD_ID, false)
                || !dimensionMet(false, OVERWORLD_ID, OVERWORLD_ID, true)
                || !dimensionMet(true, FUTURE_ID, "dragonminez:namek", true)
                || dimensionMet(true, FUTURE_ID, "dragonminez:namek", false)) {
            complaints.add("future: the dimension rule reaches another quest or "
                    + "another dimension than the overworld");
        }
        if (!biomeLifted(true, FUTURE_ID) || biomeLifted(true, OVERWORLD_ID)
                || biomeLifted(false, FUTURE_ID)) {
            complaints.add("future: a future quest's plains or mountain do not hold "
                    + "in future_earth, or the lift reaches the present or another quest");
        }
        // A String has no questKey method, so questKeyOf must return null for it just as for null.
        if (questKeyOf(null) != null || questKeyOf("not a context") != null) {
            complaints.add("future: an unreadable evaluation context is read as a quest");
        }
        for (int q = 1; q <= 7; q++) {
            ClassicEnds.End end = endFor(SAGA + q);
            // No future ending may have a threshold of 0.25 or more.
            if (end != null && end.threshold >= 0.25) {
                complaints.add("future: an ally could take quest " + q + " to its ending");
            }
        }
        // Cross-checks that ClassicEnds routes future keys to the same endings that endFor gives.
        if (ClassicEnds.endFor(Q3) != ClassicEnds.End.RETREATS
                || ClassicEnds.endFor(Q6) != ClassicEnds.End.FELLED_BY_OTHER
                || ClassicEnds.endFor(Q1) != null) {
            complaints.add("future: ClassicEnds does not hand the future saga's "
                    + "fights to these endings - DragonMineZ' KILL would take them");
        }
        // Each of the seven sections needs a scene in SuperScenes.
        for (int q = 1; q <= 7; q++) {
            if (SuperScenes.scene(SAGA + q) == null) {
                complaints.add("future: quest " + q + " has no scene of the direction table");
            }
        }
        return complaints;
    }

    public static java.util.List<String> wovenCheck() {
        // The mixin counts as applied when any declared method of QuestAvailabilityChecker has a
        // name containing futureDimensionApplied; the first match returns no complaint.
        for (java.lang.reflect.Method method : QuestAvailabilityChecker.class.getDeclaredMethods()) {
            if (method.getName().contains("futureDimensionApplied")) {
                return java.util.List.of();
            }
        }
        return java.util.List.of("future: FutureStartDimensionMixin is not woven "
                + "into QuestAvailabilityChecker - future quests would wait for "
                + "the overworld in future_earth");
    }
}
