/*
 * Runs the server side of the ship-core card. A player opens it at a core, and each later button
 * command re-checks that card through context before it acts. Two per-player maps hold the shared
 * state: OPEN records which core's card is open, and DEPLOYS holds a capsule deploy offered by
 * right click until it is confirmed, cancelled or expires. Most actions take two calls with the
 * same command: the first draws a ChoiceCard whose buttons send commands under ROOT, and the
 * confirm call checks everything again before it changes the book entry, the world and the
 * inventory. Refusals are gathered into one reason and sent in red before anything is changed.
 */
package com.nornelio.dmzsparking.vehicle.own;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.choice.ChoiceCard;
import com.nornelio.dmzsparking.travel.Journeys;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.DyeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The own ship cards: the yard menu of a ship core, launch, engine upgrade,
 * paint, rename, pack, and setting a packed ship out of its capsule.
 */
public final class OwnShipMenu {
    // -------- choice card ids and the command line --------
    static final String CARD = "own ship";
    /**
     * The trailing space lets each button send ROOT followed by a subcommand, for example ROOT +
     * "launch confirm".
     */
    static final String ROOT = "/dmzsparking ownship ";

    /** How far from the open core the menu still answers. */
    static final double REACH = 8;
    /** How many ticks an offered deploy stays valid. */
    static final long DEPLOY_LIFE = 1200;

    /**
     * Holds only static members and state, so no instance is ever made.
     */
    private OwnShipMenu() {
    }

    /** Which core's card each player has open. */
    record At(String dim, BlockPos core) {
    }

    /** A deploy offered by right click, waiting for confirmation. */
    record Deploy(UUID ship, String dim, BlockPos core, long tick) {
    }

    /**
     * Keyed by player UUID. Opening another core overwrites the entry. close, a confirmed launch
     * and a confirmed pack remove it, and after that context refuses with no_core.
     */
    private static final Map<UUID, At> OPEN = new ConcurrentHashMap<>();
    /**
     * One pending offer per player: a new right click replaces the old one. deploy removes the
     * offer before checking it, so each offer can be tried only once.
     */
    private static final Map<UUID, Deploy> DEPLOYS = new ConcurrentHashMap<>();

    // -------- opening --------

    /** Remember the card for this player, draw it. */
    static void open(ServerPlayer p, ServerLevel level, BlockPos core) {
        // The dimension is stored as the text of its key so that context can compare it with the
        // player's current level as a string.
        OPEN.put(p.m_20148_(), new At(level.m_46472_().m_135782_().toString(), core.m_7949_()));
        show(p);
    }

    /** Forget the open card and any pending deploy. */
    static void close(ServerPlayer p) {
        // close also drops a pending deploy, even though deploy offers are made outside any open
        // card.
        OPEN.remove(p.m_20148_());
        DEPLOYS.remove(p.m_20148_());
    }

    /** Send a refusal to the player in red. */
    private static void tell(ServerPlayer p, Component line) {
        // Every refusal in this class goes through here, so all refusals look the same to the
        // player.
        p.m_213846_(line.m_6881_().m_130940_(ChatFormatting.RED));
    }

    /**
     * The core of the open card, resolved fresh: the block entity, the ship,
     * and this player's relation to it. Null when there is no card (closed,
     * wrong world, or the core is gone or out of reach).
     */
    record Ctx(ServerLevel level, BlockPos core, OwnShipBook.Entry entry, boolean owner) {
    }

    /**
     * Checks run in order: an open card, same world, a core block entity still at the spot, then
     * reach. The first failure tells the player itself and returns null, so each caller only has
     * to return on null.
     */
    private static Ctx context(ServerPlayer p) {
        At at = OPEN.get(p.m_20148_());
        ServerLevel level = p.m_284548_();
        // A player who changed dimension with the card open lands here and gets no_core, not
        // too_far.
        if (at == null || !at.dim().equals(level.m_46472_().m_135782_().toString())
                || !(level.m_7702_(at.core()) instanceof ShipCoreBlockEntity be)) {
            tell(p, Component.m_237115_("message.dmzsparking.ownship.no_core"));
            return null;
        }
        // Measures from the player to the centre of the core block, so the limit of 8 is counted
        // from the middle of the block, not its corner.
        if (p.m_20182_().m_82554_(Vec3.m_82512_(at.core())) > REACH) {
            tell(p, Component.m_237115_("message.dmzsparking.ownship.too_far"));
            return null;
        }
        // entryFor may create and register a new ship as a side effect. owner holds only when the
        // player's UUID matches the entry's owner.
        OwnShipBook.Entry e = entryFor(level, at.core(), be, p);
        return new Ctx(level, at.core(), e, p.m_20148_().equals(e.owner));
    }

    /**
     * The ship of a core. Creates a fresh entry when the core has none or its
     * entry belongs to another place, and gives an unowned core to the player.
     */
    static OwnShipBook.Entry entryFor(ServerLevel level, BlockPos core, ShipCoreBlockEntity be, ServerPlayer p) {
        // The core block entity holds the ship id and the owner, and the book holds the entry.
        // This method keeps the two in step.
        OwnShipBook book = OwnShipBook.of(level.m_7654_());
        String dim = level.m_46472_().m_135782_().toString();
        OwnShipBook.Entry e = be.ship == null ? null : book.get(be.ship);
        // A fresh id is drawn when the core has none, or when its entry records another world or
        // position, which means the id now sits in a second core. If the core has an id but the
        // book has no entry, the id is kept and a new entry is made for it below.
        if (be.ship == null || (e != null && (!dim.equals(e.world) || !core.equals(e.core)))) {
            be.ship = UUID.randomUUID(); // a core block is unique: this is a new ship
            e = null;
        }
        // The first player to reach an unowned core becomes its owner, and the name is copied so
        // that other players can be shown it.
        if (be.owner == null) {
            be.owner = p.m_20148_();
            be.ownerName = p.m_36316_().getName();
        }
        // Called on every lookup, whether or not the id or owner changed here.
        be.m_6596_(); // persists the id back into the core
        if (e == null) {
            e = new OwnShipBook.Entry(be.ship);
            e.owner = be.owner;
            e.ownerName = be.ownerName;
            // A new or replaced entry starts as a standing ship named after the owner, at tier 0
            // unless Entry sets another default.
            e.name = be.ownerName + "'s ship";
            e.world = dim;
            e.core = core.m_7949_();
            e.state = OwnShipBook.State.STANDING;
            book.ships.put(e.id, e);
            book.m_77762_();
            DMZSparking.LOGGER.info("[OwnShip] new ship {} of {} at {} in {}.",
                    e.id, e.ownerName, core.m_123344_(), dim);
        }
        return e;
    }

    // -------- state: why a button is not available, if it is not --------

    /**
     * Why does this ship not answer right now, or null. A note, in words a
     * person can act on, stands where every not-yet button stands.
     */
    private static Component busy(Ctx c) {
        // Ownership is checked first, so a non-owner sees who owns the ship even when the feature
        // is disabled or the ship is busy.
        if (!c.owner()) {
            return Component.m_237110_("message.dmzsparking.ownship.not_owner", c.entry().ownerName);
        }
        if (!OwnShipConfig.read(OwnShipConfig.ENABLED)) {
            return Component.m_237115_("message.dmzsparking.ownship.disabled");
        }
        // Only a standing ship without a running build is free.
        if (c.entry().state != OwnShipBook.State.STANDING || OwnShips.building(c.entry().id)) {
            // Any state other than STANDING, or a build still running for this id, makes every
            // ship button show this note.
            return Component.m_237115_("message.dmzsparking.ownship.busy");
        }
        return null;
    }

    /**
     * Bounds are inclusive block positions, hence the +1 on each axis: min (0,64,0) and max
     * (4,66,9) read "5 x 3 x 10".
     */
    private static Component size(OwnShipRules.Shape s) {
        return s.refused() ? Component.m_237113_("?")
                : Component.m_237113_((s.max().m_123341_() - s.min().m_123341_() + 1) + " x "
                        + (s.max().m_123342_() - s.min().m_123342_() + 1) + " x "
                        + (s.max().m_123343_() - s.min().m_123343_() + 1));
    }

    private static Component pace(int tier) {
        // Locale.ROOT keeps the decimal point a dot on every server, so a tempo of 1.25 reads
        // "x1.25".
        return Component.m_237113_(String.format(Locale.ROOT, "x%.2f",
                OwnShipRules.tempo(tier, OwnShipConfig.read(OwnShipConfig.TIER_STEP))));
    }

    private static Component colour(DyeColor c) {
        // Uses the game's own colour names, looked up by the dye's serialized name.
        return Component.m_237115_("color.minecraft." + c.m_41065_());
    }

    // -------- the card --------

    /** The yard card: four values and the ship's buttons. */
    static void show(ServerPlayer p) {
        // context has already told the player why when it returns null, so show just stops.
        Ctx c = context(p);
        if (c == null) {
            return;
        }
        OwnShipBook.Entry e = c.entry();
        OwnShips.Survey s = OwnShips.survey(c.level(), c.core());
        // The remembered colour is taken from the hull only while the ship stands and the survey
        // passes. The book is not marked for saving here.
        if (!s.refused() && e.state == OwnShipBook.State.STANDING) {
            e.colour = s.mainColour(); // the remembered paint follows what you painted
        }
        Component why = busy(c);
        // For launch and pack, the busy reason wins over a survey refusal, so the player is told
        // the more basic problem first.
        Component noTake = why != null ? why : s.refusal();
        int max = OwnShipConfig.read(OwnShipConfig.MAX_BLOCKS);
        int maxTier = OwnShipConfig.read(OwnShipConfig.MAX_TIER);

        ChoiceCard card = ChoiceCard.of(p, CARD)
                .title(Component.m_237113_(e.name))
                .value(Component.m_237115_("gui.dmzsparking.ownship.blocks"),
                        Component.m_237113_(s.refused() ? "?" : s.shape().blocks() + " / " + max),
                        Component.m_237110_("gui.dmzsparking.ownship.owner", e.ownerName))
                .value(Component.m_237115_("gui.dmzsparking.ownship.size"), size(s.shape()), Component.m_237119_())
                .value(Component.m_237115_("gui.dmzsparking.ownship.engine"),
                        Component.m_237110_("gui.dmzsparking.ownship.tier", e.tier, maxTier),
                        pace(e.tier))
                .value(Component.m_237115_("gui.dmzsparking.ownship.colour"),
                        colour(e.colour), Component.m_237119_());
        // A survey refusal is also printed as a line, so it shows even when busy already fills the
        // locked buttons.
        if (s.refused()) {
            card.say(s.refusal());
        }

        if (noTake == null) {
            card.option(Component.m_237115_("gui.dmzsparking.ownship.launch"),
                    Component.m_237115_("gui.dmzsparking.ownship.launch_preview"), ROOT + "launch");
            card.option(Component.m_237115_("gui.dmzsparking.ownship.pack"),
                    Component.m_237115_("gui.dmzsparking.ownship.pack_preview"), ROOT + "pack");
        } else {
            card.locked(Component.m_237115_("gui.dmzsparking.ownship.launch"), noTake);
            card.locked(Component.m_237115_("gui.dmzsparking.ownship.pack"), noTake);
        }
        // The upgrade ignores the survey: an idle, owned ship below max tier can upgrade even
        // while its hull is refused.
        if (why == null && e.tier < maxTier) {
            card.option(Component.m_237115_("gui.dmzsparking.ownship.upgrade"),
                    Component.m_237110_("gui.dmzsparking.ownship.upgrade_line",
                            e.tier, e.tier + 1, pace(e.tier), pace(e.tier + 1)),
                    ROOT + "upgrade");
        } else {
            card.locked(Component.m_237115_("gui.dmzsparking.ownship.upgrade"),
                    why != null ? why : Component.m_237115_("message.dmzsparking.ownship.top_tier"));
        }
        // Paint needs a hull that can be surveyed, since it recolours the plates inside that
        // shape.
        if (why == null && !s.shape().refused()) {
            card.option(Component.m_237115_("gui.dmzsparking.ownship.paint"),
                    Component.m_237115_("gui.dmzsparking.ownship.paint_preview"), ROOT + "paint");
        } else {
            card.locked(Component.m_237115_("gui.dmzsparking.ownship.paint"),
                    why != null ? why : s.refusal());
        }
        // Rename is always shown locked, with a note on how to rename. The rename itself arrives
        // as a typed command.
        card.locked(Component.m_237115_("gui.dmzsparking.ownship.rename"),
                Component.m_237115_("gui.dmzsparking.ownship.rename_how"));
        card.option(Component.m_237115_("gui.dmzsparking.ownship.back"), Component.m_237119_(), ROOT + "close");
        // Escape sends the same close command as the back button, so OPEN and DEPLOYS are cleared
        // either way.
        card.esc(ROOT + "close").ask();
    }

    // -------- launch --------

    /**
     * Who sails with the hull: the other living, non-spectating players inside
     * it who are neither on a journey nor riding, nearest first, up to the crew
     * limit. {@code left} collects those who did not make the manifest.
     */
    static List<ServerPlayer> crew(ServerLevel level, OwnShipRules.Shape s, ServerPlayer pilot,
            List<ServerPlayer> left) {
        // The max corner is moved out by one so the box covers the far row of blocks whole, and
        // then it is grown by 0.5.
        AABB box = new AABB(s.min(), s.max().m_7918_(1, 1, 1)).m_82400_(0.5);
        List<ServerPlayer> in = new ArrayList<>();
        for (ServerPlayer p : level.m_6907_()) {
            // Players on a journey or already riding something are left out, and the pilot is
            // never counted as crew.
            if (p != pilot && p.m_6084_() && !p.m_5833_() && box.m_82390_(p.m_20182_())
                    && Journeys.of(level.m_7654_()).of(p.m_20148_()) == null && p.m_20202_() == null) {
                in.add(p);
            }
        }
        // Sorts by distance to the pilot, so when places run short the players nearest the pilot
        // board first.
        in.sort(Comparator.comparingDouble(p -> p.m_20280_(pilot)));
        // MAX_CREW counts the pilot, so 4 leaves 3 places. A setting of 0 or 1 leaves none, and
        // max keeps subList from getting a negative end.
        int room = Math.max(0, OwnShipConfig.read(OwnShipConfig.MAX_CREW) - 1);
        // Copied into a new list so the result does not depend on in, whose sublists are only
        // views.
        List<ServerPlayer> out = new ArrayList<>(in.subList(0, Math.min(room, in.size())));
        // Everyone past the cut goes to left: with 5 inside and 3 places, the last 2 by distance
        // are left.
        left.addAll(in.subList(out.size(), in.size()));
        return out;
    }

    /**
     * Lift off. Two steps under one button: the first asks with the real
     * crew list, the second flies it. Everything that can be refused is
     * refused before the card.
     */
    static void launch(ServerPlayer p, boolean confirm) {
        Ctx c = context(p);
        if (c == null) {
            return;
        }
        Component why = busy(c);
        // The survey is skipped when the ship is already busy. Every later use of s is guarded by
        // why == null, which means s is present and passed.
        OwnShips.Survey s = why == null ? OwnShips.survey(c.level(), c.core()) : null;
        if (why == null && s.refused()) {
            why = s.refusal();
        }
        // The pilot may not launch while already on a journey.
        if (why == null && Journeys.of(p.m_20194_()).of(p.m_20148_()) != null) {
            why = Component.m_237115_("message.dmzsparking.ownship.on_journey");
        }
        // box is null only when why is already set, so the contains test below never runs on null.
        AABB box = s == null || s.refused() ? null
                : new AABB(s.shape().min(), s.shape().max().m_7918_(1, 1, 1)).m_82400_(0.5);
        // The pilot must stand inside the hull and ride nothing.
        if (why == null && (!box.m_82390_(p.m_20182_()) || p.m_20202_() != null)) {
            why = Component.m_237115_("message.dmzsparking.ownship.stand_inside");
        }
        if (why != null) {
            tell(p, why);
            return;
        }
        List<ServerPlayer> left = new ArrayList<>();
        // The crew is worked out again on the confirm call too, so the ship flies whoever is
        // inside at that moment, which may differ from the list shown.
        List<ServerPlayer> crew = crew(c.level(), s.shape(), p, left);

        if (confirm) {
            OwnShipFlight.takeOff(p, c.level(), c.entry(), s, crew);
            // Removed after take-off, so any later button on this card gets no_core. A pending
            // deploy is kept.
            OPEN.remove(p.m_20148_());
            // Players who were left behind are told only when the ship actually flies, not at the
            // preview.
            for (ServerPlayer l : left) {
                l.m_213846_(Component.m_237115_("message.dmzsparking.ownship.no_room")
                        .m_130940_(ChatFormatting.GOLD));
            }
            return;
        }
        ChoiceCard card = ChoiceCard.of(p, CARD)
                .title(Component.m_237110_("gui.dmzsparking.ownship.launch_title", c.entry().name))
                .value(Component.m_237115_("gui.dmzsparking.ownship.blocks"),
                        Component.m_237113_(String.valueOf(s.shape().blocks())), Component.m_237119_())
                .value(Component.m_237115_("gui.dmzsparking.ownship.crew"),
                        Component.m_237113_((crew.size() + 1) + " / " + OwnShipConfig.read(OwnShipConfig.MAX_CREW)),
                        Component.m_237113_(names(crew)))
                .value(Component.m_237115_("gui.dmzsparking.ownship.engine"),
                        pace(c.entry().tier), Component.m_237119_())
                .say(Component.m_237115_("gui.dmzsparking.ownship.launch_what"));
        if (!left.isEmpty()) {
            card.say(Component.m_237110_("gui.dmzsparking.ownship.launch_left", names(left)));
        }
        card.option(Component.m_237115_("gui.dmzsparking.ownship.confirm"),
                        Component.m_237115_("gui.dmzsparking.ownship.launch_what"), ROOT + "launch confirm")
                .option(Component.m_237115_("gui.dmzsparking.ownship.back"), Component.m_237119_(), ROOT + "menu")
                .esc(ROOT + "menu").ask();
    }

    private static String names(List<ServerPlayer> players) {
        List<String> n = new ArrayList<>();
        players.forEach(x -> n.add(x.m_36316_().getName()));
        // "-" stands in for an empty list, so the card never shows a blank cell.
        return n.isEmpty() ? "-" : String.join(", ", n);
    }

    // -------- tier upgrade --------

    /**
     * The engine upgrade: costs the configured item, free in creative or
     * when the price is zero. Asks first and shows the price, then takes it.
     */
    static void upgrade(ServerPlayer p, boolean confirm) {
        Ctx c = context(p);
        if (c == null) {
            return;
        }
        Component why = busy(c);
        OwnShipBook.Entry e = c.entry();
        // Top tier is checked here as well as on the card, because the command can be typed
        // directly.
        if (why == null && e.tier >= OwnShipConfig.read(OwnShipConfig.MAX_TIER)) {
            why = Component.m_237115_("message.dmzsparking.ownship.top_tier");
        }
        Item item = BuiltInRegistries.f_257033_.m_7745_(
                ResourceLocation.m_135820_(OwnShipConfig.read(OwnShipConfig.UPGRADE_ITEM)));
        // The price is for the tier being bought, e + 1, so it can grow with the tier through
        // OwnShipRules.
        int cost = OwnShipRules.upgradeCost(e.tier + 1, OwnShipConfig.read(OwnShipConfig.UPGRADE_COUNT));
        // The config id is looked up in the item registry, and air comes back when it names no
        // item. Without this line the upgrade would ask for a count of air.
        if (item == Items.f_41852_) {
            cost = 0; // an unknown or air item makes the upgrade free
        }
        // Creative players never pay. have is still counted so the price line can show it.
        boolean free = cost == 0 || p.m_7500_();
        int have = p.m_150109_().m_18947_(item);
        // The price is worked out before the refusal check, but nothing is shown or taken before
        // it.
        if (why != null) {
            tell(p, why);
            return;
        }
        Component price = free ? Component.m_237115_("gui.dmzsparking.ownship.free")
                : Component.m_237110_("gui.dmzsparking.ownship.cost", cost, item.m_41466_(), have);
        if (!confirm) {
            ChoiceCard card = ChoiceCard.of(p, CARD)
                    .title(Component.m_237115_("gui.dmzsparking.ownship.upgrade"))
                    .value(Component.m_237115_("gui.dmzsparking.ownship.engine"),
                            Component.m_237110_("gui.dmzsparking.ownship.upgrade_line",
                                    e.tier, e.tier + 1, pace(e.tier), pace(e.tier + 1)),
                            Component.m_237119_())
                    .value(Component.m_237115_("gui.dmzsparking.ownship.price"), price, Component.m_237119_());
            // The confirm button is drawn only if the player can pay right now, and otherwise it
            // is locked with cannot_pay.
            if (free || have >= cost) {
                card.option(Component.m_237115_("gui.dmzsparking.ownship.confirm"), price, ROOT + "upgrade confirm");
            } else {
                card.locked(Component.m_237115_("gui.dmzsparking.ownship.confirm"),
                        Component.m_237115_("message.dmzsparking.ownship.cannot_pay"));
            }
            card.option(Component.m_237115_("gui.dmzsparking.ownship.back"), Component.m_237119_(), ROOT + "menu")
                    .esc(ROOT + "menu").ask();
            return;
        }
        // Checked again on confirm, because the inventory may have changed since the card was
        // drawn.
        if (!free && have < cost) {
            tell(p, Component.m_237115_("message.dmzsparking.ownship.cannot_pay"));
            return;
        }
        if (!free) {
            take(p, item, cost);
        }
        // The tier is raised only after payment, and the book is saved at once.
        e.tier++;
        OwnShipBook.saveNow(p.m_20194_());
        p.m_213846_(Component.m_237110_("message.dmzsparking.ownship.upgraded",
                e.name, e.tier, pace(e.tier)).m_130940_(ChatFormatting.GREEN));
        DMZSparking.LOGGER.info("[OwnShip] {} upgrades the engine of {} '{}' to tier {} ({} x {}).",
                p.m_36316_().getName(), e.id, e.name, e.tier, free ? 0 : cost,
                BuiltInRegistries.f_257033_.m_7981_(item));
        // Redraws the yard card, which now shows the new tier and pace.
        show(p);
    }

    /** Take an exact number of one item out of a player's inventory. */
    private static void take(ServerPlayer p, Item item, int count) {
        // Walks slots in order and stops once the count is met: 10 taken from stacks of 6 and 64
        // empties the first and leaves 60. It takes whatever it finds, so callers check have >=
        // count first.
        for (int i = 0; i < p.m_150109_().m_6643_() && count > 0; i++) {
            ItemStack st = p.m_150109_().m_8020_(i);
            if (st.m_150930_(item)) {
                int n = Math.min(count, st.m_41613_());
                st.m_41774_(n);
                count -= n;
            }
        }
        // Marks the inventory changed after the shrink.
        p.m_150109_().m_6596_();
    }

    // -------- repaint --------

    /** The palette: one button per dye colour, the card makes no other promise. */
    static void paintCard(ServerPlayer p) {
        Ctx c = context(p);
        if (c == null) {
            return;
        }
        Component why = busy(c);
        if (why != null) {
            tell(p, why);
            return;
        }
        // A dye is needed only when the config asks for one and the player is not in creative.
        boolean dye = OwnShipConfig.read(OwnShipConfig.PAINT_NEEDS_DYE) && !p.m_7500_();
        ChoiceCard card = ChoiceCard.of(p, CARD)
                .title(Component.m_237115_("gui.dmzsparking.ownship.paint"))
                .value(Component.m_237115_("gui.dmzsparking.ownship.colour"),
                        colour(c.entry().colour), Component.m_237119_())
                .say(Component.m_237115_(dye ? "gui.dmzsparking.ownship.paint_dye"
                        : "gui.dmzsparking.ownship.paint_free"));
        for (DyeColor d : DyeColor.values()) {
            // Every button shares the "colour" group, and only the ship's current colour starts
            // selected.
            card.toggle("colour", colour(d), colour(d), ROOT + "paint " + d.m_41065_(), d == c.entry().colour);
        }
        card.option(Component.m_237115_("gui.dmzsparking.ownship.back"), Component.m_237119_(), ROOT + "menu")
                .esc(ROOT + "menu").ask();
    }

    /**
     * Repaint every plate of the main colour. Costs one dye of the new
     * colour when the config demands a dye.
     */
    static void paint(ServerPlayer p, String name) {
        Ctx c = context(p);
        if (c == null) {
            return;
        }
        // An unknown colour name gives null, which is reported as no_colour below.
        DyeColor to = DyeColor.m_41057_(name, null);
        Component why = busy(c);
        OwnShipBook.Entry e = c.entry();
        OwnShips.Survey s = why == null ? OwnShips.survey(c.level(), c.core()) : null;
        if (why == null && to == null) {
            why = Component.m_237110_("message.dmzsparking.ownship.no_colour", name);
        }
        // Reached only when why is null, so s is present here.
        if (why == null && s.shape().refused()) {
            why = s.refusal();
        }
        boolean dye = OwnShipConfig.read(OwnShipConfig.PAINT_NEEDS_DYE) && !p.m_7500_();
        // Find the dye before touching the hull.
        int slot = -1;
        // The loop runs only when a dye is needed and nothing was refused, and it stops at the
        // first slot holding a dye of the target colour.
        for (int i = 0; dye && why == null && i < p.m_150109_().m_6643_() && slot < 0; i++) {
            if (p.m_150109_().m_8020_(i).m_41720_() instanceof DyeItem d && d.m_41089_() == to) {
                slot = i;
            }
        }
        if (why == null && dye && slot < 0) {
            why = Component.m_237110_("message.dmzsparking.ownship.no_dye", colour(to));
        }
        if (why != null) {
            tell(p, why);
            return;
        }
        // Picking the current colour changes nothing and takes no dye, and just redraws the card.
        if (to == e.colour) {
            show(p);
            return;
        }
        // slot is set only when a dye was needed, so exactly one dye is used, and only after every
        // check has passed.
        if (slot >= 0) {
            p.m_150109_().m_8020_(slot).m_41774_(1);
            p.m_150109_().m_6596_();
        }
        // Only plates whose colour is the remembered main colour are repainted, so trim in other
        // colours stays. n counts them for the message.
        int n = 0;
        for (BlockPos at : s.shape().hull()) {
            BlockState st = c.level().m_8055_(at);
            if (st.m_60734_() instanceof ShipPlatingBlock && st.m_61143_(ShipPlatingBlock.COLOR) == e.colour) {
                // Flag 2 sends the change to clients without the usual neighbour updates.
                c.level().m_7731_(at, st.m_61124_(ShipPlatingBlock.COLOR, to), 2);
                n++;
            }
        }
        // The old colour is kept for the log line before the entry changes.
        DyeColor from = e.colour;
        e.colour = to;
        OwnShipBook.of(p.m_20194_()).m_77762_();
        p.m_213846_(Component.m_237110_("message.dmzsparking.ownship.painted",
                e.name, colour(to), n).m_130940_(ChatFormatting.GREEN));
        DMZSparking.LOGGER.info("[OwnShip] {} repaints {} '{}' from {} to {}: {} plates.",
                p.m_36316_().getName(), e.id, e.name, from, to, n);
        show(p);
    }

    // -------- rename --------

    /**
     * The name comes from the command line: formatting is stripped, and it
     * must be 1 to 32 characters long.
     */
    static void rename(ServerPlayer p, String name) {
        Ctx c = context(p);
        if (c == null) {
            return;
        }
        // Formatting codes are stripped before trimming, and the 1 to 32 length check applies to
        // the cleaned text.
        String clean = ChatFormatting.m_126649_(name).trim();
        // Only ownership is checked, not busy, so a ship can be renamed in any state and while the
        // feature is disabled.
        Component why = c.owner() ? null
                : Component.m_237110_("message.dmzsparking.ownship.not_owner", c.entry().ownerName);
        if (why == null && (clean.isEmpty() || clean.length() > 32)) {
            why = Component.m_237115_("message.dmzsparking.ownship.bad_name");
        }
        if (why != null) {
            tell(p, why);
            return;
        }
        c.entry().name = clean;
        OwnShipBook.of(p.m_20194_()).m_77762_();
        show(p);
    }

    // -------- pack --------

    /**
     * Pack the ship into its capsule. Asks first; on confirm the book keeps
     * the pieces, the hull is taken down and a capsule is delivered.
     */
    static void pack(ServerPlayer p, boolean confirm) {
        Ctx c = context(p);
        if (c == null) {
            return;
        }
        Component why = busy(c);
        OwnShips.Survey s = why == null ? OwnShips.survey(c.level(), c.core()) : null;
        // The hull is surveyed fresh on both calls, so a hull changed between preview and confirm
        // is refused on confirm.
        if (why == null && s.refused()) {
            why = s.refusal();
        }
        if (why != null) {
            tell(p, why);
            return;
        }
        OwnShipBook.Entry e = c.entry();
        if (!confirm) {
            ChoiceCard.of(p, CARD)
                    .title(Component.m_237115_("gui.dmzsparking.ownship.pack"))
                    .value(Component.m_237115_("gui.dmzsparking.ownship.blocks"),
                            Component.m_237113_(String.valueOf(s.shape().blocks())), Component.m_237119_())
                    .say(Component.m_237110_("gui.dmzsparking.ownship.pack_what", e.name))
                    .option(Component.m_237115_("gui.dmzsparking.ownship.confirm"),
                            Component.m_237110_("gui.dmzsparking.ownship.pack_what", e.name), ROOT + "pack confirm")
                    .option(Component.m_237115_("gui.dmzsparking.ownship.back"), Component.m_237119_(), ROOT + "menu")
                    .esc(ROOT + "menu").ask();
            return;
        }
        // The book is saved before the hull is taken down.
        e.pieces.addAll(s.pieces());
        e.state = OwnShipBook.State.PACKED;
        e.capsuleOwed = true;
        OwnShipBook.saveNow(p.m_20194_());
        // The hull blocks are removed only after the book has been written to disk.
        OwnShips.take(c.level(), s);
        // The card's core is gone after packing, so the card is dropped before the capsule is
        // sent.
        OPEN.remove(p.m_20148_());
        DMZSparking.LOGGER.info("[OwnShip] {} packs {} '{}' at {} in {}: {} blocks.",
                p.m_36316_().getName(), e.id, e.name, c.core().m_123344_(),
                e.world, e.pieces.size());
        OwnShips.deliverCapsule(p.m_20194_(), e);
    }

    // -------- deploy --------

    /**
     * Right click somewhere with a capsule bound to you: a card of what will
     * be set out and where. The offer is remembered for the confirm button.
     */
    static void offerDeploy(ServerPlayer p, ServerLevel level, BlockPos clicked, Direction face, UUID ship) {
        OwnShipBook book = OwnShipBook.of(p.m_20194_());
        OwnShipBook.Entry e = book.get(ship);
        // Checks run in order: a known ship, then ownership, then a ship that is actually packed.
        // An old capsule of a ship now standing or flying gets capsule_stale.
        Component why = e == null ? Component.m_237115_("message.dmzsparking.ownship.capsule_empty")
                : !p.m_20148_().equals(e.owner)
                ? Component.m_237110_("message.dmzsparking.ownship.not_owner", e.ownerName)
                : e.state != OwnShipBook.State.PACKED
                ? Component.m_237115_("message.dmzsparking.ownship.capsule_stale")
                : null;
        if (why != null) {
            tell(p, why);
            return;
        }
        // foot is the block next to the clicked face, where the lowest part of the ship will rest.
        BlockPos foot = clicked.m_121945_(face);
        // box[0] and box[1] are the lowest and highest corners of the stored pieces, which sit
        // relative to the core.
        BlockPos[] box = OwnShips.box(e.pieces);
        // Raises the core so the lowest piece lands on foot: with foot y 70 and lowest piece y -2,
        // the core goes at y 72.
        BlockPos core = new BlockPos(foot.m_123341_(), foot.m_123342_() - box[0].m_123342_(), foot.m_123343_()); // keel on the foot
        // The offer is stored even when the probe refuses, so the card can show why. deploy probes
        // again before anything is placed.
        Component refusal = OwnShips.probe(level, e, core, true);
        // The offer is stamped with the game time, read the same way deploy reads it, so the two
        // can be subtracted.
        DEPLOYS.put(p.m_20148_(), new Deploy(ship, level.m_46472_().m_135782_().toString(), core,
                level.m_7654_().m_129783_().m_46467_()));
        ChoiceCard card = ChoiceCard.of(p, CARD)
                .title(Component.m_237110_("gui.dmzsparking.ownship.deploy_title", e.name))
                .value(Component.m_237115_("gui.dmzsparking.ownship.blocks"),
                        Component.m_237113_(String.valueOf(e.pieces.size())), Component.m_237119_())
                .value(Component.m_237115_("gui.dmzsparking.ownship.size"),
                        Component.m_237113_((box[1].m_123341_() - box[0].m_123341_() + 1) + " x "
                                + (box[1].m_123342_() - box[0].m_123342_() + 1) + " x "
                                + (box[1].m_123343_() - box[0].m_123343_() + 1)),
                        Component.m_237113_(core.m_123344_()));
        if (refusal == null) {
            card.say(Component.m_237110_("gui.dmzsparking.ownship.deploy_what", core.m_123344_()))
                    .option(Component.m_237115_("gui.dmzsparking.ownship.confirm"),
                            Component.m_237110_("gui.dmzsparking.ownship.deploy_what", core.m_123344_()),
                            ROOT + "deploy");
        } else {
            card.say(refusal).locked(Component.m_237115_("gui.dmzsparking.ownship.confirm"), refusal);
        }
        // Back and escape cancel the offer instead of returning to a yard card, since no core card
        // is open here.
        card.option(Component.m_237115_("gui.dmzsparking.ownship.back"), Component.m_237119_(), ROOT + "deploy cancel")
                .esc(ROOT + "deploy cancel").ask();
    }

    /** Set the ship out: consume the capsule, start building. */
    static void deploy(ServerPlayer p) {
        // The offer is removed before any check, so a refused confirm needs a fresh right click.
        Deploy d = DEPLOYS.remove(p.m_20148_());
        ServerLevel level = p.m_284548_();
        OwnShipBook.Entry e = d == null ? null : OwnShipBook.of(p.m_20194_()).get(d.ship());
        long now = level.m_7654_().m_129783_().m_46467_();
        // 1200 ticks is one minute at the normal 20 ticks per second. The reach allowance is REACH
        // + 16, 24 blocks from the ship's anchor, to allow for the size of the hull.
        Component why = d == null || now - d.tick() > DEPLOY_LIFE
                ? Component.m_237115_("message.dmzsparking.ownship.deploy_again")
                : !d.dim().equals(level.m_46472_().m_135782_().toString())
                || p.m_20182_().m_82554_(OwnShipRules.anchor(d.core())) > REACH + 16
                ? Component.m_237115_("message.dmzsparking.ownship.too_far")
                : e == null || e.state != OwnShipBook.State.PACKED
                ? Component.m_237115_("message.dmzsparking.ownship.capsule_stale")
                : !p.m_20148_().equals(e.owner)
                ? Component.m_237110_("message.dmzsparking.ownship.not_owner", e.ownerName)
                : capsuleSlot(p, d.ship()) < 0
                ? Component.m_237115_("message.dmzsparking.ownship.no_capsule")
                : OwnShips.probe(level, e, d.core(), true);
        if (why != null) {
            tell(p, why);
            return;
        }
        // The entry moves to BUILDING at the new place and is saved before the capsule is used and
        // the build starts.
        e.state = OwnShipBook.State.BUILDING;
        e.reason = OwnShipBook.Reason.CAPSULE;
        e.world = d.dim();
        e.core = d.core();
        e.capsuleOwed = false; // the capsule is used up below
        OwnShipBook.saveNow(p.m_20194_());
        // capsuleSlot was already found non-negative in the checks above, and the inventory is
        // unchanged since then.
        p.m_150109_().m_8020_(capsuleSlot(p, d.ship())).m_41774_(1);
        p.m_150109_().m_6596_();
        OwnShips.startBuild(p.m_20194_(), e);
        p.m_213846_(Component.m_237110_("message.dmzsparking.ownship.deploying", e.name)
                .m_130940_(ChatFormatting.GREEN));
        DMZSparking.LOGGER.info("[OwnShip] {} sets {} '{}' out of its capsule at {} in {}.",
                p.m_36316_().getName(), e.id, e.name, e.core.m_123344_(), e.world);
    }

    /** The first capsule of this ship in the player's inventory, or -1. */
    static int capsuleSlot(ServerPlayer p, UUID ship) {
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            // Compares from the known id, so a stack that is not a capsule of this ship never
            // matches.
            if (ship.equals(OwnShipCapsuleItem.ship(p.m_150109_().m_8020_(i)))) {
                return i;
            }
        }
        return -1;
    }

    // -------- lost capsules --------

    /**
     * Deliver fresh capsules for every packed ship you own but no longer
     * carry a capsule of.
     */
    static void reissue(ServerPlayer p) {
        int n = 0;
        // Every packed ship the player owns with no matching capsule in their inventory gets one,
        // whatever capsuleOwed says.
        for (OwnShipBook.Entry e : OwnShipBook.of(p.m_20194_()).all()) {
            if (e.state == OwnShipBook.State.PACKED && p.m_20148_().equals(e.owner)
                    && capsuleSlot(p, e.id) < 0) {
                OwnShips.deliverCapsule(p.m_20194_(), e);
                n++;
            }
        }
        // The player hears something only when nothing was sent, since each delivery is its own
        // feedback.
        if (n == 0) {
            p.m_213846_(Component.m_237115_("message.dmzsparking.ownship.none_to_reissue"));
        }
    }

    /** Forget the pending deploy without touching anything. */
    static void cancelDeploy(ServerPlayer p) {
        // Nothing is refunded or saved, because an offer never changes the book, the world or the
        // inventory.
        DEPLOYS.remove(p.m_20148_());
    }
}
