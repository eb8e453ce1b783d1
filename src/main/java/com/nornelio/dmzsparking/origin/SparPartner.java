package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.sparring.BlockClick;

import java.util.EnumSet;
import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The sparring partner of the island lesson: in the drills he keeps near the
 * player and strikes at him to be blocked, in the bout he fights him.
 */
public class SparPartner extends DBSagasEntity {

    /**
     * Compared against the difference in feet height.
     */
    static final double REACH_UP = 2.0;	/* a player higher above him than this is not fought */
    static final int COMBO_COOLDOWN = 100; /* ticks between combo openers */

    /** Arm swings since the last debug line in {@link #m_8024_}. */
    private int swings;

    public SparPartner(EntityType<? extends Monster> type,
                       Level level) {
        super((EntityType) type, level);
        /* Persistent: never despawns on its own. */
        this.m_21530_();
        this.setCanFly(false);
        this.setEvade(false, 0);
        this.setAllowedCombos(COMBO_COOLDOWN,
                new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.RAPID_KICKS});
    }

    @Override
    public String getGeckolibModelName() { return "saga_piccolo"; }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        /* No target goals: the target is set by hand from the lesson. */
        this.f_21346_.m_262460_(g -> true);
        // Training runs at priority 0, ahead of every inherited goal.
        this.f_21345_.m_25352_(0, new Training(this));
    }

    /**
     * Only the lesson's owner can be the target, and only while he is fought.
     */
    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // On the client the owner is null, so any target is cleared there. On the server only the
        // owner is kept, and only while fights() holds.
        ServerPlayer owner = this.m_9236_().f_46443_ ? null : lessonOwner();
        super.m_6710_(target != null && target == owner && fights(owner) ? target : null);
    }

    @Override
    protected void m_8024_() {
        super.m_8024_();
        ServerPlayer owner = lessonOwner();
        LivingEntity want = owner != null && fights(owner) ? owner : null;
        // The check repeats every tick, so the target drops as soon as the bout ends, the owner
        // dies, turns spectator, or climbs out of reach.
        if (this.m_5448_() != want) m_6710_(want);
        if (owner != null && lessonPhase(owner) == IslandSpar.Phase.BOUT) {
            if (owner.m_20186_() - this.m_20186_() > REACH_UP) {
                this.m_21573_().m_26573_();
                /* Out of reach above him: the player is called down every 10 s. */
                if (this.f_19797_ % 200 == 0) callDown(owner);
            }
            // swings is reset after each line, so the logged count covers about the last 20 ticks.
            if (this.f_19797_ % 20 == 0) {
                boolean melee = this.f_21345_.m_25386_()
                        .anyMatch(g -> g.m_26015_() instanceof MeleeAttackGoal);
                DMZSparking.LOGGER.debug("[Prologue] {} in the bout: target {}; melee goal {}; combo {}; casting {}; path {}; distance {}; strikes in the last second {}; flying {}; on ground {}; player {} above him.",
                        trainerName(), this.m_5448_() == null ? "none" : this.m_5448_().m_7755_().getString(),
                        melee ? "running" : "not running", isComboing() ? "running" : "none",
                        isCasting(),
                        this.m_21573_().m_26572_() ? "walking" : "none",
                        String.format(Locale.ROOT, "%.1f", this.m_20270_(owner)),
                        swings, isFlying(), this.m_20096_(),
                        String.format(Locale.ROOT, "%.1f", owner.m_20186_() - this.m_20186_()));
                swings = 0;
            }
        }
    }

    @Override
    public void m_21011_(InteractionHand hand, boolean updateSelf) {
        super.m_21011_(hand, updateSelf);
        // Swings are counted in the drills too, but reset only by the bout's debug line.
        swings++;
    }

    private boolean fights(ServerPlayer owner) {
        return owner != null && lessonPhase(owner) == IslandSpar.Phase.BOUT
                && owner.m_6084_() && !owner.m_5833_()
                && owner.m_20186_() - this.m_20186_() <= REACH_UP;
    }

    ServerPlayer lessonOwner() { return IslandSpar.ownerOf(this); }

    IslandSpar.Phase lessonPhase(ServerPlayer owner) { return IslandSpar.phaseOf(owner); }

    void callDown(ServerPlayer owner) { IslandSpar.callDown(owner); }

    String trainerName() { return "Limaks"; }

    /* Never removed for being far from players. */
    public boolean m_6785_(double distance) { return false; }

    /* Not removed on peaceful difficulty. */
    protected boolean m_8028_() { return false; }

    /** Pushes him a little away from {@code from}, on the horizontal. */
    void flinch(Entity from) {
        Vec3 away = horizontal(this.m_20182_().m_82546_(from.m_20182_()));
        // A zero horizontal offset has no direction to push along.
        if (away.m_82556_() < 1.0E-4) return;
        // The push is 0.3 horizontally; the current vertical speed is kept.
        away = away.m_82541_().m_82490_(0.3);
        this.m_20334_(away.f_82479_, this.m_20184_().f_82480_, away.f_82481_);
        this.f_19812_ = true;
    }

    private static Vec3 horizontal(Vec3 v) { return new Vec3(v.f_82479_, 0.0, v.f_82481_); }

    /**
     * The drills outside the bout: he walks up to the player when far, otherwise
     * holds a short distance from him, looking at him and slowly circling, and in
     * the BLOCK drill strikes at him on a fixed beat.
     */
    static final class Training extends Goal {

        /** How far from the player he holds. */
        private static final double DISTANCE = 2.4;
        /** Beyond this he walks to the player instead of holding. */
        private static final double CATCH_UP = 6.0;

        private final SparPartner self;
        private double drift;
        private int turnAt;
        private int lungeUntil;

        Training(SparPartner self) {
            this.self = self;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE,
                    Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // The goal only ever starts on the server, and only in a lesson phase other than the
            // bout.
            if (self.m_9236_().f_46443_) return false;
            ServerPlayer player = self.lessonOwner();
            return player != null && self.lessonPhase(player) != null
                    && self.lessonPhase(player) != IslandSpar.Phase.BOUT;
        }

        /**
         * block() acts on exact values of t % 50, so a beat is hit only if m_8037_ runs on that
         * tick.
         */
        @Override
        public boolean m_183429_() { return true; }

        @Override
        public void m_8037_() {
            ServerPlayer player = self.lessonOwner();
            IslandSpar.Phase phase = player == null ? null : self.lessonPhase(player);
            if (phase == null) return;
            int t = self.f_19797_;

            self.m_21563_().m_24950_(player.m_20185_(), player.m_20188_(), player.m_20189_(), 40.0F, 40.0F);

            Vec3 toMe = horizontal(self.m_20182_().m_82546_(player.m_20182_()));
            double far = toMe.m_82553_();

            // Beyond six blocks he paths to the player at speed 1.1, re-pathing every 10 ticks or
            // when the path is done.
            if (far > CATCH_UP) {
                if (self.m_21573_().m_26571_() || t % 10 == 0) self.m_21573_().m_5624_(player, 1.1);
                return;
            }

            /* Close enough: no path, he moves himself. */
            self.m_21573_().m_26573_();

            turn(phase, t);

            if (phase == IslandSpar.Phase.BLOCK) block(player, t, far);

            hold(player, toMe, far, t);
        }

        /** Every three to six seconds a new circling direction; he only circles in the BLOCK drill. */
        private void turn(IslandSpar.Phase phase, int t) {
            if (t >= turnAt) {
                double speed = phase == IslandSpar.Phase.BLOCK ? 0.008 : 0.0;
                // drift is an angle in radians added to his current bearing, not accumulated.
                // Aiming 0.008 ahead each tick makes him circle slowly; outside BLOCK it is 0 and
                // he only holds.
                drift = self.m_217043_().m_188499_() ? speed : -speed;
                turnAt = t + 60 + self.m_217043_().m_188503_(60);
            }
        }

        /** Every 2.5 s: a warning sound, a lunge, then a strike the player can block. */
        private void block(ServerPlayer player, int t, double far) {
            // It is a 50-tick beat: the sound at tick 20, the lunge over ticks 30..35, and the
            // swing at 34 inside it. A block counts only within 2.8, with the hurt call returning
            // false and the player blocking.
            int c = t % 50;
            if (c == 20) {
                self.m_9236_().m_6269_(null, self, SoundEvents.f_12317_,
                        SoundSource.HOSTILE, 0.6F, 0.7F);
            } else if (c == 30) {
                lungeUntil = t + 6;
            } else if (c == 34) {
                self.m_6674_(InteractionHand.MAIN_HAND);
                if (far <= 2.8 && !player.m_6469_(self.m_269291_().m_269333_(self), 2.0F)
                        && BlockClick.blocking(player)) {
                    IslandSpar.blocked(player, self);
                    FrostSpar.blocked(player, self);
                }
            }
        }

        /**
         * Moves toward his spot at {@link #DISTANCE} from the player, on the side he
         * stands, turned by {@link #drift}; closer and faster while lunging.
         */
        private void hold(ServerPlayer player, Vec3 toMe, double far, int t) {
            /* Standing on the player, the side is taken from the player's facing. */
            double angle = (far < 0.1
                    ? Math.toRadians(player.m_146908_() + 90.0F)
                    : Math.atan2(toMe.f_82481_, toMe.f_82479_)) + drift;
            // While lunging he aims 1.2 from the player at speed 1.2; otherwise he aims DISTANCE
            // away at 0.8.
            double want = t < lungeUntil ? 1.2 : DISTANCE;
            double x = player.m_20185_() + Math.cos(angle) * want;
            double z = player.m_20189_() + Math.sin(angle) * want;
            double drift2 = (x - self.m_20185_()) * (x - self.m_20185_())
                    + (z - self.m_20189_()) * (z - self.m_20189_());
            // drift2 is a squared distance, so he stops issuing moves within about 0.32 of his
            // spot, unless he is circling.
            if (drift2 > 0.1 || drift != 0.0) self.m_21566_().m_6849_(x, self.m_20186_(), z, t < lungeUntil ? 1.2 : 0.8);
        }
    }
}
