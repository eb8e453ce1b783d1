// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.ReceivingLevelScreen (Minecraft can't be had here).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Shown while the terrain of a level arrives. */
public class ReceivingLevelScreen extends Screen {
    public ReceivingLevelScreen() {
        super(Component.m_237115_("multiplayer.downloadingTerrain"));
    }

    @Override
    public boolean m_6913_() {
        return false;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
