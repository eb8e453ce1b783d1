// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.redribbon.RedRibbonEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.redribbon;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** A saga fighter of this group. */
public class RedRibbonEntity extends DBSagasEntity {
    public RedRibbonEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }
}
