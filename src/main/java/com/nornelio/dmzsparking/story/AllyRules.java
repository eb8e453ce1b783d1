package com.nornelio.dmzsparking.story;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rules for story allies: whom they may aim at and hit, how much their blows land, and where they wait.
 * Pure decisions plus the per-owner tally behind them, checked by {@link #selfTest()}.
 */
public final class AllyRules {
    /**
     * Pure rules over plain numbers and a per-owner registry; nothing here touches the world.
     */
    private AllyRules() {}

    /** The head start and the tag-team budget, as a share of the victim's max health (20%). */
    public static final double HEAD_START = 0.2;
    /** The share of max health a blow never takes the victim below; at least one whole point. */
    public static final double FLOOR = 0.25;
    /** The reach within which the player counts as pressing in. */
    public static final double MELEE = 4.0;
    /** The distance from the enemy at which an ally waits (8 blocks). */
    public static final double STANDOFF = 8.0;
    /** Ticks since the player's last hit that still count as pressing in (two seconds). */
    public static final int PRESS_TICKS = 40;
    /** The bounds of a single tag-team blow, as a share of the victim's max health. */
    public static final double BLOW_MIN = 0.005;
    public static final double BLOW_MAX = 0.01;

    /** True while the player still presses in: close enough and not two seconds silent. */
    public static boolean presses(double playerEnemyDistance, long ticksSinceLastHit) {
        // A negative tick count never presses. Both bounds are inclusive, so exactly 4.0 blocks
        // and 40 ticks still count.
        return playerEnemyDistance <= MELEE && ticksSinceLastHit >= 0 && ticksSinceLastHit <= PRESS_TICKS;
    }

    /**
     * Where an ally waits: {@link #STANDOFF} blocks from the enemy, on the ally's side of the line between
     * player and enemy and off that line. {@code {x, z}}.
     */
    public static double[] standoff(double playerX, double playerZ, double enemyX, double enemyZ, double allyX, double allyZ) {
        double awayX = allyX - enemyX;
        double awayZ = allyZ - enemyZ;
        // Step out along the normal of the player-enemy line, on the side the ally stands on.
        double dx = enemyX - playerX;
        double dz = enemyZ - playerZ;
        double axis = Math.hypot(dx, dz);
        // With player and enemy on one spot there is no line, so the raw enemy-to-ally direction
        // is kept: player and enemy at (5,5) with the ally at (5,6) gives (5,13).
        if (axis > 1e-6) {
            // The sign of the cross product of the player-enemy axis with the enemy-to-ally offset
            // picks the side. An ally right on the line (sign 0) goes to the positive normal.
            // Example: player (0,0), enemy (10,0), ally (9,3) gives side +1, normal (0,1), spot
            // (10,8).
            double side = Math.signum(-dz * awayX + dx * awayZ);
            awayX = -dz / axis * (side == 0 ? 1 : side);
            awayZ = dx / axis * (side == 0 ? 1 : side);
        }
        double length = Math.hypot(awayX, awayZ);
        // Ally on the enemy with no usable line: fall back to +x so the spot is still 8 away. With
        // everyone at the origin this gives (8,0).
        if (length < 1e-6) {
            awayX = 1;
            awayZ = 0;
            length = 1;
        }
        return new double[]{enemyX + awayX / length * STANDOFF, enemyZ + awayZ / length * STANDOFF};
    }

    /**
     * One tag-team blow: the requested amount held between {@link #BLOW_MIN} and {@link #BLOW_MAX} of the
     * victim's max health, capped by what is left of the {@link #HEAD_START} share after {@code exposure},
     * and never taking the victim below the floor ({@code max(1, 25%)}).
     *
     * @return {@code {amount, exposure}}
     */
    public static float[] tagBlow(float requested, float health, float victimMax, float exposure) {
        // Written as !(x > 0) so NaN is refused along with zero and negative input; the exposure
        // comes back unchanged.
        if (!(requested > 0) || !(victimMax > 0) || !(health > 0)) {
            return new float[]{0, exposure};
        }
        // Clamp the request to 0.5-1 % of max health: at max 1000, a request of 0.01 becomes 5, 7
        // stays 7, and 5000 becomes 10.
        float base = (float) Math.min(victimMax * BLOW_MAX, Math.max(victimMax * BLOW_MIN, requested));
        // What is left of the 20 % budget. Exposure past 0.2 leaves nothing rather than a negative
        // cap.
        float owed = (float) Math.max(0, (HEAD_START - exposure) * victimMax);
        // The floor is at least one point, so a victim with max 1 and health 1 has no headroom.
        float floor = (float) Math.max(1, FLOOR * victimMax);
        float headroom = Math.max(0, health - floor);
        float dealt = Math.min(base, Math.min(owed, headroom));
        // Exposure grows by the dealt share of max health: 10 of 1000 adds 0.01, so twenty full
        // blows use up the budget.
        return new float[]{dealt, exposure + dealt / victimMax};
    }

    /** True from Hard difficulty on. */
    public static boolean standsBy(int difficultyId) {
        return difficultyId >= net.minecraft.world.Difficulty.HARD.m_19028_();
    }

    /** The health an ally's own blow takes: always none. */
    public static float harm(float requested) {
        return 0;
    }

    /**
     * How much of a requested blow an ally may land: no more than the player's damage leads the allies'
     * ({@code dealt}), and never taking the victim below the floor.
     */
    public static float allowed(float requested, float health, float victimMax, float dealt) {
        if (!(requested > 0) || !(victimMax > 0) || !(health > 0)) {
            return 0;
        }
        // Lost health minus the allies' dealt is what the player took; taking dealt off again
        // leaves the player's lead. At max 100 and health 80, dealt 0 allows 20 and dealt 10
        // allows 0.
        float lost = Math.max(0, victimMax - health);
        float fresh = Math.max(0, lost - dealt);
        float remaining = Math.max(0, fresh - dealt);
        // Headroom above max(1, 25 %): at health 30 of 100 only 5 may land, and at 25 none.
        float headroom = Math.max(0, health - (float) Math.max(1, victimMax * FLOOR));
        return Math.min(requested, Math.min(remaining, headroom));
    }

    /**
     * Like {@link #allowed}, plus {@code headLeft} of the victim's max health on top, still above the floor.
     * Returns {@code {dealt, headFractionUsed}} - the part beyond the match, as a share of max health.
     */
    public static float[] withHead(float requested, float health, float victimMax, float dealt, float headLeft) {
        // strength is the match alone, before any head share. allowed() applies its own guard, so
        // bad input yields 0 here too.
        float strength = allowed(Float.MAX_VALUE, health, victimMax, dealt);
        if (!(requested > 0) || !(victimMax > 0) || !(health > 0)) {
            return new float[]{0, 0};
        }
        float headroom = Math.max(0, health - (float) Math.max(1, victimMax * FLOOR));
        // A negative headLeft counts as none, so an overdrawn budget adds nothing.
        float head = Math.max(0, headLeft) * victimMax;
        float granted = Math.min(requested, Math.min(strength + head, headroom));
        // Only the part beyond the match is charged to the head start. At full health 100 with
        // headLeft 0.20, strength is 0, 20 lands and 0.20 is used. At health 80 with dealt 10 and
        // headLeft 0.10, strength is 0 and 10 lands.
        float extra = Math.max(0, granted - strength);
        return new float[]{granted, extra / victimMax};
    }

    /** An ally may aim at no one or at one of its side's foes. */
    public static boolean mayTarget(UUID pendingVictim, Set<UUID> deployed) {
        // A null pending victim means no target and is always allowed; a null set admits no named
        // victim.
        return pendingVictim == null || (deployed != null && deployed.contains(pendingVictim));
    }

    /** An ally's blow lands only on one of its side's foes. */
    public static boolean mayHit(UUID victim, Set<UUID> deployed) {
        // Unlike mayTarget, a null victim or a null set never hits.
        return victim != null && deployed != null && deployed.contains(victim);
    }

    /** One owner's allies: their foes and the damage dealt to each. */
    static final class Side {
        final UUID owner;
        /**
         * Replaced whole with an immutable copy and never changed in place; volatile so readers
         * see the latest set.
         */
        volatile Set<UUID> foes = Set.of();
        /**
         * Damage the owner's allies have landed, per victim. It feeds allowed() as the allies'
         * share.
         */
        final Map<UUID, Float> dealt = new ConcurrentHashMap<>();

        Side(UUID owner) {
            this.owner = owner;
        }
    }

    /** The live squad: which players fight whom, and how much of the health bar has already gone. */
    static final class Sides {
        private final Map<UUID, Side> byOwner = new ConcurrentHashMap<>();
        private final Map<UUID, UUID> ownerOfAlly = new ConcurrentHashMap<>();

        /** Registers an ally under its owner and sets the side's foes; {@code true} if the ally was new. */
        boolean join(UUID owner, UUID ally, Set<UUID> foes) {
            // All allies of one owner share a side. The latest join's foes replace the side's
            // whole set, and dealt tallies for victims no longer foes are dropped.
            Side side = byOwner.computeIfAbsent(owner, Side::new);
            side.foes = Set.copyOf(foes);
            side.dealt.keySet().retainAll(side.foes);
            // Re-joining an ally under another owner moves it; the old owner's side stays.
            return ownerOfAlly.put(ally, owner) == null;
        }

        Side sideOf(UUID ally) {
            UUID owner = ally == null ? null : ownerOfAlly.get(ally);
            return owner == null ? null : byOwner.get(owner);
        }

        boolean isAlly(UUID entity) {
            return entity != null && ownerOfAlly.containsKey(entity);
        }

        /** A blow outside any encounter: no head start. */
        float blow(UUID ally, UUID victim, float requested, float health, float victimMax) {
            return blow(ally, victim, requested, health, victimMax, null);
        }

        /** Within an encounter the owner's head start is granted once; a new encounter starts it afresh. */
        float blow(UUID ally, UUID victim, float requested, float health, float victimMax, String encounter) {
            Side side = sideOf(ally);
            if (side == null || !AllyRules.mayHit(victim, side.foes)) {
                return 0;
            }
            // The head start is tracked per owner, not per ally, so a new ally or a rejoin within
            // the same encounter finds it already used. A null encounter neither reads nor records
            // it.
            Head h = encounter == null ? null : heads.get(side.owner);
            // A stored record for another encounter counts as unused, which restarts the 20 % when
            // the encounter changes.
            float used = h != null && h.encounter().equals(encounter) ? h.used() : 0;
            float[] r = AllyRules.withHead(requested, health, victimMax, side.dealt.getOrDefault(victim, 0f),
                    encounter == null ? 0 : 0.20f - used);
            float granted = r[0];
            if (granted > 0) {
                // Only landed damage is tallied, so calls that grant nothing leave no entry.
                side.dealt.merge(victim, granted, Float::sum);
            }
            if (encounter != null) {
                // Rewritten even when nothing landed. One record is kept per owner, so a blow in a
                // new encounter replaces the old one.
                heads.put(side.owner, new Head(encounter, used + r[1]));
            }
            return granted;
        }

        private record Head(String encounter, float used) {}

        /**
         * Keyed by owner and left alone by forget(), so the used head start outlasts a logout
         * within the same encounter.
         */
        private final Map<UUID, Head> heads = new ConcurrentHashMap<>();

        /** The share of each victim's max health the allies have tagged off. */
        private final Map<UUID, Float> tagged = new ConcurrentHashMap<>();

        /**
         * A tag-team blow on one of the side's foes; what all allies tag off one victim shares a single
         * {@link #HEAD_START} budget.
         */
        float tag(UUID ally, UUID victim, float requested, float health, float victimMax) {
            Side side = sideOf(ally);
            if (side == null || !AllyRules.mayHit(victim, side.foes)) {
                return 0;
            }
            // tagged is keyed by victim alone, across all owners, and forget() leaves it, so the
            // 20 % per victim survives a new ally or a rejoin.
            float[] r = AllyRules.tagBlow(requested, health, victimMax, tagged.getOrDefault(victim, 0f));
            // Exposure is stored only after a blow that lands.
            if (r[0] > 0) {
                tagged.put(victim, r[1]);
            }
            return r[0];
        }

        /** The head start the owner has used in this encounter; 0 for any other encounter. */
        float headUsed(UUID owner, String encounter) {
            Head h = heads.get(owner);
            // A null encounter reads as 0, since records are stored only for non-null encounters.
            return h != null && h.encounter().equals(encounter) ? h.used() : 0;
        }

        /** Drops an owner's side and allies. Returns the allies removed. */
        List<UUID> forget(UUID owner) {
            // Head-start records and tagged shares are kept; only the side and its ally links go.
            List<UUID> gone = new ArrayList<>();
            byOwner.remove(owner);
            // The removed allies are collected as the entry view is filtered; the list follows the
            // map's iteration order.
            ownerOfAlly.entrySet().removeIf(e -> {
                boolean his = e.getValue().equals(owner);
                if (his) {
                    gone.add(e.getKey());
                }
                return his;
            });
            return gone;
        }

        void clear() {
            byOwner.clear();
            ownerOfAlly.clear();
            heads.clear();
            tagged.clear();
        }

        /** True when no side and no ally is registered. */
        boolean empty() {
            // Head-start and tag records are not checked, so this can be true while they remain.
            return byOwner.isEmpty() && ownerOfAlly.isEmpty();
        }
    }

    /** Checks the rules and the side registry on fixed cases. An empty list is the all-clear. */
    public static List<String> selfTest() {
        List<String> complaints = new ArrayList<>();
        UUID owner = new UUID(1, 1);
        UUID other = new UUID(1, 2);
        UUID ally = new UUID(2, 1);
        UUID enemy = new UUID(3, 1);
        UUID player = new UUID(4, 1);
        UUID otherAlly = new UUID(2, 2);
        UUID protectedFigure = new UUID(5, 1);
        Sides sides = new Sides();
        sides.join(owner, ally, Set.of(enemy));
        // The second owner's side supplies a figure this ally must not hit.
        sides.join(other, otherAlly, Set.of(protectedFigure));

        // An ally aims at and hits only its own side's foes.
        if (sides.blow(ally, player, 10, 50, 100) != 0
                || sides.blow(ally, otherAlly, 10, 50, 100) != 0
                || sides.blow(ally, protectedFigure, 10, 50, 100) != 0
                || AllyRules.mayHit(player, Set.of(enemy)) || AllyRules.mayHit(null, Set.of(enemy)) || AllyRules.mayHit(enemy, null)
                || !AllyRules.mayHit(enemy, Set.of(enemy))
                || AllyRules.mayTarget(player, Set.of(enemy))
                || !AllyRules.mayTarget(null, Set.of()) || !AllyRules.mayTarget(enemy, Set.of(enemy))) {
            complaints.add("allies: an ally may aim at or hit a player, another ally or another player's scene figure");
        }

        // Allies land no more than the player's lead, and never below the floor.
        if (allowed(30, 100, 100, 0) != 0
                || allowed(30, 80, 100, 0) != 20
                || allowed(30, 80, 100, 10) != 0
                || allowed(30, 30, 100, 0) != 5
                || allowed(30, 25, 100, 0) != 0
                || allowed(5, 1, 1, 0) != 0
                || allowed(-5, 50, 100, 0) != 0
                || allowed(Float.NaN, 50, 100, 0) != 0) {
            complaints.add("allies: an ally lands blows while the player is idle, more than the player dealt, or under the floor");
        }

        // The head start: 20% once per encounter, on top of this fight's cap.
        float[] h0 = withHead(30, 100, 100, 0, 0.20f);
        float[] h1 = withHead(30, 80, 100, 0, 0.0f);
        float[] h2 = withHead(30, 80, 100, 10, 0.10f);
        float[] h3 = withHead(30, 30, 100, 0, 0.20f);
        Sides head = new Sides();
        head.join(owner, ally, Set.of(enemy, player));
        // Both victims are foes of one owner in encounter "q". 15 lands from the head start (0.15
        // used), then only 5 lands on the second victim from the 0.05 left.
        float a = head.blow(ally, enemy, 15, 100, 100, "q");
        float b2 = head.blow(ally, player, 15, 100, 100, "q");
        head.forget(owner);
        head.join(owner, otherAlly, Set.of(protectedFigure));
        // After forget and rejoin, the same encounter finds the head start spent, so 0 lands. A
        // new encounter "q2" grants 15 again.
        float c = head.blow(otherAlly, protectedFigure, 15, 100, 100, "q");
        float d = head.blow(otherAlly, protectedFigure, 15, 100, 100, "q2");
        if (Math.abs(h0[0] - 20) > 1e-3 || Math.abs(h0[1] - 0.20f) > 1e-4
                || h1[0] != 20 || h1[1] != 0
                || Math.abs(h2[0] - 10) > 1e-3
                || h3[0] != 5
                || withHead(30, 25, 100, 0, 0.20f)[0] != 0
                || withHead(-1, 50, 100, 0, 0.20f)[0] != 0
                // per owner: used up within an encounter, even by a new ally; fresh in a new encounter
                || a != 15
                || Math.abs(b2 - 5) > 1e-3
                || c != 0
                || d != 15
                || Math.abs(head.headUsed(owner, "q2") - 0.15f) > 1e-4) {
            complaints.add("allies: the head start is not 20 % once per encounter (per ally, body or relog), or passes the floor");
        }
        head.clear();

        if (harm(40) != 0 || harm(Float.MAX_VALUE) != 0 || harm(0) != 0 || harm(Float.NaN) != 0) {
            complaints.add("allies: an ally's blow takes the enemy's health - only the player's side may");
        }

        if (!presses(1.5, 0) || !presses(4.0, 40) || presses(4.5, 0) || presses(2.0, 41) || presses(2.0, -1)) {
            complaints.add("allies: the player's melee is read wrong - the ally clings to the enemy or never steps in");
        }

        // The stand-off spot: 8 from the enemy, on the ally's side, off the player's line.
        double[] s1 = standoff(0, 0, 10, 0, 9, 3);
        double[] s2 = standoff(0, 0, 10, 0, 9, -3);
        double[] s3 = standoff(5, 5, 5, 5, 5, 6);
        double[] s4 = standoff(0, 0, 0, 0, 0, 0);
        boolean clear = true;
        for (double[] s : new double[][]{s1, s2}) {
            clear &= Math.abs(Math.hypot(s[0] - 10, s[1]) - 8) < 1e-6 && Math.abs(s[1]) >= 7.999999;
        }
        if (!clear || !(s1[1] > 0) || !(s2[1] < 0) || Math.abs(s3[1] - 13) > 1e-6
                || Math.abs(Math.hypot(s4[0], s4[1]) - 8) > 1e-6) {
            complaints.add("allies: the stand-off spot is not 8 away, on the ally's side and out of the player's line");
        }

        // The tag-team blow: 0.5-1 % of the max HP per blow, 20 % in all per victim, and never below
        // the floor (25 % of max).
        float[] tiny = tagBlow(0.01f, 1000, 1000, 0);
        float[] big = tagBlow(5000, 1000, 1000, 0);
        float[] mid = tagBlow(7, 1000, 1000, 0);
        Sides tag = new Sides();
        tag.join(owner, ally, Set.of(enemy));
        // Repeated blows stop at the 20 % budget, which a new ally does not reset.
        float th = 1000, dealt = 0;
        // Every blow asks far over the cap, so 10 (1 %) lands each time until the 20 % budget
        // stops the total at 200.
        for (int i = 0; i < 500; i++) {
            float l = tag.tag(ally, enemy, 9999, th, 1000);
            th -= l;
            dealt += l;
        }
        tag.forget(owner);
        tag.join(owner, otherAlly, Set.of(enemy));
        float after = tag.tag(otherAlly, enemy, 50, th, 1000);
        // At health 255 of 1000 only 5 sits above the 250 floor; at 250 nothing does.
        float low = tagBlow(50, 255, 1000, 0)[0];
        float none = tagBlow(50, 250, 1000, 0)[0];
        // With max health 1, the one-point floor leaves no room.
        float last = tagBlow(50, 1, 1, 0)[0];
        if (Math.abs(tiny[0] - 5) > 1e-3 || Math.abs(big[0] - 10) > 1e-3 || Math.abs(mid[0] - 7) > 1e-3
                || Math.abs(dealt - 200) > 0.01 || after > 0.01 || Math.abs(low - 5) > 1e-3 || none != 0 || last != 0
                || tag.tag(otherAlly, player, 50, 900, 1000) != 0
                || tagBlow(-1, 500, 1000, 0)[0] != 0 || tagBlow(Float.NaN, 500, 1000, 0)[0] != 0) {
            complaints.add("allies: a tag-team blow is not 0.5-1 % (" + tiny[0] + "/" + mid[0] + "/" + big[0]
                    + "), the allies' 20 % cap (" + dealt + ", after relog " + after + ") or the floor fails");
        }
        tag.clear();

        if (!AllyFight.goesDown(10, 9, 100) || AllyFight.goesDown(50, 10, 100)
                || AllyFight.goesDown(50, 0, 100) || AllyFight.goesDown(50, 60, 0)) {
            complaints.add("allies: an ally goes down too early, too late or from nothing");
        }

        // standsBy holds from Hard on, not below.
        if (standsBy(net.minecraft.world.Difficulty.NORMAL.m_19028_())
                || standsBy(net.minecraft.world.Difficulty.EASY.m_19028_())
                || !standsBy(net.minecraft.world.Difficulty.HARD.m_19028_())) {
            complaints.add("allies: they stand by below Hard, or fight from Hard on (Robin 04.11.2026)");
        }

        // A whole fight: the allies never outdeal the player and never land the last blow.
        Sides fight = new Sides();
        fight.join(owner, ally, Set.of(enemy));
        float max = 200, health = max, byAllies = 0, byPlayer = 0;
        int credits = 0;
        int byAlly = 0;
        // Ally blows alternate with player hits of 7. The first ally blow lands nothing because
        // the player has no lead yet; after that the allies only match what the player took.
        for (int i = 0; i < 200 && health > 0; i++) {
            float lands = fight.blow(ally, enemy, 40, health, max);
            byAllies += lands;
            health -= lands;
            // An ally blow that leaves 15 % or less is counted against the rules; the 25 % floor
            // should keep allies above it.
            if (lands > 0 && (health <= max * 0.15 || health <= 0)) {
                byAlly++;
            }
            float hit = Math.min(7, health);
            byPlayer += hit;
            health -= hit;
            if (health <= 0) {
                // Only the player's hit can end the fight, and the loop stops at zero health, so
                // exactly one credit is expected.
                credits++;
            }
        }
        if (credits != 1 || byAlly != 0 || byAllies > byPlayer + 0.001 || byAllies <= 0
                || fight.sideOf(ally).dealt.get(enemy) != byAllies) {
            complaints.add("allies: the fight's end is credited " + credits + " times, "
                    + byAlly + " times reached by an ally, or the allies' share (" + byAllies + ") exceeds the player's (" + byPlayer + ")");
        }

        // Forgetting an owner drops only his allies; clearing drops everything.
        List<UUID> gone = sides.forget(owner);
        boolean rest = !gone.equals(List.of(ally))
                || sides.isAlly(ally) || sides.sideOf(ally) != null || sides.byOwner.containsKey(owner)
                || !sides.isAlly(otherAlly);
        sides.clear();
        fight.clear();
        // After clear a former ally has no side, so its blow lands nothing.
        if (rest || !sides.empty() || !fight.empty() || sides.blow(otherAlly, protectedFigure, 10, 50, 100) != 0) {
            complaints.add("allies: an ally's side outlives his scene, his owner's logout or a server stop");
        }
        return complaints;
    }
}
