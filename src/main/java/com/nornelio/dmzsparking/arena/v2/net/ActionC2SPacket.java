/*
 * Carries one arena action from client to server as a record whose unused fields hold filler
 * values: empty strings, a null entry id, false and zero. The static factories decide which fields
 * each action fills. encode writes the fields in a fixed order that the buffer constructor reads
 * back in the same order. On the server, handle answers every action from a player with the arena
 * refusal.
 */
package com.nornelio.dmzsparking.arena.v2.net;

import com.dragonminez.common.quest.Difficulty;
import com.nornelio.dmzsparking.PackagePause;
import com.nornelio.dmzsparking.arena.v2.Guard;
import com.nornelio.dmzsparking.arena.v2.Queue;
import com.nornelio.dmzsparking.arena.v2.Strength;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** One client → server action for the arena; this is only the wire shape. */
public record ActionC2SPacket(Action action, String fighterId, String strength, String difficulty,
                              UUID entryId, boolean ready, int places) {

    /**
     * Declaration order matters, because organiser() compares ordinals; inserting or moving a
     * constant changes which actions count as organiser-only.
     */
    public enum Action {
        PVE_START,
        /** No payload. */
        PVP_OPEN,
        /** Carries the entry to join as the packet's entry id. */
        PVP_JOIN,
        /** Carries the sender's ready flag. */
        SET_READY,
        KICK,
        LEAVE,
        TOURNAMENT_SIGNUP,
        TOURNAMENT_WITHDRAW,
        /** Opens a tournament; places, ready and difficulty carry its settings. */
        TOURNAMENT_OPEN,
        TOURNAMENT_CONFIGURE,
        TOURNAMENT_REMOVE,
        TOURNAMENT_DRAW,
        TOURNAMENT_RESUME,
        TOURNAMENT_CANCEL;

        /** Whether only the tournament's organiser may issue this action. */
        public boolean organiser() {
            // TOURNAMENT_OPEN and every constant declared after it count, so six actions qualify,
            // from TOURNAMENT_OPEN through TOURNAMENT_CANCEL.
            return ordinal() >= TOURNAMENT_OPEN.ordinal();
        }
    }

    /**
     * Strength and difficulty travel as their enum constant names, so a null argument fails on
     * name() before any packet exists.
     */
    public static ActionC2SPacket pveStart(String fighterId, Strength strength, Difficulty difficulty) {
        return new ActionC2SPacket(Action.PVE_START, fighterId, strength.name(),
                difficulty.name(), null, false, 0);
    }

    public static ActionC2SPacket pvpOpen() {
        return plain(Action.PVP_OPEN);
    }

    /** Takes the spot a listed arena card is waiting in. */
    public static ActionC2SPacket pvpJoin(UUID entryId) {
        return new ActionC2SPacket(Action.PVP_JOIN, "", "", "", entryId, false, 0);
    }

    public static ActionC2SPacket setReady(boolean ready) {
        return new ActionC2SPacket(Action.SET_READY, "", "", "", null, ready, 0);
    }

    public static ActionC2SPacket kick() {
        return plain(Action.KICK);
    }

    public static ActionC2SPacket leave() {
        return plain(Action.LEAVE);
    }

    public static ActionC2SPacket tournamentSignup() {
        return plain(Action.TOURNAMENT_SIGNUP);
    }

    public static ActionC2SPacket tournamentWithdraw() {
        return plain(Action.TOURNAMENT_WITHDRAW);
    }

    /** Opens the tournament with the config the host chose; the CPU fill flag travels as ready. */
    public static ActionC2SPacket tournamentOpen(int places, boolean cpuFill, Difficulty difficulty) {
        // The settings ride in general-purpose fields: places in places, the CPU fill flag in
        // ready, and the difficulty as its constant name.
        return new ActionC2SPacket(Action.TOURNAMENT_OPEN, "", "", difficulty.name(),
                null, cpuFill, places);
    }

    /**
     * Uses the same field layout as tournamentOpen and differs only in the action.
     */
    public static ActionC2SPacket tournamentConfigure(int places, boolean cpuFill, Difficulty difficulty) {
        return new ActionC2SPacket(Action.TOURNAMENT_CONFIGURE, "", "", difficulty.name(),
                null, cpuFill, places);
    }

    /**
     * The entrant to remove travels in the entry id slot.
     */
    public static ActionC2SPacket tournamentRemove(UUID entrant) {
        return new ActionC2SPacket(Action.TOURNAMENT_REMOVE, "", "", "", entrant, false, 0);
    }

    public static ActionC2SPacket tournamentDraw() {
        return plain(Action.TOURNAMENT_DRAW);
    }

    public static ActionC2SPacket tournamentResume() {
        return plain(Action.TOURNAMENT_RESUME);
    }

    public static ActionC2SPacket tournamentCancel() {
        return plain(Action.TOURNAMENT_CANCEL);
    }

    /**
     * Gives actions with no payload the same filler values, so encode never meets an unexpected
     * null entry id.
     */
    private static ActionC2SPacket plain(Action action) {
        return new ActionC2SPacket(action, "", "", "", null, false, 0);
    }

    /**
     * The reads must mirror encode step by step. The entry id is read only when its presence flag
     * is true; otherwise it stays null.
     */
    public ActionC2SPacket(net.minecraft.network.FriendlyByteBuf buf) {
        this(buf.m_130066_(Action.class),
                buf.m_130277_(), buf.m_130277_(), buf.m_130277_(),
                buf.readBoolean() ? buf.m_130259_() : null,
                buf.readBoolean(),
                buf.m_130242_());
    }

    public void encode(net.minecraft.network.FriendlyByteBuf buf) {
        buf.m_130068_(action);
        // Null strings go out as empty strings, so a decoded packet never holds a null string and
        // a null sent becomes "" on arrival.
        buf.m_130070_(fighterId == null ? "" : fighterId);
        buf.m_130070_(strength == null ? "" : strength);
        buf.m_130070_(difficulty == null ? "" : difficulty);
        // A presence flag precedes the optional entry id.
        buf.writeBoolean(entryId != null);
        if (entryId != null) buf.m_130077_(entryId);
        buf.writeBoolean(ready);
        buf.m_130130_(places);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The work is queued to run on the server's main thread instead of the network thread.
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            // The sender is null when the packet did not come from a player, and then nothing is
            // answered.
            if (sender == null) return;

            // The arena is paused: every action is refused.
            PackagePause.refuse(sender, "arena");
        });
        // The packet is marked handled even when the sender was null.
        context.setPacketHandled(true);
    }

    private static Queue.Result spoken(Guard.Word word) {
        return word.ok() ? Queue.Result.yes(word.text()) : Queue.Result.no(word.text());
    }
}
