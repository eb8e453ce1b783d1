package com.nornelio.dmzsparking.galaxy;

import com.nornelio.dmzsparking.vehicle.SceneryPath;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * Frieza-Invasion rules. The crossing roll is taken once; every post and wave is a battle, and the
 * joint chance is worked out from those results.
 *
 * Everything here is plain tag, string and UUID handling on the event record; Minecraft, files and
 * the world stay with the caller. That is what makes {@link #check()} able to play a whole run
 * against itself.
 */
public final class InvasionRules {

    /** The two stages of one run. */
    public enum Stage { WARNING, BATTLE }

    /** What counting one battle result took - only a counted result is paid.
     *  Evacuations are counted through {@link #evacuate}; their number feeds {@link #chance}. */
    public enum Credit { NONE, POST, WAVE }

    /**
     * One post on the capital. The id and the place group address records; the fallback is a
     * fixed position for the post.
     */
    public record Post(String id, String placeGroup, BlockPos fallback) {}

    /** The posts, in the order they are shown and expected. */
    public static final List<Post> POSTS = List.of(
            new Post("palace_plaza", "platz_runde", new BlockPos(0, 173, -308)),
            new Post("spaceport", "basis_runde", new BlockPos(285, 129, -164)),
            new Post("lower_town", "markt", new BlockPos(-207, 78, -108)),
            new Post("bardock_village", "rast_dorf", new BlockPos(-525, 82, 437)));

    /**
     * Contribution weights used only by points; the chance uses the separate weights in Settings.
     */
    public static final int POINTS_POST = 2;
    public static final int POINTS_WAVE = 1;

    public static final int POINTS_EVACUEE = 3;

    /**
     * The build height of the world and the roof above the capital. Aerial moves are checked
     * against these numbers in {@link #fleetFits()}.
     */
    static final double WORLD_TOP = 320;
    /**
     * Aerial paths must stay strictly above this and strictly below WORLD_TOP.
     */
    static final double DOME_TOP = 250;

    /** Ground of the highest post. */
    static final double HIGHEST_POST = 173;

    /** The event's numbers, always as a unit. */
    public record Settings(int base, int cap, int postWeight, int waveWeight, int evacueeWeight, int evacueeCap,
                           int posts, int waves,
                           long warningTicks, long battleTicks,
                           int perPost, int perWave, int extraPercent, int maxGroup,
                           int tpPerPoint, int tpCap) {
        public static Settings standard() {
            return new Settings(10, 85, 10, 5, 1, 15, POSTS.size(), 4,
                    // 10 + 4·10 + 4·5 + 15 = 85: everything done reaches the cap.
                    // 10 minutes warning, 25 minutes of fighting.
                    12000, 30000,
                    4, 5, 50, 16,
                    150, 15000);
        }
    }

    private InvasionRules() {
    }

    /**
     * The joint chance, from what happened. {@code evacuees} is counted with a cap; the result
     * never drops below the base and never passes the cap.
     */
    public static int chance(Settings s, int postsFreed, int wavesRepelled, int evacuees) {
        // Taking the smaller of base and cap as the floor keeps the final clamp inside [floor,
        // cap] even if a setting puts the base above the cap; the cap then wins.
        int floor = Math.min(s.base(), s.cap());
        // Negative counts add nothing, and at most evacueeCap evacuees are counted. Standard
        // example: 4 posts, 3 waves and 12 evacuees give 10 + 40 + 15 + 12 = 77; 40 evacuees count
        // as 15 and give 85.
        int value = s.base()
                + s.postWeight() * Math.max(0, postsFreed)
                + s.waveWeight() * Math.max(0, wavesRepelled)
                + s.evacueeWeight() * Math.min(Math.max(0, evacuees), s.evacueeCap());
        return Math.max(floor, Math.min(s.cap(), value));
    }

    /** The only outcome the roll makes: below the chance the planet holds. */
    public static boolean holds(int roll, int chance) {
        // The roll lies in 0..99 (see setRollOnce), so a chance of 46 holds for exactly 46 of the
        // 100 possible rolls. A roll equal to the chance loses.
        return roll < chance;
    }

    /** The stage at a played time - READ ONLY: a change lives in the record. Null once the run is over. */
    public static Stage stageAt(long elapsed, Settings s) {
        // Each boundary belongs to the later stage: at warningTicks the battle has begun, and at
        // warningTicks + battleTicks the run is over. A negative elapsed still reads as WARNING.
        if (elapsed < s.warningTicks()) return Stage.WARNING;
        if (elapsed < s.warningTicks() + s.battleTicks()) return Stage.BATTLE;
        return null;
    }

    public static long ticksLeft(long elapsed, Settings s) {
        // During the warning this counts down to the battle's start, not to the run's end.
        // Afterwards it counts to the run's end and stays at 0 past it.
        return elapsed < s.warningTicks()
                ? s.warningTicks() - elapsed
                : Math.max(0, s.warningTicks() + s.battleTicks() - elapsed);
    }

    /**
     * How many soldiers stand on one position: {@code extraPercent} more per further participant,
     * at least one, never more than {@code max}.
     */
    public static int groupSize(int perOne, int participants, int extraPercent, int max) {
        // Zero or negative participants count as one, so a battle nobody joined still gets perOne
        // soldiers.
        int n = Math.max(1, participants);
        // Each participant past the first adds extraPercent of perOne, rounded. Example: 4 per
        // post, 3 participants, 50 percent gives 4 · 200 / 100 = 8. With 10 per one and 9
        // participants it gives 50, cut to max 16.
        long size = Math.round(perOne * (100.0 + extraPercent * (double) (n - 1)) / 100.0);
        // Clamped in long before the cast. The result is at least 1 even when max is zero or
        // negative.
        return (int) Math.max(1, Math.min(max, size));
    }

    /**
     * How many waves had arrived once {@code battleElapsed} of played battle time were gone. The
     * waves are spread evenly over the battle, the first one at its start.
     */
    public static int wavesDue(long battleElapsed, Settings s) {
        if (s.waves() <= 0 || battleElapsed < 0) return 0;
        // Dividing by waves + 1 puts the first wave at battle start and the last one a full step
        // before the end. Standard: 30000 / 5 = 6000, so waves are due at 0, 6000, 12000 and
        // 18000. The step is at least 1, so a battle shorter than waves + 1 ticks cannot divide by
        // zero; every wave is then due at once.
        long step = Math.max(1, s.battleTicks() / (s.waves() + 1L));
        // Capped at waves, so time past the battle never asks for more. For example 1 + 30000 /
        // 6000 = 6 becomes 4.
        return (int) Math.min(s.waves(), 1L + battleElapsed / step);
    }

    /** TP per contribution point, capped. */
    public static int reward(int points, Settings s) {
        if (points <= 0) return 0;
        // Multiplying in long keeps a large point count from overflowing before the cap applies.
        // Standard: 10 points give 1500 TP, and the 15000 cap is reached at 100 points.
        return (int) Math.min(s.tpCap(), (long) points * s.tpPerPoint());
    }

    // The record - the caller's event record, mutated in place.

    public static Stage stage(CompoundTag e) {
        // A record without a stage reads as WARNING. A stage name that is no enum constant reads
        // as null, the same answer stageAt gives once a run is over.
        if (!e.m_128441_("stage")) return Stage.WARNING;
        try {
            return Stage.valueOf(e.m_128461_("stage"));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    public static void setStage(CompoundTag e, Stage stage) {
        // A null stage throws here.
        e.m_128359_("stage", stage.name());
    }

    public static boolean hasRoll(CompoundTag e) {
        return e.m_128425_("roll", 3);
    }

    /** The crossing roll - written once, readable after every restart. -1 while unset. */
    public static int roll(CompoundTag e) {
        // -1 lies outside the 0..99 a stored roll can take, so it cannot pass for a real roll.
        return hasRoll(e) ? e.m_128451_("roll") : -1;
    }

    /** Writing once is the point: rolling again is not an oversight, it is rolling again. */
    public static boolean setRollOnce(CompoundTag e, int roll) {
        // A roll already present is refused, so a second draw after a restart leaves the first one
        // in force. Out-of-range values are refused, not clamped.
        if (hasRoll(e) || roll < 0 || roll > 99) return false;
        e.m_128405_("roll", roll);
        return true;
    }

    /**
     * The admin's test roll. Overwrites the drawn roll WHILE THE OUTCOME IS STILL OPEN and marks
     * it; once a chance has been written it answers no, and the drawn roll keeps counting.
     */
    public static boolean fixRoll(CompoundTag e, int roll) {
        // Unlike setRollOnce, this replaces an existing roll. Any "chance" entry in the record
        // closes it, whatever its value.
        if (roll < 0 || roll > 99 || e.m_128441_("chance")) return false;
        e.m_128405_("roll", roll);
        e.m_128379_("testRoll", true);
        return true;
    }

    /**
     * Creates the child compound when the key is absent or holds another type, so even read-only
     * helpers such as arrived, present or evacuated write an empty child into the record. Any
     * non-compound value under that key is replaced.
     */
    private static CompoundTag sub(CompoundTag e, String key) {
        // 10: compound tag type
        if (!e.m_128425_(key, 10)) e.m_128365_(key, new CompoundTag());
        return e.m_128469_(key);
    }

    // Battle groups - a post is "post:<place>", a wave is "wave:<n>".

    public static String postGroup(String postId) {
        return "post:" + postId;
    }

    public static String waveGroup(int index) {
        return "wave:" + index;
    }

    /**
     * A position arrived with its fixed size. Once: a later arrival does not change it.
     *
     * @return true only on the first arrival.
     */
    public static boolean arrive(CompoundTag e, String group, int size, long now) {
        CompoundTag groups = sub(e, "groups");
        // The first arrival wins: size and arrival time are never rewritten, so a group cannot
        // grow or shrink while its soldiers are already registered.
        if (groups.m_128441_(group)) return false;
        CompoundTag g = new CompoundTag();
        // The size is at least 1, so a group is only beaten after at least one of its soldiers was
        // counted.
        g.m_128405_("size", Math.max(1, size));
        g.m_128405_("defeated", 0);
        g.m_128356_("at", now);
        groups.m_128365_(group, g);
        return true;
    }

    public static boolean arrived(CompoundTag e, String group) {
        return sub(e, "groups").m_128441_(group);
    }

    public static int size(CompoundTag e, String group) {
        return sub(e, "groups").m_128469_(group).m_128451_("size");
    }

    public static int defeated(CompoundTag e, String group) {
        return sub(e, "groups").m_128469_(group).m_128451_("defeated");
    }

    public static boolean beaten(CompoundTag e, String group) {
        // The arrived check comes first, so a group that never arrived is never beaten.
        return arrived(e, group) && defeated(e, group) >= size(e, group);
    }

    /** Soldiers of the group registered on it right now. */
    public static int present(CompoundTag e, String group) {
        // Scans every registered soldier of every group, so the cost grows with all soldiers on
        // the record, not with this group's size.
        int n = 0;
        CompoundTag soldiers = sub(e, "soldiers");
        for (String id : soldiers.m_128431_()) {
            if (group.equals(soldiers.m_128461_(id))) n++;
        }
        return n;
    }

    /** How many soldiers the group still lacks - the gap to the fixed size, never more. */
    public static int missing(CompoundTag e, String group) {
        if (!arrived(e, group)) return 0;
        // Open places are the size minus the soldiers already counted and the ones standing now.
        // Example: size 2 with one counted and none present leaves 1.
        return Math.max(0, size(e, group) - defeated(e, group) - present(e, group));
    }

    /**
     * A soldier takes a free place in its group's record. A soldier already registered or already
     * counted is refused.
     *
     * @return true only if a soldier was actually missing.
     */
    public static boolean register(CompoundTag e, UUID soldier, String group) {
        // The place check comes first, so with no place open even an unknown soldier is refused. A
        // soldier in "counted" is refused as well, so a beaten soldier is never registered again.
        if (missing(e, group) <= 0) return false;
        if (sub(e, "soldiers").m_128441_(soldier.toString())
                || sub(e, "counted").m_128441_(soldier.toString())) return false;
        sub(e, "soldiers").m_128359_(soldier.toString(), group);
        return true;
    }

    public static String groupOf(CompoundTag e, UUID soldier) {
        CompoundTag soldiers = sub(e, "soldiers");
        return soldiers.m_128441_(soldier.toString()) ? soldiers.m_128461_(soldier.toString()) : null;
    }

    public static List<UUID> soldiers(CompoundTag e) {
        // Keys that do not parse as a UUID are skipped, not reported.
        List<UUID> out = new ArrayList<>();
        for (String id : sub(e, "soldiers").m_128431_()) {
            try {
                out.add(UUID.fromString(id));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }

    /**
     * A registered soldier beaten by {@code player}: counted once, for that player only. The
     * soldier leaves the group's register and the group's defeated count rises.
     */
    public static Credit credit(CompoundTag e, UUID soldier, UUID player) {
        String key = soldier.toString();
        CompoundTag soldiers = sub(e, "soldiers");
        // Three ways lead to NONE: no player, a soldier already counted, or a soldier not
        // registered right now. A lost soldier has already left the register, so beating it later
        // pays nothing.
        if (player == null || sub(e, "counted").m_128441_(key) || !soldiers.m_128441_(key)) return Credit.NONE;
        String group = soldiers.m_128461_(key);
        // Leaving the register and entering "counted" together lowers present by one while
        // defeated rises by one, so missing stays unchanged. A second credit finds the soldier
        // counted and stops.
        soldiers.m_128473_(key);
        sub(e, "counted").m_128359_(key, player.toString());
        CompoundTag g = sub(e, "groups").m_128469_(group);
        g.m_128405_("defeated", g.m_128451_("defeated") + 1);
        // Any group not starting with "post:" is counted as a wave, so group names must keep the
        // prefixes from postGroup and waveGroup.
        Credit credit = group.startsWith("post:") ? Credit.POST : Credit.WAVE;
        // The player's contribution compound is created on the first credit or evacuation, which
        // is what contributors lists.
        CompoundTag mine = sub(sub(e, "contrib"), player.toString());
        String field = credit == Credit.POST ? "post" : "wave";
        mine.m_128405_(field, mine.m_128451_(field) + 1);
        return credit;
    }

    /** A soldier lost without a victory: its place opens again. */
    public static boolean lose(CompoundTag e, UUID soldier) {
        CompoundTag soldiers = sub(e, "soldiers");
        // Only the register changes; defeated and counted stay. The freed place therefore shows up
        // in missing, and a new soldier may take it.
        if (!soldiers.m_128441_(soldier.toString())) return false;
        soldiers.m_128473_(soldier.toString());
        return true;
    }

    // Evacuation - a resident is evacuated once; the first report takes it.

    public static boolean evacuate(CompoundTag e, String person, UUID player, long now) {
        CompoundTag evacuated = sub(e, "evacuated");
        // The first report wins and credits the player named here. No escort entry is required,
        // and none is removed, so onTheWay relies on the evacuated check to hide boarded
        // residents.
        if (person == null || person.isEmpty() || player == null || evacuated.m_128441_(person)) return false;
        CompoundTag entry = new CompoundTag();
        entry.m_128362_("by", player);
        entry.m_128356_("at", now);
        evacuated.m_128365_(person, entry);
        CompoundTag mine = sub(sub(e, "contrib"), player.toString());
        mine.m_128405_("evac", mine.m_128451_("evac") + 1);
        return true;
    }

    // Escort - residents on their way. One set, so nobody is sent twice; an evacuated resident
    // cannot be sent again.

    public static boolean escort(CompoundTag e, String person, UUID player, long now) {
        CompoundTag escorts = sub(e, "escorts");
        // Refusing both evacuated residents and ones already on the way sends a resident at most
        // once until dropEscort takes him off.
        if (person == null || person.isEmpty() || player == null
                || escorts.m_128441_(person) || evacuated(e, person)) return false;
        CompoundTag entry = new CompoundTag();
        entry.m_128362_("by", player);
        entry.m_128356_("at", now);
        escorts.m_128365_(person, entry);
        return true;
    }

    public static boolean escorted(CompoundTag e, String person) {
        return sub(e, "escorts").m_128441_(person);
    }

    /** Residents on their way; evacuated ones are left out. */
    public static List<String> onTheWay(CompoundTag e) {
        List<String> out = new ArrayList<>();
        CompoundTag escorts = sub(e, "escorts");
        for (String person : escorts.m_128431_()) if (!evacuated(e, person)) out.add(person);
        return out;
    }

    /** Who sent a resident on its way, or null if nobody did. */
    public static UUID escortedBy(CompoundTag e, String person) {
        CompoundTag entry = sub(e, "escorts").m_128469_(person);
        // A person never escorted has no entry and answers null.
        return entry.m_128403_("by") ? entry.m_128342_("by") : null;
    }

    /**
     * Takes a resident off the way without counting it, so it may be sent again. Evacuated
     * residents stay.
     */
    public static boolean dropEscort(CompoundTag e, String person) {
        CompoundTag escorts = sub(e, "escorts");
        // Evacuated residents keep their escort entry, and that entry is what keeps escort from
        // taking them again.
        if (!escorts.m_128441_(person) || evacuated(e, person)) return false;
        escorts.m_128473_(person);
        return true;
    }

    public static boolean evacuated(CompoundTag e, String person) {
        return sub(e, "evacuated").m_128441_(person);
    }

    public static List<String> evacuees(CompoundTag e) {
        return new ArrayList<>(sub(e, "evacuated").m_128431_());
    }

    // Progress - the chance counts posts freed, waves repelled and evacuated residents.

    public static int postsFreed(CompoundTag e) {
        int n = 0;
        // Only the groups of POSTS count, so a "post:" group with any other id can be beaten
        // without freeing anything.
        for (Post post : POSTS) if (beaten(e, postGroup(post.id()))) n++;
        return n;
    }

    /** Beaten waves among the first {@code waves}. */
    public static int wavesRepelled(CompoundTag e, int waves) {
        int n = 0;
        // Waves are looked up as wave:0 to wave:(waves - 1). A group under any other index is not
        // counted.
        for (int i = 0; i < waves; i++) if (beaten(e, waveGroup(i))) n++;
        return n;
    }

    public static int chance(CompoundTag e, Settings s) {
        // Every evacuated entry is passed on; the cap is applied inside chance.
        return chance(s, postsFreed(e), wavesRepelled(e, s.waves()), sub(e, "evacuated").m_128440_());
    }

    /** Every post freed, every wave repelled. */
    public static boolean allBeaten(CompoundTag e, Settings s) {
        return postsFreed(e) >= POSTS.size() && wavesRepelled(e, s.waves()) >= s.waves();
    }

    public static int points(CompoundTag e, UUID player) {
        CompoundTag mine = sub(e, "contrib").m_128469_(player.toString());
        // 2 points per post soldier, 1 per wave soldier and 3 per evacuee; a player without
        // contributions scores 0. Example: 3 post soldiers and 1 evacuee give 6 + 3 = 9, paid as
        // 1350 TP under the standard settings.
        return POINTS_POST * mine.m_128451_("post") + POINTS_WAVE * mine.m_128451_("wave") + POINTS_EVACUEE * mine.m_128451_("evac");
    }

    /** posts, waves, evacuated - for the card, on the same vocabulary as {@link #points}. */
    public static int[] parts(CompoundTag e, UUID player) {
        CompoundTag mine = sub(e, "contrib").m_128469_(player.toString());
        return new int[]{mine.m_128451_("post"), mine.m_128451_("wave"), mine.m_128451_("evac")};
    }

    public static List<UUID> contributors(CompoundTag e) {
        List<UUID> out = new ArrayList<>();
        for (String id : sub(e, "contrib").m_128431_()) {
            try {
                out.add(UUID.fromString(id));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }

    // Participation - nobody is entered automatically: a player pledges or declines.

    public static boolean pledge(CompoundTag e, UUID player, long now) {
        CompoundTag pledged = sub(e, "pledged");
        // A repeated pledge is refused and keeps the time of the first one.
        if (pledged.m_128441_(player.toString())) return false;
        pledged.m_128356_(player.toString(), now);
        // Clearing the refusal keeps a player from being pledged and declined at once.
        sub(e, "declined").m_128473_(player.toString());
        return true;
    }

    public static boolean pledged(CompoundTag e, UUID player) {
        return sub(e, "pledged").m_128441_(player.toString());
    }

    /** A pledged player cannot decline; a pledge afterwards clears the refusal. */
    public static boolean decline(CompoundTag e, UUID player, long now) {
        // A second decline is not refused; it overwrites the time of the first.
        if (pledged(e, player)) return false;
        sub(e, "declined").m_128356_(player.toString(), now);
        return true;
    }

    public static boolean declined(CompoundTag e, UUID player) {
        return sub(e, "declined").m_128441_(player.toString());
    }

    public static boolean withdraw(CompoundTag e, UUID player) {
        CompoundTag pledged = sub(e, "pledged");
        if (!pledged.m_128441_(player.toString())) return false;
        // Only the pledge goes. Contributions, payment and the way back stay, and no refusal is
        // written.
        pledged.m_128473_(player.toString());
        return true;
    }

    public static List<UUID> pledgedPlayers(CompoundTag e) {
        List<UUID> out = new ArrayList<>();
        for (String id : sub(e, "pledged").m_128431_()) {
            try {
                out.add(UUID.fromString(id));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }

    // The way back - one per player.

    public static void setReturn(CompoundTag e, UUID player, String dimension, double x, double y, double z) {
        // Replaces any earlier way back of the same player.
        CompoundTag r = new CompoundTag();
        r.m_128359_("dim", dimension);
        r.m_128347_("x", x);
        r.m_128347_("y", y);
        r.m_128347_("z", z);
        sub(e, "returns").m_128365_(player.toString(), r);
    }

    public static CompoundTag returnOf(CompoundTag e, UUID player) {
        CompoundTag returns = sub(e, "returns");
        return returns.m_128441_(player.toString()) ? returns.m_128469_(player.toString()) : null;
    }

    public static void clearReturn(CompoundTag e, UUID player) {
        sub(e, "returns").m_128473_(player.toString());
    }

    // Pure decisions.

    /** Why somebody may NOT travel to the contested world (null: may). */
    public static String travelRefusal(boolean open, boolean pledged, boolean onPlanet, boolean dead, boolean inPrologue) {
        // Checked in this order, and only the first failing reason is reported; a closed run hides
        // every other reason.
        if (!open) return "not_running";
        if (!pledged) return "not_pledged";
        if (onPlanet) return "already_there";
        if (dead) return "dead";
        if (inPrologue) return "in_prologue";
        return null;
    }

    /** Why the village field could not be put where the guide stands (null: it may). */
    public static String fieldRefusal(boolean loaded, int heightSpread, boolean sturdy, boolean dry,
                                      boolean openSky, double clearance, double needed) {
        if (!loaded) return "not_loaded";
        // A spread of 1 still counts as flat, and a clearance equal to needed is accepted.
        if (heightSpread > 1) return "not_flat";
        if (!sturdy) return "no_ground";
        if (!dry) return "water";
        if (!openSky) return "roofed";
        return clearance < needed ? "too_close" : null;
    }

    /**
     * What to do with the guide target. {@code now} is the target set at the moment, {@code ours}
     * the one this event set, {@code target} the one it wants. A target somebody else set is
     * yielded to; ours is cleared when no longer wanted.
     */
    public static String guideAction(boolean want, Object now, Object ours, Object target) {
        // The target is ours only if it equals the one set now. A target somebody else set is
        // yielded to even when ours is no longer wanted.
        boolean mine = ours != null && ours.equals(now);
        if (now != null && !mine) return "yield";
        if (!want) return mine ? "clear" : "keep";
        // With no target set, or ours differing from the wanted one, the wanted target is set.
        return mine && ours.equals(target) ? "keep" : "set";
    }

    /** Why a transporter may not land right there (null: it may). */
    public static String landingRefusal(boolean loaded, int spread, boolean sturdy, boolean dry, boolean free,
                                        int heightToPost, int step, double clearance, double needed) {
        if (!loaded) return "not_loaded";
        if (spread > 1) return "not_flat";
        if (!sturdy) return "no_ground";
        if (!dry) return "water";
        if (!free) return "built_over";
        // A height difference equal to step is still allowed, like a spread of 1 and a clearance
        // equal to needed.
        if (heightToPost > step) return "other_level";
        return clearance < needed ? "too_close" : null;
    }

    /**
     * The aerial paths checked against the world's build height and the dome, plus the landing
     * answers.
     */
    public static List<String> fleetFits() {
        List<String> wrong = new ArrayList<>();
        // Both ends lie at WORLD_TOP - 58 = 262, 12 above the dome. The path has to stay strictly
        // between 250 and 320.
        double[] b = {130.5, WORLD_TOP - 58, -249.5};
        double[] east = {730.5, WORLD_TOP - 58, b[2]};
        double dbsTop = SceneryPath.highest(east, b, 0.5, 29.4);
        double dbsLow = SceneryPath.lowest(east, b, 0.5, 0.0);
        if (dbsTop >= WORLD_TOP || dbsLow <= DOME_TOP) {
            wrong.add("the DBS leaves the world's build height or touches the dome ("
                    + dbsLow + " - " + dbsTop + ")");
        }
        // A transporter lifting 60 blocks from the highest post.
        double[] post = {0, HIGHEST_POST, 0};
        // A lift of 60 from the highest post ends at 233.
        double trTop = SceneryPath.highest(post, new double[]{0, HIGHEST_POST + 60, 0}, 0, 3.56);
        if (trTop >= WORLD_TOP) {
            wrong.add("a transporter lifting at the palace leaves the world's build height (" + trTop + ")");
        }
        double podTop = WORLD_TOP - 1;
        if (podTop >= WORLD_TOP) {
            wrong.add("a pod's launch ends above the world's build height (" + podTop + ")");
        }
        // The first case puts every value on its boundary (spread 1, height equal to step,
        // clearance equal to needed) and must be allowed. Each other case breaks exactly one rule
        // and must name it.
        if (landingRefusal(true, 1, true, true, true, 3, 3, 4, 4) != null
                || !"built_over".equals(landingRefusal(true, 0, true, true, false, 0, 3, 9, 4))
                || !"other_level".equals(landingRefusal(true, 0, true, true, true, 4, 3, 9, 4))
                || !"too_close".equals(landingRefusal(true, 0, true, true, true, 0, 3, 3.9, 4))
                || !"not_flat".equals(landingRefusal(true, 2, true, true, true, 0, 3, 9, 4))
                || !"not_loaded".equals(landingRefusal(false, 0, true, true, true, 0, 3, 9, 4))) {
            wrong.add("a transporter may land under a roof, on another level, on a slope or on a resident's place");
        }
        return wrong;
    }

    public static String returnRefusal(boolean hasReturn, boolean onPlanet) {
        if (!hasReturn) return "no_return";
        return onPlanet ? null : "not_there";
    }

    /**
     * The reward is booked once per player, with the amount paid.
     *
     * @return true only on the first booking.
     */
    public static boolean markPaid(CompoundTag e, UUID player, int tp) {
        CompoundTag paid = sub(e, "paid");
        // The first booking wins; a later call with another amount leaves the first amount in
        // place.
        if (paid.m_128441_(player.toString())) return false;
        paid.m_128405_(player.toString(), tp);
        return true;
    }

    public static boolean paid(CompoundTag e, UUID player) {
        return sub(e, "paid").m_128441_(player.toString());
    }

    public static boolean handedOver(CompoundTag e, UUID player) {
        return sub(e, "handed").m_128441_(player.toString());
    }

    public static void markHandedOver(CompoundTag e, UUID player) {
        // Kept apart from payment, so either can be set without the other.
        sub(e, "handed").m_128379_(player.toString(), true);
    }

    public static int paidAmount(CompoundTag e, UUID player) {
        return sub(e, "paid").m_128451_(player.toString());
    }

    /** @return true only the first time - the end result is shown once. */
    public static boolean markShown(CompoundTag e, UUID player) {
        CompoundTag shown = sub(e, "shown");
        if (shown.m_128441_(player.toString())) return false;
        shown.m_128379_(player.toString(), true);
        return true;
    }

    /**
     * The second matrix: two pledges in the same tick, vanished soldiers, leaving, a pause,
     * a world change, evacuations and the run's end. Every case runs on data the rules write
     * themselves; the run is ended through {@code finishEvent}.
     */
    static List<String> matrix(Settings s) {
        List<String> wrong = new ArrayList<>();
        String id = "frieza_attack_vegeta";
        UUID a = new UUID(3, 1);
        UUID b = new UUID(3, 2);
        CompoundTag data = GalaxyState.fresh();
        // The same start in the same tick must be refused the second time.
        if (!GalaxyState.startEvent(data, id, "dmzsparking:vegeta", null, 1000)
                || GalaxyState.startEvent(data, id, "dmzsparking:vegeta", null, 1000)) {
            wrong.add("tor5 start: a run does not start once, or a second request in the same tick starts it again");
        }
        CompoundTag e = GalaxyState.eventRecord(data, id);
        setStage(e, Stage.WARNING);
        // Roll 60 lies above any chance this run reaches, so the expected outcome is destroyed.
        setRollOnce(e, 60);
        // Two pledges in one tick: only the first counts.
        if (!pledge(e, a, 1000) || pledge(e, a, 1000) || !GalaxyState.join(data, id, a)
                || GalaxyState.join(data, id, a) || pledgedPlayers(e).size() != 1
                || GalaxyState.participants(data, id).size() != 1) {
            wrong.add("tor5 same tick: a double pledge counts twice");
        }
        // A copy of the record stands in for a logout: pledge and way back must survive it.
        setReturn(e, a, "minecraft:overworld", 1, 64, 2);
        CompoundTag afterLogin = e.m_6426_();
        if (!pledged(afterLogin, a) || returnOf(afterLogin, a) == null) {
            wrong.add("tor5 logout: the pledge or the way back is lost");
        }
        // Change of world: the travel help and the way back answer from the pure decisions.
        if (returnRefusal(returnOf(e, a) != null, false) == null
                || returnRefusal(returnOf(e, a) != null, true) != null
                || !"already_there".equals(travelRefusal(true, true, true, false, false))
                || travelRefusal(true, true, false, false, false) != null
                || !"not_pledged".equals(travelRefusal(true, false, false, false, false))
                || !"dead".equals(travelRefusal(true, true, false, true, false))
                || !"in_prologue".equals(travelRefusal(true, true, false, false, true))
                || !"not_running".equals(travelRefusal(false, true, false, false, false))
                || !"no_return".equals(returnRefusal(false, true))) {
            wrong.add("tor5 change of world: the travel help or the way back answers wrong (a free teleport, or none where it is owed)");
        }
        // Pausing stops the clock and keeps roll and stage.
        long before = GalaxyState.elapsed(data, id, 2000);
        // Paused from 2000 to 9000, elapsed must not move. 100 ticks after the resume it must be
        // exactly 100 more.
        if (!GalaxyState.pauseEvent(data, id, 2000) || GalaxyState.elapsed(data, id, 9000) != before
                || !GalaxyState.resumeEvent(data, id, 9000) || GalaxyState.elapsed(data, id, 9100) != before + 100
                || roll(GalaxyState.eventRecord(data, id)) != 60
                || stage(GalaxyState.eventRecord(data, id)) != Stage.WARNING) {
            wrong.add("tor5 stop/restart: the clock runs while the run is paused, or the roll or the stage changed");
        }
        // Vanishing soldiers: only victories count, only up to the size.
        String post = postGroup("spaceport");
        arrive(e, post, 3, 2100);
        int credited = 0;
        // With size 3, even candidates are lost and odd ones are beaten by a: 0, 2 and 4 are lost,
        // 1, 3 and 5 counted, and then no place is open. Crediting b always fails because the
        // soldier has left the register either way, so credited ends at 3.
        for (int i = 0; i < 40; i++) {
            UUID soldier = new UUID(4, i);
            if (!register(e, soldier, post)) continue;
            if (i % 2 == 0) {
                lose(e, soldier);
            } else {
                if (credit(e, soldier, a) != Credit.NONE) credited++;
            }
            if (credit(e, soldier, b) != Credit.NONE) credited++;
        }
        if (credited != 3 || defeated(e, post) != 3 || !beaten(e, post) || missing(e, post) != 0
                || parts(e, a)[0] != 3 || points(e, b) != 0) {
            wrong.add("tor5 vanishing soldiers: replacements can be farmed past the group's size (" + credited + " counted)");
        }
        // Leaving keeps the contribution and the way back, and happens once.
        if (!withdraw(e, a) || withdraw(e, a) || pledged(e, a) || points(e, a) != 6 || returnOf(e, a) == null) {
            wrong.add("tor5 leaving: leaving takes the contribution or the way back, or counts twice");
        }
        // Evacuation: a resident counts once, ever.
        if (!evacuate(e, "vegeta:gine", b, 2200) || evacuate(e, "vegeta:gine", a, 2200)
                || evacuate(e, "vegeta:gine", b, 2300) || points(e, b) != 3) {
            wrong.add("tor5 farming: a resident counts more than once");
        }
        // On the way is not evacuated: only the arrival counts, and the set survives a copy.
        if (!escort(e, "vegeta:nappa", a, 2210) || escort(e, "vegeta:nappa", b, 2210)
                || escort(e, "vegeta:gine", a, 2210) || !onTheWay(e).equals(List.of("vegeta:nappa"))
                || !onTheWay(e.m_6426_()).equals(List.of("vegeta:nappa"))
                || !a.equals(escortedBy(e.m_6426_(), "vegeta:nappa"))
                || chance(e, s) != s.base() + s.postWeight() + s.evacueeWeight()) {
            wrong.add("tor5 evacuation: a resident on the way counts before he arrives, is sent twice, or is forgotten over a restart");
        }
        // The arrival is credited once, to the one who sent him.
        int pointsBefore = points(e, a);
        // Nappa is credited to a as sender, taking a from 6 to 9 points.
        if (!evacuate(e, "vegeta:nappa", escortedBy(e, "vegeta:nappa"), 2300) || !onTheWay(e).isEmpty()
                || dropEscort(e, "vegeta:nappa") || points(e, a) != pointsBefore + POINTS_EVACUEE
                || escort(e, "vegeta:nappa", a, 2310)) {
            wrong.add("tor5 evacuation: the arrival is not credited once to the sender, or a boarded resident can be sent again");
        }
        // A resident who died on the way counts for nobody.
        if (!escort(e, "vegeta:tora", b, 2320) || !dropEscort(e, "vegeta:tora") || dropEscort(e, "vegeta:tora")
                || evacuated(e, "vegeta:tora") || points(e, b) != POINTS_EVACUEE) {
            wrong.add("tor5 evacuation: a resident who died on the way counts, or is not taken off the way");
        }
        // End in the same tick, twice: one write, then the run's guard.
        GalaxyState.setPlanetState(data, "vegeta", GalaxyState.PlanetState.UNDER_ATTACK, 2400, List.of(a), id);
        // One post and two evacuees give 10 + 10 + 2 = 22. Roll 60 is not below that, so held must
        // be false.
        int chanceNow = chance(e, s);
        boolean held = holds(roll(e), chanceNow);
        GalaxyState.PlanetState next = held ? GalaxyState.PlanetState.SURVIVED : GalaxyState.PlanetState.DESTROYED;
        // A has 9 points, so reward(9, s) = 1350 must be the one amount booked.
        if (!GalaxyState.finishEvent(data, id, held ? "survived" : "destroyed", "vegeta", next, 2500)
                || GalaxyState.finishEvent(data, id, "survived", "vegeta", GalaxyState.PlanetState.SURVIVED, 2500)
                || GalaxyState.planetState(data, "vegeta") != next
                || GalaxyState.phase(data, id) != GalaxyState.Phase.DONE
                || GalaxyState.startEvent(data, id, "dmzsparking:vegeta", null, 2600)
                || roll(e) != 60 || !markPaid(e, a, reward(points(e, a), s)) || markPaid(e, a, 1)
                || paidAmount(e, a) != reward(9, s)) {
            wrong.add("tor5 end: a second end in the same tick wrote a second outcome, the run could start again, or the reward doubled");
        }
        if (chanceNow != s.base() + s.postWeight() + 2 * s.evacueeWeight() || held) {
            wrong.add("tor5 end: the outcome does not follow the record (chance " + chanceNow + ", roll 60)");
        }
        return wrong;
    }

    /** The rules' cases; every broken one adds a line. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        Settings s = Settings.standard();

        // Joint chance: the worked examples, plus the guards around them.
        if (chance(s, 0, 0, 0) != 10 || chance(s, 2, 2, 6) != 46
                || chance(s, 4, 4, 0) != 70 || chance(s, 4, 3, 12) != 77 || chance(s, 4, 4, 15) != 85
                || chance(s, 4, 4, 40) != 85 || chance(s, -3, -1, -9) != 10) {
            wrong.add("the chance does not follow the worked examples (10/46/70/77/85, never below the base)");
        }
        if (!holds(37, 46) || holds(46, 46) || holds(90, 85) || !holds(0, 10)) {
            wrong.add("the roll is not held against the chance as 'roll < chance'");
        }
        if (stageAt(0, s) != Stage.WARNING || stageAt(s.warningTicks() - 1, s) != Stage.WARNING
                || stageAt(s.warningTicks(), s) != Stage.BATTLE
                || stageAt(s.warningTicks() + s.battleTicks(), s) != null) {
            wrong.add("the phases do not follow played time");
        }
        // Group sizes grow with the participants, up to the limit.
        if (groupSize(4, 1, 50, 16) != 4 || groupSize(4, 3, 50, 16) != 8
                || groupSize(5, 0, 50, 16) != 5 || groupSize(10, 9, 50, 16) != 16) {
            wrong.add("a post or wave does not grow by half per further participant, or grows past the limit");
        }
        // Waves follow the battle time, evenly spaced.
        if (wavesDue(0, s) != 1 || wavesDue(s.battleTicks() / 5, s) != 2
                || wavesDue(s.battleTicks(), s) != 4 || wavesDue(-1, s) != 0) {
            wrong.add("the waves are not due evenly over the battle");
        }
        // 1000 points would be 150000 TP, cut to the cap.
        if (reward(10, s) != 1500 || reward(0, s) != 0 || reward(1000, s) != s.tpCap()) {
            wrong.add("the reward does not follow the contribution alone, or passes its cap");
        }

        // The roll: written once and kept.
        CompoundTag e = new CompoundTag();
        UUID a = new UUID(1, 1);
        UUID b = new UUID(1, 2);
        String palace = postGroup("palace_plaza");
        if (stage(e) != Stage.WARNING || !setRollOnce(e, 37) || setRollOnce(e, 90) || roll(e) != 37) {
            wrong.add("the roll is not written once and kept");
        }

        // A position: its size is fixed when it arrives.
        arrive(e, palace, 2, 100);
        if (arrive(e, palace, 9, 200) || size(e, palace) != 2) {
            wrong.add("a post's size changed after it arrived");
        }
        // Its soldiers are records: never more than the size.
        UUID s1 = new UUID(2, 1);
        UUID s2 = new UUID(2, 2);
        UUID s3 = new UUID(2, 3);
        // Size 2: the third soldier finds no open place.
        if (!register(e, s1, palace) || !register(e, s2, palace) || register(e, s3, palace) || missing(e, palace) != 0) {
            wrong.add("a post took more soldiers than its size");
        }
        // A soldier counts once, for whoever beat him first.
        if (credit(e, s1, a) != Credit.POST || credit(e, s1, b) != Credit.NONE || defeated(e, palace) != 1) {
            wrong.add("a soldier was counted twice, or not at all");
        }
        // A soldier lost without a victory is replaced once; a counted one does not come back.
        if (!lose(e, s2) || missing(e, palace) != 1 || !register(e, s3, palace) || register(e, s1, palace)) {
            wrong.add("a soldier lost without a victory is not replaced once, or a counted one came back");
        }
        if (credit(e, s3, b) != Credit.POST || !beaten(e, palace) || postsFreed(e) != 1 || points(e, a) != POINTS_POST) {
            wrong.add("a post is not freed when its soldiers are beaten");
        }
        // A soldier the record does not know never counts.
        if (credit(e, new UUID(9, 9), a) != Credit.NONE) {
            wrong.add("a soldier the record does not know counted");
        }

        // An evacuated resident counts once.
        if (!evacuate(e, "vegeta:bardock", a, 5) || evacuate(e, "vegeta:bardock", b, 6)
                || points(e, a) != POINTS_POST + POINTS_EVACUEE || chance(e, s) != s.base() + s.postWeight() + s.evacueeWeight()) {
            wrong.add("a resident counted twice, or the chance does not read the record (" + chance(e, s) + ")");
        }

        // Participation: pledge, refusal and leaving.
        if (!pledge(e, b, 1) || pledge(e, b, 2) || decline(e, b, 3) || !decline(e, a, 3) || !pledge(e, a, 4)
                || declined(e, a) || !withdraw(e, a) || pledged(e, a) || points(e, a) == 0) {
            wrong.add("pledge, refusal and leaving do not hold, or leaving took the contribution");
        }
        // The reward and the result card happen once per player.
        if (!markPaid(e, a, 750) || markPaid(e, a, 750) || paidAmount(e, a) != 750 || !markShown(e, a) || markShown(e, a)) {
            wrong.add("a reward or result card can be given twice");
        }

        // Restart: roll, chance and outcome come back from the record as written.
        CompoundTag reread = e.m_6426_();
        if (roll(reread) != 37 || chance(reread, s) != chance(e, s)
                || holds(roll(reread), chance(reread, s)) != holds(37, chance(e, s))) {
            wrong.add("a restart changes the roll, the chance or the outcome");
        }
        // Test roll: only while the outcome is open.
        if (!fixRoll(e, 5) || roll(e) != 5 || !e.m_128471_("testRoll")) {
            wrong.add("a test roll before the end is not taken, or not marked");
        }
        // Any "chance" entry closes the outcome; 21 is what chance(e, s) gives at this point.
        e.m_128405_("chance", 21);
        if (fixRoll(e, 6)) {
            wrong.add("a test roll after the end changed the record");
        }

        wrong.addAll(matrix(s));

        // The guide target: somebody else's is yielded to, ours is cleared after the event and
        // set again when missing.
        if (!"set".equals(guideAction(true, null, null, "a"))
                || !"keep".equals(guideAction(true, "a", "a", "a"))
                || !"set".equals(guideAction(true, "a", "a", "b"))
                || !"set".equals(guideAction(true, null, "a", "a"))
                || !"yield".equals(guideAction(true, "prologue", "a", "a"))
                || !"yield".equals(guideAction(false, "prologue", null, null))
                || !"clear".equals(guideAction(false, "a", "a", null))
                || !"keep".equals(guideAction(false, null, null, null))) {
            wrong.add("the field target takes a guide somebody else set, stays after the event, or is not set again after a logout");
        }
        if (fieldRefusal(true, 1, true, true, true, 6, 6) != null
                || !"not_flat".equals(fieldRefusal(true, 2, true, true, true, 9, 6))
                || !"roofed".equals(fieldRefusal(true, 0, true, true, false, 9, 6))
                || !"too_close".equals(fieldRefusal(true, 0, true, true, true, 5.9, 6))
                || !"water".equals(fieldRefusal(true, 0, true, false, true, 9, 6))
                || !"not_loaded".equals(fieldRefusal(false, 0, true, true, true, 9, 6))
                || !"no_ground".equals(fieldRefusal(true, 0, false, true, true, 9, 6))) {
            wrong.add("the village field may lie under a roof, on a slope, in water or on a resident's place");
        }

        // Planet roads by actor.
        GalaxyState.PlanetState INTACT = GalaxyState.PlanetState.INTACT;
        GalaxyState.PlanetState ATTACK = GalaxyState.PlanetState.UNDER_ATTACK;
        GalaxyState.PlanetState SURVIVED = GalaxyState.PlanetState.SURVIVED;
        GalaxyState.PlanetState DESTROYED = GalaxyState.PlanetState.DESTROYED;
        GalaxyState.PlanetState RESTORED = GalaxyState.PlanetState.RESTORED;
        GalaxyState.PlanetState UNKNOWN = GalaxyState.PlanetState.UNKNOWN;
        GalaxyState.Actor EVENT = GalaxyState.Actor.EVENT;
        GalaxyState.Actor WISH = GalaxyState.Actor.WISH;
        GalaxyState.Actor POWER = GalaxyState.Actor.PLAYER_POWER;
        GalaxyState.Actor OP = GalaxyState.Actor.OPERATOR;
        // Demanded here: an event attacks only intact, survived or restored planets and destroys
        // only attacked ones. A wish restores only destroyed ones. The operator restores but never
        // leads to intact, and never from or to unknown.
        if (!GalaxyState.allowed(INTACT, ATTACK, EVENT) || !GalaxyState.allowed(SURVIVED, ATTACK, EVENT)
                || !GalaxyState.allowed(RESTORED, ATTACK, EVENT) || GalaxyState.allowed(DESTROYED, ATTACK, EVENT)
                || !GalaxyState.allowed(ATTACK, DESTROYED, EVENT) || GalaxyState.allowed(INTACT, DESTROYED, EVENT)
                || !GalaxyState.allowed(DESTROYED, RESTORED, WISH) || GalaxyState.allowed(SURVIVED, RESTORED, WISH)
                || GalaxyState.allowed(INTACT, DESTROYED, WISH)
                // The player's power destroys standing planets, but neither attacked nor restores.
                || !GalaxyState.allowed(INTACT, DESTROYED, POWER)
                || !GalaxyState.allowed(RESTORED, DESTROYED, POWER)
                || GalaxyState.allowed(ATTACK, DESTROYED, POWER)
                || GalaxyState.allowed(DESTROYED, RESTORED, POWER)
                // The operator restores, but never back to intact and never off the map.
                || !GalaxyState.allowed(DESTROYED, RESTORED, OP)
                || GalaxyState.allowed(DESTROYED, INTACT, OP)
                || GalaxyState.allowed(UNKNOWN, DESTROYED, OP)
                || GalaxyState.allowed(RESTORED, UNKNOWN, OP)
                || GalaxyState.allowed(RESTORED, INTACT, WISH)) {
            wrong.add("a planet may take a road its actor must not, or cannot take one it may");
        }
        if (!DESTROYED.mayBecome(RESTORED) || RESTORED.mayBecome(DESTROYED) || RESTORED.mayBecome(INTACT)
                || !RESTORED.standing() || DESTROYED.standing()) {
            wrong.add("the first event's road does not lead a destroyed planet only to restored");
        }
        // The event, then the wish: the history keeps both, with the actor.
        CompoundTag galaxy = GalaxyState.fresh();
        GalaxyState.startEvent(galaxy, "x", "dmzsparking:vegeta", null, 1);
        GalaxyState.setPlanetState(galaxy, "vegeta", ATTACK, 1, List.of(a), "x");
        GalaxyState.finishEvent(galaxy, "x", "destroyed", "vegeta", DESTROYED, 2);
        // The player's power may not restore; the wish may.
        if (GalaxyState.transition(galaxy, "vegeta", RESTORED, 3, List.of(a), "vegeta_restored", POWER)
                || !GalaxyState.transition(galaxy, "vegeta", RESTORED, 3, List.of(a), "vegeta_restored", WISH)
                || GalaxyState.planetState(galaxy, "vegeta") != RESTORED
                || !"wish".equals(GalaxyState.history(galaxy, "vegeta").get(2).m_128461_("actor"))
                || GalaxyState.phase(galaxy, "x") != GalaxyState.Phase.DONE
                || Travel.landing(RESTORED, true) != Travel.Landing.ALLOWED
                || PrologueState.variantFor(RESTORED) != PrologueState.Variant.NATIVE) {
            wrong.add("a restoration is not one write with its actor, or a restored planet cannot be landed on / is no home");
        }

        // Protected planets are never destroyed; for the power, the switch, the right and the
        // place are asked.
        if (PlanetFate.refusal(Planets.EARTH, GalaxyState.PlanetState.INTACT, OP, true, true, true) == null
                || PlanetFate.refusal(Planets.NAMEK, GalaxyState.PlanetState.INTACT, OP, true, true, true) == null
                || PlanetFate.refusal(Planets.VEGETA, GalaxyState.PlanetState.INTACT, OP, false, false, false) != null
                || PlanetFate.refusal(Planets.VEGETA, GalaxyState.PlanetState.INTACT, POWER, false, true, true) == null
                || PlanetFate.refusal(Planets.VEGETA, GalaxyState.PlanetState.INTACT, POWER, true, false, true) == null
                || PlanetFate.refusal(Planets.VEGETA, GalaxyState.PlanetState.INTACT, POWER, true, true, false) == null
                || PlanetFate.refusal(Planets.VEGETA, GalaxyState.PlanetState.INTACT, POWER, true, true, true) != null
                || PlanetFate.refusal(Planets.VEGETA, GalaxyState.PlanetState.UNDER_ATTACK, OP, true, true, true) == null
                // A destroyed planet cannot be destroyed again.
                || PlanetFate.refusal(Planets.VEGETA, GalaxyState.PlanetState.DESTROYED, OP, true, true, true) == null) {
            wrong.add("a protected planet may be destroyed, or the power's switch, right or place is not asked");
        }
        return wrong;
    }
}
