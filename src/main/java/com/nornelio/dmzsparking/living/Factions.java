package com.nornelio.dmzsparking.living;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Faction behaviour.
 *
 * <p>A whole faction's disposition toward the player is read off how its
 * members stand to that player, through their own bonds and memory.</p>
 *
 * <p>A quarrel runs only where a profile declares a conflict between two
 * factions, and friends never quarrel over their factions.</p>
 */
public final class Factions {

    /** How many friendly members warm a whole faction. */
    static final int FRIENDLY_MEMBERS = 2;

    /** A faction's disposition toward the player. */
    enum Attitude { WARY, NEUTRAL, FRIENDLY }

    private Factions() {}

    /** A faction's disposition from its members' standings. */
    static Attitude attitude(List<Bonds.Standing> members) {
        int friendly = 0;
        for (Bonds.Standing s : members) {
            // One cross member decides at once, however many friends there are.
            if (s == Bonds.Standing.CROSS) return Attitude.WARY;
            // Regulars count as friendly just like friends.
            if (s == Bonds.Standing.FRIEND || s == Bonds.Standing.REGULAR) friendly++;
        }
        // An empty list counts as neutral.
        return friendly >= FRIENDLY_MEMBERS ? Attitude.FRIENDLY : Attitude.NEUTRAL;
    }

    /**
     * Whether two factions quarrel: the profile declares a conflict between
     * them and the pair is not bonded as friends.
     */
    static boolean quarrel(PlanetProfiles.Profile profile, String a, String b, Bonds.Kind bond) {
        // A friend bond cancels any declared conflict; with no profile nobody quarrels.
        if (profile == null || bond == Bonds.Kind.FRIEND) return false;
        for (PlanetProfiles.Conflict c : profile.conflicts()) if (c.between(a, b)) return true;
        return false;
    }

    /**
     * Whether two bodies quarrel as people. Sides with no faction quarrel with
     * nobody.
     */
    static boolean quarrel(Life a, Life b) {
        String fa = of(a);
        String fb = of(b);
        if (fa == null || fb == null) return false;
        People.Person pa = Growth.personOf(a);
        People.Person pb = Growth.personOf(b);
        // The bond is read from a's record toward b only; a missing record on either side passes
        // no bond on.
        Bonds.Bond bond = pa == null || pb == null ? null : Bonds.bond(pa.saved, pb.key);
        return quarrel(PlanetProfiles.active(a.level().m_46472_()), fa, fb, Bonds.kind(bond));
    }

    /** A body's faction, read off its planet's active profile; null when none. */
    static String of(Life life) {
        if (life == null || life.person() == null) return null;
        PlanetProfiles.Profile profile = PlanetProfiles.active(life.level().m_46472_());
        // The role comes from the world's roles by the person's role name, the faction from that
        // role's voice.
        LivingData.Role role = profile == null ? null : life.world().roles().get(life.person().role());
        return role == null ? null : profile.faction(role.voice());
    }

    /**
     * A faction's living members from one source, read off each slot's role.
     */
    static List<People.Person> members(MinecraftServer server, LivingData.World world,
                                       PlanetProfiles.Profile profile, String source, String faction) {
        List<People.Person> out = new ArrayList<>();
        for (People.Person p : People.of(server).ofSource(source)) {
            String slot = People.slotOf(p.key, p.place);
            LivingData.Person data = slot == null ? null : world.person(slot);
            LivingData.Role role = data == null ? null : world.roles().get(data.role());
            // Dead people and slots with no role are never members.
            if (role == null || p.dead()) continue;
            // profile must not be null; attitude calls this only after of found a faction, which
            // needs the active profile.
            if (faction.equals(profile.faction(role.voice()))) out.add(p);
        }
        return out;
    }

    /** The player's standing with the life's whole faction. */
    static Attitude attitude(Life life, UUID player) {
        String faction = of(life);
        if (faction == null) return Attitude.NEUTRAL;
        MinecraftServer server = life.level().m_7654_();
        List<Bonds.Standing> standings = new ArrayList<>();
        for (People.Person p : members(server, life.world(),
                PlanetProfiles.active(life.level().m_46472_()),
                People.source(life.level().m_46472_().m_135782_()), faction)) {
            // Each member's own memory of the player counts, not the asking body's.
            standings.add(Bonds.standing(Bonds.memory(p.saved, player)));
        }
        return attitude(standings);
    }

    /**
     * First meeting: the faction's tone, or none when the faction is neutral or
     * the person already remembers the player.
     */
    static String greeting(Life life, ServerPlayer player) {
        People.Person who = Growth.personOf(life);
        // Only a first meeting greets; someone who remembers the player gets no faction tone.
        if (who == null || Bonds.memory(who.saved, player.m_20148_()) != null) return null;
        Attitude a = attitude(life, player.m_20148_());
        // Yields "faction.wary" or "faction.friendly".
        return a == Attitude.NEUTRAL ? null : "faction." + a.name().toLowerCase(Locale.ROOT);
    }

    /**
     * The fact line naming the faction's disposition toward the player; null
     * for no faction or a neutral one.
     */
    static Component fact(Life life, ServerPlayer player) {
        String faction = of(life);
        Attitude a = faction == null ? Attitude.NEUTRAL : attitude(life, player.m_20148_());
        if (a == Attitude.NEUTRAL) return null;
        return Component.m_237110_("gui.dmzsparking.resident.fact.faction." + a.name().toLowerCase(Locale.ROOT),
            Component.m_237115_("faction.dmzsparking." + faction));
    }

    /** Self-checks; returns what is wrong. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        if (attitude(List.of()) != Attitude.NEUTRAL
            || attitude(List.of(Bonds.Standing.STRANGER, Bonds.Standing.KNOWN)) != Attitude.NEUTRAL)
            wrong.add("a faction nobody knows the player in is not neutral");
        if (attitude(List.of(Bonds.Standing.FRIEND, Bonds.Standing.REGULAR, Bonds.Standing.CROSS)) != Attitude.WARY)
            wrong.add("one member struck and cross leaves the faction friendly");
        if (attitude(List.of(Bonds.Standing.FRIEND, Bonds.Standing.STRANGER)) != Attitude.NEUTRAL
            || attitude(List.of(Bonds.Standing.FRIEND, Bonds.Standing.REGULAR)) != Attitude.FRIENDLY)
            wrong.add("one friend makes a faction friendly, or two do not");

        // The profile is parsed from the jar's own text.
        PlanetProfiles.Profile profile = PlanetProfiles.parse(
                JsonParser.parseString(PlanetProfiles.jarText()).getAsJsonObject()).get("vegeta");
        if (profile == null || profile.conflicts().isEmpty()) {
            wrong.add("Vegeta's profile names no conflict");
            return wrong;
        }
        PlanetProfiles.Conflict c = profile.conflicts().get(0);
        // Both orders are checked, so Conflict.between has to match either way round.
        if (!quarrel(profile, c.a(), c.b(), Bonds.Kind.ACQUAINTED)
            || !quarrel(profile, c.b(), c.a(), Bonds.Kind.RIVAL))
            wrong.add("two factions in conflict do not quarrel, or only one way round");
        if (quarrel(profile, c.a(), c.b(), Bonds.Kind.FRIEND))
            wrong.add("two friends quarrel because of their factions");
        // "versorgung" and "garde" are expected to have no conflict in this profile.
        if (quarrel(profile, "versorgung", "garde", Bonds.Kind.ACQUAINTED)
            || quarrel(profile, c.a(), c.a(), Bonds.Kind.ACQUAINTED)        // a faction does not quarrel with itself
            || quarrel(profile, null, c.b(), Bonds.Kind.ACQUAINTED))        // nor someone of no faction
            wrong.add("factions without a conflict, one faction with itself, or someone of no faction quarrel");

        // A struck member outweighs any number of friends.
        List<Bonds.Standing> mixed = List.of(Bonds.Standing.FRIEND, Bonds.Standing.FRIEND,
                Bonds.Standing.FRIEND, Bonds.Standing.CROSS);
        // Counting the friends first shows the mix would pass the threshold on its own, so only
        // the cross member can keep it from friendly.
        int friendly = 0;
        for (Bonds.Standing s : mixed) friendly += s == Bonds.Standing.FRIEND ? 1 : 0;
        if (friendly < FRIENDLY_MEMBERS || attitude(mixed) == Attitude.FRIENDLY)
            wrong.add("Gegenprobe: a struck member does not outweigh friends");
        return wrong;
    }
}
