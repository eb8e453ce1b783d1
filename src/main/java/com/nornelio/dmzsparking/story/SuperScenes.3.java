package com.nornelio.dmzsparking.story;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.quest.SuperSagas;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SuperScenes {

    /** Short names for the language keys ("super.beerus.1" … ). */
    static final List<String> SHORT = List.of(
        "beerus", "rof", "u6", "black", "top", "broly", "hero",
        "android", "future", "buu", "daima", "gt", "movies");
    /** Number of scenes in each saga, in the order of {@link #SHORT}. */
    static final int[] SIZES = { 11, 9, 8, 12, 35, 5, 5, 22, 7, 42, 17, 46, 40 };

    enum Pose {
        STAND,
        DOWN,
        GONE
    }

    enum Leave {
        STAY,
        FLY,
        CARRY,
        EDGE,
        WALK
    }

    record Turn(double at, String form, boolean falls, List<Line> lines) {}

    private static final Map<String, Scene> BUILDING = new LinkedHashMap<>();

    static final List<String> SIX = List.of("botamo_u6", "frost_u6", "magetta_u6", "cabba_u6", "hit_u6");
    static final Map<String, Scene> SCENES;
    static final Map<String, ClassicEnds.End> ENDS;
    static final Set<String> TRANSFORMS;
    private static final Map<UUID, Fight> FIGHTS;

    /** The Universe 6 fighters on the bench; from bout 4 on, the one in the ring is left out. */
    static List<String> sixBench(int bout) {
        List<String> out = new ArrayList<>(SIX);
        if (bout >= 4 && bout - 4 < SIX.size()) {
            out.remove(bout - 4);
        }
        return out;
    }

    static Scene at(int saga, int number) {
        String id = SAGAS.get(saga);
        Scene s = new Scene(id + number,
            "super." + SHORT.get(saga) + "." + number);
        // Scenes register in creation order under the saga id followed by the number.
        BUILDING.put(s.quest, s);
        return s;
    }

    private static Map<String, ClassicEnds.End> ends() {
        return Map.of();
    }

    static String id(String questKey) {
        return questKey == null ? null : SuperSagas.renamed(questKey);
    }

    static Scene scene(String questKey) {
        return questKey == null ? null : SCENES.get(id(questKey));
    }

    /**
     * Matches by prefix in SAGAS order, so the first saga whose id starts the key wins. Returns -1
     * for null or unmatched keys.
     */
    static int saga(String questKey) {
        String k = id(questKey);
        for (int i = 0; k != null && i < SAGAS.size(); i++) {
            if (k.startsWith(SAGAS.get(i))) return i;
        }
        return -1;
    }

    /**
     * The text after the saga prefix must be a plain integer. Anything else gives 0, the same
     * result as an unknown saga.
     */
    static int number(String questKey) {
        int s = saga(questKey);
        if (s < 0) return 0;
        try {
            return Integer.parseInt(id(questKey).substring(SAGAS.get(s).length()));
        } catch (NumberFormatException notOurs) {
            return 0;
        }
    }

    /**
     * A scene's own end takes precedence over the ENDS table.
     */
    public static ClassicEnds.End endFor(String questKey) {
        Scene s = scene(questKey);
        return s != null ? s.end
            : questKey == null ? null : ENDS.get(id(questKey));
    }

    public static boolean ends(String questKey, String typeId) {
        // These two prefixes are tested on the raw key before renaming, and they never end a scene
        // here.
        if (questKey != null
            && (questKey.startsWith("buu_saga:") || questKey.startsWith("daima_saga:"))) {
            return false;
        }
        return endFor(questKey) != null && !TRANSFORMS.contains(typeId)
            && (MovieScenes.number(questKey) == 0
                || MovieScenes.joins(StoryModules.films(), questKey, typeId));
    }

    static boolean staged(String questKey) {
        Scene s = scene(questKey);
        return s != null && s.staged();
    }

    /** The health fractions at which the scene's moments play. */
    static double[] momentsAt(Scene s) {
        if (s == null) return new double[0];
        if (!s.turns.isEmpty()) {
            return s.turns.stream().mapToDouble(Turn::at).toArray();
        }
        return s.half.isEmpty() && s.fallsAtHalf == null
            ? new double[0] : new double[] { 0.5 };
    }

    static double heldAt(UUID owner, String questKey) {
        Fight fight = owner == null ? null : FIGHTS.get(owner);
        // Holds health only while the owner's fight is on this very quest.
        return fight != null && questKey != null && fight.quest.equals(id(questKey))
            ? SaiyanScenes.momentFloor(momentsAt(scene(questKey)), fight.beat,
                ClassicScenes.showing(owner + ":super"))
            : 0.0;
    }

    /**
     * Beat 0 waits until the player is near. Beat b then waits for health to drop to the threshold
     * at[b - 1]. With moments {0.5}, beat 1 at health 0.5 moves to 2, and beat 2 stays put because
     * no threshold is left. Negative health never advances a beat.
     */
    static int nextBeat(Scene s, int beat, boolean near, double health) {
        if (beat < 1) return near ? 1 : beat;
        double[] at = momentsAt(s);
        return beat - 1 < at.length && health >= 0.0 && health <= at[beat - 1]
            ? beat + 1 : beat;
    }

    /**
     * Turn i takes over at beat i + 2, so beats 0 and 1 show the base fighter at full health. Beat
     * 3 returns turns[1].
     */
    static Turn formAt(Scene s, int beat) {
        Turn now = new Turn(1.0, s.fighter, false, List.of());
        for (int i = 0; i < Math.min(beat - 1, s.turns.size()); i++) {
            now = s.turns.get(i);
        }
        return now;
    }

    static boolean form(Scene s, String figure) {
        return !s.turns.isEmpty()
            && (figure.equals(s.fighter)
                || s.turns.stream().anyMatch(t -> t.form().equals(figure)));
    }

    /**
     * A figure with turns shows only in its current form and is GONE in every other form.
     */
    static Pose pose(Scene s, int beat, String figure) {
        if (form(s, figure)) {
            Turn now = formAt(s, beat);
            return !figure.equals(now.form()) ? Pose.GONE
                : now.falls() ? Pose.DOWN : Pose.STAND;
        }
        // Not in the scene at all, or a joiner before the beat that brings it in.
        if (!s.allies.contains(figure) && !s.rivals.contains(figure)
            || s.joins.contains(figure) && beat < 2) {
            return Pose.GONE;
        }
        return figure.equals(s.fallsAtHalf) && beat >= fallBeat(s)
            ? Pose.DOWN : Pose.STAND;
    }

    /**
     * The figure falls at the beat of the first turn played at or below half health. Without turns
     * this is the half moment, beat 2. MAX_VALUE means the figure never falls.
     */
    static int fallBeat(Scene s) {
        if (s.turns.isEmpty()) return 2;
        for (int i = 0; i < s.turns.size(); i++) {
            if (s.turns.get(i).at() <= 0.5) return i + 2;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Names the moments crossed when going from beat `from` to beat `to`. "gather" plays on
     * reaching 1, "half" on reaching 2, and each turn b - 1 plays for each beat b before `to`.
     */
    static List<String> moments(Scene s, int from, int to) {
        List<String> out = new ArrayList<>();
        if (from < 1 && to >= 1) out.add("gather");
        if (from < 2 && to >= 2 && !s.half.isEmpty()) out.add("half");
        for (int b = Math.max(from, 1); b < to && b - 1 < s.turns.size(); b++) {
            out.add("turn:" + (b - 1));
        }
        return out;
    }

    static boolean playerOut(double playerY, double floor) {
        // The player counts as out more than 8 blocks below the floor.
        return playerY < floor - 8.0;
    }

    /**
     * Only the current form fights, from beat 1 on, and only while it is standing.
     */
    static boolean fights(Scene s, int beat, String figure) {
        String fighter = s.turns.isEmpty() ? s.fighter : formAt(s, beat).form();
        return beat >= 1 && figure.equals(fighter)
            && (s.allies.contains(figure) || form(s, figure))
            && pose(s, beat, figure) == Pose.STAND;
    }

    /** Scenes past 30 are tracked under a second key. */
    static String toldKey(String questKey) {
        int s = saga(questKey);
        int n = number(questKey);
        // Keys that are not numbered scenes give "".
        return s >= 0 && n >= 1
            ? "superTold." + SHORT.get(s) + (n > 30 ? ".2" : "") : "";
    }

    static int toldBit(String questKey) {
        int n = number(questKey);
        // Scenes 1 to 30 use bits 1 to 30 and scenes past 30 restart at bit 1 under the ".2" key,
        // so bit 0 is never set. Scene 5 gives 1 << 5 = 32 and scene 31 gives 1 << 1 = 2. Keys
        // without a number give 0, which matches no told bit.
        return n < 1 ? 0 : 1 << (n > 30 ? n - 30 : n);
    }

    static int startBeat(int told, String questKey) {
        // A scene already told starts at beat 1, which skips the gather moment.
        return (told & toldBit(questKey)) != 0 ? 1 : 0;
    }

    /** The NPC name before the first underscore of a figure key. */
    static String npcOf(String figure) {
        // "goku_gi" gives "goku". A key without an underscore is returned whole.
        int cut = figure.indexOf('_');
        return cut < 0 ? figure : figure.substring(0, cut);
    }

    /**
     * Holds the per-owner state of a running scene. The beat advances in place, while the quest,
     * dimension and owner stay fixed.
     */
    static final class Fight {
        final String quest;
        final ResourceKey<Level> dimension;
        final UUID owner;
        int beat;
        boolean resumed;
        final Map<String, Vec3> spots = new HashMap<>();
        final Set<String> worlds = new HashSet<>();
        final Set<String> scripted = new HashSet<>();
        Vec3 enemy;
        Vec3 fell;
        boolean held;

        Fight(String quest, ResourceKey<Level> dimension, UUID owner, int beat) {
            this.quest = quest;
            this.dimension = dimension;
            this.owner = owner;
            this.beat = beat;
        }
    }

    static Fight fightOf(UUID owner) {
        return FIGHTS.get(owner);
    }

    static String show(ServerPlayer owner) {
        return owner.m_20148_() + ":super";
    }

    /**
     * For example "<uuid>:super.goku_gi.down" for the downed copy.
     */
    static String key(UUID owner, String who, boolean down) {
        return owner + ":super." + who + (down ? ".down" : "");
    }

    /**
     * The order matters. Status reasons that block a story return untouched, each helper may
     * rewrite the status before the next one runs, and release runs before fight so a stale fight
     * is cleared first.
     */
    static StoryStatus.Status tick(ServerPlayer player, StoryStatus.Status base) {
        if (!ClassicScenes.scenesOn() || base == null) return base;
        if (!ClassicEnds.driven(player)) return base;
        switch (base.reason()) {
            case NO_CHARACTER, PROLOGUE_PENDING, PARTY_MEMBER,
                 NOT_TAKEN_OVER, CLASSIC_MODE, DIFFICULTY -> { return base; }
            default -> { }
        }
        try {
            String quest = GtRegie.quest(
                player, StorySnapshot.currentQuest(player));
            base = WhisLift.tick(player, quest, base);
            base = KaiCall.tick(player, quest, base);
            SuperTakes.tick(player, quest);
            base = BlackArc.way(player, quest, base);
            Fight held = FIGHTS.get(player.m_20148_());
            // Let go of a fight whose quest is no longer staged or whose world was left.
            if (!staged(quest)
                || (held != null && held.dimension != player.m_9236_().m_46472_())) {
                release(player);
                if (!staged(quest)) return base;
            }
            fight(player, player.m_284548_(), id(quest));
        } catch (RuntimeException broken) {
            DMZSparking.LOGGER.debug(
                "[Story] Super scene for {} skipped: {}",
                player.m_36316_().getName(), broken.toString());
        }
        return base;
    }

    /** The world the fight is in, or the player's own when it cannot be found. */
    private static ServerLevel levelOf(ServerPlayer player, Fight fight) {
        // Falls back to the player's own level when there is no fight or its dimension is not
        // loaded.
        ServerLevel level = fight == null ? null
            : player.m_20194_().m_129880_(fight.dimension);
        return level == null ? player.m_284548_() : level;
    }

    /**
     * The fight is kept only if its scene is still showing (or, outside the first saga, its ending
     * take is running) and the player is in the fight's dimension. Otherwise it is removed and its
     * figures depart.
     */
    static void release(ServerPlayer player) {
        Fight fight = FIGHTS.get(player.m_20148_());
        boolean ending = fight != null && saga(fight.quest) > 0
            && SuperTakes.running(player.m_20148_());
        if (!ClassicScenes.showing(show(player)) && !ending
            || fight == null
            || fight.dimension != player.m_9236_().m_46472_()) {
            if (FIGHTS.remove(player.m_20148_()) != null) {
                ServerLevel there = levelOf(player, fight);
                depart(player, there,
                    StorySnapshot.currentQuest(player), fight.quest);
            }
            return;
        }
        // The fight continues, so its figures are settled in place.
        settle(levelOf(player, fight), player, fight);
    }

    /**
     * Hands the finished scene's figures back: those the next scene keeps
     * stay, the rest leave by the exit their scene chose for them.
     */
    private static void depart(ServerPlayer player, ServerLevel there,
                               String next, String done) {
        List<String> stay = keep(player, next, done, there);
        // Any quest outside the first saga, including one with no saga at all, sends each figure
        // off by its exit. First-saga scenes hand their figures to ClassicScenes to depart.
        if (saga(done) != 0 && there != null) {
            AllyFight.forget(player.m_20148_());
            Scene ended = SCENES.get(done);
            // Exits start from the player when the player shares the fight's world, otherwise from
            // each figure.
            Vec3 from = player.m_9236_() == there ? player.m_20182_() : null;
            for (String who : TYPE.keySet()) {
                // Each figure may exist both upright and as a downed copy under ".down", so both
                // keys are checked.
                for (boolean down : new boolean[] { false, true }) {
                    String k = key(player.m_20148_(), who, down);
                    Entity e = ClassicScenes.figure(there, k);
                    if (e == null) continue;
                    if (stay.contains(k)) {
                        ClassicScenes.keep(there, k, player.m_20148_());
                    } else {
                        Regie.Exit exit = ended == null ? null : ended.exit(who);
                        // Without a moving exit, a downed or lying figure stays down and any other
                        // figure flies off.
                        if (exit == null || Regie.stays(exit)) {
                            exit = down || ClassicScenes.lying(e)
                                ? Regie.Exit.STAYS_DOWN : Regie.Exit.FLIES_OFF;
                        }
                        ClassicScenes.exit(there, k, exit,
                            from == null ? e.m_20182_() : from);
                    }
                }
            }
            return;
        }
        ClassicScenes.departing(player, there, stay,
            () -> removeFigures(there, player.m_20148_()));
    }

    /** Whether the scene's table lets a foe stay after it ends. */
    static boolean staysAfter(String questKey) {
        Scene s = SCENES.get(id(questKey));
        // A scene lets a foe stay when any foe's exit is STAYS or NEXT_SCENE.
        return s != null && s.cast.entrySet().stream().anyMatch(e ->
            SuperTakes.foe(e.getKey())
            && (e.getValue().exit() == Regie.Exit.STAYS
                || e.getValue().exit() == Regie.Exit.NEXT_SCENE));
    }

    static List<String> regie(Map<String, Scene> table) {
        List<String> out = regieOf(table);
        // Stripping Super 2 of its cast choices must add at least one complaint.
        Scene two = table.get("dmzsparking_s1_beerus:2");
        if (two != null) {
            Scene bare = two.copy();
            bare.cast = Map.of();
            Map<String, Scene> m = new LinkedHashMap<>(table);
            m.put("dmzsparking_s1_beerus:2", bare);
            if (regieOf(m).size() <= out.size()) out.add(
                "regie: a Super 2 without its choices of arrival and ending"
                    + " was not caught");
        }
        return out;
    }

    /**
     * Checks that every figure a scene names has a chosen arrival and exit,
     * and that those choices agree with its first take and its falls.
     */
    static List<String> castRules(Scene s, String where) {
        List<String> out = new ArrayList<>();
        Set<String> figures = new LinkedHashSet<>(s.allies);
        figures.addAll(s.rivals);
        for (List<SuperTakes.Take> takes : List.of(s.opening, s.closing)) {
            for (SuperTakes.Take t : takes) t.steps().forEach(x -> figures.add(x.who()));
        }
        for (String who : figures) {
            Regie.Part part = s.cast.get(who);
            if (part == null) {
                out.add("regie: " + where + " does not choose how " + who
                    + " comes and goes");
                continue;
            }
            // The first step of the opening that involves this figure.
            SuperTakes.Step first = null;
            for (SuperTakes.Take t : s.opening)
                for (SuperTakes.Step x : t.steps())
                    if (first == null && x.who().equals(who)) first = x;
            boolean set = first != null && first.what() == SuperTakes.Do.SET;
            // up() > 0 counts as in the sky. A LANDS figure must first be set in the sky, and a
            // PRESENT figure must first be set on the ground.
            if ((part.arrival() == Regie.Arrival.LANDS && set && first.up() <= 0)
                || (part.arrival() == Regie.Arrival.PRESENT && set
                    && first.up() > 0)) {
                out.add("regie: " + where + "'s " + who + " should "
                    + part.arrival() + " but its first take sets it "
                    + (first.up() > 0 ? "in the sky" : "on the ground"));
            }
            // STAYS_DOWN needs some way to fall: being a foe, the half-health fall, a falling
            // turn, or lying in a take.
            if (part.exit() == Regie.Exit.STAYS_DOWN && !SuperTakes.foe(who)
                && !who.equals(s.fallsAtHalf)
                && s.turns.stream().noneMatch(Turn::falls)
                && !SuperTakes.lies(s, who)) {
                out.add("regie: " + where + "'s " + who
                    + " stays down but never falls");
            }
            if (SuperTakes.foe(who)
                && (part.exit() == Regie.Exit.CARRIED_OFF
                    && s.leaves != Leave.CARRY
                || part.exit() == Regie.Exit.FLIES_OFF
                    && s.leaves != Leave.FLY)) {
                out.add("regie: " + where + "'s enemy should be "
                    + part.exit() + " but leaves " + s.leaves);
            }
        }
        return out;
    }

    private static List<String> regieOf(Map<String, Scene> table) {
        List<String> out = new ArrayList<>();
        for (int n = 1; n <= SIZES[0]; n++) {
            Scene s = table.get("dmzsparking_s1_beerus:" + n);
            if (s == null) out.add("regie: Super " + n + " has no scene");
            else out.addAll(castRules(s, "Super " + n));
        }
        for (int n : new int[] { 2, 3, 5, 6 }) {
            Scene w = table.get("dmzsparking_s1_beerus:" + n);
            if (w == null || !w.waits || !SuperTakes.standIns(w)
                || !SuperTakes.foe(String.valueOf(SuperTakes.firstFoe(w))))
                out.add("regie: Super " + n + " does not play its scene on"
                    + " arrival and then wait for the click on its enemy");
        }
        // Each opening scene should run between 20 and 60 seconds.
        for (int n : new int[] { 2, 3, 5, 6 }) {
            Scene w = table.get("dmzsparking_s1_beerus:" + n);
            // Estimates are in ticks at 20 per second, so 400 to 1200 ticks is 20 to 60 s. The
            // message rounds down, so 419 ticks shows as 20 s. A missing scene counts as 0 ticks.
            long ticks = w == null ? 0L : SuperTakes.estimate(w.opening);
            if (ticks < 400L || ticks > 1200L)
                out.add("regie: Super " + n + "'s scene takes " + ticks / 20L
                    + " s - not about 20-60 s");
        }
        if (!walksUpBefore(table.get("dmzsparking_s1_beerus:5"),
                "foe:saga_beerus", "guest:buu", 0)
            || !walksUpBefore(table.get("dmzsparking_s1_beerus:6"),
                "vegeta_super", "guest:bulma", 0))
            out.add("regie: the pudding's or the slap's quarrel is spoken"
                + " before the two stand together");
        Scene three = table.get("dmzsparking_s1_beerus:3");
        if (three == null
            || three.closing.stream().anyMatch(t -> t.cues().stream()
                .anyMatch(c -> c.fx() == SuperTakes.Fx.CRATE))
            || !List.of("foe:saga_super_pilaf", "foe:saga_super_mai",
                    "foe:saga_super_shu").stream()
                .allMatch(f -> three.exit(f) == Regie.Exit.STAYS_DOWN && ((SuperTakes.State) SuperTakes
                        .standing(three.closing, three.closing.size()).get(f)).posture()
                    == MomentPose.Posture.LIE))
            out.add("regie: Super 3's three do not stay down after the fight, or"
                + " a crate still drifts off");
        if (!staysAfter("dmzsparking_s1_beerus:11")
            || staysAfter("dmzsparking_s1_beerus:2")
            || !staysAfter("dmzsparking_s1_beerus:5"))
            out.add("regie: Whis does not stay after his lesson, Beerus does not"
                + " stay on deck for Super 6, or Beerus stays after Super 2");
        if (!SuperTakes.enemyWaits(true, 1, false)
            || !SuperTakes.enemyWaits(false, 0, true)
            || SuperTakes.enemyWaits(false, 1, true)
            || SuperTakes.enemyWaits(false, 0, false))
            out.add("regie: the enemy strikes before its scene, or is held after it");
        return out;
    }

    /**
     * The figure keys that outlive the ended scene: those whose exit stays,
     * plus the next scene's allies and rivals. Figures that teleport off or
     * retreat hurt are sent away here.
     */
    private static List<String> keep(ServerPlayer player, String quest,
                                     String done, ServerLevel level) {
        Scene s = quest == null ? null : SCENES.get(quest);
        List<String> out = new ArrayList<>();
        Scene ended = done == null ? null : SCENES.get(done);
        if (ended != null && level != null) {
            for (Map.Entry<String, Regie.Part> c : ended.cast.entrySet()) {
                String f = c.getKey();
                Regie.Exit exit = c.getValue().exit();
                if (SuperTakes.foe(f) || !TYPE.containsKey(f)) continue;
                for (boolean down : new boolean[] { false, true }) {
                    String k = key(player.m_20148_(), f, down);
                    Entity e = ClassicScenes.figure(level, k);
                    if (e == null) continue;
                    if (Regie.stays(exit)) {
                        out.add(k);
                    } else if (exit == Regie.Exit.TELEPORTS_OFF) {
                        SceneFx.teleportOut(level, e);
                        ClassicScenes.removeFigure(level, k, false);
                    } else if (exit == Regie.Exit.RETREATS_HURT) {
                        ClassicScenes.leave(level, k, player.m_20182_(), false);
                    }
                }
            }
        }
        if (s != null) {
            s.allies.forEach(a -> out.add(key(player.m_20148_(), a, false)));
            s.rivals.forEach(a -> out.add(key(player.m_20148_(), a, false)));
        }
        // Super 3 also keeps the downed goku_gi figure.
        if ("dmzsparking_s1_beerus:3".equals(id(quest))) {
            out.add(key(player.m_20148_(), "goku_gi", true));
        }
        return out;
    }
}
