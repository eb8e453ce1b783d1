package com.nornelio.dmzsparking.cruise;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.quest.SuperSagas;
import com.nornelio.dmzsparking.story.ClassicScenes;
import com.nornelio.dmzsparking.story.Encounters;
import com.nornelio.dmzsparking.story.Present;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The guests of Bulma's party aboard the Princess Bulma during the Beerus arc, in our own entity.
 *
 * <p>Each guest wears a DragonMineZ saga body or our own model; a body the build does not ship keeps its guest
 * away rather than breaking the place (see {@link #selfTest} and the log).
 *
 * <p>The party-rule: the party holds from Super 3 until Super 8 is done. A guest stands at the tables only within
 * his own window of Super parts.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class PartyGuests {

    /** The Super parts the party spans. */
    static final int FIRST = 3, LAST = 8;
    /** Where the fights happen, relative to the ship's anchor. */
    static final Vec3 FIGHT = new Vec3(78.5, 48.0, 0.5);
    /** The party floor's level and the x-range of the terrace, in template coordinates. */
    static final int FLOOR = 47, FROM_X = 70, TO_X = 125;

    /** The Super part whose fighters leave the tables while it runs. */
    static final int ROUND = 5;
    /** How far from the ship a player may be for the guests to stand. */
    static final double NEAR = 160.0;
    /** Prefix of our guests' NPC ids. */
    static final String NPC = "dmzsparking_ship_";

    /**
     * @param id        the guest's id, part of his NPC id and of the keys of his dialogue
     * @param body      the DragonMineZ saga body whose look (or size) he wears, or null for our own look at size 1
     * @param model     the geo model he is shown with, or null for the body's own
     * @param skin      his texture - given together with model
     * @param from      the Super part after which he comes
     * @param until     the Super part after which he leaves
     * @param talk      the Super part whose quest talk DragonMineZ opens on him, or 0
     */
    record Guest(String id, String body, String model, String skin, int from, int until, int talk) {
        /**
         * For example "dmzsparking_ship_bulma".
         */
        String npcId() { return NPC + id; }
    }

    /** Everyone at the party, in seat order. */
    static final java.util.List<Guest> GUESTS = java.util.List.of(
            new Guest("bulma", "dragonminez:saga_bulma", "saga_bulma", "dmzsparking_bulma_party", 2, LAST, 0),
            ours("gohan", "dragonminez:saga_gohan_end_base", "gohan_party", 0),
            ours("videl", "dragonminez:saga_videl", "videl_party", 0),
            ours("chichi", "dragonminez:saga_chichi", "chichi_party", 0),
            ours("goten", "dragonminez:saga_goten", "goten_party", 0),
            ours("trunks", "dragonminez:saga_kid_trunks", "trunks_party", 0),
            ours("krillin", "dragonminez:saga_krillin", "krillin_party", 0),
            ours("a18", "dragonminez:saga_a18", "a18_party", 0),
            ours("yamcha", "dragonminez:saga_yamcha", "yamcha_party", 0),
            ours("tien", "dragonminez:saga_tien_t23", "tien_party", 0),
            ours("roshi", null, "roshi_party", 0),
            ours("chaozu", "dragonminez:saga_chaoz", "chaoz_party", 0),
            ours("satan", null, "satan_party", 4),
            ours("oolong", "dragonminez:saga_oolong", "oolong_super", 4),
            new Guest("buu", "dragonminez:saga_buufat", null, null, 2, LAST, 4),
            ours("bikini", null, "bikini_dress", 0),
            ours("brief", null, "dr_brief", 0),
            ours("oxking", null, "ox_king", 0),
            new Guest("goku", "dragonminez:saga_goku_end_base", "dmzsparking_goku_super", "dmzsparking_goku_super", 6, 7, 7));

    /** The guests' seats, in {@link #GUESTS} order, worked out once. */
    private static List<int[]> seats;

    static synchronized List<int[]> seats() {
        // Worked out once from the deck and kept for the run.
        if (seats == null) seats = seats(deck(), GUESTS.size());
        return seats;
    }

    /**
     * Picks one seat per guest: the free floor spot nearest his table, at least {@link #SEAT_APART} blocks from
     * every seat taken before and clear of the fight's point.
     *
     * @param d  the deck
     * @param n  how many seats to take (a seat left null is a guest with no place)
     */
    static List<int[]> seats(Deck d, int n) {
        List<int[]> out = new ArrayList<>();
        int fx = (int) Math.floor(FIGHT.f_82479_), fz = (int) Math.floor(FIGHT.f_82481_);
        for (int i = 0; i < n; i++) {
            // Guests go round the tables in turn: with 5 tables, guest 6 takes the first table
            // again. With no tables the fight's point is the target, so seats gather just outside
            // its square.
            int[] t = d.tables().isEmpty() ? new int[] { fx, fz } : d.tables().get(i % d.tables().size());
            int[] best = null;
            long bestD = Long.MAX_VALUE;
            for (int[] s : d.spots()) {
                long dt = (long) (s[0] - t[0]) * (s[0] - t[0]) + (long) (s[1] - t[1]) * (s[1] - t[1]);
                // A spot no nearer than the best so far is skipped before the apart test, so among
                // equally near spots the first in deck order wins. The fight's clearance is a 9 by
                // 9 square, 4 either side of (78, 0), the same reach as CLEAR_OF_FIGHT that the
                // self-test checks.
                if (dt >= bestD || (Math.abs(s[0] - fx) <= 4 && Math.abs(s[1] - fz) <= 4)) continue;
                boolean apart = true;
                for (int[] o : out) {
                    // Distance here is the larger of the x and z gaps, so with SEAT_APART 2 even a
                    // diagonal neighbour is too close. Null seats belong to no one and block
                    // nothing.
                    if (o != null && Math.max(Math.abs(o[0] - s[0]), Math.abs(o[1] - s[1])) < SEAT_APART) {
                        apart = false;
                        break;
                    }
                }
                if (apart) { best = s; bestD = dt; }
            }
            // best stays null where no spot fits; place then falls back to a random spot near the
            // table.
            out.add(best);
        }
        return out;
    }

    /** Prefix of our own models and skins. */
    private static final String OURS = "dmzsparking_";

    private static Guest ours(String id, String body, String look, int talk) {
        // Our guests come after Super 2 and leave after Super 8, like the party itself; model and
        // skin share one name, e.g. "dmzsparking_gohan_party".
        return new Guest(id, body, OURS + look, OURS + look, 2, LAST, talk);
    }

    /** The fighters of Super 5: they leave the tables while it runs. */
    static final java.util.Set<String> FIGHT_5 = java.util.Set.of("gohan", "tien", "a18", "goten", "trunks");
    /** Per guest, the story figures of his that give up their place to him while they remain on the deck. */
    static final java.util.Map<String, List<String>> STAYED = java.util.Map.of(
            "gohan", List.of("gohan"), "tien", List.of("tien"), "a18", List.of("a18"),
            "goten", List.of("gotenks"), "goku", List.of("take.goku_super"));

    /** The least distance, in blocks, between two seats. */
    static final int SEAT_APART = 2;
    /** How far a seat must stand from the fight's point. */
    static final int CLEAR_OF_FIGHT = 4;
    /** The tag every guest we spawn carries. */
    private static final String TAG = "dmzsparking.party_guest";

    /**
     * Per saga body, its {model, texture, size}, or an empty array where the build lacks it.
     */
    private static final java.util.Map<String, String[]> LOOKS = new java.util.concurrent.ConcurrentHashMap<>();
    private static Deck deck;

    private PartyGuests() {
    }

    // --- the party-rule; pure, to self-test without DragonMineZ --------------------------

    /** @param done whether a Super part is behind us */
    static boolean atParty(java.util.function.IntPredicate done) { return done.test(2) && !done.test(LAST); }

    /**
     * Whether a guest stands at the tables now - within his window, except the Super 5 fighters while Super 5 runs.
     *
     * @param running the Super part being fought now, or 0
     */
    static boolean aboard(Guest g, java.util.function.IntPredicate done, int running) {
        // A window runs from the part after which he comes to the part after which he leaves: Goku
        // (6, 7) stands once Super 6 is done and is gone once Super 7 is done. The Super 5
        // fighters step away only while Super 5 is the player's running part.
        return done.test(g.from()) && !done.test(g.until()) && !(running == ROUND && FIGHT_5.contains(g.id()));
    }

    /**
     * Whether a click on the guest belongs to DragonMineZ' own quest talk: his talk part is accepted and not done.
     *
     * @param accepted whether a Super part's quest is begun
     */
    static boolean talkOpen(Guest g, java.util.function.IntPredicate accepted, java.util.function.IntPredicate done) {
        // An unknown guest, or one with no talk part, never hands the click on.
        if (g == null || g.talk() <= 0) return false;
        return accepted.test(g.talk()) && !done.test(g.talk());
    }

    static Guest guest(String npcId) {
        for (Guest g : GUESTS) if (g.npcId().equals(npcId)) return g;
        return null;
    }

    // --- the world ------------------------------------------------------------------------

    private static java.util.function.IntPredicate done(ServerPlayer p) {
        return n -> SuperSagas.completed(p, "beerus_saga:" + n);
    }

    /** Whether the player has accepted a Super part's quest, under its renamed id or its own. */
    private static java.util.function.IntPredicate accepted(ServerPlayer p) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        PlayerQuestData q = data == null ? null : data.getPlayerQuestData();
        // Either id counts, the renamed one or the plain "beerus_saga:n". With no stats data
        // nothing counts as accepted.
        return n -> q != null && (q.isQuestAccepted(SuperSagas.renamed("beerus_saga:" + n))
                || q.isQuestAccepted("beerus_saga:" + n));
    }

    /** The first Super part the player has accepted and not finished, or 0. */
    private static int running(ServerPlayer p) {
        java.util.function.IntPredicate done = done(p), accepted = accepted(p);
        // Only parts 3 to 8 are looked at; the lowest running one wins.
        for (int n = FIRST; n <= LAST; n++) if (accepted.test(n) && !done.test(n)) return n;
        return 0;
    }

    /** Whether any player is at the party. */
    static boolean held(MinecraftServer server) {
        for (ServerPlayer p : server.m_6846_().m_11314_()) if (atParty(done(p))) return true;
        return false;
    }

    private static boolean berthed(CruiseShip.Record r) {
        // A leaving ship still counts as berthed, so the guests and the fight site stay until it
        // is away.
        return r.anchor != null && (r.state == CruiseShip.State.BERTHED || r.state == CruiseShip.State.LEAVING);
    }

    /** The party's fight spot, while the ship lies berthed. */
    public static final Encounters.Site SITE = new Encounters.Site() {
        @Override public ResourceKey<Level> dimension() { return Level.f_46428_; }
        @Override public Vec3 spot(ServerLevel level, ServerPlayer near) {
            CruiseShip.Record r = CruiseShip.Record.of(level.m_7654_());
            // No site while the ship is not berthed.
            return berthed(r) ? Vec3.m_82528_(r.anchor).m_82549_(FIGHT) : null;
        }
        @Override public String place() { return "the Princess Bulma"; }
    };

    // --- the place ------------------------------------------------------------------------

    /** The free party floor and the tables standing on it, read off the ship's template. */
    record Deck(List<int[]> spots, List<int[]> tables) {
    }

    static synchronized Deck deck() {
        // Read once from the template and kept for the run.
        if (deck == null) deck = deck(CruiseTemplate.get());
        return deck;
    }

    /**
     * Within the terrace's x-range, a spot is a plank at floor level with two free blocks above it, and a table is a
     * ship_table standing on the floor.
     */
    static Deck deck(CruiseTemplate t) {
        java.util.Set<Long> taken = new java.util.HashSet<>();
        // Every template block counts as taken, so a spot needs the two positions above it absent
        // from the template.
        for (int k = 0; k < t.size(); k++) taken.add(BlockPos.m_121882_(t.dx[k], t.dy[k], t.dz[k]));
        List<int[]> spots = new ArrayList<>(), tables = new ArrayList<>();
        for (int k = 0; k < t.size(); k++) {
            int x = t.dx[k], z = t.dz[k];
            // Only x from 70 to 125, both ends included.
            if (x < FROM_X || x > TO_X) continue;
            String block = BuiltInRegistries.f_256975_.m_7981_(t.state[k].m_60734_()).m_135815_();
            // Blocks are matched by registry name: any planks make floor, and a table is a block
            // named ship_table one above the floor.
            if (t.dy[k] == FLOOR && block.endsWith("_planks")
                    && !taken.contains(BlockPos.m_121882_(x, FLOOR + 1, z)) && !taken.contains(BlockPos.m_121882_(x, FLOOR + 2, z)))
                spots.add(new int[] { x, z });
            else if (t.dy[k] == FLOOR + 1 && block.equals("ship_table"))
                tables.add(new int[] { x, z });
        }
        return new Deck(spots, tables);
    }

    /** A free floor spot close to a table, or any free spot where none is close. */
    private static int[] spotFor(Deck d, int table, net.minecraft.util.RandomSource random) {
        // floorMod keeps any index, even a negative one, inside the list.
        int[] t = d.tables().get(Math.floorMod(table, d.tables().size()));
        List<int[]> near = new ArrayList<>();
        for (int[] s : d.spots()) {
            int ax = s[0] - t[0], az = s[1] - t[1];
            // Within 5 blocks of the table, 25 being 5 squared.
            if (ax * ax + az * az <= 25) near.add(s);
        }
        return near.isEmpty() ? d.spots().get(random.m_188503_(d.spots().size()))
                : near.get(random.m_188503_(near.size()));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the end phase of every 20th tick, once a second at the normal rate.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 0) return;
        MinecraftServer server = event.getServer();
        ServerLevel level = server.m_129783_();
        CruiseShip.Record r = CruiseShip.Record.of(server);
        boolean held = false;
        java.util.Set<String> wanted = new java.util.HashSet<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            java.util.function.IntPredicate done = done(p);
            if (!atParty(done)) continue;
            held = true;
            // held counts any player at the party, wherever he is, so the ship is called for him;
            // only players in this level, not spectating, by the berthed ship decide who stands.
            if (!berthed(r) || p.m_9236_() != level || p.m_5833_()) continue;
            // Horizontal distance only; height is ignored.
            if (Math.hypot(p.m_20185_() - r.anchor.m_123341_(), p.m_20189_() - r.anchor.m_123343_()) > NEAR) continue;
            int running = running(p);
            for (Guest g : GUESTS) if (aboard(g, done, running)) wanted.add(g.id());
        }
        // A null answer from call is taken as the ship being called. noSea keeps it from being
        // called at all.
        if (held && r.state == CruiseShip.State.AWAY && !r.noSea && CruiseShip.call(server, CruiseShip.Reason.SAGA) == null)
            DMZSparking.LOGGER.info("[Cruise] the Beerus arc has reached Bulma's party - the Princess Bulma is called.");

        Deck d = deck();
        CruiseTemplate t = CruiseTemplate.get();
        // Without an anchor, floor spots and tables nothing is removed or placed; spotFor needs
        // both lists non-empty.
        if (r.anchor == null || d.spots().isEmpty() || d.tables().isEmpty()) return;

        // One of each guest: doubles, strays and guests no longer wanted are removed.
        java.util.Map<String, ShipGuest> there = new java.util.HashMap<>();
        BlockPos a = r.anchor;
        // The template's extent with 3 blocks of headroom, widened 32 blocks every way, so guests
        // that strayed off the ship are still found and removed.
        AABB round = new AABB(a.m_123341_() + t.minX, a.m_123342_() + t.minY, a.m_123343_() + t.minZ,
                a.m_123341_() + t.maxX + 1, a.m_123342_() + t.maxY + 3, a.m_123343_() + t.maxZ + 1).m_82400_(32.0);
        for (ShipGuest guest : level.m_45976_(ShipGuest.class, round)) {
            Entity e = guest;
            Guest g = guest(guest.getNpcId());
            // Removed here: a ShipGuest whose id is not in GUESTS, a guest no near player wants,
            // the second of a pair, or one outside the ship's box. With no player near the ship,
            // wanted is empty and every guest goes.
            if (g == null || !wanted.contains(g.id()) || there.containsKey(g.id())
                    || !t.inBox(a, e.m_20185_(), e.m_20186_(), e.m_20189_())) { e.m_146870_(); continue; }
            there.put(g.id(), guest);
        }
        // At most one spawn per guest per pass.
        for (int i = 0; i < GUESTS.size(); i++) {
            Guest g = GUESTS.get(i);
            ShipGuest standing = there.get(g.id());
            if (standing != null) stand(level, standing);
            else if (wanted.contains(g.id())) place(level, r.anchor, d, i, g);
        }
    }

    /** Keeps a guest still and turned to the nearest player, unless a scene holds him. */
    private static void stand(ServerLevel level, ShipGuest guest) {
        // A guest tagged for a scene is left as the scene has him.
        if (guest.m_19880_().contains("dmzsparking.moment")) return;
        // His path is stopped each pass so he keeps to his seat.
        guest.m_21573_().m_26573_();
        Player close = level.m_45930_(guest, 12.0);
        if (close != null) {
            guest.m_21563_().m_24960_(close, 30.0F, 30.0F);
            // The atan2 of the z and x gaps, in degrees, less 90 is the yaw facing the player: a
            // player straight along +z gives 90 - 90 = 0.
            float yaw = (float) (Mth.m_14136_(close.m_20189_() - guest.m_20189_(), close.m_20185_() - guest.m_20185_()) * (180.0 / Math.PI)) - 90;
            guest.m_146922_(yaw);
            // Body and head take the same yaw so the whole figure faces him.
            guest.f_20883_ = yaw;
            guest.m_5616_(yaw);
        }
    }

    /**
     * Spawns a guest at his seat. Where a story figure of his still stands on the deck, the guest takes that
     * figure's place instead, so there is only one of him.
     */
    private static void place(ServerLevel level, BlockPos anchor, Deck d, int index, Guest g) {
        List<int[]> all = seats();
        // A guest beyond the seat list or with a null seat gets a random spot by his table, new
        // each time he is placed.
        int[] s = index < all.size() && all.get(index) != null ? all.get(index) : spotFor(d, index, level.m_213780_());
        // He stands on the block above the floor.
        BlockPos at = anchor.m_7918_(s[0], FLOOR + 1, s[1]);
        String[] look = look(level, g);
        // Checked before any story figure is touched, so no figure gives up its place to a guest
        // who cannot come.
        if (look == null || !level.m_46749_(at)) return;
        // For every player, both a figure's standing key and its ".down" key are tried; each such
        // figure inside the ship's box is removed, and the last one found decides where he stands.
        for (ServerPlayer p : level.m_6907_())
            for (String role : STAYED.getOrDefault(g.id(), List.of()))
                for (String k : List.of(p.m_20148_() + ":super." + role, p.m_20148_() + ":super." + role + ".down")) {
                    Entity stayed = ClassicScenes.figure(level, k);
                    if (stayed == null || !CruiseTemplate.get().inBox(anchor, stayed.m_20185_(), stayed.m_20186_(), stayed.m_20189_())) continue;
                    at = stayed.m_20183_();
                    ClassicScenes.removeFigure(level, k, false);
                    DMZSparking.LOGGER.info("[Cruise] guest {} takes the place of {} at {} - one of him.", g.id(), k, at.m_123344_());
                }
        // The spot may have moved to a figure's, in another chunk, so it is checked again before
        // spawning.
        look = look(level, g);
        if (look == null || !level.m_46749_(at)
                || !level.m_143319_(ChunkPos.m_45589_(at.m_123341_() >> 4, at.m_123343_() >> 4))) return;
        ShipGuest guest = CruiseBlocks.GUEST.get().m_20615_(level);
        if (guest == null) return;
        guest.setNpcId(g.npcId());
        guest.setNpcModel(look[0]);
        guest.setNpcTexture(look[1]);
        // Sizes come only from Float.toString or "1.0", so they parse.
        guest.setSize(Float.parseFloat(look[2]));
        // A random facing to start; stand turns him to a player within 12 blocks on a later pass.
        float yaw = level.m_213780_().m_188501_() * 360f;
        guest.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, yaw, 0);
        guest.m_5616_(yaw);
        guest.m_20049_(TAG);
        // Logged only when the level takes the entity.
        if (level.m_7967_(guest))
            DMZSparking.LOGGER.info("[Cruise] Tor-3 guest {} at {} - below {}, at feet {}, above head {}; rule 'own place, {} from the others, clear of the fight' = {}.",
                    g.id(), at.m_123344_(), level.m_8055_(at.m_7495_()).m_60734_(), level.m_8055_(at).m_60734_(),
                    level.m_8055_(at.m_6630_(2)).m_60734_(), SEAT_APART, ClassicScenes.room(level, at, null));
    }

    /**
     * His model, skin and size: the saga body's own, unless we give him our model, which still wears the body's size.
     *
     * @return {model, texture, size}, or null where the build does not ship the body - such a guest stays away.
     */
    private static String[] look(ServerLevel level, Guest g) {
        // With no body he wears our look at size 1.0.
        String[] dmz = g.body() == null ? new String[] { g.model(), g.skin(), "1.0" } : look(level, g.body());
        // No model of ours: he wears the body's whole look, and stays away where the body is
        // missing.
        if (g.model() == null) return dmz;
        // Our model wears the size DragonMineZ wears this saga body at.
        return new String[] { g.model(), g.skin(), dmz == null ? "1.0" : dmz[2] };
    }

    /** The look of a DragonMineZ saga body, read once off a probe entity; a body the build lacks is remembered as none. */
    private static String[] look(ServerLevel level, String body) {
        String[] known = LOOKS.get(body);
        // An empty array marks a body known missing, so the probe and the warning happen once per
        // body.
        if (known != null) return known.length == 3 ? known : null;
        EntityType<?> type = BuiltInRegistries.f_256780_.m_6612_(new ResourceLocation(body)).orElse(null);
        Entity probe = type == null ? null : type.m_20615_(level);
        if (probe instanceof DBSagasEntity saga) {
            String[] look = { saga.getGeckolibModelName(), saga.getGeckolibTextureName(), Float.toString(saga.m_6134_()) };
            // The probe only serves to read the look; it is discarded and never added to the
            // level.
            probe.m_146870_();
            LOOKS.put(body, look);
            return look;
        }
        DMZSparking.LOGGER.warn("[Cruise] guest body {} is no DragonMineZ saga figure in this build - the guest stays away.", body);
        LOOKS.put(body, new String[0]);
        return null;
    }

    /**
     * A click on a guest: left to DragonMineZ where his quest talk is open, otherwise answered with one of his own
     * two lines of ours.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTalk(PlayerInteractEvent.EntityInteract event) {
        // Only the server side answers; on the client the click passes untouched.
        if (!(event.getTarget() instanceof ShipGuest npc) || !(event.getEntity() instanceof ServerPlayer player)) return;
        Guest g = guest(npc.getNpcId());
        // Left alone so DragonMineZ' quest talk takes the click.
        if (talkOpen(g, accepted(player), done(player))) return;
        // Cancelled with success before the checks below, so a guest with an unknown id or an
        // off-hand click is still kept from other handlers, and only the main hand opens a dialog.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (g == null || event.getHand() != InteractionHand.MAIN_HAND) return;
        // The key ends in 1 or 2, as in cruise.dmzsparking.guest.bulma.2.
        Present.dialog(player, npc, npc.m_7755_(), java.util.List.of(Component.m_237115_(
                "cruise.dmzsparking.guest." + g.id() + "." + (1 + player.m_217043_().m_188503_(2)))), List.of(), null);
    }

    // --- self-test ------------------------------------------------------------------------

    static java.util.List<String> selfTest() {
        java.util.List<String> bad = new java.util.ArrayList<>();
        // A predicate "n <= k" stands for every part up to k being done.
        java.util.function.IntPredicate none = n -> false, afterTwo = n -> n <= 2,
                afterSix = n -> n <= 6, afterSeven = n -> n <= 7, afterEight = n -> n <= 8;
        Guest buu = guest(NPC + "buu"), goku = guest(NPC + "goku"), gohan = guest(NPC + "gohan");
        if (buu == null || goku == null || gohan == null || guest(NPC + "oolong") == null || guest(NPC + "satan") == null) {
            bad.add("party: a talk figure of Super 4 or 7 is missing");
            return bad;
        }
        if (atParty(none) || !atParty(afterTwo) || !atParty(afterSeven) || atParty(afterEight))
            bad.add("party: the story holds the ship outside Super 3-8");
        if (aboard(buu, none, 0) || !aboard(buu, afterTwo, 3) || aboard(buu, afterEight, 0)
                || aboard(goku, afterTwo, 4) || !aboard(goku, afterSix, 7) || aboard(goku, afterSeven, 8))
            bad.add("party: a guest is at the tables outside his window");
        // The Super 5 fighters leave the tables while it runs; the others stay.
        if (aboard(gohan, afterTwo, ROUND) || !aboard(gohan, afterTwo, 4) || !aboard(buu, afterTwo, ROUND))
            bad.add("party: Super 5's allies stand at the tables while they fight, or the others leave with them");
        // A click is DragonMineZ' only while the guest's talk part is accepted and not done.
        if (!talkOpen(buu, n -> n == 4, afterTwo) || talkOpen(buu, n -> n == 4, n -> n <= 4) || talkOpen(gohan, n -> n == 4, afterTwo)
                || !talkOpen(goku, n -> n == 7, afterSix) || talkOpen(goku, n -> n == 4, afterTwo))
            bad.add("party: a click is DragonMineZ' TALK_TO where it is not open, or ours where it is");
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (Guest g : GUESTS) {
            // A window must keep from < until <= LAST.
            if (!ids.add(g.id()) || g.from() >= g.until() || g.until() > LAST)
                bad.add("party: guest " + g.id() + " twice or with an empty window");
            // Model and skin come together, the guest has some look, and what we ship is in the jar.
            boolean dmz = g.model() == null, ours = g.skin() == null;
            // Model and skin must be both set or both null, the guest needs a body or a model, a
            // skin must be a texture in the jar, and only our own models are looked for in the
            // jar.
            if (dmz == ours && (g.body() != null || g.model() != null)
                    && (g.skin() == null || PartyGuests.class.getResource("/assets/dragonminez/textures/entity/sagas/" + g.skin() + ".png") != null)
                    && (g.model() == null || !g.model().startsWith(OURS)
                    || PartyGuests.class.getResource("/assets/dragonminez/geo/entity/sagas/" + g.model() + ".geo.json") != null))
                continue;
            bad.add("party: guest " + g.id() + " has no look - its model or skin is not in the jar");
        }
        Deck d = deck();
        // A terrace of fewer than 200 spots or 5 tables is reported.
        if (d.spots().size() < 200 || d.tables().size() < 5) bad.add("party: terrace " + d.spots().size() + " spots, " + d.tables().size() + " tables");
        // Every guest needs a seat of his own on the floor, clear of the fight and apart from the others.
        java.util.List<int[]> places = seats(d, GUESTS.size());
        java.util.Set<Long> floor = new java.util.HashSet<>();
        // Every key uses y 0, since only x and z matter; the seats are looked up with the same y.
        for (int[] s : d.spots()) floor.add(BlockPos.m_121882_(s[0], FLOOR - 47, s[1]));
        for (int i = 0; i < places.size(); i++) {
            int[] a = places.get(i);
            if (a == null || !floor.contains(BlockPos.m_121882_(a[0], FLOOR - 47, a[1]))
                    || (Math.abs(a[0] - Math.floor(FIGHT.f_82479_)) <= CLEAR_OF_FIGHT && Math.abs(a[1] - Math.floor(FIGHT.f_82481_)) <= CLEAR_OF_FIGHT)) {
                bad.add("party: guest " + GUESTS.get(i).id() + " has no free place of his own, or stands in the fights' way");
                continue;
            }
            for (int j = 0; j < i; j++) {
                int[] b = places.get(j);
                if (b != null && Math.max(Math.abs(a[0] - b[0]), Math.abs(a[1] - b[1])) < SEAT_APART)
                    bad.add("party: guests " + GUESTS.get(j).id() + " and " + GUESTS.get(i).id() + " stand closer than " + SEAT_APART + " blocks");
            }
        }
        if (!STAYED.containsKey("gohan") || !STAYED.get("goten").contains("gotenks"))
            bad.add("party: a fighter of Super 5 who stayed would stand beside his own guest");
        // The 5x5 floor around the fight's point must be free.
        java.util.Set<Long> free = new java.util.HashSet<>();
        for (int[] s : d.spots()) free.add(BlockPos.m_121882_(s[0], FLOOR - 47, s[1]));
        int fx = (int) Math.floor(FIGHT.f_82479_), fz = (int) Math.floor(FIGHT.f_82481_);
        // The fight's point is (78, 0), so x 76 to 80 and z -2 to 2 must all be floor spots.
        for (int i = -2; i <= 2; i++) for (int j = -2; j <= 2; j++)
            if (!free.contains(BlockPos.m_121882_(fx + i, FLOOR - 47, fz + j)))
                bad.add("party: the fight's point has no free floor at " + (fx + i) + " " + (fz + j));
        return bad;
    }
}
