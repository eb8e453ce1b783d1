package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.MainParticles;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.KiExplosionVisualEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.technique.SparkingWaveEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Stages {

    /** A scheduled step of an end: the figure, its dimension, when, and which end and step. */
    private record End(UUID entity, ResourceLocation dimension, long at,
                       StoryEvent event, String questKey, StoryEvent.PhaseEnd end, int step) {}

    /** DragonMineZ' generic ki wave - the cast the executioner starts before the finisher. */
    private static final int WAVE_SKILL = DBSagasEntity.KiSkillType.GENERIC_KI_WAVE.getId();

    /** An executioner on his way to the defeated figure, on foot or in flight. */
    private record Approach(UUID actor, ResourceLocation dimension, UUID target, boolean flying, long since) {}

    /**
     * Keyed by the executioner's UUID, not the defeated figure's. The second step removes the
     * entry if it is still open.
     */
    private static final Map<UUID, Approach> APPROACHES = new ConcurrentHashMap<>();

    /** A figure hurled up from one point to another, watched by the executioner. */
    private record Throw(UUID entity, ResourceLocation dimension, Vec3 from, Vec3 to, UUID watcher, long since) {}

    /**
     * Keyed by the thrown figure. The blow removes the entry.
     */
    private static final Map<UUID, Throw> THROWS = new ConcurrentHashMap<>();
    /**
     * Keyed by the defeated figure. The blow removes the entry.
     */
    private static final Map<UUID, UUID> EXECUTIONERS = new ConcurrentHashMap<>();
    /** The aura colour an executioner had before the finisher's charge. */
    private static final Map<UUID, Integer> AURA_BEFORE = new ConcurrentHashMap<>();

    /** The scheduled steps of all running ends. */
    private static final List<End> ENDS = new ArrayList<>();

    /**
     * An entry is dropped when its figure can no longer be found.
     */
    private static final Set<UUID> DISABLED = ConcurrentHashMap.newKeySet();

    /**
     * Added when a Power Ball starts and removed when the spared giant collapses.
     */
    private static final Set<UUID> LYING = ConcurrentHashMap.newKeySet();

    /** DragonMineZ' Big Bang ki attack - the posture he raises the fake moon in. */
    public static final int POWER_BALL_SKILL = DBSagasEntity.KiSkillType.BIG_BANG.getId();
    /** Figures in their Power Ball: figure -> when it began. */
    private static final Map<UUID, Long> POWER_BALLS = new ConcurrentHashMap<>();
    /** The fake moon a figure has raised: figure -> the moon. */
    private static final Map<UUID, UUID> MOONS = new ConcurrentHashMap<>();
    /** Where a figure hovers while his Power Ball forms. */
    private static final Map<UUID, Vec3> HOVERS = new ConcurrentHashMap<>();

    /** Kinds of his attacks that were blocked during a Power Ball, by source. */
    enum Blocked { TARGET, SHOT, BLOW }

    /** A figure walking off along a direction between two game times. */
    private record Walk(UUID entity, ResourceLocation dimension, Vec3 direction, long from, long until, String stage) {}

    /**
     * A plain list; adds hold its lock.
     */
    private static final List<Walk> WALKS = new ArrayList<>();

    /**
     * Runs the motions first on every call, even when no end is due. Due ends are taken out under
     * the lock and handled after it is released, because handling them schedules new ends into the
     * same list. An end whose time has passed runs on this tick, and several due ends run in list
     * order.
     */
    static void tickEnds(MinecraftServer server) {
        tickMotions(server);
        if (ENDS.isEmpty()) return;
        // A single clock that every End is compared against, whatever its dimension.
        long now = server.m_129783_().m_46467_();
        List<End> due = new ArrayList<>();
        synchronized (ENDS) {
            Iterator<End> it = ENDS.iterator();
            while (it.hasNext()) {
                End e = it.next();
                if (now >= e.at()) {
                    due.add(e);
                    it.remove();
                }
            }
        }
        for (End e : due) {
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, e.dimension()));
            Entity enemy = level == null ? null : level.m_8791_(e.entity());
            // The figure is gone, or was never living, or its dimension is not loaded. The end is
            // dropped together with the figure's state, and no later step follows.
            if (!(enemy instanceof LivingEntity living)) {
                DISABLED.remove(e.entity());
                forget(e.entity());
                continue;
            }
            String who = enemy.m_6095_().m_20676_().getString();
            StoryEvent.QuestPhase phase = e.event().scene().phaseOf(e.questKey());
            // The phase's executioner, else the event's actor.
            String executioner = phase == null || phase.executioner().isEmpty()
                    ? e.event().actorName() : phase.executioner();
            Vec3 at = enemy.m_20182_();
            // Once this is EXECUTED, every staged step and the switch are skipped, and only the
            // credit below runs again.
            boolean shown = "EXECUTED".equals(living.getPersistentData()
                    .m_128461_("dmzsparking.endState"));

            // While the owner's classic scene still goes on, the step is tried
            // again later; an end already shown goes through.
            ServerPlayer reader = shown ? null : ownerOf(level, living);
            if (reader != null && ClassicScenes.sceneGoesOn(reader.m_20148_(), now)) {
                scheduleEnd(level, e.entity(), now + 10, e.event(), e.questKey(), e.end(), e.step());
                continue;
            }

            // DISABLED, FIRST STEP: the executioner turns to the defeated
            // figure and sets off toward him.
            if (!shown && e.end() == StoryEvent.PhaseEnd.DISABLED_THEN_EXECUTED && e.step() == 0) {
                Entity actor = executioner(level, e, executioner, at);
                // With no executioner, the approach and stand-over are skipped, and the throw
                // follows 25 ticks later.
                if (actor == null) {
                    DMZSparking.LOGGER.warn("[Story] {} is not at the scene of {} to end {} ({}) - the throw comes without him.",
                            executioner, e.event().id(), who, e.questKey());
                    // Nobody to approach: straight on to the throw.
                    scheduleEnd(level, e.entity(), now + 25, e.event(), e.questKey(), e.end(), 2);
                    continue;
                }
                double distance = at.m_82546_(actor.m_20182_()).m_165924_();
                // More than 10 blocks away he flies, otherwise he walks.
                boolean flying = distance > 10.0;
                face(actor, at);
                APPROACHES.put(actor.m_20148_(), new Approach(
                        actor.m_20148_(), e.dimension(), e.entity(), flying, now));
                living.getPersistentData().m_128359_("dmzsparking.endState", "APPROACHING");
                ServerPlayer owner = ownerOf(level, living);
                if (owner != null) StoryState.owe(owner, e.event().id(),
                        e.questKey(), "APPROACHING");
                DMZSparking.LOGGER.info("[Story] {} turns to {} ({}) and sets off - APPROACHING, {} blocks {}; he stops {} blocks beside him, {} ticks at the most.",
                        executioner, who, e.questKey(), String.format(Locale.ROOT, "%.1f", distance),
                        flying ? "in flight" : "on foot", 1.75, 60);
                // 60 ticks is the most the approach gets. Step 1 ends it whether he has arrived or
                // not.
                scheduleEnd(level, e.entity(), now + 60, e.event(), e.questKey(), e.end(), 1);
                continue;
            }

            // DISABLED, SECOND STEP: the approach ends - he stands over the
            // defeated figure and looks down on him.
            if (!shown && e.end() == StoryEvent.PhaseEnd.DISABLED_THEN_EXECUTED && e.step() == 1) {
                Entity actor = executioner(level, e, executioner, at);
                // An approach still open at step 1 has not finished. It is ended here and he is
                // landed where he stands.
                Approach open = actor == null ? null : APPROACHES.remove(actor.m_20148_());
                if (open != null) {
                    land(actor);
                    DMZSparking.LOGGER.info("[Story] {}'s approach to {} ({}) is cut short {} blocks away after {} ticks - he throws from here.",
                            executioner, who, e.questKey(),
                            String.format(Locale.ROOT, "%.1f", at.m_82546_(actor.m_20182_()).m_165924_()),
                            60);
                }
                if (actor != null) {
                    look(actor, at);
                }
                DMZSparking.LOGGER.info("[Story] {} stands over {} ({}) and looks down on him - the throw follows in {} ticks.",
                        executioner, who, e.questKey(), 25);
                scheduleEnd(level, e.entity(), now + 25, e.event(), e.questKey(), e.end(), 2);
                continue;
            }

            // DISABLED, THIRD STEP: the figure is hurled up 9 blocks over the
            // executioner and hangs there before the cast.
            if (!shown && e.end() == StoryEvent.PhaseEnd.DISABLED_THEN_EXECUTED && e.step() == 2) {
                Entity actor = executioner(level, e, executioner, at);
                // 9 blocks over the executioner, or over the figure itself when there is none.
                Vec3 top = (actor == null ? at : actor.m_20182_()).m_82520_(0.0, 9.0, 0.0);
                // Weightless for the way up.
                living.m_20242_(true);
                THROWS.put(e.entity(), new Throw(e.entity(), e.dimension(), at, top,
                        actor == null ? null : actor.m_20148_(), now));
                living.getPersistentData().m_128359_("dmzsparking.endState", "THROWING");
                ServerPlayer thrower = ownerOf(level, living);
                if (thrower != null) StoryState.owe(thrower, e.event().id(),
                        e.questKey(), "THROWING");
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                        MainSounds.KIBLAST_ATTACK.get(), SoundSource.HOSTILE, 1.2F, 0.7F);
                DMZSparking.LOGGER.info("[Story] {} ({}) is hurled up by {} - THROWING, {} blocks over him in {} ticks, then he hangs {} ticks.",
                        who, e.questKey(), executioner, 9.0,
                        14, 12);
                // 14 ticks to rise plus 12 hanging, so the charge comes 26 ticks later.
                scheduleEnd(level, e.entity(), now + 14 + 12, e.event(), e.questKey(), e.end(), 3);
                continue;
            }

            // DISABLED, FOURTH STEP: the executioner charges and starts
            // DragonMineZ' generic ki wave.
            if (!shown && e.end() == StoryEvent.PhaseEnd.DISABLED_THEN_EXECUTED && e.step() == 3) {
                Entity actor = executioner(level, e, executioner, at);
                // The retry is added straight to ENDS with the same step, so the charge waits
                // every 20 ticks for as long as the grace period lasts. No cap is shown.
                if (actor instanceof DBSagasEntity saga && saga.isInSkillGracePeriod()) {
                    // Still in DragonMineZ' skill grace period: try again in 20 ticks.
                    synchronized (ENDS) {
                        ENDS.add(new End(e.entity(), e.dimension(), now + 20, e.event(), e.questKey(), e.end(), 3));
                    }
                    continue;
                }
                if (actor instanceof DBSagasEntity charger) {
                    look(charger, at);
                    // putIfAbsent keeps the first colour, so a repeated charge never saves the
                    // charge colour as the one to restore. The blow puts it back and removes the
                    // entry.
                    AURA_BEFORE.putIfAbsent(charger.m_20148_(), charger.getAuraColor());
                    charger.setAuraColor(16055039);
                    // The charge first; setKiCharge(false) ends it with the blow.
                    charger.setKiCharge(true);
                    // The cast: DragonMineZ' animation.
                    charger.startCasting(WAVE_SKILL);
                    // startCasting may refuse. The chain goes on either way, and only the
                    // animation is missing.
                    if (!charger.isCasting()) {
                        DMZSparking.LOGGER.debug("[Story] {} did not start the cast (DragonMineZ' grace or cooldown) - the blow lands without the animation.", executioner);
                    }
                    level.m_6263_(null, charger.m_20185_(), charger.m_20186_(), charger.m_20189_(),
                            MainSounds.KI_BEAM_FIRE.get(), SoundSource.HOSTILE, 1.5F, 1.0F);
                }
                living.getPersistentData().m_128359_("dmzsparking.endState", "CASTING");
                ServerPlayer caster = ownerOf(level, living);
                if (caster != null) StoryState.owe(caster, e.event().id(), e.questKey(), "CASTING");
                DMZSparking.LOGGER.info("[Story] {} charges over {} ({}) - CASTING, he fires in {} ticks, the blow lands {} ticks after that.",
                        executioner, who, e.questKey(), 25, 10);
                scheduleEnd(level, e.entity(), now + 25, e.event(), e.questKey(), e.end(), 4);
                continue;
            }

            // DISABLED, FIFTH STEP: he fires the finisher column.
            if (!shown && e.end() == StoryEvent.PhaseEnd.DISABLED_THEN_EXECUTED && e.step() == 4) {
                Entity actor = executioner(level, e, executioner, at);
                if (actor instanceof LivingEntity caster) {
                    SparkingWaveEntity column = SparkingWaveEntity.storyFinisher(level, caster);
                    DMZSparking.LOGGER.info("[Story] {} fires the finisher over {} ({}) - column {}.",
                            executioner, who, e.questKey(),
                            column == null ? "refused by the level" : "id " + column.m_19879_());
                } else {
                    DMZSparking.LOGGER.warn("[Story] {} is not here to fire at {} ({}) - the blow lands without the column.",
                            executioner, who, e.questKey());
                }
                // Step 5 has no staged branch and falls through to the blow.
                scheduleEnd(level, e.entity(), now + 10, e.event(), e.questKey(), e.end(), 5);
                continue;
            }

            // SPARED, FIRST STEP: the giant crashes to the ground; the change
            // back follows.
            if (!shown && e.end() == StoryEvent.PhaseEnd.SPARED_RETREAT && e.step() == 0) {
                LYING.remove(e.entity());
                living.m_20124_(Pose.SLEEPING);
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                        MainSounds.KI_EXPLOSION_IMPACT.get(),
                        SoundSource.HOSTILE, 1.6F, 0.5F);
                // Dust with the crash, scaled to his width...
                double spread = Math.max(1.0, living.m_6095_().m_20678_() * 0.6);
                level.m_8767_(MainParticles.DUST.get(), at.f_82479_, at.f_82480_ + 0.1, at.f_82481_,
                        40, spread, 0.2, spread, 0.03);
                // ...and rock shards flying up.
                level.m_8767_(MainParticles.ROCK.get(), at.f_82479_, at.f_82480_ + 0.2, at.f_82481_,
                        12, spread * 0.7, 0.2, spread * 0.7, 0.25);
                living.getPersistentData().m_128359_("dmzsparking.endState", "COLLAPSED");
                ServerPlayer owner = ownerOf(level, living);
                if (owner != null) StoryState.owe(owner, e.event().id(),
                        e.questKey(), "COLLAPSED");
                say(level, at, Component.m_237110_("message.dmzsparking.story.collapses",
                        new Object[]{who}), living, e.questKey(), "collapses");
                DMZSparking.LOGGER.info("[Story] {} ({}) crashes to the ground - COLLAPSED, the change back follows in {} ticks.",
                        who, e.questKey(), 60);
                // Spared step 1 has no staged branch, so the change back comes from the switch.
                scheduleEnd(level, e.entity(), now + 60, e.event(), e.questKey(), e.end(), 1);
                continue;
            }

            // TRANSFORM_NEXT, FIRST STEP: he takes to the air to hover 3
            // blocks over the combat point, if the stage has one.
            if (!shown && e.end() == StoryEvent.PhaseEnd.TRANSFORM_NEXT && e.step() == 0) {
                // Still in DragonMineZ' skill grace period: try again in 20 ticks.
                if (living instanceof DBSagasEntity saga && saga.isInSkillGracePeriod()) {
                    synchronized (ENDS) {
                        ENDS.add(new End(e.entity(), e.dimension(), now + 20, e.event(), e.questKey(), e.end(), 0));
                    }
                    continue;
                }
                // The start time caps the flight to the hover point at 100 ticks.
                POWER_BALLS.put(e.entity(), now);
                LYING.add(e.entity());
                Stage powerStage = stage(level.m_7654_(), e.event());
                if (powerStage != null && powerStage.combatPoint() != null) {
                    // Hover 3 blocks over the combat point.
                    HOVERS.put(e.entity(), powerStage.combatPoint().m_82520_(0.0, 3.0, 0.0));
                }
                living.m_20242_(true);
                if (living instanceof DBSagasEntity flier) {
                    flier.setFlying(true);
                }
                living.getPersistentData().m_128359_("dmzsparking.endState", "POWER_BALL");
                ServerPlayer owner = ownerOf(level, living);
                if (owner != null) StoryState.owe(owner, e.event().id(),
                        e.questKey(), "POWER_BALL");
                DMZSparking.LOGGER.info("[Story] {} ({}) takes to the air toward the combat point - POWER_BALL; he raises the moon once he hovers there ({} ticks at the most).",
                        who, e.questKey(), 100);
                // Step 1 polls every 5 ticks until he arrives.
                scheduleEnd(level, e.entity(), now + 5, e.event(), e.questKey(), e.end(), 1);
                continue;
            }

            // TRANSFORM_NEXT, SECOND STEP: once he hovers there, he takes the
            // Big Bang posture and raises DragonMineZ' fake moon.
            if (!shown && e.end() == StoryEvent.PhaseEnd.TRANSFORM_NEXT && e.step() == 1) {
                Vec3 hover = HOVERS.get(e.entity());
                // A stage without a combat point leaves no hover entry, so he counts as arrived at
                // once.
                boolean arrived = hover == null
                        || living.m_20182_().m_82554_(hover) < 0.3;
                // Flight time since the Power Ball began. For example, began at 1000 and now 1100
                // gives 100, which stops the wait.
                long flying = now - POWER_BALLS.getOrDefault(e.entity(), now);
                // Not there yet: check again in 5 ticks, 100 ticks at the most.
                if (!arrived && flying < 100L) {
                    scheduleEnd(level, e.entity(), now + 5, e.event(), e.questKey(), e.end(), 1);
                    continue;
                }
                // Read before the entry is removed, for the log only.
                double off = hover == null ? 0.0 : living.m_20182_().m_82554_(hover);
                HOVERS.remove(e.entity());
                // He holds still for the posture.
                living.m_20256_(Vec3.f_82478_);
                // The Big Bang posture: DragonMineZ' animation.
                if (living instanceof DBSagasEntity saga) {
                    saga.setKiCharge(true);
                    saga.startCasting(POWER_BALL_SKILL);
                    if (!saga.isCasting()) {
                        // DragonMineZ' cooldown: the moon still rises, just
                        // without the posture.
                        DMZSparking.LOGGER.debug("[Story] {} did not take the Big Bang posture (DragonMineZ' cooldown) - the moon rises without it.", who);
                    }
                }
                Entity moon = raiseMoon(level, living);
                if (moon != null) {
                    // Kept by figure so the later steps and the change can find the moon.
                    MOONS.put(e.entity(), moon.m_20148_());
                }
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                        MainSounds.KI_CHARGE_LOOP.get(), SoundSource.HOSTILE, 1.2F, 0.8F);
                say(level, at, Component.m_237110_("message.dmzsparking.story.power_ball",
                        new Object[]{who}), living, e.questKey(), "power_ball");
                DMZSparking.LOGGER.info("[Story] {} ({}) {} and raises DragonMineZ' fake moon ({}) in its Big Bang posture - hurled up in {} ticks.",
                        who, e.questKey(),
                        arrived ? "hovers over the combat point after " + flying + " ticks"
                                : "did not reach the combat point in " + flying + " ticks "
                                        + "(" + String.format(Locale.ROOT, "%.1f", off) + " blocks off)",
                        moon == null ? "refused by the level - the change follows without it"
                                : "entity " + moon.m_20148_(),
                        60);
                scheduleEnd(level, e.entity(), now + 60, e.event(), e.questKey(), e.end(), 2);
                continue;
            }

            // TRANSFORM_NEXT, THIRD STEP: he hurls the fake moon up and ends
            // the posture.
            if (!shown && e.end() == StoryEvent.PhaseEnd.TRANSFORM_NEXT && e.step() == 2) {
                Entity moon = moonOf(level, e.entity());
                if (moon instanceof KiBlastEntity ki) ki.setFiring(true);
                if (living instanceof DBSagasEntity saga) {
                    if (saga.isCasting()) saga.stopCasting();
                    saga.setKiCharge(false);
                }
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                        MainSounds.KIBLAST_ATTACK.get(), SoundSource.HOSTILE, 1.4F, 0.6F);
                say(level, at, Component.m_237110_("message.dmzsparking.story.moon_rises",
                        new Object[]{who}), living, e.questKey(), "moon_rises");
                DMZSparking.LOGGER.info("[Story] {} ({}) hurls the fake moon up{} - it climbs and stands.",
                        who, e.questKey(), moon == null ? " (there is none)" : "");
                // The moon gets 32 ticks to climb before the gaze.
                scheduleEnd(level, e.entity(), now + 32, e.event(), e.questKey(), e.end(), 3);
                continue;
            }

            // TRANSFORM_NEXT, FOURTH STEP: he stares into the moon and starts
            // transforming; the next quest rests until the calm ends.
            if (!shown && e.end() == StoryEvent.PhaseEnd.TRANSFORM_NEXT && e.step() == 3) {
                Entity moon = moonOf(level, e.entity());
                // Only for the log: whether the moon already stands.
                boolean parked = moon instanceof KiBlastEntity ki && ki.isParked();
                long until = calmUntil(now);
                ServerPlayer owner = ownerOf(level, living);
                String next = e.event().questAfter(e.questKey());
                // The calm is set only with the owner online and a quest after this one.
                if (owner != null && !next.isEmpty()) {
                    StoryState.setCalm(owner, next, until);
                }
                if (living instanceof DBSagasEntity breather) {
                    breather.setTransforming(true);
                }
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                        MainSounds.OOZARU_HEARTBEAT.get(), SoundSource.HOSTILE, 2.0F, 1.0F);
                say(level, at, Component.m_237110_("message.dmzsparking.story.moon_gaze",
                        new Object[]{who}), living, e.questKey(), "moon_gaze");
                DMZSparking.LOGGER.info("[Story] {} ({}) stares into the fake moon ({}) - the change follows in {} ticks; {} rests until game time {} ({} s from now).",
                        who, e.questKey(), parked ? "standing" : moon == null ? "gone" : "still climbing", 40,
                        next.isEmpty() ? "nobody" : next, until, 12);
                // Step 4 falls through to the change in the switch.
                scheduleEnd(level, e.entity(), now + 40, e.event(), e.questKey(), e.end(), 4);
                continue;
            }

            // Reached by the steps that no branch above matches: executed step 5, spared step 1
            // and transform step 4. Any other end or step lands in the empty default. An end
            // already shown skips the switch and goes straight to the credit.
            if (!shown) {
            switch (e.end()) {
                case DISABLED_THEN_EXECUTED -> {
                    // The blow lands: sparks, a flash and a ki explosion at
                    // the middle of his body.
                    Entity actor = executioner(level, e, executioner, at);
                    // Half his height above his feet: a figure 2 blocks tall is hit 1 block up.
                    Vec3 target = at.m_82520_(0.0, living.m_20206_() * 0.5, 0.0);
                    for (int i = 0; i < 8; i++) {
                        var sparks = level.f_46441_;
                        level.m_8767_(MainParticles.SPARKS.get(),
                                target.f_82479_ + (sparks.m_188500_() - 0.5) * 0.6,
                                target.f_82480_ + (sparks.m_188500_() - 0.5) * 0.6,
                                target.f_82481_ + (sparks.m_188500_() - 0.5) * 0.6,
                                0, 1.0, 0.55, 0.15, 1.0);
                    }
                    level.m_8767_(MainParticles.KI_EXPLOSION_FLASH.get(),
                            target.f_82479_, target.f_82480_, target.f_82481_, 0, 1.0, 0.6, 0.2, 1.0);
                    KiExplosionVisualEntity burst = new KiExplosionVisualEntity(
                            MainEntities.KI_EXPLOSION_VISUAL.get(), level);
                    burst.m_6034_(target.f_82479_, target.f_82480_, target.f_82481_);
                    burst.setupExplosion(16055039, 12119295, 0x2e9bff, 1.2f);
                    level.m_7967_(burst);
                    level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                            MainSounds.KI_EXPLOSION_IMPACT.get(),
                            SoundSource.HOSTILE, 1.6F, 1.1F);
                    // The throw and executioner entries end only with the blow.
                    THROWS.remove(e.entity());
                    EXECUTIONERS.remove(e.entity());
                    // The executioner ends his cast and charge and gets his
                    // aura colour back.
                    if (actor instanceof DBSagasEntity saga) {
                        if (saga.isCasting()) saga.stopCasting();
                        saga.setKiCharge(false);
                        saga.m_146926_(0.0F);
                        // Restores the colour only if the charge saved one.
                        Integer before = AURA_BEFORE.remove(saga.m_20148_());
                        if (before != null) saga.setAuraColor(before);
                    }
                    say(level, at, Component.m_237110_("message.dmzsparking.story.executed",
                            new Object[]{executioner, who}), living, e.questKey(), "executed");
                }
                case TRANSFORM_NEXT -> {
                    // The change: a white flash, the transformation sound and
                    // the Oozaru growl.
                    SceneFx.flash(level, living, 0xffffff, 3.0);
                    level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                            MainSounds.TRANSFORM_ON.get(), SoundSource.HOSTILE, 2.0F, 0.8F);
                    level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                            MainSounds.VEGETA_OOZARU_GROWL.get(), SoundSource.HOSTILE, 2.5F, 1.0F);
                    POWER_BALLS.remove(e.entity());
                    HOVERS.remove(e.entity());
                    // How often his targets, shots and blows were blocked
                    // during the Power Ball.
                    int[] tried = blockedOf(e.entity());
                    DMZSparking.LOGGER.info("[Story] the Power Ball of {} ({}) is over - DragonMineZ' fake moon, no shot: DragonMineZ offered him a target {} time(s), all refused; {} ki shot(s) and {} blow(s) of his stopped before they existed.",
                            who, e.questKey(), tried[Blocked.TARGET.ordinal()],
                            tried[Blocked.SHOT.ordinal()], tried[Blocked.BLOW.ordinal()]);
                    if (living instanceof DBSagasEntity saga) {
                        if (saga.isCasting()) saga.stopCasting();
                        saga.setKiCharge(false);
                    }
                    say(level, at, Component.m_237110_("message.dmzsparking.story.becomes_giant",
                            new Object[]{who}), living, e.questKey(), "becomes_giant");
                }
                case SPARED_RETREAT -> {
                    // The giant changes back into the scene's waiting figure,
                    // who takes over the moon and walks off.
                    SceneFx.changeAt(level, at);
                    Entity base = retreatFigure(level, e.event(), at);
                    // The moon is looked up only when there is a figure to hand it to.
                    Entity moon = base == null ? null : moonOf(level, e.entity());
                    if (moon instanceof Projectile held) {
                        held.m_5602_(base);
                    }
                    if (base != null) {
                        // He turns against the departure axis and walks that
                        // way, from 30 ticks on for 220 ticks.
                        Stage retreatStage = stage(level.m_7654_(), e.event());
                        // With no stage he walks toward +z. Otherwise he walks against the
                        // departure axis.
                        Vec3 back = retreatStage == null ? new Vec3(0.0, 0.0, 1.0)
                                : departureAxis(level.m_7654_(), e.event(), retreatStage).m_82490_(-1.0);
                        face(base, base.m_20182_().m_82549_(back));
                        // The walk starts 30 ticks from now and ends 220 ticks later, at now plus
                        // 250.
                        Walk walk = new Walk(base.m_20148_(),
                                level.m_46472_().m_135782_(), back,
                                now + 30L,
                                now + 30L + 220L,
                                e.event().id());
                        synchronized (WALKS) {
                            WALKS.add(walk);
                        }
                        DMZSparking.LOGGER.info("[Story] {} ({}) is spared: {} stands where the giant fell and retreats along ({}, {}) - gone at the edge of the loaded area.",
                                who, e.questKey(), base.m_6095_().m_20676_().getString(),
                                String.format(Locale.ROOT, "%.2f", back.f_82479_),
                                String.format(Locale.ROOT, "%.2f", back.f_82481_));
                        say(level, at, Component.m_237110_("message.dmzsparking.story.spared",
                                new Object[]{who, base.m_7755_()}), living, e.questKey(), "spared");
                    } else {
                        // No waiting figure: the credit follows without the retreat.
                        DMZSparking.LOGGER.warn("[Story] {} ({}) is spared, but the scene has no waiting figure to change back into - the credit follows without the retreat.",
                                who, e.questKey());
                        say(level, at, Component.m_237110_("message.dmzsparking.story.spared_fallen",
                                new Object[]{who}));
                    }
                }
                default -> { }
            }
            }

            // Every due end that did not continue above ends here. Marking it EXECUTED makes any
            // later End for this figure count as shown, so it skips all staged steps.
            living.getPersistentData().m_128359_("dmzsparking.endState", "EXECUTED");
            ServerPlayer owner = ownerOf(level, living);
            if (owner != null) StoryState.owe(owner, e.event().id(), e.questKey(), "EXECUTED");
            // The moon is looked up before the credit.
            UUID moonId = e.end() == StoryEvent.PhaseEnd.TRANSFORM_NEXT
                    ? MOONS.get(e.entity()) : null;
            ServerPlayer host = credit(level, living, e.event(), e.questKey());
            // With no one credited, the figure stays hidden, and the transform change does not
            // run.
            if (host == null) {
                // Nobody to credit yet: the figure is hidden while the credit waits.
                living.m_6842_(true);
                DMZSparking.LOGGER.info("[Story] {} ({}) ended by {} - the owner is not online or paused with nobody able beside him, the credit waits for him.",
                        who, e.questKey(), e.end());
            } else if (e.end() == StoryEvent.PhaseEnd.TRANSFORM_NEXT) {
                // The change runs only once someone is credited, with the moon id read before the
                // credit.
                changeNow(level, e, host, moonId);
            }
        }
    }

}
