package com.nornelio.dmzsparking.living;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Bonds. A resident remembers the players it met, traded with or was struck by, and the bonds drawn
 * with other residents through time spent together. Sparring draws rivalry, other togetherness draws
 * friendship. The memory lives in the resident's saved page; days are counted as game days.
 */
public final class Bonds {

    private Bonds() {
    }

    /**
     * The standing toward a player: stranger, known, regular, friend, or cross after a blow.
     */
    enum Standing {
        STRANGER,
        KNOWN,
        REGULAR,
        FRIEND,
        CROSS
    }

    static final String MEETINGS = "begegnungen";
    static final String BONDS = "beziehungen";
    /** The most players remembered - more are cut away, the oldest meeting dropping. */
    static final int MOST_PLAYERS = 32;
    /** The most bonds remembered. */
    static final int MOST_BONDS = 16;
    /** Upper bound of friendship and rivalry. */
    static final int MOST = 100;
    /** What a blow costs in friendship. */
    static final int BLOW = 5;
    /** Time together shorter than this many ticks draws no bond. */
    static final long SHORT = 200L;
    /** The most facts in the menu, everything counted together. */
    static final int MOST_FACTS = 7;

    /** The standing of one player with a person. {@code firstDay}/{@code lastDay} are the first and last game day, {@code last} the last game tick. */
    record Memory(int count, int days, long firstDay, long lastDay, long last, int friendship, long tradeDay) {

        /**
         * The -1 days mean "never". A real day never equals -1, so the first meeting always counts
         * as a new day, and firstDay is taken from it.
         */
        static final Memory NONE = new Memory(0, 0, -1, -1, 0, 0, -1);
    }

    /** The bond between two people. {@code since} is the game tick of the first time together - the age of the bond. */
    record Bond(int friendship, int rivalry, long since) {

        /**
         * A since of 0 means "not yet together". A bond first drawn at tick 0 is stamped again on
         * the next time together.
         */
        static final Bond NONE = new Bond(0, 0, 0);
    }

    enum Kind {
        ACQUAINTED,
        FRIEND,
        RIVAL
    }

    // --- the rule parts --------------------------------------------------------

    static Standing standing(Memory memory) {
        if (memory == null || memory.count() <= 0) return Standing.STRANGER;
        // This is checked before FRIEND, so a friendship below zero means CROSS however many days
        // were shared.
        if (memory.friendship() < 0) return Standing.CROSS;
        // Friendship rises at most once a day from meetings plus once a day from a trade. Reaching
        // 10 therefore takes several days, and the days rule still asks for three distinct days.
        if (memory.friendship() >= 10 && memory.days() >= 3) return Standing.FRIEND;
        if (memory.count() >= 5 && memory.days() >= 3) return Standing.REGULAR;
        return Standing.KNOWN;
    }

    /** A meeting: the count, the days, friendship up - but only once per day. */
    static Memory met(Memory memory, long day, long tick) {
        Memory before = memory == null ? Memory.NONE : memory;
        // Any day other than the last one counts as new, a day earlier than lastDay included.
        boolean newDay = before.lastDay() != day;
        return new Memory(
                Math.min(Integer.MAX_VALUE - 1, before.count() + 1),
                before.days() + (newDay ? 1 : 0),
                before.firstDay() < 0 ? day : before.firstDay(),
                day,
                tick,
                newDay ? Math.min(MOST, before.friendship() + 1) : before.friendship(),
                before.tradeDay());
    }

    /** A trade: friendship up, once a day. */
    static Memory traded(Memory memory, long day) {
        Memory before = memory == null ? Memory.NONE : memory;
        // A trade alone counts no meeting; the callers count the meeting first. On a new day with
        // a trade, friendship rises by 2: one for the meeting and one for the trade.
        if (before.tradeDay() == day) return before;
        return new Memory(
                before.count(), before.days(), before.firstDay(), before.lastDay(), before.last(),
                Math.min(MOST, before.friendship() + 1), day);
    }

    /** A blow: remembered and the welcome cools by {@value #BLOW}. */
    static Memory struck(Memory memory, long day, long tick) {
        // The blow is taken from the friendship held before this meeting, so the +1 a fresh day's
        // meeting gives does not soften it. For example, friendship 3 becomes -2 whether or not
        // the day is new. Count and days still rise, and the floor is -MOST.
        Memory after = met(memory, day, tick);
        int before = memory == null ? 0 : memory.friendship();
        return new Memory(after.count(), after.days(), after.firstDay(), after.lastDay(), after.last(),
                Math.max(-MOST, before - BLOW), after.tradeDay());
    }

    /** Standing together: sparring draws rivalry, other togetherness friendship (watching draws nothing). */
    static Bond together(Bond bond, Together.Kind kind, long tick) {
        Bond before = bond == null ? Bond.NONE : bond;
        long since = before.since() == 0 ? tick : before.since();
        if (kind == Together.Kind.SPAR) {
            return new Bond(before.friendship(), Math.min(MOST, before.rivalry() + 1), since);
        }
        // Watching leaves the bond untouched, and since is not stamped either.
        if (kind == Together.Kind.WATCH) return before;
        return new Bond(Math.min(MOST, before.friendship() + 1), before.rivalry(), since);
    }

    static Kind kind(Bond bond) {
        if (bond == null) return Kind.ACQUAINTED;
        // Rivalry must reach 3 and strictly exceed friendship. A tie such as 4/4 falls through to
        // FRIEND.
        if (bond.rivalry() >= 3 && bond.rivalry() > bond.friendship()) return Kind.RIVAL;
        return bond.friendship() >= 3 ? Kind.FRIEND : Kind.ACQUAINTED;
    }

    /**
     * The greeting from the standing BEFORE this meeting and the day: a stranger gets none, and neither does
     * someone already met today. {@code null} means no greeting; otherwise a translation key.
     */
    static String greeting(Memory before, long day) {
        Standing standing = standing(before);
        // The STRANGER check comes first, which rules out a null memory before lastDay is read.
        if (standing == Standing.STRANGER || before.lastDay() == day) return null;
        return switch (standing) {
            case CROSS -> "known.cross";
            case REGULAR -> "known.regular";
            case FRIEND -> "known.friend";
            default -> "known";
        };
    }

    // --- reading and writing the own blocks ------------------------------------

    static Memory memory(CompoundTag node, UUID player) {
        CompoundTag meetings = node.m_128469_(MEETINGS);
        String key = player.toString();
        // The type check keeps an entry of another tag type under this key from being read as a
        // memory.
        if (!meetings.m_128425_(key, 10)) return null;
        CompoundTag tag = meetings.m_128469_(key);
        // Absent day fields read back as -1, matching Memory.NONE.
        return new Memory(tag.m_128451_("anzahl"), tag.m_128451_("tage"),
                tag.m_128441_("erster_tag") ? tag.m_128454_("erster_tag") : -1,
                tag.m_128441_("letzter_tag") ? tag.m_128454_("letzter_tag") : -1,
                tag.m_128454_("zuletzt"),
                tag.m_128451_("freundschaft"),
                tag.m_128441_("handel_tag") ? tag.m_128454_("handel_tag") : -1);
    }

    static void putMemory(CompoundTag node, UUID player, Memory memory) {
        CompoundTag meetings = node.m_128469_(MEETINGS);
        String key = player.toString();
        // The existing tag is taken and only the own fields are overwritten, so fields this class
        // does not know survive a rewrite.
        CompoundTag tag = meetings.m_128469_(key);
        tag.m_128405_("anzahl", memory.count());
        tag.m_128405_("tage", memory.days());
        tag.m_128356_("erster_tag", memory.firstDay());
        tag.m_128356_("letzter_tag", memory.lastDay());
        tag.m_128356_("zuletzt", memory.last());
        tag.m_128405_("freundschaft", memory.friendship());
        if (memory.tradeDay() >= 0) tag.m_128356_("handel_tag", memory.tradeDay());
        meetings.m_128365_(key, tag);
        // The trim runs after the write. The entry just met usually carries the latest tick and
        // stays.
        trim(meetings, MOST_PLAYERS, "zuletzt");
        node.m_128365_(MEETINGS, meetings);
    }

    static Bond bond(CompoundTag node, String other) {
        CompoundTag bonds = node.m_128469_(BONDS);
        if (!bonds.m_128425_(other, 10)) return null;
        CompoundTag tag = bonds.m_128469_(other);
        return new Bond(tag.m_128451_("freundschaft"), tag.m_128451_("rivalitaet"), tag.m_128454_("seit"));
    }

    static void putBond(CompoundTag node, String other, Bond bond, long tick) {
        CompoundTag bonds = node.m_128469_(BONDS);
        CompoundTag tag = bonds.m_128469_(other);
        tag.m_128405_("freundschaft", bond.friendship());
        tag.m_128405_("rivalitaet", bond.rivalry());
        tag.m_128356_("seit", bond.since());
        tag.m_128356_("zuletzt", tick);
        bonds.m_128365_(other, tag);
        trim(bonds, MOST_BONDS, "zuletzt");
        node.m_128365_(BONDS, bonds);
    }

    /** Cuts the entries down to {@code most}, dropping the oldest by the {@code by} timestamp. */
    static void trim(CompoundTag tags, int most, String by) {
        // One entry is removed per pass. On equal timestamps the first key in iteration order
        // goes.
        while (tags.m_128440_() > most) {
            String oldest = null;
            long at = Long.MAX_VALUE;
            for (String key : tags.m_128431_()) {
                long time = tags.m_128469_(key).m_128454_(by);
                if (oldest == null || time < at) {
                    oldest = key;
                    at = time;
                }
            }
            tags.m_128473_(oldest);
        }
    }

    static long today(MinecraftServer server) {
        // There are 24000 ticks to a game day, so tick 50000 falls on day 2.
        return server.m_129783_().m_46468_() / 24000L;
    }

    // --- the facts ---------------------------------------------------------------

    /** The living page of the resident, or {@code null} without a person, an active planet profile or when dead. */
    private static People.Person person(Life life) {
        if (life == null || life.person() == null) return null;
        if (PlanetProfiles.active(life.level().m_46472_()) == null) return null;
        People.Person person = Growth.personOf(life);
        return person == null || person.dead() ? null : person;
    }

    /** The greeting of this resident for this player; the meeting itself is not counted here. */
    static String greeting(Life life, ServerPlayer player) {
        People.Person person = person(life);
        return person == null ? null : greeting(memory(person.saved, player.m_20148_()), today(player.m_20194_()));
    }

    /** Counts a meeting and marks the people data dirty. */
    static void met(Life life, ServerPlayer player) {
        People.Person person = person(life);
        if (person == null) return;
        MinecraftServer server = player.m_20194_();
        putMemory(person.saved, player.m_20148_(), met(memory(person.saved, player.m_20148_()),
                today(server), server.m_129783_().m_46467_()));
        // The people data is marked dirty so the changed page is saved.
        People.of(server).m_77762_();
    }

    /** A trade noted: counted as a meeting plus the once-a-day trade. */
    static void traded(Life life, ServerPlayer player) {
        People.Person person = person(life);
        if (person == null) return;
        MinecraftServer server = player.m_20194_();
        long day = today(server);
        Memory memory = met(memory(person.saved, player.m_20148_()), day, server.m_129783_().m_46467_());
        putMemory(person.saved, player.m_20148_(), traded(memory, day));
        People.of(server).m_77762_();
    }

    /** A blow noted: remembered and the welcome cools. */
    static void struck(Life life, ServerPlayer player) {
        People.Person person = person(life);
        if (person == null) return;
        MinecraftServer server = player.m_20194_();
        putMemory(person.saved, player.m_20148_(), struck(memory(person.saved, player.m_20148_()),
                today(server), server.m_129783_().m_46467_()));
        People.of(server).m_77762_();
    }

    /** Time spent together: counted on both sides of the bond if it lasted long enough and was not watching. */
    static void together(Life lead, Life other, Together.Kind kind, long ticks) {
        if (ticks < SHORT || kind == Together.Kind.WATCH) return;
        People.Person first = person(lead);
        People.Person second = person(other);
        // Two distinct living pages are required; the same page on both sides would make a bond
        // with itself.
        if (first == null || second == null || first == second) return;
        long tick = lead.level().m_46467_();
        // Both sides are written, and each side is trimmed on its own. One side may forget the
        // bond while the other still holds it.
        putBond(first.saved, second.key, together(bond(first.saved, second.key), kind, tick), tick);
        putBond(second.saved, first.key, together(bond(second.saved, first.key), kind, tick), tick);
        People.of(lead.level().m_7654_()).m_77762_();
    }

    /** A person's name for the lines: the given name if there is one, else the translated name from the living data, else "?". */
    static Component nameOf(MinecraftServer server, String key) {
        People.Person person = People.of(server).get(key);
        if (person != null && ResidentNames.given(person.name)) return Component.m_237113_(person.name);
        ServerLevel level = CompanionPeople.levelOf(server, key);
        LivingData.World living = level == null ? null : LivingData.of(level.m_46472_()).orElse(null);
        String slot = person == null ? People.slotOf(key, null) : People.slotOf(person.key, person.place);
        LivingData.Person data = living == null || slot == null ? null : living.person(slot);
        return data == null ? Component.m_237113_("?") : Component.m_237115_(LivingData.nameKey(living, data));
    }

    /** The people who teach this role here or who are taught by it, as page keys. */
    static List<String> teaching(MinecraftServer server, LivingData.World world, PlanetProfiles.Profile profile,
                                 LivingData.Person own, String source, boolean asTeacher) {
        List<String> found = new ArrayList<>();
        for (PlanetProfiles.Teaching teaching : profile.teaching()) {
            // As teacher, the entries where the own role is the student are searched, and the
            // people in the teacher role are collected. As student, the other way round.
            boolean match = asTeacher ? teaching.student().equals(own.role()) : teaching.teacher().equals(own.role());
            if (!match) continue;
            for (LivingData.Person person : world.persons()) {
                if (person == own) continue;
                boolean other = asTeacher ? teaching.teacher().equals(person.role()) : teaching.student().equals(person.role());
                // Only people of the same settlement count. Objects.equals also pairs two people
                // with no settlement.
                if (!other || !Objects.equals(person.settlement(), own.settlement())) continue;
                People.Person page = People.of(server).holder(source, person.id());
                if (page != null && !page.dead()) found.add(page.key);
            }
        }
        return found;
    }

    /**
     * The facts the resident knows about this player, one line each, fitted into the menu budget
     * ({@link #MOST_FACTS}) so that goal and gear lines are kept.
     */
    static List<Component> facts(Life life, ServerPlayer player) {
        List<Component> facts = new ArrayList<>();
        People.Person person = person(life);
        if (person == null) return facts;
        MinecraftServer server = player.m_20194_();
        Memory memory = memory(person.saved, player.m_20148_());
        long today = today(server);
        String base = "gui.dmzsparking.resident.fact.";
        if (memory == null || memory.count() <= 0) {
            facts.add(Component.m_237115_(base + "first"));
        } else {
            long ago = Math.max(0, today - memory.lastDay());
            Component when = ago == 0
                    ? Component.m_237115_(base + "today")
                    : ago == 1
                    ? Component.m_237115_(base + "yesterday")
                    : Component.m_237110_(base + "days", ago);
            facts.add(Component.m_237110_(base + "met", memory.count(), when));
            Standing standing = standing(memory);
            if (standing == Standing.REGULAR || standing == Standing.FRIEND || standing == Standing.CROSS) {
                facts.add(Component.m_237115_(base + "standing." + standing.name().toLowerCase(Locale.ROOT)));
            }
        }
        CompoundTag block = CompanionPeople.block(server, person.key);
        if (block != null && block.m_128403_("besitzer") && player.m_20148_().equals(block.m_128342_("besitzer"))) {
            facts.add(Component.m_237115_(base + "companion"));
        }
        // teachers and students
        PlanetProfiles.Profile profile = PlanetProfiles.active(life.level().m_46472_());
        String source = People.source(life.level().m_46472_().m_135782_());
        List<String> teachers = teaching(server, life.world(), profile, life.person(), source, true);
        List<String> pupils = teaching(server, life.world(), profile, life.person(), source, false);
        if (!teachers.isEmpty()) facts.add(Component.m_237110_(base + "teacher", nameOf(server, teachers.get(0))));
        if (!pupils.isEmpty()) {
            facts.add(pupils.size() == 1
                    ? Component.m_237110_(base + "student", nameOf(server, pupils.get(0)))
                    : Component.m_237110_(base + "students", pupils.size()));
        }
        // the strongest bond to a living person
        String bondParty = null;
        Bond bond = null;
        CompoundTag bonds = person.saved.m_128469_(BONDS);
        for (String other : bonds.m_128431_()) {
            Bond found = bond(person.saved, other);
            People.Person otherPerson = People.of(server).get(other);
            // Acquainted bonds, and bonds to unknown or dead people, are never shown.
            if (found == null || kind(found) == Kind.ACQUAINTED) continue;
            if (otherPerson == null || otherPerson.dead()) continue;
            // The strongest bond is measured by the larger of friendship and rivalry. On a tie the
            // bond found first is kept.
            if (bond == null || Math.max(found.friendship(), found.rivalry()) > Math.max(bond.friendship(), bond.rivalry())) {
                bond = found;
                bondParty = other;
            }
        }
        if (bondParty != null) {
            facts.add(Component.m_237110_(base + (kind(bond) == Kind.RIVAL ? "rival" : "friend"),
                    nameOf(server, bondParty)));
        }
        // faction
        Component faction = Factions.fact(life, player);
        if (faction != null) facts.add(faction);
        List<Component> aims = new ArrayList<>();
        Goals.facts(life, aims);
        // equipment
        Component gear = Techniques.gearLine(life);
        if (gear != null) {
            aims.add(gear);
        }
        // The memory, companion, teacher, bond and faction lines are the ambient part. Goal and
        // gear lines are the priority part, so they survive the cut.
        return fit(facts, aims);
    }

    /** Fits the lines into the menu budget: the priority facts are always kept, the ambient lines fill what is left. */
    static List<Component> fit(List<Component> ambient, List<Component> facts) {
        // The priority lines take their room first and the ambient lines get what is left. With
        // three priority lines, four ambient lines are kept. With more than MOST_FACTS priority
        // lines none of the ambient lines are kept, and the list is cut to an unmodifiable copy.
        List<Component> fitted = new ArrayList<>(ambient.subList(0, Math.min(ambient.size(), Math.max(0, MOST_FACTS - facts.size()))));
        fitted.addAll(facts);
        if (fitted.size() > MOST_FACTS) {
            fitted = List.copyOf(fitted.subList(0, MOST_FACTS));
        }
        return fitted;
    }

    // --- checks -------------------------------------------------------------------

    /**
     * Self-check of the rules: standing ramps, friendship per meeting, the blow, rivalry and friendship per
     * sparring, storage bounds - and the counter-check that five clicks in one minute make no regular.
     *
     * @return the misses - empty means green
     */
    public static List<String> check() {
        List<String> miss = new ArrayList<>();

        // rank, goal and gear lines must survive the cut
        List<Component> seven = new ArrayList<>();
        // Seven filler lines fill the whole budget before the three priority lines arrive.
        for (int i = 0; i < MOST_FACTS; i++) seven.add(Component.m_237113_("b" + i));
        List<Component> fitted = fit(seven, List.of(Component.m_237113_("rank"), Component.m_237113_("goal"), Component.m_237113_("gear")));
        // Four filler lines plus three priority lines make seven. The first filler opens the list
        // and gear closes it.
        if (fitted.size() != MOST_FACTS || !fitted.get(0).getString().equals("b0")
                || !fitted.get(6).getString().equals("gear")
                || fit(List.of(Component.m_237113_("b0")), List.of()).size() != 1) {
            miss.add("the menu's lines lose rank, goal or gear to the bond lines: " + fitted.stream().map(Component::getString).toList());
        }

        Memory memory = null;
        if (standing(memory) != Standing.STRANGER || greeting(memory, 5L) != null) miss.add("a stranger is greeted as known");

        memory = met(memory, 5L, 100L);
        if (standing(memory) != Standing.KNOWN || memory.days() != 1 || memory.firstDay() != 5L) {
            miss.add("a first meeting is not remembered: " + memory);
        }
        // met again on the same day: no greeting
        if (greeting(memory, 5L) != null || !"known".equals(greeting(memory, 6L))) {
            miss.add("a person met today is greeted anew, or one met yesterday is not remembered");
        }
        memory = met(memory, 5L, 200L);
        if (memory.days() != 1 || memory.count() != 2 || memory.friendship() != 1) {
            miss.add("two meetings on one day count as two days or two friendly days: " + memory);
        }
        // Days 5, 6 and 7 give three days and five meetings, which makes a regular. Friendship is
        // 3.
        memory = met(met(met(memory, 6L, 300L), 7L, 400L), 7L, 500L);
        if (standing(memory) != Standing.REGULAR || !"known.regular".equals(greeting(memory, 9L))) {
            miss.add("five meetings on three days do not make a regular: " + memory);
        }
        // A blow on day 8 turns friendship 3 into -2, which gives CROSS.
        Memory cross = struck(memory, 8L, 600L);
        if (standing(cross) != Standing.CROSS || !"known.cross".equals(greeting(cross, 9L))) {
            miss.add("a blow leaves the person friendly: " + cross);
        }

        // trade once a day.
        Memory trade = traded(traded(memory, 7L), 7L);
        if (trade.friendship() != memory.friendship() + 1) {
            miss.add("two trades on one day count twice, or a trade not at all");
        }

        Memory friend = memory;
        // Days 10 to 21 are twelve new days. Friendship goes from 3 to 15, past the 10 a friend
        // needs.
        for (long day = 10; day < 22; day++) friend = met(friend, day, day * 24000L);
        if (standing(friend) != Standing.FRIEND) miss.add("a dozen friendly days make no friend: " + friend);

        // a memory reads back as written and keeps unknown fields
        CompoundTag node = new CompoundTag();
        UUID spielerA = new UUID(1, 2);
        putMemory(node, spielerA, friend);
        // A foreign field is set and then rewritten over, to prove that a rewrite keeps it.
        node.m_128469_(MEETINGS).m_128469_(spielerA.toString()).m_128359_("spaeter", "x");
        putMemory(node, spielerA, friend);
        if (!friend.equals(memory(node, spielerA)) || !node.m_128469_(MEETINGS).m_128469_(spielerA.toString()).m_128441_("spaeter")) {
            miss.add("a memory does not read back as written, or loses a later field");
        }
        if (memory(node, new UUID(3, 4)) != null) miss.add("an unknown player is remembered");
        // the remembered players stay bounded, the oldest meeting making room
        for (int i = 0; i < MOST_PLAYERS + 5; i++) putMemory(node, new UUID(9, i), met(null, 1, 1000 + i));
        if (node.m_128469_(MEETINGS).m_128440_() != MOST_PLAYERS
                || !node.m_128469_(MEETINGS).m_128441_(new UUID(9, MOST_PLAYERS + 4).toString())) {
            miss.add("the memory of players is not bounded, or forgets the latest instead of the oldest");
        }

        // bonds - kinds.
        Bond rival = null;
        // Four spars give rivalry 4 against friendship 0, with since fixed at the first tick.
        for (int i = 0; i < 4; i++) rival = together(rival, Together.Kind.SPAR, 50L);
        if (kind(rival) != Kind.RIVAL || rival.since() != 50L) miss.add("four spars make no rivals: " + rival);
        Bond amity = null;
        for (int i = 0; i < 4; i++) amity = together(amity, Together.Kind.TALK, 60L);
        if (kind(amity) != Kind.FRIEND || kind(together(null, Together.Kind.WATCH, 1L)) != Kind.ACQUAINTED) {
            miss.add("four talks make no friends, or watching a player makes a bond");
        }
        // the bonds stay bounded
        CompoundTag world = new CompoundTag();
        // Nineteen bonds are written at ticks 0 to 18. The three oldest, p0 to p2, are dropped.
        for (int i = 0; i < MOST_BONDS + 3; i++) putBond(world, "vegeta:p" + i, amity, i);
        if (world.m_128469_(BONDS).m_128440_() != MOST_BONDS
                || bond(world, "vegeta:p0") != null
                || !amity.equals(bond(world, "vegeta:p" + (MOST_BONDS + 2)))) {
            miss.add("bonds are not bounded or not read back");
        }

        // five clicks within one day make no regular
        Memory burst = Memory.NONE;
        // Five meetings on one day give days 1. The standing stays KNOWN however high the count.
        for (int i = 0; i < 5; i++) burst = met(burst, 3L, 10L + i);
        if (standing(burst) == Standing.REGULAR || burst.count() < 5) {
            miss.add("Gegenprobe: five clicks in one minute make a regular");
        }
        return miss;
    }
}
