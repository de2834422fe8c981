// Stand-in for Minecraft's LootPool: a number of rolls, each picking one entry by weight.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolSingletonContainer;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public class LootPool {
    private final NumberProvider rolls;
    private final List<LootPoolSingletonContainer> entries;

    private LootPool(NumberProvider rolls, List<LootPoolSingletonContainer> entries) {
        this.rolls = rolls;
        this.entries = List.copyOf(entries);
    }

    // lootPool
    public static Builder m_79043_() {
        return new Builder();
    }

    // addRandomItems: rolls the pool, each roll yielding the stacks of one entry picked by weight
    public void m_79053_(Consumer<ItemStack> output, RandomSource random) {
        int totalWeight = entries.stream().mapToInt(LootPoolSingletonContainer::weight).sum();
        // Rolls come only from the provider here; Minecraft also adds bonus rolls scaled by luck
        // and checks pool conditions.
        int count = rolls.m_142683_(random);
        for (int roll = 0; roll < count && totalWeight > 0; roll++) {
            // Weights stay fixed; Minecraft adds each entry's quality times luck.
            int pick = random.m_188503_(totalWeight);
            for (LootPoolSingletonContainer entry : entries) {
                pick -= entry.weight();
                if (pick < 0) {
                    entry.createItems(output, random);
                    break;
                }
            }
        }
    }

    public static class Builder {
        private NumberProvider rolls = ConstantValue.m_165692_(1.0F);
        private final List<LootPoolSingletonContainer> entries = new ArrayList<>();

        // setRolls
        public Builder m_165133_(NumberProvider rolls) {
            this.rolls = rolls;
            return this;
        }

        // add
        public Builder m_79076_(LootPoolSingletonContainer.Builder entry) {
            entries.add(entry.m_7512_());
            return this;
        }

        // build
        public LootPool m_79082_() {
            return new LootPool(rolls, entries);
        }
    }
}
