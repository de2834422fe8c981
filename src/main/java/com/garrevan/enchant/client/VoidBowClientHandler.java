/*
 * Replaces the client-side "pull" item property of Items.f_42411_ so its drawing animation depends
 * on the mod's enchantments. On client setup the code registers bowPull as the property function.
 * bowPull reports, from 0 to 1, how far the holder's current use of that exact stack has
 * progressed.
 */
package com.garrevan.enchant.client;

import com.garrevan.enchant.ModEnchantments;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "garrevan", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class VoidBowClientHandler {
    private static final ResourceLocation PULL_PROPERTY = ResourceLocation.withDefaultNamespace("pull");

    private VoidBowClientHandler() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the registration to the main thread instead of running it inside the
        // parallel setup phase.
        event.enqueueWork(() -> {
            ItemProperties.register(Items.f_42411_, PULL_PROPERTY,
                    (stack, level, entity, seed) -> bowPull(stack, entity));
        });
    }

    private static float bowPull(ItemStack stack, LivingEntity entity) {
        if (entity == null || !entity.m_6117_()) {
            return 0.0F;
        }
        ItemStack useItem = entity.m_21211_();
        // If the entity is using an empty stack, or a stack that fails m_150942_ against this one,
        // this stack is not being drawn, so its pull is 0.
        if (useItem.m_41619_() || !ItemStack.m_150942_(useItem, stack)) {
            return 0.0F;
        }
        int elapsedTicks = stack.m_41779_() - entity.m_21212_();
        if (elapsedTicks <= 0) {
            return 0.0F;
        }
        // The void technique draws slower unless the infinite technique is also present.
        float divisor = 20.0F;
        // Take 35 elapsed ticks: the normal divisor gives 35/20, clamped to 1.0, while the
        // void-only divisor gives 0.5. Reaching full pull therefore takes 70 ticks instead of 20.
        if (EnchantmentHelper.getTagEnchantmentLevel(ModEnchantments.VOID_BOW_GOD_TECHNIQUE.get(), stack) > 0
                && EnchantmentHelper.getTagEnchantmentLevel(ModEnchantments.INFINITE_BOW_GOD_TECHNIQUE.get(), stack) <= 0) {
            divisor = 70.0F;
        }
        return Math.min(1.0F, elapsedTicks / divisor);
    }
}
