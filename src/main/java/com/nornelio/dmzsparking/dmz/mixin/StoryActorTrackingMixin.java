package com.nornelio.dmzsparking.dmz.mixin;

import com.nornelio.dmzsparking.story.StoryActors;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Adjusts a story actor's tracking range and reports the moment the server pairs it
 * with a player.
 */
@Mixin(targets = "net.minecraft.server.level.ChunkMap$TrackedEntity")
public abstract class StoryActorTrackingMixin implements StoryActors.RangeHook {

    @Shadow @Final Entity f_140472_;
    /** The effective range before a story actor's adjustment, handed on when it is sent. */
    @Unique private int dmzsparking$vanillaRange;

    /** Lets a story actor's tracking range differ from the stock one. */
    @Inject(method = "getEffectiveRange", at = @At("RETURN"), cancellable = true)
    private void dmzsparking$storyRange(CallbackInfoReturnable<Integer> back) {
        final int vanilla = back.getReturnValueI();
        // Stored on every call, actor or not, so sentTo passes along the most recent stock range,
        // or 0 if none has been computed yet on this instance.
        dmzsparking$vanillaRange = vanilla;
        final int range = StoryActors.trackingRange(vanilla,
                StoryActors.isStoryActor(f_140472_));
        // Only a changed value is written back; an unchanged range leaves the stock return
        // untouched.
        if (range != vanilla) back.setReturnValue(range);
    }

    /** Runs where {@code updatePlayer} pairs the entity with a player. */
    @Inject(method = "updatePlayer",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/server/level/ServerEntity;"
                            + "addPairing(Lnet/minecraft/server/level/ServerPlayer;)V"))
    private void dmzsparking$sentTo(ServerPlayer player, CallbackInfo info) {
        // The story actor check is repeated at pairing time rather than carried over from the
        // range hook.
        if (StoryActors.isStoryActor(f_140472_)) {
            StoryActors.sentTo(f_140472_, player, dmzsparking$vanillaRange);
        }
    }
}
