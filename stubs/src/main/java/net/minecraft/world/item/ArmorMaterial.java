// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ArmorMaterial (Minecraft can't be had here).
package net.minecraft.world.item;

/** What an armour set is made of: durability, defense, toughness and name. */
public interface ArmorMaterial {
    default int m_266425_(ArmorItem.Type type) {
        return 0;
    }

    default int m_7366_(ArmorItem.Type type) {
        return 0;
    }

    default int m_6646_() {
        return 0;
    }

    default net.minecraft.sounds.SoundEvent m_7344_() {
        return null;
    }

    String m_6082_();

    default float m_6651_() {
        return 0.0f;
    }

    default float m_6649_() {
        return 0.0f;
    }
}
