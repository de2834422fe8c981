// Stand-in for Minecraft's Enchantments: the vanilla enchantments this mod names, under minecraft: ids,
// with their vanilla max levels, categories and exclusions.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class Enchantments {
    private static final EquipmentSlot[] ARMOR_SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private static final EquipmentSlot[] MAIN_HAND = {EquipmentSlot.MAINHAND};

    // PROTECTION, FIRE_PROTECTION, FEATHER_FALLING, PROJECTILE_PROTECTION: the protections exclude one another,
    // feather falling excepted
    public static final Enchantment f_44965_ = register("protection",
            new Vanilla(Enchantment.Rarity.COMMON, EnchantmentCategory.ARMOR, ARMOR_SLOTS, 4, "protection"));
    public static final Enchantment f_44966_ = register("fire_protection",
            new Vanilla(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.ARMOR, ARMOR_SLOTS, 4, "protection"));
    public static final Enchantment f_44967_ = register("feather_falling",
            new Vanilla(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.ARMOR_FEET, ARMOR_SLOTS, 4, null));
    public static final Enchantment f_44969_ = register("projectile_protection",
            new Vanilla(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.ARMOR, ARMOR_SLOTS, 4, "protection"));
    // THORNS: listed for chestplates, accepted on any armour
    public static final Enchantment f_44972_ = register("thorns",
            new Vanilla(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.ARMOR_CHEST, ARMOR_SLOTS, 3, null) {
                @Override
                public boolean m_6081_(ItemStack stack) {
                    return stack.m_41720_() instanceof ArmorItem || super.m_6081_(stack);
                }
            });
    // POWER, INFINITY, LOYALTY
    public static final Enchantment f_44988_ = register("power",
            new Vanilla(Enchantment.Rarity.COMMON, EnchantmentCategory.BOW, MAIN_HAND, 5, null));
    public static final Enchantment f_44952_ = register("infinity",
            new Vanilla(Enchantment.Rarity.VERY_RARE, EnchantmentCategory.BOW, MAIN_HAND, 1, null));
    public static final Enchantment f_44955_ = register("loyalty",
            new Vanilla(Enchantment.Rarity.UNCOMMON, EnchantmentCategory.TRIDENT, MAIN_HAND, 3, null));

    private Enchantments() {
    }

    private static Enchantment register(String path, Enchantment enchantment) {
        ForgeRegistries.ENCHANTMENTS.register(new ResourceLocation("minecraft", path), enchantment);
        return enchantment;
    }

    /**
     * Vanilla overrides only the max level and compatibility, so the enchanting costs, damage
     * protection and thorns retaliation that Minecraft's own classes for these enchantments define
     * are not part of it.
     */
    private static class Vanilla extends Enchantment {
        private final int maxLevel;
        private final String exclusiveGroup;

        Vanilla(Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots, int maxLevel, String exclusiveGroup) {
            super(rarity, category, slots);
            this.maxLevel = maxLevel;
            this.exclusiveGroup = exclusiveGroup;
        }

        @Override
        public int m_6586_() {
            return maxLevel;
        }

        // enchantments of the same exclusive group do not go together
        @Override
        protected boolean m_5975_(Enchantment other) {
            boolean sameGroup = exclusiveGroup != null && other instanceof Vanilla v && exclusiveGroup.equals(v.exclusiveGroup);
            return !sameGroup && super.m_5975_(other);
        }
    }
}
