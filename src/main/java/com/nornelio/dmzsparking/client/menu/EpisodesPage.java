/*
 * Shows the story's known episodes as a scrollable list on the left and a reading of the focused
 * episode on the right, with action buttons under it. The episode list comes from the mandatory
 * sagas plus the current quest's saga. The body text is built from the local player's quest data
 * and the last server snapshot. Focus follows the current quest until the player browses
 * elsewhere, and `readEpisodes` re-applies this rule on every rebuild. `buildBody` prepares the
 * sheet lines that `renderPanel` later draws. A claim-all flow sends one claim packet per owed
 * episode, then polls the synced quest data each tick until every claimed reward shows as paid or
 * 40 ticks pass.
 */
package com.nornelio.dmzsparking.client.menu;

import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.C2S.ClaimQuestRewardC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.client.menu.frame.MenuFrame;
import com.nornelio.dmzsparking.compat.FightOdds;
import com.nornelio.dmzsparking.compat.OverhaulGate;
import com.nornelio.dmzsparking.menu.BoardLayout;
import com.nornelio.dmzsparking.menu.EpisodeCards;
import com.nornelio.dmzsparking.menu.FrameBoard;
import com.nornelio.dmzsparking.menu.FrameRules;
import com.nornelio.dmzsparking.menu.MenuRequestC2SPacket;
import com.nornelio.dmzsparking.menu.MenuSnapshotS2CPacket;
import com.nornelio.dmzsparking.menu.StoryClaimAll;
import com.nornelio.dmzsparking.story.Prerequisites;
import com.nornelio.dmzsparking.story.RecommendedPower;
import com.nornelio.dmzsparking.story.SagaOrder;
import com.nornelio.dmzsparking.story.StoryController;
import com.nornelio.dmzsparking.story.StoryStatus;
import com.nornelio.dmzsparking.story.StoryTracker;
import com.nornelio.dmzsparking.story.classic.ArenaStartContext;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import org.lwjgl.glfw.GLFW;

/**
 * The episodes page: the known episodes of the story as a browsable list,
 * next to a reading of the episode in focus, with action buttons for the
 * episode that can be acted on or still has a reward waiting.
 */
public final class EpisodesPage extends MenuFrame {

    @Override protected boolean wantsSnapshot() { return true; }

    @Override
    protected Object signature() {
        // The list gathers the snapshot version, the focus, the skip prompt, the completed quest
        // ids, one reward flag per episode and whether a claim is pending. Two signatures are
        // equal only when every one of these matches. A missing stats capability contributes an
        // empty list in place of the completed ids.
        StatsData data = data();
        return java.util.List.of(
                MenuClientState.version(),
                focus,
                skipAsked,
                data == null ? java.util.List.of() : data.getPlayerQuestData().getCompletedQuestIds(),
                rewardSignature(),
                claimWait > 0);
    }

    /**
     * Builds one claim entry per known episode whose quest definition resolves. Each entry records
     * whether the quest ended in SUCCESS, whether it can only be claimed from an NPC, and whether
     * a reward is still unpaid. Without quest data every episode is skipped and the result is
     * empty. The method reads the data fresh on each call, so `tickClaim` sees rewards turn paid
     * as soon as they sync.
     */
    private List<StoryClaimAll.Episode> owedEpisodes() {
        PlayerQuestData pqd = questData();
        List<StoryClaimAll.Episode> out = new ArrayList<>();
        for (EpisodeCards.Episode e : known) {
            Quest quest = StoryText.quest(e.key());
            if (quest == null || pqd == null) continue;
            out.add(new StoryClaimAll.Episode(e.key(),
                    pqd.getQuestStatus(e.key()) == PlayerQuestData.QuestStatus.SUCCESS,
                    quest.getClaimMode() == Quest.ClaimMode.NPC_ONLY,
                    rewardWaiting(e.key(), quest)));
        }
        return out;
    }

    private void claimAll() {
        // The button is only added when `StoryClaimAll.shows` accepts the current owed list and
        // pending state.
        if (!StoryClaimAll.shows(owedEpisodes(), claimWait > 0)) return;
        // A 74-wide button centred on the UI: its left edge is at half the UI width minus 37.
        int w = 74;
        top(new SlantButton(getUiWidth() / 2 - w / 2, plates().top().y() + 18, w, 14, 4.0F,
                MenuPaint.tr("gui.dragonminez.quests.claim_all"),
                SlantButton.Look.PRIMARY, null, () -> {
            // Ignores presses while an earlier claim is still waiting, so no duplicate packets go
            // out.
            if (claimWait > 0) return;
            // Keeps the pressed keys so `tickClaim` can later check each one against the synced
            // data.
            claimPressed = StoryClaimAll.keys(owedEpisodes());
            // Nothing is claimable any more, so the page is only rebuilt and nothing is sent.
            if (claimPressed.isEmpty()) {
                rebuildWidgetsWithoutTransition();
                return;
            }
            // One claim packet per episode key; the server answers each one separately.
            for (String key : claimPressed) {
                NetworkHandler.sendToServer(new ClaimQuestRewardC2S(key));
            }
            // Starts the 40-tick countdown that `tickClaim` runs down.
            claimWait = CLAIM_WAIT_TICKS;
            claimLine = MenuPaint.inFont(Component.m_264568_(
                    "gui.dmzsparking.menu.episodes.claim_all.waiting", "Claiming rewards..."));
            claimColour = 0xFF969EB0;
            rebuildWidgetsWithoutTransition();
        }).centred());
    }

    private void tickClaim() {
        if (claimWait <= 0) return;
        java.util.List<String> unpaid = StoryClaimAll.unpaid(claimPressed, owedEpisodes());
        if (unpaid.isEmpty()) {
            // Every pressed key is now paid, so the line lists the titles of all pressed episodes.
            claimLine = MenuPaint.inFont(Component.m_264642_(
                    "gui.dmzsparking.menu.episodes.claim_all.done", "Claimed: %s", titles(claimPressed)));
            claimColour = 0xFF76DE5C;
        } else if (--claimWait <= 0) {
            // The refusal lists only the keys still unpaid, not everything that was pressed.
            claimLine = MenuPaint.inFont(Component.m_264642_(
                    "gui.dmzsparking.menu.episodes.claim_all.refused",
                    "Not claimed: %s - the server refused", titles(unpaid)));
            claimColour = 0xFFFF6054;
        } else {
            // Still waiting, so the page is not rebuilt this tick.
            return;
        }
        // Both outcomes end the wait. The result line is left in place until a later press
        // replaces it.
        claimWait = 0;
        rebuildWidgetsWithoutTransition();
    }

    /**
     * Joins the quest titles of the keys with ", ". For keys a and b this gives "TitleA, TitleB".
     * An empty list gives an empty component.
     */
    private static net.minecraft.network.chat.Component titles(
            java.util.List<String> keys) {
        net.minecraft.network.chat.MutableComponent out =
                net.minecraft.network.chat.Component.m_237119_();
        for (int i = 0; i < keys.size(); i++) {
            out.m_7220_(i == 0
                    ? net.minecraft.network.chat.Component.m_237119_()
                    : net.minecraft.network.chat.Component.m_237113_(", "))
                    .m_7220_(StoryText.title(StoryText.quest(keys.get(i))));
        }
        return out;
    }

    private java.util.List<Boolean> rewardSignature() {
        // One boolean per known episode, in list order. The signature therefore changes when any
        // single reward becomes owed or is paid.
        return known.stream()
                .map(e -> rewardWaiting(e.key(), StoryText.quest(e.key())))
                .toList();
    }

    /**
     * True only when the quest's status is SUCCESS and at least one reward is unlocked for the
     * difficulty recorded for this quest but not yet claimed. Rewards are matched to
     * `isRewardClaimed` by their list position. The method returns false for an unknown quest or
     * when there is no quest data.
     */
    private static boolean rewardWaiting(String key, Quest quest) {
        PlayerQuestData pqd = questData();
        if (quest == null || pqd == null
                || pqd.getQuestStatus(key) != PlayerQuestData.QuestStatus.SUCCESS) return false;
        for (int i = 0; i < quest.getRewards().size(); i++) {
            if (quest.getRewards().get(i).isUnlockedFor(pqd.getQuestDifficulty(key))
                    && !pqd.isRewardClaimed(key, i)) return true;
        }
        return false;
    }

    /**
     * Row kinds stored in `Item.kind`. `Item.index` points into `known` for EPISODE rows and is -1
     * otherwise; `y` is the row's offset from the top of the list content.
     */
    private static final int HEAD = 0, EPISODE = 1, UNKNOWN = 2;
    /** One listbox row: a saga head, an episode, or the "?" sentinel. */
    private record Item(int kind, String sagaId, int index, float y, float h) {}
    /** A line shown above the action buttons, in its own colour. */
    private record Note(Component text, int colour) { }

    /**
     * The stage figure painted behind the panel. It is ticked with the screen and closed when the
     * screen goes.
     */
    private final StageFigure figure = new StageFigure();
    /**
     * Episodes in list order, rebuilt by `readEpisodes`. Item indices point into this list, so
     * items must be recomputed after it changes.
     */
    private List<EpisodeCards.Episode> known = List.of();
    /**
     * Quest key taken from the last snapshot; empty when there is no current quest.
     */
    private String current = "";
    /**
     * Key of the episode open on the right; empty when nothing is open.
     */
    private String focus = "";
    /**
     * While true, each rebuild moves the focus to the opening episode for the current quest.
     * Browsing to any other episode clears it.
     */
    private boolean following = true;
    /**
     * True while the skip confirmation pair is shown in place of the normal action.
     */
    private boolean skipAsked;
    /**
     * The last non-empty notice taken from `MenuClientState`. It stays until another non-empty
     * notice replaces it.
     */
    private String notice = "";
    /**
     * Pre-built sheet lines for the panel. They are rebuilt in `initPage` and on every tenth page
     * tick.
     */
    private QuestBoard.Body body = QuestBoard.Body.EMPTY;
    /**
     * Scroll offsets in UI units. Both are clamped again while painting because the content height
     * can shrink.
     */
    private float bodyScroll, listScroll;
    private int noteCount; // the note lines above the buttons when the panel was last painted
    /**
     * Page tick counter, used only to pace the body rebuild.
     */
    private int ticks;
    /**
     * Keys sent by the latest claim-all press.
     */
    private java.util.List<String> claimPressed = java.util.List.of();
    /**
     * Ticks left to wait for the server; 0 means no claim is pending.
     */
    private int claimWait;
    /**
     * Result line drawn under the title; null until the first claim-all press.
     */
    private net.minecraft.network.chat.Component claimLine;
    private int claimColour = 0xFF969EB0;
    private static final int CLAIM_WAIT_TICKS = 40;

    public EpisodesPage() {
        super(FrameRules.Page.STORY);
    }

    private static StatsData data() {
        // Null when there is no local player or the stats capability is absent; callers must check
        // for this.
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player == null ? null
                : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    private static PlayerQuestData questData() {
        StatsData data = data();
        return data == null ? null : data.getPlayerQuestData();
    }

    private static Predicate<String> doneIn(PlayerQuestData pqd) {
        // With null quest data the predicate rejects every key, so no episode counts as done.
        return key -> pqd != null && pqd.isQuestCompleted(key);
    }

    private BoardLayout.Layout layout() {
        // Recomputed from the current plates on each call instead of being cached.
        return FrameBoard.of(plates(), 8.0F);
    }

    private EpisodeCards.Episode shown() {
        // Null when the focus key is not in `known`, which includes an empty focus.
        int at = EpisodeCards.indexOf(known, focus);
        return at < 0 ? null : known.get(at);
    }

    @Override
    protected void initPage() {
        // An empty notice does not clear the one already held.
        String told = MenuClientState.takeNotice();
        if (!told.isEmpty()) notice = told;
        // Must run first, because `shown()`, the figure and the body all depend on `known` and the
        // focus.
        readEpisodes();
        BoardLayout.Layout l = layout();
        EpisodeCards.Episode shown = shown();
        Quest quest = shown == null ? null : StoryText.quest(shown.key());
        // The figure is set before `buildBody`, which reads `figure.present()` to size the column
        // beside it.
        figure.show(quest != null
                ? figureOf(quest, questData(), shown.key()) : null);
        buildBody(l);
        claimAll();

        // Action buttons only for an episode that can be acted on
        // or still has a reward waiting; any other row is for reading.
        if (shown == null) return;
        // Combines the same two checks that `buildBody` and `renderPanel` use to decide whether
        // the episode is "acting".
        if (!(EpisodeCards.actionable(shown, doneIn(questData()), current)
                || rewardWaiting(shown.key(), quest))) return;
        actionButtons(l);
    }

    private void readEpisodes() {
        // The current quest comes from the last snapshot, not from local quest data.
        current = MenuClientState.last().questKey();
        known = EpisodeCards.known(storySagas(current), doneIn(questData()), current);
        String before = focus;
        // Example: with `following` set and current quest q3, the focus jumps to the opening
        // episode for q3. If the player has browsed to an older episode, that focus is kept unless
        // the episode has left `known`.
        if (following || EpisodeCards.indexOf(known, focus) < 0) {
            int at = EpisodeCards.opening(known, current);
            focus = at < 0 ? "" : known.get(at).key();
            following = true;
        }
        // Opening a different episode dismisses any pending skip question and scrolls its body
        // back to the top.
        if (!focus.equals(before)) {
            skipAsked = false;
            bodyScroll = 0;
        }
    }

    /**
     * The mandatory sagas in their order, plus the saga of the current
     * quest when it is not one of them, each with its quest keys.
     */
    private static List<EpisodeCards.SagaKeys> storySagas(String current) {
        // The mandatory list is copied so that appending the current saga does not touch
        // `SagaOrder.MANDATORY`.
        List<String> ids = new ArrayList<>(SagaOrder.MANDATORY);
        String currentSaga = StoryText.sagaIdOf(current);
        // An empty saga id (no current quest) and a saga already in the mandatory list are both
        // left out, so no saga appears twice.
        if (!currentSaga.isEmpty() && !ids.contains(currentSaga)) ids.add(currentSaga);
        List<EpisodeCards.SagaKeys> out = new ArrayList<>();
        for (String id : ids) {
            out.add(new EpisodeCards.SagaKeys(id,
                    StoryText.keysOf(QuestRegistry.getClientSaga(id), id)));
        }
        return out;
    }

    /** Fighting quests show their enemy; the others show their partner. */
    private static net.minecraft.resources.ResourceLocation figureOf(
            Quest quest, PlayerQuestData pqd, String key) {
        return QuestBoard.fights(quest) ? StoryText.enemyOf(quest)
                : QuestBoard.partner(quest, pqd, key);
    }

    private List<Item> items() {
        // Sagas are collected in the order their first episode appears in `known`.
        List<Item> out = new ArrayList<>();
        List<String> sagas = new ArrayList<>();
        for (EpisodeCards.Episode episode : known) {
            if (!sagas.contains(episode.sagaId())) sagas.add(episode.sagaId());
        }
        EpisodeCards.Episode shown = shown();
        // The open saga is the focused episode's saga; with nothing focused it falls back to the
        // last saga in the list.
        String open = shown != null ? shown.sagaId()
                : sagas.isEmpty() ? "" : sagas.get(sagas.size() - 1);
        // Saga heads are only drawn when more than one saga is known. A single saga lists its
        // episodes with no head.
        boolean heads = sagas.size() > 1;
        float y = 0;
        for (String saga : sagas) {
            if (heads) {
                out.add(new Item(HEAD, saga, -1, y, 10.0F));
                // Heads are 10 units tall and take 12 units of space; episode rows are 14 tall and
                // take 16. Both leave a 2-unit gap.
                y += 12.0F;
            }
            // With heads on, only the open saga's episodes are listed; every other saga collapses
            // to its head.
            if (heads && !saga.equals(open)) continue;
            for (int i = 0; i < known.size(); i++) {
                if (known.get(i).sagaId().equals(saga)) {
                    out.add(new Item(EPISODE, saga, i, y, 14.0F));
                    y += 16.0F;
                }
            }
        }
        // Example: saga A is closed and saga B is open with three episodes. Rows land at y 0 (A's
        // head), 12 (B's head), then 24, 40 and 56 for B's episodes. The "?" row then sits at y
        // 72, whenever there is a current quest.
        if (!current.isEmpty()) {
            out.add(new Item(UNKNOWN, "", -1, y, 14.0F));
        }
        return out;
    }

    private float listHeight(List<Item> items) {
        // Content height is the bottom of the last row, 72 + 14 = 86 in the items example; an
        // empty list gives 0.
        if (items.isEmpty()) return 0;
        Item last = items.get(items.size() - 1);
        return last.y() + last.h();
    }

    private void buildBody(BoardLayout.Layout l) {
        MenuSnapshotS2CPacket s = MenuClientState.last();
        EpisodeCards.Episode shown = shown();
        // The beside column is narrower only on a wide layout that also shows a figure.
        boolean withFigure = l.wide() && figure.present();
        QuestBoard.Sheet beside = new QuestBoard.Sheet(f_96547_,
                QuestBoard.besideWidth(l, withFigure));
        QuestBoard.Sheet left = new QuestBoard.Sheet(f_96547_, QuestBoard.columnWidth(l));
        QuestBoard.Sheet right = new QuestBoard.Sheet(f_96547_, QuestBoard.columnWidth(l));
        StatsData data = data();
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        Quest quest = shown == null ? null : StoryText.quest(shown.key());
        // With nothing to read, only the snapshot line is shown, and the two columns are left
        // empty.
        if (shown == null || quest == null || data == null || player == null) {
            if (!s.line().isEmpty()) {
                beside.para(MenuPaint.lit(s.line()), 0, 0xFFCDD4E4,
                        false, 9.0F);
            }
            body = new QuestBoard.Body(beside.lines(), List.of(), List.of(), false);
            return;
        }
        PlayerQuestData pqd = data.getPlayerQuestData();
        String key = shown.key();
        boolean done = pqd.isQuestCompleted(key);
        // "Acting" means the episode can be acted on or still owes a reward. Only then are the
        // story line, requirements, power and place sections added.
        boolean acting = EpisodeCards.actionable(shown, doneIn(pqd), current)
                || rewardWaiting(key, quest);
        if (acting && !s.line().isEmpty()) {
            beside.label("gui.dmzsparking.menu.episodes.section.story");
            beside.para(MenuPaint.lit(s.line()), 0, 0xFFCDD4E4,
                    false, 9.0F);
            beside.gap();
        }
        net.minecraft.network.chat.Component description =
                StoryText.description(quest);
        if (!description.getString().isBlank()) {
            beside.label("gui.dmzsparking.menu.episodes.section.description");
            beside.para(description, 0, 0xFFCDD4E4,
                    false, 9.0F);
        }
        // Requirements are shown for an acting episode not yet accepted. They are skipped when the
        // snapshot is dynamic, names this quest, and `ArenaStartContext.managed` reports the key.
        if (acting && !pqd.isQuestAccepted(key)
                && !(s.dynamic() && key.equals(s.questKey())
                && ArenaStartContext.managed(key))) {
            boolean prerequisitesHold =
                    QuestAvailabilityChecker.isAvailable(quest, data);
            boolean requirementsHold = QuestAvailabilityChecker
                    .areStartRequirementsMet(quest, key, player, data);
            // A hold reason is only looked up for the snapshot's own quest while the snapshot is
            // dynamic.
            String hold = s.dynamic() && key.equals(s.questKey())
                    ? StoryStatus.requiredHold(s.reason(), s.line(),
                            prerequisitesHold && requirementsHold)
                    : null;
            // When both checks pass, the line shows the hold text or nothing. Otherwise
            // `QuestBoard.blocker` explains the failure and is told whether it was the
            // prerequisites that failed.
            net.minecraft.network.chat.Component missing =
                    prerequisitesHold && requirementsHold ? hold == null
                            ? null : MenuPaint.lit(hold)
                            : QuestBoard.blocker(quest, key, data, player,
                                    !prerequisitesHold);
            QuestBoard.required(left, quest, key, data, player, missing,
                    prerequisitesHold, requirementsHold, false);
        }
        // Objectives and rewards are shown for every episode, including ones that are only being
        // read.
        QuestBoard.objectives(left, quest, key, pqd, done);
        if (acting) {
            power(right, s, data, quest, key);
            where(right, s, player);
        }
        QuestBoard.rewards(right, quest, data);
        body = new QuestBoard.Body(beside.lines(), left.lines(), right.lines(), withFigure);
    }

    /**
     * The power section: the enemies, then the recommended power against
     * the player's own with a danger rating; unknown figures read "?".
     */
    private static void power(QuestBoard.Sheet out, MenuSnapshotS2CPacket s,
                               StatsData data, Quest quest, String key) {
        // Without a server figure and for a quest that is not a fight, the whole section is left
        // out.
        if (s.recommendedBP() <= 0 && !QuestBoard.fights(quest)) return;
        out.label("gui.dmzsparking.menu.episodes.section.power");
        enemies(out, data, quest, key);
        // Falls back to `overhaulPower` only when `RecommendedPower.byNumbers` agrees and the
        // server sent no figure.
        if (RecommendedPower.byNumbers(OverhaulGate.loaded(), key)
                && s.recommendedBP() <= 0) {
            overhaulPower(out, data, quest, key);
            return;
        }
        net.minecraft.network.chat.Component figure = MenuPaint.lit(
                s.recommendedBP() > 0 ? MenuPaint.number(s.recommendedBP()) : "?");
        out.pictured(QuestBoard.Marker.SCOUTER,
                coloured(MenuPaint.tr("gui.dmzsparking.menu.episodes.recommended"),
                        0xFF969EB0)
                        .m_7220_(MenuPaint.lit(" "))
                        .m_7220_(coloured(figure, 0xFFECECEC)),
                0xFFECECEC, true, null);
        net.minecraft.network.chat.MutableComponent you = coloured(
                MenuPaint.tr("gui.dmzsparking.menu.episodes.you"), 0xFF969EB0)
                .m_7220_(MenuPaint.lit(" "))
                .m_7220_(coloured(MenuPaint.lit(
                        MenuPaint.number(data.getBattlePower())), 0xFFECECEC));
        // A rating is only asked for when a figure exists. With no figure the suffix is omitted
        // entirely; when `rate` returns null it reads "?".
        Prerequisites.Danger danger = s.recommendedBP() > 0
                ? Prerequisites.rate(data.getBattlePower(), s.recommendedBP()) : null;
        if (s.recommendedBP() > 0 && danger == null) {
            you.m_7220_(MenuPaint.lit("  ")).m_7220_(coloured(
                    MenuPaint.lit("?"), 0xFFECECEC));
        } else if (danger != null) {
            // The switch expression must cover every Danger constant, so adding one to the enum
            // stops this from compiling until a colour is given.
            int colour = switch (danger) {
                case READY -> 0xFF76DE5C;
                case RISKY -> 0xFFFFCD53;
                case DANGEROUS -> 0xFFFF6054;
            };
            // The translation key is built from the lowercased constant name, for example
            // `...danger.risky`. `Locale.ROOT` keeps the lowercasing independent of the default
            // locale.
            you.m_7220_(MenuPaint.lit("  ")).m_7220_(coloured(
                    MenuPaint.tr("gui.dmzsparking.menu.episodes.danger."
                            + danger.name().toLowerCase(java.util.Locale.ROOT)), colour));
        }
        out.para(you, 13.0F, 0xFFECECEC, true, 10.0F);
        out.gap();
    }

    private static void enemies(QuestBoard.Sheet out, StatsData data,
                                Quest quest, String key) {
        PlayerQuestData pqd = data.getPlayerQuestData();
        // Uses the difficulty recorded for this quest and falls back to the player's general
        // difficulty when none is recorded.
        Difficulty difficulty = pqd == null ? null : pqd.getQuestDifficulty(key);
        if (difficulty == null && pqd != null) difficulty = pqd.getDifficulty();
        // The party counts as at least 1, even when the member list is empty or there is no quest
        // data.
        int party = pqd == null ? 1 : Math.max(1, pqd.getPartyMemberIds().size());
        for (QuestObjective objective : quest.getObjectives()) {
            if (objective instanceof KillObjective kill) {
                // Tag-based kill objectives name no single entity type, so they show the "unknown"
                // label.
                EntityType<?> type = kill.isTag() ? null : kill.resolveEntityType();
                net.minecraft.network.chat.Component name = type == null
                        ? MenuPaint.tr("gui.dragonminez.quest_tree.preview.unknown")
                        : MenuPaint.inFont(type.m_20676_());
                out.para(coloured(name, 0xFFECECEC)
                        .m_7220_(MenuPaint.lit("  "))
                        .m_7220_(OverhaulQuests.figures(quest, kill, difficulty, party)),
                        13.0F, 0xFF969EB0, false, 9.0F);
                // The optional extras line is only added when `OverhaulQuests` supplies one.
                net.minecraft.network.chat.Component extras =
                        OverhaulQuests.extras(quest, kill, difficulty);
                if (extras != null) {
                    out.para(extras, 13.0F, 0xFF969EB0,
                            false, 9.0F);
                }
            }
        }
    }

    /**
     * The power lines when no recommended figure is known: the player's
     * own Battle Power and the danger rating from {@link FightOdds}.
     */
    private static void overhaulPower(QuestBoard.Sheet out, StatsData data,
                                      Quest quest, String key) {
        net.minecraft.network.chat.MutableComponent you = coloured(
                MenuPaint.tr("gui.dmzsparking.menu.episodes.you"), 0xFF969EB0)
                .m_7220_(MenuPaint.lit(" "))
                .m_7220_(coloured(MenuPaint.lit(MenuPaint.number(data.getBattlePower())),
                        0xFFECECEC));
        out.pictured(QuestBoard.Marker.SCOUTER, you, 0xFFECECEC, true, null);
        // Rates the fight against the local player directly; a null rating reads "?".
        Prerequisites.Danger danger = FightOdds.of(quest, key, Minecraft.m_91087_().f_91074_);
        net.minecraft.network.chat.MutableComponent verdict = coloured(
                MenuPaint.tr("gui.dmzsparking.menu.episodes.danger"), 0xFF969EB0)
                .m_7220_(MenuPaint.lit(" "));
        if (danger == null) {
            verdict.m_7220_(coloured(MenuPaint.lit("?"), 0xFFECECEC));
        } else {
            int colour = switch (danger) {
                case READY -> 0xFF76DE5C;
                case RISKY -> 0xFFFFCD53;
                case DANGEROUS -> 0xFFFF6054;
            };
            verdict.m_7220_(coloured(MenuPaint.tr("gui.dmzsparking.menu.episodes.danger."
                    + danger.name().toLowerCase(java.util.Locale.ROOT)), colour));
        }
        out.para(verdict, 13.0F, 0xFFECECEC, true, 10.0F);
        out.gap();
    }

    /** "WHERE": the place, then which way and how far. */
    private static void where(QuestBoard.Sheet out, MenuSnapshotS2CPacket s, LocalPlayer player) {
        // The section only appears when the snapshot carries a target.
        if (!s.hasTarget()) return;
        out.label("gui.dmzsparking.menu.episodes.section.where");
        out.para(MenuPaint.inFont(s.place()), 0, 0xFFECECEC, true, 10.0F);
        // In another dimension, distance and bearing would be meaningless, so a "somewhere else"
        // line replaces them.
        if (!player.m_9236_().m_46472_().m_135782_().equals(s.dimension())) {
            out.para(MenuPaint.tr("gui.dmzsparking.menu.now.elsewhere"),
                    0, 0xFF6EE8FF, true, 10.0F);
        } else {
            net.minecraft.world.phys.Vec3 at = player.m_20182_();
            // Horizontal distance only, with height ignored: dx 30 and dz 40 give 50 before
            // rounding.
            double dx = s.x() - at.f_82479_, dz = s.z() - at.f_82481_;
            String wind = StoryController.compass(at,
                    net.minecraft.core.BlockPos.m_274561_(s.x(), s.y(), s.z()));
            net.minecraft.network.chat.Component way = MenuPaint.tr(
                    "gui.dmzsparking.menu.episodes.way",
                    MenuPaint.tr("gui.dmzsparking.menu.dir." + wind),
                    MenuPaint.number(StoryTracker.roundedDistance(Math.sqrt(dx * dx + dz * dz))));
            // The bearing is taken relative to the player's yaw and converted to radians for the
            // compass mark.
            out.compass(way, 0xFF6EE8FF,
                    Math.toRadians(StoryTracker.relativeBearing(dx, dz, player.m_146908_())));
        }
        out.gap();
    }

    private static net.minecraft.network.chat.MutableComponent coloured(
            net.minecraft.network.chat.Component text, int colour) {
        // The alpha byte is masked off before the colour goes on the style: 0xFF76DE5C becomes
        // 0x76DE5C.
        return text.m_6881_()
                .m_130938_(style -> style.m_178520_(colour & 0x00FFFFFF));
    }

    private void actionButtons(BoardLayout.Layout l) {
        // Picks at most one action, in this order: claim, skip confirmation, face, skip, manual
        // start, summon again, track. The later choices are read from the snapshot.
        MenuSnapshotS2CPacket s = MenuClientState.last();
        BoardLayout.Box a = l.action();
        int x = Math.round(a.x()), y = Math.round(a.y());
        int w = Math.round(a.w()), h = Math.round(a.h());
        EpisodeCards.Episode episode = shown();
        Quest quest = episode == null ? null : StoryText.quest(episode.key());
        // A waiting reward takes precedence over every story action.
        if (episode != null && rewardWaiting(episode.key(), quest)) {
            boolean npcOnly = quest.getClaimMode() == Quest.ClaimMode.NPC_ONLY;
            SlantButton button = new SlantButton(x, y, w, h, 6.0F,
                    MenuPaint.tr(npcOnly ? "gui.dmzsparking.menu.side.action.claim_npc"
                            : "gui.dmzsparking.menu.side.action.claim"),
                    npcOnly ? SlantButton.Look.DEAD : SlantButton.Look.PRIMARY, null,
                    () -> {
                        // An NPC-only reward sends nothing from here. The note drawn above the
                        // button tells the player to claim it from the NPC.
                        if (!npcOnly) {
                            NetworkHandler.sendToServer(new ClaimQuestRewardC2S(episode.key()));
                        }
                    }).scale(0.8F);
            // The NPC-only button has its `f_93623_` flag set to false, on top of its DEAD look.
            button.f_93623_ = !npcOnly;
            right(button);
            return;
        }
        if (skipAsked) {
            // Two half buttons with a 6-unit gap: a width of 100 gives halves of 47, and the
            // second starts at x + 53.
            int half = (w - 6) / 2;
            right(new SlantButton(x, y, half, h, 6.0F,
                    MenuPaint.tr("gui.dmzsparking.menu.now.button.skip_confirm"),
                    SlantButton.Look.PRIMARY, null, () -> {
                        // The prompt is cleared before asking, so a rebuild after the request no
                        // longer shows the confirmation.
                        skipAsked = false;
                        MenuClientState.ask(MenuRequestC2SPacket.Action.SKIP);
                    }).scale(0.8F));
            right(new SlantButton(x + half + 6, y, half, h, 6.0F,
                    MenuPaint.tr("gui.dmzsparking.menu.now.button.back"),
                    SlantButton.Look.ACTION, null, () -> {
                        skipAsked = false;
                        rebuildWidgetsWithoutTransition();
                    }).scale(0.8F));
            return;
        }
        if (s.canFace()) {
            net.minecraft.network.chat.Component who = s.name().getString().isEmpty()
                    ? MenuPaint.tr("gui.dmzsparking.menu.now.button.face_plain")
                    : MenuPaint.tr("gui.dmzsparking.menu.now.button.face",
                            MenuPaint.inFont(s.name()));
            // The face button is still offered when the level is too low, but with the DEAD look.
            // `note` explains the gate in that case.
            boolean gated = gated(s, data());
            right(new SlantButton(x, y, w, h, 6.0F, who,
                    gated ? SlantButton.Look.DEAD : SlantButton.Look.PRIMARY, null,
                    () -> MenuClientState.ask(MenuRequestC2SPacket.Action.FACE))
                    .scale(0.8F));
        } else if (s.canSkip()) {
            right(new SlantButton(x, y, w, h, 6.0F,
                    MenuPaint.tr("gui.dmzsparking.menu.now.button.skip"),
                    SlantButton.Look.PRIMARY, null, () -> {
                        skipAsked = true;
                        rebuildWidgetsWithoutTransition();
                    }).scale(0.8F));
        } else if ("MANUAL_START".equals(StoryText.menuReason(s.reason(), s.questKey(), questData()))) {
            right(new SlantButton(x, y, w, h, 6.0F,
                    NowScreen.startLabel(s.questKey()),
                    SlantButton.Look.PRIMARY, null,
                    () -> MenuClientState.ask(MenuRequestC2SPacket.Action.START_QUEST))
                    .scale(0.8F));
        } else if ("MANUAL_RESUMMON".equals(StoryText.menuReason(s.reason(), s.questKey(), questData()))) {
            right(new SlantButton(x, y, w, h, 6.0F,
                    MenuPaint.tr("gui.dmzsparking.menu.now.button.summon_again"),
                    SlantButton.Look.PRIMARY, null,
                    () -> MenuClientState.ask(MenuRequestC2SPacket.Action.SUMMON_AGAIN))
                    .scale(0.8F));
        } else if (s.hasTarget()) {
            // Acts as a toggle: while tracking is on, pressing it asks for TRACK_OFF.
            boolean on = s.trackerOn();
            right(new SlantButton(x, y, w, h, 6.0F,
                    MenuPaint.tr(on ? "gui.dmzsparking.menu.now.button.tracking"
                            : "gui.dmzsparking.menu.now.button.track"),
                    on ? SlantButton.Look.PRIMARY : SlantButton.Look.ACTION, null,
                    () -> MenuClientState.ask(on ? MenuRequestC2SPacket.Action.TRACK_OFF
                            : MenuRequestC2SPacket.Action.TRACK_ON))
                    .scale(0.8F));
        }
    }

    /** Whether the required level is above the player's level. */
    private static boolean gated(MenuSnapshotS2CPacket s, StatsData data) {
        // False when there is no stats data, so a missing capability never gates.
        return data != null && s.requiredLevel() > data.getLevel();
    }

    private Note note(MenuSnapshotS2CPacket s, StatsData data) {
        // Returns at most one note, in this order: NPC-only claim, skip question, held notice,
        // level gate. It returns null when none applies.
        EpisodeCards.Episode episode = shown();
        Quest quest = episode == null ? null : StoryText.quest(episode.key());
        if (episode != null && rewardWaiting(episode.key(), quest)
                && quest.getClaimMode() == Quest.ClaimMode.NPC_ONLY) {
            return new Note(MenuPaint.tr("gui.dragonminez.quests.claim_from_npc.tooltip"),
                    0xFFF5C850);
        }
        if (skipAsked) {
            return new Note(MenuPaint.tr("gui.dmzsparking.menu.now.skip.question"), 0xFFFFCD53);
        }
        if (!notice.isEmpty()) {
            return new Note(MenuPaint.lit(notice), 0xFFFFCD53);
        }
        // Only reached with non-null data, because `gated` is false without it.
        if (gated(s, data) && s.canFace()) {
            return new Note(MenuPaint.tr("gui.dmzsparking.menu.now.level_gate",
                    s.requiredLevel(), data.getLevel()), 0xFFFF6054);
        }
        return null;
    }

    private void browseTo(int index, boolean sound) {
        // Out-of-range indices are ignored, including the -1 a saga head gives when none of its
        // episodes is known.
        if (index < 0 || index >= known.size()) return;
        String key = known.get(index).key();
        // Re-selecting the open episode does nothing, so the body keeps its scroll position.
        if (key.equals(focus)) return;
        focus = key;
        // Browsing back to the current quest resumes following; any other key stops it.
        following = key.equals(current);
        skipAsked = false;
        bodyScroll = 0;
        if (sound && f_96541_ != null) {
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119752_(
                    MainSounds.UI_MENU_SWITCH.get(), 1.0F));
        }
        // The list is scrolled before the rebuild, so the new row is already in view when painted.
        reveal();
        rebuildWidgetsWithoutTransition();
    }

    private void reveal() {
        // Scrolls as little as needed. A row above the view is aligned to the top and a row below
        // it to the bottom. With a 50-high view, row y 72 and h 14, a scroll of 0 becomes 86 - 50
        // = 36.
        BoardLayout.Layout l = layout();
        float view = l.list().h();
        for (Item item : items()) {
            if (item.kind() != EPISODE
                    || !known.get(item.index()).key().equals(focus)) continue;
            if (item.y() < listScroll) listScroll = item.y();
            else if (item.y() + item.h() > listScroll + view) {
                listScroll = item.y() + item.h() - view;
            }
            return;
        }
    }

    private static void pip() {
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(
                MainSounds.PIP_MENU.get(), 1.0F));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The frame handles clicks first; only left clicks inside the list box are used here.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        if (button != 0) return false;
        BoardLayout.Layout l = layout();
        BoardLayout.Box list = l.list();
        // The list's slide offset is taken at partial tick 0.
        double x = toUiX(mouseX) - leftOffset(0);
        double y = toUiY(mouseY);
        if (x < list.x() || x > list.right() || y < list.y() || y > list.bottom()) return false;
        for (Item item : items()) {
            float top = list.y() + item.y() - listScroll;
            // Row hits include the top edge and exclude the bottom edge, so the boundary between
            // two rows belongs to the lower one.
            if (y < top || y >= top + item.h()) continue;
            if (item.kind() == EPISODE) {
                browseTo(item.index(), false);
                pip();
            } else if (item.kind() == HEAD) {
                // A saga head opens the last known episode of its saga.
                int target = -1;
                // The loop keeps the last match, so the saga's latest known episode is opened.
                for (int i = 0; i < known.size(); i++) {
                    if (known.get(i).sagaId().equals(item.sagaId())) target = i;
                }
                browseTo(target, false);
                pip();
            }
            // Any row hit consumes the click, including the "?" row, which has no action.
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        BoardLayout.Layout l = layout();
        double x = toUiX(mouseX), y = toUiY(mouseY);
        BoardLayout.Box list = l.list();
        // The list's wheel area reaches 6 units to the right to cover its scrollbar.
        if (x >= list.x() && x <= list.right() + 6 && y >= list.y() && y <= list.bottom()) {
            // 18 units per wheel step, clamped between 0 and the content height minus the view
            // height.
            listScroll = Mth.m_14036_(listScroll - (float) delta * 18f, 0,
                    Math.max(0, listHeight(items()) - list.h()));
            return true;
        }
        BoardLayout.Box panel = l.panel();
        if (x >= panel.x() && x <= panel.right() && y >= panel.y() && y <= panel.bottom()) {
            // The limit comes from `maxBodyScroll`, which uses the note count from the last paint.
            bodyScroll = Mth.m_14036_(bodyScroll - (float) delta * 18f, 0, maxBodyScroll(l));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Left or Up moves to the previous episode; Right or Down moves to the next.
        boolean back = keyCode == GLFW.GLFW_KEY_LEFT || keyCode == GLFW.GLFW_KEY_UP;
        boolean on = keyCode == GLFW.GLFW_KEY_RIGHT || keyCode == GLFW.GLFW_KEY_DOWN;
        // Arrows are left alone during a menu switch or while a text box has focus, so they can
        // still move the caret.
        if ((back || on) && !isSwitchingMenu && !(m_7222_() instanceof EditBox)) {
            int at = EpisodeCards.indexOf(known, focus);
            browseTo(back ? EpisodeCards.previous(known, at) : EpisodeCards.next(known, at), true);
            // Whenever the arrows apply, they are consumed, even when the focus does not move.
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    protected void tickPage() {
        // The claim wait is checked every tick, before the throttle below.
        tickClaim();
        // The body is rebuilt on every tenth tick, keeping distance, compass and status lines
        // fresh without rebuilding every frame.
        if (++ticks % 10 != 0) return;
        timed("body", () -> buildBody(layout()));
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        figure.tick();
    }

    @Override
    public void m_7861_() {
        // Releases the figure before handing on to the parent.
        figure.close();
        super.m_7861_();
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        MenuSnapshotS2CPacket s = MenuClientState.last();
        BoardLayout.Layout l = layout();
        FrameRules.Plates p = plates();
        EpisodeCards.Episode shown = shown();
        // The title shows the focused episode's saga, then the current quest's saga, then the "no
        // story" text.
        String sagaId = shown != null ? shown.sagaId() : StoryText.sagaIdOf(current);
        Component title = sagaId.isEmpty()
                ? MenuPaint.tr("gui.dmzsparking.menu.episodes.no_story")
                : StoryText.sagaName(QuestRegistry.getClientSaga(sagaId));
        float titleY = p.top().y() + 4.0F + topOffset(partialTick);
        QuestBoard.middleTitle(g, f_96547_, title, getUiWidth() / 2f, titleY,
                p.right().x() - p.left().right() - 8.0F);
        if (claimLine != null) {
            // Text is drawn at 0.75 scale, so the available width is divided by 0.75 to get the
            // unscaled width to fit.
            FormattedCharSequence line = MenuPaint.fit(f_96547_, claimLine,
                    (int) ((p.right().x() - p.left().right() - 8.0F) / 0.75F));
            MenuPaint.text(g, f_96547_, line,
                    getUiWidth() / 2f - f_96547_.m_92724_(line) * 0.75F / 2f,
                    titleY + 32, claimColour, true, 0.75F);
        }

        // The stage floor sits 56 units above the bottom of the UI.
        int floor = getUiHeight() - 50 - 6;
        QuestBoard.stage(g, f_96547_, figure, getUiWidth() / 2f, floor,
                p.right().x() - p.left().right() - 16,
                Math.round(floor - titleY - 18), null);

        int dx = leftOffset(partialTick);
        MenuPaint.plate(g, p.left().x() + dx, p.left().y(), p.left().w(), p.left().h(), 200, true);
        renderList(g, l, mouseX, mouseY, dx);
        renderPanel(g, l, s, shown, rightOffset(partialTick));
    }

    private void renderList(GuiGraphics g, BoardLayout.Layout l,
                            int mouseX, int mouseY, int dx) {
        BoardLayout.Box list = l.list();
        float x = list.x() + dx;
        List<Item> items = items();
        // With no rows, the snapshot line is wrapped into the list box in place of episodes.
        if (items.isEmpty()) {
            float y = list.y();
            for (FormattedCharSequence line : MenuPaint.wrap(f_96547_,
                    MenuPaint.lit(MenuClientState.last().line()),
                    (int) (list.w() / 0.75F))) {
                MenuPaint.text(g, f_96547_, line, x, y,
                        0xFFCDD4E4, false, 0.75F);
                y += 8;
            }
            return;
        }
        // Clamped again here because the list can shrink between wheel events.
        listScroll = Mth.m_14036_(listScroll, 0, Math.max(0, listHeight(items) - list.h()));
        PlayerQuestData pqd = questData();
        MenuSnapshotS2CPacket s = MenuClientState.last();
        EpisodeCards.Episode shown = shown();
        // The clip reaches 2 units above and to the left of the list and 6 to the right, leaving
        // room for row edges and the scrollbar.
        g.m_280588_(toScreenCoord(x - 2), toScreenCoord(list.y() - 2),
                toScreenCoord(x + list.w() + 6), toScreenCoord(list.bottom()));
        // The finally block pops the clip even if painting a row throws.
        try {
            for (Item item : items) {
                float y = list.y() + item.y() - listScroll;
                // Rows wholly outside the view are not painted.
                if (y + item.h() < list.y() - 2 || y > list.bottom()) continue;
                // Hover also requires the mouse to be inside the list vertically, so rows clipped
                // at the edges do not light up.
                boolean hot = mouseX >= x && mouseX <= x + list.w()
                        && mouseY >= y && mouseY < y + item.h()
                        && mouseY >= list.y() && mouseY <= list.bottom();
                if (item.kind() == UNKNOWN) {
                    QuestBoard.unknown(g, f_96547_, x, y, list.w());
                } else if (item.kind() == HEAD) {
                    boolean open = shown != null && shown.sagaId().equals(item.sagaId());
                    // Heads of sagas other than the current quest's saga are passed with the `all`
                    // flag set.
                    boolean all = !item.sagaId().equals(StoryText.sagaIdOf(current));
                    Component name = MenuPaint.lit(StoryText.sagaName(
                                    QuestRegistry.getClientSaga(item.sagaId()))
                            .getString().toUpperCase(java.util.Locale.ROOT));
                    QuestBoard.head(g, f_96547_, x, y, list.w(), name, open, all, hot);
                } else {
                    EpisodeCards.Episode episode = known.get(item.index());
                    String key = episode.key();
                    boolean done = pqd != null && pqd.isQuestCompleted(key);
                    // A completed episode is never marked current, even when its key matches.
                    boolean isCurrent = key.equals(current) && !done;
                    boolean chosen = key.equals(focus);
                    String reason = StoryText.menuReason(s.reason(), s.questKey(), pqd);
                    Component tag = isCurrent
                            ? StoryText.storyTag(reason, s.leader()) : null;
                    QuestBoard.row(g, f_96547_, x, y, list.w(), done,
                            MenuPaint.lit(String.valueOf(episode.number())),
                            StoryText.title(StoryText.quest(key)),
                            tag, StoryText.tagColour(reason),
                            chosen, isCurrent, hot && !chosen);
                }
            }
        } finally {
            g.m_280618_();
        }
        QuestBoard.scrollbar(g, x + list.w() + 3, list.y(), list.h(),
                listHeight(items), listScroll);
    }

    private float bodyBottom(BoardLayout.Layout l, int noteLines) {
        // Each note line takes 8 units off the body: a bottom of 200 with 2 note lines leaves 184.
        return l.body().bottom() - noteLines * 8;
    }

    /**
     * Uses the note lines renderPanel last drew, so the wheel and renderPanel agree on the limit.
     */
    private float maxBodyScroll(BoardLayout.Layout l) {
        // The 4 added units pad the end of the content.
        return Math.max(0, QuestBoard.bodyHeight(body, l) + 4
                - (bodyBottom(l, noteCount) - l.body().y()));
    }

    /**
     * The right plate: the opened episode's title and tag, its scrolling
     * body, a note above the action buttons, and the difficulty.
     */
    private void renderPanel(GuiGraphics g, BoardLayout.Layout l,
                             MenuSnapshotS2CPacket s, EpisodeCards.Episode shown, int dx) {
        BoardLayout.Box p = l.panel();
        PlayerQuestData pqd = questData();
        StatsData data = data();
        Component title;
        Component tag = null;
        int tagColour = 0xFF969EB0;
        boolean acting = false;
        if (shown == null) {
            // Nothing is focused, so the panel shows the "no story" title with no tag.
            title = MenuPaint.tr("gui.dmzsparking.menu.episodes.no_story");
        } else {
            Quest quest = StoryText.quest(shown.key());
            title = StoryText.title(quest);
            boolean done = pqd != null && pqd.isQuestCompleted(shown.key());
            acting = EpisodeCards.actionable(shown, doneIn(pqd), current)
                    || rewardWaiting(shown.key(), quest);
            // A done tag takes precedence over the live story tag.
            if (done) {
                tag = MenuPaint.tr("gui.dmzsparking.menu.episodes.tag.done");
                tagColour = 0xFF76DE5C;
            } else if (acting) {
                String reason = StoryText.menuReason(s.reason(), s.questKey(), pqd);
                tag = StoryText.storyTag(reason, s.leader());
                tagColour = StoryText.tagColour(reason);
            }
        }
        QuestBoard.sheetPlate(g, f_96547_, l, dx, title, tag, tagColour);

        // Notes are only drawn for an acting episode; a row that is only being read gets none.
        Note note = acting ? note(s, data) : null;
        List<FormattedCharSequence> noteLines = note == null ? List.of()
                : QuestBoard.noteLines(f_96547_, note.text(), p.w() - 24);
        float top = l.body().y();
        // Stored so that the next wheel event clamps against the same body height drawn here.
        noteCount = noteLines.size();
        float bottom = bodyBottom(l, noteCount);
        bodyScroll = Mth.m_14036_(bodyScroll, 0,
                Math.max(0, QuestBoard.bodyHeight(body, l) + 4 - (bottom - top)));
        // The body and its scrollbar are skipped when 8 units or less remain.
        if (bottom - top > 8) {
            g.m_280588_(toScreenCoord(p.x() + dx + 1), toScreenCoord(top),
                    toScreenCoord(p.right() + dx - 1), toScreenCoord(bottom));
            try {
                QuestBoard.body(g, f_96547_, body, l, dx, bodyScroll, top, bottom,
                        figure, null);
            } finally {
                g.m_280618_();
            }
            QuestBoard.scrollbar(g, p.right() + dx - 4, top + 2, bottom - top - 4,
                    QuestBoard.bodyHeight(body, l) + 4, bodyScroll);
        }

        BoardLayout.Box a = l.action();
        if (!noteLines.isEmpty()) {
            // The note sits just above the action box, 3 units over its top edge.
            QuestBoard.note(g, f_96547_, noteLines, a.x() + dx, a.y() - 3, note.colour());
        }
        // The difficulty line moves up 8 units per note line, so it keeps clear of the note.
        QuestBoard.difficulty(g, f_96547_, a.right() + dx,
                FrameBoard.difficultyY(l) - noteLines.size() * 8,
                pqd, a.w());
    }
}
