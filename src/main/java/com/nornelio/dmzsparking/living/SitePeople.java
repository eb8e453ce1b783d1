package com.nornelio.dmzsparking.living;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.vegeta.VegetaSiteGround;
import com.nornelio.dmzsparking.vegeta.VegetaSiteStructure;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * Living places: <b>remembering.</b> Every now and then one looks around each player; if a
 * recurring place is near that <b>no crew has been given to yet</b> and its kind still has room,
 * somebody settles there once for good - standing places at the doors, on the square and at the
 * special parts, and a crew with roles, beds and sparring partners. What has been found is
 * recorded, so a place once found is lived in from then on, also after a restart.
 *
 * <p>A broken place record is kept as it is, counted, and nobody is set down there.
 */
final class SitePeople {

    /** the parts of a place; each names the group "site id + part" its standing places belong to. */
    static final Set<String> PARTS = Set.of("@platz", "@werkstatt", "@versorgung", "@wohnen",
            "@ring", "@turm", "@pods", "@feld", "@arbeit", "@gehweg", "@park");

    /** how close (in blocks, level with the player) a place's middle must be to be settled. */
    static final double SEEN = 64.0;

    /** how many chunks around a player to look for recurring places. */
    private static final int LOOK = 3;

    private SitePeople() {}

    /** a found recurring place: kind, middle, game time found, standing places, crew.
     * {@code saved} holds the tag it was read from, so keys not known here are written back.
     * {@code broken}: see {@link Record#read}. */
    record Site(String id, String kind, BlockPos middle, long since,
                List<LivingData.Place> places, List<SitePerson> people,
                CompoundTag saved, boolean broken) {}

    /** One resident of a recurring place: their template role, their bed (null when the place
     * had none for them) and - when paired for sparring - their sparring partner (null otherwise). */
    record SitePerson(String id, String template, BlockPos home, String partner) {}

    /** The saved record of the recurring places. */
    static final class Record extends SavedData {
        static final String NAME = "dmzsparking_ortsbewohner";
        final Map<String, Site> sites = new LinkedHashMap<>();

        static Record of(ServerLevel level) {
            return level.m_8895_().m_164861_(Record::load, Record::new, NAME);
        }

        /**
         * Broken records count too, so a kind whose quota is filled by a broken record is never
         * settled again at that spot or elsewhere beyond its limit.
         */
        int count(String kind) {
            int n = 0;
            for (Site s : sites.values()) if (s.kind().equals(kind)) n++;
            return n;
        }

        static Record load(CompoundTag tag) {
            Record r = new Record();
            CompoundTag all = tag.m_128469_("orte");
            for (String id : all.m_128431_()) {
                CompoundTag s = all.m_128469_(id);
                r.sites.put(id, read(id, s));
            }
            return r;
        }

        /** A record is only used whole - or not at all. An incomplete one is kept as it is and
         * still counted, so the same recurring place is never settled twice. */
        static Site read(String id, CompoundTag s) {
            String kind = s.m_128461_("art");
            if (kind.isEmpty() || !s.m_128441_("mitte") || !s.m_128441_("orte") || !s.m_128441_("personen")) {
                DMZSparking.LOGGER.warn("[Living] the recurring place {} has a broken record - kept as it is, nobody is set down there.", id);
                // The copied tag is what write hands back for a broken site, so its contents
                // survive saves unchanged; the empty lists make added skip it.
                return new Site(id, kind, BlockPos.f_121853_, 0L, List.of(), List.of(), s.m_6426_(), true);
            }
            List<LivingData.Place> places = new ArrayList<>();
            // List type 10 takes only compound entries, so the cast below holds; type 11 further
            // down takes int arrays.
            for (Tag t : s.m_128437_("orte", 10)) {
                CompoundTag p = (CompoundTag) t;
                String kindOf = p.m_128461_("form");
                places.add(new LivingData.Place(p.m_128461_("id"), p.m_128461_("gruppe"),
                        "paar".equals(kindOf) ? LivingData.Kind.PAIR
                                : "reihe".equals(kindOf) ? LivingData.Kind.ROW : LivingData.Kind.POINT,
                        p.m_128441_("mitte") ? SitePeople.pos(p.m_128465_("mitte")) : null,
                        !p.m_128441_("achse") || "x".equals(p.m_128461_("achse")),
                        p.m_128441_("blick") ? Vec3.m_82539_(SitePeople.pos(p.m_128465_("blick"))) : null,
                        SitePeople.positions(p.m_128437_("stehen", 11)),
                        SitePeople.positions(p.m_128437_("ziel", 11)),
                        false, false));
            }
            List<SitePerson> people = new ArrayList<>();
            for (Tag t : s.m_128437_("personen", 10)) {
                CompoundTag p = (CompoundTag) t;
                people.add(new SitePerson(p.m_128461_("id"), p.m_128461_("rolle"),
                        p.m_128441_("heim") ? SitePeople.pos(p.m_128465_("heim")) : null,
                        p.m_128441_("partner") ? p.m_128461_("partner") : null));
            }
            return new Site(id, kind, SitePeople.pos(s.m_128465_("mitte")), s.m_128454_("seit"),
                    List.copyOf(places), List.copyOf(people), s.m_6426_(), false);
        }

        /** A complete site is written over the tag it was read from - this way, keys not known
         * here are kept. A broken one is written back untouched. */
        static CompoundTag write(Site site) {
            if (site.broken()) return site.saved().m_6426_();
            // The copy keeps keys not known here at the top level only; "orte" and "personen" are
            // rebuilt whole below, so unknown keys inside a single place or person entry are lost
            // on save.
            CompoundTag s = site.saved().m_6426_();
            s.m_128359_("art", site.kind());
            s.m_128385_("mitte", SitePeople.ints(site.middle()));
            s.m_128356_("seit", site.since());
            ListTag places = new ListTag();
            for (LivingData.Place p : site.places()) {
                CompoundTag t = new CompoundTag();
                t.m_128359_("id", p.id());
                t.m_128359_("gruppe", p.group());
                t.m_128359_("form", p.kind() == LivingData.Kind.PAIR ? "paar"
                        : p.kind() == LivingData.Kind.ROW ? "reihe" : "punkt");
                if (p.centre() != null) {
                    t.m_128385_("mitte", SitePeople.ints(p.centre()));
                    t.m_128359_("achse", p.alongX() ? "x" : "z");
                }
                // The view is saved as a whole block, so a view read back comes from that block,
                // not from the exact vector.
                if (p.view() != null) t.m_128385_("blick", SitePeople.ints(BlockPos.m_274446_(p.view())));
                t.m_128365_("stehen", SitePeople.list(p.stands()));
                t.m_128365_("ziel", SitePeople.list(p.targets()));
                places.add(t);
            }
            s.m_128365_("orte", places);
            ListTag people = new ListTag();
            for (SitePerson p : site.people()) {
                CompoundTag t = new CompoundTag();
                t.m_128359_("id", p.id());
                t.m_128359_("rolle", p.template());
                if (p.home() != null) t.m_128385_("heim", SitePeople.ints(p.home()));
                if (p.partner() != null) t.m_128359_("partner", p.partner());
                people.add(t);
            }
            s.m_128365_("personen", people);
            return s;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            CompoundTag all = new CompoundTag();
            sites.forEach((id, s) -> all.m_128365_(id, write(s)));
            tag.m_128365_("orte", all);
            return tag;
        }
    }

    // --- positions in tags ----------------------------------------------------------------

    private static int[] ints(BlockPos p) { return new int[] {p.m_123341_(), p.m_123342_(), p.m_123343_()}; }
    /**
     * An array shorter than three gives the same fixed position a broken record uses, not an
     * error.
     */
    private static BlockPos pos(int[] a) { return a.length < 3 ? BlockPos.f_121853_ : new BlockPos(a[0], a[1], a[2]); }

    private static ListTag list(List<BlockPos> ps) {
        ListTag l = new ListTag();
        for (BlockPos p : ps) l.add(new IntArrayTag(ints(p)));
        return l;
    }

    private static List<BlockPos> positions(ListTag l) {
        List<BlockPos> out = new ArrayList<>();
        for (int i = 0; i < l.size(); i++) out.add(pos(l.m_128767_(i)));
        return List.copyOf(out);
    }

    // --- inserting into the world data ----------------------------------------------------

    record Added(List<LivingData.Person> persons, List<LivingData.Place> places,
                 List<LivingData.Role> roles) {}

    /** These people, places and roles are layered on top of the general data. */
    static Added added(LivingData.World base, Record record) {
        List<LivingData.Person> persons = new ArrayList<>();
        List<LivingData.Place> places = new ArrayList<>();
        List<LivingData.Role> roles = new ArrayList<>();
        for (Site site : record.sites.values()) {
            // A broken place is kept, but nobody is set down there.
            if (site.broken()) continue;
            places.addAll(site.places());
            for (SitePerson p : site.people()) {
                // A person whose role is gone or is no template is dropped, but the site's places
                // are still added.
                LivingData.Role template = base.roles().get(p.template());
                if (template == null || !template.template()) continue;
                // One role per site and template: e.g. site "ort_dorf_p1_p2" and template
                // "ort_werker" give "ort_dorf_p1_p2#ort_werker", added once however many people
                // share it.
                String roleId = site.id() + "#" + template.id();
                if (roles.stream().noneMatch(r -> r.id().equals(roleId))) {
                    roles.add(role(site.id(), template, roleId));
                }
                // With a Namekian body every resident gets their own skin, tint and size.
                boolean namekian = "namek".equals(base.body());
                persons.add(new LivingData.Person(p.id(), roleId,
                        namekian ? AjissaPeople.skin(p.id()) : "",
                        p.partner(),
                        namekian ? AjissaPeople.tint(p.id()) : 0xFFFFFF,
                        namekian ? AjissaPeople.size(p.id()) : 1.0F,
                        base.body(), null, null, null, false, p.home(),
                        null, false, LivingData.Origin.SITE));
            }
        }
        return new Added(persons, places, roles);
    }

    /** The role of a crew is its own per-place version of the template role: the groups mean
     * places of its own. */
    static LivingData.Role role(String siteId, LivingData.Role template, String roleId) {
        List<LivingData.Step> steps = new ArrayList<>();
        for (LivingData.Step s : template.steps()) {
            steps.add(new LivingData.Step(s.act(),
                    s.place() == null ? null : group(siteId, s.place()),
                    s.work(), s.with(), s.minSeconds(), s.maxSeconds(), s.pendulum()));
        }
        return new LivingData.Role(roleId, List.copyOf(steps), Map.of(), template.voice(),
                template.outfit(), false);
    }

    /** The group of a part of a place: the site id followed by the part's "@name". */
    static String group(String siteId, String part) {
        // No separator is added: the part already starts with "@".
        return siteId + part;
    }

    // --- looking around: recording places -------------------------------------------------

    private static final Set<String> PASSED = ConcurrentHashMap.newKeySet();

    /**
     * The set of passed places lives only in memory; after it is cleared, or after a restart,
     * places passed earlier are weighed again.
     */
    static void forget() { PASSED.clear(); }

    /** Looks around each player for recurring places that are not lived in yet - and settles
     * them where their kind still has room. */
    static boolean look(ServerLevel level, LivingData.World base) {
        // With no crews defined, nothing is ever settled, so the look is skipped.
        if (base.crews().isEmpty()) return false;
        Record record = Record.of(level);
        boolean added = false;
        for (ServerPlayer player : level.m_6907_()) {
            ChunkPos at = player.m_146902_();
            // With LOOK 3 that is a square of 7 x 7 = 49 chunks around each player.
            for (int dx = -LOOK; dx <= LOOK; dx++) {
                for (int dz = -LOOK; dz <= LOOK; dz++) {
                    LevelChunk chunk = level.m_7726_().m_7131_(at.f_45578_ + dx, at.f_45579_ + dz);
                    // A chunk not loaded is skipped; it is seen again on a later look.
                    if (chunk == null) continue;
                    // The same start can be met from several chunks and players; consider returns
                    // false once it is known.
                    for (var e : chunk.m_6633_().entrySet()) {
                        if (e.getKey() instanceof VegetaSiteStructure site && e.getValue().m_73603_()) {
                            added |= consider(level, base, record, player, site.site(), e.getValue());
                            continue;
                        }
                        // An Ajissa village is no Vegeta site; it goes into the same record.
                        if (e.getValue().m_73603_() && AjissaPeople.is(level, e.getKey())) {
                            added |= consider(level, base, record, player, "ajissa", e.getValue());
                        }
                    }
                }
            }
        }
        return added;
    }

    /** One structure start near a player: already known, checked again, or settled anew. */
    private static boolean consider(ServerLevel level, LivingData.World base, Record record,
                                    ServerPlayer player, String kind,
                                    StructureStart start) {
        ChunkPos c = start.m_163625_();
        String id = siteId(kind, c);
        // The set of passed places is shared by all levels, so the key carries the dimension; the
        // site id alone would let one level's verdict block the same chunk in another.
        String key = level.m_46472_().m_135782_() + "/" + id;
        Site lived = record.sites.get(id);
        // A known site only changes when it is an Ajissa one not checked yet; every other known
        // site is left as it is.
        if (lived != null) {
            // An Ajissa site not checked yet is checked again once its structure is loaded.
            if ("ajissa".equals(kind) && AjissaPeople.unchecked(lived)
                    && AjissaPeople.loaded(level, start)) {
                record.sites.put(id, AjissaPeople.recheck(level, base, lived, start));
                record.m_77762_();
                return true;
            }
            return false;
        }
        if (PASSED.contains(key)) return false;
        LivingData.SiteCrew crew = base.crews().get(kind);
        // A kind at its limit is marked passed for good, so this place is not weighed again even
        // if the count later drops.
        if (crew == null || record.count(kind) >= crew.places()) {   // no crew, or enough places of this kind lived in
            PASSED.add(key);
            return false;
        }
        // an Ajissa site's middle comes from its village; any other is the middle of its start
        // chunk at the bottom of its box.
        boolean ajissa = "ajissa".equals(kind);
        BlockPos middle = ajissa
                ? AjissaPeople.middle(start)
                : new BlockPos(c.m_151390_(), start.m_73601_().m_162396_(), c.m_151393_());
        if (middle == null) {
            PASSED.add(key);   // no middle: nobody settles here.
            return false;
        }
        // Height is ignored: the middle is lifted to the player's height first, then the squared
        // distance is compared with 64 * 64 = 4096. A place too far away is not marked passed, so
        // it is tried again once the player comes closer.
        if (player.m_20182_().m_82557_(Vec3.m_82539_(middle).m_193103_(Direction.Axis.Y, player.m_20186_())) > SEEN * SEEN)
            return false;
        Site site;
        if (ajissa) {
            // not settled until the village is loaded; otherwise we look again next time.
            if (!AjissaPeople.loaded(level, start)) return false;
            site = AjissaPeople.lay(level, base, crew, id, middle, start);
        } else {
            VegetaSiteGround ground = null;
            // If several ground pieces have stage 0, the last one wins.
            for (var piece : start.m_73602_()) {
                if (piece instanceof VegetaSiteGround g && g.stage() == 0) {
                    ground = g;
                }
            }
            if (ground == null) {
                PASSED.add(key);   // A recurring place with no ground piece settles nobody.
                return false;
            }
            // The whole place must be loaded - otherwise we look again next time.
            for (VegetaSiteGround.Part p : ground.parts()) {
                // One chunk not loaded is enough to wait; nothing is recorded and the place is
                // tried again on a later look.
                if (!loaded(level, p.box())) return false;
            }
            site = lay(level, base, crew, id, kind, middle, ground);
        }
        record.sites.put(id, site);
        record.m_77762_();
        // Marked only after the site is stored, so a place that fails part way is retried rather
        // than lost.
        PASSED.add(key);
        DMZSparking.LOGGER.info("[Living] the {} at {} is lived in from now on ({} of at most {} of its kind): {} place(s), {} people - {}.",
                kind, middle.m_123344_(), record.count(kind), crew.places(),
                site.places().size(), site.people().size(),
                site.people().stream().map(p -> p.id() + " (" + p.template()
                        + (p.home() == null ? ", no bed" : ", bed " + p.home().m_123344_()) + ")").toList());
        return true;
    }

    /** the id of a recurring place: its kind and its start chunk. */
    static String siteId(String kind, ChunkPos c) {
        // Negative coordinates get "m", others "p": chunk (-3, 12) of kind "dorf" gives
        // "ort_dorf_m3_p12".
        return "ort_" + kind + "_" + sign(c.f_45578_) + "_" + sign(c.f_45579_);
    }

    /** The kind of the recurring place a person's id ("ort_<kind>_...") belongs to; null when
     * the id is not one of a recurring place's person. */
    static String kindOf(String personId) {
        // The kind is read up to the next underscore, so only kinds without one come back whole.
        // "ort_" alone has no second underscore and gives null.
        int end = personId != null && personId.startsWith("ort_") ? personId.indexOf('_', 4) : -1;
        return end > 4 ? personId.substring(4, end) : null;
    }

    private static String sign(int v) {
        return (v < 0 ? "m" : "p") + Math.abs(v);
    }

    // --- laying out -----------------------------------------------------------------------

    /** Are all chunks under the box loaded? (Without that, nobody may be set down there) */
    static boolean loaded(ServerLevel level, BoundingBox box) {
        // Shifting by 4 turns block into chunk coordinates and rounds down for negatives too: x =
        // -1 gives chunk -1.
        for (int x = box.m_162395_() >> 4; x <= box.m_162399_() >> 4; x++) {
            for (int z = box.m_162398_() >> 4; z <= box.m_162401_() >> 4; z++) {
                if (level.m_7726_().m_7131_(x, z) == null) return false;
            }
        }
        return true;
    }

    /** The standing places and crew of a recurring place. Every standing place has been
     * checked to be one a person can stand on. */
    static Site lay(ServerLevel level, LivingData.World base, LivingData.SiteCrew crew,
                    String id, String kind, BlockPos middle, VegetaSiteGround ground) {
        List<LivingData.Place> places = new ArrayList<>();
        List<BlockPos> beds = new ArrayList<>();
        // a standing place in front of every door, in the part the door belongs to.
        int n = 0;
        for (VegetaSiteGround.Door door : ground.doors()) {
            // the spot in front of the door: two blocks out from it.
            BlockPos front = standNear(level, new BlockPos(door.x() + door.dx() * 2, door.floor(),
                    door.z() + door.dz() * 2));
            String part = partOfDoor(kind, door.part());
            if (front == null) {
                DMZSparking.LOGGER.info("[Living] {}: no spot to stand in front of the door of {} at {} {} {} - left out.",
                        id, door.part(), door.x(), door.floor(), door.z());
                continue;
            }
            // standing in front of the door, turned to the door.
            BlockPos target = new BlockPos(door.x(), front.m_123342_(), door.z());
            // The counter is shared by doors and pod pads, so a pod place continues the door
            // numbering and every id stays unique.
            n++;
            places.add(point(id + ":tuer_" + n, group(id, part), front, target));
            told(level, id, "door of " + door.part() + " (" + part + ")", front);
        }
        // the square: four points around the middle, turned to it.
        int[][] round = {{4, 0}, {0, 4}, {-4, 0}, {0, -4}};
        int k = 0;
        for (int[] d : round) {
            BlockPos spot = standNear(level, surface(level, middle.m_123341_() + d[0], middle.m_123343_() + d[1]));
            if (spot == null) continue;
            k++;
            places.add(point(id + ":platz_" + k, group(id, "@platz"), spot,
                    new BlockPos(middle.m_123341_(), spot.m_123342_(), middle.m_123343_())));
            told(level, id, "square", spot);
        }
        // the special places of each part.
        for (VegetaSiteGround.Part part : ground.parts()) {
            BoundingBox b = part.box();
            if ("trainingsring".equals(part.name())) {
                // The middle of the box uses integer division, so odd sums round toward zero.
                BlockPos centre = standNear(level, surface(level, (b.m_162395_() + b.m_162399_()) / 2,
                        (b.m_162398_() + b.m_162401_()) / 2));
                // A sparring pair needs a spot to stand on one block either side along x as well.
                if (centre != null && Homes.standsAt(level, centre.m_7918_(-1, 0, 0))
                        && Homes.standsAt(level, centre.m_7918_(1, 0, 0))) {
                    places.add(new LivingData.Place(id + ":ring", group(id, "@ring"), LivingData.Kind.PAIR,
                            centre, true, Vec3.m_82539_(centre.m_7918_(0, 1, 6)), List.of(), List.of(),
                            false, false));
                    told(level, id, "ring", centre);
                }
            }
            // a standing place just past the pod pad, turned to its middle.
            if ("pod_platz".equals(part.name())) {
                int cx = (b.m_162395_() + b.m_162399_()) / 2, cz = (b.m_162398_() + b.m_162401_()) / 2;
                // Two blocks past the box's far z edge.
                BlockPos spot = standNear(level, surface(level, cx, b.m_162401_() + 2));
                if (spot != null) {
                    n++;
                    places.add(point(id + ":pod_" + n, group(id, "@pods"), spot,
                            new BlockPos(cx, spot.m_123342_(), cz)));
                    told(level, id, "pod pad", spot);
                }
            }
            // every bed head inside the part counts as a bed.
            for (BlockPos p : BlockPos.m_121976_(b.m_162395_(), b.m_162396_(), b.m_162398_(),
                    b.m_162399_(), b.m_162400_(), b.m_162401_())) {
                if (Homes.isBedHead(level.m_8055_(p))) {
                    beds.add(p.m_7949_());
                }
            }
        }
        // The tag is new: a freshly laid site has no keys from a save to keep.
        return new Site(id, kind, middle, level.m_46467_(), List.copyOf(places),
                crewOf(base, crew, id, places, beds), new CompoundTag(), false);
    }

    /** The crew to be set down: for each member the start of its role is looked up, and the
     * nearest free bed within 48 blocks of it is theirs. A member that needs a home and finds
     * no bed is left out, as is one whose role has no start here. */
    static List<SitePerson> crewOf(LivingData.World base, LivingData.SiteCrew crew, String id,
                                   List<LivingData.Place> places, List<BlockPos> beds) {
        // only to resolve this place's groups - nobody is set down by it.
        LivingData.World probe = LivingData.merged(base, List.of(), places, List.of());
        List<SitePerson> people = new ArrayList<>();
        List<BlockPos> left = new ArrayList<>(beds);
        int i = 0;
        String lastRole = null;   // the role of the member before, to pair sparring partners
        for (LivingData.SiteMember member : crew.members()) {
            LivingData.Role template = base.roles().get(member.role());
            if (template == null) continue;
            // the start: the first place of the role's steps that is found here.
            BlockPos start = startOf(probe, role(id, template, id + "#" + template.id()));
            if (start == null) continue;
            // Only beds within 48 blocks of the role's start are taken, the nearest first.
            BlockPos bed = Homes.nearest(left, List.of(), start, 48.0);
            // A member that does not need a home is still set down, with no bed.
            if (member.needsHome() && bed == null) continue;
            // A bed is given at most once; later members only see the beds still left.
            if (bed != null) left.remove(bed);
            // Counted only for members who are kept, so person ids run _1, _2, ... without gaps.
            i++;
            // a member whose role spars is paired with the member just before when that one has
            // the same role and no partner yet.
            String personId = id + "_" + i;
            String partner = null;
            boolean spars = template.steps().stream().anyMatch(s -> s.act().equals("sparring"));
            // Pairs form two by two among members in a row with the same sparring role: four such
            // members give pairs 1-2 and 3-4, since the third sees the second already paired. A
            // member left out does not change lastRole.
            if (spars && template.id().equals(lastRole) && !people.isEmpty()
                    && people.get(people.size() - 1).partner() == null) {
                // The records cannot be changed, so the previous person is replaced by a copy that
                // names the new partner.
                SitePerson before = people.remove(people.size() - 1);
                people.add(new SitePerson(before.id(), before.template(), before.home(), personId));
                partner = before.id();
            }
            people.add(new SitePerson(personId, template.id(), bed, partner));
            lastRole = template.id();
        }
        return List.copyOf(people);
    }

    /** Where a role begins: the first place of its steps that resolves to a place. */
    static BlockPos startOf(LivingData.World probe, LivingData.Role role) {
        for (LivingData.Step s : role.steps()) {
            List<LivingData.Place> at = probe.resolve(s.place());
            // Only the first resolved place of the first step that finds any is used.
            if (!at.isEmpty()) return at.get(0).where();
        }
        return null;
    }

    /** Which part of a recurring place a door belongs to, read off the name of its building.
     * At an aussenposten the towers, tents and command posts belong to "@turm". */
    static String partOfDoor(String kind, String element) {
        // Lower case with the root locale, so names compare the same whatever the server's
        // language.
        String e = element.toLowerCase(Locale.ROOT);
        // Checked first: "zelt" is "@turm" only at an aussenposten and otherwise falls through to
        // "@wohnen".
        if ("aussenposten".equals(kind) && (e.equals("wachturm") || e.equals("funkturm")
                || e.equals("zelt") || e.equals("leitstand"))) return "@turm";
        // Checked before "versorgung", so a name holding both belongs to "@werkstatt".
        if (e.contains("werkstatt") || e.equals("haus_technik_paar") || e.equals("schuppen"))
            return "@werkstatt";
        if (e.contains("versorgung")) return "@versorgung";
        return "@wohnen";
    }

    /** A single location as a place, on which one stands and looks at the target. */
    static LivingData.Place point(String id, String group, BlockPos stand, BlockPos target) {
        return new LivingData.Place(id, group, LivingData.Kind.POINT, null, true, null,
                List.of(stand), List.of(target), false, false);
    }

    /** The surface at x, z: the height of the motion-blocking heightmap, leaves not counted. */
    private static BlockPos surface(ServerLevel level, int x, int z) {
        return new BlockPos(x, level.m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    }

    /** Nearest possible standing place for this point: the point itself or up to three blocks
     * higher or lower. */
    static BlockPos standNear(ServerLevel level, BlockPos at) {
        // Nearer heights come first, and on a tie the higher one is tried before the lower one.
        for (int dy : new int[] {0, 1, -1, 2, -2, 3, -3}) {
            BlockPos p = at.m_7918_(0, dy, 0);
            if (Homes.standsAt(level, p)) return p;
        }
        return null;
    }

    /** A log note of the blocks at a standing place - so that a wrong spot can be
     * traced later without another look. */
    static void told(ServerLevel level, String id, String what, BlockPos at) {
        DMZSparking.LOGGER.info("[Living] {}: {} at {} - under {}, feet {}, head {}; stands {}.",
                id, what, at.m_123344_(),
                level.m_8055_(at.m_7495_()).m_60734_(),
                level.m_8055_(at).m_60734_(),
                level.m_8055_(at.m_7494_()).m_60734_(),
                Homes.standsAt(level, at));
    }

    // --- check ----------------------------------------------------------------------------

    static List<String> check() {
        // An empty list means every check passed.
        List<String> wrong = new ArrayList<>();
        // A recurring place's id is its kind plus its start chunk.
        if (!"ort_dorf_m3_p12".equals(siteId("dorf", new ChunkPos(-3, 12)))
                || !"ort_technikweiler_p0_m1".equals(siteId("technikweiler", new ChunkPos(0, -1)))) {
            wrong.add("a recurring place's id is not read off its kind and start chunk");
        }
        // The building a door belongs to decides the part of the place.
        if (!"@turm".equals(partOfDoor("aussenposten", "zelt"))
                || !"@wohnen".equals(partOfDoor("trainingslager", "zelt"))
                || !"@werkstatt".equals(partOfDoor("technikweiler", "haus_technik_paar"))
                || !"@versorgung".equals(partOfDoor("dorf", "haus_gross_versorgung"))
                || !"@wohnen".equals(partOfDoor("dorf", "haus_klein_wohnen"))) {
            wrong.add("a door is given to the wrong part of a place");
        }
        // A place comes back from its save with its places, its people and their beds, and
        // keys not known here are kept.
        Site site = new Site("ort_dorf_p1_p2", "dorf", new BlockPos(24, 70, 40), 5L,
                List.of(point("ort_dorf_p1_p2:tuer_1", "ort_dorf_p1_p2@werkstatt",
                        new BlockPos(20, 70, 40), new BlockPos(18, 70, 40))),
                List.of(new SitePerson("ort_dorf_p1_p2_1", "ort_werker", new BlockPos(30, 70, 30), null),
                        new SitePerson("ort_dorf_p1_p2_2", "ort_lager", null, null)),   // one without a bed
                new CompoundTag(), false);
        Record r = new Record();
        r.sites.put(site.id(), site);
        CompoundTag withExtra = r.m_7176_(new CompoundTag());
        // A key not known here is planted in the saved tag to prove it survives a load and a
        // write.
        withExtra.m_128469_("orte").m_128469_(site.id()).m_128359_("spaeter", "x");
        Record back = Record.load(withExtra);
        Site s = back.sites.get(site.id());
        if (s == null || s.broken() || !s.kind().equals("dorf") || !s.middle().equals(site.middle())
                || s.places().size() != 1 || !s.places().get(0).stands().equals(site.places().get(0).stands())
                || s.people().size() != 2 || !new BlockPos(30, 70, 30).equals(s.people().get(0).home())
                || s.people().get(1).home() != null || back.count("dorf") != 1
                || !"x".equals(Record.write(s).m_128461_("spaeter"))) {
            wrong.add("a lived-in place does not come back from its save as it was");
        }
        // An incomplete record is kept and counted: otherwise the same place could be settled twice.
        CompoundTag broken = new CompoundTag();
        CompoundTag all = new CompoundTag();
        CompoundTag b = new CompoundTag();
        b.m_128359_("art", "weiler");
        all.m_128365_("ort_weiler_p0_p0", b);
        broken.m_128365_("orte", all);
        Record br = Record.load(broken);
        if (!br.sites.get("ort_weiler_p0_p0").broken() || br.count("weiler") != 1
                || !br.m_7176_(new CompoundTag()).m_128469_("orte").m_128441_("ort_weiler_p0_p0")) {
            wrong.add("a broken place record is not kept and counted (a second choice could double people)");
        }
        AjissaPeople.check().forEach(l -> wrong.add("Ajissa villages: " + l));
        PassdorfPeople.check().forEach(l -> wrong.add("pass village: " + l));
        // The parts of a place: eleven, all different.
        Set<String> seen = new HashSet<>(PARTS);
        // Set.of already fails on a duplicate, so this guards the count of eleven.
        if (seen.size() != 11) wrong.add("the parts of a place are not the eleven known");
        // A recurring place's kind is read back off its person's id.
        if (!"zentralstadt".equals(kindOf("ort_zentralstadt_p3_m5_07"))
                || !"ajissa".equals(kindOf("ort_ajissa_m1_p0_2"))
                || kindOf("stadt_haendler_1") != null || kindOf("ort_") != null) {
            wrong.add("a recurring place's kind is not read back off its person's id");
        }
        return wrong;
    }
}
