// Stand-in for Minecraft's BuiltInLootTables: the ids of the vanilla chest loot tables this mod names.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;

/**
 * Six chest ids; unlike the game, none join a set of all ids.
 */
public final class BuiltInLootTables {
    public static final ResourceLocation f_78741_ = chest("end_city_treasure");
    public static final ResourceLocation f_78742_ = chest("simple_dungeon");
    public static final ResourceLocation f_78760_ = chest("nether_bridge");
    public static final ResourceLocation f_78692_ = chest("buried_treasure");
    public static final ResourceLocation f_78695_ = chest("shipwreck_treasure");
    public static final ResourceLocation f_78697_ = chest("bastion_treasure");

    private BuiltInLootTables() {
    }

    private static ResourceLocation chest(String name) {
        return new ResourceLocation("minecraft", "chests/" + name);
    }
}
