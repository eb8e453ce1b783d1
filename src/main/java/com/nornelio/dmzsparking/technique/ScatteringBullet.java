package com.nornelio.dmzsparking.technique;

import com.dragonminez.common.init.entities.ki.KiBlastEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.TechniqueDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Barrage rain for scattering_bullet.
 * <p>
 * DragonMineZ spawns the technique as a charging volley of KiBlastEntity with render type 9. Each such shot
 * of a player is marked when it joins the level; on the next server tick the still-charging shots of this
 * technique are switched to render type 12, the rain, resized, given cast offsets and cast time, and aimed
 * at the caster's homing target.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class ScatteringBullet {

    public static final String ID = "scattering_bullet";
    static final int VOLLEY = 9;

    /** The volley shots marked on joining, switched on the next server tick. */
    private static final List<KiBlastEntity> FRESH = new ArrayList<>();

    private ScatteringBullet() { }

    /** Only this technique's charging volley becomes a rain. Pure, so it is checkable. */
    static boolean switches(String techniqueId, int renderType, boolean firing) {
        return ID.equals(techniqueId) && renderType == VOLLEY && !firing;
    }

    @SubscribeEvent
    public static void onAppear(EntityJoinLevelEvent e) {
        // Only mark here; the shots are edited on the next server tick.
        if (e.getLevel().m_5776_()) return;
        // Any player's volley is marked here; technique and firing state are only tested on the
        // tick.
        if (e.getEntity() instanceof KiBlastEntity shot && shot.getKiRenderType() == VOLLEY
                && shot.m_19749_() instanceof ServerPlayer) {
            FRESH.add(shot);
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.START || FRESH.isEmpty()) return;
        // FRESH is emptied before the loop, so each marked shot is looked at once, then switched
        // or dropped.
        List<KiBlastEntity> fresh = new ArrayList<>(FRESH);
        FRESH.clear();
        for (KiBlastEntity shot : fresh) {
            // A shot that died, fired, or belongs to another technique by then is dropped, not
            // retried.
            if (!shot.m_6084_()
                    || !switches(shot.getTechniqueId(), shot.getKiRenderType(), shot.isFiring())
                    || !(shot.m_19749_() instanceof ServerPlayer caster)) continue;

            toRain(shot, caster);
        }
    }

    /** Turns the shot into the rain, aimed at the caster's homing target if there is one. */
    private static void toRain(KiBlastEntity shot, ServerPlayer caster) {
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, caster).orElse(null);
        KiAttackData technique = TechniqueCatalog.learned(data, ID);
        // Without stats or the learned technique there is no target, and the volley target becomes
        // -1.
        LivingEntity target = data == null || technique == null ? null
                : TechniqueDispatcher.resolveHomingTarget(caster, caster.m_284548_(), technique, data);

        shot.setKiRenderType(12);
        // The rain grows with the size the volley was charged to.
        shot.setSize(0.7f + shot.getSize() * 0.4f);
        shot.setCastOffsets(-0.4f, 1.3f, 0.0f);
        // Cast time is at least 1 tick, and exactly 1 when the technique is not learned.
        shot.setCastTime(Math.max(1, technique == null ? 1 : technique.getBaseChargeTicks()));
        shot.setVolleyTarget(target == null ? -1 : target.m_19879_());
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent e) {
        FRESH.clear();
    }

    public static List<String> check() {
        List<String> wrong = new ArrayList<>();
        if (!switches(ID, VOLLEY, false)) {
            wrong.add("its own charging volley is not turned into the rain");
        }
        // fired, another technique's volley, no technique, already raining - none of these is a charge
        if (switches(ID, VOLLEY, true) || switches("ki_barrage", VOLLEY, false)
                || switches(null, VOLLEY, false) || switches(ID, 12, false)) {
            wrong.add("a fired volley, another technique's volley or one already raining is switched");
        }

        KiAttackData t = template(ID);
        // without the volley or its damage DragonMineZ charges nothing
        if (t == null || t.getKiType() != KiAttackData.KiType.BARRAGE || t.getDamageMultiplier() <= 0) {
            wrong.add("its catalog entry is no BARRAGE with damage - DragonMineZ would not charge a volley for it");
        }
        if (!SkillsInstaller.oursFor("krillin").contains(ID) || SkillsInstaller.price(ID) != 4500) {
            wrong.add("Krillin does not sell it for 4500 TP");
        }
        return wrong;
    }

    /** The catalog entry of a technique, built from its blueprint; null if the catalog has none. */
    static KiAttackData template(String id) {
        // Every call builds a new KiAttackData from the blueprint.
        Consumer<KiAttackData> blueprint = TechniqueCatalog.template(id);
        if (blueprint == null) return null;
        KiAttackData t = new KiAttackData();
        blueprint.accept(t);
        return t;
    }
}
