// Stand-in for Forge 47's net.minecraftforge.fml.common.Mod (Forge can't be had here).
package net.minecraftforge.fml.common;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.function.Supplier;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();

    /**
     * Classes carrying this annotation have their static @SubscribeEvent methods registered on the
     * named bus, for the listed physical sides only. See
     * {@link net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber} for the registration.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface EventBusSubscriber {
        Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

        String modid() default "";

        Bus bus() default Bus.FORGE;

        enum Bus {
            /** The game bus, MinecraftForge.EVENT_BUS. */
            FORGE(() -> MinecraftForge.EVENT_BUS),
            /** The mod's own bus, FMLJavaModLoadingContext.get().getModEventBus(). */
            MOD(() -> FMLJavaModLoadingContext.get().getModEventBus());

            private final Supplier<IEventBus> supplier;

            Bus(Supplier<IEventBus> supplier) {
                this.supplier = supplier;
            }

            public Supplier<IEventBus> bus() {
                return supplier;
            }
        }
    }
}
