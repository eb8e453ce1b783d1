package com.nornelio.dmzsparking.story;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The start of a new world's player (the host's option): Dev makes his character while the world watches,
 *  the story takes him over and asks his start on a card he answers with clicks, then the difficulty; the first scene follows. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoryNewCharacterStartTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        System.setProperty(ExampleHost.NEW_CHARACTER, "");
        // A test world: its operator's test start takes Dev on to a later fight.
        System.setProperty("dmzsparking.world", "TestStart");
        try {
            host = ExampleHost.start(dir);
        } finally {
            System.clearProperty("dmzsparking.world");
        }
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    @Test
    @Order(1)
    void aNewCharacterIsTakenOverAndAnswersHisStart() {
        assertTrue(host.output().contains("[host] Dev has no character yet"), host.output());
        String made = host.run("tick 120");
        assertTrue(made.contains("[host] Dev made a character in DragonMineZ's creation screen: saiyan."), made);
        assertTrue(made.contains("[Classification] Dev: generation 1 is NEW (CREATED_WHILE_WATCHED)"), made);
        assertTrue(made.contains("[Prologue] Dev (saiyan) is new - asked his start"), made);
        assertTrue(made.contains("Screen open: com.nornelio.dmzsparking.client.StartChoiceScreen"), made);
        String status = host.run("/dmzsparking story status");
        assertTrue(status.contains("[to Dev] Dev: The prologue comes first."), status);
        // The start's cards are drawn text: a click on one picks it, Confirm sends it.
        String chosen = host.run("click Regular") + host.run("click Confirm") + host.run("tick 120");
        assertTrue(chosen.contains("[Prologue] Dev (saiyan) chose the regular start"), chosen);
        assertFalse(host.run("/dmzsparking story status").contains("Not taken over"), "the story did not take Dev over");
        assertTrue(chosen.contains("[Story] Dev: Choose the story difficulty in the quest tree."), chosen);
        // The NOW page's difficulty card opens the choice; once DragonMineZ has it, the first classic scene is told.
        host.run("key key.dmzsparking.hub");
        host.run("tick 1");
        host.run("click Choose");
        host.run("tick 1");
        host.run("click difficulty.normal");
        host.run("tick 1");
        String told = host.run("click Confirm: ") + host.run("tick 400");
        assertTrue(told.contains("DragonMineZ set the story difficulty to NORMAL"), told);
        assertTrue(told.contains("[to Dev] A small boy with a tail drags a huge fish"), told);
    }

    /** The first quest is played to its end in the world: Start brings DragonMineZ' giant fish, Dev's blow kills it,
     *  the kill completes classic_saga:1 and the controller goes on to the next. */
    @Test
    @Order(2)
    void theGiantFishQuestIsPlayedToItsEnd() throws InterruptedException {
        String open = host.run("tick 300");
        assertTrue(host.output().contains("[Story] classic_saga:1 is open for Dev - the player starts it"), open);
        String started = pressStart() + host.run("tick 100");
        assertTrue(started.contains("[Story] Dev pressed START for classic_saga:1 in the menu - DragonMineZ started it."), started);
        host.run("esc");
        host.run("op");
        String killed = host.run("/damage @e[type=dragonminez:giant_fish,limit=1] 1000 minecraft:player_attack by Dev") + host.run("tick 200");
        assertTrue(killed.contains("quest enemy entity.dragonminez.giant_fish (classic_saga:1"), killed);
        assertTrue(StatsProvider.get(StatsCapability.INSTANCE, host.player("Dev")).orElse(null).getPlayerQuestData()
                .isQuestCompleted("classic_saga:1"), "DragonMineZ did not complete the quest:\n" + killed);
        assertFalse(host.run("/dmzsparking story status").contains("classic_saga:1"), "the controller stays at the first quest");
    }

    /** A master's talk: past the operator's test start the world starts Roshi's visit (classic_saga:6, a talk to roshi);
     *  at Kame House, where DragonMineZ set Roshi down, the meeting plays and Dev's right-click on him completes the quest. */
    @Test
    @Order(3)
    void aMastersTalkIsMetAtHisHome() {
        host.run("op");
        assertTrue(host.run("/dmzsparking storytest roshi Dev confirm").contains("classic_saga:6 is next."));
        host.run("tick 600");
        assertTrue(host.run("/dmzsparking story status").contains("Active objective: classic_saga:6"), host.output());
        var box = laid(com.dragonminez.server.world.structure.helper.DMZStructures.ROSHI_HOUSE);
        String met = host.run("/tp " + (box.m_162395_() + 2.5) + " " + (box.m_162400_() + 1) + " " + (box.m_162398_() + 2.5)) + host.run("tick 300");
        assertTrue(met.contains("[to Dev] Master Roshi: Hohoho!"), met);
        String talked = host.run("interact master_roshi") + host.run("tick 100");
        assertTrue(StatsProvider.get(StatsCapability.INSTANCE, host.player("Dev")).orElse(null).getPlayerQuestData()
                .isQuestCompleted("classic_saga:6"), "the talk did not complete Roshi's visit:\n" + talked);
        host.run("esc");
    }

    /** The 21st tournament: past the operator's test start Dev goes to the Budokai as the tracker and
     *  NOW tell him (DragonMineZ' locator answers where its plan laid the arena, turned as it was laid); he reaches the
     *  ring, the arrival's welcome comes, Giran waits at the ring, and START in NOW opens the announcer's ring window for
     *  the bout against him; read on (Next), its Fight! clicked starts the bout. */
    @Test
    @Order(4)
    void theBudokaiRingOpensTheWindowOfGiransBout() throws InterruptedException {
        host.run("op");
        assertTrue(host.run("/dmzsparking storytest budokai21 Dev confirm").contains("classic_saga:9 is next."));
        String arrived = asTheTrackerAndNowSay(host.output().length()) + host.run("tick 1000");
        assertTrue(arrived.contains("[to Dev] The Budokai: a stadium on the sea, flags snapping, a crowd from every corner of the world."), arrived);
        assertTrue(arrived.contains("Tor-3 dragonminez:saga_giran waits at the ring for classic_saga:9") && arrived.contains("[Story] Dev: Open - start it when you are ready."), arrived);
        String window = pressStart() + host.run("tick 40") + host.run("screen");
        assertTrue(window.contains("[Story] ring window classic_saga:9 for Dev: entity.dragonminez.saga_giran")
                && window.contains("21st World Martial Arts Tournament - next bout: you against entity.dragonminez.saga_giran!"), window);
        String pages = "";
        for (int page = 0; page < 6 && !host.run("screen").contains("1. Fight!"); page++) {
            host.run("click 1. Next");
            host.run("tick 2");
            pages += host.run("screen");
        }
        // The window's rule and DragonMineZ pages read the code's own text, not a language file's word.
        assertTrue(pages.contains("Ring out: past the bordered square")
                && pages.contains("If DragonMineZ' own World Tournament begins in this ring"), pages);
        String fight = host.run("click 1. Fight!") + host.run("tick 20");
        assertTrue(fight.contains("[Story] Dev begins classic_saga:9 in the Budokai ring (start) - its enemy stands in the ring."), fight);
        host.run("/tp 0.5 65 0.5");
    }

    /** The NOW page's Summon again (ManualStart.summonAgain): past the test start, the Red Ribbon patrol (classic_saga:13)
     *  is Dev's to start; Start tells its scene, then brings DragonMineZ' Colonel Silver, and once the operator's /kill has taken him, the page
     *  offers Summon again, whose press brings him anew. */
    @Test
    @Order(5)
    void summonAgainOnceTheEnemyIsGone() throws InterruptedException {
        host.run("op");
        assertTrue(host.run("/dmzsparking storytest red_ribbon Dev confirm").contains("classic_saga:13 is next."));
        host.run("tick 400");
        // The first press tells the patrol's scene; once it has ended, Start begins the fight.
        String told = pressStart() + host.run("tick 300");
        assertTrue(told.contains("before its scene was told - the scene plays first") && told.contains("[to Dev] Colonel Silver: "), told);
        host.run("esc");
        Thread.sleep(300); // DragonMineZ keeps its menu shut for 250 ms after one closes
        String started = pressStart() + host.run("tick 100");
        assertTrue(started.contains("[Story] Dev pressed START for classic_saga:13 in the menu - DragonMineZ started it."), started);
        String gone = host.run("/kill @e[type=dragonminez:saga_colonel_silver]") + host.run("tick 100");
        assertTrue(gone.contains("[Story] Dev: Its enemy is gone - summon it again when you are ready."), gone);
        // The page asks for a fresh snapshot every 2 seconds.
        Thread.sleep(2100);
        host.run("tick 2");
        String page = host.run("screen");
        assertTrue(page.contains("[host] Button \"Summon again\""), page);
        String again = host.run("click Summon again") + host.run("tick 100");
        assertTrue(again.contains("[Story] Dev pressed SUMMON AGAIN for classic_saga:13 in the menu - DragonMineZ summoned what was missing."), again);
        assertTrue(again.contains("[Story] Dev: Active objective: classic_saga:13"), again);
        // Dev goes up to him (the operator's /tp) and fights: his blows (attack lines) bring the colonel down, DragonMineZ
        // counts the kill and the story goes on.
        Entity colonel = null;
        for (Entity e : host.player().m_284548_().m_8583_()) if (EntityType.m_20613_(e.m_6095_()).toString().equals("dragonminez:saga_colonel_silver")) colonel = e;
        host.run("/tp " + (colonel.m_20185_() + 2) + " " + colonel.m_20186_() + " " + colonel.m_20189_());
        int from = host.output().length();
        for (int i = 0; i < 100 && colonel.m_6084_(); i++) {
            host.run("attack colonel_silver");
            host.run("tick 10");
        }
        String fight = host.output().substring(from) + host.run("tick 200");
        assertTrue(fight.contains("[Story] quest enemy entity.dragonminez.saga_colonel_silver (classic_saga:13, owner ")
                && fight.contains(" - player_attack by entity.minecraft.player."), fight);
        assertTrue(fight.contains("[to Dev] Red Ribbon Soldier: The colonel is down!"), fight);
    }

    /** A scripted ending hands the kill to DragonMineZ (QuestEvents.creditQuestKill) and that completes the quest; the
     *  Lookout DragonMineZ laid is known to its quests, so at the foot of Korin Tower Goku's arrival plays. */
    @Test
    @Order(6)
    void aScriptedEndingCompletesTheQuestAndTheTowerIsKnown() throws InterruptedException {
        host.run("esc");
        Thread.sleep(300);
        host.run("op");
        host.run("/dmzsparking storytest yajirobe Dev confirm");
        host.run("tick 600");
        for (String foe : new String[] {"saga_yajirobe", "saga_tambourine", "saga_piccolo_daimao_old"}) {
            pressStart();
            host.run("tick 300");
            host.run("esc");
            Thread.sleep(300);
            String fought = host.run("/damage @e[type=dragonminez:" + foe + ",limit=1] 190 minecraft:player_attack by Dev") + host.run("tick 500");
            if (foe.equals("saga_piccolo_daimao_old"))
                assertTrue(fought.contains("(classic_saga:40 goal 0) handed to DragonMineZ as Dev's kill - RETREATS, without a death."), fought);
        }
        assertTrue(StatsProvider.get(StatsCapability.INSTANCE, host.player("Dev")).orElse(null).getPlayerQuestData()
                .isQuestCompleted("classic_saga:40"), "the handed-over kill did not complete King Piccolo's quest");
        host.run("tick 100");
        // Dev goes to where Goku waits at the tower's foot.
        Matcher at = Pattern.compile("saga_kid_goku waits for Dev at (-?\\d+), (-?\\d+), (-?\\d+) classic_saga:41").matcher(host.run("/tp -2104 100 -360") + host.run("tick 200"));
        assertTrue(at.find(), host.output());
        String arrived = host.run("/tp " + at.group(1) + " " + (Integer.parseInt(at.group(2)) + 1) + " " + at.group(3)) + host.run("tick 200");
        assertTrue(arrived.contains("Something drops from the clouds and lands hard at the tower's foot - Goku, grinning."), arrived);
    }

    /** The Cell Games: past the operator's test start android_saga:13 is Dev's to start, not the world's;
     *  on Cell's ring, found as the tracker and NOW tell him, START in NOW opens the Cell Games' window. */
    @Test
    @Order(7)
    void cellsRingOpensTheWindowOfTheCellGames() throws InterruptedException {
        host.run("esc");
        Thread.sleep(300);
        host.run("op");
        assertTrue(host.run("/dmzsparking storytest cell_games Dev confirm").contains("android_saga:13 is next."));
        int asked = host.output().length();
        String open = host.run("tick 400");
        assertTrue(open.contains("[Story] android_saga:13 is open for Dev - the player starts it (NOW or DragonMineZ' tree), not the world."), open);
        assertFalse(StatsProvider.get(StatsCapability.INSTANCE, host.player("Dev")).orElse(null).getPlayerQuestData()
                .isQuestAccepted("android_saga:13"), "the world started the Cell Games");
        asTheTrackerAndNowSay(asked);
        host.run("tick 300");
        String window = pressStart() + host.run("tick 40") + host.run("screen");
        assertTrue(window.contains("[Story] Cell's ring window android_saga:13 for Dev: entity.dragonminez.saga_cell_perfect")
                && window.contains("The Cell Games - next in Cell's ring: you against entity.dragonminez.saga_cell_perfect!"), window);
        host.run("esc");
    }

    /** A talk quest is turned in by a right-click: past Resurrection F's first fight the world starts Jaco's warning
     *  (a talk to dmzsparking_cc_jaco), Jaco waits at Capsule Corporation and Dev's right-click on him completes it. */
    @Test
    @Order(8)
    void aTalkQuestIsTurnedInByRightClickingItsNpc() throws InterruptedException {
        host.run("/dmzsparking storytest rof Dev confirm");
        host.run("tick 800");
        pressStart();
        host.run("tick 300");
        host.run("esc");
        for (int i = 1; i <= 3; i++) host.run("/damage @e[type=dragonminez:saga_friezasoldier0" + i + ",limit=1] 1000 minecraft:player_attack by Dev");
        host.run("tick 600");
        assertTrue(host.run("/dmzsparking story status").contains("Active objective: dmzsparking_s2_rof:2"), host.output());
        // Dev looks for Jaco at Capsule Corporation and steps up to him.
        host.run("/tp -207 66 1597");
        host.run("tick 80");
        var jaco = host.server().m_129783_().m_6443_(QuestNPCEntity.class, new AABB(-400, 0, 1400, 0, 200, 1800),
                n -> "dmzsparking_cc_jaco".equals(n.getNpcId()));
        assertFalse(jaco.isEmpty(), "Jaco does not wait at Capsule Corporation");
        host.run("/tp " + jaco.get(0).m_20185_() + " " + jaco.get(0).m_20186_() + " " + (jaco.get(0).m_20189_() + 2));
        host.run("tick 1");
        String talked = host.run("interact quest_npc") + host.run("tick 100");
        assertTrue(StatsProvider.get(StatsCapability.INSTANCE, host.player("Dev")).orElse(null).getPlayerQuestData()
                .isQuestCompleted("dmzsparking_s2_rof:2"), "the talk did not complete Jaco's warning:\n" + talked);
    }

    /** Dev goes (the operator's /tp) to the point the tracker names for Dev's next place once it names one (read from the
     *  output since {@code from}), then only where NOW's "Not yet - N blocks to the ..." sends him, as long as it sends him
     *  on (at most five times); returns what was printed meanwhile. */
    private static String asTheTrackerAndNowSay(int from) throws InterruptedException {
        Pattern tracked = Pattern.compile("\\[Story\\] tracker for Dev: .*? at (-?\\d+) (-?\\d+) (-?\\d+) in minecraft:overworld");
        Matcher at = tracked.matcher(host.output().substring(from));
        for (int i = 0; i < 20 && !at.find(); i++) {
            host.run("tick 50");
            at = tracked.matcher(host.output().substring(from));
        }
        assertTrue(at.find(0), "the tracker names no place:\n" + host.output().substring(from));
        double x = Integer.parseInt(at.group(1)) + 0.5, y = Integer.parseInt(at.group(2)), z = Integer.parseInt(at.group(3)) + 0.5;
        java.util.List<String> winds = java.util.List.of("north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west");
        int walk = host.output().length();
        for (int step = 0; step <= 5; step++) {
            host.run("/tp " + x + " " + y + " " + z);
            host.run("tick 100");
            // The NOW page shows the server's answer to a request it makes 2 seconds (real time) after its last one.
            host.run("key key.dmzsparking.hub");
            host.run("tick 1");
            Thread.sleep(2100);
            host.run("tick 2");
            String page = host.run("screen").replaceAll("(?m)^-?\\d+,-?\\d+: ", "").replace('\n', ' ');
            host.run("esc");
            Thread.sleep(300);
            Matcher way = Pattern.compile("Not yet - (\\d+) blocks to the ([a-z]+(?:-[a-z]+)?)").matcher(page);
            if (!way.find()) break;
            double turn = Math.toRadians(45 * winds.indexOf(way.group(2))), blocks = Integer.parseInt(way.group(1));
            x += blocks * Math.sin(turn);
            z -= blocks * Math.cos(turn);
        }
        return host.output().substring(walk);
    }

    /** The box of the piece DragonMineZ laid for one of its structures, where its plan put it. */
    private static net.minecraft.world.level.levelgen.structure.BoundingBox laid(
            net.minecraft.resources.ResourceKey<net.minecraft.world.level.levelgen.structure.Structure> key) {
        var level = host.server().m_129783_();
        var at = com.dragonminez.server.world.structure.helper.StructureLocator.locateStructure(level, key, null);
        return level.m_215010_().m_220477_(new net.minecraft.world.level.ChunkPos(at),
                s -> s == level.m_9598_().m_175515_(net.minecraft.core.registries.Registries.f_256944_).m_6246_(key)).get(0).m_73601_();
    }

    /** The hub key, then Start once the NOW page offers it. The page draws the last snapshot it has and asks for a fresh one
     *  only 2 seconds (real time) after its last request, the server's answer coming a tick later; one opened sooner shows
     *  the state of that request (e.g. the scene still going on) until then, as in the game. */
    private static String pressStart() throws InterruptedException {
        host.run("key key.dmzsparking.hub");
        String page = host.run("tick 1") + host.run("screen");
        for (int i = 0; i < 200 && !page.contains("[host] Button \"Start"); i++) {
            Thread.sleep(100);
            page = host.run("tick 1") + host.run("screen");
        }
        assertTrue(page.contains("[host] Button \"Start"), page);
        return host.run("click Start");
    }
}
