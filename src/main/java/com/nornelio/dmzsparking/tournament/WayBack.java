package com.nornelio.dmzsparking.tournament;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;
import com.nornelio.dmzsparking.DMZSparking;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/**
 * The place a fighter came from, with his game mode and flight, kept so he can be put back.
 *
 * <p>
 * Persistent data rather than anything in memory, so the mark survives a server stop. One slot per player; a second remember while one is kept does nothing.
 * </p>
 *
 * <p>
 * When the dimension it names does not load, the fighter is left where he stands and the log says so.
 * </p>
 */
public final class WayBack {

    private static final String TAG = "dmzsparking_way_back";

    private WayBack() {
    }

    public static boolean has(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128441_(TAG);
    }

    /**
     * Note where he is, unless a way back is already kept.
     */
    public static void remember(ServerPlayer player) {
        // The first mark wins. A nested or repeated call keeps the place he left from first.
        if (player == null || has(player)) {
            return;
        }
        CompoundTag mark = new CompoundTag();
        mark.m_128359_("level", player.m_9236_().m_46472_().m_135782_().toString());
        mark.m_128347_("x", player.m_20185_());
        mark.m_128347_("y", player.m_20186_());
        mark.m_128347_("z", player.m_20189_());
        mark.m_128350_("yaw", player.m_146908_());
        mark.m_128350_("pitch", player.m_146909_());
        // The mode is saved by name. Restore falls back to SURVIVAL when the name is not
        // recognised.
        mark.m_128359_("mode", player.f_8941_.m_9290_().m_46405_());
        mark.m_128379_("ableToFly", player.m_150110_().f_35936_);
        mark.m_128379_("flying", player.m_150110_().f_35935_);
        mark.m_128379_("flySkill", flying(player));
        player.getPersistentData().m_128365_(TAG, mark);
    }

    private static boolean flying(ServerPlayer player) {
        // False when the player has no stats capability or no Fly skill.
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(given -> {
                    Skill fly = given.getSkills().getSkill("fly");
                    return fly != null && fly.isActive();
                })
                .orElse(false);
    }

    /**
     * Drop the kept way back without using it.
     */
    public static void forget(ServerPlayer player) {
        if (player != null) {
            player.getPersistentData().m_128473_(TAG);
        }
    }

    /**
     * Return the fighter to where he was, with his game mode and flight. True when he had somewhere.
     */
    public static boolean restore(ServerPlayer player) {
        if (player == null || !has(player)) {
            return false;
        }
        CompoundTag mark = player.getPersistentData().m_128469_(TAG);
        // The mark is removed before it is applied, so has() is false afterward even if he cannot
        // be moved.
        player.getPersistentData().m_128473_(TAG);
        player.m_143403_(GameType.m_46402_(mark.m_128461_("mode"), GameType.SURVIVAL));
        player.m_20242_(false);
        player.m_20331_(false);
        player.m_150110_().f_35936_ = mark.m_128471_("ableToFly");
        player.m_150110_().f_35935_ = mark.m_128471_("flying");
        player.m_6885_();
        // This runs after the saved flight flags because giveFlightBack overwrites them. It sets
        // flight allowed and not currently flying.
        if (mark.m_128471_("flySkill")) {
            giveFlightBack(player);
        }
        // With no server, or no level for the saved key, home stays null and he is not moved.
        ServerLevel home = player.m_20194_() == null ? null
                : player.m_20194_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                ResourceLocation.m_135820_(mark.m_128461_("level"))));
        if (home != null) {
            player.m_8999_(home, mark.m_128459_("x"), mark.m_128459_("y"), mark.m_128459_("z"),
                    mark.m_128457_("yaw"), mark.m_128457_("pitch"));
        }
        // Logged on every restore. The text also says when the dimension would not load.
        DMZSparking.LOGGER.info("[Arena] {} still carried a way home from a fight that is gone; put back{}.",
                player.m_36316_().getName(), home == null ? " where he stood - his dimension would not load" : "");
        return true;
    }

    /**
     * Turn the Fly skill back on, if he has learned it, and sync that to him and those tracking him.
     */
    private static void giveFlightBack(ServerPlayer player) {
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(given -> {
            Skill fly = given.getSkills().getSkill("fly");
            // A Fly skill at level 0 counts as unlearned, and nothing is changed.
            if (fly == null || fly.getLevel() <= 0) {
                return;
            }
            fly.setActive(true);
            player.m_150110_().f_35936_ = true;
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(player), player);
        });
    }

    /**
     * The dimension he would return to.
     *
     * <p>
     * Null when no way back is kept or its level cannot be read.
     * </p>
     */
    public static ResourceKey<Level> homeOf(ServerPlayer player) {
        if (!has(player)) {
            return null;
        }
        ResourceLocation where = ResourceLocation.m_135820_(
                player.getPersistentData().m_128469_(TAG).m_128461_("level"));
        // The saved level string may not parse, and then this returns null.
        return where == null ? null : ResourceKey.m_135785_(Registries.f_256858_, where);
    }

}
