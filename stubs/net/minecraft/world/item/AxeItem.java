// Stand-in for Minecraft's AxeItem: a tool that is also a weapon adding its attack damage in the main hand.
package net.minecraft.world.item;

import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class AxeItem extends Item {
    private final float attackDamage;

    public AxeItem(float attackDamage, Item.Properties properties) {
        super(properties);
        this.attackDamage = attackDamage;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        return SwordItem.mainHandDamage(slot, attackDamage);
    }
}
