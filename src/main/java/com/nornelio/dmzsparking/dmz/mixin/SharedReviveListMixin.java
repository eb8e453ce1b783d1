package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.network.C2S.RequestReviveTargetsC2S;
import com.nornelio.dmzsparking.living.SharedRevival;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds the shared revival's dead to the revive list a player picks from.
 */
@Mixin(value = RequestReviveTargetsC2S.class, remap = false)
public abstract class SharedReviveListMixin {

    @Unique
    @SuppressWarnings("unused")
    private static boolean dmzsparking$sharedRevivalApplied() {
        return true;
    }

    /**
     * After the stock handler has run, answers again on the server thread.
     */
    @Inject(method = "handle", at = @At("TAIL"), require = 1)
    private void dmzsparking$addOurDead(Supplier<NetworkEvent.Context> context,
            CallbackInfo callback) {
        // The sender is read now, while the context is at hand, and captured for the queued task.
        final NetworkEvent.Context ctx = context.get();
        final ServerPlayer player = ctx.getSender();
        // A packet with no sending player has no one to answer, so nothing is queued.
        if (player == null) return;
        // enqueueWork defers the answer to the server thread. Because this hook sits at TAIL, the
        // work is queued only after the stock handler body has returned.
        ctx.enqueueWork(() -> SharedRevival.answer(player));
    }
}
