/*
 * Builds the scene content for two sagas (numbered 7 and 8), records a planning table of how each
 * figure arrives and leaves in every quest, registers map sites for those quests, and holds back
 * enemy-down handling so that a fight with several enemies ends only with the last one. table()
 * fills each quest's scene through the lookup function it is given, and quests() fixes the order
 * in which sites(), flow() and selfTest() walk the quests. flow() turns a scene map into readable
 * lines and sets every cast entry against PLAN, marking each mismatch with ERROR. selfTest() keeps
 * those errors and adds its own rules on top. sites() reads SuperScenes.SCENES, so the scenes must
 * already be in that map when it runs.
 */
package com.nornelio.dmzsparking.story;

import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Android/Cell saga and the Future saga: their scene table, their planning table, the
 * places their scenes stand at, the waiting rule for fights with several enemies, and the
 * self-tests that set the scenes against the plan.
 */
public final class CellFuture {
    /**
     * Saga numbers passed as the first argument of the scene lookup in table. Quest key strings
     * are built separately by androidKey and futureKey. A quest's number here and in its key must
     * therefore be kept in step by hand. selfTest uses SuperScenes.saga(quest) to map a key back
     * to a saga number for its line-key check.
     */
    static final int ANDROID = 7;
    /**
     * Number of the second saga, whose quests are future_saga:1 to future_saga:7 as quests() lists
     * them.
     */
    static final int FUTURE = 8;

    /**
     * No instances are made. Every member is static, and the class only groups the two sagas'
     * data, hooks and checks.
     */
    private CellFuture() {}

    // ---- The scenes ----

    /** Fills both sagas' scenes, quest by quest: cast, talk, takes and endings. */
    static void table(BiFunction<Integer, Integer, SuperScenes.Scene> at) {
        // Each block below calls at.apply(saga, number) and configures the returned scene by
        // chaining calls on it; these local aliases only shorten those chains. In a take, says(i)
        // names the i-th line of the scene's gather list for staged scenes, or of its open list
        // otherwise, and closing takes name lines of its ends list; this is how flow's said()
        // looks them up. An index past the end of its list prints nothing there, so a miscount
        // does not show in the listing.
        ClassicEnds.End felled = ClassicEnds.End.FELLED_BY_OTHER;
        // end(...) sets the ending kind the scene records. selfTest compares it with
        // AndroidScenes.endFor or FutureScenes.endFor for the same quest, so changing an end here
        // without changing that rule is reported as a failure.
        ClassicEnds.End retreats = ClassicEnds.End.RETREATS;
        // For example, android_saga:2 ends by knockout and its rule must say the same. A quest
        // with no end(...) call keeps a null end. flow labels that as DragonMineZ' own end, and
        // selfTest accepts it only if the quest's rule is null as well.
        ClassicEnds.End knockout = ClassicEnds.End.KNOCKOUT;
        // Used by future_saga:2 and future_saga:4, the two bouts on the lawn. Both cast only foe
        // figures with the FLIES_OFF exit.
        ClassicEnds.End concedes = ClassicEnds.End.CONCEDES;
        // Used only by android_saga:11. The closing of that quest swaps the semi-perfect foe body
        // for the "cell_perfect" figure before the last line.
        ClassicEnds.End transformation = ClassicEnds.End.TRANSFORMATION_ENDS;
        // These arrival and exit aliases repeat, name for name, the ones in plan(). Every
        // cast(figure, arrival, exit) call in this method needs a planned(...) row with the same
        // quest, figure, arrival and exit. flow reports a differing or missing row, and a cast
        // figure with no row, as ERROR, and selfTest turns each of these into a failure. Changing
        // a cast call therefore means changing its row as well.
        Regie.Arrival lands = Regie.Arrival.LANDS, teleports = Regie.Arrival.TELEPORTS,
                present = Regie.Arrival.PRESENT, pod = Regie.Arrival.POD,
                walks = Regie.Arrival.WALKS_IN, sneaks = Regie.Arrival.SNEAKS,
                appears = Regie.Arrival.APPEARS;
        // Quests 16, 7 and 20 of the first saga only set after-lines and cast nobody, so they have
        // no plan rows and cannot produce ERROR lines. flow labels a scene like that as words at
        // DragonMineZ' completion when it is not staged and its open list is empty. The scenes are
        // defined here in a different order from quests(), but only quests() decides the order of
        // the listings and checks.
        Regie.Exit down = Regie.Exit.STAYS_DOWN, flies = Regie.Exit.FLIES_OFF,
                tpOff = Regie.Exit.TELEPORTS_OFF, stays = Regie.Exit.STAYS,
                next = Regie.Exit.NEXT_SCENE, carried = Regie.Exit.CARRIED_OFF,
                perishes = Regie.Exit.PERISHES;
        // ---- android_saga:1 Mecha Frieza ----
        at.apply(ANDROID, 1).waits().end(felled).allies("ftrunks_ssj").fighter("ftrunks_ssj")
                .finisher("ftrunks_ssj").rivals("king_cold")
                .cast("foe:saga_mecha_frieza", pod, perishes).cast("king_cold", pod, next)
                .cast("ftrunks", lands, next).cast("ftrunks_ssj", present, next)
                .gather("",
                        "Frieza's ship has set down beside the landing site. Frieza - half machine now - and King Cold step down its ramp.",
                        "Mecha Frieza",
                        "Goku isn't here yet? Then I'll start with his friends. He can look at what's left when he lands.",
                        "", "A young man with a sword comes down out of the sky and lands between you and Frieza.",
                        "Trunks", "Not today. None of you is leaving this place.",
                        "Mecha Frieza", "Another Super Saiyan? How many of you monkeys are there?",
                        "King Cold", "Kill him, my son. Then we wait for the other one.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.fx(SuperTakes.Fx.LANDING, 0.0, -16.0),
                                SuperTakes.set("foe:saga_mecha_frieza", 0.0, -10.0),
                                SuperTakes.set("king_cold", -4.0, -13.0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.go("foe:saga_mecha_frieza", 0.0, -4.0)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.setHigh("ftrunks", 0.0, 6.0, 14.0),
                                SuperTakes.fly("ftrunks", 0.0, 3.0, 0.0)),
                        SuperTakes.take(SuperTakes.says(3), SuperTakes.swap("ftrunks", "ftrunks_ssj")),
                        SuperTakes.take(SuperTakes.says(4, 5)))
                .down("Mecha Frieza", "Impossible... I am the strongest in the universe!")
                .ends("Trunks", "It's over, Frieza.", "",
                        "The sword flashes once. Frieza comes apart in the air - a white flash, and nothing of him is left.")
                .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_mecha_frieza", 0.0, 0.0)),
                        SuperTakes.take(SuperTakes.says(0)),
                        SuperTakes.take(SuperTakes.says(1),
                                SuperTakes.fx(SuperTakes.Fx.PERISH, "foe:saga_mecha_frieza")));
        // ---- android_saga:2 King Cold ----
        at.apply(ANDROID, 2).waits().end(knockout).allies("ftrunks")
                .cast("foe:saga_king_cold", present, down).cast("ftrunks", present, stays)
                .cast("goku_mid", pod, next)
                .gather("King Cold", "That sword. Give it to me, boy, and you may serve me. A fair trade for my son.",
                        "Trunks", "You want it? Here.",
                        "", "Trunks tosses the sword to King Cold's feet and steps back to watch.",
                        "King Cold", "Fool. ...Then you first, stranger.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_king_cold", 0.0, -6.0),
                                SuperTakes.set("ftrunks", 3.0, 2.0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.to("ftrunks", "foe:saga_king_cold")),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.go("ftrunks", 5.0, 5.0)),
                        SuperTakes.take(SuperTakes.says(3), SuperTakes.go("foe:saga_king_cold", 0.0, -2.0)))
                .down("King Cold", "Wait - wait! I'll give you anything. A planet. Two planets!")
                .ends("", "King Cold sinks to his knees and falls on his face. He does not get up.",
                        "Trunks", "Goku lands here soon. Wait with me.",
                        "", "A round pod streaks down out of the sky and sets down beyond the rocks.",
                        "Goku", "Hey! Who are you? And how did you know I'd land right here?")
                .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_king_cold", 0.0, 0.0)),
                        SuperTakes.take(SuperTakes.says(0), SuperTakes.lie("foe:saga_king_cold")),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.fx(SuperTakes.Fx.LANDING, -6.0, 18.0)),
                        SuperTakes.take(SuperTakes.says(3), SuperTakes.set("goku_mid", -6.0, 16.0),
                                SuperTakes.to("goku_mid", "ftrunks")));
        // ---- android_saga:16 the time machine ----
        at.apply(ANDROID, 16)
                .after("",
                        "Behind the rocks stands a small round machine on four legs. HOPE!! is painted on its side. Trunks waits beside it.");
        // ---- android_saga:3 the medicine ----
        at.apply(ANDROID, 3).cast("goku_mid", walks, flies)
                .open("Trunks", "My name is Trunks. I'm Vegeta's son - from twenty years in your future.",
                        "Goku", "Vegeta's son?! Hehe... you sure don't act like him.",
                        "Trunks", "Please, listen to what I came to tell you. Then I have to go back.")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("goku_mid", -4.0, 12.0)),
                        SuperTakes.take(SuperTakes.says(0), SuperTakes.go("goku_mid", -2.0, 2.5)),
                        SuperTakes.take(SuperTakes.says(1)), SuperTakes.take(SuperTakes.says(2)))
                .after("Trunks",
                        "May 12th, three years from now, ten in the morning. An island south-west of South City. Two androids.",
                        "Trunks", "And this is for you, Goku - a medicine. A heart virus will reach you before they do.",
                        "Goku", "Medicine?! Hehe... thanks. I'll be ready for them.");
        // ---- android_saga:4 training begins ----
        at.apply(ANDROID, 4).allies("goku_mid", "gohan_mid").cast("goku_mid", present, stays)
                .cast("gohan_mid", present, stays)
                .gather("Piccolo", "Three years. None of us knows what these androids can do.",
                        "Goku", "Then we train until it doesn't matter. Gohan, you too - shadows first.",
                        "Gohan", "Right, Dad!")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("goku_mid", -5.0, 3.0),
                                SuperTakes.set("gohan_mid", -7.0, 4.0)),
                        SuperTakes.take(SuperTakes.says(0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.go("goku_mid", -2.0, 4.0)),
                        SuperTakes.take(SuperTakes.says(2)))
                .after("", "Three years pass. At Capsule Corporation Bulma holds a baby boy - his name is Trunks.");
        // ---- android_saga:17 Chi-Chi and the medicine ----
        at.apply(ANDROID, 17).cast("chichi", present, stays)
                .open("Chi-Chi",
                        "Medicine from the future? Then it goes on the shelf. If he comes home sick, he takes it.",
                        "Goku", "Hehe, don't worry. May 12th - I'll be ready.")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("chichi", 3.0, 1.0)),
                        SuperTakes.take(SuperTakes.says(0), SuperTakes.go("chichi", 2.0, 2.0)),
                        SuperTakes.take(SuperTakes.says(1)), SuperTakes.take(SuperTakes.says()))
                .after("Chi-Chi", "Eight of them. Good. Now sit down and eat, both of you!");
        // ---- android_saga:5 Android 19 ----
        at.apply(ANDROID, 5).waits().end(felled)
                .allies("goku_mid", "piccolo", "krillin", "yamcha", "vegeta_mid_ssj")
                .fighter("goku_mid").fallsAtHalf("goku_mid").joins("vegeta_mid_ssj").finisher("vegeta_mid_ssj")
                .rivals("gero").cast("foe:saga_a19", present, perishes).cast("gero", present, flies)
                .cast("goku_mid", present, carried).cast("yamcha", present, flies).cast("piccolo", present, stays)
                .cast("krillin", present, stays).cast("vegeta_mid_ssj", lands, stays)
                .gather("",
                        "May 12th, ten in the morning. A district of Papaya Town lies in ruins. Two figures in white stand in the rubble.",
                        "Goku", "I can't sense them at all... Stay sharp, everyone.",
                        "Krillin", "Those aren't the two Trunks described. Something's off.",
                        "Dr. Gero", "Son Goku. At last. You are the one I want.",
                        "", "The pale, round one steps forward and waits.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_a19", 1.5, -6.0),
                                SuperTakes.set("gero", -1.5, -7.0), SuperTakes.set("goku_mid", 0.0, 5.0),
                                SuperTakes.set("piccolo", -3.0, 6.0), SuperTakes.set("krillin", 3.0, 6.0),
                                SuperTakes.set("yamcha", 5.0, 7.0)),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(2)),
                        SuperTakes.take(SuperTakes.says(3), SuperTakes.go("gero", -2.0, -5.0)),
                        SuperTakes.take(SuperTakes.says(4), SuperTakes.go("foe:saga_a19", 0.0, -3.0)))
                .half("", "Goku clutches his chest and drops to one knee - the heart virus. Yamcha catches him.",
                        "Yamcha", "I've got him! I'll get him home to his medicine!",
                        "", "Vegeta comes down out of the sky, already golden.",
                        "Vegeta", "Out of the way. A Super Saiyan finishes this.")
                .down("Android 19", "Energy... absorption... failing...")
                .ends("", "Vegeta's Big Bang Attack tears through Android 19. Only his head rolls across the rubble.",
                        "Dr. Gero", "Vegeta was not in my data... I must get back to the lab.",
                        "Yamcha", "Goku's not getting any better. I'm taking him home - now.")
                .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_a19", 0.0, 0.0)),
                        SuperTakes.take(SuperTakes.says(0), SuperTakes.fx(SuperTakes.Fx.PERISH, "foe:saga_a19")),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.carry("yamcha", "goku_mid")));
        // ---- android_saga:6 Gero's lab ----
        at.apply(ANDROID, 6).waits().end(retreats).allies("piccolo", "krillin", "vegeta_mid_ssj", "ftrunks")
                .cast("foe:saga_drgero", present, next).cast("piccolo", lands, stays).cast("krillin", lands, stays)
                .cast("vegeta_mid_ssj", lands, stays).cast("ftrunks", lands, stays)
                .gather("", "Dr. Gero stands before a door in the rock face and turns around.",
                        "", "Piccolo, Krillin and Vegeta come down behind you.",
                        "Trunks", "That's Dr. Gero himself?! Don't let him get into his lab!",
                        "Dr. Gero", "You have no idea what waits in there. Vegeta was not in my data - you will be.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_drgero", 0.0, -3.0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.setHigh("piccolo", -4.0, 10.0, 14.0),
                                SuperTakes.fly("piccolo", -4.0, 6.0, 0.0), SuperTakes.setHigh("krillin", 4.0, 10.0, 14.0),
                                SuperTakes.fly("krillin", 4.0, 6.0, 0.0),
                                SuperTakes.setHigh("vegeta_mid_ssj", 1.0, 12.0, 14.0),
                                SuperTakes.fly("vegeta_mid_ssj", 1.0, 7.0, 0.0)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.setHigh("ftrunks", -6.0, 12.0, 14.0),
                                SuperTakes.fly("ftrunks", -6.0, 7.0, 0.0)),
                        SuperTakes.take(SuperTakes.says(3)))
                .down("Dr. Gero", "Enough! You will all regret this.")
                .ends("", "Dr. Gero backs away to the door, opens it and is gone into the dark of his lab.",
                        "Trunks", "He's waking them. We're too late.")
                .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_drgero", 0.0, 0.0)),
                        SuperTakes.take(SuperTakes.says(0), SuperTakes.go("foe:saga_drgero", 0.0, -5.0)),
                        SuperTakes.take(SuperTakes.says(1)));
        // ---- android_saga:18 the androids wake ----
        at.apply(ANDROID, 18).cast("gero", walks, down).cast("a17", present, flies).cast("a18", present, flies)
                .cast("a16", present, flies)
                .open("", "From the dark of the lab two figures step out into the light: Seventeen and Eighteen.",
                        "Android 17", "A shutdown switch, old man? You really thought that would work?",
                        "", "One blow. Dr. Gero falls and does not move again.",
                        "", "Seventeen goes back inside. A giant comes out after him and looks around in silence - Sixteen.",
                        "Android 18", "Let's go find Son Goku. That's what we were made for, isn't it?")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("gero", 0.0, -2.0),
                                SuperTakes.set("a17", -2.0, -7.0), SuperTakes.set("a18", 2.0, -7.0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.to("a17", "gero")),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.lie("gero")),
                        SuperTakes.take(SuperTakes.says(3), SuperTakes.set("a16", 0.0, -8.0),
                                SuperTakes.go("a16", 3.0, -5.0)),
                        SuperTakes.take(SuperTakes.says(4)))
                .after("Bulma", "Gero's blueprints... Give me a few days. There's a shutdown device in here somewhere.");
        // ---- android_saga:7 the trail ----
        at.apply(ANDROID, 7)
                .after("", "The androids' trail leads into the mountains - down the road below Dr. Gero's lab.");
        // ---- android_saga:8 the mountain road ----
        at.apply(ANDROID, 8).waits().leaves(SuperScenes.Leave.FLY, "a17", "a16").end(retreats)
                .allies("vegeta_mid_ssj", "ftrunks_ssj", "piccolo", "krillin").fighter("vegeta_mid_ssj")
                .fallsAtHalf("vegeta_mid_ssj").rivals("a17", "a16").cast("foe:saga_a18", walks, flies)
                .cast("a17", walks, flies).cast("a16", walks, flies).cast("vegeta_mid_ssj", lands, down)
                .cast("ftrunks_ssj", lands, stays).cast("piccolo", lands, stays).cast("krillin", lands, stays)
                .gather("", "Three figures come walking down the mountain road: Seventeen, Eighteen and a silent giant.",
                        "", "Vegeta lands in front of them, golden. Trunks, Piccolo and Krillin come down behind you.",
                        "Android 17", "Goku isn't with you? Pity.",
                        "Vegeta", "I'm more than enough. Which of you is first?",
                        "Android 16", "My target is Goku. I will not fight you.",
                        "Android 18", "Then I'll do it.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_a18", 0.0, -18.0),
                                SuperTakes.set("a17", -2.0, -19.0), SuperTakes.set("a16", 3.0, -20.0),
                                SuperTakes.go("foe:saga_a18", 0.0, -4.0), SuperTakes.go("a17", -4.0, -6.0),
                                SuperTakes.go("a16", 5.0, -7.0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.setHigh("vegeta_mid_ssj", 0.0, 10.0, 14.0),
                                SuperTakes.fly("vegeta_mid_ssj", 0.0, 2.0, 0.0),
                                SuperTakes.setHigh("ftrunks_ssj", -4.0, 12.0, 14.0),
                                SuperTakes.fly("ftrunks_ssj", -4.0, 7.0, 0.0), SuperTakes.setHigh("piccolo", 4.0, 12.0, 14.0),
                                SuperTakes.fly("piccolo", 4.0, 7.0, 0.0), SuperTakes.setHigh("krillin", 6.0, 12.0, 14.0),
                                SuperTakes.fly("krillin", 6.0, 8.0, 0.0)),
                        SuperTakes.take(SuperTakes.says(2, 3)),
                        SuperTakes.take(SuperTakes.says(4)),
                        SuperTakes.take(SuperTakes.says(5), SuperTakes.go("foe:saga_a18", 0.0, -2.0)))
                .half("", "Eighteen catches Vegeta's arm and twists. A crack - Vegeta drops to the road.",
                        "Trunks", "FATHER!")
                .down("Android 18", "Hm. That's enough. This is getting boring.")
                .ends("Android 17", "Come on, Eighteen. Goku is the one we want - let's go find him.",
                        "", "The three androids rise into the air and fly off together.",
                        "Krillin", "...They let us live. Why?");
        // ---- android_saga:9 Android 17 ----
        at.apply(ANDROID, 9).waits().end(retreats).allies("piccolo_kami").fighter("piccolo_kami")
                .rivals("a18", "a16").cast("foe:saga_a17", present, stays).cast("a18", present, stays)
                .cast("a16", present, stays).cast("piccolo_kami", lands, stays)
                .gather("",
                        "On a cliff over the sea stands Seventeen, hands in his pockets. Eighteen and Sixteen watch from the rocks.",
                        "", "Piccolo comes down beside you - taller now, calmer. Kami's power is in him.",
                        "Android 17", "You're different from the one on the road.",
                        "Piccolo", "I'm not the Piccolo you met. Let's find out what you're worth.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_a17", 0.0, -4.0),
                                SuperTakes.set("a18", -6.0, -8.0), SuperTakes.set("a16", 6.0, -9.0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.setHigh("piccolo_kami", -3.0, 10.0, 14.0),
                                SuperTakes.fly("piccolo_kami", -2.0, 5.0, 0.0)),
                        SuperTakes.take(SuperTakes.says(2)),
                        SuperTakes.take(SuperTakes.says(3)))
                .down("Android 17", "Ha... ha. You're really something, Piccolo.")
                .ends("Android 17", "Let's call it a draw for today. I want Goku fresh, not you worn out.",
                        "Piccolo", "He's holding back. All three of them are.",
                        "", "Seventeen walks back to the others on the rocks. Nobody follows him.")
                .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_a17", 0.0, 0.0)),
                        SuperTakes.take(SuperTakes.says(0)), SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.go("foe:saga_a17", -4.0, -7.0)));
        // ---- android_saga:19 Sixteen's test ----
        at.apply(ANDROID, 19).waits().cast("foe:saga_a16", present, stays)
                .gather("", "Sixteen stands before the lab's door. A small bird sits on his hand.",
                        "", "He sets it carefully onto a branch and turns to you.",
                        "Android 16", "My target is Son Goku. But I will test his friends - you.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_a16", 0.0, -3.0)),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.go("foe:saga_a16", 0.0, -1.0)),
                        SuperTakes.take(SuperTakes.says()))
                .after("Android 16", "Your strength is real. Protect the birds and the trees. Cell will not.");
        // ---- android_saga:10 Imperfect Cell ----
        at.apply(ANDROID, 10).waits().leaves(SuperScenes.Leave.FLY).end(retreats).allies("piccolo_kami")
                .fighter("piccolo_kami").cast("foe:saga_cell_imperfect", present, flies)
                .cast("piccolo_kami", lands, stays)
                .gather("", "Gingertown is empty. Clothes lie in the streets - nobody is inside them.",
                        "Cell",
                        "I am made from the cells of the strongest fighters. Goku, Vegeta, Frieza... and yours too, Piccolo.",
                        "", "Piccolo lands beside you.",
                        "Piccolo", "Then you don't know what I learned since.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_cell_imperfect", 0.0, -4.0)),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.setHigh("piccolo_kami", -3.0, 10.0, 14.0),
                                SuperTakes.fly("piccolo_kami", -2.0, 4.0, 0.0)),
                        SuperTakes.take(SuperTakes.says(3)))
                .down("Cell", "Hrgh... not yet. I'm not complete yet!")
                .ends("Cell", "Solar Flare!",
                        "", "Light floods the square. When it fades, Cell is high in the air and flying off.",
                        "Piccolo", "He's after the androids. If he gets them...");
        // ---- android_saga:11 the absorption ----
        at.apply(ANDROID, 11).waits().end(transformation).allies("tien", "krillin", "vegeta_mid_ssj", "ftrunks_ssj")
                .fighter("tien").fallsAtHalf("tien").joins("vegeta_mid_ssj", "ftrunks_ssj").rivals("a18", "a16")
                .cast("foe:saga_cell_semiperfect", present, next).cast("cell_perfect", present, flies)
                .cast("a18", present, next).cast("a16", present, down).cast("piccolo_kami", present, tpOff)
                .cast("tien", lands, tpOff).cast("krillin", lands, stays).cast("vegeta_mid_ssj", lands, stays)
                .cast("ftrunks_ssj", lands, stays)
                .gather("",
                        "Cell has grown - taller, heavier. Seventeen is gone. Piccolo lies in the grass and does not move.",
                        "Android 16", "Cell wants Eighteen. I will not allow it.",
                        "", "Tien comes down out of the sky and lands in front of Eighteen. Krillin lands behind him.",
                        "Tien", "I can't win this. But I can buy time.",
                        "Cell", "Then spend it. Your lives are all you have left.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_cell_semiperfect", 0.0, -4.0),
                                SuperTakes.set("a18", -5.0, -9.0), SuperTakes.set("a16", -3.0, -8.0),
                                SuperTakes.set("piccolo_kami", 7.0, 3.0), SuperTakes.lie("piccolo_kami")),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.go("a16", -4.0, -6.0)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.setHigh("tien", 1.0, 10.0, 14.0),
                                SuperTakes.fly("tien", 1.0, 4.0, 0.0), SuperTakes.setHigh("krillin", 5.0, 12.0, 14.0),
                                SuperTakes.fly("krillin", 5.0, 7.0, 0.0)),
                        SuperTakes.take(SuperTakes.says(3)),
                        SuperTakes.take(SuperTakes.says(4)))
                .half("", "Tien fires his Neo Tri-Beam again and again - and collapses, spent.",
                        "", "Vegeta and Trunks come down out of the sky. Vegeta's aura is bigger than ever.",
                        "Vegeta", "Out of my way. Now you face the Super Vegeta.")
                .down("Cell", "Ghh... with Eighteen I would crush you all!")
                .ends("Vegeta", "Then take her. I want a real fight.",
                        "Trunks", "Father, NO!",
                        "", "Cell's tail closes over Eighteen. A flash - and where she stood, nobody is.",
                        "", "Cell changes. Smooth, tall, calm.",
                        "Cell", "Perfect. Thank you, Vegeta.")
                .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_cell_semiperfect", 0.0, 0.0)),
                        SuperTakes.take(SuperTakes.says(0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.to("a18", "foe:saga_cell_semiperfect")),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.fx(SuperTakes.Fx.ABSORB, "a18")),
                        SuperTakes.take(SuperTakes.says(3), SuperTakes.swap("foe:saga_cell_semiperfect", "cell_perfect"),
                                SuperTakes.lie("a16")),
                        SuperTakes.take(SuperTakes.says(4)));
        // ---- android_saga:20 the announcement ----
        at.apply(ANDROID, 20)
                .after("Cell",
                        "Listen, everyone. In ten days I hold a tournament - the Cell Games. Win it, or I wipe out the Earth.",
                        "Goku",
                        "(far away) Ten days... There's a room at Kami's Lookout. A year in there is one day out here.");
        // ---- android_saga:12 the chamber ----
        at.apply(ANDROID, 12).allies("goku_mid_ssj", "gohan_mid_ssj").cast("goku_mid_ssj", present, stays)
                .cast("gohan_mid_ssj", present, stays)
                .gather("", "White, endless, heavy. A year in here is a single day outside.",
                        "Goku",
                        "We stay Super Saiyans the whole time - eating, sleeping, everything. Until it feels like nothing.",
                        "Gohan", "Got it, Dad!")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("goku_mid_ssj", -4.0, 4.0),
                                SuperTakes.set("gohan_mid_ssj", -6.0, 3.0)),
                        SuperTakes.take(SuperTakes.says(0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.go("goku_mid_ssj", -2.0, 5.0)),
                        SuperTakes.take(SuperTakes.says(2)))
                .after("", "When you step out of the chamber, Goku and Gohan stay golden - even at rest.");
        // ---- android_saga:21 Dende on the lookout ----
        at.apply(ANDROID, 21).cast("goku_mid_ssj", teleports, tpOff)
                .open("", "A shimmer beside Dende - Goku stands there, golden.",
                        "Goku", "I brought him from New Namek. Earth needs a guardian, and Dende is the best there is.",
                        "Dende", "Come, talk with me. There is something I can do for you.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("goku_mid_ssj", 2.5, 1.0),
                                SuperTakes.fx(SuperTakes.Fx.FLASH, "goku_mid_ssj")),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(2)), SuperTakes.take(SuperTakes.says()))
                .after("Goku", "See you at the Cell Games!");
        // ---- android_saga:22 the spar at Goku's house ----
        at.apply(ANDROID, 22).waits().cast("foe:saga_goku_mid_ssj", present, stays).cast("chichi", present, stays)
                .gather("", "Goku stays golden, even sitting in front of the house.",
                        "Chi-Chi", "Golden hair at the dinner table... I'll never get used to it.",
                        "Goku", "Show me what the year in the chamber gave you. Don't hold back!")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_goku_mid_ssj", 0.0, -3.0),
                                SuperTakes.set("chichi", 4.0, -4.0)),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.go("foe:saga_goku_mid_ssj", 0.0, -1.0)),
                        SuperTakes.take(SuperTakes.says()))
                .after("Goku", "Hehe! You're ready. Now let's eat, before Chi-Chi gets angry.");
        // ---- android_saga:13 the Cell Games ----
        at.apply(ANDROID, 13).end(retreats)
                .allies("goku_mid_ssj", "gohan_mid_ssj", "piccolo_kami", "krillin", "vegeta_mid_ssj", "ftrunks_ssj",
                        "tien", "a16")
                .cast("foe:saga_cell_perfect", present, next).cast("satan", walks, down)
                .cast("announcer", present, stays).cast("goku_mid_ssj", lands, stays).cast("gohan_mid_ssj", lands, next)
                .cast("piccolo_kami", lands, stays).cast("krillin", lands, stays).cast("vegeta_mid_ssj", lands, stays)
                .cast("ftrunks_ssj", lands, stays).cast("tien", lands, stays).cast("a16", lands, stays)
                .gather("",
                        "Cell's ring. Reporters behind the rocks, a camera, an announcer with a microphone. Your friends come down at its edge.",
                        "Mr. Satan", "Ha! Light tricks, all of them! Watch the champion of the world!",
                        "", "Cell flicks a finger. Mr. Satan flies out of the ring and lands head first in the rocks.",
                        "Announcer", "The challenger is... not the champion?!",
                        "Cell", "Goku first, then the rest of you. But you - step up and entertain me.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("announcer", 9.0, 4.0),
                                SuperTakes.set("satan", -9.0, 12.0), SuperTakes.setHigh("goku_mid_ssj", 0.0, 12.0, 14.0),
                                SuperTakes.fly("goku_mid_ssj", 0.0, 8.0, 0.0),
                                SuperTakes.setHigh("gohan_mid_ssj", -2.0, 13.0, 14.0),
                                SuperTakes.fly("gohan_mid_ssj", -2.0, 9.0, 0.0),
                                SuperTakes.setHigh("piccolo_kami", -4.0, 13.0, 14.0),
                                SuperTakes.fly("piccolo_kami", -4.0, 9.0, 0.0), SuperTakes.setHigh("krillin", 2.0, 13.0, 14.0),
                                SuperTakes.fly("krillin", 2.0, 9.0, 0.0),
                                SuperTakes.setHigh("vegeta_mid_ssj", 4.0, 13.0, 14.0),
                                SuperTakes.fly("vegeta_mid_ssj", 4.0, 9.0, 0.0),
                                SuperTakes.setHigh("ftrunks_ssj", 6.0, 13.0, 14.0),
                                SuperTakes.fly("ftrunks_ssj", 6.0, 9.0, 0.0), SuperTakes.setHigh("tien", -6.0, 13.0, 14.0),
                                SuperTakes.fly("tien", -6.0, 9.0, 0.0), SuperTakes.setHigh("a16", 8.0, 13.0, 14.0),
                                SuperTakes.fly("a16", 8.0, 10.0, 0.0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.go("satan", -1.5, 3.0)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.go("satan", -12.0, 16.0), SuperTakes.lie("satan")),
                        SuperTakes.take(SuperTakes.says(3)), SuperTakes.take(SuperTakes.says(4)))
                .half("Goku", "That's it - I give up. Gohan, you're next. I know you can do it.")
                .down("Cell", "Enough of this. Let me show you something.")
                .ends("", "Cell leaps back to the edge of the ring. His tail opens.",
                        "Cell", "Children of mine - come out and play.")
                .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_cell_perfect", 0.0, 0.0)),
                        SuperTakes.take(SuperTakes.says(0), SuperTakes.go("foe:saga_cell_perfect", 0.0, -9.0)),
                        SuperTakes.take(SuperTakes.says(1)));
        // ---- android_saga:14 the Cell juniors ----
        at.apply(ANDROID, 14)
                .allies("gohan_mid_ssj", "goku_mid_ssj", "piccolo_kami", "krillin", "vegeta_mid_ssj", "ftrunks_ssj",
                        "tien", "a16")
                .fighter("gohan_mid_ssj").fallsAtHalf("a16").rivals("cell_perfect")
                .turn(0.5, "gohan_mid_ssj2", false,
                        "", "Cell sets his foot on Sixteen's head and crushes it. Gohan goes very still.",
                        "Gohan", "...I've had enough of you.")
                .cast("cell_perfect", present, tpOff).cast("goku_mid_ssj", present, tpOff)
                .cast("gohan_mid_ssj", present, next).cast("gohan_mid_ssj2", present, stays).cast("a16", present, down)
                .cast("piccolo_kami", present, stays).cast("krillin", present, stays)
                .cast("vegeta_mid_ssj", present, stays).cast("ftrunks_ssj", present, stays).cast("tien", present, stays)
                .gather("", "Seven small blue copies of Cell drop out of his tail and grin at you.",
                        "Cell", "Play with them. And make the boy angry - I want to see what he's hiding.",
                        "Piccolo", "Everyone take one! Don't let them through!")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("cell_perfect", 0.0, -9.0)),
                        SuperTakes.take(SuperTakes.says(1)), SuperTakes.take(SuperTakes.says(2)),
                        SuperTakes.take(SuperTakes.says()))
                .after("", "Gohan's kick drives into Cell. Eighteen tumbles out of him - Krillin catches her.",
                        "", "Cell swells up. Goku puts two fingers to his forehead, lays a hand on Cell - and both are gone.");
        // ---- android_saga:15 Super Perfect Cell ----
        at.apply(ANDROID, 15).end(felled).allies("gohan_mid_ssj2", "vegeta_mid_ssj", "piccolo_kami", "krillin", "tien")
                .fighter("gohan_mid_ssj2").fallsAtHalf("vegeta_mid_ssj").finisher("gohan_mid_ssj2")
                .cast("foe:saga_cell_superperfect", teleports, perishes).cast("gohan_mid_ssj2", present, stays)
                .cast("vegeta_mid_ssj", present, stays).cast("ftrunks_ssj", present, stays)
                .cast("piccolo_kami", present, stays).cast("krillin", present, stays).cast("tien", present, stays)
                .cast("shenron", appears, tpOff).cast("satan", walks, stays)
                .gather("", "A shimmer in the middle of the ring - Cell is back. Bigger. Untouched.",
                        "Cell", "My core survived. And I learned a trick from Goku - Instant Transmission.",
                        "", "A beam from his finger. Trunks drops to the stone and does not move.",
                        "Vegeta", "TRUNKS!",
                        "Gohan", "Dad is gone because of you. This ends now.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_cell_superperfect", 0.0, -1.0),
                                SuperTakes.fx(SuperTakes.Fx.FLASH, "foe:saga_cell_superperfect")),
                        SuperTakes.take(SuperTakes.says(1)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.set("ftrunks_ssj", 6.0, 6.0),
                                SuperTakes.lie("ftrunks_ssj")),
                        SuperTakes.take(SuperTakes.says(3)),
                        SuperTakes.take(SuperTakes.says(4), SuperTakes.spot("foe:saga_cell_superperfect")))
                .half("", "Vegeta throws himself at Cell in a rage. One blow sends him into the stone.",
                        "", "Gohan steps between them and takes the blast meant for his father. His left arm hangs limp.")
                .down("Cell", "No... NO! I am PERFECT!")
                .ends("Goku", "(a voice only Gohan hears) Now, Gohan. Together - one more time.",
                        "", "Gohan's one-handed Kamehameha swallows Cell whole. Nothing of him is left.",
                        "", "Later the Dragon Balls are gathered. Shenron rises over the ring.",
                        "Trunks", "...Huh? I'm... alive?",
                        "Mr. Satan", "I did it! The champion saved the world! ...Right?")
                .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_cell_superperfect", 0.0, 0.0)),
                        SuperTakes.take(SuperTakes.says(0)),
                        SuperTakes.take(SuperTakes.says(1),
                                SuperTakes.fx(SuperTakes.Fx.PERISH, "foe:saga_cell_superperfect")),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.set("shenron", 0.0, -14.0),
                                SuperTakes.fx(SuperTakes.Fx.FLASH, "shenron")),
                        SuperTakes.take(SuperTakes.says(3), SuperTakes.up("ftrunks_ssj")),
                        SuperTakes.take(SuperTakes.says(4), SuperTakes.set("satan", -12.0, 16.0),
                                SuperTakes.go("satan", -3.0, 7.0)),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.off("shenron")));
        // ---- future_saga:1 Bulma's talk at the ruins ----
        at.apply(FUTURE, 1).cast("bulma_android", walks, stays)
                .open("", "The city lies in ruins. Nobody is on the streets.",
                        "Bulma", "You came with Trunks? Then you've seen what's left. Everyone else is gone.",
                        "Trunks", "Thirteen years ago it began. Let me tell you how it was - back when Gohan was still alive.")
                .opening(SuperTakes.take(SuperTakes.says(0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.set("bulma_android", 8.0, 14.0),
                                SuperTakes.go("bulma_android", 2.5, 2.0)),
                        SuperTakes.take(SuperTakes.says(2)),
                        SuperTakes.take(SuperTakes.says()))
                .after("Trunks",
                        "Gohan trained me out there on the lawn, west of Capsule Corporation. Go - see it as I remember it.");
        // ---- future_saga:2 training on the lawn ----
        at.apply(FUTURE, 2).waits().end(concedes).cast("foe:saga_ftrunks_base", present, flies)
                .cast("foe:saga_fgohan_base", present, flies)
                .gather("Trunks",
                        "(remembering) Thirteen years ago. Gohan was the last of the Z Fighters - and my teacher.",
                        "", "On the lawn Gohan waits, both his arms still whole, and watches Trunks warm up.",
                        "Gohan", "Both of us against you first. Then you two against each other.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_ftrunks_base", 2.0, -4.0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.set("foe:saga_fgohan_base", -2.0, -5.0)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.go("foe:saga_fgohan_base", -1.5, -2.0),
                                SuperTakes.go("foe:saga_ftrunks_base", 1.5, -2.0)),
                        SuperTakes.take(SuperTakes.says()))
                .down("Gohan", "Okay, okay - that's enough for today!")
                .ends("Gohan", "Not bad at all. Trunks, see that? That's how you hold your guard.",
                        "", "A blast thunders somewhere beyond the ruins. Black smoke rises over the city.",
                        "Gohan", "The androids. Trunks - come on!")
                .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_fgohan_base", 0.0, 0.0),
                                SuperTakes.set("foe:saga_ftrunks_base", 0.0, 0.0)),
                        SuperTakes.take(SuperTakes.says(0)),
                        SuperTakes.take(SuperTakes.says(1)), SuperTakes.take(SuperTakes.says(2)));
        // ---- future_saga:3 Seventeen and Eighteen ----
        at.apply(FUTURE, 3).waits().end(retreats).allies("fgohan", "youngtrunks").fighter("fgohan")
                .fallsAtHalf("fgohan")
                .cast("foe:saga_a17", present, flies).cast("foe:saga_a18", present, flies)
                .cast("fgohan", lands, carried).cast("youngtrunks", lands, flies)
                .gather("", "(Trunks' memory) Smoke over the ruins. Two figures stand in it, laughing.",
                        "", "Gohan and young Trunks come down out of the sky.",
                        "Gohan", "Trunks, stay behind me.",
                        "Android 17", "Look - Gohan brought a friend!")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_a17", -1.5, -4.0),
                                SuperTakes.set("foe:saga_a18", 1.5, -4.0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.setHigh("fgohan", -1.0, 10.0, 14.0),
                                SuperTakes.fly("fgohan", -1.0, 4.0, 0.0), SuperTakes.setHigh("youngtrunks", 2.0, 12.0, 14.0),
                                SuperTakes.fly("youngtrunks", 2.0, 6.0, 0.0)),
                        SuperTakes.take(SuperTakes.says(2)),
                        SuperTakes.take(SuperTakes.says(3)))
                .half("", "Eighteen fires at Trunks. Gohan throws himself in front of him - the blast takes his left arm.",
                        "Gohan", "Trunks... get out of here...")
                .down("Android 18", "Boring. Let's go, Seventeen.")
                .ends("Android 17", "Same time next week, Gohan. Bring more friends.",
                        "", "The androids rise into the smoke and fly off.",
                        "Trunks", "Gohan! Hold on - I'll get you to Mom!")
                .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_a17", 0.0, 0.0),
                                SuperTakes.set("foe:saga_a18", 0.0, 0.0)),
                        SuperTakes.take(SuperTakes.says(0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.fly("foe:saga_a17", -20.0, -60.0, 30.0),
                                SuperTakes.fly("foe:saga_a18", 20.0, -60.0, 30.0)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.carry("youngtrunks", "fgohan")));
        // ---- future_saga:4 Gohan goes alone ----
        at.apply(FUTURE, 4).waits().end(concedes).cast("foe:saga_fgohan_ssj", present, flies)
                .cast("fgohan", present, next).cast("youngtrunks", present, down)
                .gather("", "(Trunks' memory) The lawn again. Gohan's left sleeve hangs empty.",
                        "", "Gohan's hair rises and turns gold.",
                        "Gohan", "This time I go alone. Stop me if you can.",
                        "Trunks", "You can't go alone - not with one arm!")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("fgohan", 0.0, -3.0),
                                SuperTakes.set("youngtrunks", 3.0, 3.0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.swap("fgohan", "foe:saga_fgohan_ssj")),
                        SuperTakes.take(SuperTakes.says(2)), SuperTakes.take(SuperTakes.says(3)))
                .down("Gohan", "Okay. You've grown, Trunks.")
                .ends("Gohan", "...But not enough yet. Sorry.",
                        "", "One chop to the neck. Trunks falls in the grass.",
                        "", "Gohan looks down at him for a moment, then rises into the sky alone.")
                .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_fgohan_ssj", 0.0, 0.0)),
                        SuperTakes.take(SuperTakes.says(0), SuperTakes.to("foe:saga_fgohan_ssj", "youngtrunks")),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.lie("youngtrunks")),
                        SuperTakes.take(SuperTakes.says(2)));
        // ---- future_saga:5 the last stand ----
        at.apply(FUTURE, 5).waits().end(retreats).allies("fgohan_ssj").fighter("fgohan_ssj")
                .fallsAtHalf("fgohan_ssj")
                .cast("foe:saga_a18", present, flies).cast("foe:saga_a17", present, flies)
                .cast("fgohan_ssj", lands, carried).cast("youngtrunks", walks, next)
                .cast("youngtrunks_ssj", present, flies)
                .gather("", "(Trunks' memory) A dead city. You followed Gohan here.",
                        "", "Gohan comes down beside you, golden, one sleeve empty.",
                        "Gohan", "You shouldn't be here... but I'm glad you are.",
                        "Android 18", "Back again, one-arm?")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("foe:saga_a18", 1.5, -5.0),
                                SuperTakes.set("foe:saga_a17", -1.5, -5.0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.setHigh("fgohan_ssj", -2.0, 10.0, 14.0),
                                SuperTakes.fly("fgohan_ssj", -2.0, 4.0, 0.0)),
                        SuperTakes.take(SuperTakes.says(2)),
                        SuperTakes.take(SuperTakes.says(3)))
                .half("", "Both androids fire at once. Gohan falls - and does not get up again.",
                        "Android 17", "That's the last of them. The last Z Fighter.")
                .down("Android 17", "Boring without him. Let's find another city.")
                .ends("", "The androids fly off over the ruins.",
                        "", "Trunks comes running across the rubble and finds Gohan.",
                        "Trunks", "GOHAN!",
                        "", "Trunks' hair blazes gold. He lifts Gohan up and carries him home.")
                .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_a18", 0.0, 0.0),
                                SuperTakes.set("foe:saga_a17", 0.0, 0.0)),
                        SuperTakes.take(SuperTakes.says(0), SuperTakes.fly("foe:saga_a18", 20.0, -60.0, 30.0),
                                SuperTakes.fly("foe:saga_a17", -20.0, -60.0, 30.0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.set("youngtrunks", 8.0, 16.0),
                                SuperTakes.go("youngtrunks", 1.5, 4.0)),
                        SuperTakes.take(SuperTakes.says(2)),
                        SuperTakes.take(SuperTakes.says(3), SuperTakes.swap("youngtrunks", "youngtrunks_ssj")),
                        SuperTakes.take(SuperTakes.says(), SuperTakes.carry("youngtrunks_ssj", "fgohan_ssj")));
        // ---- future_saga:6 Imperfect Cell in Trunks' own time ----
        at.apply(FUTURE, 6).waits().end(felled).allies("ftrunks_ssj").fighter("ftrunks_ssj").finisher("ftrunks_ssj")
                .cast("foe:saga_cell_imperfect", sneaks, perishes).cast("ftrunks_ssj", present, next)
                .cast("ftrunks", present, stays)
                .gather("", "Back in Trunks' own time. Among the ruins lies an empty shell, split open.",
                        "", "Something green creeps out from behind the rubble.",
                        "Cell", "A time machine... Give it to me.",
                        "Trunks", "I saw one of you become perfect. Not here. Not in my time.")
                .opening(SuperTakes.take(SuperTakes.says(0), SuperTakes.set("ftrunks_ssj", 2.0, 4.0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.set("foe:saga_cell_imperfect", -8.0, -14.0),
                                SuperTakes.bow("foe:saga_cell_imperfect"),
                                SuperTakes.go("foe:saga_cell_imperfect", 0.0, -4.0)),
                        SuperTakes.take(SuperTakes.says(2), SuperTakes.up("foe:saga_cell_imperfect")),
                        SuperTakes.take(SuperTakes.says(3)))
                .down("Cell", "No... I need that machine!")
                .ends("", "Trunks' sword flashes once. Cell comes apart - a white flash, and nothing of him is left.",
                        "", "Trunks' hair falls back to lavender. He sheathes his sword and looks out over the city.",
                        "Trunks", "It's over. For real this time. Come - back to the machine.")
                .closing(SuperTakes.take(SuperTakes.says(), SuperTakes.set("foe:saga_cell_imperfect", 0.0, 0.0)),
                        SuperTakes.take(SuperTakes.says(0),
                                SuperTakes.fx(SuperTakes.Fx.PERISH, "foe:saga_cell_imperfect")),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.swap("ftrunks_ssj", "ftrunks")),
                        SuperTakes.take(SuperTakes.says(2)));
        // ---- future_saga:7 the survivors ----
        at.apply(FUTURE, 7).cast("bulma_android", walks, stays).cast("survivora", walks, stays)
                .cast("survivorb", walks, stays)
                .open("", "People climb out of the bunkers, blinking in the sunlight.",
                        "Bulma", "It's quiet. No androids, no Cell... It's really over.",
                        "Trunks", "Thank you. My machine takes you home whenever you are ready.")
                .opening(SuperTakes.take(SuperTakes.says(), SuperTakes.set("survivora", -7.0, 12.0),
                                SuperTakes.set("survivorb", -9.0, 13.0), SuperTakes.go("survivora", -4.0, 5.0),
                                SuperTakes.go("survivorb", -6.0, 6.0)),
                        SuperTakes.take(SuperTakes.says(0)),
                        SuperTakes.take(SuperTakes.says(1), SuperTakes.set("bulma_android", 8.0, 12.0),
                                SuperTakes.go("bulma_android", 2.5, 2.0)),
                        SuperTakes.take(SuperTakes.says(2)))
                .after("Trunks", "Whenever you want to see this future again - it is yours too now.");
    }

    // ---- Cast and plan ----

    /**
     * One appearance of the plan: the figure, how it comes into being, how it leaves, and -
     * where the scene differs from the table - why.
     */
    record Planned(String quest, String figure, Regie.Arrival arrival, Regie.Exit exit,
                   String deviation) {}

    /**
     * Builds the key of a first-saga quest; 5 gives "android_saga:5". There is no range check, so
     * any int makes a key, whether or not a scene or plan row exists for it.
     */
    private static String androidKey(int number) {
        return "android_saga:" + number;
    }

    /**
     * Same for the second saga; 7 gives "future_saga:7". flow reports a key with no scene in the
     * given map as "no scene", and selfTest counts that line as a failure.
     */
    private static String futureKey(int number) {
        return "future_saga:" + number;
    }

    /**
     * Builds a row with a null deviation: the figure is expected to match the scene with nothing
     * to explain, and flow prints no DEVIATION line for it.
     */
    private static Planned planned(String quest, String figure, Regie.Arrival arrival,
                                   Regie.Exit exit) {
        return new Planned(quest, figure, arrival, exit, null);
    }

    /**
     * Builds a row with a stated reason. flow prints the reason as a DEVIATION line but still
     * demands that arrival and exit match the cast exactly. A deviation therefore explains a
     * difference from the story, not a difference from the scene.
     */
    private static Planned planned(String quest, String figure, Regie.Arrival arrival,
                                   Regie.Exit exit, String deviation) {
        return new Planned(quest, figure, arrival, exit, deviation);
    }

    /** The saga's planning table, quest by quest - the witness reads this, not a copy of it. */
    static final List<Planned> PLAN = plan();

    /**
     * Builds the rows once, during class initialisation, into PLAN. Rows are matched by quest key
     * and figure only, so their order in this list does not matter. Two rows for the same quest
     * and figure would both be checked against the one cast entry, so only identical rows could
     * both pass. List.of returns an unmodifiable list, so the plan cannot be changed at runtime.
     */
    private static List<Planned> plan() {
        // Same aliases as in table. Both methods must use the same enum value for a given figure,
        // or flow reports an ERROR for it.
        Regie.Arrival lands = Regie.Arrival.LANDS, teleports = Regie.Arrival.TELEPORTS,
                present = Regie.Arrival.PRESENT, pod = Regie.Arrival.POD,
                walks = Regie.Arrival.WALKS_IN, sneaks = Regie.Arrival.SNEAKS,
                appears = Regie.Arrival.APPEARS;
        // PERISHES and CARRIED_OFF are also checked by value in selfTest. PERISHES is allowed only
        // for roles that SuperTakes.foe accepts, and CARRIED_OFF is required for the downed figure
        // of future_saga:5.
        Regie.Exit down = Regie.Exit.STAYS_DOWN, flies = Regie.Exit.FLIES_OFF,
                tpOff = Regie.Exit.TELEPORTS_OFF, stays = Regie.Exit.STAYS,
                next = Regie.Exit.NEXT_SCENE, carried = Regie.Exit.CARRIED_OFF,
                perishes = Regie.Exit.PERISHES;
        // Quests that cast nobody (android 16, 7 and 20) have no rows. A row whose figure is
        // missing from its scene's cast shows as ERROR with the cast printed as null, for example
        // "ERROR gero is null, the table PRESENT / FLIES_OFF".
        return List.of(
                // ---- android_saga:1 Mecha Frieza ----
                planned(androidKey(1), "foe:saga_mecha_frieza", pod, perishes,
                        "the palette's 'destroyed' (NACHTRAG 11) for the table's 'next scene'; no ship body - its sound and dust"),
                planned(androidKey(1), "king_cold", pod, next),
                planned(androidKey(1), "ftrunks", lands, next),
                planned(androidKey(1), "ftrunks_ssj", present, next),
                // ---- android_saga:2 King Cold ----
                planned(androidKey(2), "foe:saga_king_cold", present, down),
                planned(androidKey(2), "ftrunks", present, stays),
                planned(androidKey(2), "goku_mid", pod, next,
                        "no pod body and no crater: the pod's sound and dust beyond the rocks (Regie.Craft digs only the Saiyan arrival's)"),
                // ---- android_saga:3 the medicine ----
                planned(androidKey(3), "goku_mid", walks, flies,
                        "Trunks is DragonMineZ' own at his ship: he stays, no time-machine departure of ours (no body for the machine)"),
                // ---- android_saga:4 training begins ----
                planned(androidKey(4), "goku_mid", present, stays),
                planned(androidKey(4), "gohan_mid", present, stays,
                        "Piccolo is DragonMineZ' master at his home - he speaks, our scene sets no second Piccolo"),
                // ---- android_saga:17 Chi-Chi and the medicine ----
                planned(androidKey(17), "chichi", present, stays,
                        "Goku is DragonMineZ' own at his house - he speaks, our scene sets no second Goku"),
                // ---- android_saga:5 Android 19 ----
                planned(androidKey(5), "foe:saga_a19", present, perishes,
                        "the palette's 'destroyed' for the table's 'next scene' - his head is told"),
                planned(androidKey(5), "gero", present, flies,
                        "'retreats' as the table says: up, then away towards the lab"),
                planned(androidKey(5), "goku_mid", present, carried,
                        "his heart gives out at half; Yamcha carries him off after the fight, not during it"),
                planned(androidKey(5), "yamcha", present, flies),
                planned(androidKey(5), "piccolo", present, stays),
                planned(androidKey(5), "krillin", present, stays),
                planned(androidKey(5), "vegeta_mid_ssj", lands, stays,
                        "lands at half (not 40 %) already golden - DragonMineZ' change is not shown on a landing body"),
                // ---- android_saga:6 Gero's lab ----
                planned(androidKey(6), "foe:saga_drgero", present, next),
                planned(androidKey(6), "piccolo", lands, stays),
                planned(androidKey(6), "krillin", lands, stays),
                planned(androidKey(6), "vegeta_mid_ssj", lands, stays),
                planned(androidKey(6), "ftrunks", lands, stays),
                // ---- android_saga:18 the androids wake ----
                planned(androidKey(18), "gero", walks, down),
                planned(androidKey(18), "a17", present, flies),
                planned(androidKey(18), "a18", present, flies),
                planned(androidKey(18), "a16", present, flies,
                        "16 walks out of the lab after 17 (no capsule bodies)"),
                // ---- android_saga:8 the mountain road ----
                planned(androidKey(8), "foe:saga_a18", walks, flies),
                planned(androidKey(8), "a17", walks, flies),
                planned(androidKey(8), "a16", walks, flies),
                planned(androidKey(8), "vegeta_mid_ssj", lands, down),
                planned(androidKey(8), "ftrunks_ssj", lands, stays,
                        "Trunks shouts at half; he does not fight - the one fighter is Vegeta"),
                planned(androidKey(8), "piccolo", lands, stays),
                planned(androidKey(8), "krillin", lands, stays),
                // ---- android_saga:9 Android 17 ----
                planned(androidKey(9), "foe:saga_a17", present, stays,
                        "Tamsin 14.11.2026: the fight ends without Cell - Seventeen calls it a draw"),
                planned(androidKey(9), "a18", present, stays),
                planned(androidKey(9), "a16", present, stays),
                planned(androidKey(9), "piccolo_kami", lands, stays),
                // ---- android_saga:19 Sixteen's test ----
                planned(androidKey(19), "foe:saga_a16", present, stays,
                        "DragonMineZ' spar ends the bout; 16 is DragonMineZ' body then - no flight of ours"),
                // ---- android_saga:10 Imperfect Cell ----
                planned(androidKey(10), "foe:saga_cell_imperfect", present, flies,
                        "no DragonMineZ picture of the Solar Flare: its words, then he flies off"),
                planned(androidKey(10), "piccolo_kami", lands, stays),
                // ---- android_saga:11 the absorption ----
                planned(androidKey(11), "foe:saga_cell_semiperfect", present, next),
                planned(androidKey(11), "cell_perfect", present, flies),
                planned(androidKey(11), "a18", present, next,
                        "absorbed: DragonMineZ' flash and change sound where she stood"),
                planned(androidKey(11), "a16", present, down),
                planned(androidKey(11), "piccolo_kami", present, tpOff,
                        "Goku's fetching is shown as DragonMineZ' Instant Transmission on Piccolo and Tien - Goku's own body does not come"),
                planned(androidKey(11), "tien", lands, tpOff),
                planned(androidKey(11), "krillin", lands, stays),
                planned(androidKey(11), "vegeta_mid_ssj", lands, stays,
                        "lands at half with Trunks (the table: about 25 %)"),
                planned(androidKey(11), "ftrunks_ssj", lands, stays),
                // ---- android_saga:12 the chamber ----
                planned(androidKey(12), "goku_mid_ssj", present, stays),
                planned(androidKey(12), "gohan_mid_ssj", present, stays),
                // ---- android_saga:21 Dende on the lookout ----
                planned(androidKey(21), "goku_mid_ssj", teleports, tpOff,
                        "Dende is DragonMineZ' own on the lookout and stays; Popo only if DragonMineZ has him there"),
                planned(androidKey(22), "foe:saga_goku_mid_ssj", present, stays,
                        "DragonMineZ' master Goku stands at his house too - MasterHide hides him for whose scene and fight it is (CODEPRUEFUNG_2 P7)"),
                planned(androidKey(22), "chichi", present, stays,
                        "Gohan is DragonMineZ' master at Goku's house - no second Gohan of ours"),
                // ---- android_saga:13 the Cell Games ----
                planned(androidKey(13), "foe:saga_cell_perfect", present, next),
                planned(androidKey(13), "satan", walks, down),
                planned(androidKey(13), "announcer", present, stays),
                planned(androidKey(13), "goku_mid_ssj", lands, stays,
                        "Goku gives up at half in words; the player fights Cell (no fighter beside him)"),
                planned(androidKey(13), "gohan_mid_ssj", lands, next),
                planned(androidKey(13), "piccolo_kami", lands, stays),
                planned(androidKey(13), "krillin", lands, stays),
                planned(androidKey(13), "vegeta_mid_ssj", lands, stays),
                planned(androidKey(13), "ftrunks_ssj", lands, stays),
                planned(androidKey(13), "tien", lands, stays),
                planned(androidKey(13), "a16", lands, stays),
                // ---- android_saga:14 the Cell juniors ----
                planned(androidKey(14), "cell_perfect", present, tpOff),
                planned(androidKey(14), "goku_mid_ssj", present, tpOff),
                planned(androidKey(14), "gohan_mid_ssj", present, next),
                planned(androidKey(14), "gohan_mid_ssj2", present, stays),
                planned(androidKey(14), "a16", present, down,
                        "crushed: he lies (the table: Mitkämpfer geht k.o.)"),
                planned(androidKey(14), "piccolo_kami", present, stays),
                planned(androidKey(14), "krillin", present, stays),
                planned(androidKey(14), "vegeta_mid_ssj", present, stays),
                planned(androidKey(14), "ftrunks_ssj", present, stays),
                planned(androidKey(14), "tien", present, stays),
                // ---- android_saga:15 Super Perfect Cell ----
                planned(androidKey(15), "foe:saga_cell_superperfect", teleports, perishes,
                        "the palette's 'destroyed' for the table's 'next scene'"),
                planned(androidKey(15), "gohan_mid_ssj2", present, stays),
                planned(androidKey(15), "vegeta_mid_ssj", present, stays),
                planned(androidKey(15), "ftrunks_ssj", present, stays, "lies from Cell's beam, stands up with the wish"),
                planned(androidKey(15), "piccolo_kami", present, stays),
                planned(androidKey(15), "krillin", present, stays),
                planned(androidKey(15), "tien", present, stays),
                planned(androidKey(15), "shenron", appears, tpOff),
                planned(androidKey(15), "satan", walks, stays),
                // ---- future_saga:1 Bulma's talk at the ruins ----
                planned(futureKey(1), "bulma_android", walks, stays),
                // ---- future_saga:2 training on the lawn ----
                planned(futureKey(2), "foe:saga_ftrunks_base", present, flies,
                        "DragonMineZ' spar body is the grown Trunks (Lücke 5): he tells it as his memory"),
                planned(futureKey(2), "foe:saga_fgohan_base", present, flies),
                // ---- future_saga:3 Seventeen and Eighteen ----
                planned(futureKey(3), "foe:saga_a17", present, flies),
                planned(futureKey(3), "foe:saga_a18", present, flies),
                planned(futureKey(3), "fgohan", lands, carried),
                planned(futureKey(3), "youngtrunks", lands, flies),
                // ---- future_saga:4 Gohan goes alone ----
                planned(futureKey(4), "foe:saga_fgohan_ssj", present, flies),
                planned(futureKey(4), "fgohan", present, next),
                planned(futureKey(4), "youngtrunks", present, down),
                // ---- future_saga:5 the last stand ----
                planned(futureKey(5), "foe:saga_a18", present, flies),
                planned(futureKey(5), "foe:saga_a17", present, flies),
                planned(futureKey(5), "fgohan_ssj", lands, carried,
                        "dead, carried home by Trunks; no rain (NACHTRAG 8)"),
                planned(futureKey(5), "youngtrunks", walks, next),
                planned(futureKey(5), "youngtrunks_ssj", present, flies),
                // ---- future_saga:6 Imperfect Cell in Trunks' own time ----
                planned(futureKey(6), "foe:saga_cell_imperfect", sneaks, perishes,
                        "no body for Cell's empty shell: told"),
                planned(futureKey(6), "ftrunks_ssj", present, next),
                planned(futureKey(6), "ftrunks", present, stays),
                // ---- future_saga:7 the survivors ----
                planned(futureKey(7), "bulma_android", walks, stays),
                planned(futureKey(7), "survivora", walks, stays),
                planned(futureKey(7), "survivorb", walks, stays));
    }

    /** Which quests this part registers - also the witness's list. */
    static List<String> quests() {
        // Lists the quest keys in story order, not in numeric order; first-saga numbers
        // interleave, so 16 comes between 2 and 3. sites, flow and selfTest all walk this list. A
        // quest left out here gets no site, no listing and no checks, even if table defines its
        // scene.
        List<String> out = new ArrayList<>();
        // 22 first-saga keys, with each number from 1 to 22 appearing exactly once.
        for (int n : new int[] {1, 2, 16, 3, 4, 17, 5, 6, 18, 7, 8, 9, 19, 10, 11, 20, 12, 21, 22, 13, 14, 15}) out.add(androidKey(n));
        // Then future_saga:1 to future_saga:7, giving 29 keys in all.
        for (int n = 1; n <= 7; n++) out.add(futureKey(n));
        // A new list is built on each call, so a caller may change it without affecting later
        // calls.
        return out;
    }

    // ---- Staging ----

    static void sites() {
        // First pass. A quest gets an adopting site only when its scene waits, names a waiting
        // foe, and Encounters already knows a site for it. The site is then tied to that foe's
        // take.
        for (String quest : quests()) {
            // Reads the shared SuperScenes.SCENES map, not a table parameter as flow does. A quest
            // without an entry in that map is skipped.
            SuperScenes.Scene scene = SuperScenes.SCENES.get(quest);
            Encounters.Site site = Encounters.siteOf(quest);
            // Null when the scene is missing or does not wait. Non-waiting scenes, such as android
            // 13 to 15 and every talk-only quest, are therefore left out of this pass.
            String waited = scene == null || !scene.waits ? null : SuperTakes.waitingFoe(scene);
            if (site != null && waited != null) {
                // The take name replaces each ':' in the foe key with '_', so "foe:saga_a19"
                // becomes "super.take.foe_saga_a19". A waiting scene whose quest has no site from
                // Encounters.siteOf gets nothing here.
                Encounters.register(quest, Encounters.adopting(site,
                        "super.take." + waited.replace(':', '_')));
            }
        }
        // Talks beside DragonMineZ' own figures.
        Encounters.register(androidKey(3), beside(Level.f_46428_,
                androidKey(3), "dragonminez:master_trunks", null, "Trunks at his time machine"));
        // Second pass: talks next to figures the library places itself. Android 3 passes no NPC id
        // (null), so its site shows only while a live body of the master type is within reach.
        // Quests 17 and 21 can fall back to the quest NPC ids given here. None of these three
        // scenes waits, so the first pass registered nothing for them.
        Encounters.register(androidKey(17), beside(Level.f_46428_,
                androidKey(17), "dragonminez:master_goku", "goku", "Goku's house"));
        // Found first by figure type "dragonminez:master_dende" near the player, then by the quest
        // NPC id "dende". The site is only lit while android_saga:21 is open.
        Encounters.register(androidKey(21), beside(Level.f_46428_,
                androidKey(21), "dragonminez:master_dende", "dende", "Dende on Kami's Lookout"));
        // The door of Gero's lab counts only while its quest is open.
        Encounters.register(androidKey(18), whileOpen(androidKey(18), Encounters.template(Level.f_46428_,
                DMZStructures.GERO_LAB, "dragonminez:gero_lab_surface", new Vec3(1.5, 1.0, 6.5),
                "the door of Dr. Gero's lab", false)));
        // The time machine in the future city, for the first and the last future quest.
        Encounters.Site machine = Encounters.futureCity(new Vec3(128.5, 64.0, -9.5), "Trunks' time machine");
        // A player who holds both future_saga:1 and future_saga:7 open at once would see the
        // machine offered for each quest, at the same spot.
        Encounters.register(futureKey(1), whileOpen(futureKey(1), machine));
        Encounters.register(futureKey(7), whileOpen(futureKey(7), machine));
    }

    /**
     * A site beside the nearest live figure {@code type}, or else beside the quest NPC
     * {@code npc}, while the quest is open.
     */
    static Encounters.Site beside(ResourceKey<Level> world,
                                  String quest, String type, String npc, String place) {
        // A new anonymous site is built per call, and nothing is cached. Every spot() call
        // searches again, so the spot follows the figure if it moves.
        return new Encounters.Site() {
            @Override
            public net.minecraft.resources.ResourceKey<Level> dimension() {
                // Fixed to the world passed in; spot also refuses any level whose key differs from
                // it.
                return world;
            }

            @Override
            public Vec3 spot(net.minecraft.server.level.ServerLevel level,
                             net.minecraft.server.level.ServerPlayer near) {
                // Returns null, meaning no spot, when there is no player, the player is in another
                // level, or the quest is not accepted or is already completed. For example, a
                // player who has finished android_saga:17 no longer gets Goku's house as a spot.
                if (near == null || level.m_46472_() != world || !open(near, quest)) return null;
                // Looks for the nearest live figure of the given type within BESIDE_REACH (96) of
                // the player's position, through SaiyanScenes.near.
                Entity body = SaiyanScenes.near(level, near.m_20182_(), type, BESIDE_REACH);
                // Falls back to a quest NPC only when no figure was found and an NPC id was given.
                // With npc null, as for android 3, a missing figure means no spot.
                if (body == null && npc != null) {
                    // Collects the quest NPCs in a box around the player, grown by BESIDE_REACH,
                    // whose getNpcId equals the given id exactly.
                    java.util.List<com.dragonminez.common.init.entities.questnpc.QuestNPCEntity> found =
                            level.m_6443_(com.dragonminez.common.init.entities.questnpc.QuestNPCEntity.class,
                                    near.m_20191_().m_82400_(BESIDE_REACH),
                                    n -> npc.equals(n.getNpcId()));
                    // Takes the first match in the order the level returns them. With several NPCs
                    // of the same id in reach, this is not necessarily the nearest one.
                    if (!found.isEmpty()) body = found.get(0);
                }
                // The spot is the found body's own position. It is null again when neither search
                // found a body.
                return body == null ? null : body.m_20182_();
            }

            @Override
            public String place() {
                // The label the caller passed, such as "Goku's house". flow's heading prints the
                // place() of whatever site Encounters.siteOf returns for the quest.
                return place;
            }

            @Override
            public boolean stands() {
                // Always false for this kind of site, whatever body it finds.
                return false;
            }
        };
    }

    /** A site lit only while its quest is open (accepted, not completed). */
    static Encounters.Site whileOpen(String quest, Encounters.Site site) {
        // Wraps a site and changes only when it counts. dimension and place pass straight through,
        // and spot is gated by open.
        return new Encounters.Site() {
            @Override
            public net.minecraft.resources.ResourceKey<Level> dimension() {
                return site.dimension();
            }

            @Override
            public Vec3 spot(net.minecraft.server.level.ServerLevel level,
                             net.minecraft.server.level.ServerPlayer near) {
                // The wrapped site is asked only when there is a player and the quest is accepted
                // and not completed, so it never receives a null player from here.
                // android_saga:18's lab door, for example, answers until the player completes that
                // quest, and null after that.
                return near != null && open(near, quest) ? site.spot(level, near) : null;
            }

            @Override
            public String place() {
                return site.place();
            }

            @Override
            public boolean stands() {
                // Always false here, even if the wrapped site itself would answer true.
                return false;
            }
        };
    }

    /**
     * Used as a reach in three places: the figure search and the NPC box around the player in
     * beside, and the box around a downed enemy in others. Enemies of the same quest farther than
     * this from the downed one are not counted. A fight spread wider than 96 can therefore end at
     * the first enemy down.
     */
    static final double BESIDE_REACH = 96.0;

    /**
     * True only when the player's stats exist, they carry quest data, and the quest is accepted
     * but not completed. Missing stats or missing quest data count as not open, so sites stay dark
     * instead of throwing.
     */
    private static boolean open(net.minecraft.server.level.ServerPlayer player, String quest) {
        com.dragonminez.common.stats.StatsData d = com.dragonminez.common.stats.StatsProvider
                .get(com.dragonminez.common.stats.StatsCapability.INSTANCE, player).orElse(null);
        return d != null && d.getPlayerQuestData() != null
                && d.getPlayerQuestData().isQuestAccepted(quest)
                && !d.getPlayerQuestData().isQuestCompleted(quest);
    }

    // ---- Rules ----

    /** The world's own future Trunks is hidden during future quests 2 to 6. */
    static boolean hidesWorldTrunks(String quest) {
        // Takes the quest number from FutureScenes.number and accepts 2 to 6 inclusive. selfTest
        // pins both edges: future 2 and 6 must hide, while future 1 and 7 and android 3 must not,
        // because those are the talks held beside the world's own Trunks.
        int rest = FutureScenes.number(quest);
        return rest >= 2 && rest <= 6;
    }

    /**
     * One fight, several enemies: the first figure down does not end the conflict while another
     * one of the same quest still stands - the end comes with the last one down.
     */
    static boolean waitsForLast(int othersStanding) {
        // The argument is the count of other standing enemies; any positive count means wait, and
        // zero or a negative value lets the scene end. With two enemies of one quest, the first
        // one down sees 1 other and waits, and the second sees 0 and ends the scene.
        return othersStanding > 0;
    }

    /** Enemy-down hook: the scene's down handling runs only once no other enemy of the quest stands. */
    static void onDown(net.minecraft.server.level.ServerLevel level,
                       net.minecraft.world.entity.LivingEntity enemy,
                       net.minecraft.server.level.ServerPlayer owner, String questKey) {
        // While another enemy still stands, the down is dropped here entirely and
        // SuperScenes.onDown never sees it. The scene's down words and downing therefore run once,
        // for the last enemy.
        if (!waitsForLast(others(level, enemy, owner, questKey))) {
            SuperScenes.onDown(level, enemy, owner, questKey); // the last one ends the scene
        }
    }

    /**
     * Enemy-ended hook: while others of the quest still stand, the downed enemy gets a standing
     * figure of its own and waits; the last one ends the scene.
     */
    static void onEnded(net.minecraft.server.level.ServerLevel level,
                        net.minecraft.world.entity.LivingEntity enemy,
                        net.minecraft.server.level.ServerPlayer owner, String questKey) {
        // Recounts at the moment this enemy's fight ends, so the count can differ from the one
        // onDown saw if others fell in between. An enemy that still has company is replaced by a
        // standing figure and does not reach the scene's end handling.
        if (waitsForLast(others(level, enemy, owner, questKey))) {
            String home = owner.m_20148_() + ":cellfuture.waits." + SaiyanScenes.typeId(enemy).replace(':', '_');
            net.minecraft.world.entity.Entity spared = ClassicScenes.spawnFigure(level, SaiyanScenes.typeId(enemy),
                    enemy.m_20182_(), owner.m_20182_(), -1, home, false);
            // The figure is held in place only when the spawn returned a body. A failed spawn is
            // still logged and still waits, because the return below runs in either case.
            if (spared != null) ClassicScenes.staysHere(level, home, owner.m_20148_());
            // Logged at info level with the quest, the player's name, the enemy type and its block
            // position, so the waiting can be followed in the server log.
            DMZSparking.LOGGER.info("[Story] {} for {}: {} is down first at {} - waits for the last one.",
                    questKey, owner.m_36316_().getName(), SaiyanScenes.typeId(enemy),
                    enemy.m_20183_().m_123344_());
            // Returning here means SuperScenes.onEnded is not called for this enemy at all.
            return;
        }
        // No other enemy stands, so the saga's normal end handling runs for this last one.
        SuperScenes.onEnded(level, enemy, owner, questKey);
    }

    private static int others(net.minecraft.server.level.ServerLevel level,
                              net.minecraft.world.entity.LivingEntity enemy,
                              net.minecraft.server.level.ServerPlayer owner, String questKey) {
        // Any null argument yields zero, which makes both hooks behave as for a single enemy and
        // hand straight on to SuperScenes.
        if (level == null || enemy == null || owner == null) return 0;
        // Compared as a string with the scene owner that StoryController.sceneOwnerOf reads from
        // each candidate's persistent data.
        String ownerName = owner.m_20149_();
        // Counts entities in the box around the downed enemy that are not that enemy, are living
        // with m_6084_ true, are not down according to ClassicEnds.isDown, carry the same
        // "dmz_quest_key", and belong to the same owner. An enemy from another player's run of the
        // same quest does not hold this one back.
        return level.m_6249_(null, enemy.m_20191_().m_82400_(BESIDE_REACH), other -> other != enemy
                && other instanceof net.minecraft.world.entity.LivingEntity living && living.m_6084_()
                && !ClassicEnds.isDown(other)
                && questKey.equals(other.getPersistentData().m_128461_("dmz_quest_key"))
                && ownerName.equals(StoryController.sceneOwnerOf(level.m_7654_(), other.getPersistentData()))).size();
    }

    // ---- Completion ----

    // Nothing of ours happens on completion.
    static void onCompleted(net.minecraft.server.level.ServerLevel level,
                            net.minecraft.server.level.ServerPlayer member, String questKey, boolean leads) {
    }

    // ---- Witnesses ----

    /** Checks the scene table against the plan and the saga's rules; one line per failure. */
    static List<String> selfTest(java.util.Map<String, SuperScenes.Scene> table) {
        // Collects failures only; an empty list means every check passed.
        List<String> fails = new ArrayList<>();
        for (String problem : flow(table)) {
            // Only ERROR lines and "no scene" lines from flow count; DEVIATION lines and beat
            // lines are informational. trim drops flow's two-space indent. flow's ERROR lines name
            // the figure but not the quest, for example "cellfuture: ERROR gero is null, the table
            // ...".
            if (problem.contains("ERROR") || problem.endsWith("no scene")) {
                fails.add("cellfuture: " + problem.trim());
            }
        }
        for (String quest : quests()) {
            SuperScenes.Scene scene = table.get(quest);
            // Missing scenes were already reported through flow's "no scene" lines, so the
            // per-quest checks below skip them.
            if (scene == null) continue;
            // The scene's end must match the saga's rule for the quest.
            ClassicEnds.End rule = AndroidScenes.number(quest) > 0
                    ? AndroidScenes.endFor(quest) : FutureScenes.endFor(quest);
            // The rule comes from AndroidScenes when its number() is positive for the key, and
            // from FutureScenes otherwise. Enum values are compared by identity, so two nulls
            // agree.
            if (scene.end != rule) {
                fails.add("cellfuture: " + quest + " ends " + scene.end + " in its scene but "
                        + rule + " by its rule");
            }
            // A staged fight shows its reason - a voice other than the allies in the gather - and
            // ends with words and a downing.
            if (scene.staged() && scene.end != null) {
                // A reason is seen when some gather line has a non-empty speaker whose lower-cased
                // name is not in the allies list. For android_saga:1, "Mecha Frieza" becomes
                // "mecha frieza", which is not "ftrunks_ssj", so the reason is seen.
                boolean seenReason = scene.gather.stream().anyMatch(line -> !line.speaker().isEmpty()
                        && !scene.allies.contains(line.speaker().toLowerCase(java.util.Locale.ROOT)));
                // A staged scene with an end of its own needs at least one ends line, a down line
                // and that reason.
                if (scene.ends.isEmpty() || scene.down == null || !seenReason) {
                    fails.add("cellfuture: " + quest + "'s conflict is not seen with its reason and its ending");
                }
            }
            // A staged scene that DragonMineZ ends must say something after it.
            if (scene.staged() && scene.end == null && scene.after.isEmpty()) {
                // A staged scene with a null end is ended by the library, as in android_saga:19.
                // It then needs at least one after line so the player hears something.
                fails.add("cellfuture: " + quest + " ends by DragonMineZ but says nothing after it");
            }
            // At every take of the opening, each character stands in one body only.
            for (List<SuperTakes.Take> stages : List.of(scene.opening, scene.closing)) {
                // computed runs from 0 to the take count inclusive, so the standing is checked
                // before any take and after each one, for both the opening and the closing.
                for (int computed = 0; computed <= stages.size(); computed++) {
                    java.util.Map<String, Integer> seen = new java.util.LinkedHashMap<>();
                    SuperTakes.standing(stages, computed).forEach((body, stand) -> {
                        // Only bodies that are shown count. They are grouped by
                        // SuperTakes.character, so two forms of one character shown at the same
                        // moment count as two.
                        if (stand.shown()) seen.merge(SuperTakes.character(body), 1, Integer::sum);
                    });
                    // Copied into an effectively final variable so the lambda below can use it.
                    int t = computed;
                    seen.forEach((who, bodies) -> {
                        // Counts above one are reported only for the opening. Swap steps in the
                        // openings, such as the one in android 1 or future 4, must leave one shown
                        // body per character at each take for this to pass.
                        if (bodies > 1 && stages == scene.opening) {
                            fails.add("cellfuture: " + bodies + " of " + who + " at take " + t + " of " + quest);
                        }
                    });
                }
            }
            // Every moved figure other than a foe needs a body type.
            for (SuperTakes.Take take : scene.opening) {
                for (SuperTakes.Step step : take.steps()) {
                    // A figure that SuperTakes.foe rejects must have a type from
                    // SuperTakes.typeOf, while foes are exempt. Only opening takes are checked
                    // here.
                    if (!SuperTakes.foe(step.who()) && SuperTakes.typeOf(step.who()) == null) {
                        fails.add("cellfuture: " + quest + " moves " + step.who() + ", who has no body");
                    }
                }
            }
            // A figure that lands must not first be set on the ground, unless it joins at half.
            for (Map.Entry<String, Regie.Part> part : scene.cast.entrySet()) {
                // Finds the first opening step that names this cast figure. The first == null
                // guard keeps later steps from overwriting it.
                SuperTakes.Step first = null;
                for (SuperTakes.Take take : scene.opening) {
                    for (SuperTakes.Step step : take.steps()) if (first == null && step.who().equals(part.getKey())) first = step;
                }
                // Fails a landing figure whose first step is a SET with up() zero or less, unless
                // it joins at half. A landing figure that the opening never moves passes, as do
                // figures placed by setHigh first.
                if (part.getValue().arrival() == Regie.Arrival.LANDS && first != null
                        && first.what() == SuperTakes.Do.SET && first.up() <= 0 && !scene.joins.contains(part.getKey())) {
                    fails.add("cellfuture: " + quest + "'s " + part.getKey() + " lands, but its first take sets it on the ground");
                }
            }
            // The scene's line keys belong to its own saga.
            int saga = SuperScenes.saga(quest);
            // Line keys must start with "super.", then the saga's entry in SuperScenes.SHORT, then
            // a dot. A scene copied from the other saga without changing its keys is caught here.
            if (!scene.lineKey.startsWith("super." + SuperScenes.SHORT.get(saga) + ".")) {
                fails.add("cellfuture: " + quest + " speaks with another saga's keys");
            }
        }
        // Only foes may perish.
        for (String quest : quests()) {
            // Second walk over the quests, this time for exits: PERISHES is allowed only where
            // SuperTakes.foe accepts the role.
            SuperScenes.Scene scene = table.get(quest);
            if (scene == null) continue;
            for (java.util.Map.Entry<String, Regie.Part> part : scene.cast.entrySet()) {
                boolean gone = part.getValue().exit() == Regie.Exit.PERISHES;
                if (gone && !SuperTakes.foe(part.getKey())) {
                    fails.add("cellfuture: " + quest + " lets " + part.getKey() + " perish - nobody of the player's side dies by our hand");
                }
            }
        }
        // These quests' enemies die in the canon: a foe of theirs must perish.
        for (String quest : List.of(androidKey(1), androidKey(5), androidKey(15), futureKey(6))) {
            // For these four quests, a missing scene counts as a failure too, unlike in the loops
            // above, which skip missing scenes.
            SuperScenes.Scene scene = table.get(quest);
            if (scene == null || scene.cast.entrySet().stream().noneMatch(
                    part -> SuperTakes.foe(part.getKey()) && part.getValue().exit() == Regie.Exit.PERISHES)) {
                fails.add("cellfuture: " + quest + "'s enemy dies in the canon but does not perish");
            }
        }
        // Android 17's fight has no Cell in its cast or its lines.
        SuperScenes.Scene meeting = table.get(androidKey(9));
        // Fails when the scene is missing, when any cast role maps to the character "cell", or
        // when any line text contains "Cell" with a capital C.
        if (meeting == null
                || meeting.cast.keySet().stream().anyMatch(role -> "cell".equals(SuperTakes.character(role)))
                || meeting.lines().stream().anyMatch(line -> line.text().contains("Cell"))) {
            fails.add("cellfuture: Android 17's fight still has Cell in it");
        }
        // Future 5: Gohan falls at half and is carried off.
        meeting = table.get(futureKey(5));
        // Requires fallsAtHalf to be exactly "fgohan_ssj" and that figure to be cast with the
        // CARRIED_OFF exit.
        if (meeting == null || !"fgohan_ssj".equals(meeting.fallsAtHalf)
                || meeting.cast.get("fgohan_ssj") == null
                || meeting.cast.get("fgohan_ssj").exit() != Regie.Exit.CARRIED_OFF) {
            fails.add("cellfuture: Future 5 is not Gohan's last fight - he does not fall, or is not carried home");
        }
        // Future 2 to 5 open as Trunks' memory.
        for (int n = 2; n <= 5; n++) {
            // The first gather line must contain "memory" or "remembering", case-sensitive. Future
            // 2's "(remembering)" and future 3 to 5's "(Trunks' memory)" pass.
            SuperScenes.Scene scene = table.get(futureKey(n));
            if (scene == null || scene.gather.isEmpty()
                    || (!scene.gather.get(0).text().contains("memory") && !scene.gather.get(0).text().contains("remembering"))) {
                fails.add("cellfuture: Future " + n + " does not open as Trunks' memory");
            }
        }
        // Talks beside a world's own figure cast no second one of him and have talk of their own.
        for (String quest : List.of(androidKey(3), androidKey(17), androidKey(21),
                futureKey(1), futureKey(7))) {
            SuperScenes.Scene scene = table.get(quest);
            // The figure the world supplies itself is "ftrunks" for android 3 and future 1 and 7,
            // "goku" for android 17, and "dende" for android 21. A cast role that maps to that
            // character fails, and so does an empty open list.
            String world = androidKey(3).equals(quest) || futureKey(1).equals(quest) || futureKey(7).equals(quest) ? "ftrunks"
                    : androidKey(17).equals(quest) ? "goku" : "dende";
            if (scene == null || scene.cast.keySet().stream().anyMatch(
                    role -> SuperTakes.character(role).equals(world)) || scene.open.isEmpty()) {
                fails.add("cellfuture: " + quest + " sets a second " + world
                        + " beside the world's own, or has no talk");
            }
        }
        // A fight with two enemies waits for the last one; a single one ends.
        if (!waitsForLast(1) || waitsForLast(0)) fails.add("cellfuture: a two-enemy fight ends at its first enemy, or a single one never ends");
        // The world's own Trunks is hidden in future quests 2 to 6 only.
        if (!hidesWorldTrunks(futureKey(2)) || !hidesWorldTrunks(futureKey(6))
                || hidesWorldTrunks(futureKey(1)) || hidesWorldTrunks(futureKey(7))
                || hidesWorldTrunks(androidKey(3))) {
            // Reached when future 2 or 6 does not hide the world's Trunks, or when future 1,
            // future 7 or android 3 does. The edges of hidesWorldTrunks' range are pinned here.
            fails.add("cellfuture: the future's own Trunks is hidden at his own talks, or seen beside ours in a fight");
        }
        // A copy of Android 17's scene with Cell in its cast must be caught by flow.
        java.util.Map<String, SuperScenes.Scene> mutant = new java.util.LinkedHashMap<>(table);
        // Works on a copy of android 9 inside a separate LinkedHashMap copy of the table, so the
        // table passed in keeps its own entry.
        SuperScenes.Scene clash = table.get(androidKey(9)) == null ? null : table.get(androidKey(9)).copy();
        if (clash != null) {
            // The copy's cast becomes only the foe and "cell_perfect". flow then lists
            // "cell_perfect" as cast without a plan row, and the plan's "a18", "a16" and
            // "piccolo_kami" as missing. All of these are ERROR lines, so selfTestShallow returns
            // false and no failure is added.
            clash.cast = java.util.Map.of("foe:saga_a17", new Regie.Part(Regie.Arrival.PRESENT, Regie.Exit.STAYS),
                    "cell_perfect", new Regie.Part(Regie.Arrival.LANDS, Regie.Exit.STAYS));
            mutant.put(androidKey(9), clash);
            // A true result would mean flow accepted a Cell in Android 17's cast, and that is the
            // failure recorded.
            if (selfTestShallow(mutant)) fails.add("cellfuture: a mutant Android 17 with Cell in it was not caught");
        }
        // When android 9 is missing from the table, the mutant check is skipped; the missing scene
        // is already reported above.
        return fails;
    }

    /** Whether flow reports no error for the given table. */
    private static boolean selfTestShallow(java.util.Map<String, SuperScenes.Scene> table) {
        // Stops at the first ERROR line. "no scene" lines do not count here, unlike in selfTest.
        for (String line : flow(table)) if (line.contains("ERROR")) return false;
        return true;
    }

    // ---- Flow ----

    /**
     * Lists every quest of the saga in beats: its place, its takes with their timing and words,
     * the fight, the end and the cast, set against the planning table.
     */
    static List<String> flow(Map<String, SuperScenes.Scene> table) {
        // Only builds a listing: it reads the given map, PLAN, quests() and the site registry, and
        // changes none of them.
        List<String> lines = new ArrayList<>();
        for (String quest : CellFuture.quests()) {
            SuperScenes.Scene scene = table.get(quest);
            // A missing scene yields one line ending in "no scene", which selfTest picks up by
            // that suffix.
            if (scene == null) {
                lines.add(quest + ": no scene");
                continue;
            }
            Encounters.Site site = Encounters.siteOf(quest);
            // The heading gives the quest, its line key, the place from Encounters.siteOf (or a
            // note that there is none) and how the scene starts. Non-staged scenes start by open
            // talk or with completion words; staged ones start on arrival when they wait, and when
            // the fight begins otherwise.
            lines.add("== " + quest + " (" + scene.lineKey + ") at "
                    + (site == null ? "no place of its own (offline: Encounters not started, or"
                            + " CellArena's ring)" : site.place())
                    + (!scene.staged() ? (scene.open.isEmpty()
                            ? " - words at DragonMineZ' completion"
                            : " - talk beside the world's figure")
                            : (scene.waits ? " - scene on arrival, then the click"
                                    : " - scene when the fight begins (enemies held)")));
            // Times are kept in ticks and printed as seconds at 20 ticks per second, and the
            // opening starts at 10 ticks. Each take adds 30, plus 50 per spoken line, plus 30. For
            // android 1, whose takes speak 1, 1, 1, 1 and 2 lines, this gives 0.5, 6.0, 11.5, 17.0
            // and 22.5 s, and "scene over" at 30.5 s.
            long eta = 10;
            // Openings speak from gather when the scene is staged and from open otherwise; said()
            // indexes into this list.
            List<SuperScenes.Line> speaker = scene.staged() ? scene.gather : scene.open;
            for (int i = 0; i < scene.opening.size(); i++) {
                SuperTakes.Take take = scene.opening.get(i);
                lines.add(String.format(java.util.Locale.ROOT, "  t=%5.1f s take %d:%s%s",
                        eta / 20.0, i + 1, moves(take), said(take, speaker)));
                // A take with says(4, 5) adds 30 + 2 × 50 + 30 = 160 ticks, which is 8 s. A take
                // with says() adds 60 ticks, 3 s.
                eta += 30 + take.lines().length * 50 + 30;
            }
            // A scene without opening takes, such as the after-only quests, gets no "scene over"
            // line.
            if (!scene.opening.isEmpty()) {
                // Waiting scenes name the foe from SuperTakes.waitingFoe that holds until the
                // click. Other staged scenes note that the enemies fight, and non-staged ones hand
                // over to the library.
                lines.add(String.format(java.util.Locale.ROOT, "  t=%5.1f s scene over%s",
                        eta / 20.0, scene.waits ? " - start lock off; " + SuperTakes.waitingFoe(scene)
                                + " waits for the click (or START)" : (scene.staged() ? " - the enemies fight"
                                : " - DragonMineZ' own talk or delivery")));
            }
            // Arrivals are listed in the order of the scene's cast map; exits follow after the end
            // lines.
            for (Map.Entry<String, Regie.Part> presence : scene.cast.entrySet()) {
                lines.add("  arrival " + presence.getKey() + ": " + presence.getValue().arrival());
            }
            // Fight details are listed only for staged scenes.
            if (scene.staged()) {
                lines.add("  fight: " + (scene.fighter == null ? "nobody fights beside the player"
                        : scene.fighter + " fights beside the player")
                        + (scene.allies.isEmpty() ? "" : "; with " + scene.allies)
                        + (scene.rivals.isEmpty() ? "" : "; watching " + scene.rivals));
                // A turn at 0.5 prints as "at 50 %". falls() chooses "lies as" instead of "turns
                // into".
                for (SuperScenes.Turn turn : scene.turns) {
                    lines.add(String.format(java.util.Locale.ROOT, "  at %.0f %%: %s%s",
                            turn.at() * 100, turn.falls() ? "lies as " : "turns into ", turn.form()));
                }
                // Only the first half line is quoted, followed by who lies from then on and who
                // lands.
                if (!scene.half.isEmpty()) {
                    lines.add("  at 50 %: " + scene.half.get(0).text()
                            + (scene.fallsAtHalf == null ? "" : " - " + scene.fallsAtHalf + " lies from here")
                            + (scene.joins.isEmpty() ? "" : "; " + scene.joins + " land"));
                }
                // The end is always labelled "at 1 %". A null end stands for the library's own
                // kill or spar end, and a finisher is named when one is set.
                lines.add("  at 1 %: " + (scene.end == null ? "DragonMineZ' own end (kill / spar)"
                        : scene.end + (scene.finisher == null ? "" : " by " + scene.finisher)));
            }
            // End times count from 50 ticks, which is 2.5 s.
            long dead = 50;
            // SuperTakes.spoken picks the closing takes for the number of ends lines. When it
            // returns none, the ends are listed one by one, 70 ticks apart: 2.5, 6.0 and 9.5 s for
            // three lines.
            List<SuperTakes.Take> endTakes = SuperTakes.spoken(scene.closing, scene.ends.size());
            if (endTakes.isEmpty()) {
                for (SuperScenes.Line line : scene.ends) {
                    lines.add(String.format(java.util.Locale.ROOT, "  end +%4.1f s %s: %s",
                            dead / 20.0, line.speaker().isEmpty() ? "(seen)" : line.speaker(), line.text()));
                    dead += 70;
                }
                // How the enemy leaves is printed only in this branch, and only when it is not
                // STAY, together with any goWith figures.
                if (scene.leaves != SuperScenes.Leave.STAY) {
                    lines.add("  then the enemy " + scene.leaves
                            + (scene.goWith.isEmpty() ? "" : " with " + scene.goWith));
                }
            } else {
                for (SuperTakes.Take take : endTakes) {
                    lines.add(String.format(java.util.Locale.ROOT, "  end +%4.1f s%s%s",
                            dead / 20.0, moves(take), said(take, scene.ends)));
                    // Same spacing as in the opening: 30 + 50 per line + 30. A closing take with
                    // says() adds 3 s.
                    dead += 30 + take.lines().length * 50 + 30;
                }
            }
            // After lines are listed for every scene, staged or not.
            for (SuperScenes.Line line : scene.after) {
                lines.add("  after DragonMineZ' completion: "
                        + (line.speaker().isEmpty() ? "(seen)" : line.speaker()) + ": " + line.text());
            }
            for (Map.Entry<String, Regie.Part> presence : scene.cast.entrySet()) {
                lines.add("  end " + presence.getKey() + ": " + presence.getValue().exit());
            }
            // Each planned figure is set against the cast: deviations are listed with their
            // reason, a different arrival or exit is an error.
            for (Planned planned : CellFuture.PLAN) {
                // Rows for other quests are skipped; the whole of PLAN is scanned once for each
                // quest.
                if (!planned.quest().equals(quest)) continue;
                Regie.Part part = scene.cast.get(planned.figure());
                // The reason is printed whether or not the entry matches, so a DEVIATION line
                // alone says nothing about correctness.
                if (planned.deviation() != null) {
                    lines.add("  DEVIATION " + planned.figure() + ": " + planned.deviation());
                }
                // A missing figure, or a different arrival or exit, is an ERROR. String.valueOf
                // prints "null" when the figure is missing.
                if (part == null || part.arrival() != planned.arrival() || part.exit() != planned.exit()) {
                    lines.add("  ERROR " + planned.figure() + " is "
                            + String.valueOf(part) + ", the table " + planned.arrival() + " / "
                            + planned.exit());
                }
            }
            // A figure that is cast but not in the plan is an error too.
            for (String staged : scene.cast.keySet()) {
                // The reverse direction: each cast key must have a row for this same quest, and a
                // row for another quest does not count.
                if (CellFuture.PLAN.stream().noneMatch(planned ->
                        planned.quest().equals(quest) && planned.figure().equals(staged))) {
                    lines.add("  ERROR " + staged + " is cast, but the table's row does not name it");
                }
            }
        }
        return lines;
    }

    /**
     * Writes one group per step: what, who, and "-> other" when set. Each cue then follows as "fx"
     * with its place when at() is not null.
     */
    private static String moves(SuperTakes.Take take) {
        StringBuilder out = new StringBuilder();
        for (SuperTakes.Step step : take.steps()) {
            out.append(' ').append(step.what()).append(' ').append(step.who())
                    .append(step.other() != null ? " -> " + step.other() : "");
        }
        for (SuperTakes.Cue cue : take.cues()) {
            out.append(" fx ").append(cue.fx()).append(cue.at() == null ? "" : " at " + cue.at());
        }
        return out.toString();
    }

    /**
     * Appends " | speaker: text" for each line index, with "(seen)" for an empty speaker. Indices
     * at or past the list's size are skipped without notice.
     */
    private static String said(SuperTakes.Take take, List<SuperScenes.Line> speaker) {
        StringBuilder out = new StringBuilder();
        for (int written : take.lines()) {
            if (written < speaker.size()) out.append(" | ")
                    .append(speaker.get(written).speaker().isEmpty() ? "(seen)" : speaker.get(written).speaker())
                    .append(": ").append(speaker.get(written).text());
        }
        return out.toString();
    }
}
