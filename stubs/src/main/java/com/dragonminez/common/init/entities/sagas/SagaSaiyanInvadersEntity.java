// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.sagas.SagaSaiyanInvadersEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.sagas;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** A saga fighter of this group. */
public class SagaSaiyanInvadersEntity extends DBSagasEntity {
    public SagaSaiyanInvadersEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** A Saiyan soldier of the invasion. */
    public static class Invader extends SagaSaiyanInvadersEntity {
        public Invader(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }
    }
}
