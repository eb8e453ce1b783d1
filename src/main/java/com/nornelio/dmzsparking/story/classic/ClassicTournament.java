package com.nornelio.dmzsparking.story.classic;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.EntitiesConfig;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestService;
import com.dragonminez.common.quest.objectives.BiomeObjective;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.comfort.CrowdNet;
import com.nornelio.dmzsparking.story.ClassicEnds;
import com.nornelio.dmzsparking.story.ClassicScenes;
import com.nornelio.dmzsparking.story.DynamicStartScope;
import com.nornelio.dmzsparking.story.OfferNet;
import com.nornelio.dmzsparking.story.ParticipantPause;
import com.nornelio.dmzsparking.story.Present;
import com.nornelio.dmzsparking.story.Regie;
import com.nornelio.dmzsparking.story.SceneFx;
import com.nornelio.dmzsparking.story.Stages;
import com.nornelio.dmzsparking.story.StoryController;
import com.nornelio.dmzsparking.story.StoryStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.IntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The World Martial Arts Tournaments of the story - the 21st, 22nd and 23rd of
 * the Classic saga and the 25th of the Buu saga. Their bouts are fought in the
 * Budokai ring: the fighter steps into the ring and presses START in NOW, a
 * window shows the opponent and the rules, the announcer calls the bout and
 * its enemy stands in the ring. The ring is booked per bout (RingBooking), and
 * DragonMineZ' own World Tournament in the same ring comes first.
 *
 * <p>Bouts end non-lethally: ring out or knocked down (ClassicEnds.KNOCKOUT),
 * or a decided surrender (ClassicEnds.CONCEDES).</p>
 */
public final class ClassicTournament {

    /** The player faces Giran - the first bout of the 21st tournament. */
    static final String Q9 = "classic_saga:9";
    /** Jackie Chun's semi-final - goes on into Q12. */
    static final String Q11 = "classic_saga:11";
    /** Jackie Chun going all out - the 21st's last bout. */
    static final String Q12 = "classic_saga:12";
    /** Signing up for the 22nd tournament with the announcer. */
    static final String Q31 = "classic_saga:31";
    /** The 23rd's final against Majunior - goes on into Q51. */
    static final String Q50 = "classic_saga:50";
    /** Majunior grows into a giant - the 23rd's last bout. */
    static final String Q51 = "classic_saga:51";
    /** Mercenary Tao - the first bout of the 23rd tournament. */
    static final String Q47 = "classic_saga:47";
    /** The prefix of the Buu saga's quests; the 25th's bouts are buu_saga:5-9. */
    static final String BUU = "buu_saga:";

    /** The announcer standing at the ring. */
    static final String ANNOUNCER = "dragonminez:saga_world_tournament_announcer";
    /** His name as the fighter reads it. */
    static final String ANNOUNCER_NAME = "World Tournament Announcer";
    /** The scene phase and show key of the tournaments. */
    static final String SCENE = "budokai";
    /** How close the fighter must be to the announcer to count as arrived. */
    static final double AT_ANNOUNCER = 16.0;
    /** How far a party member may be from the fighter to be signed up too. */
    static final double SIDE_REACH = 64.0;

    /**
     * Returned by press when no arena can be located; the quest stays open.
     */
    static final String NO_BUDOKAI =
            "This world has no World Tournament arena - DragonMineZ cannot place " +
            "one here. The tournament bouts of the story cannot start without it. " +
            "Nothing of your progress is lost: the quest stays open until an " +
            "arena exists.";
    /**
     * The short form for the status line in tick.
     */
    static final String NO_BUDOKAI_SHORT =
            "no World Tournament arena in this world - the tournament bouts cannot start; your progress is kept";

    /**
     * Only static members; no instances.
     */
    private ClassicTournament() {}

    /**
     * Does this quest play out in the Budokai ring? Classic 9-12, 32-36 and
     * 47-51, and the 25th tournament's bouts buu_saga:5-9.
     */
    public static boolean ringQuest(String questKey) {
        // Quest 31, the sign-up, belongs to the 22nd (see tournament) but is no bout, so it is not
        // lifted in the ring.
        int n = ClassicSections.number(questKey);
        return (n >= 9 && n <= 12) || (n >= 32 && n <= 36) || (n >= 47 && n <= 51)
                || buuBout(questKey) != 0;
    }

    /** The number of a 25th tournament bout (5-9), or 0 for any other quest. */
    static int buuBout(String questKey) {
        // Null, other prefixes, non-numeric tails such as "buu_saga:x" and numbers outside 5-9 all
        // give 0.
        if (questKey != null && questKey.startsWith(BUU)) {
            try {
                int n = Integer.parseInt(questKey.substring(BUU.length()));
                return n >= 5 && n <= 9 ? n : 0;
            } catch (NumberFormatException notBuu) {
                return 0;
            }
        }
        return 0;
    }

    /** The bout's part of a line key - "buu5".."buu9" for the 25th, else the Classic number. */
    static String bout(String questKey) {
        // The "buu" prefix keeps the 25th's line keys apart from Classic quests of the same number
        // ("buu5" and "5").
        return buuBout(questKey) != 0 ? "buu" + buuBout(questKey) : String.valueOf(ClassicSections.number(questKey));
    }

    /**
     * Lift the chapter's biome rule for a bout started in the ring - the ring
     * stands in a biome the rule would otherwise hold back.
     */
    public static boolean liftsBiome(String questKey, boolean inRing) {
        // Both must hold. A bout outside the ring, or any other quest inside it, keeps the biome
        // rule.
        return inRing && ringQuest(questKey);
    }

    /** Which tournament the quest belongs to: 21, 22, 23 or 25, 0 for none. */
    static int tournament(String questKey) {
        if (buuBout(questKey) != 0) return 25;
        int n = ClassicSections.number(questKey);
        if (n >= 9 && n <= 12) return 21;
        // Starts at 31 so the sign-up quest is guided to the Budokai, unlike ringQuest.
        if (n >= 31 && n <= 36) return 22;
        if (n >= 47 && n <= 51) return 23;
        return 0;
    }

    /** How the announcer names the tournament ("22nd"). */
    static String ordinal(int tournament) {
        return switch (tournament) {
            case 21 -> "21st";
            case 22 -> "22nd";
            case 23 -> "23rd";
            case 25 -> "25th";
            default -> String.valueOf(tournament);
        };
    }

    /** The decided ending for the bout, or null when the quest is no tournament bout. */
    public static ClassicEnds.End endFor(String questKey) {
        // Every bout gets an ending and nothing else does; selfTest checks this for 1-60.
        if (!ringQuest(questKey)) return null;
        // the 25th's bouts all end by knockout
        if (buuBout(questKey) != 0) return ClassicEnds.End.KNOCKOUT;
        return switch (ClassicSections.number(questKey)) {
            // a decided surrender
            case 11, 34, 36, 48 -> ClassicEnds.End.CONCEDES;
            default -> ClassicEnds.End.KNOCKOUT;
        };
    }

    /** Is this bout the continuation of the one before it (11 -> 12, 50 -> 51)? */
    static boolean goesOnInto(String questKey) {
        // True for the second half of a continuing bout.
        return Q12.equals(questKey) || Q51.equals(questKey);
    }

    /** Does this bout go on right where it stands (11 -> 12, 50 -> 51)? */
    static boolean goesOn(String questKey) {
        // True for the first half; onCompleted then starts Q12 or Q51.
        return Q11.equals(questKey) || Q50.equals(questKey);
    }

    /** The line the announcer calls the bout with, or null for no bout. */
    static String announce(String questKey) {
        // the 25th tournament's bouts
        switch (buuBout(questKey)) {
            case 5 -> { return "The 25th World Martial Arts Tournament! First bout: a little boy with a big grin - Goten, Goku's youngest!"; }
            case 6 -> { return "Trunks! Eight years old, Vegeta's son - and he says he came for the adults' trophy!"; }
            case 7 -> { return "Krillin of the Turtle School - back after all these years, and as sharp as ever!"; }
            case 8 -> { return "A quiet fighter nobody knows... Shin! Not a word to the press - only that he is watching."; }
            case 9 -> { return "Spopovich! Out in his last bout years ago - and now... much bigger. Fighters, begin!"; }
            default -> { }
        }
        // The 25th's bouts return above; everything else is looked up by Classic number, null for
        // no bout.
        return switch (ClassicSections.number(questKey)) {
            case 9 -> "First round! From the mountains, the winged monster - Giran! Fighters, begin!";
            case 10 -> "Next: Nam, who fights for his village's water. A warrior of honour!";
            case 11 -> "The semi-final! A little old man with a big punch - Jackie Chun!";
            case 12 -> "Jackie Chun is not finished - he is going all out!";
            case 32 -> "The 22nd tournament opens! The desert bandit turned fighter - Yamcha!";
            case 33 -> "Chiaotzu of the Crane School! Small - and not to be underestimated.";
            case 34 -> "Krillin of the Turtle School! Friends today, rivals in the ring!";
            case 35 -> "Tien Shinhan, the three-eyed star of the Crane School!";
            case 36 -> "A bout between friends - Goku!";
            case 47 -> "The 23rd tournament! A face we know - Mercenary Tao, half machine now!";
            case 48 -> "Chi-Chi, the Ox-King's daughter, here to keep a promise!";
            case 49 -> "Tien returns - stronger and calmer than three years ago!";
            case 50 -> "The final! A mysterious fighter who calls himself Majunior!";
            case 51 -> "He... he is growing! Majunior has made himself a giant!";
            default -> null;
        };
    }

    /** Who watches this tournament's bouts from the stands. */
    static List<String> spectators(int tournament) {
        // At most three names per tournament, matching the three slots dismiss clears.
        return tournament == 25
                ? List.of("dragonminez:saga_chichi", "dmzsparking:saga_bulma_buu", "dragonminez:saga_mr_satan")
                : tournament == 23
                        ? List.of("dmzsparking:saga_bulma_classic", "dragonminez:saga_oolong",
                        "dragonminez:saga_yamcha_t23")
                : List.of("dmzsparking:saga_bulma_classic", "dragonminez:saga_oolong");
    }

    /**
     * START on a tournament quest: the fighter must stand in the ring, nobody
     * of the party may be in DragonMineZ' own tournament, and the ring must be
     * free. Returns why it could not start, "" when the window opened.
     */
    public static String press(ServerPlayer player, ServerPlayer controller,
                               String questKey, boolean again) {
        ServerLevel level = player.m_284548_();
        // Rings are only looked up in Level.f_46428_. In any other level the fighter is treated as
        // away from the ring.
        RingBooking.Ring ring = level.m_46472_() == Level.f_46428_
                ? RingBooking.ringAt(level, player.m_20183_()) : null;
        if (ring == null) {
            // away from the ring: tell the way, or that there is no arena at all
            BlockPos budokai = level.m_46472_() == Level.f_46428_
                    ? ClassicPlaces.located(level, DMZStructures.BUDOKAI_TENKAICHI,
                    player.m_20183_()) : null;
            // No located Budokai gives the long no-arena message. The quest itself is left
            // untouched.
            return budokai == null
                    ? NO_BUDOKAI
                    : "The tournament is fought in the Budokai ring - "
                            + ClassicPlaces.way(Stages.roundedDistance(
                            ClassicPlaces.horizontal(player.m_20182_(), budokai)),
                            StoryController.compass(player.m_20182_(), budokai),
                            "the Budokai, out at sea") + ".";
        }
        // Being near a ring is not enough; the fighter must stand inside its square.
        if (!ring.holds(player)) {
            return "Step into the ring - the bordered square in the middle of the "
                    + "stadium - and press again.";
        }
        // a party member entered in DragonMineZ' tournament: the bout waits
        for (ServerPlayer p : RingBooking.side(player)) {
            // One party member entered in DragonMineZ' own tournament blocks the whole side.
            if (RingBooking.inDmzRun(p)) {
                return p.m_36316_().getName() + " is entered in DragonMineZ' "
                        + "World Tournament - the story's bout waits until it is "
                        + "over.";
            }
        }
        // the ring booking decides the order: whoever asked first fights first
        UUID lead = controller.m_20148_();
        // request returns 0 when the ring is granted to this lead, else the place in line, 1 being
        // next.
        int place = RingBooking.request(player.f_8924_, ring, lead);
        if (place > 0) {
            return RingBooking.dmzHere(player.f_8924_, ring)
                    ? "The World Martial Arts Tournament is running in this ring - "
                            + "it comes first. You are number " + place
                            + " for the ring afterwards."
                    : "The ring is taken - you are number " + place
                            + " in line. The announcer calls you when it is free.";
        }
        // An empty string tells the caller the window opened. Every other return value is a reason
        // shown to the fighter.
        window(player, controller, questKey, again, ring);
        // the window is the answer
        return "";
    }

    /**
     * The announcer's window before the bout: the opponent, its power level and
     * the ring rules, read from the quest. On "Fight!" the bout begins.
     */
    private static void window(ServerPlayer player, ServerPlayer controller, String questKey,
                               boolean again, RingBooking.Ring ring) {
        ServerLevel level = player.m_284548_();
        KillObjective kill = killOf(questKey);
        Component enemy = enemyName(kill);
        String strength = strength(kill);
        Entity announcer = announcer(level, ring);
        long power = questPower(kill);
        OfferNet.announce(player, announcer, enemy.getString(), power);
        DMZSparking.LOGGER.info("[Story] ring window {} for {}: {} - {} (DragonMineZ' "
                        + "quest values, before the difficulty), power level {}.",
                questKey, player.m_36316_().getName(), enemy.getString(), strength,
                power > 0 ? power : "?");
        List<Component> pages = List.of(
                // one page per line: the dialog widget breaks lines but not paragraphs
                Component.m_264642_("message.dmzsparking.ring.window.who",
                        "%s World Martial Arts Tournament - next bout: you against %s!",
                        ordinal(tournament(questKey)), enemy),
                Component.m_264642_("message.dmzsparking.ring.window.power",
                        "In the other corner: %s - power level %s!",
                        enemy, power > 0 ? String.format(Locale.ROOT, "%,d", power) : "?"),
                Component.m_264568_("message.dmzsparking.ring.window.rule",
                        "Ring out: past the bordered square or below its floor - on foot "
                                + "or in the air. Flying is no way to stay in. Knocked down: "
                                + "out, nobody dies. Stepping out is giving up. A lost bout "
                                + "leaves the quest open - SUMMON AGAIN in NOW for a rematch."),
                Component.m_264568_("message.dmzsparking.ring.window.dmz",
                        "If DragonMineZ' own World Tournament begins in this ring, your "
                                + "bout is stopped and counts for nothing. If DragonMineZ "
                                + "refuses the start, you hear why and the ring is free again."));
        List<Component> choices = List.of(
                Component.m_264568_("message.dmzsparking.ring.window.fight", "Fight!"),
                Component.m_264568_("message.dmzsparking.ring.window.later", "Not yet"));
        // The lead is taken when the window opens. The answer is checked and released against this
        // value, even if control passes to someone else meanwhile.
        UUID lead = controller.m_20148_();
        Present.dialog(player, announcer,
                Component.m_237113_(ANNOUNCER_NAME),
                pages, choices,
                (who, choice) -> {
                    // Only choice 0, "Fight!", goes on. Any other answer frees the booking so the
                    // next in line can have the ring.
                    if (choice != 0) {
                        RingBooking.release(ring, lead);
                        Present.line(who, null,
                                Component.m_264568_("message.dmzsparking.ring.later",
                                        "You step back. The ring is free for others; "
                                                + "press START when you are ready."));
                        return;
                    }
                    // much can change while the window is open: check again, then start
                    String why = recheck(who, lead, questKey, again, ring);
                    String result = why != null ? why
                            : begin(who, lead, questKey, again, ring);
                    // Any non-empty result is a failure, so the booking is released. An empty
                    // string means the enemy stands in the ring and the booking stays.
                    if (!result.isEmpty()) {
                        RingBooking.release(ring, lead);
                        Present.line(who, null, Component.m_237113_(result));
                    }
                });
    }

    /** Checks again what press checked before the window. Returns why the bout
     *  can no longer start, null to go ahead. */
    private static String recheck(ServerPlayer player, UUID lead, String questKey, boolean again,
                                  RingBooking.Ring ring) {
        ServerPlayer controller = Stages.controllerOf(player);
        PlayerQuestData pqd = questData(controller);
        // The bout is dropped when the controller changed, the quest was completed, or its
        // accepted state no longer matches the request. A fresh start needs it not accepted;
        // SUMMON AGAIN needs it accepted.
        if (controller == null || !controller.m_20148_().equals(lead) || pqd == null
                || pqd.isQuestCompleted(questKey) || pqd.isQuestAccepted(questKey) != again) {
            return "The story moved on meanwhile - nothing was started.";
        }
        if (!ring.holds(player)) {
            return "You left the ring - nothing was started. Step back in and "
                    + "press START again.";
        }
        // A DragonMineZ run in the ring or a lost booking both mean the ring is no longer this
        // lead's.
        if (RingBooking.dmzHere(player.f_8924_, ring)
                || !RingBooking.holds(player.f_8924_, ring, lead)) {
            return "The ring is no longer yours - DragonMineZ' tournament or the "
                    + "next in line came first. Press START to queue again.";
        }
        return null;
    }

    /**
     * Starts (or summons again) the quest with the ring booked for it.
     * Returns why it failed, "" when its enemy stands in the ring.
     */
    static String begin(ServerPlayer player, UUID lead, String questKey, boolean again,
                        RingBooking.Ring ring) {
        // the ring may have been booked between the window and the answer
        if (RingBooking.request(player.f_8924_, ring, lead) != 0) {
            return "The ring is taken - press START to queue.";
        }
        // starting and started bracket the quest start. started sits in finally, so it runs even
        // when the start is refused or throws.
        RingBooking.starting(player, ring, lead);
        Component refused;
        // The scope is closed right after the start call. The biome rule is only lifted while the
        // fighter stands in the ring.
        try (DynamicStartScope scope =
                     DynamicStartScope.open(questKey, liftsBiome(questKey, ring.holds(player)))) {
            refused = again
                    ? QuestService.resummonQuest(player, questKey)
                    : QuestService.startQuest(player, questKey);
        } finally {
            RingBooking.started(player);
        }
        // the start only counts when its enemy was seated in the ring
        boolean seated = RingBooking.fightOf(lead) != null;
        DMZSparking.LOGGER.info("[Story] {} begins {} in the Budokai ring ({}) - {}.",
                player.m_36316_().getName(), questKey,
                again ? "summon again" : "start",
                refused != null ? "DragonMineZ said: " + refused.getString()
                        : seated ? "its enemy stands in the ring"
                                : "its enemy did not come into the ring");
        // A refusal is reported before a missing enemy, because a refused start leaves nothing to
        // seat.
        if (refused != null) return refused.getString();
        if (!seated) {
            return "DragonMineZ started the quest, but its enemy did not come into "
                    + "the ring - press SUMMON AGAIN.";
        }
        return "";
    }

    /**
     * A bout's enemy joined the world: seat it in the ring, fill the stands,
     * clear the waiting figure and let the announcer call the bout. An enemy
     * that cannot be seated is handed over.
     */
    public static void onJoin(ServerLevel level, Entity entity, ServerPlayer owner, String questKey) {
        // Quests that are no ring bout, and entities that are not living, pass through untouched.
        if (!ringQuest(questKey) || !(entity instanceof LivingEntity enemy)) return;
        RingBooking.Fight fight = RingBooking.seat(level, enemy, owner, questKey);
        // An enemy that cannot be seated is handed over instead of being left standing outside the
        // ring.
        if (fight == null) {
            RingBooking.handOver(enemy, owner, questKey);
            return;
        }
        spectate(level, fight);
        // the figure that waited at the ring makes way for the real enemy
        Entity waited = ClassicScenes.figure(level, foeKey(owner));
        if (waited != null) ClassicScenes.removeFigure(level, foeKey(owner), false);
        // a bout that goes on: the enemy of the bout before changes into this one
        if (goesOnInto(questKey)) {
            String stood = ClassicScenes.twin(level, owner.m_20148_(), enemy.m_6095_(), enemy.m_20182_());
            if (stood != null) ClassicScenes.removeFigure(level, stood, false);
            SceneFx.change(level, enemy);
        }
        // a bout whose enemy waited at the ring was announced already
        if (goesOnInto(questKey) || waited == null) {
            say(level, fight.ring, owner, "announce." + bout(questKey), announce(questKey));
        }
    }

    /** The key of the figure waiting at the ring for the player's next bout. */
    static String foeKey(ServerPlayer owner) {
        return String.valueOf(owner.m_20148_()) + ":budokai.foe";
    }

    /** Is the point inside a Budokai ring of the overworld? */
    public static boolean inRing(ServerLevel level, Vec3 at) {
        RingBooking.Ring ring = level.m_46472_() == Level.f_46428_
                ? RingBooking.ringAt(level, BlockPos.m_274446_(at)) : null;
        // Being near a ring is not enough; the point must also not count as out of it.
        return ring != null && !RingBooking.out(BlockPos.m_274446_(at), ring);
    }

    /**
     * Walks a scene figure standing in the ring out to its side. Returns
     * whether it was sent out.
     */
    public static boolean stepOut(ServerLevel level, String key, Vec3 at, ServerPlayer owner) {
        // A figure outside any ring, or one not standing, is left alone.
        RingBooking.Ring ring = inRing(level, at) ? RingBooking.ringAt(level, BlockPos.m_274446_(at)) : null;
        if (ring == null || ClassicScenes.figure(level, key) == null) return false;
        BlockPos c = ring.centre();
        // three blocks past the rim, spread along the side by the key
        Vec3 side = new Vec3(c.m_123341_() + 0.5 - ring.half() - 3.0,
                c.m_123342_(),
                c.m_123343_() + 0.5 + (Math.floorMod(key.hashCode(), 5) - 2) * 2.0);
        ClassicScenes.walk(level, key, side, false, null);
        ClassicScenes.keep(level, key, owner.m_20148_());
        return true;
    }

    /** Player and quest pairs whose waiting bout was announced already. */
    private static final Set<String> ANNOUNCED = ConcurrentHashMap.newKeySet();

    /** The figures of the gate scenes and the 23rd's watchers. */
    static final String KID_KRILLIN = "dragonminez:saga_kid_krillin";
    static final String TIEN = "dragonminez:saga_young_tien";
    static final String CHIAOTZU = "dragonminez:saga_chaoz";
    static final String GOKU_T23 = "dragonminez:saga_goku_t23";
    /** Majunior, watching the 23rd. */
    static final String MAJUNIOR = "dragonminez:saga_majunia";
    /** Master Shen, watching the 23rd. */
    static final String SHEN = "dmzsparking:saga_cl_master_shen";

    /** The waiting figure leaves the ring under its own key. */
    private static void walksOff(ServerLevel level, String key, Entity standing,
                                 ServerPlayer player) {
        // The entity id makes the new key unique, so foeKey is free for the next figure at once.
        String gone = key + ".gone." + standing.m_19879_();
        ClassicScenes.takeOver(level, key, gone, false);
        ClassicScenes.exit(level, gone, Regie.Exit.RETREATS_HURT, player.m_20182_());
    }

    /**
     * A bout that begins in the ring: its enemy waits at the ring's rim until
     * the fighter starts it, and the announcer calls it once. The figure walks
     * off when the bout starts, the ring is taken or the quest is done.
     */
    private static void waitAtRing(ServerLevel level, ServerPlayer player,
                                   PlayerQuestData pqd, String questKey, RingBooking.Ring ring) {
        String key = foeKey(player);
        KillObjective kill = killOf(questKey);
        EntityType<?> type = kill == null ? null : kill.resolveEntityType();
        ResourceLocation id = type == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(type);
        // A figure only waits for a bout that begins in the ring, before the quest is accepted or
        // done. It also needs no running fight, a ring free for this player and no budokai show in
        // progress.
        boolean waits = ClassicRegie.begin(questKey) == ClassicRegie.Begin.RING
                && id != null && !pqd.isQuestAccepted(questKey) && !pqd.isQuestCompleted(questKey)
                && RingBooking.fightOf(player.m_20148_()) == null
                && RingBooking.freeFor(player.f_8924_, ring, player.m_20148_())
                && !ClassicScenes.showing(String.valueOf(player.m_20148_()) + ":budokai");
        Entity standing = ClassicScenes.figure(level, key);
        if (!waits) {
            // When no longer waiting, the figure only walks off once the fight began, the ring is
            // taken or the quest is done. Otherwise it stays where it is.
            if (standing != null && (RingBooking.fightOf(player.m_20148_()) != null || !RingBooking.freeFor(
                    player.f_8924_, ring, player.m_20148_()) || pqd.isQuestCompleted(questKey))) {
                walksOff(level, key, standing, player);
            }
            return;
        }
        BlockPos c = ring.centre();
        // The seat is on the ring's east side, radius blocks from the centre.
        Vec3 seat = new Vec3(c.m_123341_() + 0.5 + ring.radius(),
                c.m_123342_(), c.m_123343_() + 0.5);
        Vec3 centre = Vec3.m_82539_(c);
        // a figure of another enemy type leaves first
        if (standing != null && !id.equals(ForgeRegistries.ENTITY_TYPES.getKey(standing.m_6095_()))) {
            walksOff(level, key, standing, player);
            standing = null;
        }
        if (standing == null) {
            // spawned outside the ring and walked to its seat
            Vec3 outside = seat.m_82520_(ring.half() + 8 - ring.radius(), 0, 0);
            // A failed spawn returns before the announcement, so a later tick tries again and the
            // bout is still called once.
            if (ClassicScenes.spawnFigure(level, id.toString(), outside, centre, -1, key, false) == null) return;
            ClassicScenes.walk(level, key, seat, false, () -> {
                Entity there = ClassicScenes.figure(level, key);
                if (there != null) ClassicScenes.face(there, centre);
            });
            BlockPos at = BlockPos.m_274446_(seat);
            DMZSparking.LOGGER.info("[Story] Tor-3 {} waits at the ring for {}: seat {} - below {}, at feet {}, above head {}; rule 'in the ring' = {}.",
                    id, questKey, at.m_123344_(), level.m_8055_(at.m_7495_()).m_60734_(),
                    level.m_8055_(at).m_60734_(), level.m_8055_(at.m_6630_(2)).m_60734_(),
                    !RingBooking.out(at, ring));
        }
        // one announcement per player and quest
        if (ANNOUNCED.add(String.valueOf(player.m_20148_()) + "#" + questKey)) {
            Entity announcer = announcer(level, ring);
            ClassicScenes.lines(String.valueOf(player.m_20148_()) + ":budokai", level,
                    announcer == null ? centre : announcer.m_20182_(),
                    player, level.m_46467_() + 40, 60,
                    ClassicScenes.line("ring.announce." + bout(questKey), ANNOUNCER_NAME, announce(questKey)),
                    ClassicScenes.line("ring.click", null,
                            "Step into the ring and right-click your opponent when you are ready."));
        }
    }

    /** A bout's enemy is down: the announcer calls the ending and the winner. */
    public static void onDown(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        if (!ringQuest(questKey) || owner == null) return;
        RingBooking.Fight fight = RingBooking.fightOfEnemy(enemy.m_20148_());
        // Without a recorded fight, the ring is found from where the enemy fell. With no ring
        // there, nothing is said.
        RingBooking.Ring ring = fight != null ? fight.ring : RingBooking.ringAt(level, enemy.m_20183_());
        if (ring == null) return;
        // A ring out counts as a WON fight for the fighter. Any other downing is told as a
        // surrender or a knockdown by the bout's ending.
        boolean ringOut = fight != null
                && fight.ended == RingBooking.Outcome.WON;
        String n = bout(questKey);
        String winner = winner(level, fight, owner);
        if (ringOut) {
            say(level, ring, owner, "ringout." + n, "Ring out! " + enemy.m_7755_().getString()
                    + " has left the ring - the bout goes to " + winner + "!");
        } else if (endFor(questKey) == ClassicEnds.End.CONCEDES) {
            say(level, ring, owner, "concedes." + n, enemy.m_7755_().getString()
                    + " raises a hand - a fair surrender! The winner: " + winner + "!");
        } else {
            say(level, ring, owner, "down." + n, enemy.m_7755_().getString()
                    + " is down... and stays down! The winner: " + winner + "!");
        }
    }

    /**
     * A bout is over: a lost or interrupted bout is told to every fighter of the
     * side; a won one ends without a word here.
     */
    static void over(ServerLevel level, RingBooking.Fight fight, RingBooking.Outcome outcome, String why) {
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(fight.owner);
        // A WON outcome maps to null and ends here silently. "knockout" and "dmz" choose the
        // lines; any other reason gets the ring-out or left-the-grounds wording.
        Component line = outcome == RingBooking.Outcome.LOST
                ? Component.m_264568_("message.dmzsparking.ring.lost." + why,
                        "knockout".equals(why)
                                ? "Down - this bout is lost, nobody is hurt for good. "
                                        + "The quest stays open: SUMMON AGAIN in NOW for a rematch."
                                : "Ring out - this bout is lost. The quest stays open: "
                                + "SUMMON AGAIN in NOW for a rematch.")
                : outcome == RingBooking.Outcome.INTERRUPTED
                        ? "dmz".equals(why)
                                ? Component.m_264568_("message.dmzsparking.ring.stopped.dmz",
                                        "DragonMineZ' World Martial Arts Tournament begins in this "
                                                + "ring - your bout is stopped and counts for nothing. "
                                                + "Start it again from NOW once the ring is free.")
                                : Component.m_264568_("message.dmzsparking.ring.stopped.away",
                                        "The bout is stopped - you left the ring's grounds. It "
                                                + "counts for nothing; start it again from NOW in the ring.")
                        : null;
        if (line == null) return;
        for (UUID id : fight.fighters) {
            ServerPlayer p = level.m_7654_().m_6846_().m_11259_(id);
            if (p != null) Present.line(p, null, line);
        }
        // The announcer only comments on a loss, and only while the owner is online.
        if (outcome == RingBooking.Outcome.LOST && owner != null) {
            say(level, fight.ring, owner, "lost",
                    "knockout".equals(why) ? "Down! That one goes to the other side - better luck next time!"
                            : "Ring out! That one goes to the other side!");
        }
    }

    /** Tells the next in line that the ring is free. */
    static void yourTurn(ServerPlayer p, RingBooking.Ring ring) {
        if (p != null) Present.line(p, null,
                Component.m_264568_("message.dmzsparking.ring.turn",
                        "The Budokai ring is free - your turn! Step in and press START in NOW."));
    }

    /** The stands fill for a bout: the tournament's spectators in a row beside the ring, and the crowd. */
    private static void spectate(ServerLevel level, RingBooking.Fight fight) {
        BlockPos c = fight.ring.centre();
        Vec3 centre = Vec3.m_82539_(c);
        List<String> who = spectators(tournament(fight.questKey));
        for (int i = 0; i < who.size(); i++) {
            // Spectators stand 3 apart, centred on the ring, half + 3 north of it. Three stand at
            // -3, 0, +3; two at -1.5 and +1.5.
            Vec3 at = new Vec3(c.m_123341_() + 0.5 + (i - (who.size() - 1) / 2.0) * 3.0,
                    c.m_123342_(), c.m_123343_() + 0.5 - fight.ring.half() - 3.0);
            ClassicScenes.spawnFigure(level, who.get(i), at, centre, -1, spectatorKey(fight, i), false);
        }
        CrowdNet.show(level, c, fight.ring.half());
    }

    /**
     * Empties the stands after the bout: Classic spectators leave through the
     * scene's ending while the server runs, others are removed.
     */
    static void dismiss(ServerLevel level, RingBooking.Fight fight) {
        CrowdNet.hide(level, fight.ring.centre());
        // Classic quests have a positive section number; Buu quests are removed outright.
        boolean classic = ClassicSections.number(fight.questKey) > 0 && level.m_7654_().m_130010_();
        // Always three slots, matching the most spectators any tournament has.
        for (int i = 0; i < 3; i++) {
            if (classic) ClassicScenes.regieEnd(level, fight.questKey, "spectators", spectatorKey(fight, i), Vec3.m_82539_(fight.ring.centre()));
            else ClassicScenes.removeFigure(level, spectatorKey(fight, i), false);
        }
    }

    private static String spectatorKey(RingBooking.Fight fight, int i) {
        // Keyed by the fight's lead, so one side's spectators never clash with another's.
        return fight.lead + ":ring_" + i;
    }

    /** The tick hook for the 25th tournament's bouts. */
    public static StoryStatus.Status tick(ServerPlayer player, String questKey, StoryStatus.Status status) {
        PlayerQuestData pqd = questData(player);
        // Only the 25th's bouts are handled here; any other quest keeps its status.
        return pqd != null && buuBout(questKey) != 0 ? tick(player, pqd, questKey, status) : status;
    }

    /**
     * The tick of a tournament quest: at the ring the arrival, the waiting
     * enemy and the queue; away from it the way to the Budokai. Returns the
     * status to show.
     */
    static StoryStatus.Status tick(ServerPlayer player, PlayerQuestData pqd, String questKey,
                                   StoryStatus.Status status) {
        ServerLevel level = player.m_284548_();
        // Only tournament quests in Level.f_46428_ are guided.
        if (level.m_46472_() != Level.f_46428_ || tournament(questKey) == 0) return status;
        RingBooking.Ring ring = RingBooking.ringAt(level, player.m_20183_());
        if (ring != null) {
            arrive(level, player, pqd, questKey, ring);
            waitAtRing(level, player, pqd, questKey, ring);
            int place = RingBooking.place(ring, player.m_20148_());
            // A queued fighter is blocked with their place in line.
            if (ringQuest(questKey) && place > 0) {
                return new StoryStatus.Status(StoryStatus.Reason.MANUAL_BLOCKED,
                        "the Budokai ring is taken - you are number " + place + " in line");
            }
            // the ring is free but the fighter is not in it yet
            if (ringQuest(questKey) && guided(status) && !ring.holds(player)
                    && RingBooking.fightOf(player.m_20148_()) == null) {
                ClassicScenes.aim(player, Vec3.m_82539_(ring.centre()),
                        "the Budokai ring", ANNOUNCER_NAME);
                return new StoryStatus.Status(StoryStatus.Reason.MANUAL_BLOCKED,
                    "step into the ring - the bordered square - to begin the bout");
            }
            return status;
        }
        // away from the ring the waiting figure goes
        if (ClassicScenes.figure(level, foeKey(player)) != null) {
            ClassicScenes.removeFigure(level, foeKey(player), true);
        }
        // point at the Budokai; 31 only once it is accepted
        if (guided(status) && (!Q31.equals(questKey) || pqd.isQuestAccepted(questKey))
                && (!ringQuest(questKey) || RingBooking.fightOf(player.m_20148_()) == null)) {
            BlockPos budokai = ClassicPlaces.located(level, DMZStructures.BUDOKAI_TENKAICHI,
                    player.m_20183_());
            if (budokai == null) {
                return new StoryStatus.Status(StoryStatus.Reason.MANUAL_BLOCKED, NO_BUDOKAI_SHORT);
            }
            String what = Q31.equals(questKey)
                    ? "the Budokai, out at sea - sign up for the 22nd tournament with the announcer"
                    : "the Budokai, out at sea - the " + ordinal(tournament(questKey))
                            + " tournament is fought in its ring";
            if (Q31.equals(questKey)) {
                ClassicScenes.aim(player, Vec3.m_82539_(budokai), "World Martial Arts Tournament",
                        ANNOUNCER_NAME);
                return new StoryStatus.Status(StoryStatus.Reason.TRAVEL, ClassicPlaces.way(
                        Stages.roundedDistance(ClassicPlaces.horizontal(player.m_20182_(), budokai)),
                        StoryController.compass(player.m_20182_(), budokai), what));
            }
            return ClassicPlaces.far(player, budokai, what, "World Martial Arts Tournament",
                    ANNOUNCER_NAME);
        }
        return status;
    }

    /** The statuses under which the tournament guides the fighter. */
    private static boolean guided(StoryStatus.Status status) {
        // A null status never guides.
        if (status == null) return false;
        return switch (status.reason()) {
            case ACTIVE, MANUAL_START, MANUAL_BLOCKED, MANUAL_RESUMMON, REQUIREMENTS -> true;
            default -> false;
        };
    }

    /**
     * Arrival at the Budokai, in the ring or near the announcer: signing up for
     * the 22nd (31), and once per tournament the welcome lines, followed by the
     * gate scene for all but the 25th. At the 23rd the watchers appear first.
     */
    private static void arrive(ServerLevel level, ServerPlayer player, PlayerQuestData pqd,
                               String questKey, RingBooking.Ring ring) {
        int t = tournament(questKey);
        Entity announcer = announcer(level, ring);
        // "There" means inside the square or within 16 of the announcer.
        boolean there = ring.holds(player)
                || announcer != null && announcer.m_20270_(player) <= AT_ANNOUNCER;
        // At the 23rd the watchers are placed on arrival near the ring, before the fighter reaches
        // the ring or the announcer.
        if (t == 23 && ClassicScenes.phase(player, SCENE) < t) {
            watchers(level, player, ring);
        }
        if (!there) return;
        // Runs on every tick while there; signUp only writes goals still below their target.
        if (Q31.equals(questKey) && pqd.isQuestAccepted(Q31)) {
            signUp(player);
        }
        // The phase holds the last tournament number welcomed. Because tournaments run 21, 22, 23,
        // 25, a phase of 23 also keeps the 21st and 22nd welcomes from replaying.
        if (ClassicScenes.phase(player, SCENE) >= t) return;
        // The phase is set before the lines are queued, so the next tick does not start the
        // welcome again.
        ClassicScenes.setPhase(player, SCENE, t);
        ClassicPlaces.logPlaceRule(level, player,
                "Budokai arrival, " + t + "th tournament (ring centre "
                        + ring.centre().m_123344_() + ")",
                ring.centre(), "in the ring or at the announcer (<= "
                        + (int) AT_ANNOUNCER + ")", true,
                player.m_20182_().m_82554_(Vec3.m_82539_(ring.centre())));
        Vec3 at = announcer == null ? Vec3.m_82539_(ring.centre()) : announcer.m_20182_();
        String show = String.valueOf(player.m_20148_()) + ":" + SCENE;
        long lines = switch (t) {
            case 21 -> ClassicScenes.lines(show, level, at, player, level.m_46467_() + 10, 60,
                    ClassicScenes.line("ring.arrive21.1", null,
                            "The Budokai: a stadium on the sea, flags snapping, a crowd from every corner of the world."),
                    ClassicScenes.line("ring.arrive21.2", ANNOUNCER_NAME,
                            "Welcome to the 21st World Martial Arts Tournament! The ring is in the middle - step in when you are called."),
                    ClassicScenes.line("ring.arrive21.3", ANNOUNCER_NAME,
                            "Out of the ring, down, or giving up - that ends a bout. Nobody dies in my ring."));
            case 22 -> ClassicScenes.lines(show, level, at, player, level.m_46467_() + 10, 60,
                    ClassicScenes.line("ring.arrive22.1", null,
                            "Three years later the Budokai is louder than ever - Crane's students are in the draw."),
                    ClassicScenes.line("ring.arrive22.2", ANNOUNCER_NAME,
                            "Welcome back! Your name is on my list for the 22nd tournament. The ring rules have not changed."));
            case 25 -> ClassicScenes.lines(show, level, at, player, level.m_46467_() + 10, 60,
                    ClassicScenes.line("ring.arrive25.1", null,
                            "The 25th tournament: Mr. Satan's face on every banner, and half the old crowd in the stands."),
                    ClassicScenes.line("ring.arrive25.2", ANNOUNCER_NAME,
                            "Welcome! Your name is on my list. Same rules as always - out, down or giving up ends a bout."));
            default -> ClassicScenes.lines(show, level, at, player, level.m_46467_() + 10, 60,
                    ClassicScenes.line("ring.arrive23.1", null,
                            "The 23rd tournament. Somewhere in the crowd a fighter in a white turban watches the ring."),
                    ClassicScenes.line("ring.arrive23.2", ANNOUNCER_NAME,
                            "Welcome to the 23rd World Martial Arts Tournament! Into the ring when you are ready."));
        };
        // the gate scene follows the welcome - the 25th has none
        if (t != 25) ClassicScenes.beat(show, lines, () -> gate(level, player, ring, t));
    }

    /** Who meets the player at a Classic tournament's gate; nobody at the 25th. */
    static List<String> gateCast(int tournament) {
        return switch (tournament) {
            case 21 -> List.of("dragonminez:saga_kid_goku", KID_KRILLIN);
            case 22 -> List.of(TIEN, CHIAOTZU);
            case 23 -> List.of(GOKU_T23);
            default -> List.of();
        };
    }

    /**
     * The gate scene: the tournament's friends or rivals walk up to the player
     * and talk, then go to the stands and leave through their scene endings.
     * A player already in the ring gets the talk without the walk-up.
     */
    private static void gate(ServerLevel level, ServerPlayer player, RingBooking.Ring ring, int t) {
        Vec3 centre = Vec3.m_82539_(ring.centre());
        Vec3 from = ClassicScenes.away(player.m_20182_(), centre, 12.0);
        // A fighter already in the ring gets the talk at once, with nobody walking up.
        List<String> cast = ring.holds(player) ? List.of() : gateCast(t);
        String o = player.m_20148_().toString();
        String show = o + ":" + SCENE;
        for (int i = 0; i < cast.size(); i++) {
            // Figures are spread 1.6 apart around the spawn point. For two: -0.8 and +0.8.
            ClassicScenes.spawnFigure(level, cast.get(i),
                    from.m_82520_(i * 1.6 - (cast.size() - 1) * 0.8, 0, 0), player.m_20182_(),
                    "dragonminez:saga_kid_goku".equals(cast.get(i)) ? 0 : -1, gateKey(o, i), false);
        }
        Vec3 stands = new Vec3(centre.f_82479_, centre.f_82480_, centre.f_82481_ + ring.half() + 3.0);
        Runnable talk = () -> {
            long lines = switch (t) {
                case 21 -> ClassicScenes.lines(show, level, player.m_20182_(), player,
                        level.m_46467_() + 5, 60,
                        ClassicScenes.line("ring.gate21.1", "Goku",
                                "There you are! Krillin and I signed up already - the old man's not here, though."),
                        ClassicScenes.line("ring.gate21.2", "Krillin",
                                "Master Roshi skipping a chance to stare at the crowd? Weird. "
                                        + "Some old guy called Jackie Chun is in the draw instead."),
                        ClassicScenes.line("ring.gate21.3", "Goku",
                                "Let's all three make it to the final!"));
                case 22 -> ClassicScenes.lines(show, level, player.m_20182_(), player,
                        level.m_46467_() + 5, 60,
                        ClassicScenes.line("ring.gate22.1", "Tien",
                                "Another of the old hermit's students. "
                                        + "The Crane School will show the world what his teaching is worth."),
                        ClassicScenes.line("ring.gate22.2", "Chiaotzu",
                                "Tien is going to win. Master Crane said so."),
                        ClassicScenes.line("ring.gate22.3", "Tien",
                                "Stay out of my way in the ring - or don't. It ends the same."));
                default -> {
                    watchers(level, player, ring);
                    // Shen leaves through his scene ending
                    ClassicScenes.regieEnd(level, Q47, "shen", o + ":" + SCENE + ".shen",
                            centre);
                    yield ClassicScenes.lines(show, level, player.m_20182_(), player,
                            level.m_46467_() + 5, 60,
                            ClassicScenes.line("ring.gate23.1", "Goku",
                                    "Hey! Three years - you got strong, I can feel it!"),
                            ClassicScenes.line("ring.gate23.2", null,
                                    "Across the courtyard a tall fighter in a white turban and cape stands still and watches you both."),
                            ClassicScenes.line("ring.gate23.3", "Goku",
                                    "That guy... he feels just like King Piccolo. Keep your eyes open in the ring."));
                }
            };
            long end = lines;
            ClassicScenes.beat(show, end, () -> {
                // after the talk: slots 0 and 1 walk off and end, slot 2 ends where it stands
                String quest = t == 21 ? Q9 : t == 22 ? Q31 : Q47;
                // Always three slots, whatever the cast size. Slot 2's key is the one watchers
                // uses for Majunior at the 23rd.
                for (int slot = 0; slot < 3; slot++) {
                    String key = gateKey(o, slot);
                    String figure = gateFigure(t, slot);
                    if (slot == 2) {
                        ClassicScenes.regieEnd(level, quest, figure, key, centre);
                    } else {
                        Vec3 to = t == 22
                                ? ClassicScenes.away(player.m_20182_(), centre, 8.0)
                                        .m_82520_(slot * 1.6, 0, 0)
                                : stands.m_82520_(slot * 1.6, 0, 0);
                        ClassicScenes.walk(level, key, to, false, () ->
                                ClassicScenes.regieEnd(level, quest, figure, key, centre));
                    }
                }
            });
        };
        // the cast walks up beside the player first; the first to arrive starts the talk
        if (!cast.isEmpty() && ClassicScenes.figure(level, gateKey(o, 0)) != null) {
            Vec3 me = player.m_20182_();
            // The horizontal direction from the player to the spawn point, turned a quarter turn,
            // gives the line the figures stand along.
            Vec3 side = new Vec3(-(from.f_82481_ - me.f_82481_), 0, from.f_82479_ - me.f_82479_).m_82541_();
            for (int i = cast.size() - 1; i >= 0; i--) {
                Vec3 spot = ClassicScenes.away(me, from, -2.5)
                        .m_82549_(side.m_82490_(i * 1.6 - (cast.size() - 1) * 0.8));
                // Only slot 0's arrival starts the talk, so it starts exactly once.
                ClassicScenes.walk(level, gateKey(o, i), spot, false,
                        i == 0 ? talk : null);
            }
        } else talk.run();
    }

    private static String gateKey(String owner, int i) {
        return owner + ":" + SCENE + ".gate" + i;
    }

    /** The scene figure name per gate slot - slot 2 is Majunior at the 23rd. */
    static String gateFigure(int tournament, int i) {
        return switch (tournament) {
            case 21 -> i == 0 ? "goku" : "krillin";
            case 22 -> i == 0 ? "tien" : "chiaotzu";
            default -> i == 2 ? "majunior" : "goku";
        };
    }

    /** The 23rd's watchers: Majunior and Master Shen behind the ring, kept for the player. */
    private static void watchers(ServerLevel level, ServerPlayer player, RingBooking.Ring ring) {
        Vec3 centre = Vec3.m_82539_(ring.centre());
        // The watchers stand north of the ring, half + 6 from the centre, with Shen 4 blocks east
        // of Majunior.
        Vec3 watcher = new Vec3(centre.f_82479_, centre.f_82480_, centre.f_82481_ - ring.half() - 6.0);
        String o = player.m_20148_().toString();
        for (String[] watch : new String[][]{
                { MAJUNIOR, gateKey(o, 2), "0" },
                { SHEN, o + ":" + SCENE + ".shen", "4" }}) {
            // Figures are only kept for the player when the spawn succeeded.
            if (ClassicScenes.spawnFigure(level, watch[0], watcher.m_82520_(Double.parseDouble(watch[2]), 0, 0),
                    centre, -1, watch[1], false) != null) ClassicScenes.keep(level, watch[1], player.m_20148_());
        }
    }

    /**
     * Signing up for the 22nd with the announcer: the biome goals of 31 are
     * marked reached for every nearby side member who has the quest.
     */
    private static void signUp(ServerPlayer player) {
        Quest quest = QuestRegistry.getQuest(Q31);
        if (quest == null) return;
        for (ServerPlayer member : RingBooking.side(player)) {
            PlayerQuestData pqd = questData(member);
            // A member counts only with Q31 accepted, in the same level as the fighter and within
            // SIDE_REACH (64).
            if (pqd == null || !pqd.isQuestAccepted(Q31) || member.m_9236_() != player.m_9236_()
                    || member.m_20270_(player) > SIDE_REACH) continue;
            boolean wrote = false;
            for (int i = 0; i < quest.getObjectives().size(); i++) {
                QuestObjective objective = quest.getObjectives().get(i);
                int need = quest.getObjectiveRequired(pqd, Q31, i);
                // Only biome goals are filled, and only up to the required amount. Other goals are
                // left for the quest's own tick.
                if (objective instanceof BiomeObjective && pqd.getObjectiveProgress(Q31, i) < need) {
                    pqd.setObjectiveProgress(Q31, i, need);
                    wrote = true;
                }
            }
            if (wrote) {
                // The client is synced only when something was written.
                QuestService.syncQuestState(member);
                DMZSparking.LOGGER.info("[Story] Classic 31 for {}: signed up with the announcer at the Budokai - DragonMineZ' plains goal marked reached, its own tick completes the quest.",
                        member.m_36316_().getName());
            }
        }
    }

    /**
     * A tournament quest was completed: after 12 the champion scene; after 11
     * and 50 the bout goes on into the next quest when the same fighter still
     * holds the ring.
     */
    static void onCompleted(ServerLevel level, ServerPlayer member, String questKey, boolean leads) {
        // Only the leading member's completion plays the champion scene or starts the next bout.
        if (leads && Q12.equals(questKey)) {
            champion(level, member);
            return;
        }
        if (!leads || !goesOn(questKey)) return;
        RingBooking.Ring ring = RingBooking.ringAt(level, member.m_20183_());
        if (ring == null) return;
        String next = Q11.equals(questKey) ? Q12 : Q51;
        say(level, ring, member, "goes_on." + ClassicSections.number(questKey),
                Q11.equals(questKey)
                        ? "Wait - Jackie Chun is back on his feet... and that look says he held back until now!"
                        : "Majunior laughs - and starts to grow!");
        // The next bout waits 60 on the scene's clock before it checks again.
        ClassicScenes.beat(String.valueOf(member.m_20148_()) + ":" + SCENE, level.m_46467_() + 60, () -> {
            boolean online = !member.m_9232_() && member.m_9236_() == level;
            // It goes on only if the member is still online in this level, in the ring, holding
            // the booking and not paused in the story.
            boolean same = online && ring.holds(member)
                    && RingBooking.holds(member.f_8924_, ring, member.m_20148_())
                    && ParticipantPause.story(member) == null;
            if (!same) {
                DMZSparking.LOGGER.info("[Story] Classic {} -> {} for {}: not the same bout any more (online {}) - NOW's button starts it.",
                        questKey, next, member.m_36316_().getName(), online);
                return;
            }
            // The member starts the next bout as its own lead. A failure frees the ring and tells
            // the member why.
            String result = begin(member, member.m_20148_(), next, false, ring);
            if (!result.isEmpty()) {
                RingBooking.release(ring, member.m_20148_());
                Present.line(member, null, Component.m_237113_(result));
            }
        });
    }

    /** After the 21st: Goku walks up, talks, and flies off on the Nimbus. */
    private static void champion(ServerLevel level, ServerPlayer member) {
        RingBooking.Ring ring = RingBooking.ringAt(level, member.m_20183_());
        // Without a ring the scene is centred on the member.
        Vec3 centre = ring == null ? member.m_20182_() : Vec3.m_82539_(ring.centre());
        String o = member.m_20148_().toString();
        String key = o + ":" + SCENE + ".champion";
        String show = o + ":" + SCENE;
        ClassicScenes.spawnFigure(level, "dragonminez:saga_kid_goku",
                ClassicScenes.away(member.m_20182_(), centre, -10.0), member.m_20182_(), 0, key, false);
        ClassicScenes.walkUp(level, key, member, false, () -> {
            long end = ClassicScenes.lines(show, level, member.m_20182_(), member, level.m_46467_() + 5, 70,
                    ClassicScenes.line("ring.champion.1", "Goku",
                            "You beat Jackie Chun! ...Funny, he moved just like Master Roshi."),
                    ClassicScenes.line("ring.champion.2", "Goku",
                            "I'm off to find Grandpa's four-star ball. Bulma's radar says it's somewhere up north - see you!"),
                    ClassicScenes.line("ring.champion.3", null,
                            "Goku calls the Flying Nimbus and is gone over the sea. Up north, the Red Ribbon Army hunts the same Dragon Balls."));
            // the Nimbus leaves with the last line
            ClassicScenes.beat(show, end - 70, () -> ClassicScenes.nimbusOff(level, key, member.m_20182_()));
        });
    }

    /** The announcer says a line, from where he stands or from the ring's centre. */
    private static void say(ServerLevel level, RingBooking.Ring ring, ServerPlayer owner, String key, String text) {
        // A null line, as announce gives for a non-bout, says nothing.
        if (text == null) return;
        Entity announcer = announcer(level, ring);
        ClassicScenes.say(level, announcer == null ? Vec3.m_82539_(ring.centre()) : announcer.m_20182_(), owner,
                ClassicScenes.line("ring." + key, ANNOUNCER_NAME, text));
    }

    /** The announcer within 40 blocks of the ring, or null. */
    static Entity announcer(ServerLevel level, RingBooking.Ring ring) {
        // Searched within 40 blocks of the ring centre; callers fall back to the centre when null.
        return ClassicTaoKorin.near(level, Vec3.m_82539_(ring.centre()), ANNOUNCER, 40.0);
    }

    /** The quest's first kill objective, or null. */
    static KillObjective killOf(String questKey) {
        Quest quest = QuestRegistry.getQuest(questKey);
        if (quest == null) return null;
        // Only the first kill objective counts.
        for (QuestObjective objective : quest.getObjectives()) {
            if (objective instanceof KillObjective kill) return kill;
        }
        return null;
    }

    /** The enemy's quest values, and those of its transformed form if it transforms. */
    static String strength(KillObjective kill) {
        if (kill == null) return "?";
        String first = values(kill.getHealth(), kill.getMeleeDamage(), kill.getKiDamage());
        if (!kill.isCanTransform()) return first;
        // Without transform defaults in the config, each multiplier falls back to 1.5, the same as
        // in questPower.
        EntitiesConfig.TransformSettings ts = ConfigManager.getEntityTransformDefaults();
        String next = values(
                strongest(kill.getHealth(), kill.getTransformHealth(), kill.getTransformHealthMultiplier(),
                        ts == null ? 1.5 : ts.healthMultiplierOr(1.5)),
                strongest(kill.getMeleeDamage(), kill.getTransformMeleeDamage(), kill.getTransformMeleeMultiplier(),
                        ts == null ? 1.5 : ts.meleeMultiplierOr(1.5)),
                strongest(kill.getKiDamage(), kill.getTransformKiDamage(), kill.getTransformKiMultiplier(),
                        ts == null ? 1.5 : ts.kiMultiplierOr(1.5)));
        return first + " - when it transforms: " + next;
    }

    /** The enemy's power level from its quest values - its strongest form - or 0. */
    public static long questPower(KillObjective kill) {
        if (kill == null) return 0L;
        long first = formula(kill.getHealth(), kill.getMeleeDamage(), kill.getKiDamage());
        // The transformed form is only weighed when the first form has a power at all. The window
        // then shows the larger of the two.
        if (kill.isCanTransform() && first > 0L) {
            EntitiesConfig.TransformSettings ts = ConfigManager.getEntityTransformDefaults();
            return Math.max(first, formula(
                    strongest(kill.getHealth(), kill.getTransformHealth(), kill.getTransformHealthMultiplier(),
                            ts == null ? 1.5 : ts.healthMultiplierOr(1.5)),
                    strongest(kill.getMeleeDamage(), kill.getTransformMeleeDamage(), kill.getTransformMeleeMultiplier(),
                            ts == null ? 1.5 : ts.meleeMultiplierOr(1.5)),
                    strongest(kill.getKiDamage(), kill.getTransformKiDamage(), kill.getTransformKiMultiplier(),
                            ts == null ? 1.5 : ts.kiMultiplierOr(1.5))));
        }
        return first;
    }

    /** Health plus five times the blows and the ki - at least 5, capped at the int range; 0 without health. */
    public static long formula(double health, double blows, double ki) {
        // The negated test also turns away NaN health, not only zero or below. Worked example:
        // health 1000, blows 50, ki 80 gives 1000 + 250 + 400 = 1650. Negative blows or ki count
        // as 0. A tiny positive result such as 0.5 is raised to 5. A sum past the int range is
        // held at 2147483647, and an infinite one gives 0.
        if (!(health > 0.0)) return 0L;
        double v = health + 5.0 * Math.max(0.0, blows) + 5.0 * Math.max(0.0, ki);
        return Double.isFinite(v) ? Math.max(5L, Math.round(Math.min(v, 2.147483647E09))) : 0L;
    }

    private static String values(double health, double blows, double ki) {
        return "health " + shown(health) + ", blows " + shown(blows) + ", ki " + shown(ki);
    }

    /** A rounded value, or "?" for none. */
    static String shown(double value) {
        // NaN and values of 0 or below show as "?"; 132300.4 shows as "132300".
        return !Double.isNaN(value) && !(value <= 0.0) ? String.valueOf(Math.round(value)) : "?";
    }

    /** The transformed value - absolute, else multiplied - never below the first form. */
    static double strongest(double first, Double absolute, Double multiplier, double defaultMultiplier) {
        // An absolute transformed value wins over any multiplier. The multiplier falls back to the
        // default only when the quest gives none. The result is never below the first form: (100,
        // 50, none) gives 100, (100, none, 2.0) gives 200, and (100, none, none) with 1.5 gives
        // 150.
        double next = absolute != null ? absolute
                : first * (multiplier != null ? multiplier : defaultMultiplier);
        return Math.max(first, next);
    }

    /** The winner's name: the side member who struck the last blow, else the owner. */
    static String winner(ServerLevel level, RingBooking.Fight fight, ServerPlayer owner) {
        ServerPlayer striker = fight != null && fight.striker != null
                ? level.m_7654_().m_6846_().m_11259_(fight.striker) : null;
        // The last striker wins the credit only while online and on the owner's side; otherwise
        // the owner is named.
        return (striker != null && RingBooking.side(owner).contains(striker) ? striker : owner)
                .m_36316_().getName();
    }

    /** The enemy's name, or "?". */
    static Component enemyName(KillObjective kill) {
        EntityType<?> type = kill == null ? null : kill.resolveEntityType();
        // With no objective or unresolved type the name is "?".
        return type == null ? Component.m_237113_("?") : type.m_20676_();
    }

    private static PlayerQuestData questData(ServerPlayer player) {
        // A null player or missing stats give no quest data.
        StatsData data = player == null ? null
                : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data == null ? null : data.getPlayerQuestData();
    }

    /** Checks the tournament's rules; returns the complaints, empty when all hold. */
    static List<String> selfTest() {
        List<String> complaints = new ArrayList<>();
        complaints.addAll(biomeRule(ClassicTournament::liftsBiome));
        // the check must catch wrong rules too
        BiPredicate<String, Boolean> byBiome = (k, in) -> in && (ringQuest(k) || k.equals("classic_saga:13")
                || k.equals("classic_saga:18") || k.equals("classic_saga:20") || k.equals("saiyan_saga:1"));
        BiPredicate<String, Boolean> anywhere = (k, in) -> ringQuest(k);
        if (biomeRule(byBiome).isEmpty() || biomeRule(anywhere).isEmpty()) {
            complaints.add("tournament: the biome check does not catch a lift by the shared plains biome or one outside the ring");
        }
        for (int n = 1; n <= 60; n++) {
            String k = "classic_saga:" + n;
            boolean bout = ringQuest(k);
            if (bout != (endFor(k) != null)) {
                complaints.add("tournament: " + k
                        + (bout ? " is a tournament bout without a non-lethal ending" : " gets a tournament ending"));
            }
            if (bout && announce(k) == null) {
                complaints.add("tournament: the announcer has no words for " + k);
            }
        }
        if (endFor("classic_saga:34") != ClassicEnds.End.CONCEDES
                || endFor("classic_saga:36") != ClassicEnds.End.CONCEDES
                || endFor("classic_saga:9") != ClassicEnds.End.KNOCKOUT
                || endFor("classic_saga:51") != ClassicEnds.End.KNOCKOUT) {
            complaints.add("tournament: a friend is knocked out or an opponent concedes - not the decided endings");
        }
        if (!goesOn("classic_saga:11") || !goesOn("classic_saga:50") || goesOn("classic_saga:12")
                || goesOn("classic_saga:51") || goesOn("classic_saga:10") || goesOn("classic_saga:42")) {
            complaints.add("tournament: the same bout goes on somewhere other than 11 -> 12 and 50 -> 51");
        }
        if (tournament("classic_saga:9") != 21 || tournament("classic_saga:12") != 21
                || tournament("classic_saga:31") != 22 || tournament("classic_saga:36") != 22
                || tournament("classic_saga:47") != 23 || tournament("classic_saga:51") != 23
                || tournament("classic_saga:30") != 0 || tournament("classic_saga:13") != 0
                || tournament("saiyan_saga:1") != 0) {
            complaints.add("tournament: a quest is put to the wrong tournament");
        }
        complaints.addAll(gateRule(ClassicTournament::gateCast));
        if (gateRule(n -> n == 21 ? List.of("dragonminez:saga_young_tien") : gateCast(n)).isEmpty()
                || gateRule(n -> n == 25 ? List.of("dragonminez:saga_goku_t23") : gateCast(n)).isEmpty()) {
            complaints.add("tournament: the gate check does not catch rivals at the friends' gate or a Classic gate at the 25th");
        }
        complaints.addAll(buuRule(ClassicTournament::liftsBiome));
        BiPredicate<String, Boolean> withTalkAndSpar = (k, in) -> in
                && (ringQuest(k) || "buu_saga:4".equals(k) || "buu_saga:37".equals(k));
        if (buuRule(withTalkAndSpar).isEmpty()) {
            complaints.add("tournament: the 25th's check does not catch a lift for Piccolo's talk or Videl's spar");
        }
        for (int n = 1; n <= 42; n++) {
            String k = "buu_saga:" + n;
            if (ringQuest(k) && (endFor(k) != ClassicEnds.End.KNOCKOUT || announce(k) == null || tournament(k) != 25)) {
                complaints.add("tournament: " + k
                        + " has no knockout ending, no announcement or is put to another tournament");
            }
        }
        if (!bout("buu_saga:5").equals("buu5") || bout("buu_saga:5").equals(bout("classic_saga:5"))
                || !bout("classic_saga:9").equals("9") || !ordinal(25).equals("25th") || spectators(25).isEmpty()
                || goesOn("buu_saga:5") || goesOn("buu_saga:9")) {
            complaints.add("tournament: the 25th's bouts share the Classic announcer's lines, or go on into one another");
        }
        // 88200 with an absolute 132300 must show the absolute value; the multipliers and the
        // floor at the first form are checked the same way.
        if (strongest(88200.0, 132300.0, null, 1.5) != 132300.0
                || strongest(100.0, null, 2.0, 1.5) != 200.0
                || strongest(100.0, null, null, 1.5) != 150.0
                || strongest(100.0, 50.0, null, 1.5) != 100.0 || !shown(0.0).equals("?")
                || !shown(Double.NaN).equals("?") || !shown(132300.0).equals("132300")) {
            complaints.add("tournament: the window's strength shows a next form too low, or a 0");
        }
        // Fixed UUIDs. A member's start must be kept under the lead, and with no lead under the
        // member.
        UUID member = new UUID(0L, 1L);
        UUID lead = new UUID(0L, 2L);
        if (!RingBooking.startKey(member, lead).equals(lead) || !RingBooking.startKey(lead, lead).equals(lead)
                || !RingBooking.startKey(member, null).equals(member)) {
            complaints.add("tournament: a party member's start is not kept under the lead - its enemy would miss the ring");
        }
        return complaints;
    }

    /** Checks a gate cast: the Classic tournaments' friends and rivals, nobody at the 25th or outside. */
    static List<String> gateRule(IntFunction<List<String>> cast) {
        List<String> out = new ArrayList<>();
        if (!cast.apply(21).equals(List.of("dragonminez:saga_kid_goku", "dragonminez:saga_kid_krillin"))
                || !cast.apply(22).equals(List.of("dragonminez:saga_young_tien", "dragonminez:saga_chaoz"))
                || !cast.apply(23).equals(List.of("dragonminez:saga_goku_t23"))) {
            out.add("tournament: the wrong people meet the player at a Classic tournament's gate");
        }
        if (!cast.apply(25).isEmpty() || !cast.apply(0).isEmpty()) {
            out.add("tournament: the Classic gate scene would run at the 25th or outside a tournament");
        }
        return out;
    }

    /** Checks a biome rule for the Buu saga: exactly buu_saga:5-9 lifted, and only in the ring. */
    static List<String> buuRule(BiPredicate<String, Boolean> rule) {
        List<String> out = new ArrayList<>();
        int lifted = 0;
        // Buu quests 1-42 are scanned. Exactly the five bouts 5-9 may be lifted, and none outside
        // the ring.
        for (int n = 1; n <= 42; n++) {
            if (rule.test("buu_saga:" + n, true)) lifted++;
            if (rule.test("buu_saga:" + n, false)) {
                out.add("tournament: buu_saga:" + n + " is lifted outside the ring");
            }
        }
        if (lifted != 5 || !rule.test("buu_saga:5", true) || !rule.test("buu_saga:9", true)) {
            out.add("tournament: the biome lift in the ring is not exactly the 25th's bouts buu_saga 5-9");
        }
        if (rule.test("android_saga:5", true) || rule.test("buu_saga:x", true) || rule.test(null, true)) {
            out.add("tournament: a quest outside the Buu saga's tournament is lifted as one of the 25th's bouts");
        }
        return out;
    }

    /** Checks a biome rule for the Classic saga: exactly the 14 bouts lifted, and only in the ring. */
    static List<String> biomeRule(BiPredicate<String, Boolean> rule) {
        List<String> out = new ArrayList<>();
        int lifted = 0;
        // 9-12, 32-36 and 47-51 make 4 + 5 + 5 = 14.
        for (int n = 1; n <= 60; n++) {
            if (rule.test("classic_saga:" + n, true)) lifted++;
        }
        if (lifted != 14 || !rule.test("classic_saga:9", true) || !rule.test("classic_saga:36", true)
                || !rule.test("classic_saga:51", true)) {
            out.add("tournament: the biome lift in the ring is not exactly the 14 bouts 9-12, 32-36, 47-51");
        }
        // These quests share the ring's biome but are no bouts, so a lift would be too wide.
        if (rule.test("classic_saga:13", true) || rule.test("saiyan_saga:1", true) || rule.test("classic_saga:31", true)) {
            out.add("tournament: Classic 13, Saiyan 1 or Classic 31 is lifted in the ring - they share the biome, not the exception");
        }
        if (rule.test("classic_saga:9", false) || rule.test("classic_saga:47", false)) {
            out.add("tournament: a bout is lifted outside the ring");
        }
        return out;
    }
}
