package com.nornelio.dmzsparking.living;

import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.companion.CompanionBody;
import com.nornelio.dmzsparking.entity.VegetaFigure;
import com.nornelio.dmzsparking.galaxy.FriezaInvasion;
import com.nornelio.dmzsparking.story.WaitingActor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Residents who fight defend the ground of their settlement against monsters. Only mobs listed in the
 * {@code resident_threats} tag and not claimed by anyone count as monsters. The decision functions are pure and
 * tested by {@link #check()}; {@link Repel} is the act.
 */
public final class Threats {
    /** Vanilla hostiles and DragonMineZ' wild dinos; the file ships with the mod
     *  ({@code data/dmzsparking/tags/entity_types/resident_threats.json}). */
    public static final TagKey<EntityType<?>> TAG =
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("dmzsparking", "resident_threats"));

    /** The guard range around a settlement's ground in which a chase may begin. */
    static final double GUARD = 16.0;
    /** How far beyond the guard range a chase may go on. */
    static final double CHASE = 8.0;
    /** The radius in which threats are looked for. */
    static final double SIGHT = 24.0;
    /** A bystander this close to the aim stops a shot. */
    static final double BYSTANDER = 3.0;
    /** A bystander this close to the shot's line stands in its path. */
    static final double LINE = 1.0;
    /**
     * Beyond this distance the fighter runs after the mob. At or within it, the fighter strikes.
     */
    static final double REACH = 2.6;
    static final long REST = 200L;

    enum Claim { NONE, PLAYER, OURS, INVADER, STAGE, MARKED, OWNED, NEUTRAL, NOT_HOSTILE, FOREIGN }

    private Threats() {}

    /** Only an unnamed fighter on Vegeta defends. */
    static boolean defender(String planet, String group, boolean named) {
        // The constants are compared first, so a null planet or group gives false rather than
        // throwing.
        return "vegeta".equals(planet) && "kaempfer".equals(group) && !named;
    }

    /** An unclaimed mob is a threat when the tag lists it. */
    static boolean threat(Claim claim, boolean hostile) {
        // Every claim other than NONE shields the mob, whatever the hostile flag says.
        return claim == Claim.NONE && hostile;
    }

    /** Claims a type by namespace: anything outside vanilla and the wild dinos is foreign; neutral mobs and
     *  non-hostile ones are ruled out. */
    static Claim claimOfType(String namespace, boolean onTheList, boolean neutral) {
        // The empty path never matches a WILD_DMZ id, so through this overload every non-vanilla
        // namespace, dragonminez included, is FOREIGN.
        return claimOfType(namespace, "", onTheList, neutral);
    }

    /** DragonMineZ' wild dinos, which are treated like vanilla types. */
    static final Set<String> WILD_DMZ = Set.of("dragonminez:dino1", "dragonminez:dino2", "dragonminez:dino3");

    static Claim claimOfType(String namespace, String path, boolean onTheList, boolean neutral) {
        // Only minecraft types and the three listed dinos are judged by type. Any other namespace
        // stays a bystander.
        if (!"minecraft".equals(namespace) && !WILD_DMZ.contains(namespace + ":" + path)) return Claim.FOREIGN;
        if (neutral) return Claim.NEUTRAL;
        return onTheList ? Claim.NONE : Claim.NOT_HOSTILE;
    }

    /** The bounding box of the points as {@code [minX, minY, minZ, maxX, maxY, maxZ]}, or null for no points. */
    static double[] box(List<BlockPos> points) {
        if (points.isEmpty()) return null;
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (BlockPos p : points) {
            b[0] = Math.min(b[0], p.m_123341_());  b[1] = Math.min(b[1], p.m_123342_());  b[2] = Math.min(b[2], p.m_123343_());
            // The upper corner is one past the block so the box covers the whole block. Example:
            // blocks (0,64,0) and (20,70,10) give [0,64,0, 21,71,11].
            b[3] = Math.max(b[3], p.m_123341_() + 1); b[4] = Math.max(b[4], p.m_123342_() + 1); b[5] = Math.max(b[5], p.m_123343_() + 1);
        }
        return b;
    }

    /**
     * A null box is never within. The bounds are inclusive and widened by margin on every side.
     */
    static boolean within(double[] box, double margin, double x, double y, double z) {
        return box != null && x >= box[0] - margin && x <= box[3] + margin
                && y >= box[1] - margin && y <= box[4] + margin
                && z >= box[2] - margin && z <= box[5] + margin;
    }

    /** Begins a chase only on ground around the settlement, for a fighter already close to it. */
    static boolean begins(double[] box, Vec3 mob, Vec3 self) {
        // The mob must be within GUARD (16) of the box and the fighter within SIGHT (24). With a
        // box reaching x=21, a mob at x=37 begins a chase and one at 37.5 does not.
        return within(box, GUARD, mob.f_82479_, mob.f_82480_, mob.f_82481_)
                && within(box, SIGHT, self.f_82479_, self.f_82480_, self.f_82481_);
    }

    /** A chase goes on while both the mob and the fighter stay within the chase bound. */
    static boolean goesOn(double[] box, Vec3 mob, Vec3 self) {
        // SIGHT is GUARD plus CHASE, so a chase reaching the box plus 24 still goes on. Past the
        // box edge at x=21, the bound is x=45 for both the mob and the fighter.
        return within(box, SIGHT, mob.f_82479_, mob.f_82480_, mob.f_82481_)
                && within(box, SIGHT, self.f_82479_, self.f_82480_, self.f_82481_);
    }

    enum Answer { DEFEND, SPAR, REPEL, NONE }

    /** Frieza's soldiers come first, then a running spar, then monsters. */
    static Answer first(boolean soldierNear, boolean sparring, boolean threatNear) {
        // The order is a priority: a near soldier overrides a spar, and a spar overrides a
        // monster.
        if (soldierNear) return Answer.DEFEND;
        if (sparring) return Answer.SPAR;
        return threatNear ? Answer.REPEL : Answer.NONE;
    }

    /** Distance from {@code p} to the segment from {@code a} to {@code b}. */
    static double toSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        double len = ab.m_82556_();
        // t is where p projects onto the segment, as a fraction of it, clamped to the two ends so
        // points beyond either end measure to that end. A segment shorter than 1e-9 would divide
        // by almost nothing, so it is taken as the point a.
        double t = len < 1.0e-9 ? 0.0 : Math.max(0.0, Math.min(1.0, p.m_82546_(a).m_82526_(ab) / len));
        return p.m_82554_(a.m_82549_(ab.m_82490_(t)));
    }

    /** A shot needs an open line and no bystander near its aim or its line. */
    static boolean mayShoot(boolean lineFree, Vec3 from, Vec3 aim, List<Vec3> bystanders) {
        if (!lineFree) return false;
        for (Vec3 b : bystanders) {
            // From (0,1.6,0) to (10,1.6,0), someone at (12.4,1.6,0.4) is about 2.43 from the aim
            // and stops the shot. Someone at (5,1.6,4) is 4 from the line and does not.
            if (b.m_82554_(aim) < BYSTANDER || toSegment(b, from, aim) < LINE) return false;
        }
        return true;
    }

    /** Who claims the entity: players, residents, soldiers, stage actors, marked or owned mobs, or its type. */
    static Claim claimOf(Entity e) {
        // The order decides which claim wins. A player or resident is never judged by marks,
        // ownership or type, and an owned mob never reaches its type.
        if (e instanceof Player) return Claim.PLAYER;
        if (e instanceof ResidentBody || e instanceof SaiyanResident || e instanceof SagaResident
                || e instanceof CompanionBody || e instanceof VegetaFigure
                || e.m_19880_().contains("dmzsparking.resident")) return Claim.OURS;
        if (FriezaInvasion.isSoldier(e)) return Claim.INVADER;
        if (WaitingActor.isStageActor(e)) return Claim.STAGE;
        if (marked(e)) return Claim.MARKED;
        if (e instanceof OwnableEntity o && o.m_21805_() != null) return Claim.OWNED;
        ResourceLocation id = EntityType.m_20613_(e.m_6095_());
        // A wild dino counts as hostile by its id, since it need not implement Enemy. Neutral mobs
        // are ruled out even when they are Enemy and listed.
        return claimOfType(id.m_135827_(), id.m_135815_(), e instanceof Enemy || WILD_DMZ.contains(id.toString()),
                e instanceof NeutralMob);
    }

    /** Key prefixes set on mobs under a quest, saga, raid, placement, shadow or escort. DragonMineZ' own keys
     *  are not among them. */
    static final List<String> DMZ_CLAIMS = List.of("dmz_quest_", "dmz_saga_", "dmz_raid_", "dmz_pending_raid",
            "dmz_npc_placement", "dmz_player_shadow", "dmz_gomah_escort");

    /** Whether a tag or persistent key marks its mob as claimed. */
    static boolean claimMark(String key) {
        // Prefixes are matched, not whole keys, so "dmz_raid_" covers every raid key. DragonMineZ'
        // scaling and hit keys, such as dmz_difficulty, match none of them.
        if (key.startsWith("dmzsparking") || key.startsWith("quest.")) return true;
        for (String p : DMZ_CLAIMS) if (key.startsWith(p)) return true;
        return false;
    }

    static boolean marked(Entity e) {
        for (String t : e.m_19880_()) if (claimMark(t)) return true;
        // Both the entity's tags and its persistent data keys can carry the mark.
        for (String k : e.getPersistentData().m_128431_()) if (claimMark(k)) return true;
        return false;
    }

    static boolean isThreat(Entity e) {
        // The tag alone is not enough. claimOf must also return NONE, which needs a minecraft or
        // wild-dino type that is an Enemy, not neutral, not owned and not marked.
        return e instanceof Mob && e.m_6084_() && threat(claimOf(e), e.m_6095_().m_204039_(TAG));
    }

    /** Whether the resident defends: a village watch defender, or an unnamed fighter on Vegeta. */
    static boolean defends(Life life) {
        // A village watch defender defends on any planet. The Vegeta rule applies only when there
        // is an active profile and a person.
        if (VillageWatch.defends(life)) return true;
        PlanetProfiles.Profile profile = PlanetProfiles.active(life.level().m_46472_());
        return profile != null && life.person() != null
                && defender(profile.id(), Techniques.group(life), Growth.named(life.person()));
    }

    private static final Map<String, double[]> AREAS = new HashMap<>();
    /** The world the cached areas belong to; another world clears the cache. */
    private static LivingData.World areasOf;

    /** The guard ground of the person's settlement or site: the homes and the step places of everyone sharing
     *  its key, cached per key. */
    static double[] area(LivingData.World world, LivingData.Person person) {
        String key = key(person);
        if (key == null) return null;
        // The cache is kept for one world instance only. Any other instance drops every cached box
        // before use.
        if (areasOf != world) {
            areasOf = world;
            AREAS.clear();
        }
        // HashMap.computeIfAbsent stores nothing when the box is null, so a key whose people have
        // no home and no places is rebuilt on every call.
        return AREAS.computeIfAbsent(key, k -> {
            List<BlockPos> points = new ArrayList<>();
            for (LivingData.Person p : world.persons()) {
                if (!k.equals(key(p))) continue;
                if (p.home() != null) points.add(p.home());
                LivingData.Role role = world.roles().get(p.role());
                for (LivingData.Step s : role == null ? List.<LivingData.Step>of() : role.steps()) {
                    for (LivingData.Place place : s.place() == null ? List.<LivingData.Place>of() : world.resolve(s.place())) {
                        points.add(place.where());
                        points.addAll(place.stands());
                    }
                }
            }
            return box(points);
        });
    }

    static String key(LivingData.Person p) {
        if (p.settlement() != null) return "settlement:" + p.settlement();
        // A role such as "forge#2" gives "site:forge". A role without '#', or one that begins with
        // '#', gives no key and so no guard ground. A settlement wins over the role.
        int hash = p.role().indexOf('#');
        return hash > 0 ? "site:" + p.role().substring(0, hash) : null;
    }

    /** The nearest threat on the person's guard ground - nothing while resting after a chase, for someone who
     *  does not defend, or without any ground. */
    static Repel near(Life life) {
        // The rest time set by a turned-back chase blocks any new chase, and not only the one with
        // the same mob.
        if (life.level().m_46467_() < life.threatRest || !defends(life)) return null;
        double[] area = area(life.world(), life.person());
        // A fighter farther than SIGHT from its ground looks for nothing at all.
        if (area == null || !within(area, SIGHT, life.self.m_20185_(), life.self.m_20186_(), life.self.m_20189_())) return null;
        Mob best = null;
        // Squared distances are compared, starting at 24², so only mobs nearer than SIGHT count.
        // The query box's corners reach further than that.
        double bestD = SIGHT * SIGHT;
        for (Mob m : life.level().m_6443_(Mob.class, life.self.m_20191_().m_82400_(SIGHT), Threats::isThreat)) {
            double d = m.m_20280_(life.self);
            // Only a monster inside the guard range starts a chase.
            if (d < bestD && begins(area, m.m_20182_(), life.self.m_20182_())) { best = m; bestD = d; }
        }
        return best == null ? null : new Repel(best, area);
    }

    /** Open line from the eyes to the target, with no bystander near it. */
    static boolean clearShot(Life life, LivingEntity target) {
        Vec3 from = life.self.m_146892_();
        // The aim is at 60% of the target's height, near its body rather than its feet.
        Vec3 aim = target.m_20182_().m_82520_(0.0, target.m_20206_() * 0.6, 0.0);
        boolean free = life.level().m_45547_(new ClipContext(from, aim, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, life.self)).m_6662_() == HitResult.Type.MISS;
        // Living non-threats around the line of the shot.
        List<Vec3> others = new ArrayList<>();
        // Four blocks around the line covers the BYSTANDER radius of 3 around the aim.
        AABB around = new AABB(from, aim).m_82400_(4.0);
        for (LivingEntity e : life.level().m_6443_(LivingEntity.class, around, x -> x != life.self && x != target
                && x.m_6084_() && !x.m_5833_() && !isThreat(x))) {
            others.add(e.m_20182_().m_82520_(0.0, e.m_20206_() * 0.5, 0.0));
        }
        return mayShoot(free, from, aim, others);
    }

    /** The chase: run after the mob, fire a technique on the way when the shot is clear, strike it in reach,
     *  and turn back when it is gone or beyond the chase bound. */
    static final class Repel implements Acts.Act {
        private final Mob mob;
        private final double[] area;
        private final Acts.Stride stride = new Acts.Stride();
        private long nextPath, nextBlow;

        Repel(Mob mob, double[] area) { this.mob = mob; this.area = area; }

        @Override public boolean tick(Life life, long now) {
            // Returning false ends the act. That happens when the mob is dead, removed, in another
            // level, no longer a threat, or the fighter is taken by a spar.
            if (!mob.m_6084_() || mob.m_213877_() || mob.m_9236_() != life.self.m_9236_()
                    || Spar.taken(life.self) || !isThreat(mob)) return false;
            // Beyond the chase bound: turn back and rest, so the chase does not begin again right away.
            if (!goesOn(area, mob.m_20182_(), life.self.m_20182_())) {
                // REST is 200 ticks, which is ten seconds at twenty ticks a second. near returns
                // nothing until then.
                life.threatRest = now + REST;
                DMZSparking.LOGGER.info("[Living] {} turns back from {} at {} (himself at {}): beyond the chase's bound.",
                        life.id(), mob.m_7755_().getString(), mob.m_20183_().m_123344_(), life.self.m_20183_().m_123344_());
                return false;
            }
            double d = life.self.m_20270_(mob);
            // Example: a mob with 20 max health takes 5, and one with 16 takes the floor of 4.
            float harm = Math.max(4f, mob.m_21233_() * 0.25f);
            if (d > REACH) {
                if (now >= nextPath) {
                    stride.to(life, mob.m_20183_(), 1.3);
                    // The path is renewed every 10 ticks to follow a moving mob without repathing
                    // every tick.
                    nextPath = now + 10;
                }
                stride.tick(life, now);
                // A technique on the way, within range and with a clear shot.
                if (d >= 3.5 && d <= 20.0 && now - life.techniqueAt >= 120 && clearShot(life, mob)) {
                    Techniques.aimAt(life, mob, Techniques.Target.THREAT, Techniques.Purpose.THREAT, harm, 120);
                }
                return true;
            }
            // Within reach, the path is dropped so the fighter stands and strikes instead of
            // pushing into the mob.
            life.self.m_21573_().m_26573_();
            Acts.face(life.self, mob.m_146892_(), 30f);
            if (now >= nextBlow) {
                // nextPath and nextBlow start at 0, so the first tick paths or strikes at once.
                // After that, blows come every 20 ticks plus life.random(10).
                nextBlow = now + 20 + life.random(10);
                life.self.m_6674_(InteractionHand.MAIN_HAND);
                mob.m_6469_(life.level().m_269111_().m_269333_(life.self), harm);
            }
            return true;
        }

        /**
         * The navigation is stopped so the fighter does not keep running after the act ends.
         */
        @Override public void stop(Life life) { life.self.m_21573_().m_26573_(); }

        /** A defence is not idleness to be interrupted. */
        @Override public boolean calm() { return false; }

        @Override public String describe() {
            return "drives off " + mob.m_7755_().getString() + " " + mob.m_20149_();
        }
    }

    /** The self check; returns what is wrong. */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        String f = "kaempfer";
        String c = "zivil";
        if (!defender("vegeta", f, false) || defender("vegeta", c, false) || defender("vegeta", null, false)
                || defender("vegeta", f, true) || defender("namek", f, false) || defender(null, f, false)) {
            wrong.add("someone else than an unnamed fighter of Vegeta defends against monsters (a civilian, a named figure, another planet)");
        }
        // Every claimed mob is safe, whatever the tag lists.
        for (Claim claim : Claim.values()) {
            if (claim != Claim.NONE && threat(claim, true))
                wrong.add("a mob claimed as " + claim + " is a threat because the tag lists it");
        }
        if (!threat(Claim.NONE, true) || threat(Claim.NONE, false))
            wrong.add("a vanilla hostile is a threat without the tag, or not with it");
        // DragonMineZ and other mod types stay bystanders even when listed; neutral or harmless vanilla too.
        if (claimOfType("dragonminez", true, false) != Claim.FOREIGN || threat(claimOfType("dragonminez", true, false), true)
                || threat(claimOfType("dmzsparking", true, false), true))
            wrong.add("Gegenprobe: a DragonMineZ or mod type written into the tag becomes a threat");
        if (claimOfType("minecraft", true, true) != Claim.NEUTRAL
                || claimOfType("minecraft", false, false) != Claim.NOT_HOSTILE
                || claimOfType("minecraft", true, false) != Claim.NONE)
            wrong.add("a neutral mob (also an attacking one) or a harmless animal of vanilla is not ruled out, or a vanilla hostile is");
        for (String k : List.of("dmz_quest_owner", "dmz_saga_id", "dmz_raid_id", "dmz_raid_minion",
                "dmz_npc_placement_id", "dmz_player_shadow", "dmz_gomah_escort",
                "dmzsparking.stageId", "dmzsparking.invasion", "quest.dmzsparking.x"))
            if (!claimMark(k)) wrong.add("the mark " + k + " does not rule its mob out");
        for (String k : List.of("dmz_stats_configured", "dmz_difficulty", "dmz_last_attacker_id",
                "dmz_momentum_x", "dmz_debuff_slow"))
            if (claimMark(k)) wrong.add("Gegenprobe: DragonMineZ' key " + k + ", written on every mob it scales or hits, spares the mob");
        if (claimOfType("dragonminez", "dino1", true, false) != Claim.NONE
                || claimOfType("dragonminez", "saibaman", true, false) != Claim.FOREIGN)
            wrong.add("DragonMineZ' wild dinos are not defended against, or the exception reaches another DragonMineZ type");
        // The shipped tag must exist and hold exactly the released list.
        Set<String> released = Set.of("dragonminez:dino1", "dragonminez:dino2", "dragonminez:dino3",
                "minecraft:zombie", "minecraft:husk", "minecraft:drowned", "minecraft:zombie_villager",
                "minecraft:skeleton", "minecraft:stray", "minecraft:spider", "minecraft:cave_spider",
                "minecraft:creeper", "minecraft:witch", "minecraft:phantom", "minecraft:slime",
                "minecraft:magma_cube", "minecraft:pillager", "minecraft:vindicator",
                "minecraft:evoker", "minecraft:ravager", "minecraft:vex");
        try (InputStream in = Threats.class.getResourceAsStream(
                "/data/dmzsparking/tags/entity_types/resident_threats.json")) {
            Set<String> listed = new HashSet<>();
            // A missing resource leaves the set empty, so it is reported as a mismatch rather than
            // an error.
            if (in != null) JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("values")
                    .forEach(v -> listed.add(v.getAsString()));
            if (!listed.equals(released))
                wrong.add("the jar's resident_threats tag is not exactly the released list (vanilla + DragonMineZ' wild dinos): " + listed);
        } catch (IOException | RuntimeException e) {
            wrong.add("the jar's resident_threats tag cannot be read: " + e);
        }
        // A chase begins within the guard range and goes on to the chase bound.
        double[] b = box(List.of(new BlockPos(0, 64, 0), new BlockPos(20, 70, 10)));
        Vec3 home = new Vec3(10.0, 65.0, 5.0);
        if (!begins(b, new Vec3(37.0, 65.0, 5.0), home) || begins(b, new Vec3(37.5, 65.0, 5.0), home)
                || !begins(b, new Vec3(-16.0, 65.0, -16.0), home) || begins(b, new Vec3(10.0, 88.0, 5.0), home))
            wrong.add("a chase begins outside the guarded ground (16 around the settlement), or not inside it");
        if (!goesOn(b, new Vec3(45.0, 65.0, 5.0), new Vec3(44.0, 65.0, 5.0))
                || goesOn(b, new Vec3(45.5, 65.0, 5.0), home) || goesOn(b, new Vec3(30.0, 65.0, 5.0), new Vec3(-25.0, 65.0, 5.0)))
            wrong.add("a chase goes on beyond 8 blocks past the guarded ground (mob or fighter), or turns back before it");
        // The fighter at x=46 is beyond the box plus 24 (45), so no chase begins.
        if (begins(b, new Vec3(31.0, 65.0, 5.0), new Vec3(46.0, 65.0, 5.0)) || begins(null, home, home)
                || box(List.of()) != null)
            wrong.add("a chase begins for a fighter already beyond the bound, or without any settlement ground");
        if (first(true, true, true) != Answer.DEFEND || first(false, true, true) != Answer.SPAR
                || first(false, false, true) != Answer.REPEL || first(false, false, false) != Answer.NONE)
            wrong.add("the monsters come before Frieza's soldiers or a running spar, or are not answered at all");
        // No shot through a wall, with a bystander in its line or near its aim; a shot with nobody near.
        Vec3 from = new Vec3(0.0, 1.6, 0.0);
        Vec3 aim = new Vec3(10.0, 1.6, 0.0);
        if (!mayShoot(true, from, aim, List.of()) || mayShoot(false, from, aim, List.of())
                || mayShoot(true, from, aim, List.of(new Vec3(5.0, 1.6, 0.5)))
                || mayShoot(true, from, aim, List.of(new Vec3(12.5, 1.6, 0.0)))
                || !mayShoot(true, from, aim, List.of(new Vec3(5.0, 1.6, 4.0))))
            wrong.add("a shot is fired through a wall, with a bystander in its line or within 3 blocks of its aim - or held back with nobody near");
        if (mayShoot(true, from, aim, List.of(new Vec3(12.4, 1.6, 0.4))))
            wrong.add("Gegenprobe: a bystander right behind the aim does not stop the shot");
        // Techniques at monsters only for a fighter's defence, and never at people for it.
        if (!Techniques.mayAim(f, Techniques.Target.THREAT, false, false, true)
                || Techniques.mayAim(f, Techniques.Target.THREAT, true, true, false)
                || Techniques.mayAim(c, Techniques.Target.THREAT, false, false, true)
                || Techniques.mayAim(f, Techniques.Target.PLAYER, false, false, true)
                || Techniques.mayAim(f, Techniques.Target.RESIDENT, false, false, true)
                || Techniques.mayAim(f, Techniques.Target.INVADER, false, false, true))
            wrong.add("a technique is fired at a monster outside the defence of the settlement, by a civilian, or at a player, resident or soldier for it");
        return wrong;
    }
}
