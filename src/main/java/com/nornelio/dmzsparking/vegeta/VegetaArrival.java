package com.nornelio.dmzsparking.vegeta;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.travel.PodTakeover;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * <p><b>ANKUNFT AUF VEGETA.</b></p>
 *
 * <p>Wer nach Vegeta reist, landet erst, wenn die Anlage bereit ist. Solange sie vorbereitet wird, wartet er
 * und sieht den Fortschritt; scheitert die Vorbereitung oder läuft die Frist ab, bringt die Kapsel ihn zurück.</p>
 *
 * <p>Die Regeln sind reine Funktionen; {@link #check} prüft sie.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class VegetaArrival {

    /** Wie oft die Fortschrittszeile erscheint: jede Sekunde. */
    public final static long SHOW_EVERY = 20;

    /** Voreinstellung: wie viele Sekunden ein Reisender höchstens wartet, bevor die Kapsel ihn zurückbringt. */
    public final static int DEFAULT_WAIT_SECONDS = 180;

    /** Die Konfigurationsdatei der Ankunft. */
    public final static String FILE = "dmzsparking/vegeta-arrival.toml";

    public final static ForgeConfigSpec SPEC;

    /** Die eingestellte Wartezeit in Sekunden (10 bis 3600). */
    static final ForgeConfigSpec.IntValue WAIT_SECONDS;

    /** Die Bereitschaft, höchstens einmal je Spieltick erfragt. */
    private static long cachedAt = Long.MIN_VALUE;
    private static VegetaReadiness.Readiness cached;

    static {
        final ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("Arrival on Vegeta.").push("arrival");
        // The key sits under the arrival section of the file, and the allowed range is 10 to 3600
        // seconds.
        WAIT_SECONDS = b
                .comment("Seconds a traveller waits at most before the pod takes him back.")
                .defineInRange("waitSeconds", DEFAULT_WAIT_SECONDS, 10, 3600);
        b.pop();
        SPEC = b.build();
    }

    /** Was mit einem Reisenden bei der Ankunft geschieht. */
    public enum Verdict {
        /** Die Anlage ist bereit - er landet. */
        LAND,
        /** Noch nicht fertig, und er hat noch Zeit. */
        WAIT,
        /** Die Vorbereitung ist gescheitert, abgelehnt oder unbekannt - zurück. */
        RETURN_FAILED,
        /** Er hat zu lange gewartet - zurück. */
        RETURN_TIMEOUT
    }

    private VegetaArrival() {
    }

    /**
     * DIE REGEL - reine Funktion, testbar.
     *
     * <p>Bereit heißt landen; gescheitert, abgelehnt oder ohne Zustand heißt zurück; sonst wird gewartet,
     * bis die Frist abgelaufen ist.</p>
     */
    public static Verdict decide(final VegetaReadiness.State state, final long waited, final long limitTicks) {
        if (state == VegetaReadiness.State.READY) {
            return Verdict.LAND;
        }
        if (state == VegetaReadiness.State.FAILED || state == VegetaReadiness.State.REFUSED) {
            return Verdict.RETURN_FAILED;
        }
        if (state == null) {
            return Verdict.RETURN_FAILED;
        }
        // FAILED and REFUSED are answered above, so they return at once and never wait for the
        // timeout. PREPARING and NOT_PREPARED wait, and reaching the limit exactly already times
        // out: with the default 3600 ticks, waited 3599 waits and 3600 returns.
        return waited >= limitTicks ? Verdict.RETURN_TIMEOUT : Verdict.WAIT;
    }

    /** Was bei einem Fehlschlag geschieht: heimbringen oder nur den Kurs fallen lassen. */
    public enum Failure { BACK_HOME, DROP_COURSE }

    /* Die Regeln als Schnittstellen, damit {@link #check} auch kaputte Fassungen gegenprüfen kann. */

    @FunctionalInterface interface Rule { Verdict decide(VegetaReadiness.State state, long waited, long limitTicks); }

    @FunctionalInterface
    interface FailureRule { Failure on(boolean waiting); }

    @FunctionalInterface
    interface StampRule { Long start(Long stamp, boolean waiting, long gameTime); }

    @FunctionalInterface
    interface WayRule { boolean refuse(boolean takenOver, boolean toVegeta, boolean sameWorld, VegetaReadiness.State state); }

    @FunctionalInterface
    interface PodRule { boolean home(boolean podOnVegeta, boolean departedHereFromVegeta, boolean hasPod); }

    @FunctionalInterface
    interface StartRule { boolean confirm(boolean builtBefore, VegetaReadiness.State state); }

    /** Wer wartet, wird bei einem Fehlschlag heimgebracht; wer frei fliegt, verliert nur seinen Kurs. */
    public static Failure onFailure(boolean waiting) {
        return waiting ? Failure.BACK_HOME : Failure.DROP_COURSE;
    }

    /**
     * Der Beginn des Wartens: er bleibt stehen, solange gewartet wird, und fällt weg, sobald nicht mehr
     * gewartet wird.
     */
    public static Long waitStart(Long stamp, boolean waiting, long gameTime) {
        if(!waiting) return null;
        // The first stamp is kept while waiting, so stamps 100 then 160 still give 100. Leaving
        // clears it, and waiting again at 300 starts anew at 300.
        return stamp != null ? stamp : gameTime;
    }

    /**
     * Ein anderer Weg nach Vegeta wird abgewiesen, solange die Anlage nicht bereit ist - nicht aber eine
     * übernommene Reise, ein anderes Ziel oder ein Weg innerhalb derselben Welt.
     */
    public static boolean refuseOtherWay(boolean takenOver, boolean toVegeta, boolean sameWorld, VegetaReadiness.State state) {
        // Once READY, every way is let through. A move within the same world is never refused.
        return toVegeta && !takenOver && !sameWorld && state != VegetaReadiness.State.READY;
    }

    /** Die Kapsel kehrt heim, wenn sie auf Vegeta steht, nicht dort losflog und es sie gibt. */
    public static boolean podHome(boolean podOnVegeta, boolean departedHereFromVegeta, boolean hasPod) {
        // A pod that set off from Vegeta on this journey stays there.
        return podOnVegeta && !departedHereFromVegeta && hasPod;
    }

    /**
     * Zu Serverbeginn wird nur eine früher gebaute Anlage bestätigt, die noch nicht vorbereitet gilt.
     */
    public static boolean confirmAtStart(boolean builtBefore, VegetaReadiness.State state) {
        // Only NOT_PREPARED after a full build is confirmed. READY, PREPARING, FAILED and REFUSED
        // are left as they are.
        return builtBefore && state == VegetaReadiness.State.NOT_PREPARED;
    }

    /** Der Landeplatz wird erst auf der bereiten Anlage gesucht. */
    public static boolean siteMayBeLooked(VegetaReadiness.State state) {
        return state == VegetaReadiness.State.READY;
    }

    /** Bewohner werden erst auf der bereiten Anlage abgesetzt. */
    public static boolean residentsMay(VegetaReadiness.State state) {
        return state == VegetaReadiness.State.READY;
    }

    /** Ob die Fortschrittszeile jetzt erscheint: einmal je Sekunde Wartezeit. */
    public static boolean showNow(long waited) {
        // Waited 0 shows the line at once. Negative waits never do.
        return waited >= 0L && waited % SHOW_EVERY == 0L;
    }

    /** Die verbleibenden Sekunden, aufgerundet und nie unter null. */
    public static long secondsLeft(long waited, long limitTicks) {
        // This rounds up: with limit 3600, waited 3599 gives (1 + 19) / 20 = 1 and waited 3600
        // gives 19 / 20 = 0. Far past the limit the numerator turns negative and division
        // truncates towards zero, so the floor of 0 is needed.
        return Math.max(0L, (limitTicks - waited + 19L) / 20L);
    }

    public static boolean isVegeta(ResourceKey<Level> dimension) {
        return VegetaWorldgen.VEGETA.equals(dimension);
    }

    public static boolean isVegeta(ResourceLocation dimension) {
        return VegetaWorldgen.VEGETA.m_135782_().equals(dimension);
    }

    /** Die Frist in Ticks; ist die Konfiguration noch nicht geladen, gilt die Voreinstellung. */
    public static long limitTicks() {
        int seconds;
        try {
            seconds = WAIT_SECONDS.get();
        } catch (IllegalStateException notLoaded) {
            seconds = DEFAULT_WAIT_SECONDS;
        }
        // Multiplying by 20L keeps the product in long. The allowed range gives 200 to 72000
        // ticks.
        return seconds * 20L;
    }

    /** Die Bereitschaft der Anlage, je Spieltick nur einmal erfragt. */
    public static VegetaReadiness.Readiness readiness(MinecraftServer server) {
        // The current game time is the cache key, so all calls within one tick share one answer.
        long now = server.m_129783_().m_46467_();
        VegetaReadiness.Readiness r = cachedFor(now);
        if (r != null) {
            return r;
        }
        r = VegetaReadiness.ready(server);
        remember(r, now);
        return r;
    }

    static VegetaReadiness.Readiness cachedFor(long now) {
        // The value is read into a local once so the null test and the return see the same object.
        VegetaReadiness.Readiness r = cached;
        return r != null && cachedAt == now ? r : null;
    }

    static void remember(VegetaReadiness.Readiness r, long now) {
        cached = r;
        cachedAt = now;
    }

    static void forgetCache() {
        cached = null;
        cachedAt = Long.MIN_VALUE;
    }

    public static VegetaReadiness.Readiness readiness(ServerLevel level) {
        return readiness(level.m_7654_());
    }

    /** Die Vorbereitung anstoßen; die zwischengespeicherte Bereitschaft gilt danach nicht mehr. */
    public static VegetaReadiness.Readiness request(MinecraftServer server, String why) {
        VegetaReadiness.Readiness r = VegetaReadiness.request(server, why);
        // Only the stamp is reset. The next readiness call then misses the cache and asks afresh
        // after the request has changed the state.
        cachedAt = Long.MIN_VALUE;
        if (!r.ready()) {
            DMZSparking.LOGGER.info("[Vegeta] arrival: preparation asked for '{}' - {} ({} of {} slices, {}%){}.",
                    why, r.state(), r.confirmed(), r.total(), r.percent(),
                    r.reason().isEmpty() ? "" : ": " + r.reason());
        }
        return r;
    }

    /** Ob Bewohner abgesetzt werden dürfen; ist die Anlage noch nicht vorbereitet, wird sie angestoßen. */
    public static boolean residentsMay(ServerLevel level) {
        VegetaReadiness.Readiness r = readiness(level);
        if (residentsMay(r.state())) {
            return true;
        }
        // Only a facility not yet prepared is asked for. PREPARING is already under way, and
        // FAILED or REFUSED are not requested again here.
        if (r.state() == VegetaReadiness.State.NOT_PREPARED) {
            request(level.m_7654_(), "residents of Vegeta");
        }
        return false;
    }

    /**
     * Beim Serverstart: eine früher vollständig gebaute Anlage, die noch nicht vorbereitet gilt, wird bestätigt.
     */
    @SubscribeEvent
    public static void onStarted(final ServerStartedEvent event) {
        // Static fields outlive a server stop, so otherwise a cached answer from an earlier world
        // could match a game time of this one.
        forgetCache();
        final MinecraftServer server = event.getServer();
        final ServerLevel level = server.m_129880_(VegetaWorldgen.VEGETA);
        if (level == null) {
            // Ohne Vegeta ist nichts zu bestätigen.
            return;
        }

        final VegetaPalaceBuilder.Index index = VegetaPalaceBuilder.index();
        if (index == null) {
            return;
        }
        final VegetaPalaceBuilder.Progress progress = VegetaPalaceBuilder.Progress.of(level);
        int built = 0;
        for (VegetaPalaceBuilder.Slice s : index.slices()) {
            if (progress.done.contains(s.key())) {
                built++;
            }

        }
        final VegetaReadiness.Readiness r = readiness(server);
        // An empty slice index counts as fully built, since 0 >= 0.
        if (confirmAtStart(built >= index.slices().size(), r.state())) {
            request(server, "server start: confirming the facility built before");
        } else {
            DMZSparking.LOGGER.info("[Vegeta] arrival at start: {} ({} of {} slices confirmed, {} on the builder's record) - nothing to confirm now.",
                    r.state(), r.confirmed(), r.total(), built);
        }
    }

    /** Die Fortschrittszeile für einen Wartenden. */
    public static Component progress(final VegetaReadiness.Readiness r, final long waited, final long limitTicks) {
        // The argument order must match the placeholders of the translation key: percent,
        // confirmed, total, seconds left.
        return Component.m_237110_(
                        "message.dmzsparking.travel.vegeta.preparing",
                        r.percent(), r.confirmed(), r.total(), secondsLeft(waited, limitTicks))
                .m_130940_(ChatFormatting.GRAY);
    }

    /**
     * Prüft die Regeln - und mit kaputten Fassungen, dass die Prüfung deren Fehler bemerkt.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>(verify(VegetaArrival::decide));

        // Each entry breaks decide in one way. verify must report at least one wrong case for
        // each, which shows its cases cover that break. The fourth entry times out only strictly
        // after the limit and is caught by PREPARING at exactly the limit.
        final Rule[] broken = {
                (st, w, lim) -> st != VegetaReadiness.State.FAILED ? decide(st, w, lim)
                        : (w >= lim ? Verdict.RETURN_TIMEOUT : Verdict.WAIT),
                (st, w, lim) -> st != VegetaReadiness.State.PREPARING ? decide(st, w, lim)
                        : Verdict.LAND,
                (st, w, lim) -> st != VegetaReadiness.State.READY ? decide(st, w, lim)
                        : Verdict.WAIT,
                (st, w, lim) -> w > lim ? Verdict.RETURN_TIMEOUT
                        : decide(st, Math.min(w, lim - 1), lim),
                (st, w, lim) -> st != VegetaReadiness.State.REFUSED ? decide(st, w, lim)
                        : Verdict.WAIT,
        };
        for (int p = 0; p < broken.length; p++) {
            List<String> caught = verify(broken[p]);
            if (caught.isEmpty()) {
                wrong.add("counter-probe " + (p + 1) + " (a broken arrival rule) went unnoticed");
            }
        }
        for (VegetaReadiness.State st : VegetaReadiness.State.values()) {
            boolean ready = st ==  VegetaReadiness.State.READY;
            if (siteMayBeLooked(st) != ready) {
                wrong.add("the landing site is looked for in state " + st);
            }
            if (residentsMay(st) != ready) {
                wrong.add("residents are set down in state " + st);
            }
        }
        if (!showNow(0)
                || showNow(1) || showNow(10) || showNow(SHOW_EVERY - 1) || !showNow(SHOW_EVERY) || !showNow(SHOW_EVERY * 2)
                || showNow(-SHOW_EVERY)) {
            wrong.add("the progress line is not once a second");
        }
        final long limit = DEFAULT_WAIT_SECONDS * 20L;
        if (secondsLeft(0, limit) != DEFAULT_WAIT_SECONDS
                || secondsLeft(limit - 1, limit) != 1
                || secondsLeft(limit, limit) != 0
                || secondsLeft(5000, limit) != 0) {
            wrong.add("the seconds left are miscounted");
        }
        // The real rules must pass checkWaitRules. Each probe below swaps in one broken rule and must be
        // noticed.
        wrong.addAll(checkWaitRules(VegetaArrival::onFailure, VegetaArrival::waitStart, VegetaArrival::refuseOtherWay, VegetaArrival::podHome));
        if (checkWaitRules(w -> Failure.BACK_HOME, VegetaArrival::waitStart, VegetaArrival::refuseOtherWay,
                VegetaArrival::podHome).isEmpty()) {
            wrong.add("counter-probe: a free flight carried home on failure went unnoticed");
        }
        if (checkWaitRules(VegetaArrival::onFailure, (st, w, g) -> w ? Long.valueOf(g) : null, VegetaArrival::refuseOtherWay,
                VegetaArrival::podHome).isEmpty()) {
            wrong.add("counter-probe: a wait clock restarted every tick went unnoticed");
        }
        if (checkWaitRules(VegetaArrival::onFailure, (st, w, g) -> st != null ? st.longValue() : g,
                VegetaArrival::refuseOtherWay, VegetaArrival::podHome).isEmpty()) {
            wrong.add("counter-probe: a wait clock kept from an earlier hold went unnoticed");
        }
        if (checkWaitRules(VegetaArrival::onFailure, VegetaArrival::waitStart,
                        (to, tg, same, st) -> tg && !to && !same && st == VegetaReadiness.State.FAILED,
                        VegetaArrival::podHome).isEmpty()) {
            wrong.add("counter-probe: another way let through while Vegeta is being prepared went unnoticed");
        }
        if (checkWaitRules(VegetaArrival::onFailure, VegetaArrival::waitStart, VegetaArrival::refuseOtherWay,
                        (onVegeta, departed, has) -> onVegeta && has).isEmpty()) {
            wrong.add("counter-probe: a pod sent away from Vegeta that set off there went unnoticed");
        }
        wrong.addAll(checkStart(VegetaArrival::confirmAtStart));

        // One probe ignores the state and the other ignores whether the facility was built, so
        // each half of the condition is tested.
        if (checkStart((b, st) -> b).isEmpty()) wrong.add("counter-probe: a start confirming a failed or ready facility went unnoticed");
        if (checkStart((b, st) -> st == VegetaReadiness.State.NOT_PREPARED).isEmpty()) wrong.add("counter-probe: a start preparing a facility never built went unnoticed");

        final String earth = "minecraft:overworld", namek = "dragonminez:namek", vegeta = "dmzsparking:vegeta";
        if (!PodTakeover.takesOver(earth, vegeta) || !PodTakeover.takesOver(vegeta, earth)
                || !PodTakeover.takesOver(namek, vegeta) || !PodTakeover.takesOver(vegeta, namek)
                || !PodTakeover.takesOver(earth, namek) || !PodTakeover.takesOver(namek, earth)) {
            wrong.add("DragonMineZ' pod between Earth, Namek and Vegeta is not taken over both ways");
        }
        if (PodTakeover.takesOver(vegeta, vegeta)
                || PodTakeover.takesOver(earth, "dmzsparking:beerus_planet")
                || PodTakeover.takesOver(vegeta, "dmzsparking:beerus_planet")
                || PodTakeover.takesOver(earth, "dragonminez:otherworld")) {
            wrong.add("DragonMineZ' pod is taken over where it was not agreed (Beerus, the other world, or within one world)");
        }
        return wrong;
    }

    private static List<String> checkStart(final StartRule prep) {
        List<String> wrong = new ArrayList<>();
        for (VegetaReadiness.State st : VegetaReadiness.State.values()) {
            boolean build = st ==  VegetaReadiness.State.NOT_PREPARED;
            if (prep.confirm(true, st) != build)
                wrong.add("a built facility in state " + st + " is " + (build ? "not " : "") + "confirmed at the start");
            if (prep.confirm(false, st))
                wrong.add("a facility never built is prepared at the start (state " + st + ")");
        }
        return wrong;
    }

    private static List<String> checkWaitRules(final FailureRule failure, final StampRule start, final WayRule way,
                                         final PodRule leaver) {
        List<String> wrong = new ArrayList<>();
        if (failure.on(true) != Failure.BACK_HOME) {
            wrong.add("a waiting traveller is not taken home on a failure");
        }
        if (failure.on(false) != Failure.DROP_COURSE) {
            wrong.add("a traveller flying freely is carried home on a failure instead of losing only his course");
        }

        // The stamp starts at 100, is kept at 160, is cleared at 200 and restarts at 300. Not
        // waiting at 50 gives no stamp.
        final Long s = start.start(null, true, 100), kept = start.start(s, true, 160), gone = start.start(kept, false, 200),
                   again = start.start(gone, true, 300), before = start.start(null, false, 50);
        if (s == null || s != 100 || kept == null || kept != 100 || gone != null || again == null || again != 300 || before != null) {
            wrong.add(String.format(Locale.ROOT,
                    "the wait clock runs wrong: start %s, kept %s, after leaving %s, anew %s, not waiting %s", s, kept, gone, again, before));
        }

        for (VegetaReadiness.State st : VegetaReadiness.State.values()) {
            boolean ready = st ==  VegetaReadiness.State.READY;
            // Only READY lets another way to Vegeta through.
            if (way.refuse(false, true, false, st) == ready) {
                wrong.add("another way to Vegeta is " + (ready ? "refused" : "let through") + " in state " + st);
            }
            if (way.refuse(true, true, false, st) || way.refuse(false, false, false, st) || way.refuse(false, true, true, st)) {
                wrong.add("a taken-over journey, another destination or a move within Vegeta is refused in state " + st);
            }
        }

        if (!leaver.home(true, false, true) || leaver.home(true, true, true)
                || leaver.home(false, false, true) || leaver.home(true, false, false)) {
            wrong.add("the pod of a journey cut short goes home where it should not, or stays on Vegeta where it should not");
        }
        return wrong;
    }

    private static List<String> verify(final Rule land) {
        final long limit = DEFAULT_WAIT_SECONDS * 20L;
        // The cases use the default limit rather than the configured one, so the outcome does not
        // depend on the config file. Each boundary is tested from both sides: limit - 1 waits and
        // limit times out.
        final Object[][] cases = {
                {VegetaReadiness.State.READY, 0L, Verdict.LAND},
                {VegetaReadiness.State.READY, limit + 100, Verdict.LAND},
                {VegetaReadiness.State.PREPARING, 0L, Verdict.WAIT},
                {VegetaReadiness.State.PREPARING, limit - 1, Verdict.WAIT},
                {VegetaReadiness.State.PREPARING, limit, Verdict.RETURN_TIMEOUT},
                {VegetaReadiness.State.NOT_PREPARED, 100L, Verdict.WAIT},
                {VegetaReadiness.State.NOT_PREPARED, limit, Verdict.RETURN_TIMEOUT},
                {VegetaReadiness.State.FAILED, 0L, Verdict.RETURN_FAILED},
                {VegetaReadiness.State.FAILED, limit + 1, Verdict.RETURN_FAILED},
                {VegetaReadiness.State.REFUSED, 0L, Verdict.RETURN_FAILED},
                {null, 0L, Verdict.RETURN_FAILED},
        };
        List<String> wrong = new ArrayList<>();
        for (Object[] c : cases) {
            final VegetaReadiness.State st = (VegetaReadiness.State) c[0];
            final long w = (Long) c[1];
            Verdict got = land.decide(st, w, limit);
            if (got != (Verdict) c[2]) {
                wrong.add(String.format(Locale.ROOT, "state %s after %d of %d ticks: %s, not %s", st, w, limit, got, c[2]));
            }

        }
        return wrong;
    }
}
