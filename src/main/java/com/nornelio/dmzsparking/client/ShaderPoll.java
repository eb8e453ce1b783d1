package com.nornelio.dmzsparking.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Asks a yes/no question, such as "is a shader pack in use?", at most once every {@code every}
 * milliseconds and answers from memory in between.
 *
 * <p>The first call always asks. A clock that went back, or a gap too large to subtract, asks
 * again right away instead of waiting out the old stamp.
 * {@link #check()} runs without the game and lists everything that did not behave.
 */
public final class ShaderPoll {

    /**
     * Gap in milliseconds. Zero or less makes every call ask.
     */
    private final long every;

    private boolean asked;
    private long askedAt;
    private boolean answer;

    public ShaderPoll(long every) {
        this.every = every;
    }

    /**
     * The answer for the moment {@code now}: asked on the first call, and again once {@code every}
     * milliseconds have passed, the clock went back, or the difference overflowed.
     */
    public boolean get(long now, BooleanSupplier source) {
        // The difference can wrap: asked at Long.MIN_VALUE + 1 and now Long.MAX_VALUE gives 2^64 -
        // 2, which wraps to -2. The since < 0 test catches this.
        long since = now - askedAt;
        // The asked flag must come first, because askedAt is 0 before the first call. Without it,
        // a first call at clock 0 to 99 would answer false from memory. With every 100 and a
        // question at 5000, clock 5099 answers from memory and 5100 asks.
        if (!asked || now < askedAt || since < 0 || since >= every) {
            asked = true;
            askedAt = now;
            answer = source.getAsBoolean();
        }
        return answer;
    }

    /**
     * No game, no clock: checks when the question is asked and returns the complaints (empty when
     * all is well).
     */
    public static List<String> check() {
        List<String> complaints = new ArrayList<>();
        // These are one-element arrays so the lambda can count questions and flip the answer.
        int[] asks = {0};
        boolean[] on = {true};
        BooleanSupplier source = () -> {
            asks[0]++;
            return on[0];
        };
        // The first question comes whatever the clock shows.
        for (long start : new long[]{Long.MIN_VALUE, Long.MIN_VALUE + 1, Long.MIN_VALUE + 99, -1_000_000L,
                -1, 0, 1, 99, 100, 123_456_789L, 9_000_000_000_000L, Long.MAX_VALUE - 1, Long.MAX_VALUE}) {
            ShaderPoll poll = new ShaderPoll(100);
            asks[0] = 0;
            on[0] = true;
            // Each start gets a new poll, so every case is a first call. The extremes cover clocks
            // below and above the stamp's initial 0.
            if (!poll.get(start, source) || asks[0] != 1) {
                complaints.add("the first question was not asked at clock " + start);
            }
        }
        // Then once per gap of "every" and no more often.
        ShaderPoll poll = new ShaderPoll(100);
        long t = 5_000;
        asks[0] = 0;
        on[0] = true;
        poll.get(t, source);
        // Each pair is an offset from t and the total number of questions expected by then.
        for (long[] step : new long[][]{{1, 1}, {50, 1}, {99, 1}, {100, 2}, {150, 2}, {199, 2}, {200, 3}}) {
            poll.get(t + step[0], source);
            if (asks[0] != step[1]) {
                complaints.add("at +" + step[0] + " ms " + asks[0] + " questions instead of " + step[1]);
            }
        }
        // Switching the answer on and off is seen on time.
        poll = new ShaderPoll(100);
        on[0] = true;
        boolean[] seen = {poll.get(t, source), false, false, false, false};
        on[0] = false;
        seen[1] = poll.get(t + 60, source); // still on - inside the gap
        seen[2] = poll.get(t + 100, source); // off
        on[0] = true;
        seen[3] = poll.get(t + 199, source); // still off - inside the gap
        seen[4] = poll.get(t + 200, source); // on again
        if (!seen[0] || !seen[1] || seen[2] || seen[3] || !seen[4]) {
            complaints.add("on/off not seen on time (on, still on at +60, off at +100, still off at +199, on at +200)");
        }
        // A clock going back asks again right away - do not wait out the old stamp.
        poll = new ShaderPoll(100);
        asks[0] = 0;
        poll.get(t, source);
        // Five milliseconds back gives since = -5, so the poll asks again instead of waiting until
        // t + 100.
        poll.get(t - 5, source);
        if (asks[0] != 2) {
            complaints.add("a clock gone back did not ask again");
        }
        // A gap too big to subtract too.
        poll = new ShaderPoll(100);
        asks[0] = 0;
        poll.get(Long.MIN_VALUE + 1, source);
        // MAX_VALUE - (MIN_VALUE + 1) wraps to -2, so only the overflow test makes the poll ask.
        poll.get(Long.MAX_VALUE, source);
        if (asks[0] != 2) {
            complaints.add("a gap too large to subtract did not ask again");
        }
        return complaints;
    }
}
