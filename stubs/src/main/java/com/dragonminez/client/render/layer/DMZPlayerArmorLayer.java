// Stand-in for DragonMineZ's com.dragonminez.client.render.layer.DMZPlayerArmorLayer (DragonMineZ can't be had here).
package com.dragonminez.client.render.layer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.ItemArmorGeoLayer;

/** Vanilla armour on DragonMineZ player bodies: which item, slot and model part each bone shows. Draws nothing. */
public class DMZPlayerArmorLayer<T extends AbstractClientPlayer & GeoAnimatable> extends ItemArmorGeoLayer<T> {
    public DMZPlayerArmorLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    private static EquipmentSlot slotOfBone(String name) {
        String n = name == null ? "" : name.toLowerCase(java.util.Locale.ROOT);
        if (n.contains("head")) return EquipmentSlot.HEAD;
        if (n.contains("leg")) return n.contains("boot") || n.contains("foot") ? EquipmentSlot.FEET : EquipmentSlot.LEGS;
        if (n.contains("boot") || n.contains("foot")) return EquipmentSlot.FEET;
        return EquipmentSlot.CHEST;
    }

    protected ItemStack getArmorItemForBone(GeoBone bone, AbstractClientPlayer animatable) {
        return animatable.m_6844_(slotOfBone(bone.getName()));
    }

    protected EquipmentSlot getEquipmentSlotForBone(GeoBone bone, ItemStack stack, AbstractClientPlayer animatable) {
        return slotOfBone(bone.getName());
    }

    protected ModelPart getModelPartForBone(GeoBone bone, EquipmentSlot slot, ItemStack stack, AbstractClientPlayer animatable,
                                            HumanoidModel<?> baseModel) {
        // The stand-in's humanoid model carries no parts to hand out.
        return null;
    }

    @Override
    protected void prepModelPartForRender(PoseStack poseStack, GeoBone bone, ModelPart sourcePart) {
        super.prepModelPartForRender(poseStack, bone, sourcePart);
    }
}
