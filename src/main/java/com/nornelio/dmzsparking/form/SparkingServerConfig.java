package com.nornelio.dmzsparking.form;

import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.config.ConfigFiles;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The server settings of DMZ Sparking, kept in {@code config/dmzsparking/common.toml}. The ships' sale
 * and recipes are switched in {@code ship-yard.toml} instead.
 */
public final class SparkingServerConfig {

    /** Where this config lives. */
    public static final String FILE = "dmzsparking/common.toml";

    /** Name of the older config file. */
    private static final String OLD_FILE = "dmzsparking-server.toml";

    /**
     * Built once in the static block below. The values can only be read after Forge has loaded the
     * file for this spec. Before that, get() throws IllegalStateException, which is why nearly
     * every reader catches it and returns a fallback.
     */
    public static final ForgeConfigSpec SPEC;

    // ----- World -----

    private static ForgeConfigSpec.ConfigValue<String> WORLD_MODE;
    /**
     * The module switches are assigned in the static block like the final fields, and read only
     * through the getters below.
     */
    private static ForgeConfigSpec.BooleanValue MODULE_STORY;
    private static ForgeConfigSpec.BooleanValue MODULE_ARRIVALS;
    private static ForgeConfigSpec.BooleanValue MODULE_FILMS;
    private static ForgeConfigSpec.BooleanValue MODULE_PROLOGUES;

    // ----- Super compatibility -----
    //
    // The two switches are still defined so an edited config file does not become an error,
    // but they are no longer read except for a warning at start.

    private static final ForgeConfigSpec.BooleanValue SUPER_BEERUS_PLANET;
    /**
     * Read only by warnDeprecatedSwitches, which logs a warning when the switch is true.
     */
    private static final ForgeConfigSpec.BooleanValue SUPER_FORMS;
    /** compatibility.noea.forms: read by {@link #preferOwnForms()}. */
    private static final ForgeConfigSpec.BooleanValue NOEA_FORMS;

    // ----- Flight -----

    /** Altitude sink per tick in combat flight, as a positive number. 0 = hold altitude. */
    private static final ForgeConfigSpec.DoubleValue COMBAT_FLIGHT_SINK;

    // ----- Flight aura: how long it burns once the speed has vanished, and its mass -----

    /** Ticks the flight aura keeps burning after slowing down. 0 = no hold. */
    private static final ForgeConfigSpec.IntValue FLIGHT_AURA_LATCH;

    /** Aura particles per tick trailing behind a flying player. 0 = none. */
    private static final ForgeConfigSpec.IntValue FLIGHT_AURA_SWEEP;

    /** Size of each trailing aura particle, as a multiple of the body size. */
    private static final ForgeConfigSpec.DoubleValue FLIGHT_AURA_SWEEP_SCALE;

    // ----- Flight trails -----

    /** Ki trail particles per tick. 0 = no trail. */
    private static final ForgeConfigSpec.IntValue FLIGHT_TRAILS_PER_TICK;

    /** Largest size of a ki trail particle. */
    private static final ForgeConfigSpec.DoubleValue FLIGHT_TRAIL_SCALE;

    /** Speed (blocks per tick) from which the trail shows. */
    private static final ForgeConfigSpec.DoubleValue FLIGHT_TRAIL_MIN_SPEED;

    // ----- Lock-on targeting -----

    /** Half-angle of the search cone in front of the player, in degrees. */
    private static final ForgeConfigSpec.DoubleValue LOCK_ON_CONE;

    /** Weight of the target's battle power within the score. */
    private static final ForgeConfigSpec.DoubleValue LOCK_ON_POWER;

    /** Ticks for which a target survives without line of sight. */
    private static final ForgeConfigSpec.IntValue LOCK_ON_GRACE;

    // ----- Prices -----

    private static final ForgeConfigSpec.BooleanValue KEEP_EDITED_PRICES;

    // ----- Forms: the balance of the forms we add -----

    private static final ForgeConfigSpec.ConfigValue<String> BALANCE_PROFILE;
    /**
     * Takes effect only while DragonMineZ: Overhaul is installed.
     */
    private static final ForgeConfigSpec.BooleanValue OVERHAUL_APPLY_FORM_PROFILE;
    // ----- Our forms in DragonMineZ: on start our form files get installed (default true) -----

    private static final ForgeConfigSpec.BooleanValue INSTALL_FORMS;
    /**
     * Moves only DragonMineZ' own unedited Majin layout, with a backup.
     */
    private static final ForgeConfigSpec.BooleanValue MAJIN_ORDER;

    /**
     * Moves only this mod's own unedited old layout, with a backup.
     */
    private static final ForgeConfigSpec.BooleanValue BLUE_ORDER;
    // Namekian Giant as a stack skill on top of any race form (X menu). Not used with Overhaul installed.
    private static final ForgeConfigSpec.BooleanValue NAMEK_GIANT_STACK;
    /**
     * Whether the four hidden God Ki combinations can be found and worn.
     * {@code false} = they are never found, listed or worn.
     */
    private static final ForgeConfigSpec.BooleanValue HIDDEN_GODKI_COMBINATIONS;

    // ----- Dragon Balls: Shenron -----

    /** Whether Shenron grants 1 wish until its caller has finished "A New Guardian". */
    private static final ForgeConfigSpec.BooleanValue SHENRON_STORY_WISHES;

    /** Whether the balls of a resting dragon turn to stone and vanish from the radar. */
    private static final ForgeConfigSpec.BooleanValue STONE_WHILE_RESTING;

    /** Whether logging out or leaving the dimension drops the carried balls on the spot. */
    private static final ForgeConfigSpec.BooleanValue DROP_BALLS_ON_LEAVE;

    /** Whether the Dragon Radar also shows balls lying on the ground as items. */
    private static final ForgeConfigSpec.BooleanValue RADAR_SHOWS_DROPPED;

    /** Whether balls are kept out of chests, barrels, shulker boxes, hoppers and other containers. */
    private static final ForgeConfigSpec.BooleanValue NO_BALLS_IN_CONTAINERS;

    // ----- Players: how they appear to others -----

    /** Race and titles after the name in the tab list. */
    private static final ForgeConfigSpec.BooleanValue TAB_LIST_TITLES;

    /** A short title tag in front of the chat name, e.g. [GoD]. */
    private static final ForgeConfigSpec.BooleanValue CHAT_PREFIX;

    /** Hovering a chat name shows race, class, level, power and titles. */
    private static final ForgeConfigSpec.BooleanValue CHAT_HOVER;


    /** Rest of the dragons after a wish, in minutes. */
    private static final ForgeConfigSpec.IntValue SHENRON_COOLDOWN;
    /**
     * Porunga has its own rest time; every dragon id other than shenron and porunga uses
     * OTHER_DRAGON_COOLDOWN.
     */
    private static final ForgeConfigSpec.IntValue PORUNGA_COOLDOWN;
    private static final ForgeConfigSpec.IntValue OTHER_DRAGON_COOLDOWN;

    /**
     * Rest time (in minutes) taken back per unused wish. Only applies to dragons with at least
     * 3 wishes. 0 = no reduction.
     */
    private static final ForgeConfigSpec.IntValue UNUSED_WISH_MINUTES;

    // ----- Arena: when the fight leaves the ring -----

    /** Ring-out in player-vs-player. false = ring-out does not end this fight. */
    private static final ForgeConfigSpec.BooleanValue RING_OUT_PVP;

    /** Ring-out in fights against NPC fighters. */
    private static final ForgeConfigSpec.BooleanValue RING_OUT_PVE;

    /** Whether flying is possible in the Tournament of Power ring. */
    private static final ForgeConfigSpec.BooleanValue FLIGHT_IN_TOP;

    /** Whether the fighting school is built in this world. A school already built stays. */
    private static final ForgeConfigSpec.BooleanValue SCHOOL_IN_EXISTING;

    // ----- Party knockout (killing blow on a party member -> knockout, Senzu revive) -----

    private static final ForgeConfigSpec.BooleanValue PARTY_KO;
    /** Seconds for which a knocked-out player can be revived via Senzu bean. */
    private static final ForgeConfigSpec.IntValue PARTY_KO_WINDOW;
    /** Seconds the rescuer must hold still with the Senzu bean. */
    private static final ForgeConfigSpec.IntValue PARTY_KO_RESCUE;
    /** Revives per player within one story fight attempt. 0 = no knockout possible. */
    private static final ForgeConfigSpec.IntValue PARTY_KO_RESCUES;

    /**
     * Scope, per-window limit and window length together decide when a knockout is offered.
     */
    private static final ForgeConfigSpec.EnumValue<KnockoutScope> PARTY_KO_SCOPE;
    private static final ForgeConfigSpec.IntValue PARTY_KO_PER_WINDOW;
    private static final ForgeConfigSpec.IntValue PARTY_KO_WINDOW_MINUTES;

    /**
     * Decides who may revive a knocked-out player: party members only, or any player.
     */
    private static final ForgeConfigSpec.EnumValue<Rescuers> PARTY_KO_RESCUERS;
    /** ALL_PVE outside story fights: blocks a helper must be within for a knockout. */
    private static final ForgeConfigSpec.IntValue PARTY_KO_HELPER_RANGE;
    /** ALL_PVE outside story fights: blocks within which helpers are called to a knocked-out player. */
    private static final ForgeConfigSpec.IntValue PARTY_KO_PRESENCE_RANGE;

    // ----- Your part when an ally finishes a story fight, in ticks -----

    /** Ticks you must keep hitting the enemy while the ally charges. */
    private static final ForgeConfigSpec.IntValue ROLE_PRESSURE;
    /**
     * Seconds of quiet after a story scene has said its last line before the next quest begins.
     */
    private static final ForgeConfigSpec.IntValue SCENE_PAUSE;

    /** Ticks you have to hit the enemy after "Now!". */
    private static final ForgeConfigSpec.IntValue ROLE_OPENING;

    /** Ticks within which the ally's hit must come before yours. */
    private static final ForgeConfigSpec.IntValue ROLE_TOGETHER;

    /** Ticks you must charge ki next to the ally. */
    private static final ForgeConfigSpec.IntValue ROLE_ENERGY;

    /** Whether story allies fight beside you. false = they only watch. */
    private static final ForgeConfigSpec.BooleanValue ALLIES_FIGHT;

    // ----- Signature kits of our story bosses -----

    private static final ForgeConfigSpec.BooleanValue KITS_ENABLED;

    /** Whether bosses change their fight at health thresholds. */
    private static final ForgeConfigSpec.BooleanValue KITS_PHASES;

    /** Multiplier for kit heals and regeneration. 0 = bosses never heal. */
    private static final ForgeConfigSpec.DoubleValue KITS_HEAL_SCALE;
    /** Share of max health below which no kit heals. 0.2 = 20%. */
    private static final ForgeConfigSpec.DoubleValue KITS_HEAL_FLOOR;

    /** Multiplier for how long a kit holds its target still. 0 = never held. */
    private static final ForgeConfigSpec.DoubleValue KITS_STUN_SCALE;
    /** Whether story allies and companions blow blocks out with their ki. */
    private static final ForgeConfigSpec.BooleanValue ALLIES_BREAK_BLOCKS;

    /** Whether Beerus' planet cannot be broken, built on or blasted (operators in creative may build). */
    private static final ForgeConfigSpec.BooleanValue BEERUS_PLANET_PROTECTED;

    /**
     * Tournament of Power stage: Zeno and the Grand Priest in his sphere, Beerus, Whis and the
     * eliminated on the stand. False puts all of them on the stage beside the fight.
     */
    private static final ForgeConfigSpec.BooleanValue TOP_V7_LAYOUT;

    // ----- Form builder (/dmzsparking formbuilder) -----

    /** Whether the builder opens at all. */
    private static final ForgeConfigSpec.BooleanValue BUILDER_ENABLED;

    /** Permission level for saving from the builder on a server (2 = operator). */
    private static final ForgeConfigSpec.IntValue BUILDER_SAVE_LEVEL;

    /**
     * Highest strength multiplier of a form made in the builder. 0 = the strongest loaded form of
     * the same kind.
     */
    private static final ForgeConfigSpec.DoubleValue BUILDER_MAX_MULTIPLIER;

    /** Whether Whis offers every player a Cube after the Tournament of Destroyers. */
    private static final ForgeConfigSpec.BooleanValue CUBE_GIFT;

    /** No longer read: the ships' sale and recipes are switched in ship-yard.toml. */
    private static final ForgeConfigSpec.BooleanValue LARGE_SHIPS;
    /**
     * Cap on blocks placed per tick over all ships together when a ship is set down.
     */
    private static final ForgeConfigSpec.IntValue SHIP_BUILD_BLOCKS;
    /**
     * Cap on milliseconds spent per tick when a ship is set down.
     */
    private static final ForgeConfigSpec.IntValue SHIP_BUILD_MILLIS;

    /** Diagnosis: one log line per minute counting mob spawns by type and reason. */
    private static final ForgeConfigSpec.BooleanValue SPAWN_WATCH;
    /** Share of an absorbed fighter's stats gained by absorption. */
    private static final ForgeConfigSpec.DoubleValue ABSORPTION_STAT_SHARE;

    // ============================================================
    //  Build
    // ============================================================

    static {
        // Every push() below must be matched by a pop(), or later keys land in the wrong section.
        // The section names and keys form the dotted paths in the file, e.g.
        // prices.keepEditedPrices.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // comment() applies to the entry or section defined right after it, so each comment must
        // come before its push or define.
        builder.comment("Prices this mod writes into DragonMineZ' config files.").push("prices");
        builder.comment("true = a price is written only when missing; your edits stay. false = our prices are written on every start.");
        KEEP_EDITED_PRICES = builder.define("keepEditedPrices", true);
        builder.pop();

        builder.comment("Balance of the forms this mod adds.").push("forms");
        builder.comment("Balance profile of our forms: \"sparking\" (default) or \"classic\" (older, stronger stack forms). Forms you edited are kept.");
        // The validator accepts only the two exact strings, compared case-sensitively. Any other
        // value fails validation, and the spec corrects it to the default "sparking" when the file
        // is loaded.
        BALANCE_PROFILE = builder.define("balanceProfile", "sparking",
                v -> v instanceof String s && (s.equals("classic") || s.equals("sparking")));
        INSTALL_FORMS = builder.comment("true = missing form files, prices, skills and teachers of our forms are added on start. false = nothing is added.")
                .define("installForms", true);
        NAMEK_GIANT_STACK = builder.comment("true = the Namekian Giant is a stack skill on top of any race form (X menu); DragonMineZ' Giant race form leaves superforms.json once, backup in config/dmzsparking/backup. false = Giant stays DragonMineZ' race form. Not used with Overhaul installed.")
                .define("namekGiantStack", true);
        MAJIN_ORDER = builder.comment("true = DragonMineZ' Majin pure forms are reordered Evil -> Super -> Powered-up -> Kid (numbers stay per level; only DragonMineZ' own, unedited layout is changed, with a backup). false = DragonMineZ' order (Kid first).")
                .define("majinOrder", true);
        BLUE_ORDER = builder.comment("true = our Saiyan god forms run God -> Blue -> Perfected -> Evolved (numbers stay per level; only our own unedited old layout is changed, with a backup). false = an existing file keeps Evolved before Perfected.")
                .define("blueOrder", true);
        HIDDEN_GODKI_COMBINATIONS = builder.comment("true = the four hidden God Ki combinations (God Ki charged again on SSJ2, LSSJ, Majuub or Kid Buu) can be found and worn. false = they are never found, listed or worn. Their numbers are in config/dragonminez/forms/godkienhancement.json.")
                .define("hiddenGodKiCombinations", true);
        builder.pop();

        builder.comment("Dragon Balls and dragons.").push("dragonballs");
        SHENRON_COOLDOWN = builder.comment("Minutes Shenron rests after a wish. 0 = no rest.")
                .defineInRange("shenronCooldownMinutes", 30, 0, 100000);
        PORUNGA_COOLDOWN = builder.comment("Minutes Porunga rests after a wish. 0 = no rest.")
                .defineInRange("porungaCooldownMinutes", 60, 0, 100000);
        OTHER_DRAGON_COOLDOWN = builder.comment("Minutes every other dragon rests after a wish. 0 = no rest.")
                .defineInRange("otherDragonCooldownMinutes", 60, 0, 100000);
        UNUSED_WISH_MINUTES = builder.comment("Minutes less rest per unused wish (dragons with 3 or more wishes). 0 = no reduction.")
                .defineInRange("unusedWishMinutes", 20, 0, 100000);
        SHENRON_STORY_WISHES = builder.comment("true = Shenron grants 1 wish until the caller finished \"A New Guardian\", then 3. false = DragonMineZ' number.")
                .define("shenronStoryWishes", true);
        STONE_WHILE_RESTING = builder.comment("Balls of a resting dragon turn to stone and vanish from the radar. false = they stay as they are.")
                .define("stoneWhileResting", true);
        DROP_BALLS_ON_LEAVE = builder.comment("Carried Dragon Balls drop where the player logs out or leaves the dimension. false = they stay in the inventory.")
                .define("dropBallsOnLeave", true);
        RADAR_SHOWS_DROPPED = builder.comment("The Dragon Radar also shows Dragon Balls lying on the ground as items. false = only placed balls.")
                .define("radarShowsDropped", true);
        NO_BALLS_IN_CONTAINERS = builder.comment("Dragon Balls cannot be put into chests, barrels, shulker boxes, hoppers or other containers. false = allowed.")
                .define("noBallsInContainers", true);
        builder.pop();

        builder.comment("How players appear to each other.").push("players");
        TAB_LIST_TITLES = builder.comment("Shows race and titles after the name in the tab list. false = plain names.")
                .define("tabListTitles", true);
        CHAT_PREFIX = builder.comment("Shows a short title tag before the name in chat, e.g. [GoD]. false = no tag.")
                .define("chatPrefix", true);
        CHAT_HOVER = builder.comment("Hovering a name in chat shows race, class, level, power and titles. false = no hover text.")
                .define("chatHover", true);
        builder.pop();

        builder.comment("Only used while DragonMineZ: Overhaul is installed.").push("overhaul");
        OVERHAUL_APPLY_FORM_PROFILE = builder.comment("true = existing form files are moved to Overhaul's scale too (backup kept). false = only missing files and forms.")
                .define("applyFormProfile", false);
        builder.pop();

        builder.comment("Unused; the [modules] section decides.").push("world");
        builder.comment("Leave empty. \"classic\" = Dynamic World off regardless of [modules].");
        // The empty string is a valid value here and is the file default. Any other text besides
        // "classic" and "dynamic" fails validation.
        WORLD_MODE = builder.define("mode", "",
                v -> v instanceof String s && (s.isEmpty() || s.equals("classic") || s.equals("dynamic")));
        builder.pop();

        builder.comment("Dynamic World parts, each can be switched off.").push("modules");
        builder.comment("The mandatory story starts by itself and NOW shows it. false = the quest tree as DragonMineZ ships it (also turns off arrivals, films, prologues).");
        MODULE_STORY = builder.define("story", true);
        builder.comment("Story enemies arrive in the world (pods, landings, craters). false = DragonMineZ places them. Needs story.");
        MODULE_ARRIVALS = builder.define("arrivals", true);
        builder.comment("A film fight cannot start during a story fight or scene. false = films start whenever allowed. Needs story.");
        MODULE_FILMS = builder.define("films", true);
        builder.comment("New characters start with their race's origin prologue. false = they start at Classic 1. Needs story.");
        MODULE_PROLOGUES = builder.define("prologues", true);
        builder.pop();

        builder.comment("The fighting school at the pass.").push("school");
        builder.comment("true = the fighting school is built in this world. false = none (since 1.5.1 also in new worlds; a school already built stays).");
        SCHOOL_IN_EXISTING = builder.define("buildInExistingWorlds", false);
        builder.pop();

        builder.comment("Fighting in the ring.").push("arena");
        builder.comment("Leaving the ring loses a fight between players. false = no ring-out.");
        RING_OUT_PVP = builder.define("ringOutPlayerVersusPlayer", true);
        RING_OUT_PVE = builder.comment("Leaving the ring loses a fight against NPC fighters. false = no ring-out.")
                .define("ringOutAgainstFighters", true);
        builder.comment("true = fighters can fly in the Tournament of Power ring. false = no flight there during the fight.");
        FLIGHT_IN_TOP = builder.define("flightInTournamentOfPower", false);
        builder.pop();

        builder.comment("Behaviour next to other DragonMineZ add-ons.").push("compatibility");
        // Nested inside [compatibility], so its keys are compatibility.dmzsuper.*. This path is
        // what the warning in warnDeprecatedSwitches names. Two pops follow to close both levels.
        builder.comment("Unused; delete this section.").push("dmzsuper");
        // Both dmzsuper switches stay defined so an edited file still loads. Their only reader is
        // warnDeprecatedSwitches.
        SUPER_BEERUS_PLANET = builder.comment("Unused.").define("beerusPlanet", false);
        SUPER_FORMS = builder.comment("Unused.").define("forms", false);
        builder.pop();
        NOEA_FORMS = builder.comment("With Dragon Block Noea installed: true = our versions of the shared form groups win.")
                .push("noea").define("forms", false);
        builder.pop();
        // Closes [compatibility]. Without it, [flight] and every later section would nest under
        // it.
        builder.pop();

        builder.comment("Flight.").push("flight");
        builder.comment("Blocks per tick Combat Flight sinks without ascend or descend held. 0 = hold height.");
        // Limited to 0 to 1 blocks per tick, stored as a positive value. combatFlightSink returns
        // it negated.
        COMBAT_FLIGHT_SINK = builder.defineInRange("combatFlightSink", 0.0, 0.0, 1.0);
        builder.comment("Ticks the flight aura keeps burning after you slow down. 0 = no hold.");
        FLIGHT_AURA_LATCH = builder.defineInRange("auraLatchTicks", 20, 0, 200);
        builder.comment("Aura particles per tick trailing behind a flying player. 0 = none.");
        FLIGHT_AURA_SWEEP = builder.defineInRange("auraSweepPerTick", 2, 0, 12);
        builder.comment("Size of the trailing aura particles, as a multiple of the body size.");
        FLIGHT_AURA_SWEEP_SCALE = builder.defineInRange("auraSweepScale", 1.0, 0.1, 4.0);
        builder.comment("Ki trail particles per tick behind a flying player. 0 = none.");
        FLIGHT_TRAILS_PER_TICK = builder.defineInRange("trailsPerTick", 2, 0, 12);
        builder.comment("Largest size of the ki trail particles.");
        FLIGHT_TRAIL_SCALE = builder.defineInRange("trailScale", 0.6, 0.05, 3.0);
        builder.comment("Blocks per tick a player must fly before trails appear. 0 = always.");
        FLIGHT_TRAIL_MIN_SPEED = builder.defineInRange("trailMinSpeed", 0.35, 0.0, 3.0);
        builder.pop();

        builder.comment("Lock-on targeting.").push("lockOn");
        builder.comment("Half-angle of the lock-on search cone in degrees.");
        // A 1 degree lower bound keeps the cone from collapsing to a line, and 90 degrees is the
        // full front half.
        LOCK_ON_CONE = builder.defineInRange("coneDegrees", 45.0, 1.0, 90.0);
        builder.comment("How much higher battle power is preferred among targets in the cone. 0 = angle and distance only.");
        LOCK_ON_POWER = builder.defineInRange("powerWeight", 0.5, 0.0, 5.0);
        builder.comment("Ticks a lock-on survives without line of sight. 0 = lost at once.");
        // 0 drops the target as soon as line of sight is lost.
        LOCK_ON_GRACE = builder.defineInRange("occlusionGraceTicks", 40, 0, 200);
        builder.pop();

        builder.comment("Majin absorption.").push("absorption");
        builder.comment("Share of an absorbed fighter's stats you gain (0.25 = a quarter, at most half your own). 0 = off.");
        ABSORPTION_STAT_SHARE = builder.defineInRange("statShare", 0.25, 0.0, 2.0);
        builder.pop();

        builder.comment("Knockout instead of death when a party member falls in a fight.").push("partyKnockout");
        PARTY_KO = builder.comment("Party members can be knocked out and revived with a Senzu bean. false = every fall is a death.")
                .define("enabled", true);
        PARTY_KO_WINDOW = builder.comment("Seconds a knocked-out player can be revived.")
                .defineInRange("windowSeconds", 30, 5, 300);
        PARTY_KO_RESCUE = builder.comment("Seconds the rescuer must hold still with the Senzu bean.")
                .defineInRange("rescueSeconds", 3, 1, 30);
        // 0 turns knockout off for story attempts, even when enabled is true.
        PARTY_KO_RESCUES = builder.comment("Revives per player and story attempt. 0 = never knocked out.")
                .defineInRange("rescuesPerAttempt", 2, 0, 10);
        PARTY_KO_SCOPE = builder.comment("STORY = only story fights. ALL_PVE = any fight against NPCs (not world bosses, PvP, tournaments or sparring).")
                .defineEnum("scope", KnockoutScope.STORY);
        PARTY_KO_PER_WINDOW = builder.comment("Revives per player within windowMinutes. 0 = no limit.")
                .defineInRange("rescuesPerWindow", 0, 0, 100);
        // The minimum of 1 rules out a zero-length window; 1440 minutes is one day.
        PARTY_KO_WINDOW_MINUTES = builder.comment("Length of the rescuesPerWindow window in minutes.")
                .defineInRange("windowMinutes", 10, 1, 1440);
        PARTY_KO_RESCUERS = builder.comment("PARTY = party members can revive. ANYONE = any player.")
                .defineEnum("rescuers", Rescuers.PARTY);
        // Applies only to ALL_PVE fights outside the story. With no helper within this many
        // blocks, the fall is a death.
        PARTY_KO_HELPER_RANGE = builder.comment("ALL_PVE outside story fights: blocks a helper must be within for a knockout. Otherwise the fall is a death.")
                .defineInRange("helperRange", 24, 4, 256);
        PARTY_KO_PRESENCE_RANGE = builder.comment("ALL_PVE outside story fights: blocks within which helpers are called to a knocked-out player.")
                .defineInRange("presenceRange", 48, 4, 512);
        builder.pop();

        builder.comment("Your part when an ally finishes a story fight (Spirit Bomb, sword, ...), in ticks (20 = 1 second).")
                .push("storyRoles");
        ROLE_PRESSURE = builder.comment("Ticks you must keep hitting the enemy while the ally charges.")
                .defineInRange("pressureTicks", 240, 20, 2400);
        ROLE_OPENING = builder.comment("Ticks you have to hit the enemy after \"Now!\".")
                .defineInRange("openingTicks", 60, 10, 600);
        ROLE_TOGETHER = builder.comment("Ticks within which the ally's hit must come before yours.")
                .defineInRange("togetherTicks", 40, 5, 400);
        ROLE_ENERGY = builder.comment("Ticks you must charge ki next to the ally.")
                .defineInRange("energyTicks", 200, 20, 2400);
        ALLIES_FIGHT = builder.comment("Story allies fight beside you (on Hard and above they only stand by). false = they only watch.")
                .define("alliesFight", true);
        // Range 0 to 30 seconds; 0 starts the next quest right after the last line.
        SCENE_PAUSE = builder.comment("Seconds of quiet after a story scene has said its last line before the next quest begins (its enemy, tracker and scene).")
                .defineInRange("scenePauseSeconds", 4, 0, 30);
        builder.pop();

        builder.comment("Signature kits of this mod's story bosses (Hit, Zamasu, Black, Jiren, Toppo, Broly, Cell Max, Dyspo). Kit files: data/dmzsparking/boss_kits, a datapack can replace them.")
                .push("bossKits");
        KITS_ENABLED = builder.comment("Our story bosses fight with their kit: DragonMineZ techniques, evasion, healing, phases. false = the plain DragonMineZ saga fight.")
                .define("enabled", true);
        KITS_PHASES = builder.comment("Bosses change their fight at health thresholds (stronger, faster, new techniques, a line). false = no phases.")
                .define("phases", true);
        // 0 turns every kit heal and regeneration off; 1.0 is the designed amount.
        KITS_HEAL_SCALE = builder.comment("Multiplier on every kit heal and regeneration (1.0 = as designed). 0 = bosses never heal.")
                .defineInRange("healScale", 1.0, 0.0, 3.0);
        // The lower bound of 0.16 is enforced twice, here by the spec range and again by Math.max
        // in bossKitHealFloor.
        KITS_HEAL_FLOOR = builder.comment("Share of max health below which no kit heals (0.2 = 20 %). Keeps the story endings from 15 % untouched; cannot go below 0.16.")
                .defineInRange("healFloor", 0.2, 0.16, 1.0);
        // Scales only the hold time. At 0 the target is never held, but the teleport behind it
        // still happens.
        KITS_STUN_SCALE = builder.comment("Multiplier on how long a kit holds its target still (Hit's Time Skip, 1.0 = 0.8 s). 0 = never held; the teleport behind stays.")
                .defineInRange("stunScale", 1.0, 0.0, 3.0);
        builder.pop();

        builder.comment("Blocks that ki may not break.").push("protection");
        ALLIES_BREAK_BLOCKS = builder.comment("Story allies and companions blow blocks out with their ki. false = their ki breaks no block.")
                .define("alliesBreakBlocks", false);
        BEERUS_PLANET_PROTECTED = builder.comment("Beerus' planet cannot be broken, built on or blasted (operators in creative may build). false = like any world.")
                .define("beerusPlanetProtected", true);
        builder.pop();

        builder.comment("The Tournament of Power's stage in the World of Void.").push("top");
        TOP_V7_LAYOUT = builder.comment("Zeno and the Grand Priest in his sphere, Beerus, Whis and the eliminated on the stand (the old DBC arena's layout); false = all of them on the stage beside the fight.")
                .define("v7Layout", true);
        builder.pop();

        builder.comment("The in-game form builder (/dmzsparking formbuilder).").push("formBuilder");
        BUILDER_ENABLED = builder.comment("The builder opens at all. false = the command refuses and nothing can be saved from it; saved looks stay in force.")
                .define("enabled", true);
        BUILDER_SAVE_LEVEL = builder.comment("Permission level that may save from the builder on a server (2 = operator). The single-player host always may.")
                .defineInRange("savePermissionLevel", 2, 0, 4);
        // 0 is the default and stands for the strongest loaded form of the same kind.
        BUILDER_MAX_MULTIPLIER = builder.comment("Highest strength multiplier a form made in the builder may have. 0 = the strongest loaded form of the same kind.")
                .defineInRange("maxMultiplier", 0.0, 0.0, 1000.0);
        builder.pop();

        builder.comment("Ships.").push("vehicles");
        CUBE_GIFT = builder.comment("Whis offers every player a Cube after the Tournament of Destroyers. false = no offer.")
                .define("cubeGift", true);
        // Kept in the spec so existing files that contain it still load.
        LARGE_SHIPS = builder.comment("No longer read: the ships' sale and recipes are switched in dmzsparking/ship-yard.toml.")
                .define("largeShips", false);
        SHIP_BUILD_BLOCKS = builder.comment("Blocks per tick at most when a ship is set down (all ships together).")
                .defineInRange("buildBlocksPerTick", 16384, 256, 16384);
        SHIP_BUILD_MILLIS = builder.comment("Milliseconds per tick at most when a ship is set down.")
                .defineInRange("buildMillisPerTick", 10, 1, 40);
        builder.pop();

        builder.comment("Diagnosis.").push("diagnosis");
        builder.comment("Logs one line per minute counting mob spawns by type and reason. false = off.");
        SPAWN_WATCH = builder.define("spawnWatch", false);
        builder.pop();

        SPEC = builder.build();
    }

    /** Fights in which party knockout applies. */
    public enum KnockoutScope { STORY, ALL_PVE }
    /** Who may revive a knocked-out player with the Senzu bean. */
    public enum Rescuers { PARTY, ANYONE }

    /** Whether ring-out ends a player-vs-player fight. */
    public static boolean ringOutInPvp() {
        // Before load, ring-out counts in player fights, matching the file default.
        try { return RING_OUT_PVP.get(); } catch (IllegalStateException tooEarly) { return true; }
    }

    /** Whether ring-out ends a fight against NPC fighters. */
    public static boolean ringOutInPve() {
        try { return RING_OUT_PVE.get(); } catch (IllegalStateException tooEarly) { return true; }
    }

    /** Whether flying is allowed in the Tournament of Power ring. */
    public static boolean flightInTop() {
        // Before load, flight in the ring is off, matching the file default.
        try { return FLIGHT_IN_TOP.get(); } catch (IllegalStateException tooEarly) { return false; }
    }

    /** Rest minutes of a dragon after a wish. 0 = no rest, also before the config is loaded. */
    public static int dragonCooldownMinutes(String dragonId) {
        try {
            // The id must match exactly, and case counts. A null id or any other id falls through
            // to the other-dragon cooldown; "shenron".equals(null) is simply false.
            return "shenron".equals(dragonId) ? SHENRON_COOLDOWN.get()
                    : "porunga".equals(dragonId) ? PORUNGA_COOLDOWN.get()
                    : OTHER_DRAGON_COOLDOWN.get();
        } catch (IllegalStateException tooEarly) {
            // Before load a dragon has no rest at all, not the 30 or 60 minute file defaults.
            return 0;
        }
    }

    /** Whether the tab list shows race and titles after the name. */
    public static boolean tabListTitles() {
        // Before load this reads false, although the file default is true. The same goes for
        // chatPrefix, chatHover and the Dragon Ball switches read through flag().
        return flag(TAB_LIST_TITLES);
    }

    /** Short title tag in front of the chat name. */
    public static boolean chatPrefix() { return flag(CHAT_PREFIX); }

    /** Hovering a name in the chat shows race, class, level, power and titles. */
    public static boolean chatHover() { return flag(CHAT_HOVER); }

    /** Reads a switch; false before the config is loaded. */
    private static boolean flag(ForgeConfigSpec.BooleanValue value) {
        // Fallback for the simple display and Dragon Ball switches: false until the file is
        // loaded.
        try { return value.get(); } catch (IllegalStateException tooEarly) { return false; }
    }

    /** Whether Shenron grants 1 wish until its caller has finished "A New Guardian". */
    public static boolean shenronStoryWishes() {
        // Before load this reads false, so Shenron grants the DragonMineZ number of wishes until
        // the file is read.
        try { return SHENRON_STORY_WISHES.get(); } catch (IllegalStateException tooEarly) { return false; }
    }

    /** Whether a resting dragon's balls turn to stone. */
    public static boolean stoneWhileResting() {
        return flag(STONE_WHILE_RESTING);
    }

    /** Whether logging out or leaving the dimension drops the carried balls. */
    public static boolean dropBallsOnLeave() {
        return flag(DROP_BALLS_ON_LEAVE);
    }

    /** Whether the radar shows Dragon Balls on the ground as well. */
    public static boolean radarShowsDropped() {
        return flag(RADAR_SHOWS_DROPPED);
    }

    /** Whether a Dragon Ball may not go into a container at all. false = allowed. */
    public static boolean noBallsInContainers() {
        return flag(NO_BALLS_IN_CONTAINERS);
    }

    /**
     * Rest minutes per unused wish (dragons with at least 3 wishes). 0 = no
     * reduction.
     */
    public static int unusedWishMinutes() {
        try { return UNUSED_WISH_MINUTES.get(); } catch (IllegalStateException tooEarly) { return 0; }
    }

    /** Whether the four hidden God Ki combinations can be found and worn. */
    public static boolean hiddenGodKiCombinations() {
        // Before load the hidden combinations count as enabled, matching the file default.
        try { return HIDDEN_GODKI_COMBINATIONS.get(); } catch (IllegalStateException tooEarly) { return true; }
    }

    /**
     * Whether missing form files, prices, skills and teachers of our forms are added on start.
     */
    public static boolean installForms() {
        // Before load this reads true, matching the file default.
        try { return INSTALL_FORMS.get(); } catch (IllegalStateException tooEarly) { return true; }
    }

    public static boolean overhaulApplyFormProfile() {
        // Before load, existing form files are left alone.
        try { return OVERHAUL_APPLY_FORM_PROFILE.get(); } catch (IllegalStateException tooEarly) { return false; }
    }

    public static boolean majinOrder() {
        // Before load this reads true, matching the file default.
        try { return MAJIN_ORDER.get(); } catch (IllegalStateException tooEarly) { return true; }
    }

    /**
     * Whether our Saiyan god forms run God -> Blue -> Perfected -> Evolved. Only our own
     * unedited layout is changed. false = an existing order remains untouched.
     */
    public static boolean blueOrder() {
        // Before load this reads true, matching the file default.
        try { return BLUE_ORDER.get(); } catch (IllegalStateException tooEarly) { return true; }
    }

    /** Balance profile of our forms: {@code sparking} (default) or {@code classic}. */
    public static String balanceProfile() { return BALANCE_PROFILE.get(); }

    /** The unused world mode; {@code classic} before the config is loaded. */
    public static String legacyWorldMode() {
        // Before load this returns "classic", not the file's empty default, so early callers see
        // Dynamic World as off.
        try { return WORLD_MODE.get(); } catch (IllegalStateException tooEarly) { return "classic"; }
    }

    public static boolean moduleStory() {
        // Every Dynamic World module reads false before load, although each file default is true.
        // Early code therefore sees the story and everything that needs it as off.
        return read(MODULE_STORY, false);
    }

    public static boolean moduleArrivals() {
        return read(MODULE_ARRIVALS, false);
    }

    public static boolean moduleFilms() {
        return read(MODULE_FILMS, false);
    }

    public static boolean modulePrologues() {
        return read(MODULE_PROLOGUES, false);
    }

    /** Whether the fighting school is built in this world. */
    public static boolean schoolInExistingWorlds() {
        // Before load no school is built, matching the file default.
        return read(SCHOOL_IN_EXISTING, false);
    }

    public static boolean namekGiantStack() {
        // Before load this reads false, although the file default is true.
        return read(NAMEK_GIANT_STACK, false);
    }

    /**
     * true = our prices are written only where missing, edits stay. false = our prices are
     * written on every start.
     */
    public static boolean keepEditedPrices() {
        // Before load, edited prices count as kept, matching the file default.
        try { return KEEP_EDITED_PRICES.get(); } catch (IllegalStateException tooEarly) { return true; }
    }

    /** Limits per tick when a ship is set down: blocks over all ships together, and milliseconds. */
    public static int shipBuildBlocksPerTick() {
        // 16384 is both the default and the upper bound of the range. The file can only lower it,
        // down to 256.
        return read(SHIP_BUILD_BLOCKS, 16384);
    }
    public static int shipBuildMillisPerTick() {
        // Millisecond budget per tick for setting a ship down, within 1 to 40.
        return read(SHIP_BUILD_MILLIS, 10);
    }

    public static boolean cubeGift() {
        return read(CUBE_GIFT, false);
    }

    /** Diagnosis: one log line per minute counting mob spawns. */
    public static boolean spawnWatch() {
        return read(SPAWN_WATCH, false);
    }

    /** Share of an absorbed fighter's stats gained (0.25 = a quarter). 0 = off. */
    public static double absorptionStatShare() {
        return ABSORPTION_STAT_SHARE.get();
    }

    /**
     * Each fallback equals its file default, except the enabled switch, which reads false before
     * load although the file default is true.
     */
    public static boolean partyKnockout()       { return read(PARTY_KO, false); }
    public static int partyKnockoutWindowSeconds() { return read(PARTY_KO_WINDOW, 30); }
    public static int partyKnockoutRescueSeconds() { return read(PARTY_KO_RESCUE, 3); }
    public static int partyKnockoutRescues() { return read(PARTY_KO_RESCUES, 2); }

    /** For which fights party knockout is active. */
    public static KnockoutScope partyKnockoutScope() {
        // defineEnum accepts only the constant names. An unknown name in the file is corrected to
        // the default STORY, which is also the fallback before load.
        try { return PARTY_KO_SCOPE.get(); } catch (IllegalStateException e) { return KnockoutScope.STORY; }
    }

    /** Revives per player within the window; 0 = no limit. */
    public static int partyKnockoutRescuesPerWindow() { return read(PARTY_KO_PER_WINDOW, 0); }
    /**
     * The window is at least 1 minute, so rescuesPerWindow never applies to a zero-length window.
     */
    public static int partyKnockoutWindowMinutes()    { return read(PARTY_KO_WINDOW_MINUTES, 10); }

    /** Who may hand over the Senzu bean. */
    public static Rescuers partyKnockoutRescuers() {
        // Before load only party members may revive, matching the file default.
        try { return PARTY_KO_RESCUERS.get(); } catch (IllegalStateException e) { return Rescuers.PARTY; }
    }
    public static int partyKnockoutHelperRange()  { return read(PARTY_KO_HELPER_RANGE, 24); }
    /**
     * The presence range is raised to at least the helper range, since both are read separately
     * from the file. Example: helperRange 64 and presenceRange 48 give 64; the defaults 24 and 48
     * give 48.
     */
    public static int partyKnockoutPresenceRange() {
        // Never less than the helper range.
        return Math.max(partyKnockoutHelperRange(), read(PARTY_KO_PRESENCE_RANGE, 48));
    }
    public static int rolePressureTicks() { return read(ROLE_PRESSURE, 240); }

    public static int scenePauseSeconds() { return read(SCENE_PAUSE, 4); }
    public static int roleOpeningTicks()  { return read(ROLE_OPENING, 60); }
    public static int roleTogetherTicks() { return read(ROLE_TOGETHER, 40); }
    public static int roleEnergyTicks()   { return read(ROLE_ENERGY, 200); }

    /** on = story allies fight beside you. */
    public static boolean alliesFight() { return read(ALLIES_FIGHT, true); }

    /** Whether our story bosses fight with their signature kits. */
    public static boolean bossKits() { return read(KITS_ENABLED, true); }

    /** Whether bosses change their fight at health thresholds. */
    public static boolean bossKitPhases() { return read(KITS_PHASES, true); }

    /** Multiplier of kit heals and regeneration. 0 = no healing. */
    public static double bossKitHealScale() { return read(KITS_HEAL_SCALE, 1.0); }

    /** Share of max health below which no kit heals; never below 0.16. */
    public static double bossKitHealFloor() { return Math.max(0.16, read(KITS_HEAL_FLOOR, 0.2)); }

    /** Multiplier of how long a kit holds its target still. 0 = never held. */
    public static double bossKitStunScale() { return read(KITS_STUN_SCALE, 1.0); }

    /** Whether ally ki breaks blocks. */
    public static boolean alliesBreakBlocks() { return read(ALLIES_BREAK_BLOCKS, false); }

    /** Whether Beerus' planet is protected. */
    public static boolean beerusPlanetProtected() { return read(BEERUS_PLANET_PROTECTED, true); }

    /** Tournament of Power stage layout with the spectators on the stand. See TOP_V7_LAYOUT above. */
    public static boolean topV7Layout() { return read(TOP_V7_LAYOUT, true); }

    // ----- Form builder -----

    public static boolean formBuilderEnabled() { return read(BUILDER_ENABLED, true); }
    /**
     * Permission level from 0 to 4, where 2 is operator. The single-player host may always save,
     * as the file comment states.
     */
    public static int formBuilderSaveLevel() { return read(BUILDER_SAVE_LEVEL, 2); }
    /**
     * 0 does not mean no multiplier; it means the cap is the strongest loaded form of the same
     * kind.
     */
    public static double formBuilderMaxMultiplier() { return read(BUILDER_MAX_MULTIPLIER, 0.0); }

    /**
     * set() changes the live value and save() writes it to the file; set comes first so the saved
     * file holds the new value. Returns false and changes nothing if the config is not loaded yet.
     */
    public static boolean setAlliesFight(boolean on) {
        try {
            ALLIES_FIGHT.set(on);
            ALLIES_FIGHT.save();
            return true;
        } catch (IllegalStateException notLoaded) {
            return false;
        }
    }

    // ============================================================
    //  Flight: values the movement math reads every tick
    // ============================================================

    /** The sink as vertical motion per tick, i.e. negative. */
    public static double combatFlightSink() {
        // The file stores the sink as a positive number, and the sign is flipped here so the value
        // can be added as vertical motion. Example: 0.05 in the file returns -0.05 per tick, and 0
        // means hold height. These flight readers catch any RuntimeException, not just
        // IllegalStateException.
        try { return -COMBAT_FLIGHT_SINK.get(); } catch (RuntimeException notLoadedYet) { return 0.0; }
    }
    /**
     * Before load, each flight getter returns the same value as its file default.
     */
    public static int flightAuraLatchTicks() {
        try { return FLIGHT_AURA_LATCH.get(); } catch (RuntimeException notLoadedYet) { return 20; }
    }
    public static int flightAuraSweepPerTick() {
        try { return FLIGHT_AURA_SWEEP.get(); } catch (RuntimeException notLoadedYet) { return 2; }
    }
    public static double flightAuraSweepScale() {
        try { return FLIGHT_AURA_SWEEP_SCALE.get(); } catch (RuntimeException notLoadedYet) { return 1.0; }
    }
    public static int flightTrailsPerTick() {
        try { return FLIGHT_TRAILS_PER_TICK.get(); } catch (RuntimeException notLoadedYet) { return 2; }
    }
    public static double flightTrailScale() {
        try { return FLIGHT_TRAIL_SCALE.get(); } catch (RuntimeException notLoadedYet) { return 0.6; }
    }
    public static double flightTrailMinSpeed() {
        try { return FLIGHT_TRAIL_MIN_SPEED.get(); } catch (RuntimeException notLoadedYet) { return 0.35; }
    }

    /**
     * Cosine of the cone half-angle, so candidates can be tested with a dot product
     * without trigonometry.
     */
    public static double lockOnConeCosine() {
        // Converts the half-angle to a cosine threshold. A unit direction lies in the cone when
        // its dot product with the unit view vector is at least this value. Example: 45 degrees
        // gives about 0.707, and 90 degrees gives 0, which admits the whole front half.
        return Math.cos(Math.toRadians(lockOnConeDegrees()));
    }

    public static double lockOnConeDegrees() {
        // Before load the cone is 45 degrees, matching the file default.
        try { return LOCK_ON_CONE.get(); } catch (RuntimeException notLoadedYet) { return 45.0; }
    }

    public static double lockOnPowerWeight() {
        try { return LOCK_ON_POWER.get(); } catch (RuntimeException notLoadedYet) { return 0.5; }
    }

    public static int lockOnGraceTicks() {
        try { return LOCK_ON_GRACE.get(); } catch (RuntimeException notLoadedYet) { return 40; }
    }

    /** Lets {@code ConfigFiles} carry an older config file over. */
    public static void carryOverOldFile() {
        // Delegates the carry-over of the older config file to ConfigFiles.
        ConfigFiles.prepare();
    }

    /** With Dragon Block Noea installed: whether our versions of the shared form groups win. */
    public static boolean preferOwnForms() {
        return read(NOEA_FORMS, false);
    }

    /** Super is no longer supported next to us (DMZSparking refuses to load with it), so ours always win. */
    public static boolean preferOwnSuperForms() {
        return true;
    }

    /** Whether DragonMineZ Super is loaded - never in a run that got this far, see DMZSparking. */
    public static boolean superPresent() {
        net.minecraftforge.fml.ModList mods = net.minecraftforge.fml.ModList.get();
        return mods != null && mods.isLoaded("dmzsuper");
    }

    /** Our Beerus planet is always active; compatibility.dmzsuper.beerusPlanet is ignored. */
    public static boolean ownBeerusPlanet() {
        return true;
    }

    /** Warns once in the log about switches that are set but no longer read. */
    private static boolean deprecatedWarned = false;

    /**
     * Logs at most once per run, however often it is called.
     */
    public static void warnDeprecatedSwitches() {
        if (deprecatedWarned) return;
        // The flag is set before the check, so even a run that finds nothing to warn about never
        // checks again.
        deprecatedWarned = true;
        // Only a switch set to true triggers the warning. The file defaults are false, so an
        // untouched file stays silent.
        if (read(SUPER_FORMS, false) || read(SUPER_BEERUS_PLANET, false)) {
            DMZSparking.LOGGER.warn("[Config] compatibility.dmzsuper.forms / compatibility.dmzsuper.beerusPlanet in {} are deprecated since 1.5.0 and ignored: "
                    + "DragonMineZ Super next to DMZ Sparking is no longer supported, our forms and our Beerus planet are always active. "
                    + "Remove the [compatibility.dmzsuper] section.", FILE);
        }
    }

    /**
     * Overloaded by value type. The caller passes the value to use before load, which in most
     * calls equals the file default.
     */
    private static boolean read(ForgeConfigSpec.BooleanValue value, boolean fallback) {
        try { return value.get(); } catch (IllegalStateException e) { return fallback; }
    }
    private static double read(ForgeConfigSpec.DoubleValue value, double fallback) {
        try { return value.get(); } catch (IllegalStateException e) { return fallback; }
    }
    private static int read(ForgeConfigSpec.IntValue value, int fallback) {
        try { return value.get(); } catch (IllegalStateException e) { return fallback; }
    }

    /**
     * Holds only static settings and is never instantiated.
     */
    private SparkingServerConfig() {}
}
