package com.nornelio.dmzsparking.story;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SuperScenes {

    enum Leave { STAY, FLY, CARRY, EDGE, WALK }

    enum Pose { STAND, DOWN, GONE }

    /** A spoken line: its language key, its speaker (empty for none) and its fallback text. */
    record Line(String key, String speaker, String text) {
        /**
         * An empty speaker is passed on as null.
         */
        Component shown() { return ClassicScenes.line(key, speaker.isEmpty() ? null : speaker, text); }
    }

    /**
     * SIZES holds the number of quests in each saga, indexed by saga number.
     */
    static final int[] SIZES = {11, 9, 8, 12, 35, 5, 5, 22, 7, 42, 17, 46, 40};

    static final Set<ResourceLocation> RINGS = Set.of(
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "universal_arena"),
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "null_realm"),
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "zeno_expo"));

    static final Map<String, Scene> SCENES;
    static final Map<String, ClassicEnds.End> ENDS;

    /** Checks the endings of the sagas without scenes. */
    static List<String> ends(Map<String, ClassicEnds.End> ends) {
        List<String> out = new ArrayList<>();
        // Every bout needs an ending, and none may have a threshold of a quarter or more.
        for (int g = 1; g < SAGAS.size(); g++)
            for (int n = 1; n <= SIZES[g] && !DIRECTED.contains(g); n++) {
                String q = SAGAS.get(g) + n;
                // && binds tighter than ||, so a bout is Super 2's quests 2 to 8, or saga 4's
                // quests 3 to 5 and 7 to 35; quest 6 of saga 4 is not a bout.
                boolean bout = g == 2 && n >= 2 && n <= 8 || g == 4 && (n >= 3 && n <= 5 || n >= 7 && n <= 35);
                ClassicEnds.End e = ends.get(q);
                if (bout && e == null || e != null && e.threshold >= 0.25)
                    out.add("super: the bout " + q + " could kill, or an ally could take it to its ending");
            }
        // Fights on Frieza's soldiers and talks take no ending of ours.
        for (String q : List.of("dmzsparking_s2_rof:1", "dmzsparking_s2_rof:2", "dmzsparking_s2_rof:3", "dmzsparking_s2_rof:9",
                "dmzsparking_s3_u7vsu6:1", "dmzsparking_s3_u7vsu6:9", "dmzsparking_s4_black:1", "dmzsparking_s4_black:2",
                "dmzsparking_s4_black:4", "dmzsparking_s4_black:7", "dmzsparking_s4_black:11", "dmzsparking_s4_black:12",
                "dmzsparking_s5_top:10", "dmzsparking_s5_top:13", "dmzsparking_s5_top:36"))
            if (ends.get(q) != null)
                out.add("super: our ending reaches " + q + " - Frieza's soldiers or a talk");
        // No ending may name a Beerus quest or a quest outside the sagas.
        if (ends.keySet().stream().anyMatch(q -> q.startsWith("dmzsparking_s1_beerus:") || saga(q) < 1 || number(q) < 1 || number(q) > SIZES[saga(q)]))
            out.add("super: an ending of the sagas without scenes names a Beerus quest or none of ours");
        return out;
    }

    /** Checks Goku's climb through his forms in Super 2. */
    static List<String> climb(Scene s) {
        List<String> out = new ArrayList<>();
        // The early return gives an immutable list. Callers only read it or add it to their own
        // lists.
        if (s == null || s.turns.size() != 4 || !"goku_gi".equals(s.fighter)) return List.of(
                "super: Super 2 has lost Goku's climb - base, Super Saiyan, 2, 3, knocked down");
        int beat = 1; List<String> told = new ArrayList<>();
        // Health falls from 1.00 to 0.01 in steps of 0.01. A turn told at a health above its own
        // mark fired early: a turn at 0.75 told while h is 80 is reported.
        for (int h = 100; h >= 1; h--) {
            int next = nextBeat(s, beat, true, h / 100.0);
            for (String m : moments(s, beat, next)) {
                if (m.startsWith("turn:") && s.turns.get(Integer.parseInt(m.substring(5))).at() < h / 100.0)
                    out.add("super: Super 2's " + m + " comes above its mark");
                told.add(m);
            }
            beat = next;
        }
        // The climb starts at beat 1 and tells four turns, so it must end at beat 5 with each turn
        // told once, in order.
        if (!told.equals(List.of("turn:0", "turn:1", "turn:2", "turn:3")) || beat != 5)
            out.add("super: Super 2's turns are told " + told + " - not each once, in order");
        // Exactly one form of Goku's shows at every beat — never two, never none.
        List<String> forms = new ArrayList<>(List.of(s.fighter));
        s.turns.forEach(t -> forms.add(t.form()));
        for (int b = 0; b <= 5; b++) {
            // The lambda needs an effectively final copy of b.
            int bb = b;
            long there = forms.stream().distinct().filter(f -> pose(s, bb, f) != Pose.GONE).count();
            if (there != 1) out.add("super: at beat " + b + " of Super 2 " + there + " of Goku's forms are there");
        }
        // Knocked down, no form of Goku fights; each form fights in its own beat, and Whis never does.
        if (pose(s, 5, "goku_gi") != Pose.DOWN || forms.stream().anyMatch(f -> fights(s, 5, f))
                || !fights(s, 4, "goku_ssj3") || !fights(s, 1, "goku_gi") || pose(s, 3, "goku_ssj2") != Pose.STAND
                || fights(s, 2, "whis")) out.add("super: Goku fights on knocked down, is not the fighter in his form, or Whis fights");
        // A restart past Super Saiyan 2 resumes in that form without telling a turn again.
        int now = SceneResume.settle(0, b -> nextBeat(s, b, true, 0.5));
        // A record standing at beat 3 with the scene settled at 3 must resume at 3 and have
        // nothing left to tell at half health.
        int r = SceneResume.resume(startBeat(toldBit(s.quest), s.quest), 3, now);
        if (now != 3 || r != 3 || !moments(s, r, nextBeat(s, r, true, 0.5)).isEmpty() || pose(s, r, "goku_ssj2") != Pose.STAND)
            out.add("super: after a restart past Super Saiyan 2 Goku is in another form, or a turn is told again");
        return out;
    }

    private static List<String> concat(List<String> a, List<String> b) {
        List<String> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    /** After a restart no scene tells a moment again, and with its record lost it does not tell missed moments all at once. */
    static List<String> resumed(Map<String, Scene> scenes) {
        List<String> complaints = new ArrayList<>();
        for (var e : scenes.values()) {
            if (!e.staged()) continue;
            // Each scene is walked at full health and at 0.4, so the turns that only fire below
            // half are covered too.
            for (double health : new double[]{1.0, 0.4}) {
                int beat = 0;
                // At most 8 steps are taken, stopping once the beat no longer moves.
                for (int i = 0; i < 8; i++) {
                    int next = nextBeat(e, beat, true, health);
                    if (next == beat) break;
                    beat = next;
                }
                int start = startBeat(toldBit(e.quest), e.quest);
                int now = SceneResume.settle(0, b -> nextBeat(e, b, true, health));
                // A record standing at the beat reached: nothing is said again.
                int r = SceneResume.resume(start, beat, now);
                if (!moments(e, r, nextBeat(e, r, true, health)).isEmpty())
                    complaints.add("super: after a restart " + e.quest + " shows a told moment again");
                // With the record lost, at most one moment is said at a time.
                r = SceneResume.resume(start, 0, now);
                List<String> lost = moments(e, r, nextBeat(e, r, true, health));
                if (lost.contains("gather") || lost.size() > 1)
                    complaints.add("super: with its record lost " + e.quest + " shows missed moments one after another");
            }
        }
        return complaints;
    }

    public static List<String> selfTest() {
        List<String> complaints = new ArrayList<>(check(SCENES));
        complaints.addAll(ends(ENDS));
        int directed = 0;
        for (int s : DIRECTED) directed += SIZES[s];
        // The scenes must number one fewer than the quests of the directed sagas, and the Top
        // quest 11 must not be among them.
        if (SCENES.size() != directed - 1 || SCENES.containsKey("dmzsparking_s5_top:11"))
            complaints.add("super: " + SCENES.size() + " scenes for the directed arcs' " + (directed - 1) + " quests");
        // Every broken scene must be caught by check.
        List<Map.Entry<String, Consumer<Scene>>> mutants = new ArrayList<>();
        mutants.add(Map.entry("dmzsparking_s1_beerus:5", s -> s.end = ClassicEnds.End.FELLED_BY_OTHER));
        mutants.add(Map.entry("dmzsparking_s1_beerus:7", s -> s.allies = List.of("goku_super", "vegeta_super")));
        mutants.add(Map.entry("dmzsparking_s1_beerus:2", s -> s.fighter = "whis"));
        mutants.add(Map.entry("dmzsparking_s1_beerus:2", s -> s.rivals = List.of("goku_super")));
        mutants.add(Map.entry("dmzsparking_s1_beerus:4", s -> s.leaves = Leave.FLY));
        mutants.add(Map.entry("dmzsparking_s4_black:8", s -> s.gather = List.of(new Line("x", "", "x"))));
        mutants.add(Map.entry("dmzsparking_s1_beerus:5", s -> s.ends = List.of()));
        mutants.add(Map.entry("dmzsparking_s1_beerus:5", s -> s.end = null));
        mutants.add(Map.entry("dmzsparking_s1_beerus:11", s -> s.end = ClassicEnds.End.KNOCKOUT));
        // Each mutant works on a copied map holding a copy of one scene, so SCENES is never
        // changed. Every mutant assigns a field rather than changing a list in place.
        for (var m : mutants) {
            Map<String, Scene> mutant = new HashMap<>(SCENES);
            Scene sc = mutant.get(m.getKey()).copy();
            m.getValue().accept(sc);
            mutant.put(m.getKey(), sc);
            if (check(mutant).isEmpty()) complaints.add("super: the mutant at " + m.getKey() + " was not caught");
        }
        Map<String, Scene> missing = new HashMap<>(SCENES);
        missing.remove("dmzsparking_s1_beerus:6");
        if (check(missing).isEmpty()) complaints.add("super: a quest of the Beerus arc without a scene was not caught");
        Map<String, Scene> old = new HashMap<>(SCENES);
        // This is a Top scene with a gather line; check must reject it because it lies outside the
        // Beerus arc.
        Scene top = new Scene("dmzsparking_s5_top:36", "super.top.36");
        top.gather = List.of(new Line("super.top.1.gather.1", "Zeno", "x"));
        old.put(top.quest, top);
        if (check(old).isEmpty()) complaints.add("super: a scene outside the Beerus arc was not caught");
        // The sagas without scenes stage nothing.
        for (int g = 1; g < SAGAS.size(); g++)
            for (int n = 1; n <= SIZES[g] && !DIRECTED.contains(g); n++) {
                String q = SAGAS.get(g) + n;
                if (scene(q) != null || staged(q))
                    complaints.add("super: " + q + " still sets a scene figure or says a line outside the Beerus arc");
            }
        // An ending on Frieza's soldiers or on a talk must be caught, and the directed sagas end by their scenes only.
        Map<String, ClassicEnds.End> soldiers = new HashMap<>(ENDS);
        soldiers.put("dmzsparking_s2_rof:3", ClassicEnds.End.KNOCKOUT);
        Map<String, ClassicEnds.End> talk = new HashMap<>(ENDS);
        talk.put("dmzsparking_s5_top:13", ClassicEnds.End.KNOCKOUT);
        // ENDS itself must be empty, so that no saga is ended by this map.
        if (ends(soldiers).isEmpty() || ends(talk).isEmpty() || !ENDS.isEmpty())
            complaints.add("super: our ending on Frieza's soldiers or on a talk was not caught, or a directed saga still ends by ENDS");
        // Both id styles are read. "top_saga:14" counts as quest 14, a null or non-numeric id
        // gives 0 and no ending, and "u7vsu6_saga" is saga 2.
        if (number("top_saga:14") != 14 || endFor("top_saga:14") != ClassicEnds.End.KNOCKOUT
                || endFor("beerus_saga:5") != ClassicEnds.End.CONCEDES
                || number("frieza_saga:16") != 0 || endFor("frieza_saga:16") != null
                || endFor("saiyan_saga:3") != null || number(null) != 0 || endFor(null) != null
                || number("dmzsparking_s5_top:x") != 0 || endFor("dmzsparking_s2_rof:2") != null
                || saga("u7vsu6_saga:9") != 2)
            complaints.add("super: a quest outside our sagas is read as one, or a 1.4.x id is not");
        // Toppo's first form does not end the fight; his God of Destruction form does.
        if (ends("dmzsparking_s5_top:32", "dmzsparking:saga_tk_toppo")
                || !ends("dmzsparking_s5_top:32", "dmzsparking:saga_tk_toppo_god")
                || !ends("top_saga:32", "dmzsparking:saga_tk_toppo_god")
                || ends("buu_saga:1", "dragonminez:saga_goten")
                || ends("daima_saga:14", "dragonminez:saga_vegeta_mini"))
            complaints.add("super: Toppo's first form would be ended before he turns into a God of Destruction");
        // ClassicEnds hands the Super fights to these endings.
        if (ClassicEnds.endFor("dmzsparking_s5_top:14") != ClassicEnds.End.KNOCKOUT
                || ClassicEnds.endFor("black_saga:12") != ClassicEnds.End.FELLED_BY_OTHER
                || ClassicEnds.endFor("dmzsparking_s2_rof:3") != ClassicEnds.End.KNOCKOUT
                || ClassicEnds.endFor("dmzsparking_s1_beerus:2") != ClassicEnds.End.CONCEDES
                || ClassicEnds.endFor("buu_saga:16") != BuuScenes.endFor("buu_saga:16"))
            complaints.add("super: ClassicEnds does not hand the Super fights to these endings - the quest's KILL would take them");
        // And a beat never comes before the player is near, nor points past its own stages.
        Scene party = SCENES.get("dmzsparking_s1_beerus:5");
        // Without a half turn, a drop to 0.2 must leave the scene at beat 1.
        Scene plain = party.copy();
        plain.half = List.of();
        plain.fallsAtHalf = null;

        // The beat stays at 0 until the player is near. Near at 0.1 health it moves by one beat
        // only. From beat 1 it waits at 0.6, moves at 0.5, and ignores a negative health.
        if (nextBeat(party, 0, false, 1.0) != 0 || nextBeat(party, 0, true, 0.1) != 1
                || nextBeat(party, 1, true, 0.6) != 1 || nextBeat(party, 1, true, 0.5) != 2
                || nextBeat(party, 1, true, -1.0) != 1 || nextBeat(plain, 1, true, 0.2) != 1)
            complaints.add("super: a beat comes before the player is near, out of order, or where the scene has no turn");
        // Gotenks stops fighting once down, and Whis only watches.
        if (pose(party, 1, "gotenks") != Pose.STAND || pose(party, 2, "gotenks") != Pose.DOWN
                || fights(party, 2, "gotenks") || !fights(party, 1, "gotenks") || fights(party, 0, "gotenks")
                || pose(party, 1, "whis") != Pose.STAND || fights(party, 1, "whis")
                || pose(party, 1, "vegeta") != Pose.GONE)
            complaints.add("super: Gotenks fights on after Beerus' tap, or Whis joins the fight");
        // Super 2 climbs turn by turn: base, Super Saiyan, Super 2, Super 3, then down.
        complaints.addAll(climb(SCENES.get("dmzsparking_s1_beerus:2")));
        // Every quest's gathering has a record bit of its own.
        Map<String, Set<Integer>> bits = new HashMap<>();
        // A bit of 0 counts as no record. Each bit may appear only once under its key, or two
        // gatherings would share one record.
        for (String q : SCENES.keySet())
            if (toldBit(q) == 0 || !bits.computeIfAbsent(toldKey(q), k -> new HashSet<>()).add(toldBit(q)))
                complaints.add("super: the gathering of " + q + " has no record bit of its own");
        // Top quest 33 is stored under a ".2" key, apart from quest 3. Its bit being set resumes
        // at beat 1, and no bit resumes at 0. Frieza's saga has no key at all.
        if (startBeat(toldBit("dmzsparking_s5_top:33"), "dmzsparking_s5_top:33") != 1 || startBeat(0, "dmzsparking_s5_top:33") != 0
                || toldKey("dmzsparking_s5_top:3").equals(toldKey("dmzsparking_s5_top:33"))
                || !toldKey("dmzsparking_s5_top:33").equals("superTold.top.2")
                || !toldKey("top_saga:3").equals("superTold.top") || !toldKey("frieza_saga:3").isEmpty()
                || !toldKey("gt_saga:3").equals("superTold.gt") || !toldKey("buu_saga:33").equals("superTold.buu.2"))
            complaints.add("super: a gathering would be said twice, or two quests share a record bit");
        // A fall from the ring counts, a step off the floor does not.
        double floor = 64.0;
        if (!playerOut(floor - 8.0 - 0.5, floor) || playerOut(floor - 2, floor) || playerOut(floor, floor))
            complaints.add("super: a player's fall from the ring is missed, or a step off the floor counts");
        if (!RINGS.contains(ResourceLocation.fromNamespaceAndPath("dmzsparking", "zeno_expo")) || RINGS.size() != 3)
            complaints.add("super: Zeno's Expo is no measured ring, or a ring is counted that was never measured");
        complaints.addAll(resumed(SCENES));
        complaints.addAll(WhisLift.selfTest());
        complaints.addAll(KaiCall.selfTest());
        complaints.addAll(SuperTakes.selfTest(SCENES));
        complaints.addAll(RofArc.selfTest());
        complaints.addAll(U6Arc.selfTest(SCENES));
        complaints.addAll(BlackArc.selfTest(SCENES));
        complaints.addAll(SuperFilms.selfTest(SCENES));
        complaints.addAll(CellFuture.selfTest(SCENES));
        complaints.addAll(TopArc.selfTest(SCENES));
        complaints.addAll(Sidelines.selfTest(SCENES));
        complaints.addAll(BuuArc.selfTest(SCENES));
        complaints.addAll(DaimaArc.selfTest(SCENES));
        complaints.addAll(GtRegie.selfTest(SCENES));
        complaints.addAll(MovieRegie.selfTest(SCENES));
        complaints.addAll(regie(SCENES));
        complaints.addAll(Regie.selfTest());
        if (!"goku".equals(npcOf("goku_ssj3")) || !"gohan".equals(npcOf("gohan"))
                || !"a18".equals(npcOf("a18")))
            complaints.add("super: an ally is not matched with the world's own quest figure");
        // Scenes and their figures are keyed by their owner, so they wait for him and go at his logout.
        UUID u = new UUID(11, 11);
        // The owner is read back from "uuid:super", and figure keys start with "uuid:", so they
        // can be found by that prefix at logout.
        if (!u.equals(ClassicScenes.ownerOf(u + ":super")) || !key(u, "whis", false).startsWith(u + ":"))
            complaints.add("super: a scene would not wait for its reader, or its figures would not go at his logout");
        // Every line of a scene needs a text in the language file.
        try (InputStream in = SuperScenes.class.getResourceAsStream("/assets/dmzsparking/lang/en_us.json")) {
            // A missing language file reads as empty, so every line is reported rather than
            // thrown. A parse failure is caught below and reported as one complaint.
            JsonObject lang = in == null ? new JsonObject()
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            List<String> needed = new ArrayList<>();
            SCENES.values().forEach(sc -> sc.lines().forEach(l -> needed.add(l.key())));
            for (String k : needed)
                if (!lang.has("message.dmzsparking.classic." + k)) complaints.add("super: no text for " + k);
        } catch (Exception unreadable) {
            complaints.add("super: the language file cannot be read: " + unreadable);
        }
        return complaints;
    }
}
