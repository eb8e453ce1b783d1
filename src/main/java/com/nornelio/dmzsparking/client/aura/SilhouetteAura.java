package com.nornelio.dmzsparking.client.aura;

import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.BlendMode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryStack;

/**
 * DMZ'Sparking's silhouette aura, drawn as a picture.
 *
 * <p>The wearer's model, captured by {@link SilhouetteCapture} while it is drawn, is
 * painted into a mask over a copy of the scene depth, blurred down a pyramid of
 * smaller targets and composed over the picture by a full-screen pass, tinted by the
 * palette of the wearer's current form.
 *
 * <p>It steps aside during a shader pack's shadow pass, and switches itself off for
 * the session after a GL failure or when the picture goes dark under its pass;
 * DragonMineZ' own aura is drawn instead.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class SilhouetteAura {

    static final ResourceLocation PALETTES =
            new ResourceLocation("dmzsparking", "aura/silhouette_palettes.json");

    /**
     * Vanilla's default blend state, used to reset the blend cache.
     */
    private static final BlendMode VANILLA_BLEND =
            new BlendMode(770, 771, 32774 /* GL_FUNC_ADD */);

    /**
     * Whether this aura is shipped; while false nothing is drawn and no shaders are
     * registered.
     */
    static final boolean SHIPPED = false;

    private static Map<String, SilhouetteRules.Palette> palettes;
    private static boolean broken;
    private static String brokenWhy = "";

    private static ShaderInstance maskShader;
    private static ShaderInstance downShader;
    private static ShaderInstance blurShader;
    private static ShaderInstance composeShader;

    private static TextureTarget sceneDepth;
    private static TextureTarget mask;
    private static TextureTarget half;
    private static TextureTarget near;
    private static TextureTarget nearSwap;
    private static TextureTarget wide;
    private static TextureTarget wideSwap;
    private static TextureTarget far;
    private static TextureTarget farSwap;

    private static boolean depthCopied;
    /** The main framebuffer and depth texture last checked for GL errors on the depth copy. */
    private static int checkedMainFbo = -1;
    private static int checkedMainDepth = -1;

    private static Vec3 camera = Vec3.f_82478_;
    /**
     * DragonMineZ effects that stepped aside for ours, with counts (report only).
     */
    private static final Map<String, Integer> STEPPED_ASIDE = new TreeMap<>();

    /**
     * Frames composed since the last reload.
     */
    private static int composed;
    /**
     * Whether the reason nothing is drawn has been logged.
     */
    private static boolean toldOff;
    private static boolean toldSkip;
    /**
     * The picture size last composed into (report only).
     */
    private static int lastWidth, lastHeight;
    /**
     * When the picture was last probed (diagnostics only).
     */
    private static long lastProbeMs;
    /**
     * The frame the picture is probed on: ten frames in, and again ten frames after
     * the charging state changes.
     */
    private static long probeAtComposed = 10;
    private static boolean lastCharging;
    /** The framebuffer bindings seen this frame (report only). */
    private static String bindings = "";
    /**
     * Vertices drawn into the mask this frame (report only).
     */
    private static int maskVertices;

    /**
     * The picture's brightness at the centre and at the edge, before and after our
     * pass.
     */
    private static final float[] BEFORE = {Float.NaN, Float.NaN}, AFTER = {Float.NaN, Float.NaN};
    /**
     * Whether a probe has passed.
     */
    private static boolean probeFinal;

    /**
     * Frames checked for GL errors after a reload.
     */
    private static final int CHECKED_FRAMES = 3;
    /**
     * The frame the report line is logged on.
     */
    private static final int REPORT_AFTER = 40;

    private SilhouetteAura() {
    }

    // ---- Wiring -------------------------------------------------------------

    /**
     * Whether the aura is drawn. Not shipped: it stays off and DragonMineZ' aura is
     * drawn.
     */
    public static boolean enabled() {
        Minecraft.m_91087_();
        return false;
    }

    /**
     * Whether ours replaces DragonMineZ' aura on this wearer for this frame; logs once
     * why not when the wearer has a palette.
     */
    public static boolean replaces(Player player) {
        if (!enabled()) {
            // This is logged once per reload, only in a loaded level and for a wearer who has a
            // palette.
            if (!toldOff && Minecraft.m_91087_().f_91073_ != null && paletteKey(player) != null) {
                toldOff = true;
                DMZSparking.LOGGER.info("[SilhouetteAura] not drawn for {}: {} - DragonMineZ' aura stays.",
                        player.m_36316_().getName(), broken ? brokenWhy
                                : (SilhouetteAuraConfig.quality() <= 0 ? "quality off"
                                : (composeShader == null ? "shaders not loaded" : "shader pack in use")));
            }
            return false;
        }
        return SilhouetteCapture.decided(player, Util.m_137550_());
    }

    /**
     * {@link #replaces} for a caller that hides an effect in favour of ours; counts
     * the effect that stepped aside.
     */
    public static boolean replaces(Player player, String what) {
        boolean ours = replaces(player);
        if (ours) STEPPED_ASIDE.merge(what, 1, Integer::sum);
        return ours;
    }

    /**
     * Whether we own this aura now: the aura is enabled and the wearer is in a palette
     * form.
     */
    public static boolean owns(Player player) {
        return enabled() && paletteKey(player) != null;
    }

    /**
     * The palette key "group.form" for this wearer: their stack form when it has a
     * palette, else their base form when that has one, else null.
     */
    static String paletteKey(Player player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || !stats.getStatus().isHasCreatedCharacter()) return null;
        com.dragonminez.common.stats.character.Character c = stats.getCharacter();
        // The stack form wins over the base form, and each counts only when its key has a palette.
        if (c.hasActiveStackForm()) {
            String key = key(c.getActiveStackFormGroup(), c.getActiveStackForm());
            if (key != null && palette(key) != null) return key;
        }
        if (c.hasActiveForm()) {
            String key = key(c.getActiveFormGroup(), c.getActiveForm());
            if (key != null && palette(key) != null) return key;
        }
        return null;
    }

    private static String key(String group, String form) {
        // Locale.ROOT keeps the lower-casing the same in every locale. For example, "Group" and
        // "Form" give "group.form"; either part null gives null.
        return group == null || form == null ? null : (group + "." + form).toLowerCase(Locale.ROOT);
    }

    static SilhouetteRules.Palette palette(String key) {
        // Palettes are read once per reload. A failed read leaves an empty map that is not retried
        // until the next reload.
        if (palettes == null) palettes = readPalettes();
        return palettes.get(key);
    }

    /**
     * The palette file, read and parsed; empty when it is missing or unreadable.
     */
    private static Map<String, SilhouetteRules.Palette> readPalettes() {
        try (var in = Minecraft.m_91087_().m_91098_().m_215597_(PALETTES)) {
            List<String> problems = new ArrayList<>();
            Map<String, SilhouetteRules.Palette> read = SilhouetteRules.readPalettes(
                    in.lines().collect(Collectors.joining("\n")), problems);
            problems.forEach(p -> DMZSparking.LOGGER.warn("[SilhouetteAura] {}", p));
            DMZSparking.LOGGER.info("[SilhouetteAura] palettes for {}", read.keySet());
            return read;
        } catch (IOException | RuntimeException missing) {
            // RuntimeException also covers a palette file that cannot be parsed, so a bad file
            // leaves every wearer on DragonMineZ' aura.
            DMZSparking.LOGGER.warn("[SilhouetteAura] no palettes ({}): DragonMineZ' aura stays everywhere.", missing.toString());
            return Map.of();
        }
    }

    @SubscribeEvent
    public static void onRenderTick(TickEvent.RenderTickEvent event) {
    }

    /**
     * Opens the capture after the cutout blocks; after the entities, closes it, keeps
     * the frame's world-to-clip matrix and camera, and copies the scene depth.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onEntitiesDone(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();
        // During a shader pack's shadow pass neither the capture nor the depth copy is touched.
        if (IrisCompat.isRenderingShadowPass()) return;
        if (stage == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            if (enabled()) {
                SilhouetteCapture.open();
            }
            return;
        }
        if (stage != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        int[] saved = saveBindings();
        try {
            // The matrix, camera and depth copy are taken only when close() reports true;
            // otherwise depthCopied stays false and nothing is drawn after the level.
            if (SilhouetteCapture.close()) {
                // The matrix is projection times model-view times this stage's pose. clip()
                // subtracts the camera position before applying it.
                TO_CLIP.set(event.getProjectionMatrix())
                        .mul(RenderSystem.getModelViewMatrix())
                        .mul(event.getPoseStack().m_85850_().m_252922_());
                camera = event.getCamera().m_90583_();
                copySceneDepth();
            }
        } catch (Throwable failure) {
            fail(failure, saved);
        }
    }

    /**
     * After the level: draws the aura for the captured wearers, checking for GL errors
     * on the first frames and with diagnostics.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLevelDone(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL
                || IrisCompat.isRenderingShadowPass()) return;
        // depthCopied is consumed once per frame. The aura draws only over depth copied by this
        // frame's entity pass, so a frame without a capture never reuses an older copy.
        if (!depthCopied) return;
        depthCopied = false;
        List<SilhouetteCapture.Wearer> wearers = SilhouetteCapture.wearers();
        if (wearers.isEmpty() || !enabled()) return;
        int[] saved = saveBindings();
        try {
            // Only the first CHECKED_FRAMES frames after a reload are checked, or every frame with
            // diagnostics. The read before draw() takes out an error left by earlier drawing, so
            // that the read after it reports this pipeline.
            boolean checked = composed < CHECKED_FRAMES || SilhouetteAuraConfig.diagnostics();
            if (checked) GlStateManager._getError();
            draw(event, wearers, saved);
            int error = checked ? GlStateManager._getError() : 0;
            if (error != 0) {
                throw new IllegalStateException("GL error 0x" + Integer.toHexString(error)
                        + " in the silhouette pipeline");
            }
            // The success path restores state here; the failure path restores it inside fail(), so
            // state is put back exactly once either way.
            restore(saved);
        } catch (Throwable failure) {
            fail(failure, saved);
        }
    }

    private static void fail(Throwable failure, int[] saved) {
        switchOff("switched off after a failure", failure);
        restore(saved);
    }

    private static void switchOff(String why, Throwable failure) {
        broken = true;
        brokenWhy = why;
        // toldOff is cleared so that replaces() logs the new reason once.
        toldOff = false;
        SilhouetteCapture.forget();
        if (failure != null) {
            DMZSparking.LOGGER.error("[SilhouetteAura] {} - switched off for this session; DragonMineZ' aura is drawn instead.", why, failure);
        } else {
            DMZSparking.LOGGER.error("[SilhouetteAura] {} - switched off for this session; DragonMineZ' aura is drawn instead.", why);
        }
    }

    /**
     * The read and draw framebuffer bindings plus the viewport rectangle.
     */
    private static int[] saveBindings() {
        // The layout is read framebuffer, draw framebuffer, then viewport x, y, width and height.
        int[] saved = new int[6];
        saved[0] = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        saved[1] = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer vp = stack.mallocInt(4);
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, vp);
            for (int i = 0; i < 4; i++) saved[2 + i] = vp.get(i);
        }
        return saved;
    }

    private static void rebind(int[] saved) {
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, saved[0]);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, saved[1]);
        RenderSystem.viewport(saved[2], saved[3], saved[4], saved[5]);
    }

    /**
     * Resets the cached blend state: two different states are applied in turn, so the
     * cache ends on vanilla's default whatever was applied before.
     */
    private static void resetBlendCache() {
        new BlendMode().m_85526_();
        VANILLA_BLEND.m_85526_();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    private static void restore(int[] saved) {
        RenderSystem.disableScissor();
        resetBlendCache();
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.polygonOffset(0, 0);
        RenderSystem.disablePolygonOffset();
        RenderSystem.enableCull();
        RenderSystem.depthFunc(GL11.GL_LEQUAL); // vanilla's default
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        rebind(saved);
    }

    /**
     * Copies only the depth of the main target into {@link #sceneDepth}, checking for
     * GL errors when the main target changed or with diagnostics.
     */
    private static void copySceneDepth() {
        RenderTarget main = Minecraft.m_91087_().m_91385_();
        int[] saved = saveBindings();
        bindings = "entities read " + saved[0] + " draw " + saved[1];
        fitTargets(main);
        // The error check runs again whenever the main framebuffer or its depth texture changes,
        // as after a resize, not just on the first frame.
        boolean check = main.f_83920_ != checkedMainFbo
                || main.m_83980_() != checkedMainDepth || SilhouetteAuraConfig.diagnostics();
        if (check) GlStateManager._getError();
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, sceneDepth.f_83920_);
        GlStateManager._glBlitFrameBuffer(0, 0, main.f_83915_, main.f_83916_,
                0, 0, main.f_83915_, main.f_83916_,
                GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        int error = check ? GlStateManager._getError() : 0;
        // The bindings are put back before the exception is thrown, so a failed copy leaves the
        // caller's framebuffers bound.
        rebind(saved);
        if (error != 0) {
            throw new IllegalStateException("GL error 0x" + Integer.toHexString(error)
                    + " copying the scene depth");
        }
        // The ids are recorded only after a clean copy. A copy that threw leaves the old ids, so
        // the next copy is checked again.
        checkedMainFbo = main.f_83920_;
        checkedMainDepth = main.m_83980_();
        depthCopied = true;
    }

    /**
     * Sizes every target to the main target: full size for the depth copy and the
     * mask, then halves down to a sixteenth for the blur pyramid.
     */
    private static void fitTargets(RenderTarget main) {
        // For a 1920x1080 picture this gives 960x540, 480x270, 240x135 and 120x67. Integer
        // division drops the odd half pixel.
        int w = main.f_83915_, h = main.f_83916_;
        sceneDepth = fit(sceneDepth, w, h, true, main);
        mask = fit(mask, w, h, true, main);
        half = fit(half, w / 2, h / 2, false, main);
        near = fit(near, w / 4, h / 4, false, main);
        nearSwap = fit(nearSwap, w / 4, h / 4, false, main);
        wide = fit(wide, w / 8, h / 8, false, main);
        wideSwap = fit(wideSwap, w / 8, h / 8, false, main);
        far = fit(far, w / 16, h / 16, false, main);
        farSwap = fit(farSwap, w / 16, h / 16, false, main);
    }

    private static TextureTarget fit(TextureTarget target, int w, int h, boolean depth, RenderTarget main) {
        // Each size is at least one pixel, so a picture narrower than 16 pixels still gets a far
        // target of width 1 rather than 0.
        w = Math.max(1, w);
        h = Math.max(1, h);
        if (target == null) {
            target = new TextureTarget(w, h, depth, Minecraft.f_91002_);
            target.m_83931_(0, 0, 0, 0);
        } else if (target.f_83915_ != w || target.f_83916_ != h) {
            target.m_83941_(w, h, Minecraft.f_91002_); // clears as well
        } else if (!depth || !main.isStencilEnabled() || target.isStencilEnabled()) {
            // A target of the right size is kept as it is unless it is a depth target that must
            // gain the main target's stencil. A new or resized target falls through to the stencil
            // and filter set-up below.
            return target;
        }
        if (depth && main.isStencilEnabled() && !target.isStencilEnabled()) {
            // depth targets follow the main target's stencil
            target.enableStencil();
        }
        target.m_83936_(GL11.GL_LINEAR);
        return target;
    }

    private static void draw(RenderLevelStageEvent event, List<SilhouetteCapture.Wearer> wearers, int[] saved) {
        Minecraft mc = Minecraft.m_91087_();
        RenderTarget main = mc.m_91385_();
        // fitTargets runs at the entity stage. If the window is resized between that stage and
        // this one, the sizes differ and the frame is skipped instead of drawing misplaced.
        if (mask == null || mask.f_83915_ != main.f_83915_ || mask.f_83916_ != main.f_83916_) {
            skip("mask " + (mask == null ? "missing" : mask.f_83915_ + "x" + mask.f_83916_)
                    + " against picture " + main.f_83915_ + "x" + main.f_83916_);
            return;
        }
        bindings = bindings + ", level read " + saved[0] + " draw " + saved[1]
                + " main " + main.f_83920_;
        long now = Util.m_137550_();

        boolean charging = false;
        for (SilhouetteCapture.Wearer w : wearers) charging |= w.charging;
        // When any wearer starts or stops charging, the probe is moved ten frames ahead. For
        // example, a change at frame 37 is probed at frame 47, once the new look has settled.
        if (charging != lastCharging) {
            lastCharging = charging;
            probeAtComposed = composed + 10;
        }
        // A probe runs on the frame whose count equals probeAtComposed, or every two seconds with
        // diagnostics. It reads the picture before and after our pass, so each probe costs two
        // pixel reads that stall on the GPU.
        boolean probing = composed == probeAtComposed
                || SilhouetteAuraConfig.diagnostics() && now - lastProbeMs > 2000;
        if (probing) {
            lastProbeMs = now;
            float[] sample = probe(main);
            BEFORE[0] = sample[0];
            BEFORE[1] = sample[1];
        }
        // farthest first, so nearer wearers are composed over farther ones
        List<SilhouetteCapture.Wearer> order = new ArrayList<>(wearers);
        order.sort(Comparator.comparingDouble(
                (SilhouetteCapture.Wearer w) -> w.player.m_20238_(camera)).reversed());
        maskVertices = 0;
        int[] lastCut = null;
        for (SilhouetteCapture.Wearer w : order) {
            int[] cut = drawOne(event, w, main);
            // lastCut keeps the last cut that was actually drawn, so a skipped wearer does not
            // blank the report. It stays null when no wearer was drawn.
            lastCut = cut == null ? lastCut : cut;
        }
        if (probing) {
            float[] sample = probe(main);
            AFTER[0] = sample[0];
            AFTER[1] = sample[1];
            // A darkening at either the centre or the edge patch is enough to switch off.
            if (dark(BEFORE, AFTER)) {
                switchOff("picture went dark under our pass (centre " + fmt(BEFORE[0]) + " -> " + fmt(AFTER[0])
                        + ", edge " + fmt(BEFORE[1]) + " -> " + fmt(AFTER[1]) + ")", null);
                // Returning here skips report(), so a frame that switched the aura off is not
                // counted as composed.
                return;
            }
            probeFinal = true;
        }
        // The last entry of the farthest-first order is the nearest wearer. The list is never
        // empty here because draw() runs only when wearers is non-empty.
        report(order.get(order.size() - 1), main, lastCut, now);
    }

    private static int[] drawOne(RenderLevelStageEvent event, SilhouetteCapture.Wearer w, RenderTarget main) {
        AbstractClientPlayer lead = w.player;
        float partial = event.getPartialTick();
        // The wearer's feet on screen, and the length of one block upward there.
        Vec3 feet = lead.m_20318_(partial);
        float[] anchor = screen(feet, main);
        Vector3f up = event.getCamera().m_253028_();
        float[] above = screen(feet.m_82520_(up.x(), up.y(), up.z()), main);
        // A wearer whose feet, or the point one block above them, is at or behind the camera is
        // skipped, and its cut is null.
        if (anchor == null || above == null) return null;
        // This is the pixel length of one block upward at the feet, kept within 4 to 4000. The
        // check below still rejects a result that is not finite.
        float unit = Mth.m_14036_((float) Math.hypot(above[0] - anchor[0], above[1] - anchor[1]), 4, 4000);
        if (!Float.isFinite(unit) || !Float.isFinite(anchor[0]) || !Float.isFinite(anchor[1])) {
            skip("the wearer's place on screen is not a number");
            return null;
        }
        int[] cut = cutOut(lead, partial, unit, main);
        if (cut == null) return null;
        int quality = SilhouetteAuraConfig.quality();

        drawMask(w, cut);

        // No depth test, depth writes, culling or polygon offset for the blur passes.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disablePolygonOffset();
        // Above quality 1 the mask is halved twice through the half target. Otherwise it is
        // reduced to a quarter in a single pass.
        if (quality >= 2) {
            pass(downShader, mask, half, cut, main);
            pass(downShader, half, near, cut, main);
        } else {
            pass(downShader, mask, near, cut, main);
        }
        // The spreads scale with the on-screen size of a block. At a unit of 100, near gets 1.9,
        // wide 0.71 (raised to 0.75) and far 0.96. At 400, near hits its cap of 6 while wide is
        // 2.84 and far 3.84.
        blurPair(near, nearSwap, Mth.m_14036_(unit * 0.0190f, 0.75f, 6), cut, main);
        pass(downShader, near, wide, cut, main);
        blurPair(wide, wideSwap, Mth.m_14036_(unit * 0.0071f, 0.75f, 12), cut, main);
        pass(downShader, wide, far, cut, main);
        blurPair(far, farSwap, Mth.m_14036_(unit * 0.0096f, 0.75f, 12), cut, main);
        compose(w, feet, anchor, unit, partial, quality, main, event.getCamera(), cut);
        return cut;
    }

    /**
     * Renders the mask: the wearer's captured materials drawn over a copy of the scene
     * depth, depth-tested against it and clipped to the cut-out.
     */
    private static void drawMask(SilhouetteCapture.Wearer w, int[] cut) {
        RenderSystem.disableScissor(); // the clear must take the WHOLE texture
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        mask.m_83954_(Minecraft.f_91002_);
        // The scene depth goes into the mask's depth, so scene geometry in front of the wearer
        // hides those parts of the mask.
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, sceneDepth.f_83920_);
        GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, mask.f_83920_);
        GlStateManager._glBlitFrameBuffer(0, 0, mask.f_83915_, mask.f_83916_,
                0, 0, mask.f_83915_, mask.f_83916_,
                GL11.GL_DEPTH_BUFFER_BIT, GL11.GL_NEAREST);
        mask.m_83947_(true);

        RenderSystem.enableScissor(cut[0], cut[1], cut[2], cut[3]);

        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false); // the copied scene depth stays as it is
        RenderSystem.disableCull();
        RenderSystem.enablePolygonOffset();
        // The negative offset pulls the wearer's fragments toward the camera. The copied depth
        // already holds the wearer's own surfaces, and without the offset they would lose the
        // LEQUAL test against themselves.
        RenderSystem.polygonOffset(-1f, -4f);
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        for (SilhouetteCapture.Material m : w.materials) {
            if (!m.builder.m_85732_()) continue;
            BufferBuilder.RenderedBuffer done = m.builder.m_231168_();
            if (done == null) continue;
            maskVertices += m.vertices;
            maskShader.m_173350_("Sampler0", textures.m_118506_(m.texture));
            maskShader.m_173356_("ModelViewMat").m_5679_(w.modelView);
            maskShader.m_173356_("ProjMat").m_5679_(w.projection);
            maskShader.m_173363_();
            RenderSystem.disableBlend(); // the mask is drawn unblended
            BufferUploader.m_231209_(done);
            maskShader.m_173362_();
        }
        RenderSystem.disableScissor();
        RenderSystem.disablePolygonOffset();
        RenderSystem.polygonOffset(0, 0);
    }

    /** A horizontal then a vertical blur, through the swap target and back. */
    private static void blurPair(TextureTarget target, TextureTarget swap, float spread, int[] cut, RenderTarget main) {
        blurShader.m_173356_("Spread").m_5985_(spread);
        blurShader.m_173356_("Direction").m_7971_(1, 0);
        pass(blurShader, target, swap, cut, main);
        blurShader.m_173356_("Direction").m_7971_(0, 1);
        pass(blurShader, swap, target, cut, main);
    }

    // ---- Distance maths -----------------------------------------------------

    /**
     * One pass of a full-screen effect from one target into another, clipped to the
     * cut-out scaled to the output's size.
     */
    private static void pass(ShaderInstance fx, RenderTarget in, RenderTarget out, int[] cut, RenderTarget main) {
        int w = out.f_83915_, h = out.f_83916_;
        RenderSystem.disableScissor(); // the clear must take the WHOLE texture
        RenderSystem.colorMask(true, true, true, true);
        out.m_83954_(Minecraft.f_91002_);
        out.m_83947_(true);
        fx.m_173350_("DiffuseSampler", in.m_83975_());
        // The intermediate passes take a depth of 0; only the composite passes the wearer's depth.
        setScreen(fx, w, h, 0);
        fx.m_173356_("InSize").m_7971_(in.f_83915_, in.f_83916_);
        fx.m_173363_();
        RenderSystem.disableBlend(); // replace, never mix
        scissor(cut, w, h, main);
        quad(w, h);
        RenderSystem.disableScissor();
        fx.m_173362_();
    }

    /**
     * Composes the mask and its blurred levels over the main target, premultiplied,
     * leaving the picture's alpha untouched.
     */
    private static void compose(SilhouetteCapture.Wearer w, Vec3 feet, float[] anchor, float unit, float partial, int quality, RenderTarget main, Camera cam, int[] cut) {
        ShaderInstance fx = composeShader;
        fx.m_173350_("DiffuseSampler", mask.m_83975_());
        fx.m_173350_("NearSampler", near.m_83975_());
        fx.m_173350_("WideSampler", wide.m_83975_());
        fx.m_173350_("FarSampler", far.m_83975_());
        setScreen(fx, main.f_83915_, main.f_83916_, figureDepth(w.player, feet));
        setLook(fx, w, feet, anchor, unit, quality, main, cam);
        main.m_83947_(false);
        RenderSystem.viewport(0, 0, main.f_83915_, main.f_83916_);
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(false); // keep scene depth
        RenderSystem.disableCull();
        fx.m_173363_();
        RenderSystem.enableBlend();
        // Colour is blended as result = source + destination × (1 − source alpha), the
        // premultiplied "over". Alpha is blended as 0 × source + 1 × destination, so the picture's
        // alpha is kept.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE);
        // Clipped like the mask pass.
        RenderSystem.enableScissor(cut[0], cut[1], cut[2], cut[3]);
        quad(main.f_83915_, main.f_83916_);
        RenderSystem.disableScissor();
        fx.m_173362_();
        RenderSystem.disableBlend();
    }

    /**
     * An orthographic projection matching the output size, plus the size and depth
     * uniforms.
     */
    private static void setScreen(ShaderInstance fx, int w, int h, float depth) {
        Matrix4f ortho = new Matrix4f().setOrtho(0, w, 0, h, 0.1f, 1000);
        fx.m_173356_("ProjMat").m_5679_(ortho);
        fx.m_173356_("OutSize").m_7971_(w, h);
        fx.m_173356_("Depth").m_5985_(depth);
    }

    /**
     * The cut-out scaled to a target's size, with 2px of slack for filter taps.
     */
    private static void scissor(int[] cut, int w, int h, RenderTarget main) {
        // The cut is scaled from the main size to the target size. For example, a cut starting at
        // x 400 and 200 wide, on 1920 into 120, gives x0 = 25 − 2 = 23 and x1 = ceil(37.5) + 2 =
        // 40.
        float sx = (float) w / main.f_83915_, sy = (float) h / main.f_83916_;
        int x0 = Math.max(0, (int) Math.floor(cut[0] * sx) - 2);
        int y0 = Math.max(0, (int) Math.floor(cut[1] * sy) - 2);
        int x1 = Math.min(w, (int) Math.ceil((cut[0] + cut[2]) * sx) + 2);
        int y1 = Math.min(h, (int) Math.ceil((cut[1] + cut[3]) * sy) + 2);
        // The width and height are at least 1, so a cut that clamps away entirely still sets a
        // valid scissor box.
        RenderSystem.enableScissor(x0, y0, Math.max(1, x1 - x0), Math.max(1, y1 - y0));
    }

    private static void quad(int w, int h) {
        BufferBuilder quad = Tesselator.m_85913_().m_85915_();
        quad.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        // The quad covers the output from (0, 0) to (w, h) in the pixel units of setScreen's
        // projection.
        quad.m_5483_(0, 0, 0.0).m_5752_();
        quad.m_5483_(w, 0, 0.0).m_5752_();
        quad.m_5483_(w, h, 0.0).m_5752_();
        quad.m_5483_(0, h, 0.0).m_5752_();
        BufferUploader.m_231209_(quad.m_231175_());
    }

    /**
     * Clip depth of the wearer's front: the body's centre moved toward the camera by
     * half the distance, at most 0.9 blocks; -1 when that point is behind the camera.
     */
    private static float figureDepth(AbstractClientPlayer player, Vec3 feet) {
        // The reach is half the distance to the camera, at most 0.9 blocks. At 10 blocks it is 0.9
        // and at 1 block it is 0.5; a camera on the centre uses the centre itself.
        Vec3 centre = feet.m_82520_(0.0, player.m_20206_() * 0.5, 0.0);
        Vec3 toCamera = camera.m_82546_(centre);
        double reach = Math.min(0.9, toCamera.m_82553_() * 0.5);
        float[] front = clip(toCamera.m_82556_() < 1e-6 ? centre : centre.m_82549_(toCamera.m_82541_().m_82490_(reach)));
        return front == null ? -1f : Mth.m_14036_(front[2], -1f, 1f);
    }

    /**
     * The composite's look: time, anchor and scale on screen, the flow direction (up,
     * or behind the motion while flying), ground contact and the palette.
     */
    private static void setLook(ShaderInstance fx, SilhouetteCapture.Wearer w, Vec3 feet, float[] anchor, float unit, int quality, RenderTarget main, Camera cam) {
        AbstractClientPlayer lead = w.player;
        long now = Util.m_137550_();
        // Wraps every ten minutes to keep float precision.
        fx.m_173356_("Time").m_5985_(now % 600000L / 1000f);
        fx.m_173356_("Anchor").m_7971_(anchor[0], anchor[1]);
        fx.m_173356_("Unit").m_5985_(unit);
        fx.m_173356_("Quality").m_5985_(quality >= 2 ? 1f : 0f);
        float[] upScreen = direction(feet, new Vec3(0, 1, 0), main);
        Vec3 motion = new Vec3(lead.m_20185_() - lead.f_19854_, lead.m_20186_() - lead.f_19855_,
                lead.m_20189_() - lead.f_19856_);
        boolean flying = flies(lead);
        // Flight rises smoothly from 0 at a step of 0.08 blocks to 1 at 0.6 blocks between the two
        // positions read below. For example, 0.34 gives t = 0.5 and flight 0.5.
        float flight = flying ? smooth(0.08f, 0.6f, (float) motion.m_82553_()) : 0;
        float[] backScreen = motion.m_82556_() > 1e-6 ? direction(feet, motion.m_82541_().m_82490_(-1), main) : null;
        float flowX = upScreen == null ? 0 : upScreen[0];
        float flowY = upScreen == null ? 1 : upScreen[1];
        // The flow turns from screen-up toward the direction behind the motion, weighted by
        // flight, and only while a motion direction exists.
        if (backScreen != null && flight > 0) {
            flowX = Mth.m_14179_(flight, flowX, backScreen[0]);
            flowY = Mth.m_14179_(flight, flowY, backScreen[1]);
        }
        float len = (float) Math.hypot(flowX, flowY);
        // A flow shorter than 1e-3 falls back to (0, 1), straight up on screen, so it is never
        // normalised by zero.
        fx.m_173356_("Flow").m_7971_(len < 1e-3f ? 0 : flowX / len, len < 1e-3f ? 1 : flowY / len);
        fx.m_173356_("Flight").m_5985_(flight);
        fx.m_173356_("Ground").m_5985_(lead.m_20096_() && !flying ? 1f : 0f);
        // Flattens with the camera's pitch, with a floor.
        fx.m_173356_("GroundSquash").m_5985_(Mth.m_14036_(Math.abs(cam.m_253058_().y()), 0.12f, 1));

        SilhouetteRules.Palette p = w.palette;
        colour(fx, "Deep", p.deep());
        colour(fx, "Veil", p.veil());
        colour(fx, "Tongue", p.tongue());
        colour(fx, "Thread", p.thread());
        colour(fx, "Sheen", p.sheen());
        colour(fx, "Hair", p.hair());
        fx.m_173356_("Tune").m_5805_(p.intensity(), p.speed(), p.turbulence(), p.sparkle());
        fx.m_173356_("Shape").m_7971_(p.reach(), p.hairGlow());
        fx.m_173356_("Strength").m_5985_(w.strength);
    }

    private static void colour(ShaderInstance fx, String name, float[] c) {
        fx.m_173356_(name).m_5889_(c[0], c[1], c[2]);
    }

    /**
     * Whether the wearer flies: DragonMineZ' fly skill active, elytra flight, or
     * ability flight.
     */
    private static boolean flies(AbstractClientPlayer player) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        boolean skill = data != null && data.getSkills() != null && data.getSkills().isSkillActive("fly");
        return skill || player.m_21255_() || player.m_150110_().f_35935_;
    }

    private static float smooth(float from, float to, float v) {
        // This is a smoothstep, 3t² − 2t³, over t clamped to 0..1. It needs from ≠ to, which the
        // constant arguments keep.
        float t = Mth.m_14036_((v - from) / (to - from), 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * The screen rectangle around the wearer's padded bounding box; the whole picture
     * when a corner lies behind the camera.
     */
    private static int[] cutOut(AbstractClientPlayer player, float partial, float unit, RenderTarget main) {
        float[] points = new float[16];
        Vec3 at = player.m_20318_(partial);
        // The box is padded by 1.2 blocks around, 1.4 above the head and 0.6 below the feet. A
        // wearer 0.6 wide and 1.8 tall gets r = 1.5 and a top at 3.2.
        double r = player.m_20205_() * 0.5 + 1.2, top = player.m_20206_() + 1.4;
        for (int corner = 0; corner < 8; corner++) {
            Vec3 c = at.m_82520_((corner & 1) == 0 ? -r : r, (corner & 2) == 0 ? -0.6 : top, (corner & 4) == 0 ? -r : r);
            float[] s = screen(c, main);
            // A single corner at or behind the camera makes the cut the whole picture, rather than
            // a box built from partial corners.
            if (s == null) return new int[]{0, 0, main.f_83915_, main.f_83916_};
            points[2 * corner] = s[0];
            points[2 * corner + 1] = s[1];
        }
        // The slack passed along is two and a half block lengths on screen, for example 250 pixels
        // at a unit of 100.
        return SilhouetteRules.cutOut(points, 8, unit * 2.5f, main.f_83915_, main.f_83916_);
    }

    /**
     * The world-to-clip matrix of the frame's entity pass, relative to the camera.
     */
    private static final Matrix4f TO_CLIP = new Matrix4f();

    private static float[] clip(Vec3 world) {
        Vector4f v = new Vector4f((float) (world.f_82479_ - camera.f_82479_),
                (float) (world.f_82480_ - camera.f_82480_), (float) (world.f_82481_ - camera.f_82481_), 1);
        TO_CLIP.transform(v);
        // A w of 0.05 or less counts as at or behind the camera. Dividing by such a w would blow
        // the point up or flip it.
        if (v.w() <= 0.05f) return null; // at or behind the camera
        return new float[]{v.x() / v.w(), v.y() / v.w(), v.z() / v.w()};
    }

    private static float[] screen(Vec3 world, RenderTarget main) {
        float[] ndc = clip(world);
        // Pixels are counted from the bottom-left, as GL window coordinates are, so these values
        // feed the scissor directly. For example, NDC (0, 0) on 1920x1080 gives (960, 540).
        return ndc == null ? null :
                new float[]{(ndc[0] * 0.5f + 0.5f) * main.f_83915_, (ndc[1] * 0.5f + 0.5f) * main.f_83916_};
    }

    /** The screen direction of a half-length world step from a point, or null behind the camera. */
    private static float[] direction(Vec3 at, Vec3 dir, RenderTarget main) {
        float[] a = screen(at, main);
        float[] b = screen(at.m_82549_(dir.m_82490_(0.5)), main);
        return a == null || b == null ? null : new float[]{b[0] - a[0], b[1] - a[1]};
    }

    /** Mean brightness of a 4×4 patch near the centre and of one at the left edge of the picture. */
    private static float[] probe(RenderTarget main) {
        int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, main.f_83920_);
        // For 1920x1080 the patches start at (972, 552) near the centre and at (4, 538) on the
        // left edge.
        float[] out = {patch(main.f_83915_ / 2 + 12, main.f_83916_ / 2 + 12), patch(4, main.f_83916_ / 2 - 2)};
        GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, read);
        return out;
    }

    private static float patch(int x, int y) {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            ByteBuffer px = stack.malloc(64);
            // RGBA bytes for 4 pixels make 16-byte rows, which meet a pack alignment of 4. The 4x4
            // read then fills exactly the 64 bytes allocated.
            GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 4);
            GL11.glReadPixels(Math.max(0, x), Math.max(0, y), 4, 4, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, px);
            float sum = 0;
            // Each byte is masked with 0xff because Java bytes are signed; otherwise channel
            // values above 127 would read as negative.
            for (int i = 0; i < 16; i++)
                sum += SilhouetteRules.brightness(px.get(4 * i) & 0xff, px.get(4 * i + 1) & 0xff, px.get(4 * i + 2) & 0xff);
            return sum / 16;
        }
    }

    private static boolean dark(float[] before, float[] after) {
        return SilhouetteRules.wentDark(before[0], after[0])
                || SilhouetteRules.wentDark(before[1], after[1]);
    }

    private static String fmt(float v) {
        // NaN, the value held before the first probe, prints as "-".
        return Float.isNaN(v) ? "-" : String.format(Locale.ROOT, "%.3f", v);
    }

    /**
     * Counts the frame and logs one report line on the {@link #REPORT_AFTER}th frame
     * and, with diagnostics, on resizes and every 600 frames.
     */
    private static void report(SilhouetteCapture.Wearer nearest, RenderTarget main, int[] cut, long now) {
        composed++;
        // lastWidth starts at 0, so the first composed frame always counts as a resize.
        boolean resized = main.f_83915_ != lastWidth || main.f_83916_ != lastHeight;
        lastWidth = main.f_83915_;
        lastHeight = main.f_83916_;

        boolean verbose = SilhouetteAuraConfig.diagnostics();
        // The report is logged on the 40th frame always. With diagnostics it is also logged on a
        // resize and on every 600th frame.
        if (composed != REPORT_AFTER && (!verbose || !resized && composed % 600 != 0)) return;

        int[] after = saveBindings();
        DMZSparking.LOGGER.info(
                "[SilhouetteAura] drawing for {} ({}, strength {}, {}), {} wearer(s); picture {}x{}, mask {}x{}, far {}x{}, cut {}, quality {}, frames {}; capture mixin applied: {} ({} calls, {} taken), mask vertices {}; bindings {}, after us read {} draw {}; blend cache after us: {}, GL blend {}; probe centre {} -> {}, edge {} -> {}; DragonMineZ stepped aside: {}",
                nearest.player.m_36316_().getName(), nearest.key,
                fmt(nearest.strength), nearest.charging ? "charging" : "standing", SilhouetteCapture.wearers().size(),
                main.f_83915_, main.f_83916_, mask.f_83915_, mask.f_83916_,
                far.f_83915_, far.f_83916_, cut == null ? "-" : Arrays.toString(cut),
                SilhouetteRules.QUALITIES.get(SilhouetteAuraConfig.quality()),
                composed, SilhouetteCapture.hookCalls > 0 ? "yes" : "NO", SilhouetteCapture.hookCalls, SilhouetteCapture.taken, maskVertices,
                bindings, after[0], after[1], blendCache(), GL11.glIsEnabled(GL11.GL_BLEND) ? "on" : "off",
                fmt(BEFORE[0]), fmt(AFTER[0]), fmt(BEFORE[1]), fmt(AFTER[1]),
                STEPPED_ASIDE.isEmpty() ? "nothing yet" : STEPPED_ASIDE);
    }

    /**
     * Which state BlendMode's static cache holds, read reflectively (report only).
     */
    private static String blendCache() {
        try {
            for (Field f : BlendMode.class.getDeclaredFields()) {
                // The first static field of type BlendMode is taken to be the cache; with none,
                // the result is "unknown".
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != BlendMode.class) continue;
                f.setAccessible(true);
                Object last = f.get(null);
                return last == null ? "empty"
                        : last.equals(VANILLA_BLEND) ? "vanilla" : last.equals(new BlendMode()) ? "opaque" : "OTHER";
            }
            return "unknown";
        } catch (ReflectiveOperationException | RuntimeException hidden) {
            return "unreadable";
        }
    }

    /** Logs a frame without the aura once, or every time with diagnostics. */
    private static void skip(String why) {
        if (!toldSkip || SilhouetteAuraConfig.diagnostics()) {
            toldSkip = true;
            DMZSparking.LOGGER.info("[SilhouetteAura] a frame without the aura: {}", why);
        }
    }

    // ---- Reload -------------------------------------------------------------

    /**
     * Shader registration and the reload listener.
     */
    @Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Reload {
        private Reload() {}

        @SubscribeEvent
        public static void onShaders(RegisterShadersEvent event) {
            // Nothing is registered while the aura is not shipped.
            if (!SHIPPED) return;
            // down, blur and composite share pt, the format that quad() emits. Changing one
            // without the other breaks the full-screen passes.
            VertexFormat pc = DefaultVertexFormat.f_85811_;
            VertexFormat pt = DefaultVertexFormat.f_85814_;
            register(event, "silhouette_mask", pc, s -> maskShader = s);
            register(event, "silhouette_down", pt, s -> downShader = s);
            register(event, "silhouette_blur", pt, s -> blurShader = s);
            register(event, "silhouette_composite", pt, s -> composeShader = s);
        }

        /**
         * Registers one shader into its slot; a shader that fails to load leaves the
         * slot empty.
         */
        private static void register(RegisterShadersEvent event, String name, VertexFormat format, Consumer<ShaderInstance> slot) {
            // The slot is emptied first, so a failed load leaves it null. A null composeShader is
            // what replaces() reports as "shaders not loaded".
            slot.accept(null);
            try {
                event.registerShader(new ShaderInstance(event.getResourceProvider(),
                                new ResourceLocation("dmzsparking", name), format),
                        slot);
            } catch (IOException | RuntimeException broken) {
                DMZSparking.LOGGER.error("[SilhouetteAura] shader {} not loaded - the silhouette aura stays off: {}",
                        name, broken.toString());
            }
        }

        @SubscribeEvent
        public static void onRegister(RegisterClientReloadListenersEvent event) {
            event.registerReloadListener((ResourceManagerReloadListener) resources -> {
                palettes = null; // re-read the palette file on next use
                broken = false; // a reload gives a switched-off session another chance
                brokenWhy = "";
                composed = 0; // reports count again from the first frame
                // Probing again starts ten frames into the new session, matching the field's
                // initial value.
                probeAtComposed = 10;
                toldOff = false;
                toldSkip = false;
                STEPPED_ASIDE.clear();
                SilhouetteCapture.forget();
            });
        }
    }
}
