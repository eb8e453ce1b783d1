package com.nornelio.dmzsparking.client.menu.frame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.client.gui.character.QuestTreeScreen;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.client.TrackerPanelConfig;
import com.nornelio.dmzsparking.client.menu.EpisodesPage;
import com.nornelio.dmzsparking.client.menu.SideQuestsPage;
import com.nornelio.dmzsparking.example.ExampleHost;
import com.nornelio.dmzsparking.form.SparkingServerConfig;
import com.nornelio.dmzsparking.menu.AlliesTravelRules;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The frame's pages, area by area, as a player clicks through them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FramePagesJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
        host.run("key key.dmzsparking.hub");
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    static Screen open() {
        return host.minecraft().screen;
    }

    /** Clicks a label and returns what the page draws once the server's answer is in (a tick later). */
    static String go(String label) {
        return host.run("click " + label) + host.run("tick 1") + host.run("screen");
    }

    /** Lets the menu's 2-second refresh ask the server again (past its 10-tick throttle). */
    static void refresh() throws InterruptedException {
        host.run("tick 10");
        Thread.sleep(2100);
        host.run("tick 2");
    }

    /** NowPage: cards from NowPlan over the server's snapshot, their buttons opening pages. */
    @Test
    void nowPage() throws InterruptedException {
        go("Character");
        refresh(); // the server's answer is in, not the plan drawn before it
        String now = go("Now");
        assertInstanceOf(NowPage.class, open());
        assertTrue(now.contains(": dmz.quest.classic1.name") && now.contains("Button \"Open story  >\""), now);
        go("Open story  >");
        assertInstanceOf(EpisodesPage.class, open());
        // Mistake: a card button that is not on the page - nothing opens.
        assertTrue(go("Give up").contains("No button or text \"Give up\""));
        assertInstanceOf(EpisodesPage.class, open());
    }

    /** Character area: stats, skills, masters, appearance. */
    @Test
    void characterPages() {
        String stats = go("Character");
        assertInstanceOf(StatsPage.class, open());
        assertTrue(stats.contains(": Power level") && stats.contains(": 655"), stats);
        go("Masters");
        assertInstanceOf(MastersPage.class, open());
        // DragonMineZ' master alignment rule is read: Goku teaches good hearts, Cell evil ones.
        assertTrue(AlliesTravelRules.gateKnown() && AlliesTravelRules.gate("goku").admits(100)
                && !AlliesTravelRules.gate("goku").admits(0) && !AlliesTravelRules.gate("cell").admits(100));
        // Mistake: away from Popo the hair editor does not open - the page stays.
        String look = go("Appearance");
        assertTrue(look.contains(": Way"), look);
        go("At popo");
        assertInstanceOf(AppearancePage.class, open());
    }

    /** The Target the open minigame draws, which the player picks (DragonMineZ' game in its plainest form). */
    static String target() {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("Target: (\\d)").matcher(host.run("screen"));
        assertTrue(m.find(), "no minigame open");
        return m.group(1);
    }

    /**
     * Minigames: Rhythm stays locked (PLAY is dead) until its master taught it - three lessons with Mr.
     * Popo, set down by an operator, each run clearing a level; then the page's PLAY starts it.
     */
    @Test
    void minigamesPage() throws InterruptedException {
        go("Character");
        go("Minigames");
        assertInstanceOf(MinigamesPage.class, open());
        go("minigames.play");
        assertInstanceOf(MinigamesPage.class, open());
        host.run("esc");
        host.run("op");
        host.run("/dmzsparking spawn master_popo");
        String taught = "";
        for (int run = 0; run < 3; run++) {
            host.run("interact master_popo");
            host.run("tick 5");
            host.run("click " + target());
            taught = host.run("esc");
        }
        assertTrue(taught.contains("[to Dev] message.dragonminez.minigame.learned"), taught);
        host.run("/kill @e[type=dragonminez:master_popo]");
        host.run("deop");
        Thread.sleep(300); // DragonMineZ' 250 ms block on reopening the menu
        host.run("key key.dmzsparking.hub");
        go("Character");
        go("Minigames");
        host.run("click minigames.play");
        assertTrue(open() instanceof com.dragonminez.client.gui.character.minigames.BaseMinigameScreen game
                && "rhythm".equals(game.game()), "PLAY opened " + open());
        host.run("click " + target());
        assertTrue(host.run("esc").contains("[to Dev] message.dragonminez.minigame.finished"));
        Thread.sleep(300);
        host.run("key key.dmzsparking.hub");
    }

    /** The Techniques page's list scrolls with the wheel: a technique below its first view is reached and shown. */
    @Test
    void techniqueBelowTheFirstViewIsReachedByTheWheel() {
        host.run("use dmzsparking:dev_techniques"); // all of DragonMineZ' techniques, more than the list shows
        go("Character");
        String list = go("Techniques");
        assertTrue(list.contains(": Dodonpa") && !list.contains(": Kamehameha 10x"), list);
        String scrolled = host.run("scroll Dodonpa -5") + host.run("screen");
        assertTrue(scrolled.contains(": Kamehameha 10x") && !scrolled.contains(": Dodonpa"), scrolled);
        String picked = go("Kamehameha 10x"); // in place of the first entry the tutorial's list step showed
        assertTrue(picked.contains("gui.dragonminez.technique.xp") && !picked.contains(": Android barrier"), picked);
    }

    /** Party page: a player online is listed to invite; the invite reaches him. Late: Ann stays on the server. */
    @Test
    @Order(Integer.MAX_VALUE - 1)
    void aPlayerOnlineIsInvitedFromThePartyPage() {
        host.run("join Ann");
        go("Allies");
        go("Party");
        String listed = go("party.create");
        assertTrue(listed.contains(": Ann"), listed);
        String chosen = go("Ann");
        assertTrue(chosen.contains("Button \"gui.dragonminez.party.invite\""), chosen);
        go("party.invite");
        var invites = StatsProvider.get(StatsCapability.INSTANCE, host.player("Ann")).orElse(null).getPlayerQuestData().getPendingPartyInvites();
        assertTrue(invites.stream().anyMatch(i -> i.getInviterName().equals("Dev")), "Ann has no invite from Dev");
    }

    /** DragonMineZ' tutorial over the Stats page: its card's Next goes through the steps to the end; seen, it does
     *  not start again, and the Skills page starts its own. */
    @Test
    void tutorials() {
        String stats = go("Character");
        assertTrue(stats.contains(": gui.dragonminez.tutorial.stats.size.title"), stats);
        String told = "";
        for (int i = 0; i < 30 && !told.contains("No button or text \"Next\""); i++) told += host.run("click Next");
        assertTrue(told.contains("[Tutorial] stats_menu: gui.dragonminez.tutorial.stats.tpc.title"), told);
        String skills = go("Skills");
        assertTrue(skills.contains("[Tutorial] skills_general: gui.dragonminez.tutorial.skills.tabs.title"), skills);
        assertFalse(go("Stats").contains("[Tutorial] stats_menu"), "the seen tutorial started again");
    }

    /** StatsPage: a point bought with [+] (TP from the mod's dev_power) shows at once, as the server has it. Late:
     *  the dev tool raises every stat. */
    @Test
    @Order(Integer.MAX_VALUE - 1)
    void statPointBought() {
        host.run("use dmzsparking:dev_power");
        go("Character");
        go("Stats");
        var stats = StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null).getStats();
        int before = stats.getStrength();
        String page = go("+");
        assertEquals(before + 1, stats.getStrength());
        assertTrue(page.contains(": " + (before + 1) + "\n"), page);
    }

    /** World area: story, side quests, arena (switched off), bounties, handbook. */
    @Test
    void worldPages() {
        String story = go("World");
        assertInstanceOf(EpisodesPage.class, open());
        assertTrue(story.contains(": dmz.saga.classic_saga") && story.contains(": dmz.quest.classic1.name"), story);
        String side = go("Side quests");
        assertInstanceOf(SideQuestsPage.class, open());
        assertTrue(side.contains(": Available") && !side.contains(": None"), side);
        String arena = go("Arena");
        assertTrue(arena.contains("The arena is switched off for now."), arena);
        String bounties = go("Bounties");
        assertInstanceOf(BountyPage.class, open());
        // The week's zone bosses are DragonMineZ' own fighters, each known by its entity.
        assertTrue(bounties.contains("  Open\"") && !bounties.contains("Button \"?  Open\""), bounties);
        String wiki = go("Wiki");
        assertTrue(wiki.contains(": Ships") && wiki.contains("Space ships and how to get them."), wiki);
    }

    /** WikiPage: the handbook from wiki/en_us.json - its home, a search that finds, one that finds nothing. */
    @Test
    void handbook() {
        go("World");
        String home = go("Wiki");
        assertInstanceOf(WikiPage.class, open());
        assertTrue(home.contains(": Ships") && home.contains(": Space ships and how to get them."), home);
        host.run("click Search");
        String found = host.run("type namek") + host.run("tick 1") + host.run("screen");
        assertTrue(found.contains(": 1 Articles"), found);
        // Mistake: a word no article holds (the box cleared with Backspace, as the keyboard does).
        for (int i = 0; i < "namek".length(); i++) host.run("key key.keyboard.backspace");
        String none = host.run("type nosuchword") + host.run("tick 1") + host.run("screen");
        assertTrue(none.contains(": 0 Articles"), none);
    }

    /** Allies and Travel areas: living world, party, star chart. */
    @Test
    void alliesAndTravelPages() throws Exception {
        String fighters = go("Allies");
        assertInstanceOf(FightersPage.class, open());
        assertTrue(fighters.contains(": Empty"), fighters);
        String party = go("Party");
        assertInstanceOf(PartyPage.class, open());
        assertTrue(party.contains("party.welcome.title"), party);
        // An operator's settings: every dial of FighterConfig by its name and line.
        host.run("op");
        refresh();
        go("Living world");
        host.run("tick 2");
        String dials = go("Settings");
        assertTrue(dials.contains(": World stock") && !dials.contains("living_world.dial."), dials);
        // A number typed into a dial's box takes effect on Enter.
        go("World stock");
        host.run("click World stock"); // its box, which holds 48
        host.run("key key.keyboard.backspace");
        host.run("key key.keyboard.backspace");
        String typed = host.run("type 40") + host.run("key key.keyboard.enter") + host.run("tick 2");
        assertTrue(typed.contains("[Fighters] Dev set fighters.worldStock to 40 on the settings page."), typed);
        host.run("deop");
        String chart = go("Travel");
        assertInstanceOf(StarChartPage.class, open());
        assertTrue(chart.contains(": Namek") && chart.contains(": Vegeta moon 1") && chart.contains(": Locked")
                && !chart.contains("sparking_"), chart);
    }

    /** A character older than the story (BESTAND): the side-quest page waits for the story difficulty,
     *  which he chooses in DragonMineZ' quest tree; closed, the side-quest page opens. Last. */
    @Test
    @Order(Integer.MAX_VALUE)
    void difficultyForAnExistingCharacter() throws InterruptedException {
        go("World");
        String side = go("Side quests");
        assertTrue(side.contains(": Difficulty first") && side.contains("Button \"Difficulty\""), side);
        String tree = go("Difficulty");
        assertInstanceOf(QuestTreeScreen.class, open());
        assertTrue(tree.contains("Button \"gui.dragonminez.quests.difficulty.easy\""), tree);
        String chosen = go("difficulty.easy");
        var quests = StatsProvider.get(StatsCapability.INSTANCE, host.player()).orElse(null).getPlayerQuestData();
        assertTrue(quests.isDifficultyChosen() && quests.getDifficulty() == Difficulty.EASY, quests.getDifficulty().name());
        assertFalse(chosen.contains("Button \"gui.dragonminez.quests.difficulty"), chosen);
        host.run("esc");
        Thread.sleep(300); // DragonMineZ' 250 ms block on reopening the menu
        host.run("key key.dmzsparking.hub");
        go("World");
        side = go("Side quests");
        assertInstanceOf(SideQuestsPage.class, open());
        assertFalse(side.contains(": Difficulty first"), side);
    }

    /** Settings area: tracker panel written to tracker-client.toml; allies fighting for operators only. */
    @Test
    void settingsPages() throws Exception {
        go("Config");
        assertInstanceOf(DragonMineZPage.class, open());
        String tracker = go("Sparking");
        assertTrue(tracker.contains(": 100%"), tracker);
        int size = TrackerPanelConfig.now().size();
        String bigger = go("+ 10");
        assertTrue(bigger.contains(": 110%"), bigger);
        assertEquals(size + 10, TrackerPanelConfig.now().size());
        go("Reset");
        // Mistake: not an operator - the allies switch is dead and the setting stays.
        host.run("deop");
        refresh();
        String refused = go("Story settings");
        assertTrue(refused.contains("Operators only") && refused.contains(": On\n"), refused);
        go("Turn off");
        host.run("tick 2");
        assertTrue(SparkingServerConfig.alliesFight());
        host.run("op");
        refresh();
        go("Turn off");
        host.run("tick 2");
        assertFalse(SparkingServerConfig.alliesFight(), "an operator's Turn off left allies fighting");
        // Files: a price saved in skills.json is DragonMineZ' once it reloads (/dmzreload, as Save & reload sends it).
        go("Files");
        host.run("tick 10");
        host.run("click modconfig.search");
        host.run("type skills");
        host.run("click skills.json");
        host.run("tick 10");
        host.run("screen");
        host.run("click skills.afterimage.costs[0]");
        host.run("type 5");
        host.run("click modconfig.save");
        String reloaded = host.run("/dmzreload");
        assertTrue(reloaded.contains("DragonMineZ reloaded (config)."), reloaded);
        assertEquals(10005, ConfigManager.getSkillsConfig().getSkillCosts("afterimage").getCost(0));
        host.run("deop");
    }

    /** Opens a file of config/dragonminez on the Files page, found by its name. */
    static void openFile(String name) {
        go("Now");
        go("Config");
        go("Files");
        host.run("tick 10");
        host.run("click modconfig.search");
        host.run("type " + name);
        host.run("click " + name + ".json");
        host.run("tick 10");
        host.run("screen");
    }

    /** Files: a file left unreadable by a hand edit (its closing brace missing) is not saved over with nothing.
     *  Late: the Files page stays open. */
    @Test
    @Order(Integer.MAX_VALUE - 1)
    void anUnreadableFileKeepsItsText() throws Exception {
        Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("unclosed.json");
        Files.writeString(file, "{\"price\": 10");
        openFile("unclosed");
        host.run("click modconfig.save");
        assertEquals("{\"price\": 10", Files.readString(file));
    }

    /** Files: a number's box holding a word (a typo) saves the number it held, not the word. Late: the Files page
     *  stays open. */
    @Test
    @Order(Integer.MAX_VALUE - 1)
    void aWordInANumbersBoxKeepsTheNumber() throws Exception {
        Path file = FMLPaths.CONFIGDIR.get().resolve("dragonminez").resolve("typo.json");
        Files.writeString(file, "{\"typo_price\": 10}");
        openFile("typo");
        host.run("click typo_price");
        host.run("type x");
        host.run("click modconfig.save");
        String saved = Files.readString(file);
        assertEquals(10, JsonParser.parseString(saved).getAsJsonObject().get("typo_price").getAsInt(), saved);
    }
}
