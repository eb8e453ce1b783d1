// Stand-in for DragonMineZ's com.dragonminez.client.gui.WishesScreen (DragonMineZ can't be had here).
package com.dragonminez.client.gui;

import com.dragonminez.client.gui.character.util.ScaledScreen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** The dragon's wish screen: the dragon, its wish list and how many wishes are left. */
public class WishesScreen extends ScaledScreen {
    private final int dragonEntityId;
    private final String dragonType;
    private final int wishCount;
    private int wishesLeft;

    public WishesScreen(int dragonEntityId, String dragonType, int wishCount) {
        super(Component.m_237115_("gui.dragonminez.wishes.title"));
        this.dragonEntityId = dragonEntityId;
        this.dragonType = dragonType;
        this.wishCount = wishCount;
        this.wishesLeft = wishCount;
    }

    public int dragonEntityId() { return dragonEntityId; }

    public String dragonType() { return dragonType; }

    public int wishCount() { return wishCount; }

    public int wishesLeft() { return wishesLeft; }

    public void wishGranted() {
        if (wishesLeft > 0) wishesLeft--;
    }

    /** The players a revive wish may target, as the server answered (RequestReviveTargetsC2S). */
    public void setReviveTargets(java.util.List<com.dragonminez.common.network.S2C.ReviveTargetsS2C.Entry> entries) {
        reviveTargets = entries == null ? java.util.List.of() : java.util.List.copyOf(entries);
    }

    public java.util.List<com.dragonminez.common.network.S2C.ReviveTargetsS2C.Entry> reviveTargets() { return reviveTargets; }

    private java.util.List<com.dragonminez.common.network.S2C.ReviveTargetsS2C.Entry> reviveTargets = java.util.List.of();

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(this.f_96547_, this.m_96636_(), this.f_96543_ / 2, 8, 0xFFFFFF);
        g.m_280614_(this.f_96547_, Component.m_237113_(dragonType + ": " + wishesLeft + "/" + wishCount), 10, 24, 0xFFFFFF, false);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
