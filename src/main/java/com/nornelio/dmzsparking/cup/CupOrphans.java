package com.nornelio.dmzsparking.cup;

import com.dragonminez.server.world.tournament.Tournament;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Räumt Gegner ab, deren Turnier verschwunden ist.
 *
 * <p>Erkannt wird ein Gegner an seiner Markierung — dem Turnier, zu dem er gehört, und
 * dem Beginn dieses Laufs. Ein Gegner ohne diese Markierung oder mit einer Turnier-Id,
 * die nicht unsere ist, wird nie angefasst.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class CupOrphans {

    /**
     * Both keys live in the entity's persistent data, so the mark stays with the body; onJoin
     * relies on MARK_RUN to find marked bodies again.
     */
    static final String MARK_RUN = "dmzsparking_turnier";
    static final String MARK_START = "dmzsparking_turnier_beginn";

    /** Körper -> Dimension. */
    private static final Map<UUID, String> MARKED = new ConcurrentHashMap<>();

    private CupOrphans() {}

    /**
     * Ist dieser Gegner einer von unseren, dessen Turnier weg ist?
     *
     * <p>Nur an den reinen Werten geprüft, damit das auch ohne einen Server geht.
     * {@code foreignRun} sagt, ob der Lauf noch existiert, {@code ownStart} ist dessen
     * Beginn laut unserem Eintrag, {@code companion} ob der Körper der stehende Gegner
     * des Laufs ist und {@code fighterFights} ob sein Kämpfer noch im Kampf steht.
     */
    static boolean leftOver(String markRun, long markStart, boolean foreignRun, Long ownStart,
                            boolean companion, boolean fighterFights) {

        // This check comes first, so a body with no mark, an empty mark or an id that is not ours
        // is never removed, whatever the other arguments say.
        if (markRun == null || markRun.isEmpty() || !CupRules.ours(markRun)) return false;

        // ownStart is null-checked before it is unboxed. The run counts as the same only when it
        // exists and both starts match. For example, mark 5 against record 9 means an earlier run.
        boolean same = foreignRun && ownStart != null && ownStart == markStart;
        // A body is kept only when it is that run's standing opponent and its fighter is still in
        // a bout. Any other combination removes it.
        return !(same && companion && fighterFights);
    }

    /**
     * Markiert den stehenden Gegner eines laufenden Kampfes mit Turnier und Beginn und
     * merkt sich seine Dimension.
     */
    static void mark(ServerLevel level, Tournament.Run run, CupState.Entry entry) {
        UUID standing = run.getStandingOpponent();
        UUID fighter = run.getActiveFighter();
        // A body is marked only while its run has a live bout.
        if (entry == null || standing == null || fighter == null
                || !Tournament.Manager.isFighting(fighter)) return;

        Entity body = level.m_8791_(standing);
        // Only a Mob whose owner is the run's active fighter gets the mark.
        if (!(body instanceof Mob) || !fighter.equals(Tournament.Manager.ownerOf(body))) return;

        CompoundTag data = body.getPersistentData();
        // The tags are rewritten only when the id or the start differs from what is already
        // stored.
        if (!run.getTournamentId().equals(data.m_128461_(MARK_RUN))
                || data.m_128454_(MARK_START) != entry.started()) {
            data.m_128359_(MARK_RUN, run.getTournamentId());
            data.m_128356_(MARK_START, entry.started());
        }

        // The dimension is recorded so that sweep in any other level skips this entry.
        MARKED.put(standing, level.m_46472_().m_135782_().toString());
    }

    /** Nimmt markierte Körper auf, sobald sie serverseitig einer Welt beitreten. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Client-side joins are ignored, so the map holds server entities only.
        if (event.getLevel().m_5776_()) return;
        if (!event.getEntity().getPersistentData().m_128441_(MARK_RUN)) return;
        MARKED.put(event.getEntity().m_20148_(), event.getLevel().m_46472_().m_135782_().toString());
    }

    /** Nach dem Stopp des Servers wird die Liste geleert. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        MARKED.clear();
    }

    static void sweep(ServerLevel level) {
        String here = level.m_46472_().m_135782_().toString();
        Tournament.Progress data = Tournament.Progress.get(level);
        CupState state = CupState.of(level.m_7654_());

        // Entries are removed through the iterator while walking the map. The concurrent map's
        // iterator also tolerates puts from mark or onJoin during the loop.
        Iterator<Map.Entry<UUID, String>> it = MARKED.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, String> e = it.next();
            // Entries of other dimensions are left untouched; only a sweep of their own level
            // handles them.
            if (!here.equals(e.getValue())) continue;

            Entity body = level.m_8791_(e.getKey());
            // A body that is not found here or has been removed loses its entry. If it later joins
            // a level with its mark, onJoin adds it back.
            if (body == null || body.m_213877_()) {
                it.remove();
                continue;
            }

            CompoundTag mark = body.getPersistentData();
            String id = mark.m_128461_(MARK_RUN);
            Tournament.Run run = data.getRun(id);
            CupState.Entry entry = state.get(id);

            UUID fighter = Tournament.Manager.ownerOf(body);
            // Run and record are looked up by the id stored on the body, so a body from an earlier
            // run is judged against the current run and its start.
            boolean left = leftOver(id, mark.m_128454_(MARK_START), run != null,
                    entry == null ? null : entry.started(),
                    run != null && body.m_20148_().equals(run.getStandingOpponent()),
                    fighter != null && Tournament.Manager.isFighting(fighter));

            if (left) {
                DMZSparking.LOGGER.info("[Cup] removed a left-over opponent of {} ({} at {}): " +
                                "run {}, fighter in bout {}.", id, body.m_7755_().getString(),
                        body.m_20183_().m_123344_(), run != null ? "present" : "gone",
                        fighter != null && Tournament.Manager.isFighting(fighter));
                body.m_146870_();
                it.remove();
            }
        }
    }

    /** Selbstprüfung von {@link #leftOver}; liefert die Beanstandungen, leer wenn alles stimmt. */
    static List<String> check() {
        // Each case adds a message when leftOver disagrees with the rule stated for it. The
        // "budokai" and "cell" cases expect CupRules.ours to reject those ids.
        List<String> weg = new ArrayList<>();
        if (leftOver(null, 0L, false, null, false, false)
                || leftOver("", 0L, false, null, false, false)) {
            weg.add("a body without our mark (a foreign NPC, DragonMineZ' tournament opponent) would be removed");
        }
        if (leftOver("budokai", 5L, false, null, false, false)
                || leftOver("cell", 5L, true, 5L, false, false)) {
            weg.add("a body marked with one of DragonMineZ' own tournament ids would be removed");
        }
        if (!leftOver("dmzsparking_cup_1", 5L, false, null, false, false)) {
            weg.add("our opponent whose run is gone stayed");
        }
        if (leftOver("dmzsparking_cup_1", 5L, true, 5L, true, true)) {
            weg.add("the opponent of a running bout would be removed");
        }
        if (!leftOver("dmzsparking_cup_1", 5L, true, 9L, true, true)) {
            weg.add("an opponent of an earlier run on the same ring stayed");
        }
        if (!leftOver("dmzsparking_cupnpc_2", 5L, true, 5L, false, true)) {
            weg.add("an opponent replaced after a restart stayed");
        }
        if (!leftOver("dmzsparking_cupnpc_2", 5L, true, 5L, true, false)) {
            weg.add("an opponent whose fighter has no bout any more (restart) stayed");
        }
        if (!leftOver("dmzsparking_cup_3", 5L, true, null, true, true)) {
            weg.add("an opponent of a run without our record stayed");
        }

        return weg;
    }
}
