/*
 * Collects timing numbers for one menu page in dev mode and logs them as one line. Each page gets
 * its own instance for init, rebuild, frame and named step times. Static fields hold what
 * instances share: the draw calls counted during the current frame and the snapshot round trip
 * between asked and answered. Callers are expected to call frameStart before a frame's draw calls,
 * frameEnd after them, and report when done; report clears the round-trip totals but not the
 * per-page ones.
 */
package com.nornelio.dmzsparking.client.menu;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.dev.DevMode;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class MenuTempo {

    public static final boolean ON = DevMode.on();

    /**
     * One frame at 60 frames per second (1e9 / 60 ns, rounded); frames slower than this count as
     * slow.
     */
    private static final long BUDGET_NANOS = 16_666_667L;

    /**
     * Reset by frameStart and summed by draw, so it holds the current frame's menu draw calls.
     */
    private static int draws;
    /**
     * Zero means no request is waiting, so answered ignores a call with no asked before it and a
     * second answer to the same ask.
     */
    private static long askedNanos;
    private static long rttSum;
    private static long rttMax;
    private static int rttCount;

    private final String page;
    private final long created = System.nanoTime();
    /**
     * Stays -1 until the first frameEnd, and ms prints a negative value as a dash.
     */
    private long firstFrame = -1;
    private long initNanos;
    private int frames;
    private long frameSum;
    private long frameMax;
    private int slowFrames;
    private long drawSum;
    private int drawMax;
    private int rebuilds;
    private long rebuildSum;
    /**
     * Per step name: count, total nanos and max nanos, kept in first-use order for the report.
     */
    private final Map<String, long[]> steps = new LinkedHashMap<>();

    MenuTempo(String page) {
        this.page = page;
    }

    static void draw(int calls) {
        draws += calls;
    }

    static void asked() {
        askedNanos = System.nanoTime();
    }

    static void answered() {
        if (askedNanos == 0) return;
        long rtt = System.nanoTime() - askedNanos;
        askedNanos = 0;
        rttSum += rtt;
        rttMax = Math.max(rttMax, rtt);
        rttCount++;
    }

    void init(long nanos, boolean rebuild) {
        if (rebuild) { rebuilds++; rebuildSum += nanos; } else initNanos += nanos;
    }

    void frameStart() {
        draws = 0;
    }

    void frameEnd(long nanos) {
        if (firstFrame < 0) firstFrame = System.nanoTime() - created;
        frames++;
        frameSum += nanos;
        frameMax = Math.max(frameMax, nanos);
        if (nanos > BUDGET_NANOS) slowFrames++;
        drawSum += draws;
        drawMax = Math.max(drawMax, draws);
    }

    void step(String name, long nanos) {
        long[] s = steps.computeIfAbsent(name, k -> new long[3]);
        s[0]++;
        s[1] += nanos;
        s[2] = Math.max(s[2], nanos);
    }

    void report() {
        StringBuilder line = new StringBuilder("[MenuTempo] ").append(page)
                .append(": click->first frame ").append(ms(firstFrame))
                .append(" ms (init ").append(ms(initNanos)).append(" ms)")
                .append(", frames ").append(frames);
        if (frames > 0)
            line.append(" avg ").append(ms(frameSum / frames))
                    .append(" ms max ").append(ms(frameMax))
                    .append(" ms, over 16.7 ms: ").append(slowFrames)
                    .append(", menu draw calls/frame avg ").append(drawSum / frames)
                    .append(" max ").append(drawMax);
        line.append(", rebuilds ").append(rebuilds);
        if (rebuilds > 0) line.append(" avg ").append(ms(rebuildSum / rebuilds)).append(" ms");
        for (Map.Entry<String, long[]> e : steps.entrySet()) {
            long[] s = e.getValue();
            line.append(", ").append(e.getKey()).append(' ').append(s[0])
                    .append("x avg ").append(ms(s[1] / s[0]))
                    .append(" ms max ").append(ms(s[2])).append(" ms");
        }
        if (rttCount > 0) {
            line.append(", snapshot round trip ").append(rttCount)
                    .append("x avg ").append(ms(rttSum / rttCount))
                    .append(" ms max ").append(ms(rttMax)).append(" ms");
            rttSum = 0;
            rttMax = 0;
            rttCount = 0;
        }
        DMZSparking.LOGGER.info(line.toString());
    }

    /**
     * Milliseconds with two decimals and a dot under Locale.ROOT; 1,234,567 ns gives 1.23.
     */
    private static String ms(long nanos) {
        return nanos < 0 ? "-" : String.format(Locale.ROOT, "%.2f", nanos / 1_000_000.0);
    }
}
