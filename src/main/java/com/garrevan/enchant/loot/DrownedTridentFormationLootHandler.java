/*
 * On the server, when a player kills a Drowned holding a trident-like item, drops a level-1
 * trident mastery formation book 15% of the time. Kills by anything else, and Drowned without such
 * an item, never drop it.
 */
package com.garrevan.enchant.loot;

import com.garrevan.enchant.ModEnchantments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class DrownedTridentFormationLootHandler {

    private static final float DROP_CHANCE = 0.15f;

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        // Only Drowned deaths on the server side continue, which keeps the drop from being rolled
        // on the client.
        if (!(event.getEntity() instanceof Drowned drowned) || drowned.m_9236_().m_5776_()) {
            return;
        }

        Entity killer = event.getSource().m_7639_();
        // The killer comes from the damage source and must be a ServerPlayer. The Drowned's
        // main-hand item must also pass isTrident.
        if (!(killer instanceof ServerPlayer) || !isTrident(drowned.m_21205_())) {
            return;
        }

        // The roll uses the Drowned's own random source, and a value below 0.15 spawns the book
        // where the mob died.
        if (drowned.m_217043_().m_188501_() < DROP_CHANCE) {
            drowned.m_19983_(createBook());
        }
    }

    private static boolean isTrident(ItemStack stack) {
        // An item counts if it is a TridentItem or if its use animation is SPEAR, so modded
        // spear-style items also qualify.
        return stack.m_41720_() instanceof TridentItem || stack.m_41780_() == UseAnim.SPEAR;
    }

    private static ItemStack createBook() {
        return EnchantedBookItem.m_41161_(new EnchantmentInstance(ModEnchantments.TRIDENT_MASTERY_FORMATION.get(), 1));
    }
}
