package com.nornelio.dmzsparking.battlepower;

import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.compat.OverhaulGate;
import com.nornelio.dmzsparking.story.ScenePower;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Stamps our Battle Power into our own enemies when they join a level, both into our
 * persistent-data tag and into DragonMineZ's battle power field.
 *
 * <p>Raid mobs and DragonMineZ's own entities are not ours to rate, and while the Overhaul is
 * loaded only scene-independent reads of existing values remain.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class BattlePowerApply {

    /** Persistent-data key holding our rating. */
    public static final String TAG = "dmzsparking_bp";

    private BattlePowerApply() {}

    @SubscribeEvent
    public static void entityAppeared(EntityJoinLevelEvent incoming) {
        if (incoming.getLevel().m_5776_()) return;
        apply(incoming.getEntity());
    }

    /**
     * Writes our rating into one entity, as the structure allows.
     */
    public static void apply(Entity entity) {
        // Only living entities carry a rating.
        if (!(entity instanceof LivingEntity living)) return;

        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        // An unregistered type has no key to rate by.
        if (key == null) return;

        boolean dmzOwn = BattlePower.dragonMineZOwn(key)
                || living.getPersistentData().m_128441_("dmz_raid_id");

        boolean overhaul = OverhaulGate.loaded();

        // Scene first: a scene value is written, but a rating already on the entity is kept over it.
        long scene = !dmzOwn && !overhaul ? ScenePower.of(living, key) : -1;
        if (scene >= 0) {
            // Tag 5000 and scene 800 rewrite 5000, which re-syncs DragonMineZ's field. Tag 0 and
            // scene 0 write nothing, and the method still returns.
            if (living.getPersistentData().m_128454_(TAG) > 0 || scene > 0) {
                write(living, key, living.getPersistentData().m_128454_(TAG) > 0
                        ? living.getPersistentData().m_128454_(TAG) : scene);
            }
            return;
        }

        // The scene check runs first, so entities outside our namespace can still receive a scene
        // value.
        if (!"dmzsparking".equals(key.m_135827_())) {
            return; // not one of our entity types
        }
        if (dmzOwn) return;

        if (overhaul) return;

        if (BattlePower.unreadable(key)) {
            // Unknowable, not zero: written as the ceiling.
            write(living, key, Long.MAX_VALUE);
            return;
        }

        // A rating of 0 or less is not written.
        long power = BattlePower.of(key);
        if (power > 0) write(living, key, power);
    }

    /** What DragonMineZ will read for a given amount: the long clamped into the int it keeps. */
    public static int fieldValue(long power) {
        // 0 becomes 1 and 3_000_000_000 becomes 2_147_483_647. The ceiling, Long.MAX_VALUE, also
        // becomes Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1, power));
    }

    /**
     * Whether a rating still needs to go onto the entity: either the DragonMineZ field or our tag
     * disagrees with it.
     */
    public static boolean needsWrite(int field, long tag, long power) {
        // The field is compared with the clamped value and the tag with the exact long. Power
        // 3_000_000_000, field Integer.MAX_VALUE and tag 3_000_000_000 need no write.
        return field != fieldValue(power) || tag != power;
    }

    private static void write(LivingEntity living, ResourceLocation key, long power) {
        // An entity without a DragonMineZ field counts as matching, so only our tag decides.
        int field = fieldOf(living) == Integer.MIN_VALUE ? fieldValue(power) : fieldOf(living);
        long tag = living.getPersistentData().m_128454_(TAG);
        if (!needsWrite(field, tag, power)) return;

        living.getPersistentData().m_128356_(TAG, power);

        // DragonMineZ reads its own field, so that copy is set too.
        if (living instanceof IBattlePower carrier) {
            carrier.setBattlePower(fieldValue(power));
        } else if (living instanceof DBSagasEntity saga) {
            saga.setBattlePower(fieldValue(power));
        }

        // Logged when our tag already held the value and only DragonMineZ's field had drifted.
        if (tag == power) {
            DMZSparking.LOGGER.info("[BP] {} {}: DragonMineZ field was {}, set to {} (our value {}).",
                    key, living.m_20148_(), field, fieldOf(living), power);
        }
    }

    private static int fieldOf(LivingEntity living) {
        if (living instanceof IBattlePower carrier) return carrier.getBattlePower();
        if (living instanceof DBSagasEntity saga) return saga.getBattlePower();
        return Integer.MIN_VALUE;
    }

    /**
     * The rating as shown: a hidden value reads 0.
     */
    public static long ratedValue(LivingEntity living) {
        long value = trueValue(living);
        return BattlePowerText.hidden(value) ? 0 : value;
    }

    /**
     * The creature's true rating: a player's exact power, our tag, or DragonMineZ's field for its
     * own and raid entities; 0 otherwise and whenever the Overhaul is loaded.
     */
    public static long trueValue(LivingEntity living) {
        if (living == null) return 0;

        if (living instanceof Player player) {
            // Players carry their power in their stats, clamped into a long.
            double exact = StatsProvider.get(StatsCapability.INSTANCE, player)
                    .map(record -> record.getBattlePowerExact()).orElse(0.0);
            // Negative powers read 0, NaN casts to 0, and anything past the long range reads
            // Long.MAX_VALUE, which shows as hidden.
            return (long) Math.max(0, Math.min(Long.MAX_VALUE, exact));
        }

        // Players are handled above this check, so they keep their value while the Overhaul is
        // loaded.
        if (OverhaulGate.loaded()) return 0;

        long ours = living.getPersistentData().m_128454_(TAG);
        if (ours > 0) return ours;

        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(living.m_6095_());
        if (!BattlePower.dragonMineZOwn(key) && !living.getPersistentData().m_128441_("dmz_raid_id")) {
            return 0;
        }

        int field = fieldOf(living);
        // No field, or a negative one, reads 0.
        return field == Integer.MIN_VALUE ? 0 : Math.max(0, field);
    }
}
