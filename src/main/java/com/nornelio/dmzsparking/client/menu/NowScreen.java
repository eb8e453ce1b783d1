/*
 * Builds the menu's dashboard page. Each pass reads the player's stats, the last story snapshot,
 * the arena status and the side-quest summary into one View. NowPlan turns that View into a
 * priority-ordered list of cards, and each card becomes a Block that composes text rows and
 * planned button presses. initPage lays the blocks out in one scrolling column or in two fixed
 * columns, then makes buttons only for the blocks that are fully in view. renderPage draws the
 * header, the visible blocks and a scroll thumb. A button action either flips a confirmation flag
 * and rebuilds the page, or sends a request to the server.
 */
package com.nornelio.dmzsparking.client.menu;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestTextFormatter;
import com.dragonminez.common.quest.QuestUnlocks;
import com.dragonminez.common.quest.Saga;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.v2.client.V2ClientState;
import com.nornelio.dmzsparking.arena.v2.net.StatusS2CPacket;
import com.nornelio.dmzsparking.arena.v2.net.V2Network;
import com.nornelio.dmzsparking.arena.v2.tournament.TournamentView;
import com.nornelio.dmzsparking.battlepower.BattlePowerText;
import com.nornelio.dmzsparking.client.OwedRewardsHud;
import com.nornelio.dmzsparking.client.StackFormGroups;
import com.nornelio.dmzsparking.client.StackFormNames;
import com.nornelio.dmzsparking.client.StoryTrackerHud;
import com.nornelio.dmzsparking.compat.FightOdds;
import com.nornelio.dmzsparking.compat.OverhaulGate;
import com.nornelio.dmzsparking.menu.ArenaPageRules;
import com.nornelio.dmzsparking.menu.MenuRequestC2SPacket;
import com.nornelio.dmzsparking.menu.MenuSnapshotS2CPacket;
import com.nornelio.dmzsparking.menu.NowPlan;
import com.nornelio.dmzsparking.story.Prerequisites;
import com.nornelio.dmzsparking.story.QuestGuide;
import com.nornelio.dmzsparking.story.RecommendedPower;
import com.nornelio.dmzsparking.story.SagaOrder;
import com.nornelio.dmzsparking.story.StoryController;
import com.nornelio.dmzsparking.story.StoryTracker;
import com.nornelio.dmzsparking.story.TrackerTargetS2CPacket;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

/** The dashboard: what this character should do next, cards in priority order. */
public final class NowScreen extends SparkingScreen {

    /**
     * Y where both card columns begin. It is also the upper edge of the visibility gate and of the
     * scroll track, so moving it shifts all three together.
     */
    private static final int TOP = 52;
    private static final int MARGIN = 14;
    /**
     * Vertical space between cards stacked in one column. COLUMN_GAP below is the space between
     * the two columns: at a UI width of 480 each column is (480 - 28 - 8) / 2 = 222 wide.
     */
    private static final int GAP = 6;
    private static final int COLUMN_GAP = 8;

    /** Below this width the cards stack into one column. */
    private static final int TWO_COLUMNS = 460;
    /** Room kept free under the cards for the bottom dock. */
    private static final int BOTTOM_ROOM = 36;
    /** Same, and the dock carries an arrow row. */
    private static final int BOTTOM_ROOM_ROW = 56;
    /**
     * Height of one text row at 1x scale. Wrapped and fitted rows all use it, and measure adds it
     * once per row.
     */
    private static final int LINE = 10;

    /** Text indent for cards with a status tile. */
    private static final float TILE_INDENT = 20F;

    /** The stage figure beside the lead card — figure column width, smallest card that gets one, card height. */
    private static final float FIGURE_W = 96F;
    /**
     * The lead card gets a figure only when the left column is at least this wide. With two
     * columns leftW is (uiW - 36) / 2, so a figure first appears at a UI width of 636.
     */
    private static final float FIGURE_CARD = 300F;
    private static final float FIGURE_H = 132F;
    /** Card-to-page edges already logged as unwalked, so each is logged once. */
    private static final Set<String> UNWALKED = new HashSet<>();

    /**
     * Refilled by each initPage in placement order. The button pass and renderPage both walk this
     * list, so a card dropped for lack of room gets neither buttons nor drawing.
     */
    private final List<Block> blocks = new ArrayList<>();
    /** Set while the player has opened the skip confirmation. */
    private boolean skipAsked;
    /** Set while the give-up confirmation is open. */
    private boolean giveUpAsked;
    /** Set while the prologue skip confirmation is open. */
    private boolean prologueSkipAsked;
    /** Which exit button is asking, if any. */
    private ArenaPageRules.Act exitAsked;
    /** Last confirmed exit request and when it happened. */
    private long exitSentAt;
    /**
     * Arena status captured when an exit was confirmed. While it is non-null, signature compares
     * it with the live status once five seconds have passed, and then clears it.
     */
    private StatusS2CPacket exitSentFrom;
    /**
     * Text of the "arena unchanged" notice. It is empty when there is nothing to say, and it is
     * cleared again when a new exit is asked.
     */
    private String exitNotice = "";
    /** The last server notice the story card shows. */
    private String notice = "";
    /**
     * Pixels the single column is shifted up. It is kept within 0..scrollMax by initPage and by
     * the scroll handler. scrollMax is 0 whenever two columns are shown.
     */
    private int scroll;
    private int scrollMax;
    /**
     * Chosen in initPage and reused by renderPage, so the draw gate and the button gate agree on
     * where the usable area ends.
     */
    private int bottomRoom = BOTTOM_ROOM;
    /**
     * One stage figure shared by every block. initPage tells it which type to show, the tick
     * override advances it, and the close override releases it.
     */
    private final StageFigure figure = new StageFigure();
    /** The state this pass was laid out from, read in one go. */
    private View view;

    public NowScreen() {
        // Registers the screen under the NOW page of the menu.
        super(SparkingMenu.Page.NOW);
    }

    @Override
    protected boolean wantsSnapshot() {
        return true;
    }

    /** Every input the plan reads — flipping any of them rebuilds the screen once. */
    @Override
    protected Object signature() {
        // Reads the view fresh each time the signature is built. initPage then lays out from this
        // same View, so the cards match the state that triggered the rebuild.
        view = timed("read", View::read);
        // Five seconds after an exit request, say so if the arena state has not moved.
        if (exitSentFrom != null && System.currentTimeMillis() - exitSentAt > 5000L) {
            // StatusS2CPacket equality decides the case. If the status is still equal to the one
            // captured at confirm time, the notice says nothing changed; otherwise the notice is
            // cleared. Nulling exitSentFrom makes this check run once per confirmation.
            exitNotice = view.arena().equals(exitSentFrom) ? Component.m_237115_("gui.dmzsparking.menu.now.arena.unchanged").getString() : "";
            exitSentFrom = null;
        }
        // List.of rejects null elements, so the nullable exitAsked goes in as String.valueOf,
        // which gives "null" when nothing is asked. Because scroll is in the list, each scroll
        // step also changes the signature.
        return List.of(MenuClientState.version(), view.facts(), view.headerKey(), view.side(),
                view.arena(), view.online(), skipAsked, prologueSkipAsked, scroll,
                String.valueOf(exitAsked), exitNotice, giveUpAsked);
    }

    /** Everything one pass reads, read exactly once. */
    private record View(StatsData data, MenuSnapshotS2CPacket story, StatusS2CPacket arena,
                        SideQuestsPage.Summary side, List<String> online, NowPlan.Facts facts,
                        String classicQuest, List<Object> headerKey) {

        /**
         * Each source is queried once here. The facts, the header key and the card composers then
         * all see the same values within one pass.
         */
        static View read() {
            Minecraft mc = Minecraft.m_91087_();
            LocalPlayer player = mc.f_91074_;
            // data is null when there is no local player or when the provider returns an empty
            // result. Every later field derived from data falls back to null, 0 or an empty list.
            StatsData data = player == null ? null
                    : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            MenuSnapshotS2CPacket story = MenuClientState.last();
            StatusS2CPacket arena = V2ClientState.last();
            SideQuestsPage.Summary side = SideQuestsPage.summary();
            List<String> online = partyOnline(mc, data);
            PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();

            // In dynamic mode classicQuest stays empty, so the Facts flag for a classic quest is
            // false.
            boolean dynamic = MenuClientState.dynamic();
            // Outside dynamic mode the story card names a classic saga quest.
            String classic = !dynamic && pqd != null ? NowScreen.classicQuest(pqd) : "";
            // An invite counts only when the pending flag is set, its data exists and it has not
            // expired.
            boolean invite = pqd != null && pqd.hasPendingPartyInvite()
                    && pqd.getPendingPartyInviteData() != null
                    && !pqd.getPendingPartyInviteData().isExpired();
            // Levels still missing for the story target. For example, required 12 at level 9 gives
            // 3. A required level of 0 or less, or a player already above it, gives 0.
            int gap = data == null || story.requiredLevel() <= 0 ? 0
                    : Math.max(0, story.requiredLevel() - data.getLevel());
            // Still in the tournament: holding a slot and not knocked out.
            TournamentView t = arena.tournament();
            // An entrant is a player with a slot index of 0 or more whose entrant record exists
            // and is not out. No tournament, or slot -1, means false.
            boolean entrant = false;
            if (t != null && t.mySlot() >= 0) {
                TournamentView.Entrant me = t.entrant(t.mySlot());
                entrant = me != null && !me.out();
            }
            // Open lobbies: no guest yet and not hosted by this player.
            UUID self = player == null ? null : player.m_20148_();
            // Counts lobbies with no guest. With no local player (self null), every guestless
            // lobby counts, including the player's own.
            int lobbies = 0;
            for (StatusS2CPacket.LobbyRow row : arena.lobbies()) {
                if (!row.hasGuest() && (self == null || !self.equals(row.hostId()))) lobbies++;
            }
            // The reason counts only in dynamic mode, once the server has answered.
            String reason = dynamic && MenuClientState.answered() ? StoryText.menuReason(
                    story.reason(), story.questKey(), pqd) : "";
            // Facts is positional, so the argument order here must match the NowPlan.Facts record
            // component order.
            NowPlan.Facts facts = new NowPlan.Facts(dynamic, reason, story.hasTarget(),
                    story.canSkip(), invite, !classic.isEmpty(), gap,
                    canRaiseStat(data), side.active(), side.claimable(),
                    arena.state(), t == null ? "" : t.phase(), entrant, lobbies, online.size());
            // Only the signature reads this list. A change in level, TP, pending points, form,
            // stack form, race or BP rebuilds the page even when the card plan stays the same.
            // Without data it is an empty list.
            List<Object> header = data == null ? List.of() : List.of(data.getLevel(),
                    (long) data.getResources().getTrainingPoints(), data.getPendingAttributePoints(),
                    String.valueOf(data.getCharacter().getActiveForm()),
                    String.valueOf(data.getCharacter().getActiveStackForm()),
                    String.valueOf(data.getCharacter().getRaceName()), (long) data.getBattlePower());
            return new View(data, story, arena, side, online, facts, classic, header);
        }
    }

    /** Names of party members the connection lists as online, self excluded. */
    private static List<String> partyOnline(Minecraft mc, StatsData data) {
        List<String> out = new ArrayList<>();
        if (data == null || mc.f_91074_ == null || mc.m_91403_() == null) return out;
        for (UUID member : data.getPlayerQuestData().getPartyMemberIds()) {
            if (member.equals(mc.f_91074_.m_20148_())) continue;
            PlayerInfo info = mc.m_91403_().m_104949_(member);
            if (info != null) out.add(info.m_105312_().getName());
        }
        return out;
    }

    /** True when a stat can be raised — with pending points, or with enough TP. */
    private static boolean canRaiseStat(StatsData data) {
        // No room left to assign stats means nothing can be raised, even with points pending.
        if (data == null || data.getRemainingAssignableStats() <= 0) return false;
        if (data.getPendingAttributePoints() > 0) return true;
        int max = ConfigManager.getServerConfig().getGameplay().getMaxValue();
        // Without pending points, the player needs at least the TP that calculateRecursiveCost
        // reports for one point under the configured maximum value.
        return data.getResources().getTrainingPoints() >= data.calculateRecursiveCost(1, max);
    }

    /** The saga step the classic Now card names - the tracked saga quest, else the next step open. */
    private static String classicQuest(PlayerQuestData pqd) {
        // A tracked quest wins only if it is accepted, not completed, known to StoryText and a
        // saga quest. Anything else falls through to the saga-order walk.
        String tracked = pqd.getTrackedQuestId();
        if (tracked != null && !tracked.isBlank() && pqd.isQuestAccepted(tracked)
                && !pqd.isQuestCompleted(tracked)) {
            Quest quest = StoryText.quest(tracked);
            if (quest != null && quest.isSagaQuest()) return tracked;
        }
        // Otherwise walk the mandatory saga order.
        StoryController.Pick pick = StoryController.pick(SagaOrder.MANDATORY,
                NowScreen::clientQuestKeys, pqd::isQuestCompleted, pqd::isQuestAccepted);
        // An empty string means no quest is open. View.read then reports no classic quest, which
        // feeds the Facts flag.
        return pick == null ? "" : pick.questKey();
    }

    /** The client's copy holds a saga's quest ids — all the order walker reads. */
    private static List<String> clientQuestKeys(String sagaId) {
        // Uses the client-side saga copy. An unknown saga or a null quest list yields an empty
        // list, which the order walkers treat as a saga with no steps.
        Saga saga = QuestRegistry.getClientSaga(sagaId);
        if (saga == null || saga.getQuests() == null) return List.of();
        List<String> keys = new ArrayList<>();
        // Keys follow the saga's own quest order, each built by sagaQuestKey from the saga id and
        // the quest id.
        for (Quest quest : saga.getQuests()) keys.add(PlayerQuestData.sagaQuestKey(sagaId, quest.getId()));
        return keys;
    }

    @Override
    protected void initPage() {
        // Blocks are rebuilt from scratch on every layout. Their rows and presses are recomposed
        // too, so nothing carries over from the previous layout except the screen's own flags.
        blocks.clear();
        // Take the latest server notice, if any.
        String told = MenuClientState.takeNotice();
        // An empty take leaves the previous notice in place. A notice therefore stays on the story
        // card until the server sends a new one.
        if (!told.isEmpty()) notice = told;
        // initPage can run before signature() has read a view.
        if (view == null) view = View.read();
        // In dynamic mode, plan nothing until the server has answered.
        List<NowPlan.Card> cards = MenuClientState.dynamic() && !MenuClientState.answered()
                ? List.of() : NowPlan.plan(view.facts());
        // Decide before measuring: a page row in the dock takes more room.
        bottomRoom = MenuReach.row(page(), SparkingMenu::pagesOf) != null
                ? BOTTOM_ROOM_ROW : BOTTOM_ROOM;

        int uiW = getUiWidth();
        int bottom = getUiHeight() - bottomRoom;
        // Example at UI width 480: two columns, leftW 222, rightX 14 + 222 + 8 = 244, rightW 480 -
        // 14 - 244 = 222. Below 460, leftW is uiW - 28 and the right-hand values are unused.
        boolean two = uiW >= TWO_COLUMNS;
        float leftW = two ? (uiW - MARGIN * 2F - COLUMN_GAP) / 2F : uiW - MARGIN * 2F;
        float rightX = MARGIN + leftW + COLUMN_GAP;
        float rightW = uiW - MARGIN - rightX;
        float leftY = TOP, rightY = TOP;

        // Cards keep the priority order: the first heads the left column, the rest go where they fit.
        int placedCount = 0;
        // The figure type of the block that got a figure column. Only the lead can have one, so at
        // most one figure is shown.
        ResourceLocation shown = null;
        for (NowPlan.Card card : cards) {
            Block block = blockFor(card, view);
            if (block == null) continue;
            // lead, tile and figureAllowed must be set before any measure call, because measure
            // reads them to size the figure column and to trim tiles. ARENA and STORY never become
            // tiles, but STORY_WAITING can.
            block.lead = placedCount == 0;
            block.tile = !block.lead && card != NowPlan.Card.ARENA && card != NowPlan.Card.STORY;
            block.figureAllowed = two && block.lead && leftW >= FIGURE_CARD;
            if (!two) {
                // The block's y is shifted by scroll, but leftY keeps the unscrolled running
                // height, which scrollMax is later derived from.
                block.place(false, MARGIN, leftY - scroll, leftW);
                leftY += block.h + GAP;
                blocks.add(block);
                placedCount++;
                continue;
            }
            boolean hero = placedCount == 0, second = placedCount == 1;
            // measure recomposes rows on every call. place then measures again at the chosen
            // width, so the rows kept are those for the column the block actually lands in.
            float hL = block.measure(leftW), hR = block.measure(rightW);
            // The first card heads the left; the second joins it there when it fits, the rest prefer the right.
            if (hero || (second && leftY + hL <= bottom)) {
                block.place(false, MARGIN, leftY, leftW);
                leftY += block.h + GAP;
            } else if (rightY + hR <= bottom) {
                block.place(true, rightX, rightY, rightW);
                rightY += block.h + GAP;
            } else if (leftY + hL <= bottom) {
                block.place(false, MARGIN, leftY, leftW);
                leftY += block.h + GAP;
            } else {
                // A card that fits neither column is dropped. It does not advance placedCount, so
                // the next card is still treated as second or later.
                continue;
            }
            blocks.add(block);
            placedCount++;
            if (block.figW > 0F) shown = block.figureType();
        }
        // Passing null when no block got a figure column tells the figure to show nothing.
        figure.show(shown);
        // A single column scrolls; two columns never do.
        scrollMax = two ? 0 : Math.max(0, Math.round(leftY - GAP - bottom));
        // Clamps an old scroll value when the content has become shorter since the last layout.
        scroll = Math.min(scroll, scrollMax);

        // Only blocks fully in view get buttons while the single column scrolls.
        for (Block block : blocks) {
            // The one-pixel tolerance on both edges keeps a block that sits exactly on TOP or on
            // the bottom edge counted as in view.
            if (two || (block.y >= TOP - 1 && block.y + block.h <= bottom + 1)) block.buttons();
        }
    }

    /** Match a planned card to its block. */
    private Block blockFor(NowPlan.Card card, View view) {
        // The switch covers every Card constant. STORY picks the dynamic or the classic composer
        // from the same Facts flag that the plan used.
        return switch (card) {
            case AROUND_YOU -> new AroundBlock(view);
            case SIDE_QUESTS -> new SideBlock(view);
            case ARENA -> new ArenaBlock(view);
            case GET_STRONGER -> new StrongerBlock(view);
            case STORY -> view.facts().dynamic() ? new StoryBlock(view, true) : new ClassicBlock(view);
            case STORY_WAITING -> new StoryBlock(view, false);
            case DIFFICULTY -> new DifficultyBlock();
            case PROLOGUE -> new PrologueBlock(view);
            case INVITE -> new InviteBlock(view);
        };
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The page scrolls only where the blocks stack alone — never across the columns.
        if (scrollMax > 0) {
            int next = Math.max(0, Math.min(scrollMax, scroll - (int) Math.round(delta * 20D)));
            if (next != scroll) {
                scroll = next;
                rebuildWidgetsWithoutTransition();
            }
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /** Header block width for a given screen width. */
    private float headerWidth(int uiW) {
        // Capped at 372 pixels. On narrow screens it is the width minus both margins, so at a UI
        // width of 300 it is 272.
        return Math.min(372F, uiW - MARGIN * 2F);
    }

    // -- Header ---------------------------------------------------------

    /** Player name, race - class - form, level and BP. */
    private void renderHeader(GuiGraphics g, View view, float partialTick) {
        StatsData data = view.data();
        Minecraft mc = Minecraft.m_91087_();
        // Without stats or a local player the header is skipped entirely.
        if (data == null || mc.f_91074_ == null) return;
        int uiW = getUiWidth();
        float y = 10 + topOffset(partialTick);
        float w = headerWidth(uiW);
        // The plate starts 6 pixels left of MARGIN and widens by the same 6, so it frames the name
        // with padding on the left.
        MenuPaint.plate(g, MARGIN - 6, y, w - MARGIN + 6F, 30F, 215, false);
        Font f = f_96547_;
        Component name = MenuPaint.lit(mc.f_91074_.m_36316_().getName());
        float nameScale = 2.0F;
        MenuPaint.text(g, f, name, MARGIN, y + 7F, 0xFFF5C850, true, nameScale);
        // Service record column: pin x right after the name (scaled width + small gap).
        float infoX = Math.max(150F, MARGIN + f.m_92852_(name) * nameScale + 14F);
        // Skip the whole column when it cannot fit beside the name.
        if (infoX + 60F > w) return;
        // Race, class and active form.
        com.dragonminez.common.stats.character.Character character = data.getCharacter();
        // Race and class come from translation keys built from the character's race name and
        // class. The line is then fitted to w - infoX - 18 so it never overruns the plate.
        Component identity = MenuPaint.tr("race.dragonminez." + character.getRaceName()).m_6881_()
                .m_7220_(MenuPaint.lit(" - "))
                .m_7220_(MenuPaint.tr("class.dragonminez." + character.getCharacterClass()))
                .m_7220_(MenuPaint.lit(" - ")).m_7220_(formName(character));
        MenuPaint.text(g, f, MenuPaint.fit(f, identity, (int) (w - infoX - 18F)),
                infoX, y + 4F, 0xFFCDD4E4, true);
        // The second row places label and value pairs one after another. Each x is advanced by the
        // measured width plus a gap of 4 inside a pair and 12 between pairs.
        float rowY = y + 15F;
        Component lv = MenuPaint.tr("gui.dmzsparking.menu.now.level");
        MenuPaint.text(g, f, lv, infoX, rowY, 0xFF969EB0, false);
        float x = infoX + f.m_92852_(lv) + 4F;
        Component level = MenuPaint.lit(MenuPaint.number(data.getLevel()));
        MenuPaint.text(g, f, level, x, rowY, 0xFFECECEC, true);
        x += f.m_92852_(level) + 12F;
        Component bp = MenuPaint.tr("gui.dmzsparking.menu.now.bp");
        MenuPaint.text(g, f, bp, x, rowY, 0xFF969EB0, false);
        x += f.m_92852_(bp) + 4F;
        MenuPaint.text(g, f, MenuPaint.lit(MenuPaint.number(data.getBattlePower())), x, rowY,
                0xFFF5C850, true);
    }

    /** The active form, stack included, as one line of prose. */
    private static Component formName(com.dragonminez.common.stats.character.Character character) {
        // Both a null and an empty form count as base, as does the literal "base".
        String form = character.getActiveForm();
        String stack = character.getActiveStackForm();
        boolean base = form == null || form.isEmpty() || form.equals("base");
        boolean stacked = stack != null && !stack.isEmpty();
        Component out = base ? MenuPaint.tr("race.dragonminez.base")
                : MenuPaint.tr("race.dragonminez." + character.getRaceName()
                + ".form." + character.getActiveFormGroup() + "." + form);
        if (stacked) {
            String group = character.getActiveStackFormGroup();
            Component stackName = MenuPaint.tr("race.dragonminez.stack.form." + group + "." + stack);
            // Drop a group name the form name already repeats.
            Component stackFull = StackFormNames.dedupe(MenuPaint.tr("race.dragonminez.stack.group." + group)
                    .m_7220_(MenuPaint.lit(" ")).m_7220_(stackName), StackFormGroups.names());
            // On base form the deduped stack name stands alone. On any other form it is
            // appended.
            out = base ? stackFull
                    : out.m_6881_().m_7220_(MenuPaint.lit(" ")).m_7220_(stackFull);
        }
        return out;
    }

    // -- Backdrop --------------------------------------------------------

    @Override
    protected void renderBackdrop(GuiGraphics g) {
        // A dark wash over the whole screen, deeper toward the bottom.
        int top = 0x45080B16, bottom = 0xB4080B16;
        // The four corner colours run top to bottom, so the wash deepens toward the lower edge
        // across the full screen size.
        MenuPaint.quad(g, 0, 0,  f_96543_, 0,        f_96543_, f_96544_, 0, f_96544_,
                top, top, bottom, bottom);

        // A darker corner at the top left, fading out.
        float w = f_96543_ * 0.60F, h = f_96544_ * 0.35F;
        // Covers 60% of the width and 35% of the height. Only the top-left vertex is tinted, so
        // the tint fades toward the other three corners.
        MenuPaint.quad(g, 0, 0, w, 0, w, h, 0, h, 0x60080B16, 0x00080B16, 0x00080B16, 0x00080B16);
    }

    // -- Stage figure ---------------------------------------------------

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Runs after the parent's own work so the figure advances once per call.
        figure.tick();
    }

    @Override
    public void m_7861_() {
        // The figure is released before the parent runs its own handling.
        figure.close();
        super.m_7861_();
    }

    // -- Rendering -----------------------------------------------------

    @Override
    protected void renderPage(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Nothing is drawn before the first View has been read.
        if (view == null) return;

        renderHeader(g, view, partialTick);

        // Same visibility gate as the buttons; the two columns never scroll.
        int bottom = getUiHeight() - bottomRoom;
        boolean two = getUiWidth() >= TWO_COLUMNS;
        for (Block block : blocks) {
            // Mirrors the button gate in initPage, so a block that got no buttons is not drawn
            // either.
            if (!two && (block.y < TOP - 1 || block.y + block.h > bottom + 1)) continue;
            // Each column slides in with its own transition offset.
            float dx = block.right ? (float) rightOffset(partialTick) : leftOffset(partialTick);
            // Push and pop keep each block's column offset from leaking into the next block or
            // into the thumb.
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(dx, 0F, 0F);
            block.draw(g, partialTick);
            g.m_280168_().m_85849_();
        }

        // Scroll thumb while the single column scrolls.
        if (scrollMax > 0) {
            float track = bottom - TOP;
            // The thumb shrinks as the overflow grows, to a minimum of 12 pixels. Example: a track
            // of 152 with scrollMax 48 gives 152 * 152 / 200 = 115.52, and at moves from 52 to 52
            // + 36.48 as scroll goes from 0 to 48.
            float thumb = Math.max(12F, track * track / (track + scrollMax));
            float at = TOP + (track - thumb) * scroll / scrollMax;
            MenuPaint.slant(g, getUiWidth() - 2 - 4, at, 2F, thumb, 0F, 0xFF966E1E, 0xFF966E1E);
        }
    }

    /** A button planned before the widgets are laid out. */
    private record Press(Component label, SlantButton.Look look, Runnable action) {}

    /** One card: an optional symbol tile, a title, rows of text, and its buttons. */
    private abstract class Block {
        /**
         * Set by place. h is always the result of the last measure at the placed width.
         */
        float x, y, w, h;
        /** Placed in the right column; slides with the right-hand offset. */
        boolean right;
        /**
         * Set by initPage before measuring. tile also changes the text indent and trims the card
         * to one text row and one button.
         */
        boolean lead, tile;
        boolean figureAllowed;
        /** Figure column width this block laid out with. */
        float figW;

        /**
         * Both lists are cleared at the start of every measure, so compose must add everything
         * again on each call.
         */
        final List<Row> rows = new ArrayList<>();
        final List<Press> presses = new ArrayList<>();

        abstract Component title();

        /** The card's tile symbol, drawn at (sx, sy) in a {@code size} square. Draws nothing by default. */
        void symbol(GuiGraphics g, float sx, float sy, float size) {
        }

        /** The figure shown for this card — an entity, or nothing. */
        ResourceLocation figureType() {
            return null;
        }

        /** The caption under the figure. */
        Component figureCaption() {
            return null;
        }

        /** Text indent: tiles leave room for their symbol. */
        float indent() {
            return tile ? TILE_INDENT : 0F;
        }

        /**
         * Left edge of the text area. The tile indent is skipped when the block is a tile.
         */
        float ix() {
            return x + indent();
        }

        /**
         * Text width, excluding the tile indent and the figure column. Rows size their fitted text
         * from this value.
         */
        float iw() {
            return w - indent() - figW;
        }

        int accent() {
            return 0xFFF5C850;
        }

        /** Fill {@code rows} and {@code presses}; only {@code measure} knows the real width. */
        abstract void compose(float width);

        /** Adds an arrow button that opens {@code page} when that page is shown; logs once if MenuReach does not list the edge. */
        void openPage(NowPlan.Card card, SparkingMenu.Page page, String key, SlantButton.Look look) {
            // The dynamic flag comes from the screen's current View, not from the subclass's own
            // view field.
            boolean dynamic = view != null && view.facts().dynamic();
            if (!MenuReach.cardPages(card, dynamic).contains(page) && UNWALKED.add(card + ">" + page)) {
                DMZSparking.LOGGER.error("[Menu] NOW's {} card opens {}, which MenuReach does not walk.", card, page);
            }
            // When MenuReach says the page does not open, no button is added. The log line above
            // still fires for an edge MenuReach does not list.
            if (MenuReach.opens(page, SparkingMenu.shows(page))) {
                presses.add(new Press(arrow(key), look, () -> switchMenu(SparkingMenu.open(page))));
            }
        }

        /** Compose the rows for a width and return the height they need; a figure takes a column on the right. */
        float measure(float width) {
            rows.clear();
            presses.clear();
            // The figure column is reserved only when figures are allowed for this block and it
            // names a figure type.
            figW = figureAllowed && figureType() != null ? FIGURE_W : 0F;
            compose(width - indent() - figW);
            if (tile) {
                // A tile keeps only its first text row and its first button.
                Row first = null;
                for (Row row : rows) {
                    if (!(row instanceof SpaceRow)) { first = row; break; }
                }
                rows.clear();
                if (first != null) rows.add(first);
                if (presses.size() > 1) presses.subList(1, presses.size()).clear();
            }
            // The 18 pixels cover the title band. Example: a big row (16), a tag (18) and two text
            // rows (20) give 72. Buttons add 21 to reach 93, and the padding makes 101. With a
            // figure the card is still at least 132.
            float innerH = 18F;
            for (Row row : rows) innerH += row.height();
            // Buttons take a line of their own.
            if (!presses.isEmpty()) innerH += 21F;
            return Math.max(innerH + 8F, figW > 0F ? FIGURE_H : 0F);
        }

        /** Position the block and size it for its width. */
        void place(boolean inRight, float px, float py, float width) {
            right = inRight;
            x = px;
            y = py;
            w = width;
            h = measure(width);
        }

        /** Adds this block's buttons along its bottom edge, as many as fit. */
        void buttons() {
            // Buttons sit 8 pixels above the card's bottom edge and are 15 pixels tall. They start
            // 10 pixels into the text area.
            float bx = ix() + 10F, by = y + h - 8F - 15F;
            for (Press press : presses) {
                int bw = f_96547_.m_92852_(press.label()) + 18;
                // Example: a label 50 pixels wide makes a 68-pixel button. The first press that
                // would pass the text area's right edge less 6 stops the loop, and every later
                // press is dropped.
                if (bx + bw > ix() + iw() - 6F) break;
                SlantButton button = new SlantButton(Math.round(bx), Math.round(by), bw, 15, 4F,
                        press.label(), press.look(), null, press.action());
                // The column decides which registration method receives the button.
                if (right) right(button);
                else left(button);
                bx += bw + 6F;
            }
        }

        void draw(GuiGraphics g, float partialTick) {
            // With a figure column, the plate is given an x 10 pixels left of the figure column;
            // otherwise -1 is passed.
            MenuPaint.plate(g, x, y, w, h, 215, lead, figW > 0F ? x + w - figW - 10F : -1F);
            // Tiles carry their symbol at the left edge.
            if (tile) symbol(g, x + 6F, y + (h - 14F) / 2F, 14F);
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, title(), (int) (iw() - 20F)),
                    ix() + 10F, y + 5F, lead ? 0xFFF5B22E : 0xFF969EB0, false);
            // Rows start 18 pixels down, the same title band that measure counts first.
            float cy = y + 18F;
            for (Row row : rows) {
                row.draw(g, this, cy);
                cy += row.height();
            }
            // The figure is drawn only while the block reserved a column and the shared figure
            // reports itself present.
            if (figW > 0F && figure.present()) drawFigure(g);
        }

        /** Figure on the right, its shadow, and the name and caption lines. */
        private void drawFigure(GuiGraphics g) {
            Component caption = figureCaption();
            // The caption takes a second line under the name when there is one.
            float nameH = caption == null ? 12F : 21F;
            // The feet sit at the figure column's centre, nudged 4 pixels left, and just above the
            // name band.
            float footX = x + w - figW / 2F - 4F;
            float footY = y + h - nameH - 4F;
            // Shadow under the feet: stacked slants, narrowing.
            for (int i = 0; i < 4; i++) {
                float r = 18F - i * 4F;
                MenuPaint.slant(g, footX - r, footY - 1.5F + i * 0.4F, r * 2F, 3F - i * 0.5F, 0F, 0x18000000, 0x18000000);
            }
            // The render box is the figure column less 8 pixels wide, and the card height less the
            // name band and 26 pixels tall.
            figure.render(g, footX, footY, Math.round(figW - 8F), Math.round(h - nameH - 26F));
            // Locale.ROOT keeps the upper-casing free of locale-specific case rules.
            Component name = MenuPaint.lit(figure.name().getString().toUpperCase(Locale.ROOT));
            FormattedCharSequence fitted = MenuPaint.fit(f_96547_, name, (int) figW);
            // Each line is centred on footX by subtracting half its fitted width.
            MenuPaint.text(g, f_96547_, fitted, footX - f_96547_.m_92724_(fitted) / 2F,
                    footY + 2F, 0xFFF5C850, true);
            if (caption != null) {
                FormattedCharSequence fittedCaption = MenuPaint.fit(f_96547_, caption, (int) figW);
                MenuPaint.text(g, f_96547_, fittedCaption, footX - f_96547_.m_92724_(fittedCaption) / 2F,
                        footY + 11F, 0xFF969EB0, false);
            }
        }

        /** Word-wrapped body text. */
        void wrap(Component text, int colour, boolean border, float width) {
            // Wraps to width - 20, matching the 10-pixel inset that TextRow draws with plus the
            // same margin on the right.
            for (FormattedCharSequence line : MenuPaint.wrap(f_96547_, text, (int) (width - 20F))) {
                rows.add(new TextRow(line, colour, border, 1F, LINE));
            }
        }

        /** Single fitted line — names and stanzas that must not wrap. */
        void line(Component text, int colour, boolean border, float width) {
            rows.add(new TextRow(MenuPaint.fit(f_96547_, text, (int) (width - 20F)),
                    colour, border, 1F, LINE));
        }

        /** The card's headline, at 1.5x scale. */
        void big(Component text, float width) {
            // The fit width is divided by 1.5 because the row is drawn at 1.5 scale. A 200-pixel
            // width leaves 120 unscaled pixels. The row is 16 pixels tall.
            rows.add(new TextRow(MenuPaint.fit(f_96547_, text, (int) ((width - 20F) / 1.5F)),
                    0xFFECECEC, true, 1.5F, 16F));
        }

        void tag(Component text, int colour) {
            rows.add(new TagRow(text, colour));
        }

        /**
         * Adds blank height; measure counts it, and a tile drops it when trimming.
         */
        void space(float units) {
            rows.add(new SpaceRow(units));
        }
    }

    private interface Row {
        /**
         * measure sums this height and draw advances by the same value, so a row must return the
         * same height from both.
         */
        float height();

        void draw(GuiGraphics g, Block block, float y);
    }

    /** One wrapped line at a fixed scale. */
    private final class TextRow implements Row {
        private final FormattedCharSequence text;
        private final int colour;
        private final boolean border;
        private final float scale;
        private final float height;

        TextRow(FormattedCharSequence text, int colour, boolean border,
                float scale, float height) {
            this.text = text;
            this.colour = colour;
            this.border = border;
            this.scale = scale;
            this.height = height;
        }

        @Override
        public float height() {
            return height;
        }

        @Override
        public void draw(GuiGraphics g, Block block, float y) {
            g.m_280168_().m_85836_();
            // Translates before scaling, so the 10-pixel inset stays unscaled while the text is
            // drawn at the origin in scaled space.
            g.m_280168_().m_252880_(block.ix() + 10F, y, 0F);
            g.m_280168_().m_85841_(scale, scale, 1F);
            MenuPaint.text(g, f_96547_, text, 0F, 0F, colour, border);
            g.m_280168_().m_85849_();
        }
    }

    /** The card's status label in a small panel. */
    private final class TagRow implements Row {
        private final Component text;
        private final int colour;

        TagRow(Component text, int colour) {
            this.text = text;
            this.colour = colour;
        }

        @Override
        public float height() {
            return 18F;
        }

        @Override
        public void draw(GuiGraphics g, Block block, float y) {
            // The panel is the text width plus 10. The text starts 4 pixels inside it and 3.5
            // pixels down, centring it in the 13-pixel panel.
            float tw = f_96547_.m_92852_(text) + 10;
            MenuPaint.panel(g, block.ix() + 10F, y + 1F, tw, 13F, 3F,
                    0xFF141828, 0xFF0C0E1A, colour, 0.5F);
            MenuPaint.text(g, f_96547_, text, block.ix() + 14F, y + 3.5F, colour, false);
        }
    }

    /**
     * Draws nothing; its height alone reserves the space.
     */
    private record SpaceRow(float height) implements Row {
        @Override
        public void draw(GuiGraphics g, Block block, float y) {
        }
    }

    /** Server place wording plus live direction and distance. */
    private final class WhereRow implements Row {
        /**
         * Holds the snapshot but reads the player's position on every draw, so distance and
         * compass update without a rebuild.
         */
        private final MenuSnapshotS2CPacket story;

        WhereRow(MenuSnapshotS2CPacket story) {
            this.story = story;
        }

        @Override
        public float height() {
            return 24F;
        }

        @Override
        public void draw(GuiGraphics g, Block block, float y) {
            Minecraft mc = Minecraft.m_91087_();
            MenuPaint.lockOn(g, block.ix() + 17F, y + 9F, 15F);
            float tx = block.ix() + 30F;
            // Leaves 30 pixels for the lock-on mark on the left and 34 for the compass on the
            // right.
            int room = (int) (block.iw() - 30F - 34F);
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, MenuPaint.inFont(story.place()), room),
                    tx, y, 0xFFECECEC, true);
            LocalPlayer player = mc.f_91074_;
            if (player == null) return;
            // The target's dimension id is compared with the player's current dimension. In
            // another dimension only a fixed line replaces the distance and compass.
            if (!player.m_9236_().m_46472_().m_135782_().equals(story.dimension())) {
                MenuPaint.text(g, f_96547_,
                        MenuPaint.tr("gui.dmzsparking.menu.now.elsewhere"),
                        tx, y + 11F, 0xFF6EE8FF, true);
                return;
            }
            Vec3 at = player.m_20182_();
            double dx = story.x() - at.f_82479_, dz = story.z() - at.f_82481_;
            // Horizontal distance only, so height is ignored. Example: dx 30 and dz 40 give 50
            // before StoryTracker rounds it.
            double flat = Math.sqrt(dx * dx + dz * dz);
            String wind = StoryController.compass(at,
                    BlockPos.m_274561_(story.x(), story.y(), story.z()));
            Component way = MenuPaint.tr("gui.dmzsparking.menu.now.distance",
                    MenuPaint.number(StoryTracker.roundedDistance(flat)),
                    MenuPaint.tr("gui.dmzsparking.menu.dir." + wind));
            MenuPaint.text(g, f_96547_, way, tx, y + 11F, 0xFF6EE8FF, true);
            // Compass relative to which way the character is facing.
            double bearing = StoryTracker.relativeBearing(dx, dz, player.m_146908_());
            MenuPaint.compass(g, block.ix() + block.iw() - 18F, y + 9F, 8F, Math.toRadians(bearing));
        }
    }

    // -- Cards ---------------------------------------------------------

    /** The story card: the full card as hero, a short one while waiting. */
    private final class StoryBlock extends Block {
        /**
         * The hero flag separates the full dynamic story card from the short STORY_WAITING card;
         * both share title, figure caption and symbol.
         */
        private final View view;
        private final boolean hero;

        StoryBlock(View view, boolean hero) {
            this.view = view;
            this.hero = hero;
        }

        @Override
        Component title() {
            String key = view.story().questKey();
            Saga saga = StoryText.sagaOf(key);
            int episode = StoryText.episodeOf(key);
            // Both a known saga and an episode number above 0 are needed for the episode title.
            // Otherwise the plain story title is used.
            return saga != null && episode > 0
                    ? MenuPaint.tr("gui.dmzsparking.menu.now.story.episode",
                    StoryText.sagaName(saga), episode)
                    : MenuPaint.tr("gui.dmzsparking.menu.now.story");
        }

        @Override
        int accent() {
            return hero ? 0xFFEE781E : 0xFF465270;
        }

        @Override
        ResourceLocation figureType() {
            // Only the full card asks for a figure. The waiting card returns null and never
            // reserves a figure column.
            return hero ? figureOf(view, view.story().questKey()) : null;
        }

        @Override
        Component figureCaption() {
            return strength(view.story().questKey());
        }

        @Override
        void symbol(GuiGraphics g, float sx, float sy, float size) {
            MenuPaint.DRAGON_BALL.draw(g, sx, sy, size);
        }

        @Override
        void compose(float width) {
            MenuSnapshotS2CPacket s = view.story();
            // The reason is worked out again here from the snapshot and the quest data. It chooses
            // the tag, the objective line and the main button below.
            String reason = StoryText.menuReason(s.reason(), s.questKey(),
                    view.data() == null ? null : view.data().getPlayerQuestData());
            Quest quest = StoryText.quest(s.questKey());

            // While waiting: only what comes next and a way to the episodes.
            if (!hero) {
                if (quest != null) {
                    line(MenuPaint.tr("gui.dmzsparking.menu.now.next",
                            StoryText.title(quest)), 0xFFECECEC, true, width);
                }
                wrap(MenuPaint.lit(s.line()), 0xFFCDD4E4, false, width);
                owedLine(width);
                openPage(NowPlan.Card.STORY_WAITING, SparkingMenu.Page.EPISODES,
                        "gui.dmzsparking.menu.now.button.open_story", SlantButton.Look.ACTION);
                return;
            }

            // When the quest is unknown locally, the server's line stands in as the headline.
            big(quest == null ? MenuPaint.lit(s.line()) : StoryText.title(quest), width);
            tag(StoryText.storyTag(reason, s.leader()), StoryText.tagColour(reason));

            owedLine(width);
            if (!s.line().isEmpty()) wrap(MenuPaint.lit(s.line()), 0xFFCDD4E4, false, width);
            if (!notice.isEmpty()) wrap(MenuPaint.lit(notice), 0xFFFFCD53, true, width);

            StatsData data = view.data();
            // The same condition later marks the face button as dead.
            if (data != null && s.requiredLevel() > data.getLevel()) {
                line(MenuPaint.tr("gui.dmzsparking.menu.now.level_gate",
                        s.requiredLevel(), data.getLevel()), 0xFFFF6054, true, width);
            }
            // MANUAL_BLOCKED still offers the START button, so it reads the same here.
            boolean manualStart = "MANUAL_START".equals(reason)
                    || "MANUAL_BLOCKED".equals(reason);
            // The live objective is shown only while the quest runs (ACTIVE) or waits for a
            // resummon.
            if (("ACTIVE".equals(reason) || "MANUAL_RESUMMON".equals(reason)) && data != null) {
                Component objective = StoryText.objectiveLine(
                        data.getPlayerQuestData(), s.questKey(), quest);
                if (objective != null) line(objective, 0xFFECECEC, true, width);
            }

            if (quest != null) guide(s, quest, data, width);

            if (s.canFace() || manualStart) {
                // A fight rated by numbers with no recommended BP gets its odds from the fight itself.
                Prerequisites.Danger odds = RecommendedPower.byNumbers(OverhaulGate.loaded(), s.questKey()) && s.recommendedBP() <= 0
                        ? FightOdds.of(quest, s.questKey(), Minecraft.m_91087_().f_91074_) : null;
                if (odds != null) {
                    line(MenuPaint.tr("gui.dmzsparking.menu.now.danger",
                            MenuPaint.tr("gui.dmzsparking.menu.episodes.danger."
                                    + odds.name().toLowerCase(Locale.ROOT))),
                            0xFFCDD4E4, false, width);
                }
                // Own battle power against the recommended one, in the episodes page's words.
                else if (s.recommendedBP() > 0 && data != null) {
                    line(MenuPaint.tr("gui.dmzsparking.menu.now.power",
                            MenuPaint.number(s.recommendedBP()),
                            MenuPaint.number(data.getBattlePower()),
                            verdict(Prerequisites.rate(data.getBattlePower(), s.recommendedBP()))),
                            0xFFCDD4E4, false, width);
                } else {
                    line(MenuPaint.tr("gui.dmzsparking.menu.now.power_unknown"), 0xFFCDD4E4, false, width);
                }
            }

            // Where the target is, with distance and compass.
            if (s.hasTarget()) {
                space(3F);
                rows.add(new WhereRow(s));
            }

            // Clears a leftover confirmation once the server stops allowing a give-up, so it
            // cannot reappear later.
            if (!s.canGiveUp()) giveUpAsked = false;
            else if (giveUpAsked) {
                // The confirmation names the mission it drops.
                wrap(s.name().getString().isEmpty()
                        ? MenuPaint.tr("gui.dmzsparking.menu.now.give_up.question_plain")
                        : MenuPaint.tr("gui.dmzsparking.menu.now.give_up.question",
                        MenuPaint.inFont(s.name())), 0xFFFFCD53, true, width);
                // The confirm clears the flag before sending. It calls no rebuild here; the flag
                // is part of the signature.
                presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.give_up_confirm"),
                        SlantButton.Look.PRIMARY, () -> {
                    giveUpAsked = false;
                    MenuClientState.ask(MenuRequestC2SPacket.Action.GIVE_UP);
                }));
                presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.back"),
                        SlantButton.Look.ACTION, () -> {
                    giveUpAsked = false;
                    rebuildWidgetsWithoutTransition();
                }));
                // Returning early hides the skip confirmation, the main action, the give-up button
                // and the episodes arrow while this question is open.
                return;
            }
            // Like the give-up question, the open skip question replaces every other button on the
            // card.
            if (skipAsked) {
                wrap(MenuPaint.tr("gui.dmzsparking.menu.now.skip.question"),
                        0xFFFFCD53, true, width);
                presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.skip_confirm"),
                        SlantButton.Look.PRIMARY, () -> {
                    skipAsked = false;
                    MenuClientState.ask(MenuRequestC2SPacket.Action.SKIP);
                }));
                presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.back"),
                        SlantButton.Look.ACTION, () -> {
                    skipAsked = false;
                    rebuildWidgetsWithoutTransition();
                }));
                return;
            } else {
                // A paused talk resumes with Continue.
                if ("TALK_PAUSED".equals(reason)) {
                    presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.continue"),
                            SlantButton.Look.PRIMARY,
                            () -> MenuClientState.ask(MenuRequestC2SPacket.Action.CONTINUE_TALK)));
                } else if (s.canFace()) {
                    Component who = s.name().getString().isEmpty()
                            ? MenuPaint.tr("gui.dmzsparking.menu.now.button.face_plain")
                            : MenuPaint.tr("gui.dmzsparking.menu.now.button.face",
                            MenuPaint.inFont(s.name()));
                    // Below the required level the button shows as dead.
                    boolean gated = data != null && s.requiredLevel() > data.getLevel();
                    presses.add(new Press(who,
                            gated ? SlantButton.Look.DEAD : SlantButton.Look.PRIMARY,
                            () -> MenuClientState.ask(MenuRequestC2SPacket.Action.FACE)));
                } else if (s.canSkip()) {
                    presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.skip"),
                            SlantButton.Look.PRIMARY, () -> {
                        skipAsked = true;
                        rebuildWidgetsWithoutTransition();
                    }));
                } else if (manualStart) {
                    // MANUAL_BLOCKED keeps the button, greyed out.
                    presses.add(new Press(startLabel(s.questKey()),
                            "MANUAL_START".equals(reason) ? SlantButton.Look.PRIMARY : SlantButton.Look.DEAD,
                            () -> MenuClientState.ask(MenuRequestC2SPacket.Action.START_QUEST)));
                } else if ("MANUAL_RESUMMON".equals(reason)) {
                    presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.summon_again"),
                            SlantButton.Look.PRIMARY,
                            () -> MenuClientState.ask(MenuRequestC2SPacket.Action.SUMMON_AGAIN)));
                } else if (s.hasTarget()) {
                    presses.add(trackPress(s.trackerOn()));
                }
            }
            // Give-up comes after the main action, so when room runs short in buttons() it is
            // dropped before the main action.
            if (s.canGiveUp()) {
                presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.give_up"),
                        SlantButton.Look.ACTION, () -> {
                    giveUpAsked = true;
                    rebuildWidgetsWithoutTransition();
                }));
            }
            openPage(NowPlan.Card.STORY, SparkingMenu.Page.EPISODES,
                    "gui.dmzsparking.menu.now.button.open_story", SlantButton.Look.ACTION);
        }

        /** Rewards waiting to be claimed, if any. */
        private void owedLine(float width) {
            // Shows nothing when the HUD reports zero or fewer owed rewards.
            int owed = OwedRewardsHud.owed();
            if (owed > 0) {
                line(MenuPaint.tr("gui.dmzsparking.menu.now.story.claim", owed), 0xFFF5C850, true, width);
            }
        }

        /** The quest's guide, as text: where the episode starts, what it asks, what it leads
         *  to. Every row is already wrapped to {@code width}. */
        private void guide(MenuSnapshotS2CPacket s, Quest quest, StatsData data, float width) {
            String key = s.questKey();
            PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
            // Started means accepted or already completed. Only an unstarted quest gets the
            // "begins" line.
            boolean started = pqd != null && (pqd.isQuestAccepted(key) || pqd.isQuestCompleted(key));

            // Say when an episode begins a new stretch of the story, before it is taken up.
            if (!started && QuestGuide.storyStart(key, SagaOrder.MANDATORY, NowScreen::clientQuestKeys)) {
                wrap(MenuPaint.tr("gui.dmzsparking.menu.now.guide.begins"), 0xFFFFCD53, true, width);
            }

            // Chapter lines come first; the other guide lines follow after the next step.
            List<String> lines = QuestGuide.lines(key, SagaOrder.MANDATORY, NowScreen::clientQuestKeys);
            for (String line : lines) {
                // Guide lines whose key has no translation are skipped in both passes.
                if (line.contains(".chapter.") && I18n.m_118936_(line)) {
                    wrap(MenuPaint.tr(line), 0xFFFFCD53, true, width);
                }
            }

            List<QuestGuide.Place> places = QuestGuide.places(
                    quest.getStartRequirements(), quest.getObjectives());
            // Passes the snapshot's target flag, so a structure that is the tracked goal reads as
            // located.
            wrap(MenuPaint.tr("gui.dmzsparking.menu.now.guide.where", whereOf(places, s.hasTarget())),
                    0xFFCDD4E4, false, width);

            // The objectives, joined in order.
            MutableComponent done = Component.m_237119_();
            for (QuestObjective objective : quest.getObjectives()) {
                Component said = QuestTextFormatter.describeObjective(objective);
                if (said.getString().isEmpty()) continue;
                if (!done.getString().isEmpty()) done.m_130946_("; ");
                done.m_7220_(said);
            }
            if (!done.getString().isEmpty()) {
                wrap(MenuPaint.tr("gui.dmzsparking.menu.now.guide.done", done), 0xFFCDD4E4, false, width);
            }

            // The next quest is looked up in the STORY order, while the chapter and start checks
            // above use MANDATORY.
            String next = QuestGuide.next(key, SagaOrder.STORY, NowScreen::clientQuestKeys);
            Quest after = next.isEmpty() ? null : StoryText.quest(next);
            wrap(MenuPaint.tr("gui.dmzsparking.menu.now.guide.next",
                    after == null ? MenuPaint.tr("gui.dmzsparking.menu.now.guide.next_none")
                            : StoryText.title(after)), 0xFFCDD4E4, false, width);

            for (String line : lines) {
                if (!line.contains(".chapter.") && I18n.m_118936_(line)) {
                    wrap(MenuPaint.tr(line), 0xFFFFCD53, false, width);
                    // A bridge line also says where the next quest starts.
                    if (after != null && line.contains(".bridge.") && !line.endsWith(".saiyan_saga")) {
                        wrap(MenuPaint.tr("gui.dmzsparking.menu.now.guide.bridge_where",
                                whereOf(QuestGuide.places(after.getStartRequirements(), after.getObjectives()),
                                        false)), 0xFFCDD4E4, false, width);
                    }
                }
            }
        }
    }

    /** The figure a quest card shows: the enemy for a fight, else the partner. */
    static ResourceLocation figureOf(View view, String questKey) {
        // A null or empty key, or a quest StoryText does not know, yields no figure.
        Quest quest = questKey == null || questKey.isEmpty() ? null : StoryText.quest(questKey);
        if (quest == null) return null;
        PlayerQuestData pqd = view.data() == null ? null : view.data().getPlayerQuestData();
        // Fight quests show their enemy. Other quests show the partner that QuestBoard picks with
        // the player's quest data.
        return QuestBoard.fights(quest) ? StoryText.enemyOf(quest) : QuestBoard.partner(quest, pqd, questKey);
    }

    /** Caption under a fight card's figure: its battle power, when it can be read. */
    Component strength(String questKey) {
        // Non-fight quests get no caption, so the figure shows only its name.
        Quest quest = questKey == null || questKey.isEmpty() ? null : StoryText.quest(questKey);
        if (quest == null || !QuestBoard.fights(quest)) return null;
        Minecraft mc = Minecraft.m_91087_();
        long power = figure.battlePower();
        // Under the overhaul the figure's power is never shown; otherwise it shows once the
        // scouter calibration quest is done.
        if (OverhaulGate.loaded()) {
            return MenuPaint.tr("gui.dmzsparking.menu.now.figure.bp", "?");
        }
        // A negative power from the figure counts as unreadable, as does a missing player or an
        // uncompleted calibration quest; each of these shows "???".
        boolean read = mc.f_91074_ != null && power >= 0L
                && QuestUnlocks.isCompleted(mc.f_91074_, "bulma_scouter_calibration");
        return MenuPaint.tr("gui.dmzsparking.menu.now.figure.bp", read ? BattlePowerText.of(power) : "???");
    }

    /** Where a quest happens, in words. An unfound structure never sounds found. */
    static Component whereOf(List<QuestGuide.Place> places, boolean tracked) {
        // No places at all reads as "anywhere".
        if (places.isEmpty()) return MenuPaint.tr("gui.dmzsparking.menu.now.guide.where.anywhere");
        MutableComponent out = Component.m_237119_();
        for (QuestGuide.Place place : places) {
            if (!out.getString().isEmpty()) out.m_130946_("; ");
            MutableComponent any = Component.m_237119_();
            // biomes starts true, so a place whose spots are all biomes, or that has no spots, is
            // wrapped as a biome phrase. One structure spot makes the place a structure phrase,
            // and any located structure spot marks it located.
            boolean biomes = true, structure = false, located = false;
            for (QuestGuide.Spot spot : place.anyOf()) {
                if (!any.getString().isEmpty()) any.m_7220_(MenuPaint.tr("gui.dmzsparking.menu.now.guide.or"));
                any.m_7220_(spotName(spot));
                biomes &= spot.kind() == QuestGuide.Kind.BIOME;
                if (spot.kind() == QuestGuide.Kind.STRUCTURE) { structure = true; located |= spot.located(); }
            }
            // Example: biome A or unlocated structure B, untracked, gives the unlocated wording
            // around "A or B" without the biome wrapper.
            Component piece = biomes ? MenuPaint.tr("gui.dmzsparking.menu.now.guide.biome", any) : any;
            if (structure) {
                // A structure reads as located once found, or when it is the tracked goal.
                piece = MenuPaint.tr(located || (tracked && place.goal())
                        ? "gui.dmzsparking.menu.now.guide.located"
                        : "gui.dmzsparking.menu.now.guide.unlocated", piece);
            }
            out.m_7220_(piece);
        }
        return out;
    }

    /** Name one guide spot: its translation when there is one, else a derived name. */
    static Component spotName(QuestGuide.Spot spot) {
        // The key is built from the lower-cased kind and the spot id. A translation wins;
        // otherwise each kind has its own fallback name.
        String key = QuestGuide.placeKey(spot.kind().name().toLowerCase(Locale.ROOT), spot.id());
        if (I18n.m_118936_(key)) return MenuPaint.tr(key);
        return switch (spot.kind()) {
            case BIOME -> QuestTextFormatter.resolveBiomeName(spot.id());
            case STRUCTURE -> Component.m_237113_(QuestTextFormatter.humanizeResourceIdentifier(spot.id()));
            case DIMENSION -> QuestTextFormatter.resolveDimensionName(spot.id());
        };
    }

    /** Toggle tracking of the story target. */
    private static Press trackPress(boolean on) {
        // The label shows the current state and the press asks for the opposite: "tracking" sends
        // TRACK_OFF, "track" sends TRACK_ON.
        return on
                ? new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.tracking"),
                SlantButton.Look.PRIMARY,
                () -> MenuClientState.ask(MenuRequestC2SPacket.Action.TRACK_OFF))
                : new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.track"),
                SlantButton.Look.ACTION,
                () -> MenuClientState.ask(MenuRequestC2SPacket.Action.TRACK_ON));
    }

    /** A quest-specific start label when one exists, else the generic one. */
    static Component startLabel(String questKey) {
        // Colons become dots in the key. A key "saga:quest" looks up "...button.start.saga.quest"
        // before falling back to the generic label.
        String own = "gui.dmzsparking.menu.now.button.start." + questKey.replace(':', '.');
        return I18n.m_118936_(own) ? MenuPaint.tr(own)
                : MenuPaint.tr("gui.dmzsparking.menu.now.button.start");
    }

    /** A danger level in the Episodes page's words; "?" when unknown. */
    private static Component verdict(Prerequisites.Danger level) {
        // A null danger level shows "?". Other levels use the Episodes page's lower-cased
        // translation keys.
        return level == null ? MenuPaint.lit("?") : MenuPaint.tr(
                "gui.dmzsparking.menu.episodes.danger." + level.name().toLowerCase(Locale.ROOT));
    }

    /** Arrow buttons all read {@code LABEL  >}, keeping their boxes equal. */
    private static Component arrow(String key) {
        // The same two-space " >" suffix on every arrow label keeps the button widths consistent.
        return MenuPaint.tr(key).m_7220_(MenuPaint.lit("  >"));
    }

    /** The story card outside dynamic mode: the tracked or next saga quest. */
    private final class ClassicBlock extends Block {
        /**
         * Reads everything from the classic quest key chosen in View.read. Unlike the dynamic card
         * it has no confirmations and sends no requests.
         */
        private final View view;

        ClassicBlock(View view) {
            this.view = view;
        }

        @Override
        Component title() {
            Saga saga = StoryText.sagaOf(view.classicQuest());
            return saga == null ? MenuPaint.tr("gui.dmzsparking.menu.now.story")
                    : MenuPaint.tr("gui.dmzsparking.menu.now.story.saga", StoryText.sagaName(saga));
        }

        @Override
        int accent() {
            return 0xFFEE781E;
        }

        @Override
        ResourceLocation figureType() {
            return figureOf(view, view.classicQuest());
        }

        @Override
        Component figureCaption() {
            return strength(view.classicQuest());
        }

        @Override
        void symbol(GuiGraphics g, float sx, float sy, float size) {
            MenuPaint.DRAGON_BALL.draw(g, sx, sy, size);
        }

        @Override
        void compose(float width) {
            // NowPlan offers this card only when a classic quest exists, so the key is normally
            // non-empty.
            String key = view.classicQuest();
            Quest quest = StoryText.quest(key);
            big(StoryText.title(quest), width);
            StatsData data = view.data();
            PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
            // Accepted means running. Running shows the live objective line; otherwise a start
            // hint is shown.
            boolean running = pqd != null && pqd.isQuestAccepted(key);
            tag(MenuPaint.tr(running ? "gui.dmzsparking.menu.now.tag.active"
                    : "gui.dmzsparking.menu.now.tag.ready"), running ? 0xFFEE781E : 0xFFF5C850);
            if (running) {
                Component objective = StoryText.objectiveLine(pqd, key, quest);
                if (objective != null) line(objective, 0xFFECECEC, true, width);
            } else {
                wrap(MenuPaint.tr("gui.dmzsparking.menu.now.classic.start"), 0xFFCDD4E4, false, width);
            }
            // The quest's description, at most three lines.
            if (quest != null) {
                Component about = StoryText.description(quest);
                if (about != null && !about.getString().isBlank()) {
                    // The description wraps 12 pixels narrower than the other rows, and only the
                    // first three lines are kept.
                    List<FormattedCharSequence> lines = MenuPaint.wrap(f_96547_, about, (int) (width - 32F));
                    for (int i = 0; i < lines.size() && i < 3; i++) {
                        // A cut third line ends in an ellipsis.
                        FormattedCharSequence line = i == 2 && lines.size() > 3
                                ? CutTooltip.remember(FormattedCharSequence.m_13696_(
                                lines.get(i), MenuPaint.lit("...").m_7532_()), about)
                                : lines.get(i);
                        rows.add(new TextRow(line, 0xFFCDD4E4, false, 1F, LINE));
                    }
                }
                List<QuestGuide.Place> places = QuestGuide.places(quest.getStartRequirements(), quest.getObjectives());
                wrap(MenuPaint.tr("gui.dmzsparking.menu.now.guide.where", whereOf(places, false)),
                        0xFFCDD4E4, false, width);
            }
            // The classic card leads to the sagas page rather than to episodes.
            openPage(NowPlan.Card.STORY, SparkingMenu.Page.SAGAS,
                    "gui.dmzsparking.menu.now.button.open_sagas", SlantButton.Look.PRIMARY);
        }
    }

    /** The prologue card: running, or waiting for it to open. */
    private final class PrologueBlock extends Block {
        private final View view;

        PrologueBlock(View view) {
            this.view = view;
        }

        @Override
        Component title() {
            return MenuPaint.tr("gui.dmzsparking.menu.now.prologue");
        }

        @Override
        void symbol(GuiGraphics g, float sx, float sy, float size) {
            MenuPaint.DRAGON_BALL.draw(g, sx, sy, size);
        }

        @Override
        int accent() {
            return 0xFFEE781E;
        }

        @Override
        void compose(float width) {
            // A missing stats record shows "?" for the race in the prologue title.
            StatsData data = view.data();
            Component race = data == null ? MenuPaint.lit("?")
                    : MenuPaint.tr("race.dragonminez." + data.getCharacter().getRaceName());
            big(MenuPaint.tr("gui.dmzsparking.menu.now.prologue.name", race), width);
            // Only "ACTIVE" counts as running. Any other status is turned by StoryText into a wait
            // word that picks the tag key and the colour.
            boolean running = "ACTIVE".equals(view.story().prologue());
            String wait = StoryText.prologueWait(view.story().prologue());
            tag(MenuPaint.tr(running ? "gui.dmzsparking.menu.now.tag.active"
                            : "gui.dmzsparking.menu.now.tag." + wait),
                    running ? 0xFFEE781E : "coming".equals(wait) ? 0xFF969EB0 : 0xFFF5C850);
            if (running) {
                // Prefer the tracker's actual instruction over a generic card.
                TrackerTargetS2CPacket guide = StoryTrackerHud.current();
                // An instruction from the tracker with a non-empty place wins. The difficulty
                // prompt appears only when there is no such instruction and no difficulty has been
                // chosen.
                if (guide != null && !guide.place().getString().isEmpty()) {
                    wrap(guide.place().m_6881_().m_7220_(MenuPaint.lit(": ")).m_7220_(guide.name()),
                            0xFFECECEC, true, width);
                } else if (data != null && !data.getPlayerQuestData().isDifficultyChosen()) {
                    wrap(MenuPaint.tr("gui.dmzsparking.menu.now.prologue.difficulty"),
                            0xFFECECEC, true, width);
                    presses.add(new Press(arrow("gui.dmzsparking.menu.now.button.choose"),
                            SlantButton.Look.PRIMARY, () -> DifficultyScreen.open(NowScreen.this)));
                }
                wrap(MenuPaint.tr("gui.dmzsparking.menu.now.prologue.running"), 0xFFCDD4E4, false, width);
                if (!notice.isEmpty()) wrap(MenuPaint.lit(notice), 0xFFFFCD53, true, width);

                // Whether the prologue can be skipped comes from the server.
                String offer = view.story().prologueSkip();
                // The server's skip offer is "READY", a held reason, or empty when no skip is
                // offered at all.
                boolean ready = "READY".equals(offer);
                // The confirmation opens only while the offer is still READY. A flag left set from
                // an earlier READY offer is cleared just below.
                if (prologueSkipAsked && ready) {
                    wrap(MenuPaint.tr("gui.dmzsparking.menu.now.prologue.skip.title"),
                            0xFFFFCD53, true, width);
                    wrap(MenuPaint.tr("gui.dmzsparking.menu.now.prologue.skip.lose"),
                            0xFFCDD4E4, false, width);
                    wrap(MenuPaint.tr("gui.dmzsparking.menu.now.prologue.skip.after"),
                            0xFFCDD4E4, false, width);
                    presses.add(new Press(MenuPaint.tr(
                            "gui.dmzsparking.menu.now.button.skip_prologue_confirm"),
                            SlantButton.Look.PRIMARY, () -> {
                                prologueSkipAsked = false;
                                MenuClientState.ask(MenuRequestC2SPacket.Action.SKIP_PROLOGUE);
                            }));
                    presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.back"),
                            SlantButton.Look.ACTION, () -> {
                                prologueSkipAsked = false;
                                rebuildWidgetsWithoutTransition();
                            }));
                    return;
                }
                prologueSkipAsked = false;
                if (!offer.isEmpty()) {
                    wrap(MenuPaint.tr("gui.dmzsparking.menu.now.prologue.skip.stuck"),
                            0xFFECECEC, false, width);
                    // A held offer adds a line from a translation key built from the lower-cased
                    // offer value.
                    if (!ready) wrap(MenuPaint.tr("gui.dmzsparking.menu.now.prologue.skip.held."
                            + offer.toLowerCase(Locale.ROOT)), 0xFFFFCD53, true, width);
                    // The press only opens the confirmation.
                    presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.skip_prologue"),
                            ready ? SlantButton.Look.ACTION : SlantButton.Look.DEAD, () -> {
                                // The button is dead while the offer is held, and its press does
                                // nothing then.
                                if (ready) {
                                    prologueSkipAsked = true;
                                    rebuildWidgetsWithoutTransition();
                                }
                            }));
                }
            } else if (!"coming".equals(wait)) {
                wrap(StoryText.prologueWaitLine(view.story().prologue()),
                        0xFFECECEC, true, width);
            } else {
                // Still to come: point at training in the meantime.
                wrap(MenuPaint.tr("gui.dmzsparking.menu.now.prologue.waiting"), 0xFFCDD4E4, false, width);
                wrap(MenuPaint.tr("gui.dmzsparking.menu.now.prologue.meanwhile"),
                        0xFFECECEC, true, width);
            }
            // Both arrows are added in every branch except the open skip confirmation.
            openPage(NowPlan.Card.PROLOGUE, SparkingMenu.Page.TRAINING,
                    "gui.dmzsparking.menu.now.button.training", SlantButton.Look.ACTION);
            openPage(NowPlan.Card.PROLOGUE, SparkingMenu.Page.MASTERS,
                    "gui.dmzsparking.menu.now.button.masters", SlantButton.Look.ACTION);
        }
    }

    /**
     * Fixed content with a single button that opens the difficulty screen over this one. It reads
     * no view.
     */
    private final class DifficultyBlock extends Block {
        @Override
        Component title() {
            return MenuPaint.tr("gui.dmzsparking.menu.now.story");
        }

        @Override
        int accent() {
            return 0xFFEE781E;
        }

        @Override
        void compose(float width) {
            big(MenuPaint.tr("gui.dmzsparking.menu.now.difficulty.name"), width);
            wrap(MenuPaint.tr("gui.dmzsparking.menu.now.difficulty.text"), 0xFFCDD4E4, false, width);
            presses.add(new Press(arrow("gui.dmzsparking.menu.now.button.choose"),
                    SlantButton.Look.PRIMARY,
                    () -> DifficultyScreen.open(NowScreen.this)));
        }
    }

    /**
     * Shows who sent the pending party invite and the seconds left. The answer is given on the
     * sagas page.
     */
    private final class InviteBlock extends Block {
        private final View view;

        InviteBlock(View view) {
            this.view = view;
        }

        @Override
        Component title() {
            return MenuPaint.tr("gui.dmzsparking.menu.now.invite");
        }

        @Override
        void symbol(GuiGraphics g, float sx, float sy, float size) {
            MenuPaint.GROUP.draw(g, sx, sy, size);
        }

        @Override
        int accent() {
            return 0xFFEE781E;
        }

        @Override
        void compose(float width) {
            PlayerQuestData.PartyInviteData invite = view.data() == null ? null
                    : view.data().getPlayerQuestData().getPendingPartyInviteData();
            // With no stats or no invite data the inviter shows as "?" and the countdown line is
            // left out.
            String who = invite == null ? "?" : invite.getInviterName();
            big(MenuPaint.tr("gui.dmzsparking.menu.now.invite.name", who), width);
            wrap(MenuPaint.tr("gui.dmzsparking.menu.now.invite.text"), 0xFFCDD4E4, false, width);
            if (invite != null) {
                // Whole seconds, floored and never negative. 45,500 ms left shows 45, and an
                // expired invite shows 0.
                long left = Math.max(0L, (invite.getExpiresAtMs() - System.currentTimeMillis()) / 1000L);
                line(MenuPaint.tr("gui.dmzsparking.menu.now.invite.left", left),
                        0xFFFFCD53, true, width);
            }
            // The countdown is fixed when the card is composed; it changes only when the page is
            // rebuilt.
            openPage(NowPlan.Card.INVITE, SparkingMenu.Page.SAGAS,
                    "gui.dmzsparking.menu.now.button.answer", SlantButton.Look.PRIMARY);
        }
    }

    /** Arena and tournament state, with the one exit the rules offer. */
    private final class ArenaBlock extends Block {
        private final View view;

        ArenaBlock(View view) {
            this.view = view;
        }

        @Override
        Component title() {
            return MenuPaint.tr("gui.dmzsparking.menu.now.arena");
        }

        @Override
        void compose(float width) {
            StatusS2CPacket a = view.arena();
            TournamentView t = a.tournament();
            // In QUEUED, a pairing wording replaces the queue position when the rules say pairing
            // is in line.
            Component what = switch (a.state()) {
                case "QUEUED" -> ArenaPageRules.pairingInLine(a)
                        ? MenuPaint.tr("gui.dmzsparking.menu.now.arena.pairing")
                        : MenuPaint.tr("gui.dmzsparking.menu.now.arena.queued", a.position());
                case "LOBBY" -> MenuPaint.tr("gui.dmzsparking.menu.now.arena.lobby");
                case "FIGHTING" -> MenuPaint.tr("gui.dmzsparking.menu.now.arena.fighting");
                // Any other state shows a tournament phase when a tournament exists, using a key
                // built from the lower-cased phase; otherwise it shows "signed up".
                default -> t == null
                        ? MenuPaint.tr("gui.dmzsparking.menu.now.arena.signed_up")
                        : MenuPaint.tr("gui.dmzsparking.menu.now.tournament.phase."
                        + t.phase().toLowerCase(Locale.ROOT));
            };
            line(what, 0xFFECECEC, true, width);
            if (!exitNotice.isEmpty()) line(MenuPaint.lit(exitNotice), 0xFFFFCD53, true, width);

            // ArenaPageRules decides the one exit offered for this status, or null when none is.
            ArenaPageRules.Act exit = ArenaPageRules.oneExit(a);
            // A question stays open only while the exit asked is still the one the rules offer. If
            // the status changes, the question disappears on the next compose.
            if (exitAsked != null && exitAsked == exit) {
                line(MenuPaint.tr("gui.dmzsparking.menu.now.arena.ask." + exit.name().toLowerCase(Locale.ROOT)),
                        0xFFFFCD53, true, width);
                presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.confirm"),
                        SlantButton.Look.PRIMARY, () -> {
                    exitAsked = null;
                    // Records the time and the status snapshot that the signature check compares
                    // five seconds later.
                    exitSentAt = System.currentTimeMillis();
                    exitSentFrom = view.arena();
                    V2Network.sendToServer(ArenaPageRules.packetOf(exit));
                    rebuildWidgetsWithoutTransition();
                }));
                presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.back"),
                        SlantButton.Look.ACTION, () -> {
                    exitAsked = null;
                    rebuildWidgetsWithoutTransition();
                }));
                return;
            }
            // Locate the arena; dead while its place is unknown.
            MenuSnapshotS2CPacket s = view.story();
            // While a locate is in progress the button keeps its primary look and sends
            // LOCATE_ARENA again when pressed.
            if (s.locatingArena()) {
                presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.locating"),
                        SlantButton.Look.PRIMARY,
                        () -> MenuClientState.ask(MenuRequestC2SPacket.Action.LOCATE_ARENA)));
            } else {
                // An unknown arena place gives a dead-looking button. Its press still sends
                // LOCATE_ARENA.
                presses.add(new Press(MenuPaint.tr(s.arenaKnown()
                        ? "gui.dmzsparking.menu.now.button.locate"
                        : "gui.dmzsparking.menu.now.button.locate_unknown"),
                        s.arenaKnown() ? SlantButton.Look.ACTION : SlantButton.Look.DEAD,
                        () -> MenuClientState.ask(MenuRequestC2SPacket.Action.LOCATE_ARENA)));
            }
            if (exit != null) {
                presses.add(new Press(MenuPaint.tr("gui.dmzsparking.menu.now.button.exit."
                        + exit.name().toLowerCase(Locale.ROOT)),
                        SlantButton.Look.ACTION, () -> {
                    exitAsked = exit;
                    // Asking a new exit clears any notice left from the previous request.
                    exitNotice = "";
                    rebuildWidgetsWithoutTransition();
                }));
            }
        }
    }

    /** Level gap, points to spend, and where to train. */
    private final class StrongerBlock extends Block {
        private final View view;

        StrongerBlock(View view) {
            this.view = view;
        }

        @Override
        Component title() {
            return MenuPaint.tr("gui.dmzsparking.menu.now.stronger");
        }

        @Override
        void symbol(GuiGraphics g, float sx, float sy, float size) {
            MenuPaint.RUN.draw(g, sx, sy, size);
        }

        @Override
        void compose(float width) {
            StatsData data = view.data();
            // The gap comes from Facts, so it matches the figure NowPlan planned with.
            int gap = view.facts().levelGap();
            if (gap > 0) {
                Component who = view.story().name();
                line(who.getString().isEmpty()
                                ? MenuPaint.tr("gui.dmzsparking.menu.now.stronger.levels_plain", gap)
                                : MenuPaint.tr("gui.dmzsparking.menu.now.stronger.levels", gap,
                                MenuPaint.inFont(who)),
                        0xFFECECEC, true, width);
            }
            // Pending points are shown first. The TP line appears only when there are none and a
            // stat can still be raised.
            if (data != null && data.getPendingAttributePoints() > 0) {
                line(MenuPaint.tr("gui.dmzsparking.menu.now.stronger.points",
                        data.getPendingAttributePoints()), 0xFFCDD4E4, false, width);
            } else if (view.facts().canRaiseStat() && data != null) {
                line(MenuPaint.tr("gui.dmzsparking.menu.now.stronger.tp",
                        MenuPaint.number(data.getResources().getTrainingPoints())),
                        0xFFCDD4E4, false, width);
            }
            // The training hint and all three arrows are added every time; as a tile only the
            // first row and the STATS arrow remain.
            line(MenuPaint.tr("gui.dmzsparking.menu.now.stronger.training"), 0xFFCDD4E4, false, width);
            openPage(NowPlan.Card.GET_STRONGER, SparkingMenu.Page.STATS,
                    "gui.dmzsparking.menu.now.button.stats",
                    SlantButton.Look.ACTION);
            openPage(NowPlan.Card.GET_STRONGER, SparkingMenu.Page.TRAINING,
                    "gui.dmzsparking.menu.now.button.training", SlantButton.Look.ACTION);
            openPage(NowPlan.Card.GET_STRONGER, SparkingMenu.Page.SKILLS,
                    "gui.dmzsparking.menu.now.button.skills", SlantButton.Look.ACTION);
        }
    }

    /** Side quests: the lead quest, rewards to claim, and offers waiting. */
    private final class SideBlock extends Block {
        private final View view;

        SideBlock(View view) {
            this.view = view;
        }

        @Override
        Component title() {
            return MenuPaint.tr("gui.dmzsparking.menu.now.side");
        }

        @Override
        void symbol(GuiGraphics g, float sx, float sy, float size) {
            MenuPaint.exclamation(g, sx + size * 0.2F, sy, size);
        }

        @Override
        void compose(float width) {
            SideQuestsPage.Summary side = view.side();
            // The lead row needs a non-null title that is not empty when rendered as text.
            if (side.leadTitle() != null && !side.leadTitle().getString().isEmpty()) {
                rows.add(new LeadRow(MenuPaint.inFont(side.leadTitle()), side.leadProgress()));
            }
            if (side.claimable() > 0) {
                line(MenuPaint.tr("gui.dmzsparking.menu.now.side.claim", side.claimable()),
                        0xFFF5C850, true, width);
            }
            // Givers are joined with ", " in the order the summary lists them. With none, the
            // plain count wording is used.
            if (side.available() > 0) {
                // Name the quest givers when the server sent them.
                List<Component> givers = side.givers();
                Component more;
                if (givers == null || givers.isEmpty()) {
                    more = MenuPaint.tr("gui.dmzsparking.menu.now.side.more_plain", side.available());
                } else {
                    Component names = MenuPaint.lit("");
                    for (int i = 0; i < givers.size(); i++) {
                        if (i > 0) names = names.m_6881_().m_7220_(MenuPaint.lit(", "));
                        names = names.m_6881_().m_7220_(MenuPaint.inFont(givers.get(i)));
                    }
                    more = MenuPaint.tr("gui.dmzsparking.menu.now.side.more", side.available(), names);
                }
                line(more, 0xFFCDD4E4, false, width);
            }
            openPage(NowPlan.Card.SIDE_QUESTS, SparkingMenu.Page.SIDE_QUESTS,
                    "gui.dmzsparking.menu.now.button.side", SlantButton.Look.ACTION);
        }
    }

    /** Lead side-quest title with progress. */
    private final class LeadRow implements Row {
        private final Component title;
        private final String progress;

        LeadRow(Component title, String progress) {
            this.title = title;
            // A null progress becomes empty, so draw can measure it and skip it safely.
            this.progress = progress == null ? "" : progress;
        }

        @Override
        public float height() {
            return 13F;
        }

        @Override
        public void draw(GuiGraphics g, Block block, float y) {
            MenuPaint.exclamation(g, block.ix() + 10F, y - 1F, 11F);
            Component p = MenuPaint.lit(progress);
            // The title gets what is left after the 20-pixel icon inset, margins and the progress
            // width. Example: iw 200 with a 30-pixel progress leaves 200 - 28 - 30 - 8 = 134.
            int room = (int) (block.iw() - 20F - 8F
                    - f_96547_.m_92852_(p) - 8F);
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, title, room),
                    block.ix() + 20F, y, 0xFFECECEC, true);
            if (!progress.isEmpty()) {
                MenuPaint.text(g, f_96547_, p,
                        block.ix() + block.iw() - 10F - f_96547_.m_92852_(p), y, 0xFF6EE8FF, true);
            }
        }
    }

    /** Tournaments, open lobbies and party members online. */
    private final class AroundBlock extends Block {
        private final View view;

        AroundBlock(View view) {
            this.view = view;
        }

        @Override
        Component title() {
            return MenuPaint.tr("gui.dmzsparking.menu.now.around");
        }

        @Override
        void symbol(GuiGraphics g, float sx, float sy, float size) {
            MenuPaint.SCOUTER.draw(g, sx, sy, size);
        }

        @Override
        void compose(float width) {
            TournamentView t = view.arena().tournament();
            // NowPlan decides which lines appear and in what order. Any kind without a case here
            // adds nothing.
            for (NowPlan.Line kind : NowPlan.aroundYou(view.facts())) {
                switch (kind) {
                    // A single lobby uses its own singular key instead of the counted one.
                    case LOBBIES -> rows.add(new AroundRow(true,
                            view.facts().openLobbies() == 1
                                    ? MenuPaint.tr("gui.dmzsparking.menu.now.around.lobby")
                                    : MenuPaint.tr("gui.dmzsparking.menu.now.around.lobbies", view.facts().openLobbies()),
                            MenuPaint.tr("gui.dmzsparking.menu.now.around.lobbies_detail")));
                    // The detail counts humans plus CPUs against the places available. Without
                    // tournament data the detail is empty.
                    case TOURNAMENT_SIGNUP -> rows.add(new AroundRow(true,
                            MenuPaint.tr("gui.dmzsparking.menu.now.around.signup"),
                            t == null ? MenuPaint.lit("")
                                    : MenuPaint.tr("gui.dmzsparking.menu.now.around.signup_detail",
                                    t.humans() + t.cpus(), t.places())));
                    case TOURNAMENT_RUNNING -> rows.add(new AroundRow(true,
                            MenuPaint.tr("gui.dmzsparking.menu.now.around.running"),
                            t == null || t.note().isEmpty() ? MenuPaint.lit("")
                                    : MenuPaint.lit(t.note())));
                    // The detail count adds 1 to the online names because the local player is
                    // excluded from that list.
                    case PARTY_ONLINE -> rows.add(new AroundRow(false,
                            MenuPaint.tr("gui.dmzsparking.menu.now.around.party",
                                    String.join(", ", view.online())),
                            MenuPaint.tr("gui.dmzsparking.menu.now.around.party_detail",
                                    view.online().size() + 1)));
                    default -> {
                    }
                }
            }
        }
    }

    /**
     * Arena lines draw a lock-on mark; the party line draws a menu symbol. The head and the detail
     * are stacked 10 pixels apart.
     */
    private final class AroundRow implements Row {
        private final boolean arena;
        private final Component head, detail;

        AroundRow(boolean arena, Component head, Component detail) {
            this.arena = arena;
            this.head = head;
            this.detail = detail;
        }

        @Override
        public float height() {
            return 26F;
        }

        @Override
        public void draw(GuiGraphics g, Block block, float y) {
            if (arena) MenuPaint.lockOn(g, block.ix() + 16F, y + 5F, 13F);
            else MenuPaint.dmzSymbol(g, 120, block.ix() + 10F, y - 1F, 11F);
            // Head and detail share one fit width: the text area less 34 pixels for the icon.
            int room = (int) (block.iw() - 34F);
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, head, room),
                    block.ix() + 26F, y, 0xFFECECEC, true);
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, detail, room),
                    block.ix() + 26F, y + 10F, 0xFF969EB0, false);
        }
    }
}
