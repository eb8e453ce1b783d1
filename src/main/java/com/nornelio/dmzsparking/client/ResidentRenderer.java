package com.nornelio.dmzsparking.client;

import com.dragonminez.client.init.entities.model.sagas.NamekianModel;
import com.dragonminez.client.init.entities.renderer.sagas.NamekianWarriorRenderer;
import com.dragonminez.common.init.entities.namek.NamekWarriorEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.nornelio.dmzsparking.living.ResidentWarrior;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;

/**
 * Renders a resident with the Namekian warrior's model, with the mod's own animation file as the
 * model's animation fallback. The resident's colour tints the skin ({@link #getRenderColor}) and its
 * size multiplies the scale ({@link #scaleModelForRender}); an optional speech bubble floats over
 * the head.
 */
public class ResidentRenderer extends NamekianWarriorRenderer {

    /** How close the camera has to be for a line to float above it. */
    private static final double HEARD = 24.0;

    /** Wrap width of the bubble. */
    private static final int WIDTH = 150;

    /** The mod's own animation file. */
    private static final ResourceLocation[] OWN_ANIMATIONS = {ResourceLocation.fromNamespaceAndPath(
            "dmzsparking", "animations/entity/races/sparking.animation.json")};

    /** The Namekian model, falling back to the mod's animation file. */
    private final GeoModel<NamekWarriorEntity> model = new NamekianModel<>() {
        @Override
        public ResourceLocation[] getAnimationResourceFallbacks(NamekWarriorEntity animatable) {
            return OWN_ANIMATIONS;
        }
    };

    public ResidentRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public GeoModel<NamekWarriorEntity> getGeoModel() {
        return model;
    }

    public void render(NamekWarriorEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Calling super here reaches the parent's method, not the override below, so this does not
        // loop back into render.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);

        if (!(entity instanceof ResidentWarrior resident)) {
            return;
        }

        // The bubble is optional, and only drawn within earshot.
        if (!resident.speech().isEmpty() && PersonOptions.bubbles()
                && this.f_114476_.m_114471_(entity) < HEARD * HEARD) {
            bubble(entity, Component.m_237115_(resident.speech()), poseStack, buffer, packedLight);
        }
    }

    @Override
    public Color getRenderColor(NamekWarriorEntity entity, float partialTick, int packedLight) {
        // 0xFFFFFF means no tint and defers to the parent. Only the low 24 bits are used, so alpha
        // in the tint is ignored.
        if (entity instanceof ResidentWarrior resident && resident.tint() != 0xFFFFFF) {
            int c = resident.tint();
            return Color.ofRGB((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF);
        }
        return super.getRenderColor(entity, partialTick, packedLight);
    }

    @Override
    public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack,
                                    NamekWarriorEntity entity, BakedGeoModel model, boolean isReRender,
                                    float partialTick, int packedLight, int packedOverlay) {
        // Anything that isn't a resident renders at scale 1.
        float s = entity instanceof ResidentWarrior resident ? resident.size() : 1.0F;
        super.scaleModelForRender(widthScale * s, heightScale * s, poseStack, entity, model,
                isReRender, partialTick, packedLight, packedOverlay);
    }

    /** The over-the-head line, the way vanilla's nametag does it, with a background to hold the white. */
    private void bubble(NamekWarriorEntity entity, Component text, PoseStack poseStack,
                        MultiBufferSource buffer, int packedLight) {
        Font font = this.m_114481_();         // getFont()
        List<FormattedCharSequence> lines = font.m_92923_(text, WIDTH);

        // This push is matched by the pop at the end, so the lift, turn and scale don't leak into
        // later rendering.
        poseStack.m_85836_();
        float s = entity instanceof ResidentWarrior resident ? resident.size() : 1.0F;
        // The bubble is lifted by the entity's height times its size, plus 0.75, so it clears a
        // scaled-up model.
        poseStack.m_252880_(0.0F, entity.m_20206_() * s + 0.75F, 0.0F);
        // Facing the camera, as vanilla's nametag does — a bubble edge-on is a smudge.
        poseStack.m_252781_(this.f_114476_.m_253208_());
        // Sized by the client's own bubble-scale option.
        float scale = 0.025F * PersonOptions.bubbleScale();
        // The negative X and Y map font space, where y grows downward, onto the world.
        poseStack.m_85841_(-scale, -scale, scale);
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // The background alpha follows the client's text-background opacity option.
        int background = ((int) (Minecraft.m_91087_().f_91066_.m_92141_(0.35F) * 255)) << 24;
        // The last line sits at head height; earlier lines stack upward, ten pixels each.
        float top = -10.0F * (lines.size() - 1);
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence line = lines.get(i);
            float x = -font.m_92724_(line) / 2.0F;
            font.m_272191_(line, x, top + 10.0F * i, 0xFFFFFFFF, false,
                    matrix, buffer, Font.DisplayMode.NORMAL, background, packedLight);
        }

        poseStack.m_85849_();
    }

    @Override
    public void m_7392_(Entity entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffer, int packedLight) {
        // The cast assumes only NamekWarriorEntity instances are passed in. Any other entity
        // throws ClassCastException.
        this.render((NamekWarriorEntity) entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }
}
