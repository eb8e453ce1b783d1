/*
 * Logs periodic [Glide] lines on the client that compare how far each selected entity really moves
 * with how its GeckoLib animation is being driven. arm adds a tick listener and a render-stage
 * listener to the Forge bus. Each end-of-tick pass matches the tracks to GlideProbe.selection, and
 * it removes both listeners once that selection or the client level is gone. Ticks feed each Track
 * with horizontal steps, velocity and limb data, and a line is emitted every 20 measured ticks.
 * Frames drawn after entities add GeckoLib's moving verdict and the base controller's animation
 * name, state and speed.
 */
package com.nornelio.dmzsparking.living;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.SaiyanResidentRenderer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.renderer.GeoRenderer;

/**
 * The client side of the glide probe: {@code [Glide]} lines for how the selected entities are <em>drawn</em>,
 * next to where they stand.
 *
 * <p>Per tick it measures the distance the body moved, per frame whether GeckoLib considers the animated
 * entity moving, which animation the base controller plays, how often it changes or restarts, and at what
 * speed. The animated entity is the puppet from a renderer's {@code PUPPETS} table when there is one, else
 * the body itself.
 *
 * <p>Which entities to follow comes from {@link GlideProbe#selection}.
 */
@OnlyIn(Dist.CLIENT)
public final class GlideProbeClient {
    /** The distance the model is taken to walk per unit of animation speed. */
    static final double WALK_GAIT = 1.13;

    /**
     * Renderer classes are read by name through reflection, in this order. The first whose static
     * PUPPETS map holds a living GeoAnimatable entry for the body's id wins, so the order decides
     * which table counts when several have an entry.
     */
    private static final String[] PUPPET_RENDERERS = {
        "com.nornelio.dmzsparking.client.SaiyanResidentRenderer",
        "com.dragonminez.client.init.entities.renderer.DemonVillagerRenderer",
        "com.dragonminez.client.init.entities.renderer.sagas.SaiyanInvaderRenderer",
    };

    /**
     * Caches the reflected field for each class name, failed lookups included as Optional.empty,
     * so a missing class or field is looked up and logged only once.
     */
    private static final Map<String, Optional<Field>> PUPPET_FIELDS = new HashMap<>();

    /**
     * The listeners are kept in fields so the same instances given to addListener can later be
     * handed to unregister.
     */
    private static final java.util.function.Consumer<TickEvent.ClientTickEvent> TICK = GlideProbeClient::onTick;
    private static final java.util.function.Consumer<RenderLevelStageEvent> FRAME = GlideProbeClient::onFrame;

    /**
     * True from registration in arm until the tick that finds no selection or no level; it keeps
     * the listeners from being added twice.
     */
    private static boolean listening;
    /**
     * The selection the current tracks belong to. It is compared by identity, so a new Selection
     * object starts a new run even when its contents are equal.
     */
    private static GlideProbe.Selection current;
    /**
     * Keyed by entity id in the order of the selection's kinds map, which is also the order the
     * lines are logged in.
     */
    private static final Map<Integer, Track> TRACKS = new LinkedHashMap<>();

    private GlideProbeClient() {}

    static void arm() {
        // The check and registration run inside the queued task, so repeated calls add the
        // listeners only once.
        Minecraft.m_91087_().execute(() -> {
            if (!listening) {
                MinecraftForge.EVENT_BUS.addListener(TICK);
                MinecraftForge.EVENT_BUS.addListener(FRAME);
                listening = true;
            }
        });
    }

    private static void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        GlideProbe.Selection s = GlideProbe.selection();
        // Any partial window of the old run is logged before the tracks are replaced. A null
        // selection also arrives here, so the last run is flushed before the listeners are
        // removed.
        if (s != current) {
            flush("run changed");
            TRACKS.clear();
            current = s;
            if (s != null) s.kinds().forEach((id, kind) -> TRACKS.put(id, new Track(id, kind)));
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Ends the run and resets all state, so a later arm call starts afresh.
        if (s == null || level == null) {
            MinecraftForge.EVENT_BUS.unregister(TICK);
            MinecraftForge.EVENT_BUS.unregister(FRAME);
            listening = false;
            current = null;
            TRACKS.clear();
            DMZSparking.LOGGER.info("[Glide] client run over.");
            return;
        }
        // While the client is in another dimension nothing is measured, but each track keeps its
        // counters and its last position.
        if (!level.m_46472_().equals(s.dimension())) return;

        for (Track t : TRACKS.values()) {
            // An entity not present on the client is skipped this tick, and its track is left
            // untouched.
            Entity e = level.m_6815_(t.id);
            if (e != null) t.tick(e, level.m_46467_());
        }
    }

    private static void onFrame(RenderLevelStageEvent event) {
        // Samples once per frame, after entities are drawn. Nothing happens until a tick has
        // installed a selection.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || current == null) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        for (Track t : TRACKS.values()) {
            Entity e = level.m_6815_(t.id);
            if (e != null) t.frame(e, event.getPartialTick());
        }
    }

    private static void flush(String why) {
        // The time -1 marks a window cut short rather than closed after 20 ticks. Tracks with no
        // measured tick stay silent.
        for (Track t : TRACKS.values()) if (t.ticks > 0) t.emit(-1L, why);
    }

    /** The puppet a body is drawn with, or the body itself when it is animatable; {@code null} otherwise. */
    static LivingEntity animated(Entity body) {
        for (String name : PUPPET_RENDERERS) {
            // A failed lookup cached as empty becomes null here and the renderer is skipped.
            Field f = PUPPET_FIELDS.computeIfAbsent(name, GlideProbeClient::puppetField).orElse(null);
            if (f == null) continue;
            try {
                // The null receiver reads the field as a static one.
                Object table = f.get(null);
                // A value that is not a Map, or any failure while reading, moves on to the next
                // renderer.
                if (!(table instanceof Map<?, ?> map)) continue;
                Object puppet = map.get(body.m_19879_());
                if (puppet instanceof LivingEntity living && puppet instanceof GeoAnimatable) return living;
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // No puppet table from that renderer: next.
            }
        }
        // Without a puppet, the body counts only when it is itself both living and GeoAnimatable.
        return body instanceof LivingEntity living && body instanceof GeoAnimatable ? living : null;
    }

    private static Optional<Field> puppetField(String className) {
        try {
            // With initialize set to false, the class is loaded without running its static
            // initializers.
            Field f = Class.forName(className, false, GlideProbeClient.class.getClassLoader())
                    .getDeclaredField("PUPPETS");
            f.setAccessible(true);
            return Optional.of(f);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            DMZSparking.LOGGER.info("[Glide] no puppet table read from {} ({}).", className, e.toString());
            return Optional.empty();
        }
    }

    /**
     * GeckoLib's moving check, reproduced: the average horizontal velocity against the renderer's threshold,
     * and a non-zero limb swing. A puppet that knows its own gait is asked instead.
     */
    static boolean geckoMoving(Entity body, LivingEntity animated, float partialTick) {
        // For a rider that should sit, limb stays 0, so the velocity branch never reports it as
        // moving.
        boolean sit = animated.m_20159_() && animated.m_20202_() != null
                && animated.m_20202_().shouldRiderSit();
        float limb = 0f;
        // The limb value is capped at 1 and read only when m_6084_ is true.
        if (!sit && animated.m_6084_()) limb = Math.min(animated.f_267362_.m_267711_(partialTick), 1f);
        // A PuppetGait.Source answers with its own walking flag, and velocity, threshold and limb
        // are ignored for it.
        if (animated instanceof PuppetGait.Source s) return s.walking();
        Vec3 v = animated.m_20184_();
        // This is the mean of the absolute x and z speeds, not the vector length. A velocity of
        // (0.02, 0, 0.01) gives 0.015, which just meets the fallback threshold.
        float average = (float) ((Math.abs(v.f_82479_) + Math.abs(v.f_82481_)) / 2.0);
        return average >= threshold(body, animated) && limb != 0f;
    }

    private static float threshold(Entity body, LivingEntity animated) {
        // The threshold comes from the body's renderer, with the body as the animatable, even when
        // a puppet is animated.
        EntityRenderer<?> renderer = Minecraft.m_91087_().m_91290_().m_114382_(body);
        if (renderer instanceof software.bernie.geckolib.renderer.GeoRenderer geo && body instanceof GeoAnimatable) {
            return geo.getMotionAnimThreshold((GeoAnimatable) body);
        }
        return 0.015f;
    }

    /** GeckoLib's controller named {@code base_controller}, or {@code null}. */
    static AnimationController<?> baseController(LivingEntity animated) {
        if (animated instanceof GeoAnimatable geo) {
            // The manager is fetched with the animated entity's own id, so a puppet's controllers
            // are read, not the body's.
            AnimatableManager<GeoAnimatable> manager =
                    geo.getAnimatableInstanceCache().getManagerForId(animated.m_19879_());
            return manager == null ? null : manager.getAnimationControllers().get("base_controller");
        }
        return null;
    }

    private static String chosen(AnimationController<?> controller) {
        RawAnimation raw = controller.getCurrentRawAnimation();
        // Only the first stage names the animation; with nothing set, "-" is recorded as a name of
        // its own.
        if (raw != null && !raw.getAnimationStages().isEmpty())
            return raw.getAnimationStages().get(0).animationName();
        return "-";
    }

    /** One entity, over one run. */
    private static final class Track {
        final int id;
        final String kind;

        /**
         * NaN means no position has been seen yet, so the first tick only records the position and
         * measures nothing.
         */
        private double lastX = Double.NaN, lastZ;
        int ticks;
        private double distance, maxStep;
        /**
         * glide counts ticks that moved over 0.02 blocks while GeckoLib saw no movement. inPlace
         * counts ticks under 0.005 blocks while the last frame showed a walk or run animation.
         */
        private int glide, inPlace;
        private double deltaAverage, limb;

        private int frames, movingFrames, flips;
        /**
         * Boxed, so null means no frame yet and the first frame never counts as a flip.
         */
        private Boolean lastMoving;

        private final Map<String, Integer> names = new LinkedHashMap<>();
        private String lastChosen;
        private AnimationController.State lastState;
        private int changes, restarts;
        private double speed;
        private int speedFrames;

        /**
         * Set from the latest tick that had an animated entity and not reset by emit.
         */
        private boolean puppet;

        Track(int id, String kind) {
            this.id = id;
            this.kind = kind;
        }

        void tick(Entity body, long now) {
            double x = body.m_20185_(), z = body.m_20189_();
            if (Double.isNaN(lastX)) {
                lastX = x;
                lastZ = z;
                return;
            }
            // Horizontal distance only, so vertical motion such as a jump adds nothing.
            double step = Math.hypot(x - lastX, z - lastZ);
            lastX = x;
            lastZ = z;

            LivingEntity animated = animated(body);
            ticks++;
            distance += step;
            maxStep = Math.max(maxStep, step);
            if (animated != null) {
                puppet = animated != body;
                Vec3 v = animated.m_20184_();
                deltaAverage += (Math.abs(v.f_82479_) + Math.abs(v.f_82481_)) / 2.0;
                limb += animated.f_267362_.m_267731_();
                boolean moving = geckoMoving(body, animated, 1f);
                if (step > 0.02 && !moving) glide++;
                // lastChosen is set only in frame, so this uses the latest frame's animation.
                // Before any frame with a controller it is null and nothing counts.
                if (step < 0.005 && lastChosen != null
                        && (lastChosen.startsWith("walk") || lastChosen.startsWith("run"))) inPlace++;
            }
            // A window closes every 20 measured ticks; the first tick, which only records the
            // position, is not counted.
            if (ticks >= 20) emit(now, "");
        }

        void frame(Entity body, float partialTick) {
            LivingEntity animated = animated(body);
            if (animated == null) return;

            boolean moving = geckoMoving(body, animated, partialTick);
            frames++;
            if (moving) movingFrames++;
            // Counts every change in the moving verdict between consecutive frames.
            if (lastMoving != null && lastMoving != moving) flips++;
            lastMoving = moving;

            AnimationController<?> c = baseController(animated);
            if (c == null) return;
            String chosen = chosen(c);
            AnimationController.State state = c.getAnimationState();
            names.merge(chosen, 1, Integer::sum);
            if (lastChosen != null && !chosen.equals(lastChosen)) changes++;
            // A restart is an entry into TRANSITIONING from any other state; staying in that state
            // counts once.
            if (state == AnimationController.State.TRANSITIONING
                    && lastState != AnimationController.State.TRANSITIONING) restarts++;
            lastChosen = chosen;
            lastState = state;

            // Multiplied by the puppet's gaitRate when it has one, and by 1 otherwise.
            speed += c.getAnimationSpeed() * (animated instanceof PuppetGait.Source s ? s.gaitRate() : 1.0);
            speedFrames++;
        }

        void emit(long now, String note) {
            // Never 0, so the averages below cannot divide by zero.
            int n = Math.max(1, ticks);
            // Blocks per second at 20 ticks a second. 2.4 blocks over 20 ticks gives 2.4, and a
            // flushed window of 1.2 blocks over 10 ticks also gives 2.4.
            double v = distance * 20.0 / n;
            // NaN when no frame in the window found a base controller.
            double animSpeed = speedFrames == 0 ? Double.NaN : speed / speedFrames;

            String main = null;
            int best = -1;
            StringBuilder anims = new StringBuilder();
            for (Map.Entry<String, Integer> e : names.entrySet()) {
                // Shares are of all frames with an animated entity, including frames without a
                // controller, so they can add up to less than 100. For example, 30 of 40 frames
                // gives 75%.
                int share = Math.round(100f * e.getValue() / Math.max(1, frames));
                anims.append(anims.length() == 0 ? "" : ", ").append(e.getKey()).append(' ').append(share).append('%');
                // The strict comparison keeps the name seen first when two are tied.
                if (e.getValue() > best) {
                    best = e.getValue();
                    main = e.getKey();
                }
            }

            // Slip: how far the body moved against how far the walk animation carries it.
            String slip = "walk".equals(main) && animSpeed > 0 && v > 0.05
                    ? String.format(Locale.ROOT, "%.2f", v / (WALK_GAIT * animSpeed * size())) : "-";

            Minecraft mc = Minecraft.m_91087_();
            // When the entity is gone, size falls back to 1 for the gait figure.
            Entity body = mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(id);

            DMZSparking.LOGGER.info(String.format(Locale.ROOT,
                    "[Glide] client t=%d %s #%d%s | %.2f b/s (largest step %.3f)"
                            + " | velocity avg %.4f, walk %.2f, GeckoLib moving %d/%d frames, flips %d"
                            + " | glide ticks %d/%d, walking in place %d"
                            + " | anim %s, speed %.2f, changes %d, restarts %d"
                            + " | gait %.2f b/s, slip %s%s",
                    now, kind, id, puppet ? " (puppet)" : "",
                    v, maxStep,
                    deltaAverage / n, limb / n, movingFrames, frames, flips,
                    glide, n, inPlace,
                    anims.length() == 0 ? "-" : anims, animSpeed, changes, restarts,
                    WALK_GAIT * (Double.isNaN(animSpeed) ? 1.0 : animSpeed) * size(body),
                    slip, note.isEmpty() ? "" : " (" + note + ")"));

            // Only the window counters are reset. Position, lastChosen, lastState, lastMoving and
            // puppet carry over into the next window.
            ticks = 0;
            distance = 0;
            maxStep = 0;
            glide = 0;
            inPlace = 0;
            deltaAverage = 0;
            limb = 0;
            frames = 0;
            movingFrames = 0;
            flips = 0;
            names.clear();
            changes = 0;
            restarts = 0;
            speed = 0;
            speedFrames = 0;
        }

        /** The model size of the tracked entity, 1 when unknown. */
        private double size() {
            Minecraft mc = Minecraft.m_91087_();
            // Only the id is stored, so the entity is looked up again on each call.
            return size(mc.f_91073_ == null ? null : mc.f_91073_.m_6815_(id));
        }

        private static double size(Entity body) {
            // The renderer's model size applies only once the resident has a look. Otherwise the
            // warrior check runs next, and then the default of 1.
            if (body instanceof SaiyanResident resident && resident.look() != null)
                return SaiyanResidentRenderer.modelSize(resident);
            if (body instanceof ResidentWarrior warrior) return warrior.size();
            return 1.0;
        }
    }
}
