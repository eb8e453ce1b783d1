package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.client.MeteorSky;
import com.nornelio.dmzsparking.client.StoryTrackerHud;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.galaxy.GalaxyState;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Server to client story results: the server-side sender the mod calls sends through the mod's
 * channel, the host delivers it, and the client state the HUD draws from is read back.
 */
class StoryClientJobsTest {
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

    /** StoryTracker.end -> TrackerTargetS2CPacket (id 25) -> StoryTrackerHud.apply. */
    @Test
    void trackerTarget() {
        host.run("/dmzsparking tracker on");
        String shown = send(() -> pass(new Vec3(120, 70, -340), "Kame House", "Master Roshi"));
        assertTrue(shown.contains("[Story] tracker on this client: Master Roshi - Kame House in minecraft:overworld"), shown);
        var target = StoryTrackerHud.current();
        assertEquals(-340.0, target.z());
        send(() -> pass(new Vec3(-50, 64, 900), "Capsule Corp", "Bulma"));
        assertEquals("Bulma", StoryTrackerHud.current().name().getString());
        // Mistake: the player switched the tracker off - the next pass sends nothing to show.
        assertTrue(host.run("/dmzsparking tracker off").contains("Story tracker off"));
        String off = send(() -> pass(new Vec3(1, 2, 3), "Lookout", "Kami"));
        assertNull(StoryTrackerHud.current(), off);
        host.run("/dmzsparking tracker on");
    }

    /** QuestMark.update -> QuestMarkS2CPacket (id 29) -> QuestMarkRenderer.apply. */
    @Test
    void questMark() {
        UUID goku = UUID.randomUUID();
        UUID krillin = UUID.randomUUID();
        String first = send(() -> { QuestMark.guide(host.player(), true, goku); QuestMark.update(host.player()); });
        assertTrue(first.contains("[Story] quest mark on this client: over entity " + goku), first);
        String second = send(() -> QuestMark.guide(host.player(), true, krillin));
        assertTrue(second.contains("quest mark on this client: over entity " + krillin), second);
        // Mistake: the guide lets go and nobody is due - the mark comes off the client.
        String none = send(() -> { QuestMark.guide(host.player(), false, null); QuestMark.update(host.player()); });
        assertTrue(none.contains("[Story] quest mark on this client: none"), none);
    }

    /** OfferNet.announce -> OfferNet.Packet -> StoryTrackerHud.offer. */
    @Test
    void encounterCard() throws Exception {
        var dev = host.player();
        send(() -> OfferNet.announce(dev, dev, "Raditz", 1200));
        StoryTrackerHud.Offer card = offer();
        assertEquals("Raditz", card.name());
        assertEquals(dev.m_19879_(), card.entity());
        assertEquals(1200, card.recommended());
        // Mistake: a second card within the cooldown is not sent - the first stays.
        send(() -> OfferNet.announce(dev, dev, "Nappa", 4000));
        assertEquals("Raditz", offer().name());
        host.run("tick 20");
        send(() -> OfferNet.announce(dev, dev, "Nappa", 4000));
        assertEquals("Nappa", offer().name());
        send(() -> OfferNet.clear(dev));
        assertNull(offer(), "clear left the card open");
    }

    /** Arrival.tick (tellSky) and Arrival.land (gone) -> MeteorS2CPacket (id 24) -> MeteorSky.apply. */
    @Test
    void meteorInTheSky() throws Exception {
        var server = host.server();
        var data = GalaxyState.of(server).data();
        long now = server.m_129783_().m_46467_();
        BlockPos centre = host.player().m_20183_().m_7918_(200, 0, 0);
        Stage stage = Stage.crash("raditz_arrives", new ResourceLocation("minecraft", "overworld"), centre, 48, 128, null);
        assertTrue(GalaxyState.planStage(data, "raditz_arrives", stage.save())
                && GalaxyState.verifyStage(data, "raditz_arrives", stage.save())
                && GalaxyState.incomingStage(data, "raditz_arrives", now + 600, 600, 0, 300, 0));
        String sky = host.run("tick 2");
        assertTrue(sky.contains("[Story] meteor on the sky for raditz_arrives"), sky);
        assertTrue(meteors().containsKey("raditz_arrives"), "the client has no meteor");
        // Mistake: the stage landed (as Stages does it: land, then build) - the gone packet drops the meteor.
        send(() -> {
            Arrival.land(server.m_129783_(), "raditz_arrives");
            GalaxyState.buildStage(data, "raditz_arrives", now + 600, null);
        });
        assertTrue(meteors().isEmpty(), "a gone meteor is still on the sky: " + meteors().keySet());
    }

    private static void pass(Vec3 at, String place, String name) {
        var dev = host.player();
        StoryTracker.begin(dev);
        StoryTracker.aimPlace(dev, new StoryTracker.Target(new ResourceLocation("minecraft", "overworld"), at,
                Component.m_237113_(place), Component.m_237113_(name), 0));
        StoryTracker.end(dev, null);
    }

    private static StoryTrackerHud.Offer offer() throws Exception {
        var field = StoryTrackerHud.class.getDeclaredField("offer");
        field.setAccessible(true);
        return (StoryTrackerHud.Offer) field.get(null);
    }

    private static Map<?, ?> meteors() throws Exception {
        var field = MeteorSky.class.getDeclaredField("METEORS");
        field.setAccessible(true);
        return (Map<?, ?>) field.get(null);
    }

    /** Sends, runs a tick so the client applies it, and returns everything printed meanwhile. */
    private static String send(Runnable sender) {
        int from = host.output().length();
        sender.run();
        host.run("tick 1");
        return host.output().substring(from);
    }
}
