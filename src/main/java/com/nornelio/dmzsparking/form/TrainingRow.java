package com.nornelio.dmzsparking.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;

/**
 * The training picker's display model. One row per training: status, name, best, the need
 * line and the prerequisite bullets, and how rows travel on the wire.
 */
public record TrainingRow(int id, String name, int status, int best, Component need, List<TrainingRow.Req> reqs) {

    /** A prerequisite bullet: whether it is met, and its text. */
    public record Req(boolean met, Component text) { }

    public TrainingRow(int id, String name, int status, int best, Component need) {
        // Rows built without bullets get an empty list that cannot be added to.
        this(id, name, status, best, need, List.of());
    }

    /** Row statuses. */
    public static final int LOCKED = 0;
    public static final int READY = 1;
    public static final int CURRENT = 2;

    public static final int DONE = 3;

    public static final int OPTIONAL = 4;

    /** Caps on rows and bullets per packet. */
    private static final int MAX = 24;
    private static final int MAX_REQS = 16;

    /** The key by which the screen renders the best entry. */
    public String bestKey() {
        // A positive best is shown whatever the status. A DONE row without one reads as earned,
        // every other row as none.
        return best > 0 ? "best" : status == DONE ? "best.earned" : "best.none";
    }

    /** A refusal is the reason in red. */
    public static Component refusal(Component why) {
        return why.m_6881_()
                .m_130940_(ChatFormatting.RED);
    }

    /** A line counts as a refusal when its own style is red. */
    public static boolean refused(Component c) {
        return TextColor.m_131270_(ChatFormatting.RED)
                .equals(c.m_7383_().m_131135_());
    }

    /** One bullet per rule, its text keyed by the rule's name. */
    public static List<Req> reqs(Map<String, Boolean> rules) {
        List<Req> out = new ArrayList<>();
        // Bullets follow the map's iteration order. A null value fails when it is unboxed into
        // met.
        rules.forEach((k, met) -> out
                .add(new Req(met, Component.m_237115_("training.dmzsparking." + k))));

        return out;
    }

    public static void write(FriendlyByteBuf buf, List<TrainingRow> rows) {
        // Rows past 24 and bullets past 16 are dropped. read uses the same caps and the same 96,
        // so both sides must keep these and the field order in step.
        int n = Math.min(MAX, rows.size());
        buf.m_130130_(n);

        for (int i = 0; i < n; i++) {
            TrainingRow r = rows.get(i);
            buf.m_130130_(r.id);
            buf.m_130072_(r.name, 96);
            buf.m_130130_(r.status);
            buf.m_130130_(r.best);
            buf.m_130083_(r.need);
            int m = Math.min(MAX_REQS, r.reqs.size());
            buf.m_130130_(m);

            for (int j = 0; j < m; j++) {
                buf.writeBoolean(r.reqs.get(j).met());
                buf.m_130083_(r.reqs.get(j).text());
            }
        }
    }

    public static List<TrainingRow> read(FriendlyByteBuf buf) {
        // Counts are clamped to 0 and the caps, so a negative count never reaches the ArrayList
        // capacity, where it would throw.
        int n = Math.min(MAX, Math.max(0, buf.m_130242_()));
        List<TrainingRow> rows = new ArrayList<>(n);

        for (int i = 0; i < n; i++) {
            int id = buf.m_130242_();
            String name = buf.m_130136_(96);
            int status = buf.m_130242_();
            int best = buf.m_130242_();
            Component need = buf.m_130238_();
            int m = Math.min(MAX_REQS, Math.max(0, buf.m_130242_()));
            List<Req> reqs = new ArrayList<>(m);

            for (int j = 0; j < m; j++) {
                // Java evaluates arguments left to right, so met is read before the text, in the
                // order write sent them.
                reqs.add(new Req(buf.readBoolean(), buf.m_130238_()));
            }

            rows.add(new TrainingRow(id, name, status, best, need, reqs));
        }

        return rows;
    }

    /** Promotes the first READY row to CURRENT. */
    public static List<TrainingRow> markCurrent(List<TrainingRow> rows) {
        // Works on a copy, so the given list is left as it was. With no READY row the copy comes
        // back unchanged.
        List<TrainingRow> out = new ArrayList<>(rows);

        for (int i = 0; i < out.size(); i++) {
            TrainingRow r = out.get(i);

            if (r.status == READY) {
                out.set(i, new TrainingRow(r.id, r.name, CURRENT, r.best, r.need, r.reqs));
                break;
            }
        }

        return out;
    }
}
