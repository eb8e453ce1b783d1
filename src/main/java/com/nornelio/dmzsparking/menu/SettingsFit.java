package com.nornelio.dmzsparking.menu;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout arithmetic for the gear browser's pages, and a self-test that
 * checks it against every menu size.
 *
 * Everything here is measured in the screen's own pixels: the caller
 * multiplies by its own scale.
 */
public final class SettingsFit {

    /** Explanation lines under the tracker list, and their pitch. */
    public static final int HOW_LINES = 3;
    public static final float HOW_PITCH = 8.5f;
    public static final float NOTE_PITCH = 7f;
    public static final int TRACKER_ITEMS = 7;

    public static final int BUTTON_H = 11;

    private SettingsFit() {
    }

    /** Options list, measured: heading row then the list, between standard bands. */
    public static float dmzListTop(FrameRules.Box dmz) {
        // 42 pixels of heading above the list, and 18 below it for the bottom band.
        return dmz.y() + 42;
    }

    public static float dmzListBottom(FrameRules.Box dmz) {
        return dmz.bottom() - 18;
    }

    public static float dmzValueRight(FrameRules.Box dmz) {
        return dmz.right() - 14;
    }

    /** Tracker row pitch: what the plate leaves per row, at least 9 and at most the 12-pixel pitch. */
    public static float trackerPitch(FrameRules.Box list) {
        // k scales the 200-pixel design height. At h = 200, room is (200 - 44 - 10 - 17 - 7 - 14 -
        // 18) / 7 ≈ 12.86.
        float k = list.h() / 200f;
        float bottomBand = 18f;
        float room = (list.h() - 44f * k - 10f - 17f - 7f - 14f - bottomBand)
                / TRACKER_ITEMS;
        // The 9-pixel floor wins over room. On short plates, selfTest is what reports rows running
        // into the explanation.
        return Math.max(9f, Math.min(FrameRules.pitch(12, list), room));
    }

    public static float trackerRow(FrameRules.Box list, int i) {
        // Rows start 38/200 of the plate height down, which is 38 pixels at h = 200.
        return list.y() + 38 * list.h() / 200f + i * trackerPitch(list);
    }

    /** The explanation starts below the last tracker row. */
    public static float trackerDetailTop(FrameRules.Box list) {
        // Index TRACKER_ITEMS is one past the last row, so the gap is measured from where row 7
        // would sit.
        return trackerRow(list, TRACKER_ITEMS) + 6 * list.h() / 200f;
    }

    /** Reset sits inside the list's own frame, at its bottom band. */
    public static int trackerResetY(FrameRules.Box list) {
        return list.bottom() - 18;
    }

    public static int trackerButtonY(FrameRules.Box list, int explanationLines) {
        int below = Math.round(trackerDetailTop(list) + 10 + explanationLines * HOW_PITCH + 3);
        // Buttons follow the explanation but are lifted to keep 3 pixels above Reset. The higher
        // of the two wins.
        return Math.min(below, trackerResetY(list) - BUTTON_H - 3);
    }

    /** Camera page: slider rows 25 apart, squeezed on plates shorter than 172. */
    public static float cameraSliderY(FrameRules.Box camera, int index) {
        // At heights of 172 and up, k is 1. At h = 121, k is 0.5 and sliders sit 12.5 apart.
        float k = Math.min(1f, (camera.h() - 70) / 102f);
        return camera.y() + 66 + index * 25 * k;
    }

    /** Files page list bounds. */
    public static float filesListTop(FrameRules.Box list) {
        return list.y() + 42;
    }

    public static float filesListBottom(FrameRules.Box list) {
        return list.bottom() - 38;
    }

    /** Files page editor field bounds and the note below them. */
    public static float filesFieldTop(FrameRules.Box editor) {
        return editor.y() + 26;
    }

    public static float filesFieldBottom(FrameRules.Box editor, boolean readOnly) {
        // A read-only field ends 10 pixels higher. filesNoteTop then starts 4 pixels below it.
        return editor.bottom() - (readOnly ? 46 : 36);
    }

    public static float filesNoteTop(FrameRules.Box editor) {
        return editor.bottom() - 42;
    }

    /**
     * Every gear page on every size, measured against the plates the gear
     * browser draws: no plate leaves the screen or reaches the page row, the
     * DragonMineZ list keeps room and a free middle, the tracker rows,
     * explanation, buttons and Reset stack, the camera sliders stay inside the
     * plate, and the files fields and note fit.
     */
    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        for (int[] s : MenuSizes.all()) {
            String at = s[0] + "x" + s[1] + ": ";
            // Same page row as MenuSizes: 50 pixels plus a 4-pixel gap.
            int rowFloor = s[1] - 50 - 4;
            FrameRules.Box dmz = SettingsRules.wide(s[0], s[1]);
            FrameRules.Box list = FrameRules.plates(s[0], s[1]).left();
            FrameRules.Box files = SettingsRules.editor(s[0], s[1]);

            for (FrameRules.Box b : new FrameRules.Box[]{dmz, list, files,
                    SettingsRules.camera(s[0], s[1], true), SettingsRules.camera(s[0], s[1], false)}) {
                if (b.x() < 0 || b.right() > s[0] || b.y() < 0 || b.bottom() > rowFloor)
                    out.add(at + "a gear plate leaves the screen or reaches the page row " + b);
            }

            // DragonMineZ list: enough height, and the middle of the screen stays free.
            if (dmzListBottom(dmz) - dmzListTop(dmz) < 6 * 8
                    || s[0] - dmz.right() < 150)
                out.add(at + "DragonMineZ list too low or no free middle " + dmz);

            // Tracker page: rows, explanation, buttons and Reset stack inside the plate.
            float detail = trackerDetailTop(dmz);
            // 3 matches HOW_LINES.
            int buttons = trackerButtonY(dmz, 3);
            if (trackerPitch(dmz) < 9
                    || trackerRow(dmz, 6) + trackerPitch(dmz) > detail - 3
                    || detail + 10 + 17 + 7 > buttons
                    || buttons + BUTTON_H + 2 > trackerResetY(dmz)
                    || trackerResetY(dmz) + BUTTON_H > dmz.bottom() - 4)
                out.add(at + "tracker page: rows, explanation, buttons and reset do not stack in "
                        + dmz + " (pitch " + trackerPitch(dmz) + ")");

            // Camera sliders: the first below the heading, the last inside the plate.
            FrameRules.Box camera = SettingsRules.camera(s[0], s[1], false);
            if (cameraSliderY(camera, 0) < camera.y() + 58
                    || cameraSliderY(camera, 3) + 10 + 7 > camera.bottom() - 4)
                out.add(at + "camera sliders leave the plate " + camera);

            // Files page: the list and fields keep their height, and the note
            // sits below the fields and inside the editor.
            if (filesListBottom(list) - filesListTop(list) < 44
                    || filesFieldBottom(files, false) - filesFieldTop(files) < 56
                    || filesNoteTop(files) < filesFieldBottom(files, true)
                    || filesNoteTop(files) + 2 * NOTE_PITCH > files.bottom() - 19)
                out.add(at + "files page: list, fields or note do not fit " + list + " " + files);
        }
        // Exact float equality: at 480x270 the pitch must land on 12 itself.
        if (trackerPitch(SettingsRules.wide(480, 270)) != 12f)
            out.add("480x270: tracker rows are not the mockup's 12 apart");
        // At most eight violations are returned.
        return out.size() > 8 ? out.subList(0, 8) : out;
    }
}
