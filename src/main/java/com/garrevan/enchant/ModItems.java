/*
 * Registers the mod's single item, the enchantment guide, through a Forge DeferredRegister under
 * garrevan. The EnchantmentGuideItem constructor runs only when Forge fills the item registry,
 * after register(IEventBus) has attached ITEMS to the mod event bus.
 */
package com.garrevan.enchant;

import com.garrevan.enchant.item.EnchantmentGuideItem;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "garrevan");

    public static final RegistryObject<Item> ENCHANTMENT_GUIDE = ITEMS.register("enchantment_guide", EnchantmentGuideItem::new);

    private ModItems() {
    }

    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
