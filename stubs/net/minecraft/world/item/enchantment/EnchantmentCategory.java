// Stand-in for Minecraft's EnchantmentCategory: which items an enchantment's category accepts.
package net.minecraft.world.item.enchantment;

import java.util.function.Predicate;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

/**
 * Only nine of the game's categories; digger, fishing rod, breakable, wearable and vanishable are
 * absent, as is Forge's create.
 */
public enum EnchantmentCategory {
    ARMOR(item -> item instanceof ArmorItem),
    ARMOR_FEET(item -> armorFor(item, EquipmentSlot.FEET)),
    ARMOR_LEGS(item -> armorFor(item, EquipmentSlot.LEGS)),
    ARMOR_CHEST(item -> armorFor(item, EquipmentSlot.CHEST)),
    ARMOR_HEAD(item -> armorFor(item, EquipmentSlot.HEAD)),
    WEAPON(item -> item instanceof SwordItem),
    BOW(item -> item instanceof BowItem),
    TRIDENT(item -> item instanceof TridentItem),
    CROSSBOW(item -> item instanceof CrossbowItem);

    private final Predicate<Item> accepts;

    EnchantmentCategory(Predicate<Item> accepts) {
        this.accepts = accepts;
    }

    private static boolean armorFor(Item item, EquipmentSlot slot) {
        return item instanceof ArmorItem armor && armor.m_40402_() == slot;
    }

    // canEnchant
    public boolean m_7454_(Item item) {
        return accepts.test(item);
    }
}
