/*
 * Registers the mod's blocks, and items for most of them, through two deferred registers that
 * share the "dmzsparking" namespace, and collects those items for one creative tab. Each static
 * field calls a helper that stores a block supplier and, usually, a BlockItem supplier that reads
 * the block's registry object only when the item is built. FOR_DISPLAY is filled as a side effect
 * of these field initializers, in declaration order, so it must be declared above them or the
 * first add would hit a null list. SHIP_PARTS, BARRIER_GLASS, ZENO_THRONE and KI_WARD register
 * through BLOCKS directly; of these only KI_WARD gets an item, added by hand in a static block.
 */
package com.nornelio.dmzsparking.block;

import com.nornelio.dmzsparking.comfort.KiWardBlock;
import com.nornelio.dmzsparking.cruise.ShipDecorBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Our blocks and their block items. Blocks registered through {@code registerStone}
 * also get an item that is shown in the creative tab.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SparkingBlocks {

    /**
     * Blocks and items use the same namespace and the same name, so a block and its item share an
     * id such as dmzsparking:don_kee_bricks.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "dmzsparking");
    /**
     * Every item registered here takes its block's name; no item has a name of its own.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "dmzsparking");

    /** The items shown in the creative tab and returned by {@link #everything()}. */
    private static final List<RegistryObject<Item>> FOR_DISPLAY = new ArrayList<>();

    // ---- the masters-island stone palette ----------------------------------

    public static final RegistryObject<Block> DON_KEE_BRICKS =
            registerStone("don_kee_bricks", () -> new Block(donKeeStone()));
    public static final RegistryObject<Block> DON_KEE_STONE =
            registerStone("don_kee_stone", () -> new Block(donKeeStone()));
    /**
     * The stair's base state comes through a supplier that calls DON_KEE_BRICKS.get() only when
     * the stair is built, so the bricks field, declared above, is already assigned by then.
     */
    public static final RegistryObject<Block> DON_KEE_BRICK_STAIRS =
            registerStone("don_kee_brick_stairs",
                    () -> new StairBlock(() -> DON_KEE_BRICKS.get().m_49966_(), donKeeStone()));
    /**
     * The slab shares the palette's properties but, unlike the stair, takes no link to a base
     * block.
     */
    public static final RegistryObject<Block> DON_KEE_BRICK_SLAB =
            registerStone("don_kee_brick_slab", () -> new SlabBlock(donKeeStone()));
    public static final RegistryObject<Block> BEEHAY_ROCK =
            registerStone("beehay_rock", () -> new Block(donKeeStone()));
    public static final RegistryObject<Block> BEEHAY_ROCK_DARK =
            registerStone("beehay_rock_dark", () -> new Block(donKeeStone()));
    public static final RegistryObject<Block> BEEHAY_ROCK_DEEP =
            registerStone("beehay_rock_deep", () -> new Block(donKeeStone()));

    // ---- tournament stage --------------------------------------------------

    /** The floor of the Tournament-of-Power stage; TopArenaFloor and ArenaBuilder find the ring by it. */
    public static final RegistryObject<Block> STONE_0 = register("colored_stone_0", false);

    // ---- beerus ------------------------------------------------------------

    public static final RegistryObject<Block> BEERUS_GRASS =
            registerStone("beerus_grass",
                    () -> new Block(beerus(MapColor.f_283743_, SoundType.f_56740_, 0.6f)));

    public static final RegistryObject<Block> BEERUS_SOIL =
            registerStone("beerus_soil",
                    () -> new Block(beerus(MapColor.f_283889_, SoundType.f_154672_, 0.5f)));

    public static final RegistryObject<Block> BEERUS_PATH =
            registerStone("beerus_path",
                    () -> new Block(beerus(MapColor.f_283765_, SoundType.f_56746_, 0.6f)));

    /**
     * Moss uses hardness 0.1f, the lowest of the beerus blocks.
     */
    public static final RegistryObject<Block> BEERUS_MOSS =
            registerStone("beerus_moss",
                    () -> new Block(beerus(MapColor.f_283772_, SoundType.f_154669_, 0.1f)));

    // Leaves: see-through, no spawns, not suffocating and not blocking the view.
    public static final RegistryObject<Block> BEERUS_LEAVES =
            registerStone("beerus_leaves", () -> new Block(beerus(MapColor.f_283743_, SoundType.f_56740_, 0.2f)
                    .m_60955_().m_60922_((s, l, p, e) -> false)
                    .m_60960_((s, l, p) -> false).m_60971_((s, l, p) -> false)));

    public static final RegistryObject<Block> BEERUS_BARK =
            registerStone("beerus_bark",
                    () -> new Block(beerus(MapColor.f_283889_, SoundType.f_56736_, 2.0f)));

    /**
     * Same properties as BEERUS_BARK; only the registry name differs.
     */
    public static final RegistryObject<Block> BEERUS_BARK_DARK =
            registerStone("beerus_bark_dark",
                    () -> new Block(beerus(MapColor.f_283889_, SoundType.f_56736_, 2.0f)));

    /**
     * Adds m_60999_ on top of beerus(); among the beerus blocks only the stone and its trim make
     * this call, which stoneBlock and donKeeStone also make.
     */
    public static final RegistryObject<Block> BEERUS_STONE =
            registerStone("beerus_stone",
                    () -> new Block(beerus(MapColor.f_283889_, SoundType.f_56742_, 1.5f)
                            .m_60999_()));

    public static final RegistryObject<Block> BEERUS_STONE_TRIM =
            registerStone("beerus_stone_trim",
                    () -> new Block(beerus(MapColor.f_283889_, SoundType.f_56742_, 1.5f)
                            .m_60999_()));

    public static final RegistryObject<Block> BEERUS_SAND =
            registerStone("beerus_sand",
                    () -> new Block(beerus(MapColor.f_283811_, SoundType.f_56746_, 0.5f)));

    // ---- ship decor --------------------------------------------------------

    public static final List<RegistryObject<Block>> SHIP_DECOR =
            ShipDecorBlock.NAMES.stream()
                    .map(n -> registerStone(n, () -> new ShipDecorBlock(n)))
                    .toList();

    /**
     * Bowl::new serves as the Supplier<Block>, so the bowl is built through a no-argument
     * constructor.
     */
    public static final RegistryObject<Block> SHIP_PRIZE_BOWL = registerStone(
            "ship_prize_bowl", ShipDecorBlock.Bowl::new);

    // ---- ship bodies -------------------------------------------------------
    // One block per entry of ShipDecorBlock.partCounts(), named by its key.
    // These get no item.

    public static final List<RegistryObject<Block>> SHIP_PARTS = ShipDecorBlock.partCounts().entrySet()
            .stream()
            .map(e -> BLOCKS.<Block>register(e.getKey(),
                    () -> ShipDecorBlock.Parts.of(e.getKey(), e.getValue())))
            .toList();

    // ---- ki ward -----------------------------------------------------------
    public static final RegistryObject<Block> KI_WARD =
            BLOCKS.register("ki_ward", () -> new KiWardBlock(
                    BlockBehaviour.Properties.m_284310_()
                            .m_284180_(MapColor.f_283927_)
                            .m_60913_(50.0F, 1200.0F).m_60999_()
                            .m_60918_(SoundType.f_56742_)
                            .m_60953_(s -> 7)));
    static {
        // The ward has its own item class instead of a plain BlockItem.
        FOR_DISPLAY.add(ITEMS.register("ki_ward", () -> new KiWardBlock.Item(
                KI_WARD.get(), new Item.Properties())));
    }

    // ---- barrier glass -----------------------------------------------------
    // Unbreakable glass that drops nothing and cannot be pushed; it has no item.
    public static final RegistryObject<Block> BARRIER_GLASS =
            BLOCKS.register("barrier_glass", () -> new DomeGlass(
                    glassBlock().m_60913_(-1.0F, 3_600_000.0F).m_222994_().m_278166_(PushReaction.BLOCK)));

    // ---- Zeno's throne -----------------------------------------------------
    // Unbreakable and without an item.
    public static final RegistryObject<Block> ZENO_THRONE =
            BLOCKS.register("zeno_throne", () -> new ZenoThrone(
                    BlockBehaviour.Properties.m_284310_()
                            .m_284180_(MapColor.f_283942_)
                            .m_60913_(-1.0F, 3_600_000.0F).m_222994_()
                            .m_60955_()
                            .m_60918_(SoundType.f_56742_)));

    /**
     * Only static members are used; no instance is ever made.
     */
    private SparkingBlocks() {
    }

    /** Properties of the opaque blocks made by {@link #register(String, boolean)}. */
    private static BlockBehaviour.Properties stoneBlock() {
        // Used only when register is called with transparent false, which here is STONE_0 alone;
        // its strength of 25 and 1200 is far above the palette's 2 and 6.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283947_)
                .m_60913_(25.0F, 1200.0F)
                .m_60999_()
                .m_60918_(SoundType.f_56742_);
    }

    /** Glass: see through, weak, no spawns, not suffocating, not blocking the view, no redstone. */
    private static BlockBehaviour.Properties glassBlock() {
        // Shared by register's transparent branch and by BARRIER_GLASS, which chains further
        // settings onto what this returns.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283808_)
                .m_60978_(0.3f)
                .m_60918_(SoundType.f_56744_)
                .m_60955_()
                .m_60922_((s, l, p, e) -> false)
                .m_60960_((s, l, p) -> false)
                .m_60971_((s, l, p) -> false)
                .m_60924_((s, l, p) -> false);
    }

    /** Registers a dome glass block or a plain stone block, with an item. */
    private static RegistryObject<Block> register(String name, boolean transparent) {
        // The flag is captured by the lambda, so the block type is chosen when the supplier runs;
        // for example register("colored_stone_0", false) builds new Block(stoneBlock()).
        var block = BLOCKS.register(name, () -> transparent
                ? new DomeGlass(glassBlock())
                : new Block(stoneBlock()));
        // The item supplier calls block.get(), so it only works once the block is built; Forge
        // builds registered blocks before items.
        FOR_DISPLAY.add(ITEMS.register(name,
                () -> new BlockItem(block.get(), new Item.Properties())));
        return block;
    }

    /** The stone of the masters-island palette. */
    private static BlockBehaviour.Properties donKeeStone() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283743_)
                .m_60913_(2.0f, 6.0f)
                .m_60999_()
                .m_60918_(SoundType.f_56742_);
    }

    /**
     * Despite its name it takes any block supplier, and is also used for grass, ship decor and the
     * bowl; each call adds exactly one item to FOR_DISPLAY.
     */
    private static RegistryObject<Block> registerStone(String name, Supplier<Block> make) {
        var block = BLOCKS.register(name, make);
        // The item lambda reads the block lazily, so the block is not built here.
        FOR_DISPLAY.add(ITEMS.register(name, () -> new BlockItem(block.get(), new Item.Properties())));
        return block;
    }

    /** Plain properties with the given map colour, sound and strength. */
    private static BlockBehaviour.Properties beerus(
            MapColor color,
            SoundType sound,
            float hardness) {
        // Sets hardness through m_60978_ alone and never calls m_60999_, so anything further must
        // be chained by the caller, as BEERUS_LEAVES and BEERUS_STONE do.
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(color)
                .m_60978_(hardness)
                .m_60918_(sound);
    }

    /**
     * A read-only view rather than a copy, in registration order: palette, stage floor, beerus,
     * ship decor, bowl, then the ki ward; callers cannot add to it.
     */
    public static List<RegistryObject<Item>> everything() {
        return Collections.unmodifiableList(FOR_DISPLAY);
    }

    /**
     * Listens on the mod bus given by the class annotation, so the method must stay static.
     */
    @SubscribeEvent
    public static void intoCreativeTab(BuildCreativeModeTabContentsEvent incoming) {
        // Tab keys are compared by reference; every other tab is left unchanged.
        if (incoming.getTabKey() == CreativeModeTabs.f_256788_) {
            // Adds every listed item in list order; get() requires that the items are already
            // registered when the tab is built.
            FOR_DISPLAY.forEach(i -> incoming.m_246326_(i.get()));
        }
    }
}
