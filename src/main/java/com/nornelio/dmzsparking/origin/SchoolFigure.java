package com.nornelio.dmzsparking.origin;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.companion.Recruit;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.living.SaiyanLook;
import com.nornelio.dmzsparking.living.SaiyanResident;
import com.nornelio.dmzsparking.vegeta.VegetaWorldgen;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** A figure at the school: a resident with a role (master, student, sparring body or target), dressed
 * with the role's look and name. Hits are not taken but reported - to {@link DojoSpar} while it
 * fights, otherwise to HumanPrologue. */
public class SchoolFigure extends SaiyanResident {

    /** Entity tag every dressed school figure wears. */
    public static final String TAG = "dmzsparking.schule";
    /** Persistent-data key of the figure's role. */
    static final String ROLE = "dmzsparking_schule_rolle";
    /** Persistent-data key of the person a student figure stands for. */
    static final String PERSON = "dmzsparking_schule_person";
    /** Role values of a sparring body and of a target. */
    static final String SPAR = "spar";
    /**
     * These role strings are stored in the figure's persistent data. Changing them leaves saved
     * figures with a role that sparBody() and target() no longer match.
     */
    static final String TARGET = "ziel";
    /** At most this many school figures per level; see {@link #full}. */
    static final int CAP = 32;
    /** Game time of the last warning about the cap, so it is logged at most once a minute. */
    private static long warned;

    /** The pupil of the figure's current lesson, synced to the client. */
    private static final EntityDataAccessor<Optional<UUID>> PUPIL =
            SynchedEntityData.m_135353_(SchoolFigure.class, EntityDataSerializers.f_135041_);

    /** The race the figure shows. Empty: by dimension - saiyan on Vegeta, human elsewhere. */
    private static final EntityDataAccessor<String> RACE =
            SynchedEntityData.m_135353_(SchoolFigure.class, EntityDataSerializers.f_135030_);

    public SchoolFigure(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults: no pupil, and an empty race that falls back to the dimension rule.
        this.f_19804_.m_135372_(PUPIL, Optional.empty());
        this.f_19804_.m_135372_(RACE, "");
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Only the server writes PUPIL; the client just reads the synced copy.
        if (this.m_9236_().f_46443_) return;
        Optional<UUID> mine = Optional.ofNullable(DojoSpar.hitPupil(this.m_20148_()));
        // Written only on change, so the value is not re-sent every tick.
        if (!mine.equals(this.f_19804_.m_135370_(PUPIL))) this.f_19804_.m_135381_(PUPIL, mine);
    }

    /** Whether this player is the figure's current pupil: the server asks DojoSpar, the client reads
     * the synced value. */
    public boolean hitLessonWith(Player player) {
        if (player == null) return false;
        // The server asks DojoSpar directly and so is never a tick behind the synced value.
        UUID mine = this.m_9236_().f_46443_
                ? this.f_19804_.m_135370_(PUPIL).orElse(null)
                : DojoSpar.hitPupil(this.m_20148_());
        // With no pupil, mine is null and the result is false.
        return player.m_20148_().equals(mine);
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        return SaiyanResident.createAttributes()
                .m_22268_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_, 2.0);
    }

    @Override
    public String puppetRace() {
        String set = this.f_19804_.m_135370_(RACE);
        if (!set.isEmpty()) return set;
        // The dimension is checked on every call, so an unset figure changes look when it changes
        // dimension.
        return VegetaWorldgen.VEGETA.equals(this.m_9236_().m_46472_()) ? "saiyan" : "human";
    }

    void puppetRace(String value) {
        // null is stored as "", which restores the dimension rule.
        this.f_19804_.m_135381_(RACE, value == null ? "" : value);
    }

    /** The role from the persistent data; empty when none is set. */
    public String role() {
        return this.getPersistentData().m_128461_(ROLE);
    }

    /** Whether the level already holds CAP school figures; then a warning is logged, at most once a
     * minute. */
    static boolean full(net.minecraft.server.level.ServerLevel level) {
        // Counts every loaded SCHOOL_FIGURE in the level, dressed or not.
        int now = level.m_143280_(SparkingEntities.SCHOOL_FIGURE.get(), it -> true).size();
        if (now < CAP) return false;
        // 1200 ticks is one minute at 20 ticks per second.
        if (level.m_46467_() - warned > 1200L) {
            warned = level.m_46467_();
            DMZSparking.LOGGER.warn(
                    "[School] {} school figures in {} - at the ceiling of {}, none set down.",
                    now, level.m_46472_().m_135782_(), CAP);
        }
        return true;
    }

    boolean sparBody() { return SPAR.equals(role()); }

    /** Whether the body fights: always as a sparring body, otherwise when the server's DojoSpar says so. */
    boolean fighting() {
        // On the client only a sparring body counts as fighting, because DojoSpar is asked only on
        // the server.
        return this.sparBody()
                || !this.m_9236_().f_46443_ && DojoSpar.fighting(this.m_20148_());
    }
    boolean target() { return TARGET.equals(role()); }

    /** Dresses the figure for a role: role data, tag, the role's look and name. */
    void dress(String role) {
        this.getPersistentData().m_128359_(ROLE, role);
        this.m_20049_(TAG);
        this.setLook(lookOf(role));
        this.m_6593_(net.minecraft.network.chat.Component.m_237115_(
                "entity.dmzsparking.school." + (SPAR.equals(role) ? "schueler" : role)));
        this.m_20340_(true);
        this.m_21530_();
    }

    /** The person a student figure stands for. */
    String person() {
        return this.getPersistentData().m_128461_(PERSON);
    }

    /** Dresses a student figure; a given look and name replace the role's own. */
    void dressAsStudent(String role, String person, SaiyanLook look, net.minecraft.network.chat.Component name) {
        // dress must run first, because it sets the role's own look and name, which the given ones
        // then replace.
        dress(role);
        this.getPersistentData().m_128359_(PERSON, person);
        if (look != null) this.setLook(look);
        if (name != null) this.m_6593_(name);
    }

    /** Dresses a sparring body with the given look and name. */
    void dressAs(SaiyanLook look, net.minecraft.network.chat.Component name) {
        dress(SPAR);
        if (look != null) this.setLook(look);
        this.m_6593_(name);
    }

    void dressAsTarget(SaiyanLook look, net.minecraft.network.chat.Component name) {
        // Does not call dress, so the given look and name are used with no role default in
        // between.
        this.getPersistentData().m_128359_(ROLE, TARGET);
        this.m_20049_(TAG);
        this.setLook(look);
        this.m_6593_(name);
        this.m_20340_(true);
        this.m_21530_();
    }

    /** The look each role wears by default. */
    static SaiyanLook lookOf(String role) {
        // Any role not listed, "spar" included, gets the default look. A null role throws here.
        return switch (role) {
            case "schuelerin" -> new SaiyanLook(3, 0x4A2E1B, 0xF4C7AE, 1, true, "dragon_clan_armor", "", 0.96f);
            case "meister" -> new SaiyanLook(1, 0xB9B9B9, 0xE8B98F, 1, false, "mystic_armor", "", 1.02f);
            default -> new SaiyanLook(2, 0x1B1B1D, 0xD9A47A, 1, false, "fighter_armor", "", 1.0f);
        };
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // The bout with the pupil.
        this.f_21345_.m_25352_(1, new DojoSpar.Bout(this));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.f_21345_.m_25352_(6, new RandomLookAroundGoal(this));
    }

    // No server-side AI step of its own.
    @Override
    protected void m_8024_() {
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // On the client the click passes through during a lesson; otherwise it is taken, and the
        // server decides about the talk.
        if (this.m_9236_().f_46443_) {
            return LessonHud.clientLesson() ? InteractionResult.PASS : InteractionResult.SUCCESS;
        }
        // A fighting body, a target, or a player in a spar: the click is not a talk.
        if (this.fighting() || target()) return InteractionResult.PASS;
        if (player instanceof ServerPlayer fighter && DojoSpar.inSpar(fighter)) return InteractionResult.PASS;
        // Talk with the main hand, unless a recruit click took it outside the prologue.
        if (player instanceof ServerPlayer talker && hand == InteractionHand.MAIN_HAND
                && (HumanPrologue.runs(talker) || !Recruit.clicked(this, talker)))
            HumanPrologue.talk(talker, this);
        // Consumed even when nothing happened, e.g. an off-hand click.
        return InteractionResult.CONSUME;
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only these two damage types hurt the body; every other hit is reported and absorbed.
        if (source.m_276093_(DamageTypes.f_268724_) || source.m_276093_(DamageTypes.f_286979_)) return super.m_6469_(source, amount);
        if (!this.m_9236_().f_46443_ && source.m_7639_() instanceof ServerPlayer player) {
            // Worked out before the branches, but only DojoSpar uses it.
            boolean ki = FirstClearance.kiHit(source.m_7639_(), source.m_7640_(), player);
            // A hit on a target is absorbed and reported to no one.
            if (fighting()) DojoSpar.struck(this, player, ki); else if (target()) return false; else HumanPrologue.struck(this, player);
        }
        // Every other hit does no damage, also on the client and when the attacker is not a
        // player.
        return false;
    }

    // Pushable only as a sparring body, or on the server while DojoSpar keeps it busy.
    @Override
    public boolean m_6094_() {
        return this.sparBody() || !this.m_9236_().f_46443_ && DojoSpar.busy(this);
    }
}
