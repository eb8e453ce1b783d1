package com.nornelio.dmzsparking.battlepower;

import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.objectives.KillObjective;
import com.nornelio.dmzsparking.client.ShownPowerClient;
import com.nornelio.dmzsparking.compat.OverhaulGate;
import com.nornelio.dmzsparking.story.classic.ClassicTournament;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The Battle Power a quest mob shows, sent to each player who starts tracking it.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class ShownPower {

    /**
     * This id must not be used by any other message on the same channel.
     */
    static final int ID = 0xAD;

    private ShownPower() {}

    public static void register(SimpleChannel on) {
        on.messageBuilder(Shown.class, ID, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(Shown::encode).decoder(Shown::new).consumerMainThread(Shown::handle)
                .add();
        // The channel is stored only after registration; until then onStartTracking sends nothing.
        channel = on;
    }

    private static SimpleChannel channel;

    /** Sends the shown power of a living entity to the player who starts tracking it. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (channel == null
                || !(event.getEntity() instanceof ServerPlayer viewer)
                || !(event.getTarget() instanceof LivingEntity living)) return;

        long power = of(living);
        // Nothing is sent for 0, so the client keeps whatever it last had for that entity.
        if (power <= 0) return;
        channel.send(PacketDistributor.PLAYER.with(() -> viewer),
                new Shown(living.m_19879_(), BattlePowerApply.fieldValue(power)));
    }

    /**
     * The power a quest mob shows, or 0 if it shows none.
     */
    public static long of(LivingEntity living) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(living.m_6095_());
        // Only entities tagged with a quest key can show a value.
        if (key == null || !living.getPersistentData().m_128441_("dmz_quest_key")) return 0; // not a goal

        boolean unreadable = BattlePower.unreadable(key);
        // Unreadable types skip the quest lookup, since they show the ceiling regardless.
        KillObjective goal = unreadable ? null : killOf(
                living.getPersistentData().m_128461_("dmz_quest_key"),
                living.getPersistentData().m_128451_("dmz_quest_objective_index"));

        return shown(true,
                "dmzsparking".equals(key.m_135827_()),
                BattlePower.dragonMineZOwn(key) || living.getPersistentData().m_128441_("dmz_raid_id"),
                OverhaulGate.loaded(),
                unreadable,
                goal != null,
                unreadable ? 0 : BattlePower.of(key),
                goal == null ? 0 : ClassicTournament.questPower(goal));
    }

    /**
     * The rule behind {@link #of} as plain values: only a mob that is not ours, not DragonMineZ's
     * and not under the Overhaul shows a value; an unreadable one shows the ceiling, a kill goal
     * its table value or, without one, the formula.
     */
    public static long shown(boolean paused, boolean ours, boolean dmzOwn, boolean overhaul,
            boolean unreadable, boolean killGoal, long table, long formula) {
        // The exclusions come before the unreadable check, so an unreadable mob that is ours still
        // shows 0.
        if (!paused || ours || dmzOwn || overhaul) return 0;
        if (unreadable) return Long.MAX_VALUE;
        if (!killGoal) return 0;
        // Table 500 shows 500 whatever the formula gives. Table 0 with formula 1200 shows 1200,
        // and a negative formula shows 0.
        return table > 0 ? table : Math.max(0, formula);
    }

    /** The kill objective at the given index of a quest, or null. */
    private static KillObjective killOf(String questKey, int index) {
        Quest quest = QuestRegistry.getQuest(questKey);
        List<QuestObjective> objectives = quest == null ? null : quest.getObjectives();
        // An unknown quest, an out-of-range index or a non-kill objective gives null, so a
        // readable mob then shows 0.
        return objectives == null || index < 0 || index >= objectives.size()
                || !(objectives.get(index) instanceof KillObjective objective) ? null : objective;
    }

    /**
     * Client-bound: an entity id and the power to show for it.
     */
    public record Shown(int entity, int power) {

        public Shown(FriendlyByteBuf buffer) {
            // This reads in encode's order: a varint entity id, then a full int.
            this(buffer.m_130242_(), buffer.readInt());
        }

        public void encode(net.minecraft.network.FriendlyByteBuf buffer) {
            buffer.m_130130_(entity);
            buffer.writeInt(power);
        }

        public void handle(Supplier<NetworkEvent.Context> context) {
            // DistExecutor runs the client call only on the client, so the server never touches
            // the client class.
            context.get().enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                    Dist.CLIENT,
                    () -> () -> ShownPowerClient.apply(entity, power)));
            context.get().setPacketHandled(true);
        }
    }
}
