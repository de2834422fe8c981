// Stand-in for Minecraft's BlockItem: the type of the items that place blocks (the mod only checks for it).
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
    }
}
