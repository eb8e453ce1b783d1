package com.nornelio.dmzsparking.vehicle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Who may do what with a ship: pilot it, board it, or use a ship item.
 *
 * <p>Operators (permission level 2 or higher) may do all of it.</p>
 */
public final class VehiclePolicy {

    private VehiclePolicy() {}

    /** Players may set ships down. */
    public static final boolean PLAYERS_PLACE = true;

    /** Players may pack ships up. */
    public static final boolean PLAYERS_PACK = true;

    /** Party members may come aboard. */
    public static final boolean PARTY_ABOARD = true;

    /** Strangers may not board. */
    public static final boolean STRANGERS_BOARD = false;

    /** Passing an item on does not pass its ownership. */
    public static final boolean ITEM_TRANSFERS_OWNERSHIP = false;

    public static final int MAX_SHIPS_PER_PLAYER = 0;

    /** A level 2+ operator may administrate any vehicle operation. */
    static boolean operator(Player p) {
        // Only a server player can be an operator; any other Player never passes.
        return p instanceof ServerPlayer sp && sp.m_20310_(2);
    }

    /** Whether {@code p} is the record's owner. */
    static boolean owner(VehicleBook.Entry e, Player p) {
        // A null record or one without an owner has no owner.
        return e != null && e.owner() != null && e.owner().equals(p.m_20148_());
    }

    /**
     * May {@code p} control this ship?  Operators, the owner and the pilots
     * named on the record.
     */
    public static boolean mayPilot(VehicleBook.Entry e, Player p) {
        // With a null record only operators may pilot.
        return operator(p)
                || owner(e, p)
                || (e != null && e.pilots().contains(p.m_20148_()));
    }

    /**
     * May {@code p} stand inside this ship?  Everyone who may pilot it, and the
     * passengers named on the record.
     */
    public static boolean mayBoard(VehicleBook.Entry e, Player p) {
        // Piloting implies boarding; a null record leaves only operators.
        return mayPilot(e, p) || (e != null && e.passengers().contains(p.m_20148_()));
    }

    /** Only the item's owner, or an operator, may use it. */
    public static boolean mayUseItem(UUID itemOwner, Player p) {
        // An item with no owner can be used by operators only.
        return operator(p) || (itemOwner != null && itemOwner.equals(p.m_20148_()));
    }

    // --- mechanical selftest -------------------------------------------

    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // Nothing is checked yet; always empty.
        return wrong;
    }
}
