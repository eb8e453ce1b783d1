package com.nornelio.dmzsparking.mixin;

import com.dragonminez.client.init.entities.model.sagas.DBSagaModel;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.nornelio.dmzsparking.entity.GineSkirt;
import com.nornelio.dmzsparking.entity.VegetaFigure;
import com.nornelio.dmzsparking.testbau.ThronePose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

/**
 * Sits throne NPCs on their thrones while the throne pose is active.
 * 
 * <p>
 * Also applies the skirt pose to {@code VegetaFigure} entities, at the end of every animation pass.
 * 
 * <p>
 * <b>DragonMineZ coupling.</b> {@code com.dragonminez.client.init.entities.model.sagas.DBSagaModel},
 * {@code setCustomAnimations}; the animatable is taken as the entity base class.
 */
@Mixin(value = DBSagaModel.class, remap = false)
public abstract class ThronePoseSagaMixin {

    /**
     * This runs at TAIL so the poses override DragonMineZ's custom animations for saga entities.
     */
    @Inject(method = "setCustomAnimations(Lcom/dragonminez/common/init/entities/sagas/DBSagasEntity;JLsoftware/bernie/geckolib/core/animation/AnimationState;)V",
            at = @At("TAIL"), require = 1)
    private void dmzsparking$thronePose(DBSagasEntity animatable, long instanceId,
                                        AnimationState<?> animationState, CallbackInfo callback) {

        // Only throne NPCs are posed, and only while the throne pose is active for them.
        if (ThronePose.throneNpc(animatable) && ThronePose.active(animatable)) {
            ThronePose.apply(((GeoModel<?>) (Object) this).getAnimationProcessor(), animatable);
        }
        // This is independent of the throne check. When both hold, the skirt pose is applied after
        // the throne pose.
        if (animatable instanceof VegetaFigure) {
            GineSkirt.apply(((GeoModel<?>) (Object) this).getAnimationProcessor());
        }
    }
}
