package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.init.entities.SpacePodEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.story.CrashSite;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundMoveVehiclePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Der Einschlag der Scout-Kapsel im Prolog.
 *
 * Erst wird die Kapsel gezeigt, dann schlaegt sie ein - an einer bewiesenen
 * Anlandestelle ohne Krater wird einmal ein Krater gegraben und die Kapsel
 * sinkt auf seinen Grund, sonst gibt es nur Klang und Partikel.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
final class ScoutPodImpact {

    /** Wie lange die Kapsel erst gezeigt wird, bevor sie einschlaegt. */
    static final long SHOW = 10L;
    /** Wie lang sie sich absenkt - vom Boden bis auf den Kratergrund. */
    static final long SINK = 6L;
    /** Wie lange sie danach ruht, bevor der Einschlag abgeschlossen wird. */
    static final long REST = 30L;

    /**
     * These keys live in the player's prologue record. FLOOR_AT holds the tick of the blow, and
     * its presence alone means the blow has already run. FROM and TO hold the start and end of the
     * sink as x/y/z tags.
     */
    static final String FLOOR_AT = "einschlag_gegraben";
    static final String FROM = "einschlag_von";
    static final String TO = "einschlag_nach";

    private ScoutPodImpact() {}

    @SubscribeEvent
    public static void onScoutPodImpactTick(TickEvent.ServerTickEvent event) {
        // Only the END phase counts, so each player advances once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerPlayer p : event.getServer().m_6846_().m_11314_()) {
            CompoundTag record = PrologueState.record(p);
            // Players without a record, or without the impact's start tick under "einschlag", are
            // skipped.
            if (record == null || !record.m_128441_("einschlag")) continue;
            try {
                step(p, record);
            } catch (RuntimeException e) {
                DMZSparking.LOGGER.error(
                        "[Prologue] {}: the scout pod's impact failed - he is set out now.",
                        p.m_36316_().getName(), e);
                // Any runtime failure closes the impact at once with no pod rather than retrying
                // it.
                SaiyanPrologue.finishImpact(p, record, null);
            }
        }
    }

    /**
     * Wie weit die Kapsel {@code tick} Ticks nach dem Einschlag abgesunken ist,
     * von 0 (Boden) bis 1 (Kratergrund).
     */
    static double sunk(long tick) {
        // Clamped to 0..1, so negative ticks and ticks past SINK hold the ends. With SINK 6, tick
        // 3 gives t 0.5 and 1 - 0.25 = 0.75.
        double t = Math.max(0.0, Math.min(1.0, (double) tick / SINK));
        return 1 - (1 - t) * (1 - t); // anfangs schnell, dann auslaufend
    }

    /**
     * Die im Eintrag vermerkte Kapsel - sonst die, in der er sitzt.
     */
    static SpacePodEntity podOf(ServerPlayer player, CompoundTag record) {
        // A pod stored by UUID under "kapsel" takes precedence over the vehicle he sits in. If
        // there is neither, the result is null.
        if (record.m_128403_("kapsel")
                && player.m_284548_().m_8791_(record.m_128342_("kapsel"))
                        instanceof SpacePodEntity pod) {
            return pod;
        }
        return player.m_20202_() instanceof SpacePodEntity seated ? seated : null;
    }

    private static void step(ServerPlayer player, CompoundTag record) {
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        SpacePodEntity pod = podOf(player, record);

        // Erst SHOW Ticks lang zeigen - dann der Einschlag.
        if (now - record.m_128454_("einschlag") < SHOW) return;

        // Without FLOOR_AT this is the first tick after the showing. The blow runs once, its
        // result is stored, and sinking starts on the next tick.
        if (!record.m_128441_(FLOOR_AT)) {
            // Der Ort, an dem die Kapsel hing - sonst der des Spielers.
            Vec3 at = pod != null ? pod.m_20182_() : player.m_20182_();
            // Ohne Kapsel wird nichts geschlagen; ohne Krater bleibt das Ziel der Startort.
            Vec3 to = pod == null ? null : blow(level, player, pod);
            record.m_128356_(FLOOR_AT, now);
            record.m_128365_(FROM, vec(at));
            // Without a crater, TO equals FROM, so the sinking step holds the pod still.
            record.m_128365_(TO, vec(to != null ? to : at));
            return;
        }

        // This counts from the blow, not from the impact's start.
        long t = now - record.m_128454_(FLOOR_AT);
        // At t == SINK, sunk() is exactly 1, so the last move puts the pod exactly on TO.
        if (pod != null && t <= SINK) {
            Vec3 from = vec(record.m_128469_(FROM));
            Vec3 to = vec(record.m_128469_(TO));
            Vec3 at = from.m_165921_(to, sunk(t));
            pod.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            pod.m_20256_(Vec3.f_82478_);
            // Fallhoehe aller Mitfahrer zuruecksetzen und sitzende Spieler ueber
            // die neue Lage der Kapsel unterrichten.
            for (var rider : pod.m_20197_()) {
                rider.f_19789_ = 0;
                if (rider instanceof ServerPlayer seated) {
                    seated.f_8906_.m_9829_(new ClientboundMoveVehiclePacket(pod));
                }
            }
        }

        // The impact ends SINK + REST = 36 ticks after the blow, or 46 ticks after the start. This
        // happens even when no pod is found.
        if (t >= SINK + REST) {
            SaiyanPrologue.finishImpact(player, record, pod);
        }
    }

    /**
     * Der Einschlag. Gegraben wird nur an einer bewiesenen Anlandestelle, die
     * noch keinen Krater hat; dann liefert er den Kratergrund, sonst null.
     */
    private static Vec3 blow(ServerLevel level, ServerPlayer player, SpacePodEntity pod) {
        BlockPos at = pod.m_20183_();
        boolean site = ArrivalSites.arrived(level, player, at);
        // The site record is only read when the arrival check holds. Otherwise held stays null.
        CompoundTag held = site ? ArrivalSites.siteOf(level, player.m_20148_()) : null;
        if (held != null && !ArrivalSites.crater(held)) {
            // Eine bewiesene Stelle ohne Krater: einmal graben.
            BlockPos ground = CrashSite.siteFor(level, at.m_123341_(), at.m_123343_(), 12);
            // A null ground skips digging and falls through to sound and particles. The log then
            // gives the third reason.
            if (ground != null) {
                CrashSite.strike(level, ground, 12, null, false);
                // The same 12 goes to siteFor, strike and depthFor. They have to match, or the pod
                // settles off the dug floor.
                CrashSite.tickDig();
                // Die Kapsel sinkt auf den Kratergrund, nicht auf die Oberflaeche.
                Vec3 floor = new Vec3(ground.m_123341_() + 0.5,
                        ground.m_123342_() - (CrashSite.depthFor(12) - 1),
                        ground.m_123343_() + 0.5);
                // The floor is the ground block's centre, depthFor(12) - 1 below the ground. With
                // a depth of 5, that is 4 blocks down.
                ArrivalSites.craterDug(level, held, BlockPos.m_274446_(floor));
                DMZSparking.LOGGER.info(
                        "[Prologue] {}: the arrival site's crater dug once at {} - the pod settles on its floor.",
                        player.m_36316_().getName(), ground.m_123344_());
                return floor;
            }
        }
        // Kein Krater: nur Klang und Partikel.
        level.m_5594_(null, at, SoundEvents.f_11913_, SoundSource.BLOCKS, 3.0f, 0.6f);
        level.m_8767_(ParticleTypes.f_123812_, pod.m_20185_(), pod.m_20186_() + 0.5,
                pod.m_20189_(), 2, 1.5, 0.3, 1.5, 0.0);
        level.m_8767_(ParticleTypes.f_123777_, pod.m_20185_(), pod.m_20186_() + 0.5,
                pod.m_20189_(), 60, 2.5, 1.0, 2.5, 0.02);
        DMZSparking.LOGGER.info(
                "[Prologue] {}: the scout pod's blow shown at {} without digging ({}).",
                player.m_36316_().getName(),
                at.m_123344_(),
                held == null ? "no proven arrival site here"
                        : ArrivalSites.crater(held) ? "the site's crater stands already"
                        : "no natural level ground for a crater");
        // Null tells step to keep the pod's start position as its target.
        return null;
    }

    private static CompoundTag vec(Vec3 v) {
        CompoundTag t = new CompoundTag();
        t.m_128347_("x", v.f_82479_);
        t.m_128347_("y", v.f_82480_);
        t.m_128347_("z", v.f_82481_);
        return t;
    }

    private static Vec3 vec(CompoundTag t) {
        return new Vec3(t.m_128459_("x"), t.m_128459_("y"), t.m_128459_("z"));
    }

    /**
     * Prueft, dass das Absinken bei 0 beginnt, nach SINK Ticks bei 1 endet und
     * auf halber Strecke schon mehr als die Haelfte geschafft ist.
     */
    static List<String> check() {
        // sunk(6) and sunk(12) must both reach exactly 1.0. SINK / 2 is long division, 3 here, and
        // gives 0.75.
        if (sunk(0) == 0.0
                && sunk(ScoutPodImpact.SINK) == 1.0
                && sunk(ScoutPodImpact.SINK * 2) == 1.0
                && sunk(ScoutPodImpact.SINK / 2) > 0.5) {
            return List.of();
        }
        return List.of("the scout pod's settling does not run from the ground to the bowl's floor");
    }
}
