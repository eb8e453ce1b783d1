package com.nornelio.dmzsparking.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A scripted dragon for scenes: it cannot be touched, pushed or hurt and removes itself after a while.
 */
public class SceneDragon extends Entity implements GeoEntity {

    public static final String MODEL = "geo/entity/dragon/shenron.geo.json";
    public static final String TEXTURE = "textures/entity/dragon/shenron.png";
    public static final String ANIMATION = "animations/entity/dragon/shenron.animation.json";
    public static final float SCALE = 3.5F;

    public static final String SUPER_MODEL = "geo/entity/scene/super_shenron.geo.json";
    public static final String SUPER_TEXTURE = "textures/entity/scene/super_shenron.png";
    public static final String SUPER_ANIMATION = "animations/entity/scene/super_shenron.animation.json";

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public SceneDragon(EntityType<? extends SceneDragon> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_20331_(true);
    }

    public static final class Rules {
        /** 60 seconds, then the dragon is removed */
        public static final int MAX_TICKS = 1200;

        private Rules() {}

        public static boolean expired(int age) {
            // The boundary counts: at exactly age 1200 the dragon is expired.
            return age >= MAX_TICKS;
        }

        /**
         * Recolours an RGB colour by its hue, saturation and brightness; greys and colours outside the
         * handled ranges come back unchanged.
         */
        public static int ultimate(int rgb) {
            // Example, pure green 0x00FF00: max 255 and min 0 give v = 1, s = 1 and hue d = 120.
            // The green branch calls hsb(4.9, 1, 1.55), which is clamped to full brightness and
            // gives 0xFF1500.
            int r = rgb >> 16 & 255;
            int g = rgb >> 8 & 255;
            int b = rgb & 255;
            int max = Math.max(r, Math.max(g, b));
            int min = Math.min(r, Math.min(g, b));
            int c = max - min;
            float v = max / 255f;
            float s = max == 0 ? 0 : c / (float) max;
            // Hue in degrees. It is negative when red is largest and blue exceeds green, and is
            // wrapped into 0 to 360 below.
            float d = c == 0 ? 0 : max == r ? 60 * (g - b) / (float) c
                    : max == g ? 60 * (b - r) / (float) c + 120
                    : 60 * (r - g) / (float) c + 240;
            // The wrap matters for the last branch, which takes hues from 340 up as well as below
            // 10.
            d = d < 0 ? d + 360 : d;

            // Grey stays grey
            if (s < 0.15f) { return rgb; }
            // Yellow -> deep gold
            if (d >= 60 && d < 95 && v > 0.4f) {
                return hsb(46, 0.78f, 0.55f + 0.45f * v);
            }
            // Green -> red, brightened
            if (d >= 95 && d < 160) {
                // Hue runs from about 1.2 at d = 95 to 10.9 at d = 160, inside the 0 to 60 that
                // hsb handles.
                return hsb(4 + (d - 114) * 0.15f, Math.max(s, 0.78f), v * 1.55f);
            }
            // Orange: the darker or more yellowish part goes gold, the rest is softened
            if (d >= 10 && d < 50) {
                return d < 15 || v < 0.45f ? hsb(46, 0.78f, 0.62f + 0.5f * v) : hsb(8, s * 0.7f, v);
            }
            // Dark blue -> gold
            if (d >= 180 && d < 230 && v < 0.3f) {
                return hsb(46, 0.8f, 0.6f + 0.5f * v);
            }
            // Very bright reds -> pale yellow
            if ((d >= 340 || d < 10) && v > 0.95f) {
                return hsb(54, 0.6f, 1f);
            }
            // Also reached by yellows with v up to 0.4, hues 50 to 60, 160 to 180 and 230 to 340,
            // blues with v of 0.3 or more, and reds up to v 0.95.
            return rgb;
        }

        /** HSB to RGB for hues between 0 and 60 degrees. */
        private static int hsb(float degrees, float s, float v) {
            // The green branch passes brightness up to 1.55, and 1.55 * 255 = 395 would spill past
            // the 8 bits of red.
            s = Math.min(1f, s);
            v = Math.min(1f, v);
            // Red is the top channel and blue the bottom, which only holds for hues 0 to 60.
            float g = v * (1 - s * (1 - degrees / 60));
            float b = v * (1 - s);
            return Math.round(v * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
        }

        /** Compares {@link #ultimate} against known results, allowing one step per channel. */
        public static List<String> selfTest() {
            List<String> wrong = new ArrayList<>();
            int[][] cases = {
                    {2326552, 12988453}, {5348643, 15940150}, {2251534, 9247510},
                    {8173097, 14595633}, {4401182, 12623146}, {16108934, 16102055},
                    {793120, 11110690},
                    {16329284, 16773222}, {16738940, 16773222},
                    {13442600, 13442600}, {9372693, 9372693}, {16777215, 16777215},
            };
            for (int[] c : cases) {
                int got = ultimate(c[0]);
                if (Math.abs((got >> 16 & 255) - (c[1] >> 16 & 255)) > 1
                        || Math.abs((got >> 8 & 255) - (c[1] >> 8 & 255)) > 1
                        || Math.abs((got & 255) - (c[1] & 255)) > 1) {
                    wrong.add(String.format("ultimate(%06X) = %06X, expected %06X", c[0], got, c[1]));
                }
            }
            return wrong;
        }
    }

    /**
     * Where the sky dragon sits and how large it is, derived from the far plane of the render distance.
     */
    public static final class Sky {
        /** Lowest point, highest point and half width of the body, in model units. */
        public static final double LOW = -5.0;
        public static final double HIGH = 14.5;
        public static final double REACH = 11.0;
        public static final double SKY_SCALE = 30;
        /**
         * 30 * 14 = 420.
         */
        public static final double SKY_DISTANCE = SKY_SCALE * 14;
        static final double EYE = 52.0;
        static final double FAR_SHARE = 0.9;

        private Sky() {}

        /** How much of its full size the dragon gets so that it stays inside the given far plane. */
        public static double share(double depthFar) {
            // Distance to the far corner of the drawing: 420 + 330 = 750 across and (14.5 + 5) *
            // 30 = 585 up, about 951 in all.
            double full = Math.hypot(SKY_DISTANCE + REACH * SKY_SCALE, (HIGH - LOW) * SKY_SCALE);
            // Example: at 2 chunks the far plane is 128, so (115.2 - 52) / 951 = 0.066. At 32
            // chunks (2048) the result is clamped to 1. The 0.01 floor keeps the size above zero.
            return Math.max(0.01, Math.min(1, (depthFar * FAR_SHARE - EYE) / full));
        }

        /** Position relative to the entity for a yaw, scaled by {@link #share}. */
        public static double[] offset(float yaw, double share) {
            double r = Math.toRadians(yaw);
            double d = SKY_DISTANCE * share;
            // Lifting by -LOW puts the lowest point of the body exactly at the entity's height.
            // Yaw 0 places the dragon along -z.
            return new double[]{Math.sin(r) * d, -LOW * SKY_SCALE * share, -Math.cos(r) * d};
        }

        /** Render box around the entity that holds the full-size dragon, as min x, y, z and max x, y, z. */
        public static double[] box(float yaw) {
            // Built at full size. At a smaller share every point moves toward the entity along a
            // straight line, and the min and max with 0 keep the entity inside the box. So this
            // one box holds every share.
            double[] o = offset(yaw, 1);
            double w = REACH * SKY_SCALE;
            return new double[]{Math.min(0, o[0] - w), 0, Math.min(0, o[2] - w),
                    Math.max(0, o[0] + w), o[1] + HIGH * SKY_SCALE, Math.max(0, o[2] + w)};
        }

        /** Whether box b holds the dragon drawn at the given yaw and share. */
        static boolean holds(double[] b, float yaw, double share) {
            double[] o = offset(yaw, share);
            double s = SKY_SCALE * share;
            double w = REACH * s;
            // The 1e-9 absorbs float error at the bottom, which is exactly 0 in theory.
            return b[0] <= o[0] - w && b[3] >= o[0] + w && b[2] <= o[2] - w && b[5] >= o[2] + w
                    && b[1] <= o[1] + LOW * s + 1e-9 && b[4] >= o[1] + HIGH * s;
        }

        /** Checks every render distance from 2 to 32 chunks and several yaws. */
        public static List<String> selfTest() {
            List<String> wrong = new ArrayList<>();
            double[] old = {-24, 0, -24, 24, 40, 24};
            for (int chunks = 2; chunks <= 32; chunks++) {
                // The far plane is taken as four times the render distance in blocks.
                double far = chunks * 16. * 4;
                double k = share(far);
                for (float yaw : new float[]{0, 37, 90, 180, -135, 271}) {
                    if (!holds(box(yaw), yaw, k)) {
                        wrong.add("sky box at " + chunks + " chunks, yaw " + yaw + " misses the drawing");
                    }
                    // The old fixed box must fail, otherwise this test proves nothing.
                    if (holds(old, yaw, k)) {
                        wrong.add("the old 48 x 40 box holds the drawing at " + chunks + " chunks"
                                + " - the check cannot tell");
                    }
                    double[] o = offset(yaw, k);
                    double s = SKY_SCALE * k;
                    // Farthest point of the drawing plus the same EYE margin that share subtracts.
                    double reach = Math.hypot(Math.hypot(o[0], o[2]) + REACH * s,
                            o[1] + HIGH * s) + EYE;
                    if (reach > far) {
                        wrong.add("at " + chunks + " chunks the dragon reaches " + Math.round(reach)
                                + ", the far plane " + Math.round(far));
                    }
                    if (o[1] + LOW * s < -1e-9) {
                        wrong.add("at " + chunks + " chunks the tail is in the ground");
                    }
                }
            }
            // At 32 chunks share must reach 1, and yaw 0 must put the dragon SKY_DISTANCE along
            // -z.
            if (share(32 * 16. * 4) < 1 || Math.abs(offset(0, 1)[2] + SKY_DISTANCE) > 1e-9) {
                wrong.add("at 32 chunks the dragon is not drawn full size "
                        + SKY_DISTANCE + " behind");
            }
            return wrong;
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Removal only where f_46443_ is false. f_19797_ is the age handed to Rules.expired.
        if (!this.m_9236_().f_46443_ && Rules.expired(this.f_19797_)) {
            this.m_146870_();
        }
    }

    @Override
    protected void m_8097_() {}

    @Override
    protected void m_7378_(CompoundTag tag) {}

    @Override
    protected void m_7380_(CompoundTag tag) {}

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    @Override
    public AABB m_6921_() {
        if (inSky()) {
            // Sky.box is relative to the entity, so it is shifted by the entity position here.
            double[] b = Sky.box(m_146908_());
            return new AABB(m_20185_() + b[0], m_20186_() + b[1], m_20189_() + b[2],
                    m_20185_() + b[3], m_20186_() + b[4], m_20189_() + b[5]);
        }
        // Fixed 48 x 40 x 48 box for the dragon standing on the ground
        return new AABB(m_20185_() - 24, m_20186_(), m_20189_() - 24,
                m_20185_() + 24, m_20186_() + 40, m_20189_() + 24);
    }

    @Override
    public boolean m_6783_(double distance) {
        // The sky dragon renders at any distance, the ground dragon within 128 blocks.
        return inSky() || distance < 128 * 128;
    }

    /** Whether this is the super shenron drawn in the sky. */
    public boolean inSky() {
        // Only the SCENE_SUPER_SHENRON type counts. Every other type of this class gets the ground
        // box and the 128-block limit.
        return m_6095_() == SparkingEntities.SCENE_SUPER_SHENRON.get();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Transition length 0, so IDLE starts at once and loops for the dragon's whole life.
        controllers.add(new AnimationController<>(this, "controller", 0, state -> state.setAndContinue(IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
