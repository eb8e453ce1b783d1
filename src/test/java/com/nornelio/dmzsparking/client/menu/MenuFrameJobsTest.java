package com.nornelio.dmzsparking.client.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.client.gui.character.CharacterStatsScreen;
import com.dragonminez.client.gui.character.SkillsMenuScreen;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.nornelio.dmzsparking.client.menu.frame.DragonMineZPage;
import com.nornelio.dmzsparking.client.menu.frame.FightersPage;
import com.nornelio.dmzsparking.client.menu.frame.FrameRouting;
import com.nornelio.dmzsparking.client.menu.frame.NowPage;
import com.nornelio.dmzsparking.client.menu.frame.PartyPage;
import com.nornelio.dmzsparking.client.menu.frame.SkillsPage;
import com.nornelio.dmzsparking.client.menu.frame.StarChartPage;
import com.nornelio.dmzsparking.client.menu.frame.StatsPage;
import com.nornelio.dmzsparking.client.menu.frame.TransmissionPage;
import com.nornelio.dmzsparking.example.ExampleHost;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The menu: hub key, frame tabs, DragonMineZ screens taken over, the old menu's bar, pod screen. */
class MenuFrameJobsTest {
    @TempDir
    static Path dir;
    static ExampleHost host;

    @BeforeAll
    static void boot() throws Exception {
        host = ExampleHost.start(dir);
        host.run("tick 1"); // the login's packets (the world mode) reach the client
    }

    @AfterAll
    static void shutDown() {
        if (host != null) host.stop();
    }

    static Screen open() {
        return host.minecraft().screen;
    }

    /** Closes the open screen (Escape) and waits out DragonMineZ' 250 ms block on reopening the menu. */
    static void close() {
        host.run("esc");
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** key.dmzsparking.hub (HubKey.Presses) -> FramePages.open(NOW). */
    @Test
    void hubKeyOpensNow() {
        close();
        String shown = host.run("key key.dmzsparking.hub") + host.run("screen");
        assertInstanceOf(NowPage.class, open(), shown);
        assertTrue(shown.contains(": Dev") && shown.contains("Level 1"), shown);
        // Mistake: the key pressed while a menu page is open leaves that page (MenuRoute KEEP).
        host.run("click Character");
        host.run("key key.dmzsparking.hub");
        assertInstanceOf(StatsPage.class, open());
        close();
    }

    /** The frame's bottom bar: one tab per area, the page row of the chosen area. */
    @Test
    void frameNavigation() {
        close();
        host.run("key key.dmzsparking.hub");
        String character = host.run("click Character") + host.run("screen");
        assertInstanceOf(StatsPage.class, open());
        assertTrue(character.contains("Button \"Skills\"") && character.contains("Button \"Masters\""), character);
        host.run("click Skills");
        assertInstanceOf(SkillsPage.class, open());
        host.run("click Allies");
        assertInstanceOf(FightersPage.class, open());
        host.run("click Party");
        assertInstanceOf(PartyPage.class, open());
        host.run("click Travel");
        host.run("click Star chart"); // the routes come first once Dev has instant transmission
        assertInstanceOf(StarChartPage.class, open());
        String settings = host.run("click Config") + host.run("screen");
        assertInstanceOf(DragonMineZPage.class, open());
        assertTrue(settings.contains("Button \"Camera\"") && settings.contains("Button \"Files\""), settings);
        // Mistake: a label that is no tab of this page - nothing opens, the page stays.
        String none = host.run("click Episodes");
        assertTrue(none.contains("No button or text \"Episodes\""), none);
        assertInstanceOf(DragonMineZPage.class, open());
        close();
    }

    /** ScreenEvent.Opening (FrameRouting, MenuRouting, TransmissionPage.Hook): DragonMineZ' keys open its screens, which become frame pages. */
    @Test
    void dmzScreensTakenOver() {
        close();
        host.run("key key.dragonminez.stats_menu");
        assertInstanceOf(StatsPage.class, open());
        close();
        host.run("key key.dragonminez.stats_tab_skills");
        assertInstanceOf(SkillsPage.class, open());
        close();
        host.run("key key.dragonminez.stats_tab_party");
        assertInstanceOf(PartyPage.class, open());
        close();
        // Mistake: instant transmission below its menu level opens nothing.
        String low = host.run("key key.dragonminez.instant_transmission");
        assertTrue(low.contains("instant_transmission.level") && open() == null, low);
        // Masters sell it no more (the mod's Yardrat trial teaches it): the mod's dev tool gives each skill its top level.
        host.run("use dmzsparking:dev_skills");
        host.run("key key.dragonminez.instant_transmission");
        assertInstanceOf(TransmissionPage.class, open());
        close();
        // The pod key opens the pod menu only in a pod: Dev boards one beside him.
        var pod = new SpacePodEntity(MainEntities.SPACE_POD.get(), host.player().m_284548_());
        pod.m_6034_(host.player().m_20185_() + 2, host.player().m_20186_(), host.player().m_20189_());
        host.player().m_284548_().m_7967_(pod);
        host.run("interact space_pod");
        host.run("tick 1");
        host.run("key key.dragonminez.spacepod_menu");
        assertInstanceOf(StarChartPage.class, open());
        host.run("sneak");
        pod.m_146870_();
        // The classic menu asked for: DragonMineZ' screens pass until a frame page opens.
        FrameRouting.openClassic();
        assertInstanceOf(CharacterStatsScreen.class, open());
        host.minecraft().setScreen(new SkillsMenuScreen());
        assertEquals(SkillsMenuScreen.class, open().getClass());
        close();
        host.run("key key.dragonminez.stats_menu");
        assertInstanceOf(StatsPage.class, open(), "classic mode outlived the closed menu");
        close();
    }

    /** MenuBarMixin's call on a DragonMineZ menu screen: MenuBar.widgets, the switcher opening the chosen page. */
    @Test
    void oldMenuBar() {
        close();
        List<AbstractWidget> bar = MenuBar.widgets(new CharacterStatsScreen(), 480, 270, host.minecraft()::setScreen);
        press(bar, "Config");
        assertInstanceOf(DragonMineZPage.class, open());
        press(bar, "World");
        assertTrue(open() instanceof EpisodesPage || open() instanceof StoryPage, String.valueOf(open()));
        // Mistake: the area the host page is in - the bar does not switch.
        close();
        press(MenuBar.widgets(new CharacterStatsScreen(), 480, 270, host.minecraft()::setScreen), "Character");
        assertEquals(null, open());
    }

    static void press(List<AbstractWidget> bar, String label) {
        ((SlantButton) bar.stream().filter(w -> w.m_6035_().getString().equals(label)).findFirst().orElseThrow()).m_5691_();
    }
}
