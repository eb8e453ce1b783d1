/*
 * Builds the operator command tree under space, allowed at permission level 2, whose handlers call
 * into SpaceBreath and SpaceEncounters and report back through translation keys. The breath branch
 * sets or reads a player's floating wish, while the encounter branch asks SpaceEncounters.startFor
 * for a wreck, where null means one was spawned and any other string names the refusal.
 */
package com.nornelio.dmzsparking.space.free;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Operator commands (level 2) for free space:
 * {@code /space breath grant|revoke|status <player>} and
 * {@code /space encounter <player>}.
 */
public final class SpaceFreeCommands
{
	private SpaceFreeCommands() { }

	public static LiteralArgumentBuilder<CommandSourceStack> node()
	{
		// Each player argument resolves to exactly one player before its handler runs.
		return Commands.m_82127_("space")
				.requires(s -> s.m_6761_(2))
				.then(Commands.m_82127_("breath")
						.then(Commands.m_82127_("grant").then(Commands.m_82129_("player", EntityArgument.m_91466_())
								.executes(c -> breath(c.getSource(), EntityArgument.m_91474_(c, "player"), true))))
						.then(Commands.m_82127_("revoke").then(Commands.m_82129_("player", EntityArgument.m_91466_())
								.executes(c -> breath(c.getSource(), EntityArgument.m_91474_(c, "player"), false))))
						.then(Commands.m_82127_("status").then(Commands.m_82129_("player", EntityArgument.m_91466_())
								.executes(c -> status(c.getSource(), EntityArgument.m_91474_(c, "player"))))))
				.then(Commands.m_82127_("encounter")
						.then(Commands.m_82129_("player", EntityArgument.m_91466_())
								.executes(c -> encounter(c.getSource(),
										EntityArgument.m_91474_(c, "player")))));
	}

	private static int breath(CommandSourceStack source, ServerPlayer player, boolean granted)
	{
		SpaceBreath.wish(player, granted);
		// The true flag also passes the confirmation on to other operators and the log.
		source.m_288197_(() -> Component.m_237110_(granted
						? "command.dmzsparking.space.breath.granted" : "command.dmzsparking.space.breath.revoked",
				player.m_5446_()), true);
		return 1;
	}

	private static int status(CommandSourceStack source, ServerPlayer player)
	{
		boolean may = SpaceBreath.mayFloat(player);
		source.m_288197_(() -> Component.m_237110_("command.dmzsparking.space.breath.status",
				player.m_5446_(),
				Component.m_237115_(may ? "command.dmzsparking.space.breath.yes" : "command.dmzsparking.space.breath.no"),
				SpaceBreath.wearsSuit(player) ? "suit" : "-",
				SpaceBreath.wished(player) ? "wish" : "-"), false);
		// The result is 1 only when the player may float, so a command that checks the result can
		// branch on it.
		return may ? 1 : 0;
	}

	/** Starts a wreck for the player now, or reports why none could start. */
	private static int encounter(CommandSourceStack source, ServerPlayer player)
	{
		String refused = SpaceEncounters.startFor(player);
		if (refused != null)
		{
			// The refusal becomes the key's last segment, one of not_in_space, full or no_room; a
			// player at their wreck limit gets command.dmzsparking.space.encounter.full.
			source.m_81352_(Component.m_237115_("command.dmzsparking.space.encounter." + refused));
			return 0;
		}
		source.m_288197_(() -> Component.m_237110_("command.dmzsparking.space.encounter.started",
				player.m_5446_()), true);
		return 1;
	}
}
