/*
 * Builds the openworld command tree and runs each branch for the player behind the source. The
 * status branch sends one translated message built from the player's zone, stored record and
 * weekly goal view. The meet branch starts an encounter of a chosen kind in the player's zone, and
 * the outpost branch reports where the outpost site of the player's grid cell lies and how far
 * away it is. Only meet and outpost carry a requires check on the source. Handlers return 1 on
 * success and 0 when they stop early.
 */
package com.nornelio.dmzsparking.openworld;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** The /openworld command tree. */
public final class OpenWorldCommand {

    private OpenWorldCommand() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("openworld")
                .then(Commands.m_82127_("status")
                        .executes(c -> status(c.getSource())))
                .then(Commands.m_82127_("meet")
                        .requires(s -> s.m_6761_(2))
                        .then(Commands.m_82127_("grunts")
                                .executes(c -> meet(c.getSource(), OpenWorldRules.Kind.GRUNTS)))
                        .then(Commands.m_82127_("villain")
                                .executes(c -> meet(c.getSource(), OpenWorldRules.Kind.VILLAIN)))
                        .then(Commands.m_82127_("super_villain")
                                .executes(c -> meet(c.getSource(), OpenWorldRules.Kind.SUPER_VILLAIN))))
                .then(Commands.m_82127_("outpost")
                        .requires(s -> s.m_6761_(2))
                        .executes(c -> outpost(c.getSource())));
    }

    private static int status(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        // A source with no player, such as the console, gets no reply and a result of 0.
        if (player == null) {
            return 0;
        }
        OpenWorldRules.Zone zone = Zones.at(player);
        CompoundTag r = OpenWorld.record(player);
        // The view is read by index: 0 is the goal kind as a String, empty when no goal runs, and
        // 1 to 3 go into the message unchanged.
        Object[] week = WeeklyGoal.view(player);
        source.m_288197_(() -> Component.m_237110_("message.dmzsparking.openworld.status",
                new Object[]{zone == null ? Component.m_237113_("-") : Zones.name(zone.id()),
                        r.m_128451_("chain"),
                        r.m_128451_("cleared"),
                        OpenWorldConfig.get(OpenWorldConfig.VILLAIN_AFTER),
                        r.m_128461_("bounty").isEmpty() ? "-" : r.m_128461_("bounty"),
                        Discovery.one(r.m_128459_("points")),
                        ((String) week[0]).isEmpty()
                                ? Component.m_237113_("-")
                                : WeeklyGoal.kindName((String) week[0]),
                        week[1], week[2], week[3]}), false);
        return 1;
    }

    private static int meet(CommandSourceStack source, OpenWorldRules.Kind kind) {
        ServerPlayer player = source.m_230896_();
        OpenWorldRules.Zone zone = player == null ? null : Zones.at(player);
        // A missing player folds into a missing zone, so both cases get the no_zone error.
        if (zone == null) {
            source.m_81352_(Component.m_237115_("message.dmzsparking.openworld.no_zone"));
            return 0;
        }
        // A player who already has foes recorded under his UUID gets the busy error instead of a
        // second encounter.
        if (Foes.of(player.m_20148_()) != null) {
            source.m_81352_(Component.m_237115_("message.dmzsparking.openworld.busy"));
            return 0;
        }
        WildEncounters.meet(player, zone, kind, OpenWorld.record(player).m_128451_("chain"));
        return 1;
    }

    private static int outpost(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        OpenWorldRules.Zone zone = player == null ? null : Zones.at(player);
        // A zone with no commander entry gets the same no_outpost error as standing in no zone at
        // all.
        if (zone == null || Outposts.commander(zone.id()) == null) {
            source.m_81352_(Component.m_237115_("message.dmzsparking.openworld.no_outpost"));
            return 0;
        }
        int cell = OpenWorldConfig.get(OpenWorldConfig.OUTPOST_CELL);
        // floorDiv rounds down, so with 768-block cells x = -1 falls in cell -1 and x = 767 in
        // cell 0, where plain division would put both in cell 0.
        long[] s = OpenWorldRules.site(Math.floorDiv(player.m_146903_(), cell),
                Math.floorDiv(player.m_146907_(), cell), player.m_284548_().m_7328_(), cell);
        // The distance is horizontal only and cut to whole blocks: a site at (100, 200) seen from
        // (103.0, 204.0) gives hypot(-3, -4) = 5.
        source.m_288197_(() -> Component.m_237110_("message.dmzsparking.openworld.outpost.site",
                new Object[]{s[0], s[1],
                        (int) Math.hypot(s[0] - player.m_20185_(), s[1] - player.m_20189_())}), false);
        return 1;
    }
}
