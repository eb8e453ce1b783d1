/*
 * Keeps hostile spawning and wandering mobs out of the arena areas that `ArenaTerrain.boxes()`
 * returns, in the level whose key is `Level.f_46428_`. Natural and chunk-generation spawns inside
 * a box, widened by MARGIN blocks on each horizontal side, are cancelled. Every INTERVAL ticks,
 * each widened box with a player within NOBODY_WITHIN blocks is cleared of mobs that `unwelcome`
 * accepts.
 */
package com.nornelio.dmzsparking.arena;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class ArenaPeace {

    /**
     * Ticks between sweeps; the sweep runs when game time is a multiple of this.
     */
    private static final int INTERVAL = 40;

    /**
     * Horizontal padding around each box. Vertically the area stays exactly the box.
     */
    private static final int MARGIN = 8;

    private static final int NOBODY_WITHIN = 128;

    private ArenaPeace() { }

    @SubscribeEvent
    public static void beforeSpawn(MobSpawnEvent.FinalizeSpawn incoming) {
        MobSpawnType how = incoming.getSpawnType();
        if (how != MobSpawnType.NATURAL && how != MobSpawnType.CHUNK_GENERATION) return;
        if (!(incoming.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) return;
        for (BoundingBox box : ArenaTerrain.boxes()) {
            if (incoming.getX() >= box.m_162395_() - MARGIN && incoming.getX() <= box.m_162399_() + 1 + MARGIN
                    && incoming.getZ() >= box.m_162398_() - MARGIN && incoming.getZ() <= box.m_162401_() + 1 + MARGIN
                    && incoming.getY() >= box.m_162396_() && incoming.getY() <= box.m_162400_() + 1) {
                incoming.setSpawnCancelled(true);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent incoming) {
        // Runs once per tick, at its end, and skips a tick unless it is a multiple of 40 and the
        // level has players.
        if (incoming.phase != TickEvent.Phase.END) return;
        if (!(incoming.level instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) return;
        if (level.m_46467_() % INTERVAL != 0 || level.m_6907_().isEmpty()) return;
        for (BoundingBox box : ArenaTerrain.boxes()) {
            // This is the same widened area as in `beforeSpawn`, turned into a continuous box.
            AABB area = new AABB(box.m_162395_() - MARGIN, box.m_162396_(), box.m_162398_() - MARGIN,
                    box.m_162399_() + 1 + MARGIN, box.m_162400_() + 1, box.m_162401_() + 1 + MARGIN);
            // Boxes with no player within 128 blocks of the widened area are not searched for
            // mobs.
            if (!anybodyNear(level, area)) continue;
            for (Mob mob : level.m_6443_(Mob.class, area, ArenaPeace::unwelcome))
                mob.m_146870_();
        }
    }

    private static boolean anybodyNear(ServerLevel level, AABB area) {
        AABB wide = area.m_82400_(NOBODY_WITHIN);
        for (ServerPlayer player : level.m_6907_())
            if (wide.m_82393_(player.m_20185_(), player.m_20186_(), player.m_20189_())) return true;
        return false;
    }

    /**
     * A mob is kept if any of its four flag checks passes, if it is a tamed animal, or if its
     * persistent data carries a `dmz_npc_placement_id`. A missing id reads as empty, so such a mob
     * is removed.
     */
    private static boolean unwelcome(Mob mob) {
        if (mob.m_21532_() || mob.m_8023_() || mob.m_8077_() || mob.m_21523_()) return false;
        if (mob instanceof TamableAnimal tame && tame.m_21824_()) return false;
        return mob.getPersistentData().m_128461_("dmz_npc_placement_id").isEmpty();
    }
}
