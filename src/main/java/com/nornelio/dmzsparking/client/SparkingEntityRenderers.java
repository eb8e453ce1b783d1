/*
 * Registers client renderers for the mod's entities and sky effects for its dimensions, on the mod
 * event bus. One handler binds renderer factories: fixed entity types are listed one by one, then
 * masters and playable saga characters are registered by walking their name-to-type maps and
 * picking a renderer per name. The other handler attaches sky effects to dimension ids in the
 * "dmzsparking" namespace.
 */
package com.nornelio.dmzsparking.client;

import com.dragonminez.client.init.entities.renderer.MasterEntityRenderer;
import com.dragonminez.client.init.entities.renderer.PunchMachineRenderer;
import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.entity.SparkingMasters;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the mod's entity renderers and dimension sky effects.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SparkingEntityRenderers {

    /**
     * Private so this holder of static handlers cannot be instantiated from outside.
     */
    private SparkingEntityRenderers() {}

    /** Render scale for saga bodies drawn at a non-default size. */
    private static final Map<String, Float> SIZE = Map.of(
            "saga_gp_zenoguard", 1.3f,
            "saga_gp_daishinkan", 0.8f);

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Constructor references are factories; Forge calls them later with a renderer context, so
        // no renderer is built during registration.
        event.registerEntityRenderer(SparkingEntities.SPARKING_WAVE.get(),
                SparkingWaveRenderer::new);
        event.registerEntityRenderer(SparkingEntities.NAMEK_RESIDENT.get(),
                ResidentRenderer::new);
        event.registerEntityRenderer(SparkingEntities.SAIYAN_RESIDENT.get(),
                SaiyanResidentRenderer::new);
        // COMPANION and FIGHTER share one renderer class, but each type gets its own instance from
        // the factory.
        event.registerEntityRenderer(SparkingEntities.COMPANION.get(),
                CanonBodyRenderer::new);
        event.registerEntityRenderer(SparkingEntities.FIGHTER.get(),
                CanonBodyRenderer::new);
        // School figures, seal keepers and scene civilians reuse the Saiyan resident renderer.
        event.registerEntityRenderer(SparkingEntities.SCHOOL_FIGURE.get(),
                SaiyanResidentRenderer::new);
        event.registerEntityRenderer(SparkingEntities.SEAL_KEEPER.get(),
                SaiyanResidentRenderer::new);
        event.registerEntityRenderer(SparkingEntities.SCENE_CIVILIAN.get(),
                SaiyanResidentRenderer::new);
        // Training posts reuse the base mod's punch-machine renderer.
        event.registerEntityRenderer(SparkingEntities.TRAINING_POST.get(),
                PunchMachineRenderer::new);
        event.registerEntityRenderer(SparkingEntities.NAMEK_SPAR_PARTNER.get(),
                LimaksRenderer::new);

        // Spar partners use the stock saga renderer.
        event.registerEntityRenderer(SparkingEntities.FROST_SPAR_PARTNER.get(),
                DBSagasRenderer::new);
        event.registerEntityRenderer(SparkingEntities.GLIND_SPAR_PARTNER.get(),
                DBSagasRenderer::new);

        event.registerEntityRenderer(SparkingEntities.KING_VEGETA.get(),
                DBSagasRenderer::new);

        event.registerEntityRenderer(SparkingEntities.GINE.get(),
                GineRenderer::new);

        // Vehicles.
        event.registerEntityRenderer(SparkingEntities.TRAVEL_POD.get(),
                TravelPodRenderer::new);
        event.registerEntityRenderer(SparkingEntities.SHIP.get(),
                ShipRenderer::new);

        // Scene dragons.
        event.registerEntityRenderer(SparkingEntities.SCENE_SHENRON.get(),
                ctx -> new SceneDragonRenderer(ctx, false));
        // The super dragon goes through a static factory method instead of the boolean-flag
        // constructor used by the other two.
        event.registerEntityRenderer(SparkingEntities.SCENE_SUPER_SHENRON.get(),
                SceneDragonRenderer::superShenron);
        // true here, against false for the plain dragon, selects the ultimate variant.
        event.registerEntityRenderer(SparkingEntities.SCENE_SHENRON_ULTIMATE.get(),
                ctx -> new SceneDragonRenderer(ctx, true));

        // Masters with a dedicated body get SagaMasterRenderer, the rest the stock master renderer.
        SparkingMasters.everything().forEach((name, kindOf) -> {
            // The choice rests only on the name being a key of BODIES; any master without such a
            // key gets the stock renderer.
            if (SagaMasterRenderer.BODIES.containsKey(name)) {
                event.registerEntityRenderer(kindOf.get(), SagaMasterRenderer::new);
            } else {
                event.registerEntityRenderer(kindOf.get(), MasterEntityRenderer::new);
            }
        });

        // Playable saga characters: Paragus has his own renderer, sized bodies are scaled,
        // the rest use the stock saga renderer.
        SparkingEntities.ALL_ENTRIES.forEach((name, kindOf) -> {
            // A name missing from SIZE gives null. For example, "saga_gp_zenoguard" gives 1.3 and
            // falls to the scaled branch, while the Paragus check comes first and would win even
            // if Paragus were sized.
            Float f = SIZE.get(name);
            if ("saga_mv_paragus".equals(name)) {
                event.registerEntityRenderer(kindOf.get(), ParagusRenderer::new);
            } else if (f == null) {
                event.registerEntityRenderer(kindOf.get(), DBSagasRenderer::new);
            } else {
                // f is effectively final and captured by the lambda, so each sized type keeps its
                // own scale.
                event.registerEntityRenderer(kindOf.get(), ctx -> new SizeRenderer(ctx, f));
            }
        });
    }

    @SubscribeEvent
    public static void skyRenderer(RegisterDimensionSpecialEffectsEvent event) {
        // Each name serves both as the id path and as the VoidSky argument, so adding a void-sky
        // dimension means adding one string here.
        for (String dimension : new String[]{"zeno_expo"}) {
            event.register(ResourceLocation.fromNamespaceAndPath("dmzsparking", dimension),
                    new VoidSky(dimension));
        }

        // Ship interiors and open space share the ship-window sky effects.
        event.register(ResourceLocation.fromNamespaceAndPath("dmzsparking", "ship_interiors"),
                new ShipWindowView.Effects());
        // Gets its own Effects instance of the same class used for ship interiors.
        event.register(ResourceLocation.fromNamespaceAndPath("dmzsparking", "space"),
                new ShipWindowView.Effects());
    }
}
