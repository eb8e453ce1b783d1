// Stand-in for DragonMineZ's com.dragonminez.common.network.TournamentPackets (DragonMineZ can't be had here).
package com.dragonminez.common.network;

import net.minecraft.server.level.ServerPlayer;

/** Tournament messages. */
public final class TournamentPackets {
    private TournamentPackets() {
    }

    /** An action at a tournament announcer. */
    public static class ActionC2S implements ServerboundMessage {
        public enum Action { SIGN_UP, LEAVE, OPEN_BRACKET, ACCEPT_RULES, WATCH }

        private final Action action;
        private final int npcEntityId;

        public ActionC2S(Action action, int npcEntityId) {
            this.action = action;
            this.npcEntityId = npcEntityId;
        }

        public Action action() { return action; }
        public int npcEntityId() { return npcEntityId; }

        @Override
        public void handle(ServerPlayer sender) {
            com.dragonminez.server.world.tournament.Tournament.Service.act(sender, action, npcEntityId);
        }
    }
}
