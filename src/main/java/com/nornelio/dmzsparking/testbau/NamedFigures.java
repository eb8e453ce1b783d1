package com.nornelio.dmzsparking.testbau;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.entity.SparkingEntities;
import com.nornelio.dmzsparking.entity.VegetaFigure;
import com.nornelio.dmzsparking.living.NamedLife;
import com.nornelio.dmzsparking.living.PlanetFolk;
import com.nornelio.dmzsparking.vegeta.VegetaArrival;
import com.nornelio.dmzsparking.vegeta.VegetaPalaceBuilder;
import com.nornelio.dmzsparking.vegeta.VegetaWorldgen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The bodies of Vegeta's named figures, King Vegeta and Gine: each placed once per world and
 * kept on record by its id. A second body is removed as it loads; a body whose loss was seen (or
 * declared by an operator) is placed anew only when {@link NamedLife#mayPlace} allows it, so
 * unknown whereabouts are never taken for a loss; the old body, should it come in again, is
 * removed. A lost figure is never dead.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class NamedFigures {

    private static final String DATA = "dmzsparking_named_figures";

    /** How often the placing is looked at, in ticks. */
    private static final int EVERY = 100;

    /** A player this near the spot lets a figure be placed there. */
    private static final double NEAR = 64.0;

    /** What happens with a named figure's body that loads. */
    enum Join { ADOPT, KEEP, REMOVE }

    private NamedFigures() {
    }

    /** The record: the body of each id, and when its loss was seen. */
    static final class Record extends SavedData {
        final Map<String, UUID> body = new LinkedHashMap<>();
        final Map<String, Long> goneAt = new LinkedHashMap<>();

        static Record of(ServerLevel level) {
            return level.m_8895_().m_164861_(Record::load, Record::new, DATA);
        }

        static Record load(CompoundTag tag) {
            Record r = new Record();
            CompoundTag bodies = tag.m_128469_("koerper");
            for (String id : bodies.m_128431_()) r.body.put(id, bodies.m_128342_(id));
            CompoundTag gone = tag.m_128469_("weg");
            for (String id : gone.m_128431_()) r.goneAt.put(id, gone.m_128454_(id));
            return r;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            CompoundTag bodies = new CompoundTag();
            body.forEach(bodies::m_128362_);
            tag.m_128365_("koerper", bodies);
            CompoundTag gone = new CompoundTag();
            goneAt.forEach(gone::m_128356_);
            tag.m_128365_("weg", gone);
            return tag;
        }
    }

    /** The named figure an entity is (its id), or null. */
    public static String figureOf(Entity e) {
        if (!(e instanceof VegetaFigure)) return null;
        EntityType<?> type = e.m_6095_();
        if (type == SparkingEntities.KING_VEGETA.get()) return NamedLife.KING;
        if (type == SparkingEntities.GINE.get()) return NamedLife.GINE;
        return null;
    }

    /** Whether this figure is the body on record for its name (a second body or a test figure is not). */
    public static boolean isRecordedBody(VegetaFigure figure) {
        String id = figureOf(figure);
        if (id == null || figure.testRun() != null || !(figure.m_9236_() instanceof ServerLevel level)) return false;
        return figure.m_20148_().equals(Record.of(level).body.get(id));
    }

    /** What a loading body is: the first one is adopted, the recorded one kept (unless its loss is on record), any other removed. */
    static Join join(UUID recorded, UUID seen, boolean lossOnRecord) {
        if (recorded == null) return Join.ADOPT;
        if (recorded.equals(seen)) return lossOnRecord ? Join.REMOVE : Join.KEEP;
        return Join.REMOVE;
    }

    // ----- the operator's loss -----

    /** null when the body may be declared lost; otherwise why not. */
    public static String lostRefusal(ServerLevel level, String id) {
        if (figureId(id) == null) return "no named figure of that id";
        if (NamedLife.absent(level.m_7654_(), id)) return "they are dead or their world is away - a named figure is not set down then";
        Record record = Record.of(level);
        if (!record.body.containsKey(id)) return "no body is on record - they are set down by themselves once their place stands";
        if (level.m_8791_(record.body.get(id)) != null) return "their body is loaded and stands - it is not lost";
        if (record.goneAt.containsKey(id)) return "the loss is already on record - they are set down again once their place is loaded";
        return null;
    }

    public static String lostState(ServerLevel level, String id) {
        Record record = Record.of(level);
        Long chunk = NamedLife.lastChunk(level, id);
        return "body " + record.body.get(id) + ", "
                + (chunk == null ? "last chunk unknown"
                : "last in chunk " + ChunkPos.m_45592_(chunk) + " " + ChunkPos.m_45602_(chunk)
                + (level.m_143319_(chunk) ? " (loaded without it)" : " (not loaded)"));
    }

    public static boolean declareLost(ServerLevel level, String id, String by) {
        if (lostRefusal(level, id) != null) return false;
        Record record = Record.of(level);
        record.goneAt.put(id, level.m_46467_());
        record.m_77762_();
        Long chunk = NamedLife.lastChunk(level, id);
        NamedLife.lost(level, id, chunk == null ? 0L : chunk, "declared lost by operator " + by);
        DMZSparking.LOGGER.info("[Testbau] {}'s body ({}) declared lost by operator {} - set down again in a minute.",
                id, record.body.get(id), by);
        return true;
    }

    private static String figureId(String id) {
        return NamedLife.KING.equals(id) || NamedLife.GINE.equals(id) ? id : null;
    }

    // ----- test commands -----

    /** One line on both figures. */
    public static String state(ServerLevel level) {
        Record record = Record.of(level);
        StringBuilder line = new StringBuilder();
        for (String id : List.of(NamedLife.KING, NamedLife.GINE)) {
            UUID body = record.body.get(id);
            if (line.length() > 0) line.append("; ");
            line.append(id).append(": ")
                    .append(body == null ? "not placed" : "body " + body + (level.m_8791_(body) != null ? " (loaded)" : " (not loaded)"))
                    .append(record.goneAt.containsKey(id) ? ", loss seen at " + record.goneAt.get(id) : "")
                    .append(", ").append(NamedLife.said(level.m_7654_(), id));
        }
        return line.toString();
    }

    /** Removes every loaded body of both figures, with its seat, and forgets the record; the count removed. */
    public static int reset(ServerLevel level) {
        List<Entity> bodies = new ArrayList<>();
        for (Entity e : level.m_8583_()) if (figureOf(e) != null) bodies.add(e);
        for (Entity e : bodies) {
            Entity seat = e.m_20202_();
            if (seat instanceof ThroneSeat) seat.m_146870_();
            e.m_146870_();
        }
        Record record = Record.of(level);
        record.body.clear();
        record.goneAt.clear();
        record.m_77762_();
        return bodies.size();
    }

    // ----- the world -----

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof VegetaFigure figure)) return;
        String id = figureOf(figure);
        // Test figures and the bodies of exiled persons (PlanetFolk) are not the named figures' bodies.
        if (id == null || figure.testRun() != null || PlanetFolk.exilePerson(figure) != null) return;
        // A figure in another world than Vegeta is removed.
        if (!VegetaWorldgen.VEGETA.equals(level.m_46472_())) {
            figure.m_146870_();
            return;
        }
        Record record = Record.of(level);
        switch (join(record.body.get(id), figure.m_20148_(), record.goneAt.containsKey(id))) {
            case ADOPT -> {
                record.body.put(id, figure.m_20148_());
                record.m_77762_();
                NamedLife.stands(level, id, figure.m_146902_().m_45588_(), "uebernommen");
            }
            case KEEP -> NamedLife.stands(level, id, figure.m_146902_().m_45588_(), null);
            case REMOVE -> {
                DMZSparking.LOGGER.info("[Testbau] a second body of {} ({}) removed as it loaded.", id, figure.m_20148_());
                event.setCanceled(true);
            }
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof VegetaFigure figure)) return;
        String id = figureOf(figure);
        if (id == null || figure.testRun() != null || PlanetFolk.exilePerson(figure) != null
                || !VegetaWorldgen.VEGETA.equals(level.m_46472_())) return;
        Record record = Record.of(level);
        if (!figure.m_20148_().equals(record.body.get(id)) || figure.m_146911_() == null) return;
        long chunk = figure.m_146902_().m_45588_();
        if (NamedLife.leave(figure.m_146911_()) == NamedLife.Leave.KEEP) {
            NamedLife.unloaded(level, id, chunk);
        } else if (!record.goneAt.containsKey(id)) {
            record.goneAt.put(id, level.m_46467_());
            record.m_77762_();
            NamedLife.lost(level, id, chunk, "removed: " + figure.m_146911_());
        }
    }

    /** Places a figure that is not there yet, or whose loss allows it anew, while a player is near its spot. */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        if (!VegetaWorldgen.VEGETA.equals(level.m_46472_()) || level.m_46467_() % EVERY != 0) return;
        VegetaPalaceBuilder.Index index = VegetaPalaceBuilder.index();
        if (index == null || !VegetaArrival.residentsMay(level)) return;
        Record record = Record.of(level);
        long now = level.m_46467_();
        for (String id : List.of(NamedLife.KING, NamedLife.GINE)) {
            UUID body = record.body.get(id);
            if (body != null && !record.goneAt.containsKey(id)) continue;
            if (NamedLife.absent(level.m_7654_(), id)) continue;
            Long last = NamedLife.lastChunk(level, id);
            boolean lastLoaded = last != null && level.m_143319_(last);
            if (!NamedLife.mayPlace(body != null, record.goneAt.get(id), lastLoaded, now)) continue;
            BlockPos spot = spot(index, id);
            if (!level.m_143319_(ChunkPos.m_151388_(spot)) || level.m_45924_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, NEAR, false) == null) continue;
            place(level, record, id, spot);
        }
    }

    /** Where a figure is set down: the King on the palace plaza, Gine beside it. */
    static BlockPos spot(VegetaPalaceBuilder.Index index, String id) {
        BlockPos plaza = index.plaza().m_7494_();
        return NamedLife.KING.equals(id) ? plaza : plaza.m_7918_(6, 0, 6);
    }

    private static void place(ServerLevel level, Record record, String id, BlockPos spot) {
        EntityType<VegetaFigure> type = NamedLife.KING.equals(id) ? SparkingEntities.KING_VEGETA.get() : SparkingEntities.GINE.get();
        VegetaFigure figure = type.m_20615_(level);
        if (figure == null) return;
        figure.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5, 0f, 0f);
        figure.setHome(spot);
        // On record before it joins, so the join keeps it instead of adopting or removing it.
        UUID oldBody = record.body.put(id, figure.m_20148_());
        Long oldGone = record.goneAt.remove(id);
        record.m_77762_();
        if (!level.m_7967_(figure)) {
            if (oldBody == null) record.body.remove(id); else record.body.put(id, oldBody);
            if (oldGone != null) record.goneAt.put(id, oldGone);
            record.m_77762_();
            return;
        }
        NamedLife.stands(level, id, ChunkPos.m_151388_(spot), "gesetzt");
        DMZSparking.LOGGER.info("[Testbau] {} set down at {}.", id, spot.m_123344_());
    }

    // ----- self check -----

    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        UUID a = new UUID(1, 2);
        UUID b = new UUID(3, 4);
        if (join(null, a, false) != Join.ADOPT) wrong.add("named figures: the first body is not adopted");
        if (join(a, a, false) != Join.KEEP) wrong.add("named figures: the recorded body is not kept");
        if (join(a, b, false) != Join.REMOVE || join(a, b, true) != Join.REMOVE)
            wrong.add("named figures: a second body is not removed");
        if (join(a, a, true) != Join.REMOVE) wrong.add("named figures: the old body of a recorded loss comes back");
        Record r = new Record();
        r.body.put(NamedLife.KING, a);
        r.goneAt.put(NamedLife.GINE, 4200L);
        Record back = Record.load(r.m_7176_(new CompoundTag()));
        if (!back.body.equals(r.body) || !back.goneAt.equals(r.goneAt))
            wrong.add("named figures: the record does not survive a save");
        if (figureId("koenig_vegeta") == null || figureId("bardock") != null)
            wrong.add("named figures: the names are not King Vegeta and Gine");
        return wrong;
    }
}
