package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.galaxy.ClassificationWorld;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Encounter places, saga scene figures, ambient starts, scene helpers and the places searched per
 *  player, run through the events and ticks the game drives them with. */
class StoryScenePacksJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
        // The started step the self test's stop skips at this tree's start: the world lists its characters.
        ClassificationWorld.onStarted(new ServerStartedEvent(host.server()));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(host.player()));
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    /** A figure cast under {@code key}, two blocks beside Dev, right-clicked by him (the host's line); answers what he was told. */
    private static String click(String key) {
        var dev = host.player();
        Mob figure = EntityType.f_147034_.m_20615_(dev.m_284548_());
        figure.getPersistentData().m_128359_("dmzsparking.classicCast", key);
        figure.m_6034_(dev.m_20185_() + 2, dev.m_20186_(), dev.m_20189_());
        dev.m_284548_().m_7967_(figure);
        String told = host.run("interact glow_squid");
        figure.m_146870_();
        return told;
    }

    /** Encounters.onInteract: a figure waiting at a fight's place starts only its owner's fight. */
    @Test
    void encounterFigureAnswersOnlyItsOwner() {
        String told = click(UUID.randomUUID() + Encounters.KEY + "classic_saga:13");
        assertTrue(told.contains("He is waiting for somebody else's fight."), told);
        told = click(host.player().m_20149_() + Encounters.KEY + "classic_saga:13");
        // his own: the start is asked for, and DragonMineZ' patrol quest waits for its scene to be told first
        assertTrue(told.contains("[to Dev action bar] Not yet - the scene is still going on."), told);
    }

    /** FriezaScenes.onForceClick: a Ginyu Force figure is clicked. */
    @Test
    void ginyuForceFigureAnswersOnlyItsOwner() {
        String told = click(UUID.randomUUID() + ":frieza.force.recoome");
        assertTrue(told.contains("They are waiting for somebody else's fight."), told);
        told = click(host.player().m_20149_() + ":frieza.meet");
        assertFalse(told.contains("somebody else's fight"), told);
        // a figure of no scene is left to its own interaction, which says nothing
        told = click(host.player().m_20149_() + ":frieza.other");
        assertFalse(told.contains("[to Dev"), told);
    }

    /** Ambient starts (controller step): a hidden spot is searched, then DragonMineZ is asked to start the quest. */
    @Test
    void ambientStartSearchesThenAsksDragonMineZ() {
        var dev = host.player();
        StoryEvent wild = StoryEvents.byId("wilderness_training");
        assertTrue(wild.ambient(), "wilderness_training is not ambient");
        StoryStatus.Status first = Ambient.request(dev, wild, "saiyan_saga:3", false);
        assertEquals(StoryStatus.Reason.AMBIENT_SEARCHING, first.reason());
        int from = host.output().length();
        host.run("tick 40");
        String log = host.output().substring(from);
        // the stand-in's flat world offers no natural ground out of view: no spot, the player is held off
        assertTrue(log.contains("[Story] no spot in the wild for saiyan_saga:3 near Dev"), log);
        StoryStatus.Status again = Ambient.request(dev, wild, "saiyan_saga:3", false);
        assertEquals(StoryStatus.Reason.BACKING_OFF, again.reason(), "asked again without the hold:\n" + log);
    }

    /** SceneMusic: private music to the audience, stopped once the scene is over. */
    @Test
    void sceneMusicPlaysToTheAudienceAndStops() {
        var dev = host.player();
        var sent = dev.f_8906_.sent();
        int before = sent.size();
        long now = dev.m_284548_().m_46467_();
        SceneMusic.play(dev.m_284548_(), dev.m_20182_(), dev, SoundEvents.f_11671_, now + 20);
        assertTrue(sent.subList(before, sent.size()).stream().anyMatch(p -> p instanceof ClientboundSoundEntityPacket),
                "no music was sent to the scene's owner");
        host.run("tick 40");
        assertTrue(sent.subList(before, sent.size()).stream().anyMatch(p -> p instanceof ClientboundStopSoundPacket),
                "the music outlived its scene");
        // a player far from the scene is no audience
        int far = sent.size();
        SceneMusic.play(dev.m_284548_(), dev.m_20182_().m_82520_(500, 0, 0), null, SoundEvents.f_11671_, now + 400);
        assertEquals(far, sent.size(), "music went to a player out of hearing");
    }

    /** ScenePlaces: one scene per place; a logout frees his places. */
    @Test
    void onePlaceOneScene() {
        var dev = host.player();
        host.run("join Ghost");
        ServerPlayer ghost = host.player("Ghost");
        UUID other = ghost.m_20148_();
        String place = ScenePlaces.place("test.scene", dev.m_9236_().m_46472_(), new BlockPos(10, 64, 10));
        long now = dev.m_284548_().m_46467_();
        assertTrue(ScenePlaces.take(place, other, "test.scene", now));
        assertFalse(ScenePlaces.take(place, dev.m_20148_(), "test.scene", now), "two scenes at one place");
        assertTrue(ScenePlaces.heldByOther(place, dev.m_20148_(), now));
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(ghost));
        assertFalse(ScenePlaces.heldByOther(place, dev.m_20148_(), now + 1), "the place stayed held after its holder left");
        assertTrue(ScenePlaces.take(place, dev.m_20148_(), "test.scene", now + 1));
        assertTrue(ScenePlaces.heldByOther(place, other, now + ScenePlaces.LAPSE));
        assertFalse(ScenePlaces.heldByOther(place, other, now + ScenePlaces.LAPSE + 2), "a lapsed hold kept the place");
        ScenePlaces.release(place, dev.m_20148_());
    }

    /** ClassicScenes.Opening.over, as the controller's step runs it every 100 ticks once the story is past the opening:
     *  the opening's figure walks off and is gone. */
    @Test
    void openingFigureGoesOnceTheStoryIsPastIt() {
        var dev = host.player();
        var level = dev.m_284548_();
        String key = ClassicScenes.Opening.key(dev, "bulma");
        assertNotNull(ClassicScenes.spawnFigure(level, ClassicScenes.Opening.TYPES.get("bulma"),
                dev.m_20182_().m_82520_(3, 0, 0), dev.m_20182_(), -1, key, false));
        for (int i = 0; i < 3; i++) {
            ClassicScenes.Opening.over(dev);
            host.run("tick 100");
        }
        assertNull(ClassicScenes.figure(level, key), "the opening's figure never got away");
    }

    /** ClassicSites: Goku's riverside searched around a landing; a world without a river has none this pass. */
    @Test
    void riversideSearchInADryWorld() {
        var level = host.player().m_284548_();
        BlockPos landing = host.player().m_20183_();
        int from = host.output().length();
        boolean found = false;
        for (int i = 0; i < 2000 && !found && !ClassicSites.resting(); i++) found = ClassicSites.searchEntry(level, landing);
        String log = host.output().substring(from);
        assertFalse(found, log);
        assertTrue(ClassicSites.resting(), "the search did not settle:\n" + log);
        assertNull(ClassicSites.of(host.server()).entry());
        assertTrue(log.contains("[Story] Classic: no riverside near"), log);
        assertFalse(ClassicSites.searchEntry(level, landing), "a resting search ran again at once");
    }
}
