/*
 * Builds four nodes for the /living tree and runs them against either the caller's world profile
 * or the resident nearest the calling player. profile only reads PlanetProfiles.current and the
 * profile found for the world's dimension id. person, train and journey find their resident
 * through nearest, which scans a small box around the player; person and train then look up the
 * saved person with Growth.personOf. train and journey first require a world name beginning with
 * "test" in any case. Only these two change anything, and they send their success message with the
 * second argument true, while the read-only reports pass false.
 */
package com.nornelio.dmzsparking.living;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Core reports in the command tree: {@code /living profile} shows the planet profiles and this
 * world's profile, {@code /living person} shows the nearest resident, and {@code /living test
 * train} and {@code /living test journey} act on the nearest resident in a test world.
 */
final class LivingCoreCommand {

    private LivingCoreCommand() {
    }

    /** {@code /living profile}: the loaded planet profiles, and this world's profile. */
    static LiteralArgumentBuilder<CommandSourceStack> profile() {
        // Takes no arguments; the report is for the level the command source stands in.
        return Commands.m_82127_("profile").executes(context -> profile(context.getSource()));
    }

    /** {@code /living person}: the standing of the nearest resident. */
    static LiteralArgumentBuilder<CommandSourceStack> person() {
        return Commands.m_82127_("person").executes(context -> person(context.getSource()));
    }

    /** {@code /living test train <minutes>}: fast training in a test world. */
    static LiteralArgumentBuilder<CommandSourceStack> train() {
        // Brigadier rejects values outside 1 to 600 before train runs, so train never sees zero or
        // negative minutes; the largest, 600, becomes 720000 ticks there.
        return Commands.m_82127_("train")
                .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(1, 600))
                        .executes(context -> train(context.getSource(),
                                IntegerArgumentType.getInteger(context, "minutes"))));
    }

    /** {@code /living test journey}: the nearest resident sets out now. */
    static LiteralArgumentBuilder<CommandSourceStack> journey() {
        return Commands.m_82127_("journey").executes(context -> journey(context.getSource()));
    }

    private static int profile(CommandSourceStack source) {
        // Read-only: the loaded profiles and the one for this world.
        PlanetProfiles.Loaded all = PlanetProfiles.current();
        // The lookup key is the dimension's resource location as a string; a null profile means
        // this world has none, which the report states instead of printing fields.
        PlanetProfiles.Profile p = all.forDimension(
                source.m_81372_().m_46472_().m_135782_().toString());
        // The first line gives where the profiles came from, how many there are and their keys
        // joined by commas.
        StringBuilder out = new StringBuilder("Planet profiles from ").append(all.origin())
                .append(" (").append(all.profiles().size()).append("): ")
                .append(String.join(", ", all.profiles().keySet())).append('.');
        if (p == null) {
            out.append("\nThis world has no profile - nobody here grows or remembers.");
        } else {
            out.append("\n").append(p.id()).append(p.active() ? " (active)" : " (switched off)")
                    .append(" - population ").append(p.population())
                    .append("\ngroups ").append(p.groups()).append("\nstrength");
            // Each strength entry is appended on the same line, e.g. an entry "a" with from 10, to
            // 50 and cap 80 adds " a 10-50 cap 80".
            for (Map.Entry<String, PlanetProfiles.Strength> s : p.strength().entrySet()) {
                out.append(' ').append(s.getKey()).append(' ').append(s.getValue().from())
                        .append('-').append(s.getValue().to())
                        .append(" cap ").append(s.getValue().cap());
            }
            out.append("\nnamed ").append(p.named()).append(", factions ").append(p.factions())
                    .append("\nteaching ").append(p.teaching())
                    .append(", settlements ").append(p.settlements())
                    .append(", sheltered ").append(p.sheltered())
                    .append(", encounters per day ").append(p.encountersPerDay())
                    .append("\nconflicts ").append(p.conflicts())
                    .append(", patrols ").append(p.patrols());
        }
        String text = out.toString();
        // The text is built once into a local so the message supplier only wraps it.
        source.m_288197_(() -> Component.m_237113_(text).m_130940_(ChatFormatting.GOLD), false);
        return 1;
    }

    /** The resident nearest the player within 6 blocks, or null. */
    private static Life nearest(ServerPlayer player) {
        // Holds the closest match so far; it stays null when no resident is in range.
        net.minecraft.world.entity.PathfinderMob best = null;
        // The search area is the player's bounding box grown by 6 in every direction, a box rather
        // than a sphere, so a resident near a corner can be slightly farther than 6 blocks away.
        for (net.minecraft.world.entity.PathfinderMob m : player.m_284548_()
                .m_45976_(net.minecraft.world.entity.PathfinderMob.class,
                        player.m_20191_().m_82400_(6.0))) {
            // A candidate must be both a ResidentBody and carry the resident tag; squared
            // distances are compared, and on a tie the one found first is kept.
            if (m instanceof ResidentBody && m.m_19880_().contains("dmzsparking.resident")
                    && (best == null || player.m_20280_(m) < player.m_20280_(best))) {
                best = m;
            }
        }
        // The cast holds because best is only ever set to a ResidentBody.
        return best == null ? null : ((ResidentBody) best).life();
    }

    /**
     * m_81375_ throws CommandSyntaxException when the source is not a player, so this report
     * cannot run from the console.
     */
    private static int person(CommandSourceStack source) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Report on the nearest resident the save knows: role, power, memory of the player,
        // bonds, teachers and students, goal, techniques, gear, fighting and journey.
        ServerPlayer player = source.m_81375_();
        Life life = nearest(player);
        // who ends up null both when no resident is near and when the save has no entry for the
        // one found; the single message covers both cases.
        People.Person who = life == null ? null : Growth.personOf(life);
        if (who == null) {
            source.m_81352_(Component.m_237113_(
                    "No resident within 6 blocks whom the save knows yet."));
            return 0;
        }
        // The profile may be null; worth is still computed with it, and only the detailed part of
        // the report is skipped.
        PlanetProfiles.Profile profile = PlanetProfiles.active(life.level().m_46472_());
        Growth.Worth worth = Growth.worth(source.m_81377_(), who, life.person(), life.world(), profile);
        LivingData.Role role = life.world().roles().get(life.person().role());
        // A role key missing from the world's roles shows as "?", and that same value is then used
        // for the group and faction lookups.
        String voice = role == null ? "?" : role.voice();
        net.minecraft.nbt.CompoundTag values = Growth.values(who);
        StringBuilder out = new StringBuilder(who.key).append(" \"")
                .append(Bonds.nameOf(source.m_81377_(), who.key).getString())
                .append("\" - role ").append(life.person().role()).append(" (").append(voice).append(")");
        if (profile == null) {
            out.append("\nNo active profile here: no growth, no memory.");
        } else {
            // A power of zero or less prints as "?"; named residents show their power as fixed,
            // others show cap, potential and the long stored under "trainiert" as ticks not yet
            // counted.
            out.append(", group ").append(profile.group(voice))
                    .append(", faction ").append(profile.faction(voice))
                    .append("\npower ").append(worth.power() > 0 ? worth.power() : "?")
                    .append(worth.named() ? " (named, fixed)"
                            : " / cap " + worth.cap() + ", potential " + worth.potential()
                                    + ", training not yet counted "
                                    + values.m_128454_("trainiert") + " ticks");
            // What the resident remembers of the player.
            Bonds.Memory m = Bonds.memory(who.saved, player.m_20148_());
            // A null memory prints "no"; otherwise the standing name is lowercased in the root
            // locale, so the output does not depend on the server's language.
            out.append("\nremembers you: ").append(m == null ? "no"
                    : m.count() + " meetings on " + m.days() + " days, last day " + m.lastDay()
                            + ", friendship " + m.friendship() + " -> "
                            + Bonds.standing(m).name().toLowerCase(java.util.Locale.ROOT));
            // The resident's bonds to others.
            net.minecraft.nbt.CompoundTag bonds = who.saved.m_128469_("beziehungen");
            // Every key in the "beziehungen" compound is one bond, read back through Bonds.bond
            // and printed with its friendship, rivalry and kind.
            for (String k : bonds.m_128431_()) {
                Bonds.Bond b = Bonds.bond(who.saved, k);
                out.append("\nbond ").append(k).append(": friendship ").append(b.friendship())
                        .append(", rivalry ").append(b.rivalry())
                        .append(" -> ").append(Bonds.kind(b).name().toLowerCase(java.util.Locale.ROOT));
            }
            // The name derived from the dimension id is shared by both teaching calls, where true
            // asks for teachers and false for students.
            String source0 = People.source(life.level().m_46472_().m_135782_());
            out.append("\nteachers ")
                    .append(Bonds.teaching(source.m_81377_(), life.world(), profile,
                            life.person(), source0, true))
                    .append(", students ")
                    .append(Bonds.teaching(source.m_81377_(), life.world(), profile,
                            life.person(), source0, false));
            // Faction stance, rank, goal, known techniques, gear and today's fighting.
            Goals.Goal goal = Goals.of(life);
            // When no strength entry applies, both rank and known techniques print "-".
            PlanetProfiles.Strength s = Goals.strength(life, profile);
            // Fight ticks count only when the stored "kampf_tag" equals today's value from
            // Bonds.today; a stored day from earlier shows 0 instead of stale ticks.
            out.append("\nfaction stance to you ")
                    .append(Factions.attitude(life, player.m_20148_()).name().toLowerCase(java.util.Locale.ROOT))
                    .append(", rank ").append(s == null ? "-" : Goals.rank(worth.power(), s))
                    .append(", goal ").append(goal == null ? "-"
                            : goal.aim().name().toLowerCase(java.util.Locale.ROOT)
                            + (goal.who() == null ? "" : " " + goal.who()) + " at " + goal.target())
                    .append("\nknows ").append(s == null ? "-" : Techniques.known(profile.group(voice), Goals.rank(worth.power(), s)))
                    .append(", gear ").append(Techniques.gear(life).stream()
                            .map(Component::getString).toList())
                    .append(", fight today ")
                    .append(values.m_128454_("kampf_tag") == Bonds.today(source.m_81377_())
                            ? values.m_128454_("kampf_ticks") : 0)
                    .append(" ticks");
            // The journey, if there is one; otherwise at home.
            String trip = Journeys.said(who, life.level().m_46467_());
            // With no journey in progress, the resident is shown at home, plus either "does not
            // travel" or the journey kind it could take, which is looked up a second time for its
            // key.
            out.append("\n").append(trip != null ? trip : "at home"
                    + (Journeys.kindOf(profile, life.world(), life.person()) == null
                            ? " (does not travel)"
                            : " (may travel as " + Journeys.kindOf(profile, life.world(),
                                    life.person()).key + ")"));
        }
        String text = out.toString();
        source.m_288197_(() -> Component.m_237113_(text).m_130940_(ChatFormatting.GOLD), false);
        return 1;
    }

    private static int journey(CommandSourceStack source) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // The nearest resident sets out on a journey now; only in a test world.
        String name = source.m_81377_().m_129910_().m_5462_();
        // Same test-world rule as LivingCommand.testWorld: the save name, lowercased in the root
        // locale, must start with "test".
        if (name == null || !name.toLowerCase(java.util.Locale.ROOT).startsWith("test")) {
            source.m_81352_(Component.m_237113_("Only in a test world (its name begins with \"Test\")."));
            return 0;
        }
        Life life = nearest(source.m_81375_());
        if (life == null) {
            source.m_81352_(Component.m_237113_("No resident within 6 blocks."));
            return 0;
        }
        // A null answer from sendNow means the journey started; any other value is the reason it
        // was refused and is shown to the caller.
        String refused = Journeys.sendNow(life);
        if (refused != null) {
            source.m_81352_(Component.m_237113_(life.id() + " does not set out: " + refused + "."));
            return 0;
        }
        // The confirmation is the journey text read back for the person right after sending, at
        // the level's current game time.
        source.m_288197_(() -> Component.m_237113_(Journeys.said(Growth.personOf(life),
                life.level().m_46467_())).m_130940_(ChatFormatting.GOLD), true);
        return 1;
    }

    private static int train(CommandSourceStack source, int minutes) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // Gives the nearest resident the given minutes of training at once and shows the
        // power before and after; only in a test world.
        String name = source.m_81377_().m_129910_().m_5462_();
        // Same test-world rule as journey, checked before any resident is looked up.
        if (name == null || !name.toLowerCase(Locale.ROOT).startsWith("test")) {
            source.m_81352_(Component.m_237113_("Only in a test world (its name begins with \"Test\")."));
            return 0;
        }
        ServerPlayer player = source.m_81375_();
        Life life = nearest(player);
        People.Person who = life == null ? null : Growth.personOf(life);
        if (who == null) {
            source.m_81352_(Component.m_237113_("No resident within 6 blocks whom the save knows yet."));
            return 0;
        }
        PlanetProfiles.Profile profile = PlanetProfiles.active(life.level().m_46472_());
        // Power is read before and after training with the same profile, so the two values are
        // directly comparable.
        long before = Growth.worth(source.m_81377_(), who, life.person(), life.world(), profile).power();
        // A minute is 1200 ticks (20 per second times 60); for example 5 minutes passes 6000
        // ticks, and the long literal keeps the product in long arithmetic.
        Growth.trained(life, minutes * 1200L, 1);
        long after = Growth.worth(source.m_81377_(), who, life.person(), life.world(), profile).power();
        // Equal before and after values mean training changed nothing, which the message puts down
        // to a named resident, a reached cap or a missing profile.
        source.m_288197_(() -> Component.m_237113_(who.key + " trained " + minutes + " minute(s): power "
                        + (before > 0 ? before : "?") + " -> " + (after > 0 ? after : "?")
                        + (before == after ? " (named, at the cap or no profile: no growth)" : "") + ".")
                .m_130940_(ChatFormatting.GOLD), true);
        return 1;
    }
}
