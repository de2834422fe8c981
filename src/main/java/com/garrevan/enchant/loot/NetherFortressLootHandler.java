/*
 * Injects one pool into a single built-in loot table when it loads, giving a 1-in-15 chance of a
 * book with the flame sky coordinated attack enchantment. The enchantment level is drawn uniformly
 * between 1 and 3. Other tables are left untouched.
 */
package com.garrevan.enchant.loot;

import com.garrevan.enchant.ModEnchantments;

import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.EmptyLootItem;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetEnchantmentsFunction;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * 在下界要塞战利品中以 1/15 概率加入焰天协攻附魔书（等级 1~3）。
 */
public final class NetherFortressLootHandler {

    /**
     * The weights give a book chance of 1 / (14 + 1) = 1/15, about 6.7%, and an empty result
     * otherwise.
     */
    private static final int EMPTY_WEIGHT = 14;
    private static final int BOOK_WEIGHT = 1;

    @SubscribeEvent
    public void onLootTableLoad(LootTableLoadEvent event) {
        // The name is compared with equals against one table, so exactly one table gets the pool.
        if (!event.getName().equals(BuiltInLootTables.f_78760_)) {
            return;
        }

        Enchantment enchantment = ModEnchantments.FLAME_SKY_COORDINATED_ATTACK.get();

        // The pool makes one roll. When the book entry wins, the enchantment level comes from a
        // uniform generator over 1.0 to 3.0 rather than a fixed value.
        LootPool pool = LootPool.m_79043_()
                .m_165133_(ConstantValue.m_165692_(1.0F))
                .m_79076_(EmptyLootItem.m_79533_().m_79707_(EMPTY_WEIGHT))
                .m_79076_(LootItem.m_79579_(Items.f_42517_)
                        .m_79707_(BOOK_WEIGHT)
                        .m_79078_(new SetEnchantmentsFunction.Builder()
                                .m_165374_(enchantment, UniformGenerator.m_165780_(1.0F, 3.0F))))
                .m_79082_();

        // Appending the pool keeps the table's original loot and adds this roll on top of it.
        event.getTable().addPool(pool);
    }
}
