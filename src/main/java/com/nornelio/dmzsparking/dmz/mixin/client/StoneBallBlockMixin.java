/*
 * Swaps the texture of a placed Dragon Ball block for a stone one when its set is known to rest as
 * stone. DMZ computes its texture first; StoneBallsClient then picks a stone texture matching the
 * block's model, and DMZ's result stays when it finds none.
 */
package com.nornelio.dmzsparking.dmz.mixin.client;

import com.dragonminez.client.init.blocks.model.DragonBallBlockModel;
import com.dragonminez.common.init.block.entity.DragonBallBlockEntity;
import com.nornelio.dmzsparking.dragonballs.BallRest;
import com.nornelio.dmzsparking.dragonballs.StoneBallsClient;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Placed balls of a set that rests as stone get the stone texture from
 * {@link com.nornelio.dmzsparking.dragonballs.StoneBallsClient} instead of DMZ's.
 */
@Mixin(value = DragonBallBlockModel.class, remap = false)
public abstract class StoneBallBlockMixin {

    /**
     * RETURN, not HEAD: DMZ's texture is still computed and only replaced afterwards.
     */
    @Inject(method = "getTextureResource(Lcom/dragonminez/common/init/block/entity/DragonBallBlockEntity;)Lnet/minecraft/resources/ResourceLocation;",
            at = @At("RETURN"), cancellable = true, remap = false, require = 1)
    private void dmzsparking$stone(DragonBallBlockEntity ball, CallbackInfoReturnable<ResourceLocation> back) {
        // Sets that BallRest.Known does not mark as stone keep DMZ's texture.
        if (!BallRest.Known.stone(ball.getBallSetId()))
            return;
        // The cast through Object lets the mixin call the target class's own getModelResource on
        // this instance.
        ResourceLocation stone = StoneBallsClient.blockTexture(ball.getBallSetId(),
                ((DragonBallBlockModel) (Object) this).getModelResource(ball));
        // A null answer leaves DMZ's texture in place.
        if (stone != null)
            back.setReturnValue(stone);
    }
}
