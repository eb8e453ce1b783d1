package com.nornelio.dmzsparking.arena;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/** A party gathered at a ring before a match: the host, the players who
 *  joined, and any drone fighters, each in an ordered slot on a side. */
public final class ArenaLobby {

    public enum Kind { DUEL, SPAR, TEAM, TOURNAMENT }
    public enum Stage { OPEN, FILLED, READY, LOCKED, RUNNING }

    private final UUID id;
    private final String arenaKey;
    private long ringPos;
    private final Kind kind;
    private final UUID host;
    private String title;
    private String power;
    private Stage stage = Stage.OPEN;
    /** How many players are needed before the lobby stops being OPEN. */
    private int wants;
    /** How many places the lobby has. Zero means unset, and then the slot
     *  count is used. */
    private int fieldSize;
    /** Whether an underfilled lobby draws the rest of its field from the
     *  roster. On by default. */
    private boolean fillWithRoster = true;
    /** The tournament format; TENKAICHI unless set. */
    private String tournamentKind = "TENKAICHI";
    private final List<String> teamNames = new ArrayList<>();
    /** Whether the host is watching. */
    private boolean hostWatches;
    /** The parties that claimed side 0 and side 1. Null until claimed. */
    private UUID sideA;
    private UUID sideB;
    /**
     * Order values are per side and may have gaps. side() sorts by them, so only relative order
     * matters.
     */
    private final List<LobbySlot> slots = new ArrayList<>();
    private long madeAt;
    private long touchedAt;

    private ArenaLobby(UUID id, String arenaKey, Kind kind, UUID host) {
        this.id = id; this.arenaKey = arenaKey; this.kind = kind; this.host = host;
    }

    public static ArenaLobby of(String arenaKey, Kind kind, UUID host, String title, String power, int wants, long now) {
        return of(arenaKey, 0L, kind, host, title, power, wants, now);
    }
    public static ArenaLobby of(String arenaKey, long ringPos, Kind kind, UUID host, String title, String power,
                                int wants, long now) {
        ArenaLobby made = new ArenaLobby(UUID.randomUUID(), arenaKey, kind, host);
        made.ringPos = ringPos; made.title = title; made.power = power;
        // A negative wants becomes 0. With wants of 0 or 1 the host alone fills the lobby.
        made.wants = Math.max(0, wants);
        made.madeAt = now;
        made.touchedAt = now;
        // The host always takes side 0, place 0.
        made.slots.add(LobbySlot.forPlayer(host, 0, 0));
        // A tournament host starts out ready.
        if (kind == Kind.TOURNAMENT) made.slots.get(0).ready(true);
        // So does a spar host.
        if (kind == Kind.SPAR) made.slots.get(0).ready(true);
        // With wants of 1, a spar or tournament host starts READY, and a duel or team host starts
        // FILLED.
        made.settle();
        return made;
    }

    public UUID id() { return id; }
    public String arenaKey() { return arenaKey; }
    public long ringPos() { return ringPos; }
    public Kind kind() { return kind; }
    public UUID host() { return host; }
    public String title() { return title == null ? "" : title; }
    public String power() { return power == null ? "EVEN" : power; }
    public Stage stage() { return stage; }
    public long madeAt() { return madeAt; }
    public long touchedAt() { return touchedAt; }
    public void touch(long now) { touchedAt = now; }

    /** Every slot, players and drones. */
    public List<LobbySlot> slots() { return List.copyOf(slots); }

    /** The players in the lobby. */
    public List<UUID> players() {
        List<UUID> out = new ArrayList<>();
        for (LobbySlot s : slots) if (s.isPlayer()) out.add(s.playerId());
        return out;
    }
    /** The drone fighters' ids, in slot order. */
    public List<String> fighters() {
        List<String> out = new ArrayList<>();
        for (LobbySlot s : slots) if (!s.isPlayer()) out.add(s.fighterId());
        return out;
    }
    public List<Integer> teams() {
        List<Integer> out = new ArrayList<>();
        for (LobbySlot s : slots) if (!s.isPlayer()) out.add(s.team());
        return out;
    }

    private LobbySlot slotOf(UUID player) {
        for (LobbySlot s : slots)
            if (s.isPlayer() && s.playerId().equals(player)) return s;
        return null;
    }
    private int countPlayers() {
        int n = 0; for (LobbySlot s : slots) if (s.isPlayer()) n++; return n;
    }

    /** How many places the lobby has. Unset means the slot count, at
     *  least two. */
    public int fieldSize() { return fieldSize > 0 ? fieldSize : Math.max(2, slots.size()); }
    public void fieldSize(int many) { this.fieldSize = Math.max(0, many); }
    public boolean fillWithRoster() { return fillWithRoster; }

    public String tournamentKind() { return tournamentKind; }
    public void tournamentKind(String kind) {
        this.tournamentKind = kind == null || kind.isEmpty() ? "TENKAICHI" : kind;
    }
    public List<String> teamNames() { return List.copyOf(teamNames); }
    public void teamNames(List<String> names) {
        teamNames.clear();
        if (names != null) teamNames.addAll(names);
    }
    public boolean hostWatches() { return hostWatches; }
    public void hostWatches(boolean watching) { this.hostWatches = watching; }

    public void fillWithRoster(boolean fill) { this.fillWithRoster = fill; }

    public int teamOf(UUID player) {
        LobbySlot s = slotOf(player);
        // A player not in the lobby reads as side 0, the same as a real side-0 player.
        return s == null ? 0 : s.team();
    }
    public void teamOf(UUID player, int side) {
        LobbySlot s = slotOf(player);
        if (s == null) return;
        // The new side is set first, so lastOrderIn also counts this slot's old order. The result
        // still lands past every slot on that side. The old side keeps a gap.
        s.team(side);
        // A player changing side takes the last place on it.
        s.order(lastOrderIn(side) + 1);
    }

    private int lastOrderIn(int side) {
        // An empty side gives -1, so the first slot placed there gets order 0.
        int last = -1;
        for (LobbySlot s : slots) if (s.team() == side) last = Math.max(last, s.order());
        return last;
    }

    /** The slots on a side, in order. */
    public List<LobbySlot> side(int team) {
        List<LobbySlot> out = new ArrayList<>();
        for (LobbySlot s : slots) if (s.team() == team) out.add(s);
        out.sort(java.util.Comparator.comparingInt(LobbySlot::order));
        return out;
    }

    /** Move a player's slot one place along its own side. */
    public boolean shift(UUID player, boolean earlier) {
        LobbySlot mine = slotOf(player);
        if (mine == null) return false;
        // The order is frozen once the lobby is locked or running.
        if (stage == Stage.RUNNING || stage == Stage.LOCKED) return false;
        List<LobbySlot> mates = side(mine.team());
        int at = mates.indexOf(mine);
        int to = earlier ? at - 1 : at + 1;
        // Moving past either end of the side is refused.
        if (at < 0 || to < 0 || to >= mates.size()) return false;
        LobbySlot other = mates.get(to);
        // Only the two order values are swapped, so no other slot changes and existing gaps stay.
        int keep = mine.order();
        mine.order(other.order());
        other.order(keep);
        return true;
    }

    /** The two parties on a fight. Null until someone claims that side. */
    public UUID sideA() { return sideA; }
    public UUID sideB() { return sideB; }
    /** The side a party stands under, claiming one if it is new. -1 means both
     *  sides already belong to other parties; a null party gets 0. */
    public int sideFor(UUID party) {
        if (party == null) return 0;
        if (party.equals(sideA)) return 0;
        if (party.equals(sideB)) return 1;
        if (sideA == null) { sideA = party; return 0; }
        if (sideB == null) { sideB = party; return 1; }
        return -1;
    }
    /** Free a side's claim once no player stands on it. Any team other
     *  than 1 counts as side A. */
    public void releaseEmptySides() {
        boolean anyA = false, anyB = false;
        for (LobbySlot s : slots) {
            // Drones are ignored, so a side held only by drones loses its claim.
            if (!s.isPlayer()) continue;
            if (s.team() == 1) anyB = true;
            else anyA = true;
        }
        if (!anyA) sideA = null;
        if (!anyB) sideB = null;
    }

    /** Lock the roster. Needs at least one player, and everyone ready
     *  except in a tournament. */
    public boolean lock() {
        // OPEN is accepted, and missing() is not checked. A lobby short of its wanted count can
        // lock once its present players are ready.
        if (stage != Stage.READY && stage != Stage.FILLED && stage != Stage.OPEN) return false;
        if (kind != Kind.TOURNAMENT && waitingOn() > 0) return false;
        if (countPlayers() < 1) return false;
        // Set directly rather than through settle(); from here settle() leaves the stage alone.
        stage = Stage.LOCKED;
        return true;
    }

    /** Players still needed to reach the wanted count. */
    public int missing() { return Math.max(0, wants - countPlayers()); }

    /** Recompute OPEN, FILLED or READY from the seats and ready flags; an
     *  OPEN lobby drops every ready flag. LOCKED and RUNNING stay as they
     *  are. */
    private void settle() {
        if (stage == Stage.RUNNING || stage == Stage.LOCKED) return;
        if (missing() > 0) {
            stage = Stage.OPEN;
            for (LobbySlot s : slots) s.ready(false);
        } else {
            stage = waitingOn() == 0 ? Stage.READY : Stage.FILLED;
        }
    }

    /** Drop every ready flag and recompute the stage. */
    public void clearReady() {
        for (LobbySlot s : slots) s.ready(false);
        settle();
    }

    public boolean ready(UUID player) {
        LobbySlot s = slotOf(player);
        return s != null && s.ready();
    }

    /** Players who have not readied yet. */
    public int waitingOn() {
        int n = 0;
        // Only player slots count; drones never hold a lobby back.
        for (LobbySlot s : slots) if (s.isPlayer() && !s.ready()) n++;
        return n;
    }

    public void ready(UUID player, boolean go) {
        LobbySlot s = slotOf(player);
        if (stage == Stage.RUNNING || stage == Stage.LOCKED || s == null) return;
        s.ready(go);
        settle();
    }

    public boolean has(UUID player) { return slotOf(player) != null; }

    /** Walk into the lobby. */
    public boolean join(UUID player) {
        if (stage == Stage.RUNNING || stage == Stage.LOCKED || has(player)) return false;
        // Team and tournament lobbies are capped by the field size, the others
        // by the players still missing.
        if (kind != Kind.TOURNAMENT && kind != Kind.TEAM) {
            if (missing() <= 0) return false;
        } else if (slots.size() >= fieldSize()) {
            return false;
        }
        // Every joiner lands at the back of side 0.
        LobbySlot taken = LobbySlot.forPlayer(player, 0, lastOrderIn(0) + 1);
        // A tournament joiner arrives ready, like its host, so joining never leaves the lobby
        // waiting on him.
        if (kind == Kind.TOURNAMENT) taken.ready(true);
        slots.add(taken);
        settle();
        return true;
    }

    /** Leave the lobby. Returns true when the lobby should close. */
    public boolean part(UUID player) {
        // A running lobby keeps everyone and never closes from here.
        if (stage == Stage.RUNNING) return false;
        // In a team lobby the leaver's whole side goes with him.
        if (kind == Kind.TEAM && stage != Stage.LOCKED && has(player)) {
            int side = teamOf(player);
            // Drones on that side go too.
            slots.removeIf(s -> s.team() == side);
            // Any side other than 0 frees the side B claim.
            if (side == 0) sideA = null; else sideB = null;
            clearReady();
            settle();
            return countPlayers() == 0;
        }
        // A locked lobby closes when any member leaves.
        if (stage == Stage.LOCKED && has(player)) return true;
        slots.removeIf(s -> s.isPlayer() && s.playerId().equals(player));
        releaseEmptySides();
        settle();
        // The lobby closes when only drones, or nothing, remain.
        return countPlayers() == 0;
    }

    /** The first player other than the given one. */
    public UUID other(UUID than) {
        for (LobbySlot s : slots)
            if (s.isPlayer() && !s.playerId().equals(than)) return s.playerId();
        // Null when no other player is present.
        return null;
    }

    /** Stand a drone at the back of a side. */
    public void addFighter(String fighterId, int team) {
        // No stage check and no settle: drones never change waitingOn() or missing().
        slots.add(LobbySlot.forFighter(fighterId, team, lastOrderIn(team) + 1));
    }

    public void running() { stage = Stage.RUNNING; }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128362_("id", id);
        tag.m_128359_("arena", arenaKey);
        tag.m_128359_("kind", kind.name());
        tag.m_128362_("host", host);
        tag.m_128359_("title", title == null ? "" : title);
        tag.m_128359_("power", power == null ? "EVEN" : power);
        tag.m_128359_("stage", stage.name());
        tag.m_128405_("wants", wants);
        // The raw value is written, so 0 comes back as unset.
        tag.m_128405_("field", fieldSize);
        tag.m_128379_("fill", fillWithRoster);
        tag.m_128359_("ringKind", tournamentKind);
        tag.m_128379_("watching", hostWatches);
        // Written only when there are team names.
        if (!teamNames.isEmpty()) {
            ListTag named = new ListTag();
            for (String n : teamNames) named.add(StringTag.m_129297_(n));
            tag.m_128365_("teamNames", named);
        }
        if (sideA != null) tag.m_128362_("sideA", sideA);
        if (sideB != null) tag.m_128362_("sideB", sideB);
        tag.m_128356_("madeAt", madeAt);
        tag.m_128356_("touchedAt", touchedAt);
        tag.m_128356_("ring", ringPos);
        ListTag field = new ListTag();
        for (LobbySlot s : slots) field.add(s.save());
        tag.m_128365_("slots", field);
        return tag;
    }

    /** A lobby saved before slots existed: players and fighters apart,
     *  readiness as its own list. Teams are carried over. */
    private static void readOldShape(ArenaLobby made, CompoundTag tag) {
        java.util.Set<UUID> saidGo = new java.util.HashSet<>();
        // Ready ids are gathered first so each player's flag can be set as his slot is built.
        ListTag go = tag.m_128437_("ready", 10);
        for (int i = 0; i < go.size(); i++)
            if (go.m_128728_(i).m_128403_("id")) saidGo.add(go.m_128728_(i).m_128342_("id"));
        ListTag who = tag.m_128437_("players", 10);
        for (int i = 0; i < who.size(); i++) {
            CompoundTag s = who.m_128728_(i);
            if (!s.m_128403_("id")) continue;
            LobbySlot slot = LobbySlot.forPlayer(s.m_128342_("id"), s.m_128451_("team"),
                    made.lastOrderIn(s.m_128451_("team")) + 1);
            slot.ready(saidGo.contains(s.m_128342_("id")));
            made.slots.add(slot);
        }
        ListTag them = tag.m_128437_("fighters", 10);
        for (int i = 0; i < them.size(); i++) {
            CompoundTag s = them.m_128728_(i);
            if (s.m_128461_("id").isEmpty()) continue;
            made.slots.add(LobbySlot.forFighter(s.m_128461_("id"), s.m_128451_("team"),
                    made.lastOrderIn(s.m_128451_("team")) + 1));
        }
        // Team lobbies drop every carried-over ready flag and resettle.
        if (made.kind == Kind.TEAM) made.clearReady();
    }

    public static ArenaLobby load(CompoundTag tag) {
        // Without id, host or arena the entry loads as null, and an unknown kind name does the
        // same.
        if (!tag.m_128403_("id") || !tag.m_128403_("host") || !tag.m_128441_("arena")) return null;
        Kind kind;
        try { kind = Kind.valueOf(tag.m_128461_("kind")); }
        catch (IllegalArgumentException e) { return null; }
        ArenaLobby made = new ArenaLobby(tag.m_128342_("id"), tag.m_128461_("arena"), kind, tag.m_128342_("host"));
        made.title = tag.m_128461_("title");
        made.power = tag.m_128461_("power");
        made.wants = tag.m_128451_("wants");
        made.fieldSize = tag.m_128451_("field");
        // Missing means fill.
        made.fillWithRoster = !tag.m_128441_("fill") || tag.m_128471_("fill");
        made.tournamentKind = tag.m_128441_("ringKind") ? tag.m_128461_("ringKind") : "TENKAICHI";
        // Team and tournament lobbies always want exactly one player.
        if (kind == Kind.TEAM || kind == Kind.TOURNAMENT) made.wants = 1;
        made.hostWatches = tag.m_128471_("watching");
        // A missing list reads as empty.
        ListTag named = tag.m_128437_("teamNames", 8);
        for (int i = 0; i < named.size(); i++) made.teamNames.add(named.m_128778_(i));
        made.sideA = tag.m_128403_("sideA") ? tag.m_128342_("sideA") : null;
        made.sideB = tag.m_128403_("sideB") ? tag.m_128342_("sideB") : null;
        made.madeAt = tag.m_128454_("madeAt");
        // Without a touch time the lobby ages from its creation for sweeping.
        made.touchedAt = tag.m_128441_("touchedAt") ? tag.m_128454_("touchedAt") : made.madeAt;
        made.ringPos = tag.m_128454_("ring");
        // Data without a slots list is read in the older shape.
        if (tag.m_128441_("slots")) {
            ListTag field = tag.m_128437_("slots", 10);
            for (int i = 0; i < field.size(); i++) {
                LobbySlot s = LobbySlot.load(field.m_128728_(i));
                if (s != null) made.slots.add(s);
            }
        } else {
            readOldShape(made, tag);
        }
        // Only a LOCKED stage is kept; anything else is worked out afresh.
        if ("LOCKED".equals(tag.m_128461_("stage"))) made.stage = Stage.LOCKED;
        else { made.stage = Stage.OPEN; made.settle(); }
        return made;
    }
}
