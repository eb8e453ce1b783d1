/*
 * Builds and draws the movie-saga quest page. Each refresh reads the client player's quest data
 * into a Chain of 50 per-quest slots, then folds it into one immutable View: the known films, the
 * list rows, the picked quest's sheet, its action and blocker, and the stage figure. Most drawing,
 * clicking, scrolling and key handling work from that View. The pick is kept as a film id plus a
 * quest number, where 0 means follow the film's current quest, and read() corrects both when they
 * stop being valid. A press re-reads the view, sends the matching packet and marks the quest
 * pending. A static cool-down map is shared by all instances, and a started quest that spawns its
 * own enemy closes the page once it shows as accepted.
 */
package com.nornelio.dmzsparking.client.menu;

import com.dragonminez.client.gui.character.QuestTreeScreen;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.C2S.ClaimQuestRewardC2S;
import com.dragonminez.common.network.C2S.QuestActionC2S;
import com.dragonminez.common.network.C2S.SetTrackedQuestC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestPrerequisites;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.quest.QuestTextFormatter;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.blaze3d.platform.InputConstants;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.menu.frame.MenuFrame;
import com.nornelio.dmzsparking.fighter.KanonRules;
import com.nornelio.dmzsparking.menu.AlliesTravelRules;
import com.nornelio.dmzsparking.menu.BoardLayout;
import com.nornelio.dmzsparking.menu.Films;
import com.nornelio.dmzsparking.menu.FrameBoard;
import com.nornelio.dmzsparking.menu.FrameRules;
import com.nornelio.dmzsparking.menu.MenuSnapshotS2CPacket;
import com.nornelio.dmzsparking.menu.SideQuestRules;
import com.nornelio.dmzsparking.story.LookoutGuardian;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The page that lists the {@code movies_saga} films and their quests, with the
 * picked quest's sheet, its action button and a figure on the stage beside them.
 */
public final class MoviesPage extends MenuFrame {
    /** How long a started or re-summoned quest waits before it may be re-summoned. */
    private static final long RESUMMON_COOLDOWN_MS = 60_000L;

    /** How long the page waits for a started quest to be accepted before it stops closing itself. */
    private static final int CLOSE_WAIT_TICKS = 60;

    /** How long a pressed action may go unanswered before the label is trusted again. */
    private static final int ANSWER_WAIT_TICKS = 20;

    /**
     * Translation key of the plain locked message. It is the reason shown for the DMZ block, and
     * read() compares against it through sameText so that this message is never listed as a
     * missing requirement.
     */
    private static final String LOCKED = "message.dragonminez.quest.start.locked";

    /**
     * Maps a quest key to the wall-clock millisecond from which re-summoning is allowed again.
     * press() writes it for both START and RESUMMON; in this class entries are only put, never
     * removed. Because the map is static, a cool-down survives closing and reopening the page.
     */
    private static final Map<String, Long> RESUMMON_READY_AT = new HashMap<>();

    /**
     * Static, so the failure warning is logged at most once for all page instances together.
     */
    private static boolean warned;

    /**
     * Row kinds stored in Entry.kind. renderList treats any kind other than HEAD and UNKNOWN as a
     * quest row.
     */
    private static final int HEAD = 0;
    private static final int QUEST = 1;
    private static final int UNKNOWN = 2;

    /** The whole movie chain, each array indexed by quest number minus one. */
    private record Chain(Saga[] sagas, String[] keys, Films.Status[] states,
                         boolean[] owed, boolean[] fights, Quest[] quests, int[] index) {
    }

    /** A row in the list: a film header, a quest, or the placeholder for films still unknown. */
    private record Entry(int kind, Films.Film film, int questId, Component title, boolean done,
                         boolean current, Component tag, int tagColour,
                         float y, float h) {
    }

    /** Everything drawn and clicked, read on each refresh. */
    private record View(List<Films.Film> known, List<Entry> entries, Films.Film film,
                        String key, Quest quest, int questId, SideQuestRules.State state,
                        SideQuestRules.Action action, boolean tracked, boolean gated,
                        Films.Block block, ResourceLocation stage, int stageSide,
                        Component reason, QuestBoard.Body body) {
        /**
         * Shown before data can be read, or when the chain or player is missing. Its null film
         * makes renderPanel show the "none" text, and its NONE action keeps initPage from adding a
         * button.
         */
        static final View EMPTY = new View(List.of(), List.of(), null, "", null, 0,
                SideQuestRules.State.LOCKED, SideQuestRules.Action.NONE, false, false,
                Films.Block.NONE, null, 0, Component.m_237119_(), QuestBoard.Body.EMPTY);

        /** A start or re-summon that something blocks cannot be pressed. */
        boolean dead() {
            // For example, START with block GUARDIAN is dead, so initPage draws the button DEAD
            // and press() refuses it. TRACK and CLAIM are never dead, because read() always gives
            // them block NONE.
            return (action == SideQuestRules.Action.START
                    || action == SideQuestRules.Action.RESUMMON)
                    && block != Films.Block.NONE;
        }
    }

    /**
     * Fed by refresh through show(next.stage()), advanced on every screen tick and closed when the
     * screen is removed.
     */
    private final StageFigure figure = new StageFigure();

    /**
     * Replaced as a whole by refresh and never changed in place. Methods copy it into a local
     * first so that one pass reads a single consistent view.
     */
    private View view = View.EMPTY;

    /** The film last picked, by id. */
    private String filmShown;

    /** The quest last picked <i>inside</i> {@link #filmShown}; {@code 0} follows the film's current quest. */
    private int questShown;

    /**
     * Both are in UI units. listScroll is clamped to [0, listHeight - list height] in renderList
     * and the scroll handler; bodyScroll is clamped the same way in renderPanel.
     */
    private float listScroll;
    private float bodyScroll;

    /** The quest key the body scroll belongs to: a different one starts at its top. */
    private String scrolledFor = "";

    /**
     * ticks drives the refresh on every fifth tick. told makes the info log line appear once per
     * page instance, on the first refresh that has a film.
     */
    private int ticks;
    private boolean told;

    /**
     * The last press still waiting for the server. While it is set, the button for that key is
     * drawn DEAD, press() ignores the same key and refresh runs every tick. It clears after
     * ANSWER_WAIT_TICKS, or earlier once refresh sees a different key or action.
     */
    private String pendingKey;
    private SideQuestRules.Action pendingAction;
    private int pendingTicks;

    /**
     * The started quest whose acceptance closes the page. closeTicks counts down from
     * CLOSE_WAIT_TICKS, and reaching zero gives up.
     */
    private String closeKey;
    private int closeTicks;

    public MoviesPage() {
        super(FrameRules.Page.MOVIES);
    }

    /** Whether the movies page should be offered. */
    public static boolean available() {
        // Any failure while reading the quest data hides the page instead of breaking the menu.
        // The verdict is left to Films.pageShows, given every state plus whether the chain's first
        // quest (slot 0) could be started right now.
        try {
            StatsData stats = stats();
            Chain chain = chain(stats);
            if (chain == null) {
                return false;
            }
            // Slot 0 stays null when no entry is numbered 1. firstAvailable is then false.
            Quest first = chain.quests()[0];
            boolean firstAvailable = first != null
                    && chain.states()[0] == Films.Status.NOT_STARTED
                    && QuestAvailabilityChecker.isSagaQuestAvailable(
                            first, chain.sagas()[0], chain.index()[0], stats);
            return Films.pageShows(firstAvailable, chain.states());
        } catch (RuntimeException | LinkageError error) {
            warnOnce(error);
            return false;
        }
    }

    /**
     * read() depends on MenuClientState.last() for film, guardian and travel blocks, so the page
     * asks for server snapshots.
     */
    @Override
    protected boolean wantsSnapshot() {
        return true;
    }

    /** What the page shows; it is rebuilt only when this changes. */
    @Override
    protected Object signature() {
        // The snapshot version forces a rebuild whenever new server data arrives. The film id, the
        // quest key, the action, the block and the flags cover what the button shows. The known
        // ids change the list, and pendingKey makes the button turn DEAD and back when a press
        // starts or ends.
        View current = view;
        List<String> known = new ArrayList<>();
        for (Films.Film film : current.known()) {
            known.add(film.id());
        }
        return List.of(MenuClientState.version(), current.film() == null ? "" : current.film().id(),
                current.key(), current.action().name(), current.block().name(),
                current.gated(), current.tracked(), known,
                pendingKey == null ? "" : pendingKey);
    }

    @Override
    protected void initPage() {
        // Refreshes first so that the button reflects current data and not the view from before
        // the rebuild.
        refresh();
        BoardLayout.Layout layout = layout();
        View current = view;
        // gated implies a button action, and a missing quest always comes with action NONE. This
        // returns whenever there is nothing to press.
        if (!current.gated() && (current.quest() == null || !hasButton(current.action()))) {
            return;
        }
        SideQuestRules.Action action = current.action();
        Component label;
        SlantButton.Look look;
        Runnable onPress;
        // A needed difficulty choice takes the button over. Its label points to the difficulty,
        // and pressing it switches to the quest tree screen instead of running the quest action.
        if (current.gated()) {
            label = MenuPaint.tr("gui.dmzsparking.menu.side.action.difficulty");
            look = SlantButton.Look.ACTION;
            onPress = () -> switchMenu(new QuestTreeScreen());
        } else {
            label = MenuPaint.tr(labelKey(current));
            // A press for this very quest is still unanswered.
            boolean waiting = pendingKey != null && pendingKey.equals(current.key());
            // CLAIM_AT_NPC is always drawn DEAD. press() has no case for it, so the button only
            // carries the reason shown beside it.
            look = waiting || current.dead() || action == SideQuestRules.Action.CLAIM_AT_NPC
                    ? SlantButton.Look.DEAD : lookOf(action);
            // The key and action are captured now, so the lambda presses what the button showed.
            // press() then checks that both still match after its own refresh.
            String key = current.key();
            onPress = () -> press(key, action);
        }
        BoardLayout.Box actionBox = layout.action();
        // The button fills the layout's action box, rounded to whole units, and is drawn at 0.8
        // scale.
        SlantButton button = new SlantButton(
                Math.round(actionBox.x()), Math.round(actionBox.y()),
                Math.round(actionBox.w()), Math.round(actionBox.h()),
                6.0f, label, look, null, onPress).scale(0.8f);
        button.look(look);
        right(button);
    }

    // ---------- Navigation ----------

    private void step(int direction) {
        // Moves through the known films in list order. For example, with known [A, B, C] and B
        // shown, +1 opens C; from C, +1 gives next = 3, which is not below the size, so nothing
        // changes. When filmShown is not among the known films, at is -1 and nothing happens.
        List<Films.Film> known = view.known();
        int at = indexOf(known, filmShown);
        int next = at + direction;
        if (at < 0 || next < 0 || next >= known.size()) {
            return;
        }
        show(known.get(next));
    }

    /** Opens a film on its current quest. */
    private void show(Films.Film film) {
        // Reopening the same film does nothing, so clicking its header keeps the picked quest.
        // refresh must run before reveal, because reveal reads the new film's rows from the view.
        if (!film.id().equals(filmShown)) {
            filmShown = film.id();
            questShown = 0;
            refresh();
            reveal();
        }
    }

    /** Opens a quest of the shown film; picking the film's current quest follows it again. */
    private void choose(int questId) {
        // Picking the film's current quest stores 0, so the page keeps following the current quest
        // as the film advances. For example, with current quest 12, clicking 12 stores 0 and
        // clicking 11 stores 11. Without a film follow is -1, so every id is stored as given.
        int follow = view.film() == null ? -1 : currentOf(view.film());
        int next = questId == follow ? 0 : questId;
        if (next != questShown) {
            questShown = next;
            refresh();
            reveal();
        }
    }

    /** Walks the list up/down to the previous/next quest row. */
    private void stepQuest(int direction) {
        // Only quest rows count, so headers and the unknown placeholder are skipped. When several
        // films are known, only the shown film lists quests, so the walk stays inside that film.
        // An unlisted current quest gives at = -1, and nothing moves.
        List<Integer> ids = new ArrayList<>();
        for (Entry entry : view.entries()) {
            if (entry.kind() == QUEST) {
                ids.add(entry.questId());
            }
        }
        int at = ids.indexOf(view.questId());
        int next = at + direction;
        if (at < 0 || next < 0 || next >= ids.size()) {
            return;
        }
        choose(ids.get(next));
    }

    /** The quest a film currently opens on, or -1 without a chain. */
    private int currentOf(Films.Film film) {
        // Reads stats and the chain afresh instead of using the view. Without a chain it returns
        // -1, so no quest id can match it.
        StatsData stats = stats();
        Chain chain = chain(stats);
        return chain == null ? -1 : Films.current(film, chain.states(), chain.owed());
    }

    // ---------- Tick ----------

    @Override
    protected void tickPage() {
        ticks++;
        // The countdown runs only while a key is pending. After ANSWER_WAIT_TICKS ticks without an
        // answer, the button stops waiting.
        if (pendingKey != null && --pendingTicks <= 0) {
            pendingKey = null;
        }
        tickClose();
        // Every tick while an answer is pending, otherwise every fifth tick.
        if (pendingKey != null || ticks % 5 == 0) {
            timed("refresh", this::refresh);
        }
    }

    @Override
    public void m_86600_() {
        // Also advances the stage figure, which is animated separately from the page's own tick
        // logic.
        super.m_86600_();
        figure.tick();
    }

    @Override
    public void m_7861_() {
        // The figure is closed before the superclass removal runs.
        figure.close();
        super.m_7861_();
    }

    /**
     * Closes the page once the started quest shows as accepted, or gives up
     * once the wait runs out.
     */
    private void tickClose() {
        // Acceptance is checked before the countdown, so an acceptance that arrives on the last
        // tick still closes the page. Without stats the wait simply runs down.
        if (closeKey == null) {
            return;
        }
        StatsData stats = stats();
        if (stats != null
                && stats.getPlayerQuestData().getQuestStatus(closeKey) == PlayerQuestData.QuestStatus.ACCEPTED) {
            closeKey = null;
            m_7379_();
            return;
        }
        if (--closeTicks <= 0) {
            closeKey = null;
        }
    }

    // ---------- Data ----------

    private BoardLayout.Layout layout() {
        // Recomputed on every call from the current plates with 8 units of margin; it is never
        // cached.
        return FrameBoard.of(plates(), 8f);
    }

    /**
     * Any failure inside read leaves View.EMPTY and logs a warning once, so the page goes blank
     * instead of throwing during a tick or a draw.
     */
    private void refresh() {
        View next = View.EMPTY;
        BoardLayout.Layout layout = layout();
        try {
            next = read(layout);
        } catch (RuntimeException | LinkageError error) {
            warnOnce(error);
        }
        // The body scroll restarts only when a different quest is on the board.
        if (!next.key().equals(scrolledFor)) {
            scrolledFor = next.key();
            bodyScroll = 0f;
        }
        // A pending press is over once the quest or its action changed.
        if (pendingKey != null && (!pendingKey.equals(next.key()) || next.action() != pendingAction)) {
            pendingKey = null;
        }
        // The field is swapped only after the scroll and pending checks, so those checks compare
        // the old state against the new view.
        view = next;
        figure.show(next.stage());
        // Logs a single summary per page instance, once a film is actually known.
        if (!told && next.film() != null) {
            told = true;
            DMZSparking.LOGGER.info(
                    "[Menu] movies page: {} of {} films known, {} on {} ({}), figure {}{}, action {}{}.",
                    next.known().size(), Films.FILMS.size(), next.film().id(), next.key(), next.state(),
                    next.stage(), next.stageSide() == 0 ? "" : " (film figure, side " + next.stageSide() + ")",
                    next.action(), next.dead() ? " dead: " + next.block() : "");
        }
    }

    /**
     * Null when there is no client player or when the player lacks the stats capability.
     */
    private static StatsData stats() {
        Player player = Minecraft.m_91087_().f_91074_;
        return player == null ? null
                : StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
    }

    /**
     * Returns null unless stats exist and the client knows the movies_saga. The arrays have 50
     * slots indexed by quest number minus one, so entry numbers must lie in 1..50; any other
     * number throws, and refresh or available catches it. Slots with no entry keep their defaults:
     * null quest, false flags and index 0.
     */
    private static Chain chain(StatsData stats) {
        Saga saga = QuestRegistry.getClientSaga("movies_saga");
        if (stats == null || saga == null || saga.getQuests() == null) {
            return null;
        }
        PlayerQuestData pqd = stats.getPlayerQuestData();
        Films.Status[] states = new Films.Status[50];
        boolean[] owed = new boolean[50];
        boolean[] fights = new boolean[50];
        Quest[] quests = new Quest[50];
        Saga[] sagas = new Saga[50];
        String[] keys = new String[50];
        int[] index = new int[50];

        // Walks the entries MovieQuestList draws from all client sagas. The movies_saga lookup
        // above only decides whether a chain exists at all.
        for (MovieQuestList.Entry entry : MovieQuestList.entries(QuestRegistry.getClientSagas())) {
            Quest quest = entry.quest();
            int id = entry.number();
            String key = entry.key();
            PlayerQuestData.QuestStatus status = pqd.getQuestStatus(key);
            states[id - 1] = status(status);
            // Owed means the quest succeeded but at least one reward unlocked at its difficulty is
            // still unclaimed.
            owed[id - 1] = status == PlayerQuestData.QuestStatus.SUCCESS
                    && unclaimed(pqd, key, quest);
            fights[id - 1] = QuestBoard.fights(quest);
            quests[id - 1] = quest;
            sagas[id - 1] = entry.saga();
            keys[id - 1] = key;
            index[id - 1] = entry.index();
        }
        return new Chain(sagas, keys, states, owed, fights, quests, index);
    }

    /**
     * A null status and every status not named in the switch map to NOT_STARTED.
     */
    private static Films.Status status(PlayerQuestData.QuestStatus status) {
        if (status == null) {
            return Films.Status.NOT_STARTED;
        }
        return switch (status) {
            case SUCCESS -> Films.Status.SUCCESS;
            case FAILED -> Films.Status.FAILED;
            case ACCEPTED -> Films.Status.ACCEPTED;
            default -> Films.Status.NOT_STARTED;
        };
    }

    private View read(BoardLayout.Layout layout) {
        Player player = Minecraft.m_91087_().f_91074_;
        StatsData stats = stats();
        Chain chain = chain(stats);
        if (player == null || chain == null) {
            return View.EMPTY;
        }
        PlayerQuestData pqd = stats.getPlayerQuestData();
        // afterTop is true once any TOP_END quest is completed. Films.known uses it to widen the
        // set of films shown.
        boolean afterTop = KanonRules.TOP_END.stream().anyMatch(pqd::isQuestCompleted);
        List<Films.Film> known = Films.known(chain.states(), afterTop);
        if (known.isEmpty()) {
            return View.EMPTY;
        }
        // Keep the picked film while it is still known.
        Films.Film film = Films.byId(filmShown);
        // A film that is no longer known, or a missing pick, falls back to the chain's opening
        // film. The quest pick resets with it.
        if (film == null || !known.contains(film)) {
            film = Films.opening(chain.states(), chain.owed());
            filmShown = film.id();
            questShown = 0;
        }

        // A picked quest no longer listed falls back to the film's current one.
        List<Integer> lived = Films.knownQuests(film, chain.states(), chain.owed());
        // questShown 0 is also reset to 0 here, which is harmless because 0 already means follow
        // the current quest.
        if (!lived.contains(questShown)) {
            questShown = 0;
        }

        // For example, with questShown 0 and current quest 7 the sheet shows 7; with questShown 5,
        // still listed, it shows 5.
        int cardQuest = Films.current(film, chain.states(), chain.owed());
        int questId = questShown > 0 ? questShown : cardQuest;
        List<Entry> entries = entries(known, film, lived, cardQuest, chain);

        Quest quest = chain.quests()[questId - 1];
        if (quest == null) {
            // The list is still shown, but without a key or quest the sheet is empty and the NONE
            // action gives no button.
            return new View(known, entries, film, "", null, questId, SideQuestRules.State.LOCKED,
                    SideQuestRules.Action.NONE, false, false, Films.Block.NONE, null, 0,
                    Component.m_237119_(), QuestBoard.Body.EMPTY);
        }
        String key = chain.keys()[questId - 1];
        PlayerQuestData.QuestStatus status = pqd.getQuestStatus(key);
        boolean completed = status == PlayerQuestData.QuestStatus.SUCCESS;
        boolean accepted = status == PlayerQuestData.QuestStatus.ACCEPTED;
        boolean failed = status == PlayerQuestData.QuestStatus.FAILED;
        // Available only when the quest has no success, accepted or failed status and the
        // saga-level checker agrees.
        boolean available = !completed && !accepted && !failed
                && QuestAvailabilityChecker.isSagaQuestAvailable(
                quest, chain.sagas()[questId - 1], chain.index()[questId - 1], stats);
        SideQuestRules.State state = SideQuestRules.state(completed, chain.owed()[questId - 1],
                accepted, failed, available);
        // Tracked only while accepted, and only when this quest's key is the one stored as
        // tracked.
        boolean tracked = accepted && key.equals(pqd.getTrackedQuestId());
        Long readyAt = RESUMMON_READY_AT.get(key);
        // No entry means ready. For example, a start at time t stores t + 60 000, so at t + 30 000
        // re-summoning is not ready and at t + 60 000 it is.
        boolean resummonReady = readyAt == null || System.currentTimeMillis() >= readyAt;
        SideQuestRules.Action action = state == SideQuestRules.State.LOCKED
                // A locked quest still shows its start button.
                ? SideQuestRules.Action.START
                : SideQuestRules.action(state, true,
                quest.getClaimMode() == Quest.ClaimMode.NPC_ONLY, false,
                accepted && enemiesMissing(pqd, key, quest), resummonReady, tracked);
        // In these states the requirements still matter, so they are computed and later listed.
        // Otherwise both hold flags stay false.
        boolean open = state == SideQuestRules.State.AVAILABLE
                || state == SideQuestRules.State.FAILED
                || state == SideQuestRules.State.LOCKED;
        boolean prerequisitesHold = open && QuestAvailabilityChecker.isAvailable(quest, stats);
        boolean requirementsHold = open
                && QuestAvailabilityChecker.areStartRequirementsMet(quest, key, player, stats);
        // LOCKED is never startable, even when its requirements hold, so a locked quest's START is
        // judged by Films.startBlock with startable false.
        boolean startable = (state == SideQuestRules.State.AVAILABLE
                || state == SideQuestRules.State.FAILED) && requirementsHold;
        // The DMZ blocker text is asked for only when the quest could be started in principle but
        // cannot be now. It is told whether the quest is locked.
        Component dmzReason = open && !startable
                ? QuestBoard.blocker(quest, key, stats, player,
                state == SideQuestRules.State.LOCKED) : null;

        MenuSnapshotS2CPacket snapshot = MenuClientState.last();
        // START is judged by Films.startBlock from the snapshot. RESUMMON is blocked by FILM when
        // the server has answered with a film block; otherwise by ELSEWHERE when the server says
        // this non-movies quest is away for travel; otherwise NONE. Every other action is never
        // blocked.
        Films.Block block = switch (action) {
            case START -> Films.startBlock(MenuClientState.answered(),
                    MenuClientState.dynamic(), snapshot.filmBlock(),
                    LookoutGuardian.needsGuardian(quest), snapshot.guardian(), startable);
            case RESUMMON -> MenuClientState.answered() && MenuClientState.dynamic()
                    && !snapshot.filmBlock().isEmpty()
                    ? Films.Block.FILM
                    : MenuClientState.answered() && MenuClientState.dynamic()
                    && !key.startsWith("movies_saga:") && key.equals(snapshot.questKey())
                    && "TRAVEL".equals(snapshot.reason()) ? Films.Block.ELSEWHERE : Films.Block.NONE;
            default -> Films.Block.NONE;
        };
        // Only actions that have a button can be gated by the difficulty choice.
        boolean gated = hasButton(action) && gated(pqd, player);
        Component reason = reason(block, snapshot, action, gated);

        // stageSide stays 0 unless the figure is borrowed from another quest in the film. It then
        // holds the sign of that quest's number against the shown one: for stageQuest 9 and
        // questId 7, Integer.compare gives 1, and renderContent captions it "later".
        int stageSide = 0;
        ResourceLocation stage;
        if (chain.fights()[questId - 1]) {
            stage = StoryText.enemyOf(quest);
        } else {
            // Without a fight the partner stands on the stage, else the nearest fight in the film.
            stage = QuestBoard.partner(quest, pqd, key);
            if (stage == null) {
                // A stageQuest below 1 means the film has no fight to borrow, so no figure is
                // shown and no side is set.
                int stageQuest = Films.stageQuest(film, questId, chain.fights());
                stage = stageQuest < 1 ? null : StoryText.enemyOf(chain.quests()[stageQuest - 1]);
                stageSide = stageQuest < 1 ? 0 : Integer.compare(stageQuest, questId);
            }
        }

        // The figure is used only in the wide layout and only for an entity type the registry
        // knows. This flag also narrows the beside column and is passed into the body.
        boolean withFigure = layout.wide() && stage != null
                && ForgeRegistries.ENTITY_TYPES.containsKey(stage);
        // The plain "locked" message names no requirement, so it is not listed as missing.
        Component missing = dmzReason != null
                && !sameText(dmzReason, LOCKED) ? dmzReason : null;
        // beside holds the heading, the status line and the description; left holds requirements
        // and objectives; right holds power, place and rewards.
        QuestBoard.Sheet beside = new QuestBoard.Sheet(f_96547_, QuestBoard.besideWidth(layout, withFigure));
        QuestBoard.Sheet left = new QuestBoard.Sheet(f_96547_, QuestBoard.columnWidth(layout));
        QuestBoard.Sheet right = new QuestBoard.Sheet(f_96547_, QuestBoard.columnWidth(layout));
        // The film's name and the quest's number in it.
        beside.label(MenuPaint.lit(
                        MenuPaint.tr(film.key()).getString().toUpperCase(Locale.ROOT) + " - ")
                .m_7220_(MenuPaint.tr("gui.dmzsparking.menu.movies.quest_single",
                        Films.position(film, questId))));
        // A quest with a waiting reward or a finished quest gets a status line instead of its next
        // objective.
        if (state == SideQuestRules.State.CLAIMABLE) {
            beside.para(MenuPaint.tr("gui.dmzsparking.menu.movies.reward_waiting"),
                    0f, 0xFFF5C850, true, 10f);
        } else if (state == SideQuestRules.State.DONE) {
            beside.para(MenuPaint.tr("gui.dmzsparking.menu.movies.seen_through"),
                    0f, 0xFF76DE5C, true, 10f);
        } else {
            beside.para(nextObjective(quest, key, pqd), 0f, 0xFFECECEC, true, 10f);
        }
        beside.gap();
        // The description section is left out entirely when the text is blank.
        Component description = StoryText.description(quest);
        if (!description.getString().isBlank()) {
            beside.label("gui.dmzsparking.menu.episodes.section.description");
            beside.para(description, 0f, 0xFFCDD4E4, false, 9f);
        }
        // Requirements come before the objectives.
        if (open) {
            // The final flag is true only when the player is in a party and the action is START.
            QuestBoard.required(left, quest, key, stats, player, missing,
                    prerequisitesHold, requirementsHold,
                    pqd.isInParty() && action == SideQuestRules.Action.START);
        }
        QuestBoard.objectives(left, quest, key, pqd, completed);
        power(right, quest, key, pqd, state);
        where(right, quest);
        QuestBoard.rewards(right, quest, stats);
        // The three columns' lines are frozen into the body, which the scroll clamps and
        // renderPanel measure.
        QuestBoard.Body body = new QuestBoard.Body(beside.lines(),
                left.lines(), right.lines(), withFigure);
        return new View(known, entries, film, key, quest, questId, state, action,
                tracked, gated, block, stage, stageSide, reason, body);
    }

    /**
     * Rows are laid out in one top-to-bottom pass: a header is 10 units high with a 12-unit step,
     * and a quest row is 14 high with a 16-unit step. For example, with known [A, B], B shown and
     * quests [5, 6]: A's head sits at 0, B's at 12, quest 5 at 24, quest 6 at 40, and the unknown
     * row at 56, for a list height of 70.
     */
    private static List<Entry> entries(List<Films.Film> known, Films.Film shown, List<Integer> lived,
                                       int cardQuest, Chain chain) {
        List<Entry> out = new ArrayList<>();
        // With a single known film no header is drawn, and that film's quests start at the top.
        boolean heads = known.size() > 1;
        float y = 0f;
        for (Films.Film film : known) {
            if (heads) {
                // The header is marked done when Films.done counts every quest of the film.
                boolean all = Films.done(film, chain.states()) == film.size();
                out.add(new Entry(HEAD, film, 0,
                        MenuPaint.lit(MenuPaint.tr(film.key()).getString().toUpperCase(Locale.ROOT)),
                        all, false, null, 0, y, 10f));
                y += 12f;
            }
            // With several films, only the shown one lists its quests.
            if (heads && film != shown) {
                continue;
            }
            // lived belongs to the shown film, and only the shown film reaches this loop, so these
            // ids always belong to it.
            for (int questId : lived) {
                Quest quest = chain.quests()[questId - 1];
                Films.Status status = chain.states()[questId - 1];
                boolean owed = chain.owed()[questId - 1];
                // A quest with a reward still waiting does not count as done.
                boolean done = status == Films.Status.SUCCESS && !owed;
                Component tag = null;
                int tagColour = 0xFF969EB0;
                // Tags take priority in this order: reward, then active, then failed. Other rows
                // have no tag and keep the default grey.
                if (owed) {
                    tag = MenuPaint.tr("gui.dmzsparking.menu.side.state.reward");
                    tagColour = 0xFFF5C850;
                } else if (status == Films.Status.ACCEPTED) {
                    tag = MenuPaint.tr("gui.dmzsparking.menu.side.state.active");
                    tagColour = 0xFFEE781E;
                } else if (status == Films.Status.FAILED) {
                    tag = MenuPaint.tr("gui.dmzsparking.menu.side.state.failed");
                    tagColour = 0xFFFF6054;
                }
                // A slot with no quest still gets a row, titled "?".
                Component title = quest == null ? MenuPaint.lit("?") : StoryText.title(quest);
                // The current-quest marker is cleared once the quest is done.
                out.add(new Entry(QUEST, film, questId, title, done,
                        questId == cardQuest && !done, tag, tagColour, y, 14f));
                y += 16f;
            }
        }
        // The placeholder appears while the chain still has a current quest and not every film is
        // known yet.
        if (Films.chainCurrent(chain.states()) != -1 && known.size() < Films.FILMS.size()) {
            // More films remain to be unlocked.
            out.add(new Entry(UNKNOWN, null, 0, Component.m_237119_(),
                    false, false, null, 0, y, 14f));
        }
        return List.copyOf(out);
    }

    /**
     * Picks the first objective whose progress is below its requirement, or the last one when all
     * are met. For example, with progress [2/2, 1/3, 0/1] it picks index 1 and appends "1/3" if
     * that objective type is counted. A null or empty objective list gives empty text.
     */
    private static Component nextObjective(Quest quest, String key, PlayerQuestData pqd) {
        List<QuestObjective> objectives = quest.getObjectives();
        if (objectives == null || objectives.isEmpty()) {
            return Component.m_237119_();
        }
        int at = objectives.size() - 1;
        for (int i = 0; i < objectives.size(); i++) {
            if (pqd.getObjectiveProgress(key, i) < quest.getObjectiveRequired(pqd, key, i)) {
                at = i;
                break;
            }
        }
        QuestObjective objective = objectives.get(at);
        MutableComponent text = MenuPaint.inFont(QuestTextFormatter.describeObjective(objective));
        if (SideQuestRules.counted(objective.getType().name())) {
            text.m_7220_(MenuPaint.lit("  " + pqd.getObjectiveProgress(key, at)
                    + "/" + quest.getObjectiveRequired(pqd, key, at)));
        }
        return text;
    }

    /**
     * An active quest uses the difficulty it was taken at; any other state uses the player's
     * current difficulty. A null result falls back to NORMAL.
     */
    private static Difficulty difficultyOf(PlayerQuestData pqd, String key, SideQuestRules.State state) {
        Difficulty d = state == SideQuestRules.State.ACTIVE
                ? pqd.getQuestDifficulty(key) : pqd.getDifficulty();
        return d == null ? Difficulty.NORMAL : d;
    }

    private static boolean sameText(Component text, String key) {
        // Compares the resolved strings in the current language, so a blocker built from the same
        // key matches even when it is a different component object.
        return text != null && text.getString().equals(Component.m_237115_(key).getString());
    }

    /**
     * Checked in this order: a needed difficulty choice, then the claim-at-NPC hint, then the
     * block. For FILM and GUARDIAN the server's own line is preferred, with a local translation
     * when it is blank.
     */
    private static Component reason(Films.Block block, MenuSnapshotS2CPacket snapshot,
                                    SideQuestRules.Action action, boolean gated) {
        if (gated) {
            return MenuPaint.tr("gui.dmzsparking.menu.side.difficulty_first");
        }
        if (action == SideQuestRules.Action.CLAIM_AT_NPC) {
            return MenuPaint.tr("gui.dragonminez.quests.claim_from_npc.tooltip");
        }
        return switch (block) {
            case NONE -> Component.m_237119_();
            case FILM -> blank(snapshot.filmBlockLine())
                    ? MenuPaint.tr("gui.dmzsparking.menu.movies.blocked")
                    : MenuPaint.inFont(snapshot.filmBlockLine());
            case GUARDIAN -> blank(snapshot.guardianLine())
                    ? MenuPaint.tr("gui.dmzsparking.menu.movies.asking")
                    : MenuPaint.inFont(snapshot.guardianLine());
            case DMZ -> MenuPaint.tr(LOCKED);
            case ELSEWHERE -> MenuPaint.lit(snapshot.line());
        };
    }

    private static boolean blank(Component text) {
        return text == null || text.getString().isBlank();
    }

    /**
     * True when some reward unlocked at the difficulty the quest was taken at is not yet claimed,
     * with rewards matched by list index. It is called only for quests with SUCCESS status.
     */
    private static boolean unclaimed(PlayerQuestData pqd, String key, Quest quest) {
        List<QuestReward> rewards = quest.getRewards();
        for (int i = 0; i < rewards.size(); i++) {
            if (rewards.get(i).isUnlockedFor(pqd.getQuestDifficulty(key))
                    && !pqd.isRewardClaimed(key, i)) {
                return true;
            }
        }
        return false;
    }

    /** An accepted quest whose summon is still missing some of its QUEST enemies. */
    private static boolean enemiesMissing(PlayerQuestData pqd, String key, Quest quest) {
        List<QuestObjective> objectives = quest.getObjectives();
        for (int i = 0; i < objectives.size(); i++) {
            if (objectives.get(i) instanceof KillObjective kill
                    && kill.getSpawnMode() == KillObjective.SpawnMode.QUEST
                    && pqd.getObjectiveProgress(key, i) < quest.getObjectiveRequired(pqd, key, i)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the quest has a kill objective whose enemies the quest spawns itself. */
    private static boolean spawnsQuestEnemy(Quest quest) {
        // A null quest counts as spawning nothing.
        if (quest == null) {
            return false;
        }
        for (QuestObjective objective : quest.getObjectives()) {
            if (objective instanceof KillObjective kill
                    && kill.getSpawnMode() == KillObjective.SpawnMode.QUEST) {
                return true;
            }
        }
        return false;
    }

    /** Whether a difficulty must be chosen first; in a party only the leader chooses. */
    private static boolean gated(PlayerQuestData pqd, Player player) {
        // For example, a party member who is not the leader is never gated, even without a chosen
        // difficulty, so the normal action button shows.
        return !pqd.isDifficultyChosen()
                && (!pqd.isInParty() || pqd.isPartyLeader(player.m_20148_()));
    }

    // ---------- Sections ----------

    private static void power(QuestBoard.Sheet out, Quest quest,
                              String key, PlayerQuestData pqd, SideQuestRules.State state) {
        // Every kill objective gets a scouter-marked name, its figures and any extras. A quest
        // without kills gets a single "no fight" line.
        List<KillObjective> kills = new ArrayList<>();
        for (QuestObjective objective : quest.getObjectives()) {
            if (objective instanceof KillObjective kill) {
                kills.add(kill);
            }
        }
        out.label("gui.dmzsparking.menu.episodes.section.power");
        if (kills.isEmpty()) {
            out.para(MenuPaint.tr("gui.dmzsparking.menu.movies.no_fight"),
                    0f, 0xFFCDD4E4, false, 9f);
            out.gap();
            return;
        }
        Difficulty difficulty = difficultyOf(pqd, key, state);
        // An empty member list still counts the player, so the figures are computed for at least
        // one.
        int party = Math.max(1, pqd.getPartyMemberIds().size());
        for (KillObjective kill : kills) {
            out.pictured(QuestBoard.Marker.SCOUTER, enemyName(kill), 0xFFECECEC, true, null);
            out.para(OverhaulQuests.figures(quest, kill, difficulty, party),
                    13f, 0xFF969EB0, false, 9f);
            Component extras = OverhaulQuests.extras(quest, kill, difficulty);
            if (extras != null) {
                out.para(extras, 13f, 0xFF969EB0, false, 9f);
            }
        }
        out.gap();
    }

    private static Component enemyName(KillObjective kill) {
        // A tag-based kill has no single entity type, so it and any unresolved type show the
        // unknown label.
        EntityType<?> type = kill.isTag() ? null : kill.resolveEntityType();
        return MenuPaint.inFont(type == null
                ? Component.m_237115_("gui.dragonminez.quest_tree.preview.unknown")
                : type.m_20676_());
    }

    /**
     * Where the quest takes place: the home of an NPC to talk to, else the biome and
     * dimension its start requirements name, else anywhere.
     */
    private static Component placeOf(Quest quest) {
        // The first talk objective whose NPC has a known home wins; NPCs without a home are
        // skipped. Otherwise a biome and a dimension together are combined, a single one is shown
        // alone, and none at all reads as anywhere.
        for (QuestObjective objective : quest.getObjectives()) {
            if (objective instanceof TalkToObjective talk) {
                AlliesTravelRules.Home home = AlliesTravelRules.home(talk.getNpcId());
                if (home != null) {
                    return MenuPaint.tr("gui.dmzsparking.menu.masters.home." + home.key());
                }
            }
        }
        // Slot 0 holds the biome id and slot 1 the dimension id; both are filled by the recursive
        // overload below.
        String[] found = new String[2];
        placeOf(quest.getStartRequirements(), found);
        Component biome = found[0] == null ? null : QuestTextFormatter.resolveBiomeName(found[0]);
        Component dimension = found[1] == null ? null : QuestTextFormatter.resolveDimensionName(found[1]);
        if (biome != null && dimension != null) {
            return MenuPaint.tr("gui.dmzsparking.menu.movies.place", biome, dimension);
        }
        if (biome == null && dimension == null) {
            return MenuPaint.tr("gui.dmzsparking.menu.movies.anywhere");
        }
        return MenuPaint.inFont(biome != null ? biome : dimension);
    }

    private static void where(QuestBoard.Sheet out, Quest quest) {
        out.label("gui.dmzsparking.menu.episodes.section.where");
        out.para(placeOf(quest), 0f, 0xFFECECEC, true, 10f);
        // The extra hint is shown only for quests that spawn their own kill enemy.
        if (spawnsQuestEnemy(quest)) {
            out.para(MenuPaint.tr("gui.dmzsparking.menu.movies.enemy_near"),
                    0f, 0xFF6EE8FF, false, 9f);
        }
        out.gap();
    }

    /** Takes the first place stamp the requirements carry (biome, dimension), at any depth. */
    private static void placeOf(QuestPrerequisites group, String[] found) {
        // The search is depth-first, and the first stamp found of each kind wins. For example,
        // [nested{BIOME a}, BIOME b] yields a, because the nested group is searched before later
        // siblings.
        if (group == null || group.conditions() == null) {
            return;
        }
        for (QuestPrerequisites.Condition condition : group.conditions()) {
            if (condition == null) {
                continue;
            }
            if (condition.isNestedGroup()) {
                placeOf(condition.getNested(), found);
                continue;
            }
            if (condition.getType() == QuestPrerequisites.ConditionType.BIOME && found[0] == null) {
                found[0] = condition.getBiomeId();
            } else if (condition.getType() == QuestPrerequisites.ConditionType.DIMENSION && found[1] == null) {
                found[1] = condition.getDimensionId();
            }
        }
    }

    // ---------- Actions ----------

    private void press(String key, SideQuestRules.Action expected) {
        // Re-reads the view so a stale button cannot send anything. It bails when there are no
        // stats, when the quest or action changed since the button was built, when the action is
        // blocked or gated, or when the same key is already pending.
        refresh();
        View now = view;
        StatsData stats = stats();
        if (stats == null || !key.equals(now.key()) || now.action() != expected
                || now.dead() || now.gated() || key.equals(pendingKey)) {
            return;
        }
        long time = System.currentTimeMillis();
        switch (expected) {
            case START -> {
                NetworkHandler.sendToServer(
                        new QuestActionC2S(QuestActionC2S.ActionType.START, key, ""));
                // Starting a quest also starts the re-summon cool-down, so a re-summon waits 60
                // seconds after the start.
                RESUMMON_READY_AT.put(key, time + RESUMMON_COOLDOWN_MS);
                // A quest that spawns its own enemy closes the page once it is accepted.
                if (spawnsQuestEnemy(now.quest())) {
                    closeKey = key;
                    closeTicks = CLOSE_WAIT_TICKS;
                }
            }
            case RESUMMON -> {
                NetworkHandler.sendToServer(new QuestActionC2S(QuestActionC2S.ActionType.RESUMMON, key, ""));
                RESUMMON_READY_AT.put(key, time + RESUMMON_COOLDOWN_MS);
            }
            case TRACK -> {
                NetworkHandler.sendToServer(new SetTrackedQuestC2S(key));
                // The tracked id is also set locally at once, so the next refresh shows the quest
                // as tracked.
                stats.getPlayerQuestData().setTrackedQuestId(key);
            }
            case CLAIM -> NetworkHandler.sendToServer(new ClaimQuestRewardC2S(key));
            // Every other action, including CLAIM_AT_NPC, sends nothing and leaves nothing
            // pending.
            default -> {
                return;
            }
        }
        DMZSparking.LOGGER.info("[Menu] film quest {}: {} sent to DragonMineZ.", key, expected);
        // Marked pending only after a packet was sent. This makes the button dead and refreshes
        // the view every tick until the answer arrives or the wait runs out.
        pendingKey = key;
        pendingAction = expected;
        pendingTicks = ANSWER_WAIT_TICKS;
    }

    private static boolean hasButton(SideQuestRules.Action action) {
        // The switch has no default and must cover every action, so adding a new Action constant
        // forces a decision here.
        return switch (action) {
            case START, RESUMMON, TRACK, CLAIM, CLAIM_AT_NPC -> true;
            case NONE, ASK_GIVER -> false;
        };
    }

    private static SlantButton.Look lookOf(SideQuestRules.Action action) {
        // Start and claim get the primary look, re-summon and track the action look, and
        // everything else, including claim at NPC, is dead.
        return switch (action) {
            case START, CLAIM -> SlantButton.Look.PRIMARY;
            case RESUMMON, TRACK -> SlantButton.Look.ACTION;
            default -> SlantButton.Look.DEAD;
        };
    }

    private static String labelKey(View current) {
        // START on a failed quest reads as restart. The default covers CLAIM_AT_NPC, the only
        // other button action that reaches this method.
        return switch (current.action()) {
            case START -> current.state() == SideQuestRules.State.FAILED
                    ? "gui.dmzsparking.menu.side.action.restart"
                    : "gui.dmzsparking.menu.side.action.start";
            case RESUMMON -> "gui.dmzsparking.menu.side.action.resummon";
            case TRACK -> "gui.dmzsparking.menu.side.action.track";
            case CLAIM -> "gui.dmzsparking.menu.side.action.claim";
            default -> "gui.dmzsparking.menu.side.action.claim_npc";
        };
    }

    // ---------- Input ----------

    /** Left/right step through the films, up/down through the listed quests. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The arrow keys are always consumed, even when no step is possible.
        if (keyCode == InputConstants.KEY_LEFT || keyCode == InputConstants.KEY_RIGHT) {
            step(keyCode == InputConstants.KEY_LEFT ? -1 : 1);
            return true;
        }
        if (keyCode == InputConstants.KEY_UP || keyCode == InputConstants.KEY_DOWN) {
            stepQuest(keyCode == InputConstants.KEY_UP ? -1 : 1);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The superclass, which handles buttons, gets the click first. Only the primary button
        // selects rows.
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0) {
            return false;
        }
        BoardLayout.Box list = layout().list();
        // The left plate's offset is removed from x so that the click lines up with the entry
        // coordinates.
        double x = toUiX(mouseX) - leftOffset(0f);
        double y = toUiY(mouseY);
        if (x < list.x() || x > list.right() || y < list.y() || y > list.bottom()) {
            return false;
        }
        for (Entry entry : view.entries()) {
            // Rows are hit on [top, top + h), so the gaps between rows hit nothing. A hit on the
            // unknown placeholder is consumed without any effect.
            float top = list.y() + entry.y() - listScroll;
            if (y < top || y >= top + entry.h()) {
                continue;
            }
            if (entry.kind() == HEAD) {
                show(entry.film());
                pip();
            } else if (entry.kind() == QUEST) {
                choose(entry.questId());
                pip();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        BoardLayout.Layout layout = layout();
        double x = toUiX(mouseX);
        double y = toUiY(mouseY);
        BoardLayout.Box list = layout.list();
        // The list's hit area reaches 6 units further right to take in its scrollbar. Each wheel
        // notch scrolls 18 units.
        if (x >= list.x() && x <= list.right() + 6f && y >= list.y() && y <= list.bottom()) {
            listScroll = Mth.m_14036_(listScroll - (float) delta * 18f, 0f,
                    Math.max(0f, listHeight() - list.h()));
            return true;
        }
        BoardLayout.Box panel = layout.panel();
        if (x >= panel.x() && x <= panel.right() && y >= panel.y() && y <= panel.bottom()) {
            // Same clamp as renderPanel, including its 4 units of padding and the 8 units per note
            // line, so both agree on the limit.
            int notes = blank(view.reason()) ? 0
                    : QuestBoard.noteLines(f_96547_, view.reason(), panel.w() - 24f).size();
            // For example, a body 100 units high with 2 note lines leaves 84 visible; a body
            // height of 126 plus 4 of padding gives 130, so the scroll stops at 46.
            bodyScroll = Mth.m_14036_(bodyScroll - (float) delta * 18f, 0f,
                    Math.max(0f, QuestBoard.bodyHeight(view.body(), layout) + 4f
                            - (layout.body().h() - notes * 8f)));
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Rows are stored in y order, so the bottom of the last row is the full list height.
     */
    private float listHeight() {
        List<Entry> entries = view.entries();
        if (entries.isEmpty()) {
            return 0f;
        }
        Entry last = entries.get(entries.size() - 1);
        return last.y() + last.h();
    }

    /** Scrolls the list so the opened quest's row is in view. */
    private void reveal() {
        // The local named view shadows the field, so the field is read as this.view. Scrolling is
        // minimal: a row above the window is aligned to its top edge, and a row below to its
        // bottom edge. For example, with a window 100 high, scroll 0 and a row at y 120 with
        // height 14, the scroll becomes 34.
        float view = layout().list().h();
        for (Entry entry : this.view.entries()) {
            if (entry.kind() != QUEST || entry.questId() != this.view.questId()
                    || entry.film() != this.view.film()) {
                continue;
            }
            // A row already fully visible leaves the scroll unchanged.
            if (entry.y() < listScroll) {
                listScroll = entry.y();
            } else if (entry.y() + entry.h() > listScroll + view) {
                listScroll = entry.y() + entry.h() - view;
            }
            return;
        }
    }

    private static void pip() {
        // Plays the menu pip sound as a UI sound when a row is picked.
        Minecraft.m_91087_().m_91106_().m_120367_(
                SimpleSoundInstance.m_119752_(MainSounds.PIP_MENU.get(), 1.0f));
    }

    private static int indexOf(List<Films.Film> known, String id) {
        // Returns -1 when the id is not found, including a null id.
        for (int i = 0; i < known.size(); i++) {
            if (known.get(i).id().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    // ---------- Draw ----------

    /** The stage figure between the plates, then the list plate and the quest panel. */
    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The stage figure is drawn first, between the two plates. Its caption reads later or
        // earlier when the figure is borrowed from another quest, and there is none otherwise.
        View current = view;
        BoardLayout.Layout layout = layout();
        var plates = plates();

        Component caption = current.stageSide() == 0 ? null
                : MenuPaint.tr(current.stageSide() > 0
                ? "gui.dmzsparking.menu.movies.later" : "gui.dmzsparking.menu.movies.earlier");
        // The stage floor sits 56 units above the bottom of the UI. The stage is as wide as the
        // gap between the plates minus 16, and as tall as the space from the floor to the plates'
        // top minus 24.
        int floor = getUiHeight() - 50 - 6;
        QuestBoard.stage(graphics, f_96547_, figure,
                getUiWidth() / 2f, floor,
                plates.right().x() - plates.left().right() - 16,
                floor - plates.left().y() - 24, caption);

        // The list plate and its rows share the left offset, and the panel uses the right offset.
        int dx = leftOffset(partialTick);
        MenuPaint.plate(graphics, plates.left().x() + dx, plates.left().y(),
                plates.left().w(), plates.left().h(), 200, true);
        renderList(graphics, layout, mouseX, mouseY, dx);
        renderPanel(graphics, layout, current, rightOffset(partialTick));
    }

    private void renderList(GuiGraphics graphics, BoardLayout.Layout layout, int mouseX, int mouseY, int dx) {
        BoardLayout.Box list = layout.list();
        float x = list.x() + dx;
        View current = view;
        // With no rows the text is wrapped at the list width divided by 0.75, because it is drawn
        // at 0.75 scale. For example, a list 90 wide wraps at 120 units, which fill 90 once
        // scaled.
        if (current.entries().isEmpty()) {
            float y = list.y();
            for (var line : MenuPaint.wrap(f_96547_, MenuPaint.tr("gui.dmzsparking.menu.movies.none"),
                    (int) (list.w() / 0.75f))) {
                MenuPaint.text(graphics, f_96547_, line, x, y, 0xFFCDD4E4, false, 0.75f);
                y += 8f;
            }
            return;
        }

        // Clamped again here because the rows may have shrunk since the last scroll.
        listScroll = Mth.m_14036_(listScroll, 0f, Math.max(0f, listHeight() - list.h()));
        // The clipping area extends 2 units left and up and 6 right for the scrollbar. The finally
        // block makes sure it is closed even if a row throws.
        graphics.m_280588_(toScreenCoord(x - 2f), toScreenCoord(list.y() - 2f),
                toScreenCoord(x + list.w() + 6f), toScreenCoord(list.bottom()));
        try {
            for (Entry entry : current.entries()) {
                float y = list.y() + entry.y() - listScroll;
                // Rows lying wholly outside the visible window are skipped.
                if (y + entry.h() < list.y() - 2f || y > list.bottom()) {
                    continue;
                }
                // The hot test also checks the list's vertical bounds, so the clipped-out parts of
                // a row never highlight.
                boolean hot = mouseX >= x && mouseX <= x + list.w()
                        && mouseY >= y && mouseY < y + entry.h()
                        && mouseY >= list.y() && mouseY <= list.bottom();
                switch (entry.kind()) {
                    case HEAD -> QuestBoard.head(graphics, f_96547_, x, y, list.w(),
                            entry.title(), entry.film() == current.film(), entry.done(), hot);
                    case UNKNOWN -> QuestBoard.unknown(graphics, f_96547_, x, y, list.w());
                    default -> {
                        // The films are compared by reference, so a quest row is chosen only when
                        // it sits in the film that is open.
                        boolean chosen = entry.film() == current.film() && entry.questId() == current.questId();
                        // Each row is numbered by its position inside its film.
                        QuestBoard.row(graphics, f_96547_, x, y, list.w(),
                                entry.done(),
                                MenuPaint.lit(String.valueOf(Films.position(entry.film(), entry.questId()))),
                                entry.title(), entry.tag(), entry.tagColour(), chosen,
                                entry.current(), hot && !chosen);
                    }
                }
            }
        } finally {
            graphics.m_280618_();
        }
        QuestBoard.scrollbar(graphics, x + list.w() + 3f, list.y(), list.h(), listHeight(), listScroll);
    }

    private void renderPanel(GuiGraphics graphics, BoardLayout.Layout layout, View current, int dx) {
        BoardLayout.Box panel = layout.panel();
        // Without a film the panel shows the page title and the "none" text, wrapped for 0.75
        // scale like the empty list.
        if (current.film() == null) {
            QuestBoard.sheetPlate(graphics, f_96547_, layout, dx,
                    MenuPaint.tr("gui.dmzsparking.menu.page.movies"), null, 0);
            float y = layout.body().y() + 2f;
            for (var line : MenuPaint.wrap(f_96547_, MenuPaint.tr("gui.dmzsparking.menu.movies.none"),
                    (int) (layout.single().w() / 0.75f))) {
                MenuPaint.text(graphics, f_96547_, line, layout.single().x() + dx, y, 0xFFCDD4E4, false, 0.75f);
                y += 8f;
            }
            return;
        }

        // Without a quest the film's name becomes the title and no state tag is shown.
        Component title = current.quest() == null
                ? MenuPaint.lit(MenuPaint.tr(current.film().key()).getString())
                : StoryText.title(current.quest());
        Component tag = current.quest() == null ? null : stateLabel(current.state());
        QuestBoard.sheetPlate(graphics, f_96547_, layout, dx, title, tag, stateColour(current.state()));

        // Each note line takes 8 units from the bottom of the body. The clamp here matches the one
        // in the scroll handler, so both use the same limit.
        List<FormattedCharSequence> noteLines = blank(current.reason()) ? List.of()
                : QuestBoard.noteLines(f_96547_, current.reason(), panel.w() - 24f);
        float top = layout.body().y();
        float bottom = layout.body().bottom() - noteLines.size() * 8f;
        float content = QuestBoard.bodyHeight(current.body(), layout) + 4f;
        bodyScroll = Mth.m_14036_(bodyScroll, 0f, Math.max(0f, content - (bottom - top)));

        // The body and its scrollbar are drawn only when more than 8 units remain visible.
        if (bottom - top > 8f) {
            graphics.m_280588_(toScreenCoord(panel.x() + dx + 1f), toScreenCoord(top),
                    toScreenCoord(panel.right() + dx - 1f), toScreenCoord(bottom));
            try {
                QuestBoard.body(graphics, f_96547_, current.body(), layout, dx, bodyScroll,
                        top, bottom, figure, null);
            } finally {
                graphics.m_280618_();
            }
            QuestBoard.scrollbar(graphics, panel.right() + dx - 4f, top + 2f, bottom - top - 4f,
                    content, bodyScroll);
        }

        BoardLayout.Box actionBox = layout.action();
        // The notes sit just above the action box, and the soft colour is used only for the
        // claim-at-NPC hint.
        if (!noteLines.isEmpty()) {
            // A claim-at-NPC hint stays soft; a blocker stands out.
            int colour = current.action() == SideQuestRules.Action.CLAIM_AT_NPC
                    ? 0xFFCDD4E4 : 0xFFFFCD53;
            QuestBoard.note(graphics, f_96547_, noteLines,
                    actionBox.x() + dx, actionBox.y() - 3f, colour);
        }
        StatsData stats = stats();
        // The difficulty display moves up by the same 8 units per note line. Without stats it is
        // given null.
        QuestBoard.difficulty(graphics, f_96547_, actionBox.right() + dx,
                FrameBoard.difficultyY(layout) - noteLines.size() * 8f,
                stats == null ? null : stats.getPlayerQuestData(), actionBox.w());
    }

    private static Component stateLabel(SideQuestRules.State state) {
        // LOCKED has no tag, which matches the sheet showing no state for it.
        return switch (state) {
            case LOCKED -> null;
            case AVAILABLE -> MenuPaint.tr("gui.dmzsparking.menu.side.state.available");
            case CLAIMABLE -> MenuPaint.tr("gui.dmzsparking.menu.side.state.reward");
            case DONE -> MenuPaint.tr("gui.dmzsparking.menu.side.state.done");
            case ACTIVE -> MenuPaint.tr("gui.dmzsparking.menu.side.state.active");
            case FAILED -> MenuPaint.tr("gui.dmzsparking.menu.side.state.failed");
        };
    }

    private static int stateColour(SideQuestRules.State state) {
        // AVAILABLE and LOCKED share one colour. The others reuse the colours of the list tags.
        return switch (state) {
            case ACTIVE -> 0xFFEE781E;
            case FAILED -> 0xFFFF6054;
            case CLAIMABLE -> 0xFFF5C850;
            case DONE -> 0xFF76DE5C;
            case AVAILABLE, LOCKED -> 0xFF6EE8FF;
        };
    }

    private static void warnOnce(Throwable error) {
        // Only the first failure is logged, with its stack trace. Later failures still leave the
        // page empty, but silently.
        if (!warned) {
            warned = true;
            DMZSparking.LOGGER.warn("[Menu] movies: DragonMineZ' film chain could not be read, "
                    + "the page stays empty.", error);
        }
    }
}
