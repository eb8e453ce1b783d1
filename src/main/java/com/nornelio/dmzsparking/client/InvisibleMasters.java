/*
 * Listens on the client's Forge event bus for GeckoLib's pre-render event for each entity, and
 * cancels that event when the entity is a MastersEntity whose m_20145_ check returns true.
 */
package com.nornelio.dmzsparking.client;

import com.dragonminez.common.init.entities.MastersEntity;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.event.GeoRenderEvent;

/**
 * Skips rendering of invisible masters entirely, whatever their renderer
 * would otherwise draw.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class InvisibleMasters {

    private InvisibleMasters() {
    }

    @SubscribeEvent
    public static void onRender(GeoRenderEvent.Entity.Pre event) {
        // Entities of any other type, and masters for which m_20145_ is false, pass through
        // untouched and render as usual.
        if (event.getEntity() instanceof MastersEntity master && master.m_20145_()) {
            event.setCanceled(true);
        }
    }
}
