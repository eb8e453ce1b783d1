package com.nornelio.dmzsparking.arena.v2;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.Difficulty;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.ArenaSpawnGuard;
import com.nornelio.dmzsparking.battlepower.BattlePower;
import com.nornelio.dmzsparking.battlepower.RosterRewardPolicy;
import com.nornelio.dmzsparking.sparring.SparringStats;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The arena's fighters: which roster entries can be picked, what beating them is worth, and how
 * they are stood up for a match.
 */
public final class Fighters {

    /** Persistent-data key marking a fighter as part of a match. */
    public static final String MATCH_TAG = "dmzsparking_v2_match";

    private Fighters() {}

    /** The pickable roster: listed, registered and with a known battle power. */
    public static List<String> roster() {
        List<String> out = new ArrayList<>();
        for (String id : TenkaichiRoster.ids()) {
            // Order follows TenkaichiRoster.ids(). Entries that are unregistered or have an
            // unknown battle power are dropped silently.
            if (exists(id) && BattlePower.known(id)) out.add(id);
        }
        return out;
    }

    /** Whether a fighter is listed, registered and has a known battle power. */
    public static boolean offered(String fighterId) {
        return TenkaichiRoster.contains(fighterId) && exists(fighterId) && BattlePower.known(fighterId);
    }

    public static String nameOf(String fighterId) {
        EntityType<?> type = typeOf(fighterId);
        // Falls back to the raw id when no entity type matches.
        return type == null ? fighterId : type.m_20676_().getString();
    }

    /** Only "the registry knows it"; [spawn] can still fail to stand the fighter up. */
    public static boolean exists(String fighterId) {
        return typeOf(fighterId) != null;
    }

    private static EntityType<?> typeOf(String fighterId) {
        if (fighterId == null || fighterId.isBlank()) return null;
        // Ours first, then the companion's.
        for (String namespace : new String[]{"dmzsparking", "dragonminez"}) {
            // A namespace that yields no location for the id is skipped.
            ResourceLocation id = ResourceLocation.m_214293_(namespace, fighterId);
            if (id != null && ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
                return ForgeRegistries.ENTITY_TYPES.getValue(id);
            }
        }
        return null;
    }

    // ---- reward ------------------------------------------------------------------------------

    /** What a win over this fighter is worth. */
    public static int reward(String fighterId, Match.Kind kind, Strength strength, Difficulty difficulty) {
        // A negative battle power is clamped to 0 before the win is priced.
        return RosterRewardPolicy.reward(bout(kind), basis(strength), difficulty,
                Math.max(0, BattlePower.of(fighterId)));
    }

    /** The reward broken down, for the screen. */
    public static String describeReward(String fighterId, Match.Kind kind, Strength strength, Difficulty difficulty) {
        return RosterRewardPolicy.describe(bout(kind), basis(strength), difficulty,
                Math.max(0, BattlePower.of(fighterId)));
    }

    public static RosterRewardPolicy.Bout bout(Match.Kind kind) {
        return switch (kind) {
            case PVE_1V1 -> RosterRewardPolicy.Bout.SINGLE;
            case TOURNAMENT_1V1 -> RosterRewardPolicy.Bout.TOURNAMENT;
            // Every other kind, including any added later, is priced as PvP.
            default -> RosterRewardPolicy.Bout.PVP;
        };
    }

    public static RosterRewardPolicy.Basis basis(Strength strength) {
        return strength == Strength.ORIGINAL
                ? RosterRewardPolicy.Basis.ORIGINAL : RosterRewardPolicy.Basis.MATCHED;
    }

    // ---- spawn -------------------------------------------------------------------------------

    /**
     * Stand the fighter up for the match. Returns null when the fighter cannot be created as a mob
     * or the world refuses to add it.
     */
    public static Mob spawn(ServerLevel level, String fighterId, Budget budget, BlockPos at, float yaw,
                            MatchId match) {
        EntityType<?> type = typeOf(fighterId);
        if (type == null) return null;
        Entity created = type.m_20615_(level);
        if (!(created instanceof Mob body)) return null;

        // The body is centred on the block in x and z, with its feet at the block's y. Body and
        // head are then turned to the same yaw.
        body.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, yaw, 0.0F);
        body.m_5616_(yaw);
        body.m_5618_(yaw);
        body.m_6518_(level, level.m_6436_(at), MobSpawnType.MOB_SUMMONED, null, null);
        body.m_21530_();

        // Marked before it joins the world.
        body.getPersistentData().m_128359_(MATCH_TAG, match.value().toString());
        ArenaSpawnGuard.ours(body);

        // When the world refuses the body, it is dropped and no stats or AI settings are applied.
        if (!level.m_7967_(body)) {
            DMZSparking.LOGGER.warn("[Arena v2] the world refused to add {} at {} for match {}.",
                    fighterId, at.m_123344_(), match);
            return null;
        }

        // Stats are applied once the body has joined the world.
        SparringStats.apply(body, budget.health(), budget.melee(), budget.ki());
        if (body instanceof DBSagasEntity saga) {
            saga.setAiTierById(budget.aiTier());
            // The AI tier and the no-transform flag are also written into persistent data,
            // alongside the entity's own setters.
            body.getPersistentData().m_128405_("dmz_quest_ai_tier", budget.aiTier());
            saga.setTransformationDisabled(true);
            body.getPersistentData().m_128379_("dmz_quest_no_transform", true);
        }

        body.m_21557_(true);
        return body;
    }

    /** Yaw that turns an entity at [from] toward [towards]. */
    public static float facing(BlockPos from, BlockPos towards) {
        double dx = towards.m_123341_() - from.m_123341_();
        double dz = towards.m_123343_() - from.m_123343_();
        // For example, a target due east (dx 10, dz 0) gives 0° from atan2 and so a yaw of -90°.
        // Due south (dz 10) gives a yaw of 0°.
        return (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
    }

}
