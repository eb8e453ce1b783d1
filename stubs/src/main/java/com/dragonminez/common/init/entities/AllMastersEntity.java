// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.AllMastersEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/** DragonMineZ's masters, one class each. */
public final class AllMastersEntity {
    private AllMastersEntity() {
    }

    public static class MasterRoshiEntity extends MastersEntity {
        public MasterRoshiEntity(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); masterName = "roshi"; }
    }

    public static class MasterGokuEntity extends MastersEntity {
        public MasterGokuEntity(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); masterName = "goku"; }
    }

    public static class MasterKingKaiEntity extends MastersEntity {
        public MasterKingKaiEntity(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); masterName = "kingkai"; }
    }

    public static class MasterDendeEntity extends MastersEntity {
        public MasterDendeEntity(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); masterName = "dende"; }
    }

    public static class MasterWhisEntity extends MastersEntity {
        public MasterWhisEntity(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); masterName = "whis"; }
    }
}
