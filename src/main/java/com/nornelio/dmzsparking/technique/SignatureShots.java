package com.nornelio.dmzsparking.technique;

import com.dragonminez.common.combat.logic.player.TargetHelper;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiDiskEntity;
import com.dragonminez.common.init.entities.ki.KiExplosionVisualEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.TechniqueDispatcher;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The masters' signature techniques: "Guided Kamehameha" (a wave that keeps turning after the
 * caster's look), "Death Saucer" (a disk that picks a foe ahead by itself when nothing is locked on)
 * and "Big Bang Kamehameha" (a halo of light behind the caster as he fires). Damage, ki cost and
 * cooldown stay DragonMineZ' own values (skills.json, techniques.json). The settings are built in
 * code and stored in {@link #FILE}.
 *
 * <p>Wave and disk shots fired by players are enrolled when they join the level and handled at the
 * start of the next server tick, once their technique id and owner are known.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SignatureShots {

    public static final String GUIDED = "kamehameha_guided";
    public static final String SAUCER = "death_saucer";
    static final String BIG_BANG = "big_bang_kamehameha";

    /** [#E8FFFF] - main colour of the halo. */
    private static final int HALO_MAIN = 0xE8FFFF;
    /** [#2AA8FF] - border colour of the halo. */
    private static final int HALO_BORDER = 0x2AA8FF;
    /** [#FFFFFF] - outline colour of the halo. */
    private static final int HALO_OUTLINE = 0xFFFFFF;

    public static final String FILE = "dmzsparking/signature-techniques.toml";
    public static final ForgeConfigSpec SPEC;

    static final ForgeConfigSpec.DoubleValue STEER;
    static final ForgeConfigSpec.DoubleValue SEEK_RANGE;
    static final ForgeConfigSpec.DoubleValue SEEK_DEGREES;
    static final ForgeConfigSpec.DoubleValue HALO;

    /** Technique id -> the kind of DragonMineZ projectile it fires. */
    static final Map<String, String> OURS;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();
        b.comment("The masters' signature techniques. Damage, ki cost, cooldown and price stay DragonMineZ'"
                + " (skills.json, techniques.json).").push("signatures");

        // Forge clamps and corrects values outside each range when it loads the file.
        STEER = b.comment("Guided Kamehameha: degrees per tick the firing wave turns after the caster's look."
                + " 0 = it fires straight like any wave (DragonMineZ' mouth blast turns 6).")
                .defineInRange("guidedSteerDegrees", 3.0, 0.0, 20.0);
        SEEK_RANGE = b.comment("Death Saucer: blocks ahead in which the disk picks a foe by itself when nothing"
                + " is locked on. 0 = only DragonMineZ' lock-on homing.")
                .defineInRange("saucerSeekRange", 24.0, 0.0, 30.0);
        SEEK_DEGREES = b.comment("Death Saucer: degrees off the caster's look a foe may be to be picked.")
                .defineInRange("saucerSeekDegrees", 20.0, 1.0, 60.0);
        HALO = b.comment("Big Bang Kamehameha: size of the halo of light behind the caster as he draws it"
                + " (DragonMineZ' explosion picture). 0 = no halo.")
                .defineInRange("bigBangHaloSize", 2.5, 0.0, 8.0);

        b.pop();
        SPEC = b.build();
        // The map is immutable. The Big Bang Kamehameha is listed as a wave, so its shots reach
        // the halo branch.
        OURS = Map.of(GUIDED, "wave", SAUCER, "disk", BIG_BANG, "wave");
    }

    private SignatureShots() {
    }

    private static double read(ForgeConfigSpec.DoubleValue v) {
        // Before the config file is loaded, the built-in default stands in, so calls made early,
        // such as check(), still get a value.
        return SPEC.isLoaded() ? v.get() : v.getDefault();
    }

    /** Does this signature answer the caster's look? Only the Guided Kamehameha with a rate. */
    static boolean steers(String techniqueId, double rate) {
        return GUIDED.equals(techniqueId) && rate > 0.0;
    }

    /** Does this signature seek a foe the caster has not locked on? Only the Death Saucer, and only
     *  with a range. */
    static boolean seeks(String techniqueId, boolean lockedOn, double rangeBlocks) {
        return SAUCER.equals(techniqueId) && !lockedOn && rangeBlocks > 0.0;
    }

    /** Does the beam show a halo behind the caster? Only the Big Bang Kamehameha, and only with a
     *  size. */
    static boolean halo(String techniqueId, double size) {
        return BIG_BANG.equals(techniqueId) && size > 0.0;
    }

    /**
     * The angle (degrees) between the caster's {@code look} and the direction {@code toTarget}, if the
     * target lies within {@code seekRange} blocks and {@code seekDegrees} of the look - otherwise
     * {@code -1}. A target at the eye itself counts as outside.
     */
    static double offLook(Vec3 look, Vec3 toTarget, double seekRange, double seekDegrees) {
        double dist = toTarget.m_82553_();
        // Below 0.001 blocks the direction cannot be normalised, since that would divide by almost
        // zero. Targets beyond the range are cut here even when the search box held them.
        if (dist < 0.001 || dist > seekRange) {
            return -1.0;
        }
        // The dot product of two unit vectors is the cosine of the angle between them.
        double dot = look.m_82541_().m_82526_(toTarget.m_82490_(1.0 / dist));
        // Rounding can push the dot just past ±1, where acos gives NaN, so it is clamped first.
        // Example: look (0,0,-1) and target (1,0,-10) give a distance of about 10.05, a dot of
        // about 0.995 and about 5.7°, which is inside 20°. The target (10,0,-10) gives 45°, so it
        // returns -1.
        double deg = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dot))));
        return deg <= seekDegrees ? deg : -1.0;
    }

    // ─────────────────────────────────────────────────────── the shot

    /** Wave and disk shots of players that joined the level, handled on the next server tick. */
    private static final List<AbstractKiProjectile> FRESH = new ArrayList<>();

    @SubscribeEvent
    public static void onAppear(EntityJoinLevelEvent e) {
        if (e.getLevel().m_5776_() || !(e.getEntity() instanceof AbstractKiProjectile shot)) {
            return;
        }
        if ((shot instanceof KiWaveEntity || shot instanceof KiDiskEntity)
                && shot.m_19749_() instanceof ServerPlayer) {
            FRESH.add(shot);
        }
    }

    /** Applies the signature of every enrolled shot that is still alive and owned by a player. */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.START || FRESH.isEmpty()) {
            return;
        }
        // The queue is copied and then emptied before the loop, so shots that join while this runs
        // wait for the next tick and the list is never changed while it is being iterated.
        List<AbstractKiProjectile> fresh = new ArrayList<>(FRESH);
        FRESH.clear();
        for (AbstractKiProjectile shot : fresh) {
            // A shot can die or lose its player owner between joining and this tick. Such a shot
            // is dropped, not kept for another tick.
            if (!shot.m_6084_() || !(shot.m_19749_() instanceof ServerPlayer caster)) {
                continue;
            }
            String id = shot.getTechniqueId();
            // Only the ids in OURS get a signature. A shot whose id is still null is dropped for
            // good.
            if (id == null || OURS.get(id) == null) {
                continue;
            }
            try {
                // The three branches exclude each other because each test names a different id.
                // The config is read again for the rate, so a reload between the two reads could
                // change it.
                if (shot instanceof KiWaveEntity wave && steers(id, read(STEER))) {
                    wave.setContinuousFollow(true);
                    wave.setSteerRate((float) read(STEER));
                } else if (shot instanceof KiWaveEntity && halo(id, read(HALO))) {
                    halo(caster, (float) read(HALO));
                } else if (shot instanceof KiDiskEntity disk && SAUCER.equals(id)) {
                    seek(disk, caster);
                }
            } catch (RuntimeException ex) {
                DMZSparking.LOGGER.error("[Technique] {}: signature not applied ({}).", id, ex.toString());
            }
        }
    }

    /** The saucer picks a foe in front of the caster on its own, when DragonMineZ has none for it. */
    private static void seek(KiDiskEntity disk, ServerPlayer caster) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, caster).orElse(null);
        // With no stats or no learned saucer, the caster counts as not locked on, so the disk
        // seeks by itself.
        KiAttackData technique = data == null ? null : TechniqueCatalog.learned(data, SAUCER);
        boolean lockedOn = technique != null
                && TechniqueDispatcher.resolveHomingTarget(caster, caster.m_284548_(), technique, data) != null;
        double range = read(SEEK_RANGE);
        double degrees = read(SEEK_DEGREES);
        // The id is fixed here, so only the lock-on and the range decide whether the disk seeks.
        if (!seeks(SAUCER, lockedOn, range)) {
            return;
        }

        Vec3 eye = caster.m_146892_();
        Vec3 look = caster.m_20154_();
        LivingEntity best = null;
        double bestAngle = Double.MAX_VALUE;

        // Only what TargetHelper calls hostile; animals, villagers and armor stands are never picked.
        for (LivingEntity c : caster.m_284548_().m_6443_(LivingEntity.class,
                caster.m_20191_().m_82400_(range),
                c -> c != caster && c.m_6084_()
                        && !(c instanceof Animal) && !(c instanceof AbstractVillager) && !(c instanceof ArmorStand)
                        && TargetHelper.getRelation(caster, c) == TargetHelper.Relation.HOSTILE)) {
            // The aim point is half the target's height above its feet, taken relative to the
            // caster's eye.
            Vec3 to = c.m_20182_().m_82520_(0.0, c.m_20206_() * 0.5, 0.0).m_82546_(eye);
            double off = offLook(look, to, range, degrees);
            // Not the nearest to the caster - the one closest to the line of his look.
            if (off >= 0.0 && off < bestAngle) {
                bestAngle = off;
                best = c;
            }
        }

        if (best != null) {
            disk.setHomingTarget(best.m_19879_());
        }
    }

    /** DragonMineZ' explosion picture as a halo of light behind the caster as he fires the beam. */
    private static void halo(ServerPlayer caster, float size) {
        ServerLevel level = caster.m_284548_();
        // 0.8 blocks behind the eye along the look, 0.3 below it.
        Vec3 at = caster.m_146892_().m_82546_(caster.m_20154_().m_82490_(0.8)).m_82520_(0.0, -0.3, 0.0);
        KiExplosionVisualEntity visual = new KiExplosionVisualEntity(MainEntities.KI_EXPLOSION_VISUAL.get(), level);
        visual.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        // The size comes straight from bigBangHaloSize, which ranges from 0 to 8. A size of 0 is
        // filtered out before this call.
        visual.setupExplosion(HALO_MAIN, HALO_BORDER, HALO_OUTLINE, size);
        level.m_7967_(visual);
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        // Drop shots still enrolled when the server stops.
        FRESH.clear();
    }

    // ─────────────────────────────────────────────────────── the proof

    /**
     * Self-check of the signatures: an empty list when all is well, otherwise one reason per fault.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        // These checks call the pure rules directly with fixed numbers, so they do not depend on
        // the loaded config.
        if (!steers(GUIDED, 3.0) || steers(GUIDED, 0.0)
                || steers("kamehameha", 3.0) || steers("mouth_blast", 3.0) || steers(null, 3.0)) {
            wrong.add("a wave other than the Guided Kamehameha steers, or it steers with the rate at 0");
        }
        if (!seeks(SAUCER, false, 24.0) || seeks(SAUCER, true, 24.0)
                || seeks(SAUCER, false, 0.0) || seeks("kienzan", false, 24.0)) {
            wrong.add("the saucer seeks over a lock-on, with the range at 0, or another disk seeks");
        }
        if (!halo(BIG_BANG, 2.5) || halo(BIG_BANG, 0.0) || halo("kamehameha_super", 2.5)) {
            wrong.add("the halo shows for another wave or with its size at 0");
        }
        Vec3 north = new Vec3(0, 0, -1);
        // Straight ahead at 10 blocks must give exactly 0°. A target at 30 blocks is past the
        // 24-block range and must give -1.
        if (offLook(north, new Vec3(0, 0, -10), 24.0, 20.0) != 0.0
                || offLook(north, new Vec3(0, 0, -30), 24.0, 20.0) >= 0.0
                || offLook(north, new Vec3(0, 0, 10), 24.0, 20.0) >= 0.0          // behind
                || offLook(north, new Vec3(10, 0, -10), 24.0, 20.0) >= 0.0   // beside
                || offLook(north, new Vec3(1, 0, -10), 24.0, 20.0) < 0.0     // a whisker of the look
                || offLook(north, Vec3.f_82478_, 24.0, 20.0) >= 0.0) {       // the eye itself
            wrong.add("the saucer's cone takes a foe behind, beside, too far or at the eye - or misses one straight ahead");
        }
        for (String id : List.of(GUIDED, SAUCER)) {
            KiAttackData template = ScatteringBullet.template(id);
            if (template == null || template.getDamageMultiplier() <= 0.0F) {
                wrong.add(id + " has no catalog entry with damage");
            }
        }
        KiAttackData guided = ScatteringBullet.template(GUIDED);
        KiAttackData saucer = ScatteringBullet.template(SAUCER);
        // A missing template is reported by the loop above, so here only a present template with
        // the wrong kind counts as a fault.
        if ((guided != null && guided.getKiType() != KiAttackData.KiType.WAVE)
                || (saucer != null && saucer.getKiType() != KiAttackData.KiType.DISK)) {
            wrong.add("the Guided Kamehameha is no WAVE or the Death Saucer no DISK - DragonMineZ' steering or homing would not reach them");
        }
        if (!SkillsInstaller.oursFor("goku").contains(GUIDED)
                || !SkillsInstaller.oursFor("frieza").contains(SAUCER)) {
            wrong.add("Goku does not teach the Guided Kamehameha or Frieza the Death Saucer");
        }
        if (SkillsInstaller.price(GUIDED) != 4500 || SkillsInstaller.price(SAUCER) != 4000) {
            wrong.add("the signatures are not priced as DragonMineZ' mouth blast (4500) and double Kienzan (4000)");
        }
        return wrong;
    }
}
