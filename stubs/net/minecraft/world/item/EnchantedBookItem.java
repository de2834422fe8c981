// Stand-in for Minecraft's EnchantedBookItem: a book whose enchantments sit in StoredEnchantments.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;

public class EnchantedBookItem extends Item {
    public EnchantedBookItem(Item.Properties properties) {
        super(properties);
    }

    // getEnchantments: the StoredEnchantments list
    public static ListTag m_41163_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null ? tag.m_128437_("StoredEnchantments", 10) : new ListTag();
    }

    // addEnchantment: raises a stored level, or stores a new entry
    public static void m_41153_(ItemStack stack, EnchantmentInstance instance) {
        ListTag stored = m_41163_(stack);
        ResourceLocation id = EnchantmentHelper.m_182432_(instance.f_44947_);
        for (int i = 0; i < stored.size(); i++) {
            CompoundTag entry = stored.m_128728_(i);
            if (id.equals(EnchantmentHelper.m_182446_(entry))) {
                if (EnchantmentHelper.m_182438_(entry) < instance.f_44948_) {
                    EnchantmentHelper.m_182440_(entry, instance.f_44948_);
                }
                return;
            }
        }
        stored.add(EnchantmentHelper.m_182443_(id, instance.f_44948_));
        stack.m_41784_().m_128365_("StoredEnchantments", stored);
    }

    // createForEnchantment
    public static ItemStack m_41161_(EnchantmentInstance instance) {
        ItemStack book = new ItemStack(Items.f_42690_);
        m_41153_(book, instance);
        return book;
    }
}
