// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.LevelData (Minecraft can't be had here).
package net.minecraft.world.level.storage;

/** What a level keeps about itself: spawn, times and weather. */
public interface LevelData {
    int m_6789_();
    int m_6527_();
    int m_6526_();
    long m_6793_();
    long m_6792_();
    boolean m_6534_();
    boolean m_6533_();
    void m_5565_(boolean raining);
    boolean m_5466_();
    net.minecraft.world.level.GameRules m_5470_();

    default int getXSpawn() { return m_6789_(); }
    default int getYSpawn() { return m_6527_(); }
    default int getZSpawn() { return m_6526_(); }
    default long getGameTime() { return m_6793_(); }
    default long getDayTime() { return m_6792_(); }
    default boolean isThundering() { return m_6534_(); }
    default boolean isRaining() { return m_6533_(); }
    default void setRaining(boolean raining) { m_5565_(raining); }
    default boolean isHardcore() { return m_5466_(); }
    default net.minecraft.world.level.GameRules getGameRules() { return m_5470_(); }
}
