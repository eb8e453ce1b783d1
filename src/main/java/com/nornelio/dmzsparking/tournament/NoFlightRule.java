package com.nornelio.dmzsparking.tournament;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.nornelio.dmzsparking.form.SparkingServerConfig;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * The Tournament of Power's no-flight rule: unless flight is allowed there by the server config, both
 * contenders are kept on the ground while the fight runs.
 *
 * <p>A player loses the active fly skill and the ability flags that let him fly; a saga entity loses
 * {@code canFly} and {@code isFlying}. What a player had is remembered on the participant, and the
 * fly skill is given back on release if grounding was what took it.
 */
public final class NoFlightRule {

    /** What a grounded participant had before: nothing recorded ({@code -1}), walking with
     * flight allowed, or an active fly skill. */
    private static final int WAS_WALKING = 0;
    /**
     * A participant is recorded only once per fight, so the first state seen is the one release
     * acts on.
     */
    private static final int WAS_FLYING = 1;

    private NoFlightRule() {
    }

    /**
     * Whether this tournament grounds its contenders: only the Tournament of Power, and only when
     * flight there is not enabled in the server config.
     */
    public static boolean appliesTo(TournamentState state) {
        return state != null && state.kind() == TournamentState.Kind.TOURNAMENT_OF_POWER
                && !SparkingServerConfig.flightInTop();
    }

    /**
     * Grounds both contenders for another tick and touches the state when either was newly grounded.
     */
    public static void hold(TournamentState state, ServerLevel level) {
        if (!appliesTo(state)) {
            return;
        }
        boolean grounded = false;
        // Uses |= rather than || so the right contender is still grounded when the left one was
        // newly grounded.
        grounded |= ground(state.left(), level);
        grounded |= ground(state.right(), level);
        if (grounded) {
            state.touched();
        }
    }

    /**
     * Drops one participant out of the air. Returns whether the participant was grounded for the
     * first time on this call.
     */
    private static boolean ground(TournamentParticipant who, ServerLevel level) {
        // The recorded state is read before grounding so that a change from -1 can be detected
        // afterwards.
        int before = who == null ? -1 : who.priorFlySkill();
        LivingEntity fighter = TournamentMatch.bodyOf(who, level);
        if (fighter instanceof ServerPlayer player) {
            groundPlayer(who, player);
        } else if (fighter instanceof DBSagasEntity e) {
            if (e.canFly()) {
                e.setCanFly(false);
            }
            if (e.isFlying()) {
                e.setFlying(false);
            }
        }
        // True only on the call that first records a state, so the state is touched once per
        // participant, not every tick.
        return who != null && before < 0 && who.priorFlySkill() >= 0;
    }

    /**
     * Grounds one player: the fly skill is switched off and the flight ability flags are cleared,
     * then the progression is synced to the client. Creative and spectator players are exempt.
     */
    private static void groundPlayer(TournamentParticipant who, ServerPlayer player) {
        // Exempt players get no record, so release later finds nothing to give back.
        if (player.m_7500_() || player.m_5833_()) {
            return;
        }
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            Skill fly = stats.getSkills().getSkill("fly");
            boolean skillFly = fly != null && fly.isActive();
            // Nothing to take from a player who can neither fly by skill nor by ability.
            if (!skillFly && !player.m_150110_().f_35936_) {
                return;
            }
            // The notice is sent only when the skill is taken for the first time, not on every
            // tick that re-clears it.
            if (skillFly) {
                fly.setActive(false);
                if (who.priorFlySkill() < 0) {
                    who.priorFlySkill(WAS_FLYING);
                    player.m_5661_(Component.m_237113_("No flight in the World of Void.")
                            .m_130940_(ChatFormatting.AQUA), true);
                }
            } else if (who.priorFlySkill() < 0) {
                who.priorFlySkill(WAS_WALKING);
            }
            player.m_183634_();
            player.m_150110_().f_35936_ = false;
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
            // The client is synced after every change so its flight state matches the server's.
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(player), player);
        });
    }

    /**
     * The fight ended - the fly skill comes back if grounding was what took it and the player still
     * has the skill.
     */
    public static void release(TournamentParticipant who, ServerLevel level) {
        // Non-players and a level without a server keep their record untouched.
        if (who == null || !who.isPlayer() || level.m_7654_() == null) {
            return;
        }
        // Read and clear the recorded state together.
        int before = who.priorFlySkill();
        // The record is cleared before anything else, so a second release can never restore flight
        // twice.
        who.priorFlySkill(-1);
        if (before != WAS_FLYING) {
            return;
        }
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(who.playerId());
        if (player == null) {
            return;
        }
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
            Skill fly = stats.getSkills().getSkill("fly");
            // A skill that is missing or has dropped to level 0 is not switched back on.
            if (fly == null || fly.getLevel() <= 0) {
                return; // the skill is gone in the meantime
            }
            fly.setActive(true);
            player.m_150110_().f_35936_ = true;
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(player), player);
            player.m_5661_(Component.m_237113_("Flight is yours again.")
                    .m_130940_(ChatFormatting.GRAY), true);
        });
    }
}
