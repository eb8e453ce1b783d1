// Stand-in for DragonMineZ's com.dragonminez.common.combat.logic.player.PlayerAttackHelper (DragonMineZ can't be had here).
package com.dragonminez.common.combat.logic.player;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.StrikeAttackData;
import com.dragonminez.common.stats.techniques.TechniqueData;
import net.minecraft.world.entity.player.Player;

/** The melee attack a player has in a slot and whether a ki weapon is out. */
public final class PlayerAttackHelper {
    /** One attack: its id and numbers. */
    public record Attack(String id, double damageMultiplier, int cooldown) {
    }

    /** The attack in a slot. */
    public record SlotAttack(int slot, Attack attack) {
        /** Slots past the first belong to the off hand. */
        public boolean isOffHand() { return slot > 0; }
    }

    private PlayerAttackHelper() {
    }

    /** The strike technique equipped in the slot, or null. */
    public static SlotAttack getCurrentAttack(Player player, int slot) {
        var data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return null;
        String[] slots = data.getTechniques().getEquippedSlots();
        if (slot < 0 || slot >= slots.length || slots[slot] == null) return null;
        TechniqueData t = data.getTechniques().getUnlockedTechniques().get(slots[slot]);
        if (!(t instanceof StrikeAttackData strike)) return null;
        return new SlotAttack(slot, new Attack(slots[slot], strike.getActualDamageMultiplier(), strike.getActualCooldown()));
    }

    public static boolean isKiWeaponActive(Player player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).map(d -> d.getStatus().getKiWeaponType() != null).orElse(false);
    }
}
