/*
 * Registers special effects for the future_earth dimension that draw a six-face sky box for one of
 * two moods and return that mood's fixed fog entry. mood selects the textures and fog entry used
 * on the next frame. A failure while drawing sets a static flag that makes every later frame fall
 * back to the default sky.
 */
package com.nornelio.dmzsparking.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.nornelio.dmzsparking.DMZSparking;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * The sky of the future_earth dimension: six cube-map faces per sky mood drawn through {@link VoidSky},
 * over a fog colour that belongs to the mood. If drawing fails once, the plain sky is used from then on.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FutureSky
{
    private static final String[] FACES = {"up", "down", "north", "south", "east", "west"};
    /**
     * Indexed [mood][face], two moods by six faces, and filled by the static block below.
     */
    private static final ResourceLocation[][] TEXTURES = new ResourceLocation[2][FACES.length];
    /** Fog colour per sky mood. */
    private static final Vec3[] FOG = {new Vec3(0.20, 0.17, 0.30), new Vec3(0.27, 0.37, 0.25)};

    static
    {
        // The order of this array gives the mood numbers: trunks is 0 and black is 1.
        String[] moods = {"trunks", "black"};
        for (int m = 0; m < moods.length; m++)
        {
            for (int f = 0; f < FACES.length; f++)
            {
                TEXTURES[m][f] = ResourceLocation.fromNamespaceAndPath("dmzsparking",
                    "textures/environment/future_sky_" + moods[m] + "_" + FACES[f] + ".png");
            }
        }
    }

    /** 0 = trunks sky (default), 1 = black sky. */
    private static volatile int mood;

    private static boolean failed;

    private FutureSky() {}

    public static void mood(int which)
    {
        // Any value other than 1 falls back to 0, so mood always indexes FOG and TEXTURES in
        // range.
        mood = which == 1 ? 1 : 0;
    }

    @SubscribeEvent
    public static void register(RegisterDimensionSpecialEffectsEvent event)
    {
        event.register(ResourceLocation.fromNamespaceAndPath("dmzsparking", "future_earth"), new Effects());
    }

    private static final class Effects extends DimensionSpecialEffects
    {
        Effects()
        {
            super(Float.NaN, true, SkyType.NONE, false, false);
        }

        @Override
        public Vec3 m_5927_(Vec3 color, float brightness)
        {
            // Returns the current mood's FOG entry and ignores both arguments.
            return FOG[mood];
        }

        @Override
        public boolean m_5781_(int x, int z)
        {
            return false;
        }

        @Override
        public boolean renderSky(ClientLevel level, int ticks, float partial, PoseStack pose, Camera camera, Matrix4f projection, boolean foggy, Runnable setupFog)
        {
            // Returning true tells the game the sky is handled, while false leaves it to the
            // default drawing; failed is never reset, so the fallback lasts.
            if (failed) return false;
            try
            {
                VoidSky.drawAll(pose, TEXTURES[mood]);
                return true;
            }
            catch (Throwable t)
            {
                failed = true;
                DMZSparking.LOGGER.error("[Future] Sky could not be drawn - the plain sky stays.", t);
                return false;
            }
        }
    }
}
