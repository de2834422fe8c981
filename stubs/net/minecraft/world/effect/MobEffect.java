// Stand-in for Minecraft's MobEffect: a category and the attribute modifiers it applies while active.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffect {
    private final MobEffectCategory category;
    private final Map<Attribute, AttributeModifier> modifiers = new LinkedHashMap<>();

    // the colour only tints the game's particles and icons: nothing here reads it
    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
    }

    // isBeneficial
    public boolean m_19486_() {
        return category == MobEffectCategory.BENEFICIAL;
    }

    // isDurationEffectTick: whether applyEffectTick runs this tick
    public boolean m_6584_(int duration, int amplifier) {
        return false;
    }

    // applyEffectTick
    public void m_6742_(LivingEntity entity, int amplifier) {
    }

    // addAttributeModifier: amount is per level (amplifier + 1)
    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation operation) {
        modifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), "effect", amount, operation));
        return this;
    }

    // addAttributeModifiers / removeAttributeModifiers on the entity's attributes
    public void m_6385_(LivingEntity entity, int amplifier) {
        modifiers.forEach((attribute, m) -> {
            AttributeInstance instance = entity.m_21051_(attribute);
            if (instance != null) {
                instance.m_22120_(m.m_22209_());
                instance.m_22118_(new AttributeModifier(m.m_22209_(), m.m_22214_(), m.m_22218_() * (amplifier + 1), m.m_22217_()));
            }
        });
    }

    public void m_6386_(LivingEntity entity) {
        modifiers.forEach((attribute, m) -> {
            AttributeInstance instance = entity.m_21051_(attribute);
            if (instance != null) {
                instance.m_22120_(m.m_22209_());
            }
        });
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }
}
