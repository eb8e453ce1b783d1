package com.nornelio.dmzsparking.client;

import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.util.TextUtil;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.item.DragonRadarItem;
import com.dragonminez.common.quest.QuestTextFormatter;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.present.PresentClient;
import com.nornelio.dmzsparking.hud.StatusBoard;
import com.nornelio.dmzsparking.living.SagaResident;
import com.nornelio.dmzsparking.origin.LessonHud;
import com.nornelio.dmzsparking.story.StoryTracker;
import com.nornelio.dmzsparking.story.TrackerMark;
import com.nornelio.dmzsparking.story.TrackerTargetS2CPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

import software.bernie.geckolib.event.GeoRenderEvent;

/**
 * The story tracker's HUD: a slanted plate naming the tracked place and task, an arrow or chevron
 * pointing at the mark, the lesson plate, the status boards, and the swap offer plate over another
 * player. When there is no point to show, the plate can still give the reason.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class StoryTrackerHud {

    /** The DragonMineZ smooth font; every string goes through the style so the panel keeps one face. */
    private static final ResourceLocation DMZ_FONT = ResourceLocation.fromNamespaceAndPath("dragonminez", "smooth");

    /** Gold carries the place name; white the lines under it. */
    private static final int GOLD = 0xF5C850;
    private static final int ORANGE = 0xEE781E;
    private static final int WHITE = 0xECECEC;
    private static final int LIGHT = 0xCDD4E4;
    private static final int NAVY_TOP = 0x161B2E;
    private static final int NAVY_BOTTOM = 0x0A0C16;
    private static final int BORDER = 0xFF000000;
    private static final int EMBER = 0xFFAA3C;
    private static final int ARROW_EDGE = 0x140E04;

    /** The plate's height with a single line under the place name. */
    private static final int PANEL_HEIGHT = 26;
    /** Both ends of the plate slant back by this much. */
    private static final int SKEW = 6;
    /** The bright band down the slanted end. */
    private static final int ACCENT = 3;
    private static final int ICON_X = 21;
    private static final int TEXT_X = 34;
    private static final int TEXT_RIGHT = 10;
    /** The place name sits on the upper of the two lines, the task under it. */
    private static final int LINE_ONE = 4;
    private static final int LINE_TWO = 14;
    /** A task wraps inside the plate; these bound how much it may take before it is cut to fit. */
    private static final int LINE_WIDTH_MAX = 190;
    private static final int LINES_MAX = 4;
    private static final int LINE_STEP = 10;
    private static final float ICON_RETICLE = 15F;
    private static final float ICON_TURN = 20F;
    /** A lesson plate with step bars is taller than the plain plate. */
    private static final int LESSON_HEIGHT = 38;
    private static final int LESSON_ICON_Y = 17;
    private static final int KEY_PAD = 6;
    private static final int KEY_GAP = 6;
    /** One slanted bar per step the lesson has. */
    private static final int SEGMENT_W = 14;
    private static final int SEGMENT_GAP = 3;
    private static final int SEGMENT_Y = 29;
    private static final int SEGMENT_EMPTY = 0xFF363C50;
    private static final int GREEN = 0x76DE5C;
    private static final long SUCCESS_MILLIS = 1500L;

    /** Within this flat distance the mark counts as reached and no hint is drawn. */
    private static final double GONE_WITHIN = 4.0;

    /** The column measured when no figure stands on the mark: about a standing figure's height. */
    private static final double BARE_HEIGHT = 2.0;
    /** The half width of that column. */
    private static final double BARE_HALF_WIDTH = 0.3;
    /** How far around the mark to look for the figure standing on it. */
    private static final double FIGURE_SEARCH = 6.0;
    /** How far below the top of the figure the upper line of sight is aimed. */
    private static final double SIGHT_INSET = 0.1;

    /** The edge arrow's size, and the glow under it. */
    private static final float ARROW_SIZE = 13F;
    private static final float ARROW_GLOW = 17F;
    private static final float ARROW_GLOW_ALPHA = 0.22F;
    /** How far the edge arrow keeps from the screen's sides and bottom. */
    private static final float EDGE_SIDE = 24F;
    private static final float EDGE_BOTTOM = 62F;
    private static final float CHEVRON_GLOW = 12F;
    private static final float CHEVRON_GLOW_ALPHA = 0.16F;

    /** The smallest clip depth a point may have and still be projected. */
    private static final float NEAR = 0.05F;

    /**
     * A projection older than this is not used: the hint would be drawn over a frame the player is no
     * longer looking at.
     */
    private static final long STALE_NANOS = 250_000_000L;

    /** Triangle segments around a glow. */
    private static final int SEGMENTS = 32;

    /** How many ticks a changed verdict must hold before it is logged. */
    private static final long VERDICT_HOLDS = 10L;
    /** The fewest ticks between two logged verdicts. */
    private static final long TELL_GAP = 100L;

    private static TrackerTargetS2CPacket target;

    /** The frame the mark was last projected for: its view and projection, and whose eye they used. */
    private static final Matrix4f VIEW = new Matrix4f();
    private static final Matrix4f PROJECTION = new Matrix4f();
    private static Vec3 cameraAt = Vec3.ZERO;
    private static long projectedAt;
    /**
     * One shared scratch vector: clip() writes it, and the caller must read it before the next
     * clip().
     */
    private static final Vector4f CLIP = new Vector4f();

    /**
     * The figure standing on the mark, and whether the camera sees its top and its middle; re-read once
     * per game tick. Null when no loaded figure is there.
     */
    private static LivingEntity figure;
    /**
     * Game time never equals this, so the first call always searches for a figure.
     */
    private static long figureTick = Long.MIN_VALUE;
    private static boolean sightTop;
    private static boolean sightMiddle;

    /** The mark's figures drawn in the frame being rendered, and those drawn in the last finished frame. */
    private static final Set<Entity> DRAWING = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Set<Entity> DRAWN = Collections.newSetFromMap(new IdentityHashMap<>());

    /** How much of the arrow is shown; -1 until the first frame that draws it, so nothing snaps into being. */
    private static float shown = -1F;
    private static long shownAt;

    /** The last verdict seen and since which tick, and the last one logged and when. */
    private static int verdict = -1;
    private static long verdictSince;
    private static int told = -1;
    /**
     * Half of Long.MIN_VALUE: far enough in the past that the first verdict is not held back by
     * TELL_GAP, while now - toldAt still cannot overflow.
     */
    private static long toldAt = -4611686018427387904L;

    /** Why there is no point to show, or null. */
    private static Component reason;

    private StoryTrackerHud() {
    }

    /** What the last packet says is there, if anything. */
    public static TrackerTargetS2CPacket current() {
        return target;
    }

    public static void apply(TrackerTargetS2CPacket packet) {
        TrackerTargetS2CPacket previous = target;
        target = packet.active() ? packet : null;
        // An inactive packet carries its reason in name. An empty name means there is simply
        // nothing to show, and no reason plate is drawn.
        reason = packet.active() || packet.name().getString().isEmpty() ? null : packet.name();

        // The same point keeps the cached figure, verdicts and arrow fade. A task change alone is
        // only logged, so the arrow does not restart.
        if (previous != null && target != null && samePoint(previous, target)) {
            if (!previous.task().getString().equals(target.task().getString())) {
                DMZSparking.LOGGER.debug("[Story] tracker task on this client: {}", target.task().getString());
            }
            return;
        }
        // Any other change starts the mark from scratch: a new figure search, new verdicts, and
        // the arrow fading in again from -1.
        forget();
        DMZSparking.LOGGER.info("[Story] tracker on this client: {}", packet.active()
                ? packet.name().getString() + " - " + packet.place().getString()
                + " in " + packet.dimension()
                + ", recommended battle power "
                + (packet.recommendedBP() > 0 ? Math.round(packet.recommendedBP()) : "none")
                + (packet.task().getString().isEmpty() ? "" : "; task: " + packet.task().getString())
                : reason != null ? "no point - " + reason.getString() : "nothing to show");
    }

    private static boolean samePoint(TrackerTargetS2CPacket a, TrackerTargetS2CPacket b) {
        // Texts are compared by their plain strings, so a style-only change still counts as the
        // same point. Coordinates must match exactly.
        return a.dimension().equals(b.dimension())
                && a.x() == b.x() && a.y() == b.y() && a.z() == b.z()
                && a.recommendedBP() == b.recommendedBP()
                && a.place().getString().equals(b.place().getString())
                && a.name().getString().equals(b.name().getString());
    }

    @SubscribeEvent
    public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        // Leaving the world clears the target, boards, lesson and combat stamps, so a later
        // session starts with nothing left over.
        target = null;
        reason = null;
        forget();
        LessonHudState.clear();
        StatusBoardState.clear();
        hurtAt = -4611686018427387904L;
        attackAt = -4611686018427387904L;
    }

    /** Notes the tick the player was last hurt. */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.getInstance();
        // Read once per tick, at END, so hurtBefore moves in step with hurtTime.
        if (event.phase != TickEvent.Phase.END || mc.player == null || mc.level == null) {
            return;
        }
        int hurt = mc.player.hurtTime;
        // Only a rise in hurtTime counts as a new hit. It counts down after a hit, and a steady or
        // falling value would otherwise keep re-stamping hurtAt.
        if (hurt > hurtBefore) {
            hurtAt = mc.level.getGameTime();
        }
        hurtBefore = hurt;
    }

    /** Notes the tick the local player last attacked. */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getEntity() == mc.player && mc.level != null) {
            attackAt = mc.level.getGameTime();
        }
    }

    /** Whether the player is fighting: locked on, or recently hurt or attacking. */
    private static boolean fighting(Minecraft mc) {
        long now = mc.level.getGameTime();
        return TrackerPanelLayout.inCombat(LockOnEvent.getLockedTarget() != null,
                now - hurtAt, now - attackAt);
    }

    /** The hurt time last seen, for noticing the tick the player is hurt. */
    private static int hurtBefore;
    /**
     * Same far-past start as toldAt, so a fresh session never counts as recently hurt or
     * attacking, and now - hurtAt stays positive without overflow.
     */
    private static long hurtAt = -4611686018427387904L;
    private static long attackAt = -4611686018427387904L;

    /** Forgets everything remembered about the previous mark: its figure, the verdicts and the arrow's fade. */
    private static void forget() {
        figure = null;
        figureTick = Long.MIN_VALUE;
        sightTop = false;
        sightMiddle = false;
        DRAWING.clear();
        DRAWN.clear();
        shown = -1F;
        verdict = -1;
        told = -1;
        toldAt = -4611686018427387904L;
    }

    /**
     * The overlay registers on the mod bus like the rest of the HUD; declared here so the whole of what
     * the player sees of the tracker is one file to find.
     */
    @Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Registration {
        private Registration() {
        }

        @SubscribeEvent
        public static void overlays(RegisterGuiOverlaysEvent event) {
            // Registered above the hotbar, so the plates and hint draw over it.
            event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "story_tracker", StoryTrackerHud::renderHud);
        }
    }

    /**
     * Keeps the frame's view, projection and camera for the overlay drawn after it, and moves the figures
     * drawn during the frame into the finished set.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The offer plate projects with the same matrices, so the frame is kept while either a
        // target or an offer exists.
        if (target == null && offer == null) {
            return;
        }
        // Bodies drawn in a frame fall between AFTER_SKY and AFTER_PARTICLES. Clearing here and
        // moving the set at AFTER_PARTICLES leaves DRAWN holding exactly the last finished frame's
        // figures.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_SKY) {
            DRAWING.clear();
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        // The view, projection and camera must all come from the same stage and frame, or clip()
        // would mix two frames.
        VIEW.set(event.getPoseStack().last().pose());
        PROJECTION.set(event.getProjectionMatrix());
        cameraAt = event.getCamera().getPosition();
        projectedAt = System.nanoTime();
        // Replaced rather than merged: a figure not drawn in this frame must drop out, so the hint
        // can come back when it leaves view.
        DRAWN.clear();
        DRAWN.addAll(DRAWING);
        DRAWING.clear();
    }

    /** A body is recorded before it is drawn; only the bodies near the mark are kept. */
    @SubscribeEvent
    public static void onFigureDrawn(GeoRenderEvent.Entity.Pre event) {
        TrackerTargetS2CPacket t = target;
        Entity drawn = event.getEntity();
        if (t != null && (drawn instanceof DBSagasEntity || drawn instanceof QuestNPCEntity)
                && drawn.distanceToSqr(t.x(), t.y(), t.z()) <= 36.0) {
            DRAWING.add(drawn);
        }
    }

    // ----- Swap offer plate over a challengeable player -----

    /** Entity id, name, recommended power, the player's own power, and a danger rating (above 2: unrated). */
    public record Offer(int entity, String name, long recommended, long power, int danger) {
    }

    public static void offer(Offer next) {
        // A negative entity id clears the offer. offerAt is stamped on clears too.
        offer = next != null && next.entity() >= 0 ? next : null;
        offerAt = System.currentTimeMillis();
    }

    private static final long OFFER_HOLD = 20_000L;
    private static final double OFFER_RANGE = 64.0;
    /** The plate's fixed height; its width grows with the name and power it carries. */
    private static final int OFFER_HEIGHT = 20;
    private static final int OFFER_PAD = 8;
    /** The plate's narrowest width. */
    private static final int OFFER_MIN_W = 64;
    /** The glass is fainter than the tracker plate's ground: it lies over another player's head, not over the HUD. */
    private static final float OFFER_GLASS = 0.8F;

    /** The offer last received, and when: a stale offer is not drawn. */
    private static volatile Offer offer;
    /**
     * Written by offer() and read while rendering. drawOffer copies the offer into a local once,
     * so one frame sees a single offer.
     */
    private static volatile long offerAt;

    private static void drawOffer(GuiGraphics graphics, Minecraft mc, float partialTick, int width, int height) {
        Offer o = offer;
        // Drawn only while enabled, younger than OFFER_HOLD, over the world or chat, and with a
        // projection no older than STALE_NANOS.
        if (o == null || !TrackerPanelConfig.offerPlate()
                || System.currentTimeMillis() - offerAt > OFFER_HOLD
                || mc.player == null || mc.level == null || mc.options.hideGui
                || mc.screen != null && !(mc.screen instanceof ChatScreen)
                || System.nanoTime() - projectedAt > STALE_NANOS) {
            return;
        }
        Entity actor = mc.level.getEntity(o.entity());
        if (actor == null || !actor.isAlive() || actor.distanceToSqr(mc.player) > OFFER_RANGE * OFFER_RANGE) {
            return;
        }
        Vec3 at = actor.getPosition(partialTick);
        // Aimed 1.1 blocks above the top of the actor's box, so the plate floats over the head.
        clip(at.x, at.y + actor.getBbHeight() + 1.1, at.z);
        // A w at or below NEAR means the point is behind or almost at the camera. Dividing by it
        // would mirror or explode the screen position.
        if (CLIP.w <= NEAR) {
            return;
        }
        // Clip space to GUI pixels, y flipped. For example, x/w = 0 lands at width / 2, and y/w =
        // 1 lands at the top edge, 0.
        float sx = (CLIP.x / CLIP.w * 0.5F + 0.5F) * width;
        float sy = (0.5F - CLIP.y / CLIP.w * 0.5F) * height;

        Font font = mc.font;
        boolean unrated = o.danger() > 2;
        int verdictColour = unrated ? LIGHT
                : o.danger() == 0 ? GREEN
                : o.danger() == 1 ? 0xF5D246
                : 0xEB5046;
        Component title = Component.literal(o.name().toUpperCase(Locale.ROOT)).withStyle(text(WHITE));
        Component power = Component.literal(o.recommended() > 0
                        ? String.format(Locale.ROOT, "%,d", o.recommended()) : "?")
                .withStyle(text(verdictColour));
        // Power beside the name, smaller: the name is the read, the number the check.
        final float subScale = 0.75f;
        int powerW = Math.round(font.width(power) * subScale);
        // The width is pad, title, pad, scaled power and a 5-pixel end, with OFFER_MIN_W as the
        // floor. For example, a 40-pixel title and 20-pixel power give 8 + 40 + 8 + 20 + 5 = 81.
        int w = Math.max(OFFER_PAD + font.width(title) + OFFER_PAD + powerW + 5, OFFER_MIN_W);
        // Centred on the projected point but clamped 2 pixels inside the screen on both sides.
        int x = Math.max(2, Math.min(width - w - 2, Math.round(sx - w / 2F)));
        // Set 4 pixels above the point. The bottom clamp leaves room for the 3-pixel pointer under
        // the plate.
        int y = Math.max(2, Math.min(height - OFFER_HEIGHT - 6, Math.round(sy - OFFER_HEIGHT - 4F)));

        // Pending GUI batches are drawn first, so the Tesselator quads below land in order with
        // the text.
        graphics.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        graphics.pose().pushPose();
        graphics.pose().translate(x, y, 0F);
        Matrix4f m = graphics.pose().last().pose();
        float ground = TrackerPanelConfig.now().clamped().groundAlpha() * OFFER_GLASS;

        // The same plate the tracker wears, so a player reads both as the same system rather than two.
        plate(m, 0, 0, w, OFFER_HEIGHT, GOLD, ground);
        // The downward pointer over whoever is being read about, in the plate's ground colour.
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder buffer = Tesselator.getInstance().getBuilder();
        buffer.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // The pointer stays within the plate's padding, even when the actor sits near the screen
        // edge.
        float px = Math.max(OFFER_PAD, Math.min(w - OFFER_PAD, sx - x));
        put(buffer, m, px - 3, OFFER_HEIGHT, NAVY_BOTTOM, ground);
        // A QUADS entry with two equal corners collapses into the triangle of the pointer.
        put(buffer, m, px, OFFER_HEIGHT + 3, NAVY_BOTTOM, ground);
        put(buffer, m, px, OFFER_HEIGHT + 3, NAVY_BOTTOM, ground);
        put(buffer, m, px + 3, OFFER_HEIGHT, NAVY_BOTTOM, ground);
        Tesselator.getInstance().end();

        TextUtil.drawStringWithBorder(graphics, font, title.getVisualOrderText(), OFFER_PAD, 3, WHITE, BORDER);
        graphics.pose().pushPose();
        graphics.pose().translate(w - 5 - powerW, 4, 0);
        graphics.pose().scale(subScale, subScale, 1F);
        TextUtil.drawStringWithBorder(graphics, font, power.getVisualOrderText(), 0, 0, verdictColour, BORDER);
        graphics.pose().popPose();

        // The comparison as a bar: the player's power against the recommended one.
        int barW = w - OFFER_PAD - 16;
        // An unrated offer shows an empty bar, and one with no recommendation a full bar.
        // Otherwise the ratio is capped at 1: power 500 against 1000 fills half.
        double share = unrated ? 0.0
                : o.recommended() <= 0 ? 1.0
                : Math.min(1.0, (double) o.power() / o.recommended());
        graphics.fill(OFFER_PAD, 13, OFFER_PAD + barW, 15, 0xE61E2232);
        // At least 1 pixel is filled, so a tiny share still shows its colour.
        graphics.fill(OFFER_PAD, 13, OFFER_PAD + Math.max(1, (int) Math.round(barW * share)), 15, verdictColour | 0xFF000000);

        // A padlock at the corner, hard edges and one accent colour.
        int mx = w - 11, my = 11;
        graphics.fill(mx, my, mx + 5, my + 1, 0xFFCDD4E4);
        graphics.fill(mx, my + OFFER_HEIGHT - 14, mx + 5, my + OFFER_HEIGHT - 13, 0xFFCDD4E4);
        graphics.fill(mx, my, mx + 1, my + OFFER_HEIGHT - 13, 0xFFCDD4E4);
        graphics.fill(mx + 4, my, mx + 5, my + OFFER_HEIGHT - 13, 0xFFCDD4E4);
        graphics.fill(mx + 2, my, mx + 3, my + 3, 0xFFCDD4E4);
        graphics.fill(mx + 3, my + 1, mx + 4, my + 3, 0xFFEE781E);

        graphics.pose().popPose();
        graphics.flush();
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    private static void renderHud(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        // The offer plate first, so the tracker's own plates land on top of it.
        drawOffer(graphics, Minecraft.getInstance(), partialTick, width, height);
        TrackerTargetS2CPacket t = target;
        LessonHud.State lesson = LessonHudState.state();
        Minecraft mc = Minecraft.getInstance();
        Component why = reason;
        StatusBoard.Board board = StatusBoardState.now(false);
        StatusBoard.Board call = StatusBoardState.now(true);
        boolean boards = board != null || call != null;
        // A board or a running training exercise takes the place of the reason.
        if (boards || DivineTrainingScreen.exercising() || DestroyerCareerScreen.exercising()) {
            why = null;
        }
        // && binds before ||: this returns when there is nothing at all to show, or when no world,
        // a hidden GUI or the debug screen rules drawing out.
        if (t == null && why == null && !lesson.active() && !boards
                || mc.player == null || mc.level == null
                || mc.options.hideGui || mc.options.renderDebug) {
            return;
        }
        // Only over the world or the chat.
        if (mc.screen != null && !(mc.screen instanceof ChatScreen)) {
            return;
        }
        TrackerPanelLayout.Settings settings = TrackerPanelConfig.now().clamped();
        // While hidden, the target and reason are dropped, but a lesson or board still draws.
        if (TrackerPanelLayout.hidden(settings, fighting(mc))) {
            t = null;
            why = null;
            if (!lesson.active() && !boards) {
                return;
            }
        }

        boolean here = t != null && mc.level.dimension().location().equals(t.dimension());
        Vec3 feet = mc.player.getPosition(partialTick);
        // Horizontal distance only. A mark straight above or below counts as reached within
        // GONE_WITHIN.
        double flat = t == null ? 0.0
                : Math.hypot(t.x() - feet.x, t.z() - feet.z);

        graphics.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // The hint only in the mark's world, away from it, and with a fresh projection.
        if (here && flat >= GONE_WITHIN && System.nanoTime() - projectedAt < STALE_NANOS) {
            drawMark(graphics, mc, t, partialTick, width, height);
        }
        // What the boards below stand on, so they can step clear of it.
        int[] under = null;
        // One plate at a time: a lesson over the target, and the target over the reason.
        if (lesson.active()) {
            under = drawLesson(graphics, mc, lesson, settings, width, height);
        } else if (t != null) {
            under = drawPanel(graphics, mc, t, here, flat, settings, width, height);
        } else if (why != null) {
            under = drawPlate(graphics, mc, Component.translatable("gui.dmzsparking.tracker.reason_title"),
                    why.copy().withStyle(text(LIGHT)), settings, width, height);
        }
        drawBoards(graphics, mc, board, call, under, settings, width, height);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * Points at the mark: an arrow at the screen's edge while it is off screen, a chevron over it while it
     * is on screen, both fading out once the figure on it is seen.
     */
    private static void drawMark(GuiGraphics graphics, Minecraft mc, TrackerTargetS2CPacket t,
                                 float partialTick, int width, int height) {
        LivingEntity body = figureAt(mc, t);
        // With no figure, a standing-height column over the packet's point is measured instead.
        AABB box = body == null
                ? new AABB(t.x() - BARE_HALF_WIDTH, t.y(), t.z() - BARE_HALF_WIDTH,
                t.x() + BARE_HALF_WIDTH, t.y() + BARE_HEIGHT, t.z() + BARE_HALF_WIDTH)
                // The drawn pose, not the current one, so the hint stays on a moving body.
                : body.getBoundingBox().move(
                Mth.lerp(partialTick, body.xo, body.getX()) - body.getX(),
                Mth.lerp(partialTick, body.yo, body.getY()) - body.getY(),
                Mth.lerp(partialTick, body.zo, body.getZ()) - body.getZ());
        double midX = (box.minX + box.maxX) / 2.0;
        double midZ = (box.minZ + box.maxZ) / 2.0;
        // Aimed at the top of the column, not its centre.
        clip(midX, box.maxY, midZ);
        TrackerMark.Hint hint = TrackerMark.hint(CLIP.x, CLIP.y, CLIP.w, NEAR, width, height,
                EDGE_SIDE, EDGE_BOTTOM, 20F, TrackerMark.chevronRise());

        // Whether the figure is actually seen decides whether the hint gives way.
        boolean drawn = body != null && DRAWN.contains(body);
        // Seen only counts while the hint is on screen, so an off-screen mark always keeps its
        // edge arrow.
        boolean seen = hint.onScreen() && TrackerMark.seen(body != null, drawn, sightTop, sightMiddle);
        tell(mc, t, body, box, drawn, hint.onScreen(), seen);
        long now = System.nanoTime();
        // The elapsed time is in seconds, and shownAt must be stamped every drawn frame, or the
        // next step would fade over the whole gap.
        shown = TrackerMark.fade(shown, seen ? 0F : 1F, (now - shownAt) / 1_000_000_000F);
        shownAt = now;

        // The edge arrow and chevron share the same fade and are split by the hint's shares, so
        // one form can blend into the other near the screen edge.
        float edge = shown * hint.edgeShare() * hint.edgeCertainty();
        if (edge > 0F) {
            drawEdgeArrow(graphics, hint.x(), hint.y(), hint.angle(), edge);
        }
        float chevron = shown * hint.chevronShare();
        if (chevron > 0F) {
            drawChevron(graphics, hint.x(), hint.y(), chevron);
        }
    }

    /** The edge form: an arrow with a glow under it, turned toward the mark. */
    private static void drawEdgeArrow(GuiGraphics graphics, float x, float y, float angle, float alpha) {
        var pose = graphics.pose();
        glow(pose.last().pose(), x, y, ARROW_GLOW, EMBER, ARROW_GLOW_ALPHA * alpha);
        pose.pushPose();
        pose.translate(x, y, 0F);
        // The blades point up; a quarter turn more lines them up with the hint's angle.
        pose.mulPose(Axis.ZP.rotation(angle + Mth.HALF_PI));
        arrow(pose.last().pose(), ARROW_SIZE, alpha);
        pose.popPose();
    }

    /** The on-screen form: a smaller arrow hanging over the mark. */
    private static void drawChevron(GuiGraphics graphics, float x, float y, float alpha) {
        var pose = graphics.pose();
        glow(pose.last().pose(), x, y, CHEVRON_GLOW, EMBER, CHEVRON_GLOW_ALPHA * alpha);
        pose.pushPose();
        pose.translate(x, y, 0F);
        // A chevron over a head points at the ground: 180 degrees is straight down on screen.
        pose.mulPose(Axis.ZP.rotation((float) Math.PI));
        arrow(pose.last().pose(), 10F, alpha);
        pose.popPose();
    }

    /**
     * Logs, once a changed verdict has held and not too soon after the last line, why the hint is shown
     * or gives way: which figure stands on the mark, whether it was drawn, and the lines of sight to it.
     */
    private static void tell(Minecraft mc, TrackerTargetS2CPacket t, LivingEntity body, AABB box,
                             boolean drawn, boolean onScreen, boolean seen) {
        // Only hints in the picture are logged.
        if (!onScreen) {
            return;
        }
        // Four bits: figure found, drawn, top visible, middle visible. For example, a figure drawn
        // with a clear middle only gives 1 | 2 | 8 = 11.
        int state = (body != null ? 1 : 0) | (drawn ? 2 : 0)
                | (sightTop ? 4 : 0) | (sightMiddle ? 8 : 0);
        long tick = mc.level.getGameTime();
        // A changed state only starts its clock; nothing is logged on the tick it first appears.
        if (state != verdict) {
            verdict = state;
            verdictSince = tick;
            return;
        }
        // It logs only when the state has held VERDICT_HOLDS ticks, differs from the last logged
        // one, and TELL_GAP ticks have passed since then. This keeps a flickering state from
        // flooding the log.
        if (state == told || tick - verdictSince < VERDICT_HOLDS || tick - toldAt < TELL_GAP) {
            return;
        }
        told = state;
        toldAt = tick;
        double midX = (box.minX + box.maxX) / 2.0;
        double midZ = (box.minZ + box.maxZ) / 2.0;
        String who = body == null
                ? "no figure within " + Math.round(FIGURE_SEARCH) + " blocks, the spot's column "
                + String.format(Locale.ROOT, "%.1f", box.maxY) + " high"
                : EntityType.getKey(body.getType()) + " "
                + body.getStringUUID().substring(0, 8)
                + ", top y " + String.format(Locale.ROOT, "%.1f", box.maxY)
                + ", drawn in this frame: " + (drawn ? "yes" : "no")
                + " (vanilla draws a body his size to "
                + Math.round(body.getBoundingBox().getSize() * 64.0 * Entity.getViewScale())
                + " blocks at view scale " + String.format(Locale.ROOT, "%.2f", Entity.getViewScale()) + ")"
                + ", line of sight to his top " + (sightTop ? "clear" : "blocked")
                + ", to his middle " + (sightMiddle ? "clear" : "blocked");
        DMZSparking.LOGGER.info("[Story] tracker hint: {} at {} {} {}, {} blocks from the camera, in the picture; {} -> {}.",
                t.name().getString().isEmpty() ? t.place().getString() : t.name().getString(),
                Math.round(t.x()), Math.round(t.y()), Math.round(t.z()),
                Math.round(cameraAt.distanceTo(new Vec3(midX, box.maxY, midZ))),
                who, seen ? "seen, the hint gives way" : "not seen yet, the hint points at it");
    }

    /**
     * The tracker's line: the world when the mark is elsewhere, else the name and the distance; the task
     * on its own line under it.
     */
    private static int[] drawPanel(GuiGraphics graphics, Minecraft mc, TrackerTargetS2CPacket t,
                                   boolean here, double flat, TrackerPanelLayout.Settings settings, int width, int height) {
        MutableComponent line = Component.empty();
        if (!here) {
            line.append(Component.translatable("gui.dmzsparking.tracker.elsewhere_in", worldName(t.dimension()))
                    .withStyle(text(LIGHT)));
        } else {
            if (!t.name().getString().isEmpty()) {
                // Two spaces separate the name from the distance.
                line.append(t.name().copy().withStyle(text(WHITE))).append(Component.literal("  ").withStyle(text(LIGHT)));
            }
            line.append(Component.translatable("gui.dmzsparking.tracker.distance", StoryTracker.roundedDistance(flat)).withStyle(text(LIGHT)));
        }
        if (!t.task().getString().isEmpty()) {
            // The newline makes splitLines break there, so the task always starts its own line.
            line.append(Component.literal("\n")).append(t.task().copy().withStyle(text(LIGHT)));
        }
        return drawPlate(graphics, mc, t.place(), line, settings, width, height);
    }

    /** Drawn in the config screen's own chrome so the player sees, not guesses, what they moved. */
    public static void preview(GuiGraphics graphics, TrackerPanelLayout.Settings settings, int width, int height) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        graphics.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        int[] box = drawPlate(graphics, mc, Component.translatable("gui.dmzsparking.tracker_panel.preview.place"),
                Component.translatable("gui.dmzsparking.tracker_panel.preview.line").withStyle(text(LIGHT)),
                settings, width, height);
        // The board is drawn where the player put it, beside the tracker, at its size.
        drawBoards(graphics, mc, StatusBoard.percent(StatusBoard.title("preview"),
                        Component.translatable("status.dmzsparking.board.preview.line"), 0.6f),
                null, box, settings, width, height);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
    }

    /**
     * The plate itself, placed and scaled by the config. Returns the rectangle it actually occupied, for
     * the boards to step clear of.
     */
    private static int[] drawPlate(GuiGraphics graphics, Minecraft mc, Component title, Component line,
                                   TrackerPanelLayout.Settings settings, int width, int height) {
        Font font = mc.font;
        float scale = settings.scale();
        Component place = Component.literal(title.getString().toUpperCase(Locale.ROOT)).withStyle(text(GOLD));
        // Every line must fit inside the plate; a longer one is cut rather than drawn out the far edge.
        int room = Math.max(0, (int) ((width - 12) / scale) - TEXT_X - TEXT_RIGHT);
        int lineRoom = Math.min(room, LINE_WIDTH_MAX);
        FormattedCharSequence placeText = MenuPaint.fit(font, place, lineRoom);
        // Wrapped at the plate's width, never more than LINES_MAX lines; the last one takes the rest, cut to fit.
        List<FormattedText> parts =
                font.getSplitter().splitLines(line, Math.max(1, lineRoom), Style.EMPTY);
        List<FormattedCharSequence> lineTexts = new ArrayList<>();
        for (int i = 0; i < parts.size() && i < LINES_MAX; i++) {
            // Past LINES_MAX lines, the fourth line takes the remaining parts joined by spaces and
            // cut to the line's room. Their own styles are replaced by LIGHT.
            if (i == LINES_MAX - 1 && parts.size() > LINES_MAX) {
                StringBuilder rest = new StringBuilder();
                for (int j = i; j < parts.size(); j++) {
                    rest.append(parts.get(j).getString()).append(' ');
                }
                lineTexts.add(MenuPaint.fit(font, Component.literal(rest.toString().trim()).withStyle(text(LIGHT)), lineRoom));
            } else {
                // Visual order, so bidirectional text is drawn as it reads.
                lineTexts.add(Language.getInstance().getVisualOrder(parts.get(i)));
            }
        }
        // An empty line still takes one row, so the plate keeps PANEL_HEIGHT and its place name.
        if (lineTexts.isEmpty()) {
            lineTexts.add(FormattedCharSequence.EMPTY);
        }
        int textWidth = font.width(placeText);
        for (FormattedCharSequence tline : lineTexts) {
            textWidth = Math.max(textWidth, font.width(tline));
        }
        // The plate is as wide as its widest line.
        int panelWidth = ICON_X + TEXT_X - ICON_X + textWidth + TEXT_RIGHT;
        // Each wrapped line buys one line's height.
        int panelHeight = PANEL_HEIGHT + LINE_STEP * (lineTexts.size() - 1);

        var pose = graphics.pose();
        pose.pushPose();
        // From here on the pose is translated and scaled, so the plate is drawn at 0, 0 in its own
        // units.
        int[] box = placeScaled(pose, mc, settings, panelWidth, panelHeight, width, height);
        int x = 0;
        int y = 0;
        plate(pose.last().pose(), x, y, panelWidth, panelHeight, GOLD, settings.groundAlpha());
        pose.pushPose();
        pose.translate(x + ICON_X, y + panelHeight / 2F, 0F);
        pose.mulPose(Axis.ZP.rotationDegrees(ICON_TURN));
        KiSignature.reticle(pose.last().pose(), ICON_RETICLE, GOLD, 0.95F);
        pose.popPose();

        TextUtil.drawStringWithBorder(graphics, font, placeText, x + TEXT_X, y + LINE_ONE, GOLD, BORDER);
        for (int i = 0; i < lineTexts.size(); i++) {
            TextUtil.drawStringWithBorder(graphics, font, lineTexts.get(i), x + TEXT_X,
                    y + LINE_TWO + i * LINE_STEP, WHITE, BORDER);
        }
        graphics.flush();
        pose.popPose();
        return box;
    }

    /** Applies the config's scale and anchored position, returning the rectangle the plate sat in. */
    private static int[] placeScaled(PoseStack pose, Minecraft mc,
                                     TrackerPanelLayout.Settings settings, int w, int h, int width, int height) {
        float scale = settings.scale();
        // The returned box is in screen pixels at the scaled size, which is what the boards
        // compare against.
        int sw = Math.round(w * scale);
        int sh = Math.round(h * scale);
        int[] at = TrackerPanelLayout.place(settings, sw, sh, width, height, radarHeld(mc));
        pose.translate(at[0], at[1], 0F);
        pose.scale(scale, scale, 1F);
        // The box is x, y, width and height, the same layout the boards add to taken.
        return new int[]{at[0], at[1], sw, sh};
    }

    /** Whether the player holds a dragon radar in the main hand. */
    private static boolean radarHeld(Minecraft mc) {
        // Main hand only; a radar in the off hand does not move the plate.
        return mc.player.getMainHandItem().getItem() instanceof DragonRadarItem;
    }

    /**
     * Both boards in one pass, so the urgent one can step clear of the tracker's plate and the other board.
     */
    private static void drawBoards(GuiGraphics graphics, Minecraft mc, StatusBoard.Board board,
                                   StatusBoard.Board call, int[] under,
                                   TrackerPanelLayout.Settings settings, int width, int height) {
        if (board == null && call == null) {
            return;
        }
        float scale = TrackerPanelLayout.boardScale(settings.scale(), mc.getWindow().getGuiScale());
        List<int[]> taken = new ArrayList<>();
        if (under != null) {
            taken.add(under);
        }
        if (board != null) {
            int[] size = StatusBoardHud.size(board, mc.font);
            int w = Math.round(size[0] * scale);
            int h = Math.round(size[1] * scale);
            // The regular board is placed against the plate's box, and may differ when a radar is
            // held.
            int[] at = TrackerPanelLayout.board(settings, under, w, h, width, height, radarHeld(mc));
            drawBoard(graphics, mc, board, at, scale, settings.groundAlpha());
            taken.add(new int[]{at[0], at[1], w, h});
        }
        if (call != null) {
            int[] size = StatusBoardHud.size(call, mc.font);
            int w = Math.round(size[0] * scale);
            int h = Math.round(size[1] * scale);
            // The urgent board's bottom is kept 3 pixels above the present band.
            int bottom = PresentClient.bandTop(width, height) - 3;
            drawBoard(graphics, mc, call,
                    TrackerPanelLayout.urgent(w, h, width, height, bottom, taken), scale, settings.groundAlpha());
        }
    }

    /** One board at its place, with the scale the config sized it to. */
    private static void drawBoard(GuiGraphics graphics, Minecraft mc, StatusBoard.Board b, int[] at,
                                  float scale, float ground) {
        var pose = graphics.pose();
        pose.pushPose();
        pose.translate(at[0], at[1], 0F);
        pose.scale(scale, scale, 1F);
        StatusBoardHud.draw(graphics, mc.font, b, ground);
        graphics.flush();
        pose.popPose();
    }

    /**
     * A world's name: this mod's own key for it, then the dimension's key, and failing both a cleaned-up
     * reading of the id, never a raw resource path on the screen.
     */
    static Component worldName(ResourceLocation dimension) {
        String ours = "gui.dmzsparking.tracker.world." + dimension.getNamespace() + "." + dimension.getPath();
        String dmz = "dimension." + dimension.getNamespace() + "." + dimension.getPath();
        Language language = Language.getInstance();
        if (language.has(ours)) {
            return Component.translatable(ours);
        }
        if (language.has(dmz)) {
            return Component.translatable(dmz);
        }
        return Component.literal(QuestTextFormatter
                .humanizeResourceIdentifier(dimension.toString()));
    }

    /** The keys of a combination, split at |, each shown as its bound key and joined with " + ". */
    static MutableComponent keys(String names) {
        MutableComponent out = Component.empty();
        // The bar is escaped because split takes a regular expression, where a bare | would split
        // between every character.
        String[] parts = names.split("\\|");
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                out.append(" + ");
            }
            out.append(Component.keybind(parts[i]));
        }
        return out;
    }

    /** The plate for a lesson: the lesson named, the action it asks for, its key, and its steps. */
    private static int[] drawLesson(GuiGraphics graphics, Minecraft mc, LessonHud.State lesson,
                                    TrackerPanelLayout.Settings settings, int width, int height) {
        Font font = mc.font;
        // Success shows only for SUCCESS_MILLIS after it happened; after that the plate returns to
        // the plain action.
        boolean success = lesson.success() && LessonHudState.age() < SUCCESS_MILLIS;
        Component title = Component.literal(
                Component.translatable(lesson.title()).getString().toUpperCase(Locale.ROOT)).withStyle(text(GOLD));
        Component action = Component.translatable(lesson.action()).withStyle(text(success ? GREEN : WHITE));
        // No key field during success or when the lesson names no key, so the action starts right
        // after TEXT_X.
        Component key = success || lesson.key().isEmpty() ? null
                : keys(lesson.key()).withStyle(text(WHITE));
        int keyField = key == null ? 0 : font.width(key) + KEY_PAD + KEY_GAP;
        int total = lesson.total();
        // The bars may run wider than the words; the plate grows to fit them.
        int segments = total * (SEGMENT_W + SEGMENT_GAP);
        int panelWidth = ICON_X + TEXT_X - ICON_X
                + Math.max(Math.max(font.width(title), keyField + font.width(action)), segments) + TEXT_RIGHT;
        // A lesson with no steps uses the plain plate height and draws no bars.
        int panelHeight = total > 0 ? LESSON_HEIGHT : PANEL_HEIGHT;
        // Without bars the icon sits in the middle of the plain plate.
        int iconY = total > 0 ? LESSON_ICON_Y : PANEL_HEIGHT / 2;

        graphics.pose().pushPose();
        int[] box = placeScaled(graphics.pose(), mc, settings, panelWidth, panelHeight, width, height);
        int x = 0;
        int y = 0;
        plate(graphics.pose().last().pose(), x, y, panelWidth, panelHeight,
                success ? GREEN : GOLD, settings.groundAlpha());
        if (success) {
            float cx = x + ICON_X;
            float cy = y + iconY;
            MenuPaint.line(graphics, cx - 5, cy, cx - 1, cy + 4, 2, 0xFF76DE5C);
            MenuPaint.line(graphics, cx - 1, cy + 4, cx + 6, cy - 5, 2, 0xFF76DE5C);
        } else {
            var pose = graphics.pose();
            pose.pushPose();
            pose.translate(x + ICON_X, y + iconY, 0F);
            pose.mulPose(Axis.ZP.rotationDegrees(ICON_TURN));
            KiSignature.reticle(pose.last().pose(), ICON_RETICLE, GOLD, 0.95F);
            pose.popPose();
        }

        TextUtil.drawStringWithBorder(graphics, font, title, x + TEXT_X, y + LINE_ONE, GOLD, BORDER);
        int actionX = x + TEXT_X;
        if (key != null) {
            MenuPaint.panel(graphics, actionX, y + LINE_TWO, font.width(key) + KEY_PAD,
                    LINE_STEP, 2, 0xFF465270, 0xFF282E42, 0xFFB2B0D0, 0.5F);
            TextUtil.drawStringWithBorder(graphics, font, key, actionX + KEY_PAD / 2, y + LINE_TWO + 1,
                    WHITE, BORDER);
            actionX += keyField;
        }
        TextUtil.drawStringWithBorder(graphics, font, action, actionX, y + LINE_TWO + 1,
                success ? GREEN : WHITE, BORDER);

        // Steps not yet done stay dark, done ones gold; the one just done turns green while the success shows.
        int done = Math.min(lesson.done(), total);
        // The bars are aligned to the plate's right inner edge.
        float sx = x + panelWidth - TEXT_RIGHT - segments;
        for (int k = 0; k < total; k++) {
            int colour = k >= done ? SEGMENT_EMPTY
                    : 0xFF000000 | (success && k == done - 1 ? GREEN : GOLD);
            MenuPaint.slant(graphics, sx + k * (SEGMENT_W + SEGMENT_GAP), y + SEGMENT_Y,
                    SEGMENT_W, 4F, 2, colour, colour);
        }
        graphics.flush();
        graphics.pose().popPose();
        return box;
    }

    /** The DragonMineZ font in one colour. */
    private static Style text(int rgb) {
        return Style.EMPTY.withFont(DMZ_FONT).withColor(TextColor.fromRgb(rgb));
    }

    /**
     * The slanted plate: a navy ground, a rim in the edge colour along the top, and an orange band down the
     * slanted left end.
     */
    private static void plate(Matrix4f m, int x, int y, int w, int height, int edge, float ground) {
        float h = height;
        // The rim's left end moves in by slope for each pixel down, so it follows the slanted end.
        // With a height of 26 that is about 0.23.
        float slope = SKEW / h;
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder buffer = Tesselator.getInstance().getBuilder();
        buffer.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Corners run bottom-left, bottom-right, top-right, top-left. Both ends lean by SKEW, and
        // the ground fades from NAVY_TOP to NAVY_BOTTOM.
        put(buffer, m, x, y + h, NAVY_BOTTOM, ground);
        put(buffer, m, x + w - SKEW, y + h, NAVY_BOTTOM, ground);
        put(buffer, m, x + w, y, NAVY_TOP, ground);
        put(buffer, m, x + SKEW, y, NAVY_TOP, ground);
        // A 1-pixel rim along the top, fully opaque whatever the ground alpha.
        put(buffer, m, x + SKEW - slope, y + 1, edge, 1F);
        put(buffer, m, x + w - slope, y + 1, edge, 1F);
        put(buffer, m, x + w, y, edge, 1F);
        put(buffer, m, x + SKEW, y, edge, 1F);
        // An ACCENT-wide band along the slanted left end, also opaque.
        put(buffer, m, x, y + h, ORANGE, 1F);
        put(buffer, m, x + ACCENT, y + h, ORANGE, 1F);
        put(buffer, m, x + SKEW - slope + ACCENT, y + 1, ORANGE, 1F);
        put(buffer, m, x + SKEW - slope, y + 1, ORANGE, 1F);
        Tesselator.getInstance().end();
    }

    private static void arrow(Matrix4f m, float size, float alpha) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder buffer = Tesselator.getInstance().getBuilder();
        buffer.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        // A dark, larger blade underneath, so the gold arrow stays readable over bright terrain.
        blade(buffer, m, size, -0.44F, 0.40F, 0.40F, 0.18F, ARROW_EDGE, alpha);
        blade(buffer, m, size, -0.30F, 0.28F, 0.30F, 0.12F, GOLD, alpha);
        Tesselator.getInstance().end();
    }

    /** An arrowhead of two triangles meeting at a notch toward the centre; y increases downward. */
    private static void blade(BufferBuilder buffer, Matrix4f m, float size, float tip, float wingX, float wingY,
                              float notch, int rgb, float alpha) {
        put(buffer, m, 0, tip * size, rgb, alpha);
        put(buffer, m, wingX * size, wingY * size, rgb, alpha);
        put(buffer, m, 0, notch * size, rgb, alpha);

        put(buffer, m, 0, tip * size, rgb, alpha);
        put(buffer, m, 0, notch * size, rgb, alpha);
        put(buffer, m, -wingX * size, wingY * size, rgb, alpha);
    }

    /** A soft round glow: full alpha at the centre, fainter at half the radius, nothing at the radius. */
    private static void glow(Matrix4f m, float cx, float cy, float radius, int rgb, float alpha) {
        if (alpha <= 0F || radius <= 0F) {
            return;
        }
        float half = radius * 0.5F;
        // Alpha falls to 0.287 of the centre's at half the radius, then to zero at the edge.
        float middle = alpha * 0.287F;
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder buffer = Tesselator.getInstance().getBuilder();
        buffer.begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
        for (int i = 0; i < SEGMENTS; i++) {
            // The full turn, 2π, divided into SEGMENTS slices.
            float c0 = Mth.cos(i * 6.2831855F / SEGMENTS);
            float s0 = Mth.sin(i * 6.2831855F / SEGMENTS);
            float c1 = Mth.cos((i + 1) * 6.2831855F / SEGMENTS);
            float s1 = Mth.sin((i + 1) * 6.2831855F / SEGMENTS);
            // The inner ring, from the centre out to half the radius.
            put(buffer, m, cx, cy, rgb, alpha);
            put(buffer, m, cx + c0 * half, cy + s0 * half, rgb, middle);
            put(buffer, m, cx + c1 * half, cy + s1 * half, rgb, middle);

            // The outer ring is two triangles per slice, between half the radius and the full
            // radius.
            put(buffer, m, cx + c0 * half, cy + s0 * half, rgb, middle);
            put(buffer, m, cx + c0 * radius, cy + s0 * radius, rgb, 0F);
            put(buffer, m, cx + c1 * radius, cy + s1 * radius, rgb, 0F);

            put(buffer, m, cx + c0 * half, cy + s0 * half, rgb, middle);
            put(buffer, m, cx + c1 * radius, cy + s1 * radius, rgb, 0F);
            put(buffer, m, cx + c1 * half, cy + s1 * half, rgb, middle);
        }
        Tesselator.getInstance().end();
    }

    private static void put(BufferBuilder buffer, Matrix4f m, float x, float y, int rgb, float alpha) {
        // Only the low 24 bits are read; alpha comes from the argument, so any high byte in rgb
        // has no effect here.
        buffer.vertex(m, x, y, 0F).color((rgb >> 16 & 255) / 255F, (rgb >> 8 & 255) / 255F, (rgb & 255) / 255F, alpha).endVertex();
    }

    /**
     * The point carried through the view and projection the world was drawn with, relative to the camera
     * as Minecraft keeps points, so float precision is not lost far from the origin.
     */
    private static void clip(double x, double y, double z) {
        // Positions are made camera-relative before the view matrix, because the pose captured at
        // AFTER_PARTICLES carries only the camera's rotation. Subtracting in double keeps float
        // precision far from the world origin.
        CLIP.set((float) (x - cameraAt.x), (float) (y - cameraAt.y), (float) (z - cameraAt.z), 1F);
        CLIP.mul(VIEW);
        CLIP.mul(PROJECTION);
    }

    /**
     * The figure at the mark, refreshed once per game tick: the nearest living saga fighter, else quest
     * NPC, around the packet's point, saga residents left out, with the lines of sight to it.
     */
    private static LivingEntity figureAt(Minecraft mc, TrackerTargetS2CPacket t) {
        long now = mc.level.getGameTime();
        // The search and both ray casts run at most once per game tick. Every frame in between
        // reuses them.
        if (now != figureTick) {
            figureTick = now;
            AABB around = new AABB(t.x() - FIGURE_SEARCH, t.y() - FIGURE_SEARCH, t.z() - FIGURE_SEARCH,
                    t.x() + FIGURE_SEARCH, t.y() + FIGURE_SEARCH, t.z() + FIGURE_SEARCH);
            // A saga fighter is preferred over a quest NPC.
            LivingEntity saga = nearest(mc, t, around, DBSagasEntity.class);
            // The cached figure may have died or changed level since the search, so it is checked
            // again each call before use.
            figure = saga != null ? saga : nearest(mc, t, around, QuestNPCEntity.class);
            LivingEntity body = figure;
            sightTop = body != null && inSight(mc, new Vec3(body.getX(),
                    body.getBoundingBox().maxY - SIGHT_INSET, body.getZ()));
            sightMiddle = body != null && inSight(mc, body.getBoundingBox().getCenter());
        }
        LivingEntity found = figure;
        return found != null && found.isAlive() && found.level() == mc.level ? found : null;
    }

    private static <E extends LivingEntity> E nearest(Minecraft mc, TrackerTargetS2CPacket t, AABB around,
                                                      Class<E> type) {
        E best = null;
        // Starting at the squared search radius keeps only figures within FIGURE_SEARCH in a
        // sphere, not the box's corners. The <= lets a later candidate at an equal distance win.
        double bestDistance = FIGURE_SEARCH * FIGURE_SEARCH;
        for (E candidate : mc.level.getEntitiesOfClass(type, around,
                e -> e.isAlive() && !(e instanceof SagaResident))) {
            double distance = candidate.distanceToSqr(t.x(), t.y(), t.z());
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        return best;
    }

    /** Whether nothing solid lies between the camera and the point. */
    private static boolean inSight(Minecraft mc, Vec3 to) {
        // The VISUAL block shape, with fluids ignored, so water does not block the line. A MISS
        // means nothing was hit between camera and point.
        return mc.level.clip(new ClipContext(cameraAt, to,
                ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, mc.player)).getType() == HitResult.Type.MISS;
    }
}
