package com.nornelio.dmzsparking.space;

import com.nornelio.dmzsparking.client.SpaceHud;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The server tells the pilot's HUD where the flight stands: phase, target, landing site and
 * its coordinates, hold, origin and whether it is a warp.
 */
public record PodCourseS2CPacket(String phase, String target, String site, int siteX, int siteY, int siteZ,
                                 String hold, String origin, boolean warp) {

    /** The empty state. */
    public static final PodCourseS2CPacket CLEAR = new PodCourseS2CPacket(
            "", "", "none", 0, 0, 0, "", "", false);

    /**
     * The fields must be read in encode()'s order with the same limits. The site allows 16
     * characters and the other strings 32; a longer string fails to decode.
     */
    public PodCourseS2CPacket(FriendlyByteBuf buffer) {
        this(buffer.m_130136_(32), buffer.m_130136_(32), buffer.m_130136_(16), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(), buffer.m_130136_(32), buffer.m_130136_(32),
                buffer.readBoolean());
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(phase, 32);
        buffer.m_130072_(target, 32);
        buffer.m_130072_(site, 16);
        buffer.m_130130_(siteX);
        buffer.m_130130_(siteY);
        buffer.m_130130_(siteZ);
        buffer.m_130072_(hold, 32);
        buffer.m_130072_(origin, 32);
        buffer.writeBoolean(warp);
    }

    /** True only when the site status reads "checked"; any other word means no. */
    public boolean siteChecked() {
        return "checked".equals(site);
    }

    public void handle(Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The HUD is only reached on the client. The nested supplier means a dedicated server
        // never loads SpaceHud.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> SpaceHud.apply(this)));
        context.setPacketHandled(true);
    }
}
