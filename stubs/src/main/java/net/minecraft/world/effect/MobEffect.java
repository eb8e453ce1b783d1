// Stand-in for Minecraft 1.20.1's net.minecraft.world.effect.MobEffect (Minecraft can't be had here).
package net.minecraft.world.effect;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** A kind of status effect, with its category and colour, and the attributes it changes while it lasts. */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private String descriptionId;
    private final Map<net.minecraft.world.entity.ai.attributes.Attribute, net.minecraft.world.entity.ai.attributes.AttributeModifier>
            attributeModifiers = new LinkedHashMap<>();

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    MobEffect(MobEffectCategory category, int color, String name) {
        this(category, color);
        this.descriptionId = "effect.minecraft." + name;
    }

    public MobEffectCategory m_19483_() {
        return getCategory();
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    public int getColor() {
        return color;
    }

    /** While the effect lasts, the attribute changes by the amount for each of its levels. */
    public MobEffect addAttributeModifier(net.minecraft.world.entity.ai.attributes.Attribute attribute, double amount,
                                          net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation operation) {
        java.util.UUID id = java.util.UUID.nameUUIDFromBytes((m_19481_() + "/" + attribute.getDescriptionId())
                .getBytes(java.nio.charset.StandardCharsets.UTF_8));
        attributeModifiers.put(attribute, new net.minecraft.world.entity.ai.attributes.AttributeModifier(id, m_19481_(), amount, operation));
        return this;
    }

    /** Puts the effect's changes on the entity's attributes, at the effect's level (amplifier + 1). */
    public void addAttributeModifiers(LivingEntity entity, net.minecraft.world.entity.ai.attributes.AttributeMap attributes, int amplifier) {
        for (var e : attributeModifiers.entrySet()) {
            net.minecraft.world.entity.ai.attributes.AttributeInstance instance = attributes.m_22146_(e.getKey());
            if (instance == null) continue;
            var m = e.getValue();
            instance.m_22120_(m.m_22209_());
            instance.m_22118_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(m.m_22209_(), m.getName(),
                    m.m_22218_() * (amplifier + 1), m.m_22217_()));
        }
    }

    /** Takes the effect's changes off the entity's attributes. */
    public void removeAttributeModifiers(LivingEntity entity, net.minecraft.world.entity.ai.attributes.AttributeMap attributes, int amplifier) {
        for (var e : attributeModifiers.entrySet()) {
            net.minecraft.world.entity.ai.attributes.AttributeInstance instance = attributes.m_22146_(e.getKey());
            if (instance != null) instance.m_22120_(e.getValue().m_22209_());
        }
    }

    /** Applied each tick the effect should act. */
    public void m_6742_(LivingEntity entity, int amplifier) {
    }

    public boolean m_6584_(int duration, int amplifier) {
        return false;
    }

    public boolean isBeneficial() {
        return category == MobEffectCategory.BENEFICIAL;
    }

    public String m_19481_() {
        return getDescriptionId();
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            net.minecraft.resources.ResourceLocation key =
                    net.minecraft.core.registries.BuiltInRegistries.f_256974_.m_7981_(this);
            descriptionId = key == null ? "effect.unregistered" : "effect." + key.m_135827_() + "." + key.m_135815_();
        }
        return descriptionId;
    }

    public Component m_19482_() {
        return Component.m_237115_(m_19481_());
    }

    public Component getDisplayName() {
        return m_19482_();
    }

    /** Forge: the items that cure this effect (milk by default). */
    public List<ItemStack> getCurativeItems() {
        List<ItemStack> items = new ArrayList<>();
        items.add(new ItemStack(net.minecraft.world.item.Items.f_42455_));
        return items;
    }

    /** Forge: client-side rendering hooks. */
    public void initializeClient(Consumer<net.minecraftforge.client.extensions.common.IClientMobEffectExtensions> consumer) {
    }
}
