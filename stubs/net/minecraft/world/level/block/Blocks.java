// Stand-in for Minecraft's Blocks: the vanilla blocks this mod names, registered as minecraft:<id>.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Only four vanilla blocks, each registered when this class initializes.
 */
public final class Blocks {
    public static final Block f_50016_ = register("air", new Block(false, false));
    public static final Block f_49991_ = register("lava", new Block(false, true));
    public static final Block f_50268_ = register("emerald_block", new Block(true, false));
    public static final Block f_50069_ = register("stone", new Block(true, false));

    private Blocks() {
    }

    private static Block register(String id, Block block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", id), block);
        return block;
    }
}
