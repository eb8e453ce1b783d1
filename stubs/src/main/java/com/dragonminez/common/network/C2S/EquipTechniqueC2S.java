// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.EquipTechniqueC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import net.minecraft.server.level.ServerPlayer;

/** Puts a technique into a slot. */
public class EquipTechniqueC2S implements ServerboundMessage {
    private final int slot;
    private final String techniqueId;

    public EquipTechniqueC2S(int slot, String techniqueId) {
        this.slot = slot;
        this.techniqueId = techniqueId;
    }

    public int slot() { return slot; }
    public String techniqueId() { return techniqueId; }

    @Override
    public void handle(ServerPlayer sender) {
        var data = com.dragonminez.common.stats.StatsProvider.get(com.dragonminez.common.stats.StatsCapability.INSTANCE, sender).orElse(null);
        if (data == null) return;
        data.getTechniques().equip(slot, techniqueId);
        com.dragonminez.common.network.S2C.StatsSyncS2C.sendRequested(sender);
    }
}
