/*
 * Registers our own teachers as entity types built on MastersEntity and attaches the base master
 * attributes to each one. Every static field created by register() both queues a type on REGISTER
 * and records it in ALL. Those fields sit below REGISTER and ALL because static initialisers run
 * in text order; placed above them, register() would find both still null. When the mod bus fires
 * the attribute event, setValues walks ALL and logs the result.
 */
package com.nornelio.dmzsparking.entity;

import com.dragonminez.common.init.entities.MastersEntity;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Our own masters, registered as entity types built on DragonMineZ's MastersEntity.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SparkingMasters {

    public static final DeferredRegister<EntityType<?>> REGISTER =
            DeferredRegister.create(Registries.f_256939_, "dmzsparking");

    // Registry name -> entity type, in registration order
    private static final Map<String, RegistryObject<EntityType<? extends MastersEntity>>> ALL =
            new LinkedHashMap<>();

    private SparkingMasters() {}

    private static RegistryObject<EntityType<? extends MastersEntity>> register(
            String name, EntityType.EntityFactory<MastersEntity> factory, float width, float height) {
        // The builder runs inside a supplier, so the type is built only when the registry fires;
        // until then kindOf.get() cannot be used.
        RegistryObject<EntityType<? extends MastersEntity>> kindOf = REGISTER.register(name,
                () -> EntityType.Builder.m_20704_(factory, MobCategory.MISC)
                        .m_20699_(width, height)
                        .m_20712_(ResourceLocation.fromNamespaceAndPath("dmzsparking", name).toString()));
        // Recording under the bare name, without the namespace, is what lets RetiredTien look up
        // "master_tien".
        ALL.put(name, kindOf);
        return kindOf;
    }

    /** Every master registered here, by registry name. */
    public static Map<String, RegistryObject<EntityType<? extends MastersEntity>>> everything() {
        // Returns the live map, not a copy, so callers must only read it.
        return ALL;
    }

    @SubscribeEvent
    public static void setValues(EntityAttributeCreationEvent event) {
        // get() is safe here because attribute creation comes after entity registration.
        ALL.values().forEach(kindOf ->
                event.put(kindOf.get(), MastersEntity.createAttributes().m_22265_()));
        // With the fields below, this logs four teachers in the order master_buu, master_tien,
        // master_broly, master_zamasu.
        DMZSparking.LOGGER.info("[Masters] {} own teachers registered: {}",
                ALL.size(), String.join(", ", ALL.keySet()));
    }

    /**
     * The four subclasses differ only in the masterName they set after the superclass constructor
     * has run.
     */
    public static class Tien extends MastersEntity {
        public Tien(EntityType<? extends PathfinderMob> type, Level level) {
            super(type, level);
            m_21530_();
            masterName = "tien";
        }
    }

    public static class Broly extends MastersEntity {
        public Broly(EntityType<? extends PathfinderMob> type, Level level) {
            super(type, level);
            m_21530_();
            masterName = "broly";
        }
    }

    public static class Zamasu extends MastersEntity {
        public Zamasu(EntityType<? extends PathfinderMob> type, Level level) {
            super(type, level);
            m_21530_();
            masterName = "zamasu";
        }
    }

    public static class Buu extends MastersEntity {
        public Buu(EntityType<? extends PathfinderMob> type, Level level) {
            super(type, level);
            m_21530_();
            masterName = "buu";
        }
    }

    /**
     * The two floats go to register() as width and height; the declaration order of these fields
     * sets the order of ALL.
     */
    public static final RegistryObject<EntityType<? extends MastersEntity>> BUU =
            register("master_buu", Buu::new, 1.0F, 2.3F);

    public static final RegistryObject<EntityType<? extends MastersEntity>> TIEN =
            register("master_tien", Tien::new, 0.7F, 2.0F);

    public static final RegistryObject<EntityType<? extends MastersEntity>> BROLY =
            register("master_broly", Broly::new, 0.8F, 2.2F);

    public static final RegistryObject<EntityType<? extends MastersEntity>> ZAMASU =
            register("master_zamasu", Zamasu::new, 0.6F, 2.2F);
}
