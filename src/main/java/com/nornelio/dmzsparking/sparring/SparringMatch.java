/*
 * Records one spar: of captures the player's id, position, facing and health with the opponent,
 * pad and reward, and stamps the end tick a full duration after the current game time. toNbt and
 * fromNbt carry a match across saves, and beginsAt derives the fight's start from the end tick.
 */
package com.nornelio.dmzsparking.sparring;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * One player, one opponent, one pad: where the player came from, what they had, and what winning pays.
 */
public record SparringMatch(
        UUID player,
        UUID opponent,
        String fighter,
        BlockPos arenaCentre,
        ResourceKey<Level> level,
        Vec3 returnTo,
        float returnYaw,
        float returnPitch,
        float startHealth,
        int reward,
        long endsAt,
        boolean ourPlatform,
        BlockPos playerSpot
) {

    /** 10 minutes. */
    public static final long DURATION_TICKS = 20L * 60 * 10;

    /** The count-in before the fight begins: 3 seconds. */
    public static final long COUNTDOWN_TICKS = 20L * 3;

    /**
     * Start is the creation tick plus the count-in: created at tick 1000, endsAt is 13000, and
     * 13000 - 12000 + 60 gives 1060.
     */
    public long beginsAt() {
        return endsAt - DURATION_TICKS + COUNTDOWN_TICKS;
    }

    public static SparringMatch of(ServerPlayer player, UUID opponent, String fighter,
                                   BlockPos arenaCentre, int reward, boolean ourPlatform, BlockPos playerSpot) {
        return new SparringMatch(
                player.m_20148_(),
                opponent,
                fighter,
                arenaCentre,
                player.m_9236_().m_46472_(),
                player.m_20182_(),
                player.m_146908_(),
                player.m_146909_(),
                player.m_21223_(),
                reward,
                player.m_284548_().m_46467_() + DURATION_TICKS,
                ourPlatform,
                playerSpot
        );
    }

    /**
     * The end tick and the player's id are left out; fromNbt takes the id and the current time as
     * arguments instead.
     */
    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("opponent", opponent);
        tag.m_128379_("ourPlatform", ourPlatform);
        tag.m_128356_("spot", playerSpot.m_121878_());
        tag.m_128359_("fighter", fighter);
        tag.m_128356_("arena", arenaCentre.m_121878_());
        tag.m_128359_("level", level.m_135782_().toString());
        tag.m_128347_("x", returnTo.f_82479_);
        tag.m_128347_("y", returnTo.f_82480_);
        tag.m_128347_("z", returnTo.f_82481_);
        tag.m_128350_("yaw", returnYaw);
        tag.m_128350_("pitch", returnPitch);
        tag.m_128350_("health", startHealth);
        tag.m_128405_("reward", reward);
        return tag;
    }

    /**
     * Rebuild a match from NBT. {@code endsAt} is not stored; the rebuilt match gets a full duration from
     * {@code now}. Without a stored spot, the arena centre is used. Returns null for missing or bad data.
     */
    public static SparringMatch fromNbt(CompoundTag tag, UUID player, long now) {
        // Only the opponent and level entries are required; any other missing entry reads back as
        // the tag's default for its type.
        if (tag == null || !tag.m_128403_("opponent") || !tag.m_128441_("level")) return null;

        ResourceLocation where = ResourceLocation.m_135820_(tag.m_128461_("level"));
        // A null here means the stored level id could not be made into a location, so the match is
        // dropped rather than pointed at an unknown level.
        if (where == null) return null;

        // Both positions are unpacked from the single longs toNbt stored, and the end tick is
        // reset to a full duration from now, so time spent before the save is not counted.
        return new SparringMatch(
                player,
                tag.m_128342_("opponent"),
                tag.m_128461_("fighter"),
                BlockPos.m_122022_(tag.m_128454_("arena")),
                ResourceKey.m_135785_(Registries.f_256858_, where),
                new Vec3(tag.m_128459_("x"), tag.m_128459_("y"), tag.m_128459_("z")),
                tag.m_128457_("yaw"),
                tag.m_128457_("pitch"),
                tag.m_128457_("health"),
                tag.m_128451_("reward"),
                now + DURATION_TICKS,
                tag.m_128471_("ourPlatform"),
                tag.m_128441_("spot") ? BlockPos.m_122022_(tag.m_128454_("spot")) : BlockPos.m_122022_(tag.m_128454_("arena"))
        );
    }
}
