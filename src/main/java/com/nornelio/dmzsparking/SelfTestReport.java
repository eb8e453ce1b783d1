package com.nornelio.dmzsparking;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.message.ParameterizedMessage;

// Collects the lines of the start check, writes them with repeats counted to
// logs/dmzsparking-selftest.txt and logs one summary line per area with findings.
public final class SelfTestReport {

    private static final String PREFIX = "[SelfTest] ";
    // Arena queue lines always go to the main log as well.
    private static final String GATE = PREFIX + "arena queue:";
    private static final String FILE = "logs/dmzsparking-selftest.txt";

    private record Line(boolean error, String text) {
    }

    // The lines of the running check; null outside a check, when lines go straight to the main log.
    private static List<Line> lines;

    private SelfTestReport() {
    }

    static synchronized void begin() {
        lines = new ArrayList<>();
    }

    public static void info(String format, Object... args) {
        add(false, format, args);
    }

    public static void error(String format, Object... args) {
        add(true, format, args);
    }

    /**
     * Synchronized together with begin and finish, so a line cannot be added while the list is
     * being swapped out.
     */
    private static synchronized void add(boolean error, String format, Object... args) {
        // As in log4j, a Throwable passed as the last argument with no placeholder left for it
        // becomes the thrown one, e.g. info("x {}", a, ex).
        ParameterizedMessage message = new ParameterizedMessage(format, args);
        String text = message.getFormattedMessage();
        Throwable thrown = message.getThrowable();
        // Lines with a throwable or the arena queue prefix always reach the main log, so their
        // stack trace or content is not only in the file.
        if (lines == null || thrown != null || text.startsWith(GATE)) {
            if (error) {
                DMZSparking.LOGGER.error(text, thrown);
            } else {
                DMZSparking.LOGGER.info(text, thrown);
            }
            // During a check these lines are also kept for the report.
            if (lines == null) {
                return;
            }
        }
        lines.add(new Line(error, text));
    }

    // The area is the text before the first colon, after the prefix; without a colon,
    // or with a longer lead-in than 48 characters, it is "general".
    static String area(String text) {
        String rest = text.startsWith(PREFIX) ? text.substring(PREFIX.length()) : text;
        int colon = rest.indexOf(':');
        // colon > 0 rules out a line that starts with a colon; "[SelfTest] arena v2: saga_whis is
        // missing" gives "arena v2".
        return colon > 0 && colon <= 48 ? rest.substring(0, colon).trim() : "general";
    }

    static synchronized void finish() {
        // Setting lines to null first means any later line goes straight to the main log, and a
        // second finish returns at once.
        List<Line> done = lines;
        lines = null;
        if (done == null) {
            return;
        }
        // Identical lines are written once, with "(xN)" for repeats.
        Map<String, Integer> distinct = new LinkedHashMap<>();
        Map<String, int[]> areas = new LinkedHashMap<>();
        Map<String, String> firstFinding = new LinkedHashMap<>();
        int findings = 0;
        for (Line line : done) {
            // Both level tags are six characters wide, so texts line up; the same text at both
            // levels is counted as two entries.
            distinct.merge((line.error() ? "ERROR " : "ok    ") + line.text(), 1, Integer::sum);
            String area = area(line.text());
            // Index 0 counts ok lines, index 1 counts findings.
            int[] count = areas.computeIfAbsent(area, k -> new int[2]);
            if (line.error()) {
                count[1]++;
                findings++;
                firstFinding.putIfAbsent(area, line.text());
            } else {
                count[0]++;
            }
        }
        StringBuilder file = new StringBuilder()
                .append("DMZ Sparking start check - ").append(done.size()).append(" lines, ")
                .append(findings).append(" findings\n\n");
        // A line seen three times is written once, followed by "(x3)".
        distinct.forEach((text, times) -> file.append(text)
                .append(times > 1 ? "   (x" + times + ")" : "").append('\n'));
        Path path = FMLPaths.GAMEDIR.get().resolve(FILE);
        String where;
        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, file.toString(), StandardCharsets.UTF_8);
            where = FILE;
        } catch (IOException | RuntimeException failure) {
            // Without the file the lines go to the main log instead.
            DMZSparking.LOGGER.warn("[SelfTest] {} could not be written ({}) - the lines follow here.", FILE, failure.toString());
            // This fallback logs each distinct line once, without its repeat count.
            distinct.keySet().forEach(DMZSparking.LOGGER::info);
            where = "the lines above";
        }
        // One line per area with findings, then an overall verdict.
        int bad = 0;
        for (Map.Entry<String, int[]> entry : areas.entrySet()) {
            int n = entry.getValue()[1];
            if (n > 0) {
                bad++;
                // Never null here, because n > 0 means putIfAbsent ran for this area.
                String first = firstFinding.get(entry.getKey());
                DMZSparking.LOGGER.error("[SelfTest] {}: {} finding(s), first: {}", entry.getKey(), n,
                        first.startsWith(PREFIX) ? first.substring(PREFIX.length()) : first);
            }
        }
        if (bad == 0) {
            // The area count includes areas that had only ok lines.
            DMZSparking.LOGGER.info("[SelfTest] all {} areas sound - details in {}.", areas.size(), where);
        } else {
            DMZSparking.LOGGER.error("[SelfTest] {} finding(s) in {} of {} areas - details in {}.",
                    findings, bad, areas.size(), where);
        }
    }

    // Checks area() on two sample lines; returns what went wrong.
    static List<String> check() {
        List<String> wrong = new ArrayList<>();
        if (!area(PREFIX + "arena v2: saga_whis is missing").equals("arena v2")) {
            wrong.add("area of an ordinary line");
        }
        if (!area(PREFIX + "no colon here").equals("general")) {
            wrong.add("area without a colon");
        }
        return wrong;
    }
}
