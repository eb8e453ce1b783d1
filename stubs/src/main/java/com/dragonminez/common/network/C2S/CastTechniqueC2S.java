// Stand-in for DragonMineZ's technique cast message (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.TechniqueDispatcher;
import net.minecraft.server.level.ServerPlayer;

/** Casts the learned ki technique equipped in a slot. */
public class CastTechniqueC2S implements ServerboundMessage {
    private final int slot;

    public CastTechniqueC2S(int slot) {
        this.slot = slot;
    }

    @Override
    public void handle(ServerPlayer sender) {
        var data = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null) return;
        String[] slots = data.getTechniques().getEquippedSlots();
        String id = slot < slots.length ? slots[slot] : null;
        if (id != null && data.getTechniques().getUnlockedTechniques().get(id) instanceof KiAttackData technique) {
            TechniqueDispatcher.cast(sender, technique, data);
        }
    }
}
