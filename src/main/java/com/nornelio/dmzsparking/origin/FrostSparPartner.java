/*
 * Gives a sparring partner the body of a Frieza soldier, with a fixed model and texture name, and
 * hands each lesson query (owner, phase, call-down) to FrostSpar's static methods so the lesson's
 * state is kept there rather than on this entity.
 */
package com.nornelio.dmzsparking.origin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** Sparring partner in a Frieza soldier's body. */
public class FrostSparPartner extends SparPartner {
    public FrostSparPartner(EntityType<? extends Monster> type, Level level) { super(type, level); }

    @Override
    public String getGeckolibModelName() { return "saga_friezasoldier03"; }

    @Override
    public String getGeckolibTextureName() { return "saga_friezasoldier03_2"; }

    public boolean usesRandomTextureVariant() { return false; }

    /**
     * The owner is looked up in FrostSpar by this entity itself.
     */
    @Override
    ServerPlayer lessonOwner() { return FrostSpar.ownerOf(this); }

    /**
     * The phase is read per owner, not per entity.
     */
    @Override
    IslandSpar.Phase lessonPhase(ServerPlayer owner) { return FrostSpar.phaseOf(owner); }

    @Override
    void callDown(ServerPlayer owner) { FrostSpar.callDown(owner); }

    @Override
    String trainerName() { return "the Frieza ship's instructor"; }
}
