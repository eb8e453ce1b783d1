/*
 * Boots one ExampleHost in a temporary directory for the whole class and checks what the
 * server-start installers leave under world/dragonminez: saga and sidequest files, prologue quests
 * that keep an operator's edit, an NPC placements file left untouched, Shin set beside Old Kai,
 * and training-point rewards scaled by QuestReward.MULTIPLIER. All tests share the host, its world
 * and its output, which only grows. Boot-time lines therefore stay readable from any test, and
 * later tests see the files and player state that earlier ones left. The one test that ops the
 * player and travels takes both back before it ends.
 */
package com.nornelio.dmzsparking.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.rewards.TPSReward;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.dragonminez.server.world.structure.helper.StructureLocator;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.registries.Registries;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server-start installers and the quest reward scaling, through the host. */
class QuestInstallJobsTest {
    /**
     * JUnit fills this static directory once before boot and deletes it after the class, so the
     * host's world lives under dir/world for every test.
     */
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
    }

    @AfterAll
    static void shutDown() {
        // The null check covers a start that threw, since @AfterAll still runs then.
        if (host != null) host.stop();
    }

    private static Path dmz() {
        // Root of the world data the installers write; every path the tests check resolves from
        // it.
        return dir.resolve("world/dragonminez");
    }

    @Test
    void ownSagasAndSidequestsLandInTheWorld() throws Exception {
        // Read without ticking: the saga and sidequest lines must already be in the output the
        // host gathered while starting.
        String boot = host.output();
        assertTrue(boot.contains("[Quest] Saga dball_saga created."), boot);
        // (?s) lets the dot cross newlines, so matches() over the whole output works as a search
        // for one such line with any count of digits.
        assertTrue(boot.matches("(?s).*\\[Quest] \\d+ own sidequests inserted\\..*"), boot);
        assertTrue(Files.isRegularFile(dmz().resolve("sagas/dball_saga.json")), "no saga file in the world");
        assertTrue(Files.isRegularFile(dmz().resolve("quests/saga_dball/01_quest_1.json")), "no dball quest");
        // the Super sagas go in once, under our ids: no saga file is looked for under an old one
        assertFalse(boot.matches("(?s).*\\[Quest] \\S+ is not in the jar.*"), boot);
        // No unprefixed saga_top folder may exist beside the prefixed one checked below.
        assertFalse(Files.exists(dmz().resolve("quests/saga_top")), "the Tournament of Power went in under its old id too");
        // Files.list opens a directory stream that the try block closes; more than one entry is
        // required, so an empty or single-quest folder fails.
        try (var files = Files.list(dmz().resolve("quests/dmzsparking_saga_top"))) {
            assertTrue(files.count() > 1, "dmzsparking_saga_top got fewer than two quests");
        }
        assertTrue(Files.isRegularFile(dmz().resolve("sidequests/training/the_fusion_drill.json")));
    }

    @Test
    void sagaSideQuestsStandOnceUnderTheNewerInstallersNames() throws Exception {
        // Forty ticks let the later installers run, and their log lines join the same output.
        host.run("tick 40");
        String out = host.output();
        assertTrue(out.contains("installing our extensions now"), out);
        // Both markers must sit on one line to match, so any quest reported as from an earlier
        // build fails the test.
        assertFalse(out.lines().anyMatch(l -> l.contains("[Quest]") && l.contains("from an earlier build")), out);
        assertTrue(out.contains("0 earlier installations kept"), out);
        // a Saiyan side quest as SagaSideQuests places it, a Super saga's as SuperSagas moves it
        for (String id : new String[] {"nappa_alone", "bog_a_party_worth_attending"}) {
            // Walks the whole sidequests tree and keeps every file name ending in the id plus
            // .json; only the prefixed name may remain, so an unprefixed copy or a second copy in
            // another folder makes the list longer. For nappa_alone the only accepted list is
            // [dmzsparking_nappa_alone.json].
            try (var files = Files.walk(dmz().resolve("sidequests"))) {
                assertEquals(java.util.List.of("dmzsparking_" + id + ".json"), files.map(f -> f.getFileName().toString())
                        .filter(n -> n.endsWith(id + ".json")).toList());
            }
        }
    }

    @Test
    void prologueQuestsAreWrittenAndAnEditIsKept() throws Exception {
        String boot = host.output();
        Path elder = dmz().resolve("sidequests/story/dmzsparking_namek_prologue_elder.json");
        // Both prologue files must be reported WRITTEN during boot.
        assertTrue(boot.contains("sidequests/story/dmzsparking_namek_prologue_elder.json: WRITTEN"), boot);
        assertTrue(boot.contains("sidequests/story/dmzsparking_vegeta_prologue_spar.json: WRITTEN"), boot);
        assertTrue(Files.isRegularFile(elder));
        // an operator's edit survives the next start
        Files.writeString(elder, "{\"id\": \"namek_prologue_elder\", \"title\": \"mine\"}\n");
        // The tick's output is kept only for the failure message; calling onServerAboutToStart
        // directly with a new event on the running server acts as the next start without
        // restarting the host.
        String again = host.run("tick 1");
        SafeQuestInstaller.onServerAboutToStart(new ServerAboutToStartEvent(host.server()));
        String out = host.output();
        // The edited file must report KEPT_OPERATOR_EDIT while an untouched one reports UNCHANGED,
        // and the operator's title must still be on disk.
        assertTrue(out.contains("dmzsparking_namek_prologue_elder.json: KEPT_OPERATOR_EDIT"), again + out);
        assertTrue(out.contains("dmzsparking_namek_prologue_ki.json: UNCHANGED"), out);
        assertTrue(Files.readString(elder).contains("\"mine\""));
    }

    @Test
    void npcPlacementsLeaveForeignEntriesAlone() throws Exception {
        // The jar's only NPC hangs on an entity, so nothing goes into the flat file; a broken
        // foreign file stays as it is.
        Path placements = dmz().resolve("npcs/placements.json");
        // The npcs folder may not exist yet, so it is created before the foreign file is written.
        Files.createDirectories(placements.getParent());
        String foreign = "{\"schema\": 1, \"placements\": [{\"id\": \"other_addon_npc\", \"x\": 1}]}";
        Files.writeString(placements, foreign);
        NpcInstaller.deploy(new ServerStartedEvent(host.server()));
        // Compared character for character, so any rewrite, even a reformat, fails.
        assertEquals(foreign, Files.readString(placements));
        // No record of written placements may appear under world/dmzsparking either.
        assertFalse(Files.exists(dir.resolve("world/dmzsparking/npcs_written.json")));
    }

    /** The jar's Shin hangs on Old Kai: he comes once DragonMineZ has set Old Kai down at his pillar on the
     *  Sacred World of the Kais, where an operator goes by travel and /tp to the structure the locator gives. */
    @Test
    void shinStandsBesideOldKai() {
        // Op is needed for travel and /tp; it is taken back at the end together with the return to
        // earth, so later tests on the shared host start from earth without op.
        host.run("op");
        host.run("/dmzsparking travel sacred_kai_planet");
        host.run("tick 40");
        var level = host.player().m_284548_();
        // Locates the pillar, then searches the chunk of that position for a structure start equal
        // to the registry entry for OLDKAI_PILLAR and takes the first match's box; get(0) throws
        // when none lies in that chunk.
        var at = StructureLocator.locateStructure(level, DMZStructures.OLDKAI_PILLAR, null);
        var pillar = level.m_215010_().m_220477_(new net.minecraft.world.level.ChunkPos(at),
                s -> s == level.m_9598_().m_175515_(Registries.f_256944_).m_6246_(DMZStructures.OLDKAI_PILLAR)).get(0).m_73601_();
        // Lands at offsets of 2.5, 6 and 4.5 from three values read from the box, close enough
        // that Shin, once placed, is within interact reach.
        host.run("/tp " + (pillar.m_162395_() + 2.5) + " " + (pillar.m_162396_() + 6) + " " + (pillar.m_162398_() + 4.5));
        // 150 ticks give the NPC code time to place Shin, and its log line is looked for only in
        // that window's output.
        String placed = host.run("tick 150");
        assertTrue(placed.contains("[NPC] dmzsparking_shin placed next to dragonminez:master_oldkai"), placed);
        assertTrue(host.run("interact quest_npc").contains("Dev right-clicks entity.dragonminez.quest_npc"), "Shin does not stand within reach");
        host.run("/dmzsparking travel earth");
        host.run("deop");
    }

    @Test
    void unsharedQuestTpIsScaledSharedIsNot() {
        var player = host.player();
        // The player's stats hold both the training points and the quest data the test reads.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // A one-off side quest with a single TPSReward of 5, registered in the global registry
        // under an id no other test uses.
        Quest quest = new Quest("jobe_tp_test", "TP test");
        TPSReward reward = new TPSReward(5);
        quest.getRewards().add(reward);
        QuestRegistry.registerSideQuest(quest);
        // Exact double before the quest, so the gain is measured as a difference.
        double before = data.getResources().getTrainingPointsExact();
        // startQuest must answer null before completion is attempted.
        assertNull(QuestService.startQuest(player, "jobe_tp_test"));
        QuestService.completeQuest(player, "jobe_tp_test");
        PlayerQuestData q = data.getPlayerQuestData();
        assertTrue(q.isQuestCompleted("jobe_tp_test"));
        // Rebuilds the amount DragonMineZ gives: the reward scaled by the player's multiplier for
        // this quest's difficulty.
        int raw = reward.scaledAmount(q.rewardMultiplierFor(reward, q.getQuestDifficulty("jobe_tp_test")));
        // Then scaled by MULTIPLIER, rounded and floored at 1; if raw were 5 and the multiplier
        // 0.05, 0.25 would round to 0 and become 1.
        long expected = Math.max(1L, Math.round(raw * com.nornelio.dmzsparking.quest.QuestReward.MULTIPLIER));
        // The measured gain is rounded too, since training points are held as a double.
        assertEquals(expected, Math.round(data.getResources().getTrainingPointsExact() - before),
                "raw " + raw + " was not scaled by " + com.nornelio.dmzsparking.quest.QuestReward.MULTIPLIER);
        // a gain shared with the party stays as DragonMineZ gave it
        var shared = new DMZEvent.TPGainEvent(player, 5, true);
        // Posted straight on the Forge bus with the shared flag set; the gain must come back
        // unchanged at 5.
        MinecraftForge.EVENT_BUS.post(shared);
        assertEquals(5, shared.getTpGain());
    }
}
