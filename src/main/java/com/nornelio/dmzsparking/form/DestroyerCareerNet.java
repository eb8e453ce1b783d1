/*
 * Carries the destroyer career dialog between server and client over a Forge SimpleChannel. The
 * server pushes a State record with everything the dialog shows, and the client answers with an
 * Action record naming the chosen action. register stores the channel that send and ask use, so it
 * must run first. Both records are consumed on the main thread: State is passed to
 * DestroyerCareerScreen.receive on the client only, and Action is passed to DestroyerCareer.action
 * with the sending player.
 */
package com.nornelio.dmzsparking.form;

import com.nornelio.dmzsparking.client.DestroyerCareerScreen;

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

/** Career state and actions. */
public final class DestroyerCareerNet {
    /**
     * Set only by register; send and ask dereference it, so calling either before register throws
     * a NullPointerException.
     */
    private static SimpleChannel channel;

    private DestroyerCareerNet() {
    }

    public static void register(SimpleChannel ch) {
        channel = ch;
        // Ids 60 and 61 tell the two messages apart on this channel, and the directions make State
        // client-bound and Action server-bound.
        ch.messageBuilder(State.class, 60, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(State::encode).decoder(State::new).consumerMainThread(State::handle).add();
        ch.messageBuilder(Action.class, 61, NetworkDirection.PLAY_TO_SERVER)
                .encoder(Action::encode).decoder(Action::new).consumerMainThread(Action::handle).add();
    }

    public static void send(ServerPlayer player, State state) {
        // Targets this one player's connection only.
        channel.send(PacketDistributor.PLAYER.with(() -> player), state);
    }

    /**
     * Client side: teacher, token and action are sent as given and reach DestroyerCareer.action
     * unchanged on the server.
     */
    public static void ask(int teacher, UUID token, int action) {
        channel.sendToServer(new Action(teacher, token, action));
    }

    /** Server → client: everything the dialog shows. */
    public record State(boolean open, int teacher, UUID token, int completed, int ego, boolean ready,
                        int active, Component notice, boolean instinct, List<TrainingRow> rows,
                        Component live, int mission) {
        /**
         * Reads fields in exactly the order encode writes them; reordering or adding a field on
         * one side only misaligns every later read.
         */
        public State(FriendlyByteBuf buf) {
            this(buf.readBoolean(), buf.m_130242_(), buf.m_130259_(), buf.m_130242_(), buf.m_130242_(),
                    buf.readBoolean(), buf.m_130242_(), buf.m_130238_(), buf.readBoolean(),
                    TrainingRow.read(buf), buf.m_130238_(), buf.m_130242_());
        }

        /**
         * Write order must mirror the reading constructor, with the rows list delegated to
         * TrainingRow.write.
         */
        public void encode(FriendlyByteBuf buf) {
            buf.writeBoolean(open);
            buf.m_130130_(teacher);
            buf.m_130077_(token);
            buf.m_130130_(completed);
            buf.m_130130_(ego);
            buf.writeBoolean(ready);
            buf.m_130130_(active);
            buf.m_130083_(notice);
            buf.writeBoolean(instinct);
            TrainingRow.write(buf, rows);
            buf.m_130083_(live);
            buf.m_130130_(mission);
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            // enqueueWork runs on the main thread, and DistExecutor limits the call to the client
            // distribution, so a dedicated server never touches DestroyerCareerScreen.
            context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> DestroyerCareerScreen.receive(this)));
            // Marked handled whatever the work does.
            context.setPacketHandled(true);
        }
    }

    /** Client → server chosen action. */
    public record Action(int teacher, UUID token, int action) {
        /**
         * Same field order as encode below.
         */
        public Action(FriendlyByteBuf buf) {
            this(buf.m_130242_(), buf.m_130259_(), buf.m_130242_());
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130130_(teacher);
            buf.m_130077_(token);
            buf.m_130130_(action);
        }

        public void handle(Supplier<NetworkEvent.Context> supplier) {
            NetworkEvent.Context context = supplier.get();
            context.enqueueWork(() -> {
                // With no sending player, the action is dropped silently.
                if (context.getSender() != null) {
                    DestroyerCareer.action(context.getSender(), teacher, token, action);
                }
            });
            context.setPacketHandled(true);
        }
    }
}
