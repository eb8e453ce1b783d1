/*
 * Checks three divine features through one shared ExampleHost: the Beerus planet unlock, the
 * god-ki skill offering table and the operator command that releases forced chunks. complete posts
 * DragonMineZ' QuestCompletedEvent for Dev straight onto the Forge event bus, runs one tick and
 * returns only the output written since. That way each check sees just the messages its own quest
 * caused. The tests share one player, so the unlock test assumes Dev starts without the tag.
 */
package com.nornelio.dmzsparking.divine;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import net.minecraft.client.Minecraft;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Divine jobs: Beerus' planet unlocks with the Beerus saga's tenth quest, and the tag
 *  is mirrored to the client. */
class DivineJobsTest {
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

    /**
     * Records the output length before posting. The returned substring then holds only what the
     * event and one tick printed. The quest id joins saga and number, for example
     * "dmzsparking_s1_beerus:10".
     */
    private static String complete(String saga, int quest) {
        int from = host.output().length();
        var dev = host.player();
        Saga of = QuestRegistry.getSaga(saga);
        MinecraftForge.EVENT_BUS.post(new DMZEvent.QuestCompletedEvent(dev, saga + ":" + quest,
                of.getQuest(quest), of, null));
        // One tick lets handlers that act on the next server tick run and print.
        host.run("tick 1");
        return host.output().substring(from);
    }

    @Test
    void godKiMastersOfferTheirSkillsEverySecond() {
        // The live map from DragonMineZ' skills config is edited in place, so the changes below
        // are seen by the code under test.
        var table = com.dragonminez.common.config.ConfigManager.getSkillsConfig().getSkillOfferings();
        // An operator's own list for Whis, with a repeat; Beerus' entry taken away.
        table.put("whis", new java.util.ArrayList<>(java.util.List.of("fly", "my_skill", "fly")));
        table.remove("beerus");
        // 21 ticks cover at least one full second of 20 ticks, so the periodic pass runs once.
        host.run("tick 21");
        // Compares the list with its order-keeping de-duplicated copy. ["fly", "my_skill", "fly"]
        // passes only if the second "fly" was dropped.
        assertTrue(table.get("whis").equals(java.util.List.copyOf(new java.util.LinkedHashSet<>(table.get("whis")))), "a repeat stayed: " + table.get("whis"));
        // my_skill stays at index 1, so the operator's order is kept while ultrainstinct is added.
        assertTrue(table.get("whis").get(1).equals("my_skill") && table.get("whis").contains("ultrainstinct"), "" + table.get("whis"));
        // Beerus' removed entry must come back holding godforms, and Gohan's must hold beastforms.
        assertTrue(table.get("beerus").contains("godforms") && table.get("gohan").contains("beastforms"), "" + table);
    }

    @Test
    void beerusPlanetUnlocksOnTheTenthQuestAndReachesTheClient() {
        var dev = host.player();
        // Quest 9 of the right saga and quest 10 of another saga must both leave the tag unset.
        complete("dmzsparking_s1_beerus", 9);
        complete("frieza_saga", 10);
        assertFalse(dev.m_19880_().contains(DestroyerPlanetUnlock.TAG), "unlocked by another quest");
        String told = complete("dmzsparking_s1_beerus", 10);
        assertTrue(dev.m_19880_().contains(DestroyerPlanetUnlock.TAG), "not unlocked");
        assertTrue(told.contains("[to Dev]"), told);
        // The client player in the same process must carry the tag too.
        assertTrue(Minecraft.m_91087_().f_91074_.m_19880_().contains(DestroyerPlanetUnlock.TAG), "the client player lacks the tag");
        // A repeat of quest 10 must print no new message to Dev.
        int from = host.output().length();
        complete("dmzsparking_s1_beerus", 10);
        assertFalse(host.output().substring(from).contains("[to Dev]"), "told twice");
    }

    /** /dmzsparking planet unforce, under the planet literal, for operators: the old build chain's forced chunks go, others stay. */
    @Test
    void planetUnforceReleasesTheOldChainsChunks() {
        // The dmzsparking:beerus_planet level, where the chunks are forced.
        var planet = host.server().m_129880_(net.minecraft.resources.ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_,
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("dmzsparking", "beerus_planet")));
        // Chunk (1, -2) lies in the chain's area and (5000, 0) far outside it. The reply below
        // counts just one chunk.
        planet.m_8602_(1, -2, true);
        planet.m_8602_(5000, 0, true);
        // An operator's branch: a player is refused.
        assertTrue(host.run("/dmzsparking planet unforce").contains("[to Dev] Incorrect argument"), "a player reached unforce");
        host.run("op");
        String told = host.run("/dmzsparking planet unforce");
        assertTrue(told.contains("[to Dev] 1 force-loaded chunks released in the old chain's area (1 were there; the chain left no scoreboard evidence)."), told);
        // The chunk at 5000, 0 must still be forced after the release.
        assertTrue(planet.m_8902_().contains(net.minecraft.world.level.ChunkPos.m_45589_(5000, 0)), "a chunk outside the chain's area was released");
    }
}
