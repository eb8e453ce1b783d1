package com.nornelio.dmzsparking.story;

import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.objectives.TalkToObjective;
import com.dragonminez.server.world.structure.helper.DMZStructures;
import com.dragonminez.server.world.structure.helper.StructureLocator;
import com.nornelio.dmzsparking.DMZSparking;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Whether Dende, the keeper of Kami's Lookout, can be reached: the Lookout must be
 * planned in the overworld, structures must generate, and the player must have arrived.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class LookoutGuardian {

    /** The keeper of Kami's Lookout, as DragonMineZ names the NPC. */
    public static final String GUARDIAN = "dende";

    private LookoutGuardian() {}

    /**
     * The decision, kept apart from the reading that feeds it so it can be tested.
     */
    public static State decide(boolean lookoutPlanned, boolean structuresGenerate) {
        // Both must hold. A planned Lookout in a world without structures still counts as no
        // Lookout.
        return lookoutPlanned && structuresGenerate ? State.PRESENT : State.NO_LOOKOUT;
    }

    /**
     * Whether the quest asks the player to talk to the guardian.
     */
    public static boolean needsGuardian(Quest quest) {
        return quest != null && talksToGuardian(quest.getObjectives());
    }

    /**
     * Whether one of the objectives is a talk to the guardian.
     */
    public static boolean talksToGuardian(List<? extends QuestObjective> objectives) {
        if (objectives == null) return false;
        for (QuestObjective objective : objectives) {
            // Only a talk objective whose NPC id equals "dende" exactly counts.
            if (objective instanceof TalkToObjective talk && GUARDIAN.equals(talk.getNpcId()))
                return true;
        }
        return false;
    }

    /**
     * The verdict for a server.
     */
    public static State of(MinecraftServer server) {
        return decide(planned(server),
                server.m_129910_().m_246337_().m_247749_());
    }

    /**
     * The verdict for one player: a present Lookout is not yet reached until the
     * player has arrived.
     */
    public static State of(ServerPlayer player) {
        MinecraftServer server = player == null ? null : player.m_20194_();
        // A player without a server counts as having no Lookout.
        if (server == null) return State.NO_LOOKOUT;
        State raw = of(server);
        // NOT_ARRIVED refines only PRESENT. NO_LOOKOUT stays whether or not the player arrived.
        return raw == State.PRESENT && !LookoutPhase.arrived(player) ? State.NOT_ARRIVED : raw;
    }

    public enum State {
        /** The Lookout exists and the guardian can be reached. */
        PRESENT("present"),
        /** No Lookout is planned, or structures do not generate. */
        NO_LOOKOUT("no_lookout"),
        /** The Lookout exists, but the player has not arrived yet. */
        NOT_ARRIVED("not_arrived");

        private final String code;

        State(String code) {
            this.code = code;
        }

        public String code() {
            return code;
        }
    }

    /** What a film says about the guardian; empty when he is present. */
    public static Component line(State state) {
        // The switch covers every state, so a new State must get its own line here.
        MutableComponent component = switch (state) {
            case PRESENT -> Component.m_237119_();
            case NO_LOOKOUT -> Component
                    .m_237115_("message.dmzsparking.film.guardian.no_lookout");
            case NOT_ARRIVED -> Component
                    .m_237115_("message.dmzsparking.film.guardian.not_arrived");
        };
        return component;
    }

    /** Cached per server, because the probe is a structure search. */
    private static volatile Boolean planned;

    /**
     * Whether DragonMineZ' locator finds Kami's Lookout in the overworld; asked once and
     * cached. A locator that fails counts as no Lookout.
     */
    private static boolean planned(MinecraftServer server) {
        // The field is read once into a local. Concurrent first calls may each search and store
        // their own answer.
        Boolean known = planned;
        if (known == null) {
            ServerLevel overworld = server.m_129783_();
            BlockPos probe = null;
            try {
                probe = StructureLocator.locateStructure(
                        overworld, DMZStructures.KAMILOOKOUT,
                        overworld.m_220360_());
            } catch (RuntimeException broken) {
                DMZSparking.LOGGER.warn(
                        "[Story] DragonMineZ' locator did not answer for kamilookout: {}",
                        broken.toString());
            }
            // A locator failure is cached as false too. It is not retried until the cache is
            // reset.
            known = probe != null;
            planned = known;
            // Only x and z are logged.
            DMZSparking.LOGGER.info("[Story] Kami's Lookout: {}.",
                    probe == null ? "DragonMineZ plans none in this world"
                            : "planned at " + probe.m_123341_() + " " + probe.m_123343_());
        }
        return known;
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Clearing at start and stop makes the next server in the same process search again
        // instead of reusing the last world's answer.
        planned = null;
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        planned = null;
    }
}
