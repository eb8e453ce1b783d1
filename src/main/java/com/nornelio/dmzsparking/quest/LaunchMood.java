package com.nornelio.dmzsparking.quest;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.story.Present;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Launch: one quest NPC with two looks, switched by a sneeze.
 *
 * <p>She starts in the blue look; while the blond flag is set {@link #wear}
 * keeps her in the blonde look and clicks get one of her blonde lines instead
 * of her dialogue.</p>
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class LaunchMood {

    // The quest NPC id Launch carries.
    static final String NPC = "launch";

    /** The flag in the NPC's persistent data: set while she is blonde. */
    static final String BLOND = "dmzsparking_launch_blond";

    /** The NPC textures of her two looks. */
    static final String BLUE_LOOK = "saga_cl_launch";
    static final String BLONDE_LOOK = "saga_cl_launch_bad";

    /**
     * Mean seconds between sneezes while a player is near: the chance is
     * 1/{@value} each second.
     */
    static final int SNEEZE_SECONDS = 150;

    /** Range in blocks: a player this close lets her sneeze and is told about it. */
    static final double SEEN = 24.0;

    /** The number of blonde replies - mirrors the {@code blonde.0...} lang keys. */
    static final int LINES = 5;

    /**
     * Maps NPC UUID to its dimension. It is a concurrent map because entries are removed inside
     * forEach during the tick.
     */
    private static final Map<UUID, ResourceKey<Level>> LAUNCHES = new ConcurrentHashMap<>();

    private LaunchMood() {}

    static boolean isLaunch(Entity e) {
        return e instanceof QuestNPCEntity npc && NPC.equals(npc.getNpcId());
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !isLaunch(event.getEntity())) return;
        // A UUID seen again only overwrites its dimension, so there is never more than one entry
        // per NPC.
        LAUNCHES.put(event.getEntity().m_20148_(), event.getLevel().m_46472_());
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        // Work happens only on every 20th count, in the END phase, and not at all while no Launch
        // is tracked.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 20 != 0 || LAUNCHES.isEmpty()) {
            return;
        }
        LAUNCHES.forEach((id, world) -> {
            ServerLevel level = event.getServer().m_129880_(world);
            Entity e = level == null ? null : level.m_8791_(id);
            // If she is not found in her tracked dimension, or is no longer alive, she is dropped.
            // She is added again when she next joins a level.
            if (!(e instanceof QuestNPCEntity npc) || !e.m_6084_()) {
                LAUNCHES.remove(id);
                return;
            }
            boolean blond = e.getPersistentData().m_128471_(BLOND);
            // Reapplied every second, so her look always follows the stored flag.
            wear(npc, blond);
            // She only rolls while a player is within SEEN. The sneeze flips the stored flag: blue
            // becomes blonde and blonde becomes blue.
            if (level.m_45930_(e, SEEN) != null && sneezes(level.m_213780_().m_188500_(), SNEEZE_SECONDS)) sneeze(level, npc, !blond);
        });
    }

    /**
     * One second, one roll: 1/{@code seconds} that she sneezes.
     *
     * <p>{@code seconds <= 0} switches the sneeze off instead of dividing by zero.</p>
     */
    static boolean sneezes(double roll, int seconds) {
        // With 150 seconds the threshold is 1/150, about 0.0067, so a roll of 0.005 sneezes and a
        // roll of 0.01 does not.
        return seconds > 0 && roll < 1.0 / seconds;
    }

    /** Dresses her for the flag; the texture is only set when it changes. */
    private static void wear(QuestNPCEntity npc, boolean blond) {
        String look = blond ? BLONDE_LOOK : BLUE_LOOK;
        // Checked first so an unchanged look is not set again every second.
        if (!look.equals(npc.getNpcTexture())) npc.setNpcTexture(look);
    }

    private static void sneeze(ServerLevel level, QuestNPCEntity npc, boolean blond) {
        // The flag is stored before dressing her, so the next tick's wear agrees with the sneeze.
        npc.getPersistentData().m_128379_(BLOND, blond);
        wear(npc, blond);
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12178_, SoundSource.NEUTRAL, 1.0F, 1.3F);
        level.m_8767_(ParticleTypes.f_123759_, npc.m_20185_(), npc.m_20188_(), npc.m_20189_(), 10, 0.25, 0.2, 0.25, 0.02);
        Component told = Component.m_237115_(blond ? "message.dmzsparking.launch.sneeze.blonde" : "message.dmzsparking.launch.sneeze.blue")
                .m_130940_(ChatFormatting.GRAY);
        // Everyone within SEEN of her gets the message, the same range that allowed the sneeze.
        for (ServerPlayer player : level.m_8795_(near -> near.m_20270_(npc) <= SEEN)) player.m_5661_(told, true);
        DMZSparking.LOGGER.info("[Launch] sneezed at {} - now {}.", npc.m_20183_().m_123344_(), blond ? "blonde" : "blue");
    }

    /**
     * While she is blonde, a click gets one of her blonde lines instead of
     * DragonMineZ' dialogue; cancelled at HIGH priority.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onClick(PlayerInteractEvent.EntityInteract event) {
        if (!isLaunch(event.getTarget()) || !event.getTarget().getPersistentData().m_128471_(BLOND)) return;
        // The click is cancelled for both hands, so DragonMineZ' dialogue never opens while she is
        // blonde. Only a server player's main-hand click goes on to get a line, so a click does
        // not produce two.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND) return;
        // LINES must match the number of blonde.N lang keys.
        int line = player.m_217043_().m_188503_(LINES);
        Present.line(player, event.getTarget(), event.getTarget().m_5446_(),
                Component.m_237115_("message.dmzsparking.launch.blonde." + line));
    }

    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        // Emptied so that a later server start in the same process begins with no stale UUIDs.
        LAUNCHES.clear();
    }
}
