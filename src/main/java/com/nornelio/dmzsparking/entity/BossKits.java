/*
 * Boss kits are loaded from JSON on every data reload, each kit is checked by validate, and the
 * survivors are indexed by entity path. After that, tick drives one Run per boss. On the first
 * pass, start fixes the AI tier and gives skills, evade, wild sense, zanzoken and combos. Later
 * passes apply phases as health falls and run regeneration, multi-step heals, immortal healing and
 * time skips. The three volatile fields are replaced together on reload. A compound under SAVE in
 * the boss's persistent data counts heals, immortal uses, phases reached and the first time skip,
 * so a reloaded world does not repeat them. selfTest runs each rule helper against deliberately
 * wrong variants and then checks the loaded kits against the entity registry.
 */
package com.nornelio.dmzsparking.entity;

import com.dragonminez.common.combat.clash.BeamClashManager;
import com.dragonminez.common.init.MainEffects;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.Difficulty;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.form.SparkingServerConfig;
import com.nornelio.dmzsparking.quest.SuperSagas;
import com.nornelio.dmzsparking.story.ClassicScenes;
import com.nornelio.dmzsparking.story.WaitingActor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.ToIntBiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Kampf-Kits für Saga-Bosse: Fertigkeiten, Zanzoken, Kombos, Phasen, Heilung und
 * Zeitsprung, abgestimmt auf die KI-Stufe der Begegnung. Alle Werte kommen aus
 * data/dmzsparking/boss_kits/*.json.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class BossKits {

    /** Untere Grenze jeder Phasen- und Heilungsschwelle. */
    static final double FLOOR_MIN = 0.16;
    /** Ein Takt des Kits, alle zehn Ticks. */
    static final int STEP = 10;
    /** Beim Validieren darf der Saga-Boss nicht mehr als diesen Teil seines Maxlebens zurückholen. */
    static final double HEAL_BUDGET = 0.5;
    /** Höchste Regeneration pro Sekunde, als Anteil des Maxlebens. */
    static final double REGEN_MAX = 0.005;

    /** Merkfach auf dem Boss, damit eine gespeicherte Welt keine Phase wiederholt. */
    static final String SAVE = "dmzsparking_kit";

    /**
     * These name-based UUIDs come out the same on every run, so applyPhase can remove the previous
     * phase's modifier by id before adding the next one; a later phase replaces an earlier one
     * instead of stacking on it.
     */
    private static final UUID MELEE_ID = UUID.nameUUIDFromBytes("dmzsparking:kit_melee".getBytes(StandardCharsets.UTF_8));
    private static final UUID SPEED_ID = UUID.nameUUIDFromBytes("dmzsparking:kit_speed".getBytes(StandardCharsets.UTF_8));

    /** Ein Spruch: Übersetzungsschlüssel und Text. */
    record Line(String key, String text) {}

    /**
     * colors is either null or holds at least two entries, because colors() drops shorter arrays.
     * A skill is given only when the run's tier is at least minTier.
     */
    record Skill(DBSagasEntity.KiSkillType type, int cooldown, float size, int[] colors, int minTier) {}
    record Combos(int cooldown, DBSagasEntity.ComboType[] types) {}
    record TimeSkip(int cooldown, int freeze, double range, int minTier, Line line) {}
    record Heal(double below, double amount, int ticks, int cooldown, int uses, int minTier, Line line) {}
    record Regen(double perSecond, int minTier) {}
    /**
     * An empty quests set lets the immortal phase run in any quest; otherwise the run's quest key
     * must be listed.
     */
    record Immortal(double below, int ticks, double perSecond, int uses, int minTier, Set<String> quests, Line line) {}
    /**
     * melee and speed are attribute multipliers; zanzoken and skip multiply cooldowns. A null
     * lightning or aura leaves that visual unchanged, and a null combos keeps the combos already
     * allowed.
     */
    record Phase(double below, double melee, double speed, double zanzoken, double skip,
                 Integer lightning, Integer aura, List<Skill> skills, Combos combos, int minTier, Line line) {}
    /**
     * zanzoken is the pair {tier, cooldown} read by parse. phases must run from the highest
     * threshold down, which validate enforces.
     */
    record Kit(String id, String name, boolean speaks, Set<String> entities, boolean finalBoss, int[] colors,
               Integer evade, Integer wildSense, int[] zanzoken, Combos combos, List<Skill> skills,
               TimeSkip timeSkip, Heal heal, Regen regen, Immortal immortal, List<Phase> phases) {}

    /**
     * Keys are plain entity paths without namespace, looked up in the dmzsparking namespace. All
     * three fields are swapped as whole immutable copies, so readers see either the old set or the
     * new one.
     */
    private static volatile Map<String, Kit> byEntity = Map.of();
    private static volatile List<Kit> loaded = List.of();
    private static volatile List<String> problems = List.of();

    private BossKits() {}

    /**
     * Returns null when no kit names this path; start then hands out Run.NONE.
     */
    static Kit of(String entityPath) { return byEntity.get(entityPath); }

    // ------------------------------------------------------------------ Kern

    /** Die KI-Stufe der Begegnung. Unbekannt spielt wie Normal, und nur ein
     * Endkampf auf Schwer kommt auf Stufe 4. */
    static int tier(Difficulty difficulty, boolean finalBoss) {
        // A null difficulty counts as NORMAL, so the final-boss flag only matters on HARD. The
        // self test expects Easy 1, Normal 2, Hard 3 and a final boss on Hard 4.
        Difficulty d = difficulty == null ? Difficulty.NORMAL : difficulty;
        return d == Difficulty.HARD && finalBoss ? 4 : d.aiTierId();
    }

    /** Faktor für Abklingzeiten: länger auf Stufe 1, kürzer auf Stufe 3 und 4. */
    static double pace(int tier) {
        // Cooldowns are multiplied by this factor. A 200-tick skill cooldown becomes 300 at tier
        // 1, 170 at tier 3 and 140 at tier 4.
        return switch (tier) {
            case 1 -> 1.5;
            case 3 -> 0.85;
            case 4 -> 0.7;
            default -> 1.0;
        };
    }

    /** Fallende Lebensschwellen: wie viele Phasen stehen an? */
    static int phasesReached(List<Phase> phases, double share) {
        // Relies on the descending order and stops at the first threshold not yet passed. With
        // thresholds 0.66 and 0.33, a share of 0.5 gives 1, 0.2 gives 2, and exactly 0.66 gives 0
        // because the comparison is strict.
        int n = 0;
        for (Phase p : phases) {
            if (share < p.below()) n++;
            else break;
        }
        return n;
    }

    /** Darf der Saga-Boss in diesem Lebensanteil wieder HP holen? Nur über der
     * Untergrenze und nicht bei vollem Leben. */
    static boolean mayHeal(double share, double floor) {
        // The configured floor is never allowed below FLOOR_MIN. A floor of 0.1 becomes 0.16, so a
        // share of 0.15 may not heal while 0.17 may.
        double above = Math.max(FLOOR_MIN, floor);
        return share > above && share < 1.0;
    }

    /** HP eines Unsterblichkeits-Takts: bis zur Schwelle des Unsterblichen, aber nicht höher. */
    static double immortalStep(double health, double max, double below, double perStep) {
        // With health 44 of 100, threshold 0.45 and a step of 2, the gap is 1, so 1 HP is healed.
        // At health 50 the gap is negative and clamps to 0.
        return Math.max(0.0, Math.min(perStep, below * max - health));
    }

    // ------------------------------------------------------------------ Regeln

    /** Alle Fehler eines Kits, leer ist gut. */
    static List<String> validate(Kit k) {
        // Messages are collected instead of thrown, so the loader can log every fault of a kit at
        // once and skip only that kit.
        List<String> out = new ArrayList<>();
        String n = k.id();
        if (k.entities().isEmpty()) out.add(n + ": no entity");
        for (String e : k.entities()) {
            // An entity name with a namespace is rejected because start and selfTest look each
            // name up as a path under dmzsparking.
            if (e.contains(":")) out.add(n + ": " + e + " - entities are our own paths, a DragonMineZ saga enemy stays DragonMineZ'");
        }

        // last starts at 1.0, and the order test is skipped while last is still 1.0, so the first
        // phase is never compared against a predecessor.
        double last = 1.0;
        for (Phase p : k.phases()) {
            if (p.below() <= FLOOR_MIN || p.below() >= 1.0)
                out.add(n + ": phase at " + p.below() + " - must lie above " + FLOOR_MIN + " and below 1");
            // Equal thresholds also fail here, since the test is >=; each phase must lie strictly
            // below the one before it.
            if (p.below() >= last && last < 1.0)
                out.add(n + ": phases not sorted from the highest threshold down");
            last = p.below();
            if (p.melee() <= 0 || p.melee() > 2.0 || p.speed() <= 0 || p.speed() > 1.6)
                out.add(n + ": phase at " + p.below() + " - melee 0..2, speed 0..1.6");
            if (p.zanzoken() <= 0 || p.zanzoken() > 1.0 || p.skip() <= 0 || p.skip() > 1.0)
                out.add(n + ": phase at " + p.below() + " - zanzoken and skip only shorten, 0..1");
        }

        // Alle Heilungen zusammen dürfen höchstens HEAL_BUDGET des Maxlebens zurückgeben.
        double given = 0.0;
        if (k.heal() != null) {
            Heal h = k.heal();
            if (h.below() <= FLOOR_MIN || h.below() >= 1.0 || h.ticks() < STEP || h.cooldown() < h.ticks() || h.uses() < 1)
                out.add(n + ": heal below " + h.below() + " for " + h.ticks() + " ticks, " + h.uses() + " uses, cooldown " + h.cooldown());
            // The heal budget counts uses times amount: 2 uses of 0.20 give back 0.40, which fits
            // under 0.5, while 2 uses of 0.30 give back 0.60 and are rejected.
            given += h.uses() * h.amount();
        }
        if (k.immortal() != null) {
            Immortal i = k.immortal();
            if (i.below() <= FLOOR_MIN || i.below() >= 1.0 || i.ticks() < STEP || i.uses() < 1)
                out.add(n + ": immortal below " + i.below() + " for " + i.ticks() + " ticks, " + i.uses() + " uses");
            // Each immortal use is counted at the smaller of the stretch from FLOOR_MIN to its
            // threshold and perSecond over its ticks. For example, 0.01 per second for 200 ticks
            // counts 0.10.
            given += i.uses() * Math.min(i.below() - FLOOR_MIN, i.perSecond() * i.ticks() / 20.0);
        }
        // The small tolerance keeps sums of decimal fractions that land a hair above 0.5 from
        // being rejected.
        if (given > HEAL_BUDGET + 1e-9)
            out.add(n + ": heals give back " + Math.round(given * 100) + " % of max health, at most " + Math.round(HEAL_BUDGET * 100));

        if (k.regen() != null && (k.regen().perSecond() <= 0 || k.regen().perSecond() > REGEN_MAX))
            out.add(n + ": regeneration " + k.regen().perSecond() + " per second, at most " + REGEN_MAX);
        // A time skip must wait at least 100 ticks between uses, stun for at most 30 ticks, and
        // trigger from at most 24 blocks away.
        if (k.timeSkip() != null && (k.timeSkip().cooldown() < 100 || k.timeSkip().freeze() > 30 || k.timeSkip().range() > 24))
            out.add(n + ": time skip every " + k.timeSkip().cooldown() + " ticks holding " + k.timeSkip().freeze() + " - at least 100 between, at most 30 held, range 24");
        return out;
    }

    // ------------------------------------------------------------------ Selbsttest
    //
    // Jede Regel wird zusätzlich einmal verbogen durchgerechnet: die Prüfung muss
    // die verbogene Fassung als fehlerhaft erkennen.

    public static List<String> selfTest() {
        // An empty result means every rule helper, the validator and all loaded kits passed.
        List<String> out = new ArrayList<>();
        BiFunction<List<Phase>, Double, Integer> phaseRule = BossKits::phasesReached;

        // Die Stufe: Schwer Endkampf 4, sonst Schwer 3, Normal 2, Leicht 1.
        ToIntBiFunction<Difficulty, Boolean> tierRule = BossKits::tier;
        // Two deliberately wrong tier rules, one that ignores the final-boss flag and one that
        // gives 4 to every final boss. tierCheck must flag both, or the check itself is too weak.
        ToIntBiFunction<Difficulty, Boolean> tierIgnoresFinal = (d, f) -> d == null ? 2 : d.aiTierId();
        ToIntBiFunction<Difficulty, Boolean> tierFinalAlways = (d, f) -> f ? 4 : d == null ? 2 : d.aiTierId();
        out.addAll(tierCheck(tierRule));
        if (tierCheck(tierIgnoresFinal).isEmpty() || tierCheck(tierFinalAlways).isEmpty())
            out.add("kits: the tier check does not see a broken final-boss rule");

        // Eine Phase steht erst an, wenn der Lebensanteil unter ihre Schwelle fällt.
        BiFunction<List<Phase>, Double, Integer> phaseAtOrBelow = (list, s) -> (int) list.stream().filter(p -> s <= p.below()).count();
        BiFunction<List<Phase>, Double, Integer> phaseOffByOne = (list, s) -> Math.max(0, phasesReached(list, s) - 1);
        out.addAll(phaseCheck(phaseRule));
        if (phaseCheck(phaseAtOrBelow).isEmpty() || phaseCheck(phaseOffByOne).isEmpty())
            out.add("kits: the phase check does not see a phase at its own threshold or one missing");

        // Heilen nur über der Untergrenze und nie bei vollem Leben.
        if (mayHeal(0.20, 0.2) || !mayHeal(0.21, 0.2) || mayHeal(0.15, 0.1) || mayHeal(1.0, 0.2) || !mayHeal(0.17, 0.0))
            out.add("kits: a heal at or below the floor (or below " + FLOOR_MIN + " whatever the floor), or at full health");

        // Der Unsterbliche heilt bis zu seiner Schwelle, nie höher.
        if (immortalStep(40, 100, 0.45, 2.0) != 2.0 || immortalStep(44, 100, 0.45, 2.0) != 1.0
                || immortalStep(50, 100, 0.45, 2.0) != 0.0)
            out.add("kits: the immortal phase heals above the share it began at");

        // Stufe 1 langsamer, Schwer schneller, ein Endkampf auf Schwer am schnellsten.
        if (pace(1) <= 1.0 || pace(2) != 1.0 || pace(4) >= pace(3) || pace(3) >= 1.0)
            out.add("kits: Easy is not slower, or a final boss on Hard not quicker than Hard");

        // Der Prüfer selbst: ein sauberes Kit muss leer bleiben, jedes der
        // gelisteten Fehlerbilder hängen bleiben.
        Kit good = new Kit("probe", "Probe", true, Set.of("saga_probe"), false, null, null, null,
                null, null, List.of(), null, new Heal(0.50, 0.20, 60, 600, 2, 1, null),
                null, null, List.of(phase(0.66), phase(0.33)));
        if (!validate(good).isEmpty())
            out.add("kits: a sound probe kit failed validation: " + validate(good));
        // Each broken kit breaks one rule. They are, in order: a phase below FLOOR_MIN, ascending
        // phases, a namespaced entity, heals worth 0.60, regeneration of 0.02 per second, and a
        // time skip every 40 ticks that holds for 60.
        List<Kit> broken = List.of(
                withPhases(good, List.of(phase(0.66), phase(0.15))),
                withPhases(good, List.of(phase(0.33), phase(0.66))),
                new Kit("probe", "Probe", true, Set.of("dragonminez:saga_kidbuu"), false, null, null, null, null, null, List.of(), null, null, null, null, List.of()),
                new Kit("probe", "Probe", true, Set.of("saga_probe"), false, null, null, null, null, null, List.of(), null, new Heal(0.50, 0.30, 60, 600, 2, 1, null), null, null, List.of()),
                new Kit("probe", "Probe", true, Set.of("saga_probe"), false, null, null, null, null, null, List.of(), null, null, new Regen(0.02, 1), null, List.of()),
                new Kit("probe", "Probe", true, Set.of("saga_probe"), false, null, null, null, null, null, List.of(), new TimeSkip(40, 60, 16, 1, null), null, null, null, List.of()));
        for (Kit b : broken)
            if (validate(b).isEmpty()) out.add("kits: the validator let a broken kit through (" + b.entities() + ")");

        // The loader's problems are repeated here, and each loaded kit is validated again.
        out.addAll(problems);
        if (loaded.isEmpty()) out.add("kits: no kit loaded from data/dmzsparking/boss_kits");
        for (Kit k : loaded) {
            out.addAll(validate(k));
            for (String e : k.entities()) {
                // A name counts as registered only when the lookup yields a type whose registry
                // key has the same path, which also catches a lookup that hands back a type other
                // than the one named.
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.fromNamespaceAndPath("dmzsparking", e));
                if (type == null || ForgeRegistries.ENTITY_TYPES.getKey(type) == null
                        || !ForgeRegistries.ENTITY_TYPES.getKey(type).m_135815_().equals(e))
                    out.add("kits: " + k.id() + " names " + e + ", which is not registered");
            }
        }
        return out;
    }

    private static List<String> tierCheck(ToIntBiFunction<Difficulty, Boolean> rule) {
        List<String> out = new ArrayList<>();
        // Five fixed cases cover every difficulty, the null fallback and the final-boss rule on
        // both Normal and Hard.
        if (rule.applyAsInt(Difficulty.EASY, true) != 1 || rule.applyAsInt(Difficulty.NORMAL, true) != 2
                || rule.applyAsInt(null, false) != 2 || rule.applyAsInt(Difficulty.HARD, false) != 3
                || rule.applyAsInt(Difficulty.HARD, true) != 4)
            out.add("kits: the tier is not DMZ's story tier (Easy 1, Normal 2, Hard 3, a final boss on Hard 4)");
        return out;
    }

    private static List<String> phaseCheck(BiFunction<List<Phase>, Double, Integer> rule) {
        List<String> out = new ArrayList<>();
        List<Phase> ps = List.of(phase(0.66), phase(0.33));
        // With thresholds 0.66 and 0.33: 1.0 and 0.66 reach none, 0.659 and 0.33 reach one, and
        // 0.20 reaches both.
        if (rule.apply(ps, 1.0) != 0 || rule.apply(ps, 0.66) != 0 || rule.apply(ps, 0.659) != 1
                || rule.apply(ps, 0.33) != 1 || rule.apply(ps, 0.20) != 2)
            out.add("kits: a phase starts at its threshold or before it, not below it");
        return out;
    }

    private static Phase phase(double below) {
        // Every factor is 1.0 and there are no visuals, so the phase only passes the range checks
        // and is neutral apart from its threshold.
        return new Phase(below, 1.0, 1.0, 1.0, 1.0, null, null, List.of(), null, 1, null);
    }

    private static Kit withPhases(Kit k, List<Phase> ps) {
        // Copies every field and swaps only the phase list, so a broken variant differs from the
        // probe in exactly one rule.
        return new Kit(k.id(), k.name(), k.speaks(), k.entities(), k.finalBoss(), k.colors(), k.evade(), k.wildSense(),
                k.zanzoken(), k.combos(), k.skills(), k.timeSkip(), k.heal(), k.regen(), k.immortal(), ps);
    }

    // ------------------------------------------------------------------ Laden

    @SubscribeEvent
    public static void onReload(AddReloadListenerEvent event) {
        // A fresh loader is added on each reload, so its apply replaces all kits whenever data
        // packs are reloaded.
        event.addListener(new Loader());
    }

    static final class Loader extends SimpleJsonResourceReloadListener {
        /**
         * Reads every JSON file under the boss_kits folder of the loaded data packs.
         */
        Loader() { super(new Gson(), "boss_kits"); }

        @Override
        protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager m, ProfilerFiller p) {
            Map<String, Kit> map = new HashMap<>();
            List<Kit> kits = new ArrayList<>();
            List<String> bad = new ArrayList<>();
            for (var f : files.entrySet()) {
                // Only files in the dmzsparking namespace are taken; the remaining part of the
                // key's path becomes the kit id.
                if (!f.getKey().m_135827_().equals("dmzsparking")) continue;
                try {
                    Kit k = parse(f.getKey().m_135815_(), f.getValue().getAsJsonObject());
                    List<String> wrong = validate(k);
                    // A kit with any validation fault is dropped whole, so none of its entities
                    // get a kit from it.
                    if (!wrong.isEmpty()) { bad.addAll(wrong); continue; }
                    for (String e : k.entities())
                        if (map.put(e, k) != null)
                            bad.add("kits: " + e + " has two kits, " + k.id() + " wins");
                    kits.add(k);
                } catch (RuntimeException e) {
                    bad.add("kits: " + f.getKey() + " cannot be read: " + e.getMessage());
                }
            }
            for (String b : bad) DMZSparking.LOGGER.error("[Kits] {}", b);
            // The new maps are published only after the loop, so a tick during loading still sees
            // the previous set.
            byEntity = Map.copyOf(map);
            loaded = List.copyOf(kits);
            problems = List.copyOf(bad);
            DMZSparking.LOGGER.info("[Kits] {} boss kits for {} enemies loaded.", kits.size(), map.size());
        }
    }

    static Kit parse(String id, JsonObject o) {
        String name = str(o, "name", id);
        // speaks is true unless the file sets it false; when false, say omits the kit name.
        boolean speaks = !o.has("speaks") || o.get("speaks").getAsBoolean();

        Set<String> entities = new LinkedHashSet<>();
        // entities is required; without it the loop throws and the file is reported unreadable.
        for (JsonElement e : o.getAsJsonArray("entities")) entities.add(e.getAsString());

        int[] zanzoken = null;
        if (o.has("zanzoken")) {
            JsonObject z = o.getAsJsonObject("zanzoken");
            // Both tier and cooldown must be present when a zanzoken block exists.
            zanzoken = new int[]{z.get("tier").getAsInt(), z.get("cooldown").getAsInt()};
        }

        TimeSkip skip = null;
        if (o.has("timeSkip")) {
            JsonObject t = o.getAsJsonObject("timeSkip");
            // cooldown and freeze are required; range defaults to 14 blocks and minTier to 1.
            skip = new TimeSkip(t.get("cooldown").getAsInt(), t.get("freeze").getAsInt(),
                    dbl(t, "range", 14), num(t, "minTier", 1), line(id, "skip", t));
        }

        Heal heal = null;
        if (o.has("heal")) {
            JsonObject h = o.getAsJsonObject("heal");
            // below, amount and cooldown are required; ticks defaults to 60 and uses to 1.
            heal = new Heal(h.get("below").getAsDouble(), h.get("amount").getAsDouble(),
                    num(h, "ticks", 60), h.get("cooldown").getAsInt(), num(h, "uses", 1),
                    num(h, "minTier", 1), line(id, "heal", h));
        }

        Regen regen = null;
        if (o.has("regen")) {
            JsonObject r = o.getAsJsonObject("regen");
            regen = new Regen(r.get("perSecond").getAsDouble(), num(r, "minTier", 1));
        }

        Immortal immortal = null;
        if (o.has("immortal")) {
            JsonObject i = o.getAsJsonObject("immortal");
            Set<String> quests = new HashSet<>();
            if (i.has("quests")) for (JsonElement q : i.getAsJsonArray("quests")) quests.add(q.getAsString());
            immortal = new Immortal(i.get("below").getAsDouble(), i.get("ticks").getAsInt(),
                    i.get("perSecond").getAsDouble(), num(i, "uses", 1), num(i, "minTier", 1),
                    Set.copyOf(quests), line(id, "immortal", i));
        }

        List<Phase> phases = new ArrayList<>();
        if (o.has("phases")) {
            int n = 0;
            for (JsonElement e : o.getAsJsonArray("phases")) {
                JsonObject p = e.getAsJsonObject();
                // Phase lines get keys numbered from 1 in file order, such as kit.<id>.phase1;
                // below is required and each factor defaults to 1.
                phases.add(new Phase(p.get("below").getAsDouble(),
                        dbl(p, "melee", 1), dbl(p, "speed", 1), dbl(p, "zanzoken", 1), dbl(p, "skip", 1),
                        p.has("lightning") ? color(p.get("lightning")) : null,
                        p.has("aura") ? color(p.get("aura")) : null,
                        skills(p), combos(p), num(p, "minTier", 1), line(id, "phase" + ++n, p)));
            }
        }

        // finalBoss is false unless set; evade and wildSense stay null when absent, and start then
        // leaves them off.
        return new Kit(id, name, speaks, Set.copyOf(entities),
                o.has("finalBoss") && o.get("finalBoss").getAsBoolean(),
                colors(o),
                o.has("evade") ? o.get("evade").getAsInt() : null,
                o.has("wildSense") ? o.get("wildSense").getAsInt() : null,
                zanzoken, combos(o), skills(o), skip, heal, regen, immortal, List.copyOf(phases));
    }

    private static List<Skill> skills(JsonObject o) {
        List<Skill> out = new ArrayList<>();
        if (o.has("skills")) for (JsonElement e : o.getAsJsonArray("skills")) {
            JsonObject s = e.getAsJsonObject();
            // valueOf throws on an unknown skill name, which makes the whole file unreadable.
            out.add(new Skill(DBSagasEntity.KiSkillType.valueOf(s.get("type").getAsString()),
                    s.get("cooldown").getAsInt(), (float) dbl(s, "size", 1),
                    colors(s), num(s, "minTier", 1)));
        }
        return List.copyOf(out);
    }

    private static Combos combos(JsonObject o) {
        if (!o.has("combos")) return null;
        JsonObject c = o.getAsJsonObject("combos");
        JsonArray a = c.getAsJsonArray("types");
        DBSagasEntity.ComboType[] types = new DBSagasEntity.ComboType[a.size()];
        for (int i = 0; i < types.length; i++) types[i] = DBSagasEntity.ComboType.valueOf(a.get(i).getAsString());
        return new Combos(c.get("cooldown").getAsInt(), types);
    }

    private static int[] colors(JsonObject o) {
        if (!o.has("colors")) return null;
        JsonArray a = o.getAsJsonArray("colors");
        int[] out = new int[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = color(a.get(i));
        // Fewer than two colors count as none, because start and give read at least the first two
        // entries.
        return out.length >= 2 ? out : null;
    }

    private static int color(JsonElement e) {
        String s = e.getAsString().trim();
        // An optional leading # is stripped and the rest is read as hex, so "#FF8800" becomes
        // 0xFF8800.
        return Integer.parseInt(s.startsWith("#") ? s.substring(1) : s, 16);
    }

    private static Line line(String kit, String part, JsonObject o) {
        // Without a say entry there is no line, and say then does nothing for that event.
        return o.has("say") ? new Line("kit." + kit + "." + part, o.get("say").getAsString()) : null;
    }

    private static String str(JsonObject o, String k, String d) { return o.has(k) ? o.get(k).getAsString() : d; }
    private static int num(JsonObject o, String k, int d) { return o.has(k) ? o.get(k).getAsInt() : d; }
    private static double dbl(JsonObject o, String k, double d) { return o.has(k) ? o.get(k).getAsDouble() : d; }

    // ------------------------------------------------------------------ Lauf

    /** Zustand eines Kits für einen Boss während einer Begegnung. */
    static final class Run {
        /** Kein Kit für diesen Boss; der Takt tut dann nichts mehr. */
        static final Run NONE = new Run(null, 0, List.of(), null);

        /**
         * tier is fixed when the run starts, and phases keeps only the kit phases allowed at that
         * tier, in their original order.
         */
        final Kit kit;
        final int tier;
        final List<Phase> phases;
        /** Der Quest-Schlüssel der Begegnung. */
        final String quest;
        /** Wie viele Phasen schon eingetreten sind. */
        int applied;
        /** Der Blitz der Phase, auf den nach dem Unsterblich-Aufblitzen zurückgeschaltet wird. */
        boolean phaseLightning;
        int phaseLightningColor;
        /**
         * nextSkip and nextHeal are level game times; they live only in the run, so they restart
         * after a reload.
         */
        long nextSkip;
        long nextHeal;
        int healLeft;
        /**
         * HP restored per step while healLeft, counted in ticks, stays above zero.
         */
        float healStep;
        int immortalLeft;
        /** Bis zu welchem Lebensanteil der Unsterbliche heilt. Nie weiter. */
        double immortalBelow;

        Run(Kit kit, int tier, List<Phase> phases, String quest) {
            this.kit = kit; this.tier = tier; this.phases = phases; this.quest = quest;
        }
    }

    /** Ein Takt alle STEP Ticks: startet den Lauf beim ersten Mal und schreibt das Merkfach zurück. */
    static Run tick(SparkingSagaEntity boss, Run run) {
        // Bosses without a kit keep Run.NONE and leave here on every tick.
        if (run == Run.NONE) return run;
        // Adding the entity id spreads bosses across different ticks; each boss runs on one tick
        // in STEP.
        if ((boss.f_19797_ + boss.m_19879_()) % STEP != 0) return run;
        if (!(boss.m_9236_() instanceof ServerLevel level)) return run;
        // A null run means not started yet; start decides once whether this boss gets a kit.
        if (run == null) {
            run = start(boss);
            if (run == Run.NONE) return run;
        }
        // With kits turned off in the config the run is kept, but nothing is applied.
        if (!SparkingServerConfig.bossKits()) return run;

        LivingEntity target = boss.m_5448_();
        // Ohne Ziel oder in einem dieser Zustände läuft nichts weiter, und eine
        // laufende Heilung oder Unsterblichkeit bricht ab.
        if (target == null || !target.m_6084_() || target.m_9236_() != level
                || boss.m_21525_() || WaitingActor.isWaiting(boss) || boss.isCombatFrozen()
                || boss.isTransforming() || boss.isRaidDormant() || !boss.m_6084_()) {
            // Stopping clears the remaining heal and immortal time and restores the phase
            // lightning; uses already counted in the saved compound stay spent.
            if (run.healLeft > 0 || run.immortalLeft > 0) {
                run.healLeft = 0;
                run.immortalLeft = 0;
                boss.setKiCharge(false);
                boss.setLightning(run.phaseLightning);
                boss.setLightningColor(run.phaseLightningColor);
            }
            return run;
        }

        long now = level.m_46467_();
        float max = boss.m_21233_();
        double share = boss.m_21223_() / max;
        // Read here and written back at the end, so every counter changed in this step is stored
        // on the boss.
        CompoundTag saved = boss.getPersistentData().m_128469_(SAVE);
        double floor = SparkingServerConfig.bossKitHealFloor();
        double heals = SparkingServerConfig.bossKitHealScale();
        Kit kit = run.kit;

        if (SparkingServerConfig.bossKitPhases()) {
            int reached = phasesReached(run.phases, share);
            // One large hit can cross several thresholds, and all of them are applied in order
            // within the same step.
            while (run.applied < reached) {
                Phase p = run.phases.get(run.applied++);
                applyPhase(boss, run, p);
                // Den Spruch nur beim ersten Erreichen der Phase, das Merkfach bleibt am Boss.
                if (run.applied > saved.m_128451_("phase")) {
                    saved.m_128405_("phase", run.applied);
                    say(level, boss, kit, p.line());
                }
            }
        }

        if (kit.regen() != null && run.tier >= kit.regen().minTier() && heals > 0 && mayHeal(share, floor))
            boss.m_5634_((float) (max * kit.regen().perSecond() * heals * STEP / 20.0));

        Heal h = kit.heal();
        if (h != null && run.tier >= h.minTier() && heals > 0) {
            // A heal already running continues without checking the threshold or the floor again.
            if (run.healLeft > 0) {
                // Die Heilung läuft über mehrere Takte, der Boss lädt dabei sichtbar Ki.
                boss.m_5634_(run.healStep);
                boss.setKiCharge(true);
                run.healLeft -= STEP;
                if (run.healLeft <= 0) boss.setKiCharge(false);
            } else if (share < h.below() && mayHeal(share, floor) && now >= run.nextHeal
                    && saved.m_128451_("heilungen") < h.uses()) {
                // The use is counted in the saved compound as soon as the heal starts, so an
                // interrupted heal still uses it up.
                saved.m_128405_("heilungen", saved.m_128451_("heilungen") + 1);
                run.healLeft = h.ticks();
                // With max 1000 HP, amount 0.20, scale 1 and 60 ticks, each step heals 1000 × 0.2
                // × 10 / 60 ≈ 33.3 HP; six steps restore 200.
                run.healStep = (float) (max * h.amount() * heals * STEP / h.ticks());
                // The cooldown runs from the start of the heal, scaled by the tier's pace.
                run.nextHeal = now + Math.round(h.cooldown() * pace(run.tier));
                say(level, boss, kit, h.line());
            }
        }

        Immortal im = kit.immortal();
        if (im != null && run.tier >= im.minTier() && (im.quests().isEmpty() || im.quests().contains(run.quest))) {
            if (run.immortalLeft > 0) {
                // Each step heals perSecond worth of HP, but never past the threshold the immortal
                // phase began below.
                boss.m_5634_((float) immortalStep(boss.m_21223_(), max, run.immortalBelow,
                        max * im.perSecond() * heals * STEP / 20.0));
                run.immortalLeft -= STEP;
                if (run.immortalLeft <= 0) {
                    boss.setLightning(run.phaseLightning);
                    boss.setLightningColor(run.phaseLightningColor);
                }
            } else if (share < im.below() && mayHeal(share, floor) && saved.m_128451_("unsterblich") < im.uses()) {
                saved.m_128405_("unsterblich", saved.m_128451_("unsterblich") + 1);
                run.immortalLeft = im.ticks();
                run.immortalBelow = im.below();
                // Aufleuchten, damit dem Spieler auffällt, dass sich die Verhältnisse
                // geändert haben, statt dass die Leiste leise zu wachsen beginnt.
                boss.setLightning(true);
                if (kit.colors() != null) boss.setLightningColor(kit.colors()[0]);
                say(level, boss, kit, im.line());
            }
        }

        TimeSkip t = kit.timeSkip();
        // Needs the cooldown to be over and the target within range.
        if (t != null && run.tier >= t.minTier() && now >= run.nextSkip
                && boss.m_20270_(target) <= t.range()
                // Nie unterbrechen, was ohnehin schon läuft, und nie in einen Clash springen.
                && !boss.isCasting() && !boss.isComboing() && !boss.isStunned()
                && !boss.isBlindedByTaiyoken()
                && !BeamClashManager.isClashing(boss.m_20148_())) {
            // The returned pause becomes the next allowed time; a spot that fails the checks
            // returns 40, so the skip is retried soon after.
            run.nextSkip = now + timeSkip(level, boss, target, t, run, saved);
        }

        // Stores the compound on the boss again so the counters survive saving the world.
        boss.getPersistentData().m_128365_(SAVE, saved);
        return run;
    }

    private static Run start(SparkingSagaEntity boss) {
        // Kits are found by the path of the boss's registered type, matching the keys of byEntity.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(boss.m_6095_());
        Kit kit = key == null ? null : BossKits.of(key.m_135815_());
        CompoundTag d = boss.getPersistentData();
        // Nur Quest-Gegner bekommen ein Kit.
        if (kit == null || !d.m_128441_("dmz_quest_key") || !SparkingServerConfig.bossKits()) return Run.NONE;

        // Die KI-Stufe wird nur angehoben, nie gesenkt.
        int tier = tier(Difficulty.fromName(d.m_128461_("dmz_difficulty")), kit.finalBoss());
        // Filtering here means phasesReached never counts a phase the tier does not allow.
        List<Phase> phases = kit.phases().stream().filter(p -> tier >= p.minTier()).toList();
        String quest = SuperSagas.renamed(d.m_128461_("dmz_quest_key"));
        Run run = new Run(kit, tier, phases, quest);
        // A boss whose own tier is already higher keeps it.
        if (tier > boss.getAiTierId()) boss.setAiTierById(tier);

        if (kit.colors() != null) boss.setSkillColors(kit.colors()[0], kit.colors()[1]);
        // Evade, wild sense and zanzoken cooldowns are scaled by pace, so lower tiers wait longer
        // between uses.
        if (kit.evade() != null) boss.setEvade(true, (int) Math.round(kit.evade() * pace(tier)));
        if (kit.wildSense() != null) boss.setWildSense(true, (int) Math.round(kit.wildSense() * pace(tier)));
        if (kit.zanzoken() != null) boss.setZanzoken(kit.zanzoken()[0], (int) Math.round(kit.zanzoken()[1] * pace(tier)));
        if (kit.combos() != null) boss.setAllowedCombos(kit.combos().cooldown(), kit.combos().types());

        give(boss, kit.skills(), tier);

        // Der erste Zeitsprung frühestens nach hundert Ticks.
        run.nextSkip = boss.m_9236_().m_46467_() + 100;
        DMZSparking.LOGGER.info("[Kits] {} fights with kit {} at tier {} in {} ({} phases).",
                boss.m_6095_().m_20676_().getString(), kit.id(), tier, quest, phases.size());
        return run;
    }

    private static void give(SparkingSagaEntity boss, List<Skill> skills, int tier) {
        for (Skill s : skills) {
            if (tier < s.minTier()) continue;
            // A 100-tick cooldown becomes 150 at tier 1 and 70 at tier 4.
            int cd = (int) Math.round(s.cooldown() * pace(tier));
            // Three or more colors pass the first three entries; exactly two pass those two.
            if (s.colors() == null) boss.addKiSkill(s.type(), cd, s.size());
            else if (s.colors().length >= 3) boss.addKiSkill(s.type(), cd, s.size(), s.colors()[0], s.colors()[1], s.colors()[2]);
            else boss.addKiSkill(s.type(), cd, s.size(), s.colors()[0], s.colors()[1]);
        }
    }

    private static void applyPhase(SparkingSagaEntity boss, Run run, Phase p) {
        modifier(boss, Attributes.f_22281_, MELEE_ID, p.melee());
        modifier(boss, Attributes.f_22279_, SPEED_ID, p.speed());
        // The zanzoken factor works on the current maximum, so it compounds across phases but
        // stops at 10 ticks; 60 at 0.5 becomes 30, then 15.
        if (p.zanzoken() < 1.0 && boss.getZanzokenCooldownMax() > 0)
            boss.setZanzokenCooldownMax(Math.max(10, (int) Math.round(boss.getZanzokenCooldownMax() * p.zanzoken())));
        if (p.lightning() != null) {
            // Die Farbe merkt sich der Lauf mit, an sie fällt das Unsterblich-Aufblitzen
            // an seinem Ende zurück.
            run.phaseLightning = true;
            // The run remembers this color so the end of an immortal flash can switch back to it.
            run.phaseLightningColor = p.lightning();
            boss.setLightning(true);
            boss.setLightningColor(p.lightning());
        }
        if (p.aura() != null) boss.setAuraColor(p.aura());
        if (p.combos() != null) boss.setAllowedCombos(p.combos().cooldown(), p.combos().types());
        // Phase skills are added on top of the ones already given.
        give(boss, p.skills(), run.tier);
    }

    private static void modifier(LivingEntity boss, Attribute attribute, UUID id, double factor) {
        AttributeInstance a = boss.m_21051_(attribute);
        if (a == null) return;
        // The old modifier with the same id is removed first; a factor of 1.0 leaves none. A
        // factor of 1.3 adds 0.3 as MULTIPLY_TOTAL, which raises the value by 30 %.
        a.m_22120_(id);
        if (factor != 1.0) a.m_22118_(new AttributeModifier(id, "dmzsparking boss kit phase",
                factor - 1.0, AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    // ------------------------------------------------------------------ Zeitsprung

    /** Springt hinter das Ziel, betäubt es kurz und beginnt eine Kombo. Gibt die
     * Pause bis zum nächsten Versuch in Ticks zurück. */
    private static long timeSkip(ServerLevel level, SparkingSagaEntity boss, LivingEntity target, TimeSkip t, Run run, CompoundTag saved) {
        // Eineinhalb Blöcke hinter seinem Rücken.
        Vec3 look = target.m_20154_().m_82541_();
        // Only the horizontal parts of the unit look vector are used, and the height stays at the
        // target's feet, so the spot lies 1.5 blocks behind on the same level.
        Vec3 dest = new Vec3(target.m_20185_() - look.f_82479_ * 1.5, target.m_20186_(), target.m_20189_() - look.f_82481_ * 1.5);
        // Der Platz muss für den Boss frei sein.
        BlockPos feet = BlockPos.m_274446_(dest);
        // The boss's bounding box is moved by the offset from its own position to the spot and
        // tested for free space there.
        boolean free = level.m_45756_(boss, boss.m_20191_().m_82383_(dest.m_82546_(boss.m_20182_())));
        // Boden unter den Füßen, oder das Ziel ist selbst in der Luft.
        boolean floor = !level.m_8055_(feet.m_7495_()).m_60812_(level, feet.m_7495_()).m_83281_();
        boolean ok = free && (floor || !target.m_20096_());
        DMZSparking.LOGGER.info("[Kits] {} time skip: target {} at {}, onGround {}, spot {} - below {}, feet {}, head {}; free {}, floor {} -> {}",
                run.kit.name(), target.m_7755_().getString(), fmt(target.m_20182_()), target.m_20096_(), fmt(dest),
                level.m_8055_(feet.m_7495_()).m_60734_(), level.m_8055_(feet).m_60734_(), level.m_8055_(feet.m_7494_()).m_60734_(),
                free, floor, ok ? "skips" : "stays");
        if (!ok) return 40;

        // The stun length is scaled by the config; zero or less gives no stun at all.
        int hold = (int) Math.round(t.freeze() * SparkingServerConfig.bossKitStunScale());
        if (hold > 0) target.m_7292_(new MobEffectInstance(MainEffects.STUN.get(), hold, 0, false, false, true));
        boss.performTeleport(target);
        boss.startComboAuto();
        // Only the first time skip on this boss speaks its line, even across reloads.
        if (!saved.m_128471_("zeitsprung")) {
            saved.m_128379_("zeitsprung", true);
            say(level, boss, run.kit, t.line());
        }
        double skipFactor = 1.0;
        // Skip factors of all reached phases multiply. With a cooldown of 200, tier 3 and phases
        // at 0.8 and 0.5, the pause is 200 × 0.85 × 0.4 = 68 ticks.
        for (int i = 0; i < run.applied; i++) skipFactor *= run.phases.get(i).skip();
        return Math.round(t.cooldown() * pace(run.tier) * skipFactor);
    }

    /** Ein Ort auf eine Nachkommastelle, für das Log. */
    private static String fmt(Vec3 v) {
        return String.format(Locale.ROOT, "%.1f/%.1f/%.1f", v.f_82479_, v.f_82480_, v.f_82481_);
    }

    /** Sagt eine Zeile des Kits; der Quest-Besitzer wird mitgegeben, wenn er online ist. */
    private static void say(ServerLevel level, SparkingSagaEntity boss, Kit kit, Line line) {
        if (line == null) return;
        String ownerId = boss.getPersistentData().m_128461_("dmz_quest_owner");
        ServerPlayer owner = null;
        // An empty id or a malformed UUID string leaves the owner null.
        try { owner = ownerId.isEmpty() ? null : level.m_7654_().m_6846_().m_11259_(UUID.fromString(ownerId)); }
        catch (IllegalArgumentException ignored) {}
        // The kit name is passed as speaker only when speaks is true.
        Component said = ClassicScenes.line(line.key(), kit.speaks() ? kit.name() : null, line.text());
        ClassicScenes.say(level, boss.m_20182_(), owner, said);
    }
}
