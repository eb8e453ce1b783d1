// Stand-in for DragonMineZ's com.dragonminez.client.gui.utilitymenu.ButtonInfo (DragonMineZ can't be had here).
package com.dragonminez.client.gui.utilitymenu;

import net.minecraft.network.chat.Component;

/** What a utility menu slot shows: its text, a second line and whether it is highlighted. */
public class ButtonInfo {
    private final Component line1;
    private final Component line2;
    private final boolean selected;

    /** An empty slot. */
    public ButtonInfo() {
        this(Component.m_237119_(), Component.m_237119_(), false);
    }

    public ButtonInfo(Component line1, Component line2, boolean selected) {
        this.line1 = line1;
        this.line2 = line2;
        this.selected = selected;
    }

    public Component getLine1() { return line1; }

    public Component getLine2() { return line2; }

    public boolean isSelected() { return selected; }

    public boolean isEmpty() { return line1.getString().isEmpty() && line2.getString().isEmpty(); }
}
