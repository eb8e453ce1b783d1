// Stand-in for Forge's event bus implementation net.minecraftforge.eventbus.EventBus (Forge can't be had here).
package net.minecraftforge.eventbus;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * A plain synchronous event bus. Listeners come from @SubscribeEvent methods (register) or from
 * consumers (addListener); post() calls those whose event type fits, HIGHEST priority first, and
 * skips the rest of a cancelled event unless a listener asked to receive cancelled events.
 */
public class EventBus implements IEventBus {
    private final String name;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private long order;

    public EventBus() {
        this("bus");
    }

    public EventBus(String name) {
        this.name = name;
    }

    private static final class Listener {
        final Object owner;
        final EventPriority priority;
        final boolean receiveCanceled;
        /** Null for a consumer whose event type could not be given; it is then found by trying. */
        final Class<?> type;
        final Method method;
        final Object instance;
        final Consumer<Event> consumer;
        final long order;
        final Map<Class<?>, Boolean> fits = new ConcurrentHashMap<>();

        Listener(Object owner, EventPriority priority, boolean receiveCanceled, Class<?> type, Method method,
                 Object instance, Consumer<Event> consumer, long order) {
            this.owner = owner;
            this.priority = priority;
            this.receiveCanceled = receiveCanceled;
            this.type = type;
            this.method = method;
            this.instance = instance;
            this.consumer = consumer;
            this.order = order;
        }
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        int found = 0;
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
                if (sub == null) continue;
                if (Modifier.isStatic(m.getModifiers()) != statics) continue;
                Class<?>[] params = m.getParameterTypes();
                if (params.length != 1 || !Event.class.isAssignableFrom(params[0])) {
                    throw new IllegalArgumentException("Method " + m + " has @SubscribeEvent but does not take exactly one Event");
                }
                m.setAccessible(true);
                add(new Listener(target, sub.priority(), sub.receiveCanceled(), params[0], m,
                        statics ? null : target, null, next()));
                found++;
            }
            if (statics) break;
        }
        if (found == 0 && statics) {
            // Forge accepts classes without listeners silently as well.
            return;
        }
    }

    @Override
    public void unregister(Object target) {
        listeners.removeIf(l -> l.owner == target);
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, null, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, null, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer) {
        addListener(priority, receiveCancelled, null, consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType,
                                              Consumer<T> consumer) {
        // Unlike Forge, which reads a consumer's event type from its generic signature when it is
        // added, a consumer added without a type keeps a null type here and is matched by trial in
        // call().
        add(new Listener(consumer, priority, receiveCancelled, eventType, null, null, (Consumer<Event>) consumer, next()));
    }

    private synchronized long next() {
        return order++;
    }

    private void add(Listener l) {
        listeners.add(l);
    }

    @Override
    public boolean post(Event event) {
        List<Listener> fitting = new ArrayList<>();
        for (Listener l : listeners) {
            if (l.type == null || l.type.isInstance(event)) fitting.add(l);
        }
        fitting.sort((a, b) -> a.priority != b.priority ? a.priority.compareTo(b.priority) : Long.compare(a.order, b.order));
        for (Listener l : fitting) {
            if (event.isCanceled() && !l.receiveCanceled) continue;
            call(l, event);
        }
        return event.isCanceled();
    }

    private void call(Listener l, Event event) {
        if (l.method != null) {
            try {
                l.method.invoke(l.instance, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException r) throw r;
                if (cause instanceof Error err) throw err;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return;
        }
        if (l.type != null) {
            l.consumer.accept(event);
            return;
        }
        // A consumer given without its event type: a lambda casts its argument on entry, so a
        // ClassCastException thrown right at that entry means the event is not of its type.
        Boolean known = l.fits.get(event.getClass());
        // A cached FALSE skips the consumer for that event class; once TRUE is cached, any later
        // ClassCastException is rethrown, so a mismatch is only learned on the first call.
        if (Boolean.FALSE.equals(known)) return;
        try {
            l.consumer.accept(event);
            l.fits.put(event.getClass(), Boolean.TRUE);
        } catch (ClassCastException e) {
            if (known == null && thrownAtEntry(e)) {
                l.fits.put(event.getClass(), Boolean.FALSE);
                return;
            }
            throw e;
        }
    }

    private static boolean thrownAtEntry(ClassCastException e) {
        StackTraceElement[] trace = e.getStackTrace();
        // An empty trace, or a top frame in this bus or in a generated lambda class, counts as a
        // cast failing at the consumer's entry.
        if (trace.length == 0) return true;
        String top = trace[0].getClassName();
        return top.equals(EventBus.class.getName()) || top.contains("$$Lambda");
    }

    @Override
    public String toString() {
        return "EventBus[" + name + ", " + listeners.size() + " listeners]";
    }
}
