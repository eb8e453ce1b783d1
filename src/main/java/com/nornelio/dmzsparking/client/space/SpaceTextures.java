package com.nornelio.dmzsparking.client.space;

import com.mojang.blaze3d.platform.NativeImage;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.space.StarSystem;

import java.io.InputStream;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Bakes the textures the space view draws: a cube-mapped surface per body, cloud layers for
 * planets with air, a nebula-and-stars sky, a soft glow disc and the sun's grain.
 *
 * <p>Each surface is six square faces laid out 3 x 2. A body with a picture of its own wears
 * that picture; every other body is tiled from block textures, each block read down to a 4x4
 * tile. Baking runs off the render thread; until it is finished nothing is registered.
 */
public final class SpaceTextures {

    /** Tiles along a face. */
    public static final int TILES = 64;
    /** Texels in a tile. */
    public static final int TILE_PX = 4;

    /** Texels along a face. */
    public static final int FACE_PX = TILES * TILE_PX;
    /** Texels along a face of a cloud cube. */
    public static final int CLOUD_PX = 128;
    /** Cells along a face of Vegeta's cloud cover. */
    public static final int VEGETA_CLOUD_CELLS = 64;
    /** Texels along a face of the sky cube. */
    public static final int SKY_PX = 512;

    /** +Y -Y +X -X +Z -Z, unit vectors. */
    public static final double[][] AXES = {
            {0, 1, 0}, {0, -1, 0}, {1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}
    };
    /** Per face, the two in-plane directions (u, v), matching {@link #direction}. */
    public static final double[][][] TANGENTS = {
            {{1, 0, 0}, {0, 0, 1}},
            {{1, 0, 0}, {0, 0, -1}},
            {{0, 0, 1}, {0, 1, 0}},
            {{0, 0, -1}, {0, 1, 0}},
            {{-1, 0, 0}, {0, 1, 0}},
            {{1, 0, 0}, {0, 1, 0}}
    };

    /**
     * Images made off the render thread, held until ready() registers them.
     */
    private record Baked(
            Map<StarSystem.Body, NativeImage> surface,
            Map<StarSystem.Body, NativeImage> clouds,
            NativeImage sky,
            NativeImage glow,
            NativeImage sunGrain
    ) {
    }

    /**
     * Filled only by ready(), after baking has finished.
     */
    private static final Map<StarSystem.Body, ResourceLocation> SURFACE = new EnumMap<>(StarSystem.Body.class);
    private static final Map<StarSystem.Body, ResourceLocation> CLOUDS = new EnumMap<>(StarSystem.Body.class);
    private static ResourceLocation sky;
    private static ResourceLocation WHITE;
    private static ResourceLocation glow;
    private static ResourceLocation sunGrain;
    private static CompletableFuture<Baked> baking;
    private static boolean failed;

    private SpaceTextures() {}

    /** Kicks the baking off (once) and returns true once the textures are registered. */
    public static boolean ready() {
        // sky is registered last in this method, so a non-null sky means every other texture is
        // registered too. Keep its registration last if the order changes.
        if (sky != null) return true;
        if (failed) return false;
        if (baking == null) {
            // The first call only starts the work and always returns false. Later calls poll until
            // the future completes.
            baking = CompletableFuture.supplyAsync(SpaceTextures::bake);
            return false;
        }
        // isDone() is also true when bake threw. join() then throws a CompletionException, the
        // catch below sets failed, and baking is never retried.
        if (!baking.isDone()) return false;
        try {
            Baked baked = baking.join();
            TextureManager tm = Minecraft.m_91087_().m_91097_();
            for (StarSystem.Body b : StarSystem.Body.values()) {
                // bake puts a surface for every body, so get(b) never misses here. Locale.ROOT
                // keeps the lower-cased names the same in every locale.
                SURFACE.put(b, tm.m_118490_("dmzsparking_planet_" + b.name().toLowerCase(Locale.ROOT),
                        new DynamicTexture(baked.surface().get(b))));
                // Only bodies with a baked cloud layer get an entry, so clouds() returns null for
                // the rest.
                if (baked.clouds().containsKey(b)) CLOUDS.put(b, tm.m_118490_(
                        "dmzsparking_clouds_" + b.name().toLowerCase(Locale.ROOT), new DynamicTexture(baked.clouds().get(b))));
            }
            // The 1x1 opaque white texture is made here at registration rather than in bake.
            NativeImage w = new NativeImage(1, 1, false);
            w.m_84988_(0, 0, 0xFFFFFFFF);
            WHITE = tm.m_118490_("dmzsparking_white", new DynamicTexture(w));
            glow = tm.m_118490_("dmzsparking_glow", new DynamicTexture(baked.glow()));
            sunGrain = tm.m_118490_("dmzsparking_sun_grain", new DynamicTexture(baked.sunGrain()));
            sky = tm.m_118490_("dmzsparking_sky", new DynamicTexture(baked.sky()));
            DMZSparking.LOGGER.info("[Space] planet and moon faces, clouds and sky baked from block textures.");
            return true;
        } catch (RuntimeException e) {
            // Once set, ready() returns false for good.
            failed = true;
            DMZSparking.LOGGER.error("[Space] the space textures could not be made: {}", e.toString());
            return false;
        }
    }

    /**
     * null until ready() has returned true.
     */
    public static ResourceLocation surface(StarSystem.Body body) {
        return SURFACE.get(body);
    }

    /**
     * null until ready() has returned true, and always null for bodies without a cloud layer.
     */
    public static ResourceLocation clouds(StarSystem.Body body) {
        return CLOUDS.get(body);
    }

    public static ResourceLocation sky() {
        return sky;
    }

    public static ResourceLocation white() {
        return WHITE;
    }

    public static ResourceLocation glow() {
        return glow;
    }

    public static ResourceLocation sunGrain() {
        return sunGrain;
    }

    // ============================================================= baking

    private static Baked bake() {
        Map<StarSystem.Body, NativeImage> surface = new EnumMap<>(StarSystem.Body.class);
        Map<StarSystem.Body, NativeImage> clouds = new EnumMap<>(StarSystem.Body.class);
        for (StarSystem.Body b : StarSystem.Body.values()) {
            // PICTURES is set up when the class initialises, before any call to bake.
            String picture = PICTURES.get(b);
            NativeImage painted = picture == null ? null : painted(picture);
            surface.put(b, painted != null ? painted : bakePlanet(b));
            // The tournament ball gets the four-star ball's stars painted over its gold.
            if (b == StarSystem.Body.TOURNAMENT_BALL) fourStars(surface.get(b));
            // Painted bodies get no cloud layer, and neither does BEERUS. Vegeta is in PICTURES,
            // so bakeVegeta and its cloud layer are used only when vegeta.png cannot be read or is
            // not 3 x 2.
            if (b.kind == StarSystem.Kind.PLANET && b.air && painted == null && b != StarSystem.Body.BEERUS) {
                clouds.put(b, bakeClouds(b));
            }
        }
        // Sky, glow and sun grain are baked after every body, on the same worker.
        return new Baked(surface, clouds, bakeSky(), glowImage(), bakeSunGrain());
    }

    /** A red star pixel on gold: opaque, much redder than green, and with little blue. */
    static boolean starPixel(int r, int g, int b, int a) {
        // Arguments are in NativeImage order: r is the low byte and alpha the top byte.
        return a > 200 && r - g > 90 && b < 90;
    }

    /**
     * Copies the red star pixels of the four-star ball texture onto every face but the bottom
     * one; if the texture cannot be read, the ball stays plain gold.
     */
    private static void fourStars(NativeImage img) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("dmzsparking", "textures/environment/super_ball_4.png");
        try (InputStream in = Minecraft.m_91087_().m_91098_().m_215595_(id);
             NativeImage stars = NativeImage.m_85058_(in)) {
            // Only the star texture's width is read. Sampling is nearest-texel: with n = 64, x =
            // 100 reads column 25.
            int n = stars.m_84982_();
            // Face 1, the bottom (-Y), is skipped. Faces sit at column f % 3 and row f / 3 of the
            // 3 x 2 layout.
            for (int f : new int[]{0, 2, 3, 4, 5}) {
                int ox = (f % 3) * FACE_PX;
                int oy = (f / 3) * FACE_PX;
                for (int y = 0; y < FACE_PX; y++) {
                    for (int x = 0; x < FACE_PX; x++) {
                        int c = stars.m_84985_(x * n / FACE_PX, y * n / FACE_PX);
                        if (starPixel(c & 0xFF, (c >> 8) & 0xFF, (c >> 16) & 0xFF, c >>> 24)) {
                            // Copied star pixels are forced fully opaque.
                            img.m_84988_(ox + x, oy + y, c | 0xFF000000);
                        }
                    }
                }
            }
        } catch (Exception e) {
            DMZSparking.LOGGER.warn("[Space] the four-star ball's stars ({}) could not be read ({}) - it stays gold.", id, e.toString());
        }
    }

    /** The bodies with a painted picture; every other body is baked from block textures. */
    private static final Map<StarSystem.Body, String> PICTURES = Map.ofEntries(
            Map.entry(StarSystem.Body.VEGETA, "dmzsparking:textures/space/vegeta.png"),
            Map.entry(StarSystem.Body.EARTH, "dmzsparking:textures/space/earth.png"),
            Map.entry(StarSystem.Body.NAMEK, "dmzsparking:textures/space/namek.png"),
            Map.entry(StarSystem.Body.NEW_NAMEK, "dmzsparking:textures/space/new_namek.png"),
            Map.entry(StarSystem.Body.YARDRAT, "dmzsparking:textures/space/yardrat.png"),
            Map.entry(StarSystem.Body.VAMPA, "dmzsparking:textures/space/vampa.png"),
            Map.entry(StarSystem.Body.IMECKA, "dmzsparking:textures/space/imecka.png"),
            Map.entry(StarSystem.Body.LUUD, "dmzsparking:textures/space/luud.png"),
            Map.entry(StarSystem.Body.BEEHAY, "dmzsparking:textures/space/beehay.png"),
            Map.entry(StarSystem.Body.M2, "dmzsparking:textures/space/m2.png"),
            Map.entry(StarSystem.Body.TUFFLE, "dmzsparking:textures/space/tuffle.png"));

    /** The picture laid onto the six faces, or {@code null} when it cannot be read or is not 3 x 2 faces. */
    private static NativeImage painted(String name) {
        ResourceLocation id = ResourceLocation.m_135820_(name);
        try (InputStream in = Minecraft.m_91087_().m_91098_().m_215595_(id)) {
            NativeImage img = NativeImage.m_85058_(in);
            // 3 x 2 squares are exactly the six faces; any other shape is baked instead.
            if (img.m_84982_() * 2 != img.m_85084_() * 3) {
                DMZSparking.LOGGER.warn("[Space] {} is {}x{}, not 3 x 2 square faces - baking instead.", name, img.m_84982_(), img.m_85084_());
                img.close();
                return null;
            }
            return img;
        } catch (Exception e) {
            DMZSparking.LOGGER.warn("[Space] {} could not be read ({}) - baking instead.", name, e.toString());
            return null;
        }
    }

    /** The kind of ground a tile shows, picked by height, latitude and wetness. */
    private enum Ground { DEEP, SHALLOW, SHORE, LAND, FOREST, ROCK, SNOW }

    /**
     * The block tiles a body is made of.
     *
     * @return seven 4x4 tiles, in {@link Ground} order.
     */
    private static int[][] tiles(StarSystem.Body b) {
        // Both arrays must hold seven entries in Ground order, because bakePlanet picks
        // tiles[g.ordinal()].
        String[] names; // DEEP, SHALLOW, SHORE, LAND, FOREST, ROCK, SNOW
        int[] tints;    // -1 leaves a texture alone
        if (b == StarSystem.Body.MOON) {
            names = new String[]{"minecraft:block/smooth_basalt", "minecraft:block/basalt_top", "minecraft:block/tuff",
                    "minecraft:block/andesite", "minecraft:block/gravel", "minecraft:block/stone", "minecraft:block/calcite"};
            tints = new int[]{-1, -1, -1, -1, -1, -1, -1};
        } else if (b == StarSystem.Body.VEGETA_MOON_1 || b == StarSystem.Body.VEGETA_MOON_2) {
            // Each of Vegeta's moons is made of its own five blocks, reused across the seven grounds.
            String[] c = b == StarSystem.Body.VEGETA_MOON_1
                    ? new String[]{"yellow_terracotta", "packed_mud", "raw_gold_block", "brown_terracotta", "sandstone"}
                    : new String[]{"dripstone_block", "yellow_terracotta", "granite", "raw_copper_block", "sandstone"};
            // The order is DEEP = c[3], SHALLOW = c[1], SHORE = c[2], LAND = c[0], FOREST = c[1],
            // ROCK = c[3], SNOW = c[4].
            names = new String[]{"minecraft:block/" + c[3], "minecraft:block/" + c[1], "minecraft:block/" + c[2],
                    "minecraft:block/" + c[0], "minecraft:block/" + c[1], "minecraft:block/" + c[3],
                    "minecraft:block/" + c[4]};
            tints = new int[]{-1, -1, -1, -1, -1, -1, -1};
        } else if (b == StarSystem.Body.VEGETA) {
            names = new String[]{"minecraft:block/magma", "dragonminez:block/rocky_cobblestone", "dragonminez:block/rocky_dirt",
                    "dragonminez:block/rocky_dirt", "minecraft:block/coarse_dirt", "dragonminez:block/rocky_stone", "dragonminez:block/rocky_cobblestone"};
            tints = new int[]{-1, -1, -1, -1, -1, -1, -1};
        } else if (b == StarSystem.Body.NEW_NAMEK) {
            names = new String[]{"minecraft:block/water_still", "minecraft:block/water_still", "dragonminez:block/namek_dirt",
                    "dragonminez:block/namek_sacred_grass_block_top", "dragonminez:block/namek_ajissa_leaves", "dragonminez:block/namek_stone", "dragonminez:block/namek_grass_block_top"};
            tints = new int[]{0x3C9C8C, 0x86E0B0, -1, -1, -1, -1, -1};
        } else if (b == StarSystem.Body.BEERUS) {
            names = new String[]{"minecraft:block/water_still", "minecraft:block/water_still", "minecraft:block/sand",
                    "minecraft:block/grass_block_top", "minecraft:block/oak_leaves", "minecraft:block/purpur_block", "minecraft:block/amethyst_block"};
            tints = new int[]{0x4060C8, 0x5C88E0, -1, 0x68B48C, 0x4C8C78, -1, -1};
        } else if (b == StarSystem.Body.YARDRAT) {
            names = new String[]{"minecraft:block/water_still", "minecraft:block/water_still", "minecraft:block/clay",
                    "minecraft:block/moss_block", "minecraft:block/azalea_leaves", "minecraft:block/calcite", "minecraft:block/diorite"};
            tints = new int[]{0x50A0C0, 0x78C0D8, -1, -1, -1, -1, -1};
        } else if (b == StarSystem.Body.VAMPA) {
            names = new String[]{"minecraft:block/red_sand", "minecraft:block/sandstone", "minecraft:block/sand",
                    "minecraft:block/sand", "minecraft:block/terracotta", "minecraft:block/orange_terracotta", "minecraft:block/sandstone_top"};
            tints = new int[]{-1, -1, -1, -1, -1, -1, -1};
        } else if (b == StarSystem.Body.IMECKA) {
            names = new String[]{"minecraft:block/water_still", "minecraft:block/water_still", "minecraft:block/red_sand",
                    "minecraft:block/red_sand", "minecraft:block/prismarine", "minecraft:block/terracotta", "minecraft:block/calcite"};
            tints = new int[]{0x4FB8A8, 0x7FD8C0, -1, -1, -1, -1, -1};
        } else if (b == StarSystem.Body.ZUNO) {
            names = new String[]{"minecraft:block/water_still", "minecraft:block/water_still", "minecraft:block/stone",
                    "minecraft:block/orange_terracotta", "minecraft:block/acacia_leaves", "minecraft:block/andesite", "minecraft:block/calcite"};
            tints = new int[]{0x4F7FD8, 0x6F9FE8, -1, -1, 0xD8862A, -1, -1};
        } else if (b == StarSystem.Body.TOURNAMENT) {
            names = new String[]{"minecraft:block/tuff", "minecraft:block/deepslate", "minecraft:block/andesite",
                    "minecraft:block/tuff", "minecraft:block/packed_mud", "minecraft:block/stone", "minecraft:block/calcite"};
            tints = new int[]{-1, -1, -1, -1, -1, -1, -1};
        } else if (b == StarSystem.Body.TOURNAMENT_BALL) {
            names = new String[]{"minecraft:block/gold_block", "minecraft:block/raw_gold_block", "minecraft:block/gold_block",
                    "minecraft:block/gold_block", "minecraft:block/yellow_concrete", "minecraft:block/raw_gold_block",
                    "minecraft:block/gold_block"};
            tints = new int[]{-1, -1, -1, -1, -1, -1, -1};
        } else if (b == StarSystem.Body.NEW_VEGETA) {
            names = new String[]{"minecraft:block/water_still", "minecraft:block/water_still", "minecraft:block/gravel",
                    "minecraft:block/grass_block_top", "minecraft:block/spruce_leaves", "minecraft:block/stone", "minecraft:block/snow"};
            tints = new int[]{0x3F6FC8, 0x5F8FD8, -1, 0x6A9A5A, 0x4A7A4A, -1, -1};
        } else if (b == StarSystem.Body.LUUD) {
            names = new String[]{"minecraft:block/orange_terracotta", "minecraft:block/terracotta", "minecraft:block/red_sand",
                    "minecraft:block/orange_terracotta", "minecraft:block/calcite", "minecraft:block/brown_terracotta", "minecraft:block/calcite"};
            tints = new int[]{-1, -1, -1, -1, -1, -1, -1};
        } else if (b == StarSystem.Body.BEEHAY) {
            names = new String[]{"minecraft:block/light_blue_terracotta", "minecraft:block/cyan_terracotta", "minecraft:block/light_blue_terracotta",
                    "minecraft:block/blue_terracotta", "minecraft:block/calcite", "minecraft:block/cyan_terracotta", "minecraft:block/calcite"};
            tints = new int[]{-1, -1, -1, -1, -1, -1, -1};
        } else if (b == StarSystem.Body.M2) {
            names = new String[]{"minecraft:block/polished_diorite", "minecraft:block/smooth_stone", "minecraft:block/polished_diorite",
                    "minecraft:block/moss_block", "minecraft:block/calcite", "minecraft:block/polished_andesite", "minecraft:block/calcite"};
            tints = new int[]{-1, -1, -1, -1, -1, -1, -1};
        } else if (b == StarSystem.Body.TUFFLE) {
            names = new String[]{"minecraft:block/pink_terracotta", "minecraft:block/white_terracotta", "minecraft:block/magenta_terracotta",
                    "minecraft:block/pink_terracotta", "minecraft:block/calcite", "minecraft:block/white_terracotta", "minecraft:block/calcite"};
            tints = new int[]{-1, -1, -1, -1, -1, -1, -1};
        } else {
            // This branch covers NAMEK and every body not named above.
            boolean namek = b == StarSystem.Body.NAMEK;
            names = namek ? new String[]{"minecraft:block/water_still", "minecraft:block/water_still",
                    "dragonminez:block/namek_dirt", "dragonminez:block/namek_grass_block_top", "dragonminez:block/namek_ajissa_leaves", "dragonminez:block/namek_stone", "dragonminez:block/namek_sacred_grass_block_top"}
                    : new String[]{"minecraft:block/water_still", "minecraft:block/water_still", "minecraft:block/sand",
                    "minecraft:block/grass_block_top", "minecraft:block/oak_leaves", "minecraft:block/stone", "minecraft:block/snow"};
            // Namek tints only its water; the Namek blocks keep their own colours.
            tints = namek ? new int[]{0x46AA78, 0x97ED72, -1, -1, -1, -1, -1}
                    : new int[]{0x2850BE, 0x4682E1, -1, 0x7CBD5A, 0x468C32, -1, -1};
        }
        int[][] out = new int[names.length][];
        for (int i = 0; i < names.length; i++) out[i] = small(names[i], tints[i]);
        return out;
    }

    /**
     * Reads one block texture down to a 4x4 of averages, so each tile keeps the colour of the
     * block it stands for and none of its detail. A block that cannot be read falls back to a
     * flat colour: the tint, or grey.
     */
    private static int[] small(String name, int tint) {
        int[] out = new int[16];
        // "ns:block/x" becomes "ns:textures/block/x.png".
        ResourceLocation id = ResourceLocation.m_135820_(name.replace(":block/", ":textures/block/") + ".png");
        try (InputStream in = Minecraft.m_91087_().m_91098_().m_215595_(id);
             NativeImage img = NativeImage.m_85058_(in)) {
            int n = img.m_84982_();
            // Only the width is read, so only the top width-by-width square of a taller texture is
            // averaged. A 16-wide texture gives 4x4-texel cells.
            int cell = Math.max(1, n / 4);
            long[] sum = new long[4];
            for (int ty = 0; ty < 4; ty++) {
                for (int tx = 0; tx < 4; tx++) {
                    long r = 0, g = 0, b = 0, c = 0;
                    for (int y = ty * cell; y < (ty + 1) * cell; y++) {
                        for (int x = tx * cell; x < (tx + 1) * cell; x++) {
                            int px = img.m_84985_(x, y);
                            // Pixels with alpha under 20 add nothing, so a cell made only of such
                            // pixels is left empty.
                            if ((px >>> 24) < 20) continue; // skip nearly transparent pixels
                            r += px & 0xFF;
                            g += (px >> 8) & 0xFF;
                            b += (px >> 16) & 0xFF;
                            c++;
                        }
                    }
                    if (c == 0) {
                        // 0 marks a cell with no counted pixel. A real average can never be 0,
                        // because abgr always sets alpha 0xFF.
                        out[ty * 4 + tx] = 0; // the mean below can stand in here
                        continue;
                    }
                    // The block mean averages the per-cell means, so each counted cell weighs the
                    // same whatever its pixel count.
                    sum[0] += r / c;
                    sum[1] += g / c;
                    sum[2] += b / c;
                    sum[3]++;
                    out[ty * 4 + tx] = abgr((int) (r / c), (int) (g / c), (int) (b / c));
                }
            }
            // Empty cells get a darker shade of the block's mean colour.
            int mr = (int) (sum[0] / Math.max(1, sum[3])), mg = (int) (sum[1] / Math.max(1, sum[3])), mb = (int) (sum[2] / Math.max(1, sum[3]));
            for (int i = 0; i < out.length; i++) {
                // If every cell was empty, the count is 0, Math.max keeps the division legal, and
                // the mean is black.
                if (out[i] == 0) out[i] = abgr(mr * 85 / 100, mg * 85 / 100, mb * 85 / 100);
                if (tint >= 0) {
                    // Grey-drawn textures such as water, grass and leaves are dyed with the tint.
                    int c = out[i];
                    // The tint is 0xRRGGBB and scales the cell's grey so that a grey of 200 gives
                    // the tint itself. For example, grey 160 with 0x2850BE gives r 32, g 64, b
                    // 152; greys above 200 can clip at 255.
                    int grey = ((c & 0xFF) + ((c >> 8) & 0xFF) + ((c >> 16) & 0xFF)) / 3;
                    out[i] = abgr(Math.min(255, grey * ((tint >> 16) & 0xFF) / 200),
                            Math.min(255, grey * ((tint >> 8) & 0xFF) / 200),
                            Math.min(255, grey * (tint & 0xFF) / 200));
                }
            }
        } catch (Exception e) {
            // A block that will not read still has a colour - never a hole where a planet went.
            int c = tint >= 0 ? tint : 0x808080;
            // The tint is RRGGBB but abgr wants separate channels, hence the split; 0x808080 is
            // the grey used when there is no tint.
            Arrays.fill(out, abgr((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF));
        }
        return out;
    }

    private static NativeImage bakePlanet(StarSystem.Body body) {
        // Vegeta is tiled from its own precomputed terrain and cloud map.
        if (body == StarSystem.Body.VEGETA) return bakeVegeta();
        int[][] tiles = tiles(body);
        // 768 x 512 is 3 x 2 faces of FACE_PX (256); it must follow FACE_PX.
        NativeImage img = new NativeImage(768, 512, false);

        // The seeds come from the enum ordinal, so reordering StarSystem.Body changes every baked
        // body's terrain and clouds.
        Noise3 noise = new Noise3(body.ordinal() * 7919L + 11L);
        // Same seed as bakeClouds, and the fbm arguments and the (v - 0.55) * 4 clamp below match
        // it. That is why the shadows sit under the clouds; change both together.
        Noise3 cloudNoise = new Noise3(body.ordinal() * 104729L + 3L);
        double seed = body == StarSystem.Body.NAMEK ? 17
                : body == StarSystem.Body.MOON ? 29
                : body == StarSystem.Body.EARTH ? 3
                : 41 + body.ordinal() * 13.0;

        double water = body.water();
        // 24576 = 6 faces x 64 x 64 tiles. It must follow TILES, and index k = (f * TILES + i) *
        // TILES + j.
        double[] heights = new double[24576];
        double[] wet = new double[heights.length];
        double[] lat = new double[heights.length];
        for (int f = 0; f < 6; f++) {
            for (int i = 0; i < TILES; i++) {
                for (int j = 0; j < TILES; j++) {
                    Vec3 d = direction(f, (i + 0.5) / TILES * 2 - 1, (j + 0.5) / TILES * 2 - 1);
                    int k = (f * TILES + i) * TILES + j;
                    heights[k] = noise.fbm(d.f_82479_ * 4 + seed, d.f_82480_ * 4 + seed, d.f_82481_ * 4 + seed, 0.55, 5);
                    wet[k] = noise.fbm(d.f_82479_ * 4 + seed + 11.3, d.f_82480_ * 4 + seed + 11.3, d.f_82481_ * 4 + seed + 11.3, 0.9, 3);
                    // d is not normalised, so it is normalised here before |z| is taken as the
                    // latitude.
                    lat[k] = Math.abs(d.m_82541_().f_82481_);
                }
            }
        }
        // Sea level is the height below which the body's water fraction of tiles lies.
        double[] sorted = heights.clone();
        Arrays.sort(sorted);
        // With water 0.3, index round(0.3 * 24576) = 7373. Water 1 is clamped to the last index.
        // With water 0 the lowest tile sits at h = 0, which is SHORE, so there are no sea tiles.
        double sea = sorted[(int) Math.min(sorted.length - 1, Math.round(water * sorted.length))];

        // Fixed seed, one draw per tile in loop order, so the shading is the same on every bake.
        // Changing the loop order changes which tile gets which shade.
        Random jitter = new Random(5);
        for (int f = 0; f < 6; f++) {
            int ox = (f % 3) * FACE_PX, oy = (f / 3) * FACE_PX;
            for (int i = 0; i < TILES; i++) {
                for (int j = 0; j < TILES; j++) {
                    int k = (f * TILES + i) * TILES + j;
                    double h = heights[k] - sea;

                    Ground g;
                    if (h < -0.06) g = Ground.DEEP;
                    else if (h < 0.0) g = Ground.SHALLOW;
                    else if (h < 0.015) g = Ground.SHORE;
                    else if (lat[k] > 0.86 || h > 0.20) g = Ground.SNOW;
                    else if (h > 0.13) g = Ground.ROCK;
                    else if (wet[k] > 0.56) g = Ground.FOREST;
                    else g = Ground.LAND;

                    int[] tile = tiles[g.ordinal()];
                    // Shade runs 0.9 to 1.0, up to 1.1 on face edges. abgr clamps anything pushed
                    // past 255.
                    double shade = 0.9 + 0.1 * jitter.nextDouble();
                    // Tiles on a face's edge are drawn a little brighter.
                    if (i == 0 || j == 0 || i == TILES - 1 || j == TILES - 1) shade *= 1.1;

                    // Planets with air get cloud shadows, from the same noise as their cloud layer.
                    if (body.kind == StarSystem.Kind.PLANET && body.air) {
                        Vec3 d = direction(f, (i + 0.5) / TILES * 2 - 1, (j + 0.5) / TILES * 2 - 1);
                        double cloud = cloudNoise.fbm(d.f_82479_ * 2.2 + 40, d.f_82480_ * 2.2 + 40, d.f_82481_ * 2.2 + 40, 1.0, 4);
                        // Cloud opacity is clamped to 0..0.85, so the deepest shadow multiplies by
                        // 1 - 0.35 * 0.85, about 0.70.
                        shade *= 1.0 - 0.35 * Math.max(0.0, Math.min(0.85, (cloud - 0.55) * 4.0));
                    }

                    for (int ty = 0; ty < TILE_PX; ty++) {
                        for (int tx = 0; tx < TILE_PX; tx++) {
                            int c = tile[ty * TILE_PX + tx];
                            // i steps along x and j along y within a face; each tile is written
                            // row by row from its 16 texels.
                            img.m_84988_(ox + i * TILE_PX + tx, oy + j * TILE_PX + ty, abgr(
                                    (int) ((c & 0xFF) * shade),
                                    (int) (((c >> 8) & 0xFF) * shade),
                                    (int) (((c >> 16) & 0xFF) * shade)));
                        }
                    }
                }
            }
        }
        return img;
    }

    /** Vegeta, tiled from its own map: the kinds of ground, shaded by its cloud cover. */
    private static NativeImage bakeVegeta() {
        NativeImage img = new NativeImage(768, 512, false);
        // kinds and cloud are indexed below with TILES, so VEGETA_CLOUD_CELLS must equal TILES.
        // per is then 1.
        VegetaLook.Tile[] kinds = VegetaLook.tiles(VEGETA_CLOUD_CELLS);
        float[] cloud = VegetaLook.clouds(VEGETA_CLOUD_CELLS);

        int[][] tiles = new int[VegetaLook.Tile.values().length][];
        tiles[VegetaLook.Tile.DEEP.ordinal()] = small("minecraft:block/water_still", 0x223478);
        tiles[VegetaLook.Tile.SEA.ordinal()] = small("minecraft:block/water_still", 0x3696B2);
        tiles[VegetaLook.Tile.SHALLOW.ordinal()] = small("minecraft:block/water_still", 0x64CDD4);
        tiles[VegetaLook.Tile.EDGE.ordinal()] = small("minecraft:block/coarse_dirt", -1);
        tiles[VegetaLook.Tile.DRIPSTONE.ordinal()] = small("minecraft:block/dripstone_block", -1);
        tiles[VegetaLook.Tile.PACKED_MUD.ordinal()] = small("minecraft:block/packed_mud", -1);
        tiles[VegetaLook.Tile.LIGHT_GRAY_TERRACOTTA.ordinal()] = small("minecraft:block/light_gray_terracotta", -1);
        tiles[VegetaLook.Tile.COARSE_DIRT.ordinal()] = small("minecraft:block/coarse_dirt", -1);

        Random jitter = new Random(5);
        int per = TILES / VEGETA_CLOUD_CELLS;
        for (int f = 0; f < 6; f++) {
            int ox = (f % 3) * FACE_PX, oy = (f / 3) * FACE_PX;
            for (int i = 0; i < TILES; i++) {
                for (int j = 0; j < TILES; j++) {
                    int k = (f * TILES + i) * TILES + j;
                    int[] tile = tiles[kinds[k].ordinal()];
                    double shade = 0.9 + 0.1 * jitter.nextDouble();
                    if (i == 0 || j == 0 || i == TILES - 1 || j == TILES - 1) shade *= 1.1;
                    // Shadow of the same cloud cover that bakeClouds draws above it.
                    shade *= 1.0 - 0.35 * cloud[(f * TILES + i * per) * TILES + j * per];
                    for (int ty = 0; ty < TILE_PX; ty++) {
                        for (int tx = 0; tx < TILE_PX; tx++) {
                            int c = tile[ty * TILE_PX + tx];
                            img.m_84988_(ox + i * TILE_PX + tx, oy + j * TILE_PX + ty, abgr(
                                    (int) ((c & 0xFF) * shade),
                                    (int) (((c >> 8) & 0xFF) * shade),
                                    (int) (((c >> 16) & 0xFF) * shade)));
                        }
                    }
                }
            }
        }
        return img;
    }

    private static NativeImage bakeClouds(StarSystem.Body body) {
        if (body == StarSystem.Body.VEGETA) {
            // The same cloud cover that shades Vegeta's ground, drawn as cloud above it.
            NativeImage img = new NativeImage(CLOUD_PX * 3, CLOUD_PX * 2, false);
            float[] cover = VegetaLook.clouds(VEGETA_CLOUD_CELLS);
            // 128 / 64 = 2 texels per cell.
            int cellPx = CLOUD_PX / VEGETA_CLOUD_CELLS;
            for (int f = 0; f < 6; f++) {
                for (int i = 0; i < VEGETA_CLOUD_CELLS; i++) {
                    for (int j = 0; j < VEGETA_CLOUD_CELLS; j++) {
                        // A cover of 0.5 gives alpha 127.
                        int a = (int) (cover[(f * VEGETA_CLOUD_CELLS + i) * VEGETA_CLOUD_CELLS + j] * 255.0F);
                        for (int y = 0; y < cellPx; y++) for (int x = 0; x < cellPx; x++) {
                            // The low 24 bits are colour in NativeImage's BGR order, not RGB.
                            img.m_84988_((f % 3) * CLOUD_PX + i * cellPx + x, (f / 3) * CLOUD_PX + j * cellPx + y, (a << 24) | 0xF6F0D6);
                        }
                    }
                }
            }
            return img;
        }
        NativeImage img = new NativeImage(CLOUD_PX * 3, CLOUD_PX * 2, false);
        Noise3 noise = new Noise3(body.ordinal() * 104729L + 3L);
        // 32 cells of 4 texels fill the 128-texel face.
        final int cells = 32;
        int cellPx = CLOUD_PX / cells;
        for (int f = 0; f < 6; f++) {
            for (int i = 0; i < cells; i++) {
                for (int j = 0; j < cells; j++) {
                    Vec3 d = direction(f, (i + 0.5) / cells * 2 - 1, (j + 0.5) / cells * 2 - 1);
                    double v = noise.fbm(d.f_82479_ * 2.2 + 40, d.f_82480_ * 2.2 + 40, d.f_82481_ * 2.2 + 40, 1.0, 4);
                    // Clear at or below v = 0.55, at most 0.85 * 255 = 216 alpha; v = 0.7 gives
                    // 153.
                    int a = (int) (Math.max(0.0, Math.min(0.85, (v - 0.55) * 4.0)) * 255);
                    for (int y = 0; y < cellPx; y++) for (int x = 0; x < cellPx; x++) {
                        img.m_84988_((f % 3) * CLOUD_PX + i * cellPx + x, (f / 3) * CLOUD_PX + j * cellPx + y, (a << 24) | 0xFAF8F6);
                    }
                }
            }
        }
        return img;
    }

    /**
     * The sky: a dark background with a galactic band, a few faint nebulae and a scatter of
     * stars, drawn onto the six faces of a cube around the camera.
     */
    private static NativeImage bakeSky() {
        NativeImage img = new NativeImage(SKY_PX * 3, SKY_PX * 2, false);
        Noise3 noise = new Noise3(4242L);
        // The plane of the "galaxy".
        Vec3 pole = new Vec3(0.25, 0.88, 0.4).m_82541_();
        // Faint coloured clouds: a teal one, a purple one and a warm one.
        Vec3[] nebula = {
                new Vec3(0.8, 0.2, -0.55).m_82541_(),
                new Vec3(-0.6, -0.3, 0.7).m_82541_(),
                new Vec3(-0.2, 0.5, -0.85).m_82541_()};
        double[][] nebulaColour = {{0.10, 0.45, 0.55}, {0.50, 0.15, 0.45}, {0.55, 0.30, 0.12}};
        double[] nebulaWidth = {0.35, 0.30, 0.25};

        for (int f = 0; f < 6; f++) {
            for (int y = 0; y < SKY_PX; y++) {
                for (int x = 0; x < SKY_PX; x++) {
                    // Normalised here so the dot products below are cosines.
                    Vec3 d = direction(f, (x + 0.5) / SKY_PX * 2 - 1, (y + 0.5) / SKY_PX * 2 - 1).m_82541_();

                    // The galactic band: brightest where the sky runs along the plane, mottled by noise.
                    double band = Math.exp(-Math.pow(d.m_82526_(pole) / 0.17, 2));
                    double r = 0.012, g = 0.014, b = 0.030;
                    // band > 0.01 keeps |dot| under about 0.365 (0.17 x 2.146). Outside it the fbm
                    // calls are skipped and only the background remains.
                    if (band > 0.01) {
                        double structure = noise.fbm(d.f_82479_ * 3 + 5, d.f_82480_ * 3 + 5, d.f_82481_ * 3 + 5, 1.0, 5);
                        double dust = noise.fbm(d.f_82479_ * 6 + 9, d.f_82480_ * 6 + 9, d.f_82481_ * 6 + 9, 1.0, 4);
                        double light = band * (0.55 + 0.9 * structure) * Math.max(0.0, Math.min(1.0, 1.2 - dust * 1.4 * band));
                        r += light * 0.42;
                        g += light * 0.40;
                        b += light * 0.52;
                    }

                    for (int n = 0; n < nebula.length; n++) {
                        // At the nebula's centre near is 1. It drops below 0.01 once 1 - cos
                        // passes about 0.77 x its width, e.g. 0.27 for the first.
                        double near = Math.exp(-Math.pow((1.0 - d.m_82526_(nebula[n])) / nebulaWidth[n], 1) * 6.0);
                        if (near > 0.01) {
                            // All three nebulae are mottled by the same noise field.
                            double cloud = near * noise.fbm(d.f_82479_ * 4 + 2, d.f_82480_ * 4 + 2, d.f_82481_ * 4 + 2, 1.0, 4) * 0.9;
                            r += cloud * nebulaColour[n][0];
                            g += cloud * nebulaColour[n][1];
                            b += cloud * nebulaColour[n][2];
                        }
                    }

                    img.m_84988_((f % 3) * SKY_PX + x, (f / 3) * SKY_PX + y, abgr(c255(r), c255(g), c255(b)));
                }
            }
        }

        // The stars: mostly dim and white-blue, a few bright and warm, denser along the band.
        Random random = new Random(77L);
        // 9000 tries. The test below keeps every star on the band's plane but only 35% far from
        // it.
        int stars = 9000;
        for (int s = 0; s < stars; s++) {
            // A normalised vector of three Gaussians points evenly over the sphere.
            Vec3 v = new Vec3(random.nextGaussian(), random.nextGaussian(), random.nextGaussian()).m_82541_();
            // Thin out the stars away from the band.
            if (random.nextDouble() > 0.35 + 0.65 * Math.exp(-Math.pow(v.m_82526_(pole) / 0.25, 2))) continue;
            // bright lies in [0.25, 1.85); the cube makes dim stars common. Only about 22% pass
            // 1.0 and get a cross.
            double bright = Math.pow(random.nextDouble(), 3.0) * 1.6 + 0.25;
            double t = random.nextDouble();
            double[] c = t < 0.15 ? new double[]{1.0, 0.72, 0.5}
                    : t < 0.35 ? new double[]{1.0, 0.93, 0.8}
                    : t < 0.85 ? new double[]{0.95, 0.97, 1.0}
                    : new double[]{0.7, 0.8, 1.0};
            star(img, v, c, bright);
            // The brighter ones get a small, dimmer cross around them.
            if (bright > 1.0) {
                // At a face centre 0.0018 moves about 0.46 pixel (0.0018 x 256), so a cross point
                // lands on the same pixel or a neighbour.
                for (double[] o : new double[][]{{0.0018, 0, 0}, {-0.0018, 0, 0}, {0, 0.0018, 0}, {0, -0.0018, 0}, {0, 0, 0.0018}, {0, 0, -0.0018}}) {
                    star(img, v.m_82520_(o[0], o[1], o[2]).m_82541_(), c, bright * 0.35);
                }
            }
        }
        return img;
    }

    /** One star, added into whichever face of the sky it lands in. */
    private static void star(NativeImage img, Vec3 v, double[] c, double bright) {
        int f;
        double ax = Math.abs(v.f_82479_), ay = Math.abs(v.f_82480_), az = Math.abs(v.f_82481_);
        // Ties go to Y, then X, matching the AXES face order.
        if (ay >= ax && ay >= az) f = v.f_82480_ > 0 ? 0 : 1;
        else if (ax >= az) f = v.f_82479_ > 0 ? 2 : 3;
        else f = v.f_82481_ > 0 ? 4 : 5;
        // Project onto the face (divide by the dominant axis), then into pixels.
        double[] a = AXES[f];
        // along is |dominant component|, never 0 for a unit v, so the division is defined.
        double along = v.f_82479_ * a[0] + v.f_82480_ * a[1] + v.f_82481_ * a[2];
        Vec3 point = v.m_82490_(1.0 / along);
        double[] t1 = TANGENTS[f][0], t2 = TANGENTS[f][1];
        double u = point.f_82479_ * t1[0] + point.f_82480_ * t1[1] + point.f_82481_ * t1[2];
        double w = point.f_82479_ * t2[0] + point.f_82480_ * t2[1] + point.f_82481_ * t2[2];
        // u = 1 would give x = 512; the clamp keeps it on the face.
        int x = (int) Math.min(SKY_PX - 1, Math.max(0, (u + 1) / 2 * SKY_PX));
        int y = (int) Math.min(SKY_PX - 1, Math.max(0, (w + 1) / 2 * SKY_PX));
        int px = (f % 3) * SKY_PX + x, py = (f / 3) * SKY_PX + y;
        // Each channel keeps the larger of old and new, so a star never darkens the sky and
        // overlaps do not add up.
        int old = img.m_84985_(px, py);
        img.m_84988_(px, py, abgr(
                Math.max(old & 0xFF, c255(c[0] * bright)),
                Math.max((old >> 8) & 0xFF, c255(c[1] * bright)),
                Math.max((old >> 16) & 0xFF, c255(c[2] * bright))));
    }

    /**
     * The sun's surface as a grey cube map: broad mottling plus finer grain, a little darker
     * towards the edges of each face.
     */
    private static NativeImage bakeSunGrain() {
        final int cells = 48, cellPx = 4;
        // 48 x 4 = 192 texels a face, so the sun grain is 576 x 384, not FACE_PX-based.
        int face = cells * cellPx;
        NativeImage img = new NativeImage(face * 3, face * 2, false);
        Noise3 big = new Noise3(9001L), fine = new Noise3(9002L);
        for (int f = 0; f < 6; f++) {
            for (int i = 0; i < cells; i++) {
                for (int j = 0; j < cells; j++) {
                    double u = (i + 0.5) / cells * 2 - 1, v = (j + 0.5) / cells * 2 - 1;
                    Vec3 d = direction(f, u, v);
                    // Broad blotches carry the variation; finer noise adds the granulation.
                    double g = 0.72 + 0.22 * big.fbm(d.f_82479_ * 2.5, d.f_82480_ * 2.5, d.f_82481_ * 2.5, 1.0, 3)
                            + 0.12 * fine.fbm(d.f_82479_ * 9 + 7, d.f_82480_ * 9 + 7, d.f_82481_ * 9 + 7, 1.0, 2);
                    // A faint darkening away from the face centre.
                    double middle = 1.0 - Math.min(1.0, Math.hypot(u, v) / 1.414);
                    // The brightness factor runs from 0.8 at corners to 1.1 at the centre; the
                    // result is clamped to 1.
                    int c = c255(Math.min(1.0, g * (0.8 + 0.3 * middle)));
                    for (int y = 0; y < cellPx; y++) for (int x = 0; x < cellPx; x++) {
                        img.m_84988_((f % 3) * face + i * cellPx + x, (f / 3) * face + j * cellPx + y,
                                0xFF000000 | (c << 16) | (c << 8) | c);
                    }
                }
            }
        }
        return img;
    }

    /** A soft white disc with a bright core. */
    private static NativeImage glowImage() {
        int n = 128;
        NativeImage img = new NativeImage(n, n, false);
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                // The +0.5 centres each pixel. r is 0 at the middle, 1 at the edge midpoints and
                // about 1.41 at the corners.
                double r = Math.hypot(x - n / 2.0 + 0.5, y - n / 2.0 + 0.5) / (n / 2.0);
                // A bright core and a wide soft fall-off.
                double v = Math.max(0.0, Math.exp(-r * r * 9.0) + 0.35 * Math.exp(-r * 4.0) - 0.02 * r);
                int c = c255(Math.min(1.0, v));
                img.m_84988_(x, y, 0xFF000000 | (c << 16) | (c << 8) | c);
            }
        }
        return img;
    }

    // ============================================================= helpers for callers

    /** Face index, u and v in [-1, 1] -> the (unnormalized) direction through that point of the cube face. */
    public static Vec3 direction(int f, double u, double v) {
        // The result has length at least 1; star() inverts this by dividing by the dominant
        // component.
        double[] a = AXES[f], t1 = TANGENTS[f][0], t2 = TANGENTS[f][1];
        return new Vec3(a[0] + t1[0] * u + t2[0] * v,
                a[1] + t1[1] * u + t2[1] * v,
                a[2] + t1[2] * u + t2[2] * v);
    }

    private static int c255(double v) {
        // Rounds, then clamps to 0..255, so out-of-range light is safe to pass.
        return (int) Math.max(0L, Math.min(255L, Math.round(v * 255)));
    }

    /** Packs r, g and b, clamped, into an opaque pixel in NativeImage's ABGR order. */
    private static int abgr(int r, int g, int b) {
        // Red goes in the low byte and alpha is always 0xFF.
        return 0xFF000000 | (Math.max(0, Math.min(255, b)) << 16) | (Math.max(0, Math.min(255, g)) << 8) | Math.max(0, Math.min(255, r));
    }
}
