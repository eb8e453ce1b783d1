package com.nornelio.dmzsparking.origin;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.Present;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Die Figuren im Schiff.
 *
 * Frieza, Zarbon und Dodoria im Kommandostand, die Ginyu-Truppe im Hangar -
 * jede steht nur, solange ein Gast in der Naehe ihres Raums ist, dessen
 * Geschichte sie an Bord hat. Gespeichert werden sie nicht; sie werden bei
 * Bedarf neu aufgestellt.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class ShipFigures {

    /** Entity-Tag, an dem die Figuren unter den QuestNPCs erkannt werden. */
    static final String TAG = "dmzsparking.frost_named";

    /**
     * The type is looked up on every placement. If it is absent, nothing is placed.
     */
    private static final ResourceLocation QUEST_NPC =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "quest_npc");

    enum Room { COMMAND, HANGAR }

    /**
     * @param from  der Story-Schritt, ab dem die Figur steht (null: von Anfang an)
     * @param until der Story-Schritt, nach dem sie nicht mehr steht
     */
    record Figure(String id, String model, float yaw, Room room, String from, String until) {
        /**
         * The "frost_named_" prefix ties a figure to its NPC. probe() builds the same prefix.
         */
        String npcId() { return "frost_named_" + id; }

        /** Steht, wenn {@code from} erledigt ist (oder fehlt) und {@code until} noch nicht. */
        boolean shows(Predicate<String> done) {
            // Steps are matched by id, not order. The hangar figures stand once frieza_saga:19 is
            // done and only while frieza_saga:7 is not.
            return (from == null || done.test(from)) && !done.test(until);
        }
    }

    /**
     * Ids must be unique, and each needs a spot in the ship's data. probe() checks both.
     */
    static final List<Figure> FIGURES = List.of(
            new Figure("frieza", "saga_frieza_first", -90, Room.COMMAND, null, "frieza_saga:12"),
            new Figure("zarbon", "saga_zarbon", -90, Room.COMMAND, null, "frieza_saga:5"),
            new Figure("dodoria", "saga_dodoria", -90, Room.COMMAND, null, "frieza_saga:4"),
            new Figure("guldo", "saga_guldo", 0, Room.HANGAR, "frieza_saga:19", "frieza_saga:7"),
            new Figure("recoome", "saga_recoome", 0, Room.HANGAR, "frieza_saga:19", "frieza_saga:7"),
            new Figure("ginyu", "saga_ginyu", 0, Room.HANGAR, "frieza_saga:19", "frieza_saga:7"),
            new Figure("burter", "saga_burter", 0, Room.HANGAR, "frieza_saga:19", "frieza_saga:7"),
            new Figure("jeice", "saga_jeice", 0, Room.HANGAR, "frieza_saga:19", "frieza_saga:7"));

    /**
     * Naehe der beiden Raeume, relativ zum Ursprung der Schiffsvorlage:
     * {minX, minY, minZ, maxX, maxY, maxZ}.
     */
    static final int[] COMMAND_NEAR = {-2, 18, 36, 40, 32, 80};
    /**
     * Bounds are inclusive and relative to the template origin. For the hangar, x runs from 0 to
     * 54.
     */
    static final int[] HANGAR_NEAR  = {0, 1, 48, 54, 22, 68};

    private ShipFigures() {}

    /**
     * Unknown ids give null.
     */
    static Figure figure(String npcId) {
        for (Figure f : FIGURES) if (f.npcId().equals(npcId)) return f;
        return null;
    }

    static boolean isFigure(Entity entity) {
        // Both the QuestNPC type and the tag are required, so other quest NPCs are never touched.
        return entity instanceof QuestNPCEntity && entity.m_19880_().contains(TAG);
    }

    /** Ob fuer ihn noch eine Figur im Kommandostand steht. */
    static boolean audience(ServerPlayer player) {
        Predicate<String> done = ShipGuests.completed(player);
        // Distance does not count here, only story progress.
        return FIGURES.stream().anyMatch(f -> f.room() == Room.COMMAND && f.shows(done));
    }

    static boolean within(int[] box, int x, int y, int z) {
        return x >= box[0] && x <= box[3]
                && y >= box[1] && y <= box[4]
                && z >= box[2] && z <= box[5];
    }

    static boolean near(Room room, BlockPos at) {
        BlockPos origin = OriginWorld.FROST.templateOrigin();
        // Without a template origin nothing is near, so no figure is wanted and all standing ones
        // are removed.
        if (origin == null) return false;
        return within(room == Room.COMMAND ? COMMAND_NEAR : HANGAR_NEAR,
                at.m_123341_() - origin.m_123341_(),
                at.m_123342_() - origin.m_123342_(),
                at.m_123343_() - origin.m_123343_());
    }

    // -- Die Wache, alle 20 Ticks ----------------------------------------------

    /**
     * Stellt die Figuren auf, die ein Gast an Bord nahe ihrem Raum sehen soll,
     * und entfernt alle anderen samt Doppelten.
     */
    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.level instanceof ServerLevel level)) return;
        // This runs only in the FROST dimension, every 20 game ticks.
        if (!level.m_46472_().equals(OriginWorld.FROST.dimension())
                || level.m_46467_() % 20L != 0L) return;

        // This is the union over all guests. One guest near a room with that step state is enough.
        Set<String> wanted = new HashSet<>();
        for (ServerPlayer player : level.m_6907_()) {
            if (!ShipGuests.aboard(player)) continue;
            Predicate<String> done = ShipGuests.completed(player);
            for (Figure f : FIGURES)
                if (near(f.room(), player.m_20183_()) && f.shows(done)) wanted.add(f.npcId());
        }

        // Erst abraeumen: was steht, faellt - ueberzaehlige UND ungebetene zugleich.
        List<QuestNPCEntity> standing = new ArrayList<>();
        // Figures already removed are ignored, so they are not counted as standing.
        for (Entity entity : level.m_142646_().m_142273_())
            if (isFigure(entity) && !entity.m_213877_()) standing.add((QuestNPCEntity) entity);
        Set<String> there = new HashSet<>();
        for (QuestNPCEntity npc : standing) {
            // The first NPC per id is kept. Later duplicates and every unwanted one are removed,
            // and there ends up holding only the kept ids.
            if (!wanted.contains(npc.getNpcId()) || !there.add(npc.getNpcId())) {
                npc.m_146870_();
                DMZSparking.LOGGER.debug("[Origin] frost_origin: {} goes ({}).",
                        npc.getNpcId(), wanted.contains(npc.getNpcId()) ? "a second" : "nobody near has him");
            }
        }

        // Only wanted figures missing from there are spawned, so a pass never adds a second copy.
        for (Figure f : FIGURES) if (wanted.contains(f.npcId()) && !there.contains(f.npcId())) place(level, f);
    }

    private static void place(ServerLevel level, Figure f) {
        BlockPos at = OriginWorld.FROST.spot(f.id());
        // Chunk coordinates are block coordinates shifted by 4 (x 37 is chunk 2). If a check
        // fails, the next pass 20 ticks later tries again.
        if (at == null || !level.m_46749_(at)
                || !level.m_143319_(ChunkPos.m_45589_(
                at.m_123341_() >> 4, at.m_123343_() >> 4))) return;
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(QUEST_NPC);
        if (type == null || !(type.m_20615_(level) instanceof QuestNPCEntity npc)) return;

        npc.setNpcId(f.npcId());
        npc.setNpcModel(f.model());
        npc.setNpcTexture(f.model());
        // The NPC stands at the block centre, facing the figure's yaw.
        npc.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, f.yaw(), 0);
        npc.m_5616_(f.yaw());
        npc.setHomePosition(at.m_123341_() + 0.5, at.m_123343_() + 0.5);
        // The tag is set before the NPC joins the level, so the next pass counts it as standing.
        npc.m_20049_(TAG);
        if (level.m_7967_(npc))
            DMZSparking.LOGGER.info("[Origin] frost_origin: {} stands at {} for a guest whose story has him aboard.", f.npcId(), at.m_123344_());
    }

    // -- Leben halten ----------------------------------------------------------

    /** Gespeicherte Figuren werden nicht geladen - die Wache stellt sie neu auf. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Saved figures are dropped on load. The watch rebuilds whatever is still wanted.
        if (event.loadedFromDisk() && isFigure(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The level may be missing at shutdown, and then there is nothing to clear.
        ServerLevel level = event.getServer().m_129880_(OriginWorld.FROST.dimension());
        if (level == null) return;
        List<Entity> figures = new ArrayList<>();
        for (Entity entity : level.m_142646_().m_142273_())
            if (isFigure(entity)) figures.add(entity);
        for (Entity entity : figures) entity.m_146870_();
    }

    // -- Gespraech -------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTalk(PlayerInteractEvent.EntityInteract event) {
        // Every click on a figure is cancelled, on both sides and both hands, so the NPC's own
        // interaction never runs. The dialog opens only on the server, for the main hand and a
        // known figure.
        if (!isFigure(event.getTarget()) || !(event.getTarget() instanceof QuestNPCEntity npc)) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        Figure f = figure(npc.getNpcId());
        if (!(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND || f == null) return;
        Present.dialog(player, npc, npc.m_7755_(), List.of(
                Component.m_237115_("prologue.dmzsparking.frost.named." + f.id())),
                List.of(), null);
    }

    /** Die Figuren lassen sich nicht angreifen. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onStrike(AttackEntityEvent event) {
        // Highest priority cancels the attack before any other handler sees it.
        if (isFigure(event.getTarget())) event.setCanceled(true);
    }

    // -- Probe -----------------------------------------------------------------

    /**
     * Prueft, wann welche Figur an Bord steht, und ob ihre Plaetze, Modelle und
     * Raeume zu den Daten des Schiffs passen. Liefert die Fehler, sonst "".
     */
    static String probe() {
        // An empty result means every check passed.
        StringBuilder wrong = new StringBuilder();

        Set<String> none = Set.of();
        Set<String> namek = Set.of("frieza_saga:1");
        Set<String> afterDodoria = Set.of("frieza_saga:1", "frieza_saga:4");
        Set<String> afterZarbon = Set.of("frieza_saga:1", "frieza_saga:4", "frieza_saga:5");
        Set<String> shipRaided = Set.of("frieza_saga:1", "frieza_saga:4", "frieza_saga:5",
                "frieza_saga:19");
        Set<String> ginyuMet = Set.of("frieza_saga:1", "frieza_saga:4", "frieza_saga:5",
                "frieza_saga:19", "frieza_saga:7");
        Set<String> friezaFought = Set.of("frieza_saga:1", "frieza_saga:4", "frieza_saga:5",
                "frieza_saga:19", "frieza_saga:7", "frieza_saga:12");

        // Each row holds a figure id, the done steps and whether that figure should stand.
        Object[][] cases = {
                // zu Beginn steht der Kommandostand voll, der Hangar leer
                {"frieza", none, true}, {"zarbon", none, true}, {"dodoria", none, true},
                {"ginyu", none, false},
                // jeder erledigte Schritt raeumt nur seine eigene Figur
                {"dodoria", namek, true},
                {"dodoria", afterDodoria, false}, {"zarbon", afterDodoria, true},
                {"dodoria", afterZarbon, false}, {"zarbon", afterZarbon, false},
                {"frieza", afterZarbon, true}, {"ginyu", afterZarbon, false},
                // nach frieza_saga:19 steht die Truppe im Hangar
                {"ginyu", shipRaided, true}, {"jeice", shipRaided, true},
                // frieza_saga:7 raeumt die Truppe, Frieza bleibt
                {"ginyu", ginyuMet, false}, {"frieza", ginyuMet, true},
                // erst frieza_saga:12 raeumt Frieza selbst
                {"frieza", friezaFought, false},
        };
        for (Object[] c : cases) {
            Figure f = figure("frost_named_" + c[0]);
            @SuppressWarnings("unchecked")
            Set<String> story = (Set<String>) c[1];
            Predicate<String> done = story::contains;
            // A missing figure is reported as well, not skipped.
            if (f == null || f.shows(done) != (Boolean) c[2])
                wrong.append(c[0]).append(" is ")
                        .append(f == null ? "missing" : f.shows(done) ? "aboard" : "not aboard")
                        .append(" for a story at ").append(story).append("; ");
        }

        Set<String> ids = new HashSet<>();
        for (Figure f : FIGURES) {
            // ids.add is false for a repeated id.
            if (!ids.add(f.id()) || OriginWorld.FROST.spot(f.id()) == null)
                wrong.append("the figure ").append(f.id()).append(" twice, or without a place in the ship's data; ");
            // Nur Saga-Modelle, keine Cooler-Modelle.
            if (f.model().contains("cold") || f.model().contains("cooler")
                    || !f.model().startsWith("saga_"))
                wrong.append("the figure ").append(f.id()).append(" wears ").append(f.model())
                        .append(" - not on this ship; ");
            // Der Platz jeder Figur muss in der Naehe ihres eigenen Raums liegen.
            BlockPos at = OriginWorld.FROST.spot(f.id());
            if (at != null && !near(f.room(), at))
                wrong.append("the figure ").append(f.id()).append(" stands outside its own room's reach; ");
            // Kommandofiguren stehen im Raum der Audienz, Hangarfiguren nicht.
            if (at != null && (f.room() == Room.COMMAND) != ShipGuests.inRoom(at))
                wrong.append("the figure ").append(f.id()).append(" is not in the room its audience opens, or a hangar figure is in it; ");
        }

        // Keine Figur steht naeher als 7 Bloecke am Ausbilder.
        BlockPos instructor = OriginWorld.FROST.spot("ausbilder");
        for (Figure f : FIGURES) {
            BlockPos at = OriginWorld.FROST.spot(f.id());
            // Squared distance, so 49 equals 7 blocks. A figure at exactly 7 blocks fails too.
            if (instructor != null && at != null
                    && at.m_123331_(instructor) <= 49.0)
                wrong.append("the figure ").append(f.id()).append(" stands on the lesson's ground; ");
        }

        return wrong.toString();
    }
}
