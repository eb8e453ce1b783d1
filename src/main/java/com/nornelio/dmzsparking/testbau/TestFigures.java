package com.nornelio.dmzsparking.testbau;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.entity.VegetaFigure;
import com.nornelio.dmzsparking.vegeta.VegetaWorldgen;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * /test figures: shows the state of the named figures on Vegeta and resets
 * them in a test world.
 *
 * <p>Every test figure that is loaded from disk is removed: King Vegeta and
 * Gine stand for good now.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class TestFigures {

    private TestFigures() {
    }

    /**
     * Whether the world's name begins with 'test', in any case.
     */
    static boolean testWorld(ServerLevel level) {
        // Example: "TestWorld" and "test-2" pass, "my test" does not. A null name counts as no
        // test world.
        String world = level.m_7654_().m_129910_().m_5462_();
        return world != null && world.toLowerCase(Locale.ROOT).startsWith("test");
    }

    static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("figures")
                .executes(context -> state(context.getSource()))
                .then(Commands.m_82127_("reset")
                        .executes(context -> reset(context.getSource())));
    }

    private static ServerLevel vegeta(CommandSourceStack source) {
        return source.m_81377_().m_129880_(VegetaWorldgen.VEGETA);
    }

    private static int state(CommandSourceStack source) {
        ServerLevel level = vegeta(source);
        // The server may have no Vegeta dimension; then both commands report it and return 0.
        if (level == null) {
            source.m_81352_(Component.m_237113_("No Vegeta in this world."));
            return 0;
        }
        String line = NamedFigures.state(level);
        source.m_288197_(() -> Component.m_237113_(line), false);
        return 1;
    }

    private static int reset(CommandSourceStack source) {
        ServerLevel level = vegeta(source);
        if (level == null) {
            source.m_81352_(Component.m_237113_("No Vegeta in this world."));
            return 0;
        }
        // Reset is refused outside worlds named test..., so it cannot clear the figures of a world
        // that is being played.
        if (!testWorld(level)) {
            source.m_81352_(Component.m_237113_(
                    "Only in a world whose name begins with 'Test'."));
            return 0;
        }
        int n = NamedFigures.reset(level);
        source.m_288197_(() -> Component.m_237113_(n + " figure(s) removed, with their seat. King Vegeta and Gine are placed anew when you are "
                + "near; one that was not loaded is taken over or removed when it loads."), true);
        return 1;
    }

    /**
     * A retiring rule, kept apart so that check can test it without a world.
     */
    interface Retiring {
        /** Whether a figure of this run is removed - {@code null} marks a figure that is no test figure. */
        boolean remove(UUID figureRun, UUID worldRun);
    }

    /**
     * Every test figure is removed, whatever run it belongs to.
     */
    static final Retiring RETIRING = (figureRun, worldRun) -> figureRun != null;

    /**
     * The old rule, which kept the test figures of the world's current run;
     * check uses it as a counter-check.
     */
    static final Retiring BEFORE = (figureRun, worldRun) -> {
        // A figure without a run is never a test figure.
        if (figureRun == null) {
            return false;
        }
        // A figure is kept only while its run equals the world's current run.
        return !figureRun.equals(worldRun);
    };

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof VegetaFigure f)) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Figures spawned fresh are left alone; only figures loaded from disk are checked. The
        // world's run is passed as null because RETIRING ignores it.
        if (!event.loadedFromDisk() || !RETIRING.remove(f.testRun(), null)) {
            return;
        }
        DMZSparking.LOGGER.info("[Testbau] test figure {} of run {} removed as it was loaded at {} - King Vegeta and Gine "
                + "stand for good now.",
                f.m_7755_().getString(), f.testRun(), f.m_20183_().m_123344_());
        // Removed later on the server thread, not while the entity is being added.
        level.m_7654_().execute(() -> {
            // The mount is read inside the task, then the figure dismounts. After that it no
            // longer rides the seat, so the seat must be taken first.
            Entity mount = f.m_20202_();
            Entity seat = mount instanceof ThroneSeat s ? s : null;
            f.m_8127_();
            f.m_146870_();
            // The seat goes only if nobody else still rides it.
            if (seat != null && !seat.m_20160_()) {
                seat.m_146870_();
            }
        });
    }

    /**
     * Checks the retiring rule, and that the old rule fails the same cases.
     */
    public static List<String> check() {
        List<String> wrong = check(RETIRING);
        // The old rule must fail at least one case. If it passes all of them, the cases no longer
        // tell the two rules apart.
        if (check(BEFORE).isEmpty()) {
            wrong.add("counter-check: the old rule (the current run's test figures kept) passes the way-over "
                    + "cases");
        }
        return wrong;
    }

    private static List<String> check(Retiring rule) {
        List<String> wrong = new ArrayList<>();
        // Fixed ids keep the check repeatable; only the fact that they differ matters.
        UUID run = new UUID(3, 4);
        UUID old = new UUID(1, 2);
        // A null world run covers a world that has no current run.
        if (!rule.remove(old, run) || !rule.remove(old, null)) {
            wrong.add("a test figure of an old run stays");
        }
        if (!rule.remove(run, run)) {
            wrong.add("a test figure of the world's current run stays beside the figure for good");
        }
        // A figure without a run is no test figure.
        if (rule.remove(null, run) || rule.remove(null, null)) {
            wrong.add("an unmarked figure is removed as a test figure");
        }
        return wrong;
    }
}
