package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.Exile;
import com.nornelio.dmzsparking.galaxy.PlanetFate;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.living.PlanetFolk;
import com.nornelio.dmzsparking.living.Residents;
import com.nornelio.dmzsparking.living.SaiyanLook;
import com.nornelio.dmzsparking.living.SaiyanResident;
import com.nornelio.dmzsparking.living.StandingFigure;
import com.nornelio.dmzsparking.quest.SafeQuestInstaller;
import com.nornelio.dmzsparking.story.Present;
import com.nornelio.dmzsparking.technique.TechniqueRewards;
import com.nornelio.dmzsparking.vegeta.VegetaWorldgen;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Bardock teaches the player - exactly one time.
 *
 * <p>He is met where he is now: in the village, in the exiles' camp, or on King Kai's
 * planet as a spirit.</p>
 *
 * <p>The lesson waits for the player's own yes. Only then the DragonMineZ quest
 * "Bardock's Last Attack" can start on his fighting ground, and only once it is won
 * he teaches.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class BardockLesson {

    /** Our DragonMineZ quest - the key and the name of the jar's quest file. */
    public static final String QUEST = "bardock_last_attack";
    /** Our quest file's title, checked before the lesson opens and at the start. */
    static final String TITLE = "quest.dmzsparking.side.bardock_last_attack.name";
    /** Frieza's soldier - the enemy our quest file must target. */
    static final String TARGET = "dragonminez:saga_friezasoldier01";
    /** Marks the end of the Frieza saga in the player's quests. Bardock does not speak before that. */
    static final String FRIEZA_DONE = "dmz.quest.frieza16.name";
    /** Bardock's id among the companion people. */
    public static final String PERSON = "vegeta:bardock";
    /** The player's own yes - Bardock asks, and the fight does not begin before this yes. */
    static final String ACCEPTED = "dmzsparking_bardock_zusage";

    // Fighting grounds: wider in the village, smaller at the exiles' camp and at the spirit's place.
    static final int START_REACH = 14;
    static final int START_HEIGHT = 4;
    static final int SMALL_REACH = 10;
    // The guarded box around a fighting ground - wider than the ground itself.
    static final int GUARD_MARGIN = 4;
    static final int GUARD_BELOW = 8;
    static final int GUARD_ABOVE = 30;

    /** The otherworld - where Bardock's spirit stands on King Kai's planet. */
    public static final ResourceLocation OTHERWORLD =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "otherworld");
    /** Planet Vegeta's world. */
    static final ResourceLocation VEGETA =
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "vegeta");

    // The column on King Kai's planet searched from top to bottom for the spirit's place.
    static final int SPIRIT_X = 60;
    static final int SPIRIT_Z = 1031;
    static final int SPIRIT_TOP = 318;
    static final int SPIRIT_BOTTOM = 285;
    static final String SPIRIT_TAG = "dmzsparking_bardock_spirit";
    static final String SPIRIT_ID = "bardock_spirit";

    /**
     * Per player, the game tick of the last quest start attempt.
     */
    private static final Map<UUID, Long> LAST_TRY = new ConcurrentHashMap<>();
    /** Problems already reported - each one is logged only once. */
    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();
    /**
     * Where, on King Kai's planet, Bardock's spirit may stand - searched once on the generated
     * terrain; {@link #NONE} when no place was found.
     */
    private static BlockPos spiritFloor;
    /**
     * Marker for "searched, nothing found", kept apart from null, which means "not searched yet".
     * It is compared by identity only, so no real position can ever match it, even one at the same
     * coordinates.
     */
    private static final BlockPos NONE = new BlockPos(0, Integer.MIN_VALUE, 0);

    private BardockLesson() {}

    enum Where { VEGETA, EXILE, SPIRIT, NOWHERE }

    /** A fighting ground: a round area for standing on it, a wider box that is guarded. */
    record Ground(ResourceLocation dimension, BlockPos centre, int reach, int height) {
        boolean holds(ResourceLocation dim, double x, double y, double z) {
            if (!dimension.equals(dim)) return false;
            // Distances are taken from the middle of the centre block, so the circle is symmetric
            // around it.
            double dx = x - (centre.m_123341_() + 0.5);
            double dz = z - (centre.m_123343_() + 0.5);
            // A round area with a vertical band. With reach 14 and height 4, a point 14 blocks
            // aside still holds; 20 aside or 5 above does not.
            return dx * dx + dz * dz <= (double) reach * reach && Math.abs(y - centre.m_123342_()) <= height;
        }

        /**
         * The guarded box is square and uses whole block coordinates. With reach 10 plus the
         * margin of 4, blocks up to 14 aside are guarded and 15 are not. Vertically it runs from 8
         * below to 30 above the centre.
         */
        boolean guards(ResourceLocation dim, BlockPos pos) {
            int r = reach + GUARD_MARGIN;
            return dimension.equals(dim) && Math.abs(pos.m_123341_() - centre.m_123341_()) <= r
                    && Math.abs(pos.m_123343_() - centre.m_123343_()) <= r
                    && pos.m_123342_() >= centre.m_123342_() - GUARD_BELOW
                    && pos.m_123342_() <= centre.m_123342_() + GUARD_ABOVE;
        }
    }

    /**
     * Where is the Bardock the player has met? Only this one Bardock teaches: his spirit when
     * he is dead, else the exiles' camp, else his village - unless Vegeta is gone.
     */
    static Where where(boolean known, boolean alive, boolean inExileCamp, boolean vegetaGone) {
        // Order matters: a dead Bardock the player has met is always the spirit, even with a camp
        // or a gone Vegeta. The camp comes before a gone Vegeta. A Bardock never met falls through
        // to the village unless Vegeta is gone.
        if (known && !alive) return Where.SPIRIT;
        if (inExileCamp) return Where.EXILE;
        return vegetaGone ? Where.NOWHERE : Where.VEGETA;
    }

    /** Reads everything needed for {@link #where(boolean, boolean, boolean, boolean)} from the server. */
    static Where where(MinecraftServer server) {
        boolean known = CompanionPeople.exists(server, PERSON);
        // Life is only asked about for a Bardock the player has met; an unknown one counts as not
        // alive.
        boolean alive = known && CompanionPeople.alive(server, PERSON);
        boolean camp = Exile.placeOf(server, PERSON) != null;
        boolean gone = PlanetFate.gone(server, VegetaWorldgen.VEGETA.m_135782_());
        return where(known, alive, camp, gone);
    }

    /** The fighting ground where Bardock is now, or null when there is none. */
    static Ground ground(MinecraftServer server) {
        return switch (where(server)) {
            case VEGETA -> new Ground(VEGETA, ClearanceGround.CENTRE, START_REACH, START_HEIGHT);
            case EXILE -> {
                Exile.Place p = Exile.placeOf(server, PERSON);
                // The camp is read again here; a null means it vanished between the two reads, and
                // then there is no ground.
                yield p == null ? null : new Ground(p.dimension().m_135782_(), p.pos(), SMALL_REACH, START_HEIGHT);
            }
            case SPIRIT -> {
                BlockPos floor = spiritFloor(server);
                // No ground while the spirit's place is unknown or its chunk is not loaded.
                yield floor == null ? null : new Ground(OTHERWORLD, floor, SMALL_REACH, START_HEIGHT);
            }
            case NOWHERE -> null;
        };
    }

    /**
     * Where the fight is: the block position as "x y z", followed by the world's name in
     * human speech instead of its id.
     */
    private static Component groundText(Ground g) {
        BlockPos c = g.centre();
        return Component.m_237113_(c.m_123341_() + " " + c.m_123342_() + " " + c.m_123343_())
                .m_130946_(" (")
                .m_7220_(Component.m_237115_("lesson.dmzsparking.bardock.world." + g.dimension().m_135815_()))
                .m_130946_(")");
    }

    enum Stage {
        /** The saga is not over yet - Bardock does not speak of the lesson. */
        NOT_YET,
        /** The saga is done, the player has not said yes yet - Bardock offers the fight. */
        OFFER,
        /** The yes is said, the start waits at the fighting ground. */
        GO_TO_GROUND,
        /** The quest runs. */
        FIGHTING,
        /** The fight is won - Bardock teaches. */
        TEACH,
        /** The lesson was given. */
        DONE
    }

    /** The lesson's stage - the yes alone never counts as a running fight. */
    static Stage stage(boolean friezaDone, boolean given, boolean accepted, boolean questActive, boolean questDone) {
        // A given lesson outranks everything, even an unfinished saga. Before the saga is done
        // nothing else counts. A completed quest outranks a running one, and the yes alone only
        // reaches GO_TO_GROUND.
        if (given) return Stage.DONE;
        if (!friezaDone) return Stage.NOT_YET;
        if (questDone) return Stage.TEACH;
        if (questActive) return Stage.FIGHTING;
        return accepted ? Stage.GO_TO_GROUND : Stage.OFFER;
    }

    /**
     * The start: only with the player's own yes, after the saga, on the fighting ground
     * and with our own quest file.
     */
    static boolean mayStart(boolean accepted, boolean friezaDone, boolean onGround, boolean ours) {
        return accepted && friezaDone && onGround && ours;
    }

    /** Whether a position lies on the village's fighting ground. */
    static boolean onGround(double x, double y, double z) {
        return new Ground(VEGETA, ClearanceGround.CENTRE, START_REACH, START_HEIGHT).holds(VEGETA, x, y, z);
    }

    /** Only the body standing where Bardock is now teaches. */
    static boolean rightBody(Where where, boolean villageBody, boolean campBody, boolean spirit) {
        return switch (where) {
            case VEGETA -> villageBody;
            case EXILE -> campBody;
            case SPIRIT -> spirit;
            case NOWHERE -> false;
        };
    }

    /**
     * Null when the player has no stats capability; every caller treats that as no quest data.
     */
    private static PlayerQuestData quests(ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data == null ? null : data.getPlayerQuestData();
    }

    static boolean accepted(ServerPlayer player) {
        return player.getPersistentData().m_128469_("PlayerPersisted").m_128471_(ACCEPTED);
    }

    private static void accept(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // The compound is put back after writing. This attaches it to the root even when the read
        // above returned a fresh, unattached one because the key was absent.
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        persisted.m_128379_(ACCEPTED, true);
        root.m_128365_("PlayerPersisted", persisted);
    }

    /**
     * Is this quest under our key really OURS? - By the title it shows AND by the soldiers
     * it fights against.
     */
    static boolean ours(String title, List<String> targets) {
        // Both the title and Frieza's soldier must match; the key alone is not enough, because
        // another file could use it.
        return TITLE.equals(title) && targets.contains(TARGET);
    }

    static boolean installedOurs() {
        Quest quest = QuestRegistry.getQuest(QUEST);
        List<String> targets = new ArrayList<>();
        if (quest != null && quest.getObjectives() != null) {
            for (Object o : quest.getObjectives()) {
                if (o instanceof KillObjective kill && kill.getEntityId() != null) targets.add(kill.getEntityId());
            }
        }
        boolean ours = quest != null && ours(quest.getTitle(), targets);
        // Set.add is true only the first time, so the warning appears once per server run; the set
        // is cleared when the server stops.
        if (!ours && REPORTED.add("version")) {
            DMZSparking.LOGGER.warn(
                    "[Bardock] the quest '{}' loaded is {} - Bardock's lesson stays shut.",
                    QUEST, quest == null ? "missing" : "not ours (title " + quest.getTitle() + ", targets " + targets + ")");
        }
        return ours;
    }

    static Stage stageOf(ServerPlayer player) {
        PlayerQuestData q = quests(player);
        // Active means accepted but not yet completed, the same rule questActive uses.
        boolean active = q != null && q.isQuestAccepted(QUEST) && !q.isQuestCompleted(QUEST);
        boolean done = q != null && q.isQuestCompleted(QUEST);
        return stage(TechniqueRewards.completedQuest(player, FRIEZA_DONE), TechniqueRewards.lessonGiven(player), accepted(player), active, done);
    }

    private static boolean questActive(ServerPlayer player) {
        PlayerQuestData q = quests(player);
        return q != null && q.isQuestAccepted(QUEST) && !q.isQuestCompleted(QUEST);
    }

    /** Whether the player runs our quest in the world of Bardock's fighting ground. */
    public static boolean fights(ServerPlayer player) {
        Ground g = player.m_20194_() == null ? null : ground(player.m_20194_());
        // This checks only the world, not the position on the ground.
        return g != null && g.dimension().equals(player.m_9236_().m_46472_().m_135782_()) && questActive(player);
    }

    /**
     * Whether a block lies in the guarded box of the fighting ground - only while some
     * player in this world runs our quest.
     */
    public static boolean protects(Level level, BlockPos pos) {
        // Only the server side with a running server guards anything. Null input protects nothing.
        if (level == null || pos == null || level.f_46443_ || level.m_7654_() == null) return false;
        boolean running = false;
        // Any player in this level running the quest turns protection on, wherever that player
        // stands.
        for (Player p : level.m_6907_()) running |= p instanceof ServerPlayer player && questActive(player);
        if (!running) return false;
        Ground g = ground(level.m_7654_());
        return g != null && g.guards(level.m_46472_().m_135782_(), pos);
    }

    /**
     * The lesson's word - the single entry for talking to Bardock's village body, his camp
     * body or his spirit.
     *
     * @return whether Bardock answered with the lesson
     */
    public static boolean talk(ServerPlayer player, Object body) {
        if (!(body instanceof SaiyanResident bardock)) return false;
        // The village body is recognised by the resident tag together with Bardock's look, the
        // camp body by its exile person, and the spirit by its tag.
        boolean village = bardock.m_19880_().contains("dmzsparking.resident")
                && bardock.look() != null && "bardock".equals(bardock.look().figure());
        boolean camp = PERSON.equals(PlanetFolk.exilePerson(bardock));
        boolean spirit = bardock.m_19880_().contains(SPIRIT_TAG);
        if (!village && !camp && !spirit) return false;
        try {
            MinecraftServer server = player.m_20194_();
            // Only the body at Bardock's current place answers; every other Bardock body stays
            // silent about the lesson.
            if (server == null || !rightBody(where(server), village, camp, spirit)) return false;
            Stage stage = stageOf(player);
            // Before the saga and after the lesson there is nothing to say, and the caller falls
            // back to an idle line.
            if (stage == Stage.NOT_YET || stage == Stage.DONE) return false;
            Ground ground = ground(server);
            // No dialog opens while there is no ground or the installed quest is not ours, so the
            // player is never sent to a fight that cannot start.
            if (ground == null || !installedOurs()) return false;
            String id = village ? CompanionPeople.idOf(bardock) : null;
            ServerLevel level = player.m_284548_();
            // Holds the village Bardock in conversation for 400 ticks; release clears this with 0.
            if (id != null) Residents.talk(level, id, player.m_20148_(), level.m_46467_() + 400L);
            bardock.m_21563_().m_24960_(player, 30.0F, 30.0F);
            switch (stage) {
                case OFFER -> offer(player, bardock, id, ground, spirit);
                case GO_TO_GROUND -> say(player, bardock, id, line("go", groundText(ground)));
                case FIGHTING -> say(player, bardock, id, line("fighting"));
                case TEACH -> teach(player, bardock, id);
                default -> { }
            }
            return true;
        } catch (RuntimeException e) {
            DMZSparking.LOGGER.error("[Bardock] the lesson's word failed: {}", e.toString());
            return false;
        }
    }

    /**
     * Right-clicking Bardock's spirit or his camp body opens the conversation; a second
     * click within ten ticks is ignored. When there is no lesson to speak of, he says an idle line.
     */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getTarget() instanceof SaiyanResident body)) return;
        // Only Bardock's own spirit or camp body is taken.
        boolean spirit = body.m_19880_().contains(SPIRIT_TAG);
        boolean camp = PERSON.equals(PlanetFolk.exilePerson(body));
        if (!spirit && !camp) return;
        // The interaction is consumed for both hands, so nothing else reacts to Bardock's spirit
        // or camp body. Only the main-hand event goes on to talk, so one click does not open two
        // dialogs.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.CONSUME);
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        long now = player.m_284548_().m_46467_();
        // Every click is recorded, including ignored ones. A player who keeps clicking at
        // intervals of ten ticks or less is therefore ignored until he pauses for more than ten
        // ticks.
        Long last = LAST_CLICK.put(player.m_20148_(), now);
        if (last != null && now - last <= 10L) return;
        // When talk declines or fails, the player still gets an idle line instead of silence.
        if (!talk(player, body)) say(player, body, null, line(spirit ? "spirit_idle" : "camp_idle"));
    }

    /** Last registered click per player, in game ticks. */
    private static final Map<UUID, Long> LAST_CLICK = new ConcurrentHashMap<>();

    static final String RESOURCE = "/dmzsparking/sidequests/story/bardock_last_attack.json";

    private static MutableComponent line(String key, Object... args) {
        return Component.m_237110_("lesson.dmzsparking.bardock." + key, args);
    }

    /** Lets the village Bardock go from the conversation again. */
    private static void release(ServerPlayer player, String id) {
        if (id != null) Residents.talk(player.m_284548_(), id, player.m_20148_(), 0L);
    }

    /** A word that asks nothing - a dialog without choices. */
    private static void say(ServerPlayer player, Entity bardock, String id, Component text) {
        // An empty title and no choices; whatever closes the dialog releases the village Bardock.
        Present.dialog(player, bardock, Component.m_237119_(), List.of(text), List.of(), (who, choice) -> release(who, id));
    }

    private static void offer(ServerPlayer player, SaiyanResident bardock, String id, Ground ground, boolean spirit) {
        Present.dialog(player, bardock, Component.m_237119_(), List.of(
                line(spirit ? "offer_spirit" : "offer"),
                line("offer_what",
                        Component.m_237115_(TITLE),
                        groundText(ground))),
                List.of(line("yes"), line("no")), (who, choice) -> {
            release(who, id);
            // Only the first choice, yes, accepts; any other index counts as no.
            if (choice != 0) {
                who.m_5661_(line("later").m_130940_(ChatFormatting.GRAY), true);
                return;
            }
            // Checked again at the answer: the stage, the ground or the installed quest may have changed meanwhile.
            Stage now = stageOf(who);
            Ground still = who.m_20194_() == null ? null : ground(who.m_20194_());
            if (now == Stage.OFFER && still != null && installedOurs()) {
                accept(who);
                who.m_213846_(line("accepted", groundText(still)).m_130940_(ChatFormatting.AQUA));
                DMZSparking.LOGGER.info("[Bardock] {} accepted the lesson - the fight waits at {} in {}.",
                        who.m_36316_().getName(), still.centre().m_123344_(), still.dimension());
            } else {
                who.m_5661_(line("refused").m_130940_(ChatFormatting.GOLD), true);
                DMZSparking.LOGGER.info("[Bardock] {} said yes, refused - stage {}, ground {}.",
                        who.m_36316_().getName(), now, still);
            }
        });
    }

    private static void teach(ServerPlayer player, Entity bardock, String id) {
        boolean given = TechniqueRewards.giveLesson(player, "Bardock's lesson after the soldiers");
        // A failed reward gets its own line, and the stage stays TEACH, so the player can ask
        // again.
        say(player, bardock, id, line(given ? "teach" : "teach_failed"));
    }

    /**
     * Starts the quest for a player who said yes and stands on Bardock's fighting ground.
     */
    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Only every tenth tick of the player's own count is checked. The stored yes is tested
        // first because it is the cheapest refusal.
        if (player.f_19797_ % 10 != 0 || !accepted(player) || player.m_20194_() == null) return;
        Ground g = ground(player.m_20194_());
        if (g == null || !g.holds(player.m_9236_().m_46472_().m_135782_(), player.m_20185_(), player.m_20186_(), player.m_20189_())) return;
        long now = player.m_284548_().m_46467_();
        Long last = LAST_TRY.get(player.m_20148_());
        // The window counts game ticks of the player's current level, with at most one start
        // attempt every 200 ticks.
        if (last != null && now - last < 200L) return; // at most one attempt every 200 ticks
        if (stageOf(player) != Stage.GO_TO_GROUND || !installedOurs()) return;
        // The time is stored only once the stage and quest checks passed, so only a real call to
        // the quest service uses up the 200-tick window.
        LAST_TRY.put(player.m_20148_(), now);
        groundLine(player, g);
        // A non-null component is DragonMineZ's refusal; null means the quest started.
        Component refused = QuestService.startQuest(player, QUEST);
        if (refused != null) {
            // The refusal is copied before it is coloured, so the component returned by the
            // service stays unchanged.
            player.m_5661_(refused.m_6881_().m_130940_(ChatFormatting.GOLD), true);
            DMZSparking.LOGGER.info("[Bardock] {}: the fight did not start - DragonMineZ: {}",
                    player.m_36316_().getName(), refused.getString());
        } else {
            player.m_213846_(line("fight").m_130940_(ChatFormatting.AQUA));
        }
    }

    /**
     * Logs where and on what the player stands at each start attempt, so the log shows why
     * a start hung.
     */
    private static void groundLine(ServerPlayer player, Ground g) {
        ServerLevel level = player.m_284548_();
        BlockPos feet = player.m_20183_();
        DMZSparking.LOGGER.info(
                "[Bardock] {} starts the fight at {} in {} (ground {}): below {}, feet {}, head {}, "
                        + "ground Y {}, onGround {}, on the ground {} (reach {}, height {}).",
                player.m_36316_().getName(), feet.m_123344_(), level.m_46472_().m_135782_(), g.centre().m_123344_(),
                level.m_8055_(feet.m_7495_()).m_60734_(), level.m_8055_(feet).m_60734_(),
                level.m_8055_(feet.m_6630_(2)).m_60734_(), g.centre().m_123342_(),
                player.m_20096_(), g.holds(level.m_46472_().m_135782_(), player.m_20185_(), player.m_20186_(), player.m_20189_()),
                g.reach(), g.height());
    }

    /** The gate: the start without a yes, without Frieza, off the ground or with somebody else's quest file is cancelled. */
    @SubscribeEvent
    public static void onQuestStart(DMZEvent.QuestStartEvent event) {
        ServerPlayer player = event.getPlayer();
        if (player == null || !QUEST.equals(event.getQuestKey())) return;
        Ground g = player.m_20194_() == null ? null : ground(player.m_20194_());
        // This gate covers every start of our quest key, not only the one from the tick handler,
        // so no other path can start the fight without the yes, the saga, the ground and our file.
        boolean ok = mayStart(accepted(player), TechniqueRewards.completedQuest(player, FRIEZA_DONE),
                g != null && g.holds(player.m_9236_().m_46472_().m_135782_(), player.m_20185_(), player.m_20186_(), player.m_20189_()),
                installedOurs());
        if (!ok) {
            event.setCanceled(true);
            // Without a ground the player is told there is none; otherwise he is told where it is.
            player.m_213846_((g == null ? line("start_nowhere") : line("start_elsewhere", groundText(g)))
                    .m_130940_(ChatFormatting.GOLD));
            DMZSparking.LOGGER.info("[Bardock] {}: start of '{}' at {} refused - only with Bardock's yes, on his fighting ground.",
                    player.m_36316_().getName(), QUEST, player.m_20183_().m_123344_());
        }
    }

    /**
     * The spirit's place on King Kai's planet, read from the generated world: the highest spot
     * in the column with two air blocks above solid ground. Cached once the chunk is loaded.
     */
    static BlockPos spiritFloor(MinecraftServer server) {
        BlockPos known = spiritFloor;
        // Identity check against the marker: a cached miss answers null without searching again.
        if (known != null) return known == NONE ? null : known;
        ServerLevel other = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, OTHERWORLD));
        // Nothing is cached when the otherworld or the column's chunk is not loaded, so a later
        // call searches again instead of remembering a miss that was never checked.
        if (other == null || !other.m_46749_(new BlockPos(SPIRIT_X, SPIRIT_BOTTOM, SPIRIT_Z))) return null;
        BlockPos found = null;
        // Searching from the top down makes the first match the highest standable spot. The loop
        // ends as soon as one is found, after at most 34 positions (318 down to 285).
        for (int y = SPIRIT_TOP; y >= SPIRIT_BOTTOM && found == null; y--) {
            BlockPos feet = new BlockPos(SPIRIT_X, y, SPIRIT_Z);
            // Standable means the block below has a sturdy upper face and both the feet block and
            // the head block are air.
            if (other.m_8055_(feet.m_7495_()).m_60783_(other, feet.m_7495_(), Direction.UP)
                    && other.m_8055_(feet).m_60795_()
                    && other.m_8055_(feet.m_7494_()).m_60795_()) found = feet;
        }
        // A miss is cached as well. Once the column was read and nothing fit, it is not searched
        // again until the server stops.
        spiritFloor = found == null ? NONE : found;
        // The block names are logged so the search can be followed in the log.
        BlockPos at = found == null ? new BlockPos(SPIRIT_X, SPIRIT_TOP, SPIRIT_Z) : found;
        DMZSparking.LOGGER.info(
                "[Bardock] spirit's place on King Kai's planet: marker {}/{}..{}/{} | below {} | feet {} | head {} | target Y {} | rule standable -> {}",
                SPIRIT_X, SPIRIT_TOP, SPIRIT_BOTTOM, SPIRIT_Z,
                other.m_8055_(at.m_7495_()).m_60734_(), other.m_8055_(at).m_60734_(),
                other.m_8055_(at.m_7494_()).m_60734_(), at.m_123342_(), found != null);
        return found;
    }

    /** The spirit stands while a Bardock the player has met is dead. */
    static boolean spiritStands(boolean known, boolean alive) {
        return known && !alive;
    }

    /**
     * Keeps the spirit exactly as long as Bardock is dead - removes it when he lives again,
     * places it when a player is near. Checks only every 100 ticks and only while a player is
     * in the otherworld.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs on the end phase of every hundredth server tick.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null || event.getServer().m_129921_() % 100 != 0) return;
        MinecraftServer server = event.getServer();
        ServerLevel other = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, OTHERWORLD));
        // With nobody in the otherworld there is nothing to place or remove.
        if (other == null || other.m_6907_().isEmpty()) return;
        try {
            boolean known = CompanionPeople.exists(server, PERSON);
            boolean stands = spiritStands(known, known && CompanionPeople.alive(server, PERSON));
            Vec3 spot = new Vec3(SPIRIT_X + 0.5, SPIRIT_TOP, SPIRIT_Z + 0.5);
            if (!stands) {
                // The spirit is looked up near the top of the column, where the search for its
                // place begins.
                SaiyanResident there = StandingFigure.find(other, spot, SPIRIT_TAG, SPIRIT_ID);
                if (there != null) {
                    there.m_146870_();
                    DMZSparking.LOGGER.info("[Bardock] Bardock lives again - his spirit left King Kai's planet.");
                }
                return;
            }
            // Placed only when a player is within 96 blocks.
            boolean near = false;
            // Squared distances are compared: 96 * 96 = 9216.
            for (ServerPlayer p : other.m_6907_()) near |= p.m_20238_(spot) < 96 * 96;
            // The floor is searched only with a player near, when the column's chunk is more
            // likely loaded.
            BlockPos floor = near ? spiritFloor(server) : null;
            if (floor == null) return;
            SaiyanLook look = CompanionPeople.look(server, PERSON);
            // Without a known look no spirit is placed.
            if (look != null) StandingFigure.ensure(other, Vec3.m_82539_(floor), 180.0F, SPIRIT_TAG, SPIRIT_ID, look);
        } catch (RuntimeException e) {
            DMZSparking.LOGGER.error("[Bardock] the spirit could not be checked: {}", e.toString());
        }
    }

    /** A saved spirit does not join the world while Bardock lives or was never met. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only server-side joins of tagged spirits are checked.
        if (event.getLevel().m_5776_() || !event.getEntity().m_19880_().contains(SPIRIT_TAG)
                || event.getLevel().m_7654_() == null) return;
        MinecraftServer server = event.getLevel().m_7654_();
        boolean known = CompanionPeople.exists(server, PERSON);
        // A spirit stored in the world is refused on joining unless a met Bardock is dead, so a
        // revived Bardock leaves no spirit behind.
        if (!spiritStands(known, known && CompanionPeople.alive(server, PERSON))) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST_TRY.remove(event.getEntity().m_20148_());
        LAST_CLICK.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LAST_TRY.clear();
        LAST_CLICK.clear();
        REPORTED.clear();
        // The static cache would otherwise outlive the server and carry one world's result into
        // the next.
        spiritFloor = null; // the next world is searched anew
    }

    /** Writes the jar's quest file into the world's dragonminez folder through SafeQuestInstaller. */
    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        Path world = event.getServer().m_129843_(LevelResource.f_78182_);
        try {
            SafeQuestInstaller.Entry entry = new SafeQuestInstaller.Entry(
                    "sidequests/story/dmzsparking_bardock_last_attack.json", "", jarQuest());
            DMZSparking.LOGGER.info("[Quest] {}: {}", entry.file(),
                    SafeQuestInstaller.install(world.resolve("dragonminez"), SafeQuestInstaller.ledger(world), entry));
        } catch (Exception failure) {
            DMZSparking.LOGGER.error("[Quest] Bardock's lesson not written: {}", failure.toString());
        }
    }

    static JsonObject jarQuest() throws IOException {
        try (InputStream in = BardockLesson.class.getResourceAsStream(RESOURCE)) {
            // A missing resource gives a null stream, turned into an exception that names the
            // path.
            if (in == null) throw new FileNotFoundException(RESOURCE);
            // A file whose top level is not a JSON object throws here; check reports that as
            // unreadable.
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Checks the lesson's rules; returns what is wrong. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // Stages in their order - including "the yes alone sets nothing running".
        if (stage(false, false, false, false, false) != Stage.NOT_YET
                || stage(true, false, false, false, false) != Stage.OFFER
                || stage(true, false, true, false, false) != Stage.GO_TO_GROUND
                || stage(true, false, true, true, false) != Stage.FIGHTING
                || stage(true, false, true, false, true) != Stage.TEACH
                || stage(true, true, true, false, true) != Stage.DONE
                || stage(false, true, false, false, false) != Stage.DONE) wrong.add("the lesson's stages are out of order");
        // Before the end of the saga nothing runs, no matter the rest.
        if (stage(false, false, true, true, true) != Stage.NOT_YET) wrong.add("the lesson teaches before Frieza's saga is done");
        // The start: saga + yes + ground + our quest file - every missing one alone keeps the start shut.
        if (!mayStart(true, true, true, true)
                || mayStart(false, true, true, true) || mayStart(true, false, true, true)
                || mayStart(true, true, false, true) || mayStart(true, true, true, false))
            wrong.add("the fight starts without the yes, without Frieza, off the ground or with somebody's quest file");
        // The village ground: its middle counts, too far aside or too high does not.
        BlockPos c = ClearanceGround.CENTRE;
        // The middle must hold, 20 blocks aside (beyond reach 14) must not, and 5 above (beyond
        // height 4) must not.
        if (!onGround(c.m_123341_() + 0.5, c.m_123342_(), c.m_123343_() + 0.5)
                || onGround(c.m_123341_() + 0.5 + 20, c.m_123342_(), c.m_123343_() + 0.5)
                || onGround(c.m_123341_() + 0.5, c.m_123342_() + 4 + 1, c.m_123343_() + 0.5))
            wrong.add("the ground's middle takes too little or too much");
        // A ground holds only in its own world, and guards up to its margin.
        Ground spirit = new Ground(OTHERWORLD, new BlockPos(SPIRIT_X, 300, SPIRIT_Z), SMALL_REACH, START_HEIGHT);
        // With reach 10 and margin 4, x+14 must be guarded and x+15 not. The same point in another
        // world must never hold.
        if (spirit.holds(VEGETA, SPIRIT_X, 300, SPIRIT_Z)
                || !spirit.holds(OTHERWORLD, SPIRIT_X + 0.5, 300, SPIRIT_Z + 0.5)
                || !spirit.guards(OTHERWORLD, new BlockPos(SPIRIT_X + 14, 299, SPIRIT_Z))
                || spirit.guards(OTHERWORLD, new BlockPos(SPIRIT_X + 15, 299, SPIRIT_Z)))
            wrong.add("a fighting ground holds or guards the wrong world or the wrong blocks");
        // Where he is now - the camp beats a gone Vegeta, his spirit beats both.
        if (where(true, true, false, false) != Where.VEGETA
                || where(true, true, true, true) != Where.EXILE
                || where(true, false, true, true) != Where.SPIRIT
                || where(true, false, false, false) != Where.SPIRIT
                || where(true, true, false, true) != Where.NOWHERE
                || where(false, false, false, false) != Where.VEGETA) wrong.add("Bardock's place is read wrong - two Bardocks, or a lesson where he is not");
        // Only the body at his current place teaches.
        if (!rightBody(Where.VEGETA, true, false, false) || rightBody(Where.VEGETA, false, false, true)
                || rightBody(Where.SPIRIT, true, false, false) || !rightBody(Where.SPIRIT, false, false, true)
                || !rightBody(Where.EXILE, false, true, false) || rightBody(Where.NOWHERE, true, true, true))
            wrong.add("a body that is not Bardock where he is now would teach");
        // The spirit stands only while a met Bardock is dead.
        if (!spiritStands(true, false) || spiritStands(true, true) || spiritStands(false, false))
            wrong.add("the spirit stands while Bardock lives, or for a Bardock never met");
        // Our quest needs both our title and our soldiers.
        if (!ours(TITLE, List.of(TARGET))
                || ours(TITLE, List.of("dragonminez:dino1"))
                || ours("x", List.of(TARGET)))
            wrong.add("somebody's quest under our key counts as ours");
        try {
            JsonObject q = jarQuest();
            String text = q.toString();
            // Gson's toString writes compact JSON without spaces, so the quoted fragments match
            // only exact key-value pairs.
            if (!QUEST.equals(q.get("id").getAsString())
                    || !TITLE.equals(q.get("title").getAsString())
                    || !text.contains(TARGET) || !text.contains("\"spawn\":\"QUEST\"")
                    || !text.contains("\"kiDamage\":0.0") || !text.contains("\"sagaId\":\"frieza_saga\"")
                    || !text.contains("\"questId\":16") || text.contains("\"DIMENSION\""))
                wrong.add("the jar's quest file is not the agreed one (id, title, soldiers for the player without ki, after Frieza 16, any world)");
        } catch (Exception e) {
            wrong.add("the jar's quest file cannot be read: " + e);
        }
        return wrong;
    }
}
