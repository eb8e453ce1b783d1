// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.UpdateSkillC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import net.minecraft.server.level.ServerPlayer;

/** Buys, upgrades or toggles a skill. */
public class UpdateSkillC2S implements ServerboundMessage {
    private final SkillAction action;
    private final String skillName;
    private final int cost;

    public UpdateSkillC2S(SkillAction action, String skillName, int cost) {
        this.action = action;
        this.skillName = skillName;
        this.cost = cost;
    }

    public SkillAction action() { return action; }
    public String skillName() { return skillName; }
    public int cost() { return cost; }

    @Override
    public void handle(ServerPlayer sender) {
        var data = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null) return;
        var skills = data.getSkills();
        switch (action) {
            case TOGGLE -> skills.setSkillActive(skillName, !skills.isSkillActive(skillName));
            case PURCHASE, UPGRADE -> {
                if (cost < 0 || data.getResources().getTrainingPointsExact() < cost) return;
                data.getResources().removeTrainingPoints(cost);
                data.grantSkillLevel(skillName, skills.getSkillLevel(skillName) + 1);
            }
        }
    }

    /** What happens to the skill. */
    public enum SkillAction { PURCHASE, UPGRADE, TOGGLE }
}
