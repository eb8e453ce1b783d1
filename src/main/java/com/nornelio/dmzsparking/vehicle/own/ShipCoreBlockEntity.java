package com.nornelio.dmzsparking.vehicle.own;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Die Identität: wer hat den Kern gestellt, und welches Schiff hängt dran.
 */
public class ShipCoreBlockEntity extends BlockEntity {
    /** Das Schiff. NULL, solange keines gesetzt ist. */
    UUID ship;

    /** Wer ihn gestellt hat. NULL = noch niemand. */
    UUID owner;

    /** Der Name des Besitzers beim Setzen. */
    String ownerName = "";

    public ShipCoreBlockEntity(BlockPos position, BlockState state) {
        super(OwnShipRegistration.CORE_ENTITY.get(), position, state);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Missing keys load as null, matching how the save leaves out null ids. A missing name
        // loads as the tag's default string.
        ship = tag.m_128403_("schiff") ? tag.m_128342_("schiff") : null;
        owner = tag.m_128403_("besitzer") ? tag.m_128342_("besitzer") : null;
        ownerName = tag.m_128461_("besitzerName");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Null ids are skipped, not written, so a core without a ship or owner saves without those
        // keys.
        if (ship != null) tag.m_128362_("schiff", ship);
        if (owner != null) tag.m_128362_("besitzer", owner);
        tag.m_128359_("besitzerName", ownerName);
    }

    /** Die Daten eines Kerns als Tag: welches Schiff und wem es gehört. */
    static CompoundTag data(UUID ship, UUID owner, String ownerName) {
        CompoundTag t = new CompoundTag();
        t.m_128362_("schiff", ship);
        if (owner != null) t.m_128362_("besitzer", owner);
        t.m_128359_("besitzerName", ownerName == null ? "" : ownerName);
        return t;
    }
}
