package com.nornelio.dmzsparking.afterlife;

import com.nornelio.dmzsparking.DMZSparking;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The Hell guards.
 *
 * <p>There are exactly two of them, Goz and Mez, the gatekeepers of Hell. They stand
 * at the doors of the administration and talk; they do not fight.
 *
 * <p>Two entity types, then, not one: they stand at different doors. Placing them
 * again reuses the guard of that kind already standing near the spot and removes
 * any others of that kind, so a site never gathers more of them.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class HellFigures {

    /**
     * Registered on the mod bus by register(bus); GOZ.get() and MEZ.get() only work after that
     * registration has run.
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "dmzsparking");

    /** Both are MISC figures: not animals, not monsters. */
    public static final RegistryObject<EntityType<HellGuard>> GOZ = ENTITIES.register(HellGuard.Kind.GOZ.key(), () ->
            EntityType.Builder.<HellGuard>m_20704_((type, level) -> new HellGuard(type, level, HellGuard.Kind.GOZ), MobCategory.MISC)
                    .m_20699_(HellRules.GUARD_WIDTH, HellRules.GUARD_HEIGHT)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(8)
                    .m_20712_(HellGuard.Kind.GOZ.key()));

    /**
     * Same as GOZ except for the kind passed to the factory and the registry key, so each door
     * gets its own type.
     */
    public static final RegistryObject<EntityType<HellGuard>> MEZ = ENTITIES.register(HellGuard.Kind.MEZ.key(), () ->
            EntityType.Builder.<HellGuard>m_20704_((type, level) -> new HellGuard(type, level, HellGuard.Kind.MEZ), MobCategory.MISC)
                    .m_20699_(HellRules.GUARD_WIDTH, HellRules.GUARD_HEIGHT)
                    .m_20698_()
                    .m_20719_()
                    .m_20702_(8)
                    .m_20712_(HellGuard.Kind.MEZ.key()));

    private HellFigures() {}

    public static void register(IEventBus bus) {
        ENTITIES.register(bus);
    }

    @SubscribeEvent
    public static void onAttributes(EntityAttributeCreationEvent event) {
        // Each type gets its own attribute set; a type without one here cannot be spawned as a
        // living entity.
        event.put(GOZ.get(), HellGuard.attributes().m_22265_());
        event.put(MEZ.get(), HellGuard.attributes().m_22265_());
    }

    /** How far around the spot an existing guard is reused. */
    static final double REUSE_REACH = 128;

    /**
     * The two guards, one at each door of the building's front.
     *
     * <p>Returns what could not be made or added, or null.
     */
    public static String placeGatekeepers(ServerLevel level, BlockPos goz, BlockPos mez, float yaw) {
        String first = one(level, GOZ.get(), goz, yaw);
        String second = one(level, MEZ.get(), mez, yaw);
        // Null only when both succeed; otherwise the one message, or both joined by "; ".
        return first == null ? second : second == null ? first : first + "; " + second;
    }

    /**
     * One of this figure at the spot: the one {@code HellRules.keepGuard} picks among
     * the living ones of this type within reach is moved there and the others are
     * removed; if none is kept, a new one is made.
     */
    private static String one(ServerLevel level, EntityType<HellGuard> type, BlockPos at, float yaw) {
        Vec3 spot = Vec3.m_82539_(at);
        var near = level.m_142425_(type,
                new AABB(at).m_82400_(REUSE_REACH), Entity::m_6084_);

        // One value per guard, in the order of near; a negative result means none is kept.
        int ours = HellRules.keepGuard(
                near.stream().mapToDouble(g -> g.m_20238_(spot)).toArray());
        // With no guard kept, every guard of this type in reach is removed.
        for (int i = 0; i < near.size(); i++) {
            if (i != ours) near.get(i).m_146870_();
        }

        HellGuard guard = ours >= 0 ? near.get(ours) : type.m_20615_(level);
        // The type's factory may give null; nothing is added then.
        if (guard == null) return type + " could not be made";
        guard.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, yaw, 0);
        guard.m_5616_(yaw);
        guard.m_5618_(yaw);

        // Logs only when an existing guard was reused or extras were removed.
        if (ours >= 0 || near.size() > 1) {
            DMZSparking.LOGGER.info("[Hell] {}: {} of ours within {} - one moved to {}, {} removed.",
                    guard.kind().name, near.size(), (int) REUSE_REACH, at.m_123344_(),
                    Math.max(0, near.size() - 1));
        }
        // Only a newly made guard is added to the level, because a reused one is already in it.
        // Null means success.
        return ours < 0 && !level.m_7967_(guard) ? guard.kind().name + " could not be added" : null;
    }
}
