package com.nornelio.dmzsparking.vegeta;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.GeneralServerConfig;
import com.dragonminez.server.util.GravityLogic;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.ReportOnce;
import com.nornelio.dmzsparking.form.GodKiTraining;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Vegeta's own gravity for visitors, and the record of who is used to it.
 *
 * <p>The world part of the gravity is decided by {@link #rule} and {@link #ambient}, both pure
 * functions, so {@link #check()} can test the whole table without a world or a player:</p>
 * <ul>
 *   <li>the mechanism is off, or we are not on Vegeta: DragonMineZ' own number;</li>
 *   <li>DragonMineZ has its own entry for Vegeta: DragonMineZ' own number;</li>
 *   <li>our switch is off: DragonMineZ' default;</li>
 *   <li>the player is used to Vegeta's gravity: DragonMineZ' default;</li>
 *   <li>everyone else on Vegeta: our own value.</li>
 * </ul>
 *
 * <p>"Used to it" is kept as a list of entries under our own key in the player's persistent data.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class VegetaGravity {

    /** The world this part is about. */
    public static final String DIMENSION = "dmzsparking:vegeta";

    /** Whether the mechanism is active. */
    public static final boolean LIVE = true;

    /** Our own default gravity for visitors. */
    public static final double DEFAULT_VALUE = 10.0;

    /** The config file holding {@link #SPEC}. */
    public static final String FILE = "dmzsparking/gravity.toml";

    public static final ForgeConfigSpec SPEC;
    static final ForgeConfigSpec.BooleanValue ENABLED;
    static final ForgeConfigSpec.DoubleValue VALUE;
    static final ForgeConfigSpec.ConfigValue<List<? extends Number>> STAGES;
    static final ForgeConfigSpec.IntValue ACTIONS_PER_STAGE;
    static final ForgeConfigSpec.DoubleValue DEVICE_MINIMUM;

    /** Our key in the player's persistent data. */
    public static final String ROOT = "dmzsparking_gravity";
    static final String ACCLIMATED = "acclimated";
    static final String HINTED = "hinted";

    /** How a player got used to Vegeta's gravity. */
    public static final String SOURCE_PROLOGUE = "prologue";
    public static final String SOURCE_OPERATOR = "operator";
    public static final String SOURCE_TRAINING = "training";

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        builder.comment("Gravity on Vegeta.").push("vegeta");

        ENABLED = builder.comment(
                "Vegeta has its own gravity for visitors. false = the world's default gravity.")
                .define("enabled", LIVE);
        // The range is 0 to 1000. Values outside it are rejected by the config.
        VALUE = builder.comment("Vegeta's gravity for visitors. 1 or less = no effect.")
                .defineInRange("value", DEFAULT_VALUE, 0.0d, 1000.0d);

        builder.comment("Getting used to Vegeta's gravity by training.").push("adaptation");
        // The validator accepts only numbers from 0 to 1000. Anything else in the list is
        // rejected.
        STAGES = builder.comment(
                        "Gravity felt at each later stage, in order. Empty = used to it after the first stage.")
                .defineList("stages", List.of(6.0d, 3.0d),
                        o -> o instanceof Number n && n.doubleValue() >= 0 && n.doubleValue() <= 1000);
        ACTIONS_PER_STAGE = builder.comment(
                        "Unused since gravity mastery. Training actions per stage.")
                .defineInRange("actionsPerStage", 150, 1, 1_000_000);
        DEVICE_MINIMUM = builder.comment(
                        "Unused since gravity mastery. Gravity device setting from which training counted.")
                .defineInRange("deviceMinimum", 10.0d, 1.0d, 1000.0d);

        // Closes both "adaptation" and "vegeta", so GravityMastery defines its keys at the top
        // level.
        builder.pop(2);
        // This must run before build(), or its values are not part of SPEC.
        GravityMastery.define(builder);
        SPEC = builder.build();
    }

    /** Which case applies to a player as far as gravity is concerned. */
    public enum Rule {
        /** Another world, or the mechanism is off. DragonMineZ' own number. */
        NOT_OURS,
        /** DragonMineZ has its own entry for Vegeta. DragonMineZ' own number. */
        DMZ_OPERATOR,
        /** On Vegeta, but our own switch is off. DragonMineZ' default. */
        OURS_OFF,
        /** On Vegeta and used to it. DragonMineZ' default. */
        ACCLIMATED,
        /** On Vegeta and not used to it. Our own value. */
        VISITOR
    }

    /** Shape of {@link #rule}, so {@link #judge} can also be run against other rules. */
    @FunctionalInterface
    interface RuleFn {
        Rule pick(boolean live, String dimension, boolean operatorEntry, boolean oursOn, boolean acclimated);
    }

    private VegetaGravity() {
    }

    /** What applies this instant. */
    public static Rule rule(boolean live, String dimension, boolean operatorEntry, boolean oursOn,
                            boolean acclimated) {
        // The order of the checks is the rule. The world and lock come first, then the operator
        // entry, then our switch, then acclimation. judge() tests this order.
        if (!live || !DIMENSION.equals(dimension)) {
            return Rule.NOT_OURS;
        }
        // DragonMineZ' own entry for Vegeta wins over everything of ours.
        if (operatorEntry) {
            return Rule.DMZ_OPERATOR;
        }
        if (!oursOn) {
            return Rule.OURS_OFF;
        }
        return acclimated ? Rule.ACCLIMATED : Rule.VISITOR;
    }

    /** The number for this rule. DragonMineZ' default is what used to it and the switch off share. */
    public static double ambient(Rule rule, double dmzValue, double dmzDefault, double oursValue) {
        // An exhaustive switch over the enum, so a new Rule without a case here fails to compile.
        return switch (rule) {
            case NOT_OURS, DMZ_OPERATOR -> dmzValue;
            case OURS_OFF, ACCLIMATED -> dmzDefault;
            case VISITOR -> oursValue;
        };
    }

    /**
     * The gravity for a dimension and a player: Vegeta's gravity as decided by {@link #rule},
     * raised to the gravity of a running {@link GodKiTraining} lesson when that is higher.
     */
    public static Double worldGravity(GeneralServerConfig.GravityConfig config, String dimension,
                                      Player player) {
        Double base = vegetaGravity(config, dimension, player);
        double lesson = player instanceof ServerPlayer server
                ? GodKiTraining.gravity(server.m_20148_())
                : 0.0d;
        // The lesson can only raise the gravity, never lower it. With Vegeta at 10 and a lesson at
        // 20 the player gets 20; with a lesson at 5 they keep 10. With no lesson (0) a null base
        // stays null, so DragonMineZ' own handling applies.
        if (lesson > 0 && (base == null || base < lesson)) {
            return lesson;
        }
        return base;
    }

    private static Double vegetaGravity(GeneralServerConfig.GravityConfig config, String dimension,
                                        Player player) {
        Double dmz = config.getWorldGravity(dimension);
        // Only server players get our rule, so a client-side player always sees DragonMineZ'
        // value.
        if (!DIMENSION.equals(dimension) || !(player instanceof ServerPlayer server)) {
            return dmz;
        }
        // Any failure in the config or the record falls back to DragonMineZ' number, which may be
        // null. The warning uses one shared key for all players.
        try {
            Map<String, Double> perWorld = config.getGravityPerWorld();
            Rule rule = rule(LIVE, dimension,
                    perWorld != null && perWorld.containsKey(DIMENSION),
                    VegetaGravity.ENABLED.get(), acclimated(server));
            Double configuredDefault = config.getDefaultWorldGravity();
            double dmzDefault = configuredDefault == null ? 1.0d : configuredDefault;
            // oursValue only matters for VISITOR, so the visitor value is worked out only then.
            // Unset DragonMineZ numbers become 1.0.
            return ambient(rule, dmz == null ? 1.0d : dmz, dmzDefault,
                    rule == Rule.VISITOR ? visitorValue(server, dmzDefault)
                            : VegetaGravity.VALUE.get());
        } catch (Throwable e) {
            if (ReportOnce.first("vegeta-gravity-failed")) {
                DMZSparking.LOGGER.warn("[Gravity] Vegeta's gravity could not be read ({}) - DragonMineZ' own value is used.", e.toString());
            }
            return dmz;
        }
    }

    /** Whether the player's record holds the entry for Vegeta. */
    public static boolean acclimated(ServerPlayer player) {
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
        // If the root key holds something other than a compound, the player reads as not
        // acclimated.
        return data.m_128425_("dmzsparking_gravity", 10)
                && acclimatedIn(data.m_128469_("dmzsparking_gravity"),
                DIMENSION, player.m_36316_().getName());
    }

    /**
     * Reads the record without changing it. A broken record reads as not acclimated and is
     * reported once per player.
     */
    static boolean acclimatedIn(net.minecraft.nbt.CompoundTag root, String dimension, String who) {
        // 9 is the NBT list tag id, 10 compound and 8 string. A value of any other type under
        // "acclimated" counts as broken, not as absent.
        if (root.m_128441_("acclimated") && !root.m_128425_("acclimated", 9)) {
            broken(who, "acclimated is not a list");
            return false;
        }
        // An empty list has no element kind of its own and is not broken.
        if (root.m_128423_("acclimated") instanceof net.minecraft.nbt.ListTag raw
                && !raw.isEmpty() && raw.m_7264_() != 10) {
            broken(who, "acclimated holds no entries of the expected kind");
            return false;
        }
        net.minecraft.nbt.ListTag list = root.m_128437_("acclimated", 10);
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag entry = list.m_128728_(i);
            // An entry without "dim" is reported but does not stop the scan, so a later valid
            // entry still counts.
            if (!entry.m_128425_("dim", 8)) {
                broken(who, "an entry without its dimension");
            } else if (dimension.equals(entry.m_128461_("dim"))) {
                return true;
            }
        }
        return false;
    }

    private static void broken(String who, String what) {
        // A null who, as passed by check(), logs nothing. Reports are keyed per player name.
        if (who != null && ReportOnce.first("vegeta-gravity-broken:" + who)) {
            DMZSparking.LOGGER.warn("[Gravity] {}: the acclimation record is broken ({}) - read as not acclimated, left as it is.",
                    who, what);
        }
    }

    /**
     * Marks the player as used to Vegeta's gravity, or takes that away. {@code source} tells how
     * it came about.
     *
     * @return {@code true} when the record actually changed
     */
    public static boolean acclimate(ServerPlayer player, boolean on, String source) {
        net.minecraft.nbt.CompoundTag root = player.getPersistentData()
                .m_128469_("dmzsparking_gravity");
        // Game time is read from the player's level and stored with the entry. The root is changed
        // in place and only stored under the key further down.
        boolean changed = acclimate(root, DIMENSION, on, source,
                player.m_284548_().m_46467_());
        // Losing the acclimation starts the adaptation over.
        if (changed && !on) {
            // This writes into the same root, so the write-back below stores the reset together
            // with the removal.
            VegetaAdaptation.write(root, DIMENSION, 0, 0,
                    player.m_284548_().m_46467_());
        }
        if (changed) {
            // The root goes back under the key only after a change, so an unchanged record is
            // never rewritten.
            player.getPersistentData().m_128365_("dmzsparking_gravity", root);
            DMZSparking.LOGGER.info("[Gravity] {} is {} used to Vegeta's gravity ({}).",
                    player.m_36316_().getName(), on ? "now" : "no longer", source);
        }
        return changed;
    }

    /** The same on a bare root, so the check can run without a player. */
    static boolean acclimate(net.minecraft.nbt.CompoundTag root, String dimension, boolean on,
                             String source, long gameTime) {
        // A record that is not a list is left as it is.
        if (root.m_128441_("acclimated") && !root.m_128425_("acclimated", 9)) {
            return false;
        }
        // A missing list reads as empty and is stored at the end, so the first acclimate creates
        // it.
        net.minecraft.nbt.ListTag list = root.m_128437_("acclimated", 10);
        int found = -1;
        for (int i = 0; i < list.size(); i++) {
            if (dimension.equals(list.m_128728_(i).m_128461_("dim"))) {
                found = i;
                break;
            }
        }
        // Already in the wanted state means nothing to do and false is returned. A second
        // acclimate with another source keeps the first entry and its source, which the check
        // below relies on.
        if (on == (found >= 0)) {
            return false;
        }
        if (on) {
            net.minecraft.nbt.CompoundTag entry = new net.minecraft.nbt.CompoundTag();
            entry.m_128359_("dim", dimension);
            // A null source is stored as an empty string.
            entry.m_128359_("source", source == null ? "" : source);
            entry.m_128356_("gameTime", gameTime);
            list.add(entry);
        } else {
            // Only the first match is removed. This code adds an entry only when none is found, so
            // it writes at most one entry per dimension.
            list.remove(found);
        }
        root.m_128365_("acclimated", list);
        return true;
    }

    /** The gravity a visitor feels on Vegeta. */
    public static double visitorValue(ServerPlayer player, double dmzDefault) {
        return VegetaGravity.VALUE.get();
    }

    /** DragonMineZ' configured world default; 1.0 when it is unset or not loaded. */
    public static double dmzDefault() {
        try {
            // This throws while DragonMineZ' config is not loaded yet, which is why the fallback
            // is 1.0.
            Double value = ConfigManager.getServerConfig().getGravity().getDefaultWorldGravity();
            return value == null ? 1.0d : value;
        } catch (Throwable notLoaded) {
            return 1.0d;
        }
    }

    /** How this player got used to Vegeta's gravity; empty if not. */
    public static String source(ServerPlayer player) {
        // A broken or missing record gives no match here, and the result is then "".
        net.minecraft.nbt.ListTag list = player.getPersistentData().m_128469_("dmzsparking_gravity")
                .m_128437_("acclimated", 10);
        for (int i = 0; i < list.size(); i++) {
            if (DIMENSION.equals(list.m_128728_(i).m_128461_("dim"))) {
                return list.m_128728_(i).m_128461_("source");
            }
        }
        return "";
    }

    /** The rule for this player as things stand now. */
    public static Rule ruleFor(ServerPlayer player) {
        boolean entry = false;
        try {
            // Before the config is loaded there is no operator entry, so the rule can still be
            // worked out.
            Map<String, Double> perWorld = ConfigManager.getServerConfig().getGravity()
                    .getGravityPerWorld();
            entry = perWorld != null && perWorld.containsKey(DIMENSION);
        } catch (Throwable ignored) {
            // nothing loaded yet - no entry counts
        }
        // The dimension id as "namespace:path", the same form as DIMENSION.
        return rule(LIVE, player.m_9236_().m_46472_().m_135782_().toString(), entry,
                VegetaGravity.ENABLED.get(), acclimated(player));
    }

    /** Tells a visitor once, on arriving on Vegeta, how strong its gravity is. */
    @SubscribeEvent
    public static void onArrive(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !DIMENSION.equals(event.getTo().m_135782_().toString())) {
            return;
        }
        try {
            double felt = visitorValue(player, dmzDefault());
            // Hints go only to visitors who would feel more than both 1 and their own mastery.
            // With 10 felt and a mastery of 12 there is no hint.
            if (ruleFor(player) != Rule.VISITOR || felt <= Math.max(1.0d, GravityMastery.value(player))) {
                return;
            }
            net.minecraft.nbt.CompoundTag root = player.getPersistentData().m_128469_(ROOT);
            // HINTED is only ever set in this class, so the hint is shown once per player, not
            // once per visit.
            if (root.m_128471_(HINTED)) {
                return;
            }
            root.m_128379_(HINTED, true);
            player.getPersistentData().m_128365_(ROOT, root);
            // Locale.ROOT keeps the digits plain. "%.0f" rounds, so 9.6 is shown as "10".
            player.m_5661_(Component.m_237110_("message.dmzsparking.vegeta.gravity.visitor",
                            String.format(Locale.ROOT, "%.0f", felt))
                    .m_130940_(ChatFormatting.GOLD), true);
        } catch (Throwable failure) {
            // Failures are logged at debug level only, and the change of dimension goes ahead
            // regardless.
            DMZSparking.LOGGER.debug("[Gravity] arrival hint skipped for {}: {}",
                    player.m_36316_().getName(), failure.toString());
        }
    }

    /** Empty when the mixin is woven into GravityLogic, otherwise what is wrong. */
    public static List<String> wovenCheck() {
        boolean woven = false;
        for (Method method : GravityLogic.class.getDeclaredMethods()) {
            // The match uses contains rather than equals, so the woven method is found even if its
            // name carries extra text.
            if (method.getName().contains("vegetaGravityApplied")) {
                woven = true;
                break;
            }
        }
        return woven ? List.of() : List.of(
                "VegetaGravityMixin is not woven into GravityLogic - Vegeta has no gravity of its"
                        + " own; put it into dmzsparking.dmz.mixins.json with the activation");
    }

    /**
     * Self-check of the rule, the world part per rule and the acclimation record. Empty when all
     * hold; all record tests run on throwaway roots.
     */
    public static List<String> check() {
        List<String> complaints = new ArrayList<>(judge(VegetaGravity::rule));

        // Three different numbers, so a case that returns the wrong one shows up.
        double dmzValue = 7d;
        double dmzDefault = 1d;
        double ours = 10d;
        if (ambient(Rule.NOT_OURS, dmzValue, dmzDefault, ours) != dmzValue
                || ambient(Rule.DMZ_OPERATOR, dmzValue, dmzDefault, ours) != dmzValue
                || ambient(Rule.OURS_OFF, dmzValue, dmzDefault, ours) != dmzDefault
                || ambient(Rule.ACCLIMATED, dmzValue, dmzDefault, ours) != dmzDefault
                || ambient(Rule.VISITOR, dmzValue, dmzDefault, ours) != ours) {
            complaints.add("the world part per rule is not DragonMineZ' / default / ours as written in B2-B4");
        }

        // Acclimating writes one entry for Vegeta and nothing else.
        net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
        // A null who keeps the self-check from logging broken-record warnings.
        if (acclimatedIn(root, DIMENSION, null)) {
            complaints.add("a missing acclimation record reads as acclimated");
        }
        // Acclimating once must change the record, and a second call must not. The entry must
        // count only for Vegeta.
        if (!acclimate(root, DIMENSION, true, "operator", 5)
                || acclimate(root, DIMENSION, true, "prologue", 6)
                || !acclimatedIn(root, DIMENSION, null)
                || acclimatedIn(root, "minecraft:overworld", null)
                || root.m_128437_("acclimated", 10).size() != 1) {
            complaints.add("acclimating is not one entry for Vegeta, written once");
        }
        // Removing must change the record once, and removing again must not.
        if (!acclimate(root, DIMENSION, false, "operator", 7)
                || acclimatedIn(root, DIMENSION, null)
                || acclimate(root, DIMENSION, false, "operator", 8)) {
            complaints.add("taking the acclimation away does not remove exactly the one entry, once");
        }
        // A broken record reads as not acclimated and is left as it is.
        net.minecraft.nbt.CompoundTag wrongType = new net.minecraft.nbt.CompoundTag();
        wrongType.m_128359_("acclimated", DIMENSION);
        net.minecraft.nbt.CompoundTag noDim = new net.minecraft.nbt.CompoundTag();
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        net.minecraft.nbt.CompoundTag entry = new net.minecraft.nbt.CompoundTag();
        entry.m_128359_("source", "prologue");
        list.add(entry);
        noDim.m_128365_("acclimated", list);
        // The state to compare wrongType against after the calls below. It must still be equal
        // afterwards.
        net.minecraft.nbt.CompoundTag kept = wrongType.m_6426_();
        if (acclimatedIn(wrongType, DIMENSION, null) || acclimatedIn(noDim, DIMENSION, null)
                || acclimate(wrongType, DIMENSION, true, "operator", 1)
                || !wrongType.equals(kept)) {
            complaints.add("a broken acclimation record reads as acclimated, or is rewritten");
        }
        return complaints;
    }

    /**
     * Complaints about a rule; empty when it behaves like {@link #rule} should.
     *
     * @param rule the rule to judge - {@link #rule} itself, or a wrong one in {@link #checkCatches}
     */
    static List<String> judge(RuleFn rule) {
        List<String> out = new ArrayList<>();
        // Covers all eight flag combinations, both with the lock off and in five other worlds
        // including "".
        for (boolean entry : new boolean[]{false, true}) {
            for (boolean on : new boolean[]{false, true}) {
                for (boolean used : new boolean[]{false, true}) {
                    if (rule.pick(false, DIMENSION, entry, on, used) != Rule.NOT_OURS) {
                        out.add("the rule acts while the mechanism is locked");
                    }
                    for (String other : new String[]{"minecraft:overworld", "minecraft:the_nether",
                            "dragonminez:time_chamber", "dragonminez:namek", ""}) {
                        if (rule.pick(true, other, entry, on, used) != Rule.NOT_OURS) {
                            out.add("the rule acts in " + other);
                        }
                    }
                }
            }
        }
        // An operator's entry for Vegeta counts for everyone, whatever switch and acclimation say.
        if (rule.pick(true, DIMENSION, true, true, true) != Rule.DMZ_OPERATOR
                || rule.pick(true, DIMENSION, true, false, false) != Rule.DMZ_OPERATOR) {
            out.add("an operator's entry for Vegeta does not count for everyone");
        }
        // Switched off means the default for everyone.
        if (rule.pick(true, DIMENSION, false, false, false) != Rule.OURS_OFF
                || rule.pick(true, DIMENSION, false, false, true) != Rule.OURS_OFF) {
            out.add("our switch off does not give everyone the default");
        }
        // Acclimated and visitor must be told apart.
        if (rule.pick(true, DIMENSION, false, true, true) != Rule.ACCLIMATED
                || rule.pick(true, DIMENSION, false, true, false) != Rule.VISITOR) {
            out.add("acclimated and visitor are not told apart under our default");
        }
        return out;
    }

    /** Empty when {@link #judge} catches each of three wrong rules. */
    public static List<String> checkCatches() {
        // Each wrong rule must fail at least one test in judge(). If one passes, judge is too
        // weak.
        RuleFn acclimatedBeatsOperator = (
                live, d, e, o, a) -> live && DIMENSION.equals(d)
                ? a ? Rule.ACCLIMATED : e ? Rule.DMZ_OPERATOR : o ? Rule.VISITOR : Rule.OURS_OFF
                : Rule.NOT_OURS;
        RuleFn everywhere = (
                live, d, e, o, a) -> !live ? Rule.NOT_OURS :
                e ? Rule.DMZ_OPERATOR : !o ? Rule.OURS_OFF : a ? Rule.ACCLIMATED : Rule.VISITOR;
        RuleFn ignoresLock = (
                live, d, e, o, a) -> !DIMENSION.equals(d) ? Rule.NOT_OURS :
                e ? Rule.DMZ_OPERATOR : !o ? Rule.OURS_OFF : a ? Rule.ACCLIMATED : Rule.VISITOR;
        if (judge(acclimatedBeatsOperator).isEmpty()
                || judge(everywhere).isEmpty()
                || judge(ignoresLock).isEmpty()) {
            return List.of("the gravity check does not catch a rule where acclimation beats the"
                    + " operator, that acts in every world, or that ignores the lock");
        }
        return List.of();
    }
}
