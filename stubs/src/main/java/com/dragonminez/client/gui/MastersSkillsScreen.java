// Stand-in for DragonMineZ's com.dragonminez.client.gui.MastersSkillsScreen (DragonMineZ can't be had here).
package com.dragonminez.client.gui;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.dragonminez.common.network.NetworkHandler;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/** A master's skill shop: a button for each skill this master sells, which buys it at its first price. */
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
    protected void m_7856_() {
        super.m_7856_();
        int y = 24;
        for (String skill : getMasterSkills()) {
            Integer price = ConfigManager.getSkillsConfig().getSkillCosts(skill).getCost(0);
            m_142416_(Button.m_253074_(Component.m_237115_("skill.dragonminez." + skill), b -> NetworkHandler.sendToServer(
                    new UpdateSkillC2S(UpdateSkillC2S.SkillAction.PURCHASE, skill, price == null ? 0 : price))).m_252987_(10, y, 160, 12).m_253136_());
            y += 14;
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(this.f_96547_, this.m_96636_(), this.f_96543_ / 2, 8, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
