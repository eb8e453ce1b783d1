/*
 * Builds the Brigadier literal for the planet command, for registration elsewhere. Its unforce
 * branch requires permission level 2, looks up the planet dimension on the running server and
 * fails with 0 when it is not loaded. Otherwise it asks DestroyerPlanetBuilder for the
 * forced-chunk count and the scoreboard evidence, then releases the chunks, reports all three in
 * gold text and returns the released count.
 */
package com.nornelio.dmzsparking.divine;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * The {@code planet} command node. Its {@code unforce} subcommand releases the force-loaded chunks
 * left in the old build chain's area of the planet's dimension and reports how many it released.
 */
public final class PlanetCommand {

    /**
     * Fixed key of the dmzsparking:beerus_planet dimension, resolved against the server only when
     * the command runs.
     */
    private static final ResourceKey<Level> DIMENSION = ResourceKey.m_135785_(Registries.f_256858_,
            ResourceLocation.fromNamespaceAndPath("dmzsparking", "beerus_planet"));

    private PlanetCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("planet")
                .then(Commands.m_82127_("unforce")
                        .requires(source -> source.m_6761_(2))
                        .executes(ctx -> {
                            ServerLevel planet = ctx.getSource().m_81377_().m_129880_(DIMENSION);
                            // The server returns null for a dimension key that is not currently
                            // loaded.
                            if (planet == null) {
                                ctx.getSource().m_81352_(Component.m_237113_(
                                        "The planet's dimension is not loaded."));
                                // Returning 0 marks the command as failed for anything that checks
                                // its result.
                                return 0;
                            }
                            // Count and check for leftovers before releasing anything.
                            int stuck = DestroyerPlanetBuilder.forcedInChainArea(planet);
                            // Feeds only the wording of the report, choosing between the two
                            // explanations of why chunks are still forced.
                            boolean fired = DestroyerPlanetBuilder.oldChainLeftLoads(planet);
                            int released = DestroyerPlanetBuilder.releaseChainArea(planet);
                            // The true flag lets the feedback also be broadcast to other
                            // operators; example text: "3 force-loaded chunks released in the old
                            // chain's area (3 were there; ...)".
                            ctx.getSource().m_288197_(
                                    () -> Component.m_237113_(released + " force-loaded chunks"
                                                    + " released in the old chain's area (" + stuck
                                                    + " were there; the chain "
                                                    + (fired ? "demonstrably ran and never finished"
                                                             : "left no scoreboard evidence") + ").")
                                            .m_130940_(ChatFormatting.GOLD),
                                    true);
                            // The released count becomes the command result, so a run that
                            // releases nothing returns 0.
                            return released;
                        }));
    }
}
