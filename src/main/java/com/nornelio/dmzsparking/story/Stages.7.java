package com.nornelio.dmzsparking.story;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.server.events.QuestEvents;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Stages {

    private static final Map<UUID, String> CATCHING_UP = new ConcurrentHashMap<>();

    /** When an entity's part is over - the closing step runs exactly then. */
    private record End(UUID entity, ResourceLocation dimension, long at, StoryEvent event, String questKey,
                       StoryEvent.PhaseEnd end, int step) {
    }

    /** An approach under way: the stage waits until the actor has reached his target. */
    private record Approach(UUID actor, ResourceLocation dimension, UUID target, boolean flying, long since) {
    }

    private static final Map<UUID, Approach> APPROACHES = new ConcurrentHashMap<>();

    /** An entity carried along an eased path from one point to another, optionally followed by a watcher. */
    private record Throw(UUID entity, ResourceLocation dimension, Vec3 from, Vec3 to, UUID watcher, long since) {
    }

    private static final Map<UUID, Throw> THROWS = new ConcurrentHashMap<>();

    /** Per downed enemy: who delivers the closing blow to him. */
    private static final Map<UUID, UUID> EXECUTIONERS = new ConcurrentHashMap<>();

    private static final Set<UUID> DROPS = ConcurrentHashMap.newKeySet();

    private static final List<End> ENDS = new ArrayList<>();

    /** Enemies that are already down - a catch-up must not put them down again. */
    private static final Set<UUID> DISABLED = ConcurrentHashMap.newKeySet();

    private static final Map<UUID, int[]> BLOCKED = new ConcurrentHashMap<>();

    private static final Set<UUID> LYING = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Long> POWER_BALLS = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> MOONS = new ConcurrentHashMap<>();
    private static final Map<UUID, Vec3> HOVERS = new ConcurrentHashMap<>();

    public static long calmUntil(long parkedAt) {
        // 240 ticks after parking, 12 seconds at 20 ticks per second. Example: parked at 1000,
        // calm until 1240.
        return parkedAt + 240L;
    }

    /** One step towards a point, no longer than the speed - zero once it is as good as reached. */
    public static Vec3 flightStep(Vec3 from, Vec3 to, double speed) {
        // Returns zero within 0.05 of the point, so a hover settles instead of jittering around
        // it. Example: from (0,0,0) to (3,4,0) at speed 0.6 gives length 5 and a step of
        // (0.36,0.48,0).
        Vec3 d = to.m_82546_(from);
        double length = d.m_82553_();
        if (length <= 0.05) return Vec3.f_82478_;
        return d.m_82490_(Math.min(speed, length) / length);
    }

    /** Raise a scene-marked fake moon for a caster - null if it never made it into the level. */
    private static Entity raiseMoon(ServerLevel level, LivingEntity caster) {
        KiBlastEntity moon = new KiBlastEntity(level, caster);
        moon.getPersistentData().m_128379_("dmzsparking.sceneMoon", true);
        moon.setupFakeMoonPlayer(caster, 2F, 0xF5F3D0, 0xFFFFFF, 0.8f);
        // Null only when the moon is neither added nor found by its UUID in the level.
        return !moon.isAddedToWorld() && level.m_8791_(moon.m_20148_()) == null ? null : moon;
    }

    /** The moon raised over a figure, if it is still loaded in this level. */
    private static Entity moonOf(ServerLevel level, UUID figure) {
        UUID moon = MOONS.get(figure);
        return moon == null ? null : level.m_8791_(moon);
    }

    /** How far up the figure hangs while lying. */
    public static double lyingLift(StoryEvent.PhaseEnd end, double height) {
        // Other endings scale with height, so a 1.8-tall figure is lifted 0.25 and a 3.6-tall one
        // 0.5.
        return end == StoryEvent.PhaseEnd.DISABLED_THEN_EXECUTED ? 0.25 : height * 0.25 / 1.8;
    }

    /** The WAITING actor of a scene, spawned still at a point and marked as retreating. */
    private static Entity retreatFigure(ServerLevel level, StoryEvent event, Vec3 at) {
        StoryEvent.SceneActor waiting = event.scene().actors().stream()
                .filter(a -> a.role() == StoryEvent.ActorRole.WAITING).findFirst().orElse(null);
        net.minecraft.world.entity.EntityType<?> type = waiting == null ? null
                : ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(waiting.entity()));
        Entity base = type == null ? null : type.m_20615_(level);
        // A non-null base implies a WAITING actor was found, so waiting.name() below has a value.
        if (base == null) return null;
        base.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0F, 0F);
        base.m_20256_(Vec3.f_82478_);
        base.m_20331_(true);
        base.m_20225_(true);
        if (base instanceof Mob mob) {
            mob.m_21557_(true);
            mob.m_21530_();
        }
        var data = base.getPersistentData();
        data.m_128359_("dmzsparking.stageId", event.id());
        data.m_128379_("dmzsparking.retreat", true);
        data.m_128379_("dmzsparking.departing", true);
        // actorName reads this tag back for log lines.
        data.m_128359_("dmzsparking.actor", waiting.name() + " (retreating)");
        if (!level.m_7967_(base)) {
            DMZSparking.LOGGER.warn("[Story] the retreating {} of {} was refused by the level - the credit follows without the retreat.",
                    waiting.name(), event.id());
            return null;
        }
        return base;
    }

    private static void tickPowerBalls(MinecraftServer server) {
        if (POWER_BALLS.isEmpty()) return;
        // Each id is searched across every level. One found in none is dropped with its hover
        // point.
        for (UUID id : POWER_BALLS.keySet()) {
            Entity entity = null;
            ServerLevel level = null;
            for (ServerLevel l : server.m_129785_()) {
                entity = l.m_8791_(id);
                if (entity != null) {
                    level = l;
                    break;
                }
            }
            if (entity == null) {
                POWER_BALLS.remove(id);
                HOVERS.remove(id);
                continue;
            }
            Vec3 hover = HOVERS.get(id);
            if (hover != null) {
                Vec3 step = flightStep(entity.m_20182_(), hover, 0.6);
                // Velocity is always set, so an arrived ball gets zero velocity and stops
                // drifting.
                if (step.m_82556_() > 1.0e-6) entity.m_6478_(net.minecraft.world.entity.MoverType.SELF, step);
                entity.m_20256_(step);
            }
            Entity moon = moonOf(level, id);
            if (moon != null) look(entity, moon.m_20182_());
        }
    }

    /** One tick of the approach on the flat: no longer than the speed, stopping short of the target. */
    public static Vec3 approachStep(Vec3 actor, Vec3 target, double speed, double stop) {
        // Only the horizontal gap counts; height is handled by the caller. Example: with a gap of
        // 1.9, a stop of 1.75 and a speed of 0.22, the step is 0.15, which ends exactly at the
        // stop distance.
        Vec3 flat = new Vec3(target.f_82479_ - actor.f_82479_, 0, target.f_82481_ - actor.f_82481_);
        double distance = flat.m_82553_();
        // The 1.0e-9 margin absorbs rounding after a step that lands exactly on the stop distance.
        // Without it the next tick could yield a tiny non-zero step and never report arrival.
        if (distance <= stop + 1.0e-9) return Vec3.f_82478_;
        return flat.m_82490_(Math.min(speed, distance - stop) / distance);
    }

    private static void tickApproaches(MinecraftServer server) {
        if (APPROACHES.isEmpty()) return;
        long now = server.m_129783_().m_46467_();
        // ConcurrentHashMap iterators tolerate the removals made inside this loop.
        for (Approach approach : APPROACHES.values()) {
            ServerLevel level = server.m_129880_(
                    net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, approach.dimension()));
            Entity actor = level == null ? null : level.m_8791_(approach.actor());
            Entity target = level == null ? null : level.m_8791_(approach.target());
            // If either side is gone, the approach is over. The target's pending end is pulled
            // forward to now, so the scene does not wait for an arrival that cannot happen.
            if (actor == null || target == null) {
                APPROACHES.remove(approach.actor());
                hurry(approach.target(), now);
                continue;
            }
            // Horizontal distance measured before this tick's step. When the step is zero it is at
            // most 1.75, which is what the log reports.
            double left = target.m_20182_().m_82546_(actor.m_20182_()).m_165924_();
            Vec3 step = approachStep(actor.m_20182_(), target.m_20182_(),
                    approach.flying() ? 0.45 : 0.22, 1.75);
            if (step.m_82556_() == 0) {
                APPROACHES.remove(approach.actor());
                land(actor);
                face(actor, target.m_20182_());
                DMZSparking.LOGGER.info("[Story] {} has reached {} - {} blocks beside him after {} ticks {}.",
                        actorName(actor), target.m_6095_().m_20676_().getString(), String.format(java.util.Locale.ROOT, "%.1f", left),
                        now - approach.since(), approach.flying() ? "in flight" : "on foot");
                // Arrival brings the target's end forward to this tick; a later end is never
                // pushed back.
                hurry(approach.target(), now);
                continue;
            }
            if (approach.flying()) {
                if (actor instanceof DBSagasEntity saga) {
                    if (!saga.isFlying()) saga.setFlying(true);
                    // Fast flight only while more than 8 blocks away horizontally.
                    saga.setFlyingFast(left > 8.0);
                }
                actor.m_20242_(true);
                // Aims one block above the target's feet, with vertical speed capped at 0.3 per
                // tick either way.
                double dy = Mth.m_14008_(target.m_20186_() + 1.0 - actor.m_20186_(), -0.3, 0.3);
                actor.m_6478_(net.minecraft.world.entity.MoverType.SELF, new Vec3(step.f_82479_, dy, step.f_82481_));
                actor.m_20334_(step.f_82479_, dy, step.f_82481_);
            } else {
                ground(actor);
                actor.m_6478_(net.minecraft.world.entity.MoverType.SELF, new Vec3(step.f_82479_, 0, step.f_82481_));
                actor.m_20334_(step.f_82479_, 0, step.f_82481_);
            }
            face(actor, target.m_20182_());
        }
    }

    /** The step ends where he stands: off the flight, on the ground. */
    static void land(Entity actor) {
        if (actor instanceof DBSagasEntity saga) {
            saga.setFlyingFast(false);
            saga.setFlying(false);
        }
        actor.m_20242_(false);
        actor.m_20256_(Vec3.f_82478_);
        // Retries ground up to six times and stops at the first true return.
        for (int i = 0; i < 6 && !ground(actor); i++) { /* settle onto the true surface */ }
    }

    private static String actorName(Entity actor) {
        String name = actor.getPersistentData().m_128461_("dmzsparking.actor");
        // A missing tag reads as an empty string, so the entity type's name is used instead.
        return name.isEmpty() ? actor.m_6095_().m_20676_().getString() : name;
    }

    /** Where a throw stands at a tick: an ease-out path from the start to the landing. */
    public static Vec3 throwPoint(Vec3 from, Vec3 to, long tick) {
        // t is clamped to 0..1 over 14 ticks, so a tick below 0 stays at the start and any tick
        // from 14 on stays at the landing. Example: at tick 7, t is 0.5 and eased is 1 - 0.125 =
        // 0.875 of the way.
        double t = Math.min(1.0, Math.max(0.0, tick / 14.0));
        double eased = 1.0 - Math.pow(1.0 - t, 3.0);
        return from.m_82549_(to.m_82546_(from).m_82490_(eased));
    }

    private static void tickThrows(MinecraftServer server) {
        if (THROWS.isEmpty()) return;
        long now = server.m_129783_().m_46467_();
        for (Throw throwing : THROWS.values()) {
            ServerLevel level = server.m_129880_(
                    net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, throwing.dimension()));
            Entity entity = level == null ? null : level.m_8791_(throwing.entity());
            if (entity == null) {
                THROWS.remove(throwing.entity());
                continue;
            }
            // A throw is dropped only when its entity is gone. After tick 14 it keeps pinning the
            // entity to the landing point every tick.
            Vec3 p = throwPoint(throwing.from(), throwing.to(), now - throwing.since());
            entity.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
            still(entity);
            Entity watcher = throwing.watcher() == null ? null : level.m_8791_(throwing.watcher());
            if (watcher != null) look(watcher, p);
        }
    }

    private static void look(Entity actor, Vec3 at) {
        face(actor, at);
        double dx = at.f_82479_ - actor.m_20185_();
        double dz = at.f_82481_ - actor.m_20189_();
        double dy = at.f_82480_ - actor.m_20188_();
        // Pitch is taken from the eye, negative when the point is higher. Example: one up and one
        // across gives -45°.
        actor.m_146926_((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
    }

    /** Brings an entity's pending end forward to the given tick, if it was due later. */
    private static void hurry(UUID entity, long at) {
        // ENDS is a plain ArrayList, so every access holds its lock.
        synchronized (ENDS) {
            var it = ENDS.listIterator();
            while (it.hasNext()) {
                End ending = it.next();
                // Only moves an end earlier; an end already due at or before the given tick is
                // kept.
                if (ending.entity().equals(entity) && ending.at() > at) {
                    // Records are immutable, so the entry is replaced in place through the
                    // iterator.
                    it.set(new End(ending.entity(), ending.dimension(), at, ending.event(), ending.questKey(),
                            ending.end(), ending.step()));
                }
            }
        }
    }

    /** Who delivers the closing blow: the one already chosen while alive, else an observer drawn at the point or at the actor's spawn. */
    private static Entity executioner(ServerLevel level, End ending, String name, Vec3 at) {
        UUID known = EXECUTIONERS.get(ending.entity());
        Entity actor = known == null ? null : level.m_8791_(known);
        // A dead or unloaded executioner is not reused; a new observer is drawn instead.
        if (actor != null && actor.m_6084_()) return actor;
        actor = WaitingActor.observer(level, ending.event(), name, at);
        if (actor == null) {
            Stage stage = stage(level.m_7654_(), ending.event());
            if (stage != null) {
                // Falls back to each spawn of the same actor name in turn, keeping the first
                // observer that appears.
                for (Stage.ActorSpawn spawn : stage.actorSpawns()) {
                    if (name.equals(spawn.actor())) {
                        actor = WaitingActor.observer(level, ending.event(), name, spawn.pos());
                        if (actor != null) break;
                    }
                }
            }
        }
        // Remembered per enemy, so later calls reuse the same one while he lives.
        if (actor != null) EXECUTIONERS.put(ending.entity(), actor.m_20148_());
        return actor;
    }

    /** Everything this stage knew about an enemy that left the world. */
    private static void forget(UUID enemy) {
        THROWS.remove(enemy);
        DROPS.remove(enemy);
        LYING.remove(enemy);
        POWER_BALLS.remove(enemy);
        MOONS.remove(enemy);
        HOVERS.remove(enemy);
        BLOCKED.remove(enemy);
        EXECUTIONERS.remove(enemy);
        // Approaches aimed at the enemy are dropped too; an approach with a missing target would
        // otherwise only end through tickApproaches.
        APPROACHES.values().removeIf(a -> a.target().equals(enemy));
    }

    private static void scheduleEnd(ServerLevel level, UUID entity, long at, StoryEvent event, String questKey,
                                    StoryEvent.PhaseEnd end) {
        scheduleEnd(level, entity, at, event, questKey, end, 0);
    }

    /** One entity, one ending: a second schedule for the same entity is ignored. */
    private static void scheduleEnd(ServerLevel level, UUID entity, long at, StoryEvent event, String questKey,
                                    StoryEvent.PhaseEnd end, int step) {
        synchronized (ENDS) {
            // The first schedule wins. A later one, even with an earlier tick, is dropped, so a
            // repeated join or catch-up cannot stack endings.
            for (End existing : ENDS) {
                if (existing.entity().equals(entity)) return;
            }
            // The dimension is taken from the level passed in, not from the entity.
            ENDS.add(new End(entity, level.m_46472_().m_135782_(), at, event, questKey, end, step));
        }
    }

    private static void face(Entity actor, Vec3 at) {
        // Yaw 0 faces +Z; a point due +X gives atan2(-1, 0) = -90°.
        float yaw = (float) Math.toDegrees(Math.atan2(-(at.f_82479_ - actor.m_20185_()), at.f_82481_ - actor.m_20189_()));
        actor.m_146922_(yaw);
        if (actor instanceof LivingEntity living) {
            // Body and head are turned with the yaw so a living actor does not lag behind it.
            living.f_20883_ = yaw;
            living.m_5616_(yaw);
        }
    }

    private static ServerPlayer ownerOf(ServerLevel level, Entity enemy) {
        try {
            return StoryController.sceneOwnerPlayer(level.m_7654_(), enemy.getPersistentData());
        } catch (IllegalArgumentException e) {
            return null; // unparsable owner tag - treat as no owner
        }
    }

    /**
     * Credits the enemy's kill through DragonMineZ to whoever is due it - the owner, or the one taking over
     * for a paused owner - and removes the enemy without a death. The state writes follow only a credit
     * that found a creditor; without one nothing changes and null is returned.
     */
    private static ServerPlayer credit(ServerLevel level, LivingEntity living, StoryEvent event, String questKey) {
        ServerPlayer owner = ownerOf(level, living);
        ServerPlayer creditor = PausedShare.creditorFor(level, living, owner, questKey);
        if (creditor == null) return null;
        // The creditor differs from the owner only when someone takes over for a paused owner.
        boolean takenOver = !creditor.m_20148_().equals(owner.m_20148_());
        // The kill is credited before the enemy is discarded.
        QuestEvents.creditQuestKill(creditor, living);
        // A paused owner's owed state is left for that owner; only the owner's own credit settles
        // it.
        if (!takenOver) StoryState.settle(owner);
        CATCHING_UP.remove(creditor.m_20148_());
        // an immediate transformation into the next quest is owed right away, saved with the credit
        StoryEvent.QuestPhase phase = event.scene().phaseOf(questKey);
        String next = event.questAfter(questKey);
        if (phase != null && phase.end() == StoryEvent.PhaseEnd.TRANSFORM_NEXT && !next.isEmpty()
                && event.transitionAfter(questKey) == StoryEvent.Transition.IMMEDIATE) {
            StoryState.owe(creditor, event.id(), next, "TRANSFORM_PENDING");
            DMZSparking.LOGGER.info("[Story] {} is owed to {} at once - TRANSFORM_PENDING saved with the credit of {}.",
                    next, creditor.m_36316_().getName(), questKey);
        }
        // Cleared here because forget leaves DISABLED untouched.
        DISABLED.remove(living.m_20148_());
        forget(living.m_20148_());
        // Removed without a death, so no death handling runs for him.
        living.m_146870_();
        DMZSparking.LOGGER.info("[Story] {} ({}) credited to {} through DragonMineZ, once - gone without a death{}.",
                living.m_6095_().m_20676_().getString(), questKey, creditor.m_36316_().getName(),
                takenOver ? " (taken over for the paused owner " + owner.m_36316_().getName() + ")" : "");
        return creditor;
    }

    /**
     * An owed enemy joining the level again: put down as he fell, and either hidden with only the credit
     * owed, or with the show scheduled to resume. True when the join was handled here.
     */
    static boolean onOwedEnemyJoin(ServerLevel level, Entity entity) {
        var d = entity.getPersistentData();
        // Both quest tags must be present and the entity must be living; anything else is left to
        // normal joining.
        if (!d.m_128441_("dmz_quest_key") || !d.m_128441_("dmz_quest_owner") || !(entity instanceof LivingEntity living)) return false;
        String questKey = d.m_128461_("dmz_quest_key");
        StoryEvent event = StoryEvents.forQuest(questKey);
        ServerPlayer owner = ownerOf(level, entity);
        if (event == null || owner == null || !StoryState.owes(owner, event.id(), questKey)) return false;
        // A transformation still owed is handled by catchUp, not here.
        if ("TRANSFORM_PENDING".equals(StoryState.owedState(owner))) return false;
        StoryEvent.QuestPhase phase = event.scene().phaseOf(questKey);
        // KILL phases have no show to resume.
        if (phase == null || phase.end() == StoryEvent.PhaseEnd.KILL) return false;
        down(living, phase);
        if ("EXECUTED".equals(StoryState.owedState(owner))) {
            d.m_128359_("dmzsparking.endState", "EXECUTED");
            // The show already ran, so he stays hidden and only the credit remains owed.
            living.m_6842_(true);
            DMZSparking.LOGGER.info("[Story] {} ({}) is back for {} already executed - unseen, only the credit is owed.",
                    living.m_6095_().m_20676_().getString(), questKey, owner.m_36316_().getName());
            return true;
        }
        // Resumes 32 ticks after joining; scheduleEnd ignores this if an end is already pending
        // for him.
        scheduleEnd(level, living.m_20148_(), level.m_46467_() + 32L, event, questKey, phase.end());
        DMZSparking.LOGGER.info("[Story] {} ({}) is back for {} down as he fell - no tick of his own; the show resumes once, in {} ticks.",
                living.m_6095_().m_20676_().getString(), questKey, owner.m_36316_().getName(), 32);
        return true;
    }

    /** The quest enemy of this session within the stage's fight radius, waiting actors excluded. */
    static Entity sessionEnemy(ServerLevel level, StageSession session, Stage stage, String questKey) {
        AABB box = new AABB(stage.center()).m_82400_(stage.fightRadius());
        // Returns the first match only. The session id must be set and equal to the enemy's, so
        // enemies of other sessions in the same radius are skipped.
        for (Entity e : level.m_6249_((Entity) null, box, x -> x.getPersistentData().m_128441_("dmz_quest_key"))) {
            if (questKey.equals(e.getPersistentData().m_128461_("dmz_quest_key")) && !WaitingActor.isWaiting(e)
                    && session.sessionId() != null && session.sessionId().equals(WaitingActor.sessionOf(e))) {
                return e;
            }
        }
        return null;
    }

    /** Settles or resumes what the scene still owes its controller, e.g. after a restart. */
    private static StoryStatus.Status catchUp(ServerLevel level, StageSession session, Stage stage,
                                              ServerPlayer controller, PlayerQuestData pqd, StoryEvent event, String questKey) {
        // A pending transformation is checked before the quest's own state. The quest here is the
        // one after the change.
        if ("TRANSFORM_PENDING".equals(StoryState.owedState(controller))) {
            if (!pqd.isQuestCompleted(questKey) && pqd.getQuestStatus(questKey) != PlayerQuestData.QuestStatus.ACCEPTED) {
                String before = event.questBefore(questKey);
                // When the previous quest does not lead straight into this one, the owed change is
                // dropped and the player must start it.
                if (!before.isEmpty() && event.transitionAfter(before) != StoryEvent.Transition.IMMEDIATE) {
                    StoryState.settle(controller);
                    session.free();
                    DMZSparking.LOGGER.info("[Story] the change owed to {} at {} is settled - {} no longer starts by itself; it waits for the click.",
                            controller.m_36316_().getName(), event.id(), questKey);
                    return new StoryStatus.Status(StoryStatus.Reason.CHECKPOINT, event.actorName());
                }
                // Otherwise the previous quest is advanced again to retry the change. With no
                // previous quest the status reports that the next quest cannot start.
                StoryStatus.Status again = before.isEmpty() ? null : advance(controller, event, before, pqd);
                return again != null ? again
                        : new StoryStatus.Status(StoryStatus.Reason.REQUIREMENTS,
                        "the quest that follows the change cannot start yet");
            }
            StoryState.settle(controller);
            return new StoryStatus.Status(StoryStatus.Reason.ACTIVE, questKey);
        }
        if (pqd.isQuestCompleted(questKey)) {
            StoryState.settle(controller);
            return new StoryStatus.Status(StoryStatus.Reason.ACTIVE, questKey);
        }
        // FAILED still counts as in the scene, so an owed execution survives a failed quest. Any
        // other status means the quest was reset.
        if (pqd.getQuestStatus(questKey) != PlayerQuestData.QuestStatus.ACCEPTED
                && pqd.getQuestStatus(questKey) != PlayerQuestData.QuestStatus.FAILED) {
            StoryState.settle(controller);
            DMZSparking.LOGGER.info("[Story] the execution owed for {} by {} is dropped - the quest was reset outside the scene.",
                    questKey, controller.m_36316_().getName());
            return new StoryStatus.Status(StoryStatus.Reason.ACTIVE, questKey);
        }
        Entity enemy = sessionEnemy(level, session, stage, questKey);
        if (enemy instanceof LivingEntity living) {
            StoryEvent.QuestPhase phase = event.scene().phaseOf(questKey);
            if (phase == null) {
                StoryState.settle(controller);
                return new StoryStatus.Status(StoryStatus.Reason.ACTIVE, questKey);
            }
            if ("EXECUTED".equals(StoryState.owedState(controller))) {
                living.getPersistentData().m_128359_("dmzsparking.endState", "EXECUTED");
                // If no creditor is found, nothing is settled and the credit stays owed for a
                // later catch-up.
                if (credit(level, living, event, questKey) != null) {
                    DMZSparking.LOGGER.info("[Story] the credit of {} for {} caught up after a restart - the show had run.",
                            questKey, controller.m_36316_().getName());
                }
                return new StoryStatus.Status(StoryStatus.Reason.ACTIVE, questKey);
            }
            // An enemy already down is left alone, so no second end is scheduled.
            if (!DISABLED.contains(living.m_20148_())) {
                down(living, phase);
                scheduleEnd(level, living.m_20148_(), level.m_46467_() + 32L, event, questKey, phase.end());
                DMZSparking.LOGGER.info("[Story] {} ({}) is down again for {} after a restart - the show resumes once, in {} ticks.",
                        living.m_6095_().m_20676_().getString(), questKey, controller.m_36316_().getName(), 32);
            }
            return new StoryStatus.Status(StoryStatus.Reason.ACTIVE, questKey);
        }
        // No enemy within the radius means the scene must put one back.
        ensureEnemy(level, session, stage, controller, questKey);
        return new StoryStatus.Status(StoryStatus.Reason.ACTIVE, questKey);
    }
}
