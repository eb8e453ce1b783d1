package com.nornelio.dmzsparking.client.majin;

import com.dragonminez.client.gui.radial.AbstractRadialNode;
import com.dragonminez.common.stats.StatsData;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.majin.AbsorptionOutfits;
import com.nornelio.dmzsparking.majin.AbsorptionState;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * One stored absorption inside the absorption flyout, or the revert node when {@code entry} is
 * {@code null}. The face shows the strongest of the target's stat gains.
 */
public final class AbsorptionEntryNode extends AbstractRadialNode {

    private final int index;
    private final AbsorptionState.Entry entry;
    private final boolean worn;

    public AbsorptionEntryNode(int index, AbsorptionState.Entry entry, boolean worn) {
        this.index = index;
        this.entry = entry;
        this.worn = worn;
    }

    @Override
    public Component label(StatsData data) {
        return entry == null ? Component.m_237115_("gui.dmzsparking.absorb.revert")
                : Component.m_237113_(entry.name());
    }

    @Override
    public String faceText(StatsData data) {
        if (entry == null) return null;
        // The strongest stat this target grants, as "+N".
        int best = 0;
        // best starts at 0, so negative gains and an empty gain array both count as no gain and
        // fall through to the outfit name.
        for (int g : entry.gain()) best = Math.max(best, g);
        if (best > 0) return "+" + best;
        // No stat gain: show the outfit name instead of a zero bonus.
        String outfit = AbsorptionOutfits.outfitFor(entry.source(), entry.race());
        // Every "_armor" is removed, not just a trailing one, then underscores become spaces:
        // "x_y_armor" shows as "x y".
        return outfit == null ? null
                : outfit.replace("_armor", "").replace('_', ' ');
    }

    @Override public ResourceLocation icon(StatsData data) { return PLACEHOLDER; }

    /**
     * Revert uses a fixed full-white tint; stored entries are tinted with their body value.
     */
    @Override public int iconTint(StatsData data) { return entry == null ? 0xFFFFFFFF : entry.body(); }

    @Override public boolean active(StatsData data) { return worn; }

    @Override
    public int labelColor(StatsData data) { return worn ? 0x2BFF00 : 0xFFFFFF; }

    @Override
    public void onSelect(StatsData data) {
        // The revert node sends -1; any other node requests its stored index.
        SparkingNetwork.requestAbsorption(entry == null ? -1 : index);
        playClick();
    }

    /** Zero-padded index keeps stored order; the revert node sorts last. */
    @Override
    public String orderKey() {
        // String order: "%03d" turns 7 into "absorb:007", so entries sort numerically up to index
        // 999; "zzz" sorts after any digits, putting revert last.
        return entry == null ? "absorb:zzz" : "absorb:" + String.format("%03d", index);
    }
}
