// Stand-in for DragonMineZ's com.dragonminez.common.network.S2C.ReviveTargetsS2C (DragonMineZ can't be had here).
package com.dragonminez.common.network.S2C;

import java.util.List;
import java.util.UUID;

import com.dragonminez.client.gui.WishesScreen;
import net.minecraft.client.Minecraft;

/** Players and persons a revive wish may target; on arrival the open wish screen takes them. */
public class ReviveTargetsS2C implements com.dragonminez.common.network.ClientboundSync {
    private final List<Entry> entries;

    public ReviveTargetsS2C(List<Entry> entries) {
        this.entries = entries;
    }

    public List<Entry> entries() { return entries; }

    @Override
    public void applyOnClient() {
        if (Minecraft.m_91087_() != null && Minecraft.m_91087_().f_91080_ instanceof WishesScreen screen) screen.setReviveTargets(entries);
    }

    /** One target: id and shown name. */
    public record Entry(UUID id, String name) {
    }
}
