// Stand-in for Minecraft's SetEnchantmentsFunction: sets enchantments at drawn levels; a book becomes an
// enchanted book that stores them.
package net.minecraft.world.level.storage.loot.functions;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class SetEnchantmentsFunction implements LootItemFunction {
    private final Map<Enchantment, NumberProvider> enchantments;

    private SetEnchantmentsFunction(Map<Enchantment, NumberProvider> enchantments) {
        this.enchantments = new LinkedHashMap<>(enchantments);
    }

    @Override
    public ItemStack apply(ItemStack stack, RandomSource random) {
        Map<Enchantment, Integer> levels = new LinkedHashMap<>();
        enchantments.forEach((enchantment, level) -> levels.put(enchantment, level.m_142683_(random)));
        if (stack.m_150930_(Items.f_42517_)) {
            ItemStack book = new ItemStack(Items.f_42690_);
            levels.forEach((enchantment, level) -> {
                if (level > 0) {
                    EnchantedBookItem.m_41153_(book, new EnchantmentInstance(enchantment, level));
                }
            });
            return book;
        }
        // The game's function first merges these levels into the stack's current enchantments,
        // adding them when built with add, and drops any at zero; this stub passes on only the
        // drawn levels.
        EnchantmentHelper.m_44865_(levels, stack);
        return stack;
    }

    public static class Builder implements LootItemFunction.Builder {
        private final Map<Enchantment, NumberProvider> enchantments = new LinkedHashMap<>();

        // withEnchantment
        public Builder m_165374_(Enchantment enchantment, NumberProvider level) {
            enchantments.put(enchantment, level);
            return this;
        }

        @Override
        public LootItemFunction m_7453_() {
            return new SetEnchantmentsFunction(enchantments);
        }
    }
}
