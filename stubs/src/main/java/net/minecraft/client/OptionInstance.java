// Stand-in for Minecraft 1.20.1's net.minecraft.client.OptionInstance (Minecraft can't be had here).
package net.minecraft.client;

import java.util.Objects;

/** One option's value. */
public class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T initial) {
        this.key = key;
        this.value = Objects.requireNonNull(initial);
    }

    public String getKey() {
        return this.key;
    }

    public T get() {
        return this.value;
    }

    public T m_231551_() {
        return get();
    }

    public void set(T value) {
        // Keeps any non-null value; the game validates it and notifies listeners.
        this.value = Objects.requireNonNull(value);
    }

    @Override
    public String toString() {
        return this.key + "=" + this.value;
    }
}
