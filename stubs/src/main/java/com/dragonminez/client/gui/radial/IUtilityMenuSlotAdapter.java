// Stand-in for DragonMineZ's com.dragonminez.client.gui.radial.IUtilityMenuSlotAdapter (DragonMineZ can't be had here).
package com.dragonminez.client.gui.radial;

import com.dragonminez.client.gui.utilitymenu.ButtonInfo;
import com.dragonminez.client.gui.utilitymenu.IUtilityMenuSlot;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Shows a utility menu slot as a radial node. */
public class IUtilityMenuSlotAdapter implements RadialNode {
    private static final ResourceLocation DEFAULT_ICON = new ResourceLocation("dragonminez", "textures/gui/radial/slot.png");

    private final IUtilityMenuSlot slot;
    private final int order;

    public IUtilityMenuSlotAdapter(IUtilityMenuSlot slot, int order) {
        this.slot = slot;
        this.order = order;
    }

    public IUtilityMenuSlot slot() {
        return slot;
    }

    @Override
    public Component label(StatsData data) {
        ButtonInfo info = slot.render(data);
        return info == null ? Component.m_237119_() : info.getLine1();
    }

    @Override
    public ResourceLocation icon(StatsData stats) {
        return DEFAULT_ICON;
    }

    @Override
    public boolean active(StatsData data) {
        ButtonInfo info = slot.render(data);
        return info != null && info.isSelected();
    }

    @Override
    public void onSelect(StatsData data) {
        slot.handle(data, false);
    }

    @Override
    public String orderKey() {
        return String.format("slot:%03d", order);
    }
}
