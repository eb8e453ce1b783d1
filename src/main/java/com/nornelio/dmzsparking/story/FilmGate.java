/*
 * Decides whether a player may start a movie-saga quest while the story is busy, and cancels the
 * start with a gray chat reason when not. of gathers the controller's state: an owned fighting
 * stage session, a plain accepted story quest, an owed scene state and an incoming status. decide
 * turns those flags into one Block by fixed priority. refuse runs on quest-start events, adds a
 * guardian check for quests that need one, and logs the block code.
 */
package com.nornelio.dmzsparking.story;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.menu.Films;

import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class FilmGate {

  public static final String FILMS = "movies_saga";

  public enum Block {
    NONE(""),
    OWN_FIGHT("own_fight"),
    SCENE_ENDING("scene_ending"),
    STORY_FIGHT("story_fight"),
    ARRIVAL("arrival");

    private final String code;

    Block(String code) {
      this.code = code;
    }

    public String code() {
      return code;
    }
  }

  /**
   * line is an empty component when allowed, otherwise the translated reason shown to the player.
   */
  public record Verdict(Block block, Component line) {
    public boolean allowed() {
      return block == Block.NONE;
    }
  }

  private static final Set<String> SCENE_ENDING_STATES = Set.of(
    "DOWN", "APPROACHING", "THROWING", "CASTING", "EXECUTED", "POWER_BALL", "COLLAPSED");

  private FilmGate() {}

  /**
   * Checks run in priority order, so a player in their own fight who also has an incoming arrival
   * gets OWN_FIGHT; with films off, every input yields NONE.
   */
  public static Block decide(boolean dynamic, boolean ownFight, boolean sceneEnding,
                             boolean stageFighting, boolean plainFighting, boolean incoming) {
    if (!dynamic) return Block.NONE;
    if (ownFight) return Block.OWN_FIGHT;
    if (sceneEnding) return Block.SCENE_ENDING;
    if (stageFighting || plainFighting) return Block.STORY_FIGHT;
    return incoming ? Block.ARRIVAL : Block.NONE;
  }

  public static boolean sceneEnding(String owedState) {
    return owedState != null && SCENE_ENDING_STATES.contains(owedState);
  }

  public static Verdict of(ServerPlayer player) {
    // All later checks read the controller rather than the player who pressed Start.
    ServerPlayer controller = Stages.controllerOf(player);
    StageSession fought = null;
    // Only the first FIGHTING session owned by the controller is kept; its stage id names the
    // opponent in the message.
    for (StageSession session : StageSessions.all()) {
      if (session.state() == StageSession.State.FIGHTING && session.owns(controller.m_20148_())) {
        fought = session;
        break;
      }
    }

    String held = StoryState.activeQuest(controller);
    // A plain fight means a non-film story quest is accepted but not yet staged; an empty active
    // quest short-circuits before any lookup.
    boolean plain = !held.isEmpty() && !MovieRegie.filmQuest(held)
      && accepted(controller, held) && !StoryState.staged(controller, held);

    String owed = StoryState.owedState(controller);
    StoryStatus.Status status = StoryStatus.of(controller);

    Block block = decide(StoryModules.films(),
      StoryController.busyFighting(controller),
      sceneEnding(owed),
      fought != null,
      plain,
      status != null && status.reason() == StoryStatus.Reason.INCOMING);
    return new Verdict(block, line(block, fought, controller));
  }

  private static boolean accepted(ServerPlayer player, String questKey) {
    StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
    return pqd != null && pqd.getQuestStatus(questKey) == PlayerQuestData.QuestStatus.ACCEPTED;
  }

  private static Component line(Block block, StageSession fought, ServerPlayer controller) {
    return switch (block) {
      case NONE -> Component.m_237119_();
      case OWN_FIGHT -> Component.m_237115_("message.dmzsparking.film.blocked.own_fight");
      case ARRIVAL -> Component.m_237115_("message.dmzsparking.film.blocked.arrival");
      case SCENE_ENDING -> {
        // Falls back to the plain message when the owed event id resolves to no known event.
        StoryEvent event = StoryEvents.byId(StoryState.owedEvent(controller));
        yield event == null
          ? Component.m_237115_("message.dmzsparking.film.blocked.scene_ending_plain")
          : Component.m_237110_("message.dmzsparking.film.blocked.scene_ending",
          new Object[]{event.actorName()});
      }
      case STORY_FIGHT -> {
        StoryEvent event = fought == null ? null : StoryEvents.byId(fought.stageId());
        yield event == null
          ? Component.m_237115_("message.dmzsparking.film.blocked.story_fight_plain")
          : Component.m_237110_("message.dmzsparking.film.blocked.story_fight",
          new Object[]{event.actorName()});
      }
    };
  }

  /**
   * Only movie sagas are gated; other quests, or events missing a player or saga, pass untouched.
   */
  static void refuse(DMZEvent.QuestStartEvent event) {
    ServerPlayer player = event.getPlayer();
    if (player == null || event.getSaga() == null
      || !Films.movieSaga(event.getSaga().getId())) {
      return;
    }
    Verdict verdict = of(player);
    Component why = verdict.allowed() ? null : verdict.line();
    String code = verdict.block().code();
    // The guardian check runs only when the story checks allowed the start and a server is
    // available, so a story block always wins in the message and log.
    if (why == null && LookoutGuardian.needsGuardian(event.getQuest()) && player.m_20194_() != null) {
      LookoutGuardian.State guardian = LookoutGuardian.of(player);
      if (guardian != LookoutGuardian.State.PRESENT) {
        why = LookoutGuardian.line(guardian);
        code = "guardian " + guardian.code();
      }
    }
    if (why == null) return;
    // Cancelling stops the quest start; the player then sees the reason in gray and the log
    // records which check refused.
    event.setCanceled(true);
    player.m_5661_(why.m_6881_().m_130940_(ChatFormatting.GRAY), false);
    DMZSparking.LOGGER.info("[Story] {} pressed Start on {} - refused beside the story ({}).",
      player.m_36316_().getName(), event.getQuestKey(), code);
  }
}
