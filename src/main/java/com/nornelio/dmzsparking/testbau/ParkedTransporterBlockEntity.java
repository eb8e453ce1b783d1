package com.nornelio.dmzsparking.testbau;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Block entity of the parked transporter; animates its two doors from the anchor's state. */
public class ParkedTransporterBlockEntity extends BlockEntity implements GeoBlockEntity {

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Game time of the last door move. Starts far in the past so that the first press is
     * never held back.
     */
    long lastDoorMove = Long.MIN_VALUE / 2;

    /** Whether the doors have been seen open; until then the close clip is not played. */
    private boolean seenOpen;

    /**
     * HOLD_ON_LAST_FRAME keeps each door in its final pose until the other clip replaces it.
     */
    static final RawAnimation RIGHT_OPEN =
            RawAnimation.begin().then("door_right.open", Animation.LoopType.HOLD_ON_LAST_FRAME);
    static final RawAnimation RIGHT_CLOSE =
            RawAnimation.begin().then("door_right.close", Animation.LoopType.HOLD_ON_LAST_FRAME);
    static final RawAnimation LEFT_OPEN =
            RawAnimation.begin().then("door_left.open", Animation.LoopType.HOLD_ON_LAST_FRAME);
    static final RawAnimation LEFT_CLOSE =
            RawAnimation.begin().then("door_left.close", Animation.LoopType.HOLD_ON_LAST_FRAME);

    public ParkedTransporterBlockEntity(BlockPos pos, BlockState state) {
        super(TestbauBlockEntities.PARKED_TRANSPORTER.get(), pos, state);
    }

    /** One controller per door. */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Zero transition ticks, so a door switches clips without blending. Both controllers read
        // the same seenOpen flag.
        controllers.add(new AnimationController<>(this, "door_right", 0,
                state -> door(state, RIGHT_OPEN, RIGHT_CLOSE)));
        controllers.add(new AnimationController<>(this, "door_left", 0,
                state -> door(state, LEFT_OPEN, LEFT_CLOSE)));
    }

    private PlayState door(AnimationState<ParkedTransporterBlockEntity> state,
                           RawAnimation open, RawAnimation close) {
        BlockState here = this.m_58900_();
        // Checks that the property exists before reading it, because the state may belong to
        // another block for a moment.
        if (here.m_61138_(ParkedTransporterBlock.OPEN) && here.m_61143_(ParkedTransporterBlock.OPEN)) {
            seenOpen = true;
            return state.setAndContinue(open);
        }
        // Without seenOpen, a transporter loaded while closed would play the close clip at once.
        if (seenOpen) return state.setAndContinue(close);
        return PlayState.STOP;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    /** The transporter reaches 3 blocks beyond its anchor, so culling must use a larger box. */
    @Override
    public AABB getRenderBoundingBox() {
        BlockPos center = this.m_58899_();
        // Spans 7 by 7 blocks centred on the block centre (0.5 ± 3.5) and 3 blocks high.
        return new AABB(center.m_123341_() - 3, center.m_123342_(), center.m_123343_() - 3,
                center.m_123341_() + 4, center.m_123342_() + 3, center.m_123343_() + 4);
    }
}
