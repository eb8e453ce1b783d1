package com.nornelio.dmzsparking.mixin;

import com.dragonminez.client.render.layer.DMZPlayerArmorLayer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.nornelio.dmzsparking.testbau.ThroneArmor;
import com.nornelio.dmzsparking.testbau.ThroneArmorPart;
import com.nornelio.dmzsparking.testbau.ThronePose;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

/**
 * Sits on the player's armour layer and rewrites only its answers about a split throne bone,
 * leaving the model and the texture untouched.
 * 
 * <p>The throne rig splits bones in two. The armour layer looks up every piece by the bone, so a
 * split half is answered as if it were its whole parent bone, and the part for it is cut down to
 * the matching half.
 * 
 * <p><b>DragonMineZ coupling.</b> {@code com.dragonminez.client.render.layer.DMZPlayerArmorLayer},
 * {@code getArmorItemForBone}, {@code getEquipmentSlotForBone}, {@code getModelPartForBone}.
 */
@Mixin(value = DMZPlayerArmorLayer.class, remap = false)
public abstract class ThroneArmorLayerMixin {

    /**
     * Calling this from an injector re-enters that injector, so the call on the whole bone passes
     * through dmzsparking$throneArmourItem again.
     */
    @Shadow
    protected abstract ItemStack getArmorItemForBone(GeoBone bone,
            AbstractClientPlayer animatable);

    @Shadow
    protected abstract EquipmentSlot getEquipmentSlotForBone(GeoBone bone, ItemStack stack,
            AbstractClientPlayer animatable);

    @Shadow
    protected abstract ModelPart getModelPartForBone(GeoBone bone, EquipmentSlot slot,
            ItemStack stack, AbstractClientPlayer animatable, HumanoidModel<?> baseModel);

    /**
     * True only while the part injector asks DragonMineZ for the whole bone's part. It makes that
     * nested call return DragonMineZ's own answer unchanged.
     */
    @Unique
    private boolean dmzsparking$askingDmz;

    /**
     * A split half has no armour item of its own, so it is answered with the item of its whole bone.
     */
    @Inject(method = "getArmorItemForBone(Lsoftware/bernie/geckolib/cache/object/GeoBone;Lnet/minecraft/client/player/AbstractClientPlayer;)Lnet/minecraft/world/item/ItemStack;",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void dmzsparking$throneArmourItem(GeoBone bone, AbstractClientPlayer animatable,
            CallbackInfoReturnable<ItemStack> callback) {

        // A null parent means the bone is not a split half. Such bones and players outside the
        // throne pose keep DragonMineZ's answer.
        GeoBone whole = ThroneArmor.splitParent(bone);
        if (whole == null || !ThronePose.active(animatable)) {
            return;
        }

        callback.setReturnValue(getArmorItemForBone(whole, animatable));
    }

    /**
     * A split half has no equipment slot of its own, so it is answered with the slot of its whole bone.
     */
    @Inject(method = "getEquipmentSlotForBone(Lsoftware/bernie/geckolib/cache/object/GeoBone;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/client/player/AbstractClientPlayer;)Lnet/minecraft/world/entity/EquipmentSlot;",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void dmzsparking$throneArmourSlot(GeoBone bone, ItemStack stack,
            AbstractClientPlayer animatable, CallbackInfoReturnable<EquipmentSlot> callback) {

        GeoBone whole = ThroneArmor.splitParent(bone);
        if (whole == null || !ThronePose.active(animatable)) {
            return;
        }

        callback.setReturnValue(getEquipmentSlotForBone(whole, stack, animatable));
    }

    /**
     * This runs at RETURN so DragonMineZ's own part is already in the callback. It handles two
     * cases: a split half (whole set) and a whole bone that has a split twin (whole null, twin
     * set).
     */
    @Inject(method = "getModelPartForBone(Lsoftware/bernie/geckolib/cache/object/GeoBone;Lnet/minecraft/world/entity/EquipmentSlot;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/client/player/AbstractClientPlayer;Lnet/minecraft/client/model/HumanoidModel;)Lnet/minecraft/client/model/geom/ModelPart;",
            at = @At("RETURN"), cancellable = true, require = 1)
    private void dmzsparking$throneArmourPart(GeoBone bone, EquipmentSlot slot, ItemStack stack,
            AbstractClientPlayer animatable, HumanoidModel<?> baseModel,
            CallbackInfoReturnable<ModelPart> callback) {

        /* The nested call for the whole bone below must get DragonMineZ's own answer. */
        if (dmzsparking$askingDmz) {
            return;
        }

        GeoBone whole = ThroneArmor.splitParent(bone);
        // For a half, the twin is the half itself. For a whole bone, it is the bone's split twin,
        // or null if the bone is not split.
        GeoBone twin = whole != null ? bone : ThroneArmor.splitTwin(bone);
        if (twin == null || !ThronePose.active(animatable)) {
            return;
        }

        /* An equipped GeckoLib armour model is not split here; a split half gets no part from it. */
        if ((Object) baseModel instanceof GeoArmorRenderer) {
            if (whole != null) {
                // A half gets the empty part, so it draws nothing. The whole bone keeps the
                // GeckoLib part as it is.
                callback.setReturnValue(ThroneArmorPart.NOTHING);
            }
            return;
        }

        // A whole bone cuts its half from DragonMineZ's answer for itself. A split half needs the
        // whole bone's part, so DragonMineZ is asked again.
        ModelPart source = callback.getReturnValue();
        if (whole != null) {
            dmzsparking$askingDmz = true;
            try {
                source = getModelPartForBone(whole, slot, stack, animatable, baseModel);
            } finally {
                // The flag is cleared in finally so that a throwing lookup cannot leave later
                // lookups unmodified.
                dmzsparking$askingDmz = false;
            }
        }

        // The last argument says whether this bone is the split half. A null result keeps
        // DragonMineZ's part.
        ModelPart throne = ThroneArmorPart.half(source, whole != null ? whole : bone, twin, whole != null);
        if (throne != null) {
            callback.setReturnValue(throne);
        }
    }

    /**
     * Lower halves keep no rotation of their own: it is cleared after GeckoLib has prepared the part.
     */
    @Inject(method = "prepModelPartForRender(Lcom/mojang/blaze3d/vertex/PoseStack;Lsoftware/bernie/geckolib/cache/object/GeoBone;Lnet/minecraft/client/model/geom/ModelPart;)V",
            at = @At(value = "INVOKE",
                     target = "Lsoftware/bernie/geckolib/renderer/layer/ItemArmorGeoLayer;prepModelPartForRender(Lcom/mojang/blaze3d/vertex/PoseStack;Lsoftware/bernie/geckolib/cache/object/GeoBone;Lnet/minecraft/client/model/geom/ModelPart;)V",
                     shift = At.Shift.AFTER),
            require = 1)
    private void dmzsparking$throneArmourJoint(PoseStack poseStack, GeoBone bone, ModelPart source,
            CallbackInfo callback) {

        // This runs after GeckoLib's prep call, so the rotation it copied from the bone is
        // overwritten with zero and not the other way round.
        if (ThroneArmorPart.isLower(source)) {
            source.f_104203_ = 0.0F;
            source.f_104204_ = 0.0F;
            source.f_104205_ = 0.0F;
        }
    }
}
