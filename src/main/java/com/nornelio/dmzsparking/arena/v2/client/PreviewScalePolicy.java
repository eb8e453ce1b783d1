package com.nornelio.dmzsparking.arena.v2.client;

import java.util.Locale;

import net.minecraft.world.entity.LivingEntity;

/**
 * What fraction of a preview box a roster body should fill, decided by the
 * kind of body: known names first, then the body's bounding box.
 *
 * <pre>  SMALL  fill = 0.75   under 1.45 high
 *  NORMAL fill = 0.92
 *  GIANT  fill = 0.84   over 3.2 high or over 1.8 wide
 *  WIDE   fill = 0.70   width over 0.85 of the height</pre>
 */
public final class PreviewScalePolicy {

	public enum Kind { NORMAL, SMALL, GIANT, WIDE }

	/** Name-substring taggings that no bounding box can infer; first match wins. */
	private static final String[][] OVERRIDES = {
		{"ozaru", "GIANT"}, {"oozaru", "GIANT"}, {"giant", "GIANT"},
		{"hirudegarn", "GIANT"}, {"cell_max", "GIANT"}, {"luud", "GIANT"},
		{"metallitron", "GIANT"},
		{"buyon", "WIDE"}, {"giran", "WIDE"}, {"dodoria", "WIDE"},
		{"botamo", "WIDE"}, {"magetta", "WIDE"},
		{"chiaotzu", "SMALL"}, {"chaoz", "SMALL"}, {"kid_", "SMALL"},
		{"krillin", "SMALL"}, {"babidi", "SMALL"}, {"guldo", "SMALL"},
		{"pilaf", "SMALL"}, {"frieza_first", "SMALL"}
	};

	/** Fractions of the preview box each kind targets. */
	private static final double NORMAL_FILL = 0.92;
	private static final double SMALL_FILL  = 0.75;
	private static final double GIANT_FILL  = 0.84;
	private static final double WIDE_FILL   = 0.70;

	/** Margin for model parts that reach past the bounding box. */
	private static final double OVERHANG = 1.25;
	/** Larger margin used for giant bodies. */
	private static final double GIANT_OVERHANG = 1.45;

	private PreviewScalePolicy() {
	}

	public static Kind kindOf(String fighterId, LivingEntity body) {
		String id = fighterId == null ? "" : fighterId.toLowerCase(Locale.ROOT);
		for (String[] row : OVERRIDES) {
			if (id.contains(row[0])) {
				// valueOf throws if the second column is not an exact Kind name.
				return Kind.valueOf(row[1]);
			}
		}
		if (body == null) {
			return Kind.NORMAL;
		}
		double h = body.m_20206_();
		double w = body.m_20205_();
		// GIANT is tested first, so a body 2 wide counts as GIANT, not WIDE.
		if (h > 3.2 || w > 1.8) {
			return Kind.GIANT;
		}
		// The 0.1 floor avoids dividing by zero; a body 1.0 wide and 1.1 high gives 0.91, so WIDE.
		if (w / Math.max(0.1, h) > 0.85) {
			return Kind.WIDE;
		}
		return h < 1.45 ? Kind.SMALL : Kind.NORMAL;
	}

	/**
	 * Pixels per block for the body: the kind's fill of the box, at least 4
	 * and at most the box height.
	 */
	public static int scale(Kind kind, LivingEntity body, int boxWidth, int boxHeight) {
		// Unlike kindOf, this uses body without a null check; the 0.5 floors keep the divisors
		// above zero.
		double h = Math.max(0.5, body.m_20206_());
		double w = Math.max(0.5, body.m_20205_());
		double px;
		switch (kind) {
			// Height counts as at least 1.2, so tiny bodies are not blown up: a 100 px box and a
			// body 0.9 high give 100 * 0.75 / (1.2 * 1.25) = 50.
			case SMALL -> px = boxHeight * SMALL_FILL / (Math.max(h, 1.2) * OVERHANG);
			case GIANT -> px = Math.min(
				boxHeight * GIANT_FILL / (h * GIANT_OVERHANG),
				boxWidth * GIANT_FILL / (w * GIANT_OVERHANG));
			case WIDE -> px = Math.min(
				boxHeight * WIDE_FILL / (h * OVERHANG),
				boxWidth * WIDE_FILL / (w * OVERHANG));
			default -> px = boxHeight * NORMAL_FILL / (h * OVERHANG);
		}
		// The cast truncates, so 40.9 becomes 40.
		return (int) Math.max(4, Math.min(px, boxHeight));
	}

	/** Where the body's feet land in pixels, by kind. */
	public static int footY(Kind kind, int boxTop, int boxBottom) {
		// Integer division: a 140 px box puts GIANT and WIDE feet 10 px above the bottom, and the
		// others 14.
		int height = boxBottom - boxTop;
		return switch (kind) {
			case GIANT, WIDE -> boxBottom - height / 14;
			default -> boxBottom - height / 10;
		};
	}
}
