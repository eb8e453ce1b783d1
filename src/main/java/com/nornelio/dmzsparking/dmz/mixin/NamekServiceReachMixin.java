/*
 * Narrows which entities DragonMineZ's NPC action packet counts as in range: the entity lookup
 * inside isNpcInRange is redirected, and its result passes through NamekContacts.reach with the
 * acting player.
 */
package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.network.C2S.NPCActionC2S;
import com.nornelio.dmzsparking.story.NamekContacts;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The services of a master (talk, train, buy) reach only a master the player may deal with now:
 * the range check's entities pass through {@link NamekContacts#reach}.
 */
@Mixin(value = NPCActionC2S.class, remap = false)
public abstract class NamekServiceReachMixin {

    @Unique
    @SuppressWarnings("unused")
    private static boolean dmzsparking$namekServiceReachApplied() { return true; }

    /**
     * With require = 1, Mixin fails at load if this lookup call is missing from isNpcInRange, so
     * the filter cannot quietly drop out.
     */
    @Redirect(method = "isNpcInRange",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/level/Level;m_45976_(Ljava/lang/Class;Lnet/minecraft/world/phys/AABB;)Ljava/util/List;"),
            require = 1)
    private static <T extends Entity> List<T> dmzsparking$namekServiceReach(Level level, Class<T> type, AABB box,
                                                                           ServerPlayer player, String npcId) {
        // The box lookup still runs unchanged; reach receives the player and the full list, and
        // the range check sees only what it returns.
        return NamekContacts.reach(player, level.m_45976_(type, box));
    }
}
