package com.nornelio.dmzsparking.arena.v2;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.util.TransformationsHelper;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * The player's full-power battle power: the best compatible combination of an unlocked
 * form and an unlocked stack form.
 *
 * <p>The combinations are walked on a copy of the player's {@code StatsData}, so the
 * player's own state never changes.
 */
public final class FullPower {

    private FullPower() {}

    public record Result(long battlePower, String formKey, String stackKey) {
        /** The stats could not be read or measured. */
        public static final Result UNAVAILABLE = new Result(-1L, "", "");

        public boolean available() {
            // UNAVAILABLE carries −1, so a measured battle power of 0 still counts as available.
            return battlePower >= 0;
        }
    }

    /**
     * One combination of form and stack form, kept free of {@code StatsData}.
     *
     * @param formKey  {@code ""} for Base form.
     * @param stackKey {@code ""} for no stack.
     */
    public record Candidate(String formKey, String stackKey, boolean compatible, long battlePower) {}

    /** The highest compatible combination wins; ties keep the earlier candidate. */
    public static Result best(List<Candidate> candidates) {
        // Starting from −1 means a compatible candidate worth 0 still beats UNAVAILABLE. The
        // strict ">" lets the first of equal candidates win.
        Result best = Result.UNAVAILABLE;
        for (Candidate c : candidates) {
            if (!c.compatible()) continue;
            if (c.battlePower() > best.battlePower()) {
                best = new Result(c.battlePower(), c.formKey(), c.stackKey());
            }
        }
        return best;
    }

    // Allowed relative difference between the copy's battle power and the player's.
    private static final double COPY_TOLERANCE = 0.005;

    public static Result of(ServerPlayer player) {
        if (player == null) return Result.UNAVAILABLE;

        StatsData real = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (real == null || real.getCharacter() == null) return Result.UNAVAILABLE;

        try {
            // Forms are switched on this copy only, so the player's active form and stack are
            // never touched, even if measuring throws.
            StatsData copy = new StatsData(player);
            copy.copyFrom(real);

            // The copy must reproduce the real battle power; if it does not, the maximum
            // over the copy means nothing.
            double realBp = real.getBattlePowerExact();
            double copyBp = copy.getBattlePowerExact();
            // The allowed gap is 0.5% of the real value, with a floor of 1. For example, a real
            // value of 10,000 allows up to 50, and a real value below 1 allows 0.005.
            if (Math.abs(realBp - copyBp) > Math.max(1.0, realBp) * COPY_TOLERANCE) {
                DMZSparking.LOGGER.warn("[Arena v2] full power for {} unavailable: the stats copy gives {} where the player has {}.",
                        player.m_36316_().getName(), copyBp, realBp);
                return Result.UNAVAILABLE;
            }

            String raceId = copy.getCharacter().getRaceName();
            List<Candidate> candidates = new ArrayList<>();

            // Base plus every unlocked form of the race, and no stack plus every unlocked
            // stack form.
            List<Object[]> forms = new ArrayList<>();   // {group, name, FormData} — group "" is Base
            // Base is listed first. Together with the "none" stack it is the first candidate, so
            // it wins any tie.
            forms.add(new Object[]{"", "", null});
            var groups = ConfigManager.getAllFormsForRace(raceId);
            for (var group : groups.entrySet()) {
                for (var form : TransformationsHelper.getUnlockedForms(copy, raceId, group.getKey())) {
                    forms.add(new Object[]{group.getKey(), form.getName(), form});
                }
            }

            List<Object[]> stacks = new ArrayList<>();  // {id, name, FormData} — id "" is none
            stacks.add(new Object[]{"", "", null});
            for (var group : ConfigManager.getAllStackForms().entrySet()) {
                for (var form : TransformationsHelper.getUnlockedStackForms(copy, group.getKey())) {
                    stacks.add(new Object[]{group.getKey(), form.getName(), form});
                }
            }

            // Every combination is measured at full power release.
            copy.getResources().setPowerRelease(100);

            for (Object[] f : forms) {
                for (Object[] s : stacks) {
                    boolean compatible = TransformationsHelper.areFormsCompatible(
                            (FormConfig.FormData) f[2], (String) f[0], (FormConfig.FormData) s[2], (String) s[0]);

                    // Incompatible pairs are recorded with 0 and skipped by best().
                    long bp = 0;
                    if (compatible) {
                        // Both form and stack are set on every pass, so nothing carries over from
                        // the previous combination.
                        if (f[2] == null) copy.getCharacter().clearActiveForm();
                        else copy.getCharacter().setActiveForm((String) f[0], (String) f[1]);

                        if (s[2] == null) copy.getCharacter().clearActiveStackForm();
                        else copy.getCharacter().setActiveStackForm((String) s[0], (String) s[1]);

                        double exact = copy.getBattlePowerExact();
                        // The value is clamped to 0 to Long.MAX_VALUE. A NaN also ends up as 0
                        // through the cast.
                        bp = (long) Math.max(0, Math.min((double) Long.MAX_VALUE, exact));
                    }

                    candidates.add(new Candidate(
                            f[2] == null ? "" : "race.dragonminez." + raceId + ".form." + f[0] + "." + f[1],
                            s[2] == null ? "" : "race.dragonminez.stack.form." + s[0] + "." + s[1],
                            compatible, bp));
                }
            }

            Result result = best(candidates);
            // This count is used only for the log line.
            int compatibles = 0;
            for (Candidate c : candidates) {
                if (c.compatible()) compatibles++;
            }
            DMZSparking.LOGGER.info("[Arena v2] full power for {}: {} as {} + {}, {} compatible candidates",
                    player.m_36316_().getName(), result.battlePower(),
                    result.formKey().isEmpty() ? "Base" : result.formKey(),
                    result.stackKey().isEmpty() ? "none" : result.stackKey(), compatibles);
            return result;

        } catch (RuntimeException failed) {
            DMZSparking.LOGGER.warn("[Arena v2] full power for {} unavailable.", player.m_36316_().getName(), failed);
            return Result.UNAVAILABLE;
        }
    }
}
