/*
 * Gathers what the now page shows each frame, and passes quest wording and the shown figure on to
 * shared helpers. View.read pulls in the local player's stats, the last menu snapshot, the last
 * arena status and the side-quest summary. From these it derives the online party names, the
 * classic quest, a NowPlan.Facts record and a header key whose change redraws the header. Most
 * static helpers forward to StoryText, QuestBoard or NowScreen, so the page and the quest board
 * word quests alike. Figure wraps one StageFigure and forwards each call to it.
 */
package com.nornelio.dmzsparking.client.menu;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.arena.v2.client.V2ClientState;
import com.nornelio.dmzsparking.arena.v2.net.StatusS2CPacket;
import com.nornelio.dmzsparking.arena.v2.tournament.TournamentView;
import com.nornelio.dmzsparking.client.StackFormGroups;
import com.nornelio.dmzsparking.client.StackFormNames;
import com.nornelio.dmzsparking.menu.MenuSnapshotS2CPacket;
import com.nornelio.dmzsparking.menu.NowPlan;
import com.nornelio.dmzsparking.story.QuestGuide;
import com.nornelio.dmzsparking.story.SagaOrder;
import com.nornelio.dmzsparking.story.StoryController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Everything the now page reads each frame, the wording it shares with the
 * quest board, and the animated figure it shows.
 */
public final class NowPageData {

    /**
     * Only static helpers and nested types live here, so the class is never instantiated.
     */
    private NowPageData() {
    }

    /** Everything for one frame, read fresh from the caches. */
    public record View(StatsData data,
                       MenuSnapshotS2CPacket story,
                       StatusS2CPacket arena,
                       SideQuestsPage.Summary side,
                       List<String> online,
                       NowPlan.Facts facts,
                       String classicQuest,
                       List<Object> headerKey) {

        /**
         * Keeps no state between calls; each call recomputes every derived value from whatever the
         * client caches hold at that moment.
         */
        public static View read() {
            Minecraft mc = Minecraft.m_91087_();
            LocalPlayer player = mc.f_91074_;
            // With no local player, data stays null: the level gap becomes 0, the header key is
            // empty, canRaiseStat answers false and no classic quest is looked up.
            StatsData data = player == null ? null
                    : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            MenuSnapshotS2CPacket story = MenuClientState.last();
            StatusS2CPacket arena = V2ClientState.last();
            SideQuestsPage.Summary side = SideQuestsPage.summary();
            List<String> online = partyOnline(mc, data);

            PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
            // The dynamic flag decides which guidance the facts carry: the server's localised
            // reason on the dynamic rung, the classic quest off it.
            boolean dynamic = MenuClientState.dynamic();
            // The classic quest is only looked up off the dynamic rung; on it
            // the value is unused.
            String classic = !dynamic && pqd != null ? NowPageData.classicQuest(pqd) : "";

            // A pending invite counts only when its flag is set, its data exists and it has not
            // expired, so a stale invite reads as none.
            boolean invite = pqd != null && pqd.hasPendingPartyInvite()
                    && pqd.getPendingPartyInviteData() != null
                    && !pqd.getPendingPartyInviteData().isExpired();

            // Levels still missing for the snapshot's quest, never negative: a required level of
            // 10 at level 7 gives 3, at level 12 gives 0. A required level of 0 or less, or no
            // stats, also gives 0.
            int gap = data == null || story.requiredLevel() <= 0 ? 0
                    : Math.max(0, story.requiredLevel() - data.getLevel());

            boolean entrant = false;
            TournamentView t = arena.tournament();
            // A negative slot means the local player has no place in the bracket; entrant turns
            // true only for an existing entrant who is not out.
            if (t != null && t.mySlot() >= 0) {
                TournamentView.Entrant me = t.entrant(t.mySlot());
                entrant = me != null && !me.out();
            }
            // Open rooms without a guest; our own room doesn't count.
            UUID self = player == null ? null : player.m_20148_();
            int lobbies = 0;
            for (StatusS2CPacket.LobbyRow row : arena.lobbies()) {
                // Without a local player, self is null and every guestless room counts, since
                // there is no own room to leave out.
                if (!row.hasGuest() && (self == null || !self.equals(row.hostId()))) {
                    lobbies++;
                }
            }

            // The server's reason, localised (StoryText.menuReason), only on the
            // dynamic rung and once the server has answered.
            String reason = dynamic ? (MenuClientState.answered()
                    ? StoryText.menuReason(story.reason(), story.questKey(), pqd) : "") : "";
            // Arguments follow the order of the NowPlan.Facts components. The classic-quest flag
            // is always false on the dynamic rung, because classic is "" there, and the phase is
            // "" when there is no tournament.
            NowPlan.Facts facts = new NowPlan.Facts(
                    dynamic, reason,
                    story.hasTarget(), story.canSkip(), invite, !classic.isEmpty(),
                    gap, canRaiseStat(data),
                    side.active(), side.claimable(),
                    arena.state(), t == null ? "" : t.phase(), entrant,
                    lobbies, online.size());

            // The values the header is drawn from; a change in any of them
            // redraws it.
            List<Object> header = data == null ? List.of() : List.of(
                    data.getLevel(),
                    (long) data.getResources().getTrainingPoints(),
                    data.getPendingAttributePoints(),
                    String.valueOf(data.getCharacter().getActiveForm()),
                    String.valueOf(data.getCharacter().getActiveStackForm()),
                    String.valueOf(data.getCharacter().getRaceName()),
                    (long) data.getBattlePower());

            // The header key converts the form and race values with String.valueOf, so a null form
            // becomes "null" and List.of does not throw on a null element.
            return new View(data, story, arena, side, online, facts, classic, header);
        }
    }

    /** Names of the other party members who are online. */
    private static List<String> partyOnline(Minecraft mc, StatsData data) {
        List<String> out = new ArrayList<>();
        // Without stats, a local player or the mc.m_91403_() source, the list is empty and the
        // View reports nobody online.
        if (data == null || mc.f_91074_ == null || mc.m_91403_() == null) {
            return out;
        }
        for (UUID member : data.getPlayerQuestData().getPartyMemberIds()) {
            // Leaves out the local player in case their own id is among the party member ids.
            if (member.equals(mc.f_91074_.m_20148_())) {
                continue;
            }
            PlayerInfo info = mc.m_91403_().m_104949_(member);
            // Members without a PlayerInfo entry are skipped, so the list can be shorter than the
            // party.
            if (info != null) {
                out.add(info.m_105312_().getName());
            }
        }
        return out;
    }

    /** Whether a stat can be raised now: pending points, or enough training points for one step. */
    private static boolean canRaiseStat(StatsData data) {
        // With no assignable stats left, the answer is false even when pending or training points
        // remain.
        if (data == null || data.getRemainingAssignableStats() <= 0) {
            return false;
        }
        if (data.getPendingAttributePoints() > 0) {
            return true;
        }
        // Otherwise the training points must cover calculateRecursiveCost(1, max), where max comes
        // from the server's gameplay config.
        int max = ConfigManager.getServerConfig().getGameplay().getMaxValue();
        return data.getResources().getTrainingPoints()
                >= data.calculateRecursiveCost(1, max);
    }

    /** The tracked saga quest if it is running, else the next mandatory story quest; empty if none. */
    private static String classicQuest(PlayerQuestData pqd) {
        String tracked = pqd.getTrackedQuestId();
        // The tracked quest is used only when it is set, accepted, not yet completed, and a saga
        // quest; any other tracked quest falls through to the mandatory pick.
        if (tracked != null && !tracked.isBlank() && pqd.isQuestAccepted(tracked)
                && !pqd.isQuestCompleted(tracked)) {
            Quest quest = StoryText.quest(tracked);
            if (quest != null && quest.isSagaQuest()) {
                return tracked;
            }
        }
        // Walks SagaOrder.MANDATORY using client-registry keys and the player's completed and
        // accepted checks. A null pick gives "", which the View treats as no classic quest.
        StoryController.Pick pick = StoryController.pick(SagaOrder.MANDATORY,
                NowPageData::clientQuestKeys,
                pqd::isQuestCompleted, pqd::isQuestAccepted);
        return pick == null ? "" : pick.questKey();
    }

    /**
     * Builds the saga quest keys of one client-registry saga, in the saga's own quest order. An
     * unknown saga, or one without a quest list, gives an empty list.
     */
    public static List<String> clientQuestKeys(String sagaId) {
        Saga saga = QuestRegistry.getClientSaga(sagaId);
        if (saga == null || saga.getQuests() == null) {
            return List.of();
        }
        List<String> keys = new ArrayList<>();
        for (Quest quest : saga.getQuests()) {
            keys.add(PlayerQuestData.sagaQuestKey(sagaId, quest.getId()));
        }
        return keys;
    }

    /** The active form's name, with the stack form appended when one is active. */
    public static Component formName(com.dragonminez.common.stats.character.Character character) {
        String activeForm = character.getActiveForm();
        String activeStack = character.getActiveStackForm();
        // A null, empty or "base" active form all count as the base form.
        boolean isBase = activeForm == null || activeForm.isEmpty() || activeForm.equals("base");
        boolean isStack = activeStack != null && !activeStack.isEmpty();
        Component name;
        if (isBase) {
            name = MenuPaint.tr("race.dragonminez.base");
        } else {
            String fg = character.getActiveFormGroup();
            String form = activeForm;
            // Key pattern race.dragonminez.<race>.form.<group>.<form>; for example race r, group g
            // and form f give race.dragonminez.r.form.g.f.
            name = MenuPaint.tr("race.dragonminez." + character.getRaceName() + ".form." + fg + "." + form);
        }
        if (isStack) {
            String fg = character.getActiveStackFormGroup();
            String stack = activeStack;
            Component group = MenuPaint.tr("race.dragonminez.stack.form." + fg + "." + stack);
            // Collapse the group name if the stack form's name already carries
            // it (StackFormNames).
            Component stackPart = StackFormNames.dedupe(
                    MenuPaint.tr("race.dragonminez.stack.group." + fg).m_7220_(MenuPaint.lit(" ")).m_7220_(group),
                    StackFormGroups.names());
            // On the base form the stack part stands alone; otherwise it follows the form name
            // after one space.
            name = isBase ? stackPart
                    : name.m_6881_().m_7220_(MenuPaint.lit(" ")).m_7220_(stackPart);
        }
        return name;
    }

    /** Client-registry quest or null. */
    public static Quest quest(String key) {
        // A null or empty key returns null without a registry lookup.
        return key == null || key.isEmpty() ? null : StoryText.quest(key);
    }

    /** The snapshot's reason, localised. */
    public static String menuReason(MenuSnapshotS2CPacket s, StatsData data) {
        return StoryText.menuReason(s.reason(), s.questKey(), data == null ? null : data.getPlayerQuestData());
    }

    /** A title naming the key's saga, and its episode if asked for. */
    public static Component storyTitle(String key, boolean includeEpisode) {
        Saga saga = StoryText.sagaOf(key);
        // With the episode asked for, the episode title needs both a known saga and an episode
        // above 0; otherwise the generic story title is used.
        if (includeEpisode) {
            int episode = StoryText.episodeOf(key);
            return saga != null && episode > 0
                    ? MenuPaint.tr("gui.dmzsparking.menu.now.story.episode", StoryText.sagaName(saga), episode)
                    : MenuPaint.tr("gui.dmzsparking.menu.now.story");
        }
        // Without the episode, the title names the saga when it is known, else it falls back to
        // the generic story title.
        return saga == null ? MenuPaint.tr("gui.dmzsparking.menu.now.story")
                : MenuPaint.tr("gui.dmzsparking.menu.now.story.saga", StoryText.sagaName(saga));
    }

    // The quest wording, shared with StoryText.
    public static Component title(Quest quest) {
        return StoryText.title(quest);
    }

    public static Component description(Quest quest) {
        return StoryText.description(quest);
    }

    public static Component objectiveLine(PlayerQuestData pqd, String key, Quest quest) {
        return StoryText.objectiveLine(pqd, key, quest);
    }

    public static Component storyTag(String qualifier, String displayId) {
        return StoryText.storyTag(qualifier, displayId);
    }

    public static int tagColour(String qualifier) {
        return StoryText.tagColour(qualifier);
    }

    public static String prologueWait(String key) {
        return StoryText.prologueWait(key);
    }

    public static Component prologueWaitLine(String key) {
        return StoryText.prologueWaitLine(key);
    }

    /** Whether the quest is a fight. */
    public static boolean fights(Quest quest) {
        // A null quest is never a fight, and QuestBoard is not consulted for it.
        return quest != null && QuestBoard.fights(quest);
    }

    /** The figure for a quest: its enemy if it is a fight, else its partner; null without a quest. */
    public static ResourceLocation figureOf(View view, String questKey) {
        Quest quest = quest(questKey);
        if (quest == null) {
            return null;
        }
        // Without stats, the partner lookup receives null quest data.
        PlayerQuestData pqd = view.data() == null ? null : view.data().getPlayerQuestData();
        // A fight shows its enemy; any other quest shows its partner.
        return QuestBoard.fights(quest) ? StoryText.enemyOf(quest) : QuestBoard.partner(quest, pqd, questKey);
    }

    /** Where a quest takes place. */
    public static Component whereOf(List<QuestGuide.Place> places, boolean trainingGrounds) {
        return NowScreen.whereOf(places, trainingGrounds);
    }

    /** The label for starting a quest. */
    public static Component startLabel(String questKey) {
        return NowScreen.startLabel(questKey);
    }

    /** The mandatory saga order. */
    public static List<String> mandatory() {
        // Returns SagaOrder.MANDATORY itself, the same list instance that classicQuest walks.
        return SagaOrder.MANDATORY;
    }

    /** The animated figure shown on the page, backed by a {@link StageFigure}. */
    public static final class Figure {

        /**
         * Each Figure owns one StageFigure, and every method forwards to it unchanged, so the
         * StageFigure's own rules apply here as well.
         */
        private final StageFigure figure = new StageFigure();

        public void show(ResourceLocation type) {
            figure.show(type);
        }

        public boolean present() {
            return figure.present();
        }

        public net.minecraft.network.chat.Component name() {
            return figure.name();
        }

        public long battlePower() {
            return figure.battlePower();
        }

        public void render(GuiGraphics g, float footX, float footY, int boxW, int boxH) {
            figure.render(g, footX, footY, boxW, boxH);
        }

        public void tick() {
            figure.tick();
        }

        public void close() {
            figure.close();
        }
    }
}
