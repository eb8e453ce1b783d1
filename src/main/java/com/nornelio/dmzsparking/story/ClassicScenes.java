package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.classic.ClassicRegie;
import com.nornelio.dmzsparking.story.classic.ClassicSections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The scene toolkit of the classic story, shared by every scene pack: the switches, the per-player
 * classic record, the controller's hooks, the lines and who hears them, the figures (spawned, kept,
 * taken over, walked, flown, laid down and sent off), the beats a show is played by, and the fall
 * of a staged enemy. The opening (Classic 1-5) is told here too; every later section has its own
 * class behind {@link ClassicSections}.
 *
 * <p>A figure is addressed by its key "&lt;ownerUUID&gt;:&lt;scene&gt;[.&lt;part&gt;...]", written on the entity as
 * {@link #CAST_TAG}. A figure lives for its scene: one its scene did not {@link #keep keep} or
 * {@link #staysHere leave here} is dropped at its owner's logout and when it is found again after a
 * restart. Shows are named the same way; a show's beats run on the server clock.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class ClassicScenes {
    private ClassicScenes() {}

    /** The cast mark: the figure's key. SceneShield, Encounters and others read it by this name. */
    static final String CAST_TAG = "dmzsparking.classicCast";
    /** Holds the owner of a kept figure; a kept figure is found again after a restart. */
    static final String KEEP_TAG = "dmzsparking.classicKeep";
    /** A figure left at its place for good: no logout or restart takes it. */
    static final String STAYS_TAG = "dmzsparking.classicStays";
    /** A figure lying on the ground. */
    static final String LYING_TAG = "dmzsparking.classicLying";
    /** An enemy calmed by its ending: it takes no target any more. */
    static final String CALM_TAG = "dmzsparking.classicCalm";
    /** The per-player classic record inside the story state. */
    static final String RECORD = "classic";

    /** How far a line carries from its spot, in blocks. */
    static final double HEAR = 64.0D;
    /** Walking speed on the ground, blocks per tick. */
    static final double WALK_STEP = 0.22D;
    /** Flying speed, blocks per tick. */
    static final double FLY_STEP = 0.6D;
    /** A walk that has not arrived by then is set onto its goal. */
    static final long WALK_LIMIT = 600L;
    /** How far off a figure goes when it leaves a scene, in blocks. */
    static final double LEAVE_FAR = 28.0D;
    /** How high a figure leaving by air climbs above its start. */
    static final double LEAVE_UP = 14.0D;
    /** Within this many blocks a figure of the right type stands in for a fight's enemy. */
    static final double TWIN_REACH = 24.0D;
    /** How far a player may see a figure for it to count as seen. */
    static final double SEEN_REACH = 96.0D;

    // ---------------------------------------------------------------- state

    /** Every figure on the stage: key -> entity UUID. */
    private static final Map<String, UUID> CAST = new ConcurrentHashMap<>();
    /** Pending beats per show. */
    private static final Map<String, List<Beat>> SHOWS = new ConcurrentHashMap<>();
    /** Until which tick each player's scene still speaks. */
    private static final Map<UUID, Long> SPEAKING = new ConcurrentHashMap<>();
    /** Figures on their way: key -> walk. */
    private static final Map<String, Walk> WALKS = new ConcurrentHashMap<>();
    /** Entities held still while their lines are said: UUID -> until. */
    private static final Map<UUID, Long> HELD = new ConcurrentHashMap<>();

    private record Beat(long at, Runnable what) {}

    /** One walk or flight: its goal, whether it flies, what follows and when it began. */
    private record Walk(Vec3 to, boolean fly, Runnable then, long since) {}

    // ---------------------------------------------------------------- switches

    /** Whether the classic scenes are played: the Dynamic story runs. */
    public static boolean scenesOn() {
        return StoryController.dynamic();
    }

    /** Whether a new character is led by the scenes rather than the story book. */
    public static boolean scenesRun() {
        return scenesOn();
    }

    /**
     * The opening's own quests begin on a click after their scene: they wait for the party's
     * START (or the click on Goku) although the opening stages them. Later sections get their
     * button from the ordinary rule.
     */
    public static boolean startsByButton(String questKey) {
        return scenesOn() && ClassicSections.stagesOwnStart(questKey)
                && ClassicRegie.begin(questKey) == ClassicRegie.Begin.CLICK;
    }

    // ---------------------------------------------------------------- the classic record

    /** The player's classic record, attached: writes through it are kept. */
    public static CompoundTag classic(ServerPlayer player) {
        CompoundTag story = StoryState.tag(player);
        // getCompound hands back a detached tag for a missing key, so the record is stored first.
        if (!story.m_128425_(RECORD, 10)) story.m_128365_(RECORD, new CompoundTag());
        return story.m_128469_(RECORD);
    }

    /** A number kept in the classic record, 0 when unset; scene packs keep their told bits here. */
    public static int phase(ServerPlayer player, String name) {
        return classic(player).m_128451_(name);
    }

    public static void setPhase(ServerPlayer player, String name, int value) {
        classic(player).m_128405_(name, value);
    }

    // ---------------------------------------------------------------- the controller's hooks

    /** The classic part of the controller step: the section of the current quest speaks. */
    public static StoryStatus.Status tick(ServerPlayer player, StoryStatus.Status status) {
        if (!scenesOn()) return status;
        PlayerQuestData pqd = questData(player);
        String quest = StorySnapshot.currentQuest(player);
        if (pqd == null || quest == null || quest.isEmpty()) return status;
        if (ClassicSections.stagesOwnStart(quest)) return Opening.tick(player, pqd, quest, status);
        // Past the opening its travellers have gone their ways.
        if (ClassicSections.number(quest) > 0) Opening.over(player);
        return ClassicSections.tick(player, pqd, quest, status);
    }

    /**
     * Holds the start of a quest while its own scene is told first; null when it may start. The
     * opening tells its scene before the quest begins; a scene still speaking holds any classic
     * quest.
     */
    public static StoryStatus.Status hold(ServerPlayer player, String questKey) {
        if (!scenesOn() || ClassicSections.number(questKey) <= 0) return null;
        StoryStatus.Status section = ClassicSections.hold(player, questKey);
        if (section != null) return section;
        if (ClassicSections.stagesOwnStart(questKey)) {
            StoryStatus.Status opening = Opening.hold(player, questKey);
            if (opening != null) return opening;
        }
        long now = player.m_284548_().m_46467_();
        if (sceneGoesOn(player.m_20148_(), now)) {
            return new StoryStatus.Status(StoryStatus.Reason.SCENE, "The scene is still going on.");
        }
        return null;
    }

    /** A quest the player starts himself is open: he is told its name and how to begin it. */
    public static void questOpen(ServerPlayer player, Component title) {
        Present.quest(player, title, Component.m_237113_(
                "Open - start it under NOW when you are ready."));
    }

    /**
     * A quest was completed by this member: its section, or outside the classic sections its saga's
     * scene class, tells what follows.
     */
    public static void onCompleted(ServerPlayer member, String questKey) {
        if (!scenesOn()) return;
        ServerLevel level = member.m_284548_();
        boolean leads = Stages.controllerOf(member) == member;
        if (ClassicSections.number(questKey) <= 0) sagaScenes(questKey).completed().tell(level, member, questKey, leads);
        else if (ClassicSections.stagesOwnStart(questKey)) Opening.completed(level, member, questKey, leads);
        else ClassicSections.onCompleted(level, member, questKey, leads);
    }

    /** Why a START of this quest is held, or null: the section's own hold, then the opening's. */
    public static String holdsStart(ServerPlayer controller, String quest) {
        if (controller == null || !scenesOn()) return null;
        String held = ClassicSections.holdsStart(controller, quest);
        if (held != null) return held;
        if (ClassicSections.stagesOwnStart(quest) && !Opening.told(controller, quest)) {
            return "Not yet - the scene is still going on. Start the fight once it has ended.";
        }
        return null;
    }

    /** Whether a scene of the player still plays at {@code tick}: lines still said or beats still due. */
    public static boolean sceneGoesOn(UUID player, long tick) {
        if (player == null) return false;
        Long until = SPEAKING.get(player);
        if (until != null && until > tick) return true;
        String own = player.toString();
        for (Map.Entry<String, List<Beat>> show : SHOWS.entrySet()) {
            // Only the player's own shows; the housekeeping of a figure (its perishing, its
            // standing up, a departure being watched) is no scene.
            if (!show.getKey().startsWith(own + ":") || housekeeping(show.getKey())) continue;
            synchronized (show.getValue()) {
                if (!show.getValue().isEmpty()) return true;
            }
        }
        return false;
    }

    /** Shows that only look after figures and never hold a scene. */
    static boolean housekeeping(String show) {
        return show.endsWith(".perish") || show.endsWith(":departing") || show.contains(":stands.");
    }

    /**
     * Whether the scene the figure belongs to still plays for the player: one of the scene's shows
     * (its own or its fall lines) has beats due.
     */
    public static boolean sceneBusy(String figureKey, UUID player) {
        String scene = sceneOf(figureKey);
        if (scene == null) return false;
        for (Map.Entry<String, List<Beat>> show : SHOWS.entrySet()) {
            if (!ofScene(show.getKey(), scene)) continue;
            synchronized (show.getValue()) {
                if (!show.getValue().isEmpty()) return true;
            }
        }
        // The player's own lines still being said count when the scene is his.
        return player != null && scene.startsWith(player + ":") && speaking(player);
    }

    /** The scene of a key: "owner:scene" without the parts after the first dot; null without an owner. */
    public static String sceneOf(String key) {
        if (key == null) return null;
        int colon = key.indexOf(':');
        if (colon <= 0 || ownerOf(key) == null) return null;
        int dot = key.indexOf('.', colon);
        return dot < 0 ? key : key.substring(0, dot);
    }

    /** Whether a show or figure key belongs to the scene: the scene itself or one of its parts. */
    public static boolean ofScene(String key, String scene) {
        return key != null && scene != null && (key.equals(scene) || key.startsWith(scene + "."));
    }

    /** The opening's intros at the encounter places; the later sections register their own. */
    public static void intros() {
        Opening.intros();
    }

    /** Drops a show's beats that have not run yet. */
    public static void dropShow(String show) {
        if (show != null) SHOWS.remove(show);
    }

    // ---------------------------------------------------------------- lines

    /**
     * One line of a scene: {@code message.dmzsparking.classic.<key>}, with the English text as its
     * fallback. A line with a speaker is led by his name; one without is told, grey and slanted.
     */
    public static Component line(String key, String speaker, String englishText) {
        MutableComponent text = Component.m_264568_("message.dmzsparking.classic." + key, englishText);
        if (speaker == null || speaker.isEmpty()) {
            return text.m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        }
        return Component.m_237113_(speaker + ": ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(text.m_130940_(ChatFormatting.WHITE));
    }

    /**
     * Says the lines one after another, {@code ticksPerLine} apart from {@code startTick}, to the
     * audience at {@code at}; null lines are passed over. The owner's scene speaks until the last
     * one has been read. Returns the tick after the last line.
     */
    public static long lines(String show, ServerLevel level, Vec3 at, ServerPlayer owner, long startTick,
                             int ticksPerLine, Component... lines) {
        long t = startTick;
        for (Component line : lines) {
            if (line == null) continue;
            beat(show, t, () -> say(level, at, owner, line));
            t += ticksPerLine;
        }
        if (owner != null) SPEAKING.merge(owner.m_20148_(), t, Math::max);
        return t;
    }

    /** One line, now, to everyone who hears the owner's scene at {@code at}. */
    public static void say(ServerLevel level, Vec3 at, ServerPlayer owner, Component line) {
        if (line == null) return;
        for (ServerPlayer p : audience(level, at, owner)) p.m_213846_(line);
    }

    /** Plans {@code what} for game tick {@code tick} under the show's name. */
    public static void beat(String show, long tick, Runnable what) {
        if (show == null || what == null) return;
        List<Beat> beats = SHOWS.computeIfAbsent(show, s -> Collections.synchronizedList(new ArrayList<>()));
        beats.add(new Beat(tick, what));
    }

    /** Whether the show still has beats to play. */
    public static boolean showing(String show) {
        List<Beat> beats = show == null ? null : SHOWS.get(show);
        if (beats == null) return false;
        synchronized (beats) {
            return !beats.isEmpty();
        }
    }

    /** The quiet a scene leaves before what follows it, in ticks (the configured scene pause). */
    public static long delayNow() {
        return SceneGap.pauseTicks();
    }

    /** Whether the player's scene still speaks. */
    public static boolean speaking(UUID player) {
        Long until = player == null ? null : SPEAKING.get(player);
        MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        return until != null && server != null && until > server.m_129783_().m_46467_();
    }

    /** Who hears the owner's scene at {@code at}: the owner, and those of his side who follow him. */
    public static Iterable<ServerPlayer> audience(ServerLevel level, Vec3 at, ServerPlayer owner) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            boolean isOwner = owner != null && p.m_20148_().equals(owner.m_20148_());
            if (!isOwner && p.m_20182_().m_82554_(at) > HEAR) continue;
            boolean follows = owner != null && Stages.controllerOf(p) == owner;
            boolean side = owner != null && StoryController.fightsFor(p, owner.m_20149_());
            // Without an owner the scene belongs to the place: whoever stands near hears it.
            if (owner == null || hears(isOwner, follows, side)) out.add(p);
        }
        return out;
    }

    /** Pure: a scene is the owner's, and those on his side who follow him see it with him. */
    public static boolean hears(boolean isOwner, boolean followsOwner, boolean ownersSide) {
        return isOwner || followsOwner && ownersSide;
    }

    /** Points the tracker at the place of the scene. */
    public static void aim(ServerPlayer player, Vec3 place, String placeName, String who) {
        if (player == null || place == null) return;
        StoryTracker.aimPlace(player, new StoryTracker.Target(player.m_9236_().m_46472_().m_135782_(), place,
                Component.m_237113_(placeName), Component.m_237113_(who), 0));
    }

    /** Holds the entity still until {@code until}, so it stands while its lines are said. */
    public static void holdWhileSpeaking(Entity e, long until) {
        if (e == null) return;
        HELD.merge(e.m_20148_(), until, Math::max);
        e.m_20256_(Vec3.f_82478_);
        if (e instanceof Mob mob) mob.m_21573_().m_26573_();
    }

    /** Lets a held entity go at once. */
    public static void release(Entity e) {
        if (e != null) HELD.remove(e.m_20148_());
    }

    // ---------------------------------------------------------------- figures

    /**
     * Puts a figure of {@code typeId} at {@code at}, looking at {@code lookAt}, under {@code key}:
     * no AI, never despawning, lying when asked. A figure already under the key goes first. The
     * texture variant is set on DragonMineZ' saga bodies when it is 0 or more. Null when the type
     * is unknown or the level refuses the body.
     */
    public static Entity spawnFigure(ServerLevel level, String typeId, Vec3 at, Vec3 lookAt, int textureVariant,
                                     String key, boolean lying) {
        if (level == null || typeId == null || at == null || key == null) return null;
        ResourceLocation id = ResourceLocation.m_135820_(typeId);
        EntityType<?> type = id == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(id);
        if (type == null) {
            DMZSparking.LOGGER.warn("[Story] the scene figure {} names an entity this game does not have: {}", key, typeId);
            return null;
        }
        removeFigure(level, key, false);
        Entity e = type.m_20615_(level);
        if (e == null) return null;
        float yaw = lookAt == null ? 0.0F : StoryController.yawTowards(at, lookAt);
        e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
        e.m_20256_(Vec3.f_82478_);
        e.m_5616_(yaw);
        if (e instanceof LivingEntity living) living.f_20883_ = yaw;
        if (e instanceof Mob mob) {
            mob.m_21557_(true);
            mob.m_21530_();
        }
        if (textureVariant >= 0 && e instanceof DBSagasEntity saga) saga.setTextureVariant(textureVariant);
        e.getPersistentData().m_128359_(CAST_TAG, key);
        if (lying) lie(e, true);
        if (!level.m_7967_(e)) return null;
        CAST.put(key, e.m_20148_());
        return e;
    }

    /** The living figure under the key in this level, or null. */
    public static Entity figure(ServerLevel level, String key) {
        if (level == null || key == null) return null;
        UUID id = CAST.get(key);
        Entity e = id == null ? null : level.m_8791_(id);
        return e != null && e.m_6084_() ? e : null;
    }

    /** Takes the figure off the stage; with {@code poof} it goes in a puff of smoke. */
    public static void removeFigure(ServerLevel level, String key, boolean poof) {
        if (key == null) return;
        WALKS.remove(key);
        UUID id = CAST.remove(key);
        Entity e = id == null || level == null ? null : level.m_8791_(id);
        // A figure under the key in another world goes too, so no key leaves a body behind.
        for (ServerLevel other : id == null || e != null || level == null ? List.<ServerLevel>of()
                : level.m_7654_().m_129785_()) {
            e = other.m_8791_(id);
            if (e != null) {
                level = other;
                break;
            }
        }
        if (e == null) return;
        HELD.remove(id);
        if (poof) {
            level.m_8767_(ParticleTypes.f_123759_, e.m_20185_(), e.m_20186_() + e.m_20206_() / 2.0D, e.m_20189_(),
                    20, 0.3D, 0.5D, 0.3D, 0.02D);
        }
        e.m_146870_();
    }

    /** The figure is kept for its owner while he plays: found again after a restart, gone at his logout. */
    public static void keep(ServerLevel level, String key, UUID owner) {
        Entity e = figure(level, key);
        if (e != null && owner != null) e.getPersistentData().m_128359_(KEEP_TAG, owner.toString());
    }

    /** The figure stays where it is for good, whatever its owner does. */
    public static void staysHere(ServerLevel level, String key, UUID owner) {
        Entity e = figure(level, key);
        if (e == null) return;
        e.getPersistentData().m_128379_(STAYS_TAG, true);
        if (owner != null) e.getPersistentData().m_128359_(KEEP_TAG, owner.toString());
    }

    /**
     * The figure under {@code fromKey} goes on under {@code toKey}; with {@code lying} it lies down
     * there, otherwise it stands. Returns it, or null when there was none.
     */
    public static Entity takeOver(ServerLevel level, String fromKey, String toKey, boolean lying) {
        Entity e = figure(level, fromKey);
        if (e == null || toKey == null) return null;
        if (!toKey.equals(fromKey)) {
            removeFigure(level, toKey, false);
            CAST.remove(fromKey);
            WALKS.remove(fromKey);
            CAST.put(toKey, e.m_20148_());
            e.getPersistentData().m_128359_(CAST_TAG, toKey);
        }
        lie(e, lying);
        return e;
    }

    /**
     * The key of the owner's figure of this type standing nearest {@code near} (within
     * {@link #TWIN_REACH}), the one a fight's enemy steps in for; null when none stands there.
     */
    public static String twin(ServerLevel level, UUID owner, EntityType<?> type, Vec3 near) {
        if (level == null || owner == null || type == null || near == null) return null;
        String best = null;
        double bestDistance = TWIN_REACH;
        for (Map.Entry<String, UUID> f : CAST.entrySet()) {
            if (!owner.equals(ownerOf(f.getKey()))) continue;
            Entity e = level.m_8791_(f.getValue());
            if (e == null || !e.m_6084_() || e.m_6095_() != type) continue;
            double d = e.m_20182_().m_82554_(near);
            if (d <= bestDistance) {
                bestDistance = d;
                best = f.getKey();
            }
        }
        return best;
    }

    /** Whether the entity is a figure of a scene (it carries a cast mark). */
    public static boolean cast(Entity e) {
        return e != null && SceneShield.sceneFigure(e.getPersistentData());
    }

    /** Every figure on the stage, read only. */
    public static Map<String, UUID> castView() {
        return Collections.unmodifiableMap(CAST);
    }

    /** The owner a key names before its first colon, or null. */
    public static UUID ownerOf(String key) {
        if (key == null) return null;
        int colon = key.indexOf(':');
        if (colon <= 0) return null;
        try {
            return UUID.fromString(key.substring(0, colon));
        } catch (IllegalArgumentException notAnOwner) {
            return null;
        }
    }

    /** The role of a key: its last part, after the last dot or the colon. */
    static String role(String key) {
        if (key == null) return "";
        int cut = Math.max(key.lastIndexOf('.'), key.indexOf(':'));
        return key.substring(cut + 1);
    }

    /**
     * Whether two keys of one owner name the same person, so the second would take over the first
     * one's body instead of getting its own: the same role, or the role numbered (gohan, gohan2). A
     * crowd never does.
     */
    public static boolean sameFigure(String a, String b) {
        if (a == null || b == null || a.equals(b) || crowd(a) || crowd(b)) return false;
        UUID oa = ownerOf(a);
        String ra = role(a), rb = role(b);
        return oa != null && oa.equals(ownerOf(b))
                && (ra.equals(rb) || numbered(ra, rb) || numbered(rb, ra));
    }

    /** Whether {@code role} is {@code of} with a number after it. */
    private static boolean numbered(String role, String of) {
        return role.length() > of.length() && role.startsWith(of) && role.substring(of.length()).matches("[0-9]+");
    }

    /** Whether two spots are too near for two bodies. */
    public static boolean tooNear(Vec3 a, Vec3 b, double distance) {
        return a != null && b != null && a.m_82554_(b) < distance;
    }

    /** Roles that are one of many: they are never taken over and never stand in for a person. */
    static final Set<String> CROWDS = Set.of("spectators", "soldiers", "soldier", "gang", "brothers",
            "onlookers", "crowd", "guests", "bench");

    /**
     * Whether the key names one of a crowd: the figures of a take, the spectators, a gang, a
     * numbered soldier. Such a body is never taken over by a person of the same look.
     */
    public static boolean crowd(String key) {
        if (key == null) return false;
        if (key.contains(".take.")) return true;
        String role = role(key).replaceAll("[0-9]+$", "");
        return CROWDS.contains(role);
    }

    /** Whether the figure lies on the ground. */
    public static boolean lying(Entity e) {
        return e != null && (e.getPersistentData().m_128471_(LYING_TAG) || e.m_20089_() == Pose.SLEEPING);
    }

    /** Whether the figure under the key is on its way. */
    public static boolean walking(String key) {
        return key != null && WALKS.containsKey(key);
    }

    /** Whether some player in the level sees the figure. */
    public static boolean seen(ServerLevel level, Entity e) {
        if (level == null || e == null) return false;
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_5833_() || p.m_20270_(e) > SEEN_REACH) continue;
            if (p.m_142582_(e)) return true;
        }
        return false;
    }

    /** Whether the enemy was calmed by its ending. */
    public static boolean isCalm(Entity e) {
        return e != null && e.getPersistentData().m_128471_(CALM_TAG);
    }

    /**
     * Whether a body stands on {@code ground}: solid underneath and, up to its height, nothing in
     * the way. Without a type a body of two blocks is meant.
     */
    public static boolean room(ServerLevel level, BlockPos ground, EntityType<?> type) {
        if (level == null || ground == null) return false;
        int x = ground.m_123341_(), z = ground.m_123343_();
        if (!WaitingActor.loaded(level, x, z)) return false;
        int height = type == null ? 2 : Math.max(1, Mth.m_14165_(type.m_20679_()));
        if (!solid(level, ground.m_7495_())) return false;
        for (int up = 0; up < height; up++) {
            if (!free(level, ground.m_6630_(up))) return false;
        }
        return true;
    }

    private static boolean solid(ServerLevel level, BlockPos pos) {
        return !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
    }

    private static boolean free(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60812_(level, pos).m_83281_() && level.m_6425_(pos).m_76178_();
    }

    /** Lays the figure down or stands it up. */
    static void lie(Entity e, boolean down) {
        if (e == null) return;
        if (down) {
            e.getPersistentData().m_128379_(LYING_TAG, true);
            e.m_20124_(Pose.SLEEPING);
        } else {
            e.getPersistentData().m_128473_(LYING_TAG);
            if (e.m_20089_() == Pose.SLEEPING) e.m_20124_(Pose.STANDING);
        }
    }

    // ---------------------------------------------------------------- walking and flying

    /**
     * Sends the figure to {@code to}, on foot along the ground or through the air; {@code then}
     * runs once it is there (or set there after {@link #WALK_LIMIT} ticks).
     */
    public static void walk(ServerLevel level, String key, Vec3 to, boolean fly, Runnable then) {
        Entity e = figure(level, key);
        if (e == null || to == null) {
            if (then != null && e != null) then.run();
            return;
        }
        lie(e, false);
        e.m_20242_(fly);
        WALKS.put(key, new Walk(to, fly, then, level.m_46467_()));
    }

    /** The figure walks up to the player and stops two blocks before him. */
    public static void walkUp(ServerLevel level, String key, ServerPlayer to, boolean fly, Runnable then) {
        Entity e = figure(level, key);
        if (e == null || to == null) return;
        Vec3 goal = away(e.m_20182_(), to.m_20182_(), -2.0D);
        walk(level, key, goal, fly, () -> {
            Entity there = figure(level, key);
            if (there != null) face(there, to.m_20182_());
            if (then != null) then.run();
        });
    }

    /** The figure goes {@code far} blocks off, away from {@code from}, and is gone there. */
    public static void walkOff(ServerLevel level, String key, Vec3 from, double far, boolean fly) {
        Entity e = figure(level, key);
        if (e == null) return;
        Vec3 goal = away(from, e.m_20182_(), far);
        if (fly) goal = goal.m_82520_(0.0D, LEAVE_UP, 0.0D);
        walk(level, key, goal, fly, () -> removeFigure(level, key, false));
    }

    /** The figure leaves the scene away from {@code from}, on foot or by air, and is gone. */
    public static void leave(ServerLevel level, String key, Vec3 from, boolean fly) {
        walkOff(level, key, from, LEAVE_FAR, fly);
    }

    /** The figure leaves the way the table says; the exits that stay leave it standing or lying. */
    public static void exit(ServerLevel level, String key, Regie.Exit exit, Vec3 from) {
        Entity e = figure(level, key);
        if (e == null || exit == null) return;
        switch (exit) {
            case STAYS, NEXT_SCENE -> { }
            case STAYS_DOWN -> lie(e, true);
            case STANDS_UP -> lie(e, false);
            case RETREATS_HURT -> leave(level, key, from, false);
            case CARRIED_OFF, FLIES_OFF -> leave(level, key, from, true);
            case RING_OUT -> walkOff(level, key, from, 8.0D, false);
            case TELEPORTS_OFF -> {
                SceneFx.teleportOut(level, e);
                removeFigure(level, key, false);
            }
            case PERISHES -> SceneFx.perish(level, key);
        }
    }

    /** The figure of a quest's role leaves as the classic table has it. */
    public static void regieEnd(ServerLevel level, String quest, String role, String figureKey, Vec3 at) {
        Regie.Exit exit = ClassicRegie.exitOf(quest, role);
        if (exit != null) exit(level, figureKey, exit, at);
    }

    /** Turns the entity to look at {@code at}. */
    public static void face(Entity e, Vec3 at) {
        if (e == null || at == null) return;
        float yaw = StoryController.yawTowards(e.m_20182_(), at);
        e.m_146922_(yaw);
        e.m_5616_(yaw);
        if (e instanceof LivingEntity living) living.f_20883_ = yaw;
    }

    /**
     * The spot {@code dist} blocks on from {@code start}, on the line from {@code from} through it,
     * at the start's height; a negative distance goes back toward {@code from}.
     */
    public static Vec3 away(Vec3 from, Vec3 start, double dist) {
        Vec3 dir = new Vec3(start.f_82479_ - from.f_82479_, 0.0D, start.f_82481_ - from.f_82481_);
        // From and start on one column: south is taken.
        dir = dir.m_82556_() < 1e-6 ? new Vec3(0.0D, 0.0D, 1.0D) : dir.m_82541_();
        return start.m_82549_(dir.m_82490_(dist));
    }

    /** A spot beside the player: {@code right} blocks to his right, {@code back} behind him. */
    public static Vec3 beside(ServerPlayer player, double right, double back) {
        Vec3 ahead = Vec3.m_82498_(0.0F, player.m_146908_());
        Vec3 flat = new Vec3(ahead.f_82479_, 0.0D, ahead.f_82481_);
        flat = flat.m_82556_() < 1e-6 ? new Vec3(0.0D, 0.0D, 1.0D) : flat.m_82541_();
        // The right of someone facing +z is -x.
        Vec3 side = new Vec3(-flat.f_82481_, 0.0D, flat.f_82479_);
        return player.m_20182_().m_82549_(side.m_82490_(right)).m_82549_(flat.m_82490_(-back));
    }

    /** A lying figure gets up. */
    public static void rise(ServerLevel level, String key) {
        lie(figure(level, key), false);
    }

    /** The figure comes down from {@code height} above its spot onto it. */
    public static void landsAt(ServerLevel level, String key, double height) {
        Entity e = figure(level, key);
        if (e == null) return;
        Vec3 spot = e.m_20182_();
        e.m_6021_(spot.f_82479_, spot.f_82480_ + height, spot.f_82481_);
        walk(level, key, spot, true, () -> {
            Entity down = figure(level, key);
            if (down != null) down.m_20242_(false);
        });
    }

    /** The figure calls the Flying Nimbus and is gone over the horizon, away from {@code from}. */
    public static void nimbusOff(ServerLevel level, String key, Vec3 from) {
        Entity e = figure(level, key);
        if (e == null) return;
        level.m_8767_(ParticleTypes.f_123796_, e.m_20185_(), e.m_20186_(), e.m_20189_(),
                30, 0.6D, 0.2D, 0.6D, 0.01D);
        Vec3 far = away(from, e.m_20182_(), 64.0D);
        double over = cruise(level, e.m_20182_(), far);
        walk(level, key, new Vec3(far.f_82479_, Math.max(over, e.m_20186_() + LEAVE_UP), far.f_82481_), true,
                () -> removeFigure(level, key, false));
    }

    /** The height a flight from {@code lying} to {@code far} keeps over the roofs on its way. */
    public static double cruise(ServerLevel level, Vec3 lying, Vec3 far) {
        double top = Math.max(lying.f_82480_, far.f_82480_);
        int steps = Math.max(1, (int) Math.ceil(lying.m_82554_(far) / 4.0D));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = lying.m_165921_(far, (double) i / steps);
            int x = Mth.m_14107_(p.f_82479_), z = Mth.m_14107_(p.f_82481_);
            if (!WaitingActor.loaded(level, x, z)) continue;
            top = Math.max(top, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) + 4.0D);
        }
        return top;
    }

    /**
     * The player leaves {@code there}: the figures named in {@code stay} stay at their places, and
     * once he is gone from that world (or 128 blocks off) {@code then} runs.
     */
    public static void departing(ServerPlayer player, ServerLevel there, List<String> stay, Runnable then) {
        for (String k : stay) staysHere(there, k, player.m_20148_());
        Vec3 from = player.m_20182_();
        String show = player.m_20148_() + ":departing";
        departCheck(show, player, there, from, then, there.m_46467_() + 20L);
    }

    private static void departCheck(String show, ServerPlayer player, ServerLevel there, Vec3 from,
                                    Runnable then, long at) {
        beat(show, at, () -> {
            boolean gone = player.m_213877_() || player.m_9236_() != there
                    || player.m_20182_().m_82554_(from) > 128.0D;
            if (gone) {
                if (then != null) then.run();
            } else {
                departCheck(show, player, there, from, then, there.m_46467_() + 20L);
            }
        });
    }

    /** Pure: the fish goes home only with Goku and Bulma both. */
    public static boolean fishGoes(boolean gokuGoes, boolean bulmaGoes) {
        return gokuGoes && bulmaGoes;
    }

    /** Pure: the group waits by Goku only while he lies there and the group is there with him. */
    public static boolean groupWaits(boolean gokuLies, boolean groupThere) {
        return gokuLies && groupThere;
    }

    // ---------------------------------------------------------------- endings

    /**
     * The enemy went down at its threshold: a calmed one is marked calm; its section, or outside the
     * classic sections its saga's scene class, tells the fall.
     */
    public static void onDown(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey,
                              ClassicEnds.End end) {
        if (enemy == null) return;
        if (end == ClassicEnds.End.CALMED) enemy.getPersistentData().m_128379_(CALM_TAG, true);
        if (!scenesOn()) return;
        if (ClassicSections.number(questKey) <= 0) sagaScenes(questKey).down().tell(level, enemy, owner, questKey);
        else if (ClassicSections.stagesOwnStart(questKey)) Opening.down(level, enemy, owner, questKey);
        else ClassicSections.onDown(level, enemy, owner, questKey, end);
    }

    /**
     * The ending has played out and the kill goes to DragonMineZ: the section, or outside the classic
     * sections the saga's scene class, tells what follows.
     */
    public static void onEnded(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey,
                               ClassicEnds.End end) {
        if (!scenesOn()) return;
        if (ClassicSections.number(questKey) <= 0) sagaScenes(questKey).ended().tell(level, enemy, owner, questKey);
        else if (!ClassicSections.stagesOwnStart(questKey)) ClassicSections.onEnded(level, enemy, owner, questKey, end);
    }

    /** A scene class's fall or ending hook. */
    private interface Tell { void tell(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey); }

    /** A scene class's completion hook. */
    private interface Completed { void tell(ServerLevel level, ServerPlayer member, String questKey, boolean leads); }

    /** A saga's scene class: its fall, ending and completion hooks. */
    private record SagaScenes(Tell down, Tell ended, Completed completed) {}

    /** Tells nothing. */
    private static final SagaScenes NO_SCENES = new SagaScenes((level, enemy, owner, key) -> { },
            (level, enemy, owner, key) -> { }, (level, member, key, leads) -> { });

    /**
     * The scene class that tells the fall, the ending or what follows the completion of a quest
     * outside the classic sections, by its saga as {@link ClassicEnds#endFor} finds the ending. The
     * films come before the super quests, which count them too, so that a film pair waits for its
     * last enemy; any other key tells nothing.
     */
    private static SagaScenes sagaScenes(String questKey) {
        return questKey == null ? NO_SCENES
                : questKey.startsWith("saiyan_saga:") ? new SagaScenes(SaiyanScenes::onDown, SaiyanScenes::onEnded, SaiyanScenes::onCompleted)
                : questKey.startsWith("frieza_saga:") ? new SagaScenes(FriezaScenes::onDown, FriezaScenes::onEnded, FriezaScenes::onCompleted)
                : questKey.startsWith("android_saga:") ? new SagaScenes(AndroidScenes::onDown, AndroidScenes::onEnded, AndroidScenes::onCompleted)
                : questKey.startsWith("buu_saga:") ? new SagaScenes(BuuScenes::onDown, BuuScenes::onEnded, BuuScenes::onCompleted)
                : questKey.startsWith("future_saga:") ? new SagaScenes(FutureScenes::onDown, FutureScenes::onEnded, FutureScenes::onCompleted)
                : questKey.startsWith("gt_saga:") ? new SagaScenes(GtScenes::onDown, GtScenes::onEnded, GtScenes::onCompleted)
                : questKey.startsWith("daima_saga:") ? new SagaScenes(DaimaScenes::onDown, DaimaScenes::onEnded, DaimaScenes::onCompleted)
                : MovieScenes.number(questKey) > 0 ? new SagaScenes(MovieScenes::onDown, MovieScenes::onEnded, MovieScenes::onCompleted)
                : SuperScenes.number(questKey) > 0 ? new SagaScenes(SuperScenes::onDown, SuperScenes::onEnded, SuperScenes::onCompleted)
                : NO_SCENES;
    }

    /**
     * After a classic enemy fell: the fall is written into the owner's record and, for the opening,
     * the figures of the quest leave as the table has them.
     */
    public static void afterFall(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        if (owner == null || questKey == null) return;
        CompoundTag fallen = classic(owner).m_128469_(FALLEN);
        fallen.m_128356_(questKey, level.m_46467_());
        classic(owner).m_128365_(FALLEN, fallen);
        if (ClassicSections.stagesOwnStart(questKey)) Opening.afterFall(level, enemy, owner, questKey);
    }

    /** Where the record keeps the tick each classic enemy fell. */
    static final String FALLEN = "gefallen";

    /**
     * The enemy fell to DragonMineZ' own kill but the table has it stand again: a figure of it
     * gets up where it fell and looks at the owner.
     */
    public static void standsAgain(ServerLevel level, LivingEntity enemy, ServerPlayer owner) {
        if (enemy == null || owner == null) return;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(enemy.m_6095_());
        if (id == null) return;
        String key = owner.m_20148_() + ":stands." + id.m_135815_();
        Entity up = spawnFigure(level, id.toString(), enemy.m_20182_(), owner.m_20182_(), -1, key, false);
        if (up != null) keep(level, key, owner.m_20148_());
    }

    // ---------------------------------------------------------------- the pulse

    /** Runs the due beats, moves the walkers, holds the speakers and keeps the scene pictures. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;
        long now = server.m_129783_().m_46467_();
        runBeats(now);
        moveWalkers(server, now);
        holdSpeakers(server, now);
        SPEAKING.values().removeIf(until -> until <= now);
        SceneFx.arrivals(server);
        SceneFx.tick(server);
    }

    private static void runBeats(long now) {
        if (SHOWS.isEmpty()) return;
        List<Runnable> due = new ArrayList<>();
        for (Map.Entry<String, List<Beat>> show : new ArrayList<>(SHOWS.entrySet())) {
            List<Beat> beats = show.getValue();
            synchronized (beats) {
                beats.sort((a, b) -> Long.compare(a.at(), b.at()));
                while (!beats.isEmpty() && beats.get(0).at() <= now) due.add(beats.remove(0).what());
                if (beats.isEmpty()) SHOWS.remove(show.getKey(), beats);
            }
        }
        // Beats run outside the lists, so a beat may plan new ones in its own show.
        for (Runnable r : due) {
            try {
                r.run();
            } catch (RuntimeException broken) {
                DMZSparking.LOGGER.error("[Story] a scene beat failed", broken);
            }
        }
    }

    private static void moveWalkers(MinecraftServer server, long now) {
        if (WALKS.isEmpty()) return;
        List<Runnable> arrived = new ArrayList<>();
        for (Map.Entry<String, Walk> entry : new ArrayList<>(WALKS.entrySet())) {
            String key = entry.getKey();
            Walk w = entry.getValue();
            Entity e = find(server, key);
            if (e == null) {
                WALKS.remove(key, w);
                continue;
            }
            ServerLevel level = (ServerLevel) e.m_9236_();
            Vec3 at = e.m_20182_();
            Vec3 to = w.to();
            Vec3 flatOff = new Vec3(to.f_82479_ - at.f_82479_, w.fly() ? to.f_82480_ - at.f_82480_ : 0.0D,
                    to.f_82481_ - at.f_82481_);
            double left = flatOff.m_82553_();
            double step = w.fly() ? FLY_STEP : WALK_STEP;
            boolean there = left <= step || now - w.since() > WALK_LIMIT;
            Vec3 next = there ? to : at.m_82549_(flatOff.m_82490_(step / left));
            double y = w.fly() ? next.f_82480_ : WaitingActor.groundedY(level, next);
            float yaw = left > 1e-3 ? StoryController.yawTowards(at, to) : e.m_146908_();
            e.m_7678_(next.f_82479_, y, next.f_82481_, yaw, 0.0F);
            e.m_5616_(yaw);
            if (e instanceof LivingEntity living) living.f_20883_ = yaw;
            e.m_20256_(Vec3.f_82478_);
            if (there && WALKS.remove(key, w)) {
                if (!w.fly()) e.m_20242_(false);
                if (w.then() != null) arrived.add(w.then());
            }
        }
        for (Runnable r : arrived) {
            try {
                r.run();
            } catch (RuntimeException broken) {
                DMZSparking.LOGGER.error("[Story] a scene walk's end failed", broken);
            }
        }
    }

    private static void holdSpeakers(MinecraftServer server, long now) {
        if (HELD.isEmpty()) return;
        for (Map.Entry<UUID, Long> h : new ArrayList<>(HELD.entrySet())) {
            if (h.getValue() <= now) {
                HELD.remove(h.getKey(), h.getValue());
                continue;
            }
            for (ServerLevel level : server.m_129785_()) {
                Entity e = level.m_8791_(h.getKey());
                if (e == null) continue;
                e.m_20256_(Vec3.f_82478_);
                if (e instanceof Mob mob) {
                    mob.m_21573_().m_26573_();
                    mob.m_6710_(null);
                }
                break;
            }
        }
    }

    /** The figure under the key in whichever level holds it. */
    private static Entity find(MinecraftServer server, String key) {
        UUID id = CAST.get(key);
        if (id == null) return null;
        for (ServerLevel level : server.m_129785_()) {
            Entity e = level.m_8791_(id);
            if (e != null && e.m_6084_()) return e;
        }
        return null;
    }

    /**
     * A figure read back from disk: one that was kept or left here is on the stage again, any
     * other is a leftover of a scene that is over and goes. A quest enemy joining is marked for
     * its ending and handed to its section, a Frieza saga one to the Frieza scenes.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity e = event.getEntity();
        CompoundTag data = e.getPersistentData();
        String key = data.m_128461_(CAST_TAG);
        if (!key.isEmpty()) {
            UUID known = CAST.get(key);
            if (known != null && known.equals(e.m_20148_())) return;
            if (data.m_128471_(STAYS_TAG) || data.m_128441_(KEEP_TAG) && keeperOnline(level, data)) {
                if (known == null) CAST.put(key, e.m_20148_());
                return;
            }
            // Freshly spawned bodies are registered by spawnFigure right after the join.
            if (event.loadedFromDisk()) {
                event.setCanceled(true);
                DMZSparking.LOGGER.debug("[Story] the scene figure {} was left over from a scene that is over - gone.", key);
            }
            return;
        }
        if (!scenesOn() || !data.m_128441_("dmz_quest_key")) return;
        String questKey = data.m_128461_("dmz_quest_key");
        if (ClassicSections.number(questKey) <= 0 && ClassicEnds.endFor(questKey) == null) return;
        ServerPlayer owner = ClassicEnds.ownerOf(level.m_7654_(), e);
        if (owner == null) return;
        ClassicEnds.mark(e, owner);
        // Only a fresh enemy is placed by its section; one read back from disk stays where it was.
        if (!event.loadedFromDisk() && ClassicSections.number(questKey) > 0) {
            ClassicSections.onJoin(level, e, owner, questKey);
        } else if (!event.loadedFromDisk() && questKey.startsWith("frieza_saga:")) {
            FriezaScenes.onJoin(level, e, owner, questKey);
        }
    }

    private static boolean keeperOnline(ServerLevel level, CompoundTag data) {
        try {
            return level.m_7654_().m_6846_().m_11259_(UUID.fromString(data.m_128461_(KEEP_TAG))) != null;
        } catch (IllegalArgumentException malformed) {
            return false;
        }
    }

    /** At logout the player's figures go, except those left here for good; his shows end. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.m_20148_();
        MinecraftServer server = player.m_20194_();
        for (Map.Entry<String, UUID> f : new ArrayList<>(CAST.entrySet())) {
            if (!id.equals(ownerOf(f.getKey()))) continue;
            Entity e = server == null ? null : find(server, f.getKey());
            if (e != null && e.getPersistentData().m_128471_(STAYS_TAG)) continue;
            if (e != null) removeFigure((ServerLevel) e.m_9236_(), f.getKey(), false);
            else CAST.remove(f.getKey());
        }
        SHOWS.keySet().removeIf(show -> show.startsWith(id + ":"));
        SPEAKING.remove(id);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        CAST.clear();
        SHOWS.clear();
        SPEAKING.clear();
        WALKS.clear();
        HELD.clear();
    }

    private static PlayerQuestData questData(ServerPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data == null ? null : data.getPlayerQuestData();
    }

    // ---------------------------------------------------------------- self checks

    /** The toolkit's rules, pure; one complaint per broken rule. */
    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        UUID u = new UUID(0, 7);
        if (!u.equals(ownerOf(u + ":roshi.goku")) || ownerOf("goku") != null || ownerOf(null) != null
                || ownerOf("x:goku") != null) {
            out.add("classic scenes: a key's owner is misread");
        }
        if (!(u + ":roshi").equals(sceneOf(u + ":roshi.goku.down")) || sceneOf("roshi.goku") != null
                || !ofScene(u + ":roshi.down", u + ":roshi") || ofScene(u + ":roshimilk", u + ":roshi")) {
            out.add("classic scenes: a show is filed under the wrong scene");
        }
        if (!hears(true, false, false) || !hears(false, true, true) || hears(false, true, false)
                || hears(false, false, true)) {
            out.add("classic scenes: someone outside the owner's side hears his scene, or his follower does not");
        }
        if (!crowd(u + ":budokai.spectators") || !crowd(u + ":redribbon.soldier0") || crowd(u + ":goku")
                || !crowd("x:super.take.cabba_u6")) {
            out.add("classic scenes: a crowd reads as a person, or a person as a crowd");
        }
        if (!sameFigure(u + ":goku", u + ":roshi.goku") || sameFigure(u + ":goku", new UUID(0, 8) + ":goku")
                || sameFigure(u + ":goku", u + ":goku") || sameFigure(u + ":a.spectators", u + ":b.spectators")) {
            out.add("classic scenes: two keys of one person are not told as one body, or strangers are");
        }
        Vec3 from = new Vec3(0, 64, 0);
        Vec3 on = away(from, new Vec3(0, 64, 10), 5.0D);
        Vec3 back = away(from, new Vec3(0, 64, 10), -4.0D);
        if (on.m_82554_(new Vec3(0, 64, 15)) > 1e-9 || back.m_82554_(new Vec3(0, 64, 6)) > 1e-9) {
            out.add("classic scenes: 'away' does not lead on from the start along the line from the origin");
        }
        if (!tooNear(from, new Vec3(1, 64, 0), 1.5D) || tooNear(from, new Vec3(2, 64, 0), 1.5D)) {
            out.add("classic scenes: two bodies 1 block apart pass, or 2 blocks apart do not");
        }
        if (!fishGoes(true, true) || fishGoes(true, false) || fishGoes(false, true)
                || !groupWaits(true, true) || groupWaits(false, true) || groupWaits(true, false)) {
            out.add("classic scenes: the fish or the group leaves against the table");
        }
        if (!Opening.ORDER.equals(List.of("classic_saga:1", "classic_saga:2", "classic_saga:3",
                "classic_saga:4", "classic_saga:5"))) {
            out.add("classic scenes: the opening does not run from Classic 1 to 5");
        }
        for (String q : Opening.ORDER) {
            if (!ClassicSections.stagesOwnStart(q)) out.add("classic scenes: " + q + " is not the opening's own start");
        }
        // The scene pictures are this toolkit's; their rules are checked with it.
        out.addAll(SceneFx.selfTest());
        return out;
    }

    /**
     * Puar: the opening's Puar is DMZ Sparking's classic body; in Classic 4 she flies off with
     * Yamcha and comes along in Classic 5 - never a second Puar beside the companion.
     */
    public static List<String> puarCheck() {
        List<String> out = new ArrayList<>();
        if (!"dmzsparking:saga_cl_puar".equals(Opening.TYPES.get("puar"))) {
            out.add("classic puar: the opening's Puar is not DMZ Sparking's classic body");
        }
        if (ClassicRegie.exitOf("classic_saga:4", "puar") != Regie.Exit.FLIES_OFF
                || ClassicRegie.exitOf("classic_saga:4", "foe") != Regie.Exit.RETREATS_HURT) {
            out.add("classic puar: in Classic 4 Puar does not fly off while Yamcha retreats");
        }
        if (!ClassicRegie.travels("classic_saga:5", "puar") || !ClassicRegie.travels("classic_saga:5", "yamcha")) {
            out.add("classic puar: Puar does not come along with Yamcha after Pilaf's castle");
        }
        if (!Opening.puarFollows(true) || Opening.puarFollows(false)) {
            out.add("classic puar: Puar goes without Yamcha or stays when he goes");
        }
        return out;
    }

    // ---------------------------------------------------------------- the opening, Classic 1-5

    /**
     * The opening tells its own scenes: Goku and Bulma in the forest (1), the village and Oolong
     * (2, 3), Yamcha's hideout (4) and Pilaf's castle with the wish (5). Classic 1 and 5 have
     * scenes of their own before the fight; 2 to 4 are told by their encounter places' intros.
     */
    static final class Opening {
        private Opening() {}

        static final List<String> ORDER = List.of("classic_saga:1", "classic_saga:2", "classic_saga:3",
                "classic_saga:4", "classic_saga:5");
        static final Map<String, String> TYPES = Map.of(
                "goku", "dragonminez:saga_kid_goku",
                "bulma", "dmzsparking:saga_bulma_classic",
                "oolong", "dragonminez:saga_oolong",
                "yamcha", "dmzsparking:saga_cl_yamcha",
                "puar", "dmzsparking:saga_cl_puar",
                "pilaf", "dmzsparking:saga_cl_pilaf");
        /** The told bits in the classic record, one per quest of the opening. */
        static final String TOLD = "opening";
        /** Each of the party's figures takes its own place beside the player: right, back. */
        static final Map<String, double[]> PLACES = Map.of(
                "goku", new double[]{2.5D, -3.0D},
                "bulma", new double[]{-2.5D, -3.0D},
                "oolong", new double[]{-4.0D, 0.5D},
                "yamcha", new double[]{4.0D, 0.5D},
                "puar", new double[]{5.0D, 1.0D});

        static String show(ServerPlayer p) {
            return p.m_20148_() + ":opening";
        }

        /** Goku is his own scene ("owner:goku"): the click on him begins Classic 5. */
        static String key(ServerPlayer p, String role) {
            return "goku".equals(role) ? p.m_20148_() + ":goku" : p.m_20148_() + ":opening." + role;
        }

        static int bit(String quest) {
            return 1 << Math.max(0, ClassicSections.number(quest) - 1);
        }

        static boolean told(ServerPlayer p, String quest) {
            // Classic 2 to 4 are told at their places, never here.
            if (!ownScene(quest)) return true;
            return (phase(p, TOLD) & bit(quest)) != 0;
        }

        /** Classic 1 and 5 play their own scene before the fight. */
        static boolean ownScene(String quest) {
            return "classic_saga:1".equals(quest) || "classic_saga:5".equals(quest);
        }

        /** Pure: Puar goes wherever Yamcha goes. */
        static boolean puarFollows(boolean yamchaGoes) {
            return yamchaGoes;
        }

        /** While the opening's own scene is being told, the status says so. */
        static StoryStatus.Status tick(ServerPlayer p, PlayerQuestData pqd, String quest, StoryStatus.Status s) {
            if (pqd.isQuestCompleted(quest) || told(p, quest) || !showing(show(p))) return s;
            return new StoryStatus.Status(StoryStatus.Reason.SCENE, "The scene is still going on.");
        }

        /** Once the story has gone past the opening, its figures go home. */
        static void over(ServerPlayer p) {
            ServerLevel level = p.m_284548_();
            for (String role : TYPES.keySet()) {
                String k = key(p, role);
                if (figure(level, k) != null && !walking(k)) leave(level, k, p.m_20182_(), "goku".equals(role));
            }
        }

        /** Classic 1 and 5 wait for their scene: it is told once, then the quest may begin. */
        static StoryStatus.Status hold(ServerPlayer p, String quest) {
            if (told(p, quest)) return null;
            if (!showing(show(p))) tell(p, quest);
            return new StoryStatus.Status(StoryStatus.Reason.SCENE, "The scene is still going on.");
        }

        private static void tell(ServerPlayer p, String quest) {
            ServerLevel level = p.m_284548_();
            long now = level.m_46467_();
            Vec3 at = p.m_20182_();
            List<String> cast = "classic_saga:1".equals(quest) ? List.of("goku", "bulma")
                    : List.of("goku", "bulma", "oolong", "yamcha", "puar");
            for (String role : cast) {
                if (figure(level, key(p, role)) != null) continue;
                double[] place = PLACES.get(role);
                Vec3 spot = beside(p, place[0], place[1]);
                spot = new Vec3(spot.f_82479_, WaitingActor.groundedY(level, spot), spot.f_82481_);
                // Bulma walks in (Classic 1); everyone else is there.
                boolean walksIn = "classic_saga:1".equals(quest) && "bulma".equals(role);
                Vec3 start = walksIn ? away(at, spot, 10.0D) : spot;
                if (spawnFigure(level, TYPES.get(role), start, at, -1, key(p, role), false) != null) {
                    keep(level, key(p, role), p.m_20148_());
                    if (walksIn) walk(level, key(p, role), spot, false, null);
                }
            }
            Component[] lines = "classic_saga:1".equals(quest) ? new Component[]{
                    line("opening.forest.1", null, "A small boy with a tail drags a huge fish along the forest road - until a car screeches to a stop in front of him."),
                    line("opening.forest.2", "Bulma", "Whoa! You nearly got flattened, kid! ...What is that, a monkey tail?"),
                    line("opening.forest.3", "Goku", "I'm Goku! Grandpa told me to watch out for strangers. Are you a monster?"),
                    line("opening.forest.4", "Bulma", "I'm Bulma, and I'm looking for the Dragon Balls. Say - is that an orange ball with four stars?"),
                    line("opening.forest.5", null, "Something stirs in the river behind them. It is hungry, and it has seen the fish.")
            } : new Component[]{
                    line("opening.castle.1", null, "Pilaf's castle. The last ball glows on the emperor's table - and Pilaf's gang has you cornered."),
                    line("opening.castle.2", "Pilaf", "At last! With all seven I shall rule the world! Shu, Mai - keep them busy!"),
                    line("opening.castle.3", "Yamcha", "Not while I'm standing. Puar, stay close!"),
                    line("opening.castle.4", "Goku", "Hey, that's Grandpa's ball! Give it back! Right-click me when you're ready - let's go!")
            };
            long end = lines(show(p), level, at, p, now + 20L, 70, lines);
            beat(show(p), end, () -> {
                setPhase(p, TOLD, phase(p, TOLD) | bit(quest));
                DMZSparking.LOGGER.info("[Story] {}: the opening scene of {} is told - the quest may begin.",
                        p.m_36316_().getName(), quest);
            });
        }

        static void down(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String quest) {
            if (owner == null) return;
            Component said = switch (quest) {
                case "classic_saga:1" -> line("opening.down.1", "Goku", "Ha! Dinner's even bigger now!");
                case "classic_saga:2" -> line("opening.down.2", "Goku", "Rock, scissors... ROCK! You give up?");
                case "classic_saga:3" -> line("opening.down.3", "Oolong", "Okay, okay! No more turning into things - I surrender!");
                case "classic_saga:4" -> line("opening.down.4", "Yamcha", "You're... strong. Puar, we're leaving!");
                case "classic_saga:5" -> line("opening.down.5", "Pilaf", "Curses! Shu, Mai - the robot! Where is my robot?!");
                default -> null;
            };
            say(level, enemy.m_20182_(), owner, said);
        }

        static void afterFall(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String quest) {
            Vec3 at = enemy == null ? owner.m_20182_() : enemy.m_20182_();
            for (String role : List.of("goku", "bulma", "oolong", "yamcha", "puar", "pilaf")) {
                String k = key(owner, role);
                if (figure(level, k) != null) regieEnd(level, quest, role, k, at);
            }
        }

        /** A quest of the opening is done: the fish goes home with the two, the group waits by Goku. */
        static void completed(ServerLevel level, ServerPlayer member, String quest, boolean leads) {
            if (!leads) return;
            long now = level.m_46467_();
            boolean goku = figure(level, key(member, "goku")) != null;
            boolean bulma = figure(level, key(member, "bulma")) != null;
            if ("classic_saga:1".equals(quest) && fishGoes(goku, bulma)) {
                lines(show(member) + ".fish", level, member.m_20182_(), member, now + 20L, 60,
                        line("opening.fish", null, "Goku heaves the fish onto his shoulder. Bulma follows him home - the four-star ball is there."));
            }
            if ("classic_saga:5".equals(quest)) {
                Entity lying = figure(level, key(member, "goku"));
                boolean group = bulma || figure(level, key(member, "yamcha")) != null;
                if (groupWaits(lying != null && lying(lying), group)) {
                    lines(show(member) + ".wish", level, member.m_20182_(), member, now + 20L, 70,
                            line("opening.wish.1", null, "The sky goes black. Shenron rises - and Oolong shouts his wish before Pilaf can."),
                            line("opening.wish.2", "Bulma", "...a pair of panties? We wait here until Goku wakes up. Then we go."));
                }
            }
            // The travellers of this quest stay with the player; everyone else has left by the table.
            for (String role : List.of("goku", "bulma", "oolong", "yamcha", "puar")) {
                if (!ClassicRegie.travels(quest, role) && ClassicRegie.exitOf(quest, role) != null
                        && !Regie.stays(ClassicRegie.exitOf(quest, role))) {
                    removeFigure(level, key(member, role), false);
                }
            }
        }

        /** The opening's places tell no intro of their own here; Classic 2 to 4 use the place's. */
        static void intros() {
            Encounters.intro("classic_saga:2", (level, owner, spot) -> new Component[]{
                    line("opening.village.1", null, "Aru Village is shut tight. Behind the doors, the villagers whisper of a monster who steals their daughters."),
                    line("opening.village.2", "Goku", "A monster? I'll handle it!")
            });
            Encounters.intro("classic_saga:3", (level, owner, spot) -> new Component[]{
                    line("opening.oolong.1", "Oolong", "Hah! Scared yet? I am the terrible Oolong! ...Wait, why aren't you scared?")
            });
            Encounters.intro("classic_saga:4", (level, owner, spot) -> new Component[]{
                    line("opening.yamcha.1", "Yamcha", "This is my desert. Leave the capsules and the ball, and you can walk away."),
                    line("opening.yamcha.2", "Puar", "Get them, Master Yamcha!")
            });
        }
    }
}
