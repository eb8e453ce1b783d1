/*
 * Draws the client side of a group teleport led by a Whis entity. Pictures arriving through show
 * are kept in a list, each stamped with a local tick clock, and every frame the level-stage
 * handler turns each live picture into deferred shader draws of tubes, spheres and rings. When the
 * local player is in a RISE group, a Ride records this. While it lasts, the camera handler flies a
 * third-person camera along path, the body handler hides the real bodies while ghosts redraws them
 * at the flight point, and the GUI handler whites out the screen. A later kind-3 picture naming
 * the player marks the landing, which restores the camera and starts the fade, and the tick
 * handler prunes expired pictures and ends the ride.
 */
package com.nornelio.dmzsparking.client;

import com.dragonminez.client.render.shader.DMZShaders;
import com.dragonminez.client.render.util.KiMeshFactory;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.math.Axis;
import com.nornelio.dmzsparking.dmz.mixin.client.CameraAngleAccessor;
import com.nornelio.dmzsparking.warp.AngelWarpClientConfig;
import com.nornelio.dmzsparking.warp.AngelWarpConfig;
import com.nornelio.dmzsparking.warp.AngelWarpFx;
import com.nornelio.dmzsparking.warp.AngelWarpRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

import software.bernie.geckolib.event.GeoRenderEvent;

@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class AngelWarpView {

    private AngelWarpView() {
    }

    /**
     * One received picture, the clock value at which it arrived and the level it belongs to.
     * Handlers compare that level with the current one, so pictures from another level are not
     * drawn.
     */
    private record Fx(AngelWarpFx.Picture p, long start, ClientLevel level) {
        /**
         * Linear scan of the group ids; an empty group never matches.
         */
        boolean has(int id) {
            for (int g : p.group()) {
                if (g == id) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The local player's own flight, present only while the player is in a RISE group. before
     * holds the camera type to restore and is null once restored or when the camera never
     * switched; landed is the clock tick of the landing, -1 until one arrives.
     */
    private static final class Ride {
        final Fx fx;
        final boolean follows;
        CameraType before;
        long landed = -1L;

        Ride(Fx fx, boolean follows) {
            this.fx = fx;
            this.follows = follows;
        }
    }

    /**
     * Live pictures in arrival order; pruned in onTick, and cleared on logout or when the level or
     * player goes away.
     */
    private static final List<Fx> ACTIVE = new ArrayList<>();
    private static Ride ride;
    /**
     * Counts unpaused client ticks. Every start and landed stamp is measured against it, and
     * partial ticks are added to it for smooth motion between ticks.
     */
    private static long clock;
    /**
     * Set while the group is drawn at the flight position, so that
     * {@link #onRenderBody} does not cancel those renders.
     */
    private static boolean ghosting;
    /**
     * Projection matrix handed over by the effect queue callback; draw does nothing until it is
     * set.
     */
    private static Matrix4f proj;

    /**
     * Registers a received picture, starts a ride if the local player is in a rising group, and
     * checks whether the picture marks the player's landing. Does nothing when there is no level
     * or player.
     */
    public static void show(AngelWarpFx.Picture p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            return;
        }
        Vec3 at = new Vec3(p.x(), p.y(), p.z());

        // A reappearance can arrive twice a moment apart; a repeat only lands.
        if (p.kind() == AngelWarpFx.BEAM || p.kind() == AngelWarpFx.LAND) {
            for (Fx f : ACTIVE) {
                // Duplicate test: same kind, same level, at most 5 ticks apart and less than 6
                // blocks away (squared distance below 36). The repeat is not added, so it is not
                // drawn a second time, but it can still mark the landing.
                if (f.p().kind() == p.kind() && f.level() == mc.f_91073_
                        && clock - f.start() <= 5 && at.m_82531_(f.p().x(), f.p().y(), f.p().z()) < 36) {
                    land(new Fx(p, clock, mc.f_91073_), mc);
                    return;
                }
            }
        }

        Fx fx = new Fx(p, clock, mc.f_91073_);
        ACTIVE.add(fx);

        // A new rise for this player replaces any earlier ride, restoring that ride's camera
        // first. The follow camera needs both the rules to allow it and open sky above the start
        // point.
        if (p.kind() == AngelWarpFx.RISE && fx.has(mc.f_91074_.m_19879_())) {
            end(mc);
            ride = new Ride(fx, AngelWarpRules.cameraFollows(p.camera(), AngelWarpClientConfig.follows())
                    && openSky(mc.f_91073_, at));
            if (ride.follows) {
                // The current camera type is saved so camera() can put it back later.
                ride.before = mc.f_91066_.m_92176_();
                mc.f_91066_.m_92157_(CameraType.THIRD_PERSON_BACK);
            }
        }
        land(fx, mc);
    }

    /**
     * Collects the MOTION_BLOCKING surface height for the 3x3 columns around the floored position
     * and leaves the decision, together with the floored y, to AngelWarpRules.skyOpen.
     */
    private static boolean openSky(ClientLevel level, Vec3 at) {
        int[] tops = new int[9];
        int i = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                tops[i++] = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, Mth.m_14107_(at.f_82479_) + dx,
                        Mth.m_14107_(at.f_82481_) + dz);
            }
        }
        return AngelWarpRules.skyOpen(tops, Mth.m_14107_(at.f_82480_));
    }

    private static void land(Fx fx, Minecraft mc) {
        // Landing needs a kind-3 picture naming the local player and a ride with no landing yet,
        // so later landing pictures for the same ride are ignored.
        if (fx.p().kind() != 3 || ride == null || ride.landed >= 0L || !fx.has(mc.f_91074_.m_19879_())) {
            return;
        }
        ride.landed = clock;
        camera(mc); // restore the camera for the landing
    }

    /** True while an effect of kind 0 or 1 names the entity {@code id} as its Whis. */
    public static boolean ferrying(int id) {
        for (Fx f : ACTIVE) {
            byte kind = f.p().kind();
            if ((kind == AngelWarpFx.TAP || kind == AngelWarpFx.RISE) && f.p().whis() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while {@code player} belongs to a group whose Whis is close by: for kind 0,
     * or for kind 1 during its first 8 ticks.
     */
    public static boolean holdsOn(Player player) {
        for (Fx f : ACTIVE) {
            byte kind = f.p().kind();
            if (kind != AngelWarpFx.TAP && !(kind == AngelWarpFx.RISE && clock - f.start() < 8)) {
                continue;
            }
            if (f.p().whis() < 0 || f.level() != player.m_9236_() || !f.has(player.m_19879_())) {
                continue;
            }
            Entity whis = player.m_9236_().m_6815_(f.p().whis());
            // The first matching picture decides the result: it is true only if the Whis is loaded
            // and within 1.6 blocks (squared distance below 2.56); later pictures are not checked.
            return whis != null && whis.m_20280_(player) < 1.6 * 1.6;
        }
        return false;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Runs once per tick at the END phase and skips paused ticks, so clock and every age
        // derived from it freeze during a pause.
        if (event.phase != TickEvent.Phase.END || mc.m_91104_()) {
            return;
        }
        if (mc.f_91073_ == null || mc.f_91074_ == null) {
            // With no level or player nothing can be drawn, so pictures are dropped and any ride
            // ends with its camera restored.
            ACTIVE.clear();
            end(mc);
            return;
        }
        clock++;
        // A picture lives for length plus 2 ticks; for example, a RISE with ticks 40 is dropped
        // once its age exceeds 54.
        ACTIVE.removeIf(f -> clock - f.start() > length(f.p()) + 2);

        if (ride != null) {
            long s = clock - ride.fx.start();
            int w = ride.fx.p().ticks();
            // Restore the camera once the flight is over.
            if (s >= w) {
                camera(mc);
            }
            // End after the landing fade, on death, or when no landing arrives in time.
            if ((ride.landed >= 0L && clock - ride.landed > WHITE_OUT)
                    || !mc.f_91074_.m_6084_()
                    || (ride.landed < 0L && s > w + 40)) {
                // WHITE_OUT is 14, so a landed ride ends on the 15th tick after landing, when the
                // overlay has faded; with no landing it ends 41 ticks past the flight length.
                end(mc);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears all state so nothing from the old session keeps drawing or keeps the camera
        // changed.
        ACTIVE.clear();
        end(Minecraft.m_91087_());
    }

    private static int length(AngelWarpFx.Picture p) {
        // RISE pictures stay in ACTIVE 12 ticks beyond their flight length; other kinds last
        // exactly their ticks.
        return p.kind() == AngelWarpFx.RISE ? p.ticks() + 12 : p.ticks();
    }

    private static void camera(Minecraft mc) {
        // Restores the saved camera type at most once; clearing before makes repeat calls do
        // nothing.
        if (ride != null && ride.before != null) {
            mc.f_91066_.m_92157_(ride.before);
            ride.before = null;
        }
    }

    private static void end(Minecraft mc) {
        // The camera must be restored before the ride is dropped, since the saved type lives in
        // the ride.
        camera(mc);
        ride = null;
    }

    // Flight

    static final int RISE = 16;
    /**
     * Height in blocks reached at the end of the rise.
     */
    static final double HEIGHT = 96.0;
    static final double SPEED = 3.0;     // about 60 m/s
    /**
     * Vertical climb per block of forward travel once the rise is over.
     */
    static final double CLIMB = 0.20;
    /**
     * Radii of the outer and inner pillar tubes; HULL is also the radius inside() checks when
     * dimming a pillar.
     */
    static final float HULL = 2.4F;
    static final float CORE = 1.1F;
    /**
     * Alpha factor used for the rider and for a viewer inside a pillar.
     */
    static final float INSIDE = 0.3F;
    /**
     * Ticks of white fade-in before the flight ends and of fade-out after the landing.
     */
    static final int WHITE_IN = 8;
    static final int WHITE_OUT = 14;
    public static final float HOLD_PITCH = 1.7708F;

    /**
     * Where the flight is {@code a} ticks after take-off: a rise to {@code HEIGHT}
     * over {@code RISE} ticks, then onward along the yaw while climbing.
     */
    static Vec3 path(Vec3 centre, float yaw, double a) {
        // The rise eases in quadratically: at a = 8 the point is 96 * 0.5² = 24 blocks up. After
        // tick 16 the run adds 3 blocks per tick forward and 0.6 up, so at a = 20 the point is 12
        // blocks along the yaw and 98.4 up.
        double up = HEIGHT * Math.pow(Mth.m_14008_(a / RISE, 0.0, 1.0), 2.0);
        double on = Math.max(0.0, a - RISE) * SPEED;
        double rad = Math.toRadians(yaw);
        // A yaw faces (-sin, cos).
        return centre.m_82520_(-Math.sin(rad) * on, up + on * CLIMB, Math.cos(rad) * on);
    }

    /**
     * Horizontal unit vector of the yaw, in the same convention as path.
     */
    private static Vec3 forward(float yaw) {
        double rad = Math.toRadians(yaw);
        return new Vec3(-Math.sin(rad), 0.0, Math.cos(rad));
    }

    /**
     * The flight for this instant as anchor, camera, look target and centre, or null
     * when the camera is not following a flight.
     */
    private static Vec3[] flight(Minecraft mc, float pt) {
        // The normal camera applies when there is no follow camera, when the ride is in another
        // level, or when there is no player.
        if (ride == null || !ride.follows || ride.fx.level() != mc.f_91073_ || mc.f_91074_ == null) {
            return null;
        }
        double s = clock - ride.fx.start() + pt;
        AngelWarpFx.Picture p = ride.fx.p();
        // Past the flight length the camera returns to normal even before a landing picture
        // arrives.
        if (s >= p.ticks()) {
            return null;
        }
        Vec3 centre = new Vec3(p.x(), p.y(), p.z());
        Vec3 anchor = path(centre, p.yaw(), s);
        Vec3 fwd = forward(p.yaw());

        Vec3 behind = anchor.m_82546_(fwd.m_82490_(6.0)).m_82520_(0.0, 2.5, 0.0);
        Vec3 eye = mc.f_91074_.m_20299_(pt);
        // Move from the eye to behind the anchor over the first ticks.
        double blend = smooth(s / 6.0);
        // Smoothstep blend: at s = 3 it is 0.5, so the camera is halfway from the eye to the chase
        // point; from s = 6 on it stays at the chase point.
        Vec3 cam = eye.m_82549_(behind.m_82546_(eye).m_82490_(blend));

        // During the rise the camera looks at the anchor itself, and afterwards at a point 4
        // blocks ahead along the yaw.
        Vec3 look = s < RISE
                ? anchor.m_82520_(0.0, 1.0, 0.0)
                : anchor.m_82549_(fwd.m_82490_(4.0)).m_82520_(0.0, 1.0, 0.0);
        // onCamera, onRenderStage and ghosts all rely on this index order.
        return new Vec3[]{anchor, cam, look, centre};
    }

    /**
     * Smoothstep of x clamped to [0, 1]; for example, 0.25 gives 0.15625.
     */
    private static double smooth(double x) {
        x = Mth.m_14008_(x, 0.0, 1.0);
        return x * x * (3 - 2 * x);
    }

    @SubscribeEvent
    public static void onCamera(ViewportEvent.ComputeCameraAngles event) {
        Vec3[] f = flight(Minecraft.m_91087_(), (float) event.getPartialTick());
        if (f == null) {
            return;
        }
        // Yaw uses the same (-sin, cos) facing as forward. Pitch is the negated elevation angle
        // because a positive pitch looks down in this game.
        Vec3 d = f[2].m_82546_(f[1]);
        event.setYaw((float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_)));
        event.setPitch((float) Math.toDegrees(-Math.atan2(d.f_82480_, Math.hypot(d.f_82479_, d.f_82481_))));
        event.setRoll(0.0F);
        ((CameraAngleAccessor) event.getCamera()).dmzsparking$setPosition(f[1]);
    }

    // Hiding bodies during the flight

    @SubscribeEvent
    public static void onRenderBody(GeoRenderEvent.Entity.Pre event) {
        if (ghosting || event.getEntity() == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        int id = event.getEntity().m_19879_();
        // Whether the follow camera is active this frame; when it is not, the rider's group stays
        // visible at its real positions.
        boolean riding = flight(mc, event.getPartialTick()) != null;

        for (Fx f : ACTIVE) {
            if (f.p().kind() != 1 || f.level() != event.getEntity().m_9236_()) {
                continue;
            }
            long a = clock - f.start();
            boolean mine = ride != null && ride.fx == f && riding;
            boolean watching = !f.has(mc.f_91074_.m_19879_());

            // For the local ride with the follow camera active, the group and the Whis are hidden
            // where they stand, because ghosts draws them at the flight point. Players outside the
            // group see members vanish from tick 6 until 2 ticks after the flight, while the Whis
            // stays visible to them.
            if ((mine && (f.has(id) || id == f.p().whis()))
                    || (watching && a >= 6 && a < f.p().ticks() + 2 && f.has(id))) {
                event.setCanceled(true);
                return;
            }
        }
    }

    // Drawing

    @SubscribeEvent
    public static void onRenderStage(RenderLevelStageEvent event) {
        // Only the AFTER_ENTITIES stage is used, so the effects draw once per frame, after
        // entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null || ACTIVE.isEmpty()) {
            return;
        }
        float pt = event.getPartialTick();
        Vec3 cam = event.getCamera().m_90583_();
        // Copy of the stage's model-view matrix. Every draw starts from it in camera-relative
        // coordinates, which is why the positions below subtract cam.
        Matrix4f view = new Matrix4f(event.getPoseStack().m_85850_().m_252922_());
        // Colours are read from config and parsed every frame, falling back to the given default
        // when the value does not parse.
        float[] rim = colour(AngelWarpConfig.read(AngelWarpConfig.RING_COLOUR, "#E8FFFF"), "#E8FFFF");
        float[] edge = colour(AngelWarpConfig.read(AngelWarpConfig.BAND_COLOUR, "#7FE8E0"), "#7FE8E0");
        float[] white = {1.0F, 1.0F, 1.0F};
        Vec3[] flying = flight(mc, pt);

        if (flying != null) {
            // Ghost bodies are rendered right away here, while the shader effects below are
            // queued.
            ghosts(mc, event.getPoseStack(), cam, flying[0], flying[3], pt);
        }

        // Drawing is collected as closures and run later inside the effect queue callback, where
        // the projection matrix is supplied.
        List<Runnable> draws = new ArrayList<>();
        for (Fx f : ACTIVE) {
            if (f.level() != mc.f_91073_) {
                continue;
            }
            AngelWarpFx.Picture p = f.p();
            double a = clock - f.start() + pt;
            Vec3 at = new Vec3(p.x(), p.y(), p.z());
            // Shader time in seconds, at 20 ticks per second.
            float time = (float) (a / 20.0);

            switch (p.kind()) {
                case AngelWarpFx.TAP -> {
                    // Progress runs from 0 to 1 over the picture's ticks; max(1, ...) avoids
                    // dividing by zero when ticks is 0.
                    double x = Mth.m_14008_(a / Math.max(1, p.ticks()), 0.0, 1.0);
                    Entity whis = p.whis() >= 0 ? mc.f_91073_.m_6815_(p.whis()) : null;
                    if (whis != null) {
                        // An orb 0.3 above the Whis's head shrinks from radius 0.65 to 0.25 and
                        // fades as progress goes from 0 to 1.
                        Vec3 orb = whis.m_20318_(pt).m_82520_(0.0, whis.m_20206_() + 0.3, 0.0);
                        draws.add(() -> sphere(view, orb.m_82546_(cam),
                                0.25F + 0.4F * (float) (1.0 - x), (float) (1.0 - x), white, rim, time));
                    }
                    // The ring grows to the configured RING radius (default 5) along a smoothstep
                    // while its alpha falls as 0.85(1 - x²): at x = 0.5 the radius is 2.5 and the
                    // alpha 0.6375.
                    float r = (float) (AngelWarpConfig.read(AngelWarpConfig.RING, 5) * smooth(x));
                    draws.add(() -> ring(view, at.m_82546_(cam), r, 0.85F * (float) (1.0 - x * x), rim, edge, time));
                }
                case AngelWarpFx.RISE -> {
                    // rider means this is the local player's ride; mine adds that the follow
                    // camera is active now.
                    boolean rider = ride != null && ride.fx == f;
                    boolean mine = rider && flying != null;
                    double w = p.ticks();
                    // The pillar fades over the 12 ticks after the rise: at a = 22 fade is 0.5,
                    // and from a = 28 on the pillar is gone.
                    float fade = (float) (1.0 - Mth.m_14008_((a - RISE) / 12.0, 0.0, 1.0));
                    // The pillar top follows the rising head and stops at HEIGHT.
                    double head = Math.min(HEIGHT, path(at, p.yaw(), a).f_82480_ - at.f_82480_);
                    // Dimmed for the rider and for anyone standing inside the pillar.
                    float inside = !rider && !inside(cam, at, HULL) ? 1.0F : INSIDE;

                    if (rider && !mine && a < w) {
                        // A rider without the following camera sees streaks rushing upward.
                        streaks(draws, view, cam, at, new Vec3(0.0, 1.0, 0.0), a, edge, time);
                    }

                    if (fade > 0) {
                        draws.add(() -> tube(view, at.m_82546_(cam), at.m_82520_(0.0, head, 0.0).m_82546_(cam),
                                HULL, 0.35F * fade * inside, rim, edge, time));
                        draws.add(() -> tube(view, at.m_82546_(cam), at.m_82520_(0.0, head, 0.0).m_82546_(cam),
                                CORE, 0.9F * fade * inside, white, rim, time));
                    }

                    // Once the flight time is over, only the fading pillar remains.
                    if (a >= w) {
                        continue;
                    }
                    Vec3 now = path(at, p.yaw(), a);

                    // With the follow camera, a large faint shell surrounds the player and speed
                    // lines run upward during the rise, then along the yaw.
                    if (mine) {
                        draws.add(() -> sphere(view, now.m_82520_(0.0, 1.0, 0.0).m_82546_(cam),
                                4.6F, 0.15F, white, rim, time));
                        streaks(draws, view, cam, now,
                                a < RISE ? new Vec3(0.0, 1.0, 0.0) : forward(p.yaw()), a, edge, time);
                    } else {
                        // Seen from outside: a head with a fading trail.
                        draws.add(() -> sphere(view, now.m_82546_(cam), 3.0F, 1.0F, white, rim, time));
                        for (int k = 0; k < 6; k++) {
                            // Six trail segments, each covering 3 ticks further back along the
                            // path, thin from radius 3.0 to 0.75 and dim from alpha 0.8 to about
                            // 0.13. Clamping to 0 collapses the earliest segments at take-off.
                            Vec3 from = path(at, p.yaw(), Math.max(0.0, a - (k + 1) * 3.0));
                            Vec3 to = path(at, p.yaw(), Math.max(0.0, a - k * 3.0));
                            float rad = 3.0F - k * 0.45F;
                            float alpha = 0.8F * (1.0F - k / 6.0F);
                            // Skip segments too short to draw.
                            if (to.m_82557_(from) > 0.01) {
                                draws.add(() -> tube(view, from.m_82546_(cam), to.m_82546_(cam), rad, alpha, white, rim, time));
                            }
                        }
                    }
                }
                case AngelWarpFx.BEAM -> {
                    double x = Mth.m_14008_(a / Math.max(1, p.ticks()), 0.0, 1.0);
                    // The beam starts 50 blocks behind the target along the yaw and 70 up. Its tip
                    // travels to the target as x goes from 0 to 1, its radius widens from 0.4 to
                    // 1.6, and it fades over the 2 ticks after its ticks run out.
                    Vec3 sky = at.m_82546_(forward(p.yaw()).m_82490_(50)).m_82520_(0, 70, 0);
                    Vec3 tip = sky.m_82549_(at.m_82546_(sky).m_82490_(x));
                    float fade = (float) (1.0 - Mth.m_14008_((a - p.ticks()) / 2.0, 0.0, 1.0));
                    draws.add(() -> tube(view, sky.m_82546_(cam), tip.m_82546_(cam),
                            0.4F + 1.2F * (float) x, 0.9F * fade, white, rim, time));
                    draws.add(() -> sphere(view, tip.m_82546_(cam), 1.6F, fade, white, rim, time));
                }
                case AngelWarpFx.LAND -> {
                    // The pillar drops from 60 blocks to nothing over 14 ticks while the ground
                    // ring grows to radius 4 over 10 ticks, and both fade linearly with progress.
                    double x = Mth.m_14008_(a / p.ticks(), 0.0, 1.0);
                    double top = 60 * (1 - smooth(a / 14.0));
                    float fade = (float) (1.0 - x);
                    float inside = inside(cam, at, HULL) ? INSIDE : 1.0F;
                    if (top > 0.2) {
                        draws.add(() -> tube(view, at.m_82546_(cam), at.m_82520_(0.0, top, 0.0).m_82546_(cam),
                                HULL, 0.35F * fade * inside, rim, edge, time));
                        draws.add(() -> tube(view, at.m_82546_(cam), at.m_82520_(0.0, top, 0.0).m_82546_(cam),
                                CORE, 0.9F * fade * inside, white, rim, time));
                    }
                    float r = (float) (4.0 * smooth(a / 10.0));
                    draws.add(() -> ring(view, at.m_82546_(cam), r, 0.8F * fade, rim, edge, time));
                }
                case AngelWarpFx.GO -> {
                    double x = Mth.m_14008_(a / p.ticks(), 0.0, 1.0);
                    // The column reaches its full 40 blocks at 62.5% of the ticks, when x * 1.6
                    // reaches 1, while fading linearly.
                    double h = 40 * smooth(x * 1.6);
                    float fade = (float) (1.0 - x);
                    draws.add(() -> tube(view, at.m_82546_(cam), at.m_82520_(0.0, h, 0.0).m_82546_(cam),
                            (float) 1.0, 0.9F * fade, white, rim, time));
                }
                default -> {
                }
            }
        }

        if (!draws.isEmpty()) {
            // proj is set before the queued draws run, so each draw uses the projection supplied
            // by the queue.
            PlayerEffectQueue.addKiAttack((stack, matrix) -> {
                proj = matrix;
                draws.forEach(Runnable::run);
            });
        }
    }

    private static boolean inside(Vec3 cam, Vec3 axis, float radius) {
        // True when the camera is within radius + 0.3 of the vertical axis horizontally and no
        // lower than 1 block below its base; there is no upper limit.
        return Math.hypot(cam.f_82479_ - axis.f_82479_, cam.f_82481_ - axis.f_82481_) < radius + 0.3
                && cam.f_82480_ >= axis.f_82480_ - 1.0;
    }

    // Fourteen speed lines around {@code at}, sliding against {@code dir} over time.
    private static void streaks(List<Runnable> draws, Matrix4f view, Vec3 cam, Vec3 at,
                                Vec3 dir, double a, float[] edge, float time) {
        // side is horizontal and perpendicular to dir, with the x axis taking over when dir points
        // mostly up; a cross product then completes the frame as up.
        Vec3 side = dir.f_82480_ > 0.5 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(-dir.f_82481_, 0.0, dir.f_82479_);
        Vec3 up = dir.m_82537_(side).m_82541_();
        for (int i = 0; i < 14; i++) {
            // Angles step by about 2.4 radians so the lines spread around the axis without lining
            // up, while dist cycles between 2.5 and 4.9 blocks.
            double angle = i * 2.39996;
            double dist = 2.5 + (i * 37 % 25) / 10.0;
            double run = 12.0 - (a * 2.2 + i * 5.3) % 24.0;
            Vec3 from = at.m_82520_(0.0, 1.0, 0.0)
                    .m_82549_(side.m_82490_(Math.cos(angle) * dist))
                    .m_82549_(up.m_82490_(Math.sin(angle) * dist))
                    .m_82549_(dir.m_82490_(run));
            // Each line extends 7 blocks back against dir.
            Vec3 to = from.m_82549_(dir.m_82490_(-7.0));
            draws.add(() -> tube(view, from.m_82546_(cam), to.m_82546_(cam), 0.05F, 0.5F, edge, edge, time));
        }
    }

    // Drawing the group in flight

    private static void ghosts(Minecraft mc, PoseStack poseStack, Vec3 cam, Vec3 anchor, Vec3 centre, float pt) {
        // Called only when flight returned a result, so ride is set here.
        AngelWarpFx.Picture p = ride.fx.p();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        // The group plus the Whis, if there is one; entities that are not loaded are skipped.
        List<Integer> ids = new ArrayList<>();
        for (int g : p.group()) {
            ids.add(g);
        }
        if (p.whis() >= 0) {
            ids.add(p.whis());
        }
        // ghosting keeps onRenderBody from cancelling these renders. The finally block resets it
        // and ends the buffer batch even if a render throws.
        ghosting = true;
        try {
            for (int id : ids) {
                Entity e = mc.f_91073_.m_6815_(id);
                if (e == null) {
                    continue;
                }
                // Each entity keeps its offset from the centre, moved along with the anchor.
                Vec3 at = anchor.m_82549_(e.m_20318_(pt).m_82546_(centre));
                // Rendered with a fixed packed light value and the yaw interpolated between the
                // previous and current tick.
                mc.m_91290_().m_114384_(e, at.f_82479_ - cam.f_82479_, at.f_82480_ - cam.f_82480_,
                        at.f_82481_ - cam.f_82481_, Mth.m_14179_(pt, e.f_19859_, e.m_146908_()), pt, poseStack,
                        buffers, 0xF000F0);
            }
        } finally {
            ghosting = false;
            buffers.m_109911_();
        }
    }

    // The white overlay

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        // The overlay only shows during a ride.
        if (ride == null) {
            return;
        }
        float pt = event.getPartialTick();
        double s = clock - ride.fx.start() + pt;
        int w = ride.fx.p().ticks();
        double alpha;
        // After landing, the white fades from full to clear over WHITE_OUT ticks; for example, 7
        // ticks after landing the alpha is 0.5.
        if (ride.landed >= 0L) {
            alpha = 1.0 - Mth.m_14008_((clock - ride.landed + pt) / (float) WHITE_OUT, 0.0, 1.0);
        } else if (s >= w - WHITE_IN) {
            // Before landing, the last WHITE_IN ticks of the flight ramp up to full white: with
            // ticks 40, s = 36 gives 0.5.
            alpha = Mth.m_14008_((s - (w - WHITE_IN)) / (double) WHITE_IN, 0.0, 1.0);
        } else if (s >= RISE) {
            // A faint white while flying high.
            alpha = ride.follows ? 0.08 : 0.20;
        } else {
            return;
        }
        if (alpha <= 0) {
            return;
        }
        GuiGraphics g = event.getGuiGraphics();
        // The alpha goes into the top byte of the ARGB colour filling the whole screen.
        g.m_280509_(0, 0, g.m_280182_(), g.m_280206_(), ((int) (alpha * 255) << 24) | 0xF4FFFF);
    }

    // Colour and meshes

    public static final float HOLD_TURN = 0.35F;

    private static float[] colour(String hex, String fallback) {
        // A negative result from rgb means the text did not parse, so the fallback is parsed
        // instead. The value is then split into red, green and blue from 0 to 1.
        int rgb = AngelWarpRules.rgb(hex);
        rgb = rgb < 0 ? AngelWarpRules.rgb(fallback) : rgb;
        return new float[]{((rgb >> 16) & 0xFF) / 255F, ((rgb >> 8) & 0xFF) / 255F, (rgb & 0xFF) / 255F};
    }

    private static void tube(Matrix4f view, Vec3 from, Vec3 to, float radius, float alpha,
                              float[] core, float[] border, float time) {
        Vec3 d = to.m_82546_(from);
        double length = d.m_82553_();
        // Segments shorter than 0.01 blocks and nearly invisible ones are skipped.
        if (length < 0.01 || alpha <= 0.01F) {
            return;
        }
        PoseStack stack = new PoseStack();
        stack.m_85850_().m_252922_().set(view);
        stack.m_85837_(from.f_82479_, from.f_82480_, from.f_82481_);
        // The mesh is turned by the segment's yaw, then by its pitch asin(-dy / length). The scale
        // then sets x and y to the radius and z to the length, so the cylinder spans from the
        // start point to the end point.
        stack.m_252781_(Axis.f_252436_.m_252977_((float) -Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_))));
        stack.m_252781_(Axis.f_252529_.m_252977_((float) Math.toDegrees(Math.asin(-d.f_82480_ / length))));
        stack.m_85841_(radius, radius, (float) length);
        draw(stack, KiMeshFactory.getCylinderMesh(), alpha, core, border, time);
    }

    private static void ring(Matrix4f view, Vec3 at, float radius, float alpha,
                              float[] core, float[] border, float time) {
        // A ring is a 0.12-block-tall tube just above the ground point; it is skipped when its
        // radius is 0.05 or less.
        if (radius <= 0.05F) {
            return;
        }
        tube(view, at.m_82520_(0.0, 0.02, 0.0), at.m_82520_(0.0, 0.14, 0.0), radius, alpha, core, border, time);
    }

    private static void sphere(Matrix4f view, Vec3 at, float radius, float alpha,
                                float[] core, float[] border, float time) {
        if (alpha <= 0.01F) {
            return;
        }
        PoseStack stack = new PoseStack();
        stack.m_85850_().m_252922_().set(view);
        stack.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
        stack.m_85841_(radius, radius, radius);
        draw(stack, KiMeshFactory.getSphereMesh(), alpha, core, border, time);
    }

    private static void draw(PoseStack stack, VertexBuffer mesh, float alpha, float[] core, float[] border, float time) {
        ShaderInstance shader = DMZShaders.ki3dShader;
        // Nothing draws until the shader is loaded and proj has arrived from the effect queue.
        if (shader == null || proj == null) {
            return;
        }
        // The outline colour is derived from the border colour.
        float[] outline = SparkingWaveRenderer.darker(border);
        shader.m_173356_("colorCore").m_5889_(core[0], core[1], core[2]);
        shader.m_173356_("colorBorder").m_5889_(border[0], border[1], border[2]);
        shader.m_173356_("colorOutline").m_5889_(outline[0], outline[1], outline[2]);
        shader.m_173356_("time").m_5985_(time);
        shader.m_173356_("ProjMat").m_5679_(proj);
        shader.m_173356_("ModelViewMat").m_5679_(stack.m_85850_().m_252922_());
        shader.m_173356_("alphaMult").m_5985_(Math.min(1.0F, alpha));
        shader.m_173356_("zCut").m_5985_(-1.0F);
        shader.m_173356_("zCutFar").m_5985_(2.0F);

        shader.m_173363_();
        mesh.m_85921_();
        mesh.m_253207_(stack.m_85850_().m_252922_(), proj, shader);
        // alphaMult is set back to 1 so later uses of this shader start from full alpha.
        shader.m_173356_("alphaMult").m_5985_(1.0F);
        // Unbinds the vertex buffer and then the shader once the mesh is drawn.
        VertexBuffer.m_85931_();
        shader.m_173362_();
    }
}
