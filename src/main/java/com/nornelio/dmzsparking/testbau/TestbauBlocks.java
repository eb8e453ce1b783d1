/*
 * Declares a register of decorative and furniture blocks under the "dmzsparking" namespace, with
 * the block classes they are built from. Most classes pick a collision shape from their state: by
 * horizontal facing, by axis, by a table-below flag, by a ceiling flag or by a part index.
 * Per-facing shape maps come from turned, which takes boxes drawn for a south facing and rotates
 * and clips them once for each horizontal direction. The stool and throne classes send clicks and
 * block removal to StoolSeat and ThroneSeat, but only on the server. The capsule class gives block
 * entities to its lower part alone.
 */
package com.nornelio.dmzsparking.testbau;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static members; every block class below is a nested static type so the registrations
 * can use them directly.
 */
public final class TestbauBlocks {

    /**
     * Every RegistryObject below is added to this register, and each lambda builds its block only
     * when the register runs, so the fields hold suppliers, not blocks, until then.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "dmzsparking");

    /**
     * Plain stone-property blocks with no state: this one and the three below share stone()
     * unchanged.
     */
    public static final RegistryObject<Block> PALACE_PLASTER = BLOCKS.register("palace_plaster",
            () -> new Block(stone()));

    public static final RegistryObject<Block> PALACE_PLASTER_JOINT = BLOCKS.register("palace_plaster_joint",
            () -> new Block(stone()));

    public static final RegistryObject<Block> PALACE_PLASTER_JOINT_FOOT = BLOCKS.register("palace_plaster_joint_foot",
            () -> new Block(stone()));

    public static final RegistryObject<Block> PALACE_MEDALLION = BLOCKS.register("palace_medallion",
            () -> new Block(stone()));

    /**
     * A thin pane whose state holds a facing and a part index 0..5; the four trailing lambdas are
     * predicates that return false for every input.
     */
    public static final RegistryObject<Block> PALACE_WINDOW = BLOCKS.register("palace_window",
            () -> new PalaceWindow(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283808_)
                    .m_60978_(0.3f).m_60918_(SoundType.f_56744_).m_60955_()
                    .m_60922_((s, l, p, e) -> false).m_60924_((s, l, p) -> false)
                    .m_60960_((s, l, p) -> false).m_60971_((s, l, p) -> false)));

    /** The hood over a high window, piled in four set-off courses. */
    public static final RegistryObject<Block> PALACE_WINDOW_HOOD = BLOCKS.register("palace_window_hood",
            () -> new Shaped(stone().m_60955_(), turned(new double[][]{
                    {0, 0, 0, 16, 4, 7},
                    {1, 4, 0,  15, 8, 5},
                    {3, 8, 0,  13, 12, 3},
                    {5, 12, 0,  11, 14, 2}})));

    /**
     * One box 1 px high over the whole plan; rotating a full 16 by 16 square gives the same shape
     * for every facing.
     */
    public static final RegistryObject<Block> RUNNER_BORDER = BLOCKS.register("runner_border",
            () -> new Shaped(BlockBehaviour.Properties.m_60926_(Blocks.f_50350_), turned(new double[][]{
                    {0, 0, 0, 16, 1, 16}})));

    /**
     * stone() does not call m_60955_, so blocks that need it chain it on here, as the hood, throne
     * and door lines do as well.
     */
    public static final RegistryObject<Block> ARCADE_MULLION = BLOCKS.register("arcade_mullion",
            () -> new Mullion(stone().m_60955_()));

    public static final RegistryObject<Block> PALACE_THRONE = BLOCKS.register("palace_throne",
            () -> new Throne(stone().m_60955_()));

    public static final RegistryObject<Block> PALACE_DOOR = BLOCKS.register("palace_door",
            () -> new DoorLeaf(stone().m_60955_()));

    /**
     * The same property chain as PALACE_WINDOW, but the block's part index reaches 6 instead of 5.
     */
    public static final RegistryObject<Block> PALACE_WINDOW_TALL = BLOCKS.register("palace_window_tall",
            () -> new TallWindow(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283808_)
                    .m_60978_(0.3f).m_60918_(SoundType.f_56744_).m_60955_()
                    .m_60922_((s, l, p, e) -> false).m_60924_((s, l, p) -> false)
                    .m_60960_((s, l, p) -> false).m_60971_((s, l, p) -> false)));

    public static final RegistryObject<Block> PALACE_PANEL = BLOCKS.register("palace_panel",
            () -> new Block(stone()));

    /**
     * The only stone block here that is a RotatedPillarBlock, so its state carries an axis.
     */
    public static final RegistryObject<Block> PALACE_PANEL_LINE = BLOCKS.register("palace_panel_line",
            () -> new RotatedPillarBlock(stone()));

    public static final RegistryObject<Block> PALACE_PANEL_DIAMOND = BLOCKS.register("palace_panel_diamond",
            () -> new Block(stone()));

    public static final RegistryObject<Block> PALACE_PLASTER_LINE = BLOCKS.register("palace_plaster_line",
            () -> new Block(stone()));

    /**
     * Capsule::light is passed per state, so the value changes with the COLOUR property: colour 0
     * gives 13, colour 1 gives 15, any other colour gives 14.
     */
    public static final RegistryObject<Block> INCUBATOR_CAPSULE = BLOCKS.register("incubator_capsule",
            () -> new Capsule(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_)
                    .m_60978_(1.0f).m_60918_(SoundType.f_56744_).m_60955_()
                    .m_60922_((s, l, p, e) -> false).m_60924_((s, l, p) -> false)
                    .m_60960_((s, l, p) -> false).m_60971_((s, l, p) -> false)
                    .m_60953_(Capsule::light)));

    /**
     * Built with the same chain as the capsule, but the per-state function comes from
     * HomeIncubatorBlock.
     */
    public static final RegistryObject<Block> HOME_INCUBATOR = BLOCKS.register("home_incubator",
            () -> new HomeIncubatorBlock(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_)
                    .m_60978_(1.0f).m_60918_(SoundType.f_56744_).m_60955_()
                    .m_60922_((s, l, p, e) -> false).m_60924_((s, l, p) -> false)
                    .m_60960_((s, l, p) -> false).m_60971_((s, l, p) -> false)
                    .m_60953_(HomeIncubatorBlock::light)));

    /**
     * The pod, the transporter and the transporter part share one property chain: strength 2.0 and
     * 6.0, PushReaction.BLOCK and four predicates that answer false.
     */
    public static final RegistryObject<Block> PARKED_POD = BLOCKS.register("parked_pod",
            () -> new ParkedPodBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283942_)
                    .m_60913_(2.0f, 6.0f)
                    .m_60918_(SoundType.f_56743_)
                    .m_60955_()
                    .m_222994_()
                    .m_278166_(PushReaction.BLOCK)
                    .m_60922_((s, l, p, e) -> false)
                    .m_60924_((s, l, p) -> false)
                    .m_60960_((s, l, p) -> false)
                    .m_60971_((s, l, p) -> false)));

    public static final RegistryObject<Block> PARKED_TRANSPORTER = BLOCKS.register("parked_transporter",
            () -> new ParkedTransporterBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283942_)
                    .m_60913_(2.0f, 6.0f)
                    .m_60918_(SoundType.f_56743_)
                    .m_60955_()
                    .m_222994_()
                    .m_278166_(PushReaction.BLOCK)
                    .m_60922_((s, l, p, e) -> false)
                    .m_60924_((s, l, p) -> false)
                    .m_60960_((s, l, p) -> false)
                    .m_60971_((s, l, p) -> false)));

    /** The extra cells a parked transporter occupies. */
    public static final RegistryObject<Block> TRANSPORTER_PART = BLOCKS.register("transporter_part",
            () -> new TransporterPartBlock(BlockBehaviour.Properties.m_284310_()
                    .m_284180_(MapColor.f_283942_)
                    .m_60913_(2.0f, 6.0f)
                    .m_60918_(SoundType.f_56743_)
                    .m_60955_()
                    .m_222994_()
                    .m_278166_(PushReaction.BLOCK)
                    .m_60922_((s, l, p, e) -> false)
                    .m_60924_((s, l, p) -> false)
                    .m_60960_((s, l, p) -> false)
                    .m_60971_((s, l, p) -> false)));

    /**
     * A 2 px rail through the block's middle: south facing puts it at z 7..9 and up to 14 px high;
     * east or west turns it to x 7..9.
     */
    public static final RegistryObject<Block> GLASS_RAIL = BLOCKS.register("glass_rail",
            () -> new Shaped(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283808_)
                    .m_60978_(0.3f).m_60918_(SoundType.f_56744_).m_60955_()
                    .m_60922_((s, l, p, e) -> false).m_60924_((s, l, p) -> false)
                    .m_60960_((s, l, p) -> false).m_60971_((s, l, p) -> false),
                    turned(new double[][]{{0, 0, 7, 16, 14, 9}})));

    /**
     * Sandstone properties plus one four-argument predicate that always returns false.
     */
    public static final RegistryObject<Block> SAIYAN_ROUND_WINDOW = BLOCKS.register("saiyan_round_window",
            () -> new RoundWindow(sandstone().m_60922_((s, l, p, e) -> false)));

    /**
     * Shapes are keyed by axis, so UP and DOWN share the Y box, and NORTH and SOUTH share the Z
     * box. Each is a square 4..12 tube running the full block length.
     */
    public static final RegistryObject<Block> SAIYAN_TUBE = BLOCKS.register("saiyan_tube", () -> new Faced(sandstone(),
                    Map.of(Direction.Axis.Y, Block.m_49796_(4, 0, 4, 12, 16, 12),
                            Direction.Axis.Z, Block.m_49796_(4, 4, 0, 12, 12, 16),
                            Direction.Axis.X, Block.m_49796_(0, 4, 4, 16, 12, 12))));

    /**
     * A centre post 3 px square rising to 11 px, under a tabletop from 11 to 13 px; OnTable and
     * TrayShaped check for this block below them.
     */
    public static final RegistryObject<Block> SAIYAN_TABLE = BLOCKS.register("saiyan_table", () -> new Fixed(wood(),
                    Shapes.m_83110_(Block.m_49796_(6.5, 0, 6.5, 9.5, 11, 9.5),
                            Block.m_49796_(1, 11, 1, 15, 13, 15))));

    /**
     * The box height is TOP_PX, so the collision top and the seat height stay equal if that
     * constant changes.
     */
    public static final RegistryObject<Block> SAIYAN_STOOL = BLOCKS.register("saiyan_stool", () -> new Stool(wood(),
                    Block.m_49796_(3.5, 0, 3.5, 12.5, Stool.TOP_PX, 12.5)));

    /**
     * The first box, 8 px high, is used on the floor. The second, 5 px high, is used when a
     * SAIYAN_TABLE is below at placement.
     */
    public static final RegistryObject<Block> SAIYAN_BOWLS = BLOCKS.register("saiyan_bowls", () -> new OnTable(
                    BlockBehaviour.Properties.m_60926_(Blocks.f_50287_).m_60955_(),
                    Block.m_49796_(1, 0, 1, 15, 8, 15), Block.m_49796_(1, 0, 1, 15, 5, 15)));

    /**
     * Shape 1..15 in x and 2..14 in z for a south facing; the PART property does not change it.
     */
    public static final RegistryObject<Block> SAIYAN_FRIDGE = BLOCKS.register("saiyan_fridge",
            () -> new Parted(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60978_(1.5f).m_60918_(SoundType.f_56743_).m_60955_(),
                    turned(new double[][]{{1, 0, 2, 15, 16, 14}})));

    /**
     * The wall box hugs z 0..8 and the ceiling box sits at z 7..15, both 1..16 px high; Hook picks
     * one by its CEILING flag.
     */
    public static final RegistryObject<Block> SAIYAN_MEAT_HOOK = BLOCKS.register("saiyan_meat_hook",
            () -> new Hook(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60978_(0.5f).m_60918_(SoundType.f_56728_).m_60955_().m_60910_(),
                    turned(new double[][]{{0, 1, 0, 16, 16, 8}}),
                    turned(new double[][]{{0, 1, 7, 16, 16, 15}})));

    /**
     * The tray is 4 px high on the floor. On a table it drops to a 1 px box that is inset 1.5 px
     * on each side.
     */
    public static final RegistryObject<Block> SAIYAN_MEAT_TRAY = BLOCKS.register("saiyan_meat_tray",
            () -> new TrayShaped(
                    BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60978_(0.5f).m_60918_(SoundType.f_56743_).m_60955_(),
                    turned(new double[][]{{1, 0, 2, 15, 4, 14}}),
                    turned(new double[][]{{2.5, 0, 3.5, 13.5, 1, 12.5}})));

    /**
     * Copies every property of Blocks.f_50350_... no, of Blocks.f_220843_ via m_60926_, then adds
     * m_60955_; the shape is a full plan 15 px high.
     */
    public static final RegistryObject<Block> SAIYAN_STOVE = BLOCKS.register("saiyan_stove",
            () -> new Shaped(BlockBehaviour.Properties.m_60926_(Blocks.f_220843_).m_60955_(),
                    turned(new double[][]{{0, 0, 0, 16, 15, 16}})));

    public static final RegistryObject<Block> SAIYAN_BOTTLE_CRATE = BLOCKS.register("saiyan_bottle_crate",
            () -> new Shaped(wood(), turned(new double[][]{{0, 0, 0, 16, 14.5, 16}})));

    public static final RegistryObject<Block> SAIYAN_CANISTER = BLOCKS.register("saiyan_canister",
            () -> new Shaped(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60978_(1.0f).m_60918_(SoundType.f_56743_).m_60955_(),
                    turned(new double[][]{{2, 0, 2, 14, 14, 14}})));

    /**
     * Counter defines no shape method of its own; its state only records facing, SHAPE and HOB.
     */
    public static final RegistryObject<Block> SAIYAN_COUNTER = BLOCKS.register("saiyan_counter",
            () -> new Counter(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283761_).m_60913_(1.5f, 6.0f).m_60918_(SoundType.f_56742_).m_60955_()));

    public static final RegistryObject<Block> SAIYAN_MEAT_CRATE = BLOCKS.register("saiyan_meat_crate",
            () -> new Shaped(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283748_).m_60978_(1.0f).m_60918_(SoundType.f_56736_).m_60955_(),
                    turned(new double[][]{{1, 0, 1, 15, 12, 15}})));

    /**
     * Same layout as SAIYAN_TABLE with a slightly wider post (3.2 px) and a top inset 1.5 px
     * instead of 1 px.
     */
    public static final RegistryObject<Block> SAIYAN_ROUND_TABLE = BLOCKS.register("saiyan_round_table",
            () -> new Fixed(wood(),
                    Shapes.m_83110_(Block.m_49796_(6.4, 0, 6.4, 9.6, 11, 9.6),
                            Block.m_49796_(1.5, 11, 1.5, 14.5, 13, 14.5))));

    /**
     * The same shape and seat height as SAIYAN_STOOL; only the registry name differs.
     */
    public static final RegistryObject<Block> SAIYAN_SPOOL_STOOL = BLOCKS.register("saiyan_spool_stool", () -> new Stool(wood(),
                    Block.m_49796_(3.5, 0, 3.5, 12.5, Stool.TOP_PX, 12.5)));

    /**
     * A facing-independent 12 by 12 box, 6 px high, with the bowls' properties.
     */
    public static final RegistryObject<Block> SAIYAN_BOWL_STACK = BLOCKS.register("saiyan_bowl_stack", () -> new Fixed(
                    BlockBehaviour.Properties.m_60926_(Blocks.f_50287_).m_60955_(),
                    Block.m_49796_(2, 0, 2, 14, 6, 14)));

    public static final RegistryObject<Block> SAIYAN_JARS = BLOCKS.register("saiyan_jars",
            () -> new Shaped(BlockBehaviour.Properties.m_60926_(Blocks.f_50287_).m_60955_(),
                    turned(new double[][]{{2, 0, 3, 14, 8, 12}})));

    public static final RegistryObject<Block> SAIYAN_CUTTING_BOARD = BLOCKS.register("saiyan_cutting_board",
            () -> new Shaped(wood(),
                    turned(new double[][]{{2, 0, 3, 14, 3, 12}})));

    /**
     * The wall box matches the meat hook's, but the ceiling box is centred at z 4..12 rather than
     * pushed to 7..15.
     */
    public static final RegistryObject<Block> SAIYAN_MEAT_LEGS = BLOCKS.register("saiyan_meat_legs",
            () -> new HookVaried(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60978_(0.5f).m_60918_(SoundType.f_56728_).m_60955_().m_60910_(),
                    turned(new double[][]{{0, 1, 0, 16, 16, 8}}),
                    turned(new double[][]{{0, 1, 4, 16, 16, 12}})));

    public static final RegistryObject<Block> SAIYAN_UTENSIL_POT = BLOCKS.register("saiyan_utensil_pot",
            () -> new Fixed(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283916_).m_60978_(0.5f).m_60918_(SoundType.f_56743_).m_60955_(),
                    Block.m_49796_(3, 0, 3, 13, 15, 13)));

    /**
     * WallShelf builds its own per-facing board shape, so only properties are passed here.
     */
    public static final RegistryObject<Block> SAIYAN_WALL_SHELF = BLOCKS.register("saiyan_wall_shelf",
            () -> new WallShelf(wood()));

    public static final RegistryObject<Block> SAIYAN_POST = BLOCKS.register("saiyan_post", () -> new Fixed(sandstone(),
                    Block.m_49796_(4.5, 0, 4.5, 11.5, 16, 11.5)));

    public static final RegistryObject<Block> SAIYAN_ARCH = BLOCKS.register("saiyan_arch",
            () -> new Shaped(sandstone(), turned(new double[][]{{0, 6, 0, 16, 16, 16}})));

    /**
     * Like SAIYAN_TUBE but a 9 px square section (3.5..12.5) instead of 8 px.
     */
    public static final RegistryObject<Block> SAIYAN_ROUND_PIPE = BLOCKS.register("saiyan_round_pipe", () -> new Faced(sandstone(),
                    Map.of(Direction.Axis.Y, Block.m_49796_(3.5, 0, 3.5, 12.5, 16, 12.5),
                            Direction.Axis.Z, Block.m_49796_(3.5, 3.5, 0, 12.5, 12.5, 16),
                            Direction.Axis.X, Block.m_49796_(0, 3.5, 3.5, 16, 12.5, 12.5))));

    /**
     * Identical properties and shape to SAIYAN_FRIDGE under a second registry name.
     */
    public static final RegistryObject<Block> SAIYAN_KITCHEN_FRIDGE = BLOCKS.register("saiyan_kitchen_fridge",
                    () -> new Parted(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283906_).m_60978_(1.5f).m_60918_(SoundType.f_56743_).m_60955_(),
                            turned(new double[][]{{1, 0, 2, 15, 16, 14}})));

    public static final RegistryObject<Block> SAIYAN_KITCHEN_RACK = BLOCKS.register("saiyan_kitchen_rack",
                    () -> new Shaped(wood(),
                            turned(new double[][]{{2, 0, 0, 14, 14, 11}})));

    /**
     * Unlike wood() and sandstone(), this chain stops before m_60955_, so each caller decides
     * whether to add it.
     */
    private static BlockBehaviour.Properties stone() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283947_) // the palace plaster colour
                .m_60913_(1.5f, 6.0f) //         stone-like hardness, blast resistance
                .m_60918_(SoundType.f_56742_); // stone
    }

    /**
     * Shared by the table, stools, bottle crate, cutting board, kitchen rack and wall shelf;
     * m_60955_ is already applied here.
     */
    private static BlockBehaviour.Properties wood() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283825_)
                .m_60978_(1.0f)
                .m_60918_(SoundType.f_56736_)
                .m_60955_();
    }

    /** Settlement stone: the country house's sandstone. */
    private static BlockBehaviour.Properties sandstone() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283761_)
                .m_60978_(0.8f)
                .m_60918_(SoundType.f_56742_)
                .m_60955_();
    }

    /**
     * Private so the holder is never instantiated.
     */
    private TestbauBlocks() {
    }

    /** Boxes in pixels, authored facing south, turned to each horizontal facing and clipped
     *  to the block in plan. */
    static Map<Direction, VoxelShape> turned(double[][] south) {
        // EnumMap keeps one entry per direction, and lookups by the state's facing stay cheap
        // during shape queries.
        Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        // Only the four horizontal facings are filled, so callers must query with a horizontal
        // facing.
        for (Direction facing : Direction.Plane.HORIZONTAL) {
            // The start value for the union; a facing whose boxes are all clipped away keeps this
            // value.
            VoxelShape all = Shapes.m_83040_();
            for (double[] b : south) {
                // c comes back as {minX, minY, minZ, maxX, maxY, maxZ} with the corners already
                // reordered by turn.
                double[] c = turn(b, facing);
                // Only x and z are clamped to 0..16; y passes through, so a box may still reach
                // above or below the block.
                double x1 = Math.max(0, c[0]), z1 = Math.max(0, c[2]);
                double x2 = Math.min(16, c[3]), z2 = Math.min(16, c[5]);
                // Skips a box that lies wholly outside the block in plan after clamping, for
                // example x from 16 to 19 clamps to an empty 16..16.
                if (x2 > x1 && z2 > z1) {
                    // Example: the mullion box x 5..11, z 13..19 facing south clamps to z 13..16;
                    // facing north it turns to z -3..3 and clamps to z 0..3.
                    all = Shapes.m_83110_(all, Block.m_49796_(x1, c[1], z1, x2, c[4], z2));
                }
            }
            // The union passes through m_83296_ before being stored, once per facing, so the work
            // is done at class or block construction, not per query.
            shapes.put(facing, all.m_83296_());
        }
        return shapes;
    }

    /**
     * Rotates one box's plan corners about the block centre (8, 8) and leaves y alone. turned only
     * passes horizontal facings, so default here handles SOUTH, the authored facing.
     */
    private static double[] turn(double[] b, Direction facing) {
        // Only the two plan corners are read: (ax, az) is the minimum corner, (bx, bz) the maximum
        // corner.
        double ax = b[0], az = b[2], bx = b[3], bz = b[5];
        // Each case maps (x, z) to a new pair: WEST to (16 - z, x), NORTH to (16 - x, 16 - z),
        // EAST to (z, 16 - x).
        double[] p = switch (facing) {
            case WEST -> new double[]{16 - az, ax, 16 - bz, bx};
            case NORTH -> new double[]{16 - ax, 16 - az, 16 - bx, 16 - bz};
            case EAST -> new double[]{az, 16 - ax, bz, 16 - bx};
            default -> new double[]{ax, az, bx, bz};
        };
        // Rotation can swap which corner is smaller, so min and max rebuild a valid box. Example:
        // the pane z 7..8 facing east maps to corners (7, 16) and (8, 0), which become x 7..8, z
        // 0..16.
        return new double[]{Math.min(p[0], p[2]), b[1], Math.min(p[1], p[3]),
                Math.max(p[0], p[2]), b[4], Math.max(p[1], p[3])};
    }

    /**
     * A six-way directional block whose state also stores an insert colour, size, form and a
     * window flag; none of them change its shape.
     */
    public static class RoundWindow extends DirectionalBlock {
        /**
         * The three enum properties serialise through the lower-case names their enums return.
         */
        public static final EnumProperty<Insert> COLOUR = EnumProperty.m_61587_("colour", Insert.class);
        public static final EnumProperty<InsertSize> SIZE = EnumProperty.m_61587_("size", InsertSize.class);
        public static final BooleanProperty WINDOW = BooleanProperty.m_61465_("window");
        public static final EnumProperty<InsertForm> FORM = EnumProperty.m_61587_("form", InsertForm.class);

        public RoundWindow(BlockBehaviour.Properties properties) {
            super(properties);
            // Default state: NORTH, GREEN, MEDIUM, window true, ROUND; placement below only
            // replaces the facing.
            m_49959_(f_49792_.m_61090_().m_61124_(f_52588_, Direction.NORTH)
                    .m_61124_(COLOUR, Insert.GREEN).m_61124_(SIZE, InsertSize.MEDIUM)
                    .m_61124_(WINDOW, true).m_61124_(FORM, InsertForm.ROUND));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            // Every property set in the default state must be added here, or the state definition
            // cannot hold it.
            builder.m_61104_(f_52588_, COLOUR, SIZE, WINDOW, FORM);
        }

        @Override
        public BlockState m_5573_(BlockPlaceContext context) {
            // Takes the facing from context.m_43719_(), the same call Hook compares against DOWN,
            // so the block faces the way of the face it was clicked against.
            return m_49966_().m_61124_(f_52588_, context.m_43719_());
        }

        @Override
        public BlockState m_6843_(BlockState state, Rotation rotation) {
            // Rotation and mirroring change only the facing; colour, size, form and window flag
            // are kept.
            return state.m_61124_(f_52588_, rotation.m_55954_(state.m_61143_(f_52588_)));
        }

        @Override
        public BlockState m_6943_(BlockState state, Mirror mirror) {
            return state.m_61124_(f_52588_, mirror.m_54848_(state.m_61143_(f_52588_)));
        }

        @Override
        public boolean m_7420_(BlockState state, BlockGetter level, BlockPos at) {
            // Returns false for every state and position.
            return false;
        }

        @Override
        public int m_7753_(BlockState state, BlockGetter level, BlockPos at) {
            // Returns 0 for every state and position.
            return 0;
        }
    }

    /**
     * Insert colours for RoundWindow; the serialised name is the constant name in lower case, so
     * OCHRE_CAP becomes "ochre_cap".
     */
    public enum Insert implements StringRepresentable {
        GREEN, OCHRE, ORANGE, GREY, SLATE, OCHRE_CAP, ORANGE_CAP;

        @Override
        public String m_7912_() {
            // Locale.ROOT makes the lowering independent of the default locale, so names stay
            // stable on any machine; renaming a constant changes the stored name.
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum InsertSize implements StringRepresentable {
        SMALL, MEDIUM, LARGE;

        @Override
        public String m_7912_() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public enum InsertForm implements StringRepresentable {
        ROUND, FLAT, TALL, OVAL, TILT;

        @Override
        public String m_7912_() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Shapes a counter can take; like the other enums it serialises as the lower-case constant
     * name, for example ARC_SINK as "arc_sink".
     */
    public enum CounterShape implements StringRepresentable {
        STRAIGHT, LEFT, RIGHT, BOTH, ARC_LEFT, ARC_MIDDLE, ARC_RIGHT, CORNER, ARC_SINK;

        @Override
        public String m_7912_() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * A horizontal-facing counter whose state records a CounterShape and a HOB flag; it sets no
     * collision shape of its own.
     */
    public static class Counter extends HorizontalDirectionalBlock {
        public static final EnumProperty<CounterShape> SHAPE = EnumProperty.m_61587_("shape", CounterShape.class);
        public static final BooleanProperty HOB = BooleanProperty.m_61465_("hob");

        public Counter(BlockBehaviour.Properties properties) {
            super(properties);
            // Defaults to SOUTH, STRAIGHT and no hob; placement replaces only the facing, so SHAPE
            // and HOB keep these defaults when placed.
            m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.SOUTH)
                    .m_61124_(SHAPE, CounterShape.STRAIGHT).m_61124_(HOB, false));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(f_54117_, SHAPE, HOB);
        }

        @Override
        public BlockState m_5573_(BlockPlaceContext context) {
            // The facing is the context's horizontal direction passed through m_122424_, the same
            // rule Shaped, TrayShaped, Hook and WallShelf use.
            return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
        }
    }

    /** A block oriented along an axis, with one shape per axis. */
    public static class Faced extends DirectionalBlock {
        /**
         * Must hold an entry for each of the three axes, since m_5940_ looks it up by the facing's
         * axis and returns whatever is stored.
         */
        private final Map<Direction.Axis, VoxelShape> shapes;

        public Faced(BlockBehaviour.Properties properties, Map<Direction.Axis, VoxelShape> shapes) {
            super(properties);
            this.shapes = shapes;
            // Defaults to UP, which selects the Y-axis shape.
            m_49959_(f_49792_.m_61090_().m_61124_(f_52588_, Direction.UP));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(f_52588_);
        }

        @Override
        public BlockState m_5573_(BlockPlaceContext context) {
            return m_49966_().m_61124_(f_52588_, context.m_43719_());
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // Example: a tube placed against an east face gets facing EAST, axis X, so the box
            // 0..16 in x is returned.
            return shapes.get(state.m_61143_(f_52588_).m_122434_());
        }

        @Override
        public BlockState m_6843_(BlockState state, Rotation rotation) {
            // Rotating turns the facing, which can switch between X and Z and so swap the shape.
            return state.m_61124_(f_52588_, rotation.m_55954_(state.m_61143_(f_52588_)));
        }

        @Override
        public BlockState m_6943_(BlockState state, Mirror mirror) {
            return state.m_61124_(f_52588_, mirror.m_54848_(state.m_61143_(f_52588_)));
        }
    }

    /** Furniture with a fixed outline, independent of facing. */
    public static class Fixed extends Block {
        /**
         * One shape for every state and position; the class adds no properties.
         */
        private final VoxelShape shape;

        public Fixed(BlockBehaviour.Properties properties, VoxelShape shape) {
            super(properties);
            this.shape = shape;
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // Ignores state, level, position and context.
            return shape;
        }
    }

    /** A stool the player sits on with a main-hand click; sneaking passes. */
    public static class Stool extends Fixed {
        /** The seat's height over the floor, in pixels. */
        public static final double TOP_PX = 9.0;

        /**
         * The seat height used by StoolSeat is not passed here; the shape given by the caller sets
         * the collision.
         */
        public Stool(BlockBehaviour.Properties properties, VoxelShape shape) {
            super(properties, shape);
        }

        @Override
        public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                         InteractionHand hand, BlockHitResult hit) {
            // Only an unsneaking main-hand click goes on, so an off-hand interaction passes
            // instead of triggering a second seat attempt.
            if (player.m_6144_() || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            // On the client side the click reports SUCCESS without seating; the server decides,
            // which is also why the cast to ServerLevel below holds.
            if (level.f_46443_) return InteractionResult.SUCCESS;
            // CONSUME when StoolSeat.sit accepts the player at this position, FAIL when it
            // refuses.
            return StoolSeat.sit((ServerLevel) level, pos, player)
                    ? InteractionResult.CONSUME : InteractionResult.FAIL;
        }

        @Override
        public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
            // Whatever removes the stool gets up first — a seat with no block is ridden by air.
            if (!level.f_46443_ && !newState.m_60713_(this)) StoolSeat.release((ServerLevel) level, pos);
            // The superclass call runs after the release, on both sides and for every removal.
            super.m_6810_(state, level, pos, newState, moved);
        }
    }

    /** Takes the low shape when placed on top of a {@code SAIYAN_TABLE}. */
    public static class OnTable extends Block {
        /**
         * The same property object is reused by TrayShaped, so both blocks store the flag under
         * "on_table".
         */
        public static final BooleanProperty ON_TABLE = BooleanProperty.m_61465_("on_table");

        /**
         * shape is used when the flag is false, low when it is true.
         */
        private final VoxelShape shape, low;

        public OnTable(BlockBehaviour.Properties properties, VoxelShape shape, VoxelShape low) {
            super(properties);
            this.shape = shape;
            this.low = low;
            m_49959_(f_49792_.m_61090_().m_61124_(ON_TABLE, false));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(ON_TABLE);
        }

        @Override
        public BlockState m_5573_(BlockPlaceContext context) {
            // Reads the block at m_7495_ of the placement position and checks whether it is
            // SAIYAN_TABLE. The flag is computed here at placement; this class sets it nowhere
            // else.
            return m_49966_().m_61124_(ON_TABLE, context.m_43725_()
                    .m_8055_(context.m_8083_().m_7495_()).m_60713_(TestbauBlocks.SAIYAN_TABLE.get()));
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // Bowls example: 8 px high on the floor, 5 px high on a table.
            return state.m_61143_(ON_TABLE) ? low : shape;
        }
    }

    /** A per-facing tray, lower on a table by the same {@link OnTable#ON_TABLE} rule. */
    public static class TrayShaped extends HorizontalDirectionalBlock {
        /**
         * Both maps must have entries for all four horizontal facings, as turned builds them.
         */
        private final Map<Direction, VoxelShape> shapes, low;

        public TrayShaped(BlockBehaviour.Properties properties, Map<Direction, VoxelShape> shapes,
                          Map<Direction, VoxelShape> low) {
            super(properties);
            this.shapes = shapes;
            this.low = low;
            m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.SOUTH)
                    .m_61124_(OnTable.ON_TABLE, false));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(f_54117_, OnTable.ON_TABLE);
        }

        @Override
        public BlockState m_5573_(BlockPlaceContext context) {
            // Sets the facing by the shared horizontal rule and ON_TABLE by the same block-below
            // test as OnTable.
            return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_())
                    .m_61124_(OnTable.ON_TABLE, context.m_43725_()
                            .m_8055_(context.m_8083_().m_7495_()).m_60713_(TestbauBlocks.SAIYAN_TABLE.get()));
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // The flag picks the map and the facing picks the entry: a tray facing east on a table
            // returns the low map's EAST box.
            return (state.m_61143_(OnTable.ON_TABLE) ? low : shapes).get(state.m_61143_(f_54117_));
        }
    }

    /** A hook hung on a wall, or from the ceiling when placed against a block's underside. */
    public static class Hook extends HorizontalDirectionalBlock {
        /**
         * True when placed against a block's underside; otherwise the wall shapes are used.
         */
        public static final BooleanProperty CEILING = BooleanProperty.m_61465_("ceiling");
        private final Map<Direction, VoxelShape> wall, ceiling;

        public Hook(BlockBehaviour.Properties properties, Map<Direction, VoxelShape> wall,
                    Map<Direction, VoxelShape> ceiling) {
            super(properties);
            this.wall = wall;
            this.ceiling = ceiling;
            m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.SOUTH)
                    .m_61124_(CEILING, false));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(f_54117_, CEILING);
        }

        @Override
        public BlockState m_5573_(BlockPlaceContext context) {
            // context.m_43719_() is the clicked face; only DOWN sets CEILING, and the horizontal
            // facing is set either way.
            return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_())
                    .m_61124_(CEILING, context.m_43719_() == Direction.DOWN);
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // Both maps are indexed by the same facing, so a ceiling hook still turns with its
            // placement direction.
            return (state.m_61143_(CEILING) ? ceiling : wall).get(state.m_61143_(f_54117_));
        }
    }

    /** A hook with a {@code variant} property that changes the look but not the shape. */
    public static class HookVaried extends Hook {
        /**
         * Three looks, 0 to 2; the shape method in Hook never reads it.
         */
        public static final IntegerProperty VARIANT = IntegerProperty.m_61631_("variant", 0, 2);

        public HookVaried(BlockBehaviour.Properties properties, Map<Direction, VoxelShape> wall,
                          Map<Direction, VoxelShape> ceiling) {
            super(properties, wall, ceiling);
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            // The parent call must come first so the facing and CEILING stay in the definition
            // alongside VARIANT.
            super.m_7926_(builder);
            builder.m_61104_(VARIANT);
        }
    }

    /**
     * A wall shelf whose state records a facing, a ShelfShape and a LOAD count 0..3; the shape
     * depends only on the facing.
     */
    public static class WallShelf extends HorizontalDirectionalBlock {
        public static final EnumProperty<ShelfShape> SHAPE = EnumProperty.m_61587_("shape", ShelfShape.class);
        public static final IntegerProperty LOAD = IntegerProperty.m_61631_("load", 0, 3);
        /**
         * A 1.5 px board at 7.5..9 px high, 6 px deep from z 0 when facing south; turned moves it
         * to the matching side for other facings.
         */
        private static final Map<Direction, VoxelShape> BOARD =
                turned(new double[][]{{0, 7.5, 0, 16, 9, 6}});

        public WallShelf(BlockBehaviour.Properties properties) {
            super(properties);
            // Defaults to SOUTH, STRAIGHT and LOAD 0; placement sets only the facing, so new
            // shelves start straight and empty.
            m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.SOUTH)
                    .m_61124_(SHAPE, ShelfShape.STRAIGHT).m_61124_(LOAD, 0));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(f_54117_, SHAPE, LOAD);
        }

        @Override
        public BlockState m_5573_(BlockPlaceContext context) {
            return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return BOARD.get(state.m_61143_(f_54117_));
        }
    }

    /**
     * Shelf joint forms; serialised as the lower-case constant name, so INNER_LEFT becomes
     * "inner_left".
     */
    public enum ShelfShape implements StringRepresentable {
        STRAIGHT, END_LEFT, END_RIGHT, INNER_LEFT, INNER_RIGHT, OUTER_LEFT, OUTER_RIGHT;

        @Override
        public String m_7912_() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** A facing block of two parts sharing one per-facing shape. */
    public static class Parted extends HorizontalDirectionalBlock {
        /**
         * Part index 0 or 1; both parts use the same shape.
         */
        public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 1);
        private final Map<Direction, VoxelShape> shapes;

        public Parted(BlockBehaviour.Properties properties, Map<Direction, VoxelShape> shapes) {
            super(properties);
            this.shapes = shapes;
            // No placement method is overridden here, so the facing at placement comes from
            // HorizontalDirectionalBlock's own behaviour.
            m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.SOUTH).m_61124_(PART, 0));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(f_54117_, PART);
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shapes.get(state.m_61143_(f_54117_));
        }
    }

    /** A block facing away from the placer, with one shape per facing. */
    public static class Shaped extends HorizontalDirectionalBlock {
        /**
         * The shape map for all four facings, usually built by turned.
         */
        private final Map<Direction, VoxelShape> shapes;

        public Shaped(BlockBehaviour.Properties properties, Map<Direction, VoxelShape> shapes) {
            super(properties);
            this.shapes = shapes;
            m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.SOUTH));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(f_54117_);
        }

        @Override
        public BlockState m_5573_(BlockPlaceContext context) {
            // The facing is the context's horizontal direction passed through m_122424_.
            return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return shapes.get(state.m_61143_(f_54117_));
        }
    }

    /**
     * A window pane with six part indices sharing one 1 px plane; it overrides three queries with
     * constants.
     */
    public static class PalaceWindow extends HorizontalDirectionalBlock {
        public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 5);
        /**
         * South-facing plane at z 7..8; east or west turn it to x 7..8 across the full z range.
         */
        private static final Map<Direction, VoxelShape> PLANE =
                turned(new double[][]{{0, 0, 7, 16, 16, 8}});

        public PalaceWindow(BlockBehaviour.Properties properties) {
            super(properties);
            m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.SOUTH).m_61124_(PART, 0));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(f_54117_, PART);
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return PLANE.get(state.m_61143_(f_54117_));
        }

        @Override
        public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
            // Returns true for every state.
            return true;
        }

        @Override
        public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
            // Returns 0 for every state.
            return 0;
        }

        @Override
        public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
            // Returns 1.0f for every state.
            return 1.0f;
        }
    }

    /**
     * A door plate with part index 0..3; the default part is 1, not 0.
     */
    public static class DoorLeaf extends HorizontalDirectionalBlock {
        public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 3);
        /**
         * A 2 px plate along z 0..2 when facing south; facing north it moves to z 14..16, east to
         * x 14..16, west to x 0..2.
         */
        private static final Map<Direction, VoxelShape> PLATE =
                turned(new double[][]{{0, 0, 0, 16, 16, 2}});

        public DoorLeaf(BlockBehaviour.Properties properties) {
            super(properties);
            m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.SOUTH).m_61124_(PART, 1));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(f_54117_, PART);
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return PLATE.get(state.m_61143_(f_54117_));
        }
    }

    public static class Mullion extends HorizontalDirectionalBlock {
        public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 2);
        /** The shaft, reaching past the block's back face; {@link #turned} clips it. */
        private static final Map<Direction, VoxelShape> SHAFT =
                turned(new double[][]{{5, 0, 13, 11, 16, 19}});

        public Mullion(BlockBehaviour.Properties properties) {
            super(properties);
            // Default part is 1 of 0..2; the part does not affect the shape.
            m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.SOUTH).m_61124_(PART, 1));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(f_54117_, PART);
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return SHAFT.get(state.m_61143_(f_54117_));
        }
    }

    /** A multi-block chair; each part knows its offset from the seat block. */
    public static class Throne extends Block {
        /**
         * Up to 22 parts, 0 to 21; the part selects both the shape and the offset to the seat
         * block.
         */
        public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 21);
        /**
         * Reuses the horizontal facing property, so the throne's state serialises its facing under
         * the same name as the other horizontal blocks.
         */
        public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
        /**
         * Indexed first by ThroneShape.turns of the facing, then by part, so it must have a row
         * for every turn count and a column for every part.
         */
        private static final VoxelShape[][] SHAPES = ThroneShape.shapes();

        public Throne(BlockBehaviour.Properties properties) {
            super(properties);
            // The default facing is ThroneShape.BUILT, not a fixed direction chosen here.
            m_49959_(f_49792_.m_61090_().m_61124_(PART, 0).m_61124_(FACING, ThroneShape.BUILT));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(PART, FACING);
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // A part index outside the row's length would throw, so SHAPES and PART must stay the
            // same size.
            return SHAPES[ThroneShape.turns(state.m_61143_(FACING))][state.m_61143_(PART)];
        }

        @Override
        public BlockState m_6843_(BlockState state, Rotation rotation) {
            // Rotation changes only FACING; because shapes and offsets both go through
            // turns(FACING), rotating moves every part's shape and host position together.
            return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
        }

        @Override
        public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                         InteractionHand hand, BlockHitResult hit) {
            // Unlike the stool, any hand proceeds; only sneaking passes.
            if (player.m_6144_()) return InteractionResult.PASS;
            if (level.f_46443_) return InteractionResult.SUCCESS;
            // Every part sits the player at the same host, found through seatHost, with the
            // throne's facing.
            return ThroneSeat.sit((ServerLevel) level, seatHost(pos, state), state.m_61143_(FACING), player)
                    ? InteractionResult.CONSUME : InteractionResult.FAIL;
        }

        @Override
        public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
            // Only on the server and only when the block is replaced by something other than a
            // throne; a state change within the throne keeps the seat.
            if (!level.f_46443_ && !newState.m_60713_(this)) {
                // Each removed part releases at the same host, so the seat is freed whichever part
                // goes first.
                ThroneSeat.release((ServerLevel) level, seatHost(pos, state), state.m_61143_(FACING));
            }
            super.m_6810_(state, level, pos, newState, moved);
        }

        /** The position of the part that hosts the seat. */
        static BlockPos seatHost(BlockPos pos, BlockState state) {
            // The offset is looked up for this part at the current turn count, so a rotated throne
            // gives rotated offsets.
            int[] o = ThroneShape.offset(state.m_61143_(PART), ThroneShape.turns(state.m_61143_(FACING)));
            // Moves by the negated offset: an offset of {1, 0, 0} gives the host one step back
            // along x from this part.
            return pos.m_7918_(-o[0], -o[1], -o[2]);
        }

        @Override
        public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
            return true;
        }

        @Override
        public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
            return 0;
        }
    }

    /**
     * Like PalaceWindow with seven part indices and the same pane shape and constant overrides.
     */
    public static class TallWindow extends HorizontalDirectionalBlock {
        public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 6);
        private static final Map<Direction, VoxelShape> PLANE =
                turned(new double[][]{{0, 0, 7, 16, 16, 8}});

        public TallWindow(BlockBehaviour.Properties properties) {
            super(properties);
            m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.SOUTH).m_61124_(PART, 0));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(f_54117_, PART);
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return PLANE.get(state.m_61143_(f_54117_));
        }

        @Override
        public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
            return true;
        }

        @Override
        public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
            return 0;
        }

        @Override
        public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
            return 1.0f;
        }
    }

    /** A two-part incubator capsule; the lower part carries the block entity. */
    public static class Capsule extends Block implements EntityBlock {
        /**
         * Two parts: 0 is the lower, full-cube part with the block entity, 1 the upper, inset
         * part.
         */
        public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, 1);
        /**
         * Seven colour values, 0 to 6; light maps them to 13, 15 or 14.
         */
        public static final IntegerProperty COLOUR = IntegerProperty.m_61631_("colour", 0, 6);
        public static final IntegerProperty VARIANT = IntegerProperty.m_61631_("variant", 0, 2);
        /**
         * Shares the horizontal facing property; the shapes below do not depend on it.
         */
        public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;
        private static final VoxelShape LOWER = Block.m_49796_(0, 0, 0, 16, 16, 16);
        /**
         * The upper part is inset 1 px on every side in plan.
         */
        private static final VoxelShape UPPER = Block.m_49796_(1, 0, 1, 15, 16, 15);

        public Capsule(BlockBehaviour.Properties properties) {
            super(properties);
            m_49959_(f_49792_.m_61090_().m_61124_(PART, 0).m_61124_(COLOUR, 0).m_61124_(VARIANT, 0)
                    .m_61124_(FACING, Direction.SOUTH));
        }

        static int light(BlockState state) {
            int colour = state.m_61143_(COLOUR);
            // Example: colour 1 gives 15, colour 4 falls to the last branch and gives 14.
            return colour == 0 ? 13 : (colour == 1 ? 15 : 14);
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(PART, COLOUR, VARIANT, FACING);
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            // Any part other than 0 gets the inset upper shape.
            return state.m_61143_(PART) == 0 ? LOWER : UPPER;
        }

        @Override
        public boolean m_7420_(BlockState state, BlockGetter level, BlockPos pos) {
            return true;
        }

        @Override
        public int m_7753_(BlockState state, BlockGetter level, BlockPos pos) {
            return 0;
        }

        @Override
        public BlockState m_6843_(BlockState state, Rotation rotation) {
            return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
        }

        @Override
        public BlockState m_6943_(BlockState state, Mirror mirror) {
            return state.m_61124_(FACING, mirror.m_54848_(state.m_61143_(FACING)));
        }

        @Override
        public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
            // The superclass value, which includes the per-state light function, is passed to
            // IncubatorLight.emission together with state and position.
            return IncubatorLight.emission(state, level, pos, super.getLightEmission(state, level, pos));
        }

        @Override
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            // Only part 0 gets an IncubatorBlockEntity; the upper part returns null and carries
            // none.
            return state.m_61143_(PART) == 0 ? new IncubatorBlockEntity(pos, state) : null;
        }
    }
}
