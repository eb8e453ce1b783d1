// Stand-in for DragonMineZ's com.dragonminez.common.quest.rewards.KiTechniqueReward (DragonMineZ can't be had here).
package com.dragonminez.common.quest.rewards;

import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Teaches a ki technique (a copy of the given one). */
public class KiTechniqueReward extends QuestReward {
    private final KiAttackData attack;

    public KiTechniqueReward(KiAttackData attack) {
        super(RewardType.KI_TECHNIQUE);
        this.attack = attack;
    }

    public KiAttackData getAttack() { return attack; }

    @Override
    public void giveReward(ServerPlayer player, double factor) {
        if (attack == null) return;
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(d -> {
            KiAttackData copy = (KiAttackData) attack.copy();
            String id = copy.getId() == null || copy.getId().isEmpty() ? copy.getName() : copy.getId();
            d.getTechniques().unlock(id, copy);
            d.getBaseTechniques().unlock(id, (KiAttackData) attack.copy());
        });
    }

    @Override
    public Component getDescription(double rewardMultiplier) {
        return Component.m_237110_("quest.dragonminez.reward.ki_technique", new Object[]{attack == null ? "" : attack.getName()});
    }
}
