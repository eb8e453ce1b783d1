// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.PunchMachineEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** A punching machine that counts the hits it takes. */
public class PunchMachineEntity extends Mob implements software.bernie.geckolib.animatable.GeoEntity {
    private float lastHit;

    public PunchMachineEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 1000.0).m_22268_(Attributes.f_22278_, 1.0);
    }

    public float getLastHit() { return lastHit; }

    private final java.util.Map<java.util.UUID, Integer> hitsBy = new java.util.HashMap<>();

    /** Scores a player's hit: the strength is shown to the player and the hit counted. */
    public void processHit(float amount, net.minecraft.world.entity.player.Player player) {
        lastHit = amount;
        if (player == null) return;
        hitsBy.merge(player.m_20148_(), 1, Integer::sum);
        player.m_5661_(net.minecraft.network.chat.Component.m_237113_(String.format(java.util.Locale.ROOT, "%.1f", amount)), true);
    }

    public int getHits(java.util.UUID player) { return hitsBy.getOrDefault(player, 0); }

    @Override
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        lastHit = amount;
        return super.m_6469_(source, amount);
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
