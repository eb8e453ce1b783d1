package com.nornelio.dmzsparking.living;

import com.nornelio.dmzsparking.companion.CompanionBody;
import com.nornelio.dmzsparking.entity.VegetaFigure;
import com.nornelio.dmzsparking.testbau.NamedFigures;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Decides which entities are kept from DragonMineZ' capture: sheltered residents, recorded named figures that are
 * not test figures, and companions. Players, ordinary residents and everything else are left to DragonMineZ.
 */
public final class ProtectedFigures {

    public enum Kind { PLAYER, RESIDENT, NAMED_FIGURE, COMPANION, OTHER }

    /**
     * What is known about an entity. Kept apart from the rule so that the rule can be checked against the whole
     * table of cases.
     */
    public record Seen(Kind kind, boolean sheltered, boolean recordedBody, boolean testFigure) {}

    private ProtectedFigures() {}

    /** Is this target to be kept from DragonMineZ' capture? */
    public static boolean isProtected(Entity target) {
        return target != null && target.m_9236_() instanceof ServerLevel && shields(seen(target));
    }

    /** Everything that speaks for the target. */
    static Seen seen(Entity e) {
        // The first matching check decides the kind, so a player is never protected, whatever else
        // it is or carries.
        if (e instanceof Player) return new Seen(Kind.PLAYER, false, false, false);
        if (e instanceof CompanionBody)
            return new Seen(Kind.COMPANION, false, false, false);
        if (e instanceof VegetaFigure figure)
            return new Seen(Kind.NAMED_FIGURE, false, NamedFigures.isRecordedBody(figure),
                    figure.testRun() != null);
        // A resident is known by its tag; one outside a server level falls through to OTHER.
        if (e.m_19880_().contains("dmzsparking.resident") && e.m_9236_() instanceof ServerLevel level)
            return new Seen(Kind.RESIDENT, Village.sheltered(level, e), false, false);
        return new Seen(Kind.OTHER, false, false, false);
    }

    /** Is this target to be kept from DragonMineZ' capture? */
    public static boolean shields(Seen s) {
        // The switch covers every Kind, so a new kind will not compile until it gets a case here.
        return switch (s.kind()) {
            case PLAYER -> false;
            case COMPANION -> true;
            // a second body of a name or a test figure is not protected
            case NAMED_FIGURE -> s.recordedBody() && !s.testFigure();
            case RESIDENT -> s.sheltered();
            case OTHER -> false;
        };
    }

    /** Returns null for a protected target, otherwise the target unchanged; null stays null. */
    public static <T extends Entity> T spare(T captured) {
        return filter(captured, ProtectedFigures::isProtected);
    }

    /** Testable core of {@link #spare}, separate from the isProtected decision. */
    static <T> T filter(T captured, Predicate<? super T> isProtected) {
        // The predicate is never called with null; a null target is returned as null.
        return captured != null && isProtected.test(captured) ? null : captured;
    }

    // ------------------------------------------------------------------------------------- check

    private record Case(String what, Seen seen, boolean taken) {}

    /**
     * taken is the expected answer of shields: true means kept from DragonMineZ' capture.
     */
    private static final List<Case> CASES = List.of(
            new Case("Bardock's team (sheltered resident)", new Seen(Kind.RESIDENT, true, false, false), true),
            new Case("an ordinary resident of Vegeta", new Seen(Kind.RESIDENT, false, false, false), false),
            new Case("King Vegeta / Gine (recorded body)", new Seen(Kind.NAMED_FIGURE, false, true, false), true),
            new Case("a second body of a named figure", new Seen(Kind.NAMED_FIGURE, false, false, false), false),
            new Case("a test figure", new Seen(Kind.NAMED_FIGURE, false, true, true), false),
            new Case("a player's companion (D4)", new Seen(Kind.COMPANION, false, false, false), true),
            new Case("a player", new Seen(Kind.PLAYER, false, false, false), false),
            new Case("a player read with every flag set", new Seen(Kind.PLAYER, true, true, false), false),
            new Case("a DragonMineZ figure or a mob", new Seen(Kind.OTHER, false, false, false), false));

    /**
     * One line per case where the rule disagrees with the table; an empty list means the rule
     * matches every case.
     */
    private static List<String> against(Predicate<Seen> rule) {
        var wrong = new ArrayList<String>();
        for (var c : CASES)
            if (rule.test(c.seen) != c.taken)
                wrong.add(c.what + (c.taken ? " is left to DragonMineZ' capture" : " is taken from DragonMineZ' capture"));
        return wrong;
    }

    public static List<String> check() {
        // The real rule must pass the table, while the three rules below must fail it, or the
        // table cannot tell rules apart.
        var wrong = new ArrayList<>(against(ProtectedFigures::shields));

        // a table that wrong rules also pass proves nothing
        if (against(s -> true).isEmpty()) wrong.add("counter-check: a filter for everyone passes the table - it proves nothing");
        if (against(s -> false).isEmpty()) wrong.add("counter-check: a filter for nobody passes the table - it proves nothing");
        // Only the player rows can catch this rule, so they must stay in the table.
        if (against(s -> s.kind() == Kind.PLAYER || shields(s)).isEmpty())
            wrong.add("counter-check: a filter that also takes players passes the table - it proves nothing");

        // filter: a protected target becomes null, others pass unchanged, null stays null
        var kept = new Object();
        // Compared by identity: filter must hand back the very same object, not an equal one.
        var shielded = new Object();
        Predicate<Object> only = o -> o == shielded;
        if (filter(shielded, only) != null) wrong.add("a protected target still reaches DragonMineZ' capture");
        if (filter(kept, only) != kept) wrong.add("an unprotected target does not reach DragonMineZ' capture unchanged");
        if (filter(null, o -> true) != null) wrong.add("DragonMineZ' 'no target' does not stay 'no target'");
        return wrong;
    }
}
