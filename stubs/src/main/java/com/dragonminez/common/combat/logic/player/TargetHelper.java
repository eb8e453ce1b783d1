// Stand-in for DragonMineZ's com.dragonminez.common.combat.logic.player.TargetHelper (DragonMineZ can't be had here).
package com.dragonminez.common.combat.logic.player;

import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Who a player may hit: party members only with party PvP, other players only with server PvP and no Friendly Fist. */
public final class TargetHelper {
    public enum Relation { FRIENDLY, NEUTRAL, HOSTILE }

    private TargetHelper() {
    }

    /** The entity that takes a hit on this one (itself here; hit zones answer for their owner). */
    public static Entity resolveHittable(Entity target) {
        return target;
    }

    public static Relation getRelation(Player player, Entity target) {
        Entity t = resolveHittable(target);
        if (player == null || t == null || t == player) return Relation.FRIENDLY;
        if (t instanceof ServerPlayer other && player instanceof ServerPlayer self) {
            if (PartyManager.areInSameParty(self, other)) {
                return PartyManager.isPartyPvpEnabled(self) ? Relation.HOSTILE : Relation.FRIENDLY;
            }
            boolean friendlyFist = StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(d -> d.getStatus().isFriendlyFistEnabled()).orElse(false);
            boolean pvp = self.m_20194_() == null || self.m_20194_().m_129799_();
            return friendlyFist || !pvp ? Relation.FRIENDLY : Relation.HOSTILE;
        }
        return Relation.HOSTILE;
    }

    public static boolean canAttack(Player player, Entity target, double range) {
        if (player == null || target == null) return false;
        if (player.m_20280_(target) > range * range) return false;
        return getRelation(player, target) == Relation.HOSTILE;
    }
}
