// Stand-in for DragonMineZ's com.dragonminez.common.init.block.custom.DragonBallBlock (DragonMineZ can't be had here).
package com.dragonminez.common.init.block.custom;

import java.util.Set;
import java.util.TreeSet;

import com.dragonminez.common.dragonball.DragonBallDefinitions;
import com.dragonminez.common.dragonball.DragonDefinition;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A dragon ball block: its ball set and star count. Used where all seven balls of its set lie
 * within {@link #TOGETHER} blocks of it, it summons the set's dragon of this world over it, the user
 * its summoner (one dragon of a set at a time).
 */
public class DragonBallBlock extends Block {
    /** How far (in each direction) the seven balls may lie apart from the one used. */
    public static final int TOGETHER = 8;

    private final String ballSetId;
    private final int star;

    public DragonBallBlock(Properties properties, String ballSetId, int star) {
        super(properties);
        this.ballSetId = ballSetId;
        this.star = star;
    }

    public String getBallSetId() { return ballSetId; }
    public int getStar() { return star; }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND || !(level instanceof ServerLevel server)) return InteractionResult.PASS;
        Set<Integer> stars = new TreeSet<>();
        for (BlockPos at : BlockPos.m_121940_(pos.m_7918_(-TOGETHER, -TOGETHER, -TOGETHER), pos.m_7918_(TOGETHER, TOGETHER, TOGETHER))) {
            if (level.m_8055_(at).m_60734_() instanceof DragonBallBlock ball && ballSetId.equals(ball.ballSetId)) stars.add(ball.star);
        }
        if (stars.size() < 7) {
            player.m_5661_(Component.m_237110_("message.dragonminez.dragonball.not_together", stars.size(), 7), true);
            return InteractionResult.SUCCESS;
        }
        DragonDefinition dragon = DragonBallDefinitions.getDragonForSetAndDimension(ballSetId, level.m_46472_());
        EntityType<?> type = dragon == null ? null : ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("dragonminez", dragon.getId()));
        if (type == null) {
            player.m_5661_(Component.m_237115_("message.dragonminez.dragonball.no_dragon"), true);
            return InteractionResult.SUCCESS;
        }
        if (!server.m_6443_(DragonWishEntity.class, new AABB(pos).m_82400_(64.0),
                d -> d.m_6084_() && ballSetId.equals(d.getDragonDefinition() == null ? null : d.getDragonDefinition().getBallSetId())).isEmpty()) {
            return InteractionResult.SUCCESS;
        }
        Entity made = type.m_20615_(server);
        if (!(made instanceof DragonWishEntity summoned)) return InteractionResult.PASS;
        summoned.setDragonId(dragon.getId());
        summoned.setOwnerName(player.m_7755_().getString());
        summoned.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5);
        server.m_7967_(summoned);
        player.m_213846_(Component.m_237110_("message.dragonminez.dragonball.summoned", Component.m_237115_("entity.dragonminez." + dragon.getId())));
        return InteractionResult.SUCCESS;
    }
}
