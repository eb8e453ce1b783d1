/*
 * Builds two command trees, one for the running invasion event and one for planet fate. Most
 * actions with lasting effect are split into a preview node that prints a choice card and a nested
 * confirm node that carries the action out. Each card ends in clickable buttons that run the exact
 * confirm or back command, so a player moves through the flow by clicking instead of typing.
 * Results go through answer or fateAnswer, which turn a returned refusal key into a red failure
 * worth 0 and a null into an optional green success worth 1. The wish node grants a credit and
 * then opens restoreChoice for that player.
 */
package com.nornelio.dmzsparking.galaxy;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.choice.ChoiceCard;
import com.nornelio.dmzsparking.dev.DevMode;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The invasion and planet-fate command trees. Each step a player answers is offered as a button
 * that runs the matching subcommand.
 */
public final class InvasionCommand {

	/**
	 * Only static builders and handlers live here, so the class is never instantiated.
	 */
	private InvasionCommand() {
	}

	/**
	 * Returns the event tree without registering it. Buttons in this class run it as "/dmzsparking
	 * event", so it is expected to sit under that root. Decline and leave print a done message.
	 * Travel and return pass a null done key, so they reply only when refused. The testroll value
	 * must lie between 0 and 99 inclusive and is passed on with the server and the source's
	 * player, which may be null.
	 */
	public static LiteralArgumentBuilder<CommandSourceStack> event() {
		return Commands.m_82127_("event")
				// /event - the card
				.executes(c -> status(c.getSource()))
				// /event help - the full card while an invasion is running
				.then(Commands.m_82127_("help").executes(c -> help(c.getSource())))
				// /event pledge - a pledge card, then the confirm button
				.then(Commands.m_82127_("pledge")
						.executes(c -> pledgePreview(c.getSource()))
						.then(Commands.m_82127_("confirm").executes(c -> pledge(c.getSource()))))
				// /event decline
				.then(Commands.m_82127_("decline")
						.executes(c -> answer(c.getSource(),
								FriezaInvasion.decline(c.getSource().m_81375_()), "declined")))
				// /event travel
				.then(Commands.m_82127_("travel")
						.executes(c -> answer(c.getSource(), FriezaInvasion.travel(c.getSource().m_81375_()), null)))
				// /event return
				.then(Commands.m_82127_("return")
						.executes(c -> answer(c.getSource(), FriezaInvasion.goBack(c.getSource().m_81375_()), null)))
				// /event leave
				.then(Commands.m_82127_("leave")
						.executes(c -> answer(c.getSource(),
								FriezaInvasion.withdraw(c.getSource().m_81375_()), "left")))
				// /event start - operators only, always behind a confirmation card.
				.then(Commands.m_82127_("start")
						.requires(InvasionCommand::operator)
						.executes(c -> startPreview(c.getSource()))
						.then(Commands.m_82127_("confirm").executes(c -> start(c.getSource()))))
				// /event testroll N - operators in dev mode only
				.then(Commands.m_82127_("testroll")
						.requires(s -> DevMode.on() && operator(s))
						.then(Commands.m_82129_("value", IntegerArgumentType.integer(0, 99))
								.executes(c -> answer(c.getSource(),
										FriezaInvasion.fixRoll(c.getSource().m_81377_(), c.getSource().m_230896_(),
												IntegerArgumentType.getInteger(c, "value")), "test_roll"))));
	}

	/**
	 * Returns the planetfate tree. Player restore and destroy, and operator destroy and restore,
	 * each have a preview node with a confirm child, while both cancel nodes act at once. Planet
	 * arguments are single words suggested from ids(), but any word is accepted, and an unknown id
	 * is handled further down. The wish node needs level 4, which is stricter than the level 2
	 * operator gate.
	 */
	public static LiteralArgumentBuilder<CommandSourceStack> planetFate() {
		return Commands.m_82127_("planetfate")
				.executes(c -> fateStatus(c.getSource()))
				// /planetfate restore - the planets a wish can restore
				.then(Commands.m_82127_("restore")
						.executes(c -> restoreChoice(c.getSource()))
						// /planetfate restore <planet> - a preview card first, confirm spends the wish
						.then(Commands.m_82129_("planet", StringArgumentType.word())
								.suggests((c, b) -> SharedSuggestionProvider.m_82970_(ids(), b))
								.executes(c -> restorePreview(c.getSource(), StringArgumentType.getString(c, "planet"), false))
								.then(Commands.m_82127_("confirm")
										.executes(c -> restoreByWish(c.getSource(), StringArgumentType.getString(c, "planet"))))))
				// /planetfate destroy - the planet you are standing on
				.then(Commands.m_82127_("destroy")
						.executes(c -> destroyPreview(c.getSource()))
						.then(Commands.m_82127_("confirm").executes(c -> destroyByPower(c.getSource()))))
				// /planetfate cancel - for your own countdown only
				.then(Commands.m_82127_("cancel").executes(c -> cancelOwn(c.getSource())))
				// Operator - destroy, restore or cancel any planet, each behind a confirmation card.
				.then(Commands.m_82127_("operator")
						.requires(InvasionCommand::operator)
						.then(Commands.m_82127_("destroy")
								.then(Commands.m_82129_("planet", StringArgumentType.word())
										.suggests((c, b) -> SharedSuggestionProvider.m_82970_(ids(), b))
										.executes(c -> operatorPreview(c.getSource(), StringArgumentType.getString(c, "planet"), true))
										.then(Commands.m_82127_("confirm")
												.executes(c -> operatorDestroy(c.getSource(), StringArgumentType.getString(c, "planet"))))))
						.then(Commands.m_82127_("restore")
								.then(Commands.m_82129_("planet", StringArgumentType.word())
										.suggests((c, b) -> SharedSuggestionProvider.m_82970_(ids(), b))
										.executes(c -> operatorPreview(c.getSource(), StringArgumentType.getString(c, "planet"), false))
										.then(Commands.m_82127_("confirm")
												.executes(c -> operatorRestore(c.getSource(), StringArgumentType.getString(c, "planet"))))))
						.then(Commands.m_82127_("cancel")
								.then(Commands.m_82129_("planet", StringArgumentType.word())
										.suggests((c, b) -> SharedSuggestionProvider.m_82970_(ids(), b))
										.executes(c -> operatorCancel(c.getSource(), StringArgumentType.getString(c, "planet"))))))
				// Wishes - permission level 4: store a "restore a planet" wish for a player.
				.then(Commands.m_82127_("wish")
						.requires(s -> s.m_6761_(4))
						.then(Commands.m_82129_("player", EntityArgument.m_91466_())
								.executes(c -> wish(c.getSource(),
										EntityArgument.m_91474_(c, "player")))));
	}

	/**
	 * Planet ids come in the order Planets.all() yields them and are rebuilt on every suggestion
	 * request.
	 */
	private static List<String> ids() {
		return Planets.all().stream().map(Planets.Planet::id).toList();
	}

	/**
	 * Level 2 gate shared by /event start, /event testroll and the operator branch of planetfate.
	 */
	private static boolean operator(CommandSourceStack source) {
		return source.m_6761_(2);
	}

	/**
	 * Also works for non-player sources, since the player passed along may be null. It always
	 * reports success.
	 */
	private static int status(CommandSourceStack source) {
		FriezaInvasion.status(source.m_230896_(), source);
		return 1;
	}

	/**
	 * Needs a player source. When no event is open it refuses with not_running instead of printing
	 * a card.
	 */
	private static int help(CommandSourceStack source) throws CommandSyntaxException {
		var player = source.m_81375_();
		CompoundTag event = FriezaInvasion.open(source.m_81377_());
		if (event == null) {
			return answer(source, "not_running", null);
		}
		FriezaInvasion.card(player, event, true);
		return 1;
	}

	/**
	 * Both refusals are checked before the confirm card is shown, so the confirm button appears
	 * only when a pledge could go ahead. The pledge itself still runs its own refusal check on
	 * confirm.
	 */
	private static int pledgePreview(CommandSourceStack source) throws CommandSyntaxException {
		var player = source.m_81375_();
		CompoundTag event = FriezaInvasion.open(source.m_81377_());
		if (event == null) {
			return answer(source, "not_running", null);
		}
		if (InvasionRules.pledged(event, player.m_20148_())) {
			return answer(source, "already_pledged", null);
		}
		FriezaInvasion.confirmCard(player);
		return 1;
	}

	private static int pledge(CommandSourceStack source) throws CommandSyntaxException {
		var player = source.m_81375_();
		// A non-null result is a refusal key, for example "already_pledged" becomes
		// message.dmzsparking.invasion.refused.already_pledged.
		String refused = FriezaInvasion.pledge(player);
		if (refused != null) {
			return answer(source, refused, null);
		}
		source.m_288197_(() -> Component
				.m_237115_("message.dmzsparking.invasion.done.pledged")
				.m_130940_(ChatFormatting.GREEN), false);
		// The event is reopened after the pledge so that the card reflects the new pledge.
		FriezaInvasion.card(player, FriezaInvasion.open(source.m_81377_()), true);
		return 1;
	}

	private static int startPreview(CommandSourceStack source) {
		MinecraftServer server = source.m_81377_();
		// The start refusal is checked first, so no confirm card is offered when starting would be
		// refused anyway.
		String refused = FriezaInvasion.startRefusal(server);
		if (refused != null) {
			return answer(source, refused, null);
		}
		// The run number shown is completed runs plus one. With 2 runs recorded, the card reads
		// run 3 of the configured MAX_RUNS.
		InvasionRules.Settings settings = WorldEventConfig.settings();
		var card = ChoiceCard.of(source, "invasion start");
		card.say(Component.m_237110_(
						"message.dmzsparking.invasion.start.preview",
						WorldEventConfig.read(WorldEventConfig.WARNING_MINUTES),
						WorldEventConfig.read(WorldEventConfig.BATTLE_MINUTES),
						settings.base(), settings.cap(),
						FriezaInvasion.runs(GalaxyState.of(server).data()) + 1,
						WorldEventConfig.read(WorldEventConfig.MAX_RUNS))
				.m_130940_(ChatFormatting.GOLD));
		// The red confirm button and the gray back button are joined by a single space on one
		// line.
		card.say(button("button.dmzsparking.invasion.start", "/dmzsparking event start confirm",
				ChatFormatting.RED)
				.m_130946_(" ").m_7220_(button("button.dmzsparking.invasion.return_card",
						"/dmzsparking event", ChatFormatting.GRAY)));
		// Every card in this class is built with say calls and finished with one ask call.
		card.ask();
		return 1;
	}

	private static int start(CommandSourceStack source) {
		// The start is recorded as coming from "operator". A null result means it started, and
		// answer then prints done.started.
		String refused = FriezaInvasion.start(source.m_81377_(), source.m_230896_(), "operator");
		return answer(source, refused, "started");
	}

	/** One reply, one colour - red when it was refused, green when it went ahead. */
	private static int answer(CommandSourceStack source, String refused, String done) {
		// The message key is formed by appending the refusal key. Returning 0 makes the command
		// count as failed.
		if (refused != null) {
			source.m_81352_(Component.m_237115_(
					"message.dmzsparking.invasion.refused." + refused));
			return 0;
		}
		// With a null done key the success stays silent but still returns 1. This reply passes
		// false where fateAnswer passes true.
		if (done != null) {
			source.m_288197_(() -> Component.m_237115_(
					"message.dmzsparking.invasion.done." + done)
					.m_130940_(ChatFormatting.GREEN), false);
		}
		return 1;
	}

	// ---- planet fate ----

	private static int fateStatus(CommandSourceStack source) {
		MinecraftServer server = source.m_81377_();
		// Each planet's state enum name is lowercased to pick its label, so DESTROYED selects
		// state.dmzsparking.planet.destroyed. Locale.ROOT keeps that lowercase independent of the
		// server's locale.
		for (Planets.Planet planet : Planets.all()) {
			GalaxyState.PlanetState state = PlanetFate.state(server, planet);
			source.m_288197_(() -> Component.m_237110_(
					"message.dmzsparking.fate.status.planet", PlanetFate.name(planet),
					Component.m_237115_(
							"state.dmzsparking.planet." + state.name().toLowerCase(Locale.ROOT))), false);
		}
		// Each active destruction countdown is printed as its own red line.
		for (String countdown : PlanetFate.countdowns(server)) {
			source.m_288197_(() -> Component.m_237110_(
					"message.dmzsparking.fate.status.countdown", countdown)
					.m_130940_(ChatFormatting.RED), false);
		}
		Exile.CampState camp = Exile.campState(server);
		// The camp line appears only when a camp is needed, and the camp state picks the message
		// key. A null camp position prints as 0, 0.
		if (camp != Exile.CampState.NOT_NEEDED) {
			BlockPos at = Exile.camp(server);
			source.m_288197_(() -> Component.m_237110_(
					"message.dmzsparking.fate.status.camp." + camp.name().toLowerCase(Locale.ROOT),
					at == null ? 0 : at.m_123341_(), at == null ? 0 : at.m_123343_())
					.m_130940_(ChatFormatting.GRAY), false);
		}
		var player = source.m_230896_();
		// Only player sources holding at least one credit get the button. Console sources skip
		// this step.
		if (player != null && PlanetFate.credits(server, player.m_20148_()) > 0) {
			// A player holding a wish gets a button to choose the planet.
			ChoiceCard.of(source, "fate")
					.say(Component.m_237110_(
									"message.dmzsparking.fate.status.credits", PlanetFate.credits(server, player.m_20148_()))
							.m_130946_(" ")
							.m_7220_(button("button.dmzsparking.fate.choose",
									"/dmzsparking planetfate restore", ChatFormatting.GOLD)))
					.ask();
		}
		return 1;
	}

	private static int restoreChoice(CommandSourceStack source) throws CommandSyntaxException {
		var player = source.m_81375_();
		MinecraftServer server = source.m_81377_();
		// A wish credit is required before any restore options are listed.
		if (PlanetFate.credits(server, player.m_20148_()) <= 0) {
			return fateAnswer(source, "no_wish", null);
		}
		java.util.List<Planets.Planet> planets = PlanetFate.restorable(server);
		// Namek is also offered when a group has gathered for it, even if it is not destroyed.
		boolean gathered = !NamekFate.group(player).isEmpty();
		// Refuses only when no planet is restorable and no group has gathered. Either one alone is
		// enough to show the card.
		if (planets.isEmpty() && !gathered) {
			return fateAnswer(source, "nothing_destroyed", null);
		}
		ChoiceCard card = ChoiceCard.of(source, "fate");
		card.say(Component.m_237115_("message.dmzsparking.fate.choose")
				.m_130940_(ChatFormatting.GOLD));
		for (Planets.Planet planet : planets) {
			card.say(Component.m_237113_(" ").m_7220_(button(
					"planet.dmzsparking." + planet.id(), "/dmzsparking planetfate restore " + planet.id(),
					ChatFormatting.AQUA)));
		}
		// Namek is added from the gathered group only when it is not already in the restorable
		// list, which avoids a second Namek button.
		if (gathered && !planets.contains(Planets.NAMEK)) {
			card.say(Component.m_237113_(" ").m_7220_(button(
					"button.dmzsparking.namek.choose", "/dmzsparking planetfate restore namek",
					ChatFormatting.AQUA)));
		}
		card.ask();
		return 1;
	}

	/**
	 * The operator flag switches the confirm and back commands and skips the Namek redirect. For
	 * "namek" with Namek still standing, a player is sent to namekPreview, while an operator is
	 * refused with not_destroyed.
	 */
	private static int restorePreview(CommandSourceStack source, String id, boolean operator) {
		Planets.Planet planet = Planets.byId(id);
		if (planet == null) {
			return fateAnswer(source, "unknown_planet", null);
		}
		// A Namek that still stands goes to the Namekian preview instead.
		if (planet == Planets.NAMEK && !operator && PlanetFate.state(source.m_81377_(), planet) != GalaxyState.PlanetState.DESTROYED) {
			return namekPreview(source);
		}
		// Only destroyed planets can be restored.
		if (PlanetFate.state(source.m_81377_(), planet) != GalaxyState.PlanetState.DESTROYED) {
			return fateAnswer(source, "not_destroyed", null);
		}
		// The number of exiles recorded for this planet id is shown in the preview.
		int exiles = PlanetFate.exiled(GalaxyState.of(source.m_81377_()).data(), planet.id()).size();
		ChoiceCard card = ChoiceCard.of(source, "fate");
		card.say(Component.m_237110_(
						"message.dmzsparking.fate.restore.preview", PlanetFate.name(planet), exiles)
				.m_130940_(ChatFormatting.GOLD));
		// For example, id "namek" from an operator gives "/dmzsparking planetfate operator restore
		// namek confirm".
		String confirm = (operator
				? "/dmzsparking planetfate operator restore " : "/dmzsparking planetfate restore ")
				+ id + " confirm";
		// An operator goes back to the status page, and a player goes back to the list of planets
		// to restore.
		String back = operator ? "/dmzsparking planetfate" : "/dmzsparking planetfate restore";
		card.say(button("button.dmzsparking.fate.confirm", confirm, ChatFormatting.GREEN)
				.m_130946_(" ")
				.m_7220_(button("button.dmzsparking.invasion.return_card", back, ChatFormatting.GRAY)));
		card.ask();
		return 1;
	}

	private static int restoreByWish(CommandSourceStack source, String id) throws CommandSyntaxException {
		var player = source.m_81375_();
		Planets.Planet planet = Planets.byId(id);
		// This repeats the Namek test in restorePreview, so confirm takes the same branch the
		// preview showed. An unknown id reaches PlanetFate.restoreByWish as a null planet.
		if (planet == Planets.NAMEK && PlanetFate.state(source.m_81377_(), planet) != GalaxyState.PlanetState.DESTROYED) {
			return fateAnswer(source, NamekFate.restoreByWish(player), "namek_restored");
		}
		return fateAnswer(source, PlanetFate.restoreByWish(player, planet), "restored");
	}

	/** Preview of a Namekian wish for the group gathered around the player. */
	private static int namekPreview(CommandSourceStack source) {
		// The player is checked for null because restorePreview can reach this method from a
		// non-player source.
		var player = source.m_230896_();
		if (player == null || PlanetFate.credits(source.m_81377_(), player.m_20148_()) <= 0) {
			return fateAnswer(source, "no_wish", null);
		}
		java.util.List<ServerPlayer> group = NamekFate.group(player);
		// An empty group means there is no one to make the Namekian wish for.
		if (group.isEmpty()) {
			return fateAnswer(source, "namek_nothing", null);
		}
		ChoiceCard card = ChoiceCard.of(source, "fate");
		card.say(Component.m_237110_(
						"message.dmzsparking.namek.restore.preview", NamekFate.names(group))
				.m_130940_(ChatFormatting.GOLD));
		card.say(button("button.dmzsparking.fate.confirm",
				"/dmzsparking planetfate restore namek confirm", ChatFormatting.GREEN)
				.m_130946_(" ")
				.m_7220_(button("button.dmzsparking.invasion.return_card",
						"/dmzsparking planetfate restore", ChatFormatting.GRAY)));
		card.ask();
		return 1;
	}

	private static int destroyPreview(CommandSourceStack source) throws CommandSyntaxException {
		var player = source.m_81375_();
		MinecraftServer server = source.m_81377_();
		// The planet is looked up from the id of the dimension the player stands in, so the player
		// picks no target.
		Planets.Planet planet = PlanetFate.planetOf(player.m_9236_().m_46472_().m_135782_());
		// The refusal is decided from the planet, its state (null when the planet is unknown), the
		// acting kind, the DESTRUCTION config value, whether the player has the power, and whether
		// a planet was found.
		String refused = PlanetFate.refusal(planet,
				planet == null ? null : PlanetFate.state(server, planet),
				GalaxyState.Actor.PLAYER_POWER, WorldEventConfig.read(WorldEventConfig.DESTRUCTION),
				PlanetFate.hasPower(player), planet != null);
		if (refused != null) {
			return fateAnswer(source, refused, null);
		}
		ChoiceCard card = ChoiceCard.of(source, "fate");
		card.say(Component.m_237110_(
						"message.dmzsparking.fate.destroy.preview", PlanetFate.name(planet),
						WorldEventConfig.read(WorldEventConfig.DESTRUCTION_COUNTDOWN))
				.m_130940_(ChatFormatting.RED));
		card.say(button("button.dmzsparking.fate.destroy", "/dmzsparking planetfate destroy confirm",
				ChatFormatting.DARK_RED)
				.m_130946_(" ")
				.m_7220_(button("button.dmzsparking.invasion.return_card", "/dmzsparking planetfate",
						ChatFormatting.GRAY)));
		card.ask();
		return 1;
	}

	private static int destroyByPower(CommandSourceStack source) throws CommandSyntaxException {
		var player = source.m_81375_();
		// The chronicle entry records the dimension id and is written only when the request went
		// ahead.
		String refused = PlanetFate.request(player);
		if (refused == null) {
			GalaxyEvents.chronicle(source.m_81377_(), player,
					"began to destroy " + player.m_9236_().m_46472_().m_135782_());
		}
		return fateAnswer(source, refused, "countdown");
	}

	private static int cancelOwn(CommandSourceStack source) throws CommandSyntaxException {
		var player = source.m_81375_();
		// Planets are tried in order, and only the first countdown that cancels for this player's
		// id is stopped. The false argument differs from operatorCancel, which passes true and no
		// player.
		for (Planets.Planet planet : Planets.all()) {
			if (PlanetFate.cancel(source.m_81377_(), planet, player.m_20148_(), false)) {
				return fateAnswer(source, null, "cancelled");
			}
		}
		return fateAnswer(source, "no_countdown", null);
	}

	private static int operatorPreview(CommandSourceStack source, String id, boolean destroy) {
		// A restore preview is delegated to restorePreview with the operator flag set.
		if (!destroy) {
			return restorePreview(source, id, true);
		}
		Planets.Planet planet = Planets.byId(id);
		MinecraftServer server = source.m_81377_();
		// True is passed for the three conditions the player path checks, so only an unknown
		// planet or its state can refuse an operator.
		String refused = PlanetFate.refusal(planet,
				planet == null ? null : PlanetFate.state(server, planet),
				GalaxyState.Actor.OPERATOR, true, true, true);
		if (refused != null) {
			return fateAnswer(source, refused, null);
		}
		ChoiceCard card = ChoiceCard.of(source, "fate");
		card.say(Component.m_237110_(
						"message.dmzsparking.fate.destroy.preview", PlanetFate.name(planet),
						WorldEventConfig.read(WorldEventConfig.DESTRUCTION_COUNTDOWN))
				.m_130940_(ChatFormatting.RED));
		card.say(button("button.dmzsparking.fate.destroy",
				"/dmzsparking planetfate operator destroy " + id + " confirm",
				ChatFormatting.DARK_RED)
				.m_130946_(" ")
				.m_7220_(button("button.dmzsparking.invasion.return_card", "/dmzsparking planetfate",
						ChatFormatting.GRAY)));
		card.ask();
		return 1;
	}

	private static int operatorDestroy(CommandSourceStack source, String id) {
		// The operator's id is recorded when the source is a player and is null otherwise. An
		// unknown planet id is passed on as null.
		var by = source.m_230896_();
		return fateAnswer(source, PlanetFate.requestByOperator(source.m_81377_(), Planets.byId(id),
				by == null ? null : by.m_20148_()), "countdown");
	}

	private static int operatorRestore(CommandSourceStack source, String id) {
		var by = source.m_230896_();
		// The acting list holds the operator's id, or is empty for a non-player source. The
		// restore is tagged "operator".
		return fateAnswer(source, PlanetFate.restore(source.m_81377_(), Planets.byId(id),
				GalaxyState.Actor.OPERATOR, by == null ? java.util.List.of() : List.of(by.m_20148_()), "operator"), "restored");
	}

	private static int operatorCancel(CommandSourceStack source, String id) {
		Planets.Planet planet = Planets.byId(id);
		if (planet == null) {
			return fateAnswer(source, "unknown_planet", null);
		}
		// A false result from cancel means no countdown ran and becomes the no_countdown refusal.
		return fateAnswer(source, PlanetFate.cancel(source.m_81377_(), planet, null, true)
				? null : "no_countdown", "cancelled");
	}

	/**
	 * Grants a "restore a planet" wish, kept as a credit until the player chooses the planet.
	 */
	private static int wish(CommandSourceStack source, ServerPlayer player) {
		// The credit is stored before the choice card opens, so restoreChoice finds it and does
		// not refuse with no_wish.
		PlanetFate.credit(player);
		DMZSparking.LOGGER.info("[Wishes] {} was granted 'restore a planet' - kept as a credit until the planet is chosen.",
				player.m_36316_().getName());
		player.m_213846_(Component.m_237115_("message.dmzsparking.fate.wish_granted")
				.m_130940_(ChatFormatting.GOLD));
		// The player is shown the choice right away.
		try {
			// The choice card opens through the player's own command source, so it reaches the
			// player rather than whoever granted the wish.
			restoreChoice(player.m_20203_());
		} catch (CommandSyntaxException e) {
			// the credit is kept either way
		}
		// The exception is dropped and the grant still reports success, because the credit is
		// already stored.
		return 1;
	}

	/**
	 * Works like answer but with fate message keys. It passes true instead of false for the
	 * success reply.
	 */
	private static int fateAnswer(CommandSourceStack source, String refused, String done) {
		if (refused != null) {
			source.m_81352_(Component.m_237115_(
					"message.dmzsparking.fate.refused." + refused));
			return 0;
		}
		if (done != null) {
			source.m_288197_(() -> Component.m_237115_(
					"message.dmzsparking.fate.done." + done)
					.m_130940_(ChatFormatting.GREEN), true);
		}
		return 1;
	}

	private static MutableComponent button(String key, String command,
			ChatFormatting colour) {
		// Builds a label such as "[" + translated key + "]" in the given colour. Clicking it runs
		// the command, and hovering shows the raw command text.
		return Component.m_237113_("[").m_7220_(Component.m_237115_(key)).m_130946_("]")
				.m_130948_(Style.f_131099_.m_131140_(colour)
						.m_131142_(new ClickEvent(
								ClickEvent.Action.RUN_COMMAND, command))
						.m_131144_(new HoverEvent(
								HoverEvent.Action.f_130831_,
								Component.m_237113_(command))));
	}
}
