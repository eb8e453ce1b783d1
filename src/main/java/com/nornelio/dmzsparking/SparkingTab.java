package com.nornelio.dmzsparking;

import com.nornelio.dmzsparking.dragonballs.PersonalBalls;
import com.nornelio.dmzsparking.vehicle.VehicleKitItem;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/** The creative tab, and the decision of what it holds. */
public final class SparkingTab {
    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "dmzsparking");

    /**
     * Items that register (so an old save never trips over a missing id) but are shown nowhere.
     * Every entry carries its reason.
     */
    public static final Map<String, String> HIDDEN = Map.of(
            "vehicle_capsule",
            "an empty capsule names no ship in the ship book; capsules are made only by VehicleAcquisition",
            "black_star_dragon_ball",
            "the old personal ball, kept registered for old worlds; the tab shows DragonMineZ' Black Star balls",
            "corrupted_dragon_ball",
            "the old personal ball, kept registered for old worlds; the tab shows DragonMineZ' corrupted balls");

    /**
     * The display lambda runs when the tab's contents are built, not at registration, so shown()
     * sees the filled item registry.
     */
    public static final RegistryObject<CreativeModeTab> MAIN = TABS.register("main",
            () -> CreativeModeTab.builder()
                    .m_257941_(Component.m_237115_("itemGroup.dmzsparking.main"))
                    .m_257737_(() -> new ItemStack(SparkingItems.DEV_EVERYTHING.get()))
                    .m_257501_((parameters, output) -> {
                        // Ready-made stacks from PersonalBalls first, then every shown item.
                        PersonalBalls.creativeStacks().forEach(output::m_246342_);
                        // The tab keeps the order of these two calls. An item whose id path is in
                        // HIDDEN never reaches this line.
                        shown().forEach(item -> output.m_246342_(new ItemStack(item)));
                    })
                    .m_257652_());

    /** Every registered item we own, minus what should not be shown, in a deliberate order. */
    public static List<Item> shown() {
        // The filters keep only our namespace, then drop ids whose path is a key of HIDDEN. Items
        // sort by group ascending, and ties are broken by a second int the registry gives each
        // item.
        return BuiltInRegistries.f_257033_.m_123024_()
                .filter(SparkingTab::ours)
                .filter(item -> !HIDDEN.containsKey(
                        BuiltInRegistries.f_257033_.m_7981_(item).m_135815_()))
                .sorted(Comparator.comparingInt((Item item) -> group(
                                BuiltInRegistries.f_257033_.m_7981_(item), item))
                        .thenComparingInt(BuiltInRegistries.f_257033_::m_7447_))
                .toList();
    }

    /**
     * Membership depends only on the id namespace, so an item's class does not matter and items of
     * other mods never show.
     */
    static boolean ours(Item item) {
        return BuiltInRegistries.f_257033_.m_7981_(item).m_135827_().equals("dmzsparking");
    }

    /** What kind of thing this is, which is what decides where it sits in the tab. */
    static int group(ResourceLocation id, Item item) {
        // Checks run in order and the first match wins. A dev_ id sorts last even if it is armour,
        // and a _wish or _dragon_ball name beats every class test. For example, dev_power gets 6
        // and potential_wish gets 0.
        String path = id.m_135815_();
        if (path.startsWith("dev_")) {
            return 6;                                       // dev tools: always last
        }
        if (path.endsWith("_wish") || path.endsWith("_dragon_ball")) {
            return 0;                                       // wishes and dragon balls first
        }
        if (item instanceof ArmorItem) {
            return 1;
        }
        if (item instanceof VehicleKitItem) {
            return 2;
        }
        if (item instanceof BlockItem) {
            return 3;
        }
        if (item instanceof SpawnEggItem) {
            return 4;
        }
        // Anything matched by none of the tests above sorts after spawn eggs and before dev tools.
        return 5;
    }

    private SparkingTab() {
    }
}
