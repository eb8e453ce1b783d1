package com.nornelio.dmzsparking.story;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.PrologueState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Turns DragonMineZ's saga completions into {@link Era}s. The {@link #OPENS} table only names the
 * completions that open a new era.
 *
 * The world keeps its own era, saved in the overworld's data under {@code weltaera}. It can only
 * ever move forward.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SagaEras {

    /** A quest completion that opens a new era. Everything else leaves the era where it stands. */
    static final Map<String, Era> OPENS;
    static {
        // LinkedHashMap keeps the entries in insertion order, which is what openers() hands out as
        // story order. reached() compares ordinals, so it does not depend on this order.
        Map<String, Era> opens = new LinkedHashMap<>();
        opens.put("saiyan_saga:1", Era.SAIYAN_INVASION);
        opens.put("frieza_saga:1", Era.NAMEK_CONFLICT);
        opens.put("android_saga:1", Era.ANDROID_CRISIS);
        opens.put("android_saga:20", Era.CELL_GAMES);
        opens.put("buu_saga:1", Era.BUU_ERA);
        opens.put("buu_saga:35", Era.POST_BUU);
        opens.put("dmzsparking_s1_beerus:1", Era.GOD_ERA);
        // Read-only, so callers of openers() cannot add or remove era openers.
        OPENS = Collections.unmodifiableMap(opens);
    }

    private SagaEras() {}

    /** The completions that open a new era, in story order. */
    public static Map<String, Era> openers() {
        return OPENS;
    }

    // ---------- Personal era ----------

    /** {@code player}'s own era. PROLOGUE for no player and for players without a record. */
    public static Era own(ServerPlayer player) {
        // A null player is never handed to PrologueState.
        CompoundTag record = player == null ? null : PrologueState.record(player);
        return record == null ? Era.PROLOGUE : Era.of(record);
    }

    // ---------- Pure logic ----------

    /**
     * The furthest era {@code completed} opens, judged by the era order, whatever order the
     * completions came in.
     */
    public static Era reached(Predicate<String> completed) {
        Era era = Era.PROLOGUE;
        for (Map.Entry<String, Era> entry : OPENS.entrySet()) {
            // The comparison is strict, so an era that is already held is never replaced by an
            // equal one. For example, completing buu_saga:1 and then saiyan_saga:1 still gives
            // BUU_ERA.
            if (completed.test(entry.getKey()) && entry.getValue().ordinal() > era.ordinal()) era = entry.getValue();
        }
        return era;
    }

    /**
     * Keeps the personal era and the world era in step with what {@code player} has completed so
     * far. Never backwards. The personal era only moves while {@link ParticipantPause} holds no
     * story for the player.
     */
    static void sync(ServerPlayer player, String justCompleted) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        PlayerQuestData pqd = data == null ? null : data.getPlayerQuestData();
        if (pqd == null) return;

        // justCompleted counts even if the quest data has not recorded it yet. On login it is "",
        // which matches no key in OPENS, so only saved completions count there.
        Era era = reached(key -> key.equals(justCompleted) || pqd.isQuestCompleted(key));
        // With nothing opened there is nothing to advance, for the player or for the world.
        if (era == Era.PROLOGUE) return;

        String who = player.m_36316_().getName();

        CompoundTag record = PrologueState.record(player);
        // Era.advance only moves forward. A player without a record, or one with a paused story,
        // keeps their personal era.
        if (record != null && ParticipantPause.story(player) == null && Era.advance(record, era)) {
            DMZSparking.LOGGER.info("[Story] {}: personal era is now {} (DragonMineZ saga progress).", who, era);
        }
        // The world advances even when the personal era is held back by a pause or a missing
        // record.
        if (World.of(player.m_20194_()).advance(era)) {
            DMZSparking.LOGGER.info("[Story] world era is now {} - reached by {}.", era, who);
        }
    }

    // ---------- World era ----------

    /** The world era of {@code server}. PROLOGUE when there is no server. */
    public static Era world(MinecraftServer server) {
        return server == null ? Era.PROLOGUE : Era.parse(World.of(server).tag.m_128461_(World.FIELD));
    }

    /**
     * LOWEST runs this after every higher-priority handler of the same event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onQuestCompleted(DMZEvent.QuestCompletedEvent event) {
        ServerPlayer player = event.getPlayer();
        // Without a player or a quest key there is nothing to sync.
        if (player == null || event.getQuestKey() == null) return;
        try {
            sync(player, event.getQuestKey());
        } catch (RuntimeException failure) {
            DMZSparking.LOGGER.warn("[Story] era not synced for {}: {}", player.m_36316_().getName(), failure.toString());
        }
    }

    /** Completions that are already saved for the player are caught up on login. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        try {
            // "" matches no opener, so only completions already saved for the player are caught
            // up.
            sync(player, "");
        } catch (RuntimeException failure) {
            DMZSparking.LOGGER.warn("[Story] era not caught up for {}: {}", player.m_36316_().getName(), failure.toString());
        }
    }

    // ---------- Persistence ----------

    /** The world's era, independent of any player. */
    static final class World extends SavedData {

        private static final String NAME = "dmzsparking_world_era";

        static final String FIELD = "weltaera";

        final CompoundTag tag = new CompoundTag();

        static World of(MinecraftServer server) {
            // There is one World per server, stored in the overworld's saved data under NAME. When
            // nothing is saved yet, it starts with no era.
            return server.m_129783_().m_8895_().m_164861_(World::load, World::new, NAME);
        }

        static World load(CompoundTag saved) {
            World world = new World();
            // The field is copied as the raw string, so an era name this build does not know
            // survives loading.
            if (saved.m_128441_(FIELD)) world.tag.m_128359_(FIELD, saved.m_128461_(FIELD));
            return world;
        }

        /** Persists only an advance. */
        boolean advance(Era era) {
            // A refused or equal era leaves the data unmarked, so only a real advance is written.
            if (!Era.advance(tag, FIELD, era)) return false;
            m_77762_();
            return true;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag out) {
            // The field is written only when present, and unchanged, so a load and save round trip
            // keeps it exactly as it was.
            if (tag.m_128441_(FIELD)) out.m_128359_(FIELD, tag.m_128461_(FIELD));
            return out;
        }
    }

    /**
     * Checks which completions open which era, that the world era only moves forward and survives a
     * save, that the catch-up gives the latest era of all completions, and that two players' eras
     * stay apart. Returns one complaint per failed check; empty when all hold.
     */
    public static List<String> selfTest() {
        List<String> complaints = new ArrayList<>();

        // A single completion opens exactly its own era; its neighbours open none.
        Object[][] borders = {
            {"classic_saga:52", Era.PROLOGUE},
            {"saiyan_saga:1", Era.SAIYAN_INVASION},
            {"saiyan_saga:16", Era.PROLOGUE},
            {"frieza_saga:1", Era.NAMEK_CONFLICT},
            {"frieza_saga:16", Era.PROLOGUE},
            {"android_saga:1", Era.ANDROID_CRISIS},
            {"android_saga:11", Era.PROLOGUE},
            {"android_saga:20", Era.CELL_GAMES},
            {"android_saga:15", Era.PROLOGUE},
            {"future_saga:7", Era.PROLOGUE},
            {"buu_saga:1", Era.BUU_ERA},
            {"buu_saga:34", Era.PROLOGUE},
            {"buu_saga:35", Era.POST_BUU},
            {"gt_saga:1", Era.PROLOGUE},
            {"dmzsparking_s1_beerus:1", Era.GOD_ERA},
            {"daima_saga:17", Era.PROLOGUE},
        };
        for (Object[] border : borders) {
            // border[0]::equals treats only that one key as completed.
            if (reached(border[0]::equals) != border[1]) {
                complaints.add(border[0] + " alone opens " + reached(border[0]::equals) + ", expected " + border[1]);
            }
        }

        // The latest era of all completions counts.
        Set<String> midBuu = Set.of("saiyan_saga:1", "frieza_saga:1", "android_saga:1", "android_saga:20",
            "buu_saga:1");
        // This also checks that no completions at all give PROLOGUE.
        if (reached(midBuu::contains) != Era.BUU_ERA || reached(key -> false) != Era.PROLOGUE) {
            complaints.add("the catch-up does not give the latest era of all completions");
        }

        // The world: forward, never back, and it persists.
        World world = new World();
        // A fresh world reads PROLOGUE. NAMEK_CONFLICT must be accepted, SAIYAN_INVASION (back)
        // and NAMEK_CONFLICT (equal) refused, and BUU_ERA accepted. BUU_ERA must then survive a
        // save and reload.
        if (Era.parse(world.tag.m_128461_(World.FIELD)) != Era.PROLOGUE || !world.advance(Era.NAMEK_CONFLICT)
            || world.advance(Era.SAIYAN_INVASION) || world.advance(Era.NAMEK_CONFLICT)
            || !world.advance(Era.BUU_ERA)
            || Era.parse(World.load(world.m_7176_(new CompoundTag())).tag.m_128461_(World.FIELD)) != Era.BUU_ERA) {
            complaints.add("the world's era moves back, does not move forward, or does not survive a save");
        }

        // An era this build does not know is kept as it is.
        CompoundTag newer = new CompoundTag();
        newer.m_128359_(World.FIELD, "TUFFLE_WAR");
        World later = World.load(newer);
        // An unknown stored era must refuse GOD_ERA and still be written back as TUFFLE_WAR.
        if (later.advance(Era.GOD_ERA) || !"TUFFLE_WAR".equals(later.m_7176_(new CompoundTag()).m_128461_(World.FIELD))) {
            complaints.add("a newer build's world era is overwritten");
        }

        // Two players, two eras; the world holds the furthest.
        CompoundTag recordA = new CompoundTag();
        CompoundTag recordB = new CompoundTag();
        World both = new World();
        Era ofA = reached(Set.of("saiyan_saga:1", "frieza_saga:1")::contains); // NAMEK_CONFLICT
        Era ofB = reached(key -> "saiyan_saga:1".equals(key)); // SAIYAN_INVASION
        Era.advance(recordA, ofA);
        Era.advance(recordB, ofB);
        // The higher era goes in first, so the later, lower advance must be refused and
        // NAMEK_CONFLICT kept.
        both.advance(ofA);
        both.advance(ofB);
        if (Era.of(recordA) != Era.NAMEK_CONFLICT || Era.of(recordB) != Era.SAIYAN_INVASION
            || Era.parse(both.tag.m_128461_(World.FIELD)) != Era.NAMEK_CONFLICT) {
            complaints.add("two players' eras mix, or the world does not hold the furthest");
        }

        return complaints;
    }
}
