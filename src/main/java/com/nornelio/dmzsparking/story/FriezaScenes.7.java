package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus so the static logout and server-stop handlers below run
 * without an instance.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FriezaScenes {

    enum Pose {
        STAND,
        DOWN,
        GONE
    }

    /**
     * Keyed by the player's UUID and held in static memory, so entries outlive a world unless
     * onLogout or onStopped removes them.
     */
    private static final Map<UUID, Fight> FIGHTS = new ConcurrentHashMap<>();

    private static final Map<UUID, Vec3> PODS = new ConcurrentHashMap<>();

    /**
     * oneBodyApart pairs this order index by index with the spots from SaiyanScenes.allySpots, so
     * reordering moves each fighter to a different spot.
     */
    static final List<String> LINE_UP = List.of(
            "recoome", "burter", "ginyu", "jeice", "guldo");

    static final List<String> ARRIVAL_ALLIES = List.of("vegeta", "krillin", "gohan");

    /**
     * One {forward, right} row per ARRIVAL_ALLIES entry, in the same order, passed to besideOf; a
     * fourth ally would need a fourth row.
     */
    static final double[][] BESIDE = {{1.0, 3.0}, {1.0, -2.5}, {2.0, -4.5}};

    record Meet(Vec3 villain, Vec3 from) {}
    /**
     * Filled by meeting and read by meetingJoin; it is cleared only when the server stops.
     */
    private static final Map<UUID, Meet> MEETS = new ConcurrentHashMap<>();

    private static void meeting(ServerPlayer player, ServerLevel level, String questKey) {
        // OR-ing the bit keeps the bits of earlier meetings, so replaying a meeting leaves the
        // phase unchanged.
        ClassicScenes.setPhase(player, "friezaTold",
                ClassicScenes.phase(player, "friezaTold") | metBit(questKey));
        UUID owner = player.m_20148_();
        String show = show(player);
        Vec3[] fixed = meetGround(level, player, questKey);
        Vec3 me = fixed != null ? fixed[0] : player.m_20182_();
        Vec3 ahead = fixed != null ? fixed[1] : ahead(player);
        Vec3 dir = leaveTowards(ahead, null, me);
        Vec3 villain = fixed != null ? fixed[1]
                : SaiyanScenes.allySpots(me, ahead, 12.0, 1).get(0);
        // The scene starts 10 ticks (half a second) after the current game time, and every beat
        // below is timed from this value.
        long now = level.m_46467_() + 10;
        // In quest 12 the other figures of the meeting stand there from the start.
        boolean setUp = "frieza_saga:12".equals(questKey);
        if (setUp) {
            for (Map.Entry<String, Vec3> f : meetSpots(questKey, villain, me).entrySet()) {
                ClassicScenes.spawnFigure(level, TYPE.get(f.getKey()), f.getValue(),
                        villain, look(TYPE.get(f.getKey())),
                        key(owner, f.getKey(), false), false);
            }
        }
        Vec3 spot = flyIn(level, owner + ":frieza.in.meet", meetKey(owner),
                meets(questKey), villain, me, dir, now);
        // flyIn returns null when the figure cannot be spawned; the meeting then falls back to the
        // planned villain spot.
        spot = spot == null ? villain : spot;
        // This stores where the figure actually stands, so meetingJoin can move the real fighter
        // onto that point.
        MEETS.put(owner, new Meet(spot, me));
        SaiyanScenes.tor3(level, player, questKey + " meeting", BlockPos.m_274446_(spot),
                "open, not started, on ground in the Ajissa plains, never met", true, 12.0);
        // Otherwise Vegeta flies in afterwards: soon in quest 5, later in the others.
        Map<String, Vec3> cast = meetSpots(questKey, spot, me);
        if (!setUp && cast.containsKey("vegeta")) {
            flyInLater(level, owner, "meet.vegeta", key(owner, "vegeta", false),
                    "dragonminez:saga_vegeta_namek", cast.get("vegeta"), spot, dir,
                    "frieza_saga:5".equals(questKey) ? now + 20 : now + 80);
        }
        Component vegetaArrives = ClassicScenes.line("frieza.meet.vegeta", null,
                "A second light comes down on a rock behind him: Vegeta, arms folded.");
        // All meeting lines are spoken from the villain's spot, not from the player.
        Vec3 from = spot;
        // Every quest number without its own case gets the Frieza lines.
        Component[] lines = switch (number(questKey)) {
            case 2 -> new Component[] {
                    ClassicScenes.line("frieza.meet.cui.1", null,
                            "A purple soldier drops out of the sky in front of you, his scouter beeping."),
                    ClassicScenes.line("frieza.cui.2", "Cui",
                            "So you're the ones who slipped past Frieza's patrols. Lord Frieza will be pleased with your heads."),
                    vegetaArrives,
                    ClassicScenes.line("frieza.cui.3", "Vegeta", "Cui. Still Frieza's errand boy? Go on - soften him up for me."),
                    ClassicScenes.line("frieza.meet.cui.2", "Cui",
                            "V-Vegeta...! Fine. Your little friend first - then you.")};
            case 4 -> new Component[] {
                    ClassicScenes.line("frieza.meet.dodoria.1", null,
                            "Something heavy drops out of the sky and cracks the ground in front of you: Dodoria, a Namekian village still on his armour."),
                    ClassicScenes.line("frieza.dodoria.2", "Dodoria",
                            "Another one? Fine - Lord Frieza won't miss a few more."),
                    vegetaArrives,
                    ClassicScenes.line("frieza.dodoria.3", "Vegeta",
                            "Keep him busy. Dodoria and I have something to settle."),
                    ClassicScenes.line("frieza.meet.dodoria.2", "Dodoria", "Vegeta?! ...Then I'll squash your friend first.")};
            case 5 -> new Component[] {
                    ClassicScenes.line("frieza.meet.zarbon.1", null,
                            "Zarbon, Frieza's right hand, sets down in front of you and brushes the dust from his cape."),
                    vegetaArrives,
                    ClassicScenes.line("frieza.zarbon.2", "Vegeta",
                            "Go on, fight him. Show me what he's hiding. I have a score to settle with him myself."),
                    ClassicScenes.line("frieza.zarbon.3", "Zarbon", "Vegeta's little friend? Then you'll share his end.")};
            case 6 -> new Component[] {
                    ClassicScenes.line("frieza.prince.1", null,
                            "Vegeta lands in front of you, a Dragon Ball under his arm. He has grown stronger since Earth."),
                    ClassicScenes.line("frieza.prince.2", "Vegeta",
                            "You again. You've been chasing the same Dragon Balls as me. Let's see if you're worth sparing."),
                    ClassicScenes.line("frieza.meet.prince.1", null,
                            "He sets the Dragon Ball down behind him and raises his fists.")};
            default -> new Component[] {
                    ClassicScenes.line("frieza.first.1", null,
                            "A hover chair, a small figure, a quiet voice. The air goes still."),
                    ClassicScenes.line("frieza.first.2", "Frieza",
                            "You wished for the Dragon Balls? How bold. I'll take my time with you."),
                    ClassicScenes.line("frieza.meet.frieza.2", "Krillin",
                            "That's... Frieza. Everything in me is screaming to run."),
                    ClassicScenes.line("frieza.first.3", "Vegeta", "Frieza. I've waited my whole life for this."),
                    ClassicScenes.line("frieza.meet.frieza.3", "Frieza",
                            "Vegeta. You always were my favourite monkey. Come, then - all of you.")};
        };
        ClassicScenes.lines(show, level, from, player, now, 70, lines);
    }

    /**
     * Does nothing unless this player has a recorded meeting, the figure's type is the one this
     * quest brings in, and the player is within 48 blocks of the meeting spot.
     */
    private static void meetingJoin(ServerLevel level, Entity figure, ServerPlayer owner,
                                    String questKey) {
        Meet meet = MEETS.get(owner.m_20148_());
        if (meet == null || !meets(questKey).equals(SaiyanScenes.typeId(figure))
                || owner.m_20182_().m_82554_(meet.villain()) > 48.0) {
            return;
        }
        Vec3 out = meet.villain();
        // The live fighter takes the scene figure's place, turned toward the player, before the
        // scene figure is removed, so only one body is there at any time.
        figure.m_7678_(out.f_82479_, out.f_82480_, out.f_82481_,
                StoryController.yawTowards(out, owner.m_20182_()), 0.0F);
        ClassicScenes.removeFigure(level, meetKey(owner.m_20148_()), false);
        DMZSparking.LOGGER.info("[Story] Frieza {}: {} steps out of his figure at {} {} {}.",
                questKey, comer(questKey), Math.round(out.f_82479_), Math.round(out.f_82480_),
                Math.round(out.f_82481_));
    }

    /**
     * Spawns the figure under `key` once. A repeat call finds the existing figure and returns its
     * position without spawning or scheduling anything. Returns null if the spawn fails.
     */
    private static Vec3 flyIn(ServerLevel level, String moves, String key, String typeId,
                              Vec3 near, Vec3 face, Vec3 from, long at) {
        Entity already = ClassicScenes.figure(level, key);
        if (already != null) return already.m_20182_();
        Entity figure = ClassicScenes.spawnFigure(level, typeId, near, face,
                look(typeId), key, false);
        if (figure == null) return null;
        // f_19797_ is the entity tick count, so 0 means this figure was just spawned. Only then is
        // its spawned position used as the landing spot and the figure lifted for a fly-in. An
        // older figure walks to `near`.
        Vec3 spot = figure.f_19797_ == 0 ? figure.m_20182_() : near;
        if (figure.f_19797_ == 0) {
            // This lifts the figure 24 blocks back along `from` and 20 up. With spot (0,64,0) and
            // from (0,0,1), it starts at (0,84,24).
            Vec3 above = spot.m_82549_(from.m_82490_(24.0)).m_82520_(0.0, 20.0, 0.0);
            // Gravity is off so the lifted figure hangs in the air until the walk brings it down.
            figure.m_20242_(true);
            figure.m_6034_(above.f_82479_, above.f_82480_, above.f_82481_);
        }
        // When the walk ends, the figure turns to face `face`. It is looked up again because it
        // may be gone by then.
        ClassicScenes.beat(moves, at, () -> ClassicScenes.walk(level, key, spot, true, () -> {
            Entity f = ClassicScenes.figure(level, key);
            if (f != null) ClassicScenes.face(f, face);
        }));
        return spot;
    }

    /**
     * Nothing is spawned until `at`. The fly-in itself then starts one tick after that beat fires.
     */
    private static void flyInLater(ServerLevel level, UUID owner, String name, String key,
                                   String typeId, Vec3 near, Vec3 face, Vec3 from, long at) {
        String moves = owner + ":frieza.in." + name;
        ClassicScenes.beat(moves, at, () -> flyIn(level, moves, key, typeId, near, face,
                from, level.m_46467_() + 1));
    }

    private static void ends(ServerLevel level, UUID owner, String name, String key,
                             String quest, String figure, Vec3 from, long at) {
        ClassicScenes.beat(owner + ":frieza.fly." + name, at,
                () -> end(level, key, quest, figure, from));
    }

    private static void end(ServerLevel level, String key, String quest,
                            String figure, Vec3 from) {
        // A figure that is already gone is left alone.
        Entity f = ClassicScenes.figure(level, key);
        if (f == null) return;
        Regie.Exit exit = SagaRegie.exit(quest, figure);
        // If SagaRegie gives no exit, the figure goes to the next scene. It leaves toward a point
        // 10 blocks back along `from` from where it stands, e.g. from (0,0,1) at (5,64,5) gives
        // (5,64,-5).
        ClassicScenes.exit(level, key,
                exit == null ? Regie.Exit.NEXT_SCENE : exit,
                f.m_20182_().m_82546_(from.m_82490_(10.0)));
    }

    /**
     * Kid Gohan gets texture variant 1. Every other type gets -1, which dress treats as "leave the
     * texture alone".
     */
    static int look(String typeId) {
        return "dragonminez:saga_kid_gohan".equals(typeId) ? 1 : -1;
    }

    private static void dress(Entity figure) {
        // A null figure gets -1 and is not touched.
        int look = figure == null ? -1 : look(
                EntityType.m_20613_(figure.m_6095_()).toString());
        if (look >= 0 && figure instanceof DBSagasEntity db) {
            db.setTextureVariant(look);
        }
    }

    private static void blast(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 step = to.m_82546_(from);
        // The beam has at least 4 steps, or 3 per block. A 10-block beam gives 30 steps; the loop
        // includes both ends, so it draws 31 particles. A zero-length beam puts 5 particles on
        // `from`.
        int n = (int) Math.max(4, step.m_82553_() * 3);
        for (int i = 0; i <= n; i++) {
            Vec3 p = from.m_82549_(step.m_82490_((double) i / n));
            level.m_8767_((SimpleParticleType)
                            MainParticles.KI_TRAIL.get(), p.f_82479_, p.f_82480_, p.f_82481_,
                    1, 0.03, 0.03, 0.03, 0.0);
        }
        level.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_,
                MainSounds.KI_BEAM_FIRE.get(), SoundSource.HOSTILE,
                1.0F, 1.2F);
    }

    /**
     * Drops this player's fight and pod state and the AllyFight memory.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        FIGHTS.remove(event.getEntity().m_20148_());
        PODS.remove(event.getEntity().m_20148_());
        AllyFight.forget(event.getEntity().m_20148_());
    }

    /**
     * The static maps survive a server stop inside the same process, so they are emptied before
     * the next start.
     */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        FIGHTS.clear();
        MEETS.clear();
        PODS.clear();
    }

    /**
     * Returns one message per broken rule and an empty list when the cast is fine. The rules are:
     * no crowd keys, no two roles on one figure with the same type, and no two spots closer than
     * 1.5 blocks. Keys without a spot skip the distance rule. Every type in `live` must be
     * non-null.
     */
    static List<String> cast(String step, Map<String, String> live, Map<String, Vec3> spots) {
        List<String> violations = new ArrayList<>();
        List<String> keys = new ArrayList<>(live.keySet());
        // Sorting makes the messages come out in the same order whatever the map's iteration
        // order. Each unordered pair is checked once.
        Collections.sort(keys);
        for (int i = 0; i < keys.size(); i++) {
            String a = keys.get(i);
            if (ClassicScenes.crowd(a)) {
                violations.add("frieza " + step + ": " + a
                        + " reads as one of a crowd - never taken over, a second body beside the first");
            }
            for (int j = i + 1; j < keys.size(); j++) {
                String b = keys.get(j);
                if (live.get(a).equals(live.get(b)) && ClassicScenes.sameFigure(a, b)) {
                    violations.add("frieza " + step + ": " + a + " and " + b
                            + " want the one body of " + live.get(a) + " at once - the second gets a second body");
                }
                Vec3 pa = spots.get(a);
                Vec3 pb = spots.get(b);
                if (pa != null && pb != null && ClassicScenes.tooNear(pa, pb, 1.5)) {
                    violations.add("frieza " + step + ": " + a + " and " + b
                            + " stand closer than 1.5 blocks");
                }
            }
        }
        return violations;
    }

    /**
     * Moves `forward` blocks against the facing of `yaw` and `right` blocks across it. Yaw 0 looks
     * along +Z, so besideOf(c, 0, 2, 2) is c + (-2, 0, -2). At yaw 180, (1, 3) gives about c + (3,
     * 0, 1).
     */
    static Vec3 besideOf(Vec3 center, float yaw, double forward, double right) {
        Vec3 look = Vec3.m_82498_(0.0F, yaw);
        return center.m_82546_(look.m_82490_(forward))
                .m_82549_(new Vec3(-look.f_82481_, 0.0, look.f_82479_).m_82490_(right));
    }

    /**
     * Self-check of the scene layouts. An empty list means every tested scene passes. The fixed
     * UUID only builds keys.
     */
    static List<String> oneBodyApart() {
        List<String> violations = new ArrayList<>();
        UUID owner = new UUID(7L, 8L);
        Map<String, String> live = new HashMap<>();
        Map<String, Vec3> spots = new HashMap<>();

        Vec3 viewer = new Vec3(0.5, 64.0, 0.5);
        Vec3 frieza = viewer.m_82520_(0.0, 0.0, 12.0);
        List<Vec3> line = SaiyanScenes.allySpots(frieza, viewer, 12.0, LINE_UP.size());
        for (int i = 0; i < LINE_UP.size(); i++) {
            live.put(forceKey(owner, LINE_UP.get(i)), FORCE_TYPE.get(LINE_UP.get(i)));
            spots.put(forceKey(owner, LINE_UP.get(i)), line.get(i));
        }
        for (int i = 0; i < ARRIVAL_ALLIES.size(); i++) {
            String ally = ARRIVAL_ALLIES.get(i);
            live.put(key(owner, ally, false), TYPE.get(ally));
            spots.put(key(owner, ally, false),
                    besideOf(frieza, 180.0F, BESIDE[i][0], BESIDE[i][1]));
        }
        violations.addAll(cast("7 arrival", live, spots));

        // Deliberately broken input: every figure on one point must trip the distance rule, or the
        // check itself is broken.
        Map<String, Vec3> crowd = new HashMap<>();
        for (String k : live.keySet()) {
            crowd.put(k, frieza.m_82520_(1.0, 0.0, 0.0));
        }
        if (cast("7 heap", live, crowd).isEmpty()) {
            violations.add("frieza: the cast check lets eight figures stand on one point (mutant)");
        }

        Vec3 villain = new Vec3(0.5, 64.0, -10.5);
        Vec3 me12 = villain.m_82520_(0.0, 0.0, -12.0);
        Map<String, String> meeting = new HashMap<>(Map.of(meetKey(owner), meets("frieza_saga:12")));
        Map<String, Vec3> meetingAt = new HashMap<>(Map.of(meetKey(owner), villain));
        for (Map.Entry<String, Vec3> f : meetSpots("frieza_saga:12", villain, me12).entrySet()) {
            meeting.put(key(owner, f.getKey(), false), TYPE.get(f.getKey()));
            meetingAt.put(key(owner, f.getKey(), false), f.getValue());
        }
        violations.addAll(cast("12 meeting", meeting, meetingAt));

        Map<String, String> swap = new HashMap<>(Map.of(
                forceKey(owner, "ginyu_goku"), "dragonminez:saga_ginyu_goku",
                forceKey(owner, "goku_ginyu"), "dragonminez:saga_ginyu"));
        for (String ally : List.of("krillin", "vegeta", "gohan")) {
            swap.put(key(owner, ally, false), TYPE.get(ally));
        }
        // No spots are given here, so only the one-body rule is tested for the body change.
        violations.addAll(cast("11 body change", swap, Map.of()));

        List<String> line15 = allies("frieza_saga:15");
        List<Vec3> spots15 = SaiyanScenes.allySpots(villain, me12, 12.0, line15.size());
        Map<String, String> death = new HashMap<>(Map.of(
                owner + ":frieza.krillin.rise", "dragonminez:saga_krillin",
                owner + ":frieza.awake.goku", "dragonminez:saga_goku_mid_base"));
        Map<String, Vec3> deathAt = new HashMap<>(Map.of(
                owner + ":frieza.krillin.rise", spots15.get(line15.indexOf("krillin")),
                owner + ":frieza.awake.goku", spots15.get(line15.indexOf("goku"))));
        for (int i = 0; i < line15.size(); i++) {
            String ally = line15.get(i);
            // Only allies standing in pose 1 of quest 15 are added, except goku_ssj.
            if (pose("frieza_saga:15", 1, ally) == Pose.STAND && !"goku_ssj".equals(ally)) {
                death.put(key(owner, ally, false), TYPE.get(ally));
                deathAt.put(key(owner, ally, false), spots15.get(i));
            }
        }
        violations.addAll(cast("15 Krillin's death", death, deathAt));

        Vec3 viewer21 = new Vec3(0.5, 64.0, 0.5);
        Vec3 nail21 = besideOf(viewer21, 180.0F, -6.0, 1.5);
        Vec3 dende21 = SaiyanScenes.allySpots(nail21, viewer21, 12.0, allies("frieza_saga:21").size())
                .get(allies("frieza_saga:21").indexOf("dende"));
        violations.addAll(cast("21 Nail leaves", Map.of(
                owner + ":frieza.nail", "dragonminez:saga_nail",
                key(owner, "dende", false), "dragonminez:master_dende"),
                Map.of(owner + ":frieza.nail", nail21,
                        key(owner, "dende", false), dende21)));
        if (allies("frieza_saga:21").contains("piccolo")) {
            violations.add("frieza 21: Frieza or Piccolo stand at Nail's spar - the fusion comes after Porunga's wish");
        }

        Vec3 viewer22 = new Vec3(0.5, 64.0, 0.5);
        violations.addAll(cast("22 Porunga", Map.of(
                owner + ":frieza.porunga.dende", "dragonminez:master_dende"),
                Map.of(owner + ":frieza.porunga.dende", besideOf(viewer22, 0.0F, 1.5, 2.0))));
        // Two Dende roles with no spots must still count as one body. An empty result means cast
        // missed it.
        if (cast("22 mutant", Map.of(
                owner + ":frieza.porunga.dende", "dragonminez:master_dende",
                owner + ":frieza.guru.dende", "dragonminez:master_dende"),
                Map.of()).isEmpty()) {
            violations.add("frieza 22: two Dende roles at once are not seen as one body (mutant)");
        }

        Vec3 ruins = new Vec3(0.5, 64.0, 0.5);
        violations.addAll(cast("17 ruins", Map.of(
                owner + ":frieza.village.dende", "dragonminez:master_dende",
                owner + ":frieza.village.krillin", "dragonminez:saga_krillin",
                owner + ":frieza.village.gohan", "dragonminez:saga_kid_gohan"),
                Map.of(owner + ":frieza.village.dende", ruins,
                        owner + ":frieza.village.krillin", ruins.m_82520_(2.5, 0.0, 2.0),
                        owner + ":frieza.village.gohan", ruins.m_82520_(-2.5, 0.0, 2.0))));

        Vec3 pod = new Vec3(0.5, 64.0, 0.5);
        violations.addAll(cast("1 landing", Map.of(
                owner + ":frieza.landing.bulma", "dmzsparking:saga_bulma_namek",
                owner + ":frieza.landing.krillin", "dragonminez:saga_krillin",
                owner + ":frieza.landing.gohan", "dragonminez:saga_kid_gohan"),
                Map.of(owner + ":frieza.landing.bulma", besideOf(pod, 0.0F, 3.0, 0.0),
                        owner + ":frieza.landing.krillin", besideOf(pod, 0.0F, 2.0, 2.0),
                        owner + ":frieza.landing.gohan", besideOf(pod, 0.0F, 2.0, -2.0))));

        // A numbered Gohan key and two Gohan roles must each be flagged. Either empty result is a
        // failure.
        if (cast("mutant", Map.of(
                key(owner, "gohan", false), "dragonminez:saga_kid_gohan",
                owner + ":frieza.gohan2", "dragonminez:saga_kid_gohan"), Map.of()).isEmpty()
                || cast("mutant", Map.of(
                key(owner, "gohan", false), "dragonminez:saga_kid_gohan",
                owner + ":frieza.landing.gohan", "dragonminez:saga_kid_gohan"), Map.of())
                .isEmpty()) {
            violations.add("frieza: the cast check misses a numbered Gohan or two Gohan roles at once (mutant)");
        }
        return violations;
    }

}
