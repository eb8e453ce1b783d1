package com.nornelio.dmzsparking.space;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The ship's blocks, as data: the outer shell and the inner chamber, each built once and cached.
 * Mod blocks are used where they are registered, vanilla fallbacks where they are not.
 */
public final class ShipTemplate {

    /** The height of every chamber's origin. */
    public static final int ORIGIN_Y = 100;

    /** How far apart two ships' chambers are along x. */
    public static final int SLOT_SPACING = 1024;

    /** Where ship `slot`'s chamber is centred. */
    public static BlockPos origin(int slot) {
        // Origins are 1024 apart on x and offset by 8 on x and z. Slot 0 is at (8, 100, 8) and
        // slot 2 at (2056, 100, 8).
        return new BlockPos(slot * SLOT_SPACING + 8, ORIGIN_Y, 8);
    }

    /**
     * Which slot an x coordinate belongs to: the nearest chamber origin, or -1 if that would be
     * no valid slot.
     */
    public static int slotAt(double x) {
        // This rounds to the nearest origin, so each slot owns x within 512 of its own. x 519
        // gives slot 0 and x 520 gives slot 1. Math.round takes -0.5 upward, so x down to -504
        // still gives slot 0.
        long s = Math.round((x - 8.0) / ShipTemplate.SLOT_SPACING);
        return s >= 0 && s <= Integer.MAX_VALUE ? (int) s : -1;
    }

    /** The floor spot inside the chamber, in front of the door. */
    public static final BlockPos ENTRANCE = new BlockPos(-5, -2, 0);

    /** The two halves of the chamber's door. */
    public static final Set<BlockPos> DOOR = Set.of(new BlockPos(-7, -2, 0), new BlockPos(-7, -1, 0));

    /** The helm and the blocks beside it. */
    public static final Set<BlockPos> CONSOLE = Set.of(new BlockPos(0, -2, -5), new BlockPos(0, -1, -5),
            new BlockPos(-1, -2, -5), new BlockPos(1, -2, -5));

    public static final int INTERIOR_REACH = 9;

    /** How far the shell's centre sits above its lowest blocks. */
    public static final int EXTERIOR_CENTRE_Y = 7;

    /** The emblem's front face on the shell. */
    public static final double EMBLEM_Z = 6.5;

    /** The emblem's corner and size on the shell's front. */
    public static final int EMBLEM_X = -1, EMBLEM_Y = 9, EMBLEM_SIZE = 2;

    private ShipTemplate() {}

    private static BlockState block(String id, Block fallback) {
        Block block = ForgeRegistries.BLOCKS.getValue(ResourceLocation.m_135820_(id));
        // An unknown id can come back as the registry's default entry instead of null, so both
        // lead to the fallback. Each map is built only once, so whatever is registered at that
        // first build decides between the mod block and the fallback for good.
        if (block == null || block == Blocks.f_50016_) block = fallback;
        return block.m_49966_();
    }

    private static BlockState hull() {
        return block("dragonminez:time_chamber_block", Blocks.f_50542_);
    }

    private static BlockState accent() {
        return block("dragonminez:gete_block", Blocks.f_50497_);
    }

    private static Map<BlockPos, BlockState> exterior;

    /**
     * The shell: a hollow sphere with a band of glass, a window on its front, a door, fins, a keel
     * and legs, raised so that its lowest blocks sit at y 0.
     */
    public static synchronized Map<BlockPos, BlockState> exterior() {
        // This is built on the first call and cached. Every later call returns the same map.
        if (exterior != null) return exterior;
        double core = 6.6;
        Set<BlockPos> shape = new HashSet<>();
        for (int x = -7; x <= 7; x++)
            for (int y = -7; y <= 7; y++)
                for (int z = -7; z <= 7; z++) {
                    // The radius is 6.6, and 6.6² = 43.56, so x, y and z stay within -6..6. 7² =
                    // 49 already lies outside.
                    if (x * x + y * y + z * z <= core * core) shape.add(new BlockPos(x, y, z));
                }

        // only the surface of the sphere is kept
        Map<BlockPos, BlockState> shell = new LinkedHashMap<>();
        for (BlockPos p : shape) {
            boolean hidden = true;
            for (Direction side : Direction.values()) hidden &= shape.contains(p.m_121945_(side));
            if (hidden) continue;
            shell.put(p, p.m_123342_() <= -4 ? accent()
                    : p.m_123342_() != -1 && p.m_123342_() != 0 ? hull() : Blocks.f_50498_.m_49966_());
        }

        // the window: three blocks wide and two tall, on the shell's front
        for (int x = -1; x <= 1; x++)
            for (int y = -1; y <= 0; y++) {
                // front picks the shell block with the greatest z in that column, which is the
                // outermost block facing +z. A column with no block at all is skipped.
                BlockPos front = front(shell, x, y);
                if (front != null) shell.put(front, Blocks.f_50203_.m_49966_());
            }
        // the shoulders either side of it
        for (int x : new int[]{-2, 2})
            for (int y = -1; y <= 0; y++) {
                BlockPos front = front(shell, x, y);
                if (front != null) shell.put(front, accent());
            }

        // a flat 2x2 patch on the front, where the emblem goes
        for (int x = -1; x <= 0; x++)
            for (int y = 2; y <= 3; y++) {
                for (int z = 7; z > 6; z--) shell.remove(new BlockPos(x, y, z));
                // The patch covers x -1..0 and y 2..3 at z 6. After the rise of 7 that is y 9..10,
                // which matches EMBLEM_X, EMBLEM_Y and EMBLEM_SIZE. (0, 3, 6) and (-1, 3, 6) lie
                // outside the sphere, so these puts add blocks as well as replace them.
                shell.put(new BlockPos(x, y, 6), hull());
            }
        // a few portholes around the equator
        for (int angle : new int[]{0, 60, 120, 240, 300}) {
            double a = Math.toRadians(angle);
            BlockPos p = new BlockPos((int) Math.round(Math.cos(a) * (core - 0.2)), 0,
                    (int) Math.round(Math.sin(a) * (core - 0.2)));
            if (shell.containsKey(p) && p.m_123343_() < 4) shell.put(p, Blocks.f_50203_.m_49966_());
        }

        // the door, low on the east flank
        BlockState doorway = Blocks.f_50166_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.EAST);
        // The easternmost shell block at y -2 on z 0 is (6, -2, 0), and it takes the upper half.
        // The lower half goes one below, at (6, -3, 0), which the sphere alone lacks. The fixed
        // shape always has a block here, so side never returns null.
        BlockPos doorway$upper = side(shell, -2);
        shell.put(doorway$upper.m_7495_(), doorway.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
        shell.put(doorway$upper, doorway.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));

        // fins stepping down and out from the east flank
        shell.put(new BlockPos(7, -4, 0), Blocks.f_50470_.m_49966_());
        shell.put(new BlockPos(8, -5, 0), Blocks.f_50470_.m_49966_());
        shell.put(new BlockPos(9, -6, 0), Blocks.f_50470_.m_49966_());

        // a keel under the centre
        for (int[] n : new int[][]{{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1}})
            shell.put(new BlockPos(n[0], -7, n[1]), Blocks.f_50386_.m_49966_());

        // four legs, each with a foot
        for (int sx : new int[]{-1, 1})
            for (int sz : new int[]{-1, 1}) {
                for (int y = -7; y <= -5; y++) shell.put(new BlockPos(4 * sx, y, 4 * sz), Blocks.f_50075_.m_49966_());
                shell.put(new BlockPos(5 * sx, -7, 5 * sz), Blocks.f_50387_.m_49966_());
            }

        // raised so that the lowest blocks sit at y 0
        int rise = EXTERIOR_CENTRE_Y - 0;
        // rise is 7, so the keel and feet at y -7 land on y 0 and the sphere's centre lands on y
        // 7.
        Map<BlockPos, BlockState> raised = new LinkedHashMap<>();
        shell.forEach((p, s) -> raised.put(p.m_7918_(0, rise, 0), s));
        exterior = Map.copyOf(raised);
        return exterior;
    }

    private static BlockPos front(Map<BlockPos, BlockState> shell, int x, int y) {
        BlockPos best = null;
        for (BlockPos p : shell.keySet())
            if (p.m_123341_() == x && p.m_123342_() == y && (best == null || p.m_123343_() > best.m_123343_())) best = p;
        return best;
    }

    private static BlockPos side(Map<BlockPos, BlockState> shell, int y) {
        BlockPos best = null;
        for (BlockPos p : shell.keySet())
            if (p.m_123342_() == y && p.m_123343_() == 0 && (best == null || p.m_123341_() > best.m_123341_())) best = p;
        return best;
    }

    private static Map<BlockPos, BlockState> interior;

    /**
     * The chamber: a spherical room with windows, a floor and a deck, the door, the helm, a
     * ladder, and the ship's devices.
     */
    public static synchronized Map<BlockPos, BlockState> interior() {
        if (interior != null) return interior;
        double inner = 7.0;
        Map<BlockPos, BlockState> room = new HashMap<>();
        for (int x = -8; x <= 8; x++)
            for (int y = -8; y <= 8; y++)
                for (int z = -8; z <= 8; z++) {
                    double d = Math.sqrt(x * x + y * y + z * z);
                    // This keeps a wall between distances 5.95 and 7.25, so every wall block lies
                    // within 7 of the centre on each axis.
                    if (d <= inner - 1.05 || d > inner + 0.25) continue;
                    room.put(new BlockPos(x, y, z), y <= -5 ? accent() : y != -1 && y != 0 ? hull() : Blocks.f_50498_.m_49966_());
                }

        // glass at two heights around the wall, and a window ahead of the helm
        BlockState glass = Blocks.f_50203_.m_49966_();
        for (int angle = 0; angle < 360; angle += 45) {
            double a = Math.toRadians(angle);
            for (int y : new int[]{0, 3}) {
                // The ring sits 0.4 inside the wall's circle at that height: 6.6 at y 0 and about
                // 5.92 at y 3. Only points already in the wall turn to glass.
                double ring = Math.sqrt(Math.max(0, inner * inner - y * y)) - 0.4;
                BlockPos p = new BlockPos((int) Math.round(Math.cos(a) * ring), y,
                        (int) Math.round(Math.sin(a) * ring));
                if (room.containsKey(p)) room.put(p, glass);
            }
        }
        for (int x = -2; x <= 2; x++)
            for (int y = -2; y <= 0; y++)
                for (int z = -8; z < -4; z++) {
                    // computeIfPresent only replaces wall blocks in this box and never adds any.
                    // (0, -2, -5) is inside the wall, so it stays empty until the helm is placed.
                    room.computeIfPresent(new BlockPos(x, y, z), (p, s) -> glass);
                }

        // the floor at y -3, and a deck over it at y 1
        for (int x = -6; x <= 6; x++)
            for (int z = -6; z <= 6; z++)
                for (int y : new int[]{-3, 1}) {
                    BlockPos p = new BlockPos(x, y, z);
                    // The distance must be below 6 and the spot empty, so the floor reaches the
                    // wall without replacing it. At y -3 this lays floor under ENTRANCE, at (-5,
                    // -3, 0).
                    if (Math.sqrt(x * x + y * y + z * z) < inner - 1.0 && !room.containsKey(p)) room.put(p, hull());
                }
        // a hatch in the deck, where the ladder comes up
        room.remove(new BlockPos(4, 1, 0));
        for (int[] l : new int[][]{{-3, -3}, {3, -3}, {-3, 3}, {2, 3}}) room.put(new BlockPos(l[0], 1, l[1]), Blocks.f_50386_.m_49966_());

        for (int[] l : new int[][]{{-2, -2}, {2, -2}, {-2, 1}, {2, 1}}) room.put(new BlockPos(l[0], 5, l[1]), Blocks.f_50386_.m_49966_());

        // the door, cut through the west wall
        for (int x = -8; x <= -6; x++) {
            room.remove(new BlockPos(x, -2, 0));
            room.remove(new BlockPos(x, -1, 0));
        }
        BlockState overheadDoor = Blocks.f_50166_.m_49966_().m_61124_(DoorBlock.f_52726_, Direction.WEST);
        // These two positions form the DOOR set. The cut leaves x -6 open on the room side, and
        // ENTRANCE is two blocks further in.
        room.put(new BlockPos(-7, -2, 0), overheadDoor.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.LOWER));
        room.put(new BlockPos(-7, -1, 0), overheadDoor.m_61124_(DoorBlock.f_52730_, DoubleBlockHalf.UPPER));
        // a block under the door
        room.put(new BlockPos(-7, -3, 0), hull());

        // the helm: two blocks tall if the station has halves, otherwise the fallback alone,
        // with accent blocks either side
        BlockState plate = block("dragonminez:kikono_station", Blocks.f_50624_);
        // Halves and facing can only be set when both properties exist. A station lacking either
        // is replaced by the fallback, one block tall, so (0, -1, -5) stays empty.
        if (plate.m_61138_(BlockStateProperties.f_61401_)
                && plate.m_61138_(BlockStateProperties.f_61374_)) {
            BlockState station = plate.m_61124_(BlockStateProperties.f_61374_, Direction.SOUTH);
            room.put(new BlockPos(0, -2, -5), station.m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.LOWER));
            room.put(new BlockPos(0, -1, -5), station.m_61124_(BlockStateProperties.f_61401_, DoubleBlockHalf.UPPER));
        } else {
            room.put(new BlockPos(0, -2, -5), Blocks.f_50624_.m_49966_().m_61124_(BlockStateProperties.f_61374_, Direction.SOUTH));
        }
        room.put(new BlockPos(-1, -2, -5), accent());
        room.put(new BlockPos(1, -2, -5), accent());
        room.put(new BlockPos(-1, -2, -3), Blocks.f_50041_.m_49966_());
        room.put(new BlockPos(1, -2, -3), Blocks.f_50041_.m_49966_());

        // the ladder, from the floor up through the hatch
        for (int y = -2; y <= 1; y++) {
            room.put(new BlockPos(5, y, 0), hull());
            // The ladders face west, backed by the hull column at x 5. The top rung at y 1 refills
            // the hatch gap at (4, 1, 0).
            room.put(new BlockPos(4, y, 0), Blocks.f_50155_.m_49966_().m_61124_(LadderBlock.f_54337_, Direction.WEST));
        }

        // the gravity device, the generator, and cable running from it
        room.put(new BlockPos(0, 2, -1), block("dragonminez:gravity_device", Blocks.f_50273_));
        room.put(new BlockPos(0, -5, -1), block("dragonminez:fuel_generator", Blocks.f_50620_));
        for (int x = 1; x <= 3; x++) room.put(new BlockPos(x, -5, -1), block("dragonminez:energy_cable", Blocks.f_50183_));

        interior = Map.copyOf(room);
        return interior;
    }
}
