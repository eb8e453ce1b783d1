// Stand-in for Minecraft 1.20.1's net.minecraft.server.network.ServerGamePacketListenerImpl (Minecraft can't be had here).
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketUtils;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;

/**
 * A player's connection. Packets sent are kept (see sent()) and handed to the client this run
 * plays, when he is that client's player; titles, subtitles and action-bar texts are printed to
 * standard output as plain text.
 */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    public final Connection f_9742_;
    public ServerPlayer f_9743_;
    private final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();
    /** Ticks the player has floated above ground (used against flying without leave). */
    private int f_9737_;
    /** The position of the last teleport the client has not confirmed, and the count of teleports. */
    private net.minecraft.world.phys.Vec3 f_9766_;
    private int f_9767_;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.f_9742_ = connection;
        this.f_9743_ = player;
        player.f_8906_ = this;
    }

    public void m_9829_(Packet<?> packet) {
        sent.add(packet);
        // The client this run plays handles it with its next tick's tasks, as the game's connection hands it on.
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        if (net.minecraftforge.network.LocalConnection.handledHere(f_9743_)) client.execute(() -> {
            if (client.getConnection() != null) client.getConnection().handle(packet);
        });
        String who = f_9743_.m_6302_();
        if (packet instanceof ClientboundSetTitleTextPacket t) {
            System.out.println("[to " + who + " title] " + t.m_179392_().getString());
        } else if (packet instanceof ClientboundSetSubtitleTextPacket t) {
            System.out.println("[to " + who + " subtitle] " + t.m_179385_().getString());
        } else if (packet instanceof ClientboundSetActionBarTextPacket t) {
            System.out.println("[to " + who + " action bar] " + t.m_179369_().getString());
        }
    }

    /** Every packet sent so far, oldest first. */
    public List<Packet<?>> sent() {
        return Collections.unmodifiableList(sent);
    }

    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        m_9780_(x, y, z, yRot, xRot, EnumSet.noneOf(RelativeMovement.class));
    }

    /** Moves the player; rotations named in relative are added to the current ones. */
    public void m_9780_(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
        double nx = relative.contains(RelativeMovement.X) ? f_9743_.m_20185_() + x : x;
        double ny = relative.contains(RelativeMovement.Y) ? f_9743_.m_20186_() + y : y;
        double nz = relative.contains(RelativeMovement.Z) ? f_9743_.m_20189_() + z : z;
        float nyRot = relative.contains(RelativeMovement.Y_ROT) ? f_9743_.m_146908_() + yRot : yRot;
        float nxRot = relative.contains(RelativeMovement.X_ROT) ? f_9743_.m_146909_() + xRot : xRot;
        f_9743_.m_19890_(nx, ny, nz, nyRot, nxRot);
        f_9766_ = new net.minecraft.world.phys.Vec3(nx, ny, nz);
        f_9767_++;
        f_9737_ = 0;
    }

    /**
     * The client's move, as the game's server takes it: the player goes where his client moved him
     * (by the stand-in's move: a fall stops on the ground) and looks as it looks; he stands on the
     * ground when the client says so or the move lands him, and a client that leaves the ground
     * upward jumps (0.42 up, which the server's gravity ends). A rider's moves are his vehicle's.
     */
    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, f_9743_.m_284548_());
        ServerPlayer p = f_9743_;
        if (p.m_20159_() || p.m_21224_()) return;
        double dy = packet.m_134140_(p.m_20186_()) - p.m_20186_();
        boolean jumps = p.m_20096_() && !packet.m_134139_() && dy > 0.0;
        p.m_6478_(net.minecraft.world.entity.MoverType.PLAYER, new net.minecraft.world.phys.Vec3(
                packet.m_134129_(p.m_20185_()) - p.m_20185_(), dy, packet.m_134146_(p.m_20189_()) - p.m_20189_()));
        if (jumps) p.m_20334_(p.m_20184_().f_82479_, 0.42, p.m_20184_().f_82481_);
        p.m_6853_(packet.m_134139_() || p.m_20096_());
        p.m_146922_(packet.m_134131_(p.m_146908_()));
        p.m_146926_(packet.m_134142_(p.m_146909_()));
        p.m_5616_(p.m_146908_());
    }

    /**
     * The client's move of the vehicle its player steers (the root of what he rides, when he is its
     * controlling passenger), as the game's server takes it: a move farther than the vehicle's own
     * motion allows (by more than 10 blocks, compared squared: 100) is refused and the client is
     * told where the vehicle is; otherwise the vehicle goes where the client moved it and looks as
     * it looks, and the player's chunks follow (his seat is set by the vehicle's next tick).
     */
    public void handleMoveVehicle(ServerboundMoveVehiclePacket packet) {
        PacketUtils.ensureRunningOnSameThread(packet, this, f_9743_.m_284548_());
        Entity vehicle = f_9743_.m_20201_();
        if (vehicle == f_9743_ || vehicle.m_6688_() != f_9743_) return;
        double fromX = vehicle.m_20185_();
        double fromY = vehicle.m_20186_();
        double fromZ = vehicle.m_20189_();
        double toX = packet.m_134199_();
        double toY = packet.m_134202_();
        double toZ = packet.m_134203_();
        float yRot = packet.m_134204_();
        float xRot = packet.m_134205_();
        double dx = toX - fromX;
        double dy = toY - fromY;
        double dz = toZ - fromZ;
        double expected = vehicle.m_20184_().m_82556_();
        double moved = dx * dx + dy * dy + dz * dz;
        if (moved - expected > 100.0) {
            System.out.println("[server] " + vehicle.m_7755_().getString() + " (vehicle of " + f_9743_.m_6302_() + ") moved too quickly! "
                    + dx + "," + dy + "," + dz);
            m_9829_(new ClientboundMoveVehiclePacket(vehicle));
            return;
        }
        vehicle.m_19890_(toX, toY, toZ, yRot, xRot);
        f_9743_.m_284548_().m_7726_().m_8385_(f_9743_);
    }
}
