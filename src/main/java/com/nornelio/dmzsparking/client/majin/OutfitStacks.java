package com.nornelio.dmzsparking.client.majin;

import com.nornelio.dmzsparking.client.AbsorptionClientState;
import com.nornelio.dmzsparking.majin.AbsorptionOutfits;
import com.nornelio.dmzsparking.majin.AbsorptionState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Resolves an absorbed target's outfit piece (from its {@code race} + {@code source}) to an
 * {@link ItemStack} for a given equipment slot. Resolved via the {@link ForgeRegistries} and
 * cached per item id to avoid a registry lookup every frame.
 */
public final class OutfitStacks {

    /**
     * Keyed by item path and shared by all players; the same stack instance is returned on every
     * hit, so callers must not modify it. An unresolved id caches the fallback too.
     */
    private static final Map<String, ItemStack> CACHE = new ConcurrentHashMap<>();

    private OutfitStacks() {}

    /** The outfit piece for the active absorption worn in {@code slot}, or the empty stack when
     *  none is mapped. */
    public static ItemStack forPlayer(int playerId, net.minecraft.world.entity.EquipmentSlot slot) {
        String suffix = suffixFor(slot);
        // Only the chest slot has a suffix, so every other slot returns before any state or
        // registry lookup.
        if (suffix == null) return ItemStack.f_41583_;
        AbsorptionState.Entry e = AbsorptionClientState.active(playerId);
        if (e == null) return ItemStack.f_41583_;
        String outfit = AbsorptionOutfits.outfitFor(e.source(), e.race());
        if (outfit == null) return ItemStack.f_41583_;
        // The key is outfit plus suffix, e.g. "x_armor" resolves to the item
        // "dragonminez:x_armor_chestplate".
        return CACHE.computeIfAbsent(outfit + suffix, key -> {
            Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath("dragonminez", key));
            return item == null ? ItemStack.f_41583_ : new ItemStack(item);
        });
    }

    /** The armor-item suffix for a slot, or {@code null} for slots without an outfit piece. */
    private static String suffixFor(net.minecraft.world.entity.EquipmentSlot slot) {
        return slot == net.minecraft.world.entity.EquipmentSlot.CHEST ? "_chestplate" : null;
    }

    /**
     * Map an armor bone name to the equipment slot it belongs to, or {@code null} for bones
     * that are not armor bones.
     */
    public static net.minecraft.world.entity.EquipmentSlot slotForBone(String vanillaPart) {
        return switch (vanillaPart) {
            // Both the camelCase and snake_case spellings are accepted. The arm bones map to the
            // chest slot, so they draw the same chestplate as the body.
            case "armorBody", "armor_body",
                    "armorRightArm", "armor_right_arm",
                    "armorLeftArm", "armor_left_arm" -> net.minecraft.world.entity.EquipmentSlot.CHEST;
            default -> null;
        };
    }
}
