package com.nornelio.dmzsparking.openworld;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestAvailabilityChecker;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.quest.SafeQuestInstaller;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Daily orders: repeatable side quests built in code for each era and written into the world's DragonMineZ
 * quest folder at server start.
 *
 * The orders a player gets are drawn from the era they have reached; the draw is the same for that player all day
 * and differs between players and days.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class DailyOrders {
    /**
     * allowed and onQuestCompleted treat any quest whose id starts with this prefix as a daily
     * order.
     */
    public static final String PREFIX = "dmzsparking_daily_";
    /** sweep / skirmish / elite / patrol - the orders of each era. */
    public static final List<String> KINDS = List.of("sweep", "skirmish", "elite", "patrol");

    /** One era: the saga quest that unlocks it, and the mobs and biome its orders ask for. */
    record Tier(String id, String sagaId, int questId, String gruntA, String gruntB,
                double gruntHealth, String elite, double eliteHealth, String biome) {}

    /** The eras in order; grunt health rises from each era to the next. */
    static final List<Tier> TIERS = List.of(
            new Tier("classic",  "classic_saga", 1,  "dragonminez:bandit",                "dragonminez:red_ribbon_soldier",      300,     "dragonminez:robot1",                  1_500,    "minecraft:desert"),
            new Tier("saiyan",   "classic_saga", 52, "dragonminez:saga_saibaman1",        "dragonminez:dino1",                   700,     "dragonminez:saga_saiyan_soldier",     3_000,    "dragonminez:rocky"),
            new Tier("frieza",   "saiyan_saga",  16, "dragonminez:saga_friezasoldier01",  "dragonminez:saga_friezasoldier02",    3_000,   "dragonminez:saga_friezasoldier03",    12_000,   "dragonminez:ajissa_plains"),
            new Tier("android",  "frieza_saga",  16, "dragonminez:robot2",                "dragonminez:red_ribbon_soldier",      30_000,  "dragonminez:saga_cell_jr",           110_000,  "dragonminez:rocky"),
            new Tier("buu",      "android_saga", 15, "dragonminez:mini_buu",              "dragonminez:robot3",                  80_000,  "dragonminez:saga_yakon",             320_000,  "dragonminez:sacredkai_plains"),
            new Tier("gt",       "buu_saga",     35, "dragonminez:robot3",                "dragonminez:saga_shu_robot",          120_000, "dragonminez:saga_general_black_robot", 450_000,  "minecraft:jungle"));

    private DailyOrders() {}

    /** The quest id, shared by the draw, the gate and the payout. */
    static String id(Tier tier, String kind) {
        // For example, the frieza era's elite order is "dmzsparking_daily_frieza_elite".
        return PREFIX + tier.id() + "_" + kind;
    }

    /** The quest category of each kind - patrol is an exploration order, the rest are combat. */
    static String category(String kind) {
        // Any kind other than "patrol" counts as combat.
        return kind.equals("patrol") ? "exploration" : "combat";
    }

    /** Builds one order as quest JSON in DragonMineZ's side quest format. */
    static JsonObject quest(Tier tier, String kind) {
        JsonObject q = new JsonObject();
        q.addProperty("id", id(tier, kind));
        q.addProperty("title", "quest.dmzsparking.daily." + kind + ".name");
        q.addProperty("description", "quest.dmzsparking.daily." + kind + ".desc");
        q.addProperty("type", "SIDEQUEST");
        q.addProperty("category", category(kind));
        q.addProperty("parallel_objectives", false);
        q.addProperty("party_scaling", true);
        q.addProperty("secret", false);
        q.addProperty("claim_mode", "TREE_OR_NPC");
        q.addProperty("repeatable", true);
        // The quest itself never limits repeats. allowed withholds an order once it is in the
        // player's "orders" record or is not among today's picks.
        q.addProperty("repeat_cooldown_seconds", 0);

        // Only offered once the era's saga quest is completed.
        JsonObject pre = new JsonObject();
        pre.addProperty("operator", "AND");
        JsonArray cond = new JsonArray();
        JsonObject saga = new JsonObject();
        saga.addProperty("type", "SAGA_QUEST");
        saga.addProperty("sagaId", tier.sagaId());
        saga.addProperty("questId", tier.questId());
        cond.add(saga);
        pre.add("conditions", cond);
        q.add("prerequisites", pre);

        JsonArray objs = new JsonArray();
        // Kinds other than the three combat kinds fall to the default and get a BIOME objective.
        switch (kind) {
            case "sweep" -> objs.add(kill(tier.gruntA(), 6, tier.gruntHealth()));
            case "skirmish" -> objs.add(kill(tier.gruntB(), 6, tier.gruntHealth()));
            case "elite" -> objs.add(kill(tier.elite(), 1, tier.eliteHealth()));
            default -> {
                JsonObject patrol = new JsonObject();
                patrol.addProperty("type", "BIOME");
                patrol.addProperty("biome", tier.biome());
                objs.add(patrol);
            }
        }
        q.add("objectives", objs);
        // The rewards list is left empty. Payment is made in onQuestCompleted through
        // payWithParty.
        q.add("rewards", new JsonArray());
        return q;
    }

    /** A kill objective for mobs the quest spawns itself. */
    private static JsonObject kill(String entity, int count, double health) {
        JsonObject objective = new JsonObject();
        objective.addProperty("type", "KILL");
        objective.addProperty("entity", entity);
        objective.addProperty("count", count);
        objective.addProperty("health", health);
        // Melee and ki damage are derived from the mob's health.
        objective.addProperty("meleeDamage", Math.round(health / 40.0));
        objective.addProperty("kiDamage", Math.round(health / 44.0));
        // Only quest-spawned mobs count, so kills from a mob spawner cannot complete the order.
        objective.addProperty("spawn", "QUEST");
        objective.addProperty("count_mode", "QUEST_SPAWNED_ONLY");
        return objective;
    }

    /** Path of the quest file, relative to the dragonminez folder. */
    static String file(Tier tier, String kind) {
        // For example, "sidequests/exploration/dmzsparking_daily_gt_patrol.json". Patrol orders go
        // under exploration.
        return "sidequests/" + category(kind) + "/" + id(tier, kind) + ".json";
    }

    /**
     * Installs the order quests at server start; when daily orders are off in the config nothing is written.
     */
    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        if (!OpenWorldConfig.get(OpenWorldConfig.DAILY)) {
            DMZSparking.LOGGER.info("[OpenWorld] daily orders are off - their quests are not written.");
            return;
        }
        Path world = event.getServer().m_129843_(LevelResource.f_78182_);
        try {
            StringBuilder out = new StringBuilder();
            for (Tier tier : TIERS) {
                for (String kind : KINDS) {
                    // The result of every install is collected into a single log line.
                    out.append(SafeQuestInstaller.install(world.resolve("dragonminez"), SafeQuestInstaller.ledger(world),
                            new SafeQuestInstaller.Entry(file(tier, kind), "", quest(tier, kind))))
                            .append(' ');
                }
            }
            DMZSparking.LOGGER.info("[OpenWorld] daily orders: {}", out.toString().trim());
        } catch (IOException | RuntimeException cause) {
            DMZSparking.LOGGER.error("[OpenWorld] daily orders not written: {}", cause.toString());
        }
    }

    // The eras ---------------------------------------------------------------------------------

    /** The era a player is in: the last one whose saga quest is completed, or null before any of them. */
    static Tier tier(PlayerQuestData quests) {
        // No break: the last completed tier in list order wins, even if an earlier saga quest is
        // not completed. Null quests give null.
        Tier reached = null;
        for (Tier tier : TIERS) {
            if (quests != null && quests.isQuestCompleted(PlayerQuestData.sagaQuestKey(tier.sagaId(), tier.questId()))) {
                reached = tier;
            }
        }
        return reached;
    }

    // The draw ---------------------------------------------------------------------------------

    /**
     * The orders this player gets today; empty when open world or daily orders are off, or no era is reached yet.
     */
    public static List<String> picks(ServerPlayer player) {
        // Both open world and daily orders must be on.
        if (!OpenWorldConfig.get(OpenWorldConfig.ENABLED) || !OpenWorldConfig.get(OpenWorldConfig.DAILY)) {
            return List.of();
        }
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        Tier tier = data == null ? null : tier(data.getPlayerQuestData());
        if (tier == null) {
            return List.of();
        }
        List<String> pool = new ArrayList<>();
        for (String kind : KINDS) {
            pool.add(id(tier, kind));
        }
        // The pool holds the era's four orders, so a count above 4 returns all of them.
        return pick(player.m_20148_(), OpenWorld.today(), pool, OpenWorldConfig.get(OpenWorldConfig.DAILY_COUNT));
    }

    /**
     * Choose {@code n} of the pool for a player on a day. Order by a per-(player, day) hash rather than {@code Random}:
     * deterministic, so a restart on the same day draws the same orders.
     */
    static List<String> pick(UUID player, long day, List<String> pool, int n) {
        // Long overflow wraps, so the seed is still the same for each player and day.
        // String.hashCode is fixed by Java, so the draw survives restarts.
        long seed = player.getMostSignificantBits() * 31 + player.getLeastSignificantBits() + day * 0x9E3779B97F4A7C15L;
        // The stream is ordered, so orders whose mixed values are equal keep their pool order.
        return pool.stream()
                .sorted(Comparator.comparingLong(id -> mix(seed + id.hashCode())))
                .limit(Math.max(0, n))
                .toList();
    }

    /** SplitMix64 finalizer: decorrelates the per-quest values the same per-player seed would otherwise share. */
    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    // The gate ---------------------------------------------------------------------------------

    /**
     * Whether a quest is available right now for this player.
     * null = not one of our orders; the normal prerequisites decide.
     * TRUE = one of today's picks, not yet delivered. FALSE = any other order.
     */
    public static Boolean allowed(Quest quest, StatsData data) {
        String id = quest == null ? null : quest.getStringId();
        Player player = data == null ? null : data.getPlayer();
        if (id == null || !id.startsWith(PREFIX) || player == null) {
            return null;
        }
        // On the client the picks come from what the server last sent; the draw is not run here.
        if (player.m_9236_().m_5776_()) {
            OpenWorld.View view = OpenWorld.shown();
            return view != null && view.picks().contains(id) && !view.done().contains(id);
        }
        if (player instanceof ServerPlayer server) {
            return picks(server).contains(id)
                    && !OpenWorld.strings(OpenWorld.record(server), "orders").contains(id);
        }
        // A server-side player that is not a ServerPlayer never gets orders.
        return false;
    }

    /** The day and picks last sent to each player, so the client is only synced when they change. */
    private static final Map<UUID, String> TOLD = new HashMap<>();

    /**
     * The state is the day followed by the joined picks. A change in either triggers a sync.
     */
    static void refresh(ServerPlayer player) {
        String state = OpenWorld.today() + String.join(",", picks(player));
        // put returns null for a player not yet seen, so the first refresh after login always
        // syncs.
        if (!state.equals(TOLD.put(player.m_20148_(), state))) {
            OpenWorld.sync(player);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the entry forces a full sync on the next login.
        TOLD.remove(event.getEntity().m_20148_());
    }

    // The payout -------------------------------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onQuestCompleted(DMZEvent.QuestCompletedEvent event) {
        Quest quest = event.getQuest();
        ServerPlayer player = event.getPlayer();
        if (quest == null || player == null || quest.getStringId() == null
                || !quest.getStringId().startsWith(PREFIX)) {
            return;
        }
        // The result is in quarters. A value of zero or less is reported as unpaid.
        double quarters = OpenWorld.payWithParty(player, OpenWorldConfig.get(OpenWorldConfig.DAILY_MINUTES), quest.getStringId());
        // Locale.ROOT keeps the decimal point a dot, so 2.5 shows as "2.5".
        player.m_213846_(quarters > 0
                ? Component.m_237110_("message.dmzsparking.openworld.order_paid",
                        String.format(Locale.ROOT, "%.1f", quarters)).m_130940_(ChatFormatting.GOLD)
                : Component.m_237115_("message.dmzsparking.openworld.order_unpaid").m_130940_(ChatFormatting.GRAY));
    }

    // The self-test ----------------------------------------------------------------------------

    public static List<String> check() {
        // Each entry describes one failed check. An empty list means every check passed.
        List<String> out = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        for (int t = 0; t < TIERS.size(); t++) {
            Tier tier = TIERS.get(t);
            // Each era must be stronger than the one before it.
            if (t > 0 && TIERS.get(t - 1).gruntHealth() >= tier.gruntHealth()) {
                out.add("era " + tier.id() + " is not stronger than the one before");
            }
            for (String kind : KINDS) {
                JsonObject q = quest(tier, kind);
                // ids.add returns false for an id already seen, which catches duplicate orders.
                if (!ids.add(id(tier, kind)) || !id(tier, kind).startsWith("dmzsparking_")
                        || !q.get("repeatable").getAsBoolean() || q.getAsJsonArray("objectives").isEmpty()) {
                    out.add(file(tier, kind) + " is doubled, not ours by name, not repeatable or has no objective");
                }
                // Kill objectives must count only quest-spawned mobs.
                for (JsonElement o : q.getAsJsonArray("objectives")) {
                    // Only KILL objectives must carry count_mode, and kill() always sets it.
                    if ("KILL".equals(o.getAsJsonObject().get("type").getAsString())
                            && !"QUEST_SPAWNED_ONLY".equals(o.getAsJsonObject().get("count_mode").getAsString())) {
                        out.add(file(tier, kind) + " counts kills a mob spawner could deliver");
                    }
                }
            }
        }

        // The daily draw is three distinct orders, stable within a day, and differs across days and between players.
        UUID alice = new UUID(1, 2);
        UUID bob = new UUID(3, 4);
        // The draw is tested on the four frieza-era orders.
        List<String> pool = KINDS.stream().map(kind -> id(TIERS.get(2), kind)).toList();
        List<String> today = pick(alice, 20_000, pool, 3);
        if (today.size() != 3 || new HashSet<>(today).size() != 3 || !today.equals(pick(alice, 20_000, pool, 3))) {
            out.add("the draw " + today + " is not three distinct orders, the same all day");
        }
        boolean daysDiffer = false;
        boolean playersDiffer = false;
        for (long day = 20_000; day < 20_030; day++) {
            // A single difference over the thirty days is enough for each flag.
            daysDiffer |= !pick(alice, day, pool, 3).equals(today);
            playersDiffer |= !pick(alice, day, pool, 3).equals(pick(bob, day, pool, 3));
        }
        if (!daysDiffer || !playersDiffer) {
            out.add("thirty days drew the same orders every day or for both players");
        }

        // The gate mixin must be woven; look for its injected method on the checker.
        boolean woven = false;
        for (Method method : QuestAvailabilityChecker.class.getDeclaredMethods()) {
            // The gate mixin can only be detected by its injected method's name, so renaming that
            // method breaks this check.
            woven |= method.getName().contains("dailyOrderGateApplied");
        }
        if (!woven) {
            out.add("DailyOrderGateMixin is not woven into QuestAvailabilityChecker - every era's orders would show every day; check dmzsparking.dmz.mixins.json");
        }

        // Install into a scratch folder: written the first time, left unchanged the second.
        Path scratch = null;
        try {
            scratch = Files.createTempDirectory("dmzsparking-selftest-daily");
            Path dmz = scratch.resolve("dragonminez");
            Path ledger = scratch.resolve("dmzsparking").resolve("quest_ledger.json");
            StringBuilder cold = new StringBuilder();
            StringBuilder warm = new StringBuilder();
            for (Tier tier : TIERS) {
                for (String kind : KINDS) {
                    cold.append(SafeQuestInstaller.install(dmz, ledger,
                            new SafeQuestInstaller.Entry(file(tier, kind), "", quest(tier, kind)))).append(' ');
                }
            }
            for (Tier tier : TIERS) {
                for (String kind : KINDS) {
                    warm.append(SafeQuestInstaller.install(dmz, ledger,
                            new SafeQuestInstaller.Entry(file(tier, kind), "", quest(tier, kind)))).append(' ');
                }
            }
            // Six eras times four kinds gives 24 orders, so the runs must read "WRITTEN " and
            // "UNCHANGED " 24 times each.
            int orders = TIERS.size() * KINDS.size();
            if (!cold.toString().equals("WRITTEN ".repeat(orders))
                    || !warm.toString().equals("UNCHANGED ".repeat(orders))) {
                out.add("the daily orders were installed as " + cold + "/ " + warm);
            }
        } catch (IOException | RuntimeException threw) {
            out.add("the daily order install check threw " + threw);
        } finally {
            if (scratch != null) {
                try (Stream<Path> walk = Files.walk(scratch)) {
                    // Reverse order deletes files before their folders. Failed deletes are
                    // ignored.
                    walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                } catch (IOException ignored) {
                }
            }
        }
        return out;
    }
}
