/*
 * Draws a DragonMineZ saga character with extra hair taken from a hair code resource. In
 * `renderForBone` the hair layer copies the head bone's pose; later in the same frame `render`
 * uses that pose to emit the hair mesh. The `headSeen` flag passes the pose from one call to the
 * other and is cleared on every draw. The hair code is read only once, and its poses and colour
 * are kept in static fields that every layer shares.
 */
package com.nornelio.dmzsparking.client;

import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;
import com.dragonminez.client.render.hair.HairEntityState;
import com.dragonminez.client.render.hair.HairMeshBuilder;
import com.dragonminez.client.render.layer.DMZHairLayer;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairCodec;
import com.dragonminez.common.hair.HairStyleSlot;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * Paragus with Vampa hair, drawn through DragonMineZ' hair mesh from a hair code resource.
 */
public class ParagusRenderer extends DBSagasRenderer<DBSagasEntity> {

    public ParagusRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Adds the hair layer on top of the base saga rendering.
        addRenderLayer(new HairLayer(this));
    }

    static final class HairLayer extends GeoRenderLayer<DBSagasEntity> {
        /** The hair code, read with DragonMineZ' HairCodec. */
        static final ResourceLocation CODE =
                ResourceLocation.fromNamespaceAndPath("dmzsparking", "hair/paragus_vampa.txt");

        static final ResourceLocation HAIR_TEXTURE =
                ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/races/hair.png");

        /**
         * Shared by every layer. `read` makes the load happen only once, even when it fails, and
         * `poses` stays null after a failure.
         */
        private static HairEntityState poses;
        private static int rgb;
        private static boolean read;

        private final HairMeshBuilder mesh = new HairMeshBuilder();
        private final Matrix4f headPose = new Matrix4f();
        private final Matrix3f headNormal = new Matrix3f();
        /**
         * Set when the head bone was drawn in this frame, so `headPose` and `headNormal` are
         * current.
         */
        private boolean headSeen;

        HairLayer(GeoRenderer<DBSagasEntity> renderer) {
            super(renderer);
        }

        @Override
        public void renderForBone(PoseStack poseStack, DBSagasEntity animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
            // Only the head bone's pose matters; every other bone is ignored.
            if (!"head".equals(bone.getName())) return;
            // Moves to the head pivot on a pushed entry and pops it after copying, so the matrices
            // seen by other bones don't change.
            poseStack.m_85836_();
            RenderUtils.translateToPivotPoint(poseStack, bone);
            headPose.set(poseStack.m_85850_().m_252922_());
            headNormal.set(poseStack.m_85850_().m_252943_());
            poseStack.m_85849_();
            headSeen = true;
        }

        @Override
        public void render(PoseStack poseStack, DBSagasEntity animatable, BakedGeoModel bakedModel,
                           RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                           float partialTick, int packedLight, int packedOverlay) {
            boolean seen = headSeen;
            // Cleared before anything else, so a frame where the head isn't drawn can't reuse a
            // stale pose.
            headSeen = false;
            // No hair is drawn when the entity is invisible.
            if (!seen || animatable.m_20145_()) return;

            HairEntityState state = poses();
            // Null when the hair code could not be read; the character is drawn bald.
            if (state == null) return;

            VertexConsumer hairBuffer = bufferSource.m_6299_(RenderType.m_110458_(HAIR_TEXTURE));
            // The same colour is passed in both colour arguments.
            mesh.emit(hairBuffer, headPose, headNormal, state, false, rgb, rgb, false, false,
                    packedLight, packedOverlay, 1.0f, DMZHairLayer.wantsPixelDetail(animatable),
                    null, null, null);
        }

        private static HairEntityState poses() {
            if (read) return poses;
            read = true;
            try (InputStream in =
                         Minecraft.m_91087_().m_91098_().m_215593_(CODE).m_215507_()) {
                CustomHair hair = HairCodec.fromCode(
                        new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
                if (hair == null) throw new IllegalStateException("DMZ does not read the code");

                String global = hair.getGlobalColor();
                // A colour such as "#FFAA00" becomes 0xFFAA00. A missing or empty colour falls
                // back to 0xA1A1A1.
                rgb = global != null && !global.isEmpty()
                        ? Integer.parseInt(global.replace("#", ""), 16)
                        : 0xA1A1A1;

                /*
                 * The poses are built once from the code, using the same hair for both slots.
                 */
                HairEntityState state = new HairEntityState();
                // Builds the poses once from the code, using the same hair for both slots.
                state.updatePoses(hair, hair, 0f, HairStyleSlot.BASE, HairStyleSlot.BASE);
                poses = state;
            } catch (Throwable t) {
                /*
                 * A hair code that can't be read leaves him bald instead of breaking the render.
                 */
                DMZSparking.LOGGER.warn(
                        "[Paragus] Hair code {} could not be drawn with DragonMineZ' hair path, he stays bald: {}",
                        CODE, t.toString());
            }
            return poses;
        }
    }
}
