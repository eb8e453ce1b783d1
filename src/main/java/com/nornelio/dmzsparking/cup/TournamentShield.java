package com.nornelio.dmzsparking.cup;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.server.world.tournament.Tournament;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps blows and harmful effects inside their own tournament bout: the author
 * of a blow must stand in the same bout as what it hits. Spectators and
 * outsiders are out of every bout - no hit reaches them from a bout, none
 * from them reaches into one. Fighters in a cup of ours also gain no training
 * points.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class TournamentShield {

    /** Harmful effects that crossed a bout this tick; they are removed again
     *  at the end of the server tick. */
    private static final Map<LivingEntity, List<MobEffect>> UNDO =
            new ConcurrentHashMap<>();

    private TournamentShield() {}

    /** Pure shield rule: a blow from someone else is blocked when the author's
     *  bout does not hold the target, or the target's bout does not hold the
     *  author. A null bout means the body stands in none. */
    static boolean blocked(UUID author, Set<UUID> authorsBout, UUID target, Set<UUID> targetsBout) {
        // Harm without an author, or to oneself, is never blocked.
        if (author == null || author.equals(target)) return false;
        // A fighter's blow cannot reach past his own bout.
        if (authorsBout != null && !authorsBout.contains(target)) return true;
        // A blow from outside every bout into a bout is blocked, but one outsider may still hit
        // another. Example: watcher to a1 is blocked, watcher to stranger is not.
        return targetsBout != null && !targetsBout.contains(author);
    }

    // --- Shield: no hit leaves its own bout -----------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        // Events on the client side are left alone.
        if (target == null || !(target.m_9236_() instanceof ServerLevel level)) return;
        Entity author = event.getSource().m_7639_();
        if (author == null || author == target) return;
        if (blocked(author.m_20148_(), boutOf(level, author), target.m_20148_(), boutOf(level, target)))
            event.setCanceled(true);
    }

    // --- Harmful effects stay inside the bout ---------------------------

    @SubscribeEvent
    public static void onEffect(MobEffectEvent.Added event) {
        LivingEntity target = event.getEntity();
        Entity author = event.getEffectSource();
        if (author == null || author == target) return;
        if (!(target.m_9236_() instanceof ServerLevel level)) return;
        // Only harmful effects are checked.
        if (event.getEffectInstance().m_19544_().m_19483_()
                != MobEffectCategory.HARMFUL) return;
        // Added cannot be cancelled, so a blocked effect is allowed to land and is queued to be
        // taken off at the end of the tick.
        if (blocked(author.m_20148_(), boutOf(level, author), target.m_20148_(), boutOf(level, target)))
            UNDO.computeIfAbsent(target, t -> new ArrayList<>())
                    .add(event.getEffectInstance().m_19544_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || UNDO.isEmpty()) return;
        // Each queued effect type is removed from the body as a whole.
        for (Map.Entry<LivingEntity, List<MobEffect>> e : UNDO.entrySet())
            for (MobEffect effect : e.getValue())
                e.getKey().m_21195_(effect);
        // Cleared every tick, so no body is held past the tick it was queued in.
        UNDO.clear();
    }

    /** The bout a body stands in: its fighter, the body itself when it is no
     *  player, and the run's active fighter, rival and standing opponent.
     *  Null when it fights in no bout. */
    static Set<UUID> boutOf(ServerLevel level, Entity entity) {
        UUID fighter;
        if (entity instanceof ServerPlayer player) {
            // A player who is not fighting stands in no bout.
            if (!Tournament.Manager.isFighting(player.m_20148_())) return null;
            fighter = player.m_20148_();
        } else {
            // A non-player body fights for its owner.
            fighter = Tournament.Manager.ownerOf(entity);
            if (fighter == null || !Tournament.Manager.isFighting(fighter)) return null;
        }
        // Without a run, the bout holds only the fighter, plus the body itself.
        Tournament.Run run = Tournament.Progress.get(level).runOf(fighter);
        Set<UUID> bout = new HashSet<>();
        bout.add(fighter);
        // A non-player body is in its own bout, so its own side may hit it and it may hit back.
        if (!(entity instanceof ServerPlayer)) bout.add(entity.m_20148_());
        if (run != null) {
            if (run.getActiveFighter() != null) bout.add(run.getActiveFighter());
            if (run.getActiveRival() != null) bout.add(run.getActiveRival());
            if (run.getStandingOpponent() != null) bout.add(run.getStandingOpponent());
        }
        return bout;
    }

    // --- No training points in our cups ---------------------------------

    /** A fighter in a cup of ours gains no training points. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onTrainingPoints(DMZEvent.TPGainEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        // A gain of zero or less, or one by a player who is not fighting, passes unchanged.
        if (event.getTpGain() <= 0
                || !Tournament.Manager.isFighting(player.m_20148_())) return;
        Tournament.Run run = Tournament.Progress.get(player.m_284548_()).runOf(player.m_20148_());

        // DragonMineZ' own tournament keeps its training points.
        if (run != null && CupRules.ours(run.getTournamentId())) event.setCanceled(true);
    }

    // --- Checks ---------------------------------------------------------

    static List<String> check() {
        List<String> complaints = new ArrayList<>();
        // Ring A holds a1 and a2, ring B holds b1 and bCpu. The watcher and the stranger stand in
        // no bout.
        UUID a1 = new UUID(1, 1), a2 = new UUID(1, 2), b1 = new UUID(2, 1), bCpu = new UUID(2, 2),
                watcher = new UUID(3, 3), stranger = new UUID(4, 4);
        Set<UUID> ringA = Set.of(a1, a2), ringB = Set.of(b1, bCpu);

        if (blocked(a1, ringA, a2, ringA) || blocked(bCpu, ringB, b1, ringB))
            complaints.add("a blow inside its own bout was stopped");
        if (!blocked(a1, ringA, b1, ringB) || !blocked(a1, ringA, bCpu, ringB)
                || !blocked(bCpu, ringB, a2, ringA))
            complaints.add("ring A and ring B reach into each other's bout");
        if (!blocked(a1, ringA, watcher, null) || !blocked(bCpu, ringB, watcher, null))
            complaints.add("a bout reaches a spectator");
        if (!blocked(watcher, null, a1, ringA) || !blocked(watcher, null, bCpu, ringB))
            complaints.add("a spectator reaches into a bout");
        if (blocked(watcher, null, stranger, null) || blocked(null, null, a1, ringA)
                || blocked(a1, ringA, a1, ringA))
            complaints.add("something outside every bout (or harm without an author, or to oneself) was stopped");
        return complaints;
    }
}
