package com.nornelio.dmzsparking.client.space;

import com.mojang.blaze3d.platform.NativeImage;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.space.BeerusModel;

import java.io.InputStream;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Beerus' platform model: the grid, read once in the background from the
 * resources, with a mean colour per block. A grid that cannot be read is
 * reported once and the old cube is drawn instead.
 */
public final class BeerusOrbit {

    public static final ResourceLocation GRID = new ResourceLocation("dmzsparking", "space/beerus_orbit.bin");

    private static CompletableFuture<Model> loading;
    private static Model model;
    private static boolean failed;

    /** Near and far meshes off one grid (the far one coarser), and the palette's colours. */
    public record Model(BeerusModel.Mesh near, BeerusModel.Mesh far, int[] colours) {}

    /** The cached draw order and the viewpoint it was sorted for. */
    private static boolean orderFar;
    /**
     * NaN forces a sort on the first call.
     */
    private static double orderX = Double.NaN, orderY, orderZ;
    private static int[] order = new int[0];

    private BeerusOrbit() {}

    /** Null while it is still being read or when reading failed; read once. */
    public static Model get() {
        // The first call starts the read and returns null. Later calls return null until it
        // finishes, and a failure is never retried.
        if (model == null && !failed) {
            if (loading == null) {
                loading = CompletableFuture.supplyAsync(BeerusOrbit::load);
                return null;
            }
            if (!loading.isDone()) {
                return null;
            }
            try {
                // join() rethrows a failed read as a RuntimeException, caught below.
                model = loading.join();
                DMZSparking.LOGGER.info("[Space] Beerus' platform read: {} quads near, {} from afar.",
                        model.near().count(), model.far().count());
            } catch (RuntimeException broken) {
                failed = true;
                DMZSparking.LOGGER.error("[Space] Beerus' platform could not be read ({}) - its old cube is drawn instead.",
                        broken.toString());
            }
            return model;
        }
        return model;
    }

    public static boolean failed() {
        return failed;
    }

    /**
     * The mesh's draw order for a viewpoint, cached and sorted again only when
     * the mesh kind changes or the viewpoint has moved by more than 1% of its
     * distance (at least one unit).
     */
    public static int[] order(boolean far, BeerusModel.Mesh m, double x, double y, double z) {
        double moved = Math.sqrt((x - orderX) * (x - orderX) + (y - orderY) * (y - orderY)
                + (z - orderZ) * (z - orderZ));
        if (far != orderFar || Double.isNaN(orderX)
                || moved > Math.max(1, 0.01 * Math.sqrt(x * x + y * y + z * z))) {
            order = BeerusModel.order(m, x, y, z);
            orderFar = far;
            orderX = x;
            orderY = y;
            orderZ = z;
        }
        return order;
    }

    private static Model load() {
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        BeerusModel.Grid grid;
        try (InputStream in = resources.m_215595_(GRID)) {
            grid = BeerusModel.read(in);
        } catch (Exception missing) {
            throw new IllegalStateException(GRID + ": " + missing, missing);
        }
        // Slot 0 stays 0; palette entry i is stored at i + 1.
        int[] colours = new int[grid.palette().size() + 1];
        for (int i = 0; i < grid.palette().size(); i++) {
            BeerusModel.Block b = grid.palette().get(i);
            ResourceLocation id = ResourceLocation.m_135820_(
                    b.texture().replace(":block/", ":textures/block/") + ".png");
            try (InputStream in = resources.m_215595_(id); NativeImage img = NativeImage.m_85058_(in)) {
                int w = img.m_84982_();
                // Only the top square, w by w, is read, so a texture taller than it is wide
                // contributes just its first w rows.
                int rows = Math.min(img.m_85084_(), w);
                int[] argb = new int[w * rows];
                for (int y = 0; y < rows; y++) {
                    for (int x = 0; x < w; x++) {
                        int abgr = img.m_84985_(x, y);
                        // The image's pixels are ABGR. Red and blue are swapped to make ARGB:
                        // 0xFF112233 becomes 0xFF332211.
                        argb[y * w + x] = (abgr & 0xFF00FF00)
                                | (abgr & 0xFF) << 16 | (abgr >> 16 & 0xFF);
                    }
                }
                colours[i + 1] = BeerusModel.meanColour(argb, w, b.tint());
            } catch (Exception missing) {
                // A texture that cannot be read falls back to the tint, or to grey when there is
                // no tint.
                colours[i + 1] = b.tint() >= 0 ? b.tint() : 0x999999;
            }
        }
        // The far mesh is built from a coarser copy of the same grid.
        return new Model(BeerusModel.mesh(grid), BeerusModel.mesh(BeerusModel.coarser(grid)), colours);
    }
}
