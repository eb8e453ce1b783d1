// Stand-in for Minecraft 1.20.1's net.minecraft.Util (Minecraft can't be had here).
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Odds and ends: the clock and the background worker pool. */
public final class Util {
    private static final AtomicInteger WORKERS = new AtomicInteger(1);
    private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 7)), backgroundThreads());

    private Util() {
    }

    private static ThreadFactory backgroundThreads() {
        return task -> {
            Thread t = new Thread(task, "Worker-Main-" + WORKERS.getAndIncrement());
            t.setDaemon(true);
            return t;
        };
    }

    /** Milliseconds of a steady clock (not wall time). */
    public static long m_137550_() {
        return System.nanoTime() / 1_000_000L;
    }

    /** The pool for background work. */
    public static ExecutorService m_183991_() {
        return BACKGROUND;
    }
}
