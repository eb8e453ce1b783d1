/*
 * Defines the movies saga's forty story quests and what the story layer does around them. table()
 * configures each quest's scene through a factory supplied by the caller, while PLAN lists, quest
 * by quest, the arrival and exit each cast figure should have; flow() and selfTest() compare the
 * two and report any mismatch as text. At runtime the controller's classic tag keeps one film
 * quest under HELD. onStart sets it and may cancel a start until the quest's scene has played at
 * the site that sites() registered, and onCompleted moves it to the next part of the same film or
 * drops it. onDown and onEnded hold back the end of the two-enemy fights in PAIRS until the
 * owner's last enemy of that quest falls.
 */
package com.nornelio.dmzsparking.story;

import static com.nornelio.dmzsparking.story.ClassicEnds.End.CALMED;
import static com.nornelio.dmzsparking.story.ClassicEnds.End.CONCEDES;
import static com.nornelio.dmzsparking.story.ClassicEnds.End.FELLED_BY_OTHER;
import static com.nornelio.dmzsparking.story.ClassicEnds.End.FRIEND;
import static com.nornelio.dmzsparking.story.ClassicEnds.End.KNOCKOUT;
import static com.nornelio.dmzsparking.story.ClassicEnds.End.RETREATS;
import static com.nornelio.dmzsparking.story.ClassicEnds.End.TRANSFORMATION_ENDS;
import static com.nornelio.dmzsparking.story.Regie.Arrival.APPEARS;
import static com.nornelio.dmzsparking.story.Regie.Arrival.GROWS;
import static com.nornelio.dmzsparking.story.Regie.Arrival.LANDS;
import static com.nornelio.dmzsparking.story.Regie.Arrival.POD;
import static com.nornelio.dmzsparking.story.Regie.Arrival.PRESENT;
import static com.nornelio.dmzsparking.story.Regie.Arrival.WALKS_IN;
import static com.nornelio.dmzsparking.story.Regie.Exit.FLIES_OFF;
import static com.nornelio.dmzsparking.story.Regie.Exit.NEXT_SCENE;
import static com.nornelio.dmzsparking.story.Regie.Exit.PERISHES;
import static com.nornelio.dmzsparking.story.Regie.Exit.RETREATS_HURT;
import static com.nornelio.dmzsparking.story.Regie.Exit.STAYS;
import static com.nornelio.dmzsparking.story.Regie.Exit.STAYS_DOWN;
import static com.nornelio.dmzsparking.story.SuperTakes.Fx.FLASH;
import static com.nornelio.dmzsparking.story.SuperTakes.Fx.GROW;
import static com.nornelio.dmzsparking.story.SuperTakes.Fx.LANDING;
import static com.nornelio.dmzsparking.story.SuperTakes.Fx.POTARA;
import static com.nornelio.dmzsparking.story.SuperTakes.foe;
import static com.nornelio.dmzsparking.story.SuperTakes.fly;
import static com.nornelio.dmzsparking.story.SuperTakes.fx;
import static com.nornelio.dmzsparking.story.SuperTakes.go;
import static com.nornelio.dmzsparking.story.SuperTakes.kneel;
import static com.nornelio.dmzsparking.story.SuperTakes.lie;
import static com.nornelio.dmzsparking.story.SuperTakes.off;
import static com.nornelio.dmzsparking.story.SuperTakes.says;
import static com.nornelio.dmzsparking.story.SuperTakes.set;
import static com.nornelio.dmzsparking.story.SuperTakes.setHigh;
import static com.nornelio.dmzsparking.story.SuperTakes.swap;
import static com.nornelio.dmzsparking.story.SuperTakes.take;
import static com.nornelio.dmzsparking.story.SuperTakes.to;
import static com.nornelio.dmzsparking.story.SuperTakes.typeOf;
import static com.nornelio.dmzsparking.story.SuperTakes.up;

import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.afterlife.HellBattlefield;
import com.nornelio.dmzsparking.farworld.FarWorlds;
import com.nornelio.dmzsparking.story.SuperTakes.Cue;
import com.nornelio.dmzsparking.story.SuperTakes.Do;
import com.nornelio.dmzsparking.story.SuperTakes.Step;
import com.nornelio.dmzsparking.story.SuperTakes.Take;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.Vec3;

/**
 * Holds only static members and static data. Per-player state is not kept in fields here: it lives
 * in each controller's classic tag, reached through ClassicScenes.classic(), so every method reads
 * it afresh from the player it is given.
 */
public final class MovieRegie {
    /**
     * Private and empty, so no instance can be made from outside the class.
     */
    private MovieRegie() {
    }

    /**
     * Returns the film quest the controller currently follows, or an empty string when there is
     * none. Every gate is checked before the tag is read, so a null controller, switched-off films
     * or switched-off scenes give "" without touching any player data.
     */
    public static String held(ServerPlayer controller) {
        if (controller == null || !StoryModules.films() || !ClassicScenes.scenesOn()) return "";
        // The value comes from whatever onStart or onCompleted last wrote under HELD in the
        // controller's classic tag. filmQuest() then rejects anything that is neither a movies
        // saga number nor part 1-5 of a Super film.
        String quest = ClassicScenes.classic(controller).m_128461_(HELD);
        if (!filmQuest(quest)) return "";
        // The stats capability may be missing on this player. orElse(null) then makes the method
        // answer "" instead of throwing.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, controller).orElse(null);
        // A quest that DragonMineZ already marks as completed no longer counts as held, even while
        // the tag still names it, so callers never follow a finished quest.
        return data != null && data.getPlayerQuestData() != null
                && !data.getPlayerQuestData().isQuestCompleted(quest) ? quest : "";
    }

    /**
     * Tag key, in the controller's classic tag, of the one film quest in hand. onStart and
     * onCompleted write it; held() and onStart read it.
     */
    static final String HELD = "filmGewaehlt";
    /**
     * Prefix of the tag key where found() keeps a discovered place. The film name is appended, so
     * found(q(5), "wheelo", ...) stores under "filmOrt.wheelo", and every quest that uses that
     * same site object shares the stored place.
     */
    static final String FOUND = "filmOrt.";
    /**
     * First quest number of each of the thirteen films, in ascending order, which film() depends
     * on because it keeps the last entry not above n. Traced: quests 1-3 are film 0, 4-6 film 1,
     * 7-10 film 2, 11-13 film 3, and so on up to 38-40 as film 12. Quest 13 therefore belongs to
     * film 3, while quest 14 starts film 4.
     */
    static final int[] FIRST = {1, 4, 7, 11, 14, 17, 20, 23, 26, 30, 33, 35, 38};
    /**
     * Quest numbers whose fight has two enemies. others() counts the other standing enemies only
     * for these numbers, so in any other quest the first enemy down ends the fight at once.
     */
    static final Set<Integer> PAIRS = Set.of(5, 31);

    /**
     * Builds a movies saga quest key from its number; q(5) gives "movies_saga:5". Scenes, PLAN
     * rows, sites and checks in this class are all keyed through it, so keys compare equal by
     * construction.
     */
    static String q(int n) {
        return "movies_saga:" + n;
    }

    /**
     * Index of this saga in SuperScenes.SAGAS, or -1 when the list does not contain it, as
     * List.indexOf reports. table() passes it to each scene, and selfTest() uses it to look up the
     * short name that the scene's line keys must carry.
     */
    static int saga() {
        return SuperScenes.SAGAS.indexOf("movies_saga:");
    }

    /**
     * Configures all forty scenes through the factory at, which takes the saga index and a quest
     * number and returns the Scene to build on. In each opening take, says(i) indexes into the
     * scene's gather lines, or into its open lines when it is not staged; in each closing take,
     * says(i) indexes into its ends lines, which is how said() reads them. An index past its list
     * is skipped there without notice, so keep each number below the list's size. Every cast(...)
     * row must match a PLAN row for the same quest, figure, arrival and exit, or flow() reports an
     * ERROR.
     */
    static void table(BiFunction<Integer, Integer, SuperScenes.Scene> at) {
        // The saga index is looked up once and reused for all forty scenes.
        int s = saga();
        // Quest 1 uses open() talk and after() lines, with no waits() and no cast, so PLAN has no
        // row for it. sites() gives it the beside() site, which follows the world's master_dende
        // entity, or the "dende" quest NPC, near the player while the quest is accepted and not
        // completed.
        at.apply(s, 1)
                .open("Dende", "Mist is gathering under the lookout. Something Kami once sealed away is stirring.",
                        "Dende", "His name is Garlic Jr. Long ago he fought Kami for this place - and lost.",
                        "Dende", "Now he wants it back, and every life on Earth with it.",
                        "Dende", "Please - stop him before he reaches the lookout.")
                .opening(take(says(0)), take(says(1)), take(says(2)), take(says(3)))
                .after("Dende", "He will come up here. Wait for him on the west court of the lookout.");
        at.apply(s, 2).waits().end(TRANSFORMATION_ENDS).allies("piccolo")
                .cast("foe:saga_garlick_jr", PRESENT, NEXT_SCENE)
                .cast("piccolo", LANDS, STAYS)
                .gather("", "Mist rolls over the court of the lookout. A small figure in a long cape steps out of it.",
                        "Garlic Jr.", "This lookout will be mine. The Dead Zone takes anyone who says no.",
                        "", "Piccolo comes down beside you.",
                        "Piccolo", "He was sealed away once. Let's make him wish he had stayed there.")
                .opening(take(says(0), set("foe:saga_garlick_jr", 0, -7), go("foe:saga_garlick_jr", 0, -1)),
                        take(says(1)),
                        take(says(2), setHigh("piccolo", 2.5, 9, 12), fly("piccolo", 2.5, 5, 0)),
                        take(says(3)))
                .down("Garlic Jr.", "Enough! You have seen nothing yet...")
                .ends("Garlic Jr.", "You fools. Do you really think this is my true power?",
                        "Piccolo", "Stay sharp. Something about him is changing.")
                .closing(take(says(), set("foe:saga_garlick_jr", 0, 0)),
                        take(says(0)), take(says(1)));
        at.apply(s, 3).waits().end(FELLED_BY_OTHER).allies("piccolo", "gohan_kid").fighter("gohan_kid")
                .cast("foe:saga_garlick_jr", PRESENT, NEXT_SCENE)
                .cast("foe:saga_garlick_jr_transformed", PRESENT, PERISHES)
                .cast("piccolo", PRESENT, FLIES_OFF)
                .cast("gohan_kid", WALKS_IN, STAYS)
                .gather("Garlic Jr.", "You think that was all? Behold my true power!",
                        "", "His body swells, his skin turns grey-green - and behind him the air tears open into a dark, howling hole.",
                        "", "A small boy comes running across the court.", "Gohan", "Leave Mister Piccolo alone! ...I'm not scared of you!")
                .opening(take(says(), set("foe:saga_garlick_jr", 0, 0), set("piccolo", 3, 6)),
                        take(says(0)),
                        take(says(1), swap("foe:saga_garlick_jr", "foe:saga_garlick_jr_transformed")),
                        take(says(2), set("gohan_kid", -5, 13), go("gohan_kid", -1.5, 5)),
                        take(says(3)))
                .half("", "The Dead Zone pulls at everything on the court.",
                        "Piccolo", "Hold on! Don't let it drag you in!")
                .down("Garlic Jr.", "No... no! The Dead Zone - it's pulling ME!")
                .ends("Piccolo", "Hmph. Gohan - you'll train harder from now on.",
                        "Gohan", "Yes, Mister Piccolo!",
                        "", "The hole behind Garlic Jr. howls once more. It takes him - and closes. Nothing of him is left.")
                .closing(take(says(), set("foe:saga_garlick_jr_transformed", 0, 0)),
                        take(says(0)), take(says(1)), take(says(2)));
        // Quest 4 carries only after() lines: no end, no cast, and no entry in sites(). flow()
        // therefore prints them as lines said after DragonMineZ' completion, and the header's
        // place depends on whatever Encounters.siteOf returns for it.
        at.apply(s, 4).after("", "Under the snow something hums - a fortress buried in the ice.",
                "Dr. Kochin", "(over a crackling loudspeaker) Dr. Wheelo has waited fifty years. Bring him the strongest fighter in the world!");
        at.apply(s, 5).waits().end(FRIEND)
                .cast("foe:saga_kid_gohan", PRESENT, STAYS)
                .cast("foe:saga_krillin", PRESENT, STAYS)
                .gather("", "Gohan and Krillin stand in the snow. Their eyes are empty.",
                        "Dr. Kochin", "(over the loudspeaker) Your friends will fight you - to the very end!",
                        "Krillin", "...Target... found...",
                        "", "Don't break them. Break the hold on them.")
                .opening(take(says(0), set("foe:saga_kid_gohan", -1.5, -2), set("foe:saga_krillin", 1.5, -2)),
                        take(says(1)),
                        take(says(2), go("foe:saga_krillin", 1.5, 0), go("foe:saga_kid_gohan", -1.5, 0)),
                        take(says(3)))
                .down("Gohan", "...Mister... Piccolo...? Where am I?")
                .ends("Krillin", "Ow, my head... Did we just - sorry! It was that doctor's machine!",
                        "Gohan", "His voice was in my head the whole time...",
                        "", "The two of them sit down in the snow, shivering, but themselves again.")
                .closing(take(says(), set("foe:saga_kid_gohan", -1.5, 0), set("foe:saga_krillin", 1.5, 0)),
                        take(says(0)), take(says(1)), take(says(2), kneel("foe:saga_kid_gohan"), kneel("foe:saga_krillin")));
        // Finale at the same wheelo site as quest 5, so it reuses the place stored under
        // "filmOrt.wheelo". The enemy arrives GROWS, paired with fx(GROW, ...) in the first take,
        // while goku_film arrives LANDS through a setHigh then fly pair. goku_film is both fighter
        // and finisher. PLAN's row for the enemy carries a note, which flow() prints as a
        // DEVIATION line and never counts as an error.
        at.apply(s, 6).waits().end(FELLED_BY_OTHER).allies("goku_film", "piccolo").fighter("goku_film").finisher("goku_film")
                .cast("foe:saga_dr_wheelo", GROWS, PERISHES)
                .cast("goku_film", LANDS, FLIES_OFF)
                .cast("piccolo", PRESENT, FLIES_OFF)
                .gather("", "The floor of the hall breaks open. A huge machine pushes up out of it - a brain under glass at its top.",
                        "Dr. Wheelo", "Fifty years under the ice! Now I want the body of the strongest!",
                        "", "Goku drops down into the hall.", "Goku", "The strongest? Then you'll have to get past us first.")
                .opening(take(says(0), set("foe:saga_dr_wheelo", 0, -3), fx(GROW, "foe:saga_dr_wheelo"), set("piccolo", 3, 6)),
                        take(says(1)),
                        take(says(2), setHigh("goku_film", -2.5, 10, 14), fly("goku_film", -2.5, 5, 0)),
                        take(says(3)))
                .half("Goku", "Everybody - lend me your energy! Spirit Bomb!",
                        "", "Goku raises both hands to the sky. Light gathers above him.")
                .down("Dr. Wheelo", "My brain... my perfect body... NO!")
                .ends("Piccolo", "Not bad, Goku.", "Goku", "Hehe. Come on - Gohan and Krillin are waiting.",
                        "", "The Spirit Bomb comes down. Wheelo's machine breaks apart in its light - nothing of it is left.")
                .closing(take(says(), set("foe:saga_dr_wheelo", 0, 0)),
                        take(says(0)), take(says(1)), take(says(2)));
        // Like quest 4, quest 7 is words only: after() lines, no cast and no entry in sites().
        at.apply(s, 7).after("", "Far off, beyond the swamps, a tree has broken through the earth - as tall as a mountain, its roots splitting the ground.",
                "", "It drinks the planet dry. If it bears fruit, the Earth is finished. The fight waits at its foot.");
        at.apply(s, 8).waits().end(CONCEDES)
                .cast("foe:saga_goku_mid_base", PRESENT, STAYS)
                .gather("", "Goku waits at the foot of the giant tree, stretching his arms.",
                        "Goku", "Turles' men are everywhere. Show me you can take a real hit.",
                        "Goku", "Just a practice bout - whoever has had enough says stop.",
                        "", "The tree creaks above you.")
                .opening(take(says(0), set("foe:saga_goku_mid_base", 0, -4), go("foe:saga_goku_mid_base", 0, -1)),
                        take(says(1)),
                        take(says(2)),
                        take(says(3)))
                .down("Goku", "Okay, okay - stop! You're good.")
                .ends("Goku", "Hehe, that'll do. Now we go for Turles.",
                        "", "Somewhere above, the tree's branches groan.")
                .closing(take(says(), set("foe:saga_goku_mid_base", 0, 0)), take(says(0)), take(says(1)));
        at.apply(s, 9).waits().end(CALMED).allies("goku_film", "piccolo").rivals("turles")
                .cast("foe:saga_ozaru", PRESENT, NEXT_SCENE)
                .cast("gohan_kid", PRESENT, NEXT_SCENE)
                .cast("goku_film", PRESENT, STAYS)
                .cast("piccolo", LANDS, STAYS)
                .cast("turles", PRESENT, NEXT_SCENE)
                .gather("", "A false moon hangs over the land. Gohan looks up at it - and starts to grow.",
                        "Turles", "(from the rocks) A Saiyan is a Saiyan.",
                        "", "Piccolo comes down beside Goku.", "Goku", "Gohan! It's me! Hold him - don't hurt him!")
                .opening(take(says(), set("gohan_kid", 0, 0), set("goku_film", -2.5, 5),
                                set("turles", -8, -14)),
                        take(says(0), swap("gohan_kid", "foe:saga_ozaru")),
                        take(says(1)),
                        take(says(2), setHigh("piccolo", 2.5, 10, 12), fly("piccolo", 2.5, 5, 0)),
                        take(says(3)))
                .down("Goku", "Now - his tail!")
                .ends("", "Goku is behind the giant ape in one leap and cuts off its tail with the edge of his hand.",
                        "", "The Oozaru shrinks back into a small boy, who falls asleep in the dust.",
                        "Goku", "Sorry, Gohan. Rest a bit.",
                        "Turles", "Hmph. Then I'll take you myself, Kakarot - under my tree.")
                .closing(take(says(), set("foe:saga_ozaru", 0, 0)),
                        take(says(0)),
                        take(says(1), swap("foe:saga_ozaru", "gohan_kid"), lie("gohan_kid")),
                        take(says(2), to("goku_film", "gohan_kid")),
                        take(says(3)));
        at.apply(s, 10).waits().end(FELLED_BY_OTHER).allies("goku_film", "gohan_kid", "piccolo").fighter("goku_film").finisher("goku_film")
                .cast("foe:saga_turles", PRESENT, PERISHES)
                .cast("goku_film", PRESENT, FLIES_OFF)
                .cast("gohan_kid", WALKS_IN, FLIES_OFF)
                .cast("piccolo", PRESENT, FLIES_OFF)
                .gather("", "Turles bites into a glowing fruit. The tree groans.",
                        "Turles", "Kakarot - a low-class warrior like me. Join me, and we'll eat whole worlds.",
                        "Goku", "We look alike. That's where it ends.",
                        "", "Gohan comes running, wide awake again.")
                .opening(take(says(0), set("foe:saga_turles", 0, -3), set("goku_film", -2.5, 5), set("piccolo", 3, 6)),
                        take(says(1), go("foe:saga_turles", 0, -1)),
                        take(says(2)),
                        take(says(3), up("gohan_kid"), go("gohan_kid", -4.5, 6)))
                .half("Goku", "This tree's light belongs to the planet. I'm giving it back - Spirit Bomb!",
                        "Turles", "What?! Stop him!")
                .down("Turles", "The fruit... give me more fruit!")
                .ends("Gohan", "Dad! You did it!", "Goku", "It's over, Gohan. Let's go home.",
                        "", "The Spirit Bomb comes down on Turles and his tree. Both break apart in its light - nothing of him is left.")
                .closing(take(says(), set("foe:saga_turles", 0, 0)), take(says(0)), take(says(1)), take(says(2)));
        at.apply(s, 11).waits().allies("piccolo")
                .cast("foe:saga_slug_soldier", WALKS_IN, STAYS_DOWN)
                .cast("piccolo", LANDS, STAYS)
                .gather("", "A ship falls onto the plain with a roar. Its hatch opens and soldiers pour out.",
                        "", "Piccolo comes down beside you.",
                        "Piccolo", "A Namekian's ship... no. Something that has forgotten what that means.",
                        "", "The soldiers spread out and raise their weapons.")
                .opening(take(says(0), fx(LANDING, 0, -18)),
                        take(says(), set("foe:saga_slug_soldier", 0, -12), go("foe:saga_slug_soldier", 0, -1)),
                        take(says(1), setHigh("piccolo", 2.5, 9, 12), fly("piccolo", 2.5, 5, 0)),
                        take(says(2)),
                        take(says(3)))
                .after("Piccolo", "Those were only his soldiers. Their master is still inside that ship.");
        at.apply(s, 12).waits().end(TRANSFORMATION_ENDS).allies("piccolo")
                .cast("foe:saga_slug", WALKS_IN, NEXT_SCENE)
                .cast("piccolo", PRESENT, STAYS)
                .gather("", "The hatch opens again. An old Namekian in armour steps out, slow and heavy.",
                        "Lord Slug", "A Namekian who stands in my way? How amusing.",
                        "Piccolo", "You're no Namekian of mine.",
                        "Lord Slug", "Then you will freeze with this planet.")
                .opening(take(says(0), set("foe:saga_slug", 0, -12), go("foe:saga_slug", 0, -1), set("piccolo", 3, 6)),
                        take(says(1)),
                        take(says(2)),
                        take(says(3)))
                .down("Lord Slug", "Hrrgh... You leave me no choice.")
                .ends("", "Slug tears off his helmet. His body starts to swell.",
                        "Piccolo", "He's growing! Get back!")
                .closing(take(says(), set("foe:saga_slug", 0, 0)), take(says(0)), take(says(1)));
        at.apply(s, 13).waits().end(FELLED_BY_OTHER).allies("goku_film", "gohan_kid", "piccolo").fighter("goku_film").finisher("goku_film")
                .cast("foe:saga_slug", PRESENT, NEXT_SCENE)
                .cast("foe:saga_slug_giant", PRESENT, PERISHES)
                .cast("goku_film", LANDS, FLIES_OFF)
                .cast("gohan_kid", LANDS, FLIES_OFF)
                .cast("piccolo", PRESENT, FLIES_OFF)
                .gather("", "Slug grows and grows, until his head blots out the sun.",
                        "Lord Slug", "I will freeze this whole planet!",
                        "", "Goku and Gohan come down out of the darkened sky.",
                        "Piccolo", "Namekian ears... Gohan, remember the whistle.")
                .opening(take(says(), set("foe:saga_slug", 0, 0), set("piccolo", 3, 6)),
                        take(says(0), swap("foe:saga_slug", "foe:saga_slug_giant")),
                        take(says(1)),
                        take(says(2), setHigh("goku_film", -2.5, 10, 14), fly("goku_film", -2.5, 5, 0),
                                setHigh("gohan_kid", -4.5, 11, 14), fly("gohan_kid", -4.5, 6.5, 0)),
                        take(says(3)))
                .half("", "Gohan whistles, high and shrill.", "Lord Slug", "AARGH! That sound - my ears!")
                .down("Lord Slug", "Impossible... a Saiyan...!")
                .ends("Goku", "That's for everybody on this planet.",
                        "Gohan", "We did it, Mister Piccolo!",
                        "", "Goku's charged fist goes right through the giant. Slug falls apart into light - nothing of him is left.")
                .closing(take(says(), set("foe:saga_slug_giant", 0, 0)),
                        take(says(0)), take(says(1)), take(says(2)));
        at.apply(s, 14).waits()
                .cast("foe:saga_salza", WALKS_IN, STAYS_DOWN)
                .cast("foe:saga_neiz", WALKS_IN, STAYS_DOWN)
                .cast("foe:saga_dore", WALKS_IN, STAYS_DOWN)
                .gather("", "A ship like Frieza's sets down on the rocks. Three soldiers in white armour walk out and strike a pose.",
                        "Salza", "Cooler's Armored Squadron. Our master wishes to see the monkey who killed his brother.",
                        "Dore", "Hah! This one first!",
                        "Neiz", "Ready when you are, Salza.")
                .opening(take(says(0), fx(LANDING, 0, -18), set("foe:saga_salza", 0, -12),
                                set("foe:saga_neiz", -2, -12), set("foe:saga_dore", 2, -12),
                                go("foe:saga_salza", 0, -1), go("foe:saga_neiz", -2.5, -1.5),
                                go("foe:saga_dore", 2.5, -1.5)),
                        take(says(1)),
                        take(says(2)),
                        take(says(3)))
                .after("", "Behind the three fallen soldiers the ship's ramp hums. Someone else is coming down it.");
        at.apply(s, 15).waits().end(TRANSFORMATION_ENDS).cast("foe:saga_cooler", LANDS, NEXT_SCENE)
                .gather("", "A figure in white and purple comes down out of the sky.",
                        "Cooler", "My brother Frieza was a disgrace. But nobody touches the name of my family.",
                        "", "His tail lashes once against the rock.", "Cooler", "You will do as a warm-up.")
                .opening(take(says(0), setHigh("foe:saga_cooler", 0, -5, 14), fly("foe:saga_cooler", 0, -1, 0)),
                        take(says(1)),
                        take(says(2)),
                        take(says(3)))
                .down("Cooler", "So... you are not completely worthless.")
                .ends("Cooler", "Enough. I will show you a form my brother never reached.",
                        "", "Cooler steps back. The air around him starts to tremble.")
                .closing(take(says(), set("foe:saga_cooler", 0, 0)),
                        take(says(0)), take(says(1)));
        at.apply(s, 16).waits().end(FELLED_BY_OTHER).allies("goku_film_ssj", "gohan_kid", "piccolo").fighter("goku_film_ssj").finisher("goku_film_ssj")
                .cast("foe:saga_cooler", PRESENT, NEXT_SCENE)
                .cast("foe:saga_cooler_5ta", PRESENT, PERISHES)
                .cast("goku_film_ssj", LANDS, FLIES_OFF)
                .cast("gohan_kid", LANDS, FLIES_OFF)
                .cast("piccolo", LANDS, FLIES_OFF)
                .gather("Cooler", "Look closely. This is the form my brother never reached.",
                        "", "His body grows and hardens. A mask closes over his face.",
                        "", "Goku comes down in a golden blaze, Gohan and Piccolo behind him.",
                        "Goku", "Then let's see if you're better at losing than he was.")
                .opening(take(says(0), set("foe:saga_cooler", 0, 0)),
                        take(says(1), swap("foe:saga_cooler", "foe:saga_cooler_5ta")),
                        take(says(2), setHigh("goku_film_ssj", -2.5, 10, 14), fly("goku_film_ssj", -2.5, 5, 0),
                                setHigh("gohan_kid", -4.5, 11, 14), fly("gohan_kid", -4.5, 6.5, 0),
                                setHigh("piccolo", 3, 11, 14), fly("piccolo", 3, 6, 0)),
                        take(says(3)))
                .down("Cooler", "Not like this... not to a monkey!")
                .ends("Goku", "It's over, Cooler.",
                        "Piccolo", "...Good riddance.",
                        "", "Goku's Kamehameha carries Cooler up and away, into the sun. Nothing of him comes back.")
                .closing(take(says(), set("foe:saga_cooler_5ta", 0, 0)),
                        take(says(0)), take(says(1)), take(says(2)));
        // The only scene allowed to cast dende_film: selfTest() reports a problem if any other
        // quest casts that role, or if it does not FLIES_OFF here. Quests 17 to 19 share the fixed
        // NEW_NAMEK_SPOT in FarWorlds.NEW_NAMEK. No end() is set, so the after() line comes after
        // DragonMineZ' own completion.
        at.apply(s, 17).waits().allies("dende_film")
                .cast("foe:saga_gete_robot", WALKS_IN, STAYS_DOWN)
                .cast("dende_film", WALKS_IN, FLIES_OFF)
                .gather("", "The sky over New Namek darkens. A huge metal star hangs above the village.",
                        "", "Dende comes running from the houses.",
                        "Dende", "They are taking everyone up into that star! Please, help them!",
                        "", "Metal robots march out of the star's shadow.")
                .opening(take(says(0)),
                        take(says(1), set("dende_film", -7, 13), go("dende_film", -2.5, 5)),
                        take(says(2)),
                        take(says(3), set("foe:saga_gete_robot", 0, -12), go("foe:saga_gete_robot", 0, -1)))
                .after("Dende", "Thank you! I must look after the others. Be careful - something is still up in that star.");
        at.apply(s, 18).waits().end(RETREATS).leaves(SuperScenes.Leave.FLY)
                .cast("foe:saga_metal_cooler", WALKS_IN, FLIES_OFF)
                .gather("", "Something walks out of the star's shadow - Cooler, made of metal.",
                        "Metal Cooler", "Surprised? I came back. Better than before.",
                        "Metal Cooler", "The people of this planet will power my star. You will power nothing.",
                        "", "His red eyes fix on you.")
                .opening(take(says(0), set("foe:saga_metal_cooler", 0, -12), go("foe:saga_metal_cooler", 0, -1)),
                        take(says(1)),
                        take(says(2)),
                        take(says(3)))
                .down("Metal Cooler", "Damage... repairing. You have not won anything.")
                .ends("Metal Cooler", "Come to the star, if you dare. My core is waiting.",
                        "", "Metal Cooler rises and flies back up into the Big Gete Star.");
        // Finale where the metal core PERISHES; it is PRESENT from the first take at its spot. The
        // two allies land side by side at mirrored offsets, -2 and 2.
        at.apply(s, 19).waits().end(FELLED_BY_OTHER).allies("goku_film_ssj", "vegeta_film_ssj").fighter("goku_film_ssj").finisher("goku_film_ssj")
                .cast("foe:saga_metal_cooler_core", PRESENT, PERISHES)
                .cast("goku_film_ssj", LANDS, FLIES_OFF)
                .cast("vegeta_film_ssj", LANDS, FLIES_OFF)
                .gather("", "Cables pour down out of the star. In their middle, Cooler's face looks out of a huge body of metal.",
                        "Metal Cooler", "Every copy you broke has made me stronger.",
                        "", "Goku and Vegeta come down side by side, both golden.",
                        "Vegeta", "Then we break the machine. Kakarot - don't you dare hold back.")
                .opening(take(says(0), set("foe:saga_metal_cooler_core", 0, -2)),
                        take(says(1)),
                        take(says(2), setHigh("goku_film_ssj", -2, 10, 14), fly("goku_film_ssj", -2, 5, 0),
                                setHigh("vegeta_film_ssj", 2, 10, 14), fly("vegeta_film_ssj", 2, 5, 0)),
                        take(says(3)))
                .half("", "Vegeta's blast cuts one of the giant's arms clean off.",
                        "Vegeta", "Now, Kakarot!")
                .down("Metal Cooler", "Impossible... my calculations...!")
                .ends("Goku", "Everything I've got - take it!",
                        "Vegeta", "Hmph. A machine can't copy a Saiyan's pride.",
                        "", "The core overloads. Cooler's face breaks apart in white light - nothing of him is left.")
                .closing(take(says(), set("foe:saga_metal_cooler_core", 0, 0)),
                        take(says(0)), take(says(1)), take(says(2)));
        at.apply(s, 20).waits()
                .cast("foe:saga_a14", PRESENT, STAYS_DOWN)
                .cast("foe:saga_a15", PRESENT, STAYS_DOWN)
                .gather("", "Snow and silence. Two figures stand at the door of Dr. Gero's old lab.",
                        "Android 14", "Target: Son Goku.",
                        "Android 15", "All others: obstacles. Removing.",
                        "", "Behind them the lab's computer hums - it is still running.")
                .opening(take(says(0), set("foe:saga_a14", -1.5, -1), set("foe:saga_a15", 1.5, -1)),
                        take(says(1)),
                        take(says(2)),
                        take(says(3)))
                .after("", "Deep inside the lab a third capsule hisses open.");
        at.apply(s, 21).waits().end(TRANSFORMATION_ENDS).cast("foe:saga_a13", WALKS_IN, NEXT_SCENE)
                .gather("", "A third android walks out of the lab's door, a trucker's cap on his head.",
                        "Android 13", "Fourteen and Fifteen were only the beginning.",
                        "Android 13", "Dr. Gero's computer chose its target well.",
                        "", "He cracks his knuckles.")
                .opening(take(says(0), set("foe:saga_a13", 0, -6), go("foe:saga_a13", 0, -1)),
                        take(says(1)),
                        take(says(2)),
                        take(says(3)))
                .down("Android 13", "...Systems damaged. Absorbing spare parts.")
                .ends("", "The scattered parts of 14 and 15 slide over the snow towards Android 13.",
                        "", "They sink into his body. He shudders.")
                .closing(take(says(), set("foe:saga_a13", 0, 0)),
                        take(says(0)), take(says(1)));
        at.apply(s, 22).waits().end(FELLED_BY_OTHER).allies("goku_film_ssj", "vegeta_film_ssj", "trunks_film_ssj").fighter("goku_film_ssj").finisher("goku_film_ssj")
                .cast("foe:saga_a13", PRESENT, NEXT_SCENE)
                .cast("foe:saga_super_a13", PRESENT, PERISHES)
                .cast("goku_film_ssj", PRESENT, FLIES_OFF)
                .cast("vegeta_film_ssj", LANDS, FLIES_OFF)
                .cast("trunks_film_ssj", LANDS, FLIES_OFF)
                .gather("", "Android 13's skin turns blue, his hair orange. He is twice the size he was.",
                        "Super 13", "Son Goku. Now you die.",
                        "", "Vegeta and Trunks come down beside Goku.",
                        "Vegeta", "Another one of Gero's toys. Kakarot - gather your energy.",
                        "Trunks", "He'll try to stop you. We won't let him.")
                .opening(take(says(), set("foe:saga_a13", 0, 0), set("goku_film_ssj", -2.5, 5)),
                        take(says(0), swap("foe:saga_a13", "foe:saga_super_a13")),
                        take(says(1)),
                        take(says(2), setHigh("vegeta_film_ssj", 2, 10, 14), fly("vegeta_film_ssj", 2, 5, 0),
                                setHigh("trunks_film_ssj", 4, 11, 14), fly("trunks_film_ssj", 4, 6.5, 0)),
                        take(says(3)),
                        take(says(4)))
                .half("Goku", "Everybody - your energy! Spirit Bomb!",
                        "Super 13", "You won't finish it!")
                .down("Super 13", "Error... error...")
                .ends("Goku", "Thanks, everybody.",
                        "Trunks", "It's over. For real this time.",
                        "", "Goku takes the Spirit Bomb into his own body and strikes. Super 13 breaks apart in its light - nothing of him is left.")
                .closing(take(says(), set("foe:saga_super_a13", 0, 0)),
                        take(says(0)), take(says(1)), take(says(2)));
        at.apply(s, 23).waits().end(RETREATS).rivals("paragus_93")
                .cast("foe:saga_broly_base", POD, NEXT_SCENE)
                .cast("foe:saga_broly_ssj_restricted", PRESENT, RETREATS_HURT)
                .cast("paragus_93", POD, RETREATS_HURT)
                .gather("", "A round pod streaks down and hits the square before the palace.",
                        "", "An old Saiyan climbs out and bows. Behind him stands a huge, silent man.",
                        "Paragus", "My son, Broly. He only wishes to meet the strongest Saiyans.",
                        "Broly", "Ka... ka... rot...")
                .opening(take(says(0), fx(LANDING, 0, -14)),
                        take(says(1), set("paragus_93", 2.5, -11), set("foe:saga_broly_base", -1, -12),
                                go("paragus_93", 2.5, -4), go("foe:saga_broly_base", 0, -1)),
                        take(says(2)),
                        take(says(3)))
                .down("Paragus", "Broly! Calm yourself - remember the crown!")
                .ends("", "Paragus raises his hand. The crown on Broly's head flares, and Broly freezes.",
                        "Paragus", "Forgive him. Come, my son - we are leaving.")
                .closing(take(says(), set("foe:saga_broly_ssj_restricted", 0, 0)),
                        take(says(0), to("paragus_93", "foe:saga_broly_ssj_restricted")),
                        take(says(1)));
        at.apply(s, 24).waits().cast("foe:saga_paragus", WALKS_IN, STAYS_DOWN)
                .gather("", "Paragus comes running back towards his pod.",
                        "Paragus", "Broly is out of control - I leave you to him. Farewell!",
                        "", "Behind him green light rises over the palace.",
                        "Paragus", "Out of my way!")
                .opening(take(says(0), set("foe:saga_paragus", -6, -12), go("foe:saga_paragus", 0, -1)),
                        take(says(1)),
                        take(says(2)),
                        take(says(3)))
                .after("", "Green light floods the square. Broly is coming.");
        at.apply(s, 25).waits().end(FELLED_BY_OTHER).allies("goku_film_ssj", "vegeta_film_ssj", "piccolo").fighter("goku_film_ssj").finisher("goku_film_ssj")
                .cast("foe:saga_broly_ssj_restricted", PRESENT, NEXT_SCENE)
                .cast("foe:saga_broly_lssj", PRESENT, PERISHES)
                .cast("goku_film_ssj", LANDS, FLIES_OFF)
                .cast("vegeta_film_ssj", LANDS, FLIES_OFF)
                .cast("piccolo", LANDS, FLIES_OFF)
                .gather("", "Broly's hair flares green-gold. His armour bursts apart.",
                        "Broly", "KAKAROT!",
                        "", "Goku, Vegeta and Piccolo come down out of the sky.",
                        "Goku", "Keep him busy. I need your energy - just one punch!")
                .opening(take(says(), set("foe:saga_broly_ssj_restricted", 0, 0)),
                        take(says(0), swap("foe:saga_broly_ssj_restricted", "foe:saga_broly_lssj")),
                        take(says(1)),
                        take(says(2), setHigh("goku_film_ssj", -2.5, 10, 14), fly("goku_film_ssj", -2.5, 5, 0),
                                setHigh("vegeta_film_ssj", 2.5, 10, 14), fly("vegeta_film_ssj", 2.5, 5, 0),
                                setHigh("piccolo", 4.5, 11, 14), fly("piccolo", 4.5, 6.5, 0)),
                        take(says(3)))
                .half("Vegeta", "Tch. Take it, Kakarot - all of it.",
                        "Piccolo", "Goku! Our energy - now!")
                .down("Broly", "Kakarot... KAKAROT!")
                .ends("Goku", "Here goes - everything!",
                        "Vegeta", "...Hmph. Not bad, Kakarot.",
                        "", "Goku's punch goes through Broly. Light pours out of him - nothing of him is left.")
                .closing(take(says(), set("foe:saga_broly_lssj", 0, 0)),
                        take(says(0)), take(says(1)), take(says(2)));
        at.apply(s, 26).waits().allies("gohan_film").rivals("bojack")
                .cast("foe:saga_zangya", WALKS_IN, STAYS_DOWN)
                .cast("foe:saga_bujin", WALKS_IN, STAYS_DOWN)
                .cast("foe:saga_bido", WALKS_IN, STAYS_DOWN)
                .cast("gohan_film", PRESENT, STAYS)
                .cast("bojack", WALKS_IN, NEXT_SCENE)
                .gather("", "The tournament ends early: four space pirates walk onto the island's fighting ground.",
                        "Bojack", "The Galaxy Soldiers are free. This planet is our first prize.",
                        "Gohan", "Dad isn't here... so it's up to us.",
                        "Zangya", "Ooh, a brave one. Bujin, Bido - play with him.")
                .opening(take(says(0), set("gohan_film", -2.5, 5), set("bojack", 0, -14),
                                set("foe:saga_zangya", 0, -13), set("foe:saga_bujin", -2.5, -13),
                                set("foe:saga_bido", 2.5, -13),
                                go("bojack", 0, -9), go("foe:saga_zangya", 0, -1),
                                go("foe:saga_bujin", -2.5, -1.5), go("foe:saga_bido", 2.5, -1.5)),
                        take(says(1)),
                        take(says(2)),
                        take(says(3)))
                .after("Bojack", "Hmph. Gokua - your turn.");
        at.apply(s, 27).waits().end(FELLED_BY_OTHER).allies("gohan_film", "trunks_film_ssj").fighter("trunks_film_ssj")
                .cast("foe:saga_gokua", WALKS_IN, PERISHES)
                .cast("gohan_film", PRESENT, STAYS)
                .cast("trunks_film_ssj", LANDS, STAYS)
                .gather("", "A broad-shouldered pirate steps onto the fighting ground, grinning.",
                        "Gokua", "You fight well. I like that - right up to the end.",
                        "", "Trunks comes down beside Gohan, golden.",
                        "Trunks", "I'll take him with you. Gohan - watch Bojack.")
                .opening(take(says(0), set("gohan_film", -2.5, 5), set("foe:saga_gokua", 0, -10), go("foe:saga_gokua", 0, -1)),
                        take(says(1)),
                        take(says(2), setHigh("trunks_film_ssj", 2.5, 10, 14), fly("trunks_film_ssj", 2.5, 5, 0)),
                        take(says(3)))
                .down("Gokua", "Hah... hah... you're stronger than you look.")
                .ends("Trunks", "One down.",
                        "", "Your last blow throws Gokua across the fighting ground. He breaks apart in the air - nothing of him is left.")
                .closing(take(says(), set("foe:saga_gokua", 0, 0)),
                        take(says(0)), take(says(1)));
        at.apply(s, 28).waits().end(TRANSFORMATION_ENDS).allies("gohan_film", "trunks_film_ssj")
                .cast("foe:saga_bojack", WALKS_IN, NEXT_SCENE)
                .cast("gohan_film", PRESENT, STAYS)
                .cast("trunks_film_ssj", PRESENT, STAYS)
                .gather("", "Bojack walks into the middle of the fighting ground himself.",
                        "Bojack", "Enough games. I'll show you why a whole galaxy feared us.",
                        "Trunks", "Careful, Gohan. He's nothing like the others.",
                        "Gohan", "I know...")
                .opening(take(says(0), set("gohan_film", -2.5, 5), set("trunks_film_ssj", 2.5, 5),
                                set("foe:saga_bojack", 0, -9), go("foe:saga_bojack", 0, -1)),
                        take(says(1)),
                        take(says(2)),
                        take(says(3)))
                .down("Bojack", "Heh... heh. You think that was my full power?")
                .ends("", "Bojack laughs. His skin starts to turn green.",
                        "Zangya", "(from the edge of the fighting ground) Show them, Bojack!")
                .closing(take(says(), set("foe:saga_bojack", 0, 0)),
                        take(says(0)), take(says(1)));
        // Finale with a turn: the fighter gohan_film leaves NEXT_SCENE while gohan_film_ssj2, the
        // finisher, STAYS. flow() prints each turn as "at N %" from at() times 100, then "turns
        // into" or "lies as" depending on falls(), so a turn at 0.5 reads as 50 %. joins() names
        // vegeta_film_ssj, which flow() adds to the 50 % line, and vegeta is cast LANDS and
        // FLIES_OFF to match PLAN.
        at.apply(s, 29).waits().end(FELLED_BY_OTHER).allies("gohan_film", "trunks_film_ssj", "piccolo").fighter("gohan_film").finisher("gohan_film_ssj2")
                .joins("vegeta_film_ssj")
                .cast("foe:saga_bojack", PRESENT, NEXT_SCENE)
                .cast("foe:saga_bojack_fp", PRESENT, PERISHES)
                .cast("gohan_film", PRESENT, NEXT_SCENE)
                .cast("gohan_film_ssj2", PRESENT, STAYS)
                .cast("trunks_film_ssj", PRESENT, STAYS)
                .cast("piccolo", LANDS, STAYS)
                .cast("vegeta_film_ssj", LANDS, FLIES_OFF)
                .turn(0.5, "gohan_film_ssj2", false, "",
                        "Bojack crushes Gohan in his arms - until a blast hits him in the back. Vegeta has come.",
                        "Gohan", "...Thanks. Now - this is for everybody!")
                .gather("", "Bojack's skin turns green, his hair red. Zangya laughs.",
                        "Bojack", "Now face the one who broke a galaxy.",
                        "", "Piccolo comes down beside Gohan.", "Piccolo", "Gohan. There's more in you than in all of us.")
                .opening(take(says(), set("foe:saga_bojack", 0, 0), set("gohan_film", -2.5, 5), set("trunks_film_ssj", 2.5, 5)),
                        take(says(0), swap("foe:saga_bojack", "foe:saga_bojack_fp")),
                        take(says(1)),
                        take(says(2), setHigh("piccolo", 4.5, 10, 14), fly("piccolo", 4.5, 6, 0)),
                        take(says(3)))
                .down("Bojack", "This power... where does a child get it?!")
                .ends("Vegeta", "Hmph. Not bad, brat.",
                        "Gohan", "It's over. Nobody else gets hurt.",
                        "", "Gohan's Kamehameha swallows Bojack whole. He breaks apart in its light - nothing of him is left.")
                .closing(take(says(), set("foe:saga_bojack_fp", 0, 0)),
                        take(says(0)), take(says(1)), take(says(2)));
        // RETREATS with leaves(FLY): broly_ssj grows out of the ground, paired with fx(GROW, ...),
        // and FLIES_OFF; PLAN's note says he breaks out of the ground again in quest 32. goten
        // walks in and STAYS. Quests 30 to 32 share the aru_village template site.
        at.apply(s, 30).waits().end(RETREATS).leaves(SuperScenes.Leave.FLY).allies("goten")
                .cast("foe:saga_broly_ssj", GROWS, FLIES_OFF)
                .cast("goten", WALKS_IN, STAYS)
                .gather("", "A quiet village. A child is crying - and under the ground something stirs.",
                        "", "The earth breaks open. A huge Saiyan climbs out of it.",
                        "Goten", "That's the guy Trunks' dad told us about! He's alive!",
                        "Broly", "Kakarot...?")
                .opening(take(says(0)),
                        take(says(1), set("foe:saga_broly_ssj", 0, -2), fx(GROW, "foe:saga_broly_ssj")),
                        take(says(2), set("goten", -6, 12), go("goten", -2.5, 5)),
                        take(says(3)))
                .down("Broly", "...Kakarot... where...")
                .ends("", "Broly turns away and flies off over the hills, roaring.",
                        "Goten", "He's gone... for now. I've got to get Trunks!");
        at.apply(s, 31).waits().end(CONCEDES)
                .cast("foe:saga_goten", PRESENT, NEXT_SCENE)
                .cast("foe:saga_kid_trunks", LANDS, NEXT_SCENE)
                .cast("foe:saga_goten_ssj", PRESENT, STAYS)
                .cast("foe:saga_kid_trunks_ssj", PRESENT, STAYS)
                .gather("", "Trunks comes down beside Goten.",
                        "Trunks", "Before he comes back - quick, let's train!",
                        "Goten", "Only until somebody says stop, okay? Videl said no real fighting!",
                        "Trunks", "Hey, you - two against one. Ready?")
                .opening(take(says(0), set("foe:saga_goten", -1.5, -1), setHigh("foe:saga_kid_trunks", 1.5, -6, 12),
                                fly("foe:saga_kid_trunks", 1.5, -1, 0)),
                        take(says(1)),
                        take(says(2)),
                        take(says(3)))
                .down("Goten", "Okay, okay, stop! You win!")
                .ends("Trunks", "Not bad... for a grown-up.",
                        "", "The two boys flop down in the grass, laughing.")
                .closing(take(says(), set("foe:saga_goten_ssj", -1.5, 0), set("foe:saga_kid_trunks_ssj", 1.5, 0)),
                        take(says(0)), take(says(1)));
        // Finale: broly_lssj GROWS out of the ground and PERISHES. goku_ssj arrives APPEARS and
        // leaves PERISHES, the one non-foe exit that selfTest() exempts from its rule that no
        // player-side role perishes. joins() names goku_ssj, so flow() adds him to the 50 % line.
        at.apply(s, 32).waits().end(FELLED_BY_OTHER).allies("gohan_sh_ssj", "goten", "kid_trunks").fighter("gohan_sh_ssj").finisher("gohan_sh_ssj")
                .joins("goku_ssj")
                .cast("foe:saga_broly_lssj", GROWS, PERISHES)
                .cast("gohan_sh_ssj", LANDS, FLIES_OFF)
                .cast("goten", PRESENT, FLIES_OFF)
                .cast("kid_trunks", PRESENT, FLIES_OFF)
                .cast("goku_ssj", APPEARS, PERISHES)
                .gather("", "The ground bursts. Broly climbs out, green light streaming from him.",
                        "", "Gohan comes down between Broly and the boys.",
                        "Gohan", "Goten, Trunks - get behind me.",
                        "Broly", "You look like him. Kakarot... I'll crush you all!")
                .opening(take(says(), set("goten", -2.5, 6), set("kid_trunks", 2.5, 6)),
                        take(says(0), set("foe:saga_broly_lssj", 0, -2), fx(GROW, "foe:saga_broly_lssj")),
                        take(says(1), setHigh("gohan_sh_ssj", 0, 10, 14), fly("gohan_sh_ssj", 0, 4, 0)),
                        take(says(2)),
                        take(says(3)))
                .half("", "For a moment a figure stands beside Gohan - Goku, a halo over his head.",
                        "Goku", "Gohan! Together - Kamehameha!")
                .down("Broly", "No... not again... KAKAROT!")
                .ends("Goten", "We did it!", "Gohan", "...Thanks, Dad.",
                        "", "Three Kamehamehas become one. Broly is driven into the sky and up into the sun - nothing of him comes back.")
                .closing(take(says(), set("foe:saga_broly_lssj", 0, 0)),
                        take(says(0)), take(says(1)), take(says(2)));
        at.apply(s, 33).waits().end(TRANSFORMATION_ENDS).allies("a18", "goten", "kid_trunks")
                .cast("foe:saga_bio_broly", PRESENT, NEXT_SCENE)
                .cast("a18", WALKS_IN, STAYS)
                .cast("goten", WALKS_IN, STAYS)
                .cast("kid_trunks", WALKS_IN, STAYS)
                .gather("", "A lab full of tanks of green fluid. In the biggest one floats a copy of Broly.",
                        "Android 18", "Don't touch that fluid. Whatever it touches, it eats.",
                        "", "The tank cracks. The copy steps out.",
                        "Trunks", "It's moving! Goten, run!")
                .opening(take(says(0), set("foe:saga_bio_broly", 0, -2), set("a18", -6, 12),
                                set("goten", 5, 12), set("kid_trunks", 7, 13),
                                go("a18", -2.5, 5), go("goten", 2.5, 5), go("kid_trunks", 4.5, 6)),
                        take(says(1)),
                        take(says(2), go("foe:saga_bio_broly", 0, 0)),
                        take(says(3)))
                .down("Bio-Broly", "Ka... ka... rot...")
                .ends("", "Green fluid pours out of the broken tanks. Bio-Broly sinks into it.",
                        "Android 18", "It isn't over. Look at the fluid!")
                .closing(take(says(), set("foe:saga_bio_broly", 0, 0)),
                        take(says(0)), take(says(1)));
        at.apply(s, 34).waits().end(FELLED_BY_OTHER).allies("a18", "goten", "kid_trunks")
                .cast("foe:saga_bio_broly", PRESENT, NEXT_SCENE)
                .cast("foe:saga_bio_broly_giant", PRESENT, PERISHES)
                .cast("a18", PRESENT, FLIES_OFF)
                .cast("goten", PRESENT, FLIES_OFF)
                .cast("kid_trunks", PRESENT, FLIES_OFF)
                .gather("", "Bio-Broly rises out of the fluid, half melted and huge.",
                        "Android 18", "Behind that wall is the sea. Don't let him out.",
                        "Goten", "The sea...? Trunks - the water!",
                        "Trunks", "Got it! We break the wall when I say!")
                .opening(take(says(), set("foe:saga_bio_broly", 0, 0), set("a18", -2.5, 5),
                                set("goten", 2.5, 5), set("kid_trunks", 4.5, 6)),
                        take(says(0), swap("foe:saga_bio_broly", "foe:saga_bio_broly_giant")),
                        take(says(1)),
                        take(says(2)),
                        take(says(3)))
                .down("Bio-Broly", "GRAAAH...!")
                .ends("Android 18", "Seawater. Simple - and enough.",
                        "Goten", "He's turning to stone!",
                        "", "Trunks and Goten blast the stone figure. It breaks into a thousand pieces - nothing of him is left.")
                .closing(take(says(), set("foe:saga_bio_broly_giant", 0, 0)),
                        take(says(0)), take(says(1)), take(says(2)));
        // Quest 35 has only end(KNOCKOUT), a down line and ends lines. selfTest() requires it not
        // to be staged, to hold exactly one line spoken by "King Kai", and to cast no "kaio" role.
        // sites() registers no place for it.
        at.apply(s, 35).end(KNOCKOUT)
                .down("Pikkon", "Hah... you're good. Really good.")
                .ends("", "Pikkon lands flat on his back - and grins up at the yellow sky.",
                        "King Kai", "(his voice from far away) What a final! And nobody died - well, everybody here is dead already anyway!");
        at.apply(s, 36).waits().end(TRANSFORMATION_ENDS)
                .cast("foe:saga_janemba_fat", APPEARS, NEXT_SCENE)
                .gather("", "A huge red creature with a zipper for a mouth comes bouncing across Hell.",
                        "Janemba", "Ja-nem-ba! Ja-nem-ba!",
                        "", "Where it lands, the rocks turn to jelly and the sky flickers.",
                        "", "All the evil the cleanser ever held has become one.")
                .opening(take(says(0), set("foe:saga_janemba_fat", 0, -12), fx(FLASH, "foe:saga_janemba_fat"),
                                go("foe:saga_janemba_fat", 0, -1)),
                        take(says(1)),
                        take(says(2)),
                        take(says(3)))
                .down("Janemba", "Ja... nem... BAAA!")
                .ends("", "Janemba's fat body splits open from the inside.",
                        "", "Something thin and sharp starts to climb out of it.")
                .closing(take(says(), set("foe:saga_janemba_fat", 0, 0)),
                        take(says(0)), take(says(1)));
        // Finale with the fusion before the fight: in one take goku_ssj is swapped for
        // gogeta_film_ssj under a POTARA cue and vegeta_ssj is taken off, so only the fused figure
        // remains to fight and finish. says(2, 3) speaks two gather lines in one take, which
        // flow() times as 30 + 2 × 50 + 30 = 160 ticks instead of 110.
        at.apply(s, 37).waits().end(FELLED_BY_OTHER).allies("gogeta_film_ssj").fighter("gogeta_film_ssj").finisher("gogeta_film_ssj")
                .cast("foe:saga_janemba_fat", PRESENT, NEXT_SCENE)
                .cast("foe:saga_super_janemba", PRESENT, PERISHES)
                .cast("goku_ssj", LANDS, NEXT_SCENE)
                .cast("vegeta_ssj", LANDS, NEXT_SCENE)
                .cast("gogeta_film_ssj", PRESENT, FLIES_OFF)
                .gather("", "Janemba's fat body splits open. A thin demon with a blade of light steps out of it.",
                        "", "Goku and Vegeta come down out of the red sky.",
                        "Goku", "Vegeta - the fusion dance. It's the only way.",
                        "Vegeta", "That ridiculous dance?! ...Fine. Just this once.",
                        "", "Fu - sion - HA! Where the two stood, one fighter stands.",
                        "Gogeta", "I am Gogeta. Let's finish this.")
                .opening(take(says(), set("foe:saga_janemba_fat", 0, 0)),
                        take(says(0), swap("foe:saga_janemba_fat", "foe:saga_super_janemba")),
                        take(says(1), setHigh("goku_ssj", -1.5, 10, 14), fly("goku_ssj", -1.5, 5, 0),
                                setHigh("vegeta_ssj", 1.5, 10, 14), fly("vegeta_ssj", 1.5, 5, 0)),
                        take(says(2, 3)),
                        take(says(4), fx(POTARA, "goku_ssj"), swap("goku_ssj", "gogeta_film_ssj"), off("vegeta_ssj")),
                        take(says(5)))
                .down("Super Janemba", "GRRAAAH...!")
                .ends("Gogeta", "Stardust Breaker.",
                        "", "Janemba comes apart in rainbow light. For a moment a little demon child stands there - then it is gone too.")
                .closing(take(says(), set("foe:saga_super_janemba", 0, 0)),
                        take(says(0)), take(says(1)));
        at.apply(s, 38).waits().end(TRANSFORMATION_ENDS).allies("gohan_ult")
                .cast("foe:saga_hirudegarn_incomplete2", APPEARS, NEXT_SCENE)
                .cast("gohan_ult", PRESENT, STAYS)
                .gather("", "In the silent ruined city a music box lies open. Above it, the sky tears.",
                        "", "A monster's upper half pushes out of the tear.",
                        "Gohan", "Tapion's flute could hold it back. Without the flute - it's up to us.",
                        "Gohan", "Stay behind me!")
                .opening(take(says(0), set("gohan_ult", -2.5, 5)),
                        take(says(1), set("foe:saga_hirudegarn_incomplete2", 0, -2),
                                fx(FLASH, "foe:saga_hirudegarn_incomplete2")),
                        take(says(2)),
                        take(says(3)))
                .down("Hildegarn", "GRRRH...")
                .ends("", "The ground of the city cracks. Something rises out of it to meet the upper half.",
                        "Gohan", "The rest of it... it's coming!")
                .closing(take(says(), set("foe:saga_hirudegarn_incomplete2", 0, 0)),
                        take(says(0)), take(says(1)));
        at.apply(s, 39).waits().end(TRANSFORMATION_ENDS).allies("gohan_ult").fallsAtHalf("gohan_ult")
                .cast("foe:saga_hirudegarn_incomplete2", PRESENT, NEXT_SCENE)
                .cast("foe:saga_hirudegarn", PRESENT, NEXT_SCENE)
                .cast("gohan_ult", PRESENT, STAYS_DOWN)
                .gather("", "The lower half rises out of the ground and joins the upper. Hildegarn stands whole.",
                        "Hildegarn", "GRAAAAH!",
                        "Gohan", "It's... complete.",
                        "", "The whole city shakes under its steps.")
                .opening(take(says(), set("foe:saga_hirudegarn_incomplete2", 0, 0), set("gohan_ult", -2.5, 5)),
                        take(says(0), swap("foe:saga_hirudegarn_incomplete2", "foe:saga_hirudegarn")),
                        take(says(1)),
                        take(says(2)),
                        take(says(3)))
                .half("", "Hildegarn's tail sweeps Gohan into the rubble. He does not get up.")
                .down("Hildegarn", "GRRRAAH...")
                .ends("", "Hildegarn roars. Its shell cracks - something even bigger is coming out of it.",
                        "", "Flames rise over the ruins.")
                .closing(take(says(), set("foe:saga_hirudegarn", 0, 0)),
                        take(says(0)), take(says(1)));
        at.apply(s, 40).waits().end(FELLED_BY_OTHER).allies("goku_ssj3", "kid_trunks").fighter("goku_ssj3").finisher("goku_ssj3")
                .cast("foe:saga_hirudegarn", PRESENT, NEXT_SCENE)
                .cast("foe:saga_super_hirudegarn", PRESENT, PERISHES)
                .cast("goku_ssj3", LANDS, FLIES_OFF)
                .cast("kid_trunks", LANDS, FLIES_OFF)
                .gather("", "Hildegarn stands over the burning city, whole at last.",
                        "", "Goku comes down, his hair long and golden. Trunks is right behind him.",
                        "Goku", "Super Saiyan 3 - one more time. Trunks, give me room!",
                        "Trunks", "Go get him, Goku!")
                .opening(take(says(0), set("foe:saga_hirudegarn", 0, 0), swap("foe:saga_hirudegarn", "foe:saga_super_hirudegarn")),
                        take(says(1), setHigh("goku_ssj3", -2, 10, 14), fly("goku_ssj3", -2, 5, 0),
                                setHigh("kid_trunks", 2.5, 11, 14), fly("kid_trunks", 2.5, 6, 0)),
                        take(says(2)),
                        take(says(3)))
                .down("Hildegarn", "GRAAAAH...!")
                .ends("Goku", "Dragon Fist!", "Trunks", "Wow...",
                        "", "A golden dragon bursts out of Goku's fist and through Hildegarn. The monster breaks apart - nothing of it is left.")
                .closing(take(says(), set("foe:saga_super_hirudegarn", 0, 0)),
                        take(says(0)), take(says(1)), take(says(2)));
    }

    /**
     * Tells whether any movies saga scene in SuperScenes.SCENES casts the role r. The loop returns
     * true at the first match, so an unknown role costs a full scan of every scene before it
     * yields false.
     */
    static boolean role(String r) {
        for (Map.Entry<String, SuperScenes.Scene> entry : SuperScenes.SCENES.entrySet()) {
            if (entry.getKey().startsWith("movies_saga:") && entry.getValue().cast.containsKey(r)) return true;
        }
        return false;
    }

    /** The films' roles and the entity types that give them a body. */
    static final Map<String, String> TYPES = Map.ofEntries(
            Map.entry("goku_film", "dragonminez:saga_goku_mid_base"),
            Map.entry("goku_film_ssj", "dragonminez:saga_goku_mid_ssj"),
            Map.entry("gohan_kid", "dragonminez:saga_kid_gohan"),
            Map.entry("gohan_film", "dragonminez:saga_gohan_mid_base"),
            Map.entry("gohan_film_ssj2", "dragonminez:saga_gohan_mid_ssj2"),
            Map.entry("vegeta_film_ssj", "dragonminez:saga_vegeta_mid_ssj"),
            Map.entry("trunks_film_ssj", "dragonminez:saga_ftrunks_ssj"),
            Map.entry("kid_trunks", "dragonminez:saga_kid_trunks"),
            Map.entry("dende_film", "dragonminez:master_dende"),
            Map.entry("paragus_93", "dragonminez:saga_paragus"),
            Map.entry("turles", "dragonminez:saga_turles"),
            Map.entry("bojack", "dragonminez:saga_bojack"),
            Map.entry("gogeta_film_ssj", "dmzsparking:saga_gogeta_ssj"),
            Map.entry("garlick_jr_film", "dragonminez:saga_garlick_jr"),
            Map.entry("garlick_jr_t_film", "dragonminez:saga_garlick_jr_transformed"),
            Map.entry("dr_wheelo_film", "dragonminez:saga_dr_wheelo"),
            Map.entry("ozaru_film", "dragonminez:saga_ozaru"),
            Map.entry("slug_soldier_film", "dragonminez:saga_slug_soldier"),
            Map.entry("slug_film", "dragonminez:saga_slug"),
            Map.entry("slug_giant_film", "dragonminez:saga_slug_giant"),
            Map.entry("salza_film", "dragonminez:saga_salza"),
            Map.entry("neiz_film", "dragonminez:saga_neiz"),
            Map.entry("dore_film", "dragonminez:saga_dore"),
            Map.entry("cooler_film", "dragonminez:saga_cooler"),
            Map.entry("cooler_5ta_film", "dragonminez:saga_cooler_5ta"),
            Map.entry("gete_robot_film", "dragonminez:saga_gete_robot"),
            Map.entry("metal_cooler_film", "dragonminez:saga_metal_cooler"),
            Map.entry("metal_cooler_core_film", "dragonminez:saga_metal_cooler_core"),
            Map.entry("a14_film", "dragonminez:saga_a14"),
            Map.entry("a15_film", "dragonminez:saga_a15"),
            Map.entry("a13_film", "dragonminez:saga_a13"),
            Map.entry("super_a13_film", "dragonminez:saga_super_a13"),
            Map.entry("broly_base_film", "dragonminez:saga_broly_base"),
            Map.entry("broly_ssjr_film", "dragonminez:saga_broly_ssj_restricted"),
            Map.entry("broly_ssj_film", "dragonminez:saga_broly_ssj"),
            Map.entry("broly_lssj_film", "dragonminez:saga_broly_lssj"),
            Map.entry("zangya_film", "dragonminez:saga_zangya"),
            Map.entry("bujin_film", "dragonminez:saga_bujin"),
            Map.entry("bido_film", "dragonminez:saga_bido"),
            Map.entry("gokua_film", "dragonminez:saga_gokua"),
            Map.entry("bojack_fp_film", "dragonminez:saga_bojack_fp"),
            Map.entry("goten_ssj_film", "dragonminez:saga_goten_ssj"),
            Map.entry("kid_trunks_ssj_film", "dragonminez:saga_kid_trunks_ssj"),
            Map.entry("kid_gohan_film", "dragonminez:saga_kid_gohan"),
            Map.entry("goku_mid_film", "dragonminez:saga_goku_mid_base"),
            Map.entry("bio_broly_film", "dragonminez:saga_bio_broly"),
            Map.entry("bio_broly_giant_film", "dragonminez:saga_bio_broly_giant"),
            Map.entry("janemba_fat_film", "dragonminez:saga_janemba_fat"),
            Map.entry("super_janemba_film", "dragonminez:saga_super_janemba"),
            Map.entry("hirudegarn_i2_film", "dragonminez:saga_hirudegarn_incomplete2"),
            Map.entry("hirudegarn_film", "dragonminez:saga_hirudegarn"),
            Map.entry("super_hirudegarn_film", "dragonminez:saga_super_hirudegarn"),
            Map.entry("paragus_film", "dragonminez:saga_paragus"));

    /**
     * The expected cast, built once when the class loads. flow() checks each scene against it and
     * selfTest() relies on those checks.
     */
    static final List<Planned> PLAN = plan();

    /**
     * One row per cast figure, grouped by quest number; quests 1, 4, 7 and 35 have no rows because
     * their scenes cast nobody. A row's optional text is only printed by flow() as a DEVIATION
     * line and is never compared with anything.
     */
    private static List<Planned> plan() {
        // List.of makes the plan unmodifiable and rejects null rows, although a row's deviation
        // field may itself be null.
        return List.of(
                p(2, "foe:saga_garlick_jr", PRESENT, NEXT_SCENE),
                p(2, "piccolo", LANDS, STAYS),
                p(3, "foe:saga_garlick_jr", PRESENT, NEXT_SCENE),
                p(3, "foe:saga_garlick_jr_transformed", PRESENT, PERISHES),
                p(3, "piccolo", PRESENT, FLIES_OFF),
                p(3, "gohan_kid", WALKS_IN, STAYS),
                p(5, "foe:saga_kid_gohan", PRESENT, STAYS,
                        "they sit down in the snow and stay at the place (no figure of theirs in 6)"),
                p(5, "foe:saga_krillin", PRESENT, STAYS),
                p(6, "foe:saga_dr_wheelo", GROWS, PERISHES,
                        "'breaks out of the ice' = the palette's 'grows out of the ground' (Rowan 14.11.2026)"),
                p(6, "goku_film", LANDS, FLIES_OFF),
                p(6, "piccolo", PRESENT, FLIES_OFF),
                p(8, "foe:saga_goku_mid_base", PRESENT, STAYS),
                p(9, "foe:saga_ozaru", PRESENT, NEXT_SCENE),
                p(9, "gohan_kid", PRESENT, NEXT_SCENE,
                        "the Oozaru turns back into the boy, who lies asleep (Rowan: canon end) and wakes in 10"),
                p(9, "goku_film", PRESENT, STAYS),
                p(9, "piccolo", LANDS, STAYS),
                p(9, "turles", PRESENT, NEXT_SCENE,
                        "Turles is seen on the rocks (the table: a voice or there in the distance)"),
                p(10, "foe:saga_turles", PRESENT, PERISHES),
                p(10, "goku_film", PRESENT, FLIES_OFF),
                p(10, "gohan_kid", WALKS_IN, FLIES_OFF),
                p(10, "piccolo", PRESENT, FLIES_OFF,
                        "Piccolo stays from 9 and flies off with the others (the table names no Piccolo at 10)"),
                p(11, "foe:saga_slug_soldier", WALKS_IN, STAYS_DOWN,
                        "Slug's ship: no body (L3) - its sound and dust, no crater"),
                p(11, "piccolo", LANDS, STAYS),
                p(12, "foe:saga_slug", WALKS_IN, NEXT_SCENE),
                p(12, "piccolo", PRESENT, STAYS),
                p(13, "foe:saga_slug", PRESENT, NEXT_SCENE),
                p(13, "foe:saga_slug_giant", PRESENT, PERISHES),
                p(13, "goku_film", LANDS, FLIES_OFF),
                p(13, "gohan_kid", LANDS, FLIES_OFF),
                p(13, "piccolo", PRESENT, FLIES_OFF),
                p(14, "foe:saga_salza", WALKS_IN, STAYS_DOWN,
                        "Cooler's ship: no body (L4) - its sound and dust, no crater"),
                p(14, "foe:saga_neiz", WALKS_IN, STAYS_DOWN),
                p(14, "foe:saga_dore", WALKS_IN, STAYS_DOWN),
                p(15, "foe:saga_cooler", LANDS, NEXT_SCENE),
                p(16, "foe:saga_cooler", PRESENT, NEXT_SCENE),
                p(16, "foe:saga_cooler_5ta", PRESENT, PERISHES),
                p(16, "goku_film_ssj", LANDS, FLIES_OFF),
                p(16, "gohan_kid", LANDS, FLIES_OFF),
                p(16, "piccolo", LANDS, FLIES_OFF),
                p(17, "foe:saga_gete_robot", WALKS_IN, STAYS_DOWN),
                p(17, "dende_film", WALKS_IN, FLIES_OFF,
                        "Rowan 14.11.2026: Dende only for the film's scene - he comes and goes again"),
                p(18, "foe:saga_metal_cooler", WALKS_IN, FLIES_OFF,
                        "'next scene' as the table says: he flies back up into the star"),
                p(19, "foe:saga_metal_cooler_core", PRESENT, PERISHES,
                        "the core comes down to the village (the Gete Star's inside is not built: L5)"),
                p(19, "goku_film_ssj", LANDS, FLIES_OFF),
                p(19, "vegeta_film_ssj", LANDS, FLIES_OFF),
                p(20, "foe:saga_a14", PRESENT, STAYS_DOWN),
                p(20, "foe:saga_a15", PRESENT, STAYS_DOWN),
                p(21, "foe:saga_a13", WALKS_IN, NEXT_SCENE,
                        "he walks out of the lab (the table: there already) - he waits where 14 and 15 fell"),
                p(22, "foe:saga_a13", PRESENT, NEXT_SCENE),
                p(22, "foe:saga_super_a13", PRESENT, PERISHES),
                p(22, "goku_film_ssj", PRESENT, FLIES_OFF),
                p(22, "vegeta_film_ssj", LANDS, FLIES_OFF),
                p(22, "trunks_film_ssj", LANDS, FLIES_OFF),
                p(23, "foe:saga_broly_base", POD, NEXT_SCENE,
                        "no pod body and no crater: the pod's sound and dust (New Planet Vegeta not built: L6)"),
                p(23, "foe:saga_broly_ssj_restricted", PRESENT, RETREATS_HURT),
                p(23, "paragus_93", POD, RETREATS_HURT),
                p(24, "foe:saga_paragus", WALKS_IN, STAYS_DOWN, "DragonMineZ' own fight and kill (K11-D3)"),
                p(25, "foe:saga_broly_ssj_restricted", PRESENT, NEXT_SCENE),
                p(25, "foe:saga_broly_lssj", PRESENT, PERISHES),
                p(25, "goku_film_ssj", LANDS, FLIES_OFF),
                p(25, "vegeta_film_ssj", LANDS, FLIES_OFF),
                p(25, "piccolo", LANDS, FLIES_OFF, "Gohan is left out: three land, the fourth would crowd the place"),
                p(26, "foe:saga_zangya", WALKS_IN, STAYS_DOWN,
                        "DragonMineZ kills all three (its goal); Zangya's retreat to Bojack is not shown"),
                p(26, "foe:saga_bujin", WALKS_IN, STAYS_DOWN),
                p(26, "foe:saga_bido", WALKS_IN, STAYS_DOWN),
                p(26, "gohan_film", PRESENT, STAYS),
                p(26, "bojack", WALKS_IN, NEXT_SCENE,
                        "Bojack speaks, so his body is there (the table: he speaks without one, L13)"),
                p(27, "foe:saga_gokua", WALKS_IN, PERISHES),
                p(27, "gohan_film", PRESENT, STAYS),
                p(27, "trunks_film_ssj", LANDS, STAYS),
                p(28, "foe:saga_bojack", WALKS_IN, NEXT_SCENE),
                p(28, "gohan_film", PRESENT, STAYS),
                p(28, "trunks_film_ssj", PRESENT, STAYS),
                p(29, "foe:saga_bojack", PRESENT, NEXT_SCENE),
                p(29, "foe:saga_bojack_fp", PRESENT, PERISHES),
                p(29, "gohan_film", PRESENT, NEXT_SCENE),
                p(29, "gohan_film_ssj2", PRESENT, STAYS),
                p(29, "trunks_film_ssj", PRESENT, STAYS),
                p(29, "piccolo", LANDS, STAYS,
                        "Piccolo lands at the scene (the table: there already) - nobody brought him before"),
                p(29, "vegeta_film_ssj", LANDS, FLIES_OFF),
                p(30, "foe:saga_broly_ssj", GROWS, FLIES_OFF,
                        "'next scene': he flies off over the hills and breaks out of the ground again in 32"),
                p(30, "goten", WALKS_IN, STAYS),
                p(31, "foe:saga_goten", PRESENT, NEXT_SCENE),
                p(31, "foe:saga_kid_trunks", LANDS, NEXT_SCENE),
                p(31, "foe:saga_goten_ssj", PRESENT, STAYS),
                p(31, "foe:saga_kid_trunks_ssj", PRESENT, STAYS),
                p(32, "foe:saga_broly_lssj", GROWS, PERISHES),
                p(32, "gohan_sh_ssj", LANDS, FLIES_OFF),
                p(32, "goten", PRESENT, FLIES_OFF),
                p(32, "kid_trunks", PRESENT, FLIES_OFF),
                p(32, "goku_ssj", APPEARS, PERISHES,
                        "Rowan 14.11.2026: Goku from beyond appears at half and fades away - 'perishes' is the palette's fading"),
                p(33, "foe:saga_bio_broly", PRESENT, NEXT_SCENE),
                p(33, "a18", WALKS_IN, STAYS),
                p(33, "goten", WALKS_IN, STAYS),
                p(33, "kid_trunks", WALKS_IN, STAYS),
                p(34, "foe:saga_bio_broly", PRESENT, NEXT_SCENE),
                p(34, "foe:saga_bio_broly_giant", PRESENT, PERISHES),
                p(34, "a18", PRESENT, FLIES_OFF),
                p(34, "goten", PRESENT, FLIES_OFF),
                p(34, "kid_trunks", PRESENT, FLIES_OFF),
                p(36, "foe:saga_janemba_fat", APPEARS, NEXT_SCENE),
                p(37, "foe:saga_janemba_fat", PRESENT, NEXT_SCENE),
                p(37, "foe:saga_super_janemba", PRESENT, PERISHES),
                p(37, "goku_ssj", LANDS, NEXT_SCENE),
                p(37, "vegeta_ssj", LANDS, NEXT_SCENE),
                p(37, "gogeta_film_ssj", PRESENT, FLIES_OFF,
                        "the fusion before the fight, not at half: Gogeta is the one who fights beside the player"),
                p(38, "foe:saga_hirudegarn_incomplete2", APPEARS, NEXT_SCENE),
                p(38, "gohan_ult", PRESENT, STAYS),
                p(39, "foe:saga_hirudegarn_incomplete2", PRESENT, NEXT_SCENE),
                p(39, "foe:saga_hirudegarn", PRESENT, NEXT_SCENE),
                p(39, "gohan_ult", PRESENT, STAYS_DOWN),
                p(40, "foe:saga_hirudegarn", PRESENT, NEXT_SCENE),
                p(40, "foe:saga_super_hirudegarn", PRESENT, PERISHES),
                p(40, "goku_ssj3", LANDS, FLIES_OFF),
                p(40, "kid_trunks", LANDS, FLIES_OFF));
    }

    /** One planned arrival and exit of a figure in a film's scene, with a note where the scene deviates from the table. */
    record Planned(String quest, String figure, Regie.Arrival arrival, Regie.Exit exit, String deviation) { }

    /**
     * Row without a note. The number goes through q(), so the row's quest compares equal to the
     * scene keys that flow() iterates.
     */
    private static Planned p(int n, String figure, Regie.Arrival arrival, Regie.Exit exit) {
        return new Planned(q(n), figure, arrival, exit, null);
    }

    /**
     * Row with a note that flow() prints as a DEVIATION line for its figure.
     */
    private static Planned p(int n, String figure, Regie.Arrival arrival, Regie.Exit exit, String deviation) {
        return new Planned(q(n), figure, arrival, exit, deviation);
    }

    /**
     * Lists the forty quest keys in order, q(1) to q(40). flow() and selfTest() walk them in this
     * order, so their output follows the saga's numbering.
     */
    static List<String> quests() {
        List<String> out = new ArrayList<>();
        // Forty is the saga's last quest number, the same upper bound that film() enforces.
        for (int n = 1; n <= 40; n++) {
            out.add(q(n));
        }
        return out;
    }

    /** The index of the film a quest number belongs to, or -1 outside 1-40. */
    static int film(int n) {
        // Starts at -1 so that a number below FIRST[0] stays outside every film.
        int f = -1;
        // Scans the whole array and keeps the last index whose first quest is not above n. For n =
        // 12, entries 1, 4, 7 and 11 match, so f ends at 3.
        for (int i = 0; i < FIRST.length; i++) {
            if (n >= FIRST[i]) {
                f = i;
            }
        }
        // Numbers above 40 would otherwise land in the last film, so the range check limits the
        // answer to quests 1-40; film(41) and film(0) give -1.
        return n >= 1 && n <= 40 ? f : -1;
    }

    /** The next quest number inside the same film, or 0 at a film's last part. */
    static int after(int n) {
        // A successor exists only when n + 1 lies in the same film. after(1) is 2 because film(2)
        // is still 0; after(3) is 0 because film(4) is 1; after(40) is 0 because film(41) is -1.
        return film(n) >= 0 && film(n + 1) == film(n) ? n + 1 : 0;
    }

    /** A film's roles added to the arcs' roles; a role named by both is an error. */
    static Map<String, String> withFilms(Map<String, String> arcs) {
        // Copies the arcs' roles into a mutable map so that the films' entries can be added to it.
        Map<String, String> all = new HashMap<>(arcs);
        TYPES.forEach((role, type) -> {
            // putIfAbsent returns the existing type when the role is already taken, so any overlap
            // with an arc's role throws, even when both map to the same type.
            if (all.putIfAbsent(role, type) != null) {
                throw new IllegalStateException("films: the role " + role + " is an arc's figure already");
            }
        });
        // Map.copyOf returns an unmodifiable map.
        return Map.copyOf(all);
    }

    /**
     * Number of parts in each Super film. superFilm() accepts only parts 1 to this value, and
     * nextOf() gives no successor after it.
     */
    static final int SUPER_FILM_PARTS = 5;

    static boolean filmQuest(String quest) {
        // A quest counts as a film quest when MovieScenes.number gives a positive number for it,
        // or when it is part 1-5 of one of the two Super films. selfTest() expects
        // "dmzsparking_s6_broly:6" and "dmzsparking_s5_top:1" to be rejected.
        return MovieScenes.number(quest) > 0 || superFilm(quest) > 0;
    }

    /** The part number of a Super: Broly or Super Hero quest, or 0. */
    static int superFilm(String quest) {
        // Both prefixes are tried in turn; a quest that starts with neither falls through to 0.
        for (String saga : List.of("dmzsparking_s6_broly:", "dmzsparking_s7_superhero:")) {
            // A null quest skips both prefixes and also ends at 0.
            if (quest == null || !quest.startsWith(saga)) continue;
            try {
                // The text after the prefix must parse as a whole number: "dmzsparking_s6_broly:4"
                // gives 4, while a part outside 1-5 gives 0.
                int n = Integer.parseInt(quest.substring(saga.length()));
                return n >= 1 && n <= SUPER_FILM_PARTS ? n : 0;
            } catch (NumberFormatException notOurs) {
                // A suffix that is not a number yields 0 instead of letting the exception escape.
                return 0;
            }
        }
        return 0;
    }

    static String nextOf(String quest) {
        // Super film parts are handled first; only quests that are not such parts go on to the
        // movies saga numbering.
        int n = superFilm(quest);
        if (n > 0) {
            // Cuts off the part number's digits and appends the next number: for
            // "dmzsparking_s6_broly:4" it removes one character and appends 5. Part 5 has no
            // successor, so the answer is empty.
            return n < SUPER_FILM_PARTS
                    ? quest.substring(0, quest.length() - String.valueOf(n).length()) + (n + 1) : "";
        }
        // Otherwise after() decides from the movies saga number: q(39) leads to q(40), while the
        // last part of a film, such as quest 3, gives 0 and so an empty string.
        int next = after(MovieScenes.number(quest));
        return next > 0 ? q(next) : "";
    }

    /** A taken-up film quest becomes the one in hand; its start is held until its scene has played. */
    static void onStart(DMZEvent.QuestStartEvent event) {
        ServerPlayer player = event.getPlayer();
        String quest = event.getQuestKey();
        // Quests that are not film quests, and any start while films or scenes are switched off,
        // return here uncancelled, so DragonMineZ' start goes ahead.
        if (player == null || !filmQuest(quest) || !StoryModules.films() || !ClassicScenes.scenesOn()) return;
        // The held quest is stored on the controller that Stages.controllerOf returns, which need
        // not be the player who pressed Start.
        ServerPlayer controller = Stages.controllerOf(player);
        CompoundTag classic = ClassicScenes.classic(controller);
        // Only a change is written and logged, so pressing Start again on the held quest leaves
        // both the tag and the log alone.
        if (!quest.equals(classic.m_128461_(HELD))) {
            classic.m_128359_(HELD, quest);
            DMZSparking.LOGGER.info("[Story] {} takes up the film quest {} - the story's step follows it while no story quest runs.",
                    controller.m_36316_().getName(), quest);
        }
        // Only a waiting scene with a registered site can hold a start. Any other case returns
        // here without cancelling, although HELD has already been updated above.
        SuperScenes.Scene scene = SuperScenes.scene(quest);
        Encounters.Site site = Encounters.siteOf(quest);
        if (scene == null || !scene.waits || site == null) {
            return;
        }
        // The server's level for the site's dimension; it may be null, and every later use checks
        // for that.
        ServerLevel level = player.f_8924_.m_129880_(site.dimension());
        String waits = Encounters.waiting(controller.m_20148_(), quest);
        boolean stands = level != null && waits != null && ClassicScenes.figure(level, waits) != null;
        // A spot is looked up only when no figure stands. For a found() site, this lookup may
        // discover the place and store it in the controller's tag as a side effect.
        Vec3 spot = !stands && level != null ? site.spot(level, player) : null;
        // The start is handled here whenever a waiting figure stands, a spot was found, or the
        // site does not report itself missing; the method returns in all three cases and cancels
        // only when a refusal text comes back.
        if (stands || spot != null || !site.missing()) {
            // With a figure standing, Encounters.press decides and returns either a refusal text
            // or null. Otherwise the refusal is the directions text, extended by standsInFor()
            // when the spot's biome is not among DragonMineZ' quest biomes for this quest.
            String refused = stands ? Encounters.press(player, controller, quest, false)
                    : "The film's scene plays at " + site.place()
                    + " first - go there, the tracker shows the way. Then click on the one who waits."
                    + standsInFor(DynamicStartScope.questBiomes(quest),
                    level != null && spot != null ? level.m_204166_(BlockPos.m_274446_(spot))
                            .m_203543_().map(key -> key.m_135782_().toString()).orElse(null) : null);
            // A null refusal lets the start go on. A text cancels the event, is shown in yellow to
            // the player who pressed Start, and is logged with the place.
            if (refused != null) {
                event.setCanceled(true);
                player.m_5661_(Component.m_237113_(refused).m_130940_(ChatFormatting.YELLOW), false);
                DMZSparking.LOGGER.info(
                        "[Story] {} pressed Start on {} - held until its scene has played at {}: {}",
                        player.m_36316_().getName(), quest, site.place(), refused);
            }
            return;
        }
        // Reached only for a site that reports itself missing while no figure stands and no spot
        // was found, so DragonMineZ' own start is left to decide.
        DMZSparking.LOGGER.info("[Story] {} pressed Start on {} - its place {} is not built in this world: DragonMineZ' own start decides.",
                player.m_36316_().getName(), quest, site.place());
    }

    /** A note naming DragonMineZ' quest biomes where the scene's place lies in none of them; empty otherwise. */
    static String standsInFor(Set<String> biomes, String placeBiome) {
        // No note when the quest lists no biome, when the scene's biome is unknown, or when the
        // place already lies in one of the listed biomes.
        if (biomes == null || biomes.isEmpty() || placeBiome == null || biomes.contains(placeBiome)) return "";
        List<String> names = new ArrayList<>();
        for (String id : biomes) {
            // Drops the namespace before the colon; an id without a colon keeps its whole text,
            // since indexOf then gives -1 and the substring starts at 0.
            String path = id.substring(id.indexOf(':') + 1);
            StringBuilder name = new StringBuilder();
            // Each underscore-separated word is capitalised and joined with a space, so
            // "minecraft:snowy_plains" becomes "Snowy Plains". Empty pieces from doubled
            // underscores are skipped.
            for (String word : path.split("_")) {
                if (!word.isEmpty()) {
                    name.append(name.length() == 0 ? "" : " ").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
                }
            }
            names.add(name.toString());
        }
        // Several biomes are joined with " or " in the set's iteration order, which a general Set
        // does not fix.
        return " DragonMineZ' quest list names " + String.join(" or ", names)
                + " - the scene's place counts instead.";
    }

    static void onCompleted(ServerPlayer member, String questKey, boolean leads) {
        // Only the leading member's completion moves the held quest; other members and a null
        // member change nothing.
        if (!leads || member == null) return;
        CompoundTag classic = ClassicScenes.classic(member);
        // A completed quest that is not the held one leaves the tag as it was.
        if (!questKey.equals(classic.m_128461_(HELD))) return;
        // The next part within the same film or Super film becomes the held quest. At a film's
        // last part nextOf() gives "", and the other branch runs instead of storing an empty key.
        String next = nextOf(questKey);
        if (!next.isEmpty()) {
            classic.m_128359_(HELD, next);
        } else {
            classic.m_128473_(HELD);
        }
    }

    /**
     * Registry key of the tree_of_might structure in the dragonminez namespace; quests 8 to 10
     * locate their site through it.
     */
    static final ResourceKey<Structure> TREE_OF_MIGHT = ResourceKey.m_135785_(Registries.f_256944_,
            new ResourceLocation("dragonminez", "tree_of_might"));

    /** Moori's village on New Namek. */
    static final Vec3 NEW_NAMEK_SPOT = new Vec3(10.5, 71, 10.5);

    /** How far around the player a figure is looked for. */
    static final double BESIDE_REACH = 96;

    /** Registers each film quest's place. */
    static void sites() {
        // The template, structure and found sites built here are all in the overworld; only namek
        // uses FarWorlds.NEW_NAMEK, and quests 36-37 use HellBattlefield.SITE.
        ResourceKey<Level> overworld = Level.f_46428_;
        Encounters.Site lookout = Encounters.template(overworld, DMZStructures.KAMILOOKOUT,
                "dragonminez:kamilookout", new Vec3(24.5, 152, 38.5), "the west court of Kami's Lookout", false);
        // found() sites are discovered while the controller walks in the named biome. q(5), q(11),
        // q(14) and q(23) are passed as each place's first quest, which found() hands to
        // Encounters.fits.
        Encounters.Site wheelo = found(q(5), "wheelo", "minecraft:snowy_plains", "the frozen plain over Wheelo's fortress");
        // The tree site is the structure's own spot moved down onto the ground by grounded().
        Encounters.Site tree = grounded(Encounters.structure(overworld, TREE_OF_MIGHT, "the foot of the Tree of Might", 0));
        Encounters.Site slug = found(q(11), "slug", "minecraft:plains", "the plain where Slug's ship came down");
        Encounters.Site cooler = found(q(14), "cooler", "dragonminez:rocky", "the rocks where Cooler's ship came down");
        Encounters.Site namek = Encounters.fixed(FarWorlds.NEW_NAMEK, NEW_NAMEK_SPOT, "Moori's village on New Namek");
        Encounters.Site lab = Encounters.template(overworld, DMZStructures.GERO_LAB, "dragonminez:gero_lab_surface",
                new Vec3(1.5, 1, 6.5), "the door of Dr. Gero's lab", false);
        Encounters.Site broly = found(q(23), "broly", "dragonminez:rocky", "the rocks where Paragus' pod came down");
        Encounters.Site arena = Encounters.template(overworld, DMZStructures.BUDOKAI_TENKAICHI,
                "dragonminez:budokai_tenkaichi", new Vec3(64.5, 27, 258.5), "the arena of the Budokai", false);
        Encounters.Site village = Encounters.template(overworld, Encounters.ARU_VILLAGE, "dmzsparking:aru_village",
                new Vec3(60.5, 5, 64.5), "the village Broly came back to (Aru Village)", false);
        Encounters.Site ruins = Encounters.template(overworld, Encounters.OMEGA_RUINS, "dmzsparking:omega_ruins",
                new Vec3(80.5, 5, 80.5), "the ruined city", false);
        // LinkedHashMap keeps insertion order, so sites are registered in quest order. Quests 1,
        // 4, 7 and 35 get no entry here; quest 1 is registered separately below.
        Map<Integer, Encounters.Site> at = new LinkedHashMap<>();
        for (int n : new int[] {2, 3}) at.put(n, lookout);
        for (int n : new int[] {5, 6}) at.put(n, wheelo);
        for (int n = 8; n <= 10; n++) at.put(n, tree);
        for (int n = 11; n <= 13; n++) at.put(n, slug);
        for (int n = 14; n <= 16; n++) at.put(n, cooler);
        for (int n = 17; n <= 19; n++) at.put(n, namek);
        for (int n = 20; n <= 22; n++) at.put(n, lab);
        for (int n = 23; n <= 25; n++) at.put(n, broly);
        for (int n = 26; n <= 29; n++) at.put(n, arena);
        for (int n = 30; n <= 32; n++) at.put(n, village);
        // The same lab site object serves the android quests 20-22 and the bio quests 33-34.
        at.put(33, lab); at.put(34, lab);
        at.put(36, HellBattlefield.SITE);
        at.put(37, HellBattlefield.SITE);
        for (int n = 38; n <= 40; n++) at.put(n, ruins);
        at.forEach((num, site) -> {
            // a waiting scene's place adopts the spot of its waiting stand-in
            SuperScenes.Scene scene = SuperScenes.SCENES.get(q(num));
            // Only a waiting scene with a waiting foe gets the adopting wrapper, keyed
            // "super.take." plus the foe with its colon replaced: "foe:saga_garlick_jr" gives
            // "super.take.foe_saga_garlick_jr". Any other scene registers the plain site.
            String foe = scene != null && scene.waits ? SuperTakes.waitingFoe(scene) : null;
            Encounters.register(q(num), foe == null ? site
                    : Encounters.adopting(site, "super.take." + foe.replace(':', '_')));
        });
        // Quest 1 has no waiting scene; its place follows the world's Dende figure near the player
        // while the quest is open.
        Encounters.register(q(1), beside(q(1), "dragonminez:master_dende", "dende", "Dende on Kami's Lookout"));
    }

    /** A place found in a biome by the controller's own walking, then kept in his data. */
    static Encounters.Site found(String firstQuest, String film, String biome, String place) {
        // Tag key under which this film's discovered place is kept, for example "filmOrt.slug".
        String stored = FOUND + film;
        // Parsed once, so that every spot() call compares biomes against the same location.
        ResourceLocation wanted = new ResourceLocation(biome);
        return new Encounters.Site() {
            @Override
            public ResourceKey<Level> dimension() {
                return Level.f_46428_;
            }

            @Override
            public Vec3 spot(ServerLevel level, ServerPlayer near) {
                // The place is kept on the controller's tag, so a place found once is reused for
                // any player whose controller is the same.
                ServerPlayer controller = Stages.controllerOf(near);
                CompoundTag classic = ClassicScenes.classic(controller);
                // When Encounters.keptDry accepts the stored place it returns it, and that wins
                // over any new search.
                Vec3 kept = Encounters.keptDry(level, Level.f_46428_, classic, stored, "film " + film);
                if (kept != null) return kept;
                // A new place is searched for only by the controller himself, in the overworld,
                // while he passes the three player state checks and stands in the wanted biome. In
                // every other case the site has no spot yet and null is returned.
                if (near != controller || level.m_46472_() != Level.f_46428_ || !near.m_20096_()
                        || near.m_20069_() || near.m_5833_()
                        || !level.m_204166_(near.m_20183_()).m_203373_(wanted)) return null;
                // 20 blocks ahead of where the player looks
                Vec3 ahead = near.m_20182_().m_82549_(Vec3.m_82498_(0, near.m_146908_()).m_82490_(20));
                // The point 20 blocks ahead must pass WaitingActor.loaded before its ground height
                // is read; otherwise null is returned, and a later call may try again.
                if (!WaitingActor.loaded(level, (int) Math.floor(ahead.f_82479_),
                        (int) Math.floor(ahead.f_82481_))) return null;
                // The ground block under that point becomes the candidate. Its biome is checked
                // again because the biome can differ 20 blocks away from the player.
                BlockPos ground = BlockPos.m_274561_(ahead.f_82479_,
                        WaitingActor.groundedY(level, ahead), ahead.f_82481_);
                Vec3 spot = Vec3.m_82539_(ground);
                // The candidate also needs room for the scene, through ClassicScenes.room, and
                // must satisfy Encounters.fits for the film's first quest. Any failure returns
                // null without storing anything.
                if (!level.m_204166_(ground).m_203373_(wanted) || !ClassicScenes.room(level, ground, null)
                        || !Encounters.fits(level, firstQuest, spot)) return null;
                // Stored before returning, so every later call, for any quest that shares this
                // site, takes the kept branch above.
                classic.m_128356_(stored, ground.m_121878_());
                DMZSparking.LOGGER.info(
                        "[Story] Tor-3 film {} found by {}: place {} - below {}, at feet {}, above head {}; player at {}; rule 'biome {} there and DragonMineZ start conditions hold' = true.",
                        film, controller.m_36316_().getName(), ground.m_123344_(),
                        level.m_8055_(ground.m_7495_()).m_60734_(), level.m_8055_(ground).m_60734_(),
                        level.m_8055_(ground.m_6630_(2)).m_60734_(), near.m_20183_().m_123344_(), biome);
                return spot;
            }

            @Override
            public String place() {
                return place;
            }
        };
    }

    /** A site whose spot is moved down onto the ground. */
    static Encounters.Site grounded(Encounters.Site site) {
        return new Encounters.Site() {
            @Override
            public ResourceKey<Level> dimension() {
                return site.dimension();
            }

            @Override
            public Vec3 spot(ServerLevel level, ServerPlayer near) {
                // A null spot from the wrapped site, or one that fails WaitingActor.loaded, gives
                // null.
                Vec3 raw = site.spot(level, near);
                if (raw == null || !WaitingActor.loaded(level, (int) Math.floor(raw.f_82479_),
                        (int) Math.floor(raw.f_82481_))) return null;
                // x and z are kept and only y is replaced by WaitingActor.groundedY at the raw
                // spot, so a structure spot given too high or too low ends on the ground there.
                return new Vec3(raw.f_82479_, WaitingActor.groundedY(level, raw), raw.f_82481_);
            }

            @Override
            public String place() {
                return site.place();
            }
        };
    }

    /** A site at the world's figure near the player, while the player's quest is open. */
    static Encounters.Site beside(String quest, String type, String npc, String place) {
        return new Encounters.Site() {
            @Override
            public ResourceKey<Level> dimension() {
                return Level.f_46428_;
            }

            @Override
            public Vec3 spot(ServerLevel level, ServerPlayer near) {
                // No spot without a player, outside the overworld, or unless the quest is accepted
                // and not yet completed for that player.
                if (near == null || level.m_46472_() != Level.f_46428_ || !MovieRegie.open(near, quest)) return null;
                // Looks first for an entity of the given type within BESIDE_REACH of the player.
                // Only if none is found does it look among QuestNPCEntity instances near the
                // player whose npc id matches.
                Entity who = SaiyanScenes.near(level, near.m_20182_(), type, BESIDE_REACH);
                if (who == null) {
                    List<QuestNPCEntity> npcs = level.m_6443_(QuestNPCEntity.class,
                            near.m_20191_().m_82400_(BESIDE_REACH), e -> npc.equals(e.getNpcId()));
                    // With several matching NPCs, the first in the returned list is used.
                    who = npcs.isEmpty() ? null : npcs.get(0);
                }
                // The spot is wherever that figure stands at the moment, so it moves along with
                // the figure.
                return who == null ? null : who.m_20182_();
            }

            @Override
            public String place() {
                return place;
            }

            @Override
            public boolean stands() {
                return false;
            }
        };
    }

    private static boolean open(ServerPlayer player, String quest) {
        // Missing stats or missing quest data count as not open.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        return data != null && data.getPlayerQuestData() != null
                && data.getPlayerQuestData().isQuestAccepted(quest)
                && !data.getPlayerQuestData().isQuestCompleted(quest);
    }

    /** A two-enemy fight goes on while another of its enemies still stands. */
    static boolean waitsForLast(int othersStanding) {
        // Worked case: with one other enemy standing, 1 > 0 holds and the fight goes on; with
        // none, the fight ends.
        return othersStanding > 0;
    }

    static void onDown(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        // SuperScenes.onDown runs only for the last enemy of a two-enemy quest, and at once for
        // any other quest, since others() then gives 0.
        if (waitsForLast(others(level, enemy, owner, questKey))) return;
        SuperScenes.onDown(level, enemy, owner, questKey);
    }

    static void onEnded(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        // When no other enemy stands, SuperScenes ends the scene in the usual way and nothing else
        // happens here.
        if (!waitsForLast(others(level, enemy, owner, questKey))) {
            SuperScenes.onEnded(level, enemy, owner, questKey);
            return;
        }
        // the first one down stays as a figure until the last one falls
        String k = owner.m_20148_() + ":films.waits." + SaiyanScenes.typeId(enemy).replace(':', '_');
        // A figure of the same type is spawned at the downed enemy's position, with the owner's
        // position passed as well. staysHere is applied only when the spawn returned a figure.
        Entity stands = ClassicScenes.spawnFigure(level, SaiyanScenes.typeId(enemy), enemy.m_20182_(), owner.m_20182_(), -1, k, false);
        if (stands != null) ClassicScenes.staysHere(level, k, owner.m_20148_());
        DMZSparking.LOGGER.info(
                "[Story] {} for {}: {} is down first at {} - waits for the last one.",
                questKey, owner.m_36316_().getName(), SaiyanScenes.typeId(enemy),
                enemy.m_20183_().m_123344_());
    }

    /** The other enemies of the same two-enemy quest and owner still standing nearby (0 = the last one). */
    private static int others(ServerLevel level, LivingEntity enemy, ServerPlayer owner, String questKey) {
        // Any missing argument, or a quest whose number is not in PAIRS, counts as no other
        // enemies, so the caller ends the fight normally.
        if (level == null || enemy == null || owner == null || !PAIRS.contains(MovieScenes.number(questKey))) return 0;
        // The owner's string id, compared below with each candidate's scene owner.
        String ownerId = owner.m_20149_();
        // Counts living entities within BESIDE_REACH of the enemy, other than the enemy itself,
        // that are alive, not marked down by ClassicEnds, carry the same dmz_quest_key in their
        // persistent data, and belong to the same scene owner.
        return level.m_6249_(null, enemy.m_20191_().m_82400_(BESIDE_REACH), candidate ->
                candidate != enemy && candidate instanceof LivingEntity alive && alive.m_6084_()
                        && !ClassicEnds.isDown(candidate)
                        && questKey.equals(candidate.getPersistentData().m_128461_("dmz_quest_key"))
                        && ownerId.equals(StoryController.sceneOwnerOf(level.m_7654_(), candidate.getPersistentData())))
                .size();
    }

    /** A readable run-through of every film scene, checked against the table. */
    static List<String> flow(Map<String, SuperScenes.Scene> table) {
        List<String> out = new ArrayList<>();
        for (String quest : quests()) {
            SuperScenes.Scene scene = table.get(quest);
            // A missing scene becomes a line ending in "no scene", which selfTest() turns into a
            // problem.
            if (scene == null) {
                out.add(quest + ": no scene");
                continue;
            }
            Encounters.Site site = Encounters.siteOf(quest);
            // The header names the site's place, or says the quest has none, and picks a timing
            // note from staged(), waits, and whether open talk exists.
            out.add("== " + quest + " (" + scene.lineKey + ") at "
                    + (site == null ? "no place of its own - DragonMineZ' door where the player stands"
                    : site.place()) + (scene.staged()
                    ? (scene.waits ? " - scene on arrival, then the click" : " - scene when the fight begins")
                    : (scene.open.isEmpty() ? " - words at DragonMineZ' completion or end" : " - talk beside the world's figure")));
            // Timings count server ticks at 20 per second, starting at tick 10, which prints as
            // 0.5 s.
            long tick = 10;
            // Opening says() indices refer to gather for staged scenes and to open otherwise,
            // matching how table() writes them.
            List<SuperScenes.Line> lines = scene.staged() ? scene.gather : scene.open;
            for (int i = 0; i < scene.opening.size(); i++) {
                Take take = scene.opening.get(i);
                out.add(String.format(Locale.ROOT, "  t=%5.1f s take %d:%s%s", tick / 20.0, i + 1, moves(take), said(take, lines)));
                // Each take lasts 30 ticks, plus 50 per spoken line, plus 30 more. Four
                // single-line takes therefore print at 0.5, 6.0, 11.5 and 17.0 s, and the scene is
                // over at 22.5 s; a take whose lines() array is empty adds 60 ticks.
                tick += 30 + take.lines().length * 50L + 30;
            }
            if (!scene.opening.isEmpty()) {
                out.add(String.format(Locale.ROOT, "  t=%5.1f s scene over%s", tick / 20.0, scene.waits
                        ? " - start lock off; " + SuperTakes.waitingFoe(scene) + " waits for the click (or START)"
                        : " - DragonMineZ' own talk"));
            }
            for (var entry : scene.cast.entrySet()) {
                out.add("  arrival " + entry.getKey() + ": " + entry.getValue().arrival());
            }
            // The fight block appears for staged scenes and for any scene with an end, such as
            // quest 35's KNOCKOUT.
            if (scene.staged() || scene.end != null) {
                out.add("  fight: " + (scene.fighter == null ? "nobody fights beside the player"
                        : scene.fighter + " fights beside the player")
                        + (scene.allies.isEmpty() ? "" : "; with " + scene.allies)
                        + (scene.rivals.isEmpty() ? "" : "; watching " + scene.rivals));
                for (SuperScenes.Turn turn : scene.turns) {
                    // turn.at() is a fraction, printed as a whole percentage: 0.5 prints as 50 %.
                    out.add(String.format(Locale.ROOT, "  at %.0f %%: %s%s", turn.at() * 100,
                            turn.falls() ? "lies as " : "turns into ", turn.form()));
                }
                if (!scene.half.isEmpty()) {
                    out.add("  at 50 %: " + scene.half.get(0).text()
                            + (scene.fallsAtHalf == null ? "" : " - " + scene.fallsAtHalf + " lies from here")
                            + (scene.joins.isEmpty() ? "" : "; " + scene.joins + " come"));
                }
                // A scene without an end falls back to DragonMineZ' kill; with one, the finisher
                // is appended when it is set.
                out.add("  at 1 %: " + (scene.end == null ? "DragonMineZ' own end (kill)"
                        : scene.end + (scene.finisher == null ? "" : " by " + scene.finisher)));
            }
            // Closing timing restarts at 50 ticks, printed as +2.5 s.
            long endTick = 50;
            // SuperTakes.spoken receives the closing takes and the number of ends lines. When it
            // gives none, each ends line is listed 70 ticks (3.5 s) apart, followed by the enemy's
            // leave unless that is STAY.
            List<Take> closing = SuperTakes.spoken(scene.closing, scene.ends.size());
            if (closing.isEmpty()) {
                for (SuperScenes.Line line : scene.ends) {
                    out.add(String.format(Locale.ROOT, "  end +%4.1f s %s: %s", endTick / 20.0,
                            line.speaker().isEmpty() ? "(seen)" : line.speaker(), line.text()));
                    endTick += 70;
                }
                if (scene.leaves != SuperScenes.Leave.STAY) out.add("  then the enemy " + scene.leaves);
            } else {
                for (Take take : closing) {
                    out.add(String.format(Locale.ROOT, "  end +%4.1f s%s%s", endTick / 20.0, moves(take), said(take, scene.ends)));
                    // Each closing take is timed with the same per-take length as the opening.
                    endTick += 30 + take.lines().length * 50L + 30;
                }
            }
            for (SuperScenes.Line line : scene.after) {
                out.add("  after DragonMineZ' completion: " + (line.speaker().isEmpty() ? "(seen)" : line.speaker()) + ": " + line.text());
            }
            for (var entry : scene.cast.entrySet()) {
                out.add("  end " + entry.getKey() + ": " + entry.getValue().exit());
            }
            // Every PLAN row for this quest is checked. A missing cast entry, or a different
            // arrival or exit, yields an ERROR line; a note is printed separately as DEVIATION and
            // never counts as an error.
            for (Planned row : PLAN) {
                if (!row.quest().equals(quest)) continue;
                Regie.Part part = scene.cast.get(row.figure());
                if (row.deviation() != null) out.add("  DEVIATION " + row.figure() + ": " + row.deviation());
                if (part == null || part.arrival() != row.arrival() || part.exit() != row.exit()) {
                    out.add("  ERROR " + "" + row.figure() + " is " + "" + part + ", the table " + "" + row.arrival()
                            + " / " + row.exit());
                }
            }
            // The reverse check: a cast figure without a PLAN row is an ERROR too, so adding a
            // cast() needs a matching p(...) row.
            for (String figure : scene.cast.keySet()) {
                if (PLAN.stream().noneMatch(row -> row.quest().equals(quest) && row.figure().equals(figure))) {
                    out.add("  ERROR " + figure + " is cast, but the table's row does not name it");
                }
            }
        }
        return out;
    }

    private static String moves(Take take) {
        // Describes a take's actions: each step as " what who", plus " -> other" when a second
        // figure is set, and each cue as " fx name" with its position when it has one.
        StringBuilder text = new StringBuilder();
        for (Step step : take.steps()) {
            text.append(' ').append(step.what()).append(' ').append(step.who())
                    .append(step.other() != null ? " -> " + step.other() : "");
        }
        for (Cue cue : take.cues()) {
            text.append(" fx ").append(cue.fx()).append(cue.at() == null ? "" : " at " + cue.at());
        }
        return text.toString();
    }

    private static String said(Take take, List<SuperScenes.Line> lines) {
        // Appends " | speaker: text" for each line index of the take. Unnamed speakers show as
        // "(seen)", and indices beyond the list are skipped without notice.
        StringBuilder text = new StringBuilder();
        for (int lineIndex : take.lines()) {
            if (lineIndex < lines.size()) {
                text.append(" | ").append(lines.get(lineIndex).speaker().isEmpty() ? "(seen)" : lines.get(lineIndex).speaker())
                        .append(": ").append(lines.get(lineIndex).text());
            }
        }
        return text.toString();
    }

    static List<String> selfTest(Map<String, SuperScenes.Scene> table) {
        // Collects one text per problem; an empty list means every check passed.
        List<String> out = new ArrayList<>();
        // Checks standsInFor() on four cases: a place outside the listed biome must get a note
        // naming "Snowy Plains", while a matching biome, an empty set, or an unknown place biome
        // must get none.
        if (!standsInFor(Set.of("minecraft:snowy_plains"), "minecraft:plains").contains("Snowy Plains")
                || !standsInFor(Set.of("minecraft:snowy_plains"), "minecraft:snowy_plains").isEmpty()
                || !standsInFor(Set.of(), "minecraft:plains").isEmpty()
                || !standsInFor(Set.of("minecraft:snowy_plains"), null).isEmpty()) {
            out.add("films: the note on DragonMineZ' biome is missing where the place lies elsewhere, or said where it lies in it or is unknown");
        }
        // Any flow() line that contains ERROR or ends in "no scene" is reported, trimmed of its
        // indentation.
        for (String line : flow(table)) {
            if (line.contains("ERROR") || line.endsWith("no scene")) out.add("films: " + line.trim());
        }
        for (String quest : quests()) {
            SuperScenes.Scene scene = table.get(quest);
            if (scene == null) continue;
            // SuperScenes.castRules supplies further per-scene problems, each prefixed with
            // "films: ".
            out.addAll(SuperScenes.castRules(scene, quest).stream().map(problem -> "films: " + problem).toList());
            // A scene's end must equal the end MovieScenes assigns to the quest; two nulls count
            // as equal.
            if (scene.end != MovieScenes.endFor(quest)) {
                out.add("films: " + quest + " ends " + scene.end + " in its scene but "
                        + MovieScenes.endFor(quest) + " by MovieScenes' rule");
            }
            // A staged scene with an end needs both ends lines and a down line; one without an end
            // needs after lines.
            if (scene.staged() && scene.end != null && (scene.ends.isEmpty() || scene.down == null)) {
                out.add("films: " + quest + "'s ending is not said with its down line");
            }
            if (scene.staged() && scene.end == null && scene.after.isEmpty()) {
                out.add("films: " + quest + " ends by DragonMineZ but says nothing after it");
            }
            // Waiting openings must last 400 to 1200 ticks, that is 20 to 60 s. The reported
            // seconds use integer division, so 1210 ticks print as 60 s.
            long ticks = SuperTakes.estimate(scene.opening);
            if (scene.waits && (ticks < 400 || ticks > 1200)) {
                out.add("films: " + quest + "'s scene takes " + ticks / 20 + " s - not about 20-60 s");
            }
            // no character may stand twice at any point of the opening
            for (int index = 0; index <= scene.opening.size(); index++) {
                // index runs up to opening.size() inclusive, so the state after the last take is
                // checked as well. SuperTakes.standing gives the figures at that point, and shown
                // ones are counted per SuperTakes.character.
                Map<String, Integer> bodies = new LinkedHashMap<>();
                SuperTakes.standing(scene.opening, index).forEach((figure, stand) -> {
                    if (stand.shown()) bodies.merge(SuperTakes.character(figure), 1, Integer::sum);
                });
                // Copied into a final local because the lambda below cannot capture the changing
                // loop variable.
                final int takeIndex = index;
                bodies.forEach((who, count) -> {
                    if (count > 1) out.add("films: " + count + " of " + who + " at take "
                            + takeIndex + " of " + quest);
                });
            }
            // Each role moved by any step in the opening or closing must have a body. Plain roles
            // need typeOf(), and foe: roles need some SuperScenes.TYPE value ending in the name
            // after "foe:", so "foe:saga_cooler" needs a type ending ":saga_cooler". SWAP and TO
            // steps check both figures.
            for (List<Take> takes : List.of(scene.opening, scene.closing)) {
                for (Take take : takes) {
                    for (Step step : take.steps()) {
                        for (String r : step.what() == Do.SWAP || step.what() == Do.TO
                                ? List.of(step.who(), step.other()) : List.of(step.who())) {
                            if (!foe(r) && typeOf(r) == null) {
                                out.add("films: " + quest + " moves " + r + ", who has no body");
                            }
                            if (foe(r) && SuperScenes.TYPE.values().stream()
                                    .noneMatch(type -> type.endsWith(":" + r.substring(4)))) {
                                out.add("films: " + quest + "'s stand-in " + r
                                        + " has no body before DragonMineZ' enemy comes");
                            }
                        }
                    }
                }
            }
            if (scene.waits && SuperTakes.waitingFoe(scene) == null) {
                out.add("films: " + quest + " waits for the click, but no stand-in of its enemy waits");
            }
            // Line keys must read "super." plus the saga's short name, a dot, and the quest
            // number.
            if (!scene.lineKey.equals("super." + SuperScenes.SHORT.get(saga()) + "." + MovieScenes.number(quest))) {
                out.add("films: " + quest + " speaks with another saga's keys");
            }
            // nobody of the player's side perishes, except Goku from beyond fading away in 32
            for (Map.Entry<String, Regie.Part> entry : scene.cast.entrySet()) {
                // SuperTakes.foe decides which side a role is on; only a foe: role may leave
                // PERISHES, apart from the single exemption named in the condition.
                if (entry.getValue().exit() == Regie.Exit.PERISHES && !SuperTakes.foe(entry.getKey()) && !(q(32).equals(quest) && "goku_ssj".equals(entry.getKey()))) {
                    out.add("films: " + quest + " lets " + entry.getKey() + " perish - nobody of the player's side dies by our hand");
                }
            }
        }
        // The fourteen finales must end FELLED_BY_OTHER and cast a foe that PERISHES. A missing
        // scene is reported the same way.
        for (int n : new int[]{3, 6, 10, 13, 16, 19, 22, 25, 27, 29, 32, 34, 37, 40}) {
            SuperScenes.Scene scene = table.get(q(n));
            if (scene == null || scene.end != FELLED_BY_OTHER || scene.cast.entrySet().stream()
                    .noneMatch(entry -> SuperTakes.foe(entry.getKey()) && entry.getValue().exit() == Regie.Exit.PERISHES)) {
                out.add("films: the finale " + q(n) + " does not end its villain at the threshold, or he does not perish");
            }
        }
        SuperScenes.Scene five = table.get(q(5));
        SuperScenes.Scene nine = table.get(q(9));
        SuperScenes.Scene seventeen = table.get(q(17));
        SuperScenes.Scene pikkon = table.get(q(35));
        // Pins single scenes whose content the checks depend on: quest 5's two enemies, quest 9's
        // end, Dende only in quest 17, and quest 35 as plain words.
        if (five == null || !five.cast.containsKey("foe:saga_kid_gohan") || !five.cast.containsKey("foe:saga_krillin")) {
            out.add("films: 5 does not have Gohan and Krillin as its enemies");
        }
        if (nine == null || nine.end != CALMED || nine.closing.stream().noneMatch(take -> take.steps().stream()
                .anyMatch(step -> step.what() == Do.LIE && "gohan_kid".equals(step.who())))
                || nine.ends.stream().noneMatch(line -> line.text().contains("tail"))) {
            out.add("films: 9 does not end as the canon - the tail cut, Gohan small again and lying");
        }
        if (seventeen == null || seventeen.cast.get("dende_film") == null || seventeen.cast.get("dende_film").exit() != Regie.Exit.FLIES_OFF
                || quests().stream().anyMatch(other -> !q(17).equals(other) && table.get(other) != null
                && table.get(other).cast.containsKey("dende_film"))) {
            out.add("films: Dende is in another film's scene than 17, or does not go again after it");
        }
        if (pikkon == null || pikkon.staged() || pikkon.lines().stream().filter(line -> "King Kai".equals(line.speaker())).count() != 1
                || pikkon.cast.keySet().stream().anyMatch(r -> "kaio".equals(r))) {
            out.add("films: King Kai is more than a line at 35, or Pikkon got a staged place (Rowan: no Otherworld tournament)");
        }
        // Film boundaries, traced: after(1) is 2 and after(39) is 40 inside their films, while the
        // last parts 3, 10, 29, 34 and 40 give 0. film(35) must equal film(37), and film(13) must
        // differ from film(14).
        if (after(1) != 2 || after(3) != 0 || after(10) != 0 || after(29) != 0 || after(34) != 0
                || after(39) != 40 || after(40) != 0 || film(0) != -1 || film(41) != -1
                || film(35) != film(37) || film(13) == film(14)) {
            out.add("films: the film in hand would go on into the next film, or stop inside one");
        }
        // Super film parts 1 to 5 count, while part 6 and other sagas do not. nextOf must step
        // from part 4 to 5 and stop after part 5, and likewise step from q(39) to q(40) and stop
        // there.
        if (!filmQuest("dmzsparking_s6_broly:1") || !filmQuest("dmzsparking_s7_superhero:5")
                || filmQuest("dmzsparking_s6_broly:6") || filmQuest("dmzsparking_s5_top:1")
                || !nextOf("dmzsparking_s6_broly:4").equals("dmzsparking_s6_broly:5")
                || !nextOf("dmzsparking_s7_superhero:5").isEmpty()
                || !nextOf(q(39)).equals(q(40)) || !nextOf(q(40)).isEmpty()) {
            out.add("films: Super: Broly or Super Hero cannot be the film in hand, or goes on past its fifth part");
        }
        // waitsForLast must keep a fight going with one other enemy and end it with none.
        if (!waitsForLast(1) || waitsForLast(0)) {
            out.add("films: a two-enemy fight ends at its first enemy, or a single one never ends");
        }
        // a deliberately wrong cast must be caught by flow()
        Map<String, SuperScenes.Scene> mutant = new LinkedHashMap<>(table);
        // The change is made on copy() of quest 18's scene placed in a copied map, with a fresh
        // cast map. Adding dende_film, which PLAN does not name for quest 18, must make flow()
        // produce an ERROR line.
        SuperScenes.Scene bad = table.get(q(18)) == null ? null : table.get(q(18)).copy();
        if (bad != null) {
            Map<String, Regie.Part> cast = new LinkedHashMap<>(bad.cast);
            cast.put("dende_film", new Regie.Part(Regie.Arrival.WALKS_IN, Regie.Exit.STAYS));
            bad.cast = cast;
            mutant.put(q(18), bad);
            if (flow(mutant).stream().noneMatch(line -> line.contains("ERROR"))) {
                out.add("films: a mutant Metal Cooler with a Dende the table does not name was not caught");
            }
        }
        return out;
    }

}
