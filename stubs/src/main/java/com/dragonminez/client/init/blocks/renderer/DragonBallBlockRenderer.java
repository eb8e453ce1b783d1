// Stand-in for DragonMineZ's com.dragonminez.client.init.blocks.renderer.DragonBallBlockRenderer (DragonMineZ can't be had here).
package com.dragonminez.client.init.blocks.renderer;

import com.dragonminez.client.init.blocks.model.DragonBallBlockModel;
import com.dragonminez.common.init.block.entity.DragonBallBlockEntity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

/** The renderer of placed dragon balls; a set glows once it is gathered. Draws nothing. */
public class DragonBallBlockRenderer extends GeoBlockRenderer<DragonBallBlockEntity> {
    /** Sets whose balls are all gathered. */
    private static final Set<String> GATHERED = ConcurrentHashMap.newKeySet();
    private static final float[] GOLD = {1.0f, 0.75f, 0.2f};

    public DragonBallBlockRenderer(BlockEntityRendererProvider.Context context) {
        super(new DragonBallBlockModel());
    }

    public static void setGathered(String setId, boolean gathered) {
        if (gathered) GATHERED.add(setId); else GATHERED.remove(setId);
    }

    private static boolean isGathered(DragonBallBlockEntity ball) {
        return ball != null && GATHERED.contains(ball.getBallSetId());
    }

    private static float[] glowColor(String setId) {
        return GOLD.clone();
    }
}
