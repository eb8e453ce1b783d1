package com.nornelio.dmzsparking.vampa.client;

import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;
import com.dragonminez.client.render.util.ModRenderTypes;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.vampa.Vampa;
import com.nornelio.dmzsparking.vampa.VampaBeast;
import com.nornelio.dmzsparking.vampa.VampaFigure;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.model.data.EntityModelData;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * The renderer for Vampa's figures, with their speech drawn over their heads;
 * the beasts' renderer and the registration of all of them are nested here.
 */
public class VampaRenderers extends GeoEntityRenderer<VampaFigure> {
    /** The colour of the scouter Cheelai wears, or null for none. */
    static final String CHEELAI_SCOUTER = null;

    /** How far away, in blocks, a figure's speech is still drawn. */
    private static final double HEARD = 24.0;
    /**
     * This is the wrap width for the speech, in font pixels.
     */
    private static final int WIDTH = 150;
    static final float CHEELAI_SCALE = 0.8F;

    public VampaRenderers(EntityRendererProvider.Context ctx, VampaFigure.Kind kind) {
        super(ctx, new DefaultedEntityGeoModel<>(
                ResourceLocation.fromNamespaceAndPath("dmzsparking", "vampa/" + kind.model), true) {
            @Override
            public ResourceLocation getModelResource(VampaFigure figure) {
                // Broly is drawn with DragonMineZ's own saga model and texture.
                if (kind == VampaFigure.Kind.BROLY)
                    return ResourceLocation.fromNamespaceAndPath("dragonminez",
                            "geo/entity/sagas/saga_mv_broly_base.geo.json");
                return super.getModelResource(figure);
            }

            @Override
            public ResourceLocation getTextureResource(VampaFigure figure) {
                if (kind == VampaFigure.Kind.BROLY)
                    return ResourceLocation.fromNamespaceAndPath("dragonminez",
                            "textures/entity/sagas/saga_mv_broly_base.png");
                return super.getTextureResource(figure);
            }
        });
        // The shadow radius is 0.6 of the kind's width.
        this.f_114477_ = kind.width * 0.6f;
        // Cheelai is drawn smaller, and her shadow with her.
        if (kind == VampaFigure.Kind.CHEELAI) {
            withScale(CHEELAI_SCALE);
            this.f_114477_ *= CHEELAI_SCALE;
            // The scouter layer is added only when a colour is set; the texture name is built from
            // that colour.
            if (CHEELAI_SCOUTER != null) addRenderLayer(new ScouterLayer(this, CHEELAI_SCOUTER));
        }
    }

    @Override
    public void m_7392_(VampaFigure figure, float yaw, float partial, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        super.m_7392_(figure, yaw, partial, pose, buffers, light);
        // The squared distance is compared with 24² = 576 to avoid a square root.
        if (figure.speech().isEmpty() || f_114476_.m_114471_(figure) >= HEARD * HEARD) return;
        Font font = m_114481_();
        List<FormattedCharSequence> lines = font.m_92923_(Component.m_237113_(figure.speech()), WIDTH);
        // This push must be matched by the pop at the end of the method.
        pose.m_85836_();
        // Just above the head, turned to the camera.
        pose.m_252880_(0, figure.m_20206_() + 0.75f, 0);
        // The camera's rotation turns the text to face the viewer.
        pose.m_252781_(f_114476_.m_253208_());
        float k = -0.025f;
        // A font pixel becomes 0.025 blocks. The negative x and y flip the text so it reads
        // upright and the right way round.
        pose.m_85841_(k, k, -k);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // The opacity, from 0 to 1, is scaled to 0 to 255 and shifted into the alpha byte. For
        // example, 0.35 gives 89, which is 0x59000000.
        int background = (int) (Minecraft.m_91087_().f_91066_.m_92141_(0.35f) * 255) << 24;
        // Lines stack upward, with the last one at y = 0. For example, 3 lines give top = -20 and
        // rows at -20, -10 and 0.
        float top = -10f * (lines.size() - 1);
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence line = lines.get(i);
            // Each line is centred by starting it half its width to the left.
            font.m_272191_(line, -font.m_92724_(line) / 2f, top + 10f * i, 0xFFFFFFFF,
                    false, matrix, buffers, Font.DisplayMode.NORMAL, background, light);
        }
        pose.m_85849_();
    }

    /**
     * DragonMineZ's own scouter lens, drawn in the pose of the figure's head bone.
     */
    static final class ScouterLayer extends GeoRenderLayer<VampaFigure> {
        static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/scouter.geo.json");

        private final ResourceLocation texture;
        /**
         * The radar bone is cached after the first lookup; it stays null if the model or the bone
         * is missing.
         */
        private GeoBone radar;
        private boolean read;           // set once the model has been looked up, found or not
        // The head's pose, captured when the model itself draws the head bone.
        private boolean headSeen;
        private final Matrix4f headPose = new Matrix4f();
        private final Matrix3f headNormal = new Matrix3f();

        ScouterLayer(GeoRenderer<VampaFigure> renderer, String colour) {
            super(renderer);
            this.texture = ResourceLocation.fromNamespaceAndPath("dragonminez",
                    "textures/entity/races/" + colour + "_scouter.png");
        }

        @Override
        public void renderForBone(PoseStack pose, VampaFigure animatable, GeoBone bone,
                                  RenderType type, MultiBufferSource buffers,
                                  VertexConsumer buffer, float partial, int light, int overlay) {
            // Stored only - the lens is drawn in render().
            if ("head".equals(bone.getName())) {
                // The matrices are copied because the pose stack changes after this bone is drawn.
                headPose.set(pose.m_85850_().m_252922_());
                headNormal.set(pose.m_85850_().m_252943_());
                headSeen = true;
            }
        }

        @Override
        public void render(PoseStack pose, VampaFigure animatable, BakedGeoModel model,
                           RenderType type, MultiBufferSource buffers, VertexConsumer buffer,
                           float partial, int light, int overlay) {
            // The flag is cleared every frame, so a frame that does not draw the head never reuses
            // an earlier frame's pose.
            boolean seen = headSeen;
            headSeen = false;
            // Only on a head that was drawn, and never on an invisible figure.
            GeoBone scouter = seen && !animatable.m_20145_() ? radar() : null;
            if (scouter == null) return;
            pose.m_85836_();
            // Draw the lens in the captured head pose.
            pose.m_85850_().m_252922_().set(headPose);
            pose.m_85850_().m_252943_().set(headNormal);
            getRenderer().renderCubesOfBone(pose, scouter,
                    buffers.m_6299_(ModRenderTypes.scouterLens(texture)),
                    light, overlay, 1f, 1f, 1f, 1f);
            pose.m_85849_();
        }

        private GeoBone radar() {
            // The lookup is done once, so a missing model is neither retried nor warned about
            // every frame.
            if (read) return radar;
            read = true;
            try {
                BakedGeoModel model = getGeoModel().getBakedModel(MODEL);
                radar = model == null ? null : model.getBone("radar").orElse(null);
            } catch (Throwable t) {
                // Without the model the scouter is simply left out.
                DMZSparking.LOGGER.warn("[Vampa] DragonMineZ scouter could not be drawn: {}", t.toString());
            }
            return radar;
        }

    }

    /**
     * The beasts' renderer. Great beasts and previewed ones use the newer models,
     * textures and animations; the others their kind's default ones.
     */
    public static final class Beasts extends GeoEntityRenderer<VampaBeast> {
        public Beasts(EntityRendererProvider.Context ctx, VampaBeast.Kind kind) {
            super(ctx, new DefaultedEntityGeoModel<>(
                    ResourceLocation.fromNamespaceAndPath("dmzsparking", "vampa/" + kind.model), true) {
                private final boolean great = kind.great();
                // Great kinds use riesentier7 for texture and animations, and the others use
                // goliamit5.
                private final String newLook = "vampa/" + (great ? "riesentier7" : "goliamit5");
                // Ba has its own shape but shares the others' texture and animations.
                private final String newShape = kind == VampaBeast.Kind.BA ? "vampa/ba7" : newLook;

                /** Whether this beast is drawn with the newer model. */
                private boolean drawnNew(VampaBeast beast) {
                    // Ba placed by the vignette has preview set, so it is drawn with the newer
                    // model even when its kind is not great.
                    return great || beast.preview();
                }

                /** A resource of ours under {@code <kindDir>/entity/}. */
                private ResourceLocation of(String kindDir, String name, String ext) {
                    return ResourceLocation.fromNamespaceAndPath("dmzsparking", kindDir + "/entity/" + name + ext);
                }

                @Override
                public ResourceLocation getModelResource(VampaBeast beast) {
                    return drawnNew(beast) ? of("geo", newShape, ".geo.json") : super.getModelResource(beast);
                }

                @Override
                public ResourceLocation getTextureResource(VampaBeast beast) {
                    return drawnNew(beast) ? of("textures", newLook, ".png") : super.getTextureResource(beast);
                }

                @Override
                public ResourceLocation getAnimationResource(VampaBeast beast) {
                    return drawnNew(beast) ? of("animations", newLook, ".animation.json") : super.getAnimationResource(beast);
                }

                @Override
                public void setCustomAnimations(VampaBeast beast, long instanceId, AnimationState<VampaBeast> state) {
                    // Great beasts skip super.setCustomAnimations, so the default head handling
                    // and the spit bone below are never applied to them.
                    if (great) {
                        // The head yaw is added to the neck's own rotation, scaled by
                        // how far the beast has risen.
                        CoreGeoBone neck = getAnimationProcessor().getBone("neck");
                        EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);
                        if (neck != null && data != null) {
                            // Adding the partial tick keeps the neck's turn smooth between ticks.
                            float up = VampaBeast.risen(beast.phase(),
                                    beast.phaseTicks() + state.getPartialTick());
                            // 0.017453292 is π/180, converting degrees to radians, and up runs
                            // from 0 when sunk to 1 when up. For example, a 30° head yaw at up =
                            // 0.5 adds about 0.26 radians.
                            neck.setRotY(neck.getRotY() + data.netHeadYaw() * 0.017453292F * up);
                        }
                        return;
                    }
                    super.setCustomAnimations(beast, instanceId, state);
                    // The spit bone is shown only while the beast spits.
                    CoreGeoBone spit = getAnimationProcessor().getBone("spit");
                    if (spit != null) spit.setHidden(!beast.spit());
                }
            });
            withScale(kind.scale);
            // The beasts' shadow is half the kind's width.
            this.f_114477_ = kind.width * 0.5f;
        }
    }

    /**
     * These renderers are registered on the mod event bus, on the client only.
     */
    @Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        private Registration() {}

        @SubscribeEvent
        public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
            for (VampaFigure.Kind kind : VampaFigure.Kind.values()) {
                // Each lambda captures its own kind, so every registered entity type gets a
                // renderer for that kind.
                event.registerEntityRenderer(Vampa.FIGURES.get(kind).get(), ctx -> new VampaRenderers(ctx, kind));
            }
            for (VampaBeast.Kind kind : VampaBeast.Kind.values()) {
                event.registerEntityRenderer(Vampa.BEASTS.get(kind).get(), ctx -> new Beasts(ctx, kind));
            }
            // Rampage is drawn by DragonMineZ's own saga renderer.
            event.registerEntityRenderer(Vampa.RAMPAGE.get(), DBSagasRenderer::new);
        }
    }
}
