package com.nornelio.dmzsparking.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.nornelio.dmzsparking.space.ShipEntity;
import com.nornelio.dmzsparking.space.ShipTemplate;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws a ship from the blocks of {@link ShipTemplate#exterior()}, with the ship emblem on the
 * hull. A ship flying in space is turned by its space yaw and pitched by the direction it is
 * moving in.
 */
public class ShipRenderer extends EntityRenderer<ShipEntity> {

    /** The ship emblem texture. */
    public static final ResourceLocation EMBLEM =
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "textures/entity/cc_ship_emblem.png");

    public ShipRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.f_114477_ = 0F;
    }

    /** The largest pitch the hull is drawn with, either way. */
    private static final double MAX_PITCH = Math.toRadians(20);

    @Override
    public void m_7392_(ShipEntity ship, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffers, int packedLight) {
        BlockRenderDispatcher blocks = Minecraft.m_91087_().m_91289_();
        // This outer push is popped after the emblem, so the superclass call gets the stack as it
        // came in.
        poseStack.m_85836_();
        if (ship.flight() == ShipEntity.Flight.SPACE) {
            // The pitch is read from where the hull was a moment ago and where it is now; the
            // ship is turned about y 7.
            double now = ship.m_9236_().m_46467_() + partialTick;
            Vec3 here = ship.spaceAt(now);
            // The position two ticks earlier gives the direction of motion.
            Vec3 before = ship.spaceAt(now - 2);
            double pitch = 0;
            if (here != null && before != null) {
                Vec3 d = here.m_82546_(before);
                double flat = Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_);
                // Below 0.05 blocks of level motion, atan2 would swing to the clamp. Motion of
                // (0.03, 0.5, 0) leaves the hull level instead of pitched 20°.
                if (flat > 0.05) {
                    // The pitch is clamped to ±20°. Motion of (1, 1, 0) gives atan2 = 45°, drawn
                    // as 20°.
                    pitch = Math.max(-MAX_PITCH, Math.min(MAX_PITCH, Math.atan2(d.f_82480_, flat)));
                }
            }
            // Move up, turn, move back. The hull then turns about (0, 7, 0), not about its feet.
            // Swapping this order would swing the whole ship around the origin.
            poseStack.m_85837_(0, 7, 0); // pivot
            poseStack.m_252781_(Axis.f_252436_.m_252961_((float) ship.spaceYaw()));
            // negative about the X axis so that a climbing ship lifts its nose
            poseStack.m_252781_(Axis.f_252529_.m_252961_((float) -pitch));
            poseStack.m_85837_(0, -7, 0);
        }
        for (Map.Entry<BlockPos, BlockState> entry : ShipTemplate.exterior().entrySet()) {
            BlockState state = entry.getValue();
            if (state.m_60799_() != RenderShape.MODEL) {
                continue; // invisible blocks are not drawn
            }
            BlockPos p = entry.getKey();
            poseStack.m_85836_();
            // The -0.5 on x and z centres the template's block grid on the entity. With y
            // unshifted, template layer 0 stands on the entity's feet.
            poseStack.m_85837_(p.m_123341_() - 0.5, p.m_123342_(), p.m_123343_() - 0.5);
            blocks.renderSingleBlock(state, poseStack, buffers, packedLight, OverlayTexture.f_118083_,
                    ModelData.EMPTY, null);
            poseStack.m_85849_();
        }
        // The emblem: a 2x2 quad just in front of the hull plate at z 6.5.
        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(EMBLEM));
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normal = poseStack.m_85850_().m_252943_();
        // The quad spans x -1.5 to 0.5 and y 9 to 11.
        float x0 = -1.5f, x1 = x0 + 2f;
        float y0 = 9f, y1 = y0 + 2f;
        // This is 0.004 in front of the plate face at 6.5. Placing it at 6.5 exactly would make
        // the emblem flicker against the block.
        float z = 6.504f; // just over the plate - do not dig into the block
        // x1 carries u 0 and x0 carries u 1, so the texture's left edge lands at x1. All four
        // corners use normal (0, 0, 1), facing +z.
        corner(out, pose, normal, x1, y1, z, 0, 0, packedLight);
        corner(out, pose, normal, x1, y0, z, 0, 1, packedLight);
        corner(out, pose, normal, x0, y0, z, 1, 1, packedLight);
        corner(out, pose, normal, x0, y1, z, 1, 0, packedLight);
        poseStack.m_85849_();
        super.m_7392_(ship, entityYaw, partialTick, poseStack, buffers, packedLight);
    }

    private static void corner(VertexConsumer out, Matrix4f pose, Matrix3f normal, float x, float y, float z,
                               float u, float v, int light) {
        out.m_252986_(pose, x, y, z).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(normal, 0, 0, 1).m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(ShipEntity ship) {
        // Only the emblem needs this. The blocks are drawn with their own textures.
        return EMBLEM;
    }
}
