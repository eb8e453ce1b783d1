package com.nornelio.dmzsparking.arena.v2;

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
import net.minecraft.world.phys.Vec3;

/**
 * <p>The way back from the arena, written into the player's persistent data.</p>
 *
 * <p>It records where the player stood, his game mode and his flight, and puts all of it back
 * on restore.</p>
 */
public final class Return {

    /**
     * The single key in the player's persistent data. has() looks only for it.
     */
    private static final String TAG = "dmzsparking_v2_way_back";

    private Return() {}

    public static boolean has(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128441_(TAG);
    }

    /** Write the way home, once - arming twice never moves it. */
    public static void remember(ServerPlayer player) {
        // Keeps the first recorded spot. Arming again from inside the arena cannot overwrite home,
        // so forget or restore must run before a new way can be written.
        if (player == null || has(player)) return;
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("level", player.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128347_("x", player.m_20185_());
        tag.m_128347_("y", player.m_20186_());
        tag.m_128347_("z", player.m_20189_());
        tag.m_128350_("yaw", player.m_146908_());
        tag.m_128350_("pitch", player.m_146909_());
        // Game mode and flight, to be put back on restore.
        tag.m_128359_("mode", player.f_8941_.m_9290_().m_46405_());
        tag.m_128379_("ableToFly", player.m_150110_().f_35936_);
        tag.m_128379_("flying", player.m_150110_().f_35935_);
        // Whether the fly skill was active.
        tag.m_128379_("flySkill", flySkillOn(player));
        player.getPersistentData().m_128365_(TAG, tag);
    }

    /** Drop the way home without taking it. */
    public static void forget(ServerPlayer player) {
        if (player != null) player.getPersistentData().m_128473_(TAG);
    }

    /**
     * Put {@code player} back where they stood, as they stood, then forget the way.
     *
     * @return whether there was a way to take
     */
    public static boolean restore(ServerPlayer player) {
        // With nothing stored, the player is left untouched.
        if (!has(player)) return false;
        CompoundTag tag = player.getPersistentData().m_128469_(TAG);
        // Forgotten before anything is put back.
        player.getPersistentData().m_128473_(TAG);

        // A missing or unknown mode name falls back to SURVIVAL.
        player.m_143403_(GameType.m_46402_(tag.m_128461_("mode"), GameType.SURVIVAL));
        player.m_20242_(false);
        player.m_20331_(false);
        player.m_150110_().f_35936_ = tag.m_128471_("ableToFly");
        player.m_150110_().f_35935_ = tag.m_128471_("flying");
        player.m_6885_();
        // This runs after the saved flight flags are applied. When it turns the skill on, it sets
        // able-to-fly true and flying false, overriding the restored flying flag.
        if (tag.m_128471_("flySkill")) flySkill(player, true);

        ServerLevel level = null;
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("level"));
        // The saved name may not parse, and the server may be absent. Either way level stays null.
        if (id != null && player.m_20194_() != null) {
            level = player.m_20194_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        }
        // The tag is already removed at this point, so a failed move loses the way home for good.
        if (level != null) {
            player.m_8999_(level, tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z"),
                    tag.m_128457_("yaw"), tag.m_128457_("pitch"));
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;
        } else {
            // The saved level is not available; the player stays where he is.
            DMZSparking.LOGGER.warn("[Arena v2] {} carried a way home to {}, which would not load;"
                    + " restored where he stands.", player.m_36316_().getName(), tag.m_128461_("level"));
        }
        // True means a way existed, even if only mode and flight were put back.
        return true;
    }

    /** Which level the way home leads to, without taking it. */
    public static ResourceKey<Level> homeOf(ServerPlayer player) {
        // Reads the tag without removing it.
        if (!has(player)) return null;
        ResourceLocation id = ResourceLocation.m_135820_(
                player.getPersistentData().m_128469_(TAG).m_128461_("level"));
        return id == null ? null : ResourceKey.m_135785_(Registries.f_256858_, id);
    }

    // ------------------------------------------------------------------ flight

    private static boolean flySkillOn(ServerPlayer player) {
        // False when the player has no stats data or no skill named "fly".
        return StatsProvider.get(StatsCapability.INSTANCE, player)
                .map(d -> {
                    Skill fly = d.getSkills().getSkill("fly");
                    return fly != null && fly.isActive();
                }).orElse(false);
    }

    /**
     * Turn the fly skill on or off and sync it to clients. Turning it on needs the skill at a
     * level above zero.
     */
    static void flySkill(ServerPlayer player, boolean active) {
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
            Skill fly = data.getSkills().getSkill("fly");
            // Turning off works at any level. Turning on at level zero or below does nothing, and
            // no sync is sent.
            if (fly == null || (active && fly.getLevel() <= 0)) return;
            fly.setActive(active);
            player.m_150110_().f_35936_ = active;
            player.m_150110_().f_35935_ = false;
            player.m_6885_();
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(player), player);
        });
    }
}
