/*
 * Checks what the mod attaches at the client's render and resource hooks, against one example host
 * started for the whole class and stopped after it. The packs and reload listeners are read from
 * the start output, while entity renderers and dimension skies are collected by posting the
 * registration events into fresh maps and checking the mod's entries. Player render layers are
 * checked by posting GeckoLib's compile event for a third-person and a first-person player
 * renderer. Checks that read the host's output take it from a remembered offset, so text written
 * by earlier tests cannot decide them.
 */
package com.nornelio.dmzsparking.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.client.model.DMZPlayerModel;
import com.dragonminez.client.render.firstperson.DMZPOVPlayerRenderer;
import com.dragonminez.client.render.DMZPlayerRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.javafmlmod.ModLoader;
import software.bernie.geckolib.event.GeoRenderEvent;
import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Renderers and skies. The host renders nothing, so the test posts the mod-bus events Forge posts
 * for them and checks what the mod joins there; the skies are drawn once through their effects.
 */
class RenderJoinsJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        // The player chose a DMZ HD texture pack among his file packs (the game's options file).
        java.nio.file.Files.writeString(dir.resolve("options.txt"), "resourcePacks:[\"vanilla\",\"file/DMZ HD Texture Pack.zip\"]\n");
        host = ExampleHost.start(dir);
    }

    /** At the client's start the mods' packs are offered (AddPackFindersEvent) and its reload listeners read the resources. */
    @Test
    void clientPacksAndReloadListeners() {
        String started = host.output();
        // Only the first line with the loaded-packs prefix is used; with none, the empty string
        // fails the pack checks and the whole start output becomes the failure message.
        String packs = started.lines().filter(l -> l.startsWith("[host] Client resources loaded: packs ")).findFirst().orElse("");
        assertTrue(packs.contains("dmzsparking:sparking_branding") && packs.contains("dmzsparking:dmzsparking_hd")
                && started.contains("[HD] the DMZ HD Texturepack is active"), started);
        // A count above zero shows the client reload listener ran at least once while the host
        // started.
        assertTrue(com.nornelio.dmzsparking.arena.v2.client.V2ClientReload.reloads() > 0, "no client resource reload was counted");
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    /** EntityRenderersEvent.RegisterRenderers -> SparkingEntityRenderers: a renderer per own entity. */
    @Test
    void entityRenderers() {
        Map<EntityType<?>, EntityRendererProvider<?>> renderers = new HashMap<>();
        // Posting the event fills the passed map; the second, empty map is handed over only to
        // build the event and is never inspected.
        ModLoader.postEvent(new EntityRenderersEvent.RegisterRenderers(renderers, new HashMap<>()));
        Minecraft mc = host.minecraft();
        // One context built from the client's dispatcher and font serves every provider below.
        var context = new EntityRendererProvider.Context(mc.getEntityRenderDispatcher(), mc.font);
        for (var type : List.of(SparkingEntities.TRAVEL_POD, SparkingEntities.SHIP, SparkingEntities.COMPANION,
                SparkingEntities.GINE)) {
            // Each entity type needs a provider, and that provider must build a non-null renderer
            // from the shared context.
            assertTrue(renderers.containsKey(type.get()), type.getId() + " has no renderer");
            assertTrue(renderers.get(type.get()).m_174009_(context) != null, type.getId().toString());
        }
        // The travel pod is the one type whose renderer class is checked exactly.
        assertInstanceOf(TravelPodRenderer.class, renderers.get(SparkingEntities.TRAVEL_POD.get()).m_174009_(context));
    }

    /** RegisterDimensionSpecialEffectsEvent: the mod's skies, each drawn once (cubes through VoidSky). */
    @Test
    void dimensionSkies() {
        Map<ResourceLocation, DimensionSpecialEffects> skies = new HashMap<>();
        // The event fills this fresh map with each registered sky, keyed by dimension id.
        ModLoader.postEvent(new RegisterDimensionSpecialEffectsEvent(skies));
        for (String world : List.of("future_earth", "imecka", "luud", "tuffle", "zeno_expo", "universal_arena",
                "broly_field", "space", "ship_interiors")) {
            ResourceLocation id = new ResourceLocation("dmzsparking", world);
            assertTrue(skies.containsKey(id), world + " " + skies.keySet());
        }
        // The offset limits the failure check to text written while the skies are drawn.
        int from = host.output().length();
        // Only seven of the nine registered skies are drawn; universal_arena and ship_interiors
        // are checked for registration alone.
        for (String world : List.of("future_earth", "imecka", "zeno_expo", "space", "broly_field", "tuffle", "luud")) {
            // Zero ticks and partial tick, a fresh pose stack and camera, an identity projection,
            // no fog and an empty fog-setup callback give each sky a minimal frame.
            skies.get(new ResourceLocation("dmzsparking", world)).renderSky(host.minecraft().level, 0, 0F,
                    new PoseStack(), new Camera(), new Matrix4f(), false, () -> { });
        }
        String drawn = host.output().substring(from);
        // A sky that fails is expected to say "could not be drawn" in the output, so any such text
        // fails the test.
        assertFalse(drawn.contains("could not be drawn"), drawn);
    }

    /** GeoRenderEvent.Entity.CompileRenderLayers: the player renderer gets the Majin-Cells parts and the orange ring. */
    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    void renderLayers() {
        Minecraft mc = host.minecraft();
        var context = new EntityRendererProvider.Context(mc.getEntityRenderDispatcher(), mc.font);
        DMZPlayerRenderer player = new DMZPlayerRenderer(context, new DMZPlayerModel("saiyan", "base"));
        MinecraftForge.EVENT_BUS.post(new GeoRenderEvent.Entity.CompileRenderLayers(player));
        // The layers are copied into a list so the checks run over one snapshot of them.
        List<Object> layers = new ArrayList<>(player.getRenderLayers());
        assertTrue(layers.stream().anyMatch(l -> l instanceof MajinCellsPartsLayer), layers.toString());
        assertTrue(layers.stream().anyMatch(l -> l instanceof OrangeRingLayer), layers.toString());
        // Mistake: the first-person renderer gets neither.
        DMZPOVPlayerRenderer pov = new DMZPOVPlayerRenderer(context, new DMZPlayerModel("saiyan", "base"));
        MinecraftForge.EVENT_BUS.post(new GeoRenderEvent.Entity.CompileRenderLayers(pov));
        // The first-person renderer must end with no layers at all, so any added layer, not only
        // these two, fails.
        assertTrue(pov.getRenderLayers().isEmpty(), pov.getRenderLayers().toString());
    }
}
