package com.nornelio.dmzsparking.vehicle;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Rechtsklick auf einen Fahrzeug-Anker: das dem Auge naechste
 * Bedienziel in Reichweite gewinnt, sofern kein Block davor liegt.
 */
public final class VehicleInteraction {

    /** Reichweite der Bedienziele in Bloecken. */
    static final double REACH = 6.0;

    private VehicleInteraction() {}

    /** Die Knoepfe – in Ziel-Reihenfolge bei Gleichstand. */
    enum Target { SEAT, TANK, ACCESS, CONSOLE, NAV, STORAGE }

    /** Das gewaehlte Ziel mit seiner (in Welt) abgetasteten Box. */
    record Hit(Target target, int index, double distance, AABB box) {}

    /**
     * Every server path ends in CONSUME. The checks run in this order: side, player, anchor, spec,
     * build state, aim, wall, then the action. Each early exit leaves the click used up with
     * nothing done.
     */
    static InteractionResult use(Level level, BlockPos anchor, Player player) {
        if (!(level instanceof ServerLevel server)) {
            // Client: nur die Arm-Animation.
            return InteractionResult.SUCCESS;
        }
        if (player.m_5833_()) {
            // Zuschauer bedienen nichts.
            return InteractionResult.CONSUME;
        }
        BlockState state = server.m_8055_(anchor);
        if (!(state.m_60734_() instanceof VehicleAnchorBlock)
                || !(server.m_7702_(anchor) instanceof VehicleAnchorBlockEntity be)) {
            return InteractionResult.CONSUME; // kein Fahrzeug-Anker
        }
        // The kind stored on the block picks the spec. A kind with no spec ends the click here.
        VehicleSpec spec = VehicleSpec.of(state.m_61143_(VehicleAnchorBlock.KIND));
        if (spec == null) {
            return InteractionResult.CONSUME;
        }
        if (!VehicleBuild.ready(server, anchor, be.ship())) {
            // Das Schiff ist noch nicht fertig gebaut.
            player.m_5661_(Component.m_237115_("message.dmzsparking.vehicle.not_ready"), true);
            return InteractionResult.CONSUME;
        }
        // Bit g is set when access group g looks open, so only bits 0 and 1 are used. The
        // two-group limit must stay the same as the one in aim, or the bits stop matching the
        // groups.
        int open = 0;
        for (int g = 0; g < Math.min(2, spec.groups().size()); g++) {
            if (state.m_61143_(VehicleAnchorBlock.access(g)).visiblyOpen()) open |= 1 << g;
        }
        Hit hit = aim(spec, anchor, state.m_61143_(VehicleAnchorBlock.f_54117_),
                player.m_146892_(), player.m_20252_(1.0f), open);
        if (hit == null) return InteractionResult.CONSUME;
        // Liegt ein Block zwischen Auge und Ziel, zaehlt der Klick nicht.
        Vec3 eye = player.m_146892_();
        // The ray runs only as far as the chosen target, so blocks behind the target never count.
        BlockHitResult wall = server.m_45547_(new ClipContext(eye,
                eye.m_82549_(player.m_20252_(1.0f).m_82490_(hit.distance())),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hidden(hit, wall, eye)) return InteractionResult.CONSUME;
        VehicleBook.Entry entry = VehicleBook.of(server.m_7654_()).get(be.ship());
        // This check runs before the switch, so a sneaking holder at the console or navigation
        // target never triggers that target's normal action.
        if ((hit.target() == Target.CONSOLE || hit.target() == Target.NAV)
                && player.m_6144_()
                && player instanceof ServerPlayer sp
                && entry != null && sp.m_20148_().equals(entry.owner())) {
            // Nur der Halter, schleichend an Konsole oder Navi, kommt zum Antrieb.
            VehicleEngine.upgrade(sp, -1);
            return InteractionResult.CONSUME;
        }
        // Each branch returns null when it succeeds. Otherwise it returns a message key, or a
        // "locked:" text that carries the owner name.
        String refusal = switch (hit.target()) {
            case SEAT -> VehicleSeat.sit(server, anchor, hit.index(), player);
            case TANK -> !VehiclePolicy.mayBoard(entry, player)
                    ? lockedLine(entry)
                    : player instanceof ServerPlayer sp
                    ? VehicleTanks.enter(server, anchor, hit.index(), sp) : null;
            case ACCESS -> !VehiclePolicy.mayBoard(entry, player)
                    ? lockedLine(entry)
                    // Waehrend der Fahrt bleiben die Klappen zu.
                    : VehicleVoyage.doorsLocked(server, anchor, be.ship())
                    ? "message.dmzsparking.vehicle.voyage_doors"
                    : VehicleAccess.toggle(server, anchor, hit.index(), player);
            case CONSOLE -> spec.pilotStand() != null
                    ? PilotStand.use(server, anchor, player)
                    : helmOrRefusal(player, anchor);
            case NAV -> helmOrRefusal(player, anchor);
            case STORAGE -> !VehiclePolicy.mayBoard(entry, player)
                    ? lockedLine(entry)
                    : player instanceof ServerPlayer sp
                    ? VehicleStowage.open(server, anchor, sp) : null;
        };
        // Wer den Pilotensitz oder den Pilotenstand einnimmt, bekommt
        // das Steuer angeboten.
        if (refusal == null && player instanceof ServerPlayer sp
                && ((hit.target() == Target.SEAT
                        && hit.index() < spec.seats().size()
                        && spec.seats().get(hit.index()).pilot())
                    || (hit.target() == Target.CONSOLE
                        && sp.m_20148_().equals(PilotStand.holder(server, anchor))))) {
            VehicleVoyage.offerHelm(sp);
        }

        // At most one message is shown. A party is proposed for a lock refusal and for the
        // not-aboard refusal, and entry may be null in both cases.
        if (refusal != null) {
            // "locked:<Halter>" wird als Sperr-Meldung mit Namen gezeigt.
            if (refusal.startsWith("locked:")) {
                // 7 is the length of "locked:", so only the owner name is passed on.
                player.m_5661_(Component.m_237110_("message.dmzsparking.vehicle.locked",
                        refusal.substring(7)), true);
                if (player instanceof ServerPlayer sp) VehicleCommands.proposeParty(server, entry, sp);
            } else {
                player.m_5661_(Component.m_237115_(refusal), true);
                // Wer nicht an Bord ist, bekommt eine Partei vorgeschlagen.
                if (refusal.endsWith("not_aboard") && player instanceof ServerPlayer sp) {
                    VehicleCommands.proposeParty(server, entry, sp);
                }
            }
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Die Karte oeffnet nur, wer das Steuer dieses Schiffs haelt und
     * gerade keine Runde laeuft; sonst der Hinweis-Schluessel.
     */
    private static String helmOrRefusal(Player player, BlockPos anchor) {
        // A player that is not a ServerPlayer is always refused.
        if (player instanceof ServerPlayer sp) {
            var helm = VehicleVoyage.helm(sp);
            // The helm counts only when no round is running and it belongs to this same anchor.
            if (helm != null && helm.round() == null
                    && anchor.equals(helm.anchor())) {
                VehicleVoyage.openChart(sp);
                return null;
            }
        }
        return "message.dmzsparking.vehicle.travel_not_pilot";
    }

    private static String lockedLine(VehicleBook.Entry entry) {
        // With no entry, or an entry without an owner name, the lock line shows this fixed text
        // instead.
        var owner = entry == null || entry.ownerName() == null
                ? "nobody - operators only" : entry.ownerName();
        return "locked:" + owner;
    }

    /**
     * Den direkten Blick bestimmen: das Ziel, das dem Auge entlang des
     * Blicks am naechsten liegt.
     */
    static Hit aim(VehicleSpec spec, BlockPos anchor, Direction facing, Vec3 eye, Vec3 view, int openMask) {
        // The ray ends REACH blocks out along the view vector. nearer drops any hit farther than
        // REACH anyway.
        Vec3 end = eye.m_82549_(view.m_82490_(REACH));
        Hit best = null;
        // Scan order matters only between two targets of the same type that tie. There the first
        // one scanned stays.
        for (VehicleSpec.Seat s : spec.seats()) {
            best = nearer(best, Target.SEAT, s.index(), VehicleSpec.toWorld(anchor, facing, s.operate()), eye, end);
        }
        // Only the first two access groups can be aimed at. This matches the bits of openMask.
        for (int g = 0; g < Math.min(2, spec.groups().size()); g++) {
            VehicleSpec.Group group = spec.groups().get(g);
            boolean open = (openMask & (1 << g)) != 0;
            for (int k = 0; k < group.operate().size(); k++) {
                // Bei zustandsabhaengigen Gruppen gilt je nach offen/zu
                // nur jede zweite Box.
                if (group.operateByState() && (k % 2 == 1) != open) continue;
                // For groups that depend on state, even k boxes apply while closed and odd k boxes
                // while open. For example, a closed door uses k=0 and an open one uses k=1.
                best = nearer(best, Target.ACCESS, g,
                        VehicleSpec.toWorld(anchor, facing, group.operate().get(k)), eye, end);
            }
        }
        if (spec.console() != null) {
            best = nearer(best, Target.CONSOLE, 0, VehicleSpec.toWorld(anchor, facing, spec.console()), eye, end);
        }
        for (VehicleSpec.Tank t : spec.tanks()) {
            best = nearer(best, Target.TANK, t.index(), VehicleSpec.toWorld(anchor, facing, t.operate()), eye, end);
        }
        if (spec.nav() != null) {
            best = nearer(best, Target.NAV, 0, VehicleSpec.toWorld(anchor, facing, spec.nav()), eye, end);
        }
        if (spec.storage() != null) {
            best = nearer(best, Target.STORAGE, 0, VehicleSpec.toWorld(anchor, facing, spec.storage()), eye, end);
        }
        return best;
    }

    /** Verdeckt eine Wand vor der Box den Weg? Ein Block, der an der
     *  Box anliegt, verdeckt das Ziel nicht. */
    static boolean hidden(Hit hit, BlockHitResult block, Vec3 eye) {
        // A wall hides the target only if it is hit more than 0.001 nearer than the target. A wall
        // block that touches the box grown by 0.05 still does not hide it.
        return block.m_6662_() == HitResult.Type.BLOCK
                && block.m_82450_().m_82554_(eye) < hit.distance() - 0.001
                && !hit.box().m_82400_(0.05).m_82381_(new AABB(block.m_82425_()));
    }

    /** Dem Auge naechstes Ziel – bei Gleichstand gewinnt die Taste ganz
     *  oben auf der Liste (Sitz > Tank > Tuer > Konsole > Navi). */
    private static Hit nearer(Hit best, Target t, int index, AABB box, Vec3 eye, Vec3 end) {
        // The box grows by 0.05 on every side, as in hidden. A ray that misses gives no point, and
        // so MAX_VALUE.
        Optional<Vec3> on = box.m_82400_(0.05).m_82371_(eye, end);
        double d = on.map(p -> p.m_82554_(eye)).orElse(Double.MAX_VALUE);
        if (d == Double.MAX_VALUE || d > REACH) return best;
        // The current best stays when the new target is farther by at least 1e-6, or ties within
        // 1e-6 without coming earlier in Target. For example, with TANK at 3.0 as best, a SEAT at
        // 3.0000005 wins, but a SEAT at 3.01 does not.
        if (best != null && d >= best.distance() - 1e-6
                && (Math.abs(d - best.distance()) >= 1e-6 || t.ordinal() >= best.target().ordinal())) {
            return best;
        }
        return new Hit(t, index, d, box);
    }
}
