// Stand-in for DragonMineZ's com.dragonminez.client.gui.UtilityMenuScreen (DragonMineZ can't be had here).
package com.dragonminez.client.gui;

import com.dragonminez.client.gui.radial.IUtilityMenuSlotAdapter;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.client.gui.utilitymenu.ButtonInfo;
import com.dragonminez.client.gui.utilitymenu.IUtilityMenuSlot;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The radial utility menu: one node per registered slot. */
public class UtilityMenuScreen extends Screen {
    private static final List<IUtilityMenuSlot> SLOTS = new ArrayList<>();

    public UtilityMenuScreen() {
        super(Component.m_237115_("gui.dragonminez.utility_menu.title"));
    }

    /** Adds a slot to every utility menu opened from now on. */
    public static synchronized void addMenuSlot(IUtilityMenuSlot slot) {
        if (slot != null && !SLOTS.contains(slot)) SLOTS.add(slot);
    }

    public static synchronized List<IUtilityMenuSlot> slots() {
        return new ArrayList<>(SLOTS);
    }

    public List<RadialNode> nodes() {
        List<RadialNode> out = new ArrayList<>();
        List<IUtilityMenuSlot> all = slots();
        for (int i = 0; i < all.size(); i++) out.add(new IUtilityMenuSlotAdapter(all.get(i), i));
        return out;
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        StatsData stats = this.f_96541_ == null || this.f_96541_.f_91074_ == null ? null
                : StatsProvider.get(StatsCapability.INSTANCE, this.f_96541_.f_91074_).orElse(null);
        int y = 20;
        for (IUtilityMenuSlot slot : slots()) {
            ButtonInfo info = slot.render(stats);
            if (info != null) g.m_280614_(this.f_96547_, info.getLine1(), this.f_96543_ / 2 - 40, y, info.isSelected() ? 0x55FF55 : 0xFFFFFF, false);
            y += 12;
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
