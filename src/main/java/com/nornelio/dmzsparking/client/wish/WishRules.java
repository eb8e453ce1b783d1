package com.nornelio.dmzsparking.client.wish;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.C2S.GrantWishC2S;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.wishes.AttributePointsWish;
import com.dragonminez.common.wish.wishes.AttributesWish;
import com.dragonminez.common.wish.wishes.ChangeDifficultyWish;
import com.dragonminez.common.wish.wishes.CommandWish;
import com.dragonminez.common.wish.wishes.ItemListWish;
import com.dragonminez.common.wish.wishes.ItemWish;
import com.dragonminez.common.wish.wishes.MultiItemWish;
import com.dragonminez.common.wish.wishes.PassiveResetWish;
import com.dragonminez.common.wish.wishes.ReCustomizeWish;
import com.dragonminez.common.wish.wishes.RelocateStatsWish;
import com.dragonminez.common.wish.wishes.ResetStoryWish;
import com.dragonminez.common.wish.wishes.ReviveWish;
import com.dragonminez.common.wish.wishes.SkillWish;
import com.dragonminez.common.wish.wishes.TPSWish;

import io.netty.buffer.Unpooled;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

/**
 * The rules of the wish screen that have nothing to do with the window itself: how wishes are
 * grouped into themes, marked, and whether they need to be confirmed. Kept apart from the Screen so
 * the rules can be checked on their own; {@link #check()} holds them against DragonMineZ' classes.
 */
public final class WishRules {

    private WishRules() {
    }

    /** One topic a wish belongs to. */
    public enum Theme {
        POWER, ITEMS, CHARACTER, STORY, LIFE, WORLD, OTHER
    }

    /** What the screen shows on a wish. */
    public enum Mark {
        ONLY_YOU,
        OTHERS,
        WORLD,
        CANNOT_UNDO,
        /** A type this mod knows that would have no effect for this player. */
        NO_EFFECT,
        /** DragonMineZ itself will not grant this wish. */
        LOCKED,
        /** A type this mod does not know. */
        UNKNOWN
    }

    /** Switches for how this mod's wish screen behaves. */
    public static final class Open {
        public static final boolean LOCK_ADVISORIES = false;
        public static final boolean TELL_NEARBY = false;
        public static final boolean DAIMA_EXTRAS = false;
        public static final boolean SHOW_EMPTY_WORLD = false;

        private Open() {
        }
    }

    /**
     * One wish type. {@code marks} is what the screen shows on it; {@code theme} is the tab it is
     * in.
     */
    public record Kind(Theme theme, Set<Mark> marks) {

        /**
         * Ask before sending a chosen set at all? Yes for anything that touches others or the world,
         * cannot be undone, is of an unknown type, or would have no effect. LOCKED alone does not ask.
         */
        public boolean needsConfirm() {
            // ONLY_YOU and LOCKED are the only marks that never ask; a new mark asks only once it
            // is added to this test.
            return marks.contains(Mark.OTHERS) || marks.contains(Mark.WORLD)
                    || marks.contains(Mark.CANNOT_UNDO) || marks.contains(Mark.UNKNOWN)
                    || marks.contains(Mark.NO_EFFECT);
        }
    }

    /** Theme and marks of every type DragonMineZ knows. */
    private static final Map<String, Kind> KINDS = Map.ofEntries(
            Map.entry("attributes", kind(Theme.POWER, Mark.ONLY_YOU)),
            Map.entry("attributepoints", kind(Theme.POWER, Mark.ONLY_YOU)),
            Map.entry("tps", kind(Theme.POWER, Mark.ONLY_YOU)),
            Map.entry("skill", kind(Theme.POWER, Mark.ONLY_YOU)),
            Map.entry("item_list_wish", kind(Theme.ITEMS, Mark.ONLY_YOU)),
            Map.entry("item", kind(Theme.ITEMS, Mark.ONLY_YOU)),
            Map.entry("multi_wish", kind(Theme.ITEMS, Mark.ONLY_YOU)),
            Map.entry("passivereset", kind(Theme.CHARACTER, Mark.ONLY_YOU, Mark.CANNOT_UNDO)),
            Map.entry("recustomize", kind(Theme.CHARACTER, Mark.ONLY_YOU)),
            Map.entry("relocatestats", kind(Theme.CHARACTER, Mark.ONLY_YOU, Mark.CANNOT_UNDO)),
            Map.entry("changedifficulty", kind(Theme.STORY, Mark.ONLY_YOU)),
            Map.entry("resetstory", kind(Theme.STORY, Mark.ONLY_YOU, Mark.CANNOT_UNDO)),
            Map.entry("revive", kind(Theme.LIFE, Mark.OTHERS)),
            Map.entry("command", kind(Theme.OTHER, Mark.OTHERS, Mark.WORLD)));

    /** DragonMineZ' wish types, in the order {@link #checkTypesAgainstDmz} builds their classes. */
    public static final List<String> DMZ_TYPES = List.of("attributes", "attributepoints", "tps", "skill",
            "item_list_wish", "item", "multi_wish", "passivereset", "recustomize", "relocatestats",
            "changedifficulty", "resetstory", "revive", "command");

    /**
     * Set.copyOf gives an unmodifiable set, so a Kind's marks cannot change once built; a mark
     * given twice counts once.
     */
    private static Kind kind(Theme theme, Mark... marks) {
        return new Kind(theme, Set.copyOf(Arrays.asList(marks)));
    }

    /** The marks and the theme of a type. A type nobody knows is marked UNKNOWN. */
    public static Kind classify(String type, boolean locked) {
        // Without an Idle this never adds NO_EFFECT.
        return classify(type, locked, Idle.NONE);
    }

    /**
     * The marks and the theme of a type, with NO_EFFECT added when the wish would change nothing
     * for this player.
     */
    public static Kind classify(String type, boolean locked, Idle idle) {
        Kind plain = classifyPlain(type, locked);
        // A null idle counts as NONE, so callers without the numbers get the plain marks.
        if (idle == null || idle == Idle.NONE) {
            return plain;
        }
        // NO_EFFECT is added on top of whatever the plain marks are, so an idle wish of an unknown
        // or locked type keeps UNKNOWN or LOCKED as well.
        EnumSet<Mark> marks = EnumSet.of(Mark.NO_EFFECT);
        marks.addAll(plain.marks());
        return new Kind(plain.theme(), Set.copyOf(marks));
    }

    /** Why a wish would change nothing for this player. */
    public enum Idle {
        NONE,
        /** A {@code skill} wish with no character. */
        NO_CHARACTER,
        /** An {@code attributes}, {@code attributepoints} or {@code tps} wish that gives nothing. */
        NOTHING_GIVEN,
        /** A {@code skill} wish for a level the player has reached. */
        SKILL_REACHED
    }

    /** Whether a wish of this type with these numbers would change nothing, and why. */
    public static Idle idle(String type, int amount, boolean hasCharacter, int skillNow, int skillWish) {
        if (type == null) {
            return Idle.NONE;
        }
        switch (type) {
            case "attributes":
            case "attributepoints":
                // For attributes a negative amount counts as nothing too: -2 is NOTHING_GIVEN.
                return amount <= 0 ? Idle.NOTHING_GIVEN : Idle.NONE;
            case "tps":
                // For tps only exactly zero counts as nothing, so a negative amount is NONE.
                return amount == 0 ? Idle.NOTHING_GIVEN : Idle.NONE;
            case "skill":
                // The character comes first: without one the levels are never compared.
                if (!hasCharacter) {
                    return Idle.NO_CHARACTER;
                }
                // Equal levels count as reached: now 3, wish 3 gives SKILL_REACHED; now 2, wish 3
                // gives NONE.
                return skillNow >= skillWish ? Idle.SKILL_REACHED : Idle.NONE;
            // Every other type, unknown ones included, is never idle.
            default:
                return Idle.NONE;
        }
    }

    private static Kind classifyPlain(String type, boolean locked) {
        // A map from Map.ofEntries throws on get(null), so a null type has to become "unknown"
        // before the lookup.
        Kind base = type == null ? null : KINDS.get(type);
        Theme theme = base == null ? Theme.OTHER : base.theme();
        EnumSet<Mark> marks = EnumSet.noneOf(Mark.class);
        // An unknown type gets theme OTHER, the tab it shares with command, and no other mark but
        // UNKNOWN and maybe LOCKED.
        if (base == null) {
            marks.add(Mark.UNKNOWN);
        } else {
            marks.addAll(base.marks());
        }
        if (locked) {
            marks.add(Mark.LOCKED);
        }
        return new Kind(theme, Set.copyOf(marks));
    }

    /** Does any of the chosen wishes need a confirmation? */
    public static boolean needsConfirm(List<Kind> chosen) {
        for (Kind kind : chosen) {
            if (kind.needsConfirm()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The TP factor after {@code countNow} story resets already made and {@code resetsInGrant} more
     * that come with the wishes asked for. {@code perReset} is DragonMineZ' multiplier per story
     * reset; without a finite value the factor is unknown.
     */
    public static double storyFactor(Double perReset, int countNow, int resetsInGrant) {
        // Negative counts are clamped to zero: countNow -2 with resetsInGrant 1 counts as one
        // reset.
        int count = Math.max(0, countNow) + Math.max(0, resetsInGrant);
        // This comes before the multiplier test, so with no reset the factor is 1.0 even when the
        // multiplier is null or not finite.
        if (count <= 0) {
            return 1.0;
        }
        if (perReset == null || !Double.isFinite(perReset)) {
            return Double.NaN; // no usable multiplier: show that it is unknown
        }
        // Example: perReset 0.75, two resets made, one in the grant gives 0.75^3 = 0.421875.
        return Math.pow(perReset, count);
    }

    /** A factor as text for a line in the hover: "?" when unknown. */
    public static String factorText(double factor) {
        // NaN has to be answered here: new BigDecimal(double) throws NumberFormatException for it.
        if (Double.isNaN(factor)) {
            return "?";
        }
        if (factor == 0.0) {
            return "0";
        }
        // Short decimals stay as they are, longer ones are rounded to two significant digits.
        BigDecimal exact = new BigDecimal(factor);
        // new BigDecimal(double) holds the exact binary value. 0.5 has scale 1 and 0.125 scale 3
        // and stay as they are; 0.421875 has scale 6 and shows as 0.42; 0.5^12 = 0.000244140625
        // has scale 12 and shows as 0.00024.
        BigDecimal shown = exact.scale() <= 4 ? exact : exact.round(new MathContext(2));
        // toPlainString keeps small factors readable as 0.00024 instead of 2.4E-4.
        return shown.stripTrailingZeros().toPlainString();
    }

    /** The packet's encoded bytes. Releases the buffer it wrote into. */
    public static byte[] bytes(GrantWishC2S packet) {
        // Unpooled.buffer grows as the encoder writes, so no size has to be known up front.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        try {
            GrantWishC2S.encode(packet, buf);
            byte[] out = new byte[buf.readableBytes()];
            // getBytes with an absolute index copies without moving the reader index;
            // readableBytes is everything written, since nothing has been read.
            buf.getBytes(0, out);
            return out;
        } finally {
            // Released in finally so the buffer is freed even when encoding throws; the returned
            // array is a copy and stays valid after the release.
            buf.release();
        }
    }

    /** Checks the rules against themselves and against DragonMineZ; returns what is broken. */
    public static List<String> check() {
        // Each check adds to this list instead of throwing, so one run reports every broken rule;
        // an empty list means all held.
        List<String> broken = new ArrayList<>();
        checkThemes(broken);
        checkTypesAgainstDmz(broken);
        checkConfirmMatrix(broken);
        checkStoryFactor(broken);
        checkPicksAndPacket(broken);
        checkIdle(broken);
        return broken;
    }

    /** The marks for wishes that would change nothing. */
    private static void checkIdle(List<String> broken) {
        // A skill at or below the player's level is named, one above it is not.
        if (idle("skill", 0, true, 3, 3) != Idle.SKILL_REACHED || idle("skill", 0, true, 5, 3) != Idle.SKILL_REACHED
                || idle("skill", 0, true, 2, 3) != Idle.NONE) {
            broken.add("a skill wish at or below the player's level is not told apart from one that raises it");
        }
        // No character: a skill wish does nothing.
        if (idle("skill", 0, false, 0, 3) != Idle.NO_CHARACTER) {
            broken.add("a skill wish without a character is not named as doing nothing");
        }
        // An amount of nothing is nothing; a real amount is not.
        if (idle("attributes", 0, true, 0, 0) != Idle.NOTHING_GIVEN
                || idle("attributepoints", -2, true, 0, 0) != Idle.NOTHING_GIVEN
                || idle("tps", 0, true, 0, 0) != Idle.NOTHING_GIVEN
                || idle("attributes", 5, true, 0, 0) != Idle.NONE || idle("tps", 500, true, 0, 0) != Idle.NONE) {
            broken.add("an amount of nothing is not named, or a real amount is");
        }
        // Types without these numbers are never called idle.
        for (String type : List.of("item", "item_list_wish", "multi_wish", "revive", "command", "resetstory", "passivereset")) {
            if (idle(type, 0, true, 0, 0) != Idle.NONE) {
                broken.add("a " + type + " wish is called idle on numbers it does not have");
            }
        }
        // An idle wish is marked and asked about, but not locked.
        Kind idleItem = classify("attributes", false, Idle.NOTHING_GIVEN);
        if (!idleItem.marks().contains(Mark.NO_EFFECT) || !idleItem.needsConfirm()
                || idleItem.marks().contains(Mark.LOCKED)) {
            broken.add("a wish without effect is not marked and asked about, or is locked");
        }
        // And the gate stays where it was for every wish that does something.
        if (classify("attributes", false, Idle.NONE).needsConfirm()) {
            broken.add("Gegenprobe: a wish with an effect now asks for a confirmation");
        }
    }

    private static void checkThemes(List<String> broken) {
        for (String type : DMZ_TYPES) {
            Kind kind = classify(type, false);
            // Only command may land in OTHER; any other type there is missing from KINDS.
            if (kind.theme() == Theme.OTHER && !"command".equals(type)) {
                broken.add("type " + type + " has no theme");
            }
            if (kind.marks().contains(Mark.UNKNOWN)) {
                broken.add("type " + type + " counted as unknown");
            }
        }
        // The loop only walks DMZ_TYPES, so this catches a type added to KINDS alone.
        if (KINDS.size() != DMZ_TYPES.size()) {
            broken.add("theme table holds " + KINDS.size() + " types, DragonMineZ knows " + DMZ_TYPES.size());
        }
        // A type nobody has seen says so instead of coming up empty.
        Kind unknown = classify("something_new", false);
        if (unknown.theme() != Theme.OTHER || !unknown.marks().contains(Mark.UNKNOWN) || !unknown.needsConfirm()) {
            broken.add("an unknown type is not OTHER, marked and confirmed");
        }
        // A lock is shown where DragonMineZ locks, and only there.
        if (!classify("revive", true).marks().contains(Mark.LOCKED)) {
            broken.add("DragonMineZ' revive lock is not shown");
        }
        if (classify("item", false).marks().contains(Mark.LOCKED)) {
            broken.add("a wish is locked that DragonMineZ does not lock");
        }
    }

    /** The table's types are the ones DragonMineZ' wish classes report, in the same order. */
    private static void checkTypesAgainstDmz(List<String> broken) {
        try {
            // These must be built in the order of DMZ_TYPES, because the loop below compares index
            // by index; only getType() of each object is read.
            List<Wish> made = List.of(
                    new AttributesWish("n", "d", 1),
                    new AttributePointsWish("n", "d", 1),
                    new TPSWish("n", "d", 1),
                    new SkillWish("n", "d", "fly", 1),
                    new ItemListWish("n", "d", new ArrayList<>()),
                    new ItemWish("n", "d", "minecraft:stone", 1),
                    new MultiItemWish("n", "d", new ArrayList<>()),
                    new PassiveResetWish("n", "d"),
                    new ReCustomizeWish("n", "d"),
                    new RelocateStatsWish("n", "d"),
                    new ChangeDifficultyWish("n", "d"),
                    new ResetStoryWish("n", "d"),
                    new ReviveWish("n", "d", 1),
                    new CommandWish("n", "d", new String[]{"say x"}));
            for (int i = 0; i < made.size(); i++) {
                String type = made.get(i).getType();
                if (!DMZ_TYPES.get(i).equals(type)) {
                    broken.add(made.get(i).getClass().getSimpleName() + " has type " + type
                            + ", the table says " + DMZ_TYPES.get(i));
                }
            }
        } catch (RuntimeException | LinkageError failure) {
            // LinkageError is caught as well, so DragonMineZ classes that are absent or have
            // changed constructors end up as one entry instead of stopping the check.
            broken.add("DragonMineZ' wish classes could not be built: " + failure);
        }
    }

    /** Which types ask for a confirmation, alone and mixed with others. */
    private static void checkConfirmMatrix(List<String> broken) {
        // These five are the types whose marks hold OTHERS, WORLD or CANNOT_UNDO; a change of
        // marks in KINDS must be made here too.
        Set<String> asks = Set.of("passivereset", "relocatestats", "resetstory", "revive", "command");
        for (String type : DMZ_TYPES) {
            boolean confirm = needsConfirm(List.of(classify(type, false)));
            if (confirm != asks.contains(type)) {
                broken.add("confirmation for " + type + " is " + confirm + ", the matrix says " + asks.contains(type));
            }
        }
        // One wish that asks makes the whole set ask, and an empty set asks about nothing.
        if (needsConfirm(List.of(classify("item_list_wish", false), classify("attributes", false)))) {
            broken.add("items and power alone ask for a confirmation");
        }
        if (!needsConfirm(List.of(classify("item_list_wish", false), classify("resetstory", false), classify("attributes", false)))) {
            broken.add("one irreversible wish among three does not ask");
        }
        if (needsConfirm(List.of())) {
            broken.add("nothing chosen asks for a confirmation");
        }
    }

    /** The story reset factor, on its own and against DragonMineZ' own multiplier. */
    private static void checkStoryFactor(List<String> broken) {
        // Example row: 0.5 with two resets made and one in the grant is 0.5^3 = 0.125.
        double[][] cases = {
                // perReset, countNow, resetsInGrant, expected
                {0.5, 0, 1, 0.5},
                {0.5, 1, 1, 0.25},
                {0.5, 0, 2, 0.25},
                {0.5, 2, 1, 0.125},
                {0.75, 2, 1, 0.421875},
                {1.0, 3, 1, 1.0},
                {0.5, 0, 0, 1.0}
        };
        for (double[] c : cases) {
            double got = storyFactor(c[0], (int) c[1], (int) c[2]);
            // Powers of 0.5 and 0.75 are exact in binary, so the tolerance only absorbs rounding
            // in Math.pow.
            if (Math.abs(got - c[3]) > 1e-12) {
                broken.add("story factor " + c[0] + "^(" + (int) c[1] + "+" + (int) c[2] + ") = " + got + ", expected " + c[3]);
            }
        }
        // No multiplier known: say it is unknown, unless there is no reset at all.
        if (!Double.isNaN(storyFactor(null, 0, 1)) || storyFactor(null, 0, 0) != 1.0) {
            broken.add("an unknown server value is not shown as unknown");
        }
        if (!"0.5".equals(factorText(0.5)) || !"0.125".equals(factorText(0.125))
                || !"?".equals(factorText(Double.NaN)) || "0".equals(factorText(Math.pow(0.5, 12)))) {
            broken.add("factor text reads wrong");
        }
        // The factor we warn with must match DragonMineZ' own multiplier after each reset.
        try {
            Double perReset = ConfigManager.getServerConfig().getGameplay().getStoryResetTPMultiplier();
            PlayerQuestData data = new PlayerQuestData();
            // DragonMineZ' multiplier is read before markStoryReset, so in round k it stands for k
            // resets; rounds 0 to 3 cover four counts.
            for (int k = 0; k <= 3; k++) {
                double dmz = data.tpRewardMultiplier();
                double ours = storyFactor(perReset, 0, k);
                if (Math.abs(dmz - ours) > 1e-12) {
                    broken.add("after " + k + " story resets DragonMineZ multiplies by " + dmz + ", our warning says " + ours);
                }
                // The stored reset count gives the same factor back.
                if (Math.abs(storyFactor(perReset, data.getStoryResetCount(), 0) - dmz) > 1e-12) {
                    broken.add("the counter read back differs from DragonMineZ' factor after " + k + " resets");
                }
                // Advances DragonMineZ' own counter for the next round.
                data.markStoryReset();
            }
        } catch (RuntimeException | LinkageError failure) {
            broken.add("DragonMineZ' story reset factor could not be read: " + failure);
        }
    }

    /** The numbers, the clicking and the handshake with the server's decoder. */
    private static void checkPicksAndPacket(List<String> broken) {
        // Fixed UUIDs make both packets carry the same bytes for the same picks.
        UUID a = new UUID(1L, 1L);
        UUID b = new UUID(2L, 2L);
        UUID c = new UUID(3L, 3L);

        // One wish: a new pick replaces the old one, a second click on it takes it back.
        WishPicks shenron = WishPicks.of(1, List.of(spec(true, 0), spec(true, 0), spec(true, 0), spec(true, 0)));
        shenron.add(0);
        shenron.add(3);
        // After picks 0 and 3 only 3 remains, with one empty target list.
        expect(broken, "shenron replace", shenron, List.of(3), List.of(List.of()));
        shenron.add(3);
        expect(broken, "shenron take back", shenron, List.of(), List.of());

        // Three wishes: a repeatable wish can be picked again, removeLastOf takes one back,
        // and a non-repeatable one toggles.
        WishPicks porunga = WishPicks.of(3, List.of(spec(true, 0), spec(false, 0), spec(true, 0)));
        porunga.add(0);
        porunga.add(0);
        porunga.add(0);
        porunga.add(2);
        // The dragon grants three, so the fourth pick (2) is not taken.
        expect(broken, "porunga repeat", porunga, List.of(0, 0, 0), List.of(List.of(), List.of(), List.of()));
        porunga.removeLastOf(0);
        porunga.add(1);
        porunga.add(1);
        // removeLastOf leaves 0, 0; wish 1 is not repeatable, so the second click takes the first
        // back out.
        expect(broken, "non-repeatable toggles", porunga, List.of(0, 0), List.of(List.of(), List.of()));

        // Revive: slots with targets are chosen on the picker, and our packet must match the one
        // DragonMineZ' constructor builds from the same lists.
        WishPicks life = WishPicks.of(3, List.of(spec(true, 0), spec(true, 3), spec(true, 1)));
        life.add(1);
        // Slot 1 allows three targets; with no target list set the pick is not taken.
        expect(broken, "revive locked without targets", life, List.of(), List.of());
        life.setTargets(List.of(a, b, c));
        life.add(0);
        life.add(1);
        life.add(2);
        // Slot 0 allows no targets, so the first picker belongs to slot 1.
        if (life.confirmPressed() != WishPicks.Step.PICKER || life.pickerSlot() != 1) {
            broken.add("first revive slot does not open the target choice");
        }
        // Targets stay in the order they are chosen, b before a, and that order reaches the packet
        // bytes.
        life.togglePick(b);
        life.togglePick(a);
        if (life.confirmPressed() != WishPicks.Step.PICKER || life.pickerSlot() != 2) {
            broken.add("second revive slot does not open the target choice");
        }
        life.togglePick(a); // taken back
        life.togglePick(c);
        if (life.confirmPressed() != WishPicks.Step.READY) {
            broken.add("all targets chosen but not ready");
        }
        expect(broken, "revive targets", life, List.of(0, 1, 2), List.of(List.of(), List.of(b, a), List.of(c)));
        // Both packets carry the same id and screen id, so only the picks can make their bytes
        // differ.
        byte[] ours = bytes(life.packet(77, "porunga"));
        byte[] direct = bytes(new GrantWishC2S(77, "porunga", new ArrayList<>(List.of(0, 1, 2)),
                new ArrayList<>(List.of(List.of(), List.of(b, a), List.of(c)))));
        if (!Arrays.equals(ours, direct)) {
            broken.add("our packet's bytes differ from DragonMineZ' constructor with the same picks");
        }
        // The decoded packet is encoded again and compared as bytes, so any field the decoder
        // drops or changes shows up.
        GrantWishC2S back = GrantWishC2S.decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(ours)));
        if (!Arrays.equals(bytes(back), ours)) {
            broken.add("DragonMineZ' decoder does not read our packet back unchanged");
        }

        // Picks whose targets are gone are dropped.
        life.setTargets(List.of());
        // Slots 1 and 2 need targets and lose their picks; slot 0 needs none and stays.
        expect(broken, "targets gone", life, List.of(0), List.of(List.of()));

        // Fewer picks than the dragon grants are not sent.
        WishPicks short3 = WishPicks.of(3, List.of(spec(true, 0)));
        short3.add(0);
        // Three wishes are granted but only one is picked, so confirming does nothing.
        if (short3.confirmPressed() != WishPicks.Step.NONE) {
            broken.add("fewer picks than the dragon's count would send");
        }
    }

    private static WishPicks.Spec spec(boolean repeatable, int maxTargets) {
        return new WishPicks.Spec(repeatable, maxTargets);
    }

    private static void expect(List<String> broken, String what, WishPicks picks, List<Integer> indices, List<List<UUID>> targets) {
        // List.equals compares in order, so the same picks in another order count as different.
        if (!picks.indices().equals(indices) || !picks.targets().equals(targets)) {
            broken.add(what + ": " + picks.indices() + " " + picks.targets() + ", DragonMineZ would hold " + indices + " " + targets);
        }
    }
}
