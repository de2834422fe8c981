/*
 * Drops an enchanted book from a Warden when a player kills it. The death handler first returns
 * early for any entity that is not a Warden, when the m_5776_ check on the Warden's level is true,
 * or when the m_7639_ entity of the damage source is not a ServerPlayer. It then compares one
 * float from the Warden's m_217043_ source against the drop threshold and, if that value is lower,
 * builds the book and passes it to the Warden's m_19983_.
 */
package com.garrevan.enchant.loot;

import com.garrevan.enchant.ModEnchantments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class WardenLootHandler {
    /**
     * Strict threshold: a drawn value of 0.19 gives a book, while 0.2 or any larger value gives
     * none.
     */
    private static final float THOUSAND_BLADES_DROP_CHANCE = 0.2F;

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Warden warden) || warden.m_9236_().m_5776_()) {
            return;
        }

        Entity killer = event.getSource().m_7639_();
        if (!(killer instanceof ServerPlayer)) {
            return;
        }

        // One value is drawn per qualifying death, so each kill yields at most one book.
        if (warden.m_217043_().m_188501_() < THOUSAND_BLADES_DROP_CHANCE) {
            warden.m_19983_(createBook());
        }
    }

    /**
     * Builds the book through m_41161_ from a level-1 instance of the mod's Thousand Blades
     * enchantment, read from its registry holder at call time.
     */
    private static ItemStack createBook() {
        return EnchantedBookItem.m_41161_(new EnchantmentInstance(
                ModEnchantments.THOUSAND_BLADES_SWORD_GOD_TECHNIQUE.get(),
                1
        ));
    }
}
