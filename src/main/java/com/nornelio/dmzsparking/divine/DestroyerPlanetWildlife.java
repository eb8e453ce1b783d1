/*
 * Reshapes passive wildlife in the dmzsparking:beerus_planet dimension. Every entity joining a
 * level passes through onJoin, but only newly created sheep there are changed: one in fifteen is
 * cancelled and replaced by a SNOW fox at the same spot, and the rest are dyed CYAN or LIGHT_BLUE
 * with equal odds. Fox type and dye are both set by reflection, passing an enum constant looked up
 * by name. Failures inside the rules are caught and logged at debug level rather than thrown.
 */
package com.nornelio.dmzsparking.divine;

import com.nornelio.dmzsparking.DMZSparking;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The animals of the destroyer planet: sheep joining the dimension are
 * sometimes replaced by snow foxes, the rest are dyed cyan or light blue.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class DestroyerPlanetWildlife {

    /**
     * Compared as a string against the dimension key's String.valueOf form.
     */
    private static final String BEERUS_PLANET = "dmzsparking" + ":" + "beerus_planet";

    private DestroyerPlanetWildlife() {
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Returns before any rule runs when f_46443_ is true.
        if (event.getLevel().f_46443_) return;
        applyBeerusPlanetPassiveRules(event);
    }

    private static void applyBeerusPlanetPassiveRules(EntityJoinLevelEvent event) {
        try {
            Level world = event.getLevel();
            String space = String.valueOf(world.m_46472_().m_135782_());
            if (!BEERUS_PLANET.equals(space)) return;

            Entity entity = event.getEntity();
            ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
            if (key == null) return;

            if (!"minecraft:sheep".equals(key.toString())) return;
            // Sheep reloaded from saved chunks are skipped, so their colour or species is not
            // re-rolled on every load.
            if (event.loadedFromDisk()) return;

            // nextInt(15) yields 0 to 14, and only 0 spawns a fox, a 1-in-15 chance.
            if (ThreadLocalRandom.current().nextInt(15) == 0) {
                EntityType<?> foxType = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("minecraft", "fox"));
                if (foxType == null) return;

                Entity fox = foxType.m_20615_(world);
                if (fox == null) return;

                // The fox is moved to the sheep's coordinates before it is added.
                fox.m_6034_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_());
                makeSnowFox(fox);

                // a snow fox joins instead of the sheep
                event.setCanceled(true);
                // The fox's own join event returns at the sheep check, so it is not processed
                // again.
                world.m_7967_(fox);
                return;
            }

            String dyeName = ThreadLocalRandom.current().nextBoolean() ? "CYAN" : "LIGHT_BLUE";
            setSheepColour(entity, dyeName);
        } catch (Throwable t) {
            DMZSparking.LOGGER.debug("[DestroyerPlanetWildlife] recovering from {}", t.toString());
        }
    }

    private static void setSheepColour(Entity entity, String dyeName) {
        try {
            Class<?> dyeClass = Class.forName("net.minecraft.world.item.DyeColor");
            // An unknown constant name throws IllegalArgumentException, which is caught below and
            // leaves the sheep undyed.
            Object dye = Enum.valueOf((Class<Enum>) dyeClass, dyeName);
            invokeSingleArg(entity, dyeClass, dye);
        } catch (Throwable t) {
            DMZSparking.LOGGER.debug("[DestroyerPlanetWildlife] recovering from {}", t.toString());
        }
    }

    private static void makeSnowFox(Entity entity) {
        // the fox type setter is found by its parameter type, not by name
        try {
            Class<?> typeClass = Class.forName("net.minecraft.world.entity.animal.Fox$Type");
            Object snow = Enum.valueOf((Class<Enum>) typeClass, "SNOW");
            invokeSingleArg(entity, typeClass, snow);
        } catch (Throwable t) {
            DMZSparking.LOGGER.debug("[DestroyerPlanetWildlife] recovering from {}", t.toString());
        }
    }

    /** Calls the first public method of the target taking exactly one argument of the given type. */
    private static void invokeSingleArg(Object target, Class<?> argType, Object arg) throws Exception {
        // Class.getMethods gives no fixed order, so when several methods match, which one runs is
        // not fixed. If none matches, the method returns without calling anything.
        for (Method m : target.getClass().getMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (p.length != 1) continue;
            if (p[0] != argType) continue;
            m.invoke(target, arg);
            return;
        }
    }
}
