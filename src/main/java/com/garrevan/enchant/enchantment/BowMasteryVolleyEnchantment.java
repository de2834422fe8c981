/*
 * Defines a single-level main-hand bow enchantment with fixed costs of 32 to 92. It is
 * treasure-only and kept out of trades, random discovery and the enchanting table. Items are
 * admitted by the shared bow check, and it refuses to combine with any other enchantment the
 * shared helper counts as a mastery.
 */
package com.garrevan.enchant.enchantment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;

public final class BowMasteryVolleyEnchantment extends Enchantment {
    private static final int MAX_LEVEL = 1;

    public BowMasteryVolleyEnchantment() {
        super(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.BOW, new EquipmentSlot[]{EquipmentSlot.MAINHAND});
    }

    @Override
    public int m_6586_() {
        return MAX_LEVEL;
    }

    @Override
    public int m_6183_(int level) {
        return 32;
    }

    @Override
    public int m_6175_(int level) {
        return 92;
    }

    @Override
    public boolean m_6591_() {
        return true;
    }

    @Override
    public boolean m_6594_() {
        return false;
    }

    @Override
    public boolean m_6592_() {
        return false;
    }

    @Override
    public boolean canApplyAtEnchantingTable(ItemStack stack) {
        return false;
    }

    @Override
    public boolean m_6081_(ItemStack stack) {
        return GodTechniqueEnchantmentCompatibility.isBow(stack);
    }

    @Override
    protected boolean m_5975_(Enchantment other) {
        // Against itself the mastery test is skipped and the game's own rule decides, which
        // reports any enchantment as incompatible with itself.
        if (other == this) {
            return super.m_5975_(other);
        }
        return !GodTechniqueEnchantmentCompatibility.isMastery(other) && super.m_5975_(other);
    }
}
