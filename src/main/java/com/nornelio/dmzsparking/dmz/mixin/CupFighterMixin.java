package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.config.TournamentDefinition;
import com.dragonminez.server.world.tournament.Tournament;
import com.nornelio.dmzsparking.cup.CupGuests;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Faces for the cup's slots: when CupGuests has a fighter or a winner,
 * it replaces the tournament's own answer; otherwise the pack's logic
 * runs as usual. The run being drawn is shared with CupGuests for the
 * duration of nextBout.
 */
@Mixin(value = Tournament.Manager.class, remap = false)
public abstract class CupFighterMixin {

    /**
     * A null from CupGuests falls through to the tournament's own fighterFor.
     */
    @Inject(method = "fighterFor", at = @At("HEAD"), cancellable = true, require = 1)
    private static void dmzsparking$ourValues(TournamentDefinition def, Tournament.Bracket bracket, String slot,
            CallbackInfoReturnable<TournamentDefinition.Fighter> back) {
        TournamentDefinition.Fighter ours = CupGuests.fighter(bracket, slot);
        if (ours != null) back.setReturnValue(ours);
    }

    /**
     * The HEAD and RETURN hooks pair up around nextBout, so CupGuests holds the run only while it
     * is being drawn and null afterwards.
     */
    @Inject(method = "nextBout", at = @At("HEAD"), require = 1)
    private static void dmzsparking$drawStarts(Tournament.Run run, CallbackInfoReturnable<?> back) {
        CupGuests.drawing(run);
    }

    @Inject(method = "nextBout", at = @At("RETURN"), require = 1)
    private static void dmzsparking$drawEnds(Tournament.Run run, CallbackInfoReturnable<?> back) {
        CupGuests.drawing(null);
    }

    /**
     * roll is replaced only when CupGuests picks a winner from the two names. A null keeps the
     * pack's roll.
     */
    @Inject(method = "roll", at = @At("HEAD"), cancellable = true, require = 1)
    private static void dmzsparking$byStrength(String first, String second, CallbackInfoReturnable<String> back) {
        String winner = CupGuests.roll(first, second);
        if (winner != null) back.setReturnValue(winner);
    }
}
