// Stand-in for Forge's net.minecraftforge.common.ForgeConfigSpec (Forge can't be had here).
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A config layout: named values with defaults, comments and validators. Values give their default
 * until a file is tied to the spec (see {@link #setConfig}) or set() changes them.
 */
public class ForgeConfigSpec {
    private final UnmodifiableConfig spec;
    private final UnmodifiableConfig values;
    private final List<ConfigValue<?>> all;
    private final Map<List<String>, String> sectionComments;
    /** Values set while no file is tied, and the live file config once one is. */
    private CommentedConfig live = CommentedConfig.inMemory();
    private CommentedFileConfig file;
    private boolean loaded;

    private ForgeConfigSpec(UnmodifiableConfig spec, UnmodifiableConfig values, List<ConfigValue<?>> all,
                            Map<List<String>, String> sectionComments) {
        this.sectionComments = sectionComments;
        this.spec = spec;
        this.values = values;
        this.all = all;
    }

    /** Path → ValueSpec. */
    public UnmodifiableConfig getSpec() {
        return spec;
    }

    /** Path → ConfigValue. */
    public UnmodifiableConfig getValues() {
        return values;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Ties the spec to a config (normally a TOML file): missing or invalid entries are put back to
     * their defaults, comments are written, and the values read from then on come from it.
     */
    public synchronized void setConfig(CommentedConfig config) {
        // Values set through ConfigValue.set() before any config was tied are copied into the new
        // one where it lacks them; Forge has no such step, since its set() throws until a config
        // is tied. A null config throws a NullPointerException once the spec defines any value,
        // whereas Forge accepts null and unties the spec.
        CommentedConfig before = live;
        boolean changed = false;
        // Values set before a file was tied stay only when the file has no own value.
        if (before != null && before != config) {
            for (ConfigValue<?> v : all) {
                Object early = before.get(v.path);
                if (early != null && !config.contains(v.path)) {
                    config.set(v.path, early);
                    changed = true;
                }
            }
        }
        this.live = config;
        this.file = config instanceof CommentedFileConfig f ? f : null;
        this.loaded = true;
        changed |= correct(config);
        if (changed && file != null) file.save();
    }

    /** Puts missing or invalid values back to their default and writes the comments; true if something changed. */
    public boolean correct(CommentedConfig config) {
        boolean changed = false;
        for (Map.Entry<List<String>, String> section : sectionComments.entrySet()) {
            if (config.get(section.getKey()) instanceof UnmodifiableConfig
                    && !section.getValue().equals(config.getComment(section.getKey()))) {
                config.setComment(section.getKey(), section.getValue());
                changed = true;
            }
        }
        for (ConfigValue<?> v : all) {
            ValueSpec vs = v.valueSpec;
            Object raw = config.get(v.path);
            // An invalid value goes back to its default; Forge instead clamps an out-of-range
            // number to the nearer bound, so 12 in a 0 to 10 range becomes 10.
            if (raw == null || !vs.test(raw)) {
                config.set(v.path, toStored(vs.getDefault()));
                changed = true;
            }
            String comment = vs.getComment();
            if (comment != null && !comment.isEmpty() && !comment.equals(config.getComment(v.path))) {
                config.setComment(v.path, comment);
                changed = true;
            }
        }
        return changed;
    }

    public boolean isCorrect(UnmodifiableConfig config) {
        for (ConfigValue<?> v : all) {
            Object raw = config.get(v.path);
            if (raw == null || !v.valueSpec.test(raw)) return false;
        }
        return true;
    }

    /** Writes the tied file; throws IllegalStateException when none is tied yet. */
    public synchronized void save() {
        if (file == null) throw new IllegalStateException("Cannot save config value without assigned Config object present");
        file.save();
    }

    /** Unties the spec from its config; values give their defaults again. */
    public synchronized void unload() {
        live = CommentedConfig.inMemory();
        file = null;
        loaded = false;
    }

    CommentedConfig live() {
        return live;
    }

    static Object toStored(Object value) {
        return value instanceof Enum<?> e ? e.name() : value;
    }

    private static List<String> split(String path) {
        return Arrays.asList(path.split("\\."));
    }

    /** Builds a spec; push/pop move into and out of sections. */
    public static class Builder {
        private final CommentedConfig spec = CommentedConfig.inMemory();
        private final Config values = Config.inMemory();
        private final List<ConfigValue<?>> all = new ArrayList<>();
        private final List<String> current = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;
        private String translation;
        private boolean worldRestart;

        public Builder() {
        }

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder comment(String... comment) {
            this.comment = String.join("\n", comment);
            return this;
        }

        public Builder translation(String key) {
            this.translation = key;
            return this;
        }

        public Builder worldRestart() {
            this.worldRestart = true;
            return this;
        }

        public Builder push(String path) {
            return push(split(path));
        }

        public Builder push(List<String> path) {
            current.addAll(path);
            if (comment != null) {
                sectionComments.put(new ArrayList<>(current), comment);
                comment = null;
            }
            translation = null;
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > current.size()) throw new IllegalArgumentException("Attempted to pop " + count + " levels, only " + current.size() + " deep");
            for (int i = 0; i < count; i++) current.remove(current.size() - 1);
            return this;
        }

        private List<String> full(List<String> path) {
            List<String> out = new ArrayList<>(current);
            out.addAll(path);
            return out;
        }

        private <T, V extends ConfigValue<T>> V add(List<String> path, Supplier<T> def, Predicate<Object> validator,
                                                     Class<?> clazz, Range<?> range, V value) {
            List<String> full = full(path);
            ValueSpec vs = new ValueSpec(def, validator, comment, translation, worldRestart, clazz, range);
            comment = null;
            translation = null;
            worldRestart = false;
            spec.set(full, vs);
            values.set(full, value);
            value.path = full;
            value.valueSpec = vs;
            all.add(value);
            return value;
        }

        // ---- plain values

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(split(path), defaultValue);
        }

        public <T> ConfigValue<T> define(List<String> path, T defaultValue) {
            Objects.requireNonNull(defaultValue, "Default value can not be null");
            Class<?> clazz = defaultValue.getClass();
            return define(path, () -> defaultValue, o -> o != null && clazz.isAssignableFrom(o.getClass()));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return define(split(path), () -> defaultValue, validator);
        }

        public <T> ConfigValue<T> define(List<String> path, T defaultValue, Predicate<Object> validator) {
            return define(path, () -> defaultValue, validator);
        }

        public <T> ConfigValue<T> define(String path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            return define(split(path), defaultSupplier, validator);
        }

        public <T> ConfigValue<T> define(List<String> path, Supplier<T> defaultSupplier, Predicate<Object> validator) {
            return add(path, defaultSupplier, validator, Object.class, null, new ConfigValue<>());
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return define(split(path), defaultValue);
        }

        public BooleanValue define(List<String> path, boolean defaultValue) {
            return add(path, () -> defaultValue, o -> o instanceof Boolean
                    || (o instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))),
                    Boolean.class, null, new BooleanValue());
        }

        // ---- ranges

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return defineInRange(split(path), defaultValue, min, max);
        }

        public IntValue defineInRange(List<String> path, int defaultValue, int min, int max) {
            Range<Integer> range = new Range<>(Integer.class, min, max);
            return add(path, () -> defaultValue, range::test, Integer.class, range, new IntValue());
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return defineInRange(split(path), defaultValue, min, max);
        }

        public LongValue defineInRange(List<String> path, long defaultValue, long min, long max) {
            Range<Long> range = new Range<>(Long.class, min, max);
            return add(path, () -> defaultValue, range::test, Long.class, range, new LongValue());
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return defineInRange(split(path), defaultValue, min, max);
        }

        public DoubleValue defineInRange(List<String> path, double defaultValue, double min, double max) {
            Range<Double> range = new Range<>(Double.class, min, max);
            return add(path, () -> defaultValue, range::test, Double.class, range, new DoubleValue());
        }

        // ---- lists and choices

        public <T> ConfigValue<T> defineInList(String path, T defaultValue, Collection<? extends T> acceptable) {
            return defineInList(split(path), defaultValue, acceptable);
        }

        public <T> ConfigValue<T> defineInList(List<String> path, T defaultValue, Collection<? extends T> acceptable) {
            List<T> allowed = new ArrayList<>(acceptable);
            return define(path, () -> defaultValue, allowed::contains);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineList(split(path), () -> defaultValue, elementValidator);
        }

        public <T> ConfigValue<List<? extends T>> defineList(String path, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return defineList(split(path), defaultSupplier, elementValidator);
        }

        public <T> ConfigValue<List<? extends T>> defineList(List<String> path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineList(path, () -> defaultValue, elementValidator);
        }

        public <T> ConfigValue<List<? extends T>> defineList(List<String> path, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            // An empty list fails here, whereas Forge's test accepts it. A list with one bad
            // element is replaced whole by the default, where Forge's correction drops only the
            // bad elements.
            return add(path, defaultSupplier, o -> o instanceof List<?> l && !l.isEmpty() && l.stream().allMatch(elementValidator),
                    List.class, null, new ConfigValue<>());
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineListAllowEmpty(split(path), () -> defaultValue, elementValidator);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return defineListAllowEmpty(split(path), defaultSupplier, elementValidator);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path, List<? extends T> defaultValue, Predicate<Object> elementValidator) {
            return defineListAllowEmpty(path, () -> defaultValue, elementValidator);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(List<String> path, Supplier<List<? extends T>> defaultSupplier, Predicate<Object> elementValidator) {
            return add(path, defaultSupplier, o -> o instanceof List<?> l && l.stream().allMatch(elementValidator),
                    List.class, null, new ConfigValue<>());
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return defineEnum(split(path), defaultValue);
        }

        @SafeVarargs
        public final <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue, V... acceptable) {
            return defineEnum(split(path), defaultValue, acceptable);
        }

        @SafeVarargs
        public final <V extends Enum<V>> EnumValue<V> defineEnum(List<String> path, V defaultValue, V... acceptable) {
            Class<V> clazz = defaultValue.getDeclaringClass();
            List<V> allowed = acceptable.length == 0 ? Arrays.asList(clazz.getEnumConstants()) : Arrays.asList(acceptable);
            EnumValue<V> value = new EnumValue<>(clazz);
            return add(path, () -> defaultValue, o -> {
                V v = EnumValue.convert(clazz, o);
                return v != null && allowed.contains(v);
            }, clazz, null, value);
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec built = new ForgeConfigSpec(spec, values, Collections.unmodifiableList(new ArrayList<>(all)),
                    new LinkedHashMap<>(sectionComments));
            for (ConfigValue<?> v : all) v.owner = built;
            return built;
        }
    }

    /** Inclusive bounds of a number value. */
    public static class Range<V extends Comparable<? super V>> implements Predicate<Object> {
        private final Class<? extends V> clazz;
        private final V min;
        private final V max;

        Range(Class<V> clazz, V min, V max) {
            this.clazz = clazz;
            this.min = min;
            this.max = max;
        }

        public Class<? extends V> getClazz() {
            return clazz;
        }

        public V getMin() {
            return min;
        }

        public V getMax() {
            return max;
        }

        @Override
        public boolean test(Object o) {
            // Accepts any Number, compared as long for int and long ranges and as double
            // otherwise, so a Double of 3.0 passes an int range while 3.5 fails. Forge takes only
            // an instance of the range's own class.
            if (!(o instanceof Number n)) return false;
            if (clazz == Integer.class || clazz == Long.class) {
                if (n instanceof Double || n instanceof Float) {
                    double d = n.doubleValue();
                    if (d != Math.rint(d)) return false;
                }
                long l = n.longValue();
                return l >= ((Number) min).longValue() && l <= ((Number) max).longValue();
            }
            double d = n.doubleValue();
            return d >= ((Number) min).doubleValue() && d <= ((Number) max).doubleValue();
        }

        @Override
        public String toString() {
            // Always shows both bounds. Forge shows '> min' for an int range ending at
            // Integer.MAX_VALUE and '< max' for one starting at Integer.MIN_VALUE, and it adds the
            // 'Range: ' prefix in the comment instead.
            return "Range: " + min + " ~ " + max;
        }
    }

    /** What is known about one value: default, validator, comment. */
    public static class ValueSpec {
        private final Supplier<?> supplier;
        private final Predicate<Object> validator;
        private final String comment;
        private final String translation;
        private final boolean worldRestart;
        private final Class<?> clazz;
        private final Range<?> range;

        ValueSpec(Supplier<?> supplier, Predicate<Object> validator, String comment, String translation,
                  boolean worldRestart, Class<?> clazz, Range<?> range) {
            this.supplier = supplier;
            this.validator = validator;
            this.comment = range == null ? comment : (comment == null ? "" : comment + "\n") + range;
            this.translation = translation;
            this.worldRestart = worldRestart;
            this.clazz = clazz;
            this.range = range;
        }

        public String getComment() {
            return comment;
        }

        public String getTranslationKey() {
            return translation;
        }

        public boolean needsWorldRestart() {
            return worldRestart;
        }

        public Class<?> getClazz() {
            return clazz;
        }

        @SuppressWarnings("unchecked")
        public <V extends Comparable<? super V>> Range<V> getRange() {
            return (Range<V>) range;
        }

        public boolean test(Object value) {
            return validator == null || validator.test(value);
        }

        public Object correct(Object value) {
            return test(value) ? value : getDefault();
        }

        public Object getDefault() {
            return supplier.get();
        }
    }

    /** One value of a spec; get() reads the tied config or the default. */
    public static class ConfigValue<T> implements Supplier<T> {
        ForgeConfigSpec owner;
        List<String> path;
        ValueSpec valueSpec;

        ConfigValue() {
        }

        public List<String> getPath() {
            return new ArrayList<>(path);
        }

        @Override
        public T get() {
            // Reads the live config on every call and gives the default for a missing or invalid
            // entry. Forge caches the value, returns a stored entry without checking it again, and
            // throws before the spec is built, where this returns the default.
            ForgeConfigSpec spec = owner;
            Object raw = spec == null ? null : spec.live().get(path);
            if (raw == null || !valueSpec.test(raw)) return getDefault();
            return convert(raw);
        }

        @SuppressWarnings("unchecked")
        protected T convert(Object raw) {
            return (T) raw;
        }

        @SuppressWarnings("unchecked")
        public T getDefault() {
            return (T) valueSpec.getDefault();
        }

        /**
         * Before a config is tied, this writes into the in-memory config that setConfig later
         * carries over; Forge throws an IllegalStateException instead.
         */
        public void set(T value) {
            if (owner == null) throw new IllegalStateException("Cannot set config value before spec is built");
            owner.live().set(path, toStored(value));
        }

        /** Writes the spec's file. */
        public void save() {
            if (owner == null) throw new IllegalStateException("Cannot save config value before spec is built");
            owner.save();
        }

        /**
         * Empty because get() keeps no cache; Forge's version clears the cached value so that the
         * next get() reads the config again.
         */
        public void clearCache() {
        }

        /**
         * Throws, whereas Forge returns the builder that defined the value.
         */
        public ForgeConfigSpec.Builder next() {
            throw new UnsupportedOperationException("next() is only meaningful while building");
        }

        @Override
        public String toString() {
            return String.join(".", path) + "=" + get();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> implements java.util.function.BooleanSupplier {
        BooleanValue() {
        }

        @Override
        protected Boolean convert(Object raw) {
            return raw instanceof Boolean b ? b : Boolean.parseBoolean(String.valueOf(raw));
        }

        @Override
        public boolean getAsBoolean() {
            return get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue() {
        }

        @Override
        protected Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue() {
        }

        @Override
        protected Long convert(Object raw) {
            return ((Number) raw).longValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue() {
        }

        @Override
        protected Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> clazz;

        EnumValue(Class<T> clazz) {
            this.clazz = clazz;
        }

        @Override
        protected T convert(Object raw) {
            return convert(clazz, raw);
        }

        static <V extends Enum<V>> V convert(Class<V> clazz, Object raw) {
            if (clazz.isInstance(raw)) return clazz.cast(raw);
            if (raw instanceof String s) {
                for (V v : clazz.getEnumConstants()) {
                    if (v.name().equalsIgnoreCase(s)) return v;
                }
            }
            // A Number is taken as an ordinal, so 1 gives the second constant and 7 in a
            // three-constant enum gives null; Forge's default lookup goes by name only.
            if (raw instanceof Number n) {
                V[] all = clazz.getEnumConstants();
                int i = n.intValue();
                if (i >= 0 && i < all.length) return all[i];
            }
            return null;
        }
    }
}
