/*
 * Declares the whole fighters settings file as one Forge config spec, built once in the static
 * initializer, and mirrors each switch, number and choice key as a Dial for an in-game settings
 * page. Other code reads values through small accessors. Each accessor falls back to the declared
 * default while the spec is not yet loaded, so it can be called before the file is read. The
 * settings page goes from a path to dial(path), then through parse, along or typed, then to set,
 * which writes into the spec and saves. check() is a self-test over the dial list, the defaults
 * and the client parsing helpers.
 */
package com.nornelio.dmzsparking.fighter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraftforge.common.ForgeConfigSpec;

/** Schalter und Regler der lebenden Welt (Datei dmzsparking/fighters.toml). */
public final class FighterConfig {
    public static final String FILE = "dmzsparking/fighters.toml";

    /**
     * The choice dial lists constants in declaration order, so on its track REAL is index 0 and
     * KNOCKOUT is index 1.
     */
    public enum Death { REAL, KNOCKOUT }
    /**
     * Three constants, so its choice dial runs over indices 0 to 2.
     */
    public enum Travel { OFF, WITH_PLAYERS, ON_THEIR_OWN }
    /** Wie ein Begleiter an der Seite seines Besitzers kämpft; die Datei gibt nur den Anfangswert. */
    public enum FightMode { HELP_ALWAYS, WHEN_HIT, STAY_OUT;
        /** Der gespeicherte Name zurück in den Modus, null bei einem unbekannten. */
        public static FightMode of(String name) {
            // Matches the constant name exactly and case-sensitively. Unlike Enum.valueOf, an
            // unknown name gives null instead of throwing. A null name also gives null, because
            // name().equals(null) is false.
            for (FightMode m : values()) {
                if (m.name().equals(name)) return m;
            }
            return null;
        }
    }

    /**
     * Assigned once, near the end of the static block. Every reader below asks it isLoaded() to
     * choose between the file's value and the declared default.
     */
    public static final ForgeConfigSpec SPEC;
    /**
     * Handles into the spec, each assigned exactly once in the static block below. They are
     * package-private, so code in this package can reach them. The accessors wrap them with the
     * loaded-or-default rule.
     */
    static final ForgeConfigSpec.BooleanValue ENABLED;
    static final ForgeConfigSpec.BooleanValue VEGETA;
    static final ForgeConfigSpec.BooleanValue NAMEK;
    static final ForgeConfigSpec.IntValue NEARBY_CAP;
    static final ForgeConfigSpec.IntValue STOCK;
    static final ForgeConfigSpec.IntValue CHECK_SECONDS;
    static final ForgeConfigSpec.IntValue CHANCE;
    static final ForgeConfigSpec.IntValue GROWTH;
    static final ForgeConfigSpec.IntValue CATCH_UP_DAYS;
    /**
     * Uses the Stage enum from FighterRules; recruitStage() reads it.
     */
    static final ForgeConfigSpec.EnumValue<FighterRules.Stage> RECRUIT_STAGE;
    static final ForgeConfigSpec.BooleanValue EARTH;
    static final ForgeConfigSpec.EnumValue<Death> DEATH;
    static final ForgeConfigSpec.BooleanValue DMZ_STATS;
    static final ForgeConfigSpec.BooleanValue FORMS;
    static final ForgeConfigSpec.BooleanValue EXPLORE;
    static final ForgeConfigSpec.BooleanValue RIVALS;
    static final ForgeConfigSpec.BooleanValue REVIVAL;
    static final ForgeConfigSpec.EnumValue<Travel> TRAVEL;
    static final ForgeConfigSpec.IntValue CAP_SHARE;
    static final ForgeConfigSpec.EnumValue<FightMode> FIGHT_MODE;
    static final ForgeConfigSpec.BooleanValue TRAINING_AWAY;
    static final ForgeConfigSpec.BooleanValue MASTER;
    static final ForgeConfigSpec.BooleanValue RITUAL_NPC;
    static final ForgeConfigSpec.EnumValue<FighterRules.Stage> RITUAL_STAGE;
    static final ForgeConfigSpec.IntValue RITUAL_COOLDOWN;
    static final ForgeConfigSpec.IntValue MAX_COMPANIONS;
    // Je Planet eigene Obergrenze (-1 heißt: nimm worldStock).
    static final ForgeConfigSpec.IntValue STOCK_EARTH;
    static final ForgeConfigSpec.IntValue STOCK_VEGETA;
    static final ForgeConfigSpec.IntValue STOCK_NAMEK;
    // Beherrschungstage bis zur nächsten Form und höchste Form je Planet.
    static final ForgeConfigSpec.IntValue MASTERY_DAYS;
    /**
     * Text values holding a form id such as supersaiyan.supersaiyan3, where empty means no limit.
     * Only these three keys have no dial, since dial has no overload for a plain text value.
     */
    static final ForgeConfigSpec.ConfigValue<String> TOP_EARTH;
    static final ForgeConfigSpec.ConfigValue<String> TOP_VEGETA;
    static final ForgeConfigSpec.ConfigValue<String> TOP_NAMEK;
    // Lehrer und Schüler.
    static final ForgeConfigSpec.BooleanValue MENTORS;
    static final ForgeConfigSpec.IntValue MENTOR_PAIRS;
    static final ForgeConfigSpec.IntValue MENTOR_STRONGER;
    static final ForgeConfigSpec.IntValue MENTOR_TEMPO;
    static final ForgeConfigSpec.IntValue PLAYER_MASTERS;
    static final ForgeConfigSpec.IntValue PLAYER_STUDENTS;
    static final ForgeConfigSpec.BooleanValue NO_CEILING;
    static final ForgeConfigSpec.BooleanValue RANK_DEEDS;
    static final ForgeConfigSpec.BooleanValue LESSONS;
    static final ForgeConfigSpec.BooleanValue STORY_GATE;
    static final ForgeConfigSpec.BooleanValue LOCK_EARLY_FORMS;
    static final ForgeConfigSpec.IntValue TALENT_LOW;
    static final ForgeConfigSpec.IntValue TALENT_STANDARD;
    static final ForgeConfigSpec.IntValue TALENT_HIGH;
    static final ForgeConfigSpec.IntValue TALENT_EXCEPTIONAL;
    static final ForgeConfigSpec.IntValue PRESENCE_REACH;
    static final ForgeConfigSpec.BooleanValue DIRECTOR;
    static final ForgeConfigSpec.BooleanValue NPC_KI_BLOCKS;
    static final ForgeConfigSpec.BooleanValue BEAM_DUELS;
    static final ForgeConfigSpec.BooleanValue SENZU;
    static final ForgeConfigSpec.BooleanValue STORY_HELP;
    static final ForgeConfigSpec.IntValue ACTIVE_CAP;
    static final ForgeConfigSpec.BooleanValue RIVAL;
    static final ForgeConfigSpec.BooleanValue RIVAL_CHALLENGES;
    static final ForgeConfigSpec.BooleanValue MOODS;
    static final ForgeConfigSpec.BooleanValue NPC_BONDS;
    static final ForgeConfigSpec.BooleanValue TALK_OPTIONS;
    static final ForgeConfigSpec.BooleanValue REACTIONS;
    static final ForgeConfigSpec.BooleanValue INTERVENE;
    static final ForgeConfigSpec.BooleanValue ACTIVITIES;
    static final ForgeConfigSpec.BooleanValue JOIN;
    static final ForgeConfigSpec.BooleanValue GAMES;
    static final ForgeConfigSpec.BooleanValue BEDS;
    static final ForgeConfigSpec.BooleanValue GO_ALONG;
    static final ForgeConfigSpec.BooleanValue KI_SENSE;
    static final ForgeConfigSpec.BooleanValue INVASION_HELP;
    static final ForgeConfigSpec.BooleanValue SAGA_COMMENTS;
    static final ForgeConfigSpec.BooleanValue HUNT_ANIMALS;
    static final ForgeConfigSpec.IntValue ACTIVITY_SHARE;
    static final ForgeConfigSpec.IntValue JOIN_TP;
    static final ForgeConfigSpec.IntValue ALONG_MINUTES;
    static final ForgeConfigSpec.IntValue VISIT_PERCENT;
    static final ForgeConfigSpec.IntValue SENSE_RANGE;
    static final ForgeConfigSpec.IntValue SENSE_MINUTES;
    static final ForgeConfigSpec.IntValue SENSE_SHARE;
    static final ForgeConfigSpec.IntValue CELL_SPECTATORS;
    static final ForgeConfigSpec.IntValue CHATTER_MINUTES;
    static final ForgeConfigSpec.EnumValue<FighterRules.Stage> INTERVENE_STAGE;
    static final ForgeConfigSpec.IntValue JOURNAL_DAYS;
    static final ForgeConfigSpec.BooleanValue CANON;
    static final ForgeConfigSpec.BooleanValue CANON_VILLAINS;
    static final ForgeConfigSpec.BooleanValue ONCE_PER_DRAGON;
    static final ForgeConfigSpec.BooleanValue WISH_COMPANION;
    static final ForgeConfigSpec.BooleanValue POPO_HAIRCUT;
    static final ForgeConfigSpec.BooleanValue FUSION;
    static final ForgeConfigSpec.BooleanValue NAMEK_MERGE;
    static final ForgeConfigSpec.BooleanValue UNDO_WISH;
    static final ForgeConfigSpec.IntValue STEP_ASIDE;

    /**
     * Settings-page entries, in the order they are added at the end of the static block.
     * dial(path) searches this list linearly, and check() expects exactly 88 entries with distinct
     * paths.
     */
    public static final List<Dial> DIALS = new ArrayList<>();

    static {
        // Builder calls depend on order. Each push opens a section whose name prefixes every key
        // defined until the matching pop, and the dial paths further down must repeat those
        // prefixes exactly.
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        // Section fighters holds the base encounter keys. It is popped before livingWorld opens,
        // so its keys sit at fighters.<key>.
        b.comment("Roaming fighters.").push("fighters");
        ENABLED = b.comment("Fighters appear. false = no new encounters (met fighters stay saved).")
                .define("enabled", true);
        // planet() pairs this switch with the dimension id dmzsparking:vegeta, and the namek
        // switch with dragonminez:namek.
        VEGETA = b.comment("Saiyan fighters roam Vegeta. false = none there.").define("vegeta", true);
        NAMEK = b.comment("Namekian warriors roam Namek. false = none there.").define("namek", true);
        // defineInRange bounds are repeated by hand in the matching number dial below. A change to
        // a range here needs the same change there, or the page's track and the spec will
        // disagree.
        NEARBY_CAP = b.comment("Fighters at most within 160 blocks of a player. 0 = none.")
                .defineInRange("nearbyFighterCap", 3, 0, 32);
        STOCK = b.comment("Living fighters per planet at most. 0 = none.")
                .defineInRange("worldStock", 48, 0, 1024);
        // The minimum of 5 seconds keeps the spacing between checks above zero.
        CHECK_SECONDS = b.comment("Seconds between two encounter checks per player.")
                .defineInRange("checkSeconds", 45, 5, 3600);
        CHANCE = b.comment("Chance in percent that a check brings an encounter. 0 = never.")
                .defineInRange("encounterChance", 25, 0, 100);
        GROWTH = b.comment("Growth speed in percent. 0 = no growth.")
                .defineInRange("growthPercent", 100, 0, 1000);
        CATCH_UP_DAYS = b.comment("Minecraft days of absence caught up at most. 0 = none.")
                .defineInRange("catchUpDays", 7, 0, 60);
        RECRUIT_STAGE = b.comment("Friendship needed before a fighter joins as a companion.")
                .defineEnum("recruitStage", FighterRules.Stage.FRIEND);
        // Closes fighters, leaving the builder at the root again.
        b.pop();

        // livingWorld stays open until the second-to-last pop. companions, planetStock,
        // formLadder, mentors, ritual, progress, ownLives, life, canon, combat and profile are all
        // nested inside it, which is why every one of their dial paths starts with livingWorld.
        b.comment("How fighters live, grow, travel and die.").push("livingWorld");
        // The Earth switch sits here, not beside vegeta and namek under fighters. planet() picks
        // it for minecraft:overworld.
        EARTH = b.comment("Fighters roam Earth. false = none there.").define("earth", true);
        // The default REAL is what check() expects from death().
        DEATH = b.comment("REAL = a fighter can die for good. KNOCKOUT = he withdraws and returns later.")
                .defineEnum("death", Death.REAL);
        DMZ_STATS = b.comment("Fighters have DragonMineZ' six stats. false = a single power number.")
                .define("dmzStatGrowth", true);
        FORMS = b.comment("Fighters can unlock their race's forms. false = no forms.").define("forms", true);
        EXPLORE = b.comment("Fighters walk to known places. false = they stay near home.").define("explore", true);
        RIVALS = b.comment("Fighters who meet spar each other. false = no sparring between fighters.")
                .define("fighterRivals", true);
        // The default WITH_PLAYERS is what check() expects from travel().
        TRAVEL = b.comment("OFF = never. WITH_PLAYERS = only as a companion. ON_THEIR_OWN = also on their own.")
                .defineEnum("travelBetweenPlanets", Travel.WITH_PLAYERS);
        REVIVAL = b.comment("A fallen fighter can be revived by a wish. false = not revivable.").define("revivalByWish", true);

        // This section has no comment of its own. Its keys land at livingWorld.companions.<key>.
        b.push("companions");
        // Stored as a whole percent from 10 to 100. capShare() turns it into a fraction, for
        // example 50 into 0.5.
        CAP_SHARE = b.comment("Companion growth cap in percent of the owner's battle power.")
                .defineInRange("capShare", 50, 10, 100);
        // Only the starting mode. FightMode.of turns a saved mode name back into a constant.
        FIGHT_MODE = b.comment("Companion fighting mode until chosen: HELP_ALWAYS, WHEN_HIT or STAY_OUT.")
                .defineEnum("defaultFightMode", FightMode.HELP_ALWAYS);
        TRAINING_AWAY = b.comment("A companion's training focus also applies at home. false = only with the owner.")
                .define("trainingWhileAway", true);
        MASTER = b.comment("A companion can take the owner as master. false = never.").define("playerAsMaster", true);
        // The lower bound of 1 means a player can always lead at least one companion. check()
        // expects the default of 5.
        MAX_COMPANIONS = b.comment("Companions one player can lead at once.").defineInRange("maxPerPlayer", 5, 1, 8);
        b.pop();

        // The lower bound -1 is the marker for "use worldStock", resolved by stock(own, shared). A
        // value of 0 still means no fighters on that planet.
        b.comment("Living fighters per planet. -1 = use fighters.worldStock.").push("planetStock");
        STOCK_EARTH = b.comment("Living fighters on Earth at most. -1 = worldStock, 0 = none.")
                .defineInRange("earth", -1, -1, 1024);
        STOCK_VEGETA = b.comment("Living fighters on Vegeta at most. -1 = worldStock, 0 = none.")
                .defineInRange("vegeta", -1, -1, 1024);
        STOCK_NAMEK = b.comment("Living fighters on Namek at most. -1 = worldStock, 0 = none.")
                .defineInRange("namek", -1, -1, 1024);
        b.pop();

        b.comment("Fighters climbing their race's forms.").push("formLadder");
        // check() expects the default of 2 days through masteryDays().
        MASTERY_DAYS = b.comment("Minecraft days a fighter spends in a form before the next. 0 = no wait.")
                .defineInRange("masteryDays", 2, 0, 60);
        // The default is the empty string. highestForm returns it unchanged, and also returns
        // empty for any dimension other than the three planets.
        TOP_EARTH = b.comment("Strongest form fighters on Earth can reach"
                        + " (e.g. \"supersaiyan.supersaiyan3\"). Empty = no limit.")
                .define("highestFormEarth", "");
        TOP_VEGETA = b.comment("Strongest form fighters on Vegeta can reach. Empty = no limit.")
                .define("highestFormVegeta", "");
        TOP_NAMEK = b.comment("Strongest form fighters on Namek can reach. Empty = no limit.")
                .define("highestFormNamek", "");
        b.pop();

        b.comment("Fighters teaching weaker fighters.").push("mentors");
        // The key name enabled repeats fighters.enabled. Only the section prefix keeps the two
        // paths, livingWorld.mentors.enabled and fighters.enabled, apart.
        MENTORS = b.comment("Fighters take students. false = no new pairs.").define("enabled", true);
        MENTOR_PAIRS = b.comment("Master and student pairs per planet at most. 0 = none.")
                .defineInRange("pairsPerPlanet", 3, 0, 16);
        // A percent of the student's power, so the default 200 is twice as strong. The spec allows
        // no value below 110.
        MENTOR_STRONGER = b.comment("How much stronger a master must be, in percent of the student's power.")
                .defineInRange("strongerPercent", 200, 110, 1000);
        // Lower bound 100, so the key can raise a student's growth speed but never set it below
        // 100 percent.
        MENTOR_TEMPO = b.comment("A student's growth speed in percent.")
                .defineInRange("studentTempo", 150, 100, 500);
        // The range 0 to 1 means a player has either no master or exactly one at a time.
        PLAYER_MASTERS = b.comment("Fighters one player can have as master at once. 0 = none.")
                .defineInRange("playerMasters", 1, 0, 1);
        PLAYER_STUDENTS = b.comment("Fighters one player can teach at once. 0 = none.")
                .defineInRange("playerStudents", 3, 0, 8);
        b.pop();

        b.push("ritual");
        RITUAL_NPC = b.comment(
                        "Saiyan fighters and companions can join the God ritual circle. false = players only.")
                .define("npcDonors", true);
        RITUAL_STAGE = b.comment("Friendship a fighter needs to join the circle.")
                .defineEnum("npcMinStage", FighterRules.Stage.CLOSE_FRIEND);
        // Kept in minutes in the file. ritualCooldownTicks() converts it to game ticks.
        RITUAL_COOLDOWN = b.comment("Minutes a fighter rests after the ritual. 0 = no rest.")
                .defineInRange("npcCooldownMinutes", 30, 0, 600);
        b.pop();

        b.comment("How fighters grow and reach their forms.").push("progress");
        NO_CEILING = b.comment("Fighters grow without a ceiling, as players do (DragonMineZ' own stat limit is the only one)."
                        + " false = the old era ceiling.")
                .define("noCeiling", true);
        // The four talent weights are separate keys, each from 0 to 100. The spec does not tie
        // them together. check() tests that the defaults 8, 57, 28 and 7 sum to 100.
        TALENT_LOW = b.comment("Share of new fighters born with low talent (70 % growth), in parts of the four."
                        + " 0 = none.")
                .defineInRange("talentLow", 8, 0, 100);
        TALENT_STANDARD = b.comment("Share of new fighters born with standard talent (100 % growth), in parts."
                        + " 0 = none.")
                .defineInRange("talentStandard", 57, 0, 100);
        TALENT_HIGH = b.comment("Share of new fighters born with high talent (130 % growth), in parts. 0 = none.")
                .defineInRange("talentHigh", 28, 0, 100);
        TALENT_EXCEPTIONAL = b.comment("Share of new fighters born with exceptional talent (160 % growth), in parts."
                        + " 0 = none.")
                .defineInRange("talentExceptional", 7, 0, 100);
        RANK_DEEDS = b.comment("A rank is earned by training, fights and wins together with power."
                        + " false = by power alone, as before.")
                .define("rankFromDeeds", true);
        LESSONS = b.comment("A defeat teaches a lesson (a training focus), never a form."
                        + " false = a lost spar or a knock-out may open a form, as before.")
                .define("lessonFromDefeat", true);
        STORY_GATE = b.comment("Fighters use and learn forms only once the story has reached them"
                        + " (a companion: the owner's story, others: the world's). false = any form.")
                .define("formsByStory", true);
        LOCK_EARLY_FORMS = b.comment("At the first start after this update, forms a fighter already holds before their"
                        + " story stay unused until the story gets there (nothing is taken away)."
                        + " false = such forms stay usable.")
                .define("lockEarlyFormsOnUpdate", true);
        b.pop();

        b.comment("Where fighters are met.").push("ownLives");
        PRESENCE_REACH = b.comment("Blocks from a fighter's place at which his body appears for a player coming there."
                        + " 0 = no bodies.")
                .defineInRange("presenceReach", 96, 0, 256);
        RIVAL = b.comment("Every player gets a personal rival who grows along with him. false = none.")
                .define("personalRival", true);
        RIVAL_CHALLENGES = b.comment("The rival seeks the player out at a milestone (a new form, a saga's end),"
                        + " announced first. false = he waits to be found.")
                .define("rivalChallenges", true);
        b.pop();

        b.comment("How fighters feel, remember and spend their days, and what players do with them.").push("life");
        MOODS = b.comment("Fighters have moods that fade and change how they fight, talk and spend the day."
                        + " false = always calm.")
                .define("moods", true);
        NPC_BONDS = b.comment("Fighters befriend each other (0-12) and grieve for fallen friends."
                        + " false = no bonds between fighters.")
                .define("npcBonds", true);
        TALK_OPTIONS = b.comment("The life card offers topics, each with an effect on mood and friendship."
                        + " false = only asking about the day.")
                .define("talkOptions", true);
        REACTIONS = b.comment("Fighters nearby react to a player's transformation or sudden rise of power."
                        + " false = they ignore it.")
                .define("reactToPlayer", true);
        INTERVENE = b.comment("Friends within 48 blocks come to help a player below a third of his health"
                        + " (never in story fights). false = never.")
                .define("friendsIntervene", true);
        // Read by interveneStage(). check() expects the default CLOSE_FRIEND.
        INTERVENE_STAGE = b.comment("Friendship a fighter needs to come to a player's help.")
                .defineEnum("interveneStage", FighterRules.Stage.CLOSE_FRIEND);
        ACTIVITIES = b.comment("Fighters spend parts of their day fishing, stargazing, hunting dinosaurs and more."
                        + " false = the plain day plan.")
                .define("activities", true);
        ACTIVITY_SHARE = b.comment("Share of a fighter's day slices filled with an everyday activity, in percent."
                        + " 0 = none.")
                .defineInRange("activityShare", 60, 0, 100);
        JOIN = b.comment("Players can join a fighter's activity for friendship and a small reward."
                        + " false = only watching.")
                .define("joinActivities", true);
        // The upper bound of 10000 is matched by the dial's range, stepped by 5.
        JOIN_TP = b.comment("Training points for joining an active activity, once a day each. 0 = no points.")
                .defineInRange("joinRewardTp", 25, 0, 10000);
        GAMES = b.comment("Fighters play rock-paper-scissors, shadowboxing and mining contests and hide and seek"
                        + " with players. false = no games.")
                .define("games", true);
        BEDS = b.comment("A player can give his companion a bed; he sleeps there at night and it is his home."
                        + " false = no beds.")
                .define("beds", true);
        GO_ALONG = b.comment("A friend now and then asks a player along to a real place of his life"
                        + " (home, a friend, a known place). false = never.")
                .define("goAlong", true);
        // A value of 0 also turns the feature off: goAlong() needs both the switch on and this
        // value above 0.
        ALONG_MINUTES = b.comment("Minutes at least between two such invitations of one fighter. 0 = never.")
                .defineInRange("goAlongMinutes", 20, 0, 1440);
        VISIT_PERCENT = b.comment("Chance in percent per Minecraft day that a close friend visits a player"
                        + " at home, announced first. 0 = never.")
                .defineInRange("visitPercent", 5, 0, 100);
        KI_SENSE = b.comment("Players with ki sense or a scouter feel strong fights and new forms far off."
                        + " false = never.")
                .define("kiSense", true);
        // A value of 0 turns sensing off in kiSense(), whatever the kiSense switch says.
        SENSE_RANGE = b.comment("Blocks at most at which such a power is felt. 0 = never.")
                .defineInRange("kiSenseRange", 512, 0, 4096);
        SENSE_MINUTES = b.comment("Minutes at least between two such messages to one player. 0 = no wait.")
                .defineInRange("kiSenseMinutes", 3, 0, 120);
        // A percent of the player's power that may go above 100, up to 1000. A value of 200 would
        // need a fight twice the player's strength.
        SENSE_SHARE = b.comment("A fight is felt when its stronger side reaches this percent of the player's power."
                        + " 0 = any fight.")
                .defineInRange("kiSenseShare", 50, 0, 1000);
        INVASION_HELP = b.comment("Fighters on Vegeta fight Frieza's soldiers during the attack,"
                        + " never taking the last blow. false = they stay out.")
                .define("invasionHelp", true);
        CELL_SPECTATORS = b.comment("Friends who come to watch a player's Cell Games from the edge of the ring."
                        + " 0 = none.")
                .defineInRange("cellGamesSpectators", 3, 0, 8);
        SAGA_COMMENTS = b.comment("Fighters speak of the sagas a player finished since they last met,"
                        + " and of friends lost. false = never.")
                .define("sagaComments", true);
        HUNT_ANIMALS = b.comment("Hunting fighters also hunt wild Minecraft animals, not only DragonMineZ' dinosaurs."
                        + " false = dinosaurs only.")
                .define("huntAnimals", false);
        CHATTER_MINUTES = b.comment("Minutes between two lines of a following companion. 0 = silent.")
                .defineInRange("companionChatter", 5, 0, 120);
        b.pop();

        b.comment("The canon cast as fighters, a companion of one's own, fusion and merging with companions.")
                .push("canon");
        CANON = b.comment("Canon figures (Krillin, Piccolo, Goku, Vegeta ...) settle in the world once a player's"
                        + " story passed their saga. false = none come.")
                .define("figures", true);
        CANON_VILLAINS = b.comment("Former villains (Vegeta, Cell, Frieza after Golden Frieza) come too and go along"
                        + " after a won spar. false = only heroes.")
                .define("villains", true);
        // check() expects the default of 64 blocks.
        STEP_ASIDE = b.comment("Blocks within which a canon figure steps aside while another body of the same person"
                        + " stands (a scene, a quest, a master). 0 = never.")
                .defineInRange("stepAsideBlocks", 64, 0, 256);
        ONCE_PER_DRAGON = b.comment("Shenron brings a fallen companion or canon figure back once;"
                        + " Porunga and Super Shenron as often as wished (the canon)."
                        + " false = Shenron as often as wished too.")
                .define("revivalOncePerDragon", true);
        WISH_COMPANION = b.comment("Shenron offers to create a companion of one's own"
                        + " (race, personality, look, clothes). false = no such wish.")
                .define("wishCompanion", true);
        POPO_HAIRCUT = b.comment("Mr. Popo cuts a companion's hair when his owner stands by Popo with him."
                        + " false = players only.")
                .define("popoHaircut", true);
        FUSION = b.comment("A player fuses with a fighter companion by DragonMineZ' fusion dance or Potara."
                        + " false = players only.")
                .define("companionFusion", true);
        NAMEK_MERGE = b.comment("A Namekian merges with a Namekian companion for good"
                        + " (DragonMineZ' assimilation). false = never.")
                .define("namekMerge", true);
        UNDO_WISH = b.comment("Shenron and Porunga offer to undo a merge with a companion. false = a merge stays.")
                .define("undoWish", true);
        b.pop();

        b.comment("How fighters and companions fight.").push("combat");
        DIRECTOR = b.comment("Fighters fight with the director: phases, combos, technique by distance,"
                        + " answers to a charging foe. false = DragonMineZ' saga brain alone.")
                .define("director", true);
        ACTIVE_CAP = b.comment("Fighters and companions per server thinking with the director at once. 0 = none.")
                .defineInRange("maxThinking", 24, 0, 256);
        // Defaults to false, and check() requires npcKiBreaksBlocks() to stay false.
        NPC_KI_BLOCKS = b.comment("Ki techniques of fighters and companions break blocks. false = never.")
                .define("npcKiBreaksBlocks", false);
        BEAM_DUELS = b.comment("Two fighters in a spar meet in a beam duel and a climb into the sky once a fight."
                        + " false = never.")
                .define("beamDuels", true);
        SENZU = b.comment("A senzu bean given to a companion or a friend heals him,"
                        + " or is kept for the fight (at most 2). false = not taken.")
                .define("senzuForFighters", true);
        STORY_HELP = b.comment("Companions help in their owner's quest fights on Normal only,"
                        + " as weak as story allies (never the last blow). false = they stay out.")
                .define("companionStoryHelp", true);
        b.pop();

        b.comment("The person view in the menu.").push("profile");
        // Read through journalDays(). A value of 0 means the tab shows no journal.
        JOURNAL_DAYS = b.comment("In-game days the LIFE tab's journal reaches back (today counts). 0 = no journal.")
                .defineInRange("journalDays", 7, 0, 60);
        // Closes profile.
        b.pop();
        // Closes livingWorld, opened as the second section, and leaves the builder at the root for
        // build().
        b.pop();
        // SPEC is assigned before the dials are registered. That way Dial.now(), set() and the
        // accessors used by check() all find it set.
        SPEC = b.build();

        // Die Einträge der Einstellungsseite, einer je Schlüssel der Datei, mit denselben Grenzen wie die Spec.
        dial("fighters.enabled", ENABLED);
        dial("livingWorld.earth", EARTH);
        dial("fighters.vegeta", VEGETA);
        dial("fighters.namek", NAMEK);
        dial("fighters.worldStock", STOCK, 0, 1024, 8);
        dial("fighters.nearbyFighterCap", NEARBY_CAP, 0, 32, 1);
        dial("fighters.checkSeconds", CHECK_SECONDS, 5, 3600, 5);
        dial("fighters.encounterChance", CHANCE, 0, 100, 5);
        dial("fighters.growthPercent", GROWTH, 0, 1000, 10);
        dial("fighters.catchUpDays", CATCH_UP_DAYS, 0, 60, 1);
        dial("fighters.recruitStage", RECRUIT_STAGE);
        dial("livingWorld.death", DEATH);
        dial("livingWorld.dmzStatGrowth", DMZ_STATS);
        dial("livingWorld.forms", FORMS);
        dial("livingWorld.explore", EXPLORE);
        dial("livingWorld.fighterRivals", RIVALS);
        dial("livingWorld.travelBetweenPlanets", TRAVEL);
        dial("livingWorld.revivalByWish", REVIVAL);
        dial("livingWorld.companions.capShare", CAP_SHARE, 10, 100, 5);
        dial("livingWorld.companions.defaultFightMode", FIGHT_MODE);
        dial("livingWorld.companions.trainingWhileAway", TRAINING_AWAY);
        dial("livingWorld.companions.playerAsMaster", MASTER);
        dial("livingWorld.companions.maxPerPlayer", MAX_COMPANIONS, 1, 8, 1);
        // The planet stock dials keep -1 as the low end of the track, so sliding fully left gives
        // the "use worldStock" marker.
        dial("livingWorld.planetStock.earth", STOCK_EARTH, -1, 1024, 8);
        dial("livingWorld.planetStock.vegeta", STOCK_VEGETA, -1, 1024, 8);
        dial("livingWorld.planetStock.namek", STOCK_NAMEK, -1, 1024, 8);
        dial("livingWorld.formLadder.masteryDays", MASTERY_DAYS, 0, 60, 1);
        dial("livingWorld.mentors.enabled", MENTORS);
        dial("livingWorld.mentors.pairsPerPlanet", MENTOR_PAIRS, 0, 16, 1);
        dial("livingWorld.mentors.strongerPercent", MENTOR_STRONGER, 110, 1000, 10);
        dial("livingWorld.mentors.studentTempo", MENTOR_TEMPO, 100, 500, 10);
        dial("livingWorld.mentors.playerMasters", PLAYER_MASTERS, 0, 1, 1);
        dial("livingWorld.mentors.playerStudents", PLAYER_STUDENTS, 0, 8, 1);
        dial("livingWorld.ritual.npcDonors", RITUAL_NPC);
        dial("livingWorld.ritual.npcMinStage", RITUAL_STAGE);
        dial("livingWorld.ritual.npcCooldownMinutes", RITUAL_COOLDOWN, 0, 600, 5);
        dial("livingWorld.progress.noCeiling", NO_CEILING);
        dial("livingWorld.progress.talentLow", TALENT_LOW, 0, 100, 1);
        dial("livingWorld.progress.talentStandard", TALENT_STANDARD, 0, 100, 1);
        dial("livingWorld.progress.talentHigh", TALENT_HIGH, 0, 100, 1);
        dial("livingWorld.progress.talentExceptional", TALENT_EXCEPTIONAL, 0, 100, 1);
        dial("livingWorld.progress.rankFromDeeds", RANK_DEEDS);
        dial("livingWorld.progress.lessonFromDefeat", LESSONS);
        dial("livingWorld.progress.formsByStory", STORY_GATE);
        dial("livingWorld.progress.lockEarlyFormsOnUpdate", LOCK_EARLY_FORMS);
        dial("livingWorld.ownLives.presenceReach", PRESENCE_REACH, 0, 256, 8);
        dial("livingWorld.ownLives.personalRival", RIVAL);
        dial("livingWorld.ownLives.rivalChallenges", RIVAL_CHALLENGES);
        dial("livingWorld.combat.director", DIRECTOR);
        dial("livingWorld.combat.maxThinking", ACTIVE_CAP, 0, 256, 4);
        dial("livingWorld.combat.npcKiBreaksBlocks", NPC_KI_BLOCKS);
        dial("livingWorld.combat.beamDuels", BEAM_DUELS);
        dial("livingWorld.combat.senzuForFighters", SENZU);
        dial("livingWorld.combat.companionStoryHelp", STORY_HELP);
        dial("livingWorld.life.moods", MOODS);
        dial("livingWorld.life.npcBonds", NPC_BONDS);
        dial("livingWorld.life.talkOptions", TALK_OPTIONS);
        dial("livingWorld.life.reactToPlayer", REACTIONS);
        dial("livingWorld.life.friendsIntervene", INTERVENE);
        dial("livingWorld.life.interveneStage", INTERVENE_STAGE);
        dial("livingWorld.life.activities", ACTIVITIES);
        dial("livingWorld.life.activityShare", ACTIVITY_SHARE, 0, 100, 5);
        dial("livingWorld.life.joinActivities", JOIN);
        dial("livingWorld.life.joinRewardTp", JOIN_TP, 0, 10000, 5);
        dial("livingWorld.life.games", GAMES);
        dial("livingWorld.life.beds", BEDS);
        dial("livingWorld.life.goAlong", GO_ALONG);
        dial("livingWorld.life.goAlongMinutes", ALONG_MINUTES, 0, 1440, 5);
        dial("livingWorld.life.visitPercent", VISIT_PERCENT, 0, 100, 1);
        dial("livingWorld.life.kiSense", KI_SENSE);
        dial("livingWorld.life.kiSenseRange", SENSE_RANGE, 0, 4096, 32);
        dial("livingWorld.life.kiSenseMinutes", SENSE_MINUTES, 0, 120, 1);
        dial("livingWorld.life.kiSenseShare", SENSE_SHARE, 0, 1000, 10);
        dial("livingWorld.life.invasionHelp", INVASION_HELP);
        dial("livingWorld.life.cellGamesSpectators", CELL_SPECTATORS, 0, 8, 1);
        dial("livingWorld.life.sagaComments", SAGA_COMMENTS);
        dial("livingWorld.life.huntAnimals", HUNT_ANIMALS);
        dial("livingWorld.life.companionChatter", CHATTER_MINUTES, 0, 120, 1);
        dial("livingWorld.profile.journalDays", JOURNAL_DAYS, 0, 60, 1);
        dial("livingWorld.canon.figures", CANON);
        dial("livingWorld.canon.villains", CANON_VILLAINS);
        dial("livingWorld.canon.stepAsideBlocks", STEP_ASIDE, 0, 256, 8);
        dial("livingWorld.canon.revivalOncePerDragon", ONCE_PER_DRAGON);
        dial("livingWorld.canon.wishCompanion", WISH_COMPANION);
        dial("livingWorld.canon.popoHaircut", POPO_HAIRCUT);
        dial("livingWorld.canon.companionFusion", FUSION);
        dial("livingWorld.canon.namekMerge", NAMEK_MERGE);
        dial("livingWorld.canon.undoWish", UNDO_WISH);
    }

    private FighterConfig() {
    }

    /**
     * Same loaded-or-default rule as on(ENABLED), kept package-private.
     */
    static boolean enabled() {
        return SPEC.isLoaded() ? ENABLED.get() : ENABLED.getDefault();
    }

    /**
     * Maps a dimension id to its switch. Any other id has no switch and counts as allowed, for
     * example minecraft:the_end gives true.
     */
    static boolean planet(String planet) {
        ForgeConfigSpec.BooleanValue c = "dmzsparking:vegeta".equals(planet) ? VEGETA
                : "dragonminez:namek".equals(planet) ? NAMEK
                : "minecraft:overworld".equals(planet) ? EARTH : null;
        return c == null || on(c);
    }

    /**
     * Every boolean accessor goes through here. Before the spec is loaded, the declared default is
     * returned in place of the file value.
     */
    public static boolean on(ForgeConfigSpec.BooleanValue value) {
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    /**
     * Generic counterpart for choice keys. The IntValue overload at the bottom of the class covers
     * numbers, and Java chooses between them by the argument's static type.
     */
    public static <E extends Enum<E>> E get(ForgeConfigSpec.EnumValue<E> value) {
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    public static Death death() {
        return get(DEATH);
    }

    public static Travel travel() {
        return get(TRAVEL);
    }

    public static boolean dmzStats() {
        return on(DMZ_STATS);
    }

    public static boolean forms() {
        return on(FORMS);
    }

    public static boolean explore() {
        return on(EXPLORE);
    }

    public static boolean rivals() {
        return on(RIVALS);
    }

    public static boolean revival() {
        return on(REVIVAL);
    }

    public static boolean revivalOncePerDragon() {
        return on(ONCE_PER_DRAGON);
    }

    public static boolean wishCompanion() {
        return on(WISH_COMPANION);
    }

    public static boolean popoHaircut() {
        return on(POPO_HAIRCUT);
    }

    public static boolean companionFusion() {
        return on(FUSION);
    }

    public static boolean namekMerge() {
        return on(NAMEK_MERGE);
    }

    public static boolean undoWish() {
        return on(UNDO_WISH);
    }

    /**
     * Converts a percent into a fraction. The default 50 gives exactly 0.5, and the range 10 to
     * 100 gives 0.1 to 1.0.
     */
    public static double capShare() {
        return get(CAP_SHARE) / 100.0;
    }

    public static FightMode fightMode() {
        return get(FIGHT_MODE);
    }

    public static boolean trainingWhileAway() {
        return on(TRAINING_AWAY);
    }

    public static boolean playerAsMaster() {
        return on(MASTER);
    }

    public static int maxCompanions() {
        return get(MAX_COMPANIONS);
    }

    /** Eigene Obergrenze des Planeten, -1 meint den Gemeinwert. */
    static int stock(int own, int shared) {
        // Any non-negative own value wins, so stock(12, 48) is 12 and stock(0, 48) is 0, meaning
        // none. Only a negative value falls back: stock(-1, 48) is 48.
        return own >= 0 ? own : shared;
    }

    /**
     * The three planet ids pick their own key. Any other dimension passes -1 and so always uses
     * worldStock.
     */
    static int stock(String planet) {
        ForgeConfigSpec.IntValue value = "dmzsparking:vegeta".equals(planet) ? STOCK_VEGETA
                : "dragonminez:namek".equals(planet) ? STOCK_NAMEK
                : "minecraft:overworld".equals(planet) ? STOCK_EARTH : null;
        return stock(value == null ? -1 : get(value), get(STOCK));
    }

    public static int masteryDays() {
        return get(MASTERY_DAYS);
    }

    static String highestForm(String planet) {
        ForgeConfigSpec.ConfigValue<String> value = "dmzsparking:vegeta".equals(planet) ? TOP_VEGETA
                : "dragonminez:namek".equals(planet) ? TOP_NAMEK
                : "minecraft:overworld".equals(planet) ? TOP_EARTH : null;
        // With no key for this dimension the result is empty, meaning no limit. Otherwise it is
        // the loaded value, or the empty default before loading.
        return value == null ? "" : SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    public static boolean mentors() {
        return on(MENTORS);
    }

    static int mentorPairs() {
        return get(MENTOR_PAIRS);
    }

    static int mentorStronger() {
        return get(MENTOR_STRONGER);
    }

    static int mentorTempo() {
        return get(MENTOR_TEMPO);
    }

    static int playerMasters() {
        return get(PLAYER_MASTERS);
    }

    static int playerStudents() {
        return get(PLAYER_STUDENTS);
    }

    public static boolean ritualNpc() {
        return on(RITUAL_NPC);
    }

    public static FighterRules.Stage ritualStage() {
        return get(RITUAL_STAGE);
    }

    public static long ritualCooldownTicks() {
        // Minutes times 20 ticks per second times 60 seconds, computed in long. The default 30
        // gives 36000 ticks, and 0 gives no rest.
        return get(RITUAL_COOLDOWN) * 20L * 60L;
    }

    /** Art eines Eintrags der Einstellungsseite: Schalter, Zahl oder Auswahl. */
    public enum Kind { SWITCH, NUMBER, CHOICE }

    /** Ein Eintrag der Einstellungsseite: der Schlüssel, die Art, die Grenzen, die Namen einer
     *  Auswahl und der Wert der Spec, der ihn trägt. */
    public record Dial(String path, Kind kind, int min, int max, int step, List<String> names,
                       ForgeConfigSpec.ConfigValue<?> value) {
        /** Der Wert an diesem Eintrag als Wort; vor dem Laden der Spec der Standardwert. */
        public String now() {
            // Same loaded-or-default choice as the accessors, applied to the untyped value held by
            // the dial.
            Object v = SPEC.isLoaded() ? value.get() : value.getDefault();
            // An enum gives its constant name, matching the dial's names list and what parse()
            // accepts. Booleans and numbers go through String.valueOf, giving for example "true"
            // or "48".
            return v instanceof Enum<?> e ? e.name() : String.valueOf(v);
        }
    }

    /**
     * A switch is modelled as a track from 0 to 1 with step 1 and no names.
     */
    private static void dial(String path, ForgeConfigSpec.BooleanValue value) {
        DIALS.add(new Dial(path, Kind.SWITCH, 0, 1, 1, List.of(), value));
    }

    /**
     * Min, max and step come from the caller. They are not read back from the spec's own range.
     */
    private static void dial(String path, ForgeConfigSpec.IntValue value, int min, int max, int step) {
        DIALS.add(new Dial(path, Kind.NUMBER, min, max, step, List.of(), value));
    }

    /** Der Auswahlschalter: seine Worte sind die Namen der Aufzählung der Spec. */
    @SuppressWarnings("unchecked")
    private static <E extends Enum<E>> void dial(String path, ForgeConfigSpec.EnumValue<E> value) {
        // Names come in declaration order from the default's enum class. getDeclaringClass gives
        // the enum type even for a constant that has its own body.
        List<String> names = new ArrayList<>();
        for (E e : value.getDefault().getDeclaringClass().getEnumConstants()) names.add(e.name());
        // The track runs over indices 0 to size-1, so Travel gives 0 to 2. The names list is
        // copied into an unmodifiable list.
        DIALS.add(new Dial(path, Kind.CHOICE, 0, names.size() - 1, 1, List.copyOf(names),
                (ForgeConfigSpec.ConfigValue<?>) value));
    }

    public static Dial dial(String path) {
        // Linear search where the first match wins; an unknown path gives null. parse() and set()
        // treat a null dial as nothing to do.
        for (Dial d : DIALS) if (d.path().equals(path)) return d;
        return null;
    }

    /** Das Wort vom Client als Wert dieses Eintrags, oder null: Zahlen werden in die Spanne
     *  geklemmt, Schalter und Auswahl nehmen nur ihre eigenen Namen. */
    public static Object parse(Dial dial, String src) {
        // A null dial or null text gives null, which set() then refuses.
        if (dial == null || src == null) return null;
        return switch (dial.kind()) {
            // Only the exact lower-case words are accepted, so "yes" or "TRUE" give null.
            case SWITCH -> "true".equals(src) ? Boolean.TRUE : "false".equals(src) ? Boolean.FALSE : null;
            case NUMBER -> {
                try {
                    // Surrounding spaces are trimmed. Text that is not an int, including a number
                    // too large for int, throws and gives null.
                    int v = Integer.parseInt(src.trim());
                    // Out-of-range numbers are clamped, not refused. On capShare (10 to 100),
                    // "900" gives 100 and "-4" gives 10.
                    yield Math.max(dial.min(), Math.min(dial.max(), v));
                } catch (NumberFormatException e) { yield null; }
            }
            // Returns the accepted name as a String, not the enum constant; set() converts it.
            case CHOICE -> dial.names().contains(src) ? src : null;
        };
    }

    /** Eine Stellung des Reglers (0 bis 1) auf einen Wert der Spanne: die Enden genau,
     *  dazwischen auf den Schritt gerundet. */
    public static int along(Dial dial, double t) {
        // Both ends are returned exactly, so a rounded step count can never miss min or max.
        if (t >= 1.0) return dial.max();
        if (t <= 0.0) return dial.min();
        int span = dial.max() - dial.min();
        // Rounds to the nearest whole step counted from min. On planetStock.earth (-1 to 1024,
        // step 8), t = 0.5 gives 0.5 × 1025 / 8 ≈ 64.06, which rounds to 64 steps.
        int steps = (int) Math.round(t * span / dial.step());
        // 64 steps give -1 + 512 = 511. The min() keeps the result at or below max when the span
        // is not a multiple of the step.
        return Math.min(dial.max(), dial.min() + steps * dial.step());
    }

    /** Eine getippte Zahl, oder null, wenn sie keine Zahl ist oder außerhalb der Spanne liegt. */
    public static Integer typed(Dial dial, String src) {
        try {
            // Spaces are trimmed. Empty text or "99999999999" fail parseInt and give null.
            int v = Integer.parseInt(src.trim());
            // Unlike parse(), an out-of-range number is refused rather than clamped. On
            // planetStock.earth, "1025" gives null while " 100 " gives 100.
            return v < dial.min() || v > dial.max() ? null : v;
        } catch (NumberFormatException e) { return null; }
    }

    /** Schreibt einen gelesenen Wert in die Spec und speichert; false, wenn nichts geschrieben wurde. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean set(Dial dial, Object v) {
        // Nothing is written for a missing dial or value, or before the spec has loaded.
        if (dial == null || v == null || !SPEC.isLoaded()) return false;
        if (dial.kind() == Kind.CHOICE) {
            // A choice value arrives as a name String from parse(). It is turned back into a
            // constant below.
            ForgeConfigSpec.EnumValue e = (ForgeConfigSpec.EnumValue) dial.value();
            // Enum.valueOf on the default's declaring enum class turns the name back into the
            // constant. parse() only passes names from the dial's own list, so valueOf finds a
            // match.
            e.set(Enum.valueOf(((Enum) e.getDefault()).getDeclaringClass(), (String) v));
        } else {
            ((ForgeConfigSpec.ConfigValue<Object>) dial.value()).set(v);
        }
        // Saving follows each successful write, so a change from the page goes straight to the
        // config file.
        dial.value().save();
        return true;
    }

    // Selbstprüfung: jeder Eintrag genau einmal, 88 Einträge, die Standardwerte und das
    // Lesen der Werte vom Client.
    static List<String> check() {
        // Collects one message per failed group. An empty list means every test passed.
        List<String> failures = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Dial d : DIALS) {
            // HashSet.add returns false for a path already seen, so each extra listing of a path
            // adds one message.
            if (!seen.add(d.path())) failures.add("the dial " + d.path() + " is listed twice");
        }
        // 88 is the number of dial calls in the static block. Adding or removing a dial needs this
        // count changed too.
        if (DIALS.size() != 88) failures.add("the settings page lists " + DIALS.size() + " dials, not the 88 keys of the file");
        // These groups read through the normal accessors, so they hold for the declared defaults.
        // A loaded file with changed values shows up here as failures.
        if (!on(CANON) || !on(CANON_VILLAINS) || get(STEP_ASIDE) != 64
                || !revivalOncePerDragon() || !wishCompanion() || !popoHaircut()
                || !companionFusion() || !namekMerge() || !undoWish()
                ) {
            failures.add("a p-kaempfer-kanon default is not Orin's (all on, step aside within 64 blocks)");
        }
        // talentWeights() builds a fresh array for each test. The default weights 8, 57, 28 and 7
        // sum to exactly 100.
        if (!noCeiling() || talentWeights()[0] != 8 || talentWeights()[3] != 7
                || Arrays.stream(talentWeights()).sum() != 100
                || !rankFromDeeds() || !lessons() || !storyGate() || !lockEarlyForms()
                || presenceReach() != 96 || !rival() || !rivalChallenges() || !director()
                || activeCap() != 24 || npcKiBreaksBlocks()
                || !beamDuels() || !senzu() || !storyHelp()
                ) {
            failures.add("a p-kaempfer-kern default is not Orin's"
                    + " (no ceiling, talent 8/57/28/7, deeds, lessons, forms by story, rival, director, no ki through blocks)");
        }
        if (!moods() || !npcBonds() || !talkOptions() || !reactToPlayer() || !friendsIntervene()
                || interveneStage() != FighterRules.Stage.CLOSE_FRIEND || !activities()
                || activityShare() != 60 || !joinActivities() || joinRewardTp() != 25
                || !games() || !beds() || !goAlong() || alongMinutes() != 20 || visitPercent() != 5
                || !kiSense() || senseRange() != 512 || senseMinutes() != 3 || senseShare() != 50
                || !invasionHelp() || cellSpectators() != 3 || !sagaComments() || huntAnimals()
                || chatterMinutes() != 5) {
            failures.add("a p-kaempfer-leben default is not Orin's (all on, 60 % activities, 20 min, 5 % visits,"
                    + " 512/3/50 sensing, 3 spectators, dinosaurs only)");
        }
        // Tests the -1 fallback both directly and through stock(String), using the_end, which has
        // no key of its own.
        if (stock(12, 48) != 12 || stock(-1, 48) != 48 || stock(0, 48) != 0
                || stock("minecraft:the_end") != get(STOCK) || maxCompanions() != 5) {
            failures.add("a planet's own fighter stock is not taken, -1 does not fall back to worldStock,"
                    + " or a player may not lead 5 companions by default");
        }
        // The Vegeta form cap and an unknown dimension must both read back as empty by default.
        if (masteryDays() != 2 || !highestForm("dmzsparking:vegeta").isEmpty()
                || !highestForm("minecraft:the_end").isEmpty()) {
            failures.add("a Living World 4 default is not 2 mastery days and no highest form per planet");
        }
        if (!mentors() || mentorPairs() != 3 || mentorStronger() != 200
                || mentorTempo() != 150) {
            failures.add("a Living World 5 default is not on, 3 pairs a planet,"
                    + " twice as strong and half again as fast");
        }
        Dial capShare = dial("livingWorld.companions.capShare");
        // Runs parse() on a real number dial with the trace values: 900 gives 100, -4 gives 10,
        // and x gives null.
        if (!Integer.valueOf(100).equals(parse(capShare, "900"))
                || !Integer.valueOf(10).equals(parse(capShare, "-4"))
                || parse(capShare, "x") != null) {
            failures.add("a number from the client is not clamped into its range,"
                    + " or a word is taken as a number");
        }
        Dial earth = dial("livingWorld.planetStock.earth");
        // Expected values repeat the traces in along() and typed(). 0.5 must land on 511, and "
        // 100 " must be accepted after trimming.
        if (along(earth, 1.0) != 1024 || along(earth, 0.0) != -1 || along(earth, 0.5) != 511
                || typed(earth, "1025") != null || !Integer.valueOf(-1).equals(typed(earth, "-1"))
                || typed(earth, "") != null || typed(earth, "99999999999") != null
                || !Integer.valueOf(100).equals(typed(earth, " 100 "))) {
            failures.add("the settings page's track misses an end or its step,"
                    + " or its field takes a number outside the range");
        }
        Dial death = dial("livingWorld.death");
        // KNOCKOUT is one of the names of the death choice, IMMORTAL is not, and the enabled
        // switch must reject "yes".
        if (!"KNOCKOUT".equals(parse(death, "KNOCKOUT"))
                || parse(death, "IMMORTAL") != null
                || parse(dial("fighters.enabled"), "yes") != null) {
            failures.add("a choice or switch from the client is taken though it is none of its names");
        }
        // Checks the starting fight mode and that FightMode.of round-trips a stored name and gives
        // null for an unknown one.
        if (fightMode() != FightMode.HELP_ALWAYS || FightMode.of("STAY_OUT") != FightMode.STAY_OUT
                || FightMode.of("x") != null) {
            failures.add("a companion's default way of fighting is not HELP_ALWAYS (as before),"
                    + " or a saved one does not read back");
        }
        // capShare() is compared with == on a double. 50 / 100.0 is exactly 0.5, so the default
        // passes.
        if (death() != Death.REAL || travel() != Travel.WITH_PLAYERS || capShare() != 0.5
                || ritualStage() != FighterRules.Stage.CLOSE_FRIEND) {
            failures.add("a Living World 2 default is not Orin's (REAL death, WITH_PLAYERS,"
                    + " half the owner's power, CLOSE_FRIEND)");
        }
        return failures;
    }

    public static boolean noCeiling() {
        return on(NO_CEILING);
    }

    /** Talentgewichte: niedrig, normal, hoch, außergewöhnlich. */
    public static int[] talentWeights() {
        // A fresh array on every call, in the order low, standard, high, exceptional. check()
        // tests indices 0 and 3 and the sum.
        return new int[]{get(TALENT_LOW), get(TALENT_STANDARD), get(TALENT_HIGH), get(TALENT_EXCEPTIONAL)};
    }

    public static boolean rankFromDeeds() {
        return on(RANK_DEEDS);
    }

    public static boolean lessons() {
        return on(LESSONS);
    }

    public static boolean storyGate() {
        return on(STORY_GATE);
    }

    public static boolean lockEarlyForms() {
        return on(LOCK_EARLY_FORMS);
    }

    public static int presenceReach() {
        return get(PRESENCE_REACH);
    }

    public static boolean rival() {
        return on(RIVAL);
    }

    public static boolean rivalChallenges() {
        return on(RIVAL_CHALLENGES);
    }

    public static boolean director() {
        return on(DIRECTOR);
    }

    /** Wie viele Kämpfer und Begleiter der Server gleichzeitig mit dem Direktor denken lässt, 0 heißt keiner. */
    public static int activeCap() {
        return get(ACTIVE_CAP);
    }

    /** Ob Ki-Techniken von Kämpfern und Begleitern Blöcke zerstören; Standard aus. */
    public static boolean npcKiBreaksBlocks() {
        return on(NPC_KI_BLOCKS);
    }

    public static boolean beamDuels() {
        return on(BEAM_DUELS);
    }

    public static boolean senzu() {
        return on(SENZU);
    }

    public static boolean storyHelp() {
        return on(STORY_HELP);
    }

    public static boolean moods() {
        return on(MOODS);
    }

    public static boolean npcBonds() {
        return on(NPC_BONDS);
    }

    public static boolean talkOptions() {
        return on(TALK_OPTIONS);
    }

    public static boolean reactToPlayer() {
        return on(REACTIONS);
    }

    public static boolean friendsIntervene() {
        return on(INTERVENE);
    }

    static FighterRules.Stage interveneStage() {
        // Writes out the loaded-or-default rule instead of calling get(); the result is the same.
        return SPEC.isLoaded() ? INTERVENE_STAGE.get() : INTERVENE_STAGE.getDefault();
    }

    public static boolean activities() {
        return on(ACTIVITIES);
    }

    static int activityShare() {
        return get(ACTIVITY_SHARE);
    }

    public static boolean joinActivities() {
        return on(JOIN);
    }

    static int joinRewardTp() {
        return get(JOIN_TP);
    }

    public static boolean games() {
        return on(GAMES);
    }

    public static boolean beds() {
        return on(BEDS);
    }

    public static boolean goAlong() {
        // Needs both the switch and a positive interval, so goAlongMinutes 0 turns invitations off
        // even with goAlong true.
        return on(GO_ALONG) && get(ALONG_MINUTES) > 0;
    }

    static int alongMinutes() {
        return get(ALONG_MINUTES);
    }

    static int visitPercent() {
        return get(VISIT_PERCENT);
    }

    public static boolean kiSense() {
        // Same pairing for ki sensing: a kiSenseRange of 0 turns sensing off even with the switch
        // on.
        return on(KI_SENSE) && get(SENSE_RANGE) > 0;
    }

    static int senseRange() {
        return get(SENSE_RANGE);
    }

    static int senseMinutes() {
        return get(SENSE_MINUTES);
    }

    static int senseShare() {
        return get(SENSE_SHARE);
    }

    public static boolean invasionHelp() {
        return on(INVASION_HELP);
    }

    static int cellSpectators() {
        return get(CELL_SPECTATORS);
    }

    public static boolean sagaComments() {
        return on(SAGA_COMMENTS);
    }

    static boolean huntAnimals() {
        return on(HUNT_ANIMALS);
    }

    static int chatterMinutes() {
        return get(CHATTER_MINUTES);
    }

    /** Tage, die das Tagebuch des LEBEN-Reiters zurückreicht, 0 heißt kein Tagebuch. */
    public static int journalDays() {
        return get(JOURNAL_DAYS);
    }

    static FighterRules.Stage recruitStage() {
        // Same loaded-or-default rule written out, like interveneStage().
        return SPEC.isLoaded() ? RECRUIT_STAGE.get() : RECRUIT_STAGE.getDefault();
    }

    static int get(ForgeConfigSpec.IntValue value) {
        // Number counterpart of on(). Every int accessor uses it, as does stock(String) for the
        // planet keys.
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }
}
