package com.nornelio.dmzsparking.warp;

import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.quest.TravelDestinations;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Die Regeln des Engel-Warps, die ohne Welt auskommen, als reine Funktionen;
 * {@link #probe()} prüft sie nach.
 */
public final class AngelWarpRules {

    private AngelWarpRules() {}

    /** Versammlungsorte, die gesperrt werden, solange sie geparkt sind. */
    public static final Set<String> VENUES = Set.of("turnier", "expo", "nullreich");

    static final int DEPART_OLD = 30;
    static final int WARP_OLD = 50;
    static final int DEPART_NEW = 12;
    static final int WARP_NEW = 56;

    /** Ein Versammlungsort ist nur dann verweigert, wenn die Versammlungen geparkt sind. */
    public static boolean venueRefused(boolean venuesParked, String target) {
        // Set.of rejects null in contains, so target must not be null when venuesParked is true;
        // with false it is never looked at.
        return venuesParked && VENUES.contains(target);
    }

    /**
     * Hebt in einer gespeicherten Konfiguration jede Zeit, die noch genau auf den alten Werten steht
     * (30 / 50), auf die neuen (12 / 56) und gibt den neuen Text zurück, oder
     * {@code null}, wenn nichts zu tun ist oder die Datei schon {@code cameraFollows} hat.
     */
    public static String raisedTimings(String toml) {
        // A file that already has cameraFollows counts as new and is left alone, so a second run
        // never migrates it again.
        if (toml == null || CAMERA_FOLLOWS.matcher(toml).find()) return null;
        // Each key is raised on its own: an operator's warpTicks = 80 stays while departTicks = 30
        // still becomes 12.
        String out = raise(toml, "departTicks", DEPART_OLD, DEPART_NEW);
        out = raise(out, "warpTicks", WARP_OLD, WARP_NEW);
        // Null means nothing changed. This happens when both times were edited away from the old values, so
        // the caller writes only a changed file.
        return out.equals(toml) ? null : out;
    }
    private static final Pattern CAMERA_FOLLOWS =
            Pattern.compile("(?m)^\\s*cameraFollows\\s*=");
    private static String raise(String toml, String key, int from, int to) {
        // The value must be exactly from, followed only by blanks or a # comment up to the line
        // end, so 300 is never read as 30. Only the first matching line is replaced, for example
        // "\tdepartTicks = 30" becomes "\tdepartTicks = 12".
        return Pattern.compile("(?m)^(\\s*" + key + "\\s*=\\s*)" + from
                        + "(\\s*(#.*)?)$").matcher(toml).replaceFirst("$1" + to + "$2");
    }

    /** Die Kamera folgt nur, wenn der Server es erlaubt und der Spieler es will. */
    public static boolean cameraFollows(boolean serverAllows, boolean playerWants) {
        return serverAllows && playerWants;
    }

    /**
     * Warum einer nicht mitgefragt wird, oder {@code null}, wenn er gefragt werden darf.
     */
    public static String notAsked(boolean sameWorld, double fromWhis, int ring,
                                  boolean busy, int placesTaken, int maxTravellers) {
        // Checks run in this order, so only the first reason is returned. A player exactly on the
        // ring is still asked, while another world always refuses whatever the distance.
        if (!sameWorld || fromWhis > ring) return "too far from Whis";
        if (busy) return "busy";
        // placesTaken includes the one who asked: with 5 of 6 taken one more may come, and with 6
        // none.
        if (placesTaken >= maxTravellers) return "no place left";
        return null;
    }

    /** Heraus fällt, wer getroffen wird oder den Ring verlässt. */
    public static boolean dropsOut(double fromWhis, double reach, boolean hurt) {
        // Standing exactly at reach does not drop out; only going past it does.
        return hurt || fromWhis > reach;
    }

    /** Seitliche Versätze der Landeplätze in Blöcken. */
    private static final double[] LATERAL = {
            0,
             2,
            -2,
             4,
            -4,
             6
    };

    public static final double HOLD_RADIUS = 0.95;

    static final double HALF_BODY = 0.3;
    static final double ARM = 0.75;

    /** Landeplatz {@code i} als (seitlich, zurück) auf einem Bogen um den Landepunkt. */
    public static double[] slot(int i) {
        double l = LATERAL[Math.floorMod(i, LATERAL.length)];
        // The back offset grows with the square of the lateral one: 2 gives about 0.33, 4 gives
        // about 1.33 and 6 gives 3. floorMod wraps the index, so 6 is slot 0 again and -1 is slot
        // 5.
        return new double[]{l, l * l / 12.0};
    }

    /** Derselbe Landeplatz, auf die Blickrichtung {@code yaw} gedreht, als (x, z). */
    public static double[] slotInWorld(int i, float yaw) {
        double[] s = slot(i);
        double rad = Math.toRadians(yaw);
        double fx = -Math.sin(rad);
        double fz = Math.cos(rad);
        double lx = Math.cos(rad);
        double lz = Math.sin(rad);
        // The lateral axis is (cos, sin) and forward is (-sin, cos); the back offset is taken
        // against forward. At yaw 0, slot 1 lands at (2, -0.33), which is what probe checks.
        return new double[]{s[0] * lx - s[1] * fx, s[0] * lz - s[1] * fz};
    }

    private static final double[] HOLD_TURN = {0, 60, -60, 120, -120, 180};

    public static final double CUBE_RISE_MAX = 30D;

    /** Platz {@code i} im Kreis um Whis, gedreht ab der Seite {@code side} (Bogenmaß). */
    public static double[] holdSlot(int i, double side) {
        // The places are 60 degrees apart, so neighbours sit 2 * 0.95 * sin(30°) = 0.95 blocks
        // apart, above the 0.7 probe demands. Place 0 keeps exactly the angle side.
        double a = side + Math.toRadians(HOLD_TURN[Math.floorMod(i, HOLD_TURN.length)]);
        return new double[]{Math.cos(a) * HOLD_RADIUS, Math.sin(a) * HOLD_RADIUS};
    }

    /** Liest {@code #RRGGBB}; alles andere ergibt -1. */
    public static int rgb(String hex) {
        // Needs exactly '#' plus six characters; six hex digits give 0 to 0xFFFFFF.
        if (hex == null || hex.length() != 7 || hex.charAt(0) != '#')
            return -1;
        try {
            return Integer.parseInt(hex.substring(1), 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static boolean travelsOnLogout(boolean askedForIt, boolean shieldClosed) {
        return askedForIt || shieldClosed;
    }

    /** Der Himmel ist offen, wenn kein Block höher als einen über den Füßen liegt. */
    public static boolean skyOpen(int[] tops, int feet) {
        for (int top : tops) {
            // A top exactly one above the feet, such as 64 at feet 63, still counts as open; 65
            // closes it. An empty array is open.
            if (top > feet + 1) return false;
        }
        return true;
    }

    /**
     * With no fields at all the book counts as complete.
     */
    public static boolean bookComplete(boolean... fields) {
        for (boolean f : fields) {
            if (!f) return false;
        }
        return true;
    }

    /** Steigt bis fünf Blöcke unter das freie Stück Himmel, höchstens {@link #CUBE_RISE_MAX}. */
    static double cubeRise(int freeAbove) {
        // Examples: 10 free gives 5, 35 is capped at 30, and 3 or less gives 0, so it never sinks.
        return Math.max(0.0, Math.min(CUBE_RISE_MAX, freeAbove - 5.0));
    }

    /**
     * Das komplette Prüfprotokoll. Leeres Ergebnis = alles stimmt.
     */
    public static String probe() {
        // Every failing rule adds one message, and the messages are joined with "; ".
        var fehler = new ArrayList<String>();

        if (cubeRise(35) != CUBE_RISE_MAX
                || cubeRise(10) != 5.0 || cubeRise(3) != 0.0 || cubeRise(0) != 0.0)
            fehler.add("Champa's Cube rises into a roof, or past its most, or not where the sky is free");

        if (notAsked(true, 4.0, 5, false, 1, 6) != null)
            fehler.add("a free party member in the ring is not asked");
        if (notAsked(true, 5.5, 5, false, 1, 6) == null
                || notAsked(false, 1.0, 5, false, 1, 6) == null)
            fehler.add("one outside the ring or in another world is asked");

        if (notAsked(true, 1.0, 5, true, 1, 6) == null)
            fehler.add("one busy elsewhere (sparring, a vehicle, another trip) is asked");

        if (notAsked(true, 1.0, 5, false, 6, 6) == null
                || notAsked(true, 1.0, 5, false, 5, 6) != null)
            fehler.add("the sixth place is wrong: six travel at most, the one who asked included");

        if (!dropsOut(1.0, 5.0, true) || !dropsOut(5.1, 5.0, false) || dropsOut(5.0, 5.0, false))
            fehler.add("leaving the ring or a hit does not let him stay");

        // Keine zwei Landeplätze näher als zwei Blöcke.
        for (int i = 0; i < 6; i++) for (int j = i + 1; j < 6; j++) {
            double[] a = slot(i), b = slot(j);
            if (Math.hypot(a[0] - b[0], a[1] - b[1]) < 2.0)
                fehler.add("places " + i + " and " + j + " closer than two blocks");
        }
        if (slot(0)[0] != 0.0 || slot(0)[1] != 0.0)
            fehler.add("the one who asked is not on the landing point itself");

        double[] links = slotInWorld(1, 0.0F);
        if (Math.abs(links[0] - LATERAL[1]) > 1e-9 || links[1] > 0.0)
            fehler.add("the arc is not turned to his facing");

        // Keine zwei Körper im Kreis um Whis ineinander.
        for (int i = 0; i < 6; i++) {
            double[] a = holdSlot(i, 0.7);
            for (int j = i + 1; j < 6; j++) {
                double[] b = holdSlot(j, 0.7);
                if (Math.hypot(a[0] - b[0], a[1] - b[1]) < 0.7)
                    fehler.add("holding places " + i + " and " + j + " put two bodies into each other");
            }
        }
        double[] a0 = holdSlot(0, 0.7);
        if (Math.abs(Math.atan2(a0[1], a0[0]) - 0.7) > 1e-9)
            fehler.add("the one who asked does not keep his side of Whis");

        if (rgb("#7FE8E0") != 0x7FE8E0 || rgb("7FE8E0") != -1
                || rgb("#GGGGGG") != -1)
            fehler.add("a colour is read wrong");

        if (!travelsOnLogout(true, false) || !travelsOnLogout(false, true) || travelsOnLogout(false, false))
            fehler.add("a logout before the light rose: the one who asked stays, or one asked along who never stood in it travels");

        if (!TravelDestinations.zenoId("zeno") || !TravelDestinations.zenoId("zeno_future")
                || TravelDestinations.zenoId("dmzsparking_saga_u6_zeno"))
            fehler.add("a world's own Zeno does not ferry, or the story's scene Zeno does");

        if (!skyOpen(new int[]{64, 64, 63}, 63) || skyOpen(new int[]{64, 70, 64}, 63)
                || skyOpen(new int[]{66}, 63))
            fehler.add("a roof over Whis is not seen, or a slab under him is taken for one");

        if (bookComplete(true, false, true) || !bookComplete(true, true))
            fehler.add("a book with a missing field is read as complete");

        for (String venue : VENUES) {
            if (venueRefused(false, venue))
                fehler.add("the way to " + venue + " is shut although the story's Super rings need it");
            if (!venueRefused(true, venue))
                fehler.add("parked venues would still let " + venue + " through");
        }
        for (String other : List.of("erde", "palast", "maschine", "zerstoererplanet"))
            if (venueRefused(true, other))
                fehler.add("the venue lock shuts " + other);

        // Eine Datei auf den alten Zeiten.
        String dreierWelt = "[angelWarp]\n\tenabled = true\n\t#Ticks of the departure\n"
                + "\tdepartTicks = 30\n\twarpTicks = 50\n\tringColour = \"#E8FFFF\"\n";
        String migriert = raisedTimings(dreierWelt);
        if (migriert == null || !migriert.equals(dreierWelt.replace(
                "departTicks = 30", "departTicks = " + DEPART_NEW).replace(
                "warpTicks = 50", "warpTicks = " + WARP_NEW)))
            fehler.add("an R1 file at R1's timings is not raised to 12 / 56, or another line changed");
        // Eine selbst gesetzte Warpzeit bleibt, die Abflugzeit daneben wird trotzdem angehoben.
        String umgestellt = dreierWelt.replace("warpTicks = 50", "warpTicks = 80");
        if (!umgestellt.replace("departTicks = 30", "departTicks = " + DEPART_NEW)
                .equals(raisedTimings(umgestellt)))
            fehler.add("an operator's own warp time was raised, or the R1 departure next to it was not");
        if (raisedTimings(dreierWelt.replace("30", "40").replace("50", "60")) != null)
            fehler.add("a file with both timings edited was rewritten");
        if (raisedTimings(dreierWelt + "\tcameraFollows = true\n") != null)
            fehler.add("an R2 file (cameraFollows present) was migrated again");
        // The result must stay non-null because warpTicks = 50 is still raised, yet 300 must
        // survive untouched.
        if (raisedTimings(dreierWelt.replace("departTicks = 30", "departTicks = 300")) == null
                || raisedTimings(dreierWelt.replace("departTicks = 30", "departTicks = 300"))
                        .contains("departTicks = " + DEPART_NEW))
            fehler.add("300 was read as 30");

        if (!cameraFollows(true, true) || cameraFollows(false, true)
                || cameraFollows(true, false))
            fehler.add("the camera ignores the server's ceiling or the player's choice");

        // If the resource is absent, the reader fails on null and the exception is reported as
        // unreadable instead of escaping.
        try (var in = AngelWarpRules.class.getResourceAsStream(
                "/assets/dmzsparking/lang/en_us.json")) {
            var lang = JsonParser
                    .parseReader(new InputStreamReader(
                            in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            for (String schluessel : List.of(
                    "gui.dmzsparking.menu.routes.ferry.camera.on",
                    "gui.dmzsparking.menu.routes.ferry.camera.off",
                    "gui.dmzsparking.menu.routes.ferry.camera.note",
                    "dialogue.dragonminez.story.sidequest.zeno.idle",
                    "dialogue.dragonminez.story.sidequest.zeno_future.idle"))
                if (!lang.has(schluessel)) fehler.add("en_us lacks " + schluessel);
            for (String schluessel : AngelWarpTalk.keys())
                if (!lang.has(schluessel)) fehler.add("en_us lacks " + schluessel);
        } catch (Exception e) { fehler.add("en_us could not be read: " + e); }

        return String.join("; ", fehler);
    }
}
