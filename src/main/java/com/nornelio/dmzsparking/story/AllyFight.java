package com.nornelio.dmzsparking.story;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.SparkingServerConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Story allies built on {@link AllyRules}: which side a body stands on, how it fights beside
 * its owner, and how it goes down and is brought back with a senzu bean.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class AllyFight {

    private AllyFight() {}

    /**
     * One shared table of sides for every owner and level.
     */
    static final AllyRules.Sides SIDES = new AllyRules.Sides();

    /** Puts the body on its owner's side and lets it fight or hold. Returns true while it fights. */
    static boolean step(Entity body, UUID owner, List<LivingEntity> foes) {
        if (!(body instanceof Mob mob)) return false;

        Set<UUID> ids = new HashSet<>();
        for (LivingEntity foe : foes) ids.add(foe.getUUID());
        if (SIDES.join(owner, mob.getUUID(), ids)) {
            // Clearing every target goal keeps the mob's own selectors from choosing targets; from
            // here step and onTarget decide. This runs only when join reports true.
            mob.targetSelector.removeAllGoals(g -> true);
            // An ally never transforms on its own.
            if (mob instanceof DBSagasEntity fused) fused.setTransformationDisabled(true);
        }

        // A downed ally stays down until revived.
        if (DOWNED.contains(mob.getUUID())) {
            // The side is kept while down, so targeting and hit rules still treat it as an ally.
            lieDown(mob);
            return false;
        }

        // A charging body shows its charge and does not fight meanwhile.
        boolean giving = EndRoles.charging(mob);
        // Called every step with the current flag, so the charge display is also turned off when
        // charging ends.
        EndRoles.showCharge(mob, giving);

        if (!foes.isEmpty() && !giving && fightsIn(mob.level())) {
            if (FIGHTING.add(mob.getUUID())) {
                DMZSparking.LOGGER.info("[Story] ally {} fights beside {} against {} enemies.",
                        mob.getType().getDescription().getString(), owner, foes.size());
            }
            mob.setNoAi(false);
            mob.setInvulnerable(false);
            // Keep the current target only if it is still one of the named foes.
            LivingEntity pick = mob.getTarget();
            // The target is replaced when it is missing, dead or not among the foes; nearest may
            // still return null if no foe is alive.
            if (pick == null || !pick.isAlive() || !ids.contains(pick.getUUID()))
                mob.setTarget(nearest(mob, foes));
            return true;
        }
        hold(mob);
        return false;
    }

    /** Do allies fight in this level, given the config and the difficulty? */
    static boolean fightsIn(Level level) {
        return SparkingServerConfig.alliesFight()
                && !AllyRules.standsBy(level.getDifficulty().getId());
    }

    /** Takes the body out of the fight: no target, no AI, no movement, invulnerable. */
    static void hold(Entity body) {
        if (!(body instanceof Mob mob)) return;
        FIGHTING.remove(mob.getUUID());
        mob.setTarget(null);
        mob.setNoAi(true);
        mob.setDeltaMovement(Vec3.ZERO);
        mob.setInvulnerable(true);
    }

    // --- Downed allies: a lethal hit lays the ally down instead of killing it ---

    /** Fraction of max health at which an ally goes down. */
    static final double DOWN_AT = 0.02;

    /** Allies that are down and wait for a senzu bean. */
    static final Set<UUID> DOWNED = ConcurrentHashMap.newKeySet();

    /** Lying down, still, and out of the fight. */
    private static void lieDown(Mob mob) {
        FIGHTING.remove(mob.getUUID());
        mob.setTarget(null);
        mob.setNoAi(true);
        mob.setDeltaMovement(Vec3.ZERO);
        mob.setInvulnerable(true);
        mob.setPose(Pose.SLEEPING);
    }

    /** Would this hit bring health down to the downed line? */
    static boolean goesDown(float health, float amount, float max) {
        // With max 200 the line is 4: health 10 hit for 6 lands on 4 and goes down. A zero or
        // negative hit, or a zero max, never counts.
        return amount > 0 && max > 0 && health - amount <= max * DOWN_AT;
    }

    /** Cancels the hit that would bring an ally to the downed line and lays it down instead. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onAllyHurt(LivingDamageEvent event) {
        LivingEntity ally = event.getEntity();
        if (ally.level().isClientSide() || !(ally instanceof Mob mob)) return;
        if (SIDES.sideOf(ally.getUUID()) == null) return;
        if (!goesDown(ally.getHealth(), event.getAmount(), ally.getMaxHealth())) return;

        event.setCanceled(true);
        // Weakened, never emptied, so a senzu can bring him back.
        ally.setHealth(Math.max(1f, (float) (ally.getMaxHealth() * DOWN_AT)));
        DOWNED.add(ally.getUUID());
        lieDown(mob);
        DMZSparking.LOGGER.info("[Story] ally {} went down at {} - a senzu brings him back; nothing of the story changes.",
                ally.getType().getDescription().getString(), ally.blockPosition().toShortString());
    }

    /** A friendly player revives a downed ally by using a senzu bean on it. */
    @SubscribeEvent
    public static void onSenzu(PlayerInteractEvent.EntityInteract event) {
        Entity body = event.getTarget();
        if (event.getLevel().isClientSide() || !(body instanceof Mob mob)) return;
        // Only the owner or the owner's party members can revive.
        if (!DOWNED.contains(body.getUUID()) || !friendlyTo(event.getEntity(), body)) return;

        ItemStack held = event.getItemStack();
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(held.getItem());
        // Only this exact item id revives; any other held item leaves the interaction alone.
        if (id == null || !id.toString().equals("dragonminez:senzu_bean")) return;

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Players in creative keep the bean.
        if (!event.getEntity().getAbilities().instabuild) held.shrink(1);

        DOWNED.remove(body.getUUID());
        mob.setHealth(mob.getMaxHealth());
        // AI and invulnerability stay as lieDown left them; the next step either fights or holds
        // the ally.
        mob.setPose(Pose.STANDING);
        event.getEntity().displayClientMessage(
                Component.translatable("message.dmzsparking.story.ally_up", body.getDisplayName())
                        .withStyle(ChatFormatting.GREEN), true);
        DMZSparking.LOGGER.info("[Story] ally {} is back on his feet - a senzu from {}.",
                body.getType().getDescription().getString(), event.getEntity().getGameProfile().getName());
    }

    /**
     * Holds the ally and, if it strayed more than 4 blocks from its spot, respawns it there.
     */
    static void home(ServerLevel level, ServerPlayer owner, String key, String typeId, Vec3 spot, Vec3 facing) {
        Entity body = ClassicScenes.figure(level, key);
        if (body == null || spot == null) return;
        // It is held before the distance check, so it is out of the fight whether or not it is
        // moved back.
        hold(body);
        double away = body.position().distanceTo(spot);
        // Beyond 4 blocks the body is removed and spawned again at its spot under the same key.
        if (away > 4.0) {
            SaiyanScenes.logPlaceRule(level, owner, "ally " + key + " back from " + body.blockPosition().toShortString(),
                    BlockPos.containing(spot), "away from his spot > 4.0", true, away);
            ClassicScenes.removeFigure(level, key, false);
            ClassicScenes.spawnFigure(level, typeId, spot, facing, -1, key, false);
        }
    }

    // --- Cleanup: an owner's allies are dropped together ---

    static void forget(UUID owner) {
        // Every per-ally set is cleared of the ids the sides give back, so no ally keeps a downed,
        // fighting or shot state without an owner.
        List<UUID> gone = SIDES.forget(owner);
        DOWNED.removeAll(gone);
        FIGHTING.removeAll(gone);
        gone.forEach(NEXT_SHOT::remove);
    }

    // --- Movement and ranged shots while fighting ---

    /** Allies currently engaged in a fight. */
    static final Set<UUID> FIGHTING = ConcurrentHashMap.newKeySet();

    /** Game time at which each ally may shoot next. */
    private static final Map<UUID, Long> NEXT_SHOT = new ConcurrentHashMap<>();
    /** Minimum ticks between shots. */
    static final int SHOT_GAP = 60;

    /** How fast the ally closes, in blocks a tick. */
    static final double SPEED = 0.6;
    /** Reach within which a player charging a technique counts as engaged. */
    static final double CHARGE_REACH = 48.0;

    /**
     * Steers a fighting ally to a standoff point beside the engaging player and fires ranged
     * skills. Downed allies and allies not in FIGHTING are skipped.
     */
    @SubscribeEvent
    public static void onAllyTick(LivingEvent.LivingTickEvent event) {
        LivingEntity body = event.getEntity();
        if (body.level().isClientSide() || !(body instanceof Mob mob)) return;
        if (!FIGHTING.contains(body.getUUID()) || DOWNED.contains(body.getUUID())) return;

        AllyRules.Side side = SIDES.sideOf(body.getUUID());
        LivingEntity enemy = mob.getTarget();
        if (side == null || enemy == null || !enemy.isAlive()) return;

        // The owner's side player who is engaging this enemy.
        ServerPlayer brother = ahead((ServerLevel) mob.level(), side, enemy);
        if (brother == null) {
            // Nobody is engaged: the mob's own AI takes over.
            mob.setNoAi(false);
            return;
        }
        // AI stays off while movement is driven by hand below, so goals cannot fight the manual
        // step.
        mob.setNoAi(true);

        double[] at = AllyRules.standoff(brother.getX(), brother.getZ(), enemy.getX(), enemy.getZ(),
                mob.getX(), mob.getZ());
        Vec3 way = new Vec3(at[0] - mob.getX(), 0, at[1] - mob.getZ());
        double far = way.length();
        // Flying allies follow the enemy's height; walking ones stay on or fall to the ground.
        boolean aloft = mob instanceof DBSagasEntity saga && saga.isFlying();
        // Flying allies climb or sink at most 0.6 a tick toward the enemy's height. Walkers fall
        // 0.4 a tick while off the ground.
        double dy = aloft ? Math.max(-0.6, Math.min(0.6, enemy.getY() - mob.getY()))
                : mob.onGround() ? 0.0 : -0.4;
        // Within 0.5 blocks of the standoff point it stands still to avoid jitter. Farther, it
        // moves at most SPEED: 3 blocks away gives 0.6; 0.55 away gives 0.55.
        Vec3 flat = far > 0.5 ? way.scale(Math.min(SPEED, far) / far) : Vec3.ZERO;
        // Leftover velocity such as knockback is dropped, so only this tick's step moves it.
        mob.setDeltaMovement(Vec3.ZERO);
        mob.move(MoverType.SELF, new Vec3(flat.x, dy, flat.z));
        mob.lookAt(enemy, 30f, 30f);
        mob.setYHeadRot(mob.getYRot());
        mob.setYBodyRot(mob.getYRot());
        // In position: fire a ranged skill.
        if (far <= 2.0) shoot(mob);
    }

    /** A living, non-spectating player of the owner's side who presses the enemy or charges a technique near it. */
    private static ServerPlayer ahead(ServerLevel level, AllyRules.Side side, LivingEntity enemy) {
        String owner = side.owner.toString();
        for (ServerPlayer p : level.players()) {
            if (!p.isAlive() || p.isSpectator()) continue;
            if (!StoryController.fightsFor(p, owner)) continue;
            // Distance to the enemy's near side rather than its centre, so wide enemies count as
            // close sooner.
            double edge = p.distanceTo(enemy) - enemy.getBbWidth() / 2f;
            // Ticks since this player last hurt the enemy or was last hurt by it, each counted on
            // that entity's own tickCount; -1 when neither holds.
            long since = p.getLastHurtMob() == enemy ? p.tickCount - p.getLastHurtMobTimestamp()
                    : enemy.getLastHurtByMob() == p ? enemy.tickCount - enemy.getLastHurtByMobTimestamp() : -1L;
            if (AllyRules.presses(edge, since)
                    || (edge <= CHARGE_REACH && techniqueCharging(p))) {
                return p;
            }
        }
        return null;
    }

    /** Is the player charging a technique? */
    private static boolean techniqueCharging(ServerPlayer p) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        return data != null && data.getTechniques().isTechniqueCharging();
    }

    /** Casts a random ranged skill, at most once per {@link #SHOT_GAP} plus a random delay. */
    private static void shoot(Mob mob) {
        if (!(mob instanceof DBSagasEntity saga) || saga.isCasting()) return;
        long now = mob.level().getGameTime();
        // putIfAbsent makes the first arrival in position only schedule a shot, SHOT_GAP ticks
        // out, and return. next is null only then; later calls fire once the game time reaches the
        // stored value.
        Long next = NEXT_SHOT.putIfAbsent(mob.getUUID(), now + SHOT_GAP);
        if (next == null || now < next) return;
        List<Integer> ranged = new ArrayList<>();
        for (DBSagasEntity.KiSkill s : saga.getSkillPool()) {
            if (s.role == DBSagasEntity.SkillRole.RANGED_TRAVEL
                    || s.role == DBSagasEntity.SkillRole.HITSCAN) ranged.add(s.id);
        }
        // The next shot is scheduled before casting.
        NEXT_SHOT.put(mob.getUUID(), now + SHOT_GAP + mob.getRandom().nextInt(SHOT_GAP));
        if (!ranged.isEmpty())
            saga.startCasting(ranged.get(mob.getRandom().nextInt(ranged.size())));
    }

    private static LivingEntity nearest(Mob mob, List<LivingEntity> foes) {
        LivingEntity best = null;
        for (LivingEntity foe : foes) {
            if (!foe.isAlive()) continue;
            if (best == null || mob.distanceToSqr(foe) < mob.distanceToSqr(best)) best = foe;
        }
        return best;
    }

    // --- Targeting and hits between allies and the rest ---

    /** Allies only target their foes; others only target an ally they are a foe of, and never a downed one. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTarget(LivingChangeTargetEvent event) {
        LivingEntity target = event.getNewTarget();
        if (event.getEntity().level().isClientSide() || target == null) return;

        AllyRules.Side side = SIDES.sideOf(event.getEntity().getUUID());
        if (side != null) {
            // An ally's targeting is limited to what mayTarget allows for its foes.
            if (!AllyRules.mayTarget(target.getUUID(), side.foes)) event.setCanceled(true);
            return;
        }

        AllyRules.Side foe = SIDES.sideOf(target.getUUID());
        if (foe == null) return;
        // A non-ally may target an ally only when it is among that ally's foes, and never while
        // the ally is down.
        if (DOWNED.contains(target.getUUID()) || !foe.foes.contains(event.getEntity().getUUID()))
            event.setCanceled(true);
    }

    /** An ally can only be hit by its foes, and not while down or charging. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAllyAttacked(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        AllyRules.Side side = SIDES.sideOf(victim.getUUID());
        if (side == null) return;
        Entity attacker = event.getSource().getEntity();
        // A hit with no attacking entity is cancelled too, so an ally takes no such damage at all.
        if (attacker == null || !side.foes.contains(attacker.getUUID()) || DOWNED.contains(victim.getUUID())
                || EndRoles.charging(victim)) event.setCanceled(true);
    }

    /** An ally may only hit what the rules allow against its foes. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        Entity attacker = event.getSource().getEntity();
        if (attacker == null || event.getEntity().level().isClientSide()) return;
        AllyRules.Side side = SIDES.sideOf(attacker.getUUID());
        if (side == null) return;
        if (!AllyRules.mayHit(event.getEntity().getUUID(), side.foes)) event.setCanceled(true);
    }

    /** Scales the damage an ally deals. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDamage(LivingDamageEvent event) {
        Entity attacker = event.getSource().getEntity();
        if (attacker == null || event.getEntity().level().isClientSide()) return;
        if (!SIDES.isAlly(attacker.getUUID())) return;

        LivingEntity victim = event.getEntity();
        // hard uses the same difficulty test that keeps allies standing by in fightsIn.
        boolean hard = AllyRules.standsBy(victim.level().getDifficulty().getId());
        // On difficulties where allies stand by, a flat reduction; otherwise the side's own scaling.
        event.setAmount(hard ? AllyRules.harm(event.getAmount())
                : SIDES.tag(attacker.getUUID(), victim.getUUID(), event.getAmount(),
                        victim.getHealth(), victim.getMaxHealth()));
    }

    /** Does this body stand with the player — its owner, or one of the owner's party members? */
    public static boolean friendlyTo(Player player, Entity body) {
        // Sides are only kept on the server, so client-side bodies are never friendly.
        if (player == null || body == null || body.level().isClientSide()) return false;
        AllyRules.Side side = SIDES.sideOf(body.getUUID());
        if (side == null) return false;
        if (side.owner.equals(player.getUUID())) return true;
        if (player instanceof ServerPlayer sp) {
            for (ServerPlayer teammate : PartyManager.getAllPartyMembers(sp)) {
                if (teammate != null && teammate.getUUID().equals(side.owner)) return true;
            }
        }
        return false;
    }

    /** Is this body on any ally side? */
    public static boolean isAlly(Entity body) {
        return body != null && SIDES.sideOf(body.getUUID()) != null;
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // All ally state is static, so it is cleared when a server stops so that none of it
        // carries into the next server started in the same process.
        SIDES.clear();
        DOWNED.clear();
        FIGHTING.clear();
        NEXT_SHOT.clear();
    }
}
