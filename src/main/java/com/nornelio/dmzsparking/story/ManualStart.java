package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.quest.objectives.SurviveWavesObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.story.classic.CellArena;
import com.nornelio.dmzsparking.story.classic.ClassicSections;
import com.nornelio.dmzsparking.story.classic.ClassicTournament;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * What the summoning screen's START and SUMMON AGAIN presses start, and
 * when a press is held back because a scene of ours still plays.
 */
public final class ManualStart {

    /** Opening of the answer for a quest the world starts by itself. */
    static final String WORLD_STARTS = "The world starts this part of the story by itself";
    /** How far around the player a waiting figure is looked for. */
    static final double PLACING_RADIUS = 128;
    /** The answer to a press while a scene still plays. */
    static final String STILL_SPEAKING = "Not yet - the scene is still going on. Start the fight once it has ended.";

    private ManualStart() {}

    /** Does this quest wait for the party's START?  An ambient story event
     *  and a button-started scene always do; while the story runs, also a
     *  freed stage and a fight that no scene of ours stages.  A paused
     *  story leaves DragonMineZ' quest tree untouched. */
    public static boolean playersToStart(String questKey) {
        StoryEvent ev = questKey == null || questKey.isEmpty() ? null : StoryEvents.forQuest(questKey);
        if (ev != null && ev.ambient()) return true;
        if (ClassicScenes.startsByButton(questKey)) return true;
        // The two checks above come first so that an ambient event and a button-started scene wait
        // for START even while the story is paused. Everything below counts only while the story
        // runs.
        if (questKey == null || questKey.isEmpty() || !StoryController.dynamic()) return false;
        if (Stages.startFreed(questKey)) return true;
        Quest quest = QuestRegistry.getQuest(questKey);
        // A quest missing from DragonMineZ' registry is no fight, so it never waits for START
        // here.
        return fightByButton(quest != null && fights(quest), ownScene(questKey, ev));
    }

    /** Can this quest be summoned again by button?  Not classic_saga:1 and
     *  classic_saga:5 while the classic scenes are on. */
    public static boolean resummonsByButton(String questKey) {
        // The two classic_saga keys are excluded only while the classic scenes are on. Otherwise
        // this equals playersToStart.
        return playersToStart(questKey)
            && !((ClassicScenes.scenesOn() && ("classic_saga:1".equals(questKey) || "classic_saga:5".equals(questKey))));
    }

    /** Is a lost quest (DragonMineZ' FAILED) offered START again?  Only
     *  when it is the player's to start. */
    public static boolean retriesByStart(boolean failed, boolean playersToStart) {
        return failed && playersToStart;
    }

    /** A fight waits for the button unless a scene of ours stages it. */
    public static boolean fightByButton(boolean fightsByButton, boolean ownScene) {
        return fightsByButton && !ownScene;
    }

    /** Does our scene own this quest's start, so the fight begins on its
     *  own?  Our staged events' start quests, and the classic stages whose
     *  own start quest opens on a scene of ours. */
    static boolean ownScene(String questKey, StoryEvent ev) {
        // The event must also list this key among its quests, and arrivals must be on.
        boolean staged = ev != null && ev.staged() && ev.quests().contains(questKey)
            && StoryModules.arrivals();
        // && binds tighter than ||, so a classic stage owns its start only with the classic scenes
        // on, while a staged event owns it whenever arrivals are on.
        return staged || ClassicSections.stagesOwnStart(questKey) && ClassicScenes.scenesOn();
    }

    /** A quest is a fight when DragonMineZ' table gives it a kill or a
     *  survive-waves objective. */
    static boolean fights(Quest quest) {
        // The first kill or survive-waves objective decides. A quest without objectives is no
        // fight.
        for (QuestObjective o : quest.getObjectives())
            if (o instanceof KillObjective || o instanceof SurviveWavesObjective) return true;
        return false;
    }

    /** Self-check: one complaint for every rule of the start that does not
     *  hold. */
    public static List<String> check() {
        // An empty list means every rule holds. Quests absent from the registry are skipped rather
        // than reported.
        List<String> out = new ArrayList<>();
        if (!fightByButton(true, false) || fightByButton(true, true)
                || fightByButton(false, false) || fightByButton(false, true))
            out.add("the start rule is not 'a fight without a scene of ours starts with the button, nothing else does'");
        if (!retriesByStart(true, true) || retriesByStart(false, true)
            || retriesByStart(true, false) || retriesByStart(false, false))
            out.add("a fight the player lost (DragonMineZ' FAILED) is not offered START again, or something else is");
        // With the story paused the tree stays as DragonMineZ ships it.
        if (!StoryController.dynamic() && (playersToStart("classic_saga:8") || playersToStart("saiyan_saga:1")))
            out.add("with the story paused a fight is the player's to start - the tree must stay as DragonMineZ ships it");
        // The fighting set follows DragonMineZ' own table, both directions.
        for (int n : new int[]{8, 9, 13, 17, 18, 24, 29, 32, 37, 40, 44, 47, 51}) {
            Quest q = QuestRegistry.getQuest("classic_saga:" + n);
            if (q != null && !fights(q)) out.add("classic_saga:" + n + " is a fight in DragonMineZ' table but is not read as one");
        }
        for (int n : new int[]{6, 7, 19, 23, 30, 31, 46, 52}) {
            Quest q = QuestRegistry.getQuest("classic_saga:" + n);
            if (q != null && fights(q)) out.add("classic_saga:" + n + " is no fight in DragonMineZ' table but is read as one");
        }
        // DragonMineZ' waves count as fights.
        for (String key : List.of("frieza_saga:20", "daima_saga:15")) {
            Quest waves = QuestRegistry.getQuest(key);
            if (waves != null && !fights(waves)) out.add(key
                + " (DragonMineZ' waves) is not read as a fight - it would start by stillness again");
        }
        // These fights stay staged by our events.
        for (String key : List.of("saiyan_saga:1", "saiyan_saga:8", "saiyan_saga:9",
                "saiyan_saga:11", "saiyan_saga:12")) {
            StoryEvent ev = StoryEvents.forQuest(key);
            // A key with no event at all counts as no longer staged.
            if (ev == null || !ev.staged() || !ev.quests().contains(key))
                out.add(key + " is no longer staged by our events - its fight would start with the button");
        }
        // A refused start reads in plain words: status, figure still placing, the expected text.
        Object[][] refusal = {
            {StoryStatus.Reason.UNSAFE, "on the ground, no fight, no mount", null,
                "Waiting for a quiet moment: on the ground, no fight, no mount."},
            {null, null, "Goku", "Goku is still looking for an open place to stand"},
            {StoryStatus.Reason.UNSAFE, "on the ground", "Goku", "quiet moment: on the ground. Goku is still looking"},
            {StoryStatus.Reason.BIOME_MISSING, "Gizard Wasteland", null,
                "This world has no ground for Gizard Wasteland"},
            {StoryStatus.Reason.SEARCH_EXHAUSTED, "Gizard Wasteland", null,
                "No ground for Gizard Wasteland was found within reach"},
            {StoryStatus.Reason.SEARCHING_TRAIL, null, null, "Searching for the trail."},
            {StoryStatus.Reason.SCHEDULED, "Nappa in 12:34", null, "Nappa in 12:34 - it comes by itself"},
            {StoryStatus.Reason.PARTY_MEMBER, null, null, "Your party leader leads the story"},
            {StoryStatus.Reason.REQUIREMENTS, "saiyan_saga:11", null, "its start conditions are not met"},
            {null, null, null, "there is nothing to press for it"}};
        for (Object[] c : refusal) {
            // A null first column passes a null status, which exercises the branch of worldStarts
            // that has no story status.
            StoryStatus.Status st = c[0] == null ? null
                : new StoryStatus.Status((StoryStatus.Reason) c[0], (String) c[1]);
            String told = worldStarts(st, (String) c[2]);
            // The expected opening repeats WORLD_STARTS word for word. Changing that constant
            // makes every row here complain.
            if (!told.startsWith("The world starts this part of the story by itself")
                || !told.contains((String) c[3])
                || told.contains("not far") || StoryStatus.INTERNAL.matcher(told).find())
                out.add("E2: a refused start for " + c[0] + (c[2] == null ? "" : " with a figure placing")
                    + " reads '" + told + "'");
        }
        // A biome this world never generates is told before the search;
        // a search that may go on is not stopped.
        if (Stages.searchOver(false, true) != StoryStatus.Reason.BIOME_MISSING
            || Stages.searchOver(false, false) != StoryStatus.Reason.BIOME_MISSING
            || Stages.searchOver(true, false) != StoryStatus.Reason.SEARCH_EXHAUSTED
            || Stages.searchOver(true, true) != null)
            out.add("E2: a biome this world never generates is not told before the search, or a search that may go on is stopped");
        // A stage without a site falls back to East City, then anywhere, then never again.
        String fallback = Stages.probeFallback();
        // probeFallback answers with an empty text when the fallback holds. Any other text is
        // appended to the complaint.
        if (!fallback.isEmpty())
            out.add("a stage without a site does not fall back as Rowan decided (East City, then anywhere, then never again): "
                + fallback);
        // A waiting figure is keyed by its scene: every beat id belongs to
        // its own scene and to no other.
        String u = new UUID(0, 1).toString();
        String baba = ClassicScenes.sceneOf(u + ":baba.goku");
        if (!(u + ":baba").equals(baba)
            || !ClassicScenes.ofScene(u + ":baba", baba)
            || !ClassicScenes.ofScene(u + ":baba.down", baba)
            || ClassicScenes.ofScene(u + ":babylon", baba)
            || ClassicScenes.ofScene(u + ":roshi", baba)
            || ClassicScenes.ofScene(u + ":baba", null)
            || !(u + ":taokorin").equals(ClassicScenes.sceneOf(u + ":taokorin.black"))
            || !(u + ":goku").equals(ClassicScenes.sceneOf(u + ":goku"))
            || ClassicScenes.sceneOf("goku") != null || ClassicScenes.sceneOf(null) != null
            || ClassicScenes.sceneBusy(null, null))
            out.add("G1: a waiting figure is held by another scene than its own, or not by its own and its fall lines");
        // START waits for a waiting scene that was not yet told.
        if (!Encounters.introFirst(true, false, true)
            || Encounters.introFirst(true, true, true)
            || Encounters.introFirst(false, false, true)
            || Encounters.introFirst(true, false, false))
            out.add("Befund 3: START skips a waiting scene that was not told, or holds one that was");
        // A story enemy's power level follows DragonMineZ' mob formula.
        if (ClassicTournament.formula(401.0, 83.0, 0.0) != 816L
            || ClassicTournament.formula(0.0, 83.0, 9.0) != 0L
            || ClassicTournament.formula(Double.NaN, 1.0, 1.0) != 0
            || ClassicTournament.formula(1.0, 0.0, 0.0) != 5)
            out.add("Befund 7: a story enemy's power level does not follow DragonMineZ' mob formula on the quest's values");
        return out;
    }

    /**
     * The answer for a quest the world starts by itself: what the story
     * waits for right now and, if one is given, a figure still looking for
     * a place to stand.
     */
    public static String worldStarts(StoryStatus.Status status, String placing) {
        // A status whose text for the player is empty counts as no status. Example: no status and
        // placing "Goku" gives "The world starts this part of the story by itself. Right now: Goku
        // is still looking for an open place to stand - it tries again every minute." When both
        // are given they are joined by one space, status first.
        String now = status == null ? "" : status.forPlayer();
        String figure = placing == null ? ""
            : placing + " is still looking for an open place to stand - it tries again every minute.";
        // With neither a status nor a figure, the answer ends in " - there is nothing to press for
        // it." instead of "Right now:".
        if (now.isEmpty() && figure.isEmpty())
            return WORLD_STARTS + " - there is nothing to press for it.";
        return WORLD_STARTS + ". Right now: "
            + (now.isEmpty() ? figure : figure.isEmpty() ? now : now + " " + figure);
    }

    /** The same answer, read from the player's story status and a waiting
     *  figure near the player. */
    public static String worldStarts(ServerPlayer p) {
        return worldStarts(StoryStatus.of(p),
            WaitingActor.heldNear(p.m_284548_(), p.m_20182_(), PLACING_RADIUS));
    }

    /** The refusal while the running story is paused for this player, or
     *  null. */
    private static String paused(ServerPlayer player) {
        // With the story paused this never refuses. The per-player pause only counts while the
        // story runs.
        if (!StoryController.dynamic()) return null;
        String why = ParticipantPause.story(player);
        return why == null ? null
            : "The story is paused for you - " + why + ". Nothing was started.";
    }

    /** START in the summoning screen: starts the controller's current quest
     *  when it is the player's to start and no scene of ours holds it. */
    public static String start(ServerPlayer player) {
        String denied = paused(player);
        if (denied != null) return denied;
        // A character whose stored record is BESTAND skips every scene hold and stage below. It
        // starts its own current quest, not the party controller's. A missing record falls through
        // to the running story.
        CompoundTag toldByWish = PrologueState.record(player);
        if (toldByWish != null && StoryProgress.stored(toldByWish) == StoryProgress.Start.BESTAND)
            return treeStart(player);
        // In a party the controller's current quest and quest data decide what may start, while
        // DragonMineZ is asked to start it for the pressing player.
        ServerPlayer controller = Stages.controllerOf(player);
        String quest = StorySnapshot.currentQuest(controller);
        PlayerQuestData pqd = questData(controller);
        if (pqd == null || quest == null || quest.isEmpty()
                || pqd.isQuestAccepted(quest) || pqd.isQuestCompleted(quest))
            return "Nothing here waits to be started.";
        if (!playersToStart(quest)) {
            // A running story tells when and where the quest comes by itself.
            return StoryController.dynamic() ? worldStarts(player) : "Nothing here waits to be started.";
        }
        // The holds run in this order, and each returns before DragonMineZ is asked, so a held
        // press starts nothing: the stage's own hold, the waiting figure still speaking, a scene
        // still playing, the arrival moment, then the stage itself.
        String heldReason = ClassicScenes.holdsStart(controller, quest);
        if (heldReason != null) return heldReason;
        String stillSpeaking = stillSpeaking(player, controller, quest);
        if (stillSpeaking != null) return stillSpeaking;
        // Held while a scene of the controller or of the pressing player plays.
        long packetTick = player.m_284548_().m_46467_();
        // A scene of the pressing player holds the press too, not only one of the controller.
        if (scenePlays(SuperTakes.running(controller.m_20148_()),
                ClassicScenes.sceneGoesOn(controller.m_20148_(), packetTick)
                    || ClassicScenes.sceneGoesOn(player.m_20148_(), packetTick)
                    || SceneGap.heldNow(controller.m_20148_(), quest))) {
            DMZSparking.LOGGER.info("[Story] {} pressed START for {} while a scene of {} still plays - held until it has ended.",
                player.m_36316_().getName(), quest, controller.m_36316_().getName());
            return "Not yet - the scene is still going on. Start the fight once it has ended.";
        }
        // The arrival moment plays before the fight starts.
        if (SuperTakes.arriveOnPress(controller, quest)) {
            DMZSparking.LOGGER.info("[Story] {} pressed START for {} before its arrival moment had played - the moment plays first.",
                player.m_36316_().getName(), quest);
            return "Not yet - the scene is still going on. Start the fight once it has ended.";
        }
        // When a stage answers, its text replaces the DragonMineZ start entirely.
        String stage = ring(player, controller, quest, false);
        if (stage != null) return stage;
        Component refused;
        // The scope is closed even when startQuest throws. While it is open, treeHeld lets every
        // start through, so the start made here is not held again by our own stage checks.
        try (var fight = DynamicStartScope.open(quest, Encounters.liftsBiome(player, quest))) {
            refused = QuestService.startQuest(player, quest);
        }
        DMZSparking.LOGGER.info("[Story] {} pressed START for {} in the menu - {}.",
            player.m_36316_().getName(), quest,
            refused == null ? "DragonMineZ started it" : "DragonMineZ said: " + refused.getString());
        // An empty answer means DragonMineZ started the quest. Any other text is its refusal.
        return refused == null ? "" : refused.getString();
    }

    /** START for a character run by DragonMineZ' quest tree: the player's
     *  own current quest starts as DragonMineZ has it. */
    private static String treeStart(ServerPlayer player) {
        String quest = StorySnapshot.currentQuest(player);
        PlayerQuestData pqd = questData(player);
        if (quest.isEmpty() || pqd == null || pqd.isQuestAccepted(quest) || pqd.isQuestCompleted(quest))
            return "Nothing here waits to be started.";
        Component refused = QuestService.startQuest(player, quest);
        DMZSparking.LOGGER.info("[Story] {} pressed START for {} in the menu (DragonMineZ' quest tree runs this character) - {}.",
            player.m_36316_().getName(), quest,
            refused == null ? "DragonMineZ started it" : "DragonMineZ said: " + refused.getString());
        return refused == null ? "" : refused.getString();
    }

    /** Why a START for a quest one of our stages owns is held, or null when
     *  it may go through.  Only outside an open start scope, with the story
     *  running and the classic scenes on. */
    static String treeHeld(ServerPlayer player, String quest) {
        // Returns null, letting the start through, for a missing player, inside an open start
        // scope, with the story paused or with the classic scenes off.
        if (player == null || DynamicStartScope.current() != null
                || !StoryController.dynamic() || !ClassicScenes.scenesOn())
            return null;
        // Only quests that one of our stages owns.
        if (BabidiShip.roomOf(quest) <= 0 && Encounters.siteOf(quest) == null
                && !CellArena.gamesQuest(quest) && !ClassicTournament.ringQuest(quest))
            return null;
        ServerPlayer controller = Stages.controllerOf(player);
        String held = ClassicScenes.holdsStart(controller, quest);
        if (held != null) return held;
        String speaking = stillSpeaking(player, controller, quest);
        if (speaking != null) return speaking;
        long packetTick = player.m_284548_().m_46467_();
        if (scenePlays(SuperTakes.running(controller.m_20148_()),
                ClassicScenes.sceneGoesOn(controller.m_20148_(), packetTick)
                    || SceneGap.heldNow(controller.m_20148_(), quest))
                || SuperTakes.arriveOnPress(controller, quest))
            return STILL_SPEAKING;
        return ring(player, controller, quest, false);
    }

    /** A scene plays while its moment runs or its beats are due. */
    public static boolean scenePlays(boolean momentRuns, boolean beatsDue) {
        return momentRuns || beatsDue;
    }

    /** The refusal while the scene of the quest's waiting figure still
     *  speaks, or null. */
    private static String stillSpeaking(ServerPlayer player, ServerPlayer controller, String quest) {
        Encounters.Site site = Encounters.siteOf(quest);
        // The figure is looked up for the controller, but the busy test uses the pressing player's
        // id. A quest without a site has no figure.
        String figure = site == null ? null : site.figure(controller.m_20148_());
        if (!ClassicScenes.sceneBusy(figure, player.m_20148_())) return null;
        DMZSparking.LOGGER.info("[Story] {} pressed START for {} while the scene of {} still speaks - held until it has ended.",
            player.m_36316_().getName(), quest, figure);
        return STILL_SPEAKING;
    }

    /** SUMMON AGAIN in the summoning screen: summons again what went
     *  missing of an accepted quest. */
    public static String summonAgain(ServerPlayer player) {
        String denied = paused(player);
        if (denied != null) return denied;
        ServerPlayer controller = Stages.controllerOf(player);
        String quest = StorySnapshot.currentQuest(controller);
        PlayerQuestData pqd = questData(controller);
        // Only a quest DragonMineZ holds as ACCEPTED can be summoned again. A failed, completed or
        // unstarted one is turned away.
        if (!playersToStart(quest) || pqd == null
                || pqd.getQuestStatus(quest) != PlayerQuestData.QuestStatus.ACCEPTED)
            return "Nothing here to summon again.";
        // again is true, so a stage summons its own part again instead of starting it.
        String stage = ring(player, controller, quest, true);
        if (stage != null) return stage;
        Component refused;
        try (var fight = DynamicStartScope.open(quest, Encounters.liftsBiome(player, quest))) {
            refused = QuestService.resummonQuest(player, quest);
        }
        DMZSparking.LOGGER.info("[Story] {} pressed SUMMON AGAIN for {} in the menu - {}.",
            player.m_36316_().getName(), quest,
            refused == null ? "DragonMineZ summoned what was missing" : "refused: " + refused.getString());
        return refused == null ? "" : refused.getString();
    }

    /** The stage that answers this quest's press, or null when none does. */
    private static String ring(ServerPlayer player, ServerPlayer controller, String quest, boolean again) {
        if (BabidiShip.roomOf(quest) > 0) return BabidiShip.press(player, controller, quest, again);
        if (Encounters.siteOf(quest) != null) return Encounters.press(player, controller, quest, again);
        // The Cell Games and the tournament only with the classic scenes on.
        if (ClassicScenes.scenesOn() && CellArena.gamesQuest(quest))
            return CellArena.press(player, controller, quest, again);
        if (ClassicScenes.scenesOn() && ClassicTournament.ringQuest(quest))
            return ClassicTournament.press(player, controller, quest, again);
        return null;
    }

    /** The living entity of this quest owned by the controller or a party
     *  member, in any world. */
    public static Entity living(MinecraftServer server, ServerPlayer controller, String questKey) {
        return living(server, controller, questKey, null);
    }

    /** The same, but in any world other than the given one. */
    public static Entity livingElsewhere(MinecraftServer server, ServerPlayer controller,
                                         String quest, Level avoid) {
        return living(server, controller, quest, avoid);
    }

    private static Entity living(MinecraftServer server, ServerPlayer controller, String questKey, Level avoid) {
        if (server == null || controller == null) return null;
        Set<String> owners = new HashSet<>();
        // Entities are matched by their dmz_quest_key and dmz_quest_owner tags. The owner must be
        // the controller or a party member, and null members are skipped.
        owners.add(controller.m_20149_());
        for (ServerPlayer m : PartyManager.getAllPartyMembers(controller))
            if (m != null) owners.add(m.m_20149_());
        for (ServerLevel level : server.m_129785_()) {
            // Levels are compared by identity. A null avoid searches every level.
            if (level == avoid) continue;
            for (Entity e : level.m_8583_()) {
                // Dead entities are skipped, and the first live match in level order wins.
                // questKey must not be null.
                if (e == null || !e.m_6084_()) continue;
                CompoundTag tag = e.getPersistentData();
                if (questKey.equals(tag.m_128461_("dmz_quest_key"))
                        && owners.contains(tag.m_128461_("dmz_quest_owner"))) return e;
            }
        }
        return null;
    }

    /** Where the entity is, seen from the player: distance and direction,
     *  or another world. */
    static String where(Entity living, ServerPlayer player) {
        // An entity in another level gets no distance or direction.
        if (living.m_9236_() != player.m_9236_()) return "in another world";
        return Stages.roundedDistance(player.m_20270_(living)) + " blocks to the "
            + StoryController.compass(player.m_20182_(), living.m_20183_());
    }


    private static PlayerQuestData questData(ServerPlayer player) {
        // A player without the stats capability has no quest data, and every press then answers
        // that nothing waits.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data == null ? null : data.getPlayerQuestData();
    }
}
