package com.nornelio.dmzsparking.form;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Helpers around buying stack skills: which skills count as stack skills, which are not for
 * sale, and logging of the outcome.
 */
public final class StackSkillPurchase {

    private StackSkillPurchase() {
    }

    /**
     * Whether the skill is listed among DragonMineZ' stack skills.
     */
    public static boolean isStackSkill(String skillName) {
        // Null and empty names are never stack skills. Names are lowercased to match the config.
        if (skillName == null || skillName.isEmpty()) {
            return false;
        }
        SkillsConfig config = ConfigManager.getSkillsConfig();
        // A missing config or missing stack list also means not a stack skill.
        return config != null && config.getStackSkills() != null
                && config.getStackSkills().contains(skillName.toLowerCase(Locale.ROOT));
    }

    /**
     * Whether the skill's configured price marks it as not for sale.
     */
    public static boolean notForSale(String skillName) {
        // skillName must not be null here, since it is lowercased without a check.
        SkillsConfig config = ConfigManager.getSkillsConfig();
        SkillsConfig.SkillCosts entry = config == null
                ? null : config.getSkillCosts(skillName.toLowerCase(Locale.ROOT));
        return notForSale(entry == null ? null : entry.getCosts());
    }

    /**
     * A negative first cost means the skill is not for sale.
     */
    public static boolean notForSale(java.util.List<Integer> costs) {
        // Only the first cost decides. Null, an empty list or a null first cost count as for sale,
        // and [5, -1] is for sale.
        return costs != null && !costs.isEmpty()
                && costs.get(0) != null && costs.get(0) < 0;
    }

    /**
     * Tells the player the skill is not for sale and resyncs their stats.
     */
    public static void refuseNotForSale(ServerPlayer player, String skillName) {
        // The same red line goes out through two calls, m_5661_ and m_213846_.
        Component line = Component.m_237110_("message.dmzsparking.stack.not_for_sale", new Object[]{skillName})
                .m_130940_(ChatFormatting.RED);
        player.m_5661_(line, true);
        player.m_213846_(line);
        StatsSyncS2C.sendRequested(player);
        DMZSparking.LOGGER.warn("[StackSkill] {} asked to buy '{}', priced below zero on this server -"
                        + " refused instead of handed out for 0 TP.",
                player.m_36316_().getName(), skillName);
    }

    /**
     * Logs the outcome of a stack skill purchase: the level and TP spent, or a refusal.
     */
    public static void report(ServerPlayer player, StatsData stats, String skillName, double pointsBefore) {
        String name = skillName.toLowerCase(Locale.ROOT);
        // A level of 1 or more after the purchase is taken as success.
        int level = stats.getSkills().getSkillLevel(name);
        if (level >= 1) {
            // pointsBefore must be read before the purchase. For example, 1500.0 before and 1000.4
            // after gives 499.6, logged as 500.
            double spent = pointsBefore - stats.getResources().getTrainingPointsExact();
            DMZSparking.LOGGER.info("[StackSkill] {} bought '{}' level {} for {} TP.",
                    player.m_36316_().getName(), name, level, Math.round(spent));
        } else {
            DMZSparking.LOGGER.info("[StackSkill] {} asked for '{}'; DragonMineZ refused"
                    + " (race, master in reach, disposition, form lock or TP).",
                    player.m_36316_().getName(), name);
        }
    }
}
