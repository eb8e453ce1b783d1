// Stand-in for DragonMineZ's com.dragonminez.client.gui.MastersSkillsScreen (DragonMineZ can't be had here).
package com.dragonminez.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/** A master's skill shop: the skills this master sells. */
public class MastersSkillsScreen extends Screen {
    private final LivingEntity masterEntity;
    private final List<String> skills;

    public MastersSkillsScreen(Component masterName, LivingEntity masterEntity, List<String> skills) {
        super(masterName);
        this.masterEntity = masterEntity;
        this.skills = skills == null ? new ArrayList<>() : new ArrayList<>(skills);
    }

    public LivingEntity masterEntity() {
        return masterEntity;
    }

    /** The skills offered here. */
    private List<String> getMasterSkills() {
        return new ArrayList<>(skills);
    }

    public List<String> offered() {
        return getMasterSkills();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(this.f_96547_, this.m_96636_(), this.f_96543_ / 2, 8, 0xFFFFFF);
        int y = 24;
        for (String skill : getMasterSkills()) {
            g.m_280614_(this.f_96547_, Component.m_237115_("skill.dragonminez." + skill), 10, y, 0xFFFFFF, false);
            y += 12;
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
