package com.nornelio.dmzsparking.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.nornelio.dmzsparking.client.space.SpaceTextures;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.form.DestroyerCareerNet;
import com.nornelio.dmzsparking.form.DivineTrainingNet;
import com.nornelio.dmzsparking.galaxy.GalaxyState;
import com.nornelio.dmzsparking.travel.TravelPod;
import com.nornelio.dmzsparking.warp.AngelWarp;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Camera;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.javafmlmod.ModLoader;
import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the HUD echoes of the server's trainings, Namek's decay and Whis' warp; the Ultra Ego meter. */
class EchoJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    /** Draws the RenderGuiEvent.Post listeners once (as the game does each frame) and returns their text. */
    static String gui() {
        var mc = host.minecraft();
        int from = host.output().length();
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(mc.getWindow(),
                new GuiGraphics(mc, mc.renderBuffers().bufferSource()), 0F));
        return host.output().substring(from);
    }

    /** DivineTrainingNet / DestroyerCareerNet states of a running exercise (window closed) -> their HUD lines. */
    @Test
    void trainingHudLines() {
        var dev = host.player();
        host.run("esc");
        DivineTrainingNet.send(dev, new DivineTrainingNet.State(false, -1, UUID.randomUUID(), true, false, false,
                0, 4, 2, 10, 3, 1, Component.m_237119_(), Component.m_237119_(), Component.m_237119_(),
                false, List.of(), Component.m_237119_()));
        host.run("tick 1");
        String divine = gui();
        assertTrue(divine.contains(": Performance: 2, 10, 3, 15, 1"), divine);
        DestroyerCareerNet.send(dev, new DestroyerCareerNet.State(false, -1, UUID.randomUUID(), 0, 0, false,
                2, Component.m_237119_(), false, List.of(), Component.m_237113_("Hold the ki ball: 3 / 5"), 0));
        host.run("tick 1");
        String career = gui();
        assertTrue(career.contains(": Training") && career.contains(": Hold the ki ball: 3 / 5"), career);
        assertFalse(career.contains("Performance"), "Beerus' line did not replace Whis' one:\n" + career);
        // Mistake: no fresh state arrives (a lost update) - the line goes after its window.
        host.run("tick 100");
        assertFalse(gui().contains("Hold the ki ball"));
    }

    /** NamekDecay on the server tick (finale in his story, on Namek) -> NamekDecay.Signal -> NamekDecayView's HUD. */
    @Test
    void namekDecayHud() {
        var dev = host.player();
        CompoundTag fate = new CompoundTag();
        fate.m_128359_("zustand", "finale");
        fate.m_128405_("zerfallSekunden", 100);
        CompoundTag all = GalaxyState.of(host.server()).data().m_128469_("namekSchicksal");
        all.m_128365_(dev.m_20148_().toString(), fate);
        GalaxyState.of(host.server()).data().m_128365_("namekSchicksal", all);
        var namek = host.server().m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                new ResourceLocation("dragonminez", "namek")));
        assertNotNull(namek);
        dev.m_8999_(namek, 0.5, 70, 0.5, 0f, 0f);
        host.run("tick 40");
        host.run("esc");
        String hud = gui();
        assertTrue(hud.contains(": Namek is breaking apart (stage 2)"), hud);
        // Mistake: another world - the decay is not shown there.
        dev.m_8999_(host.server().m_129783_(), 0.5, 70, 0.5, 0f, 0f);
        host.run("tick 40");
        host.run("esc");
        assertFalse(gui().contains("Namek"));
    }

    /** UltraEgoFuel (Ultra Ego Sign worn, hit by a mob) -> UltraEgoFuel.Shown -> the meter's rod fills. */
    @Test
    void ultraEgoMeter() throws Exception {
        var dev = host.player();
        var data = StatsProvider.get(StatsCapability.INSTANCE, dev).orElse(null);
        data.getSkills().setSkillLevel("ultraego", 1);
        data.getCharacter().setActiveStackForm("ultraego", "sign");
        StatsProvider.deliverToClient(dev);
        Mob mob = (Mob) EntityType.f_147034_.m_20615_(host.server().m_129783_());
        dev.m_6469_(new DamageSource(DamageTypes.f_268566_, mob), 4f);
        host.run("tick 20");
        Map<ResourceLocation, IGuiOverlay> layers = new HashMap<>();
        List<ResourceLocation> order = new ArrayList<>(List.of(VanillaGuiOverlay.HOTBAR.id()));
        ModLoader.postEvent(new RegisterGuiOverlaysEvent(layers, order));
        IGuiOverlay meter = layers.get(new ResourceLocation("dmzsparking", "ultra_ego_meter"));
        var mc = host.minecraft();
        for (int i = 0; i < 30; i++) meter.render(new ForgeGui(mc), new GuiGraphics(mc, mc.renderBuffers().bufferSource()), 0F, 854, 480);
        var field = UltraEgoHud.class.getDeclaredField("bar");
        field.setAccessible(true);
        var bar = (com.dragonminez.client.gui.hud.HudBar) field.get(null);
        float full = bar.fill();
        assertEquals(0.2F, full, 0.02F, "a 4-damage hit fills a fifth of the rod");
        data.getCharacter().setActiveStackForm("", "");
        StatsProvider.deliverToClient(dev);
        host.run("tick 20");
        // Mistake: the form is taken off - the server sends level 0 and the rod drains.
        for (int i = 0; i < 30; i++) meter.render(new ForgeGui(mc), new GuiGraphics(mc, mc.renderBuffers().bufferSource()), 0F, 854, 480);
        assertTrue(bar.fill() < full / 10, "the rod did not drain: " + bar.fill());
    }

    /** AngelWarp.storyLift (Whis takes him along) -> AngelWarpFx pictures -> AngelWarpView: camera and hold. */
    @Test
    void angelWarp() {
        var dev = host.player();
        Mob whis = (Mob) EntityType.f_147034_.m_20615_(host.server().m_129783_());
        whis.m_6034_(dev.m_20185_() + 1, dev.m_20186_(), dev.m_20189_());
        host.server().m_129783_().m_7967_(whis);
        int from = host.output().length();
        assertTrue(AngelWarp.storyLift(dev, whis, "palast", "Palace"));
        host.run("tick 1");
        assertTrue(host.output().substring(from).contains("[to Dev] Takes you: Whis, Palace"), host.output().substring(from));
        assertTrue(AngelWarpView.ferrying(whis.m_19879_()), "the client does not see Whis ferrying");
        host.run("tick 120");
        assertFalse(AngelWarpView.ferrying(whis.m_19879_()), "the picture outlived the trip");
        host.run("esc");
        // Mistake: asking for a trip where nobody offers one.
        from = host.output().length();
        assertFalse(AngelWarp.ask(dev, "erde"));
        assertTrue(host.output().substring(from).contains("Nobody here can take you there"), host.output().substring(from));
    }

    /**
     * RenderLevelStageEvent AFTER_ENTITIES -> ShipWindowView.onRender -> SpaceScenery around a rising pod. Called as the bus would;
     * posting on the bus also reaches SilhouetteAura, whose GL reads need a real GL context.
     */
    @Test
    void spaceScenery() throws Exception {
        var own = ShipWindowView.class.getDeclaredMethod("own");
        own.setAccessible(true);
        var builderField = MultiBufferSource.BufferSource.class.getDeclaredField("builder");
        builderField.setAccessible(true);
        BufferBuilder builder = (BufferBuilder) builderField.get(own.invoke(null));
        java.util.function.IntSupplier frame = () -> {
            builder.discard();
            ShipWindowView.onRender(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_ENTITIES,
                    null, new PoseStack(), new Matrix4f(), 0, 0F, new Camera(), null));
            return builder.vertexCount();
        };
        // Mistake: on foot in the overworld there is no scenery.
        assertEquals(0, frame.getAsInt());
        // Riding a pod on its way up (100 ticks into the ascent): space fades in around it.
        var mc = host.minecraft();
        // Dev boards the pod on the server; the game's tracking brings it and its rider to the client.
        var dev = host.player();
        TravelPod pod = new TravelPod(SparkingEntities.TRAVEL_POD.get(), dev.m_284548_());
        pod.m_146884_(dev.m_20182_());
        pod.fly(TravelPod.Flight.ASCENT, 64, mc.level.m_46467_() - 100);
        dev.m_284548_().m_7967_(pod);
        dev.m_7998_(pod, true);
        host.run("tick 1");
        // The planet textures are baked off the main thread; the scenery waits for them.
        for (int i = 0; i < 600 && !SpaceTextures.ready(); i++) Thread.sleep(100);
        int drawn = frame.getAsInt();
        dev.m_8127_();
        host.run("tick 1");
        assertTrue(drawn > 0, "nothing drawn around the rising pod");
    }
}
