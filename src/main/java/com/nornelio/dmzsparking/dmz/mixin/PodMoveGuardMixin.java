/*
 * Adds two early checks to the server's packet listener, each injected right after the packet is
 * moved onto the server thread. Vehicle move packets go to PodGuard.refuseVehicleMove with three
 * values read from the packet, and are dropped when it returns true. Player move packets are
 * judged by PodGuard.playerMove. Any verdict other than PASS drops the packet, and REFUSE also
 * sends the player back to the current position.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.nornelio.dmzsparking.travel.PodGuard;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets {@link PodGuard} veto vehicle and player moves before vanilla
 * handles them. A refused player move snaps the player back to the
 * current position.
 *
 * @see com.nornelio.dmzsparking.travel.PodGuard
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class PodMoveGuardMixin {

    /**
     * Shadow of the listener's ServerPlayer, the subject of both checks.
     */
    @Shadow public ServerPlayer f_9743_;
    /**
     * Shadowed Vec3 field; while it is non-null the player check steps aside.
     */
    @Shadow private Vec3 f_9766_;

    /**
     * Shadowed method taking a position plus yaw and pitch, used to send a refused player back.
     */
    @Shadow
    public abstract void m_9774_(double x, double y, double z,
                                 float yaw, float pitch);

    @Inject(method = "handleMoveVehicle", cancellable = true, require = 1,
            at = @At(value = "INVOKE", shift = At.Shift.AFTER,
                     target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/server/level/ServerLevel;)V"))
    private void dmzsparking$guardVehicle(ServerboundMoveVehiclePacket packet,
                                          CallbackInfo callback) {
        // A false answer returns at once and leaves the vehicle move to vanilla.
        if (!PodGuard.refuseVehicleMove(f_9743_, packet.m_134199_(),
                packet.m_134202_(), packet.m_134203_())) {
            return;
        }
        callback.cancel();
    }

    @Inject(method = "handleMovePlayer", cancellable = true, require = 1,
            at = @At(value = "INVOKE", shift = At.Shift.AFTER,
                     target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/server/level/ServerLevel;)V"))
    private void dmzsparking$guardPlayer(ServerboundMovePlayerPacket packet,
                                         CallbackInfo callback) {
        // The check is skipped, leaving vanilla to handle the packet, when the packet flag tested
        // first is false, the player-state test is true, or the shadowed Vec3 is set.
        if (!packet.m_179683_() || f_9743_.m_20159_() || f_9766_ != null) return;
        double x = packet.m_134129_(f_9743_.m_20185_());
        double y = packet.m_134140_(f_9743_.m_20186_());
        double z = packet.m_134146_(f_9743_.m_20189_());
        // Non-finite coordinates are not passed to PodGuard; vanilla handles such packets itself.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return;
        PodGuard.Verdict verdict = PodGuard.playerMove(f_9743_, x, y, z);
        // REFUSE sends the player back to the server-side position, yaw and pitch before the
        // packet is dropped.
        if (verdict == PodGuard.Verdict.REFUSE) {
            m_9774_(f_9743_.m_20185_(), f_9743_.m_20186_(), f_9743_.m_20189_(),
                    f_9743_.m_146908_(), f_9743_.m_146909_());
        }
        // Any verdict other than PASS drops the packet; only REFUSE also sends the player back.
        if (verdict != PodGuard.Verdict.PASS) callback.cancel();
    }
}
