package com.nornelio.dmzsparking.testbau;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Der Blockzustand des unteren Brutkastenteils.
 */
public class IncubatorBlockEntity extends BlockEntity {

    /** Ein beliebiges Objekt fuer die Darstellung. */
    public Object look;

    public IncubatorBlockEntity(BlockPos at, BlockState state) {
        super(TestbauBlockEntities.INCUBATOR.get(), at, state);
    }

    /** Stoesst beim Laden die Lichtpruefung an. */
    @Override
    public void onLoad() {
        super.onLoad();
        IncubatorLight.onLoad(this);
    }

    /** Umfasst beide Zellen des Brutkastens mit 0,3 Bloecken Rand zur Seite. */
    @Override
    public AABB getRenderBoundingBox() {
        BlockPos p = m_58899_();
        // For a foot at (10, 64, 10) the box runs from 9.7 to 11.3 across and from 64 to 66.8
        // high, so it spans both cells plus a margin.
        return new AABB(p.m_123341_() - 0.3, p.m_123342_(), p.m_123343_() - 0.3,
                p.m_123341_() + 1.3, p.m_123342_() + 2.8, p.m_123343_() + 1.3);
    }
}
