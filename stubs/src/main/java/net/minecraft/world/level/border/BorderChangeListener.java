// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.border.BorderChangeListener (Minecraft can't be had here).
package net.minecraft.world.level.border;

/** Hears changes of a world border. */
public interface BorderChangeListener {
    /** The size was set at once. */
    void m_6312_(WorldBorder border, double size);

    /** The size starts moving from one value to another over {@code ms} milliseconds. */
    void m_6689_(WorldBorder border, double from, double to, long ms);

    /** The centre was set. */
    void m_7721_(WorldBorder border, double x, double z);

    /** The warning time (seconds) was set. */
    void m_5904_(WorldBorder border, int seconds);

    /** The warning distance (blocks) was set. */
    void m_5903_(WorldBorder border, int blocks);

    /** The damage per block outside was set. */
    void m_6315_(WorldBorder border, double damage);

    /** The damage-free margin (blocks) was set. */
    void m_6313_(WorldBorder border, double blocks);
}
