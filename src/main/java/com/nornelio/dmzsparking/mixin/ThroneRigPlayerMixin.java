package com.nornelio.dmzsparking.mixin;

import com.dragonminez.client.model.DMZPlayerModel;
import com.nornelio.dmzsparking.testbau.ThronePose;
import com.nornelio.dmzsparking.testbau.ThroneRig;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;

/**
 * Swaps the player's model for a derived copy carrying the throne rig while the throne pose is active.
 * 
 * <p>
 * Outside the throne pose the original model is returned untouched.
 * 
 * <p>
 * <b>DragonMineZ coupling.</b>
 * {@code com.dragonminez.client.model.DMZPlayerModel}, {@code getModelResource},
 * {@code getBakedModel} and its {@code activeModel} field.
 */
@Mixin(value = DMZPlayerModel.class, remap = false)
public abstract class ThroneRigPlayerMixin {

    /**
     * The swap writes this field too, so DragonMineZ sees the derived model as its current one.
     */
    @Shadow
    private BakedGeoModel activeModel;

    /**
     * While the throne pose is active the model resource is replaced by its throne rig key. Morph
     * models are left as they are.
     */
    @Inject(method = "getModelResource(Lnet/minecraft/client/player/AbstractClientPlayer;)Lnet/minecraft/resources/ResourceLocation;",
            at = @At("RETURN"), cancellable = true, require = 1)
    private void dmzsparking$throneRigResource(AbstractClientPlayer animatable,
            CallbackInfoReturnable<ResourceLocation> callback) {

        ResourceLocation model = callback.getReturnValue();
        // A null result, a model whose path starts with "morph/", or a player outside the throne
        // pose keeps DragonMineZ's resource.
        if (model == null || model.m_135815_().startsWith("morph/") || !ThronePose.active(animatable)) {
            return;
        }

        // The key maps back to this model through ThroneRig.source when the baked model is looked
        // up.
        callback.setReturnValue(ThroneRig.key(model));
    }

    /**
     * Resolves a throne rig key to the derived copy of its source model from the GeckoLib cache and
     * makes that copy the active model of the animation processor.
     */
    @Inject(method = "getBakedModel(Lnet/minecraft/resources/ResourceLocation;)Lsoftware/bernie/geckolib/cache/object/BakedGeoModel;",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void dmzsparking$throneRigModel(ResourceLocation animatable,
            CallbackInfoReturnable<BakedGeoModel> callback) {

        // Resources that are not throne rig keys go to DragonMineZ's own lookup.
        if (!ThroneRig.isKey(animatable)) {
            return;
        }

        BakedGeoModel original = GeckoLibCache.getBakedModels().get(ThroneRig.source(animatable));
        // If the source model is not in the GeckoLib cache, DragonMineZ resolves the key itself.
        if (original == null) {
            return;
        }

        BakedGeoModel model = ThroneRig.derived(original);
        // The processor is only switched when the model changes, not on every lookup.
        if (model != activeModel) {
            ((GeoModel<?>) (Object) this).getAnimationProcessor().setActiveModel(model);
            activeModel = model;
        }

        callback.setReturnValue(model);
    }
}
