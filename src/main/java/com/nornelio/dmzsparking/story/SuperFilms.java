/*
 * Holds the scenes of two five-quest film chains, the plan they are checked against, the login
 * step that moves players' old records onto these chains, the place changes at set beats of the
 * Broly fights, and a self test. table() fills one scene per saga and quest number through the
 * builder function it is given. The other methods read the built scenes from a map keyed by quest
 * id, which is a prefix plus a number. lead() runs at each login and keeps a per-player marker, so
 * a player's old records are looked at once. The self test methods return lists of problem
 * messages, and an empty list means nothing was found.
 */
package com.nornelio.dmzsparking.story;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.menu.Films;
import com.nornelio.dmzsparking.place.BrolyField;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.IntPredicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import static com.nornelio.dmzsparking.story.SuperTakes.Fx;
import static com.nornelio.dmzsparking.story.SuperTakes.bow;
import static com.nornelio.dmzsparking.story.SuperTakes.fly;
import static com.nornelio.dmzsparking.story.SuperTakes.fx;
import static com.nornelio.dmzsparking.story.SuperTakes.go;
import static com.nornelio.dmzsparking.story.SuperTakes.lie;
import static com.nornelio.dmzsparking.story.SuperTakes.off;
import static com.nornelio.dmzsparking.story.SuperTakes.perish;
import static com.nornelio.dmzsparking.story.SuperTakes.says;
import static com.nornelio.dmzsparking.story.SuperTakes.set;
import static com.nornelio.dmzsparking.story.SuperTakes.setHigh;
import static com.nornelio.dmzsparking.story.SuperTakes.spot;
import static com.nornelio.dmzsparking.story.SuperTakes.swap;
import static com.nornelio.dmzsparking.story.SuperTakes.take;
import static com.nornelio.dmzsparking.story.SuperTakes.up;

/**
 * The scenes of the two Super film chains - Broly ({@code dmzsparking_s6_broly}) and Super Hero
 * ({@code dmzsparking_s7_superhero}) - the plan they are checked against, the lead of old film records onto the new
 * chains, and the self test.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SuperFilms {

    /**
     * A quest id is one of these prefixes followed by a 1-based number, so BROLY + 3 gives
     * "dmzsparking_s6_broly:3". lead() drops the trailing colon to get the saga id that resetSaga
     * takes.
     */
    static final String BROLY = "dmzsparking_s6_broly:";
    static final String HERO = "dmzsparking_s7_superhero:";
    /**
     * Index of each chain in SuperScenes.SAGAS and SuperScenes.SIZES, and the first argument that
     * table() passes to the builder. selfTest() checks that SAGAS at these indexes holds BROLY and
     * HERO.
     */
    static final int BROLY_SAGA = 5;
    static final int HERO_SAGA = 6;
    /**
     * Quests per new chain. quests() numbers each chain from 1 to this value, and selfTest()
     * requires SIZES at both chain indexes to equal it.
     */
    static final int QUESTS = 5;

    /** NBT key of the chain version a player's film records were last led onto. */
    static final String CHAIN = "superFilmKette";
    /** The value of {@link #CHAIN} once a player's old film records have been looked at. */
    static final int NEW_CHAIN = 2;
    /** The number of quests the old Broly and Super Hero chains had. */
    static final int OLD_BROLY_END = 5;
    /**
     * redirect() keeps a chain as done when old quests 1 up to this end are all completed. A Super
     * Hero record with quests 1 to 4 completed is kept, even though the new chain has a fifth
     * quest.
     */
    static final int OLD_HERO_END = 4;

    /**
     * Role names of the two chains, both plain cast roles and "foe:" roles whose remainder after
     * the four-character prefix is the entity path, as waiter() reads it.
     */
    static final Set<String> ROLES = Set.of("broly_ikari", "broly_giant", "broly_ssj", "broly_lssj",
            "gamma1", "gamma2", "foe:saga_super_broly", "foe:saga_super_broly_ikari", "foe:saga_super_broly_giant",
            "foe:saga_super_broly_ssj", "foe:saga_super_broly_lssj", "foe:saga_super_gamma1", "foe:saga_super_gamma2",
            "foe:saga_super_cell_max", "foe:saga_super_pan");

    /**
     * Only static members are used, so no instance is ever made.
     */
    private SuperFilms() {
    }

    /** The direction of the ten scenes: cast, lines, opening and closing takes, turns and ends. */
    static void table(BiFunction<Integer, Integer, SuperScenes.Scene> at) {
        at.apply(BROLY_SAGA, 1)
                .waits().end(ClassicEnds.End.TRANSFORMATION_ENDS).allies("vegeta_ssj", "goku_sab")
                .fighter("vegeta_ssj").rivals("freezer", "paragus")
                .cast("foe:saga_super_broly", Regie.Arrival.POD, Regie.Exit.NEXT_SCENE)
                .cast("freezer", Regie.Arrival.POD, Regie.Exit.STAYS)
                .cast("paragus", Regie.Arrival.POD, Regie.Exit.STAYS)
                .cast("vegeta_jacke", Regie.Arrival.POD, Regie.Exit.NEXT_SCENE)
                .cast("vegeta_ssj", Regie.Arrival.PRESENT, Regie.Exit.RETREATS_HURT)
                .cast("goku_sab", Regie.Arrival.POD, Regie.Exit.STAYS)
                .cast("broly_ikari", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE)
                .gather("", "A ship with Frieza's emblem sets down at the foot of the snow mountains. Its ramp opens.",
                        "", "Bulma's ship lands on the other side. Goku and Vegeta jump out before the hatch is fully open.",
                        "Paragus", "Prince Vegeta. Your father sent us to Vampa. My son Broly has waited forty years for this day.",
                        "Vegeta", "So the king's grudge comes home. Fine - I'll settle it myself.",
                        "", "Broly steps forward, slow and heavy, and stares at Vegeta without a word.",
                        "Vegeta", "Kakarot, stay back. And you - fight beside me if you must. Super Saiyan!")
                .opening(
                        take(says(0), fx(Fx.LANDING, 0, -14), set("freezer", -4, -12), set("paragus", 2, -11), set("foe:saga_super_broly", 0, -9)),
                        take(says(1), fx(Fx.LANDING, 4, 14),
                                set("vegeta_jacke", 1.5, 9), set("goku_sab", -1.5, 9)),
                        take(says(2, 3), go("paragus", 2, -5)),
                        take(says(4), go("foe:saga_super_broly", 0, 0)),
                        take(says(5), go("vegeta_jacke", 0.5, 4), swap("vegeta_jacke", "vegeta_ssj")))
                .turn(0.5, "vegeta_ssj", false, "",
                        "Vegeta's ki goes calm and deep. Super Saiyan God - and Broly keeps up with it.", "Paragus", "Broly! Remember why we came!")
                .down("Paragus", "Broly... you are losing to HIM? Think of what his father did to us!")
                .ends("", "Broly's eyes go white. Green light bursts out of him, and the ground shakes under his feet.",
                        "Broly", "RAAAAAAH!", "Vegeta", "Tch... that isn't a form. That's rage with nothing to hold it.")
                .closing(take(says(), set("foe:saga_super_broly", 0, 0)),
                        take(says(0), swap("foe:saga_super_broly", "broly_ikari")),
                        take(says(1)),
                        take(says(2)));
        // The two turns at 0.75 and 0.25 must match FIGHTS. The second one, which flow and landAt
        // see as "turn:1", is Goku's change to goku_ssb, and at that beat landAt() returns the
        // earthquake. selfTest() checks that turns.get(1).form() is still goku_ssb, so reordering
        // or dropping a turn here is reported. Four one-line takes give 440 ticks of opening,
        // which is 22 s.
        at.apply(BROLY_SAGA, 2)
                .waits().end(ClassicEnds.End.TRANSFORMATION_ENDS).allies("goku_ssj")
                .fighter("goku_ssj").rivals("freezer", "paragus")
                .cast("foe:saga_super_broly_ikari", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE)
                .cast("goku_super", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE)
                .cast("goku_ssj", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE)
                .cast("goku_ssg", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE)
                .cast("goku_ssb", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE)
                .cast("broly_ikari", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE)
                .cast("freezer", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE)
                .cast("paragus", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE)
                .gather("", "Broly stands in a green glow. The rock under his feet cracks, and a ridge behind him breaks away.",
                        "Broly", "KAKAROT...", "Goku", "He knows my name? Okay, big guy - my turn. Vegeta, take a breather!",
                        "", "Goku's hair flares gold.")
                .opening(
                        take(says(0), set("foe:saga_super_broly_ikari", 0, 0), set("goku_super", 1.5, 8)),
                        take(says(1)),
                        take(says(2), go("goku_super", 0.5, 4)),
                        take(says(3), swap("goku_super", "goku_ssj")))
                .turn(0.75, "goku_ssg", false, "Goku", "Then let's go one step up. Super Saiyan God!", "Broly", "GRAAAH!")
                .turn(0.25, "goku_ssb", false, "Piccolo", "(a voice in Goku's head) Goku! Stop playing and get serious!", "Goku", "Okay, okay... Super Saiyan God Super Saiyan!")
                .down("Broly", "Kakarot... KAKAROT!")
                .ends("Broly", "KAKAROT!", "",
                        "Frieza and Paragus watch from the rocks, at a safe distance.", "Goku", "He keeps getting stronger the longer we fight...")
                .closing(take(says(), set("broly_ikari", 0, 0)),
                        take(says(0)),
                        take(says(1)),
                        take(says(2)));
        // No turn() call, which matches the empty share list that FIGHTS has for this quest.
        // broly_ssj first appears as the target of a swap in the closing. direction() collects
        // swap targets as figures, so such a target must also be cast, or it is reported as having
        // no chosen arrival and exit. paragus is removed by perish() after Frieza's line, which
        // fits his PERISHES exit.
        at.apply(BROLY_SAGA, 3)
                .waits().end(ClassicEnds.End.TRANSFORMATION_ENDS).allies("goku_ssb")
                .fighter("goku_ssb").rivals("freezer", "paragus")
                .cast("foe:saga_super_broly_ikari", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE)
                .cast("goku_ssb", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE)
                .cast("freezer", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE)
                .cast("paragus", Regie.Arrival.PRESENT, Regie.Exit.PERISHES)
                .cast("broly_ssj", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE)
                .gather("", "Broly stands where the last fight left him, breathing hard. Goku's hair burns blue.",
                        "Broly", "KAKAROT!", "Frieza", "(from the rocks, at a safe distance) Do keep him busy, monkey. I'm enjoying this.",
                        "Goku", "He's still getting stronger... Okay. Everything I've got!")
                .opening(
                        take(says(0), set("foe:saga_super_broly_ikari", 0, 0), set("goku_ssb", 0, 7), set("freezer", -9, -6), set("paragus", -7, -7)),
                        take(says(1)),
                        take(says(2)),
                        take(says(3), go("goku_ssb", 0, 4)))
                .down("Broly", "Fa... ther...")
                .ends("", "Broly hammers Goku down into the ground. The earth bursts open under them, and red light glows up out of the crack.",
                        "Frieza", "I have just removed Paragus. Now - let's see what grief does to the boy.",
                        "", "Broly's scream shakes the whole mountainside. His hair stands up and turns gold.",
                        "Goku", "A Super Saiyan... Vegeta, I could use you right now!")
                .closing(take(says(), set("foe:saga_super_broly_ikari", 0, 0)),
                        take(says(0), fx(Fx.BURST, "goku_ssb")),
                        take(says(1), perish("paragus")),
                        take(says(2), swap("foe:saga_super_broly_ikari", "broly_ssj")),
                        take(says(3)));
        // half() gives the lines flow() prints at 50 %. freezer becomes freezer_golden by a swap
        // in the closing and is then made to lie. For a figure that is not a foe, has no falling
        // turn and is not fallsAtHalf, the STAYS_DOWN exit passes direction() only if
        // SuperTakes.lies finds it down. The says() takes with no index carry no line and count 60
        // ticks in flow().
        at.apply(BROLY_SAGA, 4)
                .waits().end(ClassicEnds.End.RETREATS).allies("goku_ssb", "vegeta_ssb")
                .fighter("vegeta_ssb").rivals("freezer")
                .cast("foe:saga_super_broly_ssj", Regie.Arrival.PRESENT, Regie.Exit.STAYS)
                .cast("goku_ssb", Regie.Arrival.PRESENT, Regie.Exit.TELEPORTS_OFF)
                .cast("vegeta_ssb", Regie.Arrival.PRESENT, Regie.Exit.TELEPORTS_OFF)
                .cast("freezer", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE)
                .cast("freezer_golden", Regie.Arrival.PRESENT, Regie.Exit.STAYS_DOWN)
                .gather("", "Explosions roll across the snowfield - and Broly is still getting stronger.",
                        "Vegeta", "Kakarot. Together - and don't you dare slow me down.", "Broly", "RRRAAAAH!",
                        "Goku", "Here he comes!")
                .opening(
                        take(says(0), set("foe:saga_super_broly_ssj", 0, 0), set("goku_ssb", -1.5, 7),
                                set("vegeta_ssb", 1.5, 7), set("freezer", -9, -6), fx(Fx.BURST, 6, -4)),
                        take(says(1)),
                        take(says(2)),
                        take(says(3), go("goku_ssb", -1.5, 4), go("vegeta_ssb", 1.5, 4)))
                .half("", "Broly shrugs off both of their attacks at once. The ground under him starts to melt.",
                        "Goku", "We can't beat him like this... I've got an idea.")
                .down("Goku", "Vegeta - grab my shoulder. We're getting out of here!")
                .ends("Vegeta", "Run away? From HIM? ...Fine. Just this once.",
                        "", "Goku lays two fingers on his forehead - and both of them are gone.",
                        "Frieza", "They left me here with THAT? ...Very well. Then I'll do it myself.",
                        "", "Golden Frieza throws himself at Broly - and Broly smashes him down into the rubble.",
                        "Broly", "RRRAAAAH!")
                .closing(take(says(), set("foe:saga_super_broly_ssj", 0, 0)),
                        take(says(0)),
                        take(says(1), off("goku_ssb"), off("vegeta_ssb")), // Instant Transmission
                        take(says(2), swap("freezer", "freezer_golden")),
                        take(says(), go("freezer_golden", -2, -1.5)),
                        take(says(3), lie("freezer_golden"), fx(Fx.BURST, "freezer_golden")),
                        take(says(4)));
        // The first take swaps the foe role to the plain broly_lssj role, so the opening ends on
        // that role. The bow and up pairs repeat the fusion pose twice before the third bow swaps
        // goku_super into gogeta and takes vegeta_super off. Nine gather lines over eight takes
        // come to 110 + 160 + 6 × 110 = 930 ticks, which is 46.5 s. The single turn at 0.5 is
        // "turn:0", where landAt() returns the jumps between worlds.
        at.apply(BROLY_SAGA, 5)
                .waits().end(ClassicEnds.End.RETREATS).allies("gogeta")
                .fighter("gogeta")
                .cast("foe:saga_super_broly_ssj", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE)
                .cast("broly_lssj", Regie.Arrival.PRESENT, Regie.Exit.TELEPORTS_OFF)
                .cast("gogeta", Regie.Arrival.LANDS, Regie.Exit.STAYS)
                .cast("gogeta_ssb", Regie.Arrival.PRESENT, Regie.Exit.STAYS)
                .cast("shenron", Regie.Arrival.APPEARS, Regie.Exit.TELEPORTS_OFF)
                .cast("foe:saga_super_broly_lssj", Regie.Arrival.PRESENT, Regie.Exit.TELEPORTS_OFF)
                .cast("piccolo", Regie.Arrival.PRESENT, Regie.Exit.STAYS)
                .cast("goku_super", Regie.Arrival.TELEPORTS, Regie.Exit.NEXT_SCENE)
                .cast("vegeta_super", Regie.Arrival.TELEPORTS, Regie.Exit.NEXT_SCENE)
                .gather("",
                        "Broly stands over the rubble where Frieza lies. His hair blazes pale green - Broly at full power.",
                        "", "Behind you, on the rocks beside Piccolo, Goku and Vegeta appear.",
                        "Piccolo", "Fusion. Mirror each other exactly - and your fingers have to touch at the end.",
                        "Goku and Vegeta", "Fu... sion... HA!",
                        "Piccolo", "Your fingers didn't touch. Again!",
                        "Goku and Vegeta", "Fu... sion... HA!",
                        "Piccolo", "Vegeta, your fingers were bent. Once more - properly!",
                        "", "Fu-sion... HA! Their fingers meet - light, and where two stood, one fighter rises.",
                        "Gogeta", "I'm neither Goku nor Vegeta. I'm Gogeta. And this fight ends now.")
                .opening(
                        take(says(0), set("foe:saga_super_broly_ssj", 0, 0), swap("foe:saga_super_broly_ssj", "broly_lssj"), set("piccolo", 3, 18)),
                        take(says(1, 2), set("goku_super", -1.5, 17), set("vegeta_super", 1.5, 17), fx(Fx.FLASH, "goku_super"), fx(Fx.FLASH, "vegeta_super")),
                        take(says(3), bow("goku_super"), bow("vegeta_super")),
                        take(says(4), up("goku_super"), up("vegeta_super")),
                        take(says(5), bow("goku_super"), bow("vegeta_super")),
                        take(says(6), up("goku_super"), up("vegeta_super")),
                        take(says(7), bow("vegeta_super"), swap("goku_super", "gogeta"), off("vegeta_super"), fx(Fx.POTARA, "gogeta")),
                        take(says(8), fly("gogeta", 0, 4, 0)))
                .turn(0.5, "gogeta_ssb", false, "Gogeta", "Warm-up's over. Super Saiyan God Super Saiyan.",
                        "", "Gogeta's hair turns blue. For the first time, Broly steps back.")
                .down("Broly", "...Father...")
                .ends("",
                        "The sky darkens over the mountains. Shenron rises out of the clouds.",
                        "Cheelai", "(from far away) Shenron! Send Broly back to the planet where he was before - right now!",
                        "Shenron", "Your wish has been granted.",
                        "", "Broly is gone - home on Vampa, far away and safe. Gogeta lowers his fists.")
                .closing(take(says(), set("foe:saga_super_broly_lssj", 0, 0)),
                        take(says(0), set("shenron", 0, -16), fx(Fx.FLASH, "shenron")),
                        take(says(1)),
                        take(says(2), off("foe:saga_super_broly_lssj")),
                        take(says(3), off("shenron")));

        // There is no fighter() or closing() call. The scene's own fighter field then decides
        // flow()'s "nobody fights beside" line, and the two ending lines are listed on their own
        // if spoken() yields no closing takes. Videl is placed in the sky with setHigh, which
        // direction() wants for her LANDS arrival. She is then flown far out before off() removes
        // her.
        at.apply(HERO_SAGA, 1)
                .waits().end(ClassicEnds.End.GIVES_UP).allies("piccolo")
                .cast("foe:saga_super_pan", Regie.Arrival.BROUGHT, Regie.Exit.STAYS) // Videl brings her
                .cast("videl", Regie.Arrival.LANDS, Regie.Exit.FLIES_OFF)
                .cast("piccolo", Regie.Arrival.PRESENT, Regie.Exit.STAYS)
                .gather("", "Videl comes down beside Piccolo's house, Pan on her arm.",
                        "Videl", "Thank you for watching her again, Mr. Piccolo. Gohan is at the lab - as always.",
                        "Piccolo", "Hmph. Go. She trains, you work.",
                        "Pan", "Mister Piccolo! Today I want to learn to FLY!",
                        "", "Videl waves and takes off. Pan has already taken her stance.",
                        "Piccolo", "Flying comes once you can stand against a real opponent. Show me - fight the stranger.")
                .opening(
                        take(says(0), set("piccolo", 2, 1), setHigh("videl", -3, -12, 12), fly("videl", -2, -3, 0)),
                        take(says(1), set("foe:saga_super_pan", -1, -2)),
                        take(says(2, 3), go("foe:saga_super_pan", 0, 0)),
                        take(says(4), fly("videl", -12, -64, 24)),
                        take(says(5), off("videl")))
                .down("Pan", "Hah... hah... I give up! But next time I'll fly!")
                .ends("Piccolo", "Not bad. Your father would be proud. Again tomorrow.",
                        "", "Pan flops down in the grass, grinning.");
        // leaves(FLY) is required here. direction() reports any foe whose exit is FLIES_OFF unless
        // the scene leaves by flying. piccolo's STAYS_DOWN exit rests on the lie() in the first
        // closing take, since he has no falling turn and is not fallsAtHalf.
        at.apply(HERO_SAGA, 2)
                .waits().leaves(SuperScenes.Leave.FLY).end(ClassicEnds.End.RETREATS).allies("piccolo")
                .cast("foe:saga_super_gamma2", Regie.Arrival.LANDS, Regie.Exit.FLIES_OFF)
                .cast("piccolo", Regie.Arrival.PRESENT, Regie.Exit.STAYS_DOWN)
                .gather("", "A figure in a red cape comes down out of the sky and lands in front of Piccolo's house without a sound.",
                        "Gamma 2", "Gamma 2, superhero of the Red Ribbon Army! Piccolo of the alien invaders - prepare yourself!",
                        "Piccolo", "Red Ribbon? They were finished decades ago. Who built you?",
                        "Gamma 2", "A hero doesn't answer villains! Ha!",
                        "Piccolo", "(quietly, to you) He's strong. Hold him off - I want to see what he's after.")
                .opening(
                        take(says(0), set("piccolo", 2, 1), setHigh("foe:saga_super_gamma2", 0, -12, 14), spot("foe:saga_super_gamma2")),
                        take(says(1, 2)),
                        take(says(3)),
                        take(says(4)))
                .half("",
                        "Gamma 2's beam rips through the trees behind the house.",
                        "Piccolo", "(quietly) Now... let him think he got me.")
                .down("Gamma 2", "Hm? Where did the green one go?")
                .ends("Piccolo", "(barely moving) Let him believe I'm finished. I want to know where he goes.",
                        "Gamma 2", "Mission complete! A hero never stays for the applause!",
                        "", "Gamma 2 rises into the sky and flies off toward the mountains.")
                .closing(take(says(0), lie("piccolo")),
                        take(says(1)),
                        take(says(2)));
        // The turns at 0.75 and 0.4 match FIGHTS, and the end FRIEND matches it too.
        // piccolo_orange is cast but first placed only in the closing, so direction()'s check of
        // the first opening step does not apply to it. gohan_sh starts high with setHigh and flies
        // down, which fits LANDS.
        at.apply(HERO_SAGA, 3)
                .waits().end(ClassicEnds.End.FRIEND).allies("gohan_sh", "piccolo")
                .fighter("gohan_sh")
                .cast("foe:saga_super_gamma1", Regie.Arrival.PRESENT, Regie.Exit.STAYS)
                .cast("foe:saga_super_gamma2", Regie.Arrival.PRESENT, Regie.Exit.STAYS)
                .cast("piccolo", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE)
                .cast("gohan_sh", Regie.Arrival.LANDS, Regie.Exit.NEXT_SCENE)
                .cast("gohan_sh_ssj", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE)
                .cast("gohan_ult", Regie.Arrival.PRESENT, Regie.Exit.STAYS)
                .cast("piccolo_orange", Regie.Arrival.PRESENT, Regie.Exit.STAYS)
                .gather("", "Before the Red Ribbon gate two androids in capes stand guard - Gamma 1 and Gamma 2.",
                        "", "Gohan comes down in front of the gate, still in his suit, his glasses pushed up.",
                        "Gamma 1", "Son Gohan. Our orders are clear.",
                        "Gohan", "You came for Piccolo, and now for my daughter's friends? I'm not here to talk.",
                        "Piccolo", "(stepping out of the shadow) Gohan. I'm fine. Watch them - they are no ordinary machines.",
                        "Gamma 2", "Two villains at once! Brother - heroes never lose!")
                .opening(
                        take(says(0), set("foe:saga_super_gamma1", -1.5, -1), set("foe:saga_super_gamma2", 1.5, -1), set("piccolo", -7, 2)),
                        take(says(1), setHigh("gohan_sh", 0, 12, 14), fly("gohan_sh", 0, 7, 0)),
                        take(says(2, 3)),
                        take(says(4), go("piccolo", -3, 6)),
                        take(says(5)))
                .turn(0.75, "gohan_sh_ssj", false, "Gohan", "Super Saiyan!", "Gamma 2", "A transformation! How very heroic!")
                .turn(0.4, "gohan_ult", false, "", "Gohan's hair falls back to black - and his power doubles.",
                        "Gamma 1", "...This is not in our data.")
                .down("Gamma 1", "Brother - stop. Something is wrong here.")
                .ends("Gamma 2", "Wait... heroes protect people. These people are protecting people.",
                        "Gamma 1", "Then the man who gave our orders lied to us. And he is waking something under the base.",
                        "", "Piccolo's skin flares orange. A power of his own, kept for this day.",
                        "Piccolo", "Whatever is down there - we stop it here. Together.")
                .closing(take(says(), set("foe:saga_super_gamma1", 0, 0), set("foe:saga_super_gamma2", 0, 0)),
                        take(says(0)),
                        take(says(1)),
                        take(says(2), set("piccolo_orange", -3, 6)),
                        take(says(3)));
        // fallsAtHalf("gamma2") together with gamma2's PERISHES exit makes flow() print "is
        // destroyed here" at 50 %. It also keeps his exit clear of the stays-down check. The four
        // late allies each start high and fly down to height 0 near their set spot. One-line takes
        // and a final two-line take give 4 × 110 + 160 = 600 ticks. Cell Max arrives by GROWS with
        // a GROW effect at its first position.
        at.apply(HERO_SAGA, 4)
                .waits().end(ClassicEnds.End.TRANSFORMATION_ENDS)
                .allies("gohan_ult", "piccolo_orange", "goten", "trunks_kid", "a18", "krillin", "gamma1", "gamma2")
                .fighter("gohan_ult").fallsAtHalf("gamma2")
                .cast("foe:saga_super_cell_max", Regie.Arrival.GROWS, Regie.Exit.NEXT_SCENE)
                .cast("gohan_ult", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE)
                .cast("piccolo_orange", Regie.Arrival.PRESENT, Regie.Exit.STAYS)
                .cast("goten", Regie.Arrival.LANDS, Regie.Exit.STAYS)
                .cast("trunks_kid", Regie.Arrival.LANDS, Regie.Exit.STAYS)
                .cast("a18", Regie.Arrival.LANDS, Regie.Exit.STAYS)
                .cast("krillin", Regie.Arrival.LANDS, Regie.Exit.STAYS)
                .cast("gamma1", Regie.Arrival.PRESENT, Regie.Exit.STAYS)
                .cast("gamma2", Regie.Arrival.PRESENT, Regie.Exit.PERISHES)
                .cast("gohan_beast", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE)
                .gather("", "The ground in front of the base bursts open. Something huge pushes its way up out of the dark.",
                        "", "Cell Max climbs out and stands up, taller than the gate. It roars.",
                        "Goten", "Whoa! That's the biggest bad guy EVER!",
                        "Krillin", "Sorry we're late! ...Okay, that thing is enormous.",
                        "Gohan", "Everyone, together! Keep it away from the city!",
                        "Gamma 1", "We fight beside you. It is the least we owe.")
                .opening(
                        take(says(0), set("foe:saga_super_cell_max", 0, -14), fx(Fx.GROW, "foe:saga_super_cell_max"),
                                set("gohan_ult", -2, 7), set("piccolo_orange", 2, 7), set("gamma1", -5, 6), set("gamma2", 5, 6)),
                        take(says(1), go("foe:saga_super_cell_max", 0, 0)),
                        take(says(2), setHigh("goten", -8, 10, 14), fly("goten", -8, 8, 0), setHigh("trunks_kid", -6, 10, 14), fly("trunks_kid", -6, 8, 0)),
                        take(says(3), setHigh("a18", 7, 10, 14), fly("a18", 7, 8, 0), setHigh("krillin", 9, 10, 14), fly("krillin", 9, 8, 0)),
                        take(says(4, 5)))
                .half("",
                        "Gamma 2 flies straight at Cell Max's head and lets all his energy go at once. The blast blinds everyone.",
                        "Gamma 1", "...Brother.")
                .down("Cell Max", "GRRRAAAAH!")
                .ends("Piccolo", "Gohan... it is getting back up. Don't hold back - not this time.",
                        "", "Something in Gohan snaps. A new power pours out of him, wilder than anything he has shown before.",
                        "Gohan", "...Get away from them.")
                .closing(take(says(), set("foe:saga_super_cell_max", 0, 0)),
                        take(says(0)),
                        take(says(1), set("gohan_beast", -2, 5)),
                        take(says(2)));
        // finisher("gohan_beast") is what selfTest() requires, together with EndRoles naming this
        // quest a FINISH with a call. flow() prints it as the closing attack called from 15 %.
        // With no closing() takes, the four ending lines are listed 3.5 s apart from +2.5 s, if
        // spoken() yields none.
        at.apply(HERO_SAGA, 5)
                .waits().end(ClassicEnds.End.FELLED_BY_OTHER).allies("gohan_beast", "piccolo_giant")
                .fighter("gohan_beast").finisher("gohan_beast")
                .cast("foe:saga_super_cell_max", Regie.Arrival.PRESENT, Regie.Exit.PERISHES)
                .cast("gohan_beast", Regie.Arrival.PRESENT, Regie.Exit.STAYS)
                .cast("piccolo_giant", Regie.Arrival.PRESENT, Regie.Exit.STAYS)
                .gather("", "Cell Max rises again. Gohan stands in front of it, very still.",
                        "Piccolo", "Then I'll hold it down for you. ...HRAAAH!",
                        "", "Piccolo grows into a giant and wrestles Cell Max's arms down.",
                        "Gohan", "This ends now.")
                .opening(
                        take(says(0), set("foe:saga_super_cell_max", 0, 0), set("gohan_beast", 0, 7)),
                        take(says(1), set("piccolo_giant", 9, -2)),
                        take(says(2)),
                        take(says(3), go("gohan_beast", 0, 4)))
                .down("Cell Max", "GRAAAH...")
                .ends("", "Gohan's Special Beam Cannon goes straight through Cell Max's core.",
                        "", "Cell Max bursts apart into light. Nothing of it is left.",
                        "Piccolo", "...Hmph. Took you long enough, Gohan.",
                        "Gohan", "Sorry, Mr. Piccolo. Let's go home - Pan is waiting.");
    }

    /** How one figure of one scene is planned to come and go - checked against the scenes by the self test. */
    record Planned(String quest, String figure, Regie.Arrival arrival, Regie.Exit exit, String deviation) {
    }

    /**
     * Each entry names a quest, a figure, the expected arrival and exit, and an optional note.
     * selfTest() reports every entry whose scene casts the figure otherwise, or not at all. flow()
     * prints the note as a DEVIATION line and a mismatch as an ERROR line. Only listed figures are
     * compared. For example, vegeta_ssj and broly_ikari of the first Broly quest are cast but not
     * listed here.
     */
    static final List<Planned> PLAN = List.of(
            new Planned(BROLY + 1, "foe:saga_super_broly", Regie.Arrival.POD, Regie.Exit.NEXT_SCENE, null),
            new Planned(BROLY + 1, "freezer", Regie.Arrival.POD, Regie.Exit.STAYS, null),
            new Planned(BROLY + 1, "paragus", Regie.Arrival.POD, Regie.Exit.STAYS, null),
            new Planned(BROLY + 1, "vegeta_jacke", Regie.Arrival.POD, Regie.Exit.NEXT_SCENE, null),
            new Planned(BROLY + 1, "goku_sab", Regie.Arrival.POD, Regie.Exit.STAYS, null),
            new Planned(BROLY + 2, "foe:saga_super_broly_ikari", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE, null),
            new Planned(BROLY + 2, "goku_super", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE, null),
            new Planned(BROLY + 2, "freezer", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE,
                    "film check: Frieza and Paragus watch on into BR3 (no ship lifts off)"),
            new Planned(BROLY + 2, "goku_ssb", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE,
                    "Blue in the fight at a quarter, not out of the rock wall at the end"),
            new Planned(BROLY + 3, "foe:saga_super_broly_ikari", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE, null),
            new Planned(BROLY + 3, "freezer", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE,
                    "no shield picture exists - he watches from the rocks"),
            new Planned(BROLY + 3, "paragus", Regie.Arrival.PRESENT, Regie.Exit.PERISHES, null),
            new Planned(BROLY + 3, "broly_ssj", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE, null),
            new Planned(BROLY + 4, "foe:saga_super_broly_ssj", Regie.Arrival.PRESENT, Regie.Exit.STAYS, null),
            new Planned(BROLY + 4, "goku_ssb", Regie.Arrival.PRESENT, Regie.Exit.TELEPORTS_OFF,
                    "the player stays: the next fight is at the same place"),
            new Planned(BROLY + 4, "vegeta_ssb", Regie.Arrival.PRESENT, Regie.Exit.TELEPORTS_OFF, null),
            new Planned(BROLY + 4, "freezer", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE,
                    "turns golden at the end and fights Broly while the others are gone"),
            new Planned(BROLY + 4, "freezer_golden", Regie.Arrival.PRESENT, Regie.Exit.STAYS_DOWN, null),
            new Planned(BROLY + 5, "gogeta", Regie.Arrival.LANDS, Regie.Exit.STAYS,
                    "born of the dance on the rocks behind the player (Piccolo's place stands in), he flies to Broly - never by Instant Transmission"),
            new Planned(BROLY + 5, "goku_super", Regie.Arrival.TELEPORTS, Regie.Exit.NEXT_SCENE, null),
            new Planned(BROLY + 5, "vegeta_super", Regie.Arrival.TELEPORTS, Regie.Exit.NEXT_SCENE, null),
            new Planned(BROLY + 5, "piccolo", Regie.Arrival.PRESENT, Regie.Exit.STAYS,
                    "a scene body on the rocks: the world's Piccolo stays at his house"),
            new Planned(BROLY + 5, "foe:saga_super_broly_lssj", Regie.Arrival.PRESENT, Regie.Exit.TELEPORTS_OFF, null),
            new Planned(BROLY + 5, "shenron", Regie.Arrival.APPEARS, Regie.Exit.TELEPORTS_OFF, null),
            new Planned(HERO + 1, "piccolo", Regie.Arrival.PRESENT, Regie.Exit.STAYS, null),
            new Planned(HERO + 1, "foe:saga_super_pan", Regie.Arrival.BROUGHT, Regie.Exit.STAYS, "Videl brings her (the table names no bringer)"),
            new Planned(HERO + 2, "foe:saga_super_gamma2", Regie.Arrival.LANDS, Regie.Exit.FLIES_OFF, null),
            new Planned(HERO + 2, "piccolo", Regie.Arrival.PRESENT, Regie.Exit.STAYS_DOWN, null),
            new Planned(HERO + 3, "gohan_sh", Regie.Arrival.LANDS, Regie.Exit.NEXT_SCENE, null),
            new Planned(HERO + 3, "piccolo", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE,
                    "Orange Piccolo at the ending, not during the fight (one fighter's turns only)"),
            new Planned(HERO + 3, "foe:saga_super_gamma1", Regie.Arrival.PRESENT, Regie.Exit.STAYS, null),
            new Planned(HERO + 3, "foe:saga_super_gamma2", Regie.Arrival.PRESENT, Regie.Exit.STAYS, null),
            new Planned(HERO + 4, "foe:saga_super_cell_max", Regie.Arrival.GROWS, Regie.Exit.NEXT_SCENE, null),
            new Planned(HERO + 4, "goten", Regie.Arrival.LANDS, Regie.Exit.STAYS, null),
            new Planned(HERO + 4, "trunks_kid", Regie.Arrival.LANDS, Regie.Exit.STAYS, null),
            new Planned(HERO + 4, "a18", Regie.Arrival.LANDS, Regie.Exit.STAYS, null),
            new Planned(HERO + 4, "krillin", Regie.Arrival.LANDS, Regie.Exit.STAYS, null),
            new Planned(HERO + 4, "gamma1", Regie.Arrival.PRESENT, Regie.Exit.STAYS, null),
            new Planned(HERO + 4, "gamma2", Regie.Arrival.PRESENT, Regie.Exit.PERISHES, null),
            new Planned(HERO + 4, "gohan_ult", Regie.Arrival.PRESENT, Regie.Exit.NEXT_SCENE, null),
            new Planned(HERO + 5, "gohan_beast", Regie.Arrival.PRESENT, Regie.Exit.STAYS, null),
            new Planned(HERO + 5, "piccolo_giant", Regie.Arrival.PRESENT, Regie.Exit.STAYS,
                    "no Orange Piccolo model: the form trial's orange skin"),
            new Planned(HERO + 5, "foe:saga_super_cell_max", Regie.Arrival.PRESENT, Regie.Exit.PERISHES,
                    "the flash of N4 on DragonMineZ' own enemy: its kill takes the body"));

    /** Each fight's planned end and the health shares at which its turns come. */
    static final Object[][] FIGHTS = {
            {BROLY + 1, ClassicEnds.End.TRANSFORMATION_ENDS, new double[]{0.5}},
            {BROLY + 2, ClassicEnds.End.TRANSFORMATION_ENDS, new double[]{0.75, 0.25}},
            {BROLY + 3, ClassicEnds.End.TRANSFORMATION_ENDS, new double[0]},
            {BROLY + 4, ClassicEnds.End.RETREATS, new double[0]},
            {BROLY + 5, ClassicEnds.End.RETREATS, new double[]{0.5}},
            {HERO + 1, ClassicEnds.End.GIVES_UP, new double[0]},
            {HERO + 2, ClassicEnds.End.RETREATS, new double[0]},
            {HERO + 3, ClassicEnds.End.FRIEND, new double[]{0.75, 0.4}},
            {HERO + 4, ClassicEnds.End.TRANSFORMATION_ENDS, new double[0]},
            {HERO + 5, ClassicEnds.End.FELLED_BY_OTHER, new double[0]}};

    /** The enemies each quest's KILL objectives name. */
    static final Map<String, List<String>> ENEMIES = Map.of(
            BROLY + 1, List.of("dmzsparking:saga_super_broly"),
            BROLY + 2, List.of("dmzsparking:saga_super_broly_ikari"),
            BROLY + 3, List.of("dmzsparking:saga_super_broly_ikari"),
            BROLY + 4, List.of("dmzsparking:saga_super_broly_ssj"),
            BROLY + 5, List.of("dmzsparking:saga_super_broly_lssj"),
            HERO + 1, List.of("dmzsparking:saga_super_pan"),
            HERO + 2, List.of("dmzsparking:saga_super_gamma2"),
            HERO + 3, List.of("dmzsparking:saga_super_gamma1", "dmzsparking:saga_super_gamma2"),
            HERO + 4, List.of("dmzsparking:saga_super_cell_max"),
            HERO + 5, List.of("dmzsparking:saga_super_cell_max"));

    /** The ten quest files of the chains, in route order. */
    static final List<String> FILES = List.of(
            "41~a_the_saiyan_from_exile", "41~b_the_wrath_awakens", "41~c_magma", "41~d_unstoppable", "41~e_gogeta",
            "42~a_pans_training", "42~b_the_attack_on_piccolo", "42~c_the_gamma_brothers",
            "42~d_cell_max", "42~e_the_beast");

    /** Broly's earthquake: the field stage set at Goku's Blue. */
    static final String QUAKE = "e2";

    /** The jumps between worlds at Gogeta's Blue. */
    static final String JUMPS = "jumps";

    /** The quests of both chains, in route order. */
    static List<String> quests() {
        // Ten ids, Broly 1 to 5 and then Super Hero 1 to 5. This is the same order as FILES, so
        // questFiles() pairs the file at index i with the quest at index i.
        List<String> out = new ArrayList<>();
        for (int n = 1; n <= QUESTS; n++) out.add(BROLY + n);
        for (int n = 1; n <= QUESTS; n++) out.add(HERO + n);
        return out;
    }

    /** The role that stands in for the quest's first enemy when the opening is over and waits for the click, or null. */
    static String waiter(SuperScenes.Scene s) {
        // The state of every role after all opening takes have played, which is the picture left
        // standing when the scene waits.
        Map<String, SuperTakes.State> end = SuperTakes.standing(s.opening, s.opening.size());
        // Takes the first KILL enemy of the quest, for example "dmzsparking:saga_super_gamma1" for
        // HERO + 3.
        String type = ENEMIES.getOrDefault(s.quest, List.of("")).get(0);
        // Drops the namespace, so that example becomes "saga_super_gamma1".
        String path = type.substring(type.indexOf(':') + 1);
        for (Map.Entry<String, SuperTakes.State> e : end.entrySet()) {
            // The map's iteration order decides which role wins if several match.
            String role = e.getKey();
            // a foe role names the entity path, any other role is looked up by its entity type
            boolean same = SuperTakes.foe(role) ? role.substring(4).equals(path)
                    : type.equals(SuperScenes.TYPE.get(role));
            // A match counts only if the role is still shown after the opening. A role swapped or
            // taken off earlier cannot be the one that waits.
            if (same && e.getValue().shown()) return role;
        }
        // No shown role stands for the enemy. direction() reports such a scene as not waiting for
        // the click.
        return null;
    }

    /** What a lead does with an old film record. */
    enum Redirect { NONE, KEEP, RESTART }

    /** Decides for one chain: not yet looked at and begun - kept if all old quests are done, else begun again. */
    static Redirect redirect(boolean looked, IntPredicate done, boolean any, int oldEnd) {
        // A player already looked at never has either chain touched again, whatever the state of
        // their records.
        if (looked || !any) return Redirect.NONE; // already looked, or never started
        // With oldEnd 5 and only quests 1 to 3 done, the loop stops at n = 4 and returns RESTART.
        for (int n = 1; n <= oldEnd; n++) {
            if (!done.test(n)) return Redirect.RESTART; // stood on the old chain - begin again
        }
        // Every old quest from 1 to oldEnd is complete. An oldEnd of 0 would also reach this point
        // whenever any record exists.
        return Redirect.KEEP; // finished - kept as done
    }

    /**
     * Together with the class-level subscriber annotation, this static method is registered on the
     * Forge event bus and runs at each login.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are led, since the quest data and its sync live on the server.
        if (event.getEntity() instanceof ServerPlayer player) lead(player);
    }

    /** Sets the chain flag to {@link #NEW_CHAIN} and leads old film records onto the new chains: finished ones are
     *  kept, unfinished ones begin again at quest 1. */
    static void lead(ServerPlayer player) {
        // Without the stats capability or its quest data there is nothing to lead, and the marker
        // is not written.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || data.getPlayerQuestData() == null) return;
        PlayerQuestData pqd = data.getPlayerQuestData();
        CompoundTag classic = ClassicScenes.classic(player);
        // The marker is read before it is overwritten on the next line. The first login sees false
        // and leads both chains; later logins see true and redirect() returns NONE for both.
        boolean looked = classic.m_128451_(CHAIN) >= NEW_CHAIN;
        classic.m_128405_(CHAIN, NEW_CHAIN);
        boolean changed = false;
        // Both chains are handled in one pass, so the single sync at the end covers a reset of
        // either.
        for (String saga : List.of(BROLY, HERO)) {
            // "dmzsparking_s6_broly:" becomes "dmzsparking_s6_broly".
            String id = saga.substring(0, saga.length() - 1);
            int oldEnd = saga.equals(BROLY) ? OLD_BROLY_END : OLD_HERO_END;
            // A chain counts as begun if any known quest id carries its prefix, whether or not it
            // is completed.
            boolean any = pqd.getKnownQuestIds().stream().anyMatch(k -> k.startsWith(saga));
            // Checks completion of the old ids, such as "dmzsparking_s7_superhero:4", one by one
            // up to oldEnd.
            Redirect r = redirect(looked, i -> pqd.isQuestCompleted(saga + i), any, oldEnd);
            // A kept chain is only logged. Its records stay as they are.
            if (r == Redirect.KEEP) DMZSparking.LOGGER.info("[Story] {} finished the 1.5 film {} - kept as done.",
                        player.m_36316_().getName(), id);
            // NONE and KEEP leave the chain alone; only RESTART goes on to clear it.
            if (r != Redirect.RESTART) continue;
            // The chain's ids are captured before the reset, so the log line can show what the
            // player had.
            List<String> before = pqd.getKnownQuestIds().stream().filter(k -> k.startsWith(saga)).sorted().toList();
            pqd.resetSaga(id);
            // With the layout that selfTest() checks, this is BROLY_SAGA or HERO_SAGA, and it
            // picks the short name of the per-chain told flag that is removed next.
            int sagaIndex = SuperScenes.SAGAS.indexOf(saga);
            classic.m_128473_("superTold." + SuperScenes.SHORT.get(sagaIndex));
            CompoundTag credited = classic.m_128469_("credited");
            // The keys are copied first, because entries are removed from the credited tag while
            // the loop runs.
            for (String k : new ArrayList<>(credited.m_128431_())) {
                if (k.startsWith(saga)) credited.m_128473_(k); // the chain's credits go with it
            }
            // A running story quest from the reset chain would point into records that no longer
            // exist, so the active story is cleared.
            if (StoryState.activeQuest(player).startsWith(saga)) StoryState.clear(player);
            changed = true;
            DMZSparking.LOGGER.info("[Story] {} stood in the 1.5 film {} ({}) - it begins again at quest 1 of the new chain.",
                    player.m_36316_().getName(), id, before);
        }
        // One sync after both chains, and only when something was reset, so the client sees the
        // cleared quests.
        if (changed) NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
    }

    // ===================================================================== self test

    /** The scenes walked take by take on the clock: place, moves, lines, arrivals, the fight and its turns, the
     *  ending and the exits, each checked against {@link #PLAN}. */
    static List<String> flow(Map<String, SuperScenes.Scene> table) {
        // Builds a readable timeline per quest. Any line starting with ERROR makes selfTest()
        // report the table as broken.
        List<String> out = new ArrayList<>();
        for (String q : quests()) {
            SuperScenes.Scene s = table.get(q);
            // A missing scene gives one line, and the quest's other checks are skipped.
            if (s == null) { out.add(q + ": no scene"); continue; }
            out.add("== " + q + " (" + s.lineKey + ") at "
                    + (Encounters.siteOf(q) != null ? Encounters.siteOf(q).place()
                            : "no place (offline: Encounters not started)"));
            // The first take is shown at 0.5 s. Every later time adds the length of the take
            // before it.
            long t = 10; // in ticks, 20 per second
            // For each role, the 1-based take where a step first names it. putIfAbsent keeps the
            // earliest.
            Map<String, Integer> firstTake = new LinkedHashMap<>();
            for (int i = 0; i < s.opening.size(); i++) {
                SuperTakes.Take k = s.opening.get(i);
                StringBuilder moves = new StringBuilder();
                for (SuperTakes.Step st : k.steps()) {
                    firstTake.putIfAbsent(st.who(), i + 1);
                    moves.append(' ').append(st.what()).append(' ').append(st.who())
                            .append(st.what() == SuperTakes.Do.SWAP ? " -> " + st.other() : "");
                }
                // Each take is 30 ticks of lead-in, 50 ticks per line and 30 ticks after. A
                // two-line take is 160 ticks, which is 8 s.
                long take = 30 + k.lines().length * 50L + 30;
                StringBuilder said = new StringBuilder();
                for (int l : k.lines()) {
                    SuperScenes.Line line = s.gather.get(l);
                    said.append(" | ").append(line.speaker().isEmpty() ? "(seen)" : line.speaker()).append(": ").append(line.text());
                }
                // Ticks are divided by 20 and printed with one decimal, so 130 ticks prints as 6.5
                // s.
                out.add(String.format(Locale.ROOT, "  t=%5.1f s take %d:%s%s", t / 20.0, i + 1, moves, said));
                t += take;
            }
            // The time after the last take, and the role that waiter() finds standing for the
            // enemy, or null.
            out.add(String.format(Locale.ROOT, "  t=%5.1f s scene over - start lock off; %s waits for the click (or START)", t / 20.0, waiter(s)));
            // Arrivals in cast order, with the take that first moves each figure when it is moved
            // in the opening at all.
            for (Map.Entry<String, Regie.Part> c : s.cast.entrySet()) {
                out.add("  arrival " + c.getKey() + ": " + c.getValue().arrival()
                        + (firstTake.containsKey(c.getKey()) ? " (take " + firstTake.get(c.getKey()) + ")" : ""));
            }
            // quests() only yields ids that ENEMIES holds, so the list is never missing here.
            out.add("  fight: " + String.join(", ", ENEMIES.get(q))
                    + (s.fighter == null ? ", nobody fights beside the player" : ", " + s.fighter + " fights beside the player")
                    + (s.allies.isEmpty() ? "" : "; with " + s.allies)
                    + (s.rivals.isEmpty() ? "" : "; watching " + s.rivals));
            for (SuperScenes.Turn turn : s.turns) {
                // The share is printed as a whole percent, so 0.75 shows as "75 %". A falling turn
                // reads "lies as" and any other reads "turns into".
                out.add(String.format(Locale.ROOT, "  at %.0f %%: %s%s", turn.at() * 100, turn.falls() ? "lies as " : "turns into ", turn.form()));
            }
            // Only the first half() line is printed. The fallsAtHalf figure is printed as
            // destroyed when its exit is PERISHES, and as lying otherwise.
            if (!s.half.isEmpty()) out.add("  at 50 %: " + s.half.get(0).text()
                    + (s.fallsAtHalf == null ? "" : " - " + s.fallsAtHalf
                            + (s.exit(s.fallsAtHalf) == Regie.Exit.PERISHES ? " is destroyed here" : " lies from here")));
            out.add("  at 1 %: " + s.end + (s.finisher == null ? "" : " by " + s.finisher
                    + " (closing attack called from 15 %)"));
            // The ending timeline starts 2.5 s after the fight ends.
            long e = 50;
            // the spoken closing takes; without any, the ending lines are listed one by one
            List<SuperTakes.Take> closing = SuperTakes.spoken(s.closing, s.ends.size());
            // With no spoken closing takes, each ending line gets a fixed 70 ticks, which is 3.5
            // s.
            if (closing.isEmpty()) for (SuperScenes.Line l : s.ends) {
                out.add(String.format(Locale.ROOT, "  end +%4.1f s %s: %s", e / 20.0, l.speaker().isEmpty() ? "(seen)" : l.speaker(), l.text()));
                e += 70;
            } else for (SuperTakes.Take k : closing) {
                StringBuilder moves = new StringBuilder();
                for (SuperTakes.Step st : k.steps()) {
                    moves.append(' ').append(st.what()).append(' ').append(st.who())
                            .append(st.what() == SuperTakes.Do.SWAP ? " -> " + st.other() : "");
                }
                StringBuilder said = new StringBuilder();
                for (int l : k.lines()) {
                    said.append(" | ").append(s.ends.get(l).speaker().isEmpty() ? "(seen)" : s.ends.get(l).speaker()).append(": ").append(s.ends.get(l).text());
                }
                out.add(String.format(Locale.ROOT, "  end +%4.1f s%s%s", e / 20.0, moves, said));
                e += 30 + k.lines().length * 50L + 30;
            }
            // Exits are listed in cast order, for comparison with the PLAN lines below.
            for (Map.Entry<String, Regie.Part> c : s.cast.entrySet()) {
                out.add("  end " + c.getKey() + ": " + c.getValue().exit());
            }
            // Only entries of this quest are printed. A note is printed before any mismatch of the
            // same entry, and a figure absent from the cast prints as "is null".
            for (Planned p : PLAN) {
                Regie.Part part = p.quest().equals(q) ? s.cast.get(p.figure()) : null;
                if (p.quest().equals(q) && p.deviation() != null) out.add("  DEVIATION " + p.figure() + ": " + p.deviation());
                if (p.quest().equals(q) && (part == null || part.arrival() != p.arrival() || part.exit() != p.exit())) {
                    out.add("  ERROR " + p.figure() + " is " + part + ", the table " + p.arrival() + " / " + p.exit());
                }
            }
        }
        return out;
    }

    /** What a beat changes at the place: the earthquake at the second turn of the second Broly fight, the jumps
     *  between worlds at the first turn of the fifth; otherwise null. */
    static String landAt(String quest, List<String> due) {
        // Beat names count turns from 0, so "turn:1" is the second turn of BROLY + 2, Goku's Blue
        // at 25 %.
        if ((BROLY + 2).equals(quest) && due.contains("turn:1")) return QUAKE;
        // "turn:0" of BROLY + 5 is Gogeta's Blue at 50 %.
        if ((BROLY + 5).equals(quest) && due.contains("turn:0")) return JUMPS;
        // Every other quest or beat leaves the place as it is.
        return null;
    }

    /** Plays a beat's place change on the Broly field. */
    static void onBeat(ServerLevel level, ServerPlayer owner,
                       SuperScenes.Scene s, List<String> due, Vec3 at) {
        // Beats other than the two in landAt() do nothing here.
        String what = landAt(s.quest, due);
        // Place changes play only when the level is the Broly field's dimension. Elsewhere the
        // beat passes silently, with no log line.
        if (what == null || level.m_46472_() != BrolyField.DIMENSION) return;
        if (QUAKE.equals(what)) {
            // Sets the field's earthquake stage through the owner's stage controller. The literal
            // is the same value as QUAKE.
            BrolyField.stage(Stages.controllerOf(owner), "e2");
            // The angles are 0, 90, 180 and 270 degrees at radius 6, so i = 1 gives an offset of
            // about (0, 0, 6) from the spot, each blast at strength 2.0.
            for (int i = 0; i < 4; i++) // four blasts around the spot
                SceneFx.blast(level, at.m_82520_(Math.cos(i * Math.PI / 2) * 6, 0, Math.sin(i * Math.PI / 2) * 6), 2.0);
        } else {
            BrolyField.jumps(level, owner, at);
        }
        // The log names which of the two changes ran, for the quest and the owner.
        DMZSparking.LOGGER.info("[Story] Broly {} for {}: {}.", s.quest, owner.m_36316_().getName(),
                QUAKE.equals(what) ? "the earthquake, stage e2" : "the jumps between worlds");
    }

    /** Checks the chains, the scenes against the plan, the quest files, the balance and the lead of old records. */
    static List<String> selfTest(Map<String, SuperScenes.Scene> table) {
        List<String> out = new ArrayList<>();
        // The chain layout must be five quests at both saga indexes with the right prefixes.
        // MovieScenes.number must give 0 for the first Broly quest and the last Super Hero quest.
        if (SuperScenes.SIZES[BROLY_SAGA] != QUESTS || SuperScenes.SIZES[HERO_SAGA] != QUESTS
                || !BROLY.equals(SuperScenes.SAGAS.get(BROLY_SAGA)) || !HERO.equals(SuperScenes.SAGAS.get(HERO_SAGA))
                || MovieScenes.number(BROLY + 1) != 0 || MovieScenes.number(HERO + QUESTS) != 0) {
            out.add("films: the chains are not five quests each in the Super direction, or the old film scenes still reach them");
        }
        // A missing scene leaves part null, so every PLAN entry of that quest is reported.
        for (Planned p : PLAN) {
            SuperScenes.Scene s = table.get(p.quest());
            Regie.Part part = s == null ? null : s.cast.get(p.figure());
            if (part == null || part.arrival() != p.arrival() || part.exit() != p.exit()) {
                out.add("films: " + p.quest() + " " + p.figure() + " is " + part + ", the table says "
                        + p.arrival() + " / " + p.exit());
            }
        }
        // Each FIGHTS row is the quest id, the planned end and the turn shares in order. A wrong
        // end or turn count skips the share comparison for that row.
        for (Object[] f : FIGHTS) {
            SuperScenes.Scene s = table.get((String) f[0]);
            double[] at = (double[]) f[2];
            if (s == null || s.end != f[1] || s.turns.size() != at.length) {
                out.add("films: " + f[0] + " does not end as planned (" + f[1] + ") or has other turns than " + Arrays.toString(at));
                continue;
            }
            for (int i = 0; i < at.length; i++) {
                // Shares are compared with a tolerance of 1e-9, so small floating-point
                // differences in a share are not reported.
                if (Math.abs(s.turns.get(i).at() - at[i]) > 1e-9) {
                    out.add("films: the turn " + (i + 1) + " of " + f[0] + " comes at " + s.turns.get(i).at() + ", the table " + at[i]);
                }
            }
        }
        // the place changes come exactly at Goku's and Gogeta's Blue
        SuperScenes.Scene br2 = table.get(BROLY + 2);
        // The probes check both the beats that should change the place and some nearby beats that
        // should not. They also check that the forms at those turns are still Goku's and Gogeta's
        // Blue.
        SuperScenes.Scene br5 = table.get(BROLY + 5);
        if (!QUAKE.equals(landAt(BROLY + 2, List.of("turn:1")))
                || landAt(BROLY + 2, List.of("turn:0")) != null
                || !JUMPS.equals(landAt(BROLY + 5, List.of("turn:0")))
                || landAt(BROLY + 3, List.of("turn:0")) != null
                || landAt(HERO + 2, List.of("turn:1")) != null
                || !"goku_ssb".equals(br2 != null && br2.turns.size() >= 2 ? br2.turns.get(1).form() : null)
                || !"gogeta_ssb".equals(br5 != null && !br5.turns.isEmpty() ? br5.turns.get(0).form() : null)) {
            out.add("films: Broly's earthquake or the jumps between worlds come at another beat than Goku's and Gogeta's Blue");
        }
        // HERO + QUESTS is the last Super Hero quest, the Cell Max fight ended by Gohan Beast.
        SuperScenes.Scene beast = table.get(HERO + QUESTS);
        if (beast == null || !"gohan_beast".equals(beast.finisher)
                || EndRoles.roleFor(HERO + QUESTS) != EndRoles.Role.FINISH
                || !EndRoles.CALLS.containsKey(HERO + QUESTS)) {
            out.add("films: Cell Max is not ended by Gohan Beast's closing attack");
        }
        // Every scene is also held to the direction rules. A missing scene is reported once and
        // skipped.
        for (String q : quests()) {
            SuperScenes.Scene s = table.get(q);
            if (s == null) { out.add("films: " + q + " has no scene"); continue; }
            out.addAll(direction(s));
        }
        out.addAll(questFiles());
        out.addAll(balance());
        // The predicates act as old records: none done, quests 1 to 5 done, 1 to 4 done, or 1 to 3
        // done.
        IntPredicate none = i -> false, all5 = i -> i <= 5, all4 = i -> i <= 4, three = i -> i <= 3;
        // Each case pins one branch of redirect(). For example, all4 with an oldEnd of 5 fails at
        // n = 5 and must give RESTART, while the same record with an oldEnd of 4 must give KEEP.
        if (redirect(false, none, false, 5) != Redirect.NONE // never started
                || redirect(false, three, true, 5) != Redirect.RESTART // begun, not finished
                || redirect(false, all5, true, 5) != Redirect.KEEP // finished - kept as done
                || redirect(false, all4, true, 4) != Redirect.KEEP
                || redirect(false, three, true, 4) != Redirect.RESTART
                || redirect(true, three, true, 5) != Redirect.NONE // already looked - no matter how the old chain stands
                || redirect(false, all4, true, 5) != Redirect.RESTART) {
            out.add("films: an old film record is not led onto the new chain (begun again, kept when finished), or a looked-at one twice");
        }
        // The first three comparisons hold exactly while QUESTS is 5. Films.sagaId and localId
        // must place film number 50 as Super Hero quest 5 and film number 45 in the Broly chain.
        if (!"dmzsparking_s6_broly:5".equals("dmzsparking_s6_broly:" + QUESTS)
                || !"dmzsparking_s7_superhero:5".equals("dmzsparking_s7_superhero:" + QUESTS)
                || !"dmzsparking_s7_superhero:4".equals("dmzsparking_s7_superhero:" + (QUESTS - 1))
                || !"dmzsparking_s7_superhero".equals(Films.sagaId(50)) || Films.localId(50) != 5
                || !"dmzsparking_s6_broly".equals(Films.sagaId(45))) {
            out.add("films: a form gate, Vampa's end or the films page still counts the old chains");
        }
        // any ERROR line of the flow probe fails the test
        if (flow(table).stream().anyMatch(l -> l.trim().startsWith("ERROR"))) {
            out.add("films: the flow probe finds a figure doing other than the table says");
        }
        return out;
    }

    /** One scene's direction against the rules: it waits for the click on its enemy, runs about 20-60 s, every figure
     *  has a planned arrival and exit that fit its first take, and no closing take shows a character twice. */
    static List<String> direction(SuperScenes.Scene s) {
        List<String> out = new ArrayList<>();
        if (!s.waits || !SuperTakes.standIns(s) || !SuperTakes.foe(String.valueOf(SuperTakes.firstFoe(s))) || waiter(s) == null) {
            out.add("films: " + s.quest + " does not play its scene on arrival and then wait for the click on its enemy");
        }
        // 400 to 1200 ticks is 20 to 60 s. The message divides by 20 with integer division, so
        // 1250 ticks prints as 62 s.
        long ticks = SuperTakes.estimate(s.opening);
        if (ticks < 400 || ticks > 1200) {
            out.add("films: " + s.quest + "'s scene takes " + ticks / 20 + " s - not about 20-60 s");
        }
        // Figures are drawn from allies, rivals, every opening and closing step, swap targets and
        // turn forms. The set drops duplicates and keeps first-seen order. A cast entry named
        // nowhere else is not checked.
        Set<String> figures = new LinkedHashSet<>(s.allies);
        figures.addAll(s.rivals);
        for (List<SuperTakes.Take> takes : List.of(s.opening, s.closing)) {
            for (SuperTakes.Take k : takes) for (SuperTakes.Step x : k.steps()) {
                figures.add(x.who());
                if (x.what() == SuperTakes.Do.SWAP) figures.add(x.other());
            }
        }
        s.turns.forEach(t -> figures.add(t.form()));
        for (String f : figures) {
            Regie.Part part = s.cast.get(f);
            if (part == null) {
                out.add("films: " + s.quest + " does not choose how " + f + " comes and goes");
                continue;
            }
            // The earliest step across all opening takes that names the figure. Later steps do not
            // change it.
            SuperTakes.Step first = null; // the first step of the opening that moves the figure
            for (SuperTakes.Take k : s.opening) {
                for (SuperTakes.Step x : k.steps()) if (first == null && x.who().equals(f)) { first = x; }
            }
            // Only a first step of kind SET is checked. A positive up() counts as the sky and zero
            // or below as the ground, so a LANDS figure set on the ground or a PRESENT figure set
            // in the sky is reported.
            boolean set = first != null && first.what() == SuperTakes.Do.SET;
            if (part.arrival() == Regie.Arrival.LANDS && set && first.up() <= 0
                    || part.arrival() == Regie.Arrival.PRESENT && set && first.up() > 0) {
                out.add("films: " + s.quest + "'s " + f + " should " + part.arrival() + " but its first take sets it "
                        + (first.up() > 0 ? "in the sky" : "on the ground"));
            }
            // A STAYS_DOWN figure that is not a foe must fall somehow: as fallsAtHalf, through a
            // falling turn of its own, or by lying as SuperTakes.lies finds.
            if (part.exit() == Regie.Exit.STAYS_DOWN && !SuperTakes.foe(f) && !f.equals(s.fallsAtHalf)
                    && s.turns.stream().noneMatch(t -> t.falls() && t.form().equals(f)) && !SuperTakes.lies(s, f)) {
                out.add("films: " + s.quest + "'s " + f + " stays down but never falls");
            }
            // A foe that should fly off only does so when the scene leaves by FLY.
            if (SuperTakes.foe(f) && part.exit() == Regie.Exit.FLIES_OFF && s.leaves != SuperScenes.Leave.FLY) {
                out.add("films: " + s.quest + "'s enemy should fly off but leaves " + s.leaves);
            }
        }
        // after every closing take, each character is seen at most once
        for (int k = 0; k <= s.closing.size(); k++) {
            Map<String, Integer> bodies = new HashMap<>();
            SuperTakes.standing(s.closing, k).forEach((role, state) -> {
                // Roles that SuperTakes.character maps to one character are counted together. Any
                // count above one is reported for that step.
                if (state.shown()) bodies.merge(SuperTakes.character(role), 1, Integer::sum);
            });
            for (Map.Entry<String, Integer> b : bodies.entrySet()) {
                if (b.getValue() > 1) out.add("films: " + b.getValue() + " of " + b.getKey()
                        + " are seen at once in the ending of " + s.quest);
            }
        }
        return out;
    }

    /** The quest files: each is in the jar and kills the enemies its scene stands in for, and the index lists them
     *  in route order. */
    static List<String> questFiles() {
        List<String> out = new ArrayList<>();
        List<String> quests = quests();
        // FILES and quests() share their order, so the file at index i is checked against the
        // enemies of quest i.
        for (int i = 0; i < FILES.size(); i++) {
            JsonObject q = json("quests/saga_movies/" + FILES.get(i));
            if (q == null) {
                out.add("films: quests/saga_movies/" + FILES.get(i) + " is not in the jar");
                continue;
            }
            List<String> kills = new ArrayList<>();
            // KILL entities are gathered in file order and compared with List.equals, so order and
            // duplicates must match too. HERO + 3 must name gamma1 before gamma2.
            for (JsonElement e : q.getAsJsonArray("objectives")) {
                JsonObject o = e.getAsJsonObject();
                if ("KILL".equals(o.get("type").getAsString())) kills.add(o.get("entity").getAsString());
            }
            // A file that does not match its quest is reported with both lists, and checking goes
            // on with the next file.
            if (!kills.equals(ENEMIES.get(quests.get(i)))) {
                out.add("films: " + FILES.get(i) + " fights " + kills + ", its scene stands in for "
                        + ENEMIES.get(quests.get(i)));
            }
        }
        // The quest index lives at "/dmzsparking/index.json" in the jar.
        JsonObject index = json("index");
        List<String> listed = new ArrayList<>();
        if (index != null) {
            index.getAsJsonObject("quests").getAsJsonArray("saga_movies").forEach(e -> listed.add(e.getAsString()));
        }
        // A missing index leaves the list empty, so it is reported as listing nothing. Otherwise
        // it must equal FILES exactly, in the same order.
        if (!listed.equals(FILES)) {
            out.add("films: index.json lists " + listed + " for saga_movies");
        }
        return out;
    }

    /** The enemies' numbers measured against GT 46: bosses within the band and growing within a film, lesser enemies
     *  below half, and the rewards. */
    static List<String> balance() {
        List<String> out = new ArrayList<>();
        double last = 0.0;
        String film = "";
        for (String f : FILES) {
            // The first three characters, such as "41~", key a film. When they change, the boss
            // ladder starts again from 0.
            if (film.isEmpty() || !f.startsWith(film)) { // a new film starts the boss ladder again
                film = f.substring(0, 3);
                last = 0.0;
            }
            JsonObject q = json("quests/saga_movies/" + f);
            // A missing file is skipped here, because questFiles() already reports it.
            if (q == null) continue;
            double health = 0.0;
            double melee = 0.0;
            int bosses = 0;
            boolean fights = false;
            for (JsonElement e : q.getAsJsonArray("objectives")) {
                JsonObject o = e.getAsJsonObject();
                double h = OverhaulQuests.number(o, "health");
                double m = OverhaulQuests.number(o, "meleeDamage");
                double k = OverhaulQuests.number(o, "kiDamage");
                // Objectives without positive health are skipped; zero, negative or NaN values all
                // fail the test.
                if (!(h > 0.0)) continue;
                fights = true;
                // Objectives at or above this health threshold count as bosses. Their health adds
                // to the film step's total, and the highest melee value is kept.
                if (h >= 1.58075E06) { // boss health
                    bosses++;
                    health += h;
                    melee = Math.max(melee, m);
                    // A boss whose ki damage is above its melee damage is reported, and so is one
                    // whose melee lies outside 119547 to 305509.
                    if (k > m || m < 119547.0 || m > 305509.0) {
                        out.add("films: " + f + " hits " + m + " (ki " + k + "), off the band around GT 46");
                    }
                    continue;
                }
                // Any enemy below the boss threshold may hit for at most 66415 melee.
                if (m > 66415.0) {
                    out.add("films: " + f + "'s lesser enemy hits " + m + ", above half of GT 46");
                }
            }
            if (bosses > 0) {
                // The band check takes the summed boss health and the top melee of this quest,
                // with the limits 0.0 and 2.3.
                out.addAll(ArcBalance.band("films: " + f, health, melee, 0.0, 2.3));
                // last keeps the highest total so far in the film. A step weaker than any earlier
                // one is reported, not only one weaker than the step right before it.
                if (health < last) {
                    out.add("films: " + f + " is weaker than the boss before it (" + health + " < " + last + ")");
                }
                last = Math.max(last, health);
            }
            // Rewards are checked for every file that loads, including one with no fight
            // objective.
            out.addAll(ArcBalance.reward("films: " + f, q, fights));
        }
        // Both film folders must be among the GT folders, and the menu must rate the first Broly
        // and last Super Hero quests by their numbers.
        if (!OverhaulQuests.GT_FOLDERS.contains("saga_broly") || !OverhaulQuests.GT_FOLDERS.contains("saga_superhero")
                || !RecommendedPower.byNumbers(false, BROLY + 1)
                || !RecommendedPower.byNumbers(false, HERO + 5)) {
            out.add("films: the films are not measured against GT 46 with Overhaul, or the menu does not rate them by their numbers");
        }
        return out;
    }

    /** A JSON file of the mod's data in the jar, or null if it is missing or unreadable. */
    private static JsonObject json(String path) {
        // The path gets the "/dmzsparking/" prefix and a ".json" suffix, so "index" reads
        // "/dmzsparking/index.json".
        try (InputStream in = SuperFilms.class.getResourceAsStream("/dmzsparking/" + path + ".json")) {
            // A resource that is not found gives null rather than an exception.
            return in == null ? null
                    : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
