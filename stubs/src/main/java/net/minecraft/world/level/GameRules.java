// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.GameRules (Minecraft can't be had here).
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** The game rules of a world: named boolean and integer values, each with a default. */
public class GameRules {
    /** A rule's name and how to make its default value. */
    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Supplier<T> factory;

        Key(String id, Supplier<T> factory) {
            this.id = id;
            this.factory = factory;
        }

        public String getId() { return id; }

        @Override
        public String toString() { return id; }
    }

    /** A rule value. */
    public abstract static class Value<T extends Value<T>> {
        public abstract String serialize();
        public abstract void deserialize(String s);
    }

    /** A true/false rule. */
    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(boolean value) { this.value = value; }

        public boolean get() { return value; }

        /**
         * The server argument is ignored here; Minecraft's setter also runs the rule's change
         * callback with it.
         */
        public void set(boolean v, net.minecraft.server.MinecraftServer server) { this.value = v; }

        @Override
        public String serialize() { return Boolean.toString(value); }

        @Override
        public void deserialize(String s) { value = Boolean.parseBoolean(s); }

        @Override
        public String toString() { return serialize(); }
    }

    /** A number rule. */
    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(int value) { this.value = value; }

        public int get() { return value; }

        public void set(int v, net.minecraft.server.MinecraftServer server) { this.value = v; }

        @Override
        public String serialize() { return Integer.toString(value); }

        @Override
        public void deserialize(String s) {
            try {
                // A string that is not a number leaves the value as it was in this stub; Minecraft
                // sets 0 instead.
                value = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                // keeps the old value
            }
        }

        @Override
        public String toString() { return serialize(); }
    }

    /**
     * No shared table is kept and duplicate ids pass here, where Minecraft rejects them.
     */
    private static <T extends Value<T>> Key<T> register(String id, Supplier<T> factory) {
        return new Key<>(id, factory);
    }

    public static final Key<BooleanValue> RULE_DOFIRETICK = register("doFireTick", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_MOBGRIEFING = register("mobGriefing", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_KEEPINVENTORY = register("keepInventory", () -> new BooleanValue(false));
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = register("doMobSpawning", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", () -> new BooleanValue(true));
    public static final Key<BooleanValue> f_46140_ = RULE_DAYLIGHT;
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = register("doWeatherCycle", () -> new BooleanValue(true));
    public static final Key<IntegerValue> RULE_RANDOMTICKING = register("randomTickSpeed", () -> new IntegerValue(3));
    public static final Key<IntegerValue> RULE_SPAWN_RADIUS = register("spawnRadius", () -> new IntegerValue(10));
    public static final Key<IntegerValue> f_46147_ = RULE_SPAWN_RADIUS;
    public static final Key<BooleanValue> RULE_SHOWDEATHMESSAGES = register("showDeathMessages", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_NATURAL_REGENERATION = register("naturalRegeneration", () -> new BooleanValue(true));
    public static final Key<BooleanValue> RULE_DO_IMMEDIATE_RESPAWN = register("doImmediateRespawn", () -> new BooleanValue(false));

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    public GameRules() {
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T getRule(Key<T> key) {
        // Each rule's value is made on first ask here; Minecraft's constructor makes every
        // registered rule up front.
        return (T) rules.computeIfAbsent(key, k -> key.factory.get());
    }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }
    public boolean m_46207_(Key<BooleanValue> key) { return getBoolean(key); }

    public int getInt(Key<IntegerValue> key) { return getRule(key).get(); }
    public int m_46215_(Key<IntegerValue> key) { return getInt(key); }
}
