// Stand-in for Forge's net.minecraftforge.event.ForgeEventFactory (Forge can't be had here).
package net.minecraftforge.event;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;

/** Posts common events and hands back their outcome. */
public final class ForgeEventFactory {
    private ForgeEventFactory() {
    }

    /** Posts LivingEntityUseItemEvent.Start; returns the use's ticks, or -1 when it was cancelled. */
    public static int onItemUseStart(LivingEntity entity, ItemStack item, int duration) {
        LivingEntityUseItemEvent.Start event = new LivingEntityUseItemEvent.Start(entity, item, duration);
        return MinecraftForge.EVENT_BUS.post(event) ? -1 : event.getDuration();
    }

    /** Posts LivingEntityUseItemEvent.Finish and returns the (maybe replaced) result stack. */
    public static ItemStack onItemUseFinish(LivingEntity entity, ItemStack item, int duration, ItemStack result) {
        LivingEntityUseItemEvent.Finish event = new LivingEntityUseItemEvent.Finish(entity, item, duration, result);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getResultStack();
    }
}
