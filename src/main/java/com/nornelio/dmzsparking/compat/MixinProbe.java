package com.nornelio.dmzsparking.compat;

import com.nornelio.dmzsparking.DMZSparking;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * [Addon] A load-time probe of the mixins shared with Overhaul. For each hooked method it checks that our
 * handler found its target and, when Overhaul is loaded, that Overhaul's handler is there too, logging one
 * line per pair. The lists name the expectation and nothing else: a handler missing from the list still
 * applies, it just goes unreported.
 */
public final class MixinProbe {
    /**
     * ours and overhauls are handler names, matched against the target's method names by the
     * suffix rule in missing.
     */
    record Probe(String mixin, String target, String method, List<String> ours, List<String> overhauls) {}

    static final List<Probe> SERVER = List.of(
        new Probe("WishClearsAbsorptionsMixin", "com.dragonminez.common.wish.wishes.PassiveResetWish", "grant",
                List.of("dmzsparking$clearAbsorptions"), List.of("dmzrevamp$resetRevampRacialPassives")),
        new Probe("UltraInstinctDodgeMixin", "com.dragonminez.server.events.players.combat.SpeedDodgeHandler",
                "dodgeChance", List.of("dmzsparking$instinct"),
                List.of("dmzrevamp$useExactPlayerBattlePower", "dmzrevamp$useCustomMobBattlePower")));

    /**
     * Every target here is in a client package, and these probes run only through logClient.
     */
    static final List<Probe> CLIENT = List.of(
        new Probe("AnimationFallbackMixin", "com.dragonminez.client.model.DMZPlayerModel",
                "getAnimationResourceFallbacks", List.of("dmzsparking$appendOwn", "dmzsparking$appendOwnAfterBridge"),
                List.of("dmzrevamp$useRevampPlayerAnimationFallbacks")),
        new Probe("ThroneArmorLayerMixin", "com.dragonminez.client.render.layer.DMZPlayerArmorLayer",
                "getArmorItemForBone", List.of("dmzsparking$throneArmourItem"),
                List.of("dmzrevamp$useInternalArmorRow")),
        new Probe("SagaOrderMixin", "com.dragonminez.client.gui.character.QuestTreeScreen",
                "isSagaUnlockedByPreviousCompletion", List.of("dmzsparking$unlockClassic"),
                List.of("dmzrevamp$requireDaimaAndGt")),
        new Probe("QuestRewardNameMixin", "com.dragonminez.client.gui.character.QuestTreeScreen",
                "rewardDescription", List.of("dmzsparking$dedupeReward"),
                List.of("dmzrevamp$showPrestigeRewardDifficulty")));

    private MixinProbe() {}

    public static void logServer() { SERVER.forEach(MixinProbe::log); }

    public static void logClient() { CLIENT.forEach(MixinProbe::log); }

    private static void log(Probe probe) {
        List<String> names;
        try {
            // Loading the class is enough for Mixin to have merged its handlers. Passing false
            // skips the static initializers.
            Class<?> target = Class.forName(probe.target(), false, MixinProbe.class.getClassLoader());
            // Declared methods include the private handlers Mixin merged into the class.
            names = Arrays.stream(target.getDeclaredMethods()).map(Method::getName).toList();
        } catch (ClassNotFoundException | LinkageError error) {
            // no target, no handler to apply: the log names the cause
            DMZSparking.LOGGER.warn("[Overhaul] mixin {} on {}.{}: target not loadable ({})",
                    probe.mixin(), probe.target(), probe.method(), error);
            // A target that cannot be loaded gets only the warning above, not the per-handler
            // line.
            return;
        }
        List<String> missingOurs = missing(names, probe.ours());
        List<String> missingTheirs = missing(names, probe.overhauls());
        // Without Overhaul its handlers are not checked, and their absence is not a warning.
        boolean carrier = OverhaulGate.loaded();
        // Only the simple class name of the target is shown.
        String line = "[Overhaul] mixin " + probe.mixin() + " on " + probe.target().substring(probe.target().lastIndexOf('.') + 1)
                + '.' + probe.method() + ": ours " + (missingOurs.isEmpty() ? "applied" : "MISSING " + missingOurs)
                + ", Overhaul's " + (!carrier ? "not loaded"
                        : missingTheirs.isEmpty() ? "applied" : "MISSING " + missingTheirs);
        // Warns when one of ours is missing, or when Overhaul is loaded and one of its handlers is
        // missing.
        if (missingOurs.isEmpty() && (!carrier || missingTheirs.isEmpty())) DMZSparking.LOGGER.info(line);
        else DMZSparking.LOGGER.warn(line);
    }

    /** Handler names vs the target's method names: Mixin may prefix merged handlers, hence the suffix rule. */
    static List<String> missing(List<String> methodNames, List<String> handlers) {
        // An empty handler list leaves this empty, which is reported as applied.
        List<String> out = new ArrayList<>();
        for (String suffix : handlers) {
            // A bare name matches, and so does any prefixed name ending in "$" plus the handler
            // name.
            boolean applied = methodNames.stream().anyMatch(name -> name.equals(suffix) || name.endsWith("$" + suffix));
            if (!applied) out.add(suffix);
        }
        return out;
    }
}
