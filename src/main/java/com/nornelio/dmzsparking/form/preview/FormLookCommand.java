package com.nornelio.dmzsparking.form.preview;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.nornelio.dmzsparking.dev.DevMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Development command {@code /formlook}: puts the player into a form through
 * DragonMineZ's own {@code dmztrigger} command and tells the client which
 * look of that form to show.
 *
 * <pre>
 *   /formlook &lt;form&gt; current | proposal | proposal:&lt;cut&gt; | off
 *   /formlook particles off | divine | mix | mix:&lt;0-100&gt;
 *   /formlook shell on | off
 *   /formlook outline current | A | B</pre>
 */
public final class FormLookCommand {

    /** Player to the key of the form he is comparing, while a comparison runs. */
    private static final Map<UUID, String> ACTIVE = new ConcurrentHashMap<>();

    private FormLookCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        // Brigadier prefers a matching literal over an argument, so a form key spelled shell,
        // outline or particles can never reach the form branch below.
        return Commands.m_82127_("formlook")
                // The old shell (FormAuraShell) on or off for the compared form.
                .then(Commands.m_82127_("shell")
                        .then(Commands.m_82127_("on").executes(ctx -> shell(ctx, true)))
                        .then(Commands.m_82127_("off").executes(ctx -> shell(ctx, false))))
                // Outline: current, A or B.
                .then(Commands.m_82127_("outline")
                        .then(Commands.m_82127_("current").executes(ctx -> outline(ctx, "current")))
                        .then(Commands.m_82127_("A").executes(ctx -> outline(ctx, "A")))
                        .then(Commands.m_82127_("B").executes(ctx -> outline(ctx, "B"))))
                // Light points: off / divine / mix / mix:N.
                .then(Commands.m_82127_("particles")
                        .then(Commands.m_82129_("setting", StringArgumentType.greedyString())
                                .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(
                                        List.of("off", "divine", "mix", "mix:70"), b))
                                .executes(FormLookCommand::particles)))
                .then(Commands.m_82129_("form", StringArgumentType.word())
                        .suggests((ctx, b) ->
                                SharedSuggestionProvider.m_82970_(FormLookProposals.all().keySet(), b))
                        // Rest of the line: current, proposal, proposal:<cut> or off.
                        .then(Commands.m_82129_("look", StringArgumentType.greedyString())
                                .suggests((ctx, b) -> SharedSuggestionProvider.m_82970_(
                                        looks(StringArgumentType.getString(ctx, "form")), b))
                                .executes(FormLookCommand::look)));
    }

    /** Suggestions for the look argument of this form. */
    private static List<String> looks(String form) {
        // The list must be mutable, because one proposal:<cut> entry per cut is appended to it.
        List<String> out = new ArrayList<>(List.of("current", "proposal", "off"));
        FormLookProposals.Proposal p = FormLookProposals.all().get(form);
        if (p != null) FormLookProposals.cutNames(p).forEach(cut -> out.add("proposal:" + cut));
        return out;
    }

    /** The dev gate plus the player on the sender; null after telling the source why. */
    static ServerPlayer gate(CommandSourceStack src) {
        // Both conditions must hold: development mode and permission level 4.
        if (!DevMode.on() || !src.m_6761_(4)) {
            src.m_81352_(Component.m_237113_("Only in development use, with operator level 4."));
            return null;
        }
        String world = src.m_81377_().m_129910_().m_5462_();
        // The prefix test ignores case, so "test", "Test" and "TESTING" all pass. A null world
        // name is refused.
        if (world == null || !world.toLowerCase(Locale.ROOT).startsWith("test")) {
            src.m_81352_(Component.m_237113_(
                    "Only in a world whose name begins with 'Test' - this one is '" + world + "'."));
            return null;
        }
        // Only a player source gets through, so every caller can act on the returned player.
        if (!(src.m_81373_() instanceof ServerPlayer player)) {
            src.m_81352_(Component.m_237113_("Only a player can compare a look, on himself."));
            return null;
        }
        return player;
    }

    private static int look(CommandContext<CommandSourceStack> ctx) {
        var src = ctx.getSource();
        var player = gate(src);
        if (player == null) return 0;
        String form = StringArgumentType.getString(ctx, "form");
        String look = StringArgumentType.getString(ctx, "look").trim();

        var proposal = FormLookProposals.all().get(form);
        if (proposal == null) {
            src.m_81352_(Component.m_237113_("No proposal for '" + form + "'."));
            return 0;
        }

        // The off path does not check the form config and does not run any trigger. It ends
        // whatever comparison the player had, whichever form that was.
        if (look.equals("off")) {
            ACTIVE.remove(player.m_20148_());
            // Ends only the comparison; the form itself stays on the player.
            return send(src, player, new FormLookNet.Look(FormLookNet.OFF, form, "", 0, 0),
                    "Comparison off; the form stays - '/dmztrigger @s "
                            + (ConfigManager.getStackFormGroup(proposal.group()) != null
                                    ? "stackform clear" : "form base") + "' goes back to base.");
        }
        // current keeps the look of today (no cut), proposal takes the first cut.
        String cut = null;
        // If the proposal has no variants, cut stays null here and the check below rejects the
        // look.
        if (look.equals("proposal"))
            cut = proposal.variants().isEmpty() ? null : proposal.variants().get(0).name();
        else if (look.startsWith("proposal:")) {
            var pv = proposal.variant(look.substring("proposal:".length()));
            cut = pv == null ? null : pv.name();
        } else if (!look.equals("current")) {
            src.m_81352_(Component.m_237113_("Say current, proposal, proposal:<cut> or off."));
            return 0;
        }
        // Only "current" may leave cut null. A bare "proposal" with no variants and an unknown
        // proposal:<cut> both end up here.
        if (cut == null && !look.equals("current")) {
            src.m_81352_(Component.m_237113_("No cut '" + look + "' - this form has "
                    + String.join(", ", FormLookProposals.cutNames(proposal)) + "."));
            return 0;
        }
        // DragonMineZ itself puts the form on; first make sure its config knows the form.
        boolean stack = ConfigManager.getStackFormGroup(proposal.group()) != null;
        // The config lookup for stack forms takes no race; a race form is looked up under the
        // proposal's race.
        boolean exists = stack
                ? ConfigManager.getStackForm(proposal.group(), proposal.form()) != null
                : ConfigManager.getForm(proposal.race(), proposal.group(), proposal.form()) != null;
        if (!exists) {
            src.m_81352_(Component.m_237113_("DragonMineZ has no form " + form
                    + " in this world's config."));
            return 0;
        }
        // The player is targeted by name rather than by UUID; targetCheck asserts that a UUID is
        // refused as a player target.
        String trigger = triggerCommand(player.m_36316_().getName(), stack,
                proposal.group(), proposal.form());
        // The old entry is dropped before the trigger, so any failure below leaves the player with
        // no comparison at all.
        ACTIVE.remove(player.m_20148_());
        // Run as the player himself, with permission level 4.
        int result = src.m_81377_().m_129892_().m_230957_(
                player.m_20203_().m_81325_(4), trigger);
        if (result <= 0) {
            src.m_81352_(Component.m_237113_("DragonMineZ did not put you into " + form
                    + " (its message says why)" + (stack ? "."
                    : " - a race form needs a " + proposal.race() + " character.")));
            return 0;
        }
        // Verify what DragonMineZ recorded; out of form means no comparison.
        if (!wears(player, stack, proposal.group(), proposal.form())) {
            src.m_81352_(Component.m_237113_("DragonMineZ answered, but " + form
                    + " is not active on you - no comparison started."));
            return 0;
        }
        ACTIVE.put(player.m_20148_(), form);

        // Without a cut, the literal "current" is sent as the cut name.
        if (cut == null)
            return send(src, player, new FormLookNet.Look(FormLookNet.OVERLAY, form, "current", 0, 0),
                    "In " + form + " as it looks today.");
        return send(src, player, new FormLookNet.Look(FormLookNet.OVERLAY, form, cut, 0, 0),
                "In " + form + ", cut " + cut + ".");
    }

    /** The light-point switch: {@code /formlook particles ...}. */
    private static int particles(CommandContext<CommandSourceStack> ctx) {
        var src = ctx.getSource();
        var player = gate(src);
        if (player == null) return 0;
        var setting = LookParticles.parse(StringArgumentType.getString(ctx, "setting"));
        if (setting == null) {
            src.m_81352_(Component.m_237113_("Say off, divine, mix or mix:<0-100>."));
            return 0;
        }
        // The client gets the mode's ordinal, so the order of the mode constants is part of the
        // message.
        return send(src, player, new FormLookNet.Look(FormLookNet.PARTICLES, "", "",
                        setting.mode().ordinal(), setting.stardust()),
                "Light points: " + setting.label()
                        + " - only while the comparison is on ultrainstinct.mastered and the aura shows.");
    }

    /** The old-shell (FormAuraShell) switch for the compared form: on / off. */
    private static int shell(CommandContext<CommandSourceStack> ctx, boolean on) {
        var player = gate(ctx.getSource());
        // On is sent as mode 1 and off as mode 0.
        return player == null ? 0 : send(ctx.getSource(), player,
                new FormLookNet.Look(FormLookNet.SHELL, "", "", on ? 1 : 0, 0),
                "Old shell (FormAuraShell) " + (on ? "on" : "off")
                        + " for the compared form - only while the comparison runs.");
    }

    /** The outline of the compared look: current, A or B. */
    private static int outline(CommandContext<CommandSourceStack> ctx, String which) {
        var player = gate(ctx.getSource());
        return player == null ? 0 : send(ctx.getSource(), player,
                new FormLookNet.Look(FormLookNet.OUTLINE, "", which, 0, 0),
                "Outline " + which
                        + (which.equals("current") ? " (the aura cut's own)" : " - affects 2D and 3D") + ".");
    }

    /** DragonMineZ's own command line for the named player, without a leading {@code /}. */
    static String triggerCommand(String player, boolean stack, String group, String form) {
        return "dmztrigger " + player + (stack ? " stackform " : " form ") + group + " " + form;
    }

    /** Whether the player's character really has this form active now. */
    static boolean wears(ServerPlayer player, boolean stack, String group, String form) {
        // A player without the stats capability never counts as wearing a form.
        var data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null) return false;
        var c = data.getCharacter();
        // Stack forms and race forms are tracked in separate fields, so the stack flag decides
        // which pair is compared.
        return stack ? group.equals(c.getActiveStackFormGroup()) && form.equals(c.getActiveStackForm())
                : group.equals(c.getActiveFormGroup()) && form.equals(c.getActiveForm());
    }

    /** True while a comparison runs and the player still wears its form; drops the entry otherwise. */
    static boolean comparing(ServerPlayer player) {
        String key = ACTIVE.get(player.m_20148_());
        var p = key == null ? null : FormLookProposals.all().get(key);
        if (p == null) return false;
        // Whether the form is a stack form is worked out again from the config on each call.
        if (!wears(player, ConfigManager.getStackFormGroup(p.group()) != null, p.group(), p.form())) {
            // The entry is dropped once the form is gone, so later calls stop at the lookup above.
            ACTIVE.remove(player.m_20148_());
            return false;
        }
        return true;
    }

    /** Self-check: the line with the player name and the Gegenprobe against UUIDs. Empty means ok. */
    static List<String> targetCheck() {
        List<String> wrong = new ArrayList<>();
        // For example, ("Tester", true, "ultrainstinct", "mastered") must give exactly the line
        // checked below.
        String line = triggerCommand("Tester", true, "ultrainstinct", "mastered");
        if (!line.equals("dmztrigger Tester stackform ultrainstinct mastered"))
            wrong.add("trigger line is '" + line + "'");
        try {
            EntityArgument.m_91466_().parse(new StringReader("Tester"));
        } catch (Exception e) {
            wrong.add("a player name is refused as player target: " + e.getMessage());
        }
        try {
            // This UUID-shaped string must fail to parse; if it parses, the check cannot tell the
            // name target from a UUID target.
            EntityArgument.m_91466_().parse(new StringReader(
                    "0b8a7e1c-2f3d-4a5b-9c6d-7e8f9a0b1c2d"));
            wrong.add("a UUID passes as player target - the old line would not have failed (Gegenprobe broken)");
        } catch (Exception expected) {
            // Expected: a UUID is refused as player target.
        }
        return wrong;
    }

    static int send(CommandSourceStack src, ServerPlayer player, FormLookNet.Look look,
                    String said) {
        // When the channel is not registered, nothing is sent and the command returns 0.
        if (!FormLookNet.send(player, look)) {
            src.m_81352_(Component.m_237113_("The comparison is not registered on this server's channel."));
            return 0;
        }
        src.m_288197_(() -> Component.m_237113_(said), false);
        return 1;
    }
}
