/*
 * Renders a ship hull entity through GeckoLib, taking model, texture and animation from the hull's
 * kind on every lookup. Window bones are drawn in a separate glass pass: either straight after the
 * solid pass by the Glass layer, or, in the space dimension or when the window view is
 * post-processed, later by the static glassAfterSpace(buffers, partialTick), which replays hulls
 * recorded through ShaderFrame during the normal render. The instance fields glassPass and leftOut
 * steer each render call: glassPass picks the render type and which bones are hidden, and leftOut
 * lists cubes skipped this frame. For a first-person rider, forTheEye finds cubes too close to the
 * eye and, when not walking, cubes blocking sight lines to glass points, caching per model and per
 * quantized eye position.
 */
package com.nornelio.dmzsparking.vehicle.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.nornelio.dmzsparking.client.ShipWindowView;
import com.nornelio.dmzsparking.client.space.ShaderFrame;
import com.nornelio.dmzsparking.space.ShipVoyage;
import com.nornelio.dmzsparking.vehicle.HullDeck;
import com.nornelio.dmzsparking.vehicle.ShipHull;
import com.nornelio.dmzsparking.vehicle.VehicleKind;
import com.nornelio.dmzsparking.vehicle.VehicleSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * 飞船渲染：模型/贴图/动画全按 {@link VehicleKind} 现场解析，自带一枚 {@link Glass} 透明层（窗面，见 {@link ShipGlass}）。
 */
public class ShipHullRenderer extends GeoEntityRenderer<ShipHull> {

    public ShipHullRenderer(EntityRendererProvider.Context context) {
        // Each resource is resolved through kindOf at lookup time rather than once here, so every
        // hull is drawn with its own kind's assets.
        super(context, new GeoModel<ShipHull>() {
            @Override public ResourceLocation getModelResource(ShipHull e) { return kindOf(e).model(); }
            @Override public ResourceLocation getTextureResource(ShipHull e) { return kindOf(e).texture(); }
            @Override public ResourceLocation getAnimationResource(ShipHull e) { return kindOf(e).animation(); }
        });
        this.f_114477_ = 0.0F; // 无阴影
        // One Glass layer per renderer; it reads and flips this renderer's glassPass.
        addRenderLayer(new Glass(this));
    }

    /**
     * Falls back to BARDOCK_LEEK when the hull reports no kind, so callers always get a non-null
     * kind.
     */
    static VehicleKind kindOf(ShipHull e) {
        VehicleKind k = e.kind();
        return k != null ? k : VehicleKind.BARDOCK_LEEK;
    }

    /** 玻璃是否改到太空/后处理之后补画：在太空维度，或本帧窗景走了后处理。 */
    static boolean glassAfterSpace(float partialTick) {
        // Both branches need a loaded client level; with none, glass stays with the inline Glass
        // layer.
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91073_ != null
                && (mc.f_91073_.m_46472_().equals(ShipVoyage.SPACE) || ShipWindowView.afterShader(partialTick));
    }

    /**
     * During a replay glassPass is true, so the hull is not recorded again and leftOut is null:
     * the glass pass draws every cube of the shown bones.
     */
    @Override
    public void m_7392_(ShipHull entity, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight) {
        // 玻璃要后画时，先登记本帧的壳体，供之后补画玻璃
        if (!glassPass && glassAfterSpace(partialTick)) {
            // Stores the current pose entry, yaw, partial tick and light; the static
            // glassAfterSpace reads them back through podsOfThisFrame.
            ShaderFrame.podBody(entity, poseStack.m_85850_(), entityYaw, partialTick, packedLight);
        }
        leftOut = glassPass ? null : forTheEye(entity, partialTick);
        try {
            super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        } finally {
            leftOut = null;
        }
    }

    /**
     * 补画本帧登记过的飞船玻璃：用登记时的变换重建 pose，以玻璃趟重画，画完立刻 {@code endBatch}。
     */
    public static void glassAfterSpace(MultiBufferSource.BufferSource buffers, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        // Uses the same test that decided recording, so replay runs exactly when glass was held
        // back from the normal pass.
        if (mc.f_91073_ == null || !glassAfterSpace(partialTick)) return;
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        boolean any = false;
        for (ShaderFrame.PodDraw draw : ShaderFrame.podsOfThisFrame()) {
            // Skips entries that are not ShipHulls, hulls failing m_213877_, and hulls whose level
            // is not the client's current level.
            if (!(draw.pod() instanceof ShipHull hull) || hull.m_213877_() || hull.m_9236_() != mc.f_91073_) continue;
            if (!(dispatcher.m_114382_(hull) instanceof ShipHullRenderer renderer)) continue;
            PoseStack pose = new PoseStack();
            // Copies both matrices into a fresh stack, so the replay cannot alter the recorded
            // pose.
            pose.m_85850_().m_252922_().set(draw.pose().m_252922_());    // 拷矩阵，不共享引用
            pose.m_85850_().m_252943_().set(draw.pose().m_252943_());
            renderer.glassPass = true;
            try {
                renderer.m_7392_(hull, draw.yaw(), draw.partialTick(), pose, buffers, draw.light());
            } finally {
                // Reset in finally so an exception cannot leave the shared renderer stuck in glass
                // mode for later normal renders.
                renderer.glassPass = false;
            }
            any = true;
        }
        // Flushes only when something was drawn, so the glass reaches the screen within this call.
        if (any) buffers.m_109911_();
    }

    @Override
    public RenderType getRenderType(ShipHull animatable, ResourceLocation texture,
                                    MultiBufferSource bufferSource, float partialTick) {
        // The glass pass uses the ShipGlass variant of the texture with the first factory; the
        // solid pass uses the hull texture directly.
        return glassPass ? RenderType.m_110473_(ShipGlass.of(texture))
                         : RenderType.m_110458_(texture);
    }

    // 窗骨只在玻璃层画，其余骨只在实体层画；飞行中要隐藏的骨一律不画。
    @Override
    public void renderRecursively(PoseStack poseStack, ShipHull animatable, GeoBone bone, RenderType renderType,
                                  MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                                  float partialTick, int packedLight, int packedOverlay,
                                  float red, float green, float blue, float alpha) {
        // Root bones keep whatever hidden state they had. A glass bone is hidden in the solid pass
        // and shown in the glass pass; with no spec no bone counts as glass, so the glass pass
        // hides every non-root bone.
        if (bone.getParent() != null) { // 根骨不动
            VehicleSpec spec = VehicleSpec.of(kindOf(animatable));
            boolean glass = spec != null && spec.glassBones().contains(bone.getName());
            bone.setHidden(glass != glassPass || animatable.hiddenInFlight().contains(bone.getName()));
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    public void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay,
                           float red, float green, float blue, float alpha) {
        // leftOut is an identity set; Shape stores the baked model's own cube objects, so
        // membership matches by reference.
        if (leftOut != null && leftOut.contains(cube)) return; // 本帧挡眼的 cube 不画
        super.renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /** 朝向用插值后的船体 yaw，而非传入的 rotationYaw。 */
    @Override
    protected void applyRotations(ShipHull animatable, PoseStack poseStack, float ageInTicks, float rotationYaw,
                                  float partialTick) {
        // The rotationYaw argument is ignored; this is the same yaw blend forTheEye uses, keeping
        // eye-space tests aligned with the drawn hull.
        super.applyRotations(animatable, poseStack, ageInTicks,
                Mth.m_14189_(partialTick, animatable.f_19859_, animatable.m_146908_()), partialTick);
    }

    @Override
    protected float getDeathMaxRotation(ShipHull animatable) {
        // Zero keeps a dying hull from tipping over.
        return 0.0F;
    }

    /**
     * Parallel lists: index i of cubes, boxes and back describes one cube; a box is min x,y,z then
     * max x,y,z in the cube's unrotated frame, back maps model space into that frame, and glass
     * holds model-space points.
     */
    private record Shape(List<GeoCube> cubes, List<float[]> boxes, List<Matrix4f> back, List<Vec3> glass) {}
    /**
     * Built once per baked model with the spec seen first; entries drop when the model key is no
     * longer referenced.
     */
    private static final Map<BakedGeoModel, Shape> SHAPES = new WeakHashMap<>();

    // 各模型按眼位缓存的遮挡 cube
    private static final Map<BakedGeoModel, Map<Long, Set<GeoCube>>> IN_THE_WAY = new WeakHashMap<>();
    /**
     * Compared with boxDistance, which is 0 when the eye is inside a box, so a cube enclosing the
     * eye is always skipped.
     */
    static final double NEAR = 0.45; // 离眼这么近的 cube 不画
    /**
     * Glass points farther than this from the eye are not ray-tested.
     */
    static final double SIGHT = 16.0;  // 视线检查的距离上限

    /**
     * Non-null only inside the render override; null means draw everything.
     */
    private Set<GeoCube> leftOut; // 本帧不画的 cube
    /**
     * True while glass is redrawn, by the Glass layer or by replay; getRenderType,
     * renderRecursively and Glass.render read it.
     */
    private boolean glassPass;

    /** 第一人称坐在这艘船上时，算出本帧挡眼的 cube；否则为 null。 */
    private Set<GeoCube> forTheEye(ShipHull hull, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns null unless the local player's vehicle is this hull and the camera test passes.
        if (mc.f_91074_ == null || mc.f_91074_.m_20202_() != hull
                || !mc.f_91066_.m_92176_().m_90612_()) return null;

        VehicleSpec spec = VehicleSpec.of(kindOf(hull));
        BakedGeoModel model = getGeoModel().getBakedModel(getGeoModel().getModelResource(hull));
        if (spec == null || model == null) return null;

        // Camera position minus the interpolated hull position, turned by HullDeck.toModel with
        // the interpolated yaw into model x and z; the vertical offset is kept as is.
        Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        double x = Mth.m_14139_(partialTick, hull.f_19854_, hull.m_20185_());
        double y = Mth.m_14139_(partialTick, hull.f_19855_, hull.m_20186_());
        double z = Mth.m_14139_(partialTick, hull.f_19856_, hull.m_20189_());
        double[] m = HullDeck.toModel(cam.f_82479_ - x, cam.f_82481_ - z,
                Mth.m_14189_(partialTick, hull.f_19859_, hull.m_146908_()));
        Vec3 eye = new Vec3(m[0], cam.f_82480_ - y, m[1]);

        Shape shape = SHAPES.computeIfAbsent(model, k -> shapeOf(k, spec));

        Set<GeoCube> out = Collections.newSetFromMap(new IdentityHashMap<>());
        // Near cubes are dropped whether or not the rider is walking.
        for (int i = 0; i < shape.cubes().size(); i++)
            if (boxDistance(shape.back().get(i), shape.boxes().get(i), eye) < NEAR)
                out.add(shape.cubes().get(i));            // 离眼太近：无条件不画

        // 不在船内走动时，挡住玻璃的 cube 也不画
        if (!hull.walking(mc.f_91074_.m_20148_())) {
            long key = BlockKey.of(eye);
            out.addAll(IN_THE_WAY.computeIfAbsent(model, k -> new HashMap<>())
                    .computeIfAbsent(key, k -> inTheWay(shape, eye)));
        }
        return out;
    }

    /** 整机的形：非玻璃 cube 清单 + 各自的局部包围盒与逆变换 + 玻璃点（模型系）。 */
    private static Shape shapeOf(BakedGeoModel model, VehicleSpec spec) {
        List<GeoCube> cubes = new ArrayList<>();
        List<float[]> boxes = new ArrayList<>();
        List<Matrix4f> back = new ArrayList<>();
        List<Vec3> glass = new ArrayList<>();

        // Stack-based walk; order does not matter because every result is per cube.
        List<GeoBone> todo = new ArrayList<>(model.topLevelBones());
        while (!todo.isEmpty()) {
            GeoBone bone = todo.remove(todo.size() - 1);
            todo.addAll(bone.getChildBones());
            boolean isGlass = spec.glassBones().contains(bone.getName());
            for (GeoCube cube : bone.getCubes()) {
                // Applies only the cube's own rotation about its pivot; bone animation transforms
                // are not used, so the shape is the rest pose.
                PoseStack ps = new PoseStack();
                RenderUtils.translateToPivotPoint(ps, cube);
                RenderUtils.rotateMatrixAroundCube(ps, cube);
                RenderUtils.translateAwayFromPivotPoint(ps, cube);
                Matrix4f turn = new Matrix4f(ps.m_85850_().m_252922_());

                // Starts inverted; a cube with no non-null quads keeps box[0] > box[3] and is
                // dropped below.
                float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
                for (GeoQuad q : cube.quads()) {
                    if (q == null) continue;
                    Vector3f sum = new Vector3f();
                    for (GeoVertex v : q.vertices()) {
                        Vector3f p = v.position();
                        box[0] = Math.min(box[0], p.x); box[1] = Math.min(box[1], p.y); box[2] = Math.min(box[2], p.z);
                        box[3] = Math.max(box[3], p.x); box[4] = Math.max(box[4], p.y); box[5] = Math.max(box[5], p.z);
                        // Glass points use rotated positions; a four-corner quad adds four corners
                        // plus its centroid, five points.
                        if (isGlass) {
                            Vector3f w = turn.transformPosition(new Vector3f(p));
                            glass.add(new Vec3(w.x, w.y, w.z));
                            sum.add(w);
                        }
                    }
                    // 玻璃面取角点，再加面心
                    if (isGlass && q.vertices().length > 0) {
                        sum.div(q.vertices().length);
                        glass.add(new Vec3(sum.x, sum.y, sum.z));
                    }
                }
                // 玻璃 cube 不进遮挡清单
                if (!isGlass && box[0] <= box[3]) {
                    cubes.add(cube);
                    boxes.add(box);
                    // Kept inverted so queries move points into the box's own frame.
                    back.add(new Matrix4f(turn).invert());
                }
            }
        }
        return new Shape(cubes, boxes, back, glass);
    }

    /** 眼到每个玻璃点的视线 × 各 cube 的 slab 测试，收下挡在中间的 cube。 */
    private static Set<GeoCube> inTheWay(Shape shape, Vec3 eye) {
        Set<GeoCube> out = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Vec3 g : shape.glass()) {
            Vec3 d = g.m_82546_(eye);
            double len = d.m_82553_();
            if (len < 0.001 || len > SIGHT) continue;          // 过近或超出视距的不查
            // The cube transform is translate, rotate, translate back, which preserves length, so
            // hit distances compare directly with len.
            Vec3 dir = d.m_82490_(1 / len);
            for (int i = 0; i < shape.cubes().size(); i++) {
                double t = hit(shape.back().get(i), shape.boxes().get(i), eye, dir);
                // The 0.05 margin ignores cubes hit only at the glass point itself; t is 0 when
                // the eye sits inside a cube, so that cube counts.
                if (t >= 0 && t < len - 0.05)
                    out.add(shape.cubes().get(i));               // 只收在玻璃点之前的
            }
        }
        return out;
    }

    /** 射线 slab（射线经逆变换进局部空间）→ 命中距（<0 未中）。 */
    static double hit(Matrix4f back, float[] box, Vec3 from, Vec3 dir) {
        // transformPosition applies the translation; transformDirection only rotates.
        Vector3f o = back.transformPosition(new Vector3f((float) from.f_82479_, (float) from.f_82480_, (float) from.f_82481_));
        Vector3f d = back.transformDirection(new Vector3f((float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_));
        double near = -Double.MAX_VALUE, far = Double.MAX_VALUE;
        float[] oo = {o.x, o.y, o.z}, dd = {d.x, d.y, d.z};
        for (int a = 0; a < 3; a++) {
            // A ray parallel to a slab misses unless its origin lies within that slab.
            if (Math.abs(dd[a]) < 1.0e-9f) {
                if (oo[a] < box[a] || oo[a] > box[a + 3]) return -1;
                continue;
            }
            double t1 = (box[a] - oo[a]) / dd[a], t2 = (box[a + 3] - oo[a]) / dd[a];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
        }
        // Example: origin 0,0,0, direction 1,0,0, box x 2..3 and y,z -1..1 gives near 2, far 3,
        // result 2; a box behind gives far < 0, result -1.
        return far >= Math.max(near, 0) ? Math.max(near, 0) : -1;
    }

    /** 点到 cube（局部 AABB）的距离。 */
    static double boxDistance(Matrix4f back, float[] box, Vec3 p) {
        Vector3f o = back.transformPosition(new Vector3f((float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_));
        // Per-axis gap outside the box, 0 inside: o.x 5 with box x 0..3 gives dx 2.
        double dx = Math.max(0, Math.max(box[0] - o.x, o.x - box[3]));
        double dy = Math.max(0, Math.max(box[1] - o.y, o.y - box[4]));
        double dz = Math.max(0, Math.max(box[2] - o.z, o.z - box[5]));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** 眼位按 1/4 格量化，打包成缓存键。 */
    private static final class BlockKey {
        static long of(Vec3 p) {
            // Quarter-block cells: x 1.30 and 1.37 both round to 5; masking to 21 bits wraps
            // negatives, so -1 becomes 0x1fffff.
            long x = Math.round(p.f_82479_ * 4.0) & 0x1fffffL;
            long y = Math.round(p.f_82480_ * 4.0) & 0x1fffffL;
            long z = Math.round(p.f_82481_ * 4.0) & 0x1fffffL;
            // x fills bits 42 to 62, y bits 21 to 41, z bits 0 to 20.
            return x << 42 | y << 21 | z;
        }
    }

    /** 玻璃层：玻璃不后画时，紧跟实体层以半透明方式重画一遍窗骨。 */
    static final class Glass extends GeoRenderLayer<ShipHull> {
        /**
         * Kept to flip the owner's glassPass and call its reRender.
         */
        private final ShipHullRenderer owner;

        Glass(ShipHullRenderer owner) {
            super(owner);
            this.owner = owner;
        }

        @Override
        public void render(PoseStack poseStack, ShipHull animatable, BakedGeoModel bakedModel, RenderType renderType,
                           MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight,
                           int packedOverlay) {
            VehicleSpec spec = VehicleSpec.of(kindOf(animatable));
            // Returns when the owner is already in its glass pass, the kind has no glass bones, or
            // glass is deferred to the replay, so glass is drawn at most once.
            if (owner.glassPass || spec == null || spec.glassBones().isEmpty() || glassAfterSpace(partialTick)) return;
            RenderType glass = RenderType.m_110473_(ShipGlass.of(kindOf(animatable).texture()));
            owner.glassPass = true;
            try {
                // With glassPass set, renderRecursively hides every non-glass bone, so only window
                // bones are redrawn, untinted and fully opaque in colour.
                owner.reRender(bakedModel, poseStack, bufferSource, animatable, glass, bufferSource.m_6299_(glass),
                        partialTick, packedLight, packedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);
            } finally {
                owner.glassPass = false;
            }
        }
    }
}
