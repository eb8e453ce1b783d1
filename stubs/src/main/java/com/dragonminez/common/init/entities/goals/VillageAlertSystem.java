// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.goals.VillageAlertSystem (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.goals;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

/** Village guards that are alerted when their village is attacked. */
public final class VillageAlertSystem {
    private static final Set<LivingEntity> WARRIORS = Collections.newSetFromMap(new WeakHashMap<>());

    private VillageAlertSystem() {
    }

    public static synchronized void registerWarrior(LivingEntity warrior) { WARRIORS.add(warrior); }
    public static synchronized void unregisterWarrior(LivingEntity warrior) { WARRIORS.remove(warrior); }
    public static synchronized boolean isRegistered(LivingEntity warrior) { return WARRIORS.contains(warrior); }
}
