/*
 * Holds the hell's worldgen features in a deferred register under the dmzsparking namespace;
 * register hands that register to the mod event bus, which creates the features.
 */
package com.nornelio.dmzsparking.afterlife;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** Registriert die Worldgen-Features der Hölle. */
public final class HellWorldgen {
    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.f_256833_, "dmzsparking");

    /**
     * Until the bus has run registration this object holds no feature, so get() must not be called
     * earlier.
     */
    public static final RegistryObject<HellAdministrationFeature> ADMINISTRATION =
            FEATURES.register("hoelle_verwaltung", HellAdministrationFeature::new);

    private HellWorldgen() {
    }

    public static void register(IEventBus bus) {
        FEATURES.register(bus);
    }
}
