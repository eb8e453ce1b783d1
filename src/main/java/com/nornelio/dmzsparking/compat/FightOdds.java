package com.nornelio.dmzsparking.compat;

import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.Prerequisites;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.world.entity.player.Player;

/**
 * [Addon] Overhaul: the quest warning rebuilt on the quest's own fight numbers. It reads the story difficulty,
 * the party size, Overhaul's prestige multiplier, every Kill objective of the quest, and the health, striking
 * power and mitigation of the player holding the quest, and rates the fight from them.
 *
 * <p>The prestige factor is read reflectively from Overhaul's {@code PrestigeSystem}; when it cannot be read the
 * rating counts without it.</p>
 */
public final class FightOdds {
    /** How many times as long as the foe the player must last for the fight to count as ready. */
    static final double READY_MARGIN = 2;

    private static final String PRESTIGE = "com.dmzrevamp.revamp.prestige.PrestigeSystem";
    /** Resolved lazily and reflectively: the prestige source is optional, the rating must never die on it. */
    private static volatile Method prestigeFactor;
    private static volatile boolean prestigeMissing;

    private FightOdds() {}

    /**
     * Who wins when the quest is taken. A losing fight is dangerous, a close one risky, an easy one ready.
     * Null when the numbers do not allow the judgement: a non-positive number or an unknown hit taken.
     */
    public static Prerequisites.Danger rate(double foeHealth, double foeMelee, double strikePower,
                                            double playerHealth, double taken) {
        // Written as !(x > 0) so NaN fails along with zero and negatives; a NaN hit taken means
        // the foes never hit, which gives no rating.
        if (!(foeHealth > 0) || !(foeMelee > 0) || !(strikePower > 0) || !(playerHealth > 0) || Double.isNaN(taken)) return null;
        // a hit mitigated to nothing never wears the player down
        if (taken <= 0) return Prerequisites.Danger.READY;
        // Worked numbers: 1000 foe health against 50 striking power needs 20 strikes; 200 health
        // against 4 taken lasts 50 blows, a margin of 2.5.
        double strikes = foeHealth / strikePower;
        double losingBlows = playerHealth / taken;
        double margin = losingBlows / strikes;
        // The edges belong to the safer side: a margin of exactly 2 is ready and exactly 1 is
        // risky.
        return margin >= READY_MARGIN ? Prerequisites.Danger.READY
                : margin >= 1 ? Prerequisites.Danger.RISKY : Prerequisites.Danger.DANGEROUS;
    }

    /**
     * A difficulty multiplier times the prestige factor, rounded to two decimals; 1 when the product is not finite.
     */
    static double prestiged(double multiplier, double factor) {
        double result = multiplier * factor;
        // Two decimals, so 1.5 × 1.2 gives 1.8 and 1.25 × 1.1 gives 1.38. A non-finite product
        // gives 1.0 and drops the difficulty multiplier as well.
        return Double.isFinite(result) ? Math.round(result * 100.0) / 100.0 : 1.0;
    }

    private static double prestigeFactor(StatsData data) {
        // Once the factor has failed it is never tried again while the class stays loaded.
        if (prestigeMissing) return 1.0;
        try {
            Method method = prestigeFactor;
            if (method == null) {
                // initialized, and looked up through this mod's class loader
                Class<?> owner = Class.forName(PRESTIGE, true, FightOdds.class.getClassLoader());
                // Cached only after a successful lookup; a race between threads only repeats the
                // lookup.
                prestigeFactor = method = owner.getMethod("storyDifficultyMultiplier", StatsData.class);
            }
            // A result that is not a Double counts as 1.0 without marking the factor missing.
            return method.invoke(null, data) instanceof Double value ? value : 1.0;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException error) {
            // not readable: the rating counts without it from now on and says so once
            prestigeMissing = true;
            DMZSparking.LOGGER.warn("[Story] Overhaul's prestige factor not readable ({}); the danger rating counts without it.", error.toString());
            return 1.0;
        }
    }

    /**
     * The rating read from the quest itself: every Kill objective under the quest's difficulty, scaled to the
     * player's party. Null when: no quest or player, no stats, no Kill objective, a Kill objective that is not
     * quest-spawned or can transform, or a foe without health.
     */
    public static Prerequisites.Danger of(Quest quest, String questKey, Player player) {
        if (quest == null || player == null) return null;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return null;
        List<KillObjective> kills = new ArrayList<>();
        for (QuestObjective objective : quest.getObjectives()) if (objective instanceof KillObjective kill) kills.add(kill);
        if (kills.isEmpty()) return null;
        PlayerQuestData quests = data.getPlayerQuestData();
        // the quest's own difficulty, else the player's general one, else normal
        Difficulty difficulty = quests == null ? null : quests.getQuestDifficulty(questKey);
        if (difficulty == null && quests != null) difficulty = quests.getDifficulty();
        if (difficulty == null) difficulty = Difficulty.NORMAL;
        // the party the quest is played with, solo at least
        int party = quests == null ? 1 : Math.max(1, quests.getPartyMemberIds().size());
        // the difficulty's multipliers, with Overhaul's prestige factor laid over them when it is loaded
        double healthScale = difficulty.hpMultiplier();
        double damageScale = difficulty.damageMultiplier();
        // Without Overhaul the plain difficulty multipliers stand and the prestige method is never
        // looked up.
        if (OverhaulGate.loaded()) {
            double factor = prestigeFactor(data);
            healthScale = prestiged(healthScale, factor);
            damageScale = prestiged(damageScale, factor);
        }
        double totalHealth = 0, worstHit = 0;
        for (KillObjective kill : kills) {
            // only quest-spawned foes that cannot transform have numbers the quest can show
            if (kill.getSpawnMode() != KillObjective.SpawnMode.QUEST || kill.isCanTransform()) return null;
            double health = quest.getScaledKillHealth(kill, party) * healthScale;
            // a foe without health gives nothing to rate
            if (!(health > 0)) return null;
            // Health adds up across every foe of every objective, because the player has to strike
            // through all of them. A count below 1 still counts as one foe.
            totalHealth += health * Math.max(1, kill.getCount());
            // Only the single hardest hit across all objectives counts, the larger of melee and
            // ki; hits are not summed.
            worstHit = Math.max(worstHit, Math.max(
                    quest.getScaledKillMeleeDamage(kill, party), quest.getScaledKillKiDamage(kill, party)) * damageScale);
        }
        // The player strikes with the stronger of melee and ki damage.
        double myPower = Math.max(data.getMeleeDamage(), data.getKiDamage());
        // the worst hit after the player's mitigation; unknown when the foes do not hit at all
        double taken = worstHit > 0 ? data.calculatePostMitigationDamage(worstHit, false, 0) : Double.NaN;
        return rate(totalHealth, worstHit, myPower, player.m_21233_(), taken);
    }

    /**
     * Overhaul's rating when it is loaded, plain DBZ's battle power comparison otherwise.
     */
    public static Prerequisites.Danger judge(Player player, Quest quest, String questKey,
                                             double battlePower, double enemyPower) {
        // With Overhaul loaded the battle power arguments are ignored. Without it, a non-positive
        // enemy power gives no rating.
        return OverhaulGate.loaded() ? of(quest, questKey, player)
                : enemyPower > 0 ? Prerequisites.rate(battlePower, enemyPower) : null;
    }

    /** The warning line: the rating's words when Overhaul is loaded, plain DBZ's own otherwise. */
    public static String line(Prerequisites.Danger danger, double battlePower, double enemyPower) {
        return OverhaulGate.loaded() ? warning(danger) : Prerequisites.warning(battlePower, enemyPower);
    }

    /**
     * The warning sentence, e.g. "Danger: Dangerous". Null means the numbers didn't allow a rating, and the
     * warning says so plainly.
     */
    public static String warning(Prerequisites.Danger danger) {
        // Only the first letter of the constant name stays upper case, so RISKY reads "Risky".
        return "Danger: " + (danger == null ? "? (the fight's numbers allow no rating)"
                : danger.name().charAt(0) + danger.name().substring(1).toLowerCase(Locale.ROOT));
    }

    /**
     * Structural post-checks over the arithmetic the quest path leans on: the rating's edges, the missing-
     * number rule, and that the prestige re-multiplication changes the fight in the direction it claims.
     * Empty on success.
     */
    public static List<String> check() {
        List<String> problems = new ArrayList<>();
        // 20 strikes needed against 50, 20 and 10 hits lasted
        if (rate(1000, 30, 50, 200, 4) != Prerequisites.Danger.READY)
            problems.add("lasting 2.5 times as long is not ready");
        if (rate(1000, 30, 50, 200, 10) != Prerequisites.Danger.RISKY)
            problems.add("lasting exactly as long is not risky");
        if (rate(1000, 30, 50, 200, 20) != Prerequisites.Danger.DANGEROUS)
            problems.add("lasting half as long is not dangerous");
        // mitigated to nothing out-lasts any number of swings
        if (rate(1000, 30, 50, 200, 0) != Prerequisites.Danger.READY)
            problems.add("a hit mitigated to nothing is not ready");
        // Each case zeroes a different number in turn; the last case is a NaN hit taken.
        if (rate(0, 30, 50, 200, 4) != null || rate(1000, 0, 50, 200, 4) != null
                || rate(1000, 30, 0, 200, 4) != null || rate(1000, 30, 50, 0, 4) != null
                || rate(1000, 30, 50, 200, Double.NaN) != null)
            problems.add("a missing number still gave a rating");
        // Exact double comparisons hold only because prestiged rounds to two decimals.
        if (prestiged(1.5, 1.2) != 1.8 || prestiged(1.25, 1.1) != 1.38 || prestiged(2, 1) != 2
                || prestiged(1, Double.NaN) != 1)
            problems.add("the prestige multiplier is not Overhaul's: " + prestiged(1.5, 1.2) + " / " + prestiged(1.25, 1.1));
        // a higher prestige factor scales both the foe's health and its hits, so a ready fight turns risky
        if (rate(1000, 30, 50, 200, 4) != Prerequisites.Danger.READY
                || rate(1000 * prestiged(1, 1.5), 30, 50, 200, 4 * prestiged(1, 1.5)) != Prerequisites.Danger.RISKY)
            problems.add("a prestige factor does not make the fight harder");
        if (!warning(null).startsWith("Danger: ?") || !"Danger: Risky".equals(warning(Prerequisites.Danger.RISKY)))
            problems.add("the warning line reads wrong: " + warning(null) + " / " + warning(Prerequisites.Danger.RISKY));
        return problems;
    }
}
