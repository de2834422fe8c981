// Stand-in for Minecraft's LootTable: pools that are each rolled when the table is.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    private final List<LootPool> pools;

    private LootTable(List<LootPool> pools) {
        this.pools = new ArrayList<>(pools);
    }

    // lootTable
    public static Builder m_79147_() {
        return new Builder();
    }

    // Forge: adds a pool while the table loads
    public void addPool(LootPool pool) {
        pools.add(pool);
    }

    // getRandomItems: the stacks every pool yields, in pool order
    public List<ItemStack> getRandomItems(RandomSource random) {
        List<ItemStack> items = new ArrayList<>();
        pools.forEach(pool -> pool.m_79053_(items::add, random));
        return items;
    }

    public static class Builder {
        // build
        public LootTable m_79167_() {
            return new LootTable(List.of());
        }
    }
}
