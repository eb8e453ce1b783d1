/*
 * Carries a tracker target from server to client: whether it is active, its dimension and
 * position, the place, name, recommended BP and task text. The buffer constructor reads the fields
 * in the same order that encode writes them. handle then queues the update onto the client's main
 * thread.
 */
package com.nornelio.dmzsparking.story;

import com.nornelio.dmzsparking.client.StoryTrackerHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record TrackerTargetS2CPacket(boolean active, ResourceLocation dimension, double x, double y, double z,
                                     Component place, Component name, double recommendedBP, Component task) {
    /**
     * NONE is inactive at the origin of the overworld, and its task comes from the eight-argument
     * constructor.
     */
    public static final TrackerTargetS2CPacket NONE = new TrackerTargetS2CPacket(false, ResourceLocation.withDefaultNamespace("overworld"), 0, 0, 0, Component.m_237119_(), Component.m_237119_(), 0);

    public TrackerTargetS2CPacket(boolean active, ResourceLocation dimension, double x, double y, double z,
                                  Component place, Component name, double recommendedBP) {
        // Lets callers leave out the task; a component is still filled in, so encode always has
        // one to write.
        this(active, dimension, x, y, z, place, name, recommendedBP, Component.m_237113_(""));
    }

    public TrackerTargetS2CPacket(FriendlyByteBuf b) {
        // The read order must match encode field for field, or every later field is read wrong.
        this(b.readBoolean(), b.m_130281_(), b.readDouble(), b.readDouble(), b.readDouble(), b.m_130238_(), b.m_130238_(), b.readDouble(), b.m_130238_());
    }

    /** An inactive target that only carries a line of text as its name. */
    public static TrackerTargetS2CPacket reasonOnly(String reason) {
        // Uses NONE's dimension so that encode still has a location to write.
        return new TrackerTargetS2CPacket(false, NONE.dimension(), 0, 0, 0, Component.m_237119_(), Component.m_237113_(reason), 0);
    }

    public void encode(FriendlyByteBuf b) {
        b.writeBoolean(active); b.m_130085_(dimension); b.writeDouble(x); b.writeDouble(y); b.writeDouble(z);
        b.m_130083_(place); b.m_130083_(name); b.writeDouble(recommendedBP); b.m_130083_(task);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // enqueueWork defers the work to the main thread; DistExecutor runs StoryTrackerHud.apply
        // only on the client.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> StoryTrackerHud.apply(this)));
        // The packet is marked handled at once, although the queued work runs later.
        ctx.setPacketHandled(true);
    }
}
