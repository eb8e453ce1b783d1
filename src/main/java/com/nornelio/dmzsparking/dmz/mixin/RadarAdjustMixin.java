/*
 * Runs after DragonBallsHandler.buildRadarPacket and may swap its packet for a rebuilt one. It
 * reads the built packet's positions through RadarSyncAccessor and merges them via BallRest.radar
 * with BallRest.current() and BallGuard's loose positions. It then constructs a new RadarSyncS2C
 * from the merged map.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.network.S2C.RadarSyncS2C;
import com.dragonminez.server.events.DragonBallsHandler;
import com.nornelio.dmzsparking.dragonballs.BallGuard;
import com.nornelio.dmzsparking.dragonballs.BallRest;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adjusts the radar packet that upstream builds: when there are loose or
 * resting balls, the positions are rebuilt through {@link BallRest} and a
 * new packet replaces the original.
 *
 * @see com.nornelio.dmzsparking.dragonballs.BallRest
 */
@Mixin(value = DragonBallsHandler.class, remap = false)
public abstract class RadarAdjustMixin {

    @Unique
    private static boolean dmzsparking$radarAdjustApplied() {
        return true;
    }

    @Inject(method = "buildRadarPacket", at = @At("RETURN"), cancellable = true,
            remap = false, require = 1)
    private static void dmzsparking$adjustRadar(MinecraftServer server,
            CallbackInfoReturnable<RadarSyncS2C> back) {
        RadarSyncS2C packet = back.getReturnValue();
        // A null packet or server leaves the upstream result untouched.
        if (packet == null || server == null) return;
        Map<String, List<BlockPos>> loose = BallGuard.looseForRadar(server);
        // With no loose and no resting balls there is nothing to merge, so the original packet
        // stands.
        if (loose.isEmpty() && BallRest.current().isEmpty()) return;
        Map<String, List<BlockPos>> sets = BallRest.radar(
                ((RadarSyncAccessor) (Object) packet).dmzsparking$positionsBySet(),
                BallRest.current(), loose);
        // A missing "earth" or "namek" key becomes an empty list, so those two arguments are never
        // null. The whole merged map is passed as the third argument.
        back.setReturnValue(new RadarSyncS2C(
                sets.getOrDefault("earth", List.of()),
                sets.getOrDefault("namek", List.of()), sets));
    }
}
