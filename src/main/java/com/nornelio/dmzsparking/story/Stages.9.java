package com.nornelio.dmzsparking.story;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.GalaxyState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Stages {

    /**
     * Keys of messages already sent once, such as "session|player|torn|quest".
     */
    private static final Set<String> TOLD = ConcurrentHashMap.newKeySet();

    private static final Map<UUID, String> CATCHING_UP = new ConcurrentHashMap<>();

    private static final Map<UUID, Long> RESUMMON_AT = new ConcurrentHashMap<>();

    /**
     * Keyed by the id of the following scene, and holds a game time before which no new search
     * starts.
     */
    private static final Map<String, Long> SEARCH_HOLD = new ConcurrentHashMap<>();

    public record Gate(String key, String below, int level) {
        public String detail() {
            return ("message.dmzsparking.story.ground_not_ready".equals(key))
                    ? "no fighting ground for the largest figure yet" : "level " + level + " needed: " + below;
        }

        MutableComponent line(StoryEvent event) {
            if ("message.dmzsparking.story.level_needed_party".equals(key)) {
                // Each key takes its arguments in its own order. The party form is below-name,
                // level, actor; the single form is actor, level.
                return Component.m_237110_(key, new Object[]{this.below, this.level, event.actorName()});
            }
            if ("message.dmzsparking.story.level_needed".equals(key)) {
                return Component.m_237110_(key, new Object[]{event.actorName(), this.level});
            }
            return Component.m_237110_(key, new Object[]{event.actorName()});
        }
    }

    private record End(UUID entity, ResourceLocation dimension, long at,
                       StoryEvent event, String questKey, StoryEvent.PhaseEnd end, int step) {}

    private static final Map<UUID, Approach> APPROACHES = new ConcurrentHashMap<>();

    private static final Map<UUID, Throw> THROWS = new ConcurrentHashMap<>();

    private static final Map<UUID, UUID> EXECUTIONERS = new ConcurrentHashMap<>();

    private static final Set<UUID> DROPS = ConcurrentHashMap.newKeySet();

    /**
     * A plain list, accessed only while synchronized on itself.
     */
    private static final List<End> ENDS = new ArrayList<>();

    private static final Set<UUID> DISABLED = ConcurrentHashMap.newKeySet();

    private static final Map<UUID, int[]> BLOCKED = new ConcurrentHashMap<>();

    private static final Map<UUID, Long> CALM = new ConcurrentHashMap<>();

    private static final Set<UUID> LYING = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Long> POWER_BALLS = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> MOONS = new ConcurrentHashMap<>();
    private static final Map<UUID, Vec3> HOVERS = new ConcurrentHashMap<>();

    private static void changeNow(ServerLevel level, End e, ServerPlayer owner, UUID moonId) {
        String waitFor = e.event().questAfter(e.questKey());
        Gate below = waitFor.isEmpty() ? null
                : Stages.sceneGate(e.event(), levelFor(e.event(), waitFor), true,
                                    partyLevels(controllerOf(owner)));
        // The giant waits if the next quest is level-gated for the party, or if its transition is
        // anything but IMMEDIATE.
        if (below != null || (!waitFor.isEmpty()
                && e.event().transitionAfter(e.questKey()) != StoryEvent.Transition.IMMEDIATE)) {
            giantWaits(level, e, owner, waitFor, moonId, below);
            return;
        }
        StatsData data = (StatsData) StatsProvider.get(StatsCapability.INSTANCE, owner).orElse(null);
        PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
        StoryStatus.Status status = pqd == null ? null
                : Stages.sequenceStep(owner, e.event(), e.questKey(), pqd);
        String next = e.event().questAfter(e.questKey());
        Stage stage = stage(level.m_7654_(), e.event());
        StageSession session = StageSessions.of(e.event().id());
        Entity giant = stage == null || next.isEmpty() ? null
                : sessionEnemy(level, session, stage, next);
        Entity moon = moonId == null ? null : level.m_8791_(moonId);
        // The moon passes to the giant only if both still exist. The return skips the "not
        // through" log, since the moon now stays with him.
        if (moon instanceof Projectile held && giant != null) {
            held.m_5602_(giant);
            MOONS.put(giant.m_20148_(), moon.m_20148_());
            DMZSparking.LOGGER.info("[Story] {} stands at the combat point in the tick of the change; "
                    + "the fake moon is his now and stands its time.",
                    giant.m_6095_().m_20676_().getString());
            return;
        }
        // The status is read only for this log line.
        DMZSparking.LOGGER.info("[Story] the change of {} for {} is not through at once ({}) - {}.",
                e.questKey(), owner.m_36316_().getName(),
                status == null ? "no quest data"
                        : status.reason() + ": " + status.detail(),
                moon == null ? "no moon stands" : "the fake moon goes with Vegeta");
    }

    private static void say(ServerLevel level, Vec3 at, Component line,
                            Entity enemy, String questKey, String moment) {
        // The plain line goes out only if no Saiyan scene tells this moment itself.
        if (!SaiyanScenes.tells(level, ownerOf(level, enemy), questKey, moment, at))
            say(level, at, line);
    }

    private static void say(ServerLevel level, Vec3 at, Component line) {
        // Only players within 128 blocks of the speaker hear the line.
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_20182_().m_82554_(at) <= 128.0D)
                Present.line(p, null, line);
        }
    }

    private record Walk(UUID entity, ResourceLocation dimension, Vec3 direction,
                        long from, long until, String stage) {}

    /**
     * A plain list, accessed only while synchronized on itself. Each entry is one figure flying
     * away from a stage.
     */
    private static final List<Walk> WALKS = new ArrayList<>();

    public static boolean departing(String stageId) {
        synchronized (WALKS) {
            for (Walk w : WALKS) {
                if (w.stage().equals(stageId)) return true;
            }
        }
        return false;
    }

    private static final Set<String> HELD_BY_DEPARTURE = ConcurrentHashMap.newKeySet();

    static final long LEAVE_WAIT = 1200L;

    private static boolean heldByDeparture(StoryEvent event) {
        if (!departing(event.id())) return false;
        // Logs once per event while it is held. The entry is removed when the last departing
        // figure is gone.
        if (HELD_BY_DEPARTURE.add(event.id()))
            DMZSparking.LOGGER.info("[Story] {} is still leaving the scene of {} - nobody new "
                    + "stands there until he is gone.", departingName(event), event.id());
        return true;
    }

    private static String departingName(StoryEvent event) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        synchronized (WALKS) {
            for (Walk w : WALKS) {
                // Without a running server no figure can be looked up, and the event's actor name
                // is used.
                if (!w.stage().equals(event.id()) || server == null) continue;
                ServerLevel level = server.m_129880_(ResourceKey
                        .m_135785_(Registries.f_256858_, w.dimension()));
                Entity figure = level == null ? null : level.m_8791_(w.entity());
                if (figure != null) return figure.m_7755_().getString();
            }
        }
        return event.actorName();
    }

    public static String departureHoldProbe(MinecraftServer server) {
        String probe = "selftest:departure";
        synchronized (WALKS) {
            WALKS.add(new Walk(UUID.randomUUID(), Level.f_46428_.m_135782_(),
                    new Vec3(0.0D, 0.0D, 1.0D), 0L, Long.MAX_VALUE, probe));
        }
        // The probe must hold its own stage id and no other one.
        boolean held = departing(probe) && !departing("selftest:other");
        // The probe's random entity id matches no figure, so one tick of walks must drop it and
        // reopen the stage.
        tickWalks(server);
        boolean open = !departing(probe);
        // Cleans up in case the tick left the probe listed.
        synchronized (WALKS) {
            WALKS.removeIf(w -> w.stage().equals(probe));
        }
        // An empty string means the check passed. Otherwise it describes which half failed.
        return (held && open) ? "" : "the departure hold "
                + (held ? "does not end when its figure is gone" : "does not hold its scene alone");
    }

    private static String observerNames(StoryEvent event) {
        StringBuilder out = new StringBuilder();
        for (StoryEvent.SceneActor actor : event.scene().actors()) {
            // Waiting actors and combatants are not observers. With none left, the event's actor
            // name stands in.
            if (actor.role() == StoryEvent.ActorRole.WAITING
                    || actor.role() == StoryEvent.ActorRole.COMBATANT) continue;
            out.append(out.length() == 0 ? "" : ", ").append(actor.name());
        }
        return out.length() == 0 ? event.actorName() : out.toString();
    }

    private static StoryEvent nextScene(StoryEvent event) {
        // The first matching scene in StoryEvents.all() order wins.
        for (StoryEvent next : StoryEvents.all()) {
            if (next.kind() == StoryEvent.Kind.SHARED_SCENE
                    && event.id().equals(next.scene().relativeTo())) return next;
        }
        return null;
    }

    public static String placeName(String location) {
        String[] parts = location.split("\\.");
        // Takes the second-to-last dotted segment and title-cases its words.
        // "story.kame_house.name" gives "Kame House" and "north_city" gives "North City". If no
        // word is left, the input comes back unchanged.
        String raw = parts.length >= 2 ? parts[parts.length - 2] : location;
        StringBuilder out = new StringBuilder();
        for (String word : raw.split("_")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.length() == 0 ? location : out.toString();
    }

    static void ensureNextSceneSearch(MinecraftServer server, StoryEvent event) {
        GalaxyState galaxy = GalaxyState.of(server);
        // A read-only galaxy starts no searches.
        if (galaxy.readOnly()) return;
        long now = server.m_129783_().m_46467_();
        for (StoryEvent next : StoryEvents.all()) {
            if (next.kind() != StoryEvent.Kind.SHARED_SCENE
                    || !event.id().equals(next.scene().relativeTo())) continue;
            // A scene that already has a stage is not searched again.
            if (GalaxyState.stageState(galaxy.data(), next.id()) != null) continue;
            Long hold = SEARCH_HOLD.get(next.id());
            if (hold != null && now < hold) continue;
            sceneSearch(server, galaxy.data(), next);
        }
    }

    private static Stage nextSceneStage(MinecraftServer server, StoryEvent event) {
        for (StoryEvent next : StoryEvents.all()) {
            if (next.kind() != StoryEvent.Kind.SHARED_SCENE
                    || !event.id().equals(next.scene().relativeTo())) continue;
            Stage there = stage(server, next);
            if (there != null) return there;
        }
        return null;
    }

    private static boolean observersLeave(ServerLevel level, StoryEvent event,
                                          Stage stage, Collection<UUID> members) {
        MinecraftServer server = level.m_7654_();
        StoryEvent next = nextScene(event);
        Stage there = nextSceneStage(server, event);
        // With no planned destination the figure leaves along the event's own axis. Otherwise it
        // flies straight from this stage's center toward the next one.
        Vec3 away = there == null ? departureAxis(server, event, stage)
                : departureAxis(stage.center(), there.center(), null);
        // The event-wide state records whether a destination exists, but each member gets
        // LOCAL_DEPARTED either way.
        setDeparture(server, event.id(),
                there == null ? "LOCAL_DEPARTED" : "DESTINATION_READY");
        for (UUID id : members) {
            ServerPlayer member = server.m_6846_().m_11259_(id);
            if (member != null)
                StoryState.setDeparture(member, event.id(), "LOCAL_DEPARTED", away);
        }
        int left = 0;
        for (Stage.ActorSpawn at : stage.actorSpawns()) {
            Entity actor = at.actor().isEmpty() ? null
                    : WaitingActor.observer(level, event, at.actor(), at.pos());
            if (actor == null) continue;
            actor.getPersistentData().m_128379_("dmzsparking.departing", true);
            face(actor, actor.m_20182_().m_82549_(away));
            synchronized (WALKS) {
                // The walk starts 20 ticks from now and lasts at most 220 ticks. At game time 1000
                // the figure flies from 1020 until 1240, unless it reaches an unloaded chunk
                // first.
                WALKS.add(new Walk(actor.m_20148_(), level.m_46472_().m_135782_(),
                        away, level.m_46467_() + 20L, level.m_46467_() + 20L + 220L,
                        event.id()));
            }
            boolean namesWay = next != null && StoryProgress.namesTheWay(next.firstQuest(),
                    QuestGuide.next(event.closingQuest(), SagaOrder.MANDATORY,
                            StoryController::questKeysOf));
            say(level, actor.m_20182_(), there != null && namesWay
                    ? Component.m_237110_("message.dmzsparking.story.relocate_toward",
                            new Object[]{at.actor(), roundedDistance(
                                    Math.sqrt(there.center().m_123331_(stage.center())))
                            + " blocks to the " + StoryController.compass(
                                    Vec3.m_82512_(stage.center()), there.center())})
                    : Component.m_237110_("message.dmzsparking.story.relocate",
                            new Object[]{at.actor()}));
            ++left;
            DMZSparking.LOGGER.info("[Story] execution complete - {} leaves the scene of {} {} "
                            + "({}, {}) - gone at the edge of the loaded area; {}.", at.actor(),
                    event.id(), there == null ? "along its axis"
                            : "toward " + placeName(next.scene().location()) + " at " + there.center(),
                    String.format(Locale.ROOT, "%.2f", away.f_82479_),
                    String.format(Locale.ROOT, "%.2f", away.f_82481_),
                    there != null ? "the destination was planned already"
                            : next == null ? "no scene follows"
                                    : placeName(next.scene().location()) + " is searched on its own");
        }
        // Starts the search for a following scene that has no stage yet. Scenes already planned or
        // under a search hold are skipped there.
        if (next != null) ensureNextSceneSearch(server, event);
        // True only if at least one observer was found and set off.
        return left > 0;
    }

    static void tickWalks(MinecraftServer server) {
        if (WALKS.isEmpty()) return;
        long now = server.m_129783_().m_46467_();
        List<String> ended = new ArrayList<>();
        synchronized (WALKS) {
            Iterator<Walk> it = WALKS.iterator();
            while (it.hasNext()) {
                Walk w = it.next();
                ServerLevel level = server.m_129880_(ResourceKey
                        .m_135785_(Registries.f_256858_, w.dimension()));
                Entity actor = level == null ? null : level.m_8791_(w.entity());
                // A figure that cannot be found ends its walk at once, as does one past its end
                // tick. This runs before the start check, so a figure lost during the lead-in also
                // frees its stage.
                if (actor == null || now >= w.until()) {
                    if (actor != null) actor.m_146870_();
                    it.remove();
                    ended.add(w.stage());
                    continue;
                }
                DBSagasEntity saga = actor instanceof DBSagasEntity asSaga ? asSaga : null;
                // During the 20-tick lead-in the figure only stands facing its way out. The walk
                // stays listed, so the stage counts as departing.
                if (now < w.from()) continue;
                long t = now - w.from();
                if (saga != null) {
                    if (!saga.isFlying()) saga.setFlying(true);
                    // After the first 10 ticks of flight the figure switches to fast flight,
                    // matching the speed step below.
                    saga.setFlyingFast(t > 10L);
                }
                actor.m_20242_(true);
                // Slow for the first 10 ticks, then 0.7 blocks a tick along the axis.
                double speed = t < 10L ? 0.25D : 0.7D;
                // The climb tapers: 0.35 a tick up to tick 30, 0.15 up to tick 80, then 0.05. Over
                // the full 220 ticks that rises about 23.5 blocks.
                double climb = t < 30L ? 0.35D : (t < 80L ? 0.15D : 0.05D);
                Vec3 next = actor.m_20182_()
                        .m_82549_(w.direction().m_82490_(speed)).m_82520_(0.0D, climb, 0.0D);
                actor.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
                actor.m_20256_(w.direction().m_82490_(speed));
                face(actor, next.m_82549_(w.direction()));
                // Nose up steeply while climbing hard, then level off to a shallow angle.
                actor.m_146926_(t < 30L ? -25.0F : -8.0F);
                // Trail particles only on even game ticks, half the particle load for the same
                // look.
                if ((now & 1L) == 0L) {
                    level.m_8767_((SimpleParticleType) MainParticles.KI_TRAIL.get(),
                            next.f_82479_, next.f_82480_ + 0.6D, next.f_82481_, 3, 0.2D, 0.2D, 0.2D, 0.0D);
                }
                // the figure is gone once it reaches a chunk that is not loaded
                if (level.m_7726_().m_7131_((int) Math.floor(next.f_82479_) >> 4,
                        (int) Math.floor(next.f_82481_) >> 4) == null) {
                    actor.m_146870_();
                    it.remove();
                    ended.add(w.stage());
                }
            }
        }
        // A stage stays held while any other walk for it is still listed. Only when its last
        // figure is gone is the hold lifted and the reopening logged.
        for (String stageId : ended) {
            if (departing(stageId)) continue;
            if (HELD_BY_DEPARTURE.remove(stageId)) {
                DMZSparking.LOGGER.info("[Story] the departing figure of {} is gone - the scene "
                        + "is open again for whoever comes next.", stageId);
            } else {
                DMZSparking.LOGGER.debug("[Story] the departing figure of {} is gone; nobody was held.", stageId);
            }
        }
    }

    /**
     * Clears every piece of per-run story state. The plain lists are cleared under their own
     * locks.
     */
    static void dropEnds() {
        synchronized (ENDS) {
            ENDS.clear();
        }
        DISABLED.clear();
        APPROACHES.clear();
        THROWS.clear();
        DROPS.clear();
        LYING.clear();
        POWER_BALLS.clear();
        EXECUTIONERS.clear();
        BLOCKED.clear();
        CATCHING_UP.clear();
        MOONS.clear();
        HOVERS.clear();
        CALM.clear();
        synchronized (WALKS) { WALKS.clear(); }
        HELD_BY_DEPARTURE.clear();
    }

    static boolean sessionEnemyPresent(ServerLevel level, StageSession session,
                                       Stage stage, String questKey) {
        // The search box is a cube of fightRadius around the center, not a sphere.
        AABB box = new AABB(stage.center()).m_82400_(stage.fightRadius());
        Set<UUID> members = session.members();
        for (Entity e : level.m_6249_(null, box,
                x -> x.getPersistentData().m_128441_("dmz_quest_key"))) {
            CompoundTag d = e.getPersistentData();
            if (!questKey.equals(d.m_128461_("dmz_quest_key")) || WaitingActor.isWaiting(e)) continue;
            // An enemy already tagged with this session counts as present.
            if (session.sessionId() != null
                    && session.sessionId().equals(WaitingActor.sessionOf(e))) return true;
            try {
                // An enemy owned by a session member is adopted into the session. An owner that
                // does not parse as a UUID is skipped.
                if (!members.contains(UUID.fromString(d.m_128461_("dmz_quest_owner")))) continue;
                WaitingActor.tag(e, stage.id(), session.sessionId(), false);
                return true;
            } catch (IllegalArgumentException ignore) { }
        }
        return false;
    }

    private static void ensureEnemy(ServerLevel level, StageSession session,
                                    Stage stage, ServerPlayer controller, String questKey) {
        if (sessionEnemyPresent(level, session, stage, questKey)) return;

        long now = level.m_46467_();
        // After a refusal or an unusable ground, no resummon is tried until this game time.
        Long hold = RESUMMON_AT.get(session.sessionId());
        if (hold != null && now < hold) return;

        StatsData data = (StatsData) StatsProvider.get(StatsCapability.INSTANCE, controller).orElse(null);
        PlayerQuestData pqd = (data == null) ? null : data.getPlayerQuestData();
        boolean failed = pqd != null
                && pqd.getQuestStatus(questKey) == PlayerQuestData.QuestStatus.FAILED;

        StoryEvent event = StoryEvents.byId(session.stageId());
        String torn = (event == null) ? null
                : fightingGroundWhy(level, event, stage, questKey);
        if (torn != null) {
            // 1200 ticks is one minute at 20 ticks a second.
            RESUMMON_AT.put(session.sessionId(), now + 1200L);
            // The party hears about an unusable ground once per session, controller and quest.
            if (TOLD.add(session.sessionId() + "|" + controller.m_20148_() + "|torn|" + questKey)) {
                for (ServerPlayer member : PartyManager
                        .getAllPartyMembers(controller)) {
                    if (member != null) member.m_5661_(groundTorn(questKey, event), false);
                }
                DMZSparking.LOGGER.warn("[Story] {} is not brought back at the stage of {} for {}: {} "
                        + "- the quest stays as it is.",
                        questKey, session.stageId(), controller.m_36316_().getName(), torn);
            }
            return;
        }
        Stage.ActorSpawn at = stage.firstSpawn();
        // The spawn plan is registered before the quest starts so the enemy appears at the stage
        // spawn.
        if (event != null) registerPlan(level, controller.m_20148_(), questKey, event, at, stage.combatPoint() != null); else SpawnPlans.register(level, controller.m_20148_(), questKey, at.pos(), at.yaw());
        // The flag marks this start as coming from the story. Resetting it and dropping the plan
        // in finally keeps both from leaking into later starts, even when a start throws.
        StoryController.starting = true;
        Component refused;
        try (DynamicStartScope ignored = DynamicStartScope.open(questKey,
                event != null && event.ignoreStartBiome())) {
            refused = failed ? QuestService.startQuest(controller, questKey)
                             : QuestService.resummonQuest(controller, questKey);
        } finally {
            StoryController.starting = false;
            SpawnPlans.drop(controller.m_20148_(), questKey);
        }
        // A refused start waits a minute before the next try. Only a successful one tags the new
        // enemies.
        if (refused != null) {
            RESUMMON_AT.put(session.sessionId(), now + 1200L);
        } else {
            tagEnemies(level, stage, controller.m_20148_(), questKey, session);
        }
        DMZSparking.LOGGER.info("[Story] {} is back at the stage of {} for {} ({}) - {}.",
                questKey, session.stageId(), controller.m_36316_().getName(),
                failed ? "restarted after a failure" : "resummoned",
                refused == null ? "the enemy is back" : "DragonMineZ said: " + refused.getString());
    }

    private static void tagEnemies(ServerLevel level, Stage stage, UUID owner,
                                   String questKey, StageSession session) {
        // Without a session id there is nothing to tag with.
        if (session.sessionId() == null) return;
        AABB box = new AABB(stage.center()).m_82400_(stage.fightRadius());
        for (Entity e : level.m_6249_(null, box,
                x -> x.getPersistentData().m_128441_("dmz_quest_key"))) {
            CompoundTag d = e.getPersistentData();
            if (!questKey.equals(d.m_128461_("dmz_quest_key"))) continue;
            // Only enemies of this owner's scene are tagged, and ones already in the session are
            // skipped.
            if (!owner.toString().equals(StoryController.sceneOwnerOf(level.m_7654_(), d))) continue;
            if (session.sessionId().equals(WaitingActor.sessionOf(e))) continue;
            WaitingActor.tag(e, stage.id(), session.sessionId(), false);
        }
    }

    static void tickActors(MinecraftServer server) {
        for (StageSession session : StageSessions.all()) {
            // Only reserved sessions that have a waiting actor are ticked.
            if (session.state() != StageSession.State.RESERVED
                    || session.waitingActor() == null) continue;
            StoryEvent event = StoryEvents.byId(session.stageId());
            Stage stage = event == null ? null : stage(server, event);
            if (stage == null) continue;
            ServerLevel level = levelOf(server, stage);
            if (level == null) continue;
            WaitingActor.tick(level, session, stage, onlineMembers(server, session));
        }
    }
}
