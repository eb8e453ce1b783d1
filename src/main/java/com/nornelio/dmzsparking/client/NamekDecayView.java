package com.nornelio.dmzsparking.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.galaxy.NamekDecay;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.model.data.ModelData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix4f;

/**
 * What the Namek decay looks like on this client: a tinted sky veil and fog,
 * camera quakes, glowing cracks and lava fountains in the ground, falling
 * rocks and lightning, plus the stage line on the HUD.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class NamekDecayView {

    private static final ResourceLocation NAMEK = ResourceLocation.m_135820_("dragonminez:namek");

    /** Ground blocks a crack or fountain may be laid on. */
    private static final Set<ResourceLocation> NATURAL = Set.of(
            ResourceLocation.m_135820_("dragonminez:namek_grass_block"),
            ResourceLocation.m_135820_("dragonminez:namek_sacred_grass_block"),
            ResourceLocation.m_135820_("dragonminez:namek_dirt"),
            ResourceLocation.m_135820_("dragonminez:namek_stone"));

    // Per-level colours of the veil's roof, its horizon and the fog.
    private static final int[][] SKY = {
            {0x63, 0xA5, 0x7B}, {0x8C, 0x78, 0x5C}, {0x9E, 0x48, 0x34},
            {0x80, 0x2C, 0x22}, {0x58, 0x18, 0x16}, {0x34, 0x0C, 0x0E}
    };
    private static final int[][] HORIZON = {
            {0xC0, 0xD8, 0xFF}, {0xDE, 0xB2, 0xA0}, {0xDE, 0x84, 0x64},
            {0xC8, 0x60, 0x46}, {0xAA, 0x3E, 0x28}, {0x92, 0x28, 0x1C}
    };
    private static final int[][] FOG = {
            {0xC0, 0xD8, 0xFF}, {0xCD, 0xBE, 0xC8}, {0xCD, 0x8C, 0x78},
            {0xB4, 0x60, 0x4C}, {0x96, 0x3A, 0x2A}, {0x76, 0x24, 0x1A}
    };
    private static final float[] FAR   = {380f, 360f, 330f, 260f, 170f, 125f};
    private static final float[] VEIL  = {0f, 0.50f, 0.62f, 0.72f, 0.82f, 0.90f};

    // Shake amplitude per stage; below stage 4 it follows the quake pulses,
    // at stage 4 it is continuous.
    private static final float[] SHAKE = {0f, 1.0f, 1.4f, 2.2f, 2.2f};
    // Pause between quake pulses per stage, uniform in [min, max] ticks.
    private static final int[] PAUSE_MIN = {0, 160, 120, 80, 0};
    private static final int[] PAUSE_MAX = {0, 240, 180, 140, 0};
    // Half-width of the strip between the player and the pod that stays clear.
    private static final double CORRIDOR = 6.0;

    // Most rocks in the air at once, at full particle settings.
    private static final int MAX_ROCKS = 16;

    private static NamekDecay.Signal signal;
    private static float level;

    /** The current quake pulse's span and the tick the next one may start. */
    private static long pulseFrom, pulseTo, nextPulse;

    /**
     * Where and for which stage the crack network was last laid. It is laid
     * again after a stage change or once the player is 12 blocks away.
     */
    private static Vec3 laidAround;
    /**
     * -1 matches no stage, so the first tick at stage 2 or above always lays a network.
     */
    private static int laidStage = -1;

    /** Crack segments (two ends) this client draws. */
    private static final List<Vec3[]> CRACK_LINES = new ArrayList<>();

    /** Fountain points (y = the vent); a pillar rises from each one. */
    private static final List<Vec3> LAVA = new ArrayList<>();
    /** Lava fountains laid per network from stage 3. */
    private static final int FOUNTAINS = 4;
    /** Crack lines started per network. */
    private static final int CRACKS = 16;

    /**
     * The shared generator drives the per-tick randomness. Layouts use their own seeded generator
     * in lay() so that they repeat.
     */
    private static final java.util.Random RANDOM = new java.util.Random();

    /**
     * Particles per second at full particle settings. {@link #tokens} refills
     * by a twentieth of it each tick and holds at most a quarter of it.
     */
    static final int BUDGET = 240;
    private static float tokens;

    private NamekDecayView() {}

    /** Takes the server's latest decay signal. */
    public static void apply(NamekDecay.Signal now) {
        boolean was = shown();
        // The line is logged only when the stage changes, not for every signal.
        if (signal == null || signal.stage() != now.stage()) {
            DMZSparking.LOGGER.info(
                    "[Namek] the decay picture on this client: stage {} (finale {}).",
                    now.stage(), now.finale());
        }
        signal = now;
        // When the picture first appears, start at the current stage instead
        // of ramping up from nothing.
        if (!was && shown()) {
            // level starts at stage, one below the ramp target of stage + 1, so the last row still
            // fades in.
            level = Math.max(0, now.stage());
        }
        if (!shown()) {
            // Hiding drops the laid network, rocks and bolts, so nothing stale shows when the
            // picture returns.
            clear();
        }
    }

    /** True while the server signals the finale. */
    public static boolean burning() {
        return signal != null && signal.finale();
    }

    private static boolean shown() {
        return signal != null && signal.stage() >= 0;
    }

    private static boolean here() {
        Minecraft mc = Minecraft.m_91087_();
        return shown() && mc.f_91073_ != null && mc.f_91074_ != null
                && mc.f_91073_.m_46472_().m_135782_().equals(NAMEK);
    }

    private static void clear() {
        CRACK_LINES.clear();
        LAVA.clear();
        ROCKS.clear();
        BOLTS.clear();
        laidAround = null;
        laidStage = -1;
    }

    // Logging out wipes the picture so the next world starts clean.
    @SubscribeEvent
    public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        signal = null;
        level = 0f;
        pulseFrom = pulseTo = nextPulse = 0;
        boltUntil = nextBolt = 0;
        clear();
    }

    /** Linear interpolation between neighbouring table rows. */
    static int[] between(int[][] table, float at) {
        // Worked example: FAR at 1.5 uses rows 1 and 2 halfway, giving 345. Past the last row both
        // indices clamp to it, so level 5 returns row 5 unchanged. The colour version truncates
        // each channel to an int.
        int i = Mth.m_14045_((int) Math.floor(at), 0, table.length - 1);
        int j = Math.min(table.length - 1, i + 1);
        float k = Mth.m_14036_(at - i, 0f, 1f);
        return new int[]{
                (int) Mth.m_14179_(k, table[i][0], table[j][0]),
                (int) Mth.m_14179_(k, table[i][1], table[j][1]),
                (int) Mth.m_14179_(k, table[i][2], table[j][2])
        };
    }

    static float between(float[] table, float at) {
        int i = Mth.m_14045_((int) Math.floor(at), 0, table.length - 1);
        int j = Math.min(table.length - 1, i + 1);
        return Mth.m_14179_(Mth.m_14036_(at - i, 0f, 1f), table[i], table[j]);
    }

    // ---- Stage heartbeat: the slow ramp + the quake pulses --------------

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || !here() || mc.m_91104_()) {
            return;
        }
        // stage indexes SHAKE and the pause tables, which have five entries each, so the signalled
        // stage must stay within 0 to 4. here() has already ruled out negative stages.
        int stage = signal.stage();
        // Ramp toward the named stage over seconds, not ticks.
        float target = stage + 1;
        // level climbs by at most 0.01 a tick (0.0025 at stage 0) and falls by up to 0.05. One
        // table row therefore takes 100 ticks to fade in (400 at stage 0) but only 20 to fade out.
        // The target is stage + 1, so stage 4 ends on row 5, the last row of the six-row tables.
        level += Mth.m_14036_(target - level, -0.05f, stage == 0 ? 0.0025f : 0.01f);

        long now = mc.f_91073_.m_46467_();
        Vec3 me = mc.f_91074_.m_20182_();

        // Once the pause is over, start the next quake pulse with a low,
        // slow rumble at the player.
        if (now >= nextPulse && SHAKE[stage] > 0f) {
            // At stage 4 the pause is zero, so a new 20 to 30 tick pulse, and its rumble, starts
            // as soon as the last one ends; the camera ignores pulses at that stage. At stage 1,
            // pulses start 180 to 270 ticks apart, because the pause counts from the end of each
            // pulse.
            int pause = PAUSE_MAX[stage] <= 0 ? 0
                    : PAUSE_MIN[stage]
                            + RANDOM.nextInt(PAUSE_MAX[stage] - PAUSE_MIN[stage] + 1);
            pulseFrom = now;
            pulseTo = now + 20 + RANDOM.nextInt(11);
            nextPulse = pulseTo + pause;
            mc.f_91073_.m_7785_(me.f_82479_, me.f_82480_, me.f_82481_,
                    SoundEvents.f_11913_, SoundSource.AMBIENT, 0.25f + 0.1f * stage, 0.45f, false);
        }

        // A new stage, or the player walked away: lay the nearby network again.
        if (stage >= 2
                && (laidStage != stage || laidAround == null
                   || laidAround.m_82557_(me) > 144)) {
            // Comparing the squared distance against 144 means the player has moved 12 blocks from
            // where the network was laid.
            lay(mc, me, stage);
        }

        // particles() refills the token bucket, so it must run before rocks(), which spends from
        // this tick's tokens.
        particles(mc, me, stage, now);
        rocks(mc, me, stage, now);
        if (stage >= 4) {
            bolts(mc, me, now);
        }
    }

    /**
     * Lay a fresh network around {@code me}, seeded by the 12-block cell the
     * player stands in, keeping clear of the player and the pod line.
     */
    private static void lay(Minecraft mc, Vec3 me, int stage) {
        CRACK_LINES.clear();
        LAVA.clear();
        laidAround = me;
        laidStage = stage;
        // The seed depends only on the 12-block cell, so laying again inside the same cell repeats
        // the same random choices. The points are still placed relative to the player's current
        // position, not the cell.
        java.util.Random r = new java.util.Random(
                Mth.m_14107_(me.f_82479_ / 12) * 341873128712L
                        + Mth.m_14107_(me.f_82481_ / 12) * 132897987541L);
        for (int c = 0; c < CRACKS; c++) {
            double a = r.nextDouble() * Math.PI * 2;
            // Cracks start 12 to 30 blocks out. Each line then walks 6 to 10 steps of 1.5 blocks,
            // turning by up to 0.6 radians per step.
            double d = 12 + r.nextDouble() * 18;
            Vec3 p = surface(mc, me.f_82479_ + Math.cos(a) * d,
                    me.f_82481_ + Math.sin(a) * d);
            double heading = r.nextDouble() * Math.PI * 2;
            int steps = 6 + r.nextInt(5);
            for (int s = 0; s < steps && p != null; s++) {
                heading += (r.nextDouble() - 0.5) * 1.2;
                Vec3 q = surface(mc, p.f_82479_ + Math.cos(heading) * 1.5,
                        p.f_82481_ + Math.sin(heading) * 1.5);
                // A segment is kept only where the ground rises or falls by at most one block and
                // both ends are clear.
                if (q != null && Math.abs(q.f_82480_ - p.f_82480_) <= 1.0
                        && clear(me, p) && clear(me, q)) {
                    CRACK_LINES.add(new Vec3[]{p, q});
                    // One branch now and then: where a vein splits.
                    if (r.nextInt(4) == 0) {
                        double b = heading + (r.nextBoolean() ? 1 : -1)
                                * (0.7 + r.nextDouble() * 0.6);
                        Vec3 t = surface(mc, q.f_82479_ + Math.cos(b) * 1.2,
                                q.f_82481_ + Math.sin(b) * 1.2);
                        if (t != null && Math.abs(t.f_82480_ - q.f_82480_) <= 1.0
                                && clear(me, t)) {
                            CRACK_LINES.add(new Vec3[]{q, t});
                        }
                    }
                }
                // The walk goes on from q even when the segment was rejected, so a steep step or a
                // point that is not clear leaves a gap instead of ending the line. Only a null
                // surface ends it.
                p = q;
            }
        }
        // The fountains, farther out than the cracks.
        if (stage >= 3) {
            int f = 0, tries = 0;
            // Fountains land 40 to 80 blocks out. After 40 tries the network may hold fewer than
            // four.
            while (f < FOUNTAINS && tries < 40) {
                tries++;
                double a = r.nextDouble() * Math.PI * 2;
                double d = 40 + r.nextDouble() * 40;
                Vec3 p = surface(mc, me.f_82479_ + Math.cos(a) * d,
                        me.f_82481_ + Math.sin(a) * d);
                if (p != null && clear(me, p)) {
                    LAVA.add(p);
                    f++;
                }
            }
        }
    }

    /** Top of the ground at a point if it is loaded, natural Namek ground, else null. */
    private static Vec3 surface(Minecraft mc, double x, double z) {
        int bx = Mth.m_14107_(x), bz = Mth.m_14107_(z);
        // Chunk coordinates are block coordinates shifted right by 4. An unloaded chunk gives null
        // rather than a height.
        if (!mc.f_91073_.m_7232_(bx >> 4, bz >> 4)) {
            return null;
        }
        int top = mc.f_91073_.m_6924_(
                Heightmap.Types.MOTION_BLOCKING, bx, bz);
        // The heightmap gives the first free y above the column, so the ground block is one below
        // it. The returned point keeps the exact x and z, not the block centre.
        BlockState ground = mc.f_91073_.m_8055_(new BlockPos(bx, top - 1, bz));
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(ground.m_60734_());
        return NATURAL.contains(id) ? new Vec3(x, top, z) : null;
    }

    /** True when a point is far enough from the player and off the line to the pod. */
    private static boolean clear(Vec3 me, Vec3 p) {
        // Not within six blocks of the player.
        if (p.m_82557_(me) < 36) {
            return false;
        }
        // The corridor check applies only while a pod is signalled. offLine's result must exceed
        // CORRIDOR, six blocks.
        if (signal != null && signal.pod()) {
            return NamekDecay.offLine(me.f_82479_, me.f_82481_,
                    signal.x(), signal.z(), p.f_82479_, p.f_82481_) > CORRIDOR;
        }
        return true;
    }

    // ---- The particle budget ---------------------------------------------

    /** Share of the particle budget the particle setting allows. */
    private static float amount(Minecraft mc) {
        ParticleStatus status = mc.f_91066_.m_231929_().m_231551_();
        return switch (status) {
            case ALL -> 1.0f;
            case DECREASED -> 0.5f;
            case MINIMAL -> 0.25f;
        };
    }

    /** Takes up to {@code wanted} whole tokens from the budget; returns how many were taken. */
    private static int takeUpTo(int wanted) {
        int k = Math.max(0, Math.min(wanted, (int) tokens));
        tokens -= k;
        return k;
    }

    /** Take one token for a single explicit emit; see {@link #takeUpTo}. */
    private static boolean take() {
        return takeUpTo(1) == 1;
    }

    /** Distance falloff from 1 down to 0.25: the further off, the fewer sparks. */
    static double near(double distance) {
        // Full strength up to 32 blocks, then 32/distance: 0.5 at 64 blocks, floored at 0.25 from
        // 128 on. Fountains sit 40 to 80 blocks out, so they mostly get 0.4 to 0.8.
        return Math.max(0.25, Math.min(1.0, 32.0 / Math.max(1.0, distance)));
    }

    private static void particles(Minecraft mc, Vec3 me, int stage, long now) {
        // The bucket refills once per tick, here.
        float budget = BUDGET * amount(mc);
        // At full particle settings the bucket gains 12 tokens a tick and holds at most 60.
        // Decreased gives 6 and 30, minimal 3 and 15. After the setting is lowered, any surplus is
        // clipped at the next refill.
        tokens = Math.min(tokens + budget / 20f, budget / 4f);

        // Cinders around the player, about one in four ticks.
        if (stage >= 1 && RANDOM.nextInt(4) == 0 && take()) {
            mc.f_91073_.m_7106_(ParticleTypes.f_123783_,
                    me.f_82479_ + RANDOM.nextGaussian() * 6,
                    me.f_82480_ + 0.2,
                    me.f_82481_ + RANDOM.nextGaussian() * 6,
                    0, 0.02, 0);
        }

        // Every 70 ticks a distant explosion, loud enough to be heard from afar.
        if (stage >= 1 && now % 70 == 0) {
            double a = RANDOM.nextDouble() * Math.PI * 2;
            double d = 60 + RANDOM.nextDouble() * 50;
            double x = me.f_82479_ + Math.cos(a) * d;
            double z = me.f_82481_ + Math.sin(a) * d;
            if (clear(me, new Vec3(x, me.f_82480_, z))) {
                double y = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING,
                        Mth.m_14107_(x), Mth.m_14107_(z)) + 2;
                // The distant explosion and its sound are not charged to the particle budget.
                mc.f_91073_.m_6485_(ParticleTypes.f_123812_, true, x, y, z, 0, 0, 0);
                mc.f_91073_.m_7785_(x, y, z, SoundEvents.f_11913_,
                        SoundSource.AMBIENT, 2f, 0.6f, true);
            }
        }

        // From stage 2, particles drift down from above the player.
        if (stage >= 2) {
            // This asks for two particles a tick at stages 2 and 3 and three at stage 4, as far as
            // tokens allow.
            for (int i = takeUpTo(1 + stage / 2); i > 0; i--) {
                mc.f_91073_.m_7106_(ParticleTypes.f_123790_,
                        me.f_82479_ + RANDOM.nextGaussian() * 10,
                        me.f_82480_ + 6 + RANDOM.nextDouble() * 6,
                        me.f_82481_ + RANDOM.nextGaussian() * 10,
                        0, -0.05, 0);
            }
            // Embers out of the cracks.
            if (!CRACK_LINES.isEmpty() && RANDOM.nextInt(3) == 0 && take()) {
                Vec3[] seg = CRACK_LINES.get(RANDOM.nextInt(CRACK_LINES.size()));
                Vec3 p = seg[0];
                mc.f_91073_.m_7106_(ParticleTypes.f_123756_,
                        p.f_82479_, p.f_82480_ + 0.1, p.f_82481_, 0, 0, 0);
            }
        }

        // The fountains: scaled by the particle setting and by distance.
        float much = amount(mc);
        for (Vec3 f : LAVA) {
            double h = fountain(f, now, 0f);
            double close = near(f.m_82554_(me));
            if (take()) {
                mc.f_91073_.m_6485_(ParticleTypes.f_123756_, true,
                        f.f_82479_, f.f_82480_ + h, f.f_82481_, 0, 0, 0);
            }
            // The jet over the pillar.
            for (int i = takeUpTo((int) Math.round(3 * much * close)); i > 0; i--) {
                mc.f_91073_.m_6485_(ParticleTypes.f_123744_, true,
                        f.f_82479_ + RANDOM.nextGaussian() * 0.3,
                        f.f_82480_ + h,
                        f.f_82481_ + RANDOM.nextGaussian() * 0.3,
                        RANDOM.nextGaussian() * 0.08,
                        0.35 + RANDOM.nextDouble() * 0.3,
                        RANDOM.nextGaussian() * 0.08);
            }
            if (RANDOM.nextFloat() < much * close && take()) {
                // The plume above the column.
                mc.f_91073_.m_6485_(ParticleTypes.f_123801_, true,
                        f.f_82479_ + RANDOM.nextGaussian() * 1.2,
                        f.f_82480_ + h + 2 + RANDOM.nextDouble() * 3,
                        f.f_82481_ + RANDOM.nextGaussian() * 1.2,
                        0, 0, 0);
            }
            if (RANDOM.nextFloat() < 0.5f * much * close && take()) {
                mc.f_91073_.m_6485_(ParticleTypes.f_123755_, true,
                        f.f_82479_, f.f_82480_ + h + 1, f.f_82481_,
                        RANDOM.nextGaussian() * 0.03, 0.15, RANDOM.nextGaussian() * 0.03);
            }
        }
    }

    // ---- The fountains: a pillar, never a fixed size ---------------------

    /** The column's height right now — breathing, shared with the bursts. */
    private static double fountain(Vec3 f, long now, float partial) {
        // The height swings between 3 and 10 blocks, and |sin| repeats about every 63 ticks (π /
        // 0.05). The x term shifts each fountain's phase so they do not rise together. Ticks pass
        // a partial of 0; rendering passes the partial tick so the pillar moves smoothly between
        // ticks.
        return 3 + 7 * Math.abs(Math.sin((now + partial) * 0.05 + f.f_82479_ * 0.37));
    }
    // ---- Falling rocks (stage 3+) ----------------------------------------

    /** One rock falling on a slanted path to the ground. */
    private static final class Rock {
        /**
         * ground is the landing height; the rock is removed once y reaches it.
         */
        final double ground;
        final double driftX, driftZ;
        double x, y, z;
        double fall;
        final float spin, size;

        Rock(double x, double y, double z, double ground,
             double driftX, double driftZ, float spin, float size) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.ground = ground;
            this.driftX = driftX;
            this.driftZ = driftZ;
            this.spin = spin;
            this.size = size;
        }
    }

    private static final List<Rock> ROCKS = new ArrayList<>();

    private static void rocks(Minecraft mc, Vec3 me, int stage, long now) {
        // The rock cap is 16 at full settings, 8 at decreased and 4 at minimal.
        float much = amount(mc);
        // New rocks every 12 ticks at stage 3, every 7 at stage 4.
        if (stage >= 3 && ROCKS.size() < MAX_ROCKS * much && now % (stage >= 4 ? 7 : 12) == 0) {
            // Pick the landing point, then start the rock so its slant ends there.
            double a = RANDOM.nextDouble() * Math.PI * 2;
            double d = 15 + RANDOM.nextDouble() * 45;
            double x = me.f_82479_ + Math.cos(a) * d;
            double z = me.f_82481_ + Math.sin(a) * d;
            if (clear(me, new Vec3(x, me.f_82480_, z))
                    && mc.f_91073_.m_7232_(Mth.m_14107_(x) >> 4, Mth.m_14107_(z) >> 4)) {
                double ground = mc.f_91073_.m_6924_(
                        Heightmap.Types.MOTION_BLOCKING, Mth.m_14107_(x), Mth.m_14107_(z));
                double height = 40 + RANDOM.nextInt(31);
                double slant = RANDOM.nextDouble() * Math.PI * 2;
                double across = 6 + RANDOM.nextDouble() * 14;
                int ticks = NamekDecay.fallTicks(height);
                double dx = Math.cos(slant) * across / ticks;
                double dz = Math.sin(slant) * across / ticks;
                // The rock starts ticks drift-steps back from the landing point, so after ticks
                // steps of drift it is exactly over (x, z). That only holds while
                // fallTicks(height) agrees with the 0.08-per-tick acceleration in the loop below.
                // ticks is also a divisor above, so it must be positive.
                ROCKS.add(new Rock(x - dx * ticks, ground + height, z - dz * ticks,
                        ground, dx, dz, RANDOM.nextFloat() * 20 - 10,
                        1 + RANDOM.nextFloat() * 1.4f));
            }
        }

        // The list is walked backwards so removing a landed rock does not skip the next one.
        for (int i = ROCKS.size() - 1; i >= 0; i--) {
            Rock rock = ROCKS.get(i);
            // fall is the rock's current downward speed. After n ticks the rock has dropped 0.08 *
            // n(n+1)/2 blocks, so a 40-block drop takes about 31 ticks and a 70-block one about
            // 41.
            rock.fall += 0.08;
            rock.y -= rock.fall;
            rock.x += rock.driftX;
            rock.z += rock.driftZ;
            // While falling, every other tick, a trail for rocks within 48
            // blocks of the player.
            if (rock.y > rock.ground) {
                // Trails appear only for rocks within 48 blocks of the player horizontally and no
                // more than 48 above.
                if (now % 2 == 0 && !(rock.y - me.f_82480_ > 48)
                        && !(Math.hypot(rock.x - me.f_82479_, rock.z - me.f_82481_) > 48)) {
                    if (RANDOM.nextFloat() < much && take()) {
                        mc.f_91073_.m_6485_(ParticleTypes.f_123755_, true,
                                rock.x, rock.y + 0.5, rock.z, 0, 0.02, 0);
                    }
                    if (RANDOM.nextInt(3) == 0 && take()) {
                        mc.f_91073_.m_6485_(ParticleTypes.f_123744_, true,
                                rock.x, rock.y + 0.5, rock.z, 0, 0, 0);
                    }
                }
                continue;
            }

            // Impact: a burst, stone debris, a ring of dust spreading over
            // the ground, and a boom.
            ROCKS.remove(i);
            // The burst is always emitted and is not charged to the budget.
            mc.f_91073_.m_6485_(ParticleTypes.f_123813_, true,
                    rock.x, rock.ground + 0.5, rock.z, 0, 0, 0);
            BlockState stone = stone();
            for (int k = takeUpTo(Math.round(12 * much)); k > 0; k--) {
                mc.f_91073_.m_6485_(new BlockParticleOption(ParticleTypes.f_123794_, stone),
                        true,
                        rock.x + RANDOM.nextGaussian(), rock.ground + 0.3,
                        rock.z + RANDOM.nextGaussian(),
                        RANDOM.nextGaussian() * 0.2, 0.3, RANDOM.nextGaussian() * 0.2);
            }
            // The ring always has at least six puffs, so an impact shows even with an empty
            // bucket. Puffs beyond the tokens actually taken are not charged.
            int ring = Math.max(6, takeUpTo(Math.round(16 * much)));
            for (int k = 0; k < ring; k++) {
                double w = k * Math.PI * 2 / ring;
                mc.f_91073_.m_6485_(ParticleTypes.f_123759_, true,
                        rock.x + Math.cos(w), rock.ground + 0.2,
                        rock.z + Math.sin(w), Math.cos(w) * 0.3, 0.02, Math.sin(w) * 0.3);
            }
            mc.f_91073_.m_7785_(rock.x, rock.ground, rock.z, SoundEvents.f_11913_,
                    SoundSource.AMBIENT, 1.2f, 0.8f, true);
        }
    }

    /** Lightning at stage 4: jagged segments that show for a few ticks. */
    private static final List<Vec3[]> BOLTS = new ArrayList<>();
    private static long boltUntil, nextBolt;

    private static void bolts(Minecraft mc, Vec3 me, long now) {
        if (now < nextBolt) {
            return;
        }
        // Bolts come every 40 to 80 ticks and show for 5. Each starts 120 blocks out and 70 up,
        // then drops 9 blocks per segment over 7 segments. It ends 7 blocks above the player's
        // height, which is where the thunder plays.
        nextBolt = now + 40 + RANDOM.nextInt(41);
        boltUntil = now + 5;
        BOLTS.clear();
        double a = RANDOM.nextDouble() * Math.PI * 2;
        Vec3 p = new Vec3(me.f_82479_ + Math.cos(a) * 120, me.f_82480_ + 70,
                me.f_82481_ + Math.sin(a) * 120);
        for (int s = 0; s < 7; s++) {
            Vec3 q = p.m_82520_(RANDOM.nextGaussian() * 4, -9, RANDOM.nextGaussian() * 4);
            BOLTS.add(new Vec3[]{p, q});
            p = q;
        }
        // The thunder at the bolt's lower end.
        mc.f_91073_.m_7785_(p.f_82479_, p.f_82480_, p.f_82481_,
                SoundEvents.f_12090_, SoundSource.WEATHER, 0.6f, 0.7f, true);
    }

    private static BlockState stone() {
        Block b = ForgeRegistries.BLOCKS.getValue(
                ResourceLocation.m_135820_("dragonminez:namek_stone"));
        return b != null && b != Blocks.f_50016_ ? b.m_49966_() : Blocks.f_50069_.m_49966_();
    }

    // ---- The sky -------------------------------------------------------------------

    @SubscribeEvent
    public static void onFogColour(ViewportEvent.ComputeFogColor event) {
        if (!here()) {
            return;
        }
        int[] c = between(FOG, level);
        // The fog colour blends in from the vanilla colour over the first unit of level and is
        // fully the table colour from level 1 on.
        float k = Math.min(1f, level);
        event.setRed(Mth.m_14179_(k, event.getRed(), c[0] / 255f));
        event.setGreen(Mth.m_14179_(k, event.getGreen(), c[1] / 255f));
        event.setBlue(Mth.m_14179_(k, event.getBlue(), c[2] / 255f));
    }

    @SubscribeEvent
    public static void onFog(ViewportEvent.RenderFog event) {
        if (!here() || event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) {
            return;
        }
        // The table can only pull the fog closer, never push it past the vanilla distance. For
        // example, at level 1.5 the table gives 345 blocks, and the near plane goes to 35% of the
        // far one.
        float far = Math.min(event.getFarPlaneDistance(), between(FAR, level));
        event.setFarPlaneDistance(far);
        event.setNearPlaneDistance(Math.min(event.getNearPlaneDistance(), far * 0.35f));
        // Forge only applies changed fog distances when this event is cancelled. Without the
        // cancel, the vanilla fog stays.
        event.setCanceled(true);
    }

    // ---- The quake (effects-gated) ----------------------------------------------

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.m_91087_();
        if (!here()) {
            return;
        }
        // The screen-effect scale in the video settings scales the shake; at
        // zero there is none.
        double effects = mc.f_91066_.m_231924_().m_231551_();
        int stage = signal.stage();
        if (effects <= 0 || SHAKE[stage] <= 0f) {
            return;
        }
        // Below stage 4 the envelope is sin(π · progress) across the pulse: 0 at its start, 1
        // halfway, 0 at the end, and 0 once the pulse is over. max(1, …) keeps a zero-length pulse
        // from dividing by zero. At stage 4 it swings between 0.7 and 1.0.
        double t = mc.f_91073_.m_46467_() + event.getPartialTick();
        // Below stage 4 the shake swells and fades within each pulse; stage 4
        // rumbles continuously.
        double envelope = stage >= 4 ? 0.7 + 0.3 * Math.sin(t * 0.05)
                : (t > pulseTo ? 0
                : Math.sin(Math.PI * Mth.m_14008_((t - pulseFrom) / Math.max(1, pulseTo - pulseFrom), 0, 1)));
        double a = SHAKE[stage] * envelope * effects;
        if (a <= 0.001) {
            return;
        }
        // Each axis has its own frequency and phase, so roll, pitch and yaw never move in step.
        // With full effects at stage 4, roll reaches 2.2 degrees.
        event.setRoll((float) (event.getRoll() + a * Math.sin(t * 2.9)));
        event.setPitch((float) (event.getPitch() + a * 0.6 * Math.sin(t * 3.7 + 1)));
        event.setYaw((float) (event.getYaw() + a * 0.4 * Math.sin(t * 2.3 + 2)));
    }

    // ---- The veil ---------------------------------------------------------

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        if (!here()) {
            return;
        }
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            veil(event.getPoseStack().m_85850_().m_252922_());
        } else if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            world(event);
        }
    }

    private static void veil(Matrix4f pose) {
        float alpha = between(VEIL, level);
        // Row 0 of VEIL is zero, so the veil is skipped until level rises past about 0.02.
        if (alpha <= 0.01f) {
            return;
        }
        int[] top = between(SKY, level);
        int[] low = between(HORIZON, level);
        int a = (int) (alpha * 255);
        // The walls' lower edge is more transparent than the roof: at alpha 0.9 the top has 229
        // and the bottom 180.
        int aLow = (int) (alpha * 200);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The veil neither writes nor tests depth, so terrain drawn after the sky pass covers it.
        // Culling is off, so face winding does not matter. The state is set back at the end.
        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder b = tess.m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        float s = 50f;
        // A box around the camera: the roof in the sky tone, then four walls
        // fading from the horizon tone at the bottom to the sky tone at the top.
        b.m_252986_(pose, -s, s, -s).m_6122_(top[0], top[1], top[2], a).m_5752_();
        b.m_252986_(pose, s, s, -s).m_6122_(top[0], top[1], top[2], a).m_5752_();
        b.m_252986_(pose, s, s, s).m_6122_(top[0], top[1], top[2], a).m_5752_();
        b.m_252986_(pose, -s, s, s).m_6122_(top[0], top[1], top[2], a).m_5752_();
        float[][] corners = {{-s, -s}, {s, -s}, {s, s}, {-s, s}};
        for (int i = 0; i < 4; i++) {
            float[] p = corners[i], q = corners[(i + 1) % 4];
            b.m_252986_(pose, p[0], -s, p[1]).m_6122_(low[0], low[1], low[2], aLow).m_5752_();
            b.m_252986_(pose, q[0], -s, q[1]).m_6122_(low[0], low[1], low[2], aLow).m_5752_();
            b.m_252986_(pose, q[0], s, q[1]).m_6122_(top[0], top[1], top[2], a).m_5752_();
            b.m_252986_(pose, p[0], s, p[1]).m_6122_(top[0], top[1], top[2], a).m_5752_();
        }
        tess.m_85914_();

        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }

    /**
     * The ground itself: lava-textured cracks and fountains, an unlit glow
     * over them, the bolts and the pod's beam, then the falling rocks. Drawn
     * after the translucent pass.
     */
    private static void world(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack pose = event.getPoseStack();
        float partial = event.getPartialTick();
        long now = mc.f_91073_.m_46467_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();

        pose.m_85836_();
        // Translating by the negative camera position lets every vertex below be written in world
        // coordinates.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        Matrix4f m = pose.m_85850_().m_252922_();

        if (!LAVA.isEmpty() || !CRACK_LINES.isEmpty()) {
            // Still lava from the block atlas, at full brightness.
            TextureAtlasSprite lava = mc.m_91258_(InventoryMenu.f_39692_)
                    .apply(ResourceLocation.m_135820_("minecraft:block/lava_still"));
            RenderType body = RenderType.m_110458_(InventoryMenu.f_39692_);
            VertexConsumer out = buffers.m_6299_(body);
            for (Vec3[] c : CRACK_LINES) {
                // A wide darker band, then a narrow full-bright one on top.
                band(out, m, c[0], c[1], 0.95, 0.035f, 70, lava);
                // The narrow band sits 0.01 above the wide one so the two do not fight for depth.
                // The glow's halo at 0.03 lies below both bands, and its core at 0.055 lies above
                // them.
                band(out, m, c[0], c[1], 0.45, 0.045f, 255, lava);
            }
            for (Vec3 f : LAVA) {
                // A pool at the vent and the tapering pillar above it.
                band(out, m, f.m_82520_(-1.3, 0, 0), f.m_82520_(1.3, 0, 0),
                        2.6, 0.04f, 255, lava);
                column(out, m, f, 0.8, 0.35, fountain(f, now, partial), lava);
            }
            // Flushing the lava here draws it before the glow that is laid over it.
            buffers.m_109912_(body);
        }

        RenderType glow = RenderType.m_110502_();
        VertexConsumer out = buffers.m_6299_(glow);
        // The unlit glow pulses over time.
        float pulse = 0.65f + 0.25f * (float) Math.sin((now + partial) * 0.15);
        for (Vec3[] c : CRACK_LINES) {
            // A wide faint halo under each crack, then a thin bright core.
            flat(out, m, c[0], c[1], 1.9, 0.03f,
                    1f, 0.42f, 0.10f, 0.30f * pulse);
            flat(out, m, c[0], c[1], 0.10, 0.055f,
                    1f, 0.85f, 0.40f, pulse);
        }
        for (Vec3 f : LAVA) {
            flat(out, m, f.m_82520_(-2.2, 0, 0), f.m_82520_(2.2, 0, 0),
                    4.4, 0.03f, 1f, 0.42f, 0.10f, 0.35f * pulse);
        }
        // The bolts, for the few ticks they live.
        if (now < boltUntil) {
            for (Vec3[] s : BOLTS) {
                upright(out, m, s[0], s[1], 0.6, 0.85f, 0.80f, 1f, 0.9f);
            }
        }
        // A pillar of light rises from the pod.
        if (signal.pod()) {
            beam(out, m, new Vec3(signal.x(), signal.y(), signal.z()), now + partial);
        }
        buffers.m_109912_(glow);

        // The rocks: spinning Namek stone, mid-fall.
        BlockState stone = stone();
        for (Rock rock : ROCKS) {
            // Between ticks the rock is placed using its current speed, not the next tick's, and
            // never below its ground.
            double y = Math.max(rock.ground, rock.y - rock.fall * partial);
            double x = rock.x + rock.driftX * partial;
            double z = rock.z + rock.driftZ * partial;
            pose.m_85836_();
            pose.m_85837_(x, y, z);
            pose.m_252781_(Axis.f_252529_.m_252977_((now + partial) * rock.spin));
            pose.m_252781_(Axis.f_252403_.m_252977_((now + partial) * rock.spin * 0.7f));
            pose.m_85841_(rock.size, rock.size, rock.size);
            // Shifting by half a block after rotating and scaling makes the block spin about its
            // centre rather than its corner.
            pose.m_85837_(-0.5, -0.5, -0.5);
            int light = LevelRenderer.m_109541_(mc.f_91073_,
                    BlockPos.m_274561_(x, y, z));
            mc.m_91289_().renderSingleBlock(stone, pose, buffers, light,
                    OverlayTexture.f_118083_, ModelData.EMPTY, null);
            pose.m_85849_();
        }
        // The rocks may use several render types, so every pending batch is flushed here. The pop
        // after it matches the camera translation push.
        buffers.m_109911_();
        pose.m_85849_();
    }

    /** A flat unlit ribbon of {@code width}, raised the given height off the ground. */
    private static void flat(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, double width,
                             float lift, float r, float g, float bl, float alpha) {
        Vec3 along = b.m_82546_(a);
        // The side vector is the segment's horizontal perpendicular, half the width long. Only x
        // and z go into it, so a sloped segment stays level across its width.
        Vec3 side = new Vec3(-along.f_82481_, 0, along.f_82479_).m_82541_().m_82490_(width / 2);
        out.m_252986_(m, (float) (a.f_82479_ - side.f_82479_), (float) a.f_82480_ + lift,
                (float) (a.f_82481_ - side.f_82481_)).m_85950_(r, g, bl, alpha).m_5752_();
        out.m_252986_(m, (float) (a.f_82479_ + side.f_82479_), (float) a.f_82480_ + lift,
                (float) (a.f_82481_ + side.f_82481_)).m_85950_(r, g, bl, alpha).m_5752_();
        out.m_252986_(m, (float) (b.f_82479_ + side.f_82479_), (float) b.f_82480_ + lift,
                (float) (b.f_82481_ + side.f_82481_)).m_85950_(r, g, bl, alpha).m_5752_();
        out.m_252986_(m, (float) (b.f_82479_ - side.f_82479_), (float) b.f_82480_ + lift,
                (float) (b.f_82481_ - side.f_82481_)).m_85950_(r, g, bl, alpha).m_5752_();
    }

    /** Two perpendicular vertical ribbons — a bolt that reads from any side. */
    private static void upright(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b, double width,
                                float r, float g, float bl, float alpha) {
        for (Vec3 side : new Vec3[]{new Vec3(width / 2, 0, 0), new Vec3(0, 0, width / 2)}) {
            out.m_252986_(m, (float) (a.f_82479_ - side.f_82479_), (float) a.f_82480_,
                    (float) (a.f_82481_ - side.f_82481_)).m_85950_(r, g, bl, alpha).m_5752_();
            out.m_252986_(m, (float) (a.f_82479_ + side.f_82479_), (float) a.f_82480_,
                    (float) (a.f_82481_ + side.f_82481_)).m_85950_(r, g, bl, alpha).m_5752_();
            out.m_252986_(m, (float) (b.f_82479_ + side.f_82479_), (float) b.f_82480_,
                    (float) (b.f_82481_ + side.f_82481_)).m_85950_(r, g, bl, alpha).m_5752_();
            out.m_252986_(m, (float) (b.f_82479_ - side.f_82479_), (float) b.f_82480_,
                    (float) (b.f_82481_ - side.f_82481_)).m_85950_(r, g, bl, alpha).m_5752_();
        }
    }

    /** A slowly spinning pillar of light rising 72 blocks from the pod. */
    private static void beam(VertexConsumer out, Matrix4f m, Vec3 at, float time) {
        float glow = 0.42f + 0.12f * (float) Math.sin(time * 0.08f);
        // Two concentric light pillars: a wide faint body, a tight hot core.
        for (int ring = 0; ring < 2; ring++) {
            float radius = 0.45f * (ring == 0 ? 1f : 0.5f);
            // The foot alpha swings between 0.30 and 0.54, and the outer ring uses 60% of it. The
            // inner ring has half the radius (0.225) and spins the other way. The top vertices
            // have alpha 0, so each wall fades out over its 72 blocks.
            float alpha = glow * (ring == 0 ? 0.6f : 1f);
            double spin = time * 0.03f * (ring == 0 ? 1 : -1);
            for (int side = 0; side < 4; side++) {
                double a0 = spin + side * Math.PI / 2;
                double a1 = a0 + Math.PI / 2;
                float x0 = (float) (at.f_82479_ + Math.cos(a0) * radius);
                float z0 = (float) (at.f_82481_ + Math.sin(a0) * radius);
                float x1 = (float) (at.f_82479_ + Math.cos(a1) * radius);
                float z1 = (float) (at.f_82481_ + Math.sin(a1) * radius);
                // Gold at the foot, fading out upward.
                out.m_252986_(m, x0, (float) at.f_82480_, z0).m_85950_(1f, 0.82f, 0.32f, alpha).m_5752_();
                out.m_252986_(m, x1, (float) at.f_82480_, z1).m_85950_(1f, 0.82f, 0.32f, alpha).m_5752_();
                out.m_252986_(m, x1, (float) at.f_82480_ + 72f, z1).m_85950_(1f, 0.82f, 0.32f, 0f).m_5752_();
                out.m_252986_(m, x0, (float) at.f_82480_ + 72f, z0).m_85950_(1f, 0.82f, 0.32f, 0f).m_5752_();
            }
        }
    }

    /**
     * A lava-textured pillar of four side walls, {@code base} half-wide at
     * the vent and narrowing to {@code top} half-wide at its height.
     */
    private static void column(VertexConsumer out, Matrix4f m, Vec3 f, double base,
                               double top, double height, TextureAtlasSprite sprite) {
        float u0 = sprite.m_118409_(), u1 = sprite.m_118410_();
        float v0 = sprite.m_118411_(), v1 = sprite.m_118412_();
        // Each row holds the corner signs of one wall, walked around the column. The whole sprite
        // is stretched over each wall whatever its height.
        double[][] sides = {{-1, -1, 1, -1}, {1, -1, 1, 1}, {1, 1, -1, 1}, {-1, 1, -1, -1}};
        float y0 = (float) f.f_82480_, y1 = (float) (f.f_82480_ + height);
        for (double[] s : sides) {
            // Bottom edge at the vent.
            lavaCorner(out, m, (float) (f.f_82479_ + s[0] * base), y0,
                    (float) (f.f_82481_ + s[1] * base), u0, v1, 255);
            lavaCorner(out, m, (float) (f.f_82479_ + s[2] * base), y0,
                    (float) (f.f_82481_ + s[3] * base), u1, v1, 255);
            // Top edge, narrower.
            lavaCorner(out, m, (float) (f.f_82479_ + s[2] * top), y1,
                    (float) (f.f_82481_ + s[3] * top), u1, v0, 255);
            lavaCorner(out, m, (float) (f.f_82479_ + s[0] * top), y1,
                    (float) (f.f_82481_ + s[1] * top), u0, v0, 255);
        }
    }

    /**
     * A flat textured ribbon of {@code width} from {@code a} to {@code b},
     * raised by {@code lift}; below full {@code shade} it is tinted darker red.
     */
    private static void band(VertexConsumer out, Matrix4f m, Vec3 a, Vec3 b,
                             double width, float lift, int shade, TextureAtlasSprite sprite) {
        Vec3 along = b.m_82546_(a);
        Vec3 side = new Vec3(-along.f_82481_, 0, along.f_82479_).m_82541_().m_82490_(width / 2);
        float u0 = sprite.m_118409_(), u1 = sprite.m_118410_();
        float v0 = sprite.m_118411_(), v1 = sprite.m_118412_();
        lavaCorner(out, m, (float) (a.f_82479_ - side.f_82479_), (float) a.f_82480_ + lift,
                (float) (a.f_82481_ - side.f_82481_), u0, v0, shade);
        lavaCorner(out, m, (float) (a.f_82479_ + side.f_82479_), (float) a.f_82480_ + lift,
                (float) (a.f_82481_ + side.f_82481_), u1, v0, shade);
        lavaCorner(out, m, (float) (b.f_82479_ + side.f_82479_), (float) b.f_82480_ + lift,
                (float) (b.f_82481_ + side.f_82481_), u1, v1, shade);
        lavaCorner(out, m, (float) (b.f_82479_ - side.f_82479_), (float) b.f_82480_ + lift,
                (float) (b.f_82481_ - side.f_82481_), u0, v1, shade);
    }

    private static void lavaCorner(VertexConsumer out, Matrix4f m, float x, float y, float z,
                                   float u, float v, int shade) {
        boolean full = shade >= 255;
        // 0xF000F0 is full block and sky light, so the lava looks lit whatever surrounds it. Shade
        // 255 leaves the texture untinted. Below that the tint is (shade, shade/2, shade/3), so
        // the crack's wide band at 70 comes out (70, 35, 23).
        out.m_252986_(m, x, y, z).m_6122_(shade, full ? 255 : shade / 2,
                full ? 255 : shade / 3, 255).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0)
                .m_5601_(0, 1, 0).m_5752_();
    }

    // ---- The words: top centre ------------------------------------------------------

    @SubscribeEvent
    public static void onHud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (!here() || mc.f_91066_.f_92062_) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        int stage = signal.stage();
        MutableComponent text = MenuPaint.inFont(
                MenuPaint.tr("hud.dmzsparking.namek.decay." + stage));
        int width = event.getWindow().m_85445_();
        int y = 34;
        MenuPaint.text(g, mc.f_91062_, text,
                (width - mc.f_91062_.m_92852_(text)) / 2f, y,
                stage >= 4 ? 0xFFFF5A3C : 0xFFFFB070, true);

        // Four pips under the words, one lit for each stage reached.
        int part = 20, gap = 3;
        // Four 20-pixel pips with 3-pixel gaps span 89 pixels, centred. The number lit equals the
        // stage, so stage 0 lights none and stage 4 lights all four.
        int x0 = (width - (4 * part + 3 * gap)) / 2;
        int by = y + 12;
        for (int i = 0; i < 4; i++) {
            int x = x0 + i * (part + gap);
            g.m_280509_(x - 1, by - 1, x + part + 1, by + 4, 0xA0000000);
            g.m_280509_(x, by, x + part, by + 3,
                    i < stage ? 0xFFE0502A : 0xFF4A2A22);
        }
    }
}
