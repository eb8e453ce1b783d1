package com.nornelio.dmzsparking.vehicle.client;

import com.dragonminez.client.render.util.IrisCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.vehicle.ShipHull;
import com.nornelio.dmzsparking.vehicle.VehicleAnchorBlockEntity;
import com.nornelio.dmzsparking.vehicle.VehicleKind;
import com.nornelio.dmzsparking.vehicle.VehicleRegistry;
import com.nornelio.dmzsparking.vehicle.VehicleSeat;
import com.nornelio.dmzsparking.vehicle.VehicleSpec;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Renders the ship held by a vehicle anchor through GeckoLib, using the
 * per-kind model, texture and animation. Glass bones are drawn in a second
 * pass by the {@link Glass} layer; large ships the block entity pass skipped
 * are drawn afterwards by {@link #drawMissed}.
 */
public class VehicleAnchorRenderer extends GeoBlockRenderer<VehicleAnchorBlockEntity> {

    public VehicleAnchorRenderer() {
        super(new GeoModel<VehicleAnchorBlockEntity>() {
            @Override
            public ResourceLocation getModelResource(VehicleAnchorBlockEntity be) {
                return VehicleAnchorRenderer.kindOf(be).model();
            }

            @Override
            public ResourceLocation getTextureResource(VehicleAnchorBlockEntity be) {
                return VehicleAnchorRenderer.kindOf(be).texture();
            }

            @Override
            public ResourceLocation getAnimationResource(VehicleAnchorBlockEntity be) {
                return VehicleAnchorRenderer.kindOf(be).animation();
            }
        });
        addRenderLayer(new Glass(this));
        // drawMissed is static and draws through this field, so it uses the last renderer built
        // and does nothing before one exists.
        instance = this;
    }

    @Override
    public boolean m_5932_(VehicleAnchorBlockEntity be) {
        return true; // the ship reaches far past the anchor block
    }

    public int m_142163_() {
        return 192;
    }

    // Flying ships are not drawn at the anchor; otherwise the ship is drawn
    // within its kind's view distance.
    @Override
    public boolean m_142756_(VehicleAnchorBlockEntity be, Vec3 camera) {
        // Compared against the level's current game time, so a ship that is flying now is not
        // drawn here even when the camera is close.
        if (be.m_58904_() != null && ShipHull.flyingNow(be.ship(), be.m_58904_().m_46467_())) return false;
        // Measured from the centre of the anchor block, not from the ship's box.
        return Vec3.m_82512_(be.m_58899_()).m_82509_(camera, kindOf(be).viewDistance());
    }

    @Override
    public RenderType getRenderType(VehicleAnchorBlockEntity animatable, ResourceLocation texture, MultiBufferSource bufferSource, float partialTick) {
        return RenderType.m_110458_(texture);
    }

    private boolean glassPass;
    // The anchor's shipLight, computed once per render in preRender and
    // used for every bone.
    private int light;
    // Per anchor: unused, bar 1, bar 2, right lever, left lever.
    private final Map<VehicleAnchorBlockEntity, float[]> transporterPoses = new WeakHashMap<>();
    // Per anchor: last sample time, held as a double so the partial tick is kept in old worlds.
    private final Map<VehicleAnchorBlockEntity, double[]> transporterTimes = new WeakHashMap<>();

    @Override
    public void preRender(PoseStack poseStack, VehicleAnchorBlockEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // The glass layer calls back in with isReRender true; skipping then keeps DRAWN and light
        // from being touched twice per frame.
        if (!isReRender) {
            // A shadow-pass draw is not recorded, so a ship seen only by the shadow pass is still
            // drawn by drawMissed in the main pass.
            if (LARGE.contains(animatable.kind()) && !IrisCompat.isRenderingShadowPass()) DRAWN.add(animatable);
            light = shipLight(animatable, packedLight);
        }
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    // The large ship kinds the fallback in drawMissed covers.
    private static final Set<VehicleKind> LARGE = EnumSet.of(VehicleKind.FRIEZA_DBZ, VehicleKind.FRIEZA_DBS, VehicleKind.KING_COLD);

    /**
     * Weak keys let removed anchors drop out; drawMissed empties the set after every call.
     */
    private static final Set<VehicleAnchorBlockEntity> DRAWN = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Only ever added to, so each position is logged once for the session.
     */
    private static final Set<BlockPos> NOTED = new HashSet<>();
    private static VehicleAnchorRenderer instance;

    /**
     * Draws, after the block entity pass, the large ships near the camera
     * that the pass did not draw this frame but that are in view.
     */
    public static void drawMissed(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        VehicleAnchorRenderer r = instance;
        try {
            if (r == null || mc.f_91073_ == null) return;
            Vec3 cam = event.getCamera().m_90583_();
            MultiBufferSource.BufferSource buffers = null;
            for (VehicleRegistry.Placed p : VehicleRegistry.near(mc.f_91073_)) {
                if (!LARGE.contains(p.kind()) || !(mc.f_91073_.m_7702_(p.anchor()) instanceof VehicleAnchorBlockEntity be) || DRAWN.contains(be)) continue;
                // Same distance gate as the block entity pass, then frustum.
                AABB box = be.getRenderBoundingBox();
                // With the camera inside the box the frustum test is skipped, because the ship
                // surrounds the view.
                boolean inside = box.m_82390_(cam);
                if (!r.m_142756_(be, cam) || !inside && !event.getFrustum().m_113029_(box)) continue;
                BlockPos at = be.m_58899_();
                // Logged once per anchor position.
                if (NOTED.add(at.m_7949_()))
                    DMZSparking.LOGGER.info("[Vehicle] {} at {} was left out by the block entity pass (camera {} its box) - drawn after it.", p.kind().id(), at.m_123344_(), inside ? "inside" : "outside");
                // Fetched only once something is drawn, and ended once after the loop so all
                // missed ships are flushed together.
                buffers = buffers == null ? mc.m_91269_().m_110104_() : buffers;
                PoseStack pose = event.getPoseStack();
                pose.m_85836_();
                // The event's pose stack is camera-relative, so the anchor is placed at its offset
                // from the camera.
                pose.m_85837_(at.m_123341_() - cam.f_82479_, at.m_123342_() - cam.f_82480_, at.m_123343_() - cam.f_82481_);
                // Level light at the anchor is passed in; preRender then replaces it with
                // shipLight.
                r.m_6922_(be, event.getPartialTick(), pose, buffers, LevelRenderer.m_109541_(mc.f_91073_, at), OverlayTexture.f_118083_);
                pose.m_85849_();
            }
            if (buffers != null) buffers.m_173043_();
        } finally {
            // Every frame starts with an empty drawn set.
            DRAWN.clear();
        }
    }

    /**
     * The ship is lit from just above the top of its render box rather than
     * only at the anchor: sky light from there, block light the brighter of
     * anchor and roof.
     */
    static int shipLight(VehicleAnchorBlockEntity be, int atAnchor) {
        Level level = be.m_58904_();
        if (level == null) return atAnchor;
        AABB box = be.getRenderBoundingBox();
        Vec3 mid = box.m_82399_();
        // One above the box's top, kept below the build height.
        int y = (int) Math.min(Math.ceil(box.f_82292_) + 1, (double) (level.m_151558_() - 1));
        BlockPos above = BlockPos.m_274561_(mid.f_82479_, (double) y, mid.f_82481_);
        return lit(LightTexture.m_109883_(atAnchor), level.m_45517_(LightLayer.BLOCK, above), level.m_45517_(LightLayer.SKY, above));
    }

    /** Brighter of the anchor's and the roof's block light, sky light from the roof. */
    static int lit(int anchorBlock, int roofBlock, int roofSky) {
        // Example: anchor block light 3, roof block light 10, roof sky light 15 pack to block 10,
        // sky 15.
        return LightTexture.m_109885_(Math.max(anchorBlock, roofBlock), roofSky);
    }

    static VehicleKind kindOf(VehicleAnchorBlockEntity be) {
        VehicleKind k = be.kind();
        // A missing kind falls back to CC_NAMEK, so model, texture and animation lookups always
        // have a kind.
        return k != null ? k : VehicleKind.CC_NAMEK;
    }

    @Override
    public void renderRecursively(PoseStack poseStack, VehicleAnchorBlockEntity animatable, GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
                                  int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // The root bone is never hidden or posed here.
        if (bone.getParent() != null) {
            VehicleSpec spec = VehicleSpec.of(kindOf(animatable));
            boolean glass = spec != null && spec.glassBones().contains(bone.getName());
            // The normal pass hides glass bones and the glass pass hides all others, so each bone
            // is drawn in exactly one pass; boneHiddenNow can hide it in both.
            boolean hidden = glass != glassPass || (spec != null && animatable.boneHiddenNow(spec, bone.getName()));
            bone.setHidden(hidden);
            if (spec != null && animatable.kind() == VehicleKind.TRANSPORTER) poseTransporterPart(animatable, spec, bone, partialTick);
        }
        // Every bone uses the light computed in preRender.
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, light, packedOverlay, red, green, blue, alpha);
    }

    // Poses the transporter's grab bars and control levers from a per-anchor
    // state that is eased toward its targets; the time step per sample is
    // capped at 5 ticks.
    private void poseTransporterPart(VehicleAnchorBlockEntity be, VehicleSpec spec, GeoBone bone, float partialTick) {
        int part = switch (bone.getName()) {
            case "grab_bar_1" -> 1;
            case "grab_bar_2" -> 2;
            case "control_lever_right" -> 3;
            case "control_lever_left" -> 4;
            default -> 0;
        };
        if (part == 0) return;
        // Bars start raised at BAR_UP and levers at 0.
        float[] pose = transporterPoses.computeIfAbsent(be, k -> new float[]{Float.NaN, BAR_UP, BAR_UP, 0, 0});
        // NaN marks an anchor with no sample yet.
        double[] last = transporterTimes.computeIfAbsent(be, k -> new double[]{Double.NaN});
        // Only the first render to see a new frame steps the state.
        if (be.m_58904_() != null) {
            double now = be.m_58904_().m_46467_() + (double) partialTick;
            // now includes partialTick, so it changes every frame; the other bones of the same
            // frame and the glass pass find it equal and do not step again.
            if (last[0] != now) {
                // A first sample gets 1000 ticks so every part jumps straight to its target; a
                // time that went backwards steps 0, and a gap over 5 ticks moves a bar at most 45
                // degrees.
                easeTransporter(be, spec, pose, Double.isNaN(last[0]) ? 1000f : (float) Math.max(0, Math.min(now - last[0], 5.0)));
                last[0] = now;
            }
        }
        // Pose values are degrees; the two bars turn in opposite directions about Z, the levers
        // about X.
        float rad = (float) Math.toRadians(pose[part]);
        switch (part) {
            case 1 -> bone.setRotZ(-rad);
            case 2 -> bone.setRotZ(rad);
            default -> bone.setRotX(-rad);
        }
    }

    private static void easeTransporter(VehicleAnchorBlockEntity be, VehicleSpec spec, float[] pose, float ticks) {
        // Indexed by seat index; seats reporting an index outside the spec's seats are ignored.
        boolean[] seated = new boolean[spec.seats().size()];
        int pilotSeat = -1;
        // The last pilot seat in the list wins; it stays -1 when the spec has none.
        for (VehicleSpec.Seat s : spec.seats()) if (s.pilot()) pilotSeat = s.index();
        // The ship's world extent grown by half a block on each side.
        AABB box = VehicleSpec.toWorld(be.m_58899_(), be.facing(), spec.extent()).m_82400_(0.5);
        for (VehicleSeat s : be.m_58904_().m_6443_(VehicleSeat.class, box, Entity::m_20160_))
            if (s.index() >= 0 && s.index() < seated.length) seated[s.index()] = true;
        for (int bar = 1; bar <= 2; bar++) {
            int seat = seatOf(spec, "seat_passenger_" + bar);
            // A bar drops to 0 while its passenger seat is taken; a spec without that seat bone
            // keeps the bar up.
            float target = seat >= 0 && seated[seat] ? 0f : BAR_UP;
            pose[bar] = approach(pose[bar], target, BAR_SPEED * ticks);
        }
        // The local pilot's movement input mixed onto the levers: both
        // forward = forward, opposite = turn.
        float right = 0, left = 0;
        LocalPlayer me = Minecraft.m_91087_().f_91074_;
        // The levers only follow the local player when they ride this ship's pilot seat inside its
        // box, so other ships of the same kind stay still.
        if (me != null && me.m_20202_() instanceof VehicleSeat mine && mine.index() == pilotSeat && box.m_82390_(mine.m_20182_())) {
            float forward = me.f_108618_.f_108567_;
            float turn = me.f_108618_.f_108566_;
            // Example: forward 1 and turn 1 give right 1 × 20 = 20 and left 0; forward 1 and turn
            // 0 give 20 on both.
            right = Math.max(-1, Math.min(1, forward + turn)) * LEVER_MAX;
            left = Math.max(-1, Math.min(1, forward - turn)) * LEVER_MAX;
        }
        pose[3] = approach(pose[3], right, LEVER_SPEED * ticks);
        pose[4] = approach(pose[4], left, LEVER_SPEED * ticks);
    }

    private static int seatOf(VehicleSpec spec, String bone) {
        for (VehicleSpec.Seat s : spec.seats()) if (s.bone().equals(bone)) return s.index();
        return -1;
    }

    private static float approach(float from, float to, float step) {
        // Never overshoots the target; a step of 0 leaves the value as it is.
        return from < to ? Math.min(to, from + step) : Math.max(to, from - step);
    }

    private static final float BAR_UP = 90f;
    /**
     * Degrees per tick, like LEVER_SPEED.
     */
    private static final float BAR_SPEED = 9f;    // per tick
    private static final float LEVER_MAX = 20f;
    private static final float LEVER_SPEED = 5f;  // per tick

    static final class Glass extends GeoRenderLayer<VehicleAnchorBlockEntity> {

        private final VehicleAnchorRenderer owner;

        Glass(VehicleAnchorRenderer owner) {
            super(owner);
            this.owner = owner;
        }

        @Override
        public void render(PoseStack poseStack, VehicleAnchorBlockEntity animatable, BakedGeoModel bakedModel,
                           RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                           float partialTick, int packedLight, int packedOverlay) {
            VehicleSpec spec = VehicleSpec.of(VehicleAnchorRenderer.kindOf(animatable));
            if (spec == null || spec.glassBones().isEmpty()) return;
            RenderType glass = RenderType.m_110473_(ShipGlass.of(VehicleAnchorRenderer.kindOf(animatable).texture()));
            // renderRecursively reads this flag to choose which bones to hide; the finally resets
            // it even when the re-render throws, so the next normal pass is not left drawing only
            // glass.
            owner.glassPass = true;
            try {
                owner.reRender(bakedModel, poseStack, bufferSource, animatable, glass,
                        bufferSource.m_6299_(glass), partialTick, packedLight, packedOverlay, 1f, 1f, 1f, 1f);
            } finally {
                owner.glassPass = false;
            }
        }
    }
}
