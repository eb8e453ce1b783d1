/*
 * Carries the master trial screen over a Forge SimpleChannel: the server sends a State snapshot to
 * one player, and the client answers with an Action naming a teacher and a kind. register must run
 * first, since it stores the channel that send and ask use. On arrival each packet's work is
 * queued to the main thread. State is handed to MasterTrialScreen.receive on the client only, and
 * Action goes to MasterTrials.action together with its sender.
 */
package com.nornelio.dmzsparking.form;

import com.nornelio.dmzsparking.client.MasterTrialScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Packets for the master trial screen: the state goes to the client, the player's actions to the server.
 */
public final class MasterTrialNet {

    /**
     * Null until register runs; until then send and ask do nothing rather than fail.
     */
    private static SimpleChannel channel;

    private MasterTrialNet() {
    }

    public static void register(SimpleChannel simpleChannel) {
        channel = simpleChannel;
        // Ids 62 and 63 must not clash with other messages on the same channel, and each decoder
        // must read fields in exactly the order its encoder writes them.
        simpleChannel.messageBuilder(State.class, 62, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(State::encode).decoder(State::new).consumerMainThread(State::handle).add();
        simpleChannel.messageBuilder(Action.class, 63, NetworkDirection.PLAY_TO_SERVER)
            .encoder(Action::encode).decoder(Action::new).consumerMainThread(Action::handle).add();
    }

    public static void send(ServerPlayer p, State state) {
        // Addressed to this one player only.
        if (channel != null) channel.send(PacketDistributor.PLAYER.with(() -> p), state);
    }

    public static void ask(int teacher, int kind) {
        if (channel != null) channel.sendToServer(new Action(teacher, kind));
    }

    public record State(boolean open, boolean close, int teacher, Component title, Component notice,
                        List<TrainingRow> rows, List<Component> offers, List<Component> rules) {

        /** Reads in the order encode writes; each text list is capped at 32 entries. */
        public State(FriendlyByteBuf buf) {
            this(buf.readBoolean(), buf.readBoolean(), buf.m_130242_(), buf.m_130238_(),
                buf.m_130238_(), TrainingRow.read(buf), texts(buf), texts(buf));
        }

        public static State closed() {
            // The close flag is set and open is not, with empty texts and lists, so the client
            // gets a state with nothing to show.
            return new State(false, true, 0, Component.m_237119_(), Component.m_237119_(), List.of(), List.of(), List.of());
        }

        private static List<Component> texts(FriendlyByteBuf buf) {
            // The count read is clamped to 0..32, so a negative count gives an empty list.
            int n = Math.min(32, Math.max(0, buf.m_130242_()));
            List<Component> out = new ArrayList<>(n);
            for (int i = 0; i < n; i++) out.add(buf.m_130238_());
            return out;
        }

        private static void texts(FriendlyByteBuf buf, List<Component> list) {
            buf.m_130130_(list.size());
            list.forEach(buf::m_130083_);
        }

        public void encode(FriendlyByteBuf buf) {
            buf.writeBoolean(open);
            buf.writeBoolean(close);
            buf.m_130130_(teacher);
            buf.m_130083_(title);
            buf.m_130083_(notice);
            // The row list sits between notice and offers, and the buffer constructor reads it at
            // that same place.
            TrainingRow.write(buf, rows);
            texts(buf, offers);
            texts(buf, rules);
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // The screen call runs only on the client dist, so a dedicated server does nothing
            // with a State.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MasterTrialScreen.receive(this)));
            context.setPacketHandled(true);
        }
    }

    public record Action(int teacher, int kind) {

        public Action(FriendlyByteBuf buf) {
            // Teacher first, then kind, in the order encode writes them.
            this(buf.m_130242_(), buf.m_130242_());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(teacher);
            buf.m_130130_(kind);
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                // Only packets that arrived at the server have a sender; without one the action is
                // dropped.
                ServerPlayer sender = context.getSender();
                if (sender != null) MasterTrials.action(sender, teacher, kind);
            });
            context.setPacketHandled(true);
        }
    }
}
