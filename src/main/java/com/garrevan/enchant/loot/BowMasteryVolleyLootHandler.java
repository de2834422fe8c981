/*
 * Adds one extra pool to five built-in loot tables as they load, so each chest roll has a small
 * chance of giving a book carrying the bow mastery volley enchantment at level 1. The handler
 * keeps no state; each load event is checked on its own and either left unchanged or given the new
 * pool.
 */
package com.garrevan.enchant.loot;

import com.garrevan.enchant.ModEnchantments;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.EmptyLootItem;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetEnchantmentsFunction;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class BowMasteryVolleyLootHandler {

    /**
     * The weights are relative, so the book chance is 3 / (97 + 3) = 3% per generated loot, and
     * 97% of the time the pool yields nothing.
     */
    private static final int EMPTY_WEIGHT = 97;
    private static final int BOOK_WEIGHT = 3;

    /**
     * Only tables whose name is in this set get the pool; every other table passes through
     * unchanged.
     */
    private static final Set<ResourceLocation> LOOT_TABLES = Set.of(
            BuiltInLootTables.f_78742_,
            BuiltInLootTables.f_78692_,
            BuiltInLootTables.f_78695_,
            BuiltInLootTables.f_78741_,
            BuiltInLootTables.f_78697_
    );

    @SubscribeEvent
    public void onLootTableLoad(LootTableLoadEvent event) {
        if (!LOOT_TABLES.contains(event.getName())) {
            return;
        }

        Enchantment enchantment = ModEnchantments.BOW_MASTERY_VOLLEY.get();
        // The pool makes a single roll. It picks either the empty entry or the item entry by
        // weight, and the item entry is given the enchantment at a constant level of 1.
        LootPool pool = LootPool.m_79043_()
                .m_165133_(ConstantValue.m_165692_(1.0F))
                .m_79076_(EmptyLootItem.m_79533_().m_79707_(EMPTY_WEIGHT))
                .m_79076_(LootItem.m_79579_(Items.f_42517_)
                        .m_79707_(BOOK_WEIGHT)
                        .m_79078_(new SetEnchantmentsFunction.Builder()
                                .m_165374_(enchantment, ConstantValue.m_165692_(1.0F))))
                .m_79082_();

        // The pool is appended to the table, so the table's existing pools still roll as before.
        event.getTable().addPool(pool);
    }
}
