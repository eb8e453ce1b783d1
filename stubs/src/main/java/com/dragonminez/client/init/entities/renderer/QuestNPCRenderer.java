// Stand-in for DragonMineZ's com.dragonminez.client.init.entities.renderer.QuestNPCRenderer (DragonMineZ can't be had here).
package com.dragonminez.client.init.entities.renderer;

import com.dragonminez.client.init.entities.model.QuestNPCModel;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** The renderer of quest NPCs. */
public class QuestNPCRenderer extends GeoEntityRenderer<QuestNPCEntity> {
    public QuestNPCRenderer(EntityRendererProvider.Context context) {
        super(context, new QuestNPCModel());
    }
}
