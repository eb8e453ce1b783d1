// Stand-in for DragonMineZ's com.dragonminez.common.wish.wishes.PassiveResetWish (DragonMineZ can't be had here).
package com.dragonminez.common.wish.wishes;

import com.dragonminez.common.wish.Wish;
import net.minecraft.server.level.ServerPlayer;

/** Resets racial passives (assimilations and their bonuses). */
public class PassiveResetWish extends Wish {

    public PassiveResetWish(String name, String description) {
        super("passivereset", name, description);
    }

    @Override
    public void grant(ServerPlayer player) {
        var d = stats(player);
        if (d == null) return;
        var r = d.getRacialData();
        for (var slot : r.getAssimilations()) d.getBonusStats().removeAllBonuses(slot.bonusName());
        r.getAssimilations().clear();
        r.getOwnedBonusNames().clear();
        d.getResources().setRacialSkillCount(0);
    }
}
