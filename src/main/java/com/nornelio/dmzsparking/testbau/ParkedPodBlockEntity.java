package com.nornelio.dmzsparking.testbau;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Block entity of the parked pod; it only carries the GeckoLib model and no logic.
 *
 * @see ParkedPodBlock
 * @see ParkedPodRenderer
 */
public class ParkedPodBlockEntity extends BlockEntity implements GeoBlockEntity {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public ParkedPodBlockEntity(BlockPos pos, BlockState state) {
        // PARKED_POD must be registered before the first pod entity is built.
        super(TestbauBlockEntities.PARKED_POD.get(), pos, state);
    }

    /** The pod has no animation controllers. */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    /** The model reaches past its own block, so culling must use a larger box. */
    @Override
    public AABB getRenderBoundingBox() {
        // Spans 2.6 by 2.6 blocks centred on the block centre (0.5 ± 1.3) and 2.4 high, a little
        // beyond the 2 by 2 collision shape.
        BlockPos center = m_58899_();
        return new AABB(center.m_123341_() - 0.8, center.m_123342_(), center.m_123343_() - 0.8,
                center.m_123341_() + 1.8, center.m_123342_() + 2.4, center.m_123343_() + 1.8);
    }
}
