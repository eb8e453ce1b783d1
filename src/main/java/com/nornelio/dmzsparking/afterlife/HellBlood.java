/*
 * Registers a blood fluid with Forge: one fluid type, a still and a flowing fluid, and a liquid
 * block that holds the still one. The three deferred registers fill only once register hands them
 * to an event bus. After that, the suppliers build the objects, which reach each other through the
 * shared RegistryObject handles. On the client, the type supplies its own textures and a dark red
 * fog that closes in a few blocks from the camera.
 */
package com.nornelio.dmzsparking.afterlife;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Consumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.fluids.ForgeFlowingFluid;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.joml.Vector3f;

/**
 * Hell's blood: its fluid type, the still and flowing fluids and the liquid
 * block, with a dark red fog while the camera is inside it.
 */
public final class HellBlood {

    /**
     * Nothing lands in these until register(IEventBus) runs, and the RegistryObject fields below
     * can't be resolved with get() before then.
     */
    public static final DeferredRegister<FluidType> TYPES =
            DeferredRegister.create(ForgeRegistries.Keys.FLUID_TYPES, "dmzsparking");
    public static final DeferredRegister<Fluid> FLUIDS =
            DeferredRegister.create(ForgeRegistries.FLUIDS, "dmzsparking");
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "dmzsparking");

    /** The red the whole view takes while the player is under blood. */
    public static final int FOG_RGB = 0x5A0A10;

    /**
     * This one base name serves the type, the still fluid and the block; the flowing fluid adds
     * "_flowing", and the textures add "_still" and "_flow" under block/.
     */
    static final String ID = "hoelle_blut";
    static final ResourceLocation STILL = new ResourceLocation("dmzsparking", "block/" + ID + "_still");
    static final ResourceLocation FLOW = new ResourceLocation("dmzsparking", "block/" + ID + "_flow");

    public static final RegistryObject<FluidType> TYPE = TYPES.register(ID, () -> new FluidType(FluidType.Properties.create()
            .descriptionId("block.dmzsparking." + ID)
            .canSwim(true)
            .canDrown(true)
            .canExtinguish(true)
            .supportsBoating(false)
            .canHydrate(false)
            .canPushEntity(true)
            .canConvertToSource(false)
            .motionScale(0.0084)
            .density(1200)
            .viscosity(1500)
            .lightLevel(0)
            .fallDistanceModifier(0F)) {

        @Override
        public Component getDescription() {
            // Uses the description key, with "Blood" as the text shown when no translation exists
            // for it.
            return Component.m_264568_(getDescriptionId(), "Blood");
        }

        @Override
        public void initializeClient(Consumer<IClientFluidTypeExtensions> consumer) {
            consumer.accept(new IClientFluidTypeExtensions() {
                @Override
                public ResourceLocation getStillTexture() {
                    return STILL;
                }

                @Override
                public ResourceLocation getFlowingTexture() {
                    return FLOW;
                }

                @Override
                public Vector3f modifyFogColor(Camera camera, float partialTick, ClientLevel level,
                                               int renderDistance, float darkenWorldAmount, Vector3f fluidFogColor) {
                    // Ignores the fog colour passed in and splits FOG_RGB into its three bytes
                    // scaled to 0..1: 0x5A is 90, so red is about 0.353, green about 0.039 and
                    // blue about 0.063.
                    return new Vector3f(
                            ((FOG_RGB >> 16) & 0xFF) / 255.0F,
                            ((FOG_RGB >> 8) & 0xFF) / 255.0F,
                            (FOG_RGB & 0xFF) / 255.0F);
                }

                @Override
                public void modifyFogRender(Camera camera, FogRenderer.FogMode mode, float renderDistance,
                                            float partialTick, float nearDistance, float farDistance, FogShape shape) {
                    // Fog starts at the camera and is full at FOG_END whatever the fog mode or
                    // render distance, so under blood the view fades out within four blocks.
                    RenderSystem.setShaderFogStart(0);
                    RenderSystem.setShaderFogEnd(FOG_END);
                }
            });
        }
    });

    /**
     * Each fluid gets its own Properties from properties(), and both point to the same type, to
     * each other and to BLOCK.
     */
    public static final RegistryObject<FlowingFluid> SOURCE = FLUIDS.register(ID, () -> new ForgeFlowingFluid.Source(properties()));
    public static final RegistryObject<FlowingFluid> FLOWING = FLUIDS.register(ID + "_flowing", () -> new ForgeFlowingFluid.Flowing(properties()));

    /**
     * Holds SOURCE through its RegistryObject, so the fluid need not exist when the block's
     * supplier runs.
     */
    public static final RegistryObject<LiquidBlock> BLOCK = BLOCKS.register(ID, () -> new LiquidBlock(SOURCE,
            BlockBehaviour.Properties.m_60926_(Blocks.f_49990_).m_284180_(MapColor.f_283913_)) {
        @Override
        public MutableComponent m_49954_() {
            return Component.m_264568_(m_7705_(), "Blood");
        }

        // Blood cannot be picked up with a bucket.
        @Override
        public ItemStack m_142598_(LevelAccessor level, BlockPos pos, BlockState state) {
            return ItemStack.f_41583_;
        }
    });

    private HellBlood() {
    }

    /**
     * A level decrease of 2 per block takes a level-8 source to 6, 4 and 2 in the next three
     * blocks before the flow stops. A tick rate of 10 waits ten ticks between spreading steps.
     */
    private static ForgeFlowingFluid.Properties properties() {
        return new ForgeFlowingFluid.Properties(TYPE, SOURCE, FLOWING)
                .block(BLOCK)
                .slopeFindDistance(2)
                .levelDecreasePerBlock(2)
                .tickRate(10);
    }

    /** Hands the fluid type, fluid and block registers to the event bus. */
    public static void register(IEventBus bus) {
        // All three must be on the bus before registration runs, or the RegistryObject fields stay
        // empty.
        TYPES.register(bus);
        FLUIDS.register(bus);
        BLOCKS.register(bus);
    }

    /** The default state of the blood block. */
    public static BlockState source() {
        // Resolves BLOCK, so this only works after registration.
        return BLOCK.get().m_49966_();
    }

    /** Whether the fluid state is blood. */
    public static boolean is(FluidState fluid) {
        // Compares by identity with the single registered type, so the still and the flowing fluid
        // both count as blood.
        return fluid.getFluidType() == TYPE.get();
    }

    /** The fog end distance under blood, in blocks. */
    public static final float FOG_END = 4.0F;
}
