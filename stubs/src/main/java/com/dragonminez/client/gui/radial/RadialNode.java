// Stand-in for DragonMineZ's com.dragonminez.client.gui.radial.RadialNode (DragonMineZ can't be had here).
package com.dragonminez.client.gui.radial;

import com.dragonminez.common.stats.StatsData;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** One node of the radial utility menu: its label, face text, icon, state, action and child nodes. */
public interface RadialNode {
    Component label(StatsData data);

    default String faceText(StatsData data) { return null; }

    ResourceLocation icon(StatsData data);

    default int iconTint(StatsData data) { return 0xFFFFFFFF; }

    default boolean active(StatsData data) { return false; }

    default int labelColor(StatsData data) { return 0xFFFFFF; }

    void onSelect(StatsData data);

    /** Sort key among sibling nodes. */
    default String orderKey() { return ""; }

    /** The nodes that fly out from this one; none by default. */
    default List<RadialNode> children(StatsData data) { return List.of(); }
}
