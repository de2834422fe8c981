/*
 * Gives a player a level-1 death god descent enchanted book with a 10% chance whenever they use a
 * totem. Only server players count; all other entities are ignored.
 */
package com.garrevan.enchant.loot;

import com.garrevan.enchant.ModEnchantments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraftforge.event.entity.living.LivingUseTotemEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * 在图腾触发时，以10%概率掉落阎罗下降附魔书。
 */
public final class DeathGodTotemDropHandler {

    private static final float DROP_CHANCE = 0.1f;

    @SubscribeEvent
    public void onLivingUseTotem(LivingUseTotemEvent event) {
        // Non-player entities and the client-side level are skipped, so the roll and the item
        // spawn happen once, on the server.
        if (!(event.getEntity() instanceof ServerPlayer player) || player.m_9236_().m_5776_()) {
            return;
        }

        // The random float is compared against DROP_CHANCE, so a roll of 0.1 or higher (about nine
        // uses in ten) gives nothing.
        if (player.m_217043_().m_188501_() >= DROP_CHANCE) {
            return;
        }

        // The book is spawned at the player's position rather than inserted into their inventory.
        player.m_19983_(createBook());
    }

    private static ItemStack createBook() {
        return EnchantedBookItem.m_41161_(new EnchantmentInstance(ModEnchantments.DEATH_GOD_DESCENT.get(), 1));
    }
}
