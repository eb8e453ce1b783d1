package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.GalaxyState;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Stages {

    static final int RETREAT_PAUSE = 30;

    private static String departure(net.minecraft.server.MinecraftServer server, String sceneId) {
        CompoundTag s = GalaxyState.stage(GalaxyState.of(server).data(), sceneId);
        // A missing stage reads as an empty state, never null.
        return s == null ? "" : s.m_128461_("departure");
    }

    private static boolean leavePendingLegacy(net.minecraft.server.MinecraftServer server, String sceneId) {
        CompoundTag s = GalaxyState.stage(GalaxyState.of(server).data(), sceneId);
        // This flag is only read here; setDeparture clears it whenever the departure state
        // changes.
        return s != null && s.m_128471_("observersLeavePending");
    }

    private static void setDeparture(net.minecraft.server.MinecraftServer server, String sceneId, String state) {
        GalaxyState server0 = GalaxyState.of(server);
        // In read-only state nothing is written.
        CompoundTag s = server0.readOnly() ? null : GalaxyState.stage(server0.data(), sceneId);
        // Setting the same state again is a no-op: nothing is marked dirty and the legacy flag
        // stays.
        if (s == null || state.equals(s.m_128461_("departure"))) return;
        s.m_128359_("departure", state);
        s.m_128473_("observersLeavePending");
        // Marks the saved data dirty so the change is written with the world.
        server0.m_77762_();
    }

    /**
     * The horizontal direction a departure leaves in: from the related stage towards this one, else from
     * the center towards the observer's spot; straight north when neither gives a direction.
     */
    public static net.minecraft.world.phys.Vec3 departureAxis(net.minecraft.core.BlockPos vip,
                                                              net.minecraft.core.BlockPos center,
                                                              net.minecraft.world.phys.Vec3 ownSpot) {
        // Worked example: related stage at (0,64,0) and center at (3,70,4) give (3,0,4), which has
        // length 5 and becomes (0.6,0,0.8) once normalized. Height is always dropped.
        net.minecraft.world.phys.Vec3 out = vip == null ? null
                : new net.minecraft.world.phys.Vec3(center.m_123341_() - vip.m_123341_(),
                0, center.m_123343_() - vip.m_123343_());
        // Block coordinates differ by whole numbers, so the squared length is 0 or at least 1.
        // Below 1 means both stages share a center block, and then the observer's spot is tried
        // instead.
        if ((out == null || out.m_82556_() < 1.0) && ownSpot != null) {
            // The spot is a free position, so it is measured from the middle of the center block,
            // hence the 0.5.
            out = new net.minecraft.world.phys.Vec3(ownSpot.f_82479_ - (center.m_123341_() + 0.5),
                    0, ownSpot.f_82481_ - (center.m_123343_() + 0.5));
        }
        // An observer standing less than a block from the center also lands here, on (0,0,-1).
        if (out == null || out.m_82556_() < 1.0) return new net.minecraft.world.phys.Vec3(0, 0, -1);
        // The result always has length 1, so callers can scale it by a distance.
        return out.m_82541_();
    }

    /** As {@link #departureAxis(net.minecraft.core.BlockPos, net.minecraft.core.BlockPos, net.minecraft.world.phys.Vec3)}, looked up in the story. */
    private static net.minecraft.world.phys.Vec3 departureAxis(net.minecraft.server.MinecraftServer server,
                                                               StoryEvent event, Stage stage) {
        // An empty relativeTo means no related stage, and the lookup is skipped.
        StoryEvent vipEvent = event.scene().relativeTo().isEmpty() ? null
                : StoryEvents.byId(event.scene().relativeTo());
        Stage vip = vipEvent == null ? null : stage(server, vipEvent);
        // the observer's spot is that of the first placed actor who is not waiting
        net.minecraft.world.phys.Vec3 myPlace = null;
        // The order of actorSpawns decides which spot counts. Spawns without an actor name and
        // WAITING actors are skipped.
        for (Stage.ActorSpawn a : stage.actorSpawns()) {
            StoryEvent.SceneActor actor = a.actor().isEmpty() ? null : event.actorNamed(a.actor());
            if (actor != null && actor.role() != StoryEvent.ActorRole.WAITING) { myPlace = a.pos(); break; }
        }
        // With no related stage only the observer's spot decides, and with neither the axis is
        // north.
        return departureAxis(vip == null ? null : vip.center(), stage.center(), myPlace);
    }

    /** A scheduled end of a downed figure: when, in which dimension, and for which quest. */
    private record End(UUID entity, ResourceLocation dimension, long at, StoryEvent event, String questKey,
                       StoryEvent.PhaseEnd end, int step) {}

    private static final Map<UUID, Throw> THROWS = new ConcurrentHashMap<>();
    /** Downed figures that are brought to the ground and held still. */
    private static final Set<UUID> DROPS = ConcurrentHashMap.newKeySet();

    /** The end written on a downed figure's tag, or null when none is pending or it is unknown. */
    public static StoryEvent.PhaseEnd pendingEnd(CompoundTag data) {
        // Both keys are required; a tag with only one of them has no pending end.
        if (!data.m_128441_("dmzsparking.end") || !data.m_128441_("dmzsparking.endQuest")) return null;
        try {
            // A name no longer in PhaseEnd throws here and is read as no pending end, so loading
            // does not fail.
            return StoryEvent.PhaseEnd.valueOf(data.m_128461_("dmzsparking.end"));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /**
     * Picks up the pending end of a figure loaded from disk: puts it down again and schedules its end once.
     * Returns whether an end was pending.
     */
    static boolean resumeEnd(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        StoryEvent.PhaseEnd due = pendingEnd(tag);
        if (due == null) return false;
        String questKey = tag.m_128461_("dmzsparking.endQuest");
        StoryEvent event = StoryEvents.forQuest(questKey);
        // With an unknown quest nothing is restored and the figure is left as loaded.
        if (event == null) return false;
        boolean executed = "EXECUTED".equals(tag.m_128461_("dmzsparking.endState"));
        if (!executed) {
            // Not yet executed: set it back onto the ground when its chunk is loaded.
            int x = net.minecraft.util.Mth.m_14107_(entity.m_20185_());
            int z = net.minecraft.util.Mth.m_14107_(entity.m_20189_());
            // Ground height is only read when the chunk is already available; otherwise the saved
            // height is kept.
            if (level.m_7726_().m_7131_(x >> 4, z >> 4) != null) {
                entity.m_6034_(entity.m_20185_(), CrashSite.groundY(level, x, z) + 1, entity.m_20189_());
            }
        }
        StoryEvent.QuestPhase end = event.scene().phaseOf(questKey);
        // down() needs a living figure and its quest phase. Any other figure gets a lighter hold:
        // no health change and no lowering, since it never enters DROPS.
        if (entity instanceof net.minecraft.world.entity.LivingEntity living && end != null) {
            down(living, end);
            if (executed) {
                // down() marks it as down again; an executed figure keeps its state and stays hidden.
                tag.m_128359_("dmzsparking.endState", "EXECUTED");
                living.m_6842_(true);
            }
        } else {
            entity.m_20331_(true);
            entity.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            if (entity instanceof net.minecraft.world.entity.Mob mob) {
                mob.m_21557_(true);
                mob.m_6710_(null);
            }
            // An executed figure keeps its EXECUTED state.
            if (!executed) tag.m_128359_("dmzsparking.endState", "DOWN");
            DISABLED.add(entity.m_20148_());
        }
        // One scheduled end per figure.
        synchronized (ENDS) {
            // ENDS is a plain ArrayList, so every access holds its monitor. A figure that already
            // has an end scheduled returns true here without a second entry, and still counts as
            // pending.
            for (End e : ENDS) if (e.entity().equals(entity.m_20148_())) return true;
            // An executed figure is credited on the next tick, a downed one gets its end in 32 ticks.
            ENDS.add(new End(entity.m_20148_(), level.m_46472_().m_135782_(),
                    level.m_46467_() + (executed ? 1 : 32), event, questKey, due, 0));
        }
        DMZSparking.LOGGER.info("[Story] {} ({}) came back from disk {} - {}.", entity.m_6095_().m_20676_().getString(),
                questKey, "EXECUTED".equals(tag.m_128461_("dmzsparking.endState")) ? "executed" : "disabled",
                "EXECUTED".equals(tag.m_128461_("dmzsparking.endState")) ? "only the credit is owed"
                        : "its end by " + due + " resumes once, in 32 ticks");
        return true;
    }

    /**
     * Guarded by synchronizing on ENDS itself.
     */
    private static final java.util.List<End> ENDS = new java.util.ArrayList<>();
    /** Knocked out of the scene, untouchable: harmless until the end action is due. */
    private static final java.util.Set<UUID> DISABLED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Null counts as not down.
     */
    public static boolean isDown(net.minecraft.world.entity.Entity entity) {
        return entity != null && DISABLED.contains(entity.m_20148_());
    }

    enum Blocked { TARGET, SHOT, BLOW }

    /**
     * One counter per Blocked value, indexed by its ordinal.
     */
    private static final java.util.Map<UUID, int[]> BLOCKED = new java.util.concurrent.ConcurrentHashMap<>();

    static void blocked(net.minecraft.world.entity.Entity figure, Blocked what) {
        BLOCKED.computeIfAbsent(figure.m_20148_(), k -> new int[Blocked.values().length])[what.ordinal()]++;
    }

    private static int[] blockedOf(UUID figure) {
        // Reading takes the counts out, so a second call for the same figure returns zeros.
        int[] counts = BLOCKED.remove(figure);
        return counts == null ? new int[Blocked.values().length] : counts;
    }

    /** Whether a hit of {@code diff} brings health down to the threshold share of the maximum health. */
    public static boolean reachesThreshold(float health, float diff, float max, double threshold) {
        // Worked example: health 40, hit 15, max 100 and threshold 0.25 give 25 <= 25, which is
        // true. Landing exactly on the share counts.
        return health - diff <= max * threshold;
    }

    /**
     * Lowest priority, so this handler runs after the others and has the final say on cancelling.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void onAttack(LivingAttackEvent ev) {
        if (ev.getEntity().m_9236_().f_46443_) return;
        // A downed or resting figure cannot be hit.
        if (DISABLED.contains(ev.getEntity().m_20148_()) || CALM.containsKey(ev.getEntity().m_20148_())) {
            ev.setCanceled(true);
            return;
        }
        // Neither can it deal blows.
        net.minecraft.world.entity.Entity attacker = ev.getSource().m_7639_();
        if (attacker != null && DISABLED.contains(attacker.m_20148_())) {
            ev.setCanceled(true);
            blocked(attacker, Blocked.BLOW);
            DMZSparking.LOGGER.warn("[Story] a blow of the downed {} on {} was caught - a scene's figure hurts nobody.",
                    attacker.m_6095_().m_20676_().getString(), ev.getEntity().m_7755_().getString());
        } else if (attacker != null && CALM.containsKey(attacker.m_20148_())) {
            ev.setCanceled(true);
            DMZSparking.LOGGER.warn("[Story] a blow of the resting {} on {} was caught - he is harmless until his rest is over.",
                    attacker.m_6095_().m_20676_().getString(), ev.getEntity().m_7755_().getString());
        }
    }

    /** A downed or resting figure shoots no more than it strikes: its shots do not enter the world. */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.HIGHEST)
    public static void onShot(net.minecraftforge.event.entity.EntityJoinLevelEvent ev) {
        if (ev.getLevel().m_5776_()) return;
        if (!(ev.getEntity() instanceof net.minecraft.world.entity.projectile.Projectile shot)) return;
        // A scene's fake moon saved with the world is dropped on load.
        if (shot.getPersistentData().m_128471_(SCENE_MOON_TAG)) {
            // A moon spawned during play passes through; only one loaded from disk is discarded.
            if (ev.loadedFromDisk()) {
                ev.setCanceled(true);
                shot.m_146870_();
                DMZSparking.LOGGER.info("[Story] a scene's fake moon was saved in the sky - gone on load; the Power Ball brings its own.");
            }
            return;
        }
        // Fast path: with nobody down or resting, no shot is checked.
        if (DISABLED.isEmpty() && CALM.isEmpty()) return;
        net.minecraft.world.entity.Entity shooter = shot.m_19749_();
        if (shooter != null && DISABLED.contains(shooter.m_20148_())) {
            ev.setCanceled(true);
            blocked(shooter, Blocked.SHOT);
            DMZSparking.LOGGER.warn("[Story] a {} of the downed {} was stopped before it entered the world - a scene's figure fires nothing.",
                    shot.m_6095_().m_20676_().getString(), shooter.m_6095_().m_20676_().getString());
        } else if (shooter != null && CALM.containsKey(shooter.m_20148_())) {
            ev.setCanceled(true);
            DMZSparking.LOGGER.warn("[Story] a {} of the resting {} was stopped before it entered the world - he is harmless until his rest is over.",
                    shot.m_6095_().m_20676_().getString(), shooter.m_6095_().m_20676_().getString());
        }
    }

    /** Resting figures and the game time their rest ends. */
    private static final java.util.Map<UUID, Long> CALM = new java.util.concurrent.ConcurrentHashMap<>();
    /** Tag with the game time until which a resting figure rests. */
    public static final String CALM_UNTIL_TAG = "dmzsparking.calmUntil";
    static final double LYING_LIFT = 0.25;

    public static boolean isCalm(net.minecraft.world.entity.Entity entity) {
        return entity != null && CALM.containsKey(entity.m_20148_());
    }

    /**
     * A quest mob that joins starts its rest right away: the deadline comes from its tag, or, for a fresh
     * figure, from the calm quest of its owner, and is then written onto the tag.
     */
    static void onCalmEnemyJoin(net.minecraft.server.level.ServerLevel level,
                                net.minecraft.world.entity.Entity entity, boolean loadedFromDisk) {
        if (!(entity instanceof net.minecraft.world.entity.Mob mob)) return;
        CompoundTag tag = entity.getPersistentData();
        if (!tag.m_128441_("dmz_quest_key")) return;
        long now = level.m_46467_();
        // 0 means no deadline.
        long until = tag.m_128441_(CALM_UNTIL_TAG) ? tag.m_128454_(CALM_UNTIL_TAG) : 0L;
        // A figure loaded from disk never takes a new deadline from its owner. Without the tag it
        // does not rest.
        if (until == 0 && !loadedFromDisk) {
            // A fresh figure rests only when its quest is the owner's calm quest.
            ServerPlayer watcher = ownerOf(level, entity);
            if (watcher != null && tag.m_128461_("dmz_quest_key").equals(StoryState.calmQuest(watcher))) {
                until = StoryState.calmUntil(watcher);
            }
        }
        if (until == 0) return;
        // When the deadline has passed, only a figure carrying the tag is released. A fresh figure
        // whose owner's deadline has passed joins without a rest.
        if (now >= until) {
            if (tag.m_128441_(CALM_UNTIL_TAG)) { // its rest ran out while it was away
                releaseCalm(mob);
                DMZSparking.LOGGER.info("[Story] {} ({}) came back after his rest was over - he fights at once.",
                        entity.m_6095_().m_20676_().getString(), tag.m_128461_("dmz_quest_key"));
            }
            return;
        }
        // Written onto the tag so that a save and reload keeps the same deadline.
        tag.m_128356_(CALM_UNTIL_TAG, until);
        // Held while resting: no AI, no target, invulnerable, not moving.
        mob.m_21557_(true);
        mob.m_20331_(true);
        mob.m_6710_(null);
        mob.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        CALM.put(entity.m_20148_(), until);
        // Rounds up to whole seconds at 20 ticks each. For example, 21 ticks left gives (21+19)/20
        // = 2 s.
        long seconds = (until - now + 19) / 20;
        DMZSparking.LOGGER.info("[Story] {} ({}) rests until game time {} ({} s{}) - no target, no blow, no hit on him.",
                entity.m_6095_().m_20676_().getString(), tag.m_128461_("dmz_quest_key"), until, seconds,
                loadedFromDisk ? ", what was left before the stop" : "");
    }

    /** Ends a rest: clears the tag and gives the mob its AI and vulnerability back. */
    private static void releaseCalm(net.minecraft.world.entity.Mob mob) {
        CALM.remove(mob.m_20148_());
        mob.getPersistentData().m_128473_(CALM_UNTIL_TAG);
        mob.m_21557_(false);
        mob.m_20331_(false);
    }

    private static void tickCalm(net.minecraft.server.MinecraftServer server) {
        if (CALM.isEmpty()) return;
        // Overworld game time is the clock for every rest deadline, whichever level the figure is
        // in.
        long now = server.m_129783_().m_46467_();
        for (java.util.Map.Entry<UUID, Long> entry : CALM.entrySet()) {
            net.minecraft.world.entity.Entity e = null;
            net.minecraft.server.level.ServerLevel level = null;
            for (net.minecraft.server.level.ServerLevel l : server.m_129785_()) {
                e = l.m_8791_(entry.getKey());
                if (e != null) { level = l; break; }
            }
            // An unloaded figure leaves CALM here, but its tag still holds the deadline, so
            // onCalmEnemyJoin restores the rest when it loads again.
            if (!(e instanceof net.minecraft.world.entity.Mob mob)) { CALM.remove(entry.getKey()); continue; }
            if (now >= entry.getValue()) {
                releaseCalm(mob);
                // The rest ends with a roar.
                level.m_6263_(null, mob.m_20185_(), mob.m_20186_(), mob.m_20189_(),
                        MainSounds.VEGETA_OOZARU_GROWL.get(), net.minecraft.sounds.SoundSource.HOSTILE, 2.5F, 0.9F);
                DMZSparking.LOGGER.info("[Story] {} ({}) ends his rest - he fights.",
                        mob.m_6095_().m_20676_().getString(), mob.getPersistentData().m_128461_("dmz_quest_key"));
            } else {
                // Held in place, without a target, facing the nearest player.
                mob.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
                if (mob.m_5448_() != null) mob.m_6710_(null);
                net.minecraft.world.entity.player.Player nearest = level.m_45930_(mob, 128);
                if (nearest != null) look(mob, nearest.m_146892_());
            }
        }
    }

    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent ev) {
        if (!(ev.getEntity().m_9236_() instanceof ServerLevel level) || !StoryController.dynamic()) return;
        net.minecraft.world.entity.Entity enemy = ev.getEntity();
        // Waiting actors are never staged.
        if (!enemy.getPersistentData().m_128441_("dmz_quest_key") || WaitingActor.isWaiting(enemy)) return;
        String questKey = enemy.getPersistentData().m_128461_("dmz_quest_key");
        StoryEvent event = StoryEvents.forQuest(questKey);
        if (event == null || event.kind() != StoryEvent.Kind.SHARED_SCENE) return;
        StoryEvent.QuestPhase end = event.scene().phaseOf(questKey);
        if (end == null || end.end() == StoryEvent.PhaseEnd.KILL) return; // a plain kill needs no staging
        // An already-downed figure takes no further damage.
        if (DISABLED.contains(enemy.m_20148_())) { ev.setCanceled(true); return; }
        LivingEntity living = (LivingEntity) ev.getEntity();
        // Above the threshold the hit goes through normally.
        if (!reachesThreshold(living.m_21223_(), ev.getAmount(), living.m_21233_(), end.threshold())) return;
        // The hit that would cross the threshold never lands; down() sets the health itself.
        ev.setCanceled(true);

        down(living, end);

        // The owner of the figure, or else the player who dealt the hit, is owed the end.
        ServerPlayer owner = ownerOf(level, living);
        // The attacker is only credited when it is a server player.
        if (owner == null && ev.getSource().m_7639_() instanceof ServerPlayer direct) owner = direct;
        if (owner != null) StoryState.owe(owner, event.id(), questKey, "DOWN");
        // 32 ticks, the same delay resumeEnd uses for a downed figure after a reload.
        scheduleEnd(level, enemy.m_20148_(), level.m_46467_() + 32L, event, questKey, end.end());

        String name = enemy.m_6095_().m_20676_().getString();
        String ender = end.executioner().isEmpty() ? event.actorName() : end.executioner();
        boolean played = SaiyanScenes.tells(level, owner, questKey, "down", enemy.m_20182_());
        for (ServerPlayer p : level.m_6907_()) {
            // When the scene tells it, no chat line; otherwise only players within 128 blocks get one.
            if (played || p.m_20182_().m_82554_(enemy.m_20182_()) > 128) continue;
            p.m_5661_(Component.m_237110_(end.end() == StoryEvent.PhaseEnd.DISABLED_THEN_EXECUTED
                    ? "message.dmzsparking.story.disabled" : "message.dmzsparking.story.transforms", name, ender)
                    .m_130940_(ChatFormatting.GOLD), false);
        }
        DMZSparking.LOGGER.info("[Story] {} ({}) is down at {} % - owed to {}: the scene ends it by {} in {} ticks, then DragonMineZ credits it.",
                name, questKey, Math.round(end.threshold() * 100), owner == null ? "nobody" : owner.m_36316_().getName(),
                end.end(), 32);
    }

    /** Puts a figure down: out of the fight, at the threshold's health, but still alive. */
    private static void down(net.minecraft.world.entity.LivingEntity living, StoryEvent.QuestPhase end) {
        // Worked example: max 200 with threshold 0.3 gives 60. Max 2 with threshold 0.1 gives 0.2,
        // which is raised to 1 so the figure stays alive.
        living.m_21153_(Math.max(1F, (float) (living.m_21233_() * end.threshold())));
        living.m_20331_(true); // invulnerable while down
        if (living instanceof net.minecraft.world.entity.Mob mob) {
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
            mob.m_21561_(false);
            mob.m_21557_(true); // no AI until its end
        }
        // DragonMineZ figures: every running action and state switched off.
        if (living instanceof DBSagasEntity saga) {
            if (saga.isCasting()) saga.stopCasting();
            if (saga.isComboing()) saga.stopCombo();
            saga.setKiCharge(false);
            saga.setTransforming(false);
            saga.setEvading(false);
            saga.setFlyingFast(false);
            saga.setFlying(false);
        }
        living.m_20242_(false); // falls with gravity again
        living.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        living.m_146926_(0);
        // A figure that is executed later lies down.
        if (end.end() == StoryEvent.PhaseEnd.DISABLED_THEN_EXECUTED) {
            living.m_20124_(net.minecraft.world.entity.Pose.SLEEPING);
        }
        // DISABLED makes the attack, shot and damage handlers cancel; DROPS makes tickDrops lower
        // it to the ground.
        DISABLED.add(living.m_20148_());
        DROPS.add(living.m_20148_());
        // The pending end is written onto the figure, so it survives a reload.
        CompoundTag tag = living.getPersistentData();
        tag.m_128359_("dmzsparking.end", end.end().name());
        tag.m_128359_("dmzsparking.endQuest", living.getPersistentData().m_128461_("dmz_quest_key"));
        tag.m_128359_("dmzsparking.endState", "DOWN");
    }

    private static void tickMotions(net.minecraft.server.MinecraftServer server) {
        tickDrops(server);
        tickApproaches(server);
        tickThrows(server);
        tickPowerBalls(server);
        tickCalm(server);
    }

    /** Moves the entity half a block down; true once it is on the ground. */
    private static boolean ground(net.minecraft.world.entity.Entity entity) {
        // Moves with collision, so the step stops at a block.
        entity.m_6478_(MoverType.SELF, new Vec3(0, -0.5, 0));
        return entity.m_20096_();
    }

    /** Downed figures sink to the ground, then are held still; lying ones are lifted to rest on it. */
    private static void tickDrops(net.minecraft.server.MinecraftServer server) {
        if (DROPS.isEmpty()) return;
        for (UUID id : DROPS) {
            // A thrown figure is moved by its throw.
            if (THROWS.containsKey(id)) { DROPS.remove(id); continue; }
            net.minecraft.world.entity.Entity e = null;
            net.minecraft.server.level.ServerLevel level = null;
            for (net.minecraft.server.level.ServerLevel l : server.m_129785_()) {
                e = l.m_8791_(id);
                if (e != null) { level = l; break; }
            }
            if (e == null) { DROPS.remove(id); continue; }
            // LYING marks figures that have already reached the ground, so the lift is applied
            // only once.
            if (!LYING.contains(id)) {
                // not on the ground yet: one step down per tick
                if (!e.m_20096_() && !ground(e)) { still(e); continue; }
                LYING.add(id);
                if (e.m_20089_() == net.minecraft.world.entity.Pose.SLEEPING) {
                    net.minecraft.core.BlockPos at = e.m_20183_();
                    double lift = lyingLift(pendingEnd(e.getPersistentData()), e.m_6095_().m_20679_());
                    e.m_6034_(e.m_20185_(), e.m_20186_() + lift, e.m_20189_());
                    DMZSparking.LOGGER.info("[Story] {} lies at y {} (block below {}, block at the feet {}) - lifted {} "
                                    + "so the body rests on the ground, not in it.", e.m_6095_().m_20676_().getString(),
                            String.format(java.util.Locale.ROOT, "%.2f", e.m_20186_()),
                            level.m_8055_(at.m_7495_()).m_60734_(), level.m_8055_(at).m_60734_(),
                            String.format(java.util.Locale.ROOT, "%.2f", lift));
                }
            }
            // Held still every tick while it stays in DROPS, including after it lies down.
            still(e);
        }
    }

    private static final java.util.Set<UUID> LYING = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Holds a figure still: no motion, no target, no running action. */
    private static void still(net.minecraft.world.entity.Entity e) {
        e.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        if (e instanceof net.minecraft.world.entity.Mob mob && mob.m_5448_() != null) mob.m_6710_(null);
        if (e instanceof DBSagasEntity dsaga) {
            // A Power Ball the scene raises with this figure keeps its cast and charge.
            boolean charging = POWER_BALLS.containsKey(e.m_20148_());
            if (dsaga.isCasting() && !charging) dsaga.stopCasting();
            if (dsaga.isComboing()) dsaga.stopCombo();
            if (dsaga.isEvading()) dsaga.setEvading(false);
            if (dsaga.isZanzoken()) dsaga.setZanzokenState(false);
            if (dsaga.isCharge() && !charging) dsaga.setKiCharge(false);
        }
    }

    public static final int POWER_BALL_SKILL = DBSagasEntity.KiSkillType.BIG_BANG.getId();
    public static final int MAX_FLIGHT_TICKS = 100;
    public static final int MOON_RAISE_TICKS = 60;
    public static final int MOON_CLIMB_TICKS = 32;
    public static final int MOON_GAZE_TICKS = 40;
    public static final int CALM_TICKS = 240;
    public static final int MOON_STANDS_TICKS = 400;
    public static final double HOVER_HEIGHT = 3.0;
    public static final double HOVER_SPEED = 0.6;
    private static final int MOON_COLOUR = 16118736;
    private static final int MOON_OUTLINE = 16777215;
    private static final float MOON_SPEED = 2.0F;
    private static final float MOON_SIZE = 0.8F;
    public static final String SCENE_MOON_TAG = "dmzsparking.sceneMoon";
    private static final Map<UUID, Long> POWER_BALLS = new ConcurrentHashMap<>();
    private static final Map<UUID, UUID> MOONS = new ConcurrentHashMap<>();
    private static final Map<UUID, Vec3> HOVERS = new ConcurrentHashMap<>();
    static final int COLLAPSE_TICKS = 60;
}
