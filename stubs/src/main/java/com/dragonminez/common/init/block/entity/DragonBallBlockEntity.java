// Stand-in for DragonMineZ's com.dragonminez.common.init.block.entity.DragonBallBlockEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.block.entity;

import com.dragonminez.common.init.block.custom.DragonBallBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a placed dragon ball; it knows the ball set of its block. */
public class DragonBallBlockEntity extends BlockEntity implements software.bernie.geckolib.animatable.GeoBlockEntity {
    public DragonBallBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public String getBallSetId() {
        return m_58900_() != null && m_58900_().m_60734_() instanceof DragonBallBlock ball ? ball.getBallSetId() : "";
    }

    // ---- GeckoLib ----

    private final software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache geoCache =
            software.bernie.geckolib.util.GeckoLibUtil.createInstanceCache(this);

    @Override
    public void registerControllers(software.bernie.geckolib.core.animation.AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new software.bernie.geckolib.core.animation.AnimationController<>(this, "controller", 0,
                state -> state.setAndContinue(com.dragonminez.common.init.entities.sagas.helper.DBSagasAnimations.ANIM_IDLE)));
    }

    @Override
    public software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
