package com.nornelio.dmzsparking.arena;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.battlepower.BattlePower;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.battlepower.BattlePowerText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * What the server tells a screen about the lobbies, and how it is written
 * to and read from a packet.
 *
 * <p>Both lists are capped at {@link #MOST} entries, so a packet never grows
 * without bound.
 */
public final class LobbyView {

    /** No screen should hold more than this, and neither should a packet. */
    private static final int MOST = 64;

    private LobbyView() {}

    /** One row of the room board. */
    public record Row(String id, String host, String kind, String stage,
                      int here, int seats, int level, long power) {

        /**
         * The field order and string limits must match read() exactly: id 48, host 32, kind and
         * stage 16.
         */
        public void write(FriendlyByteBuf buffer) {
            buffer.m_130072_(id, 48);
            buffer.m_130072_(host, 32);
            buffer.m_130072_(kind, 16);
            buffer.m_130072_(stage, 16);
            buffer.m_130130_(here);
            buffer.m_130130_(seats);
            // Level and power are never written below 0.
            buffer.m_130130_(Math.max(0, level));
            buffer.m_130103_(Math.max(0L, power));
        }

        public static Row read(FriendlyByteBuf buffer) {
            return new Row(
                    buffer.m_130136_(48),
                    buffer.m_130136_(32),
                    buffer.m_130136_(16),
                    buffer.m_130136_(16),
                    buffer.m_130242_(),
                    buffer.m_130242_(),
                    buffer.m_130242_(),
                    buffer.m_130258_());
        }

        public boolean field() {
            return "TEAM".equals(kind) || "TOURNAMENT".equals(kind);
        }

        public boolean open() {
            return "OPEN".equals(stage);
        }

        public boolean filled() {
            return "FILLED".equals(stage);
        }

        /** "TEAM  3/8" for team and tournament rooms, otherwise "1 VS 1". */
        public String label() {
            return field() ? kind + "  " + here + "/" + seats : "1 VS 1";
        }

        /** The level and the battle power text, "?" when the power is unknown. */
        public String worth() {
            // Power 0 counts as unknown, and powerOf reports absent players and negative values as
            // 0, so both show "?". Level 12 with unknown power reads "Lv 12  ·  ?".
            String bp = power <= 0L ? "?" : BattlePowerText.of(power);
            return level > 0 ? "Lv " + level + "  \u00b7  " + bp : bp;
        }
    }

    /** One seat, resolved to names and power for the room itself. */
    public record Member(String name, int level, long power, int team, int order,
                         boolean player, boolean ready) {

        public void write(FriendlyByteBuf buffer) {
            buffer.m_130072_(name, 48);
            buffer.m_130130_(Math.max(0, level));
            buffer.m_130103_(Math.max(0L, power));
            buffer.m_130130_(Math.max(0, team));
            buffer.m_130130_(Math.max(0, order));
            buffer.writeBoolean(player);
            buffer.writeBoolean(ready);
        }

        public static Member read(FriendlyByteBuf buffer) {
            return new Member(
                    buffer.m_130136_(48),
                    buffer.m_130242_(),
                    buffer.m_130258_(),
                    buffer.m_130242_(),
                    buffer.m_130242_(),
                    buffer.readBoolean(),
                    buffer.readBoolean());
        }
    }

    public static void writeRows(FriendlyByteBuf buffer, List<Row> rows) {
        // Only the first 64 rows are sent, in list order, so a longer list must be sorted before
        // it gets here.
        int many = Math.min(rows.size(), MOST);
        buffer.m_130130_(many);
        for (int i = 0; i < many; i++) {
            rows.get(i).write(buffer);
        }
    }

    public static List<Row> readRows(FriendlyByteBuf buffer) {
        // The count read is clamped to 0..64, so a negative or oversized count never sizes the
        // list.
        int many = Math.max(0, Math.min(buffer.m_130242_(), MOST));
        List<Row> out = new ArrayList<>(many);
        for (int i = 0; i < many; i++) {
            out.add(Row.read(buffer));
        }
        return out;
    }

    public static void writeMembers(FriendlyByteBuf buffer, List<Member> members) {
        // The same cap and order apply as for rows, and readMembers must mirror write() field by
        // field.
        int many = Math.min(members.size(), MOST);
        buffer.m_130130_(many);
        for (int i = 0; i < many; i++) {
            members.get(i).write(buffer);
        }
    }

    public static List<Member> readMembers(FriendlyByteBuf buffer) {
        int many = Math.max(0, Math.min(buffer.m_130242_(), MOST));
        List<Member> out = new ArrayList<>(many);
        for (int i = 0; i < many; i++) {
            out.add(Member.read(buffer));
        }
        return out;
    }

    /**
     * A player's level from the stats capability, {@code StatsData.getLevel}.
     * 0 for a null player or one without stats.
     */
    public static int levelOf(ServerPlayer who) {
        if (who == null) {
            return 0;
        }
        return StatsProvider.get(StatsCapability.INSTANCE, who)
                .map(StatsData::getLevel)
                .orElse(0);
    }

    /** Their power as it stands now - and 0 for someone not present. */
    public static long powerOf(ServerPlayer who) {
        return who == null ? 0L : Math.max(0L, BattlePowerApply.trueValue(who));
    }

    /**
     * The lobby's seats, sorted by team and then order. A player who is not
     * online reads as "(gone)" with level and power 0.
     */
    public static List<Member> membersOf(ArenaLobby lobby, MinecraftServer server) {
        List<Member> out = new ArrayList<>();
        if (lobby == null || server == null) {
            return out;
        }
        // Sorting a copy leaves the lobby's own list untouched. List.sort is stable, so equal team
        // and order keep slot order.
        List<LobbySlot> seats = new ArrayList<>(lobby.slots());
        seats.sort(Comparator.<LobbySlot>comparingInt(LobbySlot::team).thenComparingInt(LobbySlot::order));
        for (LobbySlot slot : seats) {
            if (!slot.isPlayer()) {
                // NPC members always have level 0 and are never ready. Their power comes from the
                // fighter id.
                out.add(new Member(nameOf(slot.fighterId()), 0,
                        BattlePower.of(slot.fighterId()), slot.team(), slot.order(), false, false));
                continue;
            }
            ServerPlayer who = server.m_6846_().m_11259_(slot.playerId());
            // A player who is gone still shows the slot's ready flag.
            out.add(new Member((who == null ? "(gone)" : who.m_36316_().getName()),
                    levelOf(who), powerOf(who), slot.team(), slot.order(), true, slot.ready()));
        }
        return out;
    }

    /** A fighter's display name, or its id when no entity type is registered for it. */
    private static String nameOf(String fighterId) {
        // dmzsparking is tried first, so an id registered in both namespaces takes that
        // namespace's name.
        for (String namespace : new String[] {"dmzsparking", "dragonminez"}) {
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(
                    ResourceLocation.fromNamespaceAndPath(namespace, fighterId));
            // getValue can return the registry's default entry for an unknown id, so containsKey
            // confirms the match before the name is used.
            if (type != null && ForgeRegistries.ENTITY_TYPES.containsKey(
                    ResourceLocation.fromNamespaceAndPath(namespace, fighterId))) {
                return type.m_20676_().getString();
            }
        }
        return fighterId;
    }

    /**
     * A player's standing in the lobbies. The id is the key the server looks
     * the room up by, never the name on its label.
     */
    public record Mine(String lobbyId, String kind, String stage, int side,
                       boolean host, int queuePosition, boolean fillWithRoster,
                       boolean rosterWatch, boolean queuedAgainstRoster) {

        public static final Mine NONE = new Mine("", "", "", 0, false, 0, false, false, false);

        public static Mine of(ArenaLobbies lobbies, UUID who) {
            ArenaLobby ours = lobbies == null || who == null ? null : lobbies.of(who);
            if (ours == null) {
                return NONE;
            }
            // The host watching only counts on a tournament.
            boolean watch = ours.hostWatches() && ours.kind() == ArenaLobby.Kind.TOURNAMENT;
            return new Mine(ours.id().toString(), ours.kind().name(), ours.stage().name(),
                    ours.teamOf(who), who.equals(ours.host()), LobbyView.queuePosition(lobbies, ours),
                    ours.fillWithRoster(), watch,
                    // A spar always queues against the roster.
                    ours.kind() == ArenaLobby.Kind.SPAR || watch);
        }

        /** Am I anywhere? {@code queuePosition} alone cannot say, being 0 for many cases. */
        public boolean inALobby() {
            return !lobbyId.isEmpty();
        }
    }

    /**
     * My place in the queue - 1 when no startable lobby at the same arena was
     * made before mine. 0 when there is no lobby or it is not startable.
     *
     * <p>Computed on each call, never stored.
     */
    public static int queuePosition(ArenaLobbies lobbies, ArenaLobby ours) {
        if (lobbies == null || ours == null || !ArenaLobbies.startable(ours)) {
            return 0;
        }
        // Counting starts at 1 for our own place. With startable lobbies made at 100 and 200 and
        // ours at 200, only the one at 100 counts, giving position 2. An equal madeAt pushes
        // neither lobby back, so both share a position.
        int ahead = 1;
        // Only startable lobbies at the same arena key compete for a place.
        for (ArenaLobby one : lobbies.at(ours.arenaKey())) {
            if (one == ours || !ArenaLobbies.startable(one)) {
                continue;
            }
            if (one.madeAt() < ours.madeAt()) {
                ahead++;
            }
        }
        return ahead;
    }
}
