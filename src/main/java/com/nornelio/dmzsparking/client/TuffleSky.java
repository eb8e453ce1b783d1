/*
 * Registers, on the client mod bus, dimension effects for dmzsparking:tuffle that turn off the
 * vanilla sky type and clouds and draw the sky from six cubemap face textures through
 * VoidSky.drawAll. The face paths are built once in a static block. A drawing failure is
 * remembered in a static flag, so the plain sky is used from then on.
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
 * Dimension effects for dmzsparking:tuffle: no vanilla sky, no clouds; the sky is drawn as a
 * cubemap of the sky_tuffle textures.
 */
@Mod.EventBusSubscriber(modid = "dmzsparking", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TuffleSky {
    /**
     * The order of these names sets the order of the paths in SKY that VoidSky.drawAll receives;
     * for example, SKY[0] ends in sky_tuffle_up.png.
     */
    private static final String[] FACES = {"up", "down", "north", "south", "east", "west"};

    private static final ResourceLocation[] SKY = new ResourceLocation[FACES.length];

    static {
        for (int f = 0; f < FACES.length; f++) {
            SKY[f] = ResourceLocation.fromNamespaceAndPath("dmzsparking",
                    "textures/environment/sky_tuffle_" + FACES[f] + ".png");
        }
    }

    /**
     * Set by the first failing draw and never cleared, so the error is logged only once.
     */
    private static boolean failed;

    private TuffleSky() {}

    @SubscribeEvent
    public static void register(RegisterDimensionSpecialEffectsEvent event) {
        event.register(ResourceLocation.fromNamespaceAndPath("dmzsparking", "tuffle"), new Effects());
    }

    private static final class Effects extends DimensionSpecialEffects {
        Effects() {
            // cloud height, has-ground, sky effect, force-bright-lightmap, constant-ambient-light
            super(Float.NaN, true, SkyType.NONE, false, false);
        }

        @Override
        public Vec3 m_5927_(Vec3 fogColor, float daylight) {
            // The fog colour passes through unchanged, whatever the daylight value.
            return fogColor;
        }

        @Override
        public boolean m_5781_(int camX, int camY) {
            // Returns false for every camera position.
            return false;
        }

        @Override
        public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack poseStack,
                                 Camera camera, Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
            if (failed) {
                return false; // the plain sky is drawn instead
            }
            try {
                VoidSky.drawAll(poseStack, SKY);
                // Returning true tells the caller the sky is already drawn.
                return true;
            } catch (Throwable t) {
                failed = true;
                DMZSparking.LOGGER.error("[Tuffle] Sky could not be drawn - the plain sky stays.", t);
                return false;
            }
        }
    }
}
