// Stand-in for DragonMineZ's com.dragonminez.common.quest.rewards.TransformationReward (DragonMineZ can't be had here).
package com.dragonminez.common.quest.rewards;

import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** Unlocks a form: raises the group's skill to the form's unlock level and records the form as used. */
public class TransformationReward extends QuestReward {
    private final String formGroup;
    private final String formName;

    public TransformationReward(String formGroup, String formName) {
        super(RewardType.TRANSFORMATION);
        this.formGroup = formGroup;
        this.formName = formName;
    }

    public String getFormGroup() { return formGroup; }
    public String getFormName() { return formName; }

    @Override
    public void giveReward(ServerPlayer player, double factor) {
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(d -> {
            var form = com.dragonminez.common.config.ConfigManager.getForm(d.getCharacter().getRaceName(), formGroup, formName);
            int level = form != null && form.getUnlockOnSkillLevel() != null ? form.getUnlockOnSkillLevel() : 1;
            d.grantSkillLevel(formGroup, level);
        });
    }

    @Override
    public Component getDescription(double rewardMultiplier) {
        return Component.m_237110_("quest.dragonminez.reward.transformation", new Object[]{formGroup, formName});
    }
}
