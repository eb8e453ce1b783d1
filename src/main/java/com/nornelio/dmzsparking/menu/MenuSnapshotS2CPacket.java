/*
 * Carries the menu's navigation state from server to client as one record. `encode` writes every
 * field in declaration order, and the buffer constructor reads them back in that same order with
 * matching string caps. `handle` passes the decoded record to `MenuClientState` on the client's
 * main thread. `UNKNOWN` is the neutral state a client holds before the first packet arrives.
 */
package com.nornelio.dmzsparking.menu;

import com.nornelio.dmzsparking.client.menu.MenuClientState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The menu's navigation hints, sent from the server to the client's menu
 * state.
 */
public record MenuSnapshotS2CPacket(boolean dynamic, String reason, String line, String questKey,
                                    int requiredLevel, double recommendedBP, boolean hasTarget,
                                    ResourceLocation dimension, double x, double y, double z,
                                    Component place, Component name, boolean canFace, boolean canSkip,
                                    boolean trackerOn, String prologue, String leader, String notice,
                                    boolean arenaKnown, boolean locatingArena, String filmBlock,
                                    Component filmBlockLine, String guardian, Component guardianLine,
                                    String prologueSkip, boolean alliesFight, boolean operator,
                                    boolean canGiveUp) {

    /**
     * Placeholder dimension for `UNKNOWN`, whose `hasTarget` is false.
     */
    private static final ResourceLocation NOWHERE = ResourceLocation.withDefaultNamespace("overworld");

    /** What a client shows before the server has spoken. */
    public static final MenuSnapshotS2CPacket UNKNOWN = new MenuSnapshotS2CPacket(
            false, "", "", "", 0, 0.0, false, NOWHERE, 0, 0, 0,
            Component.m_237119_(), Component.m_237119_(), false, false, true, "", "", "",
            false, false, "", Component.m_237119_(), "", Component.m_237119_(), "", true, false, false);

    /**
     * Reads fields strictly in the order `encode` writes them. Adding, removing or reordering a
     * field means changing both methods together, and each read cap here matches the cap used for
     * that field when writing.
     */
    public MenuSnapshotS2CPacket(FriendlyByteBuf buf) {
        this(buf.readBoolean(), buf.m_130136_(64), buf.m_130136_(512), buf.m_130136_(128),
                buf.m_130242_(), buf.readDouble(), buf.readBoolean(),
                buf.m_130281_(), buf.readDouble(), buf.readDouble(), buf.readDouble(),
                buf.m_130238_(), buf.m_130238_(), buf.readBoolean(), buf.readBoolean(),
                buf.readBoolean(), buf.m_130136_(64), buf.m_130136_(64), buf.m_130136_(512),
                buf.readBoolean(), buf.readBoolean(), buf.m_130136_(32), buf.m_130238_(),
                buf.m_130136_(32), buf.m_130238_(), buf.m_130136_(16),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(dynamic);
        buf.m_130072_(reason, 64);
        // Clipping trims an overlong value to the cap before it is written. `reason`, `questKey`,
        // `prologue` and `leader` are written unclipped, so callers must keep them within 64, 128,
        // 64 and 64 characters.
        buf.m_130072_(clip(line, 512), 512);
        buf.m_130072_(questKey, 128);
        buf.m_130130_(requiredLevel);
        buf.writeDouble(recommendedBP);
        buf.writeBoolean(hasTarget);
        buf.m_130085_(dimension);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.m_130083_(place);
        buf.m_130083_(name);
        buf.writeBoolean(canFace);
        buf.writeBoolean(canSkip);
        buf.writeBoolean(trackerOn);
        buf.m_130072_(prologue, 64);
        buf.m_130072_(leader, 64);
        buf.m_130072_(clip(notice, 512), 512);
        buf.writeBoolean(arenaKnown);
        buf.writeBoolean(locatingArena);
        buf.m_130072_(clip(filmBlock, 32), 32);
        buf.m_130083_(filmBlockLine);
        buf.m_130072_(clip(guardian, 32), 32);
        buf.m_130083_(guardianLine);
        buf.m_130072_(clip(prologueSkip, 16), 16);
        buf.writeBoolean(alliesFight);
        buf.writeBoolean(operator);
        buf.writeBoolean(canGiveUp);
    }

    /**
     * Turns null into an empty string and cuts longer text to its first `max` characters; for
     * example, a 600-character notice leaves as its first 512.
     */
    private static String clip(String s, int max) {
        return s == null ? "" : s.length() <= max ? s : s.substring(0, max);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // `enqueueWork` moves the update onto the main thread, and `DistExecutor` runs the
        // client-only `MenuClientState` call only on a client.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> MenuClientState.accept(this)));
        // Marks the packet handled as soon as the work is queued, before it runs.
        context.setPacketHandled(true);
    }
}
