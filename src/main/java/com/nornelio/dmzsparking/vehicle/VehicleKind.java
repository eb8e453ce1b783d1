/*
 * Defines each ship kind with its lowercase id, whether an entity or an anchor block carries it,
 * and a view distance. The id is also the serialized name and builds the model, texture and
 * animation paths in the dmzsparking namespace, while byId turns stored strings back into kinds.
 */
package com.nornelio.dmzsparking.vehicle;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.StringRepresentable;

/**
 * Die Schiffsarten: Id, Traeger der Geometrie und Sichtweite.
 */
public enum VehicleKind implements StringRepresentable {
    /* id, carrier, view distance */
    BARDOCK_LEEK("bardock_leek", Carrier.ENTITY, 64),
    CC_NAMEK    ("cc_namek",     Carrier.ANCHOR, 96),
    FRIEZA_DBZ  ("frieza_dbz",   Carrier.ANCHOR, 192),
    FRIEZA_DBS  ("frieza_dbs",   Carrier.ANCHOR, 192),
    KING_COLD   ("king_cold",    Carrier.ANCHOR, 128),
    TRANSPORTER ("transporter",  Carrier.ANCHOR, 64),
    CUBE        ("cube",         Carrier.ANCHOR, 64),
    GT_SHIP     ("gt_ship",      Carrier.ANCHOR, 96);

    /** Where the ship lives: as an entity or on an anchor block. */
    public enum Carrier { ENTITY, ANCHOR }

    private final String id;
    private final Carrier carrier;
    private final int viewDistance;

    VehicleKind(String id, Carrier carrier, int viewDistance) {
        this.id = id;
        this.carrier = carrier;
        this.viewDistance = viewDistance;
    }

    public String id() { return id; }
    public Carrier carrier() { return carrier; }
    public int viewDistance() { return viewDistance; }

    /**
     * The serialized name is the id itself, so a stored value reads like "gt_ship" rather than the
     * constant name.
     */
    @Override
    public String m_7912_() { return id; }

    /** The exported model / texture / animation. */
    public ResourceLocation model() {
        // Paths are built from the id, e.g. GT_SHIP resolves to
        // dmzsparking:geo/vehicle/gt_ship.geo.json.
        return ResourceLocation.fromNamespaceAndPath("dmzsparking", "geo/vehicle/" + id + ".geo.json");
    }

    public ResourceLocation texture() {
        return ResourceLocation.fromNamespaceAndPath("dmzsparking", "textures/vehicle/" + id + ".png");
    }

    public ResourceLocation animation() {
        return ResourceLocation.fromNamespaceAndPath("dmzsparking", "animations/vehicle/" + id + ".animation.json");
    }

    public static VehicleKind byId(String id) {
        if (id == null) return null;
        // Lowercasing with Locale.ROOT lets "CUBE" match cube on any server locale; null or
        // unknown ids yield null instead of throwing, so callers must handle a missing kind.
        String key = id.toLowerCase(Locale.ROOT);
        for (VehicleKind k : values()) if (k.id.equals(key)) return k;
        return null;
    }
}
