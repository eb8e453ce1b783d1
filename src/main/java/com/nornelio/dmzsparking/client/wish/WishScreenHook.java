/*
 * Watches every client screen opening and, when DragonMineZ' WishesScreen is about to open,
 * decides whether to swap in SparkingWishScreen instead. The config switch is read first, then the
 * entity under the crosshair is found and checked by refusal. A "dmz" switch or any refusal leaves
 * DragonMineZ' screen in place and logs why. On success the dragon's entity id, wish screen id and
 * wish count go to the replacement screen.
 */
package com.nornelio.dmzsparking.client.wish;

import com.dragonminez.client.gui.WishesScreen;
import com.dragonminez.common.dragonball.DragonDefinition;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.dragonminez.common.wish.WishManager;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.dragonballs.DragonWishes;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Replaces DragonMineZ' wish screen with ours when the player opens it at his own dragon.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", value = Dist.CLIENT)
public final class WishScreenHook {

    private WishScreenHook() {
    }

    @SubscribeEvent
    public static void onOpening(ScreenEvent.Opening event) {
        // Screens that already are SparkingWishScreen pass through untouched, so a replacement is
        // never replaced a second time.
        if (!(event.getNewScreen() instanceof WishesScreen) || event.getNewScreen() instanceof SparkingWishScreen) {
            return;
        }
        // Every decision about which screen opens is logged.
        if (!WishScreenConfig.useOurs()) {
            DMZSparking.LOGGER.info("[Wishes] opening DragonMineZ' wish screen: the player's switch says \"dmz\".");
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Look at the hit result first, then at the picked entity, and log which one decided.
        Entity hit = mc.f_91077_ instanceof EntityHitResult eye ? eye.m_82443_() : null;
        String source = "hitResult";
        // Falls back to f_91076_ only when the hit result held no DragonWishEntity; source records
        // which of the two decided, for the logs.
        if (!(hit instanceof DragonWishEntity)) {
            hit = mc.f_91076_;
            source = "crosshairPickEntity";
        }
        String refusal = refusal(mc, hit);
        if (refusal != null) {
            DMZSparking.LOGGER.warn("[Wishes] opening kept DragonMineZ' wish screen: {} (looked at {}: {}).",
                    refusal, source, hit);
            return;
        }
        DragonWishEntity dragon = (DragonWishEntity) hit;
        DragonDefinition definition = dragon.getDragonDefinition();
        String screenId = definition.getWishScreenId();
        // The definition's wish count and the entity id go through DragonWishes.Known.of, and its
        // result, not the raw definition value, sizes the screen.
        int count = DragonWishes.Known.of(dragon.m_19879_(), definition.getWishCount());
        // The number of wishes known for the screen is logged so an empty screen can be traced.
        int listed = WishManager.getClientWishes(screenId).size();
        DMZSparking.LOGGER.info("[Wishes] opening: DragonMineZ' WishesScreen -> ours | source={} dragon=#{} screen={} count={} wishes={} owner={} granted={} fading={}",
                source, dragon.m_19879_(), screenId, count, listed, dragon.getOwnerName(),
                dragon.hasGrantedWish(), dragon.isFading());
        event.setNewScreen(new SparkingWishScreen(dragon.m_19879_(), screenId, count));
    }

    /** Why we do NOT open, or null if we may. */
    private static String refusal(Minecraft mc, Entity hit) {
        // Checks run in order and the first reason found wins; a null return guarantees the cast
        // to DragonWishEntity in onOpening holds.
        if (!(hit instanceof DragonWishEntity dragon)) {
            return "no dragon under the crosshair";
        }
        // A null f_91074_ refuses as well, which also keeps the name comparison from running on
        // null.
        if (mc.f_91074_ == null || !dragon.getOwnerName().equals(mc.f_91074_.m_7755_().getString())) {
            return "the dragon's caller is someone else";
        }
        if (dragon.hasGrantedWish()) {
            return "the dragon has granted its wishes";
        }
        DragonDefinition definition = dragon.getDragonDefinition();
        // Refusing here lets onOpening use the definition and its screen id without its own null
        // checks.
        if (definition == null || definition.getWishScreenId() == null) {
            return "the dragon has no definition";
        }
        return null;
    }
}
