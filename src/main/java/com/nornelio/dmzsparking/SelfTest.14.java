package com.nornelio.dmzsparking;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.config.TrainingConfig;
import com.nornelio.dmzsparking.sparring.SparringRoster;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SelfTest {

    private static void verifyAlliesTravel() {
        List<String> errors = new ArrayList<>();

        // The directory lists who teaches, who spars and who trains to transform - and nobody
        // the menu could not talk to.
        java.util.Map<String, List<String>> offerings = new java.util.HashMap<>();
        offerings.put("default", java.util.List.of("jump"));
        offerings.put("ghost", java.util.List.of("fly"));
        offerings.put("roshi", java.util.List.of("jump"));
        offerings.put("tournament_announcer", java.util.List.of());
        // Worked case: ghost has an offering but is not among the talkable ids,
        // tournament_announcer offers nothing, goku is talkable but neither teaches, spars nor
        // trains, and default is no master, so only babidi, popo and roshi remain, sorted.
        java.util.List<String> masters = com.nornelio.dmzsparking.menu.AlliesTravelRules.masterIds(
                offerings, java.util.List.of("babidi"), java.util.List.of("popo"),
                java.util.List.of("babidi", "goku", "popo", "roshi"));
        if (!masters.equals(java.util.List.of("babidi", "popo", "roshi")))
            errors.add("the masters directory lists " + masters + ", not babidi, popo, roshi");

        // Every master DragonMineZ knows - who teaches, spars or trains - plus Beerus, Buu, Tien
        // and Whis has a home on the masters page.
        Set<String> canon = new TreeSet<>(new SkillsConfig().getSkillOfferings().keySet());
        // default is an offerings key, not a teacher; masterIds drops it as well.
        canon.remove("default");
        canon.addAll(SparringRoster.masters());
        TrainingConfig training = new TrainingConfig();
        // Master names are lowercased with Locale.ROOT so the ids match whatever the default
        // locale is.
        for (String game : new String[] { "rhythm", "control", "memory", "precision", "gravity" })
            canon.add(training.getSettings(game).getMasterName().toLowerCase(java.util.Locale.ROOT));
        canon.addAll(java.util.List.of("beerus", "buu", "tien", "whis"));
        for (String teacher : canon)
            if (com.nornelio.dmzsparking.menu.AlliesTravelRules.home(teacher) == null)
                errors.add(teacher + " has no home on the masters page");

        // The dialogue options are DragonMineZ' own rootOptions.
        com.nornelio.dmzsparking.menu.AlliesTravelRules.Talk master =
                com.nornelio.dmzsparking.menu.AlliesTravelRules.talk("roshi", Set.of("popo"),
                        Set.of("roshi", "popo"), false, false);
        com.nornelio.dmzsparking.menu.AlliesTravelRules.Talk player =
                com.nornelio.dmzsparking.menu.AlliesTravelRules.talk("goku", Set.of("popo"),
                        Set.of("roshi", "popo"), true, false);
        com.nornelio.dmzsparking.menu.AlliesTravelRules.Talk quest =
                com.nornelio.dmzsparking.menu.AlliesTravelRules.talk("popo", Set.of("popo"),
                        Set.of("roshi", "popo"), false, false);
        com.nornelio.dmzsparking.menu.AlliesTravelRules.Talk antagonist =
                com.nornelio.dmzsparking.menu.AlliesTravelRules.talk("cell", Set.of("popo"),
                        Set.of("roshi", "popo"), Set.of("cell"), false, false);
        // Expected: a master gets skills, training and services; a player gets skills, training
        // and sparring but no services; a quest-only NPC gets services alone; an antagonist gets
        // skills, training and the tournament.
        if (!master.skills() || !master.train() || !master.services()
                || !player.skills() || !player.train() || player.services() || !player.spar()
                || quest.skills() || quest.train() || !quest.services()
                || !antagonist.skills() || !antagonist.train() || !antagonist.tournament())
            errors.add("the dialogue options do not follow DragonMineZ' NpcDialogueContent.rootOptions");

        if (com.nornelio.dmzsparking.menu.AlliesTravelRules.home("buu")
                != com.nornelio.dmzsparking.menu.AlliesTravelRules.Home.BUU_HOUSE)
            errors.add("Majin Buu's home is not Buu's House");

        // Restoring masters' ownership: DragonMineZ' own Buu offer comes back exactly once, and
        // only onto a list made of our skills alone.
        java.util.List<String> ourBuu = com.nornelio.dmzsparking.technique.SkillsInstaller.oursFor("buu");
        java.util.List<String> canonBuu = java.util.List.of("assault_rain", "gum_punch",
                "mystic_ball", "sleep_recovery", "candy_beam", "gum_bind");
        // Canon comes back only when the current list is exactly ours and the last flag is false;
        // an empty list, a list mixed with other skills or an empty canon list gives nothing back.
        if (ourBuu.isEmpty()
                || !com.nornelio.dmzsparking.technique.SkillsInstaller.toRestore(ourBuu, ourBuu, canonBuu, false)
                        .equals(canonBuu)
                || !com.nornelio.dmzsparking.technique.SkillsInstaller.toRestore(ourBuu, ourBuu, canonBuu, true)
                        .isEmpty()
                || !com.nornelio.dmzsparking.technique.SkillsInstaller.toRestore(java.util.List.of(), ourBuu, canonBuu, false)
                        .isEmpty()
                || !com.nornelio.dmzsparking.technique.SkillsInstaller.toRestore(List.of("kamehameha_majin", "jump"), ourBuu, canonBuu, false)
                        .isEmpty()
                || !com.nornelio.dmzsparking.technique.SkillsInstaller.toRestore(List.of("gum_punch", "kamehameha_majin"), ourBuu, canonBuu, false)
                        .isEmpty()
                || !com.nornelio.dmzsparking.technique.SkillsInstaller.toRestore(ourBuu, ourBuu, java.util.List.of(), false)
                        .isEmpty())
            errors.add("DragonMineZ' own Buu offer is not restored exactly once onto a list of ours alone");
        java.util.List<String> ourTien = com.nornelio.dmzsparking.technique.SkillsInstaller.oursFor("tien");
        java.util.List<String> canonTien = java.util.List.of("kicontrol", "taiyoken", "dodonpa", "kikoho", "neo_kikoho");
        // Only part of the canon Tien list is expected back, so toRestore may return less than
        // canon.
        if (ourTien.isEmpty()
                || !com.nornelio.dmzsparking.technique.SkillsInstaller.toRestore(ourTien, ourTien, canonTien, false)
                        .equals(List.of("kicontrol", "kikoho", "neo_kikoho")))
            errors.add("DragonMineZ' own Tien offer is not restored onto a Tien list of ours alone");

        // The masters' alignment gates follow DragonMineZ' own rule.
        if (!com.nornelio.dmzsparking.menu.AlliesTravelRules.gateKnown())
            errors.add("DragonMineZ' master alignment rule could not be read - every gate reads open");
        else {
            // Reached only when the rule was read; otherwise every gate reads open and these
            // checks would fail for that reason alone.
            com.nornelio.dmzsparking.menu.AlliesTravelRules.Gate gokuGate =
                    com.nornelio.dmzsparking.menu.AlliesTravelRules.gate("goku");
            com.nornelio.dmzsparking.menu.AlliesTravelRules.Gate cellGate =
                    com.nornelio.dmzsparking.menu.AlliesTravelRules.gate("cell");
            // goku admits an alignment of 100 but not 0, cell the reverse, and piccolo has no
            // gate.
            if (gokuGate.open() || !gokuGate.admits(100) || gokuGate.admits(0)
                    || cellGate.open() || !cellGate.admits(0) || cellGate.admits(100)
                    || !com.nornelio.dmzsparking.menu.AlliesTravelRules.gate("piccolo").open())
                errors.add("the alignment gates read wrong: goku " + gokuGate
                        + ", cell " + cellGate);
        }

        // Instant Transmission opens at 5 and crosses worlds at 10, as the routes page says.
        try {
            Field menuLevel = com.dragonminez.common.network.C2S.RequestITTargetsC2S.class
                    .getDeclaredField("MENU_SKILL_LEVEL");
            Field dimensionLevel = com.dragonminez.common.network.C2S.RequestITTargetsC2S.class
                    .getDeclaredField("CROSS_DIMENSION_SKILL_LEVEL");
            // getDeclaredField also finds non-public fields; setAccessible lets them be read, and
            // getInt(null) reads them as statics.
            menuLevel.setAccessible(true);
            dimensionLevel.setAccessible(true);
            if (menuLevel.getInt(null) != 5 || dimensionLevel.getInt(null) != 10)
                errors.add("Instant Transmission opens at " + menuLevel.getInt(null)
                        + " and crosses worlds at " + dimensionLevel.getInt(null)
                        + " in DragonMineZ - the routes page says otherwise");
        } catch (ReflectiveOperationException e) {
            // Reported instead of thrown, so the remaining checks still run.
            errors.add("DragonMineZ' Instant Transmission levels could not be read: " + e);
        }

        // Every route appears with the first thing that opens it, and only then.
        java.util.function.BiConsumer<com.nornelio.dmzsparking.menu.AlliesTravelRules.RouteFacts,
                com.nornelio.dmzsparking.menu.AlliesTravelRules.Route> shows = (facts, expected) -> {
            List<com.nornelio.dmzsparking.menu.AlliesTravelRules.Route> listed =
                    com.nornelio.dmzsparking.menu.AlliesTravelRules.known(facts);
            if (!listed.equals(List.of(expected)))
                errors.add(facts + " shows " + listed + ", not " + expected);
        };
        // With no source at all and an Instant Transmission level of 0, no route may show.
        if (!com.nornelio.dmzsparking.menu.AlliesTravelRules.known(new com.nornelio.dmzsparking.menu.AlliesTravelRules.RouteFacts(
                false, false, false, false, false, false, false, 0)).isEmpty())
            errors.add("a route shows before the player knows any");
        shows.accept(new com.nornelio.dmzsparking.menu.AlliesTravelRules.RouteFacts(
                        true, false, false, false, false, false, false, 0),
                com.nornelio.dmzsparking.menu.AlliesTravelRules.Route.SPACE_POD);
        shows.accept(new com.nornelio.dmzsparking.menu.AlliesTravelRules.RouteFacts(
                        false, true, false, false, false, false, false, 0),
                com.nornelio.dmzsparking.menu.AlliesTravelRules.Route.SPACE_POD);
        shows.accept(new com.nornelio.dmzsparking.menu.AlliesTravelRules.RouteFacts(
                        false, false, true, false, false, false, false, 0),
                com.nornelio.dmzsparking.menu.AlliesTravelRules.Route.SPACE_POD);
        shows.accept(new com.nornelio.dmzsparking.menu.AlliesTravelRules.RouteFacts(
                        false, false, false, true, false, false, false, 0),
                com.nornelio.dmzsparking.menu.AlliesTravelRules.Route.FERRY);
        shows.accept(new com.nornelio.dmzsparking.menu.AlliesTravelRules.RouteFacts(
                        false, false, false, false, true, false, false, 0),
                com.nornelio.dmzsparking.menu.AlliesTravelRules.Route.FERRY);
        shows.accept(new com.nornelio.dmzsparking.menu.AlliesTravelRules.RouteFacts(
                        false, false, false, false, false, true, false, 0),
                com.nornelio.dmzsparking.menu.AlliesTravelRules.Route.FERRY);
        shows.accept(new com.nornelio.dmzsparking.menu.AlliesTravelRules.RouteFacts(
                        false, false, false, false, false, false, true, 0),
                com.nornelio.dmzsparking.menu.AlliesTravelRules.Route.TIME_MACHINE);
        // The last field is the Instant Transmission level; level 1 alone must list it.
        shows.accept(new com.nornelio.dmzsparking.menu.AlliesTravelRules.RouteFacts(
                        false, false, false, false, false, false, false, 1),
                com.nornelio.dmzsparking.menu.AlliesTravelRules.Route.INSTANT_TRANSMISSION);

        // The page's winds are the ones the story's compass names.
        String[] stories = { "north", "north-east", "east", "south-east",
                "south", "south-west", "west", "north-west" };
        // Offsets of 50 blocks from a player at the block centre; negative z is north in
        // Minecraft.
        int[][] cardinals = { { 0, -50 }, { 50, -50 }, { 50, 0 }, { 50, 50 },
                { 0, 50 }, { -50, 50 }, { -50, 0 }, { -50, -50 } };
        for (int[] at : cardinals) {
            String story = com.nornelio.dmzsparking.story.StoryController
                    .compass(new Vec3(0.5, 64.0, 0.5), new BlockPos(at[0], 64, at[1]));
            // wind must return 0..7 in the order of stories, or the index points at the wrong
            // name.
            String ours = stories[com.nornelio.dmzsparking.menu.AlliesTravelRules.wind(at[0], at[1])];
            if (!story.equals(ours))
                errors.add("the wind for " + at[0] + ", " + at[1] + " is " + ours
                        + " on the page but " + story + " in the story");
        }

        // Every travel key has a name, and no two keys share one.
        java.util.Set<String> destinations = new java.util.HashSet<>();
        for (String key : new String[] { "maschine", "erde", "zukunft", "palast", "jenseits",
                "turnier", "nullreich", "expo", "zerstoererplanet" }) {
            String name = com.nornelio.dmzsparking.menu.AlliesTravelRules.targetName(key);
            // Set.add returns false on a repeat, which catches two keys sharing one name.
            if (name == null || !destinations.add(name))
                errors.add("the travel key " + key + " has no name of its own");
        }

        // A pod destination is named, locked or hidden as its facts say.
        if (com.nornelio.dmzsparking.menu.AlliesTravelRules.podShow(true, false, false)
                        != com.nornelio.dmzsparking.menu.AlliesTravelRules.PodShow.NAMED
                || com.nornelio.dmzsparking.menu.AlliesTravelRules.podShow(false, true, false)
                        != com.nornelio.dmzsparking.menu.AlliesTravelRules.PodShow.LOCKED
                || com.nornelio.dmzsparking.menu.AlliesTravelRules.podShow(false, false, false)
                        != com.nornelio.dmzsparking.menu.AlliesTravelRules.PodShow.HIDDEN
                || com.nornelio.dmzsparking.menu.AlliesTravelRules.podShow(false, true, true)
                        != com.nornelio.dmzsparking.menu.AlliesTravelRules.PodShow.HIDDEN)
            errors.add("a pod destination shows wrong ("
                    + com.nornelio.dmzsparking.menu.AlliesTravelRules.PodShow.class.getSimpleName() + ")");

        // The form page wears and takes off exactly what the server changes.
        com.nornelio.dmzsparking.majin.AbsorptionState worn =
                com.nornelio.dmzsparking.majin.AbsorptionState.read(new CompoundTag());
        // Three entries to match the count of 3 passed to wear and takeOff; each stats array is
        // sized to STATS so write and read accept it.
        for (int i = 0; i < 3; i++)
            worn.add(new com.nornelio.dmzsparking.majin.AbsorptionState.Entry(
                    "human", "form " + i, "", 0, 0, 0, new int[com.nornelio.dmzsparking.majin.AbsorptionState.STATS.length]));
        // before runs from -1 (nothing worn) to 2; wear runs from -2 to 3, one step past each end
        // of the three entries, so out-of-range asks are covered on both sides.
        for (int before = -1; before < 3; before++) {
            for (int wear = -2; wear <= 3; wear++) {
                int ask = com.nornelio.dmzsparking.menu.AlliesTravelRules.wear(wear, before, 3);
                // A change needs an index inside 0..2 that differs from the one already worn;
                // asking for the worn one again changes nothing.
                boolean changes = wear >= 0 && wear < 3 && wear != before;
                // Parsed as (ask == Integer.MIN_VALUE) == changes, so this flags both faults at
                // once: MIN_VALUE means "send nothing", so a real change must send a value and a
                // non-change must send MIN_VALUE.
                if (ask == Integer.MIN_VALUE == changes)
                    errors.add("wearing " + wear + " over " + before + " sends " + ask);
                else if (changes) {
                    // A fresh copy is read back from the written state for each case, so setActive
                    // here never leaks into later cases through worn.
                    com.nornelio.dmzsparking.majin.AbsorptionState put = com.nornelio.dmzsparking.majin.AbsorptionState.read(worn.write());
                    put.setActive(ask);
                    if (put.activeIndex() != wear)
                        errors.add("wearing " + wear + " leaves " + put.activeIndex() + " worn");
                }
            }
            int ask = com.nornelio.dmzsparking.menu.AlliesTravelRules.takeOff(before, 3);
            // Same pairing for taking off: with something worn (before >= 0) a value must be sent,
            // and with nothing worn (-1) only MIN_VALUE.
            if (ask == Integer.MIN_VALUE == (before >= 0))
                errors.add("taking off with " + before + " worn sends " + ask);
            else if (before >= 0) {
                com.nornelio.dmzsparking.majin.AbsorptionState put = com.nornelio.dmzsparking.majin.AbsorptionState.read(worn.write());
                put.setActive(ask);
                if (put.activeIndex() != -1)
                    errors.add("taking off leaves " + put.activeIndex() + " worn");
            }
        }

        // The page sends the question and waits three seconds for the answer.
        if (com.nornelio.dmzsparking.menu.AlliesTravelRules.unanswered(0L, 999999L)
                || com.nornelio.dmzsparking.menu.AlliesTravelRules.unanswered(1000L, 3999L)
                || !com.nornelio.dmzsparking.menu.AlliesTravelRules.unanswered(1000L, 4000L))
            errors.add("the wait for the server's answer is not three seconds");

        for (String error : errors)
            SelfTestReport.error("[SelfTest] allies and travel pages: {}", error);
        // The summary is logged only when no check failed; otherwise each failure is logged on its
        // own.
        if (errors.isEmpty())
            SelfTestReport.info("[SelfTest] allies and travel pages: the directory lists who teaches, spars or trains and nobody else, every master has a home, DragonMineZ' dialogue, alignment and Instant Transmission rules read right, each route appears with its first source, the winds are the story compass's, every travel key has a name, and wearing sends only what the server changes.");
    }

    private static void verifySideQuestTabs() {
        List<String> errors = new ArrayList<>();
        com.nornelio.dmzsparking.menu.SideQuestRules.Tab rewards = com.nornelio.dmzsparking.menu.SideQuestRules.Tab.REWARDS;
        com.nornelio.dmzsparking.menu.SideQuestRules.Tab active = com.nornelio.dmzsparking.menu.SideQuestRules.Tab.ACTIVE;
        com.nornelio.dmzsparking.menu.SideQuestRules.Tab available = com.nornelio.dmzsparking.menu.SideQuestRules.Tab.AVAILABLE;
        com.nornelio.dmzsparking.menu.SideQuestRules.Tab done = com.nornelio.dmzsparking.menu.SideQuestRules.Tab.DONE;
        java.util.Map<com.nornelio.dmzsparking.menu.SideQuestRules.State,
                com.nornelio.dmzsparking.menu.SideQuestRules.Tab> tabs =
                        new java.util.EnumMap<>(com.nornelio.dmzsparking.menu.SideQuestRules.State.class);
        tabs.put(com.nornelio.dmzsparking.menu.SideQuestRules.State.CLAIMABLE, rewards);
        tabs.put(com.nornelio.dmzsparking.menu.SideQuestRules.State.ACTIVE, active);
        tabs.put(com.nornelio.dmzsparking.menu.SideQuestRules.State.AVAILABLE, available);
        // FAILED shares the AVAILABLE tab.
        tabs.put(com.nornelio.dmzsparking.menu.SideQuestRules.State.FAILED, available);
        tabs.put(com.nornelio.dmzsparking.menu.SideQuestRules.State.DONE, done);
        for (com.nornelio.dmzsparking.menu.SideQuestRules.State state :
                com.nornelio.dmzsparking.menu.SideQuestRules.State.values()) {
            com.nornelio.dmzsparking.menu.SideQuestRules.Tab tab = com.nornelio.dmzsparking.menu.SideQuestRules.tabOf(state);
            // A state is listed exactly when it has a tab.
            if (com.nornelio.dmzsparking.menu.SideQuestRules.shows(state, false) != (tab != null))
                errors.add(state + " is listed but has no tab, or has a tab but is never listed");
            // States missing from the map expect null, meaning no tab.
            if (tab != tabs.get(state))
                errors.add(state + " lands in " + tab + " instead of " + tabs.get(state));
        }
        // The ordinals set the head's left-to-right order.
        if (rewards.ordinal() >= active.ordinal()
                || active.ordinal() >= available.ordinal()
                || available.ordinal() >= done.ordinal())
            errors.add("the head's order is not REWARDS, ACTIVE, AVAILABLE, DONE");

        // It opens on the first tab that holds something, and on REWARDS when none does.
        record OpenCase(int[] counts, com.nornelio.dmzsparking.menu.SideQuestRules.Tab expected) { }
        // Counts are in tab order REWARDS, ACTIVE, AVAILABLE, DONE; the first non-zero wins, and
        // all zeros fall back to REWARDS.
        OpenCase[] opens = new OpenCase[] {
            new OpenCase(new int[] { 2, 3, 14, 20 }, rewards),
            new OpenCase(new int[] { 0, 3, 14, 20 }, active),
            new OpenCase(new int[] { 0, 0, 4, 0 }, available),
            new OpenCase(new int[] { 0, 0, 0, 5 }, done),
            new OpenCase(new int[] { 0, 0, 0, 0 }, rewards)
        };
        for (OpenCase open : opens) {
            var chosen = com.nornelio.dmzsparking.menu.SideQuestRules.defaultTab(open.counts());
            if (chosen != open.expected())
                errors.add("opens on " + chosen + " instead of " + open.expected() + " for "
                        + java.util.Arrays.toString(open.counts()));
        }

        // DONE folds away unless the player is searching.
        if (!com.nornelio.dmzsparking.menu.SideQuestRules.startsCollapsed(done, false)
                || com.nornelio.dmzsparking.menu.SideQuestRules.startsCollapsed(done, true)
                || com.nornelio.dmzsparking.menu.SideQuestRules.startsCollapsed(active, false)
                || com.nornelio.dmzsparking.menu.SideQuestRules.startsCollapsed(rewards, false)
                || com.nornelio.dmzsparking.menu.SideQuestRules.startsCollapsed(available, false))
            errors.add("folding: only DONE starts folded, and not while the player searches");

        // The search reads the title and the giver, ignores case, and a blank box filters nothing.
        if (!com.nornelio.dmzsparking.menu.SideQuestRules.matches("GOH", "Bandits in the Hills", "Gohan")
                || !com.nornelio.dmzsparking.menu.SideQuestRules.matches("band", "Bandits in the Hills", "")
                || com.nornelio.dmzsparking.menu.SideQuestRules.matches("scarf", "Bandits in the Hills", "Gohan")
                || !com.nornelio.dmzsparking.menu.SideQuestRules.matches("  ", "anything", null))
            errors.add("search: title and giver, case ignored, a blank box filters nothing");

        // The four tabs fit across the page at full size, or with words shrunk no further than
        // 0.6 and a padding of 4, or not at all.
        float[] words = { 42.0f, 34.0f, 52.0f, 24.0f };
        float[] glyphs = { 6.0f, 6.0f, 12.0f, 6.0f };
        record TabCase(float width, boolean fits, boolean full) { }
        for (TabCase at : new TabCase[] {
            new TabCase(290.0f, true, true),
            new TabCase(260.0f, true, true),
            new TabCase(210.0f, true, false),
            new TabCase(150.0f, false, false)
        }) {
            var fit = com.nornelio.dmzsparking.menu.SideQuestRules.tabFit(words, glyphs, 5.0f, at.width());
            // Starts with the three gaps between four tabs: 3 x 5.0 = 15, the 5.0 passed to
            // tabFit.
            float used = 15.0f;
            for (float padded : fit.widths())
                used += padded;
            // A scale of 1 means the words are at full size; below it, the scale must stay within
            // 0.6..1 and the padding must be 4.
            boolean inOneRow = fit.textScale() >= 1.0f;
            if (fit.fits() != at.fits() || inOneRow != at.full()
                    || (fit.fits() && used > at.width() + 0.01f) || fit.textScale() > 1.0f
                    || fit.textScale() < 0.6f
                    || (!inOneRow && fit.side() != 4.0f))
                errors.add("tabs in " + at.width() + " units: " + used + " wide, words at "
                        + fit.textScale() + ", padding " + fit.side() + ", fit " + fit.fits()
                        + " - expected fit " + at.fits() + ", full size " + at.full());
        }

        for (String error : errors)
            SelfTestReport.error("[SelfTest] side quest tabs: {}", error);
        if (errors.isEmpty())
            SelfTestReport.info("[SelfTest] side quest tabs: every listed quest in exactly one tab, REWARDS before ACTIVE before AVAILABLE before DONE, LOCKED in none, the page opens on the first tab that holds anything ({} cases), DONE folds unless searching, the search reads title and giver, and the tabs fit whole at 290 and 260 units, smaller at 210.",
                    opens.length);
    }

    private static void verifyTrackerMark() {
        List<String> errors = new ArrayList<>();

        // The edge hint stands on an ellipse, on the target's side, and never over the hotbar.
        record Edge(String name, float dx, float dy, float x, float y) { }
        // Worked points: right is 427 + 403 = 830, up is 228.5 - 204.5 = 24, down is 228.5 + 166.5
        // = 395.
        Edge[] edges = new Edge[] {
            new Edge("right", 1, 0, 830.0f, 228.5f),
            new Edge("left", -1, 0, 24.0f, 228.5f),
            new Edge("up", 0, -1, 427.0f, 24.0f),
            new Edge("down", 0, 1, 427.0f, 395.0f),
            new Edge("no direction reads as behind", 0, 0, 427.0f, 395.0f)
        };
        for (Edge edge : edges) {
            var at = com.nornelio.dmzsparking.story.TrackerMark.edgePoint(edge.dx(), edge.dy(),
                    854.0f, 457.0f, 24.0f, 62.0f);
            if (Math.abs(at.x() - edge.x()) > 0.01f || Math.abs(at.y() - edge.y()) > 0.01f)
                errors.add("the edge hint " + edge.name() + " stands at " + at
                        + ", not at " + edge.x() + ", " + edge.y());
        }
        for (float[] direction : new float[][] {
            { 1, 1 }, { -3, 1 }, { 2, -5 }, { -1, -1 }, { 1000, 1 }
        }) {
            var at = com.nornelio.dmzsparking.story.TrackerMark.edgePoint(direction[0], direction[1],
                    854.0f, 457.0f, 24.0f, 62.0f);
            // 427 and 228.5 are the centre of the 854 by 457 screen.
            float px = at.x() - 427.0f;
            float py = at.y() - 228.5f;
            // The ellipse is 403 wide on each side, shorter below the centre than above it.
            float ry = py > 0.0f ? 166.5f : 204.5f;
            // 162409 is 403 squared, the half-width: 427 - 24 = 403. Below the centre the
            // half-height is 228.5 - 62 = 166.5, above it 228.5 - 24 = 204.5, so a point on the
            // ellipse gives 1.
            double onEdge = px * px / 162409.0 + py * py / ((double) ry * ry);
            // The hint has to sit in the same quadrant as the direction, even for a nearly flat
            // one like 1000, 1.
            boolean sameSide = Math.signum(px) == Math.signum(direction[0])
                    && Math.signum(py) == Math.signum(direction[1]);
            // 395 is 457 - 62, the lowest the hint may stand; 0.01 allows for float rounding.
            if (Math.abs(onEdge - 1.0) > 0.001 || !sameSide || at.y() > 395.01f)
                errors.add("the edge hint towards " + direction[0] + ", " + direction[1]
                        + " stands at " + at + " - off the ellipse, the wrong side or over the hotbar");
        }

        // TrackerMark's own probe returns what it found wrong, or nothing.
        String probe = com.nornelio.dmzsparking.story.TrackerMark.probe();
        if (!probe.isEmpty())
            errors.add(probe);

        for (String error : errors)
            SelfTestReport.error("[SelfTest] tracker mark: {}", error);
        if (errors.isEmpty())
            SelfTestReport.info("[SelfTest] tracker mark: the edge hint runs on its ellipse on the target's side, clear of the hotbar ({} directions); in the picture a chevron over the spot turns into the edge arrow on the ellipse without a jump (turning, looking up and down, behind, zoom 70 to 7 degrees, GUI 2/3/4) and gives way once the figure is seen.",
                    edges.length + 5);
    }

    private static void verifyMenuSymbols() {
        List<String> errors = new ArrayList<>();
        // A 20x20 symbol: a rim, a face and an 8x8 motif, green inside a black outline.
        int rim = 0xFF909AC3, face = 0xFFE8ECFF, motif = 0xFF00C249, outline = 0xFF000000;
        int side = 20;
        int[] icon = new int[side * side];
        for (int y = 0; y < side; y++)
            for (int x = 0; x < side; x++) {
                boolean border = x == 0 || y == 0 || x == side - 1 || y == side - 1;
                icon[y * side + x] = border ? rim : face;
            }
        // 0 is transparent; faceColours must not count it, or the expected set below would grow.
        icon[0] = 0; // one transparent corner
        for (int y = 6; y < 14; y++)
            for (int x = 6; x < 14; x++)
                icon[y * side + x] = (x == 6 || x == 13 || y == 6 || y == 13) ? outline : motif;
        // A face texel inside the motif must be removed as well, so keying cannot stop at the
        // outline; it also leaves 64 - 1 motif texels.
        icon[10 * side + 10] = face; // a face texel at the motif's hub

        java.util.Set<Integer> withFace = com.nornelio.dmzsparking.menu.SymbolKey.faceColours(icon);
        if (!withFace.equals(java.util.Set.of(rim, face)))
            errors.add("the face colours are " + withFace + ", not the rim and the face");

        int[] keyed = com.nornelio.dmzsparking.menu.SymbolKey.keyed(icon);
        int kept = 0;
        for (int y = 0; y < 16; y++)
            for (int x = 0; x < 16; x++) {
                // keyed is the 16x16 middle of the 20x20 icon, inset by 2 on each side, so the rim
                // and the transparent corner fall outside it.
                int before = icon[(y + 2) * side + x + 2];
                int after = keyed[y * 16 + x];
                boolean fill = before == rim || before == face;
                // Face and rim texels must turn transparent; every other texel must come through
                // unchanged.
                if (fill ? after != 0 : after != before)
                    errors.add("texel " + x + ", " + y + " went from " + Integer.toHexString(before)
                            + " to " + Integer.toHexString(after));
                kept += after != 0 ? 1 : 0;
            }
        // 8 x 8 = 64 motif texels (28 outline, 36 green) less the hub gives 63.
        if (kept != 8 * 8 - 1)
            errors.add(kept + " motif texels kept, not the 63 of the synthetic motif (64 less its hub)");

        for (String error : errors)
            SelfTestReport.error("[SelfTest] menu symbols: {}", error);
        if (errors.isEmpty())
            SelfTestReport.info("[SelfTest] menu symbols: DragonMineZ' group and gear lose exactly their face colours, every motif texel stays.");
    }
}
