// Stand-in for the loading steps of Forge's mod loader (net.minecraftforge.fml.ModLoader), as a plain host API (Forge can't be had here).
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;

/**
 * What Forge does when it loads a Java mod, for a host to call: add the mod to the ModList, make
 * it the active mod, register its @Mod.EventBusSubscriber classes, construct the @Mod class and
 * read its COMMON (and on a client CLIENT) configs from FMLPaths.CONFIGDIR. Afterwards the host
 * fires GameData.postRegisterEvents() and posts the setup events with {@link #postEvent}.
 */
public final class ModLoader {
    private ModLoader() {
    }

    /**
     * Loads the mod class: its id comes from @Mod; {@code file} is its jar or folder (may be
     * null); {@code subscribers} are the candidate classes for @Mod.EventBusSubscriber (e.g. from
     * {@link AutomaticEventSubscriber#scan}).
     */
    public static FMLModContainer loadMod(Class<?> modClass, String version, Path file, Iterable<Class<?>> subscribers) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) throw new IllegalArgumentException(modClass + " is not annotated @Mod");
        ModContainer c = ModList.get().addMod(mod.value(), mod.value(), version, file);
        FMLModContainer container = (FMLModContainer) c;
        ModContainer before = ModLoadingContext.get().peekActiveContainer();
        ModLoadingContext.get().setActiveContainer(container);
        try {
            if (subscribers != null) AutomaticEventSubscriber.inject(container, subscribers, FMLEnvironment.dist);
            container.setMod(modClass.getDeclaredConstructor().newInstance());
            // As in Forge, the common (and on a client the client) configs are read right after
            // construction; configs registered later are read when they register.
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.COMMON);
            if (FMLEnvironment.dist == Dist.CLIENT) ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) throw r;
            if (cause instanceof Error err) throw err;
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + modClass, e);
        } finally {
            ModLoadingContext.get().setActiveContainer(before);
        }
        return container;
    }

    /**
     * Posts a lifecycle event on every mod's bus (with that mod active), then runs the work the
     * listeners handed to enqueueWork, in the order it was handed over.
     */
    public static void postEvent(Event event) {
        ModContainer before = ModLoadingContext.get().peekActiveContainer();
        try {
            for (var info : ModList.get().getMods()) {
                ModContainer c = ModList.get().getModContainerById(info.getModId()).orElseThrow();
                ModLoadingContext.get().setActiveContainer(c);
                c.getEventBus().post(event);
            }
        } finally {
            ModLoadingContext.get().setActiveContainer(before);
        }
        if (event instanceof ParallelDispatchEvent p) p.runEnqueuedWork();
    }

    public static Dist dist() {
        return FMLEnvironment.dist;
    }
}
