/*
 * When a player kills an Evoker on the server, drops a level-1 cold sky crossbow god technique
 * book with a 10% chance. Deaths caused by anything other than a ServerPlayer are ignored.
 */
package com.garrevan.enchant.loot;

import com.garrevan.enchant.ModEnchantments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class EvokerLootHandler {

    private static final float COLD_SKY_CROSSBOW_DROP_CHANCE = 0.1f;

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        // Evoker deaths on the client-side level return early, so the drop is rolled only once, on
        // the server.
        if (!(event.getEntity() instanceof Evoker evoker) || evoker.m_9236_().m_5776_()) {
            return;
        }

        // The killer taken from the damage source must be a ServerPlayer. A null killer or a
        // non-player killer fails the instanceof check and returns.
        Entity killer = event.getSource().m_7639_();
        if (!(killer instanceof ServerPlayer)) {
            return;
        }

        // A random float below 0.1 spawns the book at the Evoker's position, so roughly one kill
        // in ten drops it.
        if (evoker.m_217043_().m_188501_() < COLD_SKY_CROSSBOW_DROP_CHANCE) {
            evoker.m_19983_(createBook());
        }
    }

    private static ItemStack createBook() {
        return EnchantedBookItem.m_41161_(new EnchantmentInstance(
                ModEnchantments.COLD_SKY_CROSSBOW_GOD_TECHNIQUE.get(),
                1
        ));
    }
}
