/*
 * Builds a menu page that reads the client player's travel state into a View snapshot and draws it
 * as a scrollable list on the left plus a detail panel. signature() re-reads the snapshot and
 * returns a key built from it and from the page's own selection state; initPage() rebuilds the
 * list rows and action buttons from the cached snapshot, and renderPage() draws captions,
 * scrollbars and the detail text. The page switches between a routes list and a destinations list
 * for the ferry or the time machine, and on narrow layouts shows either the list or the detail
 * panel, toggled by detailOpen. Picking a destination sends a travel request and closes the
 * screen, while instant transmission sends a target request that tickPage() watches for a missing
 * answer.
 */
package com.nornelio.dmzsparking.client.menu;

import com.dragonminez.client.gui.SpacePodScreen;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.network.C2S.RequestITTargetsC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestReward;
import com.dragonminez.common.quest.rewards.GenericItemReward;
import com.dragonminez.common.quest.rewards.ItemReward;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.common.spacepod.SpacePodUnlockExpression;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.MasterLocation;
import com.nornelio.dmzsparking.arena.ExpoLevel;
import com.nornelio.dmzsparking.arena.NullRealm;
import com.nornelio.dmzsparking.arena.PalaceLevel;
import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.menu.AlliesTravelRules;
import com.nornelio.dmzsparking.quest.TimeMachine;
import com.nornelio.dmzsparking.quest.TravelDestinations;
import com.nornelio.dmzsparking.warp.AngelWarpClientConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Menu page listing the travel routes the player currently knows, with the details and
 * the action each route offers. The ferry and the time machine open a destination list.
 */
public final class RoutesScreen extends SparkingScreen {

    /**
     * ROUTES lists the known routes; DESTINATIONS lists what the chosen ferry or time machine
     * route offers.
     */
    private enum Mode { ROUTES, DESTINATIONS }

    /**
     * Current list mode; reset to ROUTES whenever the chosen route disappears or its offered list
     * runs empty.
     */
    private Mode mode = Mode.ROUTES;
    /**
     * Cached snapshot; null until first read by view() or signature(), then replaced on every
     * signature() call.
     */
    private View view;
    /**
     * Created in initPage, or lazily in renderPage when drawing happens first.
     */
    private MastersScreen.Layout layout;
    /**
     * Selected route; null only while the player knows no route.
     */
    private AlliesTravelRules.Route chosen;
    /**
     * Key of the picked destination in DESTINATIONS mode, null when none is picked.
     */
    private String destination;
    /**
     * First visible row of whichever list the mode shows; clamped to 0..(size - rows) in initPage
     * and on mouse wheel.
     */
    private int scroll;
    /**
     * Pixel offset of the detail text, moved 18 per wheel notch and capped at detailMax.
     */
    private int detailScroll;
    /**
     * Largest useful detail offset, recomputed by every renderPage call; it stays 0 until the
     * first render, so the panel cannot scroll before that.
     */
    private int detailMax;
    /**
     * Only matters on narrow layouts: true shows the detail panel in place of the list.
     */
    private boolean detailOpen;
    /**
     * Time in milliseconds of the pending transmission request, 0 when none is pending.
     */
    private long askedAt;
    /**
     * Set when a transmission request timed out; cleared by a new request or a new route choice.
     */
    private boolean unanswered;
    /**
     * Compared squared (30.25) against the squared entity distance in nearest.
     */
    private static final double WHIS_REACH = 5.5;

    /** Whether the player knows any route at all. */
    public static boolean available() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Without a loaded player and level nothing is known, so the page reports itself
        // unavailable.
        if (player == null || mc.f_91073_ == null) return false;
        // Only the facts are built here, not the whole View, and the routes list is checked for
        // emptiness.
        Entity boat = nearest(player, false), trunks = nearest(player, true);
        return !AlliesTravelRules.known(readFacts(player, boat, trunks)).isEmpty();
    }

    public RoutesScreen() {
        super(SparkingMenu.Page.ROUTES);
    }

    /** Snapshot of everything the page shows, read from the client player. */
    private record View(AlliesTravelRules.RouteFacts facts, List<AlliesTravelRules.Route> routes,
                        Entity ferry, Entity trunks, List<TravelDestinations.Target> ferryTargets,
                        List<TravelDestinations.Target> machineTargets, List<Pod> pods, int podsLocked,
                        List<MasterLocation> signatures, int partners,
                        ResourceLocation here) {

        /** Reads the snapshot; an empty one while no player or level is loaded. */
        static View read() {
            Minecraft mc = Minecraft.m_91087_();
            LocalPlayer player = mc.f_91074_;
            if (player == null || mc.f_91073_ == null) {
                // All facts false and level 0 give no known routes; here still gets a fixed level
                // location so it is never null.
                return new View(new AlliesTravelRules.RouteFacts(false, false, false, false, false, false, false, 0),
                        List.of(), null, null, List.of(), List.of(), List.of(), 0, List.of(), 0,
                        Level.f_46428_.m_135782_());
            }
            // The ferry and Trunks are looked up separately, since nearest filters on the Trunks
            // flag.
            Entity ferry = nearest(player, false);
            Entity trunks = nearest(player, true);
            AlliesTravelRules.RouteFacts facts = readFacts(player, ferry, trunks);
            // Dimension id of the player's current level, used to mark entries the player is
            // already in.
            ResourceLocation here = player.m_9236_().m_46472_().m_135782_();

            List<Pod> pods = new ArrayList<>();
            int locked = 0;
            // Each client-known pod destination ends up as a named entry, a counted locked one, or
            // hidden, as AlliesTravelRules.podShow decides.
            for (SpacePodDestinationDefinition destination : SpacePodDestinationRegistry.getClientDestinations()) {
                boolean open;
                try {
                    open = destination.unlockRules().test(player);
                } catch (RuntimeException unreadable) {
                    // A rule that throws while being tested is treated as not unlocked, so the
                    // page still builds.
                    open = false;
                }
                // Destinations that can never unlock are reported separately.
                boolean impossible = destination.unlockRules() instanceof SpacePodUnlockExpression.Primitive rule
                        && rule.rule() == SpacePodUnlockExpression.Rule.NEVER;
                // NAMED entries keep their display name and whether their dimension string equals
                // here; LOCKED entries are only counted; any other result is dropped.
                switch (AlliesTravelRules.podShow(open, destination.showWhenLocked(), impossible)) {
                    case NAMED -> pods.add(new Pod(destination.translate()
                            ? MenuPaint.tr(destination.name()) : MenuPaint.lit(destination.name()),
                            here.toString().equals(destination.dimension())));
                    case LOCKED -> locked++;
                    default -> {
                    }
                }
            }
            // Sorted by lowercased display text with Locale.ROOT, so the order does not depend on
            // the default locale; "b" and "Alpha" end up as "Alpha", "b".
            pods.sort(Comparator.comparing(pod -> pod.name().getString().toLowerCase(Locale.ROOT)));

            List<MasterLocation> signatures = new ArrayList<>();
            int partners = 0;
            // Without the stats capability the signatures stay empty and partners stays 0.
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (data != null) {
                // Signatures are the masters the character has interacted with, sorted
                // case-insensitively by the text form of their display name.
                signatures.addAll(data.getCharacter().getInteractedMasters().values());
                signatures.sort(Comparator.comparing(master -> String.valueOf(master.getDisplayName())
                        .toLowerCase(Locale.ROOT)));
                // Counts party members other than the player; a party of three that includes the
                // player gives partners = 2.
                for (UUID member : data.getPlayerQuestData().getPartyMemberIds()) {
                    if (!member.equals(player.m_20148_())) partners++;
                }
            }

            // Copied into a mutable list before sorting by the translated route name.
            List<AlliesTravelRules.Route> routes = new ArrayList<>(AlliesTravelRules.known(facts));
            routes.sort(Comparator.comparing(route -> routeName(route).getString()
                    .toLowerCase(Locale.ROOT)));

            // The route, pod and signature lists are copied into unmodifiable lists; ferryTargets
            // and machineTargets come from name-based lookups, unlike offered(), which asks the
            // nearby entity.
            return new View(facts, List.copyOf(routes), ferry, trunks,
                    TravelDestinations.targetsFor("whis", player),
                    TravelDestinations.targetsFor("trunks", player), List.copyOf(pods),
                    locked, List.copyOf(signatures), partners, here);
        }

        /** Whether the route can be taken from here right now. */
        boolean usable(AlliesTravelRules.Route route) {
            // Same conditions as routeHasAction and as the null cases in routeAction, so the three
            // must change together.
            return switch (route) {
                case FERRY -> ferry != null;
                case TIME_MACHINE -> trunks != null;
                case INSTANT_TRANSMISSION -> AlliesTravelRules.transmissionList(facts.transmission());
                case SPACE_POD -> facts.ridingPod();
            };
        }

        /** Destinations the nearby ferryman or Trunks offers for this route, sorted by name; empty otherwise. */
        List<TravelDestinations.Target> offered(AlliesTravelRules.Route route, LocalPlayer player) {
            // Only the ferry and the time machine have a nearby entity; other routes, or a missing
            // entity or player, give an empty list.
            Entity at = route == AlliesTravelRules.Route.TIME_MACHINE ? trunks
                    : route == AlliesTravelRules.Route.FERRY ? ferry : null;
            if (at == null || player == null) return List.of();
            // Copied so the sort never reorders the list TravelDestinations returns.
            List<TravelDestinations.Target> out = new ArrayList<>(TravelDestinations.targetsFor(at, player));
            out.sort(Comparator.comparing(target -> targetName(target, here).getString()
                    .toLowerCase(Locale.ROOT)));
            return out;
        }
    }

    /**
     * A pod destination's display name and whether the player is in its dimension.
     */
    private record Pod(Component name, boolean here) {
    }

    /** Collects the facts that decide which routes the player knows. */
    private static AlliesTravelRules.RouteFacts readFacts(LocalPlayer player, Entity boat, Entity trunks) {
        // A missing stats capability leaves the quest-based facts false and the transmission level
        // at 0.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        PlayerQuestData quests = stats == null ? null : stats.getPlayerQuestData();
        // Riding counts only when the current vehicle is a SpacePodEntity.
        boolean riding = player.m_20202_() instanceof SpacePodEntity;
        // Carrying means the inventory holds the saiyan ship item.
        boolean carrying = player.m_150109_().m_18949_(Set.of(MainItems.NAVE_SAIYAN_ITEM.get()));

        // Zeno counts as met once any one of these quests is completed.
        boolean zeno = false;
        if (quests != null) {
            // The |= keeps zeno true once any listed quest is completed; the loop still checks
            // every id.
            for (String id : AlliesTravelRules.ZENO_MET) zeno |= quests.isQuestCompleted(id);
        }
        int transmission = stats == null ? 0 : stats.getSkills().getSkillLevel("instant_transmission");
        // Argument order must match RouteFacts: riding, carrying, pod from quest, the
        // beerus_planet_unlocked player tag, zeno, ferry nearby, any Trunks target known,
        // transmission level.
        return new AlliesTravelRules.RouteFacts(riding, carrying, podFromQuest(quests),
                player.m_19880_().contains("dmzsparking.beerus_planet_unlocked"), zeno,
                boat != null, !TravelDestinations.targetsFor("trunks", player).isEmpty(),
                transmission);
    }

    /** Whether any completed quest rewarded a saiyan ship, in either item reward form. */
    private static boolean podFromQuest(PlayerQuestData quests) {
        if (quests == null) return false;
        // Each completed quest id is looked up in the client registry; ids missing there, and
        // quests without rewards, are skipped.
        for (String id : quests.getCompletedQuestIds()) {
            Quest quest = QuestRegistry.getClientQuest(id);
            if (quest == null || quest.getRewards() == null) continue;
            for (QuestReward reward : quest.getRewards()) {
                // ItemReward compares its id directly; GenericItemReward compares the text form of
                // its nested reward's item id.
                if (reward instanceof ItemReward item && "dragonminez:saiyan_ship".equals(item.getItemId())) return true;
                if (reward instanceof GenericItemReward generic && generic.getItemReward() != null
                        && "dragonminez:saiyan_ship".equals(String.valueOf(generic.getItemReward().getItemId()))) return true;
            }
        }
        return false;
    }

    /** The nearest ferryman (or Trunks) that offers anything; Whis only counts within WHIS_REACH. */
    private static Entity nearest(LocalPlayer player, boolean trunks) {
        Entity best = null;
        // Candidates come from a box grown by 7.5 around the player's bounding box, filtered to
        // ferrymen.
        for (Entity candidate : player.m_9236_().m_6249_((Entity) null,
                player.m_20191_().m_82400_(7.5), TravelDestinations::isFerryman)) {
            // Keeps only Trunks when trunks is true, and only other ferrymen otherwise.
            if (TravelDestinations.isTrunks(candidate) != trunks) continue;
            if (TravelDestinations.targetsFor(candidate, player).isEmpty()) continue;
            // Whis beyond 5.5 blocks is skipped even though the search box reaches 7.5; Whis at
            // distance 6 gives 36 > 30.25 and is skipped.
            if (TravelDestinations.isWhis(candidate) && candidate.m_20280_(player) > WHIS_REACH * WHIS_REACH) continue;
            // Strict less-than keeps the first candidate found when two are equally near.
            if (best == null || candidate.m_20280_(player) < best.m_20280_(player)) best = candidate;
        }
        return best;
    }

    private static Component routeName(AlliesTravelRules.Route route) {
        // Translation key built from routeKey; FERRY gives gui.dmzsparking.menu.routes.ferry.
        return MenuPaint.tr("gui.dmzsparking.menu.routes." + routeKey(route));
    }

    private static String routeKey(AlliesTravelRules.Route route) {
        // The switch covers all four routes with no default, so a new route fails to compile until
        // it gets a key.
        return switch (route) {
            case FERRY -> "ferry";
            case INSTANT_TRANSMISSION -> "transmission";
            case SPACE_POD -> "pod";
            case TIME_MACHINE -> "machine";
        };
    }

    private static Component targetName(TravelDestinations.Target target, ResourceLocation here) {
        // A target key with no name mapping in AlliesTravelRules shows its raw label.
        String key = AlliesTravelRules.targetName(target.key());
        if (key == null) return MenuPaint.lit(target.label());
        // The time machine is named after the direction it goes from here.
        if ("maschine".equals(target.key())) {
            return MenuPaint.tr("gui.dmzsparking.menu.routes.target.time_machine."
                    + (inFuture(here) ? "back" : "there"));
        }
        String translated = "gui.dmzsparking.menu.routes.target." + key;
        // Falls back to the label when the language has no entry for the built key.
        return I18n.m_118936_(translated)
                ? MenuPaint.tr(translated) : MenuPaint.lit(target.label());
    }

    /**
     * Description counterpart of targetName; an empty component means no description, which
     * destinationDetail checks through getString().isEmpty().
     */
    private static Component targetWords(TravelDestinations.Target target, ResourceLocation here) {
        String key = AlliesTravelRules.targetName(target.key());
        if (key == null) return Component.m_237119_();
        if ("maschine".equals(target.key())) {
            return MenuPaint.tr("gui.dmzsparking.menu.routes.target.time_machine."
                    + (inFuture(here) ? "back" : "there") + ".desc");
        }
        String translated = "gui.dmzsparking.menu.routes.target." + key + ".desc";
        return I18n.m_118936_(translated)
                ? MenuPaint.tr(translated) : Component.m_237119_();
    }

    private static boolean inFuture(ResourceLocation here) {
        // Compares the current dimension with the time machine's future dimension.
        return TimeMachine.FUTURE.m_135782_().equals(here);
    }

    /** The dimension a destination key arrives in, or null for an unknown key. */
    private static ResourceLocation worldOf(String key, ResourceLocation here) {
        // Null keys and keys not listed below give null, which never equals here, so such targets
        // are never marked as current.
        if (key == null) return null;
        return switch (key) {
            case "erde" -> Level.f_46428_.m_135782_();
            case "zukunft" -> TimeMachine.FUTURE.m_135782_();
            case "palast" -> PalaceLevel.DIMENSION.m_135782_();
            case "jenseits" -> ResourceLocation.fromNamespaceAndPath("dragonminez", "otherworld");
            case "turnier" -> ResourceLocation.fromNamespaceAndPath("dmzsparking", "universal_arena");
            case "expo" -> ExpoLevel.DIMENSION.m_135782_();
            case "nullreich" -> NullRealm.DIMENSION.m_135782_();
            // The time machine goes to whichever side the player is not on.
            case "maschine" -> inFuture(here)
                    ? Level.f_46428_.m_135782_() : TimeMachine.FUTURE.m_135782_();
            default -> null;
        };
    }

    /**
     * Reads the snapshot only on first use; later calls return the cache that signature()
     * refreshes.
     */
    private View view() {
        if (view == null) view = View.read();
        return view;
    }

    /**
     * Besides returning the key, this replaces the cached View, so the following initPage and
     * renderPage work from the state the key was built from.
     */
    @Override
    protected Object signature() {
        // Rebuild key: changes whenever anything the page shows changes.
        this.view = View.read();
        // Each route adds "NAME:usable", so a route becoming usable or not changes the key even
        // when the set of routes stays the same.
        List<Object> key = new ArrayList<>();
        for (AlliesTravelRules.Route route : view.routes()) {
            key.add(route.name() + ":" + view.usable(route));
        }
        key.add(view.pods().size());
        key.add(view.podsLocked());
        key.add(view.signatures().size());
        key.add(view.facts().transmission());
        key.add(view.ferryTargets().size());
        key.add(view.here().toString());
        // String.valueOf stores a null chosen or destination as the text "null".
        key.add(String.valueOf(chosen));
        key.add(mode);
        key.add(String.valueOf(destination));
        key.add(scroll);
        key.add(detailOpen);
        // Only whether a request is pending enters the key, not the exact timestamp.
        key.add(askedAt > 0L);
        key.add(unanswered);
        return key;
    }

    @Override
    protected void initPage() {
        // The layout is recreated on every rebuild from the current UI size and page area.
        this.layout = new MastersScreen.Layout(getUiWidth(), getUiHeight(), page().area());
        View v = view();
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Fall back to the first route when the chosen one is no longer known.
        if (chosen == null || !v.routes().contains(chosen)) {
            // Resetting mode and destination here keeps a destination list from carrying over to a
            // different route.
            chosen = v.routes().isEmpty() ? null : v.routes().get(0);
            detailScroll = 0;
            mode = Mode.ROUTES;
            destination = null;
        }
        // Read once and used for the checks below, the rows and the panel buttons.
        List<TravelDestinations.Target> offered = chosen == null ? List.of() : v.offered(chosen, player);
        // Drop a destination that is no longer offered.
        if (mode == Mode.DESTINATIONS && offered.isEmpty()) { mode = Mode.ROUTES; destination = null; }
        // A picked key that the offered list no longer contains is dropped, while the list mode
        // stays.
        if (destination != null && offered.stream().noneMatch(target -> target.key().equals(destination))) {
            destination = null;
        }

        // Wide layouts always show the list beside the panel; narrow ones show the list only while
        // the panel is closed.
        boolean listShown = layout.wide || !detailOpen;
        if (listShown) {
            int rows = layout.rows();
            if (mode == Mode.ROUTES) {
                // Example: 3 routes with 5 rows gives min(scroll, -2) = -2, clamped to 0; 12
                // routes with 5 rows allows scroll 0 to 7.
                scroll = Math.max(0, Math.min(scroll, v.routes().size() - rows));
                for (int i = 0; i < rows && scroll + i < v.routes().size(); i++) {
                    AlliesTravelRules.Route route = v.routes().get(scroll + i);
                    // Only routes usable right now get a status.
                    Component status = !v.usable(route) ? null : MenuPaint.tr(
                            route == AlliesTravelRules.Route.INSTANT_TRANSMISSION
                                    ? "gui.dmzsparking.menu.routes.status.ready"
                                    : "gui.dmzsparking.menu.routes.status.here");
                    // Rows start at y 62, 20 apart and 17 high; clicking a row selects that route.
                    left(new MastersScreen.Layout.Row(layout.listX(), 62 + i * 20, layout.listW(), 17,
                            routeName(route), status, -8_987_044, route == chosen,
                            () -> chooseRoute(route)));
                }
            } else {
                // Same clamp as for routes, against the offered list.
                scroll = Math.max(0, Math.min(scroll, offered.size() - rows));
                for (int i = 0; i < rows && scroll + i < offered.size(); i++) {
                    TravelDestinations.Target target = offered.get(scroll + i);
                    // Marks the destination the player is already in.
                    boolean here = v.here().equals(worldOf(target.key(), v.here()));
                    left(new MastersScreen.Layout.Row(layout.listX(), 62 + i * 20, layout.listW(), 17,
                            targetName(target, v.here()),
                            here ? MenuPaint.tr("gui.dmzsparking.menu.routes.status.you") : null,
                            -12_973, target.key().equals(destination),
                            () -> chooseDestination(target.key())));
                }
                // A 70-wide button at the right end of the list header that returns to the routes
                // list.
                left(new SlantButton(layout.listX() + layout.listW() - 70, 46, 70, 15, 4.0F,
                        MenuPaint.tr("gui.dmzsparking.menu.routes.to_routes"),
                        SlantButton.Look.ACTION, null, this::backToRoutes).centred());
            }
        } else {
            // On narrow layouts with the panel open, a back button replaces the list and closes
            // the panel.
            left(layout.backButton(MenuPaint.tr("gui.dmzsparking.menu.routes.back"), () -> {
                detailOpen = false;
                rebuildWidgetsWithoutTransition();
            }));
        }

        // No panel buttons without a route, or on a narrow layout while the list is shown.
        if (chosen == null || !layout.wide && !detailOpen) return;
        if (mode == Mode.ROUTES) {
            SlantButton action = routeAction(v, chosen);
            // panelButton ignores a null action, so routes that cannot be taken from here get no
            // main button.
            panelButton(action);
            // The ferry also offers its camera toggle.
            if (chosen == AlliesTravelRules.Route.FERRY) {
                // The label shows the current camera setting and the rebuild after toggling flips
                // it; the button takes offset 30 without a main button and 50 with one.
                panelButton(layout.action(MenuPaint.tr(AngelWarpClientConfig.follows()
                                ? "gui.dmzsparking.menu.routes.ferry.camera.on"
                                : "gui.dmzsparking.menu.routes.ferry.camera.off"),
                        SlantButton.Look.ACTION, () -> {
                            AngelWarpClientConfig.toggle();
                            rebuildWidgetsWithoutTransition();
                        }, action == null ? 30 : 50));
            }
            return;
        }
        if (destination != null) {
            // Looks the key up again; the check above already cleared keys missing from offered,
            // and a null target simply gives no travel button.
            TravelDestinations.Target target = offered.stream()
                    .filter(one -> one.key().equals(destination)).findFirst().orElse(null);
            if (target != null) {
                // Copied into a local so the click handler travels to the key it was built with,
                // not whatever destination holds later.
                String key = target.key();
                panelButton(layout.action(MenuPaint.tr("gui.dmzsparking.menu.routes.travel_to",
                                targetName(target, v.here())),
                        SlantButton.Look.PRIMARY, () -> travel(key), 30));
            }
        }
        // Cancel returns to the routes list; it takes offset 30 when no destination is picked and
        // 50 when one is.
        panelButton(layout.action(MenuPaint.tr("gui.dmzsparking.menu.routes.cancel"),
                SlantButton.Look.ACTION, this::backToRoutes, destination == null ? 30 : 50));
    }

    /** The main action for a route, or null when it cannot be taken from here. */
    private SlantButton routeAction(View v, AlliesTravelRules.Route route) {
        // Returns null in exactly the cases where routeHasAction is false, which renderPage uses
        // to size its button reserve.
        return switch (route) {
            case FERRY -> v.ferry() == null ? null
                    : layout.action(MenuPaint.tr("gui.dmzsparking.menu.routes.ferry.choose"),
                    SlantButton.Look.PRIMARY, () -> openDestinations(null), 30);
            // While a request is pending (askedAt > 0) the button becomes a DEAD-look placeholder
            // whose handler does nothing.
            case INSTANT_TRANSMISSION -> !AlliesTravelRules.transmissionList(v.facts().transmission()) ? null
                    : askedAt > 0L
                    ? layout.action(MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.asking"),
                            SlantButton.Look.DEAD, () -> {}, 30)
                    : layout.action(MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.open"),
                    SlantButton.Look.PRIMARY, this::askTransmission, 30);
            // Opens the pod's own screen in place of this one.
            case SPACE_POD -> !v.facts().ridingPod() ? null
                    : layout.action(MenuPaint.tr("gui.dmzsparking.menu.routes.pod.open"),
                    SlantButton.Look.PRIMARY,
                    () -> Minecraft.m_91087_().m_91152_(new SpacePodScreen()), 30);
            // Boards with the time machine target already picked.
            case TIME_MACHINE -> v.trunks() == null ? null
                    : layout.action(MenuPaint.tr("gui.dmzsparking.menu.routes.machine.board"),
                    SlantButton.Look.PRIMARY, () -> openDestinations("maschine"), 30);
        };
    }

    private void panelButton(SlantButton button) {
        if (button == null) return;
        // On wide layouts buttons go to the right-hand panel; on narrow ones they share the left
        // side.
        if (layout.wide) right(button);
        else left(button);
    }

    /**
     * Selecting a route clears the old detail scroll and any timeout message, and on narrow
     * layouts opens the panel.
     */
    private void chooseRoute(AlliesTravelRules.Route route) {
        chosen = route;
        detailScroll = 0;
        unanswered = false;
        if (!layout.wide) detailOpen = true;
        rebuildWidgetsWithoutTransition();
    }

    /**
     * only is a target key to pick right away, or null to show the list with nothing picked; the
     * panel opens at once only when a key is given on a narrow layout.
     */
    private void openDestinations(String only) {
        mode = Mode.DESTINATIONS;
        destination = only;
        scroll = 0;
        detailScroll = 0;
        detailOpen = only != null && !layout.wide;
        rebuildWidgetsWithoutTransition();
    }

    /** Selects a destination and shows its details. */
    private void chooseDestination(String key) {
        destination = key;
        detailScroll = 0;
        // On wide layouts the panel is already visible beside the list.
        if (!layout.wide) detailOpen = true;
        rebuildWidgetsWithoutTransition();
    }

    /**
     * Leaves DESTINATIONS mode and resets the pick, both scroll positions and the panel.
     */
    private void backToRoutes() {
        mode = Mode.ROUTES;
        destination = null;
        scroll = 0;
        detailScroll = 0;
        detailOpen = false;
        rebuildWidgetsWithoutTransition();
    }

    /**
     * Sends the travel request with the target key and then closes this screen.
     */
    private void travel(String key) {
        SparkingNetwork.travel(key);
        m_7379_();
    }

    /** Asks the server for instant transmission targets and starts waiting for the answer. */
    private void askTransmission() {
        NetworkHandler.sendToServer(new RequestITTargetsC2S());
        // The timestamp marks the request as pending, which turns the action into the waiting
        // placeholder after the rebuild.
        askedAt = System.currentTimeMillis();
        unanswered = false;
        rebuildWidgetsWithoutTransition();
    }

    /** Marks the request as unanswered once the wait for it is over. */
    @Override
    protected void tickPage() {
        // AlliesTravelRules.unanswered decides when the wait is over; then the pending time is
        // cleared and the message flag set, both of which change signature().
        if (AlliesTravelRules.unanswered(askedAt, System.currentTimeMillis())) {
            askedAt = 0L;
            unanswered = true;
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Before the first initPage there is no layout, so the wheel goes to the base class.
        if (layout != null) {
            // Mouse coordinates are converted to UI space before the hit tests.
            double x = toUiX(mouseX), y = toUiY(mouseY);
            if ((layout.wide || !detailOpen) && layout.overList(x, y)) {
                // In DESTINATIONS mode the total comes from the nearby entity's offered list for
                // the chosen route.
                int total = mode == Mode.ROUTES ? view().routes().size()
                        : view().offered(chosen, Minecraft.m_91087_().f_91074_).size();
                // Positive delta moves toward the top: scroll 2, 10 entries, 5 rows and delta +1
                // give max(0, min(5, 1)) = 1; only a change triggers a rebuild.
                int next = Math.max(0, Math.min(total - layout.rows(), scroll - (int) Math.signum(delta)));
                if (next != scroll) {
                    scroll = next;
                    rebuildWidgetsWithoutTransition();
                }
                // The event is consumed over the list even at a scroll limit.
                return true;
            }
            if ((layout.wide || detailOpen) && layout.overPanel(x, y)) {
                // Scrolls the detail panel.
                detailScroll = Math.max(0, Math.min(detailMax, detailScroll - (int) Math.signum(delta) * 18));
                return true;
            }
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    protected void renderPage(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Drawing can happen before initPage, so the layout is made here on demand.
        if (layout == null) {
            layout = new MastersScreen.Layout(getUiWidth(), getUiHeight(), page().area());
        }
        View v = view();
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Offsets for this partial tick are added to the x positions of the list and the panel.
        float top = topOffset(partialTick);
        float left = leftOffset(partialTick);
        float right = rightOffset(partialTick);
        layout.band(g, f_96547_, MenuPaint.tr("gui.dmzsparking.menu.routes.title"), page(), top);

        // Recomputed each frame from the cached snapshot and the nearby entity.
        List<TravelDestinations.Target> offered = chosen == null ? List.of() : v.offered(chosen, player);
        if (layout.wide || !detailOpen) {
            if (mode == Mode.ROUTES) {
                layout.caption(g, f_96547_, MenuPaint.tr("gui.dmzsparking.menu.routes.caption"),
                        null, left);
                layout.scrollbar(g, scroll, layout.rows(), v.routes().size(), left);
                // An empty route list gets a single placeholder line instead of rows.
                if (v.routes().isEmpty()) {
                    MenuPaint.text(g, f_96547_, MenuPaint.tr("gui.dmzsparking.menu.routes.empty"),
                            layout.listX() + left, 62.0F, -3_287_836, false);
                }
            } else {
                layout.caption(g, f_96547_, MenuPaint.tr("gui.dmzsparking.menu.routes.caption.destinations"),
                        null, left);
                layout.scrollbar(g, scroll, layout.rows(), offered.size(), left);
            }
        }
        if (chosen == null || !layout.wide && !detailOpen) return;
        // The panel follows the right offset when wide, the left one when it takes the list's
        // place.
        float dx = layout.wide ? right : left;
        float bodyTop = layout.panelY() + 48;
        // Leave room at the bottom for the buttons the panel shows.
        boolean twoButtons = mode == Mode.DESTINATIONS
                ? destination != null
                : chosen == AlliesTravelRules.Route.FERRY && routeHasAction(v, chosen);
        // In DESTINATIONS mode the cancel button is always there; for routes one button shows if
        // there is a main action or the ferry's camera toggle.
        boolean oneButton = mode == Mode.DESTINATIONS || routeHasAction(v, chosen)
                || chosen == AlliesTravelRules.Route.FERRY;
        // Example: the ferry with a ferryman nearby reserves 56; the space pod while not riding
        // reserves 8.
        int reserve = twoButtons ? 56 : oneButton ? 36 : 8;
        // With panelY 20 and panelH 200, reserve 56 gives bodyBottom 164, and bodyTop is 68,
        // leaving 96 for text.
        float bodyBottom = layout.panelY() + layout.panelH() - reserve;
        // Text wraps to the panel width less 14.
        MastersScreen.Layout.Lines lines = new MastersScreen.Layout.Lines(f_96547_, layout.panelW() - 14);
        float chipX = layout.panelX() + 7 + dx;
        float chipY = layout.panelY() + 29;

        if (mode == Mode.DESTINATIONS) {
            TravelDestinations.Target target = destination == null ? null
                    : offered.stream().filter(one -> one.key().equals(destination)).findFirst().orElse(null);
            // The title names the picked destination, or the route while none is picked.
            layout.panel(g, f_96547_, target == null ? routeName(chosen) : targetName(target, v.here()), dx);
            destinationDetail(g, lines, v, target, chipX, chipY);
        } else {
            layout.panel(g, f_96547_, routeName(chosen), dx);
            // Instant transmission that cannot be used yet gets its own chip.
            boolean usable = v.usable(chosen);
            if (chosen == AlliesTravelRules.Route.INSTANT_TRANSMISSION && !usable) {
                MastersScreen.Layout.chip(g, f_96547_, MenuPaint.tr("gui.dmzsparking.menu.routes.chip.later",
                        5), chipX, chipY, -12_973);
            } else {
                MastersScreen.Layout.chip(g, f_96547_, MenuPaint.tr(usable
                                ? "gui.dmzsparking.menu.routes.chip.here"
                                : "gui.dmzsparking.menu.routes.chip.away"),
                        chipX, chipY, usable ? -8_987_044 : -6_906_192);
            }
            routeDetail(lines, v, chosen);
        }
        // Example: 150 of text height in a 96 body gives detailMax 54; the clamp below keeps an
        // old detailScroll valid after the text shrinks.
        detailMax = Math.max(0, lines.height() - Math.round(bodyBottom - bodyTop));
        detailScroll = Math.min(detailScroll, detailMax);
        lines.draw(g, f_96547_, layout.panelX() + 7 + dx, bodyTop, bodyBottom, detailScroll,
                layout.panelX() + layout.panelW() - 10 + dx);
    }

    /** Whether routeAction gives a button for this route. */
    private boolean routeHasAction(View v, AlliesTravelRules.Route route) {
        // Must agree with routeAction's null cases and with View.usable.
        return switch (route) {
            case FERRY -> v.ferry() != null;
            case TIME_MACHINE -> v.trunks() != null;
            case INSTANT_TRANSMISSION -> AlliesTravelRules.transmissionList(v.facts().transmission());
            case SPACE_POD -> v.facts().ridingPod();
        };
    }

    private void routeDetail(MastersScreen.Layout.Lines lines, View v, AlliesTravelRules.Route route) {
        switch (route) {
            case FERRY -> {
                lines.title(MenuPaint.tr("gui.dmzsparking.menu.routes.what"));
                lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.ferry.what"), -3_287_836, false);
                lines.title(MenuPaint.tr("gui.dmzsparking.menu.routes.take"));
                // Other texts once the late worlds are in reach.
                boolean late = lateWorlds(v);
                lines.wrap(MenuPaint.tr(late ? "gui.dmzsparking.menu.routes.ferry.whis.late"
                        : "gui.dmzsparking.menu.routes.ferry.whis"), -3_287_836, false);
                lines.wrap(MenuPaint.tr(late ? "gui.dmzsparking.menu.routes.ferry.zeno.late"
                        : "gui.dmzsparking.menu.routes.ferry.zeno"), -3_287_836, false);
                // Names the nearby ferryman or shows the given far message.
                ferrymanLine(lines, v.ferry(), "gui.dmzsparking.menu.routes.ferry.far");
                lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.ferry.talk"), -6_906_192, false);
                lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.ferry.camera.note"), -6_906_192, false);
                // Lists ferryTargets from the snapshot, not the nearby entity's offer.
                leadsTo(lines, v.ferryTargets(), v.here());
            }
            case INSTANT_TRANSMISSION -> transmission(lines, v);
            case SPACE_POD -> {
                lines.title(MenuPaint.tr("gui.dmzsparking.menu.routes.what"));
                lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.pod.what"), -3_287_836, false);
                lines.title(MenuPaint.tr("gui.dmzsparking.menu.routes.take"));
                lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.pod.take",
                        MenuPaint.inFont(KeyBinds.SPACEPOD_MENU.m_90863_())),
                        -3_287_836, false);
                // Riding wins over carrying, which wins over the parked text.
                if (v.facts().ridingPod()) {
                    lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.pod.riding"), -8_987_044, true);
                } else if (v.facts().carryingPod()) {
                    lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.pod.carrying"), -1_250_068, true);
                } else {
                    lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.pod.parked"), -3_287_836, false);
                }
                lines.title(MenuPaint.tr("gui.dmzsparking.menu.routes.leads"));
                // Pods arrive already sorted by name from View.read.
                for (Pod pod : v.pods()) {
                    // Marks the world the player is in.
                    lines.wrap(pod.here() ? MenuPaint.tr("gui.dmzsparking.menu.routes.here_mark", pod.name())
                            : pod.name(), pod.here() ? -12_973 : -1_250_068, true);
                }
                if (v.pods().isEmpty()) {
                    lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.pod.nowhere"), -6_906_192, false);
                }
                // Locked destinations are only counted, never named.
                if (v.podsLocked() > 0) {
                    lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.pod.locked", v.podsLocked()),
                            -6_906_192, false);
                }
            }
            case TIME_MACHINE -> {
                lines.title(MenuPaint.tr("gui.dmzsparking.menu.routes.what"));
                lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.machine.what"), -3_287_836, false);
                lines.title(MenuPaint.tr("gui.dmzsparking.menu.routes.take"));
                lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.machine.take"), -3_287_836, false);
                // Trunks takes the ferryman's place for the time machine.
                ferrymanLine(lines, v.trunks(), "gui.dmzsparking.menu.routes.machine.far");
                leadsTo(lines, v.machineTargets(), v.here());
            }
        }
    }

    /** Whether the ferry offers the Expo or the Null Realm, or the player already stands in one. */
    private static boolean lateWorlds(View v) {
        // True as soon as one ferry target has the expo or nullreich key.
        for (TravelDestinations.Target target : v.ferryTargets()) {
            if ("expo".equals(target.key()) || "nullreich".equals(target.key())) return true;
        }
        ResourceLocation here = v.here();
        return here.equals(ExpoLevel.DIMENSION.m_135782_())
                || here.equals(NullRealm.DIMENSION.m_135782_());
    }

    /** Names the nearby ferryman, or says that none is near. */
    private static void ferrymanLine(MastersScreen.Layout.Lines lines, Entity ferryman, String farKey) {
        if (ferryman != null) {
            lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.near",
                    MenuPaint.inFont(ferryman.m_5446_())), -8_987_044, true);
        } else {
            lines.wrap(MenuPaint.tr(farKey), -6_906_192, false);
        }
    }

    /** Lists the destinations by name, marking the one the player is in. */
    private static void leadsTo(MastersScreen.Layout.Lines lines,
                                List<TravelDestinations.Target> targets, ResourceLocation here) {
        lines.title(MenuPaint.tr("gui.dmzsparking.menu.routes.leads"));
        // Sorts a copy so the snapshot's list keeps its order.
        List<TravelDestinations.Target> sorted = new ArrayList<>(targets);
        sorted.sort(Comparator.comparing(target -> targetName(target, here).getString()
                .toLowerCase(Locale.ROOT)));
        for (TravelDestinations.Target target : sorted) {
            // at is true when the target's arrival dimension is the current one.
            boolean at = here.equals(worldOf(target.key(), here));
            Component name = targetName(target, here);
            lines.wrap(at ? MenuPaint.tr("gui.dmzsparking.menu.routes.here_mark", name) : name,
                    at ? -12_973 : -1_250_068, true);
        }
    }

    /** Instant transmission: key, level, reach, known masters and party members. */
    private void transmission(MastersScreen.Layout.Lines lines, View v) {
        int level = v.facts().transmission();
        Component key = MenuPaint.inFont(KeyBinds.INSTANT_TRANSMISSION.m_90863_());
        lines.title(MenuPaint.tr("gui.dmzsparking.menu.routes.what"));
        lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.what"), -3_287_836, false);
        lines.title(MenuPaint.tr("gui.dmzsparking.menu.routes.take"));
        lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.take",
                key, 5), -3_287_836, false);
        lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.level", level), -1_250_068, true);
        // transmissionAnyWorld chooses between the any-world and same-world texts and their colour
        // values.
        lines.wrap(MenuPaint.tr(AlliesTravelRules.transmissionAnyWorld(level)
                        ? "gui.dmzsparking.menu.routes.transmission.any"
                        : "gui.dmzsparking.menu.routes.transmission.same",
                10),
                AlliesTravelRules.transmissionAnyWorld(level) ? -8_987_044 : -3_287_836, false);

        lines.title(MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.known"));
        if (v.signatures().isEmpty()) {
            lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.none"), -6_906_192, false);
        } else {
            // Names are joined with ", " into one component, starting from an empty literal.
            MutableComponent names = MenuPaint.lit("");
            for (int i = 0; i < v.signatures().size(); i++) {
                MasterLocation master = v.signatures().get(i);
                if (i > 0) names.m_7220_(MenuPaint.lit(", "));
                // Masters in another dimension are greyed unless the level reaches any world.
                boolean elsewhere = !v.here().toString().equals(master.getDimension());
                names.m_7220_(MastersScreen.coloured(MenuPaint.lit(String.valueOf(master.getDisplayName())),
                        !elsewhere || AlliesTravelRules.transmissionAnyWorld(level) ? -1_250_068 : -6_906_192));
            }
            // The count line comes first, then the coloured list of names.
            lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.masters",
                    v.signatures().size()), -3_287_836, false);
            lines.wrap(names, -1_250_068, false);
        }
        // The party line appears only when at least one other member exists.
        if (v.partners() > 0) {
            lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.party", v.partners()),
                    -3_287_836, false);
        }
        // The timeout message shows after a gap until a new request or route choice clears the
        // flag.
        if (unanswered) {
            lines.gap();
            lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.transmission.unanswered"), -40_876, true);
        }
    }

    /** A single destination: arrival text, who takes you there, and the confirm hint. */
    private void destinationDetail(GuiGraphics g, MastersScreen.Layout.Lines lines, View v,
                                   TravelDestinations.Target target, float chipX, float chipY) {
        // Trunks for the time machine, otherwise the ferry entity.
        Entity ferryman = chosen == AlliesTravelRules.Route.TIME_MACHINE ? v.trunks() : v.ferry();
        // Without a picked target only a prompt is shown and no chip is drawn.
        if (target == null) {
            lines.title(MenuPaint.tr("gui.dmzsparking.menu.routes.leads"));
            lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.pick"), -3_287_836, false);
            return;
        }
        boolean at = v.here().equals(worldOf(target.key(), v.here()));
        MastersScreen.Layout.chip(g, f_96547_, MenuPaint.tr(at
                        ? "gui.dmzsparking.menu.routes.chip.you"
                        : "gui.dmzsparking.menu.routes.chip.go"),
                chipX, chipY, at ? -12_973 : -9_508_609);
        Component words = targetWords(target, v.here());
        // The arrival section is left out when targetWords has no text.
        if (!words.getString().isEmpty()) {
            lines.title(MenuPaint.tr("gui.dmzsparking.menu.routes.arrival"));
            lines.wrap(words, -3_287_836, false);
        }
        // The player is already in this world.
        if (at) {
            lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.already"), -12_973, false);
        }
        lines.title(MenuPaint.tr("gui.dmzsparking.menu.routes.by"));
        // The ferryman line is dropped when none is nearby, leaving only the confirm hint.
        if (ferryman != null) lines.wrap(MenuPaint.inFont(ferryman.m_5446_()), -1_250_068, true);
        lines.wrap(MenuPaint.tr("gui.dmzsparking.menu.routes.confirm"), -6_906_192, false);
    }
}
