/*
 * Drives the story's Cell Games (android_saga 13 to 15) around Cell's ring on Earth. A START press
 * goes through press, which checks where the player stands, books the ring under the controller's
 * UUID through RingBooking and opens a fight-or-step-back dialog. That dialog re-validates
 * everything through recheck before begin starts or re-summons the quest. Enemies spawned for
 * these quests are seated in the ring by onJoin, and RingBooking reports a bout's end back through
 * over and yourTurn. tick shapes the NOW status line, and check runs the biome and door rules, and
 * deliberately wrong variants of them, so that a broken rule shows up as a message.
 */
package com.nornelio.dmzsparking.story.classic;

import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.ClassicScenes;
import com.nornelio.dmzsparking.story.DynamicStartScope;
import com.nornelio.dmzsparking.story.Present;
import com.nornelio.dmzsparking.story.Stages;
import com.nornelio.dmzsparking.story.StoryController;
import com.nornelio.dmzsparking.story.StoryStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The Cell Games (android_saga 13-15) as they play out in Cell's ring: START opens a window,
 * the bout is fought in the ring, and the ring is handed on to the next in line.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class CellArena {
    /**
     * The three quest keys of the Cell Games; every rule below that singles out the Games compares
     * against exactly these.
     */
    static final String Q13 = "android_saga:13", Q14 = "android_saga:14", Q15 = "android_saga:15";

    static final String NAME = "The Cell Games";
    /**
     * Long refusal used by press when neither the ring nor an arena can be found; tick shows
     * NO_ARENA_SHORT in the status line for the same case.
     */
    static final String NO_ARENA = "This world has no Cell arena - DragonMineZ cannot place one here. "
            + "The Cell Games of the story cannot start without it. Nothing of your progress is lost: "
            + "the quest stays open until an arena exists.";
    static final String NO_ARENA_SHORT =
            "no Cell arena in this world - the Cell Games cannot start; your progress is kept";

    /**
     * The possible answers to START. door returns only WINDOW, WAY or NO_ARENA; DRAGONMINEZ serves
     * in check as the wrong answer the door check must catch.
     */
    enum Door { WINDOW, WAY, NO_ARENA, DRAGONMINEZ }

    private CellArena() {}

    /** The Cell Games quests: android_saga 13, 14 and 15. */
    public static boolean gamesQuest(String key) {
        // Only exact key matches count, so "android_saga:1" or "android_saga:22" return false.
        return Q13.equals(key) || Q14.equals(key) || Q15.equals(key);
    }

    /** The shared-biome exception lifts only for a Cell Games quest started in the ring. */
    public static boolean liftsBiome(String key, boolean inRing) {
        // Both conditions must hold. For example, ("android_saga:14", true) lifts, but
        // ("android_saga:14", false) and ("android_saga:22", true) do not.
        return inRing && gamesQuest(key);
    }

    /** START is refused only where neither the ring nor an arena is found. */
    static Door door(boolean ringHere, boolean arenaKnown) {
        // Standing in the ring wins even when no arena was located, so (true, false) still opens
        // the window.
        if (ringHere) return Door.WINDOW;
        return arenaKnown ? Door.WAY : Door.NO_ARENA;
    }

    // ---- the door --------------------------------------------------------------------------

    /** The answer to START; empty once the window was opened. */
    public static String press(ServerPlayer player, ServerPlayer controller, String key, boolean again) {
        // The ring is only searched for when the player's level is Earth; in any other level ring
        // stays null.
        ServerLevel level = player.m_284548_();
        boolean earth = level.m_46472_() == Level.f_46428_;
        RingBooking.Ring ring = earth ? RingBooking.ringAt(level, player.m_20183_(),
                RingBooking.CELL_RING) : null;
        /* Only away from the ring is the arena looked up. */
        BlockPos arena = ring != null ? null : located(player);
        // Falling through to the code below means WINDOW, so ring is non-null from here on.
        switch (door(ring != null, arena != null)) {
            case NO_ARENA: return NO_ARENA;
            // Off Earth the arena position is not used for directions; the player is only told to
            // return to Earth.
            case WAY: return earth
                    ? "The Cell Games are fought in Cell's ring - "
                            + ClassicPlaces.way(Stages.roundedDistance(ClassicPlaces.horizontal(player.m_20182_(), arena)),
                                    StoryController.compass(player.m_20182_(), arena), "Cell's arena") + "."
                    : "The Cell Games are fought on Earth, in Cell's ring - go back to Earth first.";
            case DRAGONMINEZ: return null;
            default: break;
        }
        // Being near the ring (ringAt) is not enough; the player must be on the platform itself
        // (holds).
        if (!ring.holds(player)) return "Step onto Cell's ring - the stone platform in the middle of the arena - and press again.";
        /* Nobody of the side may be entered in DragonMineZ' own tournament. */
        for (ServerPlayer p : RingBooking.side(player)) {
            if (RingBooking.inDmzRun(p)) {
                return p.m_36316_().getName() + " is entered in DragonMineZ' tournament - "
                        + "the Cell Games of the story wait until it is over.";
            }
        }
        // The ring is booked under the controller's UUID, not the pressing player's, so one side
        // shares a single place in line.
        UUID lead = controller.m_20148_();
        // A positive result is the place in line; 0 means the ring is ours and the window may
        // open.
        int place = RingBooking.request(player.f_8924_, ring, lead);
        if (place > 0) {
            return RingBooking.dmzHere(player.f_8924_, ring)
                    ? "DragonMineZ' own Cell Games are running in this ring - they come first. "
                            + "You are number " + place + " for the ring afterwards."
                    : "Cell's ring is taken - you are number " + place + " in line. "
                            + "You are called when it is free.";
        }
        // The ring stays booked while the dialog is open; only the dialog's answer releases it.
        window(player, controller, key, again, ring);
        // An empty answer tells the caller that the window was opened and nothing else needs
        // saying.
        return "";
    }

    // ---- the window ------------------------------------------------------------------------

    /** Shows the enemy with the quest's own values, then lets the player fight or step back. */
    private static void window(ServerPlayer player, ServerPlayer controller, String key, boolean again,
                               RingBooking.Ring ring) {
        // kill may be null, and then the enemy's strength and power level are shown as "?".
        KillObjective kill = ClassicTournament.killOf(key);
        Component enemy = ClassicTournament.enemyName(kill);
        // With more than one enemy the name is prefixed by the count, for example "3 x " followed
        // by the name.
        Component who = kill != null && kill.getCount() > 1
                ? Component.m_237113_(kill.getCount() + " x ").m_7220_(enemy) : enemy;
        String strength = kill == null ? "?"
                : "health " + Math.round(kill.getHealth()) + ", blows " + Math.round(kill.getMeleeDamage())
                        + ", ki " + Math.round(kill.getKiDamage())
                        + (kill.getCount() > 1 ? " - each" : "");
        // A power of 0 or less is treated as unknown and shown as "?".
        long power = ClassicTournament.questPower(kill);

        DMZSparking.LOGGER.info("[Story] Cell's ring window {} for {}: {} - {} (DragonMineZ' "
                        + "quest values, before the difficulty), power level {}.",
                key, player.m_36316_().getName(), enemy.getString(), strength,
                power > 0 ? power : "?");

        // The four pages are the enemy, its power, the ring rules and what a DragonMineZ start in
        // the same arena does to the bout.
        List<Component> pages = List.of(
                Component.m_264642_("message.dmzsparking.cell.window.who",
                        "The Cell Games - next in Cell's ring: you against %s!", who),
                Component.m_264642_("message.dmzsparking.cell.window.power",
                        "%s - power level %s%s.", enemy, power > 0 ? String.format(Locale.ROOT, "%,d", power)
                                : "?", kill != null && kill.getCount() > 1 ? " each" : ""),
                Component.m_264568_("message.dmzsparking.cell.window.rule",
                        "Cell's ring has no ring-out: the bout goes on until one side is down. "
                                + "Knocked down: you are out, nobody dies. Leaving the arena stops the "
                                + "bout. A lost or stopped bout leaves the quest open - SUMMON AGAIN "
                                + "in NOW for a rematch."),
                Component.m_264568_("message.dmzsparking.cell.window.dmz",
                        "If DragonMineZ' own Cell Games begin in this arena, your bout is stopped "
                                + "and counts for nothing. If DragonMineZ refuses the start, you hear "
                                + "why and the ring is free again."));
        List<Component> choices = List.of(
                Component.m_264568_("message.dmzsparking.ring.window.fight", "Fight!"),
                Component.m_264568_("message.dmzsparking.ring.window.later", "Not yet"));
        // Captured so that the callback can later check that the same controller is still in
        // charge.
        UUID lead = controller.m_20148_();
        Present.dialog(player, null, Component.m_237113_("The Cell Games"), pages, choices,
                (p, choice) -> {
                    // Choice 0 is "Fight!"; any other choice releases the booking so the next in
                    // line can have the ring.
                    if (choice != 0) {
                        RingBooking.release(ring, lead);
                        Present.line(p, null, Component.m_264568_("message.dmzsparking.cell.later",
                                "You step back. Cell's ring is free for others; "
                                        + "press START when you are ready."));
                        return;
                    }
                    // Time passes between opening the dialog and answering it, so every condition
                    // from press is checked again before starting.
                    String why = recheck(p, lead, key, again, ring);
                    String result = why != null ? why : begin(p, lead, key, again, ring);
                    // Any non-empty result, whether a recheck refusal, a DragonMineZ refusal or
                    // missing enemies, frees the ring; an empty one keeps it for the running
                    // fight.
                    if (!result.isEmpty()) {
                        RingBooking.release(ring, lead);
                        Present.line(p, null, Component.m_237113_(result));
                    }
                });
    }

    /** null: the start may still go ahead. */
    private static String recheck(ServerPlayer p, UUID lead, String key, boolean again,
                                  RingBooking.Ring ring) {
        // Either the controller changed or the quest state no longer matches what was pressed.
        // With again set the quest must still be accepted, and without it it must not be; a
        // completed quest always refuses.
        ServerPlayer controller = Stages.controllerOf(p);
        PlayerQuestData pqd = questData(controller);
        if (controller == null || !controller.m_20148_().equals(lead) || pqd == null
                || pqd.isQuestCompleted(key) || pqd.isQuestAccepted(key) != again) {
            return "The story moved on meanwhile - nothing was started.";
        }
        if (!ring.holds(p)) return "You left Cell's ring - nothing was started. "
                + "Step back onto the platform and press START again.";
        // Any side member entered in DragonMineZ' tournament meanwhile blocks the start, just as
        // in press.
        for (ServerPlayer member : RingBooking.side(p))
            if (RingBooking.inDmzRun(member)) {
                return member.m_36316_().getName() + " was entered in DragonMineZ' tournament "
                        + "meanwhile - nothing was started.";
            }
        /* The ring must still be ours and free of DragonMineZ' own Cell Games. */
        if (RingBooking.dmzHere(p.f_8924_, ring) || !RingBooking.holds(p.f_8924_, ring, lead)) {
            return "The ring is no longer yours - DragonMineZ' Cell Games or the next in line "
                    + "came first. Press START to queue again.";
        }
        return null;
    }

    /**
     * Returns "" on success, or a message whose caller then releases the ring.
     */
    private static String begin(ServerPlayer player, UUID lead, String key, boolean again,
                                RingBooking.Ring ring) {
        // The booking is requested once more; any place other than 0 means someone else took the
        // ring in the meantime.
        if (RingBooking.request(player.f_8924_, ring, lead) != 0) {
            return "Cell's ring is taken - press START to queue.";
        }
        // starting and started bracket the quest start, with started in finally so it runs even if
        // the start throws.
        RingBooking.starting(player, ring, lead);
        Component refused;
        // The scope is open only while DragonMineZ starts or re-summons the quest. The biome
        // exception is lifted only if the player is still on the ring at this moment.
        try (DynamicStartScope scope = DynamicStartScope.open(key, liftsBiome(key, ring.holds(player)))) {
            // A non-null result is DragonMineZ' refusal reason; null means the quest was started.
            refused = again ? QuestService.resummonQuest(player, key) : QuestService.startQuest(player, key);
        } finally {
            RingBooking.started(player);
        }
        /* The fight exists only once the quest's enemies were seated in the ring. */
        RingBooking.Fight f = RingBooking.fightOf(lead);
        DMZSparking.LOGGER.info("[Story] {} begins {} in Cell's ring ({}) - {}.",
                player.m_36316_().getName(), key, again ? "summon again" : "start",
                refused != null ? "DragonMineZ said: " + refused.getString()
                : f != null ? f.enemies.size() + " enemy(s) in the ring"
                : "its enemies did not come into the ring");
        // A refusal takes precedence over the fight check.
        if (refused != null) return refused.getString();
        return f != null ? "" : "DragonMineZ started the quest, but its enemies did not come "
                + "into the ring - press SUMMON AGAIN.";
    }

    // ---- the seat -------------------------------------------------------------------------

    /** Seats the story's Cell Games enemies in the ring as they join the world. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Entities reloaded from disk are skipped, so only fresh spawns are seated and an already
        // seated enemy is not seated again after a reload.
        if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof LivingEntity enemy)) return;
        CompoundTag data = enemy.getPersistentData();
        // Only entities tagged with one of the three Cell Games quest keys go on.
        String key = data.m_128461_("dmz_quest_key");
        if (!gamesQuest(key)) return;

        ServerPlayer owner;
        try {
            // The parsed value is discarded; the parse only rejects a missing or malformed owner
            // id by throwing, which the catch turns into a silent return.
            UUID.fromString(data.m_128461_("dmz_quest_owner"));
            owner = StoryController.sceneOwnerPlayer(level.m_7654_(), data);
        } catch (IllegalArgumentException noOwner) {
            return;   // no story owner on this spawn
        }
        // The owner lookup may still find nobody, for example when the owner is not online.
        if (owner == null) return;
        RingBooking.seat(level, enemy, owner, key);
    }

    // ---- the bout's end --------------------------------------------------------------------

    static void over(ServerLevel level, RingBooking.Fight f, RingBooking.Outcome outcome, String why) {
        // Only a loss and an interruption get a line here; any other outcome returns without a
        // message.
        Component line = switch (outcome) {
            case LOST -> Component.m_264568_("message.dmzsparking.cell.lost",
                    "Down - Cell laughs and lets you crawl out of his ring. Nobody is hurt for good; "
                            + "the quest stays open: SUMMON AGAIN in NOW for a rematch.");
            // The why value "dmz" marks a stop caused by DragonMineZ' own Cell Games; any other
            // value is reported as having left the arena.
            case INTERRUPTED -> "dmz".equals(why)
                    ? Component.m_264568_("message.dmzsparking.cell.stopped.dmz",
                            "DragonMineZ' own Cell Games begin in this arena - your bout is stopped "
                                    + "and counts for nothing. Start it again from NOW once the ring "
                                    + "is free.")
                    : Component.m_264568_("message.dmzsparking.cell.stopped.away",
                            "The bout is stopped - you left Cell's arena. It counts for nothing; "
                                    + "start it again from NOW in the ring.");
            default -> null;   // no line of ours for any other outcome
        };
        if (line == null) return;
        // Each fighter is looked up by UUID on the server's player list; fighters who are offline
        // are skipped.
        for (UUID id : f.fighters) {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(id);
            if (p != null) Present.line(p, null, line);
        }
    }

    /** Tells the next in line that the ring is free. */
    static void yourTurn(ServerPlayer p) {
        // A null player, such as a next in line who is offline, gets no message.
        if (p == null) return;
        Present.line(p, null, Component.m_264568_("message.dmzsparking.cell.turn",
                "Cell's ring is free - your turn! Step onto the platform and press START in NOW."));
    }

    // ---- NOW -------------------------------------------------------------------------------

    public static StoryStatus.Status tick(ServerPlayer player, String key, StoryStatus.Status status) {
        // Only guided Cell Games statuses are changed, and only while no fight is running for this
        // player; otherwise the given status passes through unchanged.
        if (!gamesQuest(key) || !guided(status)
                || RingBooking.fightOf(player.m_20148_()) != null) return status;
        ServerLevel level = player.m_284548_();
        boolean earth = level.m_46472_() == Level.f_46428_;
        RingBooking.Ring ring = earth ? RingBooking.ringAt(level, player.m_20183_(),
                RingBooking.CELL_RING) : null;
        // At the ring the status reports the place in line first, then steers the player onto the
        // platform; on the platform it stays unchanged.
        if (ring != null) {
            int place = RingBooking.place(ring, player.m_20148_());
            if (place > 0) {
                return new StoryStatus.Status(StoryStatus.Reason.MANUAL_BLOCKED,
                        "Cell's ring is taken - you are number " + place + " in line");
            }
            if (!ring.holds(player)) {
                ClassicScenes.aim(player, Vec3.m_82539_(ring.centre()), "Cell's ring", "Cell");
                return new StoryStatus.Status(StoryStatus.Reason.MANUAL_BLOCKED,
                        "step onto Cell's ring - the stone platform - to begin the bout");
            }
            return status;
        }
        // Away from the ring the arena is looked up. When no arena is found, the short refusal is
        // shown in every level; when it is found, the player gets directions only on Earth.
        BlockPos arena = located(player);
        if (arena == null) {
            return new StoryStatus.Status(StoryStatus.Reason.MANUAL_BLOCKED, NO_ARENA_SHORT);
        }
        return earth ? ClassicPlaces.far(player, arena, "Cell's arena - the Cell Games are fought in his ring",
                "Cell's arena", "Cell") : status;
    }

    private static boolean guided(StoryStatus.Status status) {
        if (status == null) return false;
        // Only these four reasons are shown as a manual step the player must take; every other
        // reason, and a null status, is left alone.
        return switch (status.reason()) {
            case MANUAL_START, MANUAL_BLOCKED, MANUAL_RESUMMON, REQUIREMENTS -> true;
            default -> false;
        };
    }

    // ---- shared ----------------------------------------------------------------------------

    private static BlockPos located(ServerPlayer player) {
        // The arena is always searched in the Earth level, starting from the player's position
        // when the player is there and otherwise from a position taken from the Earth level
        // itself.
        ServerLevel earth = player.f_8924_.m_129783_();
        return ClassicPlaces.located(earth, DMZStructures.CELL_ARENA,
                player.m_9236_() == earth ? player.m_20183_() : earth.m_220360_());
    }

    private static PlayerQuestData questData(ServerPlayer player) {
        // Returns null when there is no player or no stats data, which recheck treats as "the
        // story moved on".
        StatsData data = player == null ? null
                : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data == null ? null : data.getPlayerQuestData();
    }

    // ---- the rules, as data ----------------------------------------------------------------

    public static List<String> check() {
        // The real rules must produce no messages, and each wrong variant below must produce at
        // least one, or the check itself is reported as too weak.
        List<String> out = new ArrayList<>(biomeRule(CellArena::liftsBiome));
        // Lifts the Games quests even outside the ring; biomeRule must catch this with its
        // outside-the-ring test.
        BiPredicate<String, Boolean> anywhere = (k, in) -> gamesQuest(k);
        // Lifts all 22 android_saga quests in the ring, so lifted counts 22 instead of 3.
        BiPredicate<String, Boolean> sagaWide = (k, in) -> in && k.startsWith("android_saga:");
        /* A rule that also lifts quests sharing the plains biome. */
        BiPredicate<String, Boolean> byBiome = (k, in) -> in
                && (gamesQuest(k) || k.equals("android_saga:22") || k.equals("classic_saga:13"));
        if (biomeRule(anywhere).isEmpty() || biomeRule(sagaWide).isEmpty()
                || biomeRule(byBiome).isEmpty()) {
            out.add("cell: the biome check does not catch a lift outside the ring, for the whole saga "
                    + "or by the shared plains biome");
        }
        out.addAll(doorRule(CellArena::door));
        // Answers DRAGONMINEZ instead of NO_ARENA for (false, false), which doorRule's third test
        // must catch.
        BiFunction<Boolean, Boolean, Door> plains = (here, known) -> here ? Door.WINDOW
                : known ? Door.WAY : Door.DRAGONMINEZ;
        // Answers WINDOW even for (false, true), which doorRule's WAY test must catch.
        BiFunction<Boolean, Boolean, Door> anyRing = (here, known) -> Door.WINDOW;
        if (doorRule(plains).isEmpty() || doorRule(anyRing).isEmpty()) {
            out.add("cell: the door check does not catch DragonMineZ' plains start without an arena, "
                    + "or a start away from the ring");
        }
        out.addAll(RingBooking.judgeRule(RingBooking::judge));
        // This single case of the bout judge must come out INTERRUPTED; any other outcome adds the
        // message.
        if (RingBooking.judge(true, false, false, false, 0) != RingBooking.Outcome.INTERRUPTED) {
            out.add("cell: DragonMineZ' run beginning while every fighter of the side is down "
                    + "counts as a loss");
        }
        return out;
    }

    static List<String> biomeRule(BiPredicate<String, Boolean> rule) {
        List<String> out = new ArrayList<>();
        int lifted = 0;
        // Counts how many of android_saga:1 to 22 the rule lifts in the ring.
        // CellArena::liftsBiome lifts only 13, 14 and 15, giving 3.
        for (int n = 1; n <= 22; n++) if (rule.test("android_saga:" + n, true)) lifted++;
        // Exactly three lifts are required, and they must be the three Cell Games quests, so a
        // rule lifting three other quests fails too.
        if (lifted != 3 || !rule.test(Q13, true) || !rule.test(Q14, true) || !rule.test(Q15, true)) {
            out.add("cell: the biome lift in the ring is not exactly the Cell Games 13, 14 and 15");
        }
        // Quests that share the biome, and the same number in other sagas, must never be lifted.
        if (rule.test("android_saga:22", true) || rule.test("android_saga:12", true)
                || rule.test("classic_saga:13", true) || rule.test("saiyan_saga:1", true)
                || rule.test("future_saga:13", true)) {
            out.add("cell: another quest is lifted in Cell's ring - they share the biome, not the exception");
        }
        // Outside the ring none of the three may be lifted.
        if (rule.test(Q13, false) || rule.test(Q14, false) || rule.test(Q15, false)) {
            out.add("cell: a Cell Games bout is lifted outside the ring");
        }
        return out;
    }

    static List<String> doorRule(BiFunction<Boolean, Boolean, Door> rule) {
        List<String> out = new ArrayList<>();
        // All four combinations of (ring here, arena known) are checked; with the ring here the
        // window must open whether or not an arena is known.
        if (rule.apply(true, true) != Door.WINDOW || rule.apply(true, false) != Door.WINDOW) {
            out.add("cell: standing in Cell's ring does not open the window");
        }
        if (rule.apply(false, true) != Door.WAY) {
            out.add("cell: an arena known (or only predicted) is not led to");
        }
        if (rule.apply(false, false) != Door.NO_ARENA) {
            out.add("cell: without an arena the start is not refused - DragonMineZ' plains start or "
                    + "a ring of ours would stand in");
        }
        return out;
    }
}
