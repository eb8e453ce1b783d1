package com.nornelio.dmzsparking.client.menu.frame;

import com.dragonminez.client.gui.InstantTransmissionScreen;
import com.dragonminez.common.init.MainSounds;
import com.dragonminez.common.network.C2S.DeleteMasterC2S;
import com.dragonminez.common.network.C2S.InstantTransmissionTravelC2S;
import com.dragonminez.common.network.C2S.InstantTransmissionTravelToPlayerC2S;
import com.dragonminez.common.network.C2S.RequestITTargetsC2S;
import com.dragonminez.common.network.ITTargetEntry;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.menu.SlantButton;
import com.nornelio.dmzsparking.fighter.FighterTransmission;
import com.nornelio.dmzsparking.living.KiMemory;
import com.nornelio.dmzsparking.menu.AlliesTravelRules;
import com.nornelio.dmzsparking.menu.FrameRules;
import com.nornelio.dmzsparking.menu.TravelArenaFit;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The instant-transmission screen rendered as a menu page: the destination list with its tabs on the
 * left, the chosen target's card (name, world and Ki cost) and the travel button on the right.
 */
public final class TransmissionPage extends MenuFrame {

    private static final ResourceLocation SHIP_ICONS = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/gui/spaceshipicons.png");

    /** The skill level from which the Players tab is shown. */
    private static final int PLAYERS_TAB = 5;

    /**
     * The height of one list row, also used for the scrollbar length.
     */
    private static final int PITCH = 18;
    private static final int UNREACHABLE = 0xFF747678;
    private static final int NOT_ENOUGH_KI = 0xFFFF5555;

    /** Colour of the fighter destinations. */
    private static final int FIGHTER = 0xFFFF9A3C;

    /**
     * Tab ids compared against tab. Players is only offered from PLAYERS_TAB upward.
     */
    private static final int NPCS = 0;

    private static final int PLAYERS = 1;

    private static final int FIGHTERS = 2;

    private List<ITTargetEntry> entries;
    private List<ITTargetEntry> fighters;
    /** Set once the fighter destinations have been asked for, so they are fetched a single time. */
    private boolean fightersAsked;
    private int skillLevel;
    /**
     * Reset to NPCs only when a new page is built. receive leaves the current tab as it is.
     */
    private int tab = NPCS;
    /** The open group of master destinations, or null at the list's root. */
    private String openGroup;
    private ITTargetEntry selected;
    private int scroll;
    /** When the destination list was asked for, or 0 while no request is pending. */
    private long askedAt;
    /** Whether the list request went unanswered, so a retry is offered. */
    private boolean unanswered;

    public TransmissionPage() {
        super(FrameRules.Page.TRANSMISSION);
    }

    /**
     * Used by the hook with the list read from DragonMineZ' screen.
     */
    public TransmissionPage(List<ITTargetEntry> entries, int skillLevel) {
        this();
        receive(entries, skillLevel);
    }

    /**
     * Whether the transmission list is available, judged by {@link AlliesTravelRules#transmissionList}
     * from the player's instant transmission level.
     */
    public static boolean available() {
        return AlliesTravelRules.transmissionList(level());
    }

    /**
     * This is 0 when there is no player or the player has no stats.
     */
    private static int level() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return player == null ? 0
                : StatsProvider.get(StatsCapability.INSTANCE, player)
                        .map(data -> data.getSkills().getSkillLevel("instant_transmission"))
                        .orElse(0);
    }

    protected boolean hasCenterModel() {
        return true;
    }

    /**
     * Accepts a (re)delivered destination list, sorted by priority and then name, and rebuilds the page
     * in place when it is already on screen.
     */
    private void receive(List<ITTargetEntry> list, int level) {
        // The list is copied so that sorting and later removals never touch the caller's list.
        List<ITTargetEntry> sorted = new ArrayList<>(list);
        // Sorted by ascending priority, then by name ignoring case.
        sorted.sort(Comparator.comparingInt(ITTargetEntry::getPriority)
                .thenComparing(ITTargetEntry::getName, String.CASE_INSENSITIVE_ORDER));
        this.entries = sorted;
        this.skillLevel = level;
        this.askedAt = 0L;
        this.unanswered = false;
        this.selected = null;
        this.openGroup = null;
        this.scroll = 0;
        // Before the screen is initialised there are no widgets yet. initPage builds from these
        // fields when it runs.
        if (this.f_96541_ != null) {
            this.rebuildWidgetsWithoutTransition();
        }
    }

    /**
     * Takes the fighter destinations and repaints the page in place when it is on screen. A reply that
     * arrives with no transmission page open is ignored.
     */
    public static void receivedFighters(List<FighterTransmission.Target> rows) {
        if (Minecraft.m_91087_().f_91080_ instanceof TransmissionPage page) {
            List<ITTargetEntry> list = new ArrayList<>();
            for (FighterTransmission.Target t : rows) {
                list.add(new ITTargetEntry(ITTargetEntry.Type.EXTERNAL, t.key(), t.name(), t.dimension(),
                        t.reachable(), t.kiCost()));
            }
            list.sort(Comparator.comparing(ITTargetEntry::getName, String.CASE_INSENSITIVE_ORDER));
            page.fighters = list;
            // A new fighter list holds new objects, so a fighter that was selected would no longer
            // match any row by identity.
            if (page.tab == FIGHTERS) {
                page.selected = null;
            }
            if (page.f_96541_ != null) {
                page.rebuildWidgetsWithoutTransition();
            }
        }
    }

    /** Whether a destination is a fighter one (by identity, not by name). */
    private boolean fighter(ITTargetEntry e) {
        // Fighter rows are built with the same EXTERNAL type as player rows and may share a name,
        // so only reference identity tells them apart. A null entry (group and back rows) never
        // matches.
        return fighters != null && fighters.stream().anyMatch(f -> f == e);
    }

    private void ask() {
        NetworkHandler.sendToServer(new RequestITTargetsC2S());
        this.askedAt = System.currentTimeMillis();
        this.unanswered = false;
    }

    @Override
    protected void tickPage() {
        // Once the pending request counts as unanswered, the page stops waiting and the retry
        // button is offered.
        if (AlliesTravelRules.unanswered(askedAt, System.currentTimeMillis())) {
            this.askedAt = 0L;
            this.unanswered = true;
        }
    }

    @Override
    protected Object signature() {
        // Every value that changes what initPage builds. The selection is keyed by identity to
        // match how rows are compared, and affordability is included so the travel button's look
        // follows the player's Ki.
        return List.of(entries == null ? -1 : entries.size(), fighters == null ? -1 : fighters.size(),
                askedAt > 0L, unanswered, tab, String.valueOf(openGroup),
                selected == null ? 0 : System.identityHashCode(selected), scroll,
                selected != null && enoughKi(selected));
    }

    /** One row of the list as the page shows it. */
    private record Item(Component label, ITTargetEntry entry, String group, boolean back, boolean reachable,
            String dimension, ITTargetEntry.Type type) {
    }

    /** The rows the page lists, groups resolved — the single source the layout reads. */
    private List<Item> items() {
        List<Item> out = new ArrayList<>();
        if (entries == null) {
            return out;
        }
        if (tab == FIGHTERS) {
            for (ITTargetEntry e : fighters == null ? List.<ITTargetEntry>of() : fighters) {
                out.add(plain(e, e.getName()));
            }
            return out;
        }
        if (tab == PLAYERS) {
            for (ITTargetEntry e : entries) {
                if (e.getType() != ITTargetEntry.Type.MASTER) {
                    out.add(plain(e, e.getName()));
                }
            }
            return out;
        }
        List<ITTargetEntry> masters = new ArrayList<>();
        List<String> names = new ArrayList<>();
        List<String> dimensions = new ArrayList<>();
        for (ITTargetEntry e : entries) {
            if (e.getType() == ITTargetEntry.Type.MASTER) {
                masters.add(e);
                names.add(e.getName());
                dimensions.add(e.getDimension());
            }
        }
        // Each group holds indices into masters, names and dimensions, which stay aligned because
        // all three are filled in the same loop.
        List<List<Integer>> groups = KiMemory.groups(names, dimensions);
        if (openGroup != null) {
            // Open group: a back row, then one row per member labelled by its world.
            for (List<Integer> group : groups) {
                // A group is matched by its first member's name. A one-member group is listed as a
                // plain row and so can never be the open one.
                if (group.size() > 1 && names.get(group.get(0)).equals(openGroup)) {
                    ITTargetEntry first = masters.get(group.get(0));
                    out.add(new Item(MenuPaint.lit("‹ " + openGroup), null, openGroup, true, true,
                            first.getDimension(), first.getType()));
                    for (int i : group) {
                        out.add(plain(masters.get(i), KiMemory.readable(masters.get(i).getDimension())));
                    }
                    return out;
                }
            }
            // The open group is gone, for example after a delete or a fresh list, so the page
            // falls back to the root. This write happens during items(), so the next call already
            // lists the root.
            openGroup = null;
        }
        for (List<Integer> group : groups) {
            ITTargetEntry first = masters.get(group.get(0));
            if (group.size() == 1) {
                out.add(plain(first, first.getName()));
                continue;
            }
            // A group counts as reachable when any of its members is.
            boolean reachable = false;
            for (int i : group) {
                reachable |= masters.get(i).isReachable();
            }
            // The label shows the shared name and the member count, for example "Kami (3)".
            out.add(new Item(MenuPaint.lit(first.getName() + " (" + group.size() + ")"), null, first.getName(),
                    false, reachable, first.getDimension(), first.getType()));
        }
        return out;
    }

    private static Item plain(ITTargetEntry e, String label) {
        return new Item(MenuPaint.lit(label), e, null, false, e.isReachable(), e.getDimension(), e.getType());
    }

    /** The colour of a destination type. */
    private static int colour(ITTargetEntry.Type type) {
        return switch (type) {
            case PARTY -> 0xFFFFD700;
            case MASTER -> 0xFF20E0FF;
            case EXTERNAL -> 0xFFFFFFFF;
        };
    }

    /** The spaceshipicons.png column for a destination's world (0 when no icon fits). */
    private static int icon(String dimension) {
        // A null dimension becomes "null" here and falls to the default column 0.
        return switch (String.valueOf(dimension)) {
            case "dragonminez:namek" -> 1;
            case "dragonminez:otherworld", "dragonminez:time_chamber", "minecraft:the_end" -> 2;
            case "dragonminez:sacredkaiplanet" -> 3;
            case "dragonminez:cereal_planet" -> 4;
            case "dragonminez:demon_realm", "minecraft:the_nether" -> 6;
            case "dmzsuper:beerus_planet" -> 5;
            default -> 0;
        };
    }

    /**
     * Whether the player can pay for the trip: creative and spectator always can; otherwise the player's
     * current Ki has to cover the cost.
     */
    private static boolean enoughKi(ITTargetEntry e) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return false;
        }
        // Creative or spectator mode needs no Ki.
        if (player.m_7500_() || player.m_5833_()) {
            return true;
        }
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(data -> data.getResources().getCurrentEnergy() >= e.getKiCost()).orElse(false);
    }

    /** The display name of a destination's world, via its dimension translation. */
    private static Component world(String dimension) {
        if ("minecraft:overworld".equals(dimension)) {
            return MenuPaint.tr("gui.dmzsparking.menu.routes.target.earth");
        }
        // A dimension with no translation of its own falls back to the readable id, not the raw key.
        String key = "dimension." + String.valueOf(dimension).replace(':', '.');
        // A dimension with a translation key shows the translated name. Any other dimension shows
        // its readable id.
        return I18n.m_118936_(key) ? MenuPaint.tr(key) : MenuPaint.lit(KiMemory.readable(String.valueOf(dimension)));
    }

    // ===== layout =====

    private int listTop(FrameRules.Box l) {
        return TravelArenaFit.transmissionListTop(l);
    }

    private int listRows(FrameRules.Box l) {
        return TravelArenaFit.transmissionListRows(l);
    }

    // ===== interaction =====

    @Override
    protected void initPage() {
        // Ask for the destinations when there is no list and no request pending.
        if (entries == null && askedAt == 0L && !unanswered) {
            ask();
        }
        // The fighter destinations are asked for once.
        if (!fightersAsked) {
            // The flag is set before asking, so later rebuilds never send the request again.
            fightersAsked = true;
            FighterTransmission.ask(false, null);
        }
        FrameRules.Plates p = plates();
        FrameRules.Box l = p.left();
        FrameRules.Box r = p.right();
        int y0 = l.y() + 26;
        if (entries == null) {
            // No list yet: offer a retry once the request has gone unanswered.
            if (unanswered) {
                left(PlateKit.button(l.x() + 8, y0 + 24, l.w() - 16, 13,
                        MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.open"), SlantButton.Look.PRIMARY,
                        () -> {
                            ask();
                            rebuildWidgetsWithoutTransition();
                        }, 0.75F));
            }
            return;
        }
        // The tab header: NPCs / Players (from level 5) / Fighters.
        List<Integer> tabs = skillLevel >= PLAYERS_TAB
                ? List.of(NPCS, PLAYERS, FIGHTERS) : List.of(NPCS, FIGHTERS);
        // The tabs share the plate width less 10 px on each side and 4 px between tabs. Example: a
        // 200 px plate with 3 tabs gives (200 - 20 - 8) / 3 = 57.
        int tabW = (l.w() - 20 - 4 * (tabs.size() - 1)) / tabs.size();
        for (int i = 0; i < tabs.size(); i++) {
            int t = tabs.get(i);
            Component label = t == NPCS ? MenuPaint.tr("gui.dragonminez.transmission.npcs")
                    : t == PLAYERS ? MenuPaint.tr("gui.dragonminez.transmission.players")
                            : MenuPaint.inFont(Component.m_264568_(
                                    "gui.dmzsparking.menu.routes.transmission.fighters", "Fighters"));
            left(PlateKit.button(l.x() + 10 + i * (tabW + 4), y0 - 4, tabW, 12, label,
                    tab == t ? SlantButton.Look.PAGE_CHOSEN : SlantButton.Look.PAGE,
                    () -> tab(t), 0.75F));
        }
        List<Item> items = items();
        int rows = listRows(l);
        // With fewer items than rows, items.size() - rows is negative and the outer max pins the
        // scroll to 0. Example: 4 items in 10 rows gives 0.
        scroll = Math.max(0, Math.min(scroll, items.size() - rows));
        for (int i = 0; i < rows && scroll + i < items.size(); i++) {
            Item item = items.get(scroll + i);
            // Only a destination row can be the chosen one; group and back rows never are.
            boolean chosen = item.entry() != null && item.entry() == selected;
            left(new RoutesPage.IconRow(l.x() + 6, listTop(l) + i * PITCH, l.w() - 16,
                    item.label(),
                    !item.reachable() ? UNREACHABLE : fighter(item.entry()) ? FIGHTER : colour(item.type()), null, 0,
                    chosen, !item.reachable(), SHIP_ICONS, item.reachable() ? 3 : 20,
                    3 + icon(item.dimension()) * 14, () -> press(item)));
        }
        if (selected == null) {
            return; // no card until a destination is chosen
        }
        // This only picks the button's look. travel() runs the same checks before sending.
        boolean go = selected.isReachable() && enoughKi(selected);
        // The travel button at the card's foot.
        right(PlateKit.button(r.x() + r.w() / 2 - 37, r.bottom() - 22, 74, 15,
                MenuPaint.tr("gui.dragonminez.travel"),
                go ? SlantButton.Look.PRIMARY : SlantButton.Look.DEAD, this::travel, 0.85F));
        if (selected.getType() == ITTargetEntry.Type.MASTER) {
            // Deletes the selected master destination.
            right(PlateKit.button(r.right() - 28, r.bottom() - 20, 14, 11, MenuPaint.lit("x"),
                    SlantButton.Look.ACTION, this::deleteMaster, 0.7F));
        }
    }

    /** Switches the list tab, clearing the selection and scroll. */
    private void tab(int to) {
        if (to == this.tab) {
            return;
        }
        this.tab = to;
        this.selected = null;
        this.scroll = 0;
        this.rebuildWidgetsWithoutTransition();
    }

    private void press(Item item) {
        // Unreachable rows, including a group with no reachable member, ignore clicks.
        if (!item.reachable()) {
            return;
        }
        if (item.back()) {
            this.openGroup = null;
            this.selected = null;
        } else if (item.group() != null) {
            this.openGroup = item.group();
            this.selected = null;
        } else if (item.entry() != selected) {
            this.selected = item.entry();
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(
                    MainSounds.UI_MENU_SWITCH.get(), 1.0F));
        }
        // Opening a group and pressing the back row (which carries openGroup as its group) both
        // reset the scroll. Choosing a plain destination keeps the current position.
        this.scroll = item.group() != null ? 0 : scroll;
        this.rebuildWidgetsWithoutTransition();
    }

    private void travel() {
        ITTargetEntry dest = selected;
        // This is checked again at click time, because Ki or reachability may have changed since
        // the button was drawn.
        if (dest == null || !dest.isReachable() || !enoughKi(dest)) {
            return;
        }
        if (fighter(dest)) {
            // Fighter destinations travel through their own channel.
            FighterTransmission.ask(true, dest.getId());
        } else if (dest.getType() == ITTargetEntry.Type.MASTER) {
            NetworkHandler.sendToServer(new InstantTransmissionTravelC2S(dest.getId()));
        } else {
            // Any destination that is neither a fighter nor a master is taken as a player whose id
            // is a UUID string. A malformed id throws here.
            NetworkHandler.sendToServer(new InstantTransmissionTravelToPlayerC2S(
                    UUID.fromString(dest.getId())));
        }
        // The page closes as soon as the request is sent, without waiting for the server.
        m_7379_();
    }

    private void deleteMaster() {
        ITTargetEntry dest = selected;
        if (dest == null || dest.getType() != ITTargetEntry.Type.MASTER) {
            return;
        }
        NetworkHandler.sendToServer(new DeleteMasterC2S(dest.getId()));
        // Drop it locally right away rather than waiting for a refreshed list.
        entries.remove(dest);
        this.selected = null;
        this.scroll = 0;
        this.rebuildWidgetsWithoutTransition();
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        FrameRules.Box l = plates().left();
        double x = toUiX(mouseX), y = toUiY(mouseY);
        // Outside the left plate, or while no list has arrived, the wheel is handed to the frame.
        if (entries == null || x < l.x() || x >= l.right() || y < l.y() || y >= l.bottom()) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        // Each wheel event moves exactly one row whatever its magnitude, with a positive delta
        // scrolling up. The upper bound is applied first, so an empty or short list still clamps
        // to 0.
        int next = Math.max(0, Math.min(items().size() - listRows(l), scroll - (int) Math.signum(delta)));
        if (next != scroll) {
            this.scroll = next;
            this.rebuildWidgetsWithoutTransition();
        }
        return true;
    }

    // ===== rendering =====

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        FrameRules.Plates p = plates();
        // The model's feet stand 56 px above the bottom of the UI.
        int floor = getUiHeight() - 50 - 6;
        // Shrink the model to the space between the top plate and the floor.
        int scale = Math.round(75.0F * Math.min(1.0F,
                (float) (floor - p.top().bottom() - 6) / 135.0F));
        renderPlayer(g, getUiWidth() / 2, floor, scale, mouseX, mouseY, partialTick);

        int left = leftOffset(partialTick);
        int right = rightOffset(partialTick);
        // Push, translate and pop keep each plate's slide offset from reaching anything drawn
        // afterwards.
        g.m_280168_().m_85836_();
        g.m_280168_().m_252880_(left, 0, 0);
        listPlate(g, p.left());
        g.m_280168_().m_85849_();
        if (selected != null) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(right, 0, 0);
            targetPlate(g, p.right(), selected);
            g.m_280168_().m_85849_();
        }
    }

    private void listPlate(GuiGraphics g, FrameRules.Box l) {
        float y = PlateKit.side(g, this.f_96547_, l,
                MenuPaint.tr("gui.dragonminez.transmission.title"), 0xFFFFD700);
        float x = l.x() + 8;
        if (entries == null) {
            // Waiting for the list, plus a note once the request has gone unanswered.
            MenuPaint.text(g, this.f_96547_,
                    MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.asking"),
                    x, y + 4, 0xFFCDD4E4, false, 0.85F);
            if (unanswered) {
                PlateKit.para(g, this.f_96547_,
                        MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.unanswered"),
                        x, y + 14, l.w() - 16, 0xFFFF6054, 0.6F, 7);
            }
            return;
        }
        int total = items().size();
        // An empty Players tab draws no note.
        if (total == 0 && tab != PLAYERS) {
            // Players may legitimately be empty; NPCs / Fighters say so.
            PlateKit.para(g, this.f_96547_,
                    tab == NPCS ? MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.none")
                            : fighters == null
                                    ? MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.asking")
                                    : MenuPaint.tr("chat.dmzsparking.fighter.list.none"),
                    x, listTop(l) + 3, l.w() - 16, 0xFF969EB0, 0.6F, 7);
        }
        int rows = listRows(l);
        PlateKit.scrollbar(g, l.right() - 8, listTop(l), rows * PITCH - 5, scroll, rows, total);
    }

    private void targetPlate(GuiGraphics g, FrameRules.Box r, ITTargetEntry e) {
        float y = PlateKit.side(g, this.f_96547_, r, MenuPaint.lit(e.getName()),
                fighter(e) ? FIGHTER : colour(e.getType()));
        MenuPaint.newDot(g, r.x() + 10, y + 7);
        // "World" and its value on one line when both fit the card, else the value on a line of its own.
        Component key = MenuPaint.inFont(
                Component.m_264568_("gui.dmzsparking.frame.transmission.world", "World"));
        Component world = world(e.getDimension());
        if (TravelArenaFit.worldOnOneLine(r.w(), this.f_96547_.m_92852_(key), this.f_96547_.m_92852_(world))) {
            PlateKit.kv(g, this.f_96547_, key, world, r.x() + 14, y + 6, r.w() - 28,
                    0xFFCDD4E4, 0xFFECECEC, 0.75F);
        } else {
            MenuPaint.text(g, this.f_96547_, key, r.x() + 14, y + 6, 0xFFCDD4E4, false, 0.75F);
            // An empty label, so the value takes the second row on its own.
            PlateKit.kv(g, this.f_96547_, Component.m_237119_(), world, r.x() + 14, y + 14, r.w() - 28,
                    0xFFCDD4E4, 0xFFECECEC, 0.75F);
        }
        // The Ki cost, white when affordable and red when not.
        Component ki = MenuPaint.tr("gui.dragonminez.transmission.ki_required", e.getKiCost());
        float kw = this.f_96547_.m_92852_(ki) * 0.9F;
        MenuPaint.text(g, this.f_96547_, ki, r.x() + (r.w() - kw) / 2, y + 26,
                enoughKi(e) ? 0xFFFFFFFF : NOT_ENOUGH_KI, true, 0.9F);
    }

    /**
     * Replaces DragonMineZ' instant transmission screen with this page as it opens, reading its
     * destination list and skill level by reflection. If the list can't be read, DragonMineZ' own screen
     * stays.
     */
    @Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
    public static final class Hook {

        private static boolean warned;

        private Hook() {
        }

        @SubscribeEvent
        public static void onOpening(ScreenEvent.Opening event) {
            Screen next = event.getNewScreen();
            // The class is compared exactly, so a subclass of DragonMineZ' screen is left to open
            // as it is. Nothing is replaced unless this page was built.
            if (next == null || next.getClass() != InstantTransmissionScreen.class
                    || !FramePages.BUILT.contains(FrameRules.Page.TRANSMISSION)) {
                return;
            }
            List<ITTargetEntry> read = entriesOf(next);
            if (read == null) {
                return;
            }
            // When the screen's own field can't be read, the level comes from the player's stats.
            int level = intField(next, "skillLevel", level());
            // When the page is already showing, cancelling keeps it on screen and only its
            // contents are refreshed.
            if (Minecraft.m_91087_().f_91080_ instanceof TransmissionPage page) {
                // Already on this page and a new list lands: repaint in place rather than swapping screens.
                page.receive(read, level);
                event.setCanceled(true);
            } else {
                event.setNewScreen(new TransmissionPage(read, level));
            }
        }

        /**
         * The destination list DragonMineZ' screen was built with, with grouped rows expanded into their
         * members. Read from private fields; any failure returns null so the real screen shows.
         */
        @SuppressWarnings("unchecked")
        private static List<ITTargetEntry> entriesOf(Screen screen) {
            try {
                Field f = InstantTransmissionScreen.class.getDeclaredField("destinations");
                f.setAccessible(true);
                List<Object> rows = (List<Object>) f.get(screen);
                // Optional grouping on the screen; without it each row stands for itself.
                Map<Object, List<Object>> groups = null;
                try {
                    Field gf = InstantTransmissionScreen.class.getDeclaredField("dmzsparking$groups");
                    gf.setAccessible(true);
                    groups = (Map<Object, List<Object>>) gf.get(screen);
                } catch (NoSuchFieldException ignored) {
                    // No grouping field: each row reads as itself.
                }
                List<ITTargetEntry> out = new ArrayList<>();
                for (Object row : rows) {
                    List<Object> members = groups == null ? null : groups.get(row);
                    // A grouped row is replaced by its members. An ungrouped row, or any row when
                    // the screen has no grouping, stands for itself.
                    for (Object m : members == null ? List.of(row) : members) {
                        // A field with an unexpected type fails the cast with a RuntimeException.
                        // That is caught below, so the whole read returns null.
                        out.add(new ITTargetEntry(
                                (ITTargetEntry.Type) get(m, "type"),
                                (String) get(m, "id"),
                                (String) get(m, "name"),
                                (String) get(m, "dimension"),
                                (Boolean) get(m, "reachable"),
                                (Integer) get(m, "kiCost")));
                    }
                }
                return out;
            } catch (ReflectiveOperationException | RuntimeException e) {
                // The flag is static, so the failure is logged only once per session however often
                // the screen opens.
                if (!warned) {
                    warned = true;
                    DMZSparking.LOGGER.error("[Transmission] DragonMineZ' list could not be read - its own"
                            + " screen stays.", e);
                }
                return null;
            }
        }

        private static Object get(Object o, String name) throws ReflectiveOperationException {
            // getDeclaredField looks only at the object's own class, not its superclasses.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        }

        private static int intField(Object o, String name, int fallback) {
            try {
                // A missing field, or a null that fails unboxing, falls back to the given value.
                return (Integer) get(o, name);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return fallback;
            }
        }
    }
}
