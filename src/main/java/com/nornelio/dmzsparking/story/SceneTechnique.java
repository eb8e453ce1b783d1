package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.init.entities.ki.SPMajinCandyEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.server.events.players.combat.EvasionAttackHandler;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Lets a scene's figures cast DragonMineZ techniques. The projectile a cast fires is marked as the
 * scene's picture: it destroys no blocks and hurts nobody. A Majin Candy beam aimed at a scene figure
 * is held on that figure. A Spirit Bomb can be raised, fed and thrown. When no projectile comes in
 * time, the scene's own fallback runs instead.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SceneTechnique {
    static final int KAMEHAMEHA = 1;
    static final int KI_EXPLOSION = 5;
    static final int BIG_BANG = 17;
    static final int MAJIN_CANDY = 19;
    static final int KAMEHAMEHA_X10 = 24;
    static final int NONE = -1;

    /** A technique we ordered, watched by tick until its projectile is truly there - or missed. */
    private record Cast(long at, int skill, String who, LivingEntity aim, Runnable fallback) {}
    /**
     * Keyed by the figure's id. A second cast by the same figure replaces the first watch, and the
     * first cast's fallback then never runs.
     */
    private static final Map<UUID, Cast> CASTING = new ConcurrentHashMap<>();

    // the scene's pictures in the world, with the tick they were fired
    private static final Map<UUID, Long> PICTURES = new ConcurrentHashMap<>();

    /** Staged candy beams and the scene figure each is held on. */
    private static final Map<SPMajinCandyEntity, LivingEntity> CANDY = new ConcurrentHashMap<>();

    /** How long the candy effect of a held beam lasts, ticks. */
    static final int CANDY_TICKS = 200;

    /** Size of our Spirit Bomb. */
    static final float BOMB_SIZE = 3.0F;
    /** What one donation adds to the charging bomb. */
    static final float BOMB_GIFT = 1.5F;
    /** Speed handed to the bomb when it is raised. */
    static final float BOMB_SPEED = 0.6F;
    static final int BOMB_FLIGHT = 100;

    /** How long a cast may take until its projectile appears, ticks. */
    static final long JOIN_TICKS = 60;

    /** Saga fighters whose ki shots are logged. */
    static final Set<String> LOGGED_SHOOTERS = Set.of(
            "dragonminez:saga_kid_goku", "dragonminez:saga_kid_gohan", "dragonminez:saga_goku_early");

    /** Tag marking an entity as a scene's picture: it destroys no blocks and hurts nobody. */
    static final String PICTURE_TAG = "dmzsparking.scenePicture";

    /**
     * Lets the saga fighter {@code figure} cast {@code skill} at {@code aim}, in the given colours when
     * {@code main} is not negative. Returns whether the cast was ordered.
     */
    static boolean cast(Entity figure, LivingEntity aim,
            int skill, int main, int border, int outline, Runnable fallback) {
        // Only a living aim on the server side is cast at. Everything else logs and returns false,
        // and the caller shows its own picture.
        if (!(figure instanceof DBSagasEntity saga)
                || aim == null || !aim.m_6084_() || figure.m_9236_().f_46443_) {
            DMZSparking.LOGGER.warn(
                    "[Story] technique {} NOT cast: {} - the scene shows its own picture.", skill,
                    !(figure instanceof DBSagasEntity)
                            ? "the figure is no DragonMineZ saga fighter ("
                            + (figure == null ? "none" : figure.m_6095_().m_20675_()) + ")"
                            : "nothing to aim at");
            return false;
        }
        String who = figure.m_6095_().m_20676_().getString();
        // The target is set and colours are applied before startCasting.
        saga.m_6710_(aim);                                          // without target no shot
        if (main >= 0) saga.setSkillColors(main, border, outline);
        saga.startCasting(skill);                                   // - DragonMineZ does the rest itself
        // watched until its projectile appears
        CASTING.put(figure.m_20148_(), new Cast(figure.m_9236_().m_46467_(), skill, who, aim, fallback));
        DMZSparking.LOGGER.info("[Story] {} casts DragonMineZ' technique {} at {} | casting {}, skill {},"
                + " target {} - waiting for its projectile.", who, skill,
                aim.m_6095_().m_20676_().getString(), saga.isCasting(), saga.getSkillType(),
                saga.m_5448_() == aim);
        return true;
    }

    /** Watching time: same tick up to {@link #JOIN_TICKS}. */
    static boolean picture(Long castAt, long now) {
        // No cast gives false. Cast at 100: ticks 100 through 160 are in time, 161 is not. A time
        // earlier than the cast also counts as in time.
        return castAt != null && now - castAt <= JOIN_TICKS;
    }

    /**
     * A ki projectile joining the world: a picture loaded from disk is dropped, a fresh one destroys
     * no blocks. Shots of the listed saga fighters are logged. A shot fired within the watch of its
     * owner's cast becomes the scene's picture.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof AbstractKiProjectile projectile)) return;
        // A tagged projectile loaded from disk is cancelled and discarded, so a scene's picture
        // does not survive a restart. A fresh tagged one, such as the Spirit Bomb, only loses
        // block destruction.
        if (projectile.getPersistentData().m_128471_(PICTURE_TAG)) {
            if (event.loadedFromDisk()) { event.setCanceled(true); projectile.m_146870_(); }
            else projectile.setBlockDestructionEnabled(false);
            return;
        }
        {
            // Logging only; it changes no behaviour for the listed fighters.
            Entity ownerOf = projectile.m_19749_();
            if (ownerOf != null
                    && LOGGED_SHOOTERS.contains(ForgeRegistries.ENTITY_TYPES.getKey(ownerOf.m_6095_()).toString())) {
                LivingEntity aimedAt = ownerOf instanceof Mob volleyer ? volleyer.m_5448_() : null;
                DMZSparking.LOGGER.info(
                        "[Story] ki shot {} by {} {} | scene figure {}, quest {}, noAi {}, target {}",
                        projectile.m_6095_().m_20675_(),
                        ownerOf.m_6095_().m_20675_(), ownerOf.m_20148_(),
                        ownerOf.getPersistentData().m_128461_("dmzsparking.classicCast"),
                        ownerOf.getPersistentData().m_128461_("dmz_quest_key"),
                        ownerOf instanceof Mob mob && mob.m_21525_(),
                        aimedAt == null ? "none" : aimedAt.m_6095_().m_20675_());
            }
        }
        Entity shooter = projectile.m_19749_();
        Cast cast = shooter == null ? null : CASTING.get(shooter.m_20148_());
        long now = event.getLevel().m_46467_();
        // A projectile becomes a picture only if its owner has a cast being watched and it appears
        // within JOIN_TICKS of that cast. Every other shot stays a normal projectile.
        if (cast == null || !picture(cast.at(), now)) return;
        projectile.setBlockDestructionEnabled(false);
        projectile.getPersistentData().m_128379_(PICTURE_TAG, true);
        PICTURES.put(projectile.m_20148_(), now);
        // The first projectile ends the watch. Later projectiles of the same cast are not marked
        // and hurt as usual.
        CASTING.remove(shooter.m_20148_());
        // The beam is held only when the cast's aim is a scene figure and not a player.
        if ((Object) projectile instanceof SPMajinCandyEntity beam && sceneFigure(cast.aim())) {
            CANDY.put(beam, cast.aim());
        }
        DMZSparking.LOGGER.info(
                "[Story] {}'s technique {} fired: {} at {} {} {} after {} ticks - block destruction off, hits off.",
                cast.who(), cast.skill(), projectile.m_6095_().m_20675_(),
                Math.round(projectile.m_20185_()), Math.round(projectile.m_20186_()), Math.round(projectile.m_20189_()),
                now - cast.at());
    }

    /** Holds the candy beams and runs the fallback of every cast whose projectile did not come in time. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase.
        if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
        // beams whose hold has ended are dropped
        CANDY.entrySet().removeIf(entry -> holdCandy(entry.getKey(), entry.getValue()));
        if (CASTING.isEmpty()) return;
        long now = event.getServer().m_129783_().m_46467_();
        // Each late cast is removed as its fallback runs, so a fallback runs at most once. A cast
        // that fired in time was removed in onJoin and never reaches here.
        CASTING.entrySet().removeIf(entry -> {
            if (picture(entry.getValue().at(), now)) return false; // still in time
            DMZSparking.LOGGER.warn(
                    "[Story] {}'s technique {} did NOT fire - no projectile within {} ticks;"
                    + " the scene shows its own picture instead.", entry.getValue().who(),
                    entry.getValue().skill(), JOIN_TICKS);
            // A cast may come without a fallback; then a missed shot only logs.
            if (entry.getValue().fallback() != null) entry.getValue().fallback().run();
            return true;
        });
    }

    // a scene figure is tagged with a cast mark and is no player
    static boolean sceneFigure(boolean tagged, boolean isPlayer) {
        return tagged && !isPlayer;
    }

    static boolean sceneFigure(LivingEntity target) {
        return target != null && sceneFigure(
                !target.getPersistentData().m_128461_("dmzsparking.classicCast").isEmpty(),
                target instanceof Player);
    }

    /** Raises a Spirit Bomb over {@code figure}, marked as the scene's picture; null when none was raised. */
    static KiBlastEntity spiritBomb(LivingEntity figure, float power) {
        if (figure == null || !figure.m_6084_() || figure.m_9236_().f_46443_) {
            DMZSparking.LOGGER.warn(
                    "[Story] Spirit Bomb NOT raised: no figure to hold it - the scene shows its own picture.");
            return null;
        }
        KiBlastEntity bomb = new KiBlastEntity(figure.m_9236_(), figure);
        // The tag is set before setupKiGenkiPlayer. If that call adds the bomb to the world,
        // onJoin already sees it as a picture.
        bomb.getPersistentData().m_128379_(PICTURE_TAG, true);
        bomb.setupKiGenkiPlayer(figure, 0.0F, BOMB_SPEED, power);
        DMZSparking.LOGGER.info(
                "[Story] {} raises DragonMineZ' Spirit Bomb | in world {}, charging {}, size {},"
                + " at {} {} {}.", figure.m_6095_().m_20676_().getString(), bomb.isAddedToWorld(),
                bomb.isChargingGenki(), bomb.getSize(), Math.round(bomb.m_20185_()), Math.round(bomb.m_20186_()),
                Math.round(bomb.m_20189_()));
        // Returns null when the bomb did not reach the world, which the caller treats as no bomb.
        return bomb.isAddedToWorld() ? bomb : null;
    }

    /** A donation on the growing bomb; nothing when it is gone or no longer charging. */
    static void give(KiBlastEntity bomb) {
        // Donations to a removed or already thrown bomb are ignored.
        if (bomb == null || bomb.m_213877_() || !bomb.isChargingGenki()) return;
        bomb.absorbGenkiDonation(BOMB_GIFT);
    }

    /** Throws the charging bomb towards {@code eye}. Returns false when no bomb is held any more. */
    static boolean throwBomb(KiBlastEntity bomb, Vec3 eye) {
        if (bomb == null || bomb.m_213877_() || !bomb.isChargingGenki()) {
            DMZSparking.LOGGER.warn(
                    "[Story] Spirit Bomb NOT thrown: none held any more - the scene shows its own picture.");
            return false;
        }
        bomb.fireHability(BOMB_FLIGHT);
        // aimed from the bomb towards the target at the bomb's own ki speed
        Vec3 toEyes = eye.m_82546_(bomb.m_20182_());
        bomb.m_6686_(toEyes.f_82479_, toEyes.f_82480_, toEyes.f_82481_, bomb.getKiSpeed(), 0.0F);
        // Only a thrown bomb is logged as a picture, so its logged lifetime counts from the throw.
        PICTURES.put(bomb.m_20148_(), bomb.m_9236_().m_46467_());
        DMZSparking.LOGGER.info(
                "[Story] the Spirit Bomb is thrown: {} blocks to {} {} {}, size {}.",
                Math.round(toEyes.m_82553_()), Math.round(eye.f_82479_), Math.round(eye.f_82480_),
                Math.round(eye.f_82481_), bomb.getSize());
        return true;
    }

    /** Hits dealt directly by a scene's picture are cancelled. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        // Cancels any hit whose direct source carries the picture tag. That holds for marked
        // projectiles and the Spirit Bomb alike, whoever they were aimed at.
        if ((Object) event.getSource().m_7640_() instanceof Entity direct
                && direct.getPersistentData().m_128471_(PICTURE_TAG)) {
            event.setCanceled(true);
        }
    }

    /** Forgets a picture leaving the world and logs how long it lasted. */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        Long castAt = PICTURES.remove(event.getEntity().m_20148_());
        if (castAt != null) DMZSparking.LOGGER.info(
                "[Story] a scene technique's {} ended after {} ticks.",
                event.getEntity().m_6095_().m_20675_(),
                event.getEntity().m_9236_().m_46467_() - castAt);
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        CASTING.clear();
        PICTURES.clear();
        CANDY.clear();
    }

    /** Returns problems; empty = sure. */
    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        // watched up to JOIN_TICKS = 60 after the cast
        if (!picture(100L, 100L) || !picture(100L, 160L) || picture(100L, 161L) || picture(null, 100L))
            out.add("scene technique: a projectile is taken for a scene's picture outside its cast,"
                    + " or a cast's is missed");
        // candy is held only on a scene figure, never on a player
        if (!sceneFigure(true, false) || sceneFigure(false, false) || sceneFigure(true, true)
                || sceneFigure(false, true))
            out.add("scene technique: a scene's candy may land on a player or on a body"
                    + " that is no figure of ours");
        return out;
    }

    /** Keeps a staged candy beam on its target and gives the target the candy effect once it lacks it.
     *  Returns true when the beam or its target is gone and the beam is to be dropped. */
    private static boolean holdCandy(SPMajinCandyEntity beam, LivingEntity target) {
        // A removed beam or a dead target ends the hold, and the entry is dropped from CANDY.
        if (beam.m_213877_() || !target.m_6084_()) return true;
        // a beam that is not firing is kept, but not steered
        if (!beam.isFiring()) return false;
        beam.setTargetId(target.m_19879_());
        // The effect is applied only while the target lacks it, so it is not refreshed every tick.
        // Once it wears off, a still-firing beam applies it again for CANDY_TICKS.
        if (!target.m_21023_(MainEffects.CANDY.get())) {
            Entity shooter = beam.m_19749_();
            // A shooter that is no living entity is passed as null.
            EvasionAttackHandler.applyCandy(
                    shooter instanceof LivingEntity by ? by : null, target, CANDY_TICKS, 0);
            DMZSparking.LOGGER.info(
                    "[Story] the candy beam holds on {} - DragonMineZ' candy look for {} ticks, nobody else touched.",
                    target.m_6095_().m_20676_().getString(), CANDY_TICKS);
        }
        return false;
    }

    private SceneTechnique() {}
}
