// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent (Forge can't be had here).
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/** A setup event whose listeners can hand work over to run afterwards, in order, on the main thread. */
public class ParallelDispatchEvent extends Event {
    private final List<Runnable> work = new ArrayList<>();

    public ParallelDispatchEvent() {
    }

    public synchronized CompletableFuture<Void> enqueueWork(Runnable runnable) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        work.add(() -> {
            try {
                runnable.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
                throw t;
            }
        });
        return done;
    }

    public synchronized <T> CompletableFuture<T> enqueueWork(Supplier<T> supplier) {
        CompletableFuture<T> done = new CompletableFuture<>();
        work.add(() -> {
            try {
                done.complete(supplier.get());
            } catch (Throwable t) {
                done.completeExceptionally(t);
                throw t;
            }
        });
        return done;
    }

    /** Runs the handed-over work, first come first; called once the event has been posted. */
    public void runEnqueuedWork() {
        List<Runnable> todo;
        synchronized (this) {
            todo = new ArrayList<>(work);
            work.clear();
        }
        for (Runnable r : todo) r.run();
    }
}
