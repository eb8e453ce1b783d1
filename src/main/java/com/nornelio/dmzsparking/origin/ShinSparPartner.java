package com.nornelio.dmzsparking.origin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * SHIN als Trainingspartner - seine Lektion laeuft ueber GlindSpar.
 */
public class ShinSparPartner extends SparPartner {

    /**
     * One name serves as both model and texture.
     */
    static final String SHIN = "saga_shin";

    public ShinSparPartner(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    // Shin hat ein festes Modell, keine zufaellige Texturvariante.
    @Override public String getGeckolibModelName() { return SHIN; }
    @Override public String getGeckolibTextureName() { return SHIN; }
    public boolean usesRandomTextureVariant() { return false; }

    // Besitzer, Phase und Abbruch der Lektion kommen aus GlindSpar.
    @Override ServerPlayer lessonOwner() { return GlindSpar.ownerOf(this); }
    /**
     * Owner, phase and call-down all come from GlindSpar. This class holds no lesson state of its
     * own.
     */
    @Override IslandSpar.Phase lessonPhase(ServerPlayer o) { return GlindSpar.phaseOf(o); }
    @Override void callDown(ServerPlayer o) { GlindSpar.callDown(o); }

    @Override String trainerName() { return "Shin"; }
}
