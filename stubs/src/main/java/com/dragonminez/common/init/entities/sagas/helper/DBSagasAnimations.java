// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.sagas.helper.DBSagasAnimations (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.sagas.helper;

import software.bernie.geckolib.core.animation.RawAnimation;

/** The animations saga fighters share. */
public final class DBSagasAnimations {
    public static final RawAnimation ANIM_IDLE = RawAnimation.begin().thenLoop("idle");
    public static final RawAnimation ANIM_WALK = RawAnimation.begin().thenLoop("walk");
    public static final RawAnimation ANIM_FLY = RawAnimation.begin().thenLoop("fly");
    public static final RawAnimation ANIM_FLY_FAST = RawAnimation.begin().thenLoop("fly_fast");
    public static final RawAnimation ANIM_ATTACK1 = RawAnimation.begin().thenPlay("attack1");
    public static final RawAnimation ANIM_ATTACK2 = RawAnimation.begin().thenPlay("attack2");
    public static final RawAnimation ANIM_ATTACK3 = RawAnimation.begin().thenPlay("attack3");
    public static final RawAnimation ANIM_GOMAH_SIT = RawAnimation.begin().thenLoop("gomah_sit");
    public static final RawAnimation ANIM_TAIL = RawAnimation.begin().thenLoop("tail");

    private DBSagasAnimations() {
    }
}
