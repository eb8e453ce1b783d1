// Stand-in for DragonMineZ's com.dragonminez.client.gui.dialogue.DialogueOption (DragonMineZ can't be had here).
package com.dragonminez.client.gui.dialogue;

import net.minecraft.network.chat.Component;

/** One answer of an NPC dialogue: id, label and what choosing it does. */
public class DialogueOption {
    private final String id;
    private final Component label;
    private final Runnable action;

    private DialogueOption(String id, Component label, Runnable action) {
        this.id = id;
        this.label = label;
        this.action = action;
    }

    public static DialogueOption of(String id, Component label, Runnable action) {
        return new DialogueOption(id, label, action);
    }

    public String id() { return id; }

    public Component label() { return label; }

    public void choose() {
        if (action != null) action.run();
    }
}
