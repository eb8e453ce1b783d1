// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.sagas.SagaPiccoloEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.sagas;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** A saga fighter of this group. */
public class SagaPiccoloEntity extends DBSagasEntity {
    public SagaPiccoloEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** Piccolo after fusing with Kami. */
    public static class SagaPiccoloKamiEntity extends SagaPiccoloEntity {
        public SagaPiccoloKamiEntity(EntityType<? extends Monster> type, Level level) {
            super(type, level);
        }
    }
}
