// Stand-in for DragonMineZ's com.dragonminez.common.init.armor.DbzArmorTextured (DragonMineZ can't be had here).
package com.dragonminez.common.init.armor;

/** Armour drawn from textures/armor/&lt;itemId&gt;_layer1.png of its mod. */
public interface DbzArmorTextured {
    String getItemId();

    String getModId();
}
