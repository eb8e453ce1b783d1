// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceManager (Minecraft can't be had here).
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

/** The files of all packs together. */
public interface ResourceManager extends ResourceProvider {
    default Resource m_215593_(ResourceLocation location) throws FileNotFoundException {
        return m_213713_(location).orElseThrow(() -> new FileNotFoundException(location.toString()));
    }

    /** Opens the file (FileNotFoundException when no pack has it). */
    default java.io.InputStream m_215595_(ResourceLocation location) throws java.io.IOException {
        return m_215593_(location).m_215507_();
    }

    /** Opens the file as UTF-8 text. */
    default java.io.BufferedReader m_215597_(ResourceLocation location) throws java.io.IOException {
        return new java.io.BufferedReader(new java.io.InputStreamReader(m_215595_(location),
                java.nio.charset.StandardCharsets.UTF_8));
    }

    /** Every file under the folder (in every namespace) whose id passes the test. */
    Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> test);

    /** The files on the class path: <assets|data>/<namespace>/<path>. */
    static ResourceManager classpath(PackType type) {
        return new Classpath(type);
    }

    /** The packs given (the first on top) over the resources below them. */
    static ResourceManager withPacks(List<net.minecraft.server.packs.PackResources> packs, PackType type, ResourceManager below) {
        return new ResourceManager() {
            @Override
            public Optional<Resource> m_213713_(ResourceLocation location) {
                for (net.minecraft.server.packs.PackResources pack : packs) {
                    var file = pack.m_214146_(type, location);
                    if (file != null) return Optional.of(new Resource(pack.m_5542_(), file::get));
                }
                return below.m_213713_(location);
            }

            @Override
            public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> test) {
                // Listing here ignores the given packs and lists only the resources below them,
                // unlike the game's resource manager, which lists the matching files from every
                // pack.
                return below.m_214159_(folder, test);
            }
        };
    }

    /** Reads the packs on the class path. */
    final class Classpath implements ResourceManager {
        private final PackType type;

        public Classpath(PackType type) {
            this.type = type;
        }

        private static ClassLoader loader() {
            ClassLoader l = Thread.currentThread().getContextClassLoader();
            return l != null ? l : ResourceManager.class.getClassLoader();
        }

        /** The file of the last pack on the class path holding it: a mod's data overrides what it builds on. */
        @Override
        public Optional<Resource> m_213713_(ResourceLocation location) {
            String path = type.m_10305_() + "/" + location.m_135827_() + "/" + location.m_135815_();
            URL url = null;
            try {
                for (Enumeration<URL> all = loader().getResources(path); all.hasMoreElements(); ) url = all.nextElement();
            } catch (IOException e) {
                url = loader().getResource(path);
            }
            if (url == null) return Optional.empty();
            URL found = url;
            return Optional.of(new Resource("classpath", found::openStream));
        }

        @Override
        public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> test) {
            Map<ResourceLocation, Resource> out = new TreeMap<>();
            try {
                Enumeration<URL> roots = loader().getResources(type.m_10305_());
                while (roots.hasMoreElements()) {
                    URL root = roots.nextElement();
                    URLConnection c = root.openConnection();
                    if (c instanceof JarURLConnection jar) {
                        try (JarFile file = jar.getJarFile()) {
                            String prefix = type.m_10305_() + "/";
                            for (Enumeration<JarEntry> e = file.entries(); e.hasMoreElements(); ) {
                                String name = e.nextElement().getName();
                                if (!name.startsWith(prefix) || name.endsWith("/")) continue;
                                add(out, name.substring(prefix.length()), folder, test);
                            }
                        }
                    } else if ("file".equals(root.getProtocol())) {
                        Path base = Paths.get(root.toURI());
                        try (Stream<Path> files = Files.walk(base)) {
                            files.filter(Files::isRegularFile).forEach(p ->
                                    add(out, base.relativize(p).toString().replace(File.separatorChar, '/'), folder, test));
                        }
                    }
                }
            } catch (IOException | java.net.URISyntaxException e) {
                System.err.println("[resources] could not list " + folder + ": " + e);
            }
            return out;
        }

        private void add(Map<ResourceLocation, Resource> out, String relative, String folder,
                         Predicate<ResourceLocation> test) {
            int slash = relative.indexOf('/');
            if (slash <= 0) return;
            String namespace = relative.substring(0, slash);
            String path = relative.substring(slash + 1);
            if (!path.startsWith(folder + "/")) return;
            ResourceLocation id = ResourceLocation.m_214293_(namespace, path);
            if (id == null || !test.test(id)) return;
            m_213713_(id).ifPresent(r -> out.putIfAbsent(id, r));
        }
    }
}
