// Stand-in for DragonMineZ's com.dragonminez.common.network.C2S.QuestActionC2S (DragonMineZ can't be had here).
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.network.ServerboundMessage;
import net.minecraft.server.level.ServerPlayer;

/** Starts or resummons a quest. */
public class QuestActionC2S implements ServerboundMessage {
    private final ActionType action;
    private final String questKey;
    private final String argument;

    public QuestActionC2S(ActionType action, String questKey, String argument) {
        this.action = action;
        this.questKey = questKey;
        this.argument = argument;
    }

    public ActionType action() { return action; }
    public String questKey() { return questKey; }
    public String argument() { return argument; }

    @Override
    public void handle(ServerPlayer sender) {
        var answer = switch (action) {
            case START -> com.dragonminez.common.quest.QuestService.startQuest(sender, questKey);
            case RESUMMON -> com.dragonminez.common.quest.QuestService.resummonQuest(sender, questKey);
            case ABANDON -> { com.dragonminez.common.quest.QuestService.abandonQuest(sender, questKey); yield null; }
        };
        if (answer != null) sender.m_5661_(answer, false);
    }

    /** What to do with the quest. */
    public enum ActionType { START, RESUMMON, ABANDON }
}
