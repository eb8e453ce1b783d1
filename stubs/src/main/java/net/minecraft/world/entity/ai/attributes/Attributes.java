// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.Attributes (Minecraft can't be had here).
package net.minecraft.world.entity.ai.attributes;

/** The built-in attributes. */
public class Attributes {
    /**
     * Unlike the game, which registers each of these attributes in its attribute registry, this
     * stub only creates them as plain static fields.
     */
    public static final Attribute f_22276_ = new Attribute("attribute.name.generic.max_health", 20.0, 1.0, 1024.0).m_22084_(true);
    public static final Attribute f_22277_ = new Attribute("attribute.name.generic.follow_range", 32.0, 0.0, 2048.0);
    public static final Attribute f_22278_ = new Attribute("attribute.name.generic.knockback_resistance", 0.0, 0.0, 1.0);
    public static final Attribute f_22279_ = new Attribute("attribute.name.generic.movement_speed", 0.7, 0.0, 1024.0).m_22084_(true);
    public static final Attribute f_22280_ = new Attribute("attribute.name.generic.flying_speed", 0.4, 0.0, 1024.0).m_22084_(true);
    public static final Attribute f_22281_ = new Attribute("attribute.name.generic.attack_damage", 2.0, 0.0, 2048.0);
    public static final Attribute f_22282_ = new Attribute("attribute.name.generic.attack_knockback", 0.0, 0.0, 5.0);
    public static final Attribute f_22283_ = new Attribute("attribute.name.generic.attack_speed", 4.0, 0.0, 1024.0).m_22084_(true);
    public static final Attribute f_22284_ = new Attribute("attribute.name.generic.armor", 0.0, 0.0, 30.0).m_22084_(true);
    public static final Attribute f_22285_ = new Attribute("attribute.name.generic.armor_toughness", 0.0, 0.0, 20.0).m_22084_(true);
    public static final Attribute f_22286_ = new Attribute("attribute.name.generic.luck", 0.0, -1024.0, 1024.0).m_22084_(true);

    private Attributes() {
    }
}
