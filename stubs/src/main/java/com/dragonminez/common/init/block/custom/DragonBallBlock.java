// Stand-in for DragonMineZ's com.dragonminez.common.init.block.custom.DragonBallBlock (DragonMineZ can't be had here).
package com.dragonminez.common.init.block.custom;

import net.minecraft.world.level.block.Block;

/** A dragon ball block: its ball set and star count. */
public class DragonBallBlock extends Block {
    private final String ballSetId;
    private final int star;

    public DragonBallBlock(Properties properties, String ballSetId, int star) {
        super(properties);
        this.ballSetId = ballSetId;
        this.star = star;
    }

    public String getBallSetId() { return ballSetId; }
    public int getStar() { return star; }
}
