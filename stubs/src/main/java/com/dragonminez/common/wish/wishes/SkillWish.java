// Stand-in for DragonMineZ's com.dragonminez.common.wish.wishes.SkillWish (DragonMineZ can't be had here).
package com.dragonminez.common.wish.wishes;

import com.dragonminez.common.wish.Wish;
import net.minecraft.server.level.ServerPlayer;

/** Raises a skill by levels. */
public class SkillWish extends Wish {
    private final String skill;
    private final int levels;

    public SkillWish(String name, String description, String skill, int levels) {
        super("skill", name, description);
        this.skill = skill;
        this.levels = levels;
    }

    public String getSkill() { return skill; }

    public int getLevels() { return levels; }

    @Override
    public void grant(ServerPlayer player) {
        var d = stats(player);
        if (d == null) return;
        d.grantSkillLevel(skill, d.getSkills().getSkillLevel(skill) + levels);
    }
}
