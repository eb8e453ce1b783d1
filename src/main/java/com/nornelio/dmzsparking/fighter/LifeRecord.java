package com.nornelio.dmzsparking.fighter;

import com.nornelio.dmzsparking.story.Era;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * The inner life of one fighter: mood, memories, friends, diary, bed and what
 * players joined him in.
 *
 * This class holds that, reusing what LifeRules already decided (how strong a
 * mood, how to fade it, whether a memory joins, where bonds land).
 *
 * Pure data. Whatever a fighter carries that this version does not know is kept
 * and passed on unchanged — a fighter saved by a LATER version keeps that
 * version's fields and memories when this one saves him.
 */
public final class LifeRecord {
    public static final String BLOCK = "leben";

    // Keep these names: a saved fighter still carries them.
    static final String MOOD = "stimmung", STRENGTH = "stimmung_staerke", MOOD_AT = "stimmung_zeit",
            CAUSE = "stimmung_grund";
    static final String MEMORIES = "erinnerungen", FRIENDS = "freunde", DIARY = "tagebuch";
    static final String BED_WORLD = "bett_welt", BED = "bett";
    static final String JOINED = "mitgemacht", SAGA_SEEN = "saga_gesehen", FORMS_SEEN = "formen_gesehen";
    static final String ALONG_AT = "mitgehen_zuletzt", VISIT_AT = "besuch_zuletzt";
    static final String DEFENDED = "verteidigt";

    /** One diary line: the day, the text key and its argument. */
    public record Entry(long day, String text, String arg) {}

    /** One memory of something about someone, and how often it happened. */
    public static final class Memory {
        public final LifeRules.Memory kind;
        public final String who;
        public String name;
        public long day;
        public int count;
        public String note;

        Memory(LifeRules.Memory kind, String who, String name, long day, int count, String note) {
            this.kind = kind;
            this.who = who == null ? "" : who;
            this.name = name == null ? "" : name;
            this.day = day;
            // A stored count below 1 is raised to 1, so a merged memory always counts at least
            // once.
            this.count = Math.max(1, count);
            this.note = note == null ? "" : note;
        }
    }

    // ── Runtime state of one fighter ──

    public LifeRules.Feeling feeling = LifeRules.Feeling.CALM;
    public Long feelingAt; // null = never set
    public String cause = "";

    public final List<Memory> memories = new ArrayList<>();
    /** Memories this version does not know, kept, passed on unchanged, and never pruned. */
    private final List<CompoundTag> unknownMemories = new ArrayList<>();

    /** Fighter key → bond strength. */
    public final Map<String, Integer> friends = new LinkedHashMap<>();
    public final List<Entry> diary = new ArrayList<>();

    /** Assigned bed, null = none. */
    public String bedWorld;
    public BlockPos bed;
    /** Per player, the day each activity was paid for. */
    public final Map<UUID, CompoundTag> joined = new LinkedHashMap<>();
    /** Saga era seen, per player. */
    public final Map<UUID, Era> sagaSeen = new LinkedHashMap<>();
    public final Map<UUID, List<String>> formsSeen = new LinkedHashMap<>();
    public long alongAt;
    public long visitAt;
    public String defended = "";

    /**
     * The raw tag read in; saving builds on a copy of it, so fields this version
     * does not know are kept.
     */
    private final CompoundTag saved;

    private LifeRecord(CompoundTag saved) {
        this.saved = saved;
    }

    public static LifeRecord fresh() {
        // An empty base tag means a new fighter carries no fields it did not set.
        return new LifeRecord(new CompoundTag());
    }

    /** Mood now, faded since it was set. */
    public LifeRules.Feeling feeling(long now) {
        // With no start time the elapsed time is 0 and the stored feeling is returned unfaded. In
        // the self-test, UPBEAT 80 set at 0 reads 40 at 24000.
        return LifeRules.fade(feeling, feelingAt == null ? 0 : now - feelingAt);
    }

    /**
     * Take on one mood. A push that changes nothing does not touch when the
     * feeling began or why; it would restart the fade and blame the new cause
     * for a feeling that was already there.
     */
    public void feel(LifeRules.Mood mood, int strength, String why, long now) {
        LifeRules.Feeling before = feeling(now);
        LifeRules.Feeling after = LifeRules.push(before, mood, strength);
        // Identity comparison: push must return the same Feeling object for "no change" to be
        // detected here.
        if (after == before) return;
        feeling = after;
        feelingAt = now;
        // The cause changes when the mood itself changes or when a reason is given. A
        // strength-only change with an empty reason keeps the old cause.
        if (after.mood() != before.mood() || (why != null && !why.isEmpty())) cause = why == null ? "" : why;
    }

    /**
     * Hold on to something a fighter takes in. A memory of a merged kind is
     * counted per person instead of being added again.
     */
    public Memory remember(LifeRules.Memory kind, String who, String name, long day, String note) {
        // For a merged kind, the first memory with the same kind and person gets its count raised
        // and its day moved. A new non-empty name replaces the old one, but the note is never
        // updated. Other kinds are always appended.
        if (kind.merged()) {
            for (Memory m : memories) {
                // A null person matches the empty string, as the constructor stores it.
                if (m.kind == kind && m.who.equals(who == null ? "" : who)) {
                    m.count++;
                    m.day = day;
                    if (name != null && !name.isEmpty()) m.name = name;
                    return m;
                }
            }
        }
        Memory m = new Memory(kind, who, name, day, 1, note);
        memories.add(m);
        return m;
    }

    /** The most recent such memory, null = none. */
    public Memory last(LifeRules.Memory kind, String who) {
        // Searching backwards returns the newest match, since new memories are appended.
        for (int i = memories.size() - 1; i >= 0; i--) {
            Memory m = memories.get(i);
            if (m.kind == kind && m.who.equals(who)) return m;
        }
        return null;
    }

    /** Write one diary line; lines too old are dropped on save. */
    public void wrote(long day, String text, String arg) {
        diary.add(new Entry(day, text, arg == null ? "" : arg));
    }

    /** What stands between a fighter and another; 0 where there is nothing. */
    public int bond(String key) {
        return friends.getOrDefault(key, 0);
    }

    /** Change the bond to another fighter by delta. */
    public void bonded(String key, int delta) {
        // bondAfter bounds the result. In the self-test, +15 from 0 gives 12.
        int next = LifeRules.bondAfter(bond(key), delta);
        if (next == 0) friends.remove(key); // a bond back at 0 is forgotten
        else friends.put(key, next);
    }

    /** The day a player paid for an activity, or -1. */
    public long paidDay(UUID player, String what) {
        CompoundTag t = joined.get(player);
        // -1 marks "never paid", because day 0 is a valid day.
        return t != null && t.m_128441_(what) ? t.m_128454_(what) : -1L;
    }

    public void paid(UUID player, String what, long day) {
        // The player's tag is created on first payment. A later payment for the same activity
        // overwrites the day.
        joined.computeIfAbsent(player, k -> new CompoundTag()).m_128356_(what, day);
    }

    public static LifeRecord load(CompoundTag tag) {
        CompoundTag t = tag == null ? new CompoundTag() : tag;
        // The record keeps its own copy of the tag read in, so later changes to the caller's tag
        // do not reach what save builds on.
        LifeRecord r = new LifeRecord(t.m_6426_()); // do not cut down save from a later version
        LifeRules.Mood mood = parse(t.m_128461_(MOOD));
        // The strength is clamped to 0..100. Zero, a missing mood, an unknown name or CONTENT all
        // read as CALM.
        int strength = Math.max(0, Math.min(100, t.m_128451_(STRENGTH)));
        r.feeling = (mood == null || mood == LifeRules.Mood.CONTENT || strength <= 0)
                ? LifeRules.Feeling.CALM : new LifeRules.Feeling(mood, strength);
        // A missing time stays null, so feeling(now) applies no fade to a mood whose start is
        // unknown.
        r.feelingAt = t.m_128441_(MOOD_AT) ? t.m_128454_(MOOD_AT) : null;
        r.cause = t.m_128461_(CAUSE);

        // Type 10 means only compound entries are read from the list.
        for (Tag x : t.m_128437_(MEMORIES, 10)) {
            CompoundTag m = (CompoundTag) x;
            LifeRules.Memory kind = memory(m.m_128461_("art"));
            // An unknown kind is kept whole and is not counted, merged or looked up by last.
            if (kind == null) { r.unknownMemories.add(m.m_6426_()); continue; } // from a later version, kept as is
            r.memories.add(new Memory(kind, m.m_128461_("wer"), m.m_128461_("name"),
                    m.m_128454_("tag"), m.m_128441_("zahl") ? m.m_128451_("zahl") : 1, m.m_128461_("notiz")));
        }
        // only bonds above 0 are read back
        CompoundTag f = t.m_128469_(FRIENDS);
        for (String k : f.m_128431_()) {
            // A delta of 0 puts a stored bond through the same bounds as a live change. Bonds that
            // come out at 0 or below are not kept.
            int b = LifeRules.bondAfter(f.m_128451_(k), 0);
            if (b > 0) r.friends.put(k, b);
        }
        for (Tag x : t.m_128437_(DIARY, 10)) {
            CompoundTag e = (CompoundTag) x;
            r.diary.add(new Entry(e.m_128454_("tag"), e.m_128461_("text"), e.m_128461_("arg")));
        }
        // A bed is read only when both the position and a non-empty world are present. The
        // position is one packed long.
        if (t.m_128441_(BED) && !t.m_128461_(BED_WORLD).isEmpty()) {
            r.bedWorld = t.m_128461_(BED_WORLD);
            r.bed = BlockPos.m_122022_(t.m_128454_(BED));
        }
        CompoundTag j = t.m_128469_(JOINED);
        for (String id : j.m_128431_()) {
            // Keys that are not valid UUIDs are skipped, and such an entry is lost on the next
            // save.
            UUID p = uuid(id);
            // The copy keeps edits through paid from changing the tag held as the base.
            if (p != null) r.joined.put(p, j.m_128469_(id).m_6426_());
        }
        CompoundTag sg = t.m_128469_(SAGA_SEEN);
        for (String id : sg.m_128431_()) {
            UUID p = uuid(id);
            Era e = Era.parse(sg.m_128461_(id));
            // An era that parses as UNKNOWN is dropped, not stored.
            if (p != null && e != Era.UNKNOWN) r.sagaSeen.put(p, e);
        }
        CompoundTag fs = t.m_128469_(FORMS_SEEN);
        for (String id : fs.m_128431_()) {
            UUID p = uuid(id);
            if (p != null) {
                List<String> forms = new ArrayList<>();
                // Type 8 means only string entries are read for each player.
                for (Tag x : fs.m_128437_(id, 8)) forms.add(x.m_7916_());
                r.formsSeen.put(p, forms);
            }
        }
        r.alongAt = t.m_128454_(ALONG_AT);
        r.visitAt = t.m_128454_(VISIT_AT);
        r.defended = t.m_128461_(DEFENDED);
        return r;
    }

    public CompoundTag save(long today) {
        // Every save starts from that copy, not from an empty tag. Any field this class can clear
        // must therefore be removed here explicitly, or the value read in comes back.
        CompoundTag t = saved.m_6426_(); // the unknown stays put
        // This mirrors load, which reads CONTENT or strength 0 as CALM. Removing both keys keeps
        // an old mood in the copy from being read back.
        if (feeling.mood() == LifeRules.Mood.CONTENT || feeling.strength() <= 0) {
            t.m_128473_(MOOD);
            t.m_128473_(STRENGTH);
        } else {
            t.m_128359_(MOOD, feeling.mood().name());
            t.m_128405_(STRENGTH, feeling.strength());
        }
        if (feelingAt == null) { /* keep MOOD_AT from the copy */ }
        else t.m_128356_(MOOD_AT, feelingAt);
        t.m_128359_(CAUSE, cause == null ? "" : cause);

        ListTag mem = new ListTag();
        for (Memory m : memories) {
            CompoundTag c = new CompoundTag();
            c.m_128359_("art", m.kind.name());
            c.m_128359_("wer", m.who);
            c.m_128359_("name", m.name);
            c.m_128356_("tag", m.day);
            c.m_128405_("zahl", m.count);
            if (!m.note.isEmpty()) c.m_128359_("notiz", m.note);
            mem.add(c);
        }
        // Unknown memories are written after the known ones, so their place in the list moves to
        // the end on the first save. Each is copied, so this save never shares a tag with the held
        // list.
        for (CompoundTag u : unknownMemories) mem.add(u.m_6426_());
        t.m_128365_(MEMORIES, mem);

        CompoundTag f = new CompoundTag();
        friends.forEach(f::m_128405_);
        t.m_128365_(FRIENDS, f);

        ListTag d = new ListTag();
        for (Entry e : diary) {
            // The in-memory diary is not trimmed. Old lines stay until a reload, and only the
            // written tag loses them. With today 10, a line from day 1 is dropped and one from day
            // 9 is kept.
            if (!LifeRules.kept(e.day(), today)) continue; // too old, dropped
            CompoundTag c = new CompoundTag();
            c.m_128356_("tag", e.day());
            c.m_128359_("text", e.text());
            c.m_128359_("arg", e.arg());
            d.add(c);
        }
        t.m_128365_(DIARY, d);

        // Both keys are removed when there is no bed, so a bed taken away does not reappear from
        // the copy. The self-test checks this.
        if (bed == null || bedWorld == null) {
            t.m_128473_(BED_WORLD);
            t.m_128473_(BED);
        } else {
            t.m_128359_(BED_WORLD, bedWorld);
            t.m_128356_(BED, bed.m_121878_());
        }
        CompoundTag j = new CompoundTag();
        joined.forEach((p, tag) -> j.m_128365_(p.toString(), tag.m_6426_()));
        t.m_128365_(JOINED, j);

        CompoundTag sg = new CompoundTag();
        sagaSeen.forEach((p, era) -> sg.m_128359_(p.toString(), era.name()));
        t.m_128365_(SAGA_SEEN, sg);

        CompoundTag fs = new CompoundTag();
        formsSeen.forEach((p, names) -> {
            ListTag list = new ListTag();
            for (String s : names) list.add(StringTag.m_129297_(s));
            fs.m_128365_(p.toString(), list);
        });
        t.m_128365_(FORMS_SEEN, fs);

        t.m_128356_(ALONG_AT, alongAt);
        t.m_128356_(VISIT_AT, visitAt);
        t.m_128359_(DEFENDED, defended == null ? "" : defended);
        return t;
    }

    private static LifeRules.Mood parse(String raw) {
        for (LifeRules.Mood m : LifeRules.Mood.values()) if (m.name().equals(raw)) return m;
        return null;
    }

    private static LifeRules.Memory memory(String raw) {
        for (LifeRules.Memory m : LifeRules.Memory.values()) if (m.name().equals(raw)) return m;
        return null;
    }

    private static UUID uuid(String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException notAnId) {
            return null;
        }
    }

    /** Self-test; returns what went wrong. */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // Fixed UUIDs make the test repeatable. Only a gets any data, so anything found for b
        // would be invented.
        UUID a = new UUID(3L, 1L), b = new UUID(3L, 2L);

        LifeRecord r = fresh();
        r.feel(LifeRules.Mood.SOMBER, 80, "friend_fell", 1_000L);
        r.remember(LifeRules.Memory.FRIEND_FELL, "kaempfer:2", "Toma", 4, "");
        r.remember(LifeRules.Memory.BEAT, "kaempfer:3", "Fasha", 4, "");
        r.remember(LifeRules.Memory.BEAT, "kaempfer:3", "Fasha", 5, "");
        r.remember(LifeRules.Memory.FRIEND_FELL, "kaempfer:2", "Toma", 9, "");
        r.bonded("kaempfer:2", 7);
        r.bonded("kaempfer:4", 15);
        r.wrote(1, "old", "");
        r.wrote(9, "fish", "");
        r.bedWorld = "minecraft:overworld";
        r.bed = new BlockPos(10, 64, -3);
        r.paid(a, "FISHING", 9);
        r.sagaSeen.put(a, Era.NAMEK_CONFLICT);
        r.formsSeen.put(a, new ArrayList<>(List.of("superforms.supersaiyan")));
        r.alongAt = 50;
        r.visitAt = 60;
        r.defended = "frieza_attack_vegeta#2";

        CompoundTag saved = r.save(10);
        saved.m_128359_("spaeter", "x"); // a top-level field from a later version...
        ListTag mem = saved.m_128437_(MEMORIES, 10);
        CompoundTag later = new CompoundTag();
        later.m_128359_("art", "FUSED_WITH"); // ...and a memory that does not exist yet
        mem.add(later);
        saved.m_128365_(MEMORIES, mem);

        LifeRecord back = load(saved);
        if (back.feeling.mood() != LifeRules.Mood.SOMBER || back.feeling.strength() != 80
                || back.feelingAt == null || back.feelingAt != 1_000L || !"friend_fell".equals(back.cause)) {
            wrong.add("a person's mood does not survive a save");
        }
        // FRIEND_FELL twice plus BEAT twice gives 3 memories. This holds only if BEAT merges and
        // FRIEND_FELL does not.
        if (back.memories.size() != 3 || back.last(LifeRules.Memory.BEAT, "kaempfer:3").count != 2
                || back.last(LifeRules.Memory.BEAT, "kaempfer:3").day != 5) {
            wrong.add("a routine memory is not merged per person (count, last day), or an important one is merged: "
                    + back.memories.size());
        }
        if (back.bond("kaempfer:2") != 7 || back.bond("kaempfer:4") != 12 || back.bond("kaempfer:9") != 0) {
            wrong.add("a bond between fighters does not survive a save or leaves 0-12");
        }
        if (back.diary.size() != 1 || !"fish".equals(back.diary.get(0).text())) {
            wrong.add("the diary does not keep its week (an older line still read, or the newest lost)");
        }
        if (back.bed == null || !back.bed.equals(new BlockPos(10, 64, -3)) || !"minecraft:overworld".equals(back.bedWorld)) {
            wrong.add("an assigned bed does not survive a save");
        }
        if (back.paidDay(a, "FISHING") != 9 || back.paidDay(b, "FISHING") != -1 || back.paidDay(a, "HUNT") != -1
                || back.sagaSeen.get(a) != Era.NAMEK_CONFLICT || back.sagaSeen.containsKey(b)
                || !back.formsSeen.get(a).contains("superforms.supersaiyan")) {
            wrong.add("what a player joined, the saga seen or the forms seen do not survive a save, or are made up for another player");
        }
        if (back.alongAt != 50 || back.visitAt != 60 || !"frieza_attack_vegeta#2".equals(back.defended)) {
            wrong.add("the last invitation, visit or defence does not survive a save");
        }
        // saving again must keep what a later version wrote
        CompoundTag again = back.save(10);
        // Three known memories plus the one added under an unknown kind make 4.
        if (!"x".equals(again.m_128461_("spaeter")) || again.m_128437_(MEMORIES, 10).size() != 4) {
            wrong.add("a later version's field or memory is lost on save");
        }
        // a bed taken away must not come back after a save
        back.bed = null;
        // Each save builds from the same copy again, so all three calls must agree that the bed is
        // gone.
        if (load(back.save(10)).bed != null || back.save(10).m_128441_(BED) || back.save(10).m_128441_(BED_WORLD)) {
            wrong.add("a bed taken back is still read back");
        }

        LifeRecord old = load(new CompoundTag());
        if (old.feeling != LifeRules.Feeling.CALM || old.feelingAt != null || !old.memories.isEmpty()
                || !old.friends.isEmpty() || !old.diary.isEmpty() || old.bed != null || !old.joined.isEmpty()
                || old.alongAt != 0 || !old.defended.isEmpty()) {
            wrong.add("a person from before p-kaempfer-leben reads with a mood, memories, friends, a diary or a bed he never had");
        }

        // a mood fades from when it was set; a weaker other mood neither restarts the fade nor takes over
        LifeRecord fading = fresh();
        fading.feel(LifeRules.Mood.UPBEAT, 80, "", 0);
        if (fading.feeling(24000L).strength() != 40
                || fading.feeling(0).strength() != 80) {
            wrong.add("a saved mood does not fade from when it was set");
        }
        // The UPBEAT mood has faded to 40 by 24000, and WARY 10 does not change it. The start time
        // must therefore stay 0.
        fading.feel(LifeRules.Mood.WARY, 10, "", 24000L);
        if (fading.feelingAt != 0 || fading.feeling.mood() != LifeRules.Mood.UPBEAT) {
            wrong.add("Gegenprobe: a weaker other mood restarts the fade or takes over");
        }
        return wrong;
    }
}
