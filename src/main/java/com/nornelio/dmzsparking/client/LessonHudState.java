package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.origin.LessonHud;

import net.minecraft.Util;

/**
 * What the client knows about the current lesson, pushed by the server.
 *
 * Two lanes: the held lesson state, and a hint with a hold time that shows
 * for that long and then gives way again.
 */
public final class LessonHudState {

    /**
     * The fields are volatile one by one, so a state and its time are not updated as a pair.
     */
    private static volatile LessonHud.State state = LessonHud.State.NONE;
    private static volatile long since;

    private static volatile LessonHud.State hint = LessonHud.State.NONE;
    private static volatile long hintSince;

    private LessonHudState() {
    }

    /** A hint (hold above zero) is kept with its start time; anything else replaces the held state. */
    public static void apply(LessonHud.State next) {
        // A hint leaves the held state and its time untouched and is not passed on to LessonHud.
        if (next != null && next.hold() > 0) {
            hint = next;
            hintSince = Util.m_137550_();
            return;
        }
        state = next == null ? LessonHud.State.NONE : next;
        LessonHud.clientLesson(state.active());
        since = Util.m_137550_();
    }

    /** An active lesson first, else a hint still within its hold, else NONE. */
    public static LessonHud.State state() {
        LessonHud.State lesson = state;
        if (lesson.active()) {
            return lesson;
        }
        LessonHud.State h = hint;
        // hold counts ticks of 50 ms, so a hold of 40 shows for 2000 ms. An active held lesson
        // always wins over a hint.
        if (h.active() && Util.m_137550_() - hintSince < h.hold() * 50L) {
            return h;
        }
        return LessonHud.State.NONE;
    }

    /** Milliseconds since the held state last changed. */
    public static long age() {
        return Util.m_137550_() - since;
    }

    public static void clear() {
        apply(LessonHud.State.NONE);
        // The hint is dropped as well, so a pending hint stops showing at once.
        hint = LessonHud.State.NONE;
    }
}
