package com.nornelio.dmzsparking.client;

import com.dragonminez.client.model.DMZPlayerModel;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.dragonminez.client.render.DMZRendererCache;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairCodec;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.helper.DBSagasAnimationHandler;
import com.dragonminez.common.init.entities.sagas.helper.DBSagasAnimations;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.companion.CompanionBody;
import com.nornelio.dmzsparking.fighter.FighterBody;
import com.nornelio.dmzsparking.fighter.Flight;
import com.nornelio.dmzsparking.living.Figures;
import com.nornelio.dmzsparking.living.PuppetBody;
import com.nornelio.dmzsparking.living.PuppetGait;
import com.nornelio.dmzsparking.living.SaiyanLook;
import com.nornelio.dmzsparking.living.SaiyanResident;
import com.nornelio.dmzsparking.origin.BardockLesson;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;

/**
 * Draws a PuppetBody entity through a Puppet and DragonMineZ' player renderer, then its speech
 * bubble and trader sign. The static maps are shared by every renderer instance on the client.
 */
public class SaiyanResidentRenderer<T extends LivingEntity & PuppetBody> extends EntityRenderer<T> {

    /**
     * Keyed by entity id. The owner is checked against the entity, since ids are reused.
     */
    private static final Map<Integer, Puppet> PUPPETS = new HashMap<>();
    private static final Map<String, Optional<CustomHair>> HAIR = new HashMap<>();
    private static final Set<String> LOGGED_FIGURES = new HashSet<>();
    private static final int SWEEP_INTERVAL = 200;
    /** How close, in blocks, a player must be to see the speech bubble. */
    private static final double HEARD = 24.0D;
    /** How close, in blocks, a player must be to see the trader sign. */
    private static final double SIGN_SEEN = 32.0D;

    private static final ResourceLocation SIGN = ResourceLocation.fromNamespaceAndPath(
            "dmzsparking", "textures/gui/trader_sign.png");

    /** The sign's size, in blocks. */
    private static final float SIGN_SIZE = 0.3F;

    /** The shadow radius at scale 1. */
    private static final float SHADOW = 0.4F;

    private static final int WIDTH = 150;

    private static ClientLevel puppetLevel;
    private static int renderCounter;
    private static boolean failureLogged;

    public SaiyanResidentRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Shadow radius; scaled with the body when drawn.
        this.f_114477_ = SHADOW;
    }

    @Override
    public ResourceLocation m_5478_(T entity) {
        // Only satisfies EntityRenderer's contract; the body's textures come from the player
        // renderer that draws the puppet.
        return InventoryMenu.f_39692_;
    }

    @Override
    public void m_7392_(T entity, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        SaiyanLook look = entity.look();
        float scale = entity.m_6134_();
        // The shadow follows the body's scale.
        this.f_114477_ = SHADOW * scale;
        // Only residents with a look get a puppet.
        Puppet puppet = (look == null) ? null : puppetFor(entity);
        // A puppet marked broken stays skipped until it is replaced on a level change or id reuse.
        // The bubble and sign are still drawn.
        if (puppet != null && !puppet.broken) {
            puppet.sync(entity, look);
            // A figure keeps its own body; otherwise DragonMineZ' player renderer draws the puppet.
            DMZPlayerRenderer renderer = look.hasFigure() ? figureRenderer(puppet, look.figure()) : null;
            if (renderer == null) {
                renderer = DMZRendererCache.getTPRenderer(puppet);
            }
            if (renderer != null) {
                PoseStack local = new PoseStack();
                // A copy of the caller's pose, so the scale stays local.
                local.m_85850_().m_252922_().set(pose.m_85850_().m_252922_());
                // The normal matrix is copied too, so the puppet is lit as the caller's pose would
                // light it.
                local.m_85850_().m_252943_().set(pose.m_85850_().m_252943_());
                // The body's own scale.
                local.m_85841_(scale, scale, scale);
                try {
                    renderer.render(puppet, yaw, partialTick, local, buffers, light);
                } catch (RuntimeException e) {
                    // Drawing with DragonMineZ' player model is best effort: a puppet that
                    // fails once is not drawn again, and the failure is logged only once.
                    puppet.broken = true;
                    // Static, so the failure is logged once per session for all residents
                    // together.
                    if (!failureLogged) {
                        failureLogged = true;
                        DMZSparking.LOGGER.error("[Living] a Saiyan resident could not be drawn"
                                + " with DragonMineZ' player renderer: {}", e.toString());
                    }
                }
            }
        }
        // Runs whether or not the puppet was drawn.
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
        // The speech bubble is drawn within 24 blocks.
        double seen = this.f_114476_.m_114471_(entity);
        int lines = 0;
        // The renderer dispatcher gives a squared distance, hence 24 × 24 = 576 here. Bubbles can
        // also be turned off in PersonOptions.
        if (!entity.speech().isEmpty() && seen < HEARD * HEARD && PersonOptions.bubbles()) {
            lines = bubble(entity, Component.m_237115_(entity.speech()), pose, buffers, light);
        }
        // The trader sign is drawn within 32 blocks.
        if (entity.traderMark() && seen < SIGN_SEEN * SIGN_SEEN) {
            sign(entity, lines, pose, buffers, light);
        }
    }

    /** Draws the trader sign over the head, a quarter block higher for every bubble line. */
    private void sign(T entity, int lines, PoseStack pose, MultiBufferSource buffers, int light) {
        pose.m_85836_();
        // Each bubble line is 10 text units at 0.025 blocks each, which is 0.25 blocks when the
        // bubble scale is 1. Example: 2 lines give 0.75 + 0.5 + 0.05 = 1.30 above the head; no
        // bubble gives 0.85.
        float above = lines > 0 ? 0.75F + 0.25F * PersonOptions.bubbleScale() * lines + 0.05F : 0.85F;
        pose.m_252880_(0.0F, entity.m_20206_() + above, 0.0F);
        pose.m_252781_(this.f_114476_.m_253208_());
        // The negative x mirrors the quad so the texture faces the camera the right way round.
        pose.m_85841_(-SIGN_SIZE, SIGN_SIZE, SIGN_SIZE);
        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(SIGN));
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f n = pose.m_85850_().m_252943_();
        // Corners counter-clockwise from the bottom left; v is 1 at the bottom edge.
        signVertex(out, m, n, -0.5F, 0.0F, 0.0F, 1.0F, light);
        signVertex(out, m, n, 0.5F, 0.0F, 1.0F, 1.0F, light);
        signVertex(out, m, n, 0.5F, 1.0F, 1.0F, 0.0F, light);
        signVertex(out, m, n, -0.5F, 1.0F, 0.0F, 0.0F, light);
        pose.m_85849_();
    }

    /** One corner of the sign quad, in the surrounding light. */
    private static void signVertex(VertexConsumer out, Matrix4f m, Matrix3f n,
                                   float x, float y, float u, float v, int light) {
        out.m_252986_(m, x, y, 0.0F).m_6122_(255, 255, 255, 255).m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(n, 0.0F, 0.0F, 1.0F).m_5752_();
    }

    /**
     * The size the body is drawn at: its scale times the race scale of its puppet.
     */
    public static double modelSize(LivingEntity body) {
        // A puppet belonging to an earlier entity with the same id is ignored. Example: scale 1.2
        // with race scale 0.9 gives 1.08.
        Puppet puppet = PUPPETS.get(body.m_19879_());
        return (puppet != null && puppet.owner == body) ? (double) body.m_6134_() * puppet.raceScale : body.m_6134_();
    }

    /** The puppet standing in for this body, made on first sight and kept while it lives. */
    private static Puppet puppetFor(LivingEntity entity) {
        if (!(entity.m_9236_() instanceof ClientLevel level)) {
            return null;
        }
        // Puppets are tracked in DragonMineZ' renderer cache: evict them all when the level
        // changes, and sweep out those whose body is gone.
        if (level != puppetLevel) {
            for (Puppet puppet : PUPPETS.values()) {
                DMZRendererCache.evict(puppet.m_20148_());
            }
            PUPPETS.clear();
            puppetLevel = level;
        }
        // The counter runs on render calls across all residents, so the sweep rate depends on
        // frame rate and the number of residents drawn.
        if (++renderCounter >= SWEEP_INTERVAL) {
            renderCounter = 0;
            var it = PUPPETS.entrySet().iterator();
            while (it.hasNext()) {
                var e = it.next();
                Entity owner = level.m_6815_(e.getKey());
                // Removes entries whose entity is gone or removed, or whose id now belongs to a
                // different entity.
                if (owner == null || owner.m_213877_() || owner != e.getValue().owner) {
                    DMZRendererCache.evict(e.getValue().m_20148_());
                    it.remove();
                }
            }
        }
        Puppet puppet = PUPPETS.get(entity.m_19879_());
        // Entity ids are reused. A puppet whose owner is a different object is replaced, never
        // reused.
        if (puppet == null || puppet.owner != entity) {
            if (puppet != null) {
                // A new body took its entity id: drop the old puppet's cache entry.
                DMZRendererCache.evict(puppet.m_20148_());
            }
            puppet = new Puppet(level, entity);
            PUPPETS.put(entity.m_19879_(), puppet);
        }
        return puppet;
    }

    /**
     * The body a figure stands in: DragonMineZ' player model with the figure's own geometry.
     */
    static final class FigureBody<T extends AbstractClientPlayer & GeoAnimatable> extends DMZPlayerModel<T> {
        private final ResourceLocation body;

        FigureBody(String race, ResourceLocation body) {
            super(race, "");
            this.body = body;
        }

        @Override
        public ResourceLocation getModelResource(T player) {
            return body;
        }
    }

    /** A puppet's own DragonMineZ body, cached per puppet until the figure or the renderer changes. */
    private static DMZPlayerRenderer figureRenderer(Puppet puppet, String key) {
        EntityRendererProvider.Context context = DMZRendererCache.getContext();
        if (context == null) {
            return null;
        }
        // Rebuilt only when the context or figure key changes. A null result is cached too, so a
        // missing body is logged once per change, not every frame.
        if (context != puppet.bodyContext || !key.equals(puppet.bodyKey)) {
            puppet.bodyContext = context;
            puppet.bodyKey = key;
            Figures.Figure figure = Figures.get(key);
            ResourceLocation body = figure == null ? null : figure.body();
            // A body that is not loaded falls back to DragonMineZ' own body.
            if (body != null && Minecraft.m_91087_().m_91098_().m_213713_(body).isEmpty()) {
                DMZSparking.LOGGER.error("[Living] figure {}: its body {} is not loaded -"
                        + " drawn on DragonMineZ' own body.", key, body);
                body = null;
            }
            // Null sends the caller to the third-person renderer from DMZRendererCache.
            puppet.bodyRenderer = body == null ? null
                    : new DMZPlayerRenderer(context, new FigureBody<>("saiyan", body));
        }
        return puppet.bodyRenderer;
    }

    private static CustomHair hair(String code) {
        if (code == null || code.isEmpty()) {
            return null;
        }
        // Failed codes are cached as empty, so a bad code warns once and is not parsed again. Null
        // and empty codes are never cached.
        return HAIR.computeIfAbsent(code, c -> {
            CustomHair read = HairCodec.fromCode(c);
            if (read == null || read.isEmpty()) {
                DMZSparking.LOGGER.warn("[Living] a resident's hair code could not be read -"
                        + " the preset is drawn instead.");
                return Optional.empty();
            }
            return Optional.of(read);
        }).orElse(null);
    }

    /** Returns how many lines it drew, so the sign can stand above them. */
    private int bubble(T entity, Component text, PoseStack pose, MultiBufferSource buffers,
                       int light) {
        Font font = m_114481_();
        // Text is wrapped at WIDTH, which is 150 text units.
        List<FormattedCharSequence> lines = font.m_92923_(text, WIDTH);
        pose.m_85836_();
        pose.m_252880_(0.0F, entity.m_20206_() + 0.75F, 0.0F);
        pose.m_252781_(this.f_114476_.m_253208_());
        float k = 0.025F * PersonOptions.bubbleScale();
        // Flipped so the text reads the right way round facing the camera.
        pose.m_85841_(-k, -k, k);
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // The alpha byte of the background. Example: an opacity of 0.35 gives (int) 89.25 = 89.
        int background = (int) (Minecraft.m_91087_().f_91066_.m_92141_(0.35F) * 255.0F) << 24;
        // Lines stack upward from the anchor, because y is flipped. Example: 3 lines sit at -20,
        // -10 and 0, so the last line is lowest.
        float top = -10.0F * (lines.size() - 1);
        // The bubble is drawn in the entity's light.
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence line = lines.get(i);
            // Centred by shifting left half the line's width.
            font.m_272191_(line, -font.m_92724_(line) / 2.0F, top + 10.0F * i, 0xFFFFFFFF,
                    false, matrix, buffers, Font.DisplayMode.NORMAL, background, light);
        }
        pose.m_85849_();
        return lines.size();
    }

    /**
     * The entity a drawn body belongs to: a puppet's owner, or the entity itself.
     */
    public static Entity bodyOf(Entity drawn) {
        return drawn instanceof Puppet puppet ? puppet.owner : drawn;
    }

    /**
     * A remote player that DragonMineZ' renderer draws in place of a resident's body,
     * mirroring its look, position and animations.
     */
    static final class Puppet extends RemotePlayer implements GeoAnimatable, DMZRendererCache.NpcPuppet, PuppetGait.Source {

        /** Jabs and punches, played when the owner swings. */
        private static final RawAnimation[] STRIKES = {
                DBSagasAnimations.ANIM_ATTACK1,
                DBSagasAnimations.ANIM_ATTACK2,
                DBSagasAnimations.ANIM_ATTACK3,
                RawAnimation.begin().thenPlay("base.jab_right"),
                RawAnimation.begin().thenPlay("base.jab_left"),
                RawAnimation.begin().thenPlay("base.combo_1"),
                RawAnimation.begin().thenPlay("base.attack1")
        };
        /** The block stance. */
        private static final RawAnimation GUARD =
                RawAnimation.begin().thenLoop("base.block");
        /** The meditation pose. */
        private static final RawAnimation MEDITATE =
                RawAnimation.begin().thenLoop("base.meditation");
        /** While this line is spoken, the block stance is held. */
        private static final String GUARD_LINE =
                "prologue.dmzsparking.vegeta.spar.blast_stance";

        /**
         * The map entry keeps the owner reachable until the sweep or a level change drops the
         * puppet.
         */
        private final LivingEntity owner;
        private final PuppetBody drawn;
        private final AnimatableInstanceCache animationCache = new SingletonAnimatableInstanceCache(this);

        private SaiyanLook applied;
        private String appliedForm = "";
        private ItemStack scouter = ItemStack.f_41583_;
        private boolean broken;
        private boolean wasSwinging;
        /**
         * MIN_VALUE never matches a body's tick count, so the first sync always copies it.
         */
        private int syncedTick = Integer.MIN_VALUE;
        /** The level time of the last sync, and where the owner stood then. */
        private long lastTime = Long.MIN_VALUE;
        /** The gait driving the walk animation. */
        private final PuppetGait gait = new PuppetGait();
        private double clock;
        private double lastX;
        private double lastY;
        private double lastZ;
        /** The race model scale, read by modelSize. */
        private float raceScale = 1.0F;
        // The figure's skin texture, or null without a figure.
        private ResourceLocation figureSkin;
        // The renderer for the figure's body, cached per figure key and renderer context.
        private DMZPlayerRenderer bodyRenderer;
        private String bodyKey;
        private EntityRendererProvider.Context bodyContext;

        private Puppet(ClientLevel level, LivingEntity owner) {
            super(level, new GameProfile(puppetId(owner.m_20148_()), "SaiyanResident"));
            this.owner = owner;
            this.drawn = (PuppetBody) owner;
        }

        // Derived from the owner's UUID, but distinct from it.
        private static UUID puppetId(UUID owner) {
            // XOR with a fixed non-zero constant always changes the high half, so the puppet never
            // shares its owner's UUID or its DragonMineZ renderer cache entry. The low half is
            // kept.
            UUID id = new UUID(owner.getMostSignificantBits() ^ 0x5A1A2E51DE47C0DEL,
                    owner.getLeastSignificantBits());
            // Keeps the hash code even.
            return (id.hashCode() & 1) == 1 ? new UUID(id.getMostSignificantBits(),
                    id.getLeastSignificantBits() ^ 1L) : id;
        }

        // The walk state and rate come from the gait, driven by the body's movement.
        @Override
        public boolean walking() {
            return gait.walking();
        }

        @Override
        public double gaitRate() {
            return gait.rate();
        }

        public ItemStack getScouter() {
            return this.scouter;
        }

        @Override
        public ResourceLocation m_108560_() {
            return this.figureSkin != null ? this.figureSkin : super.m_108560_();
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
            // The base layer follows the owner's flight state, or walks and idles on the ground.
            controllers.add(new AnimationController<>(this, "base_controller", 5, state -> {
                RawAnimation move = switch (flight(this.owner)) {
                    case FAST -> DBSagasAnimations.ANIM_FLY_FAST;
                    case FLY -> DBSagasAnimations.ANIM_FLY;
                    case GROUND -> this.gait.walking()
                            ? DBSagasAnimations.ANIM_WALK
                            : DBSagasAnimations.ANIM_IDLE;
                };
                return state.setAndContinue(move);
            }));
            // What the body does while it stands: the block stance, meditation, or a work pose.
            controllers.add(new AnimationController<>(this, "guard_controller", 3, this::guard));
            // A transition of 0 ticks starts strikes at once.
            controllers.add(new AnimationController<>(this, "attack_controller", 0, this::strike));
            // DragonMineZ' tail predicate drives the tail.
            controllers.add(new AnimationController<>(this, "tail_controller", 5,
                    DBSagasAnimationHandler::tailPredicate));
        }

        private PlayState guard(AnimationState<Puppet> state) {
            // The block stance is held while its line is spoken.
            if (GUARD_LINE.equals(this.drawn.speech())) {
                return state.setAndContinue(GUARD);
            }
            // Fighters and companions that meditate sit down.
            if ((this.owner instanceof FighterBody fighter && fighter.meditating())
                    || (this.owner instanceof CompanionBody companion && companion.meditating())) {
                return state.setAndContinue(MEDITATE);
            }
            // Otherwise the resident's work sets the pose.
            String pose = SaiyanResident.workPose(this.drawn.work());
            if (pose != null) {
                return state.setAndContinue(SaiyanResident.workAnimation(pose));
            }
            return PlayState.STOP;
        }

        private PlayState strike(AnimationState<Puppet> state) {
            boolean swinging = this.owner.f_20911_;
            // Only the rising edge of a swing starts a strike, picked at random from STRIKES. A
            // held swing does not restart it.
            if (swinging && !this.wasSwinging) {
                this.wasSwinging = true;
                state.getController().forceAnimationReset();
                state.getController().setAnimation(
                        STRIKES[this.owner.m_217043_().m_188503_(STRIKES.length)]);
                return PlayState.CONTINUE;
            }
            this.wasSwinging = swinging;
            // Keeps playing until the strike animation ends on its own.
            return state.getController().getAnimationState() == AnimationController.State.STOPPED
                    ? PlayState.STOP : PlayState.CONTINUE;
        }

        /** The body's own flight state, or that of a flying DragonMineZ saga entity. */
        private static Flight.State flight(LivingEntity body) {
            Flight.State own = body instanceof Flight.Flier flier
                    ? flier.flight() : Flight.State.GROUND;
            // A saga entity that reports no flight of its own still flies if its saga flags say
            // so.
            if (own == Flight.State.GROUND && body instanceof DBSagasEntity saga && saga.isFlying()) {
                return saga.isFlyingFast() ? Flight.State.FAST : Flight.State.FLY;
            }
            return own;
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return this.animationCache;
        }

        @Override
        public double getTick(Object object) {
            // The animation clock advances by the gait rate, so the walk plays at the
            // speed the body moves.
            return this.clock + Minecraft.m_91087_().m_91296_() * (this.gait.rate() - 1.0);
        }

        /**
         * Copies the look, the owner's form and state, and the body's position onto the puppet.
         */
        private void sync(LivingEntity body, SaiyanLook look) {
            // Without DragonMineZ stats on the puppet nothing is synced, not even position. The
            // puppet is still drawn where it last stood.
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, this).orElse(null);
            if (data == null) {
                return;
            }
            // The look is re-applied only when it no longer equals the last applied one.
            if (!look.equals(this.applied)) {
                apply(data, look);
                // A new look resets the puppet's form bookkeeping.
                this.appliedForm = "";
                data.getCharacter().clearActiveForm();
                data.getCharacter().clearActiveStackForm();
                data.getStatus().setForcedAura(false);
            }
            // The owner's form: "group.form", optionally followed by "+group.form" for a
            // stacked form.
            String form = this.drawn.puppetForm();
            // Example: "a.b+c.d" sets the active form "b" in group "a" and the stacked form "d" in
            // group "c". A leading dot, as in ".b", gives dot 0 and clears the form.
            if (!form.equals(this.appliedForm)) {
                this.appliedForm = form;
                int plus = form.indexOf('+');
                String main = plus < 0 ? form : form.substring(0, plus);
                String stack = plus < 0 ? "" : form.substring(plus + 1);
                int dot = main.indexOf('.');
                int sdot = stack.indexOf('.');
                if (dot > 0) {
                    data.getCharacter().setActiveForm(main.substring(0, dot), main.substring(dot + 1));
                } else {
                    data.getCharacter().clearActiveForm();
                }
                // A form without a group names nothing and is cleared.
                if (sdot > 0) {
                    data.getCharacter().setActiveStackForm(stack.substring(0, sdot), stack.substring(sdot + 1));
                } else {
                    data.getCharacter().clearActiveStackForm();
                }
                // The aura shows whenever a form is active.
                data.getStatus().setForcedAura(dot > 0 || sdot > 0);
            }
            // A saga entity's charging, transforming and stun show on the puppet.
            if (body instanceof DBSagasEntity saga) {
                boolean charging = saga.isCharge() || saga.isTransforming();
                data.getStatus().setChargingKi(charging);
                data.getStatus().setAuraActive(charging);
                data.getStatus().setStunEffect(saga.isStunned());
            }
            // A halo in the other world.
            data.getStatus().setForceHalo(BardockLesson.OTHERWORLD.equals(
                    body.m_9236_().m_46472_().m_135782_()));
            // Wherever the real body stands, the puppet follows; the previous positions
            // are copied too so interpolation matches the body.
            m_6034_(body.m_20185_(), body.m_20186_(), body.m_20189_());
            // Previous positions are set after m_6034_ so the body's own previous values are the
            // ones that stick.
            this.f_19854_ = body.f_19854_;
            this.f_19855_ = body.f_19855_;
            this.f_19856_ = body.f_19856_;
            this.f_19790_ = body.f_19790_;
            this.f_19791_ = body.f_19791_;
            this.f_19792_ = body.f_19792_;
            m_146922_(body.m_146908_());
            this.f_19859_ = body.f_19859_;
            m_146926_(body.m_146909_());
            this.f_19860_ = body.f_19860_;
            // Body and head rotation, with their previous values.
            this.f_20883_ = body.f_20883_;
            this.f_20884_ = body.f_20884_;
            this.f_20885_ = body.f_20885_;
            this.f_20886_ = body.f_20886_;
            m_6853_(body.m_20096_());
            // A fighter's puppet holds the same main-hand item as the fighter.
            if (body instanceof FighterBody) {
                ItemStack weapon = body.m_21205_();
                // Replaced only when the item or its tags differ. The copy keeps the puppet from
                // sharing the fighter's stack.
                if (!ItemStack.m_41728_(m_21205_(), weapon)) {
                    m_21008_(InteractionHand.MAIN_HAND, weapon.m_41777_());
                }
            }
            // Pose and sleeping position follow the body.
            if (body.m_20089_() != m_20089_()) {
                m_20124_(body.m_20089_());
            }
            java.util.Optional<BlockPos> bed = body.m_21257_();
            if (!bed.equals(m_21257_())) {
                if (bed.isPresent()) {
                    m_21250_(bed.get());
                } else {
                    m_21258_();
                }
            }
            this.f_20916_ = body.f_20916_;
            m_6842_(body.m_20145_());
            // The gait follows how far the body moved since the last level tick.
            long now = m_9236_().m_46467_();
            // Starts over on the first sync, after a gap of more than 20 ticks, or if level time
            // went backwards. Without this, a long gap would count as one huge step and replay
            // hundreds of gait ticks.
            if (this.lastTime == Long.MIN_VALUE || now - this.lastTime > 20 || now < this.lastTime) {
                // The first sync, or a jump in level time: start over from where the body stands.
                this.lastTime = now;
                this.lastX = body.m_20185_();
                this.lastY = body.m_20186_();
                this.lastZ = body.m_20189_();
                this.gait.reset();
                this.m_20256_(Vec3.f_82478_);
                this.f_267362_.m_267566_(0.0F, 1.0F);
            } else if (now > this.lastTime) {
                long ticks = now - this.lastTime;
                // Per-tick velocity. Example: 2 ticks elapsed and x moved 0.6 blocks, so dx is
                // 0.3.
                double dx = (body.m_20185_() - this.lastX) / ticks;
                double dy = (body.m_20186_() - this.lastY) / ticks;
                double dz = (body.m_20189_() - this.lastZ) / ticks;
                this.lastTime = now;
                this.lastX = body.m_20185_();
                this.lastY = body.m_20186_();
                this.lastZ = body.m_20189_();
                // The puppet is drawn at the body's size times its race scale.
                double size = (double) body.m_6134_() * this.raceScale;
                double flat = Math.sqrt(dx * dx + dz * dz);
                // A flat jump of more than 0.4 blocks since the last sync, at over 0.15 blocks per
                // tick, counts as a leap. Example: 2 ticks at 0.3 per tick covers 0.6 blocks, so
                // it is a jump; 4 ticks at 0.1 covers 0.4 blocks, so it is not.
                boolean jump = flat * ticks > 0.4 && flat > 0.15;
                // A body in the air does not walk.
                boolean up = flight(body) != Flight.State.GROUND;
                if (up) {
                    this.gait.reset();
                }
                // The gait advances once per elapsed tick.
                for (long k = 0; k < ticks; k++) {
                    // Leaps and flight feed Double.MAX_VALUE to the gait instead of the measured
                    // speed.
                    this.gait.tick(jump || up ? Double.MAX_VALUE : flat, size);
                    // The clock advances by the gait rate each tick, which getTick reads as the
                    // animation time.
                    this.clock += this.gait.rate();
                }
                this.m_20334_(dx, dy, dz);
                // The limb swing follows the flat speed, and is held through a jump.
                this.f_267362_.m_267566_(jump ? this.f_267362_.m_267731_() : (float) Math.min(flat * 4.0, 1.0), 0.4F);
            }
            // The tick count is copied once per body tick.
            if (this.syncedTick == body.f_19797_) {
                return;
            }
            this.syncedTick = body.f_19797_;
            this.f_19797_ = body.f_19797_;
        }

        private void apply(StatsData data, SaiyanLook look) {
            com.dragonminez.common.stats.character.Character character = data.getCharacter();
            String race = this.drawn.puppetRace();
            character.setRace(race);
            character.setGender(look.female() ? "female" : "male");
            // The race defaults, as the creation screen would set them.
            RaceCharacterConfig config = ConfigManager.getRaceCharacter(race);
            if (config != null) {
                character.setEyesType(config.getDefaultEyesType());
                character.setNoseType(config.getDefaultNoseType());
                character.setMouthType(config.getDefaultMouthType());
                character.setTattooType(config.getDefaultTattooType());
                // A null default keeps the colour already set.
                if (config.getDefaultBodyColor2() != null) character.setBodyColor2(config.getDefaultBodyColor2());
                if (config.getDefaultBodyColor3() != null) character.setBodyColor3(config.getDefaultBodyColor3());
                if (config.getDefaultEye1Color() != null) character.setEye1Color(config.getDefaultEye1Color());
                if (config.getDefaultEye2Color() != null) character.setEye2Color(config.getDefaultEye2Color());
            }
            if (look.hasFigure()) {
                // A figure brings its own skin and is drawn on a plain, unarmoured body.
                this.figureSkin = ResourceLocation.fromNamespaceAndPath("dmzsparking",
                        "textures/entity/figure/" + look.figure() + ".png");
                character.setBodyType(0);
                character.setTattooType(0);
                character.setBoobScale(1.0F);
                character.setArmored(false);
            } else {
                this.figureSkin = null;
                character.setBodyType(look.bodyType());
            }
            character.setBodyColor(look.skinHex());
            // A readable custom hair uses hair id 0 with a copy of the style. Otherwise the preset
            // hairId is used and custom styles are cleared.
            CustomHair own = hair(look.hairCode());
            if (own != null) {
                character.setHairId(0);
                character.setHairStyle(com.dragonminez.common.hair.HairStyleSlot.BASE, own.copy());
            } else {
                character.clearHairStyles();
                character.setHairId(look.hairId());
            }
            // The head bone: the look's own, else the race default.
            character.setActiveHeadBone(!look.parts().head().isEmpty() ? look.parts().head()
                    : "majin".equals(race) ? "majin1" : "hair");
            // Parts the look sets override the race defaults.
            SaiyanLook.Parts parts = look.parts();
            // A negative part value means the look leaves that part to the race default.
            if (parts.bodyColor2() >= 0) character.setBodyColor2(SaiyanLook.hex(parts.bodyColor2()));
            if (parts.bodyColor3() >= 0) character.setBodyColor3(SaiyanLook.hex(parts.bodyColor3()));
            if (parts.eye1Color() >= 0) character.setEye1Color(SaiyanLook.hex(parts.eye1Color()));
            if (parts.eye2Color() >= 0) character.setEye2Color(SaiyanLook.hex(parts.eye2Color()));
            if (parts.eyesType() >= 0) character.setEyesType(parts.eyesType());
            if (parts.nose() >= 0) character.setNoseType(parts.nose());
            if (parts.mouth() >= 0) character.setMouthType(parts.mouth());
            // A figure decides whether DragonMineZ' base hair is drawn.
            Figures.Figure figure = look.hasFigure() ? Figures.get(look.figure()) : null;
            character.setRenderHairBase(figure == null || figure.hairBase());
            character.setHairColor(look.hairHex());
            // Only Saiyans have a tail.
            character.setHasSaiyanTail("saiyan".equals(race));

            // No form until sync applies the owner's.
            data.getCharacter().clearActiveForm();
            var status = data.getStatus();
            status.setHasCreatedCharacter(true);
            // The tail hangs free only if the figure says so.
            status.setTailVisible(figure != null && figure.tailFree());
            // A figure's tail colour overrides the body's second colour.
            if (figure != null && figure.tailColor() != null) {
                character.setBodyColor2(figure.tailColor());
            }

            // Armor goes straight into the inventory's armor list, indexed by the slot's own
            // index.
            this.m_150109_().f_35975_.set(
                    net.minecraft.world.entity.EquipmentSlot.CHEST.m_20749_(),
                    look.armorPiece(ArmorItem.Type.CHESTPLATE));
            this.m_150109_().f_35975_.set(
                    net.minecraft.world.entity.EquipmentSlot.LEGS.m_20749_(),
                    look.armorPiece(ArmorItem.Type.LEGGINGS));
            this.m_150109_().f_35975_.set(
                    net.minecraft.world.entity.EquipmentSlot.FEET.m_20749_(),
                    look.armorPiece(ArmorItem.Type.BOOTS));
            this.scouter = look.scouterStack();

            // The race model scale DragonMineZ resolves for this character.
            Float[] scaling = character.getResolvedModelScaling();
            // Index 2 of the resolved scaling is used. Missing or non-positive values fall back to
            // 1.
            this.raceScale = (scaling != null && scaling.length > 2
                    && scaling[2] != null && scaling[2] > 0) ? scaling[2] : 1.0F;
            this.applied = look;
            // The dimensions follow the new look.
            this.m_6210_();
            // Set.add is true only the first time, so each figure key is logged once per session.
            if (figure != null && LOGGED_FIGURES.add(look.figure())) {
                DMZSparking.LOGGER.info("[Living] figure {}: body {}, render logic '{}',"
                                + " body type {}, hairline {}, chest {}, legs {}, feet {}, scouter {}",
                        look.figure(), figure.body() == null ? "DragonMineZ' choice" : figure.body(),
                        character.getRenderLogicKey(), character.getBodyType(),
                        character.rendersHairBase(),
                        this.m_150109_().f_35975_.get(net.minecraft.world.entity.EquipmentSlot.CHEST.m_20749_()),
                        this.m_150109_().f_35975_.get(net.minecraft.world.entity.EquipmentSlot.LEGS.m_20749_()),
                        this.m_150109_().f_35975_.get(net.minecraft.world.entity.EquipmentSlot.FEET.m_20749_()),
                        this.scouter);
                if (figure.tailFree() || figure.tailColor() != null) {
                    DMZSparking.LOGGER.info("[Living] figure {}: tail {}, colour {}",
                            look.figure(), status.isTailVisible() ? "hanging" : "round the waist",
                            character.getBodyColor2());
                }
            }
        }
    }
}
