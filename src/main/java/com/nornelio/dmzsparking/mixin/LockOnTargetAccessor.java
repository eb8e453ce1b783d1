package com.nornelio.dmzsparking.mixin;

import com.dragonminez.client.events.LockOnEvent;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Setter for DMZ's private {@code LockOnEvent.lockedTarget}.
 *
 * <p>The body only runs if the accessor was not applied.</p>
 */
@Mixin(value = LockOnEvent.class, remap = false)
public interface LockOnTargetAccessor {

    /**
     * Mixin replaces this body with a write to the static field lockedTarget, so the method must
     * stay static.
     */
    @Accessor("lockedTarget")
    public static void dmzsparking$setLockedTarget(LivingEntity target) {
        throw new AssertionError("LockOnTargetAccessor was not applied");
    }
}
