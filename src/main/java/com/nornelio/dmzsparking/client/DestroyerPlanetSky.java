package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.DMZSparking;

import java.lang.reflect.Field;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Gives the Beerus planet dimension overworld-style sky effects without
 * clouds, registered under the dimension's own id.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT)
public final class DestroyerPlanetSky {

    private DestroyerPlanetSky() {
    }

    @SubscribeEvent
    public static void register(RegisterDimensionSpecialEffectsEvent event) {
        try {
            DimensionSpecialEffects.OverworldEffects effects = new DimensionSpecialEffects.OverworldEffects();
            // The first float field is the cloud height; NaN means no
            // clouds are drawn. If the write fails, the effects are
            // registered with clouds.
            try {
                for (Field f : DimensionSpecialEffects.class.getDeclaredFields()) {
                    if (f.getType() == float.class) {
                        f.setAccessible(true);
                        f.setFloat(effects, Float.NaN);
                        break;
                    }
                }
            } catch (Throwable failure) {
                DMZSparking.LOGGER.debug("[DestroyerPlanetSky] recovering from {}", failure.toString());
            }
            // The id must match the effects id the dimension names, or the dimension falls back to
            // the default sky.
            event.register(new ResourceLocation("dmzsparking", "beerus_planet"), effects);
        } catch (Throwable t) {
            DMZSparking.LOGGER.warn("[Sky] Beerus planet sky not registered -"
                    + " vanilla sky is used: {}", t.toString());
        }
    }
}
