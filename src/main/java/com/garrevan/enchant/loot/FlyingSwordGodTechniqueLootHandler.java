/*
 * Reacts to living-entity deaths by giving an EnderDragon or a Shulker killed by a ServerPlayer an
 * enchanted book of the flying sword god technique at level 1. The book is passed to the dead
 * entity's m_19983_. Because onLivingDeath is an instance method, an instance must be registered
 * on the event bus.
 */
package com.garrevan.enchant.loot;

import com.garrevan.enchant.ModEnchantments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class FlyingSwordGodTechniqueLootHandler {
    /**
     * A roll from the level's random source below 0.15 yields a book, so 0 would stop shulker
     * drops.
     */
    private static final float SHULKER_FLYING_SWORD_DROP_CHANCE = 0.15F;

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        Entity defeatedEntity = event.getEntity();
        if (defeatedEntity.m_9236_().m_5776_()) {
            return;
        }

        Entity killer = event.getSource().m_7639_();
        // The instanceof test also rejects a null m_7639_ result, so deaths with no entity source,
        // or caused by mobs, yield nothing.
        if (!(killer instanceof ServerPlayer)) {
            return;
        }

        boolean enderDragon = defeatedEntity instanceof EnderDragon;
        boolean shulker = defeatedEntity instanceof Shulker;
        if (!enderDragon && !shulker) {
            return;
        }

        // The dragon always drops the book; shulkers only by chance.
        if (enderDragon || defeatedEntity.m_9236_().m_213780_().m_188501_() < SHULKER_FLYING_SWORD_DROP_CHANCE) {
            defeatedEntity.m_19983_(createBook());
        }
    }

    private static ItemStack createBook() {
        // A new stack is built on each call, so drops never share one ItemStack.
        return EnchantedBookItem.m_41161_(new EnchantmentInstance(
                ModEnchantments.FLYING_SWORD_GOD_TECHNIQUE.get(),
                1
        ));
    }
}
