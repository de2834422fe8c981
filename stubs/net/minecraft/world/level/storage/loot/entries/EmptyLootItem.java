// Stand-in for Minecraft's EmptyLootItem: an entry that yields nothing (weight for "no drop").
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

public class EmptyLootItem extends LootPoolSingletonContainer {
    private EmptyLootItem(int weight, List<LootItemFunction> functions) {
        super(weight, functions);
    }

    @Override
    protected void m_6948_(Consumer<ItemStack> output, RandomSource random) {
    }

    // emptyItem
    public static LootPoolSingletonContainer.Builder m_79533_() {
        return new LootPoolSingletonContainer.Builder() {
            @Override
            public LootPoolSingletonContainer m_7512_() {
                return new EmptyLootItem(weight(), functions);
            }
        };
    }
}
