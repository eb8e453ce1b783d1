package com.nornelio.dmzsparking.fighter;

import com.nornelio.dmzsparking.companion.CompanionBody;
import com.nornelio.dmzsparking.living.Interaction;
import com.nornelio.dmzsparking.living.SagaResident;
import com.nornelio.dmzsparking.living.SaiyanLook;
import com.nornelio.dmzsparking.living.Spar;
import com.nornelio.dmzsparking.meditation.Meditation;
import com.nornelio.dmzsparking.sparring.BlockClick;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A fighter mob bound to a fighter record. A {@link SagaResident} that adds
 * sparring ({@link SparFight}), fleeing ({@link Flee}), recovering
 * ({@link Recover}), paired training and meditation, seeking a player, and a
 * daily routine ({@link Day}).
 */
public class FighterBody extends SagaResident implements Spar.Partner, Interaction.Host, Flight.Flier {

    private static final EntityDataAccessor<String>  RACE       =
            SynchedEntityData.m_135353_(FighterBody.class, EntityDataSerializers.f_135030_);
    /** Whether the body is shown meditating, synced to the client. */
    private static final EntityDataAccessor<Boolean> MEDITATING =
            SynchedEntityData.m_135353_(FighterBody.class, EntityDataSerializers.f_135035_);
    /** The form the body currently shows ("" for none). */
    private static final EntityDataAccessor<String>  FORM       =
            SynchedEntityData.m_135353_(FighterBody.class, EntityDataSerializers.f_135030_);
    /** The flight state ordinal, synced to the client (see {@link Flight}). */
    private static final EntityDataAccessor<Byte> FLIGHT =
            SynchedEntityData.m_135353_(FighterBody.class, EntityDataSerializers.f_135027_);
    /** The body's work line, synced to the client. */
    private static final EntityDataAccessor<String> WORK =
            SynchedEntityData.m_135353_(FighterBody.class, EntityDataSerializers.f_135030_);
    /** Persistent-data key holding the bound record's name. */
    static final String PERSON = "dmzsparking.fighter";

    /** Set just before a removal of its own so it is told apart from a death. */
    boolean ownRemoval;
    /** Ticks spent training, meditating or recovering. */
    int trained;
    /** If set, the player this body walks to. */
    @Nullable UUID seek;

    /** Players this body has met. */
    final Set<UUID> met = new HashSet<>();
    /** Lines already said, by player. */
    final Map<UUID, List<String>> since = new HashMap<>();
    /** True if this body is sparring the given player. */
    public boolean sparsWith(UUID player) {
        return player.equals(sparWith);
    }
    /** The techniques this body knows. */
    List<String> known = List.of();
    float kiDamage = 6f;
    /**
     * Starts at Long.MIN_VALUE / 2, not MIN_VALUE, so now minus this stamp cannot overflow: at now
     * = 1000 the difference is about 4.6e18 and positive, where from MIN_VALUE it would wrap
     * negative.
     */
    long lastSparBlow = Long.MIN_VALUE / 2;
    /** Last technique release. */
    long techniqueAt = Long.MIN_VALUE / 2;
    FighterRules.Rank rank = FighterRules.Rank.ROOKIE;
    long signatureAt = Long.MIN_VALUE / 2;
    /** Regeneration ends at this tick (0 = idle). */
    long regenUntil;
    /** Earliest next regeneration start. */
    long regenReadyAt;
    /** Earliest next ki drain. */
    long drainReadyAt;
    /** Barrier active until this tick (0 = down). */
    long barrierUntil;
    /** Earliest tick the barrier may be raised again. */
    long barrierReadyAt;
    /** Health restored per regeneration tick. */
    float regenPerTick;
    /** What the body is doing right now. */
    FighterRules.Doing doing = FighterRules.Doing.TRAINING;
    /** The day routine's temperament (read from the record on first use). */
    FighterRules.Style style;
    /** The day routine's focus. */
    FighterRules.Focus focus = FighterRules.Focus.BALANCED;
    /** Whose record shaped {@link #style}/{@link #focus}. */
    @Nullable String dayOf;
    /** The mentor or student this body is paired with. */
    @Nullable String mentorPair;
    /** ... and whether THIS body is the student of the pair. */
    boolean student;
    /** Players to avoid, with the tick the avoidance expires. */
    final Map<UUID, Long> avoid = new HashMap<>();
    /** Blow counts per player. */
    final Map<UUID, long[]> blows = new HashMap<>();
    final Map<UUID, Fighters.Sized> sized = new HashMap<>();
    @Nullable UUID fleeFrom;
    long fleeUntil;
    /** Set while the body still needs to recover health. */
    boolean recovering;
    /** Tick the speech bubble is cleared (0 = none). */
    long bubbleUntil;
    /** The player this body is sparring. */
    @Nullable UUID sparWith;
    @Nullable UUID defendAgainst;
    long defendUntil;
    long sparReadyAt;
    long sparEngagedAt;
    boolean sparCalled;
    /** The player whose meditation this body joined. */
    @Nullable UUID meditateWith;
    boolean meditationCounts;
    long meditateSince = -1;
    /** The player this body is training beside. */
    @Nullable UUID trainWith;
    long trainStarted;
    long trainBeside;
    /** Where this body is travelling to (null = none). */
    @Nullable BlockPos travelTo;
    /** Charging ends at this tick (0 = not charging). */
    long chargeUntil;
    long fullPowerUntil;
    @Nullable UUID fullPowerFor;
    long lifeSlice = Long.MIN_VALUE;
    @Nullable LifeGoal.Job lifeActivity;
    LifeRules.Feeling feeling = LifeRules.Feeling.CALM;
    long feelingRead = Long.MIN_VALUE / 2;
    @Nullable BlockPos bedRead;
    long bedReadAt;

    public FighterBody(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return SagaResident.sagaAttributes()
                .m_22268_(Attributes.f_22276_, 60.0)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22278_, 0.3)
                .m_22268_(Attributes.f_22277_, 32.0);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Every synced value must be defined here; the "" defaults mean no race, form or work
        // line, and an empty race reads as "human".
        this.f_19804_.m_135372_(RACE, "");
        this.f_19804_.m_135372_(MEDITATING, false);
        this.f_19804_.m_135372_(FORM, "");
        this.f_19804_.m_135372_(FLIGHT, (byte) 0);
        this.f_19804_.m_135372_(WORK, "");
    }

    /** The synced work line — may be "". */
    @Override
    public String work() {
        return this.f_19804_.m_135370_(WORK);
    }

    /** Set the work line (null becomes ""), synced like {@link #meditate}. */
    void work(String word) {
        final String w = word == null ? "" : word;
        // Written only on change so an unchanged line is not re-sent.
        if (!this.f_19804_.m_135370_(WORK).equals(w)) {
            this.f_19804_.m_135381_(WORK, w);
        }
    }

    @Override
    public Flight.State flight() {
        final Flight.State[] all = Flight.State.values();
        // floorMod maps any stored byte, even a negative one, to a valid state index, so a bad
        // value picks a state instead of throwing; with four states, for example, a stored -1
        // reads as index 3.
        return all[java.lang.Math.floorMod(this.f_19804_.m_135370_(FLIGHT).byteValue(), all.length)];
    }

    /** The form id this body is showing ("" for none). */
    @Override
    public String puppetForm() {
        return this.f_19804_.m_135370_(FORM);
    }

    /** True while the body is shown meditating. */
    public boolean meditating() {
        return this.f_19804_.m_135370_(MEDITATING);
    }

    void meditate(boolean on) {
        // Written only on change so the flag is not re-sent.
        if (meditating() != on) {
            this.f_19804_.m_135381_(MEDITATING, on);
        }
    }

    /** Bind this body to a record. */
    void bind(String person) {
        getPersistentData().m_128359_(PERSON, person);
    }

    /** The record name this body is bound to, or null before binding. */
    @Nullable
    public String person() {
        final String key = getPersistentData().m_128461_(PERSON);
        // An empty stored name counts as unbound.
        return key.isEmpty() ? null : key;
    }

    /** Apply the look, race and (if given) name. */
    void dress(SaiyanLook look, String name, String race) {
        if (look != null) {
            setLook(look);
        }
        // A null race is stored as "", which puppetRace reads as "human".
        this.f_19804_.m_135381_(RACE, race == null ? "" : race);
        if (name != null) {
            m_6593_(Component.m_237113_(name));
        }
        m_20340_(false);
    }

    /** Dress a body that is not bound yet, showing the given form. */
    public void preview(SaiyanLook look, String race, String form) {
        dress(look, null, race);
        // A null form is stored as "", meaning no form.
        this.f_19804_.m_135381_(FORM, form == null ? "" : form);
    }

    @Override
    public String puppetRace() {
        final String race = this.f_19804_.m_135370_(RACE);
        return race.isEmpty() ? "human" : race;
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win: a spar beats fleeing and melee, and TrainWith with MeditateWith, like
        // Seek with LifeGoal, share a priority so whichever starts first holds it.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new SparFight(this));
        this.f_21345_.m_25352_(2, new Flee(this));
        this.f_21345_.m_25352_(3, new MeleeAttackGoal(this, 1.2D, true));
        this.f_21345_.m_25352_(4, new Recover(this));
        this.f_21345_.m_25352_(5, new TrainWith(this));
        this.f_21345_.m_25352_(5, new MeditateWith(this));
        this.f_21345_.m_25352_(6, new Seek(this));
        this.f_21345_.m_25352_(6, new LifeGoal(this));
        this.f_21345_.m_25352_(7, new Day(this));
        this.f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        // Only targets mobs it may fight and is sized to beat.
        this.f_21346_.m_25352_(1, new NearestAttackableTargetGoal<>(this, Mob.class, 10, true, false,
                t -> Fighters.mayFight(this, t) && Fighters.size(this, t) == FighterRules.Odds.WIN));
    }

    @Override
    protected void m_8024_() {
        final long now = this.m_9236_().m_46467_();
        // A bubble stamp of 0 means none is showing.
        if (bubbleUntil != 0 && now >= bubbleUntil) {
            bubbleUntil = 0;
            setSpeech("");
        }
        if (trainWith != null) {
            Fighters.training(this);
        }
        LivingEntity target = m_5448_();
        // Techniques only run while fighting, sparring or regenerating.
        if (target != null || sparWith != null || now < regenUntil) {
            // Techniques only run while fighting, sparring or regenerating.
            FighterTechniques.tick(this, now);
        }
        // ---- Charge -----------------------------------------------------------
        if (chargeUntil > 0) {
            final boolean charging = now < chargeUntil;
            this.setKiCharge(charging);
            // Charging holds the body in place every tick until the charge ends.
            this.m_21573_().m_26573_();
            if (!charging) {
                chargeUntil = 0;
                // Charge done: show the full-power form.
                this.f_19804_.m_135381_(FORM, Fighters.shownForm(m_20194_(), person(), true));
                Fighters.transformed(this);
                Fighters.fullPowerShown(this);
            }
        }
        // ---- Shown form, checked once a second --------------------------------
        if ((now + this.m_19879_()) % 20 == 0 && person() != null && m_20194_() != null) {
            // && binds tighter than ||, so the full-power window only counts once charging is
            // over; a target or a spar partner keeps the full form on its own.
            final String form = Fighters.shownForm(m_20194_(), person(), target != null || sparWith != null
                    || now < fullPowerUntil && chargeUntil == 0);
            if (!this.f_19804_.m_135370_(FORM).equals(form)) {
                this.f_19804_.m_135381_(FORM, form);
                Fighters.transformed(this);
            }
        }
        // ---- Pair duel (fighters vs each other) ------------------------------
        final SagaResident pair = CombatDirector.pairOf(this);
        if (pair != null && now >= mind.pairUntil) {
            Fighters.pairTimeUp(this, (FighterBody) pair);
            // Re-read the target, because ending the pair may have changed it and the checks below
            // must see the current one.
            target = m_5448_();
        }
        // ---- Target checks ----------------------------------------------------
        if (target != null && !Fighters.mayFight(this, target)
                && !Fighters.defends(this, target)
                && !sparFoe(target)) {
            m_6710_(null);
            target = null;
        } else if (target != null && !sparFoe(target)
                && (now + this.m_19879_()) % 20 == 0 && Fighters.outmatched(this, target)) {
            Fighters.retreat(this, target);
        } else if (target != null && !CombatDirector.drives(this) && !sparFoe(target)) {
            // Outside melee reach (3.5–20 blocks) fire at the target.
            final double d = this.m_20270_(target);
            if (d >= 3.5 && d <= 20.0) {
                Fighters.fireAt(this, target, false);
            }
        }
        // Reads the target again rather than using the local, which the checks above may have
        // cleared.
        CombatDirector.tick(this, mind, m_5448_(), profile());
        fly(now);
        // Once a second, an idle grounded body steps away from another body it overlaps.
        if ((now + this.m_19879_()) % 20 == 0 && target == null && sparWith == null
                && this.m_21573_().m_26571_() && this.m_20096_()) {
            standApart();
        }
    }

    /**
     * Sidestep away from another fighter or companion within one block
     * (see {@link FighterRules#stepAside}).
     */
    private void standApart() {
        // The search box is the body's own box grown by 1 block sideways and 0.5 up and down.
        for (Entity other : this.m_9236_().m_6249_(this,
                this.m_20191_().m_82377_(1.0D, 0.5D, 1.0D),
                e -> e instanceof FighterBody || e instanceof CompanionBody)) {
            final double[] step = FighterRules.stepAside(
                    this.m_20185_() - other.m_20185_(), this.m_20189_() - other.m_20189_(), this.m_19879_());
            if (step != null) {
                this.m_21573_().m_26519_(this.m_20185_() + step[0], this.m_20186_(),
                        this.m_20189_() + step[1], 0.8D);
                // One sidestep per pass, even if several bodies overlap.
                return; // one step per pass
            }
        }
    }

    /** Pick the flight goal and sync the resulting flight state. */
    private void fly(long now) {
        final LivingEntity partner = Fighters.partner(this);
        // No foe while the combat director drives the body or while fleeing.
        final LivingEntity foe = CombatDirector.drives(this) ? null
                : partner != null ? partner
                : now < fleeUntil ? null : m_5448_();
        Vec3 goal = null;
        LivingEntity face = null;
        boolean goalUp = false;
        boolean travel = false;
        double stop = 1.2D;
        final ServerPlayer sought = seek == null || m_20194_() == null
                ? null : m_20194_().m_6846_().m_11259_(seek);
        if (foe != null && foe.m_9236_() == this.m_9236_()) {
            goal = foe.m_20182_();
            goalUp = Flight.airborne(foe);
            face = foe;
            // A spar partner is held at about 2.24 blocks rather than the default 1.2.
            stop = partner != null ? 2.2399999999999998D : stop;
        } else if (sought != null && sought.m_9236_() == this.m_9236_()
                && this.m_20280_(sought) < 2304.0D) {
            goal = sought.m_20182_();
            goalUp = Flight.airborne(sought);
            travel = true;
            stop = 3.0D;
        } else if (travelTo != null && this.m_9236_().m_7232_(
                travelTo.m_123341_() >> 4, travelTo.m_123343_() >> 4)) {
            // Travel target, at the surface height of its column.
            goal = new Vec3(travelTo.m_123341_() + 0.5D,
                    this.m_9236_().m_6924_(Heightmap.Types.MOTION_BLOCKING,
                            travelTo.m_123341_(), travelTo.m_123343_()),
                    travelTo.m_123343_() + 0.5D);
            travel = true;
        }
        final Flight.State before = flight();
        // A grounded body with no goal, or with no known technique, skips the flight update
        // entirely, so it never takes off on its own.
        if (before == Flight.State.GROUND && (goal == null || known.isEmpty())) {
            return;
        }
        // Flight.tick gets whether any technique is known, the goal, whether the goal is airborne,
        // whom to face, the stop distance and whether this is travel rather than chase.
        final Flight.State after = Flight.tick(this, before, !known.isEmpty(), goal, goalUp, face, stop, travel);
        if (after != before) {
            // Written only on a change so the synced value is not re-sent every tick; flight()
            // reads it back with floorMod.
            this.f_19804_.m_135381_(FLIGHT, (byte) after.ordinal());
        }
    }

    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // On the server, refuse targets it may not fight, unless defending or sparring.
        if (target != null && !this.m_9236_().f_46443_
                && !Fighters.mayFight(this, target) && !Fighters.defends(this, target) && !sparFoe(target)) {
            return;
        }
        super.m_6710_(target);
    }

    /** True if the entity is this body's spar partner or duel pair. */
    boolean sparFoe(@Nullable LivingEntity t) {
        // Identity comparison against the current spar partner and duel pair.
        return t != null && (t == Fighters.partner(this) || t == CombatDirector.pairOf(this));
    }

    /** The combat profile handed to the combat director. */
    CombatDirector.Profile profile() {
        final String race = puppetRace();
        return new CombatDirector.Profile(rank,
                style == null ? FighterRules.Style.DISCIPLINED : style,
                focus,
                known, FighterTechniques
                        .has(race, rank, FighterTechniques.Ability.BARRIER));
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // A blocking player's click passes through untouched.
        if (BlockClick.blocking(player)) {
            return InteractionResult.PASS;
        }
        // A senzu hand-over takes the click before the interaction menu.
        if (!this.m_9236_().f_46443_ && player instanceof ServerPlayer sp
                && Fighters.senzuGiven(this, sp, hand)) {
            return InteractionResult.SUCCESS;
        }
        if (!this.m_9236_().f_46443_ && player instanceof ServerPlayer clicker
                && hand == InteractionHand.MAIN_HAND) {
            Fighters.clicked(this, clicker);
        }
        return InteractionResult.m_19078_(this.m_9236_().f_46443_);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // A blow from the duel pair is scaled by the combat director; nothing left ends the duel.
        if (!this.m_9236_().f_46443_ && source.m_7639_() instanceof FighterBody attacker
                && attacker == CombatDirector.pairOf(this)) {
            final float lands = CombatDirector.pairBlow(this, amount);
            if (lands <= 0) {
                Fighters.pairEnded(attacker, this);
                return false;
            }
            return super.m_6469_(source, lands);
        }
        // Order matters: a blow right after a spar is ignored first, then a live spar consumes the
        // blow, and only then is an out-of-spar blow sorted into real, warned or dropped.
        if (!this.m_9236_().f_46443_ && source.m_7639_() instanceof ServerPlayer player) {
            if (Fighters.afterSpar(this, player)) {
                return false;
            }
            if (Spar.partnerOf(player, this)) {
                // Spar blows are handled by the spar and never hurt.
                Fighters.sparBlow(this, player, source);
                return false;
            }
            // Outside a spar, a blow that is not a real one is dropped (with a warning if due).
            if (sparWith == null) {
                final FighterRules.Blow kind = Fighters.outsideBlow(this, player);
                if (kind != FighterRules.Blow.REAL) {
                    if (kind == FighterRules.Blow.WARN) {
                        Fighters.warned(this, player);
                    }
                    return false;
                }
            }
            // Only a real blow reaches here and marks the player as the attacker and provoker.
            Fighters.attacked(this, player);
            Fighters.provoked(this, player);
        }
        final boolean hurt = super.m_6469_(source, amount);
        // Reports a mob strike only if the hit landed, the body is still alive and the striker is
        // not another fighter body.
        if (hurt && !this.m_9236_().f_46443_ && this.m_6084_()
                && source.m_7639_() instanceof Mob mob && !(mob instanceof FighterBody)) {
            Fighters.struckBy(this, mob);
        }
        return hurt;
    }

    /** Show `key` over the head for `ticks`. */
    void bubble(String key, long ticks) {
        setSpeech(key);
        // The bubble clears on the first tick at or past this stamp.
        bubbleUntil = m_9236_().m_46467_() + ticks;
    }

    /** Sit (crouching pose) or stand up. */
    void sit(boolean down) {
        final Pose want = down ? Pose.CROUCHING : Pose.STANDING;
        // Set only on change so the pose is not re-sent.
        if (this.m_20089_() != want) {
            this.m_20124_(want);
        }
    }

    @Override
    protected boolean harmable(DamageSource source) {
        return true;
    }

    /**
     * Falling out of the world or /kill takes the body; with knockout deaths
     * configured the body is knocked out instead of dying.
     */
    @Override
    public void m_6667_(DamageSource source) {
        // Only the two listed damage types take the body outright; ownRemoval and the removed
        // check keep a removal of its own or a second call from being handled as a death.
        if (m_9236_() instanceof ServerLevel
                && !ownRemoval && !m_213877_()
                && (source.m_276093_(DamageTypes.f_286979_)
                    || source.m_276093_(DamageTypes.f_268724_))) {
            Fighters.takeBody(this);
            return;
        }
        // With knockout deaths configured, every other lethal source knocks the body out and the
        // normal death never runs.
        if (m_9236_() instanceof ServerLevel && !ownRemoval && !m_213877_()
                && FighterConfig.death() == FighterConfig.Death.KNOCKOUT) {
            Fighters.knockedOut(this, source);
            return;
        }
        super.m_6667_(source);
        // Reports a death only once the inherited handling has marked the body dead.
        if (m_9236_() instanceof ServerLevel && f_20890_) {
            Fighters.died(this, source);
        }
    }

    @Override
    public void onRemovedFromWorld() {
        super.onRemovedFromWorld();
        if (m_9236_() instanceof ServerLevel) {
            // Reports the removal reason on every server-side removal, deaths included.
            Fighters.left(this, m_146911_());
        }
    }

    @Override
    public void sparEnded(UUID player, String why, long ticks) {
        Fighters.sparEnded(this, player, why, ticks);
    }

    @Override
    public List<Interaction.Action> actionsFor(ServerPlayer player) {
        return Fighters.actions(this, player);
    }

    @Override
    public void chosen(ServerPlayer player, String action) {
        Fighters.chosen(this, player, action);
    }

    @Override
    public boolean m_6573_(Player player) {
        // Refuses every player.
        return false;
    }

    /**
     * Sparring: face the spar partner, close in or hold distance as the spar
     * step says, and strike, shoot or call out. Active only while a spar is live.
     */
    static final class SparFight extends net.minecraft.world.entity.ai.goal.Goal {

        private final FighterBody self;
        private int repath;
        private long nextBlow;

        SparFight(FighterBody self) {
            this.self = self;
            this.m_7021_(EnumSet.of(net.minecraft.world.entity.ai.goal.Goal.Flag.MOVE,
                    net.minecraft.world.entity.ai.goal.Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            return Fighters.partner(self) != null;
        }

        @Override
        public boolean m_183429_() {
            // Ticked every game tick so the strike timing and repath counters stay exact.
            return true;
        }

        @Override
        public void m_8056_() {
            self.m_6710_(null);
            self.sit(false);
            self.doing = FighterRules.Doing.SPARRING;
        }

        @Override
        public void m_8041_() {
            self.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            final ServerPlayer p = Fighters.partner(self);
            if (p == null) {
                return;
            }
            final long now = self.m_9236_().m_46467_();
            final double d = self.m_20270_(p);
            self.m_21563_().m_24960_(p, 30.0F, 30.0F);
            // Unstaggered: all sparring bodies refresh the bar on the same tick.
            if (now % 20 == 0) {
                Fighters.sparBar(self, p);
            }
            // Shooting needs a known technique and 3.5–20 blocks of distance.
            final boolean canShoot = d >= 3.5 && d <= 20.0 && !self.known.isEmpty();
            // 2.8 blocks is the strike reach handed to the spar step.
            FighterRules.SparStep step = FighterRules.sparStep(now, self.sparReadyAt, self.sparEngagedAt, d <= 2.8, canShoot, self.sparCalled);
            // With the director enabled, the partner becomes the target once the spar is ready.
            if (FighterConfig.director() && now >= self.sparReadyAt && self.m_5448_() != p) {
                self.m_6710_(p);
            }
            if (step == FighterRules.SparStep.READY || step == FighterRules.SparStep.STRIKE) {
                self.m_21573_().m_26573_();
            } else if (--repath <= 0) {
                repath = 10;
                self.m_21573_().m_5624_(p, 1.3D);
            }
            // A strike or shot marks the spar as engaged and clears the call, so a later lull can
            // call out again.
            if (step == FighterRules.SparStep.STRIKE || step == FighterRules.SparStep.SHOOT) {
                self.sparEngagedAt = now;
                self.sparCalled = false;
            }
            switch (step) {
                case SHOOT -> {
                    if (!CombatDirector.drives(self)) {
                        Fighters.fireAt(self, p, true);
                    }
                }
                case CALL -> {
                    self.sparCalled = true;
                    self.bubble("chat.dmzsparking.fighter.bubble.spar_call", 80L);
                }
                case OFF -> Spar.endFor(self.m_9236_().m_7654_(), p.m_20148_(), "unreachable");
                case STRIKE -> {
                    if (now >= nextBlow) {
                        // nextInt(10) adds 0 to 9, so blows land 25 to 34 ticks apart.
                        nextBlow = now + 25 + self.m_217043_().m_188503_(10);
                        self.m_6674_(InteractionHand.MAIN_HAND);
                        // A fixed 2.0 damage from this mob, whatever its attack attribute.
                        p.m_6469_(self.m_9236_().m_269111_().m_269333_(self), 2.0F);
                    }
                }
                default -> { }
            }
        }
    }

    /**
     * Flee until the flee time runs out: away from the foe if it is known,
     * otherwise to a random spot.
     */
    static final class Flee extends net.minecraft.world.entity.ai.goal.Goal {

        private final FighterBody self;
        private int repath;

        Flee(FighterBody self) {
            this.self = self;
            this.m_7021_(EnumSet.of(net.minecraft.world.entity.ai.goal.Goal.Flag.MOVE,
                    net.minecraft.world.entity.ai.goal.Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Never flees during a spar.
            return self.m_9236_().m_46467_() < self.fleeUntil && self.sparWith == null;
        }

        @Override
        public void m_8056_() {
            this.repath = 0;
            self.sit(false);
            self.doing = FighterRules.Doing.RETREATING;
        }

        @Override
        public void m_8041_() {
            // Still below 90% health: recover next.
            self.recovering = self.m_21223_() < self.m_21233_() * 0.9F;
        }

        @Override
        public void m_8037_() {
            // repath starts at 0 in m_8056_, so the first tick picks a spot at once, then every 10
            // ticks.
            if (--this.repath > 0) {
                return;
            }
            this.repath = 10;
            final Entity foe = self.fleeFrom == null || !(self.m_9236_() instanceof ServerLevel sl)
                    ? null : sl.m_8791_(self.fleeFrom);
            final Vec3 to = foe == null
                    ? DefaultRandomPos.m_148403_(self, 16, 7)
                    : DefaultRandomPos.m_148407_(self, 16, 7, foe.m_20182_());
            if (to != null) {
                self.m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_, 1.4D);
            }
        }
    }

    /**
     * Sit and heal (1 hp every 2 seconds) when out of a fight and hurt, until
     * health is back to 90%.
     */
    static final class Recover extends Goal {

        private final FighterBody self;

        Recover(FighterBody self) {
            this.self = self;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Starts below half health, or when a flee left the body still recovering; it then
            // goes on until 90%, so a body with 60 max health starting under 30 heals to 54.
            return self.m_5448_() == null && self.sparWith == null && self.m_9236_().m_46467_() >= self.fleeUntil
                    && (self.recovering || self.m_21223_() < self.m_21233_() * 0.5F);
        }

        @Override
        public boolean m_8045_() {
            return self.m_5448_() == null && self.sparWith == null && self.m_21223_() < self.m_21233_() * 0.9F;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8056_() {
            self.recovering = true;
            self.doing = FighterRules.Doing.RECOVERING;
            self.m_21573_().m_26573_();
            self.bubble("chat.dmzsparking.fighter.bubble.recover", 60L);
        }

        @Override
        public void m_8041_() {
            self.recovering = self.m_21223_() < self.m_21233_() * 0.9F;
            self.sit(false);
        }

        @Override
        public void m_8037_() {
            self.sit(true);
            self.trained++;
            self.m_21573_().m_26573_();
            self.m_21563_().m_24950_(self.m_20185_(), self.m_20188_() - 1.0, self.m_20189_() + 1.0, 10.0F, 10.0F);
            // 40 ticks is 2 seconds per point; healing 30 to 54 takes 24 points, about 48 seconds.
            // The entity id staggers the heal tick across bodies.
            if ((self.m_9236_().m_46467_() + self.m_19879_()) % 40 == 0) {
                self.m_5634_(1.0F);
            }
        }
    }

    /**
     * Walk to the sought player when in the same level and within 48 blocks;
     * on arrival meet them and stop seeking.
     */
    static final class Seek extends Goal {
        private final FighterBody self;
        private int repath;

        Seek(FighterBody self) {
            this.self = self;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Nullable
        private ServerPlayer sought() {
            if (self.seek == null || !(self.m_9236_() instanceof ServerLevel sl)) return null;
            final ServerPlayer p = sl.m_7654_().m_6846_().m_11259_(self.seek);
            // Only a living, non-spectating player in this level within 48 blocks.
            return (p != null && p.m_9236_() == self.m_9236_() && p.m_6084_()
                    && !p.m_5833_()
                    && self.m_20280_(p) < 48.0 * 48.0) ? p : null;
        }

        @Override
        public boolean m_8036_() {
            return self.m_5448_() == null && sought() != null;
        }

        @Override
        public void m_8056_() {
            self.sit(false);
            self.doing = FighterRules.Doing.TRAVELLING;
        }

        @Override
        public void m_8037_() {
            final ServerPlayer p = sought();
            if (p == null) return;
            self.m_21563_().m_24960_(p, 30.0F, 30.0F);
            // Squared distance: 16 means 4 blocks, so the body walks until within 4 blocks.
            if (self.m_20280_(p) > 16.0) {
                if (--repath <= 0) {
                    repath = 10;
                    self.m_21573_().m_5624_(p, 1.0D);
                }
                return;
            }
            self.m_21573_().m_26573_();
            Fighters.meet(self, p);
            // Clearing seek ends this goal after one meeting.
            self.seek = null;
        }
    }

    /**
     * Join a player's meditation: walk to a seat on a ring around the anchor,
     * meditate there, and record the shared meditation after 1200 ticks.
     */
    static final class MeditateWith extends Goal {

        private final FighterBody self;
        @Nullable private ServerPlayer with;
        private int repath;
        private boolean bonded; // recorded once per joining

        MeditateWith(FighterBody self) {
            this.self = self;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Look for a meditation to join once a second.
            if ((self.f_19797_ + self.m_19879_()) % 20 != 0) {
                return false;
            }
            with = Fighters.meditationToJoin(self);
            return with != null;
        }

        @Override
        public boolean m_8045_() {
            return with != null && Fighters.stillMeditating(self, with);
        }

        @Override
        public void m_8056_() {
            // with is non-null here because starting needed meditationToJoin to return a player.
            self.meditateWith = with.m_20148_();
            self.meditateSince = -1;
            self.sit(false);
            self.doing = FighterRules.Doing.MEDITATING;
            bonded = false;
            repath = 0;
            Fighters.joinedMeditation(self, with);
        }

        @Override
        public void m_8041_() {
            self.meditateWith = null;
            self.meditateSince = -1;
            self.meditate(false);
            with = null;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            final Vec3 anchor = with == null ? null : Meditation.anchor(with.m_20148_());
            if (anchor == null) {
                return;
            }
            // Each body takes its own stable seat on a small ring around the anchor.
            final double ang = java.lang.Math.floorMod(self.m_19879_() * 47, 360) * java.lang.Math.PI / 180.0;
            // The ring is half the group radius, capped at 2.5 blocks.
            final double ring = java.lang.Math.min(2.5, Meditation.groupRadius() * 0.5);
            final Vec3 seat = anchor.m_82520_(
                    java.lang.Math.cos(ang) * ring, 0, java.lang.Math.sin(ang) * ring);
            // Distance is measured at the body's own height, so only horizontal offset counts;
            // within 1.5 blocks counts as seated.
            if (self.m_20182_().m_82531_(seat.f_82479_, self.m_20186_(), seat.f_82481_) > 1.5 * 1.5) {
                // Not seated yet: stand and walk to the seat.
                self.meditate(false);
                // Leaving the seat resets the clock, so the 1200 ticks (a minute) must be spent
                // seated without a break.
                self.meditateSince = -1;
                if (--repath <= 0) {
                    repath = 10;
                    self.m_21573_().m_26519_(seat.f_82479_, seat.f_82480_, seat.f_82481_, 0.9D);
                }
                return;
            }
            final long now = self.m_9236_().m_46467_();
            self.m_21573_().m_26573_();
            self.m_21563_().m_24950_(anchor.f_82479_, self.m_20188_() - 0.4, anchor.f_82481_, 10.0F, 10.0F);
            self.meditate(true);
            self.trained++;
            if (self.meditateSince < 0) {
                self.meditateSince = now;
            }
            // bonded keeps the shared meditation from being recorded more than once per joining;
            // m_8056_ resets it.
            if (!bonded && now - self.meditateSince >= 1200L) {
                bonded = true;
                Fighters.meditatedTogether(self, with);
            }
        }
    }

    /**
     * Train beside a player: walk to a spot on a ring around them, then swing
     * in the player's facing direction every 8–21 ticks.
     */
    static final class TrainWith extends Goal {

        private final FighterBody self;
        private int repath;
        private int next; // ticks until the next swing

        TrainWith(FighterBody self) {
            this.self = self;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Nullable
        private ServerPlayer partner() {
            if (self.trainWith == null || self.m_20194_() == null) {
                return null;
            }
            final ServerPlayer p = self.m_20194_().m_6846_().m_11259_(self.trainWith);
            return (p != null && p.m_9236_() == self.m_9236_()) ? p : null;
        }

        @Override
        public boolean m_8036_() {
            return self.m_5448_() == null && self.sparWith == null && partner() != null;
        }

        @Override
        public boolean m_8045_() {
            // Keeps going exactly as long as it could start.
            return m_8036_();
        }

        @Override
        public void m_8056_() {
            this.repath = 0;
            this.next = 0;
            self.sit(false);
            self.meditate(false);
            self.doing = FighterRules.Doing.TRAINING;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            final ServerPlayer with = partner();
            if (with == null) {
                return;
            }
            // A stable spot on a 2.5-block ring around the player, keyed to this body.
            final double ang = java.lang.Math.floorMod(self.m_19879_() * 73, 360) * java.lang.Math.PI / 180.0;
            final Vec3 spot = with.m_20182_().m_82520_(java.lang.Math.cos(ang) * 2.5, 0, java.lang.Math.sin(ang) * 2.5);
            // Within 2 blocks horizontally of the spot counts as arrived.
            if (self.m_20182_().m_82531_(spot.f_82479_, self.m_20186_(), spot.f_82481_) > 2.0 * 2.0) {
                if (--repath <= 0) {
                    repath = 10;
                    self.m_21573_().m_26519_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 1.0D);
                }
                return;
            }
            self.m_21573_().m_26573_();
            self.trained++;
            if (--next > 0) {
                return;
            }
            // nextInt(14) gives 0 to 13, so the next swing comes 8 to 21 ticks later.
            next = 8 + self.m_217043_().m_188503_(14);
            final Vec3 ahead = self.m_20182_().m_82549_(
                    Vec3.m_82498_(0, with.m_146908_()).m_82490_(2.0));
            self.m_21563_().m_24950_(ahead.f_82479_, self.m_20188_(), ahead.f_82481_, 30.0F, 30.0F);
            self.m_6674_(self.m_217043_().m_188499_() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
        }
    }

    /**
     * The daily routine outside fights: the day is planned in slices (kata,
     * ki, meditation, walking, exploring, rest) from the style and focus of the
     * bound record — or, for a student, the mentor's record.
     */
    static final class Day extends Goal {

        private final FighterBody self;
        private FighterRules.Slice part;
        private int next;
        private float facing;
        /** The walk's heading in degrees, kept across re-picks. NaN = seed it. */
        private float heading = Float.NaN;
        /** A destination to walk to before the wander resumes. */
        @Nullable private BlockPos place;
        /** Whether the teach/learn bubble was shown in this slice. */
        private boolean taught;

        Day(FighterBody self) {
            this.self = self;
            this.m_7021_(EnumSet.of(net.minecraft.world.entity.ai.goal.Goal.Flag.MOVE, net.minecraft.world.entity.ai.goal.Goal.Flag.LOOK));
        }

        private FighterRules.Slice now() {
            // The style is read lazily and once: after it is set, dayOf, student and mentorPair
            // stay as read; while the body is unbound it stays null and is tried again on each
            // call.
            if (self.style == null && self.person() != null && self.m_20194_() != null) {
                // Read the style from the bound record, or from the mentor's
                // record if this body is a student.
                FighterRecord r = Fighters.record(self.m_20194_(), self.person());
                FighterRecord of = r;
                self.dayOf = self.person();
                if (r != null && FighterConfig.mentors()
                        && (r.mentor != null || r.student != null)) {
                    // A record with a mentor makes this body the student; otherwise it is the
                    // mentor of its student.
                    self.student = r.mentor != null;
                    self.mentorPair = self.student ? r.mentor : r.student;
                    final FighterRecord m = self.student
                            ? Fighters.record(self.m_20194_(), r.mentor) : null;
                    // If the mentor's record is missing the student keeps its own style, and dayOf
                    // stays its own name.
                    if (m != null) {
                        of = m;
                        self.dayOf = r.mentor;
                    }
                }
                // A missing record falls back to DISCIPLINED, which also stops the read from
                // repeating.
                self.style = of != null ? of.style : FighterRules.Style.DISCIPLINED;
                // The focus only counts while training-while-away is enabled.
                self.focus = of != null && FighterConfig.trainingWhileAway()
                        ? of.focus : FighterRules.Focus.BALANCED;
            }
            final long day = self.m_9236_().m_46468_();
            // Seeded by whose record shaped the day, so a pair follows the same plan.
            final long seed = self.dayOf != null ? self.dayOf.hashCode() : self.m_20148_().hashCode();
            // floorDiv by 24000 gives the day number, so the plan changes daily; at day time 50000
            // it is day 2, and slice(day) picks the part of that day.
            return FighterRules.plan(seed, java.lang.Math.floorDiv(day, 24000L), self.style, self.focus, FighterConfig.explore())[FighterRules.slice(day)];
        }

        @Override
        public boolean m_8036_() {
            return self.m_5448_() == null && Fighters.partner(self) == null
                    && !SaiyanCircle.holds(self);
        }

        @Override
        public boolean m_8045_() {
            // Held until the day's slice changes.
            return m_8036_() && part == now();
        }

        @Override
        public void m_8056_() {
            part = now();
            next = 0;
            facing = self.m_146908_();
            // heading is seeded once at random and then kept across slices so the wander keeps a
            // direction.
            if (java.lang.Float.isNaN(heading)) {
                heading = self.m_217043_().m_188501_() * 360.0F;
            }
            self.m_21573_().m_26573_();
            taught = false;
            // The slice sets the pose at once: sitting only for REST, meditating only for
            // MEDITATE.
            self.sit(part == FighterRules.Slice.REST);
            self.meditate(part == FighterRules.Slice.MEDITATE);
            // EXPLORE walks to a place to explore; home time walks home.
            place = part == FighterRules.Slice.EXPLORE ? Fighters.placeToExplore(self)
                : KernRules.homeTime(part) ? Fighters.homeToWalk(self) : null;
            self.travelTo = place;
            self.doing = part == FighterRules.Slice.WALK || part == FighterRules.Slice.EXPLORE ? FighterRules.Doing.TRAVELLING
                    : part == FighterRules.Slice.REST ? FighterRules.Doing.RESTING
                    : part == FighterRules.Slice.MEDITATE ? FighterRules.Doing.MEDITATING : FighterRules.Doing.TRAINING;
        }

        @Override
        public void m_8041_() {
            self.sit(false);
            self.meditate(false);
            // Clearing travelTo stops fly() steering toward the old destination.
            self.travelTo = null;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        /**
         * Mentor pairing: with the partner in the same level within 32 blocks
         * (and not resting), a student that is too far walks to the partner;
         * close enough outside walks, the pair face each other and the first
         * time show the teach/learn bubble. Returns true while walking to the
         * partner.
         */
        private boolean withPartner() {
            final FighterBody m = Fighters.body(self.mentorPair);
            // 32 blocks, compared squared; a partner further off, in another level, or a REST
            // slice leaves the body to its own slice.
            if (m == null || m.m_9236_() != self.m_9236_()
                    || self.m_20280_(m) > 32.0 * 32.0 || part == FighterRules.Slice.REST) {
                return false;
            }
            final boolean road = part == FighterRules.Slice.WALK || part == FighterRules.Slice.EXPLORE;
            final double bond = self.m_20280_(m);
            // A student keeps within 6 blocks on walks, 3.5 otherwise.
            if (self.student && bond > (road ? 6.0 * 6.0 : 3.5 * 3.5)) {
                self.meditate(false);
                if (--next <= 0) {
                    next = 10;
                    self.m_21573_().m_5624_(m, 1.0D);
                }
                return true;
            }
            // Within 4.5 blocks and not on a walk, the pair stand and face each other.
            if (!road && !(bond > 4.5 * 4.5)) {
                self.meditate(part == FighterRules.Slice.MEDITATE);
                // Face the partner.
                facing = (float) java.lang.Math.toDegrees(java.lang.Math.atan2(-(m.m_20185_() - self.m_20185_()),
                        m.m_20189_() - self.m_20189_()));
                if (!taught) {
                    taught = true;
                    self.bubble("chat.dmzsparking.fighter."
                            + (self.student ? "bubble.learn" : "bubble.teach"), 80L);
                }
                return false;
            }
            // A mentor, or a student close enough, keeps running its own slice.
            return false;
        }

        @Override
        public void m_8037_() {
            if (self.mentorPair != null && withPartner()) {
                return;
            }
            switch (part) {
                case KATA, KI -> {
                    self.trained++;
                    if (--next > 0) {
                        return;
                    }
                    // nextInt(14) gives 0 to 13, so the next move comes 8 to 21 ticks later.
                    next = 8 + self.m_217043_().m_188503_(14);
                    // Now and then turn to a new direction.
                    if (self.m_217043_().m_188503_(4) == 0) {
                        // One time in four, turn by 30 to 89 degrees to either side.
                        facing += (self.m_217043_().m_188499_() ? 1 : -1) * (30.0F + self.m_217043_().m_188503_(60));
                    }
                    final Vec3 ahead = self.m_20182_().m_82549_(
                            Vec3.m_82498_(0, facing).m_82490_(2.0));
                    self.m_21563_().m_24950_(ahead.f_82479_, self.m_20188_(), ahead.f_82481_,
                            30.0F, 30.0F);
                    self.m_6674_(self.m_217043_().m_188499_() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
                    // Sometimes show a technique: 1 in 10 in KI, 1 in 40 in KATA.
                    if (self.m_217043_().m_188503_(
                            part == FighterRules.Slice.KI ? 10 : 40) == 0) {
                        Fighters.showTechnique(self);
                    }
                }
                case MEDITATE -> {
                    self.trained++;
                    self.m_21573_().m_26573_();
                    self.m_21563_().m_24950_(self.m_20185_(), self.m_20188_() - 1.0,
                            self.m_20189_() + 1.0, 10.0F, 10.0F);
                }
                case WALK, EXPLORE -> {
                    if (place != null) {
                        final double dx = place.m_123341_() + 0.5 - self.m_20185_();
                        final double dz = place.m_123343_() + 0.5 - self.m_20189_();
                        if (dx * dx + dz * dz <= 256.0) { // 16 blocks
                            Fighters.explored(self, place);
                            place = null;
                            self.travelTo = null; // back to the wander
                        } else {
                            // Steer the wander toward the destination until within 16 blocks.
                            heading = (float) java.lang.Math.toDegrees(java.lang.Math.atan2(-dx, dz));
                        }
                    }
                    if (self.m_21573_().m_26571_() && --next <= 0) {
                        // With no path left, pick a new spot every 20 to 59 ticks.
                        next = 20 + self.m_217043_().m_188503_(40);
                        // While wandering, sometimes bend the heading by up to 60°.
                        if (place == null && self.m_217043_().m_188503_(4) == 0) {
                            // nextInt(121) - 60 bends the heading by -60 to +60 degrees.
                            heading += self.m_217043_().m_188503_(121) - 60;
                        }
                        final Vec3 toward = self.m_20182_().m_82549_(
                                Vec3.m_82498_(0, heading).m_82490_(20.0));
                        // A spot within ±60° of the heading.
                        final Vec3 to = DefaultRandomPos.m_148412_(self, 20, 6,
                                toward, java.lang.Math.PI / 3);
                        if (to == null && self.flight() != Flight.State.GROUND) {
                            // Flying: keep the heading and try again next time.
                        } else {
                            // On the ground with no spot found, drop the destination and turn
                            // round so the next try goes the other way.
                            if (to == null) {
                                place = null;
                                self.travelTo = null; // back to the wander
                                heading += 180.0F;
                            } else {
                                self.m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_, 0.9);
                            }
                        }
                    }
                }
                case REST -> {
                    // With a destination, walk there first (until within 12 blocks), then sit.
                    if (place != null) {
                        final double hx = place.m_123341_() + 0.5 - self.m_20185_();
                        final double hz = place.m_123343_() + 0.5 - self.m_20189_();
                        // 144 is 12 squared, so within 12 blocks counts as home.
                        if (hx * hx + hz * hz > 144.0) {
                            self.sit(false);
                            if (self.m_21573_().m_26571_() && --next <= 0) {
                                // Retry walking home every 20 ticks while the path is done but the
                                // body is still far off.
                                next = 20;
                                self.doing = FighterRules.Doing.TRAVELLING;
                                self.m_21573_().m_26519_(place.m_123341_() + 0.5,
                                        place.m_123342_(), place.m_123343_() + 0.5, 0.9D);
                            }
                            return; // still walking over
                        }
                        // Arrival clears the destination so the next ticks only rest and heal.
                        place = null; // arrived
                        self.travelTo = null;
                        self.doing = FighterRules.Doing.RESTING;
                        self.sit(true);
                    }
                    self.m_21573_().m_26573_();
                    // Heal 1 hp every 5 seconds and look around a little.
                    if ((self.m_9236_().m_46467_() + self.m_19879_()) % 100 == 0) {
                        self.m_5634_(1.0F);
                        facing += self.m_217043_().m_188503_(91) - 45;
                        final Vec3 ahead = self.m_20182_().m_82549_(
                                Vec3.m_82498_(0, facing).m_82490_(4.0));
                        self.m_21563_().m_24950_(ahead.f_82479_, self.m_20188_(),
                                ahead.f_82481_, 10.0F, 10.0F);
                    }
                }
                default -> { }
            }
        }
    }
}
