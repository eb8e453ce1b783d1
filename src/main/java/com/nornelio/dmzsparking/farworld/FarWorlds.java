package com.nornelio.dmzsparking.farworld;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.beehay.BeehayLand;
import com.nornelio.dmzsparking.divine.BeerusLand;
import com.nornelio.dmzsparking.divine.MirroredTags;
import com.nornelio.dmzsparking.imecka.ImeckaLand;
import com.nornelio.dmzsparking.luud.LuudLand;
import com.nornelio.dmzsparking.m2.M2Land;
import com.nornelio.dmzsparking.space.StarSystem;
import com.nornelio.dmzsparking.travel.PodTakeover;
import com.nornelio.dmzsparking.tuffle.TuffleLand;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * The bus wiring for the destinations behind the chart.
 *
 * The gates are story progress, kept in the dmzsparking_fernwelten
 * record under PlayerPersisted. Goku's return (android_saga:1) opens
 * Yardrat; once the move quest (frieza_saga:16) is done the move is
 * announced once a session until it happens. The gates are looked at
 * every 40 ticks.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class FarWorlds {

    /** New Namek's world. */
    public static final ResourceKey<Level> NEW_NAMEK =
            ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.fromNamespaceAndPath("dmzsparking", "new_namek"));

    /** Yardrat's world. */
    public static final ResourceKey<Level> YARDRAT =
            ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.fromNamespaceAndPath("dmzsparking", "yardrat"));

    /** The tag the chart opens New Namek with. */
    public static final String NEW_NAMEK_TAG = "dmzsparking.new_namek_settled";

    /** The tag the chart opens Yardrat with (StarSystem.Body.YARDRAT.unlockTag). */
    public static final String YARDRAT_TAG = "dmzsparking.yardrat_unlocked";

    /** The destinations' own record, under the persisted data. */
    static final String ROOT = "dmzsparking_fernwelten";

    /** The move has happened - New Namek joins the chart. */
    static final String MOVED = "umzug";

    /** The arrival was seen. */
    static final String MET_MOORI = "ankunft";

    /** Yardrat is open - it joins the chart. */
    static final String YARDRAT_OPEN = "yardrat";

    /** Yardrat's greeting was said. */
    static final String GREETED = "yr_gruss";

    /** Pybara was met. */
    static final String MET_PYBARA = "pybara";

    /** How many of the three lessons are done. */
    static final String LESSONS = "stufe";

    /** The pattern lesson is learned. */
    static final String PATTERN = "muster";

    /** The move quest - the move is announced behind it. */
    static final String MOVE_QUEST = "frieza_saga:16";

    /** Goku's return - Yardrat's door opens behind it. */
    static final String RETURN_QUEST = "android_saga:1";

    /** How many ticks apart the gates are looked at. */
    static final int LOOK_EVERY = 40;

    /**
     * The RegistryObjects below only resolve once register(bus) has handed this register to the
     * mod bus.
     */
    public static final DeferredRegister<Feature<?>> FEATURES =
            DeferredRegister.create(Registries.f_256833_, "dmzsparking");

    public static final DeferredRegister<StructureType<?>> STRUCTURE_TYPES =
            DeferredRegister.create(Registries.f_256938_, "dmzsparking");

    public static final RegistryObject<NewNamekLand> NEW_NAMEK_LAND =
            FEATURES.register("new_namek_land", NewNamekLand::new);

    public static final RegistryObject<YardratLand> YARDRAT_LAND =
            FEATURES.register("yardrat_land", YardratLand::new);

    /** Planet Imecka's land. */
    public static final RegistryObject<ImeckaLand> IMECKA_LAND =
            FEATURES.register("imecka_land", ImeckaLand::new);

    /** Planet Luud's land. */
    public static final RegistryObject<LuudLand> LUUD_LAND =
            FEATURES.register("luud_land", LuudLand::new);

    /** Planet Beehay's land. */
    public static final RegistryObject<BeehayLand> BEEHAY_LAND =
            FEATURES.register("beehay_land", BeehayLand::new);

    /** Beerus's land. */
    public static final RegistryObject<BeerusLand> BEERUS_LAND =
            FEATURES.register("beerus_land", BeerusLand::new);

    /** Planet M2's land. */
    public static final RegistryObject<M2Land> M2_LAND =
            FEATURES.register("m2_land", M2Land::new);

    /** Planet Tuffle's land. */
    public static final RegistryObject<TuffleLand> TUFFLE_LAND =
            FEATURES.register("tuffle_land", TuffleLand::new);

    /** New Namek's village structure, with our own codec. */
    public static final RegistryObject<StructureType<NewNamekVillage>> VILLAGE =
            STRUCTURE_TYPES.register("new_namek_dorf",
                    () -> () -> NewNamekVillage.CODEC);

    /** Players the farewell speech has already reached this server run. */
    private static final Set<UUID> TOLD_MOVE = ConcurrentHashMap.newKeySet();

    private FarWorlds() {}

    public static void register(IEventBus bus) {
        // Both deferred registers must go onto the mod event bus, or none of the lands or the
        // village structure type exists.
        FEATURES.register(bus);
        STRUCTURE_TYPES.register(bus);
        // the figures standing on the far worlds
        FarFigures.register(bus);
    }

    // ---------------------------------------------------------------------
    // The gates
    // ---------------------------------------------------------------------

    /** Our own record under PlayerPersisted. */
    static CompoundTag record(ServerPlayer player) {
        // Nothing is written back here; every write goes through put, which stores both levels
        // again.
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        return persisted.m_128469_(ROOT);
    }

    /** Has the player passed this gate. */
    static boolean has(ServerPlayer player, String key) {
        return record(player).m_128471_(key);
    }

    /** How many of Yardrat's three lessons are done (0-3). */
    static int lessons(ServerPlayer player) {
        // Clamped to 0-3 whatever the record holds: a stored 5 reads as 3, a stored -1 as 0.
        return Math.max(0, Math.min(3, record(player).m_128451_(LESSONS)));
    }

    /** Sets one whole-number story key in the record (0 clears it). */
    static void put(ServerPlayer player, String key, int value) {
        CompoundTag data = player.getPersistentData();
        CompoundTag persisted = data.m_128469_("PlayerPersisted");
        CompoundTag record = persisted.m_128469_(ROOT);
        // Zero removes the key instead of storing it, so a cleared key leaves no entry behind.
        if (value == 0) {
            record.m_128473_(key);
        } else {
            record.m_128405_(key, value);
        }
        // Both levels are stored back explicitly, so the write lands in the player's data even
        // when a lookup above handed back a tag not yet attached to it.
        persisted.m_128365_(ROOT, record);
        data.m_128365_("PlayerPersisted", persisted);
    }

    /** Passes a gate in the record. */
    static void mark(ServerPlayer player, String key) {
        put(player, key, 1);
    }

    /** The unlock tags a record opens - what each reached gate brings. */
    static List<String> tagsOf(CompoundTag record) {
        // The order is fixed, New Namek before Yardrat, and check() compares against lists in this
        // order.
        List<String> out = new ArrayList<>();
        if (record.m_128471_(MOVED)) {
            out.add(NEW_NAMEK_TAG);
        }
        if (record.m_128471_(YARDRAT_OPEN)) {
            out.add(YARDRAT_TAG);
        }
        return out;
    }

    /**
     * Reapplies the record's unlock tags that the player is missing.
     *
     * @return if any tag actually got (re)set
     */
    static boolean restoreTags(ServerPlayer player) {
        boolean set = false;
        for (String tag : tagsOf(record(player))) {
            // Only missing tags are added; none is ever removed, so a tag the player holds beyond
            // the record stays.
            if (!player.m_19880_().contains(tag)) {
                player.m_20049_(tag);
                set = true;
            }
        }
        // True only when something changed, so callers send the unlock push and the client mirror
        // just then.
        return set;
    }

    /**
     * Records one destination's unlock - the record first, then the
     * tags, the unlock push and the mirror to the client.
     */
    static void open(ServerPlayer player, String key, String why) {
        // The record comes first because restoreTags reads the tags from it; marking later would
        // leave the new tag unset until the next look.
        mark(player, key);
        restoreTags(player);
        // The pushes follow the tags so that they carry the new one.
        PodTakeover.pushUnlocks(player);
        MirroredTags.send(player);
        DMZSparking.LOGGER.info("[FarWorlds] {}: {} - record {} set, tags {}.",
                player.m_36316_().getName(), why, key, tagsOf(record(player)));
    }

    /**
     * The player's quest data from the DMZ stats.
     *
     * @return the data, or null if it cannot be read
     */
    static PlayerQuestData quests(ServerPlayer player) {
        try {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            return stats == null ? null : stats.getPlayerQuestData();
        } catch (RuntimeException | LinkageError unreadable) {
            return null;
        }
    }

    /** Is a quest completed. */
    static boolean done(ServerPlayer player, String quest) {
        PlayerQuestData q = quests(player);
        // Unreadable quest data counts as not completed, so no gate opens on it.
        return q != null && q.isQuestCompleted(quest);
    }

    /** What the quest-gates demand this tick - pure logic, for the test. */
    record Gates(boolean openYardrat, boolean tellMove) {}

    /**
     * Yardrat opens once, after Goku's return; the move is told once a
     * session after the move quest, until the move has happened.
     */
    static Gates gates(boolean returnDone, boolean yardratOpen, boolean moveDone,
                       boolean moved, boolean toldThisSession) {
        // A pure function of its five flags: with the return done but Yardrat already open,
        // openYardrat is false, so Yardrat opens once. The two results are independent and may
        // both be true in one look.
        return new Gates(returnDone && !yardratOpen,
                moveDone && !moved && !toldThisSession);
    }

    // ---------------------------------------------------------------------
    // The look at the gates
    // ---------------------------------------------------------------------

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase and only server players, so each look runs once per tick on the
        // server.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (player.m_20194_() == null
                || (player.f_19797_ + player.m_19879_()) % LOOK_EVERY != 0) {
            return;
        }
        try {
            // Tags lost since the last look are put back; the unlock push and the client mirror
            // only go out when one was missing.
            if (restoreTags(player)) {
                PodTakeover.pushUnlocks(player);
                MirroredTags.send(player);
            }
            Gates g = gates(done(player, RETURN_QUEST),
                    has(player, YARDRAT_OPEN),
                    done(player, MOVE_QUEST), has(player, MOVED),
                    TOLD_MOVE.contains(player.m_20148_()));
            // Both gates are handled in the same look and may both fire on one tick.
            if (g.openYardrat()) {
                open(player, YARDRAT_OPEN, "Goku's return (" + RETURN_QUEST + ") done - Yardrat open");
                player.m_213846_(Component.m_237115_(
                        "message.dmzsparking.farworld.yardrat_open")
                        .m_130940_(ChatFormatting.AQUA));
            }
            if (g.tellMove()) {
                // Marked before the message, so the farewell is told at most once until logout or
                // server stop, even if sending it throws.
                TOLD_MOVE.add(player.m_20148_());
                player.m_213846_(Component.m_237115_(
                        "message.dmzsparking.farworld.move_waits")
                        .m_130940_(ChatFormatting.GREEN));
            }
        } catch (RuntimeException failure) {
            // A failure is only logged and the tick carries on; the next look, 40 ticks on, runs
            // the gates again.
            DMZSparking.LOGGER.error("[FarWorlds] the look at {}'s gates failed - nothing changed: {}",
                    player.m_36316_().getName(), failure.toString());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropping the player lets the farewell be told again on the next login, as long as the
        // move has not happened.
        TOLD_MOVE.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Emptied so that a server started again in the same process tells everyone anew.
        TOLD_MOVE.clear();
    }

    public static List<String> check() {
        // Self-test: one line per broken rule, an empty list when all of them hold.
        List<String> wrong = new ArrayList<>();
        if (!gates(true, false, false, false, false).openYardrat()
                || gates(true, true, false, false, false).openYardrat()
                || gates(false, false, false, false, false).openYardrat()) {
            wrong.add("Yardrat does not open exactly once, with Goku's return");
        }
        if (!gates(false, false, true, false, false).tellMove()
                || gates(false, false, true, true, false).tellMove()
                || gates(false, false, true, false, true).tellMove()
                || gates(false, false, false, false, false).tellMove()) {
            wrong.add("the farewell is told before Frieza 16, twice a session or after the move");
        }
        // the record behaves: an empty record opens nothing (an older
        // save must not conjure a destination), the tags follow the works
        CompoundTag r = new CompoundTag();
        if (!tagsOf(r).isEmpty()) {
            wrong.add("an empty record (an older save) opens a destination");
        }
        // r is changed in place; the next case relies on MOVED still being set, so these steps
        // must stay in this order.
        r.m_128405_(MOVED, 1);
        if (!tagsOf(r).equals(List.of(NEW_NAMEK_TAG))) {
            wrong.add("the move does not open New Namek alone");
        }
        r.m_128405_(YARDRAT_OPEN, 1);
        if (!tagsOf(r).equals(List.of(NEW_NAMEK_TAG, YARDRAT_TAG))) {
            wrong.add("Goku's return does not open Yardrat");
        }
        // the chart's bookkeeping agrees
        if (!NEW_NAMEK_TAG.equals(StarSystem.Body.NEW_NAMEK.unlockTag)
                || !YARDRAT_TAG.equals(StarSystem.Body.YARDRAT.unlockTag)) {
            wrong.add("the chart opens New Namek or Yardrat by another tag than ours");
        }
        // Both bodies must be landable and point at the same world keys as NEW_NAMEK and YARDRAT
        // above.
        if (!StarSystem.Body.NEW_NAMEK.landable()
                || !StarSystem.Body.YARDRAT.landable()
                || !NEW_NAMEK.m_135782_().equals(StarSystem.Body.NEW_NAMEK.planet.dimension)
                || !YARDRAT.m_135782_().equals(StarSystem.Body.YARDRAT.planet.dimension)) {
            wrong.add("New Namek or Yardrat has no world to come down into, or another one");
        }
        NewNamekLand.check().forEach(l -> wrong.add("New Namek: " + l));
        NewNamekScenes.check().forEach(l -> wrong.add("New Namek scenes: " + l));
        YardratLand.check().forEach(l -> wrong.add("Yardrat: " + l));
        YardratTraining.check().forEach(l -> wrong.add("Yardrat training: " + l));
        return wrong;
    }
}
