// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.UpgradeTechniqueC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import net.minecraft.server.level.ServerPlayer;

/** Upgrades a technique property with its XP. */
public class UpgradeTechniqueC2S implements ServerboundMessage {
    private final String techniqueId;
    private final String property;

    public UpgradeTechniqueC2S(String techniqueId, String property) {
        this.techniqueId = techniqueId;
        this.property = property;
    }

    public String techniqueId() { return techniqueId; }
    public String property() { return property; }

    @Override
    public void handle(ServerPlayer sender) {
        var data = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null) return;
        var t = data.getTechniques().getUnlockedTechniques().get(techniqueId);
        if (t == null) return;
        int cost = t.getUpgradeXpCost(property);
        if (t.getExperience() < cost) return;
        t.setExperience(t.getExperience() - cost);
        if ("damage".equals(property)) t.setDamageLevel(t.getDamageLevel() + 1);
        else if ("cooldown".equals(property)) t.setCooldownLevel(t.getCooldownLevel() + 1);
        else t.setCastTimeLevel(t.getCastTimeLevel() + 1);
        com.dragonminez.common.network.S2C.StatsSyncS2C.sendRequested(sender);
    }
}
