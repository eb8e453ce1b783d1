// Stand-in for Minecraft 1.20.1's net.minecraft.client.player.LocalPlayer (Minecraft can't be had here).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

/** The client's own player: its connection and movement input, which moves him. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener f_108617_;
    public Input f_108618_ = new KeyboardInput(net.minecraft.client.Minecraft.getInstance().options);
    /** The look last sent to the server or taken from it. */
    private float sentYRot;
    private float sentXRot;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.f_108617_ = connection;
    }

    /** Asks for a respawn, as the game's client command does: the server respawns the player this client plays, if he is dead. */
    public void m_7583_() {
        net.minecraft.server.MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        net.minecraft.server.level.ServerPlayer body = net.minecraftforge.network.LocalConnection.getClientPlayer();
        if (server != null && body != null) server.execute(() -> {
            if (body.m_21223_() <= 0.0F) server.m_6846_().m_11236_(body, false);
        });
    }

    /**
     * The client's part of its player's tick, as the game's: the movement keys give the input
     * (Forge's MovementInputUpdateEvent may change it); unless he rides, it walks and strafes him
     * along his look (0.1 a tick on the ground, 0.02 in the air, 0.05 flying; the motion slowed by
     * 0.546 on the ground, else 0.91), jumps him off the ground (0.42) or, flying, rises and sinks
     * (0.15); the move (or a new look) goes to the server. His level holds no blocks here: the
     * server keeps his gravity and landing, and the client follows its place ({@link #follow}).
     */
    @Override
    public void m_8107_() {
        f_108618_.tick(m_6144_(), 0.3F);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.client.event.MovementInputUpdateEvent(this, f_108618_));
        if (m_20159_() || m_21224_()) return;
        boolean flying = m_150110_().f_35935_;
        double strafe = f_108618_.f_108566_ * 0.98, forward = f_108618_.f_108567_ * 0.98;
        double length = Math.max(1.0, Math.sqrt(strafe * strafe + forward * forward));
        double speed = (flying ? 0.05 : m_20096_() ? 0.1 : 0.02) / length;
        double sin = Math.sin(m_146908_() * Math.PI / 180.0), cos = Math.cos(m_146908_() * Math.PI / 180.0);
        net.minecraft.world.phys.Vec3 motion = m_20184_();
        double dx = motion.f_82479_ + (strafe * cos - forward * sin) * speed;
        double dz = motion.f_82481_ + (forward * cos + strafe * sin) * speed;
        double dy = flying ? ((f_108618_.f_108572_ ? 0.15 : 0.0) - (f_108618_.f_108573_ ? 0.15 : 0.0))
                : f_108618_.f_108572_ && m_20096_() ? 0.42 : 0.0;
        double slowed = m_20096_() && !flying ? 0.546 : 0.91;
        m_20334_(Math.abs(dx * slowed) < 0.003 ? 0.0 : dx * slowed, motion.f_82480_, Math.abs(dz * slowed) < 0.003 ? 0.0 : dz * slowed);
        if (dx != 0.0 || dy != 0.0 || dz != 0.0) {
            m_6034_(m_20185_() + dx, m_20186_() + dy, m_20189_() + dz);
            if (dy > 0.0) m_6853_(false);
            sendPosition();
        } else if (m_146908_() != sentYRot || m_146909_() != sentXRot) {
            sendPosition();
        }
    }

    /** Closes the open menu: the server is told, the player's own inventory menu is his again and no screen is open. */
    @Override
    public void closeContainer() {
        f_108617_.send(new net.minecraft.network.protocol.game.ServerboundContainerClosePacket(f_36096_.f_38840_));
        super.closeContainer();
        net.minecraft.client.Minecraft.getInstance().setScreen(null);
    }

    /** Tells the server where the player stands, how he looks and whether he is on the ground, as the game's client does after he moved or turned. */
    public void sendPosition() {
        sentYRot = m_146908_();
        sentXRot = m_146909_();
        f_108617_.send(new net.minecraft.network.protocol.game.ServerboundMovePlayerPacket(m_20185_(), m_20186_(), m_20189_(),
                sentYRot, sentXRot, m_20096_(), true, true));
    }

    /**
     * As the game's position packets do: the player takes the server's place (where a command, the
     * mod, a fall or his own move put him), whether he stands and flies, and its look when the
     * server turned him (else he keeps his own, which he sends).
     */
    public void follow(net.minecraft.world.entity.player.Player server) {
        m_6034_(server.m_20185_(), server.m_20186_(), server.m_20189_());
        m_6853_(server.m_20096_());
        m_150110_().f_35935_ = server.m_150110_().f_35935_;
        m_6885_();
        if (server.m_146908_() != sentYRot || server.m_146909_() != sentXRot) {
            sentYRot = server.m_146908_();
            sentXRot = server.m_146909_();
            m_146922_(sentYRot);
            m_146926_(sentXRot);
            m_5616_(sentYRot);
        }
    }
}
