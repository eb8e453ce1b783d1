/*
 * Holds one fighter's saved state (identity, training, travel, mentoring and one Standing per
 * player UUID) and converts it to and from an NBT CompoundTag. load keeps the incoming tag as a
 * base, reads each known key into a public field with clamps and defaults, and lists missing race,
 * style and birth keys in broken. save starts from that kept tag, then overwrites known keys or
 * removes those whose value means none, so keys this class does not know pass through a load–save
 * round trip. Each Standing follows the same pattern inside the players compound. check runs these
 * round trips and returns a message for each expectation that fails.
 */
package com.nornelio.dmzsparking.fighter;

import com.nornelio.dmzsparking.story.Era;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * The saved record of one fighter, and of its standing with every player it has met.
 *
 * [load] reads what is there and fills in defaults for what is missing; [save] writes
 * tags it does not know back untouched.
 */
public final class FighterRecord {

    /**
     * These strings are the keys in the saved tag; renaming one makes records saved under the old
     * key read back as missing or default.
     */
    public static final String RACE = "rasse";
    public static final String STYLE = "stil";
    public static final String BIRTH = "geburtsaera";
    public static final String RANK = "rang";
    public static final String TECHNIQUES = "techniken";
    public static final String HOME = "heimat";
    public static final String HOME_ANCHOR = "heimat_anker";
    public static final String FIGHTS = "kaempfe";
    public static final String WINS = "siege";
    public static final String RECKONED = "zuletzt";
    public static final String PLAYERS = "spieler";
    public static final String POWER = "kampfkraft";
    public static final String POTENTIAL = "potenzial";
    public static final String STATS = "attribute";
    public static final String FORM_SKILLS = "formstufen";
    public static final String RIVALS = "gegner";
    public static final String RITUAL_UNTIL = "ritual_bis";
    public static final String STAY = "aufenthalt";
    public static final String STAY_UNTIL = "aufenthalt_bis";
    public static final String STAY_FROM = "aufenthalt_von";
    public static final String FOCUS = "schwerpunkt";
    public static final String MASTER = "meister";
    public static final String MASTER_NAME = "meister_name";
    public static final String LESSONS = "lektionen";
    public static final String MASTER_STAT = "meister_wert";
    public static final String LESSON_DAY = "lektion_tag";
    public static final String FROM_PLAYERS = "vom_spieler";
    public static final String FROM_PLAYERS_DAY = "vom_spieler_tag";
    public static final String PLACE_TO = "ort_ziel";
    public static final String PLACE_AT = "ort_an";
    public static final String PLACE_FROM = "ort_von";
    public static final String FORM_SINCE = "formen_seit";
    public static final String MENTOR = "lehrer";
    public static final String STUDENT = "schueler";
    public static final String MENTOR_SINCE = "lehre_seit";
    public static final String TALENT = "talent";
    public static final String START_POWER = "startkraft";
    public static final String TRAINED_MINUTES = "trainiert_minuten";
    public static final String LESSON = "lektion";
    public static final String LESSONS_LOST = "lektionen_niederlage";
    public static final String LESSON_IN_STUDY = "lektion_im_studium";
    public static final String FORM_TARGET = "formziel";
    public static final String FORM_POINTS = "formpunkte";
    public static final String HOME_WORLD = "zuhause_welt";
    public static final String HOME_CHUNK = "zuhause";
    public static final String OWNER_ERA = "besitzer_aera";
    public static final String OLD_FORMS_FREE = "altformen_frei";
    public static final String RIVAL_OF = "rivale_von";
    public static final String CHALLENGED_AT = "herausforderung_zuletzt";

    /** The tag as it was read: written back with every save, so tags this version does
     *  not know are kept. */
    private final CompoundTag saved;

    public String race;
    public FighterRules.Style style;
    public Era birth;
    /**
     * load falls back to the same overworld id when the home key is absent.
     */
    public String home = "minecraft:overworld";
    /** The home planet's anchor; zero when none was given. */
    public long homeAnchor;
    /**
     * born sets ROOKIE, and load uses ROOKIE for a missing or unrecognised rank name.
     */
    public FighterRules.Rank rank;
    /**
     * Saved as a list of string tags in this order and read back in the same order.
     */
    public final List<String> techniques = new ArrayList<>();
    /**
     * Plain counters, written on every save and read back without clamping.
     */
    public int fights;
    public int wins;
    /** Game time the record was last reckoned; null when never. */
    public Long reckoned;

    /* One standing per player met, keyed by the player's UUID. */
    public final Map<UUID, Standing> players = new LinkedHashMap<>();

    /* LIVING WORLD 2 — stats, form stages, rivals, ritual rest and the stay away from home. */
    public int[] stats;
    /**
     * Level per form key; load clamps negative stored levels to 0.
     */
    public final Map<String, Integer> formSkills = new LinkedHashMap<>();
    /** When each form was reached. */
    public final Map<String, Long> formSince = new LinkedHashMap<>();
    /**
     * Each value is a two-element int array; load pads short arrays with 0 and ignores extra
     * entries, so a stored {3} reads as {3, 0}.
     */
    public final Map<String, int[]> rivals = new LinkedHashMap<>();
    /**
     * Game time, written on every save; the self-check expects 0 for a record that never had it.
     */
    public long ritualUntil;
    /** The world the fighter is staying in; empty means home. */
    public String stay = "";
    /**
     * Read and written unconditionally, alongside stay.
     */
    public long stayUntil;
    /** The world the fighter came from on its stay. */
    public String stayFrom = "";

    /* P-KAEMPFER-KERN — the fighter's focus, its master and the techniques learnt from players. */
    public FighterRules.Focus focus = FighterRules.Focus.BALANCED;
    /**
     * load leaves this null when the stored text is not a valid UUID. save writes the master name,
     * lessons, masterStat and lessonDay only while this is non-null.
     */
    public UUID master;
    public String masterName = "";
    /**
     * Clamped to at least 0 on load.
     */
    public int lessons;
    /** The stat the master trains; -1 when none. */
    public int masterStat = -1;
    /** The game day of the last lesson; -1 when none. */
    public long lessonDay = -1;
    /** Techniques the fighter learnt from players. */
    public final List<String> fromPlayers = new ArrayList<>();
    /**
     * -1 when none; written together with fromPlayers and only when that list is non-empty.
     */
    public long fromPlayersDay = -1;
    /** The place the fighter is walking to; null when it is not walking. */
    public Long placeTo;
    /**
     * placeAt and placeFrom mean something only while placeTo is set: load reads them only when
     * the target key exists, and save removes all three when placeTo is null.
     */
    public long placeAt;
    public long placeFrom;

    /** The fighter's master and student; null when none. */
    public String mentor;
    /**
     * Like mentor, stored as a string; an empty stored string reads back as null.
     */
    public String student;
    /** The game time the master or student was set. */
    public long mentorSince;

    /* P-KAEMPFER-KERN — talent, deeds, lesson, study, home, owner's era, old forms and rival. */
    public KernRules.Talent talent;
    /** The power the fighter started with. */
    public long startPower;
    /** Minutes the fighter has trained. */
    public long trainedMinutes;
    /** The focus of the current lesson; null when none. */
    public FighterRules.Focus lesson;
    /** Lessons lost to defeats. */
    public int lessonsLost;
    /** Whether a lesson is being studied. */
    public boolean lessonInStudy;
    /** The form the fighter is studying toward, and the points put into it. */
    public String formTarget;
    /**
     * Kept only while formTarget is set; save removes both keys when formTarget is null.
     */
    public int formPoints;
    /** The fighter's home: one chunk in one world. */
    public String homeWorld;
    /**
     * load sets homeWorld and homeChunk together, and only when the chunk key exists and the world
     * string is non-empty; save writes them only when both are non-null.
     */
    public Long homeChunk;
    /** The era of the fighter's owner. */
    public Era ownerEra;
    /** Whether the forms of earlier eras are free again for this body. */
    public boolean oldFormsFree;
    /** The player this fighter is a rival of. */
    public UUID rivalOf;
    /** Game time of the last challenge. */
    public long challengedAt;
    /** Keys of required fields missing on load. */
    public final List<String> broken = new ArrayList<>();

    /** What one fighter remembers of one player. */
    public static final class Standing {
        /**
         * Clamped to -100..100 on load, so a stored 250 reads as 100.
         */
        public int value;
        /**
         * Count of meetings, read and written unchanged.
         */
        public int meetings;
        /** Game time of the last meeting. */
        public long lastMet;
        /** Game time until which a talk lasts. */
        public long talkUntil;
        /** Game time of the fighter's last attack on this player. */
        public long attackedAt;
        /** Power and rank as seen at the previous counting. */
        public long powerThen;
        /**
         * Null when the stored name is absent or not a Rank constant.
         */
        public FighterRules.Rank rankThen;
        /**
         * Technique count seen at the previous counting, alongside powerThen and rankThen.
         */
        public int techniquesThen;
        /** Whether the player knows the fighter's power. */
        public boolean powerKnown;
        /** The day the two last meditated together; -1 when never. */
        public long meditatedDay = -1;
        /** The day the two last trained together; -1 when never. */
        public long trainedDay = -1;
        /** Whether the rivalry with this player has been ended. */
        public boolean rivalryEnded;
        /** Who of the two taught the other: "meister" or "schueler"; null when neither. */
        public String tutor;
        /**
         * Written only while tutor is set; save removes all four tutor keys otherwise.
         */
        public long tutorSince;
        /** The day of the last lesson between the two; -1 when none. */
        public long tutorDay = -1;
        /**
         * Clamped to at least 0 on load.
         */
        public int tutorLessons;
        /**
         * Rebuilt on load from the nested rivalitaet compound's five entries.
         */
        public FighterRules.Rivalry rivalry = FighterRules.Rivalry.NONE;
        /** What the fighter underwent with this player, oldest first, at most six. */
        public final List<String[]> events = new ArrayList<>();

        /** Whether a rivalry stands and has not been ended. */
        public boolean rival() { return rivalry.any() && !rivalryEnded; }

        /**
         * Stores the event as three strings (name, time, consequence) and drops from the front
         * until at most six remain; ten calls with times 0 to 9 keep times 4 to 9. writeStanding
         * parses slots 1 and 2 back as numbers.
         */
        public void noted(FighterRules.Event e, long when, int consequence) {
            events.add(new String[]{e.name(), Long.toString(when), Integer.toString(consequence)});
            while (events.size() > 6) {
                events.remove(0);
            }
        }

        /** The tag as it was read, so tags this version does not know are written back. */
        private CompoundTag saved = new CompoundTag();
    }

    /**
     * Starts from an empty kept tag, rank ROOKIE and reckoned set to now; all other fields keep
     * their declared defaults, and broken stays empty.
     */
    public static FighterRecord born(String race, FighterRules.Style style, Era birth, long now) {
        FighterRecord r = new FighterRecord(new CompoundTag());
        r.race = race;
        r.style = style;
        r.birth = birth;
        r.rank = FighterRules.Rank.ROOKIE;
        r.reckoned = now;
        return r;
    }

    /** A fresh record for a fighter born on a given home world with a planet anchor. */
    public static FighterRecord born(String race, FighterRules.Style style, Era birth, long now,
                                     String home, long homeAnchor) {
        // Builds the basic record first, then sets the home fields on top of it.
        FighterRecord r = born(race, style, birth, now);
        r.home = home;
        // A negative anchor becomes 0, the value that means none and that save does not write.
        r.homeAnchor = Math.max(0, homeAnchor);
        return r;
    }

    /**
     * The given tag becomes the base that every save starts from; records are only made through
     * born or load.
     */
    private FighterRecord(CompoundTag saved) {
        this.saved = saved;
    }

    /** The later of the birth era's anchor and the home planet's anchor. */
    public long anchor() {
        // With homeAnchor 0 the result is the birth era's anchor or 0, whichever is larger; the
        // self-check expects a PROLOGUE fighter with home anchor 1150 to give 1150.
        return Math.max(FighterRules.anchor(birth), homeAnchor);
    }

    public Standing standing(UUID player) {
        // Creates and stores an empty Standing on first use, so the result is never null and the
        // new player is included in the next save.
        return players.computeIfAbsent(player, p -> new Standing());
    }

    public Standing known(UUID player) {
        // Looks up without creating; null for a player this fighter has never met.
        return players.get(player);
    }

    public static FighterRecord load(CompoundTag tag) {
        // A null tag is treated like an empty one, so every field falls to its default and race,
        // style and birth are listed in broken.
        CompoundTag t = tag == null ? new CompoundTag() : tag;
        FighterRecord r = new FighterRecord(t.m_6426_());
        // A missing race is noted in broken but still read as "human", so the record stays usable.
        if (!t.m_128441_(RACE)) r.broken.add(RACE);
        r.race = t.m_128441_(RACE) ? t.m_128461_(RACE) : "human";
        if (!t.m_128441_(STYLE)) r.broken.add(STYLE);
        // An empty or unknown style name falls back to DISCIPLINED through parse.
        r.style = parse(FighterRules.Style.class, t.m_128461_(STYLE),
            FighterRules.Style.DISCIPLINED);
        if (!t.m_128441_(BIRTH)) r.broken.add(BIRTH);
        Era birth = Era.parse(t.m_128461_(BIRTH));
        // Era.UNKNOWN becomes PROLOGUE, so a missing or unrecognised birth reads as the era the
        // self-check treats as lowest; "MULTIVERSE" reads as PROLOGUE.
        r.birth = birth == Era.UNKNOWN ? Era.PROLOGUE : birth;
        r.home = t.m_128441_(HOME) ? t.m_128461_(HOME) : "minecraft:overworld";
        // Negative stored anchors are clamped to 0.
        r.homeAnchor = Math.max(0, t.m_128454_(HOME_ANCHOR));
        r.rank = parse(FighterRules.Rank.class, t.m_128461_(RANK), FighterRules.Rank.ROOKIE);
        // 8 is the NBT string tag type, so the list is read as strings.
        for (Tag s : t.m_128437_(TECHNIQUES, 8)) {
            r.techniques.add(s.m_7916_());
        }
        r.fights = t.m_128451_(FIGHTS);
        r.wins = t.m_128451_(WINS);
        // Null when the key is absent, which tells "never reckoned" apart from game time 0.
        r.reckoned = t.m_128441_(RECKONED) ? t.m_128454_(RECKONED) : null;
        // 11 is the NBT int-array type; an array of any other length than DmzStats.KEYS is ignored
        // and stats stays null. The clone keeps the record's array separate from the tag's.
        if (t.m_128425_(STATS, 11) && t.m_128465_(STATS).length == DmzStats.KEYS.length) {
            r.stats = t.m_128465_(STATS).clone();
        }
        CompoundTag forms = t.m_128469_(FORM_SKILLS);
        for (String k : forms.m_128431_()) {
            // Negative stored levels are clamped to 0.
            r.formSkills.put(k, Math.max(0, forms.m_128451_(k)));
        }
        CompoundTag since = t.m_128469_(FORM_SINCE);
        for (String k : since.m_128431_()) {
            r.formSince.put(k, since.m_128454_(k));
        }
        CompoundTag rivals = t.m_128469_(RIVALS);
        for (String k : rivals.m_128431_()) {
            int[] wl = rivals.m_128465_(k);
            // Pads or trims the stored win/loss array to exactly two entries.
            r.rivals.put(k, new int[] {wl.length > 0 ? wl[0] : 0, wl.length > 1 ? wl[1] : 0});
        }
        r.ritualUntil = t.m_128454_(RITUAL_UNTIL);
        r.stay = t.m_128461_(STAY);
        r.stayUntil = t.m_128454_(STAY_UNTIL);
        r.stayFrom = t.m_128461_(STAY_FROM);
        // Focus.of decides the fallback; the self-check expects a record without this key to read
        // as BALANCED.
        r.focus = FighterRules.Focus.of(t.m_128461_(FOCUS));
        if (t.m_128441_(MASTER)) {
            // Text that is not a valid UUID leaves master null instead of failing the whole load.
            try {
                r.master = UUID.fromString(t.m_128461_(MASTER));
            } catch (IllegalArgumentException notAnId) {
                r.master = null;
            }
        }
        r.masterName = t.m_128461_(MASTER_NAME);
        r.lessons = Math.max(0, t.m_128451_(LESSONS));
        // -1 when the key is absent, matching the field defaults for masterStat and lessonDay.
        r.masterStat = t.m_128441_(MASTER_STAT) ? t.m_128451_(MASTER_STAT) : -1;
        r.lessonDay = t.m_128441_(LESSON_DAY) ? t.m_128454_(LESSON_DAY) : -1;
        for (Tag s : t.m_128437_(FROM_PLAYERS, 8)) {
            r.fromPlayers.add(s.m_7916_());
        }
        // -1 when absent, the same sentinel as the field default.
        r.fromPlayersDay = t.m_128441_(FROM_PLAYERS_DAY) ? t.m_128454_(FROM_PLAYERS_DAY) : -1;
        // placeAt and placeFrom are read only with the target, so they stay 0 when no walk is
        // stored.
        if (t.m_128441_(PLACE_TO)) {
            r.placeTo = t.m_128454_(PLACE_TO);
            r.placeAt = t.m_128454_(PLACE_AT);
            r.placeFrom = t.m_128454_(PLACE_FROM);
        }
        // An empty stored string means no master or student and reads as null.
        r.mentor = t.m_128461_(MENTOR).isEmpty() ? null : t.m_128461_(MENTOR);
        r.student = t.m_128461_(STUDENT).isEmpty() ? null : t.m_128461_(STUDENT);
        r.mentorSince = t.m_128454_(MENTOR_SINCE);
        r.talent = KernRules.Talent.of(t.m_128461_(TALENT));
        // Negative stored values are clamped to 0.
        r.startPower = Math.max(0, t.m_128454_(START_POWER));
        r.trainedMinutes = Math.max(0, t.m_128454_(TRAINED_MINUTES));
        // Null when the key is absent, so no lesson is invented for older records.
        r.lesson = t.m_128441_(LESSON) ? FighterRules.Focus.of(t.m_128461_(LESSON)) : null;
        r.lessonsLost = Math.max(0, t.m_128451_(LESSONS_LOST));
        r.lessonInStudy = t.m_128471_(LESSON_IN_STUDY);
        r.formTarget = t.m_128461_(FORM_TARGET).isEmpty() ? null : t.m_128461_(FORM_TARGET);
        r.formPoints = Math.max(0, t.m_128451_(FORM_POINTS));
        // Both halves of the home must be present; otherwise homeWorld and homeChunk both stay
        // null.
        if (t.m_128441_(HOME_CHUNK) && !t.m_128461_(HOME_WORLD).isEmpty()) {
            r.homeWorld = t.m_128461_(HOME_WORLD);
            r.homeChunk = t.m_128454_(HOME_CHUNK);
        }
        // Unlike birth there is no default era: a missing key or an Era.UNKNOWN parse both leave
        // ownerEra null.
        Era owner = t.m_128441_(OWNER_ERA) ? Era.parse(t.m_128461_(OWNER_ERA)) : null;
        r.ownerEra = owner == Era.UNKNOWN ? null : owner;
        r.oldFormsFree = t.m_128471_(OLD_FORMS_FREE);
        if (t.m_128441_(RIVAL_OF)) {
            // As with master, invalid UUID text leaves rivalOf null.
            try {
                r.rivalOf = UUID.fromString(t.m_128461_(RIVAL_OF));
            } catch (IllegalArgumentException notAnId) {
                r.rivalOf = null;
            }
        }
        r.challengedAt = t.m_128454_(CHALLENGED_AT);
        CompoundTag all = t.m_128469_(PLAYERS);
        // Player keys that are not valid UUIDs are skipped here; they stay in the kept tag's
        // players compound, which save reuses.
        for (String id : all.m_128431_()) {
            UUID player;
            try {
                player = UUID.fromString(id);
            } catch (IllegalArgumentException notAnId) {
                continue;
            }
            r.players.put(player, readStanding(all.m_128469_(id)));
        }
        return r;
    }

    /**
     * The standing's compound is kept as s.saved, so writeStanding can write back keys it does not
     * know.
     */
    private static Standing readStanding(CompoundTag p) {
        Standing s = new Standing();
        s.saved = p.m_6426_();
        s.value = Math.max(-100, Math.min(100, p.m_128451_("wert")));
        s.meetings = p.m_128451_("getroffen");
        s.lastMet = p.m_128454_("zuletzt");
        s.talkUntil = p.m_128454_("gespraech_bis");
        s.attackedAt = p.m_128454_("angriff_zuletzt");
        s.powerThen = p.m_128454_("kraft_damals");
        // Null when the key is absent or the name is not a Rank constant.
        s.rankThen = p.m_128441_("rang_damals")
            ? parse(FighterRules.Rank.class, p.m_128461_("rang_damals"), null) : null;
        s.techniquesThen = p.m_128451_("techniken_damals");
        s.powerKnown = p.m_128471_("kraft_bekannt");
        // -1 marks never, matching the defaults that writeStanding leaves unwritten.
        s.meditatedDay = p.m_128441_("meditiert_tag") ? p.m_128454_("meditiert_tag") : -1;
        s.trainedDay = p.m_128441_("trainiert_tag") ? p.m_128454_("trainiert_tag") : -1;
        s.rivalryEnded = p.m_128471_("rivalitaet_beendet");
        String tutor = p.m_128461_("lehre");
        // Only "meister" and "schueler" are accepted; any other string reads as null, and the next
        // save then removes all four tutor keys.
        s.tutor = "meister".equals(tutor) || "schueler".equals(tutor) ? tutor : null;
        s.tutorSince = p.m_128454_("lehre_seit");
        s.tutorDay = p.m_128441_("lehre_tag") ? p.m_128454_("lehre_tag") : -1;
        s.tutorLessons = Math.max(0, p.m_128451_("lehre_zahl"));
        CompoundTag rv = p.m_128469_("rivalitaet");
        // Built from five entries of the nested compound; the argument order matches the accessors
        // writeStanding uses.
        s.rivalry = new FighterRules.Rivalry(
            rv.m_128451_("siege"), rv.m_128451_("niederlagen"), rv.m_128451_("remis"),
            rv.m_128461_("letzter"), rv.m_128471_("revanche"));
        // 10 is the NBT compound type. Events are read in stored order, oldest first, and are not
        // trimmed here; only noted trims to six.
        for (Tag t : p.m_128437_("ereignisse", 10)) {
            CompoundTag e = (CompoundTag) t;
            s.events.add(new String[] {
                e.m_128461_("art"), Long.toString(e.m_128454_("zeit")),
                Integer.toString(e.m_128451_("delta")) });
        }
        return s;
    }

    public CompoundTag save() {
        // Starts from the kept tag so unknown keys survive, then writes every known field over it.
        CompoundTag t = saved.m_6426_();
        t.m_128359_(RACE, race);
        t.m_128359_(STYLE, style.name());
        t.m_128359_(BIRTH, birth.name());
        t.m_128359_(HOME, home);
        // A zero anchor is not written; load gives 0 back for a missing key anyway.
        if (homeAnchor > 0) t.m_128356_(HOME_ANCHOR, homeAnchor);
        t.m_128359_(RANK, rank.name());
        ListTag list = new ListTag();
        for (String s : techniques) {
            list.add(StringTag.m_129297_(s));
        }
        t.m_128365_(TECHNIQUES, list);
        t.m_128405_(FIGHTS, fights);
        t.m_128405_(WINS, wins);
        // No key for a null reckoned, so load reads it back as null rather than as 0.
        if (reckoned != null) t.m_128356_(RECKONED, reckoned);
        // Written only when stats exist; the clone keeps later changes to stats out of the
        // returned tag.
        if (stats != null) t.m_128385_(STATS, stats.clone());
        CompoundTag forms = new CompoundTag();
        formSkills.forEach(forms::m_128405_);
        t.m_128365_(FORM_SKILLS, forms);
        CompoundTag since = new CompoundTag();
        formSince.forEach(since::m_128356_);
        t.m_128365_(FORM_SINCE, since);
        CompoundTag rv = new CompoundTag();
        // Each pair is cloned so the record and the tag do not share arrays.
        rivals.forEach((k, wl) -> rv.m_128385_(k, wl.clone()));
        t.m_128365_(RIVALS, rv);
        t.m_128356_(RITUAL_UNTIL, ritualUntil);
        // Null stay values are written as empty strings, which the field comments treat as home.
        t.m_128359_(STAY, stay == null ? "" : stay);
        t.m_128356_(STAY_UNTIL, stayUntil);
        t.m_128359_(STAY_FROM, stayFrom == null ? "" : stayFrom);
        // A null focus is saved as BALANCED.
        t.m_128359_(FOCUS, (focus == null ? FighterRules.Focus.BALANCED : focus).name());
        // The master group is written only while a master is set.
        if (master != null) {
            t.m_128359_(MASTER, master.toString());
            t.m_128359_(MASTER_NAME, masterName == null ? "" : masterName);
            t.m_128405_(LESSONS, lessons);
            t.m_128405_(MASTER_STAT, masterStat);
            t.m_128356_(LESSON_DAY, lessonDay);
        }
        // The learnt list and its day are written only when at least one technique was learnt.
        if (!fromPlayers.isEmpty()) {
            ListTag learnt = new ListTag();
            for (String s : fromPlayers) {
                learnt.add(StringTag.m_129297_(s));
            }
            t.m_128365_(FROM_PLAYERS, learnt);
            t.m_128356_(FROM_PLAYERS_DAY, fromPlayersDay);
        }
        // Removing the three keys is what makes an ended walk read back with a null placeTo.
        if (placeTo != null) {
            t.m_128356_(PLACE_TO, placeTo);
            t.m_128356_(PLACE_AT, placeAt);
            t.m_128356_(PLACE_FROM, placeFrom);
        } else {
            t.m_128473_(PLACE_TO);
            t.m_128473_(PLACE_AT);
            t.m_128473_(PLACE_FROM);
        }
        // Each link is written or removed on its own; MENTOR_SINCE stays only while at least one
        // of the two exists.
        if (mentor != null) t.m_128359_(MENTOR, mentor); else t.m_128473_(MENTOR);
        if (student != null) t.m_128359_(STUDENT, student); else t.m_128473_(STUDENT);
        if (mentor != null || student != null) t.m_128356_(MENTOR_SINCE, mentorSince);
        else t.m_128473_(MENTOR_SINCE);
        if (talent != null) t.m_128359_(TALENT, talent.name());
        // A zero start power is not written; load reads a missing key as 0.
        if (startPower > 0) t.m_128356_(START_POWER, startPower);
        t.m_128356_(TRAINED_MINUTES, trainedMinutes);
        if (lesson != null) t.m_128359_(LESSON, lesson.name());
        t.m_128405_(LESSONS_LOST, lessonsLost);
        // Written on every save, whether true or false.
        t.m_128379_(LESSON_IN_STUDY, lessonInStudy);
        // The study pair is written or removed together, so an ended study reads back as none.
        if (formTarget != null) {
            t.m_128359_(FORM_TARGET, formTarget);
            t.m_128405_(FORM_POINTS, formPoints);
        } else {
            t.m_128473_(FORM_TARGET);
            t.m_128473_(FORM_POINTS);
        }
        // Written only as a complete pair, matching the pair check in load.
        if (homeWorld != null && homeChunk != null) {
            t.m_128359_(HOME_WORLD, homeWorld);
            t.m_128356_(HOME_CHUNK, homeChunk);
        }
        if (ownerEra != null) t.m_128359_(OWNER_ERA, ownerEra.name());
        // false removes the key instead of storing false.
        if (oldFormsFree) t.m_128379_(OLD_FORMS_FREE, true); else t.m_128473_(OLD_FORMS_FREE);
        // The challenge time is kept only while a rival link exists.
        if (rivalOf != null) {
            t.m_128359_(RIVAL_OF, rivalOf.toString());
            t.m_128356_(CHALLENGED_AT, challengedAt);
        } else {
            t.m_128473_(RIVAL_OF);
            t.m_128473_(CHALLENGED_AT);
        }
        // Reuses the kept players compound, so entries this record no longer holds and skipped
        // keys stay; each held player's entry is replaced with a fresh write.
        CompoundTag all = t.m_128469_(PLAYERS);
        players.forEach((id, s) -> all.m_128365_(id.toString(), writeStanding(s)));
        t.m_128365_(PLAYERS, all);
        return t;
    }

    /**
     * The base is the standing's kept tag (empty for a new Standing), so unknown per-player keys
     * survive.
     */
    private static CompoundTag writeStanding(Standing s) {
        CompoundTag p = s.saved.m_6426_();
        p.m_128405_("wert", s.value);
        p.m_128405_("getroffen", s.meetings);
        p.m_128356_("zuletzt", s.lastMet);
        p.m_128356_("gespraech_bis", s.talkUntil);
        p.m_128356_("angriff_zuletzt", s.attackedAt);
        p.m_128356_("kraft_damals", s.powerThen);
        // Written only when set; load reads a missing rank as null.
        if (s.rankThen != null) p.m_128359_("rang_damals", s.rankThen.name());
        p.m_128405_("techniken_damals", s.techniquesThen);
        p.m_128379_("kraft_bekannt", s.powerKnown);
        // Days at -1 are not written, and load reads a missing day as -1.
        if (s.meditatedDay >= 0) p.m_128356_("meditiert_tag", s.meditatedDay);
        if (s.trainedDay >= 0) p.m_128356_("trainiert_tag", s.trainedDay);
        // An unended rivalry removes the key rather than storing false.
        if (s.rivalryEnded) p.m_128379_("rivalitaet_beendet", true);
        else p.m_128473_("rivalitaet_beendet");
        // The four tutor keys are written or removed as one group.
        if (s.tutor != null) {
            p.m_128359_("lehre", s.tutor);
            p.m_128356_("lehre_seit", s.tutorSince);
            p.m_128356_("lehre_tag", s.tutorDay);
            p.m_128405_("lehre_zahl", s.tutorLessons);
        } else {
            for (String k : new String[] {"lehre", "lehre_seit", "lehre_tag", "lehre_zahl"}) {
                p.m_128473_(k);
            }
        }
        // The rivalry compound is built fresh on each save, so only its five known entries are
        // written.
        CompoundTag rv = new CompoundTag();
        rv.m_128405_("siege", s.rivalry.playerWins());
        rv.m_128405_("niederlagen", s.rivalry.playerLosses());
        rv.m_128405_("remis", s.rivalry.draws());
        rv.m_128359_("letzter", s.rivalry.last());
        rv.m_128379_("revanche", s.rivalry.rematch());
        p.m_128365_("rivalitaet", rv);
        // The event list is rebuilt from events on each save, in the same oldest-first order.
        ListTag events = new ListTag();
        for (String[] e : s.events) {
            CompoundTag c = new CompoundTag();
            c.m_128359_("art", e[0]);
            // Slots 1 and 2 always hold numeric strings, because noted and readStanding both fill
            // them from numbers.
            c.m_128356_("zeit", Long.parseLong(e[1]));
            c.m_128405_("delta", Integer.parseInt(e[2]));
            events.add(c);
        }
        p.m_128365_("ereignisse", events);
        return p;
    }

    /**
     * Null, empty and unknown names all return otherwise; Enum.valueOf matches constant names
     * exactly and by case, so "LEGEND" for Rank returns the ROOKIE given by load.
     */
    private static <E extends Enum<E>> E parse(Class<E> type, String raw, E otherwise) {
        try {
            return raw == null || raw.isEmpty() ? otherwise : Enum.valueOf(type, raw);
        } catch (IllegalArgumentException unknown) {
            return otherwise;
        }
    }

    /** Returns every failed self-check; an empty list means all pass. */
    static List<String> check() {
        // Builds records, round-trips them through save and load, and adds one message for each
        // expectation that fails.
        List<String> wrong = new ArrayList<>();
        // Fixed UUIDs keep the checks repeatable from run to run.
        UUID a = new UUID(9, 1);
        UUID b = new UUID(9, 2);
        FighterRecord taught = born("human", FighterRules.Style.SOCIABLE, Era.PROLOGUE, 5);
        taught.focus = FighterRules.Focus.KI;
        taught.master = a;
        taught.masterName = "Tester";
        taught.lessons = 3;
        taught.masterStat = 4;
        taught.placeTo = 77L;
        taught.placeAt = 900;
        FighterRecord back2 = load(taught.save());
        // A record with only born defaults, used as the baseline for "never had this field".
        FighterRecord old = load(born("human", FighterRules.Style.SOCIABLE, Era.PROLOGUE, 5).save());
        if (back2.focus != FighterRules.Focus.KI || !a.equals(back2.master) || back2.lessons != 3
            || back2.masterStat != 4 || back2.placeTo == null || back2.placeTo != 77
            || back2.placeAt != 900) {
            wrong.add("a fighter's focus, master or walk does not survive a save");
        }
        if (old.focus != FighterRules.Focus.BALANCED || old.master != null || old.masterStat != -1
            || old.placeTo != null || old.lessonDay != -1) {
            wrong.add("a record without focus, master or walk does not read as none of them");
        }
        taught.fromPlayers.add("kamehameha");
        taught.fromPlayersDay = 12;
        FighterRecord learntBack = load(taught.save());
        if (!learntBack.fromPlayers.equals(List.of("kamehameha")) || learntBack.fromPlayersDay != 12
            || !old.fromPlayers.isEmpty() || old.fromPlayersDay != -1) {
            wrong.add("techniques learnt from a player do not survive a save, or an old record reads with some");
        }
        // Clearing the walk before saving must remove its keys from the tag.
        back2.placeTo = null;
        if (load(back2.save()).placeTo != null) {
            wrong.add("an ended walk to a place is still read back");
        }
        FighterRecord pupil = born("saiyan", FighterRules.Style.HONORABLE, Era.PROLOGUE, 5);
        pupil.mentor = "kaempfer:7";
        pupil.mentorSince = 40;
        FighterRecord pupilBack = load(pupil.save());
        if (!"kaempfer:7".equals(pupilBack.mentor) || pupilBack.student != null
            || pupilBack.mentorSince != 40 || old.mentor != null || old.student != null) {
            wrong.add("a fighter's master or student does not survive a save, or an old record reads with one");
        }
        pupilBack.mentor = null;
        // Also checks that the saved tag itself no longer holds the mentor time.
        if (load(pupilBack.save()).mentor != null || pupilBack.save().m_128441_(MENTOR_SINCE)) {
            wrong.add("an ended training is still read back");
        }
        FighterRecord r = born("saiyan", FighterRules.Style.COMPETITIVE, Era.SAIYAN_INVASION, 1234);
        r.rank = FighterRules.Rank.VETERAN;
        r.techniques.add("ki_small");
        r.fights = 3;
        r.wins = 2;
        Standing s = r.standing(a);
        s.value = 17;
        s.meetings = 2;
        s.lastMet = 999;
        s.rankThen = FighterRules.Rank.TRAINED;
        s.powerKnown = true;
        s.meditatedDay = 3;
        s.trainedDay = 4;
        s.rivalryEnded = true;
        // Gives player a a non-empty rivalry, which rivalryEnded must still silence in rival().
        s.rivalry = FighterRules.after(FighterRules.Rivalry.NONE, "won");
        // Ten events are trimmed to six, so the oldest kept one has time 4.
        for (int i = 0; i < 10; i++) {
            s.noted(FighterRules.Event.TALK, i, 2); // too many — must be trimmed
        }
        r.standing(b).value = -50;
        CompoundTag saved = r.save();
        // Adds unknown keys at the top level and inside one standing to test that they pass
        // through save.
        saved.m_128359_("spaeter", "x");
        saved.m_128469_(PLAYERS).m_128469_(a.toString()).m_128405_("spaeter", 7);
        FighterRecord back = load(saved);
        CompoundTag again = back.save();
        if (!"saiyan".equals(back.race) || back.style != FighterRules.Style.COMPETITIVE
            || back.birth != Era.SAIYAN_INVASION || back.rank != FighterRules.Rank.VETERAN
            || !back.techniques.equals(List.of("ki_small")) || back.fights != 3
            || back.wins != 2 || back.reckoned == null || back.reckoned != 1234
            || !back.broken.isEmpty()) {
            wrong.add("a fighter does not read back as written (identity survives no save)");
        }
        Standing sa = back.known(a);
        if (sa == null || sa.meditatedDay != 3 || back.known(b).meditatedDay != -1) {
            wrong.add("the day of the last meditation together does not survive a save, or is made up for another player");
        }
        if (sa == null || sa.trainedDay != 4 || !sa.rivalryEnded
            || sa.rival() || back.known(b).trainedDay != -1
            || back.known(b).rivalryEnded) {
            wrong.add("training together or an ended rivalry does not survive a save, or is made up for another player");
        }
        if (sa == null || !sa.powerKnown || back.known(b).powerKnown) {
            wrong.add("whether a player knows a fighter's power does not survive a save, or is made up for another");
        }
        if (sa == null || sa.value != 17 || sa.meetings != 2 || sa.lastMet != 999
            || sa.rankThen != FighterRules.Rank.TRAINED || !sa.rivalry.equals(s.rivalry)
            || sa.events.size() != 6 || !"4".equals(sa.events.get(0)[1])
            || back.known(b) == null || back.known(b).value != -50
            || back.players.size() != 2) {
            wrong.add("two players' standings with one fighter do not read back apart and as written");
        }
        if (!"x".equals(again.m_128461_("spaeter"))
            || again.m_128469_(PLAYERS).m_128469_(a.toString()).m_128451_("spaeter") != 7) {
            wrong.add("a later version's field is lost on save");
        }
        // An empty tag must list all three required keys in broken and fall to the lowest
        // defaults.
        FighterRecord empty = load(new CompoundTag());
        if (!empty.broken.containsAll(List.of(RACE, STYLE, BIRTH))
            || empty.birth != Era.PROLOGUE || empty.rank != FighterRules.Rank.ROOKIE
            || empty.reckoned != null || !empty.players.isEmpty()) {
            wrong.add("a broken fighter block is not caught, or its defaults are not the lowest");
        }
        // Names that are not constants must fall to ROOKIE and PROLOGUE.
        CompoundTag odd = r.save();
        odd.m_128359_(RANK, "LEGEND");
        odd.m_128359_(BIRTH, "MULTIVERSE");
        FighterRecord oddR = load(odd);
        if (oddR.rank != FighterRules.Rank.ROOKIE || oddR.birth != Era.PROLOGUE) {
            wrong.add("an unknown rank or era is read as more than the lowest");
        }
        // A home world with a later anchor must survive the round trip and decide anchor().
        FighterRecord vg = load(born("saiyan", FighterRules.Style.HONORABLE, Era.PROLOGUE, 5,
            "dmzsparking:vegeta", 1150).save());
        if (!"dmzsparking:vegeta".equals(vg.home) || vg.homeAnchor != 1150 || vg.anchor() != 1150
            || !"minecraft:overworld".equals(empty.home) || empty.homeAnchor != 0
            || back.anchor() != FighterRules.anchor(Era.SAIYAN_INVASION)) {
            wrong.add("a fighter's home world or planet anchor does not survive a save, or an old Earth fighter is read as another's");
        }
        FighterRecord lw = born("saiyan", FighterRules.Style.HONORABLE, Era.PROLOGUE, 5);
        // Six values; the stats check passes only if DmzStats.KEYS also has six.
        lw.stats = new int[] {1, 2, 3, 4, 5, 6};
        lw.formSkills.put("superform", 2);
        lw.rivals.put("kaempfer:x", new int[] {3, 1});
        lw.ritualUntil = 77;
        lw.formSince.put("ssgrades.supersaiyan", 12L);
        lw.stay = "dragonminez:namek";
        lw.stayUntil = 88;
        FighterRecord lwBack = load(lw.save());
        if (lwBack.stats == null || lwBack.stats[5] != 6
            || lwBack.formSkills.get("superform") != 2
            || lwBack.rivals.get("kaempfer:x")[0] != 3
            || lwBack.ritualUntil != 77 || !"dragonminez:namek".equals(lwBack.stay)
            || lwBack.stayUntil != 88) {
            wrong.add("a Living World 2 field (stats, forms, rivals, ritual rest, stay) does not survive a save");
        }
        if (lwBack.formSince.getOrDefault("ssgrades.supersaiyan", -1L) != 12L
            || !back.formSince.isEmpty()) {
            wrong.add("a fighter's days in a form (Living World 4) do not survive a save, or an old record reads with days it never had");
        }
        if (back.stats != null || !back.formSkills.isEmpty() || !back.rivals.isEmpty()
            || back.ritualUntil != 0 || !back.stay.isEmpty()) {
            wrong.add("a record from before Living World 2 reads with made-up stats, forms, rivals, rest or stay");
        }
        // Sets every field from the talent-to-rival group to a non-default value, so a field that
        // fails to round-trip shows up.
        FighterRecord kk = born("human", FighterRules.Style.SOCIABLE, Era.PROLOGUE, 5);
        kk.talent = KernRules.Talent.HIGH;
        kk.startPower = 400;
        kk.trainedMinutes = 77;
        kk.lesson = FighterRules.Focus.KI;
        kk.lessonsLost = 2;
        kk.lessonInStudy = true;
        kk.formTarget = "superforms.supersaiyan";
        kk.formPoints = 120;
        kk.homeWorld = "minecraft:overworld";
        kk.homeChunk = 99L;
        kk.ownerEra = Era.NAMEK_CONFLICT;
        kk.oldFormsFree = true;
        kk.rivalOf = a;
        kk.challengedAt = 5000;
        FighterRecord kkBack = load(kk.save());
        if (kkBack.talent != KernRules.Talent.HIGH || kkBack.startPower != 400
            || kkBack.trainedMinutes != 77 || kkBack.lesson != FighterRules.Focus.KI
            || kkBack.lessonsLost != 2 || !kkBack.lessonInStudy
            || !"superforms.supersaiyan".equals(kkBack.formTarget) || kkBack.formPoints != 120
            || !"minecraft:overworld".equals(kkBack.homeWorld) || kkBack.homeChunk == null
            || kkBack.homeChunk != 99 || kkBack.ownerEra != Era.NAMEK_CONFLICT
            || !kkBack.oldFormsFree || !a.equals(kkBack.rivalOf) || kkBack.challengedAt != 5000) {
            wrong.add("a p-kaempfer-kern field (talent, deeds, lesson, study, home, owner's era, old forms, rival) does not survive a save");
        }
        if (back.talent != null || back.startPower != 0 || back.trainedMinutes != 0
            || back.lesson != null || back.formTarget != null || back.homeChunk != null
            || back.ownerEra != null || back.oldFormsFree || back.rivalOf != null) {
            wrong.add("a record from before p-kaempfer-kern reads with a talent, deeds, a lesson, a study, a home, an era, old forms or a rival it never had");
        }
        // Clearing the study and the rival must remove their keys from the next save.
        kkBack.formTarget = null;
        kkBack.rivalOf = null;
        CompoundTag ended = kkBack.save();
        if (ended.m_128441_(FORM_TARGET) || ended.m_128441_(FORM_POINTS)
            || ended.m_128441_(RIVAL_OF) || load(ended).formTarget != null) {
            wrong.add("an ended study or rivalry is still read back");
        }
        // Gegenprobe: a fresh standing must not grow fields that were never read.
        CompoundTag fresh = writeStanding(new Standing());
        if (fresh.m_128441_("spaeter")) {
            wrong.add("Gegenprobe: a fresh standing carries a field it never read");
        }
        // An empty list means every check passed.
        return wrong;
    }
}
