/*
 * Works out the Divine Training screen geometry from the window size, with a 12-pixel margin on
 * each side and a panel of at least 240 by 180. The accessors place the detail area, the portrait
 * and the start and close buttons inside that panel.
 */
package com.nornelio.dmzsparking.form;

/** Screen geometry for Divine Training, derived from the available size. */
public record DivineTrainingLayout(int x, int y, int width, int height, int left,
                                   int portrait) {
    public static DivineTrainingLayout of(int width, int height) {
        int w = Math.max(240, width - 24);
        int h = Math.max(180, height - 24);
        // The left column is a third of the panel, kept between 108 and 166. For example, a window
        // 600 wide gives w 576, and 576 / 3 = 192, which is clamped to 166.
        int left = Math.min(166, Math.max(108, w / 3));
        return new DivineTrainingLayout(12, 12, w, h, left, w >= 380 ? 72 : 44);
    }

    public int detailTop() { return y + 108; }

    public int detailBottom() { return y + height - 39; }

    public int portraitFoot() { return y + 104; }

    public int detailWidth() { return width - left - 24; }

    public int closeWidth() { return Math.min(86, Math.max(56, detailWidth() / 3)); }

    public int startWidth() { return detailWidth() - closeWidth() - 8; }

    public int startX() { return x + left + 12; }

    public int closeX() { return x + width - 12 - closeWidth(); }
}
