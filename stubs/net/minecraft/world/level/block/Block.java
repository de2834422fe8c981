// Stand-in for Minecraft's Block: a block kind; solid ones are full cubes, fluids and air have no collision.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

public class Block {
    private final boolean solid;
    private final boolean fluid;
    private final BlockState defaultState = new BlockState(this);

    public Block(boolean solid, boolean fluid) {
        this.solid = solid;
        this.fluid = fluid;
    }

    public BlockState m_49966_() { return defaultState; }
    public boolean isSolid() { return solid; }
    public boolean isFluid() { return fluid; }

    @Override
    public String toString() { return String.valueOf(ForgeRegistries.BLOCKS.getKey(this)); }
}
