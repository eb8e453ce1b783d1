/*
 * Replaces the call to StorageManager.isLoadPending inside QuestService.startQuest with
 * PausedShare.leftOutAtStart, whose boolean takes the place of the pending check. require = 1 with
 * allow = 1 makes the injection fail unless exactly one such call site is matched, so a second
 * call added upstream would stop loading rather than be redirected silently.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.quest.QuestService;
import com.dragonminez.server.storage.StorageManager;
import com.nornelio.dmzsparking.story.PausedShare;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Redirects the per-member load-pending check inside the quest start
 * share loop, letting {@link PausedShare} decide whether a member is
 * left out at the start.
 *
 * @see com.nornelio.dmzsparking.story.PausedShare
 */
@Mixin(value = QuestService.class, remap = false)
public abstract class PausedMemberStartMixin {

    @Unique
    private static boolean dmzsparking$pausedMemberStartApplied() {
        return true;
    }

    /**
     * The parameters after member capture startQuest's own starter and quest key, which Redirect
     * appends for a static target.
     */
    @Redirect(
            method = "startQuest",
            at = @At(value = "INVOKE",
                     target = "Lcom/dragonminez/server/storage/StorageManager;isLoadPending(Lnet/minecraft/server/level/ServerPlayer;)Z"),
            remap = false, require = 1, allow = 1)
    private static boolean dmzsparking$skipPausedMember(ServerPlayer member,
                                                        ServerPlayer starter,
                                                        String questKey) {
        // The original pending check still runs, and its result is passed along with the member
        // and quest key for PausedShare to weigh.
        return PausedShare.leftOutAtStart(StorageManager.isLoadPending(member),
                member, questKey);
    }
}
