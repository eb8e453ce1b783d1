package com.nornelio.dmzsparking.client;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.event.GeoRenderEvent;

/** Entity ids the server wants hidden on this client. The list is tied to the level it arrived in, checked cheaply on every render event,
 *  replaced by the next list and cleared on logout. */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class MasterHideClient {

    /**
     * The set is replaced whole and never changed in place. Set.copyOf throws on a null list or a
     * null id.
     */
    private static volatile Set<Integer> hidden = Set.of();
    private static volatile Level level;

    private MasterHideClient() {}

    public static void set(List<Integer> ids) {
        Minecraft mc = Minecraft.m_91087_();
        hidden = Set.copyOf(ids);
        // The level current at arrival is stored with the list. After a level change, nothing is
        // hidden until a new list arrives.
        level = mc.f_91073_;
    }

    static boolean hidden(Entity entity) {
        // The volatile field is read once, so the null check and the comparison both see the same
        // level.
        var lvl = level;
        // Ids count only in the level the list arrived with. The same id in another level is not
        // hidden.
        return entity != null && lvl != null && entity.m_9236_() == lvl && hidden.contains(entity.m_19879_());
    }

    @SubscribeEvent
    public static void onLiving(RenderLivingEvent.Pre<?, ?> event) {
        if (hidden(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onGeo(GeoRenderEvent.Entity.Pre event) {
        if (hidden(event.getEntity())) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        hidden = Set.of();
        level = null;
    }
}
