// Stand-in for GeckoLib 4's software.bernie.geckolib.animatable.GeoBlockEntity (it can't be had here).
package software.bernie.geckolib.animatable;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** An animated block entity; its clock is the level's game time. */
public interface GeoBlockEntity extends GeoAnimatable {
    @Override
    default double getTick(Object blockEntity) {
        Level level = ((BlockEntity) blockEntity).m_58904_();
        return level == null ? 0.0 : level.m_46467_();
    }
}
