/*
 * Groups package-private predicates that classify a stack by its item class or use animation, plus
 * one that picks out the three mastery enchantments.
 */
package com.garrevan.enchant.enchantment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.enchantment.Enchantment;

final class GodTechniqueEnchantmentCompatibility {
    private GodTechniqueEnchantmentCompatibility() {
    }

    static boolean isArmor(ItemStack stack) {
        return stack.m_41720_() instanceof ArmorItem;
    }

    static boolean isArmorForSlot(ItemStack stack, EquipmentSlot slot) {
        // Needs both an ArmorItem and a matching m_40402_() slot, so armour made for another slot
        // gives false.
        return stack.m_41720_() instanceof ArmorItem armor && armor.m_40402_() == slot;
    }

    static boolean isSword(ItemStack stack) {
        return stack.m_41720_() instanceof SwordItem;
    }

    /**
     * Class and SPEAR checks run first, so those items skip the attribute lookup.
     */
    static boolean isWeapon(ItemStack stack) {
        if (stack.m_41720_() instanceof SwordItem
            || stack.m_41720_() instanceof AxeItem
            || stack.m_41720_() instanceof TridentItem
            || stack.m_41780_() == UseAnim.SPEAR) {
            return true;
        }

        // Fallback: true if any main-hand Attributes.f_22281_ modifier has an amount above zero.
        // No modifiers, or only zero or negative ones, gives false.
        return stack.m_41720_().m_7167_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_).stream()
            .anyMatch(modifier -> modifier.m_22218_() > 0.0D);
    }

    static boolean isBow(ItemStack stack) {
        return stack.m_41720_() instanceof BowItem;
    }

    static boolean isCrossbow(ItemStack stack) {
        return stack.m_41720_() instanceof CrossbowItem;
    }

    static boolean isTrident(ItemStack stack) {
        // A non-trident item with the SPEAR animation also passes.
        return stack.m_41720_() instanceof TridentItem || stack.m_41780_() == UseAnim.SPEAR;
    }

    static boolean isMastery(Enchantment enchantment) {
        // Subclasses of these three types also match, through instanceof.
        return enchantment instanceof BowMasteryVolleyEnchantment
            || enchantment instanceof MeleeMasteryPrisonEnchantment
            || enchantment instanceof TridentMasteryFormationEnchantment;
    }
}
