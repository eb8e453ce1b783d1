/*
 * Defines a Geckolib-animated mob in three kinds: the small Goliamite walks and fights through
 * ordinary goals, while the two great kinds stay in place and run their own phase cycle of rising
 * out of the ground, biting and sinking back. The phase sits in synced data, so server and client
 * both count phaseTicks from the start of each phase, and the client picks its animation by the
 * phase ordinal. Each great entity carries six hitbox parts, placed every tick from yaw and rise,
 * plus 49 client-only pads that let the local player stand on its back, while the server resets
 * that player's floating counter by reflection. Home, radius and preview state are saved to NBT.
 */
package com.nornelio.dmzsparking.vampa;

import com.dragonminez.common.init.entities.ai.EnemyMeleeBrainGoal;
import com.dragonminez.common.init.entities.ai.PartyAwareTargetGoal;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.entity.FigureLook;
import com.nornelio.dmzsparking.story.OverhaulQuests;

import java.lang.reflect.Field;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Die Vampa-Wesen: der Goliamit, das Riesentier und Ba. Die großen Arten bestehen aus mehreren
 * {@link PartEntity}-Teilen.
 */
public class VampaBeast extends PathfinderMob implements GeoEntity {

    /**
     * Each kind fixes the model name used in animation keys, a display name and three sizes; BEAST
     * and BA share the same numbers and differ only in behaviour coded in this class, such as Ba's
     * health floor and sinking.
     */
    public enum Kind {
        GOLIAMITE("goliamit", "Goliamite", 2.2f, 2.4f, 1.0f),
        BEAST("riesentier", "Vampa beast", 6.0f, 7.0f, 4.0f),
        BA("ba", "Ba", 6.0f, 7.0f, 4.0f);

        public final String model;
        public final String name;
        public final float width;
        public final float height;
        public final float scale;

        Kind(String model, String name, float width, float height, float scale) {
            this.model = model;
            this.name = name;
            this.width = width;
            this.height = height;
            this.scale = scale;
        }

        /**
         * Built from the constant's own name, not from the name field: BEAST gives "vampa_beast"
         * and GOLIAMITE gives "vampa_goliamite".
         */
        public String id() {
            return "vampa_" + name().toLowerCase(Locale.ROOT);
        }

        /** Hat der 7-Block-Rig &lt;model&gt;7. */
        public boolean great() {
            // Both BEAST and BA count as great, which switches on parts, pads, the phase cycle and
            // the fixed-body behaviour throughout the class.
            return this != GOLIAMITE;
        }
    }

    /** Die fünf Körperteile der Hitbox: {seitlich, vorn, Breite, Höhe}. */
    static final float[][] PARTS7 = {
            {0, 0, 20, 7}, {0, 13, 16, 5.5f}, {0, -13, 16, 5.5f},
            {11, 0, 14, 5.5f}, {-11, 0, 14, 5.5f}};
    /** Der Kopf: {Vorschub, y am Boden, y hoch, Breite, Höhe}. */
    static final float[] HEAD7 = {4.3f, -22f, 12f, 18f, 21f};

    /**
     * NBT keys: m_7380_ writes and m_7378_ reads home, radius, preview and spit under these names.
     */
    static final String HOME = "heim", TERRITORY = "revier", PREVIEW = "vorschau", SPIT = "faden";

    /** Beisstakt in Ticks, bei dem der Schaden fällt. */
    static final int BITE_SNAP = 11;
    /** Ohne Beute so viele Ticks oben bleiben, dann sinkt der Riesenbulle wieder. */
    static final int UP_ALONE = 100;

    /**
     * Stages of the great kinds' cycle with their length in ticks; REST and UP have 0 because they
     * end on conditions, not on time. The order matters: the ordinal is what PHASE_DATA carries
     * and what indexes MOVES, so a new phase needs a matching MOVES entry at the same position.
     */
    public enum Phase {
        REST(0),      // unten
        RISE(40),     // aufsteigen
        UP(0),        // oben
        BITE(24),     // Biss
        RETREAT(40),   // absteigen
        GONE(40);     // eingesunken: verschwinden

        public final int ticks;

        Phase(int ticks) {
            this.ticks = ticks;
        }
    }

    /**
     * Holds the Phase ordinal; phase() maps it back and treats any value outside the enum as REST.
     */
    private static final EntityDataAccessor<Integer> PHASE_DATA =
            SynchedEntityData.m_135353_(VampaBeast.class, EntityDataSerializers.f_135028_);
    /** Vorschau-Modus, zum Ansehen. */
    private static final EntityDataAccessor<Boolean> PREVIEW_DATA =
            SynchedEntityData.m_135353_(VampaBeast.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Boolean> SPIT_DATA =
            SynchedEntityData.m_135353_(VampaBeast.class, EntityDataSerializers.f_135035_);

    static final double BITE_OVER_RIM = 4.0;
    /** Ticks zwischen zwei Bissen. */
    static final int BITE_EVERY = 40;
    /**
     * Leash radius for a loaded Goliamite that has no saved home but for which m_21532_ holds.
     */
    static final int RIM_LEASH = 12;
    static final int ROAM_LEASH = 24;

    private final Kind kind;
    /**
     * Built per kind in the constructor from kind.model; the preview animation uses a rig name
     * chosen by whether the kind is the Goliamite.
     */
    private final RawAnimation idle, previewIdle;
    /**
     * One entry per Phase in ordinal order: the rise entry plays once and then loops the up idle,
     * the retreat entry plays once and then loops breathing, and the last entry plays the sink
     * once with no loop after it.
     */
    private static final RawAnimation[] MOVES = {
            RawAnimation.begin().thenLoop("animation.riesentier7.idle_breathe"),
            RawAnimation.begin().thenPlay("animation.riesentier7.rise").thenLoop("animation.riesentier7.up_idle"),
            RawAnimation.begin().thenLoop("animation.riesentier7.up_idle"),
            RawAnimation.begin().thenPlay("animation.riesentier7.bite").thenLoop("animation.riesentier7.up_idle"),
            RawAnimation.begin().thenPlay("animation.riesentier7.retreat").thenLoop("animation.riesentier7.idle_breathe"),
            RawAnimation.begin().thenPlay("animation.riesentier7.sink_away")};
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Die Hitbox-Teile eines großen Wesens, Kopf zuletzt (sonst null). */
    private final VampaBeastPart[] parts;
    /**
     * Client-side standing plates; the 49 instances are reused every tick, with the first n placed
     * and the rest parked.
     */
    private final VampaBeastPad[] pads;
    /**
     * Parts followed by pads, handed out by getParts on the client.
     */
    private final PartEntity<?>[] clientParts;
    /**
     * Scratch boxes filled by VampaBeastSurface.pads; after each call only the first n entries
     * belong to the current tick.
     */
    private final AABB[] padBoxes;
    /** Stand der lokale Spieler im letzten Tick auf dem Rücken. */
    private boolean carrying;

    /** Mittelpunkt des Reviers. */
    private BlockPos home;
    /** Radius um {@link #home}. */
    private int territory = 16;
    /** Ticks seit dem letzten Biss. */
    private int bitten;
    /** Ticks in der aktuellen Phase — Animation und Takt sind eins. */
    private int phaseTicks;
    /** Ticks ohne Beute da oben. */
    private int alone;
    /** Bisse in der Vorschau — bei zweien ist Schluss. */
    private int demoBites;
    /** Wurde eingesunken — nicht mehr hochkommen. */
    private boolean sinking;

    /**
     * For great kinds the entity reserves a run of IDs for itself and all its parts and pads,
     * which m_20234_ then hands out in order. The small kind leaves every array null, and
     * isMultipartEntity and the tick rely on that null.
     */
    public VampaBeast(EntityType<? extends PathfinderMob> type, Level level, Kind kind) {
        super(type, level);
        this.kind = kind;
        this.idle = RawAnimation.begin().thenLoop("animation." + kind.model + ".idle");
        this.previewIdle = RawAnimation.begin().thenLoop("animation." + (kind == Kind.GOLIAMITE
                ? "goliamit5" : "riesentier5") + ".idle");
        if (kind.great()) {
            this.m_21530_();
            // Five body pieces from PARTS7 plus the head as the sixth and last slot; placePart7
            // relies on this index split to tell body from head.
            this.parts = new VampaBeastPart[PARTS7.length + 1];
            for (int i = 0; i < parts.length; i++) {
                parts[i] = i < PARTS7.length
                        ? new VampaBeastPart(this, PARTS7[i][2], PARTS7[i][3])
                        : new VampaBeastPart(this, HEAD7[3], HEAD7[4]);
            }
            this.pads = new VampaBeastPad[49];
            for (int i = 0; i < pads.length; i++) {
                pads[i] = new VampaBeastPad(this);
            }
            this.clientParts = new PartEntity<?>[parts.length + pads.length];
            System.arraycopy(parts, 0, clientParts, 0, parts.length);
            System.arraycopy(pads, 0, clientParts, parts.length, pads.length);
            this.padBoxes = new AABB[pads.length];
            // Example: with the shared counter at 1000 it moves by 56 (6 parts, 49 pads, the body)
            // to 1056; the body gets 1001, parts 1002 to 1007 and pads 1008 to 1056.
            this.m_20234_(f_19843_.getAndAdd(clientParts.length + 1) + 1);
        } else {
            this.parts = null;
            this.pads = null;
            this.clientParts = null;
            this.padBoxes = null;
        }
    }

    public Kind kind() {
        return kind;
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Starting values: not a preview, no spit, phase REST.
        this.f_19804_.m_135372_(PREVIEW_DATA, false);
        this.f_19804_.m_135372_(SPIT_DATA, false);
        this.f_19804_.m_135372_(PHASE_DATA, Phase.REST.ordinal());
    }

    /** Die Phase dieses Riesenbullen — bei einem ungültigen Wert bleibt er unten. */
    public Phase phase() {
        int i = f_19804_.m_135370_(PHASE_DATA);
        return i >= 0 && i < Phase.values().length ? Phase.values()[i] : Phase.REST;
    }

    /** Ticks in der aktuellen Phase — bei 0 beginnt sie gerade. */
    public int phaseTicks() {
        return phaseTicks;
    }

    /**
     * Setting the same phase again is ignored, so the tick can request a phase repeatedly without
     * restarting its clock; a real change zeroes phaseTicks on the server, and m_7350_ does the
     * same when the client receives the new value.
     */
    private void phase(Phase next) {
        if (phase() == next) {
            return;
        }
        f_19804_.m_135381_(PHASE_DATA, next.ordinal());
        this.phaseTicks = 0;
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (PHASE_DATA.equals(key)) {
            this.phaseTicks = 0; // auch auf dem Client beginnt die neue Phase bei 0
        }
    }

    /**
     * Der Anteil, mit dem der Riesenbulle aus dem Boden ist: 0 unten, 1 oben.
     */
    public static float risen(Phase phase, float ticks) {
        // Example: RISE at 20 of 40 ticks gives t 0.5 and a result of 0.5; at 10 ticks t is 0.25
        // and the result 0.15625; RETREAT at 10 ticks gives t 0.75 and 0.84375.
        float t = switch (phase) {
            case REST, GONE -> 0f;
            case UP, BITE -> 1f;
            case RISE -> Math.min(1f, ticks / Phase.RISE.ticks);
            case RETREAT -> 1f - Math.min(1f, ticks / Phase.RETREAT.ticks);
        };
        return t * t * (3f - 2f * t); // Smoothstep: weich an, weich aus
    }

    /** Vorschau-Modus: zum Ansehen. */
    public boolean preview() {
        return f_19804_.m_135370_(PREVIEW_DATA);
    }

    void preview(boolean on) {
        f_19804_.m_135381_(PREVIEW_DATA, on);
    }

    public boolean spit() {
        return f_19804_.m_135370_(SPIT_DATA);
    }

    /**
     * Base values that hold until applyStrength replaces health, damage and the Goliamite's speed
     * from the config; the health of 200 is the same figure applyStrength uses as its refill
     * threshold.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 200.0)
                .m_22268_(Attributes.f_22279_, 0.0) // für den Goliamit setzt applyStrength die Geschwindigkeit
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22277_, 16.0)
                .m_22268_(Attributes.f_22281_, 1.0);
    }

    /**
     * Only the Goliamite also gets a leash; the great kinds don't walk, and their territory is
     * read by inTerritory instead.
     */
    void home(BlockPos at, int radius) {
        this.home = at;
        this.territory = radius;
        if (kind == Kind.GOLIAMITE) {
            this.m_21446_(at, radius); // Leash ums Revier
        }
    }

    BlockPos home() {
        // Without a saved home the territory is centred on the entity's current block.
        return home != null ? home : m_20183_();
    }

    int territory() {
        return territory;
    }

    @Override
    protected void m_8099_() {
        if (kind == Kind.GOLIAMITE) {
            this.f_21345_.m_25352_(0, new FloatGoal(this));
            this.f_21345_.m_25352_(1, new EnemyMeleeBrainGoal(this, 1.1, false, false, false));
            this.f_21345_.m_25352_(4, new MoveTowardsRestrictionGoal(this, 1.0));
            this.f_21345_.m_25352_(5, new WaterAvoidingRandomStrollGoal(this, 0.8));
            this.f_21345_.m_25352_(6, new LookAtPlayerGoal(this, Player.class, 8.0f));
            this.f_21345_.m_25352_(7, new RandomLookAroundGoal(this));
            // Treffer anderer Vampa-Wesen lösen keine Vergeltung aus
            this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, VampaBeast.class));
            this.f_21346_.m_25352_(2, new PartyAwareTargetGoal(this, true));
        } else {
            // The great kinds get only a look goal; their targeting and bites come from greatTick
            // instead of goals.
            this.f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 24.0f, 0.5f));
        }
    }

    @Override
    public int m_8085_() { // Ambient-Takt
        return kind == Kind.GOLIAMITE ? 30 : 35;
    }

    @Override
    protected float m_5632_(float yRot, float animStep) {
        // der Goliamit dreht sich wie gewohnt
        if (kind == Kind.GOLIAMITE) {
            return super.m_5632_(yRot, animStep);
        }
        // Other kinds hand turning to FigureLook with BODY_FIXED and return animStep unchanged.
        FigureLook.turn(this, FigureLook.BODY_FIXED);
        return animStep;
    }

    protected Component m_5677_() {
        return Component.m_237113_(kind.name);
    }

    @Override
    public void onAddedToWorld() {
        super.onAddedToWorld();
        // Strength is applied only on the server side, once the entity enters the world.
        if (!m_9236_().f_46443_) {
            applyStrength();
        }
    }

    /**
     * Wendet die Config an: Leben und Schaden aus {@link VampaConfig}.
     */
    void applyStrength() {
        double life = VampaConfig.life(kind), melee = VampaConfig.melee(kind);
        float before = m_21233_();
        // den Lebensanteil behalten; bei höchstens 200 Leben wird voll aufgefüllt
        float fraction = before > 0f ? m_21223_() / before : 1f;
        // 200 equals the base health from attributes, so an entity still at that maximum is filled
        // to the new one; example: 120 of 200 becomes a full 500 with a configured life of 500.
        if (before <= 200f) fraction = 1f;
        m_21051_(Attributes.f_22276_).m_22100_(life);
        m_21051_(Attributes.f_22281_).m_22100_(melee);
        OverhaulQuests.defend(this, melee);
        if (kind == Kind.GOLIAMITE) {
            // der Goliamit trabt
            m_21051_(Attributes.f_22279_).m_22100_(0.28);
        }
        // Health is only rewritten when the maximum moved by more than half a point; example: 100
        // of 400 with a new life of 800 keeps its 0.25 share and becomes 200, and the floor of 1
        // keeps a tiny share from rounding to death.
        if (Math.abs(before - m_21233_()) > 0.5f) {
            // hatte er Schaden getragen, ist er nach der neuen Leiste nicht schon tot
            m_21153_(Math.max(1f, fraction * m_21233_()));
        }
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // die Vorschau eines großen Wesens nimmt diesen Schaden nicht
        return super.m_6673_(source)
                || (kind.great() && preview() && source.m_276093_(DamageTypes.f_268612_));
    }

    @Override
    public void m_21153_(float health) {
        // Ba fällt nie unter 1 Leben: stattdessen sinkt er weg (siehe m_8119_)
        super.m_21153_(kind == Kind.BA ? Math.max(health, 1f) : health);
    }

    @Override
    public void m_6667_(DamageSource cause) {
        super.m_6667_(cause);
        // auch beim Tod wird er abgemeldet
        if (kind == Kind.BEAST && m_9236_() instanceof ServerLevel level) {
            // Only BEAST reports its death here; Ba reports "retreated" from the tick when it
            // sinks at 1 health.
            VampaBeasts.gone(level, this, "died");
        }
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        LivingEntity target = m_5448_();
        // Schwierigkeit Friedlich: kein Ziel
        if (m_9236_().m_46791_() == Difficulty.PEACEFUL) {
            m_6710_(null);
        } else if (kind == Kind.GOLIAMITE && target != null && VampaBeasts.nearHome(target.m_20185_(), target.m_20189_())) {
            // Ziele nahe dem Heim werden losgelassen
            m_6710_(null);
        }
    }

    /**
     * Der Takt eines großen Wesens: aufsteigen, wenn Beute im Revier ist, beißen, wieder absinken.
     */
    private void greatTick() {
        // The intruder search runs only when f_19797_ is a multiple of 20, and its result replaces
        // the target, becoming null when no player qualifies; on Peaceful the target is cleared
        // every tick.
        if (m_9236_().m_46791_() == Difficulty.PEACEFUL) m_6710_(null);
        else if (f_19797_ % 20 == 0) m_6710_(intruder());

        LivingEntity target = m_5448_();
        // A target that died or left the territory is dropped at once instead of at the next
        // search.
        if (target != null && (!target.m_6084_() || !inTerritory(target))) {
            target = null;
            m_6710_(null);
        }
        if (target != null) {
            lookAt(target);
        }
        // Preview demo mode plays only without a real target and while not sinking, so a real
        // intruder takes precedence.
        boolean demo = preview() && target == null && !sinking;
        Phase phase = phase();

        switch (phase) {
            case REST -> {
                // From rest the entity rises for a target, or in demo after 80 ticks of rest; once
                // sinking it never rises again.
                if (!sinking && (target != null || (demo && phaseTicks >= 80))) phase(Phase.RISE);
            }
            case RISE -> { if (phaseTicks >= Phase.RISE.ticks) {
                phase(Phase.UP);
                // alone starts from zero on each arrival at the top, so the 100-tick count covers
                // only this stay.
                alone = 0;
            } }
            case UP -> {
                // alone counts consecutive ticks without a target while up.
                alone = target == null ? alone + 1 : 0;
                // Retreat is checked before biting. In demo, after two bites and 20 ticks up, it
                // goes down and demoBites is reset for the next round.
                if (sinking || (!demo && alone >= UP_ALONE) || (demo && demoBites >= 2 && phaseTicks >= 20)) {
                    phase(Phase.RETREAT);
                    demoBites = 0;
                } else if ((target != null && ++bitten >= BITE_EVERY && inBite(target))
                        || (demo && demoBites < 2 && phaseTicks >= 30)) {
                    // bitten advances only on UP ticks with a target, since the && stops before
                    // the increment otherwise; with BITE_EVERY 40 a bite needs 40 such ticks and
                    // the target in inBite reach. Demo bites need 30 ticks up, and each return
                    // from BITE restarts phaseTicks, so demo bites are at least 30 ticks apart.
                    bitten = 0;
                    if (demo) demoBites++;
                    phase(Phase.BITE);
                }
            }
            case BITE -> {
                // Damage falls on the 11th tick of the 24-tick bite and only if the target is
                // still in reach; after 24 ticks the phase returns to UP either way.
                if (phaseTicks == BITE_SNAP && target != null && inBite(target)) {
                    m_6674_(InteractionHand.MAIN_HAND); // der Schwung
                    m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_12357_, SoundSource.HOSTILE, 2.0f, 0.6f);
                    m_7327_(target);
                }
                if (phaseTicks >= Phase.BITE.ticks) phase(Phase.UP);
            }
            case RETREAT -> { if (phaseTicks >= Phase.RETREAT.ticks) phase(sinking ? Phase.GONE : Phase.REST); }
            // A sinking entity reaches GONE through RETREAT and is removed 40 ticks later with
            // m_146870_; m_8119_ checks m_6084_ again before keepStanding because of this.
            case GONE -> { if (phaseTicks >= Phase.GONE.ticks) { this.m_146870_(); return; } }
        }
    }

    /** Dreht den Kopf um höchstens 6° je Tick zum Ziel. */
    private void lookAt(LivingEntity target) {
        double dx = target.m_20185_() - m_20185_();
        double dz = target.m_20189_() - m_20189_();
        float want = (float) (Mth.m_14136_(dz, dx) * (180f / Math.PI)) - 90f;
        // Only f_20885_ is turned; the body yaw is left as it is.
        this.f_20885_ = Mth.m_14148_(f_20885_, want, 6f);
    }

    /** Der Spieler, der ihm am nächsten im Revier steht. */
    private Player intruder() {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : m_9236_().m_6907_()) {
            // Spectators and players for whom m_7500_ holds are skipped; the closest remaining one
            // by squared distance wins, and null means nobody qualifies.
            if (p.m_6084_() && !p.m_5833_() && !p.m_7500_() && inTerritory(p)) {
                double d = p.m_20280_(this);
                if (d < bestD) {
                    best = p;
                    bestD = d;
                }
            }
        }
        return best;
    }

    /** Im Revier: Radius plus 6 Blöcke Rand, von 4 unter bis 24 über dem Heim. */
    static boolean territory(double hx, double hy, double hz, int radius,
                             double x, double y, double z) {
        // Example: home block 0, 64, 0 with radius 16 gives centre 0.5, 64, 0.5 and a reach of 22;
        // a player at 20.5, 70, 0.5 is 20 out and inside, while one at y 89 is above the ceiling
        // of 88 and outside.
        return Math.hypot(x - hx, z - hz) <= radius + 4 + 2
                && y >= hy - 4.0
                && y <= hy + 24.0;
    }

    private boolean inTerritory(Entity e) {
        // The home block's x and z are centred by adding 0.5, while y stays at the block's base.
        BlockPos h = home();
        return territory(h.m_123341_() + 0.5, h.m_123342_(), h.m_123343_() + 0.5, territory,
                e.m_20185_(), e.m_20186_(), e.m_20189_());
    }

    /** Bissweite: Revierradius plus 4, höchstens 20 Blöcke über ihm. */
    private boolean inBite(Entity e) {
        // Reach is measured from the entity's own position, not from home, and has no lower bound
        // on height.
        return Math.hypot(e.m_20185_() - m_20185_(), e.m_20189_() - m_20189_()) <= territory + 4
                && e.m_20186_() <= m_20186_() + 20.0;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // phaseTicks advances on both sides every tick before greatTick runs, so the first
        // greatTick after a phase change sees 1.
        phaseTicks++;
        // Parts are positioned on both sides, pads only on the client, where the local player
        // stands.
        if (parts != null) {
            placeParts();
            if (m_9236_().f_46443_) placePads();
        }
        if (kind == Kind.BA && !m_9236_().f_46443_) {
            // Ba sinkt bei 1 Leben zurück in seine Grube
            if (!sinking && m_6084_() && m_21223_() <= 1.0f && m_9236_() instanceof ServerLevel level) {
                level.m_5594_(null, m_20183_(), SoundEvents.f_11880_, SoundSource.HOSTILE, 3.0f, 0.5f);
                for (ServerPlayer p : level.m_6907_()) {
                    // Players within 64 blocks get the message, compared by squared distance 4096.
                    if (p.m_20280_(this) < 64.0 * 64.0) {
                        p.m_5661_(Component.m_237113_("Ba sinks back into the depths of his pit."), true);
                    }
                }
                VampaBeasts.gone(level, this, "retreated");
                sinking = true;
                // From REST it vanishes directly; from any other phase it first plays the retreat,
                // which leads on to GONE because sinking is now set.
                phase(phase() == Phase.REST ? Phase.GONE : Phase.RETREAT);
            }
        }
        if (kind.great() && !m_9236_().f_46443_ && m_6084_()) {
            // große Wesen: eigener Takt statt Navigation
            greatTick();
            if (m_6084_() && m_9236_() instanceof ServerLevel level) {
                keepStanding(level);
            }
        }
    }

    /** Nur auf dem Client: stellt unter dem lokalen Spieler feste Platten auf den Rücken. */
    private void placePads() {
        Player me = null;
        for (Player p : m_9236_().m_6907_()) {
            if (p.m_7578_()) { // der lokale Spieler
                me = p;
                break;
            }
        }
        int n = 0;
        // No pads for a dead or vanishing entity or a spectating player: n stays 0 and every solid
        // pad is parked.
        if (me != null && m_6084_() && phase() != Phase.GONE && !me.m_5833_()) {
            Vec3 v = me.m_20184_();
            n = VampaBeastSurface.pads(m_20185_(), m_20186_(), m_20189_(), m_146908_(),
                    me.m_20191_(), v.f_82479_, v.f_82480_, v.f_82481_, padBoxes);
        }
        for (int i = 0; i < pads.length; i++) {
            if (i < n) pads[i].place(padBoxes[i]);
            else if (pads[i].solid()) pads[i].park();
        }
        // n above 0 implies me is non-null, which the short-circuit relies on before calling
        // me.m_20096_.
        boolean on = n > 0 && me.m_20096_()
                && VampaBeastSurface.carried(m_20185_(), m_20186_(), m_20189_(), m_146908_(),
                        me.m_20191_(), padBoxes);
        // The log line is written only on the tick carrying turns on, not on every tick the player
        // stays on the back.
        if (on && !carrying) {
            BlockPos feet = me.m_20183_();
            log("{} stands on {} at {} {} {} (yaw {}): feet y {}, fur there {}, below {}, at feet {}, over head {}, onGround {}, columns {} - carried",
                    me.m_36316_().getName(), kind.name,
                    String.format(Locale.ROOT, "%.2f", m_20185_()),
                    String.format(Locale.ROOT, "%.2f", m_20186_()),
                    String.format(Locale.ROOT, "%.2f", m_20189_()),
                    String.format(Locale.ROOT, "%.1f", m_146908_()),
                    String.format(Locale.ROOT, "%.3f", me.m_20186_()),
                    String.format(Locale.ROOT, "%.3f", m_20186_() + VampaBeastSurface.under(
                            m_20185_(), m_20189_(), m_146908_(), me.m_20191_())),
                    m_9236_().m_8055_(feet.m_7495_()).m_60734_(),
                    m_9236_().m_8055_(feet).m_60734_(),
                    m_9236_().m_8055_(feet.m_6630_(2)).m_60734_(),
                    me.m_20096_(), n);
        }
        carrying = on;
    }

    /**
     * Setzt den Schwebe-Zähler von Spielern zurück, die auf dem Rücken stehen, damit sie nicht
     * wegen Fliegens gekickt werden — außer der Server erlaubt Fliegen ohnehin.
     */
    private void keepStanding(ServerLevel level) {
        if (level.m_7654_().m_129915_()) {
            return;
        }
        for (ServerPlayer p : level.m_6907_()) {
            // Players with f_35936_ set and spectators are skipped, and every player is skipped
            // once the entity is dead or GONE.
            if (p.m_150110_().f_35936_ || p.m_5833_() || !m_6084_() || phase() == Phase.GONE) {
                continue;
            }
            if (VampaBeastSurface.carried(m_20185_(), m_20186_(), m_20189_(), m_146908_(),
                    p.m_20191_(), padBoxes)) {
                Standing.reset(p);
            }
        }
    }

    /**
     * Vanillas Schwebe-Zähler in {@link ServerGamePacketListenerImpl} ist privat; er wird per
     * Reflection zurückgesetzt.
     */
    private static final class Standing {
        /**
         * Looked up once when Standing is first used; null after a failed lookup, which reset then
         * treats as nothing to do.
         */
        private static final Field FLOATING = field();

        private static Field field() {
            try {
                return ObfuscationReflectionHelper.findField(ServerGamePacketListenerImpl.class, "f_9737_");
            } catch (RuntimeException missing) {
                log("vanilla's floating counter is not reachable ({}) - on a server without allow-flight, standing on a beast's back may be kicked.",
                        missing.getClass().getSimpleName());
                return null;
            }
        }

        static void reset(ServerPlayer p) {
            try {
                // Failures while setting the field are swallowed so the loop goes on for the other
                // players.
                if (FLOATING != null && p.f_8906_ != null) {
                    FLOATING.setInt(p.f_8906_, 0);
                }
            } catch (IllegalAccessException | RuntimeException ignored) {
                // ohne Reset geht es trotzdem weiter
            }
        }
    }

    /** Setzt die Hitbox-Teile nach Drehung und Aufstieg. */
    private void placeParts() {
        double yaw = Math.toRadians(m_146908_());
        // Example at yaw 0: forward is (0, 1), so the front part {0, 13} lands 13 along +z and the
        // side part {11, 0} 11 along +x; at yaw 90 forward is (-1, 0), the front part goes 13
        // along -x and that side part 11 along +z.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // up is risen's eased share for the current phase and its tick count, the same value that
        // lifts the head.
        float up = risen(phase(), phaseTicks);
        for (int i = 0; i < parts.length; i++) {
            placePart7(parts[i], i, up, fx, fz);
        }
    }

    private void placePart7(VampaBeastPart part, int i, float up, double fx, double fz) {
        if (i < PARTS7.length) {
            float[] p = PARTS7[i];
            part.size(p[2], p[3]);
            part.active(true);
            move(part, m_20182_().m_82520_(fx * p[1] + fz * p[0], 0, fz * p[1] - fx * p[0]));
        } else {
            // der Kopf steigt mit dem Aufstieg und zählt erst ab halber Höhe
            part.size(HEAD7[3], HEAD7[4]);
            // Example: at up 0.5 the head's y offset is -5, halfway between -22 and 12, and it is
            // still inactive; just above that share it starts counting.
            part.active(up > 0.5f);
            move(part, m_20182_().m_82520_(fx * HEAD7[0],
                    HEAD7[1] + (HEAD7[2] - HEAD7[1]) * up, fz * HEAD7[0]));
        }
    }

    private static void move(VampaBeastPart part, Vec3 at) {
        // Both sets of previous-coordinate fields take the current position before the move, so
        // after m_6034_ they hold where the part was a tick earlier.
        part.f_19854_ = part.m_20185_();
        part.f_19855_ = part.m_20186_();
        part.f_19856_ = part.m_20189_();
        part.f_19790_ = part.m_20185_();
        part.f_19791_ = part.m_20186_();
        part.f_19792_ = part.m_20189_();
        part.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
    }

    /** Große Wesen bestehen aus mehreren Teilen. */
    public boolean isMultipartEntity() {
        return parts != null;
    }

    public PartEntity<?>[] getParts() {
        // The client sees parts plus pads, the server only the six body parts, matching where each
        // is placed.
        return m_9236_().f_46443_ ? clientParts : parts;
    }

    /** Die Teile bekommen die folgenden IDs. */
    @Override
    public void m_20234_(int id) {
        super.m_20234_(id);
        // Parts take id+1 to id+6 and pads the following 49 IDs, the run reserved in the
        // constructor.
        if (parts != null) {
            for (int i = 0; i < parts.length; i++) {
                parts[i].m_20234_(id + i + 1);
            }
            for (int i = 0; i < pads.length; i++) {
                pads[i].m_20234_(id + parts.length + i + 1);
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // home is stored packed into a long; territory is written even without a home, preview and
        // spit only while preview is on.
        if (home != null) {
            tag.m_128356_(HOME, home.m_121878_());
        }
        tag.m_128405_(TERRITORY, territory);
        if (preview()) {
            tag.m_128379_(PREVIEW, true);
            tag.m_128379_(SPIT, spit());
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        f_19804_.m_135381_(PREVIEW_DATA, tag.m_128471_(PREVIEW));
        f_19804_.m_135381_(SPIT_DATA, tag.m_128471_(SPIT));
        // A saved home restores the radius, 16 when absent, and for the Goliamite also the leash
        // through home; without a home, a Goliamite for which m_21532_ holds is leashed to its
        // current block with RIM_LEASH.
        if (tag.m_128441_(HOME)) {
            home(BlockPos.m_122022_(tag.m_128454_(HOME)),
                    tag.m_128441_(TERRITORY) ? tag.m_128451_(TERRITORY) : 16);
        } else if (kind == Kind.GOLIAMITE && this.m_21532_()) {
            this.m_21446_(m_20183_(), RIM_LEASH);
        }
    }

    @Override
    public AABB m_6921_() {
        if (kind == Kind.GOLIAMITE) {
            // A Goliamite in preview gets its box enlarged by 1.5, 8 and 1.5; otherwise it keeps
            // the inherited box.
            return preview() ? m_20191_().m_82377_(1.5, 8.0, 1.5) : super.m_6921_();
        }
        // große Wesen: weiter Render-Rahmen um den ganzen Körper
        return m_20191_().m_82377_(26, 36, 26);
    }

    @Override
    public boolean m_6094_() { // nur der Goliamit lässt sich schieben
        return kind == Kind.GOLIAMITE;
    }

    @Override
    protected void m_7324_(Entity entity) {
        if (kind == Kind.GOLIAMITE) {
            super.m_7324_(entity);
        }
    }

    /**
     * Like m_6094_ and m_7324_, this applies to the Goliamite only, and the distance argument is
     * not used.
     */
    public boolean m_6785_(double distance) {
        return kind == Kind.GOLIAMITE;
    }

    /**
     * The lambda reads phase() each time it is called, so a phase change picks the new MOVES entry
     * as soon as the new ordinal is present; 5 is the controller's transition length.
     */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Small kinds switch to previewIdle in preview. Great kinds pick their animation by phase
        // ordinal.
        controllers.add(new AnimationController<>(this, "idle", 5,
                state -> state.setAndContinue(!kind.great() ? (preview() ? previewIdle : idle) : MOVES[phase().ordinal()])));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Every message gets the [Vampa] prefix and is logged at info level, with the {} placeholders
     * filled from args.
     */
    static void log(String what, Object... args) {
        DMZSparking.LOGGER.info("[Vampa] " + what, args);
    }
}
