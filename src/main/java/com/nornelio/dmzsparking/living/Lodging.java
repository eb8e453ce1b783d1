package com.nornelio.dmzsparking.living;

import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

/**
 * Guest places ("gast_1" to "gast_N", N from the world's guest settings) for people
 * who hold no place of their own. When someone moves to or from such a place, the
 * same person goes: their key, name, look and history; new is only the body and the
 * spot it stands on.
 */
final class Lodging {

    private Lodging() {}

    /** A guest's handle: "gast_1" to "gast_N" */
    static final String GUEST = "gast_";

    static String guestId(int number) {
        return GUEST + number;
    }

    static boolean isGuest(String id) {
        return id != null && id.startsWith(GUEST);
    }

    /** A place is retired when it has a successor that already exists or nobody lives there any more. */
    static boolean retired(LivingData.World world, People people, String source, String id) {
        LivingData.Person successor = world.successorOf(id);
        // With no successor the place is never retired, even when empty.
        return successor != null && (people.get(source + ":" + successor.id()) != null
                || people.livingAt(source, id) == null);
    }

    /** The figure waits until the one living at this place has moved away from it. */
    static boolean waits(LivingData.Person slot, People people, String source) {
        // Stops waiting as soon as the figure itself exists, even if the old holder is still
        // there.
        return slot.takesOver() != null && people.livingAt(source, slot.takesOver()) != null
                && people.get(source + ":" + slot.id()) == null;
    }

    /** The first of our N guest spots that is left empty. */
    static String freeGuest(LivingData.World world, People people, String source) {
        // Guest numbers start at 1; with a count of 0 this always returns null.
        for (int n = 1; n <= world.guests().count(); n++) {
            if (people.livingAt(source, guestId(n)) == null) return guestId(n);
        }
        return null;
    }

    /** One lodging pass over the world; true when someone moved. */
    static boolean pass(ServerLevel level, LivingData.World world) {
        People people = People.of(level.m_7654_());
        String source = People.source(level.m_46472_().m_135782_());
        long now = level.m_46467_();
        boolean moved = false;

        // 1) Guests whose own place is free again and not taken over move back there,
        //    so its body appears under the same name and look as it once did.
        for (int n = 1; n <= world.guests().count(); n++) {
            String guest = guestId(n);
            People.Person person = people.livingAt(source, guest);
            if (person == null) continue;
            String original = People.slotOf(person.key, null);
            if (original == null || isGuest(original) || world.person(original) == null) continue;
            // A place with a successor stays closed to its former guest even when nobody lives
            // there.
            if (world.successorOf(original) != null) continue;   // the place is taken over by someone else
            if (people.livingAt(source, original) != null) continue; // someone else has the place now
            move(level, people, person, guest, original, now, "their place " + original + " is free again");
            moved = true;
        }

        // 2) Wherever a figure takes over a place someone lives in, that person moves
        //    into a free guest place as themselves; their place opens for the figure.
        for (LivingData.Person slot : world.persons()) {
            String next = slot.takesOver();
            People.Person person = next == null ? null : people.livingAt(source, next);
            if (person == null) continue;
            String guest = freeGuest(world, people, source);
            if (guest == null) {
                // The holder keeps the place and the figure keeps waiting; the next pass tries
                // again.
                waiting(level, person.key, slot.id() + " takes over " + next + "; no guest place is free - " + person.key + " stays until one is");
                continue;
            }
            move(level, people, person, next, guest, now, slot.id() + " takes over " + next);
            moved = true;
        }

        // 3) Living people who hold no place move into a free guest place -
        //    as themselves, not as a second, new person.
        for (People.Person person : people.ofSource(source)) {
            if (person.dead()) continue;
            String here = People.slotOf(person.key, person.place);
            // Someone else holding the slot, as with a newcomer while a restored person rests,
            // also counts as placeless.
            boolean placeless = here == null || people.holder(source, here) != person
                    || retired(world, people, source, here);
            // Someone already at a guest spot is never moved on to another one.
            if (!placeless || isGuest(here)) continue; // already lodged at a guest place
            String home = People.slotOf(person.key, null);
            if (home == null) continue;
            LivingData.Person own = world.person(home);
            // Places in NamedLife.NAMED are skipped here, so their people are never lodged by this
            // step.
            if (own == null || NamedLife.NAMED.contains(home)) continue;
            String guest = freeGuest(world, people, source);
            if (guest == null) {
                waiting(level, person.key, person.key + " lives without a body: all " + world.guests().count() + " guest places are held");
                continue;
            }
            // With no current slot, the move is recorded from their own place instead.
            move(level, people, person, here == null ? home : here, guest, now, "they held no place");
            moved = true;
        }
        return moved;
    }

    /** What is being waited for gets said once, not again every pass. */
    private static final Set<String> TOLD = ConcurrentHashMap.newKeySet();

    private static void waiting(ServerLevel level, String key, String reason) {
        // add returns false for a key and reason already told, so each wait is logged once per key
        // and reason. A changed guest count gives a new reason and is logged again.
        if (!TOLD.add(key + "|" + reason)) return;
        DMZSparking.LOGGER.info("[Living] {}.", reason);
    }

    /** Clears what was already said, so it gets said again. */
    static void forget() {
        // Without this, a wait that returns after being cleared up would stay silent.
        TOLD.clear();
    }

    /** The same person moves from one place to another: their key, name, look and history come along. */
    private static void move(ServerLevel level, People people, People.Person person,
                             String from, String to, long now, String reason) {
        String source = People.sourceOf(person.key);
        // Must be read before lodge below, which moves the person; afterwards livingAt(from) would
        // no longer return them and the body would never be carried.
        boolean placed = people.livingAt(source, from) == person;
        people.lodge(person, to, now);
        // A person who was not living at from has no body there to carry, so only the body at the
        // target is dropped.
        if (placed) Village.move(level, from, to);
        else Village.forgetBody(level, to);
        DMZSparking.LOGGER.info("[Living] {} moves from {} to {} - {}; the same person (key, name, look, story).",
                person.key, from, to, reason);
    }

    /** The people living at guest places, shown as persons of the world in the role of their own place. */
    static List<LivingData.Person> guests(LivingData.World world, People people, String source) {
        List<LivingData.Person> out = new ArrayList<>();
        for (int n = 1; n <= world.guests().count(); n++) {
            String guest = guestId(n);
            People.Person person = people.livingAt(source, guest);
            if (person == null) continue;
            LivingData.Person home = world.person(People.slotOf(person.key, null));
            // The guest's own place lends its role, while the id becomes the guest spot and the
            // origin GUEST.
            if (home == null) continue; // guests whose own place is not in the world are not shown
            out.add(home.as(guest, home.role(), null, null, LivingData.Origin.GUEST));
        }
        return out;
    }

    /** Self-checks of lodging; returns a description of everything that is wrong. */
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // The world has one guest spot, so a single lodged person fills it. Figure takes over
        // "old".
        LivingData.Person keep = new LivingData.Person("a", "r", "", null, 0xFFFFFF, 1.0F,
                "saiyajin", "s", null, null, false);
        LivingData.Person heir = new LivingData.Person("old", "r", "", null, 0xFFFFFF, 1.0F,
                "saiyajin", "s", null, null, false);
        LivingData.Person figure = new LivingData.Person("figure", "r", "", null, 0xFFFFFF, 1.0F,
                "saiyajin", "s", "figure.x", null, true, null, "old", false, LivingData.Origin.DATA);
        LivingData.World world = new LivingData.World(Map.of(), Map.of(), List.of(keep, heir, figure),
                Map.of(), "saiyajin", null, Map.of(), null, new LivingData.Guests(1, List.of()), Map.of());
        People people = People.read(new CompoundTag());
        People.Person owner = people.adopt("vegeta:old", "dmzsparking:vegeta", 1L, null);
        people.name(owner, "Wirsk", 1L);
        // Before the move, the figure must wait, and "old" must not be retired yet.
        if (!waits(figure, people, "vegeta") || retired(world, people, "vegeta", "old"))
            wrong.add("a named figure does not wait while the person of the place it takes over lives there");
        String guest = freeGuest(world, people, "vegeta");
        people.lodge(owner, guest, 2L);
        if (!"gast_1".equals(guest) || people.livingAt("vegeta", "old") != null
                || people.livingAt("vegeta", "gast_1") != owner || !"Wirsk".equals(owner.name)
                || waits(figure, people, "vegeta") || !retired(world, people, "vegeta", "old")
                || !"umgezogen".equals(owner.history.get(owner.history.size() - 1).kind()))
            wrong.add("the holder of a place taken over is not lodged as the same person, or the figure still waits");
        if (freeGuest(world, people, "vegeta") != null)
            wrong.add("a guest place held by someone alive is free");
        // Survives a restart: where people live is kept in the people data.
        People back = People.read(people.m_7176_(new CompoundTag()));
        if (back.livingAt("vegeta", "gast_1") != back.get("vegeta:old") || back.livingAt("vegeta", "old") != null)
            wrong.add("a lodged person is not where they were after a restart");
        List<LivingData.Person> shown = guests(world, back, "vegeta");
        if (shown.size() != 1 || !"gast_1".equals(shown.get(0).id()) || !"r".equals(shown.get(0).role())
                || shown.get(0).origin() != LivingData.Origin.GUEST)
            wrong.add("a guest place is not a person of the world in the role of the guest's own place");
        // A place is held by whoever lives there now: someone restored gets it back only once the newcomer dies.
        People.Person former = people.adopt("vegeta:a", "dmzsparking:vegeta", 1L, null);
        people.died(former, new People.Death(3L, 0L, "player", "dmzsparking:vegeta",
                BlockPos.f_121853_, "", ""));
        People.Person someone = people.arrive("vegeta", "a", 4L, "dmzsparking:vegeta", null, "Mangor");
        // The restored record must not push "Mangor" out of "a" or take the held guest spot.
        people.reviveRecord("vegeta:a", "op", "betreiber", 5L);
        if (!people.resting(former) || people.livingAt("vegeta", "a") != someone
                || freeGuest(world, people, "vegeta") != null)
            wrong.add("someone restored while a newcomer holds the place pushes the newcomer out, or finds a held guest place free");
        people.died(someone, new People.Death(6L, 0L, "player", "dmzsparking:vegeta",
                BlockPos.f_121853_, "", ""));
        if (people.livingAt("vegeta", "a") != former)
            wrong.add("the one restored does not hold their place again once the newcomer dies");
        return wrong;
    }
}
