package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The figure that waits at a story stage before the fight: spawning, tagging,
 * placing on open ground and turning it towards the players.
 */
public final class WaitingActor {

    public static final String STAGE_TAG = "dmzsparking.stageId";
    public static final String SESSION_TAG = "dmzsparking.sessionId";
    public static final String WAITING_TAG = "dmzsparking.waiting";

    /** The scene actor's name, written on the entity when it is stood. */
    public static final String ACTOR_TAG = "dmzsparking.actor";

    /** A scene actor that only watches: not the waiting actor of the stage. */
    public static final String OBSERVER_TAG = "dmzsparking.observer";

    public static final String DEPARTING_TAG = "dmzsparking.departing";

    public static boolean isDeparting(Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_(DEPARTING_TAG);
    }

    public static final String RETREAT_TAG = "dmzsparking.retreat";

    public static boolean isRetreating(Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_(RETREAT_TAG);
    }

    /** The figure standing for each stage, by stage id. */
    private static final Map<String, UUID> FIGURES = new ConcurrentHashMap<>();

    private WaitingActor() {}

    public static UUID figureOf(String stageId) {
        return FIGURES.get(stageId);
    }

    static void standsAsFigure(String stageId, UUID figure) {
        FIGURES.put(stageId, figure);
    }

    static void clearFigures() { FIGURES.clear(); }

    /** What happens to a figure restored from disk. */
    public enum Saved {
        /** The figure stays as it is. */
        STAYS,
        /** Another figure already stands for the scene. */
        SCENE_HAS_ITS_FIGURE,
        /** The fight is his: he is the enemy now. */
        ENEMY_IS_HE
    }

    /** The verdict over a restored figure; observers and quest-marked entities always stay. */
    public static Saved savedFigure(boolean loadedFromDisk, boolean observer,
                                    boolean questMarked, boolean sceneFigure,
                                    boolean otherFigureStands, boolean fightIsHis) {
        // Order matters: observers, quest-marked entities and entities not loaded from disk stay
        // before any other rule. A figure whose fight it is becomes the enemy even when another
        // figure already stands.
        if (!loadedFromDisk || observer || questMarked) return Saved.STAYS;
        if (fightIsHis) return Saved.ENEMY_IS_HE;
        return sceneFigure || !otherFigureStands ? Saved.STAYS : Saved.SCENE_HAS_ITS_FIGURE;
    }

    /** Whether an idle figure leaves when the fight begins. */
    public static boolean standsDownForFight(boolean observer, boolean questMarked,
                                             boolean waitsDuringFight) {
        // An observer or a quest-marked figure never stands down; any other goes exactly when it
        // does not wait during the fight.
        return !observer && !questMarked && !waitsDuringFight;
    }

    /** Removes the idle figures of the stage that do not wait during the fight; returns how many went. */
    public static int standDown(net.minecraft.server.level.ServerLevel level, StoryEvent event,
                                Stage stage, String questKey, UUID sessionId) {
        // Judged once, before the loop, so every idle figure found gets the same answer.
        boolean waits = waitsDuring(event, stage, questKey);
        AABB around = AABB.m_165882_(stage.firstSpawn().pos(), 64, 80, 64);
        int gone = 0;
        // Observers match this filter as well, since they are waiting, staged and session-less;
        // standsDownForFight keeps them.
        for (Entity idle : level.m_6249_((Entity) null, around,
                e -> isIdle(e) && event.id().equals(stageOf(e)))) {
            if (!standsDownForFight(isObserver(idle),
                    idle.getPersistentData().m_128441_("dmz_quest_key"), waits)) continue;
            com.nornelio.dmzsparking.DMZSparking.LOGGER.info(
                    "[Story] the idle {} of {} (entity {}) steps down - the fight for {} begins (session {}); "
                            + "DragonMineZ' enemy is he himself now.",
                    idle.m_6095_().m_20675_(), event.id(), idle.m_20148_(), questKey, sessionId);
            idle.m_146870_();
            gone++;
        }
        return gone;
    }

    /** Which figure the scene answers for after a save has been restored. */
    public static UUID figureAfter(UUID figure, boolean figureStands, UUID arriving,
                                   Saved verdict, boolean observer, boolean questMarked) {
        // Only a figure that stays, is neither observer nor quest-marked and finds no figure
        // standing takes over; otherwise the scene keeps its figure.
        return verdict == Saved.STAYS && !figureStands && !observer && !questMarked
                ? arriving : figure;
    }

    /** The figure a stage places by default: the enemy of the event's first quest. */
    @javax.annotation.Nullable
    static net.minecraft.world.entity.EntityType<?> actorType(StoryEvent event) {
        return questEnemyType(event.firstQuest());
    }

    /** Whether the stage's figure keeps standing while the given quest is fought. */
    public static boolean waitsDuring(StoryEvent event, Stage stage, String questKey) {
        return standsFor(event, stage, questKey, true);
    }

    /** Whether the stage's figure stands at the given quest, judged by the quest that fights it. */
    public static boolean standsFor(StoryEvent event, Stage stage, String questKey,
                                    boolean fighting) {
        EntityType<?> own = typeFor(event, stage.firstSpawn());
        // Without a resolvable type the figure never stands, whatever the quests.
        if (own == null) return false;
        List<String> quests = event.quests();
        int ownIndex = -1;
        for (int i = 0; i < quests.size(); i++) {
            // The own quest is the first whose quest enemy is the very type the spawn stands;
            // later quests with the same enemy are not considered.
            if (own == questEnemyType(quests.get(i))) { ownIndex = i; break; }
        }
        return standsAt(quests, ownIndex, questKey, fighting);
    }

    /** The rule of {@link #standsFor} over plain data: a figure without a quest of its own
     *  always stands; otherwise it stands up to its own quest (before it while fighting). */
    public static boolean standsAt(List<String> quests, int ownIndex,
                                   String current, boolean fighting) {
        // No quest of the stage fights this figure's type, so nothing makes it step aside.
        if (ownIndex < 0) return true;
        int at = current == null ? -1 : quests.indexOf(current);
        if (at < 0) return false;
        // With quests [a, b, c] and own quest b (index 1), the figure stands only at a while
        // fighting, and at a and b otherwise. A null current quest or one not in the list gives
        // false.
        return fighting ? at < ownIndex : at <= ownIndex;
    }

    /** The figure that waits at the stage for the current quest. */
    @javax.annotation.Nullable
    public static EntityType<?> waitingTypeFor(StoryEvent event,
                                               Stage stage, String questKey) {
        EntityType<?> own = typeFor(event, stage.firstSpawn());
        // A null quest key keeps the stage's own figure, and so does any quest at or before the
        // own one.
        if (questKey == null || standsFor(event, stage, questKey, false)) return own;
        // The stage's own figure is past its turn: the current quest's enemy waits instead.
        EntityType<?> enemy = questEnemyType(questKey);
        return enemy != null ? enemy : own;
    }

    /** The entity DragonMineZ spawns for a quest's kill objective, or {@code null}. */
    @javax.annotation.Nullable
    static EntityType<?> questEnemyType(String questKey) {
        var quest = com.dragonminez.common.quest.QuestRegistry.getQuest(questKey);
        // The first kill objective spawned by the quest decides; a quest without one gives null.
        if (quest == null || quest.getObjectives() == null) return null;
        for (var objective : quest.getObjectives()) {
            if (objective instanceof com.dragonminez.common.quest.objectives.KillObjective kill
                    && kill.getSpawnMode()
                    == com.dragonminez.common.quest.objectives.KillObjective.SpawnMode.QUEST) {
                return kill.resolveEntityType();
            }
        }
        return null;
    }

    /** The figure of a spawn: the scene actor it names, or the quest enemy when it names none. */
    @javax.annotation.Nullable
    static EntityType<?> typeFor(StoryEvent event, Stage.ActorSpawn at) {
        // An empty or unknown actor name falls back to the first quest's enemy. A known actor
        // naming an unknown entity gives null instead.
        StoryEvent.SceneActor actor = at.actor().isEmpty() ? null : event.actorNamed(at.actor());
        if (actor != null) {
            ResourceLocation id = ResourceLocation.m_135820_(actor.entity());
            EntityType<?> type = id != null && ForgeRegistries.ENTITY_TYPES.containsKey(id)
                    ? ForgeRegistries.ENTITY_TYPES.getValue(id) : null;
            if (type != null) return type;
            com.nornelio.dmzsparking.DMZSparking.LOGGER.warn(
                    "[Story] the scene actor {} of {} names an entity this game does not have: {}",
                    actor.name(), event.id(), actor.entity());
            return null;
        }
        return actorType(event);
    }

    /** Spawns the waiting actor of a spawn point; returns its UUID, or null when nothing was stood. */
    public static UUID spawn(net.minecraft.server.level.ServerLevel level, StoryEvent event,
                             StageSession session, Stage.ActorSpawn at) {
        return spawn(level, event, session, at, typeFor(event, at));
    }

    public static UUID spawn(net.minecraft.server.level.ServerLevel level, StoryEvent event,
                             StageSession session, Stage.ActorSpawn at,
                             @javax.annotation.Nullable EntityType<?> type) {
        if (type == null) {
            com.nornelio.dmzsparking.DMZSparking.LOGGER.warn(
                    "[Story] {} has no quest-spawned enemy to wait on the stage.", event.id());
            return null;
        }
        // Checked before the entity is created, so a suspended spot creates nothing until its hold
        // runs out.
        if (onHold(level, at.pos(), type)) return null;
        Entity entity = type.m_20615_(level);
        if (entity == null) return null;
        Vec3 spot = ownSpot(level, at.pos(), Stand.of(event, type));
        // The entity has not joined the level yet, so returning leaves no trace in the level or in
        // STOOD.
        if (spot == null) return null; // no open spot: ownSpot has told the players
        entity.m_7678_(spot.f_82479_, groundedY(level, spot),
                spot.f_82481_, at.yaw(), 0f);
        entity.m_20256_(Vec3.f_82478_);
        entity.m_20331_(true);
        entity.m_20225_(true);
        if (entity instanceof Mob mob) {
            // no AI, never despawns, faces the planned way
            mob.m_21557_(true);
            mob.m_21530_();
            mob.m_5616_(at.yaw());
            mob.f_20883_ = at.yaw();
        }
        // Tags and the actor name are written before the join, as with the observers.
        tag(entity, event.id(), session == null ? null : session.sessionId(), true);
        if (!at.actor().isEmpty()) {
            entity.getPersistentData().m_128359_(ACTOR_TAG, at.actor());
        }
        boolean joined = level.m_7967_(entity);
        // Only a body the level accepted becomes the stage's figure, and only its UUID is
        // returned.
        if (joined) FIGURES.put(event.id(), entity.m_20148_());
        stood(level, event, at.actor(), entity, joined);
        placementLine(session == null ? "spawned idle" : "spawned", level, entity);
        return joined ? entity.m_20148_() : null;
    }

    /** Stands an idle waiting actor at the stage when none is there. */
    public static void ensureIdle(net.minecraft.server.level.ServerLevel level,
                                  StoryEvent event, Stage stage) {
        Stage.ActorSpawn at = stage.firstSpawn();
        // Without loaded entities nothing is known about who stands there.
        if (!entitiesLoaded(level, at.pos())) return;
        AABB around = AABB.m_165882_(at.pos(), 64, 80, 64);
        // Observers carry the waiting flag too and are left out, so a watching actor never stands
        // in for the waiting one.
        if (!level.m_6249_((Entity) null, around, e -> isWaiting(e) && !isObserver(e)
                && event.id().equals(stageOf(e))).isEmpty()) {
            return; // there is one standing
        }
        EntityType<?> type = typeFor(event, at);
        // A null type skips the hold check and goes on to spawn, which logs the missing enemy.
        if (type != null && restandHeld(level, event, at.actor(), type)) return;
        UUID fresh = spawn(level, event, null, at, type);
        if (fresh != null) {
            com.nornelio.dmzsparking.DMZSparking.LOGGER.info(
                    "[Story] the waiting actor of {} stands at the scene (entity {}) - idle, for whoever comes.",
                    event.id(), fresh);
        }
    }

    /** Keeps exactly one {@linkplain #OBSERVER_TAG observer} standing at every spawn of the
     *  stage whose scene actor neither waits nor fights. */
    public static void ensureObservers(net.minecraft.server.level.ServerLevel level,
                                       StoryEvent event, Stage stage) {
        for (Stage.ActorSpawn at : stage.actorSpawns()) {
            StoryEvent.SceneActor actor = at.actor().isEmpty()
                    ? null : event.actorNamed(at.actor());
            // Only spawns naming a scene actor whose role is neither WAITING nor COMBATANT get an
            // observer.
            if (actor == null || actor.role() == StoryEvent.ActorRole.WAITING
                    || actor.role() == StoryEvent.ActorRole.COMBATANT) continue;
            if (!entitiesLoaded(level, at.pos())) continue;
            List<Entity> standing = observers(level, event, at.actor(), at.pos());
            // Duplicates go at once; the first one stays.
            if (!standing.isEmpty()) {
                // Index 0 is kept; the order is whatever the level's search returned.
                for (int i = 1; i < standing.size(); i++) standing.get(i).m_146870_();
                if (standing.size() > 1) {
                    com.nornelio.dmzsparking.DMZSparking.LOGGER.info(
                            "[Story] {} duplicate {} removed at the scene of {} - one stays.",
                            standing.size() - 1, at.actor(), event.id());
                }
                continue;
            }
            EntityType<?> type = typeFor(event, at);
            if (type == null) continue;
            if (onHold(level, at.pos(), type)) continue;
            if (restandHeld(level, event, at.actor(), type)) continue;
            Entity entity = type.m_20615_(level);
            if (entity == null) continue;
            Vec3 spot = ownSpot(level, at.pos(), Stand.of(event, type));
            if (spot == null) continue;
            entity.m_7678_(spot.f_82479_, groundedY(level, spot), spot.f_82481_, at.yaw(), 0f);
            entity.m_20256_(Vec3.f_82478_);
            entity.m_20331_(true);
            entity.m_20225_(true);
            if (entity instanceof Mob mob) {
                mob.m_21557_(true);
                mob.m_21530_();
                mob.m_5616_(at.yaw());
                mob.f_20883_ = at.yaw();
            }
            // Tagged before joining the level.
            CompoundTag data = entity.getPersistentData();
            data.m_128359_(STAGE_TAG, event.id());
            data.m_128379_(WAITING_TAG, true);
            data.m_128379_(OBSERVER_TAG, true);
            data.m_128359_(ACTOR_TAG, at.actor());
            // Observers are recorded for the restand hold but never enter FIGURES and carry no
            // session tag.
            stood(level, event, at.actor(), entity, level.m_7967_(entity));
            com.nornelio.dmzsparking.DMZSparking.LOGGER.info(
                    "[Story] {} watches at the scene of {} (entity {}).",
                    at.actor(), event.id(), entity.m_20148_());
            placementLine("observing", level, entity);
        }
    }

    /** Whether the chunk of the spot is loaded and its entities are ticking. */
    static boolean entitiesLoaded(net.minecraft.server.level.ServerLevel level, Vec3 spot) {
        int x = Mth.m_14107_(spot.f_82479_), z = Mth.m_14107_(spot.f_82481_);
        // The shift turns block into chunk coordinates and rounds down: x = -1 gives chunk -1 and
        // x = -17 gives chunk -2, where dividing by 16 would give 0 and -1.
        return level.m_7726_().m_7131_(x >> 4, z >> 4) != null
                && level.m_143319_(ChunkPos.m_45589_(x >> 4, z >> 4));
    }

    /** The scene's {@linkplain #OBSERVER_TAG observer} of that actor near the spot, if any. */
    @javax.annotation.Nullable
    public static Entity observer(net.minecraft.server.level.ServerLevel level,
                                  StoryEvent event, String name, Vec3 spot) {
        List<Entity> standing = observers(level, event, name, spot);
        return standing.isEmpty() ? null : standing.get(0);
    }

    private static List<Entity> observers(net.minecraft.server.level.ServerLevel level,
                                          StoryEvent event, String name, Vec3 spot) {
        AABB around = AABB.m_165882_(spot, 64, 80, 64);
        return level.m_6249_((Entity) null, around,
                x -> isObserver(x) && event.id().equals(stageOf(x))
                        && name.equals(x.getPersistentData().m_128461_(ACTOR_TAG)));
    }

    public static boolean isObserver(Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_(OBSERVER_TAG);
    }

    /** Puts a reloaded figure back on the ground of its column, near the planned height when there is one. */
    public static void reground(net.minecraft.server.level.ServerLevel level, Entity entity,
                                @javax.annotation.Nullable Vec3 planned) {
        int x = Mth.m_14107_(entity.m_20185_()), z = Mth.m_14107_(entity.m_20189_());
        if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) return; // never loads a chunk for this
        int near = planned == null ? Integer.MIN_VALUE
                : com.nornelio.dmzsparking.story.CrashSite.groundNear(level, x, z,
                        Mth.m_14107_(planned.f_82480_));
        double y = (near == Integer.MIN_VALUE
                ? com.nornelio.dmzsparking.story.CrashSite.groundY(level, x, z) : near) + 1.0;
        // Moves only when the height differs by more than 0.01 blocks, so a figure already on its
        // ground is left where it is.
        if (Math.abs(y - entity.m_20186_()) > 0.01) {
            entity.m_6034_(entity.m_20185_(), y, entity.m_20189_());
        }
        entity.m_20256_(Vec3.f_82478_);
        placementLine("reloaded", level, entity);
    }

    /** Logs where a figure stands and what is around its feet and head. */
    static void placementLine(String when, net.minecraft.server.level.ServerLevel level,
                              Entity entity) {
        BlockPos feet = entity.m_20183_();
        com.nornelio.dmzsparking.DMZSparking.LOGGER.info(
                "[Story] actor {} {} at {} {} {} - below {}, at feet {}, over head {}, onGround {}, heightmap first air {}, open {}.",
                entity.m_6095_().m_20676_().getString(), when,
                String.format(java.util.Locale.ROOT, "%.2f", entity.m_20185_()),
                String.format(java.util.Locale.ROOT, "%.2f", entity.m_20186_()),
                String.format(java.util.Locale.ROOT, "%.2f", entity.m_20189_()),
                level.m_8055_(feet.m_7495_()).m_60734_(),
                level.m_8055_(feet).m_60734_(),
                level.m_8055_(feet.m_6630_(2)).m_60734_(),
                entity.m_20096_(),
                level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, feet.m_123341_(), feet.m_123343_()),
                WaitingActor.open(level, entity));
    }

    /** The feet height for a planned spot: one over the ground near the planned height,
     *  the spot itself when it already rests on a solid block, else over the column's ground. */
    public static double groundedY(ServerLevel level, Vec3 planned) {
        int x = Mth.m_14107_(planned.f_82479_), z = Mth.m_14107_(planned.f_82481_);
        // Without the chunk the planned height is kept, and the world is not read.
        if (level.m_7726_().m_7131_(x >> 4, z >> 4) == null) return planned.f_82480_;
        int near = CrashSite.groundNear(level, x, z, Mth.m_14107_(planned.f_82480_));
        if (near == Integer.MIN_VALUE) {
            BlockPos feet = BlockPos.m_274446_(planned);
            // With no ground near the plan, a spot already resting on a solid block with two free
            // blocks over it keeps its block height. A plan at y 65.7 over solid 64 gives 65.
            if (!free(level, feet.m_7495_()) && free(level, feet) && free(level, feet.m_7494_())) {
                return feet.m_123342_();
            }
        }
        // Otherwise one over the ground: ground 64 found near the plan gives feet at 65.0.
        return (near == Integer.MIN_VALUE ? CrashSite.groundY(level, x, z) : near) + 1.0;
    }

    /** Whether a standing figure's spot is open, with a roof counting against it. */
    public static boolean open(net.minecraft.server.level.ServerLevel level, Entity entity) {
        BlockPos feet = entity.m_20183_();
        // The ground is the block under the feet, and open sky is always demanded here, whatever
        // the scene says.
        return open(level, feet.m_123341_(), feet.m_123343_(), feet.m_123342_() - 1,
                new Stand(true, entity.m_6095_()));
    }

    static final long RESTAND_HOLD = 100L;
    static final long RESTAND_HOLD_MAX = 6000L;
    static final int REST_RISE = 2;
    static final int REST_REACH = 40;
    static final int NEAR_REACH = 24, NEAR_PLAYER = 64, NEAR_DROP = 8;

    /**
     * How long a figure is not stood again after vanishing that many times in a row:
     * nothing for none, then doubling from {@link #RESTAND_HOLD} up to {@link #RESTAND_HOLD_MAX}.
     */
    public static long restandHold(int vanishedInARow) {
        if (vanishedInARow <= 0) return 0L;
        // Vanishings in a row double the hold from 100 ticks: 1 gives 100, 2 gives 200, 3 gives
        // 400, and 7 gives 6400, which is cut to 6000. The shift is capped at 10 so a long streak
        // never shifts the long past its width; 100 << 10 is 102400, still cut to 6000.
        return Math.min(RESTAND_HOLD_MAX, RESTAND_HOLD << Math.min(vanishedInARow - 1, 10));
    }

    /** The last body stood for an actor of a stage, when, how many times in a row it
     *  vanished, and whether that has been logged already. */
    private record Stood(UUID id, long at, int vanished, boolean told) {}

    private static final Map<String, Stood> STOOD = new ConcurrentHashMap<>();

    private static String stoodKey(StoryEvent event, String name, EntityType<?> type) {
        // The name is empty for a spawn without a scene actor, so the waiting figure and each
        // named actor of one stage keep separate records.
        return event.id() + "|" + name + "|" + EntityType.m_20613_(type);
    }

    /** Whether this actor's last body vanished too recently to stand another one. */
    static boolean restandHeld(net.minecraft.server.level.ServerLevel level, StoryEvent event,
                               String name, EntityType<?> type) {
        String key = stoodKey(event, name, type);
        Stood last = STOOD.get(key);
        if (last == null) return false;
        Entity was = level.m_8791_(last.id());
        // A last body still found in the level that passes this check holds nothing back; only a
        // body that is gone starts the hold.
        if (was != null && was.m_6084_()) return false;
        long since = level.m_46467_() - last.at();
        // The hold is judged for the next vanishing, one more than the recorded streak. A first
        // vanishing holds the actor back 100 ticks (5 s), the next one in a row 200.
        long hold = restandHold(last.vanished() + 1);
        if (since >= hold) return false;
        // The warning goes out once per recorded stand: the told flag is set here, and the next
        // stood call writes a fresh record with it false.
        if (!last.told()) {
            STOOD.put(key, new Stood(last.id(), last.at(), last.vanished(), true));
            com.nornelio.dmzsparking.DMZSparking.LOGGER.warn(
                    "[Story] {} of {} (entity {}) vanished within {} tick(s) of being stood ({}) - "
                            + "not stood again for {} s ({} in a row).",
                    name.isEmpty() ? EntityType.m_20613_(type) : name,
                    event.id(), last.id(), since, was == null ? "not in the level" : was.m_146911_(),
                    hold / 20, last.vanished() + 1);
        }
        return true;
    }

    /** Records a body stood for this actor; a stand soon after the last one counts as one more vanishing in a row. */
    static void stood(net.minecraft.server.level.ServerLevel level, StoryEvent event,
                      String name, Entity entity, boolean joined) {
        String key = stoodKey(event, name, entity.m_6095_());
        Stood last = STOOD.get(key);
        // A stand within the hold plus 40 ticks of the previous one counts as one more vanishing
        // in a row; a later stand resets the streak to 0. With a streak of 0 the window is 100 +
        // 40 = 140 ticks.
        boolean quick = last != null
                && level.m_46467_() - last.at() < restandHold(last.vanished() + 1) + 40L;
        // Recorded whether or not the join succeeded, so a body refused at the join also adds to
        // the streak and delays the next attempt.
        STOOD.put(key, new Stood(entity.m_20148_(), level.m_46467_(),
                quick ? last.vanished() + 1 : 0, false));
        if (!joined) {
            com.nornelio.dmzsparking.DMZSparking.LOGGER.warn(
                    "[Story] {} of {} was refused by a join guard at {} - he is not there.",
                    name.isEmpty() ? EntityType.m_20613_(entity.m_6095_()) : name,
                    event.id(), entity.m_20183_().m_123344_());
        }
    }

    /** Whether the chunk of the column is loaded, without loading it. */
    static boolean loaded(net.minecraft.server.level.ServerLevel level, int x, int z) {
        return level.m_7726_().m_7131_(x >> 4, z >> 4) != null;
    }

    /** Whether the body's blocks from the spot upwards are all loaded and passable. */
    public static boolean bodyFree(ServerLevel level, Vec3 spot, Stand stand) {
        int x = Mth.m_14107_(spot.f_82479_), y = Mth.m_14107_(spot.f_82480_), z = Mth.m_14107_(spot.f_82481_);
        int r = stand.footprintRadius(), h = stand.headroom();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (!loaded(level, x + dx, z + dz)) return false;
                for (int dy = 0; dy < h; dy++) {
                    if (!free(level, new BlockPos(x + dx, y + dy, z + dz))) return false;
                }
            }
        }
        return true;
    }

    private static final int STAND_TOLERANCE = 3;
    static final int HEADROOM = 3;
    static final int OPEN_HALF = 2;
    static final int STAND_REACH = 8, STAND_REACH_FAR = 16;

    /** The share of the columns around a spot that must be level and free. */
    static final double OPEN_SHARE = 0.8;

    /** Added to a body's width and height before rounding to blocks. */
    static final double HITBOX_MARGIN = 0.5;

    /** The feet height a body rests at over a spot, and why it does not fit (empty when it does). */
    public record Rest(int feet, String why) {
        public boolean fits() { return why.isEmpty(); }
    }

    public static Rest restAt(net.minecraft.server.level.ServerLevel level, Vec3 spot, Stand stand) {
        int x = Mth.m_14107_(spot.f_82479_), z = Mth.m_14107_(spot.f_82481_);
        int plane = Mth.m_14107_(spot.f_82480_);
        int r = stand.footprintRadius();
        int headroom = stand.headroom();
        // For a plan at y 64 the columns are read from 66 down to 26, or down to the level's
        // bottom when that is higher.
        int top = plane + 2, bottom = Math.max(level.m_141937_(), top - REST_REACH);
        int feet = Integer.MIN_VALUE;
        // The feet rest on the highest solid block under any column of the footprint.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (!loaded(level, x + dx, z + dz)) {
                    return new Rest(plane, "the ground at " + (x + dx) + " " + (z + dz)
                            + " is not loaded - read only where the world is there");
                }
                for (int y = top; y >= bottom; y--) {
                    if (!free(level, new BlockPos(x + dx, y, z + dz))) {
                        // The highest ground over all footprint columns decides, so the body never
                        // sinks into a higher neighbour column.
                        feet = Math.max(feet, y + 1);
                        break;
                    }
                }
            }
        }
        if (feet == Integer.MIN_VALUE) {
            return new Rest(plane, "no ground under the body between y " + top + " and " + bottom);
        }
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int y = 0; y < headroom; y++) {
                    BlockPos at = new BlockPos(x + dx, feet + y, z + dz);
                    if (!free(level, at)) {
                        return new Rest(feet, "the body resting at y " + feet
                                + " is not free at " + at.m_123341_() + " " + at.m_123342_()
                                + " " + at.m_123343_() + " ("
                                + level.m_8055_(at).m_60734_().m_49954_().getString()
                                + ", " + (2 * r + 1) + "x" + (2 * r + 1)
                                + " columns, " + headroom + " blocks high)");
                    }
                }
                int sky = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz);
                // With open sky asked, the heightmap may reach at most one block over the feet.
                // Feet at 65 pass with the first free block at 66 and fail with it at 67.
                if (stand.openSky() && sky > feet + 1) {
                    return new Rest(feet, "something roofs the body over "
                            + (x + dx) + " " + (z + dz) + " (first free block by the heightmap at y "
                            + sky + ", the feet at " + feet + ")");
                }
            }
        }
        return new Rest(feet, "");
    }

    /** The resting feet height over the given column tops, or {@code Integer.MIN_VALUE} without ground in reach. */
    public static int restingFeet(int[] tops, int plane) {
        int feet = Integer.MIN_VALUE;
        int top = plane + 2;
        for (int t : tops) {
            // Tops over plan + 2 or more than REST_REACH under it are out of reach. For plan 64,
            // tops 63 and 64 give feet 65.
            if (t == Integer.MIN_VALUE || t > top || t < top - REST_REACH) continue;
            feet = Math.max(feet, t + 1);
        }
        return feet;
    }

    /** {@link #restingFeet}, with the cause when the body does not rest. */
    public static String restingWhy(int[] tops, int plane) {
        int feet = restingFeet(tops, plane);
        if (feet == Integer.MIN_VALUE) return "no ground under the body";
        for (int t : tops) {
            // Only a top ignored above the reach can reach the feet. Tops {64, 70} at plan 64 give
            // feet 65, and 70 is reported.
            if (t != Integer.MIN_VALUE && t >= feet) return "a column reaches into the body at y " + t;
        }
        return "";
    }

    /** The world as the placement reads it: the level ({@link #world}) or a model for {@link #placementCheck}. */
    public interface Ground {
        boolean loaded(int x, int z);
        int groundNear(int x, int z, int reference);
        boolean free(int x, int y, int z);
        boolean wet(int x, int y, int z);
        int sky(int x, int z);
        String block(int x, int y, int z);
    }

    /**
     * Built once for the 16-block search radius and walked nearest first by every search.
     */
    private static final int[][] REACH_OFFSETS = reachOffsets(STAND_REACH_FAR);

    /** The column offsets within the reach, nearest first. */
    public static int[][] reachOffsets(int reach) {
        java.util.List<int[]> all = new java.util.ArrayList<>();
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                if (dx * dx + dz * dz <= reach * reach) all.add(new int[]{dx, dz});
            }
        }
        // List.sort is stable, so offsets at equal distance keep their dx-then-dz order. The first
        // offset is always {0, 0}, the center itself.
        all.sort((first, second) -> Integer.compare(first[0] * first[0] + first[1] * first[1],
                second[0] * second[0] + second[1] * second[1]));
        return all.toArray(new int[0][]);
    }

    /** Free: air or a block without collision. */
    static boolean free(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_60795_() || state.m_60812_(level, pos).m_83281_();
    }

    public static boolean open(net.minecraft.server.level.ServerLevel level, int x, int z, int ground, Stand stand) {
        return openWhy(level, x, z, ground, stand).isEmpty();
    }

    /** Why the spot over that ground is not open, or an empty string when it is. */
    public static String openWhy(net.minecraft.server.level.ServerLevel level,
                                 int x, int z, int ground, Stand stand) {
        return openWhy(world(level), x, z, ground, stand);
    }

    static Ground world(net.minecraft.server.level.ServerLevel level) {
        return new Ground() {
            public boolean loaded(int x, int z) { return WaitingActor.loaded(level, x, z); }
            public int groundNear(int x, int z, int reference) {
                return com.nornelio.dmzsparking.story.CrashSite.groundNear(level, x, z, reference);
            }
            public boolean free(int x, int y, int z) {
                return WaitingActor.free(level, new BlockPos(x, y, z));
            }
            public boolean wet(int x, int y, int z) {
                return !level.m_6425_(new BlockPos(x, y, z)).m_76178_();
            }
            public int sky(int x, int z) {
                return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            }
            public String block(int x, int y, int z) {
                return level.m_8055_(new BlockPos(x, y, z)).m_60734_().m_49954_().getString();
            }
        };
    }

    public static String openWhy(Ground w, int x, int z,
                                 int ground, Stand stand) {
        int r = stand.footprintRadius();
        int headroom = stand.headroom();
        // The footprint: loaded, level, dry and free over the whole height, unroofed if asked.
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (!w.loaded(x + dx, z + dz)) return "the ground at " + (x + dx)
                        + " " + (z + dz) + " is not loaded - read only where the world is there, "
                        + "never through a blocking load";
                // The center column uses the ground it was given; every other column is read near
                // that height and may differ from it by at most one block.
                int g = dx == 0 && dz == 0 ? ground
                        : w.groundNear(x + dx, z + dz, ground);
                if (g == Integer.MIN_VALUE) return "the ground under the body is not level at "
                        + (x + dx) + " " + (z + dz) + " (no ground near)";
                if (Math.abs(g - ground) > 1) return "the ground under the body is not level at "
                        + (x + dx) + " " + (z + dz) + " (y " + g + " against " + ground + ")";
                // The headroom is measured from the center's ground for every column, not from
                // each column's own ground. Water in it counts as blocked.
                for (int y = 1; y <= headroom; y++) {
                    if (!w.free(x + dx, ground + y, z + dz) || w.wet(x + dx, ground + y, z + dz)) {
                        return "the body is not free at " + (x + dx) + " " + (ground + y) + " "
                                + (z + dz) + " (" + w.block(x + dx, ground + y, z + dz)
                                + ", " + headroom + " dry blocks needed)";
                    }
                }
                // The roof rule here allows the heightmap up to two blocks over each column's
                // ground.
                if (stand.openSky() && w.sky(x + dx, z + dz) > g + 2) {
                    return "something roofs the spot over " + (x + dx) + " " + (z + dz)
                            + " (first free block by the heightmap at y "
                            + w.sky(x + dx, z + dz) + ", the ground at " + g + ")";
                }
            }
        }
        // The surroundings: enough columns level with the ground and two blocks free over it.
        int half = Math.max(2, r + 1), ok = 0, columns = (2 * half + 1) * (2 * half + 1);
        // Unloaded columns around the footprint do not reject the spot; they only count as not
        // open.
        for (int dx = -half; dx <= half; dx++) {
            for (int dz = -half; dz <= half; dz++) {
                if (!w.loaded(x + dx, z + dz)) continue;
                int g = w.groundNear(x + dx, z + dz, ground);
                if (g == Integer.MIN_VALUE || Math.abs(g - ground) > 1) continue;
                if (w.free(x + dx, g + 1, z + dz) && w.free(x + dx, g + 2, z + dz)) ok++;
            }
        }
        // Worked: a body of radius 0 or 1 reads 5x5 = 25 columns and needs ceil(20.0) = 20. A body
        // of radius 2 reads 7x7 = 49 and needs ceil(39.2) = 40. The footprint columns are counted
        // among them.
        int needed = (int) Math.ceil(columns * OPEN_SHARE);
        return ok >= needed ? "" : "the ground around is not open: " + ok + " of " + columns
                + " columns in the " + (2 * half + 1) + "x" + (2 * half + 1)
                + " are level and free, " + needed + " needed";
    }

    /** What a spot must give a figure: open sky or not, and room for the body of its type. */
    public record Stand(boolean openSky, @Nullable EntityType<?> type) {

        public static Stand of(StoryEvent event, @Nullable EntityType<?> type) {
            // Open sky is demanded unless the event is a SHARED_SCENE whose scene says otherwise;
            // a null event demands it too.
            return new Stand(event == null || event.kind() != StoryEvent.Kind.SHARED_SCENE
                    || event.scene().openSky(), type);
        }

        /** The blocks the body reaches out from its center column. */
        public static int footprintRadius(double width) {
            // Width 0.6 gives ceil(0.55) - 1 = 0, a single column. Width 2.0 gives ceil(1.25) - 1
            // = 1, a 3x3 footprint. Width 3.6 gives ceil(2.05) - 1 = 2, a 5x5 footprint.
            return Math.max(0, (int) Math.ceil((width + HITBOX_MARGIN) / 2.0) - 1);
        }

        /** The free blocks the body needs over the ground. */
        public static int headroom(double height) {
            // Never less than 3: height 1.8 gives ceil(2.3) = 3, and height 2.9 gives ceil(3.4) =
            // 4.
            return Math.max(3, (int) Math.ceil(height + HITBOX_MARGIN));
        }

        int footprintRadius() {
            // Without a type the body is taken as one column, three blocks high.
            return type == null ? 0 : footprintRadius(type.m_20678_());
        }

        int headroom() {
            return type == null ? 3 : headroom(type.m_20679_());
        }
    }

    /** The nearest open spot to the plan, the plan itself when its chunk is not loaded, or
     *  {@code null} when there is none: then the spot is suspended for {@link #SUSPEND_TICKS}. */
    public static Vec3 standable(net.minecraft.server.level.ServerLevel level, Vec3 planned, Stand stand) {
        int cx = Mth.m_14107_(planned.f_82479_);
        int cz = Mth.m_14107_(planned.f_82481_);
        // An unloaded plan is returned untouched and never suspended, so no chunk is loaded for
        // the search.
        if (!loaded(level, cx, cz)) return planned;
        int plane = Mth.m_14107_(planned.f_82480_);
        // No hold is consulted here: the search always runs. spawn and ensureObservers ask onHold
        // before calling.
        String key = holdKey(level, planned, stand.type());
        int[] found = search(world(level), cx, cz, plane, stand);
        if (found != null) {
            int x = found[0];
            int ground = found[1];
            int z = found[2];
            if (SUSPENDED.remove(key) != null) {
                com.nornelio.dmzsparking.DMZSparking.LOGGER.info(
                        "[Story] the spot {} {} {} has an open place for {} again - SPAWN SUSPENDED is over.",
                        cx, plane, cz, stand.type() == null ? "the figure" : stand.type().m_20676_().getString());
            }
            boolean here = x == cx && z == cz;
            // Logged only when the figure is moved somewhere else than last time.
            if (!here && !(x + " " + z).equals(MOVED.put(key, x + " " + z))) {
                com.nornelio.dmzsparking.DMZSparking.LOGGER.info(
                        "[Story] the spot {} {} {} is not open (a gap, a wall, a roof or water) - "
                                + "{} stands {} blocks off at {} {} {} instead.",
                        cx, plane, cz, stand.type() == null ? "the figure"
                                : stand.type().m_20676_().getString(),
                        java.lang.String.format(java.util.Locale.ROOT, "%.1f",
                                java.lang.Math.sqrt((x - cx) * (double) (x - cx)
                                        + (z - cz) * (double) (z - cz))),
                        x, ground + 1, z);
            }
            // A found spot stands on the middle of its block, one over the ground.
            return here ? planned : new Vec3(x + 0.5, ground + 1.0, z + 0.5);
        }
        // Every failure renews the deadline to now + 1200 ticks (60 s). Expired entries stay in
        // the map, so only the first failure for a key warns; later ones log at debug until a spot
        // is found or the holds are cleared.
        if (SUSPENDED.put(key, level.m_46467_() + SUSPEND_TICKS) == null) {
            com.nornelio.dmzsparking.DMZSparking.LOGGER.warn(
                    "[Story] SPAWN SUSPENDED: no open spot within {} blocks of {} {} {} for {} - "
                            + "nobody is put under an arch or into a gap; searched again every {} seconds.",
                    STAND_REACH_FAR, cx, plane, cz,
                    stand.type() == null ? "a figure" : stand.type().m_20676_().getString(),
                    SUSPEND_TICKS / 20);
        } else {
            com.nornelio.dmzsparking.DMZSparking.LOGGER.debug(
                    "[Story] still no open spot near {} {} {} for {}.",
                    cx, plane, cz, stand.type() == null ? "a figure" : stand.type().m_20676_().getString());
        }
        return null;
    }

    /** Spots without an open place: key → game time until which they are not searched again. */
    private static final Map<String, Long> SUSPENDED = new ConcurrentHashMap<>();

    /** Where a figure was last moved off its plan, so that each move is logged once. */
    private static final Map<String, String> MOVED = new ConcurrentHashMap<>();

    static final long SUSPEND_TICKS = 1200L;

    private static String holdKey(net.minecraft.server.level.ServerLevel level, Vec3 planned, @Nullable EntityType<?> type) {
        // The key is dimension|x|y|z|type with the block coordinates of the plan, and "-" when
        // there is no type.
        return level.m_46472_().m_135782_() + "|" + Mth.m_14107_(planned.f_82479_) + "|"
                + Mth.m_14107_(planned.f_82480_) + "|" + Mth.m_14107_(planned.f_82481_) + "|"
                + (type == null ? "-" : EntityType.m_20613_(type));
    }

    /** Whether the planned spot is suspended for that figure. */
    public static boolean onHold(net.minecraft.server.level.ServerLevel level, Vec3 planned,
                                 net.minecraft.world.entity.EntityType<?> type) {
        Long until = SUSPENDED.get(holdKey(level, planned, type));
        // An expired entry stays in the map but no longer holds.
        return until != null && level.m_46467_() < until;
    }

    /** The name of a figure whose spot within the radius is suspended, if any. */
    @javax.annotation.Nullable
    public static String heldNear(net.minecraft.server.level.ServerLevel level, Vec3 at, double radius) {
        String world = level.m_46472_().m_135782_() + "|";
        for (Map.Entry<String, Long> hold : SUSPENDED.entrySet()) {
            // Fields are read from the end of the key: x fourth from last, z second from last, the
            // type last. The y is not used, so distance is horizontal only.
            String[] key = hold.getKey().split("\\|");
            if (!hold.getKey().startsWith(world) || key.length < 5
                    || level.m_46467_() >= hold.getValue()) continue;
            try {
                double dx = Integer.parseInt(key[key.length - 4]) - at.f_82479_;
                double dz = Integer.parseInt(key[key.length - 2]) - at.f_82481_;
                var type = "-".equals(key[key.length - 1]) ? null
                        : EntityType.m_20632_(key[key.length - 1]).orElse(null);
                if (dx * dx + dz * dz > radius * radius) continue;
                return type == null ? "The figure" : type.m_20676_().getString();
            } catch (NumberFormatException ignored) {
                // a key that does not parse: skipped
            }
        }
        return null;
    }

    /**
     * MOVED and FIGURES are kept.
     */
    public static void clearHolds() { SUSPENDED.clear(); HELD.clear(); TRIES.clear(); STOOD.clear(); }

    /** The first open spot around the center, nearest first: {x, ground, z}, or {@code null}. */
    static int[] search(Ground w, int cx, int cz, int plane, Stand stand) {
        for (int[] offset : REACH_OFFSETS) {
            int x = cx + offset[0], z = cz + offset[1];
            if (!w.loaded(x, z)) continue;
            int ground = w.groundNear(x, z, plane);
            // Example with plan 65: ground from 61 to 67 is accepted, keeping the feet within
            // three blocks of the plan. Reading again from just over the ground found must find
            // that same ground.
            if (ground != Integer.MIN_VALUE && Math.abs(ground + 1 - plane) <= STAND_TOLERANCE
                    && w.groundNear(x, z, ground + 1) == ground && openWhy(w, x, z, ground, stand).isEmpty()) {
                return new int[]{x, ground, z};
            }
        }
        return null;
    }

    private static final int[][] NEAR_OFFSETS = reachOffsets(NEAR_REACH);

    /** The fallback steps, as the fourth value of a found spot. */
    static final int NEAR_OPEN = 1;
    static final int PLAYER_GROUND = 2;
    static final int NEAR_SURFACE = 3;
    static final int PLAN_SURFACE = 4;
    static final int PLAYER_COVERED = 5;

    /** The nearest open column top by the heightmap between the two heights: {x, top, z}, or {@code null}. */
    static int[] surface(Ground w, int cx, int cz, int minTop, int maxTop, Stand stand) {
        for (int[] offset : NEAR_OFFSETS) {
            int x = cx + offset[0], z = cz + offset[1];
            if (!w.loaded(x, z)) continue;
            int top = w.sky(x, z) - 1;
            // The top is one under the heightmap's first free block. It must lie between minTop
            // and maxTop and be confirmed by groundNear from just over it.
            if (top <= maxTop && top >= minTop && w.groundNear(x, z, top + 1) == top
                    && openWhy(w, x, z, top, stand).isEmpty()) {
                return new int[]{x, top, z};
            }
        }
        return null;
    }

    /** A spot near a player: {x, ground, z, step}, or {@code null}. */
    static int[] nearPlayer(Ground w, int px, int feet, int pz, Stand stand) {
        // The player stands when the block under his feet is solid and dry; otherwise his ground
        // is looked for near his feet.
        boolean standing = !w.free(px, feet - 1, pz) && !w.wet(px, feet - 1, pz);
        int under = standing ? feet - 1 : w.groundNear(px, pz, feet);
        if (under != Integer.MIN_VALUE) {
            int[] open = search(w, px, pz, under + 1, stand);
            if (open != null) return new int[]{open[0], open[1], open[2], NEAR_OPEN};
            // Step 2, the player's own column, needs the body dry there and, when open sky is
            // asked, no heightmap over feet + 1.
            if (standing && bodyDry(w, px, feet, pz, stand) && (!stand.openSky() || w.sky(px, pz) <= feet + 1)) {
                return new int[]{px, under, pz, PLAYER_GROUND};
            }
        }
        // A standing player's surface may lie at most NEAR_DROP (8) blocks under his ground and
        // never over his feet. A player in the air takes any surface below his feet.
        int[] top = surface(w, px, pz, standing ? under - NEAR_DROP : Integer.MIN_VALUE, feet, stand);
        if (top != null) return new int[]{top[0], top[1], top[2], NEAR_SURFACE};
        // Step 5 ignores open sky: a player under a roof with nothing open near him still gets the
        // figure on his own ground.
        return standing && bodyDry(w, px, feet, pz, stand) ? new int[]{px, under, pz, PLAYER_COVERED} : null;
    }

    /** Whether the body's blocks from the feet upwards are loaded, free and dry. */
    static boolean bodyDry(Ground w, int x, int feet, int z, Stand stand) {
        // The check starts at the feet themselves (dy 0), where openWhy starts one over the
        // ground; callers pass ground + 1 as the feet.
        int r = stand.footprintRadius(), h = stand.headroom();
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (!w.loaded(x + dx, z + dz)) return false;
                for (int dy = 0; dy < h; dy++) {
                    if (!w.free(x + dx, feet + dy, z + dz) || w.wet(x + dx, feet + dy, z + dz)) return false;
                }
            }
        }
        return true;
    }

    /** When the plan has no open spot: a spot near the nearest player, else an open surface
     *  near the plan, no farther from the plan than allowed; {@code null} when there is none. */
    static Vec3 fallback(ServerLevel level, Vec3 planned, Stand stand, double maxFromPlan) {
        Ground w = world(level);
        int cx = Mth.m_14107_(planned.f_82479_);
        int cz = Mth.m_14107_(planned.f_82481_);
        Player player = level.m_5788_(planned.f_82479_, planned.f_82480_, planned.f_82481_, NEAR_PLAYER,
                EntitySelector.f_20408_);
        int[] at = player == null ? null
                : nearPlayer(w, player.m_146903_(), player.m_146904_(), player.m_146907_(), stand);
        // A player spot farther from the plan than allowed, measured horizontally, is dropped for
        // an open surface near the plan that lies no higher than the plan.
        if (at == null || Math.hypot(at[0] - cx, at[2] - cz) > maxFromPlan) {
            int[] top = surface(w, cx, cz, Integer.MIN_VALUE, Mth.m_14107_(planned.f_82480_), stand);
            at = top == null ? null : new int[]{top[0], top[1], top[2], PLAN_SURFACE};
        }
        // Checked again because the plan surface can lie too far as well. Double.MAX_VALUE means
        // no limit.
        if (at != null && !(Math.hypot(at[0] - cx, at[2] - cz) > maxFromPlan)) {
            Vec3 spot = new Vec3(at[0] + 0.5, at[1] + 1.0, at[2] + 0.5);
            String key = holdKey(level, planned, stand.type());
            // Logged once per new spot, through the same MOVED memory as standable.
            if (!(at[0] + " " + at[1] + " " + at[2]).equals(MOVED.put(key, at[0] + " " + at[1] + " " + at[2]))) {
                BlockPos feet = new BlockPos(at[0], at[1] + 1, at[2]);
                String rule = at[3] != PLAYER_GROUND && at[3] != PLAYER_COVERED
                        ? "open " + openWhy(w, at[0], at[2], at[1], stand).isEmpty()
                        : "body " + (2 * stand.footprintRadius() + 1) + "x" + stand.headroom()
                                + " dry on the player's ground: " + bodyDry(w, at[0], at[1] + 1, at[2], stand);
                DMZSparking.LOGGER.warn(
                        "[Story] no open spot within {} blocks of the plan {} {} {} for {} - fallback step {} ({}): "
                                + "spot {} {} {}, below {}, at feet {}, over head {}, target y {}, player {} onGround {}, rule {}.",
                        STAND_REACH_FAR, cx, Mth.m_14107_(planned.f_82480_), cz,
                        stand.type() == null ? "a figure" : stand.type().m_20676_().getString(), at[3],
                        at[3] == NEAR_OPEN ? "open near the player"
                                : at[3] == PLAYER_GROUND ? "where the player stands"
                                : at[3] == NEAR_SURFACE ? "open surface near the player"
                                : at[3] == PLAN_SURFACE ? "open surface near the plan"
                                : "where the player stands, under a roof - nothing open near him",
                        at[0], at[1] + 1, at[2], level.m_8055_(feet.m_7495_()).m_60734_(),
                        level.m_8055_(feet).m_60734_(), level.m_8055_(feet.m_6630_(stand.headroom() - 1)).m_60734_(),
                        groundedY(level, spot), player == null ? "none" : player.m_36316_().getName(),
                        player != null && player.m_20096_(), rule);
            }
            return spot;
        }
        return null;
    }

    /** The fallback spots of suspended plans, by hold key. */
    private static final Map<String, Vec3> HELD = new ConcurrentHashMap<>();
    static final int SUSPEND_TRIES = 2;
    static final double OWN_REACH = 28.0;

    /** For a figure that exists already: the open spot, else a fallback anywhere, else the plan as it is. */
    public static Vec3 standableOrPlan(ServerLevel level, Vec3 planned, Stand stand) {
        String key = holdKey(level, planned, stand.type());
        Vec3 held = HELD.get(key);
        // During a hold the remembered fallback is reused without a new search.
        if (held != null && onHold(level, planned, stand.type())) return held;
        // A failure here suspends the key, so for the next 1200 ticks a standing figure gets the
        // held fallback.
        Vec3 spot = standable(level, planned, stand);
        if (spot != null) {
            HELD.remove(key);
            return spot;
        }
        Vec3 near = fallback(level, planned, stand, Double.MAX_VALUE);
        if (near != null) {
            HELD.put(key, near);
            return near;
        }
        int cx = Mth.m_14107_(planned.f_82479_);
        int cz = Mth.m_14107_(planned.f_82481_);
        if (!"plan".equals(MOVED.put(key, "plan"))) {
            DMZSparking.LOGGER.warn(
                    "[Story] a figure that exists already stands on the plan {} {} {} as it is - "
                            + "no open ground near the plan or any player.",
                    cx, Mth.m_14107_(planned.f_82480_), cz);
        }
        // Never null: a figure that exists always gets a place, at worst its plan unchanged.
        return planned;
    }

    /** Failed searches in a row per hold key. */
    private static final Map<String, Integer> TRIES = new ConcurrentHashMap<>();

    /** The spot for a new figure: the open spot, else after {@link #SUSPEND_TRIES} failed tries a
     *  fallback within {@link #OWN_REACH}; nearby players are told. */
    static Vec3 ownSpot(ServerLevel level, Vec3 planned, Stand stand) {
        Vec3 spot = standable(level, planned, stand);
        String key = holdKey(level, planned, stand.type());
        if (spot != null) {
            TRIES.remove(key);
            return spot;
        }
        // Counts failures per key; only a found spot clears it.
        int tries = TRIES.merge(key, 1, Integer::sum);
        Component name = stand.type() == null ? Component.m_237113_("The figure") : stand.type().m_20676_();
        // The first failure only tells the players and returns null. Since standable has now
        // suspended the spot, spawn and ensureObservers try again only after the 1200-tick hold,
        // and that second try takes the fallback within 28 blocks.
        if (tries < SUSPEND_TRIES) {
            if (tries == 1) {
                tell(level, planned, Component.m_237110_("message.dmzsparking.story.figure_no_ground", name));
            }
            return null;
        }
        Vec3 near = fallback(level, planned, stand, OWN_REACH);
        if (near != null) {
            tell(level, planned, Component.m_237110_("message.dmzsparking.story.figure_near_you", name));
        } else if (tries == SUSPEND_TRIES) {
            tell(level, planned, Component.m_237110_("message.dmzsparking.story.figure_no_ground_anywhere", name));
        }
        return near;
    }

    /** A made-up world for {@link #placementCheck}. Each column is
     *  {ground top, water top, ceiling bottom, ceiling top}, {@code Integer.MIN_VALUE} where absent. */
    private record Model(BiFunction<Integer, Integer, int[]> column, BiPredicate<Integer, Integer> chunkLoaded)
            implements Ground {
        static final int NONE = Integer.MIN_VALUE;

        boolean solid(int x, int y, int z) {
            int[] col = column.apply(x, z);
            // Solid is the ground and everything under it, or the ceiling slab from its bottom to
            // its top.
            return y <= col[0] || col[2] != Integer.MIN_VALUE && y >= col[2] && y <= col[3];
        }

        @Override
        public boolean loaded(int x, int z) {
            return chunkLoaded.test(x >> 4, z >> 4);
        }

        @Override
        public int groundNear(int x, int z, int reference) {
            int y = reference + 3;
            // A reference already inside solid yields no ground. The scan runs from reference + 3
            // down 40 blocks, exclusive: reference 64 reads 67 down to 28.
            if (solid(x, y, z)) return Integer.MIN_VALUE;
            int floor = y - 40;
            for (; y > floor; y--) {
                if (solid(x, y, z)) return y;
            }
            return Integer.MIN_VALUE;
        }

        @Override
        public boolean free(int x, int y, int z) {
            return !solid(x, y, z);
        }

        @Override
        public boolean wet(int x, int y, int z) {
            return !solid(x, y, z) && y <= column.apply(x, z)[1];
        }

        @Override
        public int sky(int x, int z) {
            int[] col = column.apply(x, z);
            // The water top counts, so a lake's surface, not its floor, is its top. Absent values
            // lose in max, being Integer.MIN_VALUE.
            return Math.max(col[0], Math.max(col[1], col[3])) + 1;
        }

        @Override
        public String block(int x, int y, int z) {
            return solid(x, y, z) ? "stone" : wet(x, y, z) ? "water" : "air";
        }
    }

    /** Runs the placement rules over made-up worlds; returns what came out wrong. */
    public static List<String> placementCheck() {
        List<String> wrong = new ArrayList<>();
        int N = Integer.MIN_VALUE;
        Stand out = new Stand(true, null);
        Stand in = new Stand(false, null);
        BiPredicate<Integer, Integer> all = (cx, cz) -> true;
        Model flat = new Model((x, z) -> new int[]{64, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE}, all);
        expect(wrong, "middle", search(flat, 0, 0, 65, out), 0, 64, 0);
        Model cliff = new Model((x, z) -> new int[]{x >= 0 ? 90 : 64, Integer.MIN_VALUE, Integer.MIN_VALUE,
                Integer.MIN_VALUE}, all);
        expect(wrong, "cliff top", search(cliff, 2, 0, 91, out), 2, 90, 0);
        int[] foot = search(cliff, -1, 0, 65, out);
        // From x = -1 the 5x5 surroundings reach x = 0 and 1, where ground 90 reads as no ground
        // near 64: 15 of 25 columns, under 20. From x = -2 only x = 0 is off, 20 of 25, so the
        // foot spot lies at x <= -2.
        if (foot == null || foot[1] != 64 || foot[0] > -2) {
            wrong.add("cliff foot: " + Arrays.toString(foot) + ", expected ground 64 at x <= -2");
        }
        Model plateau = new Model((x, z) -> new int[]{Math.abs(x) <= 6 && Math.abs(z) <= 6 ? 120 : 64,
                Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE}, all);
        int[] below = search(plateau, 0, 0, 65, out);
        if (below == null || below[1] != 64 || Math.abs(below[0]) <= 6 && Math.abs(below[2]) <= 6) {
            wrong.add("plateau from below: " + Arrays.toString(below) + ", expected ground 64 beside it");
        }
        expectStep(wrong, "plateau, player on top", nearPlayer(plateau, 0, 121, 0, out), 1, 120);
        Model lake = new Model((x, z) -> Math.abs(x) <= 20 && Math.abs(z) <= 20
                ? new int[]{50, 62, Integer.MIN_VALUE, Integer.MIN_VALUE}
                : new int[]{63, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE}, all);
        if (openWhy(lake, 0, 0, 50, out).isEmpty() || openWhy(lake, 0, 0, 50, in).isEmpty()) {
            wrong.add("water: the lake floor counts as open");
        }
        if (search(lake, 0, 0, 63, out) != null) {
            wrong.add("water: a spot in the lake");
        }
        int[] shore = expectStep(wrong, "water, player flying over it", nearPlayer(lake, 0, 70, 0, out), 3, 63);
        if (shore != null && lake.wet(shore[0], shore[1] + 1, shore[2])) {
            wrong.add("water: the shore spot is wet");
        }
        Model lava = new Model((x, z) -> new int[]{30, 33, Integer.MIN_VALUE, Integer.MIN_VALUE}, all);
        if (openWhy(lava, 0, 0, 30, out).isEmpty() || nearPlayer(lava, 0, 40, 0, out) != null) {
            wrong.add("lava: a spot in a lava lake");
        }
        Model pillar = new Model((x, z) -> x == 0 && z == 0
                ? new int[]{70, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE}
                : new int[]{50, 62, Integer.MIN_VALUE, Integer.MIN_VALUE}, all);
        expectStep(wrong, "pillar in water, player on it", nearPlayer(pillar, 0, 71, 0, out), 2, 70);
        Model cave = new Model((x, z) -> Math.abs(x) <= 30 && Math.abs(z) <= 30
                ? new int[]{40, Integer.MIN_VALUE, 46, 80}
                : new int[]{80, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE}, all);
        if (search(cave, 0, 0, 41, out) != null) {
            wrong.add("cave: an outdoor figure put under the ceiling");
        }
        // Inside the cave the heightmap is at 81, so no spot near the player is open and no
        // surface lies under his feet; only step 5 on his ground at 40 is left.
        expectStep(wrong, "cave, player inside: beside him, never on the surface over him",
                nearPlayer(cave, 0, 41, 0, out), 5, 40);
        expectStep(wrong, "water, player flying high over it", nearPlayer(lake, 0, 100, 0, out), 3, 63);
        Model tower = new Model((x, z) -> Math.abs(x) <= 5 && Math.abs(z) <= 5
                ? new int[]{100, Integer.MIN_VALUE, 104, 105}
                : new int[]{30, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE}, all);
        expectStep(wrong, "tower room, player inside", nearPlayer(tower, 0, 101, 0, out), 5, 100);
        expect(wrong, "cave, indoor figure", search(cave, 0, 0, 41, in), 0, 40, 0);
        Model low = new Model((x, z) -> new int[]{40, Integer.MIN_VALUE, 44, 60}, all);
        if (search(low, 0, 0, 40, in) != null) {
            wrong.add("low ceiling: a spot groundedY would put on the roof");
        }
        Model edge = new Model((x, z) -> new int[]{64, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE},
                (cx, cz) -> cx == 0 && cz == 0);
        // Only chunk 0 0 is loaded. At x = 15 the surroundings reach x 16 and 17, and ten unloaded
        // columns leave 15 of 25. At x = 14 five are unloaded and 20 remain, so the spot moves in
        // to x <= 14.
        int[] edgeSpot = search(edge, 15, 8, 65, out);
        if (edgeSpot == null || edgeSpot[0] < 0 || edgeSpot[0] > 14 || edgeSpot[2] < 0 || edgeSpot[2] > 15) {
            wrong.add("chunk edge: " + Arrays.toString(edgeSpot) + ", expected a spot inside chunk 0 0, off the edge");
        }
        int[] corner = search(edge, 15, 15, 65, out);
        if (corner == null || corner[0] < 0 || corner[0] > 14 || corner[2] < 0 || corner[2] > 14) {
            wrong.add("chunk corner: " + Arrays.toString(corner) + ", expected a spot inside chunk 0 0, off both edges");
        }
        expect(wrong, "chunk corner, all loaded", search(flat, 15, 15, 65, out), 15, 64, 15);
        return wrong;
    }

    private static void expect(List<String> wrong, String name, int[] got, int x, int ground, int z) {
        if (got == null || got[0] != x || got[1] != ground || got[2] != z) {
            wrong.add(name + ": " + Arrays.toString(got) + ", expected " + x + " " + ground + " " + z);
        }
    }

    private static int[] expectStep(List<String> wrong, String name, int[] got, int step, int ground) {
        if (got == null || got[3] != step || got[1] != ground) {
            wrong.add(name + ": " + Arrays.toString(got) + ", expected step " + step + " on ground " + ground);
        }
        return got;
    }

    /** Tells the players near the plan, in gold; spectators are left out. */
    private static void tell(ServerLevel level, Vec3 planned, Component line) {
        for (ServerPlayer player : level.m_6907_()) {
            // Full 3D distance of 64 blocks from the plan, not from the figure.
            if (!player.m_5833_() && player.m_20182_().m_82554_(planned) <= NEAR_PLAYER) {
                player.m_5661_(line.m_6881_().m_130940_(ChatFormatting.GOLD), false);
            }
        }
    }

    /**
     * Marks an entity as a stage actor: its stage, its session (removed when
     * {@code sessionId} is null) and, if asked, the waiting flag.
     */
    public static void tag(Entity entity, String stageId, @Nullable UUID sessionId, boolean waiting) {
        CompoundTag data = entity.getPersistentData();
        data.m_128359_(STAGE_TAG, stageId);
        if (sessionId == null) {
            // Removing the session tag is what makes a waiting figure idle.
            data.m_128473_(SESSION_TAG);
        } else {
            data.m_128362_(SESSION_TAG, sessionId);
        }
        // A false waiting argument never clears a flag already set.
        if (waiting) data.m_128379_(WAITING_TAG, true);
    }

    public static boolean isWaiting(Entity entity) {
        return entity != null && entity.getPersistentData().m_128471_(WAITING_TAG);
    }

    /** Any entity marked by this system with a stage or a session. */
    public static boolean isStageActor(Entity entity) {
        return entity != null && isStageActor(entity.getPersistentData());
    }

    /** The same mark read from the entity's data alone. */
    public static boolean isStageActor(CompoundTag data) {
        return data.m_128441_(SESSION_TAG) || data.m_128441_(STAGE_TAG);
    }

    public static String stageOf(Entity entity) {
        return entity.getPersistentData().m_128461_(STAGE_TAG);
    }

    @Nullable
    public static UUID sessionOf(Entity entity) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128403_(SESSION_TAG) ? data.m_128342_(SESSION_TAG) : null;
    }

    /**
     * Leaves an actor at the stage without a session: tagged as waiting and
     * turned towards the stage center.
     */
    public static void idle(net.minecraft.server.level.ServerLevel level, UUID actor, String stageId, Stage stage) {
        if (actor == null) return;
        Entity entity = level.m_8791_(actor);
        if (entity == null) return;
        CompoundTag data = entity.getPersistentData();
        data.m_128359_(STAGE_TAG, stageId);
        data.m_128379_(WAITING_TAG, true);
        data.m_128473_(SESSION_TAG);
        com.nornelio.dmzsparking.DMZSparking.LOGGER.info(
                "[Story] the waiting {} of {} (entity {}) stays at the rim - no session, no owner.",
                entity.m_6095_().m_20675_(), stageId, entity.m_20148_());
        // Turned towards the stage center, where spawn uses the planned yaw.
        float yaw = StoryController.yawTowards(entity.m_20182_(), Vec3.m_82512_(stage.center()));
        entity.m_146922_(yaw);
        if (entity instanceof Mob mob) {
            mob.m_5616_(yaw);
            mob.f_20883_ = yaw;
        }
    }

    /** @return true if the entity is a waiting figure of a stage without a session. */
    public static boolean isIdle(Entity entity) {
        // Observers pass this test too, being waiting, staged and session-less; callers that mean
        // the waiting figure also check isObserver.
        return isWaiting(entity) && sessionOf(entity) == null && !stageOf(entity).isEmpty();
    }

    /** Hands an idle figure of the stage over to the session; an idle figure of the wrong
     *  type is removed. Spawns the wanted figure when none is adopted. */
    public static UUID adopt(net.minecraft.server.level.ServerLevel level, StoryEvent event,
                             StageSession session, Stage stage, @Nullable String currentQuest) {
        Stage.ActorSpawn at = stage.firstSpawn();
        EntityType<?> wanted = waitingTypeFor(event, stage, currentQuest);
        AABB around = AABB.m_165882_(at.pos(), 64, 80, 64);
        for (Entity idle : level.m_6249_((Entity) null, around,
                e -> isIdle(e) && !isObserver(e) && event.id().equals(stageOf(e)))) {
            // With no wanted type any idle figure is adopted. With one, idles of other types are
            // discarded until a match is found; idles after the adopted one stay as they are.
            if (wanted != null && idle.m_6095_() != wanted) {
                com.nornelio.dmzsparking.DMZSparking.LOGGER.info(
                        "[Story] the idle {} of {} steps aside - {} waits for {} at this spot.",
                        idle.m_6095_().m_20675_(), event.id(), wanted.m_20675_(), currentQuest);
                idle.m_146870_();
                continue;
            }
            tag(idle, event.id(), session.sessionId(), true);
            FIGURES.put(event.id(), idle.m_20148_());
            // standableOrPlan never returns null, so the adopted figure is always placed.
            Vec3 spot = standableOrPlan(level, at.pos(), Stand.of(event, idle.m_6095_()));
            idle.m_7678_(spot.f_82479_, groundedY(level, spot),
                    spot.f_82481_, at.yaw(), 0f);
            idle.m_20256_(Vec3.f_82478_);
            com.nornelio.dmzsparking.DMZSparking.LOGGER.info(
                    "[Story] the waiting {} of {} (entity {}) is adopted by session {}.",
                    idle.m_6095_().m_20675_(), event.id(), idle.m_20148_(), session.sessionId());
            placementLine("adopted", level, idle);
            return idle.m_20148_();
        }
        // Reached when no idle figure matched. A null wanted type ends in spawn's warning and a
        // null result.
        UUID fresh = spawn(level, event, session, at, wanted);
        if (fresh != null) {
            com.nornelio.dmzsparking.DMZSparking.LOGGER.info(
                    "[Story] a waiting actor of {} is spawned (entity {}) for session {}.",
                    event.id(), fresh, session.sessionId());
        }
        return fresh;
    }

    /** Removes the waiting actor from the level (discarded, no drops). */
    public static void remove(net.minecraft.server.level.ServerLevel level, UUID actor) {
        if (actor == null) return;
        Entity entity = level.m_8791_(actor);
        if (entity != null) {
            com.nornelio.dmzsparking.DMZSparking.LOGGER.info(
                    "[Story] the waiting {} (entity {}) goes - the confrontation replaces him with DragonMineZ' quest enemy.",
                    entity.m_6095_().m_20675_(), entity.m_20148_());
            entity.m_146870_();
        }
    }

    /**
     * Keeps the session's waiting actor still and turns it towards the nearest
     * member within the stage's detection range.
     */
    public static void tick(net.minecraft.server.level.ServerLevel level, StageSession session,
                            Stage stage, List<net.minecraft.server.level.ServerPlayer> members) {
        UUID id = session.waitingActor();
        if (id == null) return;
        Entity entity = level.m_8791_(id);
        if (entity == null) return; // entity not in this level

        Vec3 home = stage.firstSpawn().pos();
        // one more placement line once he has settled
        if (entity.f_19797_ == 40) placementLine("40 ticks on", level, entity);
        // Zeroed every tick, so the figure never drifts.
        entity.m_20256_(Vec3.f_82478_);

        net.minecraft.server.level.ServerPlayer nearest = null;
        double best = Double.MAX_VALUE;
        for (var member : members) {
            if (member == null || member.m_284548_() != level) continue;
            // Measured to the stage's home, not to the figure. The member must be in this level
            // and within the stage's detection range.
            double d = member.m_20182_().m_82557_(home);
            if (d < best && stage.inDetectRange(level.m_46472_().m_135782_(), member.m_20182_())) {
                best = d;
                nearest = member;
            }
        }
        if (nearest == null) return;

        // The yaw is from home towards the member, not from the figure's own position.
        float yaw = com.nornelio.dmzsparking.story.StoryController.yawTowards(home, nearest.m_20182_());
        entity.m_146922_(yaw);
        if (entity instanceof Mob mob) {
            mob.m_5616_(yaw);
            mob.f_20883_ = yaw;
        }
    }
}
