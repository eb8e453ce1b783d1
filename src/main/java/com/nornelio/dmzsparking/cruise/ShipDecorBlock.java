/*
 * Registers ship furniture as horizontally facing blocks whose outline and collision shape come
 * from boxes in a bundled JSON resource, measured facing north and turned to the placed facing.
 * Outlines parses that resource once, holds box lists by model name and part-name lists by prize,
 * and every block reads it through Outlines.get. Each block caches its shape per state, and Parts
 * picks a different model per numbered part. Chairs and loungers hand use on the server to
 * CruiseSeat and release the sitter when the block goes away, while Bowl adds a block entity.
 */
package com.nornelio.dmzsparking.cruise;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nornelio.dmzsparking.DMZSparking;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Ship furniture as shaped, facing blocks. Outlines are read from
 * {@code /data/dmzsparking/cruise/shapes.json} (six numbers per box); chairs and
 * loungers can be sat on.
 */
public class ShipDecorBlock extends HorizontalDirectionalBlock {

    /**
     * Block names of the plain furniture. Names here feed seat(), which treats "ship_chair" and
     * any "ship_lounger_" prefix as seats.
     */
    public static final List<String> NAMES = List.of(
            "ship_awning_blue", "ship_awning_light_blue", "ship_awning_lime",
            "ship_awning_orange", "ship_awning_pink", "ship_awning_purple",
            "ship_awning_red", "ship_awning_yellow", "ship_can_shelf", "ship_chair",
            "ship_counter_drinks", "ship_counter_grill", "ship_counter_sushi",
            "ship_counter_sweets", "ship_fridge", "ship_gift_big_blau",
            "ship_gift_big_cyan", "ship_gift_big_gelb", "ship_gift_big_lila",
            "ship_gift_big_lime", "ship_gift_big_magenta", "ship_gift_big_orange",
            "ship_gift_big_rot", "ship_gift_blau", "ship_gift_cyan", "ship_gift_gelb",
            "ship_gift_lila", "ship_gift_lime", "ship_gift_magenta",
            "ship_gift_orange", "ship_gift_rot", "ship_kitchen_counter",
            "ship_lounger_light_blue", "ship_lounger_lime", "ship_lounger_orange",
            "ship_lounger_pink", "ship_lounger_red", "ship_lounger_white",
            "ship_lounger_yellow", "ship_pot", "ship_prize_sign_1",
            "ship_prize_sign_2", "ship_prize_sign_3", "ship_prize_sign_4",
            "ship_speaker", "ship_steamer_shelf", "ship_table", "ship_trolley");

    public static final String BOWL = "ship_prize_bowl";

    /** Seat heights in pixels. */
    static final double CHAIR_TOP_PX = 8.0;
    static final double LOUNGER_TOP_PX = 8.0;

    /**
     * Key into the outline models, and the prize name for Parts lookups.
     */
    final String name;
    /**
     * One shape per block state, built on first request; a state whose model is absent caches an
     * empty shape for good.
     */
    private final Map<BlockState, VoxelShape> shapes = new ConcurrentHashMap<>();

    public ShipDecorBlock(String name) {
        super(properties());
        this.name = name;
        // Default state faces north, the direction the JSON boxes are measured in.
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    static BlockBehaviour.Properties properties() {
        return BlockBehaviour.Properties.m_284310_()
                .m_284180_(MapColor.f_283811_).m_60978_(1.0F).m_60918_(SoundType.f_56736_)
                .m_60955_()
                .m_60922_((s, l, p, e) -> false).m_60924_((s, l, p) -> false)
                .m_60960_((s, l, p) -> false)
                .m_60971_((s, l, p) -> false);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Placed facing is the context direction passed through m_122424_, the same call the
        // lounger look uses below.
        return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    /** Parts override this to pick the model of their part. */
    String model(BlockState state) {
        return name;
    }

    /** Chairs and loungers can be sat on. */
    boolean seat() {
        // Every chair and lounger colour shares this check, so renaming a lounger without the
        // prefix drops its seating.
        return name.equals("ship_chair") || name.startsWith("ship_lounger_");
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos at, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        // Non-seats, off-hand use and players for whom m_6144_ holds fall through to other
        // handlers.
        if (!seat() || player.m_6144_() || hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        // The client answers SUCCESS without seating anyone; the seat is only made on the server,
        // which is why the cast below is sound.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // Loungers look along the facing passed through m_122424_, chairs along the facing itself;
        // m_122435_ turns that direction into the yaw for CruiseSeat.
        Direction look = name.startsWith("ship_lounger_")
                ? state.m_61143_(f_54117_).m_122424_() : state.m_61143_(f_54117_);
        return CruiseSeat.sit((ServerLevel) level, at, player,
                name.startsWith("ship_lounger_") ? LOUNGER_TOP_PX : CHAIR_TOP_PX,
                look.m_122435_()) ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos at, BlockState newState, boolean moved) {
        // A seat's block going away releases its sitter.
        if (seat() && !level.f_46443_ && !newState.m_60713_(this)) {
            // Only a different block releases the sitter, so a state change of this same block
            // keeps the seat; super must still run afterwards.
            CruiseSeat.release((ServerLevel) level, at);
        }
        super.m_6810_(state, level, at, newState, moved);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The model name comes from model(), so Parts get their own outline per part through the
        // same cache.
        return shapes.computeIfAbsent(state, s ->
                shape(Outlines.get().models.get(model(s)), s.m_61143_(f_54117_)));
    }

    /** The union of the measured boxes, turned to face the way the block was placed. */
    static VoxelShape shape(List<double[]> boxes, Direction facing) {
        // Null covers both a missing model and a failed load of the JSON.
        if (boxes == null || boxes.isEmpty()) {
            return Shapes.m_83040_();
        }
        VoxelShape out = Shapes.m_83040_();
        for (double[] b : boxes) {
            // Boxes are in pixels (0 to 16), the units Block.m_49796_ takes.
            double[] t = turn(b, facing);
            out = Shapes.m_83110_(out, Block.m_49796_(t[0], t[1], t[2], t[3], t[4], t[5]));
        }
        return out.m_83296_();
    }

    /** Boxes are measured facing north; each quarter turn maps (x, z) to (16 - z, x). */
    static double[] turn(double[] b, Direction facing) {
        // k counts clockwise quarter turns from north: EAST 1, SOUTH 2, WEST 3.
        int k = switch (facing) { case EAST -> 1; case SOUTH -> 2; case WEST -> 3; default -> 0; };
        // Only x and z turn; y (b[1], b[4]) is copied through unchanged.
        double x0 = b[0], z0 = b[2], x1 = b[3], z1 = b[5];
        for (int i = 0; i < k; i++) {
            // Min and max swap roles so the result stays ordered. Example: north box
            // (0,0,0,16,8,4) facing EAST gives x0=16-4=12, z0=0, x1=16-0=16, z1=16, so
            // (12,0,0,16,8,16).
            double nx0 = 16 - z1, nz0 = x0, nx1 = 16 - z0, nz1 = x1;
            x0 = nx0; z0 = nz0; x1 = nx1; z1 = nz1;
        }
        return new double[] {x0, b[1], z0, x1, b[4], z1};
    }

    /** Part counts by prize name. */
    public static Map<String, Integer> partCounts() {
        // Sorted by prize name, since counts() fills a TreeMap.
        return Outlines.get().counts();
    }

    /** A block split into numbered parts, each with its own model. */
    public static final class Parts extends ShipDecorBlock {

        /** Part count handed to the state definition while the block is constructed. */
        private static final ThreadLocal<Integer> COUNT = new ThreadLocal<>();
        /**
         * Set inside m_7926_ while the superclass constructor runs; it has no initializer, so
         * nothing resets it after super returns.
         */
        private IntegerProperty part;

        /**
         * Private so every instance goes through of(), which sets COUNT first; otherwise
         * COUNT.get() would be null and unboxing it would throw.
         */
        private Parts(String name) {
            super(name);
        }

        public static Parts of(String name, int count) {
            COUNT.set(count);
            try {
                return new Parts(name);
            } finally {
                // Cleared even if construction throws, so a later block on this thread never sees
                // a stale count.
                COUNT.remove();
            }
        }

        @Override
        protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
            // Parts run 0 to count-1; a count of 0 or below still gives the single part 0.
            part = IntegerProperty.m_61631_("part", 0, Math.max(1, COUNT.get()) - 1);
            builder.m_61104_(f_54117_, part);
        }

        @Override
        String model(BlockState state) {
            // Falls back to the prize name when it has no part list or the index is past its end.
            return Outlines.get().part(name, state.m_61143_(part));
        }
    }

    /** The prize bowl, which carries a block entity. */
    public static final class Bowl extends ShipDecorBlock implements EntityBlock {

        public Bowl() {
            super(BOWL);
        }

        @Override
        public BlockEntity m_142194_(BlockPos pos, BlockState state) {
            return new CruiseBlocks.Bowl(pos, state);
        }
    }

    /** shapes.json, parsed once on first use. */
    static final class Outlines {
        /**
         * Classpath resource read through Outlines.class.
         */
        static final String PATH = "/data/dmzsparking/cruise/shapes.json";

        final Map<String, List<double[]>> models = new HashMap<>();
        final Map<String, List<String>> parts = new HashMap<>();
        private static Outlines loaded;

        /**
         * Synchronized so only one thread parses, and loaded is assigned before parsing, so a
         * missing or broken file is never retried and leaves whatever was read before the failure.
         */
        static synchronized Outlines get() {
            if (loaded == null) {
                loaded = new Outlines();
                try (InputStream in = Outlines.class.getResourceAsStream(PATH)) {
                    if (in == null) {
                        DMZSparking.LOGGER.error("[Cruise] {} missing - the ship's furniture has no outline.", PATH);
                    } else {
                        JsonObject root = JsonParser.parseReader(
                                new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        for (var e : root.getAsJsonObject("models").entrySet()) {
                            List<double[]> boxes = new ArrayList<>();
                            for (JsonElement box : e.getValue().getAsJsonArray()) {
                                JsonArray a = box.getAsJsonArray();
                                // Each box takes its first six numbers; extra ones are ignored,
                                // and fewer throw, which the catch below logs.
                                double[] d = new double[6];
                                for (int i = 0; i < 6; i++) {
                                    d[i] = a.get(i).getAsDouble();
                                }
                                boxes.add(d);
                            }
                            loaded.models.put(e.getKey(), boxes);
                        }
                        // Read after models, so if "parts" is absent or malformed the models
                        // already parsed stay usable.
                        for (var e : root.getAsJsonObject("parts").entrySet()) {
                            List<String> names = new ArrayList<>();
                            e.getValue().getAsJsonArray().forEach(n -> names.add(n.getAsString()));
                            loaded.parts.put(e.getKey(), names);
                        }
                    }
                } catch (Exception broken) {
                    DMZSparking.LOGGER.error("[Cruise] {} unreadable - the ship's furniture has no outline.", PATH, broken);
                }
            }
            return loaded;
        }

        Map<String, Integer> counts() {
            Map<String, Integer> out = new TreeMap<>();
            parts.forEach((k, v) -> out.put(k, v.size()));
            return out;
        }

        String part(String prize, int part) {
            List<String> p = parts.get(prize);
            return p == null || part >= p.size() ? prize : p.get(part);
        }
    }
}
