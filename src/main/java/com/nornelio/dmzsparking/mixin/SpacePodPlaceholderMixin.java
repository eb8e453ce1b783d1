/*
 * Intercepts the registry's per-player destination sync on the server. BeerusPlaceholder.forClient
 * receives the player's server and the full server list and returns the list that player should
 * get. Only when it returns a different list object does this hook send a sync packet with that
 * list and cancel the default sync; returning the same instance lets the registry's own sync run.
 */
package com.nornelio.dmzsparking.mixin;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.SyncSpacePodDestinationsS2C;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.nornelio.dmzsparking.divine.BeerusPlaceholder;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sends each player the space pod destinations as filtered by
 * {@link BeerusPlaceholder} instead of the full server list.
 */
@Mixin(value = SpacePodDestinationRegistry.class, remap = false)
public abstract class SpacePodPlaceholderMixin {

    @Shadow private static List<SpacePodDestinationDefinition> serverDestinations;

    @Unique
    private static boolean dmzsparking$placeholderGate() { return true; }

    @Inject(method = "syncToPlayer", at = @At("HEAD"), cancellable = true, require = 1)
    private static void dmzsparking$withoutPlaceholder(ServerPlayer player, CallbackInfo ci) {
        List<SpacePodDestinationDefinition> original = serverDestinations;
        List<SpacePodDestinationDefinition> visible = BeerusPlaceholder.forClient(player.m_20194_(), original);
        // Identity comparison: an equal but distinct list still counts as changed and is sent by
        // this hook.
        if (visible == original) return;

        // Send the cleaned list in place of the default sync.
        NetworkHandler.sendToPlayer(new SyncSpacePodDestinationsS2C(visible), player);
        // Cancelling stops the default sync from also sending the full list.
        ci.cancel();
    }
}
