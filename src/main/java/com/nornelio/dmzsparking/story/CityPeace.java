/*
 * Cancels wild hostile mobs and animals as they join the overworld near a structure that
 * StructureAftercare counts as ours. wild excludes any mob claimed by a quest, scene, placed
 * figure, stage, owner, name or leash, and nearOurs probes the spawn spot and four points around
 * it for such a structure. The event is cancelled only when both tests hold.
 */
package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.living.SagaResident;
import com.nornelio.dmzsparking.world.StructureAftercare;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps wild mobs from joining the overworld near our structures.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class CityPeace {

    /**
     * The offset in blocks of the four extra probe points: a mob at (100, 64, 100) also checks
     * (124, 64, 100), (76, 64, 100), (100, 64, 124) and (100, 64, 76).
     */
    static final int AROUND = 24;

    /** Persistent-data key marking our own figures; such mobs are never wild. */
    public static final String OURS = "dmzsparking.placeFigure";

    private CityPeace() {}

    /**
     * HIGH priority runs this before lower-priority join handlers, such as BuuScenes.onJoin at
     * LOWEST.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Only mobs joining a server-side overworld are considered.
        if (!(event.getLevel() instanceof ServerLevel level)
                || level.m_46472_() != Level.f_46428_
                || !(event.getEntity() instanceof Mob mob)) {
            return;
        }
        // wild is tested first, so the structure lookup runs only for mobs that are wild.
        if (wild(mob) && nearOurs(level, mob.m_20183_())) {
            event.setCanceled(true);
        }
    }

    /** A hostile mob or an animal that no quest, scene or owner has a claim on. */
    public static boolean wild(Mob mob) {
        // Mobs that are neither enemies nor animals, such as villagers, are never wild.
        if (!(mob instanceof Enemy) && !(mob instanceof Animal)) return false;
        if (mob instanceof SagaResident) return false;
        CompoundTag data = mob.getPersistentData();
        // Any one of these persistent-data markers makes the mob claimed.
        if (data.m_128441_("dmz_quest_key")
                || data.m_128441_("dmzsparking.classicCast")
                || data.m_128441_(OURS) || WaitingActor.isStageActor(data)) return false;
        // Tamed pets belong to a player.
        if (mob instanceof TamableAnimal pet && pet.m_21824_()) {
            return false;
        }
        // A mob with a custom name or on a leash is also kept.
        return !mob.m_8077_() && !mob.m_21523_();
    }

    /** Whether one of our structures stands at the spot or AROUND blocks off along either axis. */
    private static boolean nearOurs(ServerLevel level, BlockPos at) {
        Registry<Structure> registry =
            level.m_9598_().m_175515_(Registries.f_256944_);
        for (BlockPos p : new BlockPos[]{at, at.m_7918_(AROUND, 0, 0), at.m_7918_(-AROUND, 0, 0),
                at.m_7918_(0, 0, AROUND), at.m_7918_(0, 0, -AROUND)}) {
            // Probe points in unloaded chunks are skipped rather than loaded.
            if (!level.m_46805_(p)) continue;
            for (Structure s
                    : level.m_215010_().m_220522_(p).keySet()) {
                // Structures with no registry id or one StructureAftercare does not accept do not
                // count.
                ResourceLocation id = registry.m_7981_(s);
                if (id != null && StructureAftercare.ours(id)) {
                    return true;
                }
            }
        }
        // False when no loaded probe point lies in one of our structures.
        return false;
    }

}
