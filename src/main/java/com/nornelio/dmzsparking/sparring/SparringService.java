/*
 * Runs one-on-one spars between a player and a spawned roster figure, from the request through a
 * held countdown to settling the result. A request either queues the spar in a tournament ring's
 * arena lobby or calls start, which spawns and freezes the figure, places both fighters, and
 * records the match in RUNNING and in the player's persistent data. Each server tick advances
 * every match: it holds the player before beginsAt, releases the figure, and checks for a win, a
 * loss or another ending reason, while the damage and attack handlers can end a spar early. Every
 * ending goes through finish or playerLeft into cleanUp, which takes the figure and platform down,
 * returns the player and drops the stored copy; onLogin settles a match still stored after a stop.
 * The trial-marking methods turn the running figure into a lesson figure, and lesson spars never
 * pay Training Points.
 */
package com.nornelio.dmzsparking.sparring;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.ArenaEvent;
import com.nornelio.dmzsparking.arena.ArenaLobbies;
import com.nornelio.dmzsparking.arena.ArenaLobby;
import com.nornelio.dmzsparking.arena.ArenaSpawnGuard;
import com.nornelio.dmzsparking.arena.v2.Budget;
import com.nornelio.dmzsparking.battlepower.BattlePower;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.battlepower.RosterRewardPolicy;
import com.nornelio.dmzsparking.form.DestroyerCareer;
import com.nornelio.dmzsparking.form.GodKiTraining;
import com.nornelio.dmzsparking.form.InstinctTraining;
import com.nornelio.dmzsparking.form.MasterTrials;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.tournament.TournamentArena;
import com.nornelio.dmzsparking.tournament.TournamentPower;
import com.nornelio.dmzsparking.tournament.TournamentSeats;
import com.nornelio.dmzsparking.tournament.TournamentState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Live spars: hosting the figure, holding the fighter in the ring until the gong,
 * and settling the fight.
 *
 * <p>Training Points for a won spar come from {@link RosterRewardPolicy}.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SparringService {

    /** Ticks after the start during which a still-frozen opponent is released. */
    private static final long RELEASE_TICKS = 5L;

    /** Persistent-data key on the opponent holding the UUID of the player it fights. */
    public static final String OWNER = "dmzsparking_spar_owner";

    /** Player data key under which the running match is stored. */
    private static final String STORED = "dmzsparking_spar_match";

    /**
     * Running matches keyed by the player's UUID, so a player has at most one. Handlers that may
     * end a match iterate over a copy, because finish and cleanUp remove entries from this map.
     */
    private static final Map<UUID, SparringMatch> RUNNING = new HashMap<>();

    /** Ticks between repairs of our own platform. */
    private static final int REPAIR_EVERY = 40;

    /**
     * Counts only ticks on which at least one match runs, since onTick returns early on an empty
     * map. It is never reset and serves only the REPAIR_EVERY cadence.
     */
    private static int tick;

    private SparringService() {}

    /**
     * True when a running match is held on this tournament ring in this level. Platform matches
     * are skipped because their centre is not a ring.
     */
    public static boolean inArena(ServerLevel level, BlockPos ring) {
        for (var match : RUNNING.values()) {
            if (!match.ourPlatform() && match.level() == level.m_46472_() && match.arenaCentre().equals(ring)) {
                return true;
            }
        }
        return false;
    }
    public static boolean isSparring(UUID player) { return RUNNING.containsKey(player); }
    /**
     * False when the player has no running match.
     */
    public static boolean isOpponent(UUID player, UUID target) {
        var match = RUNNING.get(player);
        return match != null && target.equals(match.opponent());
    }

    /** Turns the current opponent into a god-ki trial figure matched to the player. */
    public static void markGodKiTrial(ServerPlayer player) {
        // Resets the figure's stats to a Budget matched to the player and fighter at NORMAL
        // difficulty, which replaces the scaled strength that start applied. Unlike
        // markTrainingTrial, this marks, snapshots and watches any entity it finds, not only
        // living ones, and it returns nothing.
        var match = RUNNING.get(player.m_20148_());
        var opponent = match == null ? null : player.m_284548_().m_8791_(match.opponent());
        if (opponent != null) {
            if (opponent instanceof LivingEntity living) {
                Budget budget = Budget.matched(player, match.fighter(), Difficulty.NORMAL);
                SparringStats.apply(living, budget.health(), budget.melee(), budget.ki());
            }
            GodKiTraining.markTrial(opponent);
            GodKiTraining.snapshotTrial(player, opponent);
            InstinctTraining.watchAssessment(player, opponent);
        }
    }

    public static boolean isGodKiTrial(ServerPlayer player) {
        var match = RUNNING.get(player.m_20148_());
        return match != null && GodKiTraining.trial(player.m_284548_().m_8791_(match.opponent()));
    }
    /** Marks the current spar figure as a Destroyer contribution target. */
    public static UUID markCareerTrial(ServerPlayer player) {
        // Returns the figure's UUID, or null when no living figure is found.
        return markTrainingTrial(player, DestroyerCareer::mark);
    }
    public static UUID markInstinctTrial(ServerPlayer player) {
        return markTrainingTrial(player, InstinctTraining::mark);
    }
    public static UUID markFormTrial(ServerPlayer player) {
        return markTrainingTrial(player, MasterTrials::mark);
    }
    /**
     * Shared by the three trial markers. Returns null when there is no running match or when the
     * figure is not a loaded living entity. Otherwise it applies the matched budget, marks the
     * figure and takes the snapshot that endingReason later compares through trialChanged.
     */
    private static UUID markTrainingTrial(ServerPlayer player, Consumer<Entity> mark) {
        var match = RUNNING.get(player.m_20148_());
        var opponent = match == null ? null : player.m_284548_().m_8791_(match.opponent());
        if (opponent instanceof LivingEntity living) {
            Budget budget = Budget.matched(player, match.fighter(), Difficulty.NORMAL);
            SparringStats.apply(living, budget.health(), budget.melee(), budget.ki());
            mark.accept(opponent);
            GodKiTraining.snapshotTrial(player, opponent);
            return opponent.m_20148_();
        }
        return null;
    }
    public static boolean isTrainingTrial(ServerPlayer player) {
        var match = RUNNING.get(player.m_20148_());
        Entity e = match == null ? null : player.m_284548_().m_8791_(match.opponent());
        // Without a match, e is null and each marker is asked about null.
        return GodKiTraining.trial(e) || InstinctTraining.marked(e) || DestroyerCareer.marked(e)
                || MasterTrials.marked(e);
    }

    /** The figure of the current training spar, or {@code null}. */
    public static Entity trainingFigure(ServerPlayer player) {
        var match = RUNNING.get(player.m_20148_());
        // Evaluates isTrainingTrial, so it returns null for a running spar whose figure carries
        // none of the four marks.
        return match != null && isTrainingTrial(player) ? player.m_284548_().m_8791_(match.opponent()) : null;
    }

    /** Ends the current training spar as passed and takes the figure down. */
    public static void completeTrainingTrial(ServerPlayer player) {
        // A passed trial never reaches finish, so no Training Points are paid. The ended call is
        // chosen by mark in a fixed order: MasterTrials first, then DestroyerCareer, and
        // InstinctTraining for every other trial, including god-ki figures.
        var match = RUNNING.get(player.m_20148_());
        if (match == null || !isTrainingTrial(player)) {
            return;
        }
        // The figure is looked up before the entry is removed, because the branch below needs its
        // marks.
        Entity opponent = player.m_284548_().m_8791_(match.opponent());
        // Removal comes first, so the ended callbacks and cleanUp already see no running spar for
        // this player.
        RUNNING.remove(player.m_20148_());
        if (MasterTrials.marked(opponent)) {
            MasterTrials.ended(player, true);
        } else if (DestroyerCareer.marked(opponent)) {
            DestroyerCareer.ended(player, true);
        } else {
            InstinctTraining.ended(player, true);
        }
        cleanUp(player.f_8924_, match, player);
    }

    /**
     * The request entry point. The tournament announcer next to a ring queues the spar
     * in that arena's lobby; everyone else fights on the platform right now.
     */
    public static Component request(ServerPlayer player, String npcId, String fighter, TournamentPower power) {
        // Only the tournament announcer looks for a Tenkaichi ring near the player. Every other
        // npc, or no ring in reach, goes straight to start, which builds a platform.
        ServerLevel level = player.m_284548_();
        BlockPos ring = "tournament_announcer".equals(npcId)
                ? TournamentArena.ringCentre(level, player.m_20183_(), TournamentState.Kind.TENKAICHI) : null;
        if (ring == null) {
            return start(player, npcId, fighter, power);
        }

        var lobbies = ArenaLobbies.of(level);
        // Without lobbies, start runs at once. It repeats the ring lookup, so it finds the same
        // ring and fights there directly.
        if (lobbies == null) {
            return start(player, npcId, fighter, power);
        }
        // A player already waiting in any lobby of this level is not queued a second time.
        if (lobbies.of(player.m_20148_()) != null) {
            return ArenaEvent.alreadyWaiting(player, lobbies);
        }

        // The lobby is keyed by the arena key of this ring and records the player, the fighter and
        // the power setting by name.
        var waiting = ArenaLobby.of(
                ArenaEvent.keyOf(level, ring), ring.m_121878_(),
                ArenaLobby.Kind.SPAR, player.m_20148_(), fighter, power.name(),
                1, level.m_46467_());
        waiting.addFighter(fighter, 1);
        lobbies.add(waiting);
        // ringFree runs right after queuing. If the lobby is no longer listed afterwards, null is
        // returned, the same reply a successful start gives; otherwise the player hears that the
        // spar is queued.
        ArenaEvent.ringFree(level, ring);
        return lobbies.byId(waiting.id()) == null ? null
                : Component.m_237115_("message.dmzsparking.arena.queued");
    }

    /**
     * Defaults to even power.
     */
    public static Component start(ServerPlayer player, String npcId, String fighter) {
        return start(player, npcId, fighter, TournamentPower.EVEN);
    }

    /**
     * Returns null once the spar has started, or else a message. The checks run in this order:
     * busy, not on this npc's roster, unknown type, no room, not a Mob, spawn refused.
     */
    public static Component start(ServerPlayer player, String npcId, String fighter, TournamentPower power) {
        if (isSparring(player.m_20148_())) {
            return Component.m_237115_("message.dmzsparking.sparring.busy");
        }
        if (!SparringRoster.belongsTo(npcId, fighter)) {
            return Component.m_237115_("message.dmzsparking.sparring.not_offered");
        }
        // The opponent's strength is scaled, but the payout stays keyed to the fighter's own power.
        long built = power.scale(BattlePower.of(fighter), BattlePowerApply.ratedValue(player));

        EntityType<?> type = findType(fighter);
        if (type == null) {
            return Component.m_237110_("message.dmzsparking.sparring.unknown", fighter);
        }

        ServerLevel level = player.m_284548_();
        BlockPos ring = "tournament_announcer".equals(npcId)
                ? TournamentArena.ringCentre(level, player.m_20183_(), TournamentState.Kind.TENKAICHI) : null;
        // Only a platform match builds its own arena, which cleanUp removes and onTick repairs.
        boolean ourPlatform = ring == null;
        BlockPos centre = ring != null ? ring : SparringArena.findCentre(level, player);
        if (centre == null) {
            return Component.m_237115_("message.dmzsparking.sparring.no_room");
        }

        Entity created = type.m_20615_(level);
        if (!(created instanceof Mob opponent)) {
            return Component.m_237110_("message.dmzsparking.sparring.unknown", fighter);
        }

        // In a ring the marked fight spots are used; with fewer than two marked, the platform
        // spots worked out from the centre are used, even inside a ring.
        List<BlockPos> marked = ourPlatform ? List.of()
                : TournamentArena.fightSpots(level, centre, TournamentState.Kind.TENKAICHI);
        if (ourPlatform) {
            SparringArena.build(level, centre);
        }
        BlockPos here = marked.size() >= 2 ? marked.get(0) : SparringArena.playerSpot(centre);
        BlockPos there = marked.size() >= 2 ? marked.get(1) : SparringArena.opponentSpot(centre);

        // The reward is fixed here from the fighter's unscaled power, and here is kept as the spot
        // the countdown holds the player on.
        SparringMatch match = SparringMatch.of(player, opponent.m_20148_(), fighter, centre,
                reward(fighter, power), ourPlatform, here);

        // Stand it on its spot, already facing the player.
        float facing = TournamentSeats.facing(there, here);
        // Adding 0.5 to x and z centres the figure on its block.
        opponent.m_7678_(there.m_123341_() + 0.5, there.m_123342_(), there.m_123343_() + 0.5, facing, 0f);
        opponent.m_5616_(facing);
        opponent.m_5618_(facing);
        opponent.m_6518_(level, level.m_6436_(there), MobSpawnType.MOB_SUMMONED, null, null);
        opponent.m_21530_();
        opponent.getPersistentData().m_128362_(OWNER, player.m_20148_());
        ArenaSpawnGuard.ours(opponent);
        // Nothing is stored yet, so a refused spawn only needs the platform built above taken
        // down.
        if (!level.m_7967_(opponent)) {
            if (ourPlatform) {
                SparringArena.remove(level, centre);
            }
            return Component.m_237110_("message.dmzsparking.sparring.unknown", fighter);
        }
        // Stats are applied once the entity is in the level.
        SparringStats.apply(opponent, built);
        if (opponent instanceof DBSagasEntity saga) {
            // Saga figures must not transform during a spar.
            saga.setTransformationDisabled(true);
            opponent.getPersistentData().m_128379_("dmz_quest_no_transform", true);
        }
        // Frozen until the fight begins.
        opponent.m_21557_(true);

        // The match is recorded only after the figure is in the level. It is also written to the
        // player's data so that onLogin can undo it after an unclean stop.
        RUNNING.put(player.m_20148_(), match);
        remember(player, match);

        // Put the player in his corner, facing the opponent.
        player.m_8999_(level, here.m_123341_() + 0.5, here.m_123342_(), here.m_123343_() + 0.5,
                TournamentSeats.facing(here, there), 0f);
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0f;
        // Null tells the caller that the spar started.
        return null;
    }

    /**
     * Our own namespace is tried before dragonminez, so for a fighter named "name",
     * dmzsparking:name wins over dragonminez:name. Returns null when neither key is registered.
     */
    private static EntityType<?> findType(String fighter) {
        for (String namespace : new String[] { "dmzsparking", "dragonminez" }) {
            ResourceLocation key = ResourceLocation.fromNamespaceAndPath(namespace, fighter);
            if (ForgeRegistries.ENTITY_TYPES.containsKey(key)) {
                return ForgeRegistries.ENTITY_TYPES.getValue(key);
            }
        }
        return null;
    }

    /** Training Points for beating this fighter, from the shared roster policy. */
    public static int reward(String fighter, TournamentPower power) {
        // Always priced as a single bout. A negative battle power is clamped to 0 before pricing.
        return RosterRewardPolicy.reward(RosterRewardPolicy.Bout.SINGLE, basis(power),
                difficulty(power), Math.max(0L, BattlePower.of(fighter)));
    }

    /** The reward estimate, from the same policy {@link #reward} pays with. */
    public static String describeReward(String fighter, TournamentPower power) {
        // Takes the same arguments as reward, so the estimate shown matches what a win pays.
        return RosterRewardPolicy.describe(RosterRewardPolicy.Bout.SINGLE, basis(power),
                difficulty(power), Math.max(0L, BattlePower.of(fighter)));
    }

    /** Even power is rewarded as matched; every other setting as original. */
    private static RosterRewardPolicy.Basis basis(TournamentPower power) {
        return power == TournamentPower.EVEN ? RosterRewardPolicy.Basis.MATCHED
                : RosterRewardPolicy.Basis.ORIGINAL;
    }

    /**
     * EASY and HARD map across directly; EVEN and every other setting map to NORMAL.
     */
    private static Difficulty difficulty(TournamentPower power) {
        return switch (power) {
            case EASY -> Difficulty.EASY;
            case HARD -> Difficulty.HARD;
            default -> Difficulty.NORMAL;
        };
    }

    // ---------------------------------------------------------------- combat ----------

    /** A finishing blow on either side ends the spar instead of killing. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        // Runs at lowest priority, after other handlers. DestroyerCareer and InstinctTraining see
        // the event first, and if they cancel it, nothing else happens here.
        DestroyerCareer.damage(event);
        InstinctTraining.damage(event);
        if (event.isCanceled()) return;

        // A blow on a spar figure.
        for (SparringMatch match : new ArrayList<>(RUNNING.values())) {
            if (!match.opponent().equals(event.getEntity().m_20148_())) {
                continue;
            }
            // Only the owner's blow that leaves the figure at or below 15% of its max health wins.
            if (event.getSource().m_7639_() instanceof ServerPlayer owner && owner.m_20148_().equals(match.player())
                    && event.getAmount() >= event.getEntity().m_21223_() - event.getEntity().m_21233_() * 0.15f) {
                // Example: a figure with max health 200 at health 100 has a threshold of 100 - 30
                // = 70. A 70-point blow would leave 30, which is 15%, so it wins. The blow is
                // canceled either way, so the figure is never killed by it.
                event.setCanceled(true);
                if (isTrainingTrial(owner)) {
                    // A training figure cannot be beaten this way. The spar keeps running and ends
                    // through completeTrainingTrial or onTick.
                    return;
                }
                RUNNING.remove(match.player());
                finish(owner.f_8924_, match, owner, true, "won");
            }
            // Stops at the first match that owns this figure, whether or not the blow decided it.
            return;
        }

        // Only a blow that would put the player down ends the fight.
        if (event.getEntity() instanceof ServerPlayer player && isSparring(player.m_20148_())) {
            // The threshold is health plus m_6103_. With 6 and 4, a 9-point blow lands normally,
            // while a 10-point blow is canceled and ends the spar as a defeat.
            if (event.getAmount() < player.m_21223_() + player.m_6103_()) {
                return;
            }
            event.setCanceled(true);

            MinecraftServer server = player.m_20194_();
            // The removed entry is used, so a player with no entry left is not finished twice.
            SparringMatch match = RUNNING.remove(player.m_20148_());
            if (server != null && match != null) {
                finish(server, match, player, false, "defeated");
            }
        }
    }

    /**
     * Guards the spar figure: only its own player may hit it, and damage of the two
     * removal types takes it out of the spar as a lost opponent.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onOpponentAttack(LivingAttackEvent event) {
        // Runs at highest priority, so the guard decides before other handlers see the attack.
        for (SparringMatch match : new ArrayList<>(RUNNING.values())) {
            if (!match.opponent().equals(event.getEntity().m_20148_())) {
                continue;
            }
            // Damage of either listed type does not hurt the figure; it ends the spar as
            // lost_opponent.
            if (event.getSource().m_276093_(DamageTypes.f_286979_)
                    || event.getSource().m_276093_(DamageTypes.f_268724_)) {
                event.setCanceled(true);
                var server = event.getEntity().m_20194_();
                ServerPlayer player = server.m_6846_().m_11259_(match.player());
                RUNNING.remove(match.player());
                // The match is removed even when the player is offline, but finish and its cleanUp
                // run only for an online player.
                if (player != null) finish(player.f_8924_, match, player, false, "lost_opponent");
            } else if (event.getSource().m_7639_() instanceof ServerPlayer p && p.m_20148_().equals(match.player())) {
                // The owner's own blows land.
            } else {
                // Attacks from anyone other than the owning player are canceled.
                event.setCanceled(true);
            }
            return;
        }
    }

    /** A player who dies leaves his spar. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Only player deaths matter here; a dying figure is noticed by onTick.
        if (event.getEntity() instanceof ServerPlayer player) {
            playerLeft(player);
        }
    }

    // ---------------------------------------------------------------- the clock ----------

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Work is done once per tick, in the END phase, and only while some match runs.
        if (event.phase != TickEvent.Phase.END || RUNNING.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        tick++;
        List<UUID> done = new ArrayList<>();
        for (var entry : new ArrayList<>(RUNNING.entrySet())) {
            SparringMatch match = entry.getValue();
            ServerLevel level = server.m_129880_(match.level());
            ServerPlayer player = server.m_6846_().m_11259_(match.player());
            // Without a level or an online player, the match is cleaned up without a player. The
            // stored copy stays in his data, and onLogin settles it when he joins.
            if (level == null || player == null) {
                cleanUp(server, match, null);
                done.add(entry.getKey());
                continue;
            }

            Entity opponent = level.m_8791_(match.opponent());
            long now = level.m_46467_();
            if (now < match.beginsAt()) {
                // Hold the player on his spot until the fight begins.
                BlockPos spot = match.playerSpot();
                // The player is teleported back to his spot every tick of the countdown, so he
                // cannot walk off early.
                player.m_6021_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
                player.m_20256_(Vec3.f_82478_);
                player.f_19789_ = 0f;
                player.f_19864_ = true;
                // Countdown, once a second.
                long left = match.beginsAt() - now;
                // Example: with 60 ticks left the board shows 3, and with 59 it shows nothing. A
                // shown number is ticks left divided by 20.
                if (left % 20 == 0) {
                    StatusBoard.show(player, StatusBoard.countdown(StatusBoard.title("fight_in"),
                            opponent == null ? Component.m_237119_() : opponent.m_5446_(), left / 20));
                }
                continue;
            }

            // Release the frozen opponent in the first ticks after the start.
            if (now < match.beginsAt() + RELEASE_TICKS && opponent instanceof Mob waiting && waiting.m_21525_()) {
                // The release happens only while the figure is still frozen and within
                // RELEASE_TICKS ticks of the start, so it happens once.
                waiting.m_21557_(false);
                waiting.m_6710_(player);
                // Lesson spars skip the begin chat line and use their own go key.
                boolean lesson = isTrainingTrial(player);
                if (!lesson) {
                    player.m_5661_(Component.m_237110_("message.dmzsparking.sparring.begin", waiting.m_5446_())
                            .m_130940_(ChatFormatting.GOLD), false);
                }
                player.m_5661_(Component.m_237115_(lesson ? "message.dmzsparking.sparring.go_lesson"
                        : "message.dmzsparking.sparring.go").m_130940_(ChatFormatting.RED), true);
            }

            // The death check runs before the presence check, so a figure that is dead but still
            // loaded counts as a win.
            if (opponent instanceof LivingEntity fighter && fighter.m_21224_()) {
                finish(server, match, player, true, "won");
                done.add(entry.getKey());
            } else if (opponent == null || !opponent.m_6084_()) {
                // The opponent is gone.
                finish(server, match, player, false, "lost_opponent");
                done.add(entry.getKey());
            } else {
                // The ending reasons are checked only while the figure is alive.
                String reason = endingReason(level, match, player, opponent);
                if (reason != null) {
                    finish(server, match, player, false, reason);
                    done.add(entry.getKey());
                } else if (tick % REPAIR_EVERY == 0 && match.ourPlatform()) {
                    // A stray explosion should not ruin the platform.
                    SparringArena.repair(level, match.arenaCentre());
                }
            }
        }
        // Removal is deferred until the loop ends. finish has usually removed these entries
        // already, and removing them again is harmless.
        done.forEach(RUNNING::remove);
    }

    /**
     * The checks run in a fixed order and the first hit decides. Example: a player outside the
     * bounds on the tick the time runs out gets timeout, not left. Null means the spar goes on.
     */
    private static String endingReason(ServerLevel level, SparringMatch match, ServerPlayer player, Entity opponent) {
        // Without stats data, the knockdown check is skipped.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if ((GodKiTraining.trial(opponent) || DestroyerCareer.marked(opponent)
                || InstinctTraining.marked(opponent) || MasterTrials.marked(opponent))
                && GodKiTraining.trialChanged(player, opponent)) {
            return "form_changed";
        }
        if (data != null && data.getStatus().isKnockedDown()) {
            return "defeated";
        }
        if (!player.m_6084_() || player.m_5833_()) {
            return "down";
        }
        if (!player.m_9236_().m_46472_().equals(match.level())) {
            return "left";
        }
        if (level.m_46467_() >= match.endsAt()) {
            return "timeout";
        }

        // Both fighters must stay inside the arena.
        AABB bounds = SparringArena.bounds(match.arenaCentre());
        return bounds.m_82390_(player.m_20182_()) && bounds.m_82390_(opponent.m_20182_()) ? null : "left";
    }

    /**
     * The trial flags are read before cleanUp discards the figure; read afterwards they would find
     * no entity.
     */
    private static void finish(MinecraftServer server, SparringMatch match, ServerPlayer player, boolean victory,
                               String reason) {
        ServerLevel level = server.m_129880_(match.level());
        boolean divine = level != null && GodKiTraining.trial(level.m_8791_(match.opponent()));
        boolean career = level != null && DestroyerCareer.marked(level.m_8791_(match.opponent()));
        boolean instinct = level != null && InstinctTraining.marked(level.m_8791_(match.opponent()));
        boolean form = level != null && MasterTrials.marked(level.m_8791_(match.opponent()));
        if (career) {
            DestroyerCareer.ended(player, false);
        }
        // God-ki trials end through InstinctTraining as well.
        if (instinct || divine) {
            InstinctTraining.ended(player, false);
        }
        if (form) {
            MasterTrials.ended(player, false);
        }
        cleanUp(server, match, player);
        // Trial spars never pay. A trial victory prints nothing here; a trial loss prints the
        // lesson key for the reason.
        if (career || instinct || divine || form) {
            if (!victory) {
                player.m_5661_(Component.m_237115_("message.dmzsparking.sparring.lesson." + reason)
                        .m_130940_(ChatFormatting.YELLOW), false);
            }
            return;
        }
        // A plain win pays the reward fixed when the match was built.
        if (victory) {
            int given = award(player, match.reward());
            player.m_5661_(Component.m_237110_("message.dmzsparking.sparring.won", given)
                    .m_130940_(ChatFormatting.GREEN), false);
        } else {
            // The key is message.dmzsparking.sparring. followed by the reason, such as defeated,
            // down, left, timeout, lost_opponent or form_changed.
            player.m_5661_(Component.m_237115_("message.dmzsparking.sparring." + reason)
                    .m_130940_(ChatFormatting.GRAY), false);
        }
    }

    /** Adds the Training Points through the stats resources and syncs them. */
    private static int award(ServerPlayer player, int points) {
        // The sync below is sent and the points are returned even when the player has no stats
        // capability.
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(
                stats -> stats.getResources().addTrainingPoints(points, false));
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
        return points;
    }

    // ---------------------------------------------------------------- cleanup ----------

    private static void cleanUp(MinecraftServer server, SparringMatch match, ServerPlayer player) {
        // Works with a null player, for example an offline owner. In that case only the figure,
        // the platform, the map entry and the ring are handled.
        ServerLevel level = server.m_129880_(match.level());
        if (level != null) {
            Entity opponent = level.m_8791_(match.opponent());
            if (opponent != null) {
                opponent.m_146870_();
            }
            if (match.ourPlatform()) {
                SparringArena.remove(level, match.arenaCentre());
            }
        }
        // Removing the entry is repeated here so that every ending path clears RUNNING, including
        // paths that did not remove it first.
        RUNNING.remove(match.player());

        // Only a living player is moved back, and only when the match level still exists.
        if (player != null && player.m_6084_() && level != null) {
            player.m_8999_(level, match.returnTo().f_82479_, match.returnTo().f_82480_, match.returnTo().f_82481_,
                    match.returnYaw(), match.returnPitch());
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0f;

            // He gets back the health he walked in with.
            if (player.m_6084_() && match.startHealth() > 0f) {
                // The restored health is capped at the current maximum. Example: a start health of
                // 20 with a maximum of 16 now gives 16. A start health of 0 leaves his health
                // unchanged.
                player.m_21153_(Math.min(match.startHealth(), player.m_21233_()));
            }
        }
        if (player != null) {
            forget(player);
        }
        // Ring matches hand the ring back through ringFree, the same call request makes after
        // queuing.
        if (level != null && !match.ourPlatform()) {
            ArenaEvent.ringFree(level, match.arenaCentre());
        }
    }

    /** Ends the spar of a player who died or left; the figure must not be left in an empty ring. */
    public static void playerLeft(ServerPlayer player) {
        // Every training kind is ended unconditionally, because the figure's marks are not checked
        // here.
        SparringMatch match = RUNNING.remove(player.m_20148_());
        if (match == null) return;
        DestroyerCareer.ended(player, false);
        InstinctTraining.ended(player, false);
        MasterTrials.ended(player, false);
        MinecraftServer server = player.m_20194_();
        if (server != null) {
            cleanUp(server, match, player);
        }
    }

    // ---------------------------------------------------------------- persistence ----------

    private static CompoundTag ourData(ServerPlayer player) {
        // Our keys live inside the PlayerPersisted compound, which is created on first use.
        CompoundTag root = player.getPersistentData();
        if (!root.m_128441_("PlayerPersisted")) {
            root.m_128365_("PlayerPersisted", new CompoundTag());
        }
        return root.m_128469_("PlayerPersisted");
    }

    private static void remember(ServerPlayer player, SparringMatch match) {
        ourData(player).m_128365_(STORED, match.toNbt());
    }

    private static void forget(ServerPlayer player) {
        ourData(player).m_128473_(STORED);
    }

    /** A clean shutdown never leaves a live spar behind. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Online players are returned and forgotten. Offline owners still have their stored match,
        // which onLogin settles.
        MinecraftServer server = event.getServer();
        for (SparringMatch match : new ArrayList<>(RUNNING.values())) {
            ServerPlayer player = server.m_6846_().m_11259_(match.player());
            cleanUp(server, match, player);
            if (player != null) {
                forget(player);
            }
        }
        // Clears anything cleanUp did not remove.
        RUNNING.clear();
    }

    /**
     * A match still stored on a joining player means the server went down mid-spar:
     * take the arena down, put him back where he came from and restore his health.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.m_20194_();
        // A match already in memory for this player is left alone.
        if (server == null || isSparring(player.m_20148_())) return;

        CompoundTag stored = ourData(player).m_128469_(STORED);
        // The stored match is rebuilt using the current game time. A null result means no usable
        // match was stored.
        SparringMatch match = SparringMatch.fromNbt(stored, player.m_20148_(),
                player.m_284548_().m_46467_());
        // The stored copy is dropped before the null check, so unusable data is discarded as well.
        forget(player);
        if (match == null) return;

        DMZSparking.LOGGER.info("[Sparring] {} was still in a spar when the server went down - "
                + "taking the arena down and putting him back.", player.m_36316_().getName());
        cleanUp(server, match, player);
        player.m_5661_(Component.m_237115_("message.dmzsparking.sparring.interrupted")
                .m_130940_(ChatFormatting.GRAY), false);
    }
}
