package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.place.BrolyField;
import com.nornelio.dmzsparking.place.SuperPlaces;
import com.nornelio.dmzsparking.quest.TimeMachine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.Vec3;

/**
 * The table of places where the super-era quests wait: which quest is fought in which world and
 * at which spot, plus a self-test that checks the table covers the quests that need a place and
 * that quests whose scene leaves a figure standing keep their stand-in.
 */
public final class SuperPlaceSites {

    private SuperPlaceSites() {}

    /**
     * Resolves a path in the dmzsparking namespace, so "hero_base" becomes the key
     * dmzsparking:hero_base.
     */
    static ResourceKey<Structure> structure(String path) {
        return ResourceKey.m_135785_(
                Registries.f_256944_,
                ResourceLocation.fromNamespaceAndPath("dmzsparking", path));
    }

    /**
     * Each key is paired in places() with a template id that repeats the same path with the
     * namespace prefix, so renaming one means renaming the other.
     */
    static final ResourceKey<Structure>
            TENSHIN_DOJO = structure("tenshin_dojo"),
            MONSTER_ISLAND = structure("monster_island"),
            HERO_BASE = structure("hero_base"),
            WHEELO_LAB = structure("wheelo_lab"),
            BOJACK_ISLAND = structure("bojack_island");

    // Fighting spots inside the structure templates, relative to the template.
    static final Vec3
            DOJO_COURT = new Vec3(110.5, 5, 110.5),
            ISLAND_CANYON = new Vec3(130.5, 6, 160.5),
            HERO_COURT = new Vec3(50.5, 5, 72.5),
            WHEELO_FIELD = new Vec3(140.5, 7, 148.5),
            WHEELO_HALL = new Vec3(140.5, 3, 108.5),
            BOJACK_RING = new Vec3(130.5, 9, 130.5);

    /** The table from quest key to its site, in registration order. */
    static Map<String, Encounters.Site> places() {
        ResourceKey<Level> earth = Level.f_46428_;
        // A LinkedHashMap keeps the put order, so register() registers sites in the order written
        // here; a second put on the same key would silently replace the first site, so the ranges
        // below must not overlap.
        Map<String, Encounters.Site> at = new LinkedHashMap<>();

        at.put("dmzsparking_s3_u7vsu6:2", Encounters.citySite(SuperPlaces.ZUNO, SuperPlaces.ZUNO_FIGHT,
                "the square before Zuno's gate", false));
        // Covers quests 4 to 8 inclusive, five keys that all share one ring site; quest 3 gets no
        // entry.
        for (int n = 4; n <= 8; n++) {
            at.put("dmzsparking_s3_u7vsu6:" + n, Encounters.citySite(SuperPlaces.ARENA,
                    SuperPlaces.ARENA_RING, "the ring on the nameless planet", true));
        }
        at.put("dmzsparking_s4_black:2", Encounters.citySite(SuperPlaces.U10,
                SuperPlaces.U10_FIGHT, "the Sacred World of Universe 10", false));
        at.put("dmzsparking_s4_black:7", Encounters.citySite(SuperPlaces.U10,
                SuperPlaces.U10_FIGHT, "the Sacred World of Universe 10", false));
        at.put("dmzsparking_s4_black:8", Encounters.unstaffed(Encounters.citySite(TimeMachine.FUTURE,
                SuperPlaces.RESISTANCE_MAI, "the resistance's base", true)));

        for (int n = 2; n <= 5; n++) {
            at.put("dmzsparking_s5_top:" + n, Encounters.citySite(SuperPlaces.PALACE,
                    SuperPlaces.EXPO_STAGE, "the stage of Zeno's Expo", false));
        }
        // The template id string is passed alongside the structure key.
        at.put("dmzsparking_s5_top:7", Encounters.template(earth, MONSTER_ISLAND,
                "dmzsparking:monster_island", ISLAND_CANYON, "the canyon on the Monster Island", false));
        for (int n = 8; n <= 9; n++) {
            at.put("dmzsparking_s5_top:" + n, Encounters.template(earth, TENSHIN_DOJO,
                    "dmzsparking:tenshin_dojo", DOJO_COURT, "the Tenshin dojo's court", false));
        }
        // Twenty-two keys, 14 through 35, all on the same stage.
        for (int n = 14; n <= 35; n++) {
            at.put("dmzsparking_s5_top:" + n, Encounters.citySite(SuperPlaces.VOID,
                    SuperPlaces.VOID_STAGE, "the Tournament of Power's stage", false));
        }
        // broly(n) captures n, so each of the five quests resolves its own spot.
        for (int n = 1; n <= 5; n++) {
            at.put("dmzsparking_s6_broly:" + n, broly(n));
        }
        for (int n = 3; n <= 5; n++) {
            at.put("dmzsparking_s7_superhero:" + n, Encounters.template(earth, HERO_BASE,
                    "dmzsparking:hero_base", HERO_COURT, "the court before the Red Ribbon base", false));
        }
        for (int n = 4; n <= 5; n++) {
            at.put("movies_saga:" + n, Encounters.template(earth, WHEELO_LAB,
                    "dmzsparking:wheelo_lab", WHEELO_FIELD, "the ice field before Wheelo's lab", false));
        }
        // Same lab as quests 4 and 5, but a different spot inside the template: the hall at height
        // 3 rather than the field at height 7.
        at.put("movies_saga:6", Encounters.template(earth, WHEELO_LAB,
                "dmzsparking:wheelo_lab", WHEELO_HALL, "the hall of Wheelo's lab", true));

        for (int n = 23; n <= 25; n++) {
            at.put("movies_saga:" + n, Encounters.citySite(SuperPlaces.NEW_VEGETA, SuperPlaces.VEGETA_FIGHT, "the square before Paragus' palace", false));
        }
        // Each of quests 36 and 37 gets its own hell() site instance.
        for (int n = 36; n <= 37; n++) {
            at.put("movies_saga:" + n, hell());
        }

        for (int n = 26; n <= 29; n++) {
            at.put("movies_saga:" + n, Encounters.template(earth, BOJACK_ISLAND,
                    "dmzsparking:bojack_island", BOJACK_RING, "the fighting ground on Bojack's island", false));
        }
        // Every call returns a new map, so register() and selfTest each work on their own copy.
        return at;
    }

    /**
     * The spot is computed on each call from the controller of the nearby player and the quest
     * number, so two players may be sent to different spots; indoors() is not overridden here, so
     * the Site default applies.
     */
    static Encounters.Site broly(int quest) {
        return new Encounters.Site() {
            public ResourceKey<Level> dimension() {
                return BrolyField.DIMENSION;
            }

            public Vec3 spot(ServerLevel level,
                             ServerPlayer near) {
                return BrolyField.fightFor(Stages.controllerOf(near), quest);
            }

            public String place() {
                return "Broly's snow mountains";
            }
        };
    }

    /**
     * Unlike broly(), this site overrides indoors() to return true, and its spot comes from
     * SuperPlaces.hellField using the given level and player.
     */
    static Encounters.Site hell() {
        return new Encounters.Site() {
            public ResourceKey<Level> dimension() {
                return SuperPlaces.OTHERWORLD;
            }

            public Vec3 spot(ServerLevel level,
                             ServerPlayer near) {
                return SuperPlaces.hellField(level, near);
            }

            public String place() {
                return "the battlefield in Hell";
            }

            @Override
            public boolean indoors() {
                return true;
            }
        };
    }

    /** Registers every site of the table, each with the foe its scene leaves waiting. */
    static void register() {
        // Each quest is registered with the wrapped site, not the raw table entry.
        places().forEach((quest, site) -> Encounters.register(quest, waiting(quest, site)));
    }

    /**
     * The site with the quest's waiting foe adopted as its stand-in, or the site unchanged when the
     * quest's scene leaves nobody waiting or the site has no one standing.
     */
    static Encounters.Site waiting(String quest, Encounters.Site site) {
        String foe = null;
        // A scene for a movies_saga quest counts only when its waits flag is set; a scene for any
        // other quest always leads to a foe lookup.
        SuperScenes.Scene scene = SuperScenes.SCENES.get(quest);
        // movies quests only keep a foe when their scene says it waits
        if (scene != null && (scene.waits || !quest.startsWith("movies_saga:"))) {
            // The saga number picks the foe source: 4 uses TopArc, 5 and 6 use SuperFilms, and any
            // other number uses SuperTakes.
            int saga = SuperScenes.saga(quest);
            foe = saga == 4 ? TopArc.waitingFoe(scene)
                    : saga != 5 && saga != 6 ? SuperTakes.waitingFoe(scene) : SuperFilms.waiter(scene);
        }
        // The foe id has its colon replaced by an underscore, so a foe "a:b" becomes the adopted
        // id "super.take.a_b"; with no foe, or a site that does not stand, the site is returned
        // unchanged.
        return foe != null && site.stands()
                ? Encounters.adopting(site, "super.take." + foe.replace(':', '_'))
                : site;
    }

    /**
     * Each failed check adds one line; an empty list means the table passed.
     */
    public static List<String> selfTest() {
        List<String> out = new ArrayList<>();
        Map<String, Encounters.Site> at = places();

        // Quests that must have a place in the table.
        List<String> want = new ArrayList<String>(List.of(
                "dmzsparking_s3_u7vsu6:2", "dmzsparking_s4_black:2", "dmzsparking_s4_black:7",
                "dmzsparking_s4_black:8", "dmzsparking_s5_top:7", "dmzsparking_s5_top:8",
                "dmzsparking_s5_top:9", "dmzsparking_s7_superhero:3", "dmzsparking_s7_superhero:4", "dmzsparking_s7_superhero:5"));
        for (int n = 4; n <= 8; n++) {
            want.add("dmzsparking_s3_u7vsu6:" + n);
        }
        for (int n = 2; n <= 5; n++) {
            want.add("dmzsparking_s5_top:" + n);
        }
        for (int n = 14; n <= 35; n++) {
            want.add("dmzsparking_s5_top:" + n);
        }
        for (int n = 1; n <= 5; n++) {
            want.add("dmzsparking_s6_broly:" + n);
        }
        for (int n = 26; n <= 29; n++) {
            want.add("movies_saga:" + n);
        }
        // Every required key missing from the table adds its own complaint naming that key.
        for (String q : want) {
            if (!at.containsKey(q)) {
                out.add("super places: " + q + " plays at one of the approved places but waits elsewhere");
            }
        }

        Encounters.Site zuno = at.get("dmzsparking_s3_u7vsu6:4");
        Encounters.Site expo = at.get("dmzsparking_s5_top:2");
        Encounters.Site tr = at.get("dmzsparking_s5_top:35");
        Encounters.Site u10 = at.get("dmzsparking_s4_black:2");
        Encounters.Site mentor = at.get("dmzsparking_s3_u7vsu6:2");
        Encounters.Site brolyArena = at.get("dmzsparking_s6_broly:1");
        Encounters.Site black8 = at.get("dmzsparking_s4_black:8");
        Encounters.Site hell = at.get("movies_saga:36");
        Encounters.Site island = at.get("movies_saga:26");
        Encounters.Site bojack = at.get("movies_saga:29");

        // One combined condition covers all ten checks, so the single complaint does not say which
        // check failed.
        if (zuno.dimension() != SuperPlaces.ARENA || !zuno.indoors()
                || expo.dimension() != SuperPlaces.PALACE
                || tr.dimension() != SuperPlaces.VOID
                || u10.dimension() != SuperPlaces.U10
                || mentor.dimension() != SuperPlaces.ZUNO
                || brolyArena.dimension() != BrolyField.DIMENSION
                || black8.stands()
                || hell.dimension() != SuperPlaces.OTHERWORLD
                || island.dimension() != Level.f_46428_
                || !"the fighting ground on Bojack's island".equals(bojack.place())) {
            out.add("super places: a quest waits in another world than its place, or the delivery has someone waiting");
        }

        // Quests whose scene leaves a figure standing must keep a stand-in at their site.
        UUID u = new UUID(0, 7);
        for (String q : List.of("dmzsparking_s3_u7vsu6:8", "dmzsparking_s5_top:5",
                "dmzsparking_s5_top:35", "dmzsparking_s6_broly:2", "dmzsparking_s7_superhero:4")) {
            // Each site is run through waiting() just as register() does, so the check sees the
            // form that actually gets registered.
            Encounters.Site s = waiting(q, at.get(q));
            // Only quests whose scene exists and has waits set are checked; a quest without a
            // scene passes without comment.
            if (SuperScenes.SCENES.get(q) != null && SuperScenes.SCENES.get(q).waits && s.figure(u) == null) {
                out.add("super places: " + q + " lost the stand-in its scene leaves standing");
            }
        }
        return out;
    }

}
