// Stand-in for GeckoLib 4's software.bernie.geckolib.animatable.GeoEntity (it can't be had here).
package software.bernie.geckolib.animatable;

import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

/** An animated entity; its clock is the entity's tick count. */
public interface GeoEntity extends GeoAnimatable {
    @Override
    default double getTick(Object entity) {
        return ((Entity) entity).f_19797_;
    }
}
