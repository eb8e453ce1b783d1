// Stand-in for DragonMineZ's com.dragonminez.common.training.MinigameSessionManager (DragonMineZ can't be had here).
package com.dragonminez.common.training;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.dragonminez.client.gui.character.minigames.BaseMinigameScreen;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.TrainingConfig;
import com.dragonminez.common.network.ClientboundSync;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.LocalConnection;

/**
 * Running minigame sessions, one per player. A session is granted (by a command or a master) or
 * started from the menu; the player's client then shows the game, the server judges his picks
 * (see {@link MinigameLogic}) and ends the session when the game is over, its time is up or the
 * player leaves it: a rewarded run pays TP for the minutes played, a master's lesson that reached
 * the required level counts as a learn run, and enough runs make the game known.
 */
public final class MinigameSessionManager {
    /** One session: the game, where it was started, its logic, and whether it was spoiled. */
    public static final class Session {
        private final String minigameId;
        private final MinigameOrigin origin;
        private final MinigameLogic logic = new MinigameLogic();
        private boolean invalid;
        private final boolean rewarded;
        private long startedAt;
        private long endsAt;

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
        return begin(player, new Session(minigameId, MinigameOrigin.COMMAND, rewarded), true);
    }

    /** Starts the game the player opened from the menu, if he knows it (or it is open to all) and plays no other. */
    public static Session startMenuSession(ServerPlayer player, String minigameId) {
        TrainingConfig.MinigameSettings settings = ConfigManager.getTrainingConfig().getSettings(minigameId);
        StatsData data = stats(player);
        if (SESSIONS.containsKey(player.m_20148_()) || !settings.isEnabled() || !settings.isUnlockedByDefault()
                && (data == null || !data.getCharacter().isMinigameKnown(minigameId))) return null;
        return begin(player, new Session(minigameId, MinigameOrigin.MENU, true), false);
    }

    /** The game this master teaches that the player has not learned yet (in the training config's order), or null. */
    public static String lessonOf(ServerPlayer player, String masterName) {
        StatsData data = stats(player);
        if (data == null || masterName == null || SESSIONS.containsKey(player.m_20148_())) return null;
        for (Map.Entry<String, TrainingConfig.MinigameSettings> game : ConfigManager.getTrainingConfig().getMinigames().entrySet()) {
            TrainingConfig.MinigameSettings settings = game.getValue();
            if (settings.isEnabled() && !settings.isUnlockedByDefault() && masterName.equalsIgnoreCase(settings.getMasterName())
                    && !data.getCharacter().isMinigameKnown(game.getKey())) return game.getKey();
        }
        return null;
    }

    /** A master's lesson of the game: its runs count towards learning it, they pay nothing. */
    public static Session grantMasterSession(ServerPlayer player, String minigameId) {
        return begin(player, new Session(minigameId, MinigameOrigin.MASTER, false), true);
    }

    private static Session begin(ServerPlayer player, Session s, boolean open) {
        long now = player.f_8924_.m_129921_();
        s.startedAt = now;
        s.endsAt = now + Math.max(1, ConfigManager.getTrainingConfig().getSettings(s.minigameId).getDurationSeconds()) * 20L;
        SESSIONS.put(player.m_20148_(), s);
        String game = s.minigameId;
        MinigameOrigin origin = s.origin;
        if (open && LocalConnection.handledHere(player)) NetworkHandler.sendToPlayer((ClientboundSync) () ->
                Minecraft.m_91087_().m_91152_(BaseMinigameScreen.create(game, origin)), player);
        show(player, s);
        return s;
    }

    public static Session get(ServerPlayer player) { return SESSIONS.get(player.m_20148_()); }

    /** Drops the player's session without a result (he left the server). */
    public static void end(ServerPlayer player) { SESSIONS.remove(player.m_20148_()); }

    /** The player picked a target in his game. */
    public static void answer(ServerPlayer player, int choice) {
        Session s = get(player);
        if (s == null) return;
        s.logic.answer(choice);
        if (s.logic.isFinished()) finish(player);
        else show(player, s);
    }

    /** Once a tick for each player: a game whose time is up ends. */
    public static void tick(ServerPlayer player) {
        Session s = get(player);
        if (s != null && player.f_8924_.m_129921_() >= s.endsAt) finish(player);
    }

    /** Ends the player's game with its result: TP for a rewarded run, a learn run for a master's lesson. */
    public static void finish(ServerPlayer player) {
        Session s = SESSIONS.remove(player.m_20148_());
        if (s == null) return;
        s.logic.finish();
        int levels = s.logic.levelsCleared();
        StatsData data = stats(player);
        if (data != null && !s.invalid) {
            if (s.rewarded && levels > 0) {
                double minutes = (player.f_8924_.m_129921_() - s.startedAt) / 1200.0;
                data.getResources().addTrainingPoints(minutes * ConfigManager.getTrainingConfig()
                        .computeTpsPerMinute(data.getSingleStatCost(data.getTpCostTotalStats()), null), true);
            }
            TrainingConfig training = ConfigManager.getTrainingConfig();
            if (s.origin == MinigameOrigin.MASTER && levels >= training.getLearnRequiredLevel()) {
                data.getCharacter().addLearnRun(s.minigameId);
                if (data.getCharacter().getLearnRunsFor(s.minigameId) >= training.getLearnRequiredRuns()) {
                    data.getCharacter().setMinigameKnown(s.minigameId, true);
                    player.m_213846_(Component.m_237110_("message.dragonminez.minigame.learned",
                            Component.m_237115_("gui.dragonminez.minigame." + s.minigameId)));
                }
            }
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        }
        player.m_213846_(Component.m_237110_("message.dragonminez.minigame.finished",
                Component.m_237115_("gui.dragonminez.minigame." + s.minigameId), levels));
        String game = s.minigameId;
        if (LocalConnection.handledHere(player)) NetworkHandler.sendToPlayer((ClientboundSync) () -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91080_ instanceof BaseMinigameScreen screen && screen.game().equals(game)) mc.m_91152_(null);
        }, player);
    }

    /** The game's state to the player's open screen: levels cleared, mistakes and the target. */
    private static void show(ServerPlayer player, Session s) {
        String game = s.minigameId;
        int levels = s.logic.levelsCleared(), mistakes = s.logic.mistakes(), target = s.logic.target();
        if (LocalConnection.handledHere(player)) NetworkHandler.sendToPlayer((ClientboundSync) () -> {
            if (Minecraft.m_91087_().f_91080_ instanceof BaseMinigameScreen screen && screen.game().equals(game))
                screen.show(levels, mistakes, target);
        }, player);
    }

    private static StatsData stats(ServerPlayer player) {
        return StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }
}
