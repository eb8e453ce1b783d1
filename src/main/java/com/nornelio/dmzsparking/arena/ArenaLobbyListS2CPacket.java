/*
 * Carries to the client the arena lobby list and the viewing player's own lobby, side, queue
 * place, level, power, party and roster settings. The constructor reads the fields in exactly the
 * order `encode` writes them, so both must be changed together. Handling passes the packet to
 * `ArenaLobbyClientState` on the client side only.
 */
package com.nornelio.dmzsparking.arena;

import com.nornelio.dmzsparking.client.ArenaLobbyClientState;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ArenaLobbyListS2CPacket(List<LobbyView.Row> rows, List<LobbyView.Member> members, String myLobbyId,
                                       String myKind, String myStage, int mySide, boolean iAmHost, int queuePosition,
                                       boolean ringBusy, int myLevel, long myPower, boolean inParty,
                                       boolean fillWithRoster, boolean rosterWatch, String standing) {

    public ArenaLobbyListS2CPacket(FriendlyByteBuf buf) {
        this(LobbyView.readRows(buf), LobbyView.readMembers(buf), buf.m_130136_(48), buf.m_130136_(16),
                buf.m_130136_(16), buf.m_130242_(), buf.readBoolean(), buf.m_130242_(), buf.readBoolean(),
                buf.m_130242_(), buf.m_130258_(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                buf.m_130136_(160));
    }

    public void encode(FriendlyByteBuf buf) {
        LobbyView.writeRows(buf, rows);
        LobbyView.writeMembers(buf, members);
        buf.m_130072_(myLobbyId, 48);
        buf.m_130072_(myKind, 16);
        buf.m_130072_(myStage, 16);
        buf.m_130130_(mySide);
        buf.writeBoolean(iAmHost);
        buf.m_130130_(queuePosition);
        buf.writeBoolean(ringBusy);
        // Level and power are written clamped at zero, so a negative value reaches the client as
        // 0.
        buf.m_130130_(Math.max(0, myLevel));
        buf.m_130103_(Math.max(0L, myPower));
        buf.writeBoolean(inParty);
        buf.writeBoolean(fillWithRoster);
        buf.writeBoolean(rosterWatch);
        buf.m_130072_(standing, 160);
    }

    /**
     * The update is queued for the client thread, and only on a client distribution does it reach
     * `ArenaLobbyClientState`.
     */
    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                () -> ArenaLobbyClientState.take(this)));
        context.setPacketHandled(true);
    }

    /**
     * An empty lobby id means the viewer is in no lobby.
     */
    public boolean mine() {
        return !myLobbyId.isEmpty();
    }
}
