// Stand-in for DragonMineZ's com.dragonminez.client.gui.radial.AbstractRadialNode (DragonMineZ can't be had here).
package com.dragonminez.client.gui.radial;

import com.dragonminez.common.stats.StatsData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;

/** Base of radial nodes: a placeholder icon and a click sound. */
public abstract class AbstractRadialNode implements RadialNode {
    protected static final ResourceLocation PLACEHOLDER = new ResourceLocation("dragonminez", "textures/gui/radial/placeholder.png");

    private int clicks;

    @Override
    public Component label(StatsData data) {
        return Component.m_237119_();
    }

    @Override
    public ResourceLocation icon(StatsData data) {
        return PLACEHOLDER;
    }

    @Override
    public void onSelect(StatsData data) {
        playClick();
    }

    /** Plays the menu click (counted). */
    protected void playClick() {
        clicks++;
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.m_91106_() != null) mc.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0f));
    }

    public int clicks() {
        return clicks;
    }
}
