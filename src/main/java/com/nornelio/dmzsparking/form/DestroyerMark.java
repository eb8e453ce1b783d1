/*
 * Registers a beneficial "god_of_destruction" mob effect and keeps it in step with
 * DestroyerSeat.isGod. crowned shows a chapter, gives the armour outfit and applies the effect
 * without end. fallen shows a chapter and removes it. A server tick handler re-applies or removes
 * the effect once in every hundred ticks and refreshes PlayerTitles, so the seat stays the source
 * of truth even if the effect is lost. register(bus) must run on the mod bus before GOD.get() can
 * return the effect.
 */
package com.nornelio.dmzsparking.form;

import com.nornelio.dmzsparking.story.Present;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.client.extensions.common.IClientMobEffectExtensions;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** God of Destruction mark. */
@Mod.EventBusSubscriber(modid = "dmzsparking")
public final class DestroyerMark {
    /**
     * Entries exist only after register attaches this to the mod event bus.
     */
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "dmzsparking");
    public static final RegistryObject<MobEffect> GOD =
            EFFECTS.register("god_of_destruction", God::new);
    /** Beerus chestplate texture used as the effect icon. */
    static final ResourceLocation ICON = new ResourceLocation("dragonminez",
            "textures/item/armors/beerus_armor_chestplate.png");
    /**
     * Parallel to SLOTS by index: chestplate to CHEST, leggings to LEGS, boots to FEET; both
     * arrays must keep the same length and order.
     */
    private static final String[] OUTFIT = {
            "beerus_armor_chestplate", "beerus_armor_leggings", "beerus_armor_boots",
    };
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET,
    };

    private DestroyerMark() {
    }

    public static void register(IEventBus bus) {
        EFFECTS.register(bus);
    }

    /** Beneficial effect that no item can cure. */
    public static final class God extends MobEffect {
        God() {
            super(MobEffectCategory.BENEFICIAL, 0x7A3DBF);
        }

        @Override
        public List<ItemStack> getCurativeItems() {
            // An empty list leaves no curative item, so drinking milk does not strip the mark.
            return List.of();
        }

        @Override
        public void initializeClient(Consumer<IClientMobEffectExtensions> consumer) {
            consumer.accept(new IClientMobEffectExtensions() {
                @Override
                public boolean renderInventoryIcon(MobEffectInstance instance,
                                                   EffectRenderingInventoryScreen<?> screen,
                                                   GuiGraphics graphics,
                                                   int x, int y, int blitOffset) {
                    // Draws the full 16x16 texture offset into the inventory slot; returning true
                    // replaces the default icon.
                    graphics.m_280163_(ICON, x + 7, y + 8, 0.0F, 0.0F, 16, 16, 16, 16);
                    return true;
                }

                @Override
                public boolean renderGuiIcon(MobEffectInstance instance, Gui gui,
                                             GuiGraphics graphics, int x, int y,
                                             float zLevel, float alpha) {
                    // Draw the Beerus mark, faded by the HUD's alpha.
                    graphics.m_280246_(1.0f, 1.0f, 1.0f, alpha);
                    // Offset by 4 inside the HUD icon box.
                    graphics.m_280163_(ICON, x + 4, y + 4, 0.0F, 0.0F, 16, 16, 16, 16);
                    // Restores full opacity so later HUD drawing is not faded by this icon's
                    // alpha.
                    graphics.m_280246_(1.0f, 1.0f, 1.0f, 1.0f);
                    return true;
                }
            });
        }
    }

    /**
     * The chapter is shown first, then the outfit is given, then the effect is applied with
     * duration -1, amplifier 0, not ambient, no particles and icon shown.
     */
    static void crowned(ServerPlayer player) {
        Present.chapter(player, Component.m_237115_("destroyer.training.title"),
                Component.m_237115_("destroyer.mark.crowned.title"),
                Component.m_237115_("destroyer.mark.crowned"));
        outfit(player);
        player.m_7292_(new MobEffectInstance(GOD.get(), -1, 0, false, false, true));
    }

    static void fallen(ServerPlayer player) {
        Present.chapter(player, Component.m_237115_("destroyer.training.title"),
                Component.m_237115_("destroyer.mark.fallen.title"),
                Component.m_237115_("destroyer.mark.fallen"));
        // Removes the effect at once instead of waiting for the next tick check.
        player.m_21195_(GOD.get());
    }

    @SubscribeEvent
    public static void onTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on server players passes, and only when the tick counter modulo 100
        // is 7, so each player is checked once per hundred ticks.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 100 != 7) {
            return;
        }
        // Every 100 ticks, keep the infinite mark in step with the seat.
        boolean god = DestroyerSeat.isGod(player);
        boolean has = player.m_21023_(GOD.get());
        // Adds only when missing and removes only when present, so an existing instance is never
        // restarted.
        if (god && !has) {
            player.m_7292_(new MobEffectInstance(GOD.get(), -1, 0, false, false, true));
        } else if (!god && has) {
            player.m_21195_(GOD.get());
        }
        // Runs on every check, whether or not the effect changed.
        PlayerTitles.refresh(player);
    }

    /**
     * For each piece, looks up the item by id in the dragonminez namespace, skips it if absent,
     * and marks the stack with the Unbreakable tag. The piece is equipped into an empty slot;
     * otherwise it is added to the inventory, and if that fails it is dropped. The message is sent
     * even when every piece was skipped.
     */
    static void outfit(ServerPlayer player) {
        for (int i = 0; i < OUTFIT.length; i++) {
            Item item = ForgeRegistries.ITEMS.getValue(
                    new ResourceLocation("dragonminez", OUTFIT[i]));
            // A failed lookup returns null or Items.f_41852_; either way the piece is skipped.
            if (item == null || item == Items.f_41852_) {
                continue;
            }
            ItemStack piece = new ItemStack(item);
            piece.m_41784_().m_128379_("Unbreakable", true);
            ItemStack worn = player.m_6844_(SLOTS[i]);
            // Worn armour is never replaced.
            if (worn.m_41619_()) {
                player.m_8061_(SLOTS[i], piece);
            } else if (!player.m_150109_().m_36054_(piece)) {
                player.m_36176_(piece, false);
            }
        }
        player.m_5661_(Component.m_237115_("destroyer.mark.outfit")
                .m_130940_(ChatFormatting.DARK_PURPLE), true);
    }
}
