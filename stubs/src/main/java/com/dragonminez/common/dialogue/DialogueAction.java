// Stand-in for DragonMineZ's com.dragonminez.common.dialogue.DialogueAction (DragonMineZ can't be had here).
package com.dragonminez.common.dialogue;

/** What picking a dialogue choice does: run a command (%player% is the player), open a screen, start a quest. */
public class DialogueAction {
    public enum Type { COMMAND, OPEN, OPEN_QUESTS, START_QUEST, CLOSE }

    private final Type type;
    private final String value;

    public DialogueAction(Type type, String value) {
        this.type = type;
        this.value = value == null ? "" : value;
    }

    public Type getType() { return type; }
    public String getValue() { return value; }
}
