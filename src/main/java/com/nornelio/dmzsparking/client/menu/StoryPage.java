package com.nornelio.dmzsparking.client.menu;

import com.nornelio.dmzsparking.menu.FrameRules;

/** The side-quest page opened on the story frame. */
public final class StoryPage extends SideQuestsPage {
    /**
     * Opens on the STORY frame; true is passed on to SideQuestsPage as is.
     */
    public StoryPage() {
        super(FrameRules.Page.STORY, true);
    }
}
