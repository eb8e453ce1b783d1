package com.nornelio.dmzsparking.living;

import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The techniques a resident knows by rank - DragonMineZ' own {@link KiBlastEntity}, shown
 * harmlessly at the end of the kata or aimed at a target, where {@link #onAttack} decides
 * whether the hit counts.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class Techniques {

    /** Persistent-data key of an aimed shot: the UUID of its target. */
    public static final String AIM = "dmzsparking_living_aim";
    /** Persistent-data key of an aimed shot: the name of its {@link Purpose}. */
    public static final String PURPOSE = "dmzsparking_living_purpose";
    public static final int AIMED_LIFE = 30;
    static final long COOLDOWN = 1200L;
    static final double SEEN = 32.0;
    static final int LIFE = 20;
    static final float PITCH = -70.0F;
    public static final int CORE = 16769899;
    public static final int RIM = 16777215;

    /** Who a shot is meant for ({@link #aimAt}). */
    enum Target { PLAYER, RESIDENT, INVADER, THREAT, OTHER }

    /**
     * Why a shot is fired. {@link #DEFEND} and {@link #THREAT} hit their target; {@link #SPAR}
     * hits only a player who is the shooter's spar partner; {@link #PAIR} never hits.
     */
    public enum Purpose { SPAR, PAIR, DEFEND, THREAT }

    /**
     * The constants are listed weakest first, the order in which known adds them.
     */
    enum Technique {
        KI_SMALL("ki_small"),
        KI_BLAST("ki_blast");

        /** The key named in the console lines. */
        final String key;

        Technique(String key) { this.key = key; }
    }

    /** The techniques of a fighter of that group at that rank ({@link Goals#rank}). */
    static List<Technique> known(String group, int rank) {
        List<Technique> out = new ArrayList<>();
        if (!"kaempfer".equals(group)) return out;
        if (rank >= 1) out.add(Technique.KI_SMALL);
        if (rank >= 2) out.add(Technique.KI_BLAST);
        return out;
    }

    /**
     * Whether a technique may be shown now, pure so {@link #check()} can drive the rules: only
     * what is known, not inside the cooldown, not without a watching player.
     */
    static boolean mayShow(int known, long lastAt, long gameTime, boolean playerSeen) {
        // Game time is counted in ticks, so 1200 is one minute at 20 ticks a second. With lastAt
        // 100, a show is allowed from tick 1300 on.
        return known > 0 && playerSeen && gameTime - lastAt >= COOLDOWN;
    }

    /**
     * Whether a fighter of that group may aim a shot at that target ({@link #aimAt}), pure so
     * {@link #check()} can pin it.
     */
    static boolean mayAim(String group, Target target, boolean sparPartner, boolean enemy) {
        // Here threat is false, so a THREAT target is never allowed.
        return mayAim(group, target, sparPartner, enemy, false);
    }

    /** As above, with {@code threat} allowing a shot at a {@link Target#THREAT}. */
    static boolean mayAim(String group, Target target, boolean sparPartner, boolean enemy,
                          boolean threat) {
        // A null group is refused here, as is any group but the fighters.
        if (!"kaempfer".equals(group)) return false;
        return switch (target) {
            // In aimAt both SPAR and PAIR pass as a spar partner, so a PAIR shot is fired but its
            // hit is cancelled in onAttack.
            case PLAYER, RESIDENT -> sparPartner;
            case INVADER -> enemy;
            case THREAT -> threat;
            case OTHER -> false;
        };
    }

    /**
     * The pitch and yaw, in degrees, that send a shot along {@code (dx, dy, dz)}:
     * {@code pitch = atan2(-dy, hypot(dx, dz))}, {@code yaw = atan2(-dx, dz)}.
     * {@link #check()} flies the shot back along the line.
     */
    static float[] rotation(double dx, double dy, double dz) {
        // Negative pitch points upward. For (3, 1, 4): horizontal 5, pitch atan2(-1, 5) ≈ -11.3°,
        // yaw atan2(-3, 4) ≈ -36.9°.
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        return new float[] {
                (float) Math.toDegrees(Math.atan2(-dy, horizontal)),
                (float) Math.toDegrees(Math.atan2(-dx, dz))
        };
    }

    /** The resident's group, derived from the profile - not stored, does not drift. */
    static String group(Life life) {
        PlanetProfiles.Profile planet = PlanetProfiles.active(life.level().m_46472_());
        LivingData.Role role = life.person() == null
                ? null : life.world().roles().get(life.person().role());
        // This is null without an active profile, without a person, or when the person's role is
        // not in the world's roles.
        return planet != null && role != null ? planet.group(role.voice()) : null;
    }

    /** The techniques a resident knows from his group and rank; none without a strength. */
    static List<Technique> knownBy(Life life) {
        PlanetProfiles.Profile planet = PlanetProfiles.active(life.level().m_46472_());
        PlanetProfiles.Strength s = Goals.strength(life, planet);
        if (s == null) return List.of();
        return known(group(life), Goals.rank(Goals.powerOf(Growth.personOf(life)), s));
    }

    /**
     * Shows the highest known technique at the end of the kata: a harmless shot steeply upward,
     * once per cooldown and only with a player nearby.
     */
    static void show(Life life, Vec3 nose) {
        if (Goals.strength(life, PlanetProfiles.active(life.level().m_46472_())) == null) return;
        long now = life.level().m_46467_();
        List<Technique> known = knownBy(life);
        // A player counts as watching within SEEN blocks; null means none is near.
        boolean seen = life.level().m_45930_(life.self, SEEN) != null;
        if (!mayShow(known.size(), life.techniqueAt, now, seen)) return;
        // One stamp serves both show and aimAt, so a shown technique also delays the next aimed
        // shot, and the other way round.
        life.techniqueAt = now;
        // known lists techniques in rank order, so the last one is the highest.
        Technique technique = known.get(known.size() - 1);
        Acts.face(life.self, nose, 360f);
        KiBlastEntity shot = new KiBlastEntity(life.level(), life.self);
        if (technique == Technique.KI_BLAST) {
            shot.setupKiBlast(life.self, 0f, 1.2f, CORE, RIM, 1.4f, 0);
        } else {
            shot.setupKiSmall(life.self, 0f, 1.2f, CORE);
        }
        // Damage 0 and no block destruction are all that keep this shot harmless. It carries no
        // AIM tag, so onAttack lets its hits through.
        shot.setKiDamage(0f);
        shot.setBlockDestructionEnabled(false);
        shot.setMaxLife(LIFE);
        // The shot is launched at PITCH, steeply upward, along the resident's own yaw.
        shot.m_37251_(life.self, PITCH, life.self.m_146908_(), 0f, 1.2f, 1.0f);
        life.level().m_7967_(shot);
        if (LivingCommand.steps()) {
            DMZSparking.LOGGER.info("[Living] {} shows a {} at the end of the kata.",
                    life.id(), technique.key);
        }
    }

    /**
     * Fires the highest known technique at a target when the purpose allows it and the gap since
     * the last technique has passed; returns the technique fired, or null.
     */
    static Technique aimAt(Life life, LivingEntity target, Target kind, Purpose purpose,
                           float damage, long minGap) {
        long now = life.level().m_46467_();
        List<Technique> known = knownBy(life);
        boolean addressed = mayAim(group(life), kind,
                purpose == Purpose.SPAR || purpose == Purpose.PAIR,
                purpose == Purpose.DEFEND, purpose == Purpose.THREAT);
        // A refused shot returns before the stamp, so it does not restart the gap. The gap is the
        // caller's minGap, not COOLDOWN.
        if (known.isEmpty() || !addressed || now - life.techniqueAt < minGap
                || target.m_9236_() != life.level()) return null;
        life.techniqueAt = now;
        Technique technique = known.get(known.size() - 1);
        // Aim at the upper body, at 0.6 of the target's height.
        Vec3 chest = target.m_20182_().m_82520_(0, target.m_20206_() * 0.6, 0);
        // The line runs from the shooter's eyes to the chest, and its length is the distance
        // logged below.
        Vec3 line = chest.m_82546_(life.self.m_146892_());
        float[] rot = rotation(line.f_82479_, line.f_82480_, line.f_82481_);
        // Face the target before the shot is spawned.
        Acts.face(life.self, chest, 360f);
        KiBlastEntity shot = new KiBlastEntity(life.level(), life.self);
        if (technique == Technique.KI_BLAST) {
            shot.setupKiBlast(life.self, damage, 1.2f, CORE, RIM, 1.4f, 0);
        } else {
            shot.setupKiSmall(life.self, damage, 1.2f, CORE);
        }
        shot.setKiDamage(damage);
        shot.setBlockDestructionEnabled(false);
        // Aimed shots live AIMED_LIFE ticks, longer than the LIFE of a shown shot.
        shot.setMaxLife(AIMED_LIFE);
        // Without these two tags onAttack ignores the shot; with them it hurts only the entity
        // whose UUID is stored here.
        shot.getPersistentData().m_128362_(AIM, target.m_20148_());
        shot.getPersistentData().m_128359_(PURPOSE, purpose.name());
        // Element 0 is the pitch and element 1 the yaw, in the order rotation returns them.
        shot.m_37251_(life.self, rot[0], rot[1], 0f, 1.2f, 1.0f);
        life.level().m_7967_(shot);
        DMZSparking.LOGGER.info("[Living] {} fires a {} at {} ({}, {} blocks, damage {}).",
                life.id(), technique.key, target.m_7755_().getString(), purpose,
                String.format(Locale.ROOT, "%.1f", Math.sqrt(line.m_82556_())),
                damage);
        return technique;
    }

    /**
     * An aimed shot hurts only its addressee: always for a defence or threat shot, for a spar
     * shot only a player who is the shooter's spar partner. Every other hit is cancelled.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        // The direct entity is the projectile, while the causing entity read below is the shooter.
        // Hits by anything without an AIM tag, including shown shots, are left alone.
        Entity shot = event.getSource().m_7640_();
        if (shot == null || !shot.getPersistentData().m_128403_(AIM)) return;
        LivingEntity victim = event.getEntity();
        String purpose = shot.getPersistentData().m_128461_(PURPOSE);
        boolean addressed = victim.m_20148_().equals(shot.getPersistentData().m_128342_(AIM));
        Entity attacker = event.getSource().m_7639_();
        // A SPAR shot hurts only a ServerPlayer who is the shooter's partner, so a spar shot at a
        // resident is cancelled although mayAim allows it. PAIR and any unknown purpose name match
        // nothing and are always cancelled.
        boolean allowed = addressed && (Purpose.DEFEND.name().equals(purpose)
                || Purpose.THREAT.name().equals(purpose)
                || (Purpose.SPAR.name().equals(purpose)
                && victim instanceof ServerPlayer player
                && attacker != null && Spar.partnerOf(player, attacker)));
        // Cancelling at HIGHEST priority stops the attack before listeners of normal priority see
        // it.
        if (!allowed) event.setCanceled(true);
    }

    /**
     * The armour and the scouter from the first matching gear rule that names each; the given
     * own pieces where no rule does.
     */
    static String[] wear(List<PlanetProfiles.GearRule> rules, String faction, String voice,
                         String settlement, int rank, String directArmor, String directScouter) {
        String armor = null;
        String scouter = null;
        for (PlanetProfiles.GearRule r : rules) {
            if (!r.matches(faction, voice, settlement, rank)) continue;
            // Each piece comes from the first matching rule that names it, so armour and scouter
            // may come from different rules. A rule naming an empty piece still counts as naming
            // it.
            if (armor == null && r.armor() != null) armor = r.armor();
            if (scouter == null && r.scouter() != null) scouter = r.scouter();
        }
        return new String[] {armor != null ? armor : directArmor,
                scouter != null ? scouter : directScouter};
    }

    /**
     * Dresses a Saiyan resident without a fixed look in the gear of his rank, keeping the rest of
     * his person's look.
     */
    static void dress(Life life) {
        // A resident with a fixed look keeps it untouched.
        if (!(life.self instanceof SaiyanResident body) || life.person() == null
                || life.person().look() != null) return;
        PlanetProfiles.Profile planet = PlanetProfiles.active(life.level().m_46472_());
        PlanetProfiles.Strength s = Goals.strength(life, planet);
        People.Person who = Growth.personOf(life);
        LivingData.Role role = life.world().roles().get(life.person().role());
        if (s == null || who == null || who.look == null || role == null) return;

        // Without gear rules in the profile the look stays as it is.
        if (planet.gear().isEmpty()) return;
        SaiyanLook worn = who.look;
        String faction = planet.faction(role.voice());
        String[] piece = wear(planet.gear(), faction, role.voice(),
                life.person().settlement(), Goals.rank(Goals.powerOf(who), s),
                worn.armor(), worn.scouter());
        // Every field but armour and scouter is copied from the worn look.
        SaiyanLook look = new SaiyanLook(worn.hairId(), worn.hairColor(), worn.skinColor(),
                worn.bodyType(), worn.female(), piece[0], piece[1], worn.size(),
                worn.hairName(), worn.hairCode(), worn.figure());
        // Only set the look when it changed.
        if (!look.equals(body.look())) body.setLook(look);
    }

    /** The names of the chest armour and the scouter a Saiyan resident wears. */
    static List<Component> gear(Life life) {
        List<Component> out = new ArrayList<>();
        if (!(life.self instanceof SaiyanResident saiyan) || saiyan.look() == null) return out;
        ItemStack chest = saiyan.look().armorPiece(ArmorItem.Type.CHESTPLATE);
        ItemStack scouter = saiyan.look().scouterStack();
        if (!chest.m_41619_()) out.add(chest.m_41786_());
        if (!scouter.m_41619_()) out.add(scouter.m_41786_());
        return out;
    }

    /** The gear line on the fact card, or null without gear. */
    static Component gearLine(Life life) {
        List<Component> g = gear(life);
        if (g.isEmpty()) return null;
        // One piece uses the single key, and two pieces the key with two arguments.
        return g.size() == 1
                ? Component.m_237110_(
                "gui.dmzsparking.resident.fact.gear", g.get(0))
                : Component.m_237110_(
                "gui.dmzsparking.resident.fact.gear.two", g.get(0), g.get(1));
    }

    /** Checks the gear rules of Vegeta's profile in the jar against the expected pieces. */
    static List<String> checkGear() {
        List<String> wrong = new ArrayList<>();
        // A jar without its text falls through to the same report as one without gear.
        String jar = PlanetProfiles.jarText();
        PlanetProfiles.Profile v = jar == null
                ? null : PlanetProfiles.parse(JsonParser.parseString(jar).getAsJsonObject())
                .get("vegeta");
        if (v == null || v.gear().isEmpty()) {
            wrong.add("Vegeta's profile in the jar has no gear by rank");
            return wrong;
        }
        List<PlanetProfiles.GearRule> g = v.gear();
        // Fallbacks that show when no rule named a piece; an expected "" means a rule named an
        // empty piece before any other could.
        String own = "own_armor", mine = "own_scouter";
        // faction, voice, settlement, rank, expected armour, expected scouter
        String[][] table = {
                {"garde", "wache", "palast", "0", "vegeta_saiyan_armor", "green_scouter"},
                {"garde", "wache", "hauptstadt", "0", own, ""},
                {"garde", "wache", "hauptstadt", "1", own, ""},
                {"garde", "wache", "basis", "2", own, "green_scouter"},
                {"armee", "soldat", "hauptstadt", "0", own, ""},
                {"armee", "soldat", "basis", "0", own, "red_scouter"},
                {"armee", "soldat", "hauptstadt", "2", "vegeta_namek_armor", "red_scouter"},
                {"unterklasse", "krieger", "dorf", "0", own, ""},
                {"unterklasse", "krieger", "dorf", "2", "bardock_dbz_armor", ""},
                {"unterklasse", "krieger", "dorf", "3", "bardock_dbz_armor", "green_scouter"},
                {"unterklasse", "krieger", "basis", "2", own, ""},
                {"unterklasse", "bewohner", "dorf", "3", own, mine},
                {"versorgung", "techniker", "basis", "3", own, mine},
                {null, null, null, "3", own, mine}};
        for (String[] row : table) {
            String[] worn = wear(g, row[0], row[1], row[2], Integer.parseInt(row[3]), own, mine);
            if (!worn[0].equals(row[4]) || !worn[1].equals(row[5])) {
                wrong.add("gear for "
                        + String.join("/", Arrays.asList(row).subList(0, 4))
                        + " is " + worn[0] + " + " + worn[1] + ", not " + row[4]
                        + " + " + row[5]);
            }
        }
        // Nothing outside DragonMineZ' armour sets and scouters
        Set<String> dmz = Set.of(
                "", "vegeta_saiyan_armor", "vegeta_namek_armor", "raditz_armor",
                "turles_armor", "bardock_super_armor",
                "bardock_dbz_armor", "gine_armor", "green_scouter", "red_scouter",
                "blue_scouter", "purple_scouter");
        for (PlanetProfiles.GearRule r : g) {
            if ((r.armor() != null && !dmz.contains(r.armor()))
                    || (r.scouter() != null && !dmz.contains(r.scouter()))) {
                wrong.add("a gear line names a piece that is not one of DragonMineZ' sets or scouters: "
                        + r);
            }
        }
        // Gegenprobe: with the lines reversed, the first match must change the result
        List<PlanetProfiles.GearRule> reversed = new ArrayList<>(g);
        Collections.reverse(reversed);
        // In file order the palace guard's first match gives green_scouter. If the reversed order
        // gives it too, the first-match rule is not being tested.
        if (wear(reversed, "garde", "wache", "palast", 0, own, mine)[1]
                .equals("green_scouter")) {
            wrong.add("Gegenprobe: the gear does not depend on the order of the lines");
        }
        return wrong;
    }

    /**
     * This returns one line for each broken rule; an empty list means every rule holds.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // who knows what: only fighters, and nothing before rank 1
        if (!known("zivil", 3).isEmpty() || !known(null, 3).isEmpty()
                || !known("kaempfer", 0).isEmpty()) {
            wrong.add("a civilian, someone of no group or a novice fighter knows a technique");
        }
        // the techniques follow the rank, at most two
        if (!known("kaempfer", 1).equals(List.of(Technique.KI_SMALL))
                || !known("kaempfer", 3).equals(List.of(Technique.KI_SMALL, Technique.KI_BLAST))) {
            wrong.add("the techniques do not follow the rank, or more than two are known");
        }
        // once per cooldown, only what is known, always watched
        if (!mayShow(1, 0, COOLDOWN, true) || mayShow(1, 100, 100 + COOLDOWN - 1, true)
                || mayShow(1, 0, COOLDOWN, false) || mayShow(0, 0, COOLDOWN, true)) {
            wrong.add("a technique is shown inside its cooldown, unseen, or without being known");
        }
        // Gegenprobe: the second shot comes one cooldown later, no sooner
        long at = 5000;
        if (mayShow(2, at, at + 1, true)) wrong.add("Gegenprobe: two shots in a row");
        // the aimed shot answers to the case table ({@link #mayAim})
        String f = "kaempfer", c = "zivil";
        for (Target t : Target.values()) {
            if (mayAim(c, t, true, true) || mayAim(null, t, true, true)) {
                wrong.add("a civilian or someone of no group fires at " + t);
            }
        }
        if (!mayAim(f, Target.PLAYER, true, false) || mayAim(f, Target.PLAYER, false, false)
                || mayAim(f, Target.PLAYER, false, true)
                || !mayAim(f, Target.RESIDENT, true, false)
                || mayAim(f, Target.RESIDENT, false, true)) {
            wrong.add("a fighter fires at a player or resident who is not his spar partner "
                    + "- also while defending - or not at his partner");
        }
        if (!mayAim(f, Target.INVADER, false, true) || mayAim(f, Target.INVADER, true, false)
                || mayAim(f, Target.OTHER, true, true)) {
            wrong.add("a fighter fires at an invader outside the defence, or at anything else "
                    + "(a mob is not in the released scope)");
        }
        // the shot must fly along the line to its target, from every direction
        double[][] off = {{3, 1, 4}, {-5, -2, .5}, {0, 0, -7}, {2, 6, -2}};
        for (double[] d : off) {
            float[] r = rotation(d[0], d[1], d[2]);
            double pitch = Math.toRadians(r[0]), yaw = Math.toRadians(r[1]);
            double len = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
            // This rebuilds the look vector from pitch and yaw; it must equal the normalised
            // offset.
            double vx = -Math.sin(yaw) * Math.cos(pitch);
            double vy = -Math.sin(pitch);
            double vz = Math.cos(yaw) * Math.cos(pitch);
            // The tolerance allows for the float rounding of the angles.
            if (Math.abs(vx - d[0] / len) > 1e-4 || Math.abs(vy - d[1] / len) > 1e-4
                    || Math.abs(vz - d[2] / len) > 1e-4) {
                wrong.add("a shot is not aimed along the line to its target");
                break;
            }
        }
        wrong.addAll(checkGear());
        return wrong;
    }

    /**
     * Static members only; there are no instances.
     */
    private Techniques() { }
}
