package com.nornelio.dmzsparking.vegeta;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.ReportOnce;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * <p><b>Die Anpassung an Vegetas Schwerkraft.</b></p>
 *
 * <p>Je Dimension wird eine Stufe mit ihrem Fortschritt im gespeicherten Baum abgelegt. Aus der Stufe
 * ergibt sich der gefühlte Wert: zuerst unserer, dann Stufe für Stufe leichter, am Ende DMZs Grundwert.
 * Ein kaputter Abschnitt wird als Stufe 0 gelesen und nicht überschrieben.</p>
 */
public final class VegetaAdaptation {

    /** Der Abschnitt mit den Anpassungs-Einträgen im gespeicherten Baum. */
    static final String ADAPTATION = "adaptation";

    private VegetaAdaptation() {
    }

    /**
     * Die gelesene Anpassung. {@code broken} meldet, dass der Abschnitt vorhanden, aber nicht lesbar war:
     * "nicht gespeichert" und "kaputt" sind nicht dasselbe.
     */
    record State(int stage, int progress, boolean broken) {


        public State(int stage, int progress, boolean broken) {
            this.stage = stage;
            this.progress = progress;
            this.broken = broken;
        }


        public int stage() {
            return stage;
        }


        public int progress() {
            return progress;
        }


        public boolean broken() {
            return broken;
        }
    }

    /**
     * Die Stufe einer Dimension aus dem Rohbaum lesen - die reine Seite, damit sie
     * ohne Welt geprüft wird. Fehlt der Eintrag, ist die Stufe 0. Ist der Abschnitt
     * kaputt, wird er als Stufe 0 gelesen und als kaputt gemeldet.
     */
    static State read(CompoundTag root, String dimension, String who) {
        // Der Abschnitt ist eine Liste (9) von Verbunden. Alles andere darunter ist kaputt,
        // nicht leer: er wird nicht mit Nullen überschrieben.
        if (root.m_128441_(ADAPTATION) && !root.m_128425_(ADAPTATION, 9)) {
            // A section that exists but has another type is reported as broken and read as stage
            // 0. Nothing here changes the tree, so the stored value stays as it is.
            return broken(who, "adaptation is not a list");
        }
        // Eine leere Liste trägt keinen Elementtyp und gilt als leer; eine volle muss Verbunde (10) halten.
        if (root.m_128423_(ADAPTATION) instanceof ListTag raw
                && !raw.isEmpty() && raw.m_7264_() != 10) {
            return broken(who, "adaptation holds no entries of the expected kind");
        }
        // After the two checks above, the section is absent, empty or a list of compounds, so this
        // read sees every stored entry.
        final ListTag list = root.m_128437_(ADAPTATION, 10);
        for (int i = 0; i < list.size(); i++) {
            final CompoundTag entry = list.m_128728_(i);
            // Ein Eintrag ohne Dimension (Text, 8) macht den Abschnitt kaputt.
            if (!entry.m_128425_("dim", 8)) {
                // One entry without a dimension breaks the whole section, even when another entry
                // matches. Entries after the first match are never inspected.
                return broken(who, "an adaptation entry without its dimension");
            }
            if (!dimension.equals(entry.m_128461_("dim"))) {
                continue;
            }
            // 99 steht für jeden Zahlentyp.
            if (entry.m_128441_("stage") && !entry.m_128425_("stage", 99)
                    || entry.m_128441_("progress") && !entry.m_128425_("progress", 99)) {
                // A missing stage or progress is not broken. It reads as 0 below.
                return broken(who, "an adaptation field that is not a number");
            }
            // Negative stored values are clamped to 0. The first entry that matches wins.
            return new State(Math.max(0, entry.m_128451_("stage")),
                    Math.max(0, entry.m_128451_("progress")), false);
        }
        return new State(0, 0, false);
    }

    /** Einen kaputten Abschnitt einmal je Träger melden und als Stufe 0 lesen. */
    private static State broken(String who, String what) {
        // A null who reports nothing, so write and check can test the section silently. Otherwise
        // the warning appears once per who.
        if (who != null && ReportOnce.first("vegeta-adaptation-broken:" + who)) {
            DMZSparking.LOGGER.warn("[Gravity] {}: the adaptation record is broken ({}) - read as stage 0, left as it is.",
                    who, what);
        }
        return new State(0, 0, true);
    }

    /**
     * Eine Stufe schreiben. Ein kaputter Abschnitt wird nicht angefasst.
     */
    static void write(CompoundTag root, String dimension, int stage, int progress, long gameTime) {
        // Reads without a who so that a write never logs. A broken section is left exactly as it
        // was, and check relies on that.
        if (read(root, dimension, null).broken()) {
            return;
        }
        final ListTag list = root.m_128437_(ADAPTATION, 10);
        final CompoundTag entry = new CompoundTag();
        entry.m_128359_("dim", dimension);
        entry.m_128405_("stage", stage);
        entry.m_128405_("progress", progress);
        entry.m_128356_("gameTime", gameTime);
        // Ein bestehender Eintrag für diese Dimension wird ersetzt, sonst wird einer angehängt.
        for (int i = 0; i < list.size(); i++) {
            if (dimension.equals(list.m_128728_(i).m_128461_("dim"))) {
                list.set(i, entry);
                // Putting the list back matters when the section did not exist yet, because the
                // list fetched above is then not part of root.
                root.m_128365_(ADAPTATION, list);
                return;
            }
        }
        list.add(entry);
        root.m_128365_(ADAPTATION, list);
    }

    /**
     * Der gefühlte Wert einer Stufe: Stufe 0 behält unseren Wert, jenseits der Stufenliste gilt DMZs
     * Grundwert, dazwischen der Wert der Stufe - gedeckelt durch unseren und nicht unter DMZs Grundwert.
     */
    static double felt(int stage, List<? extends Number> stages, double ours, double dmzDefault) {
        // A negative stage counts as stage 0.
        if (stage <= 0) {
            return ours;
        }
        if (stage > stages.size()) {
            return dmzDefault;
        }
        // With stages [6, 3], ours 10 and default 1, stage 1 gives 6, stage 2 gives 3 and stage 3
        // gives 1. Ours 4 caps stage 1 at 4, and default 5 lifts stage 2 to 5. If the default
        // exceeds ours, the default wins.
        return Math.max(dmzDefault, Math.min(ours, stages.get(stage - 1).doubleValue()));
    }

    /** Prüft Lesen, Schreiben und den gefühlten Wert ohne Welt. */
    public static java.util.List<String> check() {
        final java.util.List<String> out = new java.util.ArrayList<>();
        final String vegeta = "dmzsparking:vegeta";
        CompoundTag root = new CompoundTag();
        // Record equality compares all three fields, broken included.
        if (!read(root, vegeta, null).equals(new State(0, 0, false))) {
            out.add("a missing adaptation record is not stage 0");
        }
        // Schreiben ersetzt je Dimension: nie zwei Einträge für dieselbe Welt.
        write(root, vegeta, 2, 5, 1L);
        write(root, vegeta, 1, 4, 2L);
        if (!read(root, vegeta, null).equals(new State(1, 4, false))
                || root.m_128437_(ADAPTATION, 10).size() != 1) {
            out.add("writing a stage does not replace the one entry for Vegeta");
        }
        // Ein kaputter Abschnitt wird als kaputt gelesen und nicht überschrieben.
        final CompoundTag wrongType = new CompoundTag();
        wrongType.m_128359_(ADAPTATION, vegeta);
        final CompoundTag badField = new CompoundTag();
        write(badField, vegeta, 1, 0, 1L);
        // A text value where a number belongs makes the entry broken.
        badField.m_128437_(ADAPTATION, 10).m_128728_(0).m_128359_("stage", "two");
        // Copies are taken before the writes to prove that write leaves a broken section
        // untouched.
        final CompoundTag keptA = wrongType.m_6426_();
        final CompoundTag keptB = badField.m_6426_();
        write(wrongType, vegeta, 2, 0, 3L);
        write(badField, vegeta, 2, 0, 3L);
        if (!read(wrongType, vegeta, null).broken() || !read(badField, vegeta, null).broken()
                || !keptA.equals(wrongType) || !keptB.equals(badField)) {
            out.add("a broken adaptation record is not read as stage 0, or is rewritten");
        }
        // x10 -> x6 -> x3 -> Grundwert, gedeckelt durch unseren, nicht unter dem Grundwert.
        final List<Double> stages = List.of(6.0, 3.0);
        if (felt(0, stages, 10.0, 1.0) != 10.0 || felt(1, stages, 10.0, 1.0) != 6.0
                || felt(2, stages, 10.0, 1.0) != 3.0 || felt(3, stages, 10.0, 1.0) != 1.0
                || felt(1, stages, 4.0, 1.0) != 4.0 || felt(2, stages, 10.0, 5.0) != 5.0) {
            out.add("the felt value is not x10 -> x6 -> x3 -> default, capped by ours and floored by the default");
        }
        return out;
    }
}
