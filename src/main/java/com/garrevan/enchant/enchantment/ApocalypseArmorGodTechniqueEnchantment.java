/*
 * Defines a single-level head-slot armour enchantment with fixed enchanting costs of 42 to 100. It
 * is treasure-only, cannot be traded, is not found at random and is never offered by the
 * enchanting table.
 */
package com.garrevan.enchant.enchantment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;

public final class ApocalypseArmorGodTechniqueEnchantment extends Enchantment {
    private static final int MAX_LEVEL = 1;

    public ApocalypseArmorGodTechniqueEnchantment() {
        super(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.ARMOR_HEAD, new EquipmentSlot[]{EquipmentSlot.HEAD});
    }

    @Override
    public int m_6586_() {
        return MAX_LEVEL;
    }

    @Override
    public int m_6183_(int level) {
        return 42;
    }

    @Override
    public int m_6175_(int level) {
        return 100;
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

    /**
     * With the table closed off, this check is what other paths such as the anvil consult; it
     * passes only items the shared helper accepts as head-slot armour.
     */
    @Override
    public boolean m_6081_(ItemStack stack) {
        return GodTechniqueEnchantmentCompatibility.isArmorForSlot(stack, EquipmentSlot.HEAD);
    }
}
