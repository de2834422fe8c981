// Stand-in for Minecraft's EnchantmentHelper: reads and writes enchantments in item NBT.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public final class EnchantmentHelper {
    private EnchantmentHelper() {
    }

    // getEnchantmentId(Enchantment)
    public static ResourceLocation m_182432_(Enchantment enchantment) {
        return ForgeRegistries.ENCHANTMENTS.getKey(enchantment);
    }

    // getEnchantmentId(CompoundTag)
    public static ResourceLocation m_182446_(CompoundTag entry) {
        return ResourceLocation.m_135820_(entry.m_128461_("id"));
    }

    // getEnchantmentLevel(CompoundTag), clamped to 0..255
    public static int m_182438_(CompoundTag entry) {
        return Math.max(0, Math.min(255, entry.m_128451_("lvl")));
    }

    // setEnchantmentLevel
    public static void m_182440_(CompoundTag entry, int level) {
        // The level is written as an int tag here; Minecraft writes it as a short.
        entry.m_128405_("lvl", level);
    }

    // storeEnchantment: {id, lvl}
    public static CompoundTag m_182443_(ResourceLocation id, int level) {
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("id", String.valueOf(id));
        m_182440_(entry, level);
        return entry;
    }

    // Forge: the level in the stack's Enchantments list (0 when absent)
    public static int getTagEnchantmentLevel(Enchantment enchantment, ItemStack stack) {
        if (stack.m_41619_()) {
            return 0;
        }
        ResourceLocation id = m_182432_(enchantment);
        ListTag list = stack.m_41785_();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            if (id != null && id.equals(m_182446_(entry))) {
                return m_182438_(entry);
            }
        }
        return 0;
    }

    // getItemEnchantmentLevel
    public static int m_44843_(Enchantment enchantment, ItemStack stack) {
        return stack.getEnchantmentLevel(enchantment);
    }

    // getEnchantments: a book's stored enchantments, otherwise the Enchantments list
    public static Map<Enchantment, Integer> m_44831_(ItemStack stack) {
        return m_44882_(stack.m_150930_(Items.f_42690_) ? EnchantedBookItem.m_41163_(stack) : stack.m_41785_());
    }

    // deserializeEnchantments: unknown ids are skipped
    public static Map<Enchantment, Integer> m_44882_(ListTag list) {
        Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.m_128728_(i);
            ResourceLocation id = m_182446_(entry);
            Enchantment enchantment = id == null ? null : ForgeRegistries.ENCHANTMENTS.getValue(id);
            if (enchantment != null) {
                enchantments.put(enchantment, m_182438_(entry));
            }
        }
        return enchantments;
    }

    // setEnchantments: replaces the stack's enchantments (a book's go to StoredEnchantments)
    public static void m_44865_(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        // Levels of 0 or less are dropped and a book's StoredEnchantments list is replaced here;
        // Minecraft keeps such levels, adds each one to a book's stored list (keeping the higher
        // level of any already there) and, when nothing is given, removes only the Enchantments
        // key.
        boolean book = stack.m_150930_(Items.f_42690_);
        ListTag list = new ListTag();
        enchantments.forEach((enchantment, level) -> {
            if (enchantment != null && level > 0) {
                list.add(m_182443_(m_182432_(enchantment), level));
            }
        });
        String key = book ? "StoredEnchantments" : "Enchantments";
        if (list.isEmpty()) {
            if (stack.m_41783_() != null) {
                stack.m_41783_().m_128473_(key);
            }
        } else {
            stack.m_41784_().m_128365_(key, list);
        }
    }

    // getEnchantmentLevel(Enchantment, LivingEntity): the highest level over the enchantment's slots
    public static int m_44836_(Enchantment enchantment, LivingEntity entity) {
        int best = 0;
        for (ItemStack stack : enchantment.m_44684_(entity).values()) {
            best = Math.max(best, m_44843_(enchantment, stack));
        }
        return best;
    }
}
