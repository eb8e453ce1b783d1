package com.nornelio.dmzsparking.living;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.entity.SparkingEntities;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Figuren, die an einer festen Stelle stehen: {@link #ensure} findet eine schon gespawnte
 * Figur wieder oder spawnt sie dort neu.
 */
public final class StandingFigure {

    /**
     * The same text is used as the persistent-data key in find() and ensure(); the three must stay
     * equal.
     */
    public static final String ID = "dmzsparking_standing";

    /** Suchradius um die Stelle, an der die Figur stehen soll. */
    static final double FIND_REACH = 16;

    private StandingFigure() {}

    /**
     * Erzeugt einen Namekianer-Körper mit Aussehen und Namen, ohne ihn zu spawnen.
     */
    public static ResidentWarrior namekian(ServerLevel level, String skin, int tint, float size, String nameKey) {
        ResidentWarrior body = SparkingEntities.NAMEK_RESIDENT.get().m_20615_(level);
        // If no body can be made, the caller receives null.
        if (body == null) return null;
        body.setLook(skin, tint, size);
        body.m_21530_();
        body.m_6593_(Component.m_237115_(nameKey));
        return body;
    }

    /** Findet die schon gespawnte Figur mit diesem Tag und dieser Kennung nahe der Stelle. */
    public static SaiyanResident find(ServerLevel level, Vec3 spot, String tag, String id) {
        // The box reaches FIND_REACH blocks from the spot in every direction, and both the tag and
        // the stored id must match.
        var near = level.m_6443_(SaiyanResident.class,
            new AABB(spot, spot).m_82400_(FIND_REACH),
            r -> r.m_19880_().contains(tag) && id.equals(r.getPersistentData().m_128461_("dmzsparking_standing")));
        // If several match, the first found is returned.
        return near.isEmpty() ? null : near.get(0);
    }

    /** Wie {@link #ensure(ServerLevel, Vec3, float, String, String, SaiyanLook, String)}, ohne Rasse. */
    public static SaiyanResident ensure(ServerLevel level, Vec3 spot, float yaw, String tag, String id,
                                        SaiyanLook look) {
        return ensure(level, spot, yaw, tag, id, look, "");
    }

    /**
     * Steht die Figur schon da, wird sie zurückgegeben; sonst wird sie genau hier gespawnt.
     * Null, wenn der Chunk nicht geladen ist oder kein Körper entsteht.
     */
    public static SaiyanResident ensure(ServerLevel level, Vec3 spot, float yaw, String tag, String id,
                                        SaiyanLook look, String race) {
        // Nur in geladenen Chunks - sonst fände find() eine dort stehende Figur nicht.
        long chunk = ChunkPos.m_45589_((int) Math.floor(spot.f_82479_) >> 4, (int) Math.floor(spot.f_82481_) >> 4);
        // The chunk coordinates use floor before the shift: at x = -0.5, floor gives -1 and -1 >>
        // 4 gives chunk -1, where a plain cast would give 0.
        if (!level.m_143319_(chunk)) return null;
        SaiyanResident there = find(level, spot, tag, id);
        // Reusing the found figure keeps one figure per tag and id.
        if (there != null) return there;
        SaiyanResident body = SparkingEntities.SAIYAN_RESIDENT.get().m_20615_(level);
        if (body == null) {
            DMZSparking.LOGGER.warn("[Living] figure {} cannot stand at {} - no body.", id, spot);
            return null;
        }
        body.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0);
        body.m_5616_(yaw);
        body.m_5618_(yaw);
        // Tag and id are set before spawning so that a later find() can match this body.
        body.m_20049_(tag);
        body.getPersistentData().m_128359_("dmzsparking_standing", id);
        body.m_21530_();
        body.m_6593_(Component.m_237115_("figure.dmzsparking." + id));
        body.setLook(look);
        body.setPuppetRace(race);
        // The body is added only after it is fully set up.
        level.m_7967_(body);
        DMZSparking.LOGGER.info("[Living] figure {} stands at {} in {} ({}).",
            id, body.m_20183_().m_123344_(), level.m_46472_().m_135782_(), look.describe());
        return body;
    }
}
