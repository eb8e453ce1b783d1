package com.nornelio.dmzsparking.farworld;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A far-world figure: a GeckoLib entity that stands in place, plays its idle animation and turns toward
 * players. Right-clicking Kami starts his conversation.
 */
public class FarFigure extends PathfinderMob implements GeoEntity {

	/**
	 * Per kind: model name, number of looks, drawn scale, hitbox width and height, and whether it
	 * is still.
	 */
	public enum Kind {
		MOORI("moori", 1, 1.0f, 0.7f, 2.3f),
		PYBARA("pybara", 1, 1.0f, 1.6f, 2.9f),
		YARDRATI("yardrati", 3, 0.80f, 0.7f, 2.1f),
		YARDRATI_GREEN("yardrati_gruen", 2, 0.80f, 0.6f, 1.45f),
		KAMI("kami", 1, 1.0f, 0.7f, 2.05f),
		BEERUS("beerus", 1, 1.0f, 0.7f, 2.2f),
		WHIS("whis", 1, 1.0f, 0.7f, 2.3f),
		ORACLE_FISH("oracle_fish", 1, 1.0f, 0.9f, 1.7f),
		CUBE("cube", 1, 1.0f, 9.5f, 5.5f, true),
		// Beerus' feast: drawn much wider than its hitbox, hence the larger culling box.
		BEERUS_FEAST("beerus_feast", 1, 1.0f, 1.0f, 0.5f, true);

		public final String model;
		/**
		 * Number of looks; stored look values are wrapped into 0..looks-1.
		 */
		public final int looks;
		public final float scale;
		public final float width;
		public final float height;
		/** Still kinds have no goals and do not turn. */
		public final boolean still;

		Kind(String model, int looks, float scale, float width, float height) {
			this(model, looks, scale, width, height, false);
		}

		Kind(String model, int looks, float scale, float width, float height, boolean still) {
			this.model = model; this.looks = looks; this.scale = scale; this.width = width; this.height = height;
			this.still = still;
		}

		/**
		 * Registry id, e.g. "fernwelt_yardrati_gruen" for YARDRATI_GREEN.
		 */
		public String id() { return "fernwelt_" + model; }
	}

	// ── Synced state: look and speech key. ───────────────────────────────────
	private static final EntityDataAccessor<Integer> LOOK =
			SynchedEntityData.m_135353_(FarFigure.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<String> SPEECH =
			SynchedEntityData.m_135353_(FarFigure.class, EntityDataSerializers.f_135030_);

	/** The look's key in the NBT. */
	static final String LOOK_KEY = "variante";

	private final Kind kind;
	private final RawAnimation idle;
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	public FarFigure(EntityType<? extends PathfinderMob> type, Level level, Kind kind) {
		super(type, level);
		this.kind = kind;
		// Still kinds get no goals.
		if (kind.still) this.f_21345_.m_262460_(g -> true);
		// e.g. "animation.kami.idle".
		this.idle = RawAnimation.begin().thenLoop("animation." + kind.model + ".idle");
		this.m_21530_();
	}

	public Kind kind() { return kind; }

	/** Sturdy, unmoving and without knockback. */
	public static AttributeSupplier.Builder attributes() {
		// Speed 0.0 keeps it in place; knockback resistance 1.0 cancels knockback.
		return Mob.m_21552_()
				.m_22268_(Attributes.f_22276_, 200.0)
				.m_22268_(Attributes.f_22279_, 0.0)
				.m_22268_(Attributes.f_22278_, 1.0)
				.m_22268_(Attributes.f_22277_, 10.0);
	}

	// ── Look: synced and saved in the NBT. ───────────────────────────────────
	@Override
	protected void m_8097_() {
		super.m_8097_();
		this.f_19804_.m_135372_(LOOK, 0);
		// An empty string means no speech.
		this.f_19804_.m_135372_(SPEECH, "");
	}

	/** 0..looks-1 - the stored value is wrapped into the kind's range. */
	public int look() { return Math.floorMod(this.f_19804_.m_135370_(LOOK), kind.looks); }

	public void setLook(int look) { this.f_19804_.m_135381_(LOOK, Math.floorMod(look, kind.looks)); }

	/** Base scale; Yardrati grow by 6% per look. The hitbox stays. */
	public float drawnScale() {
		// Yardrati looks 0, 1, 2 give 0.94, 1.00, 1.06 times 0.80: 0.752, 0.80, 0.848.
		return kind.scale * (kind == Kind.YARDRATI ? 0.94f + 0.06f * look() : 1f);
	}

	/** Sets the speech key; null clears it. */
	public void setSpeech(String key) { this.f_19804_.m_135381_(SPEECH, key == null ? "" : key); }

	public String speech() { return this.f_19804_.m_135370_(SPEECH); }

	@Override
	public void m_7380_(CompoundTag tag) {
		super.m_7380_(tag);
		// Saves the wrapped value, so the NBT always holds a value in range.
		tag.m_128405_(LOOK_KEY, look());
	}

	@Override
	public void m_7378_(CompoundTag tag) {
		super.m_7378_(tag);
		// A missing key reads as 0, the first look.
		setLook(tag.m_128451_(LOOK_KEY));
	}

	// ── Goals: only looking at nearby players. ───────────────────────────────

	@Override
	protected void m_8099_() {
		// Watches players within 8 blocks.
		this.f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 8.0F, 1.0F));
	}

	@Override
	public int m_8085_() { return 75; }

	/** Turn speed in degrees per tick. */
	private static final float TURN_SPEED = 30f;

	/** Non-still kinds turn at a fixed speed via FigureLook. */
	@Override
	protected float m_5632_(float current, float target) {
		// Still kinds never turn; the target is passed through unchanged.
		if (!kind.still) com.nornelio.dmzsparking.entity.FigureLook.turn(this, TURN_SPEED);
		return target;
	}

	// ── Type name, with the model name as fallback. ──────────────────────────
	@Override
	protected Component m_5677_() {
		// Without a translation for the type, the model name is shown, e.g. "kami".
		return Component.m_264568_(this.m_6095_().m_20675_(), kind.model);
	}

	// ── Invulnerable to all damage that does not bypass invulnerability. ────
	@Override
	public boolean m_6673_(DamageSource source) {
		return !source.m_269533_(DamageTypeTags.f_268738_);
	}

	/** Right-click with the main hand on Kami starts his conversation; the others keep the default. */
	@Override
	protected InteractionResult m_6071_(Player player, InteractionHand hand) {
		if (kind == Kind.KAMI && hand == InteractionHand.MAIN_HAND) {
			if (player instanceof ServerPlayer sp) {
				com.nornelio.dmzsparking.story.LookoutPhase.fromKami(sp, this);
			}
			// Main hand only, so one right-click starts the conversation once. Success on the
			// client, consume on the server.
			return InteractionResult.m_19078_(this.m_9236_().m_5776_());
		}
		return super.m_6071_(player, hand);
	}

	@Override
	public AABB m_6921_() {
		// Feast hitbox 1.0 by 0.5 grows by 11 on each horizontal side and 2 vertically: a 23 by
		// 4.5 by 23 culling box.
		return kind == Kind.BEERUS_FEAST ? this.m_20191_().m_82377_(11.0, 2.0, 11.0) : super.m_6921_();
	}

	@Override
	public boolean m_6094_() {
		return false; // Not pushable.
	}

	/** Pushes no other entity. */
	@Override
	protected void m_7324_(Entity other) {}

	@Override
	public boolean m_6785_(double distance) {
		return false; // Never despawns when far away.
	}

	// ── Animation: idle plays. ───────────────────────────────────────────────
	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// Blends into idle over 10 ticks.
		controllers.add(new AnimationController<>(this, "idle", 10, state -> state.setAndContinue(idle)));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

}
