// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.BossHealthOverlay (Minecraft can't be had here).
package net.minecraft.client.gui.components;

/** The boss bars on screen; kept is only whether one of them fogs the world. */
public class BossHealthOverlay {
    private boolean worldFog;

    public void setWorldFog(boolean fog) {
        this.worldFog = fog;
    }

    public boolean shouldCreateWorldFog() {
        return this.worldFog;
    }

    public boolean m_93715_() {
        return shouldCreateWorldFog();
    }
}
