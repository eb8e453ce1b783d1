package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.story.StoryPause;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps players in a running prologue safe: mobs may neither attack nor target a
 * protected player (spar partners excepted), a protected player's attacks on mobs are
 * held back, wild hostile spawns near a player the Saiyan prologue shields are
 * refused, and hunger is held off while a prologue record is ACTIVE.
 *
 * <p>Players the prologue may not touch ({@link StoryPause#mayTouchPrologue}) are not
 * affected at all.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class TutorialSafety {

    /** How close (horizontally) a hostile creature may not spawn to a shielded player. */
    static final double SPAWN_CLEAR = 64.0;

    private TutorialSafety() {}

    /** Pure verdict: running, in the right world, and within 128 blocks (squared distance). */
    static boolean inside(boolean running, boolean rightWorld, double distanceSquared) {
        // 128² = 16384, measured horizontally, so height never matters. Infinite or NaN distances
        // are refused.
        return running && rightWorld && Double.isFinite(distanceSquared) && distanceSquared <= 16384.0;
    }

    /** Protection near the prologue's start: in the Namek village, or in the Glind
     * prologue on the sacred world. */
    static boolean protects(ServerPlayer player) {
        if (!StoryPause.mayTouchPrologue(player)) return false;
        // A player in the Namek village is judged only by the Namek start and never falls through
        // to the Glind check.
        if (NamekPrologue.inVillage(player) != null) {
            Vec3 start = NamekPrologue.startOf(PrologueState.record(player));
            // No recorded start means no protection.
            return start != null && inside(true, true, horizontal(player.m_20182_(), start));
        }
        PlacePrologue.Running r = PlacePrologue.running(player);
        Vec3 start = PlacePrologue.startOf(PrologueState.record(player));
        // Glind origin, the sacred dimension and the 128-block reach must all hold.
        return start != null && inside(r != null && r.origin() == PlacePrologue.Origin.GLIND,
                player.m_9236_().m_46472_().equals(DmzArrival.SACRED), horizontal(player.m_20182_(), start));
    }

    /** The Saiyan prologue's protection: near the checkpoint on Vegeta, or near the
     * escape pod's crash site on Earth. */
    static boolean protectsSaiyan(ServerPlayer player) {
        if (!StoryPause.mayTouchPrologue(player)) return false;
        // On Vegeta a checkpoint wins; the pod's crash site is consulted only without one.
        BlockPos anchor = SaiyanPrologue.onVegeta(player) ? SaiyanPrologue.checkpoint(player) : null;
        if (anchor != null) return inside(true, true, horizontal(player.m_20182_(), Vec3.m_82539_(anchor)));
        if (EscapePod.runs(player) && EscapePod.onEarth(player)) {
            CompoundTag record = PrologueState.record(player);
            Vec3 crash = EscapePod.spot(record, "crash");
            return crash != null && inside(true, true, horizontal(player.m_20182_(), crash));
        }
        return false;
    }

    /** Pure verdict: a spawn is refused only when it is natural, hostile and near a
     * shielded player - spawn eggs and peaceful creatures pass. */
    static boolean spawnRefused(boolean natural, boolean hostile, boolean nearShielded) {
        return natural && hostile && nearShielded;
    }

    /** Pure verdict: a mob stamped with a quest key the player holds is his own quest
     * enemy and may fight him. */
    static boolean ownQuestEnemy(String questKey, boolean holdsThatQuest) {
        // A null or empty key never makes a mob the player's own enemy.
        return questKey != null && !questKey.isEmpty() && holdsThatQuest;
    }

    private static boolean ownQuestEnemy(Entity mob, ServerPlayer player) {
        String key = mob.getPersistentData().m_128461_("dmz_quest_key");
        if (key.isEmpty()) return false;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Missing stats or quest data leave the mob counted as a stranger, so the player stays
        // shielded from it.
        return ownQuestEnemy(key, data != null && data.getPlayerQuestData() != null && data.getPlayerQuestData().isQuestAccepted(key));
    }

    /** Refuses natural and chunk-generation hostile spawns within {@link #SPAWN_CLEAR}
     * of a player the Saiyan prologue shields. */
    @SubscribeEvent
    public static void beforeSpawn(MobSpawnEvent.FinalizeSpawn incoming) {
        MobSpawnType how = incoming.getSpawnType();
        // Spawn eggs, spawners and commands pass; only natural and chunk-generation spawns are
        // judged.
        if (how != MobSpawnType.NATURAL && how != MobSpawnType.CHUNK_GENERATION) return;
        if (!SchoolPeace.hostile(incoming.getEntity().m_6095_().m_20674_())) return;
        if (!(incoming.getLevel() instanceof ServerLevel level)) return;
        Vec3 at = new Vec3(incoming.getX(), incoming.getY(), incoming.getZ());
        for (ServerPlayer player : level.m_6907_()) {
            double ground = horizontal(player.m_20182_(), at);
            // 64 blocks horizontally is 4096 squared. Distance is tested first, so shielding is
            // looked up only for nearby players. The first such player cancels the spawn.
            if (ground <= SPAWN_CLEAR * SPAWN_CLEAR
                    && spawnRefused(true, true, protectsSaiyan(player))) {
                incoming.setSpawnCancelled(true);
                return;
            }
        }
    }

    /** Squared horizontal distance. */
    private static double horizontal(Vec3 a, Vec3 b) {
        double dx = a.f_82479_ - b.f_82479_;
        double dz = a.f_82481_ - b.f_82481_;
        return dx * dx + dz * dz;
    }

    /** Whether the mob is one of the player's spar partners. */
    private static boolean partner(Entity mob, ServerPlayer player) {
        // Ownership is checked by identity with this very player.
        return mob != null && (IslandSpar.ownerOf(mob) == player
                || GlindSpar.isPartner(mob, player)
                || DojoSpar.partnerOf(mob, player));
    }

    /**
     * Cancels ahead of normal-priority listeners. Branch order matters: inside protects() even a
     * quest enemy is held back. Only the Saiyan shield lets a player's own quest enemy through. A
     * player's attacks on mobs are held back only under protects().
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        Entity attacker = event.getSource().m_7639_();
        if (event.getEntity() instanceof ServerPlayer target && attacker instanceof Mob
                && protects(target) && !partner(attacker, target)) {
            event.setCanceled(true);
        } else if (event.getEntity() instanceof ServerPlayer player && attacker instanceof Mob
                && !partner(attacker, player) && !ownQuestEnemy(attacker, player) && protectsSaiyan(player)) {
            event.setCanceled(true);
        } else if (attacker instanceof ServerPlayer player && event.getEntity() instanceof Mob target
                && protects(player) && !partner(target, player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTarget(LivingChangeTargetEvent event) {
        // A null or non-mob new target is never cancelled. The Saiyan branch requires the
        // targeting entity to be a Mob; the first does not.
        if (event.getNewTarget() instanceof ServerPlayer player && protects(player)
                && !partner(event.getEntity(), player)) {
            event.setCanceled(true);
        } else if (event.getNewTarget() instanceof ServerPlayer player && event.getEntity() instanceof Mob
                && !partner(event.getEntity(), player) && !ownQuestEnemy(event.getEntity(), player)
                && protectsSaiyan(player)) {
            event.setCanceled(true);
        }
    }

    /** Pure verdict: food is topped up only with the gate open, the record ACTIVE and
     * the player not full. */
    static boolean feeds(boolean gateOpen, boolean recordSaysActive, int food) {
        // 20 is a full bar; a player at 19 is topped up to 20, one at 20 is left alone.
        return gateOpen && recordSaysActive && food < 20;
    }

    /** An empty record reads ACTIVE, so the stage field itself must be present. */
    private static boolean recordSaysActive(ServerPlayer player) {
        CompoundTag record = PrologueState.record(player);
        // The stage key must exist. An empty record would otherwise read ACTIVE and feed players
        // with no prologue.
        return record != null && record.m_128441_("stage")
                && PrologueState.stage(record) == PrologueState.Stage.ACTIVE;
    }

    /** Once a second, tops a running prologue player's food up to full. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Every twentieth tick of the player's own count, once a second at 20 ticks a second.
        if (!(event.player instanceof ServerPlayer player) || player.f_19797_ % 20 != 0) return;
        if (feeds(StoryPause.mayTouchPrologue(player), recordSaysActive(player), player.m_36324_().m_38702_()))
            player.m_36324_().m_38705_(20);
    }

    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        if (!TutorialSafety.inside(true, true, 16384.0)
                || TutorialSafety.inside(true, true, 16384.1)
                || TutorialSafety.inside(false, true, 0)
                || TutorialSafety.inside(true, false, 0)
                || TutorialSafety.inside(true, true, Double.NaN))
            wrong.add("tutorial safety ignores its running state, dimension or local boundary");
        if (!feeds(true, true, 19) || !feeds(true, true, 0) || feeds(true, true, 20)
                || feeds(false, true, 0) || feeds(true, false, 0))
            wrong.add("hunger is not held off in a running prologue, or is held off outside one (gate shut, not active)");
        if (!spawnRefused(true, true, true) || spawnRefused(false, true, true)
                || spawnRefused(true, false, true) || spawnRefused(true, true, false))
            wrong.add("a wild spawn near a player the Saiyan prologue shields is let in, or a spawn egg, a peaceful one or one far from him is refused");
        if (!ownQuestEnemy("escape_pod_hunt", true) || ownQuestEnemy("escape_pod_hunt", false)
                || ownQuestEnemy("", true) || ownQuestEnemy(null, true))
            wrong.add("the hunt's own prey is shielded from fighting back, or a creature of no quest he holds may attack him in the prologue");
        // An empty record reads ACTIVE, so the hunger hold must come from the stage field.
        CompoundTag empty = new CompoundTag();
        // Guards the assumption recordSaysActive rests on; if an empty record stops reading
        // ACTIVE, the field check can be reconsidered.
        if (empty.m_128441_("stage") || PrologueState.stage(empty) != PrologueState.Stage.ACTIVE)
            wrong.add("the hunger hold no longer needs the stage field: an empty record reads ACTIVE without it");
        return wrong;
    }
}
