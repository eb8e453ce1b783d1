package com.nornelio.dmzsparking.cup;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.TournamentDefinition;
import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.server.world.tournament.Tournament;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.battlepower.BattlePower;
import com.nornelio.dmzsparking.battlepower.BattlePowerApply;
import com.nornelio.dmzsparking.battlepower.BattlePowerText;
import com.nornelio.dmzsparking.comfort.ComfortConfig;
import com.nornelio.dmzsparking.dmz.mixin.TournamentServiceInvoker;
import com.nornelio.dmzsparking.fighter.LivingWorldView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The cup: the range is taken from the arena itself (the Budokai structure of DMZ)
 * and the venue marks from one list (CupRules.VENUES). Every operation re-validates
 * where the host actually stands, so the GUI takes no such decision on its own.
 */
public final class CupService {

    /** Prefix of the message keys for a cup that has ended. */
    public static final String ENDED = "message.dmzsparking.cup.ended.";

    public static final ResourceLocation BUDOKAI
            = ResourceLocation.fromNamespaceAndPath("dragonminez", "budokai_tenkaichi");

    /**
     * Used only to pick a concrete mob for each seat; the seeding itself comes from the draw
     * value.
     */
    private static final Random RANDOM = new Random();

    private CupService() {
    }

    /** The Budokai area the position stands in, or null anywhere else. */
    static Tournament.RingAnchor.Area budokaiAt(ServerLevel level, BlockPos pos) {
        StructureStart start = Tournament.RingAnchor.arenaAt(level, pos);
        if (start == null) return null;
        // Only an arena whose structure is registered as the Budokai counts; any other arena
        // yields null.
        var id = level.m_9598_().m_175515_(Registries.f_256944_).m_7981_(start.m_226861_());
        if (!BUDOKAI.equals(id)) return null;
        return Tournament.RingAnchor.areaAt(level, pos);
    }

    /** The configured mark of a venue, in the area the host stands in. */
    static BlockPos ring(Tournament.RingAnchor.Area area, int venue) {
        // Venues count from 1, so venue 0 or one past VENUES.length is out of the array.
        int[] v = CupRules.VENUES[venue - 1];
        return Tournament.RingAnchor.toWorld(area.box(), area.rotation(), v[0], v[1], v[2]);
    }

    /** Our run of a human if he is in one, otherwise null. */
    static Tournament.Run ourRunOf(ServerPlayer player) {
        Tournament.Run run = Tournament.Progress.get(player.m_284548_()).runOf(player.m_20148_());
        return run != null && CupRules.ours(run.getTournamentId()) ? run : null;
    }

    /** Is a venue free: no run under either its pure or its mixed id. */
    static boolean venueFree(Tournament.Progress data, int venue) {
        // A venue counts as taken while either of its two ids has a run.
        return data.getRun(CupRules.pureId(venue)) == null
                && data.getRun(CupRules.mixedId(venue)) == null;
    }

    /** The lowest free venue, or 0 when all are taken. */
    static int firstFreeVenue(Tournament.Progress data) {
        // 0 means no venue is free, since real venues start at 1.
        for (int venue = 1; venue <= CupRules.VENUES.length; venue++) {
            if (venueFree(data, venue)) return venue;
        }
        return 0;
    }

    /** The host with his party members, or with his accepted guests standing nearby and free. */
    static List<ServerPlayer> entrants(ServerPlayer host) {
        List<ServerPlayer> out = new ArrayList<>();
        // The host is always added first, so he is participant 0 of the run; stop, remove, leave
        // and the offer all identify the host as participant 0.
        out.add(host);
        if (PartyManager.isInParty(host)) {
            for (var member : PartyManager.getAllPartyMembers(host)) {
                if (!member.m_20148_().equals(host.m_20148_())) out.add(member);
            }
            return out;
        }
        Tournament.Progress data = Tournament.Progress.get(host.m_284548_());
        for (var id : CupInvites.acceptedOf(host.m_20148_())) {
            var guest = host.f_8924_.m_6846_().m_11259_(id);
            // A guest is skipped when offline, in another level, over 64 blocks away or already in
            // a run. He stays accepted and counts again once back.
            if (guest == null || guest.m_9236_() != host.m_9236_()) continue;
            if (guest.m_20270_(host) > 64.0) continue;
            if (data.runOf(id) != null) continue;
            out.add(guest);
        }
        return out;
    }

    /** Everyone close enough to invite right now: nearby, free, and not invited by someone else. */
    static List<ServerPlayer> invitable(ServerPlayer host) {
        List<ServerPlayer> out = new ArrayList<>();
        // A host in a party brings his party and invites nobody.
        if (PartyManager.isInParty(host)) return out;
        Tournament.Progress data = Tournament.Progress.get(host.m_284548_());
        for (var one : host.m_284548_().m_6907_()) {
            UUID inviter = CupInvites.hostOf(one.m_20148_());
            // The invite radius is 32 blocks, while entrants keeps a guest up to 64, so an
            // accepted guest may drift a little and still take part.
            if (one == host || one.m_20270_(host) > 32.0) continue;
            if (data.runOf(one.m_20148_()) != null) continue;
            // Someone invited by another host is not offered here, and an already accepted guest
            // already shows up among the entrants.
            if (inviter != null && !inviter.equals(host.m_20148_())) continue;
            if (CupInvites.accepted(host.m_20148_(), one.m_20148_())) continue;
            out.add(one);
        }
        return out;
    }

    /** Inviting a guest is its own decision and must be checked on its own. */
    static String invite(ServerPlayer host, UUID guestId) {
        Tournament.Progress data = Tournament.Progress.get(host.m_284548_());
        String refused = refusal(host, data);
        if (refused != null) return refused;
        // The general refusal is checked first, so a party host at a bad venue gets that reason
        // rather than this one.
        if (PartyManager.isInParty(host)) return "message.dmzsparking.cup.party_comes";
        ServerPlayer guest = null;
        for (var one : invitable(host)) {
            if (one.m_20148_().equals(guestId)) guest = one;
        }
        if (guest == null) return "message.dmzsparking.cup.no_guest";
        // The limit of 16 counts the new guest too, so a host with 15 entrants can invite no more.
        if (entrants(host).size() + 1 > 16) return "message.dmzsparking.cup.count";
        return CupInvites.invite(host, guest);
    }

    /** Why the host may not start a cup here, or null when he may. */
    static String refusal(ServerPlayer host, Tournament.Progress data) {
        CupVenues.Venue venue = CupVenues.at(host, data);
        if (venue == null) return "message.dmzsparking.cup.not_here";
        // A party member who is not the leader may not host for the party.
        if (PartyManager.isInParty(host) && !PartyManager.isPartyLeader(host)) {
            return "message.dmzsparking.cup.leader_only";
        }
        for (var one : entrants(host)) {
            if (data.runOf(one.m_20148_()) != null) {
                // The host and his entrants get separate messages when one of them is already in a
                // run.
                return one == host
                        ? "message.dmzsparking.cup.busy"
                        : "message.dmzsparking.cup.member_busy";
            }
        }
        return venue.refused();
    }

    public static void sendOffer(ServerPlayer player, String note) {
        CupNet.send(player, offer(player, note));
    }

    /** The offer without an NPC host. */
    static CupOfferS2C offer(ServerPlayer player, String note) {
        return offer(player, note, -1, "", false);
    }

    /**
     * Everything the GUI renders, recomputed from the run and the area, so the
     * state shown is never the one the client guessed on its own.
     */
    static CupOfferS2C offer(ServerPlayer player, String note, int npc, String npcName, boolean dmzHost) {
        Tournament.Progress data = Tournament.Progress.get(player.m_284548_());
        Tournament.Run run = ourRunOf(player);
        // A null note is treated as no note.
        String word = note == null ? "" : note;
        List<CupOfferS2C.Person> people = new ArrayList<>();
        List<CupVenues.Line> board = CupVenues.board(player, data);
        if (run != null) {
            // With no participants the host is null, and equals(null) shows nobody as host.
            UUID host = run.getParticipants().isEmpty() ? null : run.getParticipants().get(0);
            for (var id : run.getParticipants()) {
                var one = player.f_8924_.m_6846_().m_11259_(id);
                people.add(new CupOfferS2C.Person(id, one != null ? one.m_36316_().getName() : "?",
                        power(one), run.isAlive(id)));
            }
            var entry = CupState.of(player.f_8924_).get(run.getTournamentId());
            // State 2: the player is in one of our runs; ring out comes from the stored cup entry.
            return new CupOfferS2C((byte) 2, CupRules.venueOf(run.getTournamentId()),
                    player.m_20148_().equals(host), entry != null && entry.ringOut(),
                    people, List.of(), false, word, npc, npcName, dmzHost, board, List.of(), 0, null);
        }
        UUID inviter = CupInvites.hostOf(player.m_20148_());
        if (inviter != null) {
            ServerPlayer host = player.f_8924_.m_6846_().m_11259_(inviter);
            people.add(new CupOfferS2C.Person(inviter,
                    host != null ? host.m_36316_().getName() : "?", power(host), true));
            CupVenues.Venue there = host == null ? null : CupVenues.at(host, data);
            // State 3: the player holds an invite. The venue is 0 when the inviter is offline or
            // not at a venue.
            return new CupOfferS2C((byte) 3, there == null ? 0 : there.venue(), false,
                    CupInvites.accepted(inviter, player.m_20148_()),
                    people, List.of(), false, word, npc, npcName, dmzHost, board, List.of(), 0,
                    CupWatchers.ringOf(player));
        }
        List<CupOfferS2C.Entrant> pool = new ArrayList<>();
        // known strengths of the story and living figures, for the fill order
        Map<String, Long> strengths = new LinkedHashMap<>();
        for (var one : entrants(player)) {
            // The host's own entry gets 1 | 132 = 133, every other entrant 1.
            int flags = 1 | (one == player ? 132 : 0);
            pool.add(new CupOfferS2C.Entrant((byte) 0, one.m_20148_().toString(),
                    one.m_36316_().getName(), "", "", power(one), 0L, 0L, 0L, flags));
        }
        for (var one : invitable(player)) {
            pool.add(new CupOfferS2C.Entrant((byte) 0, one.m_20148_().toString(),
                    one.m_36316_().getName(), "", "", power(one), 0L, 0L, 0L,
                    CupInvites.pending(player.m_20148_(), one.m_20148_()) ? 2 : 0));
        }
        // The computer roster is the one of the mixed tournament of this venue
        // (venue 1 when the player stands at none).
        CupVenues.Venue here = CupVenues.at(player, data);
        int venue = here == null ? 0 : here.venue();
        // With no venue here (0) the roster of venue 1's mixed tournament is shown, so the pool is
        // never empty just because the player stands elsewhere.
        TournamentDefinition mixed = ConfigManager.getTournament(CupRules.mixedId(Math.max(1, venue)));
        if (mixed != null) {
            for (var one : computers(player, mixed).values()) {
                // Only living (1) and met (2) figures with a known power feed the fill order.
                // startsWith("?") skips both "?" and "???", and tier and title seats never count.
                if (one.source() == 1 || one.source() == 2) {
                    if (!one.power().startsWith("?")) {
                        strengths.put(one.key(), BattlePower.of(one.entity()));
                    }
                }
                pool.add(new CupOfferS2C.Entrant(one.source(), one.key(), one.name(), one.origin(),
                        one.look(), one.power(), Math.round(one.dmz().health()),
                        Math.round(one.dmz().melee()), Math.round(one.dmz().ki()), one.flags()));
            }
        }
        String refused = refusal(player, data);
        // State 0 when a cup may start here, 1 when refused. A note passed in is shown before the
        // refusal key.
        return new CupOfferS2C(refused == null ? (byte) 0 : (byte) 1, venue,
                true, false, List.of(), pool, mixed != null,
                !word.isEmpty() ? word : refused == null ? "" : refused, npc, npcName, dmzHost, board,
                CupRules.fillOrder(strengths, BattlePowerApply.trueValue(player)),
                ComfortConfig.cupFill(), CupWatchers.ringOf(player));
    }

    /** A player's power as shown: "???" when hidden, "?" when not known yet. */
    private static String power(ServerPlayer player) {
        // An offline player counts as value 0, which shows as "?" unless that value reads as
        // hidden.
        long value = player == null ? 0L : BattlePowerApply.trueValue(player);
        return BattlePowerText.hidden(value) ? "???"
                : value > 0L ? Long.toString(value) : "?";
    }

    /** The same question for a figure: "?" whenever its power is not known. */
    private static String power(String entity) {
        // A pool entry ("#...") or missing entity counts as unknown. Unlike the player version, a
        // hidden value also shows "?" here.
        long value = entity == null || entity.startsWith("#") ? 0L : BattlePower.of(entity);
        return value <= 0L || BattlePowerText.hidden(value) ? "?" : BattlePowerText.of(value);
    }

    /**
     * One computer figure to be picked: where it comes from (source), the key used
     * to send it back, its entity ("#..." for a pool), its shown power, its values
     * and its tier, title and flags.
     */
    record Cpu(byte source, String key, String name, String origin, String look, String power,
               String entity, CupGuests.Values dmz, int tier, int title, int flags) {
    }

    /** Keys of the three title figures, in seat order. */
    static final String[] TITLES = {"semi", "finalist", "champion"};

    /**
     * The computer seats the host may pick from: the usable contenders and title
     * figures of the tournament, the guests he has met and the fighters living
     * around him.
     */
    static Map<String, Cpu> computers(ServerPlayer host, TournamentDefinition def) {
        Map<String, Cpu> out = new LinkedHashMap<>();
        for (int i = 0; i < def.getContenders().size(); i++) {
            var f = def.getContenders().get(i);
            if (f.isUsable()) {
                // The key and tier keep the contender index i, while the origin label counts from
                // 1. Unusable contenders leave gaps in the indices.
                out.put("tier:" + i, cpu((byte) 3, "tier:" + i, Integer.toString(i + 1), f, i, -1, 0));
            }
        }
        // the three title figures, each a seat of its own
        var titles = new TournamentDefinition.Fighter[]{
                def.getSemifinalist(), def.hasFinalist() ? def.getFinalist() : null, def.getChampion()};
        for (int t = 0; t < titles.length; t++) {
            if (titles[t] != null && titles[t].isUsable()) {
                out.put("title:" + TITLES[t], cpu((byte) 3, "title:" + TITLES[t], TITLES[t],
                        titles[t], -1, t, 64));
            }
        }
        for (var g : CupGuests.met(host)) {
            String saga = BattlePower.sagaOf(g.entity());
            // putIfAbsent keeps the first entry for a key. Met figures are keyed by entity id, and
            // a living fighter with the same key never replaces them.
            out.putIfAbsent(g.entity(), new Cpu((byte) 2, g.entity(), nameOf(g.entity()),
                    saga == null ? "" : saga, g.entity(), power(g.entity()), g.entity(), g.values(), -1, -1, 0));
        }
        // the fighters living around the host right now
        for (var m : LivingWorldView.cupFighters(host)) {
            var v = CupGuests.ofType(m.type());
            if (v != null) {
                // Worked flags: a friend gets 8 | 32 = 40, a rival 16 | 32 = 48, both 56, neither
                // 0.
                int flags = (m.friend() ? 8 : 0)
                        | (m.rival() ? 16 : 0)
                        | (m.friend() || m.rival() ? 32 : 0);
                out.putIfAbsent(m.key(), new Cpu((byte) 1, m.key(), m.name(),
                        "", m.type(), m.power(), m.type(), v, -1, -1, flags));
            }
        }
        return out;
    }

    private static Cpu cpu(byte source, String key, String origin, TournamentDefinition.Fighter f,
                           int tier, int title, int flags) {
        String id = f.getEntityId();
        // A pool entity has no single mob, so it shows no name and no look.
        boolean pool = id == null || id.startsWith("#");
        return new Cpu(source, key, pool ? "" : nameOf(id), origin, pool ? "" : id, power(id), id,
                CupGuests.of(f), tier, title, flags);
    }

    private static String nameOf(String entity) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(entity));
        // An id that is not a registered entity type is shown as the raw id.
        return type == null ? entity : type.m_20675_();
    }

    /**
     * Seat the fighters and open a run under the venue's pure or mixed id. The
     * seeding is drawn from the given draw value, which is logged.
     */
    static String confirm(ServerPlayer host, boolean ringOut, List<String> picks,
                          CupGuests.Mode mode, int percent, long draw) {
        ServerLevel level = host.m_284548_();
        Tournament.Progress data = Tournament.Progress.get(level);
        String refused = refusal(host, data);
        if (refused != null) return refused;
        CupVenues.Venue where = CupVenues.at(host, data);
        int venue = where.venue();
        // Ring out is only kept on lawn venues; anywhere else it is forced off, whatever the
        // client asked.
        ringOut = ringOut && CupRules.lawn(venue);
        // The cup is mixed exactly when at least one computer was picked, and that also chooses
        // the pure or mixed id.
        boolean mixed = !picks.isEmpty();
        String id = mixed ? CupRules.mixedId(venue) : CupRules.pureId(venue);
        TournamentDefinition def = ConfigManager.getTournament(id);
        if (def == null) return "message.dmzsparking.cup.unavailable";
        List<ServerPlayer> players = entrants(host);
        Map<String, Cpu> offered = mixed ? computers(host, def) : Map.of();
        List<Cpu> bracket = new ArrayList<>();
        List<Cpu> finals = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        for (String pick : picks) {
            // A pick is a role, a colon and a key, e.g. "F:title:champion" looks up
            // "title:champion". An unknown role gives null and refuses the whole confirm.
            Cpu one = role(pick) == '\0' ? null : offered.get(pick.substring(2));
            // A duplicate key is refused like an unknown one, so one offered figure fills at most
            // one seat.
            if (one == null || !keys.add(one.key())) return "message.dmzsparking.cup.no_story_guest";
            (pick.charAt(0) == 'F' ? finals : bracket).add(one);
        }
        // A pure cup needs two players, while a mixed one may have a single player as long as
        // computers fill the bracket.
        if (!mixed && players.size() < 2) return "message.dmzsparking.cup.too_few";
        // The count takes players and bracket computers, from 2 to 16. Finalists sit in the title
        // chain and are not counted here.
        if (players.size() + bracket.size() < 2 || players.size() + bracket.size() > 16) {
            return "message.dmzsparking.cup.count";
        }
        if (!CupRules.finalsFit(finals.size())) return "message.dmzsparking.cup.finalists";
        // no fight outside of consented PvP: no party + no PvP = no 1v1
        if (players.size() > 1 && !PartyManager.isInParty(host) && !host.f_8924_.m_129799_()) {
            return "message.dmzsparking.cup.pvp_off";
        }
        // resolve first, touch nothing: a bad entity must not leave half a seeding behind
        Set<String> used = new HashSet<>();
        Map<String, String> slotOf = new LinkedHashMap<>(); // key -> concrete mob
        Map<String, Integer> sources = new LinkedHashMap<>(); // mob -> tier
        Map<String, CupGuests.Values> values = new LinkedHashMap<>(); // mob -> settings
        for (Cpu one : bracket) {
            String fighter = resolve(one, used);
            if (fighter.isEmpty()) return "message.dmzsparking.cup.no_fighter";
            slotOf.put(one.key(), fighter);
            if (one.tier() >= 0) {
                sources.put(fighter, one.tier());
                // tournament contenders keep their own values in DMZ mode
                if (mode != CupGuests.Mode.DMZ) {
                    values.put(fighter, CupGuests.values(mode, one.dmz(), host, percent));
                }
            } else {
                // met and living figures always take the values chosen for this fight
                values.put(fighter, CupGuests.values(mode, one.dmz(), host, percent));
            }
        }
        // the finalists are seated into the title chain by strength
        String[] chain = {"", "", ""};
        List<Double> strengths = new ArrayList<>();
        List<CupGuests.Values> finalValues = new ArrayList<>();
        for (Cpu one : finals) {
            // Title figures keep their configured values; any other finalist takes the values
            // chosen for this fight.
            CupGuests.Values v = one.title() >= 0 ? one.dmz()
                    : CupGuests.values(mode, one.dmz(), host, percent);
            finalValues.add(v);
            strengths.add(CupGuests.strength(v));
        }
        // seats[i] is the chain index (0 semi, 1 finalist, 2 champion) for finals[i]. Seats no
        // finalist takes stay "" in the chain.
        int[] seats = CupRules.titleSeats(strengths);
        // The source code stored for each title seat: seat 0 gets -1, seat 1 gets -3, seat 2 gets
        // -2. Contenders store their tier index (0 and up) instead, so these never clash.
        int[] source = {-1, -3, -2};
        for (int i = 0; i < finals.size(); i++) {
            String fighter = resolve(finals.get(i), used);
            if (fighter.isEmpty()) return "message.dmzsparking.cup.no_fighter";
            chain[seats[i]] = fighter;
            sources.put(fighter, source[seats[i]]);
            values.put(fighter, finalValues.get(i));
        }
        List<String> playerKeys = new ArrayList<>();
        for (var one : players) playerKeys.add(one.m_20148_().toString());
        List<String> board = CupRules.draw(playerKeys, new ArrayList<>(slotOf.keySet()), draw);
        if (board == null) return "message.dmzsparking.cup.count";
        // Every non-empty key is either a computer key from slotOf or a player UUID string from
        // playerKeys. UUID.fromString therefore only ever sees player keys, and empty keys stay
        // empty.
        for (int i = 0; i < board.size(); i++) {
            String key = board.get(i);
            board.set(i, key.isEmpty() ? ""
                    : slotOf.containsKey(key) ? slotOf.get(key)
                    : Tournament.Bracket.slotFor(UUID.fromString(key)));
        }
        BlockPos ring = where.ring();
        List<UUID> participants = new ArrayList<>();
        for (var one : players) participants.add(one.m_20148_());
        // The rules deadline is in game ticks: with the default of 60 seconds the run must be
        // accepted within 60 * 20 = 1200 ticks.
        var run = Tournament.Run.load(runTag(id,
                PartyManager.isInParty(host) ? PartyManager.getPartyId(host) : null,
                participants, bracketTag(id, board, sources, chain[0], chain[1], chain[2]),
                level.m_46467_() + def.rulesAcceptSecondsOr(60) * 20L, ring,
                level.m_46472_().m_135782_().toString()));
        // the venue must still be free before the run is stored
        if (!venueFree(data, venue)) return "message.dmzsparking.cup.full";
        // Storing the run comes before the invites are handed over and the cup state is written,
        // so neither exists without a run.
        data.putRun(run);
        CupInvites.handedOver(host.m_20148_());
        CupState.of(host.f_8924_).put(id, new CupState.Entry(host.m_20148_(), ringOut,
                level.m_46467_(), values));
        DMZSparking.LOGGER.info("[Cup] {} hosts {} at venue {} ({}, {} in {}), {} players, {} in the bracket, finalists {}, values {} {} %, ring out {}, draw {}.",
                host.m_36316_().getName(), id, venue, CupRules.arenaOf(venue), ring.m_123344_(),
                level.m_46472_().m_135782_(), players.size(), bracket.size(), Arrays.toString(chain),
                mode, percent, ringOut, draw);
        Component name = Component.m_237115_(def.displayNameOr("tournament.dmzsparking.cup"));
        for (var one : players) {
            one.m_213846_(Component.m_237110_("message.dmzsparking.cup.entered", name, venue)
                    .m_130940_(ChatFormatting.GOLD));
        }
        // Opened only after the run and its values are stored, so the service finds the run when
        // it starts.
        Tournament.Service.openForAll(level, run);
        return null;
    }

    /**
     * The role of a pick: 'Q' or 'F' before a colon. Unknown labels answer with
     * none - a client may send anything.
     */
    static char role(String pick) {
        // The length must be over 2 so a bare "Q:" or "F:" without a key is refused.
        return pick != null && pick.length() > 2 && pick.charAt(1) == ':'
                && (pick.charAt(0) == 'Q' || pick.charAt(0) == 'F') ? pick.charAt(0) : '\0';
    }

    /** One pick, one concrete mob, or nothing at all. */
    private static String resolve(Cpu one, Set<String> used) {
        Set<String> before = new HashSet<>(used);
        String fighter = Tournament.Bracket.resolveFighter(one.entity(), used, RANDOM);
        // resolveFighter adds its pick to used. If used did not grow, the mob was already taken by
        // an earlier seat, so this counts as no fighter and two seats never share one mob.
        return fighter.isEmpty() || used.size() == before.size() ? "" : fighter;
    }

    /** The bracket part of a run: seeds, title chain and the source of every computer fighter. */
    static CompoundTag bracketTag(String id, List<String> board, Map<String, Integer> sources,
                                  String semi, String finalist, String champion) {
        var tag = new CompoundTag();
        tag.m_128359_("tournament", id);
        tag.m_128359_("format", TournamentDefinition.Format.BRACKET.name());
        tag.m_128405_("round", 0);
        tag.m_128379_("eliminated", false);
        tag.m_128379_("completed", false);
        tag.m_128359_("semifinalist", semi);
        tag.m_128359_("finalist", finalist);
        tag.m_128359_("champion", champion);
        var sourceList = new ListTag();
        for (var e : sources.entrySet()) {
            var one = new CompoundTag();
            one.m_128359_("id", e.getKey());
            one.m_128405_("source", e.getValue());
            sourceList.add(one);
        }
        tag.m_128365_("sources", sourceList);
        var seeds = new ListTag();
        for (var seed : board) {
            var one = new CompoundTag();
            one.m_128359_("id", seed);
            seeds.add(one);
        }
        tag.m_128365_("seeds", seeds);
        tag.m_128365_("winners", new ListTag());
        return tag;
    }

    /** A new run in its rules phase, with the first participant active. */
    static CompoundTag runTag(String id, UUID party, List<UUID> participants, CompoundTag bracket,
                              long rulesDeadline, BlockPos ring, String dimension) {
        var tag = new CompoundTag();
        tag.m_128359_("tournament", id);
        if (party != null) tag.m_128362_("party", party);
        tag.m_128365_("participants", uuids(participants));
        tag.m_128365_("eliminated", new ListTag());
        tag.m_128365_("accepted", new ListTag());
        tag.m_128365_("declined", new ListTag());
        tag.m_128365_("ready", new ListTag());
        tag.m_128365_("bracket", bracket);
        if (!participants.isEmpty()) tag.m_128362_("active", participants.get(0));
        tag.m_128359_("phase", "RULES");
        tag.m_128356_("phaseDeadline", rulesDeadline);
        tag.m_128379_("revealed", false);
        tag.m_128379_("finished", false);
        tag.m_128405_("ringX", ring.m_123341_());
        tag.m_128405_("ringY", ring.m_123342_());
        tag.m_128405_("ringZ", ring.m_123343_());
        tag.m_128359_("dimension", dimension);
        return tag;
    }

    private static ListTag uuids(List<UUID> ids) {
        var list = new ListTag();
        for (UUID id : ids) {
            var one = new CompoundTag();
            one.m_128362_("id", id);
            list.add(one);
        }
        return list;
    }

    /** Stopping a cup eliminates every participant of it. */
    static String stop(ServerPlayer host) {
        Tournament.Run run = ourRunOf(host);
        if (run == null || run.isFinished()) return "message.dmzsparking.cup.no_run";
        if (run.getParticipants().isEmpty()
                || !run.getParticipants().get(0).equals(host.m_20148_())) {
            return "message.dmzsparking.cup.host_only";
        }
        Tournament.Progress data = Tournament.Progress.get(host.m_284548_());
        for (var id : run.getParticipants()) {
            var one = host.f_8924_.m_6846_().m_11259_(id);
            if (one != null) {
                one.m_213846_(Component.m_237110_("message.dmzsparking.cup.stopped", host.m_7755_())
                        .m_130940_(ChatFormatting.RED));
            }
            // The host is eliminated too, so the whole run ends with nobody alive.
            run.eliminate(id);
        }
        run.setActiveFighter(null);
        run.setActiveRival(null);
        run.setPhase(Tournament.Run.Phase.INTERMISSION);
        // Marks the progress dirty so the eliminations are saved.
        data.m_77762_();
        DMZSparking.LOGGER.info("[Cup] {} stopped {}.", host.m_36316_().getName(), run.getTournamentId());
        return null;
    }

    /** Sending out a guest: only the host may, and only while the guest is not fighting. */
    static String remove(ServerPlayer host, UUID guest) {
        Tournament.Run run = ourRunOf(host);
        // Before a run exists, sending a guest out just withdraws his invite.
        if (run == null || run.isFinished()) return CupInvites.revoke(host, guest);
        if (run.getParticipants().isEmpty()
                || !run.getParticipants().get(0).equals(host.m_20148_())) {
            return "message.dmzsparking.cup.host_only";
        }
        // The host cannot send himself out, and an already eliminated guest is refused.
        if (guest == null || guest.equals(host.m_20148_()) || !run.isAlive(guest)) {
            return "message.dmzsparking.cup.no_guest";
        }
        if (Tournament.Manager.isFighting(guest)) return "message.dmzsparking.cup.guest_fighting";
        drop(host, run, guest, "message.dmzsparking.cup.you_removed", "message.dmzsparking.cup.removed");
        DMZSparking.LOGGER.info("[Cup] {} removed {} from {}.",
                host.m_36316_().getName(), guest, run.getTournamentId());
        return null;
    }

    /** Giving up a cup you have entered. */
    static String leave(ServerPlayer guest) {
        Tournament.Run run = ourRunOf(guest);
        if (run == null || run.isFinished()) return "message.dmzsparking.cup.no_run";
        // The host has to stop the cup instead of leaving it.
        if (!run.getParticipants().isEmpty() && run.getParticipants().get(0).equals(guest.m_20148_())) {
            // the host does not give up, he stops
            return "message.dmzsparking.cup.host_leaves";
        }
        if (!run.isAlive(guest.m_20148_())) return "message.dmzsparking.cup.no_run";
        if (Tournament.Manager.isFighting(guest.m_20148_())) {
            return "message.dmzsparking.cup.leave_fighting";
        }
        drop(guest, run, guest.m_20148_(), "message.dmzsparking.cup.you_left", "message.dmzsparking.cup.left");
        DMZSparking.LOGGER.info("[Cup] {} gave up in {}.", guest.m_36316_().getName(), run.getTournamentId());
        return null;
    }

    /** Eliminates a participant and tells everyone in the run. Both ways out of a cup end here. */
    private static void drop(ServerPlayer by, Tournament.Run run, UUID guest, String toHim, String toOthers) {
        Tournament.Progress data = Tournament.Progress.get(by.m_284548_());
        run.eliminate(guest);
        // The active pairing is cleared only when the dropped player is part of it; any other
        // pairing goes on.
        if (guest.equals(run.getActiveFighter()) || guest.equals(run.getActiveRival())) {
            run.setActiveFighter(null);
            run.setActiveRival(null);
            run.setPhase(Tournament.Run.Phase.INTERMISSION);
        }
        data.m_77762_();
        var gone = by.f_8924_.m_6846_().m_11259_(guest);
        String name = gone != null ? gone.m_36316_().getName() : guest.toString();
        // The dropped player is still listed among the participants, so he gets his own message
        // here.
        for (var id : run.getParticipants()) {
            var one = by.f_8924_.m_6846_().m_11259_(id);
            if (one != null) {
                one.m_213846_(Component.m_237110_(id.equals(guest) ? toHim : toOthers, name)
                        .m_130940_(ChatFormatting.RED));
            }
        }
        // re-send the bracket right away
        Tournament.Service.pushBracket(by.m_284548_(), run);
        // A player who left on his own already has his answer; only one removed by the host gets a
        // fresh offer.
        if (gone != null && gone != by) {
            // refresh the GUI of a player removed by someone else
            sendOffer(gone, "message.dmzsparking.cup.ended.removed");
        }
    }

    /** Sends the player the bracket of his running cup again. */
    static String reopen(ServerPlayer player) {
        Tournament.Run run = ourRunOf(player);
        if (run == null) return "message.dmzsparking.cup.no_run";
        TournamentServiceInvoker.dmzsparking$sendBracket(player, run.getTournamentId(), -1, false);
        return null;
    }

    /** Reports the venue marks around the player, one line per venue, to the log and the chat. */
    static int venues(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // Inside a Budokai every venue mark is reported; elsewhere only the venue the player
        // stands at.
        Tournament.RingAnchor.Area area = budokaiAt(level, player.m_20183_());
        if (area == null) {
            // outside a Budokai, report the venue the player stands at, if any
            CupVenues.Venue arena = CupVenues.at(player, Tournament.Progress.get(level));
            if (arena == null || arena.ring() == null) {
                player.m_213846_(Component.m_237115_("message.dmzsparking.cup.not_here"));
                return 0;
            }
            BlockPos marker = arena.ring();
            String line = String.format("[Cup] venue %d (%s) marker %s, below %s, feet %s, head %s, target Y %d, free %s",
                    arena.venue(), CupRules.arenaOf(arena.venue()), marker.m_123344_(),
                    block(level, marker.m_7495_()), block(level, marker),
                    block(level, marker.m_6630_(2)), marker.m_123342_(),
                    arena.refused() == null ? "yes" : arena.refused());
            DMZSparking.LOGGER.info(line);
            player.m_213846_(Component.m_237113_(line));
            return 1;
        }
        for (int venue = 1; venue <= CupRules.VENUES.length; venue++) {
            BlockPos marker = ring(area, venue);
            String line = String.format("[Cup] venue %d marker %s, below %s, feet %s, head %s, target Y %d, standing at the centre ring out %s",
                    venue, marker.m_123344_(), block(level, marker.m_7495_()),
                    block(level, marker), block(level, marker.m_6630_(2)), marker.m_123342_(),
                    CupRules.ringOut(marker.m_123341_(), marker.m_123343_(),
                            marker.m_123341_(), marker.m_123343_(), true));
            DMZSparking.LOGGER.info(line);
            player.m_213846_(Component.m_237113_(line));
        }
        return 1;
    }

    static String block(ServerLevel level, BlockPos pos) {
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(level.m_8055_(pos).m_60734_());
        // Only the path is shown, without the namespace.
        return key == null ? "?" : key.m_135815_();
    }
}
