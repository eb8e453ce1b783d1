// Stand-in for DragonMineZ's com.dragonminez.common.init.item.consumables.SenzuBeanItem (DragonMineZ can't be had here).
package com.dragonminez.common.init.item.consumables;

import net.minecraft.world.item.Item;

/** A senzu bean (or one of its kin): what it restores. */
public class SenzuBeanItem extends Item {
    public enum SenzuType {
        SENZU(true, true), HEART_MEDICINE(true, false), KI_BEAN(false, true);

        private final boolean health;
        private final boolean energy;

        SenzuType(boolean health, boolean energy) {
            this.health = health;
            this.energy = energy;
        }

        public boolean restoresHealth() { return health; }
        public boolean restoresEnergy() { return energy; }
    }

    private final SenzuType senzuType;

    public SenzuBeanItem(Properties properties, SenzuType type) {
        super(properties);
        this.senzuType = type;
    }

    public SenzuType getSenzuType() { return senzuType; }
}
