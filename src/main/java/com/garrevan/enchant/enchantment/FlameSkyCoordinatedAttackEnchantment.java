/*
 * Defines a three-level main-hand weapon enchantment that is treasure-only and kept out of trades,
 * random discovery and the enchanting table, with items admitted by the shared weapon check.
 */
package com.garrevan.enchant.enchantment;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentCategory;

public final class FlameSkyCoordinatedAttackEnchantment extends Enchantment {
    private static final int MAX_LEVEL = 3;

    public FlameSkyCoordinatedAttackEnchantment() {
        super(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.WEAPON, new EquipmentSlot[]{EquipmentSlot.MAINHAND});
    }

    @Override
    public int m_6586_() {
        return MAX_LEVEL;
    }

    /**
     * Each level adds 6 to the minimum cost: level 1 gives 30, level 2 gives 36 and level 3 gives
     * 42.
     */
    @Override
    public int m_6183_(int level) {
        return 30 + (level - 1) * 6;
    }

    /**
     * The maximum stays 60 above the minimum at every level, so level 3 spans 42 to 102.
     */
    @Override
    public int m_6175_(int level) {
        return 90 + (level - 1) * 6;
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
        return GodTechniqueEnchantmentCompatibility.isWeapon(stack);
    }
}
