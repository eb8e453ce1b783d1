package com.nornelio.dmzsparking.client.menu;

import com.nornelio.dmzsparking.divine.SparkingNetwork;
import com.nornelio.dmzsparking.menu.MenuRequestC2SPacket;
import com.nornelio.dmzsparking.menu.MenuSnapshotS2CPacket;

/**
 * The client's view of the menu state the server last reported: whether the world is dynamic,
 * the last snapshot, and a pending notice.
 */
public final class MenuClientState {

    /** How often {@link #keepFresh()} asks again. */
    private static final long REFRESH_MILLIS = 2_000L;

    /** Whether the world is dynamic — {@code null} until somebody answers. */
    private static Boolean dynamic;

    /** The last snapshot received; a change to it repaints the menus. */
    private static MenuSnapshotS2CPacket last = MenuSnapshotS2CPacket.UNKNOWN;

    /** Whether an answer has ever arrived. */
    private static boolean answered;

    /**
     * Millis of the last request. 0 makes the first keepFresh ask at once.
     */
    private static long askedAt;

    /** Bumps on every change a menu caches; menus rebuild when it moves. */
    private static int version;

    /** The latest notice from the server, taken once by the renderer. */
    private static String notice = "";

    private MenuClientState() {
    }

    /** Records the world's mode, bumping the version when it changes. */
    public static void acceptMode(boolean worldDynamic) {
        // The first mode ever recorded counts as a change.
        if (dynamic == null || dynamic != worldDynamic) version++;
        dynamic = worldDynamic;
    }

    /** Takes in a snapshot from the server. */
    public static void accept(MenuSnapshotS2CPacket snapshot) {
        if (MenuTempo.ON) MenuTempo.answered();

        // Only a first answer or a changed one costs the menus a repaint.
        if (!answered || !snapshot.equals(last)) version++;
        last = snapshot;
        // A snapshot overrides any mode set by acceptMode.
        dynamic = snapshot.dynamic();
        answered = true;

        // An empty notice does not clear one still waiting, which stays until takeNotice.
        if (!snapshot.notice().isEmpty()) {
            notice = snapshot.notice();
            // A notice forces a repaint even when the snapshot equals the last one.
            version++;
        }
    }

    /** Whether somebody answered with dynamic. */
    public static boolean dynamic() {
        // Unknown reads as classic.
        return dynamic != null && dynamic;
    }

    /** The last snapshot — {@link MenuSnapshotS2CPacket#UNKNOWN} until somebody answers. */
    public static MenuSnapshotS2CPacket last() {
        return last;
    }

    /** Whether an answer has ever landed here. */
    public static boolean answered() {
        return answered;
    }

    /** The last change worth repainting for — see {@link #version}. */
    public static int version() {
        return version;
    }

    /** Asks the server for a fresh snapshot. */
    public static void ask(MenuRequestC2SPacket.Action action) {
        // Stamped at the request, not at the answer. With no answer, keepFresh still asks only
        // every 2 s.
        askedAt = System.currentTimeMillis();
        if (MenuTempo.ON) MenuTempo.asked();
        SparkingNetwork.requestMenu(action);
    }

    /** Asks again once {@link #REFRESH_MILLIS} have passed since the last request. */
    public static void keepFresh() {
        // Asked at 10 000 ms means the next refresh at 12 000 ms or later.
        if (System.currentTimeMillis() - askedAt >= REFRESH_MILLIS) {
            ask(MenuRequestC2SPacket.Action.REFRESH);
        }
    }

    /** Take the pending notice — empty when there is nothing to announce. */
    public static String takeNotice() {
        String out = notice;
        notice = "";
        return out;
    }

    /** Forgets everything known and bumps the version. */
    public static void reset() {
        dynamic = null;
        last = MenuSnapshotS2CPacket.UNKNOWN;
        answered = false;
        askedAt = 0L;
        notice = "";
        // Bumped so menus drop cached state. answered is false again, so the next snapshot bumps
        // once more.
        version++;
    }
}
