package com.nornelio.dmzsparking.tournament;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.ArenaSpawnGuard;
import com.nornelio.dmzsparking.battlepower.BattlePower;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.sparring.SparringStats;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Putting the two fighters into the ring and knowing when the fight is over.
 */
public final class TournamentMatch {
    /**
     * Static helpers only; never instantiated.
     */
    private TournamentMatch() {}

    /** Three seconds of countdown. */
    public static final long COUNTDOWN_TICKS = 60L;
    /** Ten seconds of countdown when both fighters are players. */
    public static final long PVP_COUNTDOWN_TICKS = 200L;
    /** How long a fight may run before it is decided on health. */
    public static final long LIMIT_TICKS = 12_000L;
    /** Returned by judge when both fighters are out on the same tick. */
    public static final int DOUBLE_OUT = -3;

    /** Distance of each fallback spot from the ring centre. */
    private static final int APART = 7;

    /** Puts both fighters in the ring and starts the countdown. */
    public static boolean begin(TournamentState state, ServerLevel level) {
        TournamentParticipant left = state.left();
        TournamentParticipant right = state.right();
        // Returns before anything is cleared or placed, so a refused start leaves the state as it
        // was.
        if (left == null || right == null || out(left) || out(right)) {
            return false;
        }

        // Remove any leftover bodies before placing them again.
        clear(left, level);
        clear(right, level);
        // Without this reset, a fighter still marked downed from an earlier bout would be judged
        // out on the first tick, because beaten() returns true for downed regardless of its body.
        left.downed(false);
        right.downed(false);

        // Fallback spots are APART blocks either side on x and one block up. A centre at (100, 64,
        // 0) gives (93, 65, 0) for the left and (107, 65, 0) for the right.
        BlockPos centre = state.ringCentre();
        // Marked fight spots win; the offsets from the centre are only the
        // fallback for a ring without marks.
        BlockPos leftMark = spot(state, level, 0, centre.m_7918_(-APART, 1, 0));
        BlockPos rightMark = spot(state, level, 1, centre.m_7918_(APART, 1, 0));

        // Each fighter faces the other's spot.
        boolean gotLeft = place(left, state, level, leftMark,
                TournamentSeats.facing(leftMark, rightMark));
        boolean gotRight = place(right, state, level, rightMark,
                TournamentSeats.facing(rightMark, leftMark));

        // Both placements are attempted even when the left one fails. On failure the statuses and
        // phase are not changed.
        if (!gotLeft || !gotRight) {
            DMZSparking.LOGGER.warn("[Tournament] could not place a fighter: "
                    + "left {} at {}, right {} at {}",
                    gotLeft ? "ok" : "FAILED", leftMark,
                    gotRight ? "ok" : "FAILED", rightMark);
            return false;
        }
        DMZSparking.LOGGER.info("[Tournament] both in the ring: {} at {}, {} at {}",
                left.label(), leftMark, right.label(), rightMark);

        // Warn if a fighter already counts as out where it was placed.
        standsUp(state, level, left, right);

        // Statuses and phase change only after both fighters were placed.
        left.status(TournamentParticipant.Status.FIGHTING);
        right.status(TournamentParticipant.Status.FIGHTING);
        state.phase(TournamentState.Phase.COUNTDOWN);
        // phaseEndsAt is an absolute tick. Starting at tick 1000 with two players ends the
        // countdown at 1200; with any summoned fighter it ends at 1060.
        state.phaseEndsAt(level.m_46467_() + (left.isPlayer() && right.isPlayer()
                ? PVP_COUNTDOWN_TICKS : COUNTDOWN_TICKS));
        state.touched();
        return true;
    }

    /**
     * Only ELIMINATED stops a start; other statuses are allowed.
     */
    private static boolean out(TournamentParticipant who) {
        return who.status() == TournamentParticipant.Status.ELIMINATED;
    }

    /**
     * Where a fighter steps into the ring: the marked spot if there is one,
     * otherwise the fallback beside the centre.
     */
    public static BlockPos markOf(TournamentState state, ServerLevel level, boolean left) {
        // Must choose spots the same way as begin, or the mark returned here differs from where
        // the fighter was actually placed.
        return spot(state, level, left ? 0 : 1,
                state.ringCentre().m_7918_(left ? -APART : APART, 1, 0));
    }

    private static BlockPos spot(TournamentState state, ServerLevel level, int which, BlockPos fallback) {
        // Mark 0 belongs to the left fighter and mark 1 to the right. With a single mark, only the
        // right fighter uses the fallback.
        List<BlockPos> asked = TournamentArena.fightSpots(level, state.ringCentre(), state.kind());
        return which < asked.size() ? asked.get(which) : fallback;
    }

    private static void standsUp(TournamentState state, ServerLevel level,
                                 TournamentParticipant left, TournamentParticipant right) {
        // Only logs; the fight still starts.
        RingOutRule rule = ruleFor(state);
        for (TournamentParticipant who : new TournamentParticipant[] {left, right}) {
            LivingEntity body = bodyOf(who, level);
            if (body != null && rule.isOut(body, level, state.ringCentre())) {
                DMZSparking.LOGGER.error("[Tournament] {} has been placed OUTSIDE the"
                        + " ring by the rule that judges it: {}. The fight will end"
                        + " the moment the bell goes. Check the arena markers"
                        + " against {}.",
                        who.label(), whyBeaten(who, level, state, rule),
                        rule.getClass().getSimpleName());
            }
        }
    }

    /**
     * The bell: frees both fighters, sets them on each other and starts the
     * fight clock.
     */
    public static void ringTheBell(TournamentState state, ServerLevel level) {
        // Cleared again so a knockdown during the countdown does not decide the fight.
        if (state.left() != null) state.left().downed(false);
        if (state.right() != null) state.right().downed(false);
        state.touched();

        free(state.left(), level);
        free(state.right(), level);
        aimAtEachOther(state, level);

        state.phase(TournamentState.Phase.FIGHTING);
        // phaseEndsAt now becomes the fight deadline that judge() checks. 12,000 ticks is ten
        // minutes at the rate the countdown comments assume.
        state.phaseEndsAt(level.m_46467_() + LIMIT_TICKS);
    }

    /**
     * Only mobs are given a target; players aim for themselves.
     */
    public static void aimAtEachOther(TournamentState state, ServerLevel level) {
        LivingEntity left = bodyOf(state.left(), level);
        LivingEntity right = bodyOf(state.right(), level);
        if (left == null || right == null) return;
        if (left instanceof Mob leftMob && leftMob.m_5448_() != right) leftMob.m_6710_(right);
        if (right instanceof Mob rightMob && rightMob.m_5448_() != left) rightMob.m_6710_(left);
    }

    /** AI tier from the fighter's battle power. */
    private static int tierFor(String fighter) {
        long power = BattlePower.of(fighter);
        // 0 to 4,999 (and negatives) gives tier 1, 5,000 to 999,999 gives tier 2, and 1,000,000 or
        // more gives tier 3.
        return power >= 1_000_000 ? 3 : power >= 5_000 ? 2 : 1;
    }

    /** The rule that decides whether a fighter has left the ring. */
    private static RingOutRule ruleFor(TournamentState state) {
        // Rebuilt on every call from the kind and whether each side is a player.
        return RingOutRule.between(state.kind(),
                state.left() != null && state.left().isPlayer(),
                state.right() != null && state.right().isPlayer());
    }

    /**
     * The slot of the fighter who is out, DOUBLE_OUT if both are, or -2 while
     * the fight goes on.
     */
    public static int judge(TournamentState state, ServerLevel level) {
        TournamentParticipant left = state.left();
        TournamentParticipant right = state.right();
        // -2 also covers an empty slot: nothing is decided.
        if (left == null || right == null) return -2;

        RingOutRule rule = ruleFor(state);
        // Both sides are always evaluated so a double out can be reported.
        boolean leftOut = beaten(left, level, state, rule);
        boolean rightOut = beaten(right, level, state, rule);

        if (leftOut || rightOut) {
            // Logged only on the deciding tick, with the reason for each side.
            DMZSparking.LOGGER.info("[Tournament] judging: slot {} -> {} | slot {} -> {}",
                    left.slot(), whyBeaten(left, level, state, rule),
                    right.slot(), whyBeaten(right, level, state, rule));
        }

        if (leftOut && rightOut) return DOUBLE_OUT;
        // The loser's slot is returned, not the winner's.
        if (leftOut) return left.slot();
        if (rightOut) return right.slot();

        // Out of time: the fighter with less health loses.
        if (level.m_46467_() >= state.phaseEndsAt()) {
            // Equal health counts against the right fighter: 10 against 10 returns the right slot.
            // A fighter without a body here has 0 health.
            return health(right, level) > health(left, level) ? left.slot() : right.slot();
        }
        return -2;
    }

    /**
     * Why a fighter counts as beaten, for the log.
     */
    private static String whyBeaten(TournamentParticipant who, ServerLevel level,
                                    TournamentState state, RingOutRule rule) {
        // Mirrors beaten() for the log only; the result never feeds a decision.
        if (who.downed()) return "downed";
        LivingEntity body = bodyOf(who, level);
        if (body == null) {
            // Gone entirely, or a player in another dimension.
            ServerPlayer anywhere = who.isPlayer() ? level.m_7654_().m_6846_()
                    .m_11259_(who.playerId()) : null;
            return anywhere == null ? "no body" : "in "
                    + anywhere.m_9236_().m_46472_().m_135782_() + ", not "
                    + level.m_46472_().m_135782_();
        }
        if (body.m_21224_()) return "dead or dying (health " + body.m_21223_() + ")";
        if (rule.isOut(body, level, state.ringCentre())) {
            BlockPos under = body.m_20183_().m_7495_();
            return "ring-out: onGround " + body.m_20096_() + ", y " + body.m_20186_()
                    + " vs centre " + state.ringCentre().m_123342_()
                    + ", under " + level.m_8055_(under).m_60734_()
                    + " at " + under;
        }
        return "not out";
    }

    private static boolean beaten(TournamentParticipant who, ServerLevel level,
                                  TournamentState state, RingOutRule rule) {
        // Downed outranks everything, even a living body inside the ring.
        if (who.downed()) return true;
        LivingEntity body = bodyOf(who, level);
        // A missing body counts as out.
        if (body == null) return true;
        return rule.isOut(body, level, state.ringCentre()) || body.m_21224_();
    }

    private static float health(TournamentParticipant who, ServerLevel level) {
        LivingEntity body = bodyOf(who, level);
        return body == null ? 0 : body.m_21223_();
    }

    /**
     * The fighter's body in this level; a player in another dimension has
     * none here.
     */
    public static LivingEntity bodyOf(TournamentParticipant who, ServerLevel level) {
        // A player is found only when online and in this exact level. A summoned fighter is found
        // only through its stored entity id, which is null before summoning and after clear().
        if (who == null) return null;
        if (who.isPlayer()) {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(who.playerId());
            return player != null && player.m_9236_() == level ? player : null;
        }
        if (who.entityId() == null) return null;
        Entity found = level.m_8791_(who.entityId());
        return found instanceof LivingEntity living ? living : null;
    }

    /**
     * Teleports a player to the spot, or summons a fighter there.
     */
    private static boolean place(TournamentParticipant who, TournamentState state, ServerLevel level,
                                 BlockPos at, float yaw) {
        if (who.isPlayer()) {
            // An offline player cannot be placed, and begin() then fails.
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(who.playerId());
            if (player == null) return false;
            // Remembered so they can be sent back afterwards.
            WayBack.remember(player);
            // The 0.5 offsets centre the fighter on the block.
            player.m_8999_(level, at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, yaw, 0);
            player.m_20256_(Vec3.f_82478_);
            // Reset fall distance so the teleport does not hurt them.
            player.f_19789_ = 0;
            return true;
        }
        return summon(who, state, level, at, yaw);
    }

    private static boolean summon(TournamentParticipant who, TournamentState state, ServerLevel level, BlockPos at, float yaw) {
        EntityType<?> type = typeOf(who.fighterId());
        if (type == null) {
            DMZSparking.LOGGER.warn("[Tournament] no such fighter: {}", who.fighterId());
            return false;
        }
        Entity created = type.m_20615_(level);
        // Only Mob types are accepted, since aiming and freeing need a Mob. The created entity is
        // never added to the level.
        if (!(created instanceof Mob fighter)) return false;

        fighter.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, yaw, 0);
        fighter.m_5616_(yaw);
        fighter.m_5618_(yaw);
        fighter.m_6518_(level, level.m_6436_(at), MobSpawnType.MOB_SUMMONED, null, null);

        fighter.m_21530_();

        // Saga entities get an AI tier from their power and may not transform.
        if (created instanceof DBSagasEntity saga) {
            saga.setAiTierById(tierFor(who.fighterId()));
            saga.setTransformationDisabled(true);
            // The flag is also kept in the entity's persistent data.
            saga.getPersistentData().m_128379_("dmz_quest_no_transform", true);
        }

        // Invulnerable until the bell.
        fighter.m_20331_(true);
        // Marks this fighter as the arena's own spawn.
        ArenaSpawnGuard.ours(fighter);
        // Invulnerability and the guard mark are set before the entity is added, so it never
        // exists in the level without them. On failure no entity id is recorded.
        if (!level.m_7967_(fighter)) return false;

        SparringStats.apply(fighter, powerFor(who, state, level));

        // No AI until the bell.
        fighter.m_21557_(true);
        // bodyOf(), free() and clear() can only reach this fighter through this id.
        who.entityId(fighter.m_20148_());
        return true;
    }

    /**
     * The fighter's power, scaled by the tournament's power setting against
     * the opponent: their current body's true value if they are in the ring,
     * otherwise their listed power.
     */
    private static long powerFor(TournamentParticipant who, TournamentState state, ServerLevel level) {
        long own = BattlePower.of(who.fighterId());
        TournamentParticipant other = who == state.left() ? state.right() : state.left();
        long theirs = 0;
        // In begin() the left fighter is placed first. A summoned right opponent has just been
        // cleared, so its listed power is used. The right fighter then measures against the left
        // one's live body.
        if (other != null) {
            LivingEntity body = bodyOf(other, level);
            theirs = body != null ? BattlePowerApply.trueValue(body)
                    : BattlePower.of(other.fighterId());
        }
        return state.power().scale(own, theirs);
    }

    /** Turns a summoned fighter's AI back on and makes it vulnerable. */
    private static void free(TournamentParticipant who, ServerLevel level) {
        // Players are never frozen, so there is nothing to undo for them.
        if (who == null || who.isPlayer()) return;
        if (bodyOf(who, level) instanceof Mob fighter) {
            fighter.m_21557_(false);
            fighter.m_20331_(false);
        }
    }

    public static void clear(TournamentParticipant who, ServerLevel level) {
        // Runs before the null and player check, so it also runs for players and for null.
        NoFlightRule.release(who, level);
        if (who == null || who.isPlayer()) return;
        LivingEntity body = bodyOf(who, level);
        // The id is dropped even when no body was found, so a later summon starts fresh.
        if (body != null) body.m_146870_();
        who.entityId(null);
    }

    private static EntityType<?> typeOf(String fighter) {
        // Our own entities first, then DragonMineZ's.
        for (String namespace : new String[] {"dmzsparking", "dragonminez"}) {
            ResourceLocation key = ResourceLocation.fromNamespaceAndPath(namespace, fighter);
            // The first namespace wins: an id registered in both resolves to dmzsparking.
            if (ForgeRegistries.ENTITY_TYPES.containsKey(key)) {
                return ForgeRegistries.ENTITY_TYPES.getValue(key);
            }
        }
        return null;
    }
}
