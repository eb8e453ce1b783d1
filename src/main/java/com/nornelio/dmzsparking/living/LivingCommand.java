package com.nornelio.dmzsparking.living;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.dev.DevMode;

import java.util.HashMap;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Residents' commands: the {@code /living ...} tree, with its census, log switch and the
 * {@code /living test ...} rules for test worlds. The core reports live in
 * {@link LivingCoreCommand}.
 */
public final class LivingCommand {

    /** Whether residents' steps are written to the server log; on until switched off. */
    private static volatile boolean steps = true;

    private LivingCommand() {
    }

    /**
     * The flag is volatile, so a switch made by the command is seen by any thread that reads it
     * here without locking.
     */
    static boolean steps() {
        return steps;
    }

    /** The residents' command tree under {@code /living}. */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Every handler below returns 1 when it did its work and 0 when it refused, after telling
        // the source why.
        return Commands.m_82127_("living")
                // The residents' census plus a count of the loaded bodies.
                .then(Commands.m_82127_("census").executes(context -> {
                    ServerLevel level = context.getSource().m_81372_();
                    // The body count starts with its own line break, so the census line stays on
                    // the first line of the message.
                    String line = Residents.census(level) + bodies(level);
                    context.getSource().m_288197_(
                            () -> Component.m_237113_(line).m_130940_(ChatFormatting.GOLD), false);
                    return 1;
                }))
                // /living log steps|quiet: steps in the server log, or silence until the next
                // start. Failures are always logged.
                .then(Commands.m_82127_("log")
                        .then(Commands.m_82127_("steps")
                                .executes(context -> log(context.getSource(), true)))
                        .then(Commands.m_82127_("quiet")
                                .executes(context -> log(context.getSource(), false))))
                .then(GlideProbe.node())
                .then(LivingOperator.restore())
                .then(LivingOperator.newcomer())
                .then(LivingOperator.lost())
                // Read-only reports: /living profile and /living person.
                .then(LivingCoreCommand.profile())
                .then(LivingCoreCommand.person())
                // Test commands: only with dev mode on, and each only in a test world.
                .then(Commands.m_82127_("test")
                        .requires(source -> DevMode.on())
                        .then(Commands.m_82127_("death")
                                .then(Commands.m_82127_("on").executes(context -> deathTest(context.getSource(), true)))
                                .then(Commands.m_82127_("off").executes(context -> deathTest(context.getSource(), false))))
                        // - trade: right-click opens trading with traders and technicians.
                        .then(Commands.m_82127_("trade")
                                .then(Commands.m_82127_("on").executes(context -> tradeTest(context.getSource(), true)))
                                .then(Commands.m_82127_("off").executes(context -> tradeTest(context.getSource(), false))))
                        .then(LivingCoreCommand.train())
                        .then(LivingCoreCommand.journey())
                        // - /living test revive <person>: brings a dead resident back.
                        .then(Commands.m_82127_("revive")
                                .then(Commands.m_82129_("person", StringArgumentType.greedyString())
                                        .executes(context -> reviveTest(context.getSource(),
                                                StringArgumentType.getString(context, "person"))))))
                ;
    }

    /** True in a world whose name begins with "test"; otherwise tells the source so. */
    private static boolean testWorld(CommandSourceStack source) {
        String name = source.m_81377_().m_129910_().m_5462_();
        // Lowercasing with Locale.ROOT makes "Test", "TEST" and "test" all match under any server
        // locale; a null name never counts as a test world.
        if (name != null && name.toLowerCase(Locale.ROOT).startsWith("test")) {
            return true;
        }
        source.m_81352_(Component.m_237113_("Only in a test world (its name begins with \"Test\")."));
        return false;
    }

    /**
     * Turns the death rule on or off in this world until the next start; only for worlds listed
     * in {@link LifeRule#FINAL_WORLDS}.
     */
    private static int deathTest(CommandSourceStack source, boolean on) {
        ServerLevel level = source.m_81372_();
        if (!testWorld(source)) {
            return 0;
        }
        // The dimension id is compared in its full string form, so entries in FINAL_WORLDS must be
        // written the same way to match.
        if (!LifeRule.FINAL_WORLDS.contains(level.m_46472_().m_135782_().toString())) {
            source.m_81352_(Component.m_237113_(
                    "Nobody here can die for good - the death rule is for Vegeta only, never the Namek island."));
            return 0;
        }
        // Only this dimension is switched; the rule in other worlds is left as it was.
        LifeRule.test(level.m_46472_(), on);
        source.m_288197_(() -> Component.m_237113_(on
                ? "Death rule on in this world until the next start: residents can be hurt, and a killed one stays dead until revived."
                : "Death rule off: residents cannot be hurt; whoever is dead stays dead until revived.")
                .m_130940_(ChatFormatting.GOLD), true);
        return 1;
    }

    /** Opens or closes trade in this world until the next start. */
    private static int tradeTest(CommandSourceStack source, boolean on) {
        if (!testWorld(source)) {
            return 0;
        }
        Trade.test(source.m_81372_().m_46472_(), on);
        source.m_288197_(() -> Component.m_237113_(on
                ? "Trade open in this world until the next start (the lists are not released): "
                + "right-click a trader or technician."
                : "Trade off in this world: a right-click is a word again.")
                .m_130940_(ChatFormatting.GOLD), true);
        return 1;
    }

    /** Revives the named person, in a test world only. */
    private static int reviveTest(CommandSourceStack source, String person) {
        if (!testWorld(source)) {
            return 0;
        }
        // A greedy string takes the rest of the line, spaces included; trimming drops only
        // surrounding blanks, so names with inner spaces still work.
        String key = person.trim();
        People.Result result = People.revive(source.m_81377_(), key, source.m_81368_(), "test");
        // A revive that is refused comes back as a result with a reason rather than an exception,
        // and the command then fails with that reason.
        if (!result.done()) {
            source.m_81352_(Component.m_237113_(key + " is not revived: " + result.why() + "."));
            return 0;
        }
        source.m_288197_(() -> Component.m_237113_(key
                + " lives again - set down at their role's first place once its ground is loaded.")
                .m_130940_(ChatFormatting.GOLD), true);
        return 1;
    }

    private static int log(CommandSourceStack source, boolean on) {
        // The log switch needs neither dev mode nor a test world and is not saved, so every start
        // begins with steps on again.
        steps = on;
        source.m_288197_(() -> Component.m_237113_(on
                ? "Residents' steps are written to the server log until the next start."
                : "Residents' steps are no longer written to the server log; failures still are.")
                .m_130940_(ChatFormatting.GOLD), true);
        return 1;
    }

    /** Counts loaded living resident bodies; lists any id with more than one body. */
    private static String bodies(ServerLevel level) {
        // A HashMap keeps no order, so duplicate ids are listed in no fixed order.
        java.util.Map<String, Integer> count = new HashMap<>();
        for (Entity entity : level.m_8583_()) {
            // Only bodies that carry the resident tag and are still alive are counted.
            if (entity.m_19880_().contains("dmzsparking.resident") && entity.m_6084_()) {
                String id = entity.getPersistentData().m_128461_("dmzsparking_resident");
                // Counts are kept per resident id, so two loaded bodies of one resident show up as
                // a count of 2.
                count.merge(id, 1, Integer::sum);
            }
        }
        // The total is the sum of all counts. For example, ids a:1 and b:2 give "Bodies loaded: 3"
        // and a line "b: 2 bodies!".
        StringBuilder out = new StringBuilder("\nBodies loaded: ")
                .append(count.values().stream().mapToInt(Integer::intValue).sum());
        count.forEach((id, n) -> {
            if (n > 1) {
                out.append("\n").append(id).append(": ").append(n).append(" bodies!");
            }
        });
        return out.toString();
    }
}
