// Stand-in for Minecraft's LootItem: an entry yielding one stack of an item.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

public class LootItem extends LootPoolSingletonContainer {
    private final Item item;

    private LootItem(Item item, int weight, List<LootItemFunction> functions) {
        super(weight, functions);
        this.item = item;
    }

    @Override
    protected void m_6948_(Consumer<ItemStack> output, RandomSource random) {
        output.accept(new ItemStack(item));
    }

    // lootTableItem
    public static LootPoolSingletonContainer.Builder m_79579_(ItemLike item) {
        return new LootPoolSingletonContainer.Builder() {
            @Override
            public LootPoolSingletonContainer m_7512_() {
                return new LootItem(item.m_5456_(), weight(), functions);
            }
        };
    }
}
