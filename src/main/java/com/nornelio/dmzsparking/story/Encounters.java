/*
 * Keeps, for each story quest, the place its fight waits at, and uses it to stage that fight.
 * Sites are registered by quest key when the server starts. Once a second, the server tick puts
 * the controller's waiting figure there, tells the quest's intro scene, shows a name plate and
 * records a claim, so only one controller's figure holds a place at a time. The start press
 * (press) and clicks on a figure (onInteract) are refused away from the place, while another
 * controller's claim still has its figure standing, or before the intro has been told. When the
 * quest's real enemy joins the level, the waiting figure and its claim are removed (onJoin).
 * SITES, INTROS and TOLD fill through register and intro; CLAIMS and FITS are emptied when the
 * server stops.
 */
package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestLocationHelper;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestPrerequisites;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.structure.DemonVillageStructure;
import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.CityBuilder;
import com.nornelio.dmzsparking.battlepower.BattlePower;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.beehay.Beehay;
import com.nornelio.dmzsparking.compat.OverhaulGate;
import com.nornelio.dmzsparking.cruise.PartyGuests;
import com.nornelio.dmzsparking.divine.BeerusLand;
import com.nornelio.dmzsparking.imecka.Imecka;
import com.nornelio.dmzsparking.luud.Luud;
import com.nornelio.dmzsparking.m2.M2;
import com.nornelio.dmzsparking.origin.StructureSite;
import com.nornelio.dmzsparking.quest.TimeMachine;
import com.nornelio.dmzsparking.quest.TimeMachineTalk;
import com.nornelio.dmzsparking.story.classic.ClassicBaba;
import com.nornelio.dmzsparking.story.classic.ClassicPiccolo;
import com.nornelio.dmzsparking.story.classic.ClassicRedRibbon;
import com.nornelio.dmzsparking.story.classic.ClassicRegie;
import com.nornelio.dmzsparking.story.classic.ClassicTaoKorin;
import com.nornelio.dmzsparking.story.classic.ClassicTournament;
import com.nornelio.dmzsparking.tuffle.Tuffle;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Scene start points: a fight waits where it is fought, so the tracker can lead the player
 * there and the press can refuse a start away from it. One waiting figure per place and player.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Encounters {

    /** A scene told when the player first nears a waiting fight, before that fight can be started. */
    public interface Intro {
        /** The scene's lines, spoken at the spot. */
        Component[] tell(ServerLevel level, ServerPlayer controller, Vec3 spot);
        /** Dresses the waiting figure once it has been spawned. */
        default void dress(ServerLevel level, ServerPlayer controller, Vec3 spot, Entity figure) {}
    }

    /** Marks a waiting figure's key: owner, this, quest. */
    static final String KEY = ":enc.";
    /** How close the name plate over a waiting figure is shown. */
    static final double SHOW = 64.0;
    /** How close to its place a fight may be started. */
    static final double START = 24.0;
    /** How close a player must be before the figure is set at its place. */
    static final double SET = 160.0;
    /** Ticks a claim stays honored without a fresh sighting. */
    static final long CLAIM_TICKS = 200L;
    /** How close a player must stand for a scene's lines to be told. */
    static final double HEAR = 16.0;
    /** Gap before the first line, in ticks. */
    static final int INTRO_DELAY = 40;
    /** Ticks between the lines of one scene. */
    static final int INTRO_GAP = 60;

    /**
     * One intro scene per quest key, filled by the intros() calls in onStarted; a second intro for
     * the same key replaces the first.
     */
    private static final Map<String, Intro> INTROS = new ConcurrentHashMap<>();
    /**
     * Entries are "controllerUuid#questKey", added only in tellIntro. Nothing in this class
     * removes them, so each controller hears a quest's scene once for as long as the set lives.
     */
    private static final Set<String> TOLD = ConcurrentHashMap.newKeySet();

    /**
     * Registers or replaces the intro of a quest. Press and tick look it up by the same key, so it
     * must be entered under the exact quest key the site uses.
     */
    public static void intro(String questKey, Intro intro) {
        INTROS.put(questKey, intro);
    }

    /**
     * The show id under which a controller's intro lines run. It is one per controller, not per
     * quest, so dropShow on it in the tick ends whichever intro that controller has playing.
     */
    static String introShow(UUID controller) {
        return controller + ":intro";
    }

    /** A place a fight waits at. */
    public interface Site {
        /**
         * The world the place lies in. Callers compare it by identity with the player's level key,
         * so a player in any other world gets no spot, no figure and no tracker aim.
         */
        ResourceKey<Level> dimension();

        /**
         * May return null when the place cannot be resolved yet, for example an unlocated
         * structure. Every caller treats null as "no place here" and does nothing further.
         */
        Vec3 spot(ServerLevel level, ServerPlayer near);

        /** The place's name, as the player hears it. */
        String place();

        /** Whether the place lies under a roof: the figure is moved back onto its spot there. */
        default boolean indoors() { return false; }

        /** The ring the fight takes place on, when it is one. */
        default StoryRings.Ring ring() { return null; }

        /** When the waiting figure is a scene's figure, that one's entity key. */
        default String figure(UUID controller) { return null; }

        /** Whether a figure is set up at the place to wait for the fight. */
        default boolean stands() { return true; }

        /** Whether the place's structure could not be found. */
        default boolean missing() { return false; }
    }

    /** A site on a story ring: the fight waits where the ring's standing point is. */
    static Site ring(StoryRings.Ring ring) {
        // The ring is registered with StoryRings as soon as the site is built, so ring bookings
        // made through press and onJoin find it.
        StoryRings.register(ring);
        // Ring sites count as indoors, so the tick puts a figure that was spawned off its spot
        // back onto the standing point.
        return new Site() {
            @Override public ResourceKey<Level> dimension() { return ring.dimension(); }
            @Override public Vec3 spot(ServerLevel level, ServerPlayer near) {
                return StoryRings.standing(level, ring);
            }
            @Override public String place() { return ring.name(); }
            @Override public boolean indoors() { return true; }
            @Override public StoryRings.Ring ring() { return ring; }
        };
    }

    /** The same place, with the figure waiting under the given role's key. */
    static Site adopting(Site site, String waitKey) {
        // A wrapper that forwards the place but not ring() or missing(), so those take the
        // interface defaults. stands() stays true, so the tick still sets up a figure, under the
        // adopted key.
        return new Site() {
            @Override public ResourceKey<Level> dimension() { return site.dimension(); }
            @Override public Vec3 spot(ServerLevel level, ServerPlayer near) {
                return site.spot(level, near);
            }
            @Override public String place() { return site.place(); }
            @Override public boolean indoors() { return site.indoors(); }
            // The adopted key is "controllerUuid:" plus the role key. For a controller u and role
            // "roshi.goku" that gives "u:roshi.goku" in place of the usual "u:enc.quest".
            @Override public String figure(UUID controller) { return controller + ":" + waitKey; }
        };
    }

    /** Where the prize room sits relative to the party's terrace. */
    static final Vec3 PRIZE_FROM_TERRACE = new Vec3(6.0, -18.0, 3.0);

    /** The prize room, below the terrace of the party. */
    static final Site PRIZE_ROOM = new Site() {
        // The same world key that onStarted calls overworld.
        @Override public ResourceKey<Level> dimension() { return Level.f_46428_; }
        @Override public Vec3 spot(ServerLevel level, ServerPlayer near) {
            // The prize room follows the party site. While the party has no spot, the room has
            // none either, and press answers with noPlace. Worked: a terrace at (100, 80, 200)
            // puts the room at (106, 62, 203).
            Vec3 terrace = PartyGuests.SITE.spot(level, near);
            return terrace == null ? null : terrace.m_82549_(PRIZE_FROM_TERRACE);
        }
        @Override public String place() { return "the Princess Bulma's prize room"; }
        @Override public boolean indoors() { return true; }
        // The figure waiting here is the one the arrival scene leaves standing, keyed through
        // SuperTakes, so no separate waiting figure is spawned under ":enc.".
        @Override public String figure(UUID controller) { return SuperTakes.key(controller, "foe:saga_super_pilaf"); }
    };

    /** Why a ship-bound site has no place yet, or null for every other site. */
    static String noPlace(Site site) {
        // Matches by identity, not by place, so only these three Site objects get the anchoring
        // message. A wrapper built around them would get null.
        return site != PartyGuests.SITE && site != PRIZE_ROOM && site != DECK_BEERUS ? null
                : "The Princess Bulma is looking for a place to anchor - the party starts once she lies there.";
    }

    /** Beerus waits on the party's deck. */
    static final Site DECK_BEERUS = adopting(PartyGuests.SITE, "super.take.foe_saga_beerus");

    /** The same place without a waiting figure. */
    static Site unstaffed(Site site) {
        // The place without a figure: the tick skips it because stands() is false, and press names
        // "The fight" rather than the enemy. Indoors, ring and adopted figure take the defaults.
        return new Site() {
            @Override public ResourceKey<Level> dimension() { return site.dimension(); }
            @Override public Vec3 spot(ServerLevel level, ServerPlayer near) { return site.spot(level, near); }
            @Override public String place() { return site.place(); }
            @Override public boolean stands() { return false; }
        };
    }

    /** The key of a quest's waiting figure for this controller, or null for a quest without a place. */
    public static String waiting(UUID controller, String questKey) {
        // Returns null for a quest with no registered site; otherwise the same key the tick spawns
        // the figure under.
        Site site = siteOf(questKey);
        return site == null ? null : waitKey(site, controller, questKey);
    }

    /**
     * An adopted key from the site wins. Otherwise the key is controller + ":enc." + quest, for
     * example "u:enc.q:1". onInteract finds the owner in that key by looking for ":enc.".
     */
    static String waitKey(Site site, UUID controller, String questKey) {
        String adopted = site.figure(controller);
        return adopted != null ? adopted : controller + KEY + questKey;
    }

    /** The place of a quest, when the player is in its world and the place fits the quest's start conditions. */
    public static Vec3 placeOf(ServerPlayer near, String questKey) {
        // Null when the quest has no site or the player is in another world. The spot is resolved
        // in the player's own level, which is then the site's world.
        Site site = siteOf(questKey);
        if (site == null || near.m_9236_().m_46472_() != site.dimension()) return null;
        Vec3 spot = site.spot(near.m_284548_(), near);
        // A spot that fails the quest's own start conditions counts as no place, leaving start
        // handling to DragonMineZ.
        return spot != null && fits(near.m_284548_(), questKey, spot) ? spot : null;
    }

    /**
     * Quest key to site. Filled in onStarted and never cleared here, so the tick stays idle until
     * onStarted has run.
     */
    private static final Map<String, Site> SITES = new ConcurrentHashMap<>();
    /** One waiter per place: which controller's figure stands there, for which quest. */
    private record Claim(UUID owner, String quest, String figureKey, long seen) {}
    /**
     * Keyed by placeKey of the spot. Each entry names the controller whose figure stands there,
     * the figure's key, and the game time it was last refreshed by the tick; the tick and onJoin
     * are the only writers.
     */
    private static final Map<String, Claim> CLAIMS = new ConcurrentHashMap<>();

    /**
     * Holds only static state and event handlers, so it is never instantiated.
     */
    private Encounters() {}

    /**
     * A later registration for the same quest key replaces the earlier one, so the order of calls
     * in onStarted decides which site wins.
     */
    public static void register(String questKey, Site site) {
        SITES.put(questKey, site);
    }

    /** The site a fight waits at, or null. */
    static Site siteOf(String questKey) {
        // Checks for null first because a ConcurrentHashMap lookup with a null key throws, and
        // StorySnapshot.currentQuest may hand in null.
        return questKey == null ? null : SITES.get(questKey);
    }

    /**
     * False for quests with no site, so callers need no separate null check.
     */
    static boolean indoors(String questKey) {
        Site site = siteOf(questKey);
        return site != null && site.indoors();
    }

    /** Whether DragonMineZ' own start conditions of the quest hold at a place; cached per quest and place. */
    private static final Map<String, Boolean> FITS = new ConcurrentHashMap<>();

    /**
     * The cache key is quest + "@" + placeKey, so spots that round to the same block share one
     * answer until the server stops. Lookups that fail are logged once, when first computed. A
     * quest that is unknown or has no start requirements always fits.
     */
    static boolean fits(ServerLevel level, String questKey, Vec3 spot) {
        return FITS.computeIfAbsent(questKey + "@" + placeKey(level.m_46472_(), spot), key -> {
            Quest quest = QuestRegistry.getQuest(questKey);
            // Whether biome conditions are lifted for this quest in this world; passed down so the
            // DIMENSION check can use the same decision.
            boolean lifted = lifted(questKey, StoryModules.story(),
                    level.m_46472_().m_135782_().toString());
            // Short-circuits: holds runs only when the quest exists and has start requirements.
            boolean ok = quest == null || !quest.hasStartRequirements()
                    || holds(level, BlockPos.m_274446_(spot),
                    quest.getStartRequirements(), lifted, questKey);
            if (!ok) {
                DMZSparking.LOGGER.info("[Story] {}: the place at {} fails DragonMineZ' own start conditions there - DragonMineZ' door as before.",
                        questKey, BlockPos.m_274446_(spot).m_123344_());
            }
            return ok;
        }).booleanValue();
    }

    /**
     * Only a relocated quest in story mode gets the lift. In any other case
     * FutureScenes.biomeLifted is asked with false.
     */
    static boolean lifted(String questKey, boolean story, String levelId) {
        return FutureScenes.biomeLifted(FutureScenes.relocated(questKey) && story, levelId);
    }

    /**
     * DragonMineZ' start conditions, checked at a place: BIOME always holds, STRUCTURE and DIMENSION
     * are read at the position. Nested groups follow their operator; conditions that decide nothing
     * are skipped.
     */
    private static boolean holds(ServerLevel level, BlockPos at, QuestPrerequisites req,
                                 boolean lifted, String questKey) {
        // true means the group is ORed; any other operator is read as AND.
        boolean any = req.operator() == QuestPrerequisites.Operator.OR;
        // Tracks whether any condition gave a definite answer, since a group made only of
        // undecided conditions must not block the start.
        boolean seen = false;
        for (QuestPrerequisites.Condition c : req.conditions()) {
            Boolean r;
            // A condition with no type is either a nested group, evaluated recursively with the
            // same place and lift, or undecided (null).
            if (c.getType() == null) {
                r = c.isNestedGroup() && c.getNested() != null
                        ? holds(level, at, c.getNested(), lifted, questKey) : null;
            } else switch (c.getType()) {
                // Biome is never checked at the place, so it cannot block a site.
                case BIOME -> r = true;
                // By operator precedence the Aru Village test is ANDed as a whole: it applies only
                // when the condition names a listed vanilla village and the quest is on the
                // village list.
                case STRUCTURE -> r = QuestLocationHelper
                        .isInStructure(level, at, c.getStructureId())
                        // Village quests also accept Aru Village as a vanilla village.
                        || DynamicStartScope.VANILLA_VILLAGES.contains(c.getStructureId())
                        && DynamicStartScope.VILLAGE_QUESTS.contains(questKey)
                        && inAruVillage(level, at);
                // GtPlanets gets the quest key only in story mode and has the final say.
                // FutureScenes' verdict, which itself wraps the plain QuestLocationHelper check,
                // is passed in as its fallback.
                case DIMENSION -> r = GtPlanets.dimensionMet(
                        StoryModules.story() ? questKey : null,
                        level.m_46472_().m_135782_().toString(), c.getDimensionId(),
                        FutureScenes.dimensionMet(lifted,
                                level.m_46472_().m_135782_().toString(), c.getDimensionId(),
                                QuestLocationHelper.isInDimension(level, c.getDimensionId())));
                // Any other condition type is handled like a typeless one: a nested group is
                // evaluated, anything else is undecided.
                default -> r = c.isNestedGroup() && c.getNested() != null
                        ? holds(level, at, c.getNested(), lifted, questKey) : null;
            }
            // Worked: OR over [null, false, true] returns true at the third condition. AND over
            // [true, null] finishes the loop and returns true. OR over [false] returns false. A
            // group whose conditions are all null returns true, because seen stays false.
            if (r == null) continue;
            seen = true;
            if (any && r) return true;
            if (!any && !r) return false;
        }
        return !any || !seen;
    }

    /** Whether this player stands by this quest's place - near it, in its world, and the place fits the quest's start conditions. */
    public static boolean liftsBiome(ServerPlayer player, String questKey) {
        // Requires scene mode on, a registered site and the player in its world, before the spot
        // is resolved at all.
        Site site = siteOf(questKey);
        if (site == null || !ClassicScenes.scenesOn()
                || player.m_9236_().m_46472_() != site.dimension()) return false;
        Vec3 spot = site.spot(player.m_284548_(), player);
        // Uses the same START radius of 24 blocks as the press, so biome lifting and starting
        // agree on what "at the place" means.
        return spot != null && player.m_20182_().m_82554_(spot) <= START
                && fits(player.m_284548_(), questKey, spot);
    }

    /** A spot inside one template piece of a structure. */
    public static Site template(ResourceKey<Level> dimension, ResourceKey<Structure> structure,
                                String template, Vec3 local, String place, boolean indoors) {
        // Resolves a spot inside a structure. StructureSite.state is first fed the player's block
        // position, then the start and the named template piece are read, and the local offset is
        // turned into world coordinates through the piece.
        return new Site() {
            @Override public ResourceKey<Level> dimension() { return dimension; }
            @Override public Vec3 spot(ServerLevel level, ServerPlayer near) {
                StructureSite.state(level.m_7654_(), dimension, structure, near.m_20183_());
                StructureStart start = StructureSite.start(dimension, structure);
                StructureSite.Piece piece = StructureSite.piece(start, template);
                // A town laid from tiles has no piece of its own name: its corner stands for it.
                if (piece == null && start != null && template.equals(structure.m_135782_().toString())) {
                    piece = com.nornelio.dmzsparking.city.Cities.ALL.stream().filter(town -> town.key().equals(structure))
                            .findFirst().map(town -> new StructureSite.Piece(com.nornelio.dmzsparking.city.Cities.corner(town, start),
                                    net.minecraft.world.level.block.Rotation.NONE)).orElse(null);
                }
                // Null when neither a named piece nor a town corner was found, so callers see "no
                // place yet".
                return piece == null ? null : piece.world(local);
            }
            @Override public String place() { return place; }
            @Override public boolean indoors() { return indoors; }
            // True whenever StructureSite reports a non-empty reason for this structure in this
            // world.
            @Override public boolean missing() {
                return !StructureSite.reason(dimension, structure).isEmpty();
            }
        };
    }

    /**
     * The structure that tower() sites look up in the chunk holding the kept position.
     */
    static final ResourceKey<Structure> RRTOWER =
            ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("dragonminez", "rrtower"));

    /** How far ahead of the player a meeting in the wild is placed. */
    static final double MET_AHEAD = 20.0;

    /** A spot in the Red Ribbon tower whose position the controller's classic data keeps. */
    static Site tower(String storedKey, Vec3 local, String place) {
        // The tower's position comes from the controller's classic data, not from a structure
        // search. A controller whose data lacks the key has no place here.
        return new Site() {
            @Override public ResourceKey<Level> dimension() { return Level.f_46428_; }
            @Override public Vec3 spot(ServerLevel level, ServerPlayer near) {
                CompoundTag classic = ClassicScenes.classic(Stages.controllerOf(near));
                if (!classic.m_128441_(storedKey)) return null;
                BlockPos kept = BlockPos.m_122022_(classic.m_128454_(storedKey));
                // Looks up the chunk holding the kept block (block x and z shifted right by 4). A
                // missing chunk or a missing structure registry entry gives no start, and so no
                // spot.
                LevelChunk chunk = level.m_7726_().m_7131_(kept.m_123341_() >> 4, kept.m_123343_() >> 4);
                Structure structure = level.m_9598_().m_175515_(Registries.f_256944_).m_6246_(RRTOWER);
                StructureStart start = chunk == null || structure == null ? null : chunk.m_213652_(structure);
                // The start must be valid, and it must hold the "dragonminez:rrtower" piece, for
                // the local offset to be applied.
                StructureSite.Piece piece = start == null || !start.m_73603_()
                        ? null : StructureSite.piece(start, "dragonminez:rrtower");
                return piece == null ? null : piece.world(local);
            }
            @Override public String place() { return place; }
            @Override public boolean indoors() { return true; }
        };
    }

    /** A kept place, unless it lies in water now; such a place is forgotten so it can be laid again. */
    static Vec3 keptDry(ServerLevel level, ResourceKey<Level> world, CompoundTag classic, String storedKey, String what) {
        // Changes the classic tag in place: a kept place with water at the feet or head block is
        // removed, so the next metHere call lays a new one.
        if (!classic.m_128441_(storedKey)) return null;
        BlockPos at = BlockPos.m_122022_(classic.m_128454_(storedKey));
        // The water test runs only in the kept world and only when that column is loaded.
        // Otherwise the kept place is returned unchecked.
        if (level.m_46472_() == world && WaitingActor.loaded(level, at.m_123341_(), at.m_123343_())
                && wet(!level.m_6425_(at).m_76178_(), !level.m_6425_(at.m_7494_()).m_76178_())) {
            classic.m_128473_(storedKey);
            DMZSparking.LOGGER.warn("[Story] Tor-3 {}: the kept place {} has water at feet {} / head {} - a place from before the water rule; laid again.",
                    what, at.m_123344_(), level.m_8055_(at).m_60734_(),
                    level.m_8055_(at.m_7494_()).m_60734_());
            return null;
        }
        return Vec3.m_82539_(at);
    }

    /**
     * Water at either block makes the place wet; only both dry counts as dry.
     */
    static boolean wet(boolean feet, boolean head) {
        return feet || head;
    }

    /** A place laid ahead of the controller where he first meets the fight in the wild, then kept. */
    static Site metHere(String questKey, String storedKey, String place) {
        // A place is laid once, ahead of the controller, and then kept under storedKey. Quests 42
        // and 43 share "metAt42", so both wait at the spot where quest 42 was first met.
        return new Site() {
            @Override public ResourceKey<Level> dimension() { return Level.f_46428_; }
            @Override public Vec3 spot(ServerLevel level, ServerPlayer near) {
                ServerPlayer controller = Stages.controllerOf(near);
                CompoundTag classic = ClassicScenes.classic(controller);
                Vec3 kept = keptDry(level, Level.f_46428_, classic, storedKey, questKey);
                if (kept != null) return kept;
                // Only the controller himself lays a place, and only in the overworld while on the
                // ground, not in water and not a spectator. Any other asker gets null until a
                // place has been kept.
                if (near != controller || level.m_46472_() != Level.f_46428_ || !near.m_20096_()
                        || near.m_20069_() || near.m_5833_()) return null;
                // A level direction (pitch 0) from the player's yaw, scaled to 20 blocks. Worked:
                // yaw 0 from (10, 64, 10) points along +z, to (10, 64, 30).
                Vec3 ahead = near.m_20182_().m_82549_(Vec3.m_82498_(0.0F, near.m_146908_()).m_82490_(MET_AHEAD));
                // The column ahead must be loaded before its ground height is read; otherwise the
                // call retries on a later second.
                if (!WaitingActor.loaded(level, (int) Math.floor(ahead.f_82479_), (int) Math.floor(ahead.f_82481_))) {
                    return null;
                }
                BlockPos ground = BlockPos.m_274561_(ahead.f_82479_, WaitingActor.groundedY(level, ahead), ahead.f_82481_);
                Vec3 spot = Vec3.m_82539_(ground);
                // The spot needs room at ground and must pass the quest's start conditions. Only
                // then is its packed position stored, so a rejected spot is tried again from
                // wherever the player later faces.
                if (ClassicScenes.room(level, ground, null) && fits(level, questKey, spot)) {
                    classic.m_128356_(storedKey, ground.m_121878_());
                    DMZSparking.LOGGER.info("[Story] Tor-3 {} met in the wild by {}: place {} - below {}, at feet {}, above head {}; player at {}; rule 'DragonMineZ start conditions hold there' = true.",
                            questKey, controller.m_36316_().getName(), ground.m_123344_(),
                            level.m_8055_(ground.m_7495_()).m_60734_(), level.m_8055_(ground).m_60734_(),
                            level.m_8055_(ground.m_6630_(2)).m_60734_(), near.m_20183_().m_123344_());
                    return spot;
                }
                return null;
            }
            @Override public String place() { return place; }
        };
    }

    /** A spot just outside a whole structure's box. */
    public static Site structure(ResourceKey<Level> dimension, ResourceKey<Structure> structure,
                                 String place, int side) {
        // side shifts the spot along x from the box centre. For example, buu_saga:40 uses -4 to
        // stand four blocks west of buu_saga:30 at the same pillar.
        return edge(dimension, structure, place, side, false);
    }

    /** A spot north of a structure's box. */
    static Site north(ResourceKey<Level> dimension, ResourceKey<Structure> structure, String place) {
        return edge(dimension, structure, place, 0, true);
    }

    /**
     * Worked: a box from x 100 to 120 and z 50 to 80 with side 0 gives x 110.5 and y one above the
     * floor. z is 40 for north, or 86.5 past the south side.
     */
    private static Site edge(ResourceKey<Level> dimension, ResourceKey<Structure> structure,
                             String place, int side, boolean north) {
        return new Site() {
            @Override public ResourceKey<Level> dimension() { return dimension; }
            @Override public Vec3 spot(ServerLevel level, ServerPlayer near) {
                StructureSite.state(level.m_7654_(), dimension, structure, near.m_20183_());
                StructureStart start = StructureSite.start(dimension, structure);
                if (start == null) return null;
                BoundingBox box = start.m_73601_();
                // Centred on x, one block above the box's floor; ten blocks north of it or past its south side.
                return new Vec3((box.m_162395_() + box.m_162399_()) / 2.0 + side + 0.5, box.m_162396_() + 1,
                        north ? box.m_162398_() - 10 : box.m_162401_() + 6.5);
            }
            @Override public String place() { return place; }
        };
    }

    /**
     * This mod's own structure keys; each is resolved against the level's structure registry when
     * used.
     */
    public static final ResourceKey<Structure> OMEGA_RUINS =
            ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("dmzsparking", "omega_ruins"));
    public static final ResourceKey<Structure> SATAN_CITY =
            ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("dmzsparking", "satan_city"));
    public static final ResourceKey<Structure> GINGER_TOWN =
            ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("dmzsparking", "ginger_town"));
    public static final ResourceKey<Structure> TROPICAL_ISLANDS =
            ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("dmzsparking", "tropical_islands"));
    public static final ResourceKey<Structure> CRATER_ISLAND =
            ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("dmzsparking", "crater_island"));
    public static final ResourceKey<Structure> ROF_CANYON =
            ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("dmzsparking", "rof_canyon"));
    public static final ResourceKey<Structure> ROF_PLATEAU =
            ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("dmzsparking", "rof_plateau"));
    public static final ResourceKey<Structure> AMENBO_ISLAND =
            ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("dmzsparking", "amenbo_island"));
    public static final ResourceKey<Structure> ARU_VILLAGE =
            ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("dmzsparking", "aru_village"));

    /**
     * False when the structure is not in this level's registry. Otherwise true only when the
     * position lies inside a valid start of the village.
     */
    public static boolean inAruVillage(ServerLevel level, BlockPos at) {
        Structure s = level.m_9598_().m_175515_(Registries.f_256944_).m_6246_(ARU_VILLAGE);
        return s != null && level.m_215010_().m_220524_(at, s).m_73603_();
    }

    public static final ResourceKey<Structure> CENTRAL_CITY =
            ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("dmzsparking", "central_city"));
    public static final ResourceKey<Structure> WEST_CITY =
            ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("dmzsparking", "west_city"));
    /**
     * The castle square's offsets inside the Central City template. Worked, kingCastle side -3:
     * local (173.5, 5, 212.5); side 3: (179.5, 5, 212.5).
     */
    static final int CASTLE_IN = 176;
    static final int SQUARE_SOUTH = 36;
    static final int CITY_GROUND = 5;

    /** The square before King Castle in Central City. */
    static Site kingCastle(ResourceKey<Level> dimension, double side) {
        return template(dimension, CENTRAL_CITY, "dmzsparking:central_city",
                new Vec3(CASTLE_IN + side + 0.5, CITY_GROUND, CASTLE_IN + SQUARE_SOUTH + 0.5), "King Castle", false);
    }

    /** The plaza of the demon village in the demon realm. */
    static Site demonPlaza(String place) {
        // The demon realm world key, built once per demonPlaza call and shared by the site's
        // methods.
        ResourceKey<Level> realm = ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation("dragonminez", "demon_realm"));
        ResourceKey<Structure> village = DMZStructures.DEMON_VILLAGE;
        return new Site() {
            @Override public ResourceKey<Level> dimension() { return realm; }
            @Override public Vec3 spot(ServerLevel level, ServerPlayer near) {
                StructureSite.state(level.m_7654_(), realm, village, near.m_20183_());
                StructureStart start = StructureSite.start(realm, village);
                // Null when the village has not been located, or when DemonVillageStructure finds
                // no plaza in the start.
                BlockPos plaza = start == null ? null : DemonVillageStructure.plaza(start);
                return plaza == null ? null : Vec3.m_82539_(plaza);
            }
            @Override public String place() { return place; }
        };
    }

    /**
     * A city site in the future world, outdoors.
     */
    static Site futureCity(Vec3 spot, String place) {
        return citySite(TimeMachine.FUTURE, spot, place, false);
    }

    /** A fixed spot in a built city; the city is built around it once a player comes near. */
    static Site citySite(ResourceKey<Level> world, Vec3 spot, String place, boolean inside) {
        // The spot never moves. Whenever a player in this level asks from within 80 blocks,
        // CityBuilder.buildAround is called at the spot with 8 as its size argument; the spot is
        // returned either way.
        return new Site() {
            @Override public ResourceKey<Level> dimension() { return world; }
            @Override public boolean indoors() { return inside; }
            @Override public Vec3 spot(ServerLevel level, ServerPlayer near) {
                if (near.m_9236_() == level && near.m_20182_().m_82554_(spot) <= 80.0) {
                    CityBuilder.buildAround(level, BlockPos.m_274446_(spot), 8);
                }
                return spot;
            }
            @Override public String place() { return place; }
        };
    }

    /**
     * A fixed spot in a given world, with no structure lookup and no building.
     */
    static Site fixed(ResourceKey<Level> world, Vec3 spot, String place) {
        return new Site() {
            @Override public ResourceKey<Level> dimension() { return world; }
            @Override public Vec3 spot(ServerLevel level, ServerPlayer near) { return spot; }
            @Override public String place() { return place; }
        };
    }

    public static final ResourceKey<Structure> PRAIRIE =
            ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("dmzsparking", "yajirobe_prairie"));
    public static final ResourceKey<Structure> PIRATE_CAVE =
            ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("dmzsparking", "pirate_cave"));
    public static final ResourceKey<Structure> PILAF_CASTLE =
            ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("dmzsparking", "pilaf_castle"));
    static final boolean FUTURE_PLACE_SEEN = true;

    /**
     * Three prairie quests at three points of one template, a few blocks apart.
     */
    private static void registerPrairie(ResourceKey<Level> earth) {
        register("classic_saga:38", template(earth, PRAIRIE, "dmzsparking:yajirobe_prairie",
                new Vec3(34.5, 5.0, 32.5), "Yajirobe's prairie", false));
        register("classic_saga:39", template(earth, PRAIRIE, "dmzsparking:yajirobe_prairie",
                new Vec3(36.5, 5.0, 33.5), "Yajirobe's prairie", false));
        register("classic_saga:40", template(earth, PRAIRIE, "dmzsparking:yajirobe_prairie",
                new Vec3(38.5, 5.0, 41.5), "Yajirobe's prairie", false));
    }

    /** Pure: null when the player stands within the start radius, else where the fight waits. */
    static String way(double distance, boolean sameWorld, String enemy, String place) {
        // Worked: distance 24 in the same world gives null, so the press may go on. Distance 25
        // gives "X waits at here - 25 blocks from here." A different world always gives "- in
        // another world.", whatever the distance.
        if (sameWorld && distance <= START) return null;
        return enemy + " waits at " + place + (sameWorld
                ? " - " + Math.round(distance) + " blocks from here." : " - in another world.");
    }

    static String placeKey(ResourceKey<Level> dim, Vec3 spot) {
        return String.valueOf(dim.m_135782_()) + "@" + Math.round(spot.f_82479_) + "," + Math.round(spot.f_82480_) + ","
                + Math.round(spot.f_82481_);
    }

    /** The line the start press gets; null when the press may go on. */
    static String press(ServerPlayer player, ServerPlayer controller, String questKey, boolean again) {
        // Returning null lets the press continue under DragonMineZ' own rules. That covers quests
        // without a site, scene mode off, and places that fail the start conditions.
        Site site = siteOf(questKey);
        if (site == null || !ClassicScenes.scenesOn()) return null;
        // The site's level is looked up on the server, so a player in another world still gets a
        // spot to measure and aim at.
        ServerLevel level = player.f_8924_.m_129880_(site.dimension());
        Vec3 spot = level == null ? null : site.spot(level, player);
        // The ship-bound sites explain why they have no place yet, rather than letting the press
        // through.
        if (spot == null && noPlace(site) != null) return noPlace(site);
        if (spot == null || !fits(level, questKey, spot)) return null;
        // Another world is passed to way as Double.MAX_VALUE, which way never prints because
        // sameWorld is false.
        boolean same = player.m_9236_().m_46472_() == site.dimension();
        String way = way(same ? player.m_20182_().m_82554_(spot) : Double.MAX_VALUE,
                same, site.stands() ? enemyName(questKey) : "The fight", site.place());
        if (way != null) {
            // Away from the place: point the tracker there and refuse.
            StoryTracker.aimPlace(player, new StoryTracker.Target(site.dimension().m_135782_(), spot,
                    Component.m_237113_(site.place()), Component.m_237113_(enemyName(questKey)), 0.0));
            return way;
        }
        // Another controller's claim blocks the press only while that claim's figure still exists
        // in the level. A stale claim left behind by a removed figure is ignored.
        Claim c = CLAIMS.get(placeKey(site.dimension(), spot));
        if (c != null && !c.owner().equals(controller.m_20148_())
                && ClassicScenes.figure(level, c.figureKey()) != null) {
            return "Not yet - someone else is facing this enemy here."
                    + " Wait until that fight is over.";
        }
        // The arrival scene of the controller must finish first; the message tells the player to
        // click the enemy afterwards.
        if (SuperTakes.arriving(controller.m_20148_())) {
            return "Not yet - the scene is still playing."
                    + " The fight begins once it is over: then click on " + enemyName(questKey) + ".";
        }
        // The ring is asked for only after the claim and arrival checks have passed. Its refusal
        // text, if any, is returned as is.
        if (site.ring() != null) {
            String taken = StoryRings.take(player.f_8924_, site.ring(), controller.m_20148_(), questKey);
            if (taken != null) return taken;
        }
        // The scene is told before its fight may start.
        Entity waiting = ClassicScenes.figure(level, waitKey(site, controller.m_20148_(), questKey));
        // The first press while a figure stands and the scene is untold tells the scene and
        // refuses. Because tellIntro marks the scene as told, the next press passes this check.
        if (introFirst(INTROS.containsKey(questKey), told(controller.m_20148_(), questKey), waiting != null)) {
            tellIntro(level, controller, questKey, spot);
            DMZSparking.LOGGER.info("[Story] {} pressed START for {} before its scene was told - the scene plays first.",
                    player.m_36316_().getName(), questKey);
            return "Not yet - the scene is still going on."
                    + " Start the fight once it has ended.";
        }
        // The enemy is planned where the waiting figure currently stands, or at the spot when no
        // figure is there, facing the pressing player.
        Vec3 at = waiting != null ? waiting.m_20182_() : spot;
        // One enemy gives spread 0 and 0 as the argument before it; more than one gives 5 and 2.
        int spread = spread(enemies(questKey));
        SpawnPlans.register(level, controller.m_20148_(), questKey, at,
                StoryController.yawTowards(at, player.m_20182_()), spread > 0 ? 2 : 0, spread, true);
        DMZSparking.LOGGER.info("[Story] {} starts {} at {} ({}){} - DragonMineZ' enemy planned at {} {} {}.",
                player.m_36316_().getName(), questKey, site.place(), site.dimension().m_135782_(),
                again ? " again" : "", Math.round(at.f_82479_), Math.round(at.f_82480_), Math.round(at.f_82481_));
        return null;
    }

    /** Pure: whether the tracker leads to the fight's place - before the quest is taken, or while it waits for a manual start or resummon. */
    static boolean aims(boolean completed, boolean accepted, StoryStatus.Reason reason) {
        // true only for an uncompleted quest that is either not yet accepted or accepted and
        // waiting for a manual start or resummon.
        return !completed && (!accepted || reason == StoryStatus.Reason.MANUAL_RESUMMON
                || reason == StoryStatus.Reason.MANUAL_START);
    }

    /** Points the controller's tracker at the place his current fight waits at. */
    static void aim(ServerPlayer player, StoryStatus.Status status) {
        // Only a controller aims his own tracker; followers whose controller is someone else, and
        // a status of NOT_TAKEN_OVER, leave it alone.
        if (!ClassicScenes.scenesOn() || !StoryController.dynamic()
                || !Stages.controllerOf(player).m_20148_().equals(player.m_20148_())
                || status != null && status.reason() == StoryStatus.Reason.NOT_TAKEN_OVER) return;
        String quest = StorySnapshot.currentQuest(player);
        Site site = siteOf(quest);
        // Quest data is read only when the quest has a site in the player's current world, so pqd
        // is null in every other case and the method returns.
        PlayerQuestData pqd = site == null || player.m_9236_().m_46472_() != site.dimension()
                ? null : questData(player);
        if (pqd == null || !aims(pqd.isQuestCompleted(quest), pqd.isQuestAccepted(quest),
                status == null ? null : status.reason())) return;
        ServerLevel level = player.m_284548_();
        Vec3 spot = site.spot(level, player);
        if (spot != null && fits(level, quest, spot))
            StoryTracker.aimPlace(player, new StoryTracker.Target(site.dimension().m_135782_(), spot,
                    Component.m_237113_(site.place()), Component.m_237113_(enemyName(quest)), 0.0));
    }

    /** Once a second: sets each controller's waiting figure at its place, tells its scene, shows its plate and keeps its claim; stale claims are cleared. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs at END phase only, once sites exist and scene and dynamic story modes are both on.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null
                || SITES.isEmpty() || !ClassicScenes.scenesOn() || !StoryController.dynamic()) return;
        // Game time of the server's main level; it is used both for the once-a-second gate and as
        // the claim timestamp.
        long now = event.getServer().m_129783_().m_46467_();
        // One pass every 20 ticks.
        if (now % 20L != 0L) return;
        // Loops over all players, but quest, key and claim come from each player's controller, so
        // several players sharing one controller serve the same figure.
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            ServerPlayer controller = Stages.controllerOf(player);
            String quest = StorySnapshot.currentQuest(controller);
            Site site = siteOf(quest);
            // Skips sites without a standing figure, players in another world, spectators, and
            // quests that SceneGap holds back right now.
            if (site == null || !site.stands() || player.m_9236_().m_46472_() != site.dimension()
                    || player.m_5833_() || SceneGap.heldNow(controller.m_20148_(), quest)) continue;
            PlayerQuestData pqd = questData(controller);
            // A taken or finished quest has no waiting figure; its scene is dropped.
            if (pqd == null || pqd.isQuestAccepted(quest) || pqd.isQuestCompleted(quest)) {
                ClassicScenes.dropShow(introShow(controller.m_20148_()));
                continue;
            }
            ServerLevel level = player.m_284548_();
            Vec3 spot = site.spot(level, player);
            // A figure is set up only within SET (160 blocks) of a player and only where the
            // quest's start conditions hold.
            if (spot == null || player.m_20182_().m_82554_(spot) > SET
                    || !fits(level, quest, spot)) continue;
            String pk = placeKey(site.dimension(), spot);
            String key = waitKey(site, controller.m_20148_(), quest);
            // A ring taken by someone else holds no waiting figure of ours.
            if (site.ring() != null && !StoryRings.free(event.getServer(), site.ring(), controller.m_20148_())) {
                if (ClassicScenes.figure(level, key) != null) ClassicScenes.removeFigure(level, key, true);
                continue;
            }
            // Someone else's figure already waits at this place.
            Claim c = CLAIMS.get(pk);
            // Another owner's claim blocks us only while its figure exists, matching the rule in
            // press.
            if (c != null && !c.owner().equals(controller.m_20148_())
                    && ClassicScenes.figure(level, c.figureKey()) != null) continue;
            Entity standing = ClassicScenes.figure(level, key);
            // A quest whose scene brings its figure on arrival gets none set up here.
            if (standing == null && SuperTakes.arrivalScene(quest)) continue;
            if (standing == null) {
                // The figure is the entity the quest's kill objective names.
                KillObjective kill = killOf(quest);
                // No kill objective, or an entity type the registry cannot name, means no figure
                // this second; the next second tries again.
                EntityType<?> type = kill == null ? null : kill.resolveEntityType();
                ResourceLocation id = type == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(type);
                standing = id == null ? null : ClassicScenes.spawnFigure(level, id.toString(), spot, player.m_20182_(), -1, key, false);
                // Indoors the figure is put back onto its spot when there is room there.
                if (standing != null && site.indoors()
                        && standing.m_20182_().m_82554_(spot) > 0.5
                        && ClassicScenes.room(level, BlockPos.m_274446_(spot), standing.m_6095_())) {
                    standing.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, standing.m_146908_(), 0.0F);
                }
                // The intro may dress the figure only here, right after spawning, so a figure that
                // was already standing is not dressed again.
                if (standing != null && INTROS.containsKey(quest)) {
                    INTROS.get(quest).dress(level, controller, spot, standing);
                }
                if (standing != null) {
                    BlockPos feet = standing.m_20183_();
                    DMZSparking.LOGGER.info("[Story] {} waits for {} at {} {} | below {}, feet {}, head {} | place {} -> {} blocks from its spot{}",
                            id, controller.m_36316_().getName(),
                            feet.m_123344_(), quest,
                            level.m_8055_(feet.m_7495_()).m_60734_(),
                            level.m_8055_(feet).m_60734_(),
                            level.m_8055_(feet.m_6630_(2)).m_60734_(),
                            site.place(),
                            Math.round(standing.m_20182_().m_82554_(spot)),
                            site.ring() == null ? "" : " | ring floor " + site.ring().floorY()
                            + ", rule on ring = " + StoryRings.onRing(standing.m_20186_(), site.ring().floorY()));
                }
            }
            // The scene is told only to a player on the ground within HEAR (16 blocks); tellIntro
            // itself ensures once per controller.
            if (standing != null && player.m_20096_() && player.m_20182_().m_82554_(spot) <= HEAR) tellIntro(level, controller, quest, spot);
            // The plate is sent to each player within SHOW (64 blocks) of the figure, every
            // second.
            if (standing != null && player.m_20270_(standing) <= SHOW) plate(player, standing, quest);
            if (standing != null) {
                // The claim's time is refreshed every second the figure stands. For adopted
                // figures the log line fires only when the place had no claim or a different
                // figure key before.
                Claim before = CLAIMS.put(pk, new Claim(controller.m_20148_(), quest, key, now));
                if (site.figure(controller.m_20148_()) != null
                        && (before == null || !before.figureKey().equals(key)))
                    DMZSparking.LOGGER.info("[Story] {} waits for {} at {} {} (the scene's figure) | place {} -> {} blocks from its spot",
                            key, controller.m_36316_().getName(),
                            standing.m_20183_().m_123344_(), quest, site.place(),
                            Math.round(standing.m_20182_().m_82554_(spot)));
            }
        }
        // A claim not refreshed within CLAIM_TICKS (200 ticks, ten seconds) is removed together
        // with its figure, once the figure is found in one of the levels. A stale claim whose
        // figure exists in no level stays in the map, and press and tick ignore it.
        for (ServerLevel level : event.getServer().m_129785_()) {
            CLAIMS.entrySet().removeIf(e -> {
                if (now - e.getValue().seen() > CLAIM_TICKS
                        && ClassicScenes.figure(level, e.getValue().figureKey()) != null) {
                    ClassicScenes.removeFigure(level, e.getValue().figureKey(), true);
                    return true;
                }
                return false;
            });
        }
    }

    /** Sends the name plate over a waiting figure: its name, its shown power and the player's own. */
    static void plate(ServerPlayer player, Entity waiting, String quest) {
        // Only living entities get a plate, since the true power is read from a living entity.
        if (!(waiting instanceof LivingEntity living)) return;
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(waiting.m_6095_());
        boolean unreadable = type != null && BattlePower.unreadable(type);
        // The table value is skipped for unreadable types, and the quest formula is skipped when
        // unreadable or when OverhaulGate reports loaded; both are passed as 0.
        long power = platePower(unreadable, BattlePowerApply.trueValue(living),
                type == null || unreadable ? 0L : BattlePower.of(type),
                unreadable || OverhaulGate.loaded() ? 0L
                        : ClassicTournament.questPower(killOf(quest)));
        // A player without stats gets 0.0 as his own power on the plate.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        OfferNet.send(player, waiting.m_19879_(), waiting.m_7755_().getString(),
                power, stats == null ? 0.0 : stats.getBattlePower(), null);
    }

    /** Pure: the power shown on the plate - 0 for an unreadable figure, else its set or table power, else the quest's formula. */
    static long platePower(boolean unreadable, long trueValue, long table, long formula) {
        // Worked: (false, 0, 0, 816) gives 816; (false, 0, 300, 816) gives 300; (true, 5000, 300,
        // 816) gives 0; a negative formula gives 0.
        if (unreadable) return 0L;
        long shown = shownPower(trueValue, table);
        return shown > 0L ? shown : Math.max(0L, formula);
    }

    /** The power set on the figure; the table value while it has none. */
    static long shownPower(long trueValue, long table) {
        // Worked: (5000, 300) gives 5000; (0, 300) gives 300; (0, -1) gives 0.
        return trueValue > 0L ? trueValue : Math.max(0L, table);
    }

    /** Pure: whether a press must first let the quest's scene be told. */
    static boolean introFirst(boolean hasIntro, boolean told, boolean standing) {
        // All three must hold. A quest without an intro, an intro already told, or no standing
        // figure lets the press through.
        return hasIntro && !told && standing;
    }

    /** Whether this controller's scene has been told. */
    public static boolean told(UUID controller, String questKey) {
        // Reads the same "uuid#quest" entry that tellIntro adds.
        return TOLD.contains(controller + "#" + questKey);
    }

    private static void tellIntro(ServerLevel level, ServerPlayer controller, String questKey, Vec3 spot) {
        Intro intro = INTROS.get(questKey);
        // Set.add returns false for an entry already present, which makes the telling happen at
        // most once. The entry is added before tell is called, so a failing tell is still not
        // retried.
        if (intro == null || !TOLD.add(controller.m_20148_() + "#" + questKey)) return;
        // The first line is due INTRO_DELAY ticks from now, the rest INTRO_GAP apart. Worked: at
        // time t the lines fall at t+40, t+100, t+160.
        ClassicScenes.lines(introShow(controller.m_20148_()), level, spot, controller,
                level.m_46467_() + INTRO_DELAY, INTRO_GAP, intro.tell(level, controller, spot));
    }

    /** When a quest's enemy joins, the waiting figure it replaces is removed and its claim dropped. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only fresh spawns on the server count; entities loaded from disk are ignored.
        if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)) return;
        // An entity without the tag gives an empty key, which siteOf finds only if an empty key
        // was ever registered.
        String quest = event.getEntity().getPersistentData().m_128461_("dmz_quest_key");
        Site site = siteOf(quest);
        if (site == null) return;
        // A scene's own figure stays; only our waiting figure is removed.
        String owner = StoryController.sceneOwnerOf(level.m_7654_(), event.getEntity().getPersistentData());
        UUID ownerId = owner == null ? null : parse(owner);
        // With an owner that does not parse as a UUID, the key is built from the raw owner text,
        // including "null" when there is no owner, so it matches only a figure keyed that way.
        String key = ownerId == null ? owner + KEY + quest : waitKey(site, ownerId, quest);
        // Adopted figures belong to their scene and are kept; only a plain ":enc." figure is
        // removed, and without dropping its drops (false).
        if (ownerId == null || site.figure(ownerId) == null) {
            if (ClassicScenes.figure(level, key) != null) ClassicScenes.removeFigure(level, key, false);
        }
        // The claim goes even when the adopted figure is kept, so the place frees up once the
        // fight's enemy has joined.
        CLAIMS.values().removeIf(c -> c.figureKey().equals(key));
        StoryRings.Ring ring = siteOf(quest).ring();
        // The ring is booked only when the enemy joins in the ring's world and has a known owner;
        // otherwise the missing owner is logged.
        if (ring != null && level.m_46472_() == ring.dimension()) {
            if (ownerId == null) {
                DMZSparking.LOGGER.info("[Story] {} joined on {} without a scene owner - not booked.", quest, ring.name());
            } else {
                StoryRings.joined(level, ring, event.getEntity(), ownerId, quest);
            }
        }
    }

    /** Whether the clicked figure is the scene's figure waiting for its owner's current, untaken quest. */
    private static boolean adoptedWaiting(ServerPlayer clicker, String cast) {
        // The cast text before the first colon must parse as the owner's UUID, and that owner must
        // be online.
        int colon = cast.indexOf(':');
        UUID owner = colon < 0 ? null : parse(cast.substring(0, colon));
        ServerPlayer controller = owner == null ? null
                : clicker.f_8924_.m_6846_().m_11259_(owner);
        if (controller == null) return false;
        String quest = StorySnapshot.currentQuest(controller);
        Site site = siteOf(quest);
        PlayerQuestData pqd = questData(controller);
        // The clicked cast must equal the adopted key of the owner's current quest site, and that
        // quest must be neither accepted nor completed.
        return site != null && cast.equals(site.figure(owner)) && pqd != null
                && !pqd.isQuestAccepted(quest) && !pqd.isQuestCompleted(quest);
    }

    /** Whether a click on this classic figure starts its owner's current quest. */
    private static boolean classicClick(ServerPlayer clicker, String cast) {
        // Same owner parsing as adoptedWaiting; ClassicRegie then decides from the cast and the
        // owner's current quest.
        int colon = cast.indexOf(':');
        UUID owner = colon < 0 ? null : parse(cast.substring(0, colon));
        ServerPlayer controller = owner == null ? null
                : clicker.f_8924_.m_6846_().m_11259_(owner);
        return controller != null && ClassicRegie.startsOnClick(cast, StorySnapshot.currentQuest(controller));
    }

    /**
     * Returns null for text that is not a UUID, rather than throwing, so bad tags simply fail the
     * checks above.
     */
    private static UUID parse(String id) {
        try { return UUID.fromString(id); } catch (IllegalArgumentException e) { return null; }
    }

    /** A click on a waiting figure starts its owner's fight; others are told it is not theirs. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Entities without the tag give an empty string, so indexOf finds nothing and the checks
        // below decide.
        String cast = event.getTarget().getPersistentData().m_128461_("dmzsparking.classicCast");
        int at = cast.indexOf(KEY);
        // A figure without ":enc." is handled only when a server player clicks it and it is either
        // an adopted waiting figure or a classic click figure.
        if (at < 0 && (!(event.getEntity() instanceof ServerPlayer clicker)
                || !adoptedWaiting(clicker, cast) && !classicClick(clicker, cast))) return;
        // For those figures, the owner is the text before the first colon.
        if (at < 0) at = cast.indexOf(':');
        // Cancelled on both sides and for either hand, so no vanilla interaction runs with a
        // waiting figure. The start below runs only on the server for the main hand.
        event.setCanceled(true);
        if (event.getLevel().m_5776_()
                || !(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND) return;
        // The owner prefix must be the clicker's controller, so followers of the right controller
        // may start the fight too.
        if (!cast.substring(0, at).equals(Stages.controllerOf(player).m_20148_().toString())) {
            player.m_5661_(Component.m_237113_(
                    "He is waiting for somebody else's fight.")
                    .m_130940_(ChatFormatting.GRAY), true);
            return;
        }
        // An empty string from ManualStart means the start went ahead; anything else is shown to
        // the player in yellow.
        String refused = ManualStart.start(player);
        if (!refused.isEmpty()) {
            player.m_5661_(Component.m_237113_(refused)
                    .m_130940_(ChatFormatting.YELLOW), true);
        }
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Claims and fit answers depend on the world that was loaded. SITES, INTROS and TOLD stay,
        // and onStarted registers the sites again.
        CLAIMS.clear();
        FITS.clear();
    }

    /** Registers the places of all fights. */
    @SubscribeEvent
    public static void onStarted(ServerStartedEvent event) {
        // Registers every site at each server start. Calls made later in this method replace
        // earlier registrations under the same quest key.
        ResourceKey<Level> overworld = Level.f_46428_;
        // Quests 42 and 43 share one kept place, so 43 waits where 42 was met.
        register("classic_saga:13", metHere("classic_saga:13", "metAt13", "where the Red Ribbon patrol stopped you"));
        register("classic_saga:42", metHere("classic_saga:42", "metAt42", "where Pilaf's machines stopped you"));
        register("classic_saga:43", metHere("classic_saga:43", "metAt42", "where Pilaf's machines stopped you"));
        register("classic_saga:18", template(overworld, DMZStructures.KAMILOOKOUT, "dragonminez:kamilookout",
                new Vec3(53.5, 1.0, 60.5), "the foot of Korin's tower", false));
        register("classic_saga:20", template(overworld, DMZStructures.KAMILOOKOUT, "dragonminez:kamilookout",
                new Vec3(53.5, 1.0, 60.5), "the foot of Korin's tower", false));
        ClassicRedRibbon.intros();
        ClassicTaoKorin.intros();
        ClassicScenes.intros();
        ClassicBaba.intros();
        ClassicPiccolo.intros();
        SaiyanScenes.intros();
        register("buu_saga:20", structure(overworld, ResourceKey.m_135785_(Registries.f_256944_,
                new ResourceLocation("dragonminez", "buu_house")), "Buu's house", 0));
        ResourceKey<Structure> gokuHouse = ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("dragonminez", "goku_house"));
        ResourceKey<Level> sacred = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "sacredkaiplanet"));
        register("android_saga:22", structure(overworld, gokuHouse, "Goku's house", 0));
        register("buu_saga:30", structure(sacred, DMZStructures.OLDKAI_PILLAR, "the Old Kai's pillar", 0));
        register("buu_saga:40", structure(sacred, DMZStructures.OLDKAI_PILLAR, "the Old Kai's pillar", -4));
        ResourceKey<Structure> lab = DMZStructures.GERO_LAB;
        Vec3 labDoor = new Vec3(1.5, 1.0, 6.5);
        register("android_saga:6", template(overworld, lab, "dragonminez:gero_lab_surface", labDoor,
                "the entrance of Dr. Gero's lab", false));
        register("android_saga:8", template(overworld, lab, "dragonminez:gero_lab_surface", labDoor,
                "the entrance of Dr. Gero's lab", false));
        register("android_saga:19", template(overworld, lab, "dragonminez:gero_lab_surface", labDoor,
                "the entrance of Dr. Gero's lab", false));
        register("gt_saga:27", template(overworld, lab, "dragonminez:gero_lab_underground",
                new Vec3(8.5, 1.0, 18.5), "Dr. Gero's lab", true));
        register("gt_saga:28", template(overworld, lab, "dragonminez:gero_lab_underground",
                new Vec3(8.5, 1.0, 18.5), "Dr. Gero's lab", true));
        register("gt_saga:30", template(overworld, lab, "dragonminez:gero_lab_underground",
                new Vec3(8.5, 1.0, 18.5), "Dr. Gero's lab", true));
        register("classic_saga:14", tower("muscleTower", new Vec3(9.5, 14.0, 10.5), "the Muscle Tower"));
        register("classic_saga:15", tower("muscleTower", new Vec3(18.5, 25.0, 12.5), "the Muscle Tower"));
        register("classic_saga:16", tower("muscleTower", new Vec3(14.5, 48.0, 16.5), "the top of the Muscle Tower"));
        register("classic_saga:21", tower("redRibbonHq", new Vec3(14.5, 48.0, 16.5), "General Red's office"));
        Vec3 ring = new Vec3(70.5, 4.0, 61.5);
        // Five Baba palace quests share one ring spot in the same template.
        for (int q = 24; q <= 28; q++) {
            register("classic_saga:" + q, template(overworld, DMZStructures.BABA_PALACE, "dragonminez:baba_palace",
                    ring, "Fortuneteller Baba's ring", false));
        }
        registerSagaSites(overworld, sacred, gokuHouse);
        register("gt_saga:3", citySite(Imecka.IMECKA, new Vec3(0.5, 94.0, -23.5), "Don Kee's throne room", true));
        // Five Tuffle quests at the same plain before the tower.
        for (int q : new int[] {15, 16, 17, 20, 21}) {
            register("gt_saga:" + q, citySite(Tuffle.TUFFLE, new Vec3(52.5, 64.0, 92.5), "the plain before Baby's tower", false));
        }
        for (int q = 38; q <= 46; q++) {
            register("gt_saga:" + q, template(overworld, OMEGA_RUINS, "dmzsparking:omega_ruins",
                    new Vec3(80.5, 5.0, 80.5), "the ruined city", false));
        }
        for (int q = 10; q <= 11; q++) {
            register("gt_saga:" + q, template(overworld, SATAN_CITY, "dmzsparking:satan_city",
                    new Vec3(128.5, 5.0, 272.5), "the wrecked street of Satan City", false));
        }
        for (int q = 6; q <= 8; q++) {
            register("gt_saga:" + q, citySite(M2.M2, new Vec3(0.5, 64.0, 58.5), "the square before Rilldo's seat", false));
        }
        register("gt_saga:4", citySite(Beehay.BEEHAY, new Vec3(24.5, 81.0, -95.5), "the Para Brothers' cave", true));
        register("gt_saga:5", citySite(Luud.LUUD, new Vec3(0.5, 108.0, 18.5), "the Luud cult's main chamber", true));
        registerRings();
        registerFigureSites(overworld);
        registerSaiyanAndFutureSites(overworld);
        registerBlack(overworld, sacred);
        CellFuture.sites();
        BuuArc.sites(overworld, sacred);
        DaimaArc.sites(overworld);
        GtRegie.sites();
        MovieRegie.sites();
        SuperPlaceSites.register();
    }

    /** The site, with the figure its Resurrection F scene leaves standing waiting there. */
    private static Site rofWaits(int n, Site site) {
        // Looks up the scene of Resurrection F part n. When that scene leaves a foe standing, the
        // site adopts its key, with ':' replaced by '_'; otherwise the plain site is used.
        String foe = SuperTakes.waitingFoe(SuperScenes.SCENES.get("dmzsparking_s2_rof:" + n));
        return foe == null ? site : adopting(site, "super.take." + foe.replace(':', '_'));
    }

    private static void registerBlack(ResourceKey<Level> earth, ResourceKey<Level> sacred) {
        // Part 8 has no entry, so that quest gets no site from here. The lawn Site object is
        // shared by seven parts.
        Site cc = template(earth, WEST_CITY, "dmzsparking:west_city", new Vec3(417.5, 7.0, 269.5),
                "the lawn of Capsule Corporation", false);
        Site pillar = structure(sacred, DMZStructures.OLDKAI_PILLAR, "the Sacred World of the Kais", 0);
        Site chamber = template(ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation("dragonminez", "time_chamber")), DMZStructures.TIMECHAMBER,
                "dragonminez:timechamber", new Vec3(32.5, 1.0, 20.5), "the Time Chamber", false);
        Site lawn = futureCity(new Vec3(79.5, 64.0, -16.5), "the lawn west of Capsule Corporation");
        Map<Integer, Site> at = Map.ofEntries(Map.entry(1, cc), Map.entry(2, pillar), Map.entry(3, chamber),
                Map.entry(4, lawn), Map.entry(5, lawn), Map.entry(6, lawn), Map.entry(7, pillar), Map.entry(9, lawn),
                Map.entry(10, lawn), Map.entry(11, lawn), Map.entry(12, lawn));
        at.forEach((n, site) -> {
            // Same adoption rule as rofWaits, applied to the Black saga scenes.
            String foe = SuperTakes.waitingFoe(SuperScenes.SCENES.get("dmzsparking_s4_black:" + n));
            register("dmzsparking_s4_black:" + n,
                    foe == null ? site : adopting(site, "super.take." + foe.replace(':', '_')));
        });
    }

    /** Whether the controller has completed this quest. */
    static boolean completed(ServerPlayer controller, String questKey) {
        // False when the player has no stats data.
        PlayerQuestData pqd = questData(controller);
        return pqd != null && pqd.isQuestCompleted(questKey);
    }

    /**
     * Null when the stats capability is absent, so every caller checks for null before reading
     * quest state.
     */
    private static PlayerQuestData questData(ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data == null ? null : data.getPlayerQuestData();
    }

    private static void registerSaiyanAndFutureSites(ResourceKey<Level> earth) {
        ResourceKey<Structure> piccolo = DMZStructures.PICCOLO_HOUSE;
        register("saiyan_saga:4", structure(earth, piccolo, "Piccolo's house", 0));
        register("saiyan_saga:5", structure(earth, piccolo, "Piccolo's house", 0));
        register("saiyan_saga:7", template(earth,
                DMZStructures.KAMILOOKOUT, "dragonminez:kamilookout", new Vec3(24.5, 152.0, 38.5), "Kami's Lookout", false));
        // One lawn Site object serves future quests 2 to 6.
        Site lawn = futureCity(new Vec3(79.5, 64.0, -16.5), "the lawn west of Capsule Corporation");
        for (int q = 2; q <= 6; q++) {
            register("future_saga:" + q, lawn);
        }
    }

    private static void registerFigureSites(ResourceKey<Level> earth) {
        ResourceKey<Structure> roshi = DMZStructures.ROSHI_HOUSE;
        // Each of these sites adopts a scene figure's role key, so the scene's own figure is the
        // one that waits there.
        register("classic_saga:8", adopting(template(earth, roshi, "dragonminez:roshi_house", new Vec3(36.5, 3.0, 33.5), "Kame House", false), "roshi.goku"));
        register("classic_saga:22", adopting(tower("redRibbonHq", new Vec3(14.5, 48.0, 16.5), "General Red's office"), "taokorin.black"));
        register("classic_saga:29", adopting(template(earth, DMZStructures.BABA_PALACE, "dragonminez:baba_palace", new Vec3(70.5, 4.0, 61.5), "Fortuneteller Baba's ring", false), "baba.goku"));
        register("classic_saga:41", adopting(template(earth, DMZStructures.KAMILOOKOUT, "dragonminez:kamilookout", new Vec3(53.5, 1.0, 60.5), "the foot of Korin Tower", false), "piccolo.goku"));
        register("frieza_saga:1", FriezaScenes.landingSite());
    }

    private static void registerRings() {
        registerUniverse6();
        TopArc.places();
    }

    /** The Universe 6 fights: most on Beerus' training ground. */
    private static void registerUniverse6() {
        // The training ground as x, y and z at indices 0, 1 and 2.
        double[] g = BeerusLand.trainingGround();
        Site ground = fixed(BeerusLand.DIMENSION, new Vec3(g[0], g[1], g[2]), "Beerus' training ground");
        register("dmzsparking_s3_u7vsu6:1", adopting(ground, "super.take.foe_saga_super_champa"));
        register("dmzsparking_s3_u7vsu6:2", adopting(template(Level.f_46428_, ROF_CANYON, "dmzsparking:rof_canyon",
                new Vec3(68.5, 5.0, 38.5), "the rocky canyon", false), "super.take.foe_saga_u6_geppuman"));
        register("dmzsparking_s3_u7vsu6:3", adopting(template(ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation("dragonminez", "time_chamber")), DMZStructures.TIMECHAMBER,
                "dragonminez:timechamber", new Vec3(32.5, 1.0, 20.5), "the Time Chamber", false),
                "super.take.foe_saga_super_vegeta"));
        // Parts 4 to 8 on the training ground, each adopting its fighter's key in the order of
        // this array.
        String[] fighters = {"saga_u6_botamo", "saga_u6_frost", "saga_u6_magetta", "saga_u6_cabba", "saga_hit"};
        for (int i = 0; i < fighters.length; i++) {
            register("dmzsparking_s3_u7vsu6:" + (4 + i), adopting(ground, "super.take.foe_" + fighters[i]));
        }
    }

    private static void registerSagaSites(ResourceKey<Level> earth, ResourceKey<Level> sacred, ResourceKey<Structure> gokuHouse) {
        ResourceKey<Structure> budokai = DMZStructures.BUDOKAI_TENKAICHI;
        ResourceKey<Structure> lookout = DMZStructures.KAMILOOKOUT;
        ResourceKey<Structure> piccolo = DMZStructures.PICCOLO_HOUSE;
        ResourceKey<Structure> ship = DMZStructures.FRIEZA_SHIP;
        ResourceKey<Structure> ruins = DMZStructures.NAMEK_RUINS;
        ResourceKey<Structure> pillar = DMZStructures.OLDKAI_PILLAR;
        ResourceKey<Level> namek = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("dragonminez", "namek"));
        register("classic_saga:37", template(earth, budokai, "dragonminez:budokai_tenkaichi", new Vec3(64.5, 27.0, 258.5), "the empty arena of the Budokai", false));
        registerPrairie(earth);
        register("classic_saga:44", kingCastle(earth, -3.0));
        register("android_saga:9", template(earth, TROPICAL_ISLANDS, "dmzsparking:tropical_islands",
                new Vec3(48.5, 17.0, 72.5), "the Tropical Islands", false));
        register("android_saga:11", template(earth, TROPICAL_ISLANDS, "dmzsparking:tropical_islands",
                new Vec3(48.5, 17.0, 72.5), "the Tropical Islands", false));
        register("android_saga:5", template(earth, AMENBO_ISLAND, "dmzsparking:amenbo_island",
                new Vec3(104.5, 2.0, 104.5), "the ruined district of Papaya Town", false));
        register("android_saga:10", template(earth, GINGER_TOWN, "dmzsparking:ginger_town",
                new Vec3(70.5, 5.0, 53.5), "Gingertown's square", false));
        register("classic_saga:2", template(earth, ARU_VILLAGE, "dmzsparking:aru_village",
                new Vec3(60.5, 5.0, 64.5), "Aru Village", false));
        register("classic_saga:3", adopting(template(earth, ARU_VILLAGE, "dmzsparking:aru_village",
                new Vec3(60.5, 5.0, 64.5), "Aru Village", false), "oolong"));
        register("classic_saga:4", structure(earth, ResourceKey.m_135785_(Registries.f_256944_,
                new ResourceLocation("dragonminez", "yamcha_house")), "Yamcha's hideout", 0));
        register("classic_saga:17", template(earth, PIRATE_CAVE, "dmzsparking:pirate_cave",
                new Vec3(34.5, 4.0, 19.5), "the pirate cave", true));
        register("classic_saga:45", adopting(kingCastle(earth, 3.0), "piccolo.young"));
        register("dmzsparking_s1_beerus:9", template(earth, CRATER_ISLAND, "dmzsparking:crater_island",
                new Vec3(130.5, 8.0, 62.5), "the crater island", false));
        register("dmzsparking_s2_rof:1", rofWaits(1, template(earth, ROF_CANYON, "dmzsparking:rof_canyon",
                new Vec3(68.5, 5.0, 38.5), "the rocky canyon", false)));
        register("dmzsparking_s2_rof:3", rofWaits(3, template(earth, ROF_PLATEAU, "dmzsparking:rof_plateau",
                new Vec3(86.5, 28.0, 54.5), "the plateau over the sea", false)));
        for (int n = 4; n <= 8; n++) {
            register("dmzsparking_s2_rof:" + n, rofWaits(n, template(earth, ROF_PLATEAU, "dmzsparking:rof_plateau",
                    new Vec3(86.5, 28.0, 74.5), "the plateau over the sea", false)));
        }
        register("dmzsparking_s1_beerus:2", adopting(fixed(ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation("dragonminez", "otherworld")), new Vec3(59.5, 296.0, 1022.5), "King Kai's planet"),
                "super.take.foe_saga_beerus"));
        register("dmzsparking_s1_beerus:3", PRIZE_ROOM);
        register("dmzsparking_s1_beerus:8", PartyGuests.SITE);
        register("dmzsparking_s1_beerus:5", DECK_BEERUS);
        register("dmzsparking_s1_beerus:6", DECK_BEERUS);
        ResourceKey<Structure> lab = DMZStructures.GERO_LAB;
        Vec3 labDoor = new Vec3(1.5, 1.0, 6.5);
        // Indexed with n - 1, so part 1 adopts the first entry and part 5 the last; parts 2 and 3
        // share one key.
        String[] brolyWaits = {"foe_saga_super_broly", "foe_saga_super_broly_ikari", "foe_saga_super_broly_ikari",
                "foe_saga_super_broly_ssj", "broly_lssj"};
        for (int n = 1; n <= 5; n++) {
            register("dmzsparking_s6_broly:" + n, adopting(template(earth, StageSite.PAPRIKA_WASTELAND,
                    "dmzsparking:paprika_wasteland", new Vec3(100.5, 5.0, 160.5), "the edge of Paprika Wasteland", false),
                    "super.take." + brolyWaits[n - 1]));
        }
        register("dmzsparking_s7_superhero:1",
                adopting(structure(earth, piccolo, "Piccolo's house", 0), "super.take.foe_saga_super_pan"));
        register("dmzsparking_s7_superhero:2",
                adopting(structure(earth, piccolo, "Piccolo's house", 0), "super.take.foe_saga_super_gamma2"));
        register("dmzsparking_s7_superhero:3", adopting(template(earth, lab, "dragonminez:gero_lab_surface", labDoor,
                "the gate before Dr. Gero's lab", false), "super.take.foe_saga_super_gamma1"));
        for (int n = 4; n <= 5; n++) {
            register("dmzsparking_s7_superhero:" + n, adopting(template(earth, lab, "dragonminez:gero_lab_surface",
                    labDoor, "the gate before Dr. Gero's lab", false), "super.take.foe_saga_super_cell_max"));
        }
        register("android_saga:4", structure(earth, piccolo, "Piccolo's house", 0));
        register("android_saga:1", structure(earth, DMZStructures.VEGETA_POD, "the Saiyan pod's landing site", 0));
        register("android_saga:2", structure(earth, DMZStructures.VEGETA_POD, "the Saiyan pod's landing site", 0));
        register("buu_saga:1", structure(earth, gokuHouse, "Goku's house", 0));
        register("daima_saga:1", structure(earth, gokuHouse, "Goku's house", 0));
        register("buu_saga:39", template(earth, DMZStructures.ROSHI_HOUSE, "dragonminez:roshi_house",
                new Vec3(7.5, 3.0, 18.5), "the beach of Roshi's island", false));
        register("buu_saga:22", template(ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation("dragonminez", "time_chamber")), DMZStructures.TIMECHAMBER,
                "dragonminez:timechamber", new Vec3(32.5, 1.0, 20.5), "the Time Chamber", false));
        register("android_saga:12", template(ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation("dragonminez", "time_chamber")), DMZStructures.TIMECHAMBER,
                "dragonminez:timechamber", new Vec3(32.5, 1.0, 20.5), "the Time Chamber", false));
        for (int q = 31; q <= 34; q++) {
            register("buu_saga:" + q, structure(sacred, pillar, "the Old Kai's pillar", 0));
        }
        register("gt_saga:19", structure(sacred, pillar, "the Old Kai's pillar", 0));
        register("frieza_saga:3", structure(namek, ruins, "the ruined village", 0));
        register("frieza_saga:19", structure(namek, ship, "Frieza's ship", 0));
        for (int q = 13; q <= 15; q++) {
            register("frieza_saga:" + q, north(namek, ship, "Frieza's ship"));
        }
        register("frieza_saga:21", template(namek, DMZStructures.ELDER_GURU, "dragonminez:elder_guru",
                new Vec3(67.5, 76.0, 45.5), "Guru's home", false));
        for (int q = 5; q <= 8; q++) {
            register("daima_saga:" + q, demonPlaza("the demon village"));
        }
    }

    /** The name the player reads for the one who needs to be beaten. */
    private static String enemyName(String questKey) {
        // Falls back to "The enemy" when the quest has no kill objective or its entity type cannot
        // be resolved.
        KillObjective kill = killOf(questKey);
        EntityType<?> type = kill == null ? null : kill.resolveEntityType();
        return type == null ? "The enemy" : type.m_20676_().getString();
    }

    /** The quest's first kill objective, or null. */
    private static KillObjective killOf(String questKey) {
        // Only the first kill objective counts; later ones decide neither the figure, the name nor
        // the plate's formula.
        Quest quest = QuestRegistry.getQuest(questKey);
        if (quest != null) for (QuestObjective objective : quest.getObjectives()) {
            if (objective instanceof KillObjective kill) return kill;
        }
        return null;
    }

    /** Whether the figure is the entity the quest's kill objective names. */
    static boolean foughtHere(String questKey, Entity figure) {
        // The type must match exactly; a null figure or an unresolvable objective gives false.
        KillObjective kill = killOf(questKey);
        EntityType<?> type = kill == null ? null : kill.resolveEntityType();
        return type != null && figure != null && figure.m_6095_() == type;
    }

    /** How many enemies the quest's kill objectives count, at least one per objective. */
    private static int enemies(String questKey) {
        // Each kill objective counts at least one. Worked: objectives with counts 0 and 3 give 1 +
        // 3 = 4 enemies.
        Quest quest = QuestRegistry.getQuest(questKey);
        int n = 0;
        if (quest != null) for (QuestObjective objective : quest.getObjectives()) {
            if (objective instanceof KillObjective kill) n += Math.max(1, kill.getCount());
        }
        return n;
    }

    /** One enemy stands on the spot; several are spread around it. */
    static int spread(int enemies) {
        // Worked: 0 or 1 enemy gives 0, so the enemy stands on the spot; 2 or more give 5.
        return enemies > 1 ? 5 : 0;
    }

    /**
     * Returns one message for each failed check, or an empty list when all pass. Many checks read
     * sites, scenes and quests that only exist after onStarted has run.
     */
    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        if (way(10.0, true, "X", "here") != null || way(24.0, true, "X", "here") != null
                || way(25.0, true, "X", "here") == null || way(5.0, false, "X", "here") == null
                || !way(5.0, false, "Nappa", "the crater").contains("another world")) {
            out.add("encounters: a press starts away from the fight's place, or refuses at it");
        }
        if (siteOf(null) != null || siteOf("no_saga:1") != null) {
            out.add("encounters: a fight without an entered place has one");
        }
        if (shownPower(5000L, 300L) != 5000L || shownPower(0L, 300L) != 300L || shownPower(0L, 0L) != 0L
                || shownPower(0L, -1L) != 0L) {
            out.add("encounters: the plate over the one who waits names another strength than his own, or a 0");
        }
        if (!wet(true, false) || !wet(false, true) || wet(false, false)) {
            out.add("encounters: a kept place under water is read as a place (Tor 5: a place from before the water rule)");
        }
        if (platePower(false, 0L, 0L, 816L) != 816L || platePower(false, 0L, 300L, 816L) != 300L
                || platePower(true, 5000L, 300L, 816L) != 0L || platePower(false, 0L, 0L, 0L) != 0L) {
            out.add("encounters: the plate falls silent without a table value, or names a strength for one nobody can read");
        }
        if (!aims(false, false, null) || !aims(false, true, StoryStatus.Reason.MANUAL_RESUMMON)
                || !aims(false, true, StoryStatus.Reason.MANUAL_START) || aims(false, true, StoryStatus.Reason.ACTIVE)
                || aims(false, true, null) || aims(true, false, null)
                || aims(true, true, StoryStatus.Reason.MANUAL_RESUMMON)) {
            out.add("encounters: the tracker does not lead to a waiting fight's place, or points there during the fight or after it");
        }
        if (spread(0) != 0 || spread(1) != 0 || spread(2) <= 0 || spread(16) <= 0) {
            out.add("encounters: one enemy is spread off his point, or several are stacked on it");
        }
        String future = "dmzsparking:future_earth";
        if (!lifted("future_saga:3", true, future) || lifted("future_saga:3", false, future)
                || lifted("future_saga:3", true, "minecraft:overworld")
                || lifted("dmzsparking_s4_black:3", true, future) || lifted("future_saga:8", true, future)
                || lifted(null, true, future) || !FutureScenes.dimensionMet(true, future, "minecraft:overworld", false)
                || FutureScenes.dimensionMet(false, future, "minecraft:overworld", false)) {
            out.add("encounters: a place in Trunks' future is judged without the future's lift, or the lift reaches another quest, mode or world");
        }
        out.addAll(StoryRings.check());
        out.addAll(StoryPlaceGuard.check());
        out.addAll(KiGriefGuard.check());
        Quest expo = QuestRegistry.getQuest("dmzsparking_s5_top:2");
        if (expo != null && !StoryController.namesWorld(expo.getStartRequirements(), "dmzsparking:zeno_palace")) {
            out.add("encounters: dmzsparking_s5_top:2 no longer reads as started in Zeno's world - it would wait for a quiet moment elsewhere forever");
        }
        for (String world : List.of("dmzsparking_s1_beerus:1", "dmzsparking_s1_beerus:11")) {
            Quest q = QuestRegistry.getQuest(world);
            if (q != null && !StoryController.namesWorld(q.getStartRequirements(), "dmzsparking:beerus_planet")) {
                out.add("encounters: " + world
                        + " no longer reads as started on Beerus' planet - it would wait for a quiet moment elsewhere forever");
            }
        }
        if (StoryController.namesWorld(null, "dmzsparking:beerus_planet")) {
            out.add("encounters: a quest without a start condition names a world");
        }
        if (!FutureScenes.biomeLifted(FutureScenes.relocated("future_saga:1"), "dmzsparking:future_earth")
                || !FutureScenes.biomeLifted(FutureScenes.relocated("future_saga:7"), "dmzsparking:future_earth")
                || FutureScenes.biomeLifted(FutureScenes.relocated("future_saga:8"), "dmzsparking:future_earth")
                || FutureScenes.biomeLifted(FutureScenes.relocated("future_saga:1"), "minecraft:overworld")) {
            out.add("encounters: a talk in Trunks' future would wait for a quiet moment it never gets, or another quest opens there");
        }
        // A missing resource yields a null stream, which makes the reader throw; the catch turns
        // that into an "could not be read" message.
        try (InputStream in = Encounters.class.getResourceAsStream("/assets/dmzsparking/lang/en_us.json")) {
            JsonObject lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (String k : TimeMachineTalk.keys()) {
                if (!lang.has(k)) {
                    out.add("encounters: en_us lacks " + k);
                }
            }
            for (String k : List.of("divine.training.away", "divine.training.resumed")) {
                if (!lang.has(k)) {
                    out.add("encounters: en_us lacks " + k);
                }
            }
        } catch (Exception unreadable) {
            out.add("encounters: en_us could not be read: " + unreadable);
        }
        // A fixed sample UUID is used only to compare key shapes between SuperTakes and the
        // adopted sites.
        if (siteOf("dmzsparking_s1_beerus:3") != PRIZE_ROOM || !PRIZE_ROOM.indoors()
                || PRIZE_FROM_TERRACE.f_82480_ >= 0.0 || noPlace(siteOf("dmzsparking_s1_beerus:5")) == null
                || noPlace(siteOf("dmzsparking_s1_beerus:3")) == null
                || noPlace(siteOf("dmzsparking_s1_beerus:2")) != null || !siteOf("dmzsparking_s1_beerus:2").stands()
                || !SuperTakes.key(new UUID(0L, 7L), "foe:saga_beerus")
                .equals(siteOf("dmzsparking_s1_beerus:2").figure(new UUID(0L, 7L)))
                || !SuperTakes.key(new UUID(0L, 7L), "foe:saga_super_pilaf").equals(PRIZE_ROOM.figure(new UUID(0L, 7L)))) {
            out.add("encounters: Super 3 is not in the prize room, a ship fight would start where the player stands, or the one who waits after the arrival moment is not its stand-in (regie 1)");
        }
        for (int n : new int[] {2, 3, 5, 6, 8, 9}) {
            if (siteOf("dmzsparking_s1_beerus:" + n) == null) {
                out.add("encounters: Super " + n
                        + " has no place - DragonMineZ' enemy would stand wherever its quest is taken");
            }
        }
        for (int n : new int[] {1, 3, 4, 5, 6, 7, 8}) {
            String w = SuperTakes.waitingFoe(SuperScenes.SCENES.get("dmzsparking_s2_rof:" + n));
            if (siteOf("dmzsparking_s2_rof:" + n) == null || w == null || !SuperTakes.key(new UUID(0L, 7L), w)
                    .equals(siteOf("dmzsparking_s2_rof:" + n).figure(new UUID(0L, 7L)))) {
                out.add("encounters: Resurrection F " + n
                        + " has no place, or another figure waits there than its scene leaves standing (p-regie-rof)");
            }
        }
        for (String q : SuperFilms.quests()) {
            SuperScenes.Scene sc = SuperScenes.SCENES.get(q);
            String w = sc == null ? null : SuperFilms.waiter(sc);
            if (siteOf(q) != null && w != null && siteOf(q).stands()
                    && SuperTakes.key(new UUID(0L, 7L), w).equals(siteOf(q).figure(new UUID(0L, 7L)))) {
                continue;
            }
            out.add("encounters: the film quest " + q
                    + " has no place, or another figure waits there than its scene leaves standing");
        }
        if (siteOf("dmzsparking_s2_rof:2") != null || siteOf("dmzsparking_s2_rof:9") != null) {
            out.add("encounters: Jaco's talk or the buffet got a fight's place - they wait at Capsule Corporation (RofArc)");
        }
        // A site built here without being registered, used to check the three key and standing
        // rules: plain, adopted and unstaffed.
        Site plain = structure(Level.f_46428_, RRTOWER, "here", 0);
        UUID u = new UUID(0L, 1L);
        if (!waitKey(plain, u, "q:1").equals(u + ":enc.q:1")
                || !waitKey(adopting(plain, "roshi.goku"), u, "q:1").equals(u + ":roshi.goku")
                || !adopting(plain, "roshi.goku").stands() || unstaffed(plain).stands()
                || unstaffed(plain).figure(u) != null || plain.figure(u) != null) {
            out.add("encounters: a scene's figure is not the one who waits (a second of him), a place only gets a figure, or ours takes a scene's key");
        }
        return out;
    }
}
