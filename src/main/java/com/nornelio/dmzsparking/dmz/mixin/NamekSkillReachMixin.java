package com.nornelio.dmzsparking.dmz.mixin;

import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.dragonminez.common.stats.StatsData;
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
 * A skill bought from a master counts only with a master the player may deal with now: the
 * masters the purchase finds around the player pass through {@link NamekContacts#reach}, which
 * leaves out a Namek contact's service while he is not there for the player and Earth's master
 * of a person the player meets on Namek.
 */
@Mixin(value = UpdateSkillC2S.class, remap = false)
public abstract class NamekSkillReachMixin {

    @Unique
    @SuppressWarnings("unused")
    private static boolean dmzsparking$namekSkillReachApplied() { return true; }

    @Redirect(method = "lambda$handle$0",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/world/level/Level;m_45976_(Ljava/lang/Class;Lnet/minecraft/world/phys/AABB;)Ljava/util/List;"),
            require = 0)
    private <T extends Entity> List<T> dmzsparking$namekSkillReach(Level level, Class<T> type, AABB box,
                                                                  ServerPlayer player, StatsData stats) {
        return NamekContacts.reach(player, level.m_45976_(type, box));
    }
}
