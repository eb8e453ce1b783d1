package com.nornelio.dmzsparking.dmz.mixin.client;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the camera's protected setPosition so the camera position can be
 * moved from outside.
 */
@Mixin(Camera.class)
public interface CameraAngleAccessor {
    /**
     * Mixin supplies the body. Cast a Camera to this interface to call it.
     */
    @Invoker("setPosition")
    void dmzsparking$setPosition(Vec3 position);
}
