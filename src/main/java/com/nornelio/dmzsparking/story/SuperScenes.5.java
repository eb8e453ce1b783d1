package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.origin.RitualS2CPacket;
import com.nornelio.dmzsparking.place.SuperDragonBalls;
import com.nornelio.dmzsparking.quest.SuperSagas;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SuperScenes {

    /** The short names the directed arcs' lines carry, in arc order. */
    static final List<String> SHORT = List.of(
            "beerus", "rof", "u6", "black", "top", "broly", "hero",
            "android", "future", "buu", "daima", "gt", "movies");
    /** The scene count of each directed arc, in arc order. */
    static final int[] SIZES = {11, 9, 8, 12, 35, 5, 5, 22, 7, 42, 17, 46, 40};

    /** Figures who may sit on the rival bench but never fight for the player. */
    static final Set<String> ONLOOKERS = Set.of(
            "whis", "beerus", "champa_super", "vados_super", "gowasu",
            "zamasu", "freezer", "paragus", "tagoma", "zeno", "priest",
            "toppo", "jiren");

    /** Where a fight's other side goes once it has fallen. */
    enum Leave {
        /** Stays where it is. */
        STAY,
        /** Flies off. */
        FLY,
        /** Carried off, lying down. */
        CARRY,
        /** Driven out over the arena's edge. */
        EDGE,
        /** Walks off. */
        WALK
    }

    /** A spoken line: its key, who says it (empty for nobody) and its text. */
    record Line(String key, String speaker, String text) {
        Component shown() {
            // An empty speaker is passed on as null.
            return ClassicScenes.line(key, speaker.isEmpty() ? null : speaker, text);
        }
    }

    /**
     * One turn of a fight: the health share it begins at, the form that fights,
     * whether that form falls, and its lines. Only the last turn may fall.
     */
    record Turn(double at, String form, boolean falls, List<Line> lines) {}
    /**
     * Fights are keyed by the player's UUID, one per player.
     */
    private static final Map<UUID, Fight> FIGHTS;
    /**
     * Keys begin with the player's UUID string, which logout relies on.
     */
    private static final Map<String, Long> HOMED;

    /** The state of a running fight, kept per player. */
    static final class Fight {
        final String quest;
        final ResourceKey<Level> dimension;
        final UUID owner;
        /**
         * The current step of the fight; it selects the fighting form.
         */
        int beat;
        boolean resumed;
        /** Where each figure of this fight stands. */
        final Map<String, Vec3> spots = new HashMap<>();
        /** Figures already present in the world, which are not spawned again. */
        final Set<String> worlds = new HashSet<>();
        /** Figures currently moved by a scripted walk. */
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

    // ---- the fight and its end ----

    /**
     * The scene's enemy went down: plays the finishing blow, the closing lines
     * and the enemy's departure.
     */
    static void onEnded(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        Scene s = scene(questKey);
        if (s == null) return;
        if (anotherStands(level, enemy, owner, questKey)) {
            // Another enemy still stands; in saga 4 this one leaves anyway.
            if (saga(questKey) == 4) {
                // Although another enemy still stands, in saga 4 this one is sent off 15 ticks
                // from now. The fight may be absent here, and leave accepts a null fight.
                leave(level, owner, s, FIGHTS.get(owner.m_20148_()), enemy, enemy.m_20182_(), level.m_46467_() + 15L);
            }
            return;
        }
        Vec3 at = enemy.m_20182_();
        UUID o = owner.m_20148_();
        // The closing begins 5 ticks after the fall.
        long t0 = level.m_46467_() + 5L;
        Fight fight = FIGHTS.get(o);
        // The fight is settled before the finishing blow plays.
        settle(level, owner, fight);
        boolean perished = false;
        if (s.end == ClassicEnds.End.FELLED_BY_OTHER) {
            Entity by = finisher(level, owner, s, fight, at);
            if (by != null) {
                blast(level, by.m_20182_().m_82520_(0.0, 1.4, 0.0), at.m_82520_(0.0, 1.0, 0.0));
            }
            // String.valueOf turns a missing first foe into the text "null" rather than throwing.
            if (s.exit(String.valueOf(SuperTakes.firstFoe(s))) == Regie.Exit.PERISHES) {
                SceneFx.perishPicture(level, enemy);
                perished = true;
            }
        }
        String typeId = SaiyanScenes.typeId(enemy);
        // The perished check keeps the perish picture from showing twice when the finisher's foe
        // already perished. The foe id is the part after the first colon, so "a:b" gives "foe:b";
        // an id without a colon is used whole, since indexOf gives -1.
        if (!perished && s.closing.isEmpty()
                && s.exit("foe:" + typeId.substring(typeId.indexOf(':') + 1)) == Regie.Exit.PERISHES) {
            SceneFx.perishPicture(level, enemy);
        }
        if (s.closing.isEmpty()) {
            if (!s.ends.isEmpty()) {
                ClassicScenes.lines(show(owner), level, at, owner, t0, 70, shown(s.ends));
            }
        } else {
            SuperTakes.closing(level, owner, s, at, t0, s.ends);
        }
        // The departure is timed 70 ticks after the closing lines begin, at t0 + 70, so it always
        // follows them.
        leave(level, owner, s, fight, enemy, at, t0 + 70L);
    }

    /**
     * The figure that lands the finishing blow: one of the owner's figures, a quest NPC
     * nearby, or a newly spawned one.
     */
    private static Entity finisher(ServerLevel level, ServerPlayer owner, Scene s, Fight fight, Vec3 at) {
        if (s.finisher == null) return null;
        // While turns run, the fighter's current form finishes.
        String role = s.finisher.equals(s.fighter) && !s.turns.isEmpty() && fight != null
                ? formAt(s, fight.beat).form() : s.finisher;
        String k = key(owner.m_20148_(), role, false);
        Entity by = ClassicScenes.figure(level, k);
        if (by == null) {
            // A quest NPC of the same figure may already stand nearby.
            List<QuestNPCEntity> world = level.m_6443_(QuestNPCEntity.class,
                    new AABB(at, at).m_82400_(48.0), n -> npcOf(s.finisher).equals(n.getNpcId()));
            by = world.isEmpty() ? null : world.get(0);
        }
        if (by == null) {
            Vec3 spot = fight == null ? null : fight.spots.get(role);
            by = ClassicScenes.spawnFigure(level, TYPE.get(role),
                    spot != null ? spot : ClassicScenes.away(at, owner.m_20182_(), -6.0), at, -1, k, false);
        }
        return by;
    }

    /** Draws a ki trail from one point to another and plays the beam sound. */
    static void blast(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 step = to.m_82546_(from);
        // At least 4 steps and 3 per block: 10 blocks gives 30 steps and 31 particles. Since i
        // runs to n inclusive, both ends get a particle, and n is never zero.
        int n = (int) Math.max(4.0, step.m_82553_() * 3.0);
        for (int i = 0; i <= n; i++) {
            Vec3 p = from.m_82549_(step.m_82490_((double) i / n));
            level.m_8767_(MainParticles.KI_TRAIL.get(), p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.03, 0.03, 0.03, 0.0);
        }
        level.m_6263_(null, from.f_82479_, from.f_82480_, from.f_82481_, MainSounds.KI_BEAM_FIRE.get(), SoundSource.HOSTILE, 1.0F, 1.2F);
    }

    /**
     * Sends the defeated enemy off the way the scene says, together with the figures
     * that go along with it.
     */
    private static void leave(ServerLevel level, ServerPlayer owner, Scene s, Fight fight,
                              LivingEntity enemy, Vec3 at, long when) {
        // The STAY case sends nothing off; EDGE is handed entirely to the ring-out.
        if (s.leaves == Leave.STAY) return;
        UUID o = owner.m_20148_();
        if (s.leaves == Leave.EDGE) {
            TopArc.ringOutEnemy(level, owner, s, enemy, at, when);
            return;
        }
        // A fresh body, spawned where the enemy fell, stands in for it on the way out.
        String body = o + ":super.leave";
        // Only one leaving body exists per player; an earlier one under the same key is removed
        // first.
        ClassicScenes.removeFigure(level, body, false);
        boolean carried = s.leaves == Leave.CARRY;
        Entity leaving = ClassicScenes.spawnFigure(level, SaiyanScenes.typeId(enemy), at, owner.m_20182_(), -1, body, carried);
        // A carried body lies down.
        if (carried) MomentNet.hold(leaving, MomentPose.Posture.LIE, true);
        // A carried body is also flown off.
        boolean fly = s.leaves == Leave.FLY || carried;
        double far = 40.0;
        Vec3 from = owner.m_20182_();
        // Standing figures that go along are taken over under keys of their own.
        List<String> with = new ArrayList<>();
        for (String f : s.goWith) {
            Entity standing = ClassicScenes.figure(level, key(o, f, false));
            if (standing == null) continue;
            if (fight != null) fight.scripted.add(f);
            String k = o + ":super.with." + f;
            ClassicScenes.takeOver(level, key(o, f, false), k, false);
            with.add(k);
        }
        SaiyanScenes.tor3(level, owner,
                s.quest + " leaves (" + s.leaves + (with.isEmpty() ? "" : ", with " + s.goWith) + ")",
                BlockPos.m_274446_(at), "away from the player " + Math.round(far), true,
                from.m_82554_(at));
        // Waits for the ending to play out; outside saga 0 at most 1200 ticks longer.
        lastBeat(level, o, show(owner), o + ":super.leave.go", when,
                saga(s.quest) == 0 ? when : when + 1200L,
                () -> {
                    Entity b = ClassicScenes.figure(level, body);
                    Vec3 there = b == null ? at : b.m_20182_();
                    if (with.isEmpty()) {
                        goOff(level, s, body, from, far, fly);
                        return;
                    }
                    // The companions are walked out flanking the figure, each a step to either
                    // side, so they are not stacked on it.
                    Vec3 flat = new Vec3(there.f_82479_ - from.f_82479_, 0.0, there.f_82481_ - from.f_82481_);
                    // Right is the horizontal perpendicular (-z, 0, x), normalised: a flat of (3,
                    // 0, 4) gives (-0.8, 0, 0.6). When the body stands almost straight above or at
                    // the player, the flat is near zero and the x axis is used instead.
                    Vec3 right = flat.m_82556_() < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0)
                            : new Vec3(-flat.f_82481_, 0.0, flat.f_82479_).m_82541_();
                    for (int i = 0; i < with.size(); i++) {
                        String k = with.get(i);
                        boolean first = i == 0;
                        // Even indices go 1.5 to one side and odd ones 1.5 to the other, so a
                        // third companion shares the first one's side.
                        ClassicScenes.walk(level, k, there.m_82549_(right.m_82490_(i % 2 == 0 ? 1.5 : -1.5)),
                                true, () -> {
                                    // The first companion to arrive also sends the body off.
                                    if (first) goOff(level, s, body, from, far, fly);
                                    goOff(level, s, k, from, far, fly);
                                });
                    }
                });
    }

    /** Whether the departure still waits for a playing ending or showing lines, up to the latest tick. */
    static boolean departureWaits(boolean takes, boolean lines, long now, long latest) {
        // Once now reaches latest this is false whatever still plays, so the wait always ends.
        return now < latest && (takes || lines);
    }

    /** Runs {@code go} once the ending has played, checking again every 10 ticks until {@code latest}. */
    private static void lastBeat(ServerLevel level, UUID o, String show, String key,
                                 long when, long latest, Runnable go) {
        ClassicScenes.beat(key, when, () -> {
            long now = level.m_46467_();
            if (departureWaits(SuperTakes.endingPlays(o), ClassicScenes.showing(show), now, latest)) {
                // Rescheduled under the same key every 10 ticks; go runs exactly once.
                lastBeat(level, o, show, key, now + 10L, latest, go);
            } else {
                go.run();
            }
        });
    }

    private static void goOff(ServerLevel level, Scene s, String key, Vec3 from, double far, boolean fly) {
        if (saga(s.quest) == 0) {
            ClassicScenes.walkOff(level, key, from, far, fly);
        } else {
            ClassicScenes.exit(level, key, fly ? Regie.Exit.FLIES_OFF : Regie.Exit.RETREATS_HURT, from);
        }
    }

    // ---- arrival ----

    /** An ally joins mid-fight: spawned behind its spot and walked or flown in. */
    private static void arrive(ServerLevel level, ServerPlayer player, Fight fight, String figure) {
        Vec3 spot = fight.spots.get(figure);
        String k = key(player.m_20148_(), figure, false);
        // A figure the world already holds is not spawned again.
        Entity e = spot != null && !fight.worlds.contains(figure)
                ? ClassicScenes.spawnFigure(level, TYPE.get(figure), spot, fight.enemy, -1, k, false) : null;
        if (e == null) return;
        AllyFight.hold(e);
        // Indoors the ally comes on foot from 10 behind; outdoors it flies in from 16 behind, 14 up.
        Encounters.Site site = Encounters.siteOf(fight.quest);
        boolean indoors = site != null && site.indoors();
        Vec3 from = indoors ? ClassicScenes.away(spot, fight.enemy, 10.0)
                : ClassicScenes.away(spot, fight.enemy, 16.0).m_82520_(0.0, 14.0, 0.0);
        if (indoors) {
            // Indoors the figure keeps the spot's height, so it starts on the floor.
            e.m_6034_(from.f_82479_, spot.f_82480_, from.f_82481_);
        } else {
            // Gravity is turned off so the figure stays 14 blocks up while it is flown in.
            e.m_20242_(true);
            e.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        }
        fight.scripted.add(figure);
        SaiyanScenes.tor3(level, player, fight.quest + " " + figure + (indoors ? " comes running in" : " lands"),
                BlockPos.m_274446_(spot),
                indoors ? "joins at half on foot from 10 behind, on the floor" : "joins at half, flown from 16 behind, 14 up",
                true, player.m_20182_().m_82554_(spot));
        // The figure leaves the scripted set only once its walk reaches the spot.
        ClassicScenes.walk(level, k, spot, !indoors, () -> { fight.scripted.remove(figure); });
    }

    /** Sends the white-screen ritual effect to everyone watching. */
    static void white(ServerLevel level, ServerPlayer owner, Vec3 at, int ticks) {
        for (ServerPlayer p : ClassicScenes.audience(level, at, owner)) {
            // Each watching player receives the packet separately.
            SparkingNetwork.sendRitual(p, new RitualS2CPacket(ticks, 3));
        }
    }

    // ---- what follows ----

    /** A quest was completed: plays what follows it. */
    static void onCompleted(ServerLevel level, ServerPlayer member, String questKey, boolean leads) {
        // This quest triggers crustBlown for every member, leading or not.
        if ("dmzsparking_s3_u7vsu6:8".equals(questKey)) {
            SuperDragonBalls.crustBlown(member);
        }
        Scene s = scene(questKey);
        // Only the leading member hears the lines that follow.
        if (leads && s != null && !s.after.isEmpty()) {
            // The quest id is compared with the renamed key, not with the raw one.
            if (SuperSagas.renamed("beerus_saga:1").equals(id(questKey))) {
                SaiyanScenes.tor3(level, member, "Super 1 King Kai's planet", member.m_20183_(),
                        "arrived in " + level.m_46472_().m_135782_(),
                        "dragonminez:otherworld".equals(level.m_46472_().m_135782_().toString()), 0.0);
            }
            // The lines start 40 ticks after completion, and their end is handed on to WhisLift.
            long t = level.m_46467_() + 40L;
            long end = ClassicScenes.lines(show(member), level, member.m_20182_(), member, t, 70, shown(s.after));
            WhisLift.afterTalk(level, member, questKey, t, end, s.after.size(), 70);
            return;
        }
    }

    // ---- housekeeping ----

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        FIGHTS.remove(event.getEntity().m_20148_());
        AllyFight.forget(event.getEntity().m_20148_());
        // The player's entries in HOMED start with their UUID.
        String gone = event.getEntity().m_20149_();
        // HOMED keys are matched by their UUID prefix, so every entry of the player goes.
        HOMED.keySet().removeIf(k -> k.startsWith(gone));
    }

    /** Changing dimension ends the fight and removes its figures. */
    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The fight is removed first and its figures are cleared in the fight's own level, not the
        // one just entered.
        Fight fight = FIGHTS.remove(player.m_20148_());
        if (fight != null) removeFigures(levelOf(player, fight), player.m_20148_());
    }

    /** Fights do not outlive the server. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        FIGHTS.clear();
    }

    /** Checks the scene table for consistency and returns what is wrong with it. */
    static List<String> check(Map<String, Scene> table) {
        List<String> complaints = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        // Only the scenes of the first arc, 1 to SIZES[0], are checked scene by scene.
        for (int n = 1; n <= SIZES[0]; n++) {
            Scene sc = table.get("dmzsparking_s1_beerus:" + n);
            if (sc == null || sc.lines().isEmpty()) {
                complaints.add("super: dmzsparking_s1_beerus:" + n + " has no scene");
                continue;
            }
            for (Line l : sc.lines()) {
                // Line keys must be unique across all checked scenes, not just within one.
                if (!keys.add(l.key())) complaints.add("super: line key " + l.key() + " twice");
            }
            // A staged fight needs an ending, a gathering line spoken by someone not on stage,
            // closing lines and a way down.
            if (sc.staged() && (sc.end == null || sc.gather.stream().noneMatch(l -> !l.speaker().isEmpty()
                    && concat(sc.allies, sc.rivals).stream().noneMatch(f -> npcOf(f).equalsIgnoreCase(l.speaker())))
                    || sc.ends.isEmpty() || sc.down == null)) {
                complaints.add("super: the conflict at " + sc.quest + " is not seen with its reason and a non-lethal ending");
            }
            if (sc.end != null && !sc.staged()) {
                complaints.add("super: " + sc.quest + " has an ending without a fight");
            }
            // The ending must trigger below a quarter of health.
            if (sc.end != null && sc.end.threshold >= 0.25) {
                complaints.add("super: an ally could take " + sc.quest + " to its ending");
            }
            // Turns run downward in health share, each with a known form and at most two lines.
            for (int i = 0; i < sc.turns.size(); i++) {
                Turn t = sc.turns.get(i);
                // A turn's lower bound is the next turn's share, or the ending's threshold after
                // the last, or 0 with no ending. Shares must fall strictly: 0.75 then 0.5 above a
                // 0.1 threshold passes, while 0.5 then 0.5 fails.
                double above = i + 1 < sc.turns.size() ? sc.turns.get(i + 1).at()
                        : sc.end == null ? 0.0 : sc.end.threshold;
                // Only the last turn may fall.
                boolean stranded = t.falls() && i + 1 < sc.turns.size();
                boolean foretold = sc.fallsAtHalf != null
                        && (form(sc, sc.fallsAtHalf) || fallBeat(sc) > sc.turns.size() + 1);
                // Turns also require an empty half list and no fall foretold at half.
                if (sc.fighter == null || !TYPE.containsKey(t.form())
                        || t.at() >= (i == 0 ? 1.0 : sc.turns.get(i - 1).at()) || t.at() <= above
                        || t.lines().size() > 2 || stranded || !sc.half.isEmpty() || foretold) {
                    complaints.add("super: the turn " + (i + 1) + " of " + sc.quest + " is out of order, has no figure, says too much or falls before the last");
                }
            }
            if (sc.fighter != null && (!sc.allies.contains(sc.fighter) || ONLOOKERS.contains(sc.fighter))) {
                complaints.add("super: " + sc.quest + " has a fighter who is not on the player's side, or a god fights");
            }
            for (String f : sc.allies) {
                if (!TYPE.containsKey(f) || sc.rivals.contains(f)) {
                    complaints.add("super: no figure for " + f + " at " + sc.quest + ", or on both sides");
                }
            }
            for (String f : sc.rivals) {
                // The rival bench may hold onlookers only.
                if (!TYPE.containsKey(f) || !ONLOOKERS.contains(f)) {
                    complaints.add("super: the rival bench at " + sc.quest + " holds " + f);
                }
            }
            for (String f : sc.goWith) {
                if (!sc.allies.contains(f) && !sc.rivals.contains(f)) {
                    complaints.add("super: " + f + " goes along at " + sc.quest + " without standing in its scene");
                }
            }
            // Any departure needs an ending, and companions need a departure to go along with.
            if ((sc.leaves != Leave.STAY && sc.end == null)
                    || (!sc.goWith.isEmpty() && sc.leaves == Leave.STAY)) {
                complaints.add("super: " + sc.quest + " leaves without an ending, or goes along with nobody leaving");
            }
        }
        // Every scene belongs to a directed arc, carries that arc's line keys and lies within its size.
        for (Map.Entry<String, Scene> e : table.entrySet()) {
            int g = saga(e.getKey());
            // A saga outside DIRECTED stops the check before SHORT.get, so no index outside the
            // list is read. Saga 0, for example, needs keys starting "super.beerus." and numbers 1
            // to 11.
            if (!DIRECTED.contains(g) || !e.getValue().lineKey.startsWith("super." + SHORT.get(g) + ".")
                    || number(e.getKey()) < 1 || number(e.getKey()) > SIZES[g]) {
                complaints.add("super: " + e.getKey()
                        + " has a scene outside the Beerus arc - its figures and lines are the old scenes'");
            }
        }
        // These scenes must end with the opponent conceding.
        for (String q : List.of("dmzsparking_s1_beerus:2", "dmzsparking_s1_beerus:5", "dmzsparking_s1_beerus:6",
                "dmzsparking_s1_beerus:8", "dmzsparking_s1_beerus:9", "dmzsparking_s1_beerus:10",
                "dmzsparking_s1_beerus:11")) {
            Scene sc = table.get(q);
            if (sc == null || sc.end != ClassicEnds.End.CONCEDES) {
                complaints.add("super: Beerus or Whis would be fought down at " + q);
            }
        }
        // These scenes stay talks and stage nobody.
        for (String q : List.of("dmzsparking_s1_beerus:7", "dmzsparking_s4_black:8")) {
            Scene sc = table.get(q);
            if (sc == null || sc.staged() || !sc.allies.isEmpty() || !sc.rivals.isEmpty()) {
                complaints.add("super: " + q + " stages figures - the ritual and the supplies stay talks");
            }
        }
        return complaints;
    }
}
