/*
 * Logs a warning at login for each configured stack skill that a player holds at level 0, without
 * changing any skill data. onLogin takes only server-side players, fetches their stats capability
 * and passes it to ensure. ensure walks the stack skill list from the skills config and skips
 * Giant. A key made of the player and the skill name goes through ReportOnce.first, so a skill
 * already reported is not warned about again.
 */
package com.nornelio.dmzsparking.form;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.ReportOnce;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** At login, reports stack skills a player holds at level 0. Nothing is
 * changed; each player and skill is reported once. */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FormSkillRepair {

    private FormSkillRepair() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A player without the stats capability is skipped without any message.
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> ensure(player, data));
        }
    }

    /** Logs every configured stack skill (except Giant) that the player holds
     * at level 0, once per player and skill. */
    public static void ensure(ServerPlayer player, StatsData data) {
        // Missing player, stats or skill data ends the check quietly instead of throwing.
        if (player == null || data == null || data.getSkills() == null) return;
        SkillsConfig config = ConfigManager.getSkillsConfig();
        if (config == null || config.getStackSkills() == null) return;
        for (String skillName : config.getStackSkills()) {
            Skill skill = data.getSkills().getSkill(skillName);
            // A configured stack skill the player does not hold at all is not reported.
            if (skill == null) continue;
            // Only level 0 counts as stuck; the giant skill is always skipped even at level 0.
            if (skill.getLevel() > 0 || "giant".equals(skillName)) continue;
            // The key is built from the value of m_20148_ and the skill name, so two skills of one
            // player report separately.
            String key = "formskills:" + player.m_20148_() + ":" + skillName;
            if (!ReportOnce.first(key)) continue;
            // Costs may be null; the warning then prints null for them.
            SkillsConfig.SkillCosts costs = config.getSkillCosts(skillName);
            DMZSparking.LOGGER.warn("[FormSkills] {} holds stack skill '{}' at level 0 (maxLevel {}, costs {})"
                            + " - reported only, left in place. On 2.1.3 an empty price list made"
                            + " DragonMineZ swallow every purchase of it.",
                    player.m_36316_().getName(), skillName, skill.getMaxLevel(),
                    costs == null ? null : costs.getCosts());
        }
    }
}
