/*
 * Maps each menu page to the screen that opens it and decides which pages are listed. A page in
 * BUILT gets a new frame screen from create. The exception is when the Overhaul is loaded and
 * extends that page: old then hands it to the old SparkingMenu screen, which is also where pages
 * outside BUILT always go. shows follows the same routing to decide visibility, and pagesOf
 * filters an area's pages with it. dmzScreen identifies DragonMineZ screens for FrameRouting's
 * takeover.
 */
package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.client.gui.character.CharacterStatsScreen;
import com.dragonminez.client.gui.character.ConfigMenuScreen;
import com.dragonminez.client.gui.character.MinigamesScreen;
import com.dragonminez.client.gui.character.PartyMenuScreen;
import com.dragonminez.client.gui.character.QuestTreeScreen;
import com.dragonminez.client.gui.character.SkillsMenuScreen;
import com.nornelio.dmzsparking.client.menu.EpisodesPage;
import com.nornelio.dmzsparking.client.menu.MenuClientState;
import com.nornelio.dmzsparking.client.menu.MoviesPage;
import com.nornelio.dmzsparking.client.menu.SideQuestsPage;
import com.nornelio.dmzsparking.client.menu.SparkingMenu;
import com.nornelio.dmzsparking.client.menu.StoryPage;
import com.nornelio.dmzsparking.compat.OverhaulGate;
import com.nornelio.dmzsparking.menu.FrameRules;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.screens.Screen;

/**
 * BUILT is also read by FrameRouting, which checks it for MASTERS and passes it to
 * FrameRules.takeOver; every page in it has a case in create, so create gives each of them a
 * screen.
 */
public final class FramePages {
    /** The pages with an implementation in this frame. */
    public static final Set<FrameRules.Page> BUILT = EnumSet.of(
            FrameRules.Page.STATS,
            FrameRules.Page.SKILLS,
            FrameRules.Page.FORMS,
            FrameRules.Page.TECHNIQUES,
            FrameRules.Page.MINIGAMES,
            FrameRules.Page.MASTERS,
            FrameRules.Page.APPEARANCE,
            FrameRules.Page.STORY,
            FrameRules.Page.SIDE_QUESTS,
            FrameRules.Page.MOVIES,
            FrameRules.Page.ARENA,
            FrameRules.Page.NOW,
            FrameRules.Page.COMPANIONS,
            FrameRules.Page.FIGHTERS,
            FrameRules.Page.PARTY,
            FrameRules.Page.ABSORPTION,
            FrameRules.Page.ROUTES,
            FrameRules.Page.STAR_CHART,
            FrameRules.Page.TRANSMISSION,
            FrameRules.Page.DRAGONMINEZ,
            FrameRules.Page.SPARKING,
            FrameRules.Page.STORY_SETTINGS,
            FrameRules.Page.HUD_LAYOUT,
            FrameRules.Page.CAMERA,
            FrameRules.Page.FILES,
            FrameRules.Page.WIKI,
            FrameRules.Page.BOUNTIES);

    private FramePages() {
    }

    /** The screen for {@code page}; null for pages this frame has no screen for. */
    static Screen create(FrameRules.Page page) {
        // Each call builds a fresh screen; pages outside the listed cases, such as TRACKER_PANEL,
        // fall to default and give null.
        return switch (page) {
            case STATS -> new StatsPage();
            // The three skill pages share one class, which is told which page to show by the
            // argument.
            case SKILLS, FORMS, TECHNIQUES -> new SkillsPage(page);
            case MINIGAMES -> new MinigamesPage();
            case MASTERS -> new MastersPage();
            case APPEARANCE -> new AppearancePage();
            // The choice for STORY is made anew each time from MenuClientState.dynamic(); oldPage
            // makes the same choice between EPISODES and SAGAS.
            case STORY -> MenuClientState.dynamic() ? new EpisodesPage() : new StoryPage();
            case SIDE_QUESTS -> new SideQuestsPage();
            case MOVIES -> new MoviesPage();
            case ARENA -> new ArenaPage();
            case NOW -> new NowPage();
            case COMPANIONS -> new CompanionsPage();
            case FIGHTERS -> new FightersPage();
            case PARTY -> new PartyPage();
            case ABSORPTION -> new AbsorptionPage();
            case ROUTES -> new RoutesPage();
            case STAR_CHART -> new StarChartPage();
            case TRANSMISSION -> new TransmissionPage();
            case DRAGONMINEZ -> new DragonMineZPage();
            case SPARKING -> new SparkingPage();
            case STORY_SETTINGS -> new StorySettingsPage();
            case HUD_LAYOUT -> new HudLayoutPage();
            case CAMERA -> new CameraPage();
            case FILES -> new FilesPage();
            case WIKI -> new WikiPage();
            case BOUNTIES -> new BountyPage();
            default -> null;
        };
    }

    /**
     * The screen for a page. Pages not built yet, and built pages the Overhaul extends while it is
     * loaded, open what the old menu opened for them.
     */
    public static Screen open(FrameRules.Page page) {
        // With the Overhaul loaded, a built page in OVERHAUL_EXTENDS goes to old, which returns
        // null when the old menu had no counterpart; FrameBar then keeps the current screen.
        if (BUILT.contains(page)
                && !(OverhaulGate.loaded() && FrameRules.OVERHAUL_EXTENDS.contains(page))) {
            return create(page);
        }
        return old(page);
    }

    /** The old menu's screen for {@code page}, the tracker panel, or null. */
    static Screen old(FrameRules.Page page) {
        // Old-menu pages open through SparkingMenu.open; TRACKER_PANEL has no old-menu page and is
        // the one page given a frame screen here.
        SparkingMenu.Page old = oldPage(page);
        if (old != null) {
            return SparkingMenu.open(old);
        }
        return page == FrameRules.Page.TRACKER_PANEL ? new TrackerPanelPage() : null;
    }

    /** The old menu's page for {@code page}, or null when it had none. */
    static SparkingMenu.Page oldPage(FrameRules.Page page) {
        // Some pages map under other names, e.g. MINIGAMES to TRAINING, FIGHTERS to LIVING_WORLD
        // and DRAGONMINEZ to CONFIG; pages with no entry, such as ARENA or WIKI, get null.
        return switch (page) {
            case STATS -> SparkingMenu.Page.STATS;
            case SKILLS -> SparkingMenu.Page.SKILLS;
            case MINIGAMES -> SparkingMenu.Page.TRAINING;
            case MASTERS -> SparkingMenu.Page.MASTERS;
            case STORY -> MenuClientState.dynamic()
                    ? SparkingMenu.Page.EPISODES : SparkingMenu.Page.SAGAS;
            case SIDE_QUESTS -> SparkingMenu.Page.SIDE_QUESTS;
            case MOVIES -> SparkingMenu.Page.MOVIES;
            case NOW -> SparkingMenu.Page.NOW;
            case COMPANIONS -> SparkingMenu.Page.COMPANIONS;
            case FIGHTERS -> SparkingMenu.Page.LIVING_WORLD;
            case PARTY -> SparkingMenu.Page.PARTY;
            case ABSORPTION -> SparkingMenu.Page.ABSORPTION;
            case ROUTES -> SparkingMenu.Page.ROUTES;
            case DRAGONMINEZ -> SparkingMenu.Page.CONFIG;
            default -> null;
        };
    }

    /** Whether this page would open anything right now. */
    public static boolean shows(FrameRules.Page page) {
        if (BUILT.contains(page)) {
            // Here open would fall back to old, which has nothing to open, so the page is hidden
            // rather than given a dead tab; ARENA, for instance, would vanish whenever the
            // Overhaul is loaded and extends it.
            if (OverhaulGate.loaded()
                    && FrameRules.OVERHAUL_EXTENDS.contains(page)
                    && oldPage(page) == null) {
                return false;
            }
            // Some built pages are listed only when their own availability check passes;
            // SIDE_QUESTS and MOVIES follow the old menu's visibility of their counterpart pages,
            // and every other built page is listed.
            return switch (page) {
                case SIDE_QUESTS, MOVIES -> SparkingMenu.shows(oldPage(page));
                case COMPANIONS -> CompanionsPage.available();
                case ABSORPTION -> AbsorptionPage.available();
                case ROUTES -> RoutesPage.available();
                case STAR_CHART -> StarChartPage.available();
                case TRANSMISSION -> TransmissionPage.available();
                default -> true;
            };
        }
        // Not built: shown exactly when the old menu shows its page
        SparkingMenu.Page old = oldPage(page);
        return old != null && SparkingMenu.shows(old);
    }

    /** The pages an area holds that have anything to show — its tab vanishes when it holds none. */
    public static List<FrameRules.Page> pagesOf(FrameRules.Area area) {
        // Keeps the order of FrameRules.pagesOf and re-runs shows on every call, so the list
        // follows current client state; FrameBar takes index 0 as an area's landing page.
        List<FrameRules.Page> out = new ArrayList<>();
        for (FrameRules.Page p : FrameRules.pagesOf(area)) {
            if (shows(p)) {
                out.add(p);
            }
        }
        return out;
    }

    /** Which DragonMineZ screen {@code screen} is, by exact class; subclasses are not matched. */
    static FrameRules.DmzScreen dmzScreen(Screen screen) {
        // screen must not be null, since getClass is called on it; FrameRouting checks for null
        // first. Any other class, including subclasses of those listed, yields null, and
        // FrameRouting then leaves the screen alone.
        Class<?> c = screen.getClass();
        if (c == CharacterStatsScreen.class) {
            return FrameRules.DmzScreen.STATS;
        }
        if (c == SkillsMenuScreen.class) {
            return FrameRules.DmzScreen.SKILLS;
        }
        if (c == PartyMenuScreen.class) {
            return FrameRules.DmzScreen.PARTY;
        }
        if (c == QuestTreeScreen.class) {
            return FrameRules.DmzScreen.QUEST_TREE;
        }
        if (c == MinigamesScreen.class) {
            return FrameRules.DmzScreen.MINIGAMES;
        }
        if (c == ConfigMenuScreen.class) {
            return FrameRules.DmzScreen.CONFIG;
        }
        return null;
    }
}
