package com.nornelio.dmzsparking.vehicle;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Packs a parked ship back into its capsule and places a ship from its capsule. Both acts are
 * previewed first and only carried out on a later confirmation, which checks everything again.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class VehiclePacking {
    private VehiclePacking() {
    }

    /** Packing reach in blocks; {@link #reachRule} compares against its square. */
    static final double REACH = 64.0;

    /** Ticks a pack preview waits for its confirmation. */
    private static final long PACK_GRACE = 600L;

    /**
     * The reach rule, pure: the player must be in the ship's dimension and within
     * {@link #REACH} blocks of it.
     */
    static String reachRule(boolean sameDimension, double distanceSqr) {
        if (!sameDimension) {
            return "message.dmzsparking.vehicle.pack_other_world";
        }
        // Squared distance is compared with REACH squared (64 × 64 = 4096), so a player at exactly
        // 64 blocks still passes and only a strictly larger distance refuses.
        return distanceSqr > (VehiclePacking.REACH * VehiclePacking.REACH)
                ? "message.dmzsparking.vehicle.pack_too_far" : null;
    }

    /**
     * The name of whoever is aboard the ship, or null when it is empty: a rider of an entity
     * ship, else a rider of one of its seats, else any non-spectator player inside its box.
     */
    static String aboard(ServerLevel level, VehicleBook.Entry e) {
        if (e.kind().carrier() == VehicleKind.Carrier.ENTITY) {
            for (RoundShipEntity r : level.m_6443_(RoundShipEntity.class,
                    new net.minecraft.world.phys.AABB(e.pos()).m_82400_(4.0), ship -> e.id().equals(ship.ship))) {
                if (r.m_20160_()) {
                    return r.m_146895_().m_7755_().getString();
                }
            }
            return null;
        }
        VehicleSpec spec = VehicleSpec.of(e.kind());
        if (spec == null) {
            return null;
        }
        net.minecraft.world.phys.AABB box = VehicleSpec.toWorld(e.pos(), e.facing(), spec.extent());
        for (VehicleSeat v : level.m_6443_(VehicleSeat.class, box.m_82400_(1.0),
                v -> e.pos().equals(v.anchor) && v.m_20160_())) {
            return v.m_146895_().m_7755_().getString();
        }
        for (net.minecraft.world.entity.player.Player player : level.m_6443_(
                net.minecraft.world.entity.player.Player.class, box, p -> !p.m_5833_())) {
            return player.m_7755_().getString();
        }
        return null;
    }

    /**
     * The pack preconditions, pure: each state that forbids packing is its own named refusal,
     * checked in this order.
     */
    static String packRule(boolean parkedWhole, boolean owner, boolean someoneAboard,
                           boolean furnishingRefused, boolean deviceMissing) {
        // Ownership is tested first, so a stranger is told only that the ship is not theirs and
        // learns nothing of its state; the later refusals are reached only by an owner.
        if (!owner) {
            return "message.dmzsparking.vehicle.not_yours";
        }
        if (!parkedWhole) {
            return "message.dmzsparking.vehicle.transfer_parked";
        }
        if (someoneAboard) {
            return "message.dmzsparking.vehicle.someone_aboard";
        }
        if (furnishingRefused) {
            return "message.dmzsparking.vehicle.furnish_refused";
        }
        if (deviceMissing) {
            return "message.dmzsparking.vehicle.pack_devices";
        }
        return null;
    }

    /**
     * Packs the ship into its capsule. Returns null on success or the reason it was refused.
     * Operators may pack ships they do not own.
     */
    static String pack(net.minecraft.server.MinecraftServer server, ServerPlayer player, UUID ship) {
        VehicleBook book = VehicleBook.of(server);
        VehicleBook.Entry e = book.get(ship);
        if (e == null) {
            return "message.dmzsparking.vehicle.gone";
        }
        // A missing dimension is passed as an empty string; if no level comes back, the ship
        // counts as not parked.
        ServerLevel level = VehicleTransfer.levelOf(server, e.dimension() == null ? "" : e.dimension());
        // A ship still being built or on a voyage is not parked whole, even if the book says
        // PARKED.
        boolean parked = e.where() == VehicleBook.Where.PARKED && e.pos() != null && level != null
                && !VehicleBuild.running(server, ship) && !VehicleVoyage.underway(server, ship);
        VehicleFurnishing.Survey furnishing = parked ? VehicleFurnishing.survey(level, e) : null;
        String why = packRule(parked,
                player.m_20148_().equals(e.owner()) || VehiclePolicy.operator(player),
                parked && aboard(level, e) != null,
                furnishing != null && furnishing.refused(),
                parked && VehicleTanks.deviceCellBlocking(level, e) != null);
        if (why != null) {
            // furnishing is non-null here, because the refused flag could only be set from a
            // non-null survey.
            if (why.equals("message.dmzsparking.vehicle.furnish_refused")) {
                VehicleFurnishing.tell(player, furnishing);
            }
            return why;
        }
        BlockPos at = e.pos();
        Direction facing = e.facing();
        // An anchor ship whose teardown cannot start is refused before the book changes, so
        // nothing needs undoing.
        if (e.kind().carrier() == VehicleKind.Carrier.ANCHOR
                && VehicleTeardown.startable(level, at) != null) {
            return "message.dmzsparking.vehicle.not_loaded";
        }
        // The book records the ship as packed before its body leaves the world.
        book.packed(e);
        String gone;
        if (e.kind().carrier() == VehicleKind.Carrier.ENTITY) {
            gone = "message.dmzsparking.vehicle.gone";
            // Every matching entity within four blocks is removed; the pack counts as done if at
            // least one was found.
            for (RoundShipEntity r : level.m_6443_(RoundShipEntity.class,
                    new net.minecraft.world.phys.AABB(at).m_82400_(4.0), s -> ship.equals(s.ship))) {
                r.m_146870_();
                gone = null;
            }
        } else {
            // Devices and furnishing are taken out before the teardown starts.
            VehicleTanks.takeDevices(level, e.kind(), at, facing, e, true);
            VehicleFurnishing.take(level, e, furnishing);
            gone = VehicleTeardown.start(level, at, ship, VehicleTeardown.Origin.PACK) == null
                    ? null : "message.dmzsparking.vehicle.not_loaded";
        }
        // An entity ship had nothing taken out, so only an anchor ship gets its devices and
        // furnishing back.
        if (gone != null) {
            // The ship still stands: record it as parked again and put back what was taken.
            book.parked(e, level.m_46472_().m_135782_().toString(), at, facing);
            if (e.kind().carrier() == VehicleKind.Carrier.ANCHOR) {
                VehicleTanks.placeDevices(level, e.kind(), at, facing, e);
                VehicleFurnishing.place(level, at, facing, e);
            }
            return gone;
        }
        // An online owner without an issued capsule gets one.
        if (!e.capsuleIssued && e.owner() != null) {
            ServerPlayer owner = server.m_6846_().m_11259_(e.owner());
            if (owner != null) {
                VehicleItem.issue(server, e, owner);
            }
        }
        DMZSparking.LOGGER.info(
                "[Vehicle] {} packs {} {}.", player.m_36316_().getName(), e.kind().id(), e.id());
        return null;
    }

    /** A pending pack confirmation: which ship, until which game time. */
    record PendingPack(UUID ship, long until) {
    }

    /**
     * Keyed by player, so each player holds at most one pending pack; a new preview replaces the
     * old one.
     */
    private static final Map<UUID, PendingPack> PENDING_PACK = new ConcurrentHashMap<>();

    /** The command sent by the pack preview's confirm button. */
    static final String PACK_CONFIRM = "dmzsparking vehicle pack confirm";

    /**
     * Everything that could make the pack refuse, checked against the world as it is now.
     * When the furnishing survey ran, it is handed back through {@code out[0]} so the preview
     * can list it.
     */
    static String packCheck(ServerPlayer player, VehicleBook.Entry e, VehicleFurnishing.Survey[] out) {
        MinecraftServer server = player.m_20194_();
        if (e == null) {
            return "message.dmzsparking.vehicle.gone";
        }
        if (VehicleVoyage.underway(server, e.id())) {
            return "message.dmzsparking.vehicle.pack_in_flight";
        }
        // A ship that is already being torn down is reported as gone.
        if (e.where() != VehicleBook.Where.PARKED || e.pos() == null
                || VehicleTeardown.running(server, e.id())) {
            return "message.dmzsparking.vehicle.gone";
        }
        ServerLevel level = player.m_284548_();
        // A null book dimension never equals the level's name, so it reads as another world.
        String reach = reachRule(level.m_46472_().m_135782_().toString().equals(e.dimension()),
                player.m_20182_().m_82557_(net.minecraft.world.phys.Vec3.m_82512_(e.pos())));
        if (reach != null) {
            return reach;
        }
        // The chunk must be loaded before the world is surveyed for riders, furnishing and
        // devices.
        if (!level.m_46749_(e.pos())) {
            return "message.dmzsparking.vehicle.not_loaded";
        }
        boolean parked = !VehicleBuild.running(server, e.id());
        VehicleFurnishing.Survey furnishing = parked ? VehicleFurnishing.survey(level, e) : null;
        // out[0] is always overwritten, null included, so the caller never reads an earlier
        // survey.
        out[0] = furnishing;
        // Ownership here is the plain owner match only, with no operator exception.
        return packRule(parked, player.m_20148_().equals(e.owner()),
                parked && aboard(level, e) != null,
                furnishing != null && furnishing.refused(),
                parked && VehicleTanks.deviceCellBlocking(level, e) != null);
    }

    /**
     * Shows the pack preview: where the ship stands and what packing would take, or why it
     * cannot be packed. A passing check leaves a pending confirmation for the player.
     */
    static String packPreview(ServerPlayer player, ItemStack stack, VehicleBook.Entry e) {
        if (!VehiclePolicy.mayUseItem(VehicleItem.owner(stack), player)) {
            return "message.dmzsparking.vehicle.not_yours";
        }
        VehicleFurnishing.Survey[] out = new VehicleFurnishing.Survey[1];
        String why = packCheck(player, e, out);
        net.minecraft.network.chat.Component ship =
                net.minecraft.network.chat.Component.m_237115_("ship.dmzsparking." + e.kind().id());
        java.util.List<net.minecraft.network.chat.Component> lines = new java.util.ArrayList<>();
        lines.add(net.minecraft.network.chat.Component.m_237110_("message.dmzsparking.vehicle.pack_where",
                ship, e.id().toString().substring(0, 8), e.dimension(), e.pos().m_123344_()));
        if (why == null) {
            VehicleFurnishing.Survey s = out[0];
            int blocks = s == null ? 0 : s.blocks().size();
            int stands = s == null ? 0 : s.entities().size();
            // The count covers both the pieces still in the ship and furnishing the book already
            // holds.
            long items = (s == null ? 0L : VehicleFurnishing.items(s.pieces()))
                    + VehicleFurnishing.items(e.furnishing);
            lines.add(net.minecraft.network.chat.Component.m_237110_("message.dmzsparking.vehicle.pack_takes",
                    blocks, stands, items));
            if (VehicleStowage.of(VehicleBook.of(player.m_20194_()), e) != null) {
                lines.add(net.minecraft.network.chat.Component.m_237115_("message.dmzsparking.vehicle.pack_stowage"));
            }
            lines.add(net.minecraft.network.chat.Component.m_237115_("message.dmzsparking.vehicle.pack_after"));
            // The confirmation stays open for PACK_GRACE game ticks, 600 ticks or 30 seconds at 20
            // ticks per second.
            PENDING_PACK.put(player.m_20148_(),
                    new PendingPack(e.id(), player.m_284548_().m_46467_() + PACK_GRACE));
        } else {
            // A refused preview drops any earlier pending pack, so an old confirm button cannot
            // pack after a failing check.
            PENDING_PACK.remove(player.m_20148_());
            if (why.equals("message.dmzsparking.vehicle.furnish_refused")
                    && out[0] != null && out[0].at() != null) {
                lines.add(net.minecraft.network.chat.Component.m_237110_(
                        "message.dmzsparking.vehicle.furnish_refused_at",
                        out[0].what(), out[0].at().m_123344_(),
                        net.minecraft.network.chat.Component.m_237115_(out[0].refusal()))
                        .m_130940_(net.minecraft.ChatFormatting.RED));
            } else if (why.equals("message.dmzsparking.vehicle.furnish_refused") && out[0] != null) {
                lines.add(net.minecraft.network.chat.Component.m_237115_(out[0].refusal())
                        .m_130946_(" ").m_7220_(out[0].what())
                        .m_130940_(net.minecraft.ChatFormatting.RED));
            }
            lines.add(net.minecraft.network.chat.Component.m_237115_(why).m_130940_(net.minecraft.ChatFormatting.RED));
        }
        ShipNet.preview(player, net.minecraft.network.chat.Component.m_237110_(
                "message.dmzsparking.vehicle.pack_title", ship), lines,
                why == null ? net.minecraft.network.chat.Component.m_237115_("message.dmzsparking.vehicle.pack_button") : null,
                why == null ? PACK_CONFIRM : "");
        return null;
    }

    /**
     * Carries out a pending pack: still in time, the capsule still held, and every rule
     * passing again.
     */
    static String confirmPack(ServerPlayer player) {
        // The pending entry is removed before any test, so each confirmation is used once; a
        // repeat finds nothing and returns "" without a message.
        PendingPack p = PENDING_PACK.remove(player.m_20148_());
        if (p == null) {
            return "";
        }
        if (player.m_284548_().m_46467_() > p.until()) {
            return "message.dmzsparking.vehicle.place_stale";
        }
        VehicleBook.Entry e = VehicleBook.of(player.m_20194_()).get(p.ship());
        ItemStack stack = keyInHand(player, e);
        if (stack == null) {
            return "message.dmzsparking.vehicle.pack_no_key";
        }
        // Everything is checked again, since the world may have changed during the grace period.
        String why = packCheck(player, e, new VehicleFurnishing.Survey[1]);
        if (why == null) {
            why = pack(player.m_20194_(), player, p.ship());
        }
        // The capsule mirrors the book whether or not the pack went through.
        VehicleItem.mirror(stack, e);
        return why;
    }

    /**
     * The held capsule, main hand first, then off-hand, that is a valid key to this ship and
     * usable by the player; null if neither is.
     */
    static ItemStack keyInHand(ServerPlayer player, VehicleBook.Entry e) {
        for (ItemStack s : java.util.List.of(player.m_21205_(), player.m_21206_())) {
            if (s.m_41720_() instanceof VehicleItem && VehicleItem.valid(s, e)
                    && VehiclePolicy.mayUseItem(VehicleItem.owner(s), player)) {
                return s;
            }
        }
        return null;
    }

    /** A pending placement: the ship, where and how it would stand, where the player was, and until when. */
    record Pending(UUID ship, String dimension, BlockPos at, Direction facing, net.minecraft.world.phys.Vec3 from, long until) {
    }

    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    /** Ticks a placement preview waits for its confirmation. */
    private static final long GRACE = 600L;

    /**
     * Right-click preview of the capsule: proposes a placement ahead of the player and never
     * places anything itself; {@link #confirm} does, after testing again. Returns null when a
     * confirmation is pending, "" when the refusal was already told, else the refusal.
     */
    static String preview(ServerPlayer player, ItemStack stack) {
        UUID ship = VehicleItem.ship(stack);
        VehicleKind kind = VehicleItem.kind(stack);
        if (ship == null || kind == null) {
            return "message.dmzsparking.vehicle.gone";
        }
        if (!VehiclePolicy.mayUseItem(VehicleItem.owner(stack), player)) {
            return "message.dmzsparking.vehicle.not_yours";
        }
        String why = placeRule(player.m_284548_(), player, ship, kind);
        if (why != null) {
            return why;
        }
        ServerLevel level = player.m_284548_();
        // The ship stands along the line of sight, far enough out to clear the player.
        VehicleSpec spec = VehicleSpec.of(kind);
        Direction facing = player.m_6350_().m_122424_();
        BlockPos at = VehiclePlacement.ahead(level, player.m_146892_(), player.m_146908_(),
                (spec == null ? 3.0 : spec.radius()) + 3.0);
        String area = VehicleAreas.refusal(level, kind, at, facing);
        if (area != null) {
            return area;
        }
        // The placement check names what is in the way, and that is told here directly, so "" is
        // returned.
        String free = VehiclePlacement.check(level, kind, at, facing);
        if (free != null) {
            player.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                    "message.dmzsparking.vehicle.place_taken", free), false);
            return "";
        }
        // The player's position is kept so confirm can refuse if they moved more than two blocks.
        PENDING.put(player.m_20148_(), new Pending(ship, level.m_46472_().m_135782_().toString(),
                at, facing, player.m_20182_(), level.m_46467_() + GRACE));
        ShipNet.offer(player, net.minecraft.network.chat.Component.m_237115_("ship.dmzsparking." + kind.id()),
                List.of(net.minecraft.network.chat.Component.m_237110_("message.dmzsparking.vehicle.place_preview",
                        net.minecraft.network.chat.Component.m_237115_("ship.dmzsparking." + kind.id()),
                        at.m_123344_(), facing.m_122433_())),
                net.minecraft.network.chat.Component.m_237115_("message.dmzsparking.vehicle.confirm"),
                "dmzsparking vehicle place confirm",
                net.minecraft.network.chat.Component.m_237115_("message.dmzsparking.vehicle.cancel"),
                "dmzsparking vehicle place cancel");
        return null;
    }

    /**
     * The placement rule: the ship must be in the book, and a ship that is parked, being built
     * or being torn down cannot be placed again.
     */
    static String placeRule(ServerLevel level, ServerPlayer player, UUID ship, VehicleKind kind) {
        VehicleBook.Entry e = VehicleBook.of(level.m_7654_()).get(ship);
        if (e == null) {
            return "message.dmzsparking.vehicle.gone";
        }
        if (e.where() == VehicleBook.Where.PARKED
                || VehicleBuild.running(level.m_7654_(), ship)
                || VehicleTeardown.running(level.m_7654_(), ship)) {
            return "message.dmzsparking.vehicle.already_stands";
        }
        return null;
    }

    /**
     * Carries out a pending placement: in time, in the same dimension, the player not moved
     * more than two blocks, the capsule still held, and every test passing again.
     */
    static String confirm(ServerPlayer player) {
        // Removed first: any refusal below uses up the pending placement, and the player must
        // preview again.
        Pending p = PENDING.remove(player.m_20148_());
        ServerLevel level = player.m_284548_();
        if (p == null || level.m_46467_() > p.until()
                || !p.dimension().equals(level.m_46472_().m_135782_().toString())
                || player.m_20182_().m_82554_(p.from()) > 2.0) {
            return "message.dmzsparking.vehicle.place_stale";
        }
        ItemStack stack = keyInHand(player, VehicleBook.of(player.m_20194_()).get(p.ship()));
        if (stack == null) {
            return "message.dmzsparking.vehicle.place_stale";
        }
        // The kind is taken from the held capsule, not from the pending record.
        VehicleKind kind = VehicleItem.kind(stack);
        String why = placeRule(level, player, p.ship(), kind);
        if (why == null) {
            why = VehicleAreas.refusal(level, kind, p.at(), p.facing());
        }
        // A changed ground is reported as stale rather than naming the new obstacle.
        if (why == null && VehiclePlacement.check(level, kind, p.at(), p.facing()) != null) {
            // The ground changed between preview and confirmation.
            why = "message.dmzsparking.vehicle.place_stale";
        }
        if (why != null) {
            return why;
        }
        // placeRule already found this entry, so it is non-null here.
        VehicleBook.Entry e = VehicleBook.of(level.m_7654_()).get(p.ship());
        // The lost flag is cleared before the ship is placed or its build starts.
        e.lost = false;
        if (kind.carrier() == VehicleKind.Carrier.ENTITY) {
            VehiclePlacement.placeEntity(level, p.at(), p.facing(), e);
        } else {
            VehicleBuild.start(level, kind, p.at(), p.facing(), e, VehicleBuild.Origin.CAPSULE);
        }
        VehicleItem.mirror(stack, e);
        return null;
    }

    /** Drops the pending placement; true if there was one. */
    static boolean cancel(ServerPlayer player) {
        return PENDING.remove(player.m_20148_()) != null;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Both pending maps are cleared on logout so no entry lingers for an absent player.
        PENDING.remove(event.getEntity().m_20148_());
        PENDING_PACK.remove(event.getEntity().m_20148_());
    }

    /** Self-checks of the pure rules; returns a description of each rule that is wrong. */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        if (packRule(true, true, false, false, false) != null) {
            wrong.add("a parked, empty, own ship cannot be packed");
        }
        // Each call flips one flag from the passing case, so every refusal is tested on its own.
        if (packRule(true, true, true, false, false) == null
                || packRule(true, true, false, true, false) == null
                || packRule(false, true, false, false, false) == null
                || packRule(true, false, false, false, false) == null
                || !"message.dmzsparking.vehicle.pack_devices".equals(packRule(true, true, false, false, true))) {
            wrong.add("a ship is packed with someone aboard, with contents, without its devices, while not parked, or by a stranger");
        }
        // Exactly REACH passes; a little beyond it and another dimension do not.
        if (reachRule(true, 4096.0) != null || reachRule(true, 0.0) != null
                || reachRule(true, 4108.8099999999995) == null
                || reachRule(false, 0.0) == null) {
            wrong.add("the capsule packs its ship from more than 64 blocks, from another world, or not from within reach");
        }
        // Only an issue number equal to the current one is a valid key: 0/0 and 4/4 pass, while 3
        // and 5 against 4 fail.
        if (!VehicleItem.validIssue(0, 0) || !VehicleItem.validIssue(4, 4)
                || VehicleItem.validIssue(3, 4) || VehicleItem.validIssue(5, 4)) {
            wrong.add("a capsule of an older issue still works as its ship's key - a copy would make two keys");
        }
        return wrong;
    }
}
