/*
 * Drops up to two enchanted bow books from a WitherBoss killed by a ServerPlayer. Deaths are
 * filtered the same way as for the Warden: another entity type, a true m_5776_ result on the
 * level, or a killer that is not a ServerPlayer ends the handler. The two books are then rolled
 * one after the other, with a new float drawn from m_217043_ for each, so one kill can give none,
 * either book, or both.
 */
package com.garrevan.enchant.loot;

import com.garrevan.enchant.ModEnchantments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class WitherLootHandler {
    /**
     * A book drops only when its own drawn value is strictly below its threshold; 0.2F applies to
     * the void bow book and 0.15F to the infinite bow book.
     */
    private static final float VOID_BOW_DROP_CHANCE = 0.2F;
    private static final float INFINITE_BOW_DROP_CHANCE = 0.15F;

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof WitherBoss wither) || wither.m_9236_().m_5776_()) {
            return;
        }

        Entity killer = event.getSource().m_7639_();
        if (!(killer instanceof ServerPlayer)) {
            return;
        }

        if (wither.m_217043_().m_188501_() < VOID_BOW_DROP_CHANCE) {
            wither.m_19983_(createBook(ModEnchantments.VOID_BOW_GOD_TECHNIQUE.get()));
        }
        // This is a second draw, not a reuse of the first value, so the outcome here does not
        // depend on whether the void bow book dropped.
        if (wither.m_217043_().m_188501_() < INFINITE_BOW_DROP_CHANCE) {
            wither.m_19983_(createBook(ModEnchantments.INFINITE_BOW_GOD_TECHNIQUE.get()));
        }
    }

    /**
     * Wraps whichever enchantment is passed in at level 1 via m_41161_, so both books share one
     * construction path.
     */
    private static ItemStack createBook(Enchantment enchantment) {
        return EnchantedBookItem.m_41161_(new EnchantmentInstance(enchantment, 1));
    }
}
