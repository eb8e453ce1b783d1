// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.UpdateSkillC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.alignment.NpcDispositionService;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.network.ServerboundMessage;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.stats.techniques.TechniqueData;
import com.dragonminez.common.util.FormRequisites;
import java.util.List;
import java.util.Locale;
import net.minecraft.server.level.ServerPlayer;

/**
 * Buys, upgrades or toggles a skill. The server judges from its own data, not the price sent: a
 * purchase needs a master within {@link #MASTER_REACH} blocks who offers the skill and serves the
 * player; then the race, the requisites of the level and the price of skills.json (a form skill's
 * from the race's character.json) in TP. A bought technique is learned, any other skill rises a level.
 */
public class UpdateSkillC2S implements ServerboundMessage {
    private static final double MASTER_REACH = 8.0;

    private final SkillAction action;
    private final String skillName;
    private final int cost;

    public UpdateSkillC2S(SkillAction action, String skillName, int cost) {
        this.action = action;
        this.skillName = skillName;
        this.cost = cost;
    }

    public SkillAction action() { return action; }
    public String skillName() { return skillName; }
    public int cost() { return cost; }

    @Override
    public void handle(ServerPlayer sender) {
        StatsProvider.get(StatsCapability.INSTANCE, sender).ifPresent(stats -> {
            var skills = stats.getSkills();
            String name = skillName.toLowerCase(Locale.ROOT);
            SkillsConfig config = ConfigManager.getSkillsConfig();
            String race = stats.getCharacter().getRaceName();
            int level = skills.getSkillLevel(name);
            TechniqueData technique = config.isTechniqueSkill(name) ? technique(name) : null;
            if (action == SkillAction.TOGGLE) {
                skills.setSkillActive(name, !skills.isSkillActive(name));
            } else {
                // A purchase is of a skill not had yet, from a master at hand; an upgrade of a skill had, on its own.
                boolean had = technique != null ? stats.getTechniques().getUnlockedTechniques().containsKey(name) : level > 0;
                if (action == SkillAction.PURCHASE ? had || !offeredHere(sender, name,
                        sender.m_9236_().m_45976_(MastersEntity.class, sender.m_20191_().m_82400_(MASTER_REACH)))
                        : technique != null || !skills.hasSkill(name)) return;
                Integer price = price(config, race, name, level);
                if (price == null || price < 0 || stats.getResources().getTrainingPointsExact() < price
                        || !config.isSkillAllowedForRace(name, race, stats.getStatus().isAndroidUpgraded())
                        || FormRequisites.checkSkillLevel(stats, name, level + 1, true).isLocked()) return;
                stats.getResources().removeTrainingPoints(price);
                if (technique != null) {
                    stats.getTechniques().unlock(name, technique.copy());
                    stats.getBaseTechniques().unlock(name, technique.copy());
                } else {
                    stats.grantSkillLevel(name, level + 1);
                    stats.updateTransformationSkillLimits(race);
                }
            }
            StatsSyncS2C.sendRequested(sender);
        });
    }

    /** Whether one of the masters near the player lives, serves him and offers the skill. */
    private static boolean offeredHere(ServerPlayer player, String name, List<MastersEntity> near) {
        for (MastersEntity master : near) {
            if (master.m_6084_() && NpcDispositionService.getServiceBlocker(player, master.getMasterName()) == null
                    && master.offers().contains(name)) return true;
        }
        return false;
    }

    /** The TP price of the level after {@code level}: a form skill's from the race's character.json, else skills.json's. */
    private static Integer price(SkillsConfig config, String race, String name, int level) {
        RaceCharacterConfig character = ConfigManager.getRaceCharacter(race);
        Integer[] prices = !config.getFormSkills().contains(name) ? config.getSkillCosts(name).getCosts().toArray(new Integer[0])
                : character == null ? null : character.getFormSkillTpCosts(name);
        return prices != null && level < prices.length ? prices[level] : null;
    }

    /** The ki, strike or evasion technique of that id. */
    private static TechniqueData technique(String id) {
        TechniqueData ki = PredefinedTechniques.REGISTRY.get(id);
        TechniqueData strike = PredefinedTechniques.STRIKE_REGISTRY.get(id);
        return ki != null ? ki : strike != null ? strike : PredefinedTechniques.EVASION_REGISTRY.get(id);
    }

    /** What happens to the skill. */
    public enum SkillAction { PURCHASE, UPGRADE, TOGGLE }
}
