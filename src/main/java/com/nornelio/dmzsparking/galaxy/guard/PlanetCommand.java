/*
 * Builds the player-facing planet command tree and the chat cards it shows, handing every actual
 * action to PlanetGuard. The bare command shows a status card for the current planet, and liberate
 * shows a preview card whose confirm button runs liberate confirm. Retreat, tribute and the
 * operator subcommands act at once. Cards are filled through ChoiceCard.say and finished with ask,
 * and their buttons run commands prefixed with ROOT. PlanetGuard actions return null on success or
 * a refusal key that is turned into a translated message.
 */
package com.nornelio.dmzsparking.galaxy.guard;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.nornelio.dmzsparking.choice.ChoiceCard;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class PlanetCommand {

    /**
     * Prefix for every clickable command on the cards; it has to match where node() is registered,
     * or the buttons run nothing useful.
     */
    private static final String ROOT = "/dmzsparking planet";

    private PlanetCommand() {
    }

    /**
     * Each executes lambda resolves the executing player from the source; the operator branch is
     * only offered to sources that pass a permission check at level 2.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("planet")
                .executes(ctx -> status(ctx.getSource().m_81375_()))
                .then(Commands.m_82127_("liberate")
                        .executes(ctx -> preview(ctx.getSource().m_81375_()))
                        .then(Commands.m_82127_("confirm")
                                .executes(ctx -> answer(ctx.getSource(),
                                        PlanetGuard.liberate(ctx.getSource().m_81375_())))))
                .then(Commands.m_82127_("retreat")
                        .executes(ctx -> answer(ctx.getSource(),
                                PlanetGuard.retreat(ctx.getSource().m_81375_()))))
                .then(Commands.m_82127_("tribute")
                        .executes(ctx -> {
                            // The command itself always returns 1 here and leaves any feedback to
                            // PlanetGuard.collect.
                            PlanetGuard.collect(ctx.getSource().m_81375_(), true);
                            return 1;
                        }))
                .then(Commands.m_82127_("operator")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("attack").executes(ctx -> done(ctx.getSource(),
                                PlanetGuard.forceAttack(ctx.getSource().m_81375_()), "attack")))
                        .then(Commands.m_82127_("occupy").executes(ctx -> done(ctx.getSource(),
                                PlanetGuard.forceOccupy(ctx.getSource().m_81375_()), "occupy")))
                        .then(Commands.m_82127_("free").executes(ctx -> done(ctx.getSource(),
                                PlanetGuard.forceFree(ctx.getSource().m_81375_()), "free")))
                        .then(Commands.m_82127_("landing").executes(ctx -> done(ctx.getSource(),
                                PlanetGuard.forceLanding(ctx.getSource().m_81375_()), "landing"))));
    }

    /**
     * Null from PlanetGuard means the action went ahead, so it returns 1 with no message;
     * otherwise the string is appended to the refused key prefix, so a refusal x becomes
     * message.dmzsparking.planetguard.refused.x, sent as a failure with result 0.
     */
    private static int answer(CommandSourceStack source, String refused) {
        if (refused != null) {
            source.m_81352_(Component.m_237115_("message.dmzsparking.planetguard.refused." + refused));
            return 0;
        }
        return 1;
    }

    /**
     * Operator variant: reuses answer for refusals and, on success, sends a green confirmation
     * whose key ends in what.
     */
    private static int done(CommandSourceStack source, String refused, String what) {
        if (answer(source, refused) == 0) {
            return 0;
        }
        source.m_288197_(() -> Component
                        .m_237115_("message.dmzsparking.planetguard.operator." + what)
                        .m_130940_(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * A tier of zero or less marks a place with no guard, answered with a gray refusal and result
     * 0 before any card is built.
     */
    static int status(ServerPlayer player) throws CommandSyntaxException {
        String planet = PlanetGuard.planetOf(player.m_9236_());
        int tier = PlanetGuard.tierOf(planet);
        if (tier <= 0) {
            player.m_213846_(Component.m_237115_("message.dmzsparking.planetguard.refused.not_here")
                    .m_130940_(ChatFormatting.GRAY));
            return 0;
        }
        // Status sets both the status line, whose key is the enum name in lower case, and which
        // single button the card offers.
        GuardRules.Status status = PlanetGuard.status(player.m_20194_(), planet);

        ChoiceCard card = ChoiceCard.of(player, "planetguard");
        card.say(Component.m_237110_("message.dmzsparking.planetguard.card.title",
                        PlanetGuard.name(planet), tier)
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        card.say(Component.m_237110_("message.dmzsparking.planetguard.card.status",
                        Component.m_237115_("state.dmzsparking.planetguard."
                                + status.name().toLowerCase(Locale.ROOT)))
                .m_130940_(ChatFormatting.GRAY));
        // The protector line only appears when the planet has an Entry, and tells the viewer
        // whether they are among its protectors.
        GuardState.Entry e = GuardState.of(player.m_20194_()).get(planet);
        if (e != null) {
            card.say(Component.m_237115_(e.protectors().contains(player.m_20148_())
                            ? "message.dmzsparking.planetguard.card.yours"
                            : "message.dmzsparking.planetguard.card.others")
                    .m_130940_(ChatFormatting.GRAY));
        }
        Long landing = GuardState.of(player.m_20194_()).landings().get(planet);
        if (landing != null) {
            // Remaining time is the deadline minus the current game time, clamped at zero and
            // divided by 20 ticks per second; for example 3,650 ticks left give 182 s, shown as 3
            // minutes and 02 seconds.
            long left = Math.max(0L, landing - player.m_20194_().m_129783_().m_46467_()) / 20L;
            card.say(Component.m_237110_("message.dmzsparking.planetguard.card.landing",
                            left / 60, String.format(Locale.ROOT, "%02d", left % 60))
                    .m_130940_(ChatFormatting.RED));
        }
        // Only one button is offered and the first match wins: liberate when OCCUPIED, repel
        // (running the same liberate command) when SUBJUGATING, retreat while the player has a
        // run, else tribute for a protector.
        if (status == GuardRules.Status.OCCUPIED) {
            card.say(button("button.dmzsparking.planetguard.liberate",
                    ROOT + " liberate", ChatFormatting.GREEN,
                    "hover.dmzsparking.planetguard.liberate"));
        } else if (status == GuardRules.Status.SUBJUGATING) {
            card.say(button("button.dmzsparking.planetguard.repel",
                    ROOT + " liberate", ChatFormatting.GREEN,
                    "hover.dmzsparking.planetguard.liberate"));
        } else if (PlanetGuard.runOf(player.m_20148_()) != null) {
            card.say(button("button.dmzsparking.planetguard.retreat",
                    ROOT + " retreat", ChatFormatting.RED,
                    "hover.dmzsparking.planetguard.retreat"));
        } else if (e != null && e.protectors().contains(player.m_20148_())) {
            card.say(button("button.dmzsparking.planetguard.tribute",
                    ROOT + " tribute", ChatFormatting.GOLD,
                    "hover.dmzsparking.planetguard.tribute"));
        }
        card.ask();
        return 1;
    }

    /**
     * The refusal is checked before anything else is computed, so a refused player gets only the
     * red message and no card.
     */
    static int preview(ServerPlayer player) {
        String refused = PlanetGuard.liberateRefusal(player);
        if (refused != null) {
            player.m_213846_(Component.m_237115_("message.dmzsparking.planetguard.refused." + refused)
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        String planet = PlanetGuard.planetOf(player.m_9236_());
        int tier = PlanetGuard.tierOf(planet);
        // Wave size in the fight line is computed from the size of the company PlanetGuard returns
        // for this player.
        int players = PlanetGuard.company(player).size();
        double[] strength = PlanetGuard.strength(tier);

        ChoiceCard card = ChoiceCard.of(player, "planetguard");
        card.esc(ROOT);
        // When the planet is SUBJUGATING the card is worded as repelling, and its tribute terms
        // are replaced by a repel note.
        boolean repel = PlanetGuard.status(player.m_20194_(), planet) == GuardRules.Status.SUBJUGATING;
        card.say(Component.m_237110_(repel
                        ? "message.dmzsparking.planetguard.preview.title_repel"
                        : "message.dmzsparking.planetguard.preview.title",
                PlanetGuard.name(planet))
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        card.say(Component.m_237110_("message.dmzsparking.planetguard.preview.fight",
                        tier, PlanetGuard.waves(tier),
                        PlanetGuard.waveSize(tier, players), players)
                .m_130940_(ChatFormatting.GRAY));
        // strength holds three figures for the tier, each rounded for display; when strengthKnown
        // is false a fixed unknown line is shown instead.
        card.say((PlanetGuard.strengthKnown()
                        ? Component.m_237110_("message.dmzsparking.planetguard.preview.strength",
                        Math.round(strength[0]), Math.round(strength[1]), Math.round(strength[2]))
                        : Component.m_237115_("message.dmzsparking.planetguard.preview.strength_unknown"))
                .m_130940_(ChatFormatting.GRAY));
        // A day length of zero or less means no daily tribute, so the tribute terms are swapped
        // for the no-tribute line.
        long day = GuardConfig.read(GuardConfig.DAY_TICKS);
        if (repel) {
            card.say(Component.m_237115_("message.dmzsparking.planetguard.preview.repel")
                    .m_130940_(ChatFormatting.GRAY));
        } else {
            card.say((day > 0
                            ? Component.m_237110_("message.dmzsparking.planetguard.preview.tribute",
                                    tributeLine(tier),
                                    GuardConfig.read(GuardConfig.MAX_DAYS),
                                    GuardConfig.read(GuardConfig.ATTACK_CHANCE))
                            : Component.m_237115_("message.dmzsparking.planetguard.preview.no_tribute"))
                    .m_130940_(ChatFormatting.GRAY));
        }
        card.say(Component.m_237115_("message.dmzsparking.planetguard.preview.terms")
                .m_130940_(ChatFormatting.GRAY));
        // Confirm runs liberate confirm, the step that actually calls PlanetGuard.liberate; back
        // runs ROOT to return to the status card.
        card.say(button(repel
                        ? "button.dmzsparking.planetguard.confirm_repel"
                        : "button.dmzsparking.planetguard.confirm",
                        ROOT + " liberate confirm",
                ChatFormatting.GREEN, "hover.dmzsparking.planetguard.confirm")
                .m_130946_(" ")
                .m_7220_(button("button.dmzsparking.planetguard.back",
                        ROOT, ChatFormatting.GRAY,
                        "hover.dmzsparking.planetguard.back")));
        card.ask();
        return 1;
    }

    /**
     * Joins each stack as its count, "x " and its display name, separated by commas, so stacks of
     * 3 and 1 give "3x A, 1x B"; with no stacks the translated nothing line is returned instead of
     * empty text.
     */
    static Component tributeLine(int tier) {
        MutableComponent out = Component.m_237119_();
        boolean any = false;
        for (ItemStack stack : PlanetGuard.tribute(tier)) {
            if (any) {
                out.m_130946_(", ");
            }
            out.m_130946_(stack.m_41613_() + "x ").m_7220_(stack.m_41786_());
            any = true;
        }
        return any ? out : Component.m_237115_("message.dmzsparking.planetguard.preview.nothing");
    }

    /**
     * Bracketed, coloured label that runs command when clicked and shows the translated hoverKey
     * text on hover.
     */
    private static MutableComponent button(String key, String command,
                                           ChatFormatting colour, String hoverKey) {
        return Component.m_237113_("[")
                .m_7220_(Component.m_237115_(key))
                .m_130946_("]")
                .m_130948_(Style.f_131099_
                        .m_131140_(colour)
                        .m_131142_(new ClickEvent(
                                ClickEvent.Action.RUN_COMMAND, command))
                        .m_131144_(new HoverEvent(
                                HoverEvent.Action.f_130831_,
                                Component.m_237115_(hoverKey))));
    }
}
