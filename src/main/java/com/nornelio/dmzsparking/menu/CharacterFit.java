package com.nornelio.dmzsparking.menu;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out the content of the character menu cards. A card is designed 200
 * points tall: its content is placed in design points and scaled with the box
 * that it finally receives, while texts keep their size. The self test checks
 * every menu size of MenuSizes for content that overflows its plate.
 */
public final class CharacterFit {

    private CharacterFit() {
    }

    /** The scale of the card: 1 at the design height of 200 points. */
    public static float k(FrameRules.Box parchment) {
        // A card given 150 points of height scales by 0.75; one given 200 keeps the design as it
        // is.
        return parchment.h() / 200.0f;
    }

    /** A design height of the card mapped on the real stage. */
    public static float at(FrameRules.Box parchment, float y) {
        // With a card at y 40 and 150 tall, design height 26 lands at 40 + 26 * 0.75 = 59.5.
        return parchment.y() + y * k(parchment);
    }

    // STATS

    /** The info rows at the top of the left plate. */
    public static float statsInfoRow(FrameRules.Box parchment, int stat) {
        // Row 0 sits at design height 26, and each further row moves down by one pitch of 11.
        return at(parchment, 26) + stat * FrameRules.pitch(11, parchment);
    }

    /** The baseline of the buy row. */
    public static float statsBuyRow(FrameRules.Box parchment) {
        return statsBand(parchment) + 19.0f * k(parchment);
    }

    /** The band below the info rows of the left plate. */
    public static float statsBand(FrameRules.Box parchment) {
        // This anchors the whole left plate: the buy row, the stat rows and the cost rule are all
        // derived from it in turn, so moving any offset here moves everything below it.
        return statsInfoRow(parchment, 4) + 3.0f * k(parchment);
    }

    public static float statsStatRow(FrameRules.Box parchment, int stat) {
        // The stat rows start 14 design points below the buy row and are counted from 0.
        return statsBuyRow(parchment) + 14.0f * k(parchment) + stat * FrameRules.pitch(12, parchment);
    }

    /** The cost rule below the stat rows. */
    public static float statsCostRow(FrameRules.Box parchment) {
        // Index 6 is the slot after the last of the six stat rows (0 to 5), so the rule sits where
        // a seventh row would begin.
        return statsStatRow(parchment, 6) + 4.0f * k(parchment);
    }

    /**
     * Shrinks the buy-amount chips until they fit in the room: first their
     * scale down to the minimum, then their padding.
     */
    public static float[] chips(int[] chip, float scale, int pad, float room) {
        // The padding is returned as a float in the same array; callers cast it back to int.
        var result = new float[] { scale, pad };
        // a hair above the minimum, so that float drift can't allow one step too many
        while (chipsWidth(chip, scale, pad) > room && (scale > CHIP_MIN_SCALE + 0.001f || pad > CHIP_MIN_PAD)) {
            // the padding shrinks only once the scale is at its minimum
            if (scale > CHIP_MIN_SCALE + 0.001f)
                scale -= 0.05f;
            else
                pad = CHIP_MIN_PAD;
        }
        result[0] = scale;
        result[1] = pad;
        return result;
    }

    /**
     * Each chip counts its rounded scaled width, its padding and a one-pixel gap, and the last gap
     * is taken back off. Widths {12, 18} at 0.65 with padding 10 give (8 + 11) + (12 + 11) - 1 =
     * 41. An empty array gives -1.
     */
    public static int chipsWidth(int[] chip, float scale, int pad) {
        int width = 0;
        for (int eventText : chip)
            width += Math.round(eventText * scale) + pad + 1;
        return width - 1;
    }

    public static final float CHIP_MIN_SCALE = 0.45f;
    public static final int CHIP_MIN_PAD = 5;

    /** The menu width from which the masters stage must keep its full gutter. */
    public static final int MASTERS_NARROW = 425;
    /** The widest the masters detail plate gets. */
    public static final int MASTERS_DETAIL_W = 170;

    /** The rows of the stat list on the right plate. */
    public static float statsListRow(FrameRules.Box parchment, int shown) {
        return at(parchment, 40) + shown * FrameRules.pitch(11, parchment);
    }

    /**
     * The extra lines on the right plate, below the list or the hexagon (and its
     * speed line); a prestige line pushes them one line down.
     */
    public static float statsExtraRow(FrameRules.Box parchment, int line, int lastLeftRow, boolean facts, boolean hasSpeed, boolean compact) {
        // lastLeftRow is used as the list index, so the lines start below that list row.
        float list = statsListRow(parchment, lastLeftRow);
        // Without the hexagon the lines follow the list. With it they start at design height 124,
        // or lower when the speed line plus 8 pixels reaches below that.
        float baseline = !facts ? list
                : hasSpeed ? Math.max(at(parchment, 124), hexSpeedY(parchment) + 8.0f) : at(parchment, 124);
        // Line spacing never drops below 9 pixels on short cards, and compact adds one line of
        // offset.
        return baseline + 7.0f * k(parchment) + (line + (compact ? 1 : 0)) * Math.max(9.0f, 10.0f * k(parchment));
    }

    /** The speed line under the hexagon. */
    public static float hexSpeedY(FrameRules.Box parchment) {
        // The 18-pixel gap below the hexagon does not scale with the card.
        return hexCentreY(parchment) + hexRadius(parchment) + 18.0f;
    }

    /** The centre of the hexagon. */
    public static float hexCentreY(FrameRules.Box parchment) {
        return at(parchment, 82.0f);
    }

    /** The radius of the hexagon: it shrinks with a short plate, never grows past 26. */
    public static float hexRadius(FrameRules.Box parchment) {
        // At k 0.75 the radius is 26 * 0.825 = 21.45; from k of about 0.91 upward it stays at 26.
        return 26.0f * Math.min(1.0f, k(parchment) * 1.1f);
    }

    // MINIGAMES

    /** Where the leaderboard rows of Minigames are placed. */
    public static float gamesListRow(FrameRules.Box parchment, int entry) {
        return at(parchment, 25) + entry * FrameRules.pitch(12, parchment);
    }

    /** The bottom of the visible leaderboard. */
    public static int gamesListBottom(FrameRules.Box parchment, int shown) {
        // The result is rounded to whole pixels, so it can be compared directly with an int plate
        // bottom.
        return Math.round(gamesListRow(parchment, shown) + 4.0f * k(parchment));
    }

    /** The Summon button, from the bottom of the plate. */
    public static int gamesPlayY(FrameRules.Box parchment) {
        return Math.round(parchment.bottom() - 20.0f * k(parchment));
    }

    /**
     * Where the stat share range goes: below the description, but never above
     * the middle of the plate.
     */
    public static float gamesShareY(FrameRules.Box parchment, int descLines, float lineH) {
        // A larger y is lower, so max keeps the range at the middle or below it. With a short
        // description the middle wins; with a long one the range follows the text, 8 pixels down.
        return Math.max(parchment.y() + parchment.h() / 2.0f - 4.0f,
                at(parchment, 26) + descLines * lineH + 8.0f);
    }

    // MASTERS

    /** The height of a roster row: at least 10, shrinking with the plate. */
    public static int mastersRowH(FrameRules.Box parchment) {
        // At k 0.5, 13 * 0.5 rounds to 7, so the floor of 10 applies.
        return Math.max(10, Math.round(13 * k(parchment)));
    }

    /** The top of the masters roster. */
    public static float mastersListTop(FrameRules.Box parchment) {
        return at(parchment, 35);
    }

    /** The distance between roster rows. */
    public static float mastersRowPitch(FrameRules.Box parchment) {
        return FrameRules.pitch(15, parchment);
    }

    /** All the rows that fit between the top of the roster and the bottom margin. */
    public static int mastersRows(FrameRules.Box parchment) {
        // The 6-pixel bottom margin is in pixels and does not scale.
        float room = parchment.bottom() - 6 - mastersListTop(parchment);
        // the last row needs room for its cell only, not for a whole pitch
        return Math.max(1, (int) ((room + mastersRowPitch(parchment) - mastersRowH(parchment)) / mastersRowPitch(parchment)));
    }

    /** Where the lines of detail start below the chips. */
    public static float mastersBodyTop(FrameRules.Box parchment) {
        return at(parchment, 39);
    }

    /** The bottom of the detail text. */
    public static float mastersBodyBottom(FrameRules.Box parchment) {
        return parchment.bottom() - 10.0f * k(parchment);
    }

    /** The detail plate at the right edge of the right plate, 170 wide at most. */
    public static FrameRules.Box mastersDetail(FrameRules.Plates plates) {
        var right = plates.right();
        // The plate is right-aligned and can be up to 20 wider than the right plate. A right plate
        // 120 wide gives a plate 140 wide that starts 20 pixels to the left of it, into the gap.
        int width = Math.min(MASTERS_DETAIL_W, right.w() + 20);
        return new FrameRules.Box(right.right() - width, right.y(), width, right.h());
    }

    // STORE

    public static float shopRowTop(FrameRules.Box parchment) {
        return at(parchment, 41);
    }

    /** The spacing between shop rows. */
    public static float shopRowPitch(FrameRules.Box parchment) {
        return FrameRules.pitch(14, parchment);
    }

    /** How many shop rows fit above the bottom margin; at least one. */
    public static int shopRows(FrameRules.Box parchment) {
        float room = parchment.bottom() - 6 - shopRowTop(parchment);
        // Unlike the masters roster, every row here, the last one included, needs a full pitch; at
        // least one row is always returned.
        return Math.max(1, (int) (room / shopRowPitch(parchment)));
    }

    /**
     * Shrinks the shop tabs until they fit in the room: a smaller scale and a
     * smaller padding, down to a scale of 0.45.
     */
    public static float[] shopTabs(int[] labelWidth, float room) {
        float scale = 0.65f;
        float pad = 9.0f;
        // The first shrink step also drops the padding from 9 to 5, together with the scale. The
        // result can still be too wide, so callers measure again.
        while (shopTabsWidth(labelWidth, scale, pad) > room && scale > 0.45f) {
            scale -= 0.05f;
            pad = 5.0f;
        }
        return new float[] { scale, pad };
    }

    /**
     * Widths are not rounded, and every tab, the last one included, adds padding plus a 2-pixel
     * gap. Widths {30, 12} at 0.65 with padding 9 give 30.5 + 18.8 = 49.3.
     */
    public static float shopTabsWidth(int[] labelWidth, float scale, float pad) {
        float total = 0;
        for (int w : labelWidth)
            total += w * scale + pad + 2.0f;
        return total;
    }

    /** Where the Purchase button is anchored, measured from the bottom of the plate. */
    public static int shopButtonY(FrameRules.Box parchment) {
        return parchment.bottom() - Math.round(22.0f * k(parchment));
    }

    // APPEARANCE

    /** The hair plate: its title, its explanation and its button, kept inside the right plate. */
    public static FrameRules.Box hairPlate(FrameRules.Box parchment, int explainLines) {
        int y = Math.round(at(parchment, 52.0f));
        // Title 24, 8 per explanation line, then 8 above a button 13 tall and 8 below it. Two
        // lines give 24 + 16 + 29 = 69.
        int h = 24 + explainLines * 8 + 8 + 13 + 8;
        // The plate is pulled up so that it ends at the bottom; when it is taller than the plate,
        // the top wins.
        y = Math.max(parchment.y(), Math.min(y, parchment.bottom() - h));
        return new FrameRules.Box(parchment.x(), y, parchment.w(), Math.min(h, parchment.h()));
    }

    // SELF TEST

    private static final String ABILITY = "Create a Shadow Dummy to fight with. This dummy will have a percentage of your stats, but you'll temporarily lose the same amount of stats while your Dummy is alive.";
    private static final String[] REQUIREMENTS = { "Requirements not met:", "\u2718 Defeat a Shadow Dummy at least once",
            "\u2718 Learn Ki Control", "\u2718 Ki Manipulation lv 5+" };
    private static final String[] HAIR = { "Your hair is cut at Mr. Popo, on Kami's Lookout. Talk to him and choose \"Haircut\".",
            "Mr. Popo is nearby: he cuts your hair here.", "Your race has no hair to cut." };
    private static final String[] TABS = { "Skills", "Ki", "Forms", "Strike", "Evasion" };
    private static final String[] ROLES = { "TEACHER", "SPARRING", "TRAINING" };

    /**
     * Checks that nothing overflows at any registered menu size; returns at
     * most the first 12 problems.
     */
    public static List<String> selfTest() {
        var problems = new ArrayList<String>();
        for (int[] size : MenuSizes.all()) {
            String label = size[0] + "x" + size[1] + ": ";
            var p = FrameRules.plates(size[0], size[1]);
            var sp = p.left();
            var dp = p.right();
            stats(problems, label, sp, dp);
            games(problems, label, sp, dp);
            masters(problems, label, size[0], p);
            shop(problems, label, sp, dp);
            hair(problems, label, dp);
        }
        // At most 12 problems, in order of size and then section; a longer list is returned as a
        // subList view.
        return problems.size() > 12 ? problems.subList(0, 12) : problems;
    }

    private static void stats(List<String> problems, String label, FrameRules.Box sp, FrameRules.Box dp) {
        // The left plate: band, buy chips, stat rows and cost rule.
        float buyY = statsBuyRow(sp);
        // The band is 14 pixels tall and must end at least one pixel above the buy row.
        if (statsBand(sp) + 14.0f > buyY - 1.0f)
            problems.add(label + "STATS band reaches the buy row");
        // The chips are 10 pixels tall, starting one pixel above the buy baseline.
        if (buyY - 1.0f + 10.0f > statsStatRow(sp, 0) - 2.0f)
            problems.add(label + "STATS chips reach the first stat row");
        // The height of the plus sign follows the row pitch, capped at 11.
        int note = Math.min(11, Math.round(FrameRules.pitch(12, sp)));
        if (Math.round(statsStatRow(sp, 5)) - 2 + note > statsCostRow(sp) - 3.0f)
            problems.add(label + "STATS last + reaches the cost rule");
        if (statsCostRow(sp) + 9.0f * k(sp) + 5.2f > sp.bottom() - 1)
            problems.add(label + "STATS affordable line leaves the plate");
        // the chips must stay clear of "buy"

        float buyX = sp.x() + 8 + textWidth("buy") * 0.65f + 3.0f;
        // "buy" is drawn at 0.65 after an 8-pixel margin, with a 3-pixel gap; the chips get what
        // is left, minus the 8-pixel right margin.
        float room = sp.right() - 8 - buyX;
        int[] plain = { textWidth("x1"), textWidth("x10"), textWidth("x100"), textWidth("x1000") };
        int[] ampliar = { textWidth("x1"), textWidth("x10"), textWidth("x100"), textWidth("x1000"),
                textWidth("x10k"), textWidth("x100k") };
        float[] chipPlain = chips(plain, 0.65f, 10, room);
        // The six-chip set starts smaller, at 0.55 with padding 7, because it has more chips to
        // fit.
        float[] chipOver = chips(ampliar, 0.55f, 7, room);
        // This is measured again because chips() can stop at its minimum while still too wide.
        if (chipsWidth(plain, chipPlain[0], (int) chipPlain[1]) > room
                || chipsWidth(ampliar, chipOver[0], (int) chipOver[1]) > room)
            problems.add(label + "STATS chips reach over \"buy\"");

        // The right plate: the list or the hexagon with its speed line must stay
        // above the gravity rule, and the extra lines inside the plate.
        float growRule = statsExtraRow(dp, 0, 8, false, false, false) - 5.0f * k(dp);
        if (statsListRow(dp, 7) + 8.0f > growRule)
            problems.add(label + "STATS list reaches the gravity rule");
        // The top of the hexagon leaves 10 pixels for its label and 4 pixels of gap above the
        // radius.
        float hexTop = hexCentreY(dp) - hexRadius(dp) - 10.0f - 4.0f;
        if (hexTop < Math.round(at(dp, 25)) + 10)
            problems.add(label + "STATS hexagon reaches LIST/HEX");
        if (hexSpeedY(dp) + 8.0f > statsExtraRow(dp, 0, 8, true, true, false) - 5.0f * k(dp))
            problems.add(label + "STATS speed line reaches the gravity rule");
        for (boolean hex : new boolean[] { false, true }) {
            // The sources line stays inside the plate, and above the prestige band when there is one.
            if (statsExtraRow(dp, 2, 8, hex, hex, false) + 5.2f > dp.bottom() - 4)
                problems.add(label + "STATS sources line leaves the plate" + (hex ? " (hexagon)" : ""));
            // With a prestige line the lines shift one down (compact), and they must stay above
            // the 18-pixel band at the bottom.
            if (statsExtraRow(dp, 2, 7, hex, false, true) + 5.2f > dp.bottom() - 18 - 1)
                problems.add(label + "STATS sources line reaches PRESTIGE" + (hex ? " (hexagon)" : ""));
        }
    }

    private static void games(List<String> problems, String label, FrameRules.Box sp, FrameRules.Box dp) {
        if (gamesListBottom(sp, 6) > sp.bottom())
            problems.add(label + "MINIGAMES list leaves the plate");
        // The right plate: the share range, the shadow requirements and the
        // description must stay clear of the Summon button.

        float lineH = 7.75f;
        // The wrap is given in unscaled font pixels: the plate width minus 16 of margin, divided
        // by the 0.75 text scale. A plate 160 wide gives 192.
        int wrap = Math.round((dp.w() - 16) / 0.75f);
        int play = gamesPlayY(dp);
        float shareY = gamesShareY(dp, lines(ABILITY, wrap), lineH);
        if (shareY + 13.0f + 4.8f > play - 1)
            problems.add(label + "MINIGAMES share range reaches Summon");
        // 48 pixels are kept for the arrows on either side.
        if (textWidth("Stat share: 75%") > dp.w() - 48 - 2)
            problems.add(label + "MINIGAMES stat share runs under < >");
        float detailY = at(dp, 26);
        float requirementY = detailY + lines(REQUIREMENTS[0], wrap) * lineH + 3.0f;
        for (int i = 1; i < REQUIREMENTS.length; i++)
            requirementY += lines(REQUIREMENTS[i], wrap) * lineH + 2.0f;
        if (requirementY > play - 1)
            problems.add(label + "MINIGAMES shadow requirements reach Summon");
        float storyReserve = lines("Learn with Master Roshi", wrap)
                + lines("Progress: 12/12 runs reaching level 10", wrap);
        float descTop = play - 6 - storyReserve * lineH - 2.0f;
        if (descTop - 6.0f - Math.round(at(dp, 26)) < 27.0f)
            problems.add(label + "MINIGAMES description has less than three lines");
    }

    private static void masters(List<String> problems, String label, int sw, FrameRules.Plates p) {
        var sp = p.left();
        var dp = mastersDetail(p);
        int shown = mastersRows(sp);
        // This checks mastersRows: its last row must end above the 6-pixel margin.
        if (mastersListTop(sp) + (shown - 1) * mastersRowPitch(sp) + mastersRowH(sp) > sp.bottom() - 6)
            problems.add(label + "MASTERS rows leave the plate");
        if (shown < 5)
            problems.add(label + "MASTERS shows fewer than five rows");
        float chips = 0;
        for (String m : ROLES)
            chips += textWidth(m) * 0.65f + 8.0f + 3.0f;
        // The gap after the last chip does not count.
        if (chips - 3.0f > dp.w() - 16)
            problems.add(label + "MASTERS role chips leave the detail plate");
        // The role chips must not touch the detail text, and the text needs room for eight lines.
        if (at(dp, 25) + 9.0f > mastersBodyTop(dp))
            problems.add(label + "MASTERS chips reach the text");
        if (mastersBodyBottom(dp) - mastersBodyTop(dp) < 64.0f)
            problems.add(label + "MASTERS detail has less than eight lines");
        // The 60-pixel gutter is required only from MASTERS_NARROW wide; narrower menus may
        // squeeze it.
        if (dp.x() - sp.right() < 60 && sw >= MASTERS_NARROW)
            problems.add(label + "MASTERS stage narrower than 60");

        // mastersDetail can reach 20 pixels to the left of the right plate, so this catches it
        // overlapping the list.
        if (dp.x() < sp.right() || dp.right() > sw)
            problems.add(label + "MASTERS detail plate reaches the list or the edge");
    }

    private static void shop(List<String> problems, String label, FrameRules.Box sp, FrameRules.Box dp) {
        // The left plate: the tabs fit in the plate between the band and the rows.

        int[] tabs = new int[TABS.length];
        for (int i = 0; i < tabs.length; i++)
            tabs[i] = textWidth(TABS[i]);
        // The room is the plate minus an 8-pixel margin on each side.
        float[] fit = shopTabs(tabs, sp.w() - 16);
        if (shopTabsWidth(tabs, fit[0], fit[1]) > sp.w() - 16)
            problems.add(label + "SHOP tabs leave the plate");
        int tabsY = Math.round(at(sp, 25));
        if (at(sp, 6) + 14.0f > tabsY || tabsY + 10 > shopRowTop(sp) - 2.0f)
            problems.add(label + "SHOP tabs touch the band or the rows");
        if (shopRowTop(sp) + shopRows(sp) * shopRowPitch(sp) - 2.0f > sp.bottom() - 4)
            problems.add(label + "SHOP rows leave the plate");
        // The right plate: the technique rows stay above Purchase, and Purchase inside the plate.

        float ability = at(dp, 26) + 14.0f;
        // Nine technique rows at a pitch of 11, then 2 pixels of gap and 10 for the choice line.
        float choice = ability + 9.0f * FrameRules.pitch(11, dp) + 2.0f + 10.0f;
        float afforded = choice + 6.4f;
        if (afforded > shopButtonY(dp) - 1)
            problems.add(label + "SHOP technique rows reach Purchase");
        if (shopButtonY(dp) + 14 > dp.bottom() - 2)
            problems.add(label + "SHOP Purchase leaves the plate");
    }

    private static void hair(List<String> problems, String label, FrameRules.Box dp) {
        // APPEARANCE: for each hair text, the plate stays inside the right plate
        // and its text above the button.
        int hairWrap = Math.round((dp.w() - 18) / 0.75f);
        for (String state : HAIR) {
            int lines = lines(state, hairWrap);
            var plate = hairPlate(dp, lines);
            if (plate.y() < dp.y() || plate.bottom() > dp.bottom())
                problems.add(label + "APPEARANCE plate leaves the right plate");
            // The text must end above the button, which takes 21 pixels at the plate bottom, plus
            // 2 pixels of gap.
            int textBottom = plate.y() + 24 + lines * 8;
            if (textBottom > plate.bottom() - 21 - 2)
                problems.add(label + "APPEARANCE text reaches the button");
        }
    }

    /** The width of a text in the default font's pixels, measured without loading the font. */
    public static int textWidth(String text) {
        // Widths are summed per character with no kerning, and any character not listed counts as
        // 6. "Ki" is 6 + 2 = 8, and "buy" is 18.
        int width = 0;
        for (char c : text.toCharArray())
            width += switch (c) {
                case 'i', '.', ',', ':', ';', '!', '\'', '|' -> 2;
                case 'I', 't', ' ', '(', ')', '[', ']', '{', '}', '*', '"' -> 4;
                case 'f', 'k', '<', '>' -> 5;
                case '~', '@' -> 7;
                case '`', 'l' -> 3;
                default -> 6;
            };
        return width;
    }

    /**
     * How many lines a text wraps to at the given width, breaking between
     * words; a word wider than a line takes several lines.
     */
    public static int lines(String text, int wrap) {
        // An empty text still counts as one line.
        int lines = 1;
        int lineWidth = 0;
        // Splitting on single spaces turns doubled spaces into empty words, and each still adds a
        // 4-pixel gap, the width of a space.
        for (String word : text.split(" ")) {
            int w = textWidth(word);
            if (lineWidth > 0 && lineWidth + 4 + w > wrap) {
                lines++;
                lineWidth = w;
            } else
                lineWidth += (lineWidth > 0 ? 4 : 0) + w;
            // A word of 250 at a wrap of 100 adds two lines and leaves 50 on the last one. wrap
            // must be positive, since it is subtracted until the width fits.
            while (lineWidth > wrap) { lines++; lineWidth -= wrap; } // a word wider than the line spills over
        }
        return lines;
    }
}
