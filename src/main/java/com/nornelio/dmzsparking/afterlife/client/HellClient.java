/*
 * Sets up client drawing for the hell on the mod event bus. Goz and Mez each get a GeckoLib
 * renderer built on one shared DragonMineZ ogre model with shared base animations, told apart only
 * by texture and enlarged by SCALE. The blood fluid gets a translucent render layer for both its
 * source and flowing forms. Each handler runs once, from Forge's renderer-registration and
 * client-setup events.
 */
package com.nornelio.dmzsparking.afterlife.client;

import com.nornelio.dmzsparking.afterlife.HellBlood;
import com.nornelio.dmzsparking.afterlife.HellFigures;
import com.nornelio.dmzsparking.afterlife.HellGuard;

import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

import software.bernie.geckolib.model.DefaultedEntityGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Client-Seite der Hölle: die Renderer der Wächter Goz und Mez und die
 * Render-Schicht des Blutes.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HellClient {
    /** So groß, dass wir zu ihnen aufsehen müssen. */
    static final float SCALE = 1.6F;

    private HellClient() {
    }

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw EntityType cast lets the registered figure type stand where the event expects a
        // type matching the HellGuard renderer; the lambda builds a renderer per context.
        event.registerEntityRenderer((EntityType) HellFigures.GOZ.get(), c -> guard(c, HellGuard.Kind.GOZ));
        event.registerEntityRenderer((EntityType) HellFigures.MEZ.get(), c -> guard(c, HellGuard.Kind.MEZ));
    }

    /**
     * Only the alternate texture depends on kind: blue for GOZ, red for any other kind, which here
     * is MEZ.
     */
    private static GeoEntityRenderer<HellGuard> guard(EntityRendererProvider.Context context, HellGuard.Kind kind) {
        // Beide teilen das Oger-Modell von DragonMineZ; nur die Textur unterscheidet sie.
        GeoEntityRenderer<HellGuard> r = new GeoEntityRenderer<>(
                context,
                new DefaultedEntityGeoModel<HellGuard>(
                                new ResourceLocation("dragonminez", "sagas/saga_ogre"), true)
                        .withAltTexture(new ResourceLocation("dragonminez",
                                kind == HellGuard.Kind.GOZ ? "sagas/saga_ogre_blue" : "sagas/saga_ogre_red"))
                        .withAltAnimations(new ResourceLocation("dragonminez", "sagas/saga_base")));
        // SCALE of 1.6 enlarges only the drawn model, not the entity's hitbox.
        r.withScale(SCALE);
        return r;
    }

    /** Das Blut wird durchscheinend gezeichnet. */
    @SubscribeEvent
    public static void onSetup(FMLClientSetupEvent event) {
        // Render layers are set inside enqueueWork so they run on the main thread, not on the
        // parallel setup worker.
        event.enqueueWork(() -> {
            ItemBlockRenderTypes.setRenderLayer((Fluid) HellBlood.SOURCE.get(), RenderType.m_110466_());
            ItemBlockRenderTypes.setRenderLayer((Fluid) HellBlood.FLOWING.get(), RenderType.m_110466_());
        });
    }
}
