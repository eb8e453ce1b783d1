// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BucketItem (Minecraft can't be had here).
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.FillBucketEvent;

/** A bucket holding a fluid (or none): used, it takes up the fluid source looked at, or pours its own out. */
public class BucketItem extends Item {
    private final Supplier<? extends Fluid> fluidSupplier;

    public BucketItem(Fluid content, Properties properties) {
        this(() -> content, properties);
    }

    /** Forge's constructor taking the fluid lazily. */
    public BucketItem(Supplier<? extends Fluid> supplier, Properties properties) {
        super(properties);
        this.fluidSupplier = supplier;
    }

    /** Forge: the fluid in this bucket. */
    public Fluid getFluid() {
        return fluidSupplier.get();
    }

    /**
     * Right click: the block the player looks at within his reach (an empty bucket sees fluid
     * sources), then Forge's FillBucketEvent (cancelled, nothing happens); an empty bucket takes up
     * the source it sees (water: a water bucket), a full one pours its fluid into the block looked at
     * when that may be replaced, else beside the face looked at, and is an empty bucket again (not
     * for one who builds freely).
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        boolean empty = getFluid() == Fluids.f_76191_;
        double reach = player.m_150110_().f_35937_ ? 5.0 : 4.5;
        BlockHitResult hit = level.m_45547_(new ClipContext(player.m_146892_(), player.m_146892_().m_82549_(player.m_20252_(1.0F).m_82490_(reach)),
                ClipContext.Block.OUTLINE, empty ? ClipContext.Fluid.SOURCE_ONLY : ClipContext.Fluid.NONE, player));
        if (MinecraftForge.EVENT_BUS.post(new FillBucketEvent(player, stack, level, hit))) return InteractionResultHolder.m_19100_(stack);
        if (hit.m_6662_() != HitResult.Type.BLOCK) return InteractionResultHolder.m_19098_(stack);
        BlockPos pos = hit.m_82425_();
        boolean free = player.m_150110_().f_35937_;
        if (empty) {
            if (!level.m_6425_(pos).isSourceOfType(Fluids.WATER)) return InteractionResultHolder.m_19100_(stack);
            level.m_7731_(pos, Blocks.AIR.defaultBlockState(), 11);
            if (free) return InteractionResultHolder.m_19092_(stack, level.m_5776_());
            return InteractionResultHolder.m_19092_(filled(player, stack, new ItemStack(Items.f_42447_)), level.m_5776_());
        }
        BlockPos into = level.m_8055_(pos).m_247087_() ? pos : pos.m_121945_(hit.m_82434_());
        if (!level.m_8055_(into).m_247087_()) return InteractionResultHolder.m_19100_(stack);
        level.m_7731_(into, getFluid().m_76145_().createLegacyBlock(), 11);
        return InteractionResultHolder.m_19092_(free ? stack : new ItemStack(Items.f_42446_), level.m_5776_());
    }

    /** One of the stack becomes the filled bucket: the hand holds it, or (more left) the inventory takes it. */
    private static ItemStack filled(Player player, ItemStack stack, ItemStack full) {
        stack.m_41774_(1);
        if (stack.m_41619_()) return full;
        if (!player.m_150109_().m_36054_(full)) player.m_36176_(full, false);
        return stack;
    }
}
