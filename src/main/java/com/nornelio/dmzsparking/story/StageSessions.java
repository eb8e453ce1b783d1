package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side registry of live stage sessions, keyed by stage id, and the Forge
 * events that drive them.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class StageSessions {

    /**
     * Entries are added lazily by of() and only removed by clear(), so a freed stage keeps its
     * session object.
     */
    private static final Map<String, StageSession> SESSIONS = new ConcurrentHashMap<>();

    /** Players whose challenge ended while offline - told on their next login. */
    private static final Set<UUID> ENDED_NOTICE = ConcurrentHashMap.newKeySet();

    private StageSessions() {}

    public static StageSession of(String stageId) {
        // computeIfAbsent makes concurrent callers share one session per stage id.
        return SESSIONS.computeIfAbsent(stageId, StageSession::new);
    }

    public static Collection<StageSession> all() { return SESSIONS.values(); }

    /** Whether {@code sessionId} is the current session of any stage. */
    public static boolean live(UUID sessionId) {
        if (sessionId == null) return false;
        // A linear scan over all stages. FREE stages hold a null session id and never match.
        for (StageSession s : SESSIONS.values()) {
            if (sessionId.equals(s.sessionId())) return true;
        }
        return false;
    }

    /** The stage whose current session is {@code sessionId}, or null. */
    public static StageSession bySessionId(UUID sessionId) {
        if (sessionId == null) return null;
        for (StageSession s : SESSIONS.values()) {
            if (sessionId.equals(s.sessionId())) return s;
        }
        return null;
    }

    /** Whether an actor's session is missing or no longer among the live sessions. */
    public static boolean orphan(UUID actorSession, Set<UUID> liveSessions) {
        // An actor without a session id counts as orphaned.
        return actorSession == null || !liveSessions.contains(actorSession);
    }

    /** Notify a player on their next login that their stage ended while gone. */
    static void endedLater(UUID player) { ENDED_NOTICE.add(player); }

    /**
     * Every static store tied to stages is dropped here. Static state outlives a server run within
     * the same process.
     */
    public static void clear() {
        SESSIONS.clear();
        ENDED_NOTICE.clear();
        Ambient.clear();
        Stages.dropSearches();
        CrashSite.dropDig();
        Arrival.clear();
        Stages.dropCooled();
        WaitingActor.clearHolds();
        WaitingActor.clearFigures();
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Clearing at start as well means a later server in the same process begins empty.
        clear();
    }

    /** Pending arrivals are flushed before all live state is dropped with the server. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // clear() drops Arrival's state, so pending arrivals must be flushed before it, not after.
        Arrival.flush(event.getServer());
        clear();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase, so each step runs once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        // The crash dig advances even while story dynamics are off.
        CrashSite.tickDig();
        if (!StoryController.dynamic()) return;
        MinecraftServer server = event.getServer();
        // A failing step is logged and skipped on its own; the other steps still run, and the
        // next tick runs it again.
        step("searches", () -> Stages.tickSearches(server));
        step("arrivals", () -> Arrival.tick(server));
        step("ends", () -> Stages.tickEnds(server));
        step("walks", () -> Stages.tickWalks(server));
        // Plans, presence and sessions run once a second, each on its own tick offset.
        if (server.m_129921_() % 20 == 7) step("plans", () -> Stages.tickPlans(server));
        step("ambient", () -> Ambient.tick(server));
        if (server.m_129921_() % 20 == 13) step("presence", () -> Stages.tickPresence(server));
        // Actors and sessions only run once some stage has been looked up. Since entries are
        // never removed before clear(), this stays open from then on.
        if (SESSIONS.isEmpty()) return;
        step("actors", () -> Stages.tickActors(server));
        if (server.m_129921_() % 20 == 0) step("sessions", () -> Stages.tickSessions(server));
    }

    /** Runs one tick step; a failure is logged and does not stop the other steps. */
    private static void step(String name, Runnable body) {
        try {
            body.run();
        } catch (Throwable t) {
            DMZSparking.LOGGER.warn("[Story] stage tick step {} skipped: {}", name, t.toString());
        }
    }

    /**
     * Sorts entities joining a server level: saved arrivals and departing figures are
     * dropped, enemies and stage actors are handed to the stage logic, and stage actors
     * whose session is no longer live are removed.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Client levels and non-server levels are ignored.
        if (event.getLevel().m_5776_() || !(event.getLevel() instanceof ServerLevel level)) return;
        Entity entity = event.getEntity();

        // An incoming arrival saved to disk is not restored.
        if (Arrival.isIncoming(entity) && event.loadedFromDisk()) {
            event.setCanceled(true);
            entity.m_146870_();
            return;
        }
        // A figure saved while leaving is gone, as he was leaving.
        if (event.loadedFromDisk() && WaitingActor.isDeparting(entity)) {
            event.setCanceled(true);
            entity.m_146870_();
            DMZSparking.LOGGER.info("[Story] {} of {} was saved on his way out - gone, as he was leaving.",
                    entity.m_6095_().m_20675_(), WaitingActor.stageOf(entity));
            return;
        }
        // A retreating figure is left alone.
        if (WaitingActor.isRetreating(entity)) return;

        // Owed enemies are only matched on a fresh spawn. A match ends the handling here.
        if (!event.loadedFromDisk() && Stages.onOwedEnemyJoin(level, entity)) return;
        Stages.onCalmEnemyJoin(level, entity, event.loadedFromDisk());

        if (!WaitingActor.isStageActor(entity)) return;

        // Saved actors are first offered to a stage ending in progress; a taken one is left as it
        // is.
        if (event.loadedFromDisk() && Stages.resumeEnd(level, entity)) return;

        if (WaitingActor.isIdle(entity)) {
            // A saved idle figure that is not the scene's figure is a leftover and goes.
            if (event.loadedFromDisk() && savedLeftover(level, entity)) {
                event.setCanceled(true);
                entity.m_146870_();
                return;
            }
            // A kept saved figure is re-grounded at its planned spot.
            if (event.loadedFromDisk()) WaitingActor.reground(level, entity, plannedSpot(entity));
            return;
        }

        // A null session id is not live either, so an actor without one is removed.
        UUID session = WaitingActor.sessionOf(entity);
        if (!live(session)) {
            event.setCanceled(true);
            entity.m_146870_();
            DMZSparking.LOGGER.info("[Story] orphaned stage actor {} of {} removed (session {} is not alive).",
                    entity.m_6095_().m_20675_(), WaitingActor.stageOf(entity), session);
        }
    }

    /**
     * Whether a saved idle figure of its stage is a stale copy to remove rather than
     * keep. The facts of the run are gathered here and the verdict comes from
     * {@link WaitingActor#savedFigure}; a kept figure may become the scene's figure.
     */
    private static boolean savedLeftover(ServerLevel level, Entity saved) {
        String stage = WaitingActor.stageOf(saved);
        UUID planned = WaitingActor.figureOf(stage);
        // Whether the saved entity is itself the planned figure. The twin lookup below is skipped
        // in that case or when nothing is planned.
        boolean here = saved.m_20148_().equals(planned);
        // Another figure already loaded and alive stands for the scene.
        Entity twin = planned == null || here ? null : level.m_8791_(planned);
        boolean twinStands = twin != null && twin.m_6084_();

        StageSession session = SESSIONS.get(stage);
        // Only a FIGHTING stage with a controller counts; a RESERVED stage is treated as having no
        // fight.
        boolean sessionAlive = session != null && session.state() == StageSession.State.FIGHTING
                && session.controller() != null && level.m_7654_() != null;
        StoryEvent event = sessionAlive ? StoryEvents.byId(stage) : null;
        Stage def = event == null ? null : Stages.stage(level.m_7654_(), event);
        ServerPlayer controller = sessionAlive ? level.m_7654_().m_6846_().m_11259_(session.controller()) : null;
        // Null when the controller is offline, which makes fightIsHis false.
        String current = sessionAlive && event != null && controller != null ? Stages.currentQuestOf(controller, event) : null;
        boolean observer = WaitingActor.isObserver(saved);
        boolean questMarked = saved.getPersistentData().m_128441_("dmz_quest_key");
        boolean fightIsHis = sessionAlive && def != null && current != null
                && !WaitingActor.waitsDuring(event, def, current);
        WaitingActor.Saved verdict = WaitingActor.savedFigure(true, observer, questMarked, here,
                twinStands, fightIsHis);
        switch (verdict) {
            case SCENE_HAS_ITS_FIGURE -> DMZSparking.LOGGER.info(
                    "[Story] the saved idle {} of {} (entity {}) is not the scene's figure - {} stands there this run (stage {}); it goes.",
                    saved.m_6095_().m_20675_(), stage, saved.m_20148_(), planned,
                    session == null ? StageSession.State.FREE : session.state());
            case ENEMY_IS_HE -> DMZSparking.LOGGER.info(
                    "[Story] the saved idle {} of {} (entity {}) came in while {} is fought (session {}) - DragonMineZ' enemy is he himself now; it goes.",
                    saved.m_6095_().m_20675_(), stage, saved.m_20148_(), current, session.sessionId());
            case STAYS -> {
                // The kept figure may now be the scene's figure.
                UUID memory = WaitingActor.figureAfter(planned, twinStands, saved.m_20148_(), verdict,
                        observer, questMarked);
                // The stored figure is only rewritten when it actually changes.
                if (memory != null && !memory.equals(planned)) {
                    WaitingActor.standsAsFigure(stage, memory);
                    DMZSparking.LOGGER.info("[Story] the saved idle {} of {} (entity {}) is the scene's figure this run.",
                            saved.m_6095_().m_20675_(), stage, memory);
                }
            }
            default -> {
            }
        }
        // Only STAYS keeps the entity. Every other verdict removes it, including those not logged
        // above.
        return verdict != WaitingActor.Saved.STAYS;
    }

    /** The spot the stage plan gives {@code entity}, by its persisted actor name. */
    private static Vec3 plannedSpot(Entity entity) {
        StoryEvent event = StoryEvents.byId(WaitingActor.stageOf(entity));
        // Null when the stage id has no event or no stage plan; the caller passes that on to
        // reground.
        Stage stage = event == null || entity.m_20194_() == null ? null
                : Stages.stage(entity.m_20194_(), event);
        if (stage == null) return null;
        String key = entity.getPersistentData().m_128461_("dmzsparking.actor");
        // An empty actor name, or one the plan lacks, falls back to the plan's first spawn.
        Stage.ActorSpawn s = key.isEmpty() ? null : stage.spawnOf(key);
        return (s == null ? stage.firstSpawn() : s).pos();
    }

    /** Waiting and retreating figures cannot be hurt. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        // HIGHEST priority puts the cancel in place before handlers of lower priority run.
        if (WaitingActor.isWaiting(event.getEntity())
                || WaitingActor.isRetreating(event.getEntity())) event.setCanceled(true);
    }

    /** Waiting and retreating figures drop nothing. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDrops(LivingDropsEvent event) {
        if (WaitingActor.isWaiting(event.getEntity())
                || WaitingActor.isRetreating(event.getEntity())) event.setCanceled(true);
    }

    /** Waiting and retreating figures drop no experience. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExperience(LivingExperienceDropEvent event) {
        if (WaitingActor.isWaiting(event.getEntity())
                || WaitingActor.isRetreating(event.getEntity())) event.setCanceled(true);
    }

    /**
     * Log a main-hand click on a quest-marked entity that is not a waiting figure.
     * Clicks by a player on an entity they fight for are logged only with debug enabled.
     */
    private static void clickLine(PlayerInteractEvent.EntityInteract event) {
        Entity t = event.getTarget();
        // Client side, off-hand clicks and entities without a quest key are not logged.
        if (event.getLevel().m_5776_()
                || event.getHand() != InteractionHand.MAIN_HAND
                || !t.getPersistentData().m_128441_("dmz_quest_key")) return;
        boolean flying = t instanceof DBSagasEntity s && s.isFlying();
        LivingEntity target = t instanceof Mob m ? m.m_5448_() : null;
        // A player's click on their own fight is only logged while debug logging is on.
        if (event.getEntity() instanceof ServerPlayer cp && StoryController.fightsFor(cp, t)
                && !DMZSparking.LOGGER.isDebugEnabled()) return;
        DMZSparking.LOGGER.info("[Story] click on {} by {}: not our waiting figure | quest {}, owner {}, flying {}, onGround {}, noAi {}, target {}, stage {}, session {}",
                t.m_6095_().m_20675_(), event.getEntity().m_36316_().getName(),
                t.getPersistentData().m_128461_("dmz_quest_key"),
                t.getPersistentData().m_128461_("dmz_quest_owner"),
                flying, t.m_20096_(), t instanceof Mob mob && mob.m_21525_(),
                target == null ? "none" : target.m_6095_().m_20675_(),
                WaitingActor.stageOf(t), WaitingActor.sessionOf(t));
    }

    /** Right-click a waiting actor: unless it only observes, the player confronts its stage. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Retreating figures swallow the click without confronting.
        if (WaitingActor.isRetreating(event.getTarget())) { event.setCanceled(true); return; }
        if (!WaitingActor.isWaiting(event.getTarget())) { clickLine(event); return; }
        // Cancelled before the side, hand and observer checks, so no click on a waiting figure
        // reaches the normal interaction.
        event.setCanceled(true);
        if (WaitingActor.isObserver(event.getTarget())) return;
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof ServerPlayer player)) return;
        // The click arrives once per hand; only the main hand confronts.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        Stages.confront(player, WaitingActor.stageOf(event.getTarget()));
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only server players, and only while story dynamics are on. Failures are logged at debug
        // level and do not reach the death event.
        if (event.getEntity() instanceof ServerPlayer dead && !dead.m_9236_().m_5776_() && StoryController.dynamic()) {
            try {
                Stages.onDeath(dead);
            } catch (Throwable t) {
                DMZSparking.LOGGER.debug("[Story] death on a stage not handled: {}", t.toString());
            }
        }
    }

    /** Tell a returning player that their stage ended while they were gone. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // remove both tests and consumes the notice, so it is shown once.
        if (event.getEntity() instanceof ServerPlayer player && ENDED_NOTICE.remove(player.m_20148_())) {
            player.m_5661_(Component.m_237115_("message.dmzsparking.story.ended").m_130940_(ChatFormatting.GRAY), false);
        }
    }

}
