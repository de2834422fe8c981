// Stand-in for Minecraft's LootPoolSingletonContainer: a weighted pool entry whose stacks pass through functions.
package net.minecraft.world.level.storage.loot.entries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;

public abstract class LootPoolSingletonContainer {
    private final int weight;
    private final List<LootItemFunction> functions;

    protected LootPoolSingletonContainer(int weight, List<LootItemFunction> functions) {
        this.weight = weight;
        this.functions = List.copyOf(functions);
    }

    public int weight() {
        return weight;
    }

    // createItemStack: the stacks of this entry before the functions
    protected abstract void m_6948_(Consumer<ItemStack> output, RandomSource random);

    // the stacks of this entry, each passed through the functions in order
    public void createItems(Consumer<ItemStack> output, RandomSource random) {
        m_6948_(stack -> {
            for (LootItemFunction function : functions) {
                stack = function.apply(stack, random);
            }
            output.accept(stack);
        }, random);
    }

    public abstract static class Builder {
        private int weight = 1;
        protected final List<LootItemFunction> functions = new ArrayList<>();

        // setWeight
        public Builder m_79707_(int weight) {
            this.weight = weight;
            return this;
        }

        // apply
        public Builder m_79078_(LootItemFunction.Builder function) {
            functions.add(function.m_7453_());
            return this;
        }

        protected int weight() {
            return weight;
        }

        // build
        public abstract LootPoolSingletonContainer m_7512_();
    }
}
