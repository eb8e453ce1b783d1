package com.nornelio.dmzsparking.living;

import java.util.ArrayList;
import java.util.List;

/**
 * A crew's watch: by day each member takes one break in turn, at night the
 * crew is split in two halves that sleep one after the other.
 */
public final class CrewWatch {

    private CrewWatch() {}

    /** The length of a day break, in ticks. */
    public static final long BREAK = 1_000L;

    /** The tick the first day break begins. */
    static final long FIRST_BREAK = 2_000L;

    /** Half of the night, in ticks. */
    public static final long NIGHT_OFF = 6_000L;

    /**
     * Whether the member at this index is off. At night even indexes sleep in
     * the first shift and odd ones in the second; by day each member has its
     * own break. A lone post is never off.
     */
    public static boolean off(int index, int cabins, long dayTime) {
        // This guard also keeps breakStart from dividing by zero.
        if (cabins < 2 || index < 0 || index >= cabins) return false;
        if (Homes.night(dayTime)) {
            // Parity splits the crew; with three members, 0 and 2 sleep first and 1 second.
            Homes.Shift shift = index % 2 == 0 ? Homes.Shift.FIRST : Homes.Shift.SECOND;
            return shift.asleep(dayTime);
        }
        long begin = breakStart(index, cabins);
        // floorMod keeps negative and multi-day times within 0 to 23,999.
        long at = Math.floorMod(dayTime, 24_000L);
        return at >= begin && at < begin + BREAK;
    }

    /**
     * How long the member has been off at night, counted from the start of its
     * half. −1 when it is not off at night.
     */
    public static long nightOff(int index, int cabins, long dayTime) {
        if (!off(index, cabins, dayTime) || !Homes.night(dayTime)) return -1;
        // The first half starts at 12,000 and the second at 18,000; odd index at 23,999 gives
        // 5,999.
        return Math.floorMod(dayTime, 24_000L) - (index % 2 == 0 ? 12_000L : 18_000L);
    }

    /** The tick the member's day break begins. */
    public static long breakStart(int index, int cabins) {
        // Breaks spread evenly over 9,000 ticks from 2,000; with three members they start at
        // 2,000, 5,000 and 8,000, and the last ends by 9,000, well before 12,000.
        return FIRST_BREAK + index * (9_000L / cabins);
    }

    /** Self-checks; returns what is wrong. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        for (int cabins = 1; cabins <= 6; cabins++) {
            for (long at = 0; at < 24_000; at += 250) {
                int stand = 0;
                for (int i = 0; i < cabins; i++) if (off(i, cabins, at)) stand++;
                // At night up to half the crew, rounded up, may be off; by day only one at a time.
                int windows = Homes.night(at) ? (cabins + 1) / 2 : 1;
                if (stand > windows || (stand == cabins)) wrong.add(stand + " of " + cabins + " off at " + at);
            }
            for (int i = 0; i < cabins && cabins >= 2; i++) {
                if (breakStart(i, cabins) + BREAK > 12_000L
                        || !off(i, cabins, breakStart(i, cabins)))
                    wrong.add("break " + i + " of " + cabins + " is not inside the working hours");
            }
        }
        if (off(0, 1, BREAK) || off(0, 1, 13_000) || off(0, 1, 20_000))
            wrong.add("a lone post leaves");
        // The night halves: the first half rests first, the second half after
        // it, and the free watch is counted per half.
        if (!off(0, 2, 13_000) || off(1, 2, 13_000) || off(0, 2, 20_000) || !off(1, 2, 20_000))
            wrong.add("the night watch is not halved first half / second half");
        if (nightOff(0, 2, 13_000) != BREAK
                || nightOff(1, 2, 19_000) != BREAK
                || nightOff(1, 2, 13_000) != -1
                || nightOff(0, 2, 3_000) != -1
                || nightOff(0, 1, 13_000) != -1
                || nightOff(0, 2, breakStart(0, 2)) != -1
                || nightOff(1, 2, 23_999) != 5_999)
            wrong.add("the night's free watch is not counted from its half's start");
        return wrong;
    }
}
