package com.nornelio.dmzsparking.client.menu;

import com.dragonminez.client.gui.character.CharacterStatsScreen;
import com.dragonminez.client.gui.character.ConfigMenuScreen;
import com.dragonminez.client.gui.character.MinigamesScreen;
import com.dragonminez.client.gui.character.PartyMenuScreen;
import com.dragonminez.client.gui.character.QuestTreeScreen;
import com.dragonminez.client.gui.character.SkillsMenuScreen;

import java.util.List;

import net.minecraft.client.gui.screens.Screen;

/**
 * The menu's areas and pages, which of them show, and the screen each one opens.
 */
public final class SparkingMenu {

    /** The areas of the menu; each groups a set of pages. */
    public enum Area {
        NOW("now"),
        CHARACTER("character"),
        WORLD("world"),
        ALLIES("allies"),
        TRAVEL("travel");

        private final String key;

        Area(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }
    }

    /** When a page applies, by which world the player picked. */
    public enum World {
        ANY,
        DYNAMIC,
        CLASSIC
    }

    /** What has to be earned before a page appears at all. */
    public enum Unlock {
        NONE,
        ABSORBED,
        MASTERS,
        ROUTES,
        FILMS,
        COMPANIONS
    }

    /**
     * A page of the menu, held to its area.
     * <p>
     * {@link #CONFIG} belongs to no area.
     */
    public enum Page {
        NOW(Area.NOW, "now", false, World.ANY, Unlock.NONE),

        STATS(Area.CHARACTER, "stats", true, World.ANY, Unlock.NONE),
        SKILLS(Area.CHARACTER, "skills", true, World.ANY, Unlock.NONE),
        TRAINING(Area.CHARACTER, "training", true, World.ANY, Unlock.NONE),
        MASTERS(Area.CHARACTER, "masters", false, World.ANY, Unlock.MASTERS),
        ABSORPTION(Area.CHARACTER, "absorption", false, World.ANY, Unlock.ABSORBED),

        EPISODES(Area.WORLD, "episodes", false, World.DYNAMIC, Unlock.NONE),
        SIDE_QUESTS(Area.WORLD, "side_quests", false, World.DYNAMIC, Unlock.NONE),
        MOVIES(Area.WORLD, "movies", false, World.DYNAMIC, Unlock.FILMS),
        SAGAS(Area.WORLD, "sagas", true, World.CLASSIC, Unlock.NONE),

        COMPANIONS(Area.ALLIES, "companions", false, World.ANY, Unlock.COMPANIONS),
        LIVING_WORLD(Area.ALLIES, "living_world", false, World.ANY, Unlock.NONE),
        PARTY(Area.ALLIES, "party", true, World.ANY, Unlock.NONE),

        ROUTES(Area.TRAVEL, "routes", false, World.ANY, Unlock.ROUTES),

        /**
         * CONFIG has no area, so area() may return null.
         */
        CONFIG(null, "config", true, World.ANY, Unlock.NONE);

        private final Area area;
        private final String key;
        /**
         * The pages marked true are exactly those that open() builds from DragonMineZ screens and
         * that pageOf() maps back by type.
         */
        private final boolean dragonMineZ;
        private final World world;
        private final Unlock unlock;

        Page(Area area, String key, boolean dragonMineZ, World world, Unlock unlock) {
            this.area = area;
            this.key = key;
            this.dragonMineZ = dragonMineZ;
            this.world = world;
            this.unlock = unlock;
        }

        public Area area() {
            return area;
        }

        public String key() {
            return key;
        }

        /** True for the pages whose screens come from DragonMineZ itself. */
        public boolean dragonMineZ() {
            return dragonMineZ;
        }

        public World world() {
            return world;
        }

        public Unlock unlock() {
            return unlock;
        }
    }

    private SparkingMenu() {
    }

    /** True when a page belongs on the menu for the current world and unlocks. */
    public static boolean shows(Page page) {
        return MenuReach.shows(page, MenuClientState.dynamic(), SparkingMenu::unlocked);
    }

    /**
     * Each Unlock asks the screen that needs it. The switch has no default, so a new Unlock fails
     * to compile until it gets a case.
     */
    static boolean unlocked(Unlock unlock) {
        return switch (unlock) {
            case NONE -> true;
            case ABSORBED -> AbsorptionScreen.available();
            case MASTERS -> MastersScreen.available();
            case ROUTES -> RoutesScreen.available();
            case FILMS -> MoviesPage.available();
            case COMPANIONS -> CompanionsScreen.available();
        };
    }

    /** The pages of one area that belong on the menu. */
    public static List<Page> pagesOf(Area area) {
        // Rebuilt on every call from the current world and unlocks; nothing is cached.
        return MenuReach.pagesOf(area, MenuClientState.dynamic(), SparkingMenu::unlocked);
    }

    /** True when an area holds at least one page. */
    public static boolean shows(Area area) {
        // Builds the whole page list to answer; callers that also want the list can call pagesOf
        // once.
        return !pagesOf(area).isEmpty();
    }

    /** The page an area opens to. */
    public static Page first(Area area) {
        return MenuReach.first(pagesOf(area));
    }

    /** The screen of a page. */
    public static Screen open(Page page) {
        // A new screen on every call. With no default, a new Page must get a case here.
        return switch (page) {
            case NOW -> new NowScreen();
            case STATS -> new CharacterStatsScreen();
            case SKILLS -> new SkillsMenuScreen();
            case TRAINING -> new MinigamesScreen();
            case ABSORPTION -> new AbsorptionScreen();
            case EPISODES -> new EpisodesPage();
            case SIDE_QUESTS -> new SideQuestsPage();
            case MOVIES -> new MoviesPage();
            case SAGAS -> new QuestTreeScreen();
            case COMPANIONS -> new CompanionsScreen();
            case LIVING_WORLD -> new LivingWorldScreen();
            case PARTY -> new PartyMenuScreen();
            case MASTERS -> new MastersScreen();
            case ROUTES -> new RoutesScreen();
            case CONFIG -> new ConfigMenuScreen();
        };
    }

    /** The menu page a screen stands for, or null when it is no page of ours. */
    public static Page pageOf(Screen screen) {
        // SparkingScreen comes first, so our own screens report their own page. A null screen
        // fails every instanceof check and gives null.
        if (screen instanceof SparkingScreen ours) return ours.page();
        if (screen instanceof CharacterStatsScreen) return Page.STATS;
        if (screen instanceof SkillsMenuScreen) return Page.SKILLS;
        if (screen instanceof MinigamesScreen) return Page.TRAINING;
        if (screen instanceof QuestTreeScreen) return Page.SAGAS;
        if (screen instanceof PartyMenuScreen) return Page.PARTY;
        if (screen instanceof ConfigMenuScreen) return Page.CONFIG;
        return null;
    }
}
