/*
 * Exposes three static EntityDataAccessor keys of KiWaveEntity, FIXED_YAW, FIXED_PITCH and
 * BEAM_LENGTH, so other code can address those synced float values on a ki wave.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.init.entities.ki.KiWaveEntity;

import net.minecraft.network.syncher.EntityDataAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(KiWaveEntity.class)
public interface KiWaveFixedAccessor {

    /**
     * This body runs only if the mixin was not applied; otherwise Mixin supplies the field value.
     */
    @Accessor("FIXED_YAW")
    static EntityDataAccessor<Float> dmzsparking$fixedYaw() { throw new AssertionError("mixin accessor"); }

    @Accessor("FIXED_PITCH")
    static EntityDataAccessor<Float> dmzsparking$fixedPitch() { throw new AssertionError("mixin accessor"); }

    @Accessor("BEAM_LENGTH")
    static EntityDataAccessor<Float> dmzsparking$beamLength() { throw new AssertionError("mixin accessor"); }
}
