package com.nornelio.dmzsparking.cup;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.TournamentDefinition;
import com.dragonminez.server.world.dimension.OtherworldDimension;
import com.dragonminez.server.world.tournament.Tournament;
import com.nornelio.dmzsparking.comfort.ComfortConfig;
import com.nornelio.dmzsparking.place.SuperPlaces;
import com.nornelio.dmzsparking.story.StoryRings;
import com.nornelio.dmzsparking.story.classic.RingBooking;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Where a host stands when opening a cup.
 *
 * <p>On the Budokai lawns, or, with cup arenas switched on, on Baba's ring,
 * Cell's ring, the Universe 6 arena, the expo stage, the void stage or the
 * Otherworld ring.</p>
 */
public final class CupVenues {

    private CupVenues() {
    }

    /**
     * How far, in blocks, a host may stand from a hand-set ring spot, and how
     * close a DragonMineZ run may come to one of our rings.
     */
    static final double SUPER_REACH = 64.0;

    /** Baba's ring in her palace. */
    static final RingBooking.Arena BABA_RING = new RingBooking.Arena(
            new ResourceLocation("dragonminez", "baba_palace"), "baba", 0, false, "Baba's ring");

    /** The venue a host stands at: its number, its ring, and why it is refused, if it is. */
    public record Venue(int venue, ServerLevel level, BlockPos ring, String refused) {
    }

    /**
     * {@code null} where the host stands at no venue of ours. Otherwise the
     * venue there — free, taken or refused. On the lawns the first free lawn.
     */
    static Venue at(ServerPlayer host, Tournament.Progress data) {
        ServerLevel level = host.m_284548_();
        BlockPos pos = host.m_20183_();

        // The lawns first.
        Tournament.RingAnchor.Area lawns = CupService.budokaiAt(level, pos);
        if (lawns != null) {
            // A 0 here means every lawn is taken. The refusal then carries venue 0 and no ring.
            int venue = CupService.firstFreeVenue(data);
            return venue == 0
                    ? new Venue(0, level, null, "message.dmzsparking.cup.full")
                    : new Venue(venue, level, CupService.ring(lawns, venue), null);
        }
        // The arenas only with the comfort option on.
        if (!ComfortConfig.cupArenas()) return null;

        RingBooking.Ring baba = RingBooking.ringAt(level, pos, BABA_RING);
        // Arena numbers follow ARENAS: 5 baba, 6 cell, 7 universe6, 8 expo, 9 void, 10 otherworld.
        // Reordering ARENAS must be matched here.
        if (baba != null) return checked(data, level, CupRules.FIRST_ARENA, baba.centre());

        RingBooking.Ring cell = RingBooking.ringAt(level, pos, RingBooking.CELL_RING);
        if (cell != null) return checked(data, level, CupRules.FIRST_ARENA + 1, cell.centre());

        // Then the hand-set ring spots, and last the Otherworld ring.
        Venue arena = superRing(data, level, host, SuperPlaces.ARENA, SuperPlaces.ARENA_RING, CupRules.FIRST_ARENA + 2);
        // Each spot is tried only when the one before gave nothing, so the first match wins.
        if (arena == null) arena = superRing(data, level, host, SuperPlaces.PALACE, SuperPlaces.EXPO_STAGE, CupRules.FIRST_ARENA + 3);
        if (arena == null) arena = superRing(data, level, host, SuperPlaces.VOID, SuperPlaces.VOID_STAGE, CupRules.FIRST_ARENA + 4);
        if (arena == null) {
            BlockPos ring = otherworldRing(level, pos);
            arena = ring == null ? null : checked(data, level, CupRules.FIRST_ARENA + 5, ring);
        }
        return arena;
    }

    /**
     * The ring of the Otherworld tournament area the position lies in, taken
     * from the "otherworld" tournament definition; {@code null} elsewhere.
     */
    static BlockPos otherworldRing(ServerLevel level, BlockPos pos) {
        if (!OtherworldDimension.OTHERWORLD_KEY.equals(level.m_46472_())) return null;
        // DragonMineZ' own arena there is not ours.
        if (Tournament.RingAnchor.arenaAt(level, pos) != null) return null;
        Tournament.RingAnchor.Area area = Tournament.RingAnchor.areaAt(level, pos);
        TournamentDefinition def = ConfigManager.getTournament("otherworld");
        // A missing definition or ring offset gives no ring, and so no Otherworld venue.
        TournamentDefinition.RingOffset offset = def == null ? null : def.getRing();
        if (area == null || offset == null) return null;
        // The offset is turned with the area's rotation before it is placed in the world.
        return Tournament.RingAnchor.toWorld(area.box(), area.rotation(), offset.x(), offset.y(), offset.z());
    }

    /** A row of the board: venue number, state key and its argument. */
    public record Line(int venue, String state, String arg) {
    }

    /** The board at the host's place: all lawns there, or the one arena. */
    static List<Line> board(ServerPlayer player, Tournament.Progress data) {
        List<Line> out = new ArrayList<>();
        Venue here = at(player, data);
        // On the lawns at() never returns null, so a refused lawn still lists all four lawns.
        boolean lawns = CupService.budokaiAt(player.m_284548_(), player.m_20183_()) != null;
        // Off every venue, or away from the lawns with arenas off, the board is empty.
        if (here == null) return out;
        if (!lawns) {                      // an arena: only its own venue
            out.add(line(player, data, here.venue(), here.refused()));
            return out;
        }
        for (int venue = 1; venue <= CupRules.VENUES.length; venue++)
            out.add(line(player, data, venue, CupService.venueFree(data, venue)
                    ? null : "message.dmzsparking.cup.full"));
        // DragonMineZ' own running cup gets a line of its own.
        Tournament.Run dmz = CupWatchers.dmzRun(data, player.m_284548_());
        // Rounds are shown from 1, so round 0 shows as 1.
        if (dmz != null) out.add(new Line(CupRules.DMZ_CUP, "gui.dmzsparking.cup.board.dmz.running",
                String.valueOf(dmz.getBracket().getRound() + 1)));
        return out;
    }

    private static Line line(ServerPlayer player, Tournament.Progress data, int venue, String refused) {
        // Look for both ladders of the venue, mixed first.
        Tournament.Run run = data.getRun(CupRules.mixedId(venue));
        run = run != null ? run : data.getRun(CupRules.pureId(venue));
        if (run != null && !run.getParticipants().isEmpty()) {
            // The first participant is taken as the host.
            UUID host = run.getParticipants().get(0);
            ServerPlayer one = player.f_8924_.m_6846_().m_11259_(host);
            return new Line(venue, "gui.dmzsparking.cup.board.running",
                    (one != null ? one.m_36316_().getName() : "?") + "|"
                            + (run.getBracket().getRound() + 1));
        }
        return refused == null ? new Line(venue, "gui.dmzsparking.cup.board.free", "")
                : new Line(venue, refused, "");
    }

    private static Venue superRing(Tournament.Progress data, ServerLevel level, ServerPlayer host,
                                   ResourceKey<Level> world,
                                   Vec3 spot, int venue) {
        // Squared distances are compared, so 64 blocks becomes 4096.
        if (level.m_46472_() != world || host.m_20182_().m_82557_(spot) > SUPER_REACH * SUPER_REACH) return null;
        // A story holding this world's ring refuses the cup there.
        if (StoryRings.held(level.m_7654_(), world))
            return new Venue(venue, level, BlockPos.m_274446_(spot), "message.dmzsparking.cup.story_here");
        return checked(data, level, venue, BlockPos.m_274446_(spot));
    }

    /** One verdict for all arenas: taken by a cup of ours first, then too close to a DragonMineZ run. */
    private static Venue checked(Tournament.Progress data, ServerLevel level, int venue, BlockPos ring) {
        if (!CupService.venueFree(data, venue))
            return new Venue(venue, level, ring, "message.dmzsparking.cup.full");
        // Only runs in the same dimension and with a ring centre count. A centre within 64 blocks
        // of our ring refuses it.
        for (Tournament.Run run : data.activeRuns()) {
            BlockPos c = run.getRingCentre();
            if (c != null && level.m_46472_().equals(run.getDimension())
                    && c.m_123331_(ring) <= SUPER_REACH * SUPER_REACH)
                return new Venue(venue, level, ring, "message.dmzsparking.cup.dmz_here");
        }
        return new Venue(venue, level, ring, null);
    }
}
