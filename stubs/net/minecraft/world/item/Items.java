// Stand-in for Minecraft's Items: the vanilla items this mod and its scenes use, registered under minecraft: ids.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_42517_ = register("book", new Item(new Item.Properties()));
    public static final Item f_42690_ = register("enchanted_book",
            new EnchantedBookItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    public static final Item f_42411_ = register("bow", new BowItem(new Item.Properties().m_41503_(384)));
    public static final Item f_42412_ = register("arrow", new Item(new Item.Properties()));
    public static final Item f_42717_ = register("crossbow", new CrossbowItem(new Item.Properties().m_41503_(465)));
    public static final Item f_42713_ = register("trident",
            new TridentItem(new Item.Properties().m_41503_(250).m_41497_(Rarity.EPIC)));
    /**
     * Nothing here is fire resistant, unlike Minecraft, where netherite sword and armour items
     * survive fire and lava when dropped.
     */
    public static final Item f_42393_ = register("netherite_sword", new SwordItem(7.0F, new Item.Properties().m_41503_(2031)));
    public static final Item f_42480_ = register("netherite_helmet", netherite(ArmorItem.Type.HELMET, 3, 11));
    public static final Item f_42481_ = register("netherite_chestplate", netherite(ArmorItem.Type.CHESTPLATE, 8, 16));
    public static final Item f_42482_ = register("netherite_leggings", netherite(ArmorItem.Type.LEGGINGS, 6, 15));
    public static final Item f_42483_ = register("netherite_boots", netherite(ArmorItem.Type.BOOTS, 3, 13));
    public static final Item f_42747_ = register("totem_of_undying",
            new Item(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    public static final Item f_151049_ = register("amethyst_shard", new Item(new Item.Properties()));

    private Items() {
    }

    private static Item netherite(ArmorItem.Type type, int defense, int durabilityFactor) {
        return new ArmorItem(type, defense, 3.0F, new Item.Properties().m_41503_(37 * durabilityFactor));
    }

    private static Item register(String path, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", path), item);
        return item;
    }
}
