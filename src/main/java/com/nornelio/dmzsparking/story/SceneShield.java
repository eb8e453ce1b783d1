package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.galaxy.PrologueState;
import com.nornelio.dmzsparking.living.SagaResident;
import com.nornelio.dmzsparking.living.SaiyanResident;
import com.nornelio.dmzsparking.living.Spar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Who cannot be hurt: everybody our scenes bring into a scene, and during the prologue a
 *  resident struck by the player, unless it is his spar partner. Void and an explicit /kill
 *  cut through. The push of a caught blow is taken back for a few ticks. */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class SceneShield {
    /** For how long a caught blow's push is taken back, in ticks. */
    static final int PIN_TICKS = 10;

    /**
     * Entity id mapped to the game time of its last caught blow. Entries leave on expiry, on
     * leaving the level, or when the server stops.
     */
    private static final Map<UUID, Long> STRUCK = new ConcurrentHashMap<>();

    /** Scene figures and prologue bystanders are shielded, except from the void and /kill. */
    public static boolean shielded(boolean sceneFigure, boolean prologueBystander, boolean voidOrKill) {
        return (sceneFigure || prologueBystander) && !voidOrKill;
    }

    /** A resident struck by a player whose prologue runs, unless it is that player's spar partner. */
    public static boolean prologueBystander(boolean resident, boolean ourPlayer,
            boolean prologueRuns, boolean ourPartner) {
        return resident && ourPlayer && prologueRuns && !ourPartner;
    }

    public static boolean sceneFigure(CompoundTag data) {
        // Any non-empty cast mark makes a figure; its content is not checked.
        return !data.m_128461_("dmzsparking.classicCast").isEmpty();
    }

    /** Is the prologue actually running for this player? */
    static boolean prologueRuns(ServerPlayer player) {
        var record = PrologueState.record(player);
        // A player without a prologue record counts as outside the prologue.
        return record != null && PrologueState.stage(record) == PrologueState.Stage.ACTIVE;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onAttack(LivingAttackEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_()) return;
        DamageSource source = event.getSource();
        boolean cast = sceneFigure(victim.getPersistentData());
        // The first two arguments are passed as true because the resident and player checks are
        // already made here. Scene figures are never bystanders; they are shielded anyway.
        boolean byStander = !cast && (victim instanceof SaiyanResident || victim instanceof SagaResident)
                && source.m_7639_() instanceof ServerPlayer attacker
                && prologueBystander(true, true, prologueRuns(attacker),
                    Spar.partnerOf(attacker, victim));
        // The third argument is the void or /kill exception. Those two damage types cancel nothing
        // and pin nothing.
        if (shielded(cast, byStander,
                source.m_276093_(DamageTypes.f_268724_) || source.m_276093_(DamageTypes.f_286979_))) {
            event.setCanceled(true);
            // A new blow overwrites the stored tick, so every caught blow restarts the pinning
            // window.
            STRUCK.put(victim.m_20148_(), victim.m_9236_().m_46467_());
        }
    }

    /** Takes a caught blow's push back while the blow is pinned. */
    @SubscribeEvent
    public static void onTick(LivingEvent.LivingTickEvent event) {
        // Fast exit while no blow is pinned, and always on the client.
        if (STRUCK.isEmpty() || event.getEntity().m_9236_().m_5776_()) return;
        LivingEntity body = event.getEntity();
        Long struck = STRUCK.get(body.m_20148_());
        if (struck == null) return;
        // Once the window has passed, the entry is dropped on the figure's next tick. A time
        // earlier than the blow also counts as outside the window.
        if (!pinned(struck, body.m_9236_().m_46467_())) { STRUCK.remove(body.m_20148_()); return; }
        // Zeroing the motion every tick takes back the knockback of a cancelled blow.
        body.m_20256_(Vec3.f_82478_);
    }

    /** A blow struck at {@code struckAt} is pinned from then on for {@link #PIN_TICKS} ticks. */
    static boolean pinned(long struckAt, long now) {
        // Both ends are inclusive: a blow at tick 100 is pinned from 100 through 110, which is 11
        // ticks.
        return now >= struckAt && now - struckAt <= PIN_TICKS;
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!STRUCK.isEmpty()) STRUCK.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        STRUCK.clear();
    }

    public static List<String> selfTest() {
        List<String> wrong = new ArrayList<>();
        CompoundTag cast = new CompoundTag();
        cast.m_128359_("dmzsparking.classicCast", "00000000-0000-0001-0000-000000000001:vegeta");
        CompoundTag enemy = new CompoundTag();
        enemy.m_128359_("dmz_quest_key", "buu_saga:16");
        if (!sceneFigure(cast) || sceneFigure(enemy) || sceneFigure(new CompoundTag()))
            wrong.add("scene shield: a figure is not told by its cast mark, or an enemy reads as one");
        if (!shielded(true, false, false) || shielded(true, false, true)
                || shielded(false, false, false) || shielded(false, false, true))
            wrong.add("scene shield: a scene figure is hurt, the void or /kill cannot clear it,"
                    + " or a plain entity is shielded");
        if (!prologueBystander(true, true, true, false)   // stray resident struck
                || prologueBystander(true, true, true, true)   // the partner is allowed
                || prologueBystander(true, true, false, false) // prologue not running
                || prologueBystander(true, false, true, false) // not our player
                || prologueBystander(false, true, true, false) // not a resident
                || !shielded(false, true, false))              // bystander is shielded
            wrong.add("scene shield: a prologue's bystander is hurt, or the shield reaches a spar"
                    + " partner, a resident outside the prologue or a non-player's blow");
        // a blow is pinned for 10 ticks, not longer
        if (!pinned(100, 100) || !pinned(100, 110) || pinned(100, 111) || pinned(100, 99))
            wrong.add("scene shield: a caught blow's push is not taken back for 10 ticks, or for longer");
        return wrong;
    }

    private SceneShield() {}
}
