// Stand-in for DragonMineZ's com.dragonminez.client.gui.tutorial.TutorialButton (DragonMineZ can't be had here).
package com.dragonminez.client.gui.tutorial;

/** An extra button on a tutorial step's card. */
public class TutorialButton {
    /** The button's icon. */
    public enum Icon { DECREASE, INCREASE }

    private final Icon icon;
    private final Runnable action;

    private TutorialButton(Icon icon, Runnable action) {
        this.icon = icon;
        this.action = action;
    }

    public static TutorialButton icon(Icon icon, Runnable action) {
        return new TutorialButton(icon, action);
    }

    public Icon getIcon() { return icon; }

    public void press() {
        if (action != null) action.run();
    }
}
