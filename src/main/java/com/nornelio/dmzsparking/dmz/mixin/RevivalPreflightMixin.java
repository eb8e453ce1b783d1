/*
 * Guards the wish-grant packet handler. A HEAD hook clears a per-instance flag, and a hook before
 * each resolveTargets call runs the real check only on the first of them. That check needs the
 * sender, a DragonWishEntity with a definition at dragonEntityId, and a wish list for its screen
 * id. It then asks RevivalPreflight.allow, and any failure cancels the handler before targets are
 * resolved. On success the grant is recorded with DragonRest.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.dragonball.DragonDefinition;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.dragonminez.common.network.C2S.GrantWishC2S;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.WishManager;
import com.nornelio.dmzsparking.dragonballs.DragonRest;
import com.nornelio.dmzsparking.dragonballs.DragonWishes;
import com.nornelio.dmzsparking.living.RevivalPreflight;

import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Checks the selected wishes once per handled packet, before the first
 * target resolution. The task is cancelled when the sender, the dragon or
 * its wish list is missing, or when {@link RevivalPreflight} refuses;
 * otherwise the grant is recorded with {@link DragonRest}.
 *
 * @see RevivalPreflight
 */
@Mixin(value = GrantWishC2S.class, remap = false)
public abstract class RevivalPreflightMixin {

    /**
     * Shadowed final packet fields: the dragon's entity id, the chosen wish indices, and one UUID
     * list of targets per selection.
     */
    @Shadow @Final private int dragonEntityId;
    @Shadow @Final private List<Integer> selectedWishIndices;
    @Shadow @Final private List<List<UUID>> selectedTargets;

    /**
     * Cleared at the start of each handler run and set by the first resolveTargets hook, so later
     * calls in the same run skip the check.
     */
    @Unique private boolean dmzsparking$revivalChecked;

    @Unique
    private static boolean dmzsparking$revivalPreflightApplied() {
        return true;
    }

    @Inject(method = "lambda$handle$0", at = @At("HEAD"), require = 1)
    private void dmzsparking$reset(Supplier<NetworkEvent.Context> context, CallbackInfo ci) {
        // Without this reset, handling the same packet instance again would skip the preflight
        // entirely.
        dmzsparking$revivalChecked = false;
    }

    @Inject(method = "lambda$handle$0",
            at = @At(value = "INVOKE",
                     target = "Lcom/dragonminez/common/network/C2S/GrantWishC2S;resolveTargets(Lnet/minecraft/server/level/ServerPlayer;Lcom/dragonminez/common/wish/Wish;Ljava/util/List;)Ljava/util/List;"),
            cancellable = true, require = 1)
    private void dmzsparking$validate(Supplier<NetworkEvent.Context> context, CallbackInfo ci) {
        if (dmzsparking$revivalChecked) return;
        // Set before any test, so every later resolveTargets call in this run returns at once,
        // whatever the outcome.
        dmzsparking$revivalChecked = true;
        ServerPlayer player = context.get().getSender();
        // A missing sender cannot be checked, so the handler is stopped.
        if (player == null) {
            ci.cancel();
            return;
        }
        // The id is looked up through the player. A missing entity, an entity of another type, or
        // a dragon without a definition all cancel.
        if (!(player.m_284548_().m_6815_(dragonEntityId) instanceof DragonWishEntity dragon)
                || dragon.getDragonDefinition() == null) {
            ci.cancel();
            return;
        }
        DragonDefinition definition = dragon.getDragonDefinition();
        List<Wish> wishes = WishManager.getAllWishes().get(definition.getWishScreenId());
        // A missing wish list for the screen id also cancels. If allowed, the count later given to
        // DragonRest covers only non-null indices inside the list: with 3 wishes and indices [0,
        // 5, null] it is 1.
        if (wishes == null || !RevivalPreflight.allow(player, wishes,
                DragonWishes.countOf(dragon), selectedWishIndices, selectedTargets)) {
            ci.cancel();
            return;
        }
        // Counts only the selected indices that point at an existing wish.
        DragonRest.granted(player, definition, DragonWishes.countOf(dragon),
                (int) selectedWishIndices.stream().filter(Objects::nonNull)
                        .filter(i -> i >= 0 && i < wishes.size()).count());
    }
}
