package com.nornelio.dmzsparking.farworld;

import com.dragonminez.common.init.entities.SpacePodEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.living.StandingFigure;
import com.nornelio.dmzsparking.travel.Journey;
import com.nornelio.dmzsparking.travel.Journeys;
import com.nornelio.dmzsparking.travel.PodBook;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Namekians' farewell: after Frieza 16, at the player's own pod on Earth, Moori and two
 * villagers appear and Moori speaks. When the talk ends the figures vanish and New Namek
 * opens. On New Namek Moori then greets those who come near him.
 *
 * <p><b>Whole or not at all:</b> if the farewell is cut short, its figures go and nothing is
 * written; it can begin again later.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class NewNamekScenes {

    static final String SCENE_TAG = "dmzsparking.fernwelt_szene";
    static final String MOORI_TAG = "dmzsparking.moori";
    static final String MOORI_NAME = "figure.dmzsparking.moori";
    /** How far around the player his own pod is looked for. */
    static final double AT_POD = 6.0;
    /** Walk this far from the pod and the farewell is cut short. */
    static final double LEAVE_POD = 24.0;
    static final double AT_MOORI = 5.0;
    /** Ticks until the farewell works again after one was cut short. */
    static final long AGAIN = 200;
    /** Ticks before Moori says another word. */
    static final long WORD_AGAIN = 6000;
    static final List<String> FAREWELL = List.of(
            "scene.dmzsparking.newnamek.farewell_1",
            "scene.dmzsparking.newnamek.farewell_2",
            "scene.dmzsparking.newnamek.farewell_3",
            "scene.dmzsparking.newnamek.farewell_4");
    /** The welcome on the first meeting after the move. */
    static final List<String> WELCOME = List.of(
            "scene.dmzsparking.newnamek.welcome_1",
            "scene.dmzsparking.newnamek.welcome_2",
            "scene.dmzsparking.newnamek.welcome_3");
    /** After the welcome, one of these now and then. */
    static final List<String> WORDS = List.of(
            "scene.dmzsparking.newnamek.word_1",
            "scene.dmzsparking.newnamek.word_2",
            "scene.dmzsparking.newnamek.word_3");
    /** For those who have not moved: the one line, once per session. */
    static final String GUEST = "scene.dmzsparking.newnamek.guest";

    private record Farewell(Vec3 pod, List<UUID> figures) {}

    private static final Map<UUID, Farewell> FAREWELLS = new ConcurrentHashMap<>();
    private static final Set<UUID> LIVE = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Long> NOT_BEFORE = new ConcurrentHashMap<>();
    private static final Set<UUID> TOLD = ConcurrentHashMap.newKeySet();

    private NewNamekScenes() {}

    /** The farewell begins -- once, after Frieza, at one's own pod. */
    static boolean farewellNow(boolean onEarth, boolean questDone, boolean moved,
            boolean atPod, boolean alive, boolean talking, boolean running, long now, long notBefore) {
        return onEarth && questDone && !moved && atPod && alive && !talking && !running && now >= notBefore;
    }

    /** What Moori says to whoever comes near him. */
    enum Word { WELCOME, GUEST, WORD, NONE }

    /**
     * After the move, the first meeting gets the welcome; from then on a word whenever
     * {@code wordAgainAt} has passed. Anyone who has not moved hears the guest line once
     * per session.
     */
    static Word word(boolean moved, boolean met, boolean guestToldThisSession, long now, long wordAgainAt) {
        if (moved && !met) return Word.WELCOME;
        if (!moved) return guestToldThisSession ? Word.NONE : Word.GUEST;
        return now >= wordAgainAt ? Word.WORD : Word.NONE;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Talks tick before the cut check, so a farewell whose last line ended this tick has
        // already run farewellDone and left FAREWELLS by the time the loop below looks.
        Talks.tick(server);
        YardratTraining.tick(server);

        // A farewell ends when its player is gone, dead, off Earth or too far from the pod.
        for (Map.Entry<UUID, Farewell> farewell : FAREWELLS.entrySet()) {
            ServerPlayer player = server.m_6846_().m_11259_(farewell.getKey());
            // Distance is measured to the pod position saved when the farewell began, not to where
            // the pod is now, and is a plain distance, not squared.
            if (player == null || !player.m_6084_() || player.m_9236_().m_46472_() != Level.f_46428_
                    || player.m_20182_().m_82554_(farewell.getValue().pod()) > LEAVE_POD) cut(server, farewell.getKey(), player);
        }

        if (server.m_129921_() % 20 != 0) return;

        // Once a second: players at their pod on Earth may begin the farewell.
        ServerLevel earth = server.m_129783_();
        for (ServerPlayer player : earth.m_6907_()) tryFarewell(earth, player);

        // On New Namek Moori greets those near him; every five seconds he is put back if missing.
        ServerLevel namek = server.m_129880_(FarWorlds.NEW_NAMEK);
        // With nobody on New Namek, Moori is neither looked up nor placed.
        if (namek == null || namek.m_6907_().isEmpty()) return;
        // Between the five-second checks Moori is only looked up. If he is missing, greet still
        // gives the arrival message and then returns.
        Entity moori = server.m_129921_() % 100 == 0 ? ensureMoori(namek) : findMoori(namek);
        for (ServerPlayer player : namek.m_6907_()) greet(player, moori);
    }

    /** The own pod: the one the player sits in, or the one at the place his journey has booked. */
    private static boolean ownPod(ServerPlayer player, SpacePodEntity pod) {
        // Sitting in a pod makes it his own, with or without a booked journey.
        if (player.m_20202_() == pod) return true;
        MinecraftServer server = player.m_20194_();
        Journey journey = server == null ? null : Journeys.of(server).of(player.m_20148_());
        Journey.Place at = journey == null ? null : PodBook.place(journey);
        // The booked place must be in the pod's dimension and less than 2 blocks from it.
        return at != null && at.dimension().equals(pod.m_9236_().m_46472_().m_135782_())
                && at.pos().m_82554_(pod.m_20182_()) < 2.0;
    }

    /** At the own pod after Frieza: Moori and two villagers are placed by the pod, marked
     *  as scene figures, and the farewell begins. */
    private static void tryFarewell(ServerLevel earth, ServerPlayer player) {
        UUID id = player.m_20148_();
        if (FarWorlds.has(player, "umzug") || !FarWorlds.done(player, "frieza_saga:16")) return;
        // Only the player's own pod counts.
        List<SpacePodEntity> pods = earth.m_6443_(SpacePodEntity.class,
                player.m_20191_().m_82400_(AT_POD),
                candidate -> ownPod(player, candidate));
        long now = earth.m_46467_();
        // The first three arguments are fixed because the line above already returned for them. A
        // spectator counts as not alive, and an entry in FAREWELLS blocks a second farewell for
        // the same player.
        if (!farewellNow(true, true, false, !pods.isEmpty(),
                player.m_6084_() && !player.m_5833_(), Talks.busy(player),
                FAREWELLS.containsKey(id), now, NOT_BEFORE.getOrDefault(id, 0L))) return;
        // If several pods qualify, the first one listed is used.
        SpacePodEntity pod = pods.get(0);
        List<UUID> figures = new ArrayList<>();
        // Each figure stands off the pod, offset sideways and along the line to the player.
        Mob moori = figure(earth, pod, player, 2.5, -1.5,
                FarFigures.create(earth, FarFigure.Kind.MOORI, 0, MOORI_NAME), id);
        Mob trader = figure(earth, pod, player, 3.5, 1.0, StandingFigure.namekian(earth,
                "dragonminez:textures/entity/enemies/namek_trader_0.png", 0xFFFFFF, 1.0f,
                "figure.dmzsparking.newnamek.villager"), id);
        Mob warrior = figure(earth, pod, player, 1.0, -3.5, StandingFigure.namekian(earth,
                "dragonminez:textures/entity/enemies/namek_warrior_2.png", 0xE6F0D8, 1.04f,
                "figure.dmzsparking.newnamek.villager"), id);
        // A figure whose factory gave null is left out of the list.
        for (Mob figure : List.of(moori, trader, warrior)) {
            if (figure != null) figures.add(figure.m_20148_());
        }
        // Without Moori there is no farewell: the others go again.
        if (moori == null) {
            // Nothing goes into NOT_BEFORE, so the check a second later tries again.
            figures.forEach(i -> remove(earth, i));
            return;
        }
        // The pod's position is kept here; the distance check in onServerTick measures against it.
        FAREWELLS.put(id, new Farewell(pod.m_20182_(), List.copyOf(figures)));
        DMZSparking.LOGGER.info("[FarWorlds] {}: the farewell begins at his pod at {} ({} figures).",
                player.m_36316_().getName(), pod.m_20183_().m_123344_(), figures.size());
        // The talk starts at the current tick, so Moori's first line comes on the next server
        // tick.
        Talks.begin(player, moori, FAREWELL, p -> farewellDone(earth, p));
    }

    /** One figure beside the pod, facing the player, and listed in LIVE so that
     *  {@link #onJoin} lets it in. */
    private static Mob figure(ServerLevel level, SpacePodEntity pod, ServerPlayer player,
            double side, double back, Mob body, UUID owner) {
        Vec3 toPlayer = player.m_20182_().m_82546_(pod.m_20182_()).m_82542_(1, 0, 1);
        // Under 0.01 blocks apart horizontally the direction cannot be normalised, so the figures
        // fall back to facing +z.
        Vec3 ahead = toPlayer.m_82556_() < 1.0e-4 ? new Vec3(0, 0, 1) : toPlayer.m_82541_();
        // ahead turned a quarter turn in the horizontal plane.
        Vec3 across = new Vec3(-ahead.f_82481_, 0, ahead.f_82479_);
        Vec3 at = pod.m_20182_().m_82549_(across.m_82490_(side)).m_82549_(ahead.m_82490_(back));
        // Stand on the ground there.
        int x = Mth.m_14107_(at.f_82479_), z = Mth.m_14107_(at.f_82481_);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (body == null) return null;
        double dx = player.m_20185_() - at.f_82479_, dz = player.m_20189_() - at.f_82481_;
        // Minecraft's yaw 0 faces +z, hence the -90. A player due +z gives atan2 = 90 degrees, so
        // yaw 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        body.m_7678_(at.f_82479_, y, at.f_82481_, yaw, 0.0f);
        body.m_5616_(yaw);
        body.m_5618_(yaw);
        body.m_20049_(SCENE_TAG);
        body.getPersistentData().m_128362_("dmzsparking_szene_fuer", owner);
        // The figure must be in LIVE before it is added to the level just below, or onJoin would
        // refuse it as a leftover from an earlier run.
        LIVE.add(body.m_20148_());
        level.m_7967_(body);
        return body;
    }

    /** The farewell is told: the figures vanish and New Namek opens. */
    private static void farewellDone(ServerLevel earth, ServerPlayer player) {
        // Removed first, so a second call finds nothing to clear. A missing entry still opens New
        // Namek below.
        Farewell farewell = FAREWELLS.remove(player.m_20148_());
        if (farewell != null) {
            for (UUID uuid : farewell.figures()) {
                Entity figure = earth.m_8791_(uuid);
                if (figure != null)
                    earth.m_8767_(ParticleTypes.f_123810_,
                            figure.m_20185_(), figure.m_20186_() + 1.0, figure.m_20189_(), 24, 0.4, 0.8, 0.4, 0.05);
                // Runs even when the figure is not loaded, so LIVE never keeps its id.
                remove(earth, uuid);
            }
            earth.m_5594_(null, player.m_20183_(), SoundEvents.f_11738_,
                    SoundSource.NEUTRAL, 0.8f, 1.4f);
        }
        // Already moved: nothing more to open.
        if (FarWorlds.has(player, "umzug")) return;
        FarWorlds.open(player, "umzug", "the Namekians' farewell seen - New Namek open");
        player.m_213846_(Component.m_237115_("message.dmzsparking.farworld.new_namek_open")
                .m_130940_(ChatFormatting.GREEN));
    }

    /** The farewell is cut short: its figures go, nothing is written, and it can begin
     *  again after {@link #AGAIN} ticks. */
    private static void cut(MinecraftServer server, UUID player, ServerPlayer online) {
        Farewell farewell = FAREWELLS.remove(player);
        // The talk is dropped without running its end, so farewellDone never runs and nothing is
        // marked. This runs even when no farewell was found.
        Talks.forget(player);
        if (farewell == null) return;
        ServerLevel earth = server.m_129783_();
        farewell.figures().forEach(uuid -> remove(earth, uuid));
        // In Earth's game time: cut at tick 12000, the farewell may begin again from tick 12200.
        NOT_BEFORE.put(player, earth.m_46467_() + AGAIN);
        if (online != null) online.m_5661_(
                Component.m_237115_("message.dmzsparking.farworld.move_waits"), true);
        DMZSparking.LOGGER.info("[FarWorlds] {}'s farewell cut short - its figures gone, nothing written.", player);
    }

    private static void remove(ServerLevel level, UUID id) {
        Entity figure = level.m_8791_(id);
        if (figure != null) figure.m_146870_();
        LIVE.remove(id);
    }

    /** Scene figures left over from an earlier run are not let back in. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        Entity entity = event.getEntity();
        // LIVE only holds figures spawned since this server started and is emptied on stop, so
        // tagged figures saved in the world are refused when their chunk loads again. Figures
        // still listed are let back in, for example when a chunk reloads mid-scene.
        if (event.getLevel().m_5776_() || !entity.m_19880_().contains(SCENE_TAG) || LIVE.contains(entity.m_20148_())) return;
        event.setCanceled(true);
        DMZSparking.LOGGER.info("[FarWorlds] a farewell figure left over from an earlier run at {} - not let back in.", entity.m_20183_().m_123344_());
    }

    // --- Moori's spot on New Namek ------------------------------------------------------------

    static Vec3 mooriSpot() {
        return new Vec3(NewNamekLand.MOORI_X, NewNamekLand.MOORI_Y, NewNamekLand.MOORI_Z);
    }

    static Entity findMoori(ServerLevel level) {
        return FarFigures.find(level, mooriSpot(), MOORI_TAG, "moori");
    }

    static Entity ensureMoori(ServerLevel level) {
        return FarFigures.ensure(level, mooriSpot(), NewNamekLand.MOORI_YAW, MOORI_TAG, "moori",
                FarFigure.Kind.MOORI, 0, MOORI_NAME);
    }

    /** When each player may hear Moori's next word, and who has heard the guest line this
     *  session. */
    private static final Map<UUID, Long> WORD_AT = new ConcurrentHashMap<>();
    private static final Set<UUID> GUESTS = ConcurrentHashMap.newKeySet();

    private static void greet(ServerPlayer player, Entity moori) {
        UUID id = player.m_20148_();
        boolean moved = FarWorlds.has(player, "umzug");
        // First arrival near the landing place: a message, once per session.
        if (moved && !FarWorlds.has(player, "ankunft") && player.m_20182_().m_82554_(new Vec3(-62.0, 71.0, 70.0)) < 30.0
                && TOLD.add(id)) {
            player.m_213846_(Component.m_237115_("message.dmzsparking.farworld.new_namek_arrival")
                    .m_130940_(ChatFormatting.GREEN));
        }
        // Squared distance: 25 means 5 blocks.
        if (moori == null || Talks.busy(player) || !player.m_6084_()
                || moori.m_20280_(player) > 25.0) return;
        long now = player.m_9236_().m_46467_();
        switch (word(moved, FarWorlds.has(player, "ankunft"), GUESTS.contains(id),
                now, WORD_AT.getOrDefault(id, 0L))) {
            case WELCOME -> Talks.begin(player, moori, WELCOME, p -> {
                // The mark is set only when the welcome is heard to the end, so a welcome cut
                // short is given again at the next meeting.
                FarWorlds.mark(p, "ankunft");
                WORD_AT.put(p.m_20148_(), p.m_9236_().m_46467_() + WORD_AGAIN);
                DMZSparking.LOGGER.info("[FarWorlds] {} met Moori on New Namek - recorded.", p.m_36316_().getName());
            });
            case GUEST -> {
                // Added before the talk, so a guest line cut short is not repeated this session.
                GUESTS.add(id);
                Talks.begin(player, moori, List.of(GUEST), p -> {});
            }
            case WORD -> {
                WORD_AT.put(id, now + WORD_AGAIN);
                Talks.begin(player, moori, List.of(WORDS.get(
                        Math.floorMod(now / WORD_AGAIN, WORDS.size()))), p -> {});
            }
            case NONE -> {}
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out cuts the farewell short and drops the talk and the session memory.
        if (event.getEntity() instanceof ServerPlayer player && player.m_20194_() != null)
            cut(player.m_20194_(), player.m_20148_(), null);
        var id = event.getEntity().m_20148_();
        Talks.forget(id);
        TOLD.remove(id);
        GUESTS.remove(id);
        YardratTraining.leave(event.getEntity().m_20148_(), "logout");
    }

    /** Clean slate when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static state outlives a server stop within the same process, so the next server would
        // otherwise inherit it.
        FAREWELLS.clear();
        LIVE.clear();
        NOT_BEFORE.clear();
        TOLD.clear();
        GUESTS.clear();
        WORD_AT.clear();
        Talks.clear();
        YardratTraining.clear();
    }

    /** Self-checks of this class's rules; returns what is wrong. */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // Der Auftakt: ab dem Punkt nach Frieza, an der eigenen Pod, nie auf dem Planeten.
        if (!farewellNow(true, true, false, true, true, false, false, 10, 0)) wrong.add("the farewell does not begin at the pod after Frieza 16");
        if (farewellNow(false, true, false, true, true, false, false, 10, 0)
                || farewellNow(true, false, false, true, true, false, false, 10, 0)
                || farewellNow(true, true, true, true, true, false, false, 10, 0)
                || farewellNow(true, true, false, false, true, false, false, 10, 0)
                || farewellNow(true, true, false, true, true, false, true, 10, 0)
                || farewellNow(true, true, false, true, true, false, false, 10, 20)
                || farewellNow(true, true, false, true, true, true, false, 10, 0)) {
            wrong.add("the farewell begins off Earth, before Frieza 16, after the move, away from a pod, twice, too soon again or mid-talk");
        }
        // Was Moori sagt: das Willkommen einmal, danach das Wort - und fuer den Fremden der
        // eine Satz einmal je Sitzung.
        if (word(true, false, false, 0, 0) != Word.WELCOME
                || word(false, false, false, 0, 0) != Word.GUEST
                || word(false, false, true, 0, 0) != Word.NONE
                || word(true, true, false, 5, 10) != Word.NONE
                || word(true, true, false, 10, 10) != Word.WORD)
            wrong.add("Moori welcomes a guest, writes for one, or speaks every time he is passed");
        // Die Gespraeche laufen wie die Schnipsel einer Szene.
        if (Talks.due(0, 5, 4, 3) != -1 || Talks.due(0, 5, 5, 3) != 0 || Talks.due(3, 0, 0, 3) != 3)
            wrong.add("a talk's lines do not come one after the other, or it never ends");
        // Das Bauprogramm muss so drehen wie Minecraft.
        for (Rotation r : Rotation.values()) {
            // Checks NewNamekLand.turn against vanilla's transform of the local point (3, 0, 7)
            // turned around zero, for every rotation.
            int[] turned = NewNamekLand.turn(r, 3, 7);
            BlockPos expected = NewNamekVillage.world(BlockPos.f_121853_, r, new BlockPos(3, 0, 7));
            if (turned[0] != expected.m_123341_() || turned[1] != expected.m_123343_())
                wrong.add("the village's plan turns a house otherwise than vanilla does (" + r + ")");
        }
        return wrong;
    }

}
