// Stand-in for Minecraft 1.20.1's net.minecraft.resources.ResourceLocation (Minecraft can't be had here).
package net.minecraft.resources;

import net.minecraft.ResourceLocationException;

public class ResourceLocation implements Comparable<ResourceLocation> {
    /** Reads and writes an id as its "namespace:path" text. */
    public static final com.mojang.serialization.Codec<ResourceLocation> f_135803_ =
            com.mojang.serialization.Codec.STRING.comapFlatMap(ResourceLocation::read, ResourceLocation::toString);

    private static com.mojang.serialization.DataResult<ResourceLocation> read(String text) {
        ResourceLocation id = tryParse(text);
        // A malformed id fails with only the text in its message, unlike the game's codec, which
        // also appends the exception's message naming the bad character class.
        return id != null ? com.mojang.serialization.DataResult.success(id)
                : com.mojang.serialization.DataResult.error(() -> "Not a valid resource location: " + text);
    }
    private static final String DEFAULT_NAMESPACE = "minecraft";
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        if (!isValidNamespace(namespace)) {
            throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        }
        if (!isValidPath(path)) {
            throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
        }
        this.namespace = namespace;
        this.path = path;
    }

    public ResourceLocation(String id) {
        this(namespaceOf(id), pathOf(id));
    }

    private static String namespaceOf(String id) {
        int colon = id.indexOf(':');
        return colon > 0 ? id.substring(0, colon) : DEFAULT_NAMESPACE;
    }

    private static String pathOf(String id) {
        int colon = id.indexOf(':');
        return colon >= 0 ? id.substring(colon + 1) : id;
    }

    private static boolean isValidNamespace(String s) {
        if (s == null || s.isEmpty()) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    private static boolean isValidPath(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        }
        return true;
    }

    /** Parses "namespace:path" (default namespace minecraft); throws on a malformed id. */
    public static ResourceLocation parse(String id) {
        return new ResourceLocation(id);
    }

    /** Like parse, but null for a malformed id. */
    public static ResourceLocation tryParse(String id) {
        // A null id gives null in this stub, unlike the game's tryParse, which passes it on to the
        // constructor and so throws a NullPointerException.
        if (id == null) return null;
        try {
            return new ResourceLocation(id);
        } catch (ResourceLocationException bad) {
            return null;
        }
    }

    public static ResourceLocation m_135820_(String id) {
        return tryParse(id);
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    /** Like fromNamespaceAndPath, but null when either part is malformed. */
    public static ResourceLocation m_214293_(String namespace, String path) {
        if (!isValidNamespace(namespace) || !isValidPath(path)) return null;
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return new ResourceLocation(DEFAULT_NAMESPACE, path);
    }

    public String getNamespace() {
        return namespace;
    }

    public String m_135827_() {
        return getNamespace();
    }

    public String getPath() {
        return path;
    }

    public String m_135815_() {
        return getPath();
    }






    @Override
    public String toString() {
        return namespace + ":" + path;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResourceLocation other)) return false;
        return namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
