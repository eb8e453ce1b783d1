// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.PrimaryLevelData (Minecraft can't be had here).
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameRules;

/** The plain, in-memory level data: everything set is kept and read back. */
public class PrimaryLevelData implements ServerLevelData {
    private String levelName;
    private int xSpawn;
    private int ySpawn = 64;
    private int zSpawn;
    private float spawnAngle;
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private int rainTime;
    private boolean thundering;
    private int thunderTime;
    private int clearWeatherTime;
    private boolean hardcore;
    private final GameRules gameRules = new GameRules();

    /**
     * Minecraft has no constructor taking just a name. It builds this class from level settings
     * and world options, and takes the level name and game rules from those settings.
     */
    public PrimaryLevelData(String levelName) {
        this.levelName = levelName;
    }

    public PrimaryLevelData() {
        this("world");
    }

    @Override public int m_6789_() { return xSpawn; }
    @Override public int m_6527_() { return ySpawn; }
    @Override public int m_6526_() { return zSpawn; }
    public float getSpawnAngle() { return spawnAngle; }
    @Override public long m_6793_() { return gameTime; }
    @Override public long m_6792_() { return dayTime; }
    @Override public boolean m_6534_() { return thundering; }
    @Override public boolean m_6533_() { return raining; }
    @Override public void m_5565_(boolean raining) { this.raining = raining; }
    @Override public boolean m_5466_() { return hardcore; }
    public void setHardcore(boolean hardcore) { this.hardcore = hardcore; }
    @Override public GameRules m_5470_() { return gameRules; }
    @Override public void m_7250_(BlockPos pos, float angle) {
        this.xSpawn = pos.m_123341_();
        this.ySpawn = pos.m_123342_();
        this.zSpawn = pos.m_123343_();
        this.spawnAngle = angle;
    }
    @Override public String m_5462_() { return levelName; }
    public void setLevelName(String name) { this.levelName = name; }
    @Override public int m_6537_() { return clearWeatherTime; }
    @Override public void m_6393_(int ticks) { this.clearWeatherTime = ticks; }
    @Override public int m_6558_() { return thunderTime; }
    @Override public void m_5557_(boolean thundering) { this.thundering = thundering; }
    @Override public void m_6398_(int ticks) { this.thunderTime = ticks; }
    @Override public int m_6531_() { return rainTime; }
    @Override public void m_6399_(int ticks) { this.rainTime = ticks; }
    @Override public void m_6253_(long time) { this.gameTime = time; }
    @Override public void m_6247_(long time) { this.dayTime = time; }
}
