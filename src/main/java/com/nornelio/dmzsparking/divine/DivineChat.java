package com.nornelio.dmzsparking.divine;

import com.dragonminez.common.alignment.NpcDispositionService;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.storage.StorageManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.form.DestroyerCareer;
import com.nornelio.dmzsparking.form.DestroyerRules;
import com.nornelio.dmzsparking.form.GodKiCombos;
import com.nornelio.dmzsparking.form.GodKiRules;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.quest.TravelDestinations;
import com.nornelio.dmzsparking.story.Present;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Small talk with Whis and Beerus: a menu of topics, each answered with a few pages of lines,
 * plus a progress line, a race line and a reaction to the item the player holds.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class DivineChat {

    /**
     * The id of the dialogue node that opens this talk.
     */
    public static final String NODE = "dmzsparking:divine_chat";
    static final String KEY = "dmzsparking.divinechat.";
    /** Choice indices of the Back and Bye buttons under an answer. */
    static final int BACK = 0;
    static final int BYE = 1;

    record Topic(String id, int pages) {}

    static final List<Topic> WHIS = List.of(
            new Topic("food", 1), new Topic("beerus", 1), new Topic("champa", 2),
            new Topic("zeno", 2), new Topic("goku_vegeta", 2), new Topic("godki", 2),
            new Topic("instinct", 2), new Topic("angels", 2), new Topic("progress", 2),
            new Topic("snack", 1));
    static final List<Topic> BEERUS = List.of(
            new Topic("food", 1), new Topic("sleep", 1), new Topic("champa", 2),
            new Topic("zeno", 1), new Topic("goku_vegeta", 2), new Topic("whis", 1),
            new Topic("destroyer", 2), new Topic("ultraego", 2), new Topic("progress", 2),
            new Topic("snack", 1));

    /** Every line the progress, race and snack topics can pick. */
    static final List<String> WHIS_PROGRESS = List.of("appointed", "divine", "training", "none");
    static final List<String> BEERUS_PROGRESS = List.of("appointed", "beaten", "apprentice", "saga", "divine", "none");
    static final List<String> RACES = List.of("human", "saiyan", "namekian", "frostdemon", "bioandroid", "majin", "other");
    static final List<String> SNACKS = List.of("sweets", "senzu", "food", "none", "repeat");

    /** Races with a line of their own; any other race reads as "other". */
    private static final Set<String> KNOWN_RACES = Set.of(
            "human", "saiyan", "namekian", "frostdemon", "bioandroid", "majin");
    private static final Set<String> SWEETS = Set.of(
            "cake", "pumpkin_pie", "cookie", "honey_bottle", "sweet_berries", "glow_berries");

    private static final Map<UUID, Integer> SNACKS_SHOWN = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST = new ConcurrentHashMap<>();

    private DivineChat() {}

    /** The talk choice of a dialogue: open the menu if the player stands before the speaker. */
    public static void fromDialogue(ServerPlayer p, String npcId, int entityId, int choice) {
        // Only choice 0 (the same index as BACK) opens the menu. Nothing opens while the player's
        // storage load is still pending.
        if (p == null || choice != BACK || StorageManager.isLoadPending(p)) return;
        Entity npc = p.m_284548_().m_6815_(entityId);
        if (!speaker(p, npc, npcId)) return;
        long now = p.m_284548_().m_46467_();
        Long last = LAST.get(p.m_20148_());
        // A repeat within 4 game ticks is ignored. With last = 100, time 103 is dropped and 104
        // opens. If the clock reads earlier than the stored time, the check does not block.
        if (last != null && now >= last && now - last < 4) return;
        // The entry is kept per player UUID and removed at logout.
        LAST.put(p.m_20148_(), now);
        menu(p, npc, npcId);
    }

    /**
     * Is {@code e} a living Whis/Beerus in the player's level, within six blocks, that is
     * willing to talk?
     */
    public static boolean speaker(ServerPlayer p, Entity e, String npcId) {
        // The 36 is compared as a squared distance, so six blocks. A dead entity, or one in
        // another level, never qualifies.
        if (e == null || !e.m_6084_() || e.m_9236_() != p.m_9236_() || p.m_20280_(e) > 36) return false;
        boolean match;
        if ("whis".equals(npcId)) match = TravelDestinations.isWhis(e);
        else if ("beerus".equals(npcId)) {
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
            // Beerus matches either the DragonMineZ entity type dragonminez:master_beerus or a
            // quest NPC with that id.
            match = (id != null && "dragonminez".equals(id.m_135827_()) && "master_beerus".equals(id.m_135815_()))
                    // or a DragonMineZ quest NPC with the id "beerus"
                    || (e instanceof QuestNPCEntity q && "beerus".equals(q.getNpcId()));
        } else return false;
        // A disposition that blocks dialogue also blocks this talk.
        return match && NpcDispositionService.getDialogueBlocker(p, e) == null;
    }

    /**
     * Any id other than "whis" gets Beerus's table. speaker rejects every id but the two names, so
     * the menu is only reached with one of them.
     */
    static List<Topic> topics(String npcId) { return "whis".equals(npcId) ? WHIS : BEERUS; }

    private static Component text(String key, Object... args) {
        return Component.m_237110_(KEY + key, args);
    }

    /** The opening page (one of three rotating lines) plus the topics and Bye. */
    private static void menu(ServerPlayer p, Entity npc, String npcId) {
        List<Topic> topics = topics(npcId);
        List<Component> choices = new ArrayList<>();
        topics.forEach(t -> choices.add(text(npcId + "." + t.id() + ".ask")));
        choices.add(text("bye"));
        // The opener rotates with game time, not with a random roll.
        int opener = 1 + Math.floorMod(p.m_284548_().m_46467_() / 20, 3);
        Present.dialog(p, npc, npc.m_5446_(), List.of(text(npcId + ".open." + opener, p.m_5446_())), choices,
                (player, picked) -> {
                    // The answer arrives later, so the speaker check runs again. By then the
                    // player may have walked off or the NPC may have died.
                    if (picked == null || picked < 0 || !speaker(player, npc, npcId)) return;
                    // Bye sits right after the last topic. With 10 topics, index 10 is Bye and
                    // 0..9 are topics.
                    if (picked == topics.size()) {
                        Present.line(player, npc, npc.m_5446_(), text(npcId + ".farewell"));
                        return;
                    }
                    answer(player, npc, npcId, topics.get(picked));
                });
    }

    /** The pages that answer one topic, with Back and Bye. */
    private static void answer(ServerPlayer p, Entity npc, String npcId, Topic topic) {
        List<Component> pages = new ArrayList<>();
        switch (topic.id()) {
            case "progress" -> {
                // The progress topic always gives two pages, its line and then the race line. It
                // ignores the page count in its Topic.
                pages.add(text(npcId + ".progress." + progress(p, npcId)));
                // The race line is taken from the player's own data.
                pages.add(text(npcId + ".race." + race(p)));
            }
            // The snack topic gives exactly one page, and asking it counts a shown snack.
            case "snack" -> pages.add(text(npcId + ".snack." + snack(p)));
            default -> {
                // Pages are numbered from 1, as in whis.champa.1 and whis.champa.2.
                for (int i = 1; i <= topic.pages(); i++) pages.add(text(npcId + "." + topic.id() + "." + i));
                // A null rumour adds no page.
                String rumour = GodKiCombos.rumour(p, npcId, topic.id());
                if (rumour != null) pages.add(text(npcId + ".rumour." + rumour));
            }
        }
        // The order here must match the constants BACK = 0 and BYE = 1.
        Present.dialog(p, npc, npc.m_5446_(), pages, List.of(text("back"), text("bye")), (player, picked) -> {
            if (picked == null || picked < 0 || !speaker(player, npc, npcId)) return;
            // Any index other than BACK ends with the farewell.
            if (picked == BACK) menu(player, npc, npcId);
            else Present.line(player, npc, npc.m_5446_(), text(npcId + ".farewell"));
        });
    }

    /** Which rung of the pupil ladder {@code p} stands on with this god. */
    static String progress(ServerPlayer p, String npcId) {
        StatsData d = data(p);
        // The destroyer career lives in the prologue's story record.
        CompoundTag story = PrologueState.record(p);
        // The tag type 10 asks for a compound. A missing or differently typed entry leaves career
        // null, and then stage is 0 and beaten is false.
        CompoundTag career = story != null && story.m_128425_("zerstoerer_laufbahn", 10)
                ? story.m_128469_("zerstoerer_laufbahn") : null;
        // The type 3 check tells DestroyerRules whether "stufe" is present as an int.
        int stage = career == null ? 0 : DestroyerRules.stage(
                career.m_128425_("stufe", 3), career.m_128451_("stufe"), career.m_128451_("completed"));
        boolean lessons = story != null && story.m_128469_("godki_ausbildung").m_128451_("module") != 0;
        boolean saga = d != null && d.getPlayerQuestData() != null
                && d.getPlayerQuestData().isQuestCompleted("dmzsparking_s1_beerus:10");
        return progress(npcId, DestroyerCareer.commissioned(p),
                career != null && career.m_128471_("beerus_besiegt"), stage, saga, GodKiRules.learned(d), lessons);
    }

    /** The pure part of {@link #progress(ServerPlayer, String)} — which line a state picks. */
    static String progress(String npcId, boolean appointed, boolean careerBeaten, int stage,
                           boolean sagaBeaten, boolean divine, boolean lessons) {
        // The order is the ladder. Appointed beats everything for both gods. Whis knows only
        // divine, training and none. Beerus goes beaten, apprentice, saga, divine, none. check()
        // pins this order.
        if (appointed) return "appointed";
        if ("whis".equals(npcId)) return divine ? "divine" : (lessons ? "training" : "none");
        if (careerBeaten) return "beaten";
        if (stage > 0) return "apprentice";
        if (sagaBeaten) return "saga";
        return divine ? "divine" : "none";
    }

    /** The player's own race, mapped to one of the race lines. */
    static String race(ServerPlayer p) {
        StatsData d = data(p);
        // With no stats or no character the race is "", which maps to "other".
        String race = d != null && d.getCharacter() != null ? d.getCharacter().getRaceName() : "";
        return race(race);
    }

    /** Pure mapping from a race name to one of the race lines. */
    static String race(String race) { return KNOWN_RACES.contains(race) ? race : "other"; }

    /** The reaction to what the player holds in the main hand; from the third shown snack on, the repeat line. */
    static String snack(ServerPlayer p) {
        ItemStack hand = p.m_21120_(InteractionHand.MAIN_HAND);
        // An empty hand gives the path "" and edible false, so the answer is "none".
        ResourceLocation id = hand.m_41619_() ? null : ForgeRegistries.ITEMS.getKey(hand.m_41720_());
        String kind = snack(id == null ? "" : id.m_135815_(), !hand.m_41619_() && hand.m_41614_());
        // Refusing an item does not count toward the repeat.
        if ("none".equals(kind)) return kind;
        // The count is per player and shared by Whis and Beerus. Within this class it is only
        // reset at logout. The third shown snack has shown = 3 and gets "repeat".
        int shown = SNACKS_SHOWN.merge(p.m_20148_(), 1, Integer::sum);
        return snackRepeat(kind, shown);
    }

    /** Which line a held item earns, by its item path: senzu, a listed sweet, other food, or nothing. Pure. */
    static String snack(String path, boolean edible) {
        // This check runs before the sweets list, so any path containing "senzu" gets the senzu
        // line.
        if (path.contains("senzu")) return "senzu";         // matches senzu_bean and any other senzu item
        if (SWEETS.contains(path)) return "sweets";
        return edible ? "food" : "none";                    // unlisted edible; a non-food is refused
    }

    /** From the third snack shown on, the repeat line replaces the item's own. */
    static String snackRepeat(String kind, int shown) { return shown >= 3 ? "repeat" : kind; }

    private static StatsData data(ServerPlayer p) {
        // This is null when the player has no stats capability, and callers handle that.
        return StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout clears both per-player maps, so the snack count and the cooldown start fresh at
        // the next login.
        SNACKS_SHOWN.remove(event.getEntity().m_20148_());
        LAST.remove(event.getEntity().m_20148_());
    }

    /** Every lang key this class reads (for the en_us check). */
    static List<String> keys() {
        List<String> out = new ArrayList<>();
        out.addAll(List.of(KEY + "talk", KEY + "back", KEY + "bye"));
        for (String npc : List.of("whis", "beerus")) {
            for (int i = 1; i <= 3; i++) out.add(KEY + npc + ".open." + i);
            out.add(KEY + npc + ".farewell");
            for (Topic t : topics(npc)) {
                out.add(KEY + npc + "." + t.id() + ".ask");
                // Progress and snack have no numbered pages. Their keys come from the line lists
                // below.
                if (!"progress".equals(t.id()) && !"snack".equals(t.id()))
                    for (int i = 1; i <= t.pages(); i++) out.add(KEY + npc + "." + t.id() + "." + i);
            }
            (("whis".equals(npc) ? WHIS_PROGRESS : BEERUS_PROGRESS))
                    .forEach(s -> out.add(KEY + npc + ".progress." + s));
            RACES.forEach(r -> out.add(KEY + npc + ".race." + r));
            SNACKS.forEach(s -> out.add(KEY + npc + ".snack." + s));
        }
        // Only these rumour ids are checked against en_us.
        for (String c : List.of("rage", "awakenedheir", "stolendivinity"))
            out.add(KEY + "whis.rumour." + c);
        out.add(KEY + "beerus.rumour.primalgod");
        return out;
    }

    /** Self-check of the topic tables, the line choices and the lang keys; an empty list means intact. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        for (String npc : List.of("whis", "beerus")) {
            int n = topics(npc).size();
            // Each god must offer 6 to 10 topics.
            if (n < 6 || n > 10) wrong.add(npc + " has " + n + " topics, not 6-10");
        }
        // The progress line follows the ladder, top rung first.
        if (!"appointed".equals(progress("whis", true, false, 0, false, false, false))
                || !"training".equals(progress("whis", false, true, 7, true, false, true))
                || !"beaten".equals(progress("beerus", false, true, 6, true, true, true))
                || !"apprentice".equals(progress("beerus", false, false, 1, true, true, true))
                || !"saga".equals(progress("beerus", false, false, 0, true, true, true))
                || !"none".equals(progress("beerus", false, false, 0, false, false, true)))
            wrong.add("the progress line picks the wrong stage");
        // Sweets, senzu and other food each get their line; inedible is refused; the third snack repeats.
        if (!"sweets".equals(snack("cake", true)) || !"senzu".equals(snack("senzu_bean", true))
                || !"food".equals(snack("bread", true)) || !"none".equals(snack("stone", false)) || !"repeat".equals(snackRepeat("food", 3))
                || !"food".equals(snackRepeat("food", 2)) || !"other".equals(race("android")) || !"saiyan".equals(race("saiyan")))
            wrong.add("the snack or race choice is wrong");
        // If the resource is missing, `in` is null and the reader constructor throws. That lands
        // in the catch below.
        try (InputStream in = DivineChat.class.getResourceAsStream("/assets/dmzsparking/lang/en_us.json")) {
            JsonObject lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (String k : keys()) if (!lang.has(k)) wrong.add("en_us lacks " + k);
        } catch (Exception e) {
            // Any failure is reported as an entry and never thrown.
            wrong.add("en_us could not be read: " + e);
        }
        return wrong;
    }
}
