package com.nornelio.dmzsparking.story;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SuperScenes {

    /** How the figures leave once a scene is over. */
    enum Leave {
        STAY,
        FLY,
        CARRY,
        EDGE,
        WALK
    }

    /** One scripted line; an empty speaker is shown without a name. */
    record Line(String key, String speaker, String text) {

        Component shown() {
            // An empty speaker is passed as null rather than as an empty name.
            return ClassicScenes.line(key, speaker.isEmpty() ? null : speaker, text);
        }
    }

    record Turn(double at, String form, boolean falls, List<Line> lines) {}

    /** One running fight. */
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

    /** One staged scene, built with chained setters. */
    static final class Scene {

        final String quest;
        /** Base key for the scene's line keys. */
        final String lineKey;
        ClassicEnds.End end;
        List<String> allies = List.of();
        List<String> rivals = List.of();
        String fighter;
        String fallsAtHalf;
        String finisher;
        List<Line> gather = List.of();
        List<Line> half = List.of();
        List<Line> ends = List.of();
        List<Line> after = List.of();
        Line down;
        List<String> goWith = List.of();
        Leave leaves = Leave.STAY;
        List<SuperTakes.Take> opening = List.of();
        List<SuperTakes.Take> closing = List.of();
        List<Line> open = List.of();
        boolean deck;
        /**
         * This default is kept until deck() sets both the flag and the centre together.
         */
        double[] centre = {0, 0};
        List<Turn> turns = List.of();
        Map<String, Regie.Part> cast = Map.of();
        boolean waits;
        boolean ring;
        SuperTakes.Laid laid;
        List<String> joins = List.of();

        Scene(String quest, String lineKey) {
            this.quest = quest;
            this.lineKey = lineKey;
        }

        /** Appends a turn; its lines are keyed by the turn's number, counted from 1. */
        Scene turn(double at, String form, boolean falls, String... pairs) {
            // Setters build a new list and never change the old one. Copies from copy() share
            // these lists, so this keeps a copy and its source independent.
            var t = new java.util.ArrayList<>(turns);
            t.add(new Turn(at, form, falls,
                    pairs(lineKey + ".turn." + (turns.size() + 1) + ".", pairs)));
            this.turns = List.copyOf(t);
            return this;
        }

        /** Casts the Universe 6 bench of this bout as present and staying. */
        Scene sixBench(int bout) {
            // Every bench figure is cast as PRESENT and STAYS. A later cast() of the same figure
            // overrides this.
            for (String r : SuperScenes.sixBench(bout)) {
                cast(r, Regie.Arrival.PRESENT, Regie.Exit.STAYS);
            }
            return this;
        }

        Scene cast(String figure, Regie.Arrival arrival, Regie.Exit exit) {
            // LinkedHashMap keeps figures in the order they were cast. Casting a figure again
            // replaces its part but keeps its first position.
            var c = new java.util.LinkedHashMap<>(cast);
            c.put(figure, new Regie.Part(arrival, exit));
            // The map is read-only from outside, so later changes must go through cast().
            this.cast = java.util.Collections.unmodifiableMap(c);
            return this;
        }

        Scene waits() {
            this.waits = true;
            return this;
        }

        Scene finisher(String f) {
            this.finisher = f;
            return this;
        }

        Scene ring() {
            this.ring = true;
            return this;
        }

        Scene laid(ResourceKey<Structure> structure, String template, Vec3 local) {
            this.laid = new SuperTakes.Laid(structure, template, local);
            return this;
        }

        Scene joins(String... j) {
            // List.of rejects null elements, so every name passed here must be non-null. The same
            // holds for leaves, allies, rivals, opening and closing.
            this.joins = List.of(j);
            return this;
        }

        /** The exit of a cast figure, or null if the figure is not cast. */
        Regie.Exit exit(String figure) {
            // A figure that is not cast has no part, so the lookup gives null instead of failing.
            var p = cast.get(figure);
            return p == null ? null : p.exit();
        }

        Scene leaves(Leave how, String... with) {
            this.leaves = how;
            this.goWith = List.of(with);
            return this;
        }

        Scene opening(SuperTakes.Take... t) { this.opening = List.of(t); return this; }

        Scene closing(SuperTakes.Take... t) { this.closing = List.of(t); return this; }

        Scene open(String... pairs) {
            this.open = pairs(lineKey + ".open.", pairs);
            return this;
        }

        Scene deck(double x, double z) { this.deck = true; this.centre = new double[] {x, z}; return this; }

        Scene end(ClassicEnds.End e) { this.end = e; return this; }

        Scene allies(String... a) {
            this.allies = List.of(a);
            return this;
        }

        Scene rivals(String... r) {
            this.rivals = List.of(r);
            return this;
        }

        Scene fighter(String f) {
            this.fighter = f;
            return this;
        }

        Scene fallsAtHalf(String f) {
            this.fallsAtHalf = f;
            return this;
        }

        Scene gather(String... pairs) {
            this.gather = pairs(lineKey + ".gather.", pairs);
            return this;
        }

        Scene half(String... pairs) {
            this.half = pairs(lineKey + ".half.", pairs);
            return this;
        }

        Scene down(String speaker, String text) {
            this.down = new Line(lineKey + ".down", speaker, text);
            return this;
        }

        Scene ends(String... pairs) {
            this.ends = pairs(lineKey + ".end.", pairs);
            return this;
        }

        Scene after(String... pairs) {
            this.after = pairs(lineKey + ".after.", pairs);
            return this;
        }

        /**
         * A scene counts as staged only when it has gather lines. Setting other lines alone does
         * not stage it.
         */
        boolean staged() {
            return !gather.isEmpty();
        }

        /** Every line of the scene. */
        List<Line> lines() {
            // Order is gather, open, half, each turn in order, down, ends, after. The result is a
            // fresh mutable list, so callers may change it.
            var all = new ArrayList<>(gather);
            all.addAll(open);
            all.addAll(half);
            turns.forEach(t -> all.addAll(t.lines()));
            // down is optional, and a null is left out instead of added.
            if (down != null) {
                all.add(down);
            }
            all.addAll(ends);
            all.addAll(after);
            return all;
        }

        /** A shallow copy of this scene. */
        Scene copy() {
            Scene c = new Scene(quest, lineKey);
            c.end = end;
            c.allies = allies;
            c.rivals = rivals;
            c.fighter = fighter;
            c.fallsAtHalf = fallsAtHalf;
            c.gather = gather;
            c.half = half;
            c.ends = ends;
            c.after = after;
            c.down = down;
            c.goWith = goWith;
            c.leaves = leaves;
            c.opening = opening;
            c.closing = closing;
            c.open = open;
            c.deck = deck;
            c.centre = centre;
            c.turns = turns;
            c.cast = cast;
            c.waits = waits;
            c.ring = ring;
            c.finisher = finisher;
            c.laid = laid;
            c.joins = joins;
            return c;
        }

        /** Turns speaker/text pairs into lines keyed prefix + 1, 2, ...; a trailing odd entry is ignored. */
        private static List<Line> pairs(String prefix, String... pairs) {
            var out = new ArrayList<Line>();
            // The bound i + 1 < length stops before a lone last entry. Five entries a, b, c, d, e
            // give keys prefix1 (a, b) and prefix2 (c, d), and e is dropped.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                out.add(new Line(prefix + (i / 2 + 1), pairs[i], pairs[i + 1]));
            }
            // The result is immutable. An empty or one-entry array gives an empty list.
            return List.copyOf(out);
        }
    }

    /**
     * Insertion order is kept, so scenes stay in the order they were registered.
     */
    private static final Map<String, Scene> BUILDING = new LinkedHashMap<>();

    /** Seats for the Universe 7 bench, the two boxes and the Universe 6 bench of this bout. */
    private static Object[] bench(int bout) {
        // The fixed seats always come first, and the Universe 6 bench follows them.
        var out = new java.util.ArrayList<Object>(java.util.List.of(
                SuperTakes.onSeat("goku_whis",   "u6.bench7.0"),
                SuperTakes.onSeat("vegeta_super","u6.bench7.3"),
                SuperTakes.onSeat("piccolo",     "u6.bench7.1"),
                SuperTakes.onSeat("buu",         "u6.bench7.2"),
                SuperTakes.onSeat("beerus",      "u6.box7.0"),
                SuperTakes.onSeat("whis",        "u6.box7.1"),
                SuperTakes.onSeat("champa_super","u6.box6.0"),
                SuperTakes.onSeat("vados_super", "u6.box6.1")));
        var six = sixBench(bout);
        // Seat ids are numbered from 0 in sixBench order, so the first figure takes u6.bench6.0.
        for (int i = 0; i < six.size(); i++) {
            out.add(SuperTakes.onSeat(six.get(i), "u6.bench6." + i));
        }
        return out.toArray();
    }

    static final List<String> SIX =
            List.of("botamo_u6", "frost_u6", "magetta_u6", "cabba_u6", "hit_u6");
    static final Map<String, Scene> SCENES;
    static final Map<String, ClassicEnds.End> ENDS;
    static final Set<String> TRANSFORMS;
    private static final Map<UUID, Fight> FIGHTS;
    private static final Map<String, Long> HOMED;
    static final long HOME_AGAIN = 200L;
    static final long LEAVE_WAIT = 1200L;
}
