/*
 * Mixin accessor that exposes RadarSyncS2C's positionsBySet field, so RadarAdjustMixin can read a
 * built packet's positions through a cast.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.network.S2C.RadarSyncS2C;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the position map of an already-built radar packet. */
@Mixin(value = RadarSyncS2C.class, remap = false)
public interface RadarSyncAccessor {

    /**
     * The mod-prefixed name keeps this accessor from clashing with members of the target class.
     */
    @Accessor(value = "positionsBySet", remap = false)
    Map<String, List<BlockPos>> dmzsparking$positionsBySet();
}
