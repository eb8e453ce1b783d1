/*
 * Registers sky effects for six fixed mod dimensions and for broly_field, and draws each sky as a
 * six-texture cube through VoidSky. register creates one Effects instance per dimension id. On
 * every frame, renderSky picks a sky name: the dimension's own name, or for broly_field one chosen
 * from player tags and the camera position. It caches the six texture locations per name and
 * passes them to VoidSky.drawAll. Any throwable sets that instance's failed flag, and from then on
 * renderSky returns false without trying again.
 */
package com.nornelio.dmzsparking.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.nornelio.dmzsparking.DMZSparking;
import com.nornelio.dmzsparking.place.BrolyField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The skies of the mod's own dimensions.
 *
 * <p>Each sky is a cube of six pictures, found at
 * assets/dmzsparking/textures/environment/sky_&lt;name&gt;_&lt;face&gt;.png.
 * The broly_field picks its cube from the player's tags and the camera
 * position.
 *
 * <p>The effects are registered once per such dimension - its sky type
 * is NONE, the sky is drawn by VoidSky. renderSky returns false once
 * drawing has failed: then the plain sky stays.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PlaceSky {

    private PlaceSky() {}

    /**
     * The index order of every cube array follows this list, so reordering it changes the face for
     * which each texture is passed to drawAll.
     */
    private static final String[] FACES = {"up", "down", "north", "south", "east", "west"};

    /**
     * broly_field is left out here because register adds it separately.
     */
    private static final List<String> WORLDS = List.of(
    	"universal_arena", "sacred_world_u10", "zuno_planet", "zeno_palace", "null_realm",
    	"new_planet_vegeta"
    );

    /**
     * Tag names looked up on the local player; their presence is passed to BrolyField.sky as two
     * flags.
     */
    private static final String DARK = "dmzsparking.broly_sky_dunkel";
	private static final String EMBER = "dmzsparking.broly_sky_glut";

	/**
	 * For example, cube("zuno_planet")[2] is
	 * dmzsparking:textures/environment/sky_zuno_planet_north.png; nothing checks that the file
	 * exists.
	 */
	static ResourceLocation[] cube(String name) {
        ResourceLocation[] out = new ResourceLocation[FACES.length];
        for (int f = 0; f < FACES.length; f++) {
            out[f] = ResourceLocation.fromNamespaceAndPath("dmzsparking",
                    "textures/environment/sky_" + name + "_" + FACES[f] + ".png");
        }
        return out;
    }

    @SubscribeEvent
    public static void register(RegisterDimensionSpecialEffectsEvent event) {
        for (String world : WORLDS) {
            event.register(
                ResourceLocation.fromNamespaceAndPath("dmzsparking", world),
                new Effects(world));
        }
// broly_field gets its own Effects, whose renderSky resolves the sky name anew on every frame.
event.register(ResourceLocation.fromNamespaceAndPath("dmzsparking", "broly_field"),
    new Effects("broly_field"));
}

    private static final class Effects extends DimensionSpecialEffects {

        private final String world;
        /**
         * Filled lazily per sky name: a fixed world holds one entry, while broly_field holds one
         * for each name BrolyField.sky has returned.
         */
        private final Map<String, ResourceLocation[]> cubes = new HashMap<>();
        /**
         * Set once on the first failure and never cleared for this instance.
         */
        private boolean failed;

        Effects(String world) {
            // A NaN cloud height, which vanilla treats as no clouds, and sky type NONE leave the
            // vanilla sky undrawn.
            super(Float.NaN, true, DimensionSpecialEffects.SkyType.NONE, false, false);
            this.world = world;
        }

        @Override
        public Vec3 m_5927_(Vec3 fog, float brightness) {
            return fog;
        }

        @Override
        public boolean m_5781_(int x, int z) {
            return false;
        }

        @Override
		public boolean renderSky(ClientLevel level, int ticks, float partialTick,
				PoseStack stack, Camera camera,
				Matrix4f projection, boolean foggy, Runnable setupFog) {
    	if (failed) return false;
        try {
            String name = world;
            if ("broly_field".equals(world)) {

                LocalPlayer player = Minecraft.m_91087_().f_91074_;
                // Without a local player the tag set is empty, so both flags come out false.
                Set<String> tags = player == null ? Set.of() : player.m_19880_();
                // Height and z are taken from the camera, not from the player's feet.
                Vec3 eye = camera.m_90583_();
                name = BrolyField.sky(
                    tags.contains(DARK), tags.contains(EMBER),
                    eye.f_82480_, eye.f_82481_);
            }
            // computeIfAbsent builds the six locations only on the first use of a name.
            VoidSky.drawAll(stack, cubes.computeIfAbsent(name, PlaceSky::cube));
            return true;
        } catch (Throwable t) {
            failed = true;
            DMZSparking.LOGGER.error(
                    "[Places] The sky of {} could not be drawn - the plain sky stays.",
                    world, t);
            return false;
        }
    }
    }
}
