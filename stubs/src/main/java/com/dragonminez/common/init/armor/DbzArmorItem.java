// Stand-in for DragonMineZ's com.dragonminez.common.init.armor.DbzArmorItem (DragonMineZ can't be had here).
package com.dragonminez.common.init.armor;

import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;

/** A DragonMineZ outfit piece: armour with its mod id and outfit (texture) id. */
public class DbzArmorItem extends ArmorItem implements DbzArmorTextured {
    private final String modId;
    private final String itemId;

    public DbzArmorItem(ArmorMaterial material, ArmorItem.Type type, Properties properties, String modId, String itemId) {
        super(material, type, properties);
        this.modId = modId;
        this.itemId = itemId;
    }

    @Override
    public String getItemId() { return itemId; }

    @Override
    public String getModId() { return modId; }
}
