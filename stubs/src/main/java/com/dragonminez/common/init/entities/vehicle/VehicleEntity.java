// Stand-in for DragonMineZ's com.dragonminez.common.init.entities.vehicle.VehicleEntity (DragonMineZ can't be had here).
package com.dragonminez.common.init.entities.vehicle;

import software.bernie.geckolib.animatable.GeoEntity;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** A rideable vehicle with numbered seats. */
public abstract class VehicleEntity extends PathfinderMob implements GeoEntity {
    private final VehicleProperties properties;
    private final List<Player> seated = new ArrayList<>();

    protected VehicleEntity(EntityType<? extends VehicleEntity> type, Level level, VehicleProperties properties) {
        super(type, level);
        this.properties = properties;
    }

    public static AttributeSupplier createAttributes() {
        return PathfinderMob.m_21552_().m_22268_(Attributes.f_22276_, 50.0).m_22268_(Attributes.f_22279_, 0.3).m_22265_();
    }

    public VehicleProperties getProperties() { return properties; }

    /** The item the vehicle drops or is picked as. */
    protected abstract Item getVehicleItem();

    protected boolean canBeMountedBy(Player player) { return player != null; }

    /** Puts the player into the given seat; false when the seat does not exist or is taken. */
    public boolean moveToSeat(Player player, int seat) {
        if (properties == null || seat < 0 || seat >= properties.getSeatCount() || !canBeMountedBy(player)) return false;
        while (seated.size() <= seat) seated.add(null);
        Player there = seated.get(seat);
        if (there != null && there != player) return false;
        seated.remove(player);
        while (seated.size() <= seat) seated.add(null);
        seated.set(seat, player);
        return true;
    }

    /** A right-click boards the vehicle, into its first free seat. */
    @Override
    protected net.minecraft.world.InteractionResult m_6071_(Player player, net.minecraft.world.InteractionHand hand) {
        if (m_9236_().f_46443_) return net.minecraft.world.InteractionResult.SUCCESS;
        for (int seat = 0; properties != null && seat < properties.getSeatCount(); seat++) {
            if (isSeatFree(seat) && player.m_20202_() != this && player.m_7998_(this, false)) {
                moveToSeat(player, seat);
                return net.minecraft.world.InteractionResult.CONSUME;
            }
        }
        return net.minecraft.world.InteractionResult.PASS;
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        return properties != null && m_20197_().size() < properties.getSeatCount();
    }

    /** The seat the entity sits in, or -1. */
    public int getSeatIndex(Entity passenger) { return seated.indexOf(passenger); }

    /** A seat is free when it exists and nobody (still riding) sits in it. */
    public boolean isSeatFree(int seat) {
        if (properties == null || seat < 0 || seat >= properties.getSeatCount()) return false;
        if (seat >= seated.size()) return true;
        Player p = seated.get(seat);
        return p == null || p.m_20202_() != this;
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
