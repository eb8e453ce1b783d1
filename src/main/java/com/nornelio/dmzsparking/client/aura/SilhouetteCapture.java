package com.nornelio.dmzsparking.client.aura;

import com.dragonminez.client.render.HeadPortraitRenderer;
import com.dragonminez.client.render.effects.AfterimageEffect;
import com.dragonminez.client.render.util.IrisCompat;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexMultiConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

/**
 * Captures the textured geometry of players while they are drawn: the buffer source of a player
 * with an aura palette is wrapped ({@link #wrap}), and every figure vertex is copied into a
 * per-material buffer, alongside the normal draw, so the silhouette can be drawn again later.
 */
public final class SilhouetteCapture {

    /** At most this many players are captured per frame. */
    static final int MAX_WEARERS = 4;

    /** Players farther than this from the camera entity are not captured. */
    static final double RANGE = 64.0;

    /** At most this many materials are captured per wearer. */
    static final int MAX_MATERIALS = 24;

    /**
     * One texture's captured geometry for one wearer. vertices counts only what its sink actually
     * wrote, and a wearer whose materials hold none in total is dropped at close().
     */
    static final class Material {
        final ResourceLocation texture;
        /** Whether this is DragonMineZ' hair texture. */
        final boolean hair;
        final BufferBuilder builder;
        final Vertices sink;
        int vertices;

        Material(ResourceLocation texture, boolean hair, BufferBuilder builder) {
            this.texture = texture;
            this.hair = hair;
            this.builder = builder;
            this.sink = new Vertices(this);
        }
    }

    /**
     * One player captured in the current frame. Both matrices are copies taken when the player was
     * wrapped, so later changes to the render state do not move them.
     */
    static final class Wearer {
        final AbstractClientPlayer player;
        final String key;
        final SilhouetteRules.Palette palette;
        final boolean charging;
        final Matrix4f modelView;
        final Matrix4f projection;
        final List<Material> materials = new ArrayList<>();

        Wearer(AbstractClientPlayer player, String key, SilhouetteRules.Palette palette,
               boolean charging, Matrix4f modelView, Matrix4f projection) {
            this.player = player;
            this.key = key;
            this.palette = palette;
            this.charging = charging;
            this.modelView = modelView;
            this.projection = projection;
        }

        /** Eased glow strength; see {@link SilhouetteRules#follow}. */
        float strength;

        int vertices() {
            int sum = 0;
            for (Material m : materials) sum += m.vertices;
            return sum;
        }

        /**
         * Finds the material for a draw call, or starts one with a pooled builder; null when the
         * texture cannot be read or the material limit is reached.
         */
        Material material(SilhouetteRules.Taken taken) {
            // A material is matched on both texture and hair flag. An existing one is still found
            // after MAX_MATERIALS is reached; only new ones are refused.
            for (Material m : materials) {
                if (m.hair == taken.hair() && m.texture.toString().equals(taken.texture())) return m;
            }
            ResourceLocation texture = ResourceLocation.m_135820_(taken.texture());
            if (texture == null || materials.size() >= MAX_MATERIALS) return null;
            // Builders come back to POOL in release(), so steady frames allocate nothing new; a
            // fresh one starts at 4096.
            BufferBuilder b = POOL.isEmpty() ? new BufferBuilder(4096) : POOL.pop();
            // Quads only, matching kind(), which takes no other mode.
            b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
            Material m = new Material(texture, taken.hair(), b);
            materials.add(m);
            return m;
        }
    }

    private static final ArrayDeque<BufferBuilder> POOL = new ArrayDeque<>();

    /** How each {@link RenderType} was classified, remembered by identity. */
    private static final Map<RenderType, Optional<SilhouetteRules.Taken>> KINDS = new IdentityHashMap<>();

    private static final List<Wearer> WEARERS = new ArrayList<>();
    /** The frame and time each player was last drawn, by UUID. */
    private record Drawn(int entityId, long frame, long atMs) {}
    private static final Map<UUID, Drawn> DRAWN = new HashMap<>();
    // Eased strength per player, carried across frames.
    private static final Map<UUID, Glow> STRENGTH = new HashMap<>();
    /**
     * open is true only between open() and close() or abandon(); closed keeps a later open() in
     * the same frame from taking effect until beginFrame().
     */
    private static long frame;
    private static boolean open;
    private static boolean closed;

    private static final class Glow {
        float value;
        long atMs;
    }

    private SilhouetteCapture() {
    }

    /** Starts a new frame: drops last frame's wearers and allows the capture to open again. */
    static void beginFrame() {
        frame++;
        dropWearers();
        open = false;
        closed = false;
    }

    /** Opens the capture, unless it was already closed this frame. */
    static void open() {
        if (!closed) open = true;
    }

    /**
     * Ends the capture: wearers without vertices are dropped, the rest are recorded as drawn and
     * their strength is eased toward its target. Answers whether any wearer remains.
     */
    static boolean close() {
        open = false;
        closed = true;
        long now = Util.m_137550_();
        // Empty wearers are dropped first, so they are neither recorded as drawn nor eased.
        WEARERS.removeIf(wearer -> {
            if (wearer.vertices() > 0) return false;
            release(wearer);
            return true;
        });
        for (Wearer w : WEARERS) {
            DRAWN.put(w.player.m_20148_(),
                    new Drawn(w.player.m_19879_(), frame, now));
            // A new Glow has atMs 0, so a player's first close always takes the restart path
            // below.
            Glow g = STRENGTH.computeIfAbsent(w.player.m_20148_(), id -> new Glow());
            // After a gap of over a second the glow starts again from zero with one nominal frame step.
            float from = now - g.atMs > 1000L ? 0f : g.value;
            // Example: restarting toward the standing 0.6 with a 16 ms step gives 0.6 × (1 −
            // e^(−16/260)) ≈ 0.036.
            g.value = SilhouetteRules.follow(from, SilhouetteRules.target(w.charging),
                    from == 0f ? 16f : now - g.atMs);
            g.atMs = now;
            w.strength = g.value;
        }
        // Pruning runs after this frame's entries are written, so current wearers survive it.
        // DRAWN keeps entries for 600 frames, STRENGTH for 5000 ms without an update.
        DRAWN.values().removeIf(d -> frame - d.frame() > 600);
        STRENGTH.values().removeIf(glow -> now - glow.atMs > 5000);
        return !WEARERS.isEmpty();
    }

    /** Ends the capture without drawing and drops this frame's wearers. */
    static void abandon() {
        open = false;
        closed = true;
        dropWearers();
    }

    /** Like {@link #abandon}, and also forgets who was drawn. */
    static void forget() {
        abandon();
        DRAWN.clear();
    }

    private static void dropWearers() {
        for (Wearer w : WEARERS) {
            release(w);
        }
        WEARERS.clear();
    }

    /**
     * Every builder goes back to the pool, so the next material() can start it again.
     */
    private static void release(Wearer w) {
        for (Material m : w.materials) {
            if (m.builder.m_85732_()) m.builder.m_85730_(); // finished so it can be pooled
            POOL.push(m.builder);
        }
        w.materials.clear();
    }

    /** The wearers gathered this frame. */
    static List<Wearer> wearers() {
        return WEARERS;
    }

    static long frame() {
        return frame;
    }

    /** Whether this player is planned this frame or was drawn recently; see {@link SilhouetteRules#replaced}. */
    static boolean decided(Entity player, long nowMs) {
        boolean planned = false;
        // Compared by identity: the Wearer holds the very player object that was wrapped.
        for (Wearer w : WEARERS) if (w.player == player) { planned = true; break; }
        Drawn d = DRAWN.get(player.m_20148_());
        // A player never drawn passes frame -1, which replaced() treats as not drawn whatever the
        // times.
        return SilhouetteRules.replaced(planned, d == null ? -1 : d.frame(), frame,
                d == null ? 0 : d.atMs(), nowMs);
    }

    /** Entity ids of players drawn in this or the previous frame. */
    static List<Integer> drawnIds() {
        List<Integer> ids = new ArrayList<>();
        // The same one-frame grace as replaced(), without its time grace.
        for (Drawn d : DRAWN.values()) if (frame - d.frame() <= 1) ids.add(d.entityId());
        return ids;
    }

    /**
     * Wraps the buffer source a model is about to be drawn into. Only ever redirects: anything we
     * decline is returned untouched.
     */
    public static MultiBufferSource wrap(Entity entity, MultiBufferSource buffers) {
        // Counted before any check, so hookCalls includes every declined call.
        hookCalls++;
        if (!open || !(entity instanceof AbstractClientPlayer player)) return buffers;
        if (buffers == null || !SilhouetteAura.enabled() || WEARERS.size() >= MAX_WEARERS) return buffers;
        if (AfterimageEffect.isRendering() || HeadPortraitRenderer.isActive() || IrisCompat.isRenderingShadowPass()) {
            return buffers;
        }
        if (player.m_20145_() || player.m_5833_()) return buffers;

        Matrix4f projection = RenderSystem.getProjectionMatrix();
        if (projection.m33() != 0f) return buffers; // an orthographic pass is not a world to cut from

        Minecraft mc = Minecraft.m_91087_();
        // The camera entity is not captured in first person.
        if (player == mc.m_91288_() && mc.f_91066_.m_92176_().m_90612_()) return buffers;
        // Compared squared: a range of 64 becomes 4096.
        if (mc.m_91288_() != null && player.m_20280_(mc.m_91288_()) > RANGE * RANGE) return buffers;
        for (Wearer w : WEARERS) if (w.player == player) return buffers; // one capture per body

        String key = SilhouetteAura.paletteKey(player);
        SilhouetteRules.Palette palette = key == null ? null : SilhouetteAura.palette(key);
        // Players without a palette are not captured.
        if (palette == null) return buffers;

        // The wearer is added before any vertex arrives and counts against MAX_WEARERS meanwhile;
        // close() drops it if none ever does.
        Wearer wearer = new Wearer(player, key, palette, charging(player),
                new Matrix4f(RenderSystem.getModelViewMatrix()), new Matrix4f(projection));
        WEARERS.add(wearer);
        taken++;
        return new Source(buffers, wearer);
    }

    /** Whether the player's aura is on. */
    private static boolean charging(AbstractClientPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return stats != null && (stats.getStatus().isAuraActive()
                || stats.getStatus().isPermanentAura() || stats.getStatus().isForcedAura());
    }

    /** Counters: calls of {@link #wrap} and players taken by it. */
    static long hookCalls;
    static long taken;

    private static SilhouetteRules.Taken kind(RenderType type) {
        Optional<SilhouetteRules.Taken> known = KINDS.get(type);
        if (known == null) {
            // Only textured quads are described and judged.
            boolean textured = type.m_173186_() == VertexFormat.Mode.QUADS
                    && type.m_110508_().m_166911_().contains("UV0");
            known = Optional.ofNullable(textured ? SilhouetteRules.take(type.toString()) : null);
            KINDS.put(type, known);
        }
        return known.orElse(null);
    }

    private static final class Source implements MultiBufferSource {
        private final MultiBufferSource inner;
        private final Wearer wearer;

        Source(MultiBufferSource inner, Wearer wearer) {
            this.inner = inner;
            this.wearer = wearer;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            // The real consumer is always fetched first, so the normal draw is the same whether or
            // not a copy is taken.
            VertexConsumer real = inner.m_6299_(type);
            // A source kept past close() or abandon() stops copying.
            if (!open) return real;
            SilhouetteRules.Taken taken = kind(type);
            Material m = taken == null ? null : wearer.material(taken);
            // The copy sink goes alongside the real consumer, never in place of it.
            return m == null ? real : VertexMultiConsumer.m_86168_(m.sink, real);
        }
    }

    /**
     * A {@link VertexConsumer} that copies position, texture coordinates and alpha into its
     * material's builder.
     */
    private static final class Vertices implements VertexConsumer {

        private final Material material;
        private float x;
        private float y;
        private float z;
        private float u;
        private float v;
        // Alpha of the current vertex; reset after each one.
        private int alpha = 255;

        Vertices(Material material) {
            this.material = material;
        }

        /**
         * Writes one vertex from the stored fields. Outside an open capture, or when the builder
         * check fails, nothing is written or counted, so vertices matches what the builder holds.
         */
        private void put() {
            if (open && material.builder.m_85732_()) {
                // Red marks the figure, green marks hair.
                material.builder.m_5483_(x, y, z).m_7421_(u, v)
                        .m_6122_(255,
                                material.hair ? 255 : 0,
                                0,
                                alpha)
                        .m_5752_();
                material.vertices++;
            }
            alpha = 255;
        }

        public VertexConsumer m_5483_(double x, double y, double z) {
            this.x = (float) x;
            this.y = (float) y;
            this.z = (float) z;
            return this;
        }

        @Override
        public void m_5752_() {
            put();
        }

        // A whole vertex in one call.
        @Override
        public void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha,
                float u, float v, int overlay, int light, float nx, float ny, float nz) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.u = u;
            this.v = v;
            // Float alpha is clamped to 0..1 and scaled: 0.5 becomes 128, 1.7 becomes 255.
            this.alpha = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
            put();
        }

        @Override
        public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
            // The colour channels are dropped; put() writes its own marker colour and keeps only
            // this alpha.
            this.alpha = alpha;
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        // Overlay, light and normal are not kept.
        @Override
        public VertexConsumer m_7122_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            return this;
        }

        public void m_7404_(int r, int g, int b, int a) {
        }

        public void m_141991_() {
        }
    }
}
