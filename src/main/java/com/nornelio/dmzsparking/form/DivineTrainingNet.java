/*
 * Carries Divine Training messages between server and client over the channel that register
 * receives. The server sends one player a State snapshot, and the client hands it to
 * DivineTrainingScreen.receive. The client sends an Action naming a teacher, token and module, and
 * the server passes it to GodKiTraining.action. Until register has run, both send and ask do
 * nothing.
 */
package com.nornelio.dmzsparking.form;

import com.nornelio.dmzsparking.client.DivineTrainingScreen;

import java.util.List;
import java.util.UUID;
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

/** Divine Training wire protocol. */
public final class DivineTrainingNet {
    private static SimpleChannel channel;

    private DivineTrainingNet() {}

    public static void register(SimpleChannel on) {
        channel = on;
        // Ids 58 and 59 must not clash with other messages on the shared channel, and each message
        // is registered for one direction only.
        on.messageBuilder(State.class, 58, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(State::encode)
                .decoder(State::new)
                .consumerMainThread(State::handle)
                .add();
        on.messageBuilder(Action.class, 59, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Action::encode)
                .decoder(Action::new)
                .consumerMainThread(Action::handle)
                .add();
    }

    /**
     * The PLAYER target delivers the snapshot to this player alone.
     */
    public static void send(ServerPlayer p, State state) {
        if (channel != null) channel.send(PacketDistributor.PLAYER.with(() -> p), state);
    }

    public static void ask(int teacher, UUID token, int action) {
        if (channel != null) channel.sendToServer(new Action(teacher, token, action));
    }

    public record State(
            boolean open, int teacher, UUID token,
            boolean divine, boolean innate, boolean application,
            int mask, int active, int done, int total, int target, int errors,
            Component notice, Component form, Component requirements,
            boolean formReady, List<TrainingRow> rows, Component live) {

        /**
         * Reads the fields in exactly the order encode writes them. A change on one side must be
         * mirrored on the other, or every later field is misread.
         */
        public State(FriendlyByteBuf b) {
            this(b.readBoolean(), b.m_130242_(), b.m_130259_(),
                    b.readBoolean(), b.readBoolean(), b.readBoolean(),
                    b.m_130242_(), b.m_130242_(), b.m_130242_(),
                    b.m_130242_(), b.m_130242_(), b.m_130242_(),
                    b.m_130238_(), b.m_130238_(), b.m_130238_(),
                    b.readBoolean(), TrainingRow.read(b), b.m_130238_());
        }

        public void encode(FriendlyByteBuf b) {
            b.writeBoolean(open);
            b.m_130130_(teacher);
            b.m_130077_(token);
            b.writeBoolean(divine);
            b.writeBoolean(innate);
            b.writeBoolean(application);
            b.m_130130_(mask);
            b.m_130130_(active);
            b.m_130130_(done);
            b.m_130130_(total);
            b.m_130130_(target);
            b.m_130130_(errors);
            b.m_130083_(notice);
            b.m_130083_(form);
            b.m_130083_(requirements);
            b.writeBoolean(formReady);
            // The rows sit between formReady and live, so TrainingRow.write and TrainingRow.read
            // must agree on their own layout.
            TrainingRow.write(b, rows);
            b.m_130083_(live);
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // Queued onto the main thread, and DistExecutor keeps the screen class from being
            // reached on a dedicated server.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> DivineTrainingScreen.receive(this)));
            context.setPacketHandled(true);
        }
    }

    /**
     * The same field-order rule holds here: this decoding constructor and encode must stay in
     * step.
     */
    public record Action(int teacher, UUID token, int module) {
        public Action(FriendlyByteBuf b) {
            this(b.m_130242_(), b.m_130259_(), b.m_130242_());
        }

        public void encode(FriendlyByteBuf b) {
            b.m_130130_(teacher);
            b.m_130077_(token);
            b.m_130130_(module);
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                // A null sender means the packet came from no player connection, and the action is
                // ignored.
                if (context.getSender() != null)
                    GodKiTraining.action(context.getSender(), teacher, token, module);
            });
            context.setPacketHandled(true);
        }
    }
}
