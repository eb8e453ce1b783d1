/*
 * Decides who may give up a stage fight: only the controller of a session in the FIGHTING state.
 * check walks one StageSession through the free, reserved, fighting and freed states, tests a rule
 * at each, and confirms that a looser mutant rule is caught.
 */
package com.nornelio.dmzsparking.story;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;

public final class GiveUpRule {

    private GiveUpRule() {
    }

    public static boolean may(StageSession session, UUID who) {
        // A null session or id is refused, and a reservation alone does not allow giving up.
        return session != null && who != null
                && session.state() == StageSession.State.FIGHTING
                && who.equals(session.controller());
    }

    /**
     * Takes any rule, so the same scenario can judge both the real rule and the mutant.
     */
    static List<String> check(BiPredicate<StageSession, UUID> rule) {
        List<String> wrong = new ArrayList<>();
        UUID lead = UUID.randomUUID();
        UUID member = UUID.randomUUID();
        UUID stranger = UUID.randomUUID();
        StageSession s = new StageSession("check");
        if (rule.test(s, lead)) {
            wrong.add("a free stage can be given up");
        }
        s.reserve(lead, List.of(lead, member), 0);
        if (rule.test(s, lead)) {
            wrong.add("a reservation (no fight yet) can be given up");
        }
        // lead starts the fight, and only lead is expected to pass; member, stranger and null must
        // all fail.
        s.fight(lead, List.of(lead, member), 10);
        if (!rule.test(s, lead) || rule.test(s, member)
                || rule.test(s, stranger) || rule.test(s, null)) {
            wrong.add("the running fight: its starter cannot give up, or a member or a stranger can");
        }
        s.free();
        if (rule.test(s, lead)) {
            wrong.add("a fight already given up can be given up again");
        }
    return wrong;
    }

    public static List<String> check() {
        List<String> wrong = check(GiveUpRule::may);
        // A mutant that lets any owned member give up must draw complaints; an empty list means
        // the scenario cannot tell it apart from the real rule.
        if (check((s, who) -> s != null && who != null && s.owns(who)).isEmpty()) {
            wrong.add("mutant 'any member may give up' passes the check");
        }
        return wrong;
    }
}
