// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.ServerLevelData (Minecraft can't be had here).
package net.minecraft.world.level.storage;

/** Level data of a server level: also weather timers and times that can be set. */
public interface ServerLevelData extends WritableLevelData {
    String m_5462_();
    int m_6537_();
    void m_6393_(int ticks);
    int m_6558_();
    void m_5557_(boolean thundering);
    void m_6398_(int ticks);
    int m_6531_();
    void m_6399_(int ticks);
    void m_6253_(long time);
    void m_6247_(long time);

    default String getLevelName() { return m_5462_(); }
    default int getClearWeatherTime() { return m_6537_(); }
    default void setClearWeatherTime(int ticks) { m_6393_(ticks); }
    default int getThunderTime() { return m_6558_(); }
    default void setThundering(boolean thundering) { m_5557_(thundering); }
    default void setThunderTime(int ticks) { m_6398_(ticks); }
    default int getRainTime() { return m_6531_(); }
    default void setRainTime(int ticks) { m_6399_(ticks); }
    default void setGameTime(long time) { m_6253_(time); }
    default void setDayTime(long time) { m_6247_(time); }
}
