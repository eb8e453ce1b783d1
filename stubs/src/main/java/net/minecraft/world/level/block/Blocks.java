// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Blocks (Minecraft can't be had here).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.PushReaction;

/**
 * The vanilla blocks the mod names. Each is registered under its game id, as a plain block of a
 * fitting kind (air, liquid, plant, leaves, log, stairs, ...), and is in the vanilla (and Forge)
 * block tags the mod reads that the game puts it in.
 */
public final class Blocks {
    private static final List<Block> ALL = new ArrayList<>();

    /**
     * Air, cave air and void air are plain blocks in this stub. In the game all three are AirBlock
     * instances.
     */
    public static final Block AIR = register("minecraft:air", new Block(BlockBehaviour.Properties.of().noCollission().noLootTable().air().replaceable()));
    public static final Block f_50016_ = AIR;
    public static final Block STONE = register("minecraft:stone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50069_ = STONE;
    public static final Block AZALEA_LEAVES = register("minecraft:azalea_leaves", new LeavesBlock(BlockBehaviour.Properties.of().strength(0.2F).noOcclusion()));
    public static final Block f_152470_ = AZALEA_LEAVES;
    public static final Block FLOWERING_AZALEA_LEAVES = register("minecraft:flowering_azalea_leaves", new LeavesBlock(BlockBehaviour.Properties.of().strength(0.2F).noOcclusion()));
    public static final Block f_152471_ = FLOWERING_AZALEA_LEAVES;
    public static final Block f_152475_ = register("minecraft:glow_lichen", new Block(BlockBehaviour.Properties.of().noCollission().instabreak().replaceable()));
    public static final Block f_152477_ = register("minecraft:lava_cauldron", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F).lightLevel(s -> 15)));
    public static final Block f_152481_ = register("minecraft:dirt_path", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_152490_ = register("minecraft:amethyst_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_152491_ = register("minecraft:budding_amethyst", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_152492_ = register("minecraft:amethyst_cluster", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block TUFF = register("minecraft:tuff", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_152496_ = TUFF;
    public static final Block CALCITE = register("minecraft:calcite", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_152497_ = CALCITE;
    public static final Block f_152499_ = register("minecraft:powder_snow", new Block(BlockBehaviour.Properties.of().noCollission().strength(0.25F)));
    public static final Block f_152505_ = register("minecraft:copper_ore", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_152507_ = register("minecraft:oxidized_cut_copper", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_152537_ = register("minecraft:dripstone_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_152540_ = register("minecraft:spore_blossom", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_152541_ = register("minecraft:azalea", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_152542_ = register("minecraft:flowering_azalea", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_152543_ = register("minecraft:moss_carpet", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_152544_ = register("minecraft:moss_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_152545_ = register("minecraft:big_dripleaf", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_152546_ = register("minecraft:big_dripleaf_stem", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_152547_ = register("minecraft:small_dripleaf", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_152548_ = register("minecraft:hanging_roots", new Block(BlockBehaviour.Properties.of().noCollission().instabreak().replaceable()));
    public static final Block f_152549_ = register("minecraft:rooted_dirt", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    /**
     * Deepslate has strength 2.0 in this stub. The game gives it 3.0 hardness and 6.0 resistance.
     */
    public static final Block f_152550_ = register("minecraft:deepslate", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block f_152555_ = register("minecraft:polished_deepslate", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_152557_ = register("minecraft:polished_deepslate_slab", new SlabBlock(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block f_152558_ = register("minecraft:polished_deepslate_wall", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_152559_ = register("minecraft:deepslate_tiles", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_152567_ = register("minecraft:oxidized_cut_copper_slab", new SlabBlock(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block f_152578_ = register("minecraft:waxed_cut_copper", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_152588_ = register("minecraft:pointed_dripstone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_152589_ = register("minecraft:deepslate_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_152597_ = register("minecraft:smooth_basalt", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_152598_ = register("minecraft:raw_iron_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_152599_ = register("minecraft:raw_copper_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_152600_ = register("minecraft:raw_gold_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_220832_ = register("minecraft:mangrove_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block f_220833_ = register("minecraft:mangrove_roots", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_220834_ = register("minecraft:muddy_mangrove_roots", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block f_220835_ = register("minecraft:stripped_mangrove_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block f_220843_ = register("minecraft:packed_mud", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_220844_ = register("minecraft:mud_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_220849_ = register("minecraft:mud_brick_slab", new SlabBlock(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block f_220860_ = register("minecraft:verdant_froglight", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F).lightLevel(s -> 15)));
    public static final Block f_220861_ = register("minecraft:pearlescent_froglight", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F).lightLevel(s -> 15)));
    public static final Block f_220864_ = register("minecraft:mud", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_220865_ = register("minecraft:mangrove_planks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block CHERRY_LEAVES = register("minecraft:cherry_leaves", new LeavesBlock(BlockBehaviour.Properties.of().strength(0.2F).noOcclusion()));
    public static final Block f_271115_ = CHERRY_LEAVES;
    public static final Block f_271145_ = register("minecraft:stripped_cherry_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block f_271304_ = register("minecraft:cherry_planks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_271326_ = register("minecraft:cherry_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block f_271329_ = register("minecraft:torchflower", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_271439_ = register("minecraft:suspicious_sand", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block PINK_PETALS = register("minecraft:pink_petals", new PinkPetalsBlock(BlockBehaviour.Properties.of().noCollission()));
    public static final Block f_271445_ = PINK_PETALS;
    public static final Block f_276445_ = register("minecraft:suspicious_gravel", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_276643_ = register("minecraft:pitcher_crop", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_276668_ = register("minecraft:pitcher_plant", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block WATER = register("minecraft:water", new LiquidBlock(() -> Fluids.WATER, BlockBehaviour.Properties.of().noCollission().strength(100.0F).noLootTable().liquid().replaceable().pushReaction(PushReaction.DESTROY)));
    public static final Block f_49990_ = WATER;
    public static final Block LAVA = register("minecraft:lava", new LiquidBlock(() -> Fluids.LAVA, BlockBehaviour.Properties.of().noCollission().strength(100.0F).lightLevel(s -> 15).noLootTable().liquid().replaceable().pushReaction(PushReaction.DESTROY)));
    public static final Block f_49991_ = LAVA;
    /**
     * Sand, red sand and gravel are plain blocks here with stone's strength of 1.5. In the game
     * they are falling blocks that drop when nothing is under them: sand and red sand have
     * strength 0.5 and gravel has 0.6.
     */
    public static final Block SAND = register("minecraft:sand", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_49992_ = SAND;
    public static final Block RED_SAND = register("minecraft:red_sand", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_49993_ = RED_SAND;
    public static final Block GRAVEL = register("minecraft:gravel", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_49994_ = GRAVEL;
    public static final Block f_49996_ = register("minecraft:iron_ore", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_49997_ = register("minecraft:coal_ore", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block OAK_LOG = register("minecraft:oak_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block f_49999_ = OAK_LOG;
    public static final Block SPRUCE_LOG = register("minecraft:spruce_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block f_50000_ = SPRUCE_LOG;
    public static final Block BIRCH_LOG = register("minecraft:birch_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block f_50001_ = BIRCH_LOG;
    public static final Block f_50006_ = register("minecraft:stripped_birch_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block f_50009_ = register("minecraft:stripped_dark_oak_log", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    /**
     * Every bed here is built with a null colour. In the game each bed passes its own DyeColor,
     * such as LIGHT_BLUE for this one.
     */
    public static final Block f_50017_ = register("minecraft:light_blue_bed", new BedBlock(null, BlockBehaviour.Properties.of().strength(0.2F).noOcclusion()));
    public static final Block f_50024_ = register("minecraft:purple_bed", new BedBlock(null, BlockBehaviour.Properties.of().strength(0.2F).noOcclusion()));
    public static final Block f_50028_ = register("minecraft:red_bed", new BedBlock(null, BlockBehaviour.Properties.of().strength(0.2F).noOcclusion()));
    public static final Block f_50033_ = register("minecraft:cobweb", new Block(BlockBehaviour.Properties.of().noCollission().strength(4.0F)));
    public static final Block f_50034_ = register("minecraft:grass", new Block(BlockBehaviour.Properties.of().noCollission().instabreak().replaceable()));
    public static final Block f_50035_ = register("minecraft:fern", new Block(BlockBehaviour.Properties.of().noCollission().instabreak().replaceable()));
    public static final Block f_50037_ = register("minecraft:seagrass", new Block(BlockBehaviour.Properties.of().noCollission().instabreak().replaceable()));
    public static final Block f_50038_ = register("minecraft:tall_seagrass", new Block(BlockBehaviour.Properties.of().noCollission().instabreak().replaceable()));
    public static final Block f_50041_ = register("minecraft:white_wool", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50046_ = register("minecraft:stripped_birch_wood", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block f_50047_ = register("minecraft:stripped_jungle_wood", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block f_50049_ = register("minecraft:stripped_dark_oak_wood", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block OAK_LEAVES = register("minecraft:oak_leaves", new LeavesBlock(BlockBehaviour.Properties.of().strength(0.2F).noOcclusion()));
    public static final Block f_50050_ = OAK_LEAVES;
    public static final Block SPRUCE_LEAVES = register("minecraft:spruce_leaves", new LeavesBlock(BlockBehaviour.Properties.of().strength(0.2F).noOcclusion()));
    public static final Block f_50051_ = SPRUCE_LEAVES;
    public static final Block f_50052_ = register("minecraft:birch_leaves", new LeavesBlock(BlockBehaviour.Properties.of().strength(0.2F).noOcclusion()));
    public static final Block f_50055_ = register("minecraft:dark_oak_leaves", new LeavesBlock(BlockBehaviour.Properties.of().strength(0.2F).noOcclusion()));
    public static final Block GLASS = register("minecraft:glass", new GlassBlock(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion()));
    public static final Block f_50058_ = GLASS;
    public static final Block SANDSTONE = register("minecraft:sandstone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50062_ = SANDSTONE;
    public static final Block f_50064_ = register("minecraft:cut_sandstone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50066_ = register("minecraft:white_bed", new BedBlock(null, BlockBehaviour.Properties.of().strength(0.2F).noOcclusion()));
    public static final Block f_50070_ = register("minecraft:wither_rose", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_50071_ = register("minecraft:lily_of_the_valley", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_50072_ = register("minecraft:brown_mushroom", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_50073_ = register("minecraft:red_mushroom", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_50074_ = register("minecraft:gold_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50075_ = register("minecraft:iron_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50076_ = register("minecraft:bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50078_ = register("minecraft:bookshelf", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50079_ = register("minecraft:mossy_cobblestone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block OBSIDIAN = register("minecraft:obsidian", new Block(BlockBehaviour.Properties.of().strength(50.0F, 1200.0F)));
    public static final Block f_50080_ = OBSIDIAN;
    public static final Block TORCH = register("minecraft:torch", new TorchBlock(BlockBehaviour.Properties.of().noCollission().instabreak().lightLevel(s -> 14)));
    public static final Block f_50081_ = TORCH;
    /**
     * The wall torch is a plain TorchBlock here. In the game it is a WallTorchBlock, which has a
     * facing and attaches to the side of a block.
     */
    public static final Block f_50082_ = register("minecraft:wall_torch", new TorchBlock(BlockBehaviour.Properties.of().noCollission().instabreak().lightLevel(s -> 14)));
    /** Fire and soul fire: no collision, burning (in the fire tag). */
    public static final Block f_50083_ = register("minecraft:fire", new Block(BlockBehaviour.Properties.of().noCollission().replaceable().noLootTable().lightLevel(s -> 15)));
    public static final Block f_50084_ = register("minecraft:soul_fire", new Block(BlockBehaviour.Properties.of().noCollission().replaceable().noLootTable().lightLevel(s -> 10)));
    public static final Block CHEST = register("minecraft:chest", new ChestBlock(BlockBehaviour.Properties.of().strength(2.5F)));
    public static final Block f_50087_ = CHEST;
    public static final Block f_50090_ = register("minecraft:diamond_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block CRAFTING_TABLE = register("minecraft:crafting_table", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50091_ = CRAFTING_TABLE;
    public static final Block WHEAT = register("minecraft:wheat", new CropBlock(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_50092_ = WHEAT;
    public static final Block FARMLAND = register("minecraft:farmland", new FarmBlock(BlockBehaviour.Properties.of().strength(0.6F)));
    public static final Block f_50093_ = FARMLAND;
    public static final Block f_50102_ = register("minecraft:light_gray_wool", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50111_ = register("minecraft:dandelion", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_50112_ = register("minecraft:poppy", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_50114_ = register("minecraft:allium", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_50115_ = register("minecraft:azure_bluet", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_50116_ = register("minecraft:red_tulip", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_50117_ = register("minecraft:orange_tulip", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_50118_ = register("minecraft:white_tulip", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_50119_ = register("minecraft:pink_tulip", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_50120_ = register("minecraft:oxeye_daisy", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_50121_ = register("minecraft:cornflower", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_50122_ = register("minecraft:granite", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block SNOW = register("minecraft:snow", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50125_ = SNOW;
    /**
     * Ice is a plain block here with strength 1.5. In the game it is an IceBlock with strength 0.5
     * and friction 0.98, and it melts near light.
     */
    public static final Block ICE = register("minecraft:ice", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50126_ = ICE;
    public static final Block SNOW_BLOCK = register("minecraft:snow_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50127_ = SNOW_BLOCK;
    public static final Block CACTUS = register("minecraft:cactus", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50128_ = CACTUS;
    public static final Block CLAY = register("minecraft:clay", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50129_ = CLAY;
    public static final Block f_50130_ = register("minecraft:sugar_cane", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_50132_ = register("minecraft:oak_fence", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block PUMPKIN = register("minecraft:pumpkin", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50133_ = PUMPKIN;
    public static final Block NETHERRACK = register("minecraft:netherrack", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50137_ = register("minecraft:basalt", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block f_50138_ = register("minecraft:polished_basalt", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    /**
     * Glowstone is given no light level here, so it emits nothing. In the game it emits light
     * level 15.
     */
    public static final Block GLOWSTONE = register("minecraft:glowstone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50141_ = GLOWSTONE;
    public static final Block f_50154_ = register("minecraft:oak_door", new DoorBlock(BlockBehaviour.Properties.of().strength(3.0F).noOcclusion()));
    public static final Block LADDER = register("minecraft:ladder", new LadderBlock(BlockBehaviour.Properties.of().strength(0.4F).noOcclusion()));
    public static final Block f_50155_ = LADDER;
    /**
     * The iron door has strength 3.0 here, the same as the wooden doors. In the game the iron door
     * has strength 5.0.
     */
    public static final Block f_50166_ = register("minecraft:iron_door", new DoorBlock(BlockBehaviour.Properties.of().strength(3.0F).noOcclusion()));
    public static final Block f_50180_ = register("minecraft:brown_mushroom_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50181_ = register("minecraft:red_mushroom_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50182_ = register("minecraft:mushroom_stem", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block IRON_BARS = register("minecraft:iron_bars", new IronBarsBlock(BlockBehaviour.Properties.of().strength(5.0F, 6.0F).noOcclusion()));
    public static final Block f_50183_ = IRON_BARS;
    public static final Block f_50184_ = register("minecraft:chain", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    /**
     * The glass pane uses the iron bars' strength of 5.0 and 6.0 here. In the game the glass pane
     * is an IronBarsBlock with strength 0.3, the same as glass.
     */
    public static final Block GLASS_PANE = register("minecraft:glass_pane", new IronBarsBlock(BlockBehaviour.Properties.of().strength(5.0F, 6.0F).noOcclusion()));
    public static final Block f_50185_ = GLASS_PANE;
    public static final Block MELON = register("minecraft:melon", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50186_ = MELON;
    public static final Block VINE = register("minecraft:vine", new Block(BlockBehaviour.Properties.of().noCollission().instabreak().replaceable()));
    public static final Block f_50191_ = VINE;
    public static final Block MYCELIUM = register("minecraft:mycelium", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50195_ = MYCELIUM;
    public static final Block f_50196_ = register("minecraft:lily_pad", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50203_ = register("minecraft:light_blue_stained_glass", new GlassBlock(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion()));
    public static final Block f_50204_ = register("minecraft:yellow_stained_glass", new GlassBlock(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion()));
    public static final Block f_50206_ = register("minecraft:pink_stained_glass", new GlassBlock(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion()));
    public static final Block f_50207_ = register("minecraft:gray_stained_glass", new GlassBlock(BlockBehaviour.Properties.of().strength(0.3F).noOcclusion()));
    public static final Block STONE_BRICKS = register("minecraft:stone_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50222_ = STONE_BRICKS;
    public static final Block MOSSY_STONE_BRICKS = register("minecraft:mossy_stone_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50223_ = MOSSY_STONE_BRICKS;
    public static final Block f_50226_ = register("minecraft:infested_stone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50259_ = register("minecraft:end_stone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50262_ = register("minecraft:cocoa", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50268_ = register("minecraft:emerald_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50273_ = register("minecraft:beacon", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F).lightLevel(s -> 15)));
    public static final Block f_50274_ = register("minecraft:cobblestone_wall", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50281_ = register("minecraft:polished_diorite", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50283_ = register("minecraft:quartz_pillar", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    /**
     * Every stair block here takes stone's default state as its base. In the game each stair is
     * built on its own material's block, such as quartz_block for quartz stairs.
     */
    public static final Block f_50284_ = register("minecraft:quartz_stairs", new StairBlock(() -> STONE.defaultBlockState(), BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50287_ = register("minecraft:white_terracotta", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50288_ = register("minecraft:orange_terracotta", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50289_ = register("minecraft:magenta_terracotta", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50290_ = register("minecraft:light_blue_terracotta", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50291_ = register("minecraft:yellow_terracotta", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50292_ = register("minecraft:lime_terracotta", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50293_ = register("minecraft:pink_terracotta", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50295_ = register("minecraft:light_gray_terracotta", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50297_ = register("minecraft:purple_terracotta", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50298_ = register("minecraft:blue_terracotta", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50299_ = register("minecraft:brown_terracotta", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50300_ = register("minecraft:green_terracotta", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50301_ = register("minecraft:red_terracotta", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50322_ = register("minecraft:anvil", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50330_ = register("minecraft:redstone_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50333_ = register("minecraft:quartz_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50335_ = register("minecraft:hay_block", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block f_50336_ = register("minecraft:white_carpet", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50346_ = register("minecraft:purple_carpet", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50350_ = register("minecraft:red_carpet", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50352_ = register("minecraft:terracotta", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50354_ = register("minecraft:packed_ice", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50359_ = register("minecraft:tall_grass", new Block(BlockBehaviour.Properties.of().noCollission().instabreak().replaceable()));
    public static final Block f_50373_ = register("minecraft:dark_oak_stairs", new StairBlock(() -> STONE.defaultBlockState(), BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50375_ = register("minecraft:barrier", new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block f_50377_ = register("minecraft:prismarine", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50378_ = register("minecraft:prismarine_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50386_ = register("minecraft:sea_lantern", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F).lightLevel(s -> 15)));
    public static final Block f_50387_ = register("minecraft:polished_andesite", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50394_ = register("minecraft:red_sandstone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50398_ = register("minecraft:oak_slab", new SlabBlock(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block f_50399_ = register("minecraft:spruce_slab", new SlabBlock(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block f_50400_ = register("minecraft:birch_slab", new SlabBlock(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block f_50403_ = register("minecraft:dark_oak_slab", new SlabBlock(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block f_50405_ = register("minecraft:smooth_stone_slab", new SlabBlock(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block f_50409_ = register("minecraft:cobblestone_slab", new SlabBlock(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    /**
     * The grass block is a plain block here, so it never spreads or decays. In the game it is a
     * GrassBlock that spreads onto dirt and turns to dirt when covered.
     */
    public static final Block GRASS_BLOCK = register("minecraft:grass_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50440_ = GRASS_BLOCK;
    public static final Block f_50441_ = register("minecraft:purpur_pillar", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    /**
     * The magma block is given no light level here. In the game it emits light level 3.
     */
    public static final Block MAGMA_BLOCK = register("minecraft:magma_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50450_ = MAGMA_BLOCK;
    public static final Block f_50453_ = register("minecraft:bone_block", new RotatedPillarBlock(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block f_50454_ = register("minecraft:structure_void", new Block(BlockBehaviour.Properties.of().noCollission().noLootTable().replaceable()));
    public static final Block f_50470_ = register("minecraft:smooth_stone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50471_ = register("minecraft:smooth_sandstone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50472_ = register("minecraft:smooth_quartz", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50479_ = register("minecraft:spruce_fence", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50484_ = register("minecraft:spruce_door", new DoorBlock(BlockBehaviour.Properties.of().strength(3.0F).noOcclusion()));
    public static final Block f_50492_ = register("minecraft:purpur_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIRT = register("minecraft:dirt", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50493_ = DIRT;
    public static final Block f_50497_ = register("minecraft:gray_concrete", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50498_ = register("minecraft:light_gray_concrete", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50504_ = register("minecraft:red_concrete", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50505_ = register("minecraft:black_concrete", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50542_ = register("minecraft:white_concrete", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50545_ = register("minecraft:light_blue_concrete", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50546_ = register("minecraft:coarse_dirt", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50568_ = register("minecraft:blue_ice", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50570_ = register("minecraft:bamboo_sapling", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_50571_ = register("minecraft:bamboo", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50575_ = register("minecraft:kelp", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_50576_ = register("minecraft:kelp_plant", new Block(BlockBehaviour.Properties.of().noCollission().instabreak()));
    public static final Block f_50584_ = register("minecraft:tube_coral_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50585_ = register("minecraft:brain_coral_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50586_ = register("minecraft:bubble_coral_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50588_ = register("minecraft:horn_coral_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50599_ = register("minecraft:podzol", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50602_ = register("minecraft:polished_andesite_slab", new SlabBlock(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block f_50609_ = register("minecraft:stone_brick_wall", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50615_ = register("minecraft:diorite_wall", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block BARREL = register("minecraft:barrel", new BarrelBlock(BlockBehaviour.Properties.of().strength(2.5F)));
    public static final Block f_50618_ = BARREL;
    public static final Block HOPPER = register("minecraft:hopper", new HopperBlock(BlockBehaviour.Properties.of().strength(3.0F)));
    public static final Block f_50619_ = register("minecraft:smoker", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50620_ = register("minecraft:blast_furnace", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block LECTERN = register("minecraft:lectern", new LecternBlock(BlockBehaviour.Properties.of().strength(2.5F)));
    public static final Block f_50624_ = LECTERN;
    public static final Block f_50625_ = register("minecraft:smithing_table", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block VOID_AIR = register("minecraft:void_air", new Block(BlockBehaviour.Properties.of().noCollission().noLootTable().air().replaceable()));
    public static final Block CAVE_AIR = register("minecraft:cave_air", new Block(BlockBehaviour.Properties.of().noCollission().noLootTable().air().replaceable()));
    public static final Block f_50627_ = CAVE_AIR;
    /**
     * The bubble column is a LiquidBlock of water here. In the game it is a BubbleColumnBlock,
     * which pushes entities up or down depending on the block under it.
     */
    public static final Block f_50628_ = register("minecraft:bubble_column", new LiquidBlock(() -> Fluids.WATER, BlockBehaviour.Properties.of().noCollission().noLootTable().liquid().replaceable()));
    public static final Block f_50632_ = register("minecraft:polished_diorite_stairs", new StairBlock(() -> STONE.defaultBlockState(), BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50636_ = register("minecraft:smooth_sandstone_stairs", new StairBlock(() -> STONE.defaultBlockState(), BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50646_ = register("minecraft:polished_diorite_slab", new SlabBlock(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block f_50649_ = register("minecraft:smooth_sandstone_slab", new SlabBlock(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block f_50650_ = register("minecraft:smooth_quartz_slab", new SlabBlock(BlockBehaviour.Properties.of().strength(2.0F, 6.0F)));
    public static final Block f_50652_ = register("minecraft:cobblestone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50655_ = register("minecraft:crimson_planks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50678_ = register("minecraft:jigsaw", new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block LANTERN = register("minecraft:lantern", new LanternBlock(BlockBehaviour.Properties.of().strength(3.5F).lightLevel(s -> 15).noOcclusion()));
    public static final Block f_50681_ = LANTERN;
    /**
     * The soul lantern emits 15 here, the same as the lantern. In the game it emits 10.
     */
    public static final Block SOUL_LANTERN = register("minecraft:soul_lantern", new LanternBlock(BlockBehaviour.Properties.of().strength(3.5F).lightLevel(s -> 15).noOcclusion()));
    public static final Block f_50682_ = SOUL_LANTERN;
    public static final Block CAMPFIRE = register("minecraft:campfire", new CampfireBlock(BlockBehaviour.Properties.of().strength(2.0F).lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 15 : 0).noOcclusion()));
    public static final Block f_50683_ = CAMPFIRE;
    /**
     * The soul campfire emits 15 when lit here. In the game it emits 10 when lit, and both
     * campfires emit 0 when unlit.
     */
    public static final Block SOUL_CAMPFIRE = register("minecraft:soul_campfire", new CampfireBlock(BlockBehaviour.Properties.of().strength(2.0F).lightLevel(s -> s.getValue(CampfireBlock.LIT) ? 15 : 0).noOcclusion()));
    /** A village's bell: the meeting point of interest. */
    public static final Block BELL = register("minecraft:bell", new Block(BlockBehaviour.Properties.of().strength(5.0F).noOcclusion()));
    public static final Block f_50684_ = SOUL_CAMPFIRE;
    public static final Block SWEET_BERRY_BUSH = register("minecraft:sweet_berry_bush", new Block(BlockBehaviour.Properties.of().noCollission().instabreak().replaceable()));
    public static final Block f_50685_ = SWEET_BERRY_BUSH;
    public static final Block f_50692_ = register("minecraft:warped_wart_block", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50701_ = register("minecraft:shroomlight", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F).lightLevel(s -> 15)));
    public static final Block OAK_PLANKS = register("minecraft:oak_planks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50705_ = OAK_PLANKS;
    public static final Block f_50714_ = register("minecraft:quartz_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50715_ = register("minecraft:composter", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50717_ = register("minecraft:bee_nest", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50730_ = register("minecraft:blackstone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50734_ = register("minecraft:polished_blackstone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50735_ = register("minecraft:polished_blackstone_bricks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50741_ = register("minecraft:spruce_planks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block f_50745_ = register("minecraft:dark_oak_planks", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    public static final Block BEDROCK = register("minecraft:bedrock", new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F).noLootTable()));
    public static final Block f_50752_ = BEDROCK;

    private Blocks() {
    }

    /**
     * Like the game's Blocks.register, this adds the block to the block registry under its id. It
     * also stores the id on the block and appends the block to ALL, which the game does not do.
     * Those two extra steps back all() and this stub's tag and id lookups.
     */
    private static Block register(String id, Block block) {
        block.setRegistryId(id);
        ALL.add(block);
        net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.f_256975_,
                new net.minecraft.resources.ResourceLocation(id), block);
        return block;
    }

    // The tags the mod reads, each with the blocks here that the game puts in it.
    static {
        // The tags are filled in code when the class loads, so each tag holds only blocks defined
        // in this class and never changes. In the game, block tags come from data pack tag files
        // loaded with the world and can be changed by data packs.
        tag(net.minecraft.tags.BlockTags.f_13106_, OAK_LOG, SPRUCE_LOG, BIRCH_LOG, f_50006_, f_50009_, f_50046_, f_50047_, f_50049_,
                f_220832_, f_220835_, f_271326_, f_271145_); // logs
        tag(net.minecraft.tags.BlockTags.f_13035_, OAK_LEAVES, SPRUCE_LEAVES, f_50052_, f_50055_, AZALEA_LEAVES,
                FLOWERING_AZALEA_LEAVES, CHERRY_LEAVES); // leaves
        tag(net.minecraft.tags.BlockTags.f_13104_, f_152541_, f_152542_); // saplings
        tag(net.minecraft.tags.BlockTags.f_13041_, f_50111_, f_50112_, f_50114_, f_50115_, f_50116_, f_50117_, f_50118_, f_50119_,
                f_50120_, f_50121_, f_50071_, f_50070_, f_271329_, f_276668_, FLOWERING_AZALEA_LEAVES, f_152542_,
                CHERRY_LEAVES, PINK_PETALS); // flowers
        tag(net.minecraft.tags.BlockTags.f_278394_, OAK_LEAVES, SPRUCE_LEAVES, f_50052_, f_50055_, AZALEA_LEAVES,
                FLOWERING_AZALEA_LEAVES, CHERRY_LEAVES, f_50034_, f_50035_, VINE, f_152475_, f_50359_, f_152548_, f_276668_,
                WATER, f_50037_, f_50038_); // replaceable_by_trees
        tag(net.minecraft.tags.BlockTags.f_13073_, WHEAT, f_276643_); // crops
        tag(net.minecraft.tags.BlockTags.f_144274_, DIRT, GRASS_BLOCK, f_50599_, f_50546_, MYCELIUM, f_152549_, f_152544_, f_220864_,
                f_220834_); // dirt
        tag(net.minecraft.tags.BlockTags.f_13029_, SAND, RED_SAND, f_271439_); // sand
        tag(net.minecraft.tags.BlockTags.f_13061_, STONE, f_50122_, TUFF, f_152550_); // base_stone_overworld
        tag(net.minecraft.tags.BlockTags.f_13063_, NETHERRACK, f_50137_, f_50730_); // base_stone_nether
        tag(net.minecraft.tags.BlockTags.f_144275_, STONE, f_50122_); // stone_ore_replaceables
        tag(net.minecraft.tags.BlockTags.f_144279_, SNOW, SNOW_BLOCK, f_152499_); // snow
        tag(net.minecraft.tags.BlockTags.f_13047_, ICE, f_50354_, f_50568_); // ice
        tag(net.minecraft.tags.BlockTags.f_198156_, f_50352_, f_50287_, f_50288_, f_50289_, f_50290_, f_50291_, f_50292_, f_50293_,
                f_50295_, f_50297_, f_50298_, f_50299_, f_50300_, f_50301_); // terracotta
        tag(net.minecraft.tags.BlockTags.f_144258_, f_49996_); // iron_ores
        tag(net.minecraft.tags.BlockTags.f_144262_, f_49997_); // coal_ores
        tag(net.minecraft.tags.BlockTags.f_144264_, f_152505_); // copper_ores
        tag(net.minecraftforge.common.Tags.Blocks.ORES, f_49996_, f_49997_, f_152505_);
        tag(net.minecraft.tags.BlockTags.f_13090_, OAK_PLANKS, f_50741_, f_50745_, f_50655_, f_220865_, f_271304_); // planks
        tag(net.minecraft.tags.BlockTags.f_13030_, f_50373_, f_50284_, f_50636_, f_50632_); // stairs
        tag(net.minecraft.tags.BlockTags.f_13031_, f_50398_, f_50399_, f_50400_, f_50403_, f_50405_, f_50409_, f_50602_, f_50646_,
                f_50649_, f_50650_, f_152557_, f_152567_, f_220849_); // slabs
        tag(net.minecraft.tags.BlockTags.f_13032_, f_50274_, f_50609_, f_50615_, f_152558_); // walls
        tag(net.minecraft.tags.BlockTags.f_13039_, f_50132_, f_50479_); // fences
        tag(net.minecraft.tags.BlockTags.f_13103_, f_50154_, f_50484_, f_50166_); // doors
        tag(net.minecraft.tags.BlockTags.f_13038_, f_50066_, f_50017_, f_50024_, f_50028_); // beds
        tag(net.minecraft.tags.BlockTags.f_13055_, f_50041_, f_50102_); // wool
        tag(net.minecraft.tags.BlockTags.f_215838_, f_50336_, f_50346_, f_50350_); // wool_carpets
        tag(net.minecraft.tags.BlockTags.f_13091_, STONE_BRICKS, MOSSY_STONE_BRICKS); // stone_bricks
        tag(net.minecraftforge.common.Tags.Blocks.GLASS, GLASS, f_50203_, f_50204_, f_50206_, f_50207_);
        tag(net.minecraftforge.common.Tags.Blocks.GLASS_PANES, GLASS_PANE);
        tag(net.minecraft.tags.BlockTags.f_13076_, f_50083_, f_50084_); // fire
        tag(net.minecraft.tags.BlockTags.f_13087_, CAMPFIRE, SOUL_CAMPFIRE); // campfires
    }

    private static void tag(net.minecraft.tags.TagKey<Block> tag, Block... blocks) {
        for (Block b : blocks) b.addTag(tag);
    }

    /** Every block listed here. */
    public static List<Block> all() {
        // The game's Blocks class has no method like this. The list holds the blocks in field
        // order, one entry per register call. Alias fields share the same object, so they add no
        // extra entries.
        return Collections.unmodifiableList(ALL);
    }
}
