// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.sagas.helper.DBSagasAnimationHandler (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.sagas.helper;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.PlayState;

/** Animation predicates of saga fighters. */
public final class DBSagasAnimationHandler {
    private DBSagasAnimationHandler() {
    }

    /** The tail sways all the time. */
    public static <T extends GeoAnimatable> PlayState tailPredicate(AnimationState<T> state) {
        return state.setAndContinue(DBSagasAnimations.ANIM_TAIL);
    }
}
