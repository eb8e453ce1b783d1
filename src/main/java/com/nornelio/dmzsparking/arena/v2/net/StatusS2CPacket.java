/*
 * Carries one player's view of the arena board from server to client: their state, queue position,
 * ring status, level and power, every open lobby as a LobbyRow, their own lobby and queue
 * settings, the current fight text and an optional tournament page. encode writes the fields in
 * record order, with a size before the lobby rows and a presence flag before each of the two
 * nullable values, myLobbyId and tournament. The buffer constructor reads them back in exactly
 * that order, so any added or reordered field must change on both sides. handle passes the decoded
 * packet to the client state holder.
 */
package com.nornelio.dmzsparking.arena.v2.net;

import com.nornelio.dmzsparking.arena.v2.CombatSnapshot;
import com.nornelio.dmzsparking.arena.v2.client.V2ClientState;
import com.nornelio.dmzsparking.arena.v2.tournament.TournamentView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → client. The whole board as one player sees it, sent again on
 * every change.
 */
public record StatusS2CPacket(
        String state,
        int position,
        boolean ringBusy,
        int myLevel,
        long myPower,
        List<LobbyRow> lobbies,
        UUID myLobbyId,
        boolean iAmHost,
        String fighterId,
        String strength,
        String difficulty,
        String fight,
        /** The board's tournament page, or null when there is none. */
        TournamentView tournament) {

    /**
     * state carries one of these four strings. statusFor picks FIGHTING ahead of LOBBY or QUEUED,
     * and FREE when the player is neither in the active match nor in the queue.
     */
    public static final String FREE = "FREE";
    public static final String QUEUED = "QUEUED";
    /** You have a fight lobby open (it may already have a guest). */
    public static final String LOBBY = "LOBBY";
    public static final String FIGHTING = "FIGHTING";

    /** One lobby as the screen draws it. */
    public record LobbyRow(UUID id, CombatSnapshot host, CombatSnapshot guest, boolean hostReady, boolean guestReady) {

        /**
         * The host accessors read straight from the host snapshot with no check, unlike guestId.
         */
        public UUID hostId() {
            return host.id();
        }

        public String hostName() {
            return host.name();
        }

        public int hostLevel() {
            return host.level();
        }

        public long hostPower() {
            return host.battlePower();
        }


        /**
         * An empty guest slot is a snapshot that reports isNobody, not null, because both write
         * and hasGuest call the guest snapshot directly.
         */
        public boolean hasGuest() {
            return !guest.isNobody();
        }

        /**
         * Only the id is guarded. guestId gives null for an empty slot, while guestName,
         * guestLevel and guestPower return whatever the nobody snapshot holds.
         */
        public UUID guestId() {
            return hasGuest() ? guest.id() : null;
        }

        public String guestName() {
            return guest.name();
        }

        public int guestLevel() {
            return guest.level();
        }

        public long guestPower() {
            return guest.battlePower();
        }

        /**
         * Row layout is the lobby id, the host snapshot, the guest snapshot, then the host and
         * guest ready flags; read must consume them in this order.
         */
        void write(FriendlyByteBuf buf) {
            buf.m_130077_(id);
            host.write(buf);
            guest.write(buf);
            buf.writeBoolean(hostReady);
            buf.writeBoolean(guestReady);
        }

        static LobbyRow read(FriendlyByteBuf buf) {
            // Arguments are evaluated left to right, so the first snapshot read becomes the host
            // and the second becomes the guest.
            return new LobbyRow(
                    buf.m_130259_(),
                    CombatSnapshot.read(buf),
                    CombatSnapshot.read(buf),
                    buf.readBoolean(),
                    buf.readBoolean());
        }
    }

    public StatusS2CPacket(FriendlyByteBuf buf) {
        // This argument list must mirror encode step by step. The boolean read before myLobbyId
        // and the one before the tournament page say whether that value follows; when it is false,
        // the value becomes null.
        this(buf.m_130277_(),
                buf.m_130242_(),
                buf.readBoolean(),
                buf.m_130242_(),
                buf.m_130258_(),
                readRows(buf),
                buf.readBoolean() ? buf.m_130259_() : null,
                buf.readBoolean(),
                buf.m_130277_(),
                buf.m_130277_(),
                buf.m_130277_(),
                buf.m_130277_(),
                buf.readBoolean() ? TournamentView.read(buf) : null);
    }

    /**
     * Reads the count that encode wrote, then that many rows. Unlike the roster, this list is left
     * modifiable.
     */
    private static List<LobbyRow> readRows(FriendlyByteBuf buf) {
        int many = buf.m_130242_();
        List<LobbyRow> rows = new ArrayList<>(many);
        for (int i = 0; i < many; i++) {
            rows.add(LobbyRow.read(buf));
        }
        return rows;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130070_(state);
        buf.m_130130_(position);
        buf.writeBoolean(ringBusy);
        buf.m_130130_(myLevel);
        buf.m_130103_(myPower);
        buf.m_130130_(lobbies.size());
        for (LobbyRow row : lobbies) {
            row.write(buf);
        }
        // A flag goes ahead of the optional lobby id so the reader knows whether an id follows.
        // The tournament page below uses the same pattern.
        buf.writeBoolean(myLobbyId != null);
        if (myLobbyId != null) buf.m_130077_(myLobbyId);
        buf.writeBoolean(iAmHost);
        // These four strings are written as they are, with no null substitute. statusFor supplies
        // empty strings when the player has no queue entry or there is no active match.
        buf.m_130070_(fighterId);
        buf.m_130070_(strength);
        buf.m_130070_(difficulty);
        buf.m_130070_(fight);
        buf.writeBoolean(tournament != null);
        if (tournament != null) tournament.write(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        // Like the open packet, this is applied on the main thread and only on the client side.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> V2ClientState.accept(this)));
        context.setPacketHandled(true);
    }
}
