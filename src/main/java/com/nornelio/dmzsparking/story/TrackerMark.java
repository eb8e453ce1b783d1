package com.nornelio.dmzsparking.story;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen placement of the tracker hint, as pure math.
 *
 * <ul>
 *   <li>A spot in front of the near plane gets the chevron, lifted over the
 *       projected spot; within {@link #HANDOVER} px of the ellipse it blends
 *       over to the arrow on the ellipse.</li>
 *   <li>A spot at or behind the near plane gets only the arrow on the
 *       ellipse, with a certainty that fades out where its direction is
 *       unclear.</li>
 * </ul>
 *
 * The ellipse keeps {@link #SIDE} px from the sides and the top and
 * {@link #BOTTOM} px from the bottom. The arrow stands where the ray from the
 * screen center towards the spot meets the ellipse.
 */
public final class TrackerMark {
    /** Size of the chevron, screen px. */
    public static final float CHEVRON_SIZE = 10.0f;
    /**
     * Not read anywhere in this class.
     */
    private static final float BLADE_BACK = 0.4f;
    /** Width of the band in which the chevron hands over to the arrow, screen px. */
    public static final float HANDOVER = 20.0f;
    /** Time a full fade takes. */
    public static final float FADE_SECONDS = 0.25f;
    public static final float CHEVRON_GAP = 3.0f;
    public static final float BLADE_TIP = 0.44f;
    /** Direction length below which an arrow for a spot behind starts to fade. */
    private static final float SURE = 0.35f;
    /** Default GUI size. */
    private static final float W = 854.0f;
    private static final float H = 457.0f;
    /** Room between the ellipse and the sides and top. */
    private static final float SIDE = 24.0f;
    /** Room between the ellipse and the bottom. */
    private static final float BOTTOM = 62.0f;
    /** Near plane of the projection. */
    private static final float NEAR = 0.05f;
    /** Screen px the hint may move within a frame. */
    private static final float STEP_PX = 3.5f;
    /** Opacity the hint may change within a frame. */
    private static final float STEP_SHARE = 0.1f;

    private TrackerMark() {
    }

    public record Point(float x, float y) {
    }

    /**
     * onScreen is true when the projected spot lies inside the picture. edgeShare runs from 0
     * (chevron only) to 1 (arrow only). edgeCertainty scales the arrow's opacity and is always 1
     * for a spot in front.
     */
    public record Hint(boolean onScreen, float x, float y, float angle,
            float edgeShare, float edgeCertainty) {
        public float chevronShare() {
            return 1f - edgeShare;
        }
    }

    /** Lift of the chevron over the projected spot. */
    public static float chevronRise() {
        return 7.4f;
    }

    /** The hint for one frame, from the spot's clip coordinates. {@code band}
     *  is the width of the handover band in screen px, {@code rise} the
     *  chevron's lift. */
    public static Hint hint(float clipW, float clipY, float clipZ, float near,
            float width, float height, float side, float bottom,
            float band, float rise) {
        // The half sizes are both the center and the scale from clip space to px. A clip x of +1
        // puts the spot at the right edge.
        float cx = width / 2f, cy = height / 2f;
        // This test is strict, so a spot exactly on the near plane takes the behind branch. clipZ
        // is the divisor here, and it must be well above zero.
        if (clipZ > near) {
            // In front: the projected point, lifted for the chevron and moved
            // towards the ellipse as far as the arrow takes over.
            float vx = cx + clipW / clipZ * cx, vy = cy - clipY / clipZ * cy;
            Point mark = edgePoint(vx - cx, vy - cy, width, height, side, bottom);
            float share = edgeShare(vx, vy, width, height, side, bottom, band);
            // Lifting means a smaller y. The lift is in px, so it does not scale with the GUI
            // size.
            float homeY = vy - rise;
            // The visibility test uses the unlifted spot against the clip square. The x and y
            // blend linearly from the lifted chevron (share 0) to the arrow on the ellipse (share
            // 1).
            return new Hint(Math.abs(clipW) <= clipZ && Math.abs(clipY) <= clipZ,
                    vx + (mark.x() - vx) * share,
                    homeY + (mark.y() - homeY) * share,
                    (float) Math.atan2(mark.y() - cy, mark.x() - cx),
                    share, 1f);
        }
        // At or behind the near plane: the direction turns towards straight
        // down the closer the spot lies to straight behind, and the arrow
        // fades where that direction gets short.
        float dx = clipW * cx, dy = -clipY * cy;
        // Dividing by -clipZ mirrors the spot into the picture. Near the center (straight behind)
        // the radius is small, so turn goes to 1. At radius 1 or more, turn is 0. A clipZ in [0,
        // near] skips this, which also avoids dividing by zero.
        float turn = clipZ < 0f
                ? 1f - smooth(ellipseRadius(dx / -clipZ, dy / -clipZ, width, height,
                        side, bottom))
                : 0f;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // A zero direction leaves only the downward part from turn. If turn is also 0, sure is 0
        // and the arrow is invisible.
        float towardIx = len > 1.0e-6f ? dx / len : 0f;
        float towardIy = len > 1.0e-6f ? dy / len : 0f;
        float fx = towardIx * (1f - turn);
        // Adding turn pulls the direction towards straight down, because +y is down on screen.
        float fy = towardIy * (1f - turn) + turn;
        // Blending a unit vector with (0, 1) shortens it most when the spot lies behind and above.
        // For example, toward (0, -1) with turn 0.5 gives (0, 0), so sure is 0. Any sure of 0.35
        // or more gives full certainty.
        float sure = (float) Math.sqrt(fx * fx + fy * fy);
        Point mark = edgePoint(fx, fy, width, height, side, bottom);
        return new Hint(false, mark.x(), mark.y(),
                (float) Math.atan2(mark.y() - cy, mark.x() - cx), 1f, smooth(sure / SURE));
    }

    /** The arrow's share for a screen point: 1 on or beyond the ellipse,
     *  ramping smoothly down to 0 over {@code band} px inside it. */
    public static float edgeShare(float ax, float ay, float width, float height,
            float side, float bottom, float band) {
        // Offset from the screen center in px.
        float tx = ax - width / 2f, ty = ay - height / 2f;
        float reach = (float) Math.sqrt(tx * tx + ty * ty);
        float surface = ellipseRadius(tx, ty, width, height, side, bottom);
        // Points on or beyond the ellipse belong fully to the arrow.
        if (surface >= 1f) return 1f;
        // At the exact center the surface radius is also 0, so the ratio below would be 0/0. A
        // band of 0 or less makes the switch hard at the ellipse. A NaN band also lands here.
        if (!(reach > 1.0e-6f && band > 0f)) return 0f;
        // reach / surface is the center-to-ellipse distance along the same ray, so claim is the
        // gap in px. At GUI 854 x 457 the right end is 830. A point at 820 has claim 10 and share
        // 1 - smooth(0.5) = 0.5.
        float claim = reach / surface - reach;
        return 1f - smooth(claim / band);
    }

    /** Whether the target counts as seen: a figure, drawn, and in sight at
     *  its top or its middle. */
    public static boolean seen(boolean hasFigure, boolean projectionReady,
            boolean chevronVisible, boolean edgeTarget) {
        return hasFigure && projectionReady && (chevronVisible || edgeTarget);
    }

    /** Moves an opacity towards its target within {@link #FADE_SECONDS}. A
     *  negative or NaN current value snaps to the target; no elapsed time
     *  leaves it unchanged. */
    public static float fade(float current, float target, float elapsedSeconds) {
        // This form also catches NaN, which fails every comparison.
        if (!(current >= 0f)) return target;
        // Zero, negative or NaN elapsed time all leave the value as it is.
        if (!(elapsedSeconds > 0f)) return current;
        // One full unit per FADE_SECONDS. One frame at 60 fps moves 0.0667, and half the fade time
        // moves 0.5.
        float step = elapsedSeconds / FADE_SECONDS;
        return current < target
                ? Math.min(target, current + step)
                : Math.max(target, current - step);
    }

    /**
     * Where the ray from the center in direction (dx, dy) meets the ellipse. Only the direction
     * counts, not its length.
     */
    public static Point edgePoint(float dx, float dy, float width, float height, float side, float bottom) {
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // A zero or NaN direction falls back to straight down, giving the bottom of the ellipse.
        if (!(len > 1.0e-6f)) {
            dx = 0f;
            dy = 1f;
            len = 1f;
        }
        dx /= len;
        dy /= len;
        float cx = width / 2f;
        float cy = height / 2f;
        // Semi-axes are kept at 8 px or more, so a tiny GUI never gives a zero or negative axis.
        float half = Math.max(8f, cx - side);
        // The lower half keeps BOTTOM room and the upper half keeps SIDE room. dy == 0 counts as
        // upper in both this method and ellipseRadius.
        float low = Math.max(8f, dy > 0f ? cy - bottom : cy - side);
        // Distance to the ellipse along a unit direction. For (1, 0) at width 854 it is 403, which
        // puts the point at x 830.
        float scale = 1f / (float) Math.sqrt(dx * dx / (half * half)
                + dy * dy / (low * low));
        return new Point(cx + dx * scale, cy + dy * scale);
    }

    /**
     * Scales linearly with distance: below 1 inside, exactly 1 on, above 1 outside. The semi-axes
     * must stay identical to edgePoint, or arrows would sit off the shares edgeShare computes.
     */
    static float ellipseRadius(float dx, float dy, float width, float height,
            float side, float bottom) {
        float rx = Math.max(8f, width / 2f - side);
        float ry = Math.max(8f, dy > 0f
                ? height / 2f - bottom
                : height / 2f - side);
        return (float) Math.sqrt((dx * dx) / (rx * rx) + (dy * dy) / (ry * ry));
    }

    /**
     * Smoothstep on the input clamped to [0, 1], with flat ends at 0 and 1.
     */
    private static float smooth(float value) {
        float clipped = Math.max(0f, Math.min(1f, value));
        return clipped * clipped * (3f - 2f * clipped);
    }

    /** Checks the hint's rules and returns the broken ones, joined by "; ",
     *  or an empty string. */
    public static String probe() {
        List<String> wrong = new ArrayList<>();
        float c = chevronRise();
        Hint mid = at(427f, 228.5f, 854f, 457f);
        expect(wrong, "the middle is the chevron's",
                mid.onScreen() && mid.edgeShare() == 0f, true);
        near(wrong, "chevron over the middle", mid.x(), mid.y(),
                427f, 228.5f - c);
        // With a rise of 7.4 the chevron stands at 221.1. The point 4.4 px below it lands at
        // 225.5, which is 3 px over the spot at 228.5.
        near(wrong, "chevron tip over the spot", 0f, mid.y() + 4.4f, 0f, 225.5f);

        // Handover on the right: none 20 px inside the ellipse, half 10 px
        // inside, full on it.
        Hint deep = at(810f, 228.5f, 854f, 457f);
        // The right end of the ellipse is 427 + 403 = 830. So 810 is 20 px inside (share 0) and
        // 820 is 10 px inside.
        share(wrong, "20 px inside the ellipse", deep, 0f);
        near(wrong, "chevron 20 px inside", deep.x(), deep.y(), 810f, 228.5f - c);
        Hint half = at(820f, 228.5f, 854f, 457f);
        share(wrong, "10 px inside the ellipse", half, 0.5f);
        // Half-way between 820 and 830 gives x 825, and half of the lift remains.
        near(wrong, "the hint half-way onto the ellipse", half.x(), half.y(),
                825f, 228.5f - c / 2f);
        Hint rim = at(830f, 228.5f, 854f, 457f);
        share(wrong, "on the ellipse", rim, 1f);
        near(wrong, "arrow on the ellipse's right", rim.x(), rim.y(), 830f, 228.5f);
        expect(wrong, "the arrow on the right points right",
                Math.abs(rim.angle()) < 1.0e-4f, true);

        // Top, bottom and a corner: the arrow lies on the ellipse and on the
        // line from the center to the spot.
        share(wrong, "the ellipse's top", at(427f, 24f, 854f, 457f), 1f);
        // Top is SIDE = 24 and bottom is 457 - BOTTOM = 395.
        share(wrong, "the ellipse's bottom", at(427f, 395f, 854f, 457f), 1f);
        Hint corner = at(840f, 20f, 854f, 457f);
        share(wrong, "the top right corner", corner, 1f);
        // (840, 20) lies beyond the ellipse but still inside the picture.
        expect(wrong, "the corner is still in the picture", corner.onScreen(), true);
        float vy = 20f - 228.5f;
        // Cross product of the arrow offset and the spot offset. A value near 0 means the arrow
        // lies on the line from the center to the spot.
        float ray = (corner.x() - 427f) * vy - (corner.y() - 228.5f) * (840f - 427f);
        float cornerAngle = (float) Math.atan2(20f - 228.5f, 840f - 427f);
        float cornerRadius = ellipseRadius(corner.x() - 427f, corner.y() - 228.5f,
                854f, 457f, 24f, 62f);
        if (Math.abs(cornerRadius - 1f) > 0.001f ||
                Math.abs(ray) > 1.0f ||
                Math.abs(corner.angle() - cornerAngle) > 0.001f) {
            wrong.add("the corner's arrow stands at " + corner.x() + ", "
                    + corner.y() + " pointing " + corner.angle()
                    + " - off the ellipse or off the line to the spot");
        }

        // Spots behind the camera.
        Hint behind = hint(0f, 0f, -1f, NEAR, 854f, 457f, 24f, 62f, HANDOVER, c);
        near(wrong, "straight behind", behind.x(), behind.y(), 427f, 395f);
        expect(wrong, "straight behind is sure, off the picture and points down",
                behind.edgeCertainty() == 1f && !behind.onScreen()
                        && Math.abs(behind.angle() - 1.5707964f) < 0.0001f, true);
        // Azimuth 120 with camera yaw 0 is 60 degrees off straight behind. The aspect 1.868709
        // matches 854 / 457.
        float[] side = clipOf(120f, 0f, 0f, 0f, 70f, 1.868709f);
        Hint wide = hint(side[0], side[1], side[2], NEAR, 854f, 457f, 24f, 62f, HANDOVER, c);
        near(wrong, "60 degrees off straight behind, right",
                wide.x(), wide.y(), 830f, 228.5f);
        float[] shortOffset = clipOf(170f, 0f, 0f, 0f, 70f, 1.868709f);
        Hint low = hint(shortOffset[0], shortOffset[1], shortOffset[2], NEAR,
                854f, 457f, 24f, 62f, HANDOVER, c);
        if (!(low.x() > 427f && low.x() < 530f && low.y() > 360f)) {
            wrong.add("10 degrees right of straight behind the arrow stands at "
                    + low.x() + ", " + low.y() + ", not low on the right");
        }
        // Behind and above is the case where the blended direction shrinks, so certainty must fall
        // under 0.05.
        float[] highBehind = clipOf(180f, 17.4f, 0f, 0f, 70f, 1.868709f);
        Hint high = hint(highBehind[0], highBehind[1], highBehind[2], NEAR, 854f, 457f,
                24f, 62f, HANDOVER, c);
        if (!(high.edgeCertainty() < 0.05f)) {
            wrong.add("17.4 degrees over straight behind the arrow shows at "
                    + high.edgeCertainty() + " instead of fading");
        }

        // Camera paths, checked frame by frame.
        sweep(wrong, "turning right round at eye level", 7200,
                i -> clipOf(0f, 0f, i * 0.05f, 0f, 70f, 1.868709f), 854f, 457f, true);
        // 3560 steps of 0.05 degrees sweep pitch from -89 to 89. 7200 steps make a full turn.
        sweep(wrong, "looking from the ground to the sky", 3560,
                i -> clipOf(0f, 0f, 0f, -89f + i * 0.05f, 70f, 1.868709f), 854f, 457f, true);
        sweep(wrong, "turning round while looking up", 7200,
                i -> clipOf(0f, 0f, i * 0.05f, 30f, 70f, 1.868709f), 854f, 457f, true);
        // Passes without the "something shows" rule, because the arrow fades by design near the
        // target high behind.
        sweep(wrong, "turning past a target high behind", 7200,
                i -> clipOf(0f, 17.4f, 90f + i * 0.05f, 0f, 70f, 1.868709f),
                854f, 457f, false);
        sweep(wrong, "zooming from 70 to 7 degrees", 1152, i -> {
            // 0.998 to the power 1152 is about 0.1, taking the fov from 70 to about 7 degrees.
            float fov = 70f * (float) Math.pow(0.998, i);
            return clipOf(20f, -5f, 0f, 0f, fov, 1.868709f);
        }, 854f, 457f, true);

        // Other GUI sizes place the hint at the same share of the picture.
        float[][] scales = {{1280f, 685f}, {854f, 457f}, {640f, 343f}};
        float[] steady = clipOf(10f, 5f, 0f, 0f, 70f, 1.8699781f);
        float[] off = clipOf(75f, 20f, 0f, 0f, 70f, 1.8699781f);
        for (float[] scale : scales) {
            Hint first = hint(steady[0], steady[1], steady[2], NEAR,
                    scale[0], scale[1], 24f, 62f, HANDOVER, c);
            Hint away = hint(off[0], off[1], off[2], NEAR,
                    scale[0], scale[1], 24f, 62f, HANDOVER, c);
            float firstFraction = first.x() / scale[0];
            // The lift is fixed in px, so it is added back before comparing shares of the picture.
            float firstVertical = (first.y() + c) / scale[1];
            Hint refFirst = hint(steady[0], steady[1], steady[2], NEAR,
                    854f, 457f, 24f, 62f, HANDOVER, c);
            if (first.edgeShare() != 0f ||
                    Math.abs(firstFraction - refFirst.x() / 854f) > 0.002f ||
                    Math.abs(firstVertical - (refFirst.y() + c) / 457f) > 0.002f) {
                wrong.add("at GUI " + (int) scale[0] + " x " + (int) scale[1]
                        + " the chevron stands at " + firstFraction + ", "
                        + firstVertical + " of the picture");
            }
            if (away.edgeShare() != 1f ||
                    Math.abs(ellipseRadius(away.x() - scale[0] / 2f,
                            away.y() - scale[1] / 2f, scale[0], scale[1], 24f, 62f)
                            - 1f) > 0.001f) {
                wrong.add("at GUI " + (int) scale[0] + " x " + (int) scale[1]
                        + " the arrow for a spot off the picture is not on its ellipse");
            }
        }

        // Every combination of the inputs to seen.
        for (int i = 0; i < 16; i++) {
            // Each bit of i drives one input, so 16 values cover every combination.
            boolean hasFigure = (i & 1) != 0;
            boolean ready = (i & 2) != 0;
            boolean chevron = (i & 4) != 0;
            boolean edge = (i & 8) != 0;
            if (seen(hasFigure, ready, chevron, edge)
                    != (hasFigure && ready && (chevron || edge))) {
                wrong.add("seen(figure " + hasFigure + ", drawn " + ready
                        + ", top " + chevron + ", middle " + edge + ") is "
                        + seen(hasFigure, ready, chevron, edge));
            }
        }
        expect(wrong, "a new target snaps",
                fade(-1f, 1f, 1.0e-3f) == 1f && fade(-1f, 0f, 1.0e-3f) == 0f, true);
        expect(wrong, "half the fade is half gone",
                Math.abs(fade(1f, 0f, FADE_SECONDS / 2f) - 0.5f) < 1.0e-4f, true);
        // 1 - 1/60 / 0.25 is about 0.93333. The bound leaves room for float rounding.
        expect(wrong, "one frame at 60 fps",
                fade(1f, 0f, 1f / 60f) >= 0.9332333f, true);
        expect(wrong, "never past the target",
                fade(0.9f, 1f, 1f) == 1f && fade(0.1f, 0f, 1f) == 0f, true);
        expect(wrong, "no time, no change",
                fade(0.5f, 0f, Float.NaN) == 0.5f && fade(0.5f, 0f, 0f) == 0.5f, true);
        // Empty when every rule holds.
        return String.join("; ", wrong);
    }

    /** Runs the hint along a camera path and reports the first frame that
     *  breaks a rule: the chevron stays in the picture, something shows
     *  (when {@code truePacket} is set), an arrow for a spot off the
     *  ellipse stays on its place, and from frame to frame the visible hint
     *  moves at most {@link #STEP_PX} and changes opacity by at most
     *  {@link #STEP_SHARE}. */
    private static void sweep(List<String> wrong, String name, int frames,
            Frame pose, float width, float height, boolean truePacket) {
        float c = chevronRise();
        Hint before = null;
        float[] clip0 = null;
        for (int i = 0; i <= frames; i++) {
            float[] clip = pose.clip(i);
            Hint hint = hint(clip[0], clip[1], clip[2], NEAR, width, height, 24f, 62f, HANDOVER, c);
            String want = null;
            // Tested in order, so at most one rule is reported per frame.
            if (hint.chevronShare() > 0f && !hint.onScreen()) {
                want = "the chevron shows outside the picture";
            } else if (hint.chevronShare() > 0f && hint.y() - 4f < 0f) {
                want = "the chevron leaves the picture at the top";
            } else if (truePacket && hint.chevronShare() + hint.edgeShare() * hint.edgeCertainty() < 0.99f) {
                want = "nothing shows";
            } else if (!hint.onScreen() && (clip[2] > NEAR ||
                    ellipseRadius(clip[0] * width / 2f / -clip[2],
                            -clip[1] * height / 2f / -clip[2],
                            width, height, 24f, 62f) >= 1f)) {
                // Off the ellipse the arrow must stand where the plain ray
                // towards the spot meets the ellipse.
                Point was = edgePoint(clip[0] * width, -clip[1] * height,
                        width, height, 24f, 62f);
                float wasAngle = (float) Math.atan2(
                        was.y() - height / 2f, was.x() - width / 2f);
                // 0.05 px and 0.001 rad allow for float error only.
                if (Math.abs(was.x() - hint.x()) > 0.05f
                        || Math.abs(was.y() - hint.y()) > 0.05f
                        || turn(wasAngle, hint.angle()) > 0.001f) {
                    want = "the edge arrow left its old place ("
                            + was.x() + ", " + was.y() + ")";
                }
            }
            if (want == null && before != null) {
                // Movement counts only as far as the hint shows in both frames, so a faded part
                // may jump freely.
                float presence = Math.min(before.chevronShare(), hint.chevronShare());
                float edgePresence = Math.min(before.edgeShare() * before.edgeCertainty(),
                        hint.edgeShare() * hint.edgeCertainty());
                float moved = (float) Math.hypot(hint.x() - before.x(), hint.y() - before.y()) * Math.max(presence, edgePresence);
                // The angle change in radians becomes px through 0.44 * 13 and the arrow's
                // presence.
                float turned = turn(before.angle(), hint.angle()) * 0.44f * 13f * edgePresence;
                // These limits equal STEP_PX and STEP_SHARE.
                if (moved > 3.5f || turned > 3.5f) {
                    want = "the hint jumps by " + Math.max(moved, turned) + " px";
                } else if (Math.abs(hint.chevronShare() - before.chevronShare()) > 0.1f
                        || Math.abs(hint.edgeShare() * hint.edgeCertainty()
                                - before.edgeShare() * before.edgeCertainty()) > 0.1f) {
                    want = "the hint flickers";
                }
            }
            if (want != null) {
                wrong.add(name + ", frame " + i + " (clip " + clip[0] + ", "
                        + clip[1] + ", " + clip[2]
                        + (clip0 == null ? ""
                        : ", before " + clip0[0] + ", " + clip0[1] + ", " + clip0[2])
                        + "): " + want);
                // Only the first broken frame of a path is reported.
                return;
            }
            before = hint;
            clip0 = clip;
        }
    }

    /** Clip coordinates of a spot 100 blocks away at the given yaw and
     *  pitch, seen by a camera with the given yaw, pitch, vertical fov and
     *  aspect ratio. */
    private static float[] clipOf(float azimuth, float elevation, float frameYaw, float frameOffset, float fovY, float aspect) {
        // The camera looks down -z. The spot sits 100 units away.
        double yaw = Math.toRadians(azimuth - frameYaw);
        double pitch = Math.toRadians(elevation);
        double x = Math.sin(yaw) * Math.cos(pitch) * 100;
        double y = Math.sin(pitch) * 100;
        double z = -Math.cos(yaw) * Math.cos(pitch) * 100;
        // Rotation about the x axis by the camera pitch.
        double r = Math.toRadians(frameOffset);
        double yC = y * Math.cos(r) + z * Math.sin(r);
        double zC = -y * Math.sin(r) + z * Math.cos(r);
        double f = 1.0 / Math.tan(Math.toRadians(fovY) / 2.0);
        // Returns x, y and w, with w = -zC, which is positive in front. hint reads w as clipZ.
        return new float[] {(float) (f / aspect * x), (float) (f * yC), (float) -zC};
    }

    /** Shortest rotation between two angles. */
    private static float turn(float from, float to) {
        // Taken modulo a full turn, then folded into [0, PI].
        double d = Math.abs(to - from) % (Math.PI * 2);
        return (float) Math.min(d, Math.PI * 2 - d);
    }

    /** The hint for a spot in front of the camera that projects to the given
     *  screen point (0/0 = top left). */
    private static Hint at(float sx, float sy, float width, float height) {
        // Inverse of hint's projection with clipZ = 1. For example, sx == width gives clip x 1.
        return hint((sx - width / 2f) / (width / 2f), -(sy - height / 2f) / (height / 2f),
                1f, NEAR, width, height, 24f, 62f, HANDOVER, chevronRise());
    }

    private static void share(List<String> wrong, String name, Hint hint, float arrow) {
        if (Math.abs(hint.edgeShare() - arrow) > 1.0e-3f) {
            wrong.add(name + ": the arrow's share is " + hint.edgeShare() + ", not " + arrow);
        }
    }

    private static void near(List<String> wrong, String name, float x, float y, float wantX, float wantY) {
        if (Math.abs(x - wantX) > 0.05f || Math.abs(y - wantY) > 0.05f) {
            wrong.add(name + " stands at " + x + ", " + y + ", not " + wantX + ", " + wantY);
        }
    }

    private static void expect(List<String> wrong, String name, boolean got, boolean want) {
        if (got != want) {
            wrong.add(name + ": " + got + " instead of " + want);
        }
    }

    private interface Frame {
        float[] clip(int frame);
    }
}
