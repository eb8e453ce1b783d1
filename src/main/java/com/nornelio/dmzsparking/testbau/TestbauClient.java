/*
 * Hooks up the client side of the test build. On the mod bus, the two seat entities and the three
 * block-entity types get their renderers. Two nested subscribers on the game event bus hide the
 * block outline for transporter blocks and draw the incubator batch each frame once block entities
 * are done.
 */
package com.nornelio.dmzsparking.testbau;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderHighlightEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Die Client-Registrierungen des Testbaus.
 *
 * <p>Die Sitz-Entitaeten bekommen einen NoopRenderer: sie sind unsichtbar.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class TestbauClient {

    private TestbauClient() {
    }

    /**
     * Runs on the mod bus; the ThroneSeat and StoolSeat entities get NoopRenderer, so they are
     * never drawn.
     */
    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(TestbauEntities.THRONE_SEAT.get(), NoopRenderer::new);
        event.registerEntityRenderer(TestbauEntities.STOOL_SEAT.get(), NoopRenderer::new);
        event.registerBlockEntityRenderer(TestbauBlockEntities.INCUBATOR.get(), IncubatorRenderer::new);
        // The pod and transporter renderers ignore the context and build a fresh renderer for each
        // call, unlike the incubator, whose constructor takes the context.
        event.registerBlockEntityRenderer(TestbauBlockEntities.PARKED_POD.get(),
                context -> new ParkedPodRenderer());
        event.registerBlockEntityRenderer(TestbauBlockEntities.PARKED_TRANSPORTER.get(),
                context -> new ParkedTransporterRenderer());
    }

    /**
     * Kein Auswahlrahmen fuer die Transporter-Teile und den geparkten
     * Transporter.
     */
    @Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
    public static final class Outline {

        private Outline() {
        }

        @SubscribeEvent
        public static void onHighlight(RenderHighlightEvent.Block event) {
            ClientLevel level = Minecraft.m_91087_().f_91073_;
            // With no client level there is no world to look the targeted block up in.
            if (level == null) {
                return;
            }
            Block block = level.m_8055_(event.getTarget().m_82425_()).m_60734_();
            // Both kinds are matched, so aiming at any transporter part or at the parked
            // transporter shows no outline at all.
            if (block instanceof TransporterPartBlock || block instanceof ParkedTransporterBlock) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Draws the collected incubator batch after the block entities.
     */
    @Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
    public static final class Debug {

        private Debug() {
        }

        @SubscribeEvent
        public static void onRenderStage(RenderLevelStageEvent event) {
            // This event fires once for every render stage, so the check makes the batch draw once
            // per frame, after the block entities have fed it.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
                IncubatorRenderer.Batch.draw();
            }
        }
    }
}
