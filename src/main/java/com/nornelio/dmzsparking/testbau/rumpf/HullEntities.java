/*
 * Creates and registers two entity types for the measuring hull when the mod bus delivers the
 * entity-type register event, keeping each in a static field that type() and podType() return.
 * Both use the same builder settings and differ only in their factory: the second builds a
 * TestHull with its pod flag set. Until that event has run both getters return null, so spawning
 * code such as the place command depends on registration having happened first.
 */
package com.nornelio.dmzsparking.testbau.rumpf;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Registry objects of the measuring hull: the plain hull and the pod variant.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HullEntities {

    public static final ResourceLocation ID =
            new ResourceLocation("dmzsparking", "test_hull");
    public static final ResourceLocation POD_ID =
            new ResourceLocation("dmzsparking", "test_hull_pod");

    /**
     * Written only inside onRegister; null before it runs.
     */
    private static EntityType<TestHull> type;
    private static EntityType<TestHull> podType;

    private HullEntities() {
    }

    public static EntityType<TestHull> type() {
        return type;
    }

    /**
     * The pod hull variant: a {@link TestHull} created with its pod flag set.
     */
    public static EntityType<TestHull> podType() {
        return podType;
    }

    @SubscribeEvent
    public static void onRegister(RegisterEvent event) {
        event.register(ForgeRegistries.Keys.ENTITY_TYPES, helper -> {
            type = EntityType.Builder.<TestHull>m_20704_(TestHull::new, MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(10)
                    .m_20717_(20)
                    .m_20712_("test_hull");
            helper.register(ID, type);
            // Unlike TestHull::new above, this factory passes true as the pod flag, so every
            // entity of this type is a pod.
            podType = EntityType.Builder.<TestHull>m_20704_(
                            (t, level) -> new TestHull(t, level, true), MobCategory.MISC)
                    .m_20699_(1.0F, 1.0F)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(10)
                    .m_20717_(20)
                    .m_20712_("test_hull_pod");
            helper.register(POD_ID, podType);
        });
    }
}
