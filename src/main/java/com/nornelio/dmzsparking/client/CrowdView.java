package com.nornelio.dmzsparking.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.nornelio.dmzsparking.comfort.ComfortClientConfig;
import com.nornelio.dmzsparking.comfort.CrowdNet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Draws a client-side crowd of flat, coloured figures around a centre sent by
 * the server. Placement is {@link CrowdNet}'s.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class CrowdView {

    /** Farthest horizontal distance, in blocks, at which a figure is drawn. */
    private static final double SEEN = 96F;

    /** How long the crowd stays after the server turns it off. */
    private static final long STAYS_TICKS = 20L * 60L;

    /** Longest time a crowd is kept after it arrived. */
    private static final long LIVES_TICKS = 24000L;

    /** Distance, in blocks, beyond which a crowd that was turned off is dropped at once. */
    private static final double LEFT = 64F;

    /** Colour palettes, picked per figure. */
    private static final int[] SKIN =
            {0xF2C9A0, 0xE0A878, 0xC68A5A, 0x9A6440, 0x6E4428, 0xF6D7B8};
    private static final int[] HAIR =
            {0x1A1410, 0x2B1D12, 0x4A2E18, 0x7A5230, 0xC8A060, 0x101010, 0x8A8A8A};
    private static final int[] SHIRT =
            {0xD8382E, 0x2E62C8, 0x2EA048, 0xE8B828, 0xE87420, 0x8A3AB8,
                    0xF0F0F0, 0x30B8C0, 0xC83A7A, 0x5A6A80};
    private static final int[] PANTS =
            {0x2A2E3A, 0x3A2A1C, 0x24345A, 0x4A4A4A, 0x5A4630};

    private static BlockPos centre;
    private static int half;
    private static long seed;
    private static ResourceKey<Level> world;
    /** Game time at which the crowd arrived. */
    private static long since;
    /**
     * Game time after which a crowd that was turned off may be dropped. Long.MAX_VALUE while the
     * crowd is on.
     */
    private static long leaving = Long.MAX_VALUE;

    /** Figure spots, recomputed every second rather than every frame. */
    private static double[][] spots = new double[0][];
    private static long spotsAt = Long.MIN_VALUE;

    private CrowdView() {
    }

    public static void receive(CrowdNet.Crowd crowd) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return;
        }
        if (!crowd.on()) {
            // A late removal must not unravel a new crowd that arrived since.
            if (centre != null && centre.equals(crowd.centre())) {
                // The crowd stays STAYS_TICKS from now, which is 1200 ticks, a minute at 20 ticks
                // per second.
                leaving = mc.f_91073_.m_46467_() + STAYS_TICKS;
            }
            return;
        }
        centre = crowd.centre();
        half = crowd.half();
        seed = crowd.seed();
        // The dimension the client is in when the crowd arrives. gone() drops the crowd once the
        // client's dimension differs.
        world = mc.f_91073_.m_46472_();
        since = mc.f_91073_.m_46467_();
        leaving = Long.MAX_VALUE;
        spotsAt = Long.MIN_VALUE;
    }

    @SubscribeEvent
    public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        centre = null;
        spots = new double[0][];
    }

    /** Whether the crowd should be dropped: none set, another dimension, too old,
     *  or turned off and either left behind or past its stay. */
    private static boolean gone(Minecraft mc, long now) {
        // The distance test compares squared lengths against LEFT squared, that is 64 blocks,
        // without a square root.
        return centre == null
                || mc.f_91073_.m_46472_() != world
                || now - since > LIVES_TICKS
                || (now > leaving
                && mc.f_91074_.m_20182_().m_82557_(Vec3.m_82539_(centre)) > LEFT * LEFT)
                || now - STAYS_TICKS > leaving;
    }

    private static void layout(Minecraft mc, int n) {
        // Each entry holds x, y, z and a light factor. y stays NaN when the column is not loaded
        // or its surface is out of range, and drawing skips such figures.
        double[][] out = new double[n][];
        double[] at = new double[3];
        for (int i = 0; i <n; i++) {
            // place writes the offset into at. x and z are taken from at[0] and at[1] around the
            // centre block's middle.
            CrowdNet.place(i, n, half, seed, at);
            double x = centre.m_123341_() + 0.5 + at[0];
            double z = centre.m_123343_() + 0.5 + at[1];
            BlockPos column = BlockPos.m_274561_(x, centre.m_123342_(), z);
            double y = Double.NaN;
            float light = 1F;
            if (mc.f_91073_.m_46805_(column)) {
                int top = mc.f_91073_.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        column.m_123341_(), column.m_123343_());
                // A surface more than 3 blocks below or 14 above the centre leaves the figure out.
                if (top >= centre.m_123342_() - 3 && top <= centre.m_123342_() + 14) {
                    y = top;
                    // Shaded by the light level where the figure stands.
                    light = 0.35F + 0.65F * mc.f_91073_.m_46803_(BlockPos.m_274561_(x, top, z)) / 15F;
                }
            }
            // Light runs from 0.35 at light level 0 to 1.0 at level 15.
            out[i] = new double[] {x, y, z, light};
        }
        spots = out;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null || centre == null) {
            return;
        }
        long now = mc.f_91073_.m_46467_();
        if (gone(mc, now)) {
            centre = null;
            return;
        }
        // A count of zero or less draws nothing but keeps the crowd.
        int n = ComfortClientConfig.crowd();
        if (n <= 0) {
            return;
        }
        // Spots are laid out again when the count changes, after 20 ticks, or when game time went
        // backwards.
        if (spots.length != n || now - spotsAt >= 20L || now < spotsAt) {
            layout(mc, n);
            spotsAt = now;
        }

        Vec3 camera = event.getCamera().m_90583_();
        // Time is in seconds with the partial tick added, so the cheer moves smoothly between
        // ticks.
        float time = (now + event.getPartialTick()) / 20F;
        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        // Vertices are given in world coordinates, so the pose is shifted by the camera position.
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        Matrix4f m = pose.m_85850_().m_252922_();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        RenderType layer = RenderType.m_269166_();
        VertexConsumer out = buffers.m_6299_(layer);
        for (int i = 0; i <spots.length; i++) {
            double[] s = spots[i];
            if (Double.isNaN(s[1])) {
                continue;
            }
            double dx = camera.f_82479_ - s[0];
            double dz = camera.f_82481_ - s[2];
            double d = Math.sqrt(dx * dx + dz * dz);
            // Figures nearer than half a block are skipped. This also keeps d clear of zero in the
            // divisions below.
            if (d > SEEN || d < 0.5) {
                continue;
            }
            // Panels run across the line to the camera, so every figure faces it.
            figure(out, m, i, s[0], s[1], s[2], (float) (dz / d), (float) (-dx / d), (float) s[3], time);
        }
        buffers.m_109912_(layer);
        pose.m_85849_();
    }

    /**
     * One cheering figure made of flat panels: legs, torso, arms (raised at the
     * top of the cheer), head and hair.
     */
    private static void figure(VertexConsumer out, Matrix4f m, int i,
                               double x, double y, double z,
                               float rx, float rz, float light, float time) {
        // beat sets both the phase and the speed of the cheer, which is 2.5 + 2·beat.
        double beat = CrowdNet.jitter(seed, i + 1000);
        float phase = (float) (beat * Math.PI * 2);
        float cheer = (float) Math.sin(time * (2.5F + (float) beat * 2F) + phase);
        // Only the upper half of the wave lifts the body, by up to 0.12 blocks. The arms go up
        // once cheer passes 0.55.
        float bob = Math.max(0F, cheer) * 0.12F;
        boolean armsUp = cheer > 0.55F;
        // Colours come from the seed and index, so they stay the same between frames.
        int skin = pick(SKIN, i, 1);
        int hair = pick(HAIR, i, 2);
        int shirt = pick(SHIRT, i, 3);
        int pants = pick(PANTS, i, 4);
        // Each figure's size is scaled by 0.9 plus 0.2 times its own jitter.
        float scale = 0.9F + (float) CrowdNet.jitter(seed, i + 2000) * 0.2F;

        float fy = (float) y + bob;
        // Legs.
        part(out, m, x, z, rx, rz, -0.24F, -0.02F, 0.0F, 0.7F, fy, scale, pants, light);
        part(out, m, x, z, rx, rz, 0.02F, 0.24F, 0.0F, 0.7F, fy, scale, pants, light);
        // Torso.
        part(out, m, x, z, rx, rz, -0.24F, 0.24F, 0.68F, 1.32F, fy, scale, shirt, light);
        // Arms, level or raised.
        if (armsUp) {
            part(out, m, x, z, rx, rz, -0.38F, -0.24F, 1.22F, 1.86F, fy, scale, shirt, light);
            part(out, m, x, z, rx, rz, 0.24F, 0.38F, 1.22F, 1.86F, fy, scale, shirt, light);
        } else {
            part(out, m, x, z, rx, rz, -0.38F, -0.24F, 0.72F, 1.3F, fy, scale, shirt, light);
            part(out, m, x, z, rx, rz, 0.24F, 0.38F, 0.72F, 1.3F, fy, scale, shirt, light);
        }
        // Head and cap of hair.
        part(out, m, x, z, rx, rz, -0.18F, 0.18F, 1.32F, 1.7F, fy, scale, skin, light);
        part(out, m, x, z, rx, rz, -0.2F, 0.2F, 1.62F, 1.78F, fy, scale, hair, light);
    }

    private static int pick(int[] palette, int i, int salt) {
        // The jitter times the palette length is the index, so the jitter must stay below 1 for
        // the index to be in range.
        return palette[(int) (CrowdNet.jitter(seed, i + salt * 10007) * palette.length)];
    }

    /** One flat panel standing in the facing plane. */
    private static void part(VertexConsumer out, Matrix4f m,
                             double cx, double cz, float rx, float rz,
                             float from, float to, float low, float high,
                             float feet, float scale, int rgb, float light) {
        // light dims each channel, so 200 at light 0.5 becomes 100. Alpha stays 0xFF.
        int r = (int) (((rgb >> 16) & 0xFF) * light);
        int g = (int) (((rgb >> 8) & 0xFF) * light);
        int b = (int) ((rgb & 0xFF) * light);
        // (rx, rz) is a unit vector across the line of sight. from and to are offsets along it,
        // and low and high are heights above the feet, all scaled.
        float x0 = (float) cx + rx * from * scale;
        float z0 = (float) cz + rz * from * scale;
        float x1 = (float) cx + rx * to * scale;
        float z1 = (float) cz + rz * to * scale;
        float y0 = feet + low * scale;
        float y1 = feet + high * scale;
        // Four corners, bottom pair then top pair, make one quad.
        out.m_252986_(m, x0, y0, z0).m_6122_(r, g, b, 0xFF).m_5752_();
        out.m_252986_(m, x1, y0, z1).m_6122_(r, g, b, 0xFF).m_5752_();
        out.m_252986_(m, x1, y1, z1).m_6122_(r, g, b, 0xFF).m_5752_();
        out.m_252986_(m, x0, y1, z0).m_6122_(r, g, b, 0xFF).m_5752_();
    }
}
