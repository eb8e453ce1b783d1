// Stand-in for Minecraft 1.20.1's net.minecraft.world.Clearable (Minecraft can't be had here).
package net.minecraft.world;

/** Something whose contents can be cleared. */
public interface Clearable {
    void m_6211_();

    /** Clears the object when it is clearable. */
    static void m_18908_(Object object) {
        if (object instanceof Clearable clearable) {
            clearable.m_6211_();
        }
    }
}
