// Stand-in for Forge's net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber (Forge can't be had here).
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * Registers the classes annotated @Mod.EventBusSubscriber on the bus the annotation names (FORGE
 * = MinecraftForge.EVENT_BUS, MOD = the mod's bus), when the run's Dist is among its sides, and
 * when its modid (if given) is the mod's. Forge does this while loading a mod; here the host
 * calls {@link #inject} (directly, or through {@link ModLoader#loadMod}).
 */
public final class AutomaticEventSubscriber {
    private AutomaticEventSubscriber() {
    }

    /** Registers the subscriber classes among the given ones; returns the classes registered. */
    public static List<Class<?>> inject(ModContainer container, Iterable<Class<?>> classes, Dist dist) {
        List<Class<?>> done = new ArrayList<>();
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null) continue;
            String modId = sub.modid();
            if (!modId.isEmpty() && !modId.equals(container.getModId())) continue;
            if (!Arrays.asList(sub.value()).contains(dist)) continue;
            IEventBus bus = sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? container.getEventBus() : MinecraftForge.EVENT_BUS;
            bus.register(c);
            done.add(c);
        }
        return done;
    }

    public static List<Class<?>> inject(ModContainer container, Iterable<Class<?>> classes) {
        return inject(container, classes, FMLEnvironment.dist);
    }

    /**
     * Finds the classes under a class folder (or below a package path inside it) that carry
     * @Mod.EventBusSubscriber. Classes are loaded without being initialised; classes that cannot
     * be loaded are skipped.
     */
    public static List<Class<?>> scan(Path classRoot, ClassLoader loader) {
        List<Class<?>> out = new ArrayList<>();
        String marker = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
        try (Stream<Path> walk = Files.walk(classRoot)) {
            for (Path p : (Iterable<Path>) walk.filter(f -> f.toString().endsWith(".class"))::iterator) {
                byte[] bytes = Files.readAllBytes(p);
                if (!new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1).contains(marker)) continue;
                String rel = classRoot.relativize(p).toString().replace('\\', '/');
                String name = rel.substring(0, rel.length() - ".class".length()).replace('/', '.');
                try {
                    Class<?> c = Class.forName(name, false, loader);
                    if (c.isAnnotationPresent(Mod.EventBusSubscriber.class)) out.add(c);
                } catch (Throwable unloadable) {
                    // skipped: the class cannot be loaded in this run
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }
}
