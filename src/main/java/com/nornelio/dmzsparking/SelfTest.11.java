package com.nornelio.dmzsparking;

import com.nornelio.dmzsparking.client.menu.MenuReach;
import com.nornelio.dmzsparking.story.Stages;
import com.nornelio.dmzsparking.story.StoryActors;
import com.nornelio.dmzsparking.story.StoryTracker;
import com.nornelio.dmzsparking.story.TrackerTargetS2CPacket;
import com.nornelio.dmzsparking.testbau.rumpf.HullRules;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SelfTest {

    /**
     * Failures are collected rather than stopping at the first, so one run reports every broken
     * rule.
     */
    private static void verifyStoryTracker() {
        List<String> complaints = new ArrayList<>();

        // The arrow: the bearing of an offset turns with the player's view.
        // dx, dz and the player's yaw first, the on-screen turn second.
        final double[][] cases = {
                {0, 10, 0, 0},        // ahead
                {-10, 0, 0, 90},      // to the right
                {10, 0, 0, -90},      // to the left
                {0, -10, 0, 180},     // behind
                {-10, 0, 90, 0},      // faced west, a target to the west is dead ahead
                {0, -10, 180, 0},     // faced north, a target to the north is dead ahead
                {10, 0, -90, 0},      // faced east, a target to the east is dead ahead
                {10, 0, 270, 0},      // a yaw past 180 wraps to the same turn
                {0, 10, 720, 0},      // and two full turns land on the same turn
                {-10, 10, 0, 45},     // a diagonal splits between ahead and the right
                {10, 10, 0, -45},     // and between ahead and the left
                {0, 10, 90, -90},     // faced west, a target to the south is to the left
        };
        // Yaw 0 looks toward +z and a positive turn is to the right, so a target at negative x
        // with yaw 0 turns +90.
        for (double[] c : cases) {
            double got = StoryTracker.relativeBearing(c[0], c[1], c[2]);
            // +180 and -180 are the same bearing straight behind, so either counts.
            boolean back = Math.abs(c[3]) == 180.0 && Math.abs(Math.abs(got) - 180.0) < 1e-6;
            // a bearing lies in (-180, 180].
            if (got <= -180.0 || got > 180.0 || (Math.abs(got - c[3]) > 1e-6 && !back)) {
                complaints.add("the arrow for dx " + c[0] + ", dz " + c[1] + " at yaw " + c[2]
                        + " turns " + got + " degrees, not " + c[3]);
            }
        }
        // Below 48 blocks the arrow gives way to the marker.
        if (StoryTracker.showsArrow(47.9) || !StoryTracker.showsArrow(48.0)
                || !StoryTracker.showsArrow(5000.0)) {
            complaints.add("the arrow does not give way to the marker at 48 blocks");
        }

        // The distance: the tracker rounds it the way the chat does.
        final double[] distances = {0, 4, 5, 14.9, 15, 1234.4, 1235, 99999};
        for (double d : distances) {
            if (StoryTracker.roundedDistance(d) != Stages.roundedDistance(d)) {
                complaints.add("the tracker says " + StoryTracker.roundedDistance(d)
                        + " where the chat says " + Stages.roundedDistance(d) + " for " + d + " blocks");
            }
        }

        // The place is a translatable label with a readable fallback, not an id.
        final ResourceLocation overworld = ResourceLocation.withDefaultNamespace("overworld");
        final String gizard = "earth.gizard_wasteland.vegeta_duel";
        // Only the contents are checked, so the key and the fallback text are tested, not the
        // style.
        ComponentContents place = StoryTracker.placeOf(gizard).m_214077_();
        if (!(place instanceof TranslatableContents t)
                || !"gui.dmzsparking.place.gizard_wasteland".equals(t.m_237508_())
                || !"Gizard Wasteland".equals(t.m_264577_())) {
            complaints.add("the place is not the key gui.dmzsparking.place.gizard_wasteland with the"
                    + " fallback Gizard Wasteland: " + place);
        }

        // The wire: the target has to survive encode and decode whole.
        var sent = new TrackerTargetS2CPacket(true, overworld, 1234.5, 71.0, -987.25,
                StoryTracker.placeOf(gizard), Component.m_237113_("Vegeta"), 2400.0);
        var wire = new FriendlyByteBuf(Unpooled.buffer());
        sent.encode(wire);
        var received = new TrackerTargetS2CPacket(wire);
        // No bytes may be left over: decode has to read exactly what encode wrote, or a field
        // written but never read would go unnoticed.
        if (!sent.equals(received) || wire.readableBytes() != 0) {
            complaints.add("the target does not survive the wire: " + sent + " came back as "
                    + received + ", " + wire.readableBytes() + " bytes left over");
        }
        // The buffer is released only after the complaint above has read readableBytes from it.
        wire.release();
        // NONE clears the tracker.
        var none = new FriendlyByteBuf(Unpooled.buffer());
        TrackerTargetS2CPacket.NONE.encode(none);
        var cleared = new TrackerTargetS2CPacket(none);
        // Both the constant and its decoded copy must be inactive, with no BP and an empty place
        // and name.
        if (TrackerTargetS2CPacket.NONE.active() || cleared.active()
                || cleared.recommendedBP() != 0.0 || !cleared.place().getString().isEmpty()
                || !cleared.name().getString().isEmpty() || none.readableBytes() != 0) {
            complaints.add("NONE does not clear the tracker: it comes back as " + cleared);
        }
        none.release();

        // The target: alike targets are equal, a moved one or another quest's is not.
        var one = new StoryTracker.Target(overworld, new Vec3(700.5, 70.0, -320.5),
                StoryTracker.placeOf(gizard), Component.m_237113_("Vegeta"), 2400.0);
        var same = new StoryTracker.Target(overworld, new Vec3(700.5, 70.0, -320.5),
                StoryTracker.placeOf(gizard), Component.m_237113_("Vegeta"), 2400.0);
        // Differs from one only by a z of -319.5 instead of -320.5, so a single block of movement
        // must break equality.
        var moved = new StoryTracker.Target(overworld, new Vec3(700.5, 70.0, -319.5),
                StoryTracker.placeOf(gizard), Component.m_237113_("Vegeta"), 2400.0);
        // Differs only in the recommended BP, 3000 instead of 2400, so the BP takes part in
        // equality.
        var nextQuest = new StoryTracker.Target(overworld, new Vec3(700.5, 70.0, -320.5),
                StoryTracker.placeOf(gizard), Component.m_237113_("Vegeta"), 3000.0);
        if (!one.equals(same) || one.equals(moved) || one.equals(nextQuest)) {
            complaints.add("targets compare wrong: alike " + one.equals(same)
                    + ", moved " + one.equals(moved) + ", next quest " + one.equals(nextQuest));
        }

        // The sensed ki: WEAKER, EVEN and STRONGER compare the recommended against the
        // player's own; UNKNOWN where either is not a finite positive number.
        var tones = new Object[][] {
                {849.0, 1000.0, StoryTracker.KiTone.WEAKER},
                {850.0, 1000.0, StoryTracker.KiTone.EVEN},
                {1000.0, 1000.0, StoryTracker.KiTone.EVEN},
                {1150.0, 1000.0, StoryTracker.KiTone.EVEN},
                {1151.0, 1000.0, StoryTracker.KiTone.STRONGER},
                {400.0, 260.0, StoryTracker.KiTone.STRONGER},
                {1800.0, 5000.0, StoryTracker.KiTone.WEAKER},
                {0.0, 1000.0, StoryTracker.KiTone.UNKNOWN},       // nothing recommended
                {-5.0, 1000.0, StoryTracker.KiTone.UNKNOWN},
                {400.0, 0.0, StoryTracker.KiTone.UNKNOWN},        // no own ki
                {400.0, -1.0, StoryTracker.KiTone.UNKNOWN},
                {Double.NaN, 1000.0, StoryTracker.KiTone.UNKNOWN},
                {400.0, Double.NaN, StoryTracker.KiTone.UNKNOWN},
                {Double.POSITIVE_INFINITY, 1000.0, StoryTracker.KiTone.UNKNOWN},
        };
        // 400 against 260 differs by only 140 yet reads STRONGER, so the EVEN band is relative:
        // 15% of the player's own ki either way, which is 850 to 1150 around 1000, both ends
        // inclusive.
        for (Object[] c : tones) {
            // Every number in the table is written with a decimal point so it boxes as Double; an
            // integer literal would box as Integer and this cast would throw ClassCastException.
            var got = StoryTracker.kiTone((double) c[0], (double) c[1]);
            if (got != (StoryTracker.KiTone) c[2]) {
                complaints.add("a recommended " + c[0] + " against an own " + c[1]
                        + " reads " + got + ", not " + c[2]);
            }
        }

        // Each complaint is logged as an error; the summary is logged only when there are none.
        for (String line : complaints) SelfTestReport.error("[SelfTest] story tracker: {}", line);
        if (complaints.isEmpty()) {
            SelfTestReport.info("[SelfTest] story tracker: the bearing turns with the view, the"
                    + " distance is the chat's, the place reads right, the target survives the"
                    + " wire and the sensed ki keeps DragonMineZ' bounds.");
        }
    }

    private static void verifyStoryActorRange(MinecraftServer server) {
        List<String> complaints = new ArrayList<>();
        // True, false, or null when the mixin cannot be checked; it also stays null if a probe
        // throws first, but then there is a complaint and the summary below is skipped.
        Boolean hook = null;
        try {
            String probe = StoryActors.rangeProbe();
            String presence = Stages.presenceProbe();
            // An empty string means the probe found nothing wrong.
            if (!probe.isEmpty()) complaints.add(probe);
            if (!presence.isEmpty()) complaints.add(presence);
            // null where the mixin cannot be checked in the dev run.
            hook = StoryActors.hookApplied();
            String woven = StoryActors.hookCheck(hook);
            if (!woven.isEmpty()) complaints.add(woven);
        } catch (Exception e) {
            complaints.add("the check threw: " + e);
        }
        for (String line : complaints) SelfTestReport.error("[SelfTest] story actor range: {}", line);
        if (complaints.isEmpty()) {
            // The 160 is written here, not read from StoryActors, so this line must follow any
            // change to the range.
            SelfTestReport.info("[SelfTest] story actor range: our story figures are sent to"
                + " {} blocks, never less than vanilla, nothing else changes{}; Raditz' presence"
                + " waits for the chunks his spot can lie in - centre, edge and corner.",
                160,
                hook == null ? " (the mixin itself is not checkable in the dev run)"
                : Boolean.TRUE.equals(hook) ? ", the tracking mixin is in place"
                : ", the tracking mixin is left out until T2-7 (story locked)");
        }
    }

    private static void verifyMeasuringHull() {
        List<String> complaints = HullRules.check();
        for (String line : complaints) SelfTestReport.error("[SelfTest] measuring hull: {}", line);
        if (complaints.isEmpty()) {
            SelfTestReport.info("[SelfTest] measuring hull: the route starts and ends at its start"
                + " with one turn per loop, never jumps more than its speed, turns only standing,"
                + " keeps its place through a speed change, crosses two chunk borders per run;"
                + " boxes, door gap and turns are consistent; a player on the deck stays on the"
                + " same spot through moves and turns; aboard, snap and floating rules hold at"
                + " their edges; the checked route volumes hold the hull at every tick.");
        }
    }

    private static void verifyMenuReach() {
        List<String> complaints = MenuReach.check();
        for (String line : complaints) SelfTestReport.error("[SelfTest] menu reach: {}", line);
        if (complaints.isEmpty()) {
            SelfTestReport.info("[SelfTest] menu reach: in {} cases every page that shows opens"
                + " from NOW and leads back, no locked page of ours opens, the story pages stay"
                + " shut while the story is paused, and without NOW's lent row MASTERS would be"
                + " out of reach (K11).",
                MenuReach.cases().size());
        }
    }

}
