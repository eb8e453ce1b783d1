package com.nornelio.dmzsparking.menu;

/**
 * Eine Bedeutung für jede Taste: nur unsere eigene Taste öffnet unsere Maske, und nur wenn sie
 * nicht schon offen ist. Alles andere bleibt unangetastet.
 */
public final class MenuRoute {

    /** Wodurch das Öffnen eines Menüs ausgelöst wurde. */
    public enum Opening {
        /**
         * Only HUB_KEY can lead to NOW. The DragonMineZ openings and OTHER always lead to KEEP.
         */
        DMZ_STATS,
        DMZ_QUEST_TREE,
        DMZ_OTHER_MENU,
        HUB_KEY,
        OTHER
    }

    /**
     * KEEP also answers our own key while the menu is already open, so pressing it again does not
     * reopen it.
     */
    public enum Target {
        /** Open our menu now. */
        NOW,
        /** Leave whatever was opened as it is. */
        KEEP
    }

    /** The menu answers its own key - and it touches nothing else on its way. */
    public static Target route(Opening opening, boolean menuIsOpen) {
        /* Only our own key, and only while our menu is not open yet. */
        return opening == Opening.HUB_KEY && !menuIsOpen ? Target.NOW : Target.KEEP;
    }

    public enum StoryPage {
        EPISODES,
        DMZ_SAGAS
    }

    /** The story page belongs to the mode that is playing: the episodes in dynamic mode,
     * DragonMineZ' sagas otherwise.
     */
    public static StoryPage storyPage(boolean dynamicMode) {
        return dynamicMode ? StoryPage.EPISODES : StoryPage.DMZ_SAGAS;
    }

    private MenuRoute() {
    }
}
