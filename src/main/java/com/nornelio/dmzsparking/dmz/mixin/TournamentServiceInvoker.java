/*
 * Exposes the tournament Service's sendBracket as a static method. Calling dmzsparking$sendBracket
 * runs it with the same player, tournament id, NPC entity id and push flag.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Reaches the tournament {@code Service}'s {@code sendBracket}. The class is resolved by
 * name.
 */
@Mixin(targets = "com.dragonminez.server.world.tournament.Tournament$Service",
    remap = false)
public interface TournamentServiceInvoker {

    /**
     * Mixin replaces this body with the real call, so the AssertionError is thrown only if the
     * invoker was not applied.
     */
    @Invoker(value = "sendBracket", remap = false)
    static void dmzsparking$sendBracket(ServerPlayer player, String tournamentId,
                                        int npcEntityId, boolean push) {
        throw new AssertionError("mixin not applied: Tournament$Service.sendBracket");
    }
}
