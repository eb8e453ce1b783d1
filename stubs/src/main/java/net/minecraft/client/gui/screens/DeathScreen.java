// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.DeathScreen (Minecraft can't be had here).
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** The "you died" screen with the cause of death. */
public class DeathScreen extends Screen {
    private final Component causeOfDeath;
    private final boolean hardcore;

    public DeathScreen(Component causeOfDeath, boolean hardcore) {
        super(Component.m_237115_(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
        this.causeOfDeath = causeOfDeath;
        this.hardcore = hardcore;
    }

    public Component causeOfDeath() {
        return this.causeOfDeath;
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
