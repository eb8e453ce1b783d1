package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.quest.TravelDestinations;
import com.nornelio.dmzsparking.warp.AngelWarp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Whis comes for the player when the current story quest plays in another world. The world's own
 * Whis is claimed when one stands nearby, otherwise a Whis figure lands beside the player; once the
 * player steps up to him, {@link AngelWarp#storyLift} takes him to the quest's world. A figure that
 * cannot be spawned yet (no loaded ground) is retried later.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class WhisLift {

    private WhisLift() {}

    static final String ARENA = "dmzsparking:universal_arena";
    static final String EXPO = "dmzsparking:zeno_expo";
    static final String VOID = "dmzsparking:null_realm";
    static final String EARTH = "minecraft:overworld";
    static final String OTHERWORLD = "dragonminez:otherworld";
    static final String BEERUS = "dmzsparking:beerus_planet";
    static final String PALACE = "dmzsparking:zeno_palace";
    static final String U10 = "dmzsparking:sacred_world_u10";
    static final String BROLY = "dmzsparking:broly_field";

    /** {@code target} the warp destination, {@code place} the name shown to the player, {@code to} the
     * dimension the lift leads to, {@code from} non-null when the lift is due from that dimension only. */
    record Lift(String target, String place, String to, String from) {}

    /** Quest id to the lift that brings the player to where the quest plays. */
    static final Map<String, Lift> LIFTS = Map.ofEntries(
            Map.entry("dmzsparking_s1_beerus:2",
                    new Lift("jenseits", "Other World", OTHERWORLD, null)),
            Map.entry("dmzsparking_s1_beerus:11",
                    new Lift("zerstoererplanet", "Beerus' Planet", BEERUS, null)),
            Map.entry("dmzsparking_s3_u7vsu6:1",
                    new Lift("zerstoererplanet", "Beerus' Planet", BEERUS, null)),
            Map.entry("dmzsparking_s3_u7vsu6:2",
                    new Lift("erde", "Earth", EARTH, BEERUS)),
            // quest 3 has no lift of its own
            Map.entry("dmzsparking_s3_u7vsu6:4",
                    new Lift("turnier", "Nameless Planet", ARENA, null)),
            // the way home is only offered out of the arena
            Map.entry("dmzsparking_s4_black:1",
                    new Lift("erde", "Earth", EARTH, ARENA)),
            Map.entry("dmzsparking_s4_black:2",
                    new Lift("sacred_world_u10", "Sacred World of Universe 10", U10, null)),
            Map.entry("dmzsparking_s4_black:3",
                    new Lift("erde", "Earth", EARTH, U10)),
            Map.entry("dmzsparking_s4_black:7",
                    new Lift("sacred_world_u10", "Sacred World of Universe 10", U10, null)),
            Map.entry("dmzsparking_s4_black:8",
                    new Lift("erde", "Earth", EARTH, U10)),
            Map.entry("dmzsparking_s5_top:2",
                    new Lift("expo", "Zeno's Expo", PALACE, null)),
            // the way home is only offered out of the palace
            Map.entry("dmzsparking_s5_top:6",
                    new Lift("erde", "Earth", EARTH, PALACE)),
            Map.entry("dmzsparking_s5_top:14",
                    new Lift("nullreich", "World of Void", VOID, null)),
            Map.entry("dmzsparking_s6_broly:1",
                    new Lift("broly_field", "Broly's snow mountains", BROLY, null)),
            Map.entry("dmzsparking_s6_broly:2",
                    new Lift("broly_field", "Broly's snow mountains", BROLY, null)),
            Map.entry("dmzsparking_s6_broly:3",
                    new Lift("broly_field", "Broly's snow mountains", BROLY, null)),
            Map.entry("dmzsparking_s6_broly:4",
                    new Lift("broly_field", "Broly's snow mountains", BROLY, null)),
            Map.entry("dmzsparking_s6_broly:5",
                    new Lift("broly_field", "Broly's snow mountains", BROLY, null)),
            Map.entry("dmzsparking_s7_superhero:1",
                    new Lift("erde", "Earth", EARTH, BROLY)));

    /** Talks after whose last line Whis comes for the lift of the next quest. */
    static final Map<String, String> AFTER = Map.of(
            "dmzsparking_s5_top:13", "dmzsparking_s5_top:14");

    /** Range within which stepping up to Whis starts the lift. */
    static final double REACH = 3.5;
    /** Distance at which Whis gives up on a player who walked away. */
    static final double LEFT = 40.0;
    /** How long Whis stays away after the player walked off. */
    static final long AWAY_TICKS = 1_800L;
    /** Delay before another try when Whis could not land or the lift failed. */
    static final long RETRY_TICKS = 200L;

    static final String AGAIN = "super.lift.again";

    /** A lift in progress for one player: the quest, the world and Whis' entity, and our figure's key if we spawned him. */
    private static final class Waiting {
        final String quest;
        final ResourceKey<Level> world;
        final UUID whis;
        final String figure;
        long readyAt;
        boolean lifting;

        Waiting(String quest, ResourceKey<Level> world, UUID whis, String figure, long readyAt) {
            this.quest = quest;
            this.world = world;
            this.whis = whis;
            this.figure = figure;
            this.readyAt = readyAt;
        }
    }

    private static final Map<UUID, Waiting> WAITING = new ConcurrentHashMap<>();
    /** Per player: the tick before which Whis does not come again. */
    private static final Map<UUID, Long> AWAY = new ConcurrentHashMap<>();

    /** A lift is due when the player is not in its destination and, if it has a source, is in that source. */
    static boolean due(Lift lift, String here) {
        // A null lift is never due. A lift with a source is due only inside that source, so the
        // way home does not reach a player who is already elsewhere.
        return lift != null
                && !lift.to().equals(here)
                && (lift.from() == null || lift.from().equals(here));
    }

    /** The tick at which Whis lands: half a gap before the talk's last line. */
    static long landsAt(long t, int lines, int gap) {
        // Lands half a gap before the last line starts. With t = 100, 3 lines and a gap of 70: 100
        // + 2·70 − 35 = 205. With one line or none, the result is 65, before t itself.
        return t + (long) Math.max(0, lines - 1) * gap - gap / 2;
    }

    /** After a talk listed in {@link #AFTER}: Whis comes for the next quest's lift when its line plays. */
    static void afterTalk(ServerLevel level, ServerPlayer player, String quest, long t, long end, int lines, int gap) {
        String next = AFTER.get(SuperScenes.id(quest));
        // Nothing happens when the talk has no follow-up lift or the player already stands in its
        // destination.
        if (next == null || !due(LIFTS.get(next), level.m_46472_().m_135782_().toString())) {
            return;
        }
        // Clears any earlier stay-away, so the story step may also bring Whis at once.
        AWAY.remove(player.m_20148_());
        // Uses the same key as the greeting line the story step plays.
        ClassicScenes.beat(player.m_20148_() + ":super.lift", landsAt(t, lines, gap), () -> {
            // only while the player is still in this world
            if (!player.m_9232_() && player.m_9236_() == level) {
                comes(level, player, next, end);
            }
        });
    }

    /** Registers the lift, claiming the world's own Whis or landing a figure beside the player.
     * False when no figure could be spawned. */
    private static boolean comes(ServerLevel level, ServerPlayer player, String quest, long readyAt) {
        UUID id = player.m_20148_();
        // A lift already registered counts as landed, so no second figure is spawned for the same
        // player.
        if (WAITING.containsKey(id)) {
            return true;
        }
        // a Whis already standing in this world is used instead of spawning a second one
        Entity native_ = worldsWhis(level, player.m_20182_());
        if (native_ != null) {
            WAITING.put(id, new Waiting(quest, level.m_46472_(), native_.m_20148_(), null, readyAt));
            log(player, quest, "the world's Whis at " + native_.m_20183_().m_123344_());
            return true;
        }
        // One figure key per player. The key is also what goes() uses to remove exactly this
        // figure.
        String figure = id + ":super.lift.whis";
        Entity whis = ClassicScenes.spawnFigure(level, SuperScenes.TYPE.get("whis"),
                ClassicScenes.beside(player, -2.5, 1.0), player.m_20182_(), -1, figure, false);
        // Null when there is no loaded ground beside the player. afterTalk ignores the false
        // result, and the story step retries after its own delay.
        if (whis == null) {
            log(player, quest, "no ground beside him loaded - tried again in 10 s");
            return false;
        }
        AngelWarp.whisLands(level, whis);
        WAITING.put(id, new Waiting(quest, level.m_46472_(), whis.m_20148_(), figure, readyAt));
        log(player, quest, "ours, landed at " + whis.m_20183_().m_123344_()
                + ", " + Math.round(whis.m_20270_(player) * 10.0F) / 10.0 + " from him");
        return true;
    }

    /** The nearest Whis within 96 blocks of {@code at}, or null. */
    public static Entity worldsWhis(ServerLevel level, Vec3 at) {
        // Searches a box reaching 96 blocks from the point in each direction. When two are equally
        // near, the first one found is kept.
        List<Entity> found = level.m_6249_(null,
                new AABB(at, at).m_82400_(96.0D),
                e -> TravelDestinations.isWhis(e)
                        || e instanceof QuestNPCEntity npc && "dmzsparking_master_whis".equals(npc.getNpcId()));
        Entity best = null;
        for (Entity e : found) {
            if (best == null || e.m_20238_(at) < best.m_20238_(at)) {
                best = e;
            }
        }
        return best;
    }

    /** The story step: brings Whis for a due lift and reports its status, or returns {@code held} when none is due. */
    static StoryStatus.Status tick(ServerPlayer player, String quest, StoryStatus.Status held) {
        UUID id = player.m_20148_();
        String questId = SuperScenes.id(quest);
        // An unknown quest gives a null lift, which is never due.
        Lift lift = questId == null ? null : LIFTS.get(questId);
        ServerLevel level = player.m_284548_();
        Waiting waiting = WAITING.get(id);
        // With nothing due, any pending lift is ended and the caller's status is passed on
        // unchanged.
        if (!due(lift, level.m_46472_().m_135782_().toString())) {
            if (waiting != null) {
                goes(player.f_8924_, id, waiting, "the story no longer plays elsewhere");
            }
            return held;
        }
        // Whis came for an earlier quest: he goes, and comes again for this one
        if (waiting != null && !waiting.quest.equals(questId)) {
            goes(player.f_8924_, id, waiting, "another quest now");
            waiting = null;
        }
        if (waiting != null) {
            // point the player at the waiting Whis
            Entity w = level.m_8791_(waiting.whis);
            // Whis may be in an unloaded chunk. The status is still reported, just without a
            // target.
            if (w != null) {
                StoryTracker.aimPlace(player, new StoryTracker.Target(level.m_46472_().m_135782_(),
                        w.m_20182_(), Component.m_237113_(lift.place()),
                        Component.m_237113_("Whis"), 0.0D));
            }
            return new StoryStatus.Status(StoryStatus.Reason.TRAVEL,
                    "at the " + lift.place() + " - Whis waits for you: step up to him and he takes you there");
        }
        long now = level.m_46467_();
        // not while a line is spoken, a warp is under way or Whis is staying away
        long away = AWAY.getOrDefault(id, 0L);
        if (ClassicScenes.speaking(id) || AngelWarp.onTheWay(player) || now < away) {
            return new StoryStatus.Status(StoryStatus.Reason.TRAVEL, "at the " + lift.place() + " - Whis comes for you");
        }
        // Whis only lands for a player who is on the ground and passes the other checks. Otherwise
        // the player is only told to stand still.
        if (!player.m_20096_() || player.m_20159_() || player.m_5833_() || !player.m_6084_() || player.f_20916_ > 0) {
            return new StoryStatus.Status(StoryStatus.Reason.TRAVEL,
                    "at the " + lift.place() + " - Whis comes for you once you stand still on the ground");
        }
        // He is ready 40 ticks after landing, and his line starts at now + 10. Stepping up before
        // readyAt does nothing.
        if (comes(level, player, questId, now + 40L)) {
            ClassicScenes.lines(id + ":super.lift", level, player.m_20182_(), player, now + 10L, 70,
                    ClassicScenes.line(AGAIN, "Whis", "There you are. Shall we? Do take hold of my staff when you are ready."));
        } else {
            // no ground to land on yet: try again later
            AWAY.put(id, now + RETRY_TICKS);
        }
        return new StoryStatus.Status(StoryStatus.Reason.TRAVEL,
                "at the " + lift.place() + " - Whis comes for you");
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick at its end, and does nothing while no lift waits.
        if (event.phase != TickEvent.Phase.END || WAITING.isEmpty()) {
            return;
        }
        // every 5th tick
        MinecraftServer server = event.getServer();
        long now = server.m_129783_().m_46467_();
        // Steps run only on every fifth tick, so walk-off and reach are checked at that rate.
        if (now % 5L != 0L) {
            return;
        }
        // goes() removes entries during this loop. The concurrent map's iterator tolerates that
        // without throwing.
        for (Map.Entry<UUID, Waiting> entry : WAITING.entrySet()) {
            try {
                step(server, entry.getKey(), entry.getValue());
            } catch (RuntimeException e) {
                // one broken lift must not stop the others
                DMZSparking.LOGGER.error("[Story] Whis' lift for {} failed - he goes, the story step brings him again.", entry.getKey(), e);
                goes(server, entry.getKey(), entry.getValue(), "failed");
            }
        }
    }

    private static void step(MinecraftServer server, UUID id, Waiting waiting) {
        ServerPlayer player = server.m_6846_().m_11259_(id);
        ServerLevel level = server.m_129880_(waiting.world);
        Entity whis = level == null ? null : level.m_8791_(waiting.whis);
        // A missing player, level or Whis, a dead Whis or a changed world all end the lift.
        if (player == null || level == null || player.m_9236_() != level || whis == null || !whis.m_6084_()) {
            goes(server, id, waiting, player == null ? "player gone"
                    : whis == null ? "Whis gone" : "player in another world");
            return;
        }
        long now = level.m_46467_();
        double distance = player.m_20270_(whis);
        // While the warp runs, nothing else is checked. A warp that leaves the world ends the lift
        // through onChangedDimension instead.
        if (waiting.lifting) {
            // the warp ended without leaving this world: allow another try shortly
            if (!AngelWarp.onTheWay(player)) {
                waiting.lifting = false;
                waiting.readyAt = now + 60L;
            }
            return;
        }
        // walked too far away: Whis goes and stays away for a while
        if (distance > LEFT) {
            AWAY.put(id, now + AWAY_TICKS);
            goes(server, id, waiting, "left standing " + java.lang.Math.round(distance) + " blocks away");
            return;
        }
        // the lift starts once Whis is ready, the player is in reach and no line is being spoken
        if (now < waiting.readyAt || distance > REACH || ClassicScenes.speaking(id)) {
            return;
        }
        // waiting.quest is always a key of LIFTS: comes() only receives quests whose lift was due,
        // or the follow-up from AFTER that the self-test checks.
        Lift lift = LIFTS.get(waiting.quest);
        BlockPos p = player.m_20183_();
        DMZSparking.LOGGER.info("[Story] Whis' lift for {} ({}): Whis at {}, player at {} in {} - {} apart, onGround {}; target {} -> rule step-up = {}.",
                player.m_36316_().getName(), waiting.quest, whis.m_20183_().m_123344_(),
                p.m_123344_(), level.m_46472_().m_135782_(), java.lang.Math.round(distance * 10.0D) / 10.0D,
                player.m_20096_(), lift.target(), distance <= REACH);
        // The last argument is true only for the arena lift, whose target is "turnier".
        if (AngelWarp.storyLift(player, whis, lift.target(), lift.place(), "turnier".equals(lift.target()))) {
            waiting.lifting = true;
        } else {
            // the lift did not start: try again later
            waiting.readyAt = now + RETRY_TICKS;
        }
    }

    private static void goes(MinecraftServer server, UUID id, Waiting waiting, String reason) {
        // Removes the entry only if it still maps to this Waiting, so a newer lift registered
        // meanwhile stays.
        WAITING.remove(id, waiting);
        // Tolerates a null server. The figure is then left in place, but the entry is still
        // dropped.
        ServerLevel level = server == null ? null : server.m_129880_(waiting.world);
        // only a figure we spawned is removed; the world's own Whis stays
        if (waiting.figure != null && level != null) {
            AngelWarp.whisGoes(level, waiting.figure);
        }
        DMZSparking.LOGGER.info("[Story] Whis' lift for {} ({}) ends: {}.", id, waiting.quest, reason);
    }

    private static void log(ServerPlayer player, String quest, String reason) {
        DMZSparking.LOGGER.info("[Story] Whis comes for {} at {} in {} - {} ({}).",
                player.m_36316_().getName(), player.m_20183_().m_123344_(),
                player.m_9236_().m_46472_().m_135782_(), reason, quest);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Any change of world ends the lift, a successful warp included. The figure is removed
        // from the lift's own world.
        Waiting waiting = WAITING.get(event.getEntity().m_20148_());
        if (waiting != null) {
            goes(event.getEntity().m_20194_(), event.getEntity().m_20148_(), waiting, "the player changed worlds");
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Waiting waiting = WAITING.get(event.getEntity().m_20148_());
        if (waiting != null) {
            goes(event.getEntity().m_20194_(), event.getEntity().m_20148_(), waiting, "logout");
        }
        // A player logging in again starts without a stay-away.
        AWAY.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Static maps outlive a server stop within the same process, so nothing carries over into
        // the next world.
        WAITING.clear();
        AWAY.clear();
    }

    /** Logic self-test of the lift table and timing. */
    static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        // Beerus' planet and the nameless planet are reached from elsewhere, not from themselves
        Lift brother = LIFTS.get("dmzsparking_s3_u7vsu6:1");
        Lift ring = LIFTS.get("dmzsparking_s3_u7vsu6:4");
        Lift zuno = LIFTS.get("dmzsparking_s3_u7vsu6:2");
        Lift home = LIFTS.get("dmzsparking_s4_black:1");
        if (brother == null || ring == null
                || !due(ring, EARTH) || !due(ring, "dragonminez:time_chamber")
                || !due(ring, BEERUS) || due(ring, ARENA)
                || !due(brother, EARTH) || due(null, EARTH)
                || LIFTS.containsKey("dmzsparking_s3_u7vsu6:3")) {
            out.add("whis lift: Whis does not fetch the player to Beerus' planet for Champa or to the nameless planet for the tournament, fetches him there, or takes him to the Time Chamber");
        }
        // the way back is only due from its source world
        if (zuno == null || home == null
                || !due(zuno, BEERUS) || due(zuno, EARTH)
                || !due(home, ARENA) || due(home, EARTH) || due(home, "dragonminez:namek")) {
            out.add("whis lift: the way back to Earth reaches a player who is elsewhere already");
        }
        Lift show = LIFTS.get("dmzsparking_s5_top:2");
        Lift back = LIFTS.get("dmzsparking_s5_top:6");
        Lift void_ = LIFTS.get("dmzsparking_s5_top:14");
        if (show == null || back == null || void_ == null
                || !due(show, EARTH) || due(show, PALACE)
                || !due(void_, EARTH) || due(void_, VOID)
                || !due(back, PALACE) || due(back, EARTH) || due(back, "dragonminez:namek")) {
            out.add("whis lift: the exhibition, the tournament or the way home is not reached by Whis, or he fetches a player standing there");
        }
        // the talk before the lift ends with Whis' own line
        SuperScenes.Scene talk = SuperScenes.SCENES.get("dmzsparking_s5_top:13");
        // Exactly one talk may lead to a lift, and its follow-up must be a key of LIFTS.
        if (AFTER.size() != 1 || !LIFTS.containsKey(AFTER.get("dmzsparking_s5_top:13"))
                || talk == null || talk.staged() || talk.after.isEmpty()
                || !"Whis".equals(talk.after.get(talk.after.size() - 1).speaker())) {
            out.add("whis lift: S13's talk does not end with Whis' own line, or leads to no lift of TP1 - or another talk got a lift");
        }
        // landing half a gap before the last line
        if (landsAt(100L, 3, 70) != 205L || landsAt(100L, 1, 70) != 65L || landsAt(100L, 0, 70) != 65L) {
            out.add("whis lift: Whis lands after his line, or long before it");
        }
        Lift u10 = LIFTS.get("dmzsparking_s4_black:2");
        Lift t3 = LIFTS.get("dmzsparking_s4_black:3");
        Lift br1 = LIFTS.get("dmzsparking_s6_broly:1");
        Lift hero = LIFTS.get("dmzsparking_s7_superhero:1");
        if (u10 == null || t3 == null || br1 == null || hero == null
                || !due(u10, EARTH) || due(u10, U10) || !due(t3, U10)
                || due(t3, EARTH) || !due(br1, VOID) || due(br1, BROLY)
                || !due(hero, BROLY) || due(hero, EARTH)) {
            out.add("whis lift: Universe 10's world or Broly's field is not reached by Whis, or the way home reaches a player elsewhere");
        }
        // lifted quests of undirected sagas must not have an old scene
        for (String q : LIFTS.keySet()) {
            // Reports every lifted quest of a saga above zero that is not directed and still has a
            // scene.
            if (SuperScenes.saga(q) > 0 && !SuperScenes.DIRECTED.contains(SuperScenes.saga(q))
                    && SuperScenes.scene(q) != null) {
                out.add("whis lift: the lift to " + q + " hangs on an old scene");
            }
        }
        return out;
    }
}
