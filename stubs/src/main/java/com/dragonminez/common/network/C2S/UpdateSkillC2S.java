// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.UpdateSkillC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import net.minecraft.server.level.ServerPlayer;

/** Buys, upgrades or toggles a skill. */
public class UpdateSkillC2S implements ServerboundMessage {
    private final SkillAction action;
    private final String skill;
    private final int cost;

    public UpdateSkillC2S(SkillAction action, String skill, int cost) {
        this.action = action;
        this.skill = skill;
        this.cost = cost;
    }

    public SkillAction action() { return action; }
    public String skill() { return skill; }
    public int cost() { return cost; }

    @Override
    public void handle(ServerPlayer sender) {
        var data = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null) return;
        var skills = data.getSkills();
        switch (action) {
            case TOGGLE -> skills.setSkillActive(skill, !skills.isSkillActive(skill));
            case PURCHASE, UPGRADE -> {
                if (cost < 0 || data.getResources().getTrainingPointsExact() < cost) return;
                data.getResources().removeTrainingPoints(cost);
                data.grantSkillLevel(skill, skills.getSkillLevel(skill) + 1);
            }
        }
    }

    /** What happens to the skill. */
    public enum SkillAction { PURCHASE, UPGRADE, TOGGLE }
}
