// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.namek.NamekWarriorEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.namek;

import software.bernie.geckolib.animatable.GeoEntity;
import com.dragonminez.common.init.entities.IBattlePower;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** A Namekian warrior guarding a village; he has a battle power and a texture. */
public class NamekWarriorEntity extends PathfinderMob implements IBattlePower, GeoEntity {
    private int battlePower = 1000;

    public NamekWarriorEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_().m_22268_(Attributes.f_22276_, 60.0).m_22268_(Attributes.f_22281_, 6.0)
                .m_22268_(Attributes.f_22279_, 0.3);
    }

    @Override public int getBattlePower() { return battlePower; }
    @Override public void setBattlePower(int value) { battlePower = value; }

    public ResourceLocation getCurrentTexture() {
        return new ResourceLocation("dragonminez", "textures/entity/namek/namek_warrior.png");
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("BattlePower", battlePower);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("BattlePower")) battlePower = tag.m_128451_("BattlePower");
    }

    // ---- GeckoLib ----

    private final software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache geoCache =
            software.bernie.geckolib.util.GeckoLibUtil.createInstanceCache(this);

    /** Walks when moving, idles otherwise. */
    @Override
    public void registerControllers(software.bernie.geckolib.core.animation.AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new software.bernie.geckolib.core.animation.AnimationController<>(this, "controller", 5,
                state -> state.setAndContinue(state.isMoving()
                        ? com.dragonminez.common.init.entities.sagas.helper.DBSagasAnimations.ANIM_WALK
                        : com.dragonminez.common.init.entities.sagas.helper.DBSagasAnimations.ANIM_IDLE)));
    }

    @Override
    public software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
