package com.nornelio.dmzsparking.companion;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * Gegenproben der Begleiter-Regeln: jede Regel, die eine Probe bricht,
 * landet als Zeile in der Liste.
 */
public final class CompanionCheck {

    private CompanionCheck() {
    }

    /**
     * Every part appends to the same list, and nothing stops early, so one run lists every broken
     * rule. An empty result means all probes passed.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        record(wrong);
        modes(wrong);
        targets(wrong);
        places(wrong);
        strength(wrong);
        recruiting(wrong);
        school(wrong);
        schoolWords(wrong);
        values(wrong);
        wrong.addAll(CompanionOrders.check());
        several(wrong);
        wrong.addAll(CompanionFusion.check());
        wrong.addAll(NamekMerge.check());
        wrong.addAll(OwnWishes.check());
        return wrong;
    }

    // ===== mehrere Begleiter: Zahl, Wahl, Fächer ===========================

    private static void several(List<String> wrong) {
        // eine Zahl je Besitzer: voll ab der Zahl, die der Betreiber erlaubt
        if (CompanionRules.full(4, 5) || !CompanionRules.full(5, 5)
                || !CompanionRules.full(6, 5) || !CompanionRules.full(1, 0)) {
            wrong.add("an owner may take a companion past the operator's number, or not up to it");
        }
        // die Wahl: einer allein ist gemeint, bei mehreren wird gefragt, und
        // nie wird einer genommen, der ihm nicht gehört
        List<String> his = List.of("a:1", "b:2");
        // A null choice among several gives "which", never a guess. An empty list gives "none"
        // even when a key is named. A single companion with a null choice is taken.
        if (!"which".equals(CompanionRules.chosen(his, null).why())
                || !"b:2".equals(CompanionRules.chosen(his, "b:2").key())
                || !"not_yours".equals(CompanionRules.chosen(his, "c:3").why())
                || CompanionRules.chosen(his, "c:3").key() != null
                || !"none".equals(CompanionRules.chosen(List.of(), "a:1").why())
                || !"a:1".equals(CompanionRules.chosen(List.of("a:1"), null).key())) {
            wrong.add("a choice for a companion takes one that is not the owner's, or guesses among several");
        }
        // der Fächer: jeder steht auf einem eigenen Platz, keiner auf dem
        // eines anderen
        Set<Float> turns = new HashSet<>();
        for (int i = 0; i < 8; i++) {
            turns.add(CompanionRules.fan(i));
        }
        // Eight indices must give eight different angles, and index 0 must be exactly 0. The set
        // compares with Float.equals.
        if (CompanionRules.fan(0) != 0.0f || turns.size() != 8) {
            wrong.add("two companions are set on the same spot behind their owner");
        }
    }

    // ===== die Datensäule =================================================

    private static void record(List<String> wrong) {
        UUID owner = UUID.fromString("00000000-0000-0000-0000-00000000000a");
        CompanionRecord rec = CompanionRecord.recruited(owner, 100L, "dojo_schueler_1")
                .newBody(UUID.randomUUID());
        // lesen, was gespeichert wurde, kommt auf denselben Stand zurück
        CompoundTag saved = rec.write(null);
        // The extra key stands for a field only a later version writes. Reading must ignore it,
        // and the record must still equal the written one.
        saved.m_128359_("spaeter", "x");
        CompanionRecord back = CompanionRecord.read(saved);
        if (!rec.equals(back)) {
            wrong.add("a record does not read back as written: " + rec + " / " + back);
        }
        // Vorwärts: ein Block einer späteren Fassung verliert seine Felder
        // beim Schreiben nicht
        if (!"x".equals(back.write(saved).m_128461_("spaeter"))) {
            wrong.add("a field of a later version is lost on writing");
        }
        // ein leerer Block liest sich als kaputt, daheim, ohne Körper
        CompanionRecord empty = CompanionRecord.read(new CompoundTag());
        if (!empty.broken() || empty.mode() != CompanionRecord.Mode.HOME
                || empty.generation() != 0 || empty.body() != null
                || empty.knockedOut()) {
            wrong.add("an empty block does not read as broken, at home, generation 0, no body, not knocked out");
        }
        // ein Modus, den diese Fassung nicht kennt, liest sich als daheim
        CompoundTag odd = rec.write(null);
        odd.m_128359_("modus", "fliegt");
        if (CompanionRecord.read(odd).mode() != CompanionRecord.Mode.HOME) {
            wrong.add("an unknown mode does not read as home");
        }
        // wartet, aber ohne Ort: daheim
        CompoundTag waitNowhere = rec.write(null);
        waitNowhere.m_128359_("modus", "wartet");
        // The mode still says waiting but the place key is removed. Such a tag must fall back to
        // home.
        waitNowhere.m_128473_("wartet_ort");
        if (CompanionRecord.read(waitNowhere).mode()
                != CompanionRecord.Mode.HOME) {
            wrong.add("waiting without a place does not read as home");
        }
        // der Warteort übersteht das Speichern
        CompanionRecord waiting = rec.waiting(
                new CompanionRecord.Spot("minecraft:overworld", new BlockPos(1, 64, -3)));
        if (!waiting.equals(CompanionRecord.read(waiting.write(null)))) {
            wrong.add("a waiting record's place does not survive saving");
        }
        // und kein Block, kein Begleiter
        if (CompanionRecord.read(null) != null) {
            wrong.add("no block reads as a record - every person would be a companion");
        }
    }

    // ===== die Lebenszustände =============================================

    private static void modes(List<String> wrong) {
        UUID owner = UUID.randomUUID();
        CompanionRecord fresh = CompanionRecord.recruited(owner, 0L, "dojo_schueler_1");
        // frisch gewonnen: folgt, hat noch keinen Körper und wünscht sich einen
        if (fresh.mode() != CompanionRecord.Mode.FOLLOWS || fresh.generation() != 0
                || fresh.body() != null || !fresh.wantsBody()) {
            wrong.add("a recruited companion does not follow without a body and want one");
        }
        // ein neuer Körper hebt die Generation und ist der eine Körper
        UUID first = UUID.randomUUID();
        CompanionRecord one = fresh.newBody(first);
        // owns needs both the current generation and the body id. newBody raises the generation by
        // one, from 0 to 1 here.
        if (one.generation() != 1 || !one.owns(1, first)) {
            wrong.add("a new body does not raise the generation and become the one body");
        }
        // eine ältere Generation, eine fremde Kennung oder keine wird nicht
        // für seinen Körper gehalten
        if (one.owns(0, first) || one.owns(1, UUID.randomUUID()) || one.owns(1, null)) {
            wrong.add("a body of an older generation, another id or none is taken for the one body");
        }
        // nach einem zweiten Körper gilt der erste nicht mehr
        CompanionRecord two = one.bodyGone().newBody(UUID.randomUUID());
        if (two.owns(1, first) || two.generation() != 2) {
            wrong.add("after a second body the first one is still taken for his");
        }
        // ohne Körper heißt es unterwegs, nicht mehr neben dir
        if (one.bodyGone().mode() != CompanionRecord.Mode.AWAY
                || one.bodyGone().body() != null) {
            wrong.add("a following companion without a body is not on his way");
        }
        // wer wartet, wartet weiter, auch wenn der Körper fehlt
        CompanionRecord waiting = one.waiting(new CompanionRecord.Spot("minecraft:overworld",
                BlockPos.f_121853_));
        if (waiting.bodyGone().mode() != CompanionRecord.Mode.WAITS) {
            wrong.add("losing the body turns waiting into following");
        }
        // daheim hat er keinen Körper beim Besitzer und wünscht sich keinen
        if (one.withMode(CompanionRecord.Mode.HOME).body() != null
                || one.withMode(CompanionRecord.Mode.HOME).wantsBody()) {
            wrong.add("a companion at home keeps a body beside the owner");
        }
        // die Ohnmacht zählt die Spielzeit des Besitzers; solange sie dauert,
        // wünscht er sich keinen Körper
        CompanionRecord out = one.played(1000L)
                .knockedOut(6000L);             // Ohnmacht 5 Minuten
        if (!out.knockedOut() || out.wantsBody() || out.body() != null
                || out.mode() != CompanionRecord.Mode.AWAY) {
            wrong.add("a knocked-out companion still wants a body");
        }
        // kurz vor dem Ende ist er noch ohnmächtig
        if (!out.played(5960L).knockedOut()) {
            wrong.add("a knock-out ends before its 5 minutes");
        }
        // nach den 5 Minuten Spielzeit kommt er auf die Beine
        CompanionRecord up = out.played(6000L);
        if (up.knockedOut() || !up.wantsBody()) {
            wrong.add("a knock-out does not end after its 5 minutes of the owner's play time");
        }
        // recovered clears the end time to 0 and keeps the owner.
        if (up.recovered().knockedOutUntil() != 0L
                || up.recovered().owner() != owner) {
            wrong.add("back on his feet the knock-out is not cleared, or the owner changes");
        }
        // die Uhr geht nirgends rückwärts
        if (one.played(-50L).active() != one.active()) {
            wrong.add("the clock runs backwards");
        }
    }

    // ===== wen er bekämpft ================================================

    /** Eine Spielsituation, in der ein Begleiter einen Feind sieht. */
    private record Case(String what, CompanionRules.Seen seen, boolean fights) {
    }

    /**
     * The booleans are positional and fill the Seen fields in this order. Swapping two shifts a
     * case's meaning without any compile error. Fields three to five are always false here.
     */
    private static CompanionRules.Seen seen(CompanionRules.Kind kind, boolean marked,
            boolean bound, boolean why, boolean inBout, boolean scene, boolean arena,
            boolean joins) {
        // die drei hier nicht geprüften Felder stehen auf false
        return new CompanionRules.Seen(kind, marked, false,
                false, false, bound, why, inBout, scene, arena, joins);
    }

    // Die Wahrheitstabelle:
    //   K1  ein beliebiger Feind, mit Grund      -> gekämpft
    //   K1  ein beliebiger Feind, ohne Grund     -> nicht gekämpft
    //   K2  ein Spieler, auch mit Grund          -> nicht gekämpft
    //   K2  der Spieler im Kampf des Besitzers   -> gekämpft (Ausnahme)
    //       ein Feind in diesem Kampf            -> nicht gekämpft (nur der Spieler)
    //   K3  ein Questfeind                       -> nicht gekämpft
    //   K3  derselbe, wenn eine spätere Regel
    //       ihn mitmachen lässt                  -> gekämpft
    //   K3  derselbe, ohne Grund                 -> nicht gekämpft
    //   K3  ein Arena- oder Sparfeind            -> nicht gekämpft
    //   K4  ein Meister                          -> nicht gekämpft
    //   K4  ein Questgeber                       -> nicht gekämpft
    //   K4  ein Bewohner                         -> nicht gekämpft
    //   K4  eine Schutzgestalt                   -> nicht gekämpft
    //   K4  eine klassische Figur                -> nicht gekämpft
    //   K4  ein Tier des Besitzers               -> nicht gekämpft
    //   K4  ein Dorfbewohner oder Golem          -> nicht gekämpft
    //       ein anderer Begleiter                -> nicht gekämpft
    //       ein Feind, während der Besitzer an
    //       einer Szene steht (§4.3)             -> nicht gekämpft
    //   K5  ein Feind, während der Besitzer im
    //       Arenakampf steht                     -> nicht gekämpft
    private static final List<Case> CASES = List.of(
            new Case("an ordinary enemy with a reason (K1)",
                    seen(CompanionRules.Kind.OTHER, false, false, true, false, false, false, false),
                    true),
            new Case("an ordinary enemy without a reason (K1)",
                    seen(CompanionRules.Kind.OTHER, false, false, false, false, false, false, false),
                    false),
            new Case("a player, even with a reason (K2)",
                    seen(CompanionRules.Kind.PLAYER, false, false, true, false, false, false, false),
                    false),
            new Case("the bout's player (K2 exception)",
                    seen(CompanionRules.Kind.PLAYER, false, false, true, true, false, false, false),
                    true),
            new Case("an enemy in a bout (only the player)",
                    seen(CompanionRules.Kind.OTHER, false, false, true, true, false, false, false),
                    false),
            new Case("a quest enemy (K3, E3 first step)",
                    seen(CompanionRules.Kind.OTHER, true, false, true, false, false, false, false),
                    false),
            new Case("a quest enemy a later rule lets him join",
                    seen(CompanionRules.Kind.OTHER, true, false, true, false, false, false, true),
                    true),
            new Case("a quest enemy a later rule lets him join, without a reason",
                    seen(CompanionRules.Kind.OTHER, true, false, false, false, false, false, true),
                    false),
            new Case("an arena or sparring opponent (K3)",
                    seen(CompanionRules.Kind.OTHER, false, true, true, false, false, false, false),
                    false),
            new Case("a master (K4)",
                    seen(CompanionRules.Kind.MASTER, false, false, true, false, false, false, false),
                    false),
            new Case("a quest giver (K4)",
                    seen(CompanionRules.Kind.QUEST_NPC, false, false, true, false, false, false, false),
                    false),
            new Case("a resident (K4)",
                    seen(CompanionRules.Kind.RESIDENT, false, false, true, false, false, false, false),
                    false),
            new Case("a protected figure (K4)",
                    seen(CompanionRules.Kind.PROTECTED, false, false, true, false, false, false, false),
                    false),
            new Case("a classic figure (K4)",
                    seen(CompanionRules.Kind.CLASSIC_CAST, false, false, true, false, false, false, false),
                    false),
            new Case("a pet (K4)",
                    seen(CompanionRules.Kind.OWNED_ANIMAL, false, false, true, false, false, false, false),
                    false),
            new Case("a villager or golem (K4)",
                    seen(CompanionRules.Kind.VILLAGER, false, false, true, false, false, false, false),
                    false),
            new Case("another companion",
                    seen(CompanionRules.Kind.COMPANION, false, false, true, false, false, false, false),
                    false),
            new Case("an enemy while the owner is at a scene (§4.3)",
                    seen(CompanionRules.Kind.OTHER, false, false, true, false, true, false, false),
                    false),
            new Case("an enemy while the owner is in an arena fight (K5)",
                    seen(CompanionRules.Kind.OTHER, false, false, true, false, false, true, false),
                    false));

    /**
     * One line per case where the rule disagrees with the expected answer. An empty list means the
     * rule matches the whole table.
     */
    private static List<String> against(Predicate<CompanionRules.Seen> rule) {
        List<String> out = new ArrayList<>();
        for (Case c : CASES) {
            if (rule.test(c.seen()) != c.fights()) {
                out.add(c.what() + (c.fights() ? " is not fought" : " is fought"));
            }
        }
        return out;
    }

    private static void targets(List<String> wrong) {
        // das echte Gesetz besteht die Tabelle...
        wrong.addAll(against(CompanionRules::mayTarget));
        // ...und falsche Regeln fallen durch, sonst bewiese die Tabelle nichts
        if (against(seen -> seen.why()).isEmpty()) {
            wrong.add("Gegenprobe: 'any reason is enough' passes the table - it proves nothing");
        }
        if (against(seen -> false).isEmpty()) {
            wrong.add("Gegenprobe: 'never fight' passes the table - it proves nothing");
        }
        if (against(seen -> seen.why() && seen.kind() != CompanionRules.Kind.PLAYER).isEmpty()) {
            wrong.add("Gegenprobe: a rule blind to quest marks and residents passes the table - it proves nothing");
        }

        // mit leerer Beteiligung tritt keiner an
        if (Participation.NONE.joins(null, null)
                || Participation.joins(null, null)) {
            wrong.add("the first step (E3) lets him into marked fights");
        }
    }

    // ===== nicht überall dabei ============================================

    private static void places(List<String> wrong) {
        // auf der Erde und auf Namek ein Körper neben einem lebenden Besitzer
        if (!CompanionRules.bodyAllowed("minecraft:overworld", true, false, false, false, false)
                || !CompanionRules.bodyAllowed("dmzsparking:namek", true, false, false, false, false)) {
            wrong.add("no body beside a living owner on the Earth or on Namek");
        }
        // in keiner der ausgenommenen Welten ein Körper
        for (String world : CompanionRules.NO_BODY_WORLDS) {
            if (CompanionRules.bodyAllowed(world, true, false, false, false, false)) {
                wrong.add("a body is set in " + world);
            }
        }
        // die Welt der Toten und der Weltraum stehen in der Liste
        if (!CompanionRules.NO_BODY_WORLDS.contains("dragonminez:otherworld")
                || !CompanionRules.NO_BODY_WORLDS.contains("dmzsparking:space")) {
            wrong.add("the other world of the dead or space allows a body (R7/R3)");
        }

        // kein Körper neben einem toten oder zuschauenden Besitzer, auf einer
        // Reise, im eigenen Prolog, im Arenakampf oder ohne Welt
        if (CompanionRules.bodyAllowed("minecraft:overworld", false, false, false, false, false)
                || CompanionRules.bodyAllowed("minecraft:overworld", true, true, false, false, false)
                || CompanionRules.bodyAllowed("minecraft:overworld", true, false, true, false, false)
                || CompanionRules.bodyAllowed("minecraft:overworld", true, false, false, true, false)
                || CompanionRules.bodyAllowed("minecraft:overworld", true, false, false, false, true)
                || CompanionRules.bodyAllowed(null, true, false, false, false, false)) {
            wrong.add("a body is set beside a dead or spectating owner, on a journey, in his own prologue, in an arena fight or nowhere");
        }

        // Aufholen ab mehr als 48 Blöcken, in einer anderen Welt sofort
        double edge = 48.0;
        if (CompanionRules.mustCatchUp(true, edge * edge)
                || !CompanionRules.mustCatchUp(true, (edge + 0.01) * (edge + 0.01))
                || !CompanionRules.mustCatchUp(false, 0.0)) {
            wrong.add("catching up is not from exactly 48 blocks, or not at once in another world");
        }
    }

    // ===== die Stärke, und nie 0 auf dem Schild ===========================

    private static void strength(List<String> wrong) {
        // nie 0
        if (CompanionRules.startPower(0L) < 1L
                || CompanionRules.cap(0L) < 1L
                || CompanionRules.shown(0L, 0L) < 1L) {
            wrong.add("a power of 0 is shown (Tor 7: never 0)");
        }
        // Anfang ein Viertel, Decke die Hälfte der Stärke des Besitzers
        if (CompanionRules.startPower(1000L) != 250L
                || CompanionRules.cap(1000L) != 500L) {
            wrong.add("start is not a quarter and the cap not half of the owner's power");
        }
        // jede Minute Training ein Schritt nach oben, ohne die Decke zu
        // durchstoßen - nie nach unten, nie drüber
        long power = 250L;
        // 2000 minutes, alternating bout and no bout, must never step down or past 500, and must
        // end exactly at the cap. A growth that stalls below the cap fails here.
        for (int minute = 0; minute < 2000; minute++) {
            long next = CompanionRules.grow(power, 500L, 1, (minute % 2 == 0));
            if (next < power || next > 500L) {
                wrong.add("growth goes down or past the cap: " + power + " -> " + next);
                break;
            }
            power = next;
        }
        if (power != 500L) {
            wrong.add("two thousand minutes of training do not reach the cap: " + power);
        }
        // ohne Training kein Wachstum
        if (CompanionRules.grow(300L, 500L, 0, false) != 300L) {
            wrong.add("no training still grows");
        }
        // ein Kampf mit dem Besitzer zählt mehr als Training allein
        if (CompanionRules.grow(250L, 500L, 1, true)
                <= CompanionRules.grow(250L, 500L, 1, false)) {
            wrong.add("a bout with the owner does not count more than training alone");
        }
        // die gezeigte Stärke ist seine eigene, gedeckelt auf die Hälfte der
        // jetzigen Stärke des Besitzers
        if (CompanionRules.shown(900L, 1000L) != 500L
                || CompanionRules.shown(300L, 1000L) != 300L) {
            wrong.add("the shown power is not his own under the cap of the owner's power now");
        }

    }

    // ===== Anwerben und Zurückholen =======================================

    private static void recruiting(List<String> wrong) {
        // ein faires Anwerben eines umherziehenden Kämpfers wird nicht abgelehnt
        double near = 9.0;
        Recruit.Kind r = Recruit.Kind.RECRUIT;
        if (Recruit.refusal(false, false, true, true, near, r, false, false,
                true, true, false, false) != null) {
            wrong.add("a fair recruiting of a roaming fighter is refused");
        }

        // die Ablehnungen, jede mit ihrem Grund
        String[][] expected = {
                { "twice", String.valueOf(Recruit.refusal(true, false, true, true,
                        near, r, false, false, true, true, false, false)) },
                { "stale", String.valueOf(Recruit.refusal(false, true, true, true,
                        near, r, false, false, true, true, false, false)) },
                { "gone", String.valueOf(Recruit.refusal(false, false, false, true,
                        near, r, false, false, true, true, false, false)) },
                { "gone", String.valueOf(Recruit.refusal(false, false, true, false,
                        near, r, false, false, true, true, false, false)) },
                { "far", String.valueOf(Recruit.refusal(false, false, true, true,
                        100.0, r, false, false, true, true, false, false)) },
                { "has_one", String.valueOf(Recruit.refusal(false, false, true, true,
                        near, r, true, false, true, true, false, false)) },
                { "taken", String.valueOf(Recruit.refusal(false, false, true, true,
                        near, r, false, true, true, true, false, false)) },
                { "no_bout", String.valueOf(Recruit.refusal(false, false, true, true,
                        near, r, false, false, false, true, false, false)) },
                { "origin", String.valueOf(Recruit.refusal(false, false, true, true,
                        near, r, false, false, true, true, true, false)) },
                { "scene", String.valueOf(Recruit.refusal(false, false, true, true,
                        near, r, false, false, true, true, false, true)) },
                { "roaming_only", String.valueOf(Recruit.refusal(false, false, true, true,
                        near, r, false, false, true, false, false, false)) }, };
        for (String[] e : expected) {
            if (!e[0].equals(e[1])) {
                wrong.add("recruiting refused as '" + e[1] + "' where it must be '" + e[0] + "'");
            }
        }

        // die Reichweite ist genau 6 Blöcke
        double reach = 6.0;
        // The boundary is inclusive: exactly 36 passes, 6.01 squared is refused.
        if (Recruit.refusal(false, false, true, true, reach * reach, r,
                false, false, true, true, false, false) != null
                || Recruit.refusal(false, false, true, true, (reach + 0.01) * (reach + 0.01), r,
                        false, false, true, true, false, false) == null) {
            wrong.add("the reach is not exactly " + reach + " blocks");
        }

        // einer gehört einem: wer ihn als Zweiter anwirbt, bekommt "taken"
        boolean[] taken = { false };
        String first = Recruit.refusal(false, false, true, true, near, r,
                false, taken[0], true, true, false, false);
        taken[0] = (first == null);
        String second = Recruit.refusal(false, false, true, true, near, r,
                false, taken[0], true, true, false, false);
        if (first != null || !"taken".equals(second)) {
            wrong.add("two players recruiting the same fighter both get him ("
                    + first + ", " + second + ")");
        }

        // zurückholen darf ihn nur sein Besitzer, ohne Kampf
        Recruit.Kind f = Recruit.Kind.FETCH;
        // For FETCH, the seventh argument, which refuses a recruit as "has_one", is what lets the
        // fetch through. The bout flags stay false because fetching needs no fight.
        if (Recruit.refusal(false, false, true, true, near, f,
                true, false, false, false, false, false) != null
                || !"taken".equals(Recruit.refusal(false, false, true, true, near, f,
                        false, true, false, false, false, false))) {
            wrong.add("fetching a companion from the school is refused to his owner or allowed to another");
        }
    }

    // ===== die Schule =====================================================

    // Schlüssel, deren Texte die Schule nennen dürfen.
    private static final List<String> SCHOOL_KEPT = List.of(
            "quest.dmzsparking.", "message.dmzsparking.classic.",
            "prologue.dmzsparking.human.", "prologue.dmzsparking.half.",
            "gui.dmzsparking.start.prologue.human.",
            "gui.dmzsparking.start.unavailable.school",
            "resident.dmzsparking.say.erde.",
            "entity.dmzsparking.school",
            "gui.dmzsparking.lesson.school.");

    // Chat-Schlüssel des Begleiters, die eine eigene ".fighter"-Fassung für
    // Begleiter ohne Schule brauchen.
    private static final List<String> SCHOOL_ROUTED = List.of(
            "home", "released", "mode.zuhause", "offer.fetch", "dismiss.preview",
            "button.home", "hover.home",
            "refused.at_school");

    // Chat-Schlüssel des Begleiters, die die Schule nennen dürfen, weil sie
    // nur zur Schule gehören.
    private static final List<String> SCHOOL_GATED = List.of(
            "school.building", "school.failed", "school.off", "offer.bout.how",
            "hover.spar");

    private static void schoolWords(List<String> wrong) {
        // Wortwahl: ohne Schule redet dieselbe Stelle anders, der Kämpfer nie
        // von der Schule
        if (!"home".equals(Companions.wordFor(false, true, "home"))
                || !"home.fighter".equals(Companions.wordFor(false, false, "home"))
                || !"home.fighter".equals(Companions.wordFor(true, true, "home"))) {
            wrong.add("a companion names the school without the operator's switch, or a fighter is sent to it");
        }

        // und jede Sprachdatei: außer den erlaubten Schlüsseln nennt kein Text
        // die Schule
        String c = "chat.dmzsparking.companion.";
        Map<String, String> word = Map.of(
                "en_us", "school", "es_es", "escuela", "es_mx", "escuela",
                "pt_br", "escola",
                "de_de", "schule");
        for (Map.Entry<String, String> lang
                : word.entrySet()) {
            // A missing language file makes the reader throw instead of skipping silently, and the
            // catch below reports it. A value that is not a plain string also ends the scan of
            // that file at that point.
            try (InputStream in = CompanionCheck.class.getResourceAsStream(
                    "/assets/dmzsparking/lang/" + lang.getKey() + ".json")) {
                JsonObject texts = JsonParser.parseReader(
                        new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : texts.entrySet()) {
                    String k = e.getKey();
                    boolean kept = SCHOOL_KEPT.stream().anyMatch(k::startsWith)
                            || (k.startsWith(c) && (SCHOOL_ROUTED.contains(k.substring(c.length()))
                                    || SCHOOL_GATED.contains(k.substring(c.length()))));
                    // The search is a lower-cased substring match, so compounds that contain the
                    // word are caught as well. Locale.ROOT keeps the lower-casing the same on
                    // every system.
                    if (!kept && e.getValue().getAsString().toLowerCase(Locale.ROOT).contains(lang.getValue())) {
                        wrong.add(lang.getKey() + " names the school in " + k
                                + " - no school without the operator's switch");
                    }
                }
                // außer im Deutschen braucht jeder umgeleitete Schlüssel seine
                // ".fighter"-Fassung
                for (String r : SCHOOL_ROUTED) {
                    // German needs no ".fighter" variants. Elsewhere a variant is required only
                    // for routed keys the file actually has.
                    if (!"de_de".equals(lang.getKey()) && texts.has(c + r)
                                && !texts.has(c + r + ".fighter")) {
                        wrong.add(lang.getKey() + " lacks " + c + r + ".fighter - a student without the school would read the school's words");
                    }
                }
            } catch (Exception unreadable) {
                wrong.add(lang.getKey() + " could not be read for the school words: " + unreadable);
            }
        }
    }

    private static void school(List<String> wrong) {
        // zwei verschiedene Plätze, jeder führt zu seiner Gestalt und zurück
        if (School.PLACES.size() != 2 || School.ROLES.size() != 2
                || School.PLACES.get(0).equals(School.PLACES.get(1))) {
            wrong.add("the school has not two distinct student places");
        }
        // Each place must map to its role and back to the same place.
        for (String place : School.PLACES) {
            if (!place.equals(School.placeOfRole(School.roleOfPlace(place)))) {
                wrong.add("the student place " + place + " does not lead to its figure and back");
            }
        }
        // der Meister, der Sparkörper und andere Rollen haben keinen
        // Schülerplatz
        for (String other : new String[] { "meister", "spar", "ziel", "", null }) {
            if (School.placeOfRole(other) != null) {
                wrong.add("the school's " + other + " counts as a student"
                        + " - the master or a spar body could be taken along");
            }
        }
        // was kein Schülerplatz ist, hat keine Gestalt
        if (School.roleOfPlace("dojo_schueler_3") != null || School.roleOfPlace(null) != null) {
            wrong.add("a place that is no school place has a student figure");
        }

        // ein fairer Trainingskampf braucht weder einen Sieg zuvor noch einen
        // freien Begleiter-Platz
        double near = 9.0;
        Recruit.Kind b = Recruit.Kind.BOUT;
        // A bout passes with the seventh argument true, the one that refuses a recruit as
        // "has_one", so a full companion slot does not block training.
        if (Recruit.refusal(false, false, true, true, near, b,
                false, false, false, false, false, false) != null
                || Recruit.refusal(false, false, true, true, near, b,
                        true, false, false, false, false, false) != null) {
            wrong.add("a fair training bout is refused, asks for a win first or for a free companion slot");
        }

        // die Ablehnungen, jede mit ihrem Grund
        String[][] expected = {
                { "twice", String.valueOf(Recruit.refusal(true, false, true, true,
                        near, b, false, false, false, false, false, false)) },
                { "stale", String.valueOf(Recruit.refusal(false, true, true, true,
                        near, b, false, false, false, false, false, false)) },
                { "gone", String.valueOf(Recruit.refusal(false, false, false, true,
                        near, b, false, false, false, false, false, false)) },
                { "far", String.valueOf(Recruit.refusal(false, false, true, true,
                        100.0, b, false, false, false, false, false, false)) },
                { "taken", String.valueOf(Recruit.refusal(false, false, true, true,
                        near, b, false, true, false, false, false, false)) },
                { "origin", String.valueOf(Recruit.refusal(false, false, true, true,
                        near, b, false, false, false, false, true, false)) },
                { "scene", String.valueOf(Recruit.refusal(false, false, true, true,
                        near, b, false, false, false, false, false, true)) } };
        for (String[] e : expected) {
            if (!e[0].equals(e[1])) {
                wrong.add("a training bout refused as '" + e[1]
                        + "' where it must be '" + e[0] + "'");
            }
        }

        // zwei Spieler dürfen mit demselben Schüler kämpfen, und ein
        // gewonnener Kampf macht ihn nicht zum Begleiter
        String first = Recruit.refusal(false, false, true, true, near, b,
                false, false, false, false, false, false);
        String second = Recruit.refusal(false, false, true, true, near, b,
                false, false, false, false, false, false);
        String takes = Recruit.refusal(false, false, true, true, near,
                Recruit.Kind.RECRUIT, false, false, true, false, false, false);
        if (first != null || second != null || !"roaming_only".equals(takes)) {
            wrong.add("two players' bouts with one student are refused, or a won bout lets a student go along");
        }
    }

    private static void values(List<String> wrong) {
    }
}
