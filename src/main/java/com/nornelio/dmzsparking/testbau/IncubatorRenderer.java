/*
 * Draws the contents of an incubator capsule block entity. The model comes from a JSON resource
 * that is read once. Each block position gets a look derived from a hash of the position, which is
 * then cached on the entity. Each render call does the following in order: it asks the shader
 * loader for a pass plan, turns the pose to the block's facing, recursively draws the part tree as
 * textured boxes, and captures the head pose and the mask point while doing so. It then draws hair
 * from cached meshes, the tube rods to the mask, and the glass glow quads. The static fields
 * lightNow, cutting and shaderDraws are set at the start of each render call and read by the
 * drawing helpers, so those helpers are only valid inside that call.
 */
package com.nornelio.dmzsparking.testbau;

import com.dragonminez.client.render.hair.HairEntityState;
import com.dragonminez.client.render.hair.HairMeshBuilder;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairPresets;
import com.dragonminez.common.hair.HairStyleSlot;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.Reader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the child inside an incubator capsule from kapsel.json: the body parts, hair built from a DMZ
 * preset, the breathing tube and the glow of the glass. The home incubator uses the same model, lifted
 * by the value from haus.json.
 */
public class IncubatorRenderer implements BlockEntityRenderer<IncubatorBlockEntity> {

    /**
     * Read lazily by model(). A failure sets failed, so the file is never read again in that
     * session.
     */
    private static final ResourceLocation DATA =
            new ResourceLocation("dmzsparking", "incubator/kapsel.json");
    /**
     * Read only after DATA has loaded. It supplies Model.homeLift.
     */
    private static final ResourceLocation HOME_DATA =
            new ResourceLocation("dmzsparking", "incubator/haus.json");
    /** DMZ's hair texture, used for the hair strands. */
    private static final ResourceLocation DMZ_HAIR =
            new ResourceLocation("dragonminez", "textures/entity/races/hair.png");
    /**
     * Render type for hair strands. It is also one of the fixed buffers that Batch creates.
     */
    private static final RenderType HAIR_TYPE = RenderType.m_110458_(DMZ_HAIR);
    /**
     * Indexed by the capsule's COLOUR property. The name found at that index is the key into
     * Model.tints. The array length also sizes Model.glowColours, which has two slots per colour.
     */
    private static final String[] COLOURS = {"yellow", "red", "lime", "light_blue", "magenta", "orange", "purple"};

    /**
     * Passed as both colour arguments when HairCache.build asks the DMZ mesh builder for vertices.
     */
    private static final int HAIR_RGB = 0x1C1A22;
    /** Render distance in blocks. */
    private static final int VIEW_DISTANCE = 96;

    /** Full brightness. */
    private static final int LIGHT = 0xF000F0;
    /** Light of the capsule being drawn, set once per render call. */
    private static int lightNow = LIGHT;

    /**
     * Given in block pixels, because render scales the pose by 1/16. The rod starts at the
     * horizontal centre (8, 8) at a height of 11.
     */
    private static final Vector3f TUBE_START = new Vector3f(8F, 11F, 8F);
    /** Point on the mask where the tube attaches, in the mask part's frame. */
    private static final Vector3f MASK_POINT = new Vector3f(0F, 0.3F, 1F);

    /** The glass glow is shrunk by this factor around the glass centre. */
    private static final float GLOW_SCALE = 0.9F;
    /** Glow strength of the far side of the glass. */
    private static final float GLOW_FAR = 0.5F;
    /** Glow strength of the near side of the glass. */
    private static final float GLOW_NEAR = 0.12F;

    /**
     * Loaded once by model(). It stays null after a failure.
     */
    private static Model model;
    /**
     * Set once reading kapsel.json fails, so model() stops retrying and every later render returns
     * early.
     */
    private static boolean failed;
    /**
     * Null until the first drawHair call, which checks once whether the scalp texture exists.
     */
    private static Boolean scalpPresent;
    /** Whether faces turned away from the eye are skipped in the current pass. */
    private static boolean cutting;
    /** Whether a shader pack draws the current pass, picks the glow colours. */
    private static boolean shaderDraws;

    /**
     * The supplier installed here reports the id of the current client level's dimension, or null
     * when no level is loaded.
     */
    public IncubatorRenderer(BlockEntityRendererProvider.Context context) {
        IncubatorLight.clientDimension = () -> {
            ClientLevel cl = Minecraft.m_91087_().f_91073_;
            return cl == null ? null : cl.m_46472_().m_135782_().toString();
        };
    }

    /**
     * The maximum distance in blocks at which capsules are drawn.
     */
    @Override
    public int m_142163_() {
        return VIEW_DISTANCE;
    }

    @Override
    public void m_6922_(IncubatorBlockEntity entity, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        // Without a model, nothing in this renderer is drawn for the capsule.
        Model m = model();
        if (m == null) {
            return;
        }
        // The plan is worked out anew on every call, because the shader state can differ between
        // passes. The three statics set next steer drawBox, HairCache.draw and glowColour for the
        // rest of this call.
        IncubatorPasses.Plan plan = passPlan();
        cutting = plan.cutBackFaces();
        shaderDraws = plan.shaderGlow();
        // The capsule's packed light is kept for vertex() and HairCache.draw. Glow vertices ignore
        // it and use full brightness.
        lightNow = light;
        // The shared Batch buffers are used only when the plan allows its own buffers and
        // Batch.draw ran within the last 250 ms. Otherwise vertices go to the caller's buffers.
        MultiBufferSource out = plan.ownBuffers() && Batch.running() ? Batch.source(m) : buffers;
        BlockState state = entity.m_58900_();
        // A block state without the COLOUR property counts as the home incubator. While homeLift
        // is still negative, meaning haus.json was not read, the home incubator draws nothing
        // here.
        boolean home = !state.m_61138_(TestbauBlocks.Capsule.COLOUR);
        if (home && m.homeLift < 0F) {
            return;
        }
        // The home incubator uses colour 0. That fixes its glow tint, its glowColours slots and
        // which only_colour parts it shows.
        int colour = home ? 0 : state.m_61143_(TestbauBlocks.Capsule.COLOUR);
        int variant = state.m_61143_(TestbauBlocks.Capsule.VARIANT);
        // The look is stored on the entity, so it is derived from the position hash only once. The
        // same Kept object also carries the far-hair choice from frame to frame.
        Kept kept = entity.look instanceof Kept k ? k : null;
        if (kept == null) {
            kept = new Kept(Look.of(entity.m_58899_().m_121878_(), m.variation));
            entity.look = kept;
        }
        Look look = kept.look;
        BlockPos at = entity.m_58899_();
        String dimension = entity.m_58904_() == null ? null
                : entity.m_58904_().m_46472_().m_135782_().toString();
        // Only the OFF detail level stops drawing here. Every other level draws the same way in
        // this method.
        if (IncubatorSelection.detail(IncubatorSelection.everyFull, home, colour,
                dimension, at.m_123341_(), at.m_123342_(), at.m_123343_())
                == IncubatorSelection.Detail.OFF) {
            return;
        }
        // Time is in seconds: game ticks modulo 240000, plus the partial tick, divided by 20. For
        // example, tick 240010 with partial 0.5 gives 10.5 / 20 = 0.525 s. A missing level gives
        // 0.
        double time = entity.m_58904_() == null ? 0 : (entity.m_58904_().m_46467_() % 240000L + partialTick) / 20D;
        // The lift is the vertical bob in pixels. For example, with bobPx 0.5, bobSeconds 4, time
        // 1 and phase 0 the result is 0.5 · sin(π/2) = 0.5. The per-position phase keeps
        // neighbouring capsules out of step.
        float lift = (float) (m.variation.bobPx
                * Math.sin(2 * Math.PI * (time / m.variation.bobSeconds + look.phase)));

        // The outer transform scales to pixel units and rotates about the block centre (8, 8) by
        // the negative facing angle. The home lift is applied after that. Everything up to the
        // final pop is drawn in this frame.
        pose.m_85836_();
        pose.m_85841_(1F / 16F, 1F / 16F, 1F / 16F);
        pose.m_252880_(8F, 0F, 8F);
        pose.m_252781_(Axis.f_252436_.m_252977_(-state.m_61143_(TestbauBlocks.Capsule.FACING).m_122435_()));
        pose.m_252880_(-8F, 0F, -8F);
        if (home) {
            pose.m_252880_(0F, m.homeLift, 0F);
        }

        // Carries the per-capsule values down the part tree. drawPart fills in head, headPart and
        // mask while it walks the tree.
        Child c = new Child(m, colour, variant, look, out);
        // The bob applies only to the child. The same lift goes into the local matrix, so the mask
        // point that drawPart records already includes it.
        pose.m_85836_();
        pose.m_252880_(0F, lift, 0F);
        drawPart(m.child, c, pose, new Matrix4f().translation(0F, lift, 0F));
        pose.m_85849_();
        // Hair is drawn after the child's pop, using the head pose copied in drawPart. That copy
        // already holds the bob and every parent bone's transform.
        if (c.head != null) {
            drawHair(c.headPart, c, c.head, plan.hairStrands(), kept, at);
        }
        // The mask point is in the outer frame, which is why the tube is drawn with the outer
        // pose.
        if (c.mask != null) {
            drawTube(pose, out.m_6299_(m.tubeType), c.mask, m.tubeWidth);
        }
        // The glow is drawn last, in the outer frame, so it sits around the child and tube and
        // does not bob.
        if (plan.glow()) {
            drawGlow(m, colour, pose, out.m_6299_(m.glowType));
        }
        // This pop matches the outer push made before the facing rotation.
        pose.m_85849_();
    }

    /** State of the shader loader's API, looked up once per session. */
    private static IncubatorPasses.Loader loader = IncubatorPasses.Loader.ABSENT;
    /**
     * Passed to IncubatorHair.enterDistance as the pixel limit for switching to the merged hair
     * mesh.
     */
    static final double FAR_LIMIT_PX = 2.0;
    /**
     * Passed to IncubatorHair.far as the band around the switching distance.
     */
    static final double FAR_BAND = 2.0;
    private static Method shaderInUse;
    private static Method shadowPass;
    private static Object shaderApi;
    /**
     * Set on the first passPlan call, so the reflective lookup runs only once per session.
     */
    private static boolean shaderApiLooked;

    /**
     * Asks the Iris API by reflection whether a shader pack is in use and whether the shadow pass is
     * drawn, and turns the answers into the pass plan. A loader that cannot be asked counts as unreadable.
     */
    private static IncubatorPasses.Plan passPlan() {
        // The two class names are tried in order, and the first one found is used. A missing class
        // moves on to the next name. Any other error while loading marks the loader unreadable and
        // stops the search. If neither class exists, the loader stays ABSENT.
        if (!shaderApiLooked) {
            shaderApiLooked = true;
            for (String name : new String[]{"net.irisshaders.iris.api.v0.IrisApi",
                    "net.coderbot.iris.api.v0.IrisApi"}) {
                Class<?> api;
                try {
                    api = Class.forName(name);
                } catch (ClassNotFoundException e) {
                    continue;
                } catch (Throwable t) {
                    // Present but defective, the same verdict as a loader that does not answer.
                    loader = IncubatorPasses.Loader.UNREADABLE;
                    DMZSparking.LOGGER.info(
                            "Incubator: the shader loader's API could not be loaded, capsules are drawn uncut: {}",
                            t.toString());
                    break;
                }
                try {
                    // getInstance is static, so it is invoked with a null receiver.
                    // isShaderPackInUse is required. Without it the loader counts as unreadable.
                    shaderApi = api.getMethod("getInstance").invoke(null);
                    shaderInUse = api.getMethod("isShaderPackInUse");
                    loader = IncubatorPasses.Loader.PRESENT;
                } catch (Throwable t) {
                    loader = IncubatorPasses.Loader.UNREADABLE;
                    DMZSparking.LOGGER.info(
                            "Incubator: the shader loader's API could not be asked, capsules are drawn uncut: {}",
                            t.toString());
                    break;
                }
                // The shadow-pass query is optional. If it is missing, shadowPass stays null and
                // the shadow state is reported as unknown.
                try {
                    shadowPass = api.getMethod("isRenderingShadowPass");
                } catch (Throwable t) {
                    shadowPass = null;
                }
                break;
            }
        }
        // Null means unknown, and IncubatorPasses.plan gets these values as they are.
        Boolean inUse = null;
        Boolean shadow = null;
        if (loader == IncubatorPasses.Loader.PRESENT) {
            // A failing answer marks the loader unreadable for the rest of the session.
            try {
                inUse = (Boolean) shaderInUse.invoke(shaderApi);
            } catch (Throwable t) {
                loader = IncubatorPasses.Loader.UNREADABLE;
                DMZSparking.LOGGER.info(
                        "Incubator: the shader loader's API stopped answering, capsules are drawn uncut: {}",
                        t.toString());
            }
            // With no shader pack in use there is no shadow pass, so shadow is known to be false
            // without asking.
            if (Boolean.FALSE.equals(inUse)) {
                shadow = false;
            } else if (inUse != null && shadowPass != null) {
                try {
                    shadow = (Boolean) shadowPass.invoke(shaderApi);
                } catch (Throwable t) {
                    shadowPass = null;
                }
            }
        } else if (loader == IncubatorPasses.Loader.ABSENT) {
            // Shadow passes exist only under shaders.
            shadow = false;
        }
        return IncubatorPasses.plan(loader, inUse, shadow);
    }

    /** Position of the eye in the current pose's frame. */
    private static Vector3f eye(PoseStack pose) {
        // The pose matrix is inverted and the origin is mapped back through it, which takes the
        // origin of the pose's target space as the eye. For an affine matrix, invertAffine is
        // enough.
        return new Matrix4f(pose.m_85850_().m_252922_()).invertAffine().transformPosition(new Vector3f());
    }

    /** Whether the eye lies in front of the plane through the point with the given normal. */
    private static boolean towards(Vector3f eye, float px, float py, float pz,
                                   float nx, float ny, float nz) {
        // Takes the sign of the dot product of (eye − point) with the normal. For example, eye
        // (0,0,5), point (0,0,0) and normal (0,0,1) give 5 > 0, so true. An eye exactly on the
        // plane gives false.
        return (eye.x - px) * nx + (eye.y - py) * ny + (eye.z - pz) * nz > 0F;
    }

    /** What is set up once per capsule and passed down the part tree. */
    private static final class Child {
        final Model m;
        final int colour;
        final int variant;
        final Look look;
        final MultiBufferSource buffers;
        /**
         * Stays null until a part named mask is drawn. After that it holds the mask point in the
         * outer render frame.
         */
        Vector3f mask;
        /**
         * A copy of the head's pose. It is null while no part named head was reached, and then
         * drawHair is skipped.
         */
        PoseStack head;
        Part headPart;

        Child(Model m, int colour, int variant, Look look, MultiBufferSource buffers) {
            this.m = m;
            this.colour = colour;
            this.variant = variant;
            this.look = look;
            this.buffers = buffers;
        }
    }

    /**
     * onlyColour −1 shows a part for every colour. A skipped part also skips its whole subtree.
     */
    private static void drawPart(Part part, Child c, PoseStack pose, Matrix4f local) {
        if (part.onlyColour >= 0 && part.onlyColour != c.colour) {
            return;
        }
        // The look's extra turns are added to the part's rest rotation. The array is indexed x, y,
        // z, in degrees, which is what the Axis calls take. The matrix below converts the same
        // angles with toRadians.
        float[] add = c.look.turns.getOrDefault(part.name, ZERO);
        float rx = part.rot[0] + add[0];
        float ry = part.rot[1] + add[1];
        float rz = part.rot[2] + add[2];
        // Rotations are applied in the order z, y, x.
        pose.m_85836_();
        pose.m_252880_(part.pivot[0], part.pivot[1], part.pivot[2]);
        pose.m_252781_(Axis.f_252403_.m_252977_(rz));
        pose.m_252781_(Axis.f_252436_.m_252977_(ry));
        pose.m_252781_(Axis.f_252529_.m_252977_(rx));
        // The same transform in the block's frame, to find where the mask ends up.
        Matrix4f here = new Matrix4f(local)
                .translate(part.pivot[0], part.pivot[1], part.pivot[2])
                .rotateZ((float) Math.toRadians(rz))
                .rotateY((float) Math.toRadians(ry))
                .rotateX((float) Math.toRadians(rx));
        // The mask is drawn untinted. All other parts use the look's skin colour.
        int[] tint = "mask".equals(part.name) ? WHITE : c.look.skin;
        VertexConsumer body = c.buffers.m_6299_(c.m.childType);
        // The eye is found once per part, after its transform, and used to cull all of its cubes.
        Vector3f e = eye(pose);
        for (Cube cube : part.cubes) {
            // Texel sizes are null, so drawBox derives them from the cube size.
            drawBox(pose, body, e, cube.origin, cube.size, cube.uv, null, c.m.textureSize, tint);
        }
        if ("mask".equals(part.name)) {
            // here holds every bone transform plus the bob, without the outer scale and facing.
            // The result is therefore in the outer frame that render draws the tube in.
            c.mask = here.transformPosition(new Vector3f(MASK_POINT));
        }
        if ("head".equals(part.name)) {
            // A copy of the head's pose, the hair is drawn after the stack has been popped.
            PoseStack head = new PoseStack();
            // Both the position matrix and the normal matrix are copied, because the pose stack's
            // entry is reused after the pop.
            head.m_85850_().m_252922_().set(pose.m_85850_().m_252922_());
            head.m_85850_().m_252943_().set(pose.m_85850_().m_252943_());
            c.head = head;
            c.headPart = part;
        }
        // Children get this part's block-frame matrix as their local, so the matrices chain down
        // the tree the same way the pose does.
        for (Part ch : part.children) {
            drawPart(ch, c, pose, here);
        }
        pose.m_85849_();
    }

    private static void drawHair(Part head, Child c, PoseStack pose, boolean strands, Kept kept, BlockPos at) {
        // With no hair specs, neither the scalp nor the strands are drawn.
        if (c.m.hair.isEmpty()) {
            return;
        }
        // The first cube of the head counts as the skull, so the head part needs at least one
        // cube.
        Cube skull = head.cubes.get(0);
        if (scalpPresent == null) {
            scalpPresent = Minecraft.m_91087_().m_91098_().m_213713_(c.m.hairBase).isPresent();
        }
        if (scalpPresent) {
            // Slightly larger than the skull, so the scalp lies over the head.
            float g = 0.15F;
            drawBox(pose, c.buffers.m_6299_(c.m.scalpType), eye(pose),
                    new float[]{skull.origin[0] - g, skull.origin[1] - g, skull.origin[2] - g},
                    new float[]{skull.size[0] + 2 * g, skull.size[1] + 2 * g, skull.size[2] + 2 * g},
                    new int[]{0, 0}, new int[]{8, 8, 8}, 64, RGB_HAIR);
        }
        // When the plan drops hair strands, only the scalp is drawn.
        if (!strands) {
            return;
        }
        // The variant picks a spec modulo the count. For example, variant 5 with 2 specs uses
        // index 1.
        HairSpec hair = c.m.hair.get(c.variant % c.m.hair.size());
        HairCache.Entry entry = HairCache.entry(hair, skull);
        if (entry == null) {
            return;
        }
        // IncubatorHair.far gets the previous choice, the camera distance (NaN without a camera)
        // and a threshold. The threshold comes from the far mesh's error in blocks, the pixels per
        // block and FAR_LIMIT_PX. Storing the result in kept lets the next frame start from this
        // choice.
        kept.far = IncubatorHair.far(kept.far, cameraDistance(at),
                IncubatorHair.enterDistance(entry.errorBlocks(), pxPerBlockAtOne(), FAR_LIMIT_PX),
                FAR_BAND);
        pose.m_85836_();
        // Together, the shift of −0.2 z, the half turn about y and the scale of scale·16 set the
        // frame the mesh is drawn in. HairCache.entry mirrors the skull box with this same
        // transform to find hidden quads.
        pose.m_252880_(0F, 0F, -0.2F);
        pose.m_252781_(Axis.f_252436_.m_252977_(180F));
        pose.m_85841_(hair.scale * 16F, hair.scale * 16F, hair.scale * 16F);
        HairCache.draw(entry, kept.far, pose, c.buffers);
        pose.m_85849_();
    }

    /** Distance from the block centre to the camera, NaN when no camera is ready. */
    private static double cameraDistance(BlockPos at) {
        Camera camera = Minecraft.m_91087_().f_91063_.m_109153_();
        if (camera == null || !camera.m_90593_()) {
            return Double.NaN;
        }
        Vec3 eye = camera.m_90583_();
        // The offsets 0.5, 1.2 and 0.5 measure from a point above the block's horizontal centre,
        // not from its minimum corner.
        double dx = at.m_123341_() + 0.5 - eye.f_82479_;
        double dy = at.m_123342_() + 1.2 - eye.f_82480_;
        double dz = at.m_123343_() + 0.5 - eye.f_82481_;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** How many pixels one block covers at distance one with the current FOV, 0 when unknown. */
    private static double pxPerBlockAtOne() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91268_() == null || mc.f_91066_ == null) {
            return 0;
        }
        // The FOV option is multiplied by the player's FOV modifier, or by 1 without a player. The
        // range check also rejects NaN.
        double fov = mc.f_91066_.m_231837_().m_231551_()
                * (mc.f_91074_ != null ? mc.f_91074_.m_108565_() : 1F);
        if (!(fov > 0 && fov < 180)) {
            return 0;
        }
        // This is the window height divided by 2·tan(fov/2). For example, a height of 1080 with a
        // FOV of 90° gives 1080 / 2 = 540 px per block at distance one.
        return mc.m_91268_().m_85442_() / (2 * Math.tan(Math.toRadians(fov) / 2));
    }

    /** What is kept per capsule: its look and whether the far hair is drawn. */
    private static final class Kept {
        final Look look;
        /**
         * The far-hair choice from the last frame, read back by IncubatorHair.far for its band.
         */
        boolean far;

        Kept(Look look) {
            this.look = look;
        }
    }

    /**
     * The default when a part has no extra turns.
     */
    private static final float[] ZERO = {0F, 0F, 0F};
    /**
     * Untinted colour for the mask, the tube and glow colours missing from tints.
     */
    private static final int[] WHITE = {255, 255, 255};
    /**
     * Tint channels for the scalp box.
     */
    private static final int[] RGB_HAIR = {28, 26, 34};

    /** Floats per glass quad in the glow array. */
    private static final int GLOW_STRIDE = 20;

    /**
     * Draws a cube with the usual box UV layout. While cutting, faces turned away from the eye are
     * skipped.
     */
    private static void drawBox(PoseStack pose, VertexConsumer out, Vector3f e,
                                float[] origin, float[] size, int[] uv, int[] texels, int sheet, int[] tint) {
        float x = origin[0], y = origin[1], z = origin[2];
        float w = size[0], h = size[1], d = size[2];
        // Texel sizes default to the cube size rounded up. For example, a cube of 4 × 7.5 × 2 uses
        // 4, 8 and 2 texels.
        int tw = texels != null ? texels[0] : (int) Math.ceil(w);
        int th = texels != null ? texels[1] : (int) Math.ceil(h);
        int td = texels != null ? texels[2] : (int) Math.ceil(d);
        int u = uv[0], v = uv[1];
        // Each test keeps a face only when the eye is on its outer side of the box's plane. The
        // faces are +z, −z, −x, +x, +y and −y, in that order. The UV offsets follow the usual box
        // layout: top and bottom in the first row, and the four sides in the row td texels below.
        if (!cutting || e.z > z + d) {
            face(pose, out, x, y + h, z + d, w, 0, 0, 0, -h, 0, u + td, v + td, tw, th, sheet, tint);
        }
        if (!cutting || e.z < z) {
            face(pose, out, x + w, y + h, z, -w, 0, 0, 0, -h, 0, u + 2 * td + tw, v + td, tw, th, sheet, tint);
        }
        if (!cutting || e.x < x) {
            face(pose, out, x, y + h, z, 0, 0, d, 0, -h, 0, u, v + td, td, th, sheet, tint);
        }
        if (!cutting || e.x > x + w) {
            face(pose, out, x + w, y + h, z + d, 0, 0, -d, 0, -h, 0, u + td + tw, v + td, td, th, sheet, tint);
        }
        if (!cutting || e.y > y + h) {
            face(pose, out, x, y + h, z, w, 0, 0, 0, 0, d, u + td, v, tw, td, sheet, tint);
        }
        if (!cutting || e.y < y) {
            face(pose, out, x, y, z + d, w, 0, 0, 0, 0, -d, u + td + tw, v, tw, td, sheet, tint);
        }
    }

    private static void face(PoseStack pose, VertexConsumer out, float x, float y, float z,
                             float ux, float uy, float uz, float vx, float vy, float vz,
                             int tu, int tv, int tw, int th, int size, int[] tint) {
        // Texel coordinates are divided by the sheet size. For example, tu 8 with tw 8 on a 64
        // sheet spans u from 0.125 to 0.25.
        float u0 = (float) tu / size;
        float v0 = (float) tv / size;
        float u1 = (float) (tu + tw) / size;
        float v1 = (float) (tv + th) / size;
        // The normal is the cross product of the two edge vectors, taken u then v, in the local
        // frame. ecke then turns it with the normal matrix.
        Vector3f n = new Vector3f(ux, uy, uz).cross(vx, vy, vz).normalize();
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f nm = pose.m_85850_().m_252943_();
        vertex(out, m, nm, x, y, z, u0, v0, n, tint);
        vertex(out, m, nm, x + ux, y + uy, z + uz, u1, v0, n, tint);
        vertex(out, m, nm, x + ux + vx, y + uy + vy, z + uz + vz, u1, v1, n, tint);
        vertex(out, m, nm, x + vx, y + vy, z + vz, u0, v1, n, tint);
    }

    private static void vertex(VertexConsumer out, Matrix4f m, Matrix3f nm, float x, float y, float z,
                               float u, float v, Vector3f n, int[] tint) {
        // Colour channels are scaled from 0–255 to 0–1. The light comes from lightNow, which
        // render sets.
        ecke(out, m, nm, x, y, z, tint[0] / 255F, tint[1] / 255F, tint[2] / 255F, 1F, u, v, lightNow, n.x, n.y, n.z);
    }

    private static void ecke(VertexConsumer out, Matrix4f m, Matrix3f nm, float x, float y, float z,
                             float r, float g, float b, float a, float u, float v,
                             int light, float nx, float ny, float nz) {
        // The position is multiplied by the column-major matrix by hand, including the translation
        // column. The normal goes through the 3 × 3 normal matrix without being normalised again.
        // Overlay is always the default value.
        out.m_5954_(m.m00() * x + m.m10() * y + m.m20() * z + m.m30(),
                m.m01() * x + m.m11() * y + m.m21() * z + m.m31(),
                m.m02() * x + m.m12() * y + m.m22() * z + m.m32(),
                r, g, b, a, u, v, OverlayTexture.f_118083_, light,
                nm.m00() * nx + nm.m10() * ny + nm.m20() * nz,
                nm.m01() * nx + nm.m11() * ny + nm.m21() * nz,
                nm.m02() * nx + nm.m12() * ny + nm.m22() * nz);
    }

    /**
     * The tube runs from TUBE_START to a bend above and in front of the mask, and from there to the
     * mask, as two straight rods.
     */
    private static void drawTube(PoseStack pose, VertexConsumer out, Vector3f end, float width) {
        // The bend sits on the centre line x = 8, one pixel below the mask end but no higher than
        // 12.4, and one pixel further along z. For example, an end at (8, 14, 10) gives a bend at
        // (8, 12.4, 11).
        Vector3f mid = new Vector3f(8F, Math.min(end.y - 1F, 12.4F), end.z + 1F);
        drawRod(pose, out, TUBE_START, mid, width);
        drawRod(pose, out, mid, end, width);
    }

    private static void drawRod(PoseStack pose, VertexConsumer out, Vector3f a, Vector3f b, float width) {
        // The rod is a square tube of half-width r around the segment from a to b.
        float r = width / 2;
        Vector3f axis = new Vector3f(b).sub(a);
        // A perpendicular from a reference axis that is not nearly parallel to the rod.
        Vector3f across = Math.abs(axis.z) < 0.9F * axis.length()
                ? new Vector3f(axis).cross(0, 0, 1) : new Vector3f(axis).cross(1, 0, 0);
        // Both side vectors are perpendicular to the axis and to each other, with length r.
        // Together with their negatives they form the four corners of the cross-section.
        across.normalize(r);
        Vector3f across2 = new Vector3f(axis).cross(across).normalize(r);
        Vector3f[] ring = {
                across,
                across2,
                new Vector3f(across).negate(),
                new Vector3f(across2).negate()
        };
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f nm = pose.m_85850_().m_252943_();
        for (int i = 0; i < 4; i++) {
            Vector3f q1 = ring[i];
            Vector3f q2 = ring[(i + 1) % 4];
            // Each side's normal points through the middle of its two corners. Each side takes a
            // quarter of the texture width, and v runs from 1 at a to 0 at b.
            Vector3f n = new Vector3f(q1).add(q2).normalize();
            float u0 = i / 4F;
            float u1 = (i + 1) / 4F;
            vertex(out, m, nm, a.x + q1.x, a.y + q1.y, a.z + q1.z, u0, 1, n, WHITE);
            vertex(out, m, nm, b.x + q1.x, b.y + q1.y, b.z + q1.z, u0, 0, n, WHITE);
            vertex(out, m, nm, b.x + q2.x, b.y + q2.y, b.z + q2.z, u1, 0, n, WHITE);
            vertex(out, m, nm, a.x + q2.x, a.y + q2.y, a.z + q2.z, u1, 1, n, WHITE);
        }
    }

    /**
     * Draws the glass glow. Quads facing the eye use the near colours, the others are flipped and use
     * the far colours.
     */
    private static void drawGlow(Model m, int colour, PoseStack pose, VertexConsumer out) {
        // The tint is looked up by the colour name and falls back to white.
        int[] tint = m.tints.getOrDefault(COLOURS[colour], WHITE);
        Matrix4f pm = pose.m_85850_().m_252922_();
        Matrix3f nm = pose.m_85850_().m_252943_();
        Vector3f e = eye(pose);
        float[] g = m.glow;
        float[] k = glowColours(m, colour, tint);
        Vector3f n = new Vector3f();
        // o steps through the glass quads and c through the matching twelve colour floats. Corners
        // 0 and 3 lie on the lower ring and take the lower colour. Corners 1 and 2 take the upper
        // colour.
        for (int o = 0, c = 0; o < g.length; o += GLOW_STRIDE, c += 12) {
            n.set(g[o + 15], g[o + 16], g[o + 17]);
            boolean near = towards(e, g[o + 12], g[o + 13], g[o + 14], n.x, n.y, n.z);
            if (near) {
                glowVertex(out, pm, nm, g[o], g[o + 1], g[o + 2], n, k, c);
                glowVertex(out, pm, nm, g[o + 3], g[o + 4], g[o + 5], n, k, c + 3);
                glowVertex(out, pm, nm, g[o + 6], g[o + 7], g[o + 8], n, k, c + 3);
                glowVertex(out, pm, nm, g[o + 9], g[o + 10], g[o + 11], n, k, c);
            } else {
                // For the far side, the normal is flipped and the corners are emitted in reverse
                // order, so the quad's back is drawn with the far colours.
                n.negate();
                glowVertex(out, pm, nm, g[o + 9], g[o + 10], g[o + 11], n, k, c + 6);
                glowVertex(out, pm, nm, g[o + 6], g[o + 7], g[o + 8], n, k, c + 9);
                glowVertex(out, pm, nm, g[o + 3], g[o + 4], g[o + 5], n, k, c + 9);
                glowVertex(out, pm, nm, g[o], g[o + 1], g[o + 2], n, k, c + 6);
            }
        }
    }

    /**
     * The glow colours of every glass quad for one capsule colour, twelve floats per quad: near lower,
     * near upper, far lower, far upper. Built lazily and kept per colour and per shader state.
     */
    private static float[] glowColours(Model m, int colour, int[] tint) {
        // Two slots per colour, plain and shader. For example, colour 3 while a shader draws uses
        // slot 7.
        int slot = colour * 2 + (shaderDraws ? 1 : 0);
        float[] k = m.glowColours[slot];
        if (k == null) {
            float[] g = m.glow;
            // Twelve floats for each stride of twenty glass floats.
            k = new float[g.length / GLOW_STRIDE * 12];
            for (int o = 0, c = 0; o < g.length; o += GLOW_STRIDE, c += 12) {
                float f1 = g[o + 18];
                float f2 = g[o + 19];
                glowColour(tint, GLOW_NEAR * f1, k, c);
                glowColour(tint, GLOW_NEAR * f2, k, c + 3);
                glowColour(tint, GLOW_FAR * f1, k, c + 6);
                glowColour(tint, GLOW_FAR * f2, k, c + 9);
            }
            // The cache lives on the Model, so it lasts as long as that loaded model does.
            m.glowColours[slot] = k;
        }
        return k;
    }

    /**
     * Builds the glass quads between consecutive rings, each ring given as height and radius. Per quad:
     * four corners, a centre point, the normal and the fade factors of the lower and upper edge.
     */
    private static float[] glowQuads(int sides, float[][] rings) {
        // The heights of the first and last rings bound the glass. Their midpoint is the centre
        // the quads are shrunk towards.
        float yLow = rings[0][0], yHigh = rings[rings.length - 1][0];
        float yMid = (yLow + yHigh) / 2F;
        float[] out = new float[(rings.length - 1) * sides * GLOW_STRIDE];
        int o = 0;
        for (int k = 0; k + 1 < rings.length; k++) {
            // Shrunk around the middle height of the glass.
            float y1 = yMid + (rings[k][0] - yMid) * GLOW_SCALE, r1 = rings[k][1] * GLOW_SCALE;
            float y2 = yMid + (rings[k + 1][0] - yMid) * GLOW_SCALE, r2 = rings[k + 1][1] * GLOW_SCALE;
            // Fades by up to 70% towards the top.
            float f1 = 1F - 0.7F * (y1 - yLow) / (yHigh - yLow);
            float f2 = 1F - 0.7F * (y2 - yLow) / (yHigh - yLow);
            for (int i = 0; i < sides; i++) {
                // Corners are placed at half-side offsets, and the quad's centre angle is (i + 1)
                // of sides. The normal tilts by (r1 − r2) over the height. A floor of 0.01 on the
                // height keeps a flat ring from dividing by zero.
                double a1 = 2 * Math.PI * (i + 0.5) / sides;
                double a2 = 2 * Math.PI * (i + 1.5) / sides;
                double mid = 2 * Math.PI * (i + 1) / sides;
                float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
                float c2 = (float) Math.cos(a2), s2 = (float) Math.sin(a2);
                Vector3f n = new Vector3f((float) Math.cos(mid), (r1 - r2) / Math.max(0.01F, y2 - y1),
                        (float) Math.sin(mid)).normalize();
                float rm = (r1 + r2) / 2F;
                // The corner order is lower, upper, upper, lower, all centred on (8, 8) in block
                // pixels. drawGlow relies on this order for its colours.
                float[] q = {
                        8F + r1 * c1, y1, 8F + r1 * s1, 8F + r2 * c1, y2, 8F + r2 * s1,
                        8F + r2 * c2, y2, 8F + r2 * s2, 8F + r1 * c2, y1, 8F + r1 * s2,
                        8F + rm * (float) Math.cos(mid), (y1 + y2) / 2F, 8F + rm * (float) Math.sin(mid),
                        n.x, n.y, n.z, f1, f2
                };
                System.arraycopy(q, 0, out, o, GLOW_STRIDE);
                o += GLOW_STRIDE;
            }
        }
        return out;
    }

    /** Writes the tint scaled by the strength, adjusted for shaders when one draws. */
    private static void glowColour(int[] tint, float strength, float[] out, int o) {
        // For example, a tint of (255, 0, 0) at strength 0.12 · 0.965 gives r ≈ 0.116 and g = b =
        // 0, before any shader adjustment.
        float r = tint[0] * strength / 255F;
        float g = tint[1] * strength / 255F;
        float b = tint[2] * strength / 255F;
        if (shaderDraws) {
            r = shaderGlow(r);
            g = shaderGlow(g);
            b = shaderGlow(b);
        }
        out[o] = r;
        out[o + 1] = g;
        out[o + 2] = b;
    }

    private static void glowVertex(VertexConsumer out, Matrix4f pm, Matrix3f nm, float x, float y, float z,
                                   Vector3f n, float[] colours, int c) {
        // The UV stays fixed at the texture centre, and the light is always full brightness,
        // whatever the capsule's own light is.
        ecke(out, pm, nm, x, y, z, colours[c], colours[c + 1], colours[c + 2], 1F,
                0.5F, 0.5F, 0xF000F0, n.x, n.y, n.z);
    }

    // Glow colour channel as used while a shader pack draws.
    private static float shaderGlow(float c) {
        return GlowMath.shaderGlow(c);
    }

    /**
     * The look of one child, derived from the block position: skin colour, extra bone turns from the
     * variation ranges and the phase of the bobbing. Turns aimed at the same bone add up.
     */
    private record Look(int[] skin, Map<String, float[]> turns, double phase) {
        static Look of(long position, Variation v) {
            // Two mixed longs drive the whole look. first picks the skin and the first seven
            // ranges, and second picks later ranges and the phase.
            long first = mix(position);
            long second = mix(position ^ 0x5DEECE66DL);
            // floorMod keeps the index in range for a negative hash.
            int[] skin = v.skins.get((int) Math.floorMod(first, (long) v.skins.size()));
            Map<String, float[]> turns = new HashMap<>();
            int k = 0;
            for (var e : v.ranges.entrySet()) {
                // Ranges are taken in JSON order. Range k < 7 uses byte k + 1 of first, and later
                // ranges use bytes of second starting at byte 0. Each range uses one byte, even
                // when its key has no target.
                long bits = k < 7 ? first >>> 8 * (k + 1) : second >>> 8 * (k - 7);
                float t = (bits & 0xFF) / 255F;
                // The byte maps linearly into [min, max]. For example, byte 128 over [−10, 10]
                // gives t ≈ 0.502 and a value of about 0.04.
                float value = e.getValue()[0] + (e.getValue()[1] - e.getValue()[0]) * t;
                String[] target = TARGETS.get(e.getKey());
                if (target != null) {
                    // The target's second element is an axis index, 0 to 2. Turns aimed at the
                    // same bone and axis add up.
                    turns.computeIfAbsent(target[0], n -> new float[3])[Integer.parseInt(target[1])] += value;
                }
                k++;
            }
            // The low 16 bits of second set the phase, a fraction in [0, 1).
            return new Look(skin, turns, (second & 0xFFFFL) / 65536D);
        }

        // 64-bit hash mix.
        private static long mix(long z) {
            z = (z ^ (z >>> 33)) * 0xff51afd7ed558ccdL;
            z = (z ^ (z >>> 33)) * 0xc4ceb9fe1a85ec53L;
            return z ^ (z >>> 33);
        }
    }

    // Variation range keys to bone name and rotation axis.
    private static final Map<String, String[]> TARGETS = Map.of(
            "body_x", new String[]{"body", "0"},
            "body_z", new String[]{"body", "2"},
            "head_yaw", new String[]{"head", "1"},
            "arm_r", new String[]{"arm_r", "0"},
            "arm_l", new String[]{"arm_l", "0"},
            "leg_r", new String[]{"leg_r", "0"},
            "leg_l", new String[]{"leg_l", "0"}
    );

    /**
     * Shared buffers for all capsules of a frame, drawn together by draw(). Counts as running while
     * draw() was called within the last 250 ms.
     */
    static final class Batch {
        /**
         * Built once, from the render types of the first model passed in. Each of the five render
         * types gets its own builder, and any other type shares the 256-byte fallback builder.
         */
        private static MultiBufferSource.BufferSource source;
        private static long lastDrawn;

        static boolean running() {
            // Running means draw() was called less than 250 ms ago.
            return System.nanoTime() - lastDrawn < 250_000_000L;
        }

        static MultiBufferSource source(Model m) {
            if (source == null) {
                Map<RenderType, BufferBuilder> fixed = new LinkedHashMap<>();
                for (RenderType type : new RenderType[]{
                        m.childType, m.scalpType, HAIR_TYPE, m.tubeType, m.glowType}) {
                    fixed.put(type, new BufferBuilder(type.m_110507_()));
                }
                source = MultiBufferSource.m_109900_(fixed, new BufferBuilder(256));
            }
            return source;
        }

        static void draw() {
            if (source != null) {
                // Flushes every buffer in the batch source, which draws all capsules collected
                // since the last flush. The time is recorded even when there is no source yet.
                source.m_109911_();
            }
            lastDrawn = System.nanoTime();
        }
    }

    /**
     * Hair meshes built from DMZ presets, once per preset and scale: the fine mesh and a merged one for
     * the far view, each with per-quad face points and the quads hidden inside the head.
     */
    private static final class HairCache {
        record Entry(float[] mesh, float[] faces, boolean[] hidden,
                     float[] farMesh, float[] farFaces, boolean[] farHidden,
                     double errorBlocks) {}

        /**
         * Keyed by HairSpec. Record equality means that the same preset and scale share one entry.
         */
        private static final Map<HairSpec, Entry> ENTRIES = new HashMap<>();
        /**
         * Set by the first failed build. From then on, no entries are built for the rest of the
         * session.
         */
        private static boolean broken;

        static Entry entry(HairSpec spec, Cube skull) {
            if (broken) return null;
            Entry e = ENTRIES.get(spec);
            if (e == null) {
                try {
                    List<Integer> starts = new ArrayList<>();
                    float[] mesh = build(spec.preset, starts);
                    // The skull box in the mesh's own unit, mirrored like the hair is drawn.
                    float k = spec.scale * 16F;
                    float x0 = skull.origin[0], y0 = skull.origin[1], z0 = skull.origin[2];
                    float x1 = x0 + skull.size[0], y1 = y0 + skull.size[1], z1 = z0 + skull.size[2];
                    // The skull box goes through the inverse of drawHair's transform: x and z are
                    // negated, with min and max swapped, z is shifted by 0.2, and everything is
                    // divided by k. For example, skull x from 4 to 12 at scale 0.5 gives k = 8 and
                    // x from −1.5 to −0.5.
                    float[] min = {-x1 / k, y0 / k, -(z1 + 0.2F) / k};
                    float[] max = {-x0 / k, y1 / k, -(z0 + 0.2F) / k};
                    IncubatorHair.Merged far = IncubatorHair.merge(mesh,
                            starts.stream().mapToInt(Integer::intValue).toArray());
                    e = new Entry(mesh, faces(mesh), IncubatorHair.hidden(mesh, min, max),
                            far.mesh(), faces(far.mesh()), IncubatorHair.hidden(far.mesh(), min, max),
                            far.maxError() * spec.scale);
                } catch (Throwable t) {
                    broken = true;
                    DMZSparking.LOGGER.warn(
                            "Incubator: DMZ's hair could not be built (preset {}), children stay bald: {}",
                            spec.preset, t.toString());
                    return null;
                }
                ENTRIES.put(spec, e);
            }
            return e;
        }

        static void draw(Entry entry, boolean far, PoseStack pose, MultiBufferSource buffers) {
            float[] mesh = far ? entry.farMesh : entry.mesh;
            float[] faces = far ? entry.farFaces : entry.faces;
            boolean[] hidden = far ? entry.farHidden : entry.hidden;
            VertexConsumer out = buffers.m_6299_(HAIR_TYPE);
            Matrix4f m = pose.m_85850_().m_252922_();
            Matrix3f nm = pose.m_85850_().m_252943_();
            Vector3f e = eye(pose);
            int quad = 4 * Recorder.STRIDE;
            // i steps through the mesh floats one quad at a time, and q indexes hidden and faces
            // for the same quad.
            for (int i = 0, q = 0; i < mesh.length; i += quad, q++) {
                // Quads inside the head, and while cutting quads turned away, are skipped.
                if (hidden[q]) {
                    continue;
                }
                int f = q * 6;
                if (!cutting || towards(e, faces[f], faces[f + 1], faces[f + 2],
                        faces[f + 3], faces[f + 4], faces[f + 5])) {
                    // Each corner's colour, UV and normal come from the recorded mesh. The light
                    // is the capsule's lightNow.
                    for (int v = i; v < i + quad; v += Recorder.STRIDE) {
                        ecke(out, m, nm, mesh[v], mesh[v + 1], mesh[v + 2], mesh[v + 3], mesh[v + 4], mesh[v + 5],
                                mesh[v + 6], mesh[v + 7], mesh[v + 8], lightNow, mesh[v + 9], mesh[v + 10], mesh[v + 11]);
                    }
                }
            }
        }

        /**
         * Point and normal per quad: the average of the four corners and the normal of the first corner.
         */
        private static float[] faces(float[] mesh) {
            int quad = 4 * Recorder.STRIDE;
            // Six floats per quad: the centre point and then the normal.
            float[] out = new float[mesh.length / quad * 6];
            for (int q = 0; q < out.length / 6; q++) {
                for (int c = 0; c < 4; c++) {
                    for (int a = 0; a < 3; a++) {
                        out[q * 6 + a] += mesh[q * quad + c * Recorder.STRIDE + a] / 4F;
                    }
                }
                for (int a = 0; a < 3; a++) {
                    // Offset 9 within the first corner is where Recorder stores the normal.
                    out[q * 6 + 3 + a] = mesh[q * quad + 9 + a];
                }
            }
            return out;
        }

        private static float[] build(int preset, List<Integer> starts) {
            CustomHair hair = HairPresets.get(preset, HairStyleSlot.BASE);
            HairEntityState state = new HairEntityState();
            // The poses are updated with the same hair as both arguments in the base slot. This
            // gives the static shape that the builder then emits.
            state.updatePoses(hair, hair, 0F, HairStyleSlot.BASE, HairStyleSlot.BASE);
            Recorder rec = new Recorder();
            // The callback notes the quad index where each strand starts.
            new HairMeshBuilder().emit(rec, new Matrix4f(), new Matrix3f(), state, false,
                    HAIR_RGB, HAIR_RGB, true, true, 0, OverlayTexture.f_118083_, 1F, false, null,
                    (face, index) -> {
                        starts.add(rec.vertices() / 4);
                        return false;
                    }, null);
            return rec.done();
        }
    }

    /** Records vertices into flat floats, twelve per corner: position, colour, uv, normal. */
    private static final class Recorder implements VertexConsumer {
        static final int STRIDE = 12;
        private final List<Float> data = new ArrayList<>();
        private final float[] v = new float[STRIDE];
        private boolean fixedColour;
        private final int[] fixed = new int[4];

        public VertexConsumer m_5483_(double x, double y, double z) {
            // A fixed colour, once set, overwrites the colour on every later vertex, because the
            // position call comes first.
            v[0] = (float) x;
            v[1] = (float) y;
            v[2] = (float) z;
            if (fixedColour) {
                for (int i = 0; i < 4; i++) {
                    v[3 + i] = fixed[i] / 255F;
                }
            }
            return this;
        }

        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            v[3] = r / 255F;
            v[4] = g / 255F;
            v[5] = b / 255F;
            v[6] = a / 255F;
            return this;
        }

        public VertexConsumer m_7421_(float u, float vCoord) {
            v[7] = u;
            v[8] = vCoord;
            return this;
        }

        /**
         * Both integer UV setters are ignored, so recorded corners carry no overlay or light.
         * HairCache.draw supplies those values.
         */
        public VertexConsumer m_7122_(int u, int vCoord) {
            return this;
        }

        public VertexConsumer m_7120_(int u, int vCoord) {
            return this;
        }

        public VertexConsumer m_5601_(float x, float y, float z) {
            v[9] = x;
            v[10] = y;
            v[11] = z;
            return this;
        }

        public void m_5752_() {
            // A copy of the current twelve-float corner is appended. Fields that were not set keep
            // the values from the previous corner.
            for (float f : v) {
                data.add(f);
            }
        }

        /** A fixed colour applies to every following vertex until it is unset. */
        public void m_7404_(int r, int g, int b, int a) {
            fixedColour = true;
            fixed[0] = r;
            fixed[1] = g;
            fixed[2] = b;
            fixed[3] = a;
        }

        public void m_141991_() {
            fixedColour = false;
        }

        int vertices() {
            return data.size() / STRIDE;
        }

        float[] done() {
            // The boxed floats are unboxed into one flat array, twelve per corner and forty-eight
            // per quad.
            float[] out = new float[data.size()];
            for (int i = 0; i < out.length; i++) {
                out[i] = data.get(i);
            }
            return out;
        }
    }

    private static Model model() {
        if (model == null && !failed) {
            // kapsel.json is read and parsed into a Model. Any read or parse error sets failed, so
            // it is never retried.
            try (Reader r = Minecraft.m_91087_().m_91098_().m_215597_(DATA)) {
                model = new Model(JsonParser.parseReader(r).getAsJsonObject());
            } catch (Exception e) {
                failed = true;
                DMZSparking.LOGGER.error("Incubator: {} could not be read, capsules show only their metal", DATA, e);
            }
            if (model != null) {
                // haus.json is read only once the model exists. If it cannot be read, homeLift
                // stays −1 and render skips home incubators.
                try (Reader r = Minecraft.m_91087_().m_91098_().m_215597_(HOME_DATA)) {
                    model.homeLift = JsonParser.parseReader(r).getAsJsonObject().get("lift_px").getAsFloat();
                } catch (Exception e) {
                    DMZSparking.LOGGER.error(
                            "Incubator: {} could not be read, the home incubator shows only its metal", HOME_DATA, e);
                }
            }
        }
        return model;
    }

    // A bone of the child as read from kapsel.json, with its cubes and child bones.
    private record Part(String name, float[] pivot, float[] rot, List<Cube> cubes,
                        List<Part> children, int onlyColour) {
        static Part of(JsonObject o) {
            List<Cube> cubes = new ArrayList<>();
            // Every part needs cubes, children, name, pivot and rot arrays. Parsing recurses into
            // the children.
            for (JsonElement e : o.getAsJsonArray("cubes")) {
                JsonObject c = e.getAsJsonObject();
                cubes.add(new Cube(floats(c.getAsJsonArray("origin")), floats(c.getAsJsonArray("size")),
                        ints(c.getAsJsonArray("uv"))));
            }
            List<Part> children = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("children")) {
                children.add(of(e.getAsJsonObject()));
            }
            return new Part(o.get("name").getAsString(), floats(o.getAsJsonArray("pivot")),
                    floats(o.getAsJsonArray("rot")), cubes, children,
                    o.has("only_colour") ? o.get("only_colour").getAsInt() : -1);
        }
    }

    private record Cube(float[] origin, float[] size, int[] uv) {}

    private record HairSpec(int preset, float scale) {}

    private record Variation(List<int[]> skins, Map<String, float[]> ranges, float bobPx, float bobSeconds) {
        static Variation of(JsonObject o) {
            List<int[]> skins = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("skin")) {
                skins.add(ints(e.getAsJsonArray()));
            }
            // Keeps the JSON order of the ranges, because Look.of assigns hash bytes by position.
            Map<String, float[]> ranges = new LinkedHashMap<>();
            for (var e : o.getAsJsonObject("ranges").entrySet()) {
                ranges.put(e.getKey(), floats(e.getValue().getAsJsonArray()));
            }
            return new Variation(skins, ranges, o.get("bob_px").getAsFloat(), o.get("bob_seconds").getAsFloat());
        }
    }

    private static final class Model {
        final ResourceLocation childTexture;
        final ResourceLocation glassTexture;
        final ResourceLocation tubeTexture;
        final ResourceLocation hairBase;
        final RenderType childType;
        final RenderType scalpType;
        final RenderType tubeType;
        final RenderType glowType;
        final int textureSize;
        final Part child;
        final float tubeWidth;
        final int glassSides;
        final float[][] glassRings;
        /** The glass quads, built once at load. */
        final float[] glow;
        /** Glow colours per capsule colour and shader state, built lazily, see glowColours. */
        final float[][] glowColours = new float[COLOURS.length * 2][];
        final Map<String, int[]> tints = new HashMap<>();
        final List<HairSpec> hair = new ArrayList<>();
        final Variation variation;
        /** Home incubator only: lift in pixels from haus.json, negative while unread. */
        float homeLift = -1;

        Model(JsonObject o) {
            childTexture = new ResourceLocation(o.get("child_texture").getAsString());
            glassTexture = new ResourceLocation(o.get("glass_texture").getAsString());
            tubeTexture = new ResourceLocation(o.get("tube_texture").getAsString());
            hairBase = new ResourceLocation(o.get("hair_base_texture").getAsString());
            childType = RenderType.m_110458_(childTexture);
            scalpType = RenderType.m_110458_(hairBase);
            tubeType = RenderType.m_110458_(tubeTexture);
            glowType = RenderType.m_110488_(glassTexture);
            // Only the first entry of texture_size is used, as the width and height of a square
            // sheet.
            textureSize = o.getAsJsonArray("texture_size").get(0).getAsInt();
            child = Part.of(o.getAsJsonObject("child"));
            // The tube width is taken from the first entry of tube.mask.
            tubeWidth = o.getAsJsonObject("tube").getAsJsonArray("mask").get(0).getAsJsonObject()
                    .get("width").getAsFloat();
            JsonObject glass = o.getAsJsonObject("glass");
            glassSides = glass.get("seiten").getAsInt();
            JsonArray rings = glass.getAsJsonArray("ringe");
            glassRings = new float[rings.size()][];
            for (int i = 0; i < rings.size(); i++) {
                glassRings[i] = floats(rings.get(i).getAsJsonArray());
            }
            // The glass geometry is built once here from the sides and rings. Only the colours are
            // added lazily per capsule colour.
            glow = IncubatorRenderer.glowQuads(glassSides, glassRings);
            for (var e : o.getAsJsonObject("tints").entrySet()) {
                tints.put(e.getKey(), ints(e.getValue().getAsJsonArray()));
            }
            for (JsonElement e : o.getAsJsonArray("hair")) {
                JsonObject h = e.getAsJsonObject();
                // Each entry gives a DMZ hair preset and a scale. drawHair chooses one per capsule
                // by variant.
                hair.add(new HairSpec(h.get("preset").getAsInt(), h.get("scale").getAsFloat()));
            }
            variation = Variation.of(o.getAsJsonObject("variation"));
        }
    }

    /**
     * Converts a JSON array to floats, element by element.
     */
    private static float[] floats(JsonArray a) {
        float[] out = new float[a.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = a.get(i).getAsFloat();
        }
        return out;
    }

    /**
     * Converts a JSON array to ints, element by element.
     */
    private static int[] ints(JsonArray a) {
        int[] out = new int[a.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = a.get(i).getAsInt();
        }
        return out;
    }
}
