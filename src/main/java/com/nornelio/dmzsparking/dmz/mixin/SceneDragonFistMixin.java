package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.init.entities.ki.SPDragonFistEntity;
import com.nornelio.dmzsparking.story.DragonFistProbe;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps a Dragon Fist that is only a scene's picture from damaging anyone: the whole
 * damage pass is skipped when the probe says so.
 */
@Mixin(value = SPDragonFistEntity.class, remap = false)
public abstract class SceneDragonFistMixin implements DragonFistProbe.PictureGuard {

    /**
     * require = 1 makes loading fail if devastateEnemies cannot be found, so a picture fist never
     * silently deals damage.
     */
    @Inject(method = "devastateEnemies", at = @At("HEAD"), cancellable = true, require = 1)
    private void dmzsparking$pictureTouchesNobody(Entity owner, Vec3 direction,
            CallbackInfo ci) {
        // Cancelling at HEAD skips the whole damage pass. A fist that is not a picture runs the
        // stock pass unchanged.
        if (DragonFistProbe.picture((Entity) (Object) this)) ci.cancel();
    }
}
