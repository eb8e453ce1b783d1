package com.nornelio.dmzsparking.client.menu;

import com.dragonminez.client.util.LocalizationUtil;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestTextFormatter;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.nornelio.dmzsparking.story.StoryProgress;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Shared text/lookup helpers for the Story and Now tabs. Pure functions that read the data a
 * client already holds: the client quest/saga registries and the player's quest progress.
 */
final class StoryText {

    private StoryText() {
    }

    /** Resolve a quest storyKey: a quest's own id first, then "sagaId:questId". */
    static Quest quest(String storyKey) {
        // A null or empty key resolves to no quest without consulting the registry.
        if (storyKey == null || storyKey.isEmpty()) return null;
        // A key that is itself a registered quest id wins, so such a key is never split at a
        // colon.
        Quest quest = QuestRegistry.getClientQuest(storyKey);
        if (quest != null) return quest;
        int colon = storyKey.indexOf(':');
        // A missing colon or a leading one (empty saga id) cannot name a saga quest. For example,
        // "dbz:3" looks up saga "dbz", then quest id "3".
        if (colon <= 0) return null;
        Saga saga = QuestRegistry.getClientSaga(storyKey.substring(0, colon));
        if (saga == null || saga.getQuests() == null) return null;
        String questId = storyKey.substring(colon + 1);
        for (Quest candidate : saga.getQuests()) {
            // Ids are compared as text because the id after the colon is a string.
            if (String.valueOf(candidate.getId()).equals(questId)) return candidate;
        }
        return null;
    }

    /** The saga id part of a "sagaId:questId" storyKey, or "" for a local quest id. */
    static String sagaIdOf(String storyKey) {
        int colon = storyKey == null ? -1 : storyKey.indexOf(':');
        // Null, colon-free and leading-colon keys all give "", which callers treat as "no saga".
        return colon <= 0 ? "" : storyKey.substring(0, colon);
    }

    static Saga sagaOf(String storyKey) {
        String sagaId = sagaIdOf(storyKey);
        return sagaId.isEmpty() ? null : QuestRegistry.getClientSaga(sagaId);
    }

    /** The 1-based episode number of a storyKey within its saga, 0 when it has no saga or quest. */
    static int episodeOf(String storyKey) {
        Saga saga = sagaOf(storyKey);
        Quest quest = quest(storyKey);
        if (saga == null || quest == null || saga.getQuests() == null) return 0;
        // indexOf gives -1 when the resolved quest is not in this saga's list, so that case also
        // yields 0. The third quest gives 2 + 1 = 3.
        return saga.getQuests().indexOf(quest) + 1;
    }

    /** Every storyKey of a saga, in episode order. */
    static List<String> keysOf(Saga saga, String sagaId) {
        if (saga == null || saga.getQuests() == null) return List.of();
        // Keys are built from the sagaId passed in, so callers must pass the id the saga was
        // looked up under.
        return saga.getQuests().stream().map(q -> PlayerQuestData.sagaQuestKey(sagaId, q.getId())).toList();
    }

    static Component title(Quest quest) {
        return quest == null
                ? MenuPaint.lit("?")
                : MenuPaint.inFont(LocalizationUtil.localizedOrReadable(quest.getTitle()));
    }

    /** The quest's description, empty when it has none. */
    static Component description(Quest quest) {
        if (quest == null || quest.getDescription() == null || quest.getDescription().isBlank()) {
            return Component.m_237119_();
        }
        return MenuPaint.inFont(LocalizationUtil.localizedOrReadable(quest.getDescription()));
    }

    static Component sagaName(Saga saga) {
        return saga == null
                ? MenuPaint.lit("?")
                : MenuPaint.inFont(LocalizationUtil.localizedOrReadable(saga.getName()));
    }

    /** The first unfinished objective with its live count, or null. */
    static Component objectiveLine(PlayerQuestData pqd, String storyKey, Quest quest) {
        // Null means no data, no quest or no objectives. It is also returned below when every
        // objective is met.
        if (pqd == null || quest == null || quest.getObjectives().isEmpty()) return null;
        List<QuestObjective> objectives = quest.getObjectives();
        // Objectives are scanned in list order. The required count is asked per player, so it may
        // differ between players.
        for (int index = 0; index < objectives.size(); index++) {
            int progress = pqd.getObjectiveProgress(storyKey, index);
            int required = quest.getObjectiveRequired(pqd, storyKey, index);
            if (progress < required) {
                return MenuPaint.inFont(Component.m_237113_("- ")
                        .m_7220_(QuestTextFormatter.describeObjective(objectives.get(index)))
                        .m_130946_(" (" + progress + "/" + required + ")"));
            }
        }
        return null;
    }

    /** The entity of the quest's first kill objective that names a single entity (not a tag), or null. */
    static ResourceLocation enemyOf(Quest quest) {
        if (quest == null) return null;
        for (QuestObjective objective : quest.getObjectives()) {
            if (objective instanceof KillObjective kill
                    && kill.getEntityId() != null
                    && !kill.getEntityId().startsWith("#")) {
                return ResourceLocation.m_135820_(kill.getEntityId());
            }
        }
        return null;
    }

    /** A StoryProgress decision narrowed to what the menu shows, settled against the player's quests. */
    static String menuReason(String reason, String storyKey, PlayerQuestData pqd) {
        // When not keyed, the && below short-circuits, so pqd is never read while null and both
        // flags are false.
        boolean keyed = storyKey != null && !storyKey.isEmpty() && pqd != null;
        return StoryProgress.menuReason(reason,
                keyed,
                keyed && pqd.isQuestAccepted(storyKey),
                keyed && pqd.isQuestCompleted(storyKey));
    }

    /** The badge label for a menuReason. */
    static Component storyTag(String reason, String partyLeader) {
        // A null reason becomes "", which falls to "later" like any unlisted reason.
        String key = switch (reason == null ? "" : reason) {
            case "DIFFICULTY" -> "difficulty";
            case "CHECKPOINT" -> "checkpoint";
            case "REQUIREMENTS", "STRUCTURE_MISSING", "MANUAL_BLOCKED" -> "blocked";
            case "ACTIVE", "MANUAL_RESUMMON" -> "active";
            case "MANUAL_START" -> "ready";
            case "PARTY_MEMBER" -> "party";
            case "QUEUED", "SCENE_CLEARING" -> "hold";
            case "APPROACHING", "UNSAFE" -> "imminent";
            case "TRAIL_FAINT", "TRAVEL" -> "trail";
            case "INCOMING" -> "incoming";
            case "RESERVED_SCENE", "LOST_INTEREST", "RESERVED", "SCENE" -> "waiting";
            case "SCHEDULED" -> "planned";
            case "PROLOGUE_PENDING" -> "prologue";
            case "STORY_OVER" -> "over";
            default -> "later";
        };
        // Only the party tag takes an argument, the leader's name.
        return "party".equals(key)
                ? MenuPaint.tr("gui.dmzsparking.menu.now.tag.party", partyLeader)
                : MenuPaint.tr("gui.dmzsparking.menu.now.tag." + key);
    }

    /** The status word for a prologue wait sub-reason. */
    public static String prologueWait(String source) {
        String reason = source == null ? "" : source;
        return reason.equals("ANSWER") ? "answer"
                : reason.equals("DEAD") ? "dead"
                : reason.startsWith("PREPARING:") ? "preparing" : "coming";
    }

    /** A localized status line for a prologueWait reason, threading the PREPARING percent. */
    public static Component prologueWaitLine(String source) {
        String kind = prologueWait(source);
        if (!"preparing".equals(kind)) {
            return MenuPaint.tr("gui.dmzsparking.menu.now.prologue.wait." + kind);
        }
        int percent;
        // Any number after the prefix, including a negative one, is passed through: "PREPARING:40"
        // gives 40.
        try {
            percent = Integer.parseInt(source.substring("PREPARING:".length()));
        } catch (NumberFormatException e) {
            // A non-numeric or empty suffix such as "PREPARING:" gives -1, which shows the "soon"
            // line.
            percent = -1;
        }
        return percent < 0
                ? MenuPaint.tr("gui.dmzsparking.menu.now.prologue.wait.preparing_soon")
                : MenuPaint.tr("gui.dmzsparking.menu.now.prologue.wait.preparing", percent);
    }

    /** The badge tint for a menuReason. */
    static int tagColour(String reason) {
        // Null and unlisted reasons take the default tint.
        return switch (reason == null ? "" : reason) {
            case "ACTIVE" -> 0xFFEE781E;
            case "CHECKPOINT" -> 0xFF96BEFF;
            case "DIFFICULTY", "MANUAL_START", "RESERVED_SCENE", "LOST_INTEREST", "RESERVED", "SCENE" -> 0xFFF5C850;
            case "INCOMING", "REQUIREMENTS", "MANUAL_BLOCKED", "STRUCTURE_MISSING" -> 0xFFFF6054;
            case "APPROACHING", "UNSAFE" -> 0xFFFFCD53;
            case "TRAIL_FAINT", "TRAVEL", "PARTY_MEMBER" -> 0xFF6EE8FF;
            default -> 0xFF969EB0;
        };
    }
}
