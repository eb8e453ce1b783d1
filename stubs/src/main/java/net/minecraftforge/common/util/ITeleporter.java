// Stand-in for Forge's net.minecraftforge.common.util.ITeleporter (Forge can't be had here).
package net.minecraftforge.common.util;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.PortalInfo;

import java.util.function.Function;

/** Decides where and how an entity arrives when it changes dimension. */
public interface ITeleporter {
    /** Places the entity in the new level; the default just runs the given step. */
    default Entity placeEntity(Entity entity, ServerLevel currentWorld, ServerLevel destWorld, float yaw,
                               Function<Boolean, Entity> repositionEntity) {
        return repositionEntity.apply(true);
    }

    /** Where the entity arrives; the default is the vanilla portal logic given. */
    default PortalInfo getPortalInfo(Entity entity, ServerLevel destWorld, Function<ServerLevel, PortalInfo> defaultPortalInfo) {
        return defaultPortalInfo.apply(destWorld);
    }

    default boolean isVanilla() {
        return getClass() == ITeleporter.class;
    }

    default boolean playTeleportSound(ServerPlayer player, ServerLevel sourceWorld, ServerLevel destWorld) {
        return true;
    }
}
