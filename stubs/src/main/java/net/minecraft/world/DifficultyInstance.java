// Stand-in for Minecraft 1.20.1's net.minecraft.world.DifficultyInstance (Minecraft can't be had here).
package net.minecraft.world;

/** The local difficulty at a place: the level's difficulty, the day and the time spent in the chunk. */
public class DifficultyInstance {
    private final Difficulty base;
    private final float effectiveDifficulty;

    public DifficultyInstance(Difficulty base, long levelTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base;
        this.effectiveDifficulty = calculate(base, levelTime, chunkInhabitedTime, moonBrightness);
    }

    public Difficulty getDifficulty() {
        return base;
    }

    private static float calculate(Difficulty base, long levelTime, long chunkTime, float moon) {
        if (base == Difficulty.PEACEFUL) {
            return 0.0f;
        }
        boolean hard = base == Difficulty.HARD;
        float scale = 0.75f;
        float day = Math.max(0, Math.min(1, (levelTime - 72000.0f) / 1440000.0f)) * 0.25f;
        scale += day;
        float local = Math.max(0, Math.min(1, chunkTime / 3600000.0f)) * (hard ? 1.0f : 0.75f);
        local += Math.max(0, Math.min(day, moon * 0.25f));
        if (base == Difficulty.EASY) {
            local *= 0.5f;
        }
        scale += local;
        return base.m_19028_() * scale;
    }
}
