/*
 * Keeps one floating Whis entity beside each player who has invited him and for whom
 * DestroyerSeat.isGod holds, and offers timed healing and feeding through him. The along flag
 * lives in the player's GodKiTraining record. The spawned entity lives only in the in-memory
 * BODIES map, and onJoin rejects any tagged entity that is not the mapped one. That is why ensure
 * must register an entity before adding it to the world. Each server player tick, onTick spawns or
 * reuses the body and eases it towards the position from follow. Heal and feed share one cooldown
 * check that stores the next allowed game time in the record.
 */
package com.nornelio.dmzsparking.form;

import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Whis als Begleiter eines Gottes.
 *
 * Er schwebt hinter der linken Schulter des Gottes her, heilt und speist ihn
 * (und die, die mit ihm reisen) in festen Abstaenden und oeffnet per Klick
 * seine Karte. Pro Gott gibt es genau eine Kopie; jede andere wird verworfen.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class WhisCompanion {

    /** Traegt die UUID des Gottes; Kopien, die nicht die registrierte sind, werden verworfen. */
    static final String TAG = "dmzsparking.whis_begleiter";

    /**
     * Key of the along flag in the player record; HEAL_AT and FOOD_AT hold the absolute game time
     * from which the next heal or meal is allowed.
     */
    static final String ALONG = "begleiter";
    static final String HEAL_AT = "begleiter_heilung";
    static final String FOOD_AT = "begleiter_essen";
    /**
     * Base intervals in ticks: 6000 is 300 seconds and 2400 is 120 seconds at 20 ticks per second;
     * the stored gap comes from WhisCard.waitTicks for the player's stage.
     */
    static final long HEAL_TICKS = 6000L;
    static final long FOOD_TICKS = 2400L;

    /**
     * Registry id used by ensure; if no such entity type is registered, ensure returns null and no
     * companion appears.
     */
    private static final ResourceLocation WHIS = new ResourceLocation("dragonminez", "master_whis");
    /**
     * Player UUID to the one registered body; onJoin compares arriving tagged entities against
     * this entry.
     */
    private static final Map<UUID, Entity> BODIES = new ConcurrentHashMap<>();

    /** Naeher als NEAR rueckt er wieder weg; weiter weg als FAR und er folgt. */
    static final double NEAR = 1.6;
    /**
     * Between NEAR and FAR, follow leaves x and z unchanged.
     */
    static final double FAR = 5.0;

    private WhisCompanion() {}

    /**
     * Wo Whis bei diesem Blick steht: hinter der linken Schulter des Gottes,
     * leicht versetzt. Er dreht sich mit dem Blick, ganz egal, wohin man sieht.
     */
    static Vec3 spot(Vec3 player, float yaw) {
        // At yaw 0 this gives the offset (1.2, 0.6, -2.2), which is behind and to the left of a
        // player facing +z, about 2.58 blocks away.
        double angle = Math.toRadians(yaw);
        double bx = Math.sin(angle) * 2.2;
        double bz = -Math.cos(angle) * 2.2;
        double sx = Math.cos(angle) * 1.2;
        double sz = Math.sin(angle) * 1.2;
        return new Vec3(player.x + bx + sx, player.y + 0.6, player.z + bz + sz);
    }

    /**
     * Der ruhige Teil: bleibt in seiner Zone, folgt nur ueber weite Entfernungen,
     * bleibt auf dem Boden, wenn der Gott auf dem Boden steht, und schwebt leicht
     * wippend, wenn er fliegt.
     */
    static Vec3 follow(Vec3 player, Vec3 whis, boolean grounded, int anchor) {
        // Only horizontal distance counts; height is set separately below.
        double dx = whis.x - player.x;
        double dz = whis.z - player.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        double x = whis.x;
        double z = whis.z;
        // Example with the player at the origin: Whis at x 20 gives d 20 and lands at x 4.0, while
        // Whis at x 1 gives d 1 and is pushed out to x 2.1.
        if (d > FAR || d < NEAR) {
            // Zu weit weg: auf 4 Bloecke heran; zu nah: auf 2,1 Bloecke zurueck,
            // jeweils auf der Seite, auf der er schon steht.
            double keep = d > FAR ? FAR * 0.8 : 2.1;
            // With the two almost on top of each other there is no direction to keep, so +x is
            // used and a division by zero is avoided.
            double nx = d < 0.001 ? 1 : dx / d;
            double nz = d < 0.001 ? 0 : dz / d;
            x = player.x + nx * keep;
            z = player.z + nz * keep;
        }
        // On the ground he stands at the player's feet height; in flight he bobs 0.15 around 0.6
        // above, with one cycle about every 78.5 ticks of anchor.
        double y = grounded ? player.y : player.y + 0.6 + Math.sin(anchor * 0.08) * 0.15;
        return new Vec3(x, y, z);
    }

    /**
     * Refused while he is already along, so a second invite cannot stack.
     */
    public static boolean mayInvite(ServerPlayer player) {
        return !along(player) && DestroyerSeat.isGod(player);
    }

    public static boolean along(ServerPlayer player) {
        return GodKiTraining.record(player).getBoolean(ALONG);
    }

    /**
     * Safe to call with null; true only when the entity's tag holds this player's UUID.
     */
    public static boolean isCompanionOf(Entity whis, ServerPlayer player) {
        return whis != null
                && whis.getPersistentData().hasUUID(TAG)
                && player.getUUID().equals(whis.getPersistentData().getUUID(TAG));
    }

    /**
     * The flag is set even if ensure fails, so onTick keeps retrying the spawn every second tick.
     */
    public static void invite(ServerPlayer player) {
        if (!mayInvite(player)) return;
        GodKiTraining.record(player).putBoolean(ALONG, true);
        ensure(player);
        DMZSparking.LOGGER.info("[Whis] {} - Whis travels along.", player.getGameProfile().getName());
    }

    public static void part(ServerPlayer player) {
        GodKiTraining.record(player).putBoolean(ALONG, false);
        remove(player.getUUID(), player.server);
        DMZSparking.LOGGER.info("[Whis] {} - Whis goes home.", player.getGameProfile().getName());
    }

    /**
     * On refusal returns false and writes the remaining seconds into wait[0]; one cooldown covers
     * the player and everyone from WhisCard.alsoFor.
     */
    public static boolean heal(ServerPlayer player, long[] wait) {
        if (!free(player, HEAL_AT, HEAL_TICKS, wait)) return false;
        healOne(player);
        WhisCard.alsoFor(player).forEach(WhisCompanion::healOne);
        return true;
    }

    private static void healOne(ServerPlayer player) {
        player.setHealth(player.getMaxHealth());
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(s -> {
            s.getResources().setCurrentEnergy(s.getMaxEnergy());
            s.getResources().setCurrentStamina(s.getMaxStamina());
        });
        // The effects are copied first so removing them does not change the collection being
        // streamed; any effect not marked beneficial is removed.
        List.copyOf(player.getActiveEffects()).stream()
                .filter(e -> !e.getEffect().isBeneficial())
                .forEach(e -> player.removeEffect(e.getEffect()));
    }

    /**
     * WhisCard.ate runs only after a meal actually happened.
     */
    public static boolean feed(ServerPlayer player, long[] wait) {
        if (!free(player, FOOD_AT, FOOD_TICKS, wait)) return false;
        feedOne(player);
        WhisCard.alsoFor(player).forEach(WhisCompanion::feedOne);
        WhisCard.ate(player);
        return true;
    }

    private static void feedOne(ServerPlayer player) {
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(20f);
    }

    /**
     * wait is written only when refusing; on success the next time is now plus gap, and gap may
     * differ from interval by stage.
     */
    private static boolean free(ServerPlayer player, String key, long interval, long[] wait) {
        long gap = WhisCard.waitTicks(interval, WhisCard.stage(player));
        long[] left = waitLeft(player, key, interval);
        if (left[0] > 0) {
            wait[0] = left[0];
            return false;
        }
        GodKiTraining.record(player).putLong(key, player.serverLevel().getGameTime() + gap);
        return true;
    }

    /** Restliche Wartezeit in Sekunden; liegt der Zeitpunkt mehr als ein Intervall voraus, gilt er als abgelaufen. */
    static long[] waitLeft(ServerPlayer player, String key, long interval) {
        long now = player.serverLevel().getGameTime();
        long at = GodKiTraining.record(player).getLong(key);
        return new long[]{at > now && at - now <= interval ? (at - now + 19) / 20 : 0};
    }

    /**
     * Null when none is registered or the registered one has been removed.
     */
    static Entity body(ServerPlayer player) {
        Entity whis = BODIES.get(player.getUUID());
        return whis == null || whis.isRemoved() ? null : whis;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Works only at the end of a server player's tick and only on even tick counts.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player) || player.tickCount % 2 != 0) return;
        // God status is rechecked only every 200 ticks; losing it then clears the flag, and any
        // body left without a flag is removed.
        if (!along(player) || (player.tickCount % 200 == 0 && !DestroyerSeat.isGod(player))) {
            if (along(player) && !DestroyerSeat.isGod(player)) {
                GodKiTraining.record(player).putBoolean(ALONG, false);
            }
            if (BODIES.containsKey(player.getUUID())) remove(player.getUUID(), player.server);
            return;
        }
        // A dead or spectating god keeps his body, but it is not moved.
        if (!player.isAlive() || player.isSpectator()) return;

        Entity whis = ensure(player);
        if (whis == null) return;

        // Every 200 ticks the count is reported and stray tagged copies within 64 blocks are
        // discarded.
        if (player.tickCount % 200 == 0) {
            WhisCard.count(player, 200);
            // Verwaiste Kopien in der Naehe aufraeumen.
            player.serverLevel().getEntities((Entity) null,
                    player.getBoundingBox().inflate(64), e -> e != whis && isCompanionOf(e, player))
                    .forEach(Entity::discard);
        }

        Vec3 at = whis.position();
        Vec3 to = follow(player.position(), at, player.onGround(), player.tickCount);
        // If the target is more than 24 blocks away (576 squared), he jumps straight to his spot
        // instead of gliding.
        if (at.distanceToSqr(to) > 24 * 24) {
            Vec3 start = spot(player.position(), player.getYRot());
            whis.moveTo(start.x, start.y, start.z, player.getYRot(), 0f);
            return;
        }

        // He covers 20 percent of the remaining way per run: 4 blocks off becomes 0.8 now and 3.2
        // left.
        Vec3 next = at.add(to.subtract(at).scale(0.2));
        // Turns the direction to the player into yaw: a player straight along +z gives atan2 90
        // degrees, minus 90, which is yaw 0.
        float yaw = (float) (Mth.atan2(player.getZ() - next.z, player.getX() - next.x)
                * (180 / Math.PI)) - 90f;
        whis.moveTo(next.x, next.y, next.z, yaw, 0f);
        whis.setYHeadRot(yaw);
    }

    /** Gibt den lebenden Whis des Gottes zurueck oder setzt einen neuen hinter ihn; alte Kopien werden dabei entfernt. */
    private static Entity ensure(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        Entity whis = BODIES.get(player.getUUID());
        // Reused only while alive and in the player's current level; after a dimension change the
        // old one is removed and a new one spawned.
        if (whis != null && !whis.isRemoved() && whis.level() == level) return whis;
        if (whis != null) remove(player.getUUID(), player.server);

        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(WHIS);
        whis = type == null ? null : type.create(level);
        if (whis == null) return null;

        // Old tagged copies around the player go before the new one appears.
        level.getEntities((Entity) null, player.getBoundingBox().inflate(64),
                e -> isCompanionOf(e, player)).forEach(Entity::discard);

        Vec3 to = spot(player.position(), player.getYRot());
        whis.moveTo(to.x, to.y, to.z, player.getYRot(), 0f);
        // The tag, together with the map entry below, must exist before addFreshEntity, or onJoin
        // would cancel this very entity.
        whis.getPersistentData().putUUID(TAG, player.getUUID());
        // Without gravity and AI he moves only through moveTo in onTick.
        whis.setNoGravity(true);
        whis.setInvulnerable(true);
        if (whis instanceof MastersEntity m) m.setScaleVal(1.1f);
        if (whis instanceof Mob mob) mob.setNoAi(true);

        BODIES.put(player.getUUID(), whis);
        // If the world refuses the entity, the map entry is undone so the next tick tries again.
        if (!level.addFreshEntity(whis)) {
            BODIES.remove(player.getUUID());
            return null;
        }
        return whis;
    }

    /**
     * Always clears the map entry; only when the owner is online does it also sweep tagged copies
     * within 128 blocks of him.
     */
    private static void remove(UUID owner, MinecraftServer server) {
        Entity whis = BODIES.remove(owner);
        if (whis != null) whis.discard();
        ServerPlayer player = server == null ? null
                : server.getPlayerList().getPlayer(owner);
        if (player == null) return;
        player.serverLevel().getEntities((Entity) null, player.getBoundingBox().inflate(128),
                e -> e.getPersistentData().hasUUID(TAG) && owner.equals(e.getPersistentData().getUUID(TAG)))
                .forEach(Entity::discard);
    }

    /**
     * Nur die registrierte Kopie darf eine Welt betreten; gespeicherte oder
     * doppelte Begleiter werden verworfen.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Copies loaded from a save carry the tag but are not in the in-memory map, so they are
        // discarded on arrival.
        Entity entity = event.getEntity();
        if (event.getLevel().isClientSide()) return;
        if (!entity.getPersistentData().hasUUID(TAG)) return;
        if (BODIES.get(entity.getPersistentData().getUUID(TAG)) != entity) {
            event.setCanceled(true);
            event.getEntity().discard();
        }
    }

    @SubscribeEvent
    public static void onClick(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The interact event fires per hand; handling only the main hand opens the card once.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!isCompanionOf(event.getTarget(), player)) return;
        // The clicked Whis must also be the one WhisCard.near picks for this player.
        if (WhisCard.near(player) != event.getTarget()) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        WhisCard.open(player, event.getTarget());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        remove(event.getEntity().getUUID(), event.getEntity().getServer());
    }

    @SubscribeEvent
    public static void onStopping(ServerStoppingEvent event) {
        // Iterates over a snapshot of the keys while remove deletes entries.
        for (UUID owner : List.copyOf(BODIES.keySet())) remove(owner, event.getServer());
    }

    /**
     * Selbsttest der Bewegungsregeln: liefert die Beschreibungen aller
     * verletzten Regeln, leer wenn alles stimmt.
     */
    public static List<String> check() {
        List<String> wrong = new ArrayList<>();

        // In Reichweite bleibt er, wo er ist.
        Vec3 still = follow(Vec3.ZERO, new Vec3(3, 0, 0), true, 0);
        // Whis at x 3 lies between NEAR and FAR, so he must stay at x 3.
        if (Math.abs(still.x - 3) > 1e-6 || Math.abs(still.z) > 1e-6) {
            wrong.add("Whis moves although his god is within reach (he could never be clicked)");
        }
        // Zu weit weg kommt er heran, auf seiner eigenen Seite.
        Vec3 far = follow(Vec3.ZERO, new Vec3(20, 0, 0), true, 0);
        // Whis at x 20 must come in to 5.0 times 0.8, that is x 4.0, on the +x side.
        if (Math.abs(far.x - FAR * 0.8) > 1e-6) {
            wrong.add("Whis does not come after his god, to the reach on his own side");
        }

        // Hinter und ueber dem Gott, nicht zu weit weg.
        Vec3 s = spot(Vec3.ZERO, 0);
        // At yaw 0 the spot is (1.2, 0.6, -2.2): z below zero, height 0.6 and about 2.58 away.
        if (s.z >= 0 || Math.abs(s.y - 0.6) > 1e-6 || s.distanceTo(Vec3.ZERO) > 3.0) {
            wrong.add("Whis does not float behind and above his god");
        }
        return wrong;
    }
}
