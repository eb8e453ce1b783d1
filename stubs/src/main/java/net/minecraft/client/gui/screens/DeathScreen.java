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

    /** Its respawn button asks the server for a new body and closes the screen. */
    @Override
    protected void m_7856_() {
        m_142416_(net.minecraft.client.gui.components.Button.m_253074_(Component.m_237115_("deathScreen.respawn"), b -> {
            f_96541_.player.m_7583_();
            f_96541_.setScreen(null);
        }).m_252987_(f_96543_ / 2 - 100, f_96544_ / 4 + 72, 200, 20).m_253136_());
    }

    @Override
    public boolean m_6913_() {
        return false;
    }
}
