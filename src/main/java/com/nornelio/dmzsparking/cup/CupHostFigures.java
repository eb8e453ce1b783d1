package com.nornelio.dmzsparking.cup;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.arena.SpectatorGuard;
import com.nornelio.dmzsparking.comfort.ComfortConfig;
import com.nornelio.dmzsparking.place.SuperPlaces;
import com.nornelio.dmzsparking.story.ClassicScenes;
import com.nornelio.dmzsparking.story.MasterHide;
import com.nornelio.dmzsparking.story.Sidelines;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Places one tournament host of our own - a DragonMineZ quest NPC with its
 * own model - at the seat of each world that answers cups, and takes it away
 * again while cups at the arenas are off or a scene shows the same person.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class CupHostFigures {

    static final String TAG = "dmzsparking_cup_host";
    static final String SEAT = "dmzsparking_cup_host_seat";
    static final ResourceLocation QUEST_NPC = new ResourceLocation("dragonminez", "quest_npc");

    private CupHostFigures() {}

    /** How far a host may stray from his seat before he is put back. */
    static final double BACK_AFTER = 2.0;

    /** The tournament's host of this world, where a world answers cups. */
    record Host(String seat, ResourceKey<Level> world, String npcId,
            String model, String name, String sceneType) {}

    static final List<Host> HOSTS = List.of(
            new Host("u6.host", SuperPlaces.ARENA, "vados",
                    "dmzsparking_vados", "entity.dmzsparking.saga_super_vados",
                    "dmzsparking:saga_super_vados"),
            new Host("expo.host", SuperPlaces.PALACE, "grand_priest",
                    "dmzsparking_grand_priest", "entity.dmzsparking.saga_super_grand_priest",
                    "dmzsparking:saga_super_grand_priest"),
            new Host("void.host", SuperPlaces.VOID, "grand_priest",
                    "dmzsparking_grand_priest", "entity.dmzsparking.saga_super_grand_priest",
                    "dmzsparking:saga_super_grand_priest"));

    /** Whether the entity is one of our hosts (by entity tag and seat). */
    static boolean ours(Entity e) {
        return e != null && e.m_19880_().contains(TAG)
                && host(e.getPersistentData().m_128461_(SEAT)) != null;
    }

    /** The translation key of the host's name, or empty. */
    static String nameOf(Entity e) {
        Host h = host(e.getPersistentData().m_128461_(SEAT));
        return h == null ? "" : h.name();
    }

    /** The host of a seat, or null. */
    static Host host(String seat) {
        for (Host h : HOSTS) {
            if (h.seat().equals(seat)) {
                return h;
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        // Only the end phase of one tick in each hundred is used (ticks 25, 125, 225 ...), so each
        // seat is looked at about every five seconds at 20 ticks per second.
        if (event.phase != TickEvent.Phase.END || server.m_129921_() % 100 != 25) {
            return;
        }
        for (Host h : HOSTS) {
            ServerLevel level = server.m_129880_(h.world());
            Vec3 spot = Sidelines.seat(h.world(), h.seat());
            // Only a world with players and a loaded seat chunk is looked at.
            if (level == null || spot == null || level.m_6907_().isEmpty()) {
                continue;
            }
            // The coordinates are floored before the shift, so x = -0.5 lands in block -1 and
            // chunk -1. A plain int cast would give block 0 and chunk 0.
            if (!level.m_143319_(ChunkPos.m_45589_(
                    (int) Math.floor(spot.f_82479_) >> 4, (int) Math.floor(spot.f_82481_) >> 4))) {
                continue;
            }
            // Every live body carrying both the tag and this seat is gathered, so ensure can see
            // and remove duplicates.
            List<Entity> found = new ArrayList<>();
            for (Entity e : level.m_8583_()) {
                if (e == null || e.m_213877_() || !e.m_19880_().contains(TAG)) {
                    continue;
                }
                if (h.seat().equals(e.getPersistentData().m_128461_(SEAT))) {
                    found.add(e);
                }
            }
            // The host steps aside while cups at the arenas are off or a scene
            // shows the same person (stepsAside).
            String person = MasterHide.person(QUEST_NPC.toString(), h.npcId());
            // Stepping aside removes every body at the seat and spawns none in this sweep. The
            // next sweep brings the host back once cups are on and no scene shows him.
            if (!ComfortConfig.cupArenas() || sceneShows(level, person)) {
                for (Entity e : found) {
                    e.m_146870_();
                    // One line is logged per body removed, so several lines mean there were
                    // duplicates.
                    DMZSparking.LOGGER.info("[Cup] {} steps aside at {} - {}.", h.npcId(), h.seat(),
                            ComfortConfig.cupArenas() ? "a scene shows the same person"
                                    : "cups at the arenas are off");
                }
                continue;
            }
            ensure(level, h, spot, found);
        }
    }

    /**
     * Whether a host of {@code person} steps aside for the persons of {@code scenePersons}.
     * A stand shared between different persons is no reason; two bodies of one person are.
     */
    static boolean stepsAside(String person, List<String> scenePersons) {
        return person != null && scenePersons.contains(person);
    }

    /** Whether a living member of a scene cast in this world is the same person. */
    private static boolean sceneShows(ServerLevel level, String person) {
        // Every living cast member anywhere in this level counts, however far from the seat.
        List<String> persons = new ArrayList<>();
        for (Entity e : level.m_8583_()) {
            if (e != null && e.m_6084_() && ClassicScenes.cast(e)) {
                persons.add(MasterHide.personOf(e));
            }
        }
        return stepsAside(person, persons);
    }

    /** Keeps one host at the seat: extra bodies go, a strayed one is put back, a missing one is spawned. */
    private static void ensure(ServerLevel level, Host h, Vec3 spot, List<Entity> found) {
        // The first body in the level's entity order is kept. Every other body tagged for the same
        // seat is discarded.
        if (!found.isEmpty()) {
            for (int i = 1; i < found.size(); i++) {
                found.get(i).m_146870_();
            }
            Entity host = found.get(0);
            // The check is strictly greater than, so a host 2.0 blocks away stays and one 2.5 away
            // is put back with yaw and pitch reset to 0.
            if (host.m_20182_().m_82554_(spot) > BACK_AFTER) {
                host.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0.0F, 0.0F);
            }
            return;
        }
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(QUEST_NPC);
        // If the registered type does not create a QuestNPCEntity, no host is made and this
        // warning repeats every sweep.
        if (type == null || !(type.m_20615_(level) instanceof QuestNPCEntity npc)) {
            DMZSparking.LOGGER.warn("[Cup] {} is not registered - no host at {}.", QUEST_NPC, h.seat());
            return;
        }
        npc.setNpcId(h.npcId());
        npc.setNpcModel(h.model());
        // Model and texture share one name.
        npc.setNpcTexture(h.model());
        npc.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, 0.0F, 0.0F);
        npc.m_5616_(0.0F);
        npc.setHomePosition(spot.f_82479_, spot.f_82481_);
        // Both the tag and the seat are needed: ours() and the sweep match on both. A body missing
        // either would be ignored, and another host would be spawned each sweep.
        npc.m_20049_(TAG);
        npc.getPersistentData().m_128359_(SEAT, h.seat());
        npc.m_21530_(); // never despawns
        SpectatorGuard.protect(npc);
        // What does not arrive is tried again at the next sweep.
        if (!level.m_7967_(npc)) {
            return;
        }
        // The log names the blocks below, at the feet and at the head of the host.
        DMZSparking.LOGGER.info("[Cup] {} hosts at {} in {} - below {}, feet {}, head {}.", h.npcId(),
                npc.m_20183_().m_123344_(), level.m_46472_().m_135782_(),
                CupService.block(level, npc.m_20183_().m_7495_()),
                CupService.block(level, npc.m_20183_()),
                CupService.block(level, npc.m_20183_().m_7494_()));
    }

    /**
     * Self-check of the cup hosts: a seat in every world, the same person as
     * the scenes' body, and stepping aside only for that person.
     */
    static List<String> check() {
        // Each entry names one failing rule. An empty list means every host passed.
        List<String> out = new ArrayList<>();
        for (Host h : HOSTS) {
            if (Sidelines.seat(h.world(), h.seat()) == null) {
                out.add("cup hosts: " + h.seat() + " has no seat in " + h.world().m_135782_());
            }
            // The host has to be the same person as the scenes' body, otherwise
            // two bodies of him stand side by side.
            String person = MasterHide.person(QUEST_NPC.toString(), h.npcId());
            // The quest NPC's person must equal the person that the scene type resolves to.
            if (person == null || !person.equals(MasterHide.person(h.sceneType(), null))) {
                out.add("cup hosts: " + h.npcId() + " is not the same person as the scenes' "
                        + h.sceneType() + " - he would stand beside it");
            }
            // A host steps aside for his own scene body and not for another's.
            if (person == null || !stepsAside(person, List.of("goku", person))
                    || stepsAside(person, List.of("goku", "champa"))) {
                out.add("cup hosts: " + h.npcId() + " does not step aside for his own scene body, or does for another's");
            }
        }
        // An npcId that is not a person's name must not resolve to a person.
        if ("vados".equals(MasterHide.person(QUEST_NPC.toString(), "host_u6"))) {
            out.add("cup hosts: a host without a person's name was taken for Vados");
        }
        return out;
    }
}
