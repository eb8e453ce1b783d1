package com.nornelio.dmzsparking.vehicle;

import java.util.EnumMap;
import java.util.Map;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * What one ship costs to buy, how many of them a player may have, and how many walk
 * with it; plus whether that ship is sold and whether it is crafted (the crafting
 * switch is checked by ShipRecipeCondition).
 */
public final class ShipYardConfig {

    /** dmzsparking/ship-yard.toml. */
    public static final String FILE = "dmzsparking/ship-yard.toml";

    /**
     * Built at the end of the static block, after every value has been defined on the builder.
     */
    public static final ForgeConfigSpec SPEC;

    static final ForgeConfigSpec.BooleanValue SELL;
    static final ForgeConfigSpec.BooleanValue CRAFT;
    static final ForgeConfigSpec.IntValue MAX_SHIPS;

    record Ship(ForgeConfigSpec.BooleanValue sell, ForgeConfigSpec.BooleanValue craft, ForgeConfigSpec.IntValue price,
            ForgeConfigSpec.IntValue standing) {
    }

    /**
     * The Cube never gets an entry, so every getter below answers not sold, not crafted, -1 price
     * and 0 standing for it.
     */
    static final Map<VehicleKind, Ship> SHIPS = new EnumMap<>(VehicleKind.class);

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.comment("Ships players buy at Vegeta's harbour technician or craft"
                + " (Bardock's, the CC ship, the GT ship, Frieza's, King Cold's, the transporter).").push("shipYard");
        SELL = b.comment("true = the harbour technician sells ship orders (each ship still needs its saga point)."
                + " false = none is sold.").define("sell", true);
        CRAFT = b.comment("true = ship orders can be crafted (recipe shown after the saga point)."
                + " false = no ship recipe. Takes effect at the next start or /reload.").define("craft", true);
        MAX_SHIPS = b.comment("Most of these ships one player may own at once, packed or parked (ships)."
                + " 0 = no limit. The Cube does not count.").defineInRange("maxShipsPerPlayer", 0, 0, 64);

        for (VehicleKind k : VehicleKind.values()) {
            if (k == VehicleKind.CUBE) continue; // the Cube has no ship yard settings
            // Each ship gets its own section inside "shipYard", named by its id, e.g.
            // shipYard.<id>.price.
            b.push(k.id());
            // The price ceiling is 64 emerald blocks plus 8 emeralds: 64 * 9 + 8 = 584 emeralds.
            Ship s = new Ship(
                    b.comment("true = this ship is sold at the harbour. false = not sold.").define("sell", true),
                    b.comment("true = this ship's order can be crafted. false = no recipe.").define("craft", true),
                    b.comment("Price at the stall in emeralds, paid as emerald blocks and emeralds (emeralds)."
                            + " -1 = the stall's own list.").defineInRange("price", -1, -1, 64 * 9 + 8),
                    b.comment("Players flying along on their feet beside the seats, standing where they stood at take-off"
                            + " (players). 0 = seats only.").defineInRange("standing", defaultStanding(k), 0, 64));
            SHIPS.put(k, s);
            // Closes this ship's section before the next kind pushes its own, so the keys do not
            // nest under the previous ship.
            b.pop();
        }
        // Closes "shipYard"; every push has been popped before the spec is built.
        b.pop();
        SPEC = b.build();
    }

    /** How many players each ship carries standing beside its seats by default. */
    static int defaultStanding(VehicleKind kind) {
        return switch (kind) {
            case TRANSPORTER -> 2;
            case GT_SHIP, CC_NAMEK -> 6;
            case KING_COLD -> 12;
            case FRIEZA_DBS -> 16;
            case FRIEZA_DBZ -> 24;
            // Every other kind carries nobody standing unless the config says so.
            default -> 0;
        };
    }

    private ShipYardConfig() {
    }

    /** A value not loaded yet reads as its own default. */
    private static int read(ForgeConfigSpec.IntValue value) {
        // Any RuntimeException from the getter, such as one thrown before the file is loaded,
        // yields the default instead of reaching the caller.
        try {
            return value.get();
        } catch (RuntimeException notLoaded) {
            return value.getDefault();
        }
    }

    /** The same for the switches. */
    private static boolean read(ForgeConfigSpec.BooleanValue value) {
        try {
            return value.get();
        } catch (RuntimeException notLoaded) {
            return value.getDefault();
        }
    }

    /** Whether this ship is sold at a harbour at all. */
    public static boolean sells(VehicleKind kind) {
        Ship s = SHIPS.get(kind);
        // Needs both the global switch and this ship's own switch to be true.
        return s != null && read(SELL) && read(s.sell());
    }

    /** Whether this ship's *order* is crafted - the same question again, for the recipe. */
    public static boolean crafts(VehicleKind kind) {
        Ship s = SHIPS.get(kind);
        return s != null && read(CRAFT) && read(s.craft());
    }

    /** The price in emeralds; -1 leaves it to the stall's own list. */
    public static int price(VehicleKind kind) {
        Ship s = SHIPS.get(kind);
        // A kind with no section answers -1, the same as deferring to the stall's list.
        return s == null ? -1 : read(s.price());
    }

    /** The standing count - who flies along beside the seats, where they stood at take-off.
        0 means seats only. */
    public static int standing(VehicleKind kind) {
        Ship s = SHIPS.get(kind);
        return s == null ? 0 : read(s.standing());
    }

    /** The most of these ships one player may have at once; 0 means no limit. The Cube does not count. */
    public static int maxShips() {
        // The spec keeps this value within 0..64.
        return read(MAX_SHIPS);
    }
}
