/*
 * Keeps the client's static snapshot of arena lobby data for screens to read. take copies every
 * field from the latest lobby list packet, replacing the previous snapshot wholesale, and forget
 * returns everything to the no-lobby state. The getters read that shared static state directly.
 * The derived queries, such as weSaidReady and waitingOn, rescan the member list on each call
 * instead of caching a result.
 */
package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.arena.ArenaLobbyListS2CPacket;
import com.nornelio.dmzsparking.arena.LobbyView;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * The client's copy of the arena lobbies, taken from the last lobby list packet.
 */
public final class ArenaLobbyClientState {

    /**
     * These lists are only changed by take and forget; rows and members return copies, so callers
     * never see later updates through them.
     */
    private static final List<LobbyView.Row> ROWS = new ArrayList<>();
    private static final List<LobbyView.Member> MEMBERS = new ArrayList<>();

    /**
     * An empty id means no lobby, which is what mine tests.
     */
    private static String myLobbyId = "";
    private static String myKind = "";
    private static String myStage = "";
    private static int mySide;
    private static boolean iAmHost;

    private static int queuePosition;
    private static boolean ringBusy;
    private static int myLevel;
    private static long myPower;
    private static boolean inParty;
    private static boolean fillWithRoster;
    private static boolean rosterWatch;
    private static String standing = "";

    private ArenaLobbyClientState() { }

    /**
     * Both lists are cleared before refilling, so no entry from an older packet survives alongside
     * the new ones.
     */
    public static void take(ArenaLobbyListS2CPacket packet) {
        ROWS.clear();
        ROWS.addAll(packet.rows());
        MEMBERS.clear();
        MEMBERS.addAll(packet.members());
        myLobbyId = packet.myLobbyId();
        myKind = packet.myKind();
        myStage = packet.myStage();
        mySide = packet.mySide();
        iAmHost = packet.iAmHost();
        queuePosition = packet.queuePosition();
        ringBusy = packet.ringBusy();
        myLevel = packet.myLevel();
        myPower = packet.myPower();
        inParty = packet.inParty();
        fillWithRoster = packet.fillWithRoster();
        rosterWatch = packet.rosterWatch();
        standing = packet.standing();
    }

    public static List<LobbyView.Row> rows() {
        // List.copyOf gives an unmodifiable snapshot, so callers cannot alter the stored rows.
        return List.copyOf(ROWS);
    }

    public static List<LobbyView.Member> members() {
        return List.copyOf(MEMBERS);
    }

    /**
     * Builds a new mutable list of members whose team equals the argument; a team with no members
     * yields an empty list.
     */
    public static List<LobbyView.Member> side(int team) {
        List<LobbyView.Member> out = new ArrayList<>();
        for (LobbyView.Member one : MEMBERS) {
            if (one.team() == team) {
                out.add(one);
            }
        }
        return out;
    }

    public static boolean mine() {
        return !myLobbyId.isEmpty();
    }

    public static String myLobbyId() {
        return myLobbyId;
    }

    public static String myKind() {
        return myKind;
    }

    public static String myStage() {
        return myStage;
    }

    public static int mySide() {
        return mySide;
    }

    public static boolean host() {
        return iAmHost;
    }

    public static int queuePosition() {
        return queuePosition;
    }

    public static boolean ringBusy() {
        return ringBusy;
    }

    public static boolean inParty() {
        return inParty;
    }

    public static boolean fillWithRoster() {
        return fillWithRoster;
    }

    public static int myLevel() {
        return myLevel;
    }

    public static long myPower() {
        return myPower;
    }

    public static String standing() {
        return standing;
    }

    /** Whether the local player's member entry is marked ready. */
    public static boolean weSaidReady() {
        for (LobbyView.Member one : MEMBERS) {
            // Matches on the member name against the local profile name, and only among entries
            // flagged as players; if none match, the method returns false.
            if (one.player() && one.name().equals(ourName())) {
                return one.ready();
            }
        }
        return false;
    }

    private static String ourName() {
        Minecraft game = Minecraft.m_91087_();
        // Falls back to an empty name while the client's player field is null.
        return game.f_91074_ == null ? "" : game.f_91074_.m_36316_().getName();
    }

    /** Whether we are in a lobby that is a spar or watches the roster. */
    public static boolean queuedAgainstRoster() {
        // For example, a TEAM lobby with rosterWatch set gives true, but with no lobby id the
        // result is false whatever rosterWatch holds.
        return mine() && ("SPAR".equals(myKind) || rosterWatch);
    }

    /** Whether our lobby is a team or tournament lobby. */
    public static boolean inAField() {
        // Unlike queuedAgainstRoster this does not check mine; after forget myKind is empty, so it
        // returns false.
        return "TEAM".equals(myKind) || "TOURNAMENT".equals(myKind);
    }

    public static int waitingOn() {
        int n = 0;
        for (LobbyView.Member one : MEMBERS) {
            // Counts exactly the members that waitingFor names; three players with one ready gives
            // 2, and non-player entries never count.
            if (one.player() && !one.ready()) {
                n++;
            }
        }
        return n;
    }

    /** The names of the players not yet ready. */
    public static List<String> waitingFor() {
        List<String> out = new ArrayList<>();
        for (LobbyView.Member one : MEMBERS) {
            if (one.player() && !one.ready()) {
                out.add(one.name());
            }
        }
        return out;
    }

    /** Resets everything to the state of being in no lobby. */
    public static void forget() {
        ROWS.clear();
        MEMBERS.clear();
        myLobbyId = "";
        myKind = "";
        myStage = "";
        mySide = 0;
        iAmHost = false;
        queuePosition = 0;
        ringBusy = false;
        inParty = false;
        fillWithRoster = false;
        rosterWatch = false;
        // Level and power are cleared too, so no values from a former lobby remain on screen.
        myLevel = 0;
        myPower = 0L;
        standing = "";
    }
}
