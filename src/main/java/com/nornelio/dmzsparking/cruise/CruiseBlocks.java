/*
 * Registers the cruise entity types and the prize bowl's block entity type through two deferred
 * registers under the mod id. register(bus) must attach both registers to the mod event bus before
 * any RegistryObject here is read. The class also listens on the mod bus, so onAttributes can give
 * the game the guest's attribute set. Bowl looks up BOWL in its constructor, so bowls can only be
 * built after registration has run.
 */
package com.nornelio.dmzsparking.cruise;

import com.nornelio.dmzsparking.block.SparkingBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The Princess Bulma's registry: the seat and guest entities, the guest's
 * attributes, and the prize bowl's block entity.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking",
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class CruiseBlocks {
    private CruiseBlocks() {
    }

    /**
     * Entries are only queued here and are created when the register fires on the mod bus; the
     * suppliers below run at that time, not at class load.
     */
    static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES,
                    "dmzsparking");
    static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES,
                    "dmzsparking");

    public static final RegistryObject<EntityType<CruiseSeat>> SEAT =
            ENTITIES.register("cruise_seat",
                    () -> EntityType.Builder.<CruiseSeat>m_20704_(CruiseSeat::new,
                                    MobCategory.MISC)
                            .m_20699_(0.2f, 0.2f).m_20698_().m_20716_()
                            .m_20702_(10).m_20717_(20)
                            .m_20712_("cruise_seat"));

    @SubscribeEvent
    public static void onAttributes(EntityAttributeCreationEvent event) {
        // GUEST is declared below this method, but it is only read when this event fires, after
        // the registers have filled it.
        event.put(GUEST.get(), ShipGuest.createAttributes().m_22265_());
    }

    public static final RegistryObject<EntityType<ShipGuest>> GUEST =
            ENTITIES.register("ship_guest",
                    () -> EntityType.Builder.<ShipGuest>m_20704_(ShipGuest::new,
                                    MobCategory.MISC)
                            .m_20699_(0.8f, 2.0f).m_20698_().m_20716_()
                            .m_20712_("ship_guest"));

    /**
     * The prize bowl block is looked up inside the supplier, so that block must already be
     * registered when block entity types are created.
     */
    public static final RegistryObject<BlockEntityType<Bowl>> BOWL =
            BLOCK_ENTITIES.register("ship_prize_bowl",
                    () -> BlockEntityType.Builder.m_155273_(Bowl::new,
                            SparkingBlocks.SHIP_PRIZE_BOWL.get()).m_58966_(null));

    /**
     * Must be given the mod event bus; without this call the queued entries are never created.
     */
    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
        BLOCK_ENTITIES.register(bus);
    }

    /** The prize bowl's block entity; it registers no animation controllers. */
    public static final class Bowl extends BlockEntity implements GeoBlockEntity {
        /**
         * Each bowl keeps its own GeckoLib instance cache, which getAnimatableInstanceCache hands
         * back.
         */
        private final AnimatableInstanceCache cache =
                GeckoLibUtil.createInstanceCache(this);

        public Bowl(BlockPos pos, BlockState state) {
            super(BOWL.get(), pos, state);
        }

        @Override
        public void registerControllers(
                AnimatableManager.ControllerRegistrar controllers) {
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return cache;
        }
    }
}
