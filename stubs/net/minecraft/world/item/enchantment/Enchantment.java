// Stand-in for Minecraft's Enchantment: category, slots, levels, costs, flags and compatibility.
package net.minecraft.world.item.enchantment;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class Enchantment {
    // category
    public final EnchantmentCategory f_44672_;
    private final EquipmentSlot[] slots;

    // the rarity only weighs the game's enchanting-table rolls: nothing here reads it
    protected Enchantment(Rarity rarity, EnchantmentCategory category, EquipmentSlot[] slots) {
        this.f_44672_ = category;
        this.slots = slots;
    }

    // getSlotItems: what the entity holds or wears in this enchantment's slots
    public Map<EquipmentSlot, ItemStack> m_44684_(LivingEntity entity) {
        Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);
        for (EquipmentSlot slot : slots) {
            ItemStack stack = entity.m_6844_(slot);
            if (!stack.m_41619_()) {
                items.put(slot, stack);
            }
        }
        return items;
    }

    // getMaxLevel
    public int m_6586_() {
        return 1;
    }

    // getMinCost
    public int m_6183_(int level) {
        return 1 + level * 10;
    }

    // getMaxCost
    public int m_6175_(int level) {
        return m_6183_(level) + 5;
    }

    // isCompatibleWith: both sides have to accept the other
    public final boolean m_44695_(Enchantment other) {
        return m_5975_(other) && other.m_5975_(this);
    }

    // checkCompatibility
    protected boolean m_5975_(Enchantment other) {
        return this != other;
    }

    // canEnchant
    public boolean m_6081_(ItemStack stack) {
        return f_44672_.m_7454_(stack.m_41720_());
    }

    // Forge: whether the enchanting table may offer it for this stack
    public boolean canApplyAtEnchantingTable(ItemStack stack) {
        return f_44672_.m_7454_(stack.m_41720_());
    }

    // isTreasureOnly
    public boolean m_6591_() {
        return false;
    }

    // isTradeable
    public boolean m_6594_() {
        return true;
    }

    // isDiscoverable
    public boolean m_6592_() {
        return true;
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.ENCHANTMENTS.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    public enum Rarity {
        COMMON, UNCOMMON, RARE, VERY_RARE
    }
}
