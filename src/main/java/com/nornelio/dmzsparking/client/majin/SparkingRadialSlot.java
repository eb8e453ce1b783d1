package com.nornelio.dmzsparking.client.majin;

import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.common.stats.StatsData;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Contract for a {@link com.dragonminez.client.gui.utilitymenu.IUtilityMenuSlot} that
 * can open a radial flyout of child nodes.
 */
public interface SparkingRadialSlot {

    /** The slot's flyout nodes, or an empty list for no flyout. */
    List<RadialNode> sparkingChildren(StatsData data);

    /** Icon shown for the slot in the radial. */
    ResourceLocation sparkingIcon(StatsData data);
}
