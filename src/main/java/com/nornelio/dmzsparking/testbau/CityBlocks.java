/*
 * Registers the city's furniture, lamps and wall signs into one deferred register, driven by name
 * lists: the static block at the end walks the two-part, single-part and sign lists, choosing a
 * block class and shape for each name. Membership in LIGHTS decides whether a piece glows, and the
 * name's prefix decides its shape. check() tests those same lists and returns no messages when
 * they agree.
 */
package com.nornelio.dmzsparking.testbau;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The city's furniture and signs: pieces of one or two parts, lamps among them, and wall signs.
 */
public final class CityBlocks {

    /**
     * Entries are added by the static block below when the class is initialised, all under the
     * namespace dmzsparking.
     */
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "dmzsparking");

    private CityBlocks() {}

    /** Pieces made of two parts. */
    static final List<String> TWO_PART = List.of(
            "city_bathtub", "city_fridge", "city_meeting_table", "city_sofa", "city_sofa_beige",
            "city_sofa_grau", "city_sofa_gruen", "city_sofa_rot", "city_tv_wide", "city_wardrobe");

    /** Pieces of a single part. */
    static final List<String> ONE_PART = List.of(
            "city_armchair", "city_armchair_beige", "city_armchair_grau", "city_armchair_gruen",
            "city_armchair_rot", "city_bench", "city_cafe_table", "city_ceiling_lamp", "city_chair",
            "city_clothes_rack", "city_coffee_machine", "city_coffee_table", "city_counter",
            "city_counter_sink", "city_counter_stove", "city_crate_fruit", "city_crate_produce",
            "city_desk", "city_dining_table", "city_file_cabinet", "city_lamp_arm", "city_lamp_base",
            "city_lamp_box", "city_lamp_double", "city_lamp_globe", "city_lamp_pole", "city_office_chair",
            "city_plant", "city_round_table", "city_round_table_wood", "city_shelf_goods",
            "city_shelf_tech", "city_shop_counter", "city_tv", "city_washbasin");

    /** The pieces that give light. */
    static final Set<String> LIGHTS =
            Set.of("city_ceiling_lamp", "city_lamp_arm", "city_lamp_box", "city_lamp_double", "city_lamp_globe");

    /** Reports pieces registered twice and lamps missing from the single-part pieces. */
    public static List<String> check() {
        // Collects one message per broken rule; an empty list means both rules hold.
        List<String> wrong = new ArrayList<>();
        // Catches a name in both lists, or a repeat inside ONE_PART, because the set drops
        // repeats: a second city_chair would give a set of 35 against a list of 36.
        if (TWO_PART.stream().anyMatch(ONE_PART::contains) || new HashSet<>(ONE_PART).size() != ONE_PART.size()) {
            wrong.add("a city piece is registered twice");
        }
        // Passes only if every name in LIGHTS is also in ONE_PART; a lamp listed only in TWO_PART
        // fails.
        if (!ONE_PART.containsAll(LIGHTS)) {
            wrong.add("a city lamp is not among the city pieces");
        }
        return wrong;
    }

    /** The wall signs. */
    static final List<String> SIGNS = List.of("sign_aru_village");

    /** Most pieces: almost a full block, turned to each side. */
    private static final Map<Direction, VoxelShape> PIECE =
            TestbauBlocks.turned(new double[][] {{1.0, 0.0, 1.0, 15.0, 15.0, 15.0}});

    /** A lamp's pole: thin and full height. */
    private static final Map<Direction, VoxelShape> POLE =
            TestbauBlocks.turned(new double[][] {{6.0, 0.0, 6.0, 10.0, 16.0, 10.0}});

    /** A ceiling lamp hanging from the top of the block. */
    private static final Map<Direction, VoxelShape> CEILING =
            TestbauBlocks.turned(new double[][] {{4.0, 9.0, 4.0, 12.0, 16.0, 12.0}});

    /** A sign's thin plate against one side of the block. */
    private static final Map<Direction, VoxelShape> PLATE =
            TestbauBlocks.turned(new double[][] {{0.0, 0.0, 0.0, 16.0, 16.0, 1.0}});

    /**
     * A sign fixed to the wall, turned by its facing and split into eleven parts.
     */
    public static class SignPanel extends HorizontalDirectionalBlock {

        public static final int PARTS = 11;
        /**
         * The part value runs from 0 to PARTS - 1, so 0 to 10; changing PARTS resizes the range.
         */
        public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, PARTS - 1);

        private final Map<Direction, VoxelShape> shapes;

        public SignPanel(BlockBehaviour.Properties properties, Map<Direction, VoxelShape> shapes) {
            super(properties);
            this.shapes = shapes;
            // New signs face south on part 0; both properties must be the ones declared in the
            // builder below.
            m_49959_(this.f_49792_.m_61090_().m_61124_(f_54117_, Direction.SOUTH).m_61124_(PART, 0));
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            builder.m_61104_(f_54117_, PART);
        }

        @Override
        public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos at, CollisionContext context) {
            // The outline depends on facing alone, so all eleven parts of a sign share one shape
            // from the given map.
            return shapes.get(state.m_61143_(f_54117_));
        }
    }

    /**
     * Builds new properties on each call, so every registered block gets its own builder; only the
     * light function differs by name.
     */
    private static BlockBehaviour.Properties props(String name) {
        BlockBehaviour.Properties p = BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283930_).m_60978_(1.0f).m_60918_(SoundType.f_56736_).m_60955_();
        // Lamps glow at full strength.
        return LIGHTS.contains(name) ? p.m_60953_(s -> 15) : p;
    }

    static {
        // Reads the name lists and shapes above, so it must stay after them, because static
        // initialisers run in textual order.
        for (String name : TWO_PART) {
            // Every two-part piece gets the near-full shape; the supplier waits to build the block
            // until the register calls it.
            BLOCKS.register(name, () -> new TestbauBlocks.Parted(props(name), PIECE));
        }
        for (String name : ONE_PART) {
            // The prefix test comes first: the six names starting city_lamp, city_lamp_base
            // included, get the pole. city_ceiling_lamp lacks that prefix and so gets the ceiling
            // shape, and every other name gets the near-full piece.
            Map<Direction, VoxelShape> shape =
                    name.startsWith("city_lamp") ? POLE
                            : name.equals("city_ceiling_lamp") ? CEILING
                            : PIECE;
            BLOCKS.register(name, () -> new TestbauBlocks.Shaped(props(name), shape));
        }
        for (String name : SIGNS) {
            // Signs skip props, so they never take lamp light and use their own colour and
            // settings with the thin plate shape.
            BLOCKS.register(name, () -> new SignPanel(
                    BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283811_)
                            .m_60978_(0.5f).m_60918_(SoundType.f_56736_).m_60955_().m_60910_(), PLATE));
        }
    }
}
