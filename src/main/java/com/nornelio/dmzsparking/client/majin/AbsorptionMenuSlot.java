package com.nornelio.dmzsparking.client.majin;

import com.dragonminez.client.gui.UtilityMenuScreen;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.client.gui.utilitymenu.ButtonInfo;
import com.dragonminez.client.gui.utilitymenu.IUtilityMenuSlot;
import com.dragonminez.common.stats.StatsData;
import com.nornelio.dmzsparking.client.AbsorptionClientState;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.majin.AbsorptionState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * The Absorption slot of the utility menu. A left click sends the default
 * absorption request; a right click asks to take off the worn entry.
 *
 * <p>As a radial slot it lists every stored entry, plus a take-off row while
 * one is worn. The client only draws and asks; the state comes from
 * {@link AbsorptionState}.
 *
 * @see com.nornelio.dmzsparking.client.menu.AbsorptionScreen
 * @see AbsorptionEntryNode
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AbsorptionMenuSlot implements IUtilityMenuSlot, SparkingRadialSlot {

    /**
     * Drawn for this slot in the radial menu through sparkingIcon.
     */
    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("dmzsparking",
            "textures/gui/radial/absorption.png");

    private AbsorptionMenuSlot() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Client setup may run off the main thread, so adding the slot to the shared menu is
        // queued onto it.
        event.enqueueWork(() -> UtilityMenuScreen.addMenuSlot(new AbsorptionMenuSlot()));
    }

    @Override
    public ButtonInfo render(StatsData stats) {
        AbsorptionState state = current();
        // With no player, or nothing stored, the slot shows an empty button.
        if (state == null || state.isEmpty()) {
            return new ButtonInfo();
        }
        AbsorptionState.Entry worn = state.activeEntry();
        Component tip = worn == null
                ? Component.m_237115_("gui.dmzsparking.absorb.title")
                : Component.m_237113_(worn.name());
        Component sub = worn == null
                ? Component.m_237110_("gui.dmzsparking.absorb.stored", state.entries().size())
                : Component.m_237115_("gui.dmzsparking.absorb.worn");
        // The flag is true only while an entry is worn.
        return new ButtonInfo(tip, sub, worn != null);
    }

    @Override
    public void handle(StatsData stats, boolean rightClick) {
        // Right click takes the worn entry off (-1); left click sends the default request (-2)
        SparkingNetwork.requestAbsorption(rightClick ? -1 : -2);
    }

    @Override
    public boolean hasRightClickAction(StatsData stats) {
        AbsorptionState state = current();
        // An active index of -1 means nothing is worn, so there is nothing for a right click to
        // take off.
        return state != null && state.activeIndex() != -1;
    }

    /**
     * {@link SparkingRadialSlot}: one node per stored entry, the active one
     * highlighted, and a take-off node last while an entry is worn. An empty
     * roster contributes no children.
     */
    @Override
    public List<RadialNode> sparkingChildren(StatsData stats) {
        AbsorptionState state = current();
        if (state == null || state.isEmpty()) {
            return List.of();
        }
        List<RadialNode> out = new ArrayList<>();
        List<AbsorptionState.Entry> entries = state.entries();
        for (int i = 0; i < entries.size(); i++) {
            // Each node carries the roster index, the same index the state uses.
            out.add(new AbsorptionEntryNode(i, entries.get(i), state.activeIndex() == i));
        }
        // The take-off node uses -1, the same value a right click sends.
        if (state.activeIndex() != -1) {
            // Take-off row
            out.add(new AbsorptionEntryNode(-1, null, false));
        }
        return out;
    }

    @Override
    public ResourceLocation sparkingIcon(StatsData stats) {
        return ICON;
    }

    private static AbsorptionState current() {
        Minecraft client = Minecraft.m_91087_();
        // There is no local player before a world is joined, so callers treat null as having
        // nothing stored.
        if (client.f_91074_ == null) {
            return null;
        }
        return AbsorptionClientState.of(client.f_91074_.m_19879_());
    }
}
