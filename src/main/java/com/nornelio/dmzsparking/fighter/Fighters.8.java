package com.nornelio.dmzsparking.fighter;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.companion.CompanionRecord;
import com.nornelio.dmzsparking.companion.Companions;
import com.nornelio.dmzsparking.companion.StoryHelp;
import com.nornelio.dmzsparking.living.CompanionPeople;
import com.nornelio.dmzsparking.living.FighterPeople;
import com.nornelio.dmzsparking.story.SagaEras;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Fighters {

    /** The fighter data file of each planet, by dimension. */
    static final Map<String, String> PLANETS = Map.of(
            "minecraft:overworld",       "/data/dmzsparking/fighter/erde.json",
            "dmzsparking:vegeta",    "/data/dmzsparking/fighter/vegeta.json",
            "dragonminez:namek",     "/data/dmzsparking/fighter/namek.json");

    /** The bodies set in the world, by fighter key. */
    private static final Map<String, FighterBody> ACTIVE = new ConcurrentHashMap<>();
    /**
     * This is cleared as a whole whenever forms are reset.
     */
    private static final Map<String, String> SHOWN_FORM = new ConcurrentHashMap<>();

    /**
     * Checks the fighters' data files and language lines; returns what is wrong. */
    static List<String> checkData() {
        // An empty list means the data passed. healthAfter must keep 0.30 at 100, give 1.0 at
        // 24,001, cap 1.7 at 1.0 and give 1.0 for a negative time.
        List<String> wrong = new ArrayList<>();
        // a fighter's hurt share lasts one day, no longer
        if (healthAfter(0.30F, 100L) != 0.30F
                || healthAfter(0.30F, 24_001L) != 1.0F
                || healthAfter(1.7F, 0L) != 1.0F
                || healthAfter(0.30F, -5L) != 1.0F)
            wrong.add("a fighter's hurt share is not kept across a role change for a day, or not dropped after it");
        // Names must be unique across all races of all planets, not only within one pool.
        Set<String> all = new HashSet<>();
        for (var planet : PLANETS.entrySet()) {
            JsonObject d = data(planet.getKey());
            // A planet missing any of the three sections is skipped, because the lookups below
            // would find nothing to read.
            if (!d.has("aussehen") || !d.has("namen") || !d.has("rassen")) {
                wrong.add(planet.getValue() + " lacks its shares, names or look frame"); continue;
            }
            // Vegeta and Namek make only their own race
            String own = Map.of("dmzsparking:vegeta", "saiyan",
                    "dragonminez:namek", "namekian").get(planet.getKey());
            // Only Vegeta and Namek have an own race. For the overworld own is null and any set of
            // races passes. The race set must equal the own race exactly, so a second race also
            // fails.
            if (own != null && !d.getAsJsonObject("rassen").keySet().equals(Set.of(own)))
                wrong.add(planet.getValue() + " makes others than " + own + "s");
            for (String race : d.getAsJsonObject("rassen").keySet()) {
                // This is null when the names section has no entry for the race.
                JsonArray pool = d.getAsJsonObject("namen").getAsJsonArray(race);
                if (pool == null || pool.isEmpty()) {
                    wrong.add("no names for the race " + race + " in " + planet.getValue()); continue;
                }
                for (JsonElement n : pool) {
                    // Each repeat after the first is reported, so a name listed three times yields
                    // two entries.
                    if (!all.add(n.getAsString()))
                        wrong.add("the name " + n.getAsString() + " is in the pools twice");
                }
            }
            // the look checks need to know whether DragonMineZ's fighter armor is registered
            boolean items;
            // Any failure reading the item registry counts as the armor being absent, so the check
            // still runs.
            try { items = ForgeRegistries.ITEMS.containsKey(
                    ResourceLocation.fromNamespaceAndPath("dragonminez", "fighter_armor_chestplate")); }
            catch (Throwable offline) { items = false; }
            wrong.addAll(FighterLooks.check(planet.getKey(), planet.getValue(), d, items));
        }
        // the preview of the looks is only logged when nothing is wrong
        if (wrong.isEmpty())
            DMZSparking.LOGGER.info("[Fighters] looks of Earth's fighters: {}.",
                    FighterLooks.variety(data("minecraft:overworld"), 200));
        // every line a fighter or the menus may show must be in en_us
        try (InputStream in = Fighters.class.getResourceAsStream(
                "/assets/dmzsparking/lang/en_us.json")) {
            // A missing en_us file becomes an empty object, so every line below is then reported
            // missing instead of the read failing.
            JsonObject lang = in == null ? new JsonObject() : JsonParser
                    .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            // Variant 0 has no suffix. A count of 3 asks for key, key.1 and key.2.
            for (var e : VARIANTS.entrySet()) for (int v = 0; v < e.getValue(); v++) {
                String line = "chat.dmzsparking.fighter." + e.getKey()
                        + (v == 0 ? "" : "." + v);
                if (!lang.has(line)) wrong.add("the line variant " + line + " is missing in en_us");
            }
            // Locale.ROOT keeps the lowercasing of enum names independent of the server's locale.
            for (FighterRules.Doing doing : FighterRules.Doing.values())
                if (!lang.has("gui.dmzsparking.fighter.doing."
                        + doing.name().toLowerCase(java.util.Locale.ROOT)))
                    wrong.add("the menu cannot name what a fighter does: " + doing);
            // the lines of masters and their students
            for (String k : List.of(
                    "gui.dmzsparking.living_world.mentor.student_of",
                    "gui.dmzsparking.living_world.mentor.master_of",
                    "gui.dmzsparking.living_world.life.schueler",
                    "gui.dmzsparking.living_world.life.lehrer",
                    "gui.dmzsparking.living_world.life.lehre_gleich",
                    "gui.dmzsparking.living_world.life.lehre_ende",
                    "gui.dmzsparking.living_world.life.lehrer_tot",
                    "gui.dmzsparking.living_world.life.schueler_tot",
                    "chat.dmzsparking.fighter.bubble.teach",
                    "chat.dmzsparking.fighter.bubble.learn",
                    "gui.dmzsparking.menu.companions.mentoring.allow",
                    "gui.dmzsparking.menu.companions.mentoring.deny",
                    "chat.dmzsparking.companion.mentoring.allow",
                    "chat.dmzsparking.companion.mentoring.deny",
                    "chat.dmzsparking.companion.refused.order.no_mentoring"))
                if (!lang.has(k)) wrong.add("a master and student line is missing in en_us: " + k);
            // Mentor dials need only their ".how" line. Dials of the progress, ownLives and combat
            // groups need both the name and the ".how" line.
            for (FighterConfig.Dial d : FighterConfig.DIALS) {
                if (d.path().startsWith("livingWorld.mentors.")
                        && !lang.has("gui.dmzsparking.living_world.dial."
                                + d.path() + ".how"))
                    wrong.add("a Living World 5 dial has no line in en_us: " + d.path());
                // the kern's dials need a name and a line
                boolean kern = d.path().startsWith("livingWorld.progress.")
                        || d.path().startsWith("livingWorld.ownLives.")
                        || d.path().startsWith("livingWorld.combat.");
                if (kern && (!lang.has("gui.dmzsparking.living_world.dial."
                                + d.path())
                        || !lang.has("gui.dmzsparking.living_world.dial."
                                + d.path() + ".how")))
                    wrong.add("a p-kaempfer-kern dial has no name or line in en_us: "
                            + d.path());
            }
            // the newer kinds of life events need words
            for (String k : List.of("lektion_niederlage", "studium", "praxis",
                    "heimweg", "rivale_von", "herausforderung", "zurueckgesetzt"))
                if (!lang.has("gui.dmzsparking.living_world.life." + k))
                    wrong.add("a fighter's new story line has no words in en_us: " + k);
            // full power, senzu and home lines
            for (String k : List.of("chat.dmzsparking.fighter.full_power",
                    "chat.dmzsparking.fighter.full_power.base",
                    "chat.dmzsparking.fighter.full_power.form",
                    "chat.dmzsparking.fighter.senzu.eaten",
                    "chat.dmzsparking.fighter.senzu.kept",
                    "chat.dmzsparking.fighter.senzu.full",
                    "chat.dmzsparking.fighter.senzu.refused",
                    "chat.dmzsparking.fighter.bubble.senzu",
                    "chat.dmzsparking.fighter.bubble.beam_duel",
                    "chat.dmzsparking.fighter.bubble.climb",
                    "gui.dmzsparking.person.action.full_power",
                    "gui.dmzsparking.person.sub.full_power",
                    "gui.dmzsparking.person.how.full_power",
                    "chat.dmzsparking.companion.home_at",
                    "chat.dmzsparking.companion.home_elsewhere"))
                if (!lang.has(k))
                    wrong.add("a p-kaempfer-kern line is missing in en_us: " + k);
            wrong.addAll(FighterLife.check(lang));
            // story help and the person view: every tab, label and value line
            List<String> profile = new ArrayList<>(List.of(
                    "gui.dmzsparking.menu.companions.storyhelp",
                    "gui.dmzsparking.menu.companions.storyhelp.how",
                    "gui.dmzsparking.menu.companions.storyhelp.on",
                    "gui.dmzsparking.menu.companions.storyhelp.off",
                    "chat.dmzsparking.companion.story_help.on",
                    "chat.dmzsparking.companion.story_help.off",
                    "gui.dmzsparking.living_world.dial.livingWorld.profile.journalDays",
                    "gui.dmzsparking.living_world.dial.livingWorld"
                            + ".profile.journalDays.how"));
            for (String k : List.of("tab.overview", "tab.power", "tab.forms",
                    "tab.style", "tab.bonds", "tab.life", "tab.orders",
                    "goal.form", "talent.share", "trained.minutes",
                    "lesson.value", "rank.next", "forms.none_race", "forms.off",
                    "forms.story", "forms.owner",
                    "forms.world", "forms.top", "forms.mastery",
                    "techniques.none", "kicker.events", "kicker.fighters",
                    "kicker.journal", "kicker.story", "record.value"))
                profile.add("gui.dmzsparking.person." + k);
            for (String k : List.of("now", "where", "today", "goal", "nature",
                    "mood", "power", "talent", "trained", "focus",
                    "lesson", "rank", "potential", "forms", "style",
                    "archetype", "techniques", "from_players", "kit",
                    "standing", "memories", "home", "bed", "plan", "record"))
                profile.add("gui.dmzsparking.person.label." + k);
            for (Enum<?> e : List.of(com.nornelio.dmzsparking.story.Era.values(),
                    FighterRules.Event.values(), KernRules.Talent.values(),
                    KernRules.Archetype.values(), KernRules.Study.values())
                    .stream().flatMap(java.util.Arrays::stream).toList()) {
                // Anything that is not an Era, Event, Talent or Archetype falls to the study
                // prefix, so a new enum added to the list would be filed as a study.
                String kind = e instanceof com.nornelio.dmzsparking.story.Era ? "era."
                        : e instanceof FighterRules.Event ? "event."
                        : e instanceof KernRules.Talent ? "talent."
                        : e instanceof KernRules.Archetype ? "archetype."
                        : "forms.study.";
                if (e != KernRules.Study.NONE) // the hidden start step has no word
                profile.add("gui.dmzsparking.person." + kind + e.name().toLowerCase(Locale.ROOT));
            }
            for (String k : profile)
                if (!lang.has(k))
                    wrong.add("a line of the person view is missing in en_us: " + k);
            wrong.addAll(KanonCast.check(lang));
            wrong.addAll(Rivals.check(lang));
        } catch (Exception e) {
            // One exception ends the language checks at that point, and the checks still to come
            // inside the try are not reported.
            wrong.add("en_us cannot be read for the fighters' lines: " + e);
        }
        // These checks do not need en_us and run even when it could not be read.
        wrong.addAll(KernRules.check(SagaEras.openers()));
        wrong.addAll(CombatDirector.check());
        // story help for companions
        wrong.addAll(StoryHelp.check());
        // the person view's rules
        wrong.addAll(ProfileRules.check());
        // without the ceiling a strong fighter's body must go beyond the era's
        if (bodyOf(1_000_000_000L, com.nornelio.dmzsparking.story.Era.PROLOGUE, 0L)[0] <= 
                FighterRules.body(1_000_000_000L, com.nornelio.dmzsparking.story.Era.PROLOGUE, 0L)[0]
                && FighterConfig.noCeiling())
            wrong.add("without the ceiling a strong fighter's body is still held to the era's (panel, ki sense and body are not one value)");
        // names already given are skipped; a spent pool numbers its names
        var two = new JsonArray(); two.add("A"); two.add("B");
        // A null pool falls back to the plain name "Fighter".
        if (!"B".equals(nameFrom(two, Set.of("A"), 0))
                || !"A II".equals(nameFrom(two, Set.of("A", "B"), 0))
                || !"Fighter".equals(nameFrom(null, Set.of(), 0)))
            wrong.add("a name already given is given again, or a spent pool does not number its names");
        return wrong;
    }

    /** Which living fighters a reset hits: one, one player's or all; null if the person or player is unknown. */
    static List<String> resetTargets(MinecraftServer server, String scope, String arg) {
        List<String> out = new ArrayList<>();
        // The person scope returns exactly that key, and only if it is a living fighter. Otherwise
        // it returns null.
        if ("person".equals(scope))
            return FighterPeople.isFighter(server, arg) && FighterPeople.alive(server, arg)
                    ? List.of(arg) : null;
        // Any scope other than "person" or "player" leaves owner null and so targets every living
        // fighter.
        UUID owner = null;
        if ("player".equals(scope)) { // online or from the profile cache
            // An online player is tried first. Otherwise the name is looked up in the profile
            // cache, and a server without a cache yields null.
            ServerPlayer online = server.m_6846_().m_11255_(arg);
            owner = online != null ? online.m_20148_() : server.m_129927_() == null
                    ? null : server.m_129927_().m_10996_(arg).map(GameProfile::getId)
                    .orElse(null);
            // An unknown player gives null, which is distinct from the empty list a known player
            // with no living fighters gets.
            if (owner == null) return null;
        }
        for (String key : FighterPeople.keys(server)) {
            if (!FighterPeople.alive(server, key)) continue;
            CompanionRecord rec = owner == null ? null : Companions.recordOf(server, key);
            // When a player is named, fighters with no companion record or with another owner are
            // left out.
            if (owner != null && (rec == null || !owner.equals(rec.owner()))) continue;
            out.add(key);
        }
        return out;
    }

    /**
     * Resets the forms or the power of the given fighters. Forms: ladder skills are cut
     * down to the highest step the story still allows. Power: back to the talent's start
     * for the world's era or the fighter's home. Without apply it only reports what
     * would change.
     */
    static List<String> reset(MinecraftServer server, String what,
                              List<String> keys, boolean apply) {
        List<String> out = new ArrayList<>();
        int changed = 0;
        for (String key : keys) {
            FighterRecord r = record(server, key);
            // Keys without a record are skipped and not counted as changed. They still count in
            // keys.size() in the header.
            if (r == null) continue;
            String line;
            if ("forms".equals(what)) {
                // For each ladder skill, this keeps the highest rung level the fighter has reached
                // that the story still allows. If a skill is at level 3 and the story allows only
                // rungs 1 and 2, next gets 2.
                Map<String, Integer> next = new LinkedHashMap<>();
                for (FormLadder.Rung rung : FormLadder.ladder(r.race)) {
                    Integer level = r.formSkills.get(rung.skill());
                    if (level != null && rung.level() <= level
                            && storyAllows(server, key, r, rung.group(), rung.id()))
                        next.merge(rung.skill(), rung.level(), Math::max);
                }
                Map<String, Integer> kept = new LinkedHashMap<>();
                // a ladder skill keeps at most the highest level the story still allows
                Set<String> ladderSkills = new HashSet<>();
                FormLadder.ladder(r.race).forEach(x -> ladderSkills.add(x.skill()));
                // Skills off the ladder are copied unchanged. A ladder skill with no allowed rung
                // is dropped. Any other ladder skill is capped, so level 3 with 2 allowed becomes
                // 2.
                r.formSkills.forEach((skill, level) -> {
                    int allowed = next.getOrDefault(skill, 0);
                    // a skill with no step on the ladder stays as it is
                    if (!ladderSkills.contains(skill)) kept.put(skill, level);
                    else if (allowed > 0) kept.put(skill, Math.min(level, allowed));
                });
                // Fighters with nothing to cut and no old free forms are skipped entirely. They
                // are neither listed nor counted as changed.
                if (kept.equals(r.formSkills) && !r.oldFormsFree) continue;
                line = name(server, key) + " (" + key + "): forms " + r.formSkills
                        + " -> " + kept;
                if (apply) {
                    // A body set in the world is taken first, and the record is read again
                    // afterwards. The edits below then go onto the record as it stands after the
                    // body is gone.
                    FighterBody body = body(key);
                    if (body != null) {
                        takeBody(body);
                        r = record(server, key);
                    }
                    r.formSkills.clear();
                    r.formSkills.putAll(kept);
                    // A Minecraft day is 24,000 ticks, so this is the day number. At tick 50,000
                    // it gives day 2, and FormLadder.held judges held forms by that day.
                    long today = now(server) / 24_000L;
                    Set<String> held = FormLadder.held(r, today);
                    r.formSince.keySet().removeIf(id -> !held.contains(id));
                    // A target that is no longer held is kept only while its rung exists and the
                    // story allows it. Otherwise the target and its gathered points are cleared
                    // together.
                    if (r.formTarget != null && !held.contains(r.formTarget)) {
                        var t = FormLadder.rung(r.race, r.formTarget);
                        if (t == null || !storyAllows(server, key, r, t.group(), t.id())) {
                            r.formTarget = null;
                            r.formPoints = 0;
                        }
                    }
                    r.oldFormsFree = false; // so the old forms do not come back on by themselves
                    // This clears the shown form of every fighter, not only this one.
                    SHOWN_FORM.clear();
                    FighterPeople.happened(server, key, now(server),
                            "zurueckgesetzt", "forms");
                    write(server, key, r);
                }
            } else {
                // A fighter with no talent set gets one derived from its potential, and that
                // talent is stored below.
                KernRules.Talent talent = r.talent != null ? r.talent
                        : KernRules.fromPotential(potential(server, key));
                // The start is anchored to whichever is later: the world era's anchor or the
                // fighter's home anchor.
                long anchor = Math.max(FighterRules.anchor(worldEra(server)),
                        r.homeAnchor);
                long start = PowerScale.effective(
                        KernRules.talentStart(anchor, talent));
                // Power is read before the body is taken, so the report compares against the value
                // the fighter had in the world.
                long before = power(server, key);
                line = name(server, key) + " (" + key + "): power " + before
                        + " -> about " + start + " (" + talent + " talent's start)";
                if (apply) {
                    FighterBody gone = body(key);
                    if (gone != null) { takeBody(gone); r = record(server, key); }
                    // with DMZ stats on, the stats are set to fit the new power
                    int[] stats = FighterConfig.dmzStats()
                            ? DmzStats.migrate(r.race, r.style, start) : null;
                    // The value is -1 when DMZ stats are off. Migrated stats are adopted only if
                    // they show a positive power. Otherwise the old stats stay and the talent's
                    // start is used.
                    long shown = stats == null ? -1 : DmzStats.shown(r.race, stats);
                    r.stats = stats == null || shown <= 0 ? r.stats : stats;
                    long now = shown > 0 ? shown : start;
                    CompoundTag v = CompanionPeople.values(server, key);
                    v.m_128356_("kampfkraft", now); // and training grows from here
                    CompanionPeople.putValues(server, key, v);
                    r.talent = talent;
                    r.startPower = now;
                    FighterPeople.happened(server, key, now(server), "zurueckgesetzt",
                            "power " + before + " -> " + now);
                    write(server, key, r);
                    line += " = " + now;
                }
            }
            changed++;
            // Only the first 12 lines are listed, but every change is counted. The header added at
            // index 0 makes the list at most 13 long.
            if (out.size() < 12) out.add(line);
            if (apply) DMZSparking.LOGGER.info("[Fighters] reset {}: {}", what, line);
        }
        // The header goes first and reports the changed count against all keys given.
        out.add(0, (apply ? "Reset " : "Would reset ") + what + " of "
                + changed + " of " + keys.size() + " fighter(s)"
                + (changed > 12 ? " (first 12 shown)" : "") + ":");
        return out;
    }

    static String census(MinecraftServer server) {
        int alive = 0, dead = 0;
        for (String key : FighterPeople.keys(server))
            if (FighterPeople.alive(server, key)) alive++; else dead++;
        return "fighters: " + alive + " alive (stock " + FighterConfig.get(FighterConfig.STOCK)
                + ", per planet earth/vegeta/namek " + FighterConfig.stock("minecraft:overworld") + "/"
                + FighterConfig.stock("dmzsparking:vegeta") + "/"
                + FighterConfig.stock("dragonminez:namek") + "), "
                + dead + " fallen, " + ACTIVE.size() + " bodies set, world era "
                + worldEra(server) + (FighterConfig.enabled() ? "" : " - switched off");
    }

    record Sized(FighterRules.Odds odds, long at) {}

    /** Marks once per world that the kern migration has run. */
    static final class KernMark extends net.minecraft.world.level.saveddata.SavedData {
        /**
         * NAME is the saved data's name, and FIELD is the key of the done flag inside it.
         */
        static final String NAME = "dmzsparking_kaempfer_kern", FIELD = "migriert";
        boolean done;

        /**
         * This loads the mark or creates a fresh one whose done flag is false.
         */
        static KernMark of(net.minecraft.server.MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(t -> {
                KernMark m = new KernMark(); m.done = t.m_128471_(FIELD); return m;
            }, KernMark::new, NAME);
        }

        /**
         * Only the done flag is written.
         */
        @Override public net.minecraft.nbt.CompoundTag m_7176_(
                net.minecraft.nbt.CompoundTag out) {
            out.m_128379_(FIELD, done); return out;
        }
    }
}
