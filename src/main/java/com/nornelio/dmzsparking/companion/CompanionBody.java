package com.nornelio.dmzsparking.companion;

import com.dragonminez.common.init.entities.IBattlePower;
import com.nornelio.dmzsparking.fighter.CombatDirector;
import com.nornelio.dmzsparking.fighter.Fighters;
import com.nornelio.dmzsparking.fighter.Flight;
import com.nornelio.dmzsparking.living.SagaResident;
import com.nornelio.dmzsparking.living.SaiyanLook;
import com.nornelio.dmzsparking.living.Spar;
import com.nornelio.dmzsparking.meditation.Meditation;
import com.nornelio.dmzsparking.sparring.BlockClick;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A summoned companion in the world. Its goals follow the owner, spar, meditate and train on
 * order, and pick targets through {@link Companions}; players can never hurt it.
 */
public class CompanionBody extends SagaResident implements IBattlePower, Flight.Flier {

    private static final EntityDataAccessor<Integer> POWER =
            SynchedEntityData.m_135353_(CompanionBody.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<String> RACE =
            SynchedEntityData.m_135353_(CompanionBody.class, EntityDataSerializers.f_135030_);
    /** Whether the companion is sitting in meditation. */
    private static final EntityDataAccessor<Boolean> MEDITATING =
            SynchedEntityData.m_135353_(CompanionBody.class, EntityDataSerializers.f_135035_);
    /** The form shown, or "". */
    private static final EntityDataAccessor<String> FORM =
            SynchedEntityData.m_135353_(CompanionBody.class, EntityDataSerializers.f_135030_);
    /** Flight.State ordinal. */
    private static final EntityDataAccessor<Byte> FLIGHT =
            SynchedEntityData.m_135353_(CompanionBody.class, EntityDataSerializers.f_135027_);

    /** Persistent data keys — who we are, which generation, and whose. */
    static final String PERSON = "dmzsparking.companion";
    static final String GENERATION = "dmzsparking.companionGeneration";
    static final String OWNER = "dmzsparking.companionOwner";

    /** Told to wait instead of following the owner. */
    boolean waiting;

    /** Keeping a larger distance from the owner. */
    boolean standingBack;

    /** Progress points gathered while training, sparring and meditating. */
    int trained;

    /** Set before the body is removed on purpose, so removal is not reported as a loss. */
    boolean ownRemoval;

    /** What they were told to do, and when it started — so sparring can be timed out. */
    CompanionOrders.Order order = CompanionOrders.Order.NONE;
    long orderSince;
    /** Landed blows in the current spar. */
    int sparHits;

    /** Game times of the last spar hit taken and the last spar blow thrown. */
    long lastSparHit = -4611686018427387904L;
    long lastSparBlow = -4611686018427387904L;

    /** Ticks spent training, sparring or meditating on order. */
    int together;

    /** Cached once in a while, not asked every tick. */
    private boolean mayFly;
    private long mayFlyAt = -4611686018427387904L;

    /** The companion's techniques and their state. */
    final CompanionTechniques techniques = new CompanionTechniques();

    /** Game time at which the speech bubble clears; 0 when none is shown. */
    private long bubbleUntil;

    public CompanionBody(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return SagaResident.sagaAttributes()
                .m_22268_(Attributes.f_22276_, 60.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22281_, 6.0D)
                .m_22268_(Attributes.f_22278_, 0.3D)
                .m_22268_(Attributes.f_22277_, 48.0D);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(POWER, 1);
        this.f_19804_.m_135372_(RACE, "");
        this.f_19804_.m_135372_(MEDITATING, false);
        this.f_19804_.m_135372_(FORM, "");
        this.f_19804_.m_135372_(FLIGHT, (byte) 0);
    }

    @Override
    public Flight.State flight() {
        // FLIGHT is a signed byte, so floorMod maps any stored value, even a negative one, to a
        // valid ordinal instead of throwing.
        return Flight.State.values()[Math.floorMod(this.f_19804_.m_135370_(FLIGHT), Flight.State.values().length)];
    }

    public boolean meditating() {
        return this.f_19804_.m_135370_(MEDITATING);
    }

    /** Sits down or stands up, touching the synced flag only on change. */
    void meditate(boolean on) {
        if (meditating() != on) {
            this.f_19804_.m_135381_(MEDITATING, on);
        }
    }

    @Override
    public String puppetForm() {
        return this.f_19804_.m_135370_(FORM);
    }

    /** Sets the shown form (null means none); returns whether it changed. */
    boolean form(String form) {
        // null is read as "" on both sides, so clearing an already empty form reports no change.
        if (this.f_19804_.m_135370_(FORM).equals(form == null ? "" : form)) {
            return false;
        }
        this.f_19804_.m_135381_(FORM, form == null ? "" : form);
        return true;
    }

    /** Records who the companion is, its owner and generation in the persistent data. */
    void bind(String person, UUID owner, int generation) {
        CompoundTag tag = getPersistentData();
        tag.m_128359_(PERSON, person);
        tag.m_128362_(OWNER, owner);
        tag.m_128405_(GENERATION, generation);
    }

    public String person() {
        String key = this.getPersistentData().m_128461_(PERSON);
        // An absent key reads as empty and is reported as null.
        return key.isEmpty() ? null : key;
    }

    int generation() {
        // An unbound body reads generation 0.
        return this.getPersistentData().m_128451_(GENERATION);
    }

    /** Whether they are sparring with the given player. */
    public boolean sparsWith(UUID player) {
        // This is false when no owner has been bound, because the owner id is then null.
        return this.order == CompanionOrders.Order.SPAR && player.equals(ownerId());
    }

    /** The player who summoned them; absent only before binding. */
    @Nullable
    public UUID ownerId() {
        CompoundTag tag = getPersistentData();
        // The presence check comes first, so an unbound body gives null rather than a made-up id.
        return tag.m_128403_(OWNER) ? tag.m_128342_(OWNER) : null;
    }

    @Nullable
    ServerPlayer owner() {
        UUID id = ownerId();
        // Null when the owner is offline, or when called off the server.
        return id != null && m_9236_() instanceof ServerLevel level
                ? level.m_7654_().m_6846_().m_11259_(id) : null;
    }

    /** Wears the given look and shows the given name. */
    void dress(SaiyanLook look, String name) {
        if (look != null) setLook(look);
        if (name != null) m_6593_(Component.m_237113_(name));
        m_20340_(false);
    }

    /** Sets the synced race; null clears it. */
    void race(@Nullable String race) {
        this.f_19804_.m_135381_(RACE, race == null ? "" : race);
    }

    @Override
    public String puppetRace() {
        String race = this.f_19804_.m_135370_(RACE);
        // An empty race reads as "human", which is also how a body looks before race is set.
        return race.isEmpty() ? "human" : race;
    }

    @Override
    public int getBattlePower() {
        return this.f_19804_.m_135370_(POWER);
    }

    @Override
    public void setBattlePower(int power) {
        // Power never drops below 1, matching the initial synced value.
        this.f_19804_.m_135381_(POWER, Math.max(1, power));
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win. Sparring outranks melee and meditation, which share priority 2, and
        // Train only runs when nothing above it wants to move.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new SparGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.2D, true));
        this.f_21345_.m_25352_(2, new Meditate(this));
        this.f_21345_.m_25352_(3, new Follow(this));
        this.f_21345_.m_25352_(5, new Train(this));
        this.f_21346_.m_25352_(1, new Defend(this));
    }

    /** Shows a speech line for the given number of ticks. */
    public void bubble(String key, long ticks) {
        setSpeech(key);
        // The clear time is absolute game time. A result of exactly 0 would read as no bubble and
        // never clear.
        bubbleUntil = m_9236_().m_46467_() + ticks;
    }

    @Override
    protected void m_8024_() {
        // 0 means no bubble, so the speech is cleared only once.
        if (bubbleUntil != 0L && m_9236_().m_46467_() >= bubbleUntil) {
            bubbleUntil = 0L;
            setSpeech("");
        }
        // Drop a target the companion may no longer keep.
        LivingEntity target = m_5448_();
        // The target is dropped before techniques and the director run, so they see the current
        // target. The director re-reads it below for the same reason.
        if (target != null && !Companions.mayKeep(this, target)) {
            m_6710_(null);
        }
        techniques.tick(this);
        fly();
        CombatDirector.tick(this, mind, m_5448_(), techniques.profile(this));
    }

    /**
     * Picks what to fly toward — the target, the sparring owner, or the followed owner — and
     * advances the flight state, syncing it when it changes.
     */
    private void fly() {
        long now = m_9236_().m_46467_();
        // The far-past start value forces a refresh on the first tick, and at -2^62 the
        // subtraction cannot overflow for any real game time. After that, flight permission is
        // asked only once every 100 ticks.
        if (now - mayFlyAt >= 100) {
            mayFlyAt = now;
            mayFly = Flight.mayFly(m_20194_(), person());
        }
        ServerPlayer owner = owner();
        boolean withOwner = owner != null && owner.m_9236_() == m_9236_();
        LivingEntity target = m_5448_();

        Vec3 goal = null;
        LivingEntity face = null;
        boolean goalUp = false;
        boolean travel = false;
        double stop = 1.2;
        // Order of precedence: the director's control, then the target, then the spar partner,
        // then the followed owner.
        if (target != null && CombatDirector.drives(this)) {
            // The combat director is in control — no flight goal.
        } else if (target != null && target.m_9236_() == m_9236_()) {
            goal = target.m_20182_();
            goalUp = Flight.airborne(target);
            face = target;
        } else if (withOwner && order == CompanionOrders.Order.SPAR) {
            goal = owner.m_20182_();
            goalUp = Flight.airborne(owner);
            face = owner;
            // This stop distance lies inside the 2.8 range at which SparGoal stops closing in, so
            // flight does not hold the body just outside striking range.
            stop = 2.2399999999999998;
        } else if (withOwner && !waiting && order != CompanionOrders.Order.MEDITATE) {
            goal = owner.m_20182_();
            goalUp = Flight.airborne(owner);
            travel = true;
            // These match the distances at which Follow stops, 10 when standing back and 4
            // otherwise.
            stop = standingBack ? 10.0 : CompanionRules.FOLLOW_STOP;
        }

        Flight.State before = flight();
        // A grounded body with nothing to chase, or without flight permission, skips Flight.tick
        // entirely. Once off the ground, the state is advanced every tick, even with no goal.
        if (before == Flight.State.GROUND && (goal == null || !mayFly)) {
            return;                               // nothing to fly after
        }
        Flight.State after = Flight.tick(this, before, mayFly, goal, goalUp, face, stop, travel);
        if (after != before) {
            // Synced only on change, to avoid resending every tick.
            this.f_19804_.m_135381_(FLIGHT, (byte) after.ordinal());
        }
    }

    /** On the server, refuses targets that {@link Companions#mayKeep} rejects. */
    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // Only the server filters targets. A target picked up earlier and later rejected is
        // dropped in the AI step.
        if (target != null && !m_9236_().f_46443_ && !Companions.mayKeep(this, target)) {
            return;
        }
        super.m_6710_(target);
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // A blocking player's click is passed on untouched.
        if (BlockClick.blocking(player))
            return InteractionResult.PASS;
        // The owner may hand over a senzu.
        if (!m_9236_().f_46443_ && player instanceof ServerPlayer giver
                && giver.m_20148_().equals(ownerId())
                && Fighters.senzuGiven(this, giver, hand)) {
            return InteractionResult.SUCCESS;
        }
        if (!m_9236_().f_46443_ && player instanceof ServerPlayer clicker
                && hand == InteractionHand.MAIN_HAND) {
            Companions.clicked(this, clicker);
        }
        // SUCCESS on the client, CONSUME on the server.
        return InteractionResult.m_19078_(m_9236_().f_46443_);
    }

    /** Players never hurt them; the owner's blow during a spar counts as a spar hit. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Damage caused by any player is refused. Only the owner's blow during a spar order is
        // counted, and it still does no harm.
        if (source.m_7639_() instanceof Player) {
            if (order == CompanionOrders.Order.SPAR
                    && source.m_7639_() instanceof ServerPlayer p
                    && p.m_20148_().equals(ownerId())) {
                CompanionOrders.struck(this, p);
            }
            return false;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    protected boolean harmable(DamageSource source) {
        return true;
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Server only, and not for a removal the companion made itself.
        if (m_9236_() instanceof ServerLevel && !ownRemoval && !m_213877_()) {
            Companions.fallen(this, source);
        }
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // The flag is read before super.remove runs, so the report follows the state at the moment
        // of removal.
        boolean own = ownRemoval;
        super.m_142687_(reason);
        if (!own && m_9236_() instanceof ServerLevel) {
            Companions.left(this, reason);
        }
    }

    @Override
    public boolean m_6573_(Player player) {
        return false;   // cannot be leashed
    }

    /** Stays near the owner, catching up when it drifts too far. */
    static final class Follow extends Goal {
        private final CompanionBody self;
        private int repath;

        Follow(CompanionBody self) {
            this.self = self;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        /** Distance at which following starts — farther when standing back. */
        private double from() {
            return self.standingBack ? Companions.STAND_BACK : CompanionRules.FOLLOW_FROM;
        }

        @Override
        public boolean m_8036_() {
            ServerPlayer owner = self.owner();
            return !self.waiting
                    && self.m_5448_() == null
                    && owner != null && owner.m_9236_() == self.m_9236_()
                    && self.order != CompanionOrders.Order.SPAR
                    && self.order != CompanionOrders.Order.MEDITATE
                    && self.m_20280_(owner) > from() * from();
        }

        @Override
        public boolean m_8045_() {
            ServerPlayer owner = self.owner();
            double stop = self.standingBack ? 10.0 : CompanionRules.FOLLOW_STOP;
            return !self.waiting && self.m_5448_() == null && owner != null
                    && owner.m_9236_() == self.m_9236_()
                    && self.m_20280_(owner) > stop * stop;
        }

        @Override
        public void m_8056_() {
            repath = 0;
        }

        @Override
        public void m_8041_() {
            self.m_21573_().m_26573_();
            // Clears any sprint set while catching up.
            self.m_6858_(false);
        }

        @Override
        public void m_8037_() {
            ServerPlayer owner = self.owner();
            if (owner == null) return;
            self.m_21563_().m_24960_(owner, 10.0F, self.m_8132_());
            // Run when the owner sprints or is far away.
            boolean run = owner.m_20142_() || self.m_20280_(owner) > 256.0;
            if (run != self.m_20142_()) {
                self.m_6858_(run);
                // Resetting forces an immediate repath at the new speed.
                repath = 0;
            }
            // Paths are recomputed at most every 10 ticks.
            if (--repath <= 0) {
                repath = 10;
                self.m_21573_().m_5624_(owner, run ? CompanionRules.SPRINT_SPEED : CompanionRules.FOLLOW_SPEED);
            }
        }
    }

    /** Meditates on order, seated in a ring around the owner or their meditation anchor. */
    static final class Meditate extends Goal {
        private final CompanionBody self;
        private int repath;

        Meditate(CompanionBody self) {
            this.self = self;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            ServerPlayer owner = self.owner();
            return self.order == CompanionOrders.Order.MEDITATE && self.m_5448_() == null
                    && owner != null && owner.m_9236_() == self.m_9236_();
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        /**
         * Runs every tick, so the training and together counters grow by one per tick while
         * seated.
         */
        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8041_() {
            self.meditate(false);
            self.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            ServerPlayer owner = self.owner();
            if (owner == null) return;

            // Sit at the owner's meditation anchor when one is given, else around the owner —
            // spread on a ring by entity id.
            Vec3 anchor = Meditation.anchor(owner.m_20148_());
            Vec3 centre = anchor != null ? anchor : owner.m_20182_();
            // Each body gets a seat angle of (id × 47) mod 360 degrees. For example, id 5 gives
            // 235°. floorMod keeps the angle non-negative even if the product overflows.
            double angle = Math.floorMod(self.m_19879_() * 47, 360) * Math.PI / 180.0;
            // The ring radius is half the group radius, capped at 2.5. A group radius of 4 gives
            // 2.
            double gap = Math.min(2.5, Meditation.groupRadius() * 0.5);
            Vec3 seat = centre.m_82520_(Math.cos(angle) * gap, 0.0, Math.sin(angle) * gap);
            // This compares only horizontal distance, because the body's own height is used. 2.25
            // is 1.5 blocks squared.
            if (self.m_20182_().m_82531_(seat.f_82479_, self.m_20186_(), seat.f_82481_) > 2.25) {
                self.meditate(false);
                if (--repath <= 0) {
                    repath = 10;
                    self.m_21573_().m_26519_(seat.f_82479_, seat.f_82480_, seat.f_82481_, 0.9);
                }
                return;
            }
            self.m_21573_().m_26573_();
            self.m_21563_().m_24950_(centre.f_82479_, self.m_20188_() - 0.4, centre.f_82481_, 10.0F, 10.0F);
            self.meditate(true);
            // Points accrue only while seated at the seat, not while walking to it.
            self.trained++;
            self.together++;
        }
    }

    /** Spars with the owner on order until {@link CompanionOrders#sparOver} ends it. */
    static final class SparGoal extends Goal {
        private final CompanionBody self;
        private int repath;

        SparGoal(CompanionBody self) {
            this.self = self;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            return self.order == CompanionOrders.Order.SPAR && self.m_5448_() == null
                    && self.owner() != null;
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8041_() {
            self.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            ServerPlayer owner = self.owner();
            if (owner == null) return;
            long now = self.m_9236_().m_46467_();
            // Arguments: whether the owner is on the same level, squared distance, ticks since the
            // order began, hits landed, and whether the owner was hurt within the last 20 ticks by
            // their own tick count.
            String over = CompanionOrders.sparOver(owner.m_9236_() == self.m_9236_(), self.m_20280_(owner),
                    now - self.orderSince, self.sparHits,
                    owner.f_19797_ - owner.m_21213_() < 20);
            if (over != null) {
                CompanionOrders.end(self, owner, over);
                return;
            }
            // Counted only after sparOver lets the spar continue, at two points a tick.
            self.trained += 2;
            self.together++;
            self.m_21563_().m_24960_(owner, 30.0F, 30.0F);
            // 2.8 × 2.8 = 7.84 in squared distance.
            if (self.m_20280_(owner) > 2.8 * 2.8) {
                // Too far — close in on the partner.
                if (--repath <= 0) {
                    repath = 10;
                    self.m_21573_().m_5624_(owner, 1.2);
                }
                return;
            }
            self.m_21573_().m_26573_();
            // At most one blow every 25 ticks.
            if (now - self.lastSparBlow >= CompanionOrders.BLOW_EVERY) {
                self.lastSparBlow = now;
                self.m_6674_(self.m_217043_().m_188499_() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
                // A true result ends the spar as lost for the companion.
                if (Spar.harmPartner(owner)) {
                    CompanionOrders.end(self, owner, "lost");
                }
            }
        }
    }

    /**
     * Trains in place — turning now and then and swinging at the air. Counts two points a tick
     * on a train order, one while resting.
     */
    static final class Train extends Goal {
        private final CompanionBody self;
        private int next;
        private float facing;

        Train(CompanionBody self) {
            this.self = self;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            if (self.m_5448_() != null || self.standingBack) return false;
            return self.order == CompanionOrders.Order.TRAIN
                    ? Companions.near(self)
                    : self.order == CompanionOrders.Order.NONE && Companions.resting(self);
        }

        @Override
        public boolean m_8045_() {
            return m_8036_();
        }

        @Override
        public void m_8056_() {
            self.m_21573_().m_26573_();
            // Training facing starts from the current body yaw.
            facing = self.m_146908_();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            self.trained += self.order == CompanionOrders.Order.TRAIN ? 2 : 1;
            if (self.order == CompanionOrders.Order.TRAIN) self.together++;   // resting is not together-time
            // next starts at 0, so the first tick after starting already turns and swings.
            if (--next > 0) return;
            // The next swing comes 8 to 21 ticks later.
            next = 8 + self.m_217043_().m_188503_(14);
            if (self.m_217043_().m_188503_(4) == 0) {
                // One time in four, the body turns 30 to 89 degrees either way.
                facing += (self.m_217043_().m_188499_() ? 1 : -1) * (30.0F + self.m_217043_().m_188503_(60));
            }
            // This is a point 2 blocks ahead along the training yaw, used as the look target.
            Vec3 ahead = self.m_20182_()
                    .m_82549_(Vec3.m_82498_(0.0F, facing).m_82490_(2.0));
            self.m_21563_().m_24950_(ahead.f_82479_, self.m_20188_(), ahead.f_82481_, 30.0F, 30.0F);
            self.m_6674_(self.m_217043_().m_188499_() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
        }
    }

    /** Every 10 ticks, asks {@link Companions#reasonFor} for a target to defend against. */
    static final class Defend extends TargetGoal {
        private final CompanionBody self;
        private LivingEntity found;
        private int next;

        Defend(CompanionBody self) {
            super(self, false);
            this.self = self;
            this.m_7021_(EnumSet.of(Goal.Flag.TARGET));
        }

        @Override
        public boolean m_8036_() {
            // This countdown limits searches to one per 10 ticks. While waiting unhurt, it returns
            // before the reset, so the check repeats every tick until the body is hurt.
            if (--next > 0) return false;
            // While waiting, only look for a target once something has hurt it.
            if (self.waiting && self.m_21188_() == null) return false;
            next = 10;
            found = Companions.reasonFor(self);
            return found != null;
        }

        @Override
        public void m_8056_() {
            // This goes through the filtered target setter, so a found entity that mayKeep rejects
            // is never set.
            self.m_6710_(found);
            super.m_8056_();
        }
    }
}
