package com.nornelio.dmzsparking.dmz;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Values that differ between DragonMineZ builds. The members are looked up by reflection once; a missing member
 * falls back to another source or a default.
 */
public final class DmzVersions {

    /**
     * The quest party share range: {@code QuestParty.SHARE_RANGE} where present, else the gameplay config's
     * {@code getPartyQuestShareRange()} (256 when it is not a positive number), else 128. Any failure reads 128.
     */
    public static int partyShareRange() {
        // Lookups run on first use, so reflection happens once per class load.
        look();
        try {
            // SHARE_RANGE is read as a static field, hence the null target.
            if (shareRange != null) return shareRange.getInt(null);
            // Neither member was found, so the default is 128.
            if (gameplayRange == null) return 128;
            Object v = gameplayRange.invoke(ConfigManager.getServerConfig().getGameplay());
            // A non-positive or non-numeric config value falls back to 256.
            return v instanceof Number n && n.intValue() > 0 ? n.intValue() : 256;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 128;
        }
    }

    /**
     * looked is written after these four fields, so a thread that reads it as true also sees them
     * set.
     */
    private static volatile Field shareRange;
    private static volatile Method gameplayRange;
    private static volatile Method baseReduction;
    private static volatile Method reductionScale;
    private static volatile boolean looked;

    private DmzVersions() {
    }

    private static void look() {
        if (looked) return;
        try {
            shareRange = Class.forName("com.dragonminez.common.quest.QuestParty").getField("SHARE_RANGE");
        } catch (ReflectiveOperationException absent) {
            shareRange = null;
        }
        try {
            gameplayRange = Class.forName("com.dragonminez.common.config.GeneralServerConfig$GameplayConfig")
                    .getMethod("getPartyQuestShareRange");
        } catch (ReflectiveOperationException absent) {
            gameplayRange = null;
        }
        try {
            baseReduction = StatsData.class.getMethod("getBaseDamageReduction", double.class);
        } catch (ReflectiveOperationException absent) {
            baseReduction = null;
        }
        try {
            reductionScale = Class.forName("com.dragonminez.common.config.CombatConfig")
                    .getMethod("getDefenseReductionScale");
        } catch (ReflectiveOperationException absent) {
            reductionScale = null;
        }
        looked = true;
    }

    /**
     * DragonMineZ' damage reduction for a given {@code DEF} value: its own {@code getBaseDamageReduction} where
     * present, else computed as {@code k = max(12, expected * statScaling("DEF") * defenseReductionScale)}, then
     * {@code def >= 0 ? def / (k + def) : def / (k - def)}. Anything unreadable reads as 0.
     */
    public static double baseDamageReduction(StatsData d, double def) {
        look();
        try {
            if (baseReduction != null) return ((Number) baseReduction.invoke(d, def)).doubleValue();
            // A missing scale getter reads as 1.0.
            double scale = reductionScale == null ? 1.0 : ((Number) reductionScale.invoke(ConfigManager.getCombatConfig())).doubleValue();
            int max = d.getConfiguredMaxValue();
            // Example: max 100 with the max-level flag set gives an expected value of 300.
            double expected = d.isMaxLevelValueInsteadOfStats() ? max * 6.0 / 2.0 : max;
            // k never drops below 12. Example: expected 300, DEF scaling 0.1 and scale 1 give k =
            // 30; def 30 gives 0.5 and def -30 gives -0.5, so the result's magnitude stays below
            // 1.
            double k = Math.max(12.0, expected * d.getStatScaling("DEF") * scale);
            return def >= 0.0 ? def / (k + def) : def / (k - def);
        } catch (ReflectiveOperationException | RuntimeException unreadable) {
            return 0.0;
        }
    }
}
