package com.nornelio.dmzsparking.tournament;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Seats fighters who are out on the top stand, and lets those who walk away
 * from their seat watch freely.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class TournamentSpectatorService {

    /** How often, in ticks, every fighter's place on the stand is kept. */
    private static final int EVERY = 20;

    /**
     * Counts END phases across the whole server. Work happens on every EVERY-th one, once a second
     * at 20 ticks a second.
     */
    private static int tick;

    private TournamentSpectatorService() {
    }

    /** A fighter who has lost waits for the fight to end, on the stand. */
    public static void toStands(TournamentState state, TournamentParticipant who,
                                ServerLevel level) {
        // Set first, so a non-player or offline fighter still counts as on the stands and the tick
        // can seat them later.
        who.status(TournamentParticipant.Status.STANDS);

        // Non-player fighters have no one to seat.
        if (!who.isPlayer()) {
            state.touched();
            return;
        }

        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(who.playerId());
        if (player == null) {
            // Offline - the tick seats them when they return.
            state.touched();
            return;
        }

        BlockPos seat = TournamentSeats.free(state, level);
        if (seat == null) {
            // No stand - they watch as a spectator instead.
            toSpectator(state, who, player);
            return;
        }

        // Stored before anything else, so the next free call sees this block as taken.
        who.seat(seat);
        // Must come before the teleport and any mode change, so the terms saved are the fighter's
        // own.
        remember(state, who, player);
        WayBack.remember(player);

        player.m_8999_(level, seat.m_123341_() + 0.5, seat.m_123342_(), seat.m_123343_() + 0.5,
                TournamentSeats.facing(seat, state.ringCentre()), 0.0F);
        player.m_21153_(player.m_21233_());

        player.m_5661_(Component.m_237113_(
                        "You are out. Walk away from your seat to watch freely.")
                .m_130940_(ChatFormatting.GRAY), false);
        state.touched();
    }

    /** Remembers a fighter's own mode and body, once. */
    private static void remember(TournamentState state, TournamentParticipant who, ServerPlayer player) {
        // Only the first call saves. A fighter moved from a seat to spectating would otherwise
        // have the changed terms recorded as their own.
        if (who.priorMode() != null) return;
        who.priorMode(player.f_8941_.m_9290_().m_46405_());
        who.rememberBody(player.m_20147_(), player.m_20068_(),
                player.m_150110_().f_35936_, player.m_150110_().f_35935_);

        // A copy goes with the player in their persistent data under "dmzsparking_watching".
        // Release removes it once the terms are restored online.
        CompoundTag mark = new CompoundTag();
        mark.m_128359_("mode", who.priorMode());
        mark.m_128379_("invulnerable", who.priorInvulnerable());
        mark.m_128379_("weightless", who.priorNoGravity());
        mark.m_128379_("ableToFly", who.priorMayFly());
        mark.m_128379_("flying", who.priorFlying());
        player.getPersistentData().m_128365_("dmzsparking_watching", mark);
        state.touched();
    }

    /**
     * Puts a fighter's own mode back.
     *
     * <p>{@code player} is null when they are offline - their terms are then
     * noted in {@link TournamentDebts} instead.
     */
    public static void release(
        TournamentParticipant who,
        ServerPlayer player,
        ServerLevel level) {
        // Nothing remembered means nothing to restore. A second release is a no-op, because
        // priorMode is cleared at the end.
        if (who.priorMode() == null) return;

        // Offline: the terms are noted against the player id, and the persistent mark stays on the
        // player.
        if (player == null) {
            TournamentDebts.note(
                level,
                who.playerId(),
                who.priorMode(),
                who.priorInvulnerable(),
                who.priorNoGravity(),
                who.priorMayFly(),
                who.priorFlying());
        } else {
            // SURVIVAL is the fallback given for a saved mode name that does not match.
            player.m_143403_(
                GameType.m_46402_(
                    who.priorMode(),
                    GameType.SURVIVAL));
            player.m_20331_(
                who.priorInvulnerable());
            player.m_20242_(
                who.priorNoGravity());
            player.m_150110_()
                .f_35936_ = who.priorMayFly();
            player.m_150110_()
                .f_35935_ = who.priorFlying();
            player.m_6885_();
        }
        if (player != null) {
            player.getPersistentData()
                .m_128473_("dmzsparking_watching");
        }

        // Clearing priorMode lets remember save afresh next time. Clearing the seat gives the
        // block back to free.
        who.priorMode(null);
        who.seat(null);
    }

    /**
     * Keeps every out-fighter on their stand, and seats any who came back online.
     */
    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Only the END phase, or each tick would be counted twice.
        if (event.phase != TickEvent.Phase.END) return;
        if (++tick % EVERY != 0) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        TournamentSavedData saved = TournamentSavedData.of(server.m_129783_());
        if (saved == null) return;

        for (TournamentState state : saved.all()) {
            ServerLevel level = server.m_129880_(state.arenaLevel());
            if (level == null) continue;
            for (TournamentParticipant one : state.participants()) {
                seat(state, one, level);
            }
        }
    }

    private static void seat(TournamentState state, TournamentParticipant who, ServerLevel level) {
        // Only player fighters in STANDS are kept. SPECTATOR fighters are left alone, so watching
        // freely lasts for the rest of the tournament.
        if (!who.isPlayer() || who.status() != TournamentParticipant.Status.STANDS) return;

        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(who.playerId());
        if (player == null) return;

        // Not seated yet - seat them now.
        if (who.seat() == null) {
            // toStands finds and stores a seat, or sends them to spectate when there is no stand.
            toStands(state, who, level);
            return;
        }

        // A fighter in another level is neither pulled back nor set free.
        if (player.m_9236_() != level) return;
        // Compared with LEASH squared, 12 × 12 = 144. Anything below that keeps the seat.
        if (player.m_20183_().m_123331_(who.seat()) < TournamentSeats.LEASH * TournamentSeats.LEASH) {
            return;
        }

        toSpectator(state, who, player);
    }

    /**
     * The fighter watches freely - flying and unharmed - instead of from a seat.
     */
    private static void toSpectator(TournamentState state, TournamentParticipant who, ServerPlayer player) {
        // Before any mode change, so the fighter's own terms are the ones saved. It saves nothing
        // if they were already remembered when seated.
        remember(state, who, player);
        who.status(TournamentParticipant.Status.SPECTATOR);

        player.m_143403_(GameType.ADVENTURE);
        player.m_20331_(true);
        player.m_20242_(true);
        player.m_150110_().f_35936_ = true;
        player.m_150110_().f_35935_ = true;
        player.m_6885_();

        player.m_5661_(Component.m_237113_("Watching freely - fly where you like.")
                .m_130940_(ChatFormatting.GRAY), false);
        state.touched();
    }
}
