// Stand-in for DragonMineZ's com.dragonminez.client.gui.dialogue.NpcDialogueContent (DragonMineZ can't be had here).
package com.dragonminez.client.gui.dialogue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.dragonminez.common.network.C2S.NPCActionC2S;
import com.dragonminez.common.network.NetworkHandler;

import net.minecraft.network.chat.Component;

/** What an NPC's dialogue offers at its root: talk, train (masters), leave. */
public class NpcDialogueContent {
    /** Masters whose dialogue is text only (no shop). */
    private static final Set<String> TEXT_MASTERS = Set.of("kami", "popo", "guru", "kaio");

    private final NpcDialogueScreen host;
    private final String npcId;
    private final boolean masterNpc;
    private final boolean npcDisliked;

    public NpcDialogueContent(NpcDialogueScreen host, String npcId, boolean masterNpc, boolean npcDisliked) {
        this.host = host;
        this.npcId = npcId;
        this.masterNpc = masterNpc;
        this.npcDisliked = npcDisliked;
    }

    public String npcId() { return npcId; }

    /** Whether this master only talks (sells and trains nothing). */
    public static boolean textOnly(String npcId) { return TEXT_MASTERS.contains(npcId); }

    /** The root answers: talk; train (his skills) for masters that are not only text; leave. */
    public List<DialogueOption> rootOptions() {
        List<DialogueOption> out = new ArrayList<>();
        out.add(DialogueOption.of("talk", Component.m_237115_("gui.dragonminez.dialogue.talk"), null));
        if (masterNpc && !npcDisliked && !TEXT_MASTERS.contains(npcId))
            out.add(DialogueOption.of("train", Component.m_237115_("gui.dragonminez.dialogue.train"),
                    () -> NetworkHandler.sendToServer(new NPCActionC2S(npcId, host.entityId(), "buy"))));
        out.add(DialogueOption.of("leave", Component.m_237115_("gui.dragonminez.dialogue.leave"), () -> host.m_7379_()));
        return out;
    }
}
