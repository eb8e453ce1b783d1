// Stand-in for DragonMineZ's com.dragonminez.common.training.MinigameSessionManager (DragonMineZ can't be had here).
package com.dragonminez.common.training;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** Running minigame sessions, one per player. */
public final class MinigameSessionManager {
    /** One session: the game, where it was started, its logic, and whether it was spoiled. */
    public static final class Session {
        private final String minigameId;
        private final MinigameOrigin origin;
        private final MinigameLogic logic = new MinigameLogic();
        private boolean invalid;
        private final boolean rewarded;

        Session(String minigameId, MinigameOrigin origin, boolean rewarded) {
            this.minigameId = minigameId;
            this.origin = origin;
            this.rewarded = rewarded;
        }

        public String getMinigameId() { return minigameId; }
        public MinigameOrigin getOrigin() { return origin; }
        public MinigameLogic getLogic() { return logic; }
        public boolean isInvalid() { return invalid; }
        public void invalidate() { invalid = true; }
        public boolean isRewarded() { return rewarded; }
    }

    public static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    private MinigameSessionManager() {
    }

    /** Starts a session a command asked for; {@code rewarded} says whether it pays TP. */
    public static Session grantCommandSession(ServerPlayer player, String minigameId, boolean rewarded) {
        Session s = new Session(minigameId, MinigameOrigin.COMMAND, rewarded);
        SESSIONS.put(player.m_20148_(), s);
        return s;
    }

    public static Session startMenuSession(ServerPlayer player, String minigameId) {
        Session s = new Session(minigameId, MinigameOrigin.MENU, true);
        SESSIONS.put(player.m_20148_(), s);
        return s;
    }

    public static Session get(ServerPlayer player) { return SESSIONS.get(player.m_20148_()); }
    public static void end(ServerPlayer player) { SESSIONS.remove(player.m_20148_()); }
}
