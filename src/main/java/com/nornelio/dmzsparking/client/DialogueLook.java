package com.nornelio.dmzsparking.client;

import com.nornelio.dmzsparking.client.menu.MenuPaint;
import com.nornelio.dmzsparking.client.present.PresentClient;
import com.nornelio.dmzsparking.comfort.ComfortClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The dialogue palette: the band, tabs, list rows and plain cards.
 */
public final class DialogueLook {

	/** The dialogue band colour in RGB. */
	public static final int BAND_RGB = 790300;

	public static final int SCROLL_TRACK = -14933448;

	/** Disabled row wash. */
	private static final int DISABLED_TOP = -14012870;
	private static final int DISABLED_BOTTOM = -14934232;
	/** Danger row wash. */
	private static final int DANGER_TOP = -4703696;
	private static final int DANGER_BOTTOM = -8774120;

	private DialogueLook() {
	}

	/**
	 * Whether the dialogue look applies: never under "dmz", only on story windows under
	 * "story", and always otherwise.
	 */
	public static boolean active() {
		String look = ComfortClientConfig.dialogueLook();
		// The comparisons start from the literals, so a null setting falls through to always
		// applying the look.
		if ("dmz".equals(look)) return false;
		return !"story".equals(look)
			|| PresentClient.isStoryWindow(
				Minecraft.m_91087_().f_91080_);
	}

	/**
	 * Clamps visibility to 0..1 and scales the ceiling alpha; 0.5 with a ceiling of 236 gives 118.
	 */
	private static int a(int colour, float visibility, int ceiling) {
		return MenuPaint.withAlpha(colour, Math.round(
			Math.max(0f, Math.min(1f, visibility)) * ceiling));
	}

	/** The band behind the dialogue, with a top keyline and a bottom rule. */
	public static void band(GuiGraphics g, float x, float y, float w, float h, float visibility) {
		MenuPaint.panel(g, x, y, w, h, 0f, a(-15196620, visibility, 236), a(-15986916, visibility, 236), 0, 0f);
		// The top keyline stays fully opaque at full visibility; the bottom rule tops out at 200.
		MenuPaint.panel(g, x, y, w, 1f, 0f, a(-669616, visibility, 255), a(-6918626, visibility, 255), 0, 0f);
		MenuPaint.panel(g, x, y + h - 1f, w, 1f, 0f, a(-12168592, visibility, 200), a(-12168592, visibility, 200), 0, 0f);
	}

	/** A slanted tab chip. */
	public static void tab(GuiGraphics g, float x, float y, float w, float h) {
		// The slant is capped at 60% of the height and a quarter of the width.
		MenuPaint.panel(g, x, y, w, h, Math.min(h * 0.6f, w / 4f), -15196620, -15986916, -669616, 1f);
	}

	/**
	 * A list row.
	 *
	 * @param kind HOVER, SELECTED, PRIMARY, DISABLED or DANGER; anything else draws the default row
	 */
	public static void row(GuiGraphics g, String kind, float x, float y, float w, float h, float visibility) {
		// Short rows get a smaller slant; a row 9 high slants by 3.
		float s = Math.min(4f, h / 3f);
		// kind must not be null: switching on a null string throws.
		switch (kind) {
			case "HOVER" -> MenuPaint.panel(g, x, y, w, h, s, a(-618964, visibility, 235), a(-4304880, visibility, 235), a(-669616, visibility, 255), 1f);
			case "SELECTED" -> MenuPaint.panel(g, x, y, w, h, s, a(-618964, visibility, 255), a(-1148898, visibility, 255), a(-669616, visibility, 255), 1f);
			case "PRIMARY" -> MenuPaint.panel(g, x, y, w, h, s, a(-15196620, visibility, 236), a(-15986916, visibility, 236), a(-669616, visibility, 255), 1f);
			case "DISABLED" -> MenuPaint.panel(g, x, y, w, h, s, a(DISABLED_TOP, visibility, 220), a(DISABLED_BOTTOM, visibility, 220), a(-12168592, visibility, 140), 0.5f);
			case "DANGER" -> MenuPaint.panel(g, x, y, w, h, s, a(DANGER_TOP, visibility, 235), a(DANGER_BOTTOM, visibility, 235), a(-40876, visibility, 255), 1f);
			default -> MenuPaint.panel(g, x, y, w, h, s, a(-15196620, visibility, 230), a(-15986916, visibility, 230), a(-12168592, visibility, 230), 0.75f);
		}
	}

	/** A plain unslanted card. */
	public static void plain(GuiGraphics g, float x, float y, float w, float h, float visibility) {
		MenuPaint.panel(g, x, y, w, h, 0f, a(-15196620, visibility, 236), a(-15986916, visibility, 236), a(-12168592, visibility, 230), 0.75f);
	}
}
