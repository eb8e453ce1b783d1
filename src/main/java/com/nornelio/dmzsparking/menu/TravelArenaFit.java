package com.nornelio.dmzsparking.menu;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Layout self-test for the Routes, Transmission, Star Chart and Arena
 * screens: checks, at every menu size, that their rows, buttons and labels
 * fit the plates they are drawn on.
 */
public final class TravelArenaFit
{
	private TravelArenaFit() {}

	// ===== width measurer ===============================================

	// Advance of each character in font units; unlisted characters take 6.
	public static int advance(final int c)
	{
		switch (c)
		{
			case ' ': return 3;
			case '!': case '\'': case ',': case '.': case ':':
			case ';': case 'i': case '|': case '\u00b7': return 2;
			case '"': case '(': case ')': case '*': case 'I':
			case '[': case ']': case 't': case '{': case '}': return 4;
			case 'f': case 'k': case '<': case '>': return 5;
			case '~': case '@': return 7;
			case '`': case 'l': return 3;
			default: return 6;
		}
	}

	/**
	 * Sum of the advances at full scale; an empty string measures 0.
	 */
	public static int width(final String s)
	{
		int w = 0;
		for (int i = 0; i < s.length(); i++) w += advance(s.charAt(i));
		return w;
	}

	/**
	 * Greedy word wrap to units - not characters, because a caption of
	 * {@code i} is not the room a caption of {@code M} needs. A word wider
	 * than the line is broken between characters.
	 */
	public static List<String> wrap(final String s, final int pxWidth)
	{
		final List<String> lines = new ArrayList<>();
		final StringBuilder cur = new StringBuilder();
		// Consecutive spaces give empty words, which add a separating space but no characters.
		for (final String w : s.split(" "))
		{
			final String next = cur.length() == 0 ? w : cur + " " + w;
			if (width(next) <= pxWidth)
			{
				cur.setLength(0);
				cur.append(next);
				continue;
			}
			if (cur.length() > 0)
			{
				lines.add(cur.toString());
				cur.setLength(0);
			}
			// The word is split across lines. Its tail stays in cur, so the next word can still
			// join that line.
			for (int i = 0; i < w.length(); i++)
			{
				// Breaking only when the line already holds a character means a single character
				// wider than the line still gets a line of its own, and no empty lines are
				// produced.
				if (cur.length() > 0 && width(cur.toString() + w.charAt(i)) > pxWidth)
				{
					lines.add(cur.toString());
					cur.setLength(0);
				}
				cur.append(w.charAt(i));
			}
		}
		// Empty input yields one empty line, so a caller counting lines always gets at least 1.
		if (cur.length() > 0 || lines.isEmpty()) lines.add(cur.toString());
		return lines;
	}

	// ===== scale discipline =============================================

	/** The smallest scale a Routes row's name paints at. */
	public static final float SMALLEST_ROW = 0.72f;

	/** The lowest floor a button label is scaled down to. */
	public static final float SMALLEST_BUTTON = 0.6f;

	/**
	 * Fit a run of text to a room, returning a paint scale: the ceiling if
	 * it fits (or the run is empty), otherwise the largest scale that fits,
	 * in hundredths, clamped between floor and ceiling.
	 */
	public static float scaleToFit(final int textWidth, final float roomWidth,
		final float ceiling, final float floor)
	{
		// A text width of zero or less returns the ceiling before the division, so an empty run
		// never divides by zero.
		if (textWidth <= 0 || textWidth * ceiling <= roomWidth) return ceiling;
		// Flooring to hundredths keeps the text inside the room: text 100, room 70, ceiling 0.85
		// gives 85 > 70, so the scale is 0.70, which paints 70.
		final float s = (float) Math.floor(roomWidth / textWidth * 100f) / 100f;
		// Clamping to the floor can leave the text wider than the room; label() reports exactly
		// that case.
		return Math.max(floor, Math.min(ceiling, s));
	}

	/** What room a button's words have: its width less 3 units each side. */
	public static float buttonRoom(final int buttonWidth)
	{
		// A 50-wide button leaves 44 units for its words.
		return buttonWidth - 3 * 2f;
	}

	public static FrameRules.Box detail(final FrameRules.Plates p)
	{
		return AlliesFit.detail(p);
	}

	// ===== rows fitting =================================================

	/**
	 * How many rows of pitch {@code pitch} fit between {@code top} and
	 * {@code limit}, with the last row's whole row height inside, and never
	 * fewer than one.
	 */
	public static int rows(final float top, final float limit, final int pitch, final int rowHeight)
	{
		// Top 100, limit 200, pitch 14, row 13: (200 − 100 − 13) / 14 truncates to 6, so 7 rows
		// fit. The last row starts at 184 and ends at 197. A negative room still gives 1.
		return Math.max(1, (int) ((limit - top - rowHeight) / pitch) + 1);
	}

	/**
	 * The scale for a Routes list row: the largest, from 0.85 down to
	 * {@link #SMALLEST_ROW} in hundredths, at which the name fits beside
	 * its status mark; the floor if none does.
	 */
	public static float iconRowScale(final int rowWidth, final int labelAdvances, final int iconAdvances)
	{
		final float hi = 0.85f;
		if (fitsIconRow(rowWidth, labelAdvances, iconAdvances, hi)) return hi;
		// The 0.001 allowance absorbs float drift from repeated 0.01 steps, so that 0.72 itself is
		// still tried.
		for (float s = hi; s >= SMALLEST_ROW - 0.001f; s -= 0.01f)
		{
			if (fitsIconRow(rowWidth, labelAdvances, iconAdvances, s)) return s;
		}
		// Returned even when it does not fit, so callers re-check with fitsIconRow.
		return SMALLEST_ROW;
	}

	/** Does the name fit the row at {@code scale}, beside the status mark
	 *  drawn at 0.9 of that scale? */
	public static boolean fitsIconRow(final int rowWidth, final int labelAdvances,
		final int iconAdvances, final float scale)
	{
		final float iconW = iconAdvances * scale * 0.9f;
		// 19 units of the row are reserved. The 4-unit gap before the mark only applies when the
		// mark has width.
		final float rightLimit = rowWidth - 19 - (iconW > 0 ? iconW + 4 : 0);
		return labelAdvances * scale <= rightLimit + 0.01f;
	}

	// ===== routes screen ================================================

	// Content offset below a plate's top, and the list pitches and row height.
	static final int CONTENT = 26;
	static final int  ROW_PITCH = 14;
	static final int  ROW_H = 13;
	public static final int TRANSMISSION_PITCH = 18;

	public static int routesListTop(final FrameRules.Box l, final boolean destinations)
	{
		// The destinations caption pushes the list 4 units lower than the routes caption.
		return l.y() + CONTENT + (destinations ? 7 : 3);
	}

	public static int routesListRows(final FrameRules.Box l, final boolean destinations)
	{
		return rows(routesListTop(l, destinations), l.bottom() - 8, ROW_PITCH, ROW_H);
	}

	public static int routesPrimaryRow(final FrameRules.Box d)
	{
		return d.bottom() - 34;
	}

	public static int routesSecondRow(final FrameRules.Box d)
	{
		return d.bottom() - 18;
	}

	public static int transmissionListTop(final FrameRules.Box l)
	{
		return l.y() + CONTENT + 11;
	}

	public static int transmissionListRows(final FrameRules.Box l)
	{
		return rows(transmissionListTop(l), l.bottom() - 8, TRANSMISSION_PITCH, ROW_H);
	}

	/** Does the world's name fit on the key's line, both at 0.75? */
	public static boolean worldOnOneLine(final int plateW, final int keyWidth, final int valueWidth)
	{
		final float w = plateW - 28;
		// Plate 150 leaves 122. A 40-wide key takes 30 at 0.75, and less the 6 gap leaves 86, so a
		// value up to 114 units wide fits on the key's line.
		return valueWidth * 0.75f <= w - keyWidth * 0.75f - 6 + 0.01f;
	}

	// ===== star chart ===================================================

	public static final int   STAR_ROW = 22;
	public static final int   STAR_ROW_H = 20;

	public static final int   ARENA_FOOT_LINES = 3;
	public static final int   ARENA_MAX_ROWS = 4;

	/** Line height of the small foot text. */
	public static final float SMALL_LINE = 7.5f;

	/** The star map's box {x0, y0, x1, y1}: between the left plate and the
	 *  detail column, 6 units from each. */
	public static float[] starMap(final FrameRules.Plates p)
	{
		final FrameRules.Box d = detail(p);
		// Order is {x0, y0, x1, y1}, with the map spanning the left plate's full height.
		return new float[] { p.left().right() + 6, p.left().y(), d.x() - 6, p.left().bottom() };
	}

	// ===== arena ========================================================

	public record Arena(float[] modeY, int rowH, float note, float band,
		float button, float noReward, float foot) {}

	/**
	 * The arena panel's layout for a laid-out box: the mode rows, the note
	 * under them, the cup's band, button and no-reward line, and the foot.
	 */
	public static Arena arena(final FrameRules.Box p, final int rows, final boolean parkedNoRewards)
	{
		// Vertical steps scale with the plate's height against a 200-unit plate. A 300-tall plate
		// gives k = 1.5.
		final float k = p.h() / 200f;
		final float natural = FrameRules.pitch(17, p);
		// A row is three units shorter than the rounded natural pitch, and never taller than 14.
		final int rowH = Math.min(14, Math.round(natural) - 3);
		// 22.5 is the foot's three lines at SMALL_LINE (3 × 7.5). The 6 is the margin above the
		// plate's bottom.
		final float foot = p.bottom() - 6 - 22.5f;
		final float noteGap = parkedNoRewards ? 17 : 6;
		// Everything stacked under the rows: the note gap, the band-to-button step (18k), the
		// button's 16, the no-reward line's 15, and 2 spare.
		final float under = noteGap + 18 * k + 16 + 15 + 2;
		final float top = p.y() + 28 * k;
		// Squeeze the rows only as far as what follows them still fits
		// above the foot, and never below one unit more than a row.
		final float room = foot - 3 - under - top;
		// With no rows, the natural pitch is used, which avoids dividing by zero, and the y array
		// is empty.
		final float pitch = rows <= 0 ? natural
			: Math.max(rowH + 1, Math.min(natural, room / rows));
		final float[] y = new float[rows];
		for (int i = 0; i < rows; i++) y[i] = top + i * pitch;
		final float after = top + rows * pitch;
		final float band = after + noteGap;
		final float button = band + 18 * k;
		// The note sits 2 below the last row, and the no-reward line sits 16 below the button's
		// top.
		return new Arena(y, rowH, after + 2, band, button, button + 16, foot);
	}

	// ===== the self-test ================================================

	private static final String DMZ_NPCS = "NPCs";
	private static final String DMZ_PLAYERS = "Players";
	private static final String DMZ_TRAVEL = "Travel";
	private static final String DMZ_TITLE = "I. Transmission";
	private static final String DMZ_KI = "Ki required: 99999";

	private static final String[]  DMZ_WORLDS = {
		"Hyperbolic Time Chamber", "Sacred Kai Planet", "Otherworld",
		"Demon Realm", "Namek" };

	/** Lang lines, read once from the bundled en_us.json. */
	private static Map<String,String> lang;

	/**
	 * Synchronized, so the map is only ever built by one caller.
	 */
	static synchronized String lang(final String k)
	{
		if (lang == null)
		{
			// The map is set before reading. A missing resource or a read failure therefore leaves
			// it empty and is never retried, and every key then shows up through text() as
			// missing.
			lang = new HashMap<>();
			try (final InputStream in = TravelArenaFit.class.getResourceAsStream(
				"/assets/dmzsparking/lang/en_us.json"))
			{
				if (in != null)
				{
					final String s = new String(in.readAllBytes(),
						StandardCharsets.UTF_8);
					// Matches each flat "key": "value" pair, allowing backslash escapes inside the
					// value.
					final Matcher m = Pattern
						.compile("\"([^\"]+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
						.matcher(s);
					while (m.find())
					{
						lang.put(m.group(1), m.group(2)
							.replace("\\\"", "\"").replace("\\u00b7", "\u00b7"));
					}
				}
			}
			catch (final IOException ignored) {}
		}
		return lang.get(k);
	}

	/** A lang line with its %s's filled in order; a missing key is a failure. */
	private static String text(final List<String> wrong, final String key, final Object... args)
	{
		String s = lang(key);
		// Returning "" lets the remaining measurements run after the missing key is recorded.
		if (s == null) { wrong.add("en_us has no " + key); return ""; }
		for (final Object a : args)
		{
			// quoteReplacement keeps a $ or \ in an argument from being read as a group reference.
			// Arguments beyond the last %s are ignored.
			s = s.replaceFirst("%s", Matcher.quoteReplacement(String.valueOf(a)));
		}
		return s;
	}

	private static boolean inside(final FrameRules.Box b, final float x, final float y,
		final float w, final float h)
	{
		// The 0.01 allowance lets a box touch the edge exactly.
		return x >= b.x() - 0.01f && y >= b.y() - 0.01f
			&& x + w <= b.right() + 0.01f && y + h <= b.bottom() + 0.01f;
	}

	private static boolean apart(final float ax, final float ay, final float aw, final float ah,
		final float bx, final float by, final float bw, final float bh)
	{
		// Boxes are apart when they are separated along either axis. A shared edge counts as
		// apart.
		return ax + aw <= bx + 0.01f || bx + bw <= ax + 0.01f
			|| ay + ah <= by + 0.01f || by + bh <= ay + 0.01f;
	}

	/** A label on a button: at the scale its words paint at, do they still
	 *  ask for more room than the button has? */
	private static void label(final List<String> wrong, final String at, final String what,
		final String s, final int buttonW, final float ceiling, final float floor)
	{
		// Uses the same scale the label paints at, so a cut is only reported once the floor is
		// reached. Where ceiling equals floor, the scale is fixed.
		final float scale = scaleToFit(width(s), buttonRoom(buttonW), ceiling, floor);
		if (width(s) * scale > buttonRoom(buttonW) + 0.01f)
		{
			wrong.add(at + what + " \"" + s + "\" is cut on a " + buttonW + " button");
		}
	}

	/**
	 * Every failed check for every box the screens lay out, at every menu
	 * size, at most twelve. Empty is the only pass.
	 */
	public static List<String> selfTest()
	{
		final List<String> wrong = new ArrayList<>();
		for (final int[] s : MenuSizes.all())
		{
			final String at = s[0] + "x" + s[1] + ": ";
			final FrameRules.Plates p = FrameRules.plates(s[0], s[1]);
			routes(wrong, at, p);
			transmission(wrong, at, p);
			starChart(wrong, at, s, p);
			arena(wrong, at, p.left());
			// Checked only after a whole size has run, so one size can push the list past twelve.
			if (wrong.size() > 12) break;
		}
		// The cut list is a view of the full list, not a copy.
		return wrong.size() > 12 ? wrong.subList(0, 12) : wrong;
	}

	// ===== routes: test =================================================

	private static void routes(final List<String> wrong, String at, final FrameRules.Plates pl)
	{
		final FrameRules.Box left = pl.left();
		final FrameRules.Box detail = detail(pl);
		at += "ROUTES ";

		// THE LIST, for both captions: the last row is drawn whole inside
		// the plate's bottom margin, and all four routes fit.
		for (final boolean destinations : new boolean[] { false, true })
		{
			final int listY = routesListTop(left, destinations);
			final int rows = routesListRows(left, destinations);
			// 14 and 13 are ROW_PITCH and ROW_H. The bottom − 6 limit is looser than the bottom −
			// 8 that routesListRows uses.
			if (listY + (rows - 1) * 14 + 13 > left.bottom() - 6 || rows < 4)
			{
				wrong.add(at + "list rows leave the plate or fewer than the four routes fit");
			}
		}
		// '< ROUTES' : under the band, above the list, clear of the caption.
		if (left.y() + 26 - 6 < left.y() + 20
			|| left.y() + 26 - 6 + 11 > routesListTop(left, true)
			|| left.x() + 8 + 50 > left.x() + 64)
		{
			wrong.add(at + "'< ROUTES' meets the band, the list or the caption");
		}

		// THE CAPTIONS : one line each, across the plate.
		if (width(text(wrong, "gui.dmzsparking.menu.routes.caption")) * 0.75f > left.w() - 16
			|| width(text(wrong, "gui.dmzsparking.menu.routes.caption.destinations")) * 0.75f > left.w() - 72)
		{
			wrong.add(at + "a caption is cut");
		}
		label(wrong, at, "back", text(wrong, "gui.dmzsparking.menu.routes.to_routes"), 50, 0.65f, 0.65f);

		// Each route's name beside the widest status mark.
		final int rowW = left.w() - 14;
		// The wider of the two status marks is measured, so either one fits.
		final int status = Math.max(width(text(wrong, "gui.dmzsparking.menu.routes.status.ready")),
			width(text(wrong, "gui.dmzsparking.menu.routes.status.here")));
		for (final String route : new String[] { "ferry", "transmission", "pod", "machine" })
		{
			final int nw = width(text(wrong, "gui.dmzsparking.menu.routes." + route));
			if (!fitsIconRow(rowW, nw, status, iconRowScale(rowW, nw, status)))
			{
				wrong.add(at + "route " + route + " is cut beside its status");
			}
		}

		// THE DESTINATIONS, beside the YOU mark.
		final int you = width(text(wrong, "gui.dmzsparking.menu.routes.status.you"));
		for (final String target : new String[] { "arena", "destroyer_planet", "earth", "expo",
			"future_earth", "other_world", "palace", "void" })
		{
			final int nw = width(text(wrong, "gui.dmzsparking.menu.routes.target." + target));
			// 0.765 is the YOU mark at 0.9 of the 0.85 row scale. The 6 is its gap.
			if (nw * 0.85f > rowW - 8 - (you * 0.765f + 6) + 0.01f)
			{
				wrong.add(at + "destination " + target + " is cut beside YOU");
			}
		}
		for (final String note : new String[] { "back", "there" })
		{
			final int nw = width(text(wrong, "gui.dmzsparking.menu.routes.target.time_machine." + note));
			// Time machine notes have no YOU mark beside them.
			if (nw * 0.85f > rowW - 8 + 0.01f)
			{
				wrong.add(at + "time machine destination " + note + " is cut");
			}
		}

		// THE DETAIL COLUMN. Two button rows inside the plate, apart.
		final int bx = detail.x() + 8;
		final int bw = detail.w() - 16;
		if (!inside(detail, bx, routesPrimaryRow(detail), bw, 13)
			|| !inside(detail, bx, routesSecondRow(detail), bw, 13)
			|| !apart(bx, routesPrimaryRow(detail), bw, 13, bx, routesSecondRow(detail), bw, 12)
			|| routesSecondRow(detail) + 13 > detail.bottom() - 4)
		{
			wrong.add(at + "the detail's buttons meet or leave the plate");
		}
		// THE DETAIL'S TEXT AGAINST THE BUTTONS.
		if (detail.bottom() - 4 - 44 - (detail.y() + 26 + 8) < 60)
		{
			wrong.add(at + "the detail's text has less than 60 units over the buttons");
		}
		// Every button's label fits its face.
		for (final String b : new String[] { "ferry.choose", "pod.open", "machine.board",
			"transmission.open" })
		{
			label(wrong, at, b, text(wrong, "gui.dmzsparking.menu.routes." + b), bw, 0.75f, 0.75f);
		}
		// "Travel to" with every destination filled in.
		for (final String t : new String[] { "arena", "destroyer_planet", "earth", "expo",
			"future_earth", "other_world", "palace", "void", "time_machine.back",
			"time_machine.there" })
		{
			label(wrong, at, "travel to", text(wrong, "gui.dmzsparking.menu.routes.travel_to",
				text(wrong, "gui.dmzsparking.menu.routes.target." + t)), bw, 0.7f, 0.6f);
		}
		label(wrong, at, "cancel", text(wrong, "gui.dmzsparking.menu.routes.cancel"), 46, 0.65f, 0.65f);

		// The ferry camera toggle.
		for (final String f : new String[] { "ferry.camera.on", "ferry.camera.off" })
		{
			// The camera toggle shares its row with 50 units kept for another control.
			label(wrong, at, "camera", text(wrong, "gui.dmzsparking.menu.routes." + f), bw - 50, 0.6f, 0.6f);
		}

		// THE CHIPS stay inside the detail column.
		for (final String c : new String[] { "chip.away", "chip.go", "chip.here", "chip.you" })
		{
			if (width(text(wrong, "gui.dmzsparking.menu.routes." + c)) * 0.65f + 8 > bw)
			{
				wrong.add(at + c + " leaves the plate");
			}
		}
		// The countdown chip is measured with a two-digit count.
		if (width(text(wrong, "gui.dmzsparking.menu.routes.chip.later", 99)) * 0.65f + 8 > bw
			|| width(text(wrong, "gui.dmzsparking.menu.routes.transmission.unanswered")) * 0.6f > bw)
		{
			wrong.add(at + "the transmission chip or its red line is cut");
		}

	}

	// ===== transmission: test ===========================================

	private static void transmission(final List<String> wrong, String at, final FrameRules.Plates pl)
	{
		final FrameRules.Box left  = pl.left();
		final FrameRules.Box right = pl.right();
		at += "TRANSMISSION ";

		// THE TABS : two labels side by side under the band.
		final int y0 = left.y() + 26;
		// A 150-wide plate gives tabs 63 wide each.
		final int tab = (left.w() - 24) / 2;
		if (y0 - 4 < left.y() + 20
			|| y0 - 4 + 12 > transmissionListTop(left)
			|| left.x() + 14 + tab * 2 > left.right() - 8)
		{
			wrong.add(at + "the tabs meet the band, the list or the edge");
		}
		label(wrong, at, "tab", DMZ_NPCS, tab, 0.75f, 0.75f);
		label(wrong, at, "tab", DMZ_PLAYERS, tab, 0.75f, 0.75f);

		// THE LIST : the last row drawn whole, and at least five rows.
		final int listY = transmissionListTop(left);
		final int rows = transmissionListRows(left);
		if (listY + (rows - 1) * 18 + 13 > left.bottom() - 6 || rows < 5)
		{
			wrong.add(at + "list rows leave the plate or fewer than five fit");
		}
		if (width(DMZ_TITLE) > left.w() - 50)
		{
			wrong.add(at + "the title is cut");
		}

		// THE RED LINE : wrapped at 0.6, it must end above the button that
		// asks again.
		final int red = wrap(text(wrong, "gui.dmzsparking.menu.routes.transmission.unanswered"),
			Math.round((left.w() - 16) / 0.6f)).size();
		// This reduces to red × 7 ≤ 10, so only a single line fits.
		if (y0 + 14 + red * 7 > y0 + 24)
		{
			wrong.add(at + "the red line runs into the button that asks again");
		}

		// THE MASTER COLUMN : the centred Travel button and the x in the
		// corner, both inside the plate and apart.
		final float tx = right.x() + right.w() / 2f - 37f;
		if (!inside(right, tx, right.bottom() - 22, 74, 15)
			|| !inside(right, right.right() - 28, right.bottom() - 20, 14, 11)
			|| !apart(tx, right.bottom() - 22, 74, 15,
				right.right() - 28, right.bottom() - 20, 14, 11))
		{
			wrong.add(at + "Travel and the master's x meet or leave the plate");
		}
		label(wrong, at, "travel", DMZ_TRAVEL, 74, 0.85f, 0.85f);
		if (width(DMZ_KI) * 0.9f > right.w() - 16)
		{
			wrong.add(at + "the ki cost leaves the plate");
		}
		// Each world fits beside its key, or alone on the next line.
		final int keyW = width(text(wrong, "gui.dmzsparking.frame.transmission.world"));
		for (final String world : DMZ_WORLDS)
		{
			// A world passes if it fits on the key's line, or alone at 0.75 within the plate less
			// 28.
			if (!worldOnOneLine(right.w(), keyW, width(world))
				&& width(world) * 0.75f > right.w() - 28 + 0.01f)
			{
				wrong.add(at + "the world " + world + " is cut");
			}
		}
	}

	// ===== star chart: test =============================================

	private static void starChart(final List<String> wrong, String at, final int[] s,
		final FrameRules.Plates pl)
	{
		final FrameRules.Box left   = pl.left();
		final FrameRules.Box detail = detail(pl);
		at += "STAR CHART ";

		// THE MAP : between the plates, at least 60 wide.
		final float[] map = starMap(pl);
		if (map[2] - map[0] < 60 || map[0] < left.right() || map[2] > detail.x())
		{
			wrong.add(at + "the map is under 60 wide or reaches under a plate");
		}

		// THE CONTROLS LINE : above the page row.
		if (map[3] + 2 + 4.4f > s[1] - 50)
		{
			wrong.add(at + "the controls line meets the page row");
		}
		if (width(text(wrong, "gui.dmzsparking.star_chart.controls")) * 0.55f > s[0] - 16)
		{
			wrong.add(at + "the controls line is cut");
		}

		// THE LIST : three chart rows, every size.
		final float listY = left.y() + 26 + 3;
		final float bottom = left.bottom() - 6;
		// Three chart rows need 66 units.
		if (bottom - listY < 3 * STAR_ROW)
		{
			wrong.add(at + "fewer than three chart rows show");
		}
		for (final String mode : new String[] { "gui.dmzsparking.star_chart.mode_flight",
			"gui.dmzsparking.star_chart.mode_ground",
			"gui.dmzsparking.frame.star_chart.mode_view" })
		{
			if (width(text(wrong, mode)) * 0.75f > left.w() - 16)
			{
				wrong.add(at + mode + " is cut");
			}
		}

		// THE DETAIL COLUMN : an action row over a second row and Close.
		final int bx = detail.x() + 8;
		final int bw = detail.w() - 16;
		// The second row is bw − 34 wide, beside a 30-wide Close button with a 4-unit gap.
		if (!inside(detail, bx, detail.bottom() - 34, bw, 12)
			|| !apart(bx, detail.bottom() - 34, bw, 12, bx, detail.bottom() - 18, bw - 34, 13)
			|| !apart(bx, detail.bottom() - 18, bw - 34, 13,
				bx + bw - 30, detail.bottom() - 18, 30, 13)
			|| !inside(detail, bx + bw - 30, detail.bottom() - 18, 30, 13))
		{
			wrong.add(at + "the chart's buttons meet or leave the plate");
		}
		label(wrong, at, "close", text(wrong, "gui.dmzsparking.star_chart.close"), 30, 0.65f, 0.65f);
		final String c = "gui.dmzsparking.star_chart.";
		for (final String key : new String[] { c + "choose",
			c + "locked", c + "you_are_here",
			c + "ship_under_way",
			c + "ground_only",
			c + "no_site_yet",
			c + "ship_no_site",
			c + "warp_unchoose",
			c + "warp_shut",
			c + "course_is_set",
			c + "back_to_start",
			c + "set_far_course",
			c + "set_course",
			c + "visit_ship",
			c + "travel_dmz",
			c + "launch_course",
			"gui.dmzsparking.frame.star_chart.pod_only" })
		{
			label(wrong, at, "action", text(wrong, key), bw - 34, 0.7f, 0.6f);
		}
		// Labels with a count, measured with a long one.
		label(wrong, at, "action", text(wrong, c + "ship_set_course", 30), bw - 34, 0.7f, 0.6f);
		label(wrong, at, "action", text(wrong, c + "warp", 999), bw - 34, 0.7f, 0.6f);
		// The second row spans the column.
		for (final String key : new String[] { c + "ship_call_off",
			c + "autopilot_on",
			c + "autopilot_off",
			c + "into_space",
			c + "warp_shut" })
		{
			label(wrong, at, "second", text(wrong, key), bw, 0.65f, 0.6f);
		}

		// THE DETAIL'S TEXT AGAINST THE BUTTONS.
		if (detail.bottom() - 38 - (detail.y() + 26) < 60)
		{
			wrong.add(at + "the chart's detail has less than 60 units over the buttons");
		}
	}

	// ===== arena: test ==================================================

	private static void arena(final List<String> wrong, String at, final FrameRules.Box p)
	{
		at += "ARENA ";
		final String k = "gui.dmzsparking.frame.arena.";
		// The same height factor that arena() uses for its vertical steps.
		final float kk = p.h() / 200f;

		// The title band stays inside the plate.
		if (width(text(wrong, k + "title")) + 28 > p.w() - 4)
		{
			wrong.add(at + "the title band reaches the plate's edge");
		}
		// THE FOOT : every hint fits its three lines at 0.65.
		final int max = Math.round((p.w() - 16) / 0.65f);
		for (final String h : new String[] { k + "mode.roster.hint", k + "mode.player.hint",
			k + "mode.tournament.hint", k + "mode.organise.hint", k + "cup.hint", k + "waiting",
			"message.dmzsparking.interim.arena" })
		{
			if (wrap(text(wrong, h), max).size() > ARENA_FOOT_LINES)
			{
				wrong.add(at + h + " needs more than 3 lines in the foot");
			}
		}
		final int noteLines = wrap(text(wrong, "message.dmzsparking.interim.arena"), max).size();
		final int noRewardLines = wrap(text(wrong, "gui.dmzsparking.cup.no_reward"), max).size();
		// The mode buttons and the cup button.
		for (final String m : new String[] { "roster", "player", "tournament", "organise" })
		{
			label(wrong, at, "mode", text(wrong, k + "mode." + m), p.w() - 16, 0.8f, 0.8f);
		}
		label(wrong, at, "cup", text(wrong, k + "cup.open"), p.w() - 16, 0.85f, 0.85f);

		// Every row count the panel lays out, with and without the parked note.
		for (int rows = 2; rows <= ARENA_MAX_ROWS; rows++)
		{
			for (final boolean parked : new boolean[] { false, true })
			{
				final Arena a = arena(p, rows, parked);
				final String c = at + rows + " rows" + (parked ? " parked" : "") + ": ";
				// The title band ends at 6k + 14. The first row must start at least one unit below
				// that.
				if (a.modeY()[0] < p.y() + 6 * kk + 14 + 1)
				{
					wrong.add(c + "the first row meets the title band");
				}
				for (int i = 1; i < rows; i++)
				{
					if (a.modeY()[i] < a.modeY()[i - 1] + a.rowH() + 1)
					{
						wrong.add(c + "mode rows overlap");
					}
				}
				// 7.5 is SMALL_LINE, the height of each line of the note.
				if (parked && a.note() + noteLines * 7.5f > a.band() + 1)
				{
					wrong.add(c + "the parked note runs into the cup band");
				}
				if (a.button() < a.band() + 14 + 1)
				{
					wrong.add(c + "the cup button meets its band");
				}
				if (a.noReward() < a.button() + 14 + 1)
				{
					wrong.add(c + "the cup's note meets its button");
				}
				// The bottom of the note's last line stays 3 units above the foot.
				if (a.noReward() + (noRewardLines - 1) * 7.5f + 6f > a.foot() - 3)
				{
					wrong.add(c + "the cup's note runs into the foot");
				}
				if (a.foot() + 15 + 6 > p.bottom() - 2)
				{
					wrong.add(c + "the foot leaves the plate");
				}
			}
		}
	}
}
