// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus (Forge can't be had here).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** A bus: listeners are registered, events posted to them by priority. */
public interface IEventBus {
    /** Registers the @SubscribeEvent methods of a class (static ones) or an object (instance ones). */
    void register(Object target);

    void unregister(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer);

    /** Posts the event; returns true when it ended up cancelled. */
    boolean post(Event event);
}
