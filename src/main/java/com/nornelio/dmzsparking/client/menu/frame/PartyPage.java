/*
 * Renders the party page of the menu frame and turns presses into party packets sent to the
 * server. The page reads the local player's PlayerQuestData for the party id, members, leader,
 * pending invites and difficulty, and reads PartyStatsCache for member stats. It switches between
 * four views: a welcome panel, a list of online players to invite, a list of received invites, and
 * the current party. refreshList rebuilds the entries for the current view, initPage lays out rows
 * and action buttons from them, and the render methods paint plates, stats or invite details for
 * the selected entry beside a posed player model. After a leave, kick, accept or reject is sent,
 * the page waits until a condition on the quest data holds, or until the wait runs out and the
 * request counts as refused.
 */
package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.client.gui.character.PartyStatsCache;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.C2S.AcceptPartyInviteC2S;
import com.dragonminez.common.network.C2S.InvitePartyMemberC2S;
import com.dragonminez.common.network.C2S.KickPartyMemberC2S;
import com.dragonminez.common.network.C2S.LeavePartyC2S;
import com.dragonminez.common.network.C2S.RejectPartyInviteC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.PartyPackets;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Stats;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.client.menu.SlantButton.Look;
import com.nornelio.dmzsparking.menu.AlliesFit;
import com.nornelio.dmzsparking.menu.AlliesTravelRules;
import com.nornelio.dmzsparking.menu.FrameRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaternionf;

public final class PartyPage extends MenuFrame {

    /**
     * Packed colour ints passed to the paint helpers. Gold marks titles and party leaders, and
     * grey marks offline members and empty-list text.
     */
    private static final int D_GOLD = 0xFFFFD700;
    private static final int D_GREY = 0xFFAAAAAA;

    /**
     * Colours for key/value labels and for the stat names and values drawn by statBlock.
     */
    private static final int D_LABEL = -2621707;
    private static final int D_STR = -2681806;
    private static final int D_VAL = -10325;

    private static final int D_STATS = -9908993;

    /**
     * D_RED marks an invite with 10 seconds or less left and the notice that the party is too
     * easy; D_YELLOW marks the notice that joining raises the player's difficulty.
     */
    private static final int D_RED = 0xFFFF5555;
    private static final int D_YELLOW = -8090;

    private static final int D_TEXT = -1511169;

    private static final int D_GREEN = -6291553;

    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Translation key suffixes for the six stat rows, in the same order as the values array that
     * statBlock receives. Index 1 is replaced by "spd" when OverhaulStats is on.
     */
    private static final String[] STAT_KEYS = {"str", "skp", "res", "vit", "pwr", "ene"};

    /**
     * Welcome paragraphs, translated and word-wrapped in this order, followed by a pending-invite
     * line when invites exist.
     */
    private static final String[] WELCOME_KEYS = {"quests", "tournaments", "explore", "stats"};

    /**
     * Welcome panel geometry in UI pixels: width cap, height, text start below the box top, scroll
     * track height and line pitch. Five shown lines at a pitch of 11 take 55 of the 60 pixel
     * track.
     */
    private static final int WELCOME_W = 300;
    private static final int WELCOME_H = 94;
    private static final int WELCOME_TEXT = 26;
    private static final int WELCOME_ROOM = 60;
    private static final int WELCOME_PITCH = 11;

    /**
     * Notice drawn under the welcome panel after the party disappears while the party view is
     * open. The fallback text is used when the key has no translation.
     */
    private static final String ENDED_KEY = "gui.dmzsparking.frame.party.ended";
    private static final String ENDED_FALLBACK = "You are no longer in a party - DragonMineZ says why in the chat.";

    /**
     * Current view. initPage may correct it directly, and setView changes it with the matching
     * resets.
     */
    private View view = View.WELCOME;
    /**
     * View for which member stats were last requested. Opening a different view sends one more
     * request from initPage.
     */
    private View askedFor;
    /**
     * Entries for the current view, rebuilt by refreshList. Row widgets capture indexes into this
     * list, so they belong to the list they were built from.
     */
    private final List<Entry> list = new ArrayList<>();
    /**
     * Index into list, or -1 when nothing is selected. Always check it with valid() before use,
     * because the list can shrink under it.
     */
    private int selected = -1;
    /**
     * Index of the top visible list row. initPage clamps it so that a full page of rows is shown
     * whenever the list is long enough.
     */
    private int first;
    private int welcomeFirst;
    /**
     * Party id of an invite whose first accept press asked to confirm a harder difficulty; a
     * second press on the same invite sends the accept.
     */
    private UUID pendingConfirm;
    /**
     * Set when the party view had to fall back to the welcome view. setView clears it, so it is
     * set only after that call.
     */
    private boolean ended;
    /**
     * Time in milliseconds at which the last request was sent; 0 means no request is waiting.
     * While it is non-zero the action buttons show "..." and are dead.
     */
    private long sentAt;
    /**
     * Condition that ends the wait for the current request, polled in tickPage.
     */
    private BooleanSupplier until;
    /**
     * Set when a request went unanswered. Selecting, shifting, sending again or switching views
     * clears it.
     */
    private boolean refused;
    /**
     * Whether the current mouse drag moves the list scrollbar or the welcome scrollbar. Only one
     * is set at a time.
     */
    private boolean dragList;
    private boolean dragWelcome;

    public PartyPage() {
        super(FrameRules.Page.PARTY);
    }

    /**
     * The centre model is hidden only on the welcome view while the player is not in a party.
     */
    protected boolean hasCenterModel() {
        return view != View.WELCOME || inParty();
    }

    private enum View {WELCOME, CREATE, JOIN, PARTY}

    /**
     * One list row. In JOIN the id is the inviting leader and partyId is the invite's party. In
     * CREATE and PARTY, partyId is null. JOIN and CREATE rows are always marked online.
     */
    private static record Entry(UUID id, String name, boolean online, boolean leader, UUID partyId) {
    }

    /**
     * Quest data of the local player read from its stats capability, or null when there is no
     * local player or no capability. The helpers below fall back to empty or default values on
     * null.
     */
    private static PlayerQuestData quest() {
        Player player = Minecraft.m_91087_().f_91074_;
        return player == null ? null
                : StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(stats -> stats.getPlayerQuestData()).orElse(null);
    }

    private static boolean inParty() {
        PlayerQuestData q = quest();
        return q != null && q.getActivePartyId() != null;
    }

    private static List<PlayerQuestData.PartyInviteData> invites() {
        PlayerQuestData q = quest();
        return q == null ? List.of() : q.getPendingPartyInvites();
    }

    private static List<UUID> memberIds() {
        PlayerQuestData q = quest();
        // Treats a null member list as empty, so contains() calls never fail.
        return q != null && q.getPartyMemberIds() != null ? q.getPartyMemberIds() : List.of();
    }

    private static Difficulty ownDifficulty() {
        PlayerQuestData q = quest();
        // With no quest data the player's difficulty counts as NORMAL for invite comparisons.
        return q == null ? Difficulty.NORMAL : q.getDifficulty();
    }

    private static boolean owner() {
        Player player = Minecraft.m_91087_().f_91074_;
        PlayerQuestData q = quest();
        return player != null && q != null && q.isPartyOwner(player.m_20148_());
    }

    /**
     * Finds the pending invite for a party by id. It returns null for a null id or when the invite
     * has expired or been answered and has left the pending list.
     */
    private static PlayerQuestData.PartyInviteData inviteFor(UUID partyId) {
        if (partyId == null) return null;
        for (PlayerQuestData.PartyInviteData invite : invites())
            if (partyId.equals(invite.getPartyId())) return invite;
        return null;
    }

    private static void requestStats() {
        NetworkHandler.sendToServer(new PartyPackets.RequestStatsC2S());
    }

    /**
     * Rebuilds the entries for the current view and tries to keep the same entry selected by id.
     * It does nothing before the connection and local player exist, leaving the old list in place.
     */
    private void refreshList() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.m_91403_() == null || mc.f_91074_ == null) return;
        // The selected id is captured before clearing, because the index is meaningless after the
        // rebuild.
        UUID chosen = valid() ? list.get(selected).id() : null;
        UUID local = mc.f_91074_.m_20148_();
        list.clear();
        selected = -1;
        switch (view) {
            case WELCOME:
                // The welcome view has no list, so it returns with nothing selected.
                return;
            case JOIN:
                for (PlayerQuestData.PartyInviteData invite : invites())
                    list.add(new Entry(invite.getPartyLeaderId(), invite.getInviterName(), true, true,
                            invite.getPartyId()));
                break;
            case CREATE: {
                List<UUID> members = memberIds();
                // Copied before sorting so the connection's own player collection is left
                // untouched; self and current party members are skipped as invite targets.
                List<PlayerInfo> online = new ArrayList<>(mc.m_91403_().m_105142_());
                online.sort((one, other) -> one.m_105312_().getName()
                        .compareToIgnoreCase(other.m_105312_().getName()));
                for (PlayerInfo info : online) {
                    UUID id = info.m_105312_().getId();
                    if (id.equals(local) || members.contains(id)) continue;
                    list.add(new Entry(id, info.m_105312_().getName(), true, false, null));
                }
                break;
            }
            case PARTY: {
                PlayerQuestData q = quest();
                if (q == null) break;
                List<UUID> ids = q.getPartyMemberIds();
                UUID leader = q.getPartyLeaderId();
                // No party data yet: show the local player alone as leader
                if (ids == null || ids.isEmpty()) {
                    ids = List.of(local);
                    leader = local;
                }
                for (UUID id : ids) {
                    PlayerInfo info = mc.m_91403_().m_104949_(id);
                    PartyPackets.MemberStats known = PartyStatsCache.get(id);
                    String name = info != null ? info.m_105312_().getName()
                            : known != null && !known.name().isEmpty() ? known.name()
                            : "Offline (" + id.toString().substring(0, 4) + ")";
                    list.add(new Entry(id, name, info != null, id.equals(leader), null));
                }
                // Local player first, the rest by name
                list.sort((one, other) -> one.id().equals(local) ? -1
                        : other.id().equals(local) ? 1 : one.name().compareToIgnoreCase(other.name()));
                break;
            }
        }
        // Keep the previous selection if that entry is still listed
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).id().equals(chosen)) continue;
            selected = i;
            break;
        }
    }

    /**
     * True only when selected points at an existing entry, which guards every list.get(selected).
     */
    private boolean valid() {
        return selected >= 0 && selected < list.size();
    }

    private static boolean isSelf(Entry e) {
        Player player = Minecraft.m_91087_().f_91074_;
        return player != null && e.id().equals(player.m_20148_());
    }

    /**
     * Switches view and resets the selection, confirmation, both scroll positions and the ended
     * and refused flags, then rebuilds the list and widgets. A pending request in sentAt is kept.
     */
    private void setView(View next) {
        view = next;
        selected = -1;
        pendingConfirm = null;
        first = 0;
        welcomeFirst = 0;
        ended = false;
        refused = false;
        refreshList();
        Player player = Minecraft.m_91087_().f_91074_;
        if (player != null)
            player.m_216990_(MainSounds.UI_MENU_SWITCH.get());
        rebuildWidgetsWithoutTransition();
    }

    /**
     * Back from CREATE or JOIN goes to the party view when in a party, otherwise to the welcome
     * view.
     */
    private void goBack() {
        setView(inParty() ? View.PARTY : View.WELCOME);
    }

    @Override
    public void m_86600_() {
        if (view == View.JOIN && inParty()) setView(View.PARTY);
        else if (view == View.PARTY && !inParty()) {
            setView(View.WELCOME);
            // Must follow setView, which resets ended to false.
            ended = true;
        } else if (Minecraft.m_91087_().f_91073_ != null
                && Minecraft.m_91087_().f_91073_.m_46467_() % 40L == 0L) {
            // Periodic refresh of member stats and the list
            requestStats();
            refreshList();
        }
        super.m_86600_();
    }

    @Override
    protected void tickPage() {
        // Ends a waiting request either when its condition holds or, failing that, when
        // AlliesTravelRules.unanswered says the wait is over, which marks it refused. The
        // condition is checked first, so a late answer in the same call still counts as success.
        if (sentAt <= 0L) return;
        // A sent request ends when its condition holds, or counts as refused once it goes unanswered
        if (until != null && until.getAsBoolean()) {
            sentAt = 0L;
            until = null;
        } else if (AlliesTravelRules.unanswered(sentAt, System.currentTimeMillis())) {
            sentAt = 0L;
            until = null;
            refused = true;
        }
    }

    @Override
    protected Object signature() {
        return view + "|" + selected + "|" + first + "|" + welcomeFirst + "|" + pendingConfirm + "|" + list
                + "|" + invites().isEmpty() + "|" + inParty() + "|" + owner() + "|" + ownDifficulty()
                + "|" + (sentAt > 0L) + "|" + refused;
    }

    private void select(int index) {
        // A different row drops a pending difficulty confirmation; pressing the same row keeps it.
        if (index != selected) pendingConfirm = null;
        selected = index;
        refused = false;
        rebuildWidgetsWithoutTransition();
    }

    private void shift(int direction) {
        if (list.isEmpty()) return;
        // Cycles the selection with wrap-around. In a list of 3, index 0 with direction -1 gives
        // floorMod(-1, 3) = 2, and index -1 with +1 gives 0.
        selected = Math.floorMod(selected + direction, list.size());
        pendingConfirm = null;
        refused = false;
        rebuildWidgetsWithoutTransition();
    }

    /**
     * Starts waiting for a reply; done is polled each page tick until it holds.
     */
    private void sent(BooleanSupplier done) {
        sentAt = System.currentTimeMillis();
        until = done;
        refused = false;
    }

    /**
     * Runs the main action for the selected entry. JOIN accepts the invite. CREATE invites an
     * online player other than self, with no wait. In the party view, selecting yourself leaves
     * and selecting anyone else kicks them; each waits for the membership change.
     */
    private void act() {
        if (!valid() || Minecraft.m_91087_().f_91074_ == null) return;
        Entry target = list.get(selected);
        switch (view) {
            case JOIN:
                answer(true);
                break;
            case CREATE:
                if (!isSelf(target) && target.online())
                    NetworkHandler.sendToServer(new InvitePartyMemberC2S(target.id()));
                break;
            default: {
                if (isSelf(target)) {
                    NetworkHandler.sendToServer(new LeavePartyC2S());
                    sent(() -> !inParty());
                } else {
                    UUID id = target.id();
                    NetworkHandler.sendToServer(new KickPartyMemberC2S(id));
                    sent(() -> !memberIds().contains(id));
                }
                break;
            }
        }
        rebuildWidgetsWithoutTransition();
    }

    /**
     * Accepts or rejects the selected invite. An accept into an easier party does nothing, and an
     * accept into a harder party needs two presses. For example, own NORMAL and party one ordinal
     * higher: the first press stores pendingConfirm and returns, and the second sends the accept
     * with the flag set.
     */
    private void answer(boolean accept) {
        if (!valid()) return;
        UUID partyId = list.get(selected).partyId();
        if (accept) {
            PlayerQuestData.PartyInviteData invite = inviteFor(partyId);
            int own = ownDifficulty().ordinal();
            // When the invite has already gone, the party difficulty counts as equal to the
            // player's own, so the accept is sent with no difficulty change.
            int party = invite != null ? invite.getPartyDifficulty().ordinal() : own;
            if (party < own) return;
            // Joining a harder party needs a second press to confirm the difficulty change
            if (party > own && (partyId == null || !partyId.equals(pendingConfirm))) {
                pendingConfirm = partyId;
                rebuildWidgetsWithoutTransition();
                return;
            }
            NetworkHandler.sendToServer(new AcceptPartyInviteC2S(party > own, partyId));
            // The wait ends when the player is in a party or the invite is gone, whether it was
            // accepted, refused or expired.
            sent(() -> inParty() || inviteFor(partyId) == null);
        } else {
            NetworkHandler.sendToServer(new RejectPartyInviteC2S(partyId));
            sent(() -> inviteFor(partyId) == null);
        }
        // The selection is cleared after a send, so the answered invite does not stay selected
        // when it leaves the list.
        selected = -1;
        pendingConfirm = null;
        refreshList();
        rebuildWidgetsWithoutTransition();
    }

    /**
     * Layout scale: a design height of 200 maps onto the box height. With h = 150, at(b, 26) is y
     * + 19.5.
     */
    private static float unit(FrameRules.Box b) {
        return b.h() / 200.0F;
    }

    private static float at(FrameRules.Box b, float design) {
        return b.y() + design * unit(b);
    }

    private FrameRules.Box welcomeBox() {
        // Centred box at most 300 wide, keeping an 8 pixel margin each side on narrow screens. It
        // sits 10 pixels below the left plate's top.
        int w = Math.min(WELCOME_W, getUiWidth() - 16);
        return new FrameRules.Box((getUiWidth() - w) / 2, plates().left().y() + 10, w, WELCOME_H);
    }

    /**
     * List rows start 3 pixels above design height 26 and are 14 pixels apart.
     */
    private float listTop(FrameRules.Box l) {
        return at(l, 26.0F) - 3.0F;
    }

    /**
     * Foot buttons sit 22 pixels above the plate bottom. In JOIN, the reject button sits 18 more
     * above.
     */
    private int footY(FrameRules.Box b) {
        return b.bottom() - 22;
    }

    /**
     * Row count that PlateKit.rows fits between the list top and 4 pixels above the foot buttons.
     */
    private int shownRows(FrameRules.Box l) {
        return PlateKit.rows(listTop(l), footY(l) - 4);
    }

    /**
     * Wraps every welcome paragraph and fills colours with one colour per returned line. The two
     * lists must stay index-aligned for welcome() to look colours up.
     */
    private List<FormattedCharSequence> welcomeLines(FrameRules.Box w, List<Integer> colours) {
        List<FormattedCharSequence> out = new ArrayList<>();
        // Wrap width in unscaled font pixels, because the text is drawn at 0.75 scale. A 300 wide
        // box gives round(272 / 0.75) = 363.
        int room = Math.round((w.w() - 28) / 0.75F);
        for (String key : WELCOME_KEYS)
            for (FormattedCharSequence line : MenuPaint.wrap(f_96547_,
                    MenuPaint.tr("gui.dragonminez.party.welcome." + key), room)) {
                out.add(line);
                colours.add(D_TEXT);
            }
        int pending = invites().size();
        if (pending > 0)
            for (FormattedCharSequence line : MenuPaint.wrap(f_96547_,
                    MenuPaint.tr("gui.dragonminez.party.welcome.pending", pending), room)) {
                out.add(line);
                colours.add(D_GREEN);
            }
        return out;
    }

    /**
     * Number of welcome lines visible at once; scrolling applies only when the wrapped lines
     * exceed it.
     */
    private static int welcomeShown() {
        return 5;
    }

    @Override
    protected void initPage() {
        // Asks for stats once per view change rather than on every rebuild.
        if (askedFor != view) {
            requestStats();
            askedFor = view;
        }
        // Corrects a view that no longer matches membership without calling setView, so no sound
        // plays and the list is rebuilt only once, by the call below.
        if (view == View.WELCOME && inParty()) view = View.PARTY;
        else if (view == View.PARTY && !inParty()) view = View.WELCOME;
        refreshList();
        if (view == View.WELCOME) {
            FrameRules.Box w = welcomeBox();
            int cx = w.x() + w.w() / 2;
            int by = w.bottom() + 6;
            top(new SlantButton(cx - 80, by, 74, 16, 3.5F,
                    MenuPaint.tr("gui.dragonminez.party.create"), Look.PRIMARY, null,
                    () -> setView(View.CREATE)).scale(0.85F));
            top(new SlantButton(cx + 6, by, 74, 16, 3.5F,
                    MenuPaint.tr("gui.dragonminez.party.join"),
                    invites().isEmpty() ? Look.DEAD : Look.ACTION, null,
                    () -> setView(View.JOIN)).scale(0.85F));
            return;
        }
        FrameRules.Plates p = plates();
        FrameRules.Box l = p.left();
        FrameRules.Box r = p.right();
        int shown = shownRows(l);
        // Clamps the scroll after the list may have shrunk. With 3 entries and 8 shown rows,
        // min(first, -5) is raised to 0.
        first = Math.max(0, Math.min(first, list.size() - shown));
        float y0 = listTop(l);
        for (int i = first; i < Math.min(list.size(), first + shown); i++) {
            Entry e = list.get(i);
            // The loop index is copied into a final local so each row's lambda selects its own
            // entry.
            final int index = i;
            left(new PlateKit.Row(l.x() + 8, Math.round(y0 + (i - first) * 14), l.w() - 20,
                    MenuPaint.lit(e.name() + (e.leader() ? " \u2b50" : "")), rowColour(e, i == selected),
                    null, 0, i == selected, 0.85F, () -> select(index)));
        }
        if (view == View.CREATE || view == View.JOIN)
            left(foot(l, MenuPaint.tr("gui.dragonminez.party.back"), Look.ACTION, this::goBack,
                    footY(l)));
        else if (inParty())
            left(foot(l, MenuPaint.tr("gui.dragonminez.party.invite_players"), Look.ACTION,
                    () -> setView(View.CREATE), footY(l)));
        // The arrows look active only when an entry is selected and there is another to move to.
        boolean many = valid() && list.size() > 1;
        Look arrow = many ? Look.ACTION : Look.DEAD;
        right(new SlantButton(r.x() + 8, footY(r), 15, 13, 2.5F, MenuPaint.lit("<"), arrow, null,
                () -> shift(-1)).scale(0.9F));
        right(new SlantButton(r.right() - 23, footY(r), 15, 13, 2.5F, MenuPaint.lit(">"), arrow, null,
                () -> shift(1)).scale(0.9F));
        if (!valid()) return;
        Entry target = list.get(selected);
        boolean waiting = sentAt > 0L;
        switch (view) {
            case JOIN: {
                PlayerQuestData.PartyInviteData invite = inviteFor(target.partyId());
                int own = ownDifficulty().ordinal();
                int party = invite != null ? invite.getPartyDifficulty().ordinal() : own;
                // The accept button shows the confirmation label only for the invite that is
                // awaiting its second press.
                boolean confirming = target.partyId() != null && target.partyId().equals(pendingConfirm);
                right(foot(r, MenuPaint.tr("gui.dragonminez.party.invite.reject"),
                        waiting ? Look.DEAD : Look.ACTION, () -> answer(false), footY(r) - 18));
                Component label = waiting ? MenuPaint.lit("...")
                        : MenuPaint.tr(confirming
                        ? "quest.dmz.party.invite.difficulty_confirm.button"
                        : "gui.dragonminez.party.invite.accept");
                // Accept stays dead for an easier party or while a reply is pending; its press
                // still runs act.
                right(foot(r, label, party >= own && !waiting ? Look.PRIMARY : Look.DEAD, this::act,
                        footY(r)));
                break;
            }
            case CREATE:
                // In CREATE you are never in the list, so this guard only matters if that changes.
                // Offline rows get a dead invite button.
                if (!isSelf(target))
                    right(foot(r, MenuPaint.tr("gui.dragonminez.party.invite"),
                            target.online() ? Look.PRIMARY : Look.DEAD, this::act, footY(r)));
                break;
            default: {
                // Your own row leaves, or disbands when you own the party; any other row kicks.
                String key = isSelf(target)
                        ? owner() ? "gui.dragonminez.party.disband" : "gui.dragonminez.party.leave"
                        : "gui.dragonminez.party.kick";
                right(foot(r, waiting ? MenuPaint.lit("...") : MenuPaint.tr(key),
                        waiting ? Look.DEAD : Look.PRIMARY, this::act, footY(r)));
                break;
            }
        }
    }

    private SlantButton foot(FrameRules.Box b, Component label, Look look, Runnable press, int y) {
        // Shrink long labels so they fit the button
        float scale = Math.min(0.85F, 62.0F / Math.max(1, f_96547_.m_92852_(label)));
        return new SlantButton(b.x() + b.w() / 2 - 37, y,
                74, 15, 3.5F, label, look, null, press)
                .scale(scale);
    }

    private int rowColour(Entry e, boolean chosen) {
        // In CREATE every row is white or orange. Elsewhere, offline rows are grey, leaders gold
        // and others yellow, each with a lighter shade when selected.
        if (view == View.CREATE) return chosen ? 0xFFFFAA00 : WHITE;
        if (!e.online()) return chosen ? 0xFFCCCCCC : D_GREY;
        if (e.leader()) return chosen ? 0xFFFFEEAA : D_GOLD;
        return chosen ? 0xFFFFFFCC : 0xFFFFFF55;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The welcome panel slides vertically by topOffset; the other views draw the model, then
        // each plate shifted horizontally by its own slide offset.
        if (view == View.WELCOME) {
            int top = topOffset(partialTick);
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(0.0F, top, 0.0F);
            welcome(g);
            g.m_280168_().m_85849_();
            return;
        }
        FrameRules.Plates p = plates();
        figure(g, p, mouseX, mouseY, partialTick);
        int left = leftOffset(partialTick);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left, 0.0F, 0.0F);
        leftPlate(g, p.left());
        g.m_280168_().m_85849_();
        int right = rightOffset(partialTick);
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(right, 0.0F, 0.0F);
        rightPlate(g, p.right());
        g.m_280168_().m_85849_();
    }

    private void welcome(GuiGraphics g) {
        FrameRules.Box w = welcomeBox();
        float x0 = w.x() + 8;
        float x1 = w.right() - 8;
        MenuPaint.plate(g, w.x(), w.y(), w.w(), w.h(), 0xC8, true);
        MenuPaint.band(g, f_96547_, w.x() + w.w() / 2.0F, w.y() + 6,
                MenuPaint.tr("gui.dragonminez.party.welcome.title"), D_GOLD, x0, x1);
        List<Integer> colours = new ArrayList<>();
        List<FormattedCharSequence> lines = welcomeLines(w, colours);
        int shown = welcomeShown();
        // Clamps the scroll here as well, because the line count changes with pending invites and
        // screen width.
        welcomeFirst = Math.max(0, Math.min(welcomeFirst, lines.size() - shown));
        for (int i = welcomeFirst; i < Math.min(lines.size(), welcomeFirst + shown); i++)
            MenuPaint.text(g, f_96547_, lines.get(i), w.x() + 14, w.y() + WELCOME_TEXT + (i - welcomeFirst) * WELCOME_PITCH,
                    colours.get(i), false, 0.75F);
        PlateKit.scrollbar(g, w.right() - 8, w.y() + WELCOME_TEXT, WELCOME_ROOM, welcomeFirst, shown, lines.size());
        // Drawn below the buttons that initPage places 6 pixels under the panel.
        if (ended) {
            float y = w.bottom() + 28;
            Component text = MenuPaint.inFont(
                    Component.m_264568_(ENDED_KEY, ENDED_FALLBACK));
            // The notice width is measured at 0.75 scale and capped to the panel, then centred,
            // with a dot 5 pixels to its left.
            float tw = Math.min(f_96547_.m_92852_(text) * 0.75F, w.w() - 16);
            float tx = w.x() + (w.w() - tw) / 2.0F;
            MenuPaint.newDot(g, tx - 5.0F, y + 2.0F);
            MenuPaint.text(g, f_96547_, MenuPaint.fit(f_96547_, text, Math.round((w.w() - 16) / 0.75F)),
                    tx, y, 0xFFCDD4E4, true, 0.75F);
        }
    }

    private void leftPlate(GuiGraphics g, FrameRules.Box l) {
        String title = switch (view) {
            case JOIN -> "gui.dragonminez.party.invites";
            case CREATE -> "gui.dragonminez.party.server";
            default -> "gui.dragonminez.party.party";
        };
        float y = PlateKit.side(g, f_96547_, l, MenuPaint.tr(title), D_GOLD);
        // Only the invite view explains an empty list; the create view simply stays blank.
        if (list.isEmpty() && view == View.JOIN)
            PlateKit.para(g, f_96547_, MenuPaint.tr("gui.dragonminez.party.invites.empty"), l.x() + 10,
                    y + 34.0F * unit(l), l.w() - 20, D_GREY, 0.85F, 10.0F);
        float top = listTop(l);
        int shown = shownRows(l);
        // The scrollbar track spans the visible rows at 14 pixels each, matching the row pitch in
        // initPage and dragBar.
        PlateKit.scrollbar(g, l.right() - 10, top, shown * 14, first, shown, list.size());
    }

    private void rightPlate(GuiGraphics g, FrameRules.Box r) {
        // With no selection the title is "???". In the invite view the details area then stays
        // empty, while other views show only the stats heading.
        Entry target = valid() ? list.get(selected) : null;
        Component title = target == null ? MenuPaint.lit("???")
                : MenuPaint.lit(target.name() + (target.leader() ? " \u2b50" : ""));
        PlateKit.side(g, f_96547_, r, title, target != null && !target.online() ? D_GREY : D_GOLD);
        float x = r.x() + 14;
        float w = r.w() - 28;
        if (target == null) {
            if (view != View.JOIN)
                MenuPaint.band(g, f_96547_, r.x() + r.w() / 2.0F, statsBand(r),
                        MenuPaint.tr("gui.dragonminez.character_stats.stats"), D_STATS, r.x() + 8,
                        r.right() - 8);
        } else if (view == View.JOIN) invite(g, r, x, w, target.partyId());
        else stats(g, r, x, w, target);
        if (refused) {
            Component text = MenuPaint.tr("gui.dmzsparking.menu.companions.refused");
            // The refused notice is placed just above the lowest button in the column: the reject
            // button when an invite is selected, otherwise the foot button. Its height is the
            // wrapped line count times 8.
            int above = view == View.JOIN && target != null ? footY(r) - 18 : footY(r);
            float y = above - 3 - PlateKit.lines(f_96547_, text, w, 0.7F) * 8;
            PlateKit.para(g, f_96547_, text, x, y, w, 0xFFFF6054, 0.7F, 8.0F);
        }
    }

    private float statsBand(FrameRules.Box r) {
        // Y position of the stats heading: design height 26 plus three key/value rows (race,
        // class, level) plus 2 design units.
        return at(r, 26.0F) + 3.0F * FrameRules.pitch(11, r) + 2.0F * unit(r);
    }

    private void stats(GuiGraphics g, FrameRules.Box r, float x, float w, Entry target) {
        // Prefer the server snapshot, then the loaded player's own data
        PartyPackets.MemberStats snapshot = view == View.PARTY ? PartyStatsCache.get(target.id()) : null;
        if (snapshot != null && snapshot.online()) {
            statBlock(g, r, x, w, snapshot.race(), snapshot.characterClass(), snapshot.level(),
                    new int[]{snapshot.strength(), snapshot.strikePower(), snapshot.resistance(),
                            snapshot.vitality(), snapshot.kiPower(), snapshot.energy()});
            return;
        }
        // A member outside the loaded world has no entity, so the unavailable and out-of-range
        // lines are shown.
        Player player = Minecraft.m_91087_().f_91073_ == null ? null
                : Minecraft.m_91087_().f_91073_.m_46003_(target.id());
        StatsData data = player != null && target.online()
                ? StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null) : null;
        if (data != null) {
            Stats s = data.getStats();
            statBlock(g, r, x, w, data.getCharacter().getRaceName(),
                    data.getCharacter().getCharacterClass(), data.getLevel(), new int[]{
                            s.getStrength(), s.getStrikePower(), s.getResistance(), s.getVitality(),
                            s.getKiPower(), s.getEnergy()});
            return;
        }
        float cx = r.x() + r.w() / 2.0F;
        float y = at(r, 26.0F) + 6.0F;
        centred(g, MenuPaint.tr("gui.dragonminez.party.unavailable"), cx, y, w, 0xFFFF5555, 0.85F);
        centred(g, MenuPaint.tr("gui.dragonminez.party.out_of_range"), cx, y + 11.0F, w, D_GREY, 0.75F);
    }

    private void statBlock(GuiGraphics g, FrameRules.Box r, float x, float w, String race,
                           String characterClass, int level, int[] values) {
        float y = at(r, 26.0F);
        float pitch = FrameRules.pitch(11, r);
        PlateKit.kv(g, f_96547_, MenuPaint.tr("gui.dragonminez.character_stats.race"),
                MenuPaint.tr("race.dragonminez." + race), x, y, w, D_LABEL, WHITE, 0.85F);
        // OverhaulStats may supply its own class name; otherwise the class translation key is
        // used.
        Component overhaulClass = OverhaulStats.className(characterClass);
        PlateKit.kv(g, f_96547_, MenuPaint.tr("gui.dragonminez.character_stats.class"),
                overhaulClass != null ? overhaulClass : MenuPaint.tr("class.dragonminez." + characterClass),
                x, y + pitch, w, D_LABEL, WHITE, 0.85F);
        PlateKit.kv(g, f_96547_, MenuPaint.tr("gui.dragonminez.character_stats.level"),
                MenuPaint.lit(String.valueOf(level)), x, y + 2.0F * pitch, w, D_LABEL, WHITE, 0.85F);
        float band = statsBand(r);
        MenuPaint.band(g, f_96547_, r.x() + r.w() / 2.0F, band,
                MenuPaint.tr("gui.dragonminez.character_stats.stats"), D_STATS, r.x() + 8, r.right() - 8);
        float sy = band + 18.0F * unit(r);
        for (int i = 0; i < STAT_KEYS.length; i++) {
            float ry = sy + i * pitch;
            // When OverhaulStats is on, the second row takes the "spd" label while still showing
            // values[1].
            String key = i == 1 && OverhaulStats.on() ? "spd" : STAT_KEYS[i];
            MenuPaint.text(g, f_96547_, MenuPaint.tr("gui.dragonminez.character_stats." + key), r.x() + 30, ry,
                    D_STR, true);
            Component v = MenuPaint.lit(String.valueOf(values[i]));
            // Values are right-aligned 30 pixels in from the plate's right edge.
            MenuPaint.text(g, f_96547_, v, r.right() - 30 - f_96547_.m_92852_(v), ry, D_VAL, false);
        }
    }

    private void invite(GuiGraphics g, FrameRules.Box r, float x, float w, UUID partyId) {
        PlayerQuestData.PartyInviteData invite = inviteFor(partyId);
        if (invite == null) return;
        // Remaining time rounded up to whole seconds
        long secondsLeft = Math.max(0L, (invite.getExpiresAtMs() - System.currentTimeMillis() + 999L) / 1000L);
        float pitch = FrameRules.pitch(10, r);
        float y = at(r, 30.0F);
        PlateKit.kv(g, f_96547_, MenuPaint.tr("gui.dragonminez.party.invite.from"),
                MenuPaint.lit(invite.getInviterName()), x, y, w, D_LABEL, WHITE, 0.85F);
        PlateKit.kv(g, f_96547_, MenuPaint.tr("gui.dragonminez.party.invite.difficulty"),
                difficulty(invite.getPartyDifficulty()), x, y + pitch, w, D_LABEL, WHITE, 0.85F);
        PlateKit.kv(g, f_96547_, MenuPaint.tr("gui.dragonminez.party.invite.expires"),
                MenuPaint.lit(secondsLeft + "s"), x, y + 2.0F * pitch, w, D_LABEL,
                secondsLeft <= 10L ? D_RED : WHITE, 0.85F);
        float hy = y + 3.0F * pitch + 4.0F;
        Difficulty own = ownDifficulty();
        // Notes under the details: red when the party is easier than your difficulty, since accept
        // is blocked; yellow when joining raises your difficulty.
        if (invite.getPartyDifficulty().ordinal() < own.ordinal())
            PlateKit.para(g, f_96547_,
                    MenuPaint.tr("gui.dragonminez.party.invite.difficulty_low", difficulty(own)), x, hy,
                    w, D_RED, 0.75F, 9.0F);
        else if (invite.getPartyDifficulty().ordinal() > own.ordinal())
            PlateKit.para(g, f_96547_,
                    MenuPaint.tr("gui.dragonminez.party.invite.difficulty_change",
                            difficulty(invite.getPartyDifficulty())), x, hy, w, D_YELLOW, 0.75F, 9.0F);
    }

    private static Component difficulty(Difficulty d) {
        return MenuPaint.tr(
                "gui.dragonminez.quest_tree.difficulty." + d.name().toLowerCase(Locale.ROOT));
    }

    private void centred(GuiGraphics g, Component text, float cx, float y, float room, int colour,
                         float scale) {
        // Fits the text to room at the given scale, then centres the scaled width on cx.
        FormattedCharSequence line = MenuPaint.fit(f_96547_, text, Math.round(room / scale));
        MenuPaint.text(g, f_96547_, line, cx - f_96547_.m_92724_(line) * scale / 2.0F, y, colour, true,
                scale);
    }

    /**
     * Draws a player model centred between the plates, turned towards the mouse. With no selection
     * it is the local player; with an offline selection nothing is drawn; with an online member
     * not loaded nearby it falls back to the local player and drops the name label.
     */
    private void figure(GuiGraphics g, FrameRules.Plates p, int mouseX, int mouseY, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        LivingEntity entity = mc.f_91074_;
        Entry target = valid() ? list.get(selected) : null;
        if (target != null) {
            Player loaded = target.online() && mc.f_91073_ != null ? mc.f_91073_.m_46003_(target.id()) : null;
            entity = target.online() ? (loaded != null ? loaded : mc.f_91074_) : null;
            if (loaded == null) target = null;
        }
        if (entity == null) return;
        int x = getUiWidth() / 2;
        int floor = AlliesFit.figureFeet(getUiHeight());
        // The model shrinks when the space between the top plate and the feet is under 141 pixels:
        // a gap of 114 gives 75 × 108 / 135 = 60.
        int scale = Math.round(75.0F * Math.min(1.0F, (floor - p.top().bottom() - 6) / 135.0F));
        int size = getAdjustedModelScale(scale);
        float xRotation = (float) Math.atan((floor - mouseY) / 40.0F);
        float yRotation = (float) Math.atan((x - mouseX) / 40.0F);
        // Rotating by π about Z turns the model upright for the inventory renderer; the camera
        // tilt follows the vertical mouse offset.
        Quaternionf pose = new Quaternionf().rotateZ(3.1415927F);
        Quaternionf camera = new Quaternionf().rotateX(xRotation * 20.0F * 0.017453292F);
        pose.mul(camera);
        // Turn the entity towards the mouse for drawing, then restore its rotation
        float bodyRot = entity.f_20883_;
        float yRot = entity.m_146908_();
        float xRot = entity.m_146909_();
        float headRotO = entity.f_20886_;
        float headRot = entity.f_20885_;
        entity.f_20883_ = 180.0F + yRotation * 20.0F;
        entity.m_146922_(180.0F + yRotation * 40.0F);
        entity.m_146926_(-xRotation * 20.0F);
        entity.f_20885_ = entity.m_146908_();
        entity.f_20886_ = entity.m_146908_();
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(0.0F, getCenterPanelSwitchOffset(partialTick), 150.0F);
        // The finally block pops the pose and restores the entity's body, view and head angles
        // even if rendering throws, so the live entity keeps its real rotation.
        try {
            InventoryScreen.m_280432_(g, x, floor, size, pose, camera, entity);
        } finally {
            g.m_280168_().m_85849_();
            entity.f_20883_ = bodyRot;
            entity.m_146922_(yRot);
            entity.m_146926_(xRot);
            entity.f_20886_ = headRotO;
            entity.f_20885_ = headRot;
        }
        if (target != null)
            PlateKit.figureLabel(g, f_96547_, MenuPaint.lit(target.name()), x, AlliesFit.figureLabel(getUiHeight()));
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        double x = toUiX(mouseX);
        double y = toUiY(mouseY);
        // Scrolling up gives a positive delta and a step of -1, moving towards earlier lines.
        int step = (int) -Math.signum(delta);
        if (view == View.WELCOME) {
            FrameRules.Box w = welcomeBox();
            int total = welcomeLines(w, new ArrayList<>()).size();
            // The welcome scroll only changes painted text, so no widget rebuild is needed.
            if (total > welcomeShown() && inside(w, x, y)) {
                welcomeFirst = Math.max(0, Math.min(total - welcomeShown(), welcomeFirst + step));
                return true;
            }
        } else {
            FrameRules.Box l = plates().left();
            int shown = shownRows(l);
            // The mouse x is shifted back by the plate's slide offset before testing it against
            // the left plate.
            if (list.size() > shown && inside(l, x - leftOffset(1.0F), y)) {
                first = Math.max(0, Math.min(list.size() - shown, first + step));
                rebuildWidgetsWithoutTransition();
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Widgets handle the press first; only an unhandled left press can start a scrollbar drag,
        // and the list bar is tried before the welcome bar.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        dragList = button == 0 && dragBar(toUiX(mouseX), toUiY(mouseY), true, false);
        dragWelcome = button == 0 && !dragList && dragBar(toUiX(mouseX), toUiY(mouseY), false, true);
        return dragList || dragWelcome;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragList || dragWelcome)
            if (dragBar(toUiX(mouseX), toUiY(mouseY), dragList, dragWelcome)) return true;
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // A release that ended a scrollbar drag is consumed, so it is not passed on.
        boolean was = dragList || dragWelcome;
        dragList = false;
        dragWelcome = false;
        return was || super.m_6348_(mouseX, mouseY, button);
    }

    private boolean dragBar(double x, double y, boolean listBar, boolean welcomeBar) {
        // While a drag is active, any position moves the bar; otherwise the press must hit the track
        boolean dragging = dragList || dragWelcome;
        if (listBar && view != View.WELCOME) {
            FrameRules.Box l = plates().left();
            float top = listTop(l);
            int shown = shownRows(l);
            float h = shown * 14;
            double lx = x - leftOffset(1.0F);
            if (list.size() > shown
                    && (dragging || lx >= l.right() - 13 && lx <= l.right() - 5 && y >= top && y <= top + h)) {
                // The track position is mapped straight to the first visible row.
                first = pick(y, top, h, list.size(), shown);
                rebuildWidgetsWithoutTransition();
                return true;
            }
        }
        if (welcomeBar && view == View.WELCOME) {
            FrameRules.Box w = welcomeBox();
            int total = welcomeLines(w, new ArrayList<>()).size();
            int top = w.y() + WELCOME_TEXT;
            if (total > welcomeShown()
                    && (dragging || x >= w.right() - 11 && x <= w.right() - 3 && y >= top && y <= top + WELCOME_ROOM)) {
                welcomeFirst = pick(y, top, WELCOME_ROOM, total, welcomeShown());
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a y inside the track to a first index between 0 and total - shown. With top 10, h 100,
     * total 20 and shown 5, y = 60 gives share 0.5 and round(7.5) = 8.
     */
    private static int pick(double y, float top, float h, int total, int shown) {
        double share = Math.max(0.0, Math.min(1.0, (y - top) / h));
        return (int) Math.round(share * (total - shown));
    }

    /**
     * Edges count as inside.
     */
    private static boolean inside(FrameRules.Box b, double x, double y) {
        return x >= b.x() && x <= b.right() && y >= b.y() && y <= b.bottom();
    }


    /**
     * Checks pick at the clamped ends and the midpoint. y = 0 is above the track and gives 0, y =
     * 200 is below it and gives 15, and y = 60 gives 8. It returns one message per failed check,
     * so an empty list means the checks passed.
     */
    public static List<String> selfTest() {
        List<String> faults = new ArrayList<>();
        if (pick(0.0, 10.0F, 100.0F, 20, 5) != 0
                || pick(200.0, 10.0F, 100.0F, 20, 5) != 15
                || pick(60.0, 10.0F, 100.0F, 20, 5) != 8)
            faults.add("party: scrollbar pick maps the track wrongly");
        return faults;
    }
}
