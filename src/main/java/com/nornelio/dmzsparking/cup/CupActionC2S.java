/*
 * Carries one cup-window action from client to server and runs it there. encode writes the record,
 * and the buffer constructor reads it back field by field in the same order. Both sides bound the
 * picks to MOST_PICKS entries of at most KEY_MOST characters. handle queues the work on the
 * server, dispatches on the action byte to the cup services, and in most cases answers with a
 * fresh offer that carries any error text.
 */
package com.nornelio.dmzsparking.cup;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * action is one of the byte constants below; the other fields matter only for some actions. picks,
 * mode, percent and draw go to CONFIRM, percent also goes to WATCH, guest goes to REMOVE and
 * INVITE, and npc goes to TALK.
 */
public record CupActionC2S(byte action, boolean ringOut, List<String> picks, UUID guest, byte mode, int percent,
                           long draw, int npc) {
    public static final byte OFFER = 0;
    public static final byte CONFIRM = 1;
    public static final byte STOP = 2;
    public static final byte REMOVE = 3;
    public static final byte BRACKET = 4;
    public static final byte INVITE = 5;
    public static final byte ACCEPT = 6;
    public static final byte DECLINE = 7;
    public static final byte LEAVE = 8;
    /** Talks to the host figure given by {@code npc}. */
    public static final byte TALK = 9;
    /** Opens the venue window as a watcher. */
    public static final byte WATCH = 10;
    public static final byte UNWATCH = 11;

    /** Most picks a request may carry; more are refused on reading. */
    static final int MOST_PICKS = 18;

    /**
     * Stands for "no guest" on the wire; encode writes it for a null guest, and handle maps it
     * back to null.
     */
    private static final UUID NOBODY = new UUID(0, 0);
    /** Longest pick id written or read. */
    private static final int KEY_MOST = 100;

    /** A plain action about one guest, with no picks. */
    public CupActionC2S(byte action, UUID guest) {
        // Fills the unused fields with neutral values: no ring-out, no picks, mode 0, percent 100,
        // draw 0 and npc -1.
        this(action, false, List.of(), guest, (byte) 0, 100, 0L, -1);
    }

    public CupActionC2S(FriendlyByteBuf buf) {
        this(buf.readByte(), buf.readBoolean(), readPicks(buf), buf.m_130259_(), buf.readByte(),
                buf.m_130242_(), buf.readLong(), buf.readInt());
    }

    private static List<String> readPicks(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        // A negative or oversized count, such as 19, throws before any string is read, so no list
        // is built for it.
        if (n < 0 || n > MOST_PICKS) {
            throw new IllegalArgumentException("too many entrants: " + n);
        }
        List<String> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            out.add(buf.m_130136_(KEY_MOST));
        }
        return out;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(action);
        buf.writeBoolean(ringOut);
        // Picks past the eighteenth are dropped and ids longer than 100 characters are cut, so the
        // written frame always passes readPicks' limits.
        int n = Math.min(MOST_PICKS, picks.size());
        buf.m_130130_(n);
        for (int i = 0; i < n; i++) {
            String id = picks.get(i);
            buf.m_130072_(id.length() > KEY_MOST ? id.substring(0, KEY_MOST) : id, KEY_MOST);
        }
        // The frame has no null marker, so a null guest is written as NOBODY.
        buf.m_130077_(guest == null ? NOBODY : guest);
        buf.writeByte(mode);
        buf.m_130130_(percent);
        buf.writeLong(draw);
        buf.writeInt(npc);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The sender is taken before the work is queued, and the null check runs inside the queued
        // task.
        ServerPlayer player = context.getSender();
        context.enqueueWork(() -> {
            if (player == null) return;
            // TALK is answered only through CupHosts and never gets an offer back.
            if (action == TALK) {
                CupHosts.talk(player, npc);
                return;
            }
            String error = switch (action) {
                case CONFIRM -> CupService.confirm(player, ringOut, picks, CupGuests.Mode.of(mode), percent, draw);
                case STOP -> CupService.stop(player);
                // NOBODY becomes null again before it reaches the service.
                case REMOVE -> CupService.remove(player, NOBODY.equals(guest) ? null : guest);
                case BRACKET -> CupService.reopen(player);
                case INVITE -> CupService.invite(player, NOBODY.equals(guest) ? null : guest);
                case ACCEPT -> CupInvites.answer(player, true);
                case DECLINE -> CupInvites.answer(player, false);
                case LEAVE -> CupService.leave(player);
                case WATCH -> CupWatchers.start(player, percent);
                case UNWATCH -> CupWatchers.stop(player);
                // OFFER and any unknown byte do nothing in the switch, so they only get the
                // current offer back, with no error.
                default -> null;
            };
            // no offer is sent back for a bracket that opened, for unwatching,
            // or for a confirm that went through
            if (action == BRACKET && error == null) return;
            if (action == UNWATCH) return;
            if (action == CONFIRM && error == null) return;
            CupService.sendOffer(player, error);
        });
        context.setPacketHandled(true);
    }
}
